/*
 * Rolls offset values in a MusicXML DOM into note positions, editing the document in place.
 * replace starts at the root, and proc_for_each_hand walks part, measure and hand descendants.
 * proc_for_each_direction then handles each hand. For each direction holding an offset,
 * separate_sound moves its sound child, given a copy of the offset, into a new direction right
 * after it. Then replace_offset moves each offset's enclosing element across following or
 * preceding notes by their summed durations and rewrites the offset to the remainder. i_part and
 * i_measure carry the current position so warnings can name it, and every method below replace
 * catches its own errors and sets SystemCode.ExecCode to 1.
 */
package TorteVo;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Offset{
	private Document doc ;
	private PrintWriter ppw ;
	/**
	 * Id of the part and number of the measure being walked, updated by proc_for_each_hand and
	 * only read when building warning messages.
	 */
	private String i_part ;
	private String i_measure ;

	// コンストラクタ
	public Offset( Document x, PrintWriter pw ){
		// doc is both searched and used to create new direction elements; the position fields
		// start empty, so a warning raised before the first part shows blank values.
		doc   = x ;
		ppw   = pw ;
		i_part    = "" ;
		i_measure = "" ;
	}
/****************************************************************************************************
    関数名　  主処理
    引数               なし
    戻り値      なし
    機能                offset要素の処理　（　各handノード内のoffset要素を検出し、値と配置を調整する）
*****************************************************************************************************/
	void replace(){
		Node root = doc.getDocumentElement();
		
		proc_for_each_hand( root );
	}
/****************************************************************************************************
    関数名　 proc_for_each_hand
    引数                Node(rootノード)
    戻り値      なし
    機能                handノードでの各offset処理 (handノードを子孫に持つmeasureノードを取得し、各handノードに対して
                    　　direction proccessing を行う)
*****************************************************************************************************/
	void proc_for_each_hand( Node root ){
		NodeList parts, measures, hands ;
		
		// The catch sits outside all three loops, so one failure here skips every remaining part
		// and measure; failures inside a hand are caught in proc_for_each_direction and the
		// methods it calls, and do not reach this handler.
		try{
            // part 要素を取り出す 
            parts = ((Element)root).getElementsByTagName( "part" );
            for( int iii=0 ; iii < parts.getLength() ; iii++ ){
                // part の id を i_part に保持
            	i_part = ((Element)parts.item(iii)).getAttribute("id");
            	
	            // measure要素オブジェクトの取得 
	            measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
	
	            for( int ii=0 ; ii < measures.getLength() ; ii++ ){
	            	// measure の number を i_measure に保持
            		i_measure = ((Element)measures.item(ii)).getAttribute("number");
            		
	                // handノードを取得
	                hands = ((Element)measures.item(ii)).getElementsByTagName("hand") ;
	                // hand elements are found at any depth below the measure, and each is
	                // processed in document order.
	                for( int i=0; i < hands.getLength() ; i++ ){
	                	// 該当ノードに対しdirectionノードを処理する
	                    proc_for_each_direction( hands.item(i) );
	                }
                }
            }
        }catch(Exception e){
        	ErrorMessage.putMessage("W00001", 24, "Part No.",i_part, "Measure No.",i_measure);
			SystemCode.ExecCode=1;
        }
	}
/****************************************************************************************************
    関数名　  proc_for_each_direction
    引数                Node(handノード)
    戻り値      なし
    機能                directionノードでの各offset処理 (handノードを子孫に持つdirectionノードを取得し、処理を行う
****************************************************************************************************/
	void proc_for_each_direction( Node hand ){
		NodeList offset, directions, offsets ;
		int i = 0 ;
		
		try{
            // 配列にコピーする
            directions = ((Element)hand).getElementsByTagName("direction") ;
            // The live NodeList is copied because separate_sound inserts new direction elements
            // into the hand, which would change the list while it is being walked.
            Node[] direction_array = new Node[directions.getLength()] ;
            for( i = 0 ; i < directions.getLength() ; i++ ){
                direction_array[i] = directions.item(i);
            }
            
            // direction 内の ofset を sound 要素に付与する
            for( i = 0 ; i < direction_array.length ; i++ ){
                // offset ノードの取得
                offset = ((Element)direction_array[i]).getElementsByTagName("offset") ;
                // Only the first offset found under a direction is handed to separate_sound.
                if( offset.getLength() != 0 ){
                    // sound要素に付与する
                    separate_sound(direction_array[i],offset.item(0));
                    
                }
            }
            // offset を取得して、親（または祖父）ノードを転がす
            offsets = ((Element)hand).getElementsByTagName("offset");
            Node[] offset_array = new Node[offsets.getLength()] ;
            for( i = 0 ; i < offsets.getLength() ; i++ ){
                // offset ノードオブジェクトへのリファレンスを配列に保持する
                offset_array[i] = offsets.item(i);
            }
            for( i = 0 ; i < offset_array.length ; i++ ){
                // When the grandparent is hand, the offset's parent (such as a direction directly
                // under hand) is moved; one level deeper, such as an offset inside sound inside a
                // new direction, the grandparent is moved; any other offset is left alone.
                if( offset_array[i].getParentNode().getParentNode().getNodeName().equals("hand") ){
                    replace_offset( offset_array[i], offset_array[i].getParentNode() );
                }else if(offset_array[i].getParentNode().getParentNode().getParentNode().getNodeName().equals("hand"))
                	replace_offset( offset_array[i], offset_array[i].getParentNode().getParentNode() );
            }
        }catch(Exception e){
		    ErrorMessage.putMessage("W00001", 25, "Part No.",i_part, "Measure No.",i_measure);
			SystemCode.ExecCode=1;
    	}
	}
/****************************************************************************************************
    関数名　 separate_sound
    引数                Node(directionノード),Node( 該当のoffsetノード（親がdirection or noteのどちらの場合も想定））
    戻り値      なし
    機能                 転がすdirectionノードが存在する場合、directionノード直下のsound要素にofsetノードを付与する
*****************************************************************************************************/
	void separate_sound( Node direction, Node offset ){
		boolean sound ;
		boolean direction_type ;
		Node dir_child ;
		Node sound_node = null ;
		NodeList dir_children ;
		int i ;

        try{
            // 転がすdirectionが存在する場合、direction要素直下のsound要素にofsetを付与する
            sound  = false ;
            direction_type = false ;
            // child node を取り出す
            dir_children = direction.getChildNodes();
            // Only direct children are scanned; when several sound children exist, the last one is
            // used.
            for( i=0 ; i < dir_children.getLength() ; i++ ){
                dir_child = dir_children.item(i) ;
                // direction ノードの中に sound ノードを検索
                if( dir_child.getNodeName().equals("sound")){
                    sound = true ;
                    // sound ノードへのリファレンスを保持
                    sound_node = dir_child ;
                }
                // direction-type ノードを検索
                if( dir_child.getNodeName().equals("direction-type")){ direction_type = true ; }
            }
            if( sound ){
                // A sound that already holds an offset gets no second copy, but it is still moved
                // below.
                if(((Element)sound_node).getElementsByTagName("offset").getLength() == 0){
                    // sound_node の子どもとして offset の clone を追加
                    sound_node.appendChild(offset.cloneNode(true));
                }
                // sound 要素だけを持つ direction タグ を作成する
                direction_type = true ;
                if( direction_type ){
                    // direction タグ を作成する
                    Node new_direction = doc.createElement("direction");
                    // Placed directly after the original; when the original is the last child, the
                    // null next sibling makes insertBefore append it.
                    direction.getParentNode().insertBefore(new_direction,direction.getNextSibling());
                    // sound要素を元のdirectionノードから新しいdirectionノードへ移す
                    new_direction.appendChild(sound_node);
                }
            }
        }catch(Exception e){
		    ErrorMessage.putMessage("W00001", 26, "Part No.",i_part, "Measure No.",i_measure);
			SystemCode.ExecCode=1;
    	}
	}
/****************************************************************************************************
    関数名　  replace_offset
    引数                Node(各offsetノード), Node( offsetノードの親 )
    戻り値      なし
    機能        offsetがある場合、そのoffsetが付与されたxmlデータのduration分を、次の配置されたxmlから探し出し、
                    offset付きxmlの位置から同じ値分減算し、転がし留め置く処理
****************************************************************************************************/
	void replace_offset( Node offset, Node parent ){
		// pre_note is the node the parent is finally inserted before, counted_note the last note
		// whose duration was added, and kept_note, in the backward walk, the note counted one step
		// earlier.
		Node pre_note = null ;
		Node note = null ;
		Node counted_note = null ;
		Node kept_note = null ;
		Node duration ;
		int offset_value ;
	    // sum_durationは次にdurationがくる位置の計算
	    // last_duration_valueは、offsetの値がdurationの合計より小さい場合に差し戻すための、一つ前のdurationの値。
		int sum_duration = 0 ;
		int last_duration_value = 0;

		try{
            // durations の計算
            offset_value = Integer.parseInt(offset.getFirstChild().getNodeValue());
            if( offset_value > 0 ){
                // 右に持っていく転がる仮の配置までたどり着いているとき
                if(parent.getNextSibling() != null && parent.getNextSibling() != null){
                    note = parent ;
                    // The loop runs while the sum does not exceed the offset, so a sum equal to it
                    // still counts one more note; each pass starts at the sibling after the last
                    // counted note and records it in pre_note.
                    while(offset_value >= sum_duration){
                        pre_note = note ;
                        // duration を探す
                        // ①noteノードである
                        // ②このノードがchordノードとして無い
                        while( !note.getNodeName().equals("note")
                                || ((Element)note).getElementsByTagName("chord").getLength() != 0) {
                            if(note.getNextSibling() != null){
                                note = note.getNextSibling();
                            }else{
                                note = null;
                                break;
                            }
                        }
                        if(note != null){
                            counted_note = note ;
                            // A note without a duration still becomes counted_note but adds
                            // nothing to the sum.
                            duration = ((Element)note).getElementsByTagName("duration").item(0);
                            if(duration != null){
                            	last_duration_value = Integer.parseInt(duration.getFirstChild().getNodeValue());
                                sum_duration += last_duration_value ;
                            }
                            // 次の小節のnoteまで来ているとき
                            if(note.getNextSibling()==null){
                            	break;
                            }else{
                                note = note.getNextSibling();
                                continue;
                            }
                        }
                        if(note == null)break;
                    }
                    // Only when the sum reached the offset is the last duration given back; if
                    // siblings ran out first, the whole sum is subtracted and the parent goes
                    // after the last counted note. Example: offset 3 followed by notes of 2, 2, 2
                    // sums to 4, drops back to 2, becomes 1, and the parent goes in front of the
                    // second note. Offset 4 becomes 0 in front of the third note.
                    if( offset_value <= sum_duration ){
                        sum_duration = sum_duration - last_duration_value ;
                    }else if( counted_note != null ){
                        // Example: offset 5 followed only by notes of 2 and 2 sums to 4, the
                        // parent is appended after the second note, the offset becomes 1, and
                        // clearing pre_note prevents a second move.
                        parent.getParentNode().insertBefore(parent, counted_note.getNextSibling());
                        pre_note = null ;
                    }
                    // offsetのテキストノード(値)を設定
                    offset.getFirstChild().setNodeValue(String.valueOf(offset_value-sum_duration));
                }
            }else if( offset_value < 0 ){
                //左に持っていく転がる仮の配置のとたどり着いているとき
                if( parent.getPreviousSibling() != null && parent.getPreviousSibling() != null ){
                    note = parent ;
                    // Mirrors the forward walk using previous siblings, comparing against the
                    // offset's absolute value.
                    while( Math.abs(offset_value) >= sum_duration ){
                        pre_note = note ;
                        // duration を探す
                        /*　  1.noteノードである
                          * 　2.このノードがchordノードとして無い
                         */
                        while( !note.getNodeName().equals("note")
                                || ((Element)note).getElementsByTagName("chord").getLength() != 0 ) {
                            if(note.getPreviousSibling() != null){
                                note = note.getPreviousSibling();
                            }else{
                                note = null;
                                break;
                            }
                        }
                        if(note != null){
                            // Saved before counted_note advances, so kept_note is the note that
                            // follows the current one in document order.
                            kept_note = counted_note ;
                            counted_note = note ;
                            duration = ((Element)note).getElementsByTagName("duration").item(0);
                            if(duration != null){
                                last_duration_value = Integer.parseInt(duration.getFirstChild().getNodeValue()) ;
                                sum_duration += last_duration_value ;
                            }
                            // 次の小節のnoteまで来ているとき
                            if(note.getPreviousSibling()==null){
                            	break;
                            }else{
                                note = note.getPreviousSibling();
                                continue;
                            }
                        }
                        if(note == null)break;
                    }
                    // Example: offset -3 preceded by notes of 2 and 2 sums to 4, drops back to 2,
                    // becomes -1, and the parent goes in front of the later note.
                    if(Math.abs(offset_value) <= sum_duration){
                        sum_duration = sum_duration - last_duration_value ;
                        pre_note = kept_note ;
                    }
                    // offsetのテキストノード(値)を設定
                    offset.getFirstChild().setNodeValue(String.valueOf(offset_value+sum_duration));
                }
            }
            // offset付きのノードをpre_noteの前にもって行く
            if( pre_note != null && pre_note.getNodeName().equals("note") ){
            	parent.getParentNode().insertBefore(parent,pre_note);
            }
            // ずらした後のoffset値が0になってしまったら、そのoffset要素をxmlから削除する
            if(( Integer.parseInt(offset.getFirstChild().getNodeValue()) ) == 0){
            	offset.getParentNode().removeChild(offset);
            }
    	}catch(Exception e){
		    // Nodes already moved before the failure stay moved.
		    ErrorMessage.putMessage("W00001", 27, "Part No.",i_part, "Measure No.",i_measure);
			SystemCode.ExecCode=1;
    	}
	}
}
/**********************************************************************************************************
 *　　　　　Offset
 *  　　　offsetがある場合、そのoffsetが付与されたxmlデータのdurationの値を次の配置されたxmlから探し出し、
 *  　　　offset付きxmlの位置から同じ値分減算する処理
 **********************************************************************************************************/
