package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange{
	
	/**
	 * Used by SetInAcordSign(NodeList) and must be set before that runs.
	 */
	public Document xmldoc;
	
	
	/**
	 * Attaches the pedal and word elements of each measure to neighbouring notes, only for the
	 * kinds enabled in par.
	 */
	private void MoveDynamicAndPedalToNote(Document xmldoc, exec_paramter par ){
		NodeList measureL = xmldoc.getElementsByTagName("measure");
		for (int i=0;i<measureL.getLength();i++) {
			Node measure = measureL.item(i);
            // Pedals are only moved when rm_pedal is nonzero; RmPedalAndWord deletes them when it
            // is zero.
            if (par.rm_pedal != 0 ){					
    			MoveDynamicAndPedalToNoteNext(measure, "pedal-start");
    			MoveDynamicAndPedalToNoteNext(measure, "pedal-stop");
            }
            //word-full,and word-abbr
            if (par.expression_word != 0){				
    			MoveDynamicAndPedalToNoteNext(measure, "word-abbr");
    			MoveDynamicAndPedalToNoteNext(measure, "word-full");
            }
 
		}
	}
	private void MoveDynamicAndPedalToNoteNext(Node node, String n_name)
	{// first attach each element to the following note ("prev"), the rest to the preceding note ("next")
		NodeList dynamicL = ((Element) node).getElementsByTagName(n_name);
		// A moved element stays under the measure, so the live list keeps its length. Elements are
		// attached starting from the last one.
		for (int j=(dynamicL.getLength()-1); j>=0; j--) {
			Node dynamic = dynamicL.item(j);
			Node prev = SearchNextNodeWithoutForwardOrBackup(dynamic);
			// A chord match is not accepted here, so an element next to a chord stays where it is.
			if ((prev != null)&&(prev.getNodeName().equals("note"))){
				dynamic.getParentNode().removeChild(dynamic);
				// Placed as the first child of the following note and marked "prev". The MoveOut
				// methods read this mark to put it back before that note, timed at its _d-start.
				prev.insertBefore(dynamic, prev.getFirstChild());
				((Element) dynamic).setAttribute("move", "prev");
			}
		}

		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			// Elements already placed in a note by the first pass are left alone.
			if(!dynamic.getParentNode().getNodeName().equals("note")){
				Node prev = SearchPrevNodeWithoutForwardOrBackup(dynamic);
				if ((prev != null)&&(prev.getNodeName().equals("note"))){
					dynamic.getParentNode().removeChild(dynamic);
					// Appended to the preceding note and marked "next". The MoveOut methods put it
					// back after that note, timed at its _d-end.
					prev.appendChild(dynamic);
					((Element) dynamic).setAttribute("move", "next");
				}
			}
		}

	}
	private Node SearchPrevNodeWithoutForwardOrBackup (Node node){
		Node prev = node;
		// At most 10 siblings are examined, whitespace text nodes included. A backup or forward
		// between the element and the note ends the search with null.
		for(int k=0;k < 10;k++){
			prev = prev.getPreviousSibling();
			if(prev==null)break;
			if (!prev.getNodeName().equals("#text")){
				if(prev.getNodeName().equals("note")) {
					return prev;
				}
				else if(prev.getNodeName().equals("chord")) {
					return prev;
				}
				else if(prev.getNodeName().equals("backup")){
					return null;
				}
				else if(prev.getNodeName().equals("forward")){
					return null;
				}
			}
		}
		return null;
	}
	private Node SearchNextNodeWithoutForwardOrBackup (Node node){
		Node prev = node;
		for(int k=0;k < 10;k++){
			prev = prev.getNextSibling();
			if(prev==null)break;
			if (!prev.getNodeName().equals("#text")){
				if(prev.getNodeName().equals("note")) {
					return prev;
				}
				else if(prev.getNodeName().equals("chord")) {
					return prev;
				}
				else if(prev.getNodeName().equals("backup")){
					return null;
				}
				else if(prev.getNodeName().equals("forward")){
					return null;
				}
			}
		}
		return null;
	}
	/**
	 * Same two passes as MoveDynamicAndPedalToNoteNext in reverse order, so the preceding note
	 * wins.
	 */
	private void MoveDynamicAndPedalToNoteNext20091104org(Node node, String n_name)
	{// first attach each element to the preceding note ("next"), the rest to the following note ("prev")
		NodeList dynamicL = ((Element) node).getElementsByTagName(n_name);
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			Node prev = SearchPrevNodeWithoutForwardOrBackup(dynamic);
			if ((prev != null)&&(prev.getNodeName().equals("note"))){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
				((Element) dynamic).setAttribute("move", "next");
			}
		}

		for (int j=(dynamicL.getLength()-1); j>=0; j--) {
			Node dynamic = dynamicL.item(j);
			if(!dynamic.getParentNode().getNodeName().equals("note")){
				Node prev = SearchNextNodeWithoutForwardOrBackup(dynamic);
				if ((prev != null)&&(prev.getNodeName().equals("note"))){
					dynamic.getParentNode().removeChild(dynamic);
					prev.insertBefore(dynamic, prev.getFirstChild());
					((Element) dynamic).setAttribute("move", "prev");
				}
			}
		}

	}
	
	/**
	 * Prefers the following note and falls back to the preceding one; nothing is marked with move.
	 */
	private void MoveDynamicAndPedalToNoteNext_Org(Node node, String n_name)
	{
		NodeList dynamicL = ((Element) node).getElementsByTagName(n_name);
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			Node prev = SearchNextNode(dynamic);
			boolean next = true;
			if (prev == null) {
				prev = SearchPrevNode(dynamic);
				next = false;
			}
			if ((prev != null)&&(prev.getNodeName().equals("note"))){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
				if (!next) {
					j--;
				}
			}			
		}
	}
	
	/**
	 * Prefers the preceding note and falls back to the following one.
	 */
	private void MoveDynamicAndPedalToNote(Node node, String n_name)
	{
		NodeList dynamicL = ((Element) node).getElementsByTagName(n_name);
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			Node prev = SearchPrevNode(dynamic);
			if (prev == null) {
				prev = SearchNextNode(dynamic);
			}
			if ((prev != null)&&(prev.getNodeName().equals("note"))){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
			}		
		}
	}
	/**
	 * Like SearchNextNodeWithoutForwardOrBackup, but backup and forward do not stop it; it is
	 * still limited to 10 siblings.
	 */
	private Node SearchNextNode(Node node){
		Node prev = node;
		for(int k=0;k < 10;k++){
			prev = prev.getNextSibling();
			if(prev==null)return null;
			if (!prev.getNodeName().equals("#text")){
				if(prev.getNodeName().equals("note")) {
					return prev;
				}
				else if(prev.getNodeName().equals("chord")) {
					return prev;
				}
			}
		}
		return null;
	}


	/**
	 * Deletes pedals when rm_pedal is 0 and words when expression_word is 0.
	 */
	private void RmPedalAndWord(Document xmldoc, exec_paramter par ){
		NodeList measureL = xmldoc.getElementsByTagName("measure");
		for (int i=0;i<measureL.getLength();i++) {

			Node measure = measureL.item(i);
			if(par.rm_pedal == 0)
			{
				NodeList pedalL = ((Element) measure).getElementsByTagName("pedal-start");
				// j--, j++ leaves j at 0, so item 0 is always taken. Each removal shrinks the live
				// list until it is empty.
				for (int j=0; j<pedalL.getLength(); j--, j++) {
					Node pedal = pedalL.item(j);
					pedal.getParentNode().removeChild(pedal);
				}		
				pedalL = ((Element) measure).getElementsByTagName("pedal-stop");
				for (int j=0; j<pedalL.getLength(); j--, j++) {
					Node pedal = pedalL.item(j);
					pedal.getParentNode().removeChild(pedal);
				}
			}
			if(par.expression_word == 0)
			{
				NodeList wordL = ((Element) measure).getElementsByTagName("word-full");
				for (int j=0; j<wordL.getLength(); j--, j++) {
					Node word = wordL.item(j);
					word.getParentNode().removeChild(word);
				}		
				wordL = ((Element) measure).getElementsByTagName("word-abbr");
				for (int j=0; j<wordL.getLength(); j--, j++) {
					Node word = wordL.item(j);
					word.getParentNode().removeChild(word);
				}
			}
		}
	}
	
	
	
	private void MoveOutPedalAndWordFromDirection(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int p=0; p<parts.getLength();p++) {
			NodeList measures = ((Element) parts.item(p)).getElementsByTagName("measure");
			for (int i=0;i<measures.getLength();i++) {
				Node measure = measures.item(i);
				NodeList directs = ((Element) measure).getElementsByTagName("direction");	
				for (int d=0; d<directs.getLength(); d++) {
					Node direct = directs.item(d);
					// Only directions whose ThirdPoint is exactly "false" are unpacked; a
					// direction without the attribute is kept.
					if(!((Element) direct ).getAttribute("ThirdPoint").equals("false"))continue;
					NodeList words = ((Element)direct).getElementsByTagName("word-full");
					if(words.getLength() != 0){
						((Element) words.item(0)).setAttribute("s66", "first");
						((Element) words.item(words.getLength()-1)).setAttribute("e66", "last");
					}					
					NodeList nodes = direct.getChildNodes();
					
					// the child list is live, so the first child is always taken next
					for (int n=0; n<nodes.getLength(); n--, n++) {
						Node node = nodes.item(n);
						direct.removeChild(node);
						// Each child is placed before the direction in turn, so the children keep
						// their order.
						direct.getParentNode().insertBefore(node, direct);
					}
					direct.getParentNode().removeChild(direct);
					
					// the removed direction drops out of the live list
					d--;
				}
			}

		}
	}
	private void MoveOutDynamicAndPedalFromNote(Document xmldoc, exec_paramter par ){
		NodeList measureL = xmldoc.getElementsByTagName("measure");
		for (int i=0;i<measureL.getLength();i++) {
			Node measure = measureL.item(i);
	
		    //word-full,and word-abbr
			if(par.expression_word != 0 )
			{
				// Each call inserts its "prev" directions directly before the note, so before one
				// note they end up in call order: word-full, pedal-start, word-abbr. pedal-start
				// is handled whatever rm_pedal is.
				MoveOutDynamicAndPedalFromNote(xmldoc, measure, "word-full");
			}
			MoveOutDynamicAndPedalFromNote(xmldoc, measure, "pedal-start");
			if(par.expression_word != 0 )
			{
				MoveOutDynamicAndPedalFromNote(xmldoc, measure, "word-abbr");
			
			}
			MoveOutPedalStopFromNoteToNextNote(xmldoc, measure, "pedal-stop");
		}
	}
	

	private void MoveOutPedalStopFromNoteToNextNote(Document xmldoc, Node measure, String nodename){
		NodeList dynamicL = ((Element) measure).getElementsByTagName(nodename);
		int num = dynamicL.getLength();
		if(num < 1)return; 
		String sequence = "";

		Node direct = null;
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			if(((Element) dynamic).getAttribute("move").equals("prev")) {
				
				Node note = dynamic.getParentNode();
				// When the note sits inside a chord, timing and placement come from the chord.
				if(note.getParentNode().getNodeName().equals("chord")) note = note.getParentNode();
				((Element) dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
				((Element) dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));
				// Consecutive elements on notes with the same sequence share one direction, and a
				// different sequence value opens a new one.
				if (!((Element)note).getAttribute("sequence").equals(sequence)){
					sequence = ((Element)note).getAttribute("sequence");
					direct = xmldoc.createElement("direction");
					((Element) direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
					((Element) direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));
					((Element) direct).setAttribute("ThirdPoint", "false");
					Node next = note.getNextSibling();
					// The direction goes after the note, or before it when the note is the last
					// child.
					if(next != null)next.getParentNode().insertBefore(direct, next);
					else note.getParentNode().insertBefore(direct, note);
				}
				direct.appendChild(dynamic);
			}
		}
		// Reset so the backward pass groups independently of the forward pass.
		sequence = "";

		// Walking backwards and prepending with insertBefore keeps document order inside the
		// direction. For elements a, b on one note, b goes in first and then a is put in front of
		// it.
		for (int j=dynamicL.getLength()-1; j>=0; j--) {
			Node dynamic = dynamicL.item(j);
			if(((Element) dynamic).getAttribute("move").equals("next")){
				
				Node note = dynamic.getParentNode();
				if(note.getNodeName().equals("note")){//rest ignore
					if(note.getParentNode().getNodeName().equals("chord"))note = note.getParentNode();
					((Element) dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));
					((Element) dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));


					if (!((Element)note).getAttribute("sequence").equals(sequence)){
						sequence = ((Element)note).getAttribute("sequence");
						direct = xmldoc.createElement("direction");
						((Element) direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));
						((Element) direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
						((Element) direct).setAttribute("ThirdPoint", "false");
						
							// This puts the direction in the tree, and the following insertBefore
							// or appendChild moves it, since DOM insertion relocates a node that
							// already has a parent.
							note.getParentNode().insertBefore(direct, note);
							// then move the direction before the next note, or to the end
							Node Pre_note = note.getNextSibling();
							if(Pre_note != null){
								Node Pre_note2 = SearchNextNodeWithoutForwardOrBackup(Pre_note);
								if(Pre_note2 != null){
								   note.getParentNode().insertBefore(direct, Pre_note2);
								}
								else{
									note.getParentNode().appendChild(direct);
								}
							}
							else {
								note.getParentNode().appendChild(direct);
							}
						}
	
					direct.insertBefore(dynamic, direct.getFirstChild());
				}
			}
		}
	}

	private void MoveOutDynamicAndPedalFromNote(Document xmldoc,Node measure, String nodename ){
		NodeList dynamicL = ((Element) measure).getElementsByTagName(nodename);
		int num = dynamicL.getLength();
		if(num < 1)return; 
		String sequence = "";
		Node direct = null;
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			if(((Element) dynamic).getAttribute("move").equals("prev")) {
				
				Node note = dynamic.getParentNode();
				if(note.getParentNode().getNodeName().equals("chord"))note = note.getParentNode();
				((Element) dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
				((Element) dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));
				if (!((Element)note).getAttribute("sequence").equals(sequence)){
					sequence = ((Element)note).getAttribute("sequence");
					direct = xmldoc.createElement("direction");
					((Element) direct).setAttribute("ThirdPoint", "false");
					((Element) direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
					((Element) direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));
					note.getParentNode().insertBefore(direct, note);
				}
				direct.appendChild(dynamic);
			}
		}
		sequence = "";
		for (int j=dynamicL.getLength()-1; j>=0; j--) {
			Node dynamic = dynamicL.item(j);
			if(((Element) dynamic).getAttribute("move").equals("next")){
				
				Node note = dynamic.getParentNode();
				if(note.getNodeName().equals("note")){//rest ignore
					if(note.getParentNode().getNodeName().equals("chord"))note = note.getParentNode();
					((Element) dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));
					((Element) dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
					if (!((Element)note).getAttribute("sequence").equals(sequence)){
						sequence = ((Element)note).getAttribute("sequence");
						direct = xmldoc.createElement("direction");
						((Element) direct).setAttribute("ThirdPoint", "false");
						((Element) direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));
						((Element) direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
						
							// After the second insertion the direction sits directly after the
							// note, or last in its parent.
							note.getParentNode().insertBefore(direct, note);
							
							Node Pre_note = note.getNextSibling();
							if(Pre_note != null)note.getParentNode().insertBefore(direct, Pre_note);
							else note.getParentNode().appendChild(direct);
					}
	
					direct.insertBefore(dynamic, direct.getFirstChild());
				}
			}
		}
	}
	
	// moves every attribute after the first into the right and left hands of its measure,
	// then drops child elements whose number belongs to the other hand
	public void MoveAttributeToHands(Document xmldoc){
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for (int i0=0; i0<PartsList.getLength(); i0++) {
			Node part = PartsList.item(i0);
			NodeList AttributeList = ((Element) part).getElementsByTagName("attribute");
			// Starting at 1 leaves the part's first attribute in place.
			for (int i=1; i<AttributeList.getLength(); i++) {
				Node att = AttributeList.item(i);
				Node measure = att.getParentNode();
				// The attribute's parent is taken to be the measure. That measure must hold a
				// righthand and a lefthand, since item(0) on an empty list gives null.
				measure.removeChild(att);
				if(!att.hasChildNodes()){
					// An empty attribute is dropped; removal shrinks the part's live list, so the
					// same index is read again.
					i--;
				}
				else{
					NodeList rights = ((Element) measure).getElementsByTagName("righthand");
					Node right = rights.item(0);
					NodeList lefts = ((Element) measure).getElementsByTagName("lefthand");
					Node left = lefts.item(0);
					if(!((Element) right).getAttribute("type").equals("dummy")){
						right.insertBefore(att, right.getFirstChild());
						if(!((Element) left).getAttribute("type").equals("dummy")){
							Node att2 = att.cloneNode(true);
							left.insertBefore(att2, left.getFirstChild());
							// The moved attribute and its left-hand copy both re-enter the live
							// list under this measure, and i++ steps over the copy so it is not
							// handled again.
							i++;
						}
					}
					else if(!((Element) left).getAttribute("type").equals("dummy")){
						left.insertBefore(att, left.getFirstChild());
					}
				}
			}
			// Second pass over the same live list, which now holds the moved attributes and their
			// copies.
			for (int i=1; i<AttributeList.getLength(); i++) {
				Node att = AttributeList.item(i);
				String hand_num = "0";
				String hd = att.getParentNode().getNodeName();
				// The right hand keeps children numbered "1" and the left hand "2"; any other
				// parent gives "0". Children without a number attribute are always kept.
				if(hd.equals("righthand"))hand_num = "1";
				if(hd.equals("lefthand"))hand_num = "2";
				NodeList key_times = att.getChildNodes();
				for (int j=0; j<key_times.getLength(); j++) {
					Node key = key_times.item(j);
					if(!key.getNodeName().equals("#text") && ((Element) key).hasAttribute("number")
							&& !((Element) key).getAttribute("number").equals(hand_num)){
						key.getParentNode().removeChild(key);
						// The child list is live, so the index is stepped back after a removal.
						j--;
					}
				}
			}
		}
	}

    private void SetInAcordSign(NodeList hands){
	
		for (int i=0; i<hands.getLength(); i++) {
			Node hd = hands.item(i);
			NodeList measure_list = ((Element)hd).getElementsByTagName("melody");
	        // Every melody after the first in a hand gets a buwake element just before it.
	        for(int kk = 1; kk < measure_list.getLength(); kk++){
		    	Node c_element = measure_list.item(kk);
		    	// Uses the xmldoc field, not a parameter. It must be the document that owns the
		    	// hands, or DOM insertion rejects the new element.
		    	Node buwake = xmldoc.createElement("buwake");
		    	(c_element.getParentNode()).insertBefore(buwake, c_element);
	        }
		}
	
		
	}
	private void SetInAcordSign(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp=0; pp<parts.getLength();pp++) {
			
			NodeList righthands = ((Element) parts.item(pp)).getElementsByTagName("righthand");
	        SetInAcordSign(righthands);		
			NodeList lefthands = ((Element) parts.item(pp)).getElementsByTagName("lefthand");
	        SetInAcordSign(lefthands);
		}
		
    }
	// ***********************************************************
	// 例外的XMLデータの補完処理
	// 混成和音データの補完，複合タイ
	private void PostProcessingOfExceptionElements(Document xmldoc){
		xmldoc.createElement("nullnode");
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp=0; pp<parts.getLength();pp++) {
			
            // sfz要素をnoteから取り出し，noteの手前に置く
			
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
	        for(int mm = 0; mm < measures.getLength(); mm++){
				NodeList sfz_list = ((Element) measures.item(mm)).getElementsByTagName("sfz");
	            for(int i = 0; i < sfz_list.getLength(); i++){
			    	Node sfz = sfz_list.item(i);
			    	Node note = sfz.getParentNode();
			    	// An sfz already inside dynamics stays put.
			    	if(note.getNodeName().equals("dynamics"))continue;
					// An sfz that already has _d-start is skipped. Otherwise it takes the note's
					// _d-start and _d-end before being moved in front of the note.
					if(((Element)sfz).hasAttribute("_d-start"))continue;

			    	((Element)sfz).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
                    ((Element)sfz).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
			    	Node rmed_sfz = note.removeChild(sfz);
			    	(note.getParentNode()).insertBefore(rmed_sfz, note);
			    	if(note.getNodeName().equals("dynamics")){
			    		if(!note.hasChildNodes()){
			    			(note.getParentNode()).removeChild(note);
			    		}
			    	}

	            }

				for(int h = 0; h < 2; h++ ){
					// 混成和音の補完のための処理
					String s_hand = "righthand";
					if(h == 1)s_hand = "lefthand";
		            NodeList hand_list = ((Element) measures.item(mm)).getElementsByTagName(s_hand);
		            for(int i = 0; i < hand_list.getLength(); i++){
				    	Node hd = hand_list.item(i);
				    	NodeList melodies = ((Element)hd).getElementsByTagName("melody");
						
						// Ties are only compared across melodies when the hand has more than one.
						if(melodies.getLength() > 1){
				            for(int j = 0; j < melodies.getLength(); j++){
				            	Node melody = melodies.item(j);
				            	NodeList tie_s = ((Element)melody).getElementsByTagName("tie");
				                for(int k = 0; k < tie_s.getLength(); k++){
				                	Node tie = tie_s.item(k);
				                	Node note1 = tie.getParentNode();
				                	// A tie for which CompareNextNoteOfPitch holds on its own note
				                	// is left alone. A partner note2 in another melody must
				                	// satisfy it instead.
				                	if(CompareNextNoteOfPitch(note1))continue;
				                	String mdur_max = GetMeasureDuration(tie);
				                	if(mdur_max.equals(GetNoteEndDuration(tie)))continue;//for last note
				                	for(int m = 0; m < melodies.getLength(); m++){
										if(j == m)continue;
										Node melody2 = melodies.item(m);
										Node note2 = SearchSameNoteInMeasure(melody2, note1);
										if(note2 == null) continue;
				                		if(!CompareNextNoteOfPitch(note2))continue;
                                        MoveTie(note1,note2);
				                	}
						        }
				            }
					    }
		            }
	            }
	            
			
	        }
		}
		
    }

}
