/*
 * Converts one preprocessed MusicXML note element at a time into eight-dot braille codes and
 * flags: changeNote parses the element's children into per-note fields, and the getters return
 * them until the next changeNote call. Pitch and duration digits come from the static tables,
 * octave marks depend on the interval from the previous note, and chord notes after the first are
 * coded as intervals from the chord's first note. The previous step and octave, the chord
 * reference pitch and the previous duration group carry over between notes and are cleared only by
 * part_init, initOnPickup and octavezero. The technical and ornament getters read a static node
 * shared by every instance.
 */
package JaldeLia;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 8点式Music XMLにおけるNoteオブジェクトMethod Group
 */
public class OctalNote{
	/**
	 * Rows run A to G, so a step letter minus 'A' indexes them. Columns 1 and 2 are the two digits
	 * of the note code, and column 3 is the step's number (C=1 to B=7), which the interval
	 * arithmetic uses.
	 */
	public static final char[][] pitch = 
				{{'A','2','1','6'},
				 {'B','2','3','7'},
				 {'C','1','3','1'},
				 {'D','1','2','2'},
				 {'E','3','1','3'},
				 {'F','3','3','4'},
				 {'G','3','2','5'}
				};
	
	/**
	 * For each duration name, columns 1 and 2 are added to the pitch digits. Column 3 groups names
	 * into pairs that share a code (whole/16th, half/32nd, quarter/64th, eighth/beam), and column
	 * 4 picks 0 or 1 within the pair and also indexes pitch_disc_code.
	 */
	private static final String[][] type = { {"whole", "4", "4", "1", "0"},
											 {"16th", "4", "4", "1", "1"},
											 {"half", "4", "0", "2", "0"},
											 {"32nd", "4", "0", "2", "1"},
											 {"quarter", "0", "4", "3", "0"},
											 {"64th", "0", "4", "3", "1"},
											 {"eighth", "0", "0", "0", "0"},
											 {"beam", "0", "0", "0", "0"},
											 {"breve", "4", "4", "1", "0"},
											};
	
	/**
	 * For rests, columns 1 and 2 replace the note digits outright, and columns 3 and 4 play the
	 * same pairing role as in type.
	 */
	private static final String[][] rest = { {"16th", "5", "1", "1", "1"},
											 {"whole", "5", "1", "1", "0"},
											 {"half", "5", "4", "2", "0"},
											 {"32nd", "5", "4", "2", "1"},
											 {"quarter", "7", "4", "3", "0"},
											 {"64th", "7", "4", "3", "1"},
											 {"eighth", "5", "5", "0", "0"},
											 {"breve", "5", "1", "1", "0"},
									 		 };
	
	/**
	 * Indexed by the first digit of the octave value; only column 1 is read, giving the code
	 * returned by getToct and getToct0.
	 */
	private static final int[][] octave = {{0, 11},	//lookup table for octave
										   {1, 1},
										   {2, 3},
										   {3, 7},
										   {4, 2},
										   {5, 5},
										   {6, 6},
										   {7, 4},
										   {7, 44}
										  };
	
	/**
	 * When a notehead element is present, the two digits for the current duration name come from
	 * here instead of the pitch-plus-duration sum.
	 */
	private static final String[][] stem = {{"16th", "7", "0"},
											{"whole", "4", "0"},
											{"half", "5", "0"},
											{"32nd", "2", "0"},
											{"quarter", "1", "0"},
											{"eighth", "3", "0"}
											};

	
	/**
	 * Maps an interval number in column 0 (1 is a unison, 8 an octave) to the two digits used for
	 * chord notes when chordtype is 0.
	 */
	private static final int[][] ontei = {{1, 7, 0},
										  {2, 4, 1},
										  {3, 4, 5},
										  {4, 4, 7},
										  {5, 4, 2},
										  {6, 4, 6},
										  {7, 2, 2},
										  {8, 4, 4},
										  };
	
	/**
	 * 1音符あたりのarticulation最大数
	 */
	public int max_num_articu = 32;

	/**
	 * With 0, chord notes are coded by interval via ontei; with 1, the step's pitch digits are
	 * doubled; any other value keeps them unchanged.
	 */
	private int chordtype = 0;
	private int[] tnote_parts = new int[]{0 ,0};
	private int toct = 0;
	/**
	 * Always set by a non-chord note's octave element, but for chord notes only together with
	 * toct; changeNote does not clear it.
	 */
	private int toct0 = 0;
	private int dot_count = 0;
	private String acc = new String();
	/**
	 * 符号付き音符に付加されているarticulation, 必要なデータ数は最大数を決めておく。
	 */
	private String[] articu = new String[max_num_articu];
	private String[] articu_type = new String[max_num_articu];
	/**
	 * Step numbers (1 to 7) of the current and previous non-chord notes, used for the octave-mark
	 * interval.
	 */
	private int step1 = 0;
	private int step2 = 0;
	private int cstep1 = 0;
	private int cstep2 = 0;
	private int octave1 = 0;
	private int octave2 = 0;
	private int coctave1 = 0;
	private int coctave2 = 0;
	/**
	 * Interval number from the reference note to the current chord note; it is not reset, so it
	 * keeps the last computed value when a chord note has no in-range octave.
	 */
	private int sa2 = 0;
	/**
	 * Step and octave of the last non-chord note, the reference from which each following chord
	 * note's interval is measured.
	 */
	private int kizyun = 0;
	private int kizyunoct = 0;
	private String ntype = new String();
	private int renpu = 0;
	private int tie = 0;
	private int grace = 0;
	private boolean rest_flag = false;
	private boolean chord_flag = false;
	private boolean stem_flag = false;
	private boolean fermata = false;
	private String slur_next = "";
	private String slur_start = "";
	private String slur_start_p = "";
	private String slur_stop = "";
	private String slur_stop_p = "";
	private String type_grace_slash = "";
	private boolean ornament = false;
	private int multi_rest = 0;
	

	private boolean gliss = false;
	
	private String tremolo_single = "";
	private OctalDictionary od = new OctalDictionary();
	
	/**
	 * Resets the carried duration state, then seeds pre_bcode from the first type element under
	 * the note, with pre_pitch "0", so the next changeNote compares against that duration. With no
	 * type element or an unknown name, the reset values stay.
	 */
	public void initOnPickup(Node note) {
		int i;
		part_init();
	    NodeList tys = ((Element) note).getElementsByTagName("type");

	    if (tys.getLength() < 1) return;
	    
	    String name = tys.item(0).getFirstChild().getNodeValue();
	    for (i = 0; i < type.length; i++) {
	    	if (name.equals(type[i][0])) {
	    		pre_bcode = type[i][3];
	    		pre_pitch = "0";
	    		break;
	    	}
	    }
		
		
		
	}
	
	/**
	 * Group and pair index of the previous note or rest's duration, carried across notes so
	 * pitch_disc can flag a switch within one group.
	 */
	private String pre_bcode = "0";
	private String pre_pitch = "0";
	private String pitch_disc = "";
	/**
	 * Indexed by column 4 of the type or rest row of the note that caused the switch.
	 */
	private static final String[] pitch_disc_code = new String[]{"033420","043420"};
	
	public void part_init(){
		pre_bcode = "0";
		pre_pitch = "0";
		pitch_disc = "";
		
	}
	
	public String getPitchDisc(){

		return pitch_disc;
		
	}
	
	/**
	 * Counts below 4 repeat "51" once per rest (3 gives "515151"). Larger counts are written as
	 * "47", then the Num2BrailleSymbol result for the count, then "51".
	 */
	public String getMultiRest(){
		String mr = "";
		OctalSymbol os = new OctalSymbol();
		if (multi_rest == 0) return "";
		if (multi_rest < 4) {
			for (int i = 0; i < multi_rest; i++) {
				mr = mr + "51";
			}
		} else{
			mr = "47" + os.Num2BrailleSymbol(multi_rest) + "51";		};
	
		return mr;
		
	}	
	
	
	public String getTremoloSingle(){
		return tremolo_single;
	}
	
	
	
	
	public String getFermata(){
		// Fixed code when changeNote set the fermata flag, otherwise empty.
		if (fermata) return "3470";
		return "";		
	}
	
	public String getSlurNext(){
		return slur_next;
	}

	public String getSlurStart(){
		return slur_start;
	}

	public String getSlurStartPhrase(){
		return slur_start_p;
	}
	
	public String getSlurStop(){
		return slur_stop;
	}

	public String getSlurStopPhrase(){
		return slur_stop_p;
	}
	
	
	public String getTypeGraceSlash(){
		return type_grace_slash;
	}
	
	public boolean getGlissando(){
		
		return gliss;
	}
	
	private static OctalDictionary ots = new OctalDictionary();
	/**
	 * cur_note is static, so every instance reads the node passed to the most recent changeNote
	 * call on any instance.
	 */
	private static Node cur_note = null;
	/**
	 * Initialises the F lookup first. Then, for each child element of every technical element
	 * under the current note, appends the NodeName2BrailleTechnicalSymbolF code for the element's
	 * name and its first child's text, or an empty string when it has none.
	 */
	public String getTechnicalSymbolFinger(){
	    NodeList technicals = ((Element) cur_note).getElementsByTagName("technical");
	    if (technicals.getLength() == 0) return "";
		String buf = "";
		Node tec, element;
		String name;		
	    ots.InitNodeName2BrailleTechnicalSymbolF();

	    for (int t = 0; t < technicals.getLength(); t++) {
	    	tec = technicals.item(t);
		    NodeList elements = tec.getChildNodes();
		    for (int i = 0; i < elements.getLength(); i++){
			    element = elements.item(i);
			    name = element.getNodeName();
			    if (!name.equals("#text")) {
			    	String num = "";
			    	if (element.hasChildNodes()) num = element.getFirstChild().getNodeValue();
			    	buf += ots.NodeName2BrailleTechnicalSymbolF(name, num);
			    }
	    	}
	    }
	    
	    return buf;
	}
	
	
	/**
	 * Walks the same elements as getTechnicalSymbolFinger, but looks codes up by element name
	 * only, through NodeName2BrailleTechnicalSymbolB, and does not call the initialiser.
	 */
	public String getTechnicalSymbolBow(){
	    NodeList technicals = ((Element) cur_note).getElementsByTagName("technical");
	    if (technicals.getLength() == 0) return "";
		String buf = "";
		Node tec, element;
		String name;		
	    for (int t = 0; t < technicals.getLength(); t++) {
	    	tec = technicals.item(t);
		    NodeList elements = tec.getChildNodes();
		    for (int i = 0; i < elements.getLength(); i++){
			    element = elements.item(i);
			    name = element.getNodeName();
			    if (!name.equals("#text")) {
			    	buf += ots.NodeName2BrailleTechnicalSymbolB(name);
			    }
	    	}
	    }
	    return buf;
	}

	
	
	/**
	 * Empty unless changeNote saw an ornaments child. Only the first ornaments element is read,
	 * and each of its child nodes, text nodes included, is passed by name to
	 * NodeName2BrailleOrnamentSymbol.
	 */
	public String getOrnamentSymbol(){
		if (!ornament) return "";
	    NodeList ornaments = ((Element) cur_note).getElementsByTagName("ornaments");
	    if (ornaments.getLength() == 0) return "";
		Node orn = ornaments.item(0);
	    NodeList elements = orn.getChildNodes();
		String buf = "";
		Node element;
		for (int i = 0; i < elements.getLength(); i++){
		    element = elements.item(i);
		    String name = element.getNodeName();
	    	buf += ots.NodeName2BrailleOrnamentSymbol(name);
    	}
		return buf;		
		
	}
	
	/**
	 * Clearing the previous octave makes the next non-chord note's octave element always set toct.
	 */
	public void octavezero(){
		octave2 = 0;
	}
	
	public void setChordType(int ct){
		chordtype = ct;
	}
	/**
	 * Noteのコードの変更
	 * @param node: 新しく変更左のノートエレメント
	 */
	public void changeNote(Node node){
		// Per-note results are cleared first. Previous step and octave, the chord reference and
		// the duration group are not cleared, because later notes compare against them.
		rest_flag = false;
		chord_flag = false;
		stem_flag = false;
		tnote_parts[0] = tnote_parts[1] = toct = 0;
		ntype = "";
		s_tnote = "";
		dot_count = 0;
		// acc stays null when the note has no accidental element, so getAcc then returns null.
		acc = null;
		int i;
		for (i = 0; i < max_num_articu; i++){
			articu_type[i] = articu[i] = null;
		}
		renpu = 0;
		tie = 0;
		grace = 0;
		tremolo_single = "";
		gliss = false;
		fermata = false;
		slur_next = "";
		slur_start = "";
		slur_start_p = "";
		slur_stop = "";
		slur_stop_p = "";
		ornament = false;
		// Stored in the static cur_note so the technical and ornament getters can read this note
		// after the call.
		cur_note = node;
		type_grace_slash = "";
		multi_rest = 0;
		
	    NodeList nodelist2 = node.getChildNodes();
	    // Only a chord child with a nonzero c-seq takes this branch. The chord's first note (c-seq
	    // 0) and plain notes use the general loop below and become the interval reference.
	    if (node.getParentNode().getNodeName().equals("chord")){
	    	int CNum = Integer.parseInt(((Element)node.getParentNode()).getAttribute("c-num"));
	    	int CSeq = Integer.parseInt(((Element)node).getAttribute("c-seq"));
	    	if (CSeq != 0){
	    		chord_flag = true;
	    		for (int j = 0; j < nodelist2.getLength(); j++){
	        		Node node3 = nodelist2.item(j);
	        		String node_name = node3.getNodeName();
	        		if (node_name.equals("#text")) {
	        		} else {
	        			if (node_name.equals("step")){
	        				// Letter minus 'A' gives the row ('E' gives 4); letters outside A to G
	        				// leave the code and steps unchanged.
	        				i = (int)node3.getFirstChild().getNodeValue().charAt(0) - 65;
	        				if (i >= 0 && i < 7){
	        					// The preceding chord note's step moves to cstep2 before the new
	        					// step is stored, so sa1 below measures from that preceding note.
	        					cstep2 = cstep1;
	        					cstep1 = pitch[i][3] - '0';
	        					

	        					tnote_parts[0] = pitch[i][1] - '0';
	        					tnote_parts[1] = pitch[i][2] - '0';	        					
	        				}
	        			}
	        			if (node_name.equals("octave")){
	        		    	coctave2 = coctave1;
	        		    	coctave1 = Integer.parseInt(node3.getFirstChild().getNodeValue());
		        			i = (int)node3.getFirstChild().getNodeValue().charAt(0) - '0';
		        			if (i < 0 || i >= 9) {
		        			} else{
		        				// Pitches are placed on an 8-per-octave scale and the octave
		        				// difference is then subtracted, which turns the distance into an
		        				// interval number. Reference C4 (step 1) to E4 (step 3): |35-33| =
		        				// 2, plus 1 minus 0 gives 3. C4 to C5: 8 + 1 - 1 = 8. This relies
		        				// on step preceding octave among the children.
		        				sa2 = Math.abs(coctave1*8 + cstep1 - (kizyunoct*8+kizyun));  //対音数差
		        				int sa1 = Math.abs(coctave1*8 + cstep1 - (coctave2*8 + cstep2));  //対音数差	        				
		        				sa2 = sa2 + 1 - Math.abs(coctave1 - kizyunoct);
		        				sa1 = sa1 + 1 - Math.abs(coctave1 - coctave2);	        				
		        				// A mark is needed when the interval exceeds an octave. It is
		        				// measured from the reference when the preceding chord note was
		        				// the reference, and from the preceding chord note otherwise.
		        				if (sa2 > 8 && cstep2 == kizyun && coctave2 == kizyunoct) {
		        					toct0 = toct = octave[i][1];		        					
		        				} else if (sa1 > 8 && (cstep2 != kizyun || coctave2 != kizyunoct)) {
		        					toct0 = toct = octave[i][1];
		        				}
		        			}
	        			}
	        			if (node_name.equals("articulations")){
	        				Node node13 = node3.getFirstChild();
	        				int art = 0, art_p;
	        				// Walks siblings from the first child and examines at most
	        				// max_num_articu of them, text nodes included. Names and type
	        				// attributes fill parallel slots, while tremolo-single is converted
	        				// separately and takes no slot.
	        				for (art_p = 0; art_p < max_num_articu; art_p++){
	        					if (node13.getNodeName().equals("#text")){
	        					} else{
	        						if (node13.getNodeName().equals("tremolo-single")){
	        							tremolo_single = node13.getFirstChild().getNodeValue();
	        					    	if (((Element)node13).getAttribute("type").equals("start")) tremolo_single += "start";
	        					    	tremolo_single = od.NodeValue2BrailleTremoloSingle(tremolo_single);
	        						} else{
	        							this.articu[art] = node13.getNodeName();
	        							articu_type[art++] = ((Element)node13).getAttribute("type");	        							
	        						}
	        					}
	        					if (node13.getNextSibling() == null) break;
	        					node13 = node13.getNextSibling();
	        				}
	        			}
	        			if (node_name.equals("accidental")){
	        				acc = node3.getFirstChild().getNodeValue();
	        			}
	        			if (node_name.equals("time-modification") && (!(node3.getFirstChild().getNodeValue().equals("none")))){ 
	        				String ren_type = ((Element)node3).getAttribute("type");
	        				if (ren_type.equals("") || ren_type.equals("start"))
	        					renpu = Integer.parseInt(node3.getFirstChild().getNodeValue());
	        			}
	        			if (node_name.equals("tie")){
	        				tie = 1;
	        				// tie 2 marks a tie of type chord on the chord's last note, where
	        				// c-seq is one below c-num.
	        				if (CNum == CSeq + 1 && (((Element)node3).getAttribute("type")).equals("chord")) tie = 2;
	        			}
	        			if (node_name.equals("glissando")) gliss = true;
	        			else if (node_name.equals("slur-next")) slur_next = ((Element)node3).getAttribute("_b-code");
	        			else if (node_name.equals("slur-start")) slur_start = ((Element)node3).getAttribute("_b-code");
	        			else if (node_name.equals("slur-start-p")) slur_start_p = ((Element)node3).getAttribute("_b-code");	        			
	        			else if (node_name.equals("slur-end")) {
	        				if (((Element)node3).getAttribute("type").equals("phrase")) slur_stop_p = ((Element)node3).getAttribute("_b-code");
	        				else slur_stop = ((Element)node3).getAttribute("_b-code");
	        			}	        			
	        		}
	        	}	    		
	    		// A fermata anywhere in the chord element is reported only on the chord's last
	    		// note.
	    		if (CNum - CSeq == 1) {
	    	    	NodeList fermatas = ((Element)node.getParentNode()).getElementsByTagName("fermata");

	    	    	if (fermatas.getLength() != 0) fermata = true;	    		
	    		}
	    		// Compound intervals are folded back: 9 to 15 lose 7, and 16 or more lose 14. A
	    		// tenth (10) becomes 3 and is then looked up in ontei.
	    		if (chordtype == 0){
	    			if (8 < sa2 && sa2 < 16){
	    				sa2 -= 7;
	    			}
	    			else if (16 <= sa2){
	    				sa2 -= 14;
	    			}
	    			
	    			for (i = 0; i < 8; i++){
	        			if (sa2 == ontei[i][0]){
	        				tnote_parts[0] = ontei[i][1];
	        				tnote_parts[1] = ontei[i][2];
	        			}
	    			}
	    		}
	    		else if (chordtype == 1){
	    			tnote_parts[0] = 2 * tnote_parts[0];
	    			tnote_parts[1] = 2 * tnote_parts[1];
	    		}
	    		// The chord note ends here, so type, dots, grace and multiple-rest from the
	    		// general loop are not read for it.
	    		s_tnote = String.valueOf(tnote_parts[0]) + String.valueOf(tnote_parts[1]);
	    		return;
	    	}
	    }
        	
	    for (int j = 0; j < nodelist2.getLength(); j++){
    		Node node3 = nodelist2.item(j);
    		String node_name = node3.getNodeName();
    		// Pitch digits are added rather than assigned, so the sum with the duration digits is
    		// the same whether step or type comes first.
    		if (node_name.equals("step")){
    			i = (int)node3.getFirstChild().getNodeValue().charAt(0) - 65;
				if (i >= 0 && i < 7){
					tnote_parts[0] += pitch[i][1] - '0';
					tnote_parts[1] += pitch[i][2] - '0';
					step2 = step1;
					step1 = pitch[i][3] - '0';
					// This note becomes the reference for any following chord notes, and cstep1
					// seeds the first chord interval.
					kizyun = step1;
					cstep1 = step1;
				}
    		}
    		
    		
    		// A beam attribute of "true" overrides the type text, so the beam row, which has the
    		// eighth's digits, is used.
    		if (node_name.equals("type")){
    			if (((Element)node3).getAttribute("beam").equals("true")){
    				ntype = "beam";
    			} else {
    				ntype = node3.getFirstChild().getNodeValue();
    			}
    			
    			// D eighth adds 0 and 0 to D's 1 and 2, giving "12". An unknown name adds nothing
    			// and leaves i at 9.
    			for (i = 0; i < 9; i++){
        			if (ntype.equals(type[i][0])){
    					tnote_parts[0] += Integer.parseInt(type[i][1]);
    					tnote_parts[1] += Integer.parseInt(type[i][2]);
    					break;
    				}
    			}
    			
    			// Set only when this duration is in the same group as the previous one but is the
    			// other member of the pair. A quarter then a 64th (group 3, index 0 then 1) gives
    			// pitch_disc_code[1]. The previous values are updated either way.
    			pitch_disc = "";
    			if (i < 9){
    				if (pre_bcode.equals(type[i][3]) && !pre_pitch.equals(type[i][4])){
    					pitch_disc = pitch_disc_code[Integer.parseInt(type[i][4])];  
    				}
    				pre_pitch = type[i][4];
    				pre_bcode = type[i][3];

    			}
    			
    		}
    		if (node_name.equals("octave")){
		    	octave1 = Integer.parseInt(node3.getFirstChild().getNodeValue());
    			i = (int)node3.getFirstChild().getNodeValue().charAt(0) - '0';
    			if (i < 0 || i >= 9) {
    			} else{
    				// Uses the same interval formula as the chord branch, measured from the
    				// previous note. A mark is added when there is no previous octave, for a sixth
    				// or more within one octave, or for a fourth or more across octaves. C4 to B4
    				// gives 7 (mark), E4 to G4 gives 3 (none), and B3 to D4 gives |34-31| + 1 - 1
    				// = 3 (none).
    				int sa1 = Math.abs(octave1*8 + step1 - (octave2*8 + step2));  //対音数差
    				sa1 = sa1 + 1 - Math.abs(octave1 - octave2);
    				toct0 = octave[i][1];
    				if (( octave2 == 0) || (octave2 == octave1 && sa1 > 5) || (octave2 != octave1 && sa1 > 3)) toct = octave[i][1];
    			}
    	    	// Saved as the next note's previous octave, as the chord reference octave and as
    	    	// the first chord interval's previous octave.
    	    	octave2 = octave1;    			
    	    	kizyunoct = octave1;
    	    	coctave1 = octave1;
    	    	
    		}	    		
	    	
    		// Depends on the type child coming before rest, since ntype selects the row; the rest
    		// digits replace any pitch digits.
    		if (node_name.equals("rest")){
    			for (i = 0; i < 8; i++){
        			if (ntype.equals(rest[i][0])){
    					tnote_parts[0] = Integer.parseInt(rest[i][1]);
    					tnote_parts[1] = Integer.parseInt(rest[i][2]);
    					rest_flag = true;
    					break;
    				}
    			}
    			pitch_disc = "";
    			if (i < 8){
    				if (pre_bcode.equals(rest[i][3]) && !pre_pitch.equals(rest[i][4])){
    					pitch_disc = pitch_disc_code[Integer.parseInt(rest[i][4])];  
    				}
    				pre_pitch = rest[i][4];
    				pre_bcode = rest[i][3];

    			}
    			
    			// No row matched (for example no type element, or a beam type), so the whole-rest
    			// digits are used.
    			if (i == 8){	//全休 or 残りの全休
					tnote_parts[0] = Integer.parseInt(rest[1][1]);
					tnote_parts[1] = Integer.parseInt(rest[1][2]);
					rest_flag = true;
				}
    		}

    		
    		// stem_flag is set even when no stem row matches. A match replaces the digits and also
    		// sets rest_flag.
    		if (node_name.equals("notehead")){
    			for (i = 0; i < 6; i++){
    				stem_flag = true;
    				if (ntype.equals(stem[i][0])){
    					tnote_parts[0] = Integer.parseInt(stem[i][1]);
    					tnote_parts[1] = Integer.parseInt(stem[i][2]);
    					rest_flag = true;
    					break;
    				}
    			}
    		}
    		if (node_name.equals("dot")){
    			dot_count++;
    		}
    		
    		if (node_name.equals("articulations")){
    			Node node13 = node3.getFirstChild();
				int art = 0, art_p;
				for (art_p = 0; art_p < max_num_articu; art_p++){
					if (node13.getNodeName().equals("#text")){
					} else{
						if (node13.getNodeName().equals("tremolo-single")){
							tremolo_single = node13.getFirstChild().getNodeValue();
					    	if (((Element)node13).getAttribute("type").equals("start")) tremolo_single += "start";
					    	tremolo_single = od.NodeValue2BrailleTremoloSingle(tremolo_single);
						} else{
							this.articu[art] = node13.getNodeName();
							articu_type[art++] = ((Element)node13).getAttribute("type");	        							
						}
					}
					if (node13.getNextSibling() == null) break;
					node13 = node13.getNextSibling();
				}    			
    			
    		}
    		
    		if (node_name.equals("accidental")){
    			acc = node3.getFirstChild().getNodeValue();
    		}
    		// grace-slash gives 1 and keeps its type attribute; a plain grace gives 2.
    		if (node_name.equals("grace-slash")){
    			grace = 1;
    			type_grace_slash = ((Element)node3).getAttribute("type");
    		}
    		else if (node_name.equals("grace")) grace = 2;
    		else if (node_name.equals("time-modification") && (!(node3.getFirstChild().getNodeValue().equals("none"))) ){ 
    			// Only an empty or start type records the tuplet number, so other
    			// time-modification elements leave renpu at 0.
    			String ren_type = ((Element)node3).getAttribute("type");
    			if (ren_type.equals("") || ren_type.equals("start"))
    				renpu = Integer.parseInt(node3.getFirstChild().getNodeValue());
    		}
    		else if (node_name.equals("tie")) tie = 1; 
    		else if (node_name.equals("glissando")) gliss = true;
    		else  if (node_name.equals("fermata") && (!node.getParentNode().getNodeName().equals("chord"))) fermata = true; 
    		else if (node_name.equals("slur-next")) slur_next = ((Element)node3).getAttribute("_b-code");
    		else if (node_name.equals("slur-start")) slur_start = ((Element)node3).getAttribute("_b-code");
			else if (node_name.equals("slur-start-p")) slur_start_p = ((Element)node3).getAttribute("_b-code");
			else if (node_name.equals("slur-end")) {
				if (((Element)node3).getAttribute("type").equals("phrase")) slur_stop_p = ((Element)node3).getAttribute("_b-code");
				else slur_stop = ((Element)node3).getAttribute("_b-code");
			}    		
			else if (node_name.equals("ornaments")) ornament = true;
			else if (node_name.equals("multiple-rest")){
				// The break stops reading later children, so anything after multiple-rest is
				// ignored for this note.
				multi_rest = Integer.parseInt(node3.getFirstChild().getNodeValue());
				break;
			}
			
	    }
	    // C quarter gives "17". A breve repeats its code around "0311", so C breve (digits 5 and
	    // 7) gives "57031157".
	    s_tnote = String.valueOf(tnote_parts[0]) + String.valueOf(tnote_parts[1]);
	    if (ntype.equals("breve")){
	    	s_tnote = s_tnote + "0311" + s_tnote;	    	
	    }
	    
	}
	
	/**
	 * @return オクターブ記号のコード
	 */
	public int getToct(){
		return toct;
	}
	public int getToct0(){
		return toct0;
	}	
	/**
	 * @return 8点式休符/音符符号
	 */
	public String getTNote(){
		return s_tnote;
	}
	private String s_tnote = "";
	
	/**
	 *  付加ドットの数を返す
	 *	@return 付加ドットの数
	 */
	public int getDot(){
		return dot_count;
	}
	
	/**
	 *@return 臨時記号の文字列
	 */
	public String getAcc(){
		return acc;
	}
	
	public int getGrace(){
		return grace;
	}
	
	/**
	 * @return 連符数
	 */
	public int getRenpu(){
		return renpu;
	}

	/**
	 *@return タイ
	 *	1:タイあり
	 *	2:和音の最後の音でtype属性がchordのタイ
	 */
	public int getTie(){
		return tie;
	}
	
	/**
	 * @return 休符の場合:true 音符の場合:false
	 */
	public boolean checkRest(){
		return rest_flag;
	}
	
	/**
	 * @return 後続和音の場合:true 非和音の場合:false
	 */
	public boolean checkChord(){
		return chord_flag;
	}
	
	/**
	 * @return notehead要素がある場合:true そうでない場合false
	 */
	public boolean checkStem(){
		return stem_flag;
	}
	
	/**
	 * @return articulation名の配列
	 */
	public String[] getArt(){
		// Both arrays are returned as they are and refilled in place by the next changeNote;
		// unused slots are null.
		return articu;
	}

	/**
	 * @return articulation配列に対応する"type"属性の配列
	 */
	public String[] getArtType(){
		return articu_type;
	}


}
