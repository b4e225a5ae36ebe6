/*
 * Rewrites the word-full elements of every part's measures in place so that no text run stays at
 * or above parameter.max_word_length characters. WordDivide fills empty _d-start and _d-end
 * attributes from earlier elements of the same measure, collapses runs of spaces, drops emptied
 * elements and splits long text at a space into a new following word-full. It may also switch
 * parameter.multipart_selection and tag elements of a part's first measure with pos="in".
 * WordDivide_ORG is a static variant that fills and splits but skips the length sum, the tagging
 * and the removal.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class WordFullProcess {
    
    /**
     * Two passes per measure: the first sums text lengths, the second fills attributes and
     * rewrites text. The word-full NodeList is live, so elements inserted or removed in the second
     * pass change what later indices refer to.
     */
    public void WordDivide(Document xmldoc, exec_paramter parameter) {
        // A zero limit disables the whole pass, attribute filling included.
        if (parameter.max_word_length == 0)
            return;
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int p = 0; p < parts.getLength(); p++) {
            NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
            for (int m = 0; m < measures.getLength(); m++) {
                // Total characters of all word-full texts in this measure, counted before spaces
                // are collapsed.
                int num_word = 0;
                NodeList word_fulls = ((Element)measures.item(m)).getElementsByTagName("word-full");
                // Skipping measures without word-full elements also keeps item(0) below from being
                // null.
                if (word_fulls.getLength()==0)
                    continue;
                for (int w = 0; w < word_fulls.getLength(); w++) {
                    Node word_full = word_fulls.item(w);
                    if (word_full.getFirstChild() != null) {
                        String wd = word_full.getFirstChild().getNodeValue();
                        num_word += wd.length();
                    }
                }
                // A measure whose text totals more than ten times the limit forces
                // multipart_selection to 1 when it was 0 or 2; with a limit of 8, 81 characters
                // trigger it. The change stays on the shared parameter for later measures.
                if (num_word > parameter.max_word_length * 10 && (parameter.multipart_selection == 2 || parameter.multipart_selection == 0)) {
                    parameter.multipart_selection = 1;
                }
                // Seeds for carrying forward: an element with an empty _d-start or _d-end gets the
                // last non-empty value seen before it in this measure, starting from the first
                // element's own value, which may be empty.
                String dstart = ((Element)word_fulls.item(0)).getAttribute("_d-start");
                String dend = ((Element)word_fulls.item(0)).getAttribute("_d-end");
                // out is true only in a part's first measure, until a text at least
                // max_word_length long is met; from that element on, every word-full with text in
                // that measure gets pos="in".
                boolean out = true;
                if (m != 0) out = false;
                for (int w = 0; w < word_fulls.getLength(); w++) {
                    Node word_full = word_fulls.item(w);
                    String st = ((Element)word_full).getAttribute("_d-start");
                    String en = ((Element)word_full).getAttribute("_d-end");
                    if (st.equals("")) {
                        ((Element)word_full).setAttribute("_d-start",dstart);
                    } else dstart = st;
                    if (en.equals("")) {
                        ((Element)word_full).setAttribute("_d-end",dend);
                    } else dend = en;
                    if (word_full.getFirstChild() != null) {
                        String wd = word_full.getFirstChild().getNodeValue();
                        String wt = new String();
                        int w1 = 0;
                        // The length tested here is that of the raw text, before spaces are
                        // collapsed.
                        if (out && wd.length() >= parameter.max_word_length) out = false;
                        if (!out && m == 0) {
                            ((Element)word_full).setAttribute("pos","in");
                        }
                        // A space is dropped when the next character is also a space, and the last
                        // character is appended after the loop, so "a  b" becomes "a b"; for an
                        // empty text the loop never runs, w1 stays 0 and the result stays empty.
                        for (w1 = 0; w1 < wd.length() - 1; w1++) {
                            if (wd.substring(w1,w1+1).equals(" ") && wd.substring(w1+1,w1+2).equals(" ")) {
                                
                            } else wt += wd.substring(w1,w1+1);
                        }
                        wd = wt + wd.substring(w1);
                        word_full.getFirstChild().setNodeValue(wd);
                        // An emptied element is removed, and w-- is needed because the live list
                        // shrinks and the next element slides into index w.
                        if (wd.length() == 0) {
                            word_full.getParentNode().removeChild(word_full);
                            w--;
                        } else if (wd.length() >= parameter.max_word_length) {
                            // Split at the last space at or before index max_word_length; with
                            // none, or one at index 0 or 1, cut hard at the limit. With limit 5,
                            // "ab cdefgh" gives "ab" and "cdefgh".
                            int nid = wd.lastIndexOf(" ",parameter.max_word_length);
                            if (nid < 2) nid = parameter.max_word_length;
                            word_full.getFirstChild().setNodeValue(wd.substring(0,nid));
                            // A text exactly max_word_length long with no usable space gives nid
                            // equal to its length, so no new element is made. The new element
                            // copies only font-style and default-y. As the next item of the live
                            // list, it gets _d-start and _d-end filled next and is split again if
                            // still too long, e.g. "cdefgh" into "cdefg" and "h".
                            if (nid < wd.length()) {
                                Node next_word = xmldoc.createElement("word-full");
                                String font = ((Element)word_full).getAttribute("font-style");
                                if (font.equals("") == false)
                                    ((Element)next_word).setAttribute("font-style", font);
                                font = ((Element)word_full).getAttribute("default-y");
                                if (font.equals("") == false)
                                    ((Element)next_word).setAttribute("default-y", font);
                                // A space at the cut point is skipped so the remainder does not
                                // start with it.
                                next_word.appendChild(xmldoc.createTextNode(wd.substring(wd.charAt(nid) == ' ' ? nid + 1 : nid)));
                                if (word_full.getNextSibling() != null)
                                    word_full.getParentNode().insertBefore(next_word,word_full.getNextSibling());
                                else
                                    word_full.getParentNode().appendChild(next_word);
                            }
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * The collapsed text is written back only through the split branch, so a text shorter than the
     * limit keeps its original spacing.
     */
    public static void WordDivide_ORG(Document xmldoc, exec_paramter parameter) {
        if (parameter.max_word_length == 0)
            return;
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int p = 0; p < parts.getLength(); p++) {
            NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
            for (int m = 0; m < measures.getLength(); m++) {
                NodeList word_fulls = ((Element)measures.item(m)).getElementsByTagName("word-full");
                if (word_fulls.getLength()==0)
                    continue;
                String dstart = ((Element)word_fulls.item(0)).getAttribute("_d-start");
                String dend = ((Element)word_fulls.item(0)).getAttribute("_d-end");
                for (int w = 0; w < word_fulls.getLength(); w++) {
                    Node word_full = word_fulls.item(w);
                    String st = ((Element)word_full).getAttribute("_d-start");
                    String en = ((Element)word_full).getAttribute("_d-end");
                    if (st.equals("")) {
                        ((Element)word_full).setAttribute("_d-start",dstart);
                    } else dstart = st;
                    if (en.equals("")) {
                        ((Element)word_full).setAttribute("_d-end",dend);
                    } else dend = en;
                    if (word_full.getFirstChild() != null) {
                        String wd = word_full.getFirstChild().getNodeValue();
                        String wt = new String();
                        int w1 = 0;
                        for (w1 = 0; w1 < wd.length() - 1; w1++) {
                            if (wd.charAt(w1) == ' ' && wd.charAt(w1+1) == ' ') {
                                
                            } else wt += wd.substring(w1,w1+1);
                        }
                        wd = wt + wd.substring(w1);
                        if (wd.length() >= parameter.max_word_length) {
                            int nid = wd.lastIndexOf(" ",parameter.max_word_length);
                            if (nid < 2) nid = parameter.max_word_length;
                            word_full.getFirstChild().setNodeValue(wd.substring(0,nid));
                            if (nid < wd.length()) {
                                Node next_word = xmldoc.createElement("word-full");
                                String font = ((Element)word_full).getAttribute("font-style");
                                if (font.equals("") == false)
                                    ((Element)next_word).setAttribute("font-style", font);
                                font = ((Element)word_full).getAttribute("default-y");
                                if (font.equals("") == false)
                                    ((Element)next_word).setAttribute("default-y", font);
                                next_word.appendChild(xmldoc.createTextNode(wd.substring(wd.charAt(nid) == ' ' ? nid + 1 : nid)));
                                if (word_full.getNextSibling() != null)
                                    word_full.getParentNode().insertBefore(next_word,word_full.getNextSibling());
                                else
                                    word_full.getParentNode().appendChild(next_word);
                            }
                        }
                    }
                }
            }
        }
        
    }
}
