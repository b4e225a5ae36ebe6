package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Rewrites a parsed score DOM: numbers melody children, moves sfz marks into notes, turns wedges
 * into named elements, and gathers directions and barlines per measure into time order before
 * passing them to a hand.
 */
class StructureChange {

	/**
	 * Returns the _dur of the first measure_duration under the enclosing measure. The search
	 * starts at the parent and climbs at most 10 levels, so the node itself is never tested.
	 */
	private String GetMeasureDuration(Node node) {
		int max_depth = 10;
		Node cnode = node.getParentNode();

		for (int i = 0; (i < max_depth) && (!(cnode.getNodeName().equals("measure"))); i++, cnode = cnode.getParentNode()) {
		}

		NodeList durations = ((Element) cnode).getElementsByTagName("measure_duration");

		return ((Element) durations.item(0)).getAttribute("_dur");
	}

	/**
	 * Returns the end time of the note at node, its parent or its grandparent. The note's own
	 * _d-end wins, then an enclosing chord's. Null when no note is found or neither attribute is
	 * set; getAttribute gives "" for an absent attribute.
	 */
	private String GetNoteEndDuration(Node node) {
		String edur;
		int max_depth = 3;
		Node cnode = node;
		int i = 0;

		for (; (i < max_depth) && (!(cnode.getNodeName().equals("note"))); i++, cnode = cnode.getParentNode());

		if(i==max_depth){
			return null;
		}
		
		edur = ((Element)cnode).getAttribute("_d-end");
		if (! edur.equals("")) { 
			return edur;
		}

		cnode = cnode.getParentNode();	
		if (cnode.getNodeName().equals("chord")) {
			edur = ((Element)cnode).getAttribute("_d-end");
			if (! edur.equals("")) {
				return edur;
			}
		}

		return null;
	}

	/**
	 * Precondition: note1 holds a tie. The first tie moves before note2's first staff, or goes
	 * last when note2 has no staff.
	 */
	private void MoveTie(Node note1, Node note2) {
		Node tie = ((Element) note1).getElementsByTagName("tie").item(0);
		Node staff = ((Element) note2).getElementsByTagName("staff").item(0);
		Node rmed_tie = tie.getParentNode().removeChild(tie);

		if(staff != null){
			staff.getParentNode().insertBefore(rmed_tie, staff);
		}
		else{
			note2.appendChild(rmed_tie);
		}
	}

	/**
	 * Finds a pitched note that is not a rest, with the same step, octave and _d-start string as
	 * org_note. org_note needs step and octave even when unpitched, because they are read before
	 * that check.
	 */
	private Node SearchSameNoteInMeasure(Node measure, Node org_note) {
		String org_step = ((Element) org_note).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		String org_octave = ((Element) org_note).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
		if( ((Element) org_note).getElementsByTagName("unpitched").getLength() != 0 ){
			return null;
		}
		int org_dstart = 0;
		String org_DStart = ((Element) org_note).getAttribute("_d-start");
		// A chord member takes its start from the chord for the cut-off below.
		if(! org_note.getParentNode().getNodeName().equals("chord")){
			org_dstart = Integer.parseInt(org_DStart);
		}
		else{
			org_dstart = Integer.parseInt(((Element)org_note.getParentNode()).getAttribute("_d-start"));
		}

		NodeList notes = ((Element) measure).getElementsByTagName("note");
		for(int i=0; i< notes.getLength(); i++){
			Node note = notes.item(i);

			int dstart = 0;
			String DS = ((Element) note).getAttribute("_d-start");
			if(!DS.equals("")){
				dstart = Integer.parseInt(DS);
			}
			else{
				DS = ((Element) note.getParentNode()).getAttribute("_d-start");
				// A note with no start on itself or its parent is skipped, not parsed.
				if(DS.equals("")) continue;
				dstart = Integer.parseInt(DS);
			}

			// The scan runs in document order, so this assumes starts never decrease within the
			// measure. The first later-starting note ends the search.
			if(dstart > org_dstart){
				return null;
			}

			NodeList rests = ((Element) note).getElementsByTagName("rest");
			if(rests.getLength()!=0){
				continue;
			}

			NodeList types = ((Element) note).getElementsByTagName("type");
			if(types.getLength()==0){
				continue;
			}

			NodeList N_steps = ((Element) note).getElementsByTagName("step");
			NodeList N_octave = ((Element) note).getElementsByTagName("octave");

			// The start test compares the note's own attribute strings, not the parsed values used
			// for the cut-off.
			if(N_steps.item(0).getFirstChild().getNodeValue().equals(org_step) &&
					N_octave.item(0).getFirstChild().getNodeValue().equals(org_octave) &&
					((Element)note).getAttribute("_d-start").equals(org_DStart) &&
					((Element)note).getElementsByTagName("unpitched").getLength()==0)
			{
				Node parto_item = measure.getParentNode().getParentNode();
				Node score_item = measure.getParentNode().getParentNode().getParentNode();

				return note;
			}
		}
		return null;
	}

	/**
	 * True when note2, or any note in chord note2, has note1's step and octave and its _d-start
	 * string equals note1's _d-end, so it begins exactly where note1 ends. A note without step,
	 * such as a rest, never matches, and any other node name gives false.
	 */
	private boolean CompareNotesOfPitch(Node note1, Node note2) {
		String step1 = ((Element) note1).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		String octave1 = ((Element) note1).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
		String Dend = ((Element) note1).getAttribute("_d-end");

		if (note2.getNodeName().equals("note")) {
			NodeList step2_list = ((Element) note2).getElementsByTagName("step");
			if (step2_list.getLength() == 0) {
				return false;
			} else {
				String step2 = step2_list.item(0).getFirstChild().getNodeValue();
				String octave2 = ((Element) note2).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
				String Dstart = ((Element) note2).getAttribute("_d-start");

				if (!(step1.equals(step2))) {
					return false;
				}
				if (!(octave1.equals(octave2))) {
					return false;
				}
				if (!(Dend.equals(Dstart))) {
					return false;
				}
				return true;
			}
		}

		else if (note2.getNodeName().equals("chord")) {
			NodeList notes_in_chord = ((Element) note2).getElementsByTagName("note");

			for (int i = 0; i < notes_in_chord.getLength(); i++) {
				Node note = notes_in_chord.item(i);
				if (CompareNotesOfPitch(note1, note)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Only the first note or chord among the next 10 siblings decides the result. Text and other
	 * siblings in between are passed over, and finding none gives false.
	 */
	private boolean CompareNextNoteOfPitch(Node note) {
		Node cur_element = note;

		for (int i = 0; i < 10; i++) {
			cur_element = cur_element.getNextSibling();
			if (cur_element == null) {
				return false;
			}

			if (cur_element.getNodeName().equals("note")) {
				return CompareNotesOfPitch(note, cur_element);
			}
			if (cur_element.getNodeName().equals("chord")) {
				return CompareNotesOfPitch(note, cur_element);
			}
		}

		return false;
	}

	/**
	 * Sets a sequence attribute on every non-text child of each melody. Numbering restarts at 5
	 * per measure, steps by 5 and runs on across melodies. For melodies of 3 and 2 elements: 5,
	 * 10, 15, then 20, 25. The revised alignment adds sequence+1 to its key, so these numbers
	 * order elements that share a start.
	 */
	public void AssingNumberForElementsInMelody(Document xmldoc){
		NodeList melody_list,measure_list,element_list;
		Node melody,element;
		int num;
		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp < parts.getLength(); pp++){
			measure_list = ((Element)(parts.item(pp))).getElementsByTagName("measure");

			for(int h=0; h < measure_list.getLength(); h++){
				num = 5;

				melody_list = ((Element)(measure_list.item(h))).getElementsByTagName("melody");
				// tmp-melody is used only when the measure has no melody.
				if(melody_list.getLength()==0){
					melody_list = ((Element)(measure_list.item(h))).getElementsByTagName("tmp-melody");
				}
				for(int i=0;i<melody_list.getLength();i++){
					melody = melody_list.item(i);

					element_list = melody.getChildNodes();
					for(int j=0; j<element_list.getLength(); j++){
						element = element_list.item(j);
						if(!element.getNodeName().equals("#text")){
							((Element) element).setAttribute( "sequence", Integer.toString(num)  );
							num = num + 5;
						}
					}
				}
			}
		}
	}	

	public void PreProcessingOfExceptionElements(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");

		/** Move <sfz> into the following note or chord */
		NodeList sfz_list = xmldoc.getElementsByTagName("sfz");
		for(int i=0; i<sfz_list.getLength(); i++){
			Node sfz = sfz_list.item(i);
			Node search_note = sfz;

			// An sfz with no note or chord among its next 20 siblings stays where it is.
			for(int j=0; j<20; j++){
				search_note = search_note.getNextSibling();
				if( search_note == null ){ break; }
				if(search_note.getNodeName().equals("note") || 
						search_note.getNodeName().equals("chord")){
					Node rmed_sfz = sfz.getParentNode().removeChild(sfz);
					// The moved sfz stays in the document, so the live sfz_list keeps its length.
					search_note.insertBefore(rmed_sfz, search_note.getFirstChild());
					break;
				}
			}
		}
	}


	/**
	 * directype holds the last opened kind and is reset per part, so each stop takes the kind of
	 * the most recent start before it in that part.
	 */
	private void PostProcessingForDrection(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp<parts.getLength(); pp++){
			NodeList direct_list = ((Element)(parts.item(pp))).getElementsByTagName("direction");

			String directype = new String();
			int directnum = 0; 
			for (int kk = 0; kk < direct_list.getLength(); kk++) {
				Node direct = direct_list.item(kk);

				if(direct.getFirstChild() == null) continue;

				if("crescendo".equals(direct.getFirstChild().getNodeValue()) ||
						"diminuendo".equals(direct.getFirstChild().getNodeValue())){
					directype = direct.getFirstChild().getNodeValue();
				}

				if("stop".equals(direct.getFirstChild().getNodeValue())){
					if(directype.equals("crescendo")){
						((Element)direct).setAttribute("type","stop");
						Node crestop = xmldoc.createElement("crescendo-stop");
						direct.replaceChild(crestop, direct.getFirstChild());
					}
					else if(directype.equals("diminuendo")){
						((Element)direct).setAttribute("type","stop");
						Node dimstop = xmldoc.createElement("diminuendo-stop");
						direct.replaceChild(dimstop, direct.getFirstChild());
					}
				}

				if(direct.getNodeName().equals("direction")){
					NodeList wedges = ((Element)direct).getElementsByTagName("wedge");
					Node node;

					if(wedges.getLength() == 0) continue;

					Node wedge = wedges.item(0);
					String type = ((Element)wedge).getAttribute("type");
					// The wedge type becomes an element name, so it must be a valid XML name.
					// createElement throws a DOMException otherwise, including for an empty type.
					if( !type.equals("stop")){
						directype = type;
						node = xmldoc.createElement(directype);
					}
					else{
						// A stop with no earlier start in the part becomes unknown-stop.
						if(directype.equals(""))directype="unknown";
						node = xmldoc.createElement(directype + "-stop");
						((Element)direct).setAttribute("type","stop");
					}
					wedge.getParentNode().insertBefore(node,wedge);
					wedge.getParentNode().removeChild(wedge);
				}
			}

		}
	}

	/**
	 * Per measure, collects elements from both hands, sorts them by a timing key and passes them
	 * to each non-dummy hand. The right hand gets deep copies of the endings, the left hand the
	 * originals.
	 */
	private void alignDirectionAndEtc(Document xmldoc){
		int i, i1, j, k;
		int min, aj;
		NodeList measure_list, element_list;
		Node measure, old, right, left, min_n, aj_n;
		Node nullnode = xmldoc.createElement("nullnode");

		measure_list = xmldoc.getElementsByTagName("measure");

		for (i = 0; i < measure_list.getLength(); i++) {
			measure = measure_list.item(i);
			Node tmp_elements = xmldoc.createElement("tmp-elements");

			right = selectCNode(measure, "righthand", nullnode);

			if (right != nullnode) {
				getDirEtcFromHand(tmp_elements, right);
			}
			left = selectCNode(measure, "lefthand", nullnode);
			if (left != nullnode) {
				getDirEtcFromHand(tmp_elements, left);
			}

			NodeList endings = ((Element)tmp_elements).getElementsByTagName("ending");
			Node r_endings = null;
			Node l_endings = null;
			if(endings.getLength()!=0){
				r_endings = xmldoc.createElement("r-endings");
				l_endings = xmldoc.createElement("l-endings");
				// j stays 0: appending to l_endings moves the ending out of tmp_elements, so the
				// live list shrinks and item(0) is the next one. The loop ends when none are left.
				for(j=0; j<endings.getLength(); j--,j++){
					Node ending = endings.item(j);
					r_endings.appendChild(ending.cloneNode(true));
					l_endings.appendChild(ending);
				}
			}

			/* Aligning elements */
			element_list = tmp_elements.getChildNodes();
			for (i1 = 0; i1 < element_list.getLength() - 1; i1++) {
				min_n = element_list.item(i1);
				min = Integer.parseInt(((Element) min_n).getAttribute("_d-start"));
				// Key: _d-start*10, minus 2 for a barline whose _d-end is "0", plus 2 for other
				// barlines, minus 1 when the first child's text is "stop". For start 3: opening
				// barline 28, stop 29, others 30, closing barline 32. Equal keys keep their order,
				// since only a smaller key changes k.
				min = min *10;

				if(min_n.getNodeName().equals("barline")){
					if( ((Element) min_n).getAttribute("_d-end").equals("0") ){
						min = min - 2;
					}
					else{
						min = min + 2;
					}
				}

				Node min_stop = min_n.getFirstChild();
				if(min_stop != null){
					String min_st = min_stop.getNodeValue();
					if ( min_st != null && min_st.length() != 0){
						if( min_st.equals("stop") ){
							min = min - 1;
						}
					}
				}

				k = i1;
				for (j = i1 + 1; j < element_list.getLength(); j++) {
					aj_n = element_list.item(j);
					aj = Integer.parseInt(((Element) aj_n).getAttribute("_d-start"));
					aj = aj * 10;
					if(aj_n.getNodeName().equals("barline")){
						if( ((Element) aj_n).getAttribute("_d-end").equals("0") ){
							aj = aj - 2;
						}
						else{
							aj = aj + 2;
						}
					}
					Node aj_stop = aj_n.getFirstChild();
					if(aj_stop != null){
						String aj_st = aj_stop.getNodeValue();
						if( aj_st != null && aj_st.length() != 0){
							if( aj_st.equals("stop") ){
								aj = aj - 1;
							}
						}
					}

					if(aj < min){
						min = aj;
						k = j;
					}
				}

				if(i1!=k){
					// Swap. Item i1 takes item k's slot, and the detached minimum goes in at i1,
					// so [A,B,C] with C smallest becomes [C,B,A].
					old = tmp_elements.replaceChild(element_list.item(i1), element_list.item(k));
					tmp_elements.insertBefore(old, element_list.item(i1));
				}
			}
			/* End of aligning elements */

			if (right != null && !((Element) right).getAttribute("type").equals("dummy")) {
				alignToHand(right, tmp_elements);
				if(r_endings!=null) alignToHand(right,r_endings);
			}
			if (left != null && !((Element) left).getAttribute("type").equals("dummy")) {
				alignToHand(left, tmp_elements);
				// r_endings and l_endings are always created together, so this test covers
				// l_endings too.
				if(r_endings!=null) alignToHand(left, l_endings);
			}

		}
	}

	/**
	 * Barlines and endings are moved into tmp-barlines before sorting. The right hand's elements
	 * are sorted and aligned first, then the left hand's are gathered into the same tmp_elements
	 * and sorted again.
	 */
	private void alignDirectionAndEtc_SeparateRevised(Document xmldoc, exec_paramter pa){
		int i,i1,j,k;
		int min,aj;
		NodeList measure_list, element_list, bar_list, ending_list;

		Node measure,old,right,left,min_n,aj_n;
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp<parts.getLength(); pp++){
			measure_list = ((Element)(parts.item(pp))).getElementsByTagName("measure");

			for(i=0; i<measure_list.getLength(); i++){
				measure = measure_list.item(i);
				int jj;

				Node barlines = xmldoc.createElement("tmp-barlines");
				Node tmp_elements = xmldoc.createElement("tmp-elements");
				right = selectCNode(measure,"righthand",nullnode);

				if(right != nullnode){
					getDirEtcFromHandWithStaff(tmp_elements,right,"1");

					int num=0;

					NodeList right_list = tmp_elements.getChildNodes();
					bar_list = ((Element) tmp_elements).getElementsByTagName("barline");
					if(bar_list.getLength() != 0){
						for(jj=0; jj < bar_list.getLength(); jj++){
							/* Erase barline from tmp-elements */
							Node bar = bar_list.item(jj);
							bar.getParentNode().removeChild(bar);
							// The list is live; the removal shifts the next barline into index jj.
							jj--;
							/* Append barline to tmp-barlines */
							barlines.appendChild(bar);
						}
					}
					ending_list = ((Element)tmp_elements).getElementsByTagName("ending");
					if(ending_list.getLength() != 0){
						for(jj=0; jj < ending_list.getLength(); jj++){
							Node ending = ending_list.item(jj);
							ending.getParentNode().removeChild(ending);
							jj--;
							barlines.appendChild(ending);
						}
					}
				}

				/* Align elements of the right hand */
				element_list = tmp_elements.getChildNodes();
				for(i1=0; i1<element_list.getLength()-1; i1++){
					min_n = element_list.item(i1);
					min = Integer.parseInt(((Element)min_n).getAttribute("_d-start"));
					// Key: _d-start*500+500, plus sequence+1 when set; barlines with _d-end "0"
					// get -200, other barlines +200. Start 2 with sequence 15 gives 1516, and
					// barlines at that start give 1300 and 1700. A closing barline follows
					// same-start elements only while their sequence+1 stays below 200.
					min = min*500 + 500;
					String Snum_min = ((Element) min_n).getAttribute("sequence");
					if (!Snum_min.equals("")) {
						min = min + Integer.parseInt(Snum_min) + 1;
					}

					if(min_n.getNodeName().equals("barline")){
						if( ((Element)min_n).getAttribute("_d-end").equals("0") ){
							min = min - 200;
						}
						else{
							min = min + 200;
						}
					}

					k=i1;
					for(j=i1+1; j < element_list.getLength(); j++){
						aj_n = element_list.item(j);
						aj = Integer.parseInt(((Element)aj_n).getAttribute("_d-start"));
						aj = aj*500 + 500;

						String Snum_aj = ((Element) aj_n).getAttribute("sequence");

						if(!Snum_aj.equals("")){
							aj = aj + Integer.parseInt(Snum_aj) + 1;
						}

						if(aj_n.getNodeName().equals("barline")){
							if( ((Element)aj_n).getAttribute("_d-end").equals("0") ){
								aj = aj - 200;
							}
							else{
								aj = aj + 200;
							}
						}

						if(aj < min){
							min = aj;
							k = j;
						}
					}

					if(i1!=k){
						old = tmp_elements.replaceChild(element_list.item(i1), element_list.item(k));
						tmp_elements.insertBefore(old, element_list.item(i1));
					}
				}
				/* End of aligning elements */

				CleanRestMelody(right,pa);

				if(right != null && !((Element)right).getAttribute("type").equals("dummy")){
					alignToHand(right,tmp_elements);
				}

				left = selectCNode(measure,"lefthand",nullnode);
				if( left != nullnode){
					getDirEtcFromHandWithStaff(tmp_elements, left, "2");

					bar_list = ((Element) tmp_elements).getElementsByTagName("barline");
					if(bar_list.getLength() != 0){ 
						for(jj=0; jj < bar_list.getLength(); jj++){
							Node bar = bar_list.item(jj);
							bar.getParentNode().removeChild(bar);
							jj--;
							barlines.appendChild(bar);
						}
					}
					ending_list = ((Element)tmp_elements).getElementsByTagName("ending");
					if(ending_list.getLength() != 0){
						for(jj=0; jj < ending_list.getLength(); jj++){
							Node ending = ending_list.item(jj);
							ending.getParentNode().removeChild(ending);
							jj--;
							barlines.appendChild(ending);
						}
					}
				}
				for(i1=0; i1<element_list.getLength()-1; i1++){
					min_n = element_list.item(i1);
					min = Integer.parseInt(((Element)min_n).getAttribute("_d-start"));
					min = min*500 + 500;
					String Snum_min = ((Element) min_n).getAttribute("sequence");
					if (!Snum_min.equals("")) {
						min = min + Integer.parseInt(Snum_min) + 1;
					}

					if( min_n.getNodeName().equals("barline") ){
						if( ((Element)min_n).getAttribute("_d-end").equals("0") ){
							min = min - 200;
						}
						else{
							min = min + 200;
						}
					}
					k = i1;
					for(j=i1+1; j<element_list.getLength(); j++){
						aj_n = element_list.item(j);
						aj = Integer.parseInt(((Element)aj_n).getAttribute("_d-start"));
						aj = aj*500 + 500;

						String Snum_aj = ((Element) aj_n).getAttribute("sequence");
						if(!Snum_aj.equals("")){
							aj = aj + Integer.parseInt(Snum_aj) + 1;
						}

						if( aj_n.getNodeName().equals("barline") ){
							if( ((Element)aj_n).getAttribute("_d-end").equals("0") ){
								aj = aj - 200;
							}
							else{
								aj = aj + 200;
							}
						}

						if(aj < min){
							min = aj;
							k = j;
						}
					}

					if(i1 != k){
						old = tmp_elements.replaceChild(element_list.item(i1), element_list.item(k));
						tmp_elements.insertBefore(old, element_list.item(i1));
					}
				}

				CleanRestMelody(left,pa);

				// The sorted elements go to the left hand only when it is real and the right is
				// dummy. Otherwise TypeMelody below 4 sends them right and 4 or more sends them
				// left.
				if(left != null && !((Element)left).getAttribute("type").equals("dummy") && ((Element)right).getAttribute("type").equals("dummy")){
					alignToHand(left,tmp_elements);
				}
				else{
					if(pa.TypeMelody < 4){
						alignToHand(right, tmp_elements);
					}
					else alignToHand(left, tmp_elements);
				}
				if (right != null && !((Element)right).getAttribute("type").equals("dummy")) {
					alignToHand(right,barlines);
				}
				if(left != null && !((Element)left).getAttribute("type").equals("dummy")){
					alignToHand(left,barlines);
				}
			}
		}
	}

	public void CleanRestMelody(Node hand, exec_paramter p){
		// Rest-only melodies are removed only when TypeMelody is at most 4.
		if( p.TypeMelody > 4) return;
		CleanRestMelody(hand);
	}

	/**
	 * Removes melodies holding only rests and no forward, but always keeps one. A hand with one
	 * melody or none is untouched, and the loop stops once one remains, even if that one is
	 * rest-only.
	 */
	public void CleanRestMelody(Node hand){
		NodeList melodies = ((Element)hand).getElementsByTagName("melody");
		int rm_num = 0;

		if(melodies.getLength() <= 1) return;

		for(int i=0; i<melodies.getLength(); i++){
			Node melody = melodies.item(i);

			if(RestOnlyInHand(melody)){
				melody.getParentNode().removeChild(melody);
				// The melody list is live, so the next melody moves into index i.
				i--;
				rm_num++;
			}
			if(melodies.getLength()==1){
				break;
			}
		}
	}

	/**
	 * True when note and rest counts match and there is no forward, which assumes one rest per
	 * note. An element with no notes and no forward also counts as rest-only.
	 */
	private boolean RestOnlyInHand(Node hand){
		NodeList note_list = ((Element) hand).getElementsByTagName("note");
		NodeList rest_list = ((Element) hand).getElementsByTagName("rest");

		if(note_list.getLength() == rest_list.getLength()){
			NodeList for_list = ((Element) hand).getElementsByTagName("forward");
			if(for_list.getLength() == 0){ 
				return true;
			}
		}
		return false;
	}

	/**
	 * True when notes equal rests plus forwards, including when there are no notes.
	 */
	private boolean RestForwardOnlyInHand(Node hand){
		NodeList note_list = ((Element)hand).getElementsByTagName("note");
		NodeList rest_list = ((Element)hand).getElementsByTagName("rest");
		NodeList forw_list = ((Element)hand).getElementsByTagName("forward");

		if(note_list.getLength() == (rest_list.getLength() + forw_list.getLength())){
			return true;
		}
		return false;
	}
}
