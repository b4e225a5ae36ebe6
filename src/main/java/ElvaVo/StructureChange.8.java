package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Regroups the notes and chords of each melody into beam-group elements carrying _d-start, _d-end,
 * NumBeam, tuplet and sequence. parameter supplies BeamGroup and NumBeam.
 */
class StructureChange {

	/**
	 * Used by the private helpers to create their sentinel elements. BeamGroupingOfNotesAndChords
	 * works on its own parameter, which shadows this field.
	 */
	public Document xmldoc;
	public exec_paramter parameter;

	/** 
	 * put some note(most are chord) with tuplet under the destination node with little modification.
	 * 
	 * @param dest_node - destination node for movement of note or chord with tuplet
	 * @param source_list - contains all note or chord with tuplet, and will be modified on the fly.
	 * @param j - start point to search for the notelist in the source document
	 * @param dur - the duration of this measure; the search ends when j reaches it
	 * @param flag - when 0 and BeamGroup is set, notes shorter than an eighth are marked as note group
	 * @return 0 when no note with tuplet starts at j or the tuplet stops here, otherwise one more than the recursive call
	 */
	private int restructNodesWithTuplet(Node dest_node, NodeList source_list, int j, int dur, int flag) {
		// This is a sentinel passed to selectCNode and compared by identity to detect a missing
		// child. It is never attached to the document.
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0, min_pitch = 9999, nearest_dur = 9999;

		// Reaching the measure duration ends the chain even if more tupleted notes follow.
		if (j == dur) {
			return 0; // end of the xml melody part in this measure
		}
		if (source_list.getLength() == 0) {
			return 0; // end condition for the recursion
		}

		int Dstart = 0, Dend = 0, min_dur = 9999;
		Node note = null, notation = null, tuplet = null;
		/*
		 * Only a note node, or a chord with a note, that has at least
		 * a "tuplet" node is taken into account.
		 */
		int i;
		for (i = 0; i < source_list.getLength(); i++) {
			note = source_list.item(i);
			if (note.getNodeName().equals("note")) {
				tuplet = selectCNode(note, "tuplet", nullnode);
				if (tuplet == nullnode) continue;

				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
				//the note must start at j
				if (Dstart == j) break;
			}
			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k;
				for (k = 0; k < notelist_in_chord.getLength(); k++) {
					Node note_in_chord = notelist_in_chord.item(k);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					if (tuplet != nullnode) break;
				}
				// A chord counts only if one of its inner notes has a tuplet.
				if (k == notelist_in_chord.getLength()) continue;
				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
				//the note must start at j
				if (Dstart == j) break;
			}
		}

		if (i == source_list.getLength()) {
			return 0;
		}
		// For a chord, this is the tuplet of the first inner note that has one.
		String tuplet_order = ((Element) tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element) note).getAttribute("_d-end"));
		if (note.getNodeName().equals("note")) {
			// A bare tupleted note is expected to carry time-modification as well. removeChild
			// with the sentinel, which is no child, throws a DOMException.
			note.removeChild(tuplet);
			Node time = selectCNode(note, "time-modification", nullnode);
			note.removeChild(time);
		}
		if (note.getNodeName().equals("chord")) {
			NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
			for (int k = 0; k < notelist_in_chord.getLength(); k++) {
				Node note_in_chord = notelist_in_chord.item(k);
				Node t_tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
				if (t_tuplet != nullnode) note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord, "time-modification", nullnode);
				if (time != nullnode) {
					note_in_chord.removeChild(time);
				}
			}
		}

		if (parameter.BeamGroup != 0 && flag == 0) {
			Node n_type = selectCNode(note, "type", nullnode);
			String s_type = null;
			if (n_type != nullnode) {
				s_type = n_type.getFirstChild().getNodeValue();
			}
			// Any type other than eighth, quarter or half, such as 16th or whole, gets the mark. A
			// note without a type is not marked.
			if (s_type != null && !s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half")) {
				((Element) note).setAttribute("note-group", "true");
			}
		}
		// Detaching shrinks source_list when it is the live child list of this parent. Each call
		// rescans from index 0, so no index is carried between calls.
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element) dest_node).setAttribute("_d-end", Integer.toString(Dend));
		if (tuplet_order.equals("stop")) {
			return 0;
		}
		// The next call looks for a note starting exactly at this note's end, so a gap ends the
		// chain. The count is one less than the number of notes moved when the chain ends on
		// "stop": start, continue, stop returns 2. When no matching note is found, the count
		// equals the number of notes moved.
		return restructNodesWithTuplet(dest_node, source_list, Dend, dur, flag) + 1;
	}


	/**
	 * find the number of eighth notes
	 * <br>
	 * 
	 * @param melody - melody defined by xml format to inspect the notes
	 * @return the number of 8th notes
	 */
	private int find8thNote(Node melody) {
		// Descendant notes are counted, so notes inside chords are included. Rests and notes
		// without a type are not counted.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList note_list = ((Element) melody).getElementsByTagName("note");
		int num = 0;
		for (int i = 0; i < note_list.getLength(); i++) {
			Node note = note_list.item(i);
			Node n_type = selectCNode(note, "type", nullnode);
			if (n_type != nullnode) {
				Node rest = selectCNode(note, "rest", nullnode);
				if (rest == nullnode) {
					String type = n_type.getFirstChild().getNodeValue();
					if (type.equals("eighth")) num++;
				}
			}
		}
		return num;
	}

	/**
	 *		sort notes in order of note's start points
	 *
	 * @param melody -	melody defined by xml format to sort the notes
	 */
	private void sortNotesByDuration(Node melody) {
		NodeList note_list = melody.getChildNodes();

		/*	remove text and backup nodes		*/
		for (int i = 0; i < note_list.getLength(); i++) {
			Node n_min = note_list.item(i);
			if (n_min.getNodeName().equals("#text")) {
				n_min.getParentNode().removeChild(n_min);
				// getChildNodes is live, so a removal shifts the next node to i. Stepping back
				// keeps that node from being skipped.
				i--;
			}
			if (n_min.getNodeName().equals("backup")) {
				n_min.getParentNode().removeChild(n_min);
				i--;
			}
		}

		/*	find the node with the earliest start and put it at the current position	*/
		for (int i = 0; i < note_list.getLength() - 1; i++) {
			Node n_min = note_list.item(i);
			String min_s = ((Element) n_min).getAttribute("_d-start");
			// Children without a _d-start are never moved. They are skipped both as position i and
			// as candidates, and every swap involves only nodes that have a start.
			if (min_s == null || min_s.length() == 0) {
				continue;
			}
			int min = Integer.parseInt(min_s);
			int seq = 0;
			try {
				seq = Integer.parseInt(((Element) n_min).getAttribute("sequence"));
			} catch (NumberFormatException e) {
			}
			// The sort key is start times 10000 plus sequence, so equal starts keep sequence
			// order; start 12 with sequence 3 gives 120003. Sequence must stay below 10000, and
			// the key overflows an int once start passes 214748.
			min = min * 10000 + seq;
			int k = i;

			for (int j = i + 1; j < note_list.getLength(); j++) {
				Node n_aj = note_list.item(j);
				String aj_s = ((Element) n_aj).getAttribute("_d-start");
				if (aj_s == null || aj_s.length() == 0) {
					continue;
				}
				int aj = Integer.parseInt(aj_s);
				try {
					seq = Integer.parseInt(((Element) n_aj).getAttribute("sequence"));
				} catch (NumberFormatException e) {
					// seq is shared with the outer node, so it is reset here. Otherwise a missing
					// sequence would reuse the previous node's value.
					seq = 0;
				}
				aj = aj * 10000 + seq;
				if (aj < min) {
					min = aj;
					k = j;
				}
			}
			if (k != i) {
				// This is a swap: replaceChild moves item i into k's slot and returns the earliest
				// node, which insertBefore then places at i. For example, [A,B,C] with k = 2
				// becomes [C,B,A].
				Node old = melody.replaceChild(note_list.item(i), note_list.item(k));
				melody.insertBefore(old, note_list.item(i));
			}
		}
	}

	/**
	 * Per part, measure and melody, this runs a tuplet pass, then a beam pass, then a cleanup that
	 * dissolves short groups and adds durations, and finally sorts by start.
	 */
	public void BeamGroupingOfNotesAndChords(Document xmldoc){
			  Node nullnode = xmldoc.createElement("nullnode");
			  NodeList parts = xmldoc.getElementsByTagName("part");
			  for (int pp = 0; pp < parts.getLength(); pp++) {
			    // for (all parts)
			    NodeList measure_list = ((Element) (Element) parts.item(pp))
			        .getElementsByTagName("measure");
			    // [Enhance] only get standard MusicXML top part(s) treble/melody
			    int div = 1;
			    // Defaults are 4/4 with divisions 1. They carry from measure to measure within a
			    // part and reset for each part.
			    int beat_type = 4;
			    int div_beat = 1;;
			    int beats = 4;
			    for (int m = 0; m < measure_list.getLength(); m++) {
			      Node measure = measure_list.item(m); // now do for a
			                                           // Measure
			      NodeList melody_list = ((Element) measure)
			          .getElementsByTagName("melody");
			      NodeList div_list = ((Element) measure)
			          .getElementsByTagName("divisions");
			      // A measure without divisions keeps the previous measure's value.
			      if (div_list != null && div_list.getLength() != 0) {
			        div = Integer.parseInt(div_list.item(0).getFirstChild()
			            .getNodeValue());
			      }
			      NodeList beat_t_list = ((Element) measure)
			          .getElementsByTagName("beat-type");
			      if (div_list != null && beat_t_list.getLength() != 0) {
			        // Beat values are read from a "number" attribute, not from element text.
			        beat_type = Integer
			            .parseInt(((Element) (Element) beat_t_list.item(0))
			                .getAttribute("number"));
			      }
			      NodeList beats_list = ((Element) measure)
			          .getElementsByTagName("beats");
			      if (div_list != null && beat_t_list.getLength() != 0) {
			        beats = Integer
			            .parseInt(((Element) ((Element) beats_list.item(0)))
			                .getAttribute("number"));
			      } // Count beats required for atoms in this measure
			      // This is divisions per beat. For example, divisions 2 with beat-type 8 gives 1,
			      // and 6/8 then triples it to 3. 3/8 is not tripled here.
			      div_beat = (div * 4) / beat_type; // divisions per beat
			      if ((beats % 3 == 0) && (beats != 3))
			        div_beat = 3 * div_beat; // Dotted
			      // [Enhance] add anything for 3/3 and 6/4 here

			      Node measure_duration = selectCNode(measure,
			          "measure_duration", nullnode);

			      // Each measure needs a measure_duration child with a numeric _dur; otherwise
			      // parseInt throws.
			      int dur = Integer.parseInt(((Element) measure_duration)
			          .getAttribute("_dur")); // measure duration
			      int i;
			      for (i = 0; i < melody_list.getLength(); i++) {
			        // for (all melodies)
			        Node melody = melody_list.item(i);
			        int j;
			        // The count is taken before any regrouping, so it reflects the melody as read.
			        int ThereIs8thNote_in_measure = find8thNote(melody);

			        int kk;
			        // select all the notes that are roots of beam groups in
			        // the measure
			        Node tmp_melody = xmldoc.createElement("melody");

			        // put notes in tuplets (with a lot of changes)
			        // under a private node "beam-group" and get the
			        // beamgroups
			        NodeList list_notes_in_measure = melody.getChildNodes();
			        // There are at most NumBeam tuplet groups per melody. Every pass rescans from
			        // the start because the node found last time has been removed.
			        for (j = 0; j < parameter.NumBeam; j++) {
			          Node note_in_measure = null;
			          Node tuplet = null;
			          String P_stem = "";
			          // for (all children)
			          for (kk = 0; kk < list_notes_in_measure.getLength(); kk++) {
			            // locate first node with a tuplet attached
			            note_in_measure = list_notes_in_measure.item(kk);
			            if (note_in_measure.getNodeName().equals("note")) {
			              tuplet = selectCNode(note_in_measure, "tuplet",
			                  nullnode);
			              if (tuplet == nullnode)
			                continue;
			              String tuplet_order = ((Element) tuplet)
			                  .getAttribute("type");
			              Node stem = selectCNode(note_in_measure, "stem",
			                  nullnode);
			              if (stem != nullnode)
			                P_stem = stem.getFirstChild().getNodeValue();
			              // Only a tuplet of type "start" opens a group. P_stem keeps the stem of
			              // the last tupleted note seen.
			              if (tuplet_order.equals("start"))
			                break;
			            }
			            if (!note_in_measure.getNodeName().equals("chord"))
			              continue;
			            NodeList notelist_in_chord = ((Element) note_in_measure)
			                .getElementsByTagName("note");
			            int k;
			            for (k = 0; k < notelist_in_chord.getLength(); k++) {
			              Node note_in_chord = notelist_in_chord.item(k);
			              tuplet = selectCNode(note_in_chord,
			                      "tuplet", nullnode);
			              Node stem = selectCNode(note_in_chord, "stem",
			                      nullnode);
			              if (stem != nullnode)
			                P_stem = stem.getFirstChild().getNodeValue();
			              if (tuplet != nullnode)
			                break;
			            }
			            // A chord with no tupleted note leaves tuplet as the sentinel, whose type
			            // is empty, so the chord is passed over.
			            String tuplet_order = ((Element) tuplet)
			                .getAttribute("type");
			            if (!tuplet_order.equals("start"))
			              continue;
			            break;
			          }
			          if (kk == list_notes_in_measure.getLength())
			            // did not find a tuplet in this measure
			            break; // this ends finding tuplets in this MEASURE

			          // now wrap this TUPLET in the member of the beamgroup
			          // list which it represents
			          Node t_modif = null;
			          String tuplet_type = "unknown";
			          if (tuplet != null)
			            t_modif = selectCNode(tuplet.getParentNode(),
			                "time-modification", nullnode);
			          if (t_modif != nullnode)
			            tuplet_type = ((Element) t_modif).getFirstChild()
			                .getNodeValue();

			          Node beam_group = xmldoc.createElement("beam-group"); // create new beam
			          int Dstart = Integer.parseInt(((Element) note_in_measure)
			              .getAttribute("_d-start"));
			          int Dend = Integer.parseInt(((Element) note_in_measure)
			              .getAttribute("_d-end"));
			          ((Element) beam_group).setAttribute("NumBeam",
			              Integer.toString(j));
			          ((Element) beam_group).setAttribute("_d-start",
			              Integer.toString(Dstart));
			          ((Element) beam_group).setAttribute("_d-end",
			              Integer.toString(Dend));
			          ((Element) beam_group).setAttribute("tuplet", tuplet_type);
			          // put beam_group into the temporary melody but not
			          // sorted by position duration
			          tmp_melody.appendChild(beam_group);
			          // Removal shrinks the live list_notes_in_measure, so later scans do not find
			          // this node again.
			          note_in_measure.getParentNode().removeChild(note_in_measure);
			          /* now collect nodes for this beam1 */
			          beam_group.appendChild(note_in_measure);
			          restructNodesWithTupletRevised(beam_group,
			              list_notes_in_measure, Dend, dur,
			              ThereIs8thNote_in_measure, P_stem); // gather all the nodes of a beamgroup

			        } // this is the end of wrapping TUPLETS in beamgroups
			          // in the MEASURE

			        // find beams for notes
			        boolean flag_inachord_16 = true;
			        // For 3/8 only: a leading 16th triples div_beat. With six typed elements,
			        // flag_inachord_16 false later forces flag 2.
			        if ((beat_type == 8) && (beats == 3)) {
			          NodeList type = ((Element) melody)
			              .getElementsByTagName("type");
			          // [Enhance] this will have flaws from time to
			          // time and need the direction treatement
			          if (type.getLength() != 0) {
			            Node ftype = type.item(0).getFirstChild();
			            if (ftype.getNodeValue().equals("16th")) {
			              div_beat = 3 * div_beat;
			            }
			            if (type.getLength() == 6) {
			              NodeList rest = ((Element) melody)
			                  .getElementsByTagName("rest"); // count rests in this melody
			              if (rest.getLength() > 1)
			                flag_inachord_16 = false;
			              if ((rest.getLength() == 1)
			                  && (selectCNode(ftype.getParentNode(),
			                      "rest", null) == null))
			                flag_inachord_16 = false;
			            }
			          }
			        }
			        // This is a snapshot that includes the 3/8 adjustment. It is used for the
			        // off-beat tests and passed on to the grouping call.
			        int b38_div_beat = div_beat;
			        for (j = 0; j < parameter.NumBeam; j++) {
			          Node note_in_measure = null;
			          // This is set once any rest is scanned before the beam start, not only the
			          // rest directly before it. Chords never set it.
			          boolean previous_note_is_rest = false;
			          String P_stem = "";
			          for (kk = 0; kk < list_notes_in_measure
			              .getLength(); kk++) {
			            note_in_measure = list_notes_in_measure.item(kk);
			            if (note_in_measure.getNodeName().equals("note")) { // is
			                                                                // a
			                                                                // note
			              if (selectCNode(note_in_measure, "rest", nullnode) != nullnode) {
			                previous_note_is_rest = true; // no matter
			                                              // what this
			                                              // iteration
			                                              // is
			              }
			              Node beam = selectCNode(note_in_measure, "beam",
			                      nullnode);
			              if ((beam == nullnode)
			                      || (selectCNode(note_in_measure, "grace",
			                          nullnode) != nullnode))
			                continue;
			              String beam_order = beam.getFirstChild()
			                  .getNodeValue();
			              // A beam starts at a stemmed note whose beam is not "end". Notes that
			              // end a beam are skipped.
			              if (beam_order.equals("end") || (selectCNode(
			                  note_in_measure, "stem", nullnode) == nullnode))
			                continue;
			              // note has a beam (><) and it is not in
			              // grace notes and we have a stem
			              Node stem = selectCNode(note_in_measure, "stem",
			                  nullnode);
			              P_stem = stem.getFirstChild().getNodeValue(); // get
			                                                            // stem
			                                                            // direction
			              break; // out of kk
			            } // closes note
			            if (note_in_measure.getNodeName().equals("chord")) { // a
			                                                                 // chord
			              NodeList notes_in_chord = ((Element) note_in_measure)
			                  .getElementsByTagName("note");
			              // line next is suspicious [Enhance]
			              int k;
			              for (k = 0; k < notes_in_chord.getLength(); k++) {
			                Node note = notes_in_chord.item(k);
			                Node beam = selectCNode(note, "beam", nullnode);
			                if (beam == nullnode)
			                  continue;
			                if (selectCNode(note_in_measure, "grace",
			                    nullnode) != nullnode)
			                  continue;
			                String beam_order = beam.getFirstChild()
			                    .getNodeValue();
			                if (beam_order.equals("end"))
			                  continue;
			                Node stem = selectCNode(note, "stem", nullnode);
			                if (stem != nullnode) {
			                  P_stem = stem.getFirstChild().getNodeValue(); // why are we in here if not stem? [Enhance]
			                  break; // out of k
			                }
			              } // closes note in chord
			              if (k == notes_in_chord.getLength())
			                continue; // matches k
			              break; // out of kk
			            } // closes chord
			          } // closes kk
			          if (kk == list_notes_in_measure.getLength()) {
			            // did not find a beam in this measure
			            break; // leave looping for beams
			          }
			          Node beam_group = xmldoc.createElement("beam-group");
			          String S_Dstart = ((Element) note_in_measure)
			              .getAttribute("_d-start");
			          // A beam note without a _d-start ends the beam search for this melody.
			          if (S_Dstart == null || S_Dstart.length() == 0)
			            break; // leave looping for beams
			          int Dstart = Integer.parseInt(S_Dstart); // will be
			                                                   // position
			                                                   // of the
			                                                   // beam
			          int Dend = Integer.parseInt(((Element) note_in_measure)
			              .getAttribute("_d-end")); // will be position of
			                                        // the beam after it
			          ((Element) beam_group).setAttribute("NumBeam",
			              Integer.toString(j));
			          ((Element) beam_group).setAttribute("_d-start",
			              Integer.toString(Dstart));
			          ((Element) beam_group).setAttribute("tuplet", "none");
			          /* append beam_group to the temporary melody */
			          tmp_melody.appendChild(beam_group);
			          note_in_measure.getParentNode()
			              .removeChild(note_in_measure);
			          /*** now collect nodes ***/
			          beam_group.appendChild(note_in_measure);

			          // heuristics to determine the beam problem [Enhance]
			          NodeList m_dur = ((Element) (Element) melody.getParentNode()
			              .getParentNode())
			              .getElementsByTagName("measure_duration");

			          int measure_dur = 0;
			          int b_dur = (4 * div * beats) / beat_type;
			          if (m_dur.getLength() != 0) {
			            measure_dur = Integer
			                .parseInt(((Element) (Element) m_dur.item(0))
			                    .getAttribute("_dur"));
			          }
			          // Flag precedence: the tests below set 0, 1 or -2. Any eighth note in the
			          // melody then overrides that with the eighth count, and flag_inachord_16
			          // false overrides everything with 2.
			          int flag = 0;
			          int duration = Dend - Dstart;
			          if ((parameter.BeamGroup != 0)
			              && (ThereIs8thNote_in_measure == 0)
			              && previous_note_is_rest) {
			            NodeList types = ((Element) note_in_measure)
			                .getElementsByTagName("type");
			            Node n_type = nullnode;
			            if (types.getLength() != 0)
			              n_type = types.item(0);
			            // [Enhance] doubts this will catch anacruses right
			            String s_type = null;
			            // Example: with div_beat 2, a note at 3 lasting 1 gives 3 % 2 == 1, so
			            // this branch is taken and the note may be marked.
			            if ((Dstart % div_beat) == duration) { // broken
			                                                    // heuristic
			              flag = 0;
			              if (n_type != nullnode) {
			                s_type = n_type.getFirstChild().getNodeValue();
			                if (!s_type.equals("eighth") && !s_type.equals("quarter")
			                    && !s_type.equals("half")) {
			                  ((Element) note_in_measure).setAttribute("note-group",
			                      "true");
			                }
			              }
			            } else {
			              // A start off the beat grid gives -2.
			              if (Dstart % b38_div_beat != 0)
			                flag = -2;
			              if (n_type != nullnode) {
			                s_type = n_type.getFirstChild().getNodeValue();
			                if ((beat_type == 8)
			                    && ((beats % 3) != 0)
			                    && s_type.equals("16th"))
			                  flag = 1;
			              }
			            }
			          } else if (Dstart % b38_div_beat != 0)
			            flag = -2;
			          // [Enhance] next lines are one of many possible ways
			          // to adjust for beams being across bars.
			          if (ThereIs8thNote_in_measure > 0)
			            flag = ThereIs8thNote_in_measure;
			          if (!flag_inachord_16)
			            flag = 2;
			          // end heuristics
			          restructNodesAndChordsWithBeam(beam_group,
			              list_notes_in_measure, Dend, dur, flag, b38_div_beat,
			              P_stem); // which part to copy with what grouping

			        } // end find beams for notes

			        NodeList beam_group_list = ((Element) tmp_melody)
			            .getElementsByTagName("beam-group");
			        if (beam_group_list.getLength() != 0) {
			          int n = 0;
			          for (j = 0; j < beam_group_list.getLength(); j++) { // for
			                                                                  // (all
			                                                                  // beams)
			            Node n_beam_group = beam_group_list.item(j);
			            if (!((Element) n_beam_group).getAttribute("tuplet")
			                .equals("none")) {
			              ; // we have tuplet
			            } else { // if beam has only 1 note/chord, there
			                     // must be no beam.
			                     // if beam has only 2 notes/chord, there
			                     // must be no beam except for BeamGroup
			                     // == 2.
			              NodeList note_list = n_beam_group.getChildNodes();
			              int k, num_note_chord = 0;
			              for (k = 0; k < note_list.getLength(); k++) {
			                Node note = note_list.item(k);
			                if (note.getNodeName().equals("note")
			                    || note.getNodeName().equals("chord"))
			                  num_note_chord++;
			              }
			              if (num_note_chord == 0) {
			                continue; // leave this beam-group as it is
			              }
			              // A group of one note or chord, or of two unless BeamGroup is 2, is
			              // dissolved. Its members go back to the melody and the group gets no
			              // number.
			              if ((num_note_chord == 1)
			                  || ((num_note_chord == 2) && (parameter.BeamGroup != 2))) {
			                for (k = 0; k < note_list.getLength(); k++) {
			                  Node note = note_list.item(k);
			                  if (note.getNodeName().equals("note")
			                      || note.getNodeName().equals("chord")) {
			                    n_beam_group.removeChild(note);
			                    melody.appendChild(note);
			                    // note_list is live, so a removal shifts the next child into k.
			                    k--;
			                  }
			                }
			                continue;
			              }
			            }
			            ((Element) n_beam_group).setAttribute("NumBeam",
			                Integer.toString(n++));
			            int Dstart = Integer.parseInt(((Element) n_beam_group)
			                .getAttribute("_d-start"));
			            String S_Dend = ((Element) n_beam_group)
			                .getAttribute("_d-end");

			            int Dend = Integer.parseInt(S_Dend);
			            Node duration = xmldoc.createElement("duration");
			            // assume beamgroup has notes or chord
			            NodeList note_b_list = ((Element) n_beam_group)
			                .getElementsByTagName("note");
			            String seq = ((Element) (Element) note_b_list
			                .item(0)).getAttribute("sequence");
			            ((Element) n_beam_group).setAttribute("sequence", seq);
			           
			            // This runs before the duration element below is inserted, so only the
			            // members' own duration elements are compared.
			            CheckNoteDurationInBeamGroup(n_beam_group);

			            // notes marked as note group get the type "beam"
			            // when the group is long enough
			            for (int i1 = 0; i1 < note_b_list.getLength(); i1++) {
			              Node note_b = note_b_list.item(i1);
			              String note_group = ((Element) note_b)
			                  .getAttribute("note-group");
			              // Inside a chord the mark is read from the chord element, which
			              // CheckNoteDurationInBeamGroup does not clear.
			              if (note_b.getParentNode().getNodeName().equals("chord"))
			                note_group = ((Element) (Element) note_b
			                    .getParentNode()).getAttribute("note-group");
			              if (note_group.equals("true")) {
			                Node type = selectCNode(note_b, "type",
			                    nullnode);
			                // The rewrite needs the group span to be at least two thirds of a
			                // beat. With b38_div_beat 3, the span must be 2 or more.
			                if ((Dend - Dstart) >= (b38_div_beat * 2) / 3) {
			                  type.removeChild(type.getFirstChild());
			                  type.appendChild(xmldoc
			                      .createTextNode("beam"));
			                }
			              }
			            }

			            n_beam_group.insertBefore(duration, n_beam_group
			                .getFirstChild());
			            duration.appendChild(xmldoc.createTextNode(Integer
			                .toString(Dend - Dstart)));

			            n_beam_group.getParentNode().removeChild(n_beam_group);
			            melody.appendChild(n_beam_group);
			            // beam_group_list is live over tmp_melody, so moving a group out shifts
			            // the next one into j. Dissolved groups stay in tmp_melody and are passed
			            // by the plain j++.
			            j--;
			          } // closes for j
			        } // closes for (all beams)

			      } // closes i
			      // Sorting after all melodies puts appended groups and returned notes back into
			      // start order.
			      NodeList n_melody_list = ((Element) measure)
			          .getElementsByTagName("melody");
			      for (i = 0; i < n_melody_list.getLength(); i++) {
			        Node melody = n_melody_list.item(i);
			        sortNotesByDuration(melody);
			      }
			    } // closes m
			  }
			  }

			  /**
			   * remove the note-group marks of the notes in a beam group
			   * when the durations in the group differ
			   * <br>
			   * 
			   * @param beam_group - the beam group to be checked
			   */
			  private void CheckNoteDurationInBeamGroup(Node beam_group) {
			    NodeList duration = ((Element) beam_group)
			        .getElementsByTagName("duration");
			    if (duration.getLength() == 0)
			      return;
			    // Durations are compared as text, so "2" and "02" count as different.
			    String dur = duration.item(0).getFirstChild().getNodeValue();
			    // skip the durations equal to the first one
			    int i = 1;
			    while (i < duration.getLength()
			        && duration.item(i).getFirstChild().getNodeValue().equals(dur)) {
			      i++;
			    }
			    if (i == duration.getLength()) {
			      return; // no operation for a beamgroup with same durations.
			    }
			    // Every descendant note loses its mark; marks on chord elements stay.
			    NodeList noteL = ((Element) beam_group).getElementsByTagName("note");
			    for (i = 0; i < noteL.getLength(); i++) {
			      Node note = noteL.item(i);
			      if (((Element) note).hasAttribute("note-group")) {
			        ((Element) note).removeAttribute("note-group");
			      }
			    }
			  }
			}
