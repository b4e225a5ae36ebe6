/*
 * Reshapes a braille-score DOM in place, where elements carry code strings in _b-code and _b-code0
 * and positions in _d-start and _d-end. DivideForwardOnBeatAndMeasureAttr writes each measure's
 * div, beats and pickup marks and splits forward elements at beats. MakingBeatGroup wraps melody
 * children into beat-group elements and folds their codes, repeat codes and barlines into the
 * groups. ReconstructMeasuresInLine merges measures that share a line, and SetNewline_Multi2Part
 * adds CR elements and runs the layout pass that breaks lines and inserts page headers. Grouping
 * parses the div attribute that the forward pass writes, so that pass must come first. Meter
 * fields are rewritten by CheckBeatDivision whenever any pass or tree walk meets a time element,
 * and the walkers share the first flag, so calls on one instance affect each other.
 */
package JaldeLia;

import ElvaVo.BeatGroupReconstruction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Holds meter state (beats, beat_type, div, post_div) and layout state (post_node, PostNode,
 * char_length, num_page) as fields. Neither is reset between public calls, so results depend on
 * what ran before on the same instance.
 */
public class LineReconstruction {
    /**
     * Name of the last node with a _b-code that the layout pass handled. It starts empty and is
     * compared with CR, righthand, lefthand, attribute and beat-group to decide word joins,
     * indents and where a break goes.
     */
    private String post_node = new String();

    /**
     * Divisions per beat, derived in CheckBeatDivision. It is written onto each measure as div and
     * used as the beat unit for grouping and forward splitting, and it stays 1 until a time
     * element is read.
     */
    private int post_div = 1;
    /**
     * Beats and beat_type default to 4 and 4 until a time element supplies number attributes.
     */
    private int beats = 4;
    private int beat_type = 4;
    /**
     * Divisions per quarter, taken from the divisions text next to the time element.
     */
    private int div = 1;
    /**
     * Characters of code already on the current output line in the layout pass. It is compared
     * with 2 * page_width, so each column of page width counts as two characters.
     */
    private int char_length;

    /**
     * Builds repeat codes for the hands of one measure that the parameters select. select_part 0
     * or 1 with dan other than -1 takes the righthand elements, and select_part 0 or 2 with dan
     * other than 1 takes the lefthand elements. Both lists can be handled for one measure, each on
     * its own.
     */
    public void MakeMeasureRepeat(Node measure, exec_paramter parm) {

        if ((parm.select_part == 0 || parm.select_part == 1) && parm.dan != -1) {
            NodeList hand_list = ((Element) measure).getElementsByTagName("righthand");

            MakeMeasureRepeat(hand_list, parm);
        }

        if ((parm.select_part == 0 || parm.select_part == 2) && parm.dan != 1) {
            NodeList hand_list = ((Element) measure).getElementsByTagName("lefthand");
            MakeMeasureRepeat(hand_list, parm);
        }
    }

    /**
     * Reports whether next, an element named node_name, repeats unchanged from melody k of the
     * preceding hand in hand_list. isEqualNode compares name, attributes and children, so any
     * differing attribute counts as a change. It returns false for the first hand (i is 0), when
     * the preceding hand has no melody k, or when that melody has no such element. Only the first
     * matching element there is compared.
     */
    private boolean isSameNodeBetweenMelodies(NodeList hand_list, int i, int k, Node next, String node_name) {

        if (next.getNodeName().equals(node_name)) {
            if (i == 0) {
                return false;
            }
            Node preHand = hand_list.item(i - 1);
            NodeList pre_melodyL = ((Element) preHand).getElementsByTagName("melody");
            if (k >= pre_melodyL.getLength()) {
                return false;
            } else {
                NodeList pedalL = ((Element) pre_melodyL.item(k)).getElementsByTagName(next.getNodeName());
                if (pedalL.getLength() == 0) {
                    return false;
                } else {
                    if (next.isEqualNode(pedalL.item(0))) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * For each non-dummy hand, turns every melody marked repeat="repeat-measure" into a repeat
     * code stored in its repeat attribute and clears that melody's own codes. A code longer than
     * page_width - 6 characters drops the mark instead. When every melody of a hand keeps a code,
     * the hand gets a combined repeat code that also carries its barline codes. Symbols are read
     * through NextSymbol, which only yields descendants that have a _b-code.
     */
    public void MakeMeasureRepeat(NodeList hand_list, exec_paramter parm) {


        // An empty list returns here, before item(0) is used for the measure_duration lookup.
        if (hand_list.getLength() == 0) {
            return;
        }

        NodeList mdur = ((Element) hand_list.item(0).getParentNode()).getElementsByTagName("measure_duration");

        ((Element) mdur.item(0)).getAttribute("_dur");

        for (int i = 0; i < hand_list.getLength(); i++) {
            Node hand = hand_list.item(i);

            // Dummy hands get no repeat code at all.
            if (((Element) hand).getAttribute("type").equals("dummy")) {
                continue;
            }
            Node next, cur;
            next = hand;

            // longest end position of any symbol in this hand
            int dur = 0;
            // NextSymbol is given the hand's own name, so the walk ends when it climbs back to the
            // hand, and the 1000 limit caps it otherwise. Symbols without _d-end are skipped, so
            // with ends 2, 4 and 8 dur becomes 8.
            for (int j = 0; j < 1000; j++) {
                cur = next;
                next = NextSymbol(next, hand.getNodeName());
                if (next == null) {
                    break;
                }
                String SDEnd = ((Element) next).getAttribute("_d-end");
                if (SDEnd.equals("")) {
                    continue;
                }
                int dend = Integer.parseInt(SDEnd);
                if (dur < dend) {
                    dur = dend;
                }
            }

            // m_repeat concatenates the accepted melody codes of this hand, and m_num counts
            // melodies that kept their mark.
            String m_repeat = "";
            NodeList melL = ((Element) hand).getElementsByTagName("melody");
            int m_num = 0, j;
            for (int k = 0; k < melL.getLength(); k++) {
                next = melL.item(k);

                // add66 makes the literal 66 go in at most once per melody, right after the first
                // symbol that is not skipped. comp66 comes from a repeat-all attribute: it keeps
                // zero-end and end-position symbols out and later adds only the first buwake code.
                boolean add66 = true;
                boolean comp66 = false;
                Node cur_node;
                // Melodies without the repeat-measure mark keep their content and are not counted
                // in m_num, which stops a whole-hand code for this hand.
                if (!((Element) next).getAttribute("repeat").equals("repeat-measure")) {
                    continue;
                }
                if (((Element) next).hasAttribute("repeat-all")) {
                    comp66 = true;
                }
                m_num++;
                String repeat = "";
                // Walks the melody's coded descendants in document order, and cur_node keeps the
                // previous symbol so runs of direction and dynamics symbols can be joined.
                for (j = 0; j < 1000; j++) {
                    cur_node = next;
                    next = NextSymbol(next, "melody");
                    if (next == null) {
                        break;
                    }
                    // repeat-in-measure nodes add nothing and do not trigger the 66 either.
                    if (next.getNodeName().equals("repeat-in-measure")) {
                        continue;
                    }

                    // GetDur falls back to the parent's attribute, so a coded child inside a timed
                    // element is judged by that element's positions.
                    String SDEnd = GetDur(next, "_d-end");
                    String SDStart = GetDur(next, "_d-start");
                    // Zero-end symbols other than notes, barlines and buwake, such as directions
                    // or pedal marks, are copied in document order. When such a symbol is the
                    // first one reached, its code lands before the 66.
                    if (SDEnd.equals("0")
                            && !next.getNodeName().equals("note")
                            && !next.getNodeName().equals("barline")
                            && !next.getNodeName().equals("buwake")) {
                        // A pedal-start or pedal-stop identical to the one in the same melody of
                        // the preceding hand is left out, and it is skipped before the 66 step as
                        // well.
                        if (isSameNodeBetweenMelodies(hand_list, i, k, next, "pedal-start")
                                || isSameNodeBetweenMelodies(hand_list, i, k, next, "pedal-stop")) {
                            continue;
                        }

                        String sym = ((Element) next).getAttribute("_b-code");
                        // A direction or dynamics symbol gets 40 appended. When the previous
                        // symbol was also one, a trailing 40 already in repeat is removed first,
                        // so a run of X then Y gives X Y 40 rather than X 40 Y 40.
                        if (CheckDirDyn(next)) {
                            if (CheckDirDyn(cur_node)) {
                                int len = repeat.length();
                                if (len > 1 && repeat.substring(len - 2).equals("40")) {
                                    repeat = repeat.substring(0, len - 2);
                                }
                            }
                            sym = sym + "40";
                        }
                        if (comp66 == false) {
                            repeat = repeat + sym;
                        }
                    }
                    // add66 is cleared after its first use, so later symbols never add another 66.
                    if (add66) {
                        repeat = repeat + "66";
                        add66 = false;
                    }
                    // Symbols starting exactly at dur, the hand's last end position, are copied
                    // after the 66, with a 40 between a preceding direction or dynamics symbol and
                    // a plain one. With dur 8, a barline at _d-start 8 is copied, while a note
                    // starting at 4 is not.
                    if (SDStart.equals(String.valueOf(dur)) && !comp66) {
                        if (!CheckDirDyn(next) && CheckDirDyn(cur_node)) {
                            repeat = repeat + "40";
                        }
                        repeat = repeat + ((Element) next).getAttribute("_b-code");
                    }
                }
                // With repeat-all, only the first buwake inside the melody contributes after the
                // 66.
                if (comp66) {
                    NodeList buwake = ((Element) melL.item(k)).getElementsByTagName("buwake");
                    if (buwake.getLength() > 0) {
                        repeat = repeat + ((Element) buwake.item(0)).getAttribute("_b-code");
                    }
                }
                // The limit counts characters of code against page_width - 6. A melody over it
                // loses its repeat attribute entirely and m_num drops, so the hand cannot become a
                // whole-hand repeat.
                if (repeat.length() > parm.page_width - 6) {
                    ((Element) melL.item(k)).removeAttribute("repeat");
                    m_num--;
                } else {
                    ((Element) melL.item(k)).setAttribute("repeat", repeat);
                    ((Element) melL.item(k)).setAttribute("_b-code", "");
                    ((Element) melL.item(k)).setAttribute("_b-code0", "");
                    m_repeat = m_repeat + repeat;
                }
            }
            // every melody repeats: the whole hand becomes a repeat, with its barlines
            if (m_num == melL.getLength()) {
                // For each barline, the first element child with a non-empty _b-code supplies
                // code, and its _b-code0 supplies code0. When no child has one, both stay empty
                // and the barline adds nothing.
                NodeList barlineL = ((Element) hand).getElementsByTagName("barline");
                for (int jj = 0; jj < barlineL.getLength(); jj++) {
                    Node barline = barlineL.item(jj);
                    NodeList elem_s = barline.getChildNodes();
                    String code = "";
                    String code0 = "";
                    for (int jj0 = 0; jj0 < elem_s.getLength(); jj0++) {
                        Node elem = elem_s.item(jj0);
                        if (elem.getNodeName().equals("#text")) {
                            continue;
                        }
                        code = ((Element) elem).getAttribute("_b-code");
                        if (!code.equals("")) {
                            code0 = ((Element) elem).getAttribute("_b-code0");
                            break;
                        }
                    }
                    // A barline at position 0 is put in front using its _b-code0, and any other
                    // barline goes at the end using its _b-code.
                    if (((Element) barline).getAttribute("_d-start").equals("0")) {
                        m_repeat = code0 + m_repeat;
                    } else {
                        m_repeat = m_repeat + code;
                    }
                }
                ((Element) hand).setAttribute("repeat", m_repeat);
            }
        }
    }

    /**
     * True when the node or its parent is a direction or dynamics element. It decides where the 40
     * separators go in repeat codes.
     */
    public boolean CheckDirDyn(Node next) {
        if (next.getNodeName().equals("direction")) {
            return true;
        }
        if (next.getParentNode().getNodeName().equals("direction")) {
            return true;
        }
        if (next.getNodeName().equals("dynamics")) {
            return true;
        }
        if (next.getParentNode().getNodeName().equals("dynamics")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the attribute from the node, or from its parent when the node's value is empty. The
     * result is empty when neither has it, and an empty value matches neither 0 nor dur in
     * MakeMeasureRepeat.
     */
    public String GetDur(Node next, String att) {
        String ms = "";
        ms = ((Element) next).getAttribute(att);
        if (!ms.equals("")) {
            return ms;
        }
        ms = ((Element) next.getParentNode()).getAttribute(att);
        return ms;
    }

    /**
     * Builds one repeat code per hand whose own repeat attribute is repeat-measure, covering all
     * its melodies in one string. Zero-end symbols other than notes are copied, the literal 66 is
     * added once per melody before its first other symbol, and symbols starting at the hand's
     * largest _d-end are appended. The result replaces the hand's repeat attribute with no length
     * check, and no codes are cleared.
     */
    public void MakeMeasureRepeat_org(NodeList hand_list, exec_paramter parm) {

        if (hand_list.getLength() == 0) {
            return;
        }

        for (int i = 0; i < hand_list.getLength(); i++) {
            Node hand = hand_list.item(i);

            if (((Element) hand).getAttribute("repeat").equals("repeat-measure")) {
                Node next;
                next = hand;
                int dur = 0;
                for (int j = 0; j < 1000; j++) {
                    next = NextSymbol(next, hand.getNodeName());
                    if (next == null) {
                        break;
                    }
                    String SDEnd = ((Element) next).getAttribute("_d-end");
                    if (SDEnd.equals("")) {
                        continue;
                    }
                    int dend = Integer.parseInt(SDEnd);
                    if (dur < dend) {
                        dur = dend;
                    }
                }


                String repeat = "";
                NodeList melL = ((Element) hand).getElementsByTagName("melody");
                for (int k = 0; k < melL.getLength(); k++) {
                    next = melL.item(k);
                    boolean add66 = true;
                    for (int j = 0; j < 1000; j++) {
                        next = NextSymbol(next, "melody");
                        if (next == null) {
                            break;
                        }
                        if (next.getNodeName().equals("repeat-in-measure")) {
                            continue;
                        }

                        String SDEnd = ((Element) next).getAttribute("_d-end");
                        String SDStart = ((Element) next).getAttribute("_d-start");
                        if (SDEnd.equals("0")
                                && !next.getNodeName().equals("note")
                                ) {
                            repeat = repeat + ((Element) next).getAttribute("_b-code");
                            continue;
                        }

                        if (add66) {
                            repeat = repeat + "66";
                            add66 = false;
                        }
                        if (SDStart.equals(String.valueOf(dur))) {
                            repeat = repeat + ((Element) next).getAttribute("_b-code");
                            continue;
                        }
                    }
                }
                ((Element) hand).setAttribute("repeat", repeat);
            }
        }
    }

    /**
     * Moves each barline that is a direct child of a righthand or lefthand into a beat-group, so
     * the code collection folds its code into that group. A barline whose _d-start equals the
     * measure duration goes to the end of the last beat-group of the hand's last melody, and any
     * other goes to the front of the first beat-group of its first melody. The barline stays put
     * when the chosen child is not a melody or beat-group, or when that melody or group has a
     * repeat attribute.
     */
    public void MoveBarlineIntoBeatGroup(Node measure, exec_paramter parameter) {

        NodeList barlines = ((Element) measure).getElementsByTagName("barline");
        if (barlines.getLength() == 0) return;

        Node barline;
        int e;

        // Only the first measure_duration is read, and positions are compared as strings.
        NodeList me_durs = ((Element) measure).getElementsByTagName("measure_duration");
        String dur_me = ((Element) me_durs.item(0)).getAttribute("_dur");

        // barlines is live, but a moved barline stays inside the measure, so the list keeps its
        // length.
        for (int b = 0; b< barlines.getLength();b++) {
            barline = barlines.item(b);
            String dur_bar = ((Element) barline).getAttribute("_d-start");

            // Barlines already inside a melody or group are left where they are.
            if (!barline.getParentNode().getNodeName().equals("righthand") && !barline.getParentNode().getNodeName().equals("lefthand")) {
                continue;
            }
            NodeList hand_els = barline.getParentNode().getChildNodes();
            Node hand_el = null;
            String name = "";

            // a barline at the measure end goes into the last group, otherwise into the first
            if (dur_bar.equals(dur_me)) {
                // Scans back from the last child. If only text and barlines are found, the loop
                // ends on one of those names and the melody test below skips this barline.
                for (e = hand_els.getLength() - 1; e >= 0; e--) {
                    hand_el = hand_els.item(e);
                    name = hand_el.getNodeName();
                    if (!name.equals("#text") && !name.equals("barline")) {
                        break;
                    }
                }
            } else {
                // The start case also passes over attribute children, unlike the end case.
                for (e = 0; e < hand_els.getLength(); e++) {
                    hand_el = hand_els.item(e);
                    name = hand_el.getNodeName();
                    if (!name.equals("#text") && !name.equals("attribute") && !name.equals("barline")) {
                        break;
                    }
                }
            }

            if (hand_el == null || !name.equals("melody") || ((Element) hand_el).hasAttribute("repeat")) {
                continue;
            }

            // The same choice is repeated one level down inside the melody, this time looking for
            // a beat-group.
            NodeList mel_els = hand_el.getChildNodes();
            if (dur_bar.equals(dur_me)) {
                for (e = mel_els.getLength() - 1; e >= 0; e--) {
                    hand_el = mel_els.item(e);
                    name = hand_el.getNodeName();
                    if (!name.equals("#text") && !name.equals("barline")) {
                        break;
                    }
                }
            } else {
                for (e = 0; e < mel_els.getLength(); e++) {
                    hand_el = mel_els.item(e);
                    name = hand_el.getNodeName();
                    if (!name.equals("#text") && !name.equals("attribute") && !name.equals("barline")) {
                        break;
                    }
                }
            }

            if (hand_el == null || !name.equals("beat-group") || ((Element) hand_el).hasAttribute("repeat")) {
                continue;
            }
            // For an empty group, getFirstChild is null, and DOM insertBefore with a null
            // reference appends.
            barline.getParentNode().removeChild(barline);
            if (dur_bar.equals(dur_me)) {
                hand_el.appendChild(barline);
            } else {
                hand_el.insertBefore(barline, hand_el.getFirstChild());
            }
        }
    }

    /**
     * Grouping finishes for every measure before collection begins. Collection reads the
     * beat-group elements, and per measure it first builds repeat codes and moves barlines into
     * the groups.
     */
    public void MakingBeatGroup(Document xmldoc, exec_paramter parameter) {

        MakingBeatGroupWithoutSymCodeCollection(xmldoc, parameter);
        SymCodeCollectionOnBeatGroup(xmldoc, parameter);
    }

    /**
     * Moves every non-text child of each melody into new beat-group elements, opening a group
     * after a node ends on a multiple of the measure's div. Each group records its _d-start and
     * the _d-end of its last boundary node. The div attribute must already be present, and every
     * non-text child needs numeric _d-start and _d-end, or parsing throws.
     */
    public void MakingBeatGroupWithoutSymCodeCollection(Document xmldoc, exec_paramter parameter) {

        int pp, m, i, j, divf, dstart, dend, dur_m;

        Node part, measure, melody, node, t_beat_group;
        NodeList parts = xmldoc.getElementsByTagName("part");
        boolean make_group, first_node, last_dire;
        String type_stop;

        String dur_me;

        BeatGroupReconstruction BGR = new BeatGroupReconstruction(xmldoc, parameter);

        for (pp = 0; pp < parts.getLength(); pp++) {
            part = parts.item(pp);
            NodeList measureL = ((Element) part).getElementsByTagName("measure");
            for (m = 0; m < measureL.getLength(); m++) {
                measure = measureL.item(m);

                // dur_m keeps a group from closing at the measure's end.
                NodeList me_durs = ((Element) measure).getElementsByTagName("measure_duration");
                dur_me = ((Element) me_durs.item(0)).getAttribute("_dur");
                dur_m = Integer.parseInt(dur_me);

                NodeList melodyL = ((Element) measure).getElementsByTagName("melody");
                // A detached scratch element collects the groups while the melody is emptied. It
                // is empty again after each melody, so one element serves the whole measure.
                Node temp_melody = xmldoc.createElement("melody");
                for (i = 0; i < melodyL.getLength(); i++) {
                    melody = melodyL.item(i);

                    // Reads the div of the melody's grandparent, which is the measure when
                    // melodies sit directly in a hand.
                    divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));
                    NodeList nodeL = melody.getChildNodes();

                    make_group = true;

                    // This first group is never attached, so the first node of every melody opens
                    // a fresh group through the parent check below.
                    Node beat_group = xmldoc.createElement("beat-group");

                    int post_dstart = -1;
                    first_node = true;
                    // move the melody's children into beat groups split at beat boundaries
                    for (j = 0; j < nodeL.getLength(); j++) {
                        node = nodeL.item(j);
                        if (node.getNodeName().equals("#text")) {
                            continue;
                        }


                        dstart = Integer.parseInt(((Element) node).getAttribute("_d-start"));
                        dend = Integer.parseInt(((Element) node).getAttribute("_d-end"));

                        // A direction of type stop with a nonzero _d-end, or a buwake, joins the
                        // open group instead of starting one, as long as that group is attached.
                        // Otherwise a new group starts at this node's _d-start.
                        if (make_group) {
                            type_stop = ((Element) node).getAttribute("type");
                            last_dire = false;
                            if (type_stop.equals("stop") && node.getNodeName().equals("direction") && dend != 0) {
                                last_dire = true;
                            }
                            if ((!last_dire && !node.getNodeName().equals("buwake")) || beat_group.getParentNode() == null) {
                                beat_group = xmldoc.createElement("beat-group");
                                temp_melody.appendChild(beat_group);
                                ((Element) beat_group).setAttribute("_d-start", String.valueOf(dstart));
                                post_dstart = dstart;
                                first_node = true;
                            }
                            make_group = false;
                        }
                        if (node.getNodeName().equals("buwake")) {
                            ((Element) beat_group).setAttribute("buwake", "true");
                        }

                        // Until the group's first coded node is seen, a rule-3rd-point of true on
                        // that node is copied to the group, and a metronome among the leading
                        // nodes marks the group with first_node.
                        if (first_node) {
                            if (((Element) node).hasAttribute("_b-code")) {
                                if (((Element) node).getAttribute("rule-3rd-point").equals("true")) {
                                    ((Element) beat_group).setAttribute("rule-3rd-point", "true");
                                }
                                first_node = false;
                            }
                            if (node.getNodeName().equals("metronome")) {
                                ((Element) beat_group).setAttribute("first_node", "metronome");
                            }
                        }

                        // A node ending on a beat boundary closes the group, unless it ends where
                        // the group started, ends at the measure end, or its next element sibling
                        // is repeat-in-measure. With div 2 and dur_m 8, children 0-1, 1-2, 2-4 and
                        // 4-8 give groups 0-2, 2-4 and 4-8.
                        if ((dend % divf) == 0) {
                            if (dend != post_dstart && dend != dur_m) {
                                make_group = true;
                            }
                            if (j != nodeL.getLength() - 1) {
                                Node next_node = node.getNextSibling();
                                while (next_node != null && next_node.getNodeName().equals("#text")) {
                                    next_node = next_node.getNextSibling();
                                }
                                if (next_node != null && next_node.getNodeName().equals("repeat-in-measure")) {
                                    make_group = false;
                                }
                            }
                            ((Element) beat_group).setAttribute("_d-end", String.valueOf(dend));
                        }
                        // Moving the node out shrinks the live child list, so j is stepped back
                        // and the next child is read at the same index. Text nodes are passed over
                        // and stay in the melody.
                        node.getParentNode().removeChild(node);
                        beat_group.appendChild(node);
                        j = j - 1;
                    }
                    NodeList t_beat_groupL = ((Element) temp_melody).getElementsByTagName("beat-group");
                    // Moves the groups back into the melody in order. The live list loses its
                    // first entry on each move, so j stays at 0.
                    for (j = 0; j < t_beat_groupL.getLength(); j++) {
                        t_beat_group = t_beat_groupL.item(j);

                        t_beat_group.getParentNode().removeChild(t_beat_group);
                        melody.appendChild(t_beat_group);
                        j--;
                    }

                    if (parameter.BeamGroup > 0) {
                        BGR.ChackAndChangeType(melody);
                    }
                    // Runs on the melody's final groups, after the optional beam step.
                    PatchForTremoloDouble(melody);
                }

            }
        }
    }

    /**
     * Joins a beat group to the group just before it when the later one holds an element named
     * tremolo-double followed by n, and the earlier one holds the tremolo-start. For a
     * tremolo-start whose first child holds 1, a following group containing tremolo-double1 is
     * emptied into the start's group, which takes its _d-end, and is then removed.
     */
    private void PatchForTremoloDouble(Node melody) {

        NodeList tremolo_starts = ((Element) melody).getElementsByTagName("tremolo-start");
        NodeList beat_groups = ((Element) melody).getElementsByTagName("beat-group");

        if (tremolo_starts.getLength() < 1) return;
        for (int t = 0; t < tremolo_starts.getLength(); t++) {
            Node tremolo_start = tremolo_starts.item(t);

            // n is the node value of the tremolo-start's first child and becomes part of the
            // element name searched below.
            String n = tremolo_start.getFirstChild().getNodeValue();
            Node orner_beat_group = GetParentNode(tremolo_start, "beat-group");
            // merge a group holding the matching tremolo-double into the preceding tremolo-start group
            for (int b = 1; b < beat_groups.getLength(); b++) {
                // The loop starts at 1 because a merge always needs an earlier group.
                Node beat_group = beat_groups.item(b);
                NodeList tr_double_ns = ((Element) beat_group).getElementsByTagName("tremolo-double" + n);
                if (tr_double_ns.getLength() < 1) continue;

                Node beat_group0 = beat_groups.item(b - 1);
                if (!beat_group0.isSameNode(orner_beat_group)) continue;
                // Each append moves the first child out, shrinking the live list, so cn is stepped
                // back until the group is empty.
                NodeList c_nodes = beat_group.getChildNodes();
                for (int cn = 0;  cn < c_nodes.getLength(); cn++) {
                    beat_group0.appendChild(c_nodes.item(cn));
                    cn--;
                }
                ((Element) beat_group0).setAttribute("_d-end", ((Element) beat_group).getAttribute("_d-end"));
                beat_group.getParentNode().removeChild(beat_group);
                // beat_groups is live, so after the merged group is removed, b is stepped back and
                // the group that moved into that index is checked against the same start group.
                b--;
            }

        }
    }

    /**
     * Returns the nearest node named name among the node itself and up to six ancestors. It
     * returns null on reaching braille-score first or when none of those seven nodes match.
     */
    private Node GetParentNode(Node node, String name) {
        Node nd = node;
        for (int i = 0; i < 7; i++) {
            String na = nd.getNodeName();
            if (na.equals(name)) return nd;
            else if (na.equals("braille-score")) return null;
            nd = nd.getParentNode();
        }
        return null;
    }

    /**
     * Per measure, builds repeat codes, calls MargeBeatGroupWithTremoloDouble and moves barlines
     * into groups, in that order. It then folds the codes of each beat group's coded descendants
     * into the group's own _b-code and _b-code0 and removes them from the descendants. Attribute
     * elements are folded the same way. Because the descendants lose their _b-code, later walks
     * through NextSymbol and NextSymbolAll see a single symbol per group.
     */
    public void SymCodeCollectionOnBeatGroup(Document xmldoc, exec_paramter parameter) {

        int pp, m, i, j;
        Node part, measure, beat_group, next, attr;
        NodeList parts = xmldoc.getElementsByTagName("part");
        NodeList beat_groupL, attL;


        for (pp = 0; pp < parts.getLength(); pp++) {
            part = parts.item(pp);
            NodeList measureL = ((Element) part).getElementsByTagName("measure");
            for (m = 0; m < measureL.getLength(); m++) {
                measure = measureL.item(m);

                MakeMeasureRepeat(measure, parameter);
                TremoloDoubleAndPostArticulationProcess tdp = new TremoloDoubleAndPostArticulationProcess();
                tdp.MargeBeatGroupWithTremoloDouble(measure, parameter);


                // Barlines move into groups before collection, so their codes are folded into the
                // group's code.
                MoveBarlineIntoBeatGroup(measure, parameter);
                beat_groupL = ((Element) measure).getElementsByTagName("beat-group");

                String Symbol = new String();
                String Symbol0 = new String();
                for (i = 0; i < beat_groupL.getLength(); i++) {
                    beat_group = beat_groupL.item(i);
                    next = beat_group;
                    Node pre = null;
                    Symbol = "";
                    Symbol0 = "";
                    String word_first = "", word_last = "";
                    int num_note = 0;
                    // Walks at most 1000 coded descendants of the group in order, and pre holds
                    // the previous node, which is the group itself at the start.
                    for (j = 0; j < 1000; j++) {
                        pre = next;
                        next = NextSymbol(next, "beat-group");
                        if (next != null) {
                            // A pedal-stop directly followed by a pedal-start is deleted from the
                            // tree, and the walk continues at the pedal-start. A pedal-stop that
                            // opens any group but the first in beat_groupL moves to the end of the
                            // preceding group. That group was already collected, so the moved
                            // pedal-stop keeps its own _b-code as a separate symbol. When next2 is
                            // null, nothing changes.
                            if (next.getNodeName().equals("pedal-stop")) {
                                Node next2 = NextSymbol(next, "beat-group");
                                if (next2 != null) {
                                    if (next2.getNodeName().equals("pedal-start")) {
                                        next.getParentNode().removeChild(next);
                                        next = next2;
                                    } else {
                                        if (pre.isSameNode(beat_group) && i != 0) {
                                            next.getParentNode().removeChild(next);
                                            beat_groupL.item(i - 1).appendChild(next);
                                            next = next2;
                                        }
                                    }
                                }
                            }
                        }
                        if (next != null) {
                            // A word-full that opens the group only sets word-first. Later in the
                            // group, the code gathered so far has a trailing 8080 or 80 replaced
                            // by 0280, or gets 0280 appended, before the word's code: X8080 and
                            // X80 both become X0280, and X becomes X0280. Symbol0 changes only
                            // when it ends the same way, except in the append case, where both
                            // strings get 0280.
                            if (next.getNodeName().equals("word-full")) {
                                if (j == 0) {
                                    word_first = "true";
                                } else {
                                    int leng = Symbol.length();
                                    int leng0 = Symbol0.length();
                                    if (leng > 4 && Symbol.subSequence(leng - 4, leng).equals("8080")) {
                                        Symbol = Symbol.substring(0, leng - 4) + "0280";
                                        if (leng0 > 4 && Symbol0.subSequence(leng0 - 4, leng0).equals("8080")) {
                                            Symbol0 = Symbol0.substring(0, leng0 - 4) + "0280";
                                        }
                                    } else if (leng > 2 && Symbol.subSequence(leng - 2, leng).equals("80")) {
                                        Symbol = Symbol.substring(0, leng - 2) + "0280";
                                        if (leng0 > 2 && Symbol0.subSequence(leng0 - 2, leng0).equals("80")) {
                                            Symbol0 = Symbol0.substring(0, leng0 - 2) + "0280";
                                        }
                                    } else {
                                        Symbol = Symbol + "0280";
                                        Symbol0 = Symbol0 + "0280";
                                    }
                                }
                            }
                            // Symbol0 takes _b-code0 for each symbol up to and including the first
                            // note or chord with no rest inside, and _b-code after it. Symbol
                            // takes _b-code throughout.
                            if (num_note == 0) {
                                Symbol0 = Symbol0 + ((Element) next).getAttribute("_b-code0");
                                if (CheckNote(next)) num_note++;
                            } else {
                                Symbol0 = Symbol0 + ((Element) next).getAttribute("_b-code");
                            }
                            Symbol = Symbol + ((Element) next).getAttribute("_b-code");
                        } else {
                            // word-last is set only when the final symbol of the group is a
                            // word-full.
                            if (pre.getNodeName().equals("word-full")) word_last = "true";
                            break;
                        }
                    }
                    // A group whose code is longer than (page_width - 7) * 2 characters is left
                    // uncollected. It gets no codes and its children keep theirs, so layout sees
                    // them one by one.
                    if (Symbol.length() > (parameter.page_width - 7) * 2) {
                        continue;
                    }
                    ((Element) beat_group).setAttribute("_b-code", Symbol);
                    ((Element) beat_group).setAttribute("_b-code0", Symbol0);
                    if (!word_first.equals("")) {
                        ((Element) beat_group).setAttribute("word-first", "true");
                    }
                    if (!word_last.equals("")) {
                        ((Element) beat_group).setAttribute("word-last", "true");
                    }

                    // the group now carries the codes; strip them from its children
                    next = beat_group;
                    for (j = 0; j < 1000; j++) {
                        next = NextSymbol(next, "beat-group");
                        if (next == null) {
                            break;
                        }
                        ((Element) next).removeAttribute("_b-code0");
                        ((Element) next).removeAttribute("_b-code");
                    }
                }
                // Each attribute element absorbs up to 100 coded descendants. Symbol0 adds the
                // first descendant's _b-code0 and the others' _b-code, both after the attribute's
                // own _b-code.
                attL = ((Element) measure).getElementsByTagName("attribute");
                for (i = 0; i < attL.getLength(); i++) {
                    attr = attL.item(i);
                    next = attr;

                    Symbol = ((Element) attr).getAttribute("_b-code");
                    Symbol0 = Symbol;
                    for (j = 0; j < 100; j++) {
                        next = NextSymbol(next, "attribute");
                        if (next == null) {
                            break;
                        }

                        if (j == 0) {
                            Symbol0 = Symbol0 + ((Element) next).getAttribute("_b-code0");
                        } else {
                            Symbol0 = Symbol0 + ((Element) next).getAttribute("_b-code");
                        }
                        Symbol = Symbol + ((Element) next).getAttribute("_b-code");
                    }

                    // A direct key or time child adds a trailing 80 to both codes.
                    Node key = selectCNode(attr, "key", null);
                    Node time = selectCNode(attr, "time", null);

                    if (key == null && time == null) {
                        ((Element) attr).setAttribute("_b-code", Symbol);
                        ((Element) attr).setAttribute("_b-code0", Symbol0);
                    } else {
                        ((Element) attr).setAttribute("_b-code", Symbol + "80");
                        ((Element) attr).setAttribute("_b-code0", Symbol0 + "80");
                    }

                    // The descendants lose their codes, so layout reads only the attribute's
                    // combined code.
                    next = attr;
                    for (j = 0; j < 100; j++) {
                        next = NextSymbol(next, "attribute");
                        if (next == null) {
                            break;
                        }
                        ((Element) next).removeAttribute("_b-code0");
                        ((Element) next).removeAttribute("_b-code");
                    }
                }
            }
        }
    }

    /**
     * True for a note or chord element with no rest descendant. A rest anywhere inside makes it
     * false, even for a note.
     */
    private boolean CheckNote(Node node) {
        NodeList notes = ((Element) node).getElementsByTagName("rest");
        if (notes.getLength() != 0) return false;
        if (node.getNodeName().equals("note")) return true;
        if (node.getNodeName().equals("chord")) return true;
        return false;


    }

    /**
     * Returns the first direct child named word, or the fallback nu when none matches. Only one
     * level is searched, unlike GetFirstNodeByName.
     */
    public Node selectCNode(Node n, String word, Node nu) {
        int e;
        NodeList nl = n.getChildNodes();
        for (e = 0; e < nl.getLength(); e++) {
            if (nl.item(e).getNodeName().equals(word)) return nl.item(e);
        }
        return nu;
    }

    /**
     * Walks every measure of every part, updating the meter from any time element and writing div
     * and beats onto the measure. It marks the melodies of a measure shorter than its meter as
     * pickup, and splits forward elements so none crosses a beat unaligned or is longer than a
     * whole note. The document's first time element sets the meter before the first measure is
     * read.
     */
    public void DivideForwardOnBeatAndMeasureAttr(Document xmldoc, exec_paramter parameter) {
        NodeList AttL = xmldoc.getElementsByTagName("time");

        Node node = null;

        if (AttL.getLength() != 0) {
            node = AttL.item(0);
            CheckBeatDivision(node);
        }


        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList MeasureL = ((Element) parts.item(pp)).getElementsByTagName("measure");
            int i, j, mm, divf, dstart, dend;
            Node measure;
            // Divisions in a whole note, four times the measure's divisions text, or 4000 until
            // one is read. It carries from measure to measure within a part and restarts at 4000
            // for each part, and a divisions text that is not a number keeps the previous value.
            int whole_divs = 4000;

            for (mm = 0; mm < MeasureL.getLength(); mm++) {
                measure = MeasureL.item(mm);

                NodeList atts = ((Element) measure).getElementsByTagName("divisions");

                if (atts.getLength() != 0) {
                    try {
                        whole_divs = Integer.parseInt(atts.item(0).getFirstChild().getNodeValue()) * 4;
                    } catch (NumberFormatException fe) {
                    }
                }

                // A time element inside the measure updates the meter fields for this and all
                // later measures, across parts as well.
                AttL = ((Element) measure).getElementsByTagName("time");
                if (AttL.getLength() != 0) {
                    node = AttL.item(0);
                    CheckBeatDivision(node);
                }
                ((Element) measure).setAttribute("div", String.valueOf(post_div));
                ((Element) measure).setAttribute("beats", String.valueOf(beats));

                // a measure shorter than its time signature is a pickup
                if (beat_type != 0) {
                    // Expected measure length in divisions: div times 4 times beats over
                    // beat_type. With div 2 in 3/4 that is 2*4*3/4 = 6, so a measure_duration _dur
                    // of 2 is shorter and its melodies get pickup=true. A longer or non-numeric
                    // _dur changes nothing.
                    int m_div = div * 4 * beats / beat_type;
                    Node md = (((Element) measure).getElementsByTagName("measure_duration")).item(0);
                    String md_div = ((Element) md).getAttribute("_dur");
                    if (!md_div.equals(String.valueOf(m_div))) {
                        try {
                            int mdd = Integer.parseInt((md_div));
                            if (mdd < m_div) {
                                NodeList melodies = ((Element) measure).getElementsByTagName("melody");
                                for (int me = 0; me < melodies.getLength(); me++) {
                                    Node melody = melodies.item(me);
                                    ((Element) melody).setAttribute("pickup", "true");
                                }
                            }
                        } catch (NumberFormatException fe) {
                        }
                    }
                }


                NodeList melodyL = ((Element) measure).getElementsByTagName("melody");
                for (i = 0; i < melodyL.getLength(); i++) {
                    Node melody = melodyL.item(i);

                    // Uses the div just written on the measure when the melody's grandparent is
                    // that measure.
                    divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));
                    NodeList nodeL = melody.getChildNodes();

                    // nodeL is live. A split inserts the first piece before the current node, so
                    // the next index lands on the shortened remainder, which is checked again
                    // until every piece passes.
                    for (j = 0; j < nodeL.getLength(); j++) {
                        node = nodeL.item(j);
                        if (node.getNodeName().equals("#text")) continue;
                        dstart = Integer.parseInt(((Element) node).getAttribute("_d-start"));
                        dend = Integer.parseInt(((Element) node).getAttribute("_d-end"));
                        // Positions are parsed before the name test, so every non-text child needs
                        // them, not only forwards.
                        if (!node.getNodeName().equals("forward")) continue;
                        // split a forward that crosses a beat boundary or is longer than a whole note
                        if ((dstart % divf != 0 || dend % divf != 0 || (dend - dstart > whole_divs)) && dstart / divf != (dend - 1) / divf || dend - dstart > whole_divs) {
                            // Chooses the cut point. It is the next beat after an unaligned start,
                            // or one beat after an aligned start when the forward is too long, or
                            // otherwise the last beat boundary before dend. With div 2: 1-6 cuts
                            // at 2, and 0-5 cuts at 4. With whole_divs 8, 0-12 cuts at 2, then
                            // 2-12 at 4, and 4-12 passes.
                            int t_dend = (dend / divf) * divf;
                            if (dstart % divf != 0) {
                                t_dend = ((dstart / divf) + 1) * divf;
                            } else {
                                if (dend - dstart > whole_divs) {
                                    t_dend = dstart + divf;
                                }
                            }

                            // The first duration descendant holds the length being split. The
                            // first piece gets t_dend - dstart and the remainder gets the rest of
                            // that value, so the two add up to the original duration.
                            Node dur = GetFirstNodeByName(node, "duration");
                            int total_dur = Integer.parseInt(dur.getFirstChild().getNodeValue());
                            int dur_1st = t_dend - dstart;
                            int dur_2nd = total_dur - dur_1st;

                            // The clone carries the first piece and goes before the original. The
                            // original's _d-start moves to the cut, and its _d-end stays.
                            Node inserted_node = node.cloneNode(true);
                            Node duration = GetFirstNodeByName(inserted_node, "duration");
                            duration.getFirstChild().setNodeValue(String.valueOf(dur_1st));
                            ((Element) inserted_node).setAttribute("_d-end", String.valueOf(t_dend));
                            node.getParentNode().insertBefore(inserted_node, node);
                            ((Element) node).setAttribute("_d-start", String.valueOf(t_dend));
                            dur.getFirstChild().setNodeValue(String.valueOf(dur_2nd));
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like DivideForwardOnBeatAndMeasureAttr, but returns at once when the document has no
     * time element, writes only div and marks no pickups. It splits a forward only when it crosses
     * a beat boundary without being aligned, never for its length.
     */
    public void DivideForwardOnBeat_Org(Document xmldoc, exec_paramter parameter) {
        NodeList AttL = xmldoc.getElementsByTagName("time");
        if (AttL.getLength() == 0) {
            return;
        }
        Node node = AttL.item(0);
        CheckBeatDivision(node);

        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList MeasureL = ((Element) parts.item(pp)).getElementsByTagName("measure");
            int i, j, mm, divf, dstart, dend;
            Node measure;

            for (mm = 0; mm < MeasureL.getLength(); mm++) {
                measure = MeasureL.item(mm);

                AttL = ((Element) measure).getElementsByTagName("time");
                if (AttL.getLength() != 0) {
                    node = AttL.item(0);
                    CheckBeatDivision(node);
                }
                ((Element) measure).setAttribute("div", String.valueOf(post_div));

                NodeList melodyL = ((Element) measure).getElementsByTagName("melody");
                for (i = 0; i < melodyL.getLength(); i++) {
                    Node melody = melodyL.item(i);

                    divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));
                    NodeList nodeL = melody.getChildNodes();

                    for (j = 0; j < nodeL.getLength(); j++) {
                        node = nodeL.item(j);
                        if (node.getNodeName().equals("#text")) continue;
                        dstart = Integer.parseInt(((Element) node).getAttribute("_d-start"));
                        dend = Integer.parseInt(((Element) node).getAttribute("_d-end"));
                        if (!node.getNodeName().equals("forward")) continue;
                        if ((dstart % divf != 0 || dend % divf != 0) && dstart / divf != (dend - 1) / divf) {
                            int t_dend = (dend / divf) * divf;
                            if (dstart % divf != 0) {
                                t_dend = ((dstart / divf) + 1) * divf;
                            }

                            Node dur = GetFirstNodeByName(node, "duration");
                            int total_dur = Integer.parseInt(dur.getFirstChild().getNodeValue());
                            int dur_1st = t_dend - dstart;
                            int dur_2nd = total_dur - dur_1st;

                            Node inserted_node = node.cloneNode(true);
                            Node duration = GetFirstNodeByName(inserted_node, "duration");
                            duration.getFirstChild().setNodeValue(String.valueOf(dur_1st));
                            ((Element) inserted_node).setAttribute("_d-end", String.valueOf(t_dend));
                            node.getParentNode().insertBefore(inserted_node, node);
                            ((Element) node).setAttribute("_d-start", String.valueOf(t_dend));
                            dur.getFirstChild().setNodeValue(String.valueOf(dur_2nd));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads beats and beat_type from the number attribute of the first beats and beat-type
     * elements under a time node, and div from the first divisions text under the time's parent. A
     * field that is missing or not numeric keeps its old value, and post_div is then derived.
     * Anything other than a time node is ignored.
     */
    public void CheckBeatDivision(Node node) {
        if (node == null) return;
        if (!node.getNodeName().equals("time")) return;

        NodeList beatL = ((Element) node).getElementsByTagName("beats");
        NodeList beattypeL = ((Element) node).getElementsByTagName("beat-type");
        NodeList divL = ((Element) node.getParentNode()).getElementsByTagName("divisions");


        if (beatL.getLength() != 0) {
            try {
                beats = Integer.parseInt(((Element) beatL.item(0)).getAttribute("number"));
            } catch (NumberFormatException ex) {
            }
        }

        if (beattypeL.getLength() != 0) {
            try {
                beat_type = Integer.parseInt(((Element) beattypeL.item(0)).getAttribute("number"));
            } catch (NumberFormatException ex) {
            }
        }

        if (divL.getLength() != 0) {
            try {
                div = Integer.parseInt(divL.item(0).getFirstChild().getNodeValue());
            } catch (NumberFormatException ex) {
            }
        }

        // divisions per beat; compound meters beat in dotted units
        post_div = div * 4 / beat_type;
        int attr_div;
        // attr_div is the length of a dotted beat unit, 12 * div / beat_type. For 6/8 with div 4,
        // post_div is 2 and attr_div 6, and beats 6 selects 6. For 3/8 with div 1, post_div
        // truncates to 0, so attr_div 1 is used. 3/4 keeps post_div, since beats 3 is excluded
        // from the second rule.
        attr_div = 12 * div / beat_type;
        if ((beats == 3 || beat_type == 8) && post_div == 0) {
            post_div = attr_div;
        }
        if (beats != 3 && beats % 3 == 0) {
            post_div = attr_div;
        }
    }


    /**
     * Merges consecutive measures of each part into the measure that starts their line: their
     * measure_duration, righthand and lefthand elements move into that first measure, and the
     * emptied measures are removed. The first measure records the last merged measure's num_seq,
     * or its number, in number_end. With num_measure_per_line 1, nothing changes.
     */
    public void ReconstructMeasuresInLine(Document xmldoc, exec_paramter parameter) {

        if (parameter.num_measure_per_line == 1) {
            return;
        }



        int count = 0;
        int id = 0;


        NodeList PartsList = xmldoc.getElementsByTagName("part");
        for (int i0 = 0; i0 < PartsList.getLength(); i0++) {
            Node part = PartsList.item(i0);
            count = 0;
            id = 0;

            NodeList measures = ((Element) part).getElementsByTagName("measure");
            Node dest_right = null, dest_left = null, dest_measure = null;
            int num_measure_par_line = parameter.num_measure_per_line;
            // merge following measures into the first measure of each line
            for (int i = 0; i < measures.getLength(); i++) {
                Node measure = measures.item(i);
                // A per-line count of 100 takes line starts from parameter.NumMeasureLines: a
                // measure whose number minus 1 equals the next entry starts a line. Once every
                // entry is used, the part continues with five measures per line. With entries 4
                // and 9, lines start at measures 1, 5 and 10, then at 15, 20 and so on.
                if (num_measure_par_line == 100) {
                    if (count == 0 || Integer.parseInt(((Element) measure).getAttribute("number")) - 1 == parameter.NumMeasureLines[id]) {
                        if (count != 0) {
                            id++;
                        }
                        dest_measure = measure;
                        dest_right = GetFirstNodeByName(measure, "righthand");
                        dest_left = GetFirstNodeByName(measure, "lefthand");
                        count = 1;

                        if (id == parameter.NumMeasureLines.length) {
                            num_measure_par_line = 5;
                        }
                        continue;
                    }
                } else if (((Element) measure).getAttribute("restart").equals("true")
                        || count % num_measure_par_line == 0) {
                    dest_measure = measure;
                    dest_right = GetFirstNodeByName(measure, "righthand");
                    dest_left = GetFirstNodeByName(measure, "lefthand");
                    count = 1;
                    continue;
                }

                Node measure_dur = GetFirstNodeByName(measure, "measure_duration");
                Node righthand = GetFirstNodeByName(measure, "righthand");
                Node lefthand = GetFirstNodeByName(measure, "lefthand");

                // measure_duration elements gather in order in front of the first measure's
                // righthand. Right hands go in front of its first lefthand and left hands at the
                // end, so the merged measure holds all right hands and then all left hands. With
                // no lefthand there, dest_left is null and insertBefore appends.
                if (measure_dur != null) {
                    measure_dur.getParentNode().removeChild(measure_dur);
                    dest_right.getParentNode().insertBefore(measure_dur, dest_right);
                }
                if (righthand != null) {
                    righthand.getParentNode().removeChild(righthand);
                    dest_measure.insertBefore(righthand, dest_left);
                }
                if (lefthand != null) {
                    lefthand.getParentNode().removeChild(lefthand);
                    dest_measure.appendChild(lefthand);
                }
                // num_seq takes precedence over number when present.
                String measure_num = "";
                if (((Element) measure).hasAttribute("num_seq")) {
                    measure_num = ((Element) measure).getAttribute("num_seq");
                } else {
                    measure_num = ((Element) measure).getAttribute("number");
                }

                ((Element) dest_measure).setAttribute("number_end", measure_num);


                count++;
                // measures is live, so i is stepped back after the merged measure is removed.
                measure.getParentNode().removeChild(measure);
                i--;
            }
        }
    }

    /**
     * Returns the first descendant with the tag name, at any depth in document order, or null. The
     * node itself is not included.
     */
    public Node GetFirstNodeByName(Node node, String name) {

        NodeList nodelist = ((Element) node).getElementsByTagName(name);
        if (nodelist.getLength() == 0) {
            return null;
        } else {
            return nodelist.item(0);
        }
    }

    /**
     * Inserts CR elements coded 81: one before each part's first measure, one at the end of every
     * measure, and one before the lefthand when neither hand is a dummy. When multipart_selection
     * is 0, two more go before the first attribute of each later part. With multipart_selection 0
     * and a nonzero partnumber_selection, that part is moved first and every other part is
     * deleted. The method ends with the line-length pass over the whole score.
     */
    public void SetNewline_Multi2Part(Document xmldoc, exec_paramter parameter) {

        NodeList parts = xmldoc.getElementsByTagName("part");
        int i0, i, j;
        for (i0 = 0; i0 < parts.getLength(); i0++) {
            if (i0 != 0 && parameter.multipart_selection == 0) {
                // Parts without an attribute descendant get no extra CRs.
                NodeList attrs = ((Element) parts.item(i0)).getElementsByTagName("attribute");
                Node CRb;
                if (attrs.getLength() != 0) {
                    Node att = attrs.item(0);
                    CRb = xmldoc.createElement("CR");
                    ((Element) CRb).setAttribute("_b-code", "81");
                    att.getParentNode().insertBefore(CRb, att);
                    CRb = xmldoc.createElement("CR");
                    ((Element) CRb).setAttribute("_b-code", "81");
                    att.getParentNode().insertBefore(CRb, att);
                }
            }
            NodeList measures = ((Element) parts.item(i0)).getElementsByTagName("measure");
            Node measure;

            Node CRa = xmldoc.createElement("CR");
            ((Element) CRa).setAttribute("_b-code", "81");
            Node f_measure = measures.item(0);
            // The CR goes into the first measure's parent, directly before it.
            f_measure.getParentNode().insertBefore(CRa, f_measure);


            for (i = 0; i < measures.getLength(); i++) {
                measure = measures.item(i);
                NodeList nodes = ((Element) measure).getChildNodes();
                // A CR is appended to every measure, after all its children.
                Node CR = xmldoc.createElement("CR");
                ((Element) CR).setAttribute("_b-code", "81");
                measure.appendChild(CR);

                Node node;
                String n_name;
                boolean dum = false;
                int i_left = 0;
                // Scans direct children only up to the first lefthand, and a dummy righthand or
                // lefthand among them sets dum. With no lefthand, i_left stays 0 and the CR lands
                // before the measure's first child.
                for (j = 0; j < nodes.getLength(); j++) {
                    node = nodes.item(j);
                    if ((n_name = node.getNodeName()).equals("#text")) continue;
                    if (n_name.equals("righthand") && ((Element) node).getAttribute("type").equals("dummy")) {
                        dum = true;
                    }
                    if (n_name.equals("lefthand")) {
                        i_left = j;
                        if (((Element) node).getAttribute("type").equals("dummy")) {
                            dum = true;
                        }
                        break;
                    }
                }

                // line break between the hands unless one of them is a dummy
                if (dum) continue;
                Node CR1 = xmldoc.createElement("CR");
                ((Element) CR1).setAttribute("_b-code", "81");
                node = nodes.item(i_left);
                measure.insertBefore(CR1, node);
            }
        }
        if (parameter.multipart_selection == 0 && parameter.partnumber_selection != 0) {
            // partnumber_selection counts from 1, so r is the index in the live parts list.
            int r = parameter.partnumber_selection - 1;
            Node part, CR;
            if (r != 0) {
                Node part1 = parts.item(r);
                Node part0 = parts.item(0);
                part1.getParentNode().removeChild(part1);
                part0.getParentNode().insertBefore(part1, part0);
            }
            i = 1;
            // parts is live, so removing the part at index 1 moves the next one into that index. i
            // therefore stays 1, and the loop ends when only the selected part is left.
            while (i < parts.getLength()) {
                part = parts.item(i);
                part.getParentNode().removeChild(part);
                i--;
                i++;
            }
            if (r != 0) {
                part = parts.item(0);
                // The selected part was not first, so two CRs were put before its first attribute
                // above. Those two CR elements are removed.
                for (int c = 0; c < 2; c++) {
                    CR = ((Element) part).getElementsByTagName("CR").item(0);
                    CR.getParentNode().removeChild(CR);
                }
            }
        }
        // The layout pass runs on the final set of parts and CRs.
        CheckAndSetLineLength(xmldoc, parameter);
    }

    /**
     * Resets the running line length and the walk flag, then lays out from the first braille-score
     * element only. post_node and PostNode keep values from any earlier run on this instance.
     */
    private void CheckAndSetLineLength(Document xmldoc, exec_paramter parameter) {
        char_length = 0;
        first = false;
        NodeList nodes = xmldoc.getElementsByTagName("braille-score");
        Node firstnode = nodes.item(0);
        CheckAndSetLineLength_v2(xmldoc, firstnode, parameter);
    }

    /**
     * Returns the next element with a _b-code attribute in the walk order of NextSymbolAll0, or
     * null at the end of the score. A node that is neither text nor an element, such as a comment,
     * fails the Element cast and ends the walk with null. Every other null return clears first, so
     * a new walk can enter braille-score again.
     */
    private Node NextSymbolAll(Node node) {
        if (node == null) {
            first = false;
            return null;
        }
        Node next = null;

        try {
            next = NextSymbolAll0(node);
            if (next == null) {
                first = false;
                return null;
            }
            do {
                String nodename = next.getNodeName();
                if (!nodename.equals("#text") && ((Element) next).hasAttribute("_b-code")) {
                    return next;
                }
                next = NextSymbolAll0(next);
            } while (next != null);
        } catch (ClassCastException cnv) {
            return null;
        }

        first = false;
        return null;
    }

    /**
     * Takes one step of a preorder walk bounded by braille-score: the first child, else the next
     * sibling, else the next sibling of the nearest ancestor that has one. Children of text, note,
     * chord and CR nodes are never visited. The first braille-score reached sets first, and
     * meeting one again ends the walk. A climb past 20 levels prints a traversal error and ends
     * it, and passing a time node updates the meter fields.
     */
    private Node NextSymbolAll0(Node node) {
        String nodename = node.getNodeName();
        if (nodename.equals("time")) {
            CheckBeatDivision(node);
        }
        int post_beat = post_div;

        if (nodename.equals("braille-score")) {
            if (first) return null;
            else first = true;
        }


        if (nodename.equals("#text") || nodename.equals("note") || nodename.equals("chord") || nodename.equals("CR")) {
            Node next = node.getNextSibling();
            if (next != null) {
                return next;
            }
            for (int i = 0; i < 20; i++) {
                node = node.getParentNode();
                if (node.getNodeName().equals("braille-score")) {
                    return null;
                }
                next = node.getNextSibling();
                if (next != null) {
                    return next;
                }
            }
        }
        Node next;
        next = node.getFirstChild();
        if (next != null) {
            return next;
        }
        next = node.getNextSibling();
        if (next != null) {
            return next;
        }
        for (int i = 0; i < 20; i++) {
            node = node.getParentNode();
            if (node.getNodeName().equals("braille-score")) {
                return null;
            }
            next = node.getNextSibling();
            if (next != null) {
                return next;
            }
        }
        System.out.println("############# traverse error in NextSymbol(Node node) ###########");
        return null;
    }

    /**
     * The last node with a _b-code handled by the layout pass. The pass rewrites its code to join
     * words, undoes joins at breaks and places CRs before it. It stays null until the first such
     * node and is not reset between runs.
     */
    private Node PostNode = null;
    /**
     * Shared by both walkers. It is set when a walk enters its bounding element, so meeting an
     * element of that name again ends the walk. A normal null return clears it, but a caller that
     * stops before the end leaves it set for the next walk.
     */
    private boolean first = false;
    /**
     * Break-code prefixes used in the layout pass: cr5 for symbols inside a hand, and cr_no5 for
     * nodes that are direct children of a measure.
     */
    private static final String cr5 = "0281";
    private static final String cr_no5 = "81";

    /**
     * Applies the same filtering as NextSymbolAll, but the walk is bounded by name. Started at an
     * element named node_name, it yields that element's coded descendants in document order, then
     * null on climbing back to it. A nested element with the same name also ends the walk.
     */
    public Node NextSymbol(Node node, String node_name) {
        if (node == null) {
            first = false;
            return null;
        }
        Node next = null;

        try {
            next = NextSymbol0(node, node_name);
            if (next == null) {
                first = false;
                return null;
            }
            do {
                String nodename = next.getNodeName();
                if (!nodename.equals("#text") && ((Element) next).hasAttribute("_b-code")) {
                    return next;
                }
                next = NextSymbol0(next, node_name);
            } while (next != null);
        } catch (ClassCastException cnv) {
            return null;
        }

        first = false;
        return null;
    }

    /**
     * Takes one walk step like NextSymbolAll0, bounded by node_name instead of braille-score, and
     * returns null without a message when the 20-level climb runs out.
     */
    private Node NextSymbol0(Node node, String node_name) {
        String nodename = node.getNodeName();
        if (nodename.equals("time")) {
            CheckBeatDivision(node);
        }
        int post_beat = post_div;

        if (nodename.equals(node_name)) {
            if (first) return null;
            else first = true;
        }


        if (nodename.equals("#text") || nodename.equals("note") || nodename.equals("chord") || nodename.equals("CR")) {
            Node next = node.getNextSibling();
            if (next != null) {
                return next;
            }
            for (int i = 0; i < 20; i++) {
                node = node.getParentNode();
                if (node.getNodeName().equals(node_name)) {
                    return null;
                }
                next = node.getNextSibling();
                if (next != null) {
                    return next;
                }
            }
        }
        Node next;
        next = node.getFirstChild();
        if (next != null) {
            return next;
        }
        next = node.getNextSibling();
        if (next != null) {
            return next;
        }
        for (int i = 0; i < 20; i++) {
            node = node.getParentNode();
            if (node.getNodeName().equals(node_name)) {
                return null;
            }
            next = node.getNextSibling();
            if (next != null) {
                return next;
            }
        }
        return null;
    }


    /**
     * The next page number to assign in the layout pass, which PageLength reports.
     */
    private int num_page = 1;

    /**
     * Walks every coded node and adds each code's length to char_length. When a node would bring
     * the line to 2 * page_width characters, a CR with continue=true goes before it, before the
     * previous hand or before its enclosing forward, and the count restarts from the CR's code. CR
     * nodes, and attributes that open a later part with multipart_selection 2, count lines and
     * insert a page-header after the previous CR once a page is full. Titles are wrapped in place,
     * hands and melodies get their repeat codes appended, and word-full joins are written into
     * neighbouring codes.
     */
    private void CheckAndSetLineLength_v2(Document xmldoc, Node s_node, exec_paramter parameter) {
        int temp = 0;
        int space = 0;
        String S_space = "";
        boolean node_after_cr = false;
        boolean node_after_cr0 = false;
        Node node = NextSymbolAll(s_node);
        String nodename;
        String sym, sym0;
        PageAndLineNumber PH = new PageAndLineNumber();

        int page_width_ = parameter.page_width;

        // With multipart_selection 1 or 3, titles may use five more columns and
        // PH.PageHeaderSW(false) is called. The break test further down still uses page_width.
        if (parameter.multipart_selection == 1 || parameter.multipart_selection == 3) {
            page_width_ = parameter.page_width + 5;
            PH.PageHeaderSW(false);
        }


        int num_line = 1;
        num_page = 1;

        int Post_num_line = 1;
        Node PostCR = null;

        // Page 1 goes to SetPageNumber with the first coded node, so num_page holds 2 for the
        // first page-header.
        PH.SetPageNumber(xmldoc, node, num_page, parameter);
        num_page++;

        int next_width = 0;
        boolean word_last = false;
        boolean word_first = false;

        boolean node1st_in_part = false;
        int k, j;

        String word, psym, rep;
        int i;

        NodeList mesL;

        int sym_len;
        int len;

        // walk every coded node, inserting line breaks and page headers
        for (k = 0; k < 1000000; k++) {
            if (node == null) {
                break;
            }
            nodename = node.getNodeName();

            if (nodename.equals("#text")) {
                node = NextSymbolAll(node);
                continue;
            }

            // A word-full that follows a symbol other than a hand or CR joins it. If the previous
            // code does not already end in 80, it gets 0280 and is marked continue=end, which a
            // later break undoes. The word-full then drops its first two characters when its s66
            // is first and its code does not start with 66, and char_length grows by the 4 added
            // characters.
            if (!post_node.equals("righthand") && !post_node.equals("lefthand") && !post_node.equals("CR")) {
                if (node.getNodeName().equals("word-full")) {
                    psym = ((Element) PostNode).getAttribute("_b-code");
                    if (psym.length() > 1 && !psym.substring(psym.length() - 2).equals("80")) {
                        ((Element) PostNode).setAttribute("_b-code", psym + "0280");
                        ((Element) PostNode).setAttribute("continue", "end");
                        word = ((Element) node).getAttribute("_b-code");
                        if (word.length() > 1 && !word.substring(0, 2).equals("66")) {
                            if (((Element) node).getAttribute("s66").equals("first")) {
                                ((Element) node).setAttribute("_b-code", word.substring(2));
                            }
                        }
                        char_length += 4;
                    }
                }
            }

            // With multipart_selection 2, an attribute directly under a part whose id is not P1 is
            // handled like a CR below. num_line is set to page_length, so a page-header goes after
            // the previous CR and line counting for the new part restarts from 0.
            if (parameter.multipart_selection == 2 && nodename.equals("attribute")) {
                if (node.getParentNode().getNodeName().equals("part")) {
                    Node part = node.getParentNode();
                    if (!((Element) part).getAttribute("id").equals("P1")) {
                        node1st_in_part = true;
                        num_line = parameter.page_length;
                    }
                }
            }

            // space is the indent width in characters. It is reset at measure number 1 to the
            // length of the first righthand code there, then raised to any longer hand code.
            // S_space is 80 repeated space/2 times, so space 4 gives 8080, and with dan 1 or -1
            // and space 2 it gets one extra 80. A two-character hand code right after a CR is
            // blanked, and char_length restarts at 0.
            if (nodename.equals("righthand") || nodename.equals("lefthand")) {
                if (((Element) node.getParentNode()).getAttribute("number").equals("1")) {
                    mesL = ((Element) node.getParentNode()).getElementsByTagName("righthand");
                    space = ((Element) mesL.item(0)).getAttribute("_b-code").length();
                }
                String sym_string = ((Element) node).getAttribute("_b-code");
                sym_len = sym_string.length();
                if (space < sym_len) {
                    space = sym_len;
                }
                S_space = "";
                for (i = 0; i < space / 2; i++) {
                    S_space = S_space + "80";
                }
                if (parameter.dan == 1 || parameter.dan == -1) {
                    if (space == 2) {
                        S_space = S_space + "80";
                    }
                }
                if (post_node.equals("CR") && sym_string.length() == 2) {
                    ((Element) node).setAttribute("_b-code", "");
                    char_length = 0;
                }
                node_after_cr0 = true;
            }


            // A CR, or a part-opening attribute, starts a new line: the counts reset, and after
            // the page check this node becomes PostCR with its line number kept in Post_num_line.
            if (nodename.equals("CR") || node1st_in_part) {
                node_after_cr0 = true;
                char_length = 0;
                next_width = 0;
                Node tnode = node;
                for (int jjj = 0; jjj < 12; jjj++) {
                    if (tnode.getNodeName().equals("part")) {
                        break;
                    }
                    tnode = tnode.getParentNode();
                }
                tnode = node;
                for (int jjj = 0; jjj < 4; jjj++) {
                    if (tnode.getNodeName().equals("braille-score") || tnode.getNodeName().equals("measure")) {
                        break;
                    }
                    tnode = tnode.getParentNode();
                }

                // page full: put a page header after the previous line break
                if (PostCR != null &&
                        num_line > parameter.page_length - 1
                        && (parameter.multipart_selection == 2 || parameter.multipart_selection == 0)
                        ) {

                    Node PHN = xmldoc.createElement("page-header");
                    Node n_node = PostCR.getNextSibling();
                    if (n_node != null) {
                        n_node.getParentNode().insertBefore(PHN, n_node);
                    } else {
                        PostCR.getParentNode().appendChild(PHN);
                    }
                    String line = PH.SetPageHeader(PHN, num_page, parameter);
                    for (j = 1; j < parameter.page_length - Post_num_line; j++) {
                        line = "81" + line;
                    }
                    ((Element) PHN).setAttribute("_b-code", line);
                    num_page++;
                    num_line = num_line - Post_num_line;
                    if (node1st_in_part) {
                        num_line = 0;
                    }
                    node1st_in_part = false;
                }
                PostCR = node;
                Post_num_line = num_line;
                num_line++;
                if (((Element) node).hasAttribute("_b-code")) {
                    post_node = node.getNodeName();
                    PostNode = node;
                }
                node = NextSymbolAll(node);
                continue;
            }


            sym = ((Element) node).getAttribute("_b-code");

            // wrap the title over as many lines as needed
            if (node.getNodeName().equals("title")) {
                // Without 81 in its code, a non-empty title first adds two lines. It is then cut
                // into pieces of 2 * page_width_ - 2 characters, at most 15 times, each followed
                // by the fixed string 8180808080808080 and counted as one line. With page_width_
                // 32, a 100-character title becomes 62 characters, the fixed string, then the last
                // 38.
                String t_sym = "";
                temp = sym.indexOf("81");
                if (temp < 0) {
                    if (!sym.equals("")) num_line = num_line + 2;
                    for (i = 0; i < 15; i++) {
                        len = sym.length();
                        if (len <= 2 * page_width_) {
                            t_sym = t_sym + sym;
                            break;
                        }
                        t_sym = t_sym + sym.substring(0, (2 * page_width_ - 2)) + "8180808080808080";
                        sym = sym.substring(2 * page_width_ - 2);
                        num_line++;
                        continue;
                    }
                } else {
                    // With 81 present, the title is split after each 81, one line per piece. A
                    // piece longer than 2 * page_width_ is cut as in the plain case, and text
                    // after the last 81 is taken whole when it fits.
                    for (i = 0; i < 15; i++) {
                        if (sym.length() < 1) {
                            break;
                        }
                        temp = sym.indexOf("81");
                        if (temp < 0) {
                            temp = sym.length() - 2;
                        }
                        if (temp > 2 * page_width_) {
                            len = sym.length();
                            if (len <= 2 * page_width_) {
                                t_sym = t_sym + sym;
                                break;
                            }
                            t_sym = t_sym + sym.substring(0, (2 * page_width_ - 2)) + "8180808080808080";
                            sym = sym.substring(2 * page_width_ - 2);
                            num_line++;
                            continue;
                        }
                        t_sym = t_sym + sym.substring(0, temp + 2);
                        sym = sym.substring(temp + 2);
                        num_line++;
                        continue;
                    }
                }
                ((Element) node).setAttribute("_b-code", t_sym);
                // A title leaves char_length at 0, so the next symbol starts a fresh count.
                char_length = 0;
                if (((Element) node).hasAttribute("_b-code")) {
                    post_node = node.getNodeName();
                    PostNode = node;
                }
                node = NextSymbolAll(node);
                continue;
            }

            sym0 = ((Element) node).getAttribute("_b-code0");

            // next_width starts from the current line length and collects this node's width plus
            // any word spacing below.
            next_width = char_length;
            Node next = null;
            if (!nodename.equals("braille-score")) {
                next = NextSymbolAll(node);
            }

            // no measure repeat right after a line break
            if (post_node.equals("CR")) {
                node_after_cr0 = true;
                // Unless measure_repeat is 3, a hand that begins a line loses its repeat attribute
                // and those of its melodies, so the repeat step below skips them.
                if ((node.getNodeName().equals("lefthand") || node.getNodeName().equals("righthand"))
                        && parameter.measure_repeat != 3) {
                    if (((Element) node).hasAttribute("repeat")) {
                        ((Element) node).removeAttribute("repeat");
                    }
                    NodeList melL0 = ((Element) node).getElementsByTagName("melody");
                    for (int jj = 0; jj < melL0.getLength(); jj++) {
                        Node mel = melL0.item(jj);
                        if (((Element) mel).hasAttribute("repeat")) {
                            ((Element) mel).removeAttribute("repeat");
                        }
                    }
                }
            }

            // A lefthand after a dummy PostNode, when the previous symbol was not a righthand,
            // starts its width from its own _b-code0 length instead of char_length. Its repeat is
            // dropped unless measure_repeat is 3.
            if (!post_node.equals("righthand") && node.getNodeName().equals("lefthand") && ((Element) PostNode).getAttribute("type").equals("dummy")) {
                next_width = sym0.length();
                if (((Element) node).hasAttribute("repeat")) {
                    if (parameter.measure_repeat != 3) {
                        ((Element) node).removeAttribute("repeat");
                    }

                }
            }

            boolean repeat = false;

            // A hand or melody with a repeat code appends it to _b-code, and to _b-code0 after an
            // 80. With measure_repeat 2 or more, a hand with two or more melodies first has its
            // repeat replaced by 66. Such a node is flagged with repeat, so the walk leaves it
            // through NextSymbolRepeat without visiting its descendants.
            if ((node.getNodeName().equals("lefthand") || node.getNodeName().equals("righthand") || node.getNodeName().equals("melody"))
                    && !((Element) node).getAttribute("repeat").equals("")
                    ) {
                rep = ((Element) node).getAttribute("repeat");
                if (parameter.measure_repeat >= 2) {
                    if (!node.getNodeName().equals("melody")) {
                        if (!(nodename.equals("lefthand") || nodename.equals("righthand")) ||
                                ((Element) node).getElementsByTagName("melody").getLength() >= 2) {
                            rep = "66";
                            ((Element) node).setAttribute("repeat", rep);
                        }
                    }
                }
                // Only a melody reaches this test here. A buwake inside it sets buwake=true, which
                // later makes a break after it use 81 plus the indent.
                if (node.getNodeName().equals("melody") || node.getNodeName().equals("beat-group")) {
                    NodeList buwakeL = ((Element) node).getElementsByTagName("buwake");
                    if (buwakeL.getLength() != 0) {
                        ((Element) node).setAttribute("buwake", "true");
                    }
                }

                sym = sym + rep;
                sym0 = sym0 + "80" + rep;

                ((Element) node).setAttribute("_b-code0", sym0);
                ((Element) node).setAttribute("_b-code", sym);
                repeat = true;
            }


            // When the previous symbol is a beat-group marked word-first, 4 more characters are
            // counted for this one.
            word_first = false;
            if (((Element) PostNode).hasAttribute("word-first") && post_node.equals("beat-group")) {
                word_first = true;
                next_width = next_width + 4;
            }
            // A word_last flag from the previous step prefixes 80 to PostNode, the symbol that
            // followed the word-last group, unless that symbol began a line. word_last is then
            // recomputed from the current PostNode.
            if (!node_after_cr) {
                if (word_last) {
                    ((Element) PostNode).setAttribute("_b-code", "80" + ((Element) PostNode).getAttribute("_b-code"));
                }
            }

            word_last = false;
            if (((Element) PostNode).hasAttribute("word-last") && post_node.equals("beat-group")) {
                word_last = true;
                next_width = next_width + 4;
            }

            // The node's own _b-code length is added last, and the break test compares the total
            // with 2 * page_width, not page_width_.
            next_width = next_width + sym.length();

            // node_after_cr now records whether this node begins a line, for the word-last check
            // on the next node. node_after_cr0 is cleared for that node.
            node_after_cr = node_after_cr0;
            node_after_cr0 = false;


            // line overflows: insert a line break
            if (next_width >= 2 * parameter.page_width) {
                node_after_cr = true;

                Node CR;
                CR = xmldoc.createElement("CR");
                // The CR code is cr5 plus the indent, or cr_no5 plus the indent when the node is a
                // direct child of a measure.
                String cr = cr5 + S_space;
                String S_space_2 = S_space;

                if (node.getParentNode().getNodeName().equals("measure")) {
                    cr = cr_no5 + S_space;
                }

                ((Element) CR).setAttribute("_b-code", cr);
                ((Element) CR).setAttribute("continue", "true");

                // A word join left on the previous symbol, marked continue=end with a trailing
                // 0280, is removed because the line ends there.
                if (((Element) PostNode).getAttribute("continue").equals("end")) {
                    String spre = ((Element) PostNode).getAttribute("_b-code");
                    if (spre.substring(spre.length() - 4).equals("0280")) {
                        ((Element) PostNode).setAttribute("_b-code", spre.substring(0, spre.length() - 4));
                        ((Element) PostNode).removeAttribute("continue");
                    }
                }


                // When the previous symbol is a hand other than the first real hand of its
                // measure, the CR goes before that hand, so it moves to the new line with this
                // node. That hand loses a leading 80, and the new length is the indent plus both
                // _b-code0 lengths.
                if ((post_node.equals("lefthand") || post_node.equals("righthand")) && !firstHand(PostNode)) {
                    ((Element) CR).setAttribute("_b-code", "81" + S_space_2);
                    PostNode.getParentNode().insertBefore(CR, PostNode);
                    ((Element) PostNode).setAttribute("test", "1");
                    sym = ((Element) PostNode).getAttribute("_b-code");
                    if (sym.length() > 3 && sym.substring(0, 2).equals("80")) {
                        ((Element) PostNode).setAttribute("_b-code", sym.substring(2, sym.length()));
                    }

                    char_length = "81".length() + S_space.length() + ((Element) PostNode).getAttribute("_b-code0").length() + ((Element) node).getAttribute("_b-code0").length() - 2;
                } else {

                    // If the node sits in a forward, the CR goes before that forward. Otherwise,
                    // after an attribute or a buwake-marked symbol the CR code becomes 81 plus the
                    // indent, a leading 80 is dropped from the node, and the CR goes before the
                    // node unless it is a dummy lefthand.
                    Node P_node = node.getParentNode();
                    if (P_node.getNodeName().equals("forward")) {
                        P_node.getParentNode().insertBefore(CR, P_node);
                        ((Element) P_node).setAttribute("test", "2");
                    } else {
                        ((Element) node).setAttribute("test", "3");

                        if (post_node.equals("attribute") || ((Element) PostNode).getAttribute("buwake").equals("true")) {
                            ((Element) CR).setAttribute("_b-code", "81" + S_space);
                        }

                        sym = ((Element) node).getAttribute("_b-code");
                        if (sym.length() > 1 && sym.substring(0, 2).equals("80")) {
                            ((Element) node).setAttribute("_b-code", sym.substring(2));
                        }
                        if (!((Element) node).getAttribute("type").equals("dummy") || !node.getNodeName().equals("lefthand")) {
                            node.getParentNode().insertBefore(CR, node);
                        }

                    }
                    // char_length uses the local cr string: its length minus 2 plus the node's
                    // _b-code0 length, less 2 more when cr starts with 02. With indent 8080 and
                    // cr5, a 6-character _b-code0 gives 8 - 2 + 6 - 2 = 10.
                    char_length = cr.length() - 2 + ((Element) node).getAttribute("_b-code0").length();
                    if (cr.substring(0, 2).equals("02")) {
                        char_length = char_length - 2;
                    }
                }

                // Each inserted break counts one line toward the page check at the next CR.
                num_line++;
                if (((Element) node).hasAttribute("_b-code")) {
                    post_node = node.getNodeName();
                    PostNode = node;
                }
                if (!repeat) {
                    node = NextSymbolAll(node);
                } else {
                    node = NextSymbolRepeat(node);
                }
            } else {
                if (((Element) node).hasAttribute("_b-code")) {
                    post_node = node.getNodeName();
                    PostNode = node;
                }
                // With no break, the line keeps next_width, including any reserved word spacing.
                char_length = next_width;
                if (!repeat) {
                    node = NextSymbolAll(node);
                } else {
                    node = NextSymbolRepeat(node);
                }
            }
        }
    }

    // next non-text sibling, skipping the repeated node's children
    private Node NextSymbolRepeat(Node node) {
        // Up to ten text siblings are skipped. With no element sibling left, the walk moves to the
        // parent's next element sibling within ten steps and otherwise returns whatever it holds,
        // possibly text, which the layout loop passes over. No _b-code check is made, and first is
        // left unchanged.
        Node n = node.getNextSibling();
        for (int kk = 0; kk < 10; kk++) {
            if (n == null) break;
            else if (!n.getNodeName().equals("#text")) break;
            n = n.getNextSibling();
        }
        if (n == null) {
            Node node0 = node.getParentNode();
            for (int kk = 0; kk < 10; kk++) {
                node0 = node0.getNextSibling();
                if (!node0.getNodeName().equals("#text")) {
                    return node0;
                }
            }
            return node0;
        } else {
            node = n;
            return n;
        }
    }


    /**
     * True when the node is the first righthand of its parent measure, or the first lefthand when
     * that measure's first righthand is a dummy. A dummy node itself never counts as first.
     */
    private boolean firstHand(Node PostNode) {
        if (((Element) PostNode).getAttribute("type").equals("dummy")) {
            return false;
        }
        Node measure = PostNode.getParentNode();
        NodeList r_hand = ((Element) measure).getElementsByTagName("righthand");
        if (r_hand.item(0).isSameNode(PostNode)) {
            return true;
        }
        if (((Element) r_hand.item(0)).getAttribute("type").equals("dummy")) {
            NodeList hand = ((Element) measure).getElementsByTagName("lefthand");
            if (hand.item(0).isSameNode(PostNode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a layout pass, this is one past the last page number given to SetPageNumber or
     * SetPageHeader.
     */
    public int PageLength() {
        return (num_page);
    }


    /**
     * Divisions per beat from the most recent CheckBeatDivision, which tree walks can also
     * trigger.
     */
    public int getPost_div() {
        return (post_div);
    }


}
