/*
 * Rewrites a "hand" slur in a melody element whose two ends fall on different voices. The main
 * method first finds a hand slur-end on a note ending at the given end time, then a hand
 * slur-start on a note ending at some other time. It then moves the slur-end onto a note of
 * another voice that ends at that time. Next it retags the pair as a melody slur, converts it to
 * phrase marks, or spreads slur-next marks over every spanned note. The slur nodes and note
 * counters are instance fields shared by these steps, so the two checks must run before the move
 * and the classification.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class ReconstructSlurInterVoice {
	private Node slur_start = null;
	private Node slur_end = null;
	private Node note_end2 = null;
	int start_flg = 0;
	private String DStart="";
	Document xmldoc = null;
	private exec_paramter par;

	
	public ReconstructSlurInterVoice(Document xml, exec_paramter para) {
		xmldoc = xml;
		par = para;
	}

	/**
	 * The end check runs first because FindNodeToMove reads the voice of slur_end's note, and both
	 * checks reset their field so no earlier match survives. The st and para arguments are not
	 * read here.
	 */
	public void ReconstructSlurInterVoice(Node melody, int st, int ed, exec_paramter para) {
		if(!CheckSlurEndInterVoice(melody, st, ed)) return;
		if(!CheckSlurStartInterVoice(melody, st, ed)) return;
		// The move result is only printed in the log line at the end.
		boolean move = FindNodeToMove(melody, ed);
		
		
		// A slur-end already sitting on the start note keeps the pair as a melody slur.
		NodeList sl_es = ((Element)slur_start.getParentNode()).getElementsByTagName("slur-end");
		if(sl_es.getLength() != 0) {
			((Element)slur_start).setAttribute("type", "melody");
			((Element)slur_start).setAttribute("_b-code", "1111");
			((Element)slur_end).setAttribute("type", "melody");
			((Element)slur_end).setAttribute("_b-code", "11");
			return;
		}
		
		ClassifySlurType(melody);
		// Any slur mark on a note strictly between the two ends makes the pair a phrase. A new
		// slur-start-p takes the old start's place in the note, and the old start is removed.
		if(num_start + num_next + num_end > 0) {
			Node start_p = xmldoc.createElement("slur-start-p");
			((Element)start_p).setAttribute("type", "phrase");
			((Element)start_p).setAttribute("_b-code", "0630");
			slur_start.getParentNode().insertBefore(start_p, slur_start);
			slur_start.getParentNode().removeChild(slur_start);
			// The field is repointed so it no longer refers to the detached node.
			slur_start = start_p;
			((Element)slur_end).setAttribute("type", "phrase");
			((Element)slur_end).setAttribute("_b-code", "0360");
			return;
		}
		
		// The threshold is the last decimal digit of slur_reconst, and num_note counts both end
		// notes. For example, slur_reconst 24 gives 4, so a five-note span stays a melody slur and
		// a four-note span is filled.
		if(num_note > par.slur_reconst % 10) {
			((Element)slur_start).setAttribute("type", "melody");
			((Element)slur_start).setAttribute("_b-code", "1111");
			((Element)slur_end).setAttribute("type", "melody");
			((Element)slur_end).setAttribute("_b-code", "11");
			return;
		}
		
		FillOrdinalSlur(melody);
		
		System.out.println( "SSSSSSSSSS ReconstructSlurInterVoice SSSSSSSSSSS ("+slur_end.getParentNode()+"), moved = " + move);
	}

	private void FillOrdinalSlur (Node melody)
	{
		// The live note list is safe to walk while slur elements are added, because only non-note
		// children change. If the start note is not found, nothing is altered.
		NodeList notes = ((Element)melody).getElementsByTagName("note");
		Node note_start = slur_start.getParentNode();
		Node note_end = slur_end.getParentNode();
		
		int i = 0;
		for(i = 0; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			if(note.isSameNode(note_start))
				break;
		}
		if(i == notes.getLength()) return;
		
		// Inserting before the originals keeps each new mark at the old mark's position.
		note_start.insertBefore(CreatSlurNext(), slur_start);
		note_end.insertBefore(CreatSlurNext(), slur_end);
		num_note = 2;
		boolean stop = false;
		for(i = i + 1; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			if(note.isSameNode(note_end))
				break;
			note.appendChild(CreatSlurNext());
			
		}
		note_start.removeChild(slur_start);
		note_end.removeChild(slur_end);
		
	}
	
	private Node CreatSlurNext() {
		Node slur = xmldoc.createElement("slur-next");
		((Element)slur).setAttribute("_b-code", "11");
		((Element)slur).setAttribute("type", "melody");
		return slur;
	}
	
	private int num_start = 0;
	private int num_next = 0;
	private int num_end = 0;
	private int num_note = 0;
	/**
	 * Each call zeroes the counters, so they describe only the current slur pair.
	 */
	private void ClassifySlurType (Node melody)
	{
		num_start = 0;
		num_next = 0;
		num_end = 0;
		num_note = 0;
		
		NodeList notes = ((Element)melody).getElementsByTagName("note");
		Node note_start = slur_start.getParentNode();
		Node note_end = slur_end.getParentNode();
		
		int i = 0;
		for(i = 0; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			if(note.isSameNode(note_start))
				break;
		}
		// When the start note is not among the melody's notes, every count stays zero.
		if(i == notes.getLength()) return;
		
		// Starts at 1 for the start note and adds one for each later note up to and including the
		// end note. Marks are counted only on notes strictly between them.
		for(i = i + 1, num_note = 1; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			if(note.isSameNode(note_end)) {
				num_note ++;
				break;
			}
			num_note ++;
			
			NodeList start = ((Element)note).getElementsByTagName("slur-start");
			num_start += start.getLength();
			
			NodeList next = ((Element)note).getElementsByTagName("slur-next");
			num_next += next.getLength();
			
			NodeList end = ((Element)note).getElementsByTagName("slur-end");
			num_end += end.getLength();
		}
	}
	
	
	/**
	 * Takes the first note in document order whose end time text equals ed and whose first voice
	 * text differs from the voice of slur_end's current note. The slur-end is moved there.
	 */
	private boolean FindNodeToMove(Node melody, int ed)
	{
		NodeList notes = ((Element)melody).getElementsByTagName("note");
		String end = String.valueOf(ed);
		int i = 0;
		String node_end;
		NodeList voices = ((Element)slur_end.getParentNode()).getElementsByTagName("voice");
		String end_v = voices.item(0).getFirstChild().getNodeValue();
		for(i=0;i<notes.getLength();i++) {
			Node note = notes.item(i);
			node_end = GetDurEnd(note);
			if(node_end.equals(end) ) {
				voices = ((Element)note).getElementsByTagName("voice");
				if(!voices.item(0).getFirstChild().getNodeValue().equals(end_v) ) {
					note_end2 = note;
					slur_end.getParentNode().removeChild(slur_end);
					note_end2.appendChild(slur_end);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Picks the first hand slur-start whose note or chord ends at a time other than ed.
	 */
	private  boolean CheckSlurStartInterVoice(Node melody, int st, int ed) {
		slur_start = null;
		NodeList slur_starts = ((Element)melody).getElementsByTagName("slur-start");
		for(int i = 0; i < slur_starts.getLength(); i ++){
			Node slur = slur_starts.item(i);
			String type = ((Element)slur).getAttribute("type");
			if(type.equals("hand") ) {
				String DEnd = GetDurEnd(slur);
				if(!DEnd.equals(String.valueOf(ed))) {
					slur_start = slur;
					return true;
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Picks the first hand slur-end whose note or chord end text equals ed; for example, ed 480
	 * matches "480" but not "0480".
	 */
	private boolean CheckSlurEndInterVoice(Node melody, int st, int ed) {
		slur_end = null;
		NodeList slur_ends = ((Element)melody).getElementsByTagName("slur-end");
		for(int i = 0; i < slur_ends.getLength(); i ++){
			Node slur = slur_ends.item(i);
			String type = ((Element)slur).getAttribute("type");
			if(type.equals("hand") ) {
				String DEnd = GetDurEnd(slur);
				if(DEnd.equals(String.valueOf(ed))) {
					slur_end = slur;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Caps how many nodes GetDurEnd climbs, counting the starting node.
	 */
	private int num = 6;

	// Walks up to the enclosing note (or its chord) and returns its "_d-end" attribute
	private String GetDurEnd(Node slur)
	{
		// Called with a note, the loop stops at once, so a note inside a chord reports the chord's
		// times.
		Node note_chord = slur;
		int i = 0;
		for(i =0; i < num; i++) {
			if(note_chord.getNodeName().equals("note")){
				break;
			}
			note_chord = note_chord.getParentNode();
		}
		// Returning "" makes every caller's comparison with String.valueOf(ed) fail.
		if(i == num) return "";
		Node chord = note_chord.getParentNode();
		if(chord.getNodeName().equals("chord")) {
			note_chord = chord;
		}
		// The start time is stored as a side effect that the other methods here do not read.
		DStart = ((Element)note_chord).getAttribute("_d-start");
		return((Element)note_chord).getAttribute("_d-end");
	}
	
}
