package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Restructures the score DOM in place. Attributes _d-start and _d-end are read as integer tick
 * positions in divisions.
 */
class StructureChange {
	public exec_paramter parameter;
	
	private void AppendRestInForwardAndReconstructBeatgroupWithTuplet(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part"); 
		for(int pp = 0; pp < parts.getLength(); pp++){
			NodeList measure_list = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure"); 
			// Defaults are 4/4 with one division per quarter until a measure declares otherwise.
			// The values carry over to later measures and are reset for each part.
			int beat = 4;
			int beat_type = 4; 
			int div = 1;
			for(int kk=0; kk<measure_list.getLength(); kk++){ 
				Node measure = measure_list.item(kk);
				NodeList beats_list = ((Element)measure).getElementsByTagName("beats");  
				if(beats_list != null && beats_list.getLength() != 0){ 
					beat = Integer.parseInt(((Element)((Element)beats_list.item(0))).getAttribute("number"));
				}
				NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type"); 
				if(beat_type_list != null && beat_type_list.getLength() != 0){ 
					beat_type = Integer.parseInt(((Element)((Element)beat_type_list.item(0))).getAttribute("number"));
				}
				NodeList div_list = ((Element)measure).getElementsByTagName("divisions");  
				if(div_list != null && div_list.getLength() != 0){ 
					div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
				}
				// Ticks per beat. For example div=480 and beat_type=8 gives 240. Compound meters
				// (6, 9, 12 beats) triple it to a dotted beat, so 6/8 gives 720. Plain 3 is
				// excluded and stays at the simple beat.
				int div_beat = div*4/beat_type;
				if(beat%3 == 0 && beat != 3){
					div_beat = 3*div_beat;
				}
				int div_beat2 = div_beat/2;
				NodeList melody_list = ((Element)measure).getElementsByTagName("melody"); 
				if(melody_list != null){
					for(int kk2=0; kk2<melody_list.getLength(); kk2++){ 
						Node melody = melody_list.item(kk2);
						// Melodies whose parent has type="dummy" are skipped in this pass only.
						if(!((Element)((Element)melody.getParentNode())).getAttribute("type").equals("dummy")){
							int num_tuplet = 0;
							NodeList forward_list = ((Element)melody).getElementsByTagName("forward");  
							if(forward_list != null){ 
								for(int i=0; i<forward_list.getLength(); i++){
									Node forward = forward_list.item(i);
									Node dur_f = selectCNode(forward, "duration", nullnode);
									int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
									// Every forward needs numeric _d-start and _d-end attributes,
									// otherwise parseInt throws.
									int start = Integer.parseInt(((Element)forward).getAttribute("_d-start"));
									int end = Integer.parseInt(((Element)forward).getAttribute("_d-end"));
									int div_test = 2;
									// Finds the smallest jj from 2 upward for which jj*16*c_dur is
									// a multiple of div. With div=480 and c_dur=160, jj=2 leaves
									// 320 and jj=3 leaves 0, so div_test=3. If no jj fits,
									// div_test ends at max_tuplet_length-1. If max_tuplet_length
									// is 2 or less, it stays at 2.
									for(int jj=2; jj<parameter.max_tuplet_length; jj++){
										int test = jj*16*c_dur%div;
										div_test = jj;
										if(test == 0) break;
									}
									// The fifth argument is true when the forward starts on a
									// beat. Otherwise it is false when the forward ends on a beat,
									// then true when it starts on a half beat, and false in every
									// other case.
									if(start%div_beat == 0){
										num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
									}
									else if(end%div_beat == 0){
										num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
									}
									else if(start%div_beat2 == 0){
										num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
									}
									else{
										num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
									}
								}
								// Grouping is rebuilt only when at least one forward reported a
								// tuplet.
								if(num_tuplet != 0){
									NodeList time_m_L = ((Element)melody).getElementsByTagName("time-modification");  
									for(int j=0; j<time_m_L.getLength(); j++){
										Node time_m = time_m_L.item(j);
										Node p_node = time_m.getParentNode(); 
										// A time-modification on a note inside a chord is lifted
										// to chord level, just ahead of that note.
										if(p_node.getParentNode().getNodeName().equals("chord")){
											p_node.removeChild(time_m);
											p_node.getParentNode().insertBefore(time_m, p_node);
										}
									}	
									// ビームグループ結合時，チューブレットの場合を乗っ取る
									NodeList beam_group_L = ((Element)melody).getElementsByTagName("beam-group");
									// Dissolves every existing tuplet beam-group. Its note, chord
									// and forward children move out in front of it and get a
									// time-modification with the group's tuplet number if they
									// lack one. Any other children are discarded with the group.
									for(int j=0; j<beam_group_L.getLength(); j++){
										Node beam_group = beam_group_L.item(j);
										String tuplet_num = ((Element)beam_group).getAttribute("tuplet"); 
										if(!tuplet_num.equals("")){
											NodeList elementL = beam_group.getChildNodes();
											for(int jj=0; jj<elementL.getLength(); jj++){
												Node element = elementL.item(jj);
												if(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")){ 
													beam_group.removeChild(element); 
													// Child lists are live, so removing a child shifts
													// the rest down one place.
													jj--;
													beam_group.getParentNode().insertBefore(element, beam_group);
													Node time_m = selectCNode(element, "time-modification", null);
													if(time_m == null){
														time_m = xmldoc.createElement("time-modification");
														time_m.appendChild(xmldoc.createTextNode(tuplet_num));
														element.insertBefore(time_m, element.getFirstChild());
													}
												}
											}
											beam_group.getParentNode().removeChild(beam_group); 
											// The tag-name list is live and the group was just
											// removed, so the same index now holds the next group.
											j--;
										}
									}
									// Rebuilds tuplet beam-groups from scratch. Consecutive
									// elements that carry the same time-modification value are
									// gathered into one group, which records that value and the
									// span from its first _d-start to its last _d-end.
									NodeList element_L = melody.getChildNodes();
									Node beam_group = null;
									String S_post_time_m = "0"; 
									int num = 0; 
									for(int j=0; j<element_L.getLength(); j++){
										Node element = element_L.item(j);
										if(!element.getNodeName().equals("#text")){ 
											String Sdstart = ((Element)element).getAttribute("_d-start"); 
											if(!Sdstart.equals("")){
												String Sdend = ((Element)element).getAttribute("_d-end");
												if(!Sdend.equals("")){
													int dstart = Integer.parseInt(Sdstart);
													int dend = Integer.parseInt(Sdend);
													// Zero-length elements lying exactly on a beat are
													// left where they are.
													if(dstart != dend || dstart%div_beat != 0){
														Node time_md = selectCNode(element,"time-modification",null); 
														if(time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")){
															String S_time_m = time_md.getFirstChild().getNodeValue(); 
															if(!S_post_time_m.equals(S_time_m)){
																beam_group = xmldoc.createElement("beam-group"); 
																((Element)beam_group).setAttribute("tuplet", S_time_m); 
																((Element)beam_group).setAttribute("_d-start", Sdstart); 
																num = Integer.parseInt(S_time_m); 
																S_post_time_m = S_time_m; 
																element.getParentNode().insertBefore(beam_group, element); 
																// Inserting the group before element pushes element
																// to index j+1. This keeps j on element so the move
																// below takes the right node.
																j++; 
															}

															if(S_post_time_m.equals(S_time_m)){ 
																element.getParentNode().removeChild(element); 
																j--;
																beam_group.appendChild(element); 
																num--; 
																((Element)beam_group).setAttribute("_d-end", Sdend); 												
															}

															// A run closes once it holds as many members as its
															// tuplet number, or once a member ends on a beat.
															// Clearing S_post_time_m forces the next tuplet
															// member to open a fresh group, even when it has the
															// same value.
															if(num == 0 || dend%div_beat == 0){ 
																S_post_time_m = ""; 
																((Element)beam_group).setAttribute("_d-end", Sdend); 
															}
														}
														else if(!element.getNodeName().equals("note") && !element.getNodeName().equals("chord") && !element.getNodeName().equals("forward")){ 
															if(beam_group != null){
																element.getParentNode().removeChild(element); 
																j--; 
																beam_group.appendChild(element); 
																((Element)beam_group).setAttribute("_d-end", Sdend); 											
															}
														}
														else{
															// A note, chord or forward with no
															// time-modification, or one whose value is "none",
															// breaks the current run.
															S_post_time_m = ""; 
														}
													}
												}
											}
										}
									}
								}
							} 
						} // dummy
					}
					// Second pass over every melody, including dummy ones. Every tuplet that is
					// found is removed. A time-modification survives only in two cases: its tuplet
					// is a start, or it is the first non-start tuplet inside a forward after a
					// stop. In the second case it is moved into the forward's first note.
					// Otherwise it is removed.
					for(int kk2=0; kk2<melody_list.getLength(); kk2++){ 
						Node melody = melody_list.item(kk2);
						NodeList time_mods = ((Element)melody).getElementsByTagName("time-modification");  
						boolean stop = true;
						// Removals shrink the live list, hence j-- after each one.
						for(int j=0; j<time_mods.getLength(); j++){
							Node time_mod = time_mods.item(j);
							NodeList tuplets = ((Element)((Element)time_mod.getParentNode())).getElementsByTagName("tuplet");
							if(tuplets.getLength() != 0) {
								Node tuplet = tuplets.item(0); 
								if(!((Element)tuplet).getAttribute("type").equals("start")){
									if(!tuplet.getParentNode().getNodeName().equals("forward")){
										time_mod.getParentNode().removeChild(time_mod);
										j--;
									}
									else if(stop){
										NodeList notes = ((Element)((Element)tuplet.getParentNode())).getElementsByTagName("note");
										// Skips without removing the tuplet or changing stop.
										if(notes.getLength() == 0) continue;
										Node note = notes.item(0);
										note.insertBefore(time_mod, note.getFirstChild());
										stop = false;
									}
									else{
										time_mod.getParentNode().removeChild(time_mod);
										j--;
									}
									if(((Element)tuplet).getAttribute("type").equals("stop")) stop = true;
									else stop = false;
								}
								else{
									stop = false;
								}
								tuplet.getParentNode().removeChild(tuplet);
							}
							else{
								time_mod.getParentNode().removeChild(time_mod);
								j--;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same steps as the per-part version, but it walks every measure in the document. Beat,
	 * beat-type and divisions therefore carry across part boundaries, and dummy melodies are not
	 * skipped.
	 */
	private void AppendRestInForwardAndReconstructBeatgroupWithTupletOrg(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList measure_list = xmldoc.getElementsByTagName("measure"); 
		int beat = 4;
		int beat_type = 4; 
		int div = 1;
		for(int kk=0; kk<measure_list.getLength(); kk++){ 
			Node measure = measure_list.item(kk);
			NodeList beats_list = ((Element)measure).getElementsByTagName("beats");  
			if(beats_list != null && beats_list.getLength() != 0){ 
				beat = Integer.parseInt(((Element)((Element)beats_list.item(0))).getAttribute("number"));
			}
			NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type"); 
			if(beat_type_list != null && beat_type_list.getLength() != 0){ 
				beat_type = Integer.parseInt(((Element)((Element)beat_type_list.item(0))).getAttribute("number"));
			}
			NodeList div_list = ((Element)measure).getElementsByTagName("divisions");  
			if(div_list != null && div_list.getLength() != 0){ 
				div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
			}
			int div_beat = div*4/beat_type;
			if(beat%3 == 0 && beat != 3){
				div_beat = 3*div_beat;
			}
			int div_beat2 = div_beat/2;
			NodeList melody_list = ((Element)measure).getElementsByTagName("melody"); 
			if(melody_list != null){
				for(int kk2=0; kk2<melody_list.getLength(); kk2++){ 
					Node melody = melody_list.item(kk2);
					int num_tuplet = 0;
					NodeList forward_list = ((Element)melody).getElementsByTagName("forward");  
					if(forward_list != null){ 
						for(int i=0; i<forward_list.getLength(); i++){
							Node forward = forward_list.item(i);
							Node dur_f = selectCNode(forward, "duration", nullnode);
							int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
							int start = Integer.parseInt(((Element)forward).getAttribute("_d-start"));
							int end = Integer.parseInt(((Element)forward).getAttribute("_d-end"));
							int div_test = 2;
							for(int jj=2; jj<parameter.max_tuplet_length; jj++){
								int test = jj*16*c_dur%div;
								div_test = jj;
								if(test == 0) break;
							}
							if(start%div_beat == 0){
								num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
							}
							else if(end%div_beat == 0){
								num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
							}
							else if(start%div_beat2 == 0){
								num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
							}
							else{
								num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
							}
						}
						if(num_tuplet != 0){
							NodeList time_m_L = ((Element)melody).getElementsByTagName("time-modification");  
							for(int j=0; j<time_m_L.getLength(); j++){
								Node time_m = time_m_L.item(j);
								Node p_node = time_m.getParentNode(); 
								if(p_node.getParentNode().getNodeName().equals("chord")){
									p_node.removeChild(time_m);
									p_node.getParentNode().insertBefore(time_m, p_node);
								}
							}	
							// ビームグループ結合時，チューブレットの場合を乗っ取る
							NodeList beam_group_L = ((Element)melody).getElementsByTagName("beam-group");
							for(int j=0; j<beam_group_L.getLength(); j++){
								Node beam_group = beam_group_L.item(j);
								String tuplet_num = ((Element)beam_group).getAttribute("tuplet"); 
								if(!tuplet_num.equals("")){
									NodeList elementL = beam_group.getChildNodes();
									for(int jj=0; jj<elementL.getLength(); jj++){
										Node element = elementL.item(jj);
										if(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")){ 
											beam_group.removeChild(element); 
											jj--;
											beam_group.getParentNode().insertBefore(element, beam_group);
											Node time_m = selectCNode(element, "time-modification", null);
											if(time_m == null){
												time_m = xmldoc.createElement("time-modification");
												time_m.appendChild(xmldoc.createTextNode(tuplet_num));
												element.insertBefore(time_m, element.getFirstChild());
											}
										}
									}
									beam_group.getParentNode().removeChild(beam_group); 
									j--;
								}
							}
							NodeList element_L = melody.getChildNodes();
							Node beam_group = null;
							String S_post_time_m = "0"; 
							int num = 0; 
							for(int j=0; j<element_L.getLength(); j++){
								Node element = element_L.item(j);
								if(!element.getNodeName().equals("#text")){ 
									String Sdstart = ((Element)element).getAttribute("_d-start"); 
									if(!Sdstart.equals("")){
										String Sdend = ((Element)element).getAttribute("_d-end");
										if(!Sdend.equals("")){
											int dstart = Integer.parseInt(Sdstart);
											int dend = Integer.parseInt(Sdend);
											if(dstart != dend || dstart%div_beat != 0){
												Node time_md = selectCNode(element,"time-modification",null); 
												if(time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")){
													String S_time_m = time_md.getFirstChild().getNodeValue(); 
													if(!S_post_time_m.equals(S_time_m)){
														beam_group = xmldoc.createElement("beam-group"); 
														((Element)beam_group).setAttribute("tuplet", S_time_m); 
														((Element)beam_group).setAttribute("_d-start", Sdstart); 
														num = Integer.parseInt(S_time_m); 
														S_post_time_m = S_time_m; 
														element.getParentNode().insertBefore(beam_group, element); 
														j++; 
													}

													if(S_post_time_m.equals(S_time_m)){ 
														element.getParentNode().removeChild(element); 
														j--;
														beam_group.appendChild(element); 
														num--; 
														((Element)beam_group).setAttribute("_d-end", Sdend); 												
													}

													if(num == 0 || dend%div_beat == 0){ 
														S_post_time_m = ""; 
														((Element)beam_group).setAttribute("_d-end", Sdend); 
													}
												}
												else if(!element.getNodeName().equals("note") && !element.getNodeName().equals("chord") && !element.getNodeName().equals("forward")){ 
													element.getParentNode().removeChild(element); 
													j--; 
													beam_group.appendChild(element); 
													((Element)beam_group).setAttribute("_d-end", Sdend); 											
												}
												else{
													S_post_time_m = ""; 
												}
											}
										}
									}
								}
							}
						}
					} 
				}
				for(int kk2=0; kk2<melody_list.getLength(); kk2++){ 
					Node melody = melody_list.item(kk2);
					NodeList time_mods = ((Element)melody).getElementsByTagName("time-modification");  
					boolean stop = true;
					for(int j=0; j<time_mods.getLength(); j++){
						Node time_mod = time_mods.item(j);
						NodeList tuplets = ((Element)((Element)time_mod.getParentNode())).getElementsByTagName("tuplet");
						if(tuplets.getLength() != 0) {
							Node tuplet = tuplets.item(0); 
							if(!((Element)tuplet).getAttribute("type").equals("start")){
								if(!tuplet.getParentNode().getNodeName().equals("forward")){
									time_mod.getParentNode().removeChild(time_mod);
									j--;
								}
								else if(stop){
									NodeList notes = ((Element)((Element)tuplet.getParentNode())).getElementsByTagName("note");
									if(notes.getLength() == 0) continue;
									Node note = notes.item(0);
									note.insertBefore(time_mod, note.getFirstChild());
									stop = false;
								}
								else{
									time_mod.getParentNode().removeChild(time_mod);
									j--;
								}
								if(((Element)tuplet).getAttribute("type").equals("stop")) stop = true;
								else stop = false;
							}
							else{
								stop = false;
							}
							tuplet.getParentNode().removeChild(tuplet);
						}
						else{
							time_mod.getParentNode().removeChild(time_mod);
							j--;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Inside each uchiwake it does three things. It adds a utiwakekakoi1 marker before the first
	 * u-melody when the uchiwake does not start at the measure start. It adds another at the end
	 * when it does not reach the measure duration. It puts a utiwake separator before each later
	 * u-melody.
	 */
	private void AppendInAchordBrailleElement(Document xmldoc){
		xmldoc.createElement("nullnode");
		NodeList uchiwake_list = xmldoc.getElementsByTagName("uchiwake");
		for(int kk=0; kk<uchiwake_list.getLength(); kk++){
			Node utiwake_v = xmldoc.createElement("utiwakekakoi1");
			Node utiwake_v1 = xmldoc.createElement("utiwakekakoi1");
			Node uchiwake = uchiwake_list.item(kk);
			int Dstart = Integer.parseInt(((Element)uchiwake).getAttribute("_d-start"));
			int Dend = Integer.parseInt(((Element)uchiwake).getAttribute("_d-end"));
			// The measure is taken as three levels above the uchiwake. It must contain a
			// measure_duration with a numeric _dur.
			Node measure = ((Element)uchiwake).getParentNode().getParentNode().getParentNode();
			NodeList m_dur = ((Element)measure).getElementsByTagName("measure_duration");
			int dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("_dur"));
			NodeList u_melody = ((Element)uchiwake).getElementsByTagName("u-melody");
			Node u_m = u_melody.item(0);
			if(Dstart != 0){
				// With no u-melody, u_m is null and insertBefore appends, so the marker goes at
				// the end.
				uchiwake.insertBefore(utiwake_v, u_m);
			}
			if(Dend != dur){
				uchiwake.appendChild(utiwake_v1);
			}
			System.out.println("### AppendInAchord("+kk+") ### dur = "+dur+", Dstart = "+Dstart+", Dend = "+Dend+", num u_melody = "+u_melody.getLength());
			for(int i=1; i<u_melody.getLength(); i++){
				Node utiwake_h = xmldoc.createElement("utiwake");
				u_m = u_melody.item(i);
				uchiwake.insertBefore(utiwake_h, u_m);
				System.out.println("### i = "+i);
			}
		}
	}
}
