package SellaFen;

import JaldeLia.PageAndLineNumber;
import JaldeLia.TremoloDoubleAndPostArticulationProcess;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class LineReconstruction {
	/**
	 * Name of the last coded node handled by the width pass; empty before the first.
	 */
	private String post_node = new String();
	private int post_div = 1;
	private int beats = 4;
	private int beat_type = 4;
	private int div = 1;
	private int char_length;

	/**
	 * select_part 0 handles both hands, 1 only righthand and 2 only lefthand. dan -1 excludes the
	 * right hand and dan 1 excludes the left.
	 */
	public void MakeMeasureRepeat(Node measure, exec_paramter parm) {
		if (parm.select_part == 0 || parm.select_part == 1) {
			if (parm.dan != -1) {
				NodeList hand_list = ((Element) measure).getElementsByTagName("righthand");
				MakeMeasureRepeat(hand_list, parm);
			}
		}
		if (parm.select_part == 0 || parm.select_part == 2) {
			if (parm.dan != 1) {
				NodeList hand_list = ((Element) measure).getElementsByTagName("lefthand");
				MakeMeasureRepeat(hand_list, parm);
			}
		}
	}

	/**
	 * True only when next is a node_name element equal, by isEqualNode (attributes and children
	 * included), to the first same-named element in the kth melody of the previous hand. The first
	 * hand, and a previous hand with fewer melodies, never match.
	 */
	private boolean isSameNodeBetweenMelodies(NodeList hand_list, int i, int k, Node next,
			String node_name) {

		if (next.getNodeName().equals(node_name)) {//same node as node_name

			if (i == 0) { //first hand has no previous hand
				return false;
			}

			Node preHand = hand_list.item(i - 1);//hand before this one

			NodeList pre_melodyL = ((Element) preHand).getElementsByTagName("melody");
			if (k >= pre_melodyL.getLength()) { //no kth melody in the previous hand
				return false;
			}

			NodeList pedalL = ((Element) pre_melodyL.item(k)).getElementsByTagName(
					next.getNodeName());

			if (pedalL.getLength() == 0) {
				return false;
			}

			if (next.isEqualNode(pedalL.item(0))) {//if the pedal is same as before.
				return true;
			}
		}
		return false;
	}

	/**
	 * For each non-dummy hand, writes a repeat code into each melody marked repeat-measure. The
	 * hand gets its own repeat only when every melody in it is marked, and a hand with no melody
	 * passes that test with only its barline codes. dur is the latest _d-end among the hand's
	 * coded nodes; nodes starting there form the last timing of the measure.
	 */
	public void MakeMeasureRepeat(NodeList hand_list, exec_paramter parm) {

		if (hand_list.getLength() == 0) {
			return; //nothing to do 
		}

		//get measure duration 
		NodeList mdur = ((Element) hand_list.item(0).getParentNode()).getElementsByTagName("measure_duration");
		String m_dur = ((Element) mdur.item(0)).getAttribute("_dur");

		for (int i = 0; i < hand_list.getLength(); i++) {

			Node hand = hand_list.item(i);

			if (((Element) hand).getAttribute("type").equals("dummy")) {//if dummy skip this measure
				continue;
			}

			// calculate how long the measure continues
			Node next = hand;
			int dur = 0;

			for (int j = 0; j < 1000; j++) {
				Node cur = next; //current node

				next = NextSymbol(next, hand.getNodeName());

				if (next == null) {
					break;
				}

				String SDEnd = ((Element) next).getAttribute("_d-end"); //duration end 

				if (!SDEnd.equals("")) {
					int dend = Integer.parseInt(SDEnd);
					if (dur < dend) {
						dur = dend;
					}
				}
			}

			String m_repeat = "";

			NodeList melL = ((Element) hand).getElementsByTagName("melody"); //find melody in the hand node
			int m_num = 0;

			//repeat is applied melody by melody
			for (int k = 0; k < melL.getLength(); k++) {

				next = melL.item(k);
				// "66" is added once per melody, after any zero-duration symbol code of the first
				// node examined.
				boolean add66 = true;
				boolean comp66 = false;

				if (((Element) next).getAttribute("repeat").equals("repeat-measure")) {

					if (((Element) next).hasAttribute("repeat-all")) {
						comp66 = true;
					}

					m_num++;
					String repeat = "";

					for (int j = 0; j < 1000; j++) {

						Node cur_node = next; //current node

						next = NextSymbol(next, "melody");

						if (next == null) {
							break;
						}

						if (next.getNodeName().equals("repeat-in-measure")) {
							continue; //skip node if repeat-in-measure
						}

						String SDEnd = GetDur(next, "_d-end"); //duration end 
						String SDStart = GetDur(next, "_d-start"); //duration start

						//nodes without duration (except note, barline and buwake) are added to the repeat code
						if (SDEnd.equals("0") && !next.getNodeName().equals("note")
								&& !next.getNodeName().equals("barline")
								&& !next.getNodeName().equals("buwake")) {

							if (isSameNodeBetweenMelodies(hand_list, i, k, next, "pedal-start")
									|| isSameNodeBetweenMelodies(hand_list, i, k, next,
											"pedal-stop")) {
								//ignore pedal just after the same pedal.
								continue;
							}

							String sym = ((Element) next).getAttribute("_b-code");

							//find direction or dynamics. If found, add 40
							if (CheckDirDyn(next)) {

								//if 40 was already added by the previous node, remove it
								if (CheckDirDyn(cur_node)) {
									// Consecutive direction or dynamics symbols share one trailing
									// "40". With codes A then B, "A40" first becomes "A", and then
									// "B40" is added, giving "AB40".
									int len = repeat.length();
									if (len > 1 && repeat.substring(len - 2).equals("40")) {
										repeat = repeat.substring(0, len - 2);
									}
								}
								sym = sym + "40";
							}

							// With repeat-all only "66" and a buwake code are kept.
							if (!comp66) {
								repeat = repeat + sym;
							}
						}

						if (add66) {
							repeat = repeat + "66";
							add66 = false;
						}

						// Nodes starting at the last end time are appended after "66". A "40"
						// comes first when the previous node was a direction or dynamics and this
						// one is not.
						if (SDStart.equals(String.valueOf(dur)) && !comp66) {
							//direction or dynamic in the last timing is added
							if (!CheckDirDyn(next) && CheckDirDyn(cur_node)) {
								repeat = repeat + "40";
							}
							repeat = repeat + ((Element) next).getAttribute("_b-code");
						}
					}

					//if comp66, the code of the last buwake is added.
					if (comp66) {
						// item(0) is the first buwake of the melody in document order.
						NodeList buwake = ((Element) melL.item(k)).getElementsByTagName("buwake");
						if (buwake.getLength() > 0) {
							repeat = repeat + ((Element) buwake.item(0)).getAttribute("_b-code");
						}
					}

					((Element) melL.item(k)).setAttribute("repeat", repeat); //repeat is added in the melody
					((Element) melL.item(k)).setAttribute("_b-code", ""); //  erase _b_code from melody node
					((Element) melL.item(k)).setAttribute("_b-code0", "");//  erase _b_code0 from melody node

					m_repeat = m_repeat + repeat;
				}
			}

			if (m_num == melL.getLength()) {//measure repeat case	  
				//only when every melody is repeated, the repeat code is valid.
				//add barline code also, if it exists.
				NodeList barlineL = ((Element) hand).getElementsByTagName("barline"); //find barline in hand
				for (int jj = 0; jj < barlineL.getLength(); jj++) {
					Node barline = barlineL.item(jj);

					NodeList elem_s = barline.getChildNodes();
					String code = "";
					String code0 = "";

					for (int jj0 = 0; jj0 < elem_s.getLength(); jj0++) {
						Node elem = elem_s.item(jj0);

						if (elem.getNodeName().equals("#text")) {
							continue;
						}

						// Only the first child with a nonempty _b-code supplies the barline code,
						// and code0 is that child's _b-code0.
						code = ((Element) elem).getAttribute("_b-code");

						if (!code.equals("")) {
							code0 = ((Element) elem).getAttribute("_b-code0");
							break;
						}
					}

					//barline at the start of the measure goes before, otherwise after.
					if (((Element) barline).getAttribute("_d-start").equals("0")) {
						m_repeat = code0 + m_repeat;
					} else {
						m_repeat = m_repeat + code;
					}
				}

				((Element) hand).setAttribute("repeat", m_repeat);//measure-repeat 
			}
		}

	}

	/**
	 * True for a direction or dynamics element or a direct child of one; next must have a parent.
	 */
	public boolean CheckDirDyn(Node next) {
		if (next.getNodeName().equals("direction")) {
			return true;
		}
		if (next.getParentNode().getNodeName().equals("direction")) {
			return true;
		}
		if (next.getNodeName().equals("dynamics")) {
			return true;
		}
		if (next.getParentNode().getNodeName().equals("dynamics")) {
			return true;
		}
		return false;
	}

	/**
	 * Reads att from the node, else from its parent. Returns empty when neither has it.
	 */
	public String GetDur(Node next, String att) {
		String ms = "";
		ms = ((Element) next).getAttribute(att);
		if (!ms.equals("")) {
			return ms;
		}
		Element parent = (Element) next.getParentNode();
		ms = parent.getAttribute(att);
		return ms;
	}

	/**
	 * Variant that handles only hands marked repeat-measure and writes one code for the whole
	 * hand. It collects zero-duration non-note codes, puts "66" before the first timed node of
	 * each melody, and adds codes of nodes starting at the last end time.
	 */
	public void MakeMeasureRepeat_org(NodeList hand_list, exec_paramter parm) {

		if (hand_list.getLength() == 0) {
			return;
		}
		for (int i = 0; i < hand_list.getLength(); i++) {
			Node hand = hand_list.item(i);

			if (!((Element) hand).getAttribute("repeat").equals("repeat-measure")) {
				continue; //skip node when repeat-measure does not exist. 
			}

			//calculate the last end position in the measure
			Node next = hand;
			int dur = 0;
			for (int j = 0; j < 1000; j++) {
				next = NextSymbol(next, hand.getNodeName());
				if (next == null) {
					break;
				}
				String SDEnd = ((Element) next).getAttribute("_d-end");

				if (!SDEnd.equals("")) {
					int dend = Integer.parseInt(SDEnd);
					if (dur < dend) {
						dur = dend;
					}
				}
			}

			String repeat = "";
			NodeList melL = ((Element) hand).getElementsByTagName("melody");
			for (int k = 0; k < melL.getLength(); k++) {
				next = melL.item(k);
				boolean add66 = true;

				for (int j = 0; j < 1000; j++) {
					next = NextSymbol(next, "melody");

					if (next == null) {
						break;
					}
					if (next.getNodeName().equals("repeat-in-measure")) {
						continue; //skip node if repeat-in-measure
					}

					String SDEnd = ((Element) next).getAttribute("_d-end");
					String SDStart = ((Element) next).getAttribute("_d-start");

					//nodes without duration (except note) are added here.
					if (SDEnd.equals("0") && !next.getNodeName().equals("note")) {
						repeat = repeat + ((Element) next).getAttribute("_b-code");
					} else {
						if (add66) {
							repeat = repeat + "66";	//add 66 code
							add66 = false;
						}

						//add _b-code of the last note to repeat string.
						if (SDStart.equals(String.valueOf(dur))) {
							repeat = repeat + ((Element) next).getAttribute("_b-code");
						}
					}
				}
			}

			((Element) hand).setAttribute("repeat", repeat);
		}
	}

	//Beat-group transcription
	public void MoveBarlineIntoBeatGroup(Node measure, exec_paramter parameter) {
		// Moves each barline that is a direct child of a hand into the nearest beat group. A
		// barline starting at the measure duration goes to the end of the last group of the last
		// melody, and any other goes to the front of the first group of the first melody. Nothing
		// moves when the edge element is not a melody or beat-group, or when it carries repeat.
		NodeList barlines = ((Element) measure).getElementsByTagName("barline"); //take out barline from measure
		if (barlines.getLength() == 0)
			return;

		NodeList me_durs = ((Element) measure).getElementsByTagName("measure_duration"); //Get time
		String dur_me = ((Element) me_durs.item(0)).getAttribute("_dur"); //duration(number of slots)

		for (int b = 0; b < barlines.getLength(); b++) {
			Node barline = barlines.item(b);
			String dur_bar = ((Element) barline).getAttribute("_d-start");//Starting position 
			//(if it is dur_me, move to the last, otherwise move to the first)

			//Process when the barline parent is righthand and lefthand
			if (barline.getParentNode().getNodeName().equals("righthand")
					|| barline.getParentNode().getNodeName().equals("lefthand")) {
				NodeList hand_els = barline.getParentNode().getChildNodes();
				Node hand_el = null;
				String name = "";

				//Process when the starting position is dur_me
				if (dur_bar.equals(dur_me)) {
					// The scan from the end skips text and barline nodes; the scan from the start
					// also skips attribute nodes. If no break happens, name still holds a skipped
					// kind, which the checks below reject.
					for (int e = hand_els.getLength() - 1; e >= 0; e--) { //loop from the last to the first of hand_els
						hand_el = hand_els.item(e);
						name = hand_el.getNodeName();

						//When the name is neither text nor barline
						if ((!name.equals("#text")) && (!name.equals("barline"))) {
							break;
						}
					}
				}

				//Process when the starting position is other than dur_me
				else {
					for (int e = 0; e < hand_els.getLength(); e++) {
						hand_el = hand_els.item(e);
						name = hand_el.getNodeName();

						//When the name is not text, attribute, or barline
						if ((!name.equals("#text")) && (!name.equals("attribute")) && (!name.equals("barline"))) {
							break;
						}
					}
				}
				//When there is no child node
				if (hand_el == null) {
					continue; //-> Perform a process of the next barline
				}

				//When hand_el is not melody
				if (!name.equals("melody")) {
					continue;//-> Perform a process of the next barline
				}

				//When repeat attribute exists in melody
				if (((Element) hand_el).hasAttribute("repeat")) {
					continue;//-> Perform a process of the next barline
				}

				//<Process for no repeat attribute in melody>
				NodeList mel_els = hand_el.getChildNodes(); //Get the child node list of melody

				//Process when the starting position is dur_me
				if (dur_bar.equals(dur_me)) {
					for (int e = mel_els.getLength() - 1; e >= 0; e--) { //loop from the last to the first of mel_els
						hand_el = mel_els.item(e);
						name = hand_el.getNodeName();

						//When the name is neither text nor barline
						if ((!name.equals("#text")) && (!name.equals("barline"))) {
							break;
						}
					}
				}

				//Process when the starting position is other than dur_me
				else {
					for (int e = 0; e < mel_els.getLength(); e++) {
						hand_el = mel_els.item(e);
						name = hand_el.getNodeName();

						//When the name is not text, attribute, or barline
						if ((!name.equals("#text")) && (!name.equals("attribute")) && (!name.equals("barline"))) {
							break;
						}
					}
				}

				//Processing when there is no child node
				if (hand_el == null) {
					continue;//-> Perform a process of the next barline
				}

				//When hand_el is not beat-group 
				if (!name.equals("beat-group")) {
					continue;//-> Perform a process of the next barline
				}

				//If the repeat attribute exists in beat-group
				if (((Element) hand_el).hasAttribute("repeat")) {
					continue;//-> Perform a process of the next barline
				}

				//When the corresponding beat-group exists and there is no repeat attribute in it,
				//move the barline to the beginning or end of that beat-group
				barline.getParentNode().removeChild(barline);

				//Process when the starting position is dur_me
				if (dur_bar.equals(dur_me)) {
					hand_el.appendChild(barline);//Move to the end (right)
				}

				//Process when the starting position is other than dur_me
				else {
					hand_el.insertBefore(barline, hand_el.getFirstChild());//Move to the beginning (left)
				}
			}
		}
	}

	//make beat-group by d-start and d-end
	public void MakingBeatGroup(Document xmldoc, exec_paramter parameter) {
		// For each measure, this removes beam-group wrappers and regroups each melody's children
		// into beat-group elements by beat. It then builds measure repeats, merges tremolos and
		// moves barlines into beat groups. Finally it folds the codes of each beat-group and
		// attribute into one string on that element. Repeats and barline moves look for beat-group
		// elements, so grouping must come first. Folding comes last so that moved barlines are
		// collected into their group's code.
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) { //get part
			NodeList measureL = ((Element) parts.item(pp)).getElementsByTagName("measure");

			for (int m = 0; m < measureL.getLength(); m++) { //get measure
				Node measure = measureL.item(m);
				NodeList me_durs = ((Element) measure).getElementsByTagName("measure_duration");
				String dur_me = ((Element) me_durs.item(0)).getAttribute("_dur"); //duration of measure 
				int dur_m = Integer.parseInt(dur_me);

				NodeList beam_groupL = ((Element) measure).getElementsByTagName("beam-group");

				//every beam-group is removed; its children except duration are put in front of the beam-group.
				for (int i = 0; i < beam_groupL.getLength(); i++) {//loop by beam
					Node beam_group = beam_groupL.item(i);     //find beam-group

					NodeList nodeL = beam_group.getChildNodes();  //get node child in beam-group			
					for (int j = 0; j < nodeL.getLength(); j++) { //loop by the nodes in beam

						Node node = nodeL.item(j);        //get node in beam-group
						if (node.getNodeName().equals("#text")) {
							continue;
						}
						// Each move shrinks the live child list, hence j--; i-- does the same for
						// the live beam-group list after the wrapper is removed.
						node.getParentNode().removeChild(node);

						//only duration does not append
						if (!node.getNodeName().equals("duration")) {
							beam_group.getParentNode().insertBefore(node, beam_group);
						}
						j--;
					}
					beam_group.getParentNode().removeChild(beam_group); //remove beam-group
					i--;
				}

				NodeList melodyL = ((Element) measure).getElementsByTagName("melody");

				// One holder shared by all melodies of the measure. Its groups are moved into each
				// melody after that melody is processed, so it is empty again for the next.
				Node temp_melody = xmldoc.createElement("melody");

				for (int i = 0; i < melodyL.getLength(); i++) {//loop by  melody
					Node melody = melodyL.item(i);     //find melody

					// Beat length from the measure's div attribute written by DivideForwardOnBeat,
					// which must run first.
					int divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));

					NodeList nodeL = melody.getChildNodes();  //get node child in melody
					boolean make_group = true;
					Node beat_group = xmldoc.createElement("beat-group");
					int post_dstart = -1;
					boolean first_node = true;

					for (int j = 0; j < nodeL.getLength(); j++) { //loop by nodes in melody

						Node node = nodeL.item(j);     //get node in melody
						if (node.getNodeName().equals("#text")) {
							continue;
						}

						int dstart = Integer.parseInt(((Element) node).getAttribute("_d-start"));
						int dend = Integer.parseInt(((Element) node).getAttribute("_d-end"));

						// A new group opens on the first node after a beat end. A stop direction
						// with nonzero end and a buwake do not open one; they join the current
						// group.
						if (make_group) { //create a new beat group
							String type_stop = ((Element) node).getAttribute("type");

							boolean last_dire = false;

							if (type_stop.equals("stop") && node.getNodeName().equals("direction") && dend != 0) {
								//a stop direction with d-end != 0 is appended to the previous beat-group
								last_dire = true;
							}

							if ((!last_dire && !node.getNodeName().equals("buwake")) || beat_group.getParentNode() == null) { //don't create beat-group for stop direction or buwake.
								beat_group = xmldoc.createElement("beat-group");
								temp_melody.appendChild(beat_group);
								((Element) beat_group).setAttribute("_d-start", String.valueOf(dstart));
								post_dstart = dstart;
								first_node = true;
							}
							make_group = false;
						}

						if (node.getNodeName().equals("buwake")) {
							((Element) beat_group).setAttribute("buwake", "true");
						}

						//attributes of the first coded node are copied to the beat-group
						if (first_node) {
							if (((Element) node).hasAttribute("_b-code")) {
								if (((Element) node).getAttribute("rule-3rd-point").equals("true")) {
									((Element) beat_group).setAttribute("rule-3rd-point", "true");
								}
								first_node = false;
							}
							if (node.getNodeName().equals("metronome")) {
								((Element) beat_group).setAttribute("first_node", "metronome");
							}
						}

						if (dend % divf == 0) {//d-end is exact beat value.
							// A group is not closed when its end equals its own start, as with a
							// zero-length opening node, or when it ends at the measure end.
							// Trailing zero-length nodes such as a final barline therefore stay in
							// the last group.
							if (dend != post_dstart && dend != dur_m) {
								make_group = true;
							}

							// don't start a new beat group before repeat-in-measure
							if (j != nodeL.getLength() - 1) {
								Node next_node = node.getNextSibling();
								while (next_node != null && next_node.getNodeName().equals("#text")) {
									next_node = next_node.getNextSibling();
								}
								if (next_node != null && next_node.getNodeName().equals("repeat-in-measure")) {
									make_group = false;
								}
							}
							((Element) beat_group).setAttribute("_d-end", String.valueOf(dend));
						}

						node.getParentNode().removeChild(node); //Remove the node from melody
						beat_group.appendChild(node); //Associate the removed node to the corresponding beat-group.
						j--;
					}

					// The list is live and shrinks with each move, hence j--; appending keeps the
					// groups' order.
					NodeList t_beat_groupL = ((Element) temp_melody).getElementsByTagName("beat-group");

					for (int j = 0; j < t_beat_groupL.getLength(); j++) {
						Node t_beat_group = t_beat_groupL.item(j);
						t_beat_group.getParentNode().removeChild(t_beat_group);
						melody.appendChild(t_beat_group);
						j--;
					}
				}
				MakeMeasureRepeat(measure, parameter);
				TremoloDoubleAndPostArticulationProcess tdp = new TremoloDoubleAndPostArticulationProcess();

				tdp.MargeBeatGroupWithTremoloDouble(measure, parameter);
				MoveBarlineIntoBeatGroup(measure, parameter);

				//Collect the codes of each beat group.
				NodeList beat_groupL = ((Element) measure).getElementsByTagName("beat-group");

				String Symbol = new String();
				String Symbol0 = new String();

				for (int i = 0; i < beat_groupL.getLength(); i++) {
					Node beat_group = beat_groupL.item(i);
					Node next = beat_group;

					Node pre = null;
					Symbol = "";
					Symbol0 = "";
					String word_first = "";
					String word_last = "";
					int num_note = 0;

					/////////////////////// find next node in beat_group ///////////////// 
					for (int j = 0; j < 1000; j++) {
						pre = next;

						next = NextSymbol(next, "beat-group");
						if (next == null) {
							if (pre.getNodeName().equals("word-full")) {
								word_last = "true";
							}
							break;
						}
						if (next.getNodeName().equals("word-full")) {
							if (j != 0) {
								int leng = Symbol.length();
								int leng0 = Symbol0.length();
								// Before a word-full the trailing blank becomes the word end code.
								// "...8080" becomes "...0280" at the same length, "...80" becomes
								// "...0280" two characters longer, and otherwise "0280" is
								// appended. Symbol0 changes the same way only when it has the same
								// ending.
								if (leng > 4 && Symbol.subSequence(leng - 4, leng).equals("8080")) { //last is '8080'
									Symbol = Symbol.substring(0, leng - 4) + "0280";
									if (leng0 > 4 && Symbol0.subSequence(leng0 - 4, leng0).equals("8080")) {
										Symbol0 = Symbol0.substring(0, leng0 - 4) + "0280";
									}
								} else if (leng > 2 && Symbol.subSequence(leng - 2, leng).equals("80")) {
									Symbol = Symbol.substring(0, leng - 2) + "0280"; //1 character is increased
									if (leng0 > 2 && Symbol0.subSequence(leng0 - 2, leng0).equals("80")) {
										Symbol0 = Symbol0.substring(0, leng0 - 2) + "0280";
									}
								} else {
									Symbol = Symbol + "0280";
									Symbol0 = Symbol0 + "0280";
								}
							} else {
								word_first = "true";
							}
						}

						// Symbol0 takes _b-code0 from each node up to and including the first note
						// or chord without a rest, and _b-code after that. Symbol always takes
						// _b-code.
						if (num_note == 0) {  //until the first note
							Symbol0 = Symbol0 + ((Element) next).getAttribute("_b-code0");
							if (CheckNote(next)) {
								num_note++;
							}
						} else {
							Symbol0 = Symbol0 + ((Element) next).getAttribute("_b-code");
						}
						Symbol = Symbol + ((Element) next).getAttribute("_b-code");

					}//-----------------------next node ---------

					// A group whose code is longer than 1.4 * (page_width - 5) characters keeps
					// its children's codes, so the width pass can break inside it. With page_width
					// 32 the limit is 37.8.
					if (Symbol.length() > (parameter.page_width - 5) * 1.4) {
						continue;
					}

					((Element) beat_group).setAttribute("_b-code", Symbol);  //store Symbol value in attribute "_b-code".

					//Furthermore the value of Symbol0 into attribute "_b-code0"
					((Element) beat_group).setAttribute("_b-code0", Symbol0);

					if (!word_first.equals("")) {
						((Element) beat_group).setAttribute("word-first", "true");
					}
					if (!word_last.equals("")) {
						((Element) beat_group).setAttribute("word-last", "true");
					}

					// the _b-code attributes inside the beat-group are deleted. 
					next = beat_group;
					for (int j = 0; j < 1000; j++) {
						next = NextSymbol(next, "beat-group");
						if (next == null) {
							break;
						}
						((Element) next).removeAttribute("_b-code0");
						((Element) next).removeAttribute("_b-code");

					}
				}

				//Collect the codes of each attribute.
				NodeList attL = ((Element) measure).getElementsByTagName("attribute");
				for (int i = 0; i < attL.getLength(); i++) {
					Node att = attL.item(i);

					Node next = att;
					// The attribute's own code comes first, then its descendants' codes. In
					// Symbol0 only the first following node contributes _b-code0.
					Symbol = ((Element) att).getAttribute("_b-code");
					Symbol0 = Symbol;
					for (int j = 0; j < 100; j++) {
						next = NextSymbol(next, "attribute");
						if (next == null) {
							break;
						}
						if (j == 0) {
							Symbol0 = Symbol0 + ((Element) next).getAttribute("_b-code0");
						} else {
							Symbol0 = Symbol0 + ((Element) next).getAttribute("_b-code");
						}
						Symbol = Symbol + ((Element) next).getAttribute("_b-code");
					}
					Node key = selectCNode(att, "key", null);
					Node time = selectCNode(att, "time", null);
					// A key or time child adds a trailing "80".
					if (key == null && time == null) {
						((Element) att).setAttribute("_b-code", Symbol);
						((Element) att).setAttribute("_b-code0", Symbol0);
					} else {
						((Element) att).setAttribute("_b-code", Symbol + "80");
						((Element) att).setAttribute("_b-code0", Symbol0 + "80");
					}

					// the _b-code attributes inside the attribute are deleted.
					next = att;
					for (int j = 0; j < 100; j++) {
						next = NextSymbol(next, "attribute");
						if (next == null) {
							break;
						}
						((Element) next).removeAttribute("_b-code0");
						((Element) next).removeAttribute("_b-code");
					}
				}
			}
		}
	}

	/////////
	///////// Is the node actually sound? function  
	////////
	private boolean CheckNote(Node node) {
		// True for a note or chord element that contains no rest element.
		NodeList notes = ((Element) node).getElementsByTagName("rest");//Find rest
		if (notes.getLength() != 0) { //When there is a rest, return false
			return false;
		}
		if (node.getNodeName().equals("note")) { //Return true for note
			return true;
		}
		if (node.getNodeName().equals("chord")) {//Return true for chord
			return true;
		}
		return false;
	}

	/////////
	///////// XML tag search function
	////////
	public Node selectCNode(Node n, String word, Node nu) { // n: node, word: search word, nu: returned when not found
		// Checks direct children only, returns the first match and returns nu when none matches.
		NodeList nl = n.getChildNodes(); //Get a list of child nodes
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals(word)) {
				return nl.item(e);
			}
		}
		return nu; // Return nu instead of returning null;
	}

	/////////
	///////// Divide forward nodes over two beats function
	////////
	public void DivideForwardOnBeat(Document xmldoc, exec_paramter parameter) {

		// Splits each forward in a melody at beat boundaries and stamps each measure's div
		// attribute with the current beat length. Returns at once when the document has no time
		// element.
		NodeList AttL = xmldoc.getElementsByTagName("time");
		if (AttL.getLength() == 0) {
			return;
		}
		Node node = AttL.item(0);
		CheckBeatDivision(node);

		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList MeasureL = ((Element) parts.item(pp)).getElementsByTagName("measure");
			// A whole note in divisions is 4 times the quarter-note divisions. Measures before any
			// divisions element use 4000.
			int whole_divs = 4 * 1000;

			for (int mm = 0; mm < MeasureL.getLength(); mm++) {
				Node measure = MeasureL.item(mm);

				NodeList atts = ((Element) measure).getElementsByTagName("divisions");
				if (atts.getLength() != 0) {
					whole_divs = 4 * Integer.parseInt(atts.item(0).getFirstChild().getNodeValue());
				}

				AttL = ((Element) measure).getElementsByTagName("time"); //When there is a "time" tag in the measure, "div" is set based on it
				if (AttL.getLength() != 0) {
					node = AttL.item(0);
					CheckBeatDivision(node);
				}
				((Element) measure).setAttribute("div", String.valueOf(post_div));

				NodeList melodyL = ((Element) measure).getElementsByTagName("melody");
				for (int i = 0; i < melodyL.getLength(); i++) {
					Node melody = melodyL.item(i);
					// divf is the div attribute of the melody's grandparent, the measure stamped
					// just above.
					int divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));

					NodeList nodeL = melody.getChildNodes();
					for (int j = 0; j < nodeL.getLength(); j++) {
						node = nodeL.item(j);
						if (node.getNodeName().equals("#text")) {
							continue;
						}

						int dstart = Integer.parseInt(((Element) node).getAttribute("_d-start"));
						int dend = Integer.parseInt(((Element) node).getAttribute("_d-end"));

						if (node.getNodeName().equals("forward")) {
							// Forwards that start and end on beats stay whole unless they are
							// longer than a whole note, and forwards inside one beat stay whole.
							if (dstart % divf == 0 && dend % divf == 0 && dend - dstart <= whole_divs) //Exclude if node on beats.
								continue;
							if (dstart / divf == (dend - 1) / divf && dend - dstart <= whole_divs) //Exclude if node is within a beat.
								continue;

							// Example with divf 480 and a forward from 240 to 1200. Because 240 is
							// off the beat, the first piece ends at 480 and is 240 long. The clone
							// is inserted before the node in the live child list, so the loop
							// meets the shortened original (480 to 1200) again and splits it at
							// 960. That leaves 960 to 1200 inside one beat. A forward on the beat
							// but longer than a whole note loses one beat per pass.
							int t_dend = (dend / divf) * divf;
							if (dstart % divf != 0) {
								t_dend = ((dstart / divf) + 1) * divf;
							} else if (dend - dstart > whole_divs) {
								t_dend = dstart + divf;
							}

							Node dur = GetFirstNodeByName(node, "duration");
							int total_dur = Integer.parseInt(dur.getFirstChild().getNodeValue());
							// The second piece is total minus the first piece, so the two pieces
							// always add up to the original duration text.
							int dur_1st = t_dend - dstart;
							int dur_2nd = total_dur - dur_1st;

							//create forward node .
							Node inserted_node = node.cloneNode(true);  // Clone forward node
							Node duration = GetFirstNodeByName(inserted_node, "duration");	//Reset duration of that newly made node
							duration.getFirstChild().setNodeValue(String.valueOf(dur_1st));

							((Element) inserted_node).setAttribute("_d-end", String.valueOf(t_dend));//Reset _d-end of newly created node;
							node.getParentNode().insertBefore(inserted_node, node);

							((Element) node).setAttribute("_d-start", String.valueOf(t_dend));//Reset _d-start of original node;
							dur.getFirstChild().setNodeValue(String.valueOf(dur_2nd));

						}

					}
				}
			}
		}
	}

	/**
	 * Variant without the whole-note limit: forwards starting and ending on beats are never split,
	 * whatever their length.
	 */
	public void DivideForwardOnBeat_Org(Document xmldoc, exec_paramter parameter) {

		NodeList AttL = xmldoc.getElementsByTagName("time");
		if (AttL.getLength() == 0) {
			return;
		}
		Node node = AttL.item(0);
		CheckBeatDivision(node);

		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList MeasureL = ((Element) parts.item(pp)).getElementsByTagName("measure");

			for (int mm = 0; mm < MeasureL.getLength(); mm++) {
				Node measure = MeasureL.item(mm);

				AttL = ((Element) measure).getElementsByTagName("time");
				if (AttL.getLength() != 0) {
					node = AttL.item(0);
					CheckBeatDivision(node);
				}
				((Element) measure).setAttribute("div", String.valueOf(post_div));

				NodeList melodyL = ((Element) measure).getElementsByTagName("melody");
				for (int i = 0; i < melodyL.getLength(); i++) {
					Node melody = melodyL.item(i);
					int divf = Integer.parseInt(((Element) melody.getParentNode().getParentNode()).getAttribute("div"));

					NodeList nodeL = melody.getChildNodes();
					for (int j = 0; j < nodeL.getLength(); j++) {
						node = nodeL.item(j);
						if (node.getNodeName().equals("#text")) {
							continue;
						}

						int dstart = Integer.parseInt(((Element) node).getAttribute("_d-start"));
						int dend = Integer.parseInt(((Element) node).getAttribute("_d-end"));

						if (node.getNodeName().equals("forward")) {
							if (dstart % divf == 0 && dend % divf == 0) //Exclude if node on beats.
								continue;
							if (dstart / divf == (dend - 1) / divf) //Exclude if node is within a beat.
								continue;

							int t_dend = (dend / divf) * divf;
							if (dstart % divf != 0) {
								t_dend = ((dstart / divf) + 1) * divf;
							}

							Node dur = GetFirstNodeByName(node, "duration");
							int total_dur = Integer.parseInt(dur.getFirstChild().getNodeValue());
							int dur_1st = t_dend - dstart;
							int dur_2nd = total_dur - dur_1st;

							Node inserted_node = node.cloneNode(true);
							Node duration = GetFirstNodeByName(inserted_node, "duration");
							duration.getFirstChild().setNodeValue(String.valueOf(dur_1st));

							((Element) inserted_node).setAttribute("_d-end", String.valueOf(t_dend));
							node.getParentNode().insertBefore(inserted_node, node);

							((Element) node).setAttribute("_d-start", String.valueOf(t_dend));
							dur.getFirstChild().setNodeValue(String.valueOf(dur_2nd));
						}
					}
				}
			}
		}
	}

	/**
	 * beats, beat_type and div are fields that keep their last values (initially 4, 4 and 1). A
	 * time node without beats, beat-type or a divisions element under its parent reuses the
	 * previous ones.
	 */
	public void CheckBeatDivision(Node node) {
		// execute only when node is time node
		if (node == null) {
			return;
		}
		if (node.getNodeName().equals("time") == false) {
			return;
		}

		NodeList beatL = ((Element) node).getElementsByTagName("beats");
		NodeList beattypeL = ((Element) node).getElementsByTagName("beat-type");
		NodeList divL = ((Element) node.getParentNode()).getElementsByTagName("divisions");

		if (beatL.getLength() != 0) {
			beats = Integer.parseInt(((Element) beatL.item(0)).getAttribute("number"));
		}
		if (beattypeL.getLength() != 0) {
			beat_type = Integer.parseInt(((Element) beattypeL.item(0)).getAttribute("number"));
		}
		if (divL.getLength() != 0) {
			div = Integer.parseInt(divL.item(0).getFirstChild().getNodeValue());
		}

		// Beat length in divisions. With div 480, 4/4 gives 4*480/4 = 480. In 6/8 the beats count
		// is divisible by 3 and is not 3, so the compound value 12*480/8 = 720 is used. In 3/8 the
		// plain value 4*480/8 = 240 stays. For 3 beats or beat_type 8, the compound value replaces
		// the plain one only when the plain one rounds to 0; for example, div 1 in 3/8 gives 12/8
		// = 1.
		post_div = (4 * div) / beat_type;
		int post_div_3 = (12 * div) / beat_type;
		if ((beats == 3) || (beat_type == 8)) {
			if (post_div == 0) {
				post_div = post_div_3;
			}
		}
		if (beats != 3) {
			if (beats % 3 == 0) {
				post_div = post_div_3;
			}
		}
	}

	//////////////////// Function to organize measures by line  ////////////////////
	public void ReconstructMeasuresInLine(Document xmldoc, exec_paramter parameter) {
		// Merges the measures of each line into the line's first measure. Later measure_duration
		// elements go before the first righthand, and righthands go before the first lefthand.
		// Lefthands go to the end, so all right hands precede all left hands. number_end records
		// the last measure merged. Each emptied measure is removed, and i-- follows the shrinking
		// live list.
		if (parameter.num_measure_per_line == 1) {//No need to reorganize because it is measure by measure
			return;
		}

		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for (int i0 = 0; i0 < PartsList.getLength(); i0++) {

			Node part = PartsList.item(i0);

			int count = 0;  //Variables to count measures up
			int id = 0;     //variables for NumMeasureLines

			NodeList measures = ((Element) part).getElementsByTagName("measure");

			Node dest_right = null;   //Move destination for righthand
			Node dest_left = null;    //Move destination for lefthand
			Node dest_measure = null; //Destination measure

			int num_measure_par_line = parameter.num_measure_per_line;

			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);

				// Value 100 means explicit line starts. A line begins at the measure numbered one
				// past the current entry, so entry 4 starts a line at measure 5. The first measure
				// always starts a line without using an entry, and after the last entry lines hold
				// 5 measures.
				if (num_measure_par_line == 100) {// line lengths given by NumMeasureLines
					System.out.println("==== mes_number = " + ((Element) measure).getAttribute("number") + ", para = " + parameter.NumMeasureLines[id]);
					if (count == 0 || Integer.parseInt(((Element) measure).getAttribute("number")) - 1 == parameter.NumMeasureLines[id]) {

						if (count != 0) {
							id++;
						}

						dest_measure = measure;
						dest_right = GetFirstNodeByName(measure, "righthand");
						dest_left = GetFirstNodeByName(measure, "lefthand");

						count = 1;

						if (id == parameter.NumMeasureLines.length) {
							num_measure_par_line = 5;        //The number of subsequent measure lines = 5
						}
						continue;
					}
				} else if (((Element) measure).getAttribute("restart").equals("true") || count % num_measure_par_line == 0) {

					dest_measure = measure;
					dest_right = GetFirstNodeByName(measure, "righthand");
					dest_left = GetFirstNodeByName(measure, "lefthand");
					count = 1;
					continue;
				}

				//Move nodes of other measures.

				Node measure_dur = GetFirstNodeByName(measure, "measure_duration");
				Node righthand = GetFirstNodeByName(measure, "righthand");
				Node lefthand = GetFirstNodeByName(measure, "lefthand");

				if (measure_dur != null) {
					measure_dur.getParentNode().removeChild(measure_dur);
					dest_right.getParentNode().insertBefore(measure_dur, dest_right);
				}
				if (righthand != null) {
					righthand.getParentNode().removeChild(righthand);
					dest_measure.insertBefore(righthand, dest_left);
				}
				if (lefthand != null) {
					lefthand.getParentNode().removeChild(lefthand);
					dest_measure.appendChild(lefthand);
				}

				// Set the last measure number
				String measure_num = ((Element) measure).getAttribute("number");
				((Element) dest_measure).setAttribute("number_end", measure_num);

				count++;
				measure.getParentNode().removeChild(measure);
				i--;

			}
		}

	}

	/**
	 * Searches all descendants and returns the first in document order, or null.
	 */
	public Node GetFirstNodeByName(Node node, String name) {
		NodeList nodelist = ((Element) node).getElementsByTagName(name);
		if (nodelist.getLength() == 0) {
			return null;
		}
		Node f_node = nodelist.item(0);
		return f_node;
	}

	/// CR nodes with _b-code "81" are inserted around parts and measures,
	/// then the line width is checked.
	public void SetNewline_Multi2Part(Document xmldoc, exec_paramter parameter) {

		// Inserts CR elements with code "81" before the first measure of each part, at the end of
		// each measure, and before the lefthand of measures with no dummy hand. With
		// multipart_selection 0, parts after the first get two more before their first attribute.
		NodeList parts = xmldoc.getElementsByTagName("part");

		for (int i0 = 0; i0 < parts.getLength(); i0++) {

			if (i0 != 0) {
				if (parameter.multipart_selection == 0) {
					NodeList attrs = ((Element) parts.item(i0)).getElementsByTagName("attribute");

					if (attrs.getLength() != 0) { //attribute exists

						Node att = attrs.item(0);    //Get it if there is attribute

						Node CRb = xmldoc.createElement("CR");    //string "81"
						((Element) (CRb)).setAttribute("_b-code", "81");
						att.getParentNode().insertBefore(CRb, att); //"81" is put ahead of attribute

						//Add a second "81"
						CRb = xmldoc.createElement("CR");
						((Element) (CRb)).setAttribute("_b-code", "81");
						att.getParentNode().insertBefore(CRb, att); //"81" is put ahead of attribute
					}
				}
			}

			NodeList measures = ((Element) parts.item(i0)).getElementsByTagName("measure");

			Node CRa = xmldoc.createElement("CR"); //Create node CR (internal string "81")
			((Element) CRa).setAttribute("_b-code", "81");
			Node f_measure = measures.item(0); //Get the first measure.
			f_measure.getParentNode().insertBefore(CRa, f_measure); //Let the string "81" be placed before the first measure.

			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);//Get the measures one by one.
				NodeList nodes = ((Element) measure).getChildNodes();//Get a list of children of the measures.

				Node CR = xmldoc.createElement("CR");//Create node CR (internal string "81")
				((Element) CR).setAttribute("_b-code", "81");
				measure.appendChild(CR);//Append the string "81" as the last child of the measure.

				boolean dum = false;//Judgment of whether it is dummy
				int i_left = 0;

				// The scan stops at the first lefthand. A dummy righthand before it also
				// suppresses the CR, and with no lefthand i_left stays 0, so the CR goes before
				// the first child.
				for (int j = 0; j < nodes.getLength(); j++) { //Loop by the number of children of the node
					Node node2 = nodes.item(j);
					String n_name = node2.getNodeName();
					if (n_name.equals("#text")) {
						continue;//skip #text
					}
					if (n_name.equals("righthand")) { //righthand event     
						if (((Element) node2).getAttribute("type").equals("dummy")) {
							dum = true;
						}

					}
					if (n_name.equals("lefthand")) { //lefthand event      
						i_left = j;
						if (((Element) node2).getAttribute("type").equals("dummy")) {
							dum = true;
						}
						break;
					}

				}

				//When no hand is dummy, add '81' in front of the lefthand.
				if (!dum) {
					Node CR1 = xmldoc.createElement("CR");
					((Element) CR1).setAttribute("_b-code", "81");
					Node node2 = nodes.item(i_left);
					measure.insertBefore(CR1, node2);
				}
			}
		}

		// remove whole parts except one part, when specified
		if ((parameter.multipart_selection == 0) && (parameter.partnumber_selection != 0)) {

			// partnumber_selection is 1-based.
			int r = parameter.partnumber_selection - 1;

			//Let parts[r] be parts[0]
			if (r != 0) {
				Node part1 = parts.item(r);
				Node part0 = parts.item(0);
				part1.getParentNode().removeChild(part1);
				part0.getParentNode().insertBefore(part1, part0);
			}
			//remove parts[1] --end
			for (int i = 1; i < parts.getLength(); i++) {
				Node part = parts.item(i);
				part.getParentNode().removeChild(part);
				i--;
			}
			//Remove the first two child nodes of parts[0]
			if (r != 0) {
				// Relies on the two CR nodes inserted before this part's first attribute being its
				// first two children.
				Node part = parts.item(0);
				for (int i = 0; i < 2; i++) {

					Node CR = part.getFirstChild();
					while (CR.getNodeName().equals("#text")) {
						CR = CR.getNextSibling();
					}

					CR.getParentNode().removeChild(CR);  //Remove it from children
				}
			}
		}

		//Check the line width
		CheckAndSetLineLength(xmldoc, parameter);
	}

	/**
	 * Resets the running width and the walk flag, then makes one pass over the whole score from
	 * the braille-score root.
	 */
	private void CheckAndSetLineLength(Document xmldoc, exec_paramter parameter) {
		/// _b-code of part, attribute, measure, etc. is scanned and the width is checked. 
		///  If width exceeds a limit, a CR code is added at the breaking position.
		char_length = 0;
		first = false;
		NodeList nodes = xmldoc.getElementsByTagName("braille-score");
		Node firstnode = nodes.item(0);

		CheckAndSetLineLength_v2(xmldoc, firstnode, parameter);
	}

	private Node NextSymbolAll(Node node) { // return the next node that has _b-code
		if (node == null) {
			first = false;
			return null;
		}

		Node next = NextSymbolAll0(node);

		if (next == null) {
			first = false;
			return null;
		}

		//////////////////////////////////////////////////////////
		do {
			String nodename = next.getNodeName();
			if ((nodename.equals("#text") == false) && ((Element) next).hasAttribute("_b-code")) { //attribute exists
				return next;
			} else {
				next = NextSymbolAll0(next);
				if (next == null) {
					break;
				}
			}
		} while (true);

		first = false;
		return null;

	}

	/**
	 * Same stepping as NextSymbol0, bounded by the braille-score root; used for the whole-score
	 * width pass.
	 */
	private Node NextSymbolAll0(Node node) { // return the next node in document order
		String nodename = node.getNodeName();
		if (nodename.equals("time")) {
			CheckBeatDivision(node);
		}
		int post_beat = post_div;

		if (nodename.equals("braille-score")) {
			if (first == true) {
				return null;
			} else {
				first = true;
			}
		}

		if (nodename.equals("#text") == true || nodename.equals("note") == true || nodename.equals("chord") == true || nodename.equals("CR") == true) {

			//Look for the node next to the current node at the same level (hierarchy of xml).
			Node next = node.getNextSibling();

			if (next != null) {
				return next;
			} else {
				for (int i = 0; i < 20; i++) { //Going back the hierarchy (limited to 20)
					node = node.getParentNode();
					if (node.getNodeName().equals("braille-score")) {
						return null; //until the end
					}
					next = node.getNextSibling();
					if (next != null) {
						return next; //node returned when next node is found
					}
				}
			}
		}

		//Search for the first child of the current node.
		Node next = node.getFirstChild();
		if (next != null) {
			return next; //node returned when next node is found
		}
		next = node.getNextSibling();
		if (next != null) {
			return next; //node returned when next node is found
		}
		for (int i = 0; i < 20; i++) {
			//Going back the hierarchy with "getParentNode" (limited to 20)
			node = node.getParentNode();
			if (node.getNodeName().equals("braille-score")) {
				return null; //until the end
			}
			next = node.getNextSibling();
			if (next != null) {
				return next; //node returned when next node is found
			}
		}
		System.out.println("############# traverse error in NextSymbol(Node node) ###########"
		);
		return null; // no node is found
	}

	/**
	 * The node whose name is in post_node.
	 */
	private Node PostNode = null;
	private boolean first = false;
	private static final String cr5 = "0281";// line break code with a leading 02
	private static final String cr_no5 = "81";

	/**
	 * Returns the next node that carries a _b-code attribute, or null once the walk leaves the
	 * node_name element it started in. The flag first is cleared only when null is returned. Each
	 * walk must therefore run until null before another walk starts from a node_name element; a
	 * walk cut short by a caller's loop limit leaves the flag set.
	 */
	public Node NextSymbol(Node node, String node_name) { // node_name - indicate the limit of search 
		// returns the next node with _b-code
		if (node == null) {
			first = false;
			return null;
		}

		Node next = NextSymbol0(node, node_name);

		if (next == null) {
			first = false;
			return null;
		}

		//////////////////////////////////////////////////////////
		do {
			String nodename = next.getNodeName();
			if ((nodename.equals("#text") == false) && ((Element) next).hasAttribute("_b-code")) { //attribute exists
				return next;
			} else {
				next = NextSymbol0(next, node_name);
				if (next == null) {
					break;
				}
			}
		} while (true);

		first = false;
		return null;

	}

	/**
	 * Steps one node in document order but never descends into #text, note, chord or CR, so
	 * nothing inside a note or chord is ever visited. The walk ends on its second arrival at a
	 * node named node_name. The shared flag first is set on the first arrival, and the second
	 * arrival returns null. Climbing is limited to 20 parent levels.
	 */
	private Node NextSymbol0(Node node, String node_name) { // return the next node within node_name
		String nodename = node.getNodeName();
		// Walking past a time element updates beats, beat_type, div and post_div, so these fields
		// follow the walk position.
		if (nodename.equals("time")) {
			CheckBeatDivision(node);
		}
		int post_beat = post_div;

		if (nodename.equals(node_name)) {
			if (first == true) {
				return null;
			} else {
				first = true;
			}
		}

		if ((nodename.equals("#text") == true) || (nodename.equals("note") == true) || (nodename.equals("chord") == true) || (nodename.equals("CR")
				== true)) {

			//Look for the node next to the current node at the same level (hierarchy of xml).
			Node next = node.getNextSibling();

			if (next != null) {
				return next;
			} else {
				for (int i = 0; i < 20; i++) { //Going back the hierarchy (limited to 20)
					node = node.getParentNode();
					if (node.getNodeName().equals(node_name)) {

						return null; //until the end
					}
					next = node.getNextSibling();
					if (next != null) {
						return next; //node returned when next node is found
					}
				}
			}
		}

		//Search for the first child of the current node.
		Node next = node.getFirstChild();
		if (next != null) {
			return next; //node returned when next node is found
		}
		next = node.getNextSibling();
		if (next != null) {
			return next; //node returned when next node is found
		}
		for (int i = 0; i < 20; i++) {
			//Going back the hierarchy with " getParentNode" (limited to 20)
			node = node.getParentNode();
			if (node.getNodeName().equals(node_name)) {
				return null; //until the end
			}
			next = node.getNextSibling();
			if (next != null) {
				return next; //node returned when next node is found
			}
		}
		return null; //no node is found
	}

	private int num_page = 1;

	/**
	 * Walks every coded node in document order. char_length is the current line width in code
	 * characters, checked against 2 * page_width, so two characters make one cell. The pass
	 * inserts CR breaks with indents, page headers and word end codes.
	 */
	private void CheckAndSetLineLength_v2(Document xmldoc, Node s_node, exec_paramter parameter) {
		int page_width_ = parameter.page_width;
		boolean node_after_cr = false; // added for not breaking after CR
		boolean node_after_cr0 = false; // added for not breaking after CR

		Node node = NextSymbolAll(s_node);
		PageAndLineNumber PH = new PageAndLineNumber();

		if (parameter.multipart_selection == 1 || parameter.multipart_selection == 3) {
			// page_width_ is used only for wrapping titles.
			page_width_ = parameter.page_width + 5;
			PH.PageHeaderSW(false);
		}

		int num_line = 1;
		this.num_page = 1;
		int Post_num_line = 1;
		Node PostCR = null;
		int space = 0;
		String S_space = "";
		PH.SetPageNumber(xmldoc, node, num_page, parameter);
		num_page++;

		/////////////////////////////////////////////////////////////////////////////////
		int next_width = 0;
		boolean word_last = false;
		boolean word_first = false;
		boolean node1st_in_part = false; // first node in part for multipart_selection == 2 
		// Bounded to one million nodes.
		for (int k = 0; k < 1000000; k++) {
			if (node == null) {
				return;
			}
			String nodename = node.getNodeName();
			//////////////////////////////////////////////////////////////////

			if (nodename.equals("#text")) {
				node = NextSymbolAll(node);
				continue;
			} else {
				// Before a word-full that does not directly follow a hand or CR, the previous node
				// gets "0280" unless it already ends with "80". It is also marked continue=end so
				// the code can be taken back if a break falls here. The width grows by 4
				// characters.
				if (!post_node.equals("righthand") && !post_node.equals("lefthand") && !post_node.equals("CR") && node.getNodeName().equals("word-full")) {
					String psym = ((Element) PostNode).getAttribute("_b-code");

					if (psym.length() > 1 && psym.substring(psym.length() - 2).equals("80") != true) {
						((Element) PostNode).setAttribute("_b-code", psym + "0280");

						((Element) PostNode).setAttribute("continue", "end");

						String word = ((Element) node).getAttribute("_b-code");// checking the head two symbols

						// The word's first two characters are dropped only when they are not "66"
						// and s66 is "first".
						if (word.length() > 1 && word.substring(0, 2).equals("66") != true && ((Element) node).getAttribute("s66").equals("first")) {
							((Element) node).setAttribute("_b-code", word.substring(2));//head two symbols are removed.
						}

						char_length += 4;
					}
				}

				////////////////////////////////////////////////////////
				//first attribute of a part other than P1
				if (parameter.multipart_selection == 2 && nodename.equals("attribute") && node.getParentNode().getNodeName().equals("part")) {
					Node part = node.getParentNode(); //part of attribute

					if (((Element) part).getAttribute("id").equals("P1") != true) {
						node1st_in_part = true;
						num_line = parameter.page_length; //force a new page
					}
				}

				if (nodename.equals("righthand")
						|| nodename.equals("lefthand")
				) {
					// The indent width starts as the first righthand code length in measure number
					// 1 and rises to the longest hand code seen since. S_space repeats "80"
					// space/2 times, so a 4-character hand code gives "8080". With dan 1 or -1, a
					// 2-character hand code gets one extra "80".
					if (((Element) node.getParentNode()).getAttribute("number").equals("1")) {
						NodeList mesL = ((Element) node.getParentNode()).getElementsByTagName("righthand");
						space = ((Element) mesL.item(0)).getAttribute("_b-code").length();

					}
					String sym_string = ((Element) node).getAttribute("_b-code");
					int sym_len = sym_string.length();
					if (space < sym_len) {
						space = sym_len;
					}
					S_space = "";

					for (int i = 0; i < space / 2; i++) {
						S_space = S_space + "80";

					}

					if (parameter.dan == 1 || parameter.dan == -1) {
						if (space == 2) {
							S_space = S_space + "80"; //length 1 code ex. 66
						}
					}
					// A single-symbol hand code at the start of a line is dropped.
					if (post_node.equals("CR") && sym_string.length() == 2) { //hand code of a single symbol at the head of line
						((Element) node).setAttribute("_b-code", "");
						char_length = 0;
					}
					node_after_cr0 = true; // add space
				}

				if (nodename.equals("CR") || node1st_in_part) {

					node_after_cr0 = true; // don't add space
					char_length = 0; // space
					next_width = 0;

					//part find
					Node tnode = node;
					for (int jjj = 0; jjj < 12; jjj++) {

						if (tnode.getNodeName().equals("part")) {
							break;
						}
						tnode = tnode.getParentNode();
					}

					tnode = node;
					for (int jjj = 0; jjj < 4; jjj++) {
						if (tnode.getNodeName().equals("braille-score") || tnode.getNodeName().equals("measure")) {
							break;
						}
						tnode = tnode.getParentNode();
					}

					//insert a page header when the page is full
					if (PostCR != null && num_line > parameter.page_length - 1 && (parameter.multipart_selection == 2 || parameter.multipart_selection == 0)) {

						Node PHN = xmldoc.createElement("page-header");

						Node n_node = PostCR.getNextSibling();
						//next sibling maybe "#text"
						if (n_node != null) {
							n_node.getParentNode().insertBefore(PHN, n_node);
						} else {
							PostCR.getParentNode().appendChild(PHN);
						}
						String line = PH.SetPageHeader(PHN, this.num_page, parameter);

						for (int j = 1; j < parameter.page_length - Post_num_line; j++) {//fill the rest of the page
							line = "81" + line;
						}

						((Element) PHN).setAttribute("_b-code", line);
						this.num_page++;
						// Lines after the previous CR carry over to the new page.
						num_line = num_line - Post_num_line;
						if (node1st_in_part == true) //for multi part 2
							num_line = 0;
						node1st_in_part = false;
					}
					PostCR = node;
					Post_num_line = num_line;
					num_line++;
					if (((Element) node).hasAttribute("_b-code")) { //attribute exists			
						post_node = node.getNodeName();
						PostNode = node;
					}

					node = NextSymbolAll(node);
					continue;
				}

				/////////////////////////////////////////////////////////////////////////////////////////////////////////
				//
				//			**************************	_b-code and break check	*******************************
				//
				///////////////////////////////////////////////////////////////////////////////////////////////////////////

				String sym = ((Element) node).getAttribute("_b-code");
				if (node.getNodeName().equals("title")) {
					String t_sym = "";
					// A title without "81" is cut every 2 * page_width_ - 2 characters, each cut
					// followed by "81" and seven "80" as indent, for at most 15 pieces. A nonempty
					// title counts 2 extra lines. With "81" present, each piece runs through the
					// next "81", and pieces longer than the line are cut the same way.
					int num_l = sym.indexOf(cr_no5);

					if (num_l < 0) {
						if (sym.equals("") != true) {
							num_line = num_line + 2;
						}
						for (int i = 0; i < 15; i++) {
							int num = sym.length();
							if (num <= 2 * page_width_) {

								t_sym = t_sym + sym;
								break;
							} else {
								t_sym = t_sym + sym.substring(0, 2 * page_width_ - 2) + "8180808080808080";
								sym = sym.substring(2 * page_width_ - 2);
								num_line++;
							}
						}
					} else { //title with line breaks
						for (int i = 0; i < 15 && sym.length() >= 1; i++) {
							num_l = sym.indexOf(cr_no5);

							if (num_l < 0) {
								num_l = sym.length() - 2;
							}

							if (num_l > 2 * page_width_) {
								int num = sym.length();
								if (num <= 2 * page_width_) {
									t_sym = t_sym + sym;
									break;
								} else {
									t_sym = t_sym + sym.substring(0, 2 * page_width_ - 2) + "8180808080808080";
									sym = sym.substring(2 * page_width_ - 2);
									num_line++;
								}
							} else {
								t_sym = t_sym + sym.substring(0, num_l + 2);
								sym = sym.substring(num_l + 2);
								num_line++;
							}
						}
					}

					((Element) node).setAttribute("_b-code", t_sym);

					char_length = 0;

					if (((Element) node).hasAttribute("_b-code")) { //attribute exists		 	   
						post_node = node.getNodeName();
						PostNode = node;
					}

					node = NextSymbolAll(node);
					continue;
				}

				String sym0 = ((Element) node).getAttribute("_b-code0");

				next_width = char_length;

				Node next = null;
				if (!nodename.equals("braille-score")) {
					next = NextSymbolAll(node);
				}

				/////////////  head of line: measure repeat flags are removed
				if (post_node.equals("CR")) {//head of line    
					node_after_cr0 = true;

					if ((node.getNodeName().equals("lefthand") || node.getNodeName().equals("righthand"))
							&& parameter.measure_repeat != 3) {//head of measure

						if (((Element) node).hasAttribute("repeat"))
							((Element) node).removeAttribute("repeat");

						NodeList melL = ((Element) node).getElementsByTagName("melody");

						for (int jj = 0; jj < melL.getLength(); jj++) {//melody repeat flag is deleted.
							Node mel = melL.item(jj);
							if (((Element) mel).hasAttribute("repeat") == true) {
								((Element) mel).removeAttribute("repeat");
							}
						}
					}
				}

				//lefthand after a dummy hand
				if (!post_node.equals("righthand") && node.getNodeName().equals("lefthand") && ((Element) PostNode).getAttribute("type").equals("dummy")) {
					// A lefthand after a dummy hand restarts the width from its own _b-code0
					// length.
					next_width = sym0.length();

					if (((Element) node).hasAttribute("repeat") && parameter.measure_repeat != 3) {
						((Element) node).removeAttribute("repeat");

					}

				}

				//////////////////////////////////////////////////////////////////////////////////////////////////////
				//repeat code is added 
				boolean repeat = false; //If repeat exists
				if ((nodename.equals("lefthand") || nodename.equals("righthand") || nodename.equals("melody"))
						&& !((Element) node).getAttribute("repeat").equals("")) {
					String rep = ((Element) node).getAttribute("repeat");

					// With measure_repeat 2 or more, a hand with at least two melodies uses the
					// bare "66" instead of the collected repeat.
					if (parameter.measure_repeat >= 2 && !node.getNodeName().equals("melody") && (!(nodename.equals("lefthand")
							|| nodename.equals("righthand")) || ((Element) node).getElementsByTagName("melody").getLength() >= 2)) {
						rep = "66";
						((Element) node).setAttribute("repeat", rep);
					}

					if (node.getNodeName().equals("melody") || node.getNodeName().equals("beat-group")) {
						//If a buwake element exists
						NodeList buwakeL = ((Element) node).getElementsByTagName("buwake");
						if (buwakeL.getLength() != 0)
							((Element) node).setAttribute("buwake", "true");
					}

					sym = sym + rep;
					// sym0 separates the repeat with "80"; sym does not.
					sym0 = sym0 + "80" + rep;

					((Element) node).setAttribute("_b-code0", sym0);
					((Element) node).setAttribute("_b-code", sym); // line top version
					// The children's codes are already in the repeat, so NextSymbolRepeat skips
					// them.
					repeat = true; //if true, children are skipped
				}

				word_first = false;

				if (((Element) PostNode).hasAttribute("word-first") && post_node.equals("beat-group")) {
					word_first = true;
					next_width = next_width + 4;

				}

				// The node after a word-last beat group gets a leading "80" unless it began a new
				// line.
				if (word_last == true && node_after_cr == false) {
					((Element) PostNode).setAttribute("_b-code", "80" + ((Element) PostNode).getAttribute("_b-code"));
				}
				word_last = false;

				if (((Element) PostNode).hasAttribute("word-last") && post_node.equals("beat-group")) {
					word_last = true;
					next_width = next_width + 4;
				}

				/////////////////////////////////////////////////////////////////////

				next_width = next_width + sym.length();

				node_after_cr = node_after_cr0;

				node_after_cr0 = false;

				if (next_width >= 2 * parameter.page_width) {
					node_after_cr = true;
					Node CR = xmldoc.createElement("CR");
					// A break inside measure content uses "0281", while a node directly under
					// measure, or after an attribute or buwake, uses "81". Either is followed by
					// the indent.
					String cr = cr5 + S_space;        //cr5 is "0281"
					String S_space_2 = S_space;
					if (node.getParentNode().getNodeName().equals("measure")) {//direct child of measure
						cr = cr_no5 + S_space; //  ^81^
					}

					((Element) CR).setAttribute("_b-code", cr);
					((Element) CR).setAttribute("continue", "true");

					//remove the word end code added to the previous node
					if (((Element) PostNode).getAttribute("continue").equals("end")) {
						String spre = ((Element) PostNode).getAttribute("_b-code");
						if (spre.substring(spre.length() - 4).equals("0280")) {
							((Element) PostNode).setAttribute("_b-code", spre.substring(0, spre.length() - 4));
							((Element) PostNode).removeAttribute("continue");
						}
					}

					//Change the output depending on whether the previous node is a hand that is not the first hand.
					if (((post_node.equals("lefthand") || post_node.equals("righthand")) && !firstHand(PostNode))) {
						((Element) CR).setAttribute("_b-code", cr_no5 + S_space_2);
						PostNode.getParentNode().insertBefore(CR, PostNode);
						((Element) PostNode).setAttribute("test", "1");
						String sys = ((Element) PostNode).getAttribute("_b-code");

						if (sys.length() > 3 && sys.substring(0, 2).equals("80")) { // delete leading 80
							((Element) PostNode).setAttribute("_b-code", sys.substring(2, sys.length()));
						}

						char_length = cr_no5.length() + S_space.length() + ((Element) PostNode).getAttribute("_b-code0").length()
								+ ((Element) node).getAttribute("_b-code0").length() - 2;
					} else {

						Node P_node = node.getParentNode();
						if (P_node.getNodeName().equals("forward")) {
							P_node.getParentNode().insertBefore(CR, P_node);
							((Element) P_node).setAttribute("test", "2");
						} else {
							((Element) node).setAttribute("test", "3");

							//line break after attribute or buwake uses ^81^
							if (post_node.equals("attribute") || ((Element) PostNode).getAttribute("buwake").equals("true")) {
								((Element) CR).setAttribute("_b-code", cr_no5 + S_space);
							}

							String sys = ((Element) node).getAttribute("_b-code");
							if (sys.length() > 1 && sys.substring(0, 2).equals("80")) {
								((Element) node).setAttribute("_b-code", sys.substring(2));
							}

							//no CR before a dummy lefthand
							if ((((Element) node).getAttribute("type").equals("dummy") && node.getNodeName().equals("lefthand")) != true) {
								node.getParentNode().insertBefore(CR, node);
							}

						}

						//line length of the new line
						char_length = cr.length() - 2 + ((Element) node).getAttribute("_b-code0").length();
						if (cr.substring(0, 2).equals("02")) {
							char_length = char_length - 2;
						}
					}

					num_line++;

					if (((Element) node).hasAttribute("_b-code")) {
						post_node = node.getNodeName();
						PostNode = node;
					}

					if (repeat == false) { //When there is no repeat
						node = NextSymbolAll(node);
					} else {
						node = NextSymbolRepeat(node);
					}

				} else {
					if (((Element) node).hasAttribute("_b-code")) {
						post_node = node.getNodeName();
						PostNode = node;
					}

					char_length = next_width;
					if (repeat == false) { //When there is no repeat
						node = NextSymbolAll(node);
					} else {
						node = NextSymbolRepeat(node);
					}
				}
			}

		}

	}

	//For measure repeat: skip the children of the node.
	//Find the next non-text node after it.
	private Node NextSymbolRepeat(Node node) {
		// Returns the next non-text sibling, skipping at most 10 text nodes. When there is none,
		// it returns the parent's next non-text sibling, which skips a node's children.
		Node n = node.getNextSibling();

		for (int kk = 0; kk < 10; kk++) {
			if (n != null && n.getNodeName().equals("#text")) {
				n = n.getNextSibling();
			} else {
				break;
			}
		}

		if (n == null) {
			node = node.getParentNode();

			for (int kk = 0; kk < 10; kk++) {
				node = node.getNextSibling();
				String nn = node.getNodeName();

				if ((nn.equals("#text"))) {
					continue;
				}
				return node;
			}
			return node;
		}

		node = n;
		return node;
	}

	// Returns true when PostNode is the first non-dummy hand of its measure.
	private boolean firstHand(Node PostNode) {

		// True when PostNode is the first righthand of its parent, or the first lefthand when that
		// righthand is dummy. A dummy PostNode is never first, and in merged measures "first"
		// means first in the merged measure.
		if (((Element) PostNode).getAttribute("type").equals("dummy")) {
			return false;
		}

		Node measure = PostNode.getParentNode();
		NodeList r_hand = ((Element) measure).getElementsByTagName("righthand");
		if (r_hand.item(0).isSameNode(PostNode)) {
			return true;
		}

		if (((Element) r_hand.item(0)).getAttribute("type").equals("dummy")) {

			NodeList hand = ((Element) measure).getElementsByTagName("lefthand");
			if (hand.item(0).isSameNode(PostNode)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The number the next page header would get, one more than the last page numbered by the width
	 * pass.
	 */
	public int PageLength() {
		return num_page;
	}

	/**
	 * Beat length from the last CheckBeatDivision call.
	 */
	public int getPost_div() {
		return post_div;
	}

}
