/*
 * Transposes a score held in a DOM Document by the number of semitones in the parameter object,
 * rewriting key signatures and note spellings in place. TrascribeKeySignatureAndNotes walks every
 * part and measure. For each key element it reads the signs, strips them, and writes the signs of
 * the transposed key. It also stores the original and transposed seven-note scales of that key in
 * fields. Every note after it is then respelled by finding its degree in one scale and taking the
 * same degree in the other, so notes follow the latest key in document order, even across parts.
 */
package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class NoteTranscript {
	
	/**
	 * Semitone offset of each key's tonic from C, indexed by sharps plus 7 with flats negative;
	 * SharpFlatToTone(1) reads index 8 and gives -5, while one flat gives 5.
	 */
	static final int NumSharpToNumTone[]={-1,6,1,-4,3,-2,5,0,-5,2,-3,4,-1,6,1};
	/**
	 * Inverse lookup indexed by tonic semitone 0..11, giving the signed sharp count; 7 gives 1 and
	 * 5 gives -1.
	 */
	static final int NumToneToNumSharp[]={0,-5,2,-3,4,-1,6,1,-4,3,-2,5};
	
	// scale per number of sharps/flats: {step, alter, octave offset}
	static  final String NumSharpFlat7ToScale[][][]={
		{{"C","-1","0"},{"D","-1","0"},{"E","-1","0"},{"F","-1","0"},{"G","-1","0"},{"A","-1","0"},{"B","-1","0"}},
		{{"G","-1","0"},{"A","-1","0"},{"B","-1","0"},{"C","-1","1"},{"D","-1","1"},{"E","-1","1"},{"F","0","1"}},
		{{"D","-1","0"},{"E","-1","0"},{"F","0","0"},{"G","-1","0"},{"A","-1","0"},{"B","-1","0"},{"C","0","1"}},
		{{"A","-1","0"},{"B","-1","0"},{"C","0","1"},{"D","-1","1"},{"E","-1","1"},{"F","0","1"},{"G","0","1"}},
		{{"E","-1","0"},{"F","0","0"},{"G","0","0"},{"A","-1","0"},{"B","-1","0"},{"C","0","1"},{"D","0","1"}},
		{{"B","-1","0"},{"C","0","1"},{"D","0","1"},{"E","-1","1"},{"F","0","1"},{"G","0","1"},{"A","0","1"}},
		{{"F","0","0"},{"G","0","0"},{"A","0","0"},{"B","-1","0"},{"C","0","1"},{"D","0","1"},{"E","0","1"}},
		{{"C","0","0"},{"D","0","0"},{"E","0","0"},{"F","0","0"},{"G","0","0"},{"A","0","0"},{"B","0","0"}},
		{{"G","0","0"},{"A","0","0"},{"B","0","0"},{"C","0","1"},{"D","0","1"},{"E","0","1"},{"F","1","1"}},
		{{"D","0","0"},{"E","0","0"},{"F","1","0"},{"G","0","0"},{"A","0","0"},{"B","0","0"},{"C","1","1"}},
		{{"A","0","0"},{"B","0","0"},{"C","1","1"},{"D","0","1"},{"E","0","1"},{"F","1","1"},{"G","1","1"}},
		{{"E","0","0"},{"F","1","0"},{"G","1","0"},{"A","0","0"},{"B","0","0"},{"C","1","1"},{"D","1","1"}},
		{{"B","0","0"},{"C","1","1"},{"D","1","1"},{"E","0","1"},{"F","1","1"},{"G","1","1"},{"A","1","1"}},
		{{"F","1","0"},{"G","1","0"},{"A","1","0"},{"B","0","0"},{"C","1","1"},{"D","1","1"},{"E","1","1"}},
		{{"C","1","0"},{"D","1","0"},{"E","1","0"},{"F","1","0"},{"G","1","0"},{"A","1","0"},{"B","1","0"}},
	};
	/**
	 * Maps a tonic semitone 0..11 to a row of NumSharpFlat7ToScale; each entry equals
	 * NumToneToNumSharp at the same index plus 7, so semitone 2 selects row 9, two sharps.
	 */
	static final int DifScaleToConvToNumSharpFlat[]={7,2,9,4,11,6,13,8,3,10,5,12};

	/**
	 * Counts outside -7..7 give -1.
	 */
	private int SharpFlatToTone(int i){
		if (i>7 || i <-7) return -1;
		return NumSharpToNumTone[i+7];
	}

	private int ToneToSharpFlat(int i){
		// Any i is wrapped into 0..11 before the lookup.
		return NumToneToNumSharp[((i%12)+12)%12];
	}
	
	private int NumSharpFlat(int i, int n){
		int ii = SharpFlatToTone(i);
		ii = (ii+n)%12;
		return ToneToSharpFlat(n);
	}
	
	/**
	 * Returns the seven spelled degrees of the key with i sharps (negative for flats), tonic
	 * first, or null outside -7..7.
	 */
	private String[][] OrginalScale(int i){
		if (i>7 || i <-7) return null;
		int num_tone = NumSharpToNumTone[i+7];
		// work on a copy so the shared table is not altered
		String tmp[][] = new String[7][];
		for (int j=0; j<7; j++) tmp[j] = NumSharpFlat7ToScale[i+7][j].clone();
		// Tonics below C start in the octave underneath, so every octave offset drops by one,
		// except C flat, whose tonic letter is C itself.
		if (num_tone<0 && !tmp[0][0].equals("C")){
			for(int j=0; j<7; j++){
				tmp[j][2] = String.valueOf(Integer.parseInt(tmp[j][2])-1);
			}
		}
		// Prints a trace line to standard output on every call.
		System.out.println("###### in OriginalScale i = "+i+", ("+tmp[0][0]+","+tmp[0][2]+")");
		return tmp;
	}
	
	/**
	 * Builds the spelled degrees of the key whose tonic lies i semitones from C, choosing the row
	 * through DifScaleToConvToNumSharpFlat.
	 */
	private String[][] ScaleAfterTranscription(int i){
		// Any i is wrapped into 0..11. A negative i lowers octaves by one per started octave
		// below C, while otherwise they rise by i/12, so 14 gives D with +1.
		int ii = ((i%12)+12)%12;
		// work on a copy so the shared table is not altered
		String tmp[][] = new String[7][];
		for (int j=0; j<7; j++) tmp[j] = NumSharpFlat7ToScale[DifScaleToConvToNumSharpFlat[ii]][j].clone();
		
		if (i<0){
			for (int j=0; j<7; j++){
				tmp[j][2] = String.valueOf(Integer.parseInt(tmp[j][2])-1+(i+1)/12);
			}
		}
		else{
			for (int j=0; j<7; j++){
				tmp[j][2] = String.valueOf(Integer.parseInt(tmp[j][2])+i/12);
			}
		}
		return tmp;
	}
	
	/**
	 * OrgScale, DstScale and position_c describe the key currently in force; they are set when a
	 * key is handled and read for each note after it.
	 */
	private String[][] OrgScale = null;
	private String[][] DstScale = null;
	private int position_c=0;
	/**
	 * Document being edited; AppendNode and note conversion create nodes in it, so it must be set
	 * before they run.
	 */
	private Document xml;

	
	/**
	 * A transposition of zero leaves the document unchanged; dst_num_tone carries over from
	 * measure to measure and part to part.
	 */
	public void TrascribeKeySignatureAndNotes(Document xmldoc, exec_paramter para){
		if (para.transcription_notes==0) return;
		xml = xmldoc;
		int org_num_keys = 0;
		int org_num_tone = 0;
		int dst_num_tone = 0;
		int dif_trans = para.transcription_notes;
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int p =0; p<parts.getLength(); p++){
			Element part = (Element)parts.item(p);
			NodeList measures = (part).getElementsByTagName("measure");
			for (int m =0; m<measures.getLength(); m++){
				Node measure = measures.item(m);
				NodeList keys = ((Element)measure).getElementsByTagName("key");
				int num_F_S = 0;
				// the transposed key in effect before this measure
				int prev_F_S = ToneToSharpFlat(dst_num_tone);
				// A key change is copied into each hand. The list is walked from the end, so a
				// removed key does not shift the ones still to come.
				int num_keys = keys.getLength();
				for (int k = num_keys-1; k >= 0; k--){
					Node key = keys.item(k);
					// Reads the signed sign count and strips the signs, leaving an empty key
					// element to refill.
					org_num_keys = GetNumKeyFromNodeAndRemove(key);
					org_num_tone = SharpFlatToTone(org_num_keys);
					OrgScale = OrginalScale(org_num_keys);
					position_c=0;
					// position_c becomes the index of C in the original scale; for one sharp, G A
					// B C D E F, it is 3.
					for (int i=0; i<7; i++){
						position_c = i;
						if (OrgScale[i][0].equals("C")) break;
					}
					// Example: one sharp gives tone -5; transposing up 7 gives 2, so DstScale is D
					// major and num_F_S is 2.
					dst_num_tone = org_num_tone+dif_trans;
					DstScale = ScaleAfterTranscription(dst_num_tone);
					num_F_S = ToneToSharpFlat(dst_num_tone);
					// A zero result drops the key in the first measure, but later must cancel the
					// earlier signature, which prev_F_S holds because it was read before this
					// loop.
					if (num_F_S != 0)
						SetTranscribedKey(key,num_F_S);
					else if (m == 0)
						RmNode(key);
					else
						// a change to no sharps or flats cancels the previous signs
						SetNaturals(key, Math.abs(prev_F_S));
				}
				// A first measure without any key is treated as having no sharps or flats, and a
				// key with the transposed signs is added, creating its parent element if needed.
				if (num_keys==0 && ((Element)measure).getAttribute("number").equals("1")){
					org_num_keys = 0;
					org_num_tone = 0;
					OrgScale = OrginalScale(org_num_keys);
					position_c=0;
					for (int i=0; i<7; i++){
						position_c = i;
						if (OrgScale[i][0].equals("C")) break;
					}
					dst_num_tone = org_num_tone+dif_trans;
					DstScale = ScaleAfterTranscription(dst_num_tone);
					num_F_S = ToneToSharpFlat(dst_num_tone);
					Node att=null;
					Node key=null;
					NodeList atts = ((Element)measure).getElementsByTagName("attribute");
					if (atts.getLength()!=0)
						att = atts.item(0);
					else {
						att = xmldoc.createElement("attribute");
						measure.insertBefore(att, measure.getFirstChild());
					}
					keys = ((Element)measure).getElementsByTagName("key");
					if (keys.getLength() != 0)
						key = keys.item(0);
					else{
						key=xmldoc.createElement("key");
						att.appendChild(key);
					}
					// When num_F_S is 0 this removes the key just found or made.
					SetTranscribedKey(key, num_F_S);
				}
				
				// Notes are converted after the measure's keys, so a key change applies from the
				// start of its own measure.
				NodeList notes = ((Element)measure).getElementsByTagName("note");
				for (int i =0; i < notes.getLength(); i++){
					Node note = notes.item(i);
					ConvertStepAndAlterAndOctave(note);
				}
			}
		}
	}
	
	/**
	 * Respells one note, skipping it without a step or octave; its letter picks a degree of
	 * OrgScale, and the same degree of DstScale gives the new letter, alter and octave shift.
	 */
	private void ConvertStepAndAlterAndOctave(Node note){
		NodeList steps = ((Element)note).getElementsByTagName("step");
		if (steps.getLength()==0) return;
		NodeList octaves = ((Element)note).getElementsByTagName("octave");
		if (octaves.getLength()==0) return;
		NodeList alters = ((Element)note).getElementsByTagName("alter");
		Node step = steps.item(0);
		Node octave = octaves.item(0);
		Node alter = null;
		String Step;
		String Alter  = "0";	//if No alter, alt=0;
		String Octave;
		String DOctave;
		String DstStep;
		if (alters.getLength()!=0){
			alter = alters.item(0);
			Alter = alter.getFirstChild().getNodeValue();
			// The old alter text is taken out here so the element can be refilled or dropped
			// below.
			alter.removeChild(alter.getFirstChild());
		}
		Step = step.getFirstChild().getNodeValue();
		Octave = octave.getFirstChild().getNodeValue();
		int i_alter;
		// 0x43 is 'C', so this is the letter's distance from C plus position_c, mod 7, which is
		// the letter's index in OrgScale; +14 keeps it positive for A and B. Example: with one
		// sharp, E gives (2+14+3)%7 = 5, and OrgScale[5] is E.
		int j=((Step.charAt(0)-0x43+14+position_c)%7);
		DstStep = DstScale[j][0];
		step.removeChild(step.getFirstChild());
		step.appendChild(xml.createTextNode(DstStep));
		// The note's deviation from the original key is kept on the new degree. Example, one sharp
		// up 7 semitones: F sharp is degree 6, F with alter 1, and DstScale[6] is C with alter 1,
		// so 1-1+1 = 1, C sharp.
		i_alter = Integer.parseInt(Alter)-Integer.parseInt(OrgScale[j][1])+Integer.parseInt(DstScale[j][1]);
		// Clamped to -2..2 so AccidentSym[i_alter+2] stays in range.
		if (i_alter<-2) i_alter=-2;
		if (i_alter>2) i_alter=2;
		if (i_alter>-3 && i_alter<3){
			// The octave moves by the difference of the degree's offsets; in the example F has 0
			// and C has 1, so F sharp 4 becomes C sharp 5.
			DOctave = String.valueOf(Integer.parseInt(Octave)+Integer.parseInt(DstScale[j][2])-Integer.parseInt(OrgScale[j][2]));
			if (alters.getLength()==0){
				alter = xml.createElement("alter");
				step.getParentNode().insertBefore(alter, step.getNextSibling());
			}
			// An alter of 0 is written by removing the element, whether it was found or just
			// inserted after the step.
			if (i_alter==0) alter.getParentNode().removeChild(alter);
			else alter.appendChild(xml.createTextNode(String.valueOf(i_alter)));
			octave.removeChild(octave.getFirstChild());
			octave.appendChild(xml.createTextNode(DOctave));
			NodeList acces = ((Element)note).getElementsByTagName("accidental");
			// A single existing accidental is rewritten to match; none is added.
			if (acces.getLength()==1){
				Node acc = acces.item(0);
				if (acc.hasChildNodes()) acc.removeChild(acc.getFirstChild());
				acc.appendChild(xml.createTextNode(AccidentSym[i_alter+2]));
			}
		}
		
	}
	private final String AccidentSym[]={"double-flat","flat","natural","sharp","double-sharp"};
	
	/**
	 * Writes a cancelling signature of num naturals, one element each below 4, otherwise one
	 * element with the count in its name.
	 */
	private void SetNaturals(Node key, int num){
		// written as SetTranscribedKey writes sharps and flats
		if (num<4){
			for (int i=0; i<num; i++)
				AppendNode(key, "natural");
		}
		else
			AppendNode(key, "natural"+String.valueOf(num));
	}

	/**
	 * Fills key with num signs, negative for flats: below four as repeated flat or sharp elements,
	 * from four as one element such as sharp5; zero removes the key, and a null key is ignored.
	 */
	private void SetTranscribedKey(Node key,int num){
		if (key!=null){
			if (num==0) RmNode(key);
			else if (num<0){
				num=-num;
				if (num<4){
					for (int i=0; i<num; i++)
						AppendNode(key, "flat");
				}
				else{
					AppendNode(key, "flat"+String.valueOf(num));
				}					
			}
			else {
				if (num < 4){				
					for (int i=0; i<num; i++)
						AppendNode(key, "sharp");
				}
				else {
					AppendNode(key, "sharp"+String.valueOf(num));
				}					
			}
		}
	}
	
/**
 * Returns the signed sign count of key, flats negative, and removes the signs it read, in the
 * forms SetTranscribedKey writes. Naturals, no signs or a null key give 0.
 */
private int GetNumKeyFromNodeAndRemove(Node key){
	if (key!=null){
			//flat
			NodeList f_s = ((Element) key).getElementsByTagName("flat");
			if (f_s.getLength() != 0) {
				int num = -f_s.getLength();
				// i stays 0 and the live NodeList shrinks with each removal, so the loop removes
				// every flat.
				for (int i =0; i < f_s.getLength(); i--,i++)
					RmNode(f_s.item(i));
				return num;
			}
			f_s = ((Element) key).getElementsByTagName("flat4");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return -4;
			}
			f_s = ((Element) key).getElementsByTagName("flat5");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return -5;
			}
			f_s = ((Element) key).getElementsByTagName("flat6");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return -6;
			}
			f_s = ((Element) key).getElementsByTagName("flat7");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return -7;
			}
			//sharp
			f_s = ((Element) key).getElementsByTagName("sharp");
			if (f_s.getLength() != 0) {
				int num = f_s.getLength();
				// Removes every sharp in the same way as the flats above.
				for (int i =0; i < f_s.getLength(); i--,i++)
					RmNode(f_s.item(i));
				return num;
			}
			f_s = ((Element) key).getElementsByTagName("sharp4");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return 4;
			}
			f_s = ((Element) key).getElementsByTagName("sharp5");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return 5;
			}
			f_s = ((Element) key).getElementsByTagName("sharp6");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return 6;
			}
			f_s = ((Element) key).getElementsByTagName("sharp7");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return 7;
			}
			//natural
			f_s = ((Element) key).getElementsByTagName("natural");
			if (f_s.getLength() != 0) {
				f_s.getLength();
				for (int i =0; i < f_s.getLength(); i--,i++)
					RmNode(f_s.item(i));
				return 0;
			}
			f_s = ((Element) key).getElementsByTagName("natural4");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return 0;
			}
			f_s = ((Element) key).getElementsByTagName("natural5");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return 0;
			}
			f_s = ((Element) key).getElementsByTagName("natural6");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return 0;
			}
			f_s = ((Element) key).getElementsByTagName("natural7");
			if (f_s.getLength() != 0) {
				RmNode(f_s.item(0));
				return 0;
			}
		}
		return 0;
	}
	/**
	 * Null is ignored; a non-null node must have a parent.
	 */
	private void RmNode(Node node){
		if (node != null){
			node.getParentNode().removeChild(node);
		}
	}
	/**
	 * Appends an empty element with the given name to key, created in xml.
	 */
	private void AppendNode(Node key, String name){
		Node key_sign = xml.createElement(name);
		key.appendChild(key_sign);
	}
	

}
