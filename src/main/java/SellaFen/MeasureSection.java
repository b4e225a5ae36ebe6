/*
 * Parses a comma-separated list of measure numbers into a sorted array without duplicates,
 * reporting any entry that is not a positive integer by putting -1 at index 0.
 */
package SellaFen;

import java.util.Arrays;

public class MeasureSection {
	
	// 小節指定箇所の抽出
	public int[] GetMeasureSection(String ls){
		int num;
		String tmps;
		
		num = CountNumberOfChar(ls, ',');	// カンマの数をカウントする
		
		int[] me = new int[num+1];	// 抽出した小節番号
		
		tmps = ls;
		for(int i=0;i<num;i++){	// カンマがある回数分繰り返す
			me[i] = IntString(tmps.substring(0, tmps.indexOf(',')));
			
			if(me[i] == -1){
				me[0] = -1;	// 不正な値があるとき
				return me;
			}
			// 3,2,nan,4,3 とか
			tmps = tmps.substring(tmps.indexOf(",")+1);
		}
		
		me[num] = IntString(tmps);
		
		// Example: "3,2,3,5" sorts to 2,3,3,5 and the copy below keeps 2,3,5; an invalid last
		// entry becomes -1 and sorts to the front, matching the early-return case.
		Arrays.sort(me);	// 配列内のデータを昇順に並び替える
		
		// 重複を除いた数を数える
		num = 0;
		int n = me[0];
		
		for(int i=1;i<me.length;i++){
			if(n != me[i]){
				n = me[i];
				num++;
			}
		}
		
		int[] m = new int[num+1];
		
		num = 0;
		// Starting n one below the first value ensures the first element is always copied.
		n = me[0] - 1;
		
		for(int i=0;i<me.length;i++){
			if(n != me[i]){
				m[num] = me[i];
				n = me[i];
				num++;
			}
		}
		
		if(m[0] == 0){
			m[0] = -1;
		}
		
		return m;
	}
	
	//文字列を数値に変える。check付き
	private int IntString(String text){
		// Non-numbers, 0 and negative numbers all come back as -1.
		int n = 0;
		
		try {
			n = Integer.parseInt(text);
		} catch (Exception e) {
			return -1;
		}
		
		if(n <= 0){
			return -1;
		}
		
		return n;
	}
	
	//Stringから特定の文字をカウントする
	private int CountNumberOfChar(String ls, char target){
		int num = 0;	// 数をカウント
	
		for(int i=0;i<ls.length();i++){
			if(ls.charAt(i) == target){
				num++;
			}
		}
		return num;
	}
}
