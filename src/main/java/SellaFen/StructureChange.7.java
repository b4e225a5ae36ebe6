package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {

	public Document xmldoc;
	
	public exec_paramter parameter; //外部変数　パラメータの値

	/**
	 * 機能：Chordタグ要素中のNoteタグ要素の並び順を変える．
	 * @param xmldoc XMLドキュメント
	 * @param para コマンドラインパラメータ
	 */
	private void arrangeNoteOrderInChord(Document xmldoc, exec_paramter para) {
		// This element is the not-found value handed to selectCNode and compared by identity.
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp< parts.getLength(); pp++){
		    
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");	

			for(int ii=0; ii< measure_list.getLength(); ii++){		// Measureの数だけループする．		    

				NodeList chord_list = ((Element)measure_list.item(ii)).getElementsByTagName("chord");
				
				int pitch = 0; 
				int n = 0;
				int i;
				for(i=0; i< chord_list.getLength(); i++){
					Node chord = chord_list.item(i);

					NodeList note_list = ((Element)chord).getElementsByTagName("note");

					Node PChord = chord.getParentNode();
					//chord_order パラメータで仕様を切り替える
					if(para.chord_order != 2 && 
							(para.chord_order != 0 || (!chord.getParentNode().getParentNode().getNodeName().equals("righthand") &&
									!chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand") &&
									!chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand" )))){
						// ピッチの低い順に並べ替える
						for(int i1=0; i1< (note_list.getLength()-1); i1++){			// Noteの数だけループする．
							Node note_i1 = note_list.item(i1);
							// Only notes directly under this chord take part. Notes in a nested
							// chord have this chord as grandparent, not PChord, and are left for
							// that chord's own pass.
							if(!note_i1.getParentNode().getParentNode().isSameNode(PChord))
								continue;
						    
							int min = getAverageNotePitch(note_i1); 
							int k1  = i1;
							for(int j1=i1+1; j1<note_list.getLength(); j1++){
								Node note_j1 = note_list.item(j1);
								if(!note_j1.getParentNode().getParentNode().isSameNode(PChord))
									continue;
								int aj1 = getAverageNotePitch(note_j1);
								if(aj1 < min){
									min = aj1;
									k1  = j1;
								}
							}

							// This swaps note i1 and note k1 through the live list. replaceChild
							// moves note i1 into k1's slot and returns note k1. item(i1) then
							// names the node that followed note i1, so insertBefore puts note k1
							// into the slot note i1 left. Repeating this for each i1 gives a
							// selection sort.
							Node old = chord.replaceChild(note_list.item(i1),note_list.item(k1));
							chord.insertBefore(old,note_list.item(i1));
						}
					}else{
						// ピッチの高い順に並べ替える
						for(int i1=0; i1< (note_list.getLength()-1); i1++){			// Noteの数だけループする．
						    Node note_i1 = note_list.item(i1);
						    if(!note_i1.getParentNode().getParentNode().isSameNode(PChord))
							    continue;
						    
						    // In this branch min holds the highest value found so far.
						    int min = getAverageNotePitch(note_i1); 
						    int k1  = i1;
						    for(int j1=i1+1; j1<note_list.getLength(); j1++){
							Node note_j1 = note_list.item(j1);
							if(!note_j1.getParentNode().getParentNode().isSameNode(PChord))
								continue;
							int aj1 = getAverageNotePitch(note_j1);
							if(aj1 > min){
							    min = aj1;
							    k1  = j1;
							}
						    }

						    Node old = chord.replaceChild(note_list.item(i1),note_list.item(k1));
						    chord.insertBefore(old,note_list.item(i1));
						}
					}
					
					//NoteにChordタグ内での順番を表すc-seq属性を付与する
					//Noteの数をchordにc-num属性に記録
					int num_note = note_list.getLength();					
					//grace-e対応
					boolean grace_e = chord.getParentNode().getNodeName().equals("grace-e");
					int i_num = 0;
					int g_num = 0;
					for(int i1=0; i1<num_note; i1++){
						Node note = note_list.item(i1);
						Node p_note = note.getParentNode(); //ノートの一つ上の階層
						//chordの直下にないノートは除外
						if(!p_note.getNodeName().equals("chord")){
							continue;
						}
						if(grace_e){//存在する場合
							((Element)note).setAttribute("c-seq", String.valueOf(g_num));
							g_num++;
						}else{
							//存在しない場合は、grace-eを除外
							if(!p_note.getParentNode().getNodeName().equals("grace-e")){
								((Element)note).setAttribute("c-seq", String.valueOf(i_num));
								i_num++;
							}
						}
					}
					
					if(grace_e){
						((Element)chord).setAttribute("c-num", String.valueOf(g_num));
					}else{	//grace-eを除外した数を入れる。
						((Element)chord).setAttribute("c-num", String.valueOf(i_num));
					}
				}
				//chord1つ目のみarticulationを適用
				for(i=0; i< chord_list.getLength(); i++){
					Node chord = chord_list.item(i);
					NodeList note_list = ((Element)chord).getElementsByTagName("note");
					
					// These are reset for each chord, so nothing carries over from the previous
					// chord.
					Node rmed_artic = null;
					Node rmed_time = null;
					Node rmed_tuplet = null;
					String seq = "";
					
					// 取り外したarticulationsを保持する配列
					NodeList artics = ((Element)chord).getElementsByTagName("articulations");
					Node artic_array[] = null;
					
					// The array stays null only when the chord has no articulations, and then the
					// store below is never reached. aa rises at most once per note that has
					// articulations, so it stays below the length.
					if(artics.getLength()!=0){
						artic_array =  new Node[artics.getLength()];
						for(int aa=0; aa < artic_array.length; aa++) artic_array[aa] = null;
						
					}
					
					int aa = 0;
					// Noteの数だけループする．
					for(int j=0; j< note_list.getLength(); j++){
						
						Node note = note_list.item(j);
						if(seq.equals("")){
							seq = ((Element)note).getAttribute("sequence");
						}
						Node artic = selectCNode(note, "articulations", nullnode);
						
						if(artic != nullnode){
							String trem  = ((Element)artic).getAttribute("tremolo-type");
							String harm =  ((Element)artic).getAttribute("harmonic-type");
							// tremolo-single is split off into its own articulations element that
							// stays on this note, and the rest is moved. When nothing but text,
							// dummy or tremolo-single is inside, the element is left in place.
							if(trem.equals("tremolo-single")){
								//中身の確認
								NodeList ele_s = artic.getChildNodes();
								int nn = 0; //子供の数
								for(int jj = 0 ; jj < ele_s.getLength(); jj++){
									String name = ele_s.item(jj).getNodeName();
									if(name.equals("#text")||name.equals("artticulation-dummy")||
											name.equals("tremolo-single")) continue;
									nn++;
								}
								if(nn==0){//子供が一人もいなければ
									//なにもしない
									rmed_artic=null;
								}else{
									Node tremolo = selectCNode(artic,"tremolo-single",nullnode);
									Node rm_tremolo =artic.removeChild(tremolo);
									Node artic_tremolo =  xmldoc.createElement("articulations");
									artic_tremolo.appendChild(rm_tremolo);
									((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
									artic.getParentNode().insertBefore(artic_tremolo, artic);//tremoloのみの属性値を持つものを作成
									//元々あったものの属性値を消去
									((Element)artic).removeAttribute("tremolo-type");
									rmed_artic = artic.getParentNode().removeChild(artic);
								}
							}else if(!harm.equals("artificial-harmonic")){
								rmed_artic = artic.getParentNode().removeChild(artic);
							}
						}
						
						// Each note loses its time-modification and tuplet. Only the last one
						// removed is put back, on the first note.
						Node time = selectCNode(note, "time-modification", nullnode);
						if(time != nullnode){
							rmed_time = time.getParentNode().removeChild(time);
						}
						
						Node tuplet = selectCNode(note, "tuplet", nullnode);
						if(tuplet != nullnode){
							rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
						}
					
						if((rmed_artic!=null && artic !=nullnode)){
							artic_array[aa] =  rmed_artic;
							aa++;
						}
					}
					
					//楽曲内でarticulationが使用されている場合
					if(rmed_artic != null){
						// After sorting, the first note is the lowest or highest pitch. It must
						// have a child, because moved nodes go before its first child.
						Node first_note = note_list.item(0);
						Node artic = selectCNode(first_note, "articulations", nullnode);
						
						if(artic == nullnode){
							//先頭のnoteにarticulationがなければ，そのまま先頭に挿入する
							Node first = first_note.getFirstChild();
							first.getParentNode().insertBefore(rmed_artic,first);
						}else{
							//集めたarticulationの中身と属性を先頭のarticulationにまとめる
							for(aa=0; aa < artic_array.length; aa++){
								// A null entry marks the end of the filled part of the array.
								if(artic_array[aa]==null) break;
								NodeList arti_dummys = ((Element)artic).getElementsByTagName("artticulation-dummy");
								if(arti_dummys.getLength() !=0 ){
									//一つのarticulation内において一つのdummyで十分
									arti_dummys.item(0).getParentNode().removeChild(arti_dummys.item(0));
								}
								
								NodeList ch_artic_s = artic_array[aa].getChildNodes();
								// jj--,jj++ cancel out, so item(0) is always taken. appendChild
								// moves that child out of the source, the list shrinks, and the
								// loop ends once the source is empty.
								for(int jj=0; jj<ch_artic_s.getLength(); jj--,jj++){
									artic.appendChild(ch_artic_s.item(jj));
								}
								// Nonempty stc/harmonic/tremolo-type values are copied onto the
								// merged element. A later entry overwrites an earlier one.
								for(int at=0; at < artic_type.length; at++){
									String atype  = ((Element)artic_array[aa]).getAttribute(artic_type[at]);
									if(!atype.equals("")){
										((Element)artic).setAttribute(artic_type[at],atype);	
									}
								}
							}
						}
					}
					
					if(rmed_time != null){
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_time,first);
					}
					
					if(rmed_tuplet != null){
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_tuplet,first);
					}
					
					// 運弓記号(up-bow/down-bow)を先頭のNoteへ移す
					for(int b =0; b < bows_type.length; b++){
						NodeList bows = ((Element) chord).getElementsByTagName(bows_type[b]);
						if(bows.getLength()>0){ 
							//音符リスト取得 
							NodeList notes = ((Element)chord).getElementsByTagName("note");
							Node bow      = bows.item(0); 
							Node note_1st = notes.item(0); 
							Node note_bow = bow.getParentNode().getParentNode(); 
							
							//先頭のnote以外が運弓記号を持っている場合
							if(!note_bow.isSameNode(note_1st)){ 
								//bowsの一つ上の階層＝technical
								Node tech = bow.getParentNode();
								
								// CountElement ignores text nodes. When the bow is the only
								// element, the whole technical element moves.
								if(CountElement(tech)==1){
									// technical内に要素がbowsしかない
									//先頭のNoteにtechnical要素ごと移動する。
									tech.getParentNode().removeChild(tech);
									note_1st.appendChild(tech);
								}else{
									//technical要素を作ってbowsだけ移設する 
									Node tech_1st = xmldoc.createElement("technical"); 
									note_1st.appendChild(tech_1st); 
									bow.getParentNode().removeChild(bow); 
									tech_1st.appendChild(bow);
								}
								// This leaves the bows_type loop, so at most one bow moves per
								// chord, and up-bow is checked first.
								break;
							} 
						} 
					}
					
				}	//Artic値の移動ここまで	
			}
		}
	}
	//移動方向の種類
	private String[] bows_type = {"up-bow","down-bow"};
	
	/**
	 * Counts child nodes that are not text. Comments and other non-text nodes are counted.
	 */
	private int CountElement(Node tech) {
		NodeList els = tech.getChildNodes();
		int num=0;
		for(int i=0; i<els.getLength(); i++){
		    if(els.item(i).getNodeName().equals("#text"))
		    	continue;
		    num++;
		}
		return num;
	}
	//articulation の属性値の種類	
	private String[] artic_type = {"stc-type","harmonic-type","tremolo-type"};

	/**
	 * Same note sort as arrangeNoteOrderInChord. Here c-seq and c-num count every descendant note,
	 * nested chords included. Articulations are moved with no artificial-harmonic exception and no
	 * attribute merge.
	 */
	private void arrangeNoteOrderInChord_org(Document xmldoc, exec_paramter para) {
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp< parts.getLength(); pp++){
		    
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");	

			for(int ii=0; ii< measure_list.getLength(); ii++){		// Measureの数だけループする．		    

				NodeList chord_list = ((Element)measure_list.item(ii)).getElementsByTagName("chord");
				
				int pitch = 0; 
				int n = 0;
				int i;
				for(i=0; i< chord_list.getLength(); i++){
					Node chord = chord_list.item(i);

					NodeList note_list = ((Element)chord).getElementsByTagName("note");

					Node PChord = chord.getParentNode();
					//chord_order パラメータで仕様を切り替える
					if(para.chord_order != 2 && 
							(para.chord_order != 0 || (!chord.getParentNode().getParentNode().getNodeName().equals("righthand") &&
									!chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand") &&
									!chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand" )))){
						// ピッチの低い順に並べ替える
						for(int i1=0; i1< (note_list.getLength()-1); i1++){			// Noteの数だけループする．
							Node note_i1 = note_list.item(i1);
							if(!note_i1.getParentNode().getParentNode().isSameNode(PChord))
								continue;
						    
							int min = getAverageNotePitch(note_i1); 
							int k1  = i1;
							for(int j1=i1+1; j1<note_list.getLength(); j1++){
								Node note_j1 = note_list.item(j1);
								if(!note_j1.getParentNode().getParentNode().isSameNode(PChord))
									continue;
								int aj1 = getAverageNotePitch(note_j1);
								if(aj1 < min){
									min = aj1;
									k1  = j1;
								}
							}

							Node old = chord.replaceChild(note_list.item(i1),note_list.item(k1));
							chord.insertBefore(old,note_list.item(i1));
						}
					}else{
						// ピッチの高い順に並べ替える
						for(int i1=0; i1< (note_list.getLength()-1); i1++){			// Noteの数だけループする．
						    Node note_i1 = note_list.item(i1);
						    if(!note_i1.getParentNode().getParentNode().isSameNode(PChord))
							    continue;
						    
						    int min = getAverageNotePitch(note_i1); 
						    int k1  = i1;
						    for(int j1=i1+1; j1<note_list.getLength(); j1++){
							Node note_j1 = note_list.item(j1);
							if(!note_j1.getParentNode().getParentNode().isSameNode(PChord))
								continue;
							int aj1 = getAverageNotePitch(note_j1);
							if(aj1 > min){
							    min = aj1;
							    k1  = j1;
							}
						    }

						    Node old = chord.replaceChild(note_list.item(i1),note_list.item(k1));
						    chord.insertBefore(old,note_list.item(i1));
						}
					}
					
					//NoteにChordタグ内での順番を表すc-seq属性を付与する
					//Noteの数をchordにc-num属性に記録
					int num_note = note_list.getLength();
					for(int i1=0; i1<num_note; i1++){
						Node note = note_list.item(i1);
						((Element)note).setAttribute("c-seq", String.valueOf(i1));
						((Element)chord).setAttribute("c-num", String.valueOf(num_note));
					}
				}
				//chord1つ目のみarticulationを適用
				for(i=0; i< chord_list.getLength(); i++){
					Node chord = chord_list.item(i);

					NodeList note_list = ((Element)chord).getElementsByTagName("note");

					Node rmed_artic = null;
					Node rmed_time = null;
					Node rmed_tuplet = null;
					String seq = "";
					for(int j=0; j< note_list.getLength(); j++){
						Node note = note_list.item(j);
						if(seq.equals("")){
							seq = ((Element)note).getAttribute("sequence");
						}
						Node artic = selectCNode(note, "articulations", nullnode);
						if(artic != nullnode){
							String trem  = ((Element)artic).getAttribute("tremolo-type");
							if(trem.equals("tremolo-single")){
								//中身の確認
								NodeList ele_s = artic.getChildNodes();
								int nn = 0; //子供の数
								for(int jj = 0 ; jj < ele_s.getLength(); jj++){
									String name = ele_s.item(jj).getNodeName();
									if(name.equals("#text")||name.equals("artticulation-dummy")||
											name.equals("tremolo-single")) continue;
									nn++;
								}
								if(nn==0){//子供が一人もいなければ
									//なにもしない
									rmed_artic=null;
								}else{
									Node tremolo = selectCNode(artic,"tremolo-single",nullnode);
									Node rm_tremolo =artic.removeChild(tremolo);
									Node artic_tremolo =  xmldoc.createElement("articulations");
									artic_tremolo.appendChild(rm_tremolo);
									((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
									artic.getParentNode().insertBefore(artic_tremolo, artic);//tremoloのみの属性値を持つものを作成
									//元々あったものの属性値を消去
									((Element)artic).removeAttribute("tremolo-type");
									rmed_artic = artic.getParentNode().removeChild(artic);
								}
							}else{
								rmed_artic = artic.getParentNode().removeChild(artic);
							}
						}
						
						Node time = selectCNode(note, "time-modification", nullnode);
						if(time != nullnode){
							rmed_time = time.getParentNode().removeChild(time);
						}
						
						Node tuplet = selectCNode(note, "tuplet", nullnode);
						if(tuplet != nullnode){
							rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
						}
					}
					
					//楽曲内でarticulationが使用されている場合
					if(rmed_artic != null){
						Node first_note = note_list.item(0);
						Node artic = selectCNode(first_note, "articulations", nullnode);
						
						if(artic == nullnode){
							//先頭のnoteにarticulationがなければ，そのまま先頭に挿入する
							Node first = first_note.getFirstChild();
							first.getParentNode().insertBefore(rmed_artic,first);
						}else{
							NodeList ch_artic_s = rmed_artic.getChildNodes();
							// appendChildで移動すると子リストが詰まるので，常に先頭を移す
							while(ch_artic_s.getLength() > 0){
								artic.appendChild(ch_artic_s.item(0));
							}
						}
					}
					
					if(rmed_time != null){
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_time,first);
					}
					
					if(rmed_tuplet != null){
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_tuplet,first);
					}
				}
			}
		}
	}
	
	/**
	 * Moves into dest_node, one per call, the beamed note or chord whose _d-start equals j, whose
	 * beam is not "begin" and whose stem matches P_stem. It recurses from that note's _d-end until
	 * j reaches dur or no match is found. Returns how many were moved.
	 */
	private int restructNodesAndChordsWithBeam(Node dest_node, NodeList source_list, int j, int dur, int flag, int div, String P_stem ){
	    Node nullnode = xmldoc.createElement("nullnode");
	    boolean in_beam = false;
	    int max_pitch = 0, min_pitch = 9999, nearest_dur = 9999;
        
		if(j == dur){
			return 0;
		}
	    if(source_list.getLength() == 0)
		return 0;
	    int Dstart = 0, Dend = 0;
	    int min_dur = 9999;
       	Node note = null;

	    // The first type under dest_node is the reference value that net_group compares against.
	    NodeList typeL = ((Element)dest_node).getElementsByTagName("type");
	    if(typeL.getLength()==0){
			return 0;
	    }
	    Node pre_beam = typeL.item(0);
	    String pre_type = pre_beam.getFirstChild().getNodeValue();
	    int i;
	    // The search restarts from 0 on every call, so removing the moved node from source_list
	    // does not skip candidates.
	    for(i=0; i< source_list.getLength(); i++){
		note = source_list.item(i);

		if(!note.getNodeName().equals("note") && !note.getNodeName().equals("chord"))
		    continue;

		NodeList beamL = ((Element)note).getElementsByTagName("beam");

		if(beamL.getLength() == 0){
				continue;
		}

		Node beam = beamL.item(0);

		NodeList stemL = ((Element)note).getElementsByTagName("stem");
		if(stemL.getLength()==0)			
			continue;
		if(!P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
			continue;
		
		if(beam != nullnode){
		    String beam_order = beam.getFirstChild().getNodeValue();
		    if(!beam_order.equals("begin")){
			// _d-start must parse as an integer here, or parseInt throws.
			Dstart = Integer.parseInt(((Element)note).getAttribute("_d-start"));
			if(Dstart == j)
			    break;
		    }
		}
	    }

	    if(i == source_list.getLength())
		return 0;

	    NodeList c_types = ((Element)note).getElementsByTagName("type");		  
	    boolean net_group = true; 
            String cur_type = null;

	    if(c_types.getLength()==0)
		net_group = false;
	    else{
		Node c_type = c_types.item(0);
		cur_type = c_type.getFirstChild().getNodeValue();
		if(!cur_type.equals(pre_type))
		    net_group = false;
	    }

	    Dend = Integer.parseInt(((Element)note).getAttribute("_d-end"));

            note.getParentNode().removeChild(note);
            dest_node.appendChild(note);
	    ((Element)dest_node).setAttribute("_d-end", Integer.toString(Dend));

        	// div must be nonzero. Example: dur=8, div=4, j=4 passes both tests, so flag -2
        	// becomes 0.
        	if((dur/div)*div == dur  && (j % div)== 0 && flag==-2)
	    	    flag = 0;

		//同じtypeが続くnoteにnote-group属性を付ける
		if(parameter.BeamGroup!=0 && (parameter.BeamGroup==2 || j%div!=0) && flag==0){
			selectCNode(note, "type", nullnode);
			String s_type = cur_type;
			// net_group is false whenever cur_type is null, so the short-circuit keeps equals from
			// being called on null.
			if(net_group&&!s_type.equals("eighth")&&!s_type.equals("quater")&& !s_type.equals("half")){
				((Element)note).setAttribute("note-group", "true");
			}
		}

		// Recursion depth equals the number of chained notes. The +1 counts the move made in this
		// call.
		return restructNodesAndChordsWithBeam(dest_node, source_list, Dend, dur, flag, div, P_stem) +1;
    }
}
