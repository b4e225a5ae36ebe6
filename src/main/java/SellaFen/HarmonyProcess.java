/*
 * Reorganizes the harmony elements of an XML document and turns them into braille strings stored
 * as attributes. MoveHarmonyNodes drives the pass: it moves each measure's harmony elements into a
 * new harmony-group. When any exist, Make_upHarmonyNode fills empty groups and group starts from
 * the preceding group, and SetRhythm sends unevenly spaced measures to MatchRhythm to create
 * stem-harmony markers before InsertStem gives each marker a braille attribute. MakeHarmonyCode
 * then concatenates the codes of each group into its _b-code. RemoveHarmonyNodes instead drops
 * every harmony, and DivisionMark can overwrite braille on long markers.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class HarmonyProcess {
	
	private param.exec_paramter par = null;
	
	public HarmonyProcess(){
	}
	
	// "harmony"タグを削除
	public void RemoveHarmonyNodes(Document xmldoc, param.exec_paramter parm){
		this.par = parm;
		
		NodeList harmony_list = xmldoc.getElementsByTagName("harmony");	// "harmony"タグのNodeList作成
		// 削除するとリストが詰まるので、常に先頭を取り出す
		for(int i=0;i<harmony_list.getLength();i--,i++){
			Node harmony = harmony_list.item(i);	// "harmony"タグのNode作成
			
			harmony.getParentNode().removeChild(harmony);
		}
	}
	
	//---------------------------------------------  "harmony" 前処理 ---------------------------------------------
	public void MoveHarmonyNodes(Document xmldoc, param.exec_paramter parm){
		this.par = parm;
		// t stays 0, so SetRhythm always goes on to call InsertStem from this path.
		int t=0;
		
		NodeList measure_list = xmldoc.getElementsByTagName("measure");	// 小節ごとのNodeList作成
		
		for(int j=0;j<measure_list.getLength();j++){
			Node measure = measure_list.item(j);	// 小節ごとのNode作成
			
			// "harmony-group"タグを作成する。"harmony"タグのNodeList作成
			NodeList harmony_list = ((Element)measure).getElementsByTagName("harmony");
			
			if(harmony_list.getLength()!=0){	// "harmony"タグがあれば
				Node harmony_group = xmldoc.createElement("harmony-group");
				for(int i=0;i<harmony_list.getLength();i--,i++){
					Node harmony = harmony_list.item(i);
					
					harmony.getParentNode().removeChild(harmony);
					harmony_group.appendChild(harmony);
				}
				// The group is attached only after the loop because a group already inside the
				// measure would keep each moved harmony in the measure's live list, and the
				// head-taking loop above would never empty it.
				measure.appendChild(harmony_group);
			}
		}
		
		// Re-queried over the whole document; it is non-empty whenever any measure had harmony,
		// since those elements were moved rather than deleted.
		NodeList harmony_list = xmldoc.getElementsByTagName("harmony");
		
		if(harmony_list.getLength()!=0){
			Make_upHarmonyNode(xmldoc, parm);	// "harmony-group"を作成
			SetRhythm(xmldoc, parm, t);
		}
		
		// xml木からコードの点字を作成する
		MakeHarmonyCode(xmldoc, parm);
	}
	
	//------------------------------ リズム記号生成 -----------------------------------------------
	public void InsertStem(Document xmldoc, param.exec_paramter parm){
		this.par = parm;
		
		// Measure_numで分弱部
		NodeList part_list = xmldoc.getElementsByTagName("part");
		
		// t is the part's index, which BeatSarch uses to look up the same part again.
		for(int t=0;t<part_list.getLength();t++){	// パートごとのリストを取得
			Node part = part_list.item(t);
			
			NodeList stem_harmony_list = ((Element)part).getElementsByTagName("stem-harmony");	// リズム記号のリスト取得
			
			for(int j=0;j<stem_harmony_list.getLength();j++){	// リズム記号のリスト分繰り返し
				String S_H = "";
				Node stem_harmony = stem_harmony_list.item(j);	// リズム記号のリストから一つずつ取り出しNodeに格納
				// The grandparent is taken as the measure, so each stem-harmony must sit in a
				// harmony-group that sits directly under a measure, as MatchRhythm places it.
				Node measure = stem_harmony.getParentNode().getParentNode();
				int me_num = Integer.parseInt(((Element)measure).getAttribute("number"));	// measure_number取得
				// Divisions must be positive: BeatSarch returns 0 when no divisions element
				// precedes the measure, and the divisions by Divisions below would then throw
				// ArithmeticException.
				int Divisions = BeatSarch(xmldoc, parm, t, me_num);	// measureの分弱部取得
				
				int h_start = Integer.parseInt(((Element)stem_harmony).getAttribute("_d-start"));	// 開始位置取得
				int h_end = Integer.parseInt(((Element)stem_harmony).getAttribute("_d-end"));	// 終了位置取得
				
				int Length = h_end - h_start;	// 音価取得
				
				//"duration"タグ作成
				Node duration = xmldoc.createElement("duration");
				duration.appendChild(xmldoc.createTextNode(Integer.toString(Length)));
				stem_harmony.appendChild(duration);
				
				// Length is split into a count of double units, single units, halves and quarters
				// of Divisions; with Divisions 4 and Length 6, half is 0, quarter 1, eighth 1 and
				// sixteenth 0, so the switches below append "10" then "40" and braille becomes
				// "071040".
				int half = (h_end - h_start)/(Divisions*2);	// 分弱部２つ以上
				int quarter = ((h_end - h_start)%(Divisions*2))/Divisions;	// 分弱部１つ
				int eighth = 0;	// 分弱部の1/2
				int sixteenth = 0;	// 分弱部の1/4
				
				// With Divisions of 1 the eighth and sixteenth counts stay 0; Math.max keeps the
				// last divisor at least 1 when Divisions is 2 or 3.
				if(Divisions/2 != 0){
					eighth = ((h_end - h_start)%Divisions)/(Divisions/2);
					sixteenth = (((h_end - h_start)%Divisions)%(Divisions/2))/Math.max(1, Divisions/4);
				}
				
				//-------------分弱部２つ以上：半分＋1/2＋1/4等-------------
				//--------------------------------------------------------
				switch(half){
				case 0:
					switch(quarter){
					case 0:
						switch(eighth){
						case 0:
							switch(sixteenth){
							case 0:				// [00][00][00][00]
								break;
							
							case 1:				// [00][00][00][01]
								S_H = S_H + "70";
								break;
								
							default:
								break;
							}
							break;
							
						case 1:
							S_H = S_H + "30";
							switch(sixteenth){
							case 0:				// [00][00][01][00]
								break;
							
							case 1:				// [00][00][01][01]
								S_H = S_H + "40";
								break;
							
							default:
								break;
							}
							break;
							
						default:
							break;
						}
						break;
				
					case 1:
						S_H = S_H + "10";
						switch(eighth){
						case 0:
							switch(sixteenth){
							case 0:				// [00][01][00][00]
								break;
								
							case 1:				// [00][01][00][01]
								S_H = S_H + "011170";
								break;
								
							default:
								break;
							}
							break;
						
						case 1:
							S_H = S_H + "40";
							switch(sixteenth){
							case 0:				// [00][01][01][00]
								break;
								
							case 1:				// [00][01][01][01]
								S_H = S_H + "011170";
								break;
								
							default:
								break;
							}
							break;
							
						default:
							break;
						}
						break;

					default:
						break;
					}
					break;
					
				case 1:
					S_H = S_H + "50";
					switch(quarter){
					case 0:
						switch(eighth){
						case 0:
							switch(sixteenth){
							case 0:				// [01][00][00][00]
								break;
							
							case 1:				// [01][00][00][01]
								S_H = S_H + "011170";
								break;
								
							default:
								break;
							}
							break;
							
						case 1:
							S_H = S_H + "011130";
							switch(sixteenth){
							case 0:				// [01][00][01][00]
								break;
							
							case 1:				// [01][00][01][01]
								S_H = S_H + "40";
								break;
							
							default:
								break;
							}
							break;
							
						default:
							break;
						}
						break;
				
					case 1:
						S_H = S_H + "40";
						switch(eighth){
						case 0:
							switch(sixteenth){
							case 0:				// [01][01][00][00]
								break;
								
							case 1:				// [01][01][00][01]
								S_H = S_H + "011170";
								break;
								
							default:
								break;
							}
							break;
						
						case 1:
							S_H = S_H + "011130";
							switch(sixteenth){
							case 0:				// [01][01][01][00]
								break;
								
							case 1:				// [01][01][01][01]
								S_H = S_H + "40";
								break;
								
							default:
								break;
							}
							break;
							
						default:
							break;
						}
						break;

					default:
						break;
					}
					break;
					
				default:
					break;
				}
				//--------------------------------------------------------
				
				((Element)stem_harmony).setAttribute("braille", "07" + S_H);
			}
		}
	}
	
	// -------------------------------分割記号生成----------------------------------------
	public void DivisionMark(Document xmldoc, param.exec_paramter parm){
		this.par = parm;
		
		// s_Length carries over between measures but is reset from the first pair whenever j is 1,
		// so each measure with two or more stem-harmony elements gets its own minimum.
		int s_Length = 0;
		
		NodeList measure_list = xmldoc.getElementsByTagName("measure");	//小節ごとのリストを取得
		
		for(int i=0;i<measure_list.getLength();i++){	//小節ごとのリスト分処理を繰り返す
			Node measure = measure_list.item(i);	// リストから取り出しNodeに格納
			
			NodeList stem_harmony_list = ((Element)measure).getElementsByTagName("stem-harmony");	// 小節内のリズム記号のリストを取得
			
			// Starting at 1 means a measure with a single stem-harmony is left unchanged.
			for(int j=1;j<stem_harmony_list.getLength();j++){	//リズム記号が小節内で分かれている場合
				Node stem_harmony = stem_harmony_list.item(j);	//j番目のリズム記号
				
				int h_start = Integer.parseInt(((Element)stem_harmony).getAttribute("_d-start"));	// j番目のリズム記号の開始位置取得
				int h_end = Integer.parseInt(((Element)stem_harmony).getAttribute("_d-end"));	// j番目のリズム記号の終了位置取得
				
				int Length = h_end - h_start;	// リズム記号の音価取得
				
				int h_start2 = Integer.parseInt(((Element)stem_harmony_list.item(j-1)).getAttribute("_d-start"));	// j-1番目のリズム記号の開始位置取得
				int h_end2 = Integer.parseInt(((Element)stem_harmony_list.item(j-1)).getAttribute("_d-end"));	// j-1番目のリズム記号の終了位置取得
				
				int Length2 = h_end2 - h_start2;	// リズム記号の音価取得
				
				if(j == 1 || Length2 < s_Length){
					s_Length = Length2;
				}
				if(Length < s_Length){
					s_Length = Length;	//小節内でここまでの最も短い音価
				}

				System.out.println("@@@@@@@@@@@@@@s_Length ="+s_Length+(i+1));
				
				// This rewrite runs once for each adjacent pair. The last one uses the shortest length
				// in the measure.
				for(int n=0;n<stem_harmony_list.getLength();n++){
					String S_H = "";
					
					Node stem_harmony2 = stem_harmony_list.item(n);
					
					int h_start3 = Integer.parseInt(((Element)stem_harmony2).getAttribute("_d-start"));	// n番目のリズム記号の開始位置取得
					int h_end3 = Integer.parseInt(((Element)stem_harmony2).getAttribute("_d-end"));	// n番目のリズム記号の終了位置取得
					
					int Length3 = h_end3 - h_start3;	// リズム記号の音価取得
					
					// Example: lengths 4 and 2 give s_Length 2, so the first gets Marks 2 and
					// braille "4466" while the second gets Marks 1; a zero-length stem-harmony
					// would make s_Length 0 and this division throw ArithmeticException.
					int Marks = Length3/s_Length;	// 分割数
					
					for(int m=0;m<Marks-1;m++){
						S_H = S_H + "66";	// 分割記号部分
					}
				
					// A stem-harmony whose length is less than twice the shortest keeps whatever
					// braille it already had.
					if(Marks > 1){
						((Element)stem_harmony2).setAttribute("braille", "44" + S_H);	// 分割記号を設定
					}
				}
			}
		}
	}

	////// 近傍和音にリズム生成 ///////////////
	public void MatchRhythm(Document xmldoc, param.exec_paramter parm, int i){
		this.par = parm;
		
		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		Node measure = measure_list.item(i);
		// Measures and measure_duration elements are matched by index i in document order, so the
		// i-th measure_duration must belong to the i-th measure.
		NodeList measure_duration_list = xmldoc.getElementsByTagName("measure_duration");
		Node measure_duration = measure_duration_list.item(i);
		
		System.out.println("均等じゃない小節は" + (i+1) + "小節目" );
		// 現在の小節の長さを取得
		String dur = ((Element)measure_duration).getAttribute("_dur");
		int Dur = Integer.parseInt(dur);
		
		// When reached through MoveHarmonyNodes, this list includes the zero-start copies added by
		// Make_upHarmonyNode.
		NodeList harmony_list = ((Element)measure).getElementsByTagName("harmony");
		
		for(int j=0;j<harmony_list.getLength();j++){
			int h_end;
			
			Node harmony = harmony_list.item(j);
			
			String H_start = ((Element)harmony).getAttribute("_d-start");
			int h_start = Integer.parseInt(H_start);
			
			// Each harmony spans up to the next harmony's start, and the last one up to the
			// measure's _dur.
			if(j == harmony_list.getLength()-1){
				h_end = Dur;
			} else {
				String H_end = ((Element)harmony_list.item(j+1)).getAttribute("_d-start");
				h_end = Integer.parseInt(H_end);
			}
			
			NodeList melody_list = ((Element)measure).getElementsByTagName("melody");
			// Only the first melody element of the measure is consulted, and its children are cast
			// to Element, so it must hold element children only.
			NodeList note_list = ((Element)melody_list.item(0)).getChildNodes();
			
			// The child at index 0 is never compared.
			for(int n=1;n<note_list.getLength();n++){
				Node note = note_list.item(n);
				
				String st_n_start = ((Element)note).getAttribute("_d-start");
				String st_n_end = ((Element)note).getAttribute("_d-end");
				int n_start = Integer.parseInt(st_n_start);
				
				// Each note that starts exactly where the harmony starts yields its own
				// stem-harmony, so two such notes give two markers.
				if(n_start == h_start){
					Integer.parseInt(st_n_end);
					
					Node stem_harmony = xmldoc.createElement("stem-harmony");
					Node stem = xmldoc.createElement("stem");
					
					if(h_end == Dur){
						harmony.getParentNode().appendChild(stem_harmony);
						stem_harmony.appendChild(stem);
					} else {
						// Inserting a stem-harmony leaves harmony_list unchanged, since that live
						// list tracks only harmony tags, so j+1 still names the next harmony.
						harmony.getParentNode().insertBefore(stem_harmony, harmony_list.item(j+1));
						stem_harmony.appendChild(stem);
					}
					((Element)stem_harmony).setAttribute("_d-start", H_start);
					
					if(j == harmony_list.getLength()-1){
						((Element)stem_harmony).setAttribute("_d-end", dur);
					} else {
						((Element)stem_harmony).setAttribute("_d-end", ((Element)harmony_list.item(j+1)).getAttribute("_d-start"));
					}
				}
			}
		}
	}
	
	
	////// リズム作成 ////////////////////////
	public void SetRhythm(Document xmldoc, param.exec_paramter parm, int t){
		this.par = parm;
		
		NodeList measure_list = xmldoc.getElementsByTagName("measure");
		NodeList measure_duration_list = xmldoc.getElementsByTagName("measure_duration");
		
		// Loops over the measure_duration elements and takes the measure at the same index.
		for(int i=0;i<measure_duration_list.getLength();i++){
			
			Node measure = measure_list.item(i);
			Node measure_duration = measure_duration_list.item(i);
			
			int Dur = Integer.parseInt(((Element)measure_duration).getAttribute("_dur"));
			NodeList harmony_list = ((Element)measure).getElementsByTagName("harmony");
			
			if(harmony_list.getLength() != 0){
				// 1小節の中の均等な間隔を決定
				int spacing = Dur/harmony_list.getLength();
				int m = 0;
				int n = 0;	// 均等かそうでないか判断 0 = そうでない、1 = 均等
				
				if(Dur%harmony_list.getLength() == 0){	//　小節の長さが均等に割り切れる
					for(int j=0;j<harmony_list.getLength();j++){
						Node harmony = harmony_list.item(j);
						
						if(Integer.parseInt(((Element)harmony).getAttribute("_d-start")) == j*spacing){
							m++;	// 均等な位置にある和音の数
							
							if(m == harmony_list.getLength()){
								System.out.println("均等な小節は " + (i+1));
								n = 1;
							}
						}
					}
				}
				// Evenly spaced measures get no stem-harmony here.
				switch(n){
				case 0:
					// 均等じゃない
					MatchRhythm(xmldoc, parm, i);
					break;
				
				default:
					break;
				}
			}
		}
		
		// InsertStem runs only after every measure has been matched, because it reads the
		// stem-harmony elements that MatchRhythm creates.
		switch(t){
		case 0:
			InsertStem(xmldoc, parm);
			break;
			
		default:
			break;
		}
	}

	///////////  BeatSarch  ///////////////////////////////////////////////
	// arg: xml document, param,  int numbers of part, int current measure number
	// ret: int divisions
	////////////////////////////////////////////////////////////////////////
	public int BeatSarch(Document xmldoc, param.exec_paramter parm, int parts, int me_num){
		this.par = parm;
		
		int Divisions = 0;
		
		NodeList part_list = xmldoc.getElementsByTagName("part");
		// parts indexes the document's part elements; the grandparent of each divisions element is
		// treated as its measure.
		NodeList divisions_list = ((Element)part_list.item(parts)).getElementsByTagName("divisions");
		
		for(int i=0;i<divisions_list.getLength();i++){
			Node measure = divisions_list.item(i).getParentNode().getParentNode();
			int me_num2 = Integer.parseInt(((Element)measure).getAttribute("number"));
			
			// The scan stops at the first divisions whose measure number exceeds me_num, so
			// divisions must appear in ascending measure order, and the last non-empty value
			// before that wins: divisions 4 in measure 1 and 8 in measure 5 give 4 for me_num 3
			// and 8 for me_num 5.
			if(me_num < me_num2){
				break;
			}
			
			Node divisions = divisions_list.item(i);
			String temp = ((Element)divisions).getFirstChild().getNodeValue();
			
			if(!temp.equals("")){
				Divisions = Integer.parseInt(temp);
			}
		}
		return Divisions;
	}
	
	
	// "harmony"が無くなった所に"harmony-group"タグ作成
	public void Make_upHarmonyNode(Document xmldoc, param.exec_paramter parm){
		StructureChange sc = new StructureChange();
		this.par = parm;
		
		//------------------ "harmony-group"タグ前処理 -------------------------
		NodeList part_list = xmldoc.getElementsByTagName("part");
		
		for(int t=0;t<part_list.getLength();t++){
			Node part = part_list.item(t);
			NodeList measure_list = ((Element)part).getElementsByTagName("measure");
			
			for(int j=0;j<measure_list.getLength();j++){
				Node measure = measure_list.item(j);
				NodeList harmony_group_list = ((Element)measure).getElementsByTagName("harmony-group");
		
				// Because measure j-1 may itself have just received a group, a run of measures
				// without harmony after one that has some all get an empty group: groups in
				// measure 1 only give measures 2 and 3 one each. Measure 0 of a part never gets
				// one here.
				if(harmony_group_list.getLength() == 0 && j != 0){
					NodeList harmony_group2_list = ((Element)measure_list.item(j-1)).getElementsByTagName("harmony-group");
					
					if(harmony_group2_list.getLength() != 0){
						Node harmony_group2 = xmldoc.createElement("harmony-group");
						measure.appendChild(harmony_group2);
					}
				}
			}
		}
		
		// This list spans all parts in document order, so the group before a part's first group
		// can belong to the previous part.
		NodeList harmony_group_list = xmldoc.getElementsByTagName("harmony-group");	// "harmony-group"リストを作成
		
		if(harmony_group_list.getLength() != 0){
//---------------------------------------------------------------------------
			// "harmony"が無い所に直前の"harmony"を追加
			for(int j=0;j<harmony_group_list.getLength();j++){
				Node harmony_group = harmony_group_list.item(j);
				
				NodeList harmony_list = ((Element)harmony_group).getElementsByTagName("harmony");	// "harmony-group"タグ内のリストを作成
				
				// An empty group borrows a deep copy of the preceding group's last child with
				// start, end and sequence zeroed; working in order lets that copy feed the next
				// empty group in turn. The first group in the document is never filled.
				if(harmony_list.getLength() == 0 && j != 0){
					Node harmony = harmony_group_list.item(j-1).getLastChild();
					
					Node clone_harmony = harmony_group.appendChild(harmony.cloneNode(true));
					
					((Element)clone_harmony).setAttribute("_d-end", "0");
					((Element)clone_harmony).setAttribute("_d-start", "0");
					((Element)clone_harmony).setAttribute("sequence", "0");
				}
			}

//------------------------------------------------------------------------------
			// 小節の頭に_d-start=0の"harmony"が無い場合、直前の"harmony"を先頭に追加
			for(int j=0;j<harmony_group_list.getLength();j++){
				Node harmony_group = harmony_group_list.item(j);
			
				int b = Integer.parseInt(((Element)((Element)harmony_group).getFirstChild()).getAttribute("_d-start"));
				
				// A group whose first child does not start at 0 gets a zeroed copy of the
				// preceding group's last child put in front, so every group after the first begins
				// at 0.
				if(b != 0 && j != 0){
					Node harmony = harmony_group_list.item(j-1).getLastChild();
					
					Node clone_harmony = harmony_group.insertBefore(harmony.cloneNode(true), harmony_group.getFirstChild());
					
					((Element)clone_harmony).setAttribute("_d-end", "0");
					((Element)clone_harmony).setAttribute("_d-start", "0");
					((Element)clone_harmony).setAttribute("sequence", "0");
				}
			}
		}
		// write xml file for test
		sc.OutputFile( "C:\\Users\\example_user\\My Work\\braille\\"
						+ "BrailleMUSE\\TEST3\\"
						+ "kiroku\\" + "temp_k10_afterHarmonyProcess1.xml", xmldoc);
	}

	///////////  MakeHarmonyCode  /////////////////////////////////////////
	// arg: xml document, param,
	////////////////////////////////////////////////////////////////////////
	public void MakeHarmonyCode(Document xmldoc, param.exec_paramter parm){
		this.par = parm;
		
		// object dictionary
		DicHarmony dc = new DicHarmony();
		int num = dc.NumCategory();
		
		//---------- "harmony-group"ごとに“_b-code”を作成-----------------------
		NodeList harmony_group_list = xmldoc.getElementsByTagName("harmony-group");
		
		// init "_b-code"
		for(int i=0;i<harmony_group_list.getLength();i++){
			org.w3c.dom.Node harmony_group = harmony_group_list.item(i);
			((Element)harmony_group).setAttribute("_b-code", "0444");
		}
		
		// Each group starts from "0444", and each child appends its code to both _b-code and
		// _b-code0, which are set to the same text each time; children are taken in document
		// order, so harmony and stem-harmony codes interleave as they sit in the group.
		for(int t=0;t<harmony_group_list.getLength();t++){
			Node harmony_group = harmony_group_list.item(t);
			
			NodeList harmony_list = ((Element)harmony_group).getChildNodes();
			
			for(int i=0;i<harmony_list.getLength();i++){
				Node harmony = harmony_list.item(i);
				
				String code_symbol = "";
				String code_braille = "";
				
				// A child counts as a rhythm marker when its first child is a stem element, as
				// MatchRhythm builds it; the braille attribute already on it is appended
				// unchanged.
				if(harmony.getFirstChild().getNodeName().equals("stem")){
					String cv_stm = ((Element)harmony).getAttribute("braille");
					code_braille = code_braille + cv_stm;
					
					String H_group = ((Element)harmony.getParentNode()).getAttribute("_b-code");
					((Element)harmony.getParentNode()).setAttribute("_b-code", H_group + code_braille);
					((Element)harmony.getParentNode()).setAttribute("_b-code0", H_group + code_braille);
				} else {
					// For any other child, each dictionary category j gives a tag name; the text
					// of the first matching descendant goes through DicConv and DicConv2, and both
					// results are appended only when DicConv returns non-null, so codes follow
					// category index order.
					for(int j=0;j<num;j++){
						String nn_dic = dc.SelectandGetNameNode(j);

						if(nn_dic != null){
							NodeList nl = ((Element)harmony).getElementsByTagName(nn_dic);
							
							if(nl.getLength() != 0){
								
								//-----get XmlNode!!!-----
								System.out.print("in HarmonyProcess <"+j+"> nl_name = "+nl.item(0).getNodeName());
								System.out.println(", first_chirld = "+nl.item(0).getFirstChild().getNodeValue());
								//------------------------
								
								String cv_sym = dc.DicConv(nl.item(0).getFirstChild().getNodeValue());
								String cv_brl = dc.DicConv2(nl.item(0).getFirstChild().getNodeValue());
								
								if(cv_sym != null){
									code_symbol = code_symbol + cv_sym;
									code_braille = code_braille + cv_brl;
								}
							}
						}
					}
					String H_group = ((Element)harmony.getParentNode()).getAttribute("_b-code");
					((Element)harmony.getParentNode()).setAttribute("_b-code", H_group + code_braille);
					((Element)harmony.getParentNode()).setAttribute("_b-code0", H_group + code_braille);
				}
			}
		}
	}

} // class HarmonyProcess end
