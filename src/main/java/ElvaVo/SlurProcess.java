/*
 * Rebuilds slur markings in a score document by pairing start and stop slur elements under melody
 * elements, adding marker elements taken from the SlurInMelody table, and then deleting the
 * original slurs. ReconstructSlurNodes runs in order: a pass pairing the first stop after each
 * start in one melody, a pass pairing any later stop of the same number in that melody, and a pass
 * pairing across the melodies of a measure by _d-start and _d-end timing. It then calls
 * ReconstructSlurNodesBetweenMeasure once per part. insertSlur places the markers by walking notes
 * and chords. The search_length field, set by ReconstructSlurNodes, bounds both insertSlur and
 * CountNotesInmelody.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

///////////////////////////
///スラーの生成と削除を行う
//////////////////////////
public class SlurProcess {
    private int slur_marker_num = 1; //スラーにつけるマーク

    /////////////////////////////////////////////////////////
    /// 文書内のmelodyからスラーノードを削除する
    /////////////////////////////////////////////////////////
    public void RemoveSlurNodes( Document xmldoc){
        NodeList melodies = xmldoc.getElementsByTagName("melody");
        for( int i=0; i< melodies.getLength(); i++) {
            Node melody = melodies.item(i);
            NodeList slurs = ((Element) melody).getElementsByTagName("slur");
            for (int j = 0; j < slurs.getLength(); j++) {
                Node slur = slurs.item(j);
                // getElementsByTagName returns a live list, so removing a slur shifts the next one
                // into index j; the decrement keeps that slur from being skipped.
                slur.getParentNode().removeChild(slur);
                j--;
            }
        }
    }

    ////////////////////////////////////////////////////////
    /// スラーを再構築する
    /// (1)同じmelody内のstartとstopの組
    /// (2)同じmelody内の残りのstartとstopの組
    /// (3)同じ小節内の別melody間の組
    /// (4)小節をまたぐ組
    ////////////////////////////////////////////////////////
    public void ReconstructSlurNodes( Document xmldoc, exec_paramter parameter) {
        // Only the last digit of slur_reconst counts, e.g. 16 gives 6; 0 makes CountNotesInmelody
        // return -1 for every pair and makes the per-note insertion add nothing.
        search_length = (parameter.slur_reconst) % 10;  // 検索範囲
        // Capacity of st, ed and fl here, and the least size of skip and rm in the per-measure
        // pass: at most this many slurs per melody are tracked.
        int maximum_num = 20;

        // max_num is reused below as the count of start slurs found in the current melody, so st,
        // ed and fl are only read up to that count.
        int max_num = maximum_num;
        int[] st = new int[maximum_num];    //startスラーの位置
        int[] ed = new int[maximum_num];    //終了位置(ref. st)
        int[] fl = new int[maximum_num];    //スラーの種類フラグ
        //同じmelody内に有効なスタートとストップ関係がある場合
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0; pp<parts.getLength(); pp++){
            Element part = (Element)parts.item(pp);
            NodeList measures = part.getElementsByTagName("measure");
            for(int i=0; i< measures.getLength(); i++) {
                Node measure = measures.item(i);

                NodeList melodies = ((Element) measure).getElementsByTagName("melody");
                for (int i1 = 0; i1 < melodies.getLength(); i1++) {
                    Node melody = melodies.item(i1);

                    // A live list of every slur below this melody in document order; st and ed
                    // hold indexes into it, and since insertSlur only adds elements with other
                    // names, those indexes stay valid until the removal loop.
                    NodeList slurs = ((Element) melody).getElementsByTagName("slur");
                    //Slurのマーキング(あとで削除する)
                    max_num = 0;
                    // Records the index of each start slur, the k-th start going to st[k].
                    for (int k = 0; k < slurs.getLength(); k++) {
                        Node slur = slurs.item(k);
                        if (((Element) slur).getAttribute("type").equals("start")) {
                            st[max_num] = k;
                            max_num++;
                        }
                    }
                    //判定のフラグをリセット
                    for(int k=0; k< max_num; k++){
                        fl[k] = 0;
                    }
                    //startと対応するstopの判定
                    for (int k = 0; k < max_num; k++) {
                        Node slur_s = slurs.item(st[k]);
                        String number = ((Element) slur_s).getAttribute("number");
                        String placement = ((Element) slur_s).getAttribute("placement");
                        // The candidate stop is looked for from the slur right after the start; if
                        // the start is the last slur, the loop ends and this start is left for the
                        // next pass.
                        int stop = st[k] + 1;
                        if (stop >= slurs.getLength()) break;
                        Node slur_e = slurs.item(stop);
                        int k1 = 0;
                        // Slurs that share the start's parent are skipped, at most max_num of
                        // them, so the candidate is the first slur under a different parent.
                        while( k1<max_num && slur_s.getParentNode().isSameNode( slur_e.getParentNode())) {
                            stop++;
                            if( stop >= slurs.getLength()) break;
                            slur_e = slurs.item(stop);
                            k1++;
                        }
                        // Only that first candidate is checked: it must be a stop with the same
                        // number attribute, otherwise the start keeps flag 0 and is left for the
                        // second pass.
                        if (((Element) slur_e).getAttribute("type").equals("stop") &&
                                ((Element) slur_e).getAttribute("number").equals(number)) {
                            ed[k] = stop;
                            fl[k] = 1;  //有効であるというマーカー

                            //間の音符数を数える
                            int n_num = CountNotesInmelody(slur_s, slur_e);
                            if (n_num == -1) {
                                fl[k] = 2;  //検索範囲内にstopが見つからない場合
                            }
                            // Grace or grace-slash elements under the base node of either end
                            // switch the pair to the grace rows of the table.
                            Node node = getBaseNode(slur_s);
                            NodeList graces = ((Element) node).getElementsByTagName("grace");
                            NodeList grace_slashes = ((Element) node).getElementsByTagName("grace-slash");
                            node = getBaseNode(slur_e);
                            NodeList graces_e = ((Element) node).getElementsByTagName("grace");
                            NodeList grace_slashes_e = ((Element) node).getElementsByTagName("grace-slash");
                            if (graces.getLength() != 0 || grace_slashes.getLength() != 0 || graces_e.getLength() != 0 || grace_slashes_e.getLength() != 0) {
                                // The compound assignment truncates to int: 1 becomes 3 (3.6), the
                                // per-note grace row, and 2 becomes 7 (7.2), the start/end grace
                                // row.
                                fl[k] *= 3.6;
                            }

                                // The original slurs stay in place here, so st and ed still point
                                // at the right nodes for the removal below.
                                insertSlur(xmldoc, slur_s, slur_e, fl[k]);  // スラーを追加する
                        }
                    }

                    //元のスラーを削除する
                    for (int k = max_num - 1; k >= 0; k--) {
                        if (fl[k] != 0) {
                            Node slur = slurs.item(st[k]);
                            Node slur_e = slurs.item(ed[k]);
                            if (slur_e != null) {
                                slur_e.getParentNode().removeChild(slur_e);  // <stop>をまず削除
                            }
                            Node slur_s = slurs.item(st[k]);
                            slur_s.getParentNode().removeChild(slur_s);
                        }
                    }

                    ///////////////////////////////////////////////////////////////////////////////
                    //// 残りのstartとstopを対応させる
                    ///////////////////////////////////////////////////////////////////////////////
                    for(int k=0; k< slurs.getLength()-1; k++){
                        Node slur = slurs.item(k);
                        if (((Element) slur).getAttribute("type").equals("start")) {
                            String number = ((Element) slur).getAttribute("number");
                            String placement = ((Element) slur).getAttribute("placement");
                            Node slur_st = null;
                            for(int k0 = (k+1); k0<slurs.getLength(); k0++){
                                slur_st = slurs.item(k0);
                                //スタートとストップが対応していた場合
                                if(((Element) slur_st).getAttribute("type").equals("stop") &&
                                        ((Element) slur_st).getAttribute("number").equals(number)) {
                                    break;
                                }
                                slur_st = null;
                            }
                            if( slur_st != null) {
                                insertSlur(xmldoc, slur, slur_st, 4);
                                slur_st.getParentNode().removeChild(slur_st);
                                slur.getParentNode().removeChild(slur);
                                // The start and its later stop are both gone from the live list,
                                // so the next unchecked slur now sits at index k and is examined
                                // on the next round.
                                k--;
                            }
                        }
                    }
                }
            }

            ////////////////////////////////////////////////////////
            //// 小節内の別melody間のスラーペアのマッチング
            ////////////////////////////////////////////////////////
            for(int i=0; i< measures.getLength(); i++) {
                Node measure = measures.item(i);

                // Third pass: the slurs still left anywhere in the measure, across all melodies
                // and hands, paired by timing rather than by position.
                NodeList slurs = ((Element) measure).getElementsByTagName("slur");
                // skip and rm need one entry per slur in the measure, so their size is at least
                // the slur count and at least 20.
                max_num = Math.max(maximum_num, slurs.getLength());
                int k = 0;
                //判定のフラグをリセット
                boolean[] skip = new boolean[max_num];  //スキップフラグ(既にペア済みのスラーを新たなペアに入れないようにする)
                boolean[] rm = new boolean[max_num]; //削除フラグ
                for (k = 0; k < max_num; k++) {
                    rm[k] = false;
                    skip[k] = false;
                }
                for (k = 0; k < max_num; k++) {
                    Node slur_s = null;
                    Node slur_e = null;
                    int dur_s = 0;
                    int dur = 9999;
                    Node node;
                    int k_id = 0;
                    int k_id_e = 0;
                    // Picks the unpaired start whose base node has the smallest _d-start; ties
                    // keep the first in document order because the test is strict, and a value of
                    // 9999 or more is never picked. A missing or non-numeric _d-start makes
                    // parseInt throw NumberFormatException.
                    for (int k0 = 0; k0 < slurs.getLength(); k0++) {
                        Node slur = slurs.item(k0);
                        if (((Element) slur).getAttribute("type").equals("start") && !skip[k0]) {
                            node = getBaseNode(slur); //Slurがついているnoteもしくはchord
                            String S_curdur = ((Element) node).getAttribute("_d-start");
                            int curdur = Integer.parseInt(S_curdur);
                            if (curdur < dur) {
                                dur = curdur;
                                k_id = k0;
                                slur_s = slur;
                            }
                        }
                    }
                    // No unpaired start is left, so pairing in this measure ends.
                    if (slur_s == null) break;
                    skip[k_id] = true;

                    //次に終わりマーカー(開始の終わり以降で最も早いもの)
                    k_id_e = 0;
                    // The stop must begin no earlier than the start's note ends: a start note with
                    // _d-end 480 accepts a same-numbered stop at _d-start 480 but not one at 240,
                    // and among accepted stops the earliest wins.
                    dur_s = Integer.parseInt(((Element) getBaseNode(slurs.item(k_id))).getAttribute("_d-end"));
                    dur = 9999; //リセット
                    String number = ((Element) slur_s).getAttribute("number");
                    String placement = ((Element) slur_s).getAttribute("placement");
                    for (int k0 = 0; k0 < slurs.getLength(); k0++) {
                        Node slur = slurs.item(k0);
                        if (((Element) slur).getAttribute("type").equals("stop") && !skip[k0] &&
                                ((Element) slur).getAttribute("number").equals(number)) {

                            node = getBaseNode(slur); //Slurがついているnoteもしくはchord
                            String S_curdur = ((Element) node).getAttribute("_d-start");
                            int curdur = Integer.parseInt(S_curdur);
                            if (curdur >= dur_s && curdur < dur) {
                                dur = curdur;
                                k_id_e = k0;
                                slur_e = slur;
                            }
                        }
                    }
                    // A start with no matching stop ends pairing for the whole measure; that start
                    // is marked in skip but not in rm, so it stays in the document.
                    if (slur_e == null) break;
                    // Removal waits until all pairs are found, because removing now would shift
                    // the indexes that skip and rm refer to.
                    rm[k_id] = true;         //あとでスラー置き換えした後に, 削除
                    rm[k_id_e] = true;
                    skip[k_id_e] = true;    //このペアは使用済み

                    //手別判定を行う
                    if (getHandName(slur_s).equals(getHandName(slur_e))) {
                        this.insertSlur(xmldoc, slur_s, slur_e, 5);
                    } else {
                        this.insertSlur(xmldoc, slur_s, slur_e, 6);
                    }
                }
                //スラーを削除する
                for (k = slurs.getLength() - 1; k >= 0; k--) {
                    Node slur = slurs.item(k);
                    if (rm[k]) {
                        slur.getParentNode().removeChild(slur);
                    }
                }
            }
        }//for(parts)
        // The cross-measure pass runs only after every part has been through the in-measure
        // passes, so it sees just the slurs those passes left.
        for(int i=0; i< parts.getLength(); i++) {
            Node part = parts.item(i);
            ReconstructSlurNodesBetweenMeasure( part, parameter, xmldoc);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // 小節間スラーを再構築する(複数小節につながっているとき)
    //////////////////////////////////////////////////////////////////////////////
    public void ReconstructSlurNodesBetweenMeasure(Node part, exec_paramter parameter, Document xmldoc){

        // Works on every slur left in the part in document order, so a pair may span measures; sk
        // marks both ends of each pair for removal at the end.
        NodeList slurs = ((Element)part).getElementsByTagName("slur");
        boolean[] rm = new boolean[slurs.getLength()];
        boolean[] sk = new boolean[slurs.getLength()];
        for(int j=0; j<slurs.getLength(); j++) {
            sk[j] = false;
            rm[j] = false;
        }
        for(int j=0; j<slurs.getLength(); j++) {
            Node slur_s = slurs.item(j);
            //開始スラーのみ
            if(((Element) slur_s).getAttribute("type").equals("stop")){
                continue;
            }
            String number = ((Element) slur_s).getAttribute("number");
            String placement = ((Element) slur_s).getAttribute("placement");
            Node slur = null;
            int k0;
            // Looks only at the next slur_inter_measure slurs: with 2, the start at index 5 may
            // pair with index 6 or 7, and the first unpaired stop with the same number is taken.
            for(k0 = j+1; k0 < (j+parameter.slur_inter_measure +1) && k0 < slurs.getLength(); k0++){
                slur = slurs.item(k0);
                //スタートとストップが対応していた場合
                if(((Element) slur).getAttribute("type").equals("stop") && !sk[k0] &&
                        ((Element) slur).getAttribute("number").equals(number)) {
                    sk[k0] = true; //削除は後ほど
                    sk[j] = true;
                    break;
                }
            }
            //対応するstopが無い場合
            if(k0 == j+parameter.slur_inter_measure+1 || k0 >= slurs.getLength()){
                continue;
            }
            //同じ手であることを確認する
            if(getHandName(slur).equals(getHandName(slur_s))){
                if(getMelodyNumber(slur).equals(getMelodyNumber(slur_s))){
                    insertSlur(xmldoc, slur_s, slur, 4);
                }else{
                    this.insertSlur(xmldoc, slur_s, slur, 5);
                }
            }else{
                this.insertSlur(xmldoc, slur_s, slur, 6);
            }
        }
        // Removal runs backwards over the live list after all pairing, so the indexes used while
        // pairing stay valid.
        for(int j=slurs.getLength()-1; j>=0; j--) {
            Node slur_s = slurs.item(j);
            if(sk[j]) {
                slur_s.getParentNode().removeChild(slur_s);
            }
        }
    }

    ///////////////////////////////
    /// melody NumAchordを取得する
    ///////////////////////////////
    private String getMelodyNumber(Node slur){
        // Looks at the parent and up to five further ancestors; if none is a melody, the loop ends
        // with i equal to num and an empty string is returned.
        int num = 6;
        Node cur = slur.getParentNode();
        int i;
        for(i=0; i< num; i++){
            if( cur.getNodeName().equals("melody")){
                break;
            }
            cur = cur.getParentNode();
        }
        if( i == num ){
            return "";
        }
        String NumAchord = ((Element)cur).getAttribute("NumAchord");
        return NumAchord;
    }

    ////////////////////////////////////////////////
    /// 指定されたスラーのmeasure番号を取得する
    ////////////////////////////////////////////////
    public String getMeasureNumber(Node slur){
        // Same bounded walk as getMelodyNumber, returning the number attribute of the nearest
        // measure or an empty string.
        int num = 6;
        Node cur = slur.getParentNode();
        int i;
        for(i=0; i< num; i++){
            if( cur.getNodeName().equals("measure")){
                break;
            }
            cur = cur.getParentNode();
        }
        if( i == num ){
            return "";
        }
        String measure_number = ((Element)cur).getAttribute("number");
        return measure_number;
    }

    ////////////////////////////////////////////////////////
    ///指定されたスラーの手を取得する(親をたどって6段まで)
    ///////////////////////////////////////////////////////
    public String getHandName(Node slur){
        // Returns the _staff attribute of the nearest hand ancestor within the same six levels, or
        // an empty string; callers compare these strings to decide whether two slurs are in one
        // hand.
        int num = 6;
        Node cur = slur.getParentNode();
        for(int i=0; i< num; i++){
            if( cur.getNodeName().equals("hand")){
                String s = ((Element)cur).getAttribute("_staff");
                return s;
            }
            cur = cur.getParentNode();
        }
        return "";
    }

    //////////////////////////////////////////////////////////
    ////指定されたタッグの声部を取得する
    ////////////////////////////////////////////////////////
    public String getVoiceNumber( Node slur){
        // Returns the _voice attribute of the nearest melody ancestor within six levels, or an
        // empty string; insertSlur copies it onto markers of kinds 5 and 6.
        int num=6;
        Node cur = slur.getParentNode();
        for(int i=0; i<num; i++){
            if( cur.getNodeName().equals("melody")) {
                String s = ((Element) cur).getAttribute("_voice");
                return s;
            }
            cur = cur.getParentNode();
        }
        return "";
    }

    ///////////////////////////////////////////////////////////////////////
    ///スラーの種類(fl-1)ごとの {開始, 終了} の {要素名, 種類, _b-code}
    ///////////////////////////////////////////////////////////////////////
    String[][][] SlurInMelody = {
            {{"slur-next","melody","11"},{"slur-next","melody","11"}},
            {{"slur-start","melody","1111"},{"slur-end","melody","11"}},
            {{"slur-next","grace","0611"},{"slur-next","grace","0611"}},
            //4
            {{"slur-start-p","phrase","0630"},{"slur-end-p","phrase","0360"}},
            {{"slur-start","hand","071111"},{"slur-end","hand","0711"}},
            {{"slur-start","measure","021111"},{"slur-end","measure","0211"}},
            {{"slur-start","grace","061111"},{"slur-end","grace","0611"}}
    };

    //////////////////////////////////////////////////////////////////////////////////
    /// 与えた開始と終了のスラーから新しいスラー要素を挿入する
    /// fl=1,3 の場合は間の各音符に, それ以外は開始と終了に挿入する
    //////////////////////////////////////////////////////////////////////////////////
    private void insertSlur(Document xmldoc, Node slur_s, Node slur_e, int fl){
        // fl indexes SlurInMelody at fl-1, whose rows give for the start and the end an element
        // name, a type value and a _b-code value: kinds 1 and 3 are per-note rows, 2 and 4 to 7
        // start/end rows, and 0 (an unmatched pair) adds nothing.
        if( fl < 1 ) return;

        Node node_s = getBaseNode(slur_s);
        // Kinds 1 and 3 take the next branch: one marker on each note or chord from the start's
        // base node up to but excluding the end's, at most search_length of them. With a start on
        // A and an end on C with B between, A is marked, the walk moves to B, B is marked, the
        // walk reaches C and stops: two markers.
        Node node_e = getBaseNode(slur_e);

        //間の各音符にスラーを付ける
        if (fl != 2 && fl <= 3) {
                //次の音符に移動しながらsearch_length回まで挿入する
                for (int i = 0; i < search_length; i++) {
                    if (node_s.isSameNode(node_e)) {
                        break;
                    }
                    // In this branch the table's second column goes into type, whereas the
                    // start/end branch writes it to _type-s; number comes from the start slur and
                    // is set only when not empty.
                    Node nslur = xmldoc.createElement(SlurInMelody[fl - 1][0][0]);
                    ((Element) nslur).setAttribute("type", SlurInMelody[fl - 1][0][1]);
                    ((Element) nslur).setAttribute("_b-code", SlurInMelody[fl - 1][0][2]);
                    String number =  ((Element) slur_s).getAttribute("number");
                    if ( !number.equals("")) {
                        ((Element) nslur).setAttribute("number", number);
                    }
                    // On a chord the marker goes into the last note child, searching back through
                    // at most 10 children.
                    if (node_s.getNodeName().equals("chord")) {
                        Node node_c = node_s.getLastChild();
                        int j = 0;
                        while ((j < 10) && (!node_c.getNodeName().equals("note"))) {
                            if (node_c == null) {
                                node_s.appendChild(nslur);
                                break;
                            }
                            node_c = node_c.getPreviousSibling();
                            j++;
                        }
                        if (node_c != null) {
                            node_c.appendChild(nslur);  //複数音符が入っている場合は, 最後に入れる
                        }
                    } else {
                        node_s.appendChild(nslur);
                    }
                    //次の音符に移動する
                    for (int i0 = 0; i0 < search_length; i0++) {
                        // Moves on to the next note or chord; when the walk finds none, insertion
                        // ends and no further markers are added.
                        node_s = getNextNodeInMelody(node_s);
                        if( node_s == null) return;
                        String name_node = node_s.getNodeName();
                        if (name_node.equals("note") || name_node.equals("chord")) {
                            break;
                        }
                    }
                }
            // The per-note kinds never reach the start/end marker code below.
            return;  //以降の処理はスキップする
        }

        //開始と終了のスラー要素をそれぞれ挿入する
        Node nslur_s = xmldoc.createElement(SlurInMelody[fl-1][0][0]);
        ((Element)nslur_s).setAttribute("_type-s", SlurInMelody[fl-1][0][1]);
        ((Element)nslur_s).setAttribute("_b-code", SlurInMelody[fl-1][0][2]);
        // Start/end kinds create two markers, each from its own row of the table, and each takes
        // the number of its own original slur when that is not empty.
        Node nslur_e = xmldoc.createElement(SlurInMelody[fl-1][1][0]);
        ((Element)nslur_e).setAttribute("_type-s", SlurInMelody[fl-1][1][1]);
        ((Element)nslur_e).setAttribute("_b-code", SlurInMelody[fl-1][1][2]);
        String number =  ((Element) slur_s).getAttribute("number");
        if ( !number.equals("")) { ((Element) nslur_s).setAttribute("number", number); }
        number = ((Element) slur_e).getAttribute("number");
        if ( !number.equals("")){  ((Element) nslur_e).setAttribute("number", number); }

        // Each marker records the voice at the other end, and for kind 6 also the hand, so either
        // marker names where the slur continues.
        if (fl == 6){
            ((Element) nslur_s).setAttribute("_voice", this.getVoiceNumber(slur_e));     //相手側の声部を付加
            ((Element) nslur_s).setAttribute("_hand", this.getHandName(slur_e));        //相手側の手を付加
            ((Element) nslur_e).setAttribute("_voice", this.getVoiceNumber(slur_s));
            ((Element) nslur_e).setAttribute("_hand", this.getHandName(slur_s));
        } else if(fl == 5){
            ((Element) nslur_s).setAttribute("_voice", this.getVoiceNumber(slur_e));     //相手側の声部を付加
            ((Element) nslur_e).setAttribute("_voice", this.getVoiceNumber(slur_s));
        }

        // On a chord the start marker goes into its last note child for most kinds and into its
        // first note child for kind 4, each search looking at most 10 children; if none is found
        // it is appended to the chord itself.
        if( node_s.getNodeName().equals("chord")){
            if( fl != 4 ) {
                Node node_c = node_s.getLastChild();
                int j;
                for (j = 0; j < 10; j++) {
                    if (node_c.getNodeName().equals("note")){break;}
                    if (node_c == null) {
                        j = 10;
                        break;
                    }
                    node_c = node_c.getPreviousSibling();
                }
                if (j != 10) {
                    node_c.appendChild(nslur_s);
                } else {
                    node_s.appendChild(nslur_s);
                }
            }else{
                Node node_c = node_s.getFirstChild();
                int j;
                for ( j = 0; j < 10; j++) {
                    if (node_c.getNodeName().equals("note")){break;}
                    if (node_c == null) {
                        j = 10;
                        break;
                    }
                    node_c = node_c.getNextSibling();
                }
                if (j != 10) {
                    node_c.appendChild(nslur_s);
                } else {
                    node_s.appendChild(nslur_s);
                }
            }
        }else{
            node_s.appendChild(nslur_s);
        }

        //最後のスラーに対応するタグを追加する
        if( fl != 4 ) {
            // For every kind but 4 the end marker goes on the note or chord before the stop's base
            // node in the melody, when one is found; kind 4 uses the stop's own base node.
            Node node_t = getPreviousNodeInMelody(node_e);
            if( node_t != null )  node_e = node_t;  //chord, noteがあるとき, それを使う
        }
        // On a chord the end marker goes into the last note child, searching back through at most
        // 10 children.
        if( node_e.getNodeName().equals("chord")){
            Node node_c = node_e.getLastChild();
            int j=0;
            while( ( j<10 ) && (!node_c.getNodeName().equals("note"))){
                if (node_c == null){ node_e.appendChild(nslur_e); return;}
                node_c = node_c.getPreviousSibling();
                j++;
            }
            node_c.appendChild( nslur_e);
        }else{
            node_e.appendChild( nslur_e);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    /// 2つのスラーの間に入っている"melody"内のノードを検索する
    ////////////////////////////////////////////////////////////////////////
    int search_length = 6;         //検索する範囲
    /**
     * Counts notes from the start's base node to the end's, both included, in at most
     * search_length-1 steps: an end on the very next note gives 2, and with search_length 6 the
     * end must lie within 5 steps, else -1.
     */
    public int CountNotesInmelody(Node slur_s, Node slur_e){
        Node current = getBaseNode(slur_s);
        Node end = getBaseNode(slur_e);
        int num = 0;
        for(int i=0; i<search_length-1; i++){
            current = getNextNodeInMelody(current);
            num++;
            if( current == null) return -1; //見つからない
            if( current.isSameNode(end)) return num+1;
        }
        return -1;
    }

    ////////////////////////////////////////////////////////////////////////
    //スラーの親がchordの場合はそれを, 親の親がchordの場合はそれを,
    //それ以外は親をそのまま返す
    ////////////////////////////////////////////////////////////////////////
    public Node getBaseNode( Node node_slur){
        // The base node is the slur's parent when that is a chord, its grandparent when that is a
        // chord, and its parent otherwise.
        Node node;
        node = node_slur.getParentNode();
        if( node.getNodeName().equals("chord")) return node;
        if( !node.getParentNode().getNodeName().equals("chord")) return node;
        return node.getParentNode();
    }

    ////////////////////////////////////////////////////////////////////////
    /// melody内の次の音符(noteまたはchord)を取得する
    /// 見つからない場合はnullが返ってくる
    ////////////////////////////////////////////////////////////////////////
    public Node getNextNodeInMelody(Node cur_node){
        // Examines up to 10 nodes and returns the first that is a note or chord; returns null when
        // the walk runs out or the limit is reached.
        Node node = getNextNodeInMelody_sub( cur_node);

        Document document = cur_node.getOwnerDocument();

        // 全体の制限回数を設定する
        for( int i=0; i<10; i++) {
            if( node == null) return node;

            String name = node.getNodeName();
            if( name.equals("note") || name.equals("chord")){
                return node;
            }

            node = getNextNodeInMelody_sub(node);
        }
        return null;
    }
    /////////////////////////////////////////////////////////////////////////
    /// #textを飛ばして次のノードを取得する
    ////////////////////////////////////////////////////////////////////////
    private Node getNextNodeInMelody_sub(Node cur_node){
        // Takes the next sibling after skipping at most 10 text nodes; with none, it moves to the
        // parent's next sibling, which lets the walk leave a chord or other wrapper, and unlike
        // the backward walk it has no melody check.
        Node next_node = null;
        try {
            next_node = cur_node.getNextSibling();
            int j = 0;
            while ((j < 10) && (next_node != null) && (next_node.getNodeName().equals("#text"))) {
                next_node = next_node.getNextSibling();
                j++;
            }
            //兄弟が無ければ親の次の兄弟へ移動する
            if (next_node == null) {
                next_node = cur_node.getParentNode().getNextSibling();
            }
            //#textをとばす
            j = 0;
            while ((j < 10) && next_node.getNodeName().equals("#text")) {
                next_node = next_node.getNextSibling();
                j++;
            }
        } catch (NullPointerException e){
            //一番最後の値ならNULLがかえってくる
            //do nothing
        }
        // A NullPointerException from a missing parent or a missing next node is caught above, so
        // null here means no next node was found.
        return next_node;
    }

    //////////////////////////////////////////////////////////////////////
    /// melody内の前の音符(noteまたはchord)を取得する
    /////////////////////////////////////////////////////////////////////
    private Node getPreviousNodeInMelody(Node cur_node){
        Document document = cur_node.getOwnerDocument();
        // Mirror of getNextNodeInMelody, examining up to 10 nodes backwards and returning the
        // first note or chord, or null.
        Node node = getPreviousNodeInMelody_sub( cur_node);
        // 全体の制限回数を設定する
        for( int i=0; i<10; i++){
            if( node == null) return null;

            String name = node.getNodeName();
            if( name.equals("note") || name.equals("chord")){
                return node;
            }
            node = getPreviousNodeInMelody_sub( node);
        }
        return null;
    }
    private Node getPreviousNodeInMelody_sub(Node cur_node){
        Node next_node = cur_node.getPreviousSibling();
        int j=0;
        while( (j<10) && (next_node != null) && (next_node.getNodeName().equals("#text"))){
            next_node = next_node.getPreviousSibling();
            j++;
        }
        if( next_node == null){
            Node pnode = cur_node.getParentNode();
            // At the first child of a melody the backward walk stops with null rather than
            // entering the previous melody; inside a wrapper it continues from the wrapper's
            // previous sibling.
            if( pnode.getNodeName().equals("melody")) return null; //melodyの場合は, melody超え防止
            next_node = pnode.getPreviousSibling();
        }
        if( next_node == null) { return cur_node; }
        if( next_node == null){ return null; }

        j=0;
        String name = next_node.getNodeName();
        while( (j<10) && (name.equals("#text"))){
            next_node = next_node.getPreviousSibling();
            if( next_node == null) return null;
            name = next_node.getNodeName();
            j++;
        }
        return next_node;
    }
}
