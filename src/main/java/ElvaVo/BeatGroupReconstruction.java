/*
 * Marks beaming on runs of equal short notes inside each beat-group of a melody DOM by adding
 * beam="true" to the type element of every note after the first. ChackAndChangeType chooses which
 * beat groups to examine and gathers their notes with GetNote. MakeBeamOnSubBeat tests the run. If
 * the run fails, it cuts the run into thirds or halves by the _d-start and _d-end timing
 * attributes and recurses. The constructor stores xmldoc and parameter, and the shown methods
 * never read them.
 */
package ElvaVo;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * ゼロ拍再構成クラス
 *
 */
public class BeatGroupReconstruction {
	/**
	 * dom
	 */
	private Document xmldoc;

	/**
	 * 引数
	 */
	private exec_paramter parameter;

	/**
	 * コンストラクタ ゼロ拍を再構成します。
	 */
	public BeatGroupReconstruction(Document xml, exec_paramter para) {
		super();
		xmldoc = xml;
		parameter = para;
	}

	/**
	 * Note values that may be beamed. A run whose first note has any other type text is only
	 * split, never marked.
	 */
	private String[] BeatGroupCand = { "16th", "32nd", "64th" };// 再構成対象音符候補

	public void ChackAndChangeType(Node melody) {
		NodeList beats = ((Element) melody)
				.getElementsByTagName("beat-group");// 拍情報を取得

		// One flag per beat-group, where true means the group is left untouched. Java already
		// zero-fills the array, so the loop below only restates false.
		boolean[] note8th = new boolean[beats.getLength()];
		int t = 0;
		for (t = 0; t < beats.getLength(); t++) {
			note8th[t] = false;
		}
		int b = 0;
		for (b = 0; b < beats.getLength(); b++) {
			NodeList types8 = ((Element) beats.item(b))
					.getElementsByTagName("type");
			// After this loop t equals the type count only when no type text is "eighth".
			for (t = 0; t < types8.getLength(); t++) {
				if (types8.item(t).getFirstChild().getNodeValue()
						.equals("eighth"))
					break;// 八分があればループを抜ける
			}
			if (t != types8.getLength()) {
				note8th[b] = true;
			}
		}
		// Copies each flag one step back, so the group just before an eighth group is skipped too.
		// Because b rises, a copied flag is never copied again: F,F,T becomes F,T,T.
		for (b = 0; b < beats.getLength() - 1; b++) {
			if (note8th[b + 1] == true) {
				note8th[b] = true;
			}
		}

		for (b = 0; b < beats.getLength(); b++) {
			if (!note8th[b]) {
				Node beat = beats.item(b);
				NodeList nodes = beat.getChildNodes();
				Node[] nds = GetNote(nodes);
				// Groups with no note-like nodes (null) or fewer than three are never beamed.
				if (nds != null && nds.length >= 3) {
					int dst = 99999;
					int dend = 0;
					try {
						dst = GetAttr(nds[0], "_d-start");
						dend = GetAttr(nds[nds.length - 1], "_d-end");

					} catch (NumberFormatException e) {
					}
					// Level 0 becomes level 1 inside the call, which is the only level where a
					// three-way split can happen.
					MakeBeamOnSubBeat(nds,0);
				}
			}
		}
	}

	/**
	 * Always returns 0; the result is the change to the DOM. Entry levels 0, 1 and 2 are processed
	 * and a call at 3 returns at once, so a group is examined at most three levels deep.
	 */
	private int MakeBeamOnSubBeat(Node[] note_list, int lv) {
		if (note_list == null) {
			return 0;
		}
		// Used only for the split choice at the end. A result of 0 (no measure, or a non-numeric
		// value) also passes the divisible-by-three test.
		int beats=GetBeats(note_list[0]);

		if (lv > 2){
			return 0;
		}
		lv++;
		int n=0,t = 0;

		if (note_list.length < 3){ 
			return 0;
		}
		// n reaches the length only when every node is a note or chord. A forward or any other
		// element rules out marking at this level.
		for (n = 0; n < note_list.length; n++) {
			Node node = note_list[n];
			String nodename = node.getNodeName();
			if (nodename.equals("note") || nodename.equals("chord")) {
			} else {
				break;
			}
		}

		NodeList types = ((Element) note_list[0]).getElementsByTagName("type");
		if(types.getLength()<1){
			return 0;
		}

		// The reference is the first type's text and the number of dot elements under that type's
		// note.
		String note1 = types.item(0).getFirstChild().getNodeValue();
		NodeList dots = ((Element) types.item(0).getParentNode())
				.getElementsByTagName("dot");
		int dots1 = dots.getLength();

		for (t = 0; t < BeatGroupCand.length; t++) {
			if (BeatGroupCand[t].equals(note1)) {
				break;
			}
		}
		// t is then reused to walk the notes. It stays equal to the length only if each note has a
		// type with the same text and dot count as the first, and no note is a rest.
		if (n == note_list.length && t != BeatGroupCand.length) {
			for (t = 0; t < note_list.length; t++) {
				types = ((Element) note_list[t]).getElementsByTagName("type");
				if(types.getLength()<1){
					break;
				}

				Node type = types.item(0);
				if (!note1.equals(type.getFirstChild().getNodeValue())) {
					break;
				}
				dots = ((Element) type.getParentNode())
						.getElementsByTagName("dot");
				if (dots1 != dots.getLength()) {
					break;
				}
				if (IsRest(type.getParentNode())) {
					break;
				}
			}
			if (t == note_list.length) {
				// For a short run, every note after the first is marked unless its first
				// time-modification has type="start". Example: four equal 16ths get beam on notes
				// 2 to 4.
				if(note_list.length<7){	//同種同長の音符の数が7未満の場合
					for (n = 1; n < note_list.length; n++) {
						Node node = note_list[n];
						String nodename = node.getNodeName();
						if (nodename.equals("note") || nodename.equals("chord")) {
							NodeList times = ((Element) node).getElementsByTagName("time-modification");
							if(times.getLength()<1){
								ChangeTypeToBeam(node);
							}else if(!((Element)times.item(0)).getAttribute("type").equals("start")){
								ChangeTypeToBeam(node);
							}
						}						
					}
					return 0;
				}else{ //同種同長の音符の数が7以上の場合
					// With seven or more notes, marking needs the first note's time-modification
					// to have a first child whose text equals the run length, since t equals the
					// length here. Then only notes carrying a time-modification are marked;
					// otherwise control falls through to splitting.
					NodeList times = ((Element) note_list[0]).getElementsByTagName("time-modification");
					if(times.getLength()>0 && times.item(0).getFirstChild().getNodeValue().equals(String.valueOf(t))){ //連符の場合
						for (n = 1; n < note_list.length; n++) {
							Node node = note_list[n];
							String nodename = node.getNodeName();
							if (nodename.equals("note") || nodename.equals("chord")) {
								times = ((Element) node).getElementsByTagName("time-modification");
								if(times.getLength()>0){
									ChangeTypeToBeam(node);
								}
							}
						}
						return 0;
					}
				}
			}
		}if(lv==1 && beats%3==0){	//再帰分割
			MakeBeamOnSubBeat(GetNote3rd(note_list,0),lv);//音符を3つにわけ再帰処理
			MakeBeamOnSubBeat(GetNote3rd(note_list,1),lv);
			MakeBeamOnSubBeat(GetNote3rd(note_list,2),lv);

		}else{
			MakeBeamOnSubBeat(GetNote(note_list,true),lv);//音符を２つにわけ再帰処理
			MakeBeamOnSubBeat(GetNote(note_list,false),lv);
		}

		return 0;
	}

	/**
	 * Returns 0 when no measure ancestor is found or beats is not a number.
	 */
	private int GetBeats(Node node){
		Node measure=GetMeasure(node);
		if (measure==null){
			return 0;
		}
		String beats=((Element)measure).getAttribute("beats");
		try {
		int ibeats = Integer.parseInt(beats);
		return ibeats;
		} catch (NumberFormatException e) {
		}
		return 0;
	}
	/**
	 * Looks at most four parents up.
	 */
	private Node GetMeasure(Node node){
		Node nd=node.getParentNode();
		if(nd.getNodeName().equals("measure")){
			return nd;
		}
		nd=nd.getParentNode();
		if(nd.getNodeName().equals("measure")){
			return nd;
		}
		nd=nd.getParentNode();
		if(nd.getNodeName().equals("measure")){
			return nd;
		}
		nd=nd.getParentNode();
		if(nd.getNodeName().equals("measure")){
			return nd;
		}
		return null;
	}	
	/**
	 * Leaves the type text unchanged and adds only the attribute. A node without a type is left
	 * alone.
	 */
	private void ChangeTypeToBeam(Node node) {
		NodeList notes = ((Element) node).getElementsByTagName("type");
		if(notes.getLength()<1){
			return;
		}
		((Element)notes.item(0)).setAttribute("beam", "true");
		return;
	}


	private boolean IsRest(Node note) {
		NodeList rests = ((Element) note).getElementsByTagName("rest");
		if (rests.getLength() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the non-text children from the first to the last note, chord or forward, inclusive,
	 * keeping other elements in between. Returns null when there is no such node.
	 */
	private Node[] GetNote(NodeList nodes) {// 小節内の音符要素を取得
		int num_note = 0, n = 0;
		int note1st = 0;
		int ns = 999999;
		int ne = 0;
		for (n = 0; n < nodes.getLength(); n++) {
			Node node = nodes.item(n);// ノードを取得
			String nodename = node.getNodeName();// ノード名を得る
			if (nodename.equals("#text") == false) {
				// ns is overwritten until the first note-like node, so it ends as that node's
				// index. num_note also counts trailing elements past ne, so it serves only as an
				// emptiness test.
				if (note1st == 0) {
					ns = n;
				}
				if (nodename.equals("note") || nodename.equals("chord")
						|| nodename.equals("forward")) {
					note1st++;
					ne = n;
				}
				if (note1st != 0) {
					num_note++;
				}
			}

		}
		if (num_note == 0) {
			return null;
		}
		// Sized by index span; the fill loop skips text nodes, and copyOf trims the unused tail.
		Node[] node_array = new Node[ne + 1 - ns];
		num_note = 0;
		note1st = 0;
		for (n = ns; n < (ne + 1); n++) {
			Node node = nodes.item(n);// ノードを取得
			String nodename = node.getNodeName();// ノード名を得る
			if (nodename.equals("#text") == false) {
				if (nodename.equals("note") || nodename.equals("chord")
						|| nodename.equals("forward")) {
					note1st++;
				}
				if (note1st != 0) {
					node_array[num_note] = node;
					num_note++;
				}
			}
		}
		return Arrays.copyOf(node_array, num_note);
	}


	/**
	 * Selects third pos (0, 1 or 2) of the run by time, using integer division. For times 0 and 12
	 * the thirds are 0-4, 4-8 and 8-12; pos 1 takes its end from the already moved start, (12+4)/2
	 * = 8.
	 */
	private Node[] GetNote3rd(Node[] nodes,int pos) {// 拍を三分割し音符要素を取得
		int num_note = 0, n = 0;
		int ns = 999999;
		int ne = 0;
		int dst = 99999;
		int dend = 0;
		try {
			dst = GetAttr(nodes[0], "_d-start");
			dend = GetAttr(nodes[nodes.length-1], "_d-end");
		} catch (NumberFormatException e) {
		}
		if(pos==0){
			dend=(dend+2*dst)/3;
		}
		if(pos==1){
			dst=(dend+2*dst)/3;
			dend=(dend+dst)/2;
		}
		if(pos==2){
			dst=(2*dend+dst)/3;
		}
		// ns becomes the first node of nonzero length starting exactly at the bound. If none
		// matches, ns ends at the length and the result is null.
		for (ns = 0; ns < nodes.length; ns++) {
			Node node = nodes[ns];// ノードを取得
			String nodename = node.getNodeName();// ノード名を得る
			if (nodename.equals("#text") == false) {
				int c_dst = GetAttr(node, "_d-start");
				int c_dend = GetAttr(node, "_d-end");
				if ((c_dst != c_dend) && (c_dst == dst)) {
					break;
				}
			}
		}
		// The same search runs from the end for the end bound. After the increment ne is
		// exclusive, and a failed search leaves it at 0.
		for (ne = nodes.length-1; ne >=0; ne--) {
			Node node = nodes[ne];// ノードを取得
			String nodename = node.getNodeName();// ノード名を得る
			if (nodename.equals("#text") == false) {
				int c_dst = GetAttr(node, "_d-start");
				int c_dend = GetAttr(node, "_d-end");
				if ((c_dst != c_dend) && (c_dend == dend)) {
					break;
				}
			}
		}
		ne++;
		for (n = ns; n < ne; n++) {
			Node node = nodes[n];// ノードを取得
			String nodename = node.getNodeName();// ノード名を得る
			if (nodename.equals("#text")) {
			} else {
				if (nodename.equals("note") || nodename.equals("chord")
						|| nodename.equals("forward")) {
					num_note++;
				}
			}
		}
		// Only note, chord and forward elements inside the range are kept; a range holding none
		// gives null.
		if (num_note == 0) {
			return null;
		}
		Node[] node_array = new Node[num_note];
		num_note = 0;
		for (n = ns; n < ne; n++) {
			Node node = nodes[n];// ノードを取得
			String nodename = node.getNodeName();// ノード名を得る
			if (nodename.equals("#text")) {
			} else {
				if (nodename.equals("note") || nodename.equals("chord")
						|| nodename.equals("forward")) {

					node_array[num_note] = node;
					num_note++;
				}
			}
		}
		return node_array;
	}	
	
	
	/**
	 * Returns the first or second half of the run, split at the integer midpoint of the first
	 * start and last end. For 0 and 8 the split falls at 4. Gives null when a node crosses the
	 * midpoint or nothing qualifies.
	 */
	private Node[] GetNote(Node[] nodes,boolean first) {// 拍を二分割し音符要素を取得
		int num_note = 0, n = 0;
		int note1st = 0;
		int dst = 99999;
		int dend = 0;
		try {
			dst = GetAttr(nodes[0], "_d-start");
			dend = GetAttr(nodes[nodes.length-1], "_d-end");
		} catch (NumberFormatException e) {
		}
		int ns = 999999;
		int ne = 0;
		if(first){
			dend=(dend+dst)/2;
			for (n = 0; n < nodes.length; n++) {
				Node node = nodes[n];// ノードを取得
				String nodename = node.getNodeName();// ノード名を得る
				if (nodename.equals("#text") == false) {
					if (note1st == 0) {
						ns = n;
					}
					if (nodename.equals("note") || nodename.equals("chord")
							|| nodename.equals("forward")) {
						note1st++;
						ne = n;
					}
					if (note1st != 0) {
						num_note++;
						// Stops at the node ending exactly at the midpoint. A node ending past it
						// means no clean half exists.
						if(dend==GetAttr(node, "_d-end")){
							break;
						}else if(dend<GetAttr(node, "_d-end")){
							return null;
						}
					}
				}

			}
			if (num_note == 0) {
				return null;
			}
			Node[] node_array = new Node[num_note];
			num_note = 0;
			note1st = 0;
			// Re-walks the same nodes and returns at the same match. If no node ends at the
			// midpoint, the whole scanned stretch is returned.
			for (n = ns; n < (ne + 1); n++) {
				Node node = nodes[n];// ノードを取得
				String nodename = node.getNodeName();// ノード名を得る
				if (nodename.equals("#text") == false) {
					if (nodename.equals("note") || nodename.equals("chord")
							|| nodename.equals("forward")) {
						note1st++;
					}
					if (note1st != 0) {
						node_array[num_note] = node;
						num_note++;
						if(dend==GetAttr(node, "_d-end")){
							return node_array;
						}else if(dend<GetAttr(node, "_d-end")){
							return null;
						}
					}
				}
			}
			return node_array;
		}else{
			// Mirror of the first half: scans backward to the node starting at the midpoint and
			// fails on any start before it.
			dst=(dend+dst)/2;
			for (n = nodes.length-1; n >=0; n--) {
				Node node = nodes[n];// ノードを取得
				String nodename = node.getNodeName();// ノード名を得る
				if (nodename.equals("#text") == false) {
					if (note1st == 0) {
						ns = n;
					}
					if (nodename.equals("note") || nodename.equals("chord")
							|| nodename.equals("forward")) {
						note1st++;
						ne = n;
					}
					if (note1st != 0) {
						num_note++;
						if(dst==GetAttr(node, "_d-start")){
							break;
						}else if(dst>GetAttr(node, "_d-start")){
							return null;
						}
					}
				}

			}
			if (num_note == 0) {
				return null;
			}
			Node[] node_array = new Node[num_note];
			// Filled from the last slot downward so the array keeps document order.
			num_note--;
			note1st = 0;
			for (n = ns; n >=0; n--) {
				Node node = nodes[n];// ノードを取得
				String nodename = node.getNodeName();// ノード名を得る
				if (nodename.equals("#text") == false) {
					if (nodename.equals("note") || nodename.equals("chord")
							|| nodename.equals("forward")) {
						note1st++;
					}
					if (note1st != 0) {
						node_array[num_note--] = node;
						if(dst==GetAttr(node, "_d-start")){
							return node_array;
						}else if(dst>GetAttr(node, "_d-start")){
							return null;
						}
					}
				}
			}
			return node_array;
		}
	}	
	
	/**
	 * 属性値が数字の場合のみ整数値を返します。
	 * 
	 * @param node
	 * @param st
	 * @return -1:取得失敗、それ以外:取得した整数値
	 */
	private int GetAttr(Node node, String st) {
		// getAttribute gives an empty string for an absent attribute, which fails to parse, so
		// missing and non-numeric values both yield -1.
		int iDstart;
		try {
			iDstart = Integer.parseInt(((Element) node).getAttribute(st));
		} catch (NumberFormatException e) {
			iDstart = -1;
		}
		return iDstart;
	}	
}
