/*
 * Converts braille cell positions into printable characters and builds a page header line for
 * braille output. The constructor picks one of two fixed 8x8 tables, Unicode braille patterns or
 * ASCII braille letters, and RefBrailleDic reads from that table. Separately, setPage and
 * setPageLength store values that getHeader puts into the header string.
 */
package JaldeLia;

public class Bdict {
	
	  private int font;
	    public Bdict(){
	    	font=0;
	    }
	    
	    /**
	     * Only the exact spellings "unicode", "UNICODE" and "Unicode" select the Unicode table;
	     * any other string falls back to ASCII, and a null code throws NullPointerException from
	     * equals.
	     */
	    public Bdict(String code){
	    	if ((code.equals("unicode"))||(code.equals("UNICODE"))||(code.equals("Unicode"))){
	    		font=1;
	    	}else{
		    	font=0;
	    	}
	    }
	    
	    private final String tenzi_uni[][]={
		    		{"\u2800","\u2801","\u2802","\u2803","\u2804","\u2805","\u2806","\u2807"},
		    		{"\u2808","\u2809","\u280a","\u280b","\u280c","\u280d","\u280e","\u280f"},
		    		{"\u2810","\u2811","\u2812","\u2813","\u2814","\u2815","\u2816","\u2817"},
		    		{"\u2818","\u2819","\u281a","\u281b","\u281c","\u281d","\u281e","\u281f"},
		    		{"\u2820","\u2821","\u2822","\u2823","\u2824","\u2825","\u2826","\u2827"},
		    		{"\u2828","\u2829","\u282a","\u282b","\u282c","\u282d","\u282e","\u282f"},
		    		{"\u2830","\u2831","\u2832","\u2833","\u2834","\u2835","\u2836","\u2837"},
		    		{"\u2838","\u2839","\u283a","\u283b","\u283c","\u283d","\u283e","\u283f"}
		    	};
	    
	    private final String tenzi[][]={
	    		{" ","@","\"","^",",",".",";","_"},
	    		{"A","C","E","D","*","%",":","?"},
	    		{"1","I","3","J","5","[","4","W"},
	    		{"B","F","H","G","<","$","\\","]"},
	    		{"'","/","9",">","-","+","0","#"},
	    		{"K","M","O","N","U","X","Z","Y"},
	    		{"2","S","6","T","8","!","7",")"},
	    		{"L","P","R","Q","V","&","(","="}
	    	};
	   
	    public String RefBrailleDic(int row,int col){
	    	if (font==1){
	    		return tenzi_uni[col][row];
	    	}else{
		    	return tenzi[row][col];
	    	}
		}
		
		private String base1 = new String();
	    public String newLine =System.getProperty("line.separator");

	    private int page=0;
	    public void setPage(int pageNum){
	    	page=pageNum;
    	}
	    
	    /**
	     * The header is 504 spaces, then the page zero-padded to four digits, then "32", then the
	     * page length and the line separator. For example, page 7 gives "0007" and page 42 gives
	     * "0042", so page 7 yields 504 spaces + "0007" + "32" + "22". Pages of 1000 or more get no
	     * padding.
	     */
	    public String getHeader(){
	    	base1="";
	    	for (int j=0;j<504;j++){
	    		base1+=" ";
	    	}
	    	// ページ番号を4桁にゼロ埋め
	    	if (page<10){
	    		base1+="000";
	    	}else if ((page>=10)&&(page<100)){
		    	base1+="00";
	    	}else if ((page>=100)&&(page<1000)){
		    	base1+="0";
	    	}
	    	base1+=page;
	    	base1+="32";
	    	base1+=pagelength;
	    	base1+=newLine;
	    	return base1;
	    }
	    //ページの長さ
	    private String pagelength="22";
	    /**
	     * The string is appended verbatim after "32" with no padding or checking.
	     */
	    public void setPageLength(String num){
	    	pagelength=num;
	    }

}
