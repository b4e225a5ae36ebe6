package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
	public Document xmldoc = null;
	public exec_paramter parameter;

	/**
	 * Splits one hand's melody into several melody voices and returns them under the hand, moved
	 * from a detached tmp_hand; the old melody element is dropped.
	 */
	private void ProcessingForInAchordS1(Node hand, int dur) {
		// Passed as the default to selectCNode; results are compared by identity against this node
		// to detect "not found".
		Node nullnode = xmldoc.createElement("nullnode");

		Node melody = selectCNode(hand, "melody", nullnode);
		NodeList list_element_in_measure = melody.getChildNodes();

		// The child list is live, so removing a backup shrinks it; kk-- revisits the same index.
		for (int kk = 0; kk < list_element_in_measure.getLength(); ++kk) {
			Node m_element = list_element_in_measure.item(kk);
			if (m_element.getNodeName().equals(new String("backup"))) {
				m_element.getParentNode().removeChild(m_element);
				kk--;
			}
		}

		// Melody의 stem의 개수를 센다.
		NodeList stem_list = ((Element) melody)
				.getElementsByTagName("stem");

		int stem_up = 0;
		int stem_down = 0;

		for (int kk = 0; kk < stem_list.getLength(); ++kk) {
			Node stem = stem_list.item(kk);
			if (stem.getFirstChild().getNodeValue().equals(new String("up")))
				stem_up++;
			if (stem.getFirstChild().getNodeValue().equals(new String("down")))
				stem_down++;
		}

		// Detached container that collects the new melodies; they move into hand only at the end.
		Node tmp_hand = xmldoc.createElement("hand");
		Node preserve_element = xmldoc.createElement("preserve");

		for( int kk = 0; kk < parameter.NumMelody; kk++ ){ // each melody

			Node tmp_melody = xmldoc.createElement("melody");
			((Element)tmp_melody).setAttribute("NumAchord", Integer.toString(kk));
			int Snum = 0;    	

			String stem = new String("mix");

			// The first voice takes the hand's own side: left hand prefers down stems, right hand
			// prefers up, falling back to the other when none exist.
			if(kk==0){
				// Stem 체크! 첫 노드
				if( hand.getNodeName().equals(new String("lefthand")) )
				{
					if( stem_down != 0 ) stem = new String("down");
					else if( stem_up != 0 ) stem = new String("up");
				}
				// 오른손일 경우
				else   
				{
					if( stem_up != 0 ) stem = new String("up");
					else if( stem_down != 0 ) stem = new String("down");
				}   	
			}
			if(kk==1){
				if(stem.equals(new String("up"))&&stem_down != 0) stem  = new String("down");
				if(stem.equals(new String("down"))&&stem_up != 0)stem  = new String("up");
			}

			// TypeMelody 2 never splits by stem.
			if(parameter.TypeMelody == 2) stem = new String("mix");

			NodeList measure_d_list = ((Element)hand.getParentNode()).getElementsByTagName("measure_duration");
			Node measure_d = measure_d_list.item(0);

			int dur_m =Integer.parseInt(((Element) measure_d).getAttribute(
			"_dur"));
			int dur_NFtotal =Integer.parseInt(((Element) measure_d).getAttribute(
			"right_dur_NFtotal"));
			dur_NFtotal =Integer.parseInt(((Element) measure_d).getAttribute(
			"left_dur_NFtotal"));
			if( hand.getNodeName().equals(new String("righthand")) )
			{
				dur_NFtotal =Integer.parseInt(((Element) measure_d).getAttribute(
				"right_dur_NFtotal"));
			}
			else
			{
				dur_NFtotal =Integer.parseInt(((Element) measure_d).getAttribute(
				"left_dur_NFtotal"));
			}
			// If the measure duration is at least this hand's NF total, stems are not used to
			// split voices.
			if(dur_m>=dur_NFtotal) stem=new String("mix");

			// Keeping one stem direction passes the opposite direction to PreserveStem before
			// reconstructNodes, and BackToPreservedStem is called afterwards with the same
			// preserve_element.
			if(stem.equals(new String("up")))
			{
				PreserveStem(preserve_element, list_element_in_measure, "down");
			}
			if(stem.equals(new String("down")))
			{
				PreserveStem(preserve_element, list_element_in_measure, "up");
			}

			//preserve_element에서 첫 음표들을 melody로 되돌린다
			if(parameter.TypeMelody == 3){
				BackFirstNotesToMelody(melody, preserve_element);
			}
			// reconstructNodes moves the chosen elements out of melody, so each pass sees only
			// what earlier voices left.
			Snum = reconstructNodes( tmp_melody, list_element_in_measure, 0, dur, hand );
			//stem을 유지했다면, 보존해 둔 요소를 melody로 되돌린다.
			if(stem.equals(new String("mix")) ==false)	BackToPreservedStem(melody, preserve_element);

			// A voice that took no elements ends the loop before it is appended, so fewer than
			// NumMelody melodies may result.
			if( Snum == 0 ) break;
			tmp_hand.appendChild(tmp_melody);
		}

		NodeList melody_list_in_tmp_hand = ((Element)tmp_hand).getElementsByTagName("melody");
		// Starts at 1, so the first voice is kept even when it has no notes; kk-- offsets removals
		// from the live list.
		for(int kk=1; kk<melody_list_in_tmp_hand.getLength(); kk++){
			Node tmp_melody = melody_list_in_tmp_hand.item(kk);
			NodeList note_list =((Element)tmp_melody).getElementsByTagName("note");
			
			if(note_list==null||note_list.getLength()==0){
				// 길이가 0인 요소를 melody로 되돌리고 빈 melody를 지운다.
				NodeList t_element_list = tmp_melody.getChildNodes();
				for(int i=0; i<t_element_list.getLength(); i++){
					Node t_element = t_element_list.item(i);
					if(t_element.getNodeName().equals("#text")) continue;
					String s_start = ((Element)t_element).getAttribute("_d-start");
					if(s_start.length()==0) continue;
					String s_end = ((Element)t_element).getAttribute("_d-end");
					// Zero-length elements (start equals end) go back to melody instead of being
					// dropped with the voice.
					if(s_end.equals(s_start)) {
						tmp_melody.removeChild(t_element);
						i--;
						melody.appendChild(t_element);
					}
				}
				tmp_melody.getParentNode().removeChild(tmp_melody);
				kk--;
				continue;
			}
			
			// With RmRestMeasure 0, a voice made only of rests is removed the same way.
			if(parameter.RmRestMeasure==0){
				int num = 0;
				for(int i=0; i<note_list.getLength(); i++){
					Node note = note_list.item(i);
					if(selectCNode(note, "rest", nullnode)!=nullnode)
					{
						num++;
					}
				}
				
				if(num==note_list.getLength()) {
					NodeList t_melody_list = tmp_melody.getChildNodes();
					for(int i=0; i<t_melody_list.getLength(); i++){
						Node t_melody = t_melody_list.item(i);
						if(t_melody.getNodeName().equals("#text")) continue;
						String s_start = ((Element)t_melody).getAttribute("_d-start");
						if(s_start.length()==0) continue;
						String s_end = ((Element)t_melody).getAttribute("_d-end");
						if(s_end.equals(s_start)){ 
							tmp_melody.removeChild(t_melody);
							i--;
							melody.appendChild(t_melody);
						}
					}
					tmp_melody.getParentNode().removeChild(tmp_melody); //rest만 있는 melody를 지운다.		
					kk--;
					continue;
				}
			}
		}

		///////////////////////////////////////////////////////////////////////////////////
		NodeList tmp_melody_list = ((Element)tmp_hand).getElementsByTagName("melody");
		// Voices are reordered only for TypeMelody outside 1..3: right hand by descending average
		// pitch, left hand ascending.
		if(parameter.TypeMelody < 1 || parameter.TypeMelody > 3){
			
			if(tmp_melody_list.getLength()==0) return;
			
			// 평균 음높이로 melody 순서를 정렬한다.
			if(hand.getNodeName().equals(new String("righthand"))==true) {
				for(int i=0; i<tmp_melody_list.getLength()-1; i++){

					int min = getAverageNotePitch(tmp_melody_list.item(i));
					int k=i;
					for(int j=i+1; j<tmp_melody_list.getLength(); j++){
						int aj = getAverageNotePitch(tmp_melody_list.item(j));
						if(aj>min) {
							min = aj;
							k = j;
						}
					}
					// With k != i, replaceChild puts item i at k's place and returns item k; the
					// live list is re-read, so insertBefore puts k at position i, a swap.
					Node old =tmp_hand.replaceChild(tmp_melody_list.item(i), tmp_melody_list.item(k));
					tmp_hand.insertBefore(old, tmp_melody_list.item(i));
				}    	
			}	
			else{
				for(int i=0; i<tmp_melody_list.getLength()-1; i++){

					int min = getAverageNotePitch(tmp_melody_list.item(i));
					int k=i;
					for(int j=i+1; j<tmp_melody_list.getLength(); j++){
						int aj = getAverageNotePitch(tmp_melody_list.item(j));
						if(aj<min) {
							min = aj;
							k = j;
						}
					}
					Node old =tmp_hand.replaceChild(tmp_melody_list.item(i), tmp_melody_list.item(k));
					tmp_hand.insertBefore(old, tmp_melody_list.item(i));
				}    	
			}
		}	
		
		//////////////////////////////////////////////////////////////////////////////////
		for(int i=0; i<tmp_melody_list.getLength()-1; i++){
			Node n_melody = tmp_melody_list.item(i);
			((Element)n_melody).setAttribute("NumAchord", Integer.toString(i));
			NodeList list_in_melody = n_melody.getChildNodes();
			for(int j=0; j<list_in_melody.getLength(); j++){
				Node element = list_in_melody.item(j);
				// Elements still left in melody that start at the same time as a voice element are
				// moved in front of it; j++ keeps j on the beam-group after each insertion before
				// it.
				if(element.getNodeName().equals("beam-group")) {
					NodeList list_ele_in_beam_group = element.getChildNodes();
					for(int j2=0; j2<list_ele_in_beam_group.getLength(); j2++){
						Node ele = list_ele_in_beam_group.item(j2);
						if(ele.getNodeName().equals("#text")) continue;
						if(ele.getNodeName().equals("duration")) continue;
						String s_start = ((Element)ele).getAttribute("_d-start");
						int Dstart = Integer.parseInt(s_start);
						for(int k=0; k<list_element_in_measure.getLength(); k++){
							Node n_elem = list_element_in_measure.item(k);
							int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("_d-start"));
							if( Dstart == N_Dstart ) {
								n_elem.getParentNode().removeChild(n_elem);
								n_melody.insertBefore(n_elem, element);
								k--;
								j++;
							}
						}
					}
				}
				else{
					int Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
					for(int k=0; k<list_element_in_measure.getLength(); k++){
						Node n_elem = list_element_in_measure.item(k);
						int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("_d-start"));
						if( Dstart == N_Dstart ) {
							n_elem.getParentNode().removeChild(n_elem);
							n_melody.insertBefore(n_elem, element);
							k--;
						}
					}
				}
			}
		}
		
		NodeList tmp_element_list_in_hand = ((Element)tmp_hand).getChildNodes();
		if(tmp_element_list_in_hand.getLength()==0) return;
		
		Node n_melody = tmp_element_list_in_hand.item(0);

		// 남은 요소를 모두 첫 melody로 옮긴다. (목록이 줄어들므로 항상 첫 요소를 꺼낸다)
		for(int i=0; i<list_element_in_measure.getLength(); i++){
			Node m_element = list_element_in_measure.item(i);
			m_element.getParentNode().removeChild(m_element);
			n_melody.appendChild(m_element);
			i--;
		}
		
		sortNotesByDuration(n_melody);
		
		hand.removeChild(melody); //기존 melody를 지우고 tmp_hand의 melody들을 hand로 옮긴다.
		
		
		// appendChild moves the node out of tmp_hand, so i stays at 0 until it is empty.
		for(int i=0; i<tmp_element_list_in_hand.getLength(); i++){
			Node n_melody_all = tmp_element_list_in_hand.item(i);
			hand.appendChild(n_melody_all);
			i--;
		}
		
		return;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private int reconstructNodes(Node dest_node, NodeList source_list, int j, int dur, Node hd){
		Node nullnode = xmldoc.createElement("nullnode");
		int max_pitch = 0;
		int min_pitch = 9999;
		int Dstart;

		int nearest_dur = 9999;
		// Reaching dur ends the recursion.
		if( j == dur ) return 0;

		int source_zero=1;
		if( source_list.getLength() == 0 ) source_zero=0;
		int return_empty=0;

		int n = 0;
		if( source_list.getLength() != 0 ) {
			int Dend = 0;
			Dstart = 0;
			int i;
			for( i=0; i<source_list.getLength(); i++ ){
				Node element = source_list.item(i);
				Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
				Dend = Integer.parseInt(((Element)element).getAttribute("_d-end"));
				if( Dstart!=Dend )
					if( Dstart<dur ) break;
			}
			if(i==source_list.getLength()){ 
				return_empty=1;
			}
			else if( Dstart >= dur ) return 0;

			n = 0;
			nearest_dur = 9999;
			// j 이후 가장 가까운 시작 위치를 찾는다.
			for( i=0; i<source_list.getLength(); i++ ){
				Node element = source_list.item(i);
				Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
				if( Dstart >= j ){
					if( nearest_dur> Dstart){
						nearest_dur = Dstart;
						n = i; }
				}	
			}
		}	

		// A gap before the next start becomes a forward, e.g. j 0, next start 240 gives duration
		// 240 with _d-start 0 and _d-end 240; with no later start it fills to dur.
		if(nearest_dur != j){
			if(nearest_dur == 9999) nearest_dur = dur;
			// 빈 구간을 forward 노드로 채운다.
			Node new_node = xmldoc.createElement("duration");
			Node new_node2 = xmldoc.createElement("forward");
			new_node2.appendChild(new_node);
			new_node.appendChild(xmldoc.createTextNode(Integer.toString(nearest_dur-j)));

			((Element)new_node2).setAttribute("_d-start", Integer.toString(j));
			((Element)new_node2).setAttribute("_d-end", Integer.toString(nearest_dur));
			dest_node.appendChild(new_node2);

			return reconstructNodes( dest_node, source_list, nearest_dur, dur, hd );
		}

		if(source_zero==0){
			
			return 0;
		}
		// 왼손은 가장 낮은 음, 오른손은 가장 높은 음을 고른다.
		if(hd.getNodeName().equals(new String("lefthand"))==true) {
			
			n = -1;
			// Here max_pitch works as a running minimum, so it starts high.
			max_pitch = 9999;
			for( int i=0; i<source_list.getLength(); i++ ){
				Node element = source_list.item(i);
				Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
				int Dend = Integer.parseInt(((Element)element).getAttribute("_d-end")); 
				
				if( Dstart == j ){
					if(n==-1) n = i;
					Node oct = selectCNode(element, "octave", nullnode);
					if( oct != nullnode ){
						int octave = Integer.parseInt(oct.getFirstChild().getNodeValue());
						Node step = selectCNode( element, "step", nullnode);
						String s = step.getFirstChild().getNodeValue();
						char[] rLetter1 = s.toCharArray();//letter[0]
						char[] rLetter2 = "A".toCharArray();//letter[0]
						// Orders C..B as 0..6 inside an octave: C4 gives (2+5)%7+32 = 32, A4 gives
						// 5+32 = 37, B4 gives 6+32 = 38.
						int pitch = (rLetter1[0]-rLetter2[0]+5)%7 + 8*octave;
						if( max_pitch > pitch ){
							
							max_pitch = pitch;
							n = i;
						}
					}
					else
					{
						// Without a direct octave child, every descendant octave is checked
						// against its parent's step.
						NodeList oct_list = ((Element)element).getElementsByTagName("octave");
						
						for(int ii =0; ii<oct_list.getLength(); ii++){
							Node oct_below = oct_list.item(ii);
							Node step_below = selectCNode(oct_below.getParentNode(), "step", nullnode);
							int octave = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
							String s = step_below.getFirstChild().getNodeValue();
							char[] rLetter1 = s.toCharArray();//letter[0]
							char[] rLetter2 = "A".toCharArray();//letter[0]
							int pitch = (rLetter1[0]-rLetter2[0]+5)%7 + 8*octave;
							if( max_pitch > pitch){
								max_pitch = pitch;
								n = i;
							}	
						}
						
						
					}

				}
			}
		}
		else{
			n = -1;
			max_pitch = 0;
			for( int i=0; i<source_list.getLength(); i++ ){
				Node element = source_list.item(i);
				Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
				int Dend = Integer.parseInt(((Element)element).getAttribute("_d-end")); 
				if( Dstart == j ){
					if(n==-1) n = i;
					Node oct = selectCNode(element, "octave", nullnode);
					if( oct != nullnode ){
						int octave = Integer.parseInt(oct.getFirstChild().getNodeValue());
						Node step = selectCNode( element, "step", nullnode);
						String s = step.getFirstChild().getNodeValue();
						char[] rLetter1 = s.toCharArray();//letter[0]
						char[] rLetter2 = "A".toCharArray();//letter[0]
						int pitch = (rLetter1[0]-rLetter2[0]+5)%7 + 8*octave;
						if( max_pitch < pitch ){
							max_pitch = pitch;
							n = i;
						}
					}
					else
					{
						NodeList oct_list = ((Element)element).getElementsByTagName("octave");
						
						for(int ii =0; ii<oct_list.getLength(); ii++){
							Node oct_below = oct_list.item(ii);
							Node step_below = selectCNode(oct_below.getParentNode(), "step", nullnode);
							int octave = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
							String s = step_below.getFirstChild().getNodeValue();
							char[] rLetter1 = s.toCharArray();//letter[0]
							char[] rLetter2 = "A".toCharArray();//letter[0]
							int pitch = (rLetter1[0]-rLetter2[0]+5)%7 + 8*octave;
							if( max_pitch < pitch){
								
								max_pitch = pitch;
								n = i;
							}	
						}
						
						
					}

				}
			}
		}

		Node element = source_list.item(n);
		int Dend = Integer.parseInt(((Element)element).getAttribute("_d-end"));
		element.getParentNode().removeChild(element);
		dest_node.appendChild(element);

		return reconstructNodes( dest_node, source_list, Dend, dur, hd ) + 1;
	}
	

	
	
	
	/**
	 * Replaces each key's numeric first child with sharp, flat or natural elements.
	 */
	public void PurseKeyElement(Document xmldoc_1) {

		NodeList parts= xmldoc_1.getElementsByTagName("part");

		for (int pp = 0; pp < parts.getLength(); pp++) {
			Element part = (Element) parts.item(pp);
			NodeList measures = part.getElementsByTagName("measure");
			for (int mm = 0; mm < measures.getLength(); mm++) {
				Element measure = (Element) measures.item(mm);
				int key=0;
				int c;
				NodeList list6 = measure.getElementsByTagName("key");
				for (int kk = 0; kk < list6.getLength(); ++kk) {	
					Node key_node = list6.item(kk);
					if(key_node.getFirstChild()==null) continue;
					// Keys already holding sharp or flat children are skipped, so a second run
					// leaves them as they are.
					if(key_node.getFirstChild().getNodeName().substring(0,4).equals(new String("shar"))) continue;
					if(key_node.getFirstChild().getNodeName().substring(0,4).equals(new String("flat"))) continue;
					key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
					
					//각 마디의  키값에 대해서, 키값을 삭제시켜주고, 그 자리에만 조표를 넣어주면 된다. 
					key_node.removeChild(key_node.getFirstChild());
					
					if(key==0) {
						Node natural_n = key_node.getFirstChild();
						if(natural_n == null) continue;
						String natural = natural_n.getNodeName();
						if(natural.equals(new String("natural"))==true||natural.equals(new String("cancel"))==true)
						{
							int natu = Integer.parseInt(natural_n.getFirstChild().getNodeValue());
							key_node.removeChild(key_node.getFirstChild());
							Node nnatural =xmldoc_1.createElement("natural");
							// Below 4 the sign is repeated; 4 or more becomes one element carrying
							// the count, e.g. key 5 gives sharp5, key -6 gives flat6.
							if(natu<4){
								
								for(c=0;c<natu;c++)
								{
									key_node.appendChild(nnatural.cloneNode(true));
								}}
							else if(natu>=4)
							{
								Node natural4 =xmldoc_1.createElement("natural" + String.valueOf(natu));
								key_node.appendChild(natural4.cloneNode(true));
							}
						}
					}
					
					else if(0<key&&key<4){
						Node nsharp =xmldoc_1.createElement("sharp");

						for(c=0;c<key;c++)
						{
							key_node.appendChild(nsharp.cloneNode(true));
						}
					}
					else if(key>=4)
					{

						Node sharp4 =xmldoc_1.createElement("sharp" + String.valueOf(key));
						key_node.appendChild(sharp4.cloneNode(true));

					}

					else if(-4<key&&key<0){
						Node nflat =xmldoc_1.createElement("flat");

						for(c=0;c<Math.abs(key);c++)
						{
							key_node.appendChild(nflat.cloneNode(true));
						}
					}
					else if(key<=-4)
					{
						Node flat4 =xmldoc_1.createElement("flat" + String.valueOf(-key));
						key_node.appendChild(flat4.cloneNode(true));
					}
				}
			}
		}
	}

	public void PurseKeyElementVision(Document xmldoc_1) {


				NodeList parts= xmldoc_1.getElementsByTagName("part");

				for (int pp = 0; pp < parts.getLength(); pp++) {
					Element part = (Element) parts.item(pp);
					NodeList measures = part.getElementsByTagName("measure");
					// Reset per part so naturals never depend on the previous part.
					prev_key = 0;
					int key=0;
					for (int mm = 0; mm<measures.getLength(); mm++) {
						Element measure = (Element) measures.item(mm);
						NodeList list6 = measure.getElementsByTagName("key");
						for (int kk = 0; kk < list6.getLength(); ++kk) {	
							Node key_node = list6.item(kk);
							boolean RIGHTHAND=true;
							if(key_node.getFirstChild()==null) continue;
							if(key_node.getFirstChild().getNodeName().substring(0,4).equals(new String("shar"))) continue;
							if(key_node.getFirstChild().getNodeName().substring(0,4).equals(new String("flat"))) continue;
							
							key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
							key_node.removeChild(key_node.getFirstChild());
							insertKeySign(xmldoc_1, key_node, key);
							
						}
						// key keeps its value across measures without a key, so prev_key holds the
						// last key seen in the part.
						prev_key = key;
					}
				}    
	}
	private int prev_key = 0;
	// 이전 조표를 기준으로 key 값에 맞는 조표나 제자리표를 넣는다.
	private void insertKeySign(Document xml, Node key_node, int key){
		int natu =0;
		if(key==0) {
			// Key 0 after key 0 inserts nothing; after key -3 it inserts three natural elements.
			if(prev_key==0) return;
			if(prev_key!=0) natu = Math.abs(prev_key);
			
			Node kn = key_node.getFirstChild();
			if(kn != null)key_node.removeChild(kn);
			Node nnatural =xml.createElement("natural");
			
			if(natu<4){
				
				for(int c=0;c<natu;c++)
				{
					key_node.appendChild(nnatural.cloneNode(true));
				}
				return;
			}
			else if(natu>=4)
			{
				Node natural4 =xml.createElement("natural" + String.valueOf(natu));
				key_node.appendChild(natural4.cloneNode(true));
				return;
			}
			return;
		}
		natu =key;
		if(0<key&&key<4){
			Node nsharp =xml.createElement("sharp");

			for(int c=0;c<key;c++)
			{
				key_node.appendChild(nsharp.cloneNode(true));
			}
			return;
		}
		else if(key>=4)
		{

			Node sharp4 =xml.createElement("sharp" + String.valueOf(key));
			key_node.appendChild(sharp4.cloneNode(true));
			return;

		}

		else if(-4<key&&key<0){
			Node nflat =xml.createElement("flat");

			for(int c=0;c<Math.abs(key);c++)
			{
				key_node.appendChild(nflat.cloneNode(true));
			}
			return;
		}
		else if(key<=-4)
		{
			Node flat4 =xml.createElement("flat" + String.valueOf(-key));
			key_node.appendChild(flat4.cloneNode(true));
			return;
		}
	}
	
	private void PurseTimeElement(Document xmldoc_1) {
		NodeList list11= xmldoc_1.getElementsByTagName("time");
		// Starts at 1, so the first time element stays where it is.
		for(int kk=1; kk<list11.getLength(); kk++){
			Node node8 =list11.item(kk);
			if( !node8.getParentNode().getNodeName().equals(new String("righthand") ) &&
					!node8.getParentNode().getNodeName().equals(new String("lefthand") ) ){
				NodeList list12 = node8.getChildNodes();
				// Two getNextSibling steps skip the whitespace text between elements; node9 and
				// node10 are the second and fourth following siblings of the time's parent.
				Node node9 = node8.getParentNode().getNextSibling().getNextSibling();
				NodeList list13 = node9.getChildNodes();
				Node node10 = node8.getParentNode().getNextSibling().getNextSibling().getNextSibling().getNextSibling();
				NodeList list14 = node10.getChildNodes();
				Node timecheck = xmldoc_1.createElement("timecheck");
				// item(0) is re-read from the live list, so the copied time lands before the
				// timecheck inserted here.
				node9.insertBefore(timecheck.cloneNode(true), list13.item(0));
				node10.insertBefore(timecheck.cloneNode(true), list14.item(0));
				Node node11 = node8.getParentNode().removeChild(node8);
				node9.insertBefore(node11.cloneNode(true), list13.item(0));
				node10.insertBefore(node11.cloneNode(true), list14.item(0));
			}
		}

	}
}
