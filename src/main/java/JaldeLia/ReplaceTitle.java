/*
 * Turns the title and creator text of a DOM document into Braille cell codes. Sections wrapped in
 * "(B)" and "(/B)" are cut out of one shared string buffer, right. The init, set and get methods
 * fill that buffer from the identification rights, the title, the creators or a given node.
 * SetTitle rewrites the first title element as the joined sections, with "(NA)" before each
 * creator's section. GetTagCode and GetText then walk the buffer marker by marker, and
 * StringToBrailleCode turns plain text into concatenated codes by table lookup. Because every
 * method uses the same buffer, loading new text discards whatever was left from the previous load.
 */
package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReplaceTitle
{
	/**
	 * Stored by every loader; SetTitle uses it to create the replacement text node.
	 */
	private Document xmldoc = null;
	/**
	 * Working buffer shared by all methods; extraction and GetTagCode shorten it as they consume
	 * text.
	 */
	private String right = "";

	/**
	 * Loads the first child value of the first rights element inside the first identification
	 * element. If either element is missing, the buffer keeps its previous value.
	 */
	public void ReplaceTitleInit(Document xml) 
	{
		xmldoc = xml;

		NodeList idents = xmldoc.getElementsByTagName ("identification");
		if(idents.getLength() == 0)return;

		NodeList rights = ((Element)idents.item(0)).getElementsByTagName ("rights");
		if(rights.getLength() == 0)return;
		right = rights.item(0).getFirstChild().getNodeValue();
	}

	// Returns the text between "(tag)" and "(/tag)" and removes that section from the buffer
	private String GetTextElementByTagName(String tag)
	{
		int is = right.indexOf("("+tag+")");
		if(is < 0)return "";
		// For right = "x(B)ab(/B)y" and tag "B": is = 1, is2 = 4 (past the three-character open
		// marker), ie = 6 and ie2 = 10 (past the four-character close marker). So "ab" is returned
		// and right becomes "xy". A missing open or close marker leaves the buffer unchanged and
		// returns an empty string.
		int is2 = is+2+tag.length();
		int ie = right.indexOf("(/"+tag+")");
		if(ie < 0)return "";
		int ie2 = ie+3+tag.length();
		String stag = right.substring(is2, ie);
		String sf = right.substring(ie2);
		right = right.substring(0, is) + sf;
		return stag;
	}

	/**
	 * Caps how many "(B)" sections SetTitleFromNode and SetTitle take from one buffer; a seventh
	 * section stays in place.
	 */
	private int num = 6;
	/**
	 * Loads the node's first child value and deletes up to six "(B)" sections from it, discarding
	 * their text. The buffer is left holding only the text outside those sections, ready for
	 * GetTagCode. The node itself is not changed, and the loop ends early once an extraction
	 * yields an empty string.
	 */
	public void SetTitleFromNode(Document xml, Node node)
	{
	    xmldoc = xml;

		right = node.getFirstChild().getNodeValue();
		for(int i = 0; i < num; i++){
			String title = GetTextElementByTagName("B");
			if(title.equals(""))break;
		}
	}

	/**
	 * Returns only the first "(B)" section of the node's text and leaves the rest in the buffer.
	 * When that section is non-empty, the node, which must be an Element, gets type="braille".
	 */
	public String GetTitleFromNode(Document xml, Node node)
	{
		xmldoc = xml;

		right = node.getFirstChild().getNodeValue();
		String title = GetTextElementByTagName("B");

		if(!title.equals("")){
			((Element)node).setAttribute("type", "braille");
		}

		return title;
	}

	/**
	 * Lets a caller feed arbitrary text to GetTagCode without reading the document.
	 */
	public void SetBuffer(String buf)
	{
		right = buf;
	}

	// tag marker and the braille code it is replaced with
	private String[][] tag_inf = {
		{"(C)","06"},
		{"(V)","47"},
		{"(N)","818080808080"},
		{"(NS)","81808080808080"},
		{"(NA)","818080808080808080808080"},
		{"(UD)","05"},
		{"(U)","04"}
		};
	/**
	 * Marker and code of the last match found by FindTagPosition; both are empty when no marker
	 * occurs.
	 */
	private String tag_t0 = "";
	private String tag_t1 = "";
	/**
	 * Text that preceded the last marker, read through GetText.
	 */
	private String text = "";
	private int tag_i = -1;

	/**
	 * Returns the index of the earliest marker in the buffer, or the buffer length when none
	 * occurs. Two markers cannot match at one index, because each differs from the others in its
	 * letters or in where its ")" falls. For "ab(U)c(C)" the result is 2, with tag_t0 "(U)" and
	 * code "04".
	 */
	private int FindTagPosition()
	{
		int i = right.length();
		tag_t0 = "";
		tag_t1 = "";
		for(int j = 0; j < tag_inf.length; j++){
			int n = right.indexOf(tag_inf[j][0]);
			if(n < 0)n = right.length();
			if(i > n){
				i = n;
				tag_t0 = tag_inf[j][0];
				tag_t1 = tag_inf[j][1];
			}
		}
		return i;
	}

	/**
	 * Call this repeatedly, reading GetText after each call. It returns the next marker's code,
	 * puts the text before the marker into text, and drops both from the buffer. For "ab(V)cd" the
	 * first call returns "47" with text "ab" and buffer "cd". The second call finds no marker, so
	 * text is "cd", the buffer becomes empty and the empty result marks the end.
	 */
	public String GetTagCode()
	{
		 tag_i = FindTagPosition();
		text = "";
		// A marker at index 0 has no preceding text.
		if(tag_i > 0)text =right.substring(0,tag_i);

		right =  right.substring(tag_i + tag_t0.length());

		return tag_t1;
	}

	public String GetText()
	{
		return text;
	}

	/**
	 * Rebuilds the first title element's text from up to six of its "(B)" sections joined
	 * together. Each creator under the first identification element then adds "(NA)" plus its
	 * first "(B)" section; creators without such a section add nothing. The method returns without
	 * change when no title element exists.
	 */
	public void SetTitle(Document xml)
	{
		xmldoc = xml;

		String s_title = "";
		NodeList titles = xmldoc.getElementsByTagName ("title");
		if(titles.getLength() == 0)return;
		Node title = titles.item(0);
		right = title.getFirstChild().getNodeValue();
		for(int i = 0; i < num; i++){
			String s = GetTextElementByTagName("B");
			if(s.equals(""))break;
			s_title += s;
		}

	    NodeList idens = xmldoc.getElementsByTagName ("identification");
		if(idens.getLength() != 0){
		    NodeList creators = ((Element)idens.item(0)).getElementsByTagName ("creator");
		    for (int i = 0; i < creators.getLength(); i++)
		    {
				Node creator = creators.item(i);
				right = creator.getFirstChild().getNodeValue();
				String crea = GetTextElementByTagName("B");
				if(!crea.equals("")){
					s_title +="(NA)"+crea;
				}
		    }
		}

		// Only the title's first child is replaced, so a title with no "(B)" section gets an empty
		// text node there.
		title.removeChild(title.getFirstChild());
		title.appendChild(xmldoc.createTextNode(s_title));
	}


	// Two-character entries are tried first; characters not in the tables become "80"
	public String StringToBrailleCode(String source) {
			String sym = "";
			String org = source;

			// Each pass consumes one or two characters and decrements j, so j stays 0 and the loop
			// runs until org is empty; an empty source returns "". For "きゃa?", the pair "きゃ" gives
			// "0114", "a" gives "10" and "?" gives "80", returning "01141080".
			for(int j = 0; j < org.length(); j++){
				if(org.length() > 1){
					String org2 = org.substring(0, 2);
					int i;
					for (i = 0; i < part_name2.length; i++)
					{
						if (org2.equals(part_name2[i][0]))
						{
							sym += part_name2[i][1];
						    org = org.substring(2);
						    j--;
							break;
						}
					}
					// A pair match skips the single-character lookup for this pass.
					if(i != part_name2.length)continue;
	            }
				String org1 = org.substring(0, 1);
				int i;
				// Linear search, so for characters listed twice, such as ".", "ü" and "ー", the
				// earlier row's code is used.
				for (i = 0; i < part_name1.length; i++)
				{
					if (org1.equals(part_name1[i][0]))
					{
						sym += part_name1[i][1];
						org = org.substring(1);
						j--;
						break;
					}
				}
				// Unlisted characters get "80", the same code the table gives to both the ASCII
				// and the full-width space.
				if(i == part_name1.length){
					org =  org.substring(1);
					j--;
					sym += "80";
				}
			}
			return sym;
	}

	/**
	 * Same conversion as StringToBrailleCode, except that a single "." is coded with
	 * part_name_dot's "40" instead of part_name1's "26".
	 */
	public String StringToBrailleCode_ml(String source) {
			String sym = "";
			String org = source;

			for(int j = 0; j < org.length(); j++){
				if(org.length() > 1){
					String org2 = org.substring(0, 2);
					int i;
					for (i = 0; i < part_name2.length; i++)
					{
						if (org2.equals(part_name2[i][0]))
						{
							sym += part_name2[i][1];
						    org = org.substring(2);
						    j--;
							break;
						}
					}
					if(i != part_name2.length)continue;
	            }
				String org1 = org.substring(0, 1);
				if(org1.equals(part_name_dot[0])){
                    sym += part_name_dot[1];
				    org = org.substring(1);
				    j--;
				}else{
					int i;
					for (i = 0; i < part_name1.length; i++)
					{
						if (org1.equals(part_name1[i][0]))
						{
							sym += part_name1[i][1];
							org = org.substring(1);
							j--;
							break;
						}
					}
					if(i == part_name1.length){
						org =  org.substring(1);
						j--;
						sym += "80";
					}
				}
			}
			return sym;
	}


	/**
	 * Rows of character, code and a third column. Upper- and lower-case Latin letters share codes,
	 * and codes have two or four digits, as "が" gives "0214".
	 */
	public static final String[][] part_name1={
		{"a","10","1"},{"b","30","1"},{"c","11","1"},{"d","13","1"},{"e","12","1"},
		{"f","31","1"},{"g","33","1"},{"h","32","1"},{"i","21","1"},{"j","23","1"},
		{"k","50","1"},{"l","70","1"},{"m","51","1"},{"n","53","1"},{"o","52","1"},
		{"p","71","1"},{"q","73","1"},{"r","72","1"},{"s","61","1"},{"t","63","1"},
		{"u","54","1"},{"v","74","1"},{"x","55","1"},{"y","57","1"},{"z","56","1"},
		{"w","27","1"},
		{"A","10","1"},{"B","30","1"},{"C","11","1"},{"D","13","1"},{"E","12","1"},
		{"F","31","1"},{"G","33","1"},{"H","32","1"},{"I","21","1"},{"J","23","1"},
		{"K","50","1"},{"L","70","1"},{"M","51","1"},{"N","53","1"},{"O","52","1"},
		{"P","71","1"},{"Q","73","1"},{"R","72","1"},{"S","61","1"},{"T","63","1"},
		{"U","54","1"},{"V","74","1"},{"X","55","1"},{"Y","57","1"},{"Z","56","1"},
		{"W","27","1"},

		{",","20","1"},{";","60","1"},{":","22","1"},{".","26","1"},{"!","62","1"},
		{"*","42","1"},{"'","40","1"},{"-","44","1"},{"ä","43","1"},{"ö","25","1"},
		{"ü","36","1"},{"ß","65","1"},{"Ä","43","1"},{"Ö","25","1"},{"Ü","36","1"},
		{"ç","75","1"},{"à","76","1"},{"é","77","1"},{"è","65","1"},{"ù","67","1"},
		{"â","14","1"},{"ê","34","1"},{"î","15","1"},{"ô","17","1"},{"û","16","1"},
		{"ë","35","1"},{"ï","37","1"},{"ü","36","1"},{"œ","25","1"},{"ò","45","1"},

		{"а","10","1"},{"б","30","1"},{"в","27","1"},{"г","33","1"},{"д","13","1"},
		{"е","12","1"},{"ё","14","1"},{"ж","23","1"},{"з","53","1"},{"и","21","1"},
		{"й","21","1"},{"к","50","1"},{"л","70","1"},{"м","51","1"},{"н","53","1"},
		{"о","52","1"},{"п","71","1"},{"р","72","1"},{"с","61","1"},{"т","63","1"},
		{"у","54","1"},{"ф","31","1"},{"х","32","1"},{"ц","11","1"},{"ч","73","1"},
		{"ш","16","1"},{"щ","55","1"},{"ъ","76","1"},{"ы","65","1"},{"ь","67","1"},
		{"э","25","1"},{"ю","36","1"},{"я","35","1"},

		{"あ","10","0"},{"い","30","0"},{"う","11","0"},{"え","31","0"},{"お","21","0"},
		{"か","14","0"},{"き","34","0"},{"く","15","0"},{"け","35","0"},{"こ","25","0"},
		{"さ","16","0"},{"し","36","0"},{"す","17","0"},{"せ","37","0"},{"そ","27","0"},
		{"た","52","0"},{"ち","72","0"},{"つ","53","0"},{"て","73","0"},{"と","63","0"},
		{"な","50","0"},{"に","70","0"},{"ぬ","51","0"},{"ね","71","0"},{"の","61","0"},
		{"は","54","0"},{"ひ","74","0"},{"ふ","55","0"},{"へ","75","0"},{"ほ","65","0"},
		{"ま","56","0"},{"み","76","0"},{"む","57","0"},{"め","77","0"},{"も","67","0"},
		{"や","41","0"},{"ゆ","45","0"},{"よ","43","0"},
		{"ら","12","0"},{"り","32","0"},{"る","13","0"},{"れ","33","0"},{"ろ","23","0"},
		{"わ","40","0"},{"を","42","0"},{"ん","46","0"},{"ー","22","0"},{"っ","20","0"},
		{"が","0214","0"},{"ぎ","0234","0"},{"ぐ","0215","0"},{"げ","0235","0"},{"ご","0225","0"},
		{"ざ","0216","0"},{"じ","0236","0"},{"ず","0217","0"},{"ぜ","0237","0"},{"ぞ","0227","0"},
		{"だ","0252","0"},{"ぢ","0272","0"},{"づ","0253","0"},{"で","0273","0"},{"ど","0263","0"},
		{"ば","0254","0"},{"び","0274","0"},{"ぶ","0255","0"},{"べ","0275","0"},{"ぼ","0265","0"},
		{"ぱ","0454","0"},{"ぴ","0474","0"},{"ぷ","0455","0"},{"ぺ","0475","0"},{"ぽ","0465","0"},

		{"ア","10","0"},{"イ","30","0"},{"ウ","11","0"},{"エ","31","0"},{"オ","21","0"},
		{"カ","14","0"},{"キ","34","0"},{"ク","15","0"},{"ケ","35","0"},{"コ","25","0"},
		{"サ","16","0"},{"シ","36","0"},{"ス","17","0"},{"セ","37","0"},{"ソ","27","0"},
		{"タ","52","0"},{"チ","72","0"},{"ツ","53","0"},{"テ","73","0"},{"ト","63","0"},
		{"ナ","50","0"},{"ニ","70","0"},{"ヌ","51","0"},{"ネ","71","0"},{"ノ","61","0"},
		{"ハ","54","0"},{"ヒ","74","0"},{"フ","55","0"},{"ヘ","75","0"},{"ホ","65","0"},
		{"マ","56","0"},{"ミ","76","0"},{"ム","57","0"},{"メ","77","0"},{"モ","67","0"},
		{"ヤ","41","0"},{"ユ","45","0"},{"ヨ","43","0"},
		{"ラ","12","0"},{"リ","32","0"},{"ル","13","0"},{"レ","33","0"},{"ロ","23","0"},
		{"ワ","40","0"},{"ヲ","42","0"},{"ン","46","0"},{"ー","22","0"},{"ッ","20","0"},
		{"ガ","0214","0"},{"ギ","0234","0"},{"グ","0215","0"},{"ゲ","0235","0"},{"ゴ","0225","0"},
		{"ザ","0216","0"},{"ジ","0236","0"},{"ズ","0217","0"},{"ゼ","0237","0"},{"ゾ","0227","0"},
		{"ダ","0252","0"},{"ヂ","0272","0"},{"ヅ","0253","0"},{"デ","0273","0"},{"ド","0263","0"},
		{"バ","0254","0"},{"ビ","0274","0"},{"ブ","0255","0"},{"ベ","0275","0"},{"ボ","0265","0"},
		{"パ","0454","0"},{"ピ","0474","0"},{"プ","0455","0"},{"ペ","0475","0"},{"ポ","0465","0"},
		{"ヴ","0211","0"},

		{"（","66","0"},{"）","66","0"},{"「","44","0"},{"」","44","0"},{"・","02","0"},
		{"『","0644","0"},{"』","4460","0"},

		{"0","23","2"},{"1","10","2"},{"2","30","2"},{"3","11","2"},{"4","13","2"},
		{"5","12","2"},{"6","31","2"},{"7","33","2"},{"8","32","2"},{"9","21","2"},
		{".","26","0"},{"　","80","0"},{" ","80","0"},{"#","15","0"},
 	};

	/**
	 * Single row, checked only by StringToBrailleCode_ml and before part_name1.
	 */
	public static final String[] part_name_dot=
 		{".","40","0"};

	/**
	 * Two-character sequences tried before any single-character lookup, so "きゃ" becomes "0114"
	 * instead of being coded one character at a time.
	 */
	public static final String[][] part_name2={
		{"きゃ","0114","0"},{"きゅ","0115","0"},{"きょ","0125","0"},
		{"ぎゃ","0314","0"},{"ぎゅ","0315","0"},{"ぎょ","0325","0"},
		{"しゃ","0116","0"},{"しゅ","0117","0"},{"しょ","0127","0"},
		{"じゃ","0316","0"},{"じゅ","0317","0"},{"じょ","0327","0"},
		{"ちゃ","0152","0"},{"ちゅ","0153","0"},{"ちょ","0163","0"},
		{"ぢゃ","0352","0"},{"ぢゅ","0353","0"},{"ぢょ","0363","0"},
		{"にゃ","0150","0"},{"にゅ","0151","0"},{"にょ","0161","0"},
		{"ひゃ","0154","0"},{"ひゅ","0155","0"},{"ひょ","0165","0"},
		{"びゃ","0354","0"},{"びゅ","0355","0"},{"びょ","0365","0"},
		{"みゃ","0156","0"},{"みゅ","0157","0"},{"みょ","0167","0"},
		{"ぴゃ","0554","0"},{"ぴゅ","0555","0"},{"ぴょ","0565","0"},
		{"りゃ","0112","0"},{"りゅ","0113","0"},{"りょ","0123","0"},

		{"キャ","0114","0"},{"キュ","0115","0"},{"キョ","0125","0"},
		{"ギャ","0314","0"},{"ギュ","0315","0"},{"ギョ","0325","0"},
		{"シャ","0116","0"},{"シュ","0117","0"},{"ショ","0127","0"},
		{"ジャ","0316","0"},{"ジュ","0317","0"},{"ジョ","0327","0"},
		{"チャ","0152","0"},{"チュ","0153","0"},{"チョ","0163","0"},
		{"ヂャ","0352","0"},{"ヂュ","0353","0"},{"ヂョ","0363","0"},
		{"ニャ","0150","0"},{"ニュ","0151","0"},{"ニョ","0161","0"},
		{"ヒャ","0154","0"},{"ヒュ","0155","0"},{"ヒョ","0165","0"},
		{"ビャ","0354","0"},{"ビュ","0355","0"},{"ビョ","0365","0"},
		{"ミャ","0156","0"},{"ミュ","0157","0"},{"ミョ","0167","0"},
		{"ピャ","0554","0"},{"ピュ","0555","0"},{"ピョ","0565","0"},
		{"リャ","0112","0"},{"リュ","0113","0"},{"リョ","0123","0"},

		{"ウァ","2410","0"},{"ウィ","2430","0"},{"ウェ","2431","0"},{"ウォ","2421","0"},
		{"クァ","2414","0"},{"クィ","2434","0"},{"クェ","2434","0"},{"クォ","2425","0"},
		{"ツァ","2452","0"},{"ツィ","2472","0"},{"トゥ","2453","0"},{"ツェ","2473","0"},{"ツォ","2463","0"},
		{"ファ","2454","0"},{"フィ","2474","0"},{"フュ","2445","0"},{"フェ","2475","0"},{"フォ","2465","0"},
		{"ヴァ","2654","0"},{"ヴィ","2674","0"},{"ヴュ","0745","0"},{"ヴェ","2675","0"},{"ヴォ","2665","0"},
		{"ドゥ","2653","0"},{"イェ","0131","0"},{"グァ","2614","0"},
		{"テュ","0553","0"},{"シェ","0137","0"},{"ティ","0172","0"},
		{"デュ","0753","0"},{"チェ","0173","0"},{"ディ","0372","0"},
		{"ヴ","0211","0"},{"ジェ","0337","0"},
		{"”（","64","0"},{"）”","46","0"},
 	};

}
