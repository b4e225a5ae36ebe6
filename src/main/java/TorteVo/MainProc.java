/*
 * Builds a separate output document from an input MusicXML-style document. trans first copies
 * header elements under the output root, then recreates each part and its measures, handing
 * measure contents to measureProc.travers. The static createCopy and copyAttributes make deep
 * element copies across documents and are also called from Hand. Failures are reported through
 * ErrorMessage and recorded in SystemCode.ExecCode rather than thrown.
 */
package TorteVo;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainProc {
    private Document docIn;
    private Document docOut;    // 出力用のdocument

    public static int d_position;
    private PrintWriter ppw;
    private String i_part;
    private String i_measure;

    public MainProc(Document x, Document y, PrintWriter pw) {
        docIn = x;
        docOut = y;
        ppw = pw;
        i_part = "";
        i_measure = "";
    }

    void trans() {
        // The call order fixes the output layout: header elements come before all parts under the
        // output root.
        score_head();
        part();
    }


    void part() // top レベルの処理
    {
        try {
            NodeList parts = docIn.getElementsByTagName("part");
            Element root = docOut.getDocumentElement();
            for (int i = 0; i < parts.getLength(); i++) {
                i_part = ((Element) parts.item(i)).getAttribute("id");
                eachPart(root, parts.item(i));
            }
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 8, "Part No.", i_part);
            SystemCode.ExecCode = 1;
        }
    }

    void eachPart(Element root, Node part) {
        try {
            Element newPart = docOut.createElement("part");
            copyAttributes(part, newPart, ppw, i_part);
            root.appendChild(newPart);
            // Only direct children of the part are examined; a measure gets its attributes and is
            // filled by travers before being appended, a repeat-measure gets its attributes but no
            // children, and any other child is skipped.
            NodeList partChildren = part.getChildNodes();
            for (int i = 0; i < partChildren.getLength(); i++) {
                if (partChildren.item(i).getNodeName().equals("measure")) {
                    i_measure = ((Element) partChildren.item(i)).getAttribute("number");
                    Element newMeasure = docOut.createElement("measure");
                    copyAttributes(partChildren.item(i), newMeasure, ppw, i_part);
                    measureProc.travers(partChildren.item(i), docOut, newMeasure, ppw, i_part, i_measure);
                    newPart.appendChild(newMeasure);
                } else if (partChildren.item(i).getNodeName().equals("repeat-measure")) {
                    Element newMeasure = docOut.createElement("repeat-measure");
                    copyAttributes(partChildren.item(i), newMeasure, ppw, i_part);
                    newPart.appendChild(newMeasure);
                }
            }
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 9, "Part No.", i_part);
            SystemCode.ExecCode = 1;
        }

    }

    void score_head() {
        Element root = docOut.getDocumentElement();
    // Musicxmlヘッダー部分の変換
        copy_proc(root, "work");
        copy_proc(root, "movement-number");
        copy_proc(root, "movement-title");
        copy_proc(root, "identification");
        copy_proc(root, "defaults");
        copy_proc(root, "credit");
        copy_proc(root, "part-list");
    }

    void copy_proc(Node root, String TagName) {
        try {
            NodeList lists = docIn.getElementsByTagName(TagName);    // 構造をそのまま写すヘッダ部分
            int n = lists.getLength();
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    Node tmp = createCopy(lists.item(i), docOut, ppw, i_part);
                    root.appendChild(tmp);
                }
            }
        } catch (Exception e) {
            ErrorMessage.putMessage("W00002", 9);
            SystemCode.ExecCode = 1;
        }
    }

    static Node createCopy(Node node, Document doc, PrintWriter ppw, String i_part) {        // nodeのコピーを作る
        try {
            // Builds a same-named element in doc with copied attributes and recurses into element
            // children; the copy is not attached, so the caller must append it.
            String nodeName = node.getNodeName();
            Element newNode = doc.createElement(nodeName);
            copyAttributes(node, newNode, ppw, i_part);    // 属性のコピー
            NodeList nodes = node.getChildNodes();
            int n = nodes.getLength();
            if (n == 0) {    // 子ノードが無いときはテキストの設定
                String text = node.getTextContent();
                if (text != null) newNode.setTextContent(text);
            } else {
                for (int i = 0; i < n; i++) {
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Node node2 = createCopy(nodes.item(i), doc, ppw, i_part);
                        newNode.appendChild(node2);
                    } else if (n == 1) {
                        String text = node.getTextContent();
                        newNode.setTextContent(text);
                    }
                }
            }
            return newNode;
        } catch (Exception e) {
            if (i_part != "") {
                ErrorMessage.putMessage("W00001", 10, "Part No.", i_part);
            } else {
                ErrorMessage.putMessage("W00002", 10);
            }
            SystemCode.ExecCode = 1;
            // On failure null is returned after reporting, so the caller receives no node.
            return null;
        }
    }

    //=============================================================================
    // 名前を変更するcreateCopy
    //=============================================================================
    static Node createCopy(Node node, Document doc, String new_name, PrintWriter ppw, String i_part) {        // nodeのコピーを作る
        try {
            // Only the top element gets new_name; its children are copied through the other
            // overload and keep their names, so a clef becomes clef-n with its inner elements
            // unchanged.
            Element newNode = doc.createElement(new_name);
            copyAttributes(node, newNode, ppw, i_part);    // 属性のコピー
            NodeList nodes = node.getChildNodes();
            int n = nodes.getLength();
            if (n == 0) {    // 子ノードが無いときはテキストの設定
                String text = node.getTextContent();
                if (text != null) newNode.setTextContent(text);
            } else {
                for (int i = 0; i < n; i++) {
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Node node2 = createCopy(nodes.item(i), doc, ppw, i_part);
                        newNode.appendChild(node2);
                    } else if (n == 1) {
                        String text = node.getTextContent();
                        newNode.setTextContent(text);
                    }
                }
            }
            return newNode;
        } catch (Exception e) {
            if (i_part != "") {
                ErrorMessage.putMessage("W00001", 11, "Part No.", i_part);
            } else {
                ErrorMessage.putMessage("W00002", 11);
            }
            SystemCode.ExecCode = 1;
            return null;
        }
    }

    static void copyAttributes(Node src, Element dst, PrintWriter ppw, String i_part) {
        try {
            NamedNodeMap attrs = src.getAttributes();
            int n_attrs = attrs.getLength();
            if (n_attrs > 0) {
                for (int i = 0; i < n_attrs; i++) {
                    // Each attribute name and value is set on dst by name, replacing any attribute
                    // dst already has under that name.
                    dst.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
                }
            }
        } catch (Exception e) {
            if (i_part != "") {
                ErrorMessage.putMessage("W00001", 12, "Part No.", i_part);
            } else {
                ErrorMessage.putMessage("W00002", 12);
            }
            SystemCode.ExecCode = 1;
        }
    }


}
