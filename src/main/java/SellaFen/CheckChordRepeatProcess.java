/*
 * Marks runs of repeated chords in each melody of a parsed score DOM with abrr attributes. Chords
 * are grouped in melody order by walking with SlurProcess.getNextNodeInMelody: a group continues
 * while chords follow each other directly and have the same note count and the same intervals from
 * their first note. Groups of at least ChordAbbrev chords get abrr "2" on their first chord, "0"
 * on the middle ones and "1" on the last. Nothing is done when abre_staccato is 0 or ChordAbbrev
 * is below 3.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class CheckChordRepeatProcess {

	/**
	 * Per-measure key data from AccidentalProcess.CheckKey, read by GetRelativePitch at index
	 * (step + 2) % 7.
	 */
	private int[] accID = new int[7];
	private static final int mul = 128;	
	
    public void CheckChordRepeat(Document xmldoc, exec_paramter pa){
    	 
    	 if(pa.abre_staccato == 0) return;
    	 if(pa.ChordAbbrev < 3) return;
    	 AccidentalProcess ap = new AccidentalProcess();
    	 
    	 NodeList parts=xmldoc.getElementsByTagName("part");
	
		for(int p_i=0;p_i<parts.getLength();p_i++){
			Node part=parts.item(p_i);
		
			NodeList measures=((Element) part).getElementsByTagName("measure");
		
			for(int m_i=0;m_i<measures.getLength();m_i++){
				Node measure=measures.item(m_i);
				

				accID = ap.CheckKey(measure);
			
				NodeList melodies=((Element) measure).getElementsByTagName("melody");
		
				for(int mele_i=0;mele_i<melodies.getLength();mele_i++){
					Node melody=melodies.item(mele_i);
					NodeList chords=((Element) melody).getElementsByTagName("chord");
					if(chords.getLength() == 0) continue;
					int[] chord_class = new int[chords.getLength()];
					int[] chord_num = new int[chords.getLength()];

					for(int i = 0; i < chords.getLength(); i++){
						chord_class[i] = 0;
						chord_num[i] = 0;
					}
					
					// group consecutive chords of the same type; a note in between starts a new group
					SlurProcess sp = new SlurProcess();
					Node cur = chords.item(0);
					Node next = null;
					int grp_id = 1;
					boolean note = false;
					int ic = 0;
					chord_class[ic] = grp_id;
					ic = 1;
					// The walk assumes chords are reached in the same order as in chords, so the
					// ic-th chord reached gets chord_class[ic]; a note seen in between sets note
					// so the next chord opens a new group.
					while(ic < chords.getLength()){
						next = sp.getNextNodeInMelody(cur);
						if(next == null) break;
						if(next.getNodeName().equals("note")){
							note = true;
							cur = next;
							continue;
						}
						if(note || !isSameChordTypeRev(cur, next)){
							grp_id++;
						}
						note = false;
						chord_class[ic] = grp_id;
						ic++;
						cur = next;
					}	

					// number of chords remaining in each group, counted from the end
					int cur_gr = 0;
					int num = 1;
					// Backward pass: chord_num holds how many chords of the same group remain from
					// this one on, e.g. a group of 4 gives 4, 3, 2, 1.
					for(int i = chords.getLength() - 1; i >= 0; i--){
						int gr = chord_class[i];
						if(gr != cur_gr){
							num = 1;
							cur_gr = gr;
						}
						chord_num[i] = num;
						num++;
					}
					for(int i = 0; i < chords.getLength(); i++){
						int n = chord_num[i];
						// Only a group's first chord can qualify, as it has the largest count.
						// Example with ChordAbbrev 3 and a group of 4: chord 0 gets "2", chords 1
						// and 2 get "0", chord 3 (count 1) ends the inner loop and gets "1", and
						// the outer i++ moves on to the next group.
						if(n >= pa.ChordAbbrev){
							Node chord = chords.item(i);
							setAttributeInChode(chord, "2");
							for(i++; i < chords.getLength(); i++){
								chord = chords.item(i);
								n = chord_num[i];
								if(n == 1) break;
								setAttributeInChode(chord, "0");
							}
							setAttributeInChode(chord, "1");
						}
					}
					

				}
			}
		}



    }


	/**
	 * Sets abrr on every note of the chord except the first, which is left untouched.
	 */
	private void setAttributeInChode(Node chord, String att){

		NodeList notes = ((Element) chord).getElementsByTagName("note");
		for(int i = 1; i < notes.getLength(); i++){
			((Element) notes.item(i)).setAttribute("abrr", att);
	}


	}
	/**
	 * True only for equal note counts and equal non-negative IDs from checkChordIDRev.
	 */
	private boolean isSameChordTypeRev(Node chord1, Node chord2){
		NodeList notes1 = ((Element) chord1).getElementsByTagName("note");
		NodeList notes2 = ((Element) chord2).getElementsByTagName("note");
		if(notes1.getLength() != notes2.getLength()) return false;
		int id1 = checkChordIDRev(notes1);
		int id2 = checkChordIDRev(notes2);
		if(id1 < 0) return false;
		if(id1 == id2) return true;
		return false;
	}


	/**
	 * Encodes the absolute distances of notes 2 to n from the first note as base-128 digits, or -1
	 * if any pitch can't be read. Example: C4, E4, G4 give pitches 28, 30 and 32, distances 2 and
	 * 4, and ID 2 * 128 + 4 = 260.
	 */
	private int checkChordIDRev(NodeList notes){

		if(notes.getLength() == 0) return -1;
		int n1st = GetRelativePitch_1(notes.item(0), true);
		if(n1st < 0) return -1;
		int c_id = 0;
		for(int i = 1; i < notes.getLength(); i++){
			int n2nd = GetRelativePitch_1(notes.item(i), false);
			if(n2nd < 0) return -1;
			c_id *= mul;
			c_id += Math.abs(n2nd - n1st);
		}
		return c_id;
	}

	private static final int[] pitch_value_from_alph1 = { 5, 6, 0, 1, 2, 3, 4 };

	/**
	 * Pitch is the table entry for the letter plus 7 per octave, so alter is not counted. Returns
	 * -1 for a rest, a missing or empty step or octave (through the caught NullPointerException),
	 * or, for non-first notes, any accidental element.
	 */
	private int GetRelativePitch_1(Node note, boolean first_note){

		NodeList rests=((Element) note).getElementsByTagName("rest");
		if(rests.getLength() != 0) return -1;
		try{
			if(!first_note){
				NodeList accs = ((Element) note).getElementsByTagName("accidental");
				if(accs.getLength() != 0) return -1;
			}

			NodeList steps=((Element) note).getElementsByTagName("step");
			if(steps.getLength() == 0) return -1;
			NodeList octaves=((Element) note).getElementsByTagName("octave");
			if(octaves.getLength() == 0) return -1;
			NodeList alters=((Element) note).getElementsByTagName("alter");

			int step = steps.item(0).getFirstChild().getNodeValue().charAt(0) - 'A';
			int oct = Integer.parseInt(octaves.item(0).getFirstChild().getNodeValue());

			if(first_note) return pitch_value_from_alph1[step] + 7 * oct;
			return pitch_value_from_alph1[step] + 7 * oct;
		}catch(NullPointerException e){
			return -1;
		}
	}

	private static final int[] pitch_value_from_alph5 = { 27, 32, 2, 7, 12, 17, 22 };

	/**
	 * Uses 35 per octave; for non-first notes it adds alter and subtracts the accID entry for the
	 * step.
	 */
	private int GetRelativePitch(Node note, boolean first_note){

		NodeList rests=((Element) note).getElementsByTagName("rest");
		if(rests.getLength() != 0) return -1;

		try{
			NodeList steps=((Element) note).getElementsByTagName("step");
			if(steps.getLength() == 0) return -1;
			NodeList octaves=((Element) note).getElementsByTagName("octave");
			if(octaves.getLength() == 0) return -1;
			NodeList alters=((Element) note).getElementsByTagName("alter");
			int alter = 0;
			if(alters.getLength() != 0) alter = Integer.parseInt(alters.item(0).getFirstChild().getNodeValue());

			int step = steps.item(0).getFirstChild().getNodeValue().charAt(0) - 'A';
			int oct = Integer.parseInt(octaves.item(0).getFirstChild().getNodeValue());

			if(first_note) return pitch_value_from_alph5[step] + 35 * oct;

			return pitch_value_from_alph5[step] + 35 * oct + alter - accID[(step + 2) % 7];
		}catch(NullPointerException e){
			return -1;
		}
	}





}
