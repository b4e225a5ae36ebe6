package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange { 
	public Document xmldoc;
	public exec_paramter parameter;   // parameters
	
	/**
	 * Counts the child nodes of the given node that are not text nodes.
	 * @param tech node whose children are counted
	 */
	private int CountElement(Node tech) {
		NodeList els = tech.getChildNodes();
		int num=0;
		for(int i=0; i<els.getLength(); i++) {
			// Only #text nodes are skipped, so comment nodes count too.
			if(!els.item(i).getNodeName().toString().equals("#text")) num++;
		}
		return num;
	}
	private void arrangeNoteOrderInChord(Document xmldoc , exec_paramter para) {
		int pitch;
		int i;
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");   // get part elements
		
		for(int pp=0; pp<parts.getLength();pp++)
		{
			NodeList measure_list = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure");  // get measure elements
			
			for(int ii=0; ii<measure_list.getLength(); ii++)
			{
				int j, k, k1, j1;
				NodeList chord_list = ((Element)(Element)measure_list.item(ii)).getElementsByTagName("chord");
				
				for(i=0, pitch = 0; i<chord_list.getLength(); i++)
				{
					Node chord = chord_list.item(i);
					NodeList note_list = ((Element)chord).getElementsByTagName("note");
					Node PChord = chord.getParentNode();
					// Selection sort on getAverageNotePitch. It is ascending unless chord_order is
					// 2, or chord_order is 0 and righthand sits two to four levels above the
					// chord; then the else branch sorts descending.
					if(!(para.chord_order==2 || (para.chord_order==0 && 
							    (chord.getParentNode().getParentNode().getNodeName().equals("righthand") || 
							    (chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand"))   ||
								(chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand")))
							)))
					{
						for(k1=0; k1<note_list.getLength()-1; k1++)
						{
							Node note_i1 = note_list.item(k1);
							// Only notes that are direct children of this chord take part, since
							// their grandparent is the chord's parent. Notes nested deeper, such
							// as inside grace-e, keep their place.
							if(note_i1.getParentNode().getParentNode().isSameNode(PChord))
							{
								int   min = this.getAverageNotePitch(note_i1), aj1;               // Find the smallest note to change the first location in the chord.
								Node old;
								k=k1;
								for(j1=k1+1; j1<note_list.getLength(); j1++)
								{
									Node note_j1 = note_list.item(j1);
									if(note_j1.getParentNode().getParentNode().isSameNode(PChord))
									{
										aj1 = this.getAverageNotePitch(note_j1);
										if(aj1 < min){ min = aj1; k=j1; }
									}
								}
								// note_list is live. After replaceChild moves item k1 into slot k,
								// item(k1) names the node that followed it, so insertBefore puts
								// the old item k into the vacated slot and the pair is swapped. A
								// static copy of the list would break this index.
								old = chord.replaceChild(note_list.item(k1), note_list.item(k)); // Find the smallest note and move it to the first place in the chord.
								chord.insertBefore(old, note_list.item(k1));
							}
						}
					}
					else{
						for(k1=0; k1<note_list.getLength()-1; k1++)
						{
							Node note_i1 = note_list.item(k1);
							if(note_i1.getParentNode().getParentNode().isSameNode(PChord))
							{
								int   min = this.getAverageNotePitch(note_i1), aj1;               
							    Node old;
							    k=k1;
							    for(j1=k1+1; j1<note_list.getLength(); j1++)
								{ 
							    	Node note_j1 = note_list.item(j1);
									if(note_j1.getParentNode().getParentNode().isSameNode(PChord))
									{
										aj1 = this.getAverageNotePitch(note_j1);
										if(aj1 > min){ min = aj1; k=j1;}
									}
								}
								old = chord.replaceChild(note_list.item(k1), note_list.item(k)); 
								chord.insertBefore(old, note_list.item(k1));
							}
						}
					} 
					
					// Inside grace-e, every note whose parent is a chord is numbered. Otherwise,
					// notes of chords inside grace-e are skipped. Three plain notes give c-seq 0,
					// 1, 2 and c-num 3.
					int num_note = note_list.getLength();
					boolean grace_e = chord.getParentNode().getNodeName().equals("grace-e");
					int i_num=0, g_num=0;
				    for(k= 0; k<num_note; k++){
					    Node note, p_note;
					    note = note_list.item(k);
					    p_note = note.getParentNode();
					    if(p_note.getNodeName().equals("chord")){
						    if(grace_e){
							    ((Element)note).setAttribute( "c-seq", String.valueOf(g_num));
							    g_num++;
						    }
						    else{
							    if(!p_note.getParentNode().getNodeName().equals("grace-e"))
							    {
							    	((Element)note).setAttribute("c-seq", String.valueOf(i_num));
							    	i_num++;
							    }
						    }
					    }
				    }
				    if(grace_e){
				    	((Element)chord).setAttribute( "c-num", String.valueOf(g_num)); 
				    }
				    else{
				    	((Element)chord).setAttribute( "c-num", String.valueOf(i_num));
				    }
				} //for(i=0, pitch = 0; i<chord_list.getLength(); i++)
				
				for(i=0; i<chord_list.getLength(); i++)
				{
					Node chord = chord_list.item(i);
					NodeList note_list = ((Element)chord).getElementsByTagName("note");
					Node rmed_artic = null;
					Node rmed_time = null;
					Node rmed_tuplet = null;
					String seq = "";
					
					NodeList artics;
					artics = ((Element)chord).getElementsByTagName("articulations");
					Node[] artic_array = null;
					if(artics.getLength()!=0){
					   artic_array = new Node[artics.getLength()];
					   for(int aa=0; aa<artic_array.length; aa++)
						   artic_array[aa] = null;
					}
					// rmed_artic, rmed_time and rmed_tuplet are not reset per note. After the loop
					// each holds the last one removed from any note of the chord, except that a
					// tremolo-only articulations sets rmed_artic back to null.
					for(j=0, k=0; j<note_list.getLength(); j++)
					{
						Node note = note_list.item(j);
						if(seq.equals(""))
							seq = ((Element)note).getAttribute("sequence");
						Node artic = selectCNode(note, "articulations", nullnode);
						if(artic != nullnode)
						{
							String trem = ((Element)artic).getAttribute("tremolo-type");
							// Tremolo-single articulations stay on their note in whole or in part,
							// and artificial-harmonic ones stay in whole. All others are removed
							// so they can go to the first note.
							String harm = ((Element)artic).getAttribute("harmonic-type");
							
							if(trem.equals("tremolo-single"))
							{  
								NodeList ele_s = artic.getChildNodes();
								int nn=0;
								for(int jj=0; jj<ele_s.getLength(); jj++){
									String name = ele_s.item(jj).getNodeName();
									if(!name.equals("#text")&&!name.equals("artticulation-dummy")
										&&!name.equals("tremolo-single")){
										nn++;
									}
								}
								// With only the tremolo and dummies present, nothing moves.
								// Otherwise the other marks move, and a new articulations holding
								// just the tremolo and its tremolo-type stays in its place.
								if(nn==0) rmed_artic = null;
								else{
									Node tremolo = selectCNode(artic, "tremolo-single", nullnode);
									Node rm_tremolo = artic.removeChild(tremolo);
									Node artic_tremolo = xmldoc.createElement("articulations");
									artic_tremolo.appendChild(rm_tremolo);
									((Element)artic_tremolo).setAttribute("tremolo-type", "tremolo-single");
									artic.getParentNode().insertBefore(artic_tremolo, artic);
									((Element)artic).removeAttribute("tremolo-type");
									rmed_artic = artic.getParentNode().removeChild(artic);
								}
							}
							else if(harm.equals("artificial-harmonic")){
									// should do nothing
							}
							else{
								rmed_artic = artic.getParentNode().removeChild(artic);
							}
						}
						Node time = selectCNode(note, "time-modification", nullnode);
						if(time != nullnode)
						{
							rmed_time = time.getParentNode().removeChild(time);
						}
						Node tuplet = selectCNode(note, "tuplet", nullnode);
						if(tuplet != nullnode)
						{
							rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
						}
						
						if(rmed_artic!=null && artic!=nullnode)
						{
							artic_array[k] = rmed_artic;
							k++;
						}
					}
					// If the first note has no articulations left, only rmed_artic is inserted as
					// its first child. Otherwise the collected entries are merged into the one it
					// has, stopping at the first null slot.
					if(rmed_artic != null)
					{
						Node first_note = note_list.item(0);
						Node artic = selectCNode(first_note, "articulations", nullnode);
						Node first, old;
						if(artic == nullnode)
						{	
							first = first_note.getFirstChild();
							first.getParentNode().insertBefore(rmed_artic, first);
						}
						else{
							int   aa, jj;
							
							for(aa=0; aa<artic_array.length; aa++)
							{	
								if(artic_array[aa] == null) break;
								// Only one artticulation-dummy is removed per merged
								// articulations.
								NodeList arti_dummys = ((Element)artic).getElementsByTagName("artticulation-dummy");
								if(arti_dummys.getLength() != 0)
									arti_dummys.item(0).getParentNode().removeChild(arti_dummys.item(0));
								NodeList ch_artic_s = artic_array[aa].getChildNodes();
								// appendChild moves the node out of the live child list, so the index stays at 0
								for(jj=0; jj<ch_artic_s.getLength(); jj++){
								    old = artic.appendChild(ch_artic_s.item(jj));
								    jj--;
								}
								// getAttribute returns "" for an absent attribute, so only set
								// type attributes are copied. A later entry overwrites an earlier
								// one.
								for(int at=0; at<artic_type.length; at++)
								{
									String atype = ((Element)artic_array[aa]).getAttribute(artic_type[at]);
									if(!atype.equals(""))
										((Element)artic).setAttribute(artic_type[at], atype);
								}
							}
						}
					}
					// Each is put back as the first child of the first note in this order. With
					// articulations inserted too, the note then begins tuplet, time-modification,
					// articulations.
					if(rmed_time != null)
					{
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_time, first);
					}
					if(rmed_tuplet != null)
					{
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_tuplet, first);
					}

					// At most one bow mark moves per chord, checking up-bow before down-bow. A
					// technical holding nothing else moves whole; otherwise the bow gets a new
					// technical on the first note.
					for(int b=0; b<bows_type.length; b++)
					{
						NodeList bows = ((Element)chord).getElementsByTagName(bows_type[b]);
						if(bows.getLength()>0)
						{
						    NodeList notes = ((Element)chord).getElementsByTagName("note");
						    Node bow = bows.item(0);
						    Node note_1st = notes.item(0);
						    Node note_bow = bow.getParentNode().getParentNode();
						
						    if(!note_bow.isSameNode(note_1st))
						    {
							    Node tech = bow.getParentNode();
							    if(CountElement(tech)==1)
							    {
								    tech.getParentNode().removeChild(tech);
								    note_1st.appendChild(tech);
							    }
							    else{
								    Node tech_1st = xmldoc.createElement("technical");
								    note_1st.appendChild(tech_1st);
								    bow.getParentNode().removeChild(bow);
								    tech_1st.appendChild(bow);
							    }
							    break;
						    }
						}
					}
				} // for(i=0; i<chord_list.getLength(); i++)
			}  // for(int ii=0; ii<measure_list.getLength(); ii++)
		}
				
	}
    private String bows_type[] = { "up-bow", "down-bow" };
	
	/**
	 * Attributes copied when articulations are merged into the first note's.
	 */
	private String artic_type[] = { "stc-type", "harmonic-type", "tremolo-type" };
	
	/**
	 * In case that it is regarded as one note or chord by grouping by beam
	 * @param dest_node        Destination node
	 * @param source_list      Source node list
	 * @param dur              Duration
	 */
	private int restructNodesAndChordsWithBeam(
		Node   dest_node, NodeList source_list, int j, int dur, int flag, int div, String P_stem)
	{
		boolean    in_beam=false;
		int        max_pitch=0, min_pitch=9999, nearest_dur = 9999;
		Node       nullnode = xmldoc.createElement("nullnode");
		int        Dstart, Dend, min_dur;
		Node       note;
		
		// Each call moves at most one node whose _d-start equals j and recurses from its _d-end,
		// so the result is the number appended. It stops at dur, on an empty list, when dest_node
		// has no type, or when nothing matches.
		if(j==dur) return 0;
		if(source_list.getLength()==0)	return 0;
		Dstart = Dend = 0;
		min_dur = 9999;
		int i;
		note = null;
		
		NodeList typeL;
		typeL = ((Element)dest_node).getElementsByTagName("type");
		if(typeL.getLength()==0) return 0;
		Node pre_beam = typeL.item(0);
		String pre_type = pre_beam.getFirstChild().getNodeValue();
		// A match needs a beam whose first value is not begin and a first stem equal to P_stem.
		// The scan restarts at index 0 every call, so the removal below cannot skip items.
		for(i=0; i<source_list.getLength(); i++)
		{
			note = source_list.item(i);
			if(note.getNodeName().equals("note") || note.getNodeName().equals("chord"))
			{
			    NodeList beamL = ((Element)note).getElementsByTagName("beam");
			    if(beamL.getLength() != 0){
				    Node beam =beamL.item(0);
				
			        NodeList stemL = ((Element)note).getElementsByTagName("stem");
				    if(stemL.getLength()!= 0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
				    {
					    if(beam!=nullnode)			                    
					    {
						    String beam_order = beam.getFirstChild().getNodeValue();
						    if(!beam_order.equals("begin"))
						    {
							    // _d-start and _d-end must be numeric; Integer.parseInt throws on
							    // the "" returned for a missing attribute.
							    Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
							    if(Dstart == j) break;
						    }
					    }
				    }
			    }
			}
		}
		if(i==source_list.getLength()) return 0;
		NodeList c_types = ((Element)note).getElementsByTagName("type");
		// A node whose type differs from dest_node's first type is still moved but never flagged.
		// With no type, s_type stays null and is never read.
		boolean net_group = true;
		String  cur_type = null;
		if(c_types.getLength()==0) net_group = false;
		else{
			Node c_type = c_types.item(0);
			cur_type = c_type.getFirstChild().getNodeValue();
			if(!cur_type.equals(pre_type)){
				net_group = false;
			}
		}
		Dend = Integer.parseInt( ((Element)note).getAttribute("_d-end"));
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("_d-end", Integer.toString(Dend));
		
		// flag -2 becomes 0 only when dur is a multiple of div and j lies on a div boundary, e.g.
		// dur 12, div 4, j 8. div must not be 0. The reset is passed down the recursion.
		if(  (dur/div)*div==dur && (j%div)==0 )
		{
			if(flag==-2){ flag=0; }
		}
		
		// BeamGroup 2 flags at any position, other non-zero values only off div boundaries.
		// Eighth, quarter and half are never flagged.
		if(parameter.BeamGroup!=0 && (parameter.BeamGroup==2 || (j%div)!=0) && flag==0) {
			Node n_type = selectCNode( note, "type", nullnode);
			String s_type = cur_type;
			
			if(net_group){
				if(!s_type.equals("eighth") && !s_type.equals("quarter")  && !s_type.equals("half")){
				    ((Element)note).setAttribute("note-group", "true");
			    }
			}
		}
		
		return 1+restructNodesAndChordsWithBeam(
			dest_node, source_list, (Dend), dur, flag, div, P_stem);
	}
	
	private int restructNodesWithTupletRevised(
			   Node  dest_node, NodeList source_list, int j, int dur, int flag, String P_stem)
	{
		boolean    in_beam=false;
		int        max_pitch=0, min_pitch=9999, nearest_dur = 9999;
		Node       nullnode = xmldoc.createElement("nullnode");
		int        Dstart, Dend, min_dur;
		Node       note, notation, tuplet, time;
		
		if(j==dur) return 0;
		if(source_list.getLength()==0)	return 0;
		Dstart = Dend = 0;
		min_dur = 9999;
		int i;
		note = null;
		notation = null;
		tuplet = null;
		time = null;
		
		// First pass: a note with time-modification and stem P_stem, or a chord holding such a
		// note, whose _d-start is j.
		for(i=0; i<source_list.getLength(); i++)
			{
			note = source_list.item(i);
			if(note.getNodeName().equals("note"))
			{	
				time = selectCNode(note, "time-modification", nullnode);
				if(time==nullnode) continue;
				tuplet = selectCNode(note, "tuplet", nullnode);
			    Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
				NodeList stemL = ((Element)note).getElementsByTagName("stem");
				if(stemL.getLength()==0 || !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
					continue;
			    if(Dstart == j) break;
			}
			if(note.getNodeName().equals("chord"))
			{
				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for(k=0; k<notelist_in_chord.getLength(); k++)
				{
					Node note_in_chord = notelist_in_chord.item(k);
					time = selectCNode(note_in_chord, "time-modification", nullnode);
				    tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					NodeList stemL = ((Element)note_in_chord).getElementsByTagName("stem");
					if(stemL.getLength()!=0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()) &&
							time!=nullnode)
						break;
				}
				if(k!=notelist_in_chord.getLength()){
					Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
					if(Dstart == j) break;
				}
			}
		}
		// Second pass drops the stem test, so a member with another stem or none is still found.
		if(i==source_list.getLength())
		{
			for(i=0; i<source_list.getLength(); i++)
			{
				note = source_list.item(i);
				if(note.getNodeName().equals("note"))
				{	
					time = selectCNode(note, "time-modification", nullnode);
					if(time==nullnode) continue;
					tuplet = selectCNode(note, "tuplet", nullnode);
				    Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
				    if(Dstart == j) break;
				}
				if(note.getNodeName().equals("chord"))
				{
					NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
					int k;
					for(k=0; k<notelist_in_chord.getLength(); k++)
					{
						Node note_in_chord = notelist_in_chord.item(k);
						time = selectCNode(note_in_chord, "time-modification", nullnode);
					    tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
						if(time!=nullnode) break;
					}
					if(k!=notelist_in_chord.getLength()){
						Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
						if(Dstart == j) break;
					}
				}
			}
		}
		if(i==source_list.getLength())
			return 0;
		String tuplet_order = "";
		if(tuplet != nullnode) tuplet_order = ((Element)tuplet).getAttribute("type");
		// A node whose tuplet type is start is left in place and ends the chain.
		if(tuplet_order.equals("start")) return 0;
		
		Dend = Integer.parseInt( ((Element)note).getAttribute("_d-end"));
		
		// Here the flag is set before the move and without a div boundary test.
		if(parameter.BeamGroup != 0 && flag == 0){
			Node n_type = selectCNode( note, "type", nullnode);
			String s_type = null;
			if(n_type != nullnode) s_type = n_type.getFirstChild().getNodeValue();
			if(s_type != null){
			    if(!s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half"))
			    ((Element)note).setAttribute("note-group", "true");
			}
		}
		
		note.getParentNode().removeChild(note);
		
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("_d-end", Integer.toString(Dend));
		
		// The stop node is moved but returns 0, so the count excludes it. Node A followed by a
		// stop node B gives 1 though two moved.
		if(tuplet_order.equals("stop")) return 0;
		return 1+restructNodesWithTupletRevised(
			dest_node, source_list, (Dend), dur, flag, P_stem);
	}
	
	/**
	 * Matches on tuplet rather than time-modification, has no stem-free fallback, and strips
	 * tuplet and time-modification from the node it moves.
	 */
	private int restructNodesWithTupletRevisedOrg(
		Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem)
	{
		boolean    in_beam=false;
		int        max_pitch=0, min_pitch=9999, nearest_dur = 9999;
		Node       nullnode = xmldoc.createElement("nullnode");
		int        Dstart, Dend, min_dur;
		Node       note, notation, tuplet;
		
		if(j==dur) return 0;
		if(source_list.getLength()==0)	return 0;
		Dstart = Dend = 0;
		min_dur = 9999;
		int i;
		note = null;
		notation = null;
		tuplet = null;
		
		for(i=0; i<source_list.getLength(); i++)
		{
			note = source_list.item(i);
			if(note.getNodeName().equals("note"))
			{	
				tuplet = selectCNode(note, "tuplet", nullnode);
				if(tuplet==nullnode) continue;
				Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
				NodeList stemL = ((Element)note).getElementsByTagName("stem");
				if(stemL.getLength()==0 || !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
					continue;
				if(Dstart == j) break;
			}
			if(note.getNodeName().equals("chord"))
			{
				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for(k=0; k<notelist_in_chord.getLength(); k++)
				{
					Node note_in_chord = notelist_in_chord.item(k);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					NodeList stemL = ((Element)note_in_chord).getElementsByTagName("stem");
					if(stemL.getLength()!=0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()) &&
							tuplet!=nullnode)
						break;
				}
				if(k!=notelist_in_chord.getLength()){
					Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
					if(Dstart == j) break;
				}
			}
		}
		if(i==source_list.getLength()) return 0;
		String tuplet_order = ((Element)tuplet).getAttribute("type");
		
		Dend = Integer.parseInt( ((Element)note).getAttribute("_d-end"));
		
		// removeChild needs tuplet and time-modification as direct children of the note, otherwise
		// it throws a DOMException.
		if(note.getNodeName().equals("note"))
		{
			note.removeChild(tuplet);
			Node time = selectCNode(note, "time-modification", nullnode);
		    note.removeChild(time);
		}
		if(note.getNodeName().equals("chord"))
		{
			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
			for(int k=0; k<notelist_in_chord.getLength(); k++)
			{
				Node note_in_chord = notelist_in_chord.item(k);
				Node t_tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
				if(t_tuplet!=nullnode)
					note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord, "time-modification", nullnode);
			    if(time != nullnode)
				    note_in_chord.removeChild(time);
			}
		}
		
		if(parameter.BeamGroup!=0 && flag==0){
			Node n_type = selectCNode( note, "type", nullnode);
			String s_type = null;
			if(n_type != nullnode) s_type = n_type.getFirstChild().getNodeValue();
			if(s_type != null){
			    if(!s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half"))
			        ((Element)note).setAttribute("note-group", "true");
			}
		}
		
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("_d-end", Integer.toString(Dend));
		
		if(tuplet_order.equals("stop")) return 0;
 		// Continues through restructNodesWithTupletRevised, so only this first node is stripped;
 		// later nodes keep their tuplet marks.
 		return 1+restructNodesWithTupletRevised(
			dest_node, source_list, (Dend), dur, flag, P_stem);
	}
	
}
// end structure change
