package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
	public Document xmldoc;

	public exec_paramter parameter;

	/**
	 * Moves the tuplet notes that continue from time j into dest_node, one per call, following
	 * each moved note's _d-end as the next j. It stops at dur, when no match is found, at a note
	 * whose tuplet type is "start", or after moving a "stop" note. The result counts the moved
	 * notes not marked "stop"; for example, two middle notes followed by a stop note give 2.
	 */
	private int restructNodesWithTupletRevised(Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem) {
		// nullnode is only a not-found marker that selectCNode results are compared against; it is
		// never attached.
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0;
		int min_pitch = 9999;
		int nearest_dur = 9999;
		if (j == dur) {
			return 0;
		}
		if (source_list.getLength() == 0) {
			return 0;
		}
		int Dstart = 0;
		int Dend = 0;
		int min_dur = 9999;
		Node note = null;
		Node notation = null;
		Node tuplet = null;
		Node time = null;
		int i;

		// First pass: a note or chord qualifies only if it has a time-modification and its stem
		// text equals P_stem.
		for (i = 0; i < source_list.getLength(); i++) {
			note = source_list.item(i);

			if (note.getNodeName().equals("note")) {
				time = selectCNode(note, "time-modification", nullnode);
				if (time == nullnode)
					continue;
				tuplet = selectCNode(note, "tuplet", nullnode);

				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));

				NodeList stemL = ((Element) note).getElementsByTagName("stem");
				if (stemL.getLength() == 0 || !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
					continue;
				if (Dstart == j)
					break;
			}

			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k1;
				for (k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
					Node note_in_chord = notelist_in_chord.item(k1);
					time = selectCNode(note_in_chord, "time-modification", nullnode);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					NodeList stemL = ((Element) note_in_chord).getElementsByTagName("stem");
					if (stemL.getLength() != 0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()) && time != nullnode)
						break;
				}
				// A chord qualifies when any of its notes matches, but its start time is read from
				// the chord element itself.
				if (k1 != notelist_in_chord.getLength()) {
					Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
					if (Dstart == j)
						break;
				}
			}
		}
		// Second pass, used only when the first finds nothing: the same search without the stem
		// condition.
		if (i == source_list.getLength()) {
			for (i = 0; i < source_list.getLength(); i++) {
				note = source_list.item(i);

				if (note.getNodeName().equals("note")) {
					time = selectCNode(note, "time-modification", nullnode);
					if (time == nullnode)
						continue;
					tuplet = selectCNode(note, "tuplet", nullnode);
					Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
					if (Dstart == j)
						break;
				}

				if (note.getNodeName().equals("chord")) {
					NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
					int k1;
					for (k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
						Node note_in_chord = notelist_in_chord.item(k1);
						time = selectCNode(note_in_chord, "time-modification", nullnode);
						tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
						if (time != nullnode)
							break;
					}
					if (k1 != notelist_in_chord.getLength()) {
						Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
						if (Dstart == j)
							break;
					}
				}
			}

		}
		if (i == source_list.getLength())
			return 0;

		String tuplet_order = "";
		// A matched note without a tuplet child leaves tuplet_order empty, so the chain goes on
		// past it.
		if (tuplet != nullnode) {
			tuplet_order = ((Element) tuplet).getAttribute("type");
		}
		// A note that opens a tuplet at j is left in place and ends the chain.
		if (tuplet_order.equals("start"))
			return 0;

		Dend = Integer.parseInt(((Element) note).getAttribute("_d-end"));

		// With beam grouping on and flag 0, notes whose type is present and is not eighth, quarter
		// or half are marked note-group.
		if (parameter.BeamGroup != 0) {
			if (flag == 0) {
				Node n_type = selectCNode(note, "type", nullnode);
				String s_type = null;
				if (n_type != nullnode)
					s_type = n_type.getFirstChild().getNodeValue();
				if (s_type != null && !(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half"))) {
					((Element) note).setAttribute("note-group", "true");
				}
			}
		}

		note.getParentNode().removeChild(note);

		dest_node.appendChild(note);

		((Element) dest_node).setAttribute("_d-end", Integer.toString(Dend));
		if (tuplet_order.equals("stop")) {
			return 0;
		}
		return 1 + restructNodesWithTupletRevised(dest_node, source_list, Dend, dur, flag, P_stem);

	}

	/**
	 * Unlike the Revised variant, this one matches on tuplet rather than time-modification and
	 * strips tuplet and time-modification from the moved node. It continues through
	 * restructNodesWithTupletRevised, so only the first node moved here is stripped.
	 */
	private int restructNodesWithTupletRevisedOrg(Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem) {
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0;
		int min_pitch = 9999;
		int nearest_dur = 9999;
		if (j == dur) {
			return 0;
		}
		if (source_list.getLength() == 0) {
			return 0;
		}
		int Dstart = 0;
		int Dend = 0;
		int min_dur = 9999;
		Node note = null;
		Node notation = null;
		Node tuplet = null;
		int i;

		for (i = 0; i < source_list.getLength(); i++) {
			note = source_list.item(i);

			if (note.getNodeName().equals("note")) {
				tuplet = selectCNode(note, "tuplet", nullnode);
				if (tuplet == nullnode)
					continue;
				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));

				NodeList stemL = ((Element) note).getElementsByTagName("stem");
				if (stemL.getLength() == 0 || !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
					continue;
				if (Dstart == j)
					break;
			}

			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k1;
				for (k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
					Node note_in_chord = notelist_in_chord.item(k1);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					NodeList stemL = ((Element) note_in_chord).getElementsByTagName("stem");
					if (stemL.getLength() != 0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()) && tuplet != nullnode)
						break;
				}
				if (k1 != notelist_in_chord.getLength()) {
					Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
					if (Dstart == j)
						break;
				}
			}
		}
		if (i == source_list.getLength())
			return 0;
		String tuplet_order = ((Element) tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element) note).getAttribute("_d-end"));

		if (note.getNodeName().equals("note")) {
			note.removeChild(tuplet);
			Node time = selectCNode(note, "time-modification", nullnode);
			note.removeChild(time);

		}

		if (note.getNodeName().equals("chord")) {
			NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
			for (int k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
				Node note_in_chord = notelist_in_chord.item(k1);
				Node t_tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
				if (t_tuplet != nullnode)
					note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord, "time-modification", nullnode);
				if (time != nullnode)
					note_in_chord.removeChild(time);
			}
		}

		if (parameter.BeamGroup != 0) {
			if (flag == 0) {
				Node n_type = selectCNode(note, "type", nullnode);
				String s_type = null;
				if (n_type != nullnode)
					s_type = n_type.getFirstChild().getNodeValue();
				if (s_type != null && !(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half"))) {
					((Element) note).setAttribute("note-group", "true");
				}
			}
		}

		note.getParentNode().removeChild(note);

		dest_node.appendChild(note);
		((Element) dest_node).setAttribute("_d-end", Integer.toString(Dend));

		if (tuplet_order.equals("stop")) {
			return 0;
		}
		return 1 + restructNodesWithTupletRevised(dest_node, source_list, Dend, dur, flag, P_stem);

	}

	/**
	 * Variant without the stem condition. Every node moved here loses its tuplet and
	 * time-modification children.
	 */
	private int restructNodesWithTuplet(Node dest_node, NodeList source_list, int j, int dur, int flag) {
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0;
		int min_pitch = 9999;
		int nearest_dur = 9999;
		if (j == dur) {
			return 0;
		}
		if (source_list.getLength() == 0) {
			return 0;
		}
		int Dstart = 0;
		int Dend = 0;
		int min_dur = 9999;
		Node note = null;
		Node notation = null;
		Node tuplet = null;
		int i;

		for (i = 0; i < source_list.getLength(); i++) {
			note = source_list.item(i);

			if (note.getNodeName().equals("note")) {
				tuplet = selectCNode(note, "tuplet", nullnode);
				if (tuplet == nullnode)
					continue;
				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
				if (Dstart == j)
					break;
			}

			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k1;
				for (k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
					Node note_in_chord = notelist_in_chord.item(k1);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					if (tuplet != nullnode)
						break;
				}
				if (k1 != notelist_in_chord.getLength()) {
					Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
					if (Dstart == j)
						break;
				}
			}
		}
		if (i == source_list.getLength())
			return 0;
		String tuplet_order = ((Element) tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element) note).getAttribute("_d-end"));

		if (note.getNodeName().equals("note")) {
			note.removeChild(tuplet);
			Node time = selectCNode(note, "time-modification", nullnode);
			note.removeChild(time);

		}

		if (note.getNodeName().equals("chord")) {
			NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
			for (int k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
				Node note_in_chord = notelist_in_chord.item(k1);
				Node t_tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
				if (t_tuplet != nullnode)
					note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord, "time-modification", nullnode);
				if (time != nullnode)
					note_in_chord.removeChild(time);
			}
		}

		if (parameter.BeamGroup != 0) {
			if (flag == 0) {
				Node n_type = selectCNode(note, "type", nullnode);
				String s_type = null;
				if (n_type != nullnode)
					s_type = n_type.getFirstChild().getNodeValue();
				if (s_type != null && !(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half"))) {
					((Element) note).setAttribute("note-group", "true");
				}
			}
		}

		note.getParentNode().removeChild(note);

		dest_node.appendChild(note);
		((Element) dest_node).setAttribute("_d-end", Integer.toString(Dend));

		if (tuplet_order.equals("stop")) {
			return 0;
		}
		return 1 + restructNodesWithTuplet(dest_node, source_list, Dend, dur, flag);

	}

	/**
	 * getElementsByTagName searches all descendants, so notes inside chords are counted too. Rests
	 * are not counted.
	 */
	private int find8thNote(Node melody) {
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList note_list = ((Element) melody).getElementsByTagName("note");
		int num = 0;

		for (int i = 0; i < note_list.getLength(); i++) {
			Node note = note_list.item(i);
			Node n_type = selectCNode(note, "type", nullnode);
			if (n_type != nullnode) {
				Node rest = selectCNode(note, "rest", nullnode);
				if (rest == nullnode) {
					String type = n_type.getFirstChild().getNodeValue();
					if (type.equals("eighth"))
						num++;
				}
			}
		}
		return num;
	}

	/**
	 * Orders the children of melody by _d-start, breaking ties by the sequence attribute.
	 */
	private void sortNotesByDuration(Node melody) {
		NodeList note_list = melody.getChildNodes();
		// The child list is live, so after each removal i1 steps back to revisit the node that
		// shifted into this slot.
		for (int i1 = 0; i1 < note_list.getLength(); i1++) {
			Node n_min = note_list.item(i1);
			if (n_min.getNodeName().equals("#text")) {
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
			if (n_min.getNodeName().equals("backup")) {
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
		}
		for (int i1 = 0; i1 < note_list.getLength() - 1; i1++) {
			Node n_min = note_list.item(i1);
			String min_s = ((Element) n_min).getAttribute("_d-start");
			if (min_s == null || min_s.length() == 0)
				continue;
			int min = Integer.parseInt(min_s);
			int seq;
			// A missing or non-numeric sequence ("" from getAttribute) counts as 0.
			try {
				seq = Integer.parseInt(((Element) n_min).getAttribute("sequence"));
			} catch (NumberFormatException e) {
				seq = 0;
			}
			// Combined sort key: _d-start 3 with sequence 2 gives 30002, which sorts before
			// _d-start 4 with sequence 0 (40000). This assumes sequence stays below 10000.
			min = min * 10000 + seq;
			int k1 = i1;

			for (int j1 = i1 + 1; j1 < note_list.getLength(); j1++) {
				Node n_aj1 = note_list.item(j1);
				String aj1_s = ((Element) n_aj1).getAttribute("_d-start");
				if (aj1_s == null)
					continue;
				int aj1 = Integer.parseInt(aj1_s);
				try {
					seq = Integer.parseInt(((Element) n_aj1).getAttribute("sequence"));
				} catch (NumberFormatException e) {
					seq = 0;
				}
				aj1 = aj1 * 10000 + seq;
				if (aj1 < min) {
					min = aj1;
					k1 = j1;
				}
			}
			// These two calls swap the nodes at i1 and k1. replaceChild puts the i1 node into k1's
			// slot and returns the minimum node, and insertBefore then places the minimum at i1.
			// item(i1) is re-read on the live list between the calls.
			if (k1 != i1) {
				Node old = melody.replaceChild(note_list.item(i1), note_list.item(k1));
				melody.insertBefore(old, note_list.item(i1));
			}

		}

	}
}
