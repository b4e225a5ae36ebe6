/*
 * Replaces the type text with "beam" for notes in beat-group elements that hold one unbroken run
 * of at least three equal short notes; the first note of each run is left unchanged.
 * ChackAndChangeType does all the selection, using IsRest, and calls ChangeTypeToBeam for each
 * note to mark. The constructor only stores its arguments.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * ゼロ拍再構成クラス
 *
 */
public class BeatGroupReconstructionOrg {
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
	public BeatGroupReconstructionOrg(Document xml, exec_paramter para) {
		super();
		xmldoc = xml;
		parameter = para;
	}

	private String[] BeatGroupCand = { "16th", "32nd", "64th" };// 再構成対象音符候補

	public void ChackAndChangeType(Node melody) {
		// A single eighth anywhere under the melody cancels every beat group, not just its own.
		NodeList types8 = ((Element) melody).getElementsByTagName("type");
		int t = 0;
		for (t = 0; t < types8.getLength(); t++) {
			if (types8.item(t).getFirstChild().getNodeValue()
					.equals("eighth"))
				return;
		}
		NodeList beats = ((Element) melody)
				.getElementsByTagName("beat-group");
		int b = 0;
		for (b = 0; b < beats.getLength(); b++) {
			Node beat = beats.item(b);
			NodeList types = ((Element) beat).getElementsByTagName("type");
			NodeList notes_ck = ((Element) beat).getElementsByTagName("note");
			// Every note must carry a type, counted over all descendants, and at least three are
			// needed.
			if (types.getLength() != notes_ck.getLength())
				continue;
			if (types.getLength() < 3)
				continue;
			String note1 = types.item(0).getFirstChild().getNodeValue();
			for (t = 0; t < BeatGroupCand.length; t++) {
				if (BeatGroupCand[t].equals(note1)) {
					break;
				}
			}
			if (t == BeatGroupCand.length)
				continue;
			// t reaches the type count only when all types match note1's text and none belongs to
			// a rest.
			for (t = 0; t < types.getLength(); t++) {
				Node type = types.item(t);
				if (!note1.equals(type.getFirstChild().getNodeValue())) {
					break;
				}
				if (IsRest(type.getParentNode())) {
					break;
				}
			}
			if (t != types.getLength())
				continue;
			NodeList note_chords = beat.getChildNodes();
			// Sized to the child count, which bounds the non-text nodes collected below.
			Node[] note_list = new Node[note_chords.getLength()];
			int num_note = 0, n = 0;
			int note1st = 0;
			for (n = 0; n < note_chords.getLength(); n++) {
				Node node = note_chords.item(n);// ノードを取得
				String nodename = node.getNodeName();// ノード名を得る
				if (nodename.equals("#text")) {
				} else {
					if (nodename.equals("note")
							|| nodename.equals("chord")) {
						note1st++;
					}
					if (note1st != 0) {
						note_list[num_note] = node;
						num_note++;
					}
				}
			}
			// Drops elements after the last note or chord. For an empty list n ends at -1 and
			// num_note at 0.
			for (n = num_note - 1; n >= 0; n--) {
				Node node = note_list[n];// ノードを取得
				String nodename = node.getNodeName();// ノード名を得る
				if (nodename.equals("note") || nodename.equals("chord")) {
					break;
				}
			}
			num_note = n + 1;
			// Any other element left between notes, such as a forward, disqualifies the group.
			for (n = 0; n < num_note; n++) {
				Node node = note_list[n];// ノードを取得
				String nodename = node.getNodeName();// ノード名を得る
				if (nodename.equals("note") || nodename.equals("chord")) {
				} else {
					break;
				}
			}
			if (n != num_note)
				continue;
			if (num_note < 3)
				continue;

			// Starts at 1 so the first note keeps its type.
			for (n = 1; n < num_note; n++) {
				Node node = note_list[n];// ノードを取得
				String nodename = node.getNodeName();// ノード名を得る
				if (nodename.equals("note") || nodename.equals("chord")) {
					ChangeTypeToBeam(node);
				}
			}
		}
	}

	private void ChangeTypeToBeam(Node node) {
		NodeList notes = ((Element) node).getElementsByTagName("type");
		if(notes.getLength()<1){
			return;
		}
		// Overwrites the first type's text, so later checks on this note read "beam".
		notes.item(0).getFirstChild().setNodeValue("beam");
	}

	private boolean IsRest(Node note) {
		NodeList rests = ((Element) note).getElementsByTagName("rest");
		if (rests.getLength() > 0) {
			return true;
		} else {
			return false;
		}
	}
}
