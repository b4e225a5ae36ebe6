package SellaFen;
import JaldeLia.OctalNote;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Reshapes the score DOM in place: groups chord notes under "chord" elements, folds or blanks the
 * hands of single-staff parts, prunes backup/forward, and adds a measure_duration element to each
 * measure.
 */
class StructureChange{
	// waon: 和音の構成音を先頭に挿入するか末尾に追加するか(右手と左手で逆になる)
	public boolean waon;
	public exec_paramter parameter;
	private String hand = "";
	
	//         Placing notes in a chord

	private void StructChord(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp<parts.getLength(); pp++){
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
			for(int ii=0; ii<measure_list.getLength(); ii++){
				NodeList list1 = ((Element)measure_list.item(ii)).getElementsByTagName("note");
				for(int i = 0; i < list1.getLength(); i++){
					boolean a = false;
					Node note1 = list1.item(i);
					NodeList list2 = note1.getChildNodes();
					for(int j = 0; j < list2.getLength(); j++){
						// note中のchordノードを含んでいるとき
						if(list2.item(j).getNodeName().equals("chord")){
							Node EL;
							note1.removeChild(list2.item(j));
							a = true;
							
							Node node2 = note1;
							while(node2!=null && !node2.getNodeName().equals("chord")){
								node2 = node2.getPreviousSibling();
							}
							
							// Searches every note already in the chord and deep-copies only the
							// first ornaments block onto the note joining it.
							NodeList ornaments = ((Element)node2).getElementsByTagName("ornaments");
							if (ornaments.getLength() != 0) {
								Node orn = ornaments.item(0).cloneNode(true);
								note1.appendChild(orn);
							}
							
							// noteの移動
							EL = note1.getParentNode().removeChild(note1);
		
							// 右手・左手とwaonによって和音内の挿入位置を決める
							if(node2.getParentNode().getParentNode().getNodeName().equals("righthand")){
								if(waon){
									Node EL2 = node2.getFirstChild();
									EL2.getParentNode().insertBefore(EL, EL2);
								}else{
									node2.appendChild(EL);
								}
							}else if(node2.getParentNode().getParentNode().getNodeName().equals("lefthand")){
								if(waon){
									node2.appendChild(EL);
								}else{
									Node EL2 = node2.getFirstChild();
									EL2.getParentNode().insertBefore(EL, EL2);
								}
							}
							// The child list is live and has just lost its chord child, so the
							// scan stops here and does not read shifted indices.
							break;
						}
					}
				// 次の音がchordを持つ場合、この音をchordノードで包む
					if(!a&&(i<(list1.getLength())-1)){
						NodeList list4 = list1.item(i+1).getChildNodes();
						for(int k = 0; k < list4.getLength(); k++){
							if(list4.item(k).getNodeName().equals("chord")){
								Element nodechord = xmldoc.createElement("chord");
								nodechord.setAttribute("sequence", ((Element)note1).getAttribute("sequence"));
								Node pareNode = note1.getParentNode();
								pareNode.insertBefore(nodechord,note1);
								
								Node EL = note1.getParentNode().removeChild(note1);
								nodechord.appendChild(EL);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first direct child with that node name. It returns nu when there is none, so
	 * callers can pass a placeholder node and chain calls without null checks.
	 */
	public static Node selectCNode(Node n, String word, Node nu){
		NodeList nl = n.getChildNodes();
		for(int e = 0; e<nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals(word)){
				return nl.item(e);
			}
		}
		return nu;
	}
	
	/**
	 * Same result as selectCNode, but found by a descendant search filtered to direct children.
	 */
	public static Node selectCNode_Rev(Node n, String word, Node nu){
		NodeList nl = ((Element)n).getElementsByTagName(word);
		if(nl.getLength() == 0){
			return nu;
		}else{
			for(int e = 0; e < nl.getLength(); e++){
				if(nl.item(e).getParentNode().isSameNode(n)){
					return nl.item(e);
				}
			}
		}
		return nu;
	}
	
	/**
	 * Average pitch of the notes and each chord's first note. Every step match adds pitch[jj][3]
	 * and counts once. Every octave adds octave*8 but is not counted. With step values 2 and 0 at
	 * octaves 4 and 5: (2+32+0+40)/2 = 37. It returns 0 when no step matched.
	 */
	public int heikinStep(Node me){

		
		int htakasa = 0;
		NodeList nl = me.getChildNodes();
		int takasa = 0, kazu = 0;
		for(int e = 0; e < nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals("note")){
				Node step = selectCNode(nl.item(e), "step", null);
				if(step!=null){
					for(int jj = 0; jj<7; jj++){
						if(step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0]))){
							takasa += OctalNote.pitch[jj][3];
							kazu++;
						}
					}
				}
				
				Node oct = selectCNode(nl.item(e),"octave",null);
				if(oct!=null){
					takasa += Integer.parseInt(oct.getFirstChild().getNodeValue())*8;
				}
			}
			
			if(nl.item(e).getNodeName().equals("chord")){
				Node step = selectCNode(selectCNode(nl.item(e), "note", null), "step", null);
				if(step!=null){
					for(int jj = 0; jj<7; jj++){
						if(step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0]))){
							takasa += OctalNote.pitch[jj][3];
							kazu++;
						}
					}

				}
				Node oct = selectCNode(selectCNode(nl.item(e), "note", null),"octave",null);
				if(oct!=null){
					takasa += Integer.parseInt(oct.getFirstChild().getNodeValue())*8;
				}

			}
		}
		if(kazu!=0){
			htakasa = takasa / kazu;
		}else{
			htakasa = 0;
		}
		return htakasa;
	}
	public boolean CheckScoreTypeAndReconstructSingle(Document xmldoc, exec_paramter par){
		Node nullnode = xmldoc.createElement("nullnode");
		boolean typeofnote = CheckScoreType(xmldoc, par);
		NodeList parts = xmldoc.getElementsByTagName("part");
		// A piano score with a single part is left as it is. Every other path returns false.
		if( typeofnote && parts.getLength()==1 ){
			return typeofnote;
		}else{
			for(int p=0;p<parts.getLength();p++){
				Node part = parts.item(p);
				typeofnote = CheckScoreType(part, par);
				NodeList measure_list = ((Element)part).getElementsByTagName("measure");
				System.out.println("PART = "+((Element)part).getAttribute("id")+", par.dan = "+par.dan);
				// A part read as a right hand only has its left hand marked dummy.
				if(par.dan==1){
					for(int i=0;i<measure_list.getLength();i++){
						Node measure = measure_list.item(i);
						Node left = selectCNode(measure, "lefthand", nullnode);
						((Element)left).setAttribute("type", "dummy");
					}
				}else{
					for(int i=0;i<measure_list.getLength();i++){
						Node measure = measure_list.item(i);
						Node right = selectCNode(measure, "righthand", nullnode);
						// Otherwise the right hand's content moves into the left hand, and the
						// left hand's old melody becomes the right hand's dummy content.
						Node left = selectCNode(measure, "lefthand", nullnode);
						((Element)right).setAttribute("type", "dummy");
						Node dummy = selectCNode(left,"melody",nullnode);
						if(dummy != nullnode) left.removeChild(dummy);
						NodeList element_list_in_right = right.getChildNodes();
						for(int j=0;j<element_list_in_right.getLength();j++){
							Node element = element_list_in_right.item(j);
							right.removeChild(element);
							// The child list is live, so the index is stepped back after each
							// removal.
							j--;
							left.appendChild(element);
						} 
						right.appendChild(dummy);
					}
					
				}
			}
		}
		return false;
	}
	private void PostProcessingForSectionBySection(Document xmldoc_tmp, exec_paramter par ){
		// Piano (2) and 0 scores are left unchanged. Otherwise the unused hand is emptied and
		// marked dummy.
		if((par.dan==2)||(par.dan==0))return;
		NodeList handn=null;
		if(par.dan==1)handn=xmldoc_tmp.getElementsByTagName("lefthand");
		if(par.dan==-1)handn=xmldoc_tmp.getElementsByTagName("righthand");
		for(int i=0;i<handn.getLength();i++){
			Node h_node = handn.item(i);
			((Element)h_node).setAttribute("type", "dummy");
			((Element)h_node).removeAttribute("_b-code");
			((Element)h_node).removeAttribute("_b-code0");
			((Element)h_node).removeAttribute("repeat");
			NodeList h_list = h_node.getChildNodes();
			for(int j=0;j<h_list.getLength();j++){
				Node h = h_list.item(j);
				h.getParentNode().removeChild(h);
				j--;
				}
		}
		// Uses the field parameter, not par, and expects a title element to exist.
		if(parameter.select_part==2){
			NodeList title = xmldoc_tmp.getElementsByTagName("title");
			Node t = title.item(0);
			t.getParentNode().removeChild(t);
		}
	}
	private void PostProcessingForSinglePart(Document xmldoc, exec_paramter par ){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp<parts.getLength(); pp++){
			NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
			int m = 0;
			for(;m<measures.getLength();m++){
				NodeList hands = ((Element)measures.item(m)).getElementsByTagName("righthand");
				for(int i=0;i<hands.getLength();i++){
					Node hd = hands.item(i);
					if(((Element) hd).getAttribute("type").equals("dummy")){
						NodeList nodes = hd.getChildNodes();
						for(int j = 0;j < nodes.getLength();j++){
							Node nd = nodes.item(j);
							String n_nd = nd.getNodeName();
							// Dummy hands keep only text nodes and melody elements.
							if( (!( n_nd.equals("#text") )) && (!( n_nd.equals("melody") ))){
								nd.getParentNode().removeChild(nd);
								j--;
							}	
						}		
					}
				}
				hands = ((Element)measures.item(m)).getElementsByTagName("lefthand");
				for(int i=0;i<hands.getLength();i++){
					Node hd = hands.item(i);
						if(((Element) hd).getAttribute("type").equals("dummy")){
							NodeList nodes = hd.getChildNodes();
							for(int j = 0;j < nodes.getLength();j++){
								Node nd = nodes.item(j);
								String n_nd = nd.getNodeName();
								if( (!( n_nd.equals("#text") )) && (!( n_nd.equals("melody") ))){
									nd.getParentNode().removeChild(nd);
									j--;
								}	
							}
						}
				}
				if((par.dan!=2)&&(par.dan!=0)){
					NodeList hand=null;
					if(par.dan==1)hand=((Element)measures.item(m)).getElementsByTagName("lefthand");
					
					if(par.dan==-1)hand=((Element)measures.item(m)).getElementsByTagName("righthand");
					for(int i=0;i<hand.getLength();i++){
						Node h_node = hand.item(i);
						NodeList h_list = h_node.getChildNodes();
						for(int j=0;j<h_list.getLength();j++){
							Node h = h_list.item(j);
							h.getParentNode().removeChild(h);
							j--;
						}
					}
				}
			}	
		}
	}
	/**
	 * Any staves element makes it a piano score (dan 2). Otherwise the part is a left hand (-1)
	 * unless the text of the first clef's first child is G or C, which makes it a right hand (1).
	 */
	private boolean CheckScoreType(Document xmldoc, exec_paramter par){
		// ---ピアノ譜に対応しているかを調べるためのソースコード---
		NodeList staves = xmldoc.getElementsByTagName("staves");
		if(staves.getLength()!=0){
			par.dan=2;  //--- stavesノードが存在する→ピアノ譜である
			return true;
		}
		NodeList clef_list = xmldoc.getElementsByTagName("clef");
		par.dan=-1;  // 左手とする
		if(clef_list.getLength()!=0){
			String clef = clef_list.item(0).getFirstChild().getNodeValue();
			if(clef.equals("G")||clef.equals("C")){
				par.dan=1;  // 右手とする
			}
		}
		return false;
	}
	
	/**
	 * Same test, limited to one element's descendants.
	 */
	private boolean CheckScoreType(Node node, exec_paramter par){
		// ---ピアノ譜に対応しているかを調べるためのソースコード---
		NodeList staves = ((Element)node).getElementsByTagName("staves");
		if(staves.getLength()!=0){
			par.dan=2;  //--- stavesノードが存在する→ピアノ譜である
			return true;
		}
		NodeList clef_list = ((Element)node).getElementsByTagName("clef");
		par.dan=-1;  // 左手とする
		if(clef_list.getLength()!=0){
			String clef = clef_list.item(0).getFirstChild().getNodeValue();
			if(clef.equals("G")||clef.equals("C")){
				par.dan=1;  // 右手とする
			}
		}
		return false;
	}
	
	//  backup/forwardを整理し、小節ごとにmeasure_durationを付与する
	public void PostProcessingForBackupForward(Document xmldoc, exec_paramter par ){
		int total_duration=0;
		int no_note=0;
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp<parts.getLength(); pp++){
			NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");
			boolean piano_type=false;
			boolean piano_type_R=false;
			boolean piano_type_L=false;
			for(int kk=0;kk<list_measure.getLength();kk++){
				total_duration=0;
				Node measure = list_measure.item(kk);
				Node measure_right = selectCNode(measure,"righthand",nullnode);
				Node node_Rmelody = selectCNode(measure_right,"melody",nullnode);
				
				
				Node measure_left= selectCNode(measure,"lefthand",nullnode);
				Node node_Lmelody = selectCNode(measure_left,"melody",nullnode);
				Node dum = selectCNode(node_Lmelody,"dummy",nullnode);
				if ((par.dan==2)&&(dum ==nullnode)&&(measure_right != nullnode)){
					piano_type_R=true;
					NodeList ListInMeasureWithBackup=node_Rmelody.getChildNodes();
					no_note=0;
					int no_forward=0;
					int ww;
					int last_note=0;
					for(ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
						if(ListInMeasureWithBackup.item(ww).getNodeName().equals("note")){
							last_note=ww;
							no_note=1;
						}
						if(ListInMeasureWithBackup.item(ww).getNodeName().equals("chord")){
							last_note=ww;
							no_note=1;
						}
					}
					// If the right melody has no note or chord, the cut starts after the first
					// forward. With no forward at all the cut starts at index 1.
					if(no_note==0){
						last_note=0;
						for(ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
							if(ListInMeasureWithBackup.item(ww).getNodeName().equals("forward")){
								last_note=ww;
								break;
							}
						}
						++last_note;
					}
					ww=last_note;
					// When no backup follows, every node after the last note, or after the kept
					// forward, is removed.
					int num_bf = last_note+1;
					while(ww<ListInMeasureWithBackup.getLength()){
						Node dur;
						Node bk = ListInMeasureWithBackup.item(ww);
						if(bk.getNodeName().equals("backup")){
							dur= selectCNode(bk,"duration",nullnode);
							if(no_note==1){
								total_duration = -Integer.parseInt(dur.getFirstChild().getNodeValue());
							}
							num_bf=ww;
							break;
						}
						ww++;
					}
					// Removes from the end so the live child list keeps the lower indices valid.
					for(ww=ListInMeasureWithBackup.getLength()-1;ww>=num_bf;ww--){
						Node node_fb =  ListInMeasureWithBackup.item(ww);
						node_fb.getParentNode().removeChild(node_fb);
					}
				}
				dum = selectCNode(node_Rmelody,"dummy",nullnode);
				if( (par.dan==2)&&(dum ==nullnode)){
					piano_type_L=true;
					NodeList ListInMeasureWithBackupL=node_Lmelody.getChildNodes();
					int ww=0;
					// Stays -1 when no backup comes before the first note or chord, and then
					// nothing is removed.
					int first_note=-1;
					for(;ww<ListInMeasureWithBackupL.getLength();ww++){
						if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("backup")){
							first_note=ww;
						}
						if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("note")||
								ListInMeasureWithBackupL.item(ww).getNodeName().equals("chord")){
							break;
						}
					}
					// Deletes the last leading backup and everything before it in the left melody.
					for(ww=first_note;ww>=0;ww--){	
				    	Node node_fb =  ListInMeasureWithBackupL.item(ww);
				    	node_fb.getParentNode().removeChild(node_fb);
				    }
				}
				// The three piano flags are set once per part and are never cleared between
				// measures.
				if(piano_type_L&&piano_type_R)piano_type=true;
				Node measure_dur = measure;
				int dur_node_forward=0;
				NodeList list_note = ((Element)measure_dur).getElementsByTagName("note");
				int chord=0;
				int ww;
				// Sums note durations, counting each chord once at its longest note. For example,
				// a chord of durations 2 and 4 followed by a note of 1 gives 4 + 1 = 5.
				for(ww = 0; ww<list_note.getLength(); ww++){
					if(list_note.item(ww).getParentNode().getNodeName().equals("chord")){
						NodeList notes_in_cur_chord = ((Element)list_note.item(ww).getParentNode()).getElementsByTagName("note");
						int max_dur=0;
						for(int jj=0;jj<notes_in_cur_chord.getLength();jj++){
							Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj),"duration",nullnode);
							if(dur_in_chord!=nullnode){
								int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
								if(max_dur<dur_jj)max_dur=dur_jj;
							}
						}
						dur_node_forward += max_dur;
						// Skips the rest of the current chord's notes. This relies on a chord's
						// notes coming one after another in document order.
						ww += notes_in_cur_chord.getLength() - 1;
					}else{
						Node dur = selectCNode(list_note.item(ww),"duration",nullnode);
						if(dur!=nullnode){
							dur_node_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
						}
					}
				}
				NodeList list_fr = ((Element) measure_dur).getElementsByTagName("forward");
				for(ww = 0; ww<list_fr.getLength(); ww++){
					Node dur = selectCNode(list_fr.item(ww),"duration",nullnode);
					if(dur!=nullnode){
						dur_node_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
					}
				}
				NodeList list_bk = ((Element) measure_dur).getElementsByTagName("backup");
				for(ww = 0; ww < list_bk.getLength(); ww++){
					Node dur = selectCNode(list_bk.item(ww),"duration",nullnode);
					if(dur != nullnode){
						total_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
					}
				}
				total_duration += dur_node_forward;
				
				
				Node m_duration=xmldoc.createElement("measure_duration");
				// The two getters return shared fields, so the right-hand values are read before
				// the next MeasureDurationCalc call, for the left hand, replaces what they return.
				MeasureDurationCalc(measure_right);
				int maxdur_right_measure = MaxMeasureDuration();
				int totaldur_right_measure =NoteForwardTotalMeasureDuration(); 
				((Element)m_duration).setAttribute("right_dur_max", Integer.toString(maxdur_right_measure));
				((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(totaldur_right_measure));
				MeasureDurationCalc(measure_left);
				int maxdur_left_measure =MaxMeasureDuration();
				int totaldur_left_measure =NoteForwardTotalMeasureDuration();
				xmldoc.createElement("max_l_duration");
				((Element)m_duration).setAttribute("left_dur_max", Integer.toString(maxdur_left_measure));
				((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(totaldur_left_measure));
				// The measure's _dur is the larger of the right-hand and left-hand results. The
				// backup-based value built above is replaced here.
				total_duration = MaxDurationOfNoteChord(measure_right);
				int ii=MaxDurationOfNoteChord(measure_left);
				if(total_duration<ii)total_duration=ii;
				
				measure_dur.insertBefore(m_duration, measure_dur.getFirstChild());
				((Element)m_duration).setAttribute("_dur", Integer.toString(total_duration));
				NodeList melodies = ((Element)list_measure.item(kk)).getElementsByTagName("melody");
				for(int me = 0; me < melodies.getLength(); me++){
					NodeList forw_list = ((Element)melodies.item(me)).getElementsByTagName("forward");
					NodeList notes = ((Element)melodies.item(me)).getElementsByTagName("note");
					// A non-piano melody whose only content is one forward takes the forward total
					// as the whole measure length. Every other melody loses all its forwards.
					if(!piano_type && (forw_list.getLength() == 1)&&(notes.getLength() == 0)){
						((Element)m_duration).setAttribute("_dur", Integer.toString(dur_node_forward));
						if(piano_type_R){
							((Element)m_duration).setAttribute("right_dur_max", Integer.toString(dur_node_forward));
							((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(dur_node_forward));
						}
						if(piano_type_L){
							((Element)m_duration).setAttribute("left_dur_max", Integer.toString(dur_node_forward));
							((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(dur_node_forward));
						}
					}else{
						for(int i = forw_list.getLength()-1; i>=0; i--){
							Node forw = forw_list.item(i);
							forw.getParentNode().removeChild(forw);
						}
					}
				}
				
			}
			
			// ---barline_durationの付与---
			NodeList barlines = ((Element)parts.item(pp)).getElementsByTagName("barline");
			for(int i = 0; i < barlines.getLength(); i++){
				Node barline = barlines.item(i);
				Node measure = barline.getParentNode().getParentNode().getParentNode();
				if(measure.getNodeName().equals("measure")){
					Node me_dur = ((Element)measure).getElementsByTagName("measure_duration").item(0);
					String dur = ((Element)me_dur).getAttribute("_dur");
					String dur_bar = ((Element) barline).getAttribute("_d-start");
					// A barline's great-grandparent must be the measure. A start past _dur is
					// clamped, e.g. _d-start 8 with _dur 6 gives 6. A shorter start moves to _dur
					// only for a light-heavy barline.
					if(Integer.parseInt(dur_bar)>Integer.parseInt(dur)){
						((Element)barline).setAttribute("_d-start", dur);
						((Element)barline).setAttribute("_d-end", dur);
					}else{
						if(Integer.parseInt(dur_bar)!=Integer.parseInt(dur)){
							NodeList light_heavys = ((Element)barline).getElementsByTagName("light-heavy");
							if(light_heavys.getLength()!=0){
								((Element)barline).setAttribute("_d-start", dur);
								((Element)barline).setAttribute("_d-end", dur);
							}
						}
					}
				}
			}
			
			// ---dummyの_d-endを付与---
			NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
			for(int mm = 0; mm<measures.getLength();mm++){
				NodeList dummyes = ((Element)measures.item(mm)).getElementsByTagName("dummy");
				for(int i = 0; i < dummyes.getLength(); i++){
					Node dummy = dummyes.item(i);
					
					Node measure = dummy.getParentNode().getParentNode().getParentNode();
					if(measure.getNodeName().equals("measure")){
						Node me_dur = ((Element)measure).getElementsByTagName("measure_duration").item(0);
						String dur = ((Element)me_dur).getAttribute("_dur");
						((Element)dummy).setAttribute("_d-end", dur);
						
						((Element)dummy.getParentNode().getParentNode()).setAttribute("type", "dummy");
						
					}
				}
			}
		}
	}
		private int max_duration=0;
		private int note_forward_total_duration=0;
		private int MaxMeasureDuration(){
			return max_duration;
		}
		private int NoteForwardTotalMeasureDuration(){
			return note_forward_total_duration;
		}
}
