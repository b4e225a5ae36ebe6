/*
 * Rewrites a braille-score DOM in place into a tree laid out for display, working one part at a
 * time and, inside each part, one measure at a time through a fixed sequence of element moves,
 * renames and deletions. For each part it may strip ornaments, merges split word-full texts,
 * records the part id and staff count, and moves part-level attribute children into the following
 * measure. It then cleans each measure, deletes listed nodes and attributes, writes staves and
 * chord-order data into matching score-part elements, stamps a version, and turns each title into
 * movement-title. Every helper builds new nodes through the shared field xml_0, and bindWordFull
 * and marge share the flag fl. The order matters: the neighbour-note searches need beat-group
 * parents, so all moves into notes happen before beat-groups are flattened.
 */
package sidm;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Instances keep state between calls: reconstruction stores the document it is working on, and
 * word-full merging keeps a flag across calls, so one instance processes one document at a time.
 */
public class SIDM_Generation_k {

	/**
	 * Document being rewritten; every helper creates its new elements and text nodes from it, so
	 * it must be assigned before any helper runs.
	 */
	private Document xml_0 = null;

	// 点字楽譜用XMLを読み込み表示用の木構造に再構築するメインルーチン
	public void reconstruction(Document xml, exec_paramter para) {
		// 不要なノード削除
		String[][] del_nodes = {
				{ "hand", "dummy" },
				{ "articulations", "artticulation-dummy" },
				{ "direction", "offset" },
				{ "direction", "staff" },
				{ "note", "post-articulations" },
				{ "notations", "technical" },
				{ "notations", "ornaments" },
				{ "note", "notations" },
				{ "part", "attribute" },
				{ "attribute-all", "clef" },
				{ "melody", "dynamics" },
				{ "melody", "direction" },
				{ "attribute-all", "staves" },
				{ "in-accord", "forward" },
				{ "melody", "ending-" },
				{ "melody", "buwake" },
				{ "clef", "staff" },
		};
		// アトリビュート（座標や小節線処理に係るパラメータ）の削除
		String[][] del_attrs = {
				{ "word-full", "s66" },
				{ "word-full", "e66" },
				{ "word-full", "move" },
				{ "word-full", "pos" },
				{ "word-abbr", "move" },
				{ "measure", "num_seq" },
				{ "measure", "div" },
				{ "note", "sequence" },
				{ "dynamics", "sequence" },
				{ "direction", "sequence" },
				{ "chord", "sequence" },
				{ "clef", "sequence" },
				{ "barline", "sequence" },
				{ "articulations", "harmonic-type" },
				{ "articulations", "stc-type" },
				{ "articulations", "tremolo-type" },
				{ "measure", "beats" },
				{ "measure", "beat-type" },
				{ "measure", "num-line" },
				{ "measure", "num-page" },
				{ "measure", "restart" },
				{ "measure", "staves" },
				{ "melody", "NumAchord" },
				{ "clef", "type" },
				{ "type", "beam" },
				{ "ending", "rule-3rd-point" },
				{ "note", "rule-3rd-point" },
				{ "note", "c-seq" },
				{ "note", "r-type" },
				{ "pedal-start", "rule-3rd-point" },
				{ "p", "rule-3rd-point" },
				{ "pp", "rule-3rd-point" },
				{ "ppp", "rule-3rd-point" },
				{ "pppp", "rule-3rd-point" },
				{ "mp", "rule-3rd-point" },
				{ "f", "rule-3rd-point" },
				{ "ff", "rule-3rd-point" },
				{ "fff", "rule-3rd-point" },
				{ "ffff", "rule-3rd-point" },
				{ "mf", "rule-3rd-point" },
				{ "fp", "rule-3rd-point" },
				{ "ffp", "rule-3rd-point" },
				{ "sf", "rule-3rd-point" },
				{ "fz", "rule-3rd-point" },
				{ "ffz", "rule-3rd-point" },
				{ "sfp", "rule-3rd-point" },
				{ "sff", "rule-3rd-point" },
				{ "rf", "rule-3rd-point" },
				{ "rfz", "rule-3rd-point" },
				{ "rinf", "rule-3rd-point" },
				{ "crescendo", "rule-3rd-point" },
				{ "diminuendo", "rule-3rd-point" },
				{ "crescendo-stop", "rule-3rd-point" },
				{ "diminuendo-stop", "rule-3rd-point" },
				{ "chord", "rule-3rd-point" },
				{ "repeat-forward", "rule-3rd-point" },
				{ "repeat-backward", "rule-3rd-point" },
				{ "melody", "pickup" },
		};
		// 音符に付属するノートタイプを示すノードを作ってnoteの最下位置に作成してから統合
		String[][] reconst_node = {
				{ "note-type", "accidental" },
				{ "note-type", "pitch" },
				{ "note-type", "note-stem" },
				{ "note-type", "type" },
				{ "note-type", "duration" },
				{ "note-type", "rest" },
				{ "note-type", "dot" },
				{ "note-type", "staff" },
				{ "note-type", "voice" },
				{ "note-type", "beam" },
				{ "note-type", "unpitched" },
				{ "note-type", "stem" },
				{ "note-type", "notehead-slash" },
				{ "note-type", "notehead-x" },
				{ "note-type", "notehead-cx" },
				{ "note-type", "stem-none" },
				{ "note-type", "lyric" },
				{ "prefix", "word-full" },
				{ "prefix", "pedal-start" },
				{ "prefix", "pedal-stop-start" },
				{ "prefix", "half-pedal-start" },
				{ "prefix", "sastain-pedal-start" },
				{ "prefix", "soft-pedal-start" },
				{ "prefix", "dynamics" },
				{ "prefix", "word-abbr" },
				{ "prefix", "crescendo" },
				{ "prefix", "diminuendo" },
				{ "prefix", "string" },
				{ "prefix", "slur-phrase" },
				{ "prefix", "position" },
				{ "prefix", "down-bow" },
				{ "prefix", "up-bow" },
				{ "prefix", "time-modification" },
				{ "prefix", "grace-slash" },
				{ "prefix", "grace" },
				{ "prefix", "turn" },
				{ "prefix", "flat-turn" },
				{ "prefix", "sharp-turn" },
				{ "prefix", "sharp-flat-turn" },
				{ "prefix", "inverted-turn" },
				{ "prefix", "flat-inverted-turn" },
				{ "prefix", "sharp-inverted-turn" },
				{ "prefix", "sharp-flat-inverted-turn" },
				{ "prefix", "delayed-turn" },
				{ "prefix", "delayed-flat-turn" },
				{ "prefix", "delayed-sharp-turn" },
				{ "prefix", "delayed-sharp-flat-turn" },
				{ "prefix", "delayed-inverted-turn" },
				{ "prefix", "delayed-inverted-flat-turn" },
				{ "prefix", "delayed-inverted-sharp-turn" },
				{ "prefix", "delayed-inverted-sharp-flat-turn" },
				{ "prefix", "trill-mark" },
				{ "prefix", "sharp-trill" },
				{ "prefix", "flat-trill" },
				{ "prefix", "arpeggiate-up" },
				{ "prefix", "arpeggiate-down" },
				{ "prefix", "mordent" },
				{ "prefix", "sharp-mordent" },
				{ "prefix", "natural-mordent" },
				{ "prefix", "inverted-mordent" },
				{ "prefix", "flat-inverted-mordent" },
				{ "prefix", "natural-inverted-mordent" },
				{ "prefix", "stopped" },
				{ "prefix", "snap-pizzicato" },
				{ "prefix", "staccato" },
				{ "prefix", "mezzo-staccato" },
				{ "prefix", "staccatissimo" },
				{ "prefix", "accent" },
				{ "prefix", "strong-accent" },
				{ "prefix", "tenuto" },
				{ "prefix", "detached-legato" },
				{ "prefix", "artificial-harmonic" },
				{ "prefix", "octave-shift" },
				{ "suffix", "opne-string" },
				{ "suffix", "fingering" },
				{ "suffix", "harmonic" },
				{ "suffix", "tremolo-single" },
				{ "suffix", "fermata" },
				{ "suffix", "delayed-fermata" },
				{ "suffix", "slur" },
				{ "suffix", "glissnad" },
				{ "suffix", "falloff" },
				{ "suffix", "doit" },
				{ "suffix", "tie" },
				{ "suffix", "slur-phrase-stop" },
				{ "suffix", "crescendo-stop" },
				{ "suffix", "diminuendo-stop" },
				{ "suffix", "pedal-stop" },
				{ "suffix", "breath-mark" },
				{ "suffix", "light-breath-mark" },
		};
		// 次note に移すシンボル
		String[] reconst_next_note = {
				"word-full",
				"pedal-start",
				"half-pedal-start",
				"sastain-pedal-start",
				"soft-pedal-start",
				"word-abbr",
				"p",
				"pp",
				"ppp",
				"pppp",
				"mp",
				"f",
				"ff",
				"fff",
				"ffff",
				"mf",
				"fp",
				"ffp",
				"sf",
				"sfp",
				"sfz",
				"rf",
				"rfz",
				"rinf",
				"crescendo",
				"diminuendo",
		};
		// 前note に移すシンボル
		String[] reconst_prev_note = {
				"crescendo-stop",
				"diminuendo-stop",
				"pedal-stop",
				"breath-mark"
		};
		// Element names that mkDynamics replaces with a dynamics element whose text is the name,
		// so <ff/> becomes <dynamics>ff</dynamics>. Most of these marks are first moved into the
		// next note by mvNextNote, and NoteReconst then files the new dynamics element under the
		// note's prefix.
		String[] dynamic_elements = { "f", "ff", "fff", "ffff", "p", "pp", "ppp", "pppp", "mf", "mp", "fp", "ffp", "sf", "fz", "ffz", "sfz", "sff", "rf", "rfz", "rinf" };
		// Exact, case- and dot-sensitive texts that make mkWordAbbr set _type-a="dynamic";
		// "cresc." and "cresc" both match, while any other text, such as "rit.", gives "tempo".
		String[] dynamic_abbr = { "cr.", "cr", "cre.", "cre", "cres.", "cres", "cresc.", "cresc", "decresc.", "decr", "dim.", "dim", "dimin.", "dimin" };
		// 属性名の変更（元の属性名, 新しい属性名）
		String[][] chg_attr = {
				{ "notehead-slash", "type", "_type-s" },
				{ "notehead-x", "type", "_type-s" },
				{ "notehead-cx", "type", "_type-s" },
				{ "time-modification", "type", "_type-s" },
				{ "tie", "type", "_type-s" },
				{ "hand", "staff", "_staff" },
				{ "measure", "divisions", "_divisions" },
				{ "measure", "dur", "_dur" },
				{ "melody", "dur", "_dur" },
				{ "melody", "voice", "_voice" },
				{ "slur", "voice", "_voice" },
				{ "beats", "number", "_number" },
				{ "beat-type", "number", "_number" },
				{ "time-modification", "number", "_number" },
				{ "chord", "c-num", "_c-num" },
		};
		//// 装飾音記号の削除
		String[][] del_ornaments = {
				{ "notations", "ornaments" },
		};
		//// 強弱記号・クレッシェンド・ディミヌエンドの削除
		String[][] del_dynamics = {
				{ "prefix", "dynamics" },
				{ "prefix", "crescendo" },
				{ "prefix", "diminuendo" },
				{ "suffix", "crescendo-stop" },
				{ "suffix", "diminuendo-stop" },
		};

		// Must be set before the first helper call, because each helper calls xml_0.createElement.
		xml_0 = xml;

		//// パートあたりの処理
		// パート単位で処理する
		NodeList parts = xml_0.getElementsByTagName("part");
		// One row per part holding {part id, staff count as text}. It is filled during the loop
		// but used only after it, because the staves elements under attribute-all are deleted by
		// del_nodes at the end of each part's processing.
		String[][] chord_order = new String[parts.getLength()][2];
		// The count is taken once; parts are never removed inside the loop, so the live list keeps
		// the same length.
		int num_parts = parts.getLength();
		// Within a part the order is fixed: ornament removal, word-full merging, chord-order
		// capture and attribute moving all run before any measure is visited, so the first measure
		// already holds the moved attribute-all.
		for (int p = 0; p < num_parts; p++) {

			// パートオブジェクトの取得
			Node part = parts.item(p);

			// オプションの処理：装飾音の削除
			if (para.ornament == 0) {
				// With ornament set to 0, ornaments directly under notations are removed before
				// any other step, so no later step ever sees them.
				rmNodes_array(part, del_ornaments);
			}

			// <word-full>の2つをまとめる
			bindWordFull(part);

			// chord-orderの一時的な格納
			setChordOrder(part, p, chord_order);

			// attribute要素の移動
			mvAttribute(part);

			//// 小節あたりの処理
			NodeList measures = ((Element) part).getElementsByTagName("measure");
			// The per-measure calls below depend on their order: slur and ending elements are
			// rewritten before marks are moved, marks are moved into neighbouring notes before
			// NoteReconst sorts them into note-type, prefix and suffix, and mkTremoloGroup needs
			// those suffix containers. The measure list is live but measures are never removed, so
			// getLength stays stable.
			for (int m = 0; m < measures.getLength(); m++) {
				// Prints the measure index to standard output as a progress trace.
				System.out.println("measure:" + m);
				// 小節オブジェクトの取得
				Node measure = measures.item(m);
				// 小節のパラメータを取得
				mkMeasure(measure, "measure_duration");
				// attributes要素の移動
				mvAttributes(measure);
				// divisions要素の移動
				mvDivisions(measure);
				// forward削除処理
				rmForward(measure);
				// tremolo属性の移動
				mkTremoloSingle(measure);
				// slur-start-pの移動
				mvSlurStartP(measure);
				// slur-startの移動
				mvSlurStart(measure);
				// slur-endの移動
				mvSlurEnd(measure);
				// keyを圧縮
				mkKey(measure);
				// endingの結合
				mkEnding(measure);
				// slur-nextの移動
				mvSlurNext(measure);
				// trill-mark用の処理
				mkTrillMark(measure);
				// noteの前にあるシンボルを次のnoteの中に移す
				mvNextNote(measure, reconst_next_note);
				// noteの後にあるシンボルを前のnoteの中に移す
				mvPrevNote(measure, reconst_prev_note);
				// dynamics要素の修正
				mkDynamics(measure, dynamic_elements);
				// 木構造をバラバラに表示用にまとめ直す
				NoteReconst(measure, reconst_node);
				// トレモロ表記を再構築
				mkTremoloGroup(measure);
				// word-abbr属性の設定
				mkWordAbbr(measure, dynamic_abbr);
				// 属性名の変更
				chgAttribute(measure, chg_attr);
				// Beat-groups are flattened only after every step that calls getNextNote or
				// getPrevNote, because both searches walk beat-group parents and siblings and
				// return null without them.
				NodeList melodys = ((Element) measure).getElementsByTagName("melody");
				for (int m1 = 0; m1 < melodys.getLength(); m1++) {
					Node melody = melodys.item(m1);
					// beat-groupを削除
					RmBeatGroups(melody);
				}
				// jumpmark処理
				mvJumpmark(measure);

			}
			// 多く仕様のタグと属性を削除して表示を楽にする
			rmNodes_array(part, del_nodes);
			// 不要な属性の削除
			rmAttributes_array(part, del_attrs);
			// When MoveDirectionToRight is 1, dynamics, crescendo and diminuendo are removed from
			// prefix and their stop marks from suffix. This works only because NoteReconst has
			// already created those containers, since the match is on the direct parent name.
			if (para.MoveDirectionToRight == 1) {
				rmNodes_array(part, del_dynamics);
			}

		}

		// コードオーダーの復帰
		mkChordOrder(num_parts, chord_order);
		// SIDMバージョンの設定
		mkSIDMVersion(xml_0);

		//タイトル部の処理
		chgTitle(xml_0);

	}

	// SIDM version の記述
	private void mkSIDMVersion(Document xml) {
		// Takes the first braille-score element in the document and marks it with _version="1";
		// the document must contain one, since the cast and setAttribute act on item(0).
		NodeList Scores = xml.getElementsByTagName("braille-score");
		Node Score = Scores.item(0);
		((Element) Score).setAttribute("_version", "1");
	}

	// タイトルの変換
	private void chgTitle(Document xml) {
		// Each title is replaced at the same position by a movement-title holding the title's
		// first-child text and its _b-code attribute. The list is live over the whole document, so
		// it shrinks as titles are removed.
		NodeList titles = xml.getElementsByTagName("title");

		// titleをmovement-titleに置き換える
		for (int i = 0; i < titles.getLength(); i++) {
			Node title = titles.item(i);
			String b_code = ((Element) title).getAttribute("_b-code");
			// The title's first child must exist; its node value is taken as the whole title text.
			String title_value = title.getFirstChild().getNodeValue(); // title名を取得
			Node movement_title = xml_0.createElement("movement-title");
			title.getParentNode().insertBefore(movement_title, title);
			movement_title.appendChild(xml.createTextNode(title_value));
			((Element) movement_title).setAttribute("_b-code", b_code);
			// 古いtitleを削除
			title.getParentNode().removeChild(title);
			// Removing the title shrinks the live list, so the index steps back to read the
			// element that moved into this slot; the loop ends when no title is left.
			i--;
		}
	}

	// ノード配下にデータが入っているかどうかをチェック
	private boolean hasChildNodes(Node n) {
		// Counts as data any child whose node name is not "#text", so an element holding only
		// whitespace or plain text is reported as empty, for example <technical> followed by a
		// newline and </technical> gives false.
		NodeList nodes = n.getChildNodes();
		int num = 0;
		if (nodes.getLength() < 1) {
			return false;
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Node nd = nodes.item(i);
			if (!nd.getNodeName().equals("#text")) {
				return true; // 何か一つでもデータがあればtrue
			}
		}
		return false;
	}

	// notationsにまとめる要素のリスト（"2"は中身が空なら削除する）
	private String[][] notations = {
			{ "arpeggiate", "1" }, //アルペジオ
			{ "tuplet", "1" }, //タプレット
			{ "slur", "1" }, //スラー
			{ "slur-next", "1" }, //スラー次小節から
			{ "slur-start", "1" }, //スラー
			{ "slur-end", "1" }, //スラー
			{ "slur-start-p", "1" }, //楽節スラー
			{ "technical", "2" }, //technicalタグの処理
			{ "articulations", "2" }, //articulationタグの処理
			{ "ornaments", "2" }, //ornamentsタグの処理
	};

	// note内のnotation系要素をnotations要素にまとめる
	private void reconstructNotationInNote(Node meas) {
		// The n_num and mems arrays are reused for every note and reset at the start of each
		// note's pass; their slots follow the rows of the notations table.
		int num = notations.length;
		int[] n_num = new int[num];
		NodeList[] mems = new NodeList[num];

		// 空の要素を削除
		NodeList nds = ((Element) meas).getElementsByTagName("note");
		// First pass: for table rows flagged "2", each matching element under a note that has no
		// element children is removed. The index only steps back when a node is removed, because
		// the live list shrinks by one.
		for (int n = 0; n < nds.getLength(); n++) {
			Node note = nds.item(n);
			for (int m = 0; m < num; m++) {
				if (notations[m][1].equals("2")) {
					NodeList nts = ((Element) note).getElementsByTagName(notations[m][0]);
					for (int i = 0; i < nts.getLength(); i++) {
						Node tmp = nts.item(i);
						if (!hasChildNodes(tmp)) {
							tmp.getParentNode().removeChild(tmp);
							i = i - 1;
						}
					}
				}
			}
		}

		// 先頭のslur-nextがmelodyのとき、それと同じslur-nextを削除
		for (int n = 0; n < nds.getLength(); n++) {
			// Second pass: when a note holds two or more slur-next elements and the first has
			// type="melody", every later one that is structurally equal to it (same name,
			// attributes and children, per isEqualNode) is removed, so duplicates collapse to a
			// single element.
			Node note = nds.item(n);
			NodeList nts = ((Element) note).getElementsByTagName("slur-next");
			if (nts.getLength() >= 2) {
				Node nt0 = nts.item(0);
				if (((Element) nt0).getAttribute("type").equals("melody")) {
					for (int i = 1; i < nts.getLength(); i++) {
						Node nt = nts.item(i);
						if (nt.isEqualNode(nt0)) {
							nt.getParentNode().removeChild(nt);
							i = i - 1;
						}
					}
				}
			}
		}
		// 対象要素をnotations要素の下に移す
		for (int n = 0; n < nds.getLength(); n++) {
			// Counts are reset per note, so a note with no listed elements leaves n_all at 0 and
			// gets no notations element.
			for (int i = 0; i < num; i++) {
				n_num[i] = 0;
			}
			Node note = nds.item(n);
			int n_all = 0;
			// Each kind is looked up anywhere under the note, so nested occurrences are gathered
			// too; n_all is their total.
			for (int m = 0; m < num; m++) {
				mems[m] = ((Element) note).getElementsByTagName(notations[m][0]);
				n_num[m] = mems[m].getLength();
				n_all = n_all + n_num[m];
			}
			// All matches are moved into one new notations element in table order, arpeggiate
			// first and ornaments last, whatever their order in the note. Each move removes the
			// item from the live list, which is why the index steps back.
			if (n_all != 0) {
				Node notat = xml_0.createElement("notations");
				for (int m = 0; m < num; m++) {
					if (n_num[m] != 0) {
						for (int i = 0; i < mems[m].getLength(); i++) {
							Node tmp = mems[m].item(i);
							notat.appendChild(tmp.getParentNode().removeChild(tmp));
							i--;
						}
					}
				}
				// The notations element is added as the note's last child.
				note.appendChild(notat);
			}
		}
	}

	// 音の高さにかかわるノード群をpitch要素にまとめる
	private void reconstructPitchNode(Node meas) {
		// For each note, only the first step, octave and alter found under it are moved into a new
		// pitch element, always in the order step, octave, alter; any further ones stay where they
		// were. A note with none of the three is left alone.
		NodeList nds = ((Element) meas).getElementsByTagName("note");
		for (int n = 0; n < nds.getLength(); n++) {
			Node note = nds.item(n);
			NodeList steps = ((Element) note).getElementsByTagName("step");
			NodeList octaves = ((Element) note).getElementsByTagName("octave");
			NodeList alters = ((Element) note).getElementsByTagName("alter");
			int nstep = steps.getLength();
			int noctave = octaves.getLength();
			int nalter = alters.getLength();

			if (nstep + noctave + nalter != 0) {
				Node pitch = xml_0.createElement("pitch");
				if (nstep != 0) {
					Node step = steps.item(0);
					pitch.appendChild(step.getParentNode().removeChild(step));
				}
				if (noctave != 0) {
					Node octave = octaves.item(0);
					pitch.appendChild(octave.getParentNode().removeChild(octave));
				}
				if (nalter != 0) {
					Node alter = alters.item(0);
					pitch.appendChild(alter.getParentNode().removeChild(alter));
				}
				// pitch becomes the note's first child; if moving the parts left the note empty,
				// getFirstChild is null and insertBefore simply appends.
				note.insertBefore(pitch, note.getFirstChild());
			}
		}
	}

	// 項目nodeを削除
	private void rmNodes(Node meas, String node) {
		// Removes every element with that name at any depth under meas. The index steps back after
		// each removal because the live list shrinks, and removing an ancestor also drops its
		// descendants from the list.
		NodeList nds = ((Element) meas).getElementsByTagName(node);
		for (int n = 0; n < nds.getLength(); n++) {
			Node nd = nds.item(n);
			nd.getParentNode().removeChild(nd);
			n--;
		}
	}

	// オリジナルXMLファイルのコピーを作る
	private Document copyDocument(Document xml) {
		// Builds a new empty document and deep-imports the first braille-score element into it,
		// leaving the source untouched; null is returned only when no DocumentBuilder can be
		// configured.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			return null;
		}
		// 親ノードを生成
		Document xml_1 = db.newDocument();
		Node node = xml_1.importNode(xml.getElementsByTagName("braille-score").item(0), true);
		xml_1.appendChild(node);
		return xml_1;
	}

	// 指定した手の要素をhand要素に置き換える（lefthandは_staff=2、それ以外は1）
	private void changeHandName(Node measure, String hd) {
		// Each element named hd is replaced in place by a hand element with _staff "2" for
		// lefthand and "1" for any other name. Its children keep their order because appendChild
		// takes each one out of the live childNodes list, hence c--.
		NodeList rhands = ((Element) measure).getElementsByTagName(hd);
		String nh = "1";
		if (hd.equals("lefthand")) {
			nh = "2";
		}
		for (int r = 0; r < rhands.getLength(); r++) {
			Node rhand = rhands.item(r);
			Node hand = xml_0.createElement("hand");
			((Element) hand).setAttribute("_staff", nh);
			rhand.getParentNode().insertBefore(hand, rhand);
			NodeList childs = rhand.getChildNodes();
			for (int c = 0; c < childs.getLength(); c++) {
				hand.appendChild(childs.item(c));
				c--;
			}
			rhand.getParentNode().removeChild(rhand);
			// The replaced element leaves the live list of hd elements, while the new hand element
			// never matches that name, so the index steps back to read the next one.
			r--;
		}
	}

	// hd1要素の_dur属性を小節に移し、hd1要素を削除する
	private void mkMeasure(Node measure, String hd1) {
		// Copies the _dur attribute of the first hd1 element (measure_duration when called from
		// reconstruction) onto the measure, then removes that element. The element must exist and
		// be a direct child of the measure, since removeChild is called on the measure itself; an
		// absent _dur gives the measure an empty _dur.
		NodeList m_durs1 = ((Element) measure).getElementsByTagName(hd1);
		Node m_dur1 = m_durs1.item(0);
		String dur_attr = ((Element) m_dur1).getAttribute("_dur");
		if (dur_attr != null) {
			((Element) measure).setAttribute("_dur", dur_attr);
		}
		((Element) measure).removeChild(m_dur1);
	}

	//ある条件要素を削除する
	private void rmNodes_array(Node root, String[][] del_nodes) {
		// Each row is {parent name, child name}: every element with the child name under root is
		// removed only when its immediate parent has the given name. For example
		// {"melody","dynamics"} drops a dynamics sitting directly under melody but keeps one
		// inside a note's prefix. The index steps back only after a removal.
		int num_nodes = del_nodes.length;
		for (int i = 0; i < num_nodes; i++) {
			NodeList children = ((Element) root).getElementsByTagName(del_nodes[i][1]);
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				Node parent = child.getParentNode();
				if (parent.getNodeName().equals(del_nodes[i][0])) {
					try {
						((Element) parent).removeChild(child);
						j--;
					} catch (NullPointerException e) {
					}
				}
			}
		}
	}

	//ある属性を削除する
	private void rmAttributes_array(Node root, String[][] del_attrs) {
		// Each row is {element name, attribute name}, and the attribute is removed from every
		// element of that name at any depth under root; elements that lack the attribute are
		// unchanged by DOM removeAttribute.
		int num_attrs = del_attrs.length;
		for (int i = 0; i < num_attrs; i++) {
			NodeList nodes = ((Element) root).getElementsByTagName(del_attrs[i][0]);
			for (int j = 0; j < nodes.getLength(); j++) {
				Node node = nodes.item(j);
				((Element) node).removeAttribute(del_attrs[i][1]);
			}
		}
	}

	// noteの子孫要素をnote-type・prefix・suffixの下にまとめ直す
	private void NoteReconst(Node measure, String[][] reconst_node) {
		// 木構造をバラバラに表示用にまとめ直す
		NodeList notes = ((Element) measure).getElementsByTagName("note");
		// Every note gets three new containers appended at its end, in the order note-type,
		// prefix, suffix. Then, row by row, every descendant of the note with the row's name is
		// moved into the row's container, so each container's children follow the table order, not
		// the source order; a note with <dot/> before its pitch ends with pitch then dot in
		// note-type. Because the containers are themselves under the note, later rows also search
		// inside them.
		int num_reconst_nodes = reconst_node.length;

		// The list of notes is live, but containers and moved marks are never named note, so its
		// length does not change here.
		for (int i = 0; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			Node note_type = xml_0.createElement("note-type");
			Node prefix = xml_0.createElement("prefix");
			Node suffix = xml_0.createElement("suffix");
			note.appendChild(note_type);
			note.appendChild(prefix);
			note.appendChild(suffix);
			for (int j = 0; j < num_reconst_nodes; j++) {
				NodeList b_tags = ((Element) note).getElementsByTagName(reconst_node[j][1]);
				if (b_tags.getLength() != 0) {
					// 移動中にNodeListが変化するのでバッファに退避
					Node b_tags_buff[] = new Node[b_tags.getLength()];
					for (int k = 0; k < b_tags.getLength(); k++) {
						b_tags_buff[k] = b_tags.item(k);
					}
					// バッファを参照しながらb_tagsを削除してnote-type・prefix・suffix要素の子にする
					int b_tags_length = b_tags.getLength();
					for (int k = 0; k < b_tags_length; k++) {
						Node b_tag = b_tags_buff[k];
						b_tag.getParentNode().removeChild(b_tag);
						if (reconst_node[j][0].equals("note-type")) {
							note_type.appendChild(b_tag);
						} else if (reconst_node[j][0].equals("prefix")) {
							prefix.appendChild(b_tag);
						} else if (reconst_node[j][0].equals("suffix")) {
							suffix.appendChild(b_tag);
						}
					}
				}
			}
		}
	}

	// part直下のattributeの子要素を次のmeasure先頭のattribute-allに移す
	private void mvAttribute(Node part) {
		// For each attribute element directly under part, its children are moved into a new
		// attribute-all placed as the first child of the next sibling measure. The emptied
		// attribute stays and is deleted later by the {"part","attribute"} row of del_nodes. An
		// attribute with no following measure is left as it is.
		NodeList attributes = ((Element) part).getElementsByTagName("attribute");
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			Node attribute_parent = ((Element) attribute).getParentNode();
			if (attribute_parent.getNodeName().equals("part")) {
				NodeList attribute_children = attribute.getChildNodes();
				Node next_node = attribute.getNextSibling();
				// Walks forward over whitespace and any other siblings until a measure or the end
				// of the part.
				while (true) {
					if (next_node == null) {
						break;
					}
					if (next_node.getNodeName().equals("measure")) {
						break;
					}
					next_node = next_node.getNextSibling();
				}
				if (next_node != null) {
					Node attribute_all = xml_0.createElement("attribute-all");
					next_node.insertBefore(attribute_all, next_node.getFirstChild());
					for (int j = 0; j < attribute_children.getLength(); j++) {
						Node attribute_child = attribute_children.item(j);
						attribute_all.appendChild(attribute_child);
						j--;
					}
				}
			}

		}
	}

	// clef要素の修正
	private void mkClef(Node measure) {
		NodeList clefs = ((Element) measure).getElementsByTagName("clef");
		int num_clefs = clefs.getLength();
		// Each clef loses its type and line attributes and gets a sign child appended; a line
		// child is added only under the condition tested at 695.
		for (int i = 0; i < num_clefs; i++) {
			Node clef = clefs.item(i);
			String sign = ((Element) clef).getAttribute("type");
			String line = ((Element) clef).getAttribute("line");
			((Element) clef).removeAttribute("type");
			((Element) clef).removeAttribute("line");
			Node clef_sign = xml_0.createElement("sign");
			clef.appendChild(clef_sign);
			clef_sign.setNodeValue(sign);
			if (sign != "percussion" && line == null) {
				Node clef_line = xml_0.createElement("line");
				clef.appendChild(clef_line);
				if (sign == "G") {
					line = "2";
				} else if (sign == "F") {
					line = "4";
				} else if (sign == "C") {
					line = "3";
				}
				clef_line.setNodeValue(line);
			}

		}
	}

	// division要素をdivisionsに置き換え、divisionsの値を小節の属性に移す
	private void mvDivisions(Node measure) {
		// First step: within each attributes element, every direct child named division is
		// replaced by a divisions element with the same text, appended at the end. The children
		// are copied to an array first because removeChild shifts the live childNodes list.
		NodeList attributes = ((Element) measure).getElementsByTagName("attributes");
		int num_attributes = attributes.getLength();
		for (int i = 0; i < num_attributes; i++) {
			Node attribute = attributes.item(i);
			NodeList attribute_children = attribute.getChildNodes();
			int num_attribute_children = attribute_children.getLength();
			Node[] attribute_children_tmp = new Node[num_attribute_children];
			for (int j = 0; j < num_attribute_children; j++) {
				attribute_children_tmp[j] = attribute_children.item(j);
			}
			for (int j = 0; j < num_attribute_children; j++) {
				Node attribute_child = attribute_children_tmp[j];
				if (attribute_child.getNodeName().equals("division")) {
					String division_value = attribute_child.getTextContent();
					Node new_division = xml_0.createElement("divisions");
					attribute.appendChild(new_division);
					new_division.appendChild(xml_0.createTextNode(division_value));
					attribute.removeChild(attribute_child);
				}
			}
		}
		// 最初のdivisionsの値をmeasureの_divisions属性にしてdivisionsを削除
		NodeList divisions = ((Element) measure).getElementsByTagName("divisions");
		// Second step: only the first divisions element in the measure is used; its text becomes
		// the measure's _divisions attribute and the element is removed. A measure without
		// divisions is left unchanged.
		int num_divisions = divisions.getLength();
		if (num_divisions == 0) {
			return;
		}
		Node division = divisions.item(0);
		// The divisions element must have a first child; its node value is taken as the division
		// count.
		String value_division = division.getFirstChild().getNodeValue();
		Node now_node = division;
		Node parent_node = now_node.getParentNode();
		// Climbs ancestors until it reaches one named measure; the attribute is always written to
		// the measure passed in, and the climb only decides when to stop.
		while (true) {
			parent_node = now_node.getParentNode();
			if (parent_node.getNodeName().equals("measure")) {
				((Element) measure).setAttribute("_divisions", value_division);
				division.getParentNode().removeChild(division);
				return;
			}
			now_node = parent_node;
		}
	}

	// word-abbrの文字列がdynamic_abbr[]のリストにあれば_type-aをdynamic、なければtempoにする
	private void mkWordAbbr(Node measure, String[] dynamic_abbr) {
		// Each word-abbr's first-child text must match an entry of dynamic_abbr exactly to be
		// typed "dynamic"; any non-match keeps the default "tempo". The element must have a first
		// child.
		NodeList word_abbrs = ((Element) measure).getElementsByTagName("word-abbr");
		int num_word_abbrs = word_abbrs.getLength();
		int num_dynamic_abbr = dynamic_abbr.length;
		for (int i = 0; i < num_word_abbrs; i++) {
			Node word_abbr = word_abbrs.item(i);
			String abbr = word_abbr.getFirstChild().getNodeValue();
			String type_a = "tempo";
			for (int j = 0; j < num_dynamic_abbr; j++) {
				if (dynamic_abbr[j].equals(abbr)) {
					type_a = "dynamic";
				}
			}
			((Element) word_abbr).setAttribute("_type-a", type_a);
		}

	}

	// key要素の圧縮
	private void mkKey(Node measure) {
		// For each key, flat, sharp and natural children are counted and their _b-code values
		// joined in document order. keycheck, timecheck and tie are skipped entirely, while any
		// other element child adds its _b-code without being counted. Example: three <flat>
		// children with codes c1, c2, c3 give _b-code "c1c2c3" and a single <flat>3</flat>.
		NodeList keys = ((Element) measure).getElementsByTagName("key");
		int num_keys = keys.getLength();
		for (int i = 0; i < num_keys; i++) {
			Node key = keys.item(i);
			NodeList key_children = key.getChildNodes();
			int num_key_children = key_children.getLength();
			int num_natural = 0;
			int num_sharp = 0;
			int num_flat = 0;
			String symbol_all = "";
			for (int j = 0; j < num_key_children; j++) {
				Node key_child = key_children.item(j);
				if (!key_child.getNodeName().equals("#text")) {
					String symbol = ((Element) key_child).getAttribute("_b-code");
					if (key_child.getNodeName().equals("flat")) {
						num_flat++;
					} else if (key_child.getNodeName().equals("sharp")) {
						num_sharp++;
					} else if (key_child.getNodeName().equals("natural")) {
						num_natural++;
					} else if (key_child.getNodeName().equals("keycheck") || key_child.getNodeName().equals("timecheck") || key_child.getNodeName().equals("tie")) {
						continue;
					}
					symbol_all = symbol_all.concat(symbol);
				}
			}
			// 個別の記号がなければflat4などの要素名から数を求める
			if (num_flat == 0 && num_sharp == 0 && num_natural == 0) {
				for (int j = 0; j < num_key_children; j++) {
					Node key_child = key_children.item(j);
					if (!key_child.getNodeName().equals("#text")) {
						String child_name = key_child.getNodeName();

						if (child_name.equals("flat4")) {
							num_flat = 4;
						} else if (child_name.equals("flat5")) {
							num_flat = 5;
						} else if (child_name.equals("flat6")) {
							num_flat = 6;
						} else if (child_name.equals("sharp4")) {
							num_sharp = 4;
						} else if (child_name.equals("sharp5")) {
							num_sharp = 5;
						} else if (child_name.equals("sharp6")) {
							num_sharp = 6;
						} else if (child_name.equals("natural4")) {
							num_natural = 4;
						} else if (child_name.equals("natural5")) {
							num_natural = 5;
						} else if (child_name.equals("natural6")) {
							num_natural = 6;
						}
					}
				}
			}

			// 親key下の要素総入れ替え
			for (int j = 0; j < num_key_children; j++) {
				// num_key_children was taken before any removal and includes text nodes, so
				// removing the first child that many times empties the key before the counted
				// elements are appended.
				key.removeChild(key.getFirstChild());
			}
			// Replacement children are appended in the fixed order natural, sharp, flat; a count
			// of zero adds no element, and _b-code is set even when empty.
			if (num_natural > 0) {
				Node new_key = xml_0.createElement("natural");
				key.appendChild(new_key);
				String node_value = Integer.toString(num_natural);
				new_key.appendChild(xml_0.createTextNode(node_value));
			}
			if (num_sharp > 0) {
				Node new_key = xml_0.createElement("sharp");
				key.appendChild(new_key);
				String node_value = Integer.toString(num_sharp);
				new_key.appendChild(xml_0.createTextNode(node_value));
			}

			if (num_flat > 0) {
				Node new_key = xml_0.createElement("flat");
				key.appendChild(new_key);
				String node_value = Integer.toString(num_flat);
				new_key.appendChild(xml_0.createTextNode(node_value));
			}
			((Element) key).setAttribute("_b-code", symbol_all);
		}
	}

	// ending1～ending9要素を番号付きのending要素に置き換える
	private void mkEnding(Node measure) {

		// Elements ending1 through ending9 are each replaced in place by an ending element whose
		// text is the digit. _d-end, _d-start and _b-code are copied as read (empty when absent),
		// and _type-s only when it equals "-".
		for (int j = 1; j < 10; j++) {
			String end_name = "ending" + Integer.toString(j);
			NodeList ends = ((Element) measure).getElementsByTagName(end_name);
			int num_ends = ends.getLength();
			for (int i = 0; i < ends.getLength(); i++) {
				Node end = ends.item(i);
				if (!end.getNodeName().equals("#text")) {
					String d_end = ((Element) end).getAttribute("_d-end");
					String d_start = ((Element) end).getAttribute("_d-start");
					String symbol = ((Element) end).getAttribute("_b-code");
					String type_s = ((Element) end).getAttribute("_type-s");

					String node_name = end.getNodeName();
					// "ending" has six letters, so charAt(6) is the trailing digit; for ending3
					// the digit is '3' and subtracting '0' gives 3.
					int num = node_name.charAt(6) - '0';
					Node parent = end.getParentNode();
					Node next_node = end.getNextSibling();

					// 新しいending要素を挿入
					Node new_end = xml_0.createElement("ending");
					parent.insertBefore(new_end, next_node);
					((Element) new_end).setAttribute("_d-end", d_end);
					((Element) new_end).setAttribute("_d-start", d_start);
					((Element) new_end).setAttribute("_b-code", symbol);
					if (type_s.equals("-")) {
						((Element) new_end).setAttribute("_type-s", type_s);
					}
					new_end.appendChild(xml_0.createTextNode(Integer.toString(num)));
					parent.removeChild(end);
					// The new element is named ending, not endingN, so it does not join the live
					// list; removing the old one shrinks the list and the index steps back.
					i--;
				}
			}
		}
	}

	// wavy-lineをtrill-markに置き換える（既にtrill-markがあればwavy-lineを削除するだけ）
	private void mkTrillMark(Node measure) {
		// Every wavy-line is removed. If its parent has no trill-mark anywhere beneath it, a new
		// empty trill-mark takes the wavy-line's place; otherwise the existing trill-mark stands
		// alone. The index steps back in both branches because the removal shrinks the live list.
		NodeList wavy_lines = ((Element) measure).getElementsByTagName("wavy-line");
		int num_mordent = wavy_lines.getLength();
		for (int i = 0; i < wavy_lines.getLength(); i++) {
			Node wavy_line = wavy_lines.item(i);
			Node parent = wavy_line.getParentNode();
			NodeList trill_marks = ((Element) parent).getElementsByTagName("trill-mark");
			int num_trill_marks = trill_marks.getLength();
			if (num_trill_marks > 0) {
				parent.removeChild(wavy_line);
				i--;
			} else {
				Node new_trill_mark = xml_0.createElement("trill-mark");
				parent.insertBefore(new_trill_mark, wavy_line);
				parent.removeChild(wavy_line);
				i--;
			}
		}
	}

	//chord-orderの一時的な格納
	private void setChordOrder(Node part, int p, String[][] chord_order) {
		// Records the part's id and the first-child text of the first staves element found
		// anywhere under the part, or "1" when the part has none. It must run before del_nodes
		// removes staves at the end of the part.
		chord_order[p][0] = ((Element) part).getAttribute("id");
		NodeList staves = ((Element) part).getElementsByTagName("staves");
		int num_staff = staves.getLength();
		if (num_staff == 0) {
			chord_order[p][1] = "1";
		} else {
			Node staff = staves.item(0);
			chord_order[p][1] = staff.getFirstChild().getNodeValue();
		}
	}

	//chord-orderを戻す
	private void mkChordOrder(int num_parts, String[][] chord_order) {
		// For each score-part whose id matches a recorded part, appends staves/num holding the
		// count, then one sub-part/chord-order per staff. One staff gives a single "bottom"; more
		// staves alternate starting with "top", so 2 gives top, bottom and 3 gives top, bottom,
		// top. A non-numeric count makes Integer.valueOf throw NumberFormatException. A duplicate
		// id appends one more staves block, and a score-part with no match is left unchanged.
		NodeList score_parts = xml_0.getElementsByTagName("score-part");
		for (int i = 0; i < score_parts.getLength(); i++) {
			Node score_part = score_parts.item(i);

			for (int j = 0; j < num_parts; j++) {
				if (((Element) score_part).getAttribute("id").equals(chord_order[j][0])) {
					Node score_part_staves = xml_0.createElement("staves");
					Node staves_num = xml_0.createElement("num");
					score_part.appendChild(score_part_staves);
					score_part_staves.appendChild(staves_num);
					String node_value = chord_order[j][1];
					staves_num.appendChild(xml_0.createTextNode(node_value));
					int num_staves = Integer.valueOf(chord_order[j][1]);
					if (num_staves == 1) {
						Node sub_part = xml_0.createElement("sub-part");
						Node staves_chord_order = xml_0.createElement("chord-order");
						score_part_staves.appendChild(sub_part);
						sub_part.appendChild(staves_chord_order);
						staves_chord_order.appendChild(xml_0.createTextNode("bottom"));
					} else {
						for (int m = 0; m < num_staves; m++) {
							if (m % 2 == 0) {
								Node sub_part = xml_0.createElement("sub-part");
								Node staves_chord_order = xml_0.createElement("chord-order");
								score_part_staves.appendChild(sub_part);
								sub_part.appendChild(staves_chord_order);
								staves_chord_order.appendChild(xml_0.createTextNode("top"));
							} else {
								Node sub_part = xml_0.createElement("sub-part");
								Node staves_chord_order = xml_0.createElement("chord-order");
								score_part_staves.appendChild(sub_part);
								sub_part.appendChild(staves_chord_order);
								staves_chord_order.appendChild(xml_0.createTextNode("bottom"));
							}
						}
					}
				}

			}
		}
	}

	//tremolo-singleのタグ値を属性に移動
	private void mkTremoloSingle(Node measure) {
		// The first child's text, which must exist, becomes the _type-s attribute and that child
		// is removed. The element itself stays, so the live list keeps its length and no index
		// adjustment is needed.
		NodeList tremolos = ((Element) measure).getElementsByTagName("tremolo-single");
		for (int i = 0; i < tremolos.getLength(); i++) {
			Node tremolo = tremolos.item(i);
			String value = tremolo.getFirstChild().getNodeValue();
			((Element) tremolo).setAttribute("_type-s", value);
			tremolo.removeChild(tremolo.getFirstChild());
		}
	}

	//ダブルトレモロの評価
	private void mkTremoloGroup(Node measure) {
		// For n = 1..9, each tremolo-doubleN marker is replaced by a tremolo-group holding the
		// note before it and the note after it, each widened to its enclosing chord if it has one.
		// A tremolo-double with _type-s=n is then added to the first suffix under the earlier
		// note. Both neighbours must be direct children of the marker's parent, since removeChild
		// is called on that parent, and getPrevNote and getNextNote need a beat-group parent to
		// find them.
		for (int n = 1; n < 10; n++) {
			String tremolo_name = "tremolo-double" + Integer.toString(n);
			NodeList tremolos = ((Element) measure).getElementsByTagName(tremolo_name);
			for (int i = 0; i < tremolos.getLength(); i++) {
				Node tremolo = tremolos.item(i);
				Node parent = tremolo.getParentNode();
				Node prev_note = getPrevNote(tremolo);
				Node next_note = getNextNote(tremolo);
				if (prev_note.getParentNode().getNodeName().equals("chord")) {
					prev_note = prev_note.getParentNode();
				}
				if (next_note.getParentNode().getNodeName().equals("chord")) {
					next_note = next_note.getParentNode();
				}
				Node tremolo_group = xml_0.createElement("tremolo-group");
				Node tremolo_double = xml_0.createElement("tremolo-double");
				// The group is inserted before the marker, so the two notes end up at the marker's
				// position, earlier note first.
				parent.insertBefore(tremolo_group, tremolo);
				parent.removeChild(prev_note);
				tremolo_group.appendChild(prev_note);
				parent.removeChild(next_note);
				tremolo_group.appendChild(next_note);

				NodeList sufixs = ((Element) prev_note).getElementsByTagName("suffix");
				// NoteReconst normally gives every note a suffix already. When one is missing, the
				// new suffix added here is still found by sufixs.item(0), because the list from
				// getElementsByTagName is live.
				if (sufixs.getLength() < 1) {
					if (prev_note.getNodeName().equals("note")) {
						prev_note.appendChild(xml_0.createElement("suffix"));
					} else {
						NodeList notes = ((Element) prev_note).getElementsByTagName("note");
						notes.item(0).appendChild(xml_0.createElement("suffix"));
					}
				}
				sufixs.item(0).appendChild(tremolo_double);
				((Element) tremolo_double).setAttribute("_type-s", Integer.toString(n));
				parent.removeChild(tremolo);
				// The marker is removed from the live list, so the index steps back to read the
				// next marker of the same n.
				i--;
			}
		}
	}

	// dynamics要素の修正
	private void mkDynamics(Node measure, String[] dynamic_elements) {
		// For each dynamic name, every occurrence is replaced by a dynamics element whose text is
		// that name. The new element is appended at the end of the same parent rather than in the
		// old position, so a note holding <mf/> gains <dynamics>mf</dynamics> as its last child.
		// The occurrences are copied first because each removal shrinks the live list.
		int num_dynamic_elements = dynamic_elements.length;
		for (int l = 0; l < num_dynamic_elements; l++) {
			NodeList dynamics = ((Element) measure).getElementsByTagName(dynamic_elements[l]);
			int num_dynamics = dynamics.getLength();
			Node[] dynamics_array = new Node[num_dynamics];
			for (int i = 0; i < num_dynamics; i++) {
				dynamics_array[i] = dynamics.item(i);
			}
			for (int i = 0; i < num_dynamics; i++) {
				Node dynamic = dynamics_array[i];
				Node parent_node = dynamic.getParentNode();
				Node node_dynamic = xml_0.createElement("dynamics");
				parent_node.appendChild(node_dynamic);
				node_dynamic.appendChild(xml_0.createTextNode(dynamic_elements[l]));
				dynamic.getParentNode().removeChild(dynamic);
			}
		}
	}

	//repeat-forwardとrepeat-backwardなどをjumpmarkに集める
	private void mvJumpmark(Node measure) {
		// Each repeat or jump symbol becomes a fresh empty element of the same name inside a
		// jumpmark placed before the symbol's parent; the jumpmark copies the parent's _d-start
		// and _d-end. The symbol's own attributes and children are not carried over. Example: a
		// barline holding segno and coda gives segno a new jumpmark J before the barline, then
		// coda finds J as the barline's previous sibling and joins it; the emptied barline is then
		// removed.
		String[] repeat_symbol = { "repeat-forward", "repeat-backward", "dc", "ds", "segno", "coda", "to-coda", "fine", };
		int num_repeat_symbol = repeat_symbol.length;
		for (int i = 0; i < num_repeat_symbol; i++) {
			NodeList repeats = ((Element) measure).getElementsByTagName(repeat_symbol[i]);
			int num_repeats = repeats.getLength();
			if (num_repeats >= 1) {
				Node[] repeat_array = new Node[num_repeats];
				for (int j = 0; j < num_repeats; j++) {
					repeat_array[j] = repeats.item(j);

				}
				for (int j = 0; j < num_repeats; j++) {
					Node repeat = repeat_array[j];
					Node parent_repeat = repeat.getParentNode();
					// "jumpmark"要素を作り親の属性をコピー
					Node jumpmark = xml_0.createElement("jumpmark");
					Node new_repeat = xml_0.createElement(repeat_symbol[i]);
					((Element) jumpmark).setAttribute("_d-start", ((Element) parent_repeat).getAttribute("_d-start"));
					((Element) jumpmark).setAttribute("_d-end", ((Element) parent_repeat).getAttribute("_d-end"));
					// repeatの場所より前におく
					Node grand_parent_repeat = parent_repeat.getParentNode();
					Node previous_parent = parent_repeat.getPreviousSibling();
					// With no previous sibling at all, a new jumpmark is always started.
					if (previous_parent == null) {
						grand_parent_repeat.insertBefore(jumpmark, parent_repeat);
						jumpmark.appendChild(new_repeat);
					} else {
						// Only one whitespace node is skipped when looking for an earlier jumpmark
						// to join.
						if (previous_parent.getNodeName().equals("#text")) {
							previous_parent = previous_parent.getPreviousSibling();
						}
						if (previous_parent != null && previous_parent.getNodeName().equals("jumpmark")) {
							previous_parent.appendChild(new_repeat);
						} else {
							grand_parent_repeat.insertBefore(jumpmark, parent_repeat);
							jumpmark.appendChild(new_repeat);
						}
					}
					parent_repeat.removeChild(repeat);
					// The parent is removed once its last element child is gone, so a barline that
					// held only repeat symbols disappears.
					if (!HasChild(parent_repeat)) {
						grand_parent_repeat.removeChild(parent_repeat);
					}
				}
			}
		}
	}

	/**
	 * Same test as hasChildNodes: true only when some child's node name is not "#text", so
	 * whitespace-only content counts as empty.
	 */
	private boolean HasChild(Node bar) {
		NodeList bar_children = bar.getChildNodes();
		if (bar_children.getLength() == 0) {
			return false;
		} else {
			int num = 0;
			for (int i = 0; i < bar_children.getLength(); i++) {
				if (!bar_children.item(i).getNodeName().equals("#text")) {
					return true;
				}
			}
		}
		return false;

	}

	//属性名を変更する
	private void chgAttribute(Node measure, String[][] chg_attr) {
		// Each row is {element name, old attribute, new attribute}: for every matching element
		// under the measure, a non-empty old value is copied to the new name and the old attribute
		// removed. tie type="start" becomes tie _type-s="start". getAttribute returns "" when the
		// attribute is absent, so both absent and empty values stay under the old name.
		int num_attr = chg_attr.length;
		for (int i = 0; i < num_attr; i++) {
			NodeList chg_tags = ((Element) measure).getElementsByTagName(chg_attr[i][0]);
			int num_chg_tags = chg_tags.getLength();
			for (int j = 0; j < num_chg_tags; j++) {
				Node chg_tag = chg_tags.item(j);
				String chg_attr_value = "";
				try {
					chg_attr_value = ((Element) chg_tag).getAttribute(chg_attr[i][1]);
				} catch (NullPointerException e) {
					System.out.println("null process");
					chg_attr_value = "";
				}
				if (!chg_attr_value.equals("")) {
					((Element) chg_tag).setAttribute(chg_attr[i][2], chg_attr_value);
					((Element) chg_tag).removeAttribute(chg_attr[i][1]);
				}
			}
		}
	}

	//slur-start-pの属性値をもとに楽節スラーのslur-phrase_type-r="start"を作成
	private void mvSlurStartP(Node measure) {
		// For every slur-start-p, a slur-phrase with _type-r="start" and the same _b-code is
		// appended to its parent, which NoteReconst later files under prefix. The slur-start-p
		// itself stays, and the count is printed to standard output.
		NodeList slur_start_ps = ((Element) measure).getElementsByTagName("slur-start-p");
		int num_slur_start_ps = slur_start_ps.getLength();
		System.out.println("slur-start-p :" + num_slur_start_ps);
		for (int i = 0; i < num_slur_start_ps; i++) {
			Node slur_start_p = slur_start_ps.item(i);
			String symbol_attr = ((Element) slur_start_p).getAttribute("_b-code");
			Node slur_phrase = xml_0.createElement("slur-phrase");
			Node parent = slur_start_p.getParentNode();
			parent.appendChild(slur_phrase);
			((Element) slur_phrase).setAttribute("_type-r", "start");
			((Element) slur_phrase).setAttribute("_b-code", symbol_attr);
		}
	}

	//slur-startの属性値をもとにslurを作成
	private void mvSlurStart(Node measure) {
		// For every slur-start, a slur carrying its type as _type-s, _type-r="start" and its
		// _b-code is appended to the same parent, which NoteReconst later files under suffix; the
		// slur-start stays in place.
		NodeList slur_starts = ((Element) measure).getElementsByTagName("slur-start");
		int num_slur_starts = slur_starts.getLength();
		for (int i = 0; i < num_slur_starts; i++) {
			Node slur_start = slur_starts.item(i);
			String symbol_attr = ((Element) slur_start).getAttribute("_b-code");
			String Type_attr = ((Element) slur_start).getAttribute("type");
			Node parent = slur_start.getParentNode();
			Node slur = xml_0.createElement("slur");
			parent.appendChild(slur);
			((Element) slur).setAttribute("_type-s", Type_attr);
			((Element) slur).setAttribute("_type-r", "start");
			((Element) slur).setAttribute("_b-code", symbol_attr);
		}
		return;
	}

	//slur-endの属性値をもとにslurまたはslur-phrase-stopを作成、
	// typeが"phrase"ならslur-phrase-stop
	private void mvSlurEnd(Node measure) {
		// For every slur-end, type "phrase" produces a slur-phrase-stop with the same _b-code, and
		// any other type produces a slur with that type as _type-s and _type-r="stop". The new
		// element is appended to the same parent and the slur-end stays in place.
		NodeList slur_ends = ((Element) measure).getElementsByTagName("slur-end");
		int num_slur_ends = slur_ends.getLength();
		for (int i = 0; i < num_slur_ends; i++) {
			Node slur_end = slur_ends.item(i);
			String symbol_attr = ((Element) slur_end).getAttribute("_b-code");
			String Type_attr = ((Element) slur_end).getAttribute("type");
			if (Type_attr.equals("phrase")) {
				Node slur = xml_0.createElement("slur-phrase-stop");
				Node parent = slur_end.getParentNode();
				parent.appendChild(slur);
				((Element) slur).setAttribute("_b-code", symbol_attr);
			} else {
				Node slur = xml_0.createElement("slur");
				Node parent = slur_end.getParentNode();
				parent.appendChild(slur);
				((Element) slur).setAttribute("_type-s", Type_attr);
				((Element) slur).setAttribute("_type-r", "stop");
				((Element) slur).setAttribute("_b-code", symbol_attr);
			}
		}
		return;
	}

	// slur-nextをslurに変換する
	private void mvSlurNext(Node measure) {
		// Each slur-next is replaced in place by a slur carrying its type as _type-s and its
		// _b-code, with no _type-r. The new element has another name, so the live list shrinks and
		// the index steps back.
		NodeList slur_nexts = ((Element) measure).getElementsByTagName("slur-next");
		int num_slur_nexts = slur_nexts.getLength();
		for (int i = 0; i < slur_nexts.getLength(); i++) {
			Node slur_next = slur_nexts.item(i);
			String symbol_attr = ((Element) slur_next).getAttribute("_b-code");
			String Type_attr = ((Element) slur_next).getAttribute("type");
			Node slur = xml_0.createElement("slur");
			Node parent = slur_next.getParentNode();
			parent.insertBefore(slur, slur_next);
			((Element) slur).setAttribute("_type-s", Type_attr);
			((Element) slur).setAttribute("_b-code", symbol_attr);
			parent.removeChild(slur_next);
			i--;
		}
	}

	// 指定したシンボルを次のnoteの中に移す
	//	次note
	private void mvNextNote(Node measure, String[] reconst_next_note) {
		// For each listed symbol, every occurrence is moved to the end of the next note found by
		// getNextNote, except those sitting directly under attribute-all. The occurrences are
		// copied first so the moves cannot shift the live list.
		int num_reconst_next_notes = reconst_next_note.length;
		for (int i = 0; i < num_reconst_next_notes; i++) {
			// 対象のシンボルタグを取得
			NodeList b_tags = ((Element) measure).getElementsByTagName(reconst_next_note[i]);

			if (b_tags.getLength() != 0) {

				// 先にバッファ変数に入れておく
				int num_b_tags = b_tags.getLength();
				Node b_tag_buff[] = new Node[b_tags.getLength()];
				for (int j = 0; j < num_b_tags; j++) {
					b_tag_buff[j] = b_tags.item(j);
				}
				for (int j = 0; j < num_b_tags; j++) {
					Node b_tag = b_tag_buff[j];
					// attribute-all直下のものは移さない
					if (b_tag.getParentNode().getNodeName().equals("attribute-all")) {
						continue;
					}
					Node next_note = getNextNote(b_tag);
					if (next_note == null) {
						// When an occurrence has no next note, the whole method returns, so the
						// rest of that symbol's occurrences and every later symbol name in this
						// measure stay where they are.
						return;
					}
					b_tag.getParentNode().removeChild(b_tag);
					next_note.appendChild(b_tag);
				}
			}
		}
	}

	//前note
	private void mvPrevNote(Node measure, String[] reconst_prev_note) {
		// Same as mvNextNote but toward the previous note and with no attribute-all exception;
		// getPrevNote picks a chord's first note, and a null result returns from the whole method.
		int num_reconst_prev_notes = reconst_prev_note.length;
		for (int i = 0; i < num_reconst_prev_notes; i++) {
			// 対象のシンボルタグを取得
			NodeList b_tags = ((Element) measure).getElementsByTagName(reconst_prev_note[i]);
			if (b_tags.getLength() != 0) {
				// 先にバッファ変数に入れておく
				int num_b_tags = b_tags.getLength();
				Node b_tag_buff[] = new Node[b_tags.getLength()];
				for (int j = 0; j < num_b_tags; j++) {
					b_tag_buff[j] = b_tags.item(j);
				}
				// バッファを参照しながらb_tagsを前のnoteに移す
				for (int j = 0; j < num_b_tags; j++) {
					Node b_tag = b_tag_buff[j];
					Node next_note = getPrevNote(b_tag);
					if (next_note == null) {
						return;
					}
					b_tag.getParentNode().removeChild(b_tag);
					next_note.appendChild(b_tag);
				}
			}
		}
	}

	// beat-group内で直前のnoteを探す（chordの場合はその中の最初のnote）
	private Node getPrevNote(Node child_node) {
		// Climbs from child_node to the ancestor whose parent is a beat-group, then walks back
		// over its siblings, skipping text and other elements. It returns the first note it meets,
		// or for a chord that chord's first note child. When the siblings run out it continues
		// from the last child of the previous beat-group (skipping whitespace); anything else
		// there, or no beat-group ancestor at all, gives null. In a beat-group [noteA, <p/>,
		// noteB], getPrevNote(<p/>) gives noteA.
		Node now_node = child_node;
		while (true) {
			Node parent_node = now_node.getParentNode();
			if (parent_node == null) {
				return null;
			}
			if (parent_node.getNodeName().equals("beat-group")) {
				Node prev_node = now_node;
				while (true) {
					prev_node = prev_node.getPreviousSibling();
					if (prev_node == null) {
						parent_node.getParentNode();
						Node prev_sibling = parent_node.getPreviousSibling();
						while (prev_sibling != null && prev_sibling.getNodeName().equals("#text")) {
							prev_sibling = prev_sibling.getPreviousSibling();
						}
						if (prev_sibling == null || !prev_sibling.getNodeName().equals("beat-group")) {
							return null;
						}
						parent_node = prev_sibling;
						prev_node = prev_sibling.getLastChild();
					}
					if (prev_node.getNodeName().equals("note")) {
						return prev_node;
					}
					if (prev_node.getNodeName().equals("chord")) {
						prev_node = prev_node.getFirstChild();
						while (true) {
							if (prev_node.getNodeName().equals("note")) {
								return prev_node;
							}
							prev_node = prev_node.getNextSibling();
							if (prev_node == null) {
								return null;
							}
						}
					}
				}
			}
			now_node = parent_node;
		}
	}

	// beat-group内で直後のnoteを探す（chordの場合はその中の最初のnote）
	private Node getNextNote(Node child_node) {
		// Mirror of getPrevNote walking forward: in [noteA, <p/>, noteB] it returns noteB. If <p/>
		// is last in its beat-group and the next beat-group starts with chord{noteC, noteD}, it
		// returns noteC; failures print a trace line and return null.
		Node now_node = child_node;
		while (true) {
			Node parent_node = now_node.getParentNode();
			if (parent_node == null) {
				return null;
			}
			if (parent_node.getNodeName().equals("beat-group")) {
				Node next_node = now_node;
				while (true) {
					next_node = next_node.getNextSibling();
					if (next_node == null) {
						parent_node.getParentNode();
						Node next_sibling = parent_node.getNextSibling();
						while (next_sibling != null && next_sibling.getNodeName().equals("#text")) {
							next_sibling = next_sibling.getNextSibling();
						}
						if (next_sibling == null || !next_sibling.getNodeName().equals("beat-group")) {
							System.out.println("next sibling error");
							return null;
						}
						parent_node = next_sibling;
						next_node = next_sibling.getFirstChild();
					}
					if (next_node.getNodeName().equals("note")) {
						return next_node;
					}
					if (next_node.getNodeName().equals("chord")) {
						next_node = next_node.getFirstChild();
						while (true) {
							if (next_node.getNodeName().equals("note")) {
								return next_node;
							}
							next_node = next_node.getNextSibling();
							if (next_node == null) {
								System.out.println("next node error");
								return null;
							}
						}
					}
				}
			}
			now_node = parent_node;
		}
	}

	//属性要素のアトリビュート（key,time）がattributesなどの配下にあるケース
	// attributesタグをmeasureタグ直下に移動
	private void mvAttributes(Node measure) {
		// Each attributes element that is not a direct child of the measure is moved to just
		// before the measure's direct child that contains it. Those already directly under the
		// measure are left in place.
		NodeList attributes = ((Element) measure).getElementsByTagName("attributes");
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			Node parent = ((Element) attribute).getParentNode();
			while (parent != measure && parent.getParentNode() != measure) {
				parent = parent.getParentNode();
			}
			if (parent != measure) {
				((Element) measure).insertBefore(attribute, parent);
			}

		}
	}

	// forward要素を削除して中のnoteを５度符として前に出す
	private void rmForward(Node measure) {
		// ５度符のシンボルを作成
		NodeList forwards = ((Element) measure).getElementsByTagName("forward");
		// For each forward, its first note, which must exist, is marked _type-s="5th", given the
		// forward's _d-start and _d-end, and moved just before the forward. Afterwards only
		// forwards whose parent is a beat-group are deleted along with anything left inside them;
		// forwards under in-accord are removed later through del_nodes.
		for (int i = 0; i < forwards.getLength(); i++) {
			NodeList notes = ((Element) forwards.item(i)).getElementsByTagName("note");
			Node note = notes.item(0);
			Node forward = forwards.item(i);
			((Element) note).setAttribute("_type-s", "5th");
			((Element) note).setAttribute("_d-start", ((Element) forward).getAttribute("_d-start"));
			((Element) note).setAttribute("_d-end", ((Element) forward).getAttribute("_d-end"));
			Node parent = ((Element) forward).getParentNode();
			((Element) parent).insertBefore(note, forward);
		}
		String[][] del_forward = { { "beat-group", "forward" } };
		rmNodes_array(measure, del_forward);
	}

	// 各noteにnote-type・prefix・suffix要素を追加
	private void mkNoteTag(Node measure) {
		// Adds the same three empty containers, note-type, prefix and suffix, that NoteReconst
		// creates, without moving any content into them.
		NodeList notes = ((Element) measure).getElementsByTagName("note");
		for (int i = 0; i < notes.getLength(); i++) {
			Node note = notes.item(i);
			Node note_type = xml_0.createElement("note-type");
			Node prefix = xml_0.createElement("prefix");
			Node suffix = xml_0.createElement("suffix");
			note.appendChild(note_type);
			note.appendChild(prefix);
			note.appendChild(suffix);
		}
	}

	// 連続するword-full要素を一つにまとめる
	private void bindWordFull(Node root) {
		// The flag is reset per part. The word-full elements are copied in document order so that
		// detaching merged ones does not shift the indexes. For each element i, the following ones
		// are offered to marge one by one until it returns false.
		fl = false;
		NodeList words = ((Element) root).getElementsByTagName("word-full");
		Node word_backup[] = new Node[words.getLength()];
		for (int i = 0; i < words.getLength(); i++) {
			word_backup[i] = words.item(i);
		}
		for (int i = 0; i < word_backup.length; i++) {
			for (int j = i + 1; j < word_backup.length; j++) {
				boolean sw = marge(word_backup[i], word_backup[j]);
				if (sw == false) {
					break;
				}
			}
		}
	}

	/**
	 * Shared by marge calls: it turns on when a run starts and stays on until a merged word
	 * carries e66="last", so the words inside a run merge even when their default-y differs.
	 */
	private boolean fl = false;

	/**
	 * A run starts when a has s66="first", a's e66 is not "last", and both have the same
	 * default-y. While the run is on, b is folded into a and detached from the tree. Example: a
	 * "Allegro" (s66=first) and b "vivace" (e66=last) give a the text "Allegro vivace ", _b-code =
	 * a's code + "80" + b's code, and the same for _b-code0; fl then clears and false stops the
	 * inner loop.
	 */
	private boolean marge(Node a, Node b) {
		String s66 = "";
		String e66 = "";
		String dfy_a = "";
		String dfy_b = "";
		try {
			s66 = ((Element) a).getAttribute("s66");
		} catch (NullPointerException e) {

		}
		try {
			e66 = ((Element) a).getAttribute("e66");
		} catch (NullPointerException e) {

		}
		try {
			dfy_a = ((Element) a).getAttribute("default-y");
		} catch (NullPointerException e) {

		}
		try {
			dfy_b = ((Element) b).getAttribute("default-y");
		} catch (NullPointerException e) {

		}
		if (s66.equals("first") && !e66.equals("last") && dfy_a.equals(dfy_b)) {
			fl = true;
		}
		// e66 is reread from b, so the run's end is decided by the word just merged.
		try {
			e66 = ((Element) b).getAttribute("e66");
		} catch (NullPointerException e) {

		}

		if (fl) {
			String w_a, w_b, w, s_a, s_b, s, s0_a, s0_b, s0;
			try {
				// Each part of the text gets a trailing space, and the combined text replaces a's
				// first child.
				w_a = a.getFirstChild().getNodeValue() + " ";
			} catch (NullPointerException e) {
				w_a = "";
			}
			try {
				w_b = b.getFirstChild().getNodeValue() + " ";
			} catch (NullPointerException e) {
				w_b = "";
			}
			w = w_a + w_b;

			try {
				s_a = ((Element) a).getAttribute("_b-code") + "80";
			} catch (NullPointerException e) {
				s_a = "";
			}
			try {
				s_b = ((Element) b).getAttribute("_b-code");
			} catch (NullPointerException e) {
				s_b = "";
			}
			s = s_a + s_b;

			try {
				s0_a = ((Element) a).getAttribute("_b-code0") + "80";
			} catch (NullPointerException e) {
				s0_a = "";
			}
			try {
				s0_b = ((Element) b).getAttribute("_b-code0");
			} catch (NullPointerException e) {
				s0_b = "";
			}
			s0 = s0_a + s0_b;

			((Element) a).setAttribute("_b-code", s);
			((Element) a).setAttribute("_b-code0", s0);
			try {
				a.removeChild(a.getFirstChild());
			} catch (NullPointerException e) {

			}
			a.appendChild(xml_0.createTextNode(w));
			try {
				b.getParentNode().removeChild(b);
			} catch (NullPointerException e) {

			}
		}
		if(e66.equals("last")) {
			  fl = false;
		}

		return fl;
	}

	// 余計なbeat-groupタグを削除
	private void RmBeatGroups(Node melody) {
		// Two passes: first every beat-group's children are moved before it in their original
		// order (b-- because the live childNodes list shrinks), then every beat-group, now empty,
		// is removed (m-- for the same reason). The contents stay in place under the melody and
		// only the wrappers disappear.
		NodeList beat_groups = ((Element) melody).getElementsByTagName("beat-group");
		for (int m = 0; m < beat_groups.getLength(); m++) {
			Node beat_group = beat_groups.item(m);
			NodeList nodes = beat_group.getChildNodes();
			for (int b = 0; b < nodes.getLength(); b++) {
				Node node = nodes.item(b);
				beat_group.getParentNode().insertBefore(node, beat_group);
				b--;
			}
		}
		for (int m = 0; m < beat_groups.getLength(); m++) {
			Node beat_group = beat_groups.item(m);
			beat_group.getParentNode().removeChild(beat_group);
			m--;
		}

	}
}
