/*
 * Gathers static settings for the braille conversion: a root directory taken from the
 * tenji.rootdir system property with a fallback, and paths under it for logs, XSLT stylesheets and
 * MusicXML folders. It also holds server URLs and the output file name.
 */
package param;

import JaldeLia.ParamEnv;

public class exec_paramter extends ParamEnv {
	public static String base = "";
	
	
	// 点字化用
	// システムプロパティ tenji.rootdir（末尾に区切り文字）で変更できる
	public final static String tenji_rootdir = System.getProperty("tenji.rootdir", "C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_user_BrailleMUSE_TEST3_20150602-1\\");
	public final static String tenji_conf_rootdir = "C:\\Documents and Settings\\user\\My Work\\braille\\BrailleMUSE\\ServerAndUserConf\\";
	/**
	 * These paths are fixed when the class is initialized, so the property must be set before this
	 * class is first used.
	 */
	public final static String dirpath = tenji_rootdir + "kiroku/";
	public final static String kiroku = tenji_rootdir + "kiroku/kiroku.txt";
	public final static String xsltURL = tenji_rootdir + "src/xslt/tenzi9n57mp14_lyric.xsl";
	public final static String xsltURL_no_fp = tenji_rootdir + "src/xslt/tenzi9n57mp14_no_fp_lyric.xsl";
	public final static String xsltURL_voice110 = tenji_rootdir + "src/xslt/tenzi9n57mp26_lyric_voice_dia2.xsl";

	public final static String xsltURL_voice = tenji_rootdir + "src/xslt/tenzi9n58mp30_mxml200_nedo.xsl";
	public static boolean nedo = true;
	
	/**
	 * ScoreDBList indexes this array by a server's id, so only id 0 resolves.
	 */
	public final static String[] MusicXML_DB = {tenji_rootdir + "MusicXML/"};

	public final static String DB_URL = "http://203.0.113.89/brailledb/score/";
	public final static String DB_URL_MusicXML_TMP = tenji_rootdir + "MusicXML_DB/";
	public final static String SMP_URL = "http://mysmaker.com/" + "/kyokudata/";

	public final int DebugFlag = 2;
	

	/**
	 * A relative name that SIDM_Generation writes its final document to; it is mutable, so a
	 * caller can change it before a run.
	 */
	public static String OutFile = "sdim.xml";

}
