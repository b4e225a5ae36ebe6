/*
 * Moves zero-length barline-related elements out of the melodies of each measure's right and left
 * hands and places them again at the melody edges. getBarlineSFromMeasure detaches each melody
 * child whose _d-start equals its _d-end and whose tag is in the first column of
 * dic.zisho_copy_to_hands into a temporary element. alinBarlineAndRelatedElements then puts each
 * one at the start of the first melody of each non-dummy hand when _d-start is 0, or at the end of
 * the last melody otherwise. The right hand receives a deep copy and the left hand the element
 * itself.
 */
package SellaFen;

import JaldeLia.OctalDictionary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * 小節線関連要素の、左右の手への移動の処理を行います。
 *
 */
class StructureCopyToHandsElement {

	/**
	 * Shared by all instances; only its zisho_copy_to_hands table is read here.
	 */
	static OctalDictionary dic = new OctalDictionary();

	/**
	 * 与えられたmeasureから長さ0の小節線関連のnodeを見つけ、削除し、tmp_elementsに追加します。
	 * 
	 * @param tmp_elements
	 * @param measure
	 * @return 削除したnodeの個数
	 */
	private int getBarlineSFromMeasure(Node tmp_elements, Node measure) {

		NodeList hands = measure.getChildNodes();
		int num = 0;
		for (int m = 0; m < hands.getLength(); m++) {
			Node hand = hands.item(m);

			// 左手、右手以外のタグはスキップ
			if (hand == null)
				continue;
			String hand_name = hand.getNodeName();
			if (hand_name.equals("#text"))
				continue;
			if (!(hand_name.equals("righthand")) && !(hand_name.equals("lefthand")))
				continue;

			NodeList melodys = ((Element) hand).getElementsByTagName("melody");
			for (int h = 0; h < melodys.getLength(); h++) {
				Node melody = melodys.item(h);
				NodeList nodes = melody.getChildNodes();
				for (int n = 0; n < nodes.getLength(); n++) {

					// テキストノードはスキップ
					Node node = nodes.item(n);
					if (node == null)
						continue;
					String node_name = node.getNodeName();
					if (node_name.equals("#text"))
						continue;

					// duration = 0 only
					String ds = ((Element) node).getAttribute("_d-start");
					String de = ((Element) node).getAttribute("_d-end");
					if (!ds.equals(de)) {
						continue;
					}

					// 辞書に登録された要素なら移動する
					for (int s = 0;; s++) {
						if (s >= dic.zisho_copy_to_hands.length)
							break;
						String barlines = dic.zisho_copy_to_hands[s][0];
						if (barlines.equals(node_name)) {
							node.getParentNode().removeChild(node);
							tmp_elements.appendChild(node);
							num++;
							// The live child list shrank after the removal, so n-- makes the
							// sibling that moved into slot n get examined too.
							n--;
							break;
						}
					}
				}
			}
		}
		return num;
	}

	/**
	 * 小節線関連要素を左右の手のmelodyの先頭または末尾に配置します。
	 * 
	 * @param xmldoc
	 * @param pa
	 */
	public void alinBarlineAndRelatedElements(Document xmldoc, exec_paramter pa) {
		// 各measureを処理する
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			Element part = (Element) parts.item(pp);
			NodeList measures = part.getElementsByTagName("measure");
			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);

				// A new holder for each measure that is never attached to the document, so an
				// element not moved out of it is dropped.
				Node barlineS = xmldoc.createElement("tmp-barlines");
				if (getBarlineSFromMeasure(barlineS, measure) == 0) {
					continue;
				}
				NodeList barlines = barlineS.getChildNodes();
				if (barlines.getLength() == 0) {
					continue;
				}

				Node rFirst = null;
				Node rLast = null;
				Node lFirst = null;
				Node lLast = null;
				Node rFirstMelody = null;
				Node lFirstMelody = null;

				NodeList r_hands = ((Element) measure).getElementsByTagName("righthand");
				Node r_hand = r_hands.item(0);
				// Each measure is expected to hold a righthand and a lefthand, and each non-dummy
				// hand at least one melody. A first melody with no children gives a null rFirst,
				// and insertion then appends to that melody.
				if (!((Element) r_hand).getAttribute("type").equals("dummy")) {
					NodeList r_melodys = ((Element) r_hand).getElementsByTagName("melody");
					int num_m = r_melodys.getLength();
					rFirstMelody = r_melodys.item(0);
					rFirst = rFirstMelody.getFirstChild();
					rLast = r_melodys.item(num_m - 1);
				}

				NodeList l_hands = ((Element) measure).getElementsByTagName("lefthand");
				Node l_hand = l_hands.item(0);
				if (!((Element) l_hand).getAttribute("type").equals("dummy")) {
					NodeList l_melodys = ((Element) l_hand).getElementsByTagName("melody");
					int num_m = l_melodys.getLength();
					lFirstMelody = l_melodys.item(0);
					lFirst = lFirstMelody.getFirstChild();
					lLast = l_melodys.item(num_m - 1);
				}

				for (int bb = 0; bb < barlines.getLength(); bb++) {
					Node elm = barlines.item(bb);
					if (elm == null)
						continue;
					String elm_name = elm.getNodeName();
					if (elm_name.equals("#text"))
						continue;
					String ds = ((Element) elm).getAttribute("_d-start");
					// rFirst and lFirst were taken before any insertion, so several position-0
					// elements all go before the same original first child and keep their order.
					if (ds.equals("0")) {
						if (rFirstMelody != null)
							rFirstMelody.insertBefore(elm.cloneNode(true), rFirst);
						if (lFirstMelody != null) {
							lFirstMelody.insertBefore(elm, lFirst);
							// Inserting the original removes it from barlineS's live child list,
							// so bb-- keeps the next element from being skipped; when the left
							// hand is dummy the element stays and bb simply moves on.
							bb--;
						}
					} else {
						if (rLast != null)
							rLast.appendChild(elm.cloneNode(true));
						if (lLast != null) {
							lLast.appendChild(elm);
							bb--;
						}
					}
				}
			}
		}
	}
}
