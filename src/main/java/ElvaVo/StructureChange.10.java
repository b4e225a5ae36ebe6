package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/*
 * Restructures a MusicXML document for braille music translation:
 * regroups forwards and rests into tuplet beam groups, converts chords
 * into in-chord units, and assigns voices to elements.
 */
class StructureChange
{
    /**
     * Must be set before the tuplet and in-chord passes run. They read max_tuplet_length and
     * TypeMelody from it.
     */
    public exec_paramter parameter;
    /**
     * Document used to create the voice nodes in MarkVoiceForDirection.
     */
    public Document xmldoc;

    /**
     * For each measure, hands every forward in a non-dummy melody to MakeRestInForwardRevised with
     * its tuplet length. In melodies where that yields a tuplet count, it then dissolves existing
     * tuplet beam-groups and rebuilds them from the time-modification numbers. Finally it copies
     * tuplet types onto each time-modification.
     */
    private void AppendRestInForwardAndReconstructBeatgroupWithTuplet(Document xmldoc) {
        Node nullnode = xmldoc.createElement("nullnode");
        NodeList parts = xmldoc.getElementsByTagName("part");

        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
            int beat = 4;
            int beat_type = 4;
            int div = 1;
            for (int kk = 0; kk < measure_list.getLength(); kk++) {
                Node measure = measure_list.item(kk);
                NodeList beats_list = ((Element)measure).getElementsByTagName("beats");
                if (beats_list != null && beats_list.getLength() != 0) {
                    beat = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
                }
                NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type");
                if (beat_type_list != null && beat_type_list.getLength() != 0) {
                    beat_type = Integer.parseInt(((Element)beat_type_list.item(0)).getAttribute("number"));
                }
                NodeList div_list = ((Element)measure).getElementsByTagName("divisions");
                if (div_list != null && div_list.getLength() != 0) {
                    div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
                }
                // Divisions count per quarter note, so this gives divisions per beat unit: div 2
                // in 3/8 gives 2*4/8 = 1. Beats, beat-type and divisions carry over from earlier
                // measures of the same part, and start at 4, 4 and 1.
                int div_beat = div * 4 / beat_type;
                // Compound meters such as 6/8, 9/8 or 12/8 count in groups of three units. So 6/8
                // with div 2 gives a beat of 3 and a half beat (div_beat2) of 1. A plain 3/x meter
                // keeps one unit per beat.
                if (beat % 3 == 0 && beat != 3) {
                    div_beat = 3 * div_beat;
                }
                int div_beat2 = div_beat / 2;
                NodeList melody_list = ((Element)measure).getElementsByTagName("melody");
                if (melody_list == null) continue;
                for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                    Node melody = melody_list.item(kk2);
                    if (((Element)melody.getParentNode()).getAttribute("type").equals("dummy")) continue;
                    int num_tuplet = 0;
                    NodeList forward_list = ((Element)melody).getElementsByTagName("forward");
                    if (forward_list == null) continue;
                    for (int i = 0; i < forward_list.getLength(); i++) {
                        Node forward = forward_list.item(i);
                        Node dur_f = StructureChange.selectCNode(forward, "duration", nullnode);
                        int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
                        int start = Integer.parseInt(((Element)forward).getAttribute("_d-start"));
                        int end = Integer.parseInt(((Element)forward).getAttribute("_d-end"));
                        int test = 0;
                        int div_test = 2;
                        // smallest tuplet length that divides the forward's duration evenly
                        for (int jj = 2; jj < this.parameter.max_tuplet_length; ++jj) {
                            // With div 3 and a duration of 1, jj 2 gives 32 % 3 = 2 and jj 3 gives
                            // 48 % 3 = 0, so div_test is 3. If no jj divides evenly, div_test
                            // keeps the last jj tried. It stays 2 when max_tuplet_length is 2 or
                            // less.
                            test = jj * 16 * c_dur % div;
                            div_test = jj;
                            if (test == 0) break;
                        }
                        // The flag is true when the forward starts on a beat. When neither end is
                        // on a beat, it is true if the forward starts on a half beat. It is false
                        // when only the end is on a beat, or when nothing lines up.
                        if (start % div_beat == 0) {
                            num_tuplet += this.MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                            continue;
                        }
                        if (end % div_beat == 0) {
                            num_tuplet += this.MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                            continue;
                        }
                        if (start % div_beat2 == 0) {
                            num_tuplet += this.MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                            continue;
                        }
                        num_tuplet += this.MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                    }
                    // Melodies whose forwards produced no tuplet are left as they are.
                    if (num_tuplet == 0) continue;
                    NodeList time_m_L = ((Element)melody).getElementsByTagName("time-modification");
                    for (int j = 0; j < time_m_L.getLength(); ++j) {
                        Node time_m = time_m_L.item(j);
                        Node p_node = time_m.getParentNode();
                        // A time-modification inside a note of a chord moves up to become a child
                        // of the chord, just before that note. Its document order among the listed
                        // items is unchanged, so j needs no correction.
                        if (!p_node.getParentNode().getNodeName().equals("chord")) continue;
                        p_node.removeChild(time_m);
                        p_node.getParentNode().insertBefore(time_m, p_node);
                    }
                    NodeList beam_group_L = ((Element)melody).getElementsByTagName("beam-group");
                    for (int j = 0; j < beam_group_L.getLength(); ++j) {
                        Node beam_group = beam_group_L.item(j);
                        String tuplet_num = ((Element)beam_group).getAttribute("tuplet");
                        if (tuplet_num.equals("")) continue;
                        NodeList elementL = beam_group.getChildNodes();
                        for (int jj = 0; jj < elementL.getLength(); ++jj) {
                            Node element = elementL.item(jj);
                            if (!(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward"))) continue;
                            // Only note, chord and forward children are lifted out. Anything else
                            // stays inside and is removed with the group. The --jj and --j steps
                            // make up for the live child and tag lists shrinking.
                            beam_group.removeChild(element);
                            --jj;
                            beam_group.getParentNode().insertBefore(element, beam_group);
                            // An element that already carries a time-modification keeps it. Any
                            // other element gets the group's tuplet number as its first child.
                            Node time_m = StructureChange.selectCNode(element, "time-modification", null);
                            if (time_m != null) continue;
                            time_m = xmldoc.createElement("time-modification");
                            time_m.appendChild(xmldoc.createTextNode(tuplet_num));
                            element.insertBefore(time_m, element.getFirstChild());
                        }
                        beam_group.getParentNode().removeChild(beam_group);
                        --j;
                    }
                    NodeList element_L = melody.getChildNodes();
                    Node beam_group = null;
                    String S_post_time_m = "0";
                    int num = 0;
                    for (int j = 0; j < element_L.getLength(); j++) {
                        Node element = element_L.item(j);
                        if ((element).getNodeName().equals("#text")) continue;
                        String Sdstart = ((Element)element).getAttribute("_d-start");
                        if (Sdstart.equals("")) continue;
                        String Sdend = ((Element)element).getAttribute("_d-end");
                        if (Sdend.equals("")) continue;
                        int dstart = Integer.parseInt(Sdstart);
                        int dend = Integer.parseInt(Sdend);
                        // Zero-length elements lying on a beat boundary stay outside any group.
                        if (dstart == dend && dstart % div_beat == 0) continue;
                        Node time_md = StructureChange.selectCNode(element, "time-modification", null);
                        if (time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")) {
                            String S_time_m = time_md.getFirstChild().getNodeValue();
                            if (!S_post_time_m.equals(S_time_m)) {
                                beam_group = xmldoc.createElement("beam-group");
                                ((Element)beam_group).setAttribute("tuplet", S_time_m);
                                ((Element)beam_group).setAttribute("_d-start", Sdstart);
                                num = Integer.parseInt(S_time_m);
                                S_post_time_m = S_time_m;
                                element.getParentNode().insertBefore(beam_group, element);
                                // The new group was inserted before the element, so the index
                                // advances to keep pointing at the element.
                                j++;
                            }
                            if (S_post_time_m.equals(S_time_m)) {
                                element.getParentNode().removeChild(element);
                                --j;
                                beam_group.appendChild(element);
                                --num;
                                ((Element)beam_group).setAttribute("_d-end", Sdend);
                            }
                            // num counts the elements still expected in this tuplet. A tuplet of
                            // "3" takes three elements, and the group closes after the third or at
                            // the first element ending on a beat, whichever comes first.
                            if (num == 0 || dend % div_beat == 0) {
                                S_post_time_m = "";
                                ((Element)beam_group).setAttribute("_d-end", Sdend);
                            }
                            continue;
                        }
                        // A note, chord or forward without a tuplet ends the current run, so the
                        // next tuplet element opens a new group.
                        if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")) {
                            S_post_time_m = "";
                            continue;
                        }
                        // Any other timed element joins the most recently created group of this
                        // melody, even one already closed. Before any group exists, such elements
                        // stay where they are.
                        if (beam_group == null) continue;
                        element.getParentNode().removeChild(element);
                        --j;
                        beam_group.appendChild(element);
                        ((Element)beam_group).setAttribute("_d-end", Sdend);
                    }
                }
                // This pass covers every melody of the measure, including dummy ones and those
                // without tuplets. The type comes from the first tuplet under the
                // time-modification's parent, and that tuplet is then removed. With no tuplet, or
                // an empty type, the value is "continue".
                for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                    Node melody = melody_list.item(kk2);
                    NodeList time_mods = ((Element)melody).getElementsByTagName("time-modification");
                    for (int j = 0; j < time_mods.getLength(); ++j) {
                        Node time_mod = time_mods.item(j);
                        NodeList tuplets = ((Element)time_mod.getParentNode()).getElementsByTagName("tuplet");
                        if (tuplets.getLength() != 0) {
                            Node tuplet = tuplets.item(0);
                            String type = ((Element)tuplet).getAttribute("type");
                            if (!type.equals("")) {
                                ((Element)time_mod).setAttribute("type", type);
                            } else {
                                ((Element)time_mod).setAttribute("type", "continue");
                            }
                            tuplets.item(0).getParentNode().removeChild(tuplets.item(0));
                            continue;
                        }
                        ((Element)time_mod).setAttribute("type", "continue");
                    }
                }
            }
        }
    }

    /**
     * Brackets each uchiwake with utiwakekakoi1 at the start unless it begins at measure start. It
     * adds another at the end unless the uchiwake ends at the measure's _dur. It also places a
     * utiwake separator before every u-melody after the first. The measure is taken as the
     * uchiwake's great-grandparent and must hold a measure_duration.
     */
    private void AppendInAchordBrailleElement(Document xmldoc) {
        xmldoc.createElement("nullnode");
        NodeList uchiwake_list = xmldoc.getElementsByTagName("uchiwake");
        for (int kk = 0; kk < uchiwake_list.getLength(); ++kk) {
            Node utiwake_v = xmldoc.createElement("utiwakekakoi1");
            Node utiwake_v1 = xmldoc.createElement("utiwakekakoi1");
            Node uchiwake = uchiwake_list.item(kk);
            int Dstart = Integer.parseInt(((Element)uchiwake).getAttribute("_d-start"));
            int Dend = Integer.parseInt(((Element)uchiwake).getAttribute("_d-end"));
            Node measure = ((Element)uchiwake).getParentNode().getParentNode().getParentNode();
            NodeList m_dur = ((Element)measure).getElementsByTagName("measure_duration");
            int dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("_dur"));
            NodeList u_melody = ((Element)uchiwake).getElementsByTagName("u-melody");
            Node u_m = u_melody.item(0);
            // With no u-melody, u_m is null and insertBefore appends instead.
            if (Dstart != 0) {
                uchiwake.insertBefore(utiwake_v, u_m);
            }
            if (Dend != dur) {
                uchiwake.appendChild(utiwake_v1);
            }
            System.out.println("### AppendInAchord(" + kk + ") ### dur = " + dur + ", Dstart = " + Dstart + ", Dend = " + Dend + ", num u_melody = " + u_melody.getLength());
            for (int i = 1; i < u_melody.getLength(); ++i) {
                Node utiwake_h = xmldoc.createElement("utiwake");
                u_m = u_melody.item(i);
                uchiwake.insertBefore(utiwake_h, u_m);
                System.out.println("### i = " + i);
            }
        }
    }

    /**
     * Splits each chord that has a min_dur into one u-melody per note duration. For a chord
     * spanning 0..4 with notes of duration 4, 4 and 2, u-melody 0 holds an inner chord of the two
     * 4s. u-melody 1 holds the 2 followed by a forward of 2. With Uchiwake 1 and at least one
     * inner chord, the chord is replaced by the uchiwake. Otherwise its notes and inner chords are
     * put back unwrapped where the chord was.
     */
    public void DifDurChord2InAchord(Document xmldoc, int Uchiwake) {
        Node nullnode = xmldoc.createElement("nullnode");
        NodeList chord_list = xmldoc.getElementsByTagName("chord");
        for (int kk = 0; kk < chord_list.getLength(); ++kk) {
            Node chord = chord_list.item(kk);
            String min_dur = ((Element)chord).getAttribute("min_dur");
            // Chords without min_dur are skipped, and that includes the inner chords this method
            // inserts. So the live chord list can revisit them without effect.
            if (min_dur.length() == 0) continue;
            int Dstart = Integer.parseInt(((Element)chord).getAttribute("_d-start"));
            int Dend = Integer.parseInt(((Element)chord).getAttribute("_d-end"));
            int dur = Dend - Dstart;
            Node tmp_chord = xmldoc.createElement("uchiwake");
            ((Element)tmp_chord).setAttribute("_d-start", Integer.toString(Dstart));
            ((Element)tmp_chord).setAttribute("_d-end", Integer.toString(Dend));
            ((Element)tmp_chord).setAttribute("min_dur", min_dur);
            NodeList note_list = ((Element)chord).getElementsByTagName("note");
            int k = 0;
            for (int i = 0; i < note_list.getLength(); i++) {
                Node c_note = note_list.item(i);
                Node dur_c_note = StructureChange.selectCNode(c_note, "duration", nullnode);
                int c_dur = 0;
                if (dur_c_note != nullnode) {
                    c_dur = Integer.parseInt(dur_c_note.getFirstChild().getNodeValue());
                }
                Node umelody = xmldoc.createElement("u-melody");
                tmp_chord.appendChild(umelody);
                ((Element)umelody).setAttribute("NumAchord", Integer.toString(k++));
                ((Element)umelody).setAttribute("_d-start", Integer.toString(Dstart));
                ((Element)umelody).setAttribute("_d-end", Integer.toString(Dend));
                int n_num = 0;
                Node dur_p_note = nullnode;
                int p_dur = 0;
                int pj = i;
                // count the remaining notes with the same duration as the current one
                for (int j = i; j < note_list.getLength(); ++j) {
                    Node p_note = note_list.item(j);
                    dur_p_note = StructureChange.selectCNode(p_note, "duration", nullnode);
                    if (dur_p_note != nullnode) {
                        p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
                    }
                    if (p_dur != c_dur) continue;
                    ++n_num;
                    pj = j;
                }
                if (n_num == 1) {
                    Node p_note = note_list.item(pj);
                    dur_p_note = StructureChange.selectCNode(p_note, "duration", nullnode);
                    p_dur = 0;
                    if (dur_p_note != nullnode) {
                        p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
                    }
                    p_note.getParentNode().removeChild(p_note);
                    // note_list is live on the chord, so moving a note out shifts the rest down.
                    // --i keeps i on the next unprocessed note.
                    --i;
                    umelody.appendChild(p_note);
                    if (p_dur == dur) continue;
                    Node duration = xmldoc.createElement("duration");
                    Node forward = xmldoc.createElement("forward");
                    forward.appendChild(duration);
                    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - p_dur)));
                    ((Element)forward).setAttribute("_d-start", Integer.toString(p_dur));
                    ((Element)forward).setAttribute("_d-end", Integer.toString(dur));
                    umelody.appendChild(forward);
                    continue;
                }
                Node t_chord = xmldoc.createElement("chord");
                umelody.appendChild(t_chord);
                int t_dur = 0;
                for (int j = i; j < note_list.getLength(); ++j) {
                    Node p_note = note_list.item(j);
                    dur_p_note = StructureChange.selectCNode(p_note, "duration", nullnode);
                    p_dur = 0;
                    if (dur_p_note != nullnode) {
                        p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
                    }
                    if (p_dur != c_dur) continue;
                    // Only the move of note i itself needs the outer index stepped back. j steps
                    // back on every move.
                    if (i == j) {
                        --i;
                    }
                    p_note.getParentNode().removeChild(p_note);
                    --j;
                    t_chord.appendChild(p_note);
                    t_dur = p_dur;
                }
                ((Element)t_chord).setAttribute("_d-start", Integer.toString(Dstart));
                ((Element)t_chord).setAttribute("_d-end", Integer.toString(Dstart + t_dur));
                Node duration = xmldoc.createElement("duration");
                t_chord.appendChild(duration);
                duration.appendChild(xmldoc.createTextNode(Integer.toString(t_dur)));
                // When the inner chord fills the whole span no forward is added. Otherwise a
                // forward covers Dstart+t_dur up to Dstart+dur.
                if (t_dur == dur) continue;
                Node duration_f = xmldoc.createElement("duration");
                Node forward = xmldoc.createElement("forward");
                forward.appendChild(duration_f);
                duration_f.appendChild(xmldoc.createTextNode(Integer.toString(dur - t_dur)));
                ((Element)forward).setAttribute("_d-start", Integer.toString(Dstart + t_dur));
                ((Element)forward).setAttribute("_d-end", Integer.toString(Dstart + dur));
                umelody.appendChild(forward);
            }
            // c-seq numbers the notes of the first inner chord only, starting from 0.
            if (Uchiwake == 1) {
                NodeList chords = ((Element)tmp_chord).getElementsByTagName("chord");
                if (chords.getLength() > 0) {
                    Node chord_a = chords.item(0);
                    NodeList notes = ((Element)chord_a).getElementsByTagName("note");
                    int num = notes.getLength();
                    ((Element)chord_a).setAttribute("c-num", String.valueOf(num));
                    for (int ii = 0; ii < num; ++ii) {
                        Node note = notes.item(ii);
                        ((Element)note).setAttribute("c-seq", String.valueOf(ii));
                    }
                    chord.getParentNode().insertBefore(tmp_chord, chord);
                    ((Element)chord_a).setAttribute("c-num", String.valueOf(num));
                    chord.getParentNode().removeChild(chord);
                    continue;
                }
            }
            NodeList um_list = ((Element)tmp_chord).getElementsByTagName("u-melody");
            for (int i = 0; i < um_list.getLength(); ++i) {
                Node um = um_list.item(i);
                NodeList element_in_um = ((Element)um).getChildNodes();
                // Each u-melody starts with one note or one chord. Moving that node out of the
                // live child list shifts the following forward into the slot already visited. So
                // forwards are never copied out, and they are dropped along with tmp_chord.
                for (int j = 0; j < element_in_um.getLength(); ++j) {
                    Node ele = element_in_um.item(j);
                    if (ele.getNodeName().equals("note")) {
                        ((Element)ele).setAttribute("_d-start", Integer.toString(Dstart));
                        Node dur_p_note = StructureChange.selectCNode(ele, "duration", nullnode);
                        int p_dur = 0;
                        if (dur_p_note != nullnode) {
                            p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
                        }
                        ((Element)ele).setAttribute("_d-end", Integer.toString(Dstart + p_dur));
                        chord.getParentNode().insertBefore(ele, chord);
                    }
                    if (!ele.getNodeName().equals("chord")) continue;
                    chord.getParentNode().insertBefore(ele, chord);
                }
            }
            chord.getParentNode().removeChild(chord);
            --kk;
        }
    }

    /**
     * With TypeMelody 4, each hand is rebuilt by voice. Other types, or a document with no voice
     * elements, use the single-argument version.
     */
    public void ProcessingForInAchord(Document xmldoc, exec_paramter par) {
        if (par.TypeMelody != 4) {
            this.ProcessingForInAchord(xmldoc);
            return;
        }
        NodeList voices = xmldoc.getElementsByTagName("voice");
        if (voices.getLength() == 0) {
            // The fallback switches this.parameter to type 1. par changes only if it is the same
            // object.
            this.parameter.TypeMelody = 1;
            this.ProcessingForInAchord(xmldoc);
            return;
        }
        this.ReconstructHandByVoice(xmldoc, "righthand");
        this.ReconstructHandByVoice(xmldoc, "lefthand");
    }

    /**
     * Copies a voice onto each voiceless element that starts exactly where the last voiced element
     * seen ends. It scans forward first, then backward. Elements marked in the forward pass count
     * as voiced in the backward pass. If no element has a voice, nothing changes. New nodes come
     * from this.xmldoc, which must be the document that owns the elements.
     */
    private void MarkVoiceForDirection(NodeList elements) {
        String p_dstart = "";
        String p_dend = "";
        String p_voice = "";
        int i = 0;
        String c_dstart = "";
        String c_dend = "";
        for (i = 0; i < elements.getLength(); ++i) {
            Node element = elements.item(i);
            String name_element = element.getNodeName();
            if (name_element.equals("#text") || ((Element)element).getElementsByTagName("voice").getLength() == 0) continue;
            p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
            p_dstart = ((Element)element).getAttribute("_d-start");
            p_dend = ((Element)element).getAttribute("_d-end");
            break;
        }
        // Starts at the first voiced element. When there is none, i equals the length and the loop
        // does not run.
        for (int ii = i; ii < elements.getLength(); ++ii) {
            Node element = elements.item(ii);
            String name_element = element.getNodeName();
            if (name_element.equals("#text")) continue;
            if (((Element)element).getElementsByTagName("voice").getLength() != 0) {
                p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
                p_dstart = ((Element)element).getAttribute("_d-start");
                p_dend = ((Element)element).getAttribute("_d-end");
                continue;
            }
            c_dstart = ((Element)element).getAttribute("_d-start");
            if (!c_dstart.equals(p_dend)) continue;
            Node v = this.xmldoc.createElement("voice");
            v.appendChild(this.xmldoc.createTextNode(p_voice));
            element.appendChild(v);
        }
        for (i = elements.getLength() - 1; i >= 0; --i) {
            Node element = elements.item(i);
            String name_element = element.getNodeName();
            if (name_element.equals("#text") || ((Element)element).getElementsByTagName("voice").getLength() == 0) continue;
            p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
            p_dstart = ((Element)element).getAttribute("_d-start");
            p_dend = ((Element)element).getAttribute("_d-end");
            break;
        }
        for (int ii = i; ii >= 0; --ii) {
            Node element = elements.item(ii);
            String name_element = element.getNodeName();
            if (name_element.equals("#text")) continue;
            if (((Element)element).getElementsByTagName("voice").getLength() != 0) {
                p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
                p_dstart = ((Element)element).getAttribute("_d-start");
                p_dend = ((Element)element).getAttribute("_d-end");
                continue;
            }
            c_dstart = ((Element)element).getAttribute("_d-start");
            if (!c_dstart.equals(p_dend)) continue;
            Node v = this.xmldoc.createElement("voice");
            v.appendChild(this.xmldoc.createTextNode(p_voice));
            element.appendChild(v);
        }
    }
}
