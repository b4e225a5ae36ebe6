/*
 * Copies zero-length measure elements into both hands of each measure. For every part and measure,
 * getBarlineSFromMeasure first pulls into a temporary tmp-barlines element each melody child under
 * righthand or lefthand whose _d-start equals its _d-end and whose name is listed in column 0 of
 * dic.zisho_copy_to_hands. alinBarlineAndRelatedElements then puts each pulled element at the
 * front of the first melody when its _d-start is "0", otherwise at the end of the last melody. A
 * copy goes to the right hand and the original to the left. The dictionary is one static instance
 * shared by the class.
 */
package ElvaVo;

import JaldeLia.OctalDictionary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

////////////////////////////
/// (両手のcsetに該当した)
/// この情報を左右の手のMelodyへ広げ, 情報を複製する
////////////////////////////
class StructureCopyToHandsElement{

    ////////////////////////////
    /// 辞書を使う準備
    ////////////////////////////
    static OctalDictionary dic = new OctalDictionary();

    ////////////////////////////////////////////////////////////////////////////
    /// 長さが0で辞書に載っている要素を, measureからtmp_elementsへ移す
    ////////////////////////////////////////////////////////////////////////////
    private int  getBarlineSFromMeasure(Node tmp_elements, Node measure){

        // Only direct children of the measure named righthand or lefthand are searched; inside
        // them every melody at any depth is scanned.
        NodeList hands = measure.getChildNodes();   //lefthand or righthand
        int num=0;
        for(int m=0; m<hands.getLength(); m++){
            Node hand = hands.item(m);
            if(hand == null) continue;
            String hand_name = hand.getNodeName();
            if( hand_name.equals("#text")) continue;
            if( hand_name.equals("righthand") || hand_name.equals("lefthand")){
                NodeList melodys = ((Element)hand).getElementsByTagName("melody");
                for( int h=0; h<melodys.getLength(); h++){
                    Node melody = melodys.item(h);
                    NodeList nodes = melody.getChildNodes();
                    for( int n=0; n<nodes.getLength(); n++){
                        Node node = nodes.item(n);
                        if( node == null) continue;
                        String node_name = node.getNodeName();
                        if( node_name.equals("#text")) continue;
                        //それぞれの要素で判別する
                        String ds = ((Element)node).getAttribute("_d-start");
                        String de = ((Element)node).getAttribute("_d-end");
                        // Only zero-length elements, whose _d-start and _d-end strings are equal,
                        // are candidates for the move.
                        if( ds.equals( de)){
                            for(int s=0; s<dic.zisho_copy_to_hands.length; s++){
                                String barlines = dic.zisho_copy_to_hands[s][0];
                                if( barlines.equals(node_name)) { //対象の要素名と一致するとき
                                    // Moving the node out shrinks the melody's live child list, so
                                    // n is decremented to examine the node that slid into this
                                    // position; appending to the temporary element keeps pulled
                                    // elements in document order.
                                    node.getParentNode().removeChild(node);
                                    tmp_elements.appendChild( node);
                                    num++;
                                    n--;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The count lets the caller skip measures where nothing was pulled.
        return num;
    }

    ////////////////////////////////////////////////////////////////////////////
    ////各小節の両手に小節線タグを挿入する
    ////////////////////////////////////////////////////////////////////////////
    public void alinBarlineAndRelatedElements( Document xmldoc, exec_paramter pa){
        NodeList measures;
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp=0; pp<parts.getLength(); pp++) {
            Element part = (Element)parts.item(pp);
            measures = part.getElementsByTagName("measure");

            for (int i = 0; i < measures.getLength(); i++) {
                Node measure = measures.item(i);

                //仮の小節線処理の置き場を作る
                Node barlineS = xmldoc.createElement("tmp-barlines");
                //まず指定されたMeasureのなかで, 小節線要素を探す  in tmp_barlines
                int num = this.getBarlineSFromMeasure(barlineS, measure);

                if( num == 0){
                    continue;   //何もない場合
                }

                //小節線(要素)を分割する
                NodeList barlines = barlineS.getChildNodes();
                if(barlines.getLength() == 0) continue; //処理するものがない
                Node rFirst = null;
                Node rLast  = null;
                Node lFirst = null;
                Node lLast  = null;
                Node rFirstMelody = null;
                Node lFirstMelody = null;
                ////////////////////
                /// 右手と左手の端を取得する(ダミーの場合はnullとする)
                ////////////////////
                NodeList r_hands = ((Element)measure).getElementsByTagName("righthand");
                // Only the first righthand and first lefthand of the measure are used; a hand
                // whose type is dummy leaves its ends null and receives nothing.
                Node r_hand = r_hands.item(0);
                if( !((Element)r_hand).getAttribute("type").equals("dummy") ) {
                    NodeList r_melodys = ((Element) r_hand).getElementsByTagName("melody");
                    int num_m = r_melodys.getLength();
                    // Ends are taken before any insertion. A first melody with no children
                    // gives a null rFirst, and insertion then appends to that melody.
                    rFirstMelody = r_melodys.item(0);
                    rFirst = rFirstMelody.getFirstChild();
                    // rLast is the last melody element itself, so end elements become its last
                    // children.
                    rLast = r_melodys.item(num_m - 1);
                }
                NodeList l_hands = ((Element)measure).getElementsByTagName("lefthand");
                Node l_hand = l_hands.item(0);
                if( !((Element)l_hand).getAttribute("type").equals("dummy") ) {
                    NodeList l_melodys = ((Element) l_hand).getElementsByTagName("melody");
                    int num_m = l_melodys.getLength();
                    lFirstMelody = l_melodys.item(0);
                    lFirst = lFirstMelody.getFirstChild();
                    lLast = l_melodys.item(num_m - 1);
                }
                ////////////////////////////
                /// 配置する
                ////////////////////////////
                for( int bb=0; bb<barlines.getLength(); bb++){
                    Node elm = barlines.item(bb);
                    if( elm == null) continue;
                    String elm_name = elm.getNodeName();
                    if( elm_name.equals("#text")) continue;
                    String ds = ((Element)elm).getAttribute("_d-start");
                    //先頭に追加するかしないか判断する
                    if( ds.equals("0")) {
                        // Every front element is inserted before the same rFirst, so several of
                        // them keep their pulled order: A then B end up as A, B, old first child.
                        if( rFirstMelody != null) rFirstMelody.insertBefore(elm.cloneNode(true), rFirst);
                        if( lFirstMelody != null) {
                            // The original moves from tmp-barlines into the left hand, removing it
                            // from the live barlines list, so bb is decremented; with a dummy left
                            // hand nothing moves and the loop simply advances.
                            lFirstMelody.insertBefore(elm, lFirst);
                            bb--;
                        }
                    }else{  //最後に追加する
                        // The right hand gets a deep copy, so each element ends up once in each
                        // hand.
                        if( rLast != null) rLast.appendChild( elm.cloneNode(true));
                        if( lLast != null) {
                            lLast.appendChild(elm);
                            bb--;
                        }
                    }
                }
            }
        }
    }
}
