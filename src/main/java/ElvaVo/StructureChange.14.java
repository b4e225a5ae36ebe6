package ElvaVo;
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
	/**
	 * Read only by the debug methods. The processing methods take their own document.
	 */
	public Document xmldoc;
	
	/**
	 * For each part, turns notes that do not belong to a hand's staff (1 for righthand, 2 for
	 * lefthand) into forwards of equal duration, then merges adjacent forwards in every melody.
	 * Works on the document passed in, not on the field.
	 */
	public void PreProcessingForRightLeftMeasureRevised(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		int kk; // counter
		int kk1,kk2;
		// enumerate all parts:
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList list_measure = part.getElementsByTagName("measure");
			for(kk = 0; kk < list_measure.getLength(); kk++){
				Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
				if(measure_right != null){
					Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					Node staf = nullnode;
					for(int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++){
						Node el = ListInMeasureWithBackup.item(ww);
						if(el != null && el.getNodeName().equals("note")){
							NodeList staf_l = ((Element) el).getElementsByTagName("staff");
							NodeList chords = ((Element) el).getElementsByTagName("chord");
							// Chord members do not update staf, so they follow the staff of the
							// last non-chord note. Notes before any staff has been seen are left
							// alone.
							if(staf_l.getLength() != 0 && chords.getLength()==0){ staf = staf_l.item(0);}
							// In the right hand, a note on any staff other than 1 becomes a
							// forward of the same duration. A staff value that is not an integer
							// throws NumberFormatException.
							if((staf != nullnode || chords.getLength()!=0)&& staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 1){
								Node forward = xmldoc.createElement("forward");
								NodeList dur_l = ((Element) el).getElementsByTagName("duration");
								Node dur = nullnode;
								if(dur_l.getLength() != 0) dur = dur_l.item(0);
								if(dur == nullnode){
									node_Rmelody.removeChild(el);
									// Removing from the live child list shifts the next child into
									// this index, so the index is held back.
									ww--;
								}else{
									// Appending moves the duration element out of the note into
									// the forward. Inserting the forward before removing the note
									// keeps the child count, so the loop moves on to the next
									// child without adjusting ww.
									forward.appendChild(dur);
									node_Rmelody.insertBefore(forward, el);
									node_Rmelody.removeChild(el);
								}
							}
						}
					}
				}
			}

			// Same as the right-hand pass, but keeps staff 2 and replaces the rest.
			for(kk = 0; kk < list_measure.getLength(); kk++){
				Node measure_right = selectCNode(list_measure.item(kk), "lefthand", nullnode);
				if(measure_right != null){
					Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					Node staf = nullnode;
					for(int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++){
						Node el = ListInMeasureWithBackup.item(ww);
						if(el != null && el.getNodeName().equals("note")){
							NodeList staf_l = ((Element) el).getElementsByTagName("staff");
							NodeList chords = ((Element) el).getElementsByTagName("chord");
							if(staf_l.getLength() != 0 && chords.getLength()==0){ staf = staf_l.item(0);}
							if((staf != nullnode || chords.getLength()!=0) && staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 2){
								Node forward = xmldoc.createElement("forward");
								NodeList dur_l = ((Element) el).getElementsByTagName("duration");
								Node dur = nullnode;
								if(dur_l.getLength() != 0) dur = dur_l.item(0);
								if(dur == nullnode){
									node_Rmelody.removeChild(el);
									ww--;
								}else{
									forward.appendChild(dur);
									node_Rmelody.insertBefore(forward, el);
									node_Rmelody.removeChild(el);
								}
							}
						}
					}
				}
			}

			// Runs after both hand passes, so forwards created there are merged too.
			for(kk1 = 0; kk1 < list_measure.getLength(); kk1++){
				Node measure = list_measure.item(kk1);
				NodeList list_melody = ((Element) measure).getElementsByTagName("melody");
				for(kk2 = 0; kk2 < list_melody.getLength(); kk2++){
					Element melody = (Element) list_melody.item(kk2);
					NodeList list_forward = melody.getElementsByTagName("forward");
					int duration = 0;
					for(kk = 0; kk < list_forward.getLength(); kk++){
						Node cur_forward = list_forward.item(kk);
						Node next_element = cur_forward;
						NodeList dur_l_l = ((Element) cur_forward).getElementsByTagName("duration");
						Node dur_l = nullnode; // duration of the current forward
						if(dur_l_l.getLength() != 0) dur_l = dur_l_l.item(0);
						if (dur_l != null) {
							duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
							int ww;
							// A DOM text node is named "#text". Each text node after the forward
							// is removed and next_element steps back to the forward, so the next
							// pass reads the new following sibling. At most ten are removed.
							for (ww = 0; ww < 10; ww++) {
								next_element = next_element.getNextSibling();
								if(next_element!=null&&next_element.getNodeName().equals("#text")){
									Node ntmp = next_element.getPreviousSibling();
									next_element.getParentNode().removeChild(next_element);
									next_element = ntmp;
								}else break;
							}
							// ww reaching 10 means ten text nodes were removed without meeting an
							// element, so no merge happens.
							if (ww != 10 && next_element != null && next_element.getNodeName().equals("forward")) {
								Node dur_b = selectCNode(next_element, "duration", nullnode);
								if(dur_b==null) continue;
								int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
								duration += d2;
								Node dur_cur_f = dur_l;
								String dur_int = Integer.toString(duration);
								dur_cur_f.getFirstChild().setNodeValue(dur_int);
								next_element.getParentNode().removeChild(next_element);
								// The live forward list lost the merged node, so the same forward
								// is examined again and a run of forwards folds into one. For
								// example, 2, 3 and 1 become a single forward of 6.
								kk--;
							}
						}
					}
				}
			}
		}  // end part for loop
	}
	
	/**
	 * Same as PreProcessingForRightLeftMeasureRevised, except that each note is judged by its own
	 * staff element only. Notes with no staff, chord members included, are kept.
	 */
	private void PreProcessingForRightLeftMeasureRevisedOrg(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		int kk; // counter
		int kk1,kk2;
		// enumerate all parts:
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList list_measure = part.getElementsByTagName("measure");
			for(kk = 0; kk < list_measure.getLength(); kk++){
				Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
				if(measure_right != null){
					Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					for(int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++){
						Node el = ListInMeasureWithBackup.item(ww);
						if(el != null && el.getNodeName().equals("note")){
							NodeList staf_l = ((Element) el).getElementsByTagName("staff");
							Node staf = nullnode;
							if(staf_l.getLength() != 0) staf = staf_l.item(0);
							if(staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 1){
								Node forward = xmldoc.createElement("forward");
								NodeList dur_l = ((Element) el).getElementsByTagName("duration");
								Node dur = nullnode;
								if(dur_l.getLength() != 0) dur = dur_l.item(0);
								if(dur == nullnode){
									node_Rmelody.removeChild(el);
									ww--;
								}else{
									forward.appendChild(dur);
									node_Rmelody.insertBefore(forward, el);
									node_Rmelody.removeChild(el);
								}
							}
						}
					}
				}
			}

			for(kk = 0; kk < list_measure.getLength(); kk++){
				Node measure_right = selectCNode(list_measure.item(kk), "lefthand", nullnode);
				if(measure_right != null){
					Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					for(int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++){
						Node el = ListInMeasureWithBackup.item(ww);
						if(el != null && el.getNodeName().equals("note")){
							NodeList staf_l = ((Element) el).getElementsByTagName("staff");
							Node staf = nullnode;
							if(staf_l.getLength() != 0) staf = staf_l.item(0);
							if(staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 2){
								Node forward = xmldoc.createElement("forward");
								NodeList dur_l = ((Element) el).getElementsByTagName("duration");
								Node dur = nullnode;
								if(dur_l.getLength() != 0) dur = dur_l.item(0);
								if(dur == nullnode){
									node_Rmelody.removeChild(el);
									ww--;
								}else{
									forward.appendChild(dur);
									node_Rmelody.insertBefore(forward, el);
									node_Rmelody.removeChild(el);
								}
							}
						}
					}
				}
			}

			for(kk1 = 0; kk1 < list_measure.getLength(); kk1++){
				Node measure = list_measure.item(kk1);
				NodeList list_melody = ((Element) measure).getElementsByTagName("melody");
				for(kk2 = 0; kk2 < list_melody.getLength(); kk2++){
					Element melody = (Element) list_melody.item(kk2);
					NodeList list_forward = melody.getElementsByTagName("forward");
					int duration = 0;
					for(kk = 0; kk < list_forward.getLength(); kk++){
						Node cur_forward = list_forward.item(kk);
						Node next_element = cur_forward;
						NodeList dur_l_l = ((Element) cur_forward).getElementsByTagName("duration");
						Node dur_l = nullnode; // duration of the current forward
						if(dur_l_l.getLength() != 0) dur_l = dur_l_l.item(0);
						if(dur_l != null){
							duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
							int ww;
							for(ww = 0; ww < 10; ww++){
								next_element = next_element.getNextSibling();
								if(next_element!=null&&next_element.getNodeName().equals("#text")){
									Node ntmp = next_element.getPreviousSibling();
									next_element.getParentNode().removeChild(next_element);
									next_element = ntmp;
								}else break;
							}
							if(ww != 10 && next_element != null && next_element.getNodeName().equals("forward")){
								Node dur_b = selectCNode(next_element, "duration", nullnode);
								if(dur_b==null) continue;
								int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
								duration += d2;
								Node dur_cur_f = dur_l;
								String dur_int = Integer.toString(duration);
								dur_cur_f.getFirstChild().setNodeValue(dur_int);
								next_element.getParentNode().removeChild(next_element);
								kk--;
							}
						}
					}
				}
			}
		}  // end part for loop
	}

	
	/**
	 * Finds the first note, from the second on, that has a direct chord child, and compares it
	 * with the note just before it. Returns true only if the chord note is higher: a higher
	 * octave, or the same octave and a higher step. Returns false when there is no such note,
	 * including when there are fewer than two notes.
	 */
	public boolean CheckNoteOrderInChord(Document xmldoc)
	{
		int oct1=0;
		int oct2=0;
		String stephozon = new String();
		int step1=0;
		int step2=0;
		boolean flag = false;
		boolean waon20080427 = false;
		
		NodeList list1 = xmldoc.getElementsByTagName("note");
		Node EL = (Element)list1.item(1);
		Node EL2 = (Element)list1.item(0);
		for (int i=1;i<list1.getLength() && flag==false;i++){
			EL = (Element)list1.item(i);
			EL2 = list1.item(i-1);
			NodeList list2 = EL.getChildNodes();
			for (int j=0;j<list2.getLength();j++){
				if(list2.item(j).getNodeName().equals("chord"))
				{
					flag = true;
					break;
				}
			}
		}
		if(flag==false) return waon20080427;
		
		
		// A missing octave or step leaves its value at 0.
		NodeList hikaku = EL.getChildNodes();
		for (int e=0;e<hikaku.getLength();e++){
			if(hikaku.item(e).getNodeName().equals("octave")){
				oct1=Integer.parseInt(hikaku.item(e).getFirstChild().getNodeValue());
			}
			if(hikaku.item(e).getNodeName().equals("step")){
				stephozon=hikaku.item(e).getFirstChild().getNodeValue();
				// Only the relative order of pitch[jj][3] matters here, so the raw character codes
				// are compared.
				for(int jj=0;jj<7;jj++){
					if(stephozon.equals(Character.toString(OctalNote.pitch[jj][0])))
						step1=OctalNote.pitch[jj][3];
				}
			}
		}
		
		NodeList hikaku2 = EL2.getChildNodes();
		for (int e=0;e<hikaku2.getLength();e++){
			if(hikaku2.item(e).getNodeName().equals("octave")){
				oct2=Integer.parseInt(hikaku2.item(e).getFirstChild().getNodeValue());
			}
			if(hikaku2.item(e).getNodeName().equals("step")){
				stephozon=hikaku2.item(e).getFirstChild().getNodeValue();
				for(int jj=0;jj<7;jj++){
					if(stephozon.equals(Character.toString(OctalNote.pitch[jj][0])))
						step2=OctalNote.pitch[jj][3];
				}
			}
		}
		
		
		if(oct1>oct2||(oct1==oct2&&step1>step2)) waon20080427 = true;
		
		return waon20080427;
	}
	
	/**
	 * Average duration, in whole units, of the direct note children and of the first note in each
	 * direct chord child. Children without a duration are not counted. For example, durations 4, 2
	 * and 1 give 7/3 = 2. Returns 0 when nothing is counted.
	 */
	public int point(Node n)
	{
		NodeList nl = n.getChildNodes();
		int nagasa = 0;
		int kazu = 0;
		int point = 0;
		for(int e = 0; e < nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals("note")){
				Node dura = selectCNode(nl.item(e),"duration",null);
				if(dura!=null){nagasa+=Integer.parseInt(dura.getFirstChild().getNodeValue());
				kazu++;
				}
			}
			if(nl.item(e).getNodeName().equals("chord")){
				Node dura = selectCNode(selectCNode(nl.item(e),"note",null),"duration",null);
				if(dura!=null){ nagasa+=Integer.parseInt(dura.getFirstChild().getNodeValue());
				kazu++;
				}
			}
		}
		if(kazu!=0)point = nagasa/kazu;
		return point;
	}
	
	/**
	 * Average pitch height of the same notes as point, taken as octave*7 plus step. For example,
	 * octave 4 with step 2 gives 30, and heights 30 and 33 average to 31. Returns 0 when no note
	 * has both step and octave.
	 */
	public int tpoint(Node n)
	{
		NodeList nl = n.getChildNodes();
		int takasa = 0;
		int stp = 0;
		int kazu = 0;
		int tpoint = 0;
		for(int e = 0; e < nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals("note")){
				Node st = selectCNode(nl.item(e),"step",null);
				Node oc = selectCNode(nl.item(e),"octave",null);
				
				if(st!=null&&oc!=null){
					// 48 is the character code of '0', so a digit character becomes its number. If
					// the step matches none of the seven entries, stp keeps the value from the
					// previous note.
					for(int s=0;s<7;s++){
						if(st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0])))
							stp = OctalNote.pitch[s][3]-48;
					}
					takasa+= Integer.parseInt(oc.getFirstChild().getNodeValue())*7+stp;
					kazu++;
				}
			}
			if(nl.item(e).getNodeName().equals("chord")){
				Node st = selectCNode(selectCNode(nl.item(e),"note",null),"step",null);
				Node oc = selectCNode(selectCNode(nl.item(e),"note",null),"octave",null);
				if(st!=null&&oc!=null){
					for(int s=0;s<7;s++){
						if(st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0])))
							stp = OctalNote.pitch[s][3]-48;
					}
					takasa+= Integer.parseInt(oc.getFirstChild().getNodeValue())*7+stp;
					kazu++;

				}
			}
		}
		if(kazu!=0)tpoint = takasa/kazu;
		return tpoint;
	}
	
	/*  ファイル名と、doc をもらい、そのファイル名へ xml データを出力します。
	 */
	public void OutputFile(String strFileName, Document doc)
	{
		System.out.println("CHECK:"+strFileName);
		try
		{
			// Change format to Xml file
			TransformerFactory tfactory = TransformerFactory.newInstance();
			// newTransformer() with no stylesheet copies the tree unchanged. Any failure,
			// configuration errors included, is only printed, and the method returns normally.
			Transformer transformer = tfactory.newTransformer();
			
			File outfile = new File(strFileName);
			
			transformer.transform(
					new DOMSource(doc),
					new StreamResult(outfile)
			);
		}
		catch(TransformerException e)
		{
			e.printStackTrace();
		}
	}
	
	public void debug_printNote(Node note)
	{
		// Reads the field xmldoc, which must be set before this is called.
		Node nullnode = xmldoc.createElement("nullnode");
		Node n_step = selectCNode(note,"step", nullnode);
		if(n_step!=nullnode){ // normal note
			String type   = selectCNode(note,"type", nullnode).getFirstChild().getNodeValue();
			String octave = selectCNode(note,"octave", nullnode).getFirstChild().getNodeValue();
			String step   = n_step.getFirstChild().getNodeValue();
			System.out.println("$$ NOTE $$  " + step + "(" + type + ")," + octave);
			return;
		}
		selectCNode(note,"type", nullnode).getFirstChild().getNodeValue();
	}
	
	public void debug_printNode(Node node)
	{
		String n_name = node.getNodeName();
		if(n_name.equals("note")){
			debug_printNote(node);
		}
		if(n_name.equals("forward")){
			// Prints every note below the forward or chord, at any depth.
			NodeList list = ((Element)node).getElementsByTagName("note");
			System.out.println("$$$$$ FORWARD >>>>>");
			for(int i = 0; i < list.getLength(); i++) debug_printNote(list.item(i));
			System.out.println("<<<<< FORWARD $$$$$");
		}
		if(n_name.equals("chord")){
			NodeList list = ((Element)node).getElementsByTagName("note");
			System.out.println("$$$$$ CHORD  >>>>>");
			for(int i = 0; i < list.getLength(); i++) debug_printNote(list.item(i));
			System.out.println("<<<<< CHORD  $$$$$");
		}
	}


}
