/*
 * Finds repeated musical material in a score DOM and either marks it with attributes or rewrites
 * it into repeat symbols. The entry methods that take a Document and exec_paramter walk each
 * part's hand, righthand/lefthand or measure elements. All comparisons funnel through
 * CompareMeasure, CompareMeasure0 and CompareNote, which read child elements such as step, octave
 * and duration through selectCNode and CompareNodeByName. Minimum-size thresholds come from the
 * shared par field, so an entry method that stores par must run before CompareMeasure0 or the
 * single-melody FindAndMakeRepeatInMelody is used. The rewriting methods edit the document in
 * place, and the note comparisons also strip whitespace text from articulations elements.
 */
package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class CompareNode {

	//Inserts a repeat-forward at the first measure of each staff when its first jumpmark is a repeat-backward
	public	void CheckAndSetRepeatForwardAt1stMeasure(Document xmldoc,exec_paramter parm) {
		// Each part is handled on its own, and staff 1 and staff 2 get the same two-pass
		// treatment.
		NodeList parts=xmldoc.getElementsByTagName("part");
		for(int pp=0;pp< parts.getLength();pp++) {
			// HandL holds every hand descendant of the part in document order, across both staves,
			// so the indexes below refer to this mixed list.
			NodeList HandL=((Element)parts.item(pp)).getElementsByTagName("hand");
			Node hand=null,target_hand=null;
			// target_hand is the first staff-1 hand, and it is the hand that receives the inserted
			// repeat-forward.
			for(int i=0;i< HandL.getLength();i++) {
				if(((Element)HandL.item(i)).getAttribute("_staff").equals("1")) {
					target_hand=HandL.item(i);
					break;
				}
			}
			// Looks for the first staff-1 hand that contains any jumpmark; only that hand is
			// examined, because the loop breaks after it whatever the outcome.
			for(int i=0;i< HandL.getLength();i++) {
				if(((Element)HandL.item(i)).getAttribute("_staff").equals("1")) {
					hand=HandL.item(i);
					NodeList barlineL=((Element)hand).getElementsByTagName("jumpmark");
					int num=barlineL.getLength();
					if(num>=1) {   //first hand having a jumpmark
						// i is the position in the mixed hand list, so a jumpmark that is already
						// in the part's very first hand triggers no insertion.
						if(i != 0) {
							// selectCNode looks only at direct children, so the repeat-backward
							// must sit immediately inside the first jumpmark.
							if(selectCNode(barlineL.item(0),"repeat-backward",null) != null ) {   //repeat-backward without a preceding repeat-forward
								Node melody=selectCNode(target_hand,"melody",null);
								// Without a melody in the target hand there is no anchor for the
								// insertion, and nothing is added.
								if(melody != null) {
									Node bar=xmldoc.createElement("jumpmark");
									Node bar_rep=xmldoc.createElement("repeat-forward");
									((Element)bar).setAttribute("_d-start", "0");
									((Element)bar).setAttribute("_d-end", "0");
									bar.appendChild(bar_rep);
									// Placing the new jumpmark before the melody puts the
									// repeat-forward at the start of that hand, with zero start
									// and end offsets.
									target_hand.insertBefore(bar,melody);
								}
							}
						}
						break;
					}
				}
			}
			// Repeats the same search and insertion for staff 2; if no staff-2 hand exists,
			// target_hand keeps its staff-1 value, but the next loop then never reaches the
			// insertion.
			for(int i=0;i< HandL.getLength();i++) {
				if(((Element)HandL.item(i)).getAttribute("_staff").equals("2")) {
					target_hand=HandL.item(i);
					break;
				}
			}
			for(int i=0;i< HandL.getLength();i++) {
				if(((Element)HandL.item(i)).getAttribute("_staff").equals("2")) {
					hand=HandL.item(i);
					NodeList barlineL=((Element)hand).getElementsByTagName("jumpmark");
					int num=barlineL.getLength();
					if(num>=1) {   //first hand having a jumpmark
						if(i != 0) {
							if(selectCNode(barlineL.item(0),"repeat-backward",null) != null ) {   //repeat-backward without a preceding repeat-forward
								Node melody=selectCNode(target_hand,"melody",null);
								if(melody != null) {
									Node bar=xmldoc.createElement("jumpmark");
									Node bar_rep=xmldoc.createElement("repeat-forward");
									((Element)bar).setAttribute("_d-start", "0");
									((Element)bar).setAttribute("_d-end", "0");
									bar.appendChild(bar_rep);
									target_hand.insertBefore(bar,melody);
								}
							}
						}
						break;
					}
				}
			}
		}	
		return;
	}
	
	//Replaces measures identical to the previous one with a repeat-measure symbol
	public	void FindAndMakeMeasureRepeat(Document xmldoc,exec_paramter parm) {
		// Stored for the threshold check in CompareMeasure0, which CompareMeasure calls for every
		// pair.
		par=parm;
		NodeList parts=xmldoc.getElementsByTagName("part");
		for(int pp=0;pp< parts.getLength();pp++) {
			NodeList hand_list=((Element)parts.item(pp)).getElementsByTagName("hand");
			FindAndMakeMeasureRepeat(xmldoc,hand_list);
		}
		return;
	}
	
	public	void FindAndMakeMeasureRepeat(Document xmldoc,NodeList hand_list){
		if(hand_list.getLength()== 0)return;
		// Walks backwards from the last hand, so each hand is compared with a predecessor that has
		// not yet been rewritten; this lets a whole run of identical hands be replaced. Index 0
		// has no predecessor.
		for(int i=hand_list.getLength()-1;i>=1;i--) {
			Node hand=hand_list.item(i);
			if(CompareMeasure(hand_list.item(i-1),hand)==true) {   //same as the previous measure
				NodeList melodies=((Element)hand).getElementsByTagName("melody");
				// childNodes is live, so the removals below shift later items down.
				NodeList elements=melodies.item(0).getChildNodes();  //only the first melody is kept
				int start=0;
				int end=elements.getLength();
				// start becomes the index of the first non-text child that is a note or has a
				// nonzero _d-end, so symbols at offset 0 before the music stay outside the
				// replaced range.
				for(int j=0;j<elements.getLength() ;j++) {
					Node element=elements.item(j);
					if(element.getNodeName().equals("#text")) continue;
					if(((Element)element).getAttribute("_d-end").equals("0")&&!element.getNodeName().equals("note")) continue;  //skip leading non-note symbols
					start=j; 
					break;
				}
				// The measure length is read from the hand's parent and used to recognise symbols
				// at the very end of the measure.
				String Dend_measure=((Element)(hand.getParentNode())).getAttribute("_dur");
				// end becomes one past the last child that is a note or does not start at the
				// measure length. Example: the children [text, clef with _d-end 0, text, note,
				// note, text] give start 3 and end 5.
				for(int j=elements.getLength()-1;j>=0 ;j--) {
					Node element=elements.item(j);
					if(element.getNodeName().equals("#text")) continue;
					if(((Element)element).getAttribute("_d-start").equals(Dend_measure)&&!element.getNodeName().equals("note")) continue;   //skip trailing non-note symbols
					end=j+1;
					break;
				}
				// sw is zero only when nothing at all follows the replaced range; otherwise it is
				// negative.
				int sw=end-elements.getLength();
				String rep_start=((Element)(elements.item(start))).getAttribute("_d-start");
				String rep_end=((Element)(elements.item(end-1))).getAttribute("_d-end");
				// Each pass removes the node at index j, then decrements both j and end, so the
				// same index is removed again as the live list shifts. Afterwards end equals start
				// and points at whatever followed the range.
				for(int j=start;j<end;j++) {
					Node element=elements.item(j);
					element.getParentNode().removeChild(element);
					j--;
					end--;
				}
				Node repeat_measure=xmldoc.createElement("repeat-measure");
				((Element)repeat_measure).setAttribute("_d-start",rep_start);
				((Element)repeat_measure).setAttribute("_d-end",rep_end);
				if(sw==0)melodies.item(0).appendChild(repeat_measure);         //nothing follows the repeated part
				else melodies.item(0).insertBefore(repeat_measure,elements.item(end));
				// Starting at 1 and decrementing after each removal deletes every melody after the
				// first from the live list.
				for(int j=1;j<melodies.getLength() ;j++) {
					Node melody=melodies.item(j);
					melody.getParentNode().removeChild(melody);
					j--;
				}
				// buwake elements inside the hand are removed as well, leaving the hand with only
				// the first melody and its repeat-measure.
				NodeList buwake=((Element)hand).getElementsByTagName("buwake");
				for(int j=0;j<buwake.getLength() ;j++) {
					Node buwa=buwake.item(j);
					buwa.getParentNode().removeChild(buwa);
					j--;
				}
			}
		}
		return;
	}
	
	
	public	void FindMeasureRepeat(Document xmldoc,exec_paramter parm) {
		par=parm;
		NodeList parts=xmldoc.getElementsByTagName("part");
		for(int pp=0;pp< parts.getLength();pp++) {
			// righthand and lefthand lists are processed separately, so each element is compared
			// only with the previous element of the same name.
			NodeList hand_list=((Element)parts.item(pp)).getElementsByTagName("righthand");
			// This routes to FindMeasureAndMelodyRepeat, which marks individual melodies as well
			// as whole hands.
			FindMeasureAndMelodyRepeat(xmldoc,hand_list,parm);
			hand_list=((Element)parts.item(pp)).getElementsByTagName("lefthand");
			FindMeasureAndMelodyRepeat(xmldoc,hand_list,parm);
		}
		return;
	}
	
	public	void FindMeasureRepeat(Document xmldoc,NodeList hand_list){
		if(hand_list.getLength()== 0)return;
		for(int i=hand_list.getLength()-1;i>=1;i--) {
			Node hand=hand_list.item(i);    
			// Hands typed dummy are never marked, though a dummy hand can still be the predecessor
			// of the next hand.
			if((((Element)hand).getAttribute("type").equals("dummy")==false)&&CompareMeasure(hand_list.item(i-1),hand)==true) {   //same as the previous measure
				((Element)hand).setAttribute("repeat","repeat-measure");
			}
		}
		return;
	}
	
	public	void FindMeasureAndMelodyRepeat(Document xmldoc,NodeList hand_list,exec_paramter parm){
		if(hand_list.getLength()== 0)return;
		for(int i=hand_list.getLength()-1;i>=1;i--) {
			Node hand=hand_list.item(i);    
			if((((Element)hand).getAttribute("type").equals("dummy")==false)) {
				Node hand_b=hand_list.item(i-1);
					
				NodeList melodyL=((Element)hand).getElementsByTagName("melody");
				NodeList melody_bL=((Element)hand_b).getElementsByTagName("melody");
				// Melodies are paired by index, so hands with different melody counts are skipped
				// entirely.
				if(melodyL.getLength()!=melody_bL.getLength()) continue;
				int num=0;
				for(int j=0;j< melodyL.getLength();j++) {
					Node melody=melodyL.item(j);
					Node melody_b=melody_bL.item(j);
					// CompareMeasure may also set repeat-all on the current melody when all
					// dynamics and directions match too.
					if(CompareMeasure(melody,melody_b)==true) {
						((Element)melody).setAttribute("repeat","repeat-measure");
						num++;
					}
				}
				// When neither hand has any melodies, both counts are zero, so the hand is still
				// marked.
				if(num==melodyL.getLength()){   //every melody repeats
					((Element)hand).setAttribute("repeat","repeat-measure");
				}
			}
		}
		return;
	}
	/**
	 * Supplies num_measure_repeat and num_beat_repeat; it stays null until an entry method that
	 * takes an exec_paramter stores it.
	 */
	private exec_paramter par=null;
	
	public	void FindAndMakeRepeatInMelody(Document xmldoc,exec_paramter parm) {
		par=parm;
		NodeList parts=xmldoc.getElementsByTagName("part");
		for(int pp=0;pp< parts.getLength();pp++) {
			NodeList measure_list=((Element)parts.item(pp)).getElementsByTagName("measure");
			// Time signature and divisions default to 4/4 with one division per quarter, and they
			// carry over from measure to measure until a later measure redefines them.
			int beat=4,beat_type=4, div=1;
			for(int kk=0;kk< measure_list.getLength();kk++) {
				Node measure=measure_list.item(kk);
				NodeList beats_list=((Element)measure).getElementsByTagName("beats");
				if(beats_list!=null&&beats_list.getLength()!=0)
					beat=Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
				NodeList beat_type_list=((Element)measure).getElementsByTagName("beat-type");
				if(beat_type_list!=null&&beat_type_list.getLength()!=0)
					beat_type=Integer.parseInt(((Element)beat_type_list.item(0)).getAttribute("number"));
				NodeList div_list=((Element)measure).getElementsByTagName("divisions");
				if(div_list!=null&&div_list.getLength()!=0)
					div=Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
				
				NodeList melody_list=((Element)measure).getElementsByTagName("melody");
				if(melody_list!=null) {
					//div: duration of a quarter note
					int haku_dur=4*div/beat_type;   //duration of one beat
					int beat_8=beat;
					// Example: 6/8 with divisions 2 gives 4*2/8 = 1, then 3 per grouped beat and
					// beat_8 = 2; 3/4 and 3/8 are left ungrouped because beat 3 is excluded.
					if(beat%3==0&& beat!=3) {  //compound meter: group three beats into one
						haku_dur=haku_dur*3;
						beat_8=beat/3;
					}
					// The numbering of marked originals restarts in every measure.
					num_repeat=0;
					for(int i=0;i< melody_list.getLength();i++) {
						Node melody=melody_list.item(i);
						// n is the segment length in beats, up to half the measure, and j is the
						// start beat of the first segment, chosen so that two consecutive segments
						// fit. Example: beat_8 4 and haku_dur 1 try (2,3), (1,2), (0,1) with n 1,
						// then (0,2) with n 2.
						for(int n=1;n< beat_8/2+1;n++) {
							// Later positions are tried first, so a segment that has already
							// served as the original for a later repeat is still present when it
							// is compared with the segment before it.
							for(int j=beat_8-2*n;j>=0;j--) {
								int dur_1st=j*haku_dur;
								int dur_2nd=dur_1st+n*haku_dur;
								FindAndMakeRepeatInMelody(xmldoc,melody,dur_1st,dur_2nd);
							}
						}
					}
					//remove chords and forwards left without notes
					NodeList chords=((Element)measure).getElementsByTagName("chord");
					// Removal uses the live list, so j is decremented to revisit the index that
					// the next chord moved into.
					for(int j=0;j< chords.getLength();j++) {
						Node chord=chords.item(j);
						// selectCNode checks direct children only, so a chord whose notes sit
						// deeper is treated as empty.
						if(selectCNode(chord,"note",null)==null) {
							chord.getParentNode().removeChild(chord);
							j--;
						}
					}
					NodeList forwards=((Element)measure).getElementsByTagName("forward");
					for(int j=0;j< forwards.getLength();j++) {
						Node forward=forwards.item(j);
						if(selectCNode(forward,"note",null)==null) {
							forward.getParentNode().removeChild(forward);
							j--;
						}
					}
				}
			}
		}
		return;
	}
	
	/**
	 * Counter behind the org-numbered r-type labels; the Document overload resets it for each
	 * measure.
	 */
	private int num_repeat=0;
	//Replaces the notes in [dur_2nd, 2*dur_2nd-dur_1st) with a repeat-in-measure when they repeat those in [dur_1st, dur_2nd)
	public	void FindAndMakeRepeatInMelody(Document xmldoc,Node melody,int dur_1st,int dur_2nd){
		// Notes are gathered from all descendants in document order, and the index ranges below
		// rely on that order following time.
		NodeList notes=((Element)melody).getElementsByTagName("note");
		if(notes.getLength()==0)return;
		int st_1st=-1;
		int end_1st=-1;
		int st_2nd=-1;
		int end_2nd=-1;
		// The second segment is as long as the first. Example: dur_1st 2 and dur_2nd 3 give
		// dur_end 4, so [2,3) is compared with [3,4).
		int dur_end=2*dur_2nd-dur_1st;
		for(int i=0;i< notes.getLength();i++) {
			Node note=notes.item(i);
			String Sdstart=((Element)note).getAttribute("_d-start");
			String Sdend=((Element)note).getAttribute("_d-end");
			// Notes without their own offsets take them from an enclosing chord or forward; any
			// other such note is ignored for the ranges.
			if(Sdstart.equals("")){
				if(note.getParentNode().getNodeName().equals("chord")||
						note.getParentNode().getNodeName().equals("forward")){
					Sdstart=((Element)(note.getParentNode())).getAttribute("_d-start");
					Sdend=((Element)(note.getParentNode())).getAttribute("_d-end");
				}else continue;
			}
			int dstart=Integer.parseInt(Sdstart);
			int dend=Integer.parseInt(Sdend);
			// The start indexes need a note that begins exactly on the boundary; if no note starts
			// there, the index stays -1 and the pair is skipped.
			if(st_1st==-1&&dstart==dur_1st)st_1st=i;
			if(st_2nd==-1&&dstart==dur_2nd){ 
				st_2nd=i;
			}
			// end_1st and end_2nd end up at the last note starting before the end of their
			// segment.
			if(dstart<dur_2nd)end_1st=i;
			if(dstart<dur_end)end_2nd=i;
		}
		if(st_1st==-1||end_1st==-1||st_2nd==-1||end_2nd==-1)return;
		// Equal spans mean equal note counts in both segments.
		if((end_1st-st_1st)!=(end_2nd-st_2nd))return;  //different number of notes
		int j=st_2nd;
		int num_note=0;
		for(int i=st_1st;i< end_1st+1;i++,j++) {
			Node note1=notes.item(i);
			Node note2=notes.item(j);
			// Only the first note pair skips the word-full check.
			boolean match=CompareNoteInMeasure(note1,note2,i==st_1st);
			if(match==false)return;
			num_note++;
		}
		if(num_note==1){  //a single rest is not replaced
			Node node=notes.item(st_1st);
			if(selectCNode(node,"rest",null)!=null)return;
		}
		// Example: with num_beat_repeat 3, a segment of two matching notes is left unchanged.
		if(num_note < par.num_beat_repeat) return;

		Node el_1st=notes.item(st_1st);
		Node el_2nd=notes.item(st_2nd);
		@SuppressWarnings("unused")
		Node el_end_1st=notes.item(end_1st);
		Node el_end_2nd=notes.item(end_2nd);
		
		Node cur_1st=el_1st;
		Node cur_2nd=el_2nd;
		
		Node repeat_in_measure=xmldoc.createElement("repeat-in-measure");
		// Offsets for the new symbol come from the first and last notes of the second segment, or
		// from their chord or forward parent when the note has none.
		String rep_start=((Element)el_2nd).getAttribute("_d-start");
		if(rep_start.equals("")){
			rep_start=((Element)(el_2nd.getParentNode() )).getAttribute("_d-start");
		}
		String rep_end=((Element)el_end_2nd).getAttribute("_d-end");
		if(rep_end.equals("")){
			rep_end=((Element)(el_end_2nd.getParentNode())).getAttribute("_d-end");
		}
		((Element)repeat_in_measure).setAttribute("_d-start",rep_start);
		((Element)repeat_in_measure).setAttribute("_d-end",rep_end);

		Node el_2ndBK=notes.item(st_2nd);
		Node pp_el_2nd=el_2nd.getParentNode().getParentNode();
		Node p_el_2nd=el_2nd.getParentNode();
		// The marker goes before the outermost chord or forward holding the first repeated note,
		// so it lands outside that group.
		if(pp_el_2nd.getNodeName().equals("chord")){
			pp_el_2nd.getParentNode().insertBefore(repeat_in_measure, pp_el_2nd);
		}else if(p_el_2nd.getNodeName().equals("chord")||p_el_2nd.getNodeName().equals("forward")){
			p_el_2nd.getParentNode().insertBefore(repeat_in_measure, p_el_2nd);
		}else{
			el_2nd.getParentNode().insertBefore(repeat_in_measure, el_2nd);
		}
			
		// Removal runs from the highest index down, so the live list's lower indexes, including
		// the originals, stay valid.
		for(int i=end_2nd;i>= st_2nd;i--) {    //remove from the end
			Node note_c=notes.item(i);
			note_c.getParentNode().removeChild(note_c);
		}

		// The first segment's indexes lie before st_2nd, so the removals above leave them
		// unchanged.
		for(int i=end_1st;i>= st_1st;i--) {    //mark the original notes
			Node note_c=notes.item(i);
			((Element)note_c).setAttribute("r-type", "org"+String.valueOf(num_repeat));
		}
		num_repeat++;
		return;
	}
	
	/**
	 * Turns the three-way result into a boolean; a result of 2 also marks the first argument with
	 * repeat-all.
	 */
	public		boolean CompareMeasure(Node Measure1,Node Measure2) {
		int s=CompareMeasureNoteAndDynamicAndDirection(Measure1,Measure2);
		if(s==2)((Element)Measure1).setAttribute("repeat-all","true");
	if(s<0) return false;
		return true;
	} 

	/**
	 * Element names checked in both passes of CompareMeasureNoteAndDynamicAndDirection.
	 */
	private final String TestSyms[]={"dynamic","direction"};
	//-1: different, 0: same without symbols, 1: same with symbols at the measure edges, 2: same including all symbols
	public	int CompareMeasureNoteAndDynamicAndDirection(Node Measure1,Node Measure2) {
		// Notes must match first; the symbols only refine the result.
		if(CompareMeasure0(Measure1,Measure2) ==false)return -1;
		int sw1=0;
		int dnum=0;
		// A count mismatch stops the first pass at once, while an unequal node sets sw1 and moves
		// on to the next name.
		for(int ss=0;ss< TestSyms.length;ss++) {
			NodeList dy1s=((Element)Measure1).getElementsByTagName(TestSyms[ss]);
			NodeList dy2s=((Element)Measure2).getElementsByTagName(TestSyms[ss]);
			if(dy1s.getLength() != dy2s.getLength()) {sw1=1;break;}
			for(int i=0;i< dy1s.getLength();i++) {
				if(dy1s.item(i).isEqualNode(dy2s.item(i))==false) {
					sw1=1;
					break;
				}
			}
			dnum++;
		}
		// When both names are fully equal, dnum reaches 2 and the result is 2; element pairs are
		// matched by position with isEqualNode.
		if(sw1==0) {
			if(dnum>0)sw1=2;
			else return 0;
		}
		if(sw1==2)return 2;

		int sw=0;
		for(int ss=0;ss< TestSyms.length;ss++) {
			NodeList dy1s=((Element)Measure1).getElementsByTagName(TestSyms[ss]);
			NodeList dy2s=((Element)Measure2).getElementsByTagName(TestSyms[ss]);
			if(dy1s.getLength() == 0&&dy2s.getLength() == 0)continue;  
			NodeList durs;
			Node measure=Measure1;
			// Climbs at most six levels to the enclosing measure, whose measure_duration gives the
			// end offset.
			for(int i=0;i<6 ;i++) {
				if(measure.getNodeName().equals("measure"))break;
				measure=measure.getParentNode();
			}
			durs=((Element)measure).getElementsByTagName("measure_duration");
			String dur=((Element)durs.item(0)).getAttribute("_dur");  //duration of the measure
			int num1=dy1s.getLength(),num2=dy2s.getLength();
			String ds1[]=new String[num1];
			String ds2[]=new String[num2];
			Node d1[]=new Node[num1];
			Node d2[]=new Node[num2];
			int n1=0,n2=0;
			// Symbols at offset 0 or at the measure end are set aside and only set sw; the rest
			// are kept in order together with their offsets.
			for(int j=0;j< dy1s.getLength();j++) {
				Node dy1=dy1s.item(j);
				String ds=((Element)dy1).getAttribute("_d-start");
				if(ds.equals("0")) {sw=1;continue;}  //at the start of the measure
				if(ds.equals(dur)) {sw=1;continue;}  //at the end of the measure
				ds1[n1]=ds;
				d1[n1]=dy1;
				n1++;
			}
			for(int j=0;j< dy2s.getLength();j++) {
				Node dy2=dy2s.item(j);
				String ds=((Element)dy2).getAttribute("_d-start");
				if(ds.equals("0")) {sw=1;continue;}  //at the start of the measure
				if(ds.equals(dur)) {sw=1;continue;}  //at the end of the measure
				ds2[n2]=ds;
				d2[n2]=dy2;
				n2++;
			}
			// Interior symbols must agree in number, offsets and content; otherwise the measures
			// differ.
			if(n2!=n1)return -1;			
			if(n1==0)continue;
			sw++;
			for(int i=0;i<n1 ;i++) {
				if(ds2[i].equals(ds1[i])==false)return -1;
				if(d1[i].isEqualNode(d2[i])==false)return -1;
			}
		} 
		// Any edge symbol or compared interior symbol makes the result 1.
		if(sw>0)sw=1;
		return sw;
	}
	//Compares notes and dynamics; dynamics at the start or end of the measure are allowed to differ
	public		int CompareMeasureNoteAndDynamic(Node Measure1,Node Measure2) {   
		if(CompareMeasure0(Measure1,Measure2) ==false)return -1;
		// Uses dynamics elements, while the method above uses dynamic and direction.
		NodeList dy1s=((Element)Measure1).getElementsByTagName("dynamics");
		NodeList dy2s=((Element)Measure2).getElementsByTagName("dynamics");

		NodeList durs;
		Node measure=Measure1;
		for(int i=0;i<6 ;i++) {
			if(measure.getNodeName().equals("measure"))break;
			measure=measure.getParentNode();
		}
		durs=((Element)measure).getElementsByTagName("measure_duration");
		String dur=((Element)durs.item(0)).getAttribute("_dur");  //duration of the measure
		int sw=0;
		// When only Measure2 has dynamics, an interior one gives -1, one at the end returns 1 at
		// once, and ones at the start give 1.
		if(dy1s.getLength() == 0&&dy2s.getLength() != 0) {
			for(int j=0;j< dy2s.getLength();j++) {
				Node dy2=dy2s.item(j);
				String ds2=((Element)dy2).getAttribute("_d-start");
				if(ds2.equals("0")) {sw=1;continue;}  //at the start of the measure
				if(ds2.equals(dur)) {sw=1;return 1;}  //at the end of the measure
				return -1;
			}
			return sw;
		}
		sw=0;
		int j=0;
		// Each interior dynamic of Measure1 must find an equal node in Measure2; j carries over
		// between them, so matches must appear in the same order.
		for(int i=0;i< dy1s.getLength();i++) {
			Node dy1=dy1s.item(i);
			String ds1=((Element)dy1).getAttribute("_d-start");
			if(ds1.equals("0")) {sw=1;continue;}  //at the start of the measure
			if(ds1.equals(dur)) {sw=1;return 1;}  //at the end of the measure
			boolean same=false;
			for(;j< dy2s.getLength();j++) {   
				Node dy2=dy2s.item(j);
				String ds2=((Element)dy2).getAttribute("_d-start");
				if(ds2.equals("0")) {sw=1;continue;}  //at the start of the measure
				if(ds2.equals(dur)) {sw=1;return 1;}  //at the end of the measure
				if(dy2.isEqualNode(dy1)){
					same=true;break;
				}
			}
			if(same==false) return -1;
		}
		return sw;
	}
	
	/**
	 * Requires the same element name, the same number of note descendants and pairwise equal
	 * notes.
	 */
	public		boolean CompareMeasure0(Node Measure1,Node Measure2) {
		if(Measure1.getNodeName().equals(Measure2.getNodeName())==false) return false;
		NodeList nodes1=((Element)Measure1).getElementsByTagName("note");
		NodeList nodes2=((Element)Measure2).getElementsByTagName("note");;
		if(nodes1.getLength() != nodes2.getLength()) return false;
		for(int i=0;i< nodes1.getLength();i++) {
			boolean match=CompareNote(nodes1.item(i),nodes2.item(i));
			if(match==false)
	 
				return false;
		}
		
		//measures with too few symbols are not treated as repeats
		NodeList peds=((Element)Measure1).getElementsByTagName("pedal-start");
		NodeList pede=((Element)Measure1).getElementsByTagName("pedal-stop");
		NodeList dynas=((Element)Measure1).getElementsByTagName("dynamics");
		NodeList arts=((Element)Measure1).getElementsByTagName("articulations");
		NodeList slurs=((Element)Measure1).getElementsByTagName("slur");
		NodeList accs=((Element)Measure1).getElementsByTagName("accidental");
		NodeList tie=((Element)Measure1).getElementsByTagName("tie");
		// Only Measure1 is counted. Example: two notes carrying one slur and one tie count 4, and
		// with num_measure_repeat 5 the measures are not treated as repeats.
		int nodes=nodes1.getLength()+peds.getLength()+pede.getLength()+dynas.getLength()+arts.getLength()+slurs.getLength()+accs.getLength()+tie.getLength();

		if(nodes < par.num_measure_repeat) return false;

		return true;
	}
	
	private	int num_symbols_in_note=1;
	
	public	boolean CompareNote(Node Note1,Node Note2) {
		num_symbols_in_note=1;
		// A forward on the first side is compared through the first note child of each side;
		// Note2's own name is not checked here.
		if(Note1.getNodeName().equals("forward")){
			Node Note1InForward=selectCNode(Note1,"note",null);
			if(Note1InForward==null)return false;
			Node Note2InForward=selectCNode(Note2,"note",null);
			if(Note2InForward==null)return false;
			return CompareNote(Note1InForward,Note2InForward);
		}
		if(Note1.getNodeName().equals(Note2.getNodeName())==false) return false;
		
		// Each property is compared as the text of a direct child, and a child absent from both
		// notes counts as equal.
		if(CompareNodeByName(Note1,Note2,"step")==false) return false;
		if(CompareNodeByName(Note1,Note2,"octave")==false) return false;
		if(CompareNodeByName(Note1,Note2,"type")==false) return false;
		if(CompareNodeByName(Note1,Note2,"duration")==false) return false;
		if(CompareNodeByName(Note1,Note2,"accidental")==false) return false;
		if(CompareNodeByName(Note1,Note2,"rest")==false) return false;
		if(CompareNodeByName(Note1,Note2,"slur")==false) return false;                        
		if(CompareNodeByName(Note1,Note2,"word-full")==false) return false;        
		if(CompareNodeByName(Note1,Note2,"tie")==false) return false;                        

		Node art1=selectCNode(Note1,"articulations",null);           
		Node art2=selectCNode(Note2,"articulations",null);   
		if(art1!=null||art2!=null) {
			if(art1==null)return false;         //articulations on one note only
			if(art2==null)return false;
			
			NodeList els_art1=art1.getChildNodes();
			NodeList els_art2=art2.getChildNodes();
			// These loops remove whitespace text children from the articulations elements in the
			// document itself, so the positional comparison below sees only element children.
			for(int i=0;i<els_art1.getLength() ;i++) {
				Node el=els_art1.item(i);
				if(el.getNodeName().equals("#text")==true) {
					el.getParentNode().removeChild(el);
					i--;
				}
			}
			for(int i=0;i<els_art2.getLength() ;i++) {
				Node el=els_art2.item(i);
				if(el.getNodeName().equals("#text")==true) {
					el.getParentNode().removeChild(el);
					i--;
				}
			}
			// Articulations must match in count and in the order of their names; their attributes
			// and content are not compared.
			if(els_art1.getLength() != els_art2.getLength()) return false;  //different number of articulations
			if(els_art1.getLength()!=0) {
				for(int i=0;i<els_art1.getLength() ;i++) {
					if(els_art1.item(i).getNodeName().equals(els_art2.item(i).getNodeName()) == false) {
						return false;
					}
				}
			}
		}

        // Fingering counts only when both notes carry it; fingering on one note alone is ignored.
        if(checkNumNodes(Note1,"fingering")!=0&&checkNumNodes(Note2,"fingering")!=0){
        	if(CompareNodeValue(Note1,Note2,"fingering")==false)return false;
       	}
		return true;
	}
	/**
	 * Counts all descendants, not just direct children.
	 */
	private int checkNumNodes(Node note,String n){
		NodeList nodes=((Element)note).getElementsByTagName(n);
		return nodes.getLength();
	}
	//Note comparison for repeats inside a measure: an accidental may be omitted on the repeated note
	public	boolean CompareNoteInMeasure(Node Note1,Node Note2,boolean first) {
		if(Note1.getNodeName().equals("forward")){
			Node Note1InForward=selectCNode(Note1,"note",null);
			if(Note1InForward==null)return false;
			Node Note2InForward=selectCNode(Note2,"note",null);
			if(Note2InForward==null)return false;
			// The forward branch delegates to CompareNote, so the first flag and the accidental
			// allowance do not apply there.
			return CompareNote(Note1InForward,Note2InForward);
		}
		if(Note1.getNodeName().equals(Note2.getNodeName())==false) return false;
		
		if(CompareNodeByName(Note1,Note2,"step")==false) return false;
		if(CompareNodeByName(Note1,Note2,"octave")==false) return false;
		if(CompareNodeByName(Note1,Note2,"type")==false) return false;
		// Unlike CompareNote, alter is compared, so a repeated note written without its accidental
		// must still have the same alteration.
		if(CompareNodeByName(Note1,Note2,"alter")==false) return false;
		if(CompareNodeByName(Note1,Note2,"duration")==false) return false;
		if(CompareNodeByName(Note1,Note2,"slur")==false) return false;                        
		if(first==false&&CompareNodeByName(Note1,Note2,"word-full")==false) return false;        
		if(CompareNodeByName(Note1,Note2,"tie")==false) return false;                       
		// A differing accidental is accepted only when Note1 has one and Note2 has none; an
		// accidental only on Note2, or two different ones, still fail.
		if(CompareNodeByName(Note1,Note2,"accidental")==false) {
			if(selectCNode(Note1,"accidental",null)==null||selectCNode(Note2,"accidental",null)!=null)
				 return false;                        
		}
		if(CompareNodeByName(Note1,Note2,"rest")==false) return false;

		Node art1=selectCNode(Note1,"articulations",null);           
		Node art2=selectCNode(Note2,"articulations",null);   
		if(art1!=null||art2!=null) {
			if(art1==null)return false;         //articulations on one note only
			if(art2==null)return false;
			
			NodeList els_art1=art1.getChildNodes();
			NodeList els_art2=art2.getChildNodes();
			for(int i=0;i<els_art1.getLength() ;i++) {
				Node el=els_art1.item(i);
				if(el.getNodeName().equals("#text")==true) {
					el.getParentNode().removeChild(el);
					i--;
				}
			}
			for(int i=0;i<els_art2.getLength() ;i++) {
				Node el=els_art2.item(i);
				if(el.getNodeName().equals("#text")==true) {
					el.getParentNode().removeChild(el);
					i--;
				}
			}
			if(els_art1.getLength() != els_art2.getLength()) return false;  //different number of articulations
			if(els_art1.getLength()!=0) {
				for(int i=0;i<els_art1.getLength() ;i++) {
					if(els_art1.item(i).getNodeName().equals(els_art2.item(i).getNodeName()) == false) {
						return false;
					}
				}
			}
		}
		
        if(checkNumNodes(Note1,"fingering")!=0&&checkNumNodes(Note2,"fingering")!=0){
        	if(CompareNodeValue(Note1,Note2,"fingering")==false)return false;
       	}
       return true;
	}
	
	
	/**
	 * Compares all descendants with the given name, by count and by the value of each one's first
	 * child, in order.
	 */
	private boolean CompareNodeValue(Node n1,Node n2,String s){
		NodeList node1s=((Element)n1).getElementsByTagName(s);
		NodeList node2s=((Element)n2).getElementsByTagName(s);
		if(node1s.getLength()!=node2s.getLength())return false;
		for(int i=0;i<node1s.getLength();i++){
			Node node1=node1s.item(i);
			Node node2=node2s.item(i);
			if(node1.getFirstChild().getNodeValue().equals(node2.getFirstChild().getNodeValue())==false)return false;
		}
		return true;
		
	}
	//Compares the text of the named child of two nodes
	public	boolean CompareNodeByName(Node el1,Node el2,String name) {
		Node child1=selectCNode(el1,name,null);
		Node child2=selectCNode(el2,name,null);
		if(child1==null&&child2==null)return true;   //neither has it
		if(child1==null)return false;
		if(child2==null)return false;
		// Slurs must also agree on their type attribute.
		if(name.equals("slur")) {
			if(((Element)child1).getAttribute("type").equals(((Element)child2).getAttribute("type"))==false) {
				return false;
			}
		}
		// Elements with no content, such as an empty rest, match when both are empty.
		Node c_child1=child1.getFirstChild();
		Node c_child2=child2.getFirstChild();
		if(c_child1==null&&c_child2==null)return true;    
		if(c_child1==null)return false;       
		if(c_child2==null)return false;  
		
		if(c_child1.getNodeValue().equals(c_child2.getNodeValue()))return true;
		return false;
	}

	//Returns the first child with the given name, or nu if none
	public	Node selectCNode(Node n,String word,Node nu) {
		// Searches only direct children, and returns nu as the default when none matches.
		NodeList nl=n.getChildNodes();
		for(int e=0;e < nl.getLength();e++) {
	        if(nl.item(e).getNodeName().equals(word))return nl.item(e);
		}
		return nu;
	}
	
	//Next symbol in the melody, or null at its end
	public	Node NextSymbolInMelody(Node symbol) {
		
		// Entering a beam-group returns its first child, which may itself be a text node.
		if(symbol.getNodeName().equals("beam-group")) {
			return symbol.getFirstChild();
		}
		// Whitespace text siblings are skipped by recursing from them.
		Node next=symbol.getNextSibling();
		if(next != null) {
			if(next.getNodeName().equals("#text")) {
				return NextSymbolInMelody(next);
			}
			return next;
		}
		// At the end of a group the walk climbs up to two levels to find a following sibling, and
		// returns null once it reaches the melody. Example: the last note in a beam-group directly
		// inside a melody yields the beam-group's next sibling.
		next=symbol.getParentNode();
		if(next.getNodeName().equals("melody")) return null;
		
		if(next.getNextSibling()==null) {
			next=next.getParentNode();
			if(next==null) return null;
			if(next.getNodeName().equals("melody")) return null;
		}
		
		if(next.getNextSibling()==null) {
			next=next.getParentNode();
			if(next==null) return null;
			if(next.getNodeName().equals("melody")) return null;
		}
		next=next.getNextSibling();
		if(next != null && next.getNodeName().equals("#text")) return NextSymbolInMelody(next);
		return next;
	}

}
