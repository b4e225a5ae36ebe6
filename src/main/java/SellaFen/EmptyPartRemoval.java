/*
 * Shortens a braille score DOM by deleting the segments of each measure element in which neither
 * hand holds anything to transcribe. RmoveEmptyParts walks every measure, groups its
 * measure_duration, righthand and lefthand descendants by segment, and asks FindNoteAndWord which
 * segments are empty. It then removes the sibling nodes that make up those segments; a measure
 * whose segments are all empty is dropped unless it is the first. The measure-number prefix that
 * GetMeasureNumber reads from the first righthand _b-code is moved onto the first kept segment,
 * and when AbrrName is 1, Remove47AtAbbrName trims the kept codes.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**入力された文書について，以下のように奏譜譜短縮処理を行う．
 * ・音符や記号がない部分を削除する．
 * ・小節番号は残った最初の部分の点字コードに付け直す．
 *
 */
class EmptyPartRemoval {
	/**指定された小節範囲を,楽譜間での共通処理として右手・左手パートの点訳可能要素（音符，記号など）の有無判定で調べ，
	 * 点訳可能要素がない場合は削除する．
	 * @param xmldoc
	 */
	public void RmoveEmptyParts(Document xmldoc, exec_paramter parameter){
		//prepare list of measures to be examined.
		NodeList measures;
		// The list is live, so removing a measure below shifts later measures down one index.
		measures = xmldoc.getElementsByTagName("measure");

		for (int i= 0;i <measures.getLength();i++){

			Node measure = measures.item(i);
			int number = Integer.parseInt(((Element) measure).getAttribute("number"));
			String ss = ((Element) measure).getAttribute("number_end");
			int numb_measures = 1;
			if (ss.equals("") != true) {
				// A measure spanning several numbers counts them inclusively, e.g. number 3 with
				// number_end 5 gives 3.
				numb_measures = Integer.parseInt(ss) - number + 1;
			}
			NodeList ml = ((Element) measure).getElementsByTagName("measure_duration");
			// Integer division gives the segment count, e.g. 6 measure_duration elements over 3
			// measures gives 2 segments.
			int numb_gotones = ml.getLength() / numb_measures;    //小節あたりの measure_duration の数
			NodeList righthand = ((Element) measure).getElementsByTagName("righthand");
			NodeList lefthand = ((Element) measure).getElementsByTagName("lefthand");

			//put the target measures.
			Node[] measure_duration = new Node[numb_gotones];
			Node[] righthand_duration = new Node[numb_gotones * numb_measures];
			Node[] lefthand_duration = new Node[numb_gotones * numb_measures];
			boolean[] do_remove = new boolean[numb_gotones];

			for (int k=0;k <numb_gotones;k++) {
				// Only the first measure_duration of each segment is kept, and it serves as that
				// segment's start boundary when deleting.
				measure_duration[k] = ml.item(k * numb_measures);
				do_remove[k] = false;
			}

			// Hand elements are taken in blocks of numb_measures per segment, so segment k owns
			// indices k*numb_measures up to (k+1)*numb_measures-1.
			for (int k=0; k <numb_gotones * numb_measures; k++) {
				righthand_duration[k] = righthand.item(k);
				lefthand_duration[k] = lefthand.item(k);
			}

			// The prefix is empty when the first righthand code has no "4347", and prefix_length
			// is then 0.
			String prefix_measureNumber = GetMeasureNumber(righthand_duration[0]);
			int prefix_length = prefix_measureNumber.length();

			//to find out the empty target
			for (int k = 0; k < numb_gotones; k++) {
				//note 要素がない時
				if ( FindNoteAndWord(righthand_duration, k ,numb_measures) == false && FindNoteAndWord(lefthand_duration,k,numb_measures) == false) {
					// A segment is marked for removal only when both hands lack content.
					do_remove[k] = true;
				}
			}

			// check empty measure
			boolean flag_removeAll = true;
			for (int k = 0; k < numb_gotones; k++) {
				if(do_remove[k] != true){
					flag_removeAll = false;
					break;
				}
			}

			// 全部削除予定の場合
			if ( flag_removeAll ) {
				//最初の小節は残す。
				if (i != 0) {
					// After removing the measure, i-- keeps the loop on the measure that has
					// shifted into this index.
					measure.getParentNode().removeChild(measure);
					i--;
					continue;
				}
				else {
					// In the first measure, segment 0 is kept so that at least one segment
					// remains.
					do_remove[0] = false;
					flag_removeAll = false;
				}
			}



			//to set the removement data of node
			boolean flag_changeLabel = true;
			// The last segment is excluded here because it has no following boundary; it is
			// handled after this loop.
			for (int k = 0; k <numb_gotones - 1; k++) {
				if (do_remove[k]) {
					// 次の measure_duration の手前までを削除する
					Node node_duration = measure_duration[k];
					// Deletion removes siblings from the segment start up to, but not including,
					// the next segment's measure_duration, with at most 1000 steps.
					for(int l = 0; l <1000 ; l++){
						if(node_duration.isSameNode(measure_duration[k + 1])){
							break;
						}
						Node node_duration_next = node_duration.getNextSibling();
						node_duration.getParentNode().removeChild(node_duration);
						node_duration = node_duration_next;
					}
				} else {
					// Only the first kept segment receives the prefix: the first prefix_length
					// characters are cut and the measure prefix is prepended, e.g. prefix "AB"
					// with code "XY4347Z" gives "AB4347Z".
					if (flag_changeLabel ) {
						String code ="";
						// When the righthand element is of type dummy, the label goes on the
						// lefthand element instead.
						if( !((Element) righthand_duration[k*numb_measures]).getAttribute("type").equals("dummy") ){
							code = ((Element) righthand_duration[k*numb_measures]).getAttribute("_b-code");
							if( parameter.AbrrName == 1){
								code = Remove47AtAbbrName(code);
							}
							code = code.substring(prefix_length);
							code = prefix_measureNumber + code;
							((Element) righthand_duration[k*numb_measures]).setAttribute("_b-code", code);

						}
						else {
							code = ((Element) lefthand_duration[k*numb_measures]).getAttribute("_b-code");
							if( parameter.AbrrName == 1){
								code = Remove47AtAbbrName(code);
							}
							code = code.substring(prefix_length);
							code = prefix_measureNumber + code;
							((Element) lefthand_duration[k*numb_measures]).setAttribute("_b-code", code);
						}
						flag_changeLabel = false;
					}
					else {
						// Later kept segments keep their own leading characters and are only
						// trimmed when AbrrName is 1.
						if( parameter.AbrrName == 1){
							String code ="";
							if( !((Element) righthand_duration[k*numb_measures]).getAttribute("type").equals("dummy") ){
								code = ((Element) righthand_duration[k*numb_measures]).getAttribute("_b-code");
								code = Remove47AtAbbrName(code);
								((Element) righthand_duration[k*numb_measures]).setAttribute("_b-code", code);
							}
							else
							{
								code = ((Element) lefthand_duration[k*numb_measures]).getAttribute("_b-code");
								code = Remove47AtAbbrName(code);
								((Element) lefthand_duration[k*numb_measures]).setAttribute("_b-code", code);
							}
						}
					}
				}
			}

			// The last segment has no end boundary, so its removal runs until no sibling is left.
			if (do_remove[numb_gotones - 1]) {
				Node node_duration = measure_duration[numb_gotones - 1];

				for(int l = 0; l <1000 ; l++){
					if(node_duration == null){
						break;
					}
					Node node_duration_next = node_duration.getNextSibling();
					node_duration.getParentNode().removeChild(node_duration);
					node_duration = node_duration_next;
				}
			}
			else {
				if (flag_changeLabel ) {
					String code = "";
					int k = numb_gotones -1;
					if( !((Element) righthand_duration[k*numb_measures]).getAttribute("type").equals("dummy") ){
						code = ((Element) righthand_duration[k*numb_measures]).getAttribute("_b-code");
					}
					else{
						code = ((Element) lefthand_duration[k*numb_measures]).getAttribute("_b-code");
					}
					if( parameter.AbrrName == 1){
						code = Remove47AtAbbrName(code);
					}
					code = code.substring(prefix_length);
					code = prefix_measureNumber + code;

					if( !((Element) righthand_duration[k*numb_measures]).getAttribute("type").equals("dummy") ){
						((Element) righthand_duration[k*numb_measures]).setAttribute("_b-code", code);
					}
					else{
						((Element) lefthand_duration[k*numb_measures]).setAttribute("_b-code", code);
					}

					flag_changeLabel = false;
				}
				else
				 {
					String code ="";
					int k = numb_gotones -1;
					if( !((Element) righthand_duration[k*numb_measures]).getAttribute("type").equals("dummy") ){
						code = ((Element) righthand_duration[k*numb_measures]).getAttribute("_b-code");
						if( parameter.AbrrName == 1){
							code = Remove47AtAbbrName(code);
						}

						((Element) righthand_duration[k*numb_measures]).setAttribute("_b-code", code);
					}
					else{
						code = ((Element) lefthand_duration[k*numb_measures]).getAttribute("_b-code");
						if( parameter.AbrrName == 1){
							code = Remove47AtAbbrName(code);
						}
						((Element) lefthand_duration[k*numb_measures]).setAttribute("_b-code", code);
					}
				}
			}
		}
	}

	private String Remove47AtAbbrName( String code){
		int iLength = code.length() ;
		// Keeps the "43" and drops the following "47" of the first match only, e.g. "1243475"
		// becomes "12435".
		int iStart = code.indexOf("4347");
		if( iStart == -1){
			return code;
		}

		if( iLength >= iStart +4){
			code = code.substring(0, iStart + 2) + code.substring(iStart +4) ;
		}
		else{
			code = code.substring(0, iStart + 2);
		}

		return code;
	}

	/**点訳可能要素（音符，記号など）の有無判定を行う．
	 * @param whichhand　右手または左手の要素の配列
	 * @param number  調べる区間の番号
	 * @param numb_measures 楽譜の分割数（一段譜の中の連続する小節が新しい楽譜の中のいくつの小節番号となっているのか）
	 * @return 点訳可能要素がある場合 true
	 */
	boolean FindNoteAndWord(Node[] whichhand, int number, int numb_measures) {
		NodeList notelist;
		NodeList restlist;
		NodeList wordlist_full;
		NodeList wordlist_abbr;

		// Segment number covers numb_measures consecutive hand elements, all of which are checked.
		for (int i = numb_measures * number; i < numb_measures * number + numb_measures; i++) {
			notelist = ((Element) whichhand[i]).getElementsByTagName("note");
			restlist = ((Element) whichhand[i]).getElementsByTagName("rest");
			// A hand counts as having content when its note and rest counts differ, so 2 notes
			// with 2 rests passes this test as empty.
			if(notelist.getLength() != restlist.getLength() )
			 {
				return true;
			 }
			wordlist_full = ((Element) whichhand[i]).getElementsByTagName("word-full");
			if (wordlist_full.getLength() != 0) {
				return true;
			}
			wordlist_abbr = ((Element) whichhand[i]).getElementsByTagName("word-abbr");
			if (wordlist_abbr.getLength() != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 小節番号を_b-code属性から読みだす
	 * @return　小節番号
	 */
	String GetMeasureNumber(Node RighthandElement){
		String ret_code = "";
		String prefix_code = ((Element) RighthandElement).getAttribute("_b-code");    //右手要素からの点字コードの取り出し
		// The measure number is everything before the first "4347"; the result is empty when that
		// sequence is absent.
		int index = prefix_code.indexOf("4347");          	//b_codeの英語の数字記号より小節番号を取り出す．

		if(index < 0){
			return ret_code;
		}
		ret_code = prefix_code.substring(0, index);			//小節番号の数字記号を取り出す．
		return ret_code;
	}

}
