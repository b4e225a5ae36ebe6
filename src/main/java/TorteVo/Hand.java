/*
 * Restructures a MusicXML-style DOM in place so that each measure's content is grouped under hand
 * elements, one for each run of material on the same staff. make walks every part and measure and
 * inserts a leading hand with _staff 1. make_hand2 then adds a further hand before each backup
 * where the staff read from the following note or forward changes. replace moves the siblings
 * after each hand into it and stamps notes, forwards and clef copies with _d-start and _d-end
 * offsets from the shared d_position counter. remove_backup finally drops a backup left as a
 * hand's first child.
 */
package TorteVo;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Hand {

    private Document doc;
    /**
     * Running timing state shared by replace and set_start_end; replace resets all three to 0 for
     * each hand, so every offset is relative to the start of that hand's material.
     */
    int d_start;
    int d_end;
    int d_position;
    private PrintWriter ppw;
    /**
     * i_part and i_measure hold the part id and measure number being processed and are used only
     * in error messages.
     */
    private String i_part;
    private String i_measure;

    public Hand(Document x, PrintWriter pw) {
        doc = x;
        ppw = pw;
        i_part = "";
        i_measure = "";
    }

    //=============================================================================
    // 手ノード関連の処理
    //
    // staff -> hand
    //=============================================================================
    void make() {
        Node root = doc.getDocumentElement();
        proc_for_each_part(root);
    }


    void proc_for_each_part(Node root) {
        // getElementsByTagName returns every descendant part in document order, not only direct
        // children of the root.
        NodeList parts = ((Element) root).getElementsByTagName("part");    // parts.item(i)一つのpartsを取り出し
        for (int i = 0; i < parts.getLength(); i++) {
            i_part = ((Element) parts.item(i)).getAttribute("id");
            proc_for_each_measure(parts.item(i));    // Measureを抜き出す
        }
    }

    void proc_for_each_measure(Node part) {
        try {
            NodeList measures = ((Element) part).getElementsByTagName("measure");
            for (int i = 0; i < measures.getLength(); i++) {    // part内のmeasureの数だけ繰り返す
                i_measure = ((Element) measures.item(i)).getAttribute("number");
                // Every measure gets a hand with _staff 1 as its first child before make_hand2
                // runs; make_hand2 starts its staff scan from measure.getFirstChild(), which is
                // this hand.
                Element hand = doc.createElement("hand");
                hand.setAttribute("_staff", "1");
                measures.item(i).insertBefore(hand, measures.item(i).getFirstChild());
                make_hand2(measures.item(i));
            }
        } catch (Exception e) {
            // Unlike the other methods here, a failure in this loop ends the program with exit
            // status 1 instead of setting SystemCode.ExecCode.
            ErrorMessage.putMessage("W00001", 2, "Part No.", i_part, "Measure No.", i_measure);
            System.exit(1);
        }
    }

    int getStaffNumber(Node node) {
        // Returns the staff of the first later sibling of node that is a note or forward
        // containing a staff element; node itself is not examined, and 0 is returned when none is
        // found or parsing fails. Example: a backup followed by whitespace and
        // <note><staff>2</staff></note> gives 2.
        int number = 0;
        try {
            Node tmp = node.getNextSibling();
            NodeList node_list = null;

            // Other siblings such as attributes or direction are skipped even when they contain a
            // staff element.
            while (tmp != null) {
                if (tmp.getNodeName().equals("note")) {    // note内にstaffがある場合
                    node_list = ((Element) tmp).getElementsByTagName("staff");
                    if (node_list.getLength() > 0) {
                        number = Integer.parseInt(node_list.item(0).getTextContent());
                        return number;
                    }
                }
                if (tmp.getNodeName().equals("forward")) {    // forward内にstaffがある場合
                    node_list = ((Element) tmp).getElementsByTagName("staff");
                    if (node_list.getLength() > 0) {
                        number = Integer.parseInt(node_list.item(0).getTextContent());
                        return number;
                    }
                }
                tmp = tmp.getNextSibling();
            }
            return number;
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 3, "Part No.", i_part, "Measure No.", i_measure);
            SystemCode.ExecCode = 1;
        }
        return number;
    }

    void make_hand2(Node measure) {
        try {
            // The starting value is only compared against; the leading hand keeps _staff 1
            // whatever staff the first note names.
            int staff_number = getStaffNumber(measure.getFirstChild());    // 対応するstaffノードのstaff番号取得
            NodeList backup_list = ((Element) measure).getElementsByTagName("backup");
            if (backup_list.getLength() > 0) {
                // Example: notes on staff 1, backup, notes on staff 2, backup, more staff 2 notes
                // gives one new hand with _staff 2 before the first backup, while the second
                // backup stays inside that hand's run. The backup list is live, but inserting hand
                // elements does not change it.
                for (int i = 0; i < backup_list.getLength(); i++) {
                    int current_staff_number = getStaffNumber(backup_list.item(i));
                    if (staff_number != current_staff_number) {    // 手が変化してるなら
                        Element hand = doc.createElement("hand");
                        hand.setAttribute("_staff", Integer.toString(current_staff_number));
                        measure.insertBefore(hand, backup_list.item(i));    // backupの手前にhandを挿入
                        staff_number = current_staff_number;
                    }
                }
            }
            // Order matters: replace needs every hand already in place, and remove_backup relies
            // on replace having moved each leading backup into its hand.
            replace(measure);        // 範囲設定＆再配置
            remove_backup(measure);    // バックアップの削除
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 4, "Part No.", i_part, "Measure No.", i_measure);
            SystemCode.ExecCode = 1;
        }
    }

    void make_hand(Node measure) {
        try {
            // Decides hand boundaries from every staff element in document order instead of from
            // backups; each change from the previous value calls insert_hand_befor_backup with
            // that staff element.
            NodeList staffs = ((Element) measure).getElementsByTagName("staff");    // measure内のstaff要素の一覧
            if (staffs.getLength() > 0) {
                int staff_number = Integer.parseInt(staffs.item(0).getTextContent());    // 最初のstaff番号
                for (int i = 1; i < staffs.getLength(); i++) {
                    int current_staff_number = Integer.parseInt(staffs.item(i).getTextContent());
                    if (staff_number != current_staff_number) {    // 手が変化してるなら
                        insert_hand_befor_backup(staffs.item(i));
                        staff_number = current_staff_number;
                    }
                }
            }
            replace(measure);        // 範囲設定＆再配置
            remove_backup(measure);    // バックアップの削除
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 5, "Part No.", i_part, "Measure No.", i_measure);
            SystemCode.ExecCode = 1;
        }
    }

    //=============================================================================
    // 手ノードを挿入
    //=============================================================================
    void insert_hand_befor_backup(Node staff) {
        try {
            Node staff_parent = staff.getParentNode();
            // The walk starts at the element holding the staff; if no backup precedes it,
            // current_node becomes null and the exception is reported as code 6 with no hand
            // inserted.
            Node current_node = staff_parent.getPreviousSibling();
            while (true) {
                if (current_node.getNodeName().equals("backup")) break;
                current_node = current_node.getPreviousSibling();
            }
            Element hand = doc.createElement("hand");
            hand.setAttribute("_staff", staff.getTextContent());
            Node measure = current_node.getParentNode();
            measure.insertBefore(hand, current_node);    // backupの手前にhandを挿入
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 6, "Part No.", i_part, "Measure No.", i_measure);
            SystemCode.ExecCode = 1;
        }
    }


    //=============================================================================
    // 範囲設定＆再配置
    //=============================================================================
    void replace(Node measure) {
        try {
            NodeList hands = ((Element) measure).getElementsByTagName("hand");
            for (int i = 0; i < hands.getLength(); i++) {
            }

            Node node = null;
            // hands is a live list, but the loops below only move non-hand nodes and never nest
            // hands, so index i keeps pointing at the same hand.
            for (int i = 0; i < hands.getLength(); i++) {
                d_start = 0;
                d_end = 0;
                d_position = 0;
                // First phase consumes siblings up to the first note. Copies of attributes and
                // print go before the hand, outside it, and other elements such as a leading
                // backup or direction go inside. A leading backup is not timed, so it does not
                // rewind the counter that was just reset to 0.
                while (hands.item(i) != null) {
                    node = hands.item(i).getNextSibling();
                    if (node == null) break;
                    if (node.getNodeName().equals("forward")) set_start_end(node);
                    if (node.getNodeName().equals("note") || node.getNodeName().equals("hand")) break;
                    if (!node.getNodeName().equals("#text") && !node.getNodeName().equals("#comment")) {
                        // For a forward the clone is taken after set_start_end has stamped the
                        // original, so the copy carries the timing attributes.
                        Node tmp = node.cloneNode(true);    // ノードの複製
                        if (tmp.getNodeName().equals("attributes")) {    // 音部記号(clef)が変化した場合
                            measure.insertBefore(tmp, hands.item(i));    // hand要素の手前に複製したattributes要素を挿入
                        } else if (tmp.getNodeName().equals("print")) {    // print要素の場合
                            measure.insertBefore(tmp, hands.item(i));    // hand要素の手前に複製したprint要素を挿入
                        } else {
                            hands.item(i).appendChild(tmp);
                        }
                    }
                    // Removing the original is what advances the loop, because the hand's next
                    // sibling then becomes the following node; whitespace and comments are removed
                    // without being copied.
                    node.getParentNode().removeChild(node);
                }

                // Second phase runs only when the first stopped at a note; node is null at the end
                // of the measure, or a hand when the next hand follows directly.
                if (node != null && !node.getNodeName().equals("hand")) {    // note要素が見つかった場合
                    set_start_end(node);
                    Node tmp = node.cloneNode(true);
                    hands.item(i).appendChild(tmp);
                    node.getParentNode().removeChild(node);


                    // Moves everything up to the next hand into this one, timing each element.
                    // Example: notes of duration 2 and 2 get 0–2 and 2–4, a backup of 4 rewinds to
                    // 0, and a following note of 4 gets 0–4.
                    while (true) {
                        node = hands.item(i).getNextSibling();
                        if (node == null) break;
                        if (node.getNodeName().equals("hand")) break;
                        if (!node.getNodeName().equals("#text") && !node.getNodeName().equals("#comment")) {
                            set_start_end(node);
                            tmp = node.cloneNode(true);
                            // Attributes in this phase survive only as a clef-n copy stamped at
                            // the current position, and only when they hold exactly one clef;
                            // otherwise the original is removed and nothing is appended.
                            if (tmp.getNodeName().equals("attributes")) {
                                NodeList clefs = ((Element) node).getElementsByTagName("clef");
                                if (clefs.getLength() == 1) {
                                    Node clef = MainProc.createCopy(clefs.item(0), doc, "clef-n", ppw, i_part);
                                    set_start_end(clef);
                                    hands.item(i).appendChild(clef);
                                }
                            } else {
                                hands.item(i).appendChild(tmp);
                            }
                        }
                        node.getParentNode().removeChild(node);
                    }

                }
            }
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 7, "Part No.", i_part, "Measure No.", i_measure);
            SystemCode.ExecCode = 1;
        }

    }

    // 不要になった（複数の手に分散したnoteを集める）要素backupを削除
    void remove_backup(Node measure) {
        try {
            NodeList hands = ((Element) measure).getElementsByTagName("hand");
            for (int i = 0; i < hands.getLength(); i++) {
                // Only a hand's first child is checked, so backups later in a hand, which drove
                // the timing, stay in place.
                Node fs = hands.item(i).getFirstChild();
                if (fs != null)
                    if (fs.getNodeName().equals("backup")) hands.item(i).removeChild(fs);
            }
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 8, "Part No.", i_part, "Measure No.", i_measure);
            SystemCode.ExecCode = 1;
        }
    }

    void set_start_end(Node node) {
        try {
            // Updates the timing counters for one node and writes _d-start and _d-end on notes,
            // forwards and clef-n; backup only moves the position back, and any other element name
            // is ignored.
            String node_name = node.getNodeName();
            if (node_name.equals("note")) {
                // A note containing chord reuses the last d_start and d_end without advancing, so
                // it shares the onset of the note before it.
                if (((Element) node).getElementsByTagName("chord").getLength() == 0) {    // chord以外のnote
                    NodeList durations = ((Element) node).getElementsByTagName("duration");
                    int dur = 0;
                    // A note without a duration counts as length 0, so its start and end are
                    // equal.
                    if (durations.getLength() > 0) dur = Integer.parseInt(durations.item(0).getTextContent());
                    this.d_start = this.d_position;        // 開始点をセット
                    this.d_position += dur;                // 位置更新
                    this.d_end = this.d_position;        // 終了点をセット
                    ((Element) node).setAttribute("_d-start", Integer.toString(this.d_start));        // 属性設定
                    ((Element) node).setAttribute("_d-end", Integer.toString(this.d_end));    // 属性設定
                } else {
                    ((Element) node).setAttribute("_d-start", Integer.toString(this.d_start));        // 属性設定
                    ((Element) node).setAttribute("_d-end", Integer.toString(this.d_end));    // 属性設定
                }
            } else if (node_name.equals("backup")) {
                NodeList durations = ((Element) node).getElementsByTagName("duration");
                // A backup or forward without a duration makes item(0) null; the exception is
                // reported as code 9 and the counter is left unchanged.
                int dur = Integer.parseInt(durations.item(0).getTextContent());
                this.d_position -= dur;
            } else if (node_name.equals("forward")) {
                NodeList durations = ((Element) node).getElementsByTagName("duration");
                int dur = Integer.parseInt(durations.item(0).getTextContent());
                this.d_start = this.d_position;        // 開始点をセット
                this.d_position += dur;                // 位置更新
                this.d_end = this.d_position;        // 終了点をセット
                ((Element) node).setAttribute("_d-start", Integer.toString(this.d_start));        // 属性設定
                ((Element) node).setAttribute("_d-end", Integer.toString(this.d_end));    // 属性設定
            } else if (node_name.equals("clef-n")) {
                // clef-n marks a zero-length point at the current position, after whatever notes
                // precede it in the hand.
                this.d_start = this.d_position;        // 開始点をセット
                this.d_end = this.d_position;        // 終了点をセット
                ((Element) node).setAttribute("_d-start", Integer.toString(this.d_start));        // 属性設定
                ((Element) node).setAttribute("_d-end", Integer.toString(this.d_end));    // 属性設定
            }
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 9, "Part No.", i_part, "Measure No.", i_measure);
            SystemCode.ExecCode = 1;
        }
    }
}
