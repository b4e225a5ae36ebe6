package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/*
 * Rearranges expression marks, pedal and word elements, attributes and ties
 * within the MusicXML document.
 */
class StructureChange {
	
	public Document xmldoc = null;
	
	
	
	
	/*
	 * Attach each mark to the preceding <note> (marked move="next"); marks that could not
	 * be attached that way go to the start of the following <note> (marked move="prev").
	 */
	private void MoveDynamicAndPedalToNoteNext(Node node, String n_name){
		NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			Node prev = SearchPrevNodeWithoutForwardOrBackup(dynamic);
			if(prev!=null&&prev.getNodeName().equals("note")){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
				((Element)dynamic).setAttribute("move", "next");
			}
		}
		// This pass runs backwards and inserts each mark as the first child of its note. That
		// keeps the marks in their original order: for marks A and B ahead of note N, B goes in
		// first and A before it, giving N(A, B, ...).
		for(int j = (dynamicL.getLength()-1); j >= 0; j--){
			Node dynamic = dynamicL.item(j);
			// Marks already attached by the first pass are skipped, so each mark moves at most
			// once.
			if(!dynamic.getParentNode().getNodeName().equals("note")){
				Node prev = SearchNextNodeWithoutForwardOrBackup(dynamic);
				if(prev!=null&&prev.getNodeName().equals("note")){
					dynamic.getParentNode().removeChild(dynamic);
					prev.insertBefore(dynamic, prev.getFirstChild());		
					((Element)dynamic).setAttribute("move", "prev");
				}
			}
		}
	}

	private void MoveDynamicAndPedalToNoteNext_Org(Node node, String n_name){
		NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			Node prev = SearchNextNode(dynamic);
			boolean next = true;
			if(prev==null){
				prev = SearchPrevNode(dynamic);
				next=false;
			}
			if(prev!=null&&prev.getNodeName().equals("note")){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
				if(!next)j--;
			}
		}
	}

	
	/*
	 * Append each mark to the preceding node, or the following one if there is none,
	 * when that node is a <note>.
	 */
	private void MoveDynamicAndPedalToNote(Node node, String n_name){
		NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			Node prev = SearchPrevNode(dynamic);
			if(prev==null){
				prev = SearchNextNode(dynamic);
			}
			if(prev!=null&&prev.getNodeName().equals("note")){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
			}
		}
	}

	
	/*
	 * Strip pedal-start/pedal-stop nodes (par.rm_pedal==0) and word-full/word-abbr
	 * nodes (par.expression_word==0) from the measures.
	 */
	private void RmPedalAndWord(Document xmldoc, exec_paramter par){
		NodeList measureL = xmldoc.getElementsByTagName("measure");

		for(int i = 0; i < measureL.getLength(); i++){
			Node measure = measureL.item(i);
			if(par.rm_pedal==0){
				NodeList pedalL = ((Element)measure).getElementsByTagName("pedal-start");
				// getElementsByTagName returns a live list, so each removal shrinks it; the paired
				// j--,j++ keeps the index at 0 and the loop runs until the list is empty.
				for(int j = 0; j < pedalL.getLength(); j--,j++){
					Node pedal = pedalL.item(j);
					pedal.getParentNode().removeChild(pedal);
				}
				pedalL = ((Element)measure).getElementsByTagName("pedal-stop");
				for(int j = 0; j < pedalL.getLength(); j--,j++){
					Node pedal = pedalL.item(j);
					pedal.getParentNode().removeChild(pedal);
				}
			}
			if(par.expression_word==0){
				NodeList wordL = ((Element)measure).getElementsByTagName("word-full");
				for(int j = 0; j < wordL.getLength(); j--,j++){
					Node word = wordL.item(j);
					word.getParentNode().removeChild(word);
				}
				wordL = ((Element)measure).getElementsByTagName("word-abbr");
				for(int j = 0; j < wordL.getLength(); j--,j++){
					Node word = wordL.item(j);
					word.getParentNode().removeChild(word);
				}
			}
		}
	}
	
	/*
	 * Unwrap <direction> elements with ThirdPoint="false": their children are moved in
	 * front of the direction, which is then removed. The first and last word-full are
	 * marked beforehand.
	 */
	private void MoveOutPedalAndWordFromDirection(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int p=0; p<parts.getLength(); p++){
			NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
			for(int i = 0; i < measures.getLength(); i++){
				Node measure = measures.item(i);
				
				NodeList directs = ((Element)measure).getElementsByTagName("direction");
				for(int d = 0; d < directs.getLength(); d++){
					Node direct = directs.item(d);
					// Only directions explicitly marked ThirdPoint="false" are unwrapped. A
					// missing attribute reads as "" and is kept.
					if(!((Element)direct).getAttribute("ThirdPoint").equals("false")) continue;
					
					NodeList words = ((Element)direct).getElementsByTagName("word-full");
					if (words.getLength()!=0){
						((Element)words.item(0)).setAttribute("s66", "first");
						((Element)words.item(words.getLength()-1)).setAttribute("e66", "last");
					}
					
					NodeList nodes = direct.getChildNodes();
					// The child list is live: moving a child out of the direction shrinks it, so
					// item 0 is always the next child to move.
					for(int n = 0; n < nodes.getLength(); n--,n++){
						Node node = nodes.item(n);
						direct.removeChild(node);
						direct.getParentNode().insertBefore(node, direct);
					}
					direct.getParentNode().removeChild(direct);
					// The removed direction drops out of the live directs list, so the index is
					// stepped back to avoid skipping the one that follows.
					d--;
				}
			}
		}
	}
	
	/*
	 * Relocate expression marks that were embedded in <note> elements into
	 * <direction> elements beside the note.
	 */
	private void MoveOutDynamicAndPedalFromNote(Document xmldoc, exec_paramter par){
		NodeList measureL = xmldoc.getElementsByTagName("measure");

		for(int i = 0; i < measureL.getLength(); i++){
			Node measure = measureL.item(i);
			// word-full and word-abbr are relocated only when expression words are kept. Otherwise
			// RmPedalAndWord may already have removed them.
			if(par.expression_word!=0)MoveOutDynamicAndPedalFromNote(xmldoc, measure, "word-full");
			MoveOutDynamicAndPedalFromNote(xmldoc, measure, "pedal-start");
			if(par.expression_word!=0)MoveOutDynamicAndPedalFromNote(xmldoc, measure, "word-abbr");
			// pedal-stop goes through the variant that places the backward-pass direction in front
			// of the next note.
			MoveOutPedalStopFromNoteToNextNote(xmldoc, measure, "pedal-stop");
		}
	}

	
	/*
	 * Move the marks out of their <note> into new <direction> elements, placed after the
	 * note or in front of the following note, with timing taken from the note.
	 */
	private void MoveOutPedalStopFromNoteToNextNote(Document xmldoc, Node measure, String nodename){
		NodeList dynamicL = ((Element)measure).getElementsByTagName(nodename);
		int num = dynamicL.getLength();
		if(num<1)return;
		String sequence ="";
		Node direct = null;
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			if(((Element)dynamic).getAttribute("move").equals("prev")){
				Node note = dynamic.getParentNode();
				// For a note inside a chord, timing and sequence are read from the chord element
				// instead of the note.
				if(note.getParentNode().getNodeName().equals("chord"))
					note=note.getParentNode();
				((Element)dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));	
				((Element)dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));	
				// Consecutive marks on notes with the same sequence share one direction. A new
				// direction is started whenever the sequence value changes.
				if(!((Element)note).getAttribute("sequence").equals(sequence)){
					sequence = ((Element)note).getAttribute("sequence");
					direct = xmldoc.createElement("direction");
					((Element)direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));	
					((Element)direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));	
					((Element)direct).setAttribute("ThirdPoint", "false");
					// With no following sibling, the direction is placed in front of the note
					// itself.
					Node next = note.getNextSibling();
					if(next!=null){
						next.getParentNode().insertBefore(direct, next);
					}else{
						note.getParentNode().insertBefore(direct, note);
					}
				}
				direct.appendChild(dynamic);
			}
		}
		// This is reset so the backward pass opens a fresh direction for its first mark.
		sequence ="";
		for(int j = (dynamicL.getLength()-1); j >= 0; j--){
			Node dynamic = dynamicL.item(j);
			if(((Element)dynamic).getAttribute("move").equals("next")){
				Node note = dynamic.getParentNode();
				if(note.getNodeName().equals("note")){
					if(note.getParentNode().getNodeName().equals("chord"))
						note=note.getParentNode();
					((Element)dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));	
					((Element)dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));	
					if(!((Element)note).getAttribute("sequence").equals(sequence)){
						sequence = ((Element)note).getAttribute("sequence");
						direct = xmldoc.createElement("direction");
						((Element)direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));	
						((Element)direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));	
						((Element)direct).setAttribute("ThirdPoint", "false");
						note.getParentNode().insertBefore(direct, note);
						Node Pre_note = note.getNextSibling();
						if(Pre_note !=null){
							// The direction is placed in front of the next node found from the
							// note's following sibling; with none, it goes at the end of the
							// parent.
							Node Pre_note2 = SearchNextNodeWithoutForwardOrBackup(Pre_note);
							if(Pre_note2!=null){
								note.getParentNode().insertBefore(direct, Pre_note2);
							}else{
								note.getParentNode().appendChild(direct);
							}
						}else{
							note.getParentNode().appendChild(direct);
						}
					}
					// The reverse loop plus insertion at the front keeps the marks in document
					// order inside the direction.
					direct.insertBefore(dynamic, direct.getFirstChild());		
				}
			}
			
		}
	}
	
	/*
	 * Move the chosen marks out of their <note> into new <direction> elements placed
	 * before (move="prev") or after (move="next") the note.
	 */
	private void MoveOutDynamicAndPedalFromNote(Document xmldoc, Node measure, String nodename){
		NodeList dynamicL = ((Element)measure).getElementsByTagName(nodename);
		int num = dynamicL.getLength();
		if(num<1)return;
		String sequence ="";
		Node direct = null;
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			if(((Element)dynamic).getAttribute("move").equals("prev")){
				Node note = dynamic.getParentNode();
				if(note.getParentNode().getNodeName().equals("chord"))
					note=note.getParentNode();
				((Element)dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));	
				((Element)dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));	
				if(!((Element)note).getAttribute("sequence").equals(sequence)){
					sequence = ((Element)note).getAttribute("sequence");
					direct = xmldoc.createElement("direction");
					((Element)direct).setAttribute("ThirdPoint", "false");
					((Element)direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));	
					((Element)direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));	
					note.getParentNode().insertBefore(direct, note);
				}
				direct.appendChild(dynamic);
			}
		}
		sequence ="";
		for(int j = (dynamicL.getLength()-1); j >= 0; j--){
			Node dynamic = dynamicL.item(j);
			if(((Element)dynamic).getAttribute("move").equals("next")){
				Node note = dynamic.getParentNode();
				if(note.getNodeName().equals("note")){
					if(note.getParentNode().getNodeName().equals("chord"))
						note=note.getParentNode();
					((Element)dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));	
					((Element)dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));	
					if(!((Element)note).getAttribute("sequence").equals(sequence)){
						sequence = ((Element)note).getAttribute("sequence");
						direct = xmldoc.createElement("direction");
						((Element)direct).setAttribute("ThirdPoint", "false");
						((Element)direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));	
						((Element)direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));	
						note.getParentNode().insertBefore(direct, note);
						Node Pre_note = note.getNextSibling();
						if(Pre_note !=null){
							note.getParentNode().insertBefore(direct, Pre_note);
						}else{
							note.getParentNode().appendChild(direct);
						}
					}
					direct.insertBefore(dynamic, direct.getFirstChild());		
				}
			}
			
		}
	}
	
	/*
	 * Move each <attribute> (except the first) into the right and/or left hand of its
	 * measure, then drop children whose "number" does not match the hand.
	 */
	public void MoveAttributeToHands(Document xmldoc){
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		
		for(int i0=0; i0<PartsList.getLength(); i0++){
			Node part = PartsList.item(i0);
		
			NodeList AttributeList = ((Element)part).getElementsByTagName("attribute");
			// Index 0 is skipped, so the first attribute of each part stays where it is.
			for(int i=1; i<AttributeList.getLength(); i++){
				Node att =  AttributeList.item(i);
				Node measure = att.getParentNode();
				// Once re-inserted into a hand, the attribute is back in the part's subtree and
				// stays in the live list. One left empty is dropped and leaves the list, hence
				// i--.
				measure.removeChild(att);
				if(!att.hasChildNodes()){i--;  continue; }
				// Each measure handled here must hold a righthand and a lefthand, since item(0) is
				// cast and used directly.
				NodeList rights = ((Element)measure).getElementsByTagName("righthand");
				Node right = rights.item(0);
				NodeList lefts = ((Element)measure).getElementsByTagName("lefthand");
				Node left = lefts.item(0);
				if(!((Element)right).getAttribute("type").equals("dummy")){
					right.insertBefore(att, right.getFirstChild());
					if(!((Element)left).getAttribute("type").equals("dummy")){
						Node att2 = att.cloneNode(true);
						left.insertBefore(att2, left.getFirstChild());
						// This steps past the clone so it is not taken as a further attribute to
						// move.
						i++;
					}
				}else{
					// When both hands are dummy, the attribute stays removed.
					if(!((Element)left).getAttribute("type").equals("dummy"))
						left.insertBefore(att, left.getFirstChild());
				}
			}
			for(int i=1; i<AttributeList.getLength(); i++){
				Node att =  AttributeList.item(i);
				// Children carrying a "number" are kept only in the matching hand: "1" for
				// righthand, "2" for lefthand. An attribute under any other parent gets "0" and
				// loses all numbered children.
				String hand_num ="0";
				String hd = att.getParentNode().getNodeName();
				if(hd.equals("righthand"))  hand_num="1";
				if(hd.equals("lefthand"))  hand_num="2";
	
				NodeList key_times = att.getChildNodes();
				for(int j = 0; j < key_times.getLength(); j++){
					Node key = key_times.item(j); 
					if(!key.getNodeName().equals("#text")){
						if(((Element)key).hasAttribute("number")){
							if(!((Element)key).getAttribute("number").equals(hand_num)){
								key.getParentNode().removeChild(key);
								// The child list is live, so the index steps back after each
								// removal.
								j--;
							}
						}
					}
				}
	
			}
		}
		
	}
	/*
	 * In each hand, insert a <buwake> marker before every <melody> after the first.
	 */
	private void SetInAcordSign(NodeList hands){
		for(int i=0; i<hands.getLength(); i++){
			Node hd = hands.item(i);
			NodeList measure_list = ((Element)hd).getElementsByTagName("melody");
			for(int kk=1; kk<measure_list.getLength(); kk++){
				Node c_element = measure_list.item(kk);
				// This uses the field xmldoc, not a parameter, so the field must be set before
				// this runs.
				Node buwake = xmldoc.createElement("buwake");

				c_element.getParentNode().insertBefore(buwake, c_element);
			}
		}
		
	}	
	/*
	 * Apply the melody separation to the right-hand and left-hand lists of each part.
	 */
	private void SetInAcordSign(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0; pp<parts.getLength(); pp++){
			
		NodeList righthands = ((Element)parts.item(pp)).getElementsByTagName("righthand");
		SetInAcordSign(righthands);
		NodeList lefthands = ((Element)parts.item(pp)).getElementsByTagName("lefthand");
		SetInAcordSign(lefthands);
		}
	}	

	/*
	 * Move <sfz> out of notes, and move ties to the same note in another melody of the
	 * hand when the tied note is not continued in its own melody.
	 */
	private void PostProcessingOfExceptionElements(Document xmldoc){
		xmldoc.createElement("nullnode");
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0; pp<parts.getLength(); pp++){
			
		NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
			for(int mm=0; mm<measures.getLength(); mm++){
				
				//-----------------------------------------------------------------------------sfz
				NodeList sfz_list = ((Element)measures.item(mm)).getElementsByTagName("sfz");
				for(int i=0; i<sfz_list.getLength(); i++){
					Node sfz = sfz_list.item(i);
					Node note = sfz.getParentNode();
					// An sfz already inside dynamics is left in place.
					if(note.getNodeName().equals("dynamics"))continue;
					// An sfz that already carries _d-start is taken as relocated and skipped.
					if(((Element)sfz).hasAttribute("_d-start"))continue;
					((Element)sfz).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
					((Element)sfz).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
					Node rmed_sfz = note.removeChild(sfz);
					// The sfz is placed in front of its former note, with the note's timing, and
					// stays inside the measure.
					note.getParentNode().insertBefore(rmed_sfz, note);
					if(note.getNodeName().equals("dynamics")&&!note.hasChildNodes()){
						note.getParentNode().removeChild(note);
					}
				}
				//-----------------------------------------------------------------------------
				for(int h=0; h<2; h++){
				
					String s_hand = "righthand";
					if(h==1)s_hand = "lefthand";
					NodeList hand_list = ((Element)measures.item(mm)).getElementsByTagName(s_hand);
					for(int i=0; i<hand_list.getLength(); i++){
						
						Node hd = hand_list.item(i);
						NodeList melodies = ((Element)hd).getElementsByTagName("melody");
						// Ties are moved between melodies only when a hand has two or more
						// melodies.
						if(melodies.getLength()<=1) continue;
						for(int j=0; j<melodies.getLength(); j++){
							Node melody = melodies.item(j);
							NodeList tie_s = ((Element)melody).getElementsByTagName("tie");
							for(int k=0; k<tie_s.getLength(); k++){
								Node tie = tie_s.item(k);
								Node note1 = tie.getParentNode();
							
								// A tie whose pitch continues in the next note of its own melody
								// is left alone.
								if(CompareNextNoteOfPitch(note1))continue;
								String mdur_max = GetMeasureDuration(tie);
								// A tie on a note ending at the measure's end is left alone. Both
								// values are compared as strings, so "480" and "0480" would not
								// match.
								if(mdur_max.equals(GetNoteEndDuration(tie)))continue;

								for(int m=0; m<melodies.getLength(); m++){
									if(j==m) continue;
									Node melody2 = melodies.item(m);
									Node note2 = SearchSameNoteInMeasure(melody2, note1);
									if(note2==null)continue;
									if(CompareNextNoteOfPitch(note2)){
										MoveTie(note1, note2);
									}
								}
							}
						}
					}
				}//h
			}//mm
		}//pp
	}

	/**
	 * This climbs at most 10 ancestors to find the measure. The measure must contain a
	 * measure_duration with _dur.
	 */
	private String GetMeasureDuration(Node node){
		int max_depth=10;
		Node cnode = node.getParentNode();
		int i=0;
		for (; i<max_depth; i++, cnode = cnode.getParentNode()) {
			if(cnode.getNodeName().equals("measure")) break;
		}
		return ((Element)((Element)cnode).getElementsByTagName("measure_duration").item(0)).getAttribute("_dur");
	}
	
	/**
	 * This checks the node, its parent and its grandparent for a note; otherwise it returns null.
	 * The note's _d-end is used, falling back to the chord's.
	 */
	private String GetNoteEndDuration(Node node){
		int max_depth=3;
		int i=0;
		Node cnode = node;
		for (i=0; i<max_depth; i++, cnode = cnode.getParentNode()) {
			if(cnode.getNodeName().equals("note")) break;
		}
		if(i==max_depth)return null;
		String edur = ((Element)cnode).getAttribute("_d-end");
		if(!edur.equals("")) return edur;
		cnode = cnode.getParentNode();
		if(cnode.getNodeName().equals("chord")){
			edur = ((Element)cnode).getAttribute("_d-end");
			if(!edur.equals("")) return edur;
		}
		return  null;
	}
	
	private void MoveTie(Node note1, Node note2){
		Node tie = ((Element)note1).getElementsByTagName("tie").item(0);
		// The tie is placed ahead of the target note's staff element so it comes before staff, as
		// in MusicXML note child order. With no staff it is appended.
		Node staff = ((Element)note2).getElementsByTagName("staff").item(0);
		Node rmed_tie = tie.getParentNode().removeChild(tie);
		if(staff!=null){
			staff.getParentNode().insertBefore(rmed_tie, staff);
		}else{
			note2.appendChild(rmed_tie);
		}
	}
	
	private Node SearchSameNoteInMeasure (Node measure, Node org_note){
		String org_step =((Element)org_note).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		String org_octave =((Element)org_note).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
		if(((Element)org_note).getElementsByTagName("unpitched").getLength()!=0)return null;
		int org_dstart=0;
		String org_DStart =((Element)org_note).getAttribute("_d-start");
		// A chord member takes its start from the chord. Either start must be numeric, or parseInt
		// throws NumberFormatException.
		if(!org_note.getParentNode().getNodeName().equals("chord")){
			org_dstart =Integer.parseInt(org_DStart);
		}else{
			org_dstart =Integer.parseInt(((Element)org_note.getParentNode()).getAttribute("_d-start"));
		}
		
		NodeList notes = ((Element)measure).getElementsByTagName("note");
		for(int i=0; i<notes.getLength(); i++){
			Node note = notes.item(i);
			int dstart=0;
			String DS = ((Element)note).getAttribute("_d-start");
			if(!DS.equals("")){
				dstart=Integer.parseInt(DS);
			}else{
				DS = ((Element)note.getParentNode()).getAttribute("_d-start");
				if(DS.equals("")) continue;
				dstart=Integer.parseInt(DS);
			}
			// Notes are expected in start order: the search stops at the first note starting after
			// the original.
			if(dstart>org_dstart) return null;
			NodeList rests = ((Element)note).getElementsByTagName("rest");
			if(rests.getLength()!=0) continue;
			NodeList types = ((Element)note).getElementsByTagName("type");
			if(types.getLength()==0) continue;
			NodeList N_steps =((Element)note).getElementsByTagName("step");
			NodeList N_octave =((Element)note).getElementsByTagName("octave");
			if(!N_steps.item(0).getFirstChild().getNodeValue().equals(org_step)) continue;
			if(!N_octave.item(0).getFirstChild().getNodeValue().equals(org_octave)) continue;
			// This compares the notes' own _d-start strings. Two chord members without their own
			// _d-start both read "" and pass this test.
			if(!((Element)note).getAttribute("_d-start").equals(org_DStart)) continue;
			if(((Element)note).getElementsByTagName("unpitched").getLength()!=0)continue;

			measure.getParentNode().getParentNode();
			measure.getParentNode().getParentNode().getParentNode();
			return note;
		}
		return null;
	}	

	
}
