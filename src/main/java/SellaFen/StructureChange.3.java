package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
    public exec_paramter parameter;

    private Node node_measure = null;
    private String hand = "";
    private String num_voice = "100";

    /**
     * Returns the last `name` element of the selected melody, but only if it ends exactly where
     * the measure ends. It reads node_measure, hand and num_voice, so those fields must already
     * hold the current measure, hand tag and voice.
     */
    private Node GetPrevNodeAtLastOfMelody(String name){
        NodeList n_hds = ((Element)node_measure).getElementsByTagName(hand);
        if(n_hds.getLength() == 0) return null;
        Node mel = null;
        NodeList n_mels = ((Element)n_hds.item(0)).getElementsByTagName("melody");
        for(int i = 0; i < n_mels.getLength(); i++){
            mel = n_mels.item(i);
            String v = ((Element)mel).getAttribute("voice");
            // If no melody has voice num_voice, mel is left at the last melody rather than null.
            if(v.equals(num_voice))break;
        }
        if(mel == null)return null;
        NodeList nodes = ((Element)mel).getElementsByTagName(name);
        if(nodes.getLength() == 0)return null;
        Node node = nodes.item(nodes.getLength()-1);
        String e_node = ((Element)node).getAttribute("_d-end");
        // Expects at least one measure_duration in the measure; only the first one is read.
        NodeList mes_durs = ((Element)node_measure).getElementsByTagName("measure_duration");
        String dur = ((Element)mes_durs.item(0)).getAttribute("_dur");
        // The values are compared as text, so "4" and "4.0" do not match.
        if(dur.equals(e_node)){
            return node;
        }
        return null;
    }

    /**
     * Each pass moves one kind of mark to the front of its block of adjacent marks, so a later
     * pass puts its kind in front of the earlier ones. With one mark of each kind, a block ends up
     * as: direction stop, pedal stop, word-full, pedal start, word-abbr, dynamics, then other
     * directions. Reordering the passes changes the output.
     */
    private void PostProcessing2ForDirectionOrder(Document xmldoc, exec_paramter para)
    {
        if(para.MoveDirectionToRight != 2) {
            //direction移動
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            // get1stNodeInBlock never moves a node past a sibling with the same name. Same-named
            // elements therefore keep their document order, and index i into this live list stays
            // valid after each move.
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                if(first_node != null){
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        //stop処理
        if(para.MoveDirectionToRight != 2) {
            NodeList word_fulls = xmldoc.getElementsByTagName("dynamics");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                // When the dynamics qualifies, a stop direction ending exactly at the measure end
                // of that melody is dropped.
                if(para.TypeMelody > 4 && ChechFirstNodeAndMeasureHandMelody(word_full)){
                    Node prev_node = GetPrevNodeAtLastOfMelody("direction");
                    if(prev_node != null && ((Element)prev_node).getAttribute("type").equals("stop")){
                        prev_node.getParentNode().removeChild(prev_node);
                    }
                }
                if(first_node != null){
                    if(para.rm_cress_stop == 0) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }else{
                        // If rm_cress_stop is set and a stop direction heads the block, that stop
                        // is removed and the dynamics stays where it is.
                        if(((Element)first_node).getAttribute("type").equals("stop") &&
                                first_node.getNodeName().equals("direction")){
                            first_node.getParentNode().removeChild(first_node);
                        }
                        else{
                            first_node.getParentNode().insertBefore(word_full, first_node);
                        }
                    }
                }
            }
        }

        if(para.expression_word != 0) {
            //word-abbr移動
            NodeList word_fulls = xmldoc.getElementsByTagName("word-abbr");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                if(first_node != null){
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if(para.rm_pedal != 0 ) {
            //stop以外を先に移動
            NodeList word_fulls = xmldoc.getElementsByTagName("pedal");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                if(((Element)word_full).getAttribute("type").equals("start")){
                    //移動場所を決定
                    Node first_node = get1stNodeInBlock(word_full);
                    if(first_node != null){
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }

        if(para.expression_word != 0) {
            //word-full移動
            NodeList word_fulls = xmldoc.getElementsByTagName("word-full");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                if(first_node != null){
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if(para.rm_pedal != 0 ) {
            //pedal stop移動
            NodeList word_fulls = xmldoc.getElementsByTagName("pedal");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                if(((Element)word_full).getAttribute("type").equals("stop")){
                    //移動場所を決定
                    Node first_node = get1stNodeInBlock(word_full);
                    if(first_node != null){
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }

        if(para.MoveDirectionToRight != 2) {
            //direction stop移動
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                if(!((Element)word_full).getAttribute("type").equals("stop"))continue;
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                if(first_node != null){
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        // Only the exact value 1 runs this cleanup, while the dynamics pass above treats any
        // non-zero value as set. A stop is dropped when a direction or barline follows it, and i--
        // makes up for the live list shrinking.
        if(para.rm_cress_stop == 1){
            //不要なストップを調べて消す
            NodeList dires = xmldoc.getElementsByTagName("direction");
            for(int i = 0; i< dires.getLength();i++){
                Node dire = dires.item(i);
                if(!((Element)dire).getAttribute("type").equals("stop"))continue;
                Node n_dire = getNextNode(dire);
                if(n_dire != null &&
                        (n_dire.getNodeName().equals("direction") ||
                                n_dire.getNodeName().equals("barline") ))
                {
                    dire.getParentNode().removeChild(dire);
                    i--;
                }
            }
        }


    }

    private Node getNextNode(Node node){

        //次のノードを見つける
        Node cur_node = node.getNextSibling();
        // Looks at ten siblings at most. Only "#text" nodes are skipped, so a comment node counts
        // as the next node.
        for(int i=0;i<10;i++) {
            if(cur_node == null)return null;
            if(!cur_node.getNodeName().equals("#text"))return cur_node;
            cur_node = cur_node.getNextSibling();
        }
        return null;
    }

    /**
     * Walks back over adjacent direction, word-full, word-abbr, dynamics and pedal siblings and
     * returns the first of the run. For siblings [note, pedal, dynamics], it returns the pedal for
     * the dynamics. It returns null when the node already leads the run, when a same-named sibling
     * is directly before it, or when the run is longer than ten.
     */
    private Node get1stNodeInBlock(Node node){
        //表現知記号のかたまりの最初のノードを見つける
        Node cur_node = node;
        Node pre_node = null;
        for(int i=0;i<10;i++) {
            pre_node = getPreviousNode(cur_node);
            if(pre_node == null)
            { if(i==0)return null;
                else return cur_node;
            }
            String pre_name = pre_node.getNodeName();
            if(pre_name.equals(node.getNodeName()))
            { if(i==0)return null;
                else return cur_node;
            }
            if(pre_name.equals("direction") || pre_name.equals("word-full") || pre_name.equals("word-abbr")
                    || pre_name.equals("dynamics")|| pre_name.equals("pedal")){
                cur_node = pre_node;
            }
            else { if(i==0)return null;
                else return cur_node;
            }
        }
        return null;
    }

    private Node getPreviousNode(Node node){

        //前のノードを見つける
        Node cur_node = node.getPreviousSibling();
        for(int i=0;i<10;i++) {
            if(cur_node == null)return null;
            if(!cur_node.getNodeName().equals("#text"))return cur_node;
            cur_node = cur_node.getPreviousSibling();
        }
        return null;
    }

    /**
     * Replaces each ending with one endingN element per number, copying _d-start and _d-end.
     */
    private void PostProcessingForEnding(Document xmldoc){
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp = 0; pp < parts.getLength(); pp++) {
            Element part = (Element) parts.item(pp);
            NodeList endings = part.getElementsByTagName("ending");
            // Walks backward because each ending is removed from this live list.
            for(int i=endings.getLength()-1; i>=0; i--){
                Node ending = endings.item(i);
                //number抽出
                String nums = ((Element)ending).getAttribute("number");
                if(nums.length() == 1){
                    String s_ending_n = "ending" + ((Element)ending).getAttribute("number");
                    Node ending_n = xmldoc.createElement(s_ending_n);
                    ((Element)ending_n).setAttribute("_d-start", ((Element)ending).getAttribute("_d-start"));
                    ((Element)ending_n).setAttribute("_d-end", ((Element)ending).getAttribute("_d-end"));
                    ending.getParentNode().insertBefore(ending_n, ending);
                }
                else{
                    //数字の文字ごとにendingNを作る
                    for(int ii = 0; ii<nums.length(); ii++){
                        try{
                            String num = nums.substring(ii,ii+1);
                            Integer.parseInt(num);
                            String s_ending_n = "ending" + num;
                            Node ending_n = xmldoc.createElement(s_ending_n);
                            ((Element)ending_n).setAttribute("_d-start", ((Element)ending).getAttribute("_d-start"));
                            ((Element)ending_n).setAttribute("_d-end", ((Element)ending).getAttribute("_d-end"));
                            ending.getParentNode().insertBefore(ending_n, ending);
                        }catch(NumberFormatException e){ }
                    }
                }
                // An ending with an empty number is removed with nothing put in its place.
                ending.getParentNode().removeChild(ending);
            }
        }
    }

    /**
     * Moves every grace note into a grace-e inside the following real note. In each grace-e with
     * two or more notes, grace becomes grace-slash. Graces left at a melody's end are attached
     * after the preceding note as grace-a.
     */
    public void SaveGraceToNextNote(Document xmldoc){
        //各melodyで
        NodeList melodies = xmldoc.getElementsByTagName("melody");
        for(int i=0; i<melodies.getLength(); i++){
            Node melody = melodies.item(i);
            //ダミーノードを追加
            NodeList nodes = melody.getChildNodes();
            int n_last = nodes.getLength()-1;
            Node pre_node = null;
            for(int j=n_last;j>= 0;j--){
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if(node_name.equals("#text"))continue;
                else if(node_name.equals("note")){
                    pre_node = node;
                    break;
                }
                else if(node_name.equals("chord")){
                    pre_node = node;
                    break;
                }
                else {
                    continue;
                }
            }
            if(pre_node == null)continue;

            NodeList grs = ((Element)pre_node).getElementsByTagName("grace");
            if(grs.getLength() == 0)continue;

            // A dummy note lets trailing graces have a following note to attach to. It is removed
            // in the last loop.
            Node tmp_note = xmldoc.createElement("note");
            ((Element)tmp_note).setAttribute("type", "tmp-note");
            melody.appendChild(tmp_note);
        }


        for(int i=0; i<melodies.getLength(); i++){
            Node melody = melodies.item(i);

            //各主題で
            NodeList nodes = melody.getChildNodes();
            int n_last = nodes.getLength()-1;
            // Needs at least two child nodes, whitespace included.
            if(n_last >0){
                Node pre_node = null;
                int j = n_last;
                for(; j>= 0; j--){
                    Node node = nodes.item(j);
                    String node_name = node.getNodeName();
                    if(node_name.equals("#text"))continue;
                    else if(node_name.equals("note")){
                        pre_node = node;
                        break;
                    }
                    else if(node_name.equals("chord")){
                        pre_node = node;
                        break;
                    }
                    else {
                        continue;
                    }
                }
                if(pre_node == null)continue;

                //graceを持つノートを後ろのノートのgrace-eへ移す
                for(j = j-1; j>= 0; j--){
                    Node node = nodes.item(j);
                    String node_name = node.getNodeName();
                    if(node_name.equals("#text"))continue;
                    else if(!node_name.equals("note") && !node_name.equals("chord"))continue;

                    NodeList graces = ((Element)node).getElementsByTagName("grace");
                    if(graces.getLength() == 0){
                        pre_node = node;
                    }
                    else{
                        //grace-eが存在しなければ作る
                        NodeList tmp_graces = ((Element)pre_node).getElementsByTagName("grace-e");
                        if(tmp_graces.getLength() == 0){
                            Node tmp_grace = xmldoc.createElement("grace-e");
                            pre_node.insertBefore(tmp_grace, pre_node.getFirstChild());
                        }
                        Node tmp_grace = tmp_graces.item(0);

                        // Removing index j leaves the lower indices of this live child list
                        // unchanged.
                        node.getParentNode().removeChild(node);
                        // Inserting at the front while walking backward keeps the grace notes in
                        // their original order.
                        tmp_grace.insertBefore(node, tmp_grace.getFirstChild());
                    }

                }
            }

        }


        for(int i=0; i<melodies.getLength(); i++){
            Node melody = melodies.item(i);

            {
                //graceへまとめる
                NodeList grace_es = ((Element)melody).getElementsByTagName("grace-e");
                for(int j=0; j<grace_es.getLength(); j++){
                    Node grace_e = grace_es.item(j);

                    NodeList ele_s = grace_e.getChildNodes();
                    int num = 0;
                    for(int k = 0; k < ele_s.getLength(); k++){
                        String name = ele_s.item(k).getNodeName();
                        if(name.equals("chord"))num++;
                        if(name.equals("note"))num++;
                    }

                    // A single grace note keeps its grace element.
                    if(num >= 2){
                        //置き換えでリストが縮むので常に先頭を処理
                        NodeList graces = ((Element)grace_e).getElementsByTagName("grace");
                        for(int k = 0; k < graces.getLength(); k++, k--){
                            Node grace = graces.item(k);
                            Node grace_slash = xmldoc.createElement("grace-slash");
                            grace.getParentNode().insertBefore(grace_slash, grace);
                            grace.getParentNode().removeChild(grace);
                        }
                        // The slur marks are added only when the count exceeds slur_reconst. For
                        // three grace-slash elements the types become start, none, stop.
                        if(num > parameter.slur_reconst){
                            graces = ((Element)grace_e).getElementsByTagName("grace-slash");
                            ((Element)graces.item(0)).setAttribute("type", "start");
                            int k;
                            for(k = 1; k < graces.getLength()-1; k++){
                                ((Element)graces.item(k)).setAttribute("type", "none");
                            }
                            ((Element)graces.item(k)).setAttribute("type", "stop");
                        }
                    }

                }

                //ダミーノードをdel
                NodeList nodes = melody.getChildNodes();
                Node pre_node = null;
                Node pre_node2 = null;
                int j = nodes.getLength() - 1;
                for(; j >= 0; j--){
                    Node node = nodes.item(j);
                    String node_name = node.getNodeName();
                    if(node_name.equals("#text"))continue;
                    else if(node_name.equals("note") || node_name.equals("chord")){
                        // Looks for the dummy as the last note or chord, then for the real note or
                        // chord before it. If the last one is not the dummy, nothing is done.
                        if(pre_node != null){
                            pre_node2 = node;
                            break;
                        }
                        else{
                            if(((Element)node).getAttribute("type").equals("tmp-note")){
                                pre_node = node;
                            }else{
                                break;
                            }
                        }
                    }
                    else {
                        continue;
                    }
                }

                if(pre_node != null){
                    NodeList tmp_grace_es = ((Element)pre_node).getElementsByTagName("grace-e");
                    Node grace_e = tmp_grace_es.item(0);

                    // No real note is left, so the grace notes are put back into the melody in
                    // place of the dummy.
                    if(pre_node2 == null){
                        NodeList ndes = grace_e.getChildNodes();
                        for(int k = 0; k < ndes.getLength(); k++, k--){
                            Node nd = ndes.item(k);
                            grace_e.getParentNode().insertBefore(nd, grace_e);
                        }
                        pre_node.getParentNode().removeChild(pre_node);
                    }
                    else{
                        // The graces are attached after the preceding note and wrapped in grace-a,
                        // not grace-e.
                        Node grace_a = xmldoc.createElement("grace-a");
                        NodeList ndes = grace_e.getChildNodes();
                        for(int k = 0; k < ndes.getLength(); k++, k--){
                            Node nd = ndes.item(k);
                            grace_a.appendChild(nd);
                        }
                        pre_node2.insertBefore(grace_a, pre_node2.getFirstChild());
                        pre_node.getParentNode().removeChild(pre_node);
                    }
                }
            }
        }

    }

    /**
     * Undoes SaveGraceToNextNote. grace-e notes go back before their owning note, grace-a notes go
     * right after it, and each touched melody is sorted.
     */
    private void ReconstructGraceToNextNote(Document xmldoc){
        NodeList grace_es = xmldoc.getElementsByTagName("grace-e");
        for(int i = 0; i < grace_es.getLength(); i++){
            Node grace_e = grace_es.item(i);
            NodeList nodes = grace_e.getChildNodes();

            for(int j = 0;j<nodes.getLength();j++) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("note") || node_name.equals("chord")) {
                    // The parent of a grace-e is its owning note, so the notes land just before
                    // that note. j-- is needed because the child list is live.
                    grace_e.getParentNode().getParentNode().insertBefore(node, grace_e.getParentNode());
                    j--;
                }
                else {
                    continue;
                }
            }
        }
        NodeList grace_as = xmldoc.getElementsByTagName("grace-a");
        // Each grace-a is replaced below, so the live list shrinks and i stays at 0.
        for(int i = 0; i < grace_as.getLength(); i++, i--){
            Node grace_a = grace_as.item(i);
            NodeList nodes = grace_a.getChildNodes();
            Node next = grace_a.getParentNode().getNextSibling();
            for(int j = 0; j < nodes.getLength(); j++){
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if(node_name.equals("note") || node_name.equals("chord")){
                    if(next != null){
                        // Every note goes before the same `next`, so the original order is kept.
                        grace_a.getParentNode().getParentNode().insertBefore(node, next);
                        j--;
                    }
                    else{
                        grace_a.getParentNode().getParentNode().appendChild(node);
                        j--;
                    }
                }
                else{
                    continue;
                }
            }
            // The empty grace-e enters the live grace_es list, so the sort loop below also sorts
            // this melody.
            Node grace_e = xmldoc.createElement("grace-e");
            grace_a.getParentNode().insertBefore(grace_e, grace_a);
            grace_a.getParentNode().removeChild(grace_a);
        }

        //主題ごとに時間順にソート
        for(int i = 0; i < grace_es.getLength()-1; i++){
            Node grace_e = grace_es.item(i);
            Node next_grace_e = grace_es.item(i+1);
            Node melody = getMelody(grace_e);
            if(melody == null)continue;
            Node next_melody = getMelody(next_grace_e);
            if(next_melody == null)continue;

            if(!melody.isSameNode(next_melody)){
                grace_e.getParentNode().removeChild(grace_e);
                i--;
                sortNotesByDuration(melody);
            }
            else{
                grace_e.getParentNode().removeChild(grace_e);
                i--;
            }
        }

        if(grace_es.getLength() == 0)return;
        //一番最後のものだけ，手動でソート
        Node grace_e = grace_es.item(0);
        Node melody = getMelody(grace_e);
        if(melody == null)return;
        sortNotesByDuration(melody);
    }

    /**
     * Climbs at most six ancestors from the parent; deeper or missing melodies give null.
     */
    private Node getMelody(Node note){
        int num = 6;
        Node cur = note.getParentNode();
        for(int i=0;i<num;i++){
            if(cur == null)return null;
            if(cur.getNodeName().equals("melody"))return cur;
            cur = cur.getParentNode();
        }
        return null;
    }


    /**
     * Cuts every part after the last measure that holds a note in any part, keeping the parts the
     * same length. It also drops repeated key and time elements.
     */
    public void RemoveMeasureWithoutNotesAndRmDuplicatedKey(Document xmldoc)
    {
        //最後のnoteから後を削除
        NodeList parts =xmldoc.getElementsByTagName("part");
        int final_measure = 0;
        for(int k=0; k<parts.getLength(); k++){
            Element part = (Element)parts.item(k);
            NodeList measures = part.getElementsByTagName("measure");
            int end = 0;
            // Index 0 is never examined. A part without notes yields 1 when it has two or more
            // measures.
            for(int i=measures.getLength()-1; i>0; i--){
                Node measure = measures.item(i);
                end = i;
                NodeList notes = ((Element)measure).getElementsByTagName("note");
                if(notes.getLength() != 0){
                    break;
                }
            }
            // Example: if the last note in part A is in measure index 5 and in part B at index 7,
            // both parts keep indices 0 to 7.
            if(final_measure < end){
                final_measure = end;
            }
        }
        for(int k=0; k<parts.getLength(); k++){
            Element part = (Element)parts.item(k);
            NodeList measures = part.getElementsByTagName("measure");
            for(int i=measures.getLength()-1; i>final_measure; i--){
                Node measure = measures.item(i);
                measure.getParentNode().removeChild(measure);
            }
        }

        //重複するkeyとtimeをdel
        for(int k=0; k<parts.getLength(); k++) {
            Element part = (Element) parts.item(k);
            NodeList attributes = part.getElementsByTagName("attribute");
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                NodeList keys = ((Element) attribute).getElementsByTagName("key");
                if (keys.getLength() != 0) {
                    // Extra keys are removed only when the first key has no number attribute;
                    // numbered keys are all kept. j++, j-- keeps j at 1 while the live list
                    // shrinks.
                    if (!((Element) keys.item(0)).hasAttribute("number")) {
                        for (int j = 1; j < keys.getLength(); j++, j--) {
                            Node key = keys.item(j);
                            key.getParentNode().removeChild(key);
                        }
                    }
                }
                NodeList times = ((Element) attribute).getElementsByTagName("time");
                if (times.getLength() != 0) {
                    if (!((Element) times.item(0)).hasAttribute("number")) {
                        for (int j = 1; j < times.getLength(); j++, j--) {
                            Node time = times.item(j);
                            time.getParentNode().removeChild(time);
                        }
                    }
                }

            }
        }
    }


    /**
     * Returns the nearest note or chord within ten siblings, skipping any other element.
     */
    private Node SearchPrevNode(Node node){
        //前のノードを見つける
        Node prev = node;
        for(int k=0;k<10;k++) {
            prev = prev.getPreviousSibling();
            if(prev == null)return null;

            if(!prev.getNodeName().equals("#text")){
                if( prev.getNodeName().equals("note"))return prev;
                if( prev.getNodeName().equals("chord"))return prev;
            }
        }
        return null;
    }

    private Node SearchNextNode(Node node){
        //次のノードを見つける
        Node prev = node;
        for(int k=0;k<10;k++) {
            prev = prev.getNextSibling();
            if(prev == null)return null;

            if(!prev.getNodeName().equals("#text")){
                if( prev.getNodeName().equals("note"))return prev;
                if( prev.getNodeName().equals("chord"))return prev;
            }
        }
        return null;
    }

    /**
     * Like SearchPrevNode, but returns null at a backup or forward, so the search stays inside the
     * current run of notes.
     */
    private Node SearchPrevNodeWithoutForwardOrBackup(Node node){
        //前のノードを見つける
        Node prev = node;
        for(int k=0;k<10;k++) {
            prev = prev.getPreviousSibling();
            if(prev == null)return null;

            if(!prev.getNodeName().equals("#text")){
                if( prev.getNodeName().equals("note"))return prev;
                if( prev.getNodeName().equals("chord"))return prev;
                if( prev.getNodeName().equals("backup"))return null;
                if( prev.getNodeName().equals("forward"))return null;
            }
        }
        return null;
    }
    private Node SearchNextNodeWithoutForwardOrBackup(Node node){
        //次のノードを見つける
        Node prev = node;
        for(int k=0;k<10;k++) {
            prev = prev.getNextSibling();
            if(prev == null)return null;

            if(!prev.getNodeName().equals("#text")){
                if( prev.getNodeName().equals("note"))return prev;
                if( prev.getNodeName().equals("chord"))return prev;
                if( prev.getNodeName().equals("backup"))return null;
                if( prev.getNodeName().equals("forward"))return null;
            }
        }
        return null;
    }

    /**
     * Runs per measure; pedal-start is handled before pedal-stop, and word-abbr before word-full.
     */
    private void MoveDynamicAndPedalToNote(Document xmldoc, exec_paramter par){
        NodeList measureL = xmldoc.getElementsByTagName("measure");
        for(int i=0; i<measureL.getLength(); i++){
            Node measure = measureL.item(i);
            if(par.rm_pedal != 0 ) {
                MoveDynamicAndPedalToNoteNext(measure, "pedal-start");
                MoveDynamicAndPedalToNoteNext(measure, "pedal-stop");
            }

            if(par.expression_word != 0) {
                MoveDynamicAndPedalToNoteNext(measure, "word-abbr");
                MoveDynamicAndPedalToNoteNext(measure, "word-full");
            }
        }
    }
}
