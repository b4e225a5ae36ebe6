/*
 * Builds chord elements from notes flagged with a chord child, measure by measure across the whole
 * document, and computes a descending pitch order for every chord. It has no part tracking and no
 * error handling, so any DOM or parse exception reaches the caller, and the chord elements it
 * builds get no timing or count attributes. Each replace call creates a fresh stack, which
 * replaceChord shares.
 */
package TorteVo;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Chord_1{
	private Document doc=null;
	private Stack<Node> stack=null;

	public Chord_1(Document doc){
		this.doc=doc;
	}

		/**
		 * Measures are taken from the root regardless of part, and the chord scan after each
		 * measure covers the whole document, so the chords of earlier measures are visited again
		 * on every later measure.
		 */
		void replace(){
			//NoteがChordであるかを判定
				stack = new Stack<Node>();
				Node root = doc.getDocumentElement();
				NodeList measures = ((Element)root).getElementsByTagName("measure");
				for(int ii=0; ii<measures.getLength(); ii++){
					NodeList notes = ((Element)measures.item(ii)).getElementsByTagName("note");
					Node[] note_array = new Node[notes.getLength()];
					for(int i=0; i<notes.getLength(); i++){
						note_array[i] = notes.item(i);
					}
					// Backward walk: chord-flagged notes are stacked until the unflagged note that
					// heads them is reached.
					for(int i=note_array.length-1; i>=0; i--){
						replaceChord(note_array[i]);
					}
					NodeList chords = ((Element)root).getElementsByTagName("chord");
					Node[] chord_array = new Node[chords.getLength()];
					for(int i=0; i<chords.getLength(); i++){
						chord_array[i] = chords.item(i);
					}
					for(int i=0; i<chord_array.length; i++){
						sortNoteInDescending(chord_array[i]);
					}
				}
		}
		/**
		 * Stacks a note whose chord marker it removes. An unflagged note reached while the stack
		 * is non-empty is pushed too, and a new chord element inserted before it receives all
		 * stacked notes: first the head, since it was pushed last, then the others in document
		 * order.
		 */
		void replaceChord(Node note){
			NodeList note_children = note.getChildNodes();
			if(((Element)note_children).getElementsByTagName("chord").getLength()!=0){
				stack.push(note);
				note.removeChild(((Element)note_children).getElementsByTagName("chord").item(0));
			}else if(((Element)note_children).getElementsByTagName("chord").getLength()==0 && !stack.empty()){
				stack.push(note);
				Node chord = doc.createElement("chord");
				note.getParentNode().insertBefore(chord, note);
				while(stack.empty()!=true){
					chord.appendChild(stack.pop());
				}
			}
		}
		/**
		 * Collects the chord's pitches with octave and step numbers (C..B as 1..7, any other step
		 * as 0) and sorts the local arrays lowest first, by octave and then by step. Each step
		 * gets a temporary scale_number attribute that is removed again at the end.
		 */
		void sortNoteInAscending(Node chord){
			//pitchノードの調査
			NodeList pitches = ((Element)chord).getElementsByTagName("pitch");
			Node[] pitch_array = new Node[pitches.getLength()];
			for(int i=0; i<pitches.getLength(); i++){
				pitch_array[i] = pitches.item(i);
			}
			Node pitch_child;
			int[] octave_array = new int[pitch_array.length];
			int[] step_array = new int[pitch_array.length];
			String[] scale = {"C","D","E","F","G","A","B"};

			for(int i=0; i<pitch_array.length; i++){
				NodeList pitch_children = pitch_array[i].getChildNodes();
				for(int j=0; j<pitch_children.getLength(); j++){
					pitch_child = pitch_children.item(j);
					if(pitch_child.getNodeName().equals("step")){
						for(int k=0; k<scale.length; k++){
							if(pitch_child.getFirstChild().getNodeValue().equals(scale[k])){
								((Element)pitch_child).setAttribute("scale_number", String.valueOf(k+1));
								step_array[i] = k+1;
							}
						}
					}
					if(pitch_child.getNodeName().equals("octave")){
						octave_array[i] = Integer.parseInt(pitch_child.getFirstChild().getNodeValue());
					}
				}
			}

			Node tmp_pitch;
			int tmp_octave;
			int tmp_step;
			// Each lower j is swapped into slot i at once, so slot i ends as the minimum; e.g.
			// octaves 4,3 put the octave-3 pitch first.
			for(int i=0; i<pitch_array.length-1; i++){
				int min=i;
				for(int j=i+1; j<pitch_array.length; j++){
					if(octave_array[j]<octave_array[i]){
						min=j;
						tmp_pitch = pitch_array[min];
						pitch_array[min] = pitch_array[i];
						pitch_array[i] = tmp_pitch;
						tmp_octave = octave_array[min];
						octave_array[min] = octave_array[i];
						octave_array[i] = tmp_octave;
						tmp_step = step_array[min];
						step_array[min] = step_array[i];
						step_array[i] = tmp_step;
					}else if(octave_array[j] == octave_array[i]){
						if(step_array[j] < step_array[i]){
							min = j;
							tmp_pitch = pitch_array[min];
							pitch_array[min] = pitch_array[i];
							pitch_array[i] = tmp_pitch;
							tmp_octave = octave_array[min];
							octave_array[min] = octave_array[i];
							octave_array[i] = tmp_octave;
							tmp_step = step_array[min];
							step_array[min] = step_array[i];
							step_array[i] = tmp_step;
						}
					}
				}
			}
			for(int i=0; i<pitch_array.length; i++){
				NodeList pitch_children = pitch_array[i].getChildNodes();
				for(int j=0; j<pitch_children.getLength(); j++){
					pitch_child = pitch_children.item(j);
					if(pitch_child.getNodeName().equals("step")){
						((Element)pitch_child).removeAttribute("scale_number");
					}
				}
			}
			for(int i=0; i<pitch_array.length; i++){
			}
		}
		/**
		 * Same scan as sortNoteInAscending but sorted highest first; e.g. D4, D5, A4 (octaves
		 * 4,5,4, steps 2,2,6) become D5, A4, D4 in the arrays.
		 */
		void sortNoteInDescending(Node chord){
			//pitchノードの調査
			NodeList pitches = ((Element)chord).getElementsByTagName("pitch");
			Node[] pitch_array = new Node[pitches.getLength()];
			for(int i=0; i<pitches.getLength(); i++){
				pitch_array[i] = pitches.item(i);
			}
			Node pitch_child;
			int[] octave_array = new int[pitch_array.length];
			int[] step_array = new int[pitch_array.length];
			String[] scale = {"C","D","E","F","G","A","B"};

			for(int i=0; i<pitch_array.length; i++){
				NodeList pitch_children = pitch_array[i].getChildNodes();
				for(int j=0; j<pitch_children.getLength(); j++){
					pitch_child = pitch_children.item(j);
					if(pitch_child.getNodeName().equals("step")){
						for(int k=0; k<scale.length; k++){
							if(pitch_child.getFirstChild().getNodeValue().equals(scale[k])){
								((Element)pitch_child).setAttribute("scale_number", String.valueOf(k+1));
								step_array[i] = k+1;
							}
						}
					}
					if(pitch_child.getNodeName().equals("octave")){
						octave_array[i] = Integer.parseInt(pitch_child.getFirstChild().getNodeValue());
					}
				}
			}

			Node tmp_pitch;
			int tmp_octave;
			int tmp_step;
			for(int i=0; i<pitch_array.length-1; i++){
				int max=i;
				for(int j=i+1; j<pitch_array.length; j++){
					if(octave_array[j] > octave_array[i]){
						max=j;
						tmp_pitch = pitch_array[max];
						pitch_array[max] = pitch_array[i];
						pitch_array[i] = tmp_pitch;
						tmp_octave = octave_array[max];
						octave_array[max] = octave_array[i];
						octave_array[i] = tmp_octave;
						tmp_step = step_array[max];
						step_array[max] = step_array[i];
						step_array[i] = tmp_step;
					}else if(octave_array[j] == octave_array[i]){
						if(step_array[j] > step_array[i]){
							max = j;
							tmp_pitch = pitch_array[max];
							pitch_array[max] = pitch_array[i];
							pitch_array[i] = tmp_pitch;
							tmp_octave = octave_array[max];
							octave_array[max] = octave_array[i];
							octave_array[i] = tmp_octave;
							tmp_step = step_array[max];
							step_array[max] = step_array[i];
							step_array[i] = tmp_step;
						}
					}
				}
			}
			// scale_number is removed again, so the attribute exists only during the scan.
			for(int i=0; i<pitch_array.length; i++){
				NodeList pitch_children = pitch_array[i].getChildNodes();
				for(int j=0; j<pitch_children.getLength(); j++){
					pitch_child = pitch_children.item(j);
					if(pitch_child.getNodeName().equals("step")){
						((Element)pitch_child).removeAttribute("scale_number");
					}
				}
			}
			for(int i=0; i<pitch_array.length; i++){
			}
		}
}
