package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/*
 * Reworks chord and melody elements in the document: splits chords by
 * duration, regroups notes into voices and hands, and moves stems and notes
 * between elements.
 */
class StructureChange {

	public Document xmldoc;
	public exec_paramter parameter;



	public void DifDurChord2InAchord(Document xmldoc,int Uchiwake){
		// Sentinel compared against selectCNode results as the not-found marker; it is never
		// inserted.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList chord_list = xmldoc.getElementsByTagName("chord");
		for(int kk = 0;kk < chord_list.getLength();kk++){
			Node chord = chord_list.item(kk);
			String min_dur = ((Element)chord).getAttribute("min_dur");
			if(min_dur.length() == 0)
				continue;	//min_dur属性を持たないchordは処理しない
			// Throws NumberFormatException if a chord with min_dur lacks _d-start or _d-end.
			int Dstart = Integer.parseInt(((Element)chord).getAttribute("_d-start"));
			int Dend = Integer.parseInt(((Element)chord).getAttribute("_d-end"));
			int dur = Dend - Dstart;

			Node tmp_chord = xmldoc.createElement("uchiwake");
			((Element)tmp_chord).setAttribute("_d-start",Integer.toString(Dstart));
			((Element)tmp_chord).setAttribute("_d-end",Integer.toString(Dend));
			((Element)tmp_chord).setAttribute("min_dur",min_dur);

			/* chord直下にあるnoteを、durの同じメロディごとにu-melodyへ格納する */
				NodeList note_list = ((Element)chord).getElementsByTagName("note");
				int k = 0;

				for(int i = 0;i < note_list.getLength();i++){
					Node c_note = note_list.item(i);
					// A note without duration counts as duration 0.
					Node dur_c_note = selectCNode(c_note,"duration",nullnode);
					int c_dur = 0;
					if(dur_c_note != nullnode)
						c_dur = Integer.parseInt(dur_c_note.getFirstChild().getNodeValue());

					/* u-melodyをつくる */
					Node umelody = xmldoc.createElement("u-melody");
					tmp_chord.appendChild(umelody);
					((Element)umelody).setAttribute("NumAchord",Integer.toString(k++));
					((Element)umelody).setAttribute("_d-start",Integer.toString(Dstart));
					((Element)umelody).setAttribute("_d-end",Integer.toString(Dend));

					int n_num = 0;
					Node dur_p_note = nullnode;
					int p_dur = 0;
					int pj = i;
					// Counts the notes from i onward that share c_dur; pj ends on the last one.
					for(int j = i;j < note_list.getLength();j++){
						Node p_note = note_list.item(j);
						dur_p_note = selectCNode(p_note,"duration",nullnode);
						if(dur_p_note != nullnode)
							p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
						if(p_dur == c_dur){
							n_num++;
							pj = j;
						}
					}

					/* 探索しているdurを持つchord内のnoteが1つだったとき */
					if(n_num == 1){
						Node p_note = note_list.item(pj);
						dur_p_note = selectCNode(p_note,"duration",nullnode);
						p_dur = 0;
						if(dur_p_note != nullnode)
							p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());

						p_note.getParentNode().removeChild(p_note);
						// With only one match the matching note is the one at i, so the outer loop
						// must see index i again after it leaves the list.
						i--;									//removeChild()によるズレを補正
						umelody.appendChild(p_note);
						// Fills the rest of the chord: chord 0..480 with a 240 note gives a
						// forward of duration 240.
						if(p_dur != dur){	//u_melody内のnoteの長さがchordの長さと異なるとき
							Node duration = xmldoc.createElement("duration");
							Node forward = xmldoc.createElement("forward");
							forward.appendChild(duration);
							duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - p_dur)));

							((Element)forward).setAttribute("_d-start",Integer.toString(p_dur));
							((Element)forward).setAttribute("_d-end",Integer.toString(dur));

							umelody.appendChild(forward);
						}

					/* 探索しているdurを持つchord内のnoteが複数あるとき */
					}else{
						/* t_chordの生成 */
						Node t_chord = xmldoc.createElement("chord");
						umelody.appendChild(t_chord);

						int t_dur = 0;
						for(int j = i;j < note_list.getLength();j++){
							Node p_note = note_list.item(j);
							dur_p_note = selectCNode(p_note,"duration",nullnode);
							p_dur = 0;
							if(dur_p_note != nullnode)
								p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
							if(p_dur == c_dur){

								/* p_note を t_chordに移すことだけを行う*/
								if( i == j)i--;
								p_note.getParentNode().removeChild(p_note);
								j--;
								t_chord.appendChild(p_note);
								t_dur = p_dur;
							}
						}

						((Element)t_chord).setAttribute("_d-start",Integer.toString(Dstart));
						((Element)t_chord).setAttribute("_d-end",Integer.toString(Dstart + t_dur));

						/* t_chordにあたるu_melodyとchordの間の長さを調べ、空白分があった
						 * 場合そこをforwardで補う。*/
						Node duration = xmldoc.createElement("duration");
						t_chord.appendChild(duration);
						duration.appendChild(xmldoc.createTextNode(Integer.toString(t_dur)));

						if(t_dur != dur){
							Node duration_f = xmldoc.createElement("duration");
							Node forward = xmldoc.createElement("forward");
							forward.appendChild(duration_f);
							duration_f.appendChild(xmldoc.createTextNode(Integer.toString(dur - t_dur)));
							((Element)forward).setAttribute("_d-start",Integer.toString(Dstart + t_dur));
							((Element)forward).setAttribute("_d-end",Integer.toString(Dstart + dur));
							umelody.appendChild(forward);
						}

						/* ここまで、探索しているdurを持つchord内のnoteが複数あるとき */
					}

				}//chord内のnote処理終了

				/*  u-melody内のchordの、c-numとc-seqを整定 */
				if(Uchiwake == 1){
					// Chords exist here only when some duration was shared by several notes. If
					// every note was alone, the expansion below still runs.
					NodeList chords = ((Element)tmp_chord).getElementsByTagName("chord");
					if(chords.getLength() > 0){
						Node chord_a = chords.item(0);
						NodeList notes = ((Element)chord_a).getElementsByTagName("note");
						int num = notes.getLength();
						((Element)chord_a).setAttribute("c-num",String.valueOf(num));
						for(int i = 0;i < num;i++){
							Node note = notes.item(i);
							((Element)note).setAttribute("c-seq",String.valueOf(i));
						}

						// tmp_chord replaces the chord as a wrapper and the expansion is skipped.
						// The inner chords lack min_dur, so the loop passes over them.
						chord.getParentNode().insertBefore(tmp_chord,chord);
						((Element)chord_a).setAttribute("c-num",String.valueOf(num));
						chord.getParentNode().removeChild(chord);
						continue;
					}
				}


			/* tmp_chordを、chordレベルへ展開 */
			NodeList um_list = ((Element)tmp_chord).getElementsByTagName("u-melody");
			for(int i = 0;i < um_list.getLength();i++){
				Node um = um_list.item(i);
				NodeList element_in_um = ((Element)um).getChildNodes();
				for(int j = 0;j < element_in_um.getLength();j++){
					Node ele = element_in_um.item(j);
					if(ele.getNodeName().equals("note")){
						((Element)ele).setAttribute("_d-start",Integer.toString(Dstart));
						Node dur_p_note = selectCNode(ele,"duration",nullnode);
						int p_dur = 0;
						if(dur_p_note != nullnode)
							p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
						((Element)ele).setAttribute("_d-end",Integer.toString(Dstart + p_dur));
						chord.getParentNode().insertBefore(ele,chord);
					}
					if(ele.getNodeName().equals("chord"))
						chord.getParentNode().insertBefore(ele,chord);
					}
			}

			chord.getParentNode().removeChild(chord);
			// The chord list is live, so removing the current chord shifts the next one into index
			// kk. The chords inserted above carry no min_dur, so when the loop reaches them the
			// check at the top skips them.
			kk--;		//現在チェックしているchordが消えるので、for文ループ用カウンタを戻す
		}//全chord数まで
	}



	/* u-melodyを検出し、メロディに分解し、音価のその他指定を行う */
	public void ProcessingForInAchord(Document xmldoc,exec_paramter par){

		if(par.TypeMelody != 4){
			ProcessingForInAchord(xmldoc);
			return;
		}
		NodeList voices = xmldoc.getElementsByTagName("voice");
		// Without any voice element there is nothing to regroup by, so the field parameter is set
		// to 1 and the non-voice path runs.
		if(voices.getLength() == 0){
			parameter.TypeMelody = 1;
			ProcessingForInAchord(xmldoc);
			return;
		}

		ReconstructHandByVoice(xmldoc,"righthand");
		ReconstructHandByVoice(xmldoc,"lefthand");

	}

	/* measureに含まれるすべてのelementに対し、voiceの情報を記す */
	private void MarkVoiceForDirection(NodeList elements){

		String p_dstart = "";
		String p_dend = "";
		String p_voice = "";
		int i = 0;

		/*セクション１：　まず左から、最も左寄りの音のvoice情報を、それより右の音に付加する */
		/* 最初のnoteを見つける */
		String c_dstart = "";
		String c_dend = "";

		// If no element has a voice, i ends at the list length and the following pass does
		// nothing.
		for(i = 0;i < elements.getLength();i++){
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if(name_element.equals("#text"))continue;
			// Every non-text item must be an Element or the cast throws.
			if(((Element)element).getElementsByTagName("voice").getLength() != 0){
				p_voice = ((Element)element)
						.getElementsByTagName("voice").item(0)
						.getFirstChild().getNodeValue();

				p_dstart = ((Element)element).getAttribute("_d-start");
				p_dend = ((Element)element).getAttribute("_d-end");
				break;
			}
		}
		/* 次のelementを調べ、voice情報をもたず、かつ時間が被っていればその音もまたpvoiceにする */
		for(int ii = i;ii < elements.getLength();ii++){
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if(name_element.equals("#text"))continue;
			if(((Element)element).getElementsByTagName("voice").getLength() != 0){
				p_voice = ((Element)element)
						.getElementsByTagName("voice").item(0)
						.getFirstChild().getNodeValue();

				p_dstart = ((Element)element).getAttribute("_d-start");
				p_dend = ((Element)element).getAttribute("_d-end");
				continue;
			}
			c_dstart = ((Element)element).getAttribute("_d-start");
			// Only an element starting exactly where the last voiced element ended takes its
			// voice.
			if(c_dstart.equals(p_dend)){
				Node v = xmldoc.createElement("voice");
				v.appendChild(xmldoc.createTextNode(p_voice));
				element.appendChild(v);
			}
		}

		/*セクション２：　まず右から、最も右寄りの音のvoice情報を、それより左の音に付加する */
		/* 最初のnoteを見つける */
		for(i = elements.getLength()-1;i >= 0;i--){
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if(name_element.equals("#text"))continue;
			if(((Element)element).getElementsByTagName("voice").getLength() != 0){
				p_voice = ((Element)element)
						.getElementsByTagName("voice").item(0)
						.getFirstChild().getNodeValue();

				p_dstart = ((Element)element).getAttribute("_d-start");
				p_dend = ((Element)element).getAttribute("_d-end");
				break;
			}
		}
		/* 次のelementを調べ、voice情報をもたず、かつ時間が被っていればその音もまたpvoiceにする */
		for(int ii = i;ii >= 0;ii--){
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if(name_element.equals("#text"))continue;
			if(((Element)element).getElementsByTagName("voice").getLength() != 0){
				p_voice = ((Element)element)
						.getElementsByTagName("voice").item(0)
						.getFirstChild().getNodeValue();

				p_dstart = ((Element)element).getAttribute("_d-start");
				p_dend = ((Element)element).getAttribute("_d-end");
				continue;
			}
			c_dstart = ((Element)element).getAttribute("_d-start");
			if(c_dstart.equals(p_dend)){
				Node v = xmldoc.createElement("voice");
				v.appendChild(xmldoc.createTextNode(p_voice));
				element.appendChild(v);
			}
		}
	}

	private void ReconstructHandByVoice(Document xmldoc,String hd){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0;pp < parts.getLength();pp++){
			Element e_part = (Element)parts.item(pp);
			NodeList hands = e_part.getElementsByTagName(hd);
			for(int i = 0;i < hands.getLength();i++){
				Node handn = hands.item(i);

				/* まずhandn内で使われるvoice番号の最小値と最大値を求める */
				NodeList voices = ((Element)handn).getElementsByTagName("voice");
				// 100 marks that no voice was found. This assumes voice numbers stay below 100.
				int voice_1st = 100;	//便宜的に100
				int voice_end = 0;
				for(int j = 0;j < voices.getLength();j++){
					Node voice = voices.item(j);
					int vnum = Integer.parseInt(voice.getFirstChild().getNodeValue());
					if(voice_1st > vnum)
						voice_1st = vnum;
					if(voice_end < vnum)
						voice_end = vnum;
				}

				/* 使用されるvoice分,melodyを用意 */
				NodeList melodys = ((Element)handn).getElementsByTagName("melody");
				// Each hand must hold at least one melody; item(0) is null otherwise.
				Node melody_org = melodys.item(0);
				((Element)melody_org).setAttribute("NumAchord","0");
				// With a single voice, or none, the hand is left as it is apart from NumAchord "0"
				// on its first melody.
				if(voice_1st != voice_end && voice_1st != 100){

					for(int j = 0;j < (voice_end - voice_1st);j++){
						Node mel = xmldoc.createElement("melody");
						((Element)mel).setAttribute("NumAchord",String.valueOf(j+1));
						handn.appendChild(mel);
					}

					/* もともとあったmelodyの書き直し,および最期の空白分をfordwardで補完 */
					NodeList elements = melody_org.getChildNodes();
					/* default melodyの掃除 */
					for(int j = 0;j < elements.getLength();j++){
						Node element = elements.item(j);
						String name_el = element.getNodeName();
						if(name_el.equals("#text"))continue;
						NodeList voices2 = ((Element)element).getElementsByTagName("voice");
						if(voices2.getLength() == 0)continue;
						Node voice = voices2.item(0);
						int vnum = Integer.parseInt(voice.getFirstChild().getNodeValue());
						// The right hand keeps its lowest voice in melody 0, the left hand its
						// highest. With voices 1..3, right-hand voice 2 goes to melody 1, and
						// left-hand voice 1 goes to melody 2.
						int vc = vnum - voice_1st;
						if(hd.equals("lefthand"))
							vc = voice_end - vnum;
						if(vc == 0)
							continue;
						element.getParentNode().removeChild(element);
						j--;
						// melodys is live, so the melodies appended above sit at indices
						// 1..(voice_end - voice_1st) after the original.
						melodys.item(vc).appendChild(element);
					}

					for(int j = 0;j < melodys.getLength();j++){
						Node melody = melodys.item(j);
						NodeList notes = ((Element)melody).getElementsByTagName("note");
						if(notes.getLength() == 0){
							// Melodies that end up without notes are dropped, and the rest are
							// renumbered consecutively through NumAchord.
							melody.getParentNode().removeChild(melody);
							j--;
						}else{
							((Element)melody).setAttribute("NumAchord",String.valueOf(j));
							/* melody内の間のelementをチェック */
							NodeList ele_s = melody.getChildNodes();
							int d_start = 0;
							for(int k = 0;k < ele_s.getLength();k++){
								Node ele = ele_s.item(k);
								String name = ele.getNodeName();
								if(name.equals("#text"))continue;
								String DStart = ((Element)ele).getAttribute("_d-start");
								String DEnd = ((Element)ele).getAttribute("_d-end");
								if(DStart.equals("") || DEnd.equals(""))
									continue;	//_d-start,_d-endの情報を持たない
								int ele_start = Integer.parseInt(DStart);
								int ele_end = Integer.parseInt(DEnd);
								if(d_start != ele_start){
									Node duration = xmldoc.createElement("duration");
									Node forward = xmldoc.createElement("forward");
									forward.appendChild(duration);
									duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start - d_start)));
									((Element)forward).setAttribute("_d-start",Integer.toString(d_start));
									((Element)forward).setAttribute("_d-end",Integer.toString(ele_start));
									ele.getParentNode().insertBefore(forward,ele);
									// The forward now sits at k and the element at k+1; this step
									// plus the loop's own step moves past the element. For
									// example, with d_start 0 and an element at 240..480, a
									// forward 0..240 of duration 240 is inserted.
									k++;
								}
								d_start = ele_end;
							}//ele-for

							/*　もともとあったmelodyの書き直し */
							NodeList measure_dur = ((Element)handn.getParentNode()).getElementsByTagName("measure_duration");
							int dur = Integer.parseInt(((Element)measure_dur.item(0)).getAttribute("_dur"));
							// Pads to the measure length, for example dur 1920 and d_start 1440
							// give a trailing forward of 480.
							if(d_start < dur){
								Node duration = xmldoc.createElement("duration");
								Node forward = xmldoc.createElement("forward");
								forward.appendChild(duration);
								duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - d_start)));
								((Element)forward).setAttribute("_d-start",Integer.toString(d_start));
								((Element)forward).setAttribute("_d-end",Integer.toString(dur));
								melody.appendChild(forward);
							}

						}//notes.getLength() != 0のとき
					}//melodys(複数)の整理終了
				}//voice_1st != voice_endのとき的なもの

			}//handの数まで
		}//partの数まで
	}


	/* voiceの異なるuchiwakeに対し、音のつけ替えを行う */
	private void ProcessingForInAchord(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0;pp < parts.getLength();pp++){

			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure_duration");
			for(int kk = 0;kk < measure_list.getLength();kk++){
				Node melody = measure_list.item(kk);	//変数melodyはmeasure_duration element
				Element e_melody = (Element)melody;
				// All five attributes must be present and numeric, or parseInt throws.
				int dur = Integer.parseInt(e_melody.getAttribute("_dur"));
				int right_dur_max = Integer.parseInt(e_melody.getAttribute("right_dur_max"));
				int left_dur_max = Integer.parseInt(e_melody.getAttribute("left_dur_max"));
				int right_dur_NFtotal = Integer.parseInt(e_melody.getAttribute("right_dur_NFtotal"));
				int left_dur_NFtotal = Integer.parseInt(e_melody.getAttribute("left_dur_NFtotal"));

				/***************** right **************/
				Node handn = selectCNode(melody.getParentNode(),"righthand",nullnode);
				if(handn != nullnode){
					ProcessingForInAchordS1(handn,dur);
				}

				/************** left *****************/
				Node handl = selectCNode(melody.getParentNode(),"lefthand",nullnode);
				if(handl != nullnode){
					ProcessingForInAchordS1(handl,dur);
				}


			}//小節をまたぐループ

		}//partの数までループ
	}


	/* melodyの平均音程を返す */
	private int getAverageNotePitch(Node melody){
		// Uses the field xmldoc, which must be set before this runs.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList step_list = ((Element)melody).getElementsByTagName("step");
		int pitch = 0;
		int n = 0;
		for(int i = 0;i < step_list.getLength();i++){
			Node n_step = step_list.item(i);
			Node n_octave = selectCNode(n_step.getParentNode(),"octave", nullnode);
			if(n_octave == nullnode)
				continue;
			int octave = Integer.parseInt(n_octave.getFirstChild().getNodeValue());
			String s = n_step.getFirstChild().getNodeValue();
			// Maps the step letter to 0..6 from C (C=0, E=2, A=5, B=6) and weights each octave by
			// 8. For example C4 gives 32 and E4 gives 34. The average is truncated by integer
			// division.
			pitch += (s.charAt(0) - "A".charAt(0) + 5) % 7 + 8 * octave;
			n++;
		}
		// With no step that has a sibling octave, 0 is returned.
		if(n == 0)
			return 0;
		return pitch / n;
	}

	/* up,downstem注意 */
	private void PreserveStem(Node preserve_element,NodeList list_element_in_measure,String stem){
		for(int i = 0;i < list_element_in_measure.getLength();i++){
			Node element = list_element_in_measure.item(i);
			NodeList stem_in_element = ((Element)element).getElementsByTagName("stem");
			if(stem_in_element.getLength() == 0)	//stemを持たないとき
				continue;
			String updown = stem_in_element.item(0).getFirstChild().getNodeValue();
			if(updown.equals(stem)){

				NodeList type_list = ((Element)element).getElementsByTagName("type");
				String type = "";
				if(type_list.getLength() != 0)
					type = type_list.item(0).getFirstChild().getNodeValue();
				Node el = element.getParentNode().removeChild(element);
				// Stepping back assumes the list is live and the removed element leaves it.
				i--;
				preserve_element.appendChild(el);
			}
		}
	}




	private void BackFirstNotesToMelody(Node melody,Node preserve_element){

		NodeList pre_element_list = preserve_element.getChildNodes();
		for(int i = 0;i < pre_element_list.getLength();i++){
			Node element = pre_element_list.item(i);
			String Dstart = ((Element)element).getAttribute("_d-start");
			// Only children whose _d-start is the exact string "0" go back. Every child must be an
			// Element.
			if(Dstart.equals("0")){
				Node el = element.getParentNode().removeChild(element);
				i--;
				melody.appendChild(el);
			}
		}
	}

	private void BackToPreservedStem(Node melody,Node preserve_element){
		NodeList pre_element_list = preserve_element.getChildNodes();
		for(int i = 0;i < pre_element_list.getLength();i++){
			Node element = pre_element_list.item(i);
			// Moves every preserved child, keeping their order, to the end of melody.
			Node el = element.getParentNode().removeChild(element);
			i--;
			melody.appendChild(el);
		}
	}




}
