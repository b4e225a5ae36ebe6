/*
 * Inspects MusicXML text to decide whether the score-partwise root declares version 1.0 or 1.1,
 * and whether any voice element appears. The File overloads read only a leading slice of the file
 * into a char array. The version checks then pass that slice to their String counterparts, while
 * CheckVoice(File) searches the slice directly.
 */
package JaldeLia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

	/**
	 * <p>Title: CheckXML</p>
	 * <p>Description: 渡されたファイル、文字列から、バージョン情報を取得し、
	 * 取り込み可能なものであるかどうかを返す。</p>
	 */

	public class CheckXML {
	    /**
	     * Slice length is one eighth of the document, raised to at least 40000 and capped at the
	     * full length. For example, 1,000,000 gives 125,000; 100,000 gives 40,000; 10,000 gives
	     * 10,000.
	     */
	    private final int min_length = 40000;
	    private final int divide = 8;

	    /**
	     * MusicXMLのバージョン1.0以前か、それ以外を判定します。
	     * @param doc - XMLドキュメント（文字列）
	     * @return true or false
	     */
	    public boolean CheckMusicXML100(String doc) {
	    	System.out.println("CheckXML");
	    	BufferedReader br = null;
	        int len = doc.length()/divide;
	        if (len < min_length) len = min_length;
	        if (len > doc.length()) len = doc.length();

	        // Cuts out the opening root tag up to its first ">". A document without
	        // "<score-partwise" makes indexOf return -1, and substring then throws
	        // StringIndexOutOfBoundsException.
	        String s_part = doc.substring(doc.indexOf("<score-partwise"));
	        s_part = s_part.substring(0, s_part.indexOf(">"));
	        // A root tag with no version attribute counts as an old version, so it returns true.
	        if (s_part.indexOf("version") < 1) {
	            return true;
	        }
	        else {
	            // Takes a 13-character window starting at "version". For version="1.0" the window
	            // is exactly that text and "1.0" sits at index 9, so the result is true.
	            if (s_part.substring(s_part.indexOf("version"), s_part.indexOf("version") + 13).indexOf("1.0") > 1)
	                return true;
	            else
	                return false;
	        }
	    }

	    /**
	     * MusicXMLのバージョン1.0以前か、それ以外を判定します。
	     * @param file - XMLドキュメントファイルオブジェクト
	     * @return true or false
	     */
	    public boolean CheckMusicXML100(File file) {
	    	BufferedReader br = null;
	        int len = (int)(file.length()/divide);
	        if (len < min_length) len = min_length;
	        if (len > file.length()) len = (int)file.length();
	        // file.length() counts bytes, so a multibyte file may yield fewer chars than len. A
	        // short read also leaves the unread tail of the array as '\0'.
	        char[] chars = new char[len];
	        try {
	        	FileReader fileRd = new FileReader(file);
	            br = new BufferedReader(fileRd);
	            String  buf = null;
	            br.read(chars,0,len);
	        } catch (Exception e) {
	            // On a read failure the array stays all '\0', so the delegated check finds no root
	            // tag and throws.
	            e.printStackTrace();
	        }
	        finally {
	            try {
	                if (br != null) br.close();
	            } catch (IOException e) {
	            }
	        }
	        String sline = new String(chars);
	        return CheckMusicXML100(sline);
	    }

	    /**
	     * MusicXMLのバージョン1.1以前か、それ以外を判定します。
	     * 1.1未満のバージョンはすべて true。
	     * @param doc - XMLドキュメント（文字列）
	     * @return true or false
	     */
	    public boolean CheckMusicXML110(String doc) {
	    	BufferedReader br = null;
	        int len = doc.length()/divide;
	        if (len < min_length) len = min_length;
	        if (len > doc.length()) len = doc.length();

	        String s_part = doc.substring(doc.indexOf("<score-partwise"));
	        s_part = s_part.substring(0, s_part.indexOf(">"));
	        if (s_part.indexOf("version") < 1) {
	            return true;
	        }
	        else {
	            if (s_part.substring(s_part.indexOf("version"), s_part.indexOf("version") + 13).indexOf("1.0") > 1)
	                return true;
	            // Both "1.0" and "1.1" in the 13-character window give true; any other value gives
	            // false.
	            if (s_part.substring(s_part.indexOf("version"), s_part.indexOf("version") + 13).indexOf("1.1") > 1)
	                return true;
	            else
	                return false;
	        }
	    }

	    /**
	     * MusicXMLのバージョン1.1以前か、それ以外を判定します。
	     * @param file - XMLファイルオブジェクト
	     * @return true or false
	     */
	    public boolean CheckMusicXML110(File file) {
	    	BufferedReader br = null;
	        int len = (int)(file.length()/divide);
	        if (len < min_length) len = min_length;
	        if (len > file.length()) len = (int)file.length();
	        char[] chars = new char[len];
	        try {
	        	FileReader fileRd = new FileReader(file);
	            br = new BufferedReader(fileRd);
	            String  buf = null;
	            br.read(chars,0,len);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        finally {
	            try {
	                if (br != null) br.close();
	            } catch (IOException e) {
	            }
	        }
	        String sline = new String(chars);
	        return CheckMusicXML110(sline);
	    }

	    /**
	     * ドキュメント中に、声部情報が書かれているかどうにか情報を判定します。
	     *
	     * @param doc - XMLドキュメント（文字列）
	     * @return true or false
	     */
	    public boolean CheckVoice(String doc) {
	    	BufferedReader br = null;
	        int len = doc.length()/divide;
	        if (len < min_length) len = min_length;
	        if (len > doc.length()) len = doc.length();
	        // Only the first len characters are searched, so a voice element appearing later is
	        // not found.
	        if (doc.substring(0,len).indexOf("<voice>") == -1)
	            return false;
	        else
	            return true;
	    }

	    /**
	     * ドキュメント中に、声部情報が書かれているかどうにか情報を判定します。
	     *
	     * @param file - XMLファイルオブジェクト
	     * @return true or false
	     */
	    public boolean CheckVoice(File file) {
	    	BufferedReader br = null;
	        int len = (int)(file.length()/divide);
	        if (len < min_length) len = min_length;
	        if (len > file.length()) len = (int)file.length();
	        char[] chars = new char[len];
	        try {
	        	FileReader fileRd = new FileReader(file);
	            br = new BufferedReader(fileRd);
	            String  buf = null;
	            br.read(chars,0,len);
	        } catch (Exception e) {
	            e.printStackTrace();
	            // Unlike the version checks, a read failure here is rethrown with the original
	            // exception as the cause.
	            throw new IllegalArgumentException("cannot read " + file, e);
	        }
	        finally {
	            try {
	                if (br != null) br.close();
	            } catch (IOException e) {
	            }
	        }
	        String sline = new String(chars);
	        // The whole read slice is searched, which is already limited to len characters.
	        if (sline.indexOf("<voice>") == -1)
	            return false;
	        else
	            return true;
	    }
	}
