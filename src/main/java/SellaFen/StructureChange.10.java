package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Regroups the notes and chords of each melody into beam-group elements and builds rests for
 * forwards, editing the document in place.
 */
class StructureChange
{
    /**
     * Used by the rest builders; the grouping and forward-removal methods take their document as a
     * parameter.
     */
    public Document xmldoc;
    
    /**
     * Supplies NumBeam, BeamGroup and fifthPoint.
     */
    public exec_paramter parameter;

    //--------------------------------------------------------------------------------------------------------
    //  Title    : private BeamGroupingOfNotesAndChords_Org (Document xmldoc)
    //  Function : Split the notes and chords on the staff of the measure to be divided into beam-groups
    //--------------------------------------------------------------------------------------------------------
    private void BeamGroupingOfNotesAndChords_Org(Document xmldoc)
    {
        // Find staff
        NodeList parts = xmldoc.getElementsByTagName("part");

        // Sentinel passed as selectCNode's default, and results are compared to it by identity. It
        // is created but never inserted in the document.
        Node nullnode = xmldoc.createElement("nullnode");

        // Part loop
        for (int pp = 0; pp < parts.getLength(); pp++) {

            // Get measure list
            Element part = (Element)parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            
            // Reset per part but carried over between measures and melodies. A melody whose
            // grandparent holds no <divisions>, <beat-type> or <beats> reuses the last values
            // found.
            int div = 1;		// Temporary
            int beat_type = 4;
            int div_beat = 1;
            int beats = 4;

            // measure loop
            for (int m = 0; m < measure_list.getLength(); m++) {

                Node measure = measure_list.item(m);

                // Melody loop
                NodeList melody_list = ((Element)measure).getElementsByTagName("melody");

                for (int i = 0; i < melody_list.getLength(); i++) {

                    // Extract melody
                    Node melody = melody_list.item(i);

                        // Get MusicXML divisions
                        // <divisions>, <beat-type> and <beats> are searched under the grandparent of <melody>
                        NodeList div_list = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("divisions");

                        if (div_list != null && div_list.getLength() != 0) {
                            div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
                        }
                        
                        NodeList beat_t_list = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("beat-type");

                        if (div_list != null && beat_t_list.getLength() != 0) {
                            // beat-type and beats are read from the "number" attribute, while
                            // divisions is read from element text.
                            beat_type = Integer.parseInt(((Element)beat_t_list.item(0)).getAttribute("number"));
                        }
                        
                        NodeList beats_list = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("beats");

                        if (div_list != null && beat_t_list.getLength() != 0) {
                            beats = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
                        }
                       
                        
                        // Beat length in divisions. Example: div=2 and beat_type=8 give 8/8=1, an
                        // eighth.
                        div_beat = (div * 4)/beat_type;
                        
                        // Meters of 6, 9 or 12 beats (but not 3) beat on three beat_type units.
                        // Example: 6/8 with div=2 makes div_beat 3.
                        if(beats % 3 == 0 && beats != 3) {
                        	div_beat = 3* div_beat;
                        }

                        // Detect 8th-note in measure
                        int ThereIs8thNote_in_measure = 0;

                        ThereIs8thNote_in_measure = find8thNote (melody);

                        // Stock notes-chords and tuplets in a list
                        Node tmp_melody = xmldoc.createElement("melody");

                        // Melody Loop
                        NodeList list_notes_in_measure = melody.getChildNodes();
                        // The grandparent must hold a <measure_duration> with a numeric _dur.
                        // Otherwise getAttribute returns "" and parseInt throws
                        // NumberFormatException.
                        Node measure_duration = selectCNode (melody.getParentNode().getParentNode(), "measure_duration", nullnode);
                        int dur = Integer.parseInt(((Element)measure_duration).getAttribute("_dur"));

                        // Process tuplet as a beam-group
                        for (int j = 0; j < parameter.NumBeam; j++) {
                            Node note_in_measure = null;
                            boolean flag_last = false;
                            Node tuplet = null;
                            String P_stem = "";

                            // getChildNodes returns a live list. Each start node moved into a
                            // beam-group below drops out of it, so every pass of the outer loop
                            // rescans from the first remaining child.
                            for (int kk = 0; kk < list_notes_in_measure.getLength(); kk++) {
                                note_in_measure = (Node)list_notes_in_measure.item(kk);

                                // Process NOTE
                                if (note_in_measure.getNodeName().equals("note")) {
                                    tuplet = selectCNode (note_in_measure, "tuplet", nullnode);
                                    if (tuplet == nullnode) {
                                        continue;
                                    }
                                    
                                    String tuplet_order = ((Element)tuplet).getAttribute("type");

                                    // New for <stem>
                                    Node stem = selectCNode (note_in_measure, "stem", nullnode);
                                    if (stem != nullnode) {
                                        // P_stem ends as the stem of the last tuplet note scanned,
                                        // so it reflects the start note only when that note has a
                                        // <stem>.
                                        P_stem = stem.getFirstChild().getNodeValue();
                                    }

                                    // New for tuplet in a measure
                                    if (tuplet_order.equals("start")) {
                                        flag_last = true;
                                        break;
                                    }
                                }

                                // Process CHORD
                                if (note_in_measure.getNodeName().equals("chord")) {

                                    // <Note in chord> loop
                                    NodeList notelist_in_chord = ((Element)note_in_measure).getElementsByTagName("note");
                                    for (int k1 = 0; k1 < notelist_in_chord.getLength (); k1++) {
                                        Node note_in_chord = notelist_in_chord.item(k1);

                                        tuplet = selectCNode (note_in_chord, "tuplet", nullnode);

                                        // New for <stem>
                                        Node stem = selectCNode (note_in_chord, "stem", nullnode);
                                        if (stem != nullnode) {
                                            P_stem = stem.getFirstChild().getNodeValue();
                                        }

                                        // Stop at the first note with a tuplet
                                        if (tuplet != nullnode) {
                                            break;
                                        }
                                    }

                                    // If no chord note has a tuplet, tuplet is nullnode, an
                                    // element without a "type" attribute. getAttribute then gives
                                    // "" and the chord is passed over.
                                    String tuplet_order = ((Element)tuplet).getAttribute("type");
                                    // New for tuplet in a measure
                                    if (tuplet_order.equals("start")) {
                                        flag_last = true;
                                        break;
                                    }
                                }
                            }

                            if (flag_last == false) {
                               break;
                            }

                            Node t_modif = null;
                            String tuplet_type = "unknown";

                            if (tuplet != null) {
                                t_modif = selectCNode (tuplet.getParentNode (), "time-modification", nullnode);
                                if (t_modif != nullnode) {
                                    tuplet_type = (String)((Element)t_modif).getFirstChild().getNodeValue();
                                }
                            }

                            Node beam_group = xmldoc.createElement("beam-group");
                            // The start note or chord must carry numeric _d-start and _d-end.
                            int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-start"));
                            int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-end"));
                            ((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
                            ((Element)beam_group).setAttribute("_d-start", Integer.toString(Dstart));
                            ((Element)beam_group).setAttribute("_d-end", Integer.toString(Dend));
                            ((Element)beam_group).setAttribute("tuplet", tuplet_type);
                            // tmp_melody is never attached to the document. It only holds groups
                            // until the loop at the end of the melody body.
                            tmp_melody.appendChild(beam_group);

                            // Remove from original structure
                            note_in_measure.getParentNode().removeChild(note_in_measure);

                            // Restruct sub-element
                            beam_group.appendChild(note_in_measure);

                            restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur, ThereIs8thNote_in_measure, P_stem);

                        }
                        
                        
                        boolean flag_inachord_16 = true;
                        
                        // 8分の3拍子で最初の音符が16分音符の場合は、div_beatを3倍にする
                        
                        if(beat_type == 8 && beats == 3){
                            NodeList type = ((Element)melody).getElementsByTagName("type");
                            if(type.getLength()!=0) {
                        	Node ftype = type.item(0).getFirstChild();
                        	if(ftype.getNodeValue().equals("16th")) {
                        		div_beat = 3*div_beat;
                        		}
                        	// Runs whether or not the first type is 16th. With exactly six <type>
                        	// elements, either more than one rest or one rest not on the first
                        	// note clears flag_inachord_16.
                        	if(type.getLength() == 6) {
                            // 休符が複数ある、または最初の音符以外に休符が1つある場合はflag_inachord_16を落とす
                            NodeList rest = ((Element)melody).getElementsByTagName("rest");
                            if(rest.getLength()>1) {
                        	flag_inachord_16 = false;
                            	}
                            // Passes null, not nullnode, as the default, so the result is compared
                            // to null.
                            if(rest.getLength()==1 && selectCNode(ftype.getParentNode(), "rest", null)== null) {
                            flag_inachord_16 = false;
                        		}
                            	}
                            }
                        }
                                                
                        
                        // Process non-tuplet component as a beam-group
                        int flag;
                        int b38_div_beat;    //  beat 38対応
                        
                        // b38_div_beat always equals div_beat, since it is reassigned before each
                        // restructure call. Its last value sets the length threshold for <type>
                        // replacement below.
                        b38_div_beat = div_beat;
                        
                        for (int j = 0; j < parameter.NumBeam; j++) {
                            Node note_in_measure = null;
                            boolean flag_last = false;
                            // Reset for each group. It is set by any rest met during this scan,
                            // including a rest on the start note itself, because the rest test
                            // comes before the beam test.
                            boolean previous_note_is_rest = false;
                            String P_stem = "";

                            // get stem attribute
                            // Check remaining notes-chords
                            for (int kk = 0; kk < list_notes_in_measure.getLength(); kk++) {
                                note_in_measure = (Node)list_notes_in_measure.item(kk);

                                // Process NOTE
                                if (note_in_measure.getNodeName().equals("note")) {
                                    
                                    // Remember that a rest was found
                                    if (selectCNode(note_in_measure, "rest", nullnode) != nullnode) {
	                                	previous_note_is_rest = true;
									}

                                    // Process "beam" tag in <note>
                                    Node beam = selectCNode (note_in_measure, "beam", nullnode);
                                    String beam_order;

                                    if (beam == nullnode) {
                                        continue;
                                    } else {
                                        beam_order = beam.getFirstChild().getNodeValue();

                                        // Only a beam that does not end here can start a group.
                                        // Notes with no beam, or with no stem, are passed over.
                                        if (beam_order.equals("end")) {
                                            continue;
                                        }

                                        // New for <stem>
                                        Node stem = selectCNode (note_in_measure, "stem", nullnode);
                                        if (stem != nullnode) {
                                            P_stem = stem.getFirstChild().getNodeValue();
                                        } else {
                                            continue;
                                        }

                                        flag_last = true;
                                        break;
                                    }
                                }

                                // Process CHORD
                                if (note_in_measure.getNodeName().equals("chord")){
                                    // Note in chord loop
                                    boolean ret = false;
                                    NodeList notes_in_chord = ((Element)note_in_measure).getElementsByTagName("note");
                                    for (int k1 = 0; k1 < notes_in_chord.getLength (); k1++) {
                                        Node note = notes_in_chord.item(k1);

                                        // Process "beam" tag in <note>
                                        Node beam = selectCNode (note, "beam", nullnode);
                                        if (beam != nullnode) {
                                            String beam_order = beam.getFirstChild().getNodeValue();
                                            if (!beam_order.equals("end")) {

                                            	// New for <stem>
                                                Node stem = selectCNode (note, "stem", nullnode);
                                                if (stem != nullnode) {
                                                    P_stem = stem.getFirstChild().getNodeValue();
                                                    ret = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (!ret) {
                                       continue;
                                    } else {
                                       flag_last = true;
                                       break;
                                    }
                                }
                            }

                            if (flag_last == false) {
                               break;
                            }

                            Node beam_group = xmldoc.createElement("beam-group");
                            String S_Dstart = ((Element)note_in_measure).getAttribute("_d-start");

                            // getAttribute returns "" for a missing attribute. The loop then stops
                            // before the group is attached, so the start note stays in the melody.
                            if (S_Dstart == null || S_Dstart.length() == 0) {
                                break;
                            }

                            int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-start"));
                            int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-end"));
                            ((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
                            ((Element)beam_group).setAttribute("_d-start", Integer.toString(Dstart));

                            ((Element)beam_group).setAttribute("tuplet", "none");

                            // Add beam-group to tmp_melody
                            tmp_melody.appendChild(beam_group);

                            // Remove from original structure
                            note_in_measure.getParentNode().removeChild(note_in_measure);
                            // Add element under beam_group
                            beam_group.appendChild(note_in_measure);

                            // Restruct sub elements in beam-group node
                            NodeList m_dur = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
                            int measure_dur = 0;
                            
                            int b_dur = (int)(4 * (div * beats)/beat_type);

                            if (m_dur.getLength() != 0) {
                                measure_dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("_dur"));
                            }

                            flag = 0;
                            int duration = Dend - Dstart;
                            
                            // This branch applies only with BeamGroup nonzero, no eighth note
                            // found and a rest met during the scan. Otherwise only the off-beat
                            // test below runs.
                            if (parameter.BeamGroup != 0 &&  ThereIs8thNote_in_measure == 0 && previous_note_is_rest) {
                            	// Holds when the start's offset into the beat equals the note's
                            	// own length. Example: div_beat=4, Dstart=6, duration=2.
                            	if(Dstart % div_beat == duration) {
	                            	flag = 0;
	                                Node n_type = selectCNode (note_in_measure, "type", nullnode);
	                                String s_type = null;
	                                
	                                // Mark as note-group unless eighth, quarter or half
	                                if(n_type != nullnode) {
	                                	s_type = n_type.getFirstChild().getNodeValue();
		                                
	                                	if(!(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half"))) {
		                              		((Element)note_in_measure).setAttribute("note-group", "true");
		                                }
                            		}
	                    		} else if (Dstart % b38_div_beat != 0){
	                            	flag = -2;
	                            }
	                    	} else if (Dstart % b38_div_beat != 0){
	                        	// -2 marks a group starting off the beat. Example: Dstart=5 with
	                        	// b38_div_beat=4.
	                        	flag = -2;
	                        }
                            	

                            // A positive find8thNote result overrides the flag set above.
                            if (ThereIs8thNote_in_measure > 0) {
                                flag = ThereIs8thNote_in_measure;
                            }  
      
            // A cleared flag_inachord_16 overrides every other flag value with 2.
            if(flag_inachord_16){
            }else{
            	flag = 2;
            }
                            b38_div_beat = div_beat;
                            restructNodesAndChordsWithBeam (beam_group, list_notes_in_measure, Dend,
                            		dur, flag, b38_div_beat, P_stem);
                        }

                        // Get beam_group list
                        NodeList beam_group_list = ((Element)tmp_melody).getElementsByTagName("beam-group");

                        // beam-group loop
                        if (beam_group_list.getLength() != 0) {
                            int n = 0;
                            // beam_group_list is live on tmp_melody. A kept group is moved out to
                            // melody at the end of this body, which shrinks the list, hence the
                            // j-- there. Groups skipped by continue stay in tmp_melody, which is
                            // never attached to the document, so they are dropped with it.
                            for (int j = 0; j < beam_group_list.getLength(); j++) {
                                Node n_beam_group = beam_group_list.item(j);
                                if (((Element)n_beam_group).getAttribute("tuplet").equals("none")) {
                                    NodeList note_list = n_beam_group.getChildNodes();
                                    int num_note_chord = 0;
                                    for (int k = 0; k < note_list.getLength(); k++) {
                                        Node note = note_list.item(k);
                                        if (note.getNodeName().equals("note") || note.getNodeName().equals("chord")) {
                                            num_note_chord++;
                                        }
                                    }

                                    // A lone note or chord is never kept as a group, and a pair is
                                    // kept only when BeamGroup is 2. Tuplet groups are always
                                    // kept.
                                    if (num_note_chord == 0) {
                                        continue;
                                    } else if ((num_note_chord == 1) || (num_note_chord == 2 && parameter.BeamGroup != 2)) {
                                        for (int k = 0; k < note_list.getLength(); k++) {
                                            Node note = note_list.item(k);
                                            if (note.getNodeName().equals("note") || note.getNodeName().equals("chord")) {
                                                n_beam_group.removeChild(note);
                                                // Released notes go to the end of melody, after its
                                                // existing children.
                                                melody.appendChild(note);
                                                // note_list is live, so removing a child shifts the
                                                // next one into index k.
                                                k--;
                                            }
                                        }
                                        continue;
                                    }
                                }
                                ((Element)n_beam_group).setAttribute("NumBeam", Integer.toString(n++));

                                int Dstart = Integer.parseInt(((Element)n_beam_group).getAttribute("_d-start"));
                                // Every kept group needs a numeric _d-end. Tuplet groups get it at
                                // creation, non-tuplet ones only if it is set during
                                // restructuring.
                                String S_Dend = ((Element)n_beam_group).getAttribute("_d-end");
                                
                                int Dend = Integer.parseInt(S_Dend);

                                Node duration = xmldoc.createElement("duration");

                                // Replace <type> of note-group notes with "beam" when the group is long enough
                                NodeList note_b_list = ((Element)n_beam_group).getElementsByTagName("note");
                                for (int i11 = 0; i11 < note_b_list.getLength(); i11++) {
                                    Node note_b= note_b_list.item(i11);
                                	String note_group = ((Element)note_b).getAttribute("note-group");

                                	if(note_group.equals("true")) {
                                	Node type = selectCNode(note_b,"type",nullnode);
                               
                                	// Threshold in divisions is b38_div_beat*2/3 with integer
                                	// division. Example: 6 gives 4. Notes marked note-group always
                                	// have a <type>, since marking required one.
                                	if(Dend - Dstart >= b38_div_beat*2/3)                                	{
                                	type.removeChild(type.getFirstChild());
                                	type.appendChild(xmldoc.createTextNode("beam"));
                                	}
                                	}
                                }

                                // duration to be inserted as a first node

                                n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());
                                // Group length in divisions. Example: _d-end 8 and _d-start 4 give
                                // 4.
                                duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));

                                n_beam_group.getParentNode().removeChild(n_beam_group);
                                melody.appendChild(n_beam_group);

                                // To continue loop
                                j--;
                            }
                        }
                    	}

                // Sort notes-chords by duration
                NodeList n_melody_list = ((Element)measure).getElementsByTagName("melody");
                // Runs only after all melodies of the measure are regrouped.
                for (int i = 0; i < n_melody_list.getLength(); i++) {
                    Node melody = n_melody_list.item(i);
                    sortNotesByDuration (melody);
                }
                    }
                }
    }
    
    
    // <duration>以下  を <type>で置き換えて、現れる記号列の索引作成
    private final static String[] RestType = {"whole", "half", "quarter", "eighth", "16th", "32nd", "64th"};
    
    /**
     * Returns 2 to the n. Here n stays within 1..6, giving 2..64.
     */
    private static int pow2 (int n) {
        int k = 1;
        
        for (int i=0; i<n; i++) {
            k *= 2;
        }
        
        return k;
    }
    //--------------------------------------------------------------------------------------------------------
    //  	MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test)
    //  	div_testが2以外のときは<tuplet>と<time-modification>を追加する
    //		 
    //  	dest 	: 挿入先のノード
    // 		dur 	: 休符の長さ
    //	 	beat_type	: 拍の種類
    //  	divisions 	: divisions
    //	 	on_beat	: ONのとき休符を常に末尾に追加する
    //		div_test: <time-modification>に入れる値
    //--------------------------------------------------------------------------------------------------------
    private int MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test){
        int e_num = 7;
        int c_dur = dur;
        int num_tuplet = 0;
        int t_measure = divisions * 4;
        // Scales the whole-note length for tuplets. The factor (div_test/2)*2/div_test uses
        // integer division, so it is 1 for even div_test and (div_test-1)/div_test for odd.
        // Example: divisions=6 gives 24, and div_test=3 gives 24*1*2/3=16.
        t_measure = t_measure * (div_test/2) *2 /div_test;
        boolean mother = false;
        boolean first_forward = true;
        Node note = null;
        int i;
        
        // <whole note>
        for (i = 1; (i < e_num) && (c_dur >= t_measure); i++) {
            
            // make note
            note = xmldoc.createElement("note");
            
            // make <rest>
            Node rest = xmldoc.createElement("rest");
            
            // make <duration>
            Node duration = xmldoc.createElement("duration");
            duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure)));
            
            // make <type>
            Node type = xmldoc.createElement("type");
            type.appendChild(xmldoc.createTextNode(RestType[0]));
            
            // append node to <note>
            note.appendChild(type);
            note.appendChild(rest);
            note.appendChild(duration);
            
            // append to measure
            dest.appendChild(note);
            first_forward = false;
            
            c_dur -= t_measure;
            mother = true;
        }
        
        if (c_dur !=0) {
            // Then halves the unit from half (i=1) to 64th (i=6), with RestType[i] naming each. A
            // remainder shorter than a 64th is not rendered.
            for (i = 1; i < e_num; i++) {
                int dur_type = t_measure/pow2(i);


                if (c_dur < dur_type) {
                    // A value that does not fit breaks the dot chain.
                    mother = false;
                    continue;
                } 
                else if(mother && parameter.fifthPoint >= 2) {
                	Node dot = xmldoc.createElement("dot"); 
                	note.appendChild(dot);
                	}
                else {

                    // make note
                    note = xmldoc.createElement("note");
                    
                    // make <rest>
                    Node rest = xmldoc.createElement("rest");
                    
                    // make <duration>
                    Node duration = xmldoc.createElement("duration");
                    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
                    
                    // make <type>
                    Node type = xmldoc.createElement("type");
                    type.appendChild(xmldoc.createTextNode(RestType[i]));
                    
                    // append note
                    note.appendChild(type);
                    note.appendChild(rest);
                    note.appendChild(duration);
                    
                    if (on_beat) {
                        dest.appendChild(note);
                    }
                    else {
                        // Off the beat, the first rest made goes to the end and each later,
                        // shorter one goes to the front, so shorter rests come first. Example:
                        // quarter then eighth gives eighth, quarter. After any whole rest, all of
                        // them go to the front.
                        if (first_forward) {
                            dest.appendChild(note);
                        }
                        else {
                            dest.insertBefore(note, dest.getFirstChild());
                        }
                    }
                    
                    first_forward = false;
                }
                    
                // Also runs for dots, so a dot consumes the same remaining length as a new rest
                // would.
                c_dur -= dur_type;
                mother = true;
                
                if (c_dur == 0) {
                    break;
                }
            }
        }
        
        // Generate tuplet if div_test is not 2
        if (div_test != 2) {
            MakeTupletAndTime_moduration(xmldoc, dest, div_test);
            // Returns 1 when tuplet markers were added, 0 otherwise.
            return 1;
        }
        return 0;
    }


    //--------------------------------------------------------------------------------------------------------
    //  	MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test)
    //  	div_testが2以外のときは<tuplet>と<time-modification>を追加する
    //		 
    //  	dest 	: 挿入先のノード
    // 		dur 	: 休符の長さ
    //	 	beat_type	: 拍の種類
    //  	divisions 	: divisions
    //	 	on_beat	: ONのとき休符を常に末尾に追加する
    //		div_test: <time-modification>に入れる値
    //--------------------------------------------------------------------------------------------------------
    // make rests for a forward, starting with half rests
    private int MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test){
        int e_num = 7;
        int c_dur = dur;
        int num_tuplet = 0;
        int t_measure = divisions * 4;
        // Same tuplet scaling as in MakeRestInForwardRevised.
        t_measure = t_measure * (div_test/2) *2 /div_test;
        boolean mother = false;
        boolean first_forward = true;
        Node note = null;
        int i;
        
        // Starts from half rests instead of whole ones, at most six. The halving loop then begins
        // at a quarter (i=2).
        for (i = 1; (i < e_num) && (c_dur >= t_measure/2); i++) {
            
            // make note
            note = xmldoc.createElement("note");
            
            // make <rest>
            Node rest = xmldoc.createElement("rest");
            
            // make <duration>
            Node duration = xmldoc.createElement("duration");
            duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure/2)));
            
            // make <type>
            Node type = xmldoc.createElement("type");
            type.appendChild(xmldoc.createTextNode(RestType[1]));
            
            // append node to <note>
            note.appendChild(type);
            note.appendChild(rest);
            note.appendChild(duration);
            
            // append to measure
            dest.appendChild(note);
            first_forward = false;
            
            c_dur -= t_measure /2;
            mother = true;
        }
        
        if (c_dur !=0) {
            for (i = 2; i < e_num; i++) {
                int dur_type = t_measure/pow2(i);


                if (c_dur < dur_type) {
                    mother = false;
                    continue;
                } 
                else if(mother && parameter.fifthPoint >= 2) {
                	Node dot = xmldoc.createElement("dot"); 
                	note.appendChild(dot);
                	}
                else {

                    // make note
                    note = xmldoc.createElement("note");
                    
                    // make <rest>
                    Node rest = xmldoc.createElement("rest");
                    
                    // make <duration>
                    Node duration = xmldoc.createElement("duration");
                    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
                    
                    // make <type>
                    Node type = xmldoc.createElement("type");
                    type.appendChild(xmldoc.createTextNode(RestType[i]));
                    
                    // append note
                    note.appendChild(type);
                    note.appendChild(rest);
                    note.appendChild(duration);
                    
                    if (on_beat) {
                        dest.appendChild(note);
                    }
                    else {
                        if (first_forward) {
                            dest.appendChild(note);
                        }
                        else {
                            dest.insertBefore(note, dest.getFirstChild());
                        }
                    }
                    
                    first_forward = false;
                }
                    
                c_dur -= dur_type;
                mother = true;
                
                if (c_dur == 0) {
                    break;
                }
            }
        }
        
        // Generate tuplet if div_test is not 2
        if (div_test != 2) {
            MakeTupletAndTime_moduration(xmldoc, dest, div_test);
            return 1;
        }
        return 0;
    }
    
    //------------------------------------------------------------------------------------------
    // Make <tuplet> and  <time_modification>
    //------------------------------------------------------------------------------------------
    private void MakeTupletAndTime_moduration(Document xmldoc, Node dest, int div_test) {
        if (div_test != 2) {
            Node tuplet = xmldoc.createElement("tuplet");
            Node time_m = xmldoc.createElement("time-modification");
            time_m.appendChild(xmldoc.createTextNode(String.valueOf(div_test)));
            // Both go to the front, tuplet first, so the resulting order is <time-modification>,
            // <tuplet>, then the old children. The <tuplet> has no attributes or content.
            dest.insertBefore(tuplet, dest.getFirstChild());
            dest.insertBefore(time_m, dest.getFirstChild());
        }
    }
        
    // Remove <forward> element in a measure with no notes
    private void RmForwardWithNoNoteInMeasure(Document xmldoc) {
        // Find staff
        NodeList parts = xmldoc.getElementsByTagName("part");
        
        // Part Loop
        for (int pp = 0; pp < parts.getLength(); pp++) {
            // Collects the measure_duration elements of every measure in the part. A _dur of 0
            // marks a measure to check, and _dur must be numeric.
            NodeList M_DUR_L = ((Element)parts.item(pp)).getElementsByTagName("measure_duration");

            for (int i = 0; i < M_DUR_L.getLength(); i++) {
                Node M_DUR = M_DUR_L.item(i);
                int dur = Integer.parseInt(((Element)M_DUR).getAttribute("_dur"));
                if (dur == 0) {
                    // Searches all descendants of the measure_duration's parent.
                    NodeList notes = ((Element)M_DUR.getParentNode()).getElementsByTagName("note");
                    int num_note = 0;
                    
                    if (notes.getLength() != 0) {
                        for (int j = 0; j < notes.getLength(); j++) {
                            Node note = notes.item(j);
                            if (!note.getParentNode().getNodeName().equals("forward")) {
                                num_note++;
                            }
                        }
                        
                        // When every note sits directly under a <forward>, only the first note's
                        // <forward> is removed and any others remain.
                        if (num_note == 0) {
                            Node forward = notes.item(0).getParentNode();
                            if (forward.getNodeName().equals("forward")) {
                                forward.getParentNode().removeChild(forward);
                            }
                        }
                    }
                    
                }
                
            }
        }
    }
}
