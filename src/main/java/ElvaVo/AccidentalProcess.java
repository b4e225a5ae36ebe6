/*
 * Adds accidental marks to notes in a DOM score document, based on the current key signature and
 * the accidentals already in force. AppendFifthAccidentalSymbol walks each part, measure, melody
 * and note. A measure's first attribute element sets the key through KeySet, each melody starts
 * with InitOnMelody, and each note's step, octave and alter go through
 * CheckAccidentalSymbolQuater, whose result is written into an accidental element. The key row,
 * the per-octave-and-step alteration grid and the log of changed cells are shared fields, so one
 * instance carries state from note to note. par must be set by AppendFifthAccidentalSymbol before
 * CheckAccidentalSymbolQuater runs.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class AccidentalProcess {

	/**
	 * Row n is the key with n sharps: column 0 is step A and column 6 is G, and 1 marks a raised
	 * step, so row 2 raises C and F.
	 */
	final private int KeyToAlterSemiToneMajor[][] = {{0,0,0,0,0,0,0},{0,0,0,0,0,1,0},{0,0,1,0,0,1,0},{0,0,1,0,0,1,1},
												{0,0,1,1,0,1,1},{1,0,1,1,0,1,1},{1,0,1,1,1,1,1},{1,1,1,1,1,1,1}};
	/**
	 * Row n holds -1 for each step lowered by n flats, in the same A-to-G columns; row 1 lowers
	 * only B.
	 */
	final private int KeyToAlterSemiToneMinor[][] = {{0,0,0,0,0,0,0},{0,-1,0,0,0,0,0},{0,-1,0,0,-1,0,0},{-1,-1,0,0,-1,0,0},
												{-1,-1,0,-1,-1,0,0},{-1,-1,0,-1,-1,0,-1},{-1,-1,-1,-1,-1,0,-1},{-1,-1,-1,-1,-1,-1,-1}};

	/**
	 * Assigned in AppendFifthAccidentalSymbol; CheckAccidentalSymbolQuater reads its accident_5th
	 * field, so it must not be called before that.
	 */
	private exec_paramter par = null;
	/**
	 * タブの小節から調號を読み取り、調號の設定をする
	 * @param measure
	 * @return　音階の臨時記号 0:natural
	 * 
	 */
	public int[] CheckKey(Node measure){
		// With no attribute descendant, or no key as a direct child of the first one, the key
		// stays as it is and the current row is returned.
		NodeList attr_L = ((Element)measure).getElementsByTagName("attribute");
		if(attr_L.getLength() !=0){
			Node attr = attr_L.item(0);
			Node key = selectCNode(attr,"key",null);
			String type = "";
			String num = "";
			if(key != null){
				// Tests run in order and a later match overwrites type and num, so sharps win over
				// flats and flats over naturals; plain flat or sharp use their count, so three
				// flat elements give minor row 3.
				NodeList f_s = ((Element)key).getElementsByTagName("natural");
				if(f_s.getLength()!=0){type = "major";num = "0";}
				f_s = ((Element)key).getElementsByTagName("natural4");
				if(f_s.getLength()!=0){type = "major";num = "0";}
				f_s = ((Element)key).getElementsByTagName("natural5");
				if(f_s.getLength()!=0){type = "major";num = "0";}
				f_s = ((Element)key).getElementsByTagName("natural6");
				if(f_s.getLength()!=0){type = "major";num = "0";}
				f_s = ((Element)key).getElementsByTagName("natural7");
				if(f_s.getLength()!=0){type = "major";num = "0";}
				f_s = ((Element)key).getElementsByTagName("flat");
				if(f_s.getLength()!=0){type = "minor";num = String.valueOf(f_s.getLength());}
				f_s = ((Element)key).getElementsByTagName("flat4");
				if(f_s.getLength()!=0){type = "minor";num = "4";}
				f_s = ((Element)key).getElementsByTagName("flat5");
				if(f_s.getLength()!=0){type = "minor";num = "5";}
				f_s = ((Element)key).getElementsByTagName("flat6");
				if(f_s.getLength()!=0){type = "minor";num = "6";}
				f_s = ((Element)key).getElementsByTagName("flat7");
				if(f_s.getLength()!=0){type = "minor";num = "7";}
				f_s = ((Element)key).getElementsByTagName("sharp");
				if(f_s.getLength()!=0){type = "major";num = String.valueOf(f_s.getLength());}
				f_s = ((Element)key).getElementsByTagName("sharp4");
				if(f_s.getLength()!=0){type = "major";num = "4";}
				f_s = ((Element)key).getElementsByTagName("sharp5");
				if(f_s.getLength()!=0){type = "major";num = "5";}
				f_s = ((Element)key).getElementsByTagName("sharp6");
				if(f_s.getLength()!=0){type = "major";num = "6";}
				f_s = ((Element)key).getElementsByTagName("sharp7");
				if(f_s.getLength()!=0){type = "major";num = "7";}
				KeySet(type,num);
			}
		}
		// The returned array is the field itself, so a later KeySet changes what the caller holds.
		return CurrentKeySet;
	}
	
	private int[] CurrentKeySet = new int[]{0,0,0,0,0,0,0};

	/**
	 *臨時記号をセットしなおす
	 * @param type
	 * @param num
	 */
	public void KeySet(String type,String num){
		int t = 0;
		int n = 0;
		// An empty type means no key was found: row 0 of the major table, all naturals.
		if(type.equals("")){
			n = 0;
			type = "major";
		}else{
			// Only the first character of num is read as a digit, so num must be "0" to "7" to
			// index the 8-row tables.
			n = num.charAt(0) - "0".charAt(0);
		}
		if(type.equals("major")){
			for(int i=0;i<7;i++){
				CurrentKeySet[i] = KeyToAlterSemiToneMajor[n][i];
			}
		}else{
			for(int i=0;i<7;i++){
				CurrentKeySet[i] = KeyToAlterSemiToneMinor[n][i];
			}
		}
		// Every octave row of the working grid is reset to the key, so accidentals set in earlier
		// measures are dropped.
		for(int i=0;i<10;i++){
			for(int j=0;j<7;j++){
				AccidentSymbolD[i][j] = CurrentKeySet[j];
			}
		}
	}
	
	private int num_symbols = 0;
	private String symbol = "";
	
	/**
	 * @param a = oct_num
	 * @param b = num_step
	 */
	private void SaveSymbols(int a, int b){
		// Each cell is logged as two digits, octave then step; (a + 10) % 10 keeps values 0 to 9
		// as they are, so InitOnMelody can parse them by position.
		symbol += String.valueOf((a + 10)%10);
		symbol	+= String.valueOf((b + 10)%10);				
		num_symbols++;
	}

	/**
	 * Indexed by a whole-semitone alter + 2: -2 gives double-flat and 1 gives sharp.
	 */
	final private String[] AccidentSym=     {"double-flat","flat","natural","sharp","double-sharp"};
	/**
	 * Used instead when the cell previously held a double alteration, so moving from 2 to 1 gives
	 * natural-sharp.
	 */
	final private String[] AccidentSym2=     {"double-flat","natural-flat","double-natural","natural-sharp","double-sharp"};

	/**
	 * 記録した臨時記号を調号の値に戻す
	 * メロディーが変わるときに呼ぶ
	 */
	public void InitOnMelody(){
		int j,oct,stp;
		// Only cells logged since the last reset are restored to the key; a cell logged twice is
		// simply restored twice.
		for(int i=0;i<num_symbols;i++){
			j = 2 * i;
			oct = Integer.parseInt(symbol.substring(j,j+1));
			stp = Integer.parseInt(symbol.substring(j+1,j+2));
			AccidentSymbolD[oct][stp] = CurrentKeySet[stp];
		}
		num_symbols = 0;
		symbol = "";
	}

	/**
	 * Alteration in force for each octave digit (0-9) and step (A=0 to G=6); it is a double so
	 * that quarter tones such as 0.5 fit.
	 */
	private double[][] AccidentSymbolD = new double[10][7];
	/**
	 * Indexed by (int)(alter + 1.5): -1.5 gives flat34, -0.5 flat14, 0.5 sharp14 and 1.5 sharp34.
	 */
	final private String[] AccidentSymQ = {"flat34","flat14","sharp14","sharp34"};

	/**
	 * 出力する臨時記号を求め、変化を記録する
	 * @param step
	 * @param octave
	 * @param accident
	 * @param alter
	 * @return 出力する臨時記号 変化がないときは""
	 */
	public String CheckAccidentalSymbolQuater(String step,String octave,String accident,String alter){

		// A note with no step gets no symbol; otherwise octave must parse as an integer.
		if(step.equals("")){return "";}
		if(alter.equals("")){alter = "0";}
		double al = Double.parseDouble(alter);
		// Octave 4 maps to cell 4, octave -1 to cell 9 and octave 12 to cell 2.
		int num_oct = (Integer.parseInt(octave)+10)%10;
		// Step letters map A=0 through G=6, matching the table columns.
		int num_step = step.charAt(0) - "A".charAt(0);

		double post_al = AccidentSymbolD[num_oct][num_step];

		// The same alteration as the one already in force needs no mark and changes nothing;
		// otherwise the cell is logged before it is overwritten.
		if(post_al == al ){
			return "";
		}else{
			SaveSymbols(num_oct, num_step);
		}

		AccidentSymbolD[num_oct][num_step] = al;
		String out = "";

		// (int)(al*2) is even only for whole semitones: 1 gives 2, so sharp, while 0.5 gives 1 and
		// goes to the quarter-tone table.
		if((int)(al*2) % 2 ==0){//五線譜上に記号が表される
			out = AccidentSym[(int)al + 2];
		}else{
			out = AccidentSymQ[(int)( al + 1.5D)];
		}

		// With accident_5th of 3 or more, a whole-semitone change away from a double alteration
		// gets a combined name, so post_al -2 with al -1 gives natural-flat.
		if((par.accident_5th >= 3) && (int)(al*2) % 2 == 0 && (post_al ==2 || post_al == -2)){
			out = AccidentSym2[(int)al + 2];
		}

		// If the score already shows this mark, it is returned as is and the caller leaves the
		// note alone.
		if(accident.equals(out)){//譜面上にすでに臨時記号が表されているとき
			return accident;
		}
		// Modes 2 and 4, and notes that already carry some other mark, get the plain name; only an
		// unmarked note in any other mode gets the -5th suffix, such as sharp-5th.
		if(par.accident_5th==2){
			return out;
		}
		if(par.accident_5th==4){
			return out;
		}
		if(!accident.equals("")){
			return out;
		}
		return out +"-5th";
	}

	// supports要素でaccidentalがnoと指定されているときtrue
	private boolean CheckSupportsAccidental(Document xmldoc){
		NodeList supportsL = xmldoc.getElementsByTagName("supports");
		for(int i=0; i < supportsL.getLength(); i++){
			Node supports = supportsL.item(i);
			if(((Element)supports).getAttribute("element").equals("accidental")){
				if(((Element)supports).getAttribute("type").equals("no")){
					return true;
				}
			}
		}
		return false;
	}

	public void AppendFifthAccidentalSymbol(Document xmldoc, exec_paramter parm){
		if(CheckSupportsAccidental(xmldoc)){
			// Rounds an odd mode up to the next even one, 1 to 2 and 3 to 4, which turns off the
			// -5th suffix in CheckAccidentalSymbolQuater.
			parm.accident_5th = ((parm.accident_5th+1)/2) * 2;
		}

		par = parm;
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int p=0 ; p < parts.getLength(); p++){
			Node part = parts.item(p);

			// type and num persist across the part's measures, so a measure whose attribute has no
			// key re-applies the last key seen in this part, or all naturals.
			String type = "";
			String num ="";
			NodeList measures = ((Element)part).getElementsByTagName("measure");
			for(int k=0; k< measures.getLength(); k++){
				Node measure = measures.item(k);
				NodeList attr_L = ((Element)measure).getElementsByTagName("attribute");
				if(attr_L.getLength() !=0){
					Node attr = attr_L.item(0);
					Node key = selectCNode(attr,"key",null);
					if(key!= null){
						NodeList f_s = ((Element)key).getElementsByTagName("natural");
						if(f_s.getLength()!=0){type = "major";num = "0";}
						f_s = ((Element)key).getElementsByTagName("natural4");
						if(f_s.getLength()!=0){type = "major";num = "0";}
						f_s = ((Element)key).getElementsByTagName("natural5");
						if(f_s.getLength()!=0){type = "major";num = "0";}
						f_s = ((Element)key).getElementsByTagName("natural6");
						if(f_s.getLength()!=0){type = "major";num = "0";}
						f_s = ((Element)key).getElementsByTagName("natural7");
						if(f_s.getLength()!=0){type = "major";num = "0";}
						f_s = ((Element)key).getElementsByTagName("flat");
						if(f_s.getLength()!=0){type = "minor";num = String.valueOf(f_s.getLength());}
						f_s = ((Element)key).getElementsByTagName("flat4");
						if(f_s.getLength()!=0){type = "minor";num = "4";}
						f_s = ((Element)key).getElementsByTagName("flat5");
						if(f_s.getLength()!=0){type = "minor";num = "5";}
						f_s = ((Element)key).getElementsByTagName("flat6");
						if(f_s.getLength()!=0){type = "minor";num = "6";}
						f_s = ((Element)key).getElementsByTagName("flat7");
						if(f_s.getLength()!=0){type = "minor";num = "7";}
						f_s = ((Element)key).getElementsByTagName("sharp");
						if(f_s.getLength()!=0){type = "major";num = String.valueOf(f_s.getLength());}
						f_s = ((Element)key).getElementsByTagName("sharp4");
						if(f_s.getLength()!=0){type = "major";num = "4";}
						f_s = ((Element)key).getElementsByTagName("sharp5");
						if(f_s.getLength()!=0){type = "major";num = "5";}
						f_s = ((Element)key).getElementsByTagName("sharp6");
						if(f_s.getLength()!=0){type = "major";num = "6";}
						f_s = ((Element)key).getElementsByTagName("sharp7");
						if(f_s.getLength()!=0){type = "major";num = "7";}
					}
					// Runs for any measure with an attribute element, even one without a key, and
					// so also clears accidentals carried over from earlier measures.
					KeySet(type,num);
				}

				NodeList melodyL = ((Element)measure).getElementsByTagName("melody");
				for(int j=0; j < melodyL.getLength(); j++){
					Node melody = melodyL.item(j);
					// Each melody starts from the key alone, without accidentals set in an earlier
					// melody.
					InitOnMelody();						
					NodeList notes = ((Element)melody).getElementsByTagName("note");//melody要素下にあるnote要素をすべて取得
					for(int i=0;i < notes.getLength(); i++){
						Node note = notes.item(i);

						Node pitch = note;
						if(pitch != null){
							// Step, alter and octave are read only from direct children of the
							// note.
							String step = getNodeValue(pitch,"step");
							String alter = getNodeValue(pitch,"alter");
							String octave = getNodeValue(pitch,"octave");
							Node accidental = selectCNode(note,"accidental",null);
							double ialt = 0D;
							if(!alter.equals("")){ialt = Double.parseDouble(alter);}
							// An alter outside -2 to 2 is removed from the note (its first alter
							// descendant) and then treated as 0.
							if(ialt < -2D || ialt > 2D){
								NodeList als = ((Element)note).getElementsByTagName("alter");
								Node al = als.item(0);
								al.getParentNode().removeChild(al);
								alter="";
							}

							String accident = "";
							if(accidental != null){
								accident = accidental.getFirstChild().getNodeValue();
							}
							String ac = CheckAccidentalSymbolQuater(step,octave,accident,alter);

							// A new accidental element becomes the note's first child; an existing
							// one has its text replaced only when accident_5th is 3 or more, and
							// is otherwise kept.
							if(!ac.equals("") && !ac.equals(accident)){ 
								if(accidental == null){
									Node acc = xmldoc.createElement("accidental");
									note.insertBefore(acc,note.getFirstChild());
									Node ac_val = xmldoc.createTextNode(ac);
									acc.appendChild(ac_val);
								}else if(par.accident_5th >=3){
									accidental.removeChild(accidental.getFirstChild());
									Node ac_val = xmldoc.createTextNode(ac);
									accidental.appendChild(ac_val);
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Returns "" when the child is missing or has no first child.
	 */
	public String getNodeValue(Node node,String n_name){
		Node n = selectCNode(node,n_name,null);
		if(n==null){return "";}
		try{
			return n.getFirstChild().getNodeValue();
		}catch(NullPointerException e){
			return "";
		}
	}
	
	/**
	 * Searches direct children only and returns the first one with that name, or nu when none
	 * matches.
	 */
	public Node selectCNode(Node n ,String word, Node nu){
		NodeList nl  = n.getChildNodes();
		for(int e = 0; e < nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals(word)){
				return nl.item(e);
			}
		}
		return nu;
	}
}
