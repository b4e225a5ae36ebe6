/*
 * Turns a score held as a DOM document into a braille text string in two passes.
 * SetBrailleCodeSymbol(Document) first reshapes the tree through a fixed series of stages, then
 * walks it recursively and stores two-digit code strings on each element in the attributes _b-code
 * and _b-code0; the second form is the one used at the head of a new braille line.
 * GetBrailleCode(Document) later walks the finished tree, picks one of the two codes for each
 * element from what preceded it, and turns each digit pair into a braille character, blank or line
 * break, adding page headers for part layouts. Both walks share mutable fields for hand tracking,
 * pending third-point marks and line counting, so an instance handles one document at a time and
 * the first call must precede the second.
 */
package SellaFen;

import JaldeLia.Bdict;
import JaldeLia.DbxTools;
import JaldeLia.OctalDictionary;
import JaldeLia.OctalNote;
import JaldeLia.OctalSymbol;
import JaldeLia.PageAndLineNumber;
import JaldeLia.TremoloDoubleAndPostArticulationProcess;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class XB_Conv {
	/**
	 * Holds the code built for the most recent title element, with its leading blanks and trailing
	 * line breaks.
	 */
	private String title = new String();

	/**
	 * Numerator stored when a beats element is visited and read when the following beat-type is
	 * visited, so beats must come before beat-type in document order; otherwise the value left
	 * from the previous time signature is used.
	 */
	private int beats;
	private int beattype;
	/**
	 * Looks up codes and rule numbers from element names and text values; it receives the current
	 * parameters before each element in the recursive code pass.
	 */
	OctalDictionary ots = new OctalDictionary();
	/**
	 * Static, so page length, page number and header state are shared by every instance;
	 * GetBrailleCode sets the page length and page count before reading the header.
	 */
	private static Bdict bd = new Bdict();
	// 改行記号の行に対応するノード
	Node kaigyoNode = null;
	public int TI = 0;

	// 汎用3点を付加するための直前の記号の状態
	boolean last_is_ending_mark = false;
	boolean last_is_dynamic_mark = false;
	/**
	 * Set only when a two-staff hand sign ("0543" or "0743") is emitted, and consumed by the
	 * third-point checks, which clear it.
	 */
	boolean last_is_hand_mark = false;

	/**
	 * Converts numbers, letters and words into code strings for measure numbers, tuplets, time
	 * signatures, titles and words.
	 */
	OctalSymbol cnv = new OctalSymbol();

	/**
	 * Each code "81" becomes this separator in the output, so an output line break is one or two
	 * characters depending on the platform.
	 */
	public static String newLine = System.getProperty("line.separator");

	public void setTI(int ti) {
		TI = ti;
	}

	// 小節番号を記録
	private String pre_measure_number = "";

	// 小節番号長さのスペースを返す
	private String getPreMeasureSpace() {
		// Emits one blank code "80" for every two characters of the stored number code, so a
		// number code of eight characters (four cells) becomes "80808080".
		String space = "";
		for (int i = 0; i < pre_measure_number.length() / 2; i++) {
			space += "80";
		}
		return space;
	}

	// 直前の小節番号コードを返す
	private String getPreMeasureNumber() {
		return pre_measure_number;
	}

	// 小節番号コードを返し、直前の小節番号として保持する
	// 2段の左手では小節番号の代わりに同じ長さのスペースを返す
	private String getOctalMeasureNumber(Node node, exec_paramter par) {
		// The number is always computed first so that its length is known; for a left hand in
		// two-staff mode (dan 2) it is then replaced by the same count of blanks. The left hand
		// therefore takes the same width as the number printed for the right hand, and
		// pre_measure_number keeps the blanks rather than the number.
		pre_measure_number = getOctalMeasureNumberHand(node, par);

		if (node.getNodeName().equals("lefthand") && (par.dan == 2)) {
			int num = pre_measure_number.length();
			pre_measure_number = "";
			for (int i = 0; i < num / 2; i++)
				pre_measure_number += "80";
		}
		return pre_measure_number;
	}

	// measure_numの設定に従って小節番号コードを作る
	private String getOctalMeasureNumberHand(Node node, exec_paramter par) {
		// An end element has no enclosing measure number, so it gets no code.
		if (node.getNodeName().equals("end"))
			return "";
		// Reads the number attribute of the parent measure, which SetMultiRest has already
		// rewritten; a missing or non-numeric value throws NumberFormatException.
		Node measure = node.getParentNode();
		int num = Integer.parseInt(((Element) measure).getAttribute("number"));

		// Modes: 0 gives nothing; 1 and 5 give the number and a blank; 2 gives the number minus
		// one; 3 and 6 put the numeric prefix "47" before the number; 4 uses that prefix with the
		// number minus one. Any other value gives nothing. For measure 12 in mode 4 the result is
		// "47" + Num2BrailleSymbol(11) + "80".
		if (par.measure_num == 0)
			return ""; // 小節番号無し
		if (par.measure_num == 1)
			return cnv.Num2BrailleSymbol(num) + "80";
		if (par.measure_num == 2)
			return cnv.Num2BrailleSymbol((num - 1)) + "80";
		if (par.measure_num == 3)
			return "47" + cnv.Num2BrailleSymbol(num) + "80";
		if (par.measure_num == 4)
			return "47" + cnv.Num2BrailleSymbol((num - 1)) + "80";
		if (par.measure_num == 5)
			return cnv.Num2BrailleSymbol(num) + "80";
		if (par.measure_num == 6)
			return "47" + cnv.Num2BrailleSymbol(num) + "80";

		return "";
	}

	/**
	 * Result flag of the last CheckAndAppendThirdPointBeforeNode call; callers read it right after
	 * the call to mark the element with rule-3rd-point="true".
	 */
	private boolean rule_3rd_point = false;

	// 強弱記号・手の記号・終わりの記号の後に汎用3点を付加する
	private String CheckAndAppendThirdPointBeforeNode(String NextSm) {
		// The flag is reset first so callers see false when nothing is pending. If a dynamic, hand
		// or ending sign came just before, all three flags are cleared. The code "40" is then put
		// in front of the next code unless that code starts with the digit 0. The same prefix also
		// goes on the field Nline0, so for a note both codes carry it; for other callers Nline0
		// still holds whatever the last note left there.
		rule_3rd_point = false;
		if (!(last_is_dynamic_mark || last_is_hand_mark || last_is_ending_mark))
			return NextSm;
		last_is_dynamic_mark = false;
		last_is_hand_mark = false;
		last_is_ending_mark = false;
		// Codes starting with 0 take no third point, but the pending flags are still cleared, so
		// the mark is not carried on to a later element.
		if (NextSm.charAt(0) == '0') {
			return NextSm;
		}
		rule_3rd_point = true;
		Nline0 = "40" + Nline0;
		return "40" + NextSm;
	}

	// 手の記号の後に限って汎用3点を付加する
	private String CheckHandAndAppendThirdPointBeforeNode(String NextSm) {
		// Only a pending hand sign triggers the prefix here, and Nline0 and rule_3rd_point are
		// left alone. A pending dynamic or ending flag survives this call and still applies to the
		// next element that goes through CheckAndAppendThirdPointBeforeNode.
		if (last_is_hand_mark) {
			last_is_dynamic_mark = false;
			last_is_hand_mark = false;
			last_is_ending_mark = false;
			if (NextSm.charAt(0) == '0') {
				return NextSm;
			}
			return "40" + NextSm;
		}
		return NextSm;
	}

	// オクターブ記号を省略した場合の記号列
	private String Nline0 = "";

	// 音符の記号列を作る
	private String GetNoteSymbol(Node node, OctalNote note, exec_paramter para) {
		String Nline = ""; // 結果記号

		// Cleared first so that a multi-measure rest, which returns early, leaves Nline0 empty and
		// the note gets no _b-code0.
		this.Nline0 = "";
		// The chord type must be set before changeNote loads the element, because every getter
		// below reads the note that changeNote loaded.
		note.setChordType(para.ChordType);
		note.changeNote(node);
		// A multi-measure rest is written as its own code alone, with none of the marks below.
		Nline = note.getMultiRest();
		if (!Nline.equals(""))
			return Nline;

		// Marks are appended in a fixed order: bow, phrase slur start, tuplet, fifth point,
		// ornament, grace or pitch disc, articulations, accidental, octave, pitch, dots,
		// fingering, slurs, glissando, tie, tremolo, fermata and phrase end. Everything before the
		// accidental is later copied into Nline0, so only Nline carries the fingering.
		Nline += note.getTechnicalSymbolBow();

		Nline += note.getSlurStartPhrase();

		// 連符数字(1～9,10～99)
		int rp = note.getRenpu();

		// A triplet uses the single code "60". Any other count from 1 to 99 is wrapped as "07",
		// its lowered digits, then "40": 5 gives "07" + Num2DownBrailleSymbol(5) + "40", and 12
		// gives "07" + down(1) + down(2) + "40". Counts of 0 or 100 and over add nothing.
		if (rp == 3)
			Nline += "60"; // 3連符
		else if (rp != 0 && rp < 10) // 一桁
			Nline += "07" + cnv.Num2DownBrailleSymbol(rp) + "40";
		else if (rp > 9 && rp < 100) // 二桁
			Nline += "07" + cnv.Num2DownBrailleSymbol(rp / 10)
					+ cnv.Num2DownBrailleSymbol(rp % 10) + "40";

		// Only when fifthPoint is odd and the note sits directly inside a forward element is the
		// code "02" added.
		if (para.fifthPoint % 2 == 1) {
			if (node.getParentNode().getNodeName().equals("forward")) {
				Nline += "02";
			}
		}

		// 装飾音(ornaments)
		Nline += note.getOrnamentSymbol();

		// Grace type 1 adds the slash mark, choosing the start form when the slash type is
		// "start", and adds nothing when the type is "none". Type 2 adds the plain grace mark.
		// Only non-grace notes get the pitch-disc code.
		int gra = note.getGrace();
		if (gra == 1) {
			String type_grace_slash = note.getTypeGraceSlash();
			if (!type_grace_slash.equals("none")) {
				if (type_grace_slash.equals("start")) {
					Nline += ots.NodeName2BrailleSymbol("grace-slash-start");
				} else {
					Nline += ots.NodeName2BrailleSymbol("grace-slash");
				}
			}
		} else if (gra == 2) {
			Nline += ots.NodeName2BrailleSymbol("grace");
		} else {
			Nline += note.getPitchDisc();
		}

		// アーティキュレーション(スタッカートなど）
		String articula[] = note.getArt();
		String articula_type[] = note.getArtType();

		// Each articulation name and its type are looked up together; names with no mapping return
		// null and are skipped.
		for (int ar = 0; articula[ar] != null && ar < note.max_num_articu; ar++) {
			String o_ref = ots.NodeArticulationName2BrailleSymbol(articula[ar],
					articula_type[ar]);
			if (o_ref != null)
				Nline += o_ref;
		}

		// 和音の略記(abrr)
		if (node.getParentNode().getNodeName().equals("chord")
				&& !((Element) node).getAttribute("abrr").equals("")
				&& !((Element) node).getAttribute("abrr").equals("1")) {
			// Reached only for a note inside a chord whose abrr attribute is set to something
			// other than "1". Value "2" writes the accidental, the octave and then the pitch
			// twice. Any other value leaves accidental, octave and pitch out of both codes, so
			// only the surrounding marks remain.
			String abbr_type = ((Element) node).getAttribute("abrr");
			if (abbr_type.equals("2")) {
				// 臨時記号
				String ac = note.getAcc();
				if (ac != null) {
					Nline += ots.NodeName2BrailleSymbol(ac);
				}

				// Nline0 takes everything built so far, so both codes share the prefix. kaigyoNode
				// records the note whose codes were built last.
				Nline0 = Nline;
				kaigyoNode = node;

				// オクターブ記号
				int to = note.getToct();

				// No octave mark when the octave value is 0 or the note has a stem mark. A value
				// under 10 gives "0" and the digit, so 4 gives "04". A larger value repeats its
				// last digit, so 14 gives "0404".
				if (to != 0 && !note.checkStem()) {
					if (to < 10) {
						Nline += "0" + String.valueOf(to);
					} else {
						Nline += "0" + String.valueOf(to % 10) + "0"
								+ String.valueOf(to % 10);
					}
				}

				int to0 = note.getToct0();
				// A chord note takes Nline as it now stands, including any octave from getToct. A
				// rest takes no octave. Other notes get the octave from getToct0, written in the
				// same way.
				if (note.checkChord()) {
					Nline0 = Nline;
				} else if (!note.checkRest()) {
					if (to0 < 10)
						Nline0 += "0" + String.valueOf(to0);
					else
						Nline0 += "0" + String.valueOf(to0 % 10) + "0"
								+ String.valueOf(to0 % 10);
				}

				String c_note = note.getTNote();
				// The abbreviated form writes the pitch code twice in both strings.
				Nline += c_note + c_note;
				Nline0 += c_note + c_note;

			}
		} else {
			// 臨時記号
			String ac = note.getAcc();
			if (ac != null) {
				Nline += ots.NodeName2BrailleSymbol(ac);
			}

			// Same prefix copy as in the abbreviated branch; from here both strings grow together
			// except where only Nline is appended.
			Nline0 = Nline;
			kaigyoNode = node;

			// オクターブ記号
			int to = note.getToct();

			// Same octave rule as above: nothing for 0 or a stemmed note, "0d" for one digit, and
			// the last digit written twice for larger values.
			if (to != 0 && !note.checkStem()) {
				if (to < 10) {
					Nline += "0" + String.valueOf(to);
				} else {
					Nline += "0" + String.valueOf(to % 10) + "0"
							+ String.valueOf(to % 10);
				}
			}

			int to0 = note.getToct0();
			if (note.checkChord()) {
				Nline0 = Nline;
			} else if (!note.checkRest()) {
				if (to0 < 10)
					Nline0 += "0" + String.valueOf(to0);
				else
					Nline0 += "0" + String.valueOf(to0 % 10) + "0"
							+ String.valueOf(to0 % 10);
			}

			// A stemmed note gets "07" before its pitch in both codes. octavezero is called on
			// OctalNoteW, which is the note object passed in by SetBrailleCodeSymbol.
			if (note.checkStem()) {
				Nline += "07";
				Nline0 += "07";
				OctalNoteW.octavezero();
			}

			Nline += note.getTNote();
			Nline0 += note.getTNote();

		}

		// 付点
		int dot = note.getDot();
		// One "40" per dot, so a double-dotted note gains "4040" in both codes.
		if (dot != 0) {
			for (int ii = 0; ii < dot; ii++) {
				Nline += "40";
				Nline0 += "40";
			}
		}

		// 指番号
		Nline += note.getTechnicalSymbolFinger();

		Nline += note.getSlurNext();
		Nline0 += note.getSlurNext();

		Nline += note.getSlurStart();
		Nline0 += note.getSlurStart();

		Nline += note.getSlurStop();
		Nline0 += note.getSlurStop();

		if (note.getGlissando()) {
			Nline += "0110";
			Nline0 += "0110";
		}

		// Tie type 1 adds "0111" and type 2 adds "0511"; other values add nothing.
		int ti = note.getTie();
		if (ti == 1) {
			Nline += "0111";
			Nline0 += "0111";
		} else if (ti == 2) {
			Nline += "0511";
			Nline0 += "0511";
		}
		Nline += note.getTremoloSingle();
		Nline0 += note.getTremoloSingle();

		// フェルマータ
		Nline += note.getFermata() + note.getSlurStopPhrase();
		Nline0 += note.getFermata() + note.getSlurStopPhrase();

		return Nline;
	}

	/**
	 * Builds note codes with the same order of marks as GetNoteSymbol. It always appends the
	 * pitch-disc code, even after a grace mark, and treats every chord note alike, with no abrr
	 * handling; it writes accidental, octave and pitch once for every note.
	 */
	private String GetNoteSymbol_Org(Node node, OctalNote note, exec_paramter para) {
		String Nline = ""; // 結果記号

		this.Nline0 = "";
		note.setChordType(para.ChordType);
		note.changeNote(node);
		Nline = note.getMultiRest();
		if (!Nline.equals(""))
			return Nline;

		Nline += note.getTechnicalSymbolBow();

		Nline += note.getSlurStartPhrase();

		// 連符数字(1～9,10～99)
		int rp = note.getRenpu();

		if (rp == 3)
			Nline += "60"; // 3連符
		else if (rp != 0 && rp < 10) // 一桁
			Nline += "07" + cnv.Num2DownBrailleSymbol(rp) + "40";
		else if (rp > 9 && rp < 100) // 二桁
			Nline += "07" + cnv.Num2DownBrailleSymbol(rp / 10)
					+ cnv.Num2DownBrailleSymbol(rp % 10) + "40";

		if (para.fifthPoint % 2 == 1) {
			if (node.getParentNode().getNodeName().equals("forward")) {
				Nline += "02";
			}
		}

		// 装飾音(ornaments)
		Nline += note.getOrnamentSymbol();

		int gra = note.getGrace();
		if (gra == 1) {
			String type_grace_slash = note.getTypeGraceSlash();
			if (!type_grace_slash.equals("none")) {
				if (type_grace_slash.equals("start")) {
					Nline += ots.NodeName2BrailleSymbol("grace-slash-start");
				} else {
					Nline += ots.NodeName2BrailleSymbol("grace-slash");
				}
			}
		} else if (gra == 2) {
			Nline += ots.NodeName2BrailleSymbol("grace");
		}

		Nline += note.getPitchDisc();

		// アーティキュレーション(スタッカートなど）
		String articula[] = note.getArt();
		String articula_type[] = note.getArtType();

		for (int ar = 0; articula[ar] != null && ar < note.max_num_articu; ar++) {
			String o_ref = ots.NodeArticulationName2BrailleSymbol(articula[ar],
					articula_type[ar]);
			if (o_ref != null)
				Nline += o_ref;
		}

		// 臨時記号
		String ac = note.getAcc();
		if (ac != null) {
			Nline += ots.NodeName2BrailleSymbol(ac);
		}

		Nline0 = Nline;
		kaigyoNode = node;

		// オクターブ記号
		int to = note.getToct();

		if (to != 0 && !note.checkStem()) {
			if (to < 10) {
				Nline += "0" + String.valueOf(to);
			} else {
				Nline += "0" + String.valueOf(to % 10) + "0"
						+ String.valueOf(to % 10);
			}
		}

		int to0 = note.getToct0();
		if (note.checkChord()) {
			Nline0 = Nline;
		} else if (!note.checkRest()) {
			if (to < 10)
				Nline0 += "0" + String.valueOf(to0);
			else
				Nline0 += "0" + String.valueOf(to0 % 10) + "0"
						+ String.valueOf(to0 % 10);
		}

		if (note.checkStem()) {
			Nline += "07";
			Nline0 += "07";
			OctalNoteW.octavezero();
		}

		Nline += note.getTNote();
		Nline0 += note.getTNote();

		// 付点
		int dot = note.getDot();
		if (dot != 0) {
			for (int ii = 0; ii < dot; ii++) {
				Nline += "40";
				Nline0 += "40";
			}
		}

		// 指番号
		Nline += note.getTechnicalSymbolFinger();

		Nline += note.getSlurNext();
		Nline0 += note.getSlurNext();

		Nline += note.getSlurStart();
		Nline0 += note.getSlurStart();

		Nline += note.getSlurStop();
		Nline0 += note.getSlurStop();

		if (note.getGlissando()) {
			Nline += "0110";
			Nline0 += "0110";
		}

		int ti = note.getTie();
		if (ti == 1) {
			Nline += "0111";
			Nline0 += "0111";
		} else if (ti == 2) {
			Nline += "0511";
			Nline0 += "0511";
		}
		Nline += note.getTremoloSingle();
		Nline0 += note.getTremoloSingle();

		// フェルマータ
		Nline += note.getFermata() + note.getSlurStopPhrase();
		Nline0 += note.getFermata() + note.getSlurStopPhrase();

		return Nline;
	}

	// harmony-groupの点字コードを得る
	private String GetHarmony(Node node) {
		// Anything other than a harmony-group yields an empty code. Otherwise the group's own
		// braille attribute comes first, followed by the braille attribute of each non-text child
		// in document order.
		if (!node.getNodeName().equals("harmony-group"))
			return "";

		String h_buf = "";
		h_buf = ((Element) node).getAttribute("braille");

		NodeList HarmonyList = node.getChildNodes();
		for (int j = 0; j < HarmonyList.getLength(); j++) {
			Node Harmony = HarmonyList.item(j);
			if (!(Harmony.getNodeName().equals("#text"))) {
				String Att = ((Element) Harmony).getAttribute("braille");
				if (Att != null) {
					h_buf += Att;
				}
			}
		}
		return h_buf;
	}

	// 各小節の手ごとの点字数(NumBChar)を属性に記録する
	private void CountCharInHand(Document xmldoc) {
		// For every measure of every part, counts code characters in the first righthand and the
		// first lefthand and stores each hand's cell count (characters / 2) as its NumBChar. The
		// measure gets the larger count of the two, for both the full and the line-start width.
		// For example, a right hand of 24 characters and a left hand of 30 give 12 and 15, and the
		// measure gets 15. Each measure must contain both hands.
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList MeasureList = ((Element) parts.item(pp))
					.getElementsByTagName("measure");
			for (int j = 0; j < MeasureList.getLength(); j++) {
				Node Measure = MeasureList.item(j);

				// 右手を取得
				NodeList RHandL = ((Element) Measure)
						.getElementsByTagName("righthand");
				Node nd = RHandL.item(0);
				initCountCharInHand();
				// 右手カウント
				CountCharInHand(nd);
				((Element) nd).setAttribute("NumBChar",
						String.valueOf(num_char / 2));
				int RNum = num_char;
				int RNumC = num_char_continue;

				// 左手を取得
				NodeList LHandL = ((Element) Measure)
						.getElementsByTagName("lefthand");
				nd = LHandL.item(0);
				initCountCharInHand();
				// 左手カウント
				CountCharInHand(nd);
				((Element) nd).setAttribute("NumBChar",
						String.valueOf(num_char / 2));
				int LNum = num_char;
				int LNumC = num_char_continue;
				int Num = LNum;
				int NumC = LNumC;
				if (Num < RNum)
					Num = RNum;
				if (NumC < RNumC)
					NumC = RNumC;
				// 小節には左右の大きい方を記録する
				((Element) nd.getParentNode())
						.setAttribute("NumBChar", String.valueOf(Num / 2));
				((Element) nd.getParentNode()).setAttribute("NumBCharC",
						String.valueOf(NumC / 2));
			}
		}
	}

	/**
	 * Accumulators for the recursive count; initCountCharInHand must reset them before each hand.
	 */
	private int num_char = 0;
	private int num_char_continue = 0;
	private int num_node = 0;

	private void initCountCharInHand() {
		num_char = 0;
		num_node = 0;
		num_char_continue = 0;
	}

	/**
	 * Every element adds its _b-code length to num_char. The first element with a code, normally
	 * the hand itself, adds nothing to num_char_continue. An element met while num_node is 1 adds
	 * its _b-code0 length instead, and later ones add their _b-code length, so the continue count
	 * follows the form used when the hand starts a new line.
	 */
	private void CountCharInHand(Node hand) {
		String Name = hand.getNodeName();
		if (Name.equals(""))
			return;
		// Text nodes carry no codes and are skipped before the cast to Element.
		if (Name.equals("#text"))
			return;
		// _b-codeの桁数を数える
		String at = ((Element) hand).getAttribute("_b-code");
		String atc = ((Element) hand).getAttribute("_b-code0");
		int iat = at.length();
		int iatc = atc.length();
		num_char += iat;
		if (num_node == 1)
			num_char_continue += iatc;
		if (num_node > 1)
			num_char_continue += iat;
		if (iat != 0)
			num_node++;
		// 子ノードを再帰的に数える
		NodeList childL = hand.getChildNodes();
		if (childL.getLength() == 0)
			return;
		for (int i = 0; i < childL.getLength(); i++) {
			CountCharInHand(childL.item(i));
		}
	}

	private Node SearchPrevNode(Node node) {
		// Returns the nearest preceding sibling that is not a text node. It gives up after ten
		// steps and returns null when the start of the parent is reached.
		Node prev = node;
		for (int k = 0; k < 10; k++) {
			prev = prev.getPreviousSibling();
			if (prev == null)
				return null;
			if (!prev.getNodeName().equals("#text"))
				return prev;
		}
		return null;
	}

	// 点字出力のための構造化処理
	private void ArrangeStructureForBraille(Document xmldoc,
			exec_paramter parameter) {
		@SuppressWarnings("unused")
		long start, end;
		start = end = System.currentTimeMillis();

		// パート単位の構造化をおこなうループ
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for (int i0 = 0; i0 < PartsList.getLength(); i0++) {
			Node part = PartsList.item(i0);

			// 第1小節のattributeを移動する
			NodeList AttributeList = ((Element) part)
					.getElementsByTagName("attribute");
			// Each part must contain at least one attribute element; the first one found is the
			// opening block and is used further on as att_1.
			Node att_1 = AttributeList.item(0);
			Node att_2 = null;
			Node me_1 = att_1.getParentNode();
			// The block is moved only when it sits directly in measure 1; otherwise it stays where
			// it is.
			if (((Element) me_1).getAttribute("number").equals("1")) {
				me_1.removeChild(att_1);
				// Layouts 0 and 2 put the block before measure 1 as a child of the part, which
				// later gives it the code "80808080" and makes its word-full elements use the
				// part-level layout. Other layouts put the block at the start of the right hand
				// and a deep clone at the start of the left hand. A copy bound for a dummy hand is
				// not inserted.
				if (parameter.multipart_selection != 0
						&& parameter.multipart_selection != 2) {
					// 右手・左手の先頭にattributeを挿入する
					att_2 = att_1.cloneNode(true);
					Node hand = ((Element) me_1)
							.getElementsByTagName("righthand").item(0);
					if (!((Element) hand).getAttribute("type").equals("dummy")) { // dummy handは除く
						hand.insertBefore(att_1, hand.getFirstChild());
					}
					hand = ((Element) me_1).getElementsByTagName("lefthand")
							.item(0);
					if (!((Element) hand).getAttribute("type").equals("dummy")) { // dummy handは除く
						hand.insertBefore(att_2, hand.getFirstChild());
					}
				} else {
					me_1.getParentNode().insertBefore(att_1, me_1);
				}
			}

			// metronome を attributeのkey(またはtime)の前へ移動
			NodeList MetroList = ((Element) part)
					.getElementsByTagName("metronome");
			if (!(MetroList.getLength() == 0)) {
				Node metro_1 = MetroList.item(0);
				Node mesu = metro_1;
				// Climbs at most ten ancestors to find the enclosing measure.
				for (int i = 0; i < 10; i++) {
					mesu = mesu.getParentNode();
					if (mesu.getNodeName().equals("measure"))
						break;
				}
				// 第1小節のみ処理する
				LineReconstruction LR = new LineReconstruction();
				if (((Element) mesu).getAttribute("number").equals("1")) {
					// The metronome goes before the key inside att_1, or before the time if there
					// is no key, and stays where it is if neither exists. Only the first metronome
					// of the part is handled, and only when it lies in measure 1.
					Node time = LR.GetFirstNodeByName(att_1, "key");
					if (time == null)
						time = LR.GetFirstNodeByName(att_1, "time");
					if (time != null) {
						metro_1.getParentNode().removeChild(metro_1);
						time.getParentNode().insertBefore(metro_1, time);
					}
				}
			}

			// 第1小節の<word-full>をattributeの先頭へ移動
			NodeList measures = ((Element) part)
					.getElementsByTagName("measure");
			if (!(measures.getLength() == 0)) {
				Node measure_1st = measures.item(0);
				NodeList word_fulls = ((Element) measure_1st)
						.getElementsByTagName("word-full");
				if (word_fulls.getLength() != 0) {
					// Opening words are moved only in the layouts where the attribute block sits
					// at part level.
					if (parameter.multipart_selection == 0
							|| parameter.multipart_selection == 2) {
						Node cur_node = att_1.getFirstChild();
						Node wd_fnode = word_fulls.item(0).getFirstChild();
						if (wd_fnode != null) {
							String wd_a = wd_fnode.getNodeValue();
							if (wd_a.length() > 0) {
								// 先頭の文字が大文字かどうかで判定する
								String wd = wd_a.substring(0, 1);
								String wdu = wd.toUpperCase();

								for (int m = 0; m < word_fulls.getLength(); m++) {
									Node word = word_fulls.item(m);
									SlurProcess sl = new SlurProcess();
									String hand = sl.getHandName(word);
									// default-yが正かどうか
									String y = ((Element) word)
											.getAttribute("default-y");
									// A missing or non-numeric default-y counts as not above the
									// staff.
									boolean up = false;
									try {
										int u = Integer.parseInt(y);
										if (u > 0)
											up = true;
									} catch (NumberFormatException e) {
									}

									// A word is moved when it starts at duration 0, the first
									// letter passed the case test, it lies in the right hand and
									// sits above the staff; an italic word is moved in any case.
									if (((((Element) word)
											.getAttribute("_d-start")
											.equals("0"))
											&& wd.equals(wdu)
											&& hand.equals("righthand") && up)
											|| (((Element) word)
													.getAttribute("font-style")
													.equals("italic"))) {
										// When a moved word has no e66 and another word follows,
										// that next word gets s66="first" unless it already has
										// one; SetBrailleCodeSymbol later puts "66" in front of
										// such words.
										String e66 = ((Element) word)
												.getAttribute("e66");
										if (e66.equals("")
												&& (m < word_fulls.getLength() - 1)) {
											int m1 = m + 1;
											Node word1 = word_fulls
													.item(m1);
											String s66_1 = ((Element) word1)
													.getAttribute("s66");
											if (s66_1.equals(""))
												((Element) word1)
														.setAttribute("s66",
																"first");
										}

										// Every moved word is inserted before the block's original
										// first child, so moved words keep their relative order
										// ahead of the existing contents.
										word.getParentNode().removeChild(word);
										att_1.insertBefore(word, cur_node);
										// word_fulls is a live list of the first measure, and the
										// moved word has left that measure, so the list shrinks
										// and the same index is read again.
										m--;
									}
								}
							}
						}
					}
				}
			}

			LineReconstruction LR = new LineReconstruction();
			NodeList MeasureList = ((Element) part)
					.getElementsByTagName("measure");
			for (int j = 0; j < MeasureList.getLength(); j++) {
				Node measure = MeasureList.item(j);

				// buwakeを小節末尾として直前のノードの子へ移動
				NodeList buwakes = ((Element) measure)
						.getElementsByTagName("buwake");
				// A buwake is given the measure duration as both start and end so it counts as
				// lying at the measure end, then moves into the end of its previous non-text
				// sibling. The loop stops at the first buwake that has no such sibling. The
				// measure must contain a measure_duration element.
				for (int i = 0; i < buwakes.getLength(); i++) {
					Node buwake = buwakes.item(i);
					String dur = ((Element) LR.GetFirstNodeByName(
							measure, "measure_duration")).getAttribute("_dur");
					((Element) buwake).setAttribute("_d-start", dur);
					((Element) buwake).setAttribute("_d-end", dur);
					Node pre_melody = SearchPrevNode(buwake);
					if (pre_melody == null)
						break;
					buwake.getParentNode().removeChild(buwake);
					pre_melody.appendChild(buwake);
				}

				// 小節線の移動
				NodeList barlines = ((Element) measure)
						.getElementsByTagName("barline");
				if (!(barlines.getLength() == 0)) {
					int e = 0;
					// Barlines of type "none" are removed, and the index steps back because the
					// live list shrank. Only barlines whose parent is a melody are moved.
					for (int i = 0; i < barlines.getLength() - e; i++) {
						Node barline = barlines.item(i);
						// none barlineを除く
						if (((Element) barline).getAttribute("type").equals(
								"none")) {
							barline.getParentNode().removeChild(barline);
							// 一つ減るので戻す
							i--;
						} else {
							Node melody = barline.getParentNode();
							if (melody.getNodeName().equals("melody")) {
								Node hand = melody.getParentNode();
								NodeList measure_duration_list = ((Element) measure)
										.getElementsByTagName("measure_duration");
								Node measure_duration = measure_duration_list
										.item(0);
								String dur = ((Element) measure_duration)
										.getAttribute("_dur");
								String DStart = ((Element) barline)
										.getAttribute("_d-start");

								// A barline at duration 0 moves to the front of its hand, just
								// after the hand's first attribute if there is one, and its own
								// measure must begin a new line.
								if (DStart.equals("0")) {
									// 小節頭の小節線は手の先頭(attributeの後)へ移動
									NodeList att_list = ((Element) hand)
											.getElementsByTagName("attribute");
									if (att_list.getLength() == 0) {
										melody.removeChild(barline);
										hand.insertBefore(barline,
												hand.getFirstChild());
									} else {
										melody.removeChild(barline);
										hand.insertBefore(barline, att_list
												.item(0).getNextSibling());
									}
									((Element) measure).setAttribute("restart",
											"true");
								} else if (DStart.equals(dur)) {
									// 小節末の小節線は手の末尾へ移動し、次の小節を改行開始にする
									if (j < MeasureList.getLength() - 1) {
										Node next_measure = MeasureList
												.item(j + 1);
										((Element) next_measure).setAttribute(
												"restart", "true");
									}
									melody.removeChild(barline);
									hand.appendChild(barline);
									i--;
								}
							}
						}
					}

					// sym-repeatをsym-typeの要素に置き換える
					NodeList sym_repeats = ((Element) measure)
							.getElementsByTagName("sym-repeat");
					// s never changes, because the decrement and increment cancel. Each pass
					// removes one sym-repeat, so the live list shrinks until it is empty. The
					// replacement element, named by the sym-type attribute, is appended to the
					// same parent. This runs only in measures that contain a barline.
					for (int s = 0; s < sym_repeats.getLength(); s--, s++) {
						Node sym_repeat = sym_repeats.item(s);
						String sym_name = ((Element) sym_repeat)
								.getAttribute("sym-type");
						Node sym = xmldoc.createElement(sym_name);
						sym_repeat.getParentNode().appendChild(sym);
						sym_repeat.getParentNode().removeChild(sym_repeat);
					}
				}
			}

			// harmony-groupを手の中へ移動
			NodeList harmonies = ((Element) part)
					.getElementsByTagName("harmony-group");
			// Each harmony group must be a direct child of its measure. It goes into the left
			// hand, or into the right hand when the left hand is a dummy.
			for (int i = 0; i < harmonies.getLength(); i++) {
				Node harmony = harmonies.item(i);
				Node measure = harmony.getParentNode();
				NodeList lefts = ((Element) measure)
						.getElementsByTagName("lefthand");
				Node hand = lefts.item(0);
				// 左手がdummyなら右手
				if (((Element) hand).getAttribute("type").equals("dummy")) {
					NodeList rights = ((Element) measure)
							.getElementsByTagName("righthand");
					hand = rights.item(0);
				}
				NodeList barlines = ((Element) hand)
						.getElementsByTagName("barline");
				// If the chosen hand's last barline starts at the measure duration, the group is
				// inserted before that barline so it stays inside the measure; otherwise it is
				// appended to the hand.
				boolean hm_sw = true;
				int num_bar = barlines.getLength();
				if (!(num_bar == 0)) {
					Node bar = barlines.item(num_bar - 1);
					String dur = ((Element) LR
							.GetFirstNodeByName(hand.getParentNode(),
									"measure_duration"))
							.getAttribute("_dur");
					if ((((Element) bar).getAttribute("_d-start")).equals(dur))
						hm_sw = false;
				}
				measure.removeChild(harmony);
				if (hm_sw)
					hand.appendChild(harmony);
				else {
					// 小節末の小節線の前へ移動
					System.out.println("@@@@@ = " + barlines.getLength()
							+ ", name = "
							+ barlines.item(0).getNodeName());

					Node barline = barlines.item(barlines.getLength() - 1);
					barline.getParentNode().insertBefore(harmony, barline);
				}
			}

			// 最初の小節は改行開始
			if (!(measures.getLength() == 0)) {
				Node measure_first = measures.item(0);
				((Element) measure_first).setAttribute("restart", "true");
			}

			// keyまたはtimeを含む小節は改行開始
			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);
				NodeList attributes_measure = ((Element) measure)
						.getElementsByTagName("attribute");
				if (!(attributes_measure.getLength() == 0)) {
					int time_key = 0;
					for (int j = 0; j < attributes_measure.getLength(); j++) {
						Node att = attributes_measure.item(j);
						NodeList keys = ((Element) att)
								.getElementsByTagName("key");
						NodeList times = ((Element) att)
								.getElementsByTagName("time");
						time_key += (keys.getLength() + times.getLength());
					}
					if (time_key != 0)
						((Element) measure).setAttribute("restart", "true");
				}
			}

		} // end for part list loop

	}

	/**
	 * Restructures each part in the same stages as ArrangeStructureForBraille. Here the metronome
	 * is always moved before the key inside att_1, and word moving reads the first word's text
	 * directly and ignores default-y, e66 and s66. Barlines are moved whatever their parent is,
	 * and sym-repeat elements are left in place.
	 */
	private void ArrangeStructureForBraille_Org(Document xmldoc,
			exec_paramter parameter) {
		@SuppressWarnings("unused")
		long start, end;
		start = end = System.currentTimeMillis();

		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for (int i0 = 0; i0 < PartsList.getLength(); i0++) {
			Node part = PartsList.item(i0);

			NodeList AttributeList = ((Element) part)
					.getElementsByTagName("attribute");
			Node att_1 = AttributeList.item(0);
			Node att_2 = null;
			Node me_1 = att_1.getParentNode();
			if (((Element) me_1).getAttribute("number").equals("1")) {
				me_1.removeChild(att_1);
				if (parameter.multipart_selection != 0
						&& parameter.multipart_selection != 2) {
					att_2 = att_1.cloneNode(true);
					Node hand = ((Element) me_1)
							.getElementsByTagName("righthand").item(0);
					if (!((Element) hand).getAttribute("type").equals("dummy")) {
						hand.insertBefore(att_1, hand.getFirstChild());
					}
					hand = ((Element) me_1).getElementsByTagName("lefthand")
							.item(0);
					if (!((Element) hand).getAttribute("type").equals("dummy")) {
						hand.insertBefore(att_2, hand.getFirstChild());
					}
				} else {
					me_1.getParentNode().insertBefore(att_1, me_1);
				}
			}

			NodeList MetroList = ((Element) part)
					.getElementsByTagName("metronome");
			if (!(MetroList.getLength() == 0)) {
				Node metro_1 = MetroList.item(0);
				Node mesu = metro_1;
				for (int i = 0; i < 10; i++) {
					mesu = mesu.getParentNode();
					if (mesu.getNodeName().equals("measure"))
						break;
				}
				LineReconstruction LR = new LineReconstruction();
				if (((Element) mesu).getAttribute("number").equals("1")) {
					metro_1.getParentNode().removeChild(metro_1);
					Node time = LR.GetFirstNodeByName(att_1, "key");
					time.getParentNode().insertBefore(metro_1, time);
				}
			}

			NodeList measures = ((Element) part)
					.getElementsByTagName("measure");
			if (!(measures.getLength() == 0)
					&& (parameter.multipart_selection == 0 || parameter.multipart_selection == 2)) {
				Node measure_1st = measures.item(0);
				NodeList word_fulls = ((Element) measure_1st)
						.getElementsByTagName("word-full");
				if (word_fulls.getLength() != 0) {
					Node cur_node = att_1.getFirstChild();
					String wd = word_fulls.item(0).getFirstChild()
							.getNodeValue().substring(0, 1);
					String wdu = wd.toUpperCase();
					for (int m = 0; m < word_fulls.getLength(); m++) {
						Node word = word_fulls.item(m);
						SlurProcess sl = new SlurProcess();
						String hand = sl.getHandName(word);
						if ((((Element) word).getAttribute("_d-start")
								.equals("0")
								&& wd.equals(wdu)
								&& hand.equals("righthand"))
								|| ((Element) word).getAttribute("font-style")
										.equals("italic")) {
							word.getParentNode().removeChild(word);
							att_1.insertBefore(word, cur_node);
							m--;
						}
					}
				}
			}

			LineReconstruction LR = new LineReconstruction();
			NodeList MeasureList = ((Element) part)
					.getElementsByTagName("measure");
			for (int j = 0; j < MeasureList.getLength(); j++) {
				Node measure = MeasureList.item(j);
				NodeList buwakes = ((Element) measure)
						.getElementsByTagName("buwake");
				for (int i = 0; i < buwakes.getLength(); i++) {
					Node buwake = buwakes.item(i);
					String dur = ((Element) LR.GetFirstNodeByName(
							measure, "measure_duration")).getAttribute("_dur");
					((Element) buwake).setAttribute("_d-start", dur);
					((Element) buwake).setAttribute("_d-end", dur);
					Node pre_melody = SearchPrevNode(buwake);
					if (pre_melody == null)
						break;
					buwake.getParentNode().removeChild(buwake);
					pre_melody.appendChild(buwake);
				}
				NodeList barlines = ((Element) measure)
						.getElementsByTagName("barline");
				for (int i = 0; i < barlines.getLength(); i++) {
					Node barline = barlines.item(i);
					if (((Element) barline).getAttribute("type").equals(
							"none")) {
						barline.getParentNode().removeChild(barline);
						i--;
					} else {
						Node melody = barline.getParentNode();
						Node hand = melody.getParentNode();
						NodeList measure_duration_list = ((Element) measure)
								.getElementsByTagName("measure_duration");
						Node measure_duration = measure_duration_list.item(0);
						String dur = ((Element) measure_duration)
								.getAttribute("_dur");
						String DStart = ((Element) barline)
								.getAttribute("_d-start");
						if (DStart.equals("0")) {
							NodeList att_list = ((Element) hand)
									.getElementsByTagName("attribute");
							if (att_list.getLength() == 0) {
								melody.removeChild(barline);
								hand.insertBefore(barline, hand.getFirstChild());
							} else {
								melody.removeChild(barline);
								hand.insertBefore(barline, att_list.item(0)
										.getNextSibling());
							}
							((Element) measure).setAttribute("restart", "true");
						} else if (DStart.equals(dur)) {
							if (j < MeasureList.getLength() - 1) {
								Node next_measure = MeasureList
										.item(j + 1);
								((Element) next_measure).setAttribute(
										"restart", "true");
							}
							melody.removeChild(barline);
							hand.appendChild(barline);
						}
					}
				}
			}

			NodeList harmonies = ((Element) part)
					.getElementsByTagName("harmony-group");
			for (int i = 0; i < harmonies.getLength(); i++) {
				Node harmony = harmonies.item(i);
				Node measure = harmony.getParentNode();
				NodeList lefts = ((Element) measure)
						.getElementsByTagName("lefthand");
				Node hand = lefts.item(0);
				if (((Element) hand).getAttribute("type").equals("dummy")) {
					NodeList rights = ((Element) measure)
							.getElementsByTagName("righthand");
					hand = rights.item(0);
				}
				NodeList barlines = ((Element) hand)
						.getElementsByTagName("barline");
				boolean hm_sw = true;
				int num_bar = barlines.getLength();
				if (!(num_bar == 0)) {
					Node bar = barlines.item(num_bar - 1);
					String dur = ((Element) LR
							.GetFirstNodeByName(hand.getParentNode(),
									"measure_duration"))
							.getAttribute("_dur");
					if ((((Element) bar).getAttribute("_d-start")).equals(dur))
						hm_sw = false;
				}
				measure.removeChild(harmony);
				if (hm_sw)
					hand.appendChild(harmony);
				else {
					System.out.println("@@@@@ = " + barlines.getLength()
							+ ", name = "
							+ barlines.item(0).getNodeName());

					Node barline = barlines.item(barlines.getLength() - 1);
					barline.getParentNode().insertBefore(harmony, barline);
				}
			}

			if (!(measures.getLength() == 0)) {
				Node measure_first = measures.item(0);
				((Element) measure_first).setAttribute("restart", "true");
			}

			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);
				NodeList attributes_measure = ((Element) measure)
						.getElementsByTagName("attribute");
				if (!(attributes_measure.getLength() == 0)) {
					int time_key = 0;
					for (int j = 0; j < attributes_measure.getLength(); j++) {
						Node att = attributes_measure.item(j);
						NodeList keys = ((Element) att)
								.getElementsByTagName("key");
						NodeList times = ((Element) att)
								.getElementsByTagName("time");
						time_key += (keys.getLength() + times.getLength());
					}
					if (time_key != 0)
						((Element) measure).setAttribute("restart", "true");
				}
			}
		}
	}

	// 和音の全noteにタイがある場合、和音タイに置き換える
	public void SetTieInChord(Document xmldoc, exec_paramter parameter) {
		// When a chord holds at least two tie elements and exactly as many ties as notes, every
		// tie is removed and one tie of type "chord" is appended to the last note. For a
		// three-note chord with three ties, the three ties become a single chord tie on the third
		// note.
		NodeList chords = xmldoc.getElementsByTagName("chord");
		for (int i = 0; i < chords.getLength(); i++) {
			Node chord = chords.item(i);
			NodeList ties = ((Element) chord).getElementsByTagName("tie");
			if (ties.getLength() >= 2) {
				NodeList notes = ((Element) chord)
						.getElementsByTagName("note");
				if (ties.getLength() == notes.getLength()) {
					// i2 stays at 0 because the decrement and increment cancel; removing each tie
					// shrinks the live list until it is empty.
					for (int i2 = 0; i2 < ties.getLength(); i2--, i2++) { // 全タイの除去
						Node tie = ties.item(i2);
						tie.getParentNode().removeChild(tie);
					}
					// chordタイの付加
					Node tie = xmldoc.createElement("tie");
					((Element) tie).setAttribute("type", "chord");
					// 末尾のnoteに付加する
					if (notes.getLength() >= 2) {
						Node note = notes.item(notes.getLength() - 1);
						note.appendChild(tie);
					}
				}
			}
		}
	}

	/**
	 * State of the output walk. num_line counts emitted lines, including page-header lines. line
	 * collects the braille text. post_node and P_Node are the name and element of the last element
	 * that carried a _b-code.
	 */
	private int num_line = 0;
	private String line = new String();
	private String post_node = new String();
	private Node P_Node = null;

	/**
	 * Replaced by parameter.page_length at the start of each GetBrailleCode call.
	 */
	private int page_length = 22;
	private exec_paramter para;

	public String GetBrailleCode(Document xmldoc, exec_paramter parameter) {
		// Line count and output buffer are reset on each call, but the hand flags set by the code
		// pass are not.
		num_line = 0;

		page_length = parameter.page_length;
		para = parameter;

		// ヘッダー無し(-1)の場合は段組みでも単独パートとみなす
		if ((parameter.multipart_selection == 1 || parameter.multipart_selection == 3)
				&& parameter.print_header != -1)
			multipart = true;
		else
			multipart = false;

		bd.setPageLength(String.valueOf(parameter.page_length));

		line = "";
		post_node = "";
		Node firstnode = xmldoc.getDocumentElement();
		// 木全体を再帰的に辿る
		GetBrailleCode(firstnode, parameter);
		// For layouts 1 and 3 the page count is derived from the lines actually written: 50 lines
		// with 22 per page give 50 / 22 + 2 = 4. Other layouts keep the count set by
		// SetBrailleCodeSymbol. The header is then built for one page fewer than num_page.
		if (parameter.multipart_selection == 1
				|| parameter.multipart_selection == 3) {
			parameter.num_page = num_line / parameter.page_length + 2;
		}
		bd.setPage(parameter.num_page - 1);

		return bd.getHeader() + line;
	}

	public void GetBrailleCode(Node node, exec_paramter parameter) {
		String nodename = node.getNodeName();

		if (nodename.equals("#text"))
			return;

		// Tracks hand changes as the code pass does. Switching between right and left forces
		// lasthand_is_multi true, and every hand clears last_is_CR.
		if (parameter.octave_mark > 0) {
			if (nodename.equals("righthand")) {
				lasthand_is_right = cur_hand_is_right;
				cur_hand_is_right = true;
			}
			if (nodename.equals("lefthand")) {
				lasthand_is_right = cur_hand_is_right;
				cur_hand_is_right = false;
			}

			if (nodename.equals("righthand") || nodename.equals("lefthand")) {
				last_is_CR = false;
				lasthand_is_multi = cur_hand_is_multi;
				NodeList melodies = ((Element) node)
						.getElementsByTagName("melody");
				if (melodies.getLength() > 1)
					cur_hand_is_multi = true;
				else
					cur_hand_is_multi = false;
				if ((lasthand_is_right && !cur_hand_is_right)
						|| (!lasthand_is_right && cur_hand_is_right))
					lasthand_is_multi = true;

				// 改行直後の手
				if (parameter.octave_mark == 2 && post_node.equals("CR")) {
					NodeList hands = ((Element) node.getParentNode())
							.getElementsByTagName(node.getNodeName());
					if (!(node.isSameNode(hands.item(0)))
							|| ((Element) P_Node).getAttribute("continue")
									.equals("true")) {
						lasthand_is_multi = true;
						if (!((Element) node).hasAttribute("multi"))
							last_is_CR = true;
					}
				}
			}
		}

		String symbol = ((Element) node).getAttribute("_b-code");
		String symbol0 = ((Element) node).getAttribute("_b-code0");

		// CRの前の空白を除く
		if (nodename.equals("CR") && (symbol.length() > 2)) {
			String PEmp = symbol.substring(0, 2);
			if (PEmp.equals("02") && (line.length() > 1)
					&& (line.substring(line.length() - 1).equals(" "))) {
				if (line.substring(line.length() - 2).equals("  "))
					line = line.substring(0, line.length() - 2);
				else
					line = line.substring(0, line.length() - 1);
			}
		}

		// After a line break, a hand whose code is exactly the single blank "80" is written in its
		// line-start form. Its _b-code is then cleared, so the branches that test for an empty
		// hand code apply to its first child.
		if (post_node.equals("CR")
				&& ((Element) node).hasAttribute("_b-code0")
				&& (nodename.equals("lefthand") || nodename.equals("righthand"))
				&& ((Element) node).getAttribute("_b-code").equals("80")) {
			// 改行直後の手はオクターブ省略形のコードを使う
			((Element) node).setAttribute("_b-code", "");
			line += ConvSymbolForMultiPart(symbol0, node);
		}

		else if (((nodename.equals("lefthand"))
				|| (nodename.equals("righthand")) || (nodename.equals("melody")))
				&& !(((Element) node).getAttribute("repeat").equals(""))) {
			// リピートの場合は子ノードを辿らない
			line += ConvSymbolForMultiPart(((Element) node)
					.getAttribute("_b-code"), node);
			post_node = nodename;
			P_Node = node;
			last_is_CR = false;
			return;
		}

		else if ((post_node.equals("righthand") || post_node.equals("lefthand"))
				&& ((Element) P_Node).getAttribute("_b-code").equals("")
				&& ((Element) node).getAttribute("first_node").equals(
						"metronome")) {
			// 先頭の2桁を除いて出力する
			String Sym_80 = ((Element) node).getAttribute("_b-code");
			if (Sym_80.length() > 2) {
				Sym_80 = Sym_80.substring(2, Sym_80.length());
				line += ConvSymbolForMultiPart(Sym_80, node);
			}
		} else if (post_node.equals("CR")
				&& ((Element) node).getAttribute("first_node").equals(
						"metronome")) {
			String Sym_80 = ((Element) node).getAttribute("_b-code");
			Sym_80 = Sym_80.substring(2, Sym_80.length());
			line += ConvSymbolForMultiPart(Sym_80, node);

		} else if (post_node.equals("attribute")
				&& (((Element) node).getAttribute("word-first").equals("true") || node
						.getNodeName().equals("metronome"))) {
			String sys = ((Element) node).getAttribute("_b-code");
			line += ConvSymbolForMultiPart(sys, node);

		} else if (post_node.equals("attribute")
				&& ((Element) node).getAttribute("first_node").equals(
						"metronome")) {
			String Sym_80 = ((Element) node).getAttribute("_b-code");
			if (Sym_80.length() > 1) {
				Sym_80 = Sym_80.substring(2, Sym_80.length());
				line += ConvSymbolForMultiPart(Sym_80, node);
			} else {
				int leng_line = line.length();
				if (leng_line > 2
						&& (line.substring(leng_line - 2, leng_line))
								.equals("80"))
					line = line.substring(0, leng_line - 2);
			}

		}
		else if ((post_node.equals("lefthand") || post_node
				.equals("righthand"))
				&& (node.getNodeName().equals("attribute")
						|| (((Element) P_Node).getAttribute("_b-code").equals(
								"") && !nodename.equals("CR")))) {
			String hand = ((Element) P_Node).getAttribute("_b-code"); // 直前の手のコード
			if (node.getNodeName().equals("attribute")) {
				String hd = "";
				if (hand.length() > 2) {
					String hand_l3 = hand.substring(hand.length() - 2);
					if (hand_l3.equals("43")) {
						hd = hand.substring(hand.length() - 2);
					}
				}
				String Sym3 = ((Element) node).getAttribute("_b-code");
				// 手の記号の直後には汎用3点を付ける
				if (hd.equals("43") && Sym3.length() > 2
						&& (!((Sym3.substring(0, 2)).equals("40")))) {
					Sym3 = "40" + Sym3;
				}
				line += ConvSymbolForMultiPart(Sym3, node);
			} else
			// 0:none 1:EncodeOnlyOctave,2:Neo-MobilePhoneMethod
			{
				// Other first children of a hand with an empty code use _b-code, except that with
				// octave_mark 2 after a line break they use the line-start form.
				if (parameter.octave_mark < 2) {
					line += ConvSymbolForMultiPart(symbol, node);
				} else if (last_is_CR) {
					line += ConvSymbolForMultiPart(symbol0, node);
				} else {
					line += ConvSymbolForMultiPart(symbol, node);
				}
			}
		}
		else if (post_node.equals("CR")
				&& ((Element) P_Node).getAttribute("continue").equals("true")) {
			// 継続行の先頭
			if (parameter.octave_mark < 2) {
				if (((Element) node).getAttribute("rule-3rd-point").equals("true")
						&& symbol.length() > 1
						&& symbol.substring(0, 2).equals("40"))
					line += ConvSymbolForMultiPart(symbol.substring(2), node);
				else
					line += ConvSymbolForMultiPart(symbol, node);
			} else if (((Element) node).getAttribute("rule-3rd-point").equals("true")
					&& symbol0.length() > 1
					&& symbol0.substring(0, 2).equals("40")) {
				line += ConvSymbolForMultiPart(symbol0.substring(2), node);
			} else {
				line += ConvSymbolForMultiPart(symbol0, node);
			}
			// For an element whose grandparent is a part, when the output ends in the text of code
			// "0281", that text is removed and the element is written again with "818080" in front
			// of its code.
			if (node.getParentNode().getParentNode().getNodeName().equals("part")
					&& line.length() > 3
					&& line.substring(line.length() - 3).equals(
							ConvSymbolWithoutLine("0281"))) {
				line = line.substring(0, line.length() - 3);
				line += ConvSymbolForMultiPart("818080" + symbol, node);
			}
		}

		else if (post_node.equals("beat-group")
				&& nodename.equals("beat-group")
				&& (((Element) node).getAttribute("word-first").equals("true"))) {
			line += ConvSymbolForMultiPart(("0280" + symbol), node);

		}

		else {
			// 0:none 1:EncodeOnlyOctave,2:Neo-MobilePhoneMethod
			if (post_node.equals("righthand")
					|| post_node.equals("lefthand")) {
				// Default case: after a hand the choice between the two codes follows octave_mark
				// and last_is_CR; everywhere else _b-code is used.
				if (parameter.octave_mark == 0) {
					line += ConvSymbolForMultiPart(symbol, node);
				} else if (last_is_CR) {
					line += ConvSymbolForMultiPart(symbol0, node);
				} else {
					line += ConvSymbolForMultiPart(symbol, node);
				}
			} else {
				line += ConvSymbolForMultiPart(symbol, node);
			}

		}

		// Only elements carrying _b-code become the previous element, so wrappers without codes do
		// not affect the branches above.
		if (((Element) node).hasAttribute("_b-code")) {
			P_Node = node;
			post_node = node.getNodeName();
		}

		// A note's marks are already inside its own code, so its children are not visited.
		if (nodename.equals("note")) { // 音符の子ノードは読まない
			return;
		}
		NodeList nodelist1 = node.getChildNodes();
		for (int i = 0; i < nodelist1.getLength(); i++) {
			Node childnode = nodelist1.item(i);
			if (!childnode.getNodeName().equals("#text")) {
				GetBrailleCode(childnode, parameter);
			}
		}
	}

	private boolean multipart = false;
	/**
	 * Builds the page header text for each page in part layouts.
	 */
	private PageAndLineNumber PALN = new PageAndLineNumber();

	public String ConvSymbolForMultiPart(String msg, Node node) {
		try {
			// 段組なしなら即返り
			if (multipart == false)
				return ConvSymbol(msg);

			// msgが空なら即返り
			if (msg.equals(""))
				return "";

			String C_B = "";

			// ページ先頭ならページヘッダーを付ける
			if (num_line % page_length == 0) {
				C_B = PALN.SetPageHeaderBcode(node, (num_line / page_length) + 1,
						para)
						+ newLine;
				num_line++;
			}

			// bcodeを変換して出力
			for (int j = 0; j < msg.length(); j += 2) {
				try {

					// 2文字を取り出して整数化
					int cl = Integer.parseInt(String.valueOf(msg.charAt(j)));
					int cr = Integer.parseInt(String.valueOf(msg
							.charAt(j + 1)));
					// A first digit under 8 with a second digit under 8 is a braille cell; a first
					// digit under 8 with a second digit of 8 or 9 is a blank. A first digit of 8
					// or 9 with second digit 1 is a line break, which is counted and may start a
					// new page. Any other pair is a blank, so "80" is a blank and "81" a break.
					if (cl < 8) { // 数字→点字変換
						if (cr < 8) {
							C_B += bd.RefBrailleDic(cl, cr);

						} else {
							C_B += " ";
						}

					} else if (cr == 1) { // NewLine処理
						C_B += newLine;
						num_line++;
						if (num_line % page_length == 0) {
							C_B += PALN.SetPageHeaderBcode(node,
									(num_line / page_length) + 1, para) + newLine;
							num_line++;
						}
					} else { // 8以上で１以外は空白
						C_B += " ";
					}
				} catch (NumberFormatException e) {
					DbxTools.PrintNodePosition(
							"### Error in ConvSymbolForMultiPart(String msg,Node node) (1st)### ",
							node);
					System.out
							.println(", [" + node.getNodeName() + "] <" + msg
									+ ">");
					e.printStackTrace();
				}
			} // for
			return C_B;
		} catch (ArrayIndexOutOfBoundsException e) {
			DbxTools.PrintNodePosition(
					"### Error in ConvSymbolForMultiPart(String msg,Node node)  (2nd)### ",
					node);
			System.out.println(", [" + node.getNodeName() + "] <" + msg + ">");
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Converts pairs without page headers: a first digit under 8 is looked up whatever the second
	 * digit is, "x1" with x of 8 or 9 is a counted line break, and anything else is a blank.
	 * "8081" gives a blank and then a line break.
	 */
	public String ConvSymbol(String msg) {
		if (msg.equals(""))
			return "";

		String C_B = "";
		// bcodeを変換して出力
		for (int j = 0; j < msg.length(); j += 2) {
			// 2文字を取り出して整数化
			int cl = Integer.parseInt(String.valueOf(msg.charAt(j)));
			int cr = Integer.parseInt(String.valueOf(msg.charAt(j + 1)));
			if (cl < 8) { // 数字→点字変換
				C_B += bd.RefBrailleDic(cl, cr);

			} else if (cr == 1) { // NewLine処理
				C_B += newLine;
				num_line++;

			} else { // 8以上で１以外は空白
				C_B += " ";
			}
		} // for
		return C_B;
	}

	/**
	 * Same conversion, but line breaks are not counted; GetBrailleCode uses it to compare against
	 * text already in the output without changing num_line.
	 */
	public String ConvSymbolWithoutLine(String msg) {
		if (msg.equals(""))
			return "";

		String C_B = "";
		// bcodeを変換して出力（行数は数えない）
		for (int j = 0; j < msg.length(); j += 2) {
			// 2文字を取り出して整数化
			int cl = Integer.parseInt(String.valueOf(msg.charAt(j)));
			int cr = Integer.parseInt(String.valueOf(msg.charAt(j + 1)));
			if (cl < 8) { // 数字→点字変換
				C_B += bd.RefBrailleDic(cl, cr);
			} else if (cr == 1) { // NewLine処理
				C_B += newLine;

			} else { // 8以上で１以外は空白
				C_B += " ";
			}
		} // for
		return C_B;
	}

	// 小節内で最初の同名の手かどうかを返す
	private boolean CheckFirstHandInMeasure(Node hand_n) {
		// Only hands are considered. The search covers all descendants of the parent in document
		// order, so a lone hand, or the first of several, counts as first.
		String Shand = hand_n.getNodeName();
		// ハンド以外
		if (!(Shand.equals("lefthand") || Shand.equals("righthand")))
			return false;
		NodeList hands = ((Element) hand_n.getParentNode())
				.getElementsByTagName(Shand);
		if (hands.getLength() == 1)
			return true;
		Node first_node = hands.item(0);
		if (first_node.isSameNode(hand_n))
			return true;
		return false;
	}

	// 和音の各noteのコードを連結してchordに移す（パート・小節ごと）
	private void SetChordCodeSymbol(Document xmldoc) {
		// Works part by part and measure by measure. The codes of all notes in a chord are joined
		// in order onto the chord and removed from the notes, so the output walk, which does not
		// enter notes, writes the chord as one unit.
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp))
					.getElementsByTagName("measure");
			for (int mm = 0; mm < measures.getLength(); mm++) {
				NodeList chordList = ((Element) measures.item(mm))
						.getElementsByTagName("chord");
				for (int i = 0; i < chordList.getLength(); i++) {
					Node chord = chordList.item(i);
					NodeList noteList = ((Element) chord)
							.getElementsByTagName("note");
					String sym = "";
					String sym0 = "";
					for (int j = 0; j < noteList.getLength(); j++) { // 全noteを加算
						Node note = noteList.item(j);
						sym += ((Element) note).getAttribute("_b-code");
						sym0 += ((Element) note).getAttribute("_b-code0");
						((Element) note).removeAttribute("_b-code");
						((Element) note).removeAttribute("_b-code0");
					}
					((Element) chord).setAttribute("_b-code", sym); // chordに移動
					((Element) chord).setAttribute("_b-code0", sym0);
					// 最初のnoteのrule-3rd-pointを引き継ぐ
					if (noteList.getLength() != 0) {
						String third = ((Element) noteList.item(0))
								.getAttribute("rule-3rd-point");
						((Element) chord).setAttribute("rule-3rd-point", third);
					}
				} // end for chord
			}
		}
	}

	/**
	 * Joins note codes onto every chord in the whole document at once and copies no
	 * rule-3rd-point.
	 */
	private void SetChordCodeSymbol_Org(Document xmldoc) {
		NodeList chordList = xmldoc.getElementsByTagName("chord");
		for (int i = 0; i < chordList.getLength(); i++) {
			Node chord = chordList.item(i);
			NodeList noteList = ((Element) chord)
					.getElementsByTagName("note");
			String sym = "";
			String sym0 = "";
			for (int j = 0; j < noteList.getLength(); j++) { // 全noteを加算
				Node note = noteList.item(j);
				sym += ((Element) note).getAttribute("_b-code");
				sym0 += ((Element) note).getAttribute("_b-code0");
				((Element) note).removeAttribute("_b-code");
				((Element) note).removeAttribute("_b-code0");
			}
			((Element) chord).setAttribute("_b-code", sym); // chordに移動
			((Element) chord).setAttribute("_b-code0", sym0);
		}
	}

	// 複数小節休符の処理と小節番号の振り直し
	private void SetMultiRest(Document xmldoc, exec_paramter para) {
		// Renumbers measures and handles multiple-rest elements. Each measure gets index + n,
		// where n starts at 1 and grows as collapsed measures are removed.
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int i0 = 0; i0 < parts.getLength(); i0++) {
			Node part = parts.item(i0);
			NodeList measures = ((Element) part)
					.getElementsByTagName("measure");
			int n = 1; // 小節番号の補正値
			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);
				// 小節番号の付け替え
				((Element) measure)
						.setAttribute("number", String.valueOf(i + n));
				NodeList multi_rests = ((Element) measure)
						.getElementsByTagName("multiple-rest");
				if (!(multi_rests.getLength() == 0)) {
					// The rest count is the text of the first multiple-rest; non-numeric text
					// throws NumberFormatException.
					int num_measure = Integer.parseInt(multi_rests.item(0).getFirstChild().getNodeValue());
					// Mode 0 keeps every measure and puts a whole type element before the first
					// rest of each of the counted measures, starting with this one, then removes
					// the multiple-rest marker. Each of those measures must contain a rest.
					if (para.multi_rest == 0) {
						// 各小節のrestの前に<type>whole</type>を挿入
						for (int j = 0; j < num_measure; j++) {
							Node whole = xmldoc.createElement("type");
							whole.appendChild(xmldoc.createTextNode("whole"));
							Node mes = measures.item(i + j);
							NodeList rests = ((Element) mes)
									.getElementsByTagName("rest");
							Node rest = rests.item(0);
							rest.getParentNode().insertBefore(whole, rest);
						}

						// multiple-restの除去
						Node multi_r = multi_rests.item(0);
						multi_r.getParentNode().removeChild(multi_r);
					}
					// Mode 1 collapses the counted measures into this one. For a count of 4 at
					// measure 3, two middle measures are removed, then the last one, and n grows
					// by 3, so the next measure is numbered 7.
					if (para.multi_rest == 1) {
						n += num_measure - 1;

						// 中間の小節削除
						for (int j = 1; j < (num_measure - 1); j++) {
							// Always item(i + 1), because the live list moves up after each
							// removal.
							Node mes = measures.item(i + 1);
							mes.getParentNode().removeChild(mes);
						}

						Node mes = measures.item(i + 1);

						// 最後の小節の小節線を先頭の小節へ移す
						NodeList mel0s = ((Element) measure)
								.getElementsByTagName("melody");
						NodeList melfs = ((Element) mes)
								.getElementsByTagName("melody");
						// Barlines of the last measure are moved to the melody with the same index
						// in the first measure: to its front if they start at 0, otherwise to its
						// end.
						for (int m = 0; m < melfs.getLength(); m++) {
							NodeList bars = ((Element) melfs.item(m))
									.getElementsByTagName("barline");
							if (!(bars.getLength() == 0)) {
								Node bar = bars.item(0);
								bar.getParentNode().removeChild(bar);
								if (!((Element) bar).getAttribute("_d-start")
										.equals("0")) {
									mel0s.item(m).appendChild(bar);
								} else {
									Node mel0 = mel0s.item(m);
									mel0.insertBefore(bar, mel0.getFirstChild());
								}
							}

						}

						// 最後の小節の削除
						mes.getParentNode().removeChild(mes);
					}
				}

			}
		}
	}

	// 途中経過の出力レベル
	private static final int DEBUG_LEVEL = 2;

	/**
	 * Runs the stages in a fixed order, each relying on the structure the previous one left. The
	 * stages are multi-measure rests and renumbering, structure moves, chord ties, in-accord,
	 * tremolo and post-articulation, measures in lines, then the recursive code pass, chord code
	 * joining, beat grouping, line breaks and finally the page count.
	 */
	public void SetBrailleCodeSymbol(Document xmldoc, exec_paramter parameter) {
		long end = 0, start = 0;
		start = end = System.currentTimeMillis();

		if (DEBUG_LEVEL == 2 && parameter.CountElement == 1) {
			System.out
					.println("XXXXXXXXXXXXXXXXXXX  要素数 XXXXXXXXXXXXXXXXXXXXX");
			OctalDictionary od = new OctalDictionary();
			od.CountElement(xmldoc);
			System.out
					.println("XXXXXXXXXXXXXXXXXXX  要素数 XXXXXXXXXXXXXXXXXXXXX");
		}
		SetMultiRest(xmldoc, parameter);

		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			// Writes the current tree to a fixed file path; a failure is printed and the
			// conversion goes on.
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m00_aafteSetMultiRest.xml",
					xmldoc);
			System.out.println("== ## after  ## SetMultiRest <"
					+ (end - start) + ">");
			start = end;
		}

		ArrangeStructureForBraille(xmldoc, parameter);

		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## ArrangeStructureForBraille <"
					+ (end - start) + ">");
			start = end;
		}

		if (DEBUG_LEVEL > 1)
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m00_afteArrangeStructureForBraille.xml",
					xmldoc);

		SetTieInChord(xmldoc, parameter);
		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## SetTieInChord <"
					+ (end - start) + ">");
			start = end;
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m01a_SetTieInChord.xml",
					xmldoc);
		}

		PartialInAccordProcess pap = new PartialInAccordProcess();
		pap.PatialInAccord(xmldoc, parameter);

		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## PatialInAccord <"
					+ (end - start) + ">");
			start = end;
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m01b_PatialInAccord.xml",
					xmldoc);
		}

		TremoloDoubleAndPostArticulationProcess tbp = new TremoloDoubleAndPostArticulationProcess();
		tbp.MakeTremoloDouble(xmldoc, parameter);
		tbp.PostArticulationProcess(xmldoc, parameter);
		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## TremoloDoubleProcess <"
					+ (end - start) + ">");
			start = end;
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m01c_TremoloDoubleProcess.xml",
					xmldoc);
		}

		LineReconstruction LR = new LineReconstruction();
		LR.ReconstructMeasuresInLine(xmldoc, parameter);
		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out
					.println("== ## after  ## ReconstructMeasuresInLine <"
							+ (end - start) + ">");
			start = end;
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m01L_ReconstructMeasuresInLine.xml",
					xmldoc);

		}

		// 各ノードに点字コードの属性を付ける
		Node firstnode = xmldoc.getDocumentElement();
		// Hand flags are reset before the recursive pass so the first hand is treated as a change
		// of hand.
		SetGetBrailleCodeSymbol();
		SetBrailleCodeSymbol(firstnode, parameter);
		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out
					.println("== ## after  ## SetBrailleCodeSymbol <"
							+ (end - start) + ">");
			start = end;
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m01s_afterSetBrailleCodeSymbol2.xml",
					xmldoc);
		}

		// Must follow the code pass, since it collects the codes the pass put on notes.
		SetChordCodeSymbol(xmldoc);

		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## SetChordCodeSymbol <"
					+ (end - start) + ">");
			start = end;
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m02_afteSetChordCodeSymbol.xml",
					xmldoc);
		}

		LR.MakingBeatGroup(xmldoc, parameter);
		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## MakingBeatGroup <"
					+ (end - start) + ">");
			start = end;
		}

		if (DEBUG_LEVEL > 1)
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m04_afterMakingBeatGroup.xml",
					xmldoc);

		LR.SetNewline_Multi2Part(xmldoc, parameter);
		if (DEBUG_LEVEL > 0) {
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## SetNewline <" + (end - start)
					+ ">");
			start = end;
		}

		if (DEBUG_LEVEL > 1)
			OutputFile(
					"C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user1_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m04_afterSetNewline.xml",
					xmldoc);
		// The page count from the line layout; GetBrailleCode may replace it for layouts 1 and 3.
		parameter.num_page = LR.PageLength();
	}

	/**
	 * Metronome beat-unit names mapped to note codes; 16th and whole share "57", half and 32nd
	 * share "53", quarter and 64th share "17", and eighth alone uses "13".
	 */
	private static final String[][] type = { { "16th", "57" },
			{ "whole", "57" }, { "half", "53" }, { "32nd", "53" },
			{ "quarter", "17" }, { "64th", "17" }, { "eighth", "13" }, };

	/**
	 * Hand-tracking state shared by both recursive walks; num_melody counts melody elements inside
	 * the current hand.
	 */
	private boolean lasthand_is_right = false;
	private boolean lasthand_is_multi = true;
	private boolean cur_hand_is_right = false;
	private boolean cur_hand_is_multi = false;
	private boolean last_is_CR = false;
	private int num_melody = 0;

	public void SetGetBrailleCodeSymbol() {
		// Resets the hand flags; num_melody is reset at each hand instead.
		lasthand_is_right = false;
		lasthand_is_multi = true;
		cur_hand_is_right = false;
		cur_hand_is_multi = false;
		last_is_CR = false;

	}

	/**
	 * One note converter serves the whole walk, so its state carries from note to note; each
	 * octavezero call marks a point where that state is reset.
	 */
	OctalNote OctalNoteW = new OctalNote();

	public void SetBrailleCodeSymbol(Node node, exec_paramter parameter) {
		String nodename = node.getNodeName();

		// With octave marks on, octavezero is called at a hand when the previous hand had several
		// melodies or was on the other side. It is also called at the second and later melody of a
		// hand.
		if (parameter.octave_mark > 0) {
			if (nodename.equals("righthand")) {
				num_melody = 0;
				lasthand_is_right = cur_hand_is_right;
				cur_hand_is_right = true;

			}
			if (nodename.equals("lefthand")) {
				num_melody = 0;
				lasthand_is_right = cur_hand_is_right;
				cur_hand_is_right = false;
			}

			if (nodename.equals("righthand") || nodename.equals("lefthand")) {

				lasthand_is_multi = cur_hand_is_multi;
				NodeList melodies = ((Element) node)
						.getElementsByTagName("melody");
				if (melodies.getLength() > 1)
					cur_hand_is_multi = true;
				else
					cur_hand_is_multi = false;
				if ((lasthand_is_right && !cur_hand_is_right)
						|| (!lasthand_is_right && cur_hand_is_right))
					lasthand_is_multi = true;

				if (lasthand_is_multi) {
					OctalNoteW.octavezero();
				}
			}

			if (nodename.equals("melody")) {
				num_melody++;
				if (num_melody > 1)
					lasthand_is_multi = true;
				if (lasthand_is_multi) {
					OctalNoteW.octavezero();
				}
			}
		}

		// Every melody, and each in-accord start or end, calls part_init; the in-accord boundaries
		// also call octavezero.
		if (nodename.equals("melody")) {
			OctalNoteW.part_init();
		}
		if (nodename.equals("in-accord-b")) {
			OctalNoteW.part_init();
			OctalNoteW.octavezero();
		}
		if (nodename.equals("in-accord-e")) {
			OctalNoteW.part_init();
			OctalNoteW.octavezero();
		}
		ots.setParam(parameter);

		// A harmony group clears the pending dynamic and ending flags, and its children are not
		// visited.
		if (node.getNodeName().equals("harmony-group")) {
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
			return;
		}

		if (node.getNodeName().equals("word-abbr")) {
			String word = "";
			if (node.getFirstChild() != null) {
				String wd = node.getFirstChild().getNodeValue()
						.toUpperCase();
				for (int j = 0; j < wd.length(); j++) {
					word += cnv.AlphabetAndDownNumber2BrailleSymbol(wd
							.charAt(j));
				}
			}
			// A word abbreviation gets the prefix "43" before its letters and may take a third
			// point. Both codes are the same, and octavezero follows.
			if (word.length() != 0) {
				word = "43" + word;
				word = CheckAndAppendThirdPointBeforeNode(word);
				((Element) node).setAttribute("_b-code", word);
				((Element) node).setAttribute("_b-code0", word);
				OctalNoteW.octavezero();
			}
			return;
		}

		else if (node.getNodeName().equals("word-full")) {
			String word = "";
			if (node.getFirstChild() != null) {
				String wd = node.getFirstChild().getNodeValue()
						.toUpperCase();

				// 末尾の空白を1つ除く
				if ((wd.length() > 1)
						&& (wd.substring(wd.length() - 1).equals(" "))) {
					wd = wd.substring(0, wd.length() - 1);
				}

				for (int j = 0; j < wd.length(); j++) {
					word += cnv.AlphabetAndDownNumber2BrailleSymbol(wd
							.charAt(j));
				}
			}
			if (word.length() != 0) {
				// パート直下のattribute内の語
				if (node.getParentNode().getNodeName().equals("attribute")
						&& node.getParentNode().getParentNode().getNodeName()
								.equals("part")) {
					NodeList words = ((Element) node
							.getParentNode()).getElementsByTagName("word-full");
					if (words.item(0).isSameNode(node)) {
						word = "04" + word + "8080";
					} else {
						word = "80808080808080" + word + "8080";
					}
				} else {
					if (((Element) node).getAttribute("s66").equals("first")) {
						word = "66" + word;
					}
					if (((Element) node).getAttribute("e66").equals("last"))
						word = word + "6680";
				}
				boolean hd = last_is_hand_mark;
				word = CheckHandAndAppendThirdPointBeforeNode(word);
				((Element) node).setAttribute("_b-code", word);
				((Element) node).setAttribute("_b-code0", word);
				OctalNoteW.octavezero();
			}
			return;
		}

		else if (node.getNodeName().equals("title")) {
			if (node.getFirstChild() != null) {
				title = node.getFirstChild().getNodeValue().toUpperCase();
				if (((Element) node).getAttribute("type").equals("braille"))
					title = cnv.Sentence2BrailleWithTag(title);
				else
					title = cnv.Sentence2Braille(title);
				// Five blanks in front and two line breaks after; titles get no _b-code0.
				title = "8080808080" + title + "8181";
				if (title.length() != 0) {
					((Element) node).setAttribute("_b-code", title);
				}
			} else
				((Element) node).setAttribute("_b-code", "");

			return;
		}

		else if (node.getNodeName().equals("note")) {
			// A note with an empty code gets no _b-code, so GetBrailleCode never treats it as the
			// previous element. The dynamic and ending flags are always cleared here.
			String Nline = GetNoteSymbol(node, OctalNoteW, parameter);
			Nline = CheckAndAppendThirdPointBeforeNode(Nline);
			if (Nline.length() != 0)
				((Element) node).setAttribute("_b-code", Nline);
			if (Nline0.length() != 0)
				((Element) node).setAttribute("_b-code0", Nline0);
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
			if (rule_3rd_point)
				((Element) node).setAttribute("rule-3rd-point", "true");
			return;
		}

		else if (node.getNodeName().equals("score-part")) {
			return;

		} else if (node.getNodeName().equals("attribute")) {
			// An attribute gets four blanks unless its grandparent is a measure, which is the case
			// for attributes moved into hands.
			if (!(node.getParentNode().getParentNode().getNodeName()
					.equals("measure")))
				((Element) node).setAttribute("_b-code", "80808080");

			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
		} else if (node.getNodeName().equals("beat-unit")) {
			// メトロノーム記号の音符部分
			String note8 = node.getFirstChild().getNodeValue();
			String note_sy = "";
			NodeList beat_unit_dots = ((Element) node.getParentNode())
					.getElementsByTagName("beat-unit-dot");

			for (int k = 0; k < 7; k++) {
				if (note8.equals(type[k][0])) {
					note_sy = type[k][1];
					break;
				}
			}
			// 付点
			for (int k = 0; k < beat_unit_dots.getLength(); k++) {
				note_sy += "40";
			}

			String Sym = ((Element) node.getParentNode())
					.getAttribute("_b-code");
			String Sym0 = ((Element) node.getParentNode())
					.getAttribute("_b-code0");

			Sym = note_sy + "66" + Sym;
			Sym0 = note_sy + "66" + Sym0;

			// Inside an attribute only _b-code is set. Elsewhere _b-code gets a leading blank, and
			// _b-code0 gets it only after a hand sign.
			if (node.getParentNode().getParentNode().getNodeName()
					.equals("attribute")) {
				((Element) node.getParentNode()).setAttribute("_b-code", Sym);
			} else {
				((Element) node.getParentNode())
						.setAttribute("_b-code", "80" + Sym);
				if (last_is_hand_mark)
					((Element) node.getParentNode()).setAttribute("_b-code0",
							"80" + Sym0);
				else {
					((Element) node.getParentNode()).setAttribute("_b-code0",
							Sym0);
				}
			}

			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
		} else if (node.getNodeName().equals("per-minute")) {
			// メトロノーム記号の数字部分
			String Sym = ((Element) node.getParentNode())
					.getAttribute("_b-code");
			String Sym0 = ((Element) node.getParentNode())
					.getAttribute("_b-code0");
			if (node.hasChildNodes()) {
				// Blanks are removed and the number follows "47": "120" gives "47" +
				// Num2BrailleSymbol(120). Text that is not a number adds nothing. Two blanks then
				// end the code.
				String per_m = node.getFirstChild().getNodeValue()
						.replaceAll(" ", "");

				String per_m_sy = "";
				OctalSymbol OS = new OctalSymbol();
				try {
					String num = "47"
							+ OS.Num2BrailleSymbol(Integer.parseInt(per_m));
					Sym += num;
					Sym0 += num;
				} catch (NumberFormatException e) {
					;
				}
			}

			((Element) node.getParentNode())
					.setAttribute("_b-code", Sym + "8080");

			if (!(node.getParentNode().getParentNode().getNodeName()
					.equals("attribute")))
				((Element) node.getParentNode()).setAttribute("_b-code0", Sym0
						+ "8080");
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
			last_is_hand_mark = false;
		} else if (node.getNodeName().equals("beats")) {
			Element element2 = (Element) node;
			String m = element2.getAttribute("number");
			if (!(m.equals("")))
				beats = Integer.parseInt(element2.getAttribute("number")); // 拍子（分子）

			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
			last_is_hand_mark = false;
		} else if (node.getNodeName().equals("beat-type")) {
			// 拍子記号
			Element element2 = (Element) node;
			String n = element2.getAttribute("number");
			String Nline = "";
			if (!(n.equals(""))) {
				// "47", the numerator in upper digits and the denominator in lower digits: 3/4
				// gives "47" + Num2BrailleSymbol(3) + Num2DownBrailleSymbol(4). The code goes on
				// the parent time element.
				beattype = Integer.parseInt(n); // 拍子（分母）
				Nline += "47";
				Nline += cnv.Num2BrailleSymbol(beats)
						+ cnv.Num2DownBrailleSymbol(beattype);

				// 小節内の拍子記号
				if (node.getParentNode().getParentNode().getParentNode()
						.getParentNode().getNodeName().equals("measure")) {
					// A time signature four levels below a measure (beat-type, time, attribute,
					// hand) ends with a blank and, in two-staff mode, may take a third point.
					if (parameter.dan == 2) {
						Nline = CheckAndAppendThirdPointBeforeNode(Nline);
					}

					Nline += "80";
				}
			}

			if (Nline.length() != 0) {
				((Element) node.getParentNode()).setAttribute("_b-code", Nline);
			}
		}
		// 右手の記号と小節番号
		else if (node.getNodeName().equals("righthand")) {
			String Nline = "";
			String Nline_0 = "";

			// A right hand alone in its measure, or beside a dummy left hand, is treated as one
			// staff. A dummy right hand with a real left hand gets no hand sign.
			int dan_t = parameter.dan; // 段Mode
			if (((Element) node).getAttribute("type").equals("dummy")) {
				dan_t = -1;
			}
			{
				Node mes = node.getParentNode();
				NodeList L = ((Element) mes)
						.getElementsByTagName("lefthand");
				if (L.getLength() == 0) {
					dan_t = 1;
				} else if (((Element) L.item(0)).getAttribute(
						"type").equals("dummy")) {
					dan_t = 1;
				}
			}

			// The first right hand of a measure gets the measure number and, in two-staff mode,
			// the sign "0543"; later right hands in the same measure get a single blank.
			if (CheckFirstHandInMeasure(node)) {
				if (dan_t == 2) {
					Nline = getOctalMeasureNumber(node, parameter) + "0543";
					Nline_0 = Nline;
					last_is_hand_mark = true;
				} else if (dan_t == 1)
					Nline_0 = Nline = getOctalMeasureNumber(node, parameter);
				OctalNoteW.octavezero();
			} else {
				if (dan_t == 2) {
					Nline = "80";
				} else if (dan_t == 1) {
					Nline = "80";
				}
			}

			((Element) node).setAttribute("_b-code", Nline);
			((Element) node).setAttribute("_b-code0", Nline_0);
			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
		} // righthand

		// 左手の記号と小節番号
		else if (node.getNodeName().equals("lefthand")) {
			String Nline = "";
			String Nline_0 = "";

			// A dummy left hand counts as one staff and writes nothing. A left hand with no real
			// right hand gets the plain measure number through getOctalMeasureNumberHand, not
			// blanks.
			int dan_t = parameter.dan; // 段Mode
			if (((Element) node).getAttribute("type").equals("dummy")) {
				dan_t = 1;
			}
			{
				Node mes = node.getParentNode();
				NodeList L = ((Element) mes)
						.getElementsByTagName("righthand");
				if (L.getLength() == 0) {
					dan_t = -1;
				} else if (((Element) L.item(0)).getAttribute(
						"type").equals("dummy")) {
					dan_t = -1;
				}
			}

			// The first left hand in two-staff mode gets blanks as wide as the number and the sign
			// "0743"; later left hands get one blank, and one-staff mode writes nothing.
			if (CheckFirstHandInMeasure(node)) {
				if (dan_t == 2) {
					Nline = getOctalMeasureNumber(node, parameter) + "0743";
					Nline_0 = Nline;
					last_is_hand_mark = true;
				} else if (dan_t == -1)
					Nline_0 = Nline = getOctalMeasureNumberHand(node, parameter);
				else
					Nline = "";
				OctalNoteW.octavezero();
			} else {
				if (dan_t == 2) {
					Nline = "80";
				} else if (dan_t == -1) {
					Nline = "80";
				} else
					Nline = "";
			}

			((Element) node).setAttribute("_b-code", Nline);
			((Element) node).setAttribute("_b-code0", Nline_0);

			last_is_dynamic_mark = false;
			last_is_ending_mark = false;
		} // lefthand

		else {
			String Nline = "";
			String henkanrule = "null";

			if (node.getNodeName().equals("#text")) {
				return;
			} else {
				// ノード名から記号を得る
				henkanrule = ots.rule(node.getNodeName());
				Nline = ots.NodeName2BrailleSymbol(node.getNodeName());
				String Nline_0 = Nline;

				if (!Nline.equals("")) {
					if (henkanrule.equals( "1")) {
						((Element) node).setAttribute("rule-3rd-point",
								"dynamic");
						OctalNoteW.octavezero();
						last_is_dynamic_mark = false;
						Nline = CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark = true;
						last_is_ending_mark = false;
					} else if (henkanrule.equals( "11")) {
						OctalNoteW.octavezero();
						last_is_ending_mark = false;
						Nline = CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark = false;
						last_is_ending_mark = true;
					} else {
						Nline = CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark = false;
						last_is_ending_mark = false;
					}

					if ((rule_3rd_point == true))
						((Element) node).setAttribute("rule-3rd-point",
								"true");
					if (henkanrule.equals( "2"))
						OctalNoteW.octavezero();
				}
				// テキスト値から記号を得る
				if (node.hasChildNodes()
						&& !(node.getFirstChild().getNodeValue() == null)) {
					// The text lookup replaces both codes, so an element whose text has no mapping
					// ends up with neither attribute, even if its name had one.
					if (!(node.getFirstChild().getNodeValue()
							.equals("\n"))) {
						henkanrule = ots.rule(node.getFirstChild()
								.getNodeValue());
						Nline = ots.NodeName2BrailleSymbol(node
								.getFirstChild().getNodeValue());
						Nline_0 = Nline;

						if (!Nline.equals("")) {
							if (henkanrule.equals( "1")) {
								((Element) node).setAttribute(
										"rule-3rd-point", "dynamic");
								OctalNoteW.octavezero();
								last_is_dynamic_mark = false;
								Nline = CheckAndAppendThirdPointBeforeNode(Nline);
								last_is_dynamic_mark = true;
								last_is_ending_mark = false;
							} else if (henkanrule.equals( "11")) {
								OctalNoteW.octavezero();
								last_is_ending_mark = false;
								Nline = CheckAndAppendThirdPointBeforeNode(Nline);
								last_is_dynamic_mark = false;
								last_is_ending_mark = true;
							} else {
								Nline = CheckAndAppendThirdPointBeforeNode(Nline);
								last_is_dynamic_mark = false;
								last_is_ending_mark = false;
							}

							if ((rule_3rd_point == true))
								((Element) node).setAttribute(
										"rule-3rd-point", "true");
							if (henkanrule.equals( "2"))
								OctalNoteW.octavezero();
						}
					}
				}

				// _b-code0 keeps the code as it was before any third point was added.
				if (!Nline_0.equals("")) {
					if (!Nline_0.equals(""))
						((Element) node).setAttribute("_b-code0", Nline_0);
				}
				if (!Nline.equals(""))
					((Element) node).setAttribute("_b-code", Nline);
			}
		}

		NodeList nodelist1 = node.getChildNodes();

		// Elements that reach this point (measures, hands, melodies, attributes and unmapped
		// elements) have all their children visited, including text nodes, which fall through with
		// no code.
		for (int i = 0; i < nodelist1.getLength(); i++) {
			Node childnode = nodelist1.item(i);
			SetBrailleCodeSymbol(childnode, parameter);
		}
	} // end SetBrailleCodeSymbol

	private void OutputFile(String strFileName, Document doc) {
		// Writes the tree with the default identity Transformer; a TransformerException is printed
		// and not rethrown.
		try {
			// Documentをxmlファイルに書き出す
			TransformerFactory tfactory = TransformerFactory.newInstance();
			Transformer transformer = tfactory.newTransformer();
			File outfile = new File(strFileName);
			transformer.transform(new DOMSource(doc), new StreamResult(outfile));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

}
