/*
 * Marks runs of repeated chords in each melody so that their non-first notes can be abbreviated.
 * It writes an "abrr" attribute of "2" on the first chord of a run, "0" on the middle chords and
 * "1" on the last. For each measure it reads the key through AccidentalProcess. It then groups
 * consecutive chords in each melody, walking the melody with SlurProcess.getNextNodeInMelody;
 * chords share a group when no note lies between them and they have matching interval IDs. A
 * backward pass counts the chords of each group from its end, and a forward pass marks the runs
 * whose count reaches ChordAbbrev.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class CheckChordRepeatProcess {

	/**
	 * Refilled per measure from AccidentalProcess.CheckKey; only GetRelativePitch reads it,
	 * indexed by (step + 2) % 7.
	 */
	private int[] accID = new int[7];

	/**
	 * Radix for packing distances in checkChordIDRev: each slave note adds one base-128 digit.
	 */
	private static final int mul = 128;

	public void CheckChordRepeat(Document xmldoc, exec_paramter pa) {

		if (pa.abre_staccato == 0) return;

		if (pa.ChordAbbrev < 3) return;

		AccidentalProcess ap = new AccidentalProcess();

		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int p = 0; p < parts.getLength(); p++) {
			Element part = (Element) parts.item(p);
			NodeList measures = part.getElementsByTagName("measure");
			for (int m = 0; m < measures.getLength(); m++) {

				Node measure = measures.item(m);

				// ----- check key -----------------
				accID = ap.CheckKey(measure);

				// ------ check melody ------------
				NodeList melodies = ((Element) measure).getElementsByTagName("melody");
				for (int melodyIndex = 0; melodyIndex < melodies.getLength(); melodyIndex++) {
					Node melody = melodies.item(melodyIndex);

					NodeList chords = ((Element) melody).getElementsByTagName("chord");
					// The grouping below needs chords.item(0) to exist, so a melody without chords
					// is skipped.
					if (chords.getLength() == 0) continue;

					// chord_class : group id of each chord
					// chord_num : sequential number in group from the end
					int[] chord_class = new int[chords.getLength()];
					int[] chord_num = new int[chords.getLength()];

					for (int i = 0; i < chords.getLength(); i++) {
						chord_class[i] = 0;
						chord_num[i] = 0;
					}

					SlurProcess sp = new SlurProcess();

					// The first chord always opens group 1. The loop assigns the remaining chords
					// in document order and stops when the walk returns null or every chord has a
					// group.
					Node cur = chords.item(0);
					Node next = null;
					int grp_id = 1;
					boolean note = false;

					int ic = 0;
					chord_class[ic] = grp_id;
					ic = 1;

					while (ic < chords.getLength()
							&& (next = sp.getNextNodeInMelody(cur)) != null) {

						// An intervening note is only recorded here; it makes the next chord start
						// a new group without being compared.
						if (next.getNodeName().equals("note")) {
							note = true;
							cur = next;
							continue;
						}

						// a note in between or a different chord type starts a new group
						if (note || !isSameChordTypeRev(cur, next)) {
							grp_id++;
						}

						note = false;

						chord_class[ic] = grp_id;
						ic++;

						cur = next;
					}

					// Backward pass: num counts chords from the end of each group, so a group of
					// four chords gets 4, 3, 2, 1.
					int cur_gr = 0;
					int num = 1;

					for (int i = chords.getLength() - 1; i >= 0; i--) {
						int gr = chord_class[i];

						if (gr != cur_gr) {
							num = 1;
							cur_gr = gr;
						}

						// A chord with fingering on a slave note cuts the count. If the run it
						// opens already has ChordAbbrev chords, it keeps its count and the chord
						// before it restarts at 1. Otherwise it takes 1 and ends the run before
						// it.
						if (hasFingeringOnSlaveNote(chords.item(i))) {
							if (num >= pa.ChordAbbrev) {
								chord_num[i] = num;
								num = 1;
								continue;
							}
							num = 1;
						}

						chord_num[i] = num;
						num++;
					}

					// A count of ChordAbbrev or more opens a run. With ChordAbbrev 3 and counts 4,
					// 3, 2, 1, the chords get 2, 0, 0, 1, and the outer i++ resumes after the
					// chord with count 1.
					for (int i = 0; i < chords.getLength(); i++) {
						int n = chord_num[i];
						if (n >= pa.ChordAbbrev) {
							Node chord = chords.item(i);
							setAttributeInChode(chord, "2");
							i++;
							while (i < chords.getLength()) {
								chord = chords.item(i);
								n = chord_num[i];
								if (n == 1) break;
								setAttributeInChode(chord, "0");
								i++;
							}
							setAttributeInChode(chord, "1");
						}
					}
				}
			}
		}
	}

	/**
	 * Skips the first note, matching the slave notes checked for fingering.
	 */
	private void setAttributeInChode(Node chord, String att) {
		NodeList notes = ((Element) chord).getElementsByTagName("note");
		for (int i = 1; i < notes.getLength(); i++) {
			((Element) notes.item(i)).setAttribute("abrr", att);
		}
	}

	/**
	 * Chords match only with equal note counts and equal non-negative IDs.
	 */
	private boolean isSameChordTypeRev(Node chord1, Node chord2) {
		NodeList notes1 = ((Element) chord1).getElementsByTagName("note");
		NodeList notes2 = ((Element) chord2).getElementsByTagName("note");
		if (notes1.getLength() != notes2.getLength()) return false;
		int id1 = checkChordIDRev(notes1);
		int id2 = checkChordIDRev(notes2);
		if (id1 < 0) return false;
		if (id1 == id2) return true;
		return false;
	}

	/**
	 * check ID
	 * 
	 * @param notes
	 */
	private int checkChordIDRev(NodeList notes) {
		if (notes.getLength() == 0) return -1;

		// The first note is the reference and may carry an accidental. A later note with an
		// accidental, or any note that is a rest or lacks a step or octave, gives -1.
		int n1st = GetRelativePitch_1(notes.item(0), true);

		if (n1st < 0) return -1;

		int c_id = 0;

		for (int i = 1; i < notes.getLength(); i++) {
			int n2nd = GetRelativePitch_1(notes.item(i), false);
			if (n2nd < 0) return -1;
			// Example: C4, E4, G4 give positions 28, 30, 32, distances 2 and 4, and ID 2 * 128 + 4
			// = 260.
			c_id = c_id * mul;
			c_id += Math.abs(n2nd - n1st);
		}

		return c_id;
	}

	private static final int[] pitch_value_from_alph1 = { 5, 6, 0, 1, 2, 3,
			4 // A B C D E F G
	};

	/**
	 * Returns the step's diatonic position from C plus 7 * octave and ignores alter, so C4 is 28
	 * and B3 is 27. A missing text node raises NullPointerException, which yields -1.
	 */
	private int GetRelativePitch_1(Node note, boolean first_note) {

		NodeList rests = ((Element) note).getElementsByTagName("rest");
		if (rests.getLength() != 0) return -1;

		try {
			if (!first_note) {
				NodeList accs = ((Element) note).getElementsByTagName("accidental");
				if (accs.getLength() != 0) { return -1; }
			}

			NodeList steps = ((Element) note).getElementsByTagName("step");
			if (steps.getLength() == 0) return -1;
			NodeList octaves = ((Element) note).getElementsByTagName("octave");
			if (octaves.getLength() == 0) return -1;
			NodeList alters = ((Element) note).getElementsByTagName("alter");

			int step = steps.item(0).getFirstChild().getNodeValue().charAt(0)
					- 'A';
			int oct = Integer.parseInt(octaves.item(0).getFirstChild().getNodeValue());

			if (first_note) {
				return (pitch_value_from_alph1[step]) + 7 * oct;
			} else {
				return pitch_value_from_alph1[step] + 7 * oct;
			}
		} catch (NullPointerException e) {
			return -1;
		}
	}

	private static final int[] pitch_value_from_alph5 = { 27, 32, 2, 7, 12, 17, 22 // A B C D E F G
	};

	private int GetRelativePitch(Node note, boolean first_note) {

		NodeList rests = ((Element) note).getElementsByTagName("rest");
		if (rests.getLength() != 0) return -1;

		try {
			NodeList steps = ((Element) note).getElementsByTagName("step");
			if (steps.getLength() == 0) return -1;
			NodeList octaves = ((Element) note).getElementsByTagName("octave");
			if (octaves.getLength() == 0) return -1;
			NodeList alters = ((Element) note).getElementsByTagName("alter");
			int alter = 0;
			if (alters.getLength() != 0) {
				alter = Integer.parseInt(alters.item(0).getFirstChild().getNodeValue());
			}

			int step = steps.item(0).getFirstChild().getNodeValue().charAt(0)
					- 'A';
			int oct = Integer.parseInt(octaves.item(0).getFirstChild().getNodeValue());

			if (first_note) {
				return (pitch_value_from_alph5[step]) + 35 * oct;
			} else {
				return pitch_value_from_alph5[step] + 35 * oct + alter
						- accID[(step + 2) % 7];
			}
		} catch (NullPointerException e) {
			return -1;
		}
	}

	/**
	 * checks whether any slave note (a note other than the first) in the
	 * chord has fingering
	 * 
	 * @param chord
	 * @return
	 */
	private boolean hasFingeringOnSlaveNote(Node chord) {
		NodeList notes = ((Element) chord).getElementsByTagName("note");

		if (notes.getLength() < 0) return false;

		for (int i = 1; i < notes.getLength(); i++) {
			Element note = (Element) notes.item(i);
			NodeList fingerings = note.getElementsByTagName("fingering");
			if (fingerings.getLength() > 0) return true;
		}
		return false;
	}

}
