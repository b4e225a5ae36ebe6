/*
 * Rewrites one "hand" slur in a melody: it may move the slur's end onto a note of another voice
 * ending at the given time, then relabels the slur as a melody slur, a phrase slur, or a chain of
 * slur-next marks. The public method finds the slur-end and slur-start by the _d-end of their
 * enclosing note or chord (via GetDurEnd), tries the move, then picks the outcome from the counts
 * that ClassifySlurType leaves in fields. Found nodes and counters are fields, so each call
 * overwrites what the last call found.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class ReconstructSlurInterVoice {
	/**
	 * Both hold the marks chosen by the Check methods; FindNodeToMove, the relabelling steps and
	 * FillOrdinalSlur all read them, and the phrase branch swaps slur_start for the new element.
	 */
	private Node slur_start = null;
	private Node slur_end = null;
	/**
	 * Records the note that received the slur end when FindNodeToMove moves it.
	 */
	private Node note_end2 = null;
	int start_flg = 0;
	private String DStart = "";
	Document xmldoc = null;
	private exec_paramter par;

	/**
	 * The document is used only to create the replacement elements; the parameter object supplies
	 * the slur_reconst limit.
	 */
	public ReconstructSlurInterVoice(Document xml, exec_paramter para) {
		xmldoc = xml;
		par = para;
	}

	public void ReconstructSlurInterVoice(Node melody, int st, int ed,
			exec_paramter para) {

		// The end is looked up first because the start test and FindNodeToMove both depend on
		// slur_end being set.
		if (!CheckSlurEndInterVoice(melody, st, ed))
			return;
		if (!CheckSlurStartInterVoice(melody, st, ed))
			return;
		boolean move = FindNodeToMove(melody, ed);
		// If the start note already holds a slur-end (which may be the one just moved), both marks
		// become melody slurs and no counting is done.
		NodeList sl_es = ((Element) slur_start.getParentNode())
				.getElementsByTagName("slur-end");
		if (sl_es.getLength() != 0) {
			((Element) slur_start).setAttribute("type", "melody");
			((Element) slur_start).setAttribute("_b-code", "1111");
			((Element) slur_end).setAttribute("type", "melody");
			((Element) slur_end).setAttribute("_b-code", "11");
			return;
		}
		ClassifySlurType(melody);
		// Other slurs inside the range: turn this one into a phrase slur
		if (num_start + num_next + num_end > 0) {
			Node start_p = xmldoc.createElement("slur-start-p");
			((Element) start_p).setAttribute("type", "phrase");
			((Element) start_p).setAttribute("_b-code", "0630");
			// Inserting before removing keeps the new slur-start-p at the old mark's position
			// among the note's children.
			slur_start.getParentNode().insertBefore(start_p, slur_start);
			slur_start.getParentNode().removeChild(slur_start);
			slur_start = start_p;
			((Element) slur_end).setAttribute("type", "phrase");
			((Element) slur_end).setAttribute("_b-code", "0360");
			return;
		}
		// Only the last decimal digit of slur_reconst is the limit: with 25 the limit is 5, so a
		// span of 6 notes stays one melody slur and a span of 5 is split into slur-next marks.
		if (num_note > par.slur_reconst % 10) {
			((Element) slur_start).setAttribute("type", "melody");
			((Element) slur_start).setAttribute("_b-code", "1111");
			((Element) slur_end).setAttribute("type", "melody");
			((Element) slur_end).setAttribute("_b-code", "11");
			return;
		}
		FillOrdinalSlur(melody);

		System.out
				.println("SSSSSSSSSS ReconstructSlurInterVoice SSSSSSSSSSS ("
						+ slur_end.getParentNode() + "), moved = " + move);
	};

	// Replaces the slur by a slur-next mark on every note it covers
	private void FillOrdinalSlur(Node melody) {
		NodeList notes = ((Element) melody).getElementsByTagName("note");
		Node note_start = slur_start.getParentNode();
		Node note_end = slur_end.getParentNode();
		int i = 0;
		for (i = 0; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			if (note.isSameNode(note_start))
				break;
		}
		if (i == notes.getLength())
			return;
		// Each slur-next goes directly before the mark it replaces, so it takes that mark's place
		// once the marks are removed below.
		note_start.insertBefore(CreatSlurNext(), slur_start);
		note_end.insertBefore(CreatSlurNext(), slur_end);
		// The outer notes get the first two marks; the loop below adds one per note in between.
		num_note = 2;
		boolean stop = false;
		// If the end note never turns up after the start, every later note in the melody gets a
		// mark.
		for (i = i + 1; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			if (note.isSameNode(note_end))
				break;
			note.appendChild(CreatSlurNext());
		}

		note_start.removeChild(slur_start);
		note_end.removeChild(slur_end);

	}

	private Node CreatSlurNext() {
		Node slur = xmldoc.createElement("slur-next");
		((Element) slur).setAttribute("_b-code", "11");
		((Element) slur).setAttribute("type", "melody");
		return slur;
	}

	/**
	 * Set by ClassifySlurType and read by the public method; FillOrdinalSlur overwrites num_note.
	 */
	private int num_start = 0, num_next = 0, num_end = 0, num_note = 0;

	// Counts the notes and the slur marks between the slur start and end
	private void ClassifySlurType(Node melody) {
		num_start = 0;
		num_next = 0;
		num_end = 0;
		num_note = 0;
		NodeList notes = ((Element) melody).getElementsByTagName("note");
		Node note_start = slur_start.getParentNode();
		Node note_end = slur_end.getParentNode();
		int i = 0;
		for (i = 0; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			if (note.isSameNode(note_start))
				break;
		}
		if (i == notes.getLength())
			return;
		// num_note ends as 0 if the start note is not in the melody, otherwise as the number of
		// notes from the start note up to and including the end note (or to the last note).
		i = i + 1;
		num_note = 1;
		// Slur marks are counted only on the notes strictly between the start and end notes, not
		// on those two notes.
		for (; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			num_note++;
			if (note.isSameNode(note_end)) {
				break;
			} else {
				NodeList start = ((Element) note)
						.getElementsByTagName("slur-start");
				num_start = num_start + start.getLength();
				NodeList next = ((Element) note)
						.getElementsByTagName("slur-next");
				num_next = num_next + next.getLength();
				NodeList end = ((Element) note).getElementsByTagName("slur-end");
				num_end = num_end + end.getLength();
			}
		}
	}

	// Moves the slur end to a note of another voice ending at the same time
	private boolean FindNodeToMove(Node melody, int ed) {
		NodeList notes = ((Element) melody).getElementsByTagName("note");
		String end = String.valueOf(ed);
		int i = 0;
		NodeList voices = ((Element) slur_end.getParentNode())
				.getElementsByTagName("voice");
		// The voice is the text of the first voice element found under the end note.
		String end_v = voices.item(0).getFirstChild().getNodeValue();
		for (i = 0; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			String node_end = GetDurEnd(note);
			// String.valueOf(ed) is never empty, so notes lacking _d-end (for which getAttribute
			// gives "") never match.
			if (node_end.equals(end)) {
				voices = ((Element) note).getElementsByTagName("voice");
				// The first note in document order that ends at ed in a different voice wins.
				if (!voices.item(0).getFirstChild().getNodeValue()
						.equals(end_v)) {
					note_end2 = note;
					slur_end.getParentNode().removeChild(slur_end);
					note_end2.appendChild(slur_end);
					return true;
				}
			}
		}
		return false;

	}

	private boolean CheckSlurStartInterVoice(Node melody, int st, int ed) {
		slur_start = null;
		NodeList slur_starts = ((Element) melody)
				.getElementsByTagName("slur-start");
		for (int i = 0; i < slur_starts.getLength(); i++) {
			Node slur = slur_starts.item(i);
			String type = ((Element) slur).getAttribute("type");
			if (type.equals("hand")) {
				String DEnd = GetDurEnd(slur);
				// The start must be on a note or chord not ending at ed, so it lies before the
				// slur's end in time; the first match is taken.
				if (!DEnd.equals(String.valueOf(ed))) {
					slur_start = slur;
					return true;
				}
			}

		}
		return false;
	}

	private boolean CheckSlurEndInterVoice(Node melody, int st, int ed) {
		slur_end = null;
		NodeList slur_ends = ((Element) melody)
				.getElementsByTagName("slur-end");
		for (int i = 0; i < slur_ends.getLength(); i++) {
			Node slur = slur_ends.item(i);
			String type = ((Element) slur).getAttribute("type");
			if (type.equals("hand")) {
				String DEnd = GetDurEnd(slur);
				// Only a "hand" slur-end whose note or chord ends exactly at ed qualifies.
				if (DEnd.equals(String.valueOf(ed))) {
					slur_end = slur;
					return true;
				}
			}

		}
		return false;
	}

	private int num = 6;

	// Returns the _d-end of the enclosing note (or its chord), "" if none is found
	private String GetDurEnd(Node slur) {
		Node note_chord = slur;
		int i = 0;
		// Checks the slur itself and up to five ancestors for a note; if none is found, the caller
		// gets "".
		for (i = 0; i < num; i++) {
			if (note_chord.getNodeName().equals("note"))
				break;
			else
				note_chord = note_chord.getParentNode();
		}
		if (i == num)
			return "";
		Node chord = note_chord.getParentNode();
		// A note inside a chord takes its timing from the chord element.
		if (chord.getNodeName().equals("chord")) {
			note_chord = chord;
		}
		// Records the start time as a side effect of every lookup.
		DStart = ((Element) note_chord).getAttribute("_d-start");
		return ((Element) note_chord).getAttribute("_d-end");
	}
}
