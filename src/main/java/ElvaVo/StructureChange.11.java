package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * The helper methods build nodes from the xmldoc field, so it must be the document being edited.
 * ProcessingForInAchordS1 also reads NumMelody, TypeMelody and RmRestMeasure from parameter.
 */
class StructureChange {

	public Document xmldoc;
	public exec_paramter parameter;

	//譜面中にある和音を２つ以上のSystemもしくはVoiceに持っている場合に
	//Melodyを分ける。１つのVoiceに複数のSystemの情報を持っている場合やその逆も考慮する必要がある　
	private void ReconstructHandByVoice(Document xmldoc, String hd) {
		// 譜面中a_Partごと処理を行う　
		NodeList alist_Part = xmldoc.getElementsByTagName("part");
		// hd names the hand element. Only "lefthand" gets the reversed voice offset; any other
		// name follows the right-hand rule.
		for (int j = 0; j < alist_Part.getLength(); j++) {
			Node a_Part = (Node) alist_Part.item(j);
			Element selectelement = (Element)a_Part;
			NodeList alist_hand = selectelement.getElementsByTagName(hd);
			for (int p = 0; p < alist_hand.getLength(); p++) {
				Node a_hand = (Node) alist_hand.item(p);
				//その右手の中のVoiceをリストアップ
				NodeList voice_list = ((Element) a_hand).getElementsByTagName("voice");
				//初手処理用最初のVoiceの番号を見つけるでー
				int voice_1st = 100;
				int voice_end = 00;
				for (int q = 0; q < voice_list.getLength(); q++) {
					Node a_voice = (Node) voice_list.item(q);
					String vnum_c = a_voice.getFirstChild().getNodeValue();
					// Voice text must be a plain integer, or parseInt throws
					// NumberFormatException.
					int vnum = Integer.parseInt(vnum_c);
					if (voice_1st > vnum) {
						voice_1st = vnum;
					}
					if (voice_end < vnum) {
						voice_end = vnum;
					}
				}
				//melodyの個数数えて	melodyの個数指定#NumAchordで
				NodeList melody_list = ((Element) a_hand).getElementsByTagName("melody");
				// Each hand must hold at least one melody, because item(0) is used without a null
				// check.
				Element melody_org = (Element)melody_list.item(0);
				melody_org.setAttribute("NumAchord", "0");
				// 100 left in voice_1st means no voice was read. A hand with a single voice number
				// needs no split.
				if (voice_1st!=voice_end&&voice_1st!=100) {
					// One new melody is added for each number in the voice range, even for unused
					// numbers. For voices 1 and 3, two are added; the one for voice 2 stays
					// noteless and is removed below.
					for (int u = 0; u < voice_end - voice_1st; u++) {
						Node a_melody = xmldoc.createElement("melody");
						Element ame = (Element) a_melody;
						ame.setAttribute("NumAchord", String.valueOf(u + 1));
						a_hand.appendChild(a_melody);
					}
					//melodyに属するVoiceを分ける 
					NodeList olm = melody_org.getChildNodes();
					for (int r = 0; r < olm.getLength(); r++) {
						Node a_el_x = (Node) olm.item(r);
						String name_el = a_el_x.getNodeName();
						if (name_el.equals("#text")) {
						} else {
							Element a_el = (Element) a_el_x;
							NodeList voice_el_list = a_el.getElementsByTagName("voice");
							if (voice_el_list.getLength() != 0) {
								Node a_voice = (Node) voice_el_list.item(0);
								String vnum_c = a_voice.getFirstChild().getNodeValue();
								int vnum = Integer.parseInt(vnum_c);
								//レフトハンドの場合とライトハンドの場合、初手の番号が違うので
								//vnumにオフセットがかからないように、voice_1stかvoice_endのどちらかを引いて調整する。
								int vc = vnum - voice_1st;
								// The left hand counts down from voice_end so its highest voice
								// stays in melody 0. For voices 5..8, voice 8 stays and voice 5
								// goes to melody 3.
								if(hd.equals("lefthand")){
									vc = voice_end - vnum;
								}
								//もしvcが0以外の場合は
								if(vc != 0){
									//そのnodeを削除する　
									a_el_x.getParentNode().removeChild(a_el_x);
									// The child list is live, so removal shifts the next sibling
									// into index r.
									r--;
									// melody_list is live and in document order, so vc picks the
									// vc-th melody of the hand.
									melody_list.item(vc).appendChild(a_el_x);
								}
							}
						}
					}
					// Noteless melodies are dropped here, and u is stepped back because the live
					// list shrinks.
					for (int u = 0; u < melody_list.getLength(); u++) {
						Node a_melody = (Node) melody_list.item(u);
						NodeList ml_elements = ((Element) a_melody).getElementsByTagName("note");
						if (ml_elements.getLength() == 0) {
							a_melody.getParentNode().removeChild(a_melody);
							u--;
						} else {
							((Element) a_melody).setAttribute("NumAchord", String.valueOf(u));
							
							//Melodyの要素の_d-startと_end-endの間を読んでそのあいだがなければ不可視の要素であるforwardを追加する
							NodeList melody_elements = a_melody.getChildNodes();
							int d_start=0;
							for (int m = 0; m < melody_elements.getLength(); m++) {
								Node n = melody_elements.item(m);
								String name = n.getNodeName();
								if (!name.equals("#text")) {
									String DStart =  ((Element)n).getAttribute("_d-start");
									String DEnd =  ((Element)n).getAttribute("_d-end");
									// Elements missing either timing attribute are skipped and do
									// not move d_start.
									if(!DStart.equals("")&&!DEnd.equals("")){
										int ele_start=Integer.parseInt(DStart);
										int ele_end=Integer.parseInt(DEnd);
										// A gap becomes a forward. If the previous element ended
										// at 4 and this one starts at 6, a forward of 2 spanning
										// 4..6 is inserted.
										if(d_start!=ele_start){
											Node duration = xmldoc.createElement("duration");
											Node forward = xmldoc.createElement("forward");
											forward.appendChild(duration);
											duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start-d_start)));
											((Element)forward).setAttribute("_d-start", Integer.toString(d_start));
											((Element)forward).setAttribute("_d-end", Integer.toString(ele_start));
											
											n.getParentNode().insertBefore(forward, n);
											// Skips past n, which the insertion shifted one index
											// on.
											m++;
										}
										d_start=ele_end;
									}
								}
							}
							
							//小節の長さに足りない分をforwardで埋める
							NodeList duration_list = ((Element) a_hand.getParentNode()).getElementsByTagName("measure_duration");
							Node duration_node = duration_list.item(0);
							int dur=Integer.parseInt(((Element)duration_node).getAttribute("_dur"));
							// Pads to the measure length. With _dur 8 and the last end at 6, a
							// forward of 2 spanning 6..8 is appended.
							if(d_start<dur){
								Node duration = xmldoc.createElement("duration");
								Node forward = xmldoc.createElement("forward");
								forward.appendChild(duration);
								duration.appendChild(xmldoc.createTextNode(Integer.toString(dur-d_start)));
								((Element)forward).setAttribute("_d-start", Integer.toString(d_start));
								((Element)forward).setAttribute("_d-end", Integer.toString(dur));
								a_melody.appendChild(forward);
							}
						}
					}
				}
			}
		}
	}

	private void ProcessingForInAchord(Document xmldoc) {
		/*
		 * 譜面中のa_Partごと、小節ごと、ハンドごとにhand以下に対して処理をする 具体的には分散和音だとか、３つ以上の和音とか
		 * 2音を超える和音をVoice別に移動させる
		 * この時には順番にしっかり並べないといけない・・・
		 */
		Node nullnode=xmldoc.createElement("nullnode");	
		// 譜面中のa_Partごとに処理を行う　
		NodeList alist_Part = xmldoc.getElementsByTagName("part");
		for (int j = 0; j < alist_Part.getLength(); j++) {
			Node a_Part = (Node) alist_Part.item(j);
			Element selectelement = (Element)a_Part;
			NodeList alist = selectelement.getElementsByTagName("measure_duration");
			for (int k = 0; k < alist.getLength(); k++) {
				Node melody = (Node) alist.item(k);
				// melodyから属性値を調べる
				Element e_melody = (Element) melody;
				int dur = Integer.parseInt(e_melody.getAttribute("_dur"));
				int right_dur_max = Integer.parseInt(e_melody.getAttribute("right_dur_max"));
				int left_dur_max = Integer.parseInt(e_melody.getAttribute("left_dur_max"));
				int right_dur_nftotal = Integer.parseInt(e_melody.getAttribute("right_dur_NFtotal"));
				int left_dur_nftotal = Integer.parseInt(e_melody.getAttribute("left_dur_NFtotal"));
				//右手にライトハンドがあった場合のみ処理をする
				Node handn = selectCNode(melody.getParentNode(),"righthand",nullnode);
				// nullnode is only a sentinel compared by identity and is never attached to the
				// tree.
				if(handn!=nullnode){
					ProcessingForInAchordS1(handn,dur);
				}
				Node handl = selectCNode(melody.getParentNode(),"lefthand",nullnode);
				if(handl!=nullnode){
					ProcessingForInAchordS1(handl,dur);
				}
			}
		}
	}
	
	private int getAverageNotePitch (Node melody){

		Node nullnode = xmldoc.createElement("nullnode");
		//melodyの中にある全てのstepを取り出す
		NodeList step_list = ((Element)melody).getElementsByTagName("step");
		
		//音階に使う変数
		int pitch = 0;
		//平均に使う変数    平均＝合計/個数   (ノートが無い場合=stepで平均音高が計算できない時はpitch0として扱う)
		int n =0;
		//全てのstepを振り回り処理をする
		for(int i=0;i<step_list.getLength();i++){
			//このstepを読み取る
			Node n_step = step_list.item(i);
			//このstepに対応するoctaveを取り出す
			Node n_octave = selectCNode(n_step.getParentNode(),"octave",nullnode);
			//octaveがあれば
			if(n_octave != nullnode){
				//octaveを数字化
				int octave =  Integer.parseInt(n_octave.getFirstChild().getNodeValue());
				
					//stepを文字化//step
					String s = n_step.getFirstChild().getNodeValue();
					//今のだと"C"とか"A"の一文字になっているので、これに対応した数字に変換するで
					//Cが0でAが５
					//また音楽上のオクターブはCからBだから、このA〜G以外の音が来たら例外が発生するんだけど
					//今のところそんなことは有りえないからほったらかすで
					pitch += ((int)(s.charAt(0)-"A".charAt(0))+5)%7+octave*8;
					// Each step adds ((letter-'A')+5)%7 + octave*8, so C..B map to 0..6. C4 counts
					// 32 and A4 counts 37.
					n ++;
			}
		}
		//pitchの平均を取り出す
		if(n==0){
			// A melody with no pitched notes averages 0, so it sorts as the lowest.
			return 0;
		}else{
			return pitch/n;
		}
	}
	
	//指定したstemを持っているものだけを特定のElementに移して保存するで
	private void PreserveStem (Node preserve_element,NodeList list_element_in_measure,String stem){
		//与えられたlist_element_in_measureをはしごして処理する
		for(int m_eld=0;m_eld<list_element_in_measure.getLength();m_eld++){
			//Elementを一つ取り出す
			Node element = list_element_in_measure.item(m_eld);
			//stemを取り出す
			NodeList stem_in_element = ((Element)element).getElementsByTagName("stem");
			// Only elements that have a stem child can be moved.
			if(stem_in_element.getLength()!=0){
				//up か down かを選別
				String updown  = stem_in_element.item(0).getFirstChild().getNodeValue();
				//指定したstemだったら
				if(updown.equals(stem)){
					NodeList type_list = ((Element)element).getElementsByTagName("type");
					String type="";
					if(type_list.getLength()!=0){
						type = type_list.item(0).getFirstChild().getNodeValue();
					}
					//stemにつらなるノード(全てのNode)を移動させる
					Node el = element.getParentNode().removeChild(element);
					// The list is live, so the index steps back after each removal.
					m_eld--;
					preserve_element.appendChild(el);
				}
			}
		}
	}
	
	/**
	 * Only preserved elements whose _d-start is exactly "0" return to the melody.
	 */
	private void BackFirstNotesToMelody (Node melody,Node preserve_element){
		
		NodeList pre_element_list = preserve_element.getChildNodes();
		
		for(int pre=0;pre<pre_element_list.getLength();pre++){
			
			Node element = pre_element_list.item(pre);
			
			// preserve only ever receives elements, so this cast holds.
			String Dstart = ((Element)element).getAttribute("_d-start");
			
			if(Dstart.equals("0")){
				Node el = element.getParentNode().removeChild(element);
				pre--;
				melody.appendChild(el);
			}
		}
	}
	
	/**
	 * Everything preserved is appended at the end of melody, after what is already there.
	 */
	private void BackToPreservedStem(Node melody,Node preserve_element){
		//preserveの下にある要素を全てBackして行く
		NodeList pre_element_list = preserve_element.getChildNodes();
		//全てのアイテムを持ってくる
		for(int pre=0;pre<pre_element_list.getLength();pre++){
			Node element = pre_element_list.item(pre);
			Node el = element.getParentNode().removeChild(element);
			//とってきた分下がるので、元にもどしておく
			pre--;
			melody.appendChild(el);
		}
	}
	
	/**
	 * Splits one hand's melody into up to NumMelody melodies, then puts them back in place of the
	 * original.
	 */
	private void ProcessingForInAchordS1(Node hand,int dur) {
		Node nullnode=xmldoc.createElement("nullnode");	
		Node melody = selectCNode(hand, "melody", nullnode);
		NodeList list_element_in_measure = melody.getChildNodes();
		
		//backupタグが有る場合、そのnodeを削除する
		for(int m_eld=0;m_eld<list_element_in_measure.getLength();m_eld++){
			Node m_element = list_element_in_measure.item(m_eld);
			if(m_element.getNodeName().equals("backup")){
				m_element.getParentNode().removeChild(m_element);
				m_eld--;
			}
		}
		
		//一小節の中にあるstemならびにtypeに対する処理を行う
		NodeList stem_list = ((Element)melody).getElementsByTagName("stem");
		
		//init initialize
		int stem_up=0;
		int stem_down=0;
		
		//スタートの音高に関わるstemを見つける stem_upかstem_down
		for(int s_eld = 0;s_eld<stem_list.getLength();s_eld++){
			Node stem = stem_list.item(s_eld);
			if(stem.getFirstChild().getNodeValue().equals("up")){
				stem_up++;
			}
			if(stem.getFirstChild().getNodeValue().equals("down")){
				stem_down++;
			}
		}
		//テンプ作成
		Node tmp_hand = (Node)xmldoc.createElement("hand");
		//Stem保存場所作成
		Node preserve_element = xmldoc.createElement("preserve");
		for (int n_melody = 0; n_melody < parameter.NumMelody; n_melody++) {	
			Node tmp_melody = xmldoc.createElement("melody");
			((Element) tmp_melody).setAttribute("NumAchord",Integer.toString(n_melody));	
			String stem = "mix";
			//最初のメロディーを処理する場合
			if(n_melody == 0){
				if(hand.getNodeName().equals("lefthand")){
					//down優先
					if(stem_down!=0){
						stem = "down";
					}else if(stem_up!=0){
						stem = "up";
					}
				}else{
					//up優先
					if(stem_up!=0){
						stem = "up";
					}else if(stem_down!=0){
						stem = "down";
					}
				}
			}
			//2つ目のメロディーを処理する場合
			if(n_melody == 1){
				//もしstemがupで仮決めしていた場合、その逆のdownがhand内にあれば
				if(stem.equals("up")&&stem_down!=0){
					stem = "down";
				}
				//もしstemがdownで仮決めしていた場合、その逆のupがhand内にあれば
				if(stem.equals("down")&&stem_up!=0){
					stem = "up";
				}
			}
			
			//もしtypemelodyが時系列に結合している要素グループを場合、全てmix
			if(parameter.TypeMelody == 2){
				stem = "mix";
			}
			
			NodeList measure_d_list = ((Element)hand.getParentNode()).getElementsByTagName("measure_duration");
			Node measure_d = measure_d_list.item(0);
			int dur_m = Integer.parseInt(((Element)measure_d).getAttribute("_dur"));
			int right_dur_NFtotal =  Integer.parseInt(((Element)measure_d).getAttribute("right_dur_NFtotal"));
			int left_dur_NFtotal = Integer.parseInt(((Element)measure_d).getAttribute("left_dur_NFtotal"));
			
			//もし自分が処理している手がrighthandだと知りたい


			int dur_NFtotal = left_dur_NFtotal;

			if(hand.getNodeName().equals("righthand")){
				dur_NFtotal =Integer.parseInt(((Element)measure_d).getAttribute("right_dur_NFtotal"));
			}else{
				dur_NFtotal =Integer.parseInt(((Element)measure_d).getAttribute("left_dur_NFtotal"));
			}

			// When the measure is at least as long as this hand's NFtotal, no stem split is made.
			if(dur_m>=dur_NFtotal){
				stem = "mix";
			}
				
		
			// Keeping "up" means the "down" elements are parked, and the reverse for "down".
			if(stem.equals("up")){
				PreserveStem(preserve_element,list_element_in_measure,"down");
			}else if(stem.equals("down")){
				PreserveStem(preserve_element,list_element_in_measure,"up");
			}
			
			if(parameter.TypeMelody==3){
				BackFirstNotesToMelody(melody, preserve_element);
			}
			
			// melody単位で要素を振り分け,tmp_melodyに登録
			int Snum = reconstructNodes(tmp_melody, list_element_in_measure, 0, dur, hand);
			
			if(!stem.equals("mix")){
				BackToPreservedStem(melody, preserve_element);
			}
			
			
			//振り分けられた要素が何もない場合はhandにappendしない
				if(Snum==0)
					break;
				tmp_hand.appendChild(tmp_melody);
		}

		NodeList melody_list_in_tmp_hand = ((Element)tmp_hand).getElementsByTagName("melody");
		// Starts at 1, so the first melody is always kept.
		for(int melody_q =1 ;melody_q<melody_list_in_tmp_hand.getLength();melody_q++){
			Node tmp_melody = melody_list_in_tmp_hand.item(melody_q);
			NodeList note_list = ((Element)tmp_melody).getElementsByTagName("note");
			if(note_list==null||note_list.getLength()==0){
				NodeList t_element_list = tmp_melody.getChildNodes();
				for(int t=0;t<t_element_list.getLength();t++){
					Node t_element = t_element_list.item(t);
					if(t_element.getNodeName().equals("#text")){
					}else{
						String s_start = ((Element)t_element).getAttribute("_d-start");
						if(s_start.length()!=0){
							// Zero-length elements (_d-end equal to _d-start) go back to the
							// original melody before their melody is discarded.
							if(((Element)t_element).getAttribute("_d-end").equals(s_start)){
								tmp_melody.removeChild(t_element);
								t--;
								melody.appendChild(t_element);
							}
						}
					}
				}
				tmp_melody.getParentNode().removeChild(tmp_melody);
				melody_q--;
			}else{
				// With RmRestMeasure 0, a melody made only of rests is dropped as well.
				if(parameter.RmRestMeasure==0){
					//さらに一つのsystem単位で一つのVoiceが全てrestになっている場合も削除する
					int num = 0;
					for(int i_note=0;i_note<note_list.getLength();i_note++){
						Node note = note_list.item(i_note);
						if(selectCNode(note,"rest",nullnode)!=nullnode){
							num++;
						}
					}
					if(num==note_list.getLength()){
						NodeList t_melody_list = tmp_melody.getChildNodes();
						for(int t=0;t<t_melody_list.getLength();t++){
							Node t_melody = t_melody_list.item(t);
							if(t_melody.getNodeName().equals("#text")){
							}else{
								String s_start = ((Element)t_melody).getAttribute("_d-start");
								if(s_start.length()!=0){
									if(((Element)t_melody).getAttribute("_d-end").equals(s_start)){
										tmp_melody.removeChild(t_melody);
										t--;
										melody.appendChild(t_melody);
									}
								}
							}
						}
						tmp_melody.getParentNode().removeChild(tmp_melody);
						melody_q--;
					}
				}
			}
		}

		/*
		 * tmp_melodyを再び1つのhandへ戻す、並べ替えはhandでやる
		 */
		
		//TypeMelodyが1〜3以外の場合は平均音高でメロディーの並び替えを行う
		NodeList tmp_melody_list = ((Element)tmp_hand).getElementsByTagName("melody");
		// Ordering by average pitch applies only when TypeMelody is outside 1..3.
		if(parameter.TypeMelody<1||parameter.TypeMelody>3){
			//ここでtmp_melodyの要素が何もない場合returnをして処理しない
			if(tmp_melody_list.getLength()==0){
				return;
			}
			
				if(hand.getNodeName().equals("righthand")){
					for(int smax=0;smax<tmp_melody_list.getLength()-1;smax++){
						//使う変数の登録
						int min = getAverageNotePitch(tmp_melody_list.item(smax));
						int k=smax;
						for(int s=smax+1;s<tmp_melody_list.getLength();s++){
							int a = getAverageNotePitch(tmp_melody_list.item(s));
							if(a>min){
								min = a;
								k=s;
							}
						}
						// Swaps item(smax) with item(k). The right hand sorts highest average
						// pitch first, the left hand lowest first.
						Node old = tmp_hand.replaceChild(tmp_melody_list.item(smax),tmp_melody_list.item(k));
						tmp_hand.insertBefore(old,tmp_melody_list.item(smax));
					}
				}else{
					for(int smax=0;smax<tmp_melody_list.getLength()-1;smax++){
						//使う変数の登録
						int min = getAverageNotePitch(tmp_melody_list.item(smax));
						int k=smax;
						for(int s=smax+1;s<tmp_melody_list.getLength();s++){
							int a = getAverageNotePitch(tmp_melody_list.item(s));
							if(a<min){
								min = a;
								k=s;
							}
						}
						Node old = tmp_hand.replaceChild(tmp_melody_list.item(smax),tmp_melody_list.item(k));
						tmp_hand.insertBefore(old,tmp_melody_list.item(smax));
					}
				}
			}
				
				NodeList new_melody_list = ((Element)tmp_hand).getElementsByTagName("melody");
				for(int s=0;s<new_melody_list.getLength()-1;s++){
					Node n_melody = new_melody_list.item(s);
					((Element)n_melody).setAttribute("NumAchord",Integer.toString(s));
					NodeList list_in_melody = n_melody.getChildNodes();
					for(int q=0;q<list_in_melody.getLength();q++){
						Node element=list_in_melody.item(q);
						if(element.getNodeName().equals("beam-group")){
						}else{
							int Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
							//このNodeと同じ_d-startの値を持つ音符を読み出し順で後ろに追加する
							for(int m_eld=0;m_eld<list_element_in_measure.getLength();m_eld++){
								Node n_elem = list_element_in_measure.item(m_eld);
								int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("_d-start"));
								if(Dstart == N_Dstart){
									n_elem.getParentNode().removeChild(n_elem);
									n_melody.insertBefore(n_elem, element);
									m_eld--;
								}
							}
						}
					}
				}

		NodeList tmp_element_list_in_hand = ((Element)tmp_hand).getChildNodes();
		// With no melodies built, the original melody stays untouched.
		if(tmp_element_list_in_hand.getLength()==0){
			return;
		}
		Node n_melody = tmp_element_list_in_hand.item(0);
		// Each move shrinks the live list, so index 0 is read each time until it is empty.
		for(int m_eld=0;m_eld<list_element_in_measure.getLength();m_eld++,m_eld--){
			Node m_element = list_element_in_measure.item(m_eld);
			m_element.getParentNode().removeChild(m_element);
			n_melody.appendChild(m_element);
		}
		//n_melodyは今分散和音の全ての音符を含んでいる、これを重なり順にDstartを参照しながら並び替える
		sortNotesByDuration(n_melody);
		// The original melody is empty by now and is replaced by the built melodies.
		hand.removeChild(melody);
		// appendChild moves each melody out of tmp_hand, so index 0 always holds the next one.
		for(int m_eld=0;m_eld<tmp_element_list_in_hand.getLength();m_eld--,m_eld++){
			Node n_melody_all = tmp_element_list_in_hand.item(m_eld);
			hand.appendChild(n_melody_all);
		}
		
	}
}
