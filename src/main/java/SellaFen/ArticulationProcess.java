/*
 * Reorders and tags articulation marks in a parsed score DOM, walking every part, measure and
 * melody the same way in both public methods. Arrangearticulations moves the child elements named
 * by the attributes in stc_type_name to the end of their articulations element.
 * StaccatoesAttribute handles each attribute in turn and finds runs of consecutive notes whose
 * articulations share the same attribute value and parent r-type. For runs of at least
 * parameter.abre_staccato notes it sets type "start", "continue" and "end" on the named child of
 * the first, middle and last notes.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class ArticulationProcess {

	/**
	 * Attribute names read from articulations elements; a non-empty value is the tag name of the
	 * child element it refers to, and both methods handle them in this order.
	 */
	public String[] stc_type_name = {"stc-type", "harmonic-type", "tremolo"}; 
	public void Arrangearticulations(Document xmldoc, exec_paramter parameter){

		NodeList parts=xmldoc.getElementsByTagName("part");

		for(int p_i=0;p_i<parts.getLength();p_i++){
			Node part=parts.item(p_i);

			NodeList measures=((Element) part).getElementsByTagName("measure");

			for(int m_i=0;m_i<measures.getLength();m_i++){
				Node measure=measures.item(m_i);

				NodeList melodies=((Element) measure).getElementsByTagName("melody");

				for(int mele_i=0;mele_i<melodies.getLength();mele_i++){
					Node melody=melodies.item(mele_i);
					NodeList artics=((Element) melody).getElementsByTagName("articulations");

					for(int art_i = 0; art_i < artics.getLength(); art_i++){
						Node artic = artics.item(art_i);
						int num = 0;
						
						for(int type = 0; type < stc_type_name.length; type++){
							String atype=((Element) artic).getAttribute(stc_type_name[type]);
							if(!atype.equals("")) num++;
						}
						if(num==0) continue;
						// move the typed articulation elements to the end of their articulations node
						for(int type = 0; type < stc_type_name.length; type++){
							String atype=((Element) artic).getAttribute(stc_type_name[type]);
							NodeList nodes = ((Element) artic).getElementsByTagName(atype);
							// An absent attribute or a name with no matching descendant is
							// skipped; only the first match is detached and re-appended, so the
							// moved elements end up last in stc-type, harmonic-type, tremolo
							// order.
							if(nodes.getLength() == 0) continue;
							Node node = nodes.item(0);
							node.getParentNode().removeChild(node);
							artic.appendChild(node);
						}
					}
				}
			}
		}
	}

    public void StaccatoesAttribute(Document xmldoc, exec_paramter parameter) {

		NodeList parts=xmldoc.getElementsByTagName("part");
	
		for(int p_i=0;p_i<parts.getLength();p_i++){
			Node part=parts.item(p_i);
		
			NodeList measures=((Element) part).getElementsByTagName("measure");
		
			for(int m_i=0;m_i<measures.getLength();m_i++){
				Node measure=measures.item(m_i);
			
				NodeList melodies=((Element) measure).getElementsByTagName("melody");
		
				for(int mele_i=0;mele_i<melodies.getLength();mele_i++){
					Node melody=melodies.item(mele_i);
					
					NodeList notes=((Element) melody).getElementsByTagName("note");
					// Each attribute is scanned over the whole melody separately, so one note can
					// take part in runs for several attributes.
					for(int type = 0; type < stc_type_name.length; type++){
						String pre_stc_type = "";
						String pre_r_type = "";
				 		for(int ch_i=0; ch_i<notes.getLength(); ch_i++){
				 			String stc_type = "";
				 			String r_type = "";
				 			Node note=notes.item(ch_i);
				 			NodeList artic_s=((Element) note).getElementsByTagName("articulations");
				 			if(artic_s.getLength()==0) continue;
				 			stc_type = ((Element) artic_s.item(0)).getAttribute(stc_type_name[type]);
				 			// Run key: the attribute value joined with the r-type of the
				 			// articulations element's parent; a following note extends the run
				 			// only when its key is equal.
				 			r_type = stc_type + ((Element) artic_s.item(0).getParentNode()).getAttribute("r-type");
				 			if(stc_type.equals("")) continue;
				 			if(pre_r_type.equals(r_type)) continue;
				 			
				 			// count the run of following notes with the same articulation type
				 			int num_arti = 1;
				 			Node start_note = note;
				 			int i;
				 			for(i = ch_i + 1; i < notes.getLength(); i++){
				 				Node next_note = notes.item(i);
				 				// Except for harmonic-type, notes of a chord after its first are
				 				// skipped, so they neither extend nor break the run.
				 				if(!stc_type_name[type].equals("harmonic-type") && next_note.getParentNode().getNodeName().equals("chord")){
				 					NodeList notes_in_chord = ((Element) next_note.getParentNode()).getElementsByTagName("note");
				 					if(!notes_in_chord.item(0).isSameNode(next_note)) continue;
				 				}
								NodeList next_artic_s=((Element) next_note).getElementsByTagName("articulations");
								pre_r_type = r_type;
								r_type = "";
								pre_stc_type= stc_type;
								stc_type = "";
								if(next_artic_s.getLength()!=0){
									stc_type = ((Element) next_artic_s.item(0)).getAttribute(stc_type_name[type]);
						 			r_type = stc_type + ((Element) next_artic_s.item(0).getParentNode()).getAttribute("r-type");
						 		}
				 				if(pre_r_type.equals(r_type)){
				 					num_arti++;
				 					continue;
				 				}
				 				break;
				 			}
							pre_r_type = "";
							
				 			// Run too short: setting ch_i to i - 1 lets the outer loop's increment
				 			// resume at the note that broke the run.
				 			if(num_arti < parameter.abre_staccato){ch_i = i - 1; continue;}
							// mark the run as start / continue / end
							InsertAttributeInStaccatoes(start_note, pre_stc_type, "type", "start");
							int last_note = 1;
							int end_note = i + 1;
							if(end_note > notes.getLength()) end_note = notes.getLength();
							for(i = ch_i + 1; i < end_note; i++){
								Node next_note = notes.item(i);
				 				if(!stc_type_name[type].equals("harmonic-type") && next_note.getParentNode().getNodeName().equals("chord")){
				 					NodeList notes_in_chord = ((Element) next_note.getParentNode()).getElementsByTagName("note");
				 					if(!notes_in_chord.item(0).isSameNode(next_note)) continue;
				 				}
								// Marks num_arti - 2 notes as continue, then stops with i on the
								// run's last counted note. Example: a run at notes 0 to 3 gives
								// num_arti 4, continue on notes 1 and 2, and i stops at 3, which
								// gets end.
								if(last_note> num_arti - 2) break;
								InsertAttributeInStaccatoes(next_note, pre_stc_type, "type", "continue");
								last_note++;
							}
							Node next_note = notes.item(i);
							InsertAttributeInStaccatoes(next_note, pre_stc_type, "type", "end");					
							// The outer loop's increment then moves past the end note.
							ch_i = i;
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the attribute on the first descendant of note whose tag is node_name; a null note, as
	 * from notes.item past the list end, or no such descendant leaves the DOM unchanged.
	 */
	private void InsertAttributeInStaccatoes(Node note, String node_name, String att_name, String att_value){

		if (note == null) return;

		NodeList art_nodes = ((Element) note).getElementsByTagName(node_name);

		if (art_nodes.getLength() == 0) {
			return;
		} else {
			((Element) art_nodes.item(0)).setAttribute(att_name, att_value); 
		}
    }


}
