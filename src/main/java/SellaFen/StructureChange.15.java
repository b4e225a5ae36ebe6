package SellaFen;
import JaldeLia.OctalNote;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class StructureChange {
	public Document xmldoc;
	private int max_duration = 0;
	private int note_forward_total_duration = 0;
//------------------------------------------------------
//   measure内のdurationを計算する
//------------------------------------------------------
private void MeasureDurationCalc(Node hand) {
    int cur_duration = 0;
    int last_for = 0;
    int last_for_val = 0;
    int num_element = 0;    // forwardが終端にある場合に補正
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;
    note_forward_total_duration = 0;
    NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
    for (int kk = 0; kk < list_element_in_measure.getLength(); kk++) {
        Node m_element = (Node)list_element_in_measure.item(kk);
        // Skips the whitespace text between elements.
        if (m_element.getNodeName().equals("#text")) continue;
        if (m_element == null) continue;
        if (!m_element.getNodeName().equals("backup")) {
            ((Element)m_element).setAttribute("_d-start", Integer.toString(cur_duration));
        }
        // Note
        if (m_element.getNodeName().equals("note")) {
            Node dur = selectCNode(m_element,"duration",nullnode);
            if (dur != nullnode) {
                int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
                cur_duration += cdur;
                note_forward_total_duration += cdur;
                // A note without a duration does not reset last_for.
                last_for = 0;
            }
            num_element++;
        }
        // Chord
        if (m_element.getNodeName().equals("chord")) {
            NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");
            int max_dur = 0;
            int min_dur = 9999;
            for (int jj = 0; jj < notes_in_cur_chord.getLength(); jj++) {
                Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj),"duration",nullnode);
                if (dur_in_chord != nullnode) {
                    int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
                    if (max_dur < dur_jj) max_dur = dur_jj;
                    if (min_dur > dur_jj) min_dur = dur_jj;
                }
            }
            if (max_dur != min_dur) {
                ((Element)m_element).setAttribute("min_dur", Integer.toString(min_dur));
            }
            // A chord advances time by its longest note. min_dur is stored only when its notes
            // differ in length. A chord with no durations advances by 0 and stores min_dur 9999.
            cur_duration += max_dur;
            note_forward_total_duration += max_dur;
            last_for = 0;
        }
        // Forward
        if (m_element.getNodeName().equals("forward")) {
            Node dur = selectCNode(m_element,"duration",nullnode);
            last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue());
            cur_duration += last_for_val;
            note_forward_total_duration += last_for_val;
            last_for = 1;
        }
        // Backup
        if (m_element.getNodeName().equals("backup")) {
            Node dur = selectCNode(m_element,"duration",nullnode);
            // A backup moves the position back, so elements after it get earlier _d-start values.
            // For example, note 4, backup 4, note 2 gives max_duration 4 but a final position of
            // 2.
            cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
            last_for = 0;
        }
        // Duration information
        if (max_duration < cur_duration) max_duration = cur_duration;
        if (!m_element.getNodeName().equals("backup")) {
            ((Element)m_element).setAttribute("_d-end", Integer.toString(cur_duration));
        }
    }
    // forwardが終端にある場合には補正
    if (last_for == 1 && num_element != 0) {
        note_forward_total_duration -= last_for_val;
    }
}

// 最大durationを返す
private int MaxDurationOfNoteChord(Node hand) {
    int max_measure = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;
    note_forward_total_duration = 0;
    NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
    for (int kk = 0; kk < list_element_in_measure.getLength(); kk++) {
        Node m_element = (Node)list_element_in_measure.item(kk);
        if (m_element.getNodeName().equals("note") || m_element.getNodeName().equals("chord")) {
            Element el = (Element)m_element;
            int a = Integer.parseInt(el.getAttribute("_d-end"));
            if (max_measure < a) max_measure = a;
        }
    }
    return max_measure;
}
/**
 * Same as MaxDurationOfNoteChord, but forwards also count toward the end position.
 */
private int MaxDurationOfNoteChordForward(Node hand) {
    int max_measure = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;
    note_forward_total_duration = 0;
    NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
    for (int kk = 0; kk < list_element_in_measure.getLength(); kk++) {
        Node m_element = (Node)list_element_in_measure.item(kk);
        if (m_element.getNodeName().equals("note") || m_element.getNodeName().equals("chord") || m_element.getNodeName().equals("forward")) {
            Element el = (Element)m_element;
            int a = Integer.parseInt(el.getAttribute("_d-end"));
            if (max_measure < a) max_measure = a;
        }
    }
return max_measure;
}

// 前処理 revised
	//----------------------------------------------------------------------------------
	//right/lefthandのstaffを更新、forwardを1時間軸で統一
	//----------------------------------------------------------------------------------
public void PreProcessingForRightLeftMeasureRevised(Document xmldoc) {
    // nullnode is a detached placeholder that stands for "not found" and is tested by identity. It
    // is built from the document passed in, not the field.
    Node nullnode = xmldoc.createElement("nullnode");
    NodeList parts = xmldoc.getElementsByTagName("part");
    // 全パートに対して
    for (int pp = 0; pp < parts.getLength(); pp++) {
        NodeList list_measure = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure");
        int kk;
        
        // RightHand/staffのnothingを処理
for (kk = 0;kk < list_measure.getLength(); kk++) {
            Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
            if (measure_right == null) continue;
            Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
            
            NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
            Node staf = nullnode;
            // for(staf)
            for (int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++) {
                Node el = ListInMeasureWithBackup.item(ww);
                if (el == null) continue;
                if (!el.getNodeName().equals("note")) continue;
                NodeList staf_l = ((Element)el).getElementsByTagName("staff");
                NodeList chords = ((Element)el).getElementsByTagName("chord");
                // The staff is carried over from the last note that had one and no chord child. A
                // note without its own staff, or one with a chord child, is judged by that earlier
                // staff.
                if (staf_l.getLength() != 0 && chords.getLength() == 0) staf = staf_l.item(0);
                // Until a staff has been seen in this melody, notes are left untouched.
                if (staf == nullnode && chords.getLength() == 0) continue;  //直前のstaffがない場合
                
                // staff上書き
                if (staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 1) {
                    Node forward = xmldoc.createElement("forward");
                    NodeList dur_l = ((Element)el).getElementsByTagName("duration");
                    Node dur = nullnode;
                    if(dur_l.getLength() != 0) dur = dur_l.item(0);
                    
                    // durationが見つからなかったらそのNodeを削除
                    if (dur == nullnode) {
                        // Removing the note shifts every later child down by one in the live child
                        // list, so ww is stepped back to revisit the same index.
                        node_Rmelody.removeChild(el);; //parent->child
                        ww--;
                    }
                    else {
                        // appendChild moves the note's own duration element into the new forward.
                        // Inserting the forward and then removing the note leaves the child count
                        // unchanged, so ww needs no adjustment here.
                        forward.appendChild(dur);
                        node_Rmelody.insertBefore(forward,el);
                        node_Rmelody.removeChild(el); //parent->child
                    }
                }
            }
        }
        // LeftHand/staffのnothingを処理
        for (kk = 0; kk < list_measure.getLength(); kk++) {
            Node measure_right = selectCNode(list_measure.item(kk), "lefthand", nullnode);
            if (measure_right == null) continue;
            Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
            NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
            Node staf = nullnode;
            // for(staf)
            for (int ww = 0;ww < ListInMeasureWithBackup.getLength(); ww++) {
                Node el = ListInMeasureWithBackup.item(ww);
                if(el == null) continue;
                if(!el.getNodeName().equals("note")) continue;
                NodeList staf_l = ((Element)el).getElementsByTagName("staff");
                NodeList chords = ((Element)el).getElementsByTagName("chord");
                if(staf_l.getLength() != 0 && chords.getLength() == 0) staf = staf_l.item(0);
                if(staf == nullnode && chords.getLength() == 0) continue;
                
                // staff上書き
                if(staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 2) {
                    Node forward = xmldoc.createElement("forward");
                    NodeList dur_l = ((Element)el).getElementsByTagName("duration");
                    Node dur = nullnode;
                    if(dur_l.getLength() != 0) dur = dur_l.item(0);
                    
                    if(dur == nullnode) {
                        node_Rmelody.removeChild(el);
                        ww--;
                    }
                    else {
                        forward.appendChild(dur);
                        node_Rmelody.insertBefore(forward,el);
                        node_Rmelody.removeChild(el);  
                    }
                }
            }
        }
        // 各Measureに対して
        for (int kk1 = 0; kk1 < list_measure.getLength(); kk1++) {
        Node measure = (Node)list_measure.item(kk1);
            // 各Staffに対して
            NodeList list_melody = ((Element)measure).getElementsByTagName("melody");
            for (int kk2 = 0;kk2 < list_melody.getLength(); kk2++) {
            NodeList list_forward = ((Element)(Element)list_melody.item(kk2)).getElementsByTagName("forward");
            
            // forwardの連結処理
            int duration = 0;
            // list_forward is live, so removing a merged forward shortens it immediately.
            for (kk = 0; kk < list_forward.getLength(); kk++) {
                Node cur_forward = list_forward.item(kk);
                Node next_element = cur_forward;
                NodeList dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");
                Node dur_l = nullnode;
                if(dur_l_l.getLength() != 0) dur_l = dur_l_l.item(0);
                if(dur_l == null) continue;
                duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
                
                int ww;
                // Walks to the next sibling, deleting "#text" nodes on the way. After each
                // deletion it steps back to the previous sibling so the next getNextSibling
                // reaches the node after the deleted one. Ten text nodes in a row end the search
                // without merging.
                for (ww = 0; ww < 10; ww++) {
                    next_element = next_element.getNextSibling();
                    if (next_element == null) break;
                    if (!next_element.getNodeName().equals("#text")) break;
                    Node ntmp = next_element.getPreviousSibling();
                    next_element.getParentNode().removeChild(next_element); //nextElementを削除
                    next_element = ntmp;
                }
                if(ww == 10 || next_element == null) continue;
                if(!next_element.getNodeName().equals("forward")) continue;
                Node dur_b = selectCNode(next_element,"duration",nullnode);
                if (dur_b == null) continue;
                int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
                
                duration += d2;
                Node dur_cur_f =  dur_l;
                String dur_int = Integer.toString(duration);
                dur_cur_f.getFirstChild().setNodeValue(dur_int);
                
                // Two adjacent forwards become one: their durations are summed into the first, and
                // the second is removed. kk is stepped back so the same forward is tried again and
                // can absorb a third. For example, forwards of 2, 3 and 1 in a row end as one
                // forward of 6.
                next_element.getParentNode().removeChild(next_element); //nextElementを削除
                kk--;
            }
            }
        }
    }
}

// 前処理 Organize
private void PreProcessingForRightLeftMeasureRevisedOrg(Document xmldoc) {
    Node nullnode = xmldoc.createElement("nullnode");
    NodeList parts = xmldoc.getElementsByTagName("part");
    // 全パートに対して
    for (int pp = 0; pp < parts.getLength(); pp++) {
        NodeList list_measure = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure");
        int kk;
        
        // RightHand/staffのnothingを処理
for (kk = 0;kk < list_measure.getLength(); kk++) {
            Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
            if (measure_right == null) continue;
            Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
            
            NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
            for (int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++) {
                Node el = ListInMeasureWithBackup.item(ww);
                if (el == null) continue;
                if (!el.getNodeName().equals("note")) continue;
                NodeList staf_l = ((Element)el).getElementsByTagName("staff");
                Node staf = nullnode;
                if (staf_l.getLength() != 0) staf = staf_l.item(0);
                if (staf == nullnode) continue;  //staffがない場合
                
                // staff上書き
                if (staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 1) {
                    Node forward = xmldoc.createElement("forward");
                    NodeList dur_l = ((Element)el).getElementsByTagName("duration");
                    Node dur = nullnode;
                    if(dur_l.getLength() != 0) dur = dur_l.item(0);
                    
                    // durationが見つからなかったらそのNodeを削除
                    if (dur == nullnode) {
                        node_Rmelody.removeChild(el);; //parent->child
                        ww--;
                    }
                    else {
                        forward.appendChild(dur);
                        node_Rmelody.insertBefore(forward,el);
                        node_Rmelody.removeChild(el); //parent->child
                    }
                }
            }
        }
        // LeftHand/staffのnothingを処理
        for (kk = 0; kk < list_measure.getLength(); kk++) {
            Node measure_right = selectCNode(list_measure.item(kk), "lefthand", nullnode);
            if (measure_right == null) continue;
            Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
            NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
            for (int ww = 0;ww < ListInMeasureWithBackup.getLength(); ww++) {
                Node el = ListInMeasureWithBackup.item(ww);
                if(el == null) continue;
                if(!el.getNodeName().equals("note")) continue;
                NodeList staf_l = ((Element)el).getElementsByTagName("staff");
                Node staf = nullnode;
                if(staf_l.getLength() != 0) staf = staf_l.item(0);
                if(staf == nullnode) continue;
                
                // staff上書き
                if(staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 2) {
                    Node forward = xmldoc.createElement("forward");
                    NodeList dur_l = ((Element)el).getElementsByTagName("duration");
                    Node dur = nullnode;
                    if(dur_l.getLength() != 0) dur = dur_l.item(0);
                    
                    if(dur == nullnode) {
                        node_Rmelody.removeChild(el);
                        ww--;
                    }
                    else {
                        forward.appendChild(dur);
                        node_Rmelody.insertBefore(forward,el);
                        node_Rmelody.removeChild(el);  
                    }
                }
            }
        }
        // 各Measureに対して
        for (int kk1 = 0; kk1 < list_measure.getLength(); kk1++) {
        Node measure = (Node)list_measure.item(kk1);
            // 各Staffに対して
            NodeList list_melody = ((Element)measure).getElementsByTagName("melody");
            for (int kk2 = 0;kk2 < list_melody.getLength(); kk2++) {
            NodeList list_forward = ((Element)(Element)list_melody.item(kk2)).getElementsByTagName("forward");
            
            // forwardの連結処理
            int duration = 0;
            for (kk = 0; kk < list_forward.getLength(); kk++) {
                Node cur_forward = list_forward.item(kk);
                Node next_element = cur_forward;
                NodeList dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");
                Node dur_l = nullnode;
                if(dur_l_l.getLength() != 0) dur_l = dur_l_l.item(0);
                if(dur_l == null) continue;
                duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
                
                int ww;
                for (ww = 0; ww < 10; ww++) {
                    next_element = next_element.getNextSibling();
                    if (next_element == null) break;
                    if (!next_element.getNodeName().equals("#text")) break;
                    Node ntmp = next_element.getPreviousSibling();
                    next_element.getParentNode().removeChild(next_element); //nextElementを削除
                    next_element = ntmp;
                }
                if(ww == 10 || next_element == null) continue;
                if(!next_element.getNodeName().equals("forward")) continue;
                Node dur_b = selectCNode(next_element,"duration",nullnode);
                if (dur_b == null) continue;
                int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
                
                duration += d2;
                Node dur_cur_f =  dur_l;
                String dur_int = Integer.toString(duration);
                dur_cur_f.getFirstChild().setNodeValue(dur_int);
                
                next_element.getParentNode().removeChild(next_element); //nextElementを削除
                kk--;
            }
            }
        }
    }
}


/**
 * Finds the first note, from the second onward, that has a chord child, and compares it with the
 * note just before it in document order. Returns true when the chord note is higher: a greater
 * octave, or the same octave and a greater step rank from OctalNote.pitch. Returns false when no
 * such note exists. Only that first chord is checked.
 */
public boolean CheckNoteOrderInChord(Document xmldoc) {
    int oct1 = 0;
    int oct2 = 0;
    String stephozon = new String();
    int i,j;
    int e;
    int step1 = 0;
    int step2 = 0;
    boolean flag = false;
    boolean waon20080427 = false;

    NodeList list1 = xmldoc.getElementsByTagName("note");
    Element EL = (Element)list1.item(1);
    Node EL2 = (Element)list1.item(0);

    //和音の判定
    for (i = 1; i < list1.getLength() && flag == false; i++) {
        EL = (Element)list1.item(i);
        EL2= list1.item(i-1);
        NodeList list2 = EL.getChildNodes();
        for (j = 0; j < list2.getLength(); j++) {
            if (list2.item(j).getNodeName().equals("chord")) {
                flag = true;
                break;
            }
        }
    }

    if (flag == false) {
        return waon20080427;
    }

    NodeList hikaku = EL.getChildNodes();
    for (e = 0; e < hikaku.getLength(); e++) {
        if (hikaku.item(e).getNodeName().equals("octave")) {
            oct1 = Integer.parseInt(hikaku.item(e).getFirstChild().getNodeValue());
        }

        if (hikaku.item(e).getNodeName().equals("step")) {
            stephozon = hikaku.item(e).getFirstChild().getNodeValue();
            for (int jj = 0; jj< 7; jj++) {
                if (stephozon.equals(Character.toString(OctalNote.pitch[jj][0]))) {
                    step1 = OctalNote.pitch[jj][3];
                }
            }
        }
    }
    NodeList hikaku2 = EL2.getChildNodes();
    for (e = 0; e < hikaku2.getLength(); e++) {
        if (hikaku2.item(e).getNodeName().equals("octave")) {
            oct2 = Integer.parseInt(hikaku2.item(e).getFirstChild().getNodeValue());
        }
        if (hikaku2.item(e).getNodeName().equals("step")) {
            stephozon = hikaku2.item(e).getFirstChild().getNodeValue();
            for (int jj = 0; jj < 7; jj++) {
                if (stephozon.equals(Character.toString(OctalNote.pitch[jj][0]))) {
                    step2 = OctalNote.pitch[jj][3];
                }
            }
        }
    }

    if (oct1 > oct2) {
        waon20080427 = true;
    } else if (oct1 == oct2) {
        if (step1 > step2) {
            waon20080427 = true;
        }
    }

    return waon20080427;
}

    
    //------------------------------------------------------
    //音符分類用
    //------------------------------------------------------
public int point(Node n) {
    
	NodeList nl = n.getChildNodes();
	int nagasa = 0;
    int kazu = 0;
    int point = 0;


    for (int e = 0; e < nl.getLength(); e++) {
        if (nl.item(e).getNodeName().equals("note")) {
            Node dura = selectCNode(nl.item(e), "duration", null);
            if (dura != null) {
                nagasa += Integer.parseInt(dura.getFirstChild().getNodeValue());
                kazu++;
            }
            
        }
     
        
        if (nl.item(e).getNodeName().equals("chord")) {

            Node dura = selectCNode(selectCNode(nl.item(e), "note", null), "duration", null);
            if(dura != null){
            
                nagasa += Integer.parseInt(dura.getFirstChild().getNodeValue());
                kazu++;
            }
        }
    }
    
    if(kazu!=0){
    point = (nagasa / kazu);}

return point;
}

	//------------------------------------------------------
    //tpoint
    //------------------------------------------------------
public int tpoint(Node n){

	NodeList nl = n.getChildNodes();
	int takasa = 0;
    int stp = 0;
    int kazu = 0;
    int tpoint = 0;
    

    //takasa, step    
    for (int e = 0; e < nl.getLength(); e++) {
        if (nl.item(e).getNodeName().equals("note")) {
            
            Node st = selectCNode(nl.item(e),"step",null);
            Node oc = selectCNode(nl.item(e), "octave", null);

            if (st != null && oc != null) {

                for(int s = 0; s<7; s++){
                    if (st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0]))) {
                        // If the step text matches no pitch row, stp keeps the value from the
                        // previous note.
                        stp = OctalNote.pitch[s][3] - 48;
                    }
                }

                takasa += Integer.parseInt(oc.getFirstChild().getNodeValue()) * 7 + stp;
                kazu++;
            }
            
        }
        
        if (nl.item(e).getNodeName().equals("chord")) {
            
            Node st = selectCNode(selectCNode(nl.item(e), "note",null),"step",null);
            Node oc = selectCNode(selectCNode(nl.item(e), "note",null),"octave",null);

            if (st != null && oc != null) {


                for(int s = 0; s<7; s++){
                    if (st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0]))) {
                        stp = OctalNote.pitch[s][3] - 48;
                    }
                }

                takasa += Integer.parseInt(oc.getFirstChild().getNodeValue()) * 7 + stp;
                kazu++;
            }


        }
    }
    
    if(kazu!=0){
    tpoint = (takasa / kazu);}

return tpoint;
}

    //------------------------------------------------------
    //ファイル出力
    //------------------------------------------------------
public void OutputFile(String strFileName, Document doc) {
		try {
			TransformerFactory tfactory = TransformerFactory.newInstance();
			Transformer transformer = tfactory.newTransformer();
			File outfile = new File(strFileName);
			transformer.transform(new DOMSource(doc), new StreamResult(outfile));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	public void debug_printNote(Node note) {
		Node nullnode = xmldoc.createElement("nullnode");
		Node n_step = selectCNode(note, "step", nullnode);
		// A note with a step must also have type and octave children, or this throws.
		if (n_step != nullnode) {
			String type = selectCNode(note, "type", nullnode)
					.getFirstChild().getNodeValue();
			String octave = selectCNode(note, "octave", nullnode)
					.getFirstChild().getNodeValue();
			String step = n_step.getFirstChild().getNodeValue();
			System.out.println("$$ NOTE $$  " + step + "(" + type + "),"
					+ octave);
		} else {
			String type = selectCNode(note, "type", nullnode)
					.getFirstChild().getNodeValue();
		}
	}

	/**
	 * Only note, forward and chord nodes produce output; forward and chord print every note nested
	 * anywhere inside them.
	 */
	public void debug_printNode(Node node) {
		String n_name = node.getNodeName();
		if (n_name.equals("note")) {
		debug_printNote(node);
		}
		if (n_name.equals("forward")) {
			NodeList list = ((Element) node).getElementsByTagName("note");
			System.out.println("$$$$$ FORWARD >>>>>");
			for (int i = 0; i < list.getLength(); i++) {
				debug_printNote(list.item(i));
			}
			System.out.println("<<<<< FORWARD $$$$$");
		}
	if (n_name.equals("chord")) {
			NodeList list = ((Element) node).getElementsByTagName("note");
			System.out.println("$$$$$ CHORD  >>>>>");
			for (int i = 0; i < list.getLength(); i++) {
				debug_printNote(list.item(i));
			}
			System.out.println("<<<<< CHORD  $$$$$");
		}
	}

}
