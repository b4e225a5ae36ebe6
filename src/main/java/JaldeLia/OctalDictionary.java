/*
 * Maps MusicXML element names, and for fingering also their values, to strings of octal digits,
 * using fixed tables whose rows hold a name, a start or value column, a flag column and the octal
 * string. Every lookup scans its table from the top and returns the first row whose name matches,
 * or "" when nothing matches. NodeName2BrailleSymbol and rule try the main table first and fall
 * back to the dynamics table only when param.MoveDirectionToRight is not 2, so setParam must run
 * before a lookup that misses the main table. The fingering lookup keeps has1stFinger between
 * calls until InitNodeName2BrailleTechnicalSymbolF resets it. CountElement prints, for each name
 * in three tables, how many times it occurs in a document.
 */
package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * XMLの各要素名から点字譜要素の８進数文字列を得るための辞書
 *
 */
public class OctalDictionary {

    Bdict bt = new Bdict();
    /*--------------------------------------------------
     * 各辞書の列 : 要素名 : 始点 : h_flag : 点字(8進数)
     ---------------------------------------------------*/
    /* 右手への複写対象となる要素 */

    public final String[][] zisho_copy_to_hands
            = {
                {"barline", "", "10", ""},
                {"ending", "", "10", ""}
            };

    /**
     * A name can have a row marked "start" followed by a plain row, and
     * NodeArticulationName2BrailleSymbol depends on that order: for "stem-none" a starting run
     * gives "241010" and a plain call gives "2410".
     */
    private final String[][] zisho_articulation = {
        //要素名 始点 h_flag 点字(8進数)
        {"staccato", "", "0", "64"}, /* スタッカート */
        {"detached-legato", "", "0", "0264"}, /* デタッチト・レガート */
        {"staccatissimo", "", "0", "0464"}, /* スタッカーティッシモ */
        {"accent", "", "0", "0564"},    /* アクセント */
        {"strong-accent", "", "0", "0664"}, /* ストロング・アクセント */
        {"tenuto", "", "0", "0764"},    /* テヌート */
        {"artificial-harmonic", "", "1", "1470"}, /* 人工ハーモニクス */
        {"stem-none", "start", "1", "241010"}, /* 符幹なし（開始） */
        {"stem-none", "", "1", "2410"}, /* 符幹なし */
        {"notehead-slash", "start", "1", "245050"}, /* 符頭スラッシュ（開始） */
        {"notehead-slash", "", "1", "2450"}, /* 符頭スラッシュ */
        {"notehead-x", "start", "1", "243030"}, /* 符頭×（開始） */
        {"notehead-x", "", "1", "2430"}, /* 符頭× */
        {"notehead-cx", "start", "1", "242030"}, /* 符頭丸囲み×（開始） */
        {"notehead-cx", "", "1", "2420"} /* 符頭丸囲み× */
    };

    /**
     * Keyed by the tremolo value, with an "Nstart" variant per count; "0" maps to "", and "2start"
     * gives "037070" while "2" gives "0370".
     */
    private final String[][] zisho_tremolo_single
            = {
                {"0", "", "0", ""},
                {"1", "", "0", "0330"},
                {"1start", "", "0", "033030"},
                {"2", "", "0", "0370"},
                {"2start", "", "0", "037070"},
                {"3", "", "0", "0320"},
                {"3start", "", "0", "032020"},
                {"4", "", "0", "0350"},
                {"4start", "", "0", "035050"}
            };

    /**
     * Main table, searched before any other by NodeName2BrailleSymbol and rule; rule returns
     * column 2 only when it is not "0", e.g. "ending1" gives "11" and "repeat-forward" gives "2".
     */
    private final String[][] zisho = {
        //要素名 始点 h_flag 点字(8進数)
        {"repeat-in-measure", "", "0", "66"}, /* 小節内反復 */
        {"repeat-measure", "", "1", "66"}, /* 小節反復 */
        {"sharp", "", "0", "15"}, /* シャープ */
        {"sharp4", "", "0", "471315"},
        {"sharp5", "", "0", "471215"},
        {"sharp6", "", "0", "473115"},
        {"flat", "", "0", "34"},
        {"flat4", "", "0", "471334"},
        {"flat5", "", "0", "471234"},
        {"flat6", "", "0", "473134"},
        {"natural", "", "0", "14"},
        {"natural4", "", "0", "471314"},
        {"natural5", "", "0", "471214"},
        {"natural6", "", "0", "473114"},
        {"double-sharp", "", "0", "1515"},/*ダブルシャープ*/
        {"double-flat", "", "0", "3434"},/*ダブルフラット*/
        {"tie", "", "0", "0111"}, /* タイ */
        {"keycheck", " ", "0", "80"},
        {"timecheck", " ", "0", "80"},
        {"test", "", "0", "7777"},
        {"grace-slash", "", "0", "24"},
        {"grace-slash-start", "", "0", "2424"},
        {"grace-slash-none", "", "0", ""},
        {"grace", "", "0", "0224"},
        {"sfz", "", "1", "43613156"},
        /*反復記号*/
        {"repeat-forward", "", "2", "3466"},//反復開始
        {"repeat-backward", "", "2", "3460"},//反復終了
        /*カッコ*/
        {"ending1", "", "11", "4720"}, //1番カッコ
        {"ending2", "", "11", "4760"}, //2番カッコ
        {"ending3", "", "11", "4722"}, //3番カッコ
        {"ending4", "", "11", "4726"}, //4番カッコ
        {"ending5", "", "11", "4724"}, //5番カッコ
        {"ending6", "", "11", "4762"}, //6番カッコ
        {"ending7", "", "11", "4766"}, //7番カッコ
        {"ending8", "", "11", "4764"}, //8番カッコ
        {"ending-", "", "11", "44"},
        {"light-light", "", "0", "345040"}, /* 複縦線 */
        {"light-heavy", "", "0", "3450"}, /* 終止線 */
        {"dashed", "", "0", "05"}, /* 点線の小節線 */
        {"buwake", "", "2", "3443"},/*分割符*/
        {"in-accord-b", "", "2", "0220"},/*インアコード*/
        {"in-accord-dev", "", "2", "0550"},
        {"utiwake", "", "2", "0220"},/*打ち分け*/
        {"utiwakekakoi1", "", "2", "0550"},/*打ち分け囲み始*/
        {"utiwakekakoi2", "", "2", "0550"},/*打ち分け囲み終*/
        {"pedal-start", "", "0", "3411"},/*ペダル開始*/
        {"pedal-stop", "", "0", "1411"},/*ペダル解除*/
        {"double-natural", "", "0", "1414"},/*ダブルナチュラル*/
        {"natural-flat", "", "0", "1434"},/*ナチュラル＋フラット*/
        {"natural-sharp", "", "0", "1415"},/*ナチュラル＋シャープ*/
        {"natural-5th", "", "0", "0214"},
        {"sharp-5th", "", "0", "0215"},
        {"flat-5th", "", "0", "0234"},
        {"double-sharp-5th", "", "0", "021515"},
        {"double-flat-5th", "", "0", "023434"},
        {"double-natural-5th", "", "0", "021414"},
        {"tremolo-double1", "", "0", "0530"},
        {"tremolo-double2", "", "0", "0570"},
        {"tremolo-double3", "", "0", "0520"},
        {"tremolo-double4", "", "0", "0550"},
        {"natural-flat-5th", "", "0", "021434"},
        {"natural-sharp-5th", "", "0", "021415"},
        {"sharp14", "", "0", "0115"},
        {"sharp14-5th", "", "0", "020115"},
        {"sharp34", "", "0", "0715"},
        {"sharp34-5th", "", "0", "020715"},
        {"flat14", "", "0", "0134"},
        {"flat14-5th", "", "0", "020134"},
        {"flat34", "", "0", "0734"},
        {"flat34-5th", "", "0", "020734"},
        /*音楽記号*/
        {"D.C.", "", "0", "80661340114066"},
        {"D.S.", "", "0", "800245"},
        {"toCoda", "", "0", "8066635280115213106680"},
        {"coda", "", "0", "80457080"},
        {"segno", "", "0", "804580"},
        {"Fine.", "", "0", "80663121531266"}
    }; /* zisho の終わり */

    /**
     * Dynamics table, reached only after a miss in zisho; "sfz" is also in zisho with the same
     * values, so the zisho row answers first even when MoveDirectionToRight is 2.
     */
    private final String[][] zisho_d = {
        //要素名 始点 h_flag 点字(8進数)
        {"p", "", "1", "4371"}, /* p */
        {"f", "", "1", "4331"}, /* f */
        {"mp", "", "1", "435171"}, /* mp */
        {"mf", "", "1", "435131"}, /* mf */
        {"pp", "", "1", "437171"}, /* pp */
        {"ppp", "", "1", "43717171"}, /* ppp */
        {"ff", "", "1", "433131"}, /* ff */
        {"fff", "", "1", "43313131"}, /* fff */
        {"fp", "", "1", "433171"}, /* fp */
        {"sf", "", "1", "436131"}, /* sf */
        {"fz", "", "1", "433156"}, /* fz */
        {"sfz", "", "1", "43613156"}, /* sfz */
        {"rf", "", "1", "437231"}, /* rf */
        {"rfz", "", "1", "43723156"}, /* rfz */
        {"crescendo", "", "1", "4311"}, /* クレッシェンド */
        {"diminuendo", "", "1", "4313"}, /* ディミヌエンド */
        {"crescendo-stop", "", "1", "4322"}, /* クレッシェンド終了 */
        {"diminuendo-stop", "", "1", "4326"}, /* ディミヌエンド終了 */
        {"dim.", "", "2", "4313215140"}, /* dim. */
        {"cresc.", "", "2", "43117240"}, /* cresc. */
        {"breath-mark", "", "0", "4320"}, /* ブレス記号 */
        {"doit", "", "0", "113440"}, /* ドゥイット */
        {"falloff", "", "0", "113430"}, /* フォールオフ */
    };

    /**
     * Ornament table, read by NodeName2BrailleOrnamentSymbol and counted by CountElement.
     */
    private final String[][] zisho_ornament = {
        //要素名 始点 h_flag 点字(8進数)
        {"inverted-mordent", "", "4", "0262"}, /* 逆モルデント */
        {"mordent", "", "4", "026270"}, /* モルデント */
        {"turn", "", "4", "0426"}, /* ターン */
        {"inverted-turn", "", "4", "042670"}, /* 逆ターン */
        {"delayed-turn", "", "4", "26"}, /* 遅れたターン */
        {"trill-mark", "", "4", "62"}, /* トリル */
        {"arpeggiate-up", "", "4", "4350"}, /* アルペジオ（上行） */
        {"arpeggiate-down", "", "4", "4370"},/* アルペジオ（下行） */
    };

    /**
     * Here column 1 holds the value to match rather than a start marker: each fingering digit 1 to
     * 5 and "-" has its own row, and "harmonic" has rows for an empty value and for "open-string".
     */
    private final String[][] zisho_technical_f = {
        //要素名 値 h_flag 点字(8進数)
        {"fingering", "1", "1", "10"}, /* 運指 1 */
        {"fingering", "2", "1", "30"}, /* 運指 2 */
        {"fingering", "3", "1", "70"}, /* 運指 3 */
        {"fingering", "4", "1", "20"}, /* 運指 4 */
        {"fingering", "5", "1", "50"}, /* 運指 5 */
        {"open-string", "", "0", "50"}, /* 開放弦 */
        {"harmonic", "", "0", "50"}, /* ハーモニクス */
        {"harmonic", "open-string", "0", "50"}, /* 開放弦のハーモニクス */
        {"fingering", "-", "1", "11"} /* 運指 - */
    };

    /**
     * Bowing marks, looked up by name alone with no value or start column used.
     */
    private final String[][] zisho_technical_b = {
        //要素名 始点 h_flag 点字(8進数)
        {"down-bow", "", "0", "3430"},
        {"up-bow", "", "0", "3440"},
        {"snap-pizzicato", "", "0", "1450"}
    };

    //楽譜中の各要素の出現数を数えて出力する
    public void CountElement(Document xmldoc) {
        // num is a running total that is never reset, so each total printed after a section also
        // includes the counts of earlier sections.
        int num = 0;
        int num_ele = 0;
        // Note elements are counted first and go into the running total.
        NodeList ele = xmldoc.getElementsByTagName("note");
        num_ele = ele.getLength();
        num += num_ele;
        System.out.println(num_ele + ", " + "note");
        // The direction list is fetched once and reused for all three tables.
        NodeList dirs = xmldoc.getElementsByTagName("direction");
        for (int i = 0; i < zisho.length; i++) {
            ele = xmldoc.getElementsByTagName(zisho[i][0]);
            num_ele = ele.getLength();
            // A direction also counts for a name when its first child carries a node value equal
            // to that name; element children have a null node value, so only a leading text or
            // similar node can match, e.g. a direction whose text is exactly "D.C.".
            for (int j = 0; j < dirs.getLength(); j++) {
                Node dir = dirs.item(j);
                if (dir.getFirstChild() != null && dir.getFirstChild().getNodeValue() != null
                        && dir.getFirstChild().getNodeValue().equals(zisho[i][0])) {
                    num_ele++;
                }
            }
            num += num_ele;
            System.out.println(num_ele + ", " + zisho[i][0]);
        }
        // A line starting with blanks marks the end of a section and shows the running total so
        // far.
        System.out.println(" , , " + num);
        for (int i = 0; i < zisho_d.length; i++) {
            ele = xmldoc.getElementsByTagName(zisho_d[i][0]);
            num_ele = ele.getLength();
            for (int j = 0; j < dirs.getLength(); j++) {
                Node dir = dirs.item(j);
                if (dir.getFirstChild() != null && dir.getFirstChild().getNodeValue() != null
                        && dir.getFirstChild().getNodeValue().equals(zisho_d[i][0])) {
                    num_ele++;
                }
            }
            num += num_ele;
            System.out.println(num_ele + ", " + zisho_d[i][0]);
        }
        System.out.println(" , , " + num);
        for (int i = 0; i < zisho_ornament.length; i++) {
            ele = xmldoc.getElementsByTagName(zisho_ornament[i][0]);
            num_ele = ele.getLength();
            for (int j = 0; j < dirs.getLength(); j++) {
                Node dir = dirs.item(j);
                if (dir.getFirstChild() != null && dir.getFirstChild().getNodeValue() != null
                        && dir.getFirstChild().getNodeValue().equals(zisho_ornament[i][0])) {
                    num_ele++;
                }
            }
            num += num_ele;
            System.out.println(num_ele + ", " + zisho_ornament[i][0]);
        }
        System.out.println(" , , " + num);
    }

    /**
     * Needed by NodeName2BrailleSymbol and rule once a name misses the main table; it stays null
     * until setParam is called.
     */
    private exec_paramter param;

    public void setParam(exec_paramter p) {
        param = p;
    }

    /*--------------------------------------------------------
     * XMLのnote要素の子要素articulationsの子要素を引数とし、
     * ない場合は""、ある場合は対応する点字の８進数表現を得る
     ---------------------------------------------------------*/
    public String NodeArticulationName2BrailleSymbol(
            String sym, String start) {
        // Trace for "stem-none" with start "": the start row at index 7 matches by name but is
        // skipped, and the plain row after it returns "2410".
        for (int i = 0; i < zisho_articulation.length; i++) {
            if (sym.equals(zisho_articulation[i][0])) {
                // When a run starts but the name has no "start" row, the plain string is doubled:
                // "staccato" gives "6464".
                if (start.equals("start")) {
                    if (zisho_articulation[i][1].equals("start")) {
                        return zisho_articulation[i][3];
                    } else {
                        return zisho_articulation[i][3] + zisho_articulation[i][3];
                    }
                } else if (start.equals("continue")) {
                    // A continuing run returns "" at the first row with a matching name, whether
                    // or not that row is a start row.
                    return "";
                } else {
                    // A start row is never returned outside a run start, so the scan goes on to
                    // the plain row for the same name.
                    if (!zisho_articulation[i][1].equals("start")) {
                        return zisho_articulation[i][3];
                    }
                }
            }
        }
        // Unknown names, and names that only have a start row when start is not "start", give "".
        return "";
    }

    public String NodeName2BrailleSymbol(String sym) {
        // Names in the main table resolve here whatever param holds.
        for (int i = 0; i < zisho.length; i++) {
            if (sym.equals(zisho[i][0])) {
                return zisho[i][3];
            }
        }
        // With the value 2, dynamics such as "mf" give "" instead of "435131".
        if (param.MoveDirectionToRight == 2) {
            //強弱記号などは変換しない
            return "";
        }
        //強弱記号など
        for (int i = 0; i < zisho_d.length; i++) {
            if (sym.equals(zisho_d[i][0])) {
                return zisho_d[i][3];
            }
        }
        return "";
    }

    /**
     * Returns the flag column of the first row whose flag is not "0"; rows flagged "0" are passed
     * over, so "sharp" falls through and yields "null".
     */
    public String rule(String sy) {//要素名を指定して、点字譜における規則番号を返す
        for (int j = 0; j < zisho.length; j++) {
            if (sy.equals(zisho[j][0])) {
                if (!zisho[j][2].equals("0")) {
                    return zisho[j][2];
                }
            }

        }
        //強弱記号などは対象外
        if (param.MoveDirectionToRight == 2) {
            // "null" here and at the end is a literal string, not a null reference, so callers
            // must compare against the text.
            return "null";
        }
        // Reached only when MoveDirectionToRight is not 2, e.g. "mf" gives "1" and "dim." gives
        // "2".
        for (int j = 0; j < zisho_d.length; j++) {
            if (sy.equals(zisho_d[j][0])) {
                if (!zisho_d[j][2].equals("0")) {
                    return zisho_d[j][2];
                }
            }
        }
        return "null";
    }

    /************************************
     装飾記号
     *************************************/
    /* 装飾記号の名前から８進数文字列へ変換 */
    public String NodeName2BrailleOrnamentSymbol(String sym) {
        // Names missing from the ornament table, including dynamics, give "".
        for (int j = 0; j < zisho_ornament.length; j++) {
            if (sym.equals(zisho_ornament[j][0])) {
                return zisho_ornament[j][3];
            }
        }
        return "";
    }

    /*-------------------------------------------
     トレモロ記号の本数から点字文字列へ変換
     --------------------------------------------*/
    public String NodeValue2BrailleTremoloSingle(String sym) {
        // The key must match exactly, so "2" and "2start" give different strings and any value
        // without a row gives "".
        for (int j = 0; j < zisho_tremolo_single.length; j++) {
            if (sym.equals(zisho_tremolo_single[j][0])) {
                return zisho_tremolo_single[j][3];
            }
        }
        return "";
    }

    /*--------------------------------------------
     運指記号の変換のための準備
     ---------------------------------------------*/
    public void InitNodeName2BrailleTechnicalSymbolF() {
        // Call this before the technical marks of each new note, or a fingering from an earlier
        // note keeps has1stFinger true and changes how a later "harmonic" is matched.
        has1stFinger = false;
    }

    /**
     * Set by any fingering call and cleared only by InitNodeName2BrailleTechnicalSymbolF.
     */
    boolean has1stFinger = false;

    public String NodeName2BrailleTechnicalSymbolF(String sym, String num) {
        // Null sym or num gives "" before any state changes, so has1stFinger stays as it was.
        if (num == null) {
            return "";
        }
        if (sym == null) {
            return "";
        }
        if (sym.equals("fingering")) {
            has1stFinger = true;//ハーモニクス解析用
            String fin_out = "";
            // Each character of the value is matched on its own and the pieces are joined, e.g.
            // "13" gives "10"+"70" = "1070" and "1-2" gives "101130"; characters without a row,
            // such as "6", add nothing.
            for (int i = 0; i < num.length(); i++) {
                String n1 = num.substring(i, i + 1);
                for (int j = 0; j < zisho_technical_f.length; j++) {
                    if (n1.equals(zisho_technical_f[j][1])
                            && sym.equals(zisho_technical_f[j][0])) {
                        fin_out = fin_out + zisho_technical_f[j][3];
                    }
                }
            }
            // A fingering whose characters all miss falls through to the whole-value match below,
            // where only a value equal to a single digit or "-" could still hit; for "" it returns
            // "".
            if (!fin_out.equals("")) {
                return fin_out;
            }
        }
        //運指が１つも出てこなかったら、ハーモニクスは開放弦として扱う
        if ((sym.equals("harmonic")) && (has1stFinger == false) && (num.equals(""))) {
            num = "open-string";
        }
        //要素名と値で照合
        for (int j = 0; j < zisho_technical_f.length; j++) {
            if (num.equals(zisho_technical_f[j][1])
                    && sym.equals(zisho_technical_f[j][0])) {
                return zisho_technical_f[j][3];
            }
        }
        return "";
    }

    public String NodeName2BrailleTechnicalSymbolB(String sym) {
        // Only the name is compared here; unknown bowing names give "".
        for (int j = 0; j < zisho_technical_b.length; j++) {
            if (sym.equals(zisho_technical_b[j][0])) {
                return zisho_technical_b[j][3];
            }
        }
        return "";
    }

}
