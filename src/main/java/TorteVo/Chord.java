/*
 * Groups consecutive notes that carry a chord child into a new chord element, then reorders each
 * chord's notes by pitch according to the score-part settings. It can also move beam,
 * octave-shift, dynamics, slur and endo markers onto a chord's first or last note. replace must
 * run before the other methods, because sortNote, sort and the moving methods work on chord
 * elements that only replaceChord creates. Every method edits the shared Document in place.
 * Failures are caught per phase, reported through ErrorMessage with the part id and measure number
 * held in i_part and i_measure, and flagged by setting SystemCode.ExecCode to 1.
 */
package TorteVo;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;
import java.util.Stack;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Chord{

	private Document doc=null;
	/**
	 * Notes collected by replaceChord while a measure is walked backwards. The stack is created
	 * once and replace never resets it, so anything still on it when a measure's walk ends is
	 * still there for the next measure.
	 */
	private Stack<Node> stack=null;
	private PrintWriter ppw;
	/**
	 * Part id and measure number of the last element visited, used only to label warnings;
	 * sortNote, sort and replaceforFisrtNote report whatever values the last traversal left here.
	 */
	private String i_part;
	private String i_measure;

	public Chord(Document doc,PrintWriter pw){
		this.doc=doc;
		this.ppw=pw;
		i_part="";
		i_measure="";
		stack = new Stack<Node>();
	}

		/**
		 * Runs two phases, each in its own try so that a failure while grouping still lets sorting
		 * run: first it builds chord elements for every part and measure, then it sorts chord
		 * notes for score-parts that declare sub-parts.
		 */
		void replace(){
			//NoteがChordであるかを判定
			i_part="";
			i_measure="";
			try{
				Node root = doc.getDocumentElement();
				NodeList parts = ((Element)root).getElementsByTagName("part");
				for(int iii=0; iii<parts.getLength(); iii++){
					i_part=((Element)parts.item(iii)).getAttribute("id");
					NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
					for(int ii=0; ii<measures.getLength(); ii++){
						i_measure=((Element)measures.item(ii)).getAttribute("number");
						NodeList notes = ((Element)measures.item(ii)).getElementsByTagName("note");
						// Copies the live NodeList into an array so the loop visits a fixed set of
						// notes while replaceChord moves them into new chord elements.
						Node[] note_array = new Node[notes.getLength()];
						for(int i=0; i<notes.getLength(); i++){
							note_array[i] = notes.item(i);
						}
						// Walks backwards so that chord-flagged notes are stacked before the note
						// that starts their chord is reached; e.g. notes A, B(chord), C(chord)
						// push C, then B, and A then closes the group as chord[A, B, C].
						for(int i=note_array.length-1; i>=0; i--){
							replaceChord(note_array[i]);
						}
					}
				}
			}catch(Exception e){
				//エラーパターン（１回目）
				ErrorMessage.putMessage(
					"W00001",1,
					"Part No.",i_part,
					"Measure No.",i_measure
					);
				SystemCode.ExecCode=1;
			}

			//音符をソート
			try{
				Node root = doc.getDocumentElement();
				NodeList parts = ((Element)root).getElementsByTagName("part");
				Node[] part_array = new Node[parts.getLength()];
				for(int i=0; i<parts.getLength(); i++){
					part_array[i] = parts.item(i);
				}
				Node part = null;
				// Score-parts are separate from the part elements, so each one is matched to its
				// part by comparing the id attributes.
				NodeList score_parts = ((Element)root).getElementsByTagName("score-part");
				Node[] score_part_array = new Node[score_parts.getLength()];
				for(int i=0; i<score_parts.getLength(); i++){
					score_part_array[i] = score_parts.item(i);
				}
				for(int i=0; i<score_part_array.length; i++){
					NodeList sub_parts = ((Element)score_part_array[i]).getElementsByTagName("sub-part");
					if(sub_parts.getLength()>0){
						for(int j=0; j<part_array.length; j++){
							if(part_array[j].getAttributes().getNamedItem("id").getNodeValue().equals(score_part_array[i].getAttributes().getNamedItem("id").getNodeValue())){
								part = part_array[j];
								break;
							}
						}
						Node[] sub_part_array = new Node[sub_parts.getLength()];
						for(int j=0; j<sub_parts.getLength(); j++){
							sub_part_array[j] = sub_parts.item(j);
						}
						for(int j=0; j<sub_part_array.length; j++){
							// Each sub-part is applied in turn, so if two sub-parts name the same
							// staff, both sort it and the later chord-order decides the final
							// order.
							sortNote(part, sub_part_array[j]);
						}
					}
				}
			}catch(Exception e){
				//エラーパターン（２回目）
				ErrorMessage.putMessage(
					"W00002",2
					);
				SystemCode.ExecCode=1;
			}
		}
		/**
		 * Handles one note of the backward walk. A note carrying a chord marker is stacked and its
		 * marker removed. The first unmarked note reached while the stack holds notes becomes the
		 * chord head, and a new chord element inserted before it takes the head followed by all
		 * stacked notes. An unmarked note with an empty stack is left alone. Returns 0, or 1 after
		 * reporting an exception; replace ignores the result.
		 */
		int replaceChord(Node note){
			int val=0;
			try{
				NodeList note_children = note.getChildNodes();
				if(((Element)note_children).getElementsByTagName("chord").getLength()!=0){
					stack.push(note);
					// Only the first matching chord descendant is removed; from here on,
					// membership is expressed by the enclosing chord element.
					note.removeChild(((Element)note_children).getElementsByTagName("chord").item(0));
				}else if(((Element)note_children).getElementsByTagName("chord").getLength()==0 && !stack.empty()){
					stack.push(note);
					Node chord = doc.createElement("chord");
					// Inserted before the head note so the chord takes that note's place in the
					// measure before the notes are moved into it.
					note.getParentNode().insertBefore(chord, note);
					// Pops the head that was just pushed, so it becomes the chord's first child
					// and its _d-start and _d-end timing attributes are copied to the chord.
					Node note0 = stack.pop();
					((Element)chord).setAttribute("_d-start", ((Element)note0).getAttribute("_d-start"));
					((Element)chord).setAttribute("_d-end", ((Element)note0).getAttribute("_d-end"));
					chord.appendChild(note0);
					int c_num=1;
					// Stacked followers pop in document order because they were pushed
					// last-to-first; c_num ends as the note count, e.g. 3 for a head plus two
					// flagged notes.
					while(stack.empty()!=true){
						chord.appendChild(stack.pop());
						c_num++;
					}
					((Element)chord).setAttribute("_c-num", Integer.toString(c_num));
				}
				return val;
			}catch(Exception e){
				//エラーパターン（３回目）
			
				ErrorMessage.putMessage(
					"W00001",2,
					"Part No.",i_part,
					"Measure No.",i_measure
					);
				SystemCode.ExecCode=1;
				return 1;
			}

		}
		/**
		 * Reads the sub-part's sub-part-name and chord-order text, with defaults of staff 1 and
		 * bottom. right-hand gives staff 1 and left-hand gives staff 2. It then sorts every chord
		 * inside each hand element of the part whose _staff attribute equals that staff number.
		 * Any other name or order text keeps the default or an earlier value.
		 */
		void sortNote(Node part, Node sub_part){
			try{
				int sub_part_name_num=1;
				int chord_order_num=2;
				NodeList sub_part_children = sub_part.getChildNodes();
				Node sub_part_child;
				for(int i=0; i<sub_part_children.getLength(); i++){
					sub_part_child = sub_part_children.item(i);
					if(sub_part_child.getNodeName().equals("sub-part-name")){
						// getFirstChild expects the element's text as its first child; an empty
						// element yields null, and the resulting exception is reported as W00001
						// with code 3.
						if(sub_part_child.getFirstChild().getNodeValue().equals("right-hand")){
							sub_part_name_num=1;
						}
						if(sub_part_child.getFirstChild().getNodeValue().equals("left-hand")){
							sub_part_name_num=2;
						}
					}else if(sub_part_child.getNodeName().equals("chord-order")){
						if(sub_part_child.getFirstChild().getNodeValue().equals("top")){
							chord_order_num=1;
						}else if(sub_part_child.getFirstChild().getNodeValue().equals("bottom")){
							chord_order_num=2;
						}
					}
				}
				NodeList measures = ((Element)part).getElementsByTagName("measure");
				for(int ii=0; ii<measures.getLength(); ii++){
					NodeList hands = ((Element)measures.item(ii)).getElementsByTagName("hand");
					Node[] hand_array = new Node[hands.getLength()];
					for(int j=0; j<hands.getLength(); j++){
						hand_array[j] = hands.item(j);
					}
					for(int j=0; j<hand_array.length; j++){
						// _staff must parse as an integer; a missing attribute or a non-numeric
						// value ends the whole sortNote call through the catch.
						if(Integer.parseInt(hand_array[j].getAttributes().getNamedItem("_staff").getNodeValue())==sub_part_name_num){
							NodeList chords = ((Element)hand_array[j]).getElementsByTagName("chord");
							Node[] chord_array = new Node[chords.getLength()];
							for(int k=0; k<chords.getLength(); k++){
								chord_array[k] = chords.item(k);
							}
							// top means highest pitch first, so it maps to sort flag 2
							// (descending); bottom maps to flag 1 (ascending).
							switch(chord_order_num){
								case 1:
									for(int k=0; k<chord_array.length; k++){
										sort(chord_array[k], 2);
									}
									break;
								case 2:
									for(int k=0; k<chord_array.length; k++){
										sort(chord_array[k], 1);
									}
									break;
								default:
									break;
							}
						}
					}
				}
			}catch(Exception e){
				//エラーパターン（４回目）
				
				ErrorMessage.putMessage(
					"W00001",3,
					"Part No.",i_part,
					"Measure No.",i_measure
					);
				SystemCode.ExecCode=1;
			}
		}
		/**
		 * Orders the notes of one chord by pitch: octave first, then the step letters C to B as 1
		 * to 7. Flag 1 sorts ascending and flag 2 descending; any other flag keeps the found order
		 * but still re-appends the notes. The result is applied by moving each pitch's parent note
		 * to the end of that note's parent, in sorted order.
		 */
		void sort(Node chord, int flag){
			//pitchノードの調査
			try{
				NodeList pitches = ((Element)chord).getElementsByTagName("pitch");
				Node[] pitch_array = new Node[pitches.getLength()];
				for(int i=0; i<pitches.getLength(); i++){
					pitch_array[i] = pitches.item(i);
				}
				Node pitch_child;
				int[] octave_array = new int[pitch_array.length];
				int[] step_array = new int[pitch_array.length];
				String[] scale = {"C","D","E","F","G","A","B"};

				// A step outside C..B keeps the value 0, and a pitch without an octave keeps
				// octave 0, so both sort as lowest; alter is not read, so C and C-sharp in the
				// same octave compare equal.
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
				switch(flag){
					case 1://低い音から順
						// Each j that is lower than the current occupant of slot i is swapped in
						// at once, so after the inner loop slot i holds the lowest remaining
						// pitch. E.g. E4, C5, G4 gives octaves 4,5,4 and steps 3,1,5: slot 0 keeps
						// E4, then G4 swaps with C5, giving E4, G4, C5.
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
						break;
					case 2://高い音から順
						// Mirror of the ascending pass with the comparisons reversed; the same E4,
						// C5, G4 becomes C5, G4, E4.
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
						break;
					default:
						break;
				}
				for(int i=0; i<pitch_array.length; i++){
					// appendChild moves an existing node, so re-appending each note in sorted
					// order leaves the notes as the parent's last children in that order, with any
					// other children ahead of them.
					pitch_array[i].getParentNode().getParentNode().appendChild(pitch_array[i].getParentNode());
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
			}catch(Exception e){
				//エラーパターン（５回目）

				ErrorMessage.putMessage(
					"W00001",4,
					"Part No.",i_part,
					"Measure No.",i_measure
					);
				SystemCode.ExecCode=1;
			}
		}

		/**
		 * Moves every beam, octave-shift and dynamics element found anywhere in the chord into the
		 * chord's first child. It then moves each note's direct children whose names start with
		 * slur or end with endo to the first child, and those ending with endo-stop to the last
		 * child. The first child must be an element, as it is in chords built by replaceChord.
		 */
		void replaceforFisrtNote(Node chord){
			try{
				///////chord配下にbeam,octave-shift,dynamicsがる場合ははじめのノードに移動
				if(((Element)chord).getElementsByTagName("beam").getLength()!=0){
					NodeList beams = ((Element)chord).getElementsByTagName("beam");
					// The snapshot keeps the loop over a fixed set while nodes move; a node
					// already inside the first child is simply re-appended at its end.
					Node[] beam_array = new Node[beams.getLength()];
					for(int j=0; j<beam_array.length; j++){
						beam_array[j]=beams.item(j);
					}
					for(int j=0; j<beam_array.length; j++){
						chord.getFirstChild().appendChild(beam_array[j]);
					}
				}
				if(((Element)chord).getElementsByTagName("octave-shift").getLength()!=0){
					NodeList octave_shifts = ((Element)chord).getElementsByTagName("octave-shift");
					Node[] octave_shift_array = new Node[octave_shifts.getLength()];
					for(int j=0; j<octave_shift_array.length; j++){
						octave_shift_array[j]=octave_shifts.item(j);
					}
					for(int j=0; j<octave_shift_array.length; j++){
						chord.getFirstChild().appendChild(octave_shift_array[j]);
					}
				}
				if(((Element)chord).getElementsByTagName("dynamics").getLength()!=0){
					NodeList dynamics = ((Element)chord).getElementsByTagName("dynamics");
					Node[] dynamics_array = new Node[dynamics.getLength()];
					for(int j=0; j<dynamics_array.length; j++){
						dynamics_array[j]=dynamics.item(j);
					}
					for(int j=0; j<dynamics_array.length; j++){
						chord.getFirstChild().appendChild(dynamics_array[j]);
					}
				}
				NodeList notes = ((Element)chord).getElementsByTagName("note");
				Node[] note_array = new Node[notes.getLength()];
				for(int i=0; i<note_array.length; i++){
					note_array[i] = notes.item(i);
				}
                                //////note配下のslur,endoははじめのノードに、endo-stopは最後のノードに移動
				for(int i=0; i<note_array.length; i++){
					NodeList note_children = note_array[i].getChildNodes();
					// The child snapshot is taken before any moves, so a node moved in the slur
					// pass is still tested by the endo pass.
					Node[] note_child_array = new Node[note_children.getLength()];
					for(int j=0; j<note_children.getLength(); j++){
						note_child_array[j]=note_children.item(j);
					}
					for(int j=0; j<note_child_array.length; j++){
						if(Pattern.matches("slur.*", note_child_array[j].getNodeName())){
							chord.getFirstChild().appendChild(note_child_array[j]);
						}
					}
					for(int j=0; j<note_child_array.length; j++){
						// Pattern.matches tests the whole name, so an element named endo-stop does
						// not match .*endo and goes only to the last child.
						if(Pattern.matches(".*endo", note_child_array[j].getNodeName())){
							chord.getFirstChild().appendChild(note_child_array[j]);
						}
						if(Pattern.matches(".*endo-stop", note_child_array[j].getNodeName())){
							chord.getLastChild().appendChild(note_child_array[j]);
						}
					}
				}
			}catch(Exception e){
				//エラーパターン（６回目）
				ErrorMessage.putMessage(
					"W00001",5,
					"Part No.",i_part,
					"Measure No.",i_measure
					);
				SystemCode.ExecCode=1;
			}
		}
 	/**
 	 * Applies the beam, octave-shift and dynamics moves of replaceforFisrtNote to every chord in
 	 * every measure of every part, recording the part id and measure number for warnings; slur and
 	 * endo markers are not moved here.
 	 */
 	void replaceforFisrtNoteinChord(){
 	//////chord配下にbeam,octave-shift,dynamicsがる場合ははじめのノードに移動
			i_part="";
			i_measure="";
 	 try{
 		 Node root = doc.getDocumentElement();
 		 NodeList parts = ((Element)root).getElementsByTagName("part");
 		 for(int iii=0; iii<parts.getLength(); iii++){
 			 i_part=((Element)parts.item(iii)).getAttribute("id");
 			 NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
 			 for(int ii=0; ii<measures.getLength(); ii++){
 				 i_measure=((Element)measures.item(ii)).getAttribute("number");
 				 // getElementsByTagName finds chords at any depth below the measure, including
 				 // those inside hand elements.
 				 NodeList chords = ((Element)measures.item(ii)).getElementsByTagName("chord");
 				 Node[] chord_array = new Node[chords.getLength()];
 				 for(int i=0; i<chords.getLength(); i++){
 					 chord_array[i] = chords.item(i);
 				 }
				for(int i=0; i<chord_array.length; i++){
					Node chord = chord_array[i];
					if(((Element)chord).getElementsByTagName("beam").getLength()!=0){
						NodeList beams = ((Element)chord).getElementsByTagName("beam");
						Node[] beam_array = new Node[beams.getLength()];
						for(int j=0; j<beam_array.length; j++){
							beam_array[j]=beams.item(j);
						}
						for(int j=0; j<beam_array.length; j++){
							chord.getFirstChild().appendChild(beam_array[j]);
						}
					}
					if(((Element)chord).getElementsByTagName("octave-shift").getLength()!=0){
						NodeList octave_shifts = ((Element)chord).getElementsByTagName("octave-shift");
						Node[] octave_shift_array = new Node[octave_shifts.getLength()];
						for(int j=0; j<octave_shift_array.length; j++){
							octave_shift_array[j]=octave_shifts.item(j);
						}
						for(int j=0; j<octave_shift_array.length; j++){
							chord.getFirstChild().appendChild(octave_shift_array[j]);
						}
					}
					if(((Element)chord).getElementsByTagName("dynamics").getLength()!=0){
						NodeList dynamics = ((Element)chord).getElementsByTagName("dynamics");
						Node[] dynamics_array = new Node[dynamics.getLength()];
						for(int j=0; j<dynamics_array.length; j++){
							dynamics_array[j]=dynamics.item(j);
						}
						for(int j=0; j<dynamics_array.length; j++){
							chord.getFirstChild().appendChild(dynamics_array[j]);
						}
					}
				}
			}
		}
 	}catch(Exception e){
				//エラーパターン（７回目）
				ErrorMessage.putMessage(
					"W00001",6,
					"Part No.",i_part,
					"Measure No.",i_measure
					);
				SystemCode.ExecCode=1;
	 }
 	}

}
