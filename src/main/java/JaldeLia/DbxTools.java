/*
 * Static DOM helpers for a braille score document. FindNode climbs from a node through its parents
 * to find a named element. PrintNodePosition uses it to print the enclosing part id, measure
 * number, melody NumAchord and hand element names. OutputFile serializes a whole Document to a
 * file.
 */
package JaldeLia;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DbxTools {

	/**
	 * The node itself is tested first, then at most 20 levels of parents. Reaching null or a
	 * "braille-score" element returns null, so matches above that root are never found.
	 */
	public static Node FindNode(Node node, String nodename) {
		Node cnode=node;
		for (int i=0; i<20;i++){
			if (cnode==null) return null;
			if (cnode.getNodeName().equals("braille-score")) return null;
			if (cnode.getNodeName().equals(nodename)) return cnode; 
			cnode=cnode.getParentNode();
		}
		return null;
	}
	
	/**
	 * Output has no trailing newline; a node inside part P1, measure 3 prints "msg (P1,3,)". Found
	 * part, measure and melody nodes are cast to Element.
	 */
	public static void PrintNodePosition(String msg, Node node) {
		System.out.print(msg+" (");
		Node pnode=FindNode(node,"part");
		if (pnode!=null){
			System.out.print(((Element)pnode).getAttribute("id")+",");
		}
		pnode=FindNode(node,"measure");
		if (pnode!=null){
			System.out.print(((Element)pnode).getAttribute("number")+",");
		}
		pnode=FindNode(node,"melody");
		if (pnode!=null){
			System.out.print(((Element)pnode).getAttribute("NumAchord")+",");
		}

		pnode=FindNode(node,"righthand");
		if (pnode!=null){
			System.out.print(pnode.getNodeName());
		}
		pnode=FindNode(node,"lefthand");
		if (pnode!=null){
			System.out.print(pnode.getNodeName());
		}

		pnode=FindNode(node,"hand");
		if (pnode!=null){
			System.out.print(pnode.getNodeName());
		}
		System.out.print(")");
	}
	
	 /**
	  * Output is indented, with two spaces requested via the Xalan indent-amount property.
	  * Transform failures are rethrown as RuntimeException naming the file.
	  */
	 public static void OutputFile(String strFileName, Document doc) {
	        try {
	            TransformerFactory tfactory = TransformerFactory.newInstance();
	            Transformer transformer = tfactory.newTransformer();
	            File outfile = new File(strFileName);
	            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
	            StreamResult result = new StreamResult(outfile);
	            transformer.transform(new DOMSource(doc),result);
	        }
	        catch (TransformerException e) {
	            throw new RuntimeException("Could not write " + strFileName, e);
	        }
	    }

	

}
