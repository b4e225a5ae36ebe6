package ElvaVo;

import java.util.Arrays;

/* Class for getting measure section. */
public class MeasureSection {

	/* Returns a list of measures required for processing based on the measure section list passed as arguments. */
	public int[] GetMeasureSection(String ls){
		
		// "1,3,3,2" gives num 3, me sorted as [1,2,3,3], and the result [1,2,3].
		int num = CountNumberOfChar(ls, ',');
		int [] me = new int [num + 1];
		String tmps = ls;
		
		for(int i = 0;i < num;i++){
			me[i] = IntString(tmps.substring(0,tmps.indexOf(',')));
			// An invalid entry before the last comma returns the unsorted array at once, with -1
			// first.
			if (me[i] == -1) {
                me[0]=-1;
                return me;
            }
			tmps = tmps.substring(tmps.indexOf(",") + 1);
		}
		
		me[num] = IntString(tmps);
		Arrays.sort(me);

		// a counts distinct values minus one and sizes the result.
		int a = 0;  
		int b = me[0];  
		for (int i = 1; i<me.length ;i++){  
			if (b != me[i]){  
				b = me[i];  
				a++;  
			}  
		} 
		
		int m[] = new int [a+1];
		a = 0;
		b = me[0] - 1;
		
		for (int i = 0; i<me.length ;i++){  
			if (b != me[i]){  
				m[a] = me[i];  
				b = me[i];  
				a++;  
			}  
		} 
		/* A leading 0 is treated as invalid. */
		if(m[0]==0){
			m[0]=-1;
		}
		return m;
	}
	
	/* Performs processing to check whether a number can be obtained from a string by processing resulting in an exception. */
    private int IntString(String s){
        int n = 0;
        try{
            n = Integer.parseInt(s);
        }catch(Exception e){
            return -1;
        }
        // Zero, negative values and non-numeric text all map to -1.
        if(n<=0){
        	return -1;
        }
        return n;
    }
    
    /* Gets the number of character c in the string ls. */
    private int CountNumberOfChar(String ls,char c){
        int num=0;
        for(int i=0;i<ls.length();i++){
            if(ls.charAt(i)==c){
                num++;
            }
        }
        return num;
    }
}
