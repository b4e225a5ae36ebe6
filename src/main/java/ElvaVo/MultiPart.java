/*
 * Converts a score document for multi-part scores and lyrics by rewriting the hex-pair codes
 * stored in "_b-code" attributes, where every code is two characters, so lengths count two per
 * code. MultiChange is the entry point: it runs an XSLT stylesheet over the input, parses the
 * output into xmldoc, shrinks page_width to suit the options, then calls
 * StructureChange.StructureTransform, Lyric and MultiPart, and finally XB_Conv.GetBrailleCode for
 * the returned string. The lyric path runs Lyric_Make, Lyric_Symbol, then Lyric_Word. The
 * multi-part path runs MultiPart_Arrange, MultiPart_Name, then MultiPart_AbrrName. Every step
 * reassigns the shared xmldoc field from its argument and mutates the same exec_paramter object.
 */
package ElvaVo;

import JaldeLia.DbxTools;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import param.exec_paramter;

/**
 * Package-private worker whose public methods each start by storing their document argument in
 * xmldoc, so the field always holds the last document passed in.
 */
class MultiPart {

	/**
	 * Working document shared by all methods; MultiChange replaces it with the parsed XSLT output
	 * before any later step runs.
	 */
	private Document xmldoc;
	/**
	 * Set only by MultiChange and passed to GetBrailleCode; the other methods read their own parm
	 * argument, which MultiChange passes as the same object.
	 */
	public param.exec_paramter parameter;

	/** 総譜1つの場合、ソロパートのみ抽出する*/
	public void MultiPart_Solo(Document xmldoc1, param.exec_paramter parm) {

		// Makes no change to the document; it only writes a snapshot of it.
		xmldoc = xmldoc1;

		StructureChange sc = new StructureChange();

		// The result is discarded; the call only dereferences parm, so a null parm throws
		// NullPointerException here.
		parm.getClass();
		// The flag is always true, so the snapshot below is always written.
		boolean log = true;

		if(log){
			// StructureChange.OutputFile writes the current document to a fixed snapshot file.
			sc.OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\"
					+ "SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\" +
					 "temp_m12_after_Multipart_solo.xml", xmldoc);
		}

	}


	/** 総譜sをあらわす47と、パート番号、声部名をつける  
	* @param xmldoc1 楽譜のXML Document
	* */
	public void MultiPart_Name(Document xmldoc1, param.exec_paramter parm) {

		// For each part-name, in document order, builds a code of "47", the codes of each digit of
		// its 1-based position, "40", then one code per character of the name. For the third
		// part-name, p_id is "3" and p_name starts "47" + Multi_DicConv("3") + "40".
		xmldoc = xmldoc1;

		Multi_DicHarmony mdc = new Multi_DicHarmony();
		NodeList part_name_list = xmldoc.getElementsByTagName("part-name");

		for (int i = 0; i < part_name_list.getLength(); i++) {

			Node part_name = part_name_list.item(i);
			String p_name = "47";

			// The position is converted digit by digit, so part 12 gives Multi_DicConv("1")
			// followed by Multi_DicConv("2").
			String p_id = Integer.toString(i + 1);
			int length = p_id.length();
			for (int len = 0; len < length; len++) {
				String num = String.valueOf(p_id.charAt(len));
				p_name = p_name + mdc.Multi_DicConv(num);
			}

			p_name = p_name + "40";

			// Stays empty when part-name has no child, because the NullPointerException from
			// getFirstChild() is swallowed.
			String name = "";
			try{
				name = part_name.getFirstChild().getNodeValue();
			}catch(NullPointerException e){
			}

			// Empty names and the generic "MusicXML Part" fall back to the text of the first
			// instrument-name found under the part-name's parent element.
			if(name.equals("") || name.equals("MusicXML Part")){
				Element part_elm = (Element)part_name.getParentNode();
				NodeList ins_names = part_elm.getElementsByTagName("instrument-name");
				if(ins_names.getLength() > 0){
					name = ins_names.item(0).getFirstChild().getNodeValue();
				}
			}

			// Each character is mapped separately through Multi_Name and the results are
			// concatenated.
			length = name.length();
			for (int len = 0; len < length; len++) {
				String nam = String.valueOf(name.charAt(len));
				p_name = p_name + mdc.Multi_Name(nam);
			}

			((Element) part_name).setAttribute("_b-code", "8080808080808080"
					+ p_name + "81");
		}

	}

	
	//パートを番号で表示する場合
	/**総譜ごとに各小節に声部名をつける*/
	public void MultiPart_Number(Document xmldoc1, param.exec_paramter parm) {

		// Walks each measure's children and gives every row a number label spliced into its code.
		// A righthand whose nearest significant previous sibling is measure_duration opens a new
		// row.
		xmldoc = xmldoc1;

		Multi_DicHarmony mdc = new Multi_DicHarmony();
		NodeList measure_list = xmldoc.getElementsByTagName("measure");

		for (int i = 0; i < measure_list.getLength(); i++) {

			Node measure = measure_list.item(i);
			NodeList righthand_list = measure.getChildNodes();

			// Row counter within this measure. It starts from 1 at the first opening righthand and
			// is reused by the lefthand that follows it.
			int id = 0;

			// Offset back to the nearest sibling that is not skipped; it stays 1 when the direct
			// previous sibling already counts.
			int m = 1;
			for (int t = 0; t < righthand_list.getLength(); t++) {

				Node righthand = righthand_list.item(t);
				String right1 = righthand.getNodeName();


				if (right1.equals("righthand")) {

					// Reads the previous sibling, so a righthand must never be the first child of
					// its measure.
					String right2 = righthand_list.item(t - 1).getNodeName();

					//#textをとばす
					if (righthand_list.item(t - 1).getNodeName().equals("#text")
							|| righthand_list.item(t - 1).getNodeName()
									.equals("page-header")) {
						// Steps back up to 98 more siblings past #text and page-header nodes and
						// stops at the first other name.
						for (m = 2; m < 100; m++) {
							right2 = righthand_list.item(t - m).getNodeName();
							if (right2.equals("#text") || right2.equals("page-header")) {
							} else {
								break;
							}
						}
					}

					/***** 右手の場合 *****/
					if (right2.equals("measure_duration")) {
						id++;
						int n = 0;
						String id_num = "";
						String sym = "";
						String sym0 = "";

						// The row number is encoded digit by digit, e.g. id 12 becomes
						// Multi_DicConv("1") + Multi_DicConv("2").
						String st_id = Integer.toString(id);

						int length = st_id.length();
						for (int len = 0; len < length; len++) {
							String num = String.valueOf(st_id.charAt(len));
							id_num = id_num + mdc.Multi_DicConv(num);
						}

						String symbol = ((Element) righthand).getAttribute("_b-code");
						// A code that is only one space is treated as empty, so no space is kept
						// before the label.
						if (symbol.equals("80")) {
							symbol = "";
						}

						// Splits the code at its first 05, 07 or 04 pair. Pairs before it go to
						// sym, and that pair and everything after go to sym0, because n is never
						// reset. For "1234054356", sym is "1234" and sym0 is "054356". The code
						// must have even length.
						int sy_len = symbol.length();

						for (int len = 0; len < sy_len; len = len + 2) {
							String cod = "";
							String sym1 = String.valueOf(symbol.charAt(len));
							String sym2 = String.valueOf(symbol.charAt(len + 1));
							cod = sym1 + sym2;
							if (cod.equals("05") || cod.equals("07")
									|| cod.equals("04")  ) {
								n = 1;
							}
							if (n == 0) {
								sym = sym + sym1 + sym2;
							} else {
								sym0 = sym0 + sym1 + sym2;
							}
						}
						// Dummy righthands keep their code but are still marked with multi below.
						if (!((Element) righthand).getAttribute("type").equals(
								"dummy")) {

							// sadd is whatever follows the last "80" in _b-code0. For
							// "80800543ab", lastIndexOf gives 2, snum is 4 and sadd is "0543ab",
							// which the next check trims to "ab". With no "80" present, snum is 1
							// and sadd drops only the first character.
							String sadd = "";
							String slast = ((Element) righthand).getAttribute("_b-code0");
							int snum = slast.lastIndexOf("80") + 2;
							if(snum < slast.length()){
								sadd = slast.substring(snum);
							}
							if(sadd.length() > 3 && sadd.substring(0,4).equals("0543")){
								sadd = sadd.substring(4);
							}

							((Element) righthand).setAttribute("_b-code", sym + "4347"
									+ id_num + "40" + sym0 + sadd);

							
						}

						((Element) righthand).setAttribute("multi", "4");
					}
				}

				/***** 左手の場合 *****/
				if (righthand.getNodeName().equals("lefthand")) {

					// A non-dummy lefthand is labelled only when its nearest significant previous
					// sibling is a righthand. It then uses that righthand's id. CR nodes are also
					// skipped here, unlike in the righthand search.
					if (!((Element) righthand).getAttribute("type").equals(
							"dummy")) {
						String right2 = righthand_list.item(t - 1).getNodeName();

						m = 1;
						if (right2.equals("#text")
								|| right2.equals("page-header")
								|| right2.equals("CR")) {
							// #textをとばす
							for (m = 2; m < 100; m++) {
								right2 = righthand_list.item(t - m)
										.getNodeName();
								if (right2.equals("#text")
										|| right2.equals("page-header")
										|| right2.equals("CR")) {
								} else {
									break;
								}
							}
						}

						// Holds the righthand that the lefthand follows; its dummy state decides
						// the layout below.
						Node post_righthand = righthand_list.item(t - m);

						if (right2.equals("righthand")) {
							int n = 0;
							String id_num = "";
							String sym = "";
							String sym0 = "";

							String st_id = Integer.toString(id);

							int length = st_id.length();
							for (int len = 0; len < length; len++) {
								String num = String
										.valueOf(st_id.charAt(len));
								id_num = id_num + mdc.Multi_DicConv(num);
							}

							String symbol = ((Element) righthand)
									.getAttribute("_b-code");
							int sy_len = symbol.length();

							for (int len = 0; len < sy_len; len = len + 2) {
								String cod = "";
								String sym1 = String
										.valueOf(symbol.charAt(len));
								String sym2 = String.valueOf(symbol
										.charAt(len + 1));
								cod = sym1 + sym2;
								// Left-hand codes split only at 05 or 07; 04 does not start sym0
								// here.
								if (cod.equals("05") || cod.equals("07")) {
									n = 1;
								}
								if (n == 0) {

									sym = sym + sym1 + sym2;
								} else {
									sym0 = sym0 + sym1 + sym2;
								}
							}

							// Spaces replace the label when the right hand above carries it: four
							// 80 pairs for a one-digit id, five for a two-digit id.
							String sp = "808080";
							for (int ii = 0; ii < String.valueOf(id).length(); ii++) {
								sp = sp + "80";
							}

							String sadd = "";
							String slast = ((Element) righthand).getAttribute("_b-code0");
							int snum = slast.lastIndexOf("80") + 2;
							if(snum < slast.length()){
								sadd = slast.substring(snum);
							}
							// Here the stripped lead pair is 0743, the lefthand counterpart of
							// 0543.
							if(sadd.length() > 3 && sadd.substring(0,4).equals("0743")){
								sadd = sadd.substring(4);
							}


							// If the right hand of the row is dummy, the lefthand shows the number
							// label itself; otherwise it gets the indent spaces in sp.
							if (((Element) post_righthand).getAttribute("type").equals("dummy")) {
								((Element) righthand).setAttribute("_b-code", sym + "4347"+ id_num + "40" + sym0 + sadd);
							}else{
								((Element) righthand).setAttribute("_b-code", sym + sp + sym0 + sadd);
							}

							((Element) righthand).setAttribute("multi", "4");
						}
					}
				}
			}
		}
	}

	/**パートごとの名前を略称パートの名前に置きかえる*/
	public void MultiPart_AbrrName(Document xmldoc1, param.exec_paramter parm) {

		// Same row walk as MultiPart_Number, but the label is built from part abbreviations. It
		// falls back to numbers when AbrrName is 0, when there is no part-list, or when part-name
		// and part-abbreviation counts differ.
		xmldoc = xmldoc1;

		Multi_DicHarmony mdc = new Multi_DicHarmony();

		if(parm.AbrrName == 0){
			MultiPart_Number(xmldoc, parm);
			return;
		}

		NodeList part_lists = xmldoc.getElementsByTagName("part-list");
		if(part_lists.getLength() < 1){
			MultiPart_Number(xmldoc, parm);
			return;
		}
		Element part_list = (Element) part_lists.item(0);
		NodeList ab_names = part_list.getElementsByTagName("part-abbreviation");
		NodeList pa_names = part_list.getElementsByTagName("part-name");
		if(ab_names.getLength() != pa_names.getLength()){
			// Clearing AbrrName makes the fallback visible to every later user of this parameter
			// object.
			parm.AbrrName = 0;
			MultiPart_Number(xmldoc, parm);
			return;
		}
		
		// One shortened label per part-name, in document order, so row id of a measure takes entry
		// id-1; a measure must not hold more rows than there are part-names.
		String[] abb_s_name = GetPartAbbrList(part_list);
		

		NodeList measure_list = xmldoc.getElementsByTagName("measure");

		for (int i = 0; i < measure_list.getLength(); i++) {

			Node measure = measure_list.item(i);
			NodeList righthand_list = measure.getChildNodes();

			int id = 0;

			int m = 1;
			for (int t = 0; t < righthand_list.getLength(); t++) {

				Node righthand = righthand_list.item(t);
				String right1 = righthand.getNodeName();


				if (right1.equals("righthand")) {

					String right2 = righthand_list.item(t - 1).getNodeName();

					//#textをとばす
					if (righthand_list.item(t - 1).getNodeName().equals("#text")
							|| righthand_list.item(t - 1).getNodeName()
									.equals("page-header")) {
						for (m = 2; m < 100; m++) {
							right2 = righthand_list.item(t - m).getNodeName();
							if (right2.equals("#text") || right2.equals("page-header")) {
							} else {
								break;
							}
						}
					}

					/***** 右手の場合 *****/
					if (right2.equals("measure_duration")) {
						id++;
						int n = 0;
						String id_num = "";
						String sym = "";
						String sym0 = "";

						String st_id = abb_s_name[id - 1];

						int length = st_id.length();
						for (int len = 0; len < length; len++) {
							String num = String.valueOf(st_id.charAt(len));
							// Each character of the abbreviation is mapped with
							// Multi_NameWithoutSP.
							id_num = id_num + mdc.Multi_NameWithoutSP(num);
						}

						String symbol = ((Element) righthand).getAttribute("_b-code");
						if (symbol.equals("80")) {
							symbol = "";
						}

						int sy_len = symbol.length();

						for (int len = 0; len < sy_len; len = len + 2) {
							String cod = "";
							String sym1 = String.valueOf(symbol.charAt(len));
							String sym2 = String.valueOf(symbol.charAt(len + 1));
							cod = sym1 + sym2;
							if (cod.equals("05") || cod.equals("07")
									|| cod.equals("04")  ) {
								n = 1;
							}
							if (n == 0) {
								sym = sym + sym1 + sym2;
							} else {
								sym0 = sym0 + sym1 + sym2;
							}
						}
						if (!((Element) righthand).getAttribute("type").equals(
								"dummy")) {

							String sadd = "";
							String slast = ((Element) righthand).getAttribute("_b-code0");
							int snum = slast.lastIndexOf("80") + 2;
							if(snum < slast.length()){
								sadd = slast.substring(snum);
							}
							if(sadd.length() > 3 && sadd.substring(0,4).equals("0543")){
								sadd = sadd.substring(4);
							}

							((Element) righthand).setAttribute("_b-code", sym + "43"
									+ id_num + sym0 + sadd);

							
						}

						((Element) righthand).setAttribute("multi", "4");
					}
				}

				/***** 左手の場合 *****/
				if (righthand.getNodeName().equals("lefthand")) {

					if (!((Element) righthand).getAttribute("type").equals(
							"dummy")) {
						String right2 = righthand_list.item(t - 1).getNodeName();

						m = 1;
						if (right2.equals("#text")
								|| right2.equals("page-header")
								|| right2.equals("CR")) {
							// #textをとばす
							for (m = 2; m < 100; m++) {
								right2 = righthand_list.item(t - m)
										.getNodeName();
								if (right2.equals("#text")
										|| right2.equals("page-header")
										|| right2.equals("CR")) {
								} else {
									break;
								}
							}
						}

						Node post_righthand = righthand_list.item(t - m);

						if (right2.equals("righthand")) {
							int n = 0;
							String id_num = "";
							String sym = "";
							String sym0 = "";

							String st_id = abb_s_name[id - 1];

							int length = st_id.length();
							for (int len = 0; len < length; len++) {
								String num = String
										.valueOf(st_id.charAt(len));
								id_num = id_num + mdc.Multi_NameWithoutSP(num);
							}

							String symbol = ((Element) righthand)
									.getAttribute("_b-code");
							int sy_len = symbol.length();

							for (int len = 0; len < sy_len; len = len + 2) {
								String cod = "";
								String sym1 = String
										.valueOf(symbol.charAt(len));
								String sym2 = String.valueOf(symbol
										.charAt(len + 1));
								cod = sym1 + sym2;
								if (cod.equals("05") || cod.equals("07")) {
									n = 1;
								}
								if (n == 0) {

									sym = sym + sym1 + sym2;
								} else {
									sym0 = sym0 + sym1 + sym2;
								}
							}

							// sp gets one 80 for the 43 plus one per code pair of id_num, so it is
							// exactly as wide as the label it replaces. A three-pair id_num gives
							// four spaces.
							String sp = "80";
							for (int ii = 0; ii < id_num.length(); ii = ii + 2) {
								sp = sp + "80";
							}

							String sadd = "";
							String slast = ((Element) righthand).getAttribute("_b-code0");
							int snum = slast.lastIndexOf("80") + 2;
							if(snum < slast.length()){
								sadd = slast.substring(snum);
							}
							if(sadd.length() > 3 && sadd.substring(0,4).equals("0743")){
								sadd = sadd.substring(4);
							}


							if (((Element) post_righthand).getAttribute("type").equals("dummy")) {
								((Element) righthand).setAttribute("_b-code", sym + "43"+ id_num + sym0 + sadd);
							}else{
								((Element) righthand).setAttribute("_b-code", sym + sp + sym0 + sadd);
							}

							((Element) righthand).setAttribute("multi", "4");
						}
					}
				}
			}
		}
	}


	/**
	 * For each part-name, takes the text of the first part-abbreviation under its parent, or the
	 * part-name text plus "." when there is none. It then shortens the result. A missing text node
	 * leaves s empty.
	 */
	private String[] GetPartAbbrList(Node node) {

		Element part_list = (Element) node;
		NodeList part_names = part_list.getElementsByTagName("part-name");

		int a_num = part_names.getLength();
		String[] abb_s_name = new String[a_num];
		
		for(int a=0; a<a_num; a++){
				
			Node part_name = part_names.item(a);
			Element part_list2 = (Element) part_name.getParentNode();
			
			NodeList abb_names = part_list2.getElementsByTagName("part-abbreviation");
			String s = "";
			
			try{
				if(abb_names.getLength() > 0){
					 s = abb_names.item(0).getFirstChild().getNodeValue();
				}else{
					 s = part_name.getFirstChild().getNodeValue() + ".";
				}
			}catch(NullPointerException e){
			}

			int snum = s.length();
			boolean pre_dot = false;
			int p = 0;
			// Removes spaces between index 1 and length-3, scanning downwards so earlier indices
			// stay valid. "Alto Sax." loses the space at index 4 and becomes "AltoSax.".
			for(int i = snum-3; i >0; i--){
				if(s.substring(i,i+1).equals(" ")){
					s = s.substring(0,i) + s.substring(i+1);
				}
			}
			snum = s.length();
			// While s has 6 or more characters, keeps the first character, deletes characters
			// until a dot or space, and keeps the character after each dot. "AltoSax." loses l, t
			// and o to give "ASax.", where the length drops below 6 and the loop stops.
			for(int i=1; i < snum && s.length()>=6; i++){
				if(s.substring(1+p,2+p).equals(".")
					 || s.substring(1+p,2+p).equals(" ")
					){
					p++;
					pre_dot = true;
				}else{
					if(!pre_dot){
						s = s.substring(0,1+p) + s.substring(2+p);
					}else{
						p++;
					}
					pre_dot = false;
				}
			}

			abb_s_name[a] = s;
		}
		
		return abb_s_name;
	}


	/** 総譜の各小節を1つの総譜にまとめる。
	 *  ダミーのCRを使って各パートを折り返す
	 * @param xmldoc1 楽譜のXML Document
	 * */
	public void MultiPart_Arrange(Document xmldoc1, param.exec_paramter parm) {

		// Merges every part into the first: each measure's children are moved into the matching
		// measure of part 0 and the emptied part is removed. The first child of each row gets a
		// new lead code.
		xmldoc = xmldoc1;

		NodeList part_list = xmldoc.getElementsByTagName("part");
		Node part1 = part_list.item(0);
		((Element) part1).getElementsByTagName("CR").item(0);

		

		// In any part whose first lefthand or first righthand is dummy, every CR code except a
		// bare 81 gets two more 80 spaces.
		for(int i=0; i < part_list.getLength(); i++){

			Node part = part_list.item(i);
			
			NodeList CR_list = ((Element) part).getElementsByTagName("CR");

			Node handR = ((Element) part).getElementsByTagName("righthand").item(0);
			Node handL = ((Element) part).getElementsByTagName("lefthand").item(0);
			
			if(((Element) handL).getAttribute("type").equals("dummy")
						|| ((Element) handR).getAttribute("type").equals("dummy")
					){
				for(int l=0; l < CR_list.getLength(); l++){
					Node CR = CR_list.item(l);
					String CR_symbol = ((Element) CR).getAttribute("_b-code");
					if(!CR_symbol.equals("81")){
						((Element) CR).setAttribute("_b-code", CR_symbol + "8080");
					}
				}
			}
		}
		

		// i--, i++ keeps i at 1. Each pass removes part_list.item(1) from the document, so the
		// live list shrinks and the loop runs once per extra part, ending when only the first part
		// remains.
		for (int i = 1; i < part_list.getLength(); i--, i++) {


			Node part = part_list.item(1);

			// Measures are paired by position: measure t of the moved part goes into measure t of
			// part 0, so part 0 needs at least as many measures.
			NodeList measure_list = ((Element) part).getElementsByTagName("measure");
			NodeList measure1_list = ((Element) part_list.item(0)).getElementsByTagName("measure");
			NodeList lyric_list = ((Element) part).getElementsByTagName("lyric");

			for (int t = 0; t < measure_list.getLength(); t++) {
				Node measure = measure_list.item(t);
				Node measure1 = measure1_list.item(t);

				// Prints the pair of measure positions to standard output for tracing.
				DbxTools.PrintNodePosition("(m,m1) = (",measure);
				DbxTools.PrintNodePosition(",",measure1);
				System.out.println(")");

				NodeList righthand_list = ((Element) measure).getChildNodes();

				// left is the measure's first lefthand. right starts as the first child node and
				// is replaced by the first righthand reached.
				NodeList lefthand_list = ((Element) measure).getElementsByTagName("lefthand");
				Node left = lefthand_list.item(0);
				Node right = righthand_list.item(0);

				
				// Once one hand has been given its lead code, m is 1 and later children move
				// unchanged.
				int m = 0;
				// n--, n++ keeps n at 0. Each pass moves item(0) out of this measure, so the live
				// child list shrinks and the loop ends when the measure is empty.
				for (int n = 0; n < righthand_list.getLength(); n--, n++) {

					Node righthand = righthand_list.item(n);
					
					if (righthand.getNodeName().equals("righthand") && m == 0) {
						right = righthand;
						String eee = "";
						String eee1 = "";
						// Whether the indent comes from the first 05 or the first 80 depends on
						// the left hand. A live left hand uses the position of 05; otherwise the
						// first space is used.
						int space = 0;

						
						String righthand_symbol = ((Element) righthand).getAttribute("_b-code");
						
						if(left.getFirstChild() != null && !((Element) left).getAttribute("type").equals("dummy")){
							if(left.getFirstChild() != null){
								// The whole code is replaced, and only its length up to that pair
								// survives as spaces. For "1234056789", indexOf("05") is 4, so the
								// new code is "8080" + "0543".
								space = righthand_symbol.indexOf("05");
							}
						}else{
							space = righthand_symbol.indexOf("80");	
						}
						
						// A missing marker gives -1, treated as no indent.
						if(space < 0){
							space = 0;
						}
						
						for (int g = 0;g < space; g = g + 2) {
							eee1 = eee1 + "80";
						}
						if(!((Element) right).getAttribute("type").equals("dummy")){
							if (((Element) left).getAttribute("type").equals("dummy")) {
								((Element) righthand).setAttribute("_b-code",
										eee1 + "80");
							} else {
								((Element) righthand).setAttribute("_b-code",
										eee1 + "0543");
							}
							righthand_symbol = ((Element) righthand).getAttribute("_b-code");

							// When the moved part has lyrics and lyric_selection is 1, 0440 is
							// appended after the lead code.
							if (lyric_list.getLength() == 0) {
							} else {
								if (parm.lyric_selection == 1) {
									((Element) righthand).setAttribute(
											"_b-code", righthand_symbol + "0440");
								}
							}
							m = 1;
						}
					}
	
					// Runs only if no righthand of this measure has yet taken the lead code; uses
					// 07 and 0743 in place of 05 and 0543.
					if (righthand.getNodeName().equals("lefthand") && m == 0) {
						String eee = "";
						String eee1 = "";
						int space = 0;
						
						String righthand_symbol = ((Element) righthand).getAttribute("_b-code");
						if(right.getFirstChild() != null && 
								!((Element) right).getAttribute("type").equals("dummy")){
							if(left.getFirstChild() != null){
								space = righthand_symbol.indexOf("07");
							}
						}else{
							space = righthand_symbol.indexOf("80");	
						}
						if(space < 0){
							space = 0;
						}
						
						//左手で音符（記号）が始まるときに、その始まる位置以前につくスペース(80)をコードに挿入
						for (int g = 0;g < space; g = g + 2) {
							eee1 = eee1 + "80";
						}
						if(!((Element) left).getAttribute("type").equals("dummy")){
							if (((Element) right).getAttribute("type").equals("dummy")) {
								((Element) righthand).setAttribute("_b-code",eee1 + "80");
							} else {
								((Element) righthand).setAttribute("_b-code",eee1 + "0743");
							}
							righthand_symbol = ((Element) righthand).getAttribute("_b-code");

							if (lyric_list.getLength() == 0) {
							} else {
								// The lefthand gets 0440 only when the right hand is dummy, so a
								// lyric mark is not added twice for one row.
								if (parm.lyric_selection == 1 &&
										((Element) right).getAttribute("type").equals("dummy")) {
									((Element) righthand).setAttribute(
											"_b-code", righthand_symbol + "0440");
								}

							}

							m = 1;
						}
					}
					

					// Prints each moved node and its target measure for tracing.
					DbxTools.PrintNodePosition("## righthand ##", righthand);
					System.out.println("measure1 = " + measure1);
					DbxTools.PrintNodePosition(", ## measure1  ##", measure1);
					System.out.println("");

					// Every child, text nodes included, is appended to the part 0 measure in its
					// original order.
					righthand.getParentNode().removeChild(righthand);
					measure1.appendChild(righthand);

				}
			}
			// Removing the emptied part shrinks part_list and so advances the outer loop.
			part.getParentNode().removeChild(part);

		}
	}

	/** 各総譜の番号をあらわす4からはじまるコードをつける。また、総譜小節番号、声部名全てを、
	* 点字の状態に変換してコードをつける  
	* @param xmldoc1 楽譜のXML Document
	* */
	public void MultiPart(Document xmldoc1, param.exec_paramter parm) {

		// Does nothing for a document with a single part element. Otherwise multipart_selection
		// chooses the path: 0 only writes a snapshot, and any other value merges, names and labels
		// the parts.
		xmldoc = xmldoc1;

		StructureChange sc = new StructureChange();

		NodeList part_list = xmldoc.getElementsByTagName("part");
		if (part_list.getLength() == 1) {
		} else {
			int j = parm.multipart_selection;
			if (j == 0) {
				MultiPart_Solo(xmldoc, parm);
			} else {
				// Arrange must run first: after the merge, one measure holds every part's rows,
				// which is what the row numbering in MultiPart_AbrrName counts.
				MultiPart_Arrange(xmldoc, parm);
				parm.getClass();
				boolean log = true;
				if(log){
					sc.OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\"
							+ "SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\" +
							 "temp_m13after_Multipart1.xml", xmldoc);
				}
				MultiPart_Name(xmldoc, parm);
				parm.getClass();
				if(log){
					sc.OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\"
							+ "SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\" +
							 "temp_m13after_Multipart2.xml", xmldoc);
				}
				// MultiPart_AbrrName falls back to MultiPart_Number when abbreviations are off or
				// unusable, so one call covers both label styles.
				MultiPart_AbrrName(xmldoc, parm);
				parm.getClass();
				if(log){
					sc.OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\"
							+ "SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\" +
							 "temp_m13after_Multipart3.xml", xmldoc);
				}
				
			}
			
			// Selection 3 also runs EmptyPartRemoval.RmoveEmptyParts after the labelling.
			if(j == 3){
				EmptyPartRemoval epr = new EmptyPartRemoval();
				epr.RmoveEmptyParts(xmldoc, parm);
			}
			
			parm.getClass();
			boolean log = true;
			if(log){
				sc.OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\"
						+ "SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\" +
						 "temp_m13after_Multipart.xml", xmldoc);
			}
		}
	}



	/**歌詞の各単語の文字を記号に変換する。
	 * @param xmldoc1 楽譜のXML Document
	 * */
	public void Lyric_Word(Document xmldoc1, param.exec_paramter parm) {

		// Encodes each lyric's text into its _b-code and inserts CR1 line breaks when a row of
		// lyrics grows wider than the page. Right-hand rows are handled for lyric_selection 1 or
		// 3, left-hand rows for 2 or 3.
		xmldoc = xmldoc1;
		Multi_DicHarmony mdc = new Multi_DicHarmony();

		NodeList part_list = xmldoc.getElementsByTagName("part");
		NodeList measure_list;

		for (int l = 0; l < part_list.getLength(); l++) {
			// The script class of the previous character is tracked for a whole part, across
			// measures and rows, so a class switch code is written only when the class changes.
			int parara1 = 0;
			int parara = 0;

			
			Node part = part_list.item(l);
			measure_list = ((Element) part).getElementsByTagName("measure");

			for (int k = 0; k < measure_list.getLength(); k++) {
				// width sums code lengths over the rows of one verse, width_r is the current row's
				// own code length, width_l its lyric codes, and width_c the indent carried after a
				// break.
				int width = 0;
				int width_all = 0;
				int width_r = 0;
				int width_l = 0;
				int width_c = 0;
				int numnum = 0;
				// Verse number last seen. A lyric with another number restarts width at 0.
				int number = 1;

				Node measure = measure_list.item(k);
				
				NodeList lyric_righthand_list = ((Element) measure).getElementsByTagName("lyric_righthand");
				NodeList lyric_lefthand_list = ((Element) measure).getElementsByTagName("lyric_lefthand");


				if (parm.lyric_selection == 1
						|| parm.lyric_selection == 3) {


					for (int n = 0; n < lyric_righthand_list.getLength(); n++) {

						numnum++;
						Node lyric_righthand = lyric_righthand_list.item(n);

						NodeList lyric_list = ((Element) lyric_righthand).getElementsByTagName("lyric");

						String symbol = ((Element) lyric_righthand).getAttribute("_b-code");
						width_r = symbol.length();
						width = width + symbol.length();
						width_l = 0;

						for (int i = 0; i < lyric_list.getLength(); i++) {
							String word1 = "";
							String word = "";
							
							String mark1 = "06";
							String mark2 = "60";
							String words = "";

							int sha = 1;
							
							Node lyric = lyric_list.item(i);
							
							// The number attribute must be numeric here, otherwise parseInt
							// throws.
							int nn = Integer.parseInt(((Element) lyric).getAttribute("number"));

							if (number != nn){
								 width = 0;
								 number = nn;
							}
							

							NodeList text = ((Element) lyric).getElementsByTagName("text");

							String text_value = "";
							
							if(text.getLength() != 0){

								// A lyric with a text element must have a text child, or
								// getFirstChild() returns null.
								text_value = ((Element) text.item(0)).getFirstChild().getNodeValue();
								int length = text_value.length();

								if (length == 1) {


									word = String.valueOf(text_value.charAt(0));
									
										// Multi_para returns a class as a numeric string. Class 0,
										// 1 or 2 writes 44, 06 or 47 before the character, but
										// only when it differs from the previous class.
										parara1 = Integer.parseInt(mdc.Multi_para(word));
										if (parara != parara1) {
											parara = parara1;
											if (parara == 0) {
												words = words + "44";
											}
											if (parara == 1) {
												words = words + "06";
											}
											if (parara == 2) {
												words = words + "47";
											}
										}
										words = words + mdc.Multi_Name(word);

								} else {
									// Looks one character ahead so a small ゃ, ゅ, ょ, ァ, ゥ, ェ, ォ or
									// ィ joins the character before it into one Multi_Name lookup.
									for (int len = 0; len < length; len++) {

										if (len != length - 1) {
											word = String.valueOf(text_value.charAt(len + 1));
										}
										word1 = String.valueOf(text_value.charAt(len));

										if (word.equals("ゃ") || word.equals("ゅ")
												|| word.equals("ょ")
												|| word.equals("ァ")
												|| word.equals("ゥ")
												|| word.equals("ェ")
												|| word.equals("ォ")
												|| word.equals("ィ")) {

											// For "きゃ", word is "きゃ", one code is written, len
											// skips the small kana and sha becomes 2.
											word = word1 + word;

											parara1 = Integer.parseInt(mdc.Multi_para(word1));

											if (parara != parara1) {
												parara = parara1;
												if (parara == 0) {
													words = words + "44";
												}
												if (parara == 1) {
													words = words + "06";
												}
												if (parara == 2) {
													words = words + "47";
												}
											}
											words = words + mdc.Multi_Name(word);

											word = "";
											len = len + 1;
											sha = 2;
										} else {
											parara1 = Integer.parseInt(mdc.Multi_para(word1));
											if (parara != parara1) {
												parara = parara1;
												if (parara == 0) {
													words = words + "44";
												}
												if (parara == 1) {
													words = words + "06";
												}
												if (parara == 2) {
													words = words + "47";
												}
											}
											words = words + mdc.Multi_Name(word1);

										}

									}
								}

								// Single characters and words with a joined small kana are written
								// bare. Other words are wrapped in 06 … 60. So "あい" becomes 06 +
								// codes + 60.
								if (length == 1 || sha == 2) {
									((Element) lyric).setAttribute("_b-code", words);

								} else {
									words = mark1 + words + mark2;
									((Element) lyric).setAttribute("_b-code", words);

								}
								
								
								width = width + words.length();
								width_l = width_l + words.length();
								width_all = width_r + width_l + width_c;

								// Widths count characters, two per code, hence page_width * 2.
								// When the first row of the measure overflows, a CR1 is inserted
								// before this lyric and the widths restart from it. The CR1
								// holds 2081 plus one 80 per code of the first row.
								if(width_all > parm.page_width * 2 && numnum == 1){

									
									String symbol_l = "";
									String symbol_l2 = ((Element) lyric_righthand_list.item(0)).getAttribute("_b-code");
					
									for(int m=0; m < symbol_l2.length(); m= m+2){
										symbol_l = symbol_l + "80";
									}
									
									Node CR = xmldoc.createElement("CR1");
									((Element) CR).setAttribute("_b-code", "2081" + symbol_l);
									
									lyric.getParentNode().insertBefore(CR, lyric_list.item(i));
									
									width = symbol_l.length() + words.length();

									width_r = 0;
									width_l = words.length();
									width_c = symbol_l.length();
									width_all = width_c + width_l;
								}
							}
							
						}
						
						
						// When the row total overflows, a CR1 is inserted before this row and the
						// row is redone, unless it is already the first row after a break. The
						// CR1 holds 81 plus one fewer 80 than the first row has codes. The row
						// list is live, but CR1 is not in it, so item(n) is still this row.
						if(width > parm.page_width * 2 && numnum > 1){


							String symbol_l = "";
							String symbol_l2 = ((Element) lyric_righthand_list.item(0)).getAttribute("_b-code");
			
							for(int m=0; m < symbol_l2.length()-2; m= m+2){
								symbol_l = symbol_l + "80";
							}
							
							Node CR = xmldoc.createElement("CR1");
							((Element) CR).setAttribute("_b-code", "81" + symbol_l);
							
							lyric_righthand.getParentNode().insertBefore(CR, lyric_righthand_list.item(n));
							
							width = symbol_l.length();
							width_r = 0;
							width_l = 0;
							width_all = 0;
							width_c = symbol_l.length();
							n--;
							numnum = 0;
							
						}
						
						
					}
				}

				
				// The widths restart for the left-hand rows, which are measured on their own.
				width = 0;
				width_r = 0;
				width_l = 0;
				width_c = 0;
				width_all = 0;
				numnum = 0;

				if (parm.lyric_selection == 2
						|| parm.lyric_selection == 3) {


					// Same layout as the right-hand loop; after a CR1 before a row, n-- redoes
					// that row as the first one after the break.
					for (int n = 0; n < lyric_lefthand_list.getLength(); n++) {

						numnum++;

						Node lyric_lefthand = lyric_lefthand_list.item(n);

						NodeList lyric_list = ((Element) lyric_lefthand).getElementsByTagName("lyric");

						String symbol = ((Element) lyric_lefthand).getAttribute("_b-code");
						width_r = symbol.length();
						width = width + symbol.length();
						width_l = 0;

						for (int i = 0; i < lyric_list.getLength(); i++) {
							String word = "";

							String mark1 = "06";
							String mark2 = "60";
							String words = "";

							int sha = 1;
							
							Node lyric = lyric_list.item(i);
							NodeList text = ((Element) lyric).getElementsByTagName("text");
							// Left-hand lyrics without a text element are skipped outright, and
							// they add nothing to the widths.
							if(text.getLength() == 0) continue;
							String text_value = ((Element) text.item(0)).getFirstChild().getNodeValue();

							int length = text_value.length();

							if (length == 1) {

								word = String.valueOf(text_value.charAt(0));
								
									parara1 = Integer.parseInt(mdc.Multi_para(word));
									if (parara != parara1) {
										parara = parara1;
										if (parara == 0) {
											words = words + "44";
										}
										if (parara == 1) {
											words = words + "06";
										}
										if (parara == 2) {
											words = words + "47";
										}
									}
									words = words + mdc.Multi_Name(word);


							} else {
								for (int len = 0; len < length; len++) {

									if (len != length - 1) {
										word = String.valueOf(text_value.charAt(len + 1));
									}
									String word1 = String.valueOf(text_value.charAt(len));



									if (word.equals("ゃ") || word.equals("ゅ")
											|| word.equals("ょ")
											|| word.equals("ァ")
											|| word.equals("ゥ")
											|| word.equals("ェ")
											|| word.equals("ォ")
											|| word.equals("ィ")) {

										word = word1 + word;

										parara1 = Integer.parseInt(mdc.Multi_para(word1));

										if (parara != parara1) {
											parara = parara1;
											if (parara == 0) {
												words = words + "44";
											}
											if (parara == 1) {
												words = words + "06";
											}
											if (parara == 2) {
												words = words + "47";
											}
										}
										words = words + mdc.Multi_Name(word);

										word = "";
										len = len + 1;
										sha = 2;
									} else {
										parara1 = Integer.parseInt(mdc.Multi_para(word1));
										if (parara != parara1) {
											parara = parara1;
											if (parara == 0) {
												words = words + "44";
											}
											if (parara == 1) {
												words = words + "06";
											}
											if (parara == 2) {
												words = words + "47";
											}
										}
										words = words + mdc.Multi_Name(word1);

									}

								}
							}

							if (length == 1 || sha == 2) {
								((Element) lyric).setAttribute("_b-code", words);

							} else {
								words = mark1 + words + mark2;
								((Element) lyric).setAttribute("_b-code", words);

							}
							
							
							
							width = width + words.length();
							width_l = width_l + words.length();
							width_all = width_r + width_l + width_c;

							// Same first-row overflow rule as on the right hand. The CR1 indent
							// counts one 80 per code of the first left-hand row.
							if(width_all > parm.page_width * 2 && numnum == 1){

								
								String symbol_l = "";
								String symbol_l2 = ((Element) lyric_lefthand_list.item(0)).getAttribute("_b-code");
				
								for(int m=0; m < symbol_l2.length(); m= m+2){
									symbol_l = symbol_l + "80";
								}
								
								Node CR = xmldoc.createElement("CR1");
								((Element) CR).setAttribute("_b-code", "2081" + symbol_l);
								
								lyric.getParentNode().insertBefore(CR, lyric_list.item(i));
								
								width = symbol_l.length() + words.length();
								width_r = 0;
								width_l = words.length();
								width_c = symbol_l.length();
								width_all = width_c + width_l;
							}
							
						}
						
						
						// Same row overflow rule as on the right hand.
						if(width > parm.page_width * 2 && numnum > 1){


							String symbol_l = "";
							String symbol_l2 = ((Element) lyric_lefthand_list.item(0)).getAttribute("_b-code");
			
							for(int m=0; m < symbol_l2.length()-2; m= m+2){
								symbol_l = symbol_l + "80";
							}
							
							Node CR = xmldoc.createElement("CR1");
							((Element) CR).setAttribute("_b-code", "81" + symbol_l);
							
							lyric_lefthand.getParentNode().insertBefore(CR, lyric_lefthand_list.item(n));
							
							width = symbol_l.length();
							width_r = 0;
							width_l = 0;
							width_all = 0;
							width_c = symbol_l.length();
							n--;
							numnum = 0;
							
						}

						
					}
				}

			}
		}
	}

	/** 手の要素のリストに歌詞があるかを検索*/
	private boolean hasLyric(NodeList hands){

		// Returns true at the first hand holding any lyric descendant; an empty list gives false.
		int num = 0;

		for(int i=0; i < hands.getLength(); i++){
			Element hand = (Element)hands.item(i);
			NodeList lyrics = hand.getElementsByTagName("lyric");

			num += lyrics.getLength();

			if(num != 0){
				return true;
			}
		}

		return false;
	}

	/**
	 * Highest lyric number plus one that the flag arrays can hold; lyric numbers must lie in
	 * 0..31.
	 */
	private int max_lyric_number = 32;
	/**
	 * Flags filled by hasLyricAndNumber and read by Lyric_Make right after, for the same measure,
	 * so the call order matters.
	 */
	private boolean[] lyric_num_l = new boolean[max_lyric_number];
	private boolean[] lyric_num_r = new boolean[max_lyric_number];
	/**歌詞の番号を返す(数でなければ-1)*/
	private int lyricNumber(Node lyric){
		// An empty or non-numeric number attribute gives -1, which never equals a row number of 1
		// or more.
		try{
			return Integer.parseInt(((Element) lyric).getAttribute("number"));
		}catch(NumberFormatException e){
			return -1;
		}
	}
	/**手の要素中の歌詞の番号を記録し、最大の歌詞番号+1を返す(歌詞がなければ0)*/
	private int hasLyricAndNumber(NodeList hands){
		// The first hand's name selects the flag array. The array is cleared, then every numeric
		// lyric number is flagged, and the highest flag plus one is returned. Numbers 1 and 3 flag
		// slots 1 and 3 and return 4.
		if(hands.getLength() < 1){ return 0; }


		boolean right = hands.item(0).getNodeName().equals("righthand");
		int max = 0;

		if(right){

			for(int i=0;i<max_lyric_number;i++){ lyric_num_r[i]=false; }
			for(int i=0; i < hands.getLength(); i++){
				Element hand = (Element)hands.item(i);
				NodeList lyrics = hand.getElementsByTagName("lyric");

				for(int j=0; j < lyrics.getLength(); j++){
					Element lyric = (Element)lyrics.item(j);
					int k;
					try{
						k = Integer.parseInt(lyric.getAttribute("number"));
					}catch(NumberFormatException e){
						continue;
					}

					lyric_num_r[k] = true;
				}
			}

			for(int i=max_lyric_number-1; i>=0; i--){
				if(lyric_num_r[i]){
					max = i+1;
					break;
				}
			}

			return max;
		}

		for(int i=0;i<max_lyric_number;i++){ lyric_num_l[i]=false; }

		for(int i=0; i < hands.getLength(); i++){
			Element hand = (Element)hands.item(i);
			NodeList lyrics = hand.getElementsByTagName("lyric");

			for(int j=0; j < lyrics.getLength(); j++){
				Element lyric = (Element)lyrics.item(j);
				int k;
				try{
					k = Integer.parseInt(lyric.getAttribute("number"));
				}catch(NumberFormatException e){
					continue;
				}

				lyric_num_l[k] = true;
			}
		}

		for(int i=max_lyric_number-1; i>=0; i--){
			if(lyric_num_l[i]){
				max = i+1;
				break;
			}
		}


		return max;
	}
	
	
	/** 各小節に対して歌詞が出力される場所にlyric_righthand要素、lyric_lefthand要素を作成する
	 *  @param xmldoc1 楽譜のXML ドキュメント
	 * */
	public int Lyric_Make(Document xmldoc1, param.exec_paramter parm ,int p) {

		// For part p, adds an empty lyric row per hand and verse in each measure, plus a closing
		// CR of 81. Returns the highest verse count found, which Lyric_Symbol needs.
		xmldoc = xmldoc1;

		
		NodeList part_list = xmldoc.getElementsByTagName("part");
		NodeList measure_list ;
		Node part = part_list.item(p);
		measure_list = ((Element) part).getElementsByTagName("measure");

		int k_max = 0;

		for (int t = 0; t < measure_list.getLength(); t++) {

			Node measure = measure_list.item(t);

			NodeList righthand_list = ((Element) measure).getElementsByTagName("righthand");
			NodeList lefthand_list = ((Element) measure).getElementsByTagName("lefthand");

			// Both calls run before the flags are read, so lyric_num_r and lyric_num_l hold this
			// measure's right and left numbers.
			int kr = hasLyricAndNumber(righthand_list);
			int kl = hasLyricAndNumber(lefthand_list);
			
			if(kr+kl == 0){
				continue;
			}
			
			boolean r_haslyric = true;
			// Right-hand lyrics take precedence; left-hand rows are made only when the right hand
			// has none.
			int k = kr;
			if(k == 0){ k=kl; r_haslyric=false; }
			
			if(k_max < k){
				k_max = k;
			}

			// Starts at 1, so verse number 0 never gets a row. With verses 1 and 2 on two
			// non-dummy righthands, k is 3 and four rows and two CRs are made.
			for (int j = 1; j < k; j++) {
				
				if(!(r_haslyric ? lyric_num_r[j] : lyric_num_l[j])){
					continue; 
				}
				
				if(r_haslyric){
					if (parm.lyric_selection == 1
						|| parm.lyric_selection == 3) {

						for (int n = 0; n < righthand_list.getLength(); n++) {
							int check = 0;
							Node righthand = righthand_list.item(n);
							
							// Dummy right hands get no lyric row.
							if(((Element)righthand).getAttribute("type").equals("dummy")){ continue; }
							
							NodeList lyric_list = ((Element) righthand).getElementsByTagName("lyric");
							
							Node lyric_righthand = xmldoc.createElement("lyric_righthand");

							((Element) lyric_righthand).setAttribute("number", Integer.toString(j));

							//左手に要素がない場合は右手の歌詞段を左手の上につくる
							if(((Element) lefthand_list.item(0)).getAttribute("type").equals("dummy")){
								measure.appendChild(lyric_righthand);
							}else{
								measure.insertBefore(lyric_righthand,lefthand_list.item(0));
							}

							// The CR closes the set of rows for one verse after the last
							// righthand.
							if(n == righthand_list.getLength()-1){
								Node CR = xmldoc.createElement("CR");
								((Element) CR).setAttribute("_b-code","81");
								if(((Element) lefthand_list.item(0)).getAttribute("type").equals("dummy")){
									measure.appendChild(CR);
								}else{
									measure.insertBefore(CR,lefthand_list.item(0));
								}
							}
						}
					}
				}else{

					if(parm.lyric_selection == 2 || parm.lyric_selection == 3){
						for(int n=0; n < lefthand_list.getLength(); n++){
							Node lefthand = lefthand_list.item(n);
							NodeList lyric_list = ((Element) lefthand).getElementsByTagName("lyric");
							Node lyric_lefthand = xmldoc.createElement("lyric_lefthand");

							((Element) lyric_lefthand).setAttribute("number", Integer.toString(j));

							// Left-hand rows always go to the end of the measure, and dummy
							// lefthands are not skipped here.
							measure.appendChild(lyric_lefthand);
							if(n == lefthand_list.getLength()-1){
								Node CR = xmldoc.createElement("CR");
								((Element) CR).setAttribute("_b-code","81");
								measure.appendChild(CR);
							}
							
						}
					}
				}
			}
		}
		
		return k_max ;
	}
	
	
	
	/** 各歌詞段に符号を設定する。また歌詞の文字を歌詞段の中に複製する
	 *  cf) Lyric_Make
	 * */
	public void Lyric_Symbol(Document xmldoc1, param.exec_paramter parm ,int k,int p){

		// Gives each lyric row made by Lyric_Make its code and copies in the lyrics of the
		// matching verse. k is the value Lyric_Make returned.
		xmldoc = xmldoc1;
		
		NodeList part_list = xmldoc.getElementsByTagName("part");
		NodeList measure_list ;
		Node part = part_list.item(p);
		measure_list = ((Element) part).getElementsByTagName("measure");

		
		for (int t = 0; t < measure_list.getLength(); t++) {

			Node measure = measure_list.item(t);

			NodeList righthand_list = ((Element) measure).getElementsByTagName("righthand");
			NodeList lefthand_list = ((Element) measure).getElementsByTagName("lefthand");
			NodeList lyric_righthand_list = ((Element) measure).getElementsByTagName("lyric_righthand");
			NodeList lyric_lefthand_list = ((Element) measure).getElementsByTagName("lyric_lefthand");

			
			if(lyric_righthand_list.getLength() + lyric_lefthand_list.getLength() < 1){
				continue;
			}
			
			
			// Counts rows given the first-row mark in this measure; it is shared by both hand
			// loops, so only one hand per measure gets 0440.
			int j0440 = 0;

			// The h-th row with number j is paired with the h-th righthand, which holds because
			// Lyric_Make adds one row per righthand per verse in order.
			for(int j=1; j < k; j++){

				int h = 0;
				
				for(int n=0; n < lyric_righthand_list.getLength(); n++){
					if(Integer.parseInt(((Element) lyric_righthand_list.item(n)).getAttribute("number")) == j){

						Node righthand = righthand_list.item(h);
						Node lyric_righthand = lyric_righthand_list.item(n);
						
						String symbol = ((Element) righthand).getAttribute("_b-code");
						((Element) lyric_righthand).setAttribute("_b-code", symbol);

						//最初の歌詞段だけに0440をつける

						if(h == 0){
							// The hand gets 0440 and its row gets one 80 per code pair of the hand
							// plus 80800660. A hand code "1234" gives the row "8080" + "80800660".
							// Later first rows get spaces plus 0660.
							if(j0440 == 0){ ((Element) righthand).setAttribute("_b-code",symbol + "0440"); }
							int l = symbol.length();
							symbol = "";
							for(int m=0; m < l; m=m+2){
								symbol = symbol + "80";
							}
							if(j0440 == 0){
								((Element) lyric_righthand).setAttribute("_b-code",symbol + "80800660");
								j0440++;
							}else{
								((Element) lyric_righthand).setAttribute("_b-code",symbol + "0660");	
							}
						}else{
							((Element) lyric_righthand).setAttribute("_b-code",symbol);	
						}
						
						NodeList lyric_list = ((Element) righthand).getElementsByTagName("lyric");

						// A hand without lyrics gets a closing 0660 on its row, with one space
						// before it unless the row is a single 80.
						if(lyric_list.getLength() < 1){
							String msg = ((Element) lyric_righthand).getAttribute("_b-code");
							if(msg.equals("80")){
								msg = msg + "0660";
							}else{
								msg = msg + "800660";
							}
							((Element) lyric_righthand).setAttribute("_b-code",msg);
						}

						//記号の範囲の外に出している歌詞の文字を挿入する
						for(int i = 0; i < lyric_list.getLength(); i++){
							if(lyricNumber(lyric_list.item(i)) == j){
								Node lyric = lyric_list.item(i);
								// Deep copies keep the original lyric in the hand while the row
								// gets its own editable copy for Lyric_Word.
								lyric_righthand.appendChild(lyric.cloneNode(true));//番号の一致するものを複製
							}
						}
						h++;
					}
				}
			}

			for(int j=1; j < k; j++){

				int h = 0;
				
				// Mirrors the right-hand pass for left-hand rows, pairing rows and lefthands by
				// order within each verse.
				for(int n=0; n < lyric_lefthand_list.getLength() && lyric_lefthand_list.getLength() != 0; n++){
					if(Integer.parseInt(((Element) lyric_lefthand_list.item(n)).getAttribute("number")) == j){

						Node lefthand = lefthand_list.item(h);
						Node lyric_lefthand = lyric_lefthand_list.item(n);
						
						String symbol = ((Element) lefthand).getAttribute("_b-code");
						((Element) lyric_lefthand).setAttribute("_b-code", symbol);

						//最初の歌詞段だけに「0440」を挿入する

						if(h == 0){ 
							if(j0440 == 0){ ((Element) lefthand).setAttribute("_b-code",symbol + "0440"); }
							int l = symbol.length();
							symbol = "";
							for(int m=0; m < l; m=m+2){
								symbol = symbol + "80";
							}
							
							if(j0440 == 0){
								((Element) lyric_lefthand).setAttribute("_b-code",symbol + "80800660");
								j0440++;
							}else{
								((Element) lyric_lefthand).setAttribute("_b-code",symbol + "0660");	
							}
						}else{
							((Element) lyric_lefthand).setAttribute("_b-code",symbol);	
						}
						
						NodeList lyric_list = ((Element) lefthand).getElementsByTagName("lyric");

						if(lyric_list.getLength() < 1){
							String msg = ((Element) lyric_lefthand).getAttribute("_b-code");
							if(msg.equals("80")){
								msg = msg + "0660";
							}else{
								msg = msg + "800660";
							}
							((Element) lyric_lefthand).setAttribute("_b-code",msg);
						}

						//記号の範囲外に出している歌詞の文字を挿入する
						for(int i =0; i<lyric_list.getLength(); i++){
							if(lyricNumber(lyric_list.item(i)) == j){
								Node lyric = lyric_list.item(i);
								lyric_lefthand.appendChild(lyric.cloneNode(true));//番号の一致するものを複製
							}
						}
						h++;
					}
				}
			}
		}
	}

	

	/**
	 * Runs the lyric steps in their required order: Lyric_Make adds rows, Lyric_Symbol fills them
	 * and copies lyrics in, and Lyric_Word encodes the copies.
	 */
	private void Lyric(Document xmldoc1, param.exec_paramter parm) {

		xmldoc = xmldoc1;

		
		StructureChange sc = new StructureChange();

		int l = 0;

		NodeList part_list = xmldoc.getElementsByTagName("part");
		NodeList CR_list = xmldoc.getElementsByTagName("CR");

		// Every CR in the document whose code is not a bare 81 gets two more spaces. CRs made
		// later by Lyric_Make carry 81 and are not affected.
		for(l=0; l<CR_list.getLength(); l++){
			Node CR = CR_list.item(l);
			String CR_symbol = ((Element)CR).getAttribute("_b-code");
			if(!CR_symbol.equals("81")){
				((Element) CR).setAttribute("_b-code", CR_symbol + "8080");
			}
		}


		NodeList measure_list;
		for(int p=0; p<part_list.getLength(); p++){

			Node part = part_list.item(p);
			measure_list = ((Element) part).getElementsByTagName("measure");
			NodeList lyrics_list = ((Element)part).getElementsByTagName("lyric");
			// Parts without any lyric are left unchanged.
			if(lyrics_list.getLength() != 0){

				//歌詞のないところに空の歌詞段をつくる
				int k = Lyric_Make(xmldoc,parm,p);
				parm.getClass();
				boolean log = true;
				if(log){
					sc.OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\"
							+ "SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\" +
							 "temp_m12after_lyric3.xml", xmldoc);
				}
				// Uses this part's own k, so verse numbers above its highest are not scanned.
				Lyric_Symbol(xmldoc,parm,k,p);
			}
		}



		parm.getClass();
		boolean log = true;
		if(log){
			sc.OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\"
					+ "SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\" +
					 "temp_m12after_lyric2.xml", xmldoc);
		}

		// Runs over the whole document after all parts have rows, since it reads the
		// lyric_righthand and lyric_lefthand elements filled above.
		Lyric_Word(xmldoc,parm);
		parm.getClass();
		if(log){
			sc.OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\"
					+ "SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\" +
					 "temp_m12after_lyric.xml", xmldoc);
		}
	}



	/** 変換処理のチェンジ部分 
	 *  @param xml 入力楽譜のXML
	 *  @param para 設定パラメータ
	 *  @return String 戻り値は、点字列*/
	public String MultiChange(StreamSource xml, param.exec_paramter para) {
		// Returns the encoded string, or an empty string when the stylesheet output cannot be
		// parsed. The parameter object is changed in place: page_width may shrink and
		// multipart_selection may be forced to 2.
		Multi_DicHarmony mdc = new Multi_DicHarmony();

		parameter = para;
		StringWriter out = new StringWriter();
		String xsltURL = "";

	
		// TypeMelody above 4 takes priority; MoveDirectionToRight only matters otherwise.
		if(para.TypeMelody > 4){
			xsltURL = exec_paramter.xsltURL_voice;
		}else if(para.MoveDirectionToRight == 2 ){
			xsltURL = exec_paramter.xsltURL_no_fp;
		}else{
			xsltURL = exec_paramter.xsltURL;
		}
	
	
		StreamSource xslt = new StreamSource(new File(xsltURL));
		long start = System.currentTimeMillis();
		long end = 0;
		long tstart = System.currentTimeMillis();
		if (true) {
			try {

				TransformerFactory factory = TransformerFactory.newInstance();
				// 変換ソースとしてstylesheetを指定
				Transformer transformer = factory.newTransformer(xslt);
				// 入力楽譜は外部エンティティを解決しないパーサで読み込む
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// The features are set on the factory before newSAXParser, so the reader it
				// creates does not load external entities or an external DTD.
				spf.setNamespaceAware(true);
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				XMLReader reader = spf.newSAXParser().getXMLReader();
				SAXSource input = new SAXSource(reader, SAXSource.sourceToInputSource(xml));
				// XSL変換実行
				transformer.transform(input, new StreamResult(out));
				// XSL変換結果
				out.flush();
			} catch (ParserConfigurationException e) {
				// Errors are only printed. If the transform wrote nothing, the empty output fails
				// to parse below and the method returns "".
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				System.out
						.println("A TransformerException was thrown by Transformer.transform() in main()");
				e.printStackTrace();
			}

			catch (TransformerFactoryConfigurationError e) {
				System.out
						.println("A TransformerFactoryConfigurationError was thrown by TransformerFactory.newInstance() in main()");
				e.printStackTrace();
			}
		}
		// The transform output is read back from the writer's buffer and parsed as a new document.
		StringBuffer sbuffer = out.getBuffer();
		String string = sbuffer.toString();

		// 変換されたdataをパースする
		StringReader sreader = new StringReader(string);
		InputSource isource = new InputSource(sreader);
		parameter.getClass();
		boolean log = true;
		
		if (log) {

		 // Elapsed time since the start is printed, and start moves forward so each later print
		 // shows only its own step.
		 end = System.currentTimeMillis();
		

		 System.out.println("## after XSLT ##" +" <"+ (end-start)+">");
		 start = end;

		}

		try {
			// (1)USE javax.xml.parsers.DocumentBuilderFactory to get a
			// DocumentBuilder instance
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// The DOM parser takes the same entity and DTD settings as the SAX reader.
			factory.setValidating(false);
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// (2) use factory to get DOM document instance
			DocumentBuilder builder = factory.newDocumentBuilder();
			// xmldoc now holds the stylesheet output, and every later step works on it.
			xmldoc = builder.parse(isource);
			Document target = builder.newDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		NodeList part_list = xmldoc.getElementsByTagName("part");

		// 段が3つ以上ある楽譜は1パートでも総譜として扱う
		NodeList staves = xmldoc.getElementsByTagName("staves");

		boolean staves3 = false;
		// Each staves element must hold a number; one value above 2 is enough to treat the score
		// as multi-part.
		for (int i = 0; i < staves.getLength(); i++) {
			String st = staves.item(i).getFirstChild().getNodeValue();
			if (Integer.parseInt(st) > 2) {
				staves3 = true;
				break;
			}
		}

		// A single part with at most two staves is forced to selection 2, so MultiPart is skipped
		// later.
		if (part_list.getLength() == 1 && staves3 == false) {
			para.multipart_selection = 2;
		} else {
			if (para.multipart_selection == 1 || para.multipart_selection == 3) {
				if (para.partnumber_selection != 0) {
					// Widths are reduced before StructureTransform and Lyric_Word read them. With
					// part numbers shown, 32 becomes 27, or 26 with abbreviations.
					para.page_width = para.page_width - 5;
					if (para.AbrrName == 1) {
						para.page_width = para.page_width - 1;
					}
				}
			}

		}

		if (para.lyric_selection == 1) {
			NodeList lyric_list = xmldoc.getElementsByTagName("lyric");
			if (lyric_list.getLength() != 0) {
				// Right-hand lyrics take two more columns, so 26 would become 24.
				para.page_width = para.page_width - 2;
			}
		}

		StructureChange sc = new StructureChange();
		// Runs after the width changes so the structure pass uses the reduced page_width.
		sc.StructureTransform(xmldoc, para);

		XB_Conv tst = new XB_Conv();
		String str = new String();
		parameter.getClass();
		if (log) {
			start = System.currentTimeMillis();

		}

		if (para.lyric_selection != 0) {
			Lyric(xmldoc, para);
		}
		parameter.getClass();
		if(log){
			end = System.currentTimeMillis();

			System.out.print("== ## after Lyric ##" +" <"+ (end-start)+">");
			start = end;
			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + free + "/" + total);
		}
		System.gc();
		
		// Selection 2 means the score is handled as a single part, so no merging or labelling is
		// done.
		if (para.multipart_selection != 2) {
			MultiPart(xmldoc, para);
		}

		parameter.getClass();
		if(log){
			end = System.currentTimeMillis();

			System.out.print("== ## after MultiPart ##" +" <"+ (end-start)+">, para.multipart_selection = " + para.multipart_selection);
			start = end;
			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + free + "/" + total);
		}
		

		System.gc();
		
		// The symbol table is set up before GetBrailleCode, which builds the returned string from
		// the final document.
		tst.SetGetBrailleCodeSymbol();
		str = tst.GetBrailleCode(xmldoc, parameter);
		parameter.getClass();
		if(log){
			end = System.currentTimeMillis();

			System.out.print("== ## after GetBrailleCode ##" +" <"+ (end-start)+">");
			start = end;

			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + free + "/" + total);
		}
		
		System.gc();

		end = System.currentTimeMillis();
		// Total time from the first timestamp to the end is printed in milliseconds.
		System.out.println("解析総時間:　" + (end - tstart) + "　ミリ秒");
		
		
		return str;

	}
}
