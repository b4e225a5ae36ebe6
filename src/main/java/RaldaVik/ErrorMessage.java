/*
 * Holds bilingual error messages and prints them to a shared PrintWriter. A code string such as
 * "E1" is turned into a row of stmessage, and the current language picks the column.
 * setPrintWriter and setLangNo set static state that every putMessage overload reads, so both
 * should be called before any message is printed. Each overload prints one line: the code, the
 * caller's number, any labelled numbers, then the message text.
 */
package RaldaVik;

import java.io.PrintWriter;

public class ErrorMessage {
	
	/**
	 * Every method prints through this writer, including the ASSERT and bad-code warnings, so it
	 * has to be set before any lookup runs.
	 */
	private static PrintWriter ppw;
	
	/**
	 * Rows are looked up by message number and columns by language, with 0 for Japanese and 1 for
	 * English; row 0 and rows 16 to 30 are placeholders so that "E" codes start at row 31.
	 */
	static String [] [] stmessage = {

		{"ダミー", "dummy"},// 0からなので使わない
		
		{"予期せぬエラーが発生しました ",                // 1
		"Unexpected error occured. "},                       
		

		{"ヘッダー部で予期せぬエラーが発生しました ",    // 2
		"Unexpected error occured in header lines. "},       
		

		{"attributes/attribute-allで予期せぬエラーが発生しました。 ",   // 3
		"Unexpected error occured at attributes/attribute-all. "},             
		

		{"小節の繰り返し処理で予期せぬエラーが発生しました。 ",       // 4
		"Unexpected error occured at measure repeats. "},                     
		

		{"オクターブシフト・グリッサンドの処理で予期せぬエラーが発生しました。",
		 "Unexpected error occured at Octave-shift or gliss."},                    
		

		{"パートID取得で予期せぬエラーが発生しました。",
		"Unexpected error occured when getting partID."},                
		

		{"小節ID取得で予期せぬエラーが発生しました。",
		"Unexpected error occured when getting measureID."},         

		{"点字楽譜形式への構成でエラーが発生しました。",
		"Error occured when constructing Braille Music Form."},    

		{"手記号を加える処理でエラーが発生しました。",
		"Error occured when add hand mark."},   

		{"パート番号を加える処理でエラーが発生しました。",
		 "Error occured when adding Part No."},
		
		{"タイトル名、または作曲者名等の処理でエラーが発生しました。",
		"Error occured at Title or Conducter registration."},            

		{"パート属性の処理でエラーが発生しました。",
		"Error occured at Part list registration."},                    
				
		{"文字コード分割の処理でエラーが発生しました。",
		"Error occured when dividing String code."},         

		{"改行、改ページの挿入処理でエラーが発生しました。",
		"Error occured when inserting Change Line or Change Page code."},            
				
		{"拍子や調号、曲想用語の処理でエラーが発生しました。 ",
		"Error occured at key or time signatures. "},
		
		{"ダミー", "dummy"},// 16

		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},
		{"ダミー", "dummy"},// 30
		
		{ "入力ファイルが読み込めません。",       // E1 = 30+1 = 31
		"Cannot read input file."},              
		

		{"変換テーブルの初期化でエラーが発生しました。",
		"Error occured at initializing exchange table."},    
		
		{"ファイルに出力できませんでした。",
		"Cannot output file."},                  
		 
		{"タグ削除中に予期せぬエラーが発生しました。",
		"Unexpected error occured when deleting TAG."},
	
		{"辞書ファイル読み込みエラーです。",
		"Cannot read Dictionary flie."},
		 
		 {"入力ファイルがXML形式ではありません。",
		 "Input file is not XML format file."}
	};
	
	/**
	 * max_error_no equals the last row index, so "E6" gives 6 + 30 = 36 and is the highest valid
	 * code.
	 */
	static int error_start_no = 30, max_error_no = 36;
	
	/**
	 * lang_no stays -1 until setLangNo gets "jp" or "en".
	 */
	static int lang_no = -1, max_lang_no = 1;
	
	public static void setPrintWriter ( PrintWriter pw){
		
		ppw = pw;
	}
	
	/**
	 * The first character is a prefix and the rest is the number; for example "E2" gives 2 + 30 =
	 * 32, the exchange-table message, while "W3" has no "E" prefix and stays row 3.
	 */
	static int getMessageNo(String sc){
		
		int c=0;
		
		try {
			// If the number does not parse, c stays 0, a warning is printed and processing goes
			// on.
			c = Integer.parseInt(sc.substring(1));
		}catch (NumberFormatException e) {
			ppw.println("予期せぬエラーコード" + sc);
		}
		
		if ( sc.substring(0, 1).equals("E")) {  // 先頭がEならエラーとしてerror_start_noを加算
			c += error_start_no;
		}
		
		// The check only prints a warning; c is returned unchanged and callers index stmessage
		// with it.
		if ( c <= 0 || max_error_no < c) ppw.println("ASSERT! unexpected error code" + sc);
		
		return c;
	}
	
	public static void setLangNo ( String lang){
		
		
		// Any other string leaves lang_no at its previous value.
		if ( lang.equals("jp")) lang_no = 0;
		else if ( lang.equals("en")) lang_no = 1;
		
	}
	
	public static int getLangNo (){
		
		// As in getMessageNo, a bad value is only reported and is still returned.
		if ( lang_no < 0 || max_lang_no < lang_no) ppw.println("ASSERT! invalid lang_no " + lang_no);
		
		return lang_no;
	}
	
	
// 番号なし
	
	public static void putMessage( String sc, int err_no) {
	
		int ilang = getLangNo();
		
		int msgNo= getMessageNo(sc);
		
		 // With English selected, putMessage("E1", 5) prints "E1 -5 Cannot read input file.".
		 ppw.println( sc + " -" + err_no + " " + stmessage[msgNo][ilang]);
	}
	
// 番号1つ付き
	
	public static void putMessage( String sc, int err_no, String number_type, String no1) {
		
		int ilang = getLangNo();
		
		int msgNo= getMessageNo(sc);
		
		 // Each label is joined to its value with "=", so ("E3", 2, "measure", "12") prints "E3 -2
		 // measure=12 " followed by the message.
		 ppw.println( sc + " -" + err_no + " " + number_type + "=" + no1 + " " + stmessage[msgNo][ilang]);
	}
	
	// 番号2つ付き
	
	public static void putMessage( String sc, int err_no, String number_type1, String no1, String number_type2, String no2) {
		
		int ilang = getLangNo();
		
		int msgNo= getMessageNo(sc);
		
		 ppw.println( sc + " -" + err_no + " " + number_type1 + "=" + no1 + " " + number_type2 + "=" + no2 + " " + stmessage[msgNo][ilang]);
	}
	
}
