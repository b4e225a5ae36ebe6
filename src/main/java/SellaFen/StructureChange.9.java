package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange
{
	public exec_paramter parameter;

	// groups the notes and chords of each melody into beam groups
	public void BeamGroupingOfNotesAndChords(Document xmldoc)
	{
		// Detached sentinel passed to selectCNode as the not-found value and compared by identity.
		// getAttribute on it yields an empty string, so chord tuplet checks without a tuplet never
		// match "start".
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0;	 pp < parts.getLength(); pp++)
		{
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
			// Defaults stand for 4/4 and are replaced only when a measure carries these elements;
			// values carry over to later measures of the same part.
			int div = 1;
			int beat_type = 4;
			int div_beat = 1;
			int beats = 4;
			for(int m = 0; m < measure_list.getLength(); m++)
			{
				Node measure = measure_list.item(m);
				NodeList melody_list = ((Element)measure).getElementsByTagName("melody");
				NodeList div_list = ((Element)measure).getElementsByTagName("divisions");
				if(div_list != null && div_list.getLength() != 0)
				{
					Node fdiv = div_list.item(0).getFirstChild();
					div = Integer.parseInt(fdiv.getNodeValue());
				}
				NodeList beat_t_list = ((Element)measure).getElementsByTagName("beat-type");
				if(div_list != null && beat_t_list.getLength() != 0)
				{
					Element beat_t_ele = (Element)((Element)beat_t_list.item(0));
					beat_type = Integer.parseInt(beat_t_ele.getAttribute("number"));
				}
				NodeList beats_list = ((Element)measure).getElementsByTagName("beats");
				if(div_list != null && beat_t_list.getLength() != 0)
				{
					Element beats_ele = (Element)((Element)beats_list.item(0));
					beats = Integer.parseInt(beats_ele.getAttribute("number"));
				}
				// Divisions per beat: with div=4, 3/4 gives 4*4/4=4. Compound meters other than 3
				// beats (6/8, 9/8, 12/8) use a dotted beat, so with div=4, 6/8 gives 2*3=6.
				div_beat = div * 4 / beat_type;
				if(beats % 3 == 0 && beats != 3)
				{
					div_beat = 3 * div_beat;
				}
				Node measure_duration = selectCNode(measure, "measure_duration", nullnode);
				int dur = Integer.parseInt(((Element)measure_duration).getAttribute("_dur"));
				int i;
				for(i = 0; i < melody_list.getLength(); i++)
				{
					Node melody = melody_list.item(i);
					int ThereIs8thNote_in_measure = find8thNote(melody);
					// Never attached; holds new groups until they are moved into the melody.
					Node tmp_melody = xmldoc.createElement("melody");

					NodeList list_notes_in_measure;
					Node tuplet;
					list_notes_in_measure = melody.getChildNodes();
					int j;
					// Tuplet pass, up to NumBeam groups. Each group starts at the first note or
					// chord whose tuplet type is "start".
					for(j = 0; j < parameter.NumBeam; j++)
					{
						Node note_in_measure = null;
						tuplet = null;
						String tuplet_order;
						String P_stem = "";
						int kk;
						for(kk = 0; kk < list_notes_in_measure.getLength(); kk++)
						{
							note_in_measure = list_notes_in_measure.item(kk);
							if(note_in_measure.getNodeName().equals("note"))
							{
								tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
								if(tuplet != nullnode)
								{
									tuplet_order = ((Element)tuplet).getAttribute("type");
									Node stem = selectCNode(note_in_measure, "stem", nullnode);
									if(stem != nullnode)
									{
										P_stem = stem.getFirstChild().getNodeValue();
									}
									if(tuplet_order.equals("start"))
									{
										break;
									}
								}
							}
							if(note_in_measure.getNodeName().equals("chord"))
							{
								NodeList notelist_in_chord = ((Element)note_in_measure).getElementsByTagName("note");
								for(int k1 = 0; k1 < notelist_in_chord.getLength(); k1++)
								{
									Node note_in_chord = notelist_in_chord.item(k1);
									tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
									Node stem = selectCNode(note_in_chord, "stem", nullnode);
									if(stem != nullnode)
									{
										P_stem = stem.getFirstChild().getNodeValue();
									}
									if(tuplet != nullnode)
									{
										break;
									}
								}
								tuplet_order = ((Element)tuplet).getAttribute("type");
								if(tuplet_order.equals("start"))
								{
									break;
								}
							}
						}
						if(kk == list_notes_in_measure.getLength()) // end
						{
							break;
						}
						Node t_modif = null;
						String tuplet_type = "unknown";
						if(tuplet != null)
						{
							t_modif = selectCNode(tuplet.getParentNode(), "time-modification", nullnode);
						}
						if(t_modif != nullnode)
						{
							tuplet_type = t_modif.getFirstChild().getNodeValue();
						}

						Node beam_group = xmldoc.createElement("beam-group");
						int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-start"));
						int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-end"));

						((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element)beam_group).setAttribute("_d-start", Integer.toString(Dstart));
						((Element)beam_group).setAttribute("_d-end", Integer.toString(Dend));
						((Element)beam_group).setAttribute("tuplet", tuplet_type);

						tmp_melody.appendChild(beam_group);
						// list_notes_in_measure is a live child list, so moving the start node out
						// shrinks it and the next pass finds the next start.
						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);

						restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur,ThereIs8thNote_in_measure, P_stem);
					}

					int b38_div_beat;
					boolean previous_note_is_rest;
					Node note_in_measure;
					boolean flag_inachord_16;
					flag_inachord_16 = true;
					// In 3/8 with a 16th as the first typed note, the beat is tripled, so the
					// whole measure (6 with div=4) becomes one group.
					if(beat_type == 8 && beats == 3)
					{
						NodeList type = ((Element)melody).getElementsByTagName("type");
						if(type.getLength() != 0)
						{
							Node ftype = type.item(0).getFirstChild();
							if(ftype.getNodeValue().equals("16th"))
							{
								div_beat = 3 * div_beat;//16th notes in 3/8 triple sixteenth grouping
							}
							// With six typed notes, more than one rest, or a single rest not on
							// the first note, forces flag 2.
							if(type.getLength() == 6)
							{
								NodeList rest = ((Element)melody).getElementsByTagName("rest");
								if(rest.getLength() > 1)
								{
									flag_inachord_16 = false;
								}
								if(rest.getLength() == 1)
								{
									if(selectCNode(ftype.getParentNode(), "rest", null) == null)
									{
										flag_inachord_16 = false;
									}
								}
							}
						}
					}
					// Kept after the 3/8 adjustment; used for boundary tests and the two-thirds
					// span rule.
					b38_div_beat = div_beat;
					// Beam pass: a group starts at a non-grace note whose beam is not "end" and
					// that has a stem. Rests seen while searching set previous_note_is_rest.
					for(j = 0; j < parameter.NumBeam; j++)
					{
						note_in_measure = null;
						previous_note_is_rest = false;
						String P_stem = "";
						int kk;
						for(kk = 0; kk < list_notes_in_measure.getLength(); kk++)
						{
							note_in_measure = list_notes_in_measure.item(kk);
							if(note_in_measure.getNodeName().equals("note"))
							{
								if( selectCNode(note_in_measure, "rest", nullnode) != nullnode)
								{
									previous_note_is_rest = true;
								}
								Node beam = selectCNode(note_in_measure, "beam", nullnode);
								if(beam != nullnode && selectCNode(note_in_measure, "grace", nullnode) == nullnode)
								{
									String beam_order = beam.getFirstChild().getNodeValue();
									if(!beam_order.equals("end"))
									{
										Node stem = selectCNode(note_in_measure, "stem", nullnode);
										if(stem != nullnode)
										{
											P_stem = stem.getFirstChild().getNodeValue();
											break;
										}
									}
								}
							}
							if(note_in_measure.getNodeName().equals("chord"))
							{
								boolean ret = false;
								NodeList notes_in_chord = ((Element)note_in_measure).getElementsByTagName("note");
								Node note;
								for(int k1 = 0; k1 < notes_in_chord.getLength(); k1++)
								{
									note = notes_in_chord.item(k1);
									Node beam = selectCNode(note, "beam", nullnode);
									if(beam != nullnode && selectCNode(note_in_measure, "grace", nullnode) == nullnode)
									{
										String beam_order = beam.getFirstChild().getNodeValue();
										if(!beam_order.equals("end"))
										{
											Node stem = selectCNode(note, "stem", nullnode);
											if(stem != nullnode)
											{
												P_stem = stem.getFirstChild().getNodeValue();
												ret = true;
												break;
											}
										}
									}
								}
								if(ret)
								{
									break;
								}
							}
						}
						if(kk == list_notes_in_measure.getLength())// not exist
						{
							break;
						}
						Node beam_group = xmldoc.createElement("beam-group");
						String S_Dstart = ((Element)note_in_measure).getAttribute("_d-start");
						// A start node without _d-start ends grouping for this melody.
						if(S_Dstart == null || S_Dstart.length() == 0)
						{
							break;
						}
						int Dstart = Integer.parseInt(S_Dstart);
						int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-end"));
						((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element)beam_group).setAttribute("_d-start", Integer.toString(Dstart));
						((Element)beam_group).setAttribute("tuplet", "none");
						tmp_melody.appendChild(beam_group);
						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);
						NodeList m_dur = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
						int measure_dur = 0;
						int b_dur = 4 * div * beats / beat_type;
						if(m_dur.getLength() != 0)
						{
							measure_dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("_dur"));
						}
						// Flag precedence: 0 by default, -2 when the start is off a b38_div_beat
						// boundary, 1 for a 16th in a non-compound x/8. A positive find8thNote
						// result overrides these, and flag_inachord_16 false forces 2 over
						// everything.
						int flag = 0;
						int duration = Dend - Dstart;
						if(parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0 && previous_note_is_rest)
						{
							NodeList types = ((Element)note_in_measure).getElementsByTagName("type");
							Node n_type = nullnode;
							if(types.getLength() != 0)
							{
								n_type = types.item(0);
							}
							String s_type = null;
							// True when the note starts exactly one of its own lengths into a
							// beat, e.g. div_beat=4, Dstart=9, duration=1.
							if(Dstart % div_beat == duration)
							{
								flag = 0;
								if(n_type != nullnode)
								{
									s_type = n_type.getFirstChild().getNodeValue();
									if(!s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half"))
									{
										((Element)note_in_measure).setAttribute("note-group", "true");
									}
								}
							}
							else
							{
								if(Dstart % b38_div_beat != 0)
								{
									flag = -2;
								}
								if(n_type != nullnode)
								{
									s_type = n_type.getFirstChild().getNodeValue();
									if(beat_type == 8 && beats % 3 != 0 && s_type.equals("16th"))
									{
										flag = 1;
									}
								}
							}
						}
						else if(Dstart % b38_div_beat != 0)
						{
							flag = -2;
						}
						if(ThereIs8thNote_in_measure > 0)
						{
							flag = ThereIs8thNote_in_measure;
						}
						if(!flag_inachord_16)
						{
							flag = 2;
						}
						restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur, flag, b38_div_beat , P_stem);
					}

					// Groups of tuplet "none" with one member, or two unless BeamGroup is 2, are
					// dissolved back into the melody. Tuplet groups are always kept.
					NodeList beam_group_list = ((Element)tmp_melody).getElementsByTagName("beam-group");
					if(beam_group_list.getLength() != 0)
					{
						int n = 0;
						for(j = 0; j < beam_group_list.getLength(); j++)
						{
							Node n_beam_group = beam_group_list.item(j);
							if( ((Element)n_beam_group).getAttribute("tuplet").equals("none") )
							{
								NodeList note_list = n_beam_group.getChildNodes();
								int num_note_chord = 0;
								for(int k2 = 0; k2 < note_list.getLength(); k2++)
								{
									Node note = note_list.item(k2);
									if(note.getNodeName().equals("note") || note.getNodeName().equals("chord"))
									{
										num_note_chord++;
									}
								}
								if(num_note_chord == 0)
								{
									continue;
								}
								if((num_note_chord == 1) || (num_note_chord == 2 && parameter.BeamGroup != 2))
								{
									for(int k2 = 0; k2 < note_list.getLength(); k2++)
									{
										Node note = note_list.item(k2);
										if(note.getNodeName().equals("note") || note.getNodeName().equals("chord"))
										{
											n_beam_group.removeChild(note);
											melody.appendChild(note);
											// Removing a child shifts the live note_list, so the
											// index is stepped back.
											k2--;
										}
									}
									continue;
								}
							}
							((Element)n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
							// Kept groups are renumbered consecutively, take the first note's
							// sequence, and get the span Dend-Dstart as a leading duration child.
							int Dstart = Integer.parseInt(((Element)n_beam_group).getAttribute("_d-start"));
							String S_Dend = ((Element)n_beam_group).getAttribute("_d-end");
							int Dend = Integer.parseInt(S_Dend);
							Node duration = xmldoc.createElement("duration");
							NodeList note_b_list = ((Element)n_beam_group).getElementsByTagName("note");
							Node note_b;
							String seq =((Element)note_b_list.item(0)).getAttribute("sequence");
							((Element)n_beam_group).setAttribute("sequence", seq);
							// Runs before the group's own duration element is inserted below, so
							// only the member notes' durations are compared; inserting it first
							// would add the group span and would usually clear every note-group.
							CheckNoteDurationInBeamGroup(n_beam_group) ;
							for(int i11 = 0; i11 < note_b_list.getLength(); i11++)
							{
								note_b = note_b_list.item(i11);
								String note_group = ((Element)note_b).getAttribute("note-group");
								if(note_b.getParentNode().getNodeName().equals("chord"))
								{
									note_group = ( (Element)note_b.getParentNode() ).getAttribute("note-group");
								}
								if(note_group.equals("true"))
								{
									Node type = selectCNode(note_b, "type", nullnode);
									// Span must reach two thirds of b38_div_beat, e.g. 4 when it
									// is 6. A chord's note-group is taken from the chord, not its
									// notes.
									if(Dend - Dstart >= b38_div_beat * 2 / 3)
									{
										type.removeChild(type.getFirstChild());
										type.appendChild(xmldoc.createTextNode("beam"));
									}
								}
							}
							n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());
							duration.appendChild(xmldoc.createTextNode(Integer.toString((Dend - Dstart))));
							n_beam_group.getParentNode().removeChild(n_beam_group);
							melody.appendChild(n_beam_group);
							// beam_group_list is live on tmp_melody, so moving the group out
							// shifts the rest down one place. Dissolved and empty groups stay in
							// tmp_melody, so the loop moves past them.
							j--;
						}

					}
				}
				// Melody contents were rebuilt, so each melody is sorted afterwards.
				NodeList n_melody_list = ((Element)measure).getElementsByTagName("melody");
				for(i = 0; i < n_melody_list.getLength(); i++)
				{
					Node melody = n_melody_list.item(i);
					sortNotesByDuration(melody);
				}
			}
		}
	}

	// removes note-group from all notes of the beam group when their durations differ
	private void CheckNoteDurationInBeamGroup(Node beam_group)
	{
		NodeList duration = ((Element)beam_group).getElementsByTagName("duration");
		if(duration.getLength() == 0)
			return;
		String dur = duration.item(0).getFirstChild().getNodeValue();
		Node note;
		int i;
		for(i = 1; i < duration.getLength(); i++)
		{
			if(! duration.item(i).getFirstChild().getNodeValue().equals(dur))
				break;
		}
		if(i == duration.getLength())
			return;
		NodeList noteL = ((Element)beam_group).getElementsByTagName("note");
		for(i = 0; i < noteL.getLength(); i++)
		{
			note = noteL.item(i);
			if(((Element) note).hasAttribute("note-group"))
				((Element) note).removeAttribute("note-group");
		}
	}
}
