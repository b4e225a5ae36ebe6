package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/*
 * 
 * removes measures (sequence of the same measure number) if there is no notes and words
 * 
 */
class EmptyPartRemoval {

	/**
	 * removes empty measure/part
	 * 
	 * @param xmldoc
	 * @param parameter
	 */
	public void RmoveEmptyParts(Document xmldoc, exec_paramter parameter) {

		// loop in order to find all the measures
		NodeList measures = xmldoc.getElementsByTagName("measure");
		for (int m = 0; m < measures.getLength(); m++) {
			Node measure = measures.item(m);

			// check the number of parts (measures) in a braille line
			int num1st = Integer.parseInt(((Element) measure)
					.getAttribute("num_seq"));
			String s_nume = ((Element) measure).getAttribute("number_end");
			int npl; // number per line
			if (!s_nume.equals("")) {
				// num_seq 5 and number_end 7 give 3 measures per line.
				npl = Integer.parseInt(s_nume) - num1st + 1;
			} else {
				npl = 1;
			}

			NodeList md_s = ((Element) measure)
					.getElementsByTagName("measure_duration");
			// The children form ms groups of npl consecutive nodes, group i starting at index
			// i*npl. With 6 measure_duration nodes and npl 3, ms is 2.
			int ms = md_s.getLength() / npl;

			NodeList rights = ((Element) measure)
					.getElementsByTagName("righthand");
			NodeList lefts = ((Element) measure)
					.getElementsByTagName("lefthand");

			Node[] md_s_a = new Node[ms];
			Node[] right_s = new Node[ms * npl];
			Node[] left_s = new Node[ms * npl];
			boolean rms[] = new boolean[ms];

			for (int i = 0; i < ms; i++) {
				md_s_a[i] = md_s.item(i * npl);
				rms[i] = false;
			}

			for (int i = 0; i < ms * npl; i++) {
				right_s[i] = rights.item(i);
				left_s[i] = lefts.item(i);
			}

			// get measure number
			String m_number = GetMeasureNumber(right_s[0]);
			// Falls back to the left hand when the right hand's code holds no number.
			if (m_number.equals(""))
				m_number = GetMeasureNumber(left_s[0]);

			int num_m_number = m_number.length(); // number of cells for measure
													// number display

			for (int i = 0; i < ms; i++) {
				if (FindNoteAndWord(right_s, i, npl)
						|| FindNoteAndWord(left_s, i, npl)) {
					continue;
				} else {
					rms[i] = true; // region of empty parts
				}
			}

			boolean empty = true;

			for (int i = 0; i < ms; i++) {
				if (rms[i] == false) {
					empty = false;
					break;
				}
			}

			if (empty) {
				// The first measure is never removed; its first group is kept so the line still
				// carries a number.
				if (m != 0) {
					// if not the first measure, remove the measure.
					measure.getParentNode().removeChild(measure);
					// The measure list is live, so removing one shifts the later measures down an
					// index.
					m--; // back up by one
					continue;
				} else {
					// do not remove the 1st measure
					rms[0] = false;
					empty = false; // go to the next step
				}
			}

			boolean first = true;

			// The last group is handled after the loop because it has no next group to stop at.
			for (int i = 0; i < ms - 1; i++) {
				if (rms[i] == false) {
					// print measure number
					if (first) {
						String sym = "";
						// The code sits on the right hand unless its type is "dummy", then on the
						// left hand.
						if (!((Element) right_s[i * npl]).getAttribute("type")
								.equals("dummy")) {
							sym = ((Element) right_s[i * npl])
									.getAttribute("_b-code");
							if (parameter.AbrrName == 1) {
								sym = Remove47AtAbbrName(sym);
							}
							// The first kept group takes over the measure number by replacing its
							// first num_m_number characters. Its code must be at least that long.
							sym = sym.substring(num_m_number);
							sym = m_number + sym;
							((Element) right_s[i * npl]).setAttribute(
									"_b-code", sym);
						} else {
							sym = ((Element) left_s[i * npl])
									.getAttribute("_b-code");
							if (parameter.AbrrName == 1) {
								sym = Remove47AtAbbrName(sym);
							}
							sym = sym.substring(num_m_number);
							sym = m_number + sym;
							((Element) left_s[i * npl]).setAttribute(
									"_b-code", sym);
						}
						first = false;
					} else if (parameter.AbrrName == 1) {
						String sym = "";
						if (!((Element) right_s[i * npl]).getAttribute("type")
								.equals("dummy")) {
							sym = ((Element) right_s[i * npl])
									.getAttribute("_b-code");
							sym = Remove47AtAbbrName(sym);
							((Element) right_s[i * npl]).setAttribute(
									"_b-code", sym);
						} else {
							sym = ((Element) left_s[i * npl])
									.getAttribute("_b-code");
							sym = Remove47AtAbbrName(sym);
							((Element) left_s[i * npl]).setAttribute(
									"_b-code", sym);
						}
					}
					continue;
				}

				// going to remove from the measure_duration node,
				// righthand node and lhand node

				Node cur_node;
				Node next_node;
				int j = 0;

				cur_node = md_s_a[i];
				// Removes siblings from this group's first measure_duration up to, not including,
				// the next group's. That node must be a later sibling, and at most 1000 nodes go.
				while (j < 1000) {
					next_node = cur_node.getNextSibling();
					if (cur_node.isSameNode(md_s_a[i + 1])) {
						break;
					}
					cur_node.getParentNode().removeChild(cur_node);
					cur_node = next_node;
					j++;
				}
			}

			int i = ms - 1;

			if (rms[ms - 1] == false) {
				if (first) {
					String sym = "";
					if (!((Element) right_s[i * npl]).getAttribute("type")
							.equals("dummy")) {
						sym = ((Element) right_s[i * npl])
								.getAttribute("_b-code");
						if (parameter.AbrrName == 1) {
							sym = Remove47AtAbbrName(sym);
						}
						sym = sym.substring(num_m_number);
						sym = m_number + sym;
						((Element) right_s[i * npl]).setAttribute("_b-code",
								sym);
					} else {
						sym = ((Element) left_s[i * npl]).getAttribute("_b-code");
						if (parameter.AbrrName == 1) {
							sym = Remove47AtAbbrName(sym);
						}
						sym = sym.substring(num_m_number);
						sym = m_number + sym;
						((Element) left_s[i * npl]).setAttribute("_b-code",
								sym);
					}
					first = false;
				} else if (parameter.AbrrName == 1) {
					String sym = "";
					if (!((Element) right_s[i * npl]).getAttribute("type")
							.equals("dummy")) {
						sym = ((Element) right_s[i * npl])
								.getAttribute("_b-code");
						sym = Remove47AtAbbrName(sym);
						((Element) right_s[i * npl]).setAttribute("_b-code",
								sym);
					} else {
						sym = ((Element) left_s[i * npl]).getAttribute("_b-code");
						sym = Remove47AtAbbrName(sym);
						((Element) left_s[i * npl]).setAttribute("_b-code",
								sym);
					}
				}

			} else {
				Node cur_node;
				Node next_node;
				int j = 0;

				// An empty last group goes with every sibling after it.
				cur_node = md_s_a[ms - 1];
				while (j < 1000 && cur_node != null) {
					next_node = cur_node.getNextSibling();
					cur_node.getParentNode().removeChild(cur_node);
					cur_node = next_node;
					j++;
				}
			}

		}

	}

	/**
	 * removes the "47" that follows "43" at the first "4347"
	 * 
	 * @param Sym
	 * @return
	 */
	private String Remove47AtAbbrName(String Sym) {
		int num = Sym.length();

		// "ab4347cd" becomes "ab43cd"; a code without 4347 is returned unchanged.
		int ip = Sym.indexOf("4347");
		if (ip == -1)
			return Sym;
		if (num >= ip + 4) {
			return Sym.substring(0, ip + 2) + Sym.substring(ip + 4); // skip 47
																		// at
																		// ip+2
		} else {
			return Sym.substring(0, ip + 2);
		}
	}

	/**
	 * find note or word in the parts
	 * 
	 * @param node
	 * @param n
	 * @param num
	 * @return true means there exist notes and/or words, false means there no
	 *         notes and no words
	 */
	boolean FindNoteAndWord(Node[] node, int n, int num) {
		int sum = 0;
		// Checks only group n, indices n*num to n*num+num-1.
		for (int i = num * n; i < num * n + num; i++) {
			// notes that hold only a rest do not count
			NodeList notes = ((Element) node[i]).getElementsByTagName("note");
			NodeList rests = ((Element) node[i]).getElementsByTagName("rest");
			if (notes.getLength() != rests.getLength()) {
				return true;
			}
			NodeList words = ((Element) node[i])
					.getElementsByTagName("word-full");
			if (words.getLength() != 0) {
				return true;
			}
			words = ((Element) node[i]).getElementsByTagName("word-abbr");
			if (words.getLength() != 0) {
				return true;
			}

		}
		return false;
	}

	/**
	 * just gets the measure number
	 * 
	 * @param r_1st
	 * @return
	 */
	String GetMeasureNumber(Node r_1st) {
		// The number is the code before the first "4347", or up to and including "80" of "8043".
		// "ab4347cd" gives "ab", "ab8043cd" gives "ab80", and it is empty when neither occurs.
		String Sym = ((Element) r_1st).getAttribute("_b-code");
		int s_num = Sym.indexOf("4347");
		if (s_num < 0) {
			s_num = Sym.indexOf("8043");
			if (s_num < 0)
				return "";
			else
				s_num = s_num + 2;

		}
		Sym = Sym.substring(0, s_num); // s_num is the end of the measure number
		return Sym;

	}

}
