/*
 * Rebuilds slur marks in a DOM score: it pairs each "slur" start with its stop, adds new slur
 * elements on the notes from the SlurInMelody table, and removes the paired originals.
 * ReconstructSlurNodes runs the passes in a fixed order: pairing per melody within a measure (or
 * into the same voice of the next measure), then pairing across a whole measure by the "_d-start"
 * and "_d-end" times, then pairing across the part within a window of slurs, and last merging
 * phrase marks. insertSlurInterVoice turns each pair and its kind code fl into elements, using the
 * next and previous node helpers, which cross measure borders within one voice. The field
 * search_length holds 6 until ReconstructSlurNodes sets it, and it limits both the note count and
 * the per-note marking walk.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Uses the inherited helpers getBaseNode, getHandName and getNextNodeInMelody. Each call of
 * ReconstructSlurNodes resets the state in linked_slurs and search_length.
 */
class SlurProcessInterVoice extends SlurProcess {

    /**
     * When true, a slur over more than two notes becomes a start/end pair (fl 2) instead of
     * per-note marks if its start group also holds a stop, or its end group also holds a start.
     */
    private boolean linked_slurs = false;

    @Override
    public void ReconstructSlurNodes(Document Xmldoc, exec_paramter parameter) {
        Node part;
        // The ones digit gives the walk length and the tens digit turns on linked slurs. For
        // example, 16 gives 6 with linking on, and 26 gives 6 with linking off, because only a
        // tens digit of exactly 1 turns it on.
        search_length = parameter.slur_reconst % 10;

        if (parameter.slur_reconst / 10 == 1) { linked_slurs = true; }
        else { linked_slurs = false; }

        int k0, k, k_id, k_id_e;
        // Reused first as the count of start slurs in the current melody, and later as the array
        // size in the measure-wide pass.
        int max_num = 20;

        // Capacity of the five parallel arrays, which are indexed by start order. It only grows,
        // so the arrays carry over from one melody to the next.
        int maximum_num = 20;
        int[] st = new int[maximum_num];	/* start index */
        int[] ed = new int[maximum_num]; /* end index */
        // 0 means unpaired, 1 means a mark on each note, 2 means a start/end pair, and 3 or 7 mean
        // the grace forms. fl - 1 is the row in SlurInMelody that insertSlurInterVoice reads.
        int[] fl = new int[maximum_num]; /* slur kind flag */

        Node[] st_slur = new Node[maximum_num]; /* start slur node */
        Node[] ed_slur = new Node[maximum_num]; /* end slur node */

        // Lists from getElementsByTagName are live DOM lists, so a node removed later drops out at
        // once from every list taken from one of its ancestors. The index adjustments below depend
        // on this.
        NodeList list = Xmldoc.getElementsByTagName("part");
        NodeList list_measure, list_melody, list_slur, list_melody_sub, list_slur_next;
        Node cur_slur, slur_s, slur_e, optional_notation;
        Node cur_measure, next_measure, cur_melody;
        Node melody_slur_s;
        String pp, num_slur, placement, num_voice_n;

        for (int ii = 0; ii < list.getLength(); ii++) {
            part = list.item(ii);
            list_measure = ((Element) part).getElementsByTagName("measure");
            for (int jj = 0; jj < list_measure.getLength(); jj++) {
                cur_measure = list_measure.item(jj);

                // ==== remove "beam-group" node Without any notes ==== //
                removeBeamGroupWithoutnote(cur_measure);

                // Slurs are paired per melody. The empty beam-groups were removed first because
                // getPreviousNodeInMelody_sub_v stops at a beam-group whose last child is null.
                list_melody = ((Element) cur_measure).getElementsByTagName("melody");
                for (int ll = 0; ll < list_melody.getLength(); ll++) {
                    cur_melody = list_melody.item(ll);
                    // All slurs under this melody in document order. Because the list is live, the
                    // consecutive-slur pass further down sees only the slurs left unpaired by the
                    // first pairing.
                    list_slur = ((Element) cur_melody).getElementsByTagName("slur");
                    // The first scan only counts the starts so the arrays can be sized before the
                    // second scan fills them.
                    max_num = 0;
                    for (int kk = 0; kk < list_slur.getLength(); kk++) {
                        cur_slur = list_slur.item(kk);
                        pp = ((Element) cur_slur).getAttribute("type");
                        if (pp.equals("start")) {
                            max_num++;
                        }
                    }
                    // Capacity doubles until it fits a melody that needs more, e.g. 20 to 40. Every
                    // entry read below is written first, so the fresh zeroed arrays need no copy.
                    if (max_num > maximum_num) {
                        while (maximum_num < max_num) {
                            maximum_num = maximum_num * 2;
                        }
                        st = new int[maximum_num]; /* start index */
                        ed = new int[maximum_num]; /* end index */
                        fl = new int[maximum_num]; /* slur kind flag */
                        st_slur = new Node[maximum_num]; /* start slur node */
                        ed_slur = new Node[maximum_num]; /* end slur node */
                    }

                    max_num = 0;
                    for (int kk = 0; kk < list_slur.getLength(); kk++) {
                        cur_slur = list_slur.item(kk);
                        pp = ((Element) cur_slur).getAttribute("type");
                        if (pp.equals("start")) {
                            st[max_num] = kk; // index of the start slur in list_slur
                            max_num++;
                        }
                    }
                    boolean next_measure_f;
                    // Only the first max_num entries are reset, and only those are read for this
                    // melody.
                    for (int kk = 0; kk < max_num; kk++) {
                        fl[kk] = 0;
                        ed_slur[kk] = null;
                    }

                    // Starts are handled in document order. The search for each start's stop
                    // begins at the slur right after it in list_slur.
                    for (int kk = 0; kk < max_num; kk++) {
                        next_measure_f = false;
                        slur_s = list_slur.item(st[kk]);
                        st_slur[kk] = slur_s;
                        num_slur = ((Element) slur_s).getAttribute("number");
                        placement = ((Element) slur_s).getAttribute("placement");

                        /* serch "end"  node */
                        int stop = st[kk] + 1;
                        slur_e = null;
                        k0 = 0;
                        if (stop < list_slur.getLength()) {
                            slur_e = list_slur.item(stop);
                            k0 = 0;

                            // Skips the slurs that share the start's parent, so a stop in the
                            // start's own group is never taken. For example, with a start at index
                            // 3 and a sibling at 4, the candidate becomes 5. Running off the end
                            // of the list means the stop lies in a later measure.
                            while (k0 < max_num) {
                                if (slur_s.getParentNode().isSameNode(slur_e.getParentNode())) {
                                    stop++;
                                    if (stop >= list_slur.getLength()) {
                                        next_measure_f = true;
                                        break;
                                    }
                                    slur_e = list_slur.item(stop);
                                    k0++;
                                } else {
                                    break;
                                }
                            }
                            if (!next_measure_f) {
                                // When the candidate's group has several slurs, a stop with the
                                // same number is used in preference to the first one. stop
                                // advances once for each group member checked before the match.
                                list_melody_sub = ((Element) slur_e.getParentNode()).getElementsByTagName("slur");
                                if (list_melody_sub.getLength() > 1) {
                                    for (int sameGroupIdx = 0; sameGroupIdx < list_melody_sub.getLength(); sameGroupIdx++) {
                                        optional_notation = list_melody_sub.item(sameGroupIdx);
                                        if (((Element) optional_notation).getAttribute("type").equals("stop")) {
                                            if (((Element) optional_notation).getAttribute("number").equals(num_slur)) {
                                                slur_e = optional_notation; //search node of "stop" in same node(<slur/>)
                                                break;
                                            }
                                        }
                                        stop++;
                                    }
                                }
                            }
                            ed_slur[kk] = slur_e;
                        } else {
                            next_measure_f = true;
                        }

                        /* search slur "end" node in next measure if it does't exist in same measure */
                        if (next_measure_f && jj < list_measure.getLength() - 1) {
                            next_measure = list_measure.item(jj + 1);
                            melody_slur_s = getBaseNode(slur_s);
                            cur_melody = melody_slur_s;

                            // Climbs at most five parents from the start's base note to reach its
                            // melody and read the voice.
                            for (int i = 0; i < 5; i++) {
                                cur_melody = cur_melody.getParentNode();
                                if (cur_melody.getNodeName().equals("melody")) {
                                    break;
                                }
                            }
                            num_voice_n = ((Element) cur_melody).getAttribute("voice");
                            list_slur_next = getElementByTagNameInVoice(next_measure, num_voice_n, "slur");
                            if ((list_slur_next == null) || (list_slur_next.getLength() == 0)) {
                                // This break leaves the loop over starts, so the later starts of
                                // this melody stay unpaired here (fl 0) and are left to the later
                                // passes.
                                break;
                            }
                            slur_e = list_slur_next.item(0);
                            list_melody_sub = ((Element) slur_e.getParentNode()).getElementsByTagName("slur");

                            if (list_melody_sub.getLength() > 1) {
                                for (int sameGroupIdx = 0; sameGroupIdx < list_melody_sub.getLength(); sameGroupIdx++) {
                                    optional_notation = list_melody_sub.item(sameGroupIdx);
                                    if (((Element) optional_notation).getAttribute("type").equals("stop")) {
                                        if (((Element) optional_notation).getAttribute("number").equals(num_slur)) {
                                            slur_e = optional_notation; //search node of "stop" in same node(<slur/>)
                                            break;
                                        }
                                    }
                                }
                            }
                            ed_slur[kk] = slur_e;
                        }
                        // A null end occurs when no slur follows the start in this melody and no
                        // next measure was searched. As at the break above, this ends the loop
                        // over starts.
                        if (slur_e == null) {
                            break;
                        }
                        // Only a stop with the same number counts as a pair. Anything else leaves
                        // fl at 0, and the start stays in the document for the later passes.
                        if (((Element) slur_e).getAttribute("type").equals("stop")
                                && ((Element) slur_e).getAttribute("number").equals(num_slur)) {

                            ed[kk] = stop;
                            fl[kk] = 1; // slur mark on each note
                            // The number of nodes spanned, counting both ends, or -1 when the end
                            // is not reached within search_length.
                            int n_num = CountNotesInMelodyInterVoice(slur_s, slur_e);

                            if (n_num == -1) {
                                fl[kk] = 2; // end not reached within search_length: start/end pair
                            }

                            /* check grace note */
                            Node node = getBaseNode(slur_s);
                            NodeList graces = ((Element) node).getElementsByTagName("grace");
                            NodeList grace_slashes = ((Element) node).getElementsByTagName("grace-slash");

                            Node node_e = getBaseNode(slur_e);
                            NodeList graces_e = ((Element) node_e).getElementsByTagName("grace");
                            NodeList grace_slashes_e = ((Element) node_e).getElementsByTagName("grace-slash");

                            if (graces.getLength() != 0 || grace_slashes.getLength() != 0 || graces_e.getLength() != 0 || grace_slashes_e.getLength() != 0) {
                                // A compound assignment to an int truncates the result. So 1
                                // becomes 3 (row 3, grace slur-next on each note) and 2 becomes
                                // 7.2, stored as 7 (row 7, grace start/end).
                                fl[kk] *= 3.6;
                            }

                            // This check runs after the grace scaling, so it can also turn a 3 or
                            // a 7 back into 2.
                            if (linked_slurs && n_num > 2) {
                                list_melody_sub = ((Element) slur_s.getParentNode()).getElementsByTagName("slur");
                                NodeList list_melody_sub_e = ((Element) slur_e.getParentNode()).getElementsByTagName("slur");

                                int num_slur_s = list_melody_sub.getLength();
                                int num_slur_e = list_melody_sub_e.getLength();

                                if (num_slur_s > 1) {
                                    for (int jj_s = 0; jj_s < num_slur_s; jj_s++) {
                                        if (((Element) list_melody_sub.item(jj_s)).getAttribute("type").equals("stop")) {
                                            fl[kk] = 2;
                                            break;
                                        }
                                    }
                                }
                                if (num_slur_e > 1) {
                                    for (int jj_s = 0; jj_s < num_slur_e; jj_s++) {
                                        if (((Element) list_melody_sub_e.item(jj_s)).getAttribute("type").equals("start")) {
                                            fl[kk] = 2;
                                            break;
                                        }
                                    }
                                }

                            }

                            insertSlurInterVoice(Xmldoc, slur_s, slur_e, fl[kk]);
                        }
                    }

                    // delete processed slur nodes
                    for (int kk = max_num - 1; kk >= 0; kk--) {
                        // Removes both slurs of each paired entry, going backwards. An end node
                        // may already be detached if another entry removed it earlier, so its
                        // parent is checked before removal.
                        if (fl[kk] != 0) {
                            slur_e = ed_slur[kk];
                            if (slur_e != null) {
                                if (slur_e.getParentNode() != null) {
                                    slur_e.getParentNode().removeChild(slur_e);
                                    ed_slur[kk] = null;
                                }
                            }
                            slur_s = st_slur[kk];
                            slur_s.getParentNode().removeChild(slur_s);
                        }
                    }

                    /* process "consecutive slur" */
                    for (int kk = 0; kk < list_slur.getLength() - 1; kk++) {
                        // Pairs the remaining starts with the next stop of the same number
                        // anywhere later in the melody, and makes them phrase marks (fl 4).
                        cur_slur = list_slur.item(kk);
                        if (((Element) cur_slur).getAttribute("type").equals("start")) {
                            num_slur = ((Element) cur_slur).getAttribute("number");
                            placement = ((Element) cur_slur).getAttribute("placement");
                            optional_notation = null;
                            k0 = kk + 1; /* serch "stop"  node */
                            for (k0 = kk + 1; k0 < list_slur.getLength(); k0++) {
                                optional_notation = list_slur.item(k0);
                                if (((Element) optional_notation).getAttribute("type").equals("stop")) {
                                    if (((Element) optional_notation).getAttribute("number").equals(num_slur)) {
                                        break;
                                    }
                                }

                            }
                            // A k0 below the list length means the inner loop broke on a match. If
                            // no match was found, optional_notation points to the last slur
                            // checked.
                            if (optional_notation != null && k0 < list_slur.getLength()) {
                                insertSlurInterVoice(Xmldoc, cur_slur, optional_notation, 4);
                                optional_notation.getParentNode().removeChild(optional_notation); /* delete <slur /> node */
                                cur_slur.getParentNode().removeChild(cur_slur);
                                // Removing cur_slur moves the next unvisited slur into index kk of
                                // the live list, so kk steps back once to visit it.
                                kk--;

                            }
                        }
                    }
                }
            }

            // == process slurs between voices or hands within a measure
            for (int jj = 0; jj < list_measure.getLength(); jj++) {
                // Measure-wide pass over the slurs still left, with no regard to melody, voice or
                // hand.
                cur_measure = list_measure.item(jj);
                list_slur = ((Element) cur_measure).getElementsByTagName("slur");
                // Sized at least to the slur count, so skip and rm can be indexed by any position
                // in list_slur.
                max_num = Math.max(maximum_num, list_slur.getLength());
                boolean[] skip = new boolean[max_num];
                boolean[] rm = new boolean[max_num];
                for (k = 0; k < max_num; k++) {
                    rm[k] = false;
                    skip[k] = false;
                }
                // Each iteration pairs at most one start, taking the earliest first. The loop ends
                // once no unskipped start remains, or once the earliest start finds no stop.
                for (k = 0; k < max_num; k++) {
                    // 9999 is the starting minimum. A start whose "_d-start" is 9999 or more is
                    // never chosen.
                    int dur = 9999;
                    int dur_s = 0;
                    String S_curdur;
                    int curdur;
                    k_id = 0;
                    slur_s = null;
                    slur_e = null;
                    for (k0 = 0; k0 < list_slur.getLength(); k0++) {
                        cur_slur = list_slur.item(k0);
                        if (((Element) cur_slur).getAttribute("type").equals("start")) {
                            if (!skip[k0]) {
                                Node node = getBaseNode(cur_slur);
                                S_curdur = ((Element) node).getAttribute("_d-start");
                                // Integer.parseInt throws NumberFormatException if the base node's
                                // "_d-start" is missing or not a number, and nothing here catches
                                // it.
                                curdur = Integer.parseInt(S_curdur);
                                if (curdur < dur) {
                                    dur = curdur;
                                    k_id = k0;
                                    slur_s = cur_slur;
                                }
                            }
                        }
                    }

                    if (slur_s == null) {
                        break;
                    }
                    skip[k_id] = true;
                    k_id_e = 0;
                    // The start note's end time. Stops that begin before it are not considered.
                    dur_s = Integer.parseInt(((Element) getBaseNode(list_slur.item(k_id))).getAttribute("_d-end"));
                    dur = 9999;
                    num_slur = ((Element) slur_s).getAttribute("number");
                    placement = ((Element) slur_s).getAttribute("placement");
                    for (k0 = 0; k0 < list_slur.getLength(); k0++) {
                        cur_slur = list_slur.item(k0);
                        if (((Element) cur_slur).getAttribute("type").equals("stop") && !skip[k0]) {
                            if (((Element) cur_slur).getAttribute("number").equals(num_slur)) {
                                Node node = getBaseNode(cur_slur);
                                S_curdur = ((Element) node).getAttribute("_d-start");
                                curdur = Integer.parseInt(S_curdur);
                                // Picks the earliest stop with the same number that begins no
                                // earlier than the start note ends. For example, if the start note
                                // ends at 480 and stops begin at 240 and 960, the one at 960 is
                                // taken.
                                if (curdur >= dur_s && curdur < dur) {
                                    dur = curdur;
                                    k_id_e = k0;
                                    slur_e = cur_slur;
                                }
                            }
                        }
                    }
                    if (slur_e == null) {
                        // This break also gives up on every later start in this measure.
                        break;
                    }

                    rm[k_id] = true;
                    rm[k_id_e] = true;
                    // The chosen stop is marked so that no later start can take it.
                    skip[k_id_e] = true;
                    // Row 5 (type "hand") is used when both ends are in the same hand, and row 6
                    // (type "measure") when they are not.
                    if (getHandName(slur_s).equals(getHandName(slur_e))) {
                        insertSlurInterVoice(Xmldoc, slur_s, slur_e, 5); // interVoice
                    } else {
                        insertSlurInterVoice(Xmldoc, slur_s, slur_e, 6); // interHand
                    }
                }
                // Removes the slurs in reverse by their original index, so the positions recorded
                // in rm stay valid in the live list.
                for (k = list_slur.getLength() - 1; k >= 0; k--) {
                    cur_slur = list_slur.item(k);
                    if (rm[k]) {
                        cur_slur.getParentNode().removeChild(cur_slur);
                    }
                }

            }
        }

        // The part-wide pass and the phrase merge run only after every part has finished the
        // per-measure passes.
        for (int ii = 0; ii < list.getLength(); ii++) {
            part = list.item(ii);
            ReconstructSlurNodesBetweenMeasureOnVision(part, parameter, Xmldoc);
            MargeMultiplePhraseSlurs(part, parameter);
        }
    }	/* end ReconstructSlurNodes() */

    /**
     * In each measure, the first "phrase" slur-end found under the parent of each "phrase"
     * slur-start-p is paired with it. Both are rewritten to the phraseC type and _b-codes from
     * SlurContinue.
     */
    private void MargeMultiplePhraseSlurs(Node part, exec_paramter parameter) {
        Node start_p, end_p;
        NodeList list_measure = ((Element) part).getElementsByTagName("measure");
        NodeList end_pes, start_pes;

        for (int ii = 0; ii < list_measure.getLength(); ii++) {
            start_pes = ((Element) list_measure.item(ii)).getElementsByTagName("slur-start-p");
            for (int jj = 0; jj < start_pes.getLength(); jj++) {
                start_p = start_pes.item(jj);
                if (((Element) start_p).getAttribute("type").equals("phrase")) {
                    // Matches slur-end elements at any depth under the start's parent, not only
                    // its siblings.
                    end_pes = ((Element) start_p.getParentNode()).getElementsByTagName("slur-end");

                    /* use only the first phrase end */
                    for (int kk = 0; kk < end_pes.getLength(); kk++) {
                        end_p = end_pes.item(kk);
                        if (((Element) end_p).getAttribute("type").equals("phrase")) {
                            ((Element) start_p).setAttribute("_b-code", SlurContinue[0][2]);
                            ((Element) end_p).setAttribute("_b-code", SlurContinue[1][2]);
                            ((Element) start_p).setAttribute("type", SlurContinue[0][1]);
                            ((Element) end_p).setAttribute("type", SlurContinue[1][1]);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes only beam-groups with no child node at all. A group that holds just whitespace text
     * has a child and is kept. The index steps back because the live list shifts when a node is
     * removed.
     */
    private void removeBeamGroupWithoutnote(Node cur_measure) {
        NodeList list_melody = ((Element) cur_measure).getElementsByTagName("melody");
        NodeList list_beam;
        Node cur_melody, cur_beam;
        for (int k = 0; k < list_melody.getLength(); k++) {
            cur_melody = list_melody.item(k);
            list_beam = ((Element) cur_melody).getElementsByTagName("beam-group");

            for (int kk = 0; kk < list_beam.getLength(); kk++) {
                cur_beam = list_beam.item(kk);
                if (cur_beam.getFirstChild() == null) {
                    cur_beam.getParentNode().removeChild(cur_beam);
                    kk--;
                }
            }
        }
    }

    /**
     * Returns the descendants named key under the first melody whose "voice" equals num_voice.
     * Returns null when no melody has that voice.
     */
    private NodeList getElementByTagNameInVoice(Node cur_measure, String num_voice, String key) {
        Node cur_melody = null;
        NodeList list_melody = ((Element) cur_measure).getElementsByTagName("melody");
        String cur_voice;
        int kk;

        for (kk = 0; kk < list_melody.getLength(); kk++) {
            cur_melody = list_melody.item(kk);
            cur_voice = ((Element) cur_melody).getAttribute("voice");
            if (cur_voice.equals(num_voice)) {
                break;
            }
        }
        if (kk == list_melody.getLength()) {
            return null;
        }

        return ((Element) cur_melody).getElementsByTagName(key);
    }   /* end getElementByTagNameInVoice() */

    /**
     * Pairs each non-stop slur left in the part with the nearest unclaimed stop of the same number
     * among the next slur_inter_measure slurs. It picks row 4, 5 or 6 by hand and voice, then
     * removes every paired slur.
     */
    private void ReconstructSlurNodesBetweenMeasureOnVision(Node part, exec_paramter parameter, Document Xmldoc) {
        Node slur_s;
        Node slur_e;

        int k0;
        NodeList list_slur = ((Element) part).getElementsByTagName("slur");
        String num_slur, placement;
        // sk marks slurs that are already paired. A stop that has been claimed cannot pair with a
        // second start, and every marked slur is removed at the end.
        boolean[] rm = new boolean[list_slur.getLength()];
        boolean[] sk = new boolean[list_slur.getLength()];

        for (int ii = 0; ii < list_slur.getLength(); ii++) {
            sk[ii] = false;
            rm[ii] = false;
        }

        for (int ii = 0; ii < list_slur.getLength(); ii++) {
            slur_s = list_slur.item(ii);
            if (!((Element) slur_s).getAttribute("type").equals("stop")) {
                num_slur = ((Element) slur_s).getAttribute("number");
                placement = ((Element) slur_s).getAttribute("placement");
                slur_e = null;
                // The window covers the following slur_inter_measure slurs. For example, with 3
                // and ii = 10, the slurs at 11, 12 and 13 are checked.
                for (k0 = ii + 1; k0 < ii + parameter.slur_inter_measure + 1 && k0 < list_slur.getLength(); k0++) {
                    slur_e = list_slur.item(k0);
                    if (((Element) slur_e).getAttribute("type").equals("stop")) {
                        if (!sk[k0]) { /* serch "stop"  node */
                            if (((Element) slur_e).getAttribute("number").equals(num_slur)) {
                                sk[k0] = true;
                                sk[ii] = true;
                                break;
                            }
                        }
                    }
                }
                // k0 reaches the window bound or the list end only if no match was found. In that
                // case nothing is inserted and the start stays in the document.
                if ((k0 == ii + parameter.slur_inter_measure + 1) || k0 >= list_slur.getLength()) {
                } else {
                    // The same hand and the same voice give a phrase mark (row 4). The same hand
                    // with a different voice gives row 5, and a different hand gives row 6.
                    if (getHandName(slur_e).equals(getHandName(slur_s))) {
                        String voice1 = getVoiceOfMelody(slur_e);
                        String voice2 = getVoiceOfMelody(slur_s);
                        if (voice1.equals(voice2)) {
                            insertSlurInterVoice(Xmldoc, slur_s, slur_e, 4); // same voice
                        } else {
                            insertSlurInterVoice(Xmldoc, slur_s, slur_e, 5); // interVoice
                        }
                    } else {
                        insertSlurInterVoice(Xmldoc, slur_s, slur_e, 6); // interHand
                    }
                }
            }
        }
        for (int ii = list_slur.getLength() - 1; ii >= 0; ii--) {
            slur_s = list_slur.item(ii);
            if (sk[ii]) {
                slur_s.getParentNode().removeChild(slur_s);
            }
        }
    }

    /**
     * Returns the "voice" of the nearest "melody" among the six ancestors that start at the
     * parent, or "" if none of them is a melody.
     */
    private String getVoiceOfMelody(Node cur_node) {
        Node cur_node1 = cur_node;
        int kk, num;
        num = 6;
        cur_node1 = cur_node1.getParentNode();
        for (kk = 0; kk < num; kk++) {
            if (cur_node1.getNodeName().equals("melody")) {
                return ((Element) cur_node1).getAttribute("voice");
            }

            cur_node1 = cur_node1.getParentNode();
        }

        return "";

    }

    /**
     * Like getVoiceOfMelody, but returns the melody node itself, or null after six ancestors
     * without one.
     */
    private Node getMelodyNode(Node cur_node) {
        Node cur_node1 = cur_node;
        int kk, num;
        num = 6;
        cur_node1 = cur_node1.getParentNode();
        for (kk = 0; kk < num; kk++) {
            if (cur_node1.getNodeName().equals("melody")) {
                break;
            }

            cur_node1 = cur_node1.getParentNode();

        }
        if (kk == num) {
            return null;
        }

        return cur_node1;

    }

    /**
     * Set from the ones digit of slur_reconst in ReconstructSlurNodes. It limits both the counting
     * and the per-note insertion walks.
     */
    int search_length = 6;

    /**
     * Steps forward from the start's base node at most search_length - 1 times. For example, with
     * 6 and the end being the very next node, it returns 2, so the largest result is
     * search_length. It returns -1 when the walk runs out of nodes or never reaches the end.
     */
    public int CountNotesInMelodyInterVoice(Node slur_s, Node slur_e) {
        int num;
        Node current = getBaseNode(slur_s);
        Node end = getBaseNode(slur_e);

        num = 0;
        for (int k = 0; k < search_length - 1; k++) {
            current = getNextNodeInMelodyInterVoice(current);
            num++;
            if (current == null) {
                return -1;
            }
            if (current.isSameNode(end)) {
                return num + 1;
            }

        }
        return -1;
    }

    /*
     * [fl - 1][0: start, 1: end]
     * element name, type, _b-code
     */
    String[][][] SlurInMelody = {
        {{"slur-next", "melody", "11"}, {"slur-next", "melody", "11"}},
        {{"slur-start", "melody", "1111"}, {"slur-end", "melody", "11"}},
        {{"slur-next", "grace", "0611"}, {"slur-next", "grace", "0611"}},
        {{"slur-start-p", "phrase", "0630"}, {"slur-end", "phrase", "0360"}},
        {{"slur-start", "hand", "071111"}, {"slur-end", "hand", "0711"}},

        {{"slur-start", "measure", "021111"}, {"slur-end", "measure", "0211"}},
        {{"slur-start", "grace", "061111"}, {"slur-end", "grace", "0611"}}

    };

    /**
     * Row 0 is the start and row 1 is the end. Column 1 is the new type and column 2 the new
     * _b-code. MargeMultiplePhraseSlurs writes both onto existing elements, so column 0 is not
     * read here.
     */
    String[][] SlurContinue = {
        {"slur-start-p", "phraseC", "06300360"},
        {"slur-end", "phraseC", ""}
    };

    /**
     * Maps a slur's "line-type" to the code put in front of the _b-code.
     */
    private final String[][] dashed = {
        {"dashed", "0270"} /* dashed */

    };

    /**
     * Returns the prefix for a known line type, or "" so that no line-type attribute is added.
     */
    private String getLineType(String line_type) {
        for (int k = 0; k < dashed.length; k++) {
            if (dashed[k][0].equals(line_type)) {
                return dashed[k][1];
            }

        }

        return "";
    }

    /**
     * fl 1 and 3 put a slur-next element on each note from the start up to, but not including, the
     * end. Every other fl puts one start element on the first note and one end element near the
     * last.
     */
    public void insertSlurInterVoice(Document Xmldoc, Node slur_s, Node slur_e, int fl) {
        Node nslur, node_s, node_e;
        String line_type, type;
        int k;
        Node cur_node;

        // fl 0 is the unpaired value, so nothing is inserted for it.
        if (fl < 1) {
            return;
        }
        node_s = getBaseNode(slur_s);
        node_e = getBaseNode(slur_e);
        line_type = ((Element) slur_s).getAttribute("line-type");
        type = ((Element) slur_s).getAttribute("type");
        // True only for fl 1 and 3, since lower values have already returned.
        if (fl != 2 && fl <= 3) {
            for (k = 0; k < search_length; k++) {
                // The walk stops once it reaches the end note, so the end note gets no mark. For
                // example, with notes A B C D, only A, B and C get one.
                if (node_s.isSameNode(node_e)) {
                    return;
                }
                nslur = Xmldoc.createElement(SlurInMelody[fl - 1][0][0]);
                ((Element) nslur).setAttribute("type", SlurInMelody[fl - 1][0][1]);
                ((Element) nslur).setAttribute("_b-code", SlurInMelody[fl - 1][0][2]);
                // For a "dashed" line type, the code from the table is prefixed. For example, row
                // 1's "11" becomes "027011".
                if (!getLineType(line_type).equals("")) {
                    ((Element) nslur).setAttribute("line-type", line_type);
                    ((Element) nslur).setAttribute("_b-code", getLineType(line_type) + SlurInMelody[fl - 1][0][2]);
                }
                // In a chord, the mark goes on the last "note" child, searching back from the last
                // child over at most ten siblings.
                if (node_s.getNodeName().equals("chord")) {
                    cur_node = node_s.getLastChild();
                    for (int j = 0; j < 10 && !cur_node.getNodeName().equals("note"); j++) {
                        if (cur_node == null) {
                            node_s.appendChild(nslur);
                            break;
                        }
                        cur_node = cur_node.getPreviousSibling();
                    }
                    if (cur_node != null) {
                        cur_node.appendChild(nslur);
                    }
                } else {
                    node_s.appendChild(nslur);
                }
                /* ----- go to next note ---- */
                for (int ii = 0; ii < search_length; ii++) {
                    // Moves to the next note or chord in the same voice, which may be in the next
                    // measure. The method ends if none is found within search_length steps.
                    node_s = getNextNodeInMelodyInterVoice(node_s);
                    if (node_s == null) {
                        return;
                    }
                    String name = node_s.getNodeName();
                    if (name.equals("note") || name.equals("chord")) {
                        break;
                    }
                }
            }
            return;
        } else {
            // Builds both elements from the table row for fl, then puts the start on node_s and
            // the end on the end note, or on the node before it.
            nslur = Xmldoc.createElement(SlurInMelody[fl - 1][0][0]);
            ((Element) nslur).setAttribute("type", SlurInMelody[fl - 1][0][1]);
            ((Element) nslur).setAttribute("_b-code", SlurInMelody[fl - 1][0][2]);

            Node nslur_e = Xmldoc.createElement(SlurInMelody[fl - 1][1][0]);
            ((Element) nslur_e).setAttribute("type", SlurInMelody[fl - 1][1][1]);
            ((Element) nslur_e).setAttribute("_b-code", SlurInMelody[fl - 1][1][2]);

            if (!getLineType(line_type).equals("")) {
                ((Element) nslur).setAttribute("line-type", line_type);
                ((Element) nslur_e).setAttribute("line-type", line_type);
                ((Element) nslur).setAttribute("_b-code", getLineType(line_type) + SlurInMelody[fl - 1][0][2]);
                ((Element) nslur_e).setAttribute("_b-code", getLineType(line_type) + SlurInMelody[fl - 1][1][2]);

            }

            // In a chord, phrase marks (fl 4) search forward from the first child for a note, and
            // the other kinds search back from the last child. Each search covers at most ten
            // siblings.
            if (node_s.getNodeName().equals("chord")) {
                if (fl != 4) {
                    cur_node = node_s.getLastChild();
                    for (k = 0; k < 10 && !cur_node.getNodeName().equals("note"); k++) {
                        if (cur_node == null) {
                            k = 10;
                            break;
                        }
                        cur_node = cur_node.getPreviousSibling();
                    }
                    // k is 10 either when no note was found within ten siblings or when the search
                    // ran out of siblings. In both cases the mark goes on the chord itself.
                    if (k != 10) {
                        cur_node.appendChild(nslur);
                    } else {
                        node_s.appendChild(nslur);
                    }

                } else {
                    cur_node = node_s.getFirstChild();
                    for (k = 0; k < 10 && !cur_node.getNodeName().equals("note"); k++) {
                        if (cur_node == null) {
                            k = 10;
                            break;
                        }
                        cur_node = cur_node.getNextSibling();
                    }
                    if (k != 10) {
                        cur_node.appendChild(nslur);
                    } else {
                        node_s.appendChild(nslur);
                    }

                }
            } else {
                node_s.appendChild(nslur);
            }

            // Except for phrase marks, the end element moves to the node before the end note. That
            // node can be in the previous measure, or be a repeat-in-measure. If there is no such
            // node, the end note is kept.
            if (fl != 4) {
                Node node_t = getPreviousNodeInMelodyInterVoice(node_e);
                if (node_t != null) {
                    node_e = node_t;
                }
            }

            // An end in a chord goes on its last "note" child, the same way as the start.
            if (node_e.getNodeName().equals("chord")) {
                cur_node = node_e.getLastChild();
                for (k = 0; k < 10 && !cur_node.getNodeName().equals("note"); k++) {
                    if (cur_node == null) {
                        node_e.appendChild(nslur_e);
                        return;
                    }
                    cur_node = cur_node.getPreviousSibling();
                }
                cur_node.appendChild(nslur_e);

            } else {
                node_e.appendChild(nslur_e);
            }
        }
    }

    /**
     * Next note or chord in the same voice, continuing into the next measure.
     *
     * @return the next node, or null if none is found
     */
    public Node getNextNodeInMelodyInterVoice(Node cur_node) {
        // Used as the limit on how many "#text" siblings can be skipped when moving to the
        // following element.
        int num = 6;
        Node node = getNextNodeInMelody(cur_node);
        if (node != null) {
            return node;
        }
        // go to the "melody" node

        node = getMelodyNode(cur_node);
        String num_voice = ((Element) node).getAttribute("voice");

        // go to next measure
        node = node.getParentNode().getParentNode().getNextSibling();
        for (int k = 0; k < num; k++) {
            if (node == null) {
                return null;
            }
            if (!node.getNodeName().equals("#text")) {
                break;
            }
            node = node.getNextSibling();
        }

        // get first note or chord in the same voice in next meadure
        NodeList notes_next_voice = getElementByTagNameInVoice(node, num_voice, "note");

        // Returns null when the next measure has no melody with this voice, or when that melody
        // has no notes.
        if (notes_next_voice == null) {
            return null;
        }
        if (notes_next_voice.getLength() == 0) {
            return null;
        }

        // first note, or its chord
        node = notes_next_voice.item(0);
        // A note inside a chord is returned as its chord, so the callers step chord by chord.
        if (node.getParentNode().getNodeName().equals("chord")) {
            node = node.getParentNode();
        }

        return node;
    }

    /**
     * The mirror of getNextNodeInMelodyInterVoice. It falls back to the last note or chord of the
     * same voice in the previous measure, or to a repeat-in-measure there when that ends later.
     */
    public Node getPreviousNodeInMelodyInterVoice(Node cur_node) {
        Node node = getPreviousNodeInMelody_v(cur_node);
        if (node != null) {
            return node;
        }
        String num_voice = ((Element) getMelodyNode(cur_node)).getAttribute("voice");
        // The melody's grandparent's previous sibling, which is read as the previous measure.
        // "#text" siblings are skipped six at most.
        node = getMelodyNode(cur_node).getParentNode().getParentNode().getPreviousSibling();
        if (node == null) {
            return null;
        }

        for (int k = 0; k < 6; k++) {
            if (node == null) {
                return null;
            }
            if (!node.getNodeName().equals("#text")) {
                break;
            }

            node = node.getPreviousSibling();
        }
        NodeList notes_pre_voice = getElementByTagNameInVoice(node, num_voice, "note");
        NodeList rep_pre_voice = getElementByTagNameInVoice(node, num_voice, "repeat-in-measure");

        // The repeat list below cannot be null once this note list is non-null, because both come
        // from the same voice lookup.
        if (notes_pre_voice != null) {
            if (notes_pre_voice.getLength() != 0) {
                ;
            } else {
                return null;
            }
        } else {
            return null;
        }

        node = notes_pre_voice.item(notes_pre_voice.getLength() - 1);
        if (node.getParentNode().getNodeName().equals("chord")) {
            node = node.getParentNode();
        }

        int num_rep = rep_pre_voice.getLength();
        if (num_rep != 0) {
            try {
                // The repeat is chosen only when its "_d-end" is greater than the note's. If
                // either value is not a number, the exception is ignored and the note is kept.
                int dur_rep = Integer.parseInt(((Element) rep_pre_voice.item(num_rep - 1)).getAttribute("_d-end"));
                int dur_note = Integer.parseInt(((Element) node).getAttribute("_d-end"));
                if (dur_rep > dur_note) {
                    node = rep_pre_voice.item(num_rep - 1);
                }
            } catch (NumberFormatException e) {

            }
        }

        return node;
    }

    /**
     * Steps back at most ten times until it reaches a note, chord or repeat-in-measure, and
     * returns null if there is none.
     */
    private Node getPreviousNodeInMelody_v(Node cur_node) {
        Node node = getPreviousNodeInMelody_sub_v(cur_node);
        for (int k = 0; k < 10; k++) {
            if (node == null) {
                return null;
            }
            String name = node.getNodeName();
            if (name.equals("note") || name.equals("chord") || name.equals("repeat-in-measure")) {
                return node;
            }

            node = getPreviousNodeInMelody_sub_v(node);
        }

        return null;
    }

    /**
     * Gives the previous element in document order inside the melody. It leaves a nested group
     * through its parent's previous sibling and enters a preceding beam-group at its last child.
     */
    private Node getPreviousNodeInMelody_sub_v(Node cur_node1) {
        Node node = cur_node1.getPreviousSibling();
        int k = 0;
        // skip text nodes
        for (; k < 10 && node != null && node.getNodeName().equals("#text"); k++) {
            node = node.getPreviousSibling();
        }
        /* cur node is the first element of "melody" tag */
        if (node == null) {
            // If the node was the first in its parent, the step returns null when that parent is
            // the melody. Otherwise it continues at the parent's previous sibling.
            Node pnode = cur_node1.getParentNode();
            if (pnode.getNodeName().equals("melody")) {
                return null;
            }

            node = pnode.getPreviousSibling();
        }
        if (node == null) {
            return null;
        }
        // A "duration" child inside a beam-group is not a step target. Landing on it means the
        // node was the group's first note, so the step leaves the group to its previous sibling.
        if (node.getNodeName().equals("duration") && node.getParentNode().getNodeName().equals("beam-group")) {
            node = cur_node1.getParentNode().getPreviousSibling();
        }

        if (node == null) {
            return null;
        }

        // A preceding beam-group is entered at its last child, and trailing "#text" nodes are then
        // skipped, ten at most.
        if (node.getNodeName().equals("beam-group")) {
            node = node.getLastChild();
        }
        if (node == null) {
            return null;
        }

        for (int ii = 0; ii < 10 && node.getNodeName().equals("#text"); ii++) {
            node = node.getPreviousSibling();
            if (node == null) {
                return null;
            }

        }

        return node;
    }

}
