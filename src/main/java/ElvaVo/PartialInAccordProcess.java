/*
 * Merges pairs of melodies within one hand of a measure into a single melody whose overlapping
 * stretches become in-accord elements, then splits each in-accord into voice-tagged in-accord
 * elements inside an in-accord-group. PatialInAccord drives the pass: per measure it scores each
 * melody's forward gaps with CheckFeatureOfMelody, takes the highest-scoring melody, and looks for
 * a partner whose element boundaries line up with its forwards using SelectMelody.
 * ReconstructMelody then cuts the measure at the forward boundaries: where the scored melody rests
 * it moves the partner's nodes alone, and where both play it moves both melodies' nodes, separated
 * by marker elements. It can optionally turn two-note in-accords into chords. dur_measure must be
 * set before scoring, and the fields du, max_v, seled and xml carry state from ReconstructMelody
 * into moveChirldNodeToInAccord.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class PartialInAccordProcess {
	private int num_forward = 0;
	/**
	 * max_forward and min_forward hold the longest and shortest forward length of the melody
	 * scored last.
	 */
	private int max_forward = 0;
	private int min_forward  = 0;
	/**
	 * Set from each measure before its melodies are scored; CheckFeatureOfMelody divides by it.
	 */
	private int dur_measure = 0;
	/**
	 * Score threshold, overwritten from the parameter on every call.
	 */
	private int part_inaccord_val = 20;
	private exec_paramter par;

	public void PatialInAccord(Document xmldoc, exec_paramter para) {
		par = para;
		part_inaccord_val = para.PartialInAccord;
		// A setting of 100 turns the whole pass off, so not even existing in-accords are split;
		// values below 3 are raised to 3, which also keeps melodies without forwards (score 0)
		// from ever qualifying.
		if (part_inaccord_val == 100) {
			return;
		}
		if (part_inaccord_val < 3)
			part_inaccord_val = 3;
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);
				dur_measure = Integer.parseInt(measureDur(measure));
				NodeList hands = null;
				// Covers both tree layouts: a single hand element, or righthand and lefthand.
				for (String hand_name : new String[] { "hand", "righthand", "lefthand" }) {
				hands = ((Element) measure).getElementsByTagName(hand_name);
					for (int hh = 0; hh < hands.getLength(); hh++) {
						Node hand = hands.item(hh);
						NodeList melodies = ((Element) hand).getElementsByTagName("melody");
						int m = 0;
						int max_fe = 0;
						int max_voice = 0;
						int num_melody = melodies.getLength();
						// Only a hand holding two or more melodies can be merged.
						if (num_melody >= 2) {
							for (m = 0; m < num_melody; m++) {
								Node melody = melodies.item(m);
								int fe = CheckFeatureOfMelody(melody);
								// The strict comparison keeps the earliest melody on ties; if
								// every score is 0, max_voice stays 0 but the threshold test below
								// rejects it.
								if (max_fe < fe) {
									max_fe = fe;
									max_voice = m;
								}
							}
							if (max_fe >= part_inaccord_val) {
								// 999 marks "none found"; the partner is the qualifying melody
								// nearest in index to the scored one, and the strict comparison
								// lets the lower index win ties.
								int min_v = 999;
								int selected = 0;
								boolean voice_selected = false;
								for (m = 0; m < num_melody; m++) {
									if (m == max_voice)
										continue;
									Node melody = melodies.item(m);
									boolean fe = SelectMelody(melodies.item(max_voice), melody);
									if (fe) {
										if (min_v > Math.abs(max_voice - m)) {
											min_v = Math.abs(max_voice - m);
											selected = m;
										}
									}
								}
								if (min_v != 999) {
									ReconstructMelody(max_voice, selected, melodies, xmldoc);
									// Chord building is optional and runs only after a merge took
									// place.
									if (para.PartialInAccordToChord == 1) {
										ReconstructChordFromPartialInaccord(melodies, xmldoc);
									}
								}
							}
						}
					}
				}
				// Runs for every measure of TorteVo's tree (measure/@_dur), merged or not, splitting
				// each in-accord at its in-accord-b markers. XB_Conv's tree keeps the markers for the
				// braille signs; SIDM_Generation groups them there.
				if (((Element) measure).hasAttribute("_dur")) reconstructPartialInAccord(xmldoc, measure);
			}
		}
	}

	/**
	 * The in-accords are copied into an array first because replacing them changes the live list
	 * returned by getElementsByTagName.
	 */
	private void reconstructPartialInAccord(Document xmldoc, Node measure) {
		NodeList in_accords = ((Element) measure).getElementsByTagName("in-accord");
		Node[] in_accord = new Node[in_accords.getLength()];
		for (int i = 0; i < in_accords.getLength(); i++) {
			in_accord[i] = in_accords.item(i);
		}
		for (int i = 0; i < in_accord.length; i++) {
			Node in_accord_group = (Node) xmldoc.createElement("in-accord-group");
			((Element) in_accord_group).setAttribute("_d-start", ((Element) in_accord[i]).getAttribute("_d-start"));
			((Element) in_accord_group).setAttribute("_d-end", ((Element) in_accord[i]).getAttribute("_d-end"));
			Node in_accord_new = (Node) xmldoc.createElement("in-accord");
			((Element) in_accord_new).setAttribute("_voice", "1");
			in_accord_group.appendChild(in_accord_new);
			// Each moved child leaves the live child list, shifting the next one into index j,
			// hence j--; dev and e markers stay behind and are dropped with the old in-accord,
			// while each in-accord-b opens the next voice.
			NodeList nodes = in_accord[i].getChildNodes();
			for(int j = 0; j < nodes.getLength(); j++) {
				Node node = nodes.item(j);
				if (node.getNodeName().equals("in-accord-dev")) {
					continue;
				} else if (node.getNodeName().equals("in-accord-e")) {
					continue;
				} else if (node.getNodeName().equals("in-accord-b")) {
					// This _voice is provisional, because the pass below rewrites _voice on every
					// in-accord under the measure.
					in_accord_new = (Node) xmldoc.createElement("in-accord");
					((Element) in_accord_new).setAttribute("_voice", String.valueOf(j + 1));
					in_accord_group.appendChild(in_accord_new);
				} else {
					in_accord_new.appendChild(node);
					j--;
				}
			}
			in_accord[i].getParentNode().insertBefore(in_accord_group, in_accord[i]);
			in_accord[i].getParentNode().removeChild(in_accord[i]);
		}
		// The live list now holds the new in-accords inside the groups; each takes the text of the
		// voice element under its first note child that has one, or "1" if none does.
		for (int i = 0; i < in_accords.getLength(); i++) {
			String voice = "1";
			Node in_accord_tmp = in_accords.item(i);
			NodeList children = in_accord_tmp.getChildNodes();
			for(int j = 0; j < children.getLength(); j++) {
				Node node = children.item(j);
				if (node.getNodeName().equals("note")) {
					NodeList voice_list = ((Element)node).getElementsByTagName("voice");
					if (voice_list.getLength() != 0) {
						voice = voice_list.item(0).getTextContent();
						break;
					}
				}
			}
			((Element)in_accord_tmp).setAttribute("_voice", voice);
		}
	}

	/**
	 * Replaces each in-accord holding exactly two notes, neither a rest, whose notes starting
	 * together also end together, with a chord of those notes (c-num 2, c-seq 0 and 1).
	 */
	private void ReconstructChordFromPartialInaccord(NodeList melodies, Document xmldoc) {
		for (int m = 0; m < melodies.getLength(); m++) {
			NodeList in_accords = ((Element)melodies.item(m)).getElementsByTagName("in-accord");
			for (int i = 0; i < in_accords.getLength(); i++) {
				Node in_accord = in_accords.item(i);
				NodeList notes = ((Element)in_accord).getElementsByTagName("note");
				if (notes.getLength() == 2) {
					Node note1 = notes.item(0);
					NodeList rest1s = ((Element)note1).getElementsByTagName("rest");
					if (rest1s.getLength() == 0) {
						String dstart1 = ((Element)note1).getAttribute("_d-start");
						String dend1 = ((Element)note1).getAttribute("_d-end");
						int n = 1;
						// Starts at the second note; n reaching the count means no check broke
						// off, so c-num becomes 2.
						for (n = 1; n < notes.getLength(); n++) {
							Node note = notes.item(n);
							NodeList rests = ((Element)note).getElementsByTagName("rest");
							if (rests.getLength() == 0) {
								String dstart = ((Element)note).getAttribute("_d-start");
								String dend = ((Element)note).getAttribute("_d-end");
								if (dstart.equals(dstart1) && !dend.equals(dend1)) {
									break;
								}
							} else {
								break;
							}
						}
						if (n == notes.getLength()){
							Node chord = (Node) xmldoc.createElement("chord");
							((Element)chord).setAttribute("_d-start", ((Element)in_accord).getAttribute("_d-start"));
							((Element)chord).setAttribute("_d-end", ((Element)in_accord).getAttribute("_d-end"));
							((Element)chord).setAttribute("sequence", ((Element)note1).getAttribute("sequence"));
							((Element)chord).setAttribute("c-num", String.valueOf(n));
							int seq = 0;
							// The descendant list is live and shrinks as each note leaves the
							// in-accord, so n-- keeps reading index 0; c-seq numbers the notes 0
							// and 1 in document order.
							for(n = 0; n < notes.getLength(); n++) {
								Node note = notes.item(n);
								((Element)note).setAttribute("c-seq", String.valueOf(seq++));
								note.getParentNode().removeChild(note);
								chord.appendChild(note);
								n--;
							}
							in_accord.getParentNode().insertBefore(chord, in_accord);
							NodeList other_eles = in_accord.getChildNodes();
							// Remaining children that start where note1 starts go before the
							// chord, and those starting where note1 ends go after it, just before
							// the in-accord; anything else is discarded with the in-accord.
							for (int e = 0; e < other_eles.getLength(); e++) {
								Node other_ele = other_eles.item(e);
								String dstart = ((Element)other_ele).getAttribute("_d-start");
								if (dstart.equals(dstart1)) {
									other_ele.getParentNode().removeChild(other_ele);
									chord.getParentNode().insertBefore(other_ele, chord);
									e--;
								} else if(dstart.equals(dend1)){
									other_ele.getParentNode().removeChild(other_ele);
									in_accord.getParentNode().insertBefore(other_ele, in_accord);
									e--;
								}
							}
							in_accord.getParentNode().removeChild(in_accord);
							// The in-accord list is live, so i-- revisits the index that now holds
							// the next one.
							i--;
						}
					}
				}
			}
		}
	}

	/**
	 * du and max_v, with seled and xml below, are filled at the start of ReconstructMelody and
	 * read by moveChirldNodeToInAccord, so that method's markers depend on being called from
	 * there.
	 */
	private int du = 0;
	private int max_v = 0;
	/**
	 * TorteVo の木は measure の _dur と hand を、XB_Conv の木は measure_duration の _dur と
	 * righthand/lefthand を持つ。
	 */
	private static String measureDur(Node measure) {
		String dur = ((Element) measure).getAttribute("_dur");
		if (dur.equals(""))
			dur = ((Element) ((Element) measure).getElementsByTagName("measure_duration").item(0)).getAttribute("_dur");
		return dur;
	}

	private int seled = 0;
	private Document xml = null;
	private void ReconstructMelody(int max_voice, int selected, NodeList melodies, Document xmldoc) {
		max_v = max_voice;
		seled = selected;
		xml = xmldoc;
		// The melody's grandparent is the measure (melody under hand under measure).
		Node melody_org = melodies.item(max_voice);
		Node melody_sel = melodies.item(selected);
		String dur = measureDur(melody_org.getParentNode().getParentNode());
		du =  Integer.parseInt(dur);
		NodeList forwards = ((Element)melody_org).getElementsByTagName("forward");
		// num_p counts boundaries: one start and one end per forward, plus 0 when the first
		// forward starts later and the measure end when the last forward ends earlier. Example:
		// measure 1920 with one forward 480 to 960 gives 2 + 1 + 1 = 4. At least one forward must
		// exist, which a passing score guarantees.
		int num_f = forwards.getLength();
		int num_p = num_f * 2;
		if(!((Element)forwards.item(0)).getAttribute("_d-start").equals("0")){
			num_p++;
		}
		if(!((Element)forwards.item(num_f - 1)).getAttribute("_d-end").equals(dur)){
			num_p++;
		}
		// Abutting forwards are joined and the later one removed; the live list shrinks, so i--
		// retries the same position, and two boundaries disappear.
		for (int i = 0; i < forwards.getLength()-1; i++){
			Node for_i = forwards.item(i);
			Node for_ip1 = forwards.item(i + 1);
			String ded = ((Element)for_i).getAttribute("_d-end");
			String dst = ((Element)for_ip1).getAttribute("_d-start");
			if (dst.equals(ded)){
				((Element)for_i).setAttribute("_d-end", ((Element)for_ip1).getAttribute("_d-end"));
				for_ip1.getParentNode().removeChild(for_ip1);
				num_p -= 2;
				i--;
			}
		}
		// dev holds boundary times and flg the kind of segment starting there: 1 where the scored
		// melody has a forward, so only the partner sounds, and 2 where both sound. dev[0] is 0
		// with flag 2, overwritten with flag 1 when the first forward starts at 0.
		String[] dev = new String[num_p];
		int[] flg = new int[num_p];
		int p = 0;
		dev[p] = "0";
		flg[p] = 2;
		for(int i = 0; i < forwards.getLength(); i++){
			Node forward = forwards.item(i);
			String ds = ((Element)forward).getAttribute("_d-start");
			if (i == 0) {
				if(!ds.equals("0")){
					p++;
					dev[p] = ds;
					flg[p] = 1;
				} else{
					dev[p] = ds;
					flg[p] = 1;
				}
			}else{
				dev[p] = ds;
				flg[p] = 1;
			}
			p++;
			String de = ((Element)forward).getAttribute("_d-end");
			dev[p] = de;
			flg[p] = 2;
			p++;
		}
		// In the example dev is 0(2), 480(1), 960(2), and p is 3 = num_p - 1, so dev[3] becomes
		// the measure length 1920.
		if(p == num_p - 1){
			dev[p] = dur;
		}
		// Raising the last boundary by one lets the half-open range in moveChildNodeToDst also
		// take elements starting exactly at the measure end; 1920 becomes 1921.
		dev[num_p-1] = String.valueOf(Integer.parseInt(dev[num_p-1]) + 1);
		ReconstructSlurInterVoice rs = new ReconstructSlurInterVoice(xmldoc, par);
		Node dst_melody= (Node) xmldoc.createElement("melody");
		// Segments in the example: 0 to 480 in-accord, 480 to 960 partner only, 960 to 1921
		// in-accord.
		for (int i = 0; i < num_p - 1; i++) {
			if(flg[i] == 1){
				moveChildNodeToDst(dst_melody, melody_sel, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]));
			}else{
				Node dst = (Node) xmldoc.createElement("in-accord");
				moveChirldNodeToInAccord(dst, melody_org, melody_sel, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]));
				dst_melody.appendChild(dst);
				((Element)dst).setAttribute("_d-start", dev[i]);
				// The last in-accord ends at the real measure length, not at the raised boundary.
				if (i == num_p -2) {
					((Element)dst).setAttribute("_d-end", dur);
				} else {
					((Element)dst).setAttribute("_d-end", dev[i+1]);
				}
				rs.ReconstructSlurInterVoice(dst, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]), par);
			}
		}
		// compareTo orders the _voice strings lexicographically, and the smaller string wins.
		String v_max = ((Element)melody_org).getAttribute("_voice");
		String v_sel = ((Element)melody_sel).getAttribute("_voice");
		if (v_sel.compareTo(v_max) < 0) {
			((Element)dst_melody).setAttribute("_voice", v_sel);
		} else {
			((Element)dst_melody).setAttribute("_voice", v_max);
		}
		((Element)dst_melody).setAttribute("_dur", ((Element)melody_org).getAttribute("_dur"));
		// The new melody goes before whichever of the two has the higher index; both originals are
		// removed at the end.
		if (max_voice > selected) {
			melody_org.getParentNode().insertBefore(dst_melody, melody_org);
		} else {
			melody_org.getParentNode().insertBefore(dst_melody, melody_sel);
		}
		NodeList bu1 = ((Element) melody_org).getElementsByTagName("buwake");
		NodeList bu2 = ((Element) melody_sel).getElementsByTagName("buwake");
		// Only when the two melodies hold two buwake between them is the first one under
		// melody_org kept, or the first under melody_sel if melody_org has none.
		if (bu1.getLength() + bu2.getLength() == 2) {
			Node bu = (bu1.getLength() > 0) ? bu1.item(0) : bu2.item(0);
			Node rmed = bu.getParentNode().removeChild(bu);
			dst_melody.appendChild(rmed);
		}
		// repeat and repeat-all carry over only when both melodies hold the same non-empty value.
		String rep = ((Element) melody_org).getAttribute("repeat");
		if (!rep.equals("")) {
			if (((Element) melody_sel).getAttribute("repeat").equals(rep)) {
				((Element)dst_melody).setAttribute("repeat", rep);
			}
		}
		rep = ((Element) melody_org).getAttribute("repeat-all");
		if (!rep.equals("")) {
			if (((Element) melody_sel).getAttribute("repeat-all").equals(rep)) {
				((Element)dst_melody).setAttribute("repeat-all", rep);
			}
		}
		melody_org.getParentNode().removeChild(melody_org);
		melody_sel.getParentNode().removeChild(melody_sel);
	}

	/**
	 * Fills one in-accord: a leading in-accord-dev unless the segment starts at 0, the
	 * lower-indexed melody's nodes, an in-accord-b separator, the other melody's nodes, a trailing
	 * in-accord-dev unless the segment reaches du + 1, then in-accord-e. With du 1920, segment 0
	 * to 480 gets only the trailing dev, and 960 to 1921 only the leading one.
	 */
	private void moveChirldNodeToInAccord(Node dst, Node org1, Node sel, int st, int ed) {
		if (st != 0) {
			Node in_accord = (Node) xml.createElement("in-accord-dev");
			dst.appendChild(in_accord);
		}
		if (max_v < seled) {
			moveChildNodeToDst(dst, org1, st, ed);
			Node in_accord = (Node) xml.createElement("in-accord-b");
			dst.appendChild(in_accord);
			moveChildNodeToDst(dst, sel, st, ed);
		} else {
			moveChildNodeToDst(dst, sel, st, ed);
			Node in_accord = (Node) xml.createElement("in-accord-b");
			dst.appendChild(in_accord);
			moveChildNodeToDst(dst, org1, st, ed);
		}
		if (ed < du + 1) {
			Node in_accord = (Node) xml.createElement("in-accord-dev");
			dst.appendChild(in_accord);
		}
		Node in_accord = (Node) xml.createElement("in-accord-e");
		dst.appendChild(in_accord);
	}

	/**
	 * Moves the zero-length elements sitting exactly at st, scanning from the first child and
	 * stopping at the first element that ends after st; text and buwake nodes are skipped.
	 */
	private void moveChildNodeToDst(Node dst, Node src, int st) {
		NodeList eles = src.getChildNodes();
		for (int i = 0; i < eles.getLength(); i++) {
			Node ele = eles.item(i);
			if (ele.getNodeName().equals("#text") || ele.getNodeName().equals("buwake"))
				continue;
			int st_ele = Integer.parseInt(((Element)ele).getAttribute("_d-start"));
			int ed_ele = Integer.parseInt(((Element)ele).getAttribute("_d-end"));
			if (ed_ele > st)
				break;
			if ((st_ele == st) && (ed_ele == st)) {
				Node rmed = ele.getParentNode().removeChild(ele);
				dst.appendChild(rmed);
				i--;
			}
		}
	}

	/**
	 * Moves each child whose _d-start lies in [st, ed) to dst, in order; children are assumed
	 * sorted by start, since the scan stops at the first start at or beyond ed, and earlier ones
	 * stay. i-- is needed because removal shifts the next child into slot i.
	 */
	private void moveChildNodeToDst(Node dst, Node src, int st, int ed) {
		NodeList eles = src.getChildNodes();
		for (int i = 0; i < eles.getLength(); i++) {
			Node ele = eles.item(i);
			if (ele.getNodeName().equals("#text") || ele.getNodeName().equals("buwake"))
				continue;
			if (!((Element)ele).hasAttribute("_d-start"))
				continue;
			int st_ele = Integer.parseInt(((Element)ele).getAttribute("_d-start"));
			int ed_ele = Integer.parseInt(((Element)ele).getAttribute("_d-end"));
			if (st_ele >= ed)
				break;
			if (st_ele >= st) {
				Node rmed = ele.getParentNode().removeChild(ele);
				dst.appendChild(rmed);
				i--;
			}
		}
	}

	/**
	 * Counts the scored melody's forward starts and ends that match some child's _d-start in the
	 * candidate, using one cursor shared across all forwards, so matches must come in time order.
	 * A last forward ending at the measure end also counts when the candidate's last element
	 * doesn't start there. The candidate qualifies only when all 2 x forwards boundaries match; a
	 * forward 480 to 960 needs children starting at 480 and 960.
	 */
	private boolean SelectMelody(Node org1, Node dest) {
		String m_dur = measureDur(dest.getParentNode().getParentNode());
		NodeList forwards = ((Element)org1).getElementsByTagName("forward");
		NodeList eles = dest.getChildNodes();
		int i = 0, f= 0;
		int num = 0;
		Node ele = null, forward = null;
		int num_p = forwards.getLength(), num_e = eles.getLength();
		int n = 0;
		for (n = 0; n < num_p; n++) {
			forward = forwards.item(n);
			String dstart_f = ((Element)forward).getAttribute("_d-start");
			for (;i < num_e; i++) {
				ele = eles.item(i);
				if (!ele.getNodeName().equals("#text")) {
					String dstart_e = ((Element)ele).getAttribute("_d-start");
					if(dstart_f.equals(dstart_e)) {
						num++;
						break;
					}
				}
			}
			String dend_f = ((Element)forward).getAttribute("_d-end");
			for (;i < num_e; i++) {
				ele = eles.item(i);
				if (!ele.getNodeName().equals("#text")) {
					String dstart_e = ((Element)ele).getAttribute("_d-start");
					if(dend_f.equals(dstart_e)) {
						num++;
						break;
					}
				}
			}
		}
		String dend_f = ((Element)forwards.item(num_p-1)).getAttribute("_d-end");
		String dstart_e = "";
		for (int k = num_e - 1; k >= 0; k--) {
			if (eles.item(k) instanceof Element) {
				dstart_e = ((Element)eles.item(k)).getAttribute("_d-start");
				break;
			}
		}
		if (!dstart_e.equals(m_dur)) {
			if (dend_f.equals(m_dur)) {
				num++;
			}
		}
		if (num == num_p*2) {
			return true;
		}
		return false;
	}

	/**
	 * min and max are the shortest and longest forward as fractions of the measure, and the score
	 * is min x max x 400, times 0.6 with more than three forwards, and 0 when even the shortest
	 * forward covers over 95% of the measure. Example: measure 1920, forwards 480 and 960 give
	 * 0.25 x 0.5 x 400 = 50.
	 */
	private int CheckFeatureOfMelody(Node melody) {

		NodeList forwards = ((Element)melody).getElementsByTagName("forward");
		num_forward = 0;
		max_forward = 0;
		min_forward = 0;
		if (forwards.getLength() == 0)
			return 0;
		max_forward = 0;
		min_forward = 100000;
		int f = 0;
		for (f = 0; f < forwards.getLength(); f++) {
			Node forward = forwards.item(f);
			int dur_forward = -Integer.parseInt(((Element)forward).getAttribute("_d-start"))
					+ Integer.parseInt(((Element)forward).getAttribute("_d-end"));
			if (min_forward > dur_forward)
				min_forward = dur_forward;
			if (max_forward < dur_forward)
				max_forward = dur_forward;
		}
		double min = (double)min_forward / (double)dur_measure;
		double max = (double)max_forward / (double)dur_measure;
		double val = 1.0;
		// After the loop f equals the forward count.
		if (f > 3) {
			val = 0.6;
		}
		if (min > 0.95) {
			val = 0.0;
		}
		val = val * min * max * 400;
		return (int)val;
	}
}
