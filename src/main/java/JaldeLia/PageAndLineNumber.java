/*
 * Builds the braille page header line and maintains per-measure page and line counters stored as
 * num-page and num-line attributes. SetPageAndLineNumber renumbers each part's measures from
 * manual markers. The header builders later read those attributes from a measure near a node and
 * splice a part, page and line label into a padded line. SetPageNumber inserts the header as a
 * page-header element, and SetPageHeaderBcode renders the same string through Bdict.
 */
package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class PageAndLineNumber {
    /**
     * Does nothing when the switch is off; otherwise node must have a parent, because the new
     * page-header element, carrying the header codes in _b-code, is inserted directly before it.
     */
    public void SetPageNumber( Document xmldoc, Node node, int num_page, exec_paramter parameter) {
        if (!page_header_on) return;
        String PageHeader = SetPageHeader( node, num_page, parameter);
        Node PHN = xmldoc.createElement("page-header");
        ((Element) PHN).setAttribute("_b-code", PageHeader );
        node.getParentNode().insertBefore ( PHN, node );
    }
    /**
     * Starts true; PageHeaderSW is its only setter.
     */
    private boolean page_header_on = true;
    public void PageHeaderSW(boolean sw) {
        page_header_on = sw;
    }
    
    /**
     * Pads 27 copies of "80" before "47" and the page digits, then closes with "81". Example n =
     * 3: 54 padding characters, "47", "13", "81", 60 characters in all.
     */
    public String SetPageHeader(int n, exec_paramter parameter) {
        int width = parameter.page_width;
        OctalSymbol OSym = new OctalSymbol();
        String line = "47" + OSym.Num2BrailleSymbol( n);//n = num_page
        int num_sp = 27;
        if (true) {
            for (int i = 0; i < num_sp; i++) {
                line = "80" + line;
            }
        }
        return line + "81";
    }
    private LineReconstruction LineRec = new LineReconstruction();
    /**
     * Starts from the same padded line as the int variant and, when print_header is 1, overlays a
     * page and line label on it.
     */
    public String SetPageHeader( Node node, int n, exec_paramter parameter) {
        int width = parameter.page_width;
        OctalSymbol OSym = new OctalSymbol();
        String line = "47" + OSym.Num2BrailleSymbol( n);//n = num_page
        int num_sp = 27;
        if (true) {
            for (int i = 0; i < num_sp; i++) {
                line = "80" + line;
            }
        }
        String in_page_line = "";
        if (parameter.print_header == 1) {
            int pagewidth = line.length();
            // Walks forward within braille-score, at most 101 steps, stopping at the first
            // measure, righthand or lefthand element; reaching null keeps the passed node, and
            // exhausting the steps without a match keeps the last node reached.
            Node next = LineRec.NextSymbol(node, "braille-score");
            for (int i = 0; i < 100; i++) {
                next = LineRec.NextSymbol(next, "braille-score");
                if (next == null) break;
                if ((next.getNodeName().equals("measure")) ||
                        (next.getNodeName().equals("righthand")) ||
                        (next.getNodeName().equals("lefthand"))) break;
            }
            if (next != null) node = next;
            // Modes 1 and 3 use the label without a part segment; any other value uses the
            // part-specific label.
            if ((parameter.multipart_selection == 1) || 
                    (parameter.multipart_selection == 3)) {
                //全てのパートを統合　                
                in_page_line = GetPageAndLineNumbers(node);
            } else {
                //この部分のパートのみ　
                in_page_line = GetPartPageAndLineNumbers(node);
            }
            int in = in_page_line.length();
            // The label overwrites padding in place, so the length is unchanged and the label ends
            // 10 characters before the end of the number part. Example: a 58-character line and a
            // 30-character label give in_point 18, replacing characters 18 to 47. An empty label
            // changes nothing; a label longer than pagewidth minus 10 makes in_point negative and
            // substring throws.
            int in_point = pagewidth - in - 10;
            line = line.substring(0, in_point) + in_page_line +
                    line.substring(in_point + in);
        }
        return line + "81";
    }    
    
    private Bdict bd = new Bdict();
    
    /**
     * Reads the header two digits at a time: a first digit below 8 is looked up in Bdict with both
     * digits; any other pair gives a space unless its second digit is 1, so each "80" becomes a
     * space and the closing "81" adds nothing.
     */
    public String SetPageHeaderBcode(Node node, int n, exec_paramter parameter) {
        String msg = SetPageHeader(node, n, parameter);
        String C_B = "";
        for (int j = 0; j < msg.length(); j+=2) {
            int cl = Integer.parseInt(String.valueOf(msg.charAt(j)));
            int cr = Integer.parseInt(String.valueOf(msg.charAt(j+1)));
            if (cl < 8) {
                C_B += bd.RefBrailleDic(cl,cr);
            } else {
                if (cr != 1) {            
                    C_B += " ";
                }
            }
        }
        return C_B;
    }
    
    /**
     * Runs only if the first part holds a measure whose num-line or num-page is "0", the manual
     * markers. Since every measure is then rewritten with counts of 1 or more, a second call finds
     * no markers and returns at once.
     */
    public void SetPageAndLineNumber(Document xmldoc, exec_paramter parameter) {
        NodeList l1;
        String page, line;

        NodeList parts = xmldoc.getElementsByTagName("part");            
        if (parts.getLength() == 0) return;
        l1 = ((Element) parts.item(0)).getElementsByTagName("measure");
        int num = 0;        
        for (int m = 0; m < l1.getLength(); m++) {
            Node measure = l1.item(m);
            line = ((Element) measure).getAttribute("num-line");
            page = ((Element) measure).getAttribute("num-page");
            if ((line.equals("0")) || (page.equals("0"))) { 
                num++; break;
            }
        }
        if (num == 0) return;        
        
        for (int p = 0; p < parts.getLength(); p++) {
            Node part = parts.item(p);            
            NodeList measures     = ((Element) part).getElementsByTagName("measure");
            int num_page = 1;
            int num_line = 1;
            for (int m = 0; m < measures.getLength(); m++) {
                Node measure = measures.item(m);
                line = ((Element) measure).getAttribute("num-line");
                page = ((Element) measure).getAttribute("num-page");
                if (line.equals("0")) num_line++; /* manual */
                if (page.equals("0")) {  /* manual */
                    num_page++;
                    num_line = 1;
                }
                ((Element) measure).setAttribute("num-line", String.valueOf(num_line));
                ((Element) measure).setAttribute("num-page", String.valueOf(num_page));
            }            
        }
    }
    
    /**
     * A part id longer than one character loses its first character, so "P2" becomes "2", written
     * after "47" as digits; a non-integer id is appended as raw text. Empty page or line
     * attributes return "", and non-numeric ones make parseInt throw.
     */
    public String GetPartPageAndLineNumbers(Node nd) {
        Node part = DbxTools.FindNode(nd, "part"); 
        if (part == null) return "";
        String partid = ((Element) part).getAttribute("id");
        if (partid.length() > 1) partid = partid.substring(1);
        
        Node measure = DbxTools.FindNode(nd, "measure");
        if (measure == null) return "";
        String page = ((Element) measure).getAttribute("num-page");
        String line = ((Element) measure).getAttribute("num-line");
        
        if ((page.length() == 0) ||
            (line.length() == 0)) return "";
        OctalSymbol OS = new OctalSymbol(); 
        
        String hd = "66" + OS.AlphabetSentence2BrailleWithoutPrefix("PART"); 
        try {
            hd += "47" + OS.Num2BrailleSymbol(Integer.parseInt(partid)) + "0280";
        } catch (NumberFormatException e) {
            hd += partid + "0280";
        }
        hd += OS.AlphabetSentence2BrailleWithoutPrefix("P.") + "47";
        hd += OS.Num2BrailleSymbol( Integer.parseInt(page))  + "0280";
        hd += OS.AlphabetSentence2BrailleWithoutPrefix("L.") + "47";
        hd += OS.Num2BrailleSymbol( Integer.parseInt(line))  + "66";
        return hd;
    }
    /**
     * Same layout as GetPartPageAndLineNumbers without the part segment, framed by "66" at both
     * ends.
     */
    public String GetPageAndLineNumbers(Node nd) {
        Node measure = DbxTools.FindNode(nd, "measure");
        if (measure == null) return "";
        String page = ((Element) measure).getAttribute("num-page");
        String line = ((Element) measure).getAttribute("num-line");
        
        if ((page.length() == 0) ||
            (line.length() == 0)) return "";
        OctalSymbol OS = new OctalSymbol(); 
        String hd = "66" + OS.AlphabetSentence2BrailleWithoutPrefix("ORG.P.") + "47";
        hd += OS.Num2BrailleSymbol( Integer.parseInt(page))  + "0280";
        hd += OS.AlphabetSentence2BrailleWithoutPrefix("L.") + "47";
        hd += OS.Num2BrailleSymbol( Integer.parseInt(line))  + "66";
        return hd;
    }
}
