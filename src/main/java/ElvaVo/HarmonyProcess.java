package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/* Class for performing conversion processing related to harmony. */
class HarmonyProcess {

	private exec_paramter	par = null;
	
	/* Constructor. */
	public HarmonyProcess() {
	}

	/* Delete all harmony tags. */
	public void RemoveHarmonyNodes(Document xmldoc, exec_paramter parm) {
		NodeList	harmony_list = null;

		par = parm;

		/* Get all harmony tag lists. */
		harmony_list = xmldoc.getElementsByTagName("harmony");

		/* Perform harmony tag deletion processing (the list is live, so the index stays at 0). */
		for (int i = 0; i < harmony_list.getLength(); i--, i++) {
			// Each pass must remove item 0 from the live list, or the loop never ends. It stops
			// once no harmony is left.
			Node	harmony = harmony_list.item(i);
			/* Delete harmony tag. */
			harmony.getParentNode().removeChild(harmony);
		}
	}
	
	/* Move harmony tags. */
	public void MoveHarmonyNodes(Document xmldoc, exec_paramter parm) {
		NodeList	measure_list = null;
		NodeList	harmony_list = null;
		// t is never changed, so SetRhythm always goes on to run InsertStem.
		int			t = 0;

		par = parm;
		
		/* Get a list of all measure tags. */
		measure_list = xmldoc.getElementsByTagName("measure");
		
		/* Perform measure batch processing. */
		for (int j = 0; j < measure_list.getLength(); j++) {
			/* Get measure unit. */
			Node measure = measure_list.item(j);
			/* Get a list of harmony tags for that measure unit. */
			harmony_list = ((Element)measure).getElementsByTagName("harmony");
			/* Execute only if the measure unit has harmony tags. */
			if(harmony_list.getLength() != 0){
				/* Create harmony-group tag. */
				Node	harmony_group = xmldoc.createElement("harmony-group");
				/* Process harmony tags one by one. */
				for (int i = 0; i < harmony_list.getLength(); i--, i++) {
					/* Get harmony tag. */
					Node harmony = harmony_list.item(i);
					/* Delete a harmony tag from the original location of the tree. */
					harmony.getParentNode().removeChild(harmony);
					/* Add to harmony-group tag. */
					harmony_group.appendChild(harmony);
				}
				/* Add harmony-group tag to measure. */
				measure.appendChild(harmony_group);
			}
		}
		
		// Moved harmonies now sit inside harmony-group elements, so this document-wide query still
		// finds them. With none, the regrouping and rhythm steps are skipped, but the name
		// conversion still runs.
		harmony_list = xmldoc.getElementsByTagName("harmony");
		if(harmony_list.getLength() != 0){
		Make_upHarmonyNode(xmldoc, parm);

		SetRhythm(xmldoc, parm, t);
		}
		
		/* Convert harmony name to braille. */
		MakeHarmonyCode(xmldoc, parm);
	}
	
	
	/* Add stem tag. */
	public void InsertStem(Document xmldoc, exec_paramter parm) {
		NodeList	part_list = null;
		NodeList	stem_harmony_list = null;

		par = parm;

		part_list = xmldoc.getElementsByTagName("part");

		/* Perform part processing. */
		for (int t = 0; t < part_list.getLength(); t++) {
			Node	part = part_list.item(t);
			/* Get a list of stem-harmony tags for that part unit. */
			stem_harmony_list = ((Element)part).getElementsByTagName("stem-harmony");

			/* Execute stem-harmony processing. */
			for(int j = 0; j < stem_harmony_list.getLength();j++){
				String S_H = "";
				/* Extract stem-harmony. */
				Node	stem_harmony = stem_harmony_list.item(j);
					
				/* Get the measure unit that contains this stem-harmony. */
				Node	measure = stem_harmony.getParentNode().getParentNode();
				/* Get the number attribute of measure. */
				int	me_num	= Integer.parseInt(((Element)measure).getAttribute("number"));
				
				// Divisions must be nonzero: it is 0 when the part has no divisions at or before
				// this measure, and the divisions below would then throw ArithmeticException.
				int	Divisions = BeatSarch(xmldoc, parm, t, me_num);
				
				int	h_start	= Integer.parseInt(((Element)stem_harmony).getAttribute("_d-start"));
				int h_end	= Integer.parseInt(((Element)stem_harmony).getAttribute("_d-end"));
				int Length = h_end - h_start;
				
				// The length in division units is kept as a duration child for later steps.
				Node duration = xmldoc.createElement("duration");
				duration.appendChild(xmldoc.createTextNode(Integer.toString(Length)));
				stem_harmony.appendChild(duration);

				int half, quarter, eighth, sixteenth;
				
				sixteenth = 0;
				
				// Divisions = 4 and length 14 give half 1, quarter 1, eighth 1 and sixteenth 0.
				// The result is "07" + "50" + "40" + "011130".
				half = (h_end-h_start) / (Divisions*2);
				quarter = ((h_end-h_start) % (Divisions*2)) / Divisions;
				
				// When Divisions is 1, Divisions/2 is 0, so eighth and sixteenth stay 0 rather
				// than being divided by zero.
				if(Divisions/2 != 0){
				eighth = ((h_end-h_start) % Divisions) / (Divisions/2);
				sixteenth = (((h_end-h_start) % Divisions) % (Divisions/2)) / Math.max(1, Divisions/4);
				}
				else
					eighth = 0;
				
				// Only counts of 0 or 1 add symbols. A half count of 2 or more leaves S_H empty,
				// so the attribute is just "07".
				switch(half){
				case 1:
					S_H += "50";
					switch(quarter){
					case 1:
						S_H += "40";
						switch(eighth){
						case 1:
							S_H += "011130";
							switch(sixteenth){
							case 1:
								S_H += "40";
								break;
							}
							break;
						case 0:
							switch(sixteenth){
							case 1:
								S_H += "011170";
								break;
							}
							break;
						}
					break;
					case 0:
						switch(eighth){
						case 1:
							S_H += "011130";
							switch(sixteenth){
							case 1:
								S_H += "40";
								break;
							}
							break;
						case 0:
							switch(sixteenth){
							case 1:
								S_H += "011170";
								break;
							}
							break;
						}
					}
					break;
				case 0:
					switch(quarter){
					case 1:
						S_H += "10";
						switch(eighth){
						case 1:
							S_H += "40";
							switch(sixteenth){
							case 1:
								S_H += "011170";
								break;
							}
							break;
						case 0:
							switch(sixteenth){
							case 1:
								S_H += "011170";
								break;
							}	
							break;	
						}
						break;
					case 0:
						switch(eighth){
						case 1:
							S_H += "30";
							switch(sixteenth){
							case 1:
								S_H += "40";
								break;
							}
							break;
						case 0:
							switch(sixteenth){
							case 1:
								S_H += "70";
								break;
							}							
							break;					
						}
						break;
					}
				}
								
				((Element)stem_harmony).setAttribute("braille", "07" + S_H);
			}
		}
	}
	
	
	
	/* Perform beat marking processing. */
	public void DivisionMark(Document xmldoc, exec_paramter parm) {
		NodeList	measure_list = null;
		NodeList	stem_harmony_list = null;
		int s_Length = 0;
		
		par = parm;
		
		/* Get a list of all measure tags. */
		measure_list = xmldoc.getElementsByTagName("measure");

		/* Perform measure batch processing. */
		for (int i = 0; i < measure_list.getLength(); i++) {
			/* Get measure unit. */
			Node measure = measure_list.item(i);
			/* Get stem-harmony tag list. */
			stem_harmony_list = ((Element)measure).getElementsByTagName("stem-harmony");

			/* Perform stem_harmony batch processing. */
			for(int j = 1; j < stem_harmony_list.getLength();j++){
				/* Process stem_harmony one by one. */
				Node stem_harmony = stem_harmony_list.item(j);
				int h_start	= Integer.parseInt(((Element)stem_harmony).getAttribute("_d-start"));
				int h_end	= Integer.parseInt(((Element)stem_harmony).getAttribute("_d-end"));
				int Length = h_end - h_start;
				
				int h_start2	= Integer.parseInt(((Element)stem_harmony_list.item(j-1)).getAttribute("_d-start"));
				int h_end2	= Integer.parseInt(((Element)stem_harmony_list.item(j-1)).getAttribute("_d-end"));
				int Length2 = h_end2 - h_start2;
				
			// s_Length is the shortest length seen so far in this measure.
			if(j == 1 || Length2 < s_Length)
				s_Length = Length2;
			if(Length < s_Length)
				s_Length = Length;
			
			// Every entry is recomputed for each pair, so the last pair's s_Length decides the
			// final attribute.
			for(int n = 0; n < stem_harmony_list.getLength();n++){
				String S_H = "";
				/* Process stem_harmony one by one. */
				Node stem_harmony2 = stem_harmony_list.item(n);
				int h_start3	= Integer.parseInt(((Element)stem_harmony2).getAttribute("_d-start"));
				int h_end3	= Integer.parseInt(((Element)stem_harmony2).getAttribute("_d-end"));
				int Length3 = h_end3 - h_start3;
				
				// s_Length 2 and Length3 6 give Marks 3, which yields "44" + "66" + "66". s_Length
				// must be nonzero.
				int Marks = Length3 / s_Length;

				/* Add one mark per additional unit of length. */
				for(int m = 0; m < Marks-1; m++)
					S_H += "66";
								
				// A length of one unit or less keeps any earlier braille attribute.
				if(Marks>1)
				((Element)stem_harmony2).setAttribute("braille", "44" + S_H);
			}
			}
		}
	}
	
	/* Perform rhythm matching processing. */
	public void MatchRhythm(Document xmldoc, exec_paramter parm, int i) {
		NodeList	measure_list = null;
		NodeList	harmony_list = null;
		NodeList	note_list = null;
		NodeList	melody_list = null;
		NodeList	measure_duration_list = null;
		Node		measure_duration = null;

		par = parm;
		
		/* Get a list of all measure tags. */
		measure_list = xmldoc.getElementsByTagName("measure");
		// Index i is used for both the measure list and the measure_duration list. Both lists must
		// hold the same measures in the same order.
		Node	measure = measure_list.item(i);
			
		/* Get the measure length. */
		measure_duration_list = xmldoc.getElementsByTagName("measure_duration");
		measure_duration = measure_duration_list.item(i);
		String dur = ((Element)measure_duration).getAttribute("_dur");
		int Dur = Integer.parseInt(dur);

		/* Get a list of harmony tags in the measure. */
		harmony_list = ((Element)measure).getElementsByTagName("harmony");

		/* Perform harmony batch processing. */
		for (int j = 0; j < harmony_list.getLength(); j++) {
			Node	harmony = harmony_list.item(j);
			String H_start = ((Element)harmony).getAttribute("_d-start");
			String H_end;
			int h_start = Integer.parseInt(H_start);
			int h_end;
			
			// A harmony runs until the next harmony starts. The last one runs to the end of the
			// measure.
			if(j == harmony_list.getLength()-1){
				h_end = Dur;
				}
			else{
			H_end = ((Element)harmony_list.item(j+1)).getAttribute("_d-start");
			h_end = Integer.parseInt(H_end);
			}
		
			melody_list = ((Element)measure).getElementsByTagName("melody");
			note_list = ((Element)melody_list.item(0)).getChildNodes();
			
			// Only the first melody is scanned, and its first child is skipped. Every other child
			// must be an element with _d-start and _d-end.
			for(int n = 1; n < note_list.getLength(); n++){
				Node	note = note_list.item(n);
				String st_n_start = ((Element)note).getAttribute("_d-start");
				String st_n_end = ((Element)note).getAttribute("_d-end");

				int n_start = Integer.parseInt(st_n_start);

				// A stem-harmony is made only when a note starts exactly where the harmony starts.
				// Each such note adds another one.
				if(n_start == h_start){
					int n_end = Integer.parseInt(st_n_end);
					Node	stem_harmony = xmldoc.createElement("stem-harmony");
					Node stem = xmldoc.createElement("stem");
					
					if(h_end == Dur){ 
					harmony.getParentNode().appendChild(stem_harmony);
					stem_harmony.appendChild(stem);
					}
					else{
					// Inserting before the next harmony keeps each stem-harmony directly after its
					// own harmony. Stem-harmony elements do not shift the harmony list's indexes.
					harmony.getParentNode().insertBefore(stem_harmony, harmony_list.item(j+1));
					stem_harmony.appendChild(stem);
					}
					
					((Element)stem_harmony).setAttribute("_d-start",H_start);
					
					if(j == harmony_list.getLength()-1){
						((Element)stem_harmony).setAttribute("_d-end", dur);
						}
					else{
					((Element)stem_harmony).setAttribute("_d-end", ((Element)harmony_list.item(j+1)).getAttribute("_d-start"));
					}
				}	
			}
		}
	}
	
	public void SetRhythm(Document xmldoc, exec_paramter parm, int t){
		NodeList measure_list = null;
		NodeList measure_duration_list = null;
		
		par = parm;

		measure_list = xmldoc.getElementsByTagName("measure");	
		measure_duration_list = xmldoc.getElementsByTagName("measure_duration");
		
		// Indexes measure_list by the measure_duration count, so both lists must line up one to
		// one.
		for(int i = 0; i < measure_duration_list.getLength(); i++){
			Node	measure = measure_list.item(i);
			Node	measure_duration = measure_duration_list.item(i);

			int Dur = Integer.parseInt(((Element)measure_duration).getAttribute("_dur"));

			NodeList harmony_list = ((Element)measure).getElementsByTagName("harmony");
			if(harmony_list.getLength() != 0){
				
				// Dur = 12 with 3 harmonies gives spacing 4. Starts 0, 4 and 8 set n to 1, and
				// then MatchRhythm is skipped for that measure.
				int spacing = Dur / harmony_list.getLength();

				int m = 0;
				int n = 0;
				
				/* n becomes 1 when all harmonies are evenly spaced in the measure. */
				if((Dur % harmony_list.getLength()) == 0){
				for(int j = 0;j < harmony_list.getLength();j++){
					Node harmony = harmony_list.item(j);
				if(Integer.parseInt(((Element)harmony).getAttribute("_d-start")) == (j*spacing)){
					m++;
					if(m == harmony_list.getLength())
						n = 1;
				}
				}
				}
				
								
				switch(n){
				case 0:
				MatchRhythm(xmldoc, parm, i);
				break;
				default:
				break;
				}
		}
		}
		
		switch(t){
		case 0:
			/* Stemの挿入 */
			InsertStem(xmldoc, parm);
		break;
		default:
			break;
		}
	}

	/* Processing for searching the number of divisions. */
	public int BeatSarch(Document xmldoc, exec_paramter parm, int parts, int me_num){
		NodeList	part_list	= null;
		NodeList	divisions_list = null;
		int Divisions = 0;
		
		par = parm;
		
		part_list = xmldoc.getElementsByTagName("part");
		
		divisions_list = ((Element)part_list.item(parts)).getElementsByTagName("divisions");
			
		// This relies on divisions appearing in rising measure order. It keeps the last value at
		// or before me_num, stops at the first later measure, and returns 0 if none is found.
		for (int i = 0; i < divisions_list.getLength(); i++) {
			Node	measure = divisions_list.item(i).getParentNode().getParentNode();
			int	me_num2	= Integer.parseInt(((Element)measure).getAttribute("number"));
		if(me_num < me_num2)
			break;
			
		/* Get the divisions. */
		Node	divisions = divisions_list.item(i);
		/* Get division string. */
		String	temp = ((Element)divisions).getFirstChild().getNodeValue();
		// Empty divisions text keeps the previously found value.
		if(! temp.equals("")){
		/* Set Divisions to the number of divisions obtained. */
		Divisions = Integer.parseInt(temp);
		}
		}
		
		return Divisions;
	}


	/* Create a harmony tag string corresponding to the measure unit. */
	public void Make_upHarmonyNode(Document xmldoc, exec_paramter parm){
		NodeList	part_list	= null;
		NodeList	measure_list	= null;
		NodeList	harmony_list = null;
		NodeList	harmony_group_list = null;
		NodeList	harmony_group2_list = null;
		Node harmony;
		Node harmony_group;
		Node harmony_group2;
		Node clone_harmony;
		StructureChange sc = new StructureChange();
		
		par = parm;
		
		part_list = xmldoc.getElementsByTagName("part");
		
		// Measures are scanned in part order. Once an empty harmony-group is added, the next
		// measure sees it, so empty groups spread to every later measure of the part.
		for (int t = 0; t < part_list.getLength(); t++) {
			Node	part = part_list.item(t);
			
			/* Get a list of all measure tags. */
			measure_list = ((Element)part).getElementsByTagName("measure");
		
			/* Process measure one by one. */
			for (int j = 0; j < measure_list.getLength(); j++) {
			/* Get a list of harmony-group tags for that measure unit. */
			Node measure = measure_list.item(j);
			harmony_group_list = ((Element)measure).getElementsByTagName("harmony-group");
			/* Execute only if the measure has no harmony-group and is not the first one. */
			if(harmony_group_list.getLength() == 0 && j != 0){
				harmony_group2_list = ((Element)measure_list.item(j-1)).getElementsByTagName("harmony-group");
				if(harmony_group2_list.getLength() != 0){
					/* Create harmony-group tag. */
					harmony_group2 = xmldoc.createElement("harmony-group");
					measure.appendChild(harmony_group2);
				}
			}
			}
		}
	
		harmony_group_list = xmldoc.getElementsByTagName("harmony-group");
		
		if(harmony_group_list.getLength() != 0){
			/* harmony-group配下にharmonyが存在しない場合 */
			for (int j = 0; j < harmony_group_list.getLength(); j++) {
				harmony_group = harmony_group_list.item(j);
				/* Get the harmony list for that harmony-group. */
				harmony_list = ((Element)harmony_group).getElementsByTagName("harmony");
				
				/* harmonyが無く、先頭でない場合 */
				if(harmony_list.getLength() == 0 && j != 0){
				/* 前のharmony-groupの最後の子を取得 */
					harmony = harmony_group_list.item(j-1).getLastChild();
				/* それをクローンし、直下に追加 */
					clone_harmony = harmony_group.appendChild(harmony.cloneNode(true));
				/* 追加したharmonyを拍頭に合わせる */
					((Element)clone_harmony).setAttribute("_d-end", "0");
					((Element)clone_harmony).setAttribute("_d-start", "0");
					((Element)clone_harmony).setAttribute("sequence", "0");
				}
			}
			
			/* harmony-group直下の先頭の子を調べる */
			for (int j = 0; j < harmony_group_list.getLength(); j++) {
				harmony_group = harmony_group_list.item(j);
				// After the pass above, only the first group can still be empty. Every group
				// handled here needs an element first child with a numeric _d-start.
				int b = Integer.parseInt(((Element)harmony_group.getFirstChild()).getAttribute("_d-start"));
				
				/*先頭の子が拍頭でなく、且つ先頭のharmony-groupでない場合*/
				if(b != 0 && j != 0){
				/* 前のharmony-groupの最後の子を取得 */
					harmony = harmony_group_list.item(j-1).getLastChild();
				/* それをクローンし、直下の先頭に追加 */
					clone_harmony = harmony_group.insertBefore(harmony.cloneNode(true), harmony_group.getFirstChild());
				/* 追加したharmonyの位置とsequenceを0にする */
					((Element)clone_harmony).setAttribute("_d-end", "0");
					((Element)clone_harmony).setAttribute("_d-start", "0");
					((Element)clone_harmony).setAttribute("sequence", "0");
				}
			}
		}
		sc.OutputFile("C:\\Users\\sampleuser\\work\\braille\\BrailleMUSE\\test_output\\kiroku\\temp_k10_afterHarmonyProcess1.xml", xmldoc);
	}

	/* Make the harmony name into the corresponding Braille code. */
	public void MakeHarmonyCode(Document xmldoc, exec_paramter parm) {
		NodeList	harmony_group_list = null;
		NodeList	harmony_list = null;
		String		code_symbol = null;		/* Corresponding symbol string */
 		String		code_braille = null;	/* Corresponding braille string */
		DicHarmony	dc;
		int			num;

		par = parm;
		
		// Categories whose name node is null are skipped below.
		dc = new DicHarmony();
		num = dc.NumCategory();		/* Return the number of dictionary types. */

		/* Get harmony-group tag list. */
		harmony_group_list = xmldoc.getElementsByTagName("harmony-group");
		
		for (int i = 0; i < harmony_group_list.getLength(); i++) {
			Node	harmony_group = harmony_group_list.item(i);
			/* Set the b-code attribute. */
			((Element)harmony_group).setAttribute("_b-code","0444");
		}
	
		/* Perform harmony-group batch processing. */
		for (int t = 0; t < harmony_group_list.getLength(); t++) {
		/* Get harmony-group tag. */
		Node	harmony_group = harmony_group_list.item(t);
		/* Get the child nodes of that harmony group unit. */
		harmony_list = ((Element)harmony_group).getChildNodes();
		/* Process the children one by one. */
		for (int i = 0; i < harmony_list.getLength(); i++) {
			/* Get harmony tag. */
			Node	harmony = harmony_list.item(i);
			/* Initialize corresponding strings. */
				code_symbol	= "";
		 		code_braille = "";
		/* Braille conversion of stem harmony. */
		if(harmony.getFirstChild().getNodeName().equals("stem")){
		String	cv_stm;
		cv_stm = ((Element)harmony).getAttribute("braille");
		code_braille += cv_stm;
		/* Store the converted Braille string in b-code. */
		String	H_group = null;
		H_group = ((Element)harmony.getParentNode()).getAttribute("_b-code");
		((Element)harmony.getParentNode()).setAttribute("_b-code", H_group+code_braille);
		((Element)harmony.getParentNode()).setAttribute("_b-code0", H_group+code_braille);
		}
		/* Braille conversion of regular harmony */
		else{
		/* Process as the number of types of dictionaries. */
		for (int j = 0; j < num; j++) {
			/* Node value of the type subject to search. */
			String		nn_dic = dc.SelectandGetNameNode(j);
			/* If there is no data to search, move on to the next type. */
			if(nn_dic == null)
				continue;
			/* Check if this harmony has a subtag of the type that you are looking for. */
			NodeList nl = ((Element)harmony).getElementsByTagName(nn_dic);
			/* If you don't have a subtag to search for, move to the next type. */
			if(nl.getLength() == 0)
				continue;
			
			/* Convert subtag data to a Braille string. */
			String		cv_sym = dc.DicConv(nl.item(0).getFirstChild().getNodeValue());
			// Only the first matching subtag per category is used. Both strings are skipped
			// together when the symbol lookup returns null.
			String		cv_brl = dc.DicConv2(nl.item(0).getFirstChild().getNodeValue());
			/* If conversion fails, move on to the next type. */
			if(cv_sym == null)
				continue;
			code_symbol += cv_sym;
			code_braille += cv_brl;
			}
		/* Store the converted Braille string in b-code. */
		String		H_group = null;
		H_group = ((Element)harmony.getParentNode()).getAttribute("_b-code");
		((Element)harmony.getParentNode()).setAttribute("_b-code", H_group+code_braille);
		((Element)harmony.getParentNode()).setAttribute("_b-code0", H_group+code_braille);
		}
		}
		}
	}
	
}
