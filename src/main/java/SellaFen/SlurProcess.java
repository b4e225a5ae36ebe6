/*
 * Turns slur start/stop markers into braille slur elements in three passes and deletes the markers
 * it converts. ReconstructSlurNodes first pairs slurs inside each melody of a measure. It then
 * pairs the slurs still left in the measure across melodies and hands, using the _d-start/_d-end
 * positions of their notes. Last, it passes each part to ReconstructSlurNodesBetweenMeasure for
 * pairs that span measures. Every pairing calls insertSlur, whose fl argument picks a row of
 * SlurInMelody and whose note walk uses getBaseNode and the next/previous-node helpers;
 * ReconstructSlurNodes sets the shared search_length field before CountNotesInmelody and
 * insertSlur read it.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class SlurProcess {

	// remove slur elements
	public void RemoveSlurNodes(Document xmldoc) {
		NodeList melodies = xmldoc.getElementsByTagName("melody");
		for (int i = 0; i < melodies.getLength(); i++) {
			Node melody = melodies.item(i);
			NodeList slurs = ((Element) melody).getElementsByTagName("slur");
			// The getElementsByTagName list is live, so each removal shifts the rest down; j--
			// followed by j++ keeps j at 0, and item 0 is removed until the list is empty.
			for (int j = 0; j < slurs.getLength(); j--, j++) {
				Node slur = slurs.item(j);
				slur.getParentNode().removeChild(slur);
			}
		}
	}
	
	// reconstruct slur elements
	public void ReconstructSlurNodes(Document xmldoc, exec_paramter parameter) {
		// Only the last decimal digit of slur_reconst is used, e.g. 36 gives a search_length of 6;
		// it must be set here because CountNotesInmelody and insertSlur read it later in this
		// call.
		search_length = parameter.slur_reconst % 10;
		int maximum_num = 20;
		int max_num = maximum_num;
		// st, ed and fl are indexed by start slur within one melody and sized for maximum_num (20)
		// of them. The per-measure pass sizes its skip and rm flags to at least 20.
		int st[] = new int[maximum_num];
		int ed[] = new int[maximum_num];
		int fl[] = new int[maximum_num];
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			Element part = (Element) parts.item(pp);
			NodeList measures = part.getElementsByTagName("measure");
			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);

				// remove 'beam-group' elements that have no child
				NodeList melodies = ((Element) measure).getElementsByTagName("melody");
				for (int i1 = 0; i1 < melodies.getLength(); i1++) {
					Node melody = melodies.item(i1);
					NodeList beams = ((Element) melody).getElementsByTagName("beam-group");
					for (int i2 = 0; i2 < beams.getLength(); i2++) {
						Node beam = beams.item(i2);
						if (beam.getFirstChild() == null) {
							beam.getParentNode().removeChild(beam);
							// The live list shrank after the removal, so i2-- makes the element
							// that moved into slot i2 get checked as well.
							i2--;
						}
					}
				}

				// collect the indices of the start slurs
				for (int i1 = 0; i1 < melodies.getLength(); i1++) {
					Node melody = melodies.item(i1);
					NodeList slurs = ((Element) melody).getElementsByTagName("slur");
					// max_num is reused as the count of start slurs in this melody and is reset
					// for each melody, so st and fl only hold entries for the current melody.
					max_num = 0;
					for (int k = 0; k < slurs.getLength(); k++) {
						Node slur = slurs.item(k);
						if (((Element)slur).getAttribute("type").equals("start")) {
							st[max_num] = k;
							max_num++;
						}
					}
					for (int k = 0; k < max_num; k++) {
						fl[k] = 0;
					}

					// if the k-th start slur has a matching stop slur, insert braille slurs of kind fl[k]
					for (int k = 0; k < max_num; k++) {
						Node slur_s = slurs.item(st[k]);
						String number	= ((Element)slur_s).getAttribute("number");
						String placement = ((Element)slur_s).getAttribute("placement");
						int stop = st[k] + 1;
						if (stop >= slurs.getLength()) {
							break;
						}
						Node slur_e = slurs.item(stop);
						int k1 = 0;
						// From the slur right after the start, slurs attached to the same parent
						// as the start slur are skipped, so a stop on the same note is not taken
						// as its end; at most max_num such steps are made.
						for (k1 = 0; k1 < max_num && slur_s.getParentNode().isSameNode(slur_e.getParentNode()); k1++) {
							stop++;
							if (stop >= slurs.getLength()) {
								break;
							}
							slur_e = slurs.item(stop);
						}
						
						// Only the first slur on a different parent is tested; if it is not a stop
						// with the same number, fl[k] stays 0 and the start is left for the phrase
						// pass below.
						if (((Element)slur_e).getAttribute("type").equals("stop") && ((Element)slur_e).getAttribute("number").equals(number)) {
							ed[k] = stop;
							fl[k] = 1;
							
							// fl[k] becomes 2 when the stop slur is not reached within search_length notes.
							// Grace notes at either end turn fl[k] 1 into 3 and 2 into 7.
							int n_num = CountNotesInmelody(slur_s, slur_e);
							if (n_num == -1) {
								fl[k] = 2;
							}
							
							Node node = getBaseNode(slur_s);
							NodeList graces				 = ((Element)node).getElementsByTagName("grace");
							NodeList grace_slashes	      = ((Element)node).getElementsByTagName("grace-slash");
							Node node_e = getBaseNode(slur_e);
							NodeList graces_e = ((Element)node_e).getElementsByTagName("grace");
							NodeList grace_slashes_e      = ((Element)node_e).getElementsByTagName("grace-slash");
							if (graces.getLength()!=0 || grace_slashes.getLength()!=0 || graces_e.getLength()!=0 || grace_slashes_e.getLength()!=0) {
								fl[k] = (int) (fl[k] * 3.6);
							}
							insertSlur(xmldoc, slur_s, slur_e, fl[k]);
						}
					}

					// remove the start and stop slurs that have been converted.
					for (int k = max_num-1; k >= 0; k--) {
						// Removal waits until all insertions are done because st and ed index the
						// live list as it was before any slur was removed; insertSlur only adds
						// elements with other tag names, so it does not shift those indices.
						if (fl[k] != 0) {
							Node slur_s = slurs.item(st[k]);
							Node slur_e = slurs.item(ed[k]);
							if (slur_e != null) {
								slur_e.getParentNode().removeChild(slur_e);
							}
							slur_s = slurs.item(st[k]);
							slur_s.getParentNode().removeChild(slur_s);
						}
					}
					
					// pair the remaining start slurs with their stop slurs as phrase slurs
					for (int k = 0; k < slurs.getLength()-1; k++) {
						Node slur = slurs.item(k);
						if (((Element)slur).getAttribute("type").equals("start")) {
							String number	= ((Element)slur).getAttribute("number");
							String placement = ((Element)slur).getAttribute("placement");
							Node slur_st = null;
							int k0 = k+1;
							// Takes the first later stop with the same number, however far away it
							// is in the melody.
							for (k0 = k + 1; k0 < slurs.getLength(); k0++) {
								slur_st = slurs.item(k0);
								if (((Element)slur_st).getAttribute("type").equals("stop") && ((Element)slur_st).getAttribute("number").equals(number)) {
									break;
								}
							}
							if (k0 < slurs.getLength()) {
								insertSlur(xmldoc, slur, slur_st,4);
								slur_st.getParentNode().removeChild(slur_st);
								slur.getParentNode().removeChild(slur);
								// After the two removals, index k holds the slur that followed the
								// paired start, so k -= 1 makes the next iteration look at it.
								k -= 1;
							}
						}
					}
				}
			}

			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);
				
				// insert slurs between melodies
				max_num = maximum_num;
				// This list holds every slur still left in the measure across all hands and
				// melodies, so a start and stop in different melodies can be paired.
				NodeList slurs = ((Element) measure).getElementsByTagName("slur");
				int k=0;
				// skip and rm are indexed by position in slurs, so they need at least
				// slurs.getLength() entries; each outer round pairs at most one slur.
				max_num = Math.max(max_num, slurs.getLength());
				boolean[] skip = new boolean[max_num];
				boolean[] rm = new boolean[max_num];
				for (k=0; k<max_num; k++) {
					rm[k] = false;
					skip[k] = false;
				}

				for (k=0; k<max_num; k++) {
					// search earliest start point
					int k0 = 0;
					// 9999 is the starting minimum, so only starts whose base node has a _d-start
					// below it can be picked; the strict comparison keeps the first slur in
					// document order on ties.
					int dur = 9999;
					int k_id = 0;
					Node slur_s = null;
					Node slur_e = null;
					for (k0 = 0; k0 < slurs.getLength(); k0++) {
						Node slur = slurs.item(k0);
						if ( ((Element)slur).getAttribute("type").equals("start") && (!skip[k0])) {
							Node node = getBaseNode(slur);
							String S_curdur = ((Element)node).getAttribute("_d-start");
							int curdur = Integer.parseInt(S_curdur);
							if (curdur < dur) {
								dur = curdur;
								k_id = k0;
								slur_s = slur;
							}
						}
					}
					if (slur_s==null) {
						break;
					}

					// search the nearest end point
					skip[k_id] = true;
					int k_id_e = 0;
					// The stop must begin at or after the start note's _d-end; e.g. a start on a
					// note spanning 0 to 480 accepts a stop whose base note starts at 480 or
					// later, and the earliest such stop wins.
					int dur_s = Integer.parseInt(((Element)getBaseNode(slurs.item(k_id))).getAttribute("_d-end"));
					dur = 9999;
					String number	= ((Element)slur_s).getAttribute("number");
					String placement = ((Element)slur_s).getAttribute("placement");
					for (k0 = 0; k0 < slurs.getLength(); k0++) {
						Node slur = slurs.item(k0);
						if ( ((Element)slur).getAttribute("type").equals("stop") && (!skip[k0]) && ((Element)slur).getAttribute("number").equals(number)) {
							Node node = getBaseNode(slur);
							String S_curdur = ((Element)node).getAttribute("_d-start");
							int curdur = Integer.parseInt(S_curdur);
							if (curdur >= dur_s && curdur < dur) {
								dur = curdur;
								k_id_e = k0;
								slur_e = slur;
							}
						}
					}
					if (slur_e==null) {
						break;
					}
					
					// add slur
					rm[k_id] = true;
					rm[k_id_e] = true;
					skip[k_id_e] = true;
					if (getHandName(slur_s).equals(getHandName(slur_e))) {
						insertSlur(xmldoc, slur_s, slur_e, 5);
					}
					else {
						insertSlur(xmldoc, slur_s, slur_e, 6);
					}
				}
				// remove slur tags.
				for (k=slurs.getLength()-1; k>=0; k--) {
					Node slur = slurs.item(k);
					// Running from the end removes higher indices first, so the lower entries of
					// the live list still line up with rm.
					if (rm[k]) {
						slur.getParentNode().removeChild(slur);
					}
				}
			}
		}
		
		// join the slurs between measures.
		for (int i = 0; i < parts.getLength(); i++) {
			Node part = parts.item(i);
			// Runs after every measure of every part is processed, so it only sees slurs that the
			// passes above left unpaired.
			ReconstructSlurNodesBetweenMeasure(part, parameter, xmldoc);
		}
	}
	
	/**
	 * Pairs each start slur with an unclaimed stop of the same number among the next
	 * slur_inter_measure slurs of the part in document order, which lets a slur cross measure
	 * lines; e.g. with slur_inter_measure 3, a start at index 5 looks at indices 6 to 8.
	 */
	public void ReconstructSlurNodesBetweenMeasure(Node part, exec_paramter parameter, Document xmldoc) {
		NodeList slurs = ((Element)part).getElementsByTagName("slur");
		boolean rm[] = new boolean[slurs.getLength()];
		boolean sk[] = new boolean[slurs.getLength()];
		for (int j=0; j<slurs.getLength(); j++) {
			sk[j] = false;
			rm[j] = false;
		}
		for (int j=0; j<slurs.getLength(); j++) {

			Node slur_s = slurs.item(j);
			// Any slur whose type is not stop is handled as a start.
			if (((Element)slur_s).getAttribute("type").equals("stop")) {
				continue;
			}
			String number	= ((Element)slur_s).getAttribute("number");
			String placement = ((Element)slur_s).getAttribute("placement");

			int k0 = j+1;
			Node slur = null;
			// find corresponding end slur
			for (k0 = j + 1; k0 < j + parameter.slur_inter_measure + 1 && k0<slurs.getLength(); k0++) {
				slur = slurs.item(k0);
				if (((Element)slur).getAttribute("type").equals("stop") && !sk[k0] && ((Element)slur).getAttribute("number").equals(number)) {
					// sk marks both ends, so a stop is claimed by at most one start, and both ends
					// are removed at the end.
					sk[k0] = true;
					sk[j] = true;
					break;
				}
			}
			// This holds only when the loop above left through break, that is, when a match was
			// found.
			if (k0 != j + parameter.slur_inter_measure + 1 && k0<slurs.getLength()) {
				if (getHandName(slur).equals(getHandName(slur_s))) {				// same hand
					if (getMelodyNumber(slur).equals(getMelodyNumber(slur_s))) {	// same melody
						insertSlur(xmldoc, slur_s, slur, 4);
					}
					else {
						insertSlur(xmldoc, slur_s, slur, 5);
					}
				}
				else {												// different hand
					insertSlur(xmldoc, slur_s, slur, 6);
				}
			}
		}
		for (int j=slurs.getLength()-1; j>=0; j--) {
			Node slur_s = slurs.item(j);
			if (sk[j]) {
				slur_s.getParentNode().removeChild(slur_s);
			}
		}
	}

	/**
	 * Checks the slur's parent and up to five further ancestors for a melody; returns an empty
	 * string if none is found, otherwise the melody's NumAchord attribute, which picks kind 4 or 5
	 * above.
	 */
	private String getMelodyNumber(Node slur) {
		int num = 6;
		Node cur = slur.getParentNode();
		int i = 0;
		for (i = 0; (i < num) && !(cur.getNodeName().equals("melody")); i++) {
			cur = cur.getParentNode();
		}
		if  (i == num) {
			return "";
		}
		return ((Element) cur).getAttribute("NumAchord");
	}

	/**
	 * Same six-level climb as getMelodyNumber, looking for a measure and returning its number
	 * attribute.
	 */
	public String getMeasureNumber(Node slur) {
		int num = 6;
		Node cur = slur.getParentNode();
		int i = 0;
		for (i = 0; (i < num) && !(cur.getNodeName().equals("measure")); i++) {
			cur = cur.getParentNode();
		}
		if  (i == num) {
			return "";
		}
		return ((Element) cur).getAttribute("number");
	}

	/**
	 * Checks the parent and up to five further ancestors and returns the name of the first hand
	 * element found.
	 */
	public String getHandName(Node slur) {
		int num = 6;
		Node cur = slur.getParentNode();
		for (int i = 0; i < num; i++) {
			if (cur.getNodeName().equals("righthand")) {
				return "righthand";
			}
			if (cur.getNodeName().equals("lefthand")) {
				return "lefthand";
			}
			cur = cur.getParentNode();
		}
		return "";
	}

	/**
	 * Indexed as SlurInMelody[fl-1][0 for the start sign, 1 for the end sign] = {element name,
	 * type attribute, _b-code attribute}; e.g. fl 7 selects the row whose start sign is slur-start
	 * and end sign is slur-end, both with type grace.
	 */
	String SlurInMelody[][][] = {   {  {"slur-next","melody","11"},     {"slur-next","melody","11"}     },
									{  {"slur-start","melody","1111"},  {"slur-end","melody","11"}     },
									{  {"slur-next","grace","0611"},    {"slur-next","grace","0611"}    },
									{  {"slur-start-p","phrase","0630"},{"slur-end","phrase","0360"}   },
									{  {"slur-start","hand","071111"},  {"slur-end","hand","0711"}     },
									{  {"slur-start","measure","021111"},{"slur-end","measure","0211"}  },
									{  {"slur-start","grace","061111"}, {"slur-end","grace","0611"}     }    };

	private void insertSlur(Document xmldoc, Node slur_s, Node slur_e, int fl) {
		// Kinds 2 and 4 to 7 add one start sign and one end sign; kinds 1 and 3 use the loop at
		// the end of the method instead.
		if (fl < 1)
			return;
			
		// get base node
		Node node_s = getBaseNode(slur_s);
		Node node_e = getBaseNode(slur_e);
		if ( fl == 2 || fl > 3 ) { // separate start and end signs
			Node nslur_s = xmldoc.createElement(SlurInMelody[fl-1][0][0]);
			((Element)nslur_s).setAttribute("type", SlurInMelody[fl-1][0][1]);
			((Element)nslur_s).setAttribute("_b-code", SlurInMelody[fl-1][0][2]);
			Node nslur_e = xmldoc.createElement(SlurInMelody[fl-1][1][0]);
			((Element)nslur_e).setAttribute("type", SlurInMelody[fl-1][1][1]);
			((Element)nslur_e).setAttribute("_b-code", SlurInMelody[fl-1][1][2]);
			// start slur
			if (node_s.getNodeName().equals("chord")) {
				// For a chord the start sign goes on its last note child, or on the first for
				// phrase kind 4; the search covers at most ten siblings and otherwise falls back
				// to the chord itself.
				if (fl != 4) {
					Node node_c = node_s.getLastChild();
					int i=0;
					for (i=0; i<10 && !node_c.getNodeName().equals("note"); i++) {
						if (node_c==null) {
							i = 10;
							break;
						}
						node_c = node_c.getPreviousSibling();
					}
					if  ( i != 10 ) {
						node_c.appendChild(nslur_s);
					}
					else {
						node_s.appendChild(nslur_s);
					}
				}
				else {
					Node node_c = node_s.getFirstChild();
					int i=0;
					for (i=0; i<10 && !node_c.getNodeName().equals("note"); i++) {
						if (node_c==null) {
							i = 10;
							break;
						}
						node_c = node_c.getNextSibling();
					}
					if  ( i != 10 ) {
						node_c.appendChild(nslur_s);
					}
					else {
						node_s.appendChild(nslur_s);
					}
				}
			}
			else {
				node_s.appendChild(nslur_s);
			}
			// end slur
			if (fl != 4) {
				// Except for phrase slurs, the end sign is placed on the note or chord before the
				// stop slur's note when one exists.
				Node node_t = getPreviousNodeInMelody(node_e);
				if (node_t!=null) {
					node_e = node_t;
				}
			}
			if (node_e.getNodeName().equals("chord")) {
				Node node_c = node_e.getLastChild();
				int i=0;
				for (i=0; i<10 && !node_c.getNodeName().equals("note"); i++) {
					if (node_c==null) {
						node_e.appendChild(nslur_e);
						return;
					}
					node_c = node_c.getPreviousSibling();
				}
				node_c.appendChild(nslur_e);
			}
			else {
				node_e.appendChild(nslur_e);
			}
			return;
		}
		// Kinds 1 and 3 put a sign on each note or chord from the start up to but not including
		// the stop slur's note, at most search_length signs; e.g. a start, two notes, then the
		// stop gives three signs.
		for (int i = 0; i < search_length; i++) {
			// reached the end of the slur
			if ((node_s.isSameNode(node_e))) {
				return;
			}

			// start slur
			Node nslur = xmldoc.createElement(SlurInMelody[fl-1][0][0]);
			((Element)nslur).setAttribute("type", SlurInMelody[fl-1][0][1]);
			((Element)nslur).setAttribute("_b-code", SlurInMelody[fl-1][0][2]);
			if (node_s.getNodeName().equals("chord")) {
				Node node_c = node_s.getLastChild();
				int j = 0;
				for (; j < 10 && !node_c.getNodeName().equals("note"); j++) {
					if (node_c == null) {
						node_s.appendChild(nslur);
						break;
					}
					node_c = node_c.getPreviousSibling();
				}
				if (node_c != null) {
					node_c.appendChild(nslur);
				}
			}
			else {
				node_s.appendChild(nslur);
			}

			// Advances to the next note or chord, giving up after search_length hops or at the end
			// of the melody chain.
			for (int i0 = 0; i0 < search_length; i0++) {
				node_s = getNextNodeInMelody(node_s);
				if (node_s == null) {
					return;
				}
				String name_node = node_s.getNodeName();
				if (name_node.equals("note") || name_node.equals("chord")) {
					break;
				}
			}
		}	
	}
	
	// number of notes searched when pairing slurs within a melody
	int search_length = 6;
	/**
	 * Counts the start note as 1 and returns -1 when the end is not reached within search_length-1
	 * hops or the chain ends; e.g. with search_length 6, a stop three notes after the start gives
	 * 4 and one six notes after gives -1.
	 */
	public int CountNotesInmelody(Node slur_s, Node slur_e) {
		Node current	  = getBaseNode(slur_s);
		Node end  	  = getBaseNode(slur_e);
		int num = 0;
		for (int i=0; i<search_length - 1; i++) {
			current = getNextNodeInMelody(current);
			num++;
			if (current==null) {
				return -1;
			}
			if (current.isSameNode(end)) {
				return num + 1;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the note or chord a slur belongs to: the parent, or the grandparent when the parent
	 * is a note inside a chord, so callers read _d-start and _d-end from the chord.
	 */
	public Node getBaseNode(Node node_slur) {
		Node node = node_slur.getParentNode();
		if (node.getNodeName().equals("chord")) {
			return node;
		}
		if (!node.getParentNode().getNodeName().equals("chord")) {
			return node;
		}
		return node.getParentNode();									// <slur/>-<chord/>-<note/>
	}

	/**
	 * Follows getNextNodeInMelody_sub for up to ten hops, passing over anything that is not a note
	 * or chord, and returns null if none is reached.
	 */
	public Node getNextNodeInMelody(Node cur_node) {
		Node node = getNextNodeInMelody_sub(cur_node);
		for (int i=0;i<10 && node !=null ;i++) {
			if (node.getNodeName().equals("note")) {
				return node;
			}
			else if (node.getNodeName().equals("chord")) {
				return node;
			}
			else {
				node = getNextNodeInMelody_sub(node);
			}
		}
		return null;
	}

	private Node getNextNodeInMelody_sub(Node cur_node) {
		// Any null reached while following siblings or parents ends in the NullPointerException
		// handler, which turns it into a null result.
		try {
			Node node = cur_node.getNextSibling();			// <note/><forward1/>-<backup>-<forward2/><note/>-<duration/>
			int i;

			// jump over the text node
			for (i=0; i<10 && node!=null && (node.getNodeName().equals("#text") ); i++) {
				node = node.getNextSibling();
			}
			if (node == null){
				// With no following sibling the walk continues from the parent's next sibling,
				// stepping out of a beam-group; a beam-group reached this way is entered at its
				// first child.
				node = cur_node.getParentNode().getNextSibling();
			}
			if (node.getNodeName().equals("beam-group") ) {
				node = node.getFirstChild();
			}
			for (i=0;i<10 && node.getNodeName().equals("#text");i++) {
				node = node.getNextSibling();
			}

			return node;	// <note>
		}
		catch(NullPointerException e) {
		}
		return null;
	}

	/**
	 * Mirror of getNextNodeInMelody: up to ten backward hops until a note or chord, else null.
	 */
	private Node getPreviousNodeInMelody(Node cur_node)
	{
		Node node = getPreviousNodeInMelody_sub(cur_node);
		for (int i = 0; i < 10; i++) {
			if (node == null) {
				return null;
			}
			String name = node.getNodeName();
			if (name.equals("note") || name.equals("chord")) {
				return node;
			}
			node = getPreviousNodeInMelody_sub(node);
		}
		return null;
	}

	private Node getPreviousNodeInMelody_sub(Node cur_node)
	{
		Node node = cur_node.getPreviousSibling();	//<note/><forward1/>-<backup>-<forward2/><note/>-<duration/>
		int i = 0;
		for (i=0;i<10 && node != null && node.getNodeName().equals("#text");i++) {
			node = node.getPreviousSibling();
		}
		// At the first child of a melody there is nothing earlier, so null is returned; otherwise
		// the walk leaves the enclosing element through its previous sibling.
		if (node == null) {
			Node pnode = cur_node.getParentNode();
			if (pnode.getNodeName().equals("melody")) {
				return null;
			}
			node = pnode.getPreviousSibling();
		}
		if (node != null && node.getNodeName().equals("duration")) {
			// Landing on a duration inside a beam-group moves instead to the previous sibling of
			// cur_node's parent.
			if (node.getParentNode().getNodeName().equals("beam-group")) {
				node = cur_node.getParentNode().getPreviousSibling();
			}
		}
		if (node == null) {
			return cur_node;
		}
		if (node.getNodeName().equals("beam-group")) {
			// A beam-group reached going backwards is entered at its last child.
			node = node.getLastChild();
		}
		if (node==null) {
			return null;
		}
		for (i = 0; i < 10 && node.getNodeName().equals("#text"); i++) {
			node = node.getPreviousSibling();
			if (node == null)
				return null;
		}
		return node;	// <note>
	}

	
}
