/*
 * Works out the accidental symbol each note needs from the measure's key signature and from the
 * alterations already shown in the same melody, and writes it into the note's accidental element.
 * AppendFifthAccidentalSymbol drives the pass over every measure in document order. It reads the
 * key, which KeySet turns into a per-step alteration row copied over all ten octave rows of
 * AccidentSymbolD. For each melody, InitOnMelody restores the entries the previous melody changed,
 * and each note then goes through CheckAccidentalSymbolQuater, which compares, records and names
 * the alteration. Key state, the recorded symbols and par persist across measures and parts.
 */
package SellaFen;

import JaldeLia.DbxTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class AccidentalProcess {
    
    /**
     * Rows are indexed by the number of key-signature symbols, 0 to 7, and columns by step letter
     * minus 'A'. Row n has exactly n entries of 1 and keeps every nonzero entry of row n-1. KeySet
     * uses this table for type "major", which sharp and natural signatures produce.
     */
    private final int KeyToAlterSemiToneMajor[][] = {
        {0,0,0,0,0,0,0},
        {0,0,0,0,0,1,0},
        {0,0,1,0,0,1,0},
        {0,0,1,0,0,1,1},
        {0,0,1,1,0,1,1},
        {1,0,1,1,0,1,1},
        {1,0,1,1,1,1,1},
        {1,1,1,1,1,1,1}
    };
    /**
     * Same layout as the major table with -1 in place of 1, used for type "minor", which flat
     * signatures produce.
     */
    private final int KeyToAlterSemiToneMinor[][] = {
        {0,0,0,0,0,0,0},
        {0,-1,0,0,0,0,0},
        {0,-1,0,0,-1,0,0},
        {-1,-1,0,0,-1,0,0},
        {-1,-1,0,-1,-1,0,0},
        {-1,-1,0,-1,-1,0,-1},
        {-1,-1,-1,-1,-1,0,-1},
        {-1,-1,-1,-1,-1,-1,-1}
    };
    
    /**
     * Set by AppendFifthAccidentalSymbol. CheckAccidentalSymbolQuater reads accident_5th from it
     * once a note differs from the tracked alteration, so it must be set before notes are checked.
     */
    private exec_paramter par = null;
    
    // 小節での調号を調べる
    public int[] CheckKey(Node measure) {
        // Only the first attribute descendant and its direct key child are read. The tag checks
        // run in a fixed order and each match overwrites type and num, so sharp forms win over
        // flat forms, which win over natural forms. A plain flat or sharp gives the count of such
        // elements, e.g. three flat elements give minor 3. The returned array is CurrentKeySet
        // itself, so later KeySet calls change what the caller holds.
        NodeList attr_L = ((Element)measure).getElementsByTagName("attribute");
        if (attr_L.getLength() != 0) {
            Node attr = attr_L.item(0);
            Node key = selectCNode(attr,"key",null);
            String type = "";
            String num = "";
            // Without a key child the current key stays. A key child that matches no tag leaves
            // type empty, and KeySet then falls back to row 0.
            if (key != null) {
                NodeList f_s = ((Element)key).getElementsByTagName("natural");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "0";
                }
                f_s = ((Element)key).getElementsByTagName("natural4");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "0";
                }
                f_s = ((Element)key).getElementsByTagName("natural5");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "0";
                }
                f_s = ((Element)key).getElementsByTagName("natural6");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "0";
                }
                f_s = ((Element)key).getElementsByTagName("natural7");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "0";
                }
                f_s = ((Element)key).getElementsByTagName("flat");
                if (f_s.getLength() != 0) {
                    type = "minor";
                    num = String.valueOf(f_s.getLength());
                }
                f_s = ((Element)key).getElementsByTagName("flat4");
                if (f_s.getLength() != 0) {
                    type = "minor";
                    num = "4";
                }
                f_s = ((Element)key).getElementsByTagName("flat5");
                if (f_s.getLength() != 0) {
                    type = "minor";
                    num = "5";
                }
                f_s = ((Element)key).getElementsByTagName("flat6");
                if (f_s.getLength() != 0) {
                    type = "minor";
                    num = "6";
                }
                f_s = ((Element)key).getElementsByTagName("flat7");
                if (f_s.getLength() != 0) {
                    type = "minor";
                    num = "7";
                }
                f_s = ((Element)key).getElementsByTagName("sharp");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = String.valueOf(f_s.getLength());
                }
                f_s = ((Element)key).getElementsByTagName("sharp4");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "4";
                }
                f_s = ((Element)key).getElementsByTagName("sharp5");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "5";
                }
                f_s = ((Element)key).getElementsByTagName("sharp6");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "6";
                }
                f_s = ((Element)key).getElementsByTagName("sharp7");
                if (f_s.getLength() != 0) {
                    type = "major";
                    num = "7";
                }
                KeySet(type, num);
            }
        }
        return(CurrentKeySet);
    }
    
    /**
     * Alteration per step for the current key, indexed by step letter minus 'A'; KeySet overwrites
     * it and InitOnMelody restores entries from it.
     */
    private int CurrentKeySet[] = {0,0,0,0,0,0,0};
    /**
     * Only the first character of num is used as the row, so it must be a digit from 0 to 7. Any
     * type other than "major" selects the minor table. Copying the row into all ten octave rows
     * discards the alterations tracked so far, which is how a new key signature resets tracking.
     */
    public void KeySet(String type, String num) {
        int t = 0;
        int n = 0;
        if (type.equals("")) {
            n = 0;
            type = "major";
        } else {
            // Digit to int by subtracting '0', e.g. "5" gives row 5.
            n = num.charAt(0) - "0".charAt(0);
        }
        if (type.equals("major")) {
            for (int i = 0; i < 7; i++) {
                CurrentKeySet[i] = KeyToAlterSemiToneMajor[n][i];
            }
        } else {
            for (int i = 0; i < 7; i++) {
                CurrentKeySet[i] = KeyToAlterSemiToneMinor[n][i];
            }
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 7; j++) {
                AccidentSymbolD[i][j] = CurrentKeySet[j];
            }
        }
    }
    
    // 記載した臨時記号とその位置
    private int num_symbols = 0;
    /**
     * Octave and step of every alteration change since the last InitOnMelody, two digits per
     * entry, e.g. octave 4 and step 2 append "42"; num_symbols counts the pairs.
     */
    private String symbol = "";
    /**
     * (a + 10) % 10 keeps each value to one digit, so octave -1 is stored as 9, the same row
     * CheckAccidentalSymbolQuater used. Duplicate pairs are harmless because restoring an entry
     * twice gives the same result.
     */
    private void SaveSymbols(int a, int b) {
        symbol += String.valueOf((a + 10) %10) + String.valueOf((b + 10) %10);
        num_symbols++;
    }
    /**
     * Indexed by integral alter + 2, so alter -2 to 2 maps to the five names in order.
     */
    private final String AccidentSym[] = {"double-flat", "flat", "natural", "sharp","double-sharp"};
    /**
     * Used instead of AccidentSym when accident_5th is 3 or more and the position's previous
     * alteration was -2 or 2.
     */
    private final String AccidentSym2[] = {"double-flat", "natural-flat", "double-natural", "natural-sharp","double-sharp"};
    // メロディの先頭での初期化 記載した臨時記号の位置を基本の調号に戻す
    public void InitOnMelody() {
        // Only the recorded positions are reset to the key; the rest of AccidentSymbolD is left as
        // it is.
        for(int i = 0; i < num_symbols; i++) {
            int j = 2 * i;
            int oct = Integer.parseInt(symbol.substring(j,j+1));
            int stp = Integer.parseInt(symbol.substring(j+1,j+2));
            AccidentSymbolD[oct][stp] = CurrentKeySet[stp];
        }
        num_symbols = 0;
        symbol = "";
    }
    /**
     * Alteration in force per octave row, 0 to 9 after the modulo, and per step. It holds doubles
     * so that quarter tones such as 0.5 fit.
     */
    private double AccidentSymbolD[][] = new double[10][7];
    /**
     * Indexed by (int)(alter + 1.5): -1.5 gives 0, -0.5 gives 1, 0.5 gives 2 and 1.5 gives 3.
     */
    private final String AccidentSymQ[] = {"flat34", "flat14", "sharp14","sharp34"};
    // 音符が来たときに
    public String CheckAccidentalSymbolQuater(String step, String octave, String accident, String alter) {
        // A note without a step yields "" and changes no state.
        if (step.equals("")) return("");
        double al;
        String out;
        // A missing alter counts as 0, so a plain note after an altered one at the same position
        // gets a symbol.
        if (alter.equals("")) alter = "0";
        al = Double.parseDouble(alter);
        // Octave 4 and step "C" select row 4, column 2.
        int num_oct = (Integer.parseInt(octave) + 10) % 10;
        int num_step = step.charAt(0) - "A".charAt(0);
        double post_al = AccidentSymbolD[num_oct][num_step];
        if (post_al==al) return("");                                            // 現在の変化と一致しているときは何もしない
        SaveSymbols(num_oct, num_step);                                              // シンボルを加える
        AccidentSymbolD[num_oct][num_step] = al;
        out = "";
        // An alter whose double is even is integral and is named from AccidentSym, e.g. -1 gives
        // "flat"; any other alter is a quarter tone, e.g. 0.5 gives "sharp14".
        if ((int)(al * 2.0) %2 == 0) {
            out = AccidentSym[(int)al + 2];                                       // 整数の臨時記号変換テーブルにより変換
        } else {
            out = AccidentSymQ[(int)(al + 1.5)];                                  // 1/4音の臨時記号テーブルにより変換
        }
        if (par.accident_5th >= 3 && (int)(al * 2.0) %2 == 0 && ( post_al == 2  || post_al == -2)) {
            // 直前がダブルシャープ・ダブルフラットのとき
            out = AccidentSym2[(int)al + 2];
        }
        // Returning the existing text unchanged tells the caller there is nothing to write.
        if (accident.equals(out))
            return(accident);
        // In any mode other than 2 and 4, a note with no accidental element gets the name with a
        // "-5th" suffix, e.g. "sharp-5th".
        if (par.accident_5th==2) return(out);                                   // シンプルモード
        if (par.accident_5th==4) return(out);                                   // 全て
        // 補助臨時記号モード
        if (accident.equals(""))                                                // 見えない臨時記号を追加する場合
            return(out + "-5th");
        else
            return(out);
    }
    
    /**
     * True as soon as any supports element has element="accidental" and type="no".
     */
    private boolean CheckSupportsAccidental(Document xmldoc) {
        NodeList supportsL = xmldoc.getElementsByTagName("supports");
        for (int i = 0; i < supportsL.getLength(); i++) {
            Node supports = supportsL.item(i);
            if (((Element)supports).getAttribute("element").equals("accidental")&&((Element)supports).getAttribute("type").equals("no"))
                return(true);
        }
        return(false);
    }
    
    // 現在の調号から臨時記号追加（小節も含む）
    public void AppendFifthAccidentalSymbol(Document xmldoc, exec_paramter parm) {
        // Odd accident_5th values round up to the next even one, so 1 becomes 2 and 3 becomes 4,
        // while even values stay; the change lands on the caller's object.
        if (CheckSupportsAccidental(xmldoc))                                    // 臨時記号が非サポートか
            parm.accident_5th = (parm.accident_5th + 1)/2 * 2;                  // 補助臨時記号モードは無効
        // Must come before the note loop because CheckAccidentalSymbolQuater reads par.
        par = parm;
        // Measures are taken from the whole document rather than per part, so a key read in one
        // part carries into the next part until another key appears.
        NodeList measures = xmldoc.getElementsByTagName("measure");
        for (int k = 0; k < measures.getLength(); k++) {
            Node measure = measures.item(k);
            // 調号を解釈する
            NodeList attr_L = ((Element)measure).getElementsByTagName("attribute");
            // Same key parsing as CheckKey; through KeySet it also resets AccidentSymbolD.
            if (attr_L.getLength() != 0) {
                Node attr = attr_L.item(0);
                Node key = selectCNode(attr,"key",null);
                String type = "";
                String num = "";
                if (key != null) {
                    NodeList f_s = ((Element)key).getElementsByTagName("natural");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("natural4");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("natural5");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("natural6");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("natural7");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "0";
                    }
                    f_s = ((Element)key).getElementsByTagName("flat");
                    if (f_s.getLength() != 0) {
                        type = "minor";
                        num = String.valueOf(f_s.getLength());
                    }
                    f_s = ((Element)key).getElementsByTagName("flat4");
                    if (f_s.getLength() != 0) {
                        type = "minor";
                        num = "4";
                    }
                    f_s = ((Element)key).getElementsByTagName("flat5");
                    if (f_s.getLength() != 0) {
                        type = "minor";
                        num = "5";
                    }
                    f_s = ((Element)key).getElementsByTagName("flat6");
                    if (f_s.getLength() != 0) {
                        type = "minor";
                        num = "6";
                    }
                    f_s = ((Element)key).getElementsByTagName("flat7");
                    if (f_s.getLength() != 0) {
                        type = "minor";
                        num = "7";
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = String.valueOf(f_s.getLength());
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp4");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "4";
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp5");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "5";
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp6");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "6";
                    }
                    f_s = ((Element)key).getElementsByTagName("sharp7");
                    if (f_s.getLength() != 0) {
                        type = "major";
                        num = "7";
                    }
                    KeySet(type, num);
                }
            }
            NodeList melodyL = ((Element)measure).getElementsByTagName("melody");
            for (int j = 0; j < melodyL.getLength(); j++) {
                Node melody = melodyL.item(j);
                // Each melody starts from the key alone, so alterations shown in the previous
                // melody do not suppress symbols here.
                InitOnMelody();
                NodeList notes = ((Element)melody).getElementsByTagName("note");
                for (int i = 0; i < notes.getLength(); i++) {
                    Node note = notes.item(i);
                    // step, alter, octave and accidental are read as direct children of the note
                    // itself.
                    Node pitch = note;
                    if (pitch!=null) {
                        String step = getNodeValue(pitch,"step");
                        String alter = getNodeValue(pitch,"alter");
                        String octave = getNodeValue(pitch,"octave");
                        Node accidental = selectCNode(note,"accidental",null);
                        double ialt = 0.0;
                        if (alter.equals("") == false) {
                            ialt = Double.parseDouble(alter);
                        }
                        // An alter outside -2 to 2 has no entry in the symbol tables. It is
                        // reported, the note's first alter element is removed, and the note is
                        // handled as unaltered.
                        if (ialt < -2 || ialt > 2) { 
                            DbxTools.PrintNodePosition("#### ",note);
                            System.out.println(", alter = " + alter + ", accidental = " + accidental);
                            NodeList als = ((Element)note).getElementsByTagName("alter");
                            Node al = als.item(0);
                            al.getParentNode().removeChild(al);
                            alter = "";           
                        }
                        String accident = "";
                        if (accidental != null) {
                            // The accidental element is expected to hold a text child, whose text
                            // is compared with the computed name.
                            accident = accidental.getFirstChild().getNodeValue();
                        }
                        String ac = CheckAccidentalSymbolQuater(step,octave,accident,alter);
                        // A missing accidental element is created as the note's first child. An
                        // existing one is rewritten only when accident_5th is 3 or more; otherwise
                        // its text stays, while the tracked alteration has already changed.
                        if (ac.equals("")==false && ac.equals(accident)==false) {
                            if (accidental==null) {
                                Node acc = xmldoc.createElement("accidental");
                                note.insertBefore(acc, note.getFirstChild());
                                Node ac_val = xmldoc.createTextNode(ac);
                                acc.appendChild(ac_val);
                            } else if (par.accident_5th >= 3) {
                                accidental.removeChild(accidental.getFirstChild());    
                                Node ac_val = xmldoc.createTextNode(ac);
                                accidental.appendChild(ac_val);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the text of the named direct child's first child node, or "" when that child is
     * missing or has no child node.
     */
    public String getNodeValue(Node node, String n_name) {
        Node n = selectCNode(node,n_name,null);                             
        if(n==null){
            return("");
        } else {
            try {
                return(n.getFirstChild().getNodeValue());
            } catch (NullPointerException e) {
                return("");
            }
        }
    }
    /**
     * Returns the first direct child whose node name equals word, or nu when none matches; deeper
     * descendants are not searched.
     */
    public Node selectCNode(Node n,String word,Node nu) {
        NodeList nl = n.getChildNodes();
        for(int e=0;e<nl.getLength();e++){
            if(nl.item(e).getNodeName().equals(word)){
                return(nl.item(e));
            }
        }
        return(nu);
    }
}
