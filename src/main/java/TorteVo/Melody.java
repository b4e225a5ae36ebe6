/*
 * Regroups a score DOM in place: in each hand of each measure of each part, the nodes after an
 * optional leading barline are gathered into melody elements. A new melody starts at each backup
 * or voice change. Backups are then dropped and melodies of the same voice merged, with forward
 * elements filling timing gaps against the measure's _dur, using the _d-start/_d-end attributes.
 * Every step catches its own exceptions, reports W00001 with a step number plus the current part
 * and measure ids, and sets SystemCode.ExecCode to 1.
 */
package TorteVo;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Melody {
	private Document doc;
	private PrintWriter ppw;
	/**
	 * Current part id and measure number, kept only so that error messages can name where
	 * processing stopped.
	 */
	private String i_part;
	private String i_measure;
	
	// コンストラクタ
	public Melody(Document document, PrintWriter writer){
		doc = document;
		ppw = writer;
		i_part = "";
		i_measure = "";
	}

	/**
	 * Entry point: processes every part under the document element in one pass.
	 */
	void make(){
		Node root = doc.getDocumentElement();

		proc_for_each_hand(root);
	}

	/* handごとにnotationとdirectionをmelodyで囲う。
	 * dirとnotationの違いを区別せず、いっぺんに囲う。
	 */
	void proc_for_each_hand(Node root){
		// Cleared so that an early failure does not report ids left over from an earlier run.
		i_part = "";
		i_measure = "";
		try {
			// create node list
			NodeList parts = ((Element) root).getElementsByTagName("part");

			// for each part
			for(int p=0; p < parts.getLength(); p++) {
				i_part = ((Element) parts.item(p)).getAttribute("id");
				NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
				// for each measure
				for(int m=0; m < measures.getLength(); m++) {
					i_measure = ((Element) measures.item(m)).getAttribute("number");
					NodeList hands = ((Element)measures.item(m)).getElementsByTagName("hand");

					// Ends up as the index of the first melody whose _voice matches the voice
					// inside a trailing direction; stays 0 if none match.
					int melody_number = 0;
					// for each hand
					for(int i = 0; i < hands.getLength(); i++){
						make_melody(hands.item(i));		// simply create melody
						NodeList melody_list = ((Element)hands.item(i)).getElementsByTagName("melody");
						// each melodyに対して<direction>や<note>が終ってからの処理
						if(melody_list.getLength() > 1){ // melodyが2つ以上の場合
							// Checks only the last child of the last melody in the hand.
							Node last_node = melody_list.item(melody_list.getLength() - 1).getLastChild();
							if(last_node.getNodeName().equals("direction")){ 
								// voiceの番号を探す
								NodeList voice_list = ((Element)last_node).getElementsByTagName("voice");
								if(voice_list.getLength() > 0){
									int voice = 0;
									voice = Integer.parseInt(voice_list.item(0).getTextContent());
									for(int j = 0; j < melody_list.getLength(); j++){
										int melody_i_voice = 0;
										melody_i_voice = Integer.parseInt(((Element)melody_list.item(j)).getAttribute("_voice"));;
										if(melody_i_voice == voice){
											melody_number = j;
											break;
										}
									}
								}
								if(melody_number != melody_list.getLength() - 1){
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ErrorMessage.putMessage("W00001", 13, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/* handの先頭(barlineの後)に<melody></melody>を挿入し、
	 * 後続のノードをmelodyの子ノードとして入れる。
	 * その後<backup>を削除し、voiceが等しいmelodyを結合する。
	 */
	void make_melody(Node hand){
		try{
			Element melody = doc.createElement("melody");
			// Every melody starts with the enclosing measure's _dur; combineMelodies later pads
			// each one up to this length.
			melody.setAttribute("_dur",((Element)hand.getParentNode()).getAttribute("_dur"));
			Node start_node = hand.getFirstChild();
			// A leading barline and the text or comment nodes after it are skipped, so the barline
			// stays outside every melody.
			if(start_node.getNodeName().equals("barline")){
				start_node = start_node.getNextSibling();
				while(start_node.getNodeName().equals("#text") || start_node.getNodeName().equals("#comment")){
					start_node = start_node.getNextSibling();
				}
			}
			// The melody is placed where the first grouped node was, so the nodes moved into it
			// keep their place in the hand.
			hand.insertBefore(melody, start_node);
			Node resume_node = make_melody2(melody, start_node);
			// make_melody2 returns the first node of a different voice, or null at the end of the
			// hand; each non-null result opens another melody after the existing ones.
			while(resume_node != null){
				Element next_melody = doc.createElement("melody");
				next_melody.setAttribute("_dur",((Element)hand.getParentNode()).getAttribute("_dur"));
				appendMelody(melody, next_melody);
				resume_node = make_melody2(next_melody, resume_node);
			}

			NodeList backtups = ((Element)hand).getElementsByTagName("backup");
			// The list is live, so removing item 0 shrinks it; the loop ends once no backup is
			// left in the hand.
			while(backtups.getLength() > 0){
				hand.removeChild(backtups.item(0));
			}
			combineMelodies(hand);
		}catch(Exception e){
			// エラー出力
			ErrorMessage.putMessage("W00001", 14, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
		}
	} 

	// voiceが等しいmelodyを結合し、足りない部分をforwardで埋める
	void combineMelodies(Node hand){
		try{
			NodeList melodies = ((Element)hand).getElementsByTagName("melody");
			for(int i = 0; i< melodies.getLength(); i++){
				// Start and end in duration units, or -1 when no child carries the attribute.
				int d_start = getFirstPosition(melodies.item(i));
				int d_end = getLastPosition(melodies.item(i));
				
				// 先頭が0から始まらない場合はforwardを入れる
				if(d_start > 0){
					Element forward = doc.createElement("forward");
					forward.setTextContent(Integer.toString(d_start));
					forward.setAttribute("_d-start","0");
					forward.setAttribute("_d-end", Integer.toString(d_start));
					melodies.item(i).insertBefore(forward, melodies.item(i).getFirstChild());
				}
					
				// voiceが等しいmelodyを結合する
				if(i+1 < melodies.getLength()){
					// The list is live, so merged melodies disappear from it while the loop runs.
					for(int j = i+1; j<melodies.getLength(); j++){
						if( ((Element)melodies.item(i)).getAttribute("_voice").
								equals(((Element)melodies.item(j)).getAttribute("_voice"))){
							int d_start2 = getFirstPosition(melodies.item(j));
							int d_end2 = getLastPosition(melodies.item(j));
							
							// そして間にforwardを入れる
							if(d_end != d_start2){
								Element forward = doc.createElement("forward");
								forward.setTextContent(Integer.toString(d_start2-d_end));
								forward.setAttribute("_d-start",Integer.toString(d_end));
								forward.setAttribute("_d-end", Integer.toString(d_start2));
								melodies.item(i).appendChild(forward);
							}
							d_end = d_end2;
							
							// add
							NodeList nodes = melodies.item(j).getChildNodes();
							// melodies.item(j)の子ノードをmelodies.item(i)に移す
							while(nodes.getLength() > 0){
								// appendChild moves the node, so item 0 is always the next node
								// still waiting to move.
								melodies.item(i).appendChild(nodes.item(0));
							}
							
							// 空になったmelodyを削除する
							melodies.item(j).getParentNode().removeChild(melodies.item(j));
							// Steps back because removing melody j shifts the following melodies
							// down one index.
							j--;
						}
					}
				}
				
				// 最後に来たらハンドの音価と比べて端数分のforwardを追加
				int dur = Integer.parseInt(((Element)hand.getParentNode()).getAttribute("_dur"));
				// Pads up to the measure length. A melody with no _d-end (-1) gets no padding.
				// Example: end 1440 with _dur 1920 adds a forward of 480.
				if(d_end >= 0 && d_end < dur){
					Element forward = doc.createElement("forward");
					forward.setTextContent(Integer.toString(dur-d_end));
					forward.setAttribute("_d-start",Integer.toString(d_end));
					forward.setAttribute("_d-end", Integer.toString(dur));
					melodies.item(i).appendChild(forward);
				}
				((Element)melodies.item(i)).setAttribute("_dur", Integer.toString(dur));
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001", 15, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
		}
	}
	
	/**
	 * Takes the first non-empty _d-start among element children. If the melody's first child is a
	 * forward, its length is subtracted, because the backward walk starts at the first child and
	 * so has no earlier siblings to visit.
	 */
	int getFirstPosition(Node melody){
		try{
			NodeList nodes = melody.getChildNodes();
			String ds = "";
			for(int i = 0; i < nodes.getLength(); i++){
				if(nodes.item(i).getNodeName().equals("#text") ||
						nodes.item(i).getNodeName().equals("#comment") )
					continue;
				ds = ((Element)nodes.item(i)).getAttribute("_d-start");
				if(!ds.equals(""))
					break;
			}
			// Returns -1 when no child has a _d-start, so callers can skip padding.
			if(ds == ""){
				return -1;
			}
			int d_start;
			d_start = Integer.parseInt(ds);
			Node tmp = nodes.item(0);
			while(!tmp.getParentNode().getNodeName().equals("melody")){
				tmp = tmp.getParentNode();
			}
			while(tmp != null){
				if(tmp.getNodeName().equals("forward")){
					d_start -= Integer.parseInt(tmp.getTextContent()); 
				}
				tmp = tmp.getPreviousSibling();
			}
			return d_start;
		}catch(Exception e){
			ErrorMessage.putMessage("W00001", 16, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
			return 0;
		}
	}
	
	// forwardで数える
	int getLastPosition(Node melody){
		try{
			NodeList nodes = melody.getChildNodes();
			String de = "";
			for(int i = nodes.getLength()-1; i >= 0; i--){
				if(nodes.item(i).getNodeName().equals("#text") ||
						nodes.item(i).getNodeName().equals("#comment") )
					continue;
				de = ((Element)nodes.item(i)).getAttribute("_d-end");
				if(!de.equals(""))
					break;
			}
			if(de == ""){
				return -1;
			}
			int d_end = Integer.parseInt(de);
			// Mirrors getFirstPosition: if the last child is a forward, its length is added to the
			// last _d-end found.
			Node tmp = nodes.item(nodes.getLength()-1);
			while(!tmp.getParentNode().getNodeName().equals("melody")){
				tmp = tmp.getParentNode();
			}
			while(tmp != null){
				if(tmp.getNodeName().equals("forward")){
					d_end += Integer.parseInt(tmp.getTextContent()); 
				}
				tmp = tmp.getNextSibling();
			}
			return d_end;
		}catch(Exception e){
			ErrorMessage.putMessage("W00001", 17, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
			// Errors give 0 here, not -1, so the trailing padding check in combineMelodies still
			// runs.
			return 0;
		}
	}

	/*melodyの中にnoteなどを入れていく
	 *  返り値：最後に見たnotation
	 * */
	Node make_melody2(Node melody, Node tmp_node){
		try{
			// The voice is taken from the first node at or after tmp_node that contains a voice
			// element. Grouping then continues until a node with a different voice is reached.
			Node tmp = tmp_node;
			NodeList voices = ((Element)tmp).getElementsByTagName("voice");
			while(voices.getLength() == 0){
				tmp = tmp.getNextSibling();
				voices = ((Element)tmp).getElementsByTagName("voice");
			}

			String voice = voices.item(0).getTextContent();
			((Element) melody).setAttribute("_voice", voice);
			int voice1 = Integer.parseInt(voice);
			int voice2 = voice1;
			// voice2 changes only when the next node holds a voice element, so nodes without a
			// voice stay in the current melody.
			while(tmp_node != null	&& voice1 == voice2){	// 同じvoiceの場合だけ
				// A backup opens a nested melody sized by the backup's text. The recursion returns
				// where that run stopped, and its voice is compared with this melody's voice.
				if(tmp_node.getNodeName().equals("backup")){
					// もし先に<backtup>を見つけたら
					Element new_melody = doc.createElement("melody");
					new_melody.setAttribute("_dur", tmp_node.getTextContent());
					tmp_node = tmp_node.getNextSibling();
					while(	tmp_node != null
							&& (tmp_node.getNodeName().equals("#text") ||
									tmp_node.getNodeName().equals("#comment"))){
						tmp_node = tmp_node.getNextSibling();
					}
					// A backup with nothing after it ends grouping without adding an empty melody.
					if(tmp_node == null){ break; }
					appendMelody(melody, new_melody);
					tmp_node = make_melody2(new_melody, tmp_node);
					if(tmp_node == null){ break; }
				}
				else {
					Node next_node = tmp_node.getNextSibling();
					
					// Barlines found after the start are left in the hand, not moved into the
					// melody.
					if(!tmp_node.getNodeName().equals("barline"))
					// 現在melody内のノードの最後に、今のノードを追加						
						melody.appendChild(tmp_node);

					// 次のノードを参照して、以降処理を行う						
					tmp_node = next_node;
				}
				if(tmp_node != null){
					voices = ((Element)tmp_node).getElementsByTagName("voice");
					if(voices.getLength() > 0){
						voice2 = Integer.parseInt(voices.item(0).getTextContent());
					}
				}
			}
			return tmp_node;
		}catch (Exception e){
			ErrorMessage.putMessage("W00001", 18, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
			return null;
		}
	}
	
	// melody node をtree構造の元のノードにつなげる
	void appendMelody(Node melody, Node new_melody){
		try{
			Node parent = melody.getParentNode();
			NodeList melodies = ((Element)parent).getElementsByTagName("melody");
			// Inserts after the last melody in document order under the parent. When that melody
			// is the parent's last child, insertBefore gets null and appends at the end.
			parent.insertBefore(new_melody, melodies.item(melodies.getLength() - 1).getNextSibling());
		}catch(Exception e){
			ErrorMessage.putMessage("W00001", 19, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/* 値がdurと等しい<backup>の前に
	 * <melody _dur="">を挿入する。
	 */
	void insert_melody_befor_backup(Node hand, String dur){
		try{
			NodeList backups = ((Element)hand).getElementsByTagName("backup");
			for(int i = 0; i < backups.getLength(); i++){
				// Matches on the exact text of the backup, so a dur of "960" does not match
				// "0960".
				if(backups.item(i).getTextContent().equals(dur)){
					Element tmp = doc.createElement("melody");
					tmp.setAttribute("_dur",dur);
					hand.insertBefore(tmp, backups.item(i));
				}
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001", 20, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/* melodyの兄弟はすべてmelodyの子ノードとする。元は消す
	 * 例えばhandノードの中に,
	 * <melody>
	 *  <direction>
	 * </melody>
	 * direction
	 * Node
	 * <melody>
	 * という順なら,今回はそれらの後ろのノード2つもmelody-direction内に
	 * コピーするってこと
	 * 各melody要素(node melordies)の兄弟nodeを自分自身の子nodeとしてコピーする。
	 */
	void replace(Node hand){
		try{
			NodeList melodies = ((Element)hand).getElementsByTagName("melody");

			// i advances only after every sibling up to the next melody has been absorbed.
			for(int i = 0; i < melodies.getLength();){
				Node node = melodies.item(i).getNextSibling();
				while(node != null &&
						!node.getNodeName().equals("melody")){
					if(node.getNodeName().equals("#text") || node.getNodeName().equals("#comment")){
						;
					}
					else{
						// A deep copy is appended and the original then removed. Text and comment
						// nodes are removed without being copied.
						Node tmp = node.cloneNode(true);
						melodies.item(i).appendChild(tmp);
					}
					hand.removeChild(node);
					// Re-reads the sibling after removal, because the removed node no longer links
					// to the rest of the hand.
					node = melodies.item(i).getNextSibling();
				}
				i++;
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001", 21, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/* 各melodyの最上位のnodeがbackupなら削除する
	 * そしてvoiceを調べて_voiceに入れる */
	void remove_backup(Node hand){
		try{
			NodeList melodies = ((Element)hand).getElementsByTagName("melody");

			for(int i = 0; i < melodies.getLength(); i++){
				Node fs = melodies.item(i).getFirstChild();
				// Only a backup that is the melody's first child is removed.
				if(fs.getNodeName().equals("backup"))
					melodies.item(i).removeChild(fs);
				// _voice is set from the first voice element anywhere inside the melody.
				NodeList voices = ((Element)melodies.item(i)).getElementsByTagName("voice");
				((Element) melodies.item(i)).setAttribute("_voice", voices.item(0).getTextContent());
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001", 22, "Part No.", i_part, "Measure No.", i_measure);
			SystemCode.ExecCode = 1;
		}
	}
}
