package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Rewrites the score DOM: orders direction-like elements, moves grace notes into their notes and
 * back, splits endings, and removes trailing measures without notes and duplicate keys and times.
 * Many loops rely on getElementsByTagName and getChildNodes lists being live.
 */
class StructureChange {
    /**
     * Read by SaveGraceToNextNote for slur_reconst, so it has to be set before that call.
     */
    public param.exec_paramter			parameter;

    /**
     * Filled by ChechFirstNodeAndMeasureHandMelody and read by GetPrevNodeAtLastOfMelody.
     */
    private Node node_measure = null;
    private String hand = "";
    private String num_voice = "100";

    /**
     * Succeeds only for a node whose _d-end is "0" and only when the measure has a non-text
     * previous sibling within six steps. On success it leaves the previous measure, the hand (the
     * melody's parent name) and the voice in fields for GetPrevNodeAtLastOfMelody, so it must run
     * first.
     */
    private boolean ChechFirstNodeAndMeasureHandMelody(Node nd){
        int nend = 6;
        String dend = ((Element) nd).getAttribute("_d-end");
        if (!dend.equals("0"))
            return false;

        node_measure = GetParentNode(nd, "measure");
        node_measure = node_measure.getPreviousSibling();   // Skip nodes of #text
        for(int i=0;i<nend;i++){
            if (node_measure == null)
                return false;
            if (!node_measure.getNodeName().equals("#text"))
                break;
            node_measure = node_measure.getPreviousSibling();
        }
        Node ml = GetParentNode(nd, "melody");
        Node hd = ml.getParentNode();
        hand = "";
        // "100" stands for a melody with no voice attribute and is compared with voice values in
        // the previous measure.
        num_voice = "100";
        hand = hd.getNodeName();
        String vc = ((Element)ml).getAttribute("voice");
        if (!vc.equals(""))
            num_voice = vc;

        return true;
    }

    /**
     * In the previous measure, looks in the first element named after the hand for the melody
     * whose voice equals num_voice. Returns that melody's last element called name only when its
     * _d-end equals the measure's _dur, e.g. _d-end "4" with _dur "4". Otherwise returns null.
     */
    private Node GetPrevNodeAtLastOfMelody(String name){
        NodeList n_hds = ((Element)node_measure).getElementsByTagName(hand);
        if (n_hds.getLength()==0)
            return null;
        NodeList n_mels = ((Element)n_hds.item(0)).getElementsByTagName("melody");
        Node mel = null;
        for(int i=0;i<n_mels.getLength();i++){
            mel = n_mels.item(i);
            String v = ((Element)mel).getAttribute("voice");
            if(v.equals(num_voice))
                break;
        }
        if (mel==null)
            return null;

        NodeList nodes = ((Element)mel).getElementsByTagName(name);
        if (nodes.getLength()==0)
            return null;
        Node node = nodes.item(nodes.getLength()-1);
        String e_node = ((Element)node).getAttribute("_d-end");

        NodeList mes_durs = ((Element)node_measure).getElementsByTagName("measure_duration");
        // Expects at least one measure_duration in the measure and uses the first one.
        String dur = ((Element)mes_durs.item(0)).getAttribute("_dur");
        if (dur.equals(e_node))
            return node;

        return null;
    }

    /**
     * Each pass moves elements to the front of their run of direction, word, dynamics and pedal
     * siblings. Elements moved by a later pass therefore end up in front of those moved earlier,
     * unless a sibling of the same name stops them, so reordering the passes changes the result.
     */
    private void PostProcessing2ForDirectionOrder(Document xmldoc, exec_paramter para){
        if (para.MoveDirectionToRight != 2) {
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for(int i=0;i<word_fulls.getLength();i++) {
                Node word_full = word_fulls.item(i);

                Node first_node = get1stNodeInBlock(word_full);
                if (first_node != null) {
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if (para.MoveDirectionToRight != 2) {
            NodeList word_fulls = xmldoc.getElementsByTagName("dynamics");
            for(int i=0;i<word_fulls.getLength();i++) {
                Node word_full = word_fulls.item(i);
                Node first_node = get1stNodeInBlock(word_full);
                // For TypeMelody above 4, a dynamics with _d-end "0" drops the stop direction that
                // ends the same hand and voice exactly at the end of the previous measure.
                if (para.TypeMelody > 4){
                    if (ChechFirstNodeAndMeasureHandMelody(word_full))
                    {
                        Node prev_node = GetPrevNodeAtLastOfMelody("direction");
                        if (prev_node != null){
                            String type = ((Element) prev_node).getAttribute("type");
                            if (type.equals("stop")) {
                                prev_node.getParentNode().removeChild(prev_node);
                            }
                        }
                    }
                }
                if (first_node != null) {
                    // With rm_cress_stop nonzero, a stop direction at the front of the run is
                    // removed instead, and the dynamics stays where it is.
                    if (para.rm_cress_stop == 0) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    } else {
                        String type = ((Element) first_node).getAttribute("type");
                        if (type.equals("stop") && first_node.getNodeName().equals("direction")){
                            first_node.getParentNode().removeChild(first_node);
                        }
                        else {
                            first_node.getParentNode().insertBefore(word_full, first_node);
                        }
                    }
                }
            }
        }

        if (para.expression_word != 0) {
            NodeList word_fulls = xmldoc.getElementsByTagName("word-abbr");
            for(int i=0;i<word_fulls.getLength();i++) {
                Node word_full = word_fulls.item(i);
                Node first_node = get1stNodeInBlock(word_full);
                if (first_node != null) {
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if (para.rm_pedal != 0) {

            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for (int i = 0; i < word_fulls.getLength(); i++) {
                Node word_full = word_fulls.item(i);
                NodeList pedal_starts = ((Element) word_full).getElementsByTagName("pedal-start");
                if (pedal_starts.getLength() > 0) {
                    Node first_node = get1stNodeInBlock(word_full);
                    if (first_node != null) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }

        if (para.expression_word != 0) {
            NodeList word_fulls = xmldoc.getElementsByTagName("word-full");
            for (int i = 0; i < word_fulls.getLength(); i++) {
                Node word_full = word_fulls.item(i);
                Node first_node = get1stNodeInBlock(word_full);
                if (first_node != null) {
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if (para.rm_pedal != 0) {
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for (int i = 0; i < word_fulls.getLength(); i++) {
                Node word_full = word_fulls.item(i);
                NodeList pedal_stops = ((Element) word_full).getElementsByTagName("pedal-stop");
                if (pedal_stops.getLength() > 0) {
                    Node first_node = get1stNodeInBlock(word_full);
                    if (first_node != null) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }

        if (para.MoveDirectionToRight != 2) {
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for (int i = 0; i < word_fulls.getLength(); i++) {
                Node word_full = word_fulls.item(i);
                String type = ((Element) word_full).getAttribute("type");
                if (type.equals("stop")) {
                    Node first_node = get1stNodeInBlock(word_full);
                    if (first_node != null) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }


        // This pass runs only for the value 1. It removes a stop direction whose next element is
        // another direction or a barline.
        if (para.rm_cress_stop == 1) {
            NodeList dires = xmldoc.getElementsByTagName("direction");
            for(int i=0;i<dires.getLength();i++) {
                Node dire = dires.item(i);
                String type = ((Element) dire).getAttribute("type");
                if (type.equals("stop")) {
                    Node next_node = getNextNode(dire);
                    if (next_node != null) {
                        if (next_node.getNodeName().equals("direction") || next_node.getNodeName().equals("barline")){
                            dire.getParentNode().removeChild(dire);
                            // The removal drops dire from the live list, so i is stepped back to
                            // avoid skipping the next direction.
                            i--;
                        }
                    }
                }
            }
        }

    }

    /**
     * Skips at most ten text siblings. More than that, or reaching the end, gives null.
     */
    private Node getNextNode(Node node){
        Node cur_node = node.getNextSibling();
        for(int i=0;i<10;i++){
            if (cur_node==null)
                return null;
            if (!cur_node.getNodeName().equals("#text"))
                return cur_node;
            cur_node = cur_node.getNextSibling();
        }

        return null;
    }

    /**
     * Returns the first node of the run of direction, word, dynamics and pedal siblings just
     * before node, for the caller to insert node in front of it. Null means leave node in place:
     * the previous element is missing, has node's own name, or is outside that set, or the run is
     * longer than ten. Stopping at the same name keeps, for example, two directions in their
     * original order.
     */
    private Node get1stNodeInBlock(Node node){
        Node cur_node = node;
        Node pre_node = null;

        for(int i=0;i<10;i++){
            pre_node = getPreviousNode(cur_node);
            if (pre_node==null) {
                if (i == 0)
                    return null;
                else
                    return cur_node;
            }
            String pre_name = pre_node.getNodeName();
            if (pre_name.equals(node.getNodeName())){
                if (i == 0)
                    return null;
                else
                    return cur_node;
            }
            if (pre_name.equals("direction")==false &&
                    pre_name.equals("word-full")==false &&
                    pre_name.equals("word-abbr")==false &&
                    pre_name.equals("dynamics")==false &&

                    pre_name.equals("pedal-start")==false &&
                    pre_name.equals("pedal-stop")==false &&
                    pre_name.equals("pedal")==false
                    ) {
                if (i == 0)
                    return null;
                else
                    return cur_node;
            }


            cur_node = pre_node;
        }

        return null;
    }

    /**
     * Skips at most ten text siblings. More than that, or reaching the start, gives null.
     */
    private Node getPreviousNode(Node node){
        Node cur_node = node.getPreviousSibling();
        for(int i=0;i<10;i++){
            if (cur_node==null)
                return null;
            if (!cur_node.getNodeName().equals("#text"))
                return cur_node;
            cur_node = cur_node.getPreviousSibling();
        }

        return null;
    }

    /**
     * Replaces every ending in each part with elements named ending plus a number, each with the
     * same _d-start and _d-end. The list is walked backwards so removing an ending does not shift
     * unvisited items of the live list. The new names differ from "ending", so they never enter
     * it.
     */
    private void PostProcessingForEnding(Document xmldoc){
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp=0;pp<parts.getLength();pp++) {
            NodeList endings = ((Element) parts.item(pp)).getElementsByTagName("ending");
            for (int i = endings.getLength()-1; i >= 0; i--) {
                Node ending = endings.item(i);
                //Check if the number string has only a figure (one length)
                String nums = ((Element) ending).getAttribute("number");
                // A one-character number gives one element, and a blank gives ending1.
                if (nums.length() == 1){
                    String s_num = ((Element) ending).getAttribute("number");
                    if (s_num.equals("") || s_num.substring(0, 1).equals(" "))
                        s_num = "1";
                    String s_ending_n = "ending" + s_num;
                    Node ending_n = xmldoc.createElement(s_ending_n);
                    ((Element) ending_n).setAttribute("_d-start", ((Element) ending).getAttribute("_d-start"));
                    ((Element) ending_n).setAttribute("_d-end", ((Element) ending).getAttribute("_d-end"));
                    ending.getParentNode().insertBefore(ending_n, ending);
                }
                else {
                    Node ending_n = null;

                    // Longer numbers are read one character at a time. Each digit gives an
                    // element. A "-" gives the element before it _type-s "-" and adds an ending-
                    // element. Anything else, such as a comma, is skipped. Example: "1,2" gives
                    // ending1 and ending2, and "1-3" gives ending1 with _type-s "-", then ending-
                    // and ending3. Each element goes in before the original, so their order is
                    // kept. An empty number makes no element, and the ending is just removed.
                    for (int ii = 0; ii < nums.length(); ii++) {
                        String num = "";
                        try {
                            num = nums.substring(ii, ii + 1);
                            System.out.println("Ending(1): num(" + ii + ") = " + num + ", ending = " + ending_n);
                            int ten = Integer.parseInt(num); //Check if the number is integer
                            String s_ending_n = "ending" + num;
                            ending_n = xmldoc.createElement(s_ending_n);
                            ((Element) ending_n).setAttribute("_d-start", ((Element) ending).getAttribute("_d-start"));
                            ((Element) ending_n).setAttribute("_d-end", ((Element) ending).getAttribute("_d-end"));
                            ending.getParentNode().insertBefore(ending_n, ending);
                        } catch (NumberFormatException e) {
                            if (num.equals("-")) { //Include "-"
                                ((Element) ending_n).setAttribute("_type-s", num);
                                String s_ending_n = "ending" + num;
                                ending_n = xmldoc.createElement(s_ending_n);
                                ((Element) ending_n).setAttribute("_d-start", ((Element) ending).getAttribute("_d-start"));
                                ((Element) ending_n).setAttribute("_d-end", ((Element) ending).getAttribute("_d-end"));
                                ending.getParentNode().insertBefore(ending_n, ending);
                            }
                        }
                    }
                }
                ending.getParentNode().removeChild(ending);
            }
        }

    }

    /**
     * Gathers grace notes into the note they belong to. Pass one appends a placeholder note with
     * type tmp-note to each melody whose last note or chord holds a grace, so trailing graces also
     * have a note after them. Pass two walks backwards and moves each grace note or chord into a
     * grace-e at the front of the nearest following non-grace note or chord. Inserting at the
     * front while walking backwards keeps the graces in order. Pass three sets slashes and slurs
     * and removes the placeholder.
     */
    public void SaveGraceToNextNote(Document xmldoc){
        NodeList melodies = xmldoc.getElementsByTagName("melody");
        for(int i=0;i<melodies.getLength();i++) {
            Node melody = melodies.item(i);
            NodeList nodes = melody.getChildNodes();
            Node pre_node = null;
            int j = 0;
            for (j = nodes.getLength() - 1; j >= 0; j--) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("#text"))
                    continue;
                if(node_name.equals("note")){
                    pre_node = node;
                    break;
                }
                else if(node_name.equals("chord")){
                    pre_node = node;
                    break;
                }
            }
            if (pre_node==null)
                continue;

            NodeList grs = ((Element)pre_node).getElementsByTagName("grace");
            if (grs.getLength() == 0)
                continue;

            Node tmp_note = xmldoc.createElement("note");
            ((Element)tmp_note).setAttribute("type", "tmp-note");
            melody.appendChild(tmp_note);
        }

        for(int i=0;i<melodies.getLength();i++) {
            Node melody = melodies.item(i);
            NodeList nodes = melody.getChildNodes();
            int n_last = nodes.getLength()-1;
            // Melodies with at most one child node are skipped.
            if (n_last<=0)
                continue;

            //-------------------------------------------------------------------
            //Find the last note/chord node of the melody
            //-------------------------------------------------------------------
            Node pre_node = null;
            int j = 0;
            for (j = nodes.getLength() - 1; j >= 0; j--) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("#text"))
                    continue;
                if(node_name.equals("note")){
                    pre_node = node;
                    break;
                }
                else if(node_name.equals("chord")){
                    pre_node = node;
                    break;
                }
            }
            if (pre_node==null)
                continue;
            //-------------------------------------------------------------------
            //Search the grace chord or note before the node
            //-------------------------------------------------------------------
            for(j=j-1;j>=0;j--){
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("#text"))
                    continue;
                if(node_name.equals("note")==false && node_name.equals("chord")==false)
                    continue;
                NodeList graces = ((Element)node).getElementsByTagName("grace");
                if (graces.getLength() == 0) {
                    pre_node = node;
                    continue;
                }

                NodeList tmp_graces = ((Element)pre_node).getElementsByTagName("grace-e");
                Node tmp_grace = null;
                if (tmp_graces.getLength() == 0){
                    tmp_grace = xmldoc.createElement("grace-e");
                    pre_node.insertBefore(tmp_grace,  pre_node.getFirstChild());
                }
                // The live list already holds a grace-e inserted just above, so item(0) is not
                // null here.
                tmp_grace = tmp_graces.item(0);
                node.getParentNode().removeChild(node);
                tmp_grace.insertBefore(node, tmp_grace.getFirstChild());
            }
        }
        //------------------------------------------
        for(int i=0;i<melodies.getLength();i++) {
            Node melody = melodies.item(i);
            NodeList grace_es = ((Element)melody).getElementsByTagName("grace-e");
            //Reconstruction of "grace" elements to "grace-slash"
            for(int j=0;j<grace_es.getLength();j++){
                Node grace_e = grace_es.item(j);
                NodeList ele_s = grace_e.getChildNodes();
                int num = 0;
                for(int k=0;k<ele_s.getLength();k++){
                    String name = ele_s.item(k).getNodeName();
                    if(name.equals("chord"))
                        num++;
                    if(name.equals("note"))
                        num++;
                }
                // A lone grace keeps its grace element.
                if(num<2)
                    continue;
                NodeList graces = ((Element)grace_e).getElementsByTagName("grace");
                // The list from getElementsByTagName is live, so replacing a grace drops it from
                // the list. k is bumped back and forth and stays at 0, and the loop ends once
                // every grace in this grace-e has become a grace-slash.
                for(int k=0;k<graces.getLength();k--,k++){
                    Node grace = graces.item(k);
                    Node grace_slash =  xmldoc.createElement("grace-slash");
                    grace.getParentNode().insertBefore(grace_slash, grace);
                    grace.getParentNode().removeChild(grace);
                }

                // Only groups larger than slur_reconst get a slur, and parameter must be set
                // before this call. Example: three graces give start, none, stop. Two give start
                // and stop, because the middle loop does not run.
                if (num > parameter.slur_reconst){
                    graces = ((Element)grace_e).getElementsByTagName("grace-slash");
                    ((Element)graces.item(0)).setAttribute("type", "start");
                    int k = 1;
                    for(k=1;k<graces.getLength()-1;k++)
                        ((Element)graces.item(k)).setAttribute("type", "none");
                    ((Element)graces.item(k)).setAttribute("type", "stop");
                }
            }

            //Removed only a tmp-note
            NodeList nodes = melody.getChildNodes();
            int j = 0;
            Node last1 = null;
            Node last2 = null;
            for (j = nodes.getLength() - 1; j >= 0; j--) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("#text"))
                    continue;
                if(node_name.equals("note")==false && node_name.equals("chord")==false)
                    continue;
                // Once the placeholder is found as the last note or chord, the next earlier one is
                // the note the trailing graces follow. If the last one is not a placeholder, the
                // search stops.
                if (last1 !=null){
                    last2 = node;
                    break;
                }
                else{
                    String tmp = ((Element)node).getAttribute("type");
                    if (!tmp.equals("tmp-note"))
                        break;
                    else//type = "tmp-note"
                        last1 = node;
                }
            }

            //last1 has the tmp-node
            // last2 is the node for grace
            if (last1!=null){
                NodeList tmp_grace_es = ((Element)last1).getElementsByTagName("grace-e");
                Node grace_e = tmp_grace_es.item(0);
                if (last2 == null){
                    NodeList ndes = grace_e.getChildNodes();
                    for(int k=0;k<ndes.getLength();k++){
                        Node nd = ndes.item(k);
                        grace_e.getParentNode().insertBefore(nd, grace_e);
                        // Moving nd out of grace_e shrinks ndes, so k is stepped back to read
                        // index 0 again.
                        k--;
                    }
                    last1.getParentNode().removeChild(last1);
                }
                else{
                    // Graces after the final real note are kept as a grace-a at the front of that
                    // note, and the placeholder is dropped.
                    Node grace_a = xmldoc.createElement("grace-a");
                    NodeList ndes = grace_e.getChildNodes();
                    for(int k=0;k<ndes.getLength();k++) {
                        Node nd = ndes.item(k);
                        grace_a.appendChild(nd);
                        // Appending nd to grace_a takes it out of ndes, so k is stepped back to
                        // keep reading index 0.
                        k--;
                    }
                    last2.insertBefore(grace_a, last2.getFirstChild());
                    last1.getParentNode().removeChild(last1);
                }
            }
        }
    }

    /**
     * Undoes SaveGraceToNextNote. Contents of grace-e go back before their owning note, and
     * contents of grace-a go after it. The emptied grace-e elements stay as markers of melodies
     * that must be sorted.
     */
    private void ReconstructGraceToNextNote(Document xmldoc){
        //Move notes/chords held in grace-e
        //              to the position before the node that contains grace-e
        NodeList grace_es = xmldoc.getElementsByTagName("grace-e");
        for(int i=0;i<grace_es.getLength();i++) {
            Node grace_e = grace_es.item(i);
            NodeList nodes = grace_e.getChildNodes();
            for (int j = 0; j < nodes.getLength(); j++) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if(node_name.equals("note")==false && node_name.equals("chord")==false)
                    continue;
                // grace_e's parent is the owning note and that note's parent is the melody, so the
                // grace lands just before the note.
                grace_e.getParentNode().getParentNode().insertBefore(node, grace_e.getParentNode());
                // Moving the node out shrinks the child list, and j-- keeps the index on the next
                // child.
                j--;
            }
        }
        //Move notes/chords held in grace-a
        //to the position after the node that contains grace-a
        //Replace grace-a by grace-e
        NodeList grace_as = xmldoc.getElementsByTagName("grace-a");
        // Same live-list pattern: each pass swaps the grace-a for a grace-e, which removes it from
        // grace_as, so i stays at 0 until none are left.
        for(int i=0;i<grace_as.getLength();i--,i++) {
            Node grace_a = grace_as.item(i);
            NodeList nodes = grace_a.getChildNodes();
            // Taken before moving, so all graces land in order before the same sibling, or at the
            // end of the melody when there is none.
            Node next = grace_a.getParentNode().getNextSibling();
            for (int j = 0; j < nodes.getLength(); j++) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if(node_name.equals("note")==false && node_name.equals("chord")==false)
                    continue;
                if (next!=null){
                    grace_a.getParentNode().getParentNode().insertBefore(node, next);
                    j--;
                }
                else {
                    grace_a.getParentNode().getParentNode().appendChild(node);
                    j--;
                }
            }
            // The emptied grace-a is swapped for a grace-e so that its melody is sorted below as
            // well.
            Node grace_e = xmldoc.createElement("grace-e");
            grace_a.getParentNode().insertBefore(grace_e, grace_a);
            grace_a.getParentNode().removeChild(grace_a);
        }

        //Remove each "grace-e" that is followed by another one,
        //sorting the melody's notes when the next "grace-e" is in another melody
        for(int i=0;i<grace_es.getLength()-1;i++){
            Node grace_e = grace_es.item(i);
            Node next_grace_e = grace_es.item(i+1);
            Node melody = getMelody(grace_e);
            if (melody==null)
                continue;
            Node next_melody = getMelody(next_grace_e);
            if (next_melody==null)
                continue;
            // A melody is sorted when the next marker lies in another melody. Markers in the same
            // melody are just dropped.
            if( !melody.isSameNode(next_melody)) {
                grace_e.getParentNode().removeChild(grace_e);
                i--;
                sortNotesByDuration(melody);
                continue;
            }
            grace_e.getParentNode().removeChild(grace_e);
            i--;
        }
        // The one marker left belongs to the last melody, which the loop above did not sort.
        if (grace_es.getLength() == 0)
            return;
        //Sort the notes of the melody holding the remaining "grace-e"
        Node grace_e = grace_es.item(0);
        Node melody = getMelody(grace_e);
        if (melody == null)
            return;
        sortNotesByDuration(melody);
    }

    /**
     * Checks at most six ancestors, starting at note's parent, and returns null if none of them is
     * a melody.
     */
    private Node getMelody(Node note){
        int num = 6;
        Node cur = note.getParentNode();
        for(int i=0;i<num;i++){
            if (cur == null)
                return null;
            if (cur.getNodeName().equals("melody"))
                return cur;
            cur = cur.getParentNode();
        }

        return null;
    }


    /**
     * Finds, over all parts, the highest measure index that still holds a note, then removes later
     * measures in every part so all parts keep the same count. Index 0 is never tested, so the
     * first measure is always kept.
     */
    public void RemoveMeasureWithoutNotesAndRmDuplicatedKey(Document xmldoc)
    {

        NodeList parts = xmldoc.getElementsByTagName("part");
        int final_measure = 0;
        for(int k=0;k<parts.getLength();k++) {
            NodeList measures = ((Element) parts.item(k)).getElementsByTagName("measure");
            int end = 0;
            for (int i = measures.getLength() - 1; i > 0; i--) {
                Node measure = measures.item(i);
                end = i;
                NodeList notes = ((Element) measure).getElementsByTagName("note");
                if (notes.getLength() != 0)
                    break;
            }

            if (final_measure < end)
                final_measure = end;
        }

        for(int k=0;k<parts.getLength();k++) {
            NodeList measures = ((Element) parts.item(k)).getElementsByTagName("measure");
            // Walks backwards so removals do not shift unvisited indices of the live list.
            for (int i = measures.getLength() - 1; i > final_measure; i--) {
                Node measure = measures.item(i);
                measure.getParentNode().removeChild(measure);
            }
        }


        for(int k=0;k<parts.getLength();k++) {
            NodeList attributes = ((Element) parts.item(k)).getElementsByTagName("attribute");
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                NodeList keys = ((Element) attribute).getElementsByTagName("key");
                if (keys.getLength() != 0) {
                    // Extra keys are removed only when the first key has no number attribute.
                    // Numbered keys are all kept.
                    if (!((Element) keys.item(0)).hasAttribute("number")) {
                        // j stays at 1 and each removal shrinks the live list, so every key after
                        // the first in this attribute is removed and only the first is kept.
                        for (int j = 1; j < keys.getLength(); j++,j--) {
                            Node key = keys.item(j);
                            key.getParentNode().removeChild(key);
                        }
                    }
                }
                NodeList times = ((Element) attribute).getElementsByTagName("time");
                if (times.getLength() != 0) {
                    if (((Element) times.item(0)).hasAttribute("number")) continue;
                    // As with keys, j stays at 1 and every time but the first is removed. A
                    // numbered first time makes continue skip to the next attribute.
                    for (int j = 1; j < times.getLength(); j++,j--) {
                        Node time = times.item(j);
                        time.getParentNode().removeChild(time);
                    }
                }
            }
        }
    }

    /**
     * Checks at most ten previous siblings of any kind and returns the first note or chord among
     * them.
     */
    private Node SearchPrevNode(Node node) {
        Node prev = node;
        for(int k=0;k<10;k++){
            prev = prev.getPreviousSibling();
            if (prev==null)
                return null;
            if (!prev.getNodeName().equals("#text")) {
                if (prev.getNodeName().equals("note"))
                    return prev;
                else if (prev.getNodeName().equals("chord"))
                    return prev;
            }

        }
        return null;
    }

}
