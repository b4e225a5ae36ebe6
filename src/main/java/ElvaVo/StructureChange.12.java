package ElvaVo;
import JaldeLia.OctalNote;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/*
 * Methods that rework the MusicXML tree of a score: reconstructing note order, normalising
 * key and time signatures, gathering chords, and adjusting the hands of each measure.
 */
class StructureChange {

	public boolean waon;
	public Document xmldoc;
	public exec_paramter parameter;

	// 要素群を_d-startの順に並べ直してdest_nodeに追加する（隙間にはforwardを入れる、再帰）
	private int reconstructNodes(Node dest_node, NodeList source_list,
			int j, int dur, Node hd) {
		Node element;
		int i;
		int Dstart = 0,  Dend = 0;
		int n = 0;
		int max_pitch = 0,  min_pitch = 9999;
		Node nullnode = xmldoc.createElement("nullnode");
		int nearest_dur = 9999;
		Node duration;
		Node forward;
		int source_zero = 1;


		// The recursion ends when the position j reaches the measure length dur. The return value
		// counts the elements moved into dest_node.
		if (j == dur)
			return 0;
		if(source_list.getLength()==0) source_zero = 0;
		int return_empty = 0;
		if (source_list.getLength() != 0) {
			for (i = 0; i < source_list.getLength(); i++) {
				element = source_list.item(i);
				// Each element must carry integer _d-start and _d-end attributes; parseInt throws
				// otherwise.
				Dstart = Integer.parseInt(((Element) element).getAttribute("_d-start"));
				Dend = Integer.parseInt(((Element) element).getAttribute("_d-end"));
				if(Dstart !=Dend && Dstart<dur) break;
			}
			if(i == source_list.getLength())
				return_empty = 1;
			else if (Dstart >= dur)
				return 0;

			// Finds the element with the smallest _d-start at or after j. 9999 is a sentinel, so
			// real start values must stay below it.
			for (i = 0,n = 0,nearest_dur =9999; i < source_list.getLength(); i++) {
				element = source_list.item(i);
				Dstart = Integer.parseInt(((Element) element).getAttribute("_d-start"));
				if (Dstart >= j && nearest_dur > Dstart){
					nearest_dur = Dstart;
					n = i;
				}
			}
		}
		// A gap before the next start is filled with a forward element. For example, j=4 and a
		// next start of 10 give a duration of 6 with _d-start 4 and _d-end 10. If nothing starts
		// at or after j, the forward runs to dur.
		if (nearest_dur != j) {
			if (nearest_dur == 9999) nearest_dur = dur;
			duration = xmldoc.createElement("duration");
			forward = xmldoc.createElement("forward");
			forward.appendChild(duration);
			duration.appendChild(xmldoc.createTextNode(Integer.toString(nearest_dur - j)));
			((Element) forward).setAttribute("_d-start", Integer.toString(j));
			((Element) forward).setAttribute("_d-end", Integer.toString(nearest_dur));
			dest_node.appendChild(forward);
			return reconstructNodes(dest_node,source_list, nearest_dur,dur,hd);
		}
		//nearest_dur == j
		if(source_zero==0)	return 0;
		if (hd.getNodeName().equals("lefthand")) {//左手は最低音を選ぶ
			n = -1;
			max_pitch = 9999;
			for (i = 0; i < source_list.getLength(); i++) {
				element = source_list.item(i);
				Dstart = Integer.parseInt(((Element) element).getAttribute("_d-start"));
				Dend = Integer.parseInt(((Element) element).getAttribute("_d-end"));
				if (Dstart == j) {
					// Defaults to the first element starting at j, so an element with no octave,
					// such as a rest, is still taken when nothing pitched starts there.
					if(n==-1) n = i;
					Node oct = selectCNode(element,"octave",nullnode);
					if (oct!= nullnode) {
						int octave = Integer.parseInt(oct.getFirstChild().getNodeValue());
						String s = selectCNode(element,"step",nullnode).getFirstChild().getNodeValue();
						// C maps to 0 and B to 6, because ('C'-'A'+5)%7 is 0. The octave is
						// weighted by 8, so C4 is 32 and B4 is 38, and pitches compare in
						// octave-then-step order.
						int pitch = 8*octave + (s.charAt(0) - "A".charAt(0) + 5) % 7;
						if(max_pitch>pitch){
							max_pitch = pitch;
							n = i;
						}}else{//octaveが直下にない場合（chord)
							// A chord wrapper has no octave of its own, so every descendant octave
							// is compared and the extreme one picks the wrapper.
							NodeList oct_list = ((Element)element).getElementsByTagName("octave");
							for(int ii=0;ii<oct_list.getLength();ii++){
								Node oct_below = oct_list.item(ii);
								Node step_below = selectCNode(oct_below.getParentNode(),"step",nullnode);
								int octave = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
								String s = step_below.getFirstChild().getNodeValue();
								int pitch = 8*octave + (s.charAt(0) - "A".charAt(0) + 5) % 7;
								if(max_pitch>pitch){
									max_pitch = pitch;
									n = i;
								}
							}
						}
					}
				}
			} else {//左手以外は最高音を選ぶ
				n = -1;
				max_pitch = 0;
				for (i = 0; i < source_list.getLength(); i++) {
					element = source_list.item(i);
					Dstart = Integer.parseInt(((Element) element).getAttribute("_d-start"));
					Dend = Integer.parseInt(((Element) element).getAttribute("_d-end"));
					if (Dstart == j) {
						if(n==-1) n = i;
						Node oct = selectCNode(element,"octave",nullnode);
						if (oct!= nullnode) {
							int octave = Integer.parseInt(oct.getFirstChild().getNodeValue());
							String s = selectCNode(element,"step",nullnode).getFirstChild().getNodeValue();
							int pitch = 8*octave + (s.charAt(0) - "A".charAt(0) + 5) % 7;
							if(max_pitch<pitch){
								max_pitch = pitch;
								n = i;
							}
						}else{//octaveが直下にない場合（chord)
							NodeList oct_list = ((Element)element).getElementsByTagName("octave");
							for(int ii=0;ii<oct_list.getLength();ii++){
								Node oct_below = oct_list.item(ii);
								Node step_below = selectCNode(oct_below.getParentNode(),"step",nullnode);
								int octave = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
								String s = step_below.getFirstChild().getNodeValue();
								int pitch = 8*octave + (s.charAt(0) - "A".charAt(0) + 5) % 7;
								if(max_pitch<pitch){
									max_pitch = pitch;
									n = i;
								}
							}
						}
						}
					}

				}
				// The chosen element is detached before it is appended. The next call searches
				// from its _d-end, so other elements that also started at j are never picked.
				element = source_list.item(n);
				Dend = Integer.parseInt(((Element) element).getAttribute("_d-end"));
				element.getParentNode().removeChild(element);
				dest_node.appendChild(element);
				return reconstructNodes(dest_node, source_list, Dend,dur,hd) +1;
			}

	//key要素のfifthsをsharp/flat/natural要素に置き換える
	public void PurseKeyElement(Document doc) {
		NodeList parts = doc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int mm = 0; mm < measures.getLength(); mm++) {
				int key = 0;
				NodeList keyList = ((Element) measures.item(mm)).getElementsByTagName("key");
				for (int kk = 0; kk < keyList.getLength(); kk++) {
					Node key_node = keyList.item(kk);
					// Keys whose first child is already a sharp or flat element were converted
					// earlier and are left unchanged.
					if (key_node.getFirstChild() != null
					&& !key_node.getFirstChild().getNodeName().substring(0, 4).equals("shar")
					&& !key_node.getFirstChild().getNodeName().substring(0,4).equals("flat")) {
						key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
						key_node.removeChild(key_node.getFirstChild());
						// With fifths 0, the following cancel or natural count becomes that many
						// natural elements.
						if (key == 0) {//fifthsが0のときはcancel/naturalの数だけnaturalを出す
							Node natural_n = key_node.getFirstChild();
							if(natural_n != null){
							String natural = natural_n.getNodeName();
							if (natural.equals("cancel")
									|| natural.equals("natural")) {
								int natu = Integer.parseInt(
										natural_n.getFirstChild().getNodeValue());
								key_node.removeChild(key_node.getFirstChild());
								Node nnatural = doc.createElement("natural");
								if (natu < 4) {
									for (int c = 0; c < natu; c++) {
										key_node.appendChild(nnatural
												.cloneNode(true));
									}
								} else if (natu >= 4) {
									// Counts of 4 or more become one element with the count in its
									// name, e.g. natural5. Counts of 1 to 3 repeat the plain
									// element.
									Node natural4 = doc.createElement("natural"+String.valueOf(natu));
									key_node.appendChild(natural4.cloneNode(true));
								}
							}
							}
						} else if (0 < key && key < 4) {
							Node nsharp = doc.createElement("sharp");
							for (int c = 0; c < key; c++) {
								key_node.appendChild(nsharp.cloneNode(true));
							}
						} else if (key >= 4) {//調号が4以上の時
							Node sharp4 = doc.createElement("sharp"+String.valueOf(key));
							key_node.appendChild(sharp4.cloneNode(true));
						} else if (-4 < key && key < 0) {
							Node nflat = doc.createElement("flat");
							for (int c = 0; c < Math.abs(key); c++) {
								key_node.appendChild(nflat.cloneNode(true));
							}
						} else if (key <= -4) {//調号が-4以下の時
							// For example, fifths -5 gives a single flat5 element.
							Node flat4 = doc.createElement("flat"+String.valueOf(-key));
							key_node.appendChild(flat4.cloneNode(true));
						}
					}
				}
			}
		}
	}
	public void PurseKeyElementVision(Document doc) {

		NodeList parts = doc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			// prev_key restarts at 0 for each part, so the first key of a part never produces
			// naturals from the previous part.
			prev_key = 0;
			// key is declared outside the measure loop, so a measure with no key element keeps the
			// previous measure's value for the prev_key update.
			int key = 0;
			for (int mm = 0; mm < measures.getLength(); mm++) {
				NodeList keys = ((Element) measures.item(mm)).getElementsByTagName("key");
				for (int kk = 0; kk < keys.getLength(); kk++) {
					Node key_node = keys.item(kk);
					boolean righthand = true;
					if (key_node.getFirstChild() != null) {
						if(key_node.getFirstChild().getNodeName().substring(0,4).equals("shar")
								|| key_node.getFirstChild().getNodeName().substring(0,4).equals("flat")){
							continue;
						}
						key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
						key_node.removeChild(key_node.getFirstChild());
						insertKeySign(doc,key_node,key);
					}
					if(key != 0){
						NodeList natu_s = ((Element)key_node).getElementsByTagName("natural");
						if(natu_s.getLength()>0){
							Node natsu = natu_s.item(0);
							String ns = natsu.getFirstChild().getNodeValue();
							if(!ns.equals("")){
								if(ns.substring(0,1).equals("-")){
									ns = ns.substring(1);
								}
								int n=Integer.parseInt(ns);
								// When the previous and current keys point the same way, only the
								// signs beyond the new count are cancelled. For example, a natural
								// holding 5 with key 2 yields 3 naturals. A leading minus is
								// stripped first.
								if(prev_key*key > 0){
									n-=Math.abs(key);
								}
								Node nnatural = doc.createElement("natural");
								if (n < 4) {
									for (int c = 0; c < n; c++) {
										key_node.insertBefore(nnatural.cloneNode(true),natsu);
									}
								}
								if (n >= 4) {//natural数が4以上の時
									Node natural4 = doc.createElement("natural"+String.valueOf(n));
									key_node.insertBefore(natural4,natsu);
								}
								// The numbered natural is removed after the expanded naturals have
								// been inserted before it.
								natsu.getParentNode().removeChild(natsu);
							}
						}
					}
				}
				prev_key = key;
			}
		}
	}
	/**
	 * This is shared between PurseKeyElementVision and insertKeySign. It holds the key of the
	 * previous measure.
	 */
	private int prev_key = 0;
	private void insertKeySign(Document xml, Node key_node, int key){
		int natu = 0;
		if (key == 0) {//調号が0のときは前の調号の数だけnaturalを出す
			// A return to no key after no key emits nothing.
			if(prev_key == 0) return;
			if(prev_key != 0){
				natu = Math.abs(prev_key);
			}
			Node kn = key_node.getFirstChild();
			if(kn!=null) key_node.removeChild(key_node.getFirstChild());
			Node nnatural = xml.createElement("natural");
			if (natu < 4) {
				for (int c = 0; c < natu; c++) {
					key_node.appendChild(nnatural.cloneNode(true));
				}
			} else if (natu >= 4) {
				Node natural4 = xml.createElement("natural"+String.valueOf(natu));
				key_node.appendChild(natural4.cloneNode(true));
			}
		}
		else{//この小節で調号が記録されている場合
			natu = key;
			if (0 < key && key < 4) {
				Node nsharp = xml.createElement("sharp");
				for (int c = 0; c < key; c++) {
					key_node.appendChild(nsharp.cloneNode(true));
				}
			} else if (key >= 4) {//調号が4以上の時
				Node sharp4 = xml.createElement("sharp"+String.valueOf(key));
				key_node.appendChild(sharp4.cloneNode(true));
			} else if (-4 < key && key < 0) {
				Node nflat = xml.createElement("flat");
				for (int c = 0; c < Math.abs(key); c++) {
					key_node.appendChild(nflat.cloneNode(true));
				}
			} else if (key <= -4) {//調号が-4以下の時
				Node flat4 = xml.createElement("flat"+String.valueOf(-key));
				key_node.appendChild(flat4.cloneNode(true));
			}

		}
	}
	private void PurseTimeElement(Document doc) {

		NodeList timeList = doc.getElementsByTagName("time");
		// Index 0 is skipped, so the first time element in the document stays where it is.
		for (int kk = 1; kk < timeList.getLength(); kk++) {
			Node timeNode = timeList.item(kk);
			if (!timeNode.getParentNode().getNodeName().equals("righthand")
					&& !timeNode.getParentNode().getNodeName().equals(
							"lefthand")) {
				NodeList list12 = timeNode.getChildNodes();
				// node9 and node10 are the second and fourth nodes after the time's parent. This
				// assumes one text node between elements.
				Node node9 = timeNode.getParentNode().getNextSibling()
						.getNextSibling();
				NodeList list13 = node9.getChildNodes();
				Node node10 = timeNode.getParentNode().getNextSibling()
						.getNextSibling().getNextSibling().getNextSibling();
				NodeList list14 = node10.getChildNodes();
				Node timecheck = doc.createElement("timecheck");
				node9.insertBefore(
						timecheck.cloneNode(true), list13.item(0));
				node10.insertBefore(
						timecheck.cloneNode(true), list14.item(0));

				Node node11 = timeNode.getParentNode().removeChild(timeNode);
				// list13 is a live NodeList, so item(0) is now the timecheck just inserted. The
				// time therefore lands before it.
				node9.insertBefore(node11.cloneNode(true), list13.item(0));
				node10.insertBefore(node11.cloneNode(true), list14.item(0));
			}
		}

	}
	//----------------------------------------------------------------------------

	//和音の音符をchord要素にまとめる
	private void StructChord(Document doc){
		NodeList parts = (NodeList) doc.getElementsByTagName("part");
		for (int i = 0; i < parts.getLength(); i++) {
			Node part = parts.item(i);
			NodeList measure_list = ((Element) part).getElementsByTagName("measure");
			for (int ii = 0; ii < measure_list.getLength(); ii++) {
				Node measure = measure_list.item(ii);
				NodeList noteList = ((Element) measure).getElementsByTagName("note");
				for(int cc=0; cc<noteList.getLength(); cc++) {
					boolean hasChord= false;
					Node note1 = noteList.item(cc);
					NodeList childList = note1.getChildNodes();
					for (int j=0; j< childList.getLength(); j++){
						if(childList.item(j).getNodeName().equals("chord")){
							note1.removeChild(childList.item(j));
							hasChord = true;
							Node chord =note1;
							// Walks back to the chord wrapper created when the preceding note was
							// processed. A chord-marked note needs such a wrapper among its
							// earlier siblings.
							while(!(chord==null || chord.getNodeName().equals("chord")))
								chord = chord.getPreviousSibling();
							NodeList ornaments = ((Element)chord).getElementsByTagName("ornaments");
							// The first ornaments of the wrapper are copied, so every note of the
							// chord carries them.
							if(ornaments.getLength()!=0) {//装飾記号を和音の音符にも付ける
								Node orn = ornaments.item(0).cloneNode(true);
								note1.appendChild(orn);
							}
							Node el =note1.getParentNode().removeChild(note1);
							// waon reverses the stacking order. In the right hand it prepends
							// notes; in the left hand it appends them. Without waon the reverse
							// holds.
							if(chord.getParentNode().getParentNode().getNodeName().equals("righthand") ){
								if(waon){
									Node anchor = chord.getFirstChild();
									anchor.getParentNode().insertBefore(el, anchor);
								}
								else chord.appendChild(el);
							}
							else if(chord.getParentNode().getParentNode().getNodeName().equals("lefthand")){
								if(waon){
									chord.appendChild(el);
								}
								else {
									Node anchor = chord.getFirstChild();
									anchor.getParentNode().insertBefore(el, anchor);
								}
							}
							break;
						}
					}
					if(hasChord) {
						continue;
					}else{

						// The last note has no following note that could mark it as a chord root.
						if(cc>=noteList.getLength()-1) break;
						NodeList chordChildren = noteList.item(cc+1).getChildNodes();
						for(int k=0;k<chordChildren.getLength();k++){
							if(chordChildren.item(k).getNodeName().equals("chord")){
								// The wrapper takes the root note's sequence attribute and
								// replaces the note in place.
								Element nodechord = doc.createElement("chord");
								nodechord.setAttribute("sequence", ((Element)note1).getAttribute("sequence"));
								Node pareNode = note1.getParentNode();
								pareNode.insertBefore(nodechord,note1);
								Node el =note1.getParentNode().removeChild(note1);
								nodechord.appendChild(el);
								break;
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Only direct children are checked. nu is returned when no child matches, and callers compare
	 * the result by identity with a placeholder node.
	 */
	public static Node selectCNode(Node n, String word, Node nu) { //nの子要素からnameが一致するものを選択する
		NodeList nl;
		nl = n.getChildNodes();
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals(word))
				return nl.item(e);
		}
		return nu;
	}

	/**
	 * Returns the first direct child in document order among descendants with that name, or nu.
	 */
	public static Node selectCNode_Rev(Node n, String word, Node nu) { //n以下の全要素から探し、親がnのものを選択する
		NodeList nl;
		nl = ((Element) n).getElementsByTagName(word);
		if (nl.getLength() == 0) {
			return nu;
		}
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getParentNode().isSameNode(n))
				return nl.item(e);
		}
		return nu;
	}

	/**
	 * Only notes whose step matches one of the 7 OctalNote entries are counted. The octave adds 8
	 * per octave. For a chord, only its first note counts. Integer division truncates, and 0 is
	 * returned when nothing is counted.
	 */
	public int heikinStep(Node me) {//要素内の音符の平均の高さを返す

		NodeList nl = me.getChildNodes();
		int takasa = 0;
		int kazu = 0;
		int htakasa = 0;
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals("note")) {
				Node step = selectCNode(nl.item(e), "step", null);
				if (step != null) {
					for (int jj = 0; jj < 7; jj++) {
						if (step.getFirstChild().getNodeValue().equals(
								Character.toString(OctalNote.pitch[jj][0]))) {
							takasa += OctalNote.pitch[jj][3];
							kazu++;
						}
					}
				}
				Node oct = selectCNode(nl.item(e), "octave", null);
				if (oct != null) {
					takasa += Integer
							.parseInt(((oct.getFirstChild()).getNodeValue())) * 8;
				}
			}
			if (nl.item(e).getNodeName().equals("chord")) {
				Node step = selectCNode(
						selectCNode(nl.item(e), "note", null), "step", null);
				if (step != null) {
					for (int jj = 0; jj < 7; jj++) {
						if (step.getFirstChild().getNodeValue().equals(
								Character.toString(OctalNote.pitch[jj][0]))) {
							takasa += OctalNote.pitch[jj][3];
							kazu++;
						}
					}
				}
				Node oct = selectCNode(selectCNode(nl.item(e), "note", null),
						"octave", null);
				if (oct != null) {
					takasa += Integer
							.parseInt((oct.getFirstChild().getNodeValue())) * 8;
				}
			}
		}
		if (kazu != 0) {
			htakasa = takasa / kazu;
		}
		return htakasa;
	}


	// ---------------------------------------------------------
	public boolean CheckScoreTypeAndReconstructSingle(Document xmldoc,
			exec_paramter par) {
		Node nullnode = xmldoc.createElement("nullnode");

		boolean typeofnote = false, extract = false;
		typeofnote = CheckScoreType(xmldoc, par);
		NodeList parts = xmldoc.getElementsByTagName("part");
		if (typeofnote && (parts.getLength() == 1))
			extract = true;

		// A single part that passes CheckScoreType is returned unchanged with its result.
		if (extract)
			return typeofnote;

		for (int p = 0; p < parts.getLength(); p++) {
			Node part = parts.item(p);
			typeofnote = CheckScoreType(part, par);
			NodeList measure_list = ((Element) part).getElementsByTagName("measure");
			System.out.println("PART = "+ ((Element)part).getAttribute("id")+", par.dan = " +par.dan);
			if (par.dan == 1) {
				for (int i = 0; i < measure_list.getLength(); i++) {
					Node measure = measure_list.item(i);
					Node left = selectCNode(measure, "lefthand", nullnode);
					((Element) left).setAttribute("type", "dummy");
				}
			}else{
				for (int i = 0; i < measure_list.getLength(); i++) {
					Node measure = measure_list.item(i);
					Node right = selectCNode(measure, "righthand", nullnode);
					Node left = selectCNode(measure, "lefthand", nullnode);
					((Element) right).setAttribute("type", "dummy");
					Node dummy = selectCNode(left, "melody", nullnode);
					if (dummy != nullnode)
						left.removeChild(dummy);
					NodeList element_list_in_right = right.getChildNodes();
					// Removing a child shifts the live child list, so j is stepped back to read
					// the same index again.
					for (int j = 0; j < element_list_in_right.getLength(); j++) {
						Node element = element_list_in_right.item(j);
						right.removeChild(element);
						j--;
						left.appendChild(element);
					}
					//左手のmelody要素を右手側に移す
					right.appendChild(dummy);

				}
			}
		}

		// Every path that restructures parts returns false.
		return false;
	}


	// ---------------------------------------------------------
	private void PostProcessingForSectionBySection(Document doc,
			exec_paramter par) {
		//--------------------------- セクションバイセクションのコントロール----------------------
		if (par.dan != 2 && par.dan != 0) {
			NodeList handn = null;
			if (par.dan == 1) {
				handn = doc.getElementsByTagName("lefthand");
			}
			if (par.dan == -1) {
				handn = doc.getElementsByTagName("righthand");
			}
			for (int i = 0; i < handn.getLength(); i++) {
				Node h_node = handn.item(i);
				((Element) h_node).setAttribute("type", "dummy");
				((Element) h_node).removeAttribute("_b-code");
				((Element) h_node).removeAttribute("_b-code0");
				((Element) h_node).removeAttribute("repeat");
				NodeList h_list = h_node.getChildNodes();
				// j stays at 0, and the first child is removed until the live list is empty.
				for (int j = 0; j < h_list.getLength(); j--,j++) {
					Node h = h_list.item(j);
					h.getParentNode().removeChild(h);
				}
			}
			if(parameter.select_part ==2){
				//select_partが2のときはタイトルを消す
				NodeList title = doc.getElementsByTagName("title");
				Node t = title.item(0);
				t.getParentNode().removeChild(t);
			}
		}

	}

}
