/*
 * Rebuilds a braille-score DOM into a new document, one measure at a time for every part. Each
 * measure goes through these steps in order: hand elements are renamed and pruned, note-end is
 * removed, pitch parts are grouped, notation elements are gathered, marker elements are renamed
 * and in-accord sections are split into voices. The result is written to kiroku, passed to
 * SIDM_Generation_k, written again and finally saved to exec_paramter.OutFile. Every helper
 * creates elements through the shared xml_0, so helpers may run only after reconstruction has set
 * it.
 */
package sidm;

import JaldeLia.DbxTools;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class SIDM_Generation{
	/**
	 * Owner document for every element the helpers create; it stays null until reconstruction
	 * copies the input.
	 */
	private Document xml_0 = null;
	// pairs of {original element name, new element name}
	String[][] changeNameList = {
			{"D.C.", "dc"},
			{"D.S.", "ds"},
			{"toCoda", "to-coda"},
			{"Fine.", "fine"},
	};

	public void reconstruction(Document xml, exec_paramter para){
		// The copy is a deep import of the first braille-score element, so the caller's document
		// is not changed by the steps below.
		xml_0 = copyDocument(xml);
		NodeList parts = xml_0.getElementsByTagName("part");
		Node measure;
		NodeList measures;
		for(int p=0; p<parts.getLength(); p++){
			measures = ((Element)parts.item(p)).getElementsByTagName("measure");
			for(int m=0; m<measures.getLength(); m++){
				measure = measures.item(m);
				
				// Hands must be renamed first, because RmHandWithDummyNode only looks for elements
				// named hand.
				changeHandName(measure, "righthand");
				changeHandName(measure, "lefthand");
				
				RmHandWithDummyNode(measure);

				rmNodes(measure, "note-end");
				
				reconstructPitchNode(measure);
				
				reconstructNotationInNote(measure);
				
				{	// 汎用rename -- start --
					int num_list = changeNameList.length;
					for (int j=0 ; j<num_list; j++) {
						changeNodeName(measure, changeNameList[j][0],changeNameList[j][1]);
					}
				}	// 汎用rename --end --


				reconstructPartialInAccord(measure);
			}
		}
		// This snapshot records the state before the SIDM_Generation_k pass; the same xml_0 is
		// written again after that call.
		DbxTools.OutputFile(exec_paramter.tenji_rootdir+"kiroku/SIDM_Result_b.xml", xml_0);
		System.out.println("== ## Complete  ## OutPut SIDM_Result_b.xml ");
		
		SIDM_Generation_k SIDMt = new SIDM_Generation_k();
		SIDMt.reconstruction(xml_0, para);
		
		DbxTools.OutputFile(exec_paramter.tenji_rootdir+"kiroku/SIDM_Result_k.xml", xml_0);
		System.out.println("== ## Complete  ## OutPut SIDM_Result_k.xml ");
				
		DbxTools.OutputFile(exec_paramter.OutFile, xml_0);
	}
	/**
	 * Replaces each in-accord with an in-accord-group that holds one in-accord per voice, split at
	 * in-accord-b markers.
	 */
	private void reconstructPartialInAccord(Node measure){
		NodeList in_accords = ((Element)measure).getElementsByTagName("in-accord");
		Node in_accord_group, in_accord_new, in_accord[], node1;
		NodeList nodes;
		 
	    // getElementsByTagName returns a live list, and replacing elements would shift it, so the
	    // nodes are first copied into a fixed array.
	    in_accord= new Node[in_accords.getLength()];
	    for(int i=0; i<in_accords.getLength(); i++){
	    	in_accord[i]= in_accords.item(i);
		}
		for(int i=0; i<in_accord.length; i++){
			in_accord_group = xml_0.createElement("in-accord-group");
			((Element)in_accord_group).setAttribute("_d-start", ((Element)in_accord[i]).getAttribute("_d-start"));
			((Element)in_accord_group).setAttribute("_d-end", ((Element)in_accord[i]).getAttribute("_d-end"));
			in_accord_new= xml_0.createElement("in-accord");
			((Element)in_accord_new).setAttribute("_voice", "1");
			in_accord_group.appendChild(in_accord_new);
			
			nodes = in_accord[i].getChildNodes();
			// With children [n1, in-accord-b, n2, in-accord-e]: n1 goes to voice 1, the b marker
			// opens voice 2 (child count 1 plus 1), n2 goes to voice 2, and e stays behind and is
			// discarded with the original.
			for(int j=0; j<nodes.getLength(); j++){
				node1 = nodes.item(j);
				if(node1.getNodeName().equals("in-accord-dev") || node1.getNodeName().equals("in-accord-e")){;          // in-accord-dev / in-accord-e are skipped
				} else
				if(node1.getNodeName().equals("in-accord-b")){
					in_accord_new = xml_0.createElement("in-accord");
					((Element)in_accord_new).setAttribute("_voice", String.valueOf(in_accord_group.getChildNodes().getLength()+1));
					in_accord_group.appendChild(in_accord_new);
				} else {
					in_accord_new.appendChild(node1);
					// appendChild removes the node from this live child list, so j is held back to
					// read the node that moved into its slot.
					j--; 
				}
			}			
			// The group is inserted before the original and the original is removed, so the group
			// takes its position.
			in_accord[i].getParentNode().insertBefore(in_accord_group, in_accord[i]);
			in_accord[i].getParentNode().removeChild(in_accord[i]);
		}
	}
	/**
	 * Removes hand elements that contain a dummy descendant or have no children at all; the DOM
	 * method counts whitespace text, so a hand with only whitespace stays.
	 */
	private void RmHandWithDummyNode(Node measure){
		NodeList hands = ((Element)measure).getElementsByTagName("hand");
		Node hand;
		for(int i =0; i<hands.getLength(); i++){
			hand = hands.item(i);
			NodeList dummys = ((Element)hand).getElementsByTagName("dummy");
			// Removal shrinks the live hands list, so i is held back.
			if(dummys.getLength()>0)
				{ hand.getParentNode().removeChild(hand); i--;}
			else
			if(! hand.hasChildNodes() )
				{ hand.getParentNode().removeChild(hand); i--;}
		}
	}
	/**
	 * Returns true only if some child is not a text node; for example, an element holding only
	 * whitespace gives false.
	 */
	private boolean hasChildNodes(Node n){
		NodeList nodes = n.getChildNodes();
		int num =0;
		if(nodes.getLength()<1)
			return false;
		else {
			for(int i=0; i<nodes.getLength(); i++){
				Node nd = nodes.item(i);
				if(!nd.getNodeName().equals("#text")){ return true;}
			}
			return false;
		}
	}
	private String[][] notations = { // 1:note直下のもの, 2: notations下のもの
		{"arpeggiate", "1"},
		{"tuplet", "1"},
		{"slur", "1"},
		{"slur-next", "1"},
		{"slur-start", "1"},
		{"slur-end", "1"},
		{"slur-start-p", "1"},

		{"technical", "2"},
		{"articulations", "2"},
		{"ornaments", "2"},
	};
	/**
	 * Works in three passes over the notes of the measure. The first pass removes empty type-2
	 * containers. The second removes repeated melody slur-next elements. The third moves every
	 * listed element into a new notations element appended at the end of the note.
	 */
	private void reconstructNotationInNote(Node meas){
		int num = notations.length;
		int[] n_num = new int[num];
		NodeList mems[] = new NodeList[num];
		Node note;
		Node notat;
		NodeList nds = ((Element)meas).getElementsByTagName("note");
		for(int n=0; n<nds.getLength(); n++){
			note = nds.item(n);
			for(int m=0; m<num; m++){
				if(notations[m][1].equals("2")){
					// Only type-2 entries are pruned: a technical, articulations or ornaments
					// element with no element child is removed, and i is held back because the
					// live list shrinks.
					NodeList nts = ((Element)note).getElementsByTagName(notations[m][0]);
					for(int i=0; i<nts.getLength(); i++){
						Node tmp = nts.item(i);
						if(!hasChildNodes(tmp)){
							tmp.getParentNode().removeChild(tmp);
							i--;
						}
					}
				}
			}
		}
		{
			for(int n=0; n<nds.getLength(); n++){
				note = nds.item(n);
				NodeList nts = ((Element)note).getElementsByTagName("slur-next");
				if(nts.getLength()>=2){
					Node nt0 = nts.item(0);
					// When the first slur-next has type melody, later slur-next elements equal to
					// it (same attributes and children) are removed.
					if(((Element)nt0).getAttribute("type").equals("melody")){
						for(int i=1; i<nts.getLength(); i++){
							Node nt = nts.item(i);
							if(nt.isEqualNode(nt0)){
								nt.getParentNode().removeChild(nt); i--;
							}
						}
					}
				}
			}
		}
		
		for(int n=0; n<nds.getLength(); n++){
			for(int i=0; i<num; i++)
				n_num[i]=0;
			note = nds.item(n);
			int n_all = 0;
			for(int m=0; m<num; m++){
				// The search covers all descendants, so an element already inside an older
				// notations element is also moved.
				mems[m] = ((Element)note).getElementsByTagName(notations[m][0]);
				n_num[m] = mems[m].getLength();
				n_all += n_num[m];
			}
			if(n_all!=0){
				notat = xml_0.createElement("notations");
				for(int m=0; m<num; m++){
					if(n_num[m]!=0){
						// The loop has no increment because each move removes the item from the
						// live list; it ends when the list is empty.
						for(int i=0; i<mems[m].getLength();){
							Node tmp = mems[m].item(i);
							notat.appendChild(tmp.getParentNode().removeChild(tmp));
						}
					}
				}
				note.appendChild(notat);
			}
		}
	}
	/**
	 * Gathers the first step, octave and alter found in a note into a new pitch element at the
	 * note's start; for example, [step, octave, duration] becomes [pitch[step, octave], duration].
	 * A note with none of the three gets no pitch.
	 */
	private void reconstructPitchNode(Node meas){
		Node note, pitch;
		NodeList nds = ((Element)meas).getElementsByTagName("note");
		for(int n=0; n<nds.getLength(); n++){
			note = nds.item(n);
			NodeList steps = ((Element)note).getElementsByTagName("step");
			NodeList octaves = ((Element)note).getElementsByTagName("octave");
			NodeList alters = ((Element)note).getElementsByTagName("alter");
			int nstep = steps.getLength();
			int noctave = octaves.getLength();
			int nalter = alters.getLength();
			if((nstep + noctave + nalter) != 0){
				Node step, octave, alter;
				pitch = xml_0.createElement("pitch");
				if(nstep != 0){
					step = steps.item(0);
					pitch.appendChild(step.getParentNode().removeChild(step));
				}
				if(noctave != 0){
					octave = octaves.item(0);
					pitch.appendChild(octave.getParentNode().removeChild(octave));
				}
				if(nalter != 0){
					alter = alters.item(0);
					pitch.appendChild(alter.getParentNode().removeChild(alter));
				}
				note.insertBefore(pitch, note.getFirstChild());
			}
		}
	}
	private void rmNodes(Node meas, String node){
		Node nd;
		NodeList nds = ((Element)meas).getElementsByTagName(node);
		// Each removal empties one slot of the live list, so the loop ends when no match is left.
		for(int n=0; n<nds.getLength(); ){
			nd = nds.item(n);
			nd.getParentNode().removeChild(nd);
		}
	}
	private Document copyDocument(Document xml){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Returns null when no builder can be made, and reconstruction then cannot continue.
			return null;
		}
		Document xml_1 = db.newDocument();

		Node node = xml_1.importNode(xml.getElementsByTagName("braille-score").item(0), true);
		xml_1.appendChild(node);
		return xml_1;
	}
	private void changeHandName(Node measure, String hd){
		NodeList rhands = ((Element)measure).getElementsByTagName(hd);
		String nh ="1";
		// righthand maps to staff 1 and lefthand to staff 2; any other name also gets 1.
		if(hd.equals("lefthand")) nh="2";
		for(int r=0; r<rhands.getLength();){
			Node rhand = rhands.item(r);
			Node hand =xml_0.createElement("hand");
			((Element) hand).setAttribute("_staff", nh);
			rhand.getParentNode().insertBefore(hand, rhand);
			NodeList childs = rhand.getChildNodes();
			// appendChild moves each child out of rhand, so index 0 always holds the next child
			// until rhand is empty.
			for(int c=0; c<childs.getLength();){
				hand.appendChild(childs.item(c));
			}
			rhand.getParentNode().removeChild(rhand);
		}
	}
	private void changeNodeName(Node p_node, String org_name, String new_name){
		NodeList org_nodes = ((Element)p_node).getElementsByTagName(org_name);

		// replaceNodeName removes the matched element, which shrinks the live list, so index 0 is
		// read each time.
		for (int i=0; i<org_nodes.getLength();) {
			replaceNodeName(org_nodes.item(i), new_name);
		}
	}
	// replace node old_node by the node of node name new_name.　This methods return void.
	private void replaceNodeName(Node old_node, String new_name){
		// The new element is appended at the end of the parent, not at the old position, and the
		// old element's attributes are not copied.
		Node new_node = xml_0.createElement(new_name);
		NodeList children = old_node.getChildNodes();
		for (int i=0; i<children.getLength();) {
			new_node.appendChild( children.item(i));
		}
		old_node.getParentNode().appendChild(new_node);
		old_node.getParentNode().removeChild(old_node);
	}
}
