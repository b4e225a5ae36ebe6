/*
 * Converts a score given as a string, file or stream into the braille text produced by XB_Conv,
 * returning "" when a transform or parse step fails. The stream overload, which the other two
 * reach after a voice check, either hands the whole job to MultiPart or runs a fixed pipeline.
 * That pipeline applies an XSLT stylesheet chosen from the parameters, parses the transformed text
 * into the xmldoc field with Xerces, lets StructureChange rewrite that DOM in place and then runs
 * XB_Conv on it. The same exec_paramter object is passed through every stage.
 */
package SellaFen;

import JaldeLia.CheckXML;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import param.exec_paramter;

public class BaseChange110{

	/**
	 * Holds the DOM of the transformed text; it is cleared before each parse so a failed parse
	 * leaves it null and ends the call with "".
	 */
	private Document xmldoc;
	CheckXML C_XML = new CheckXML();

	public String change(String xmlString, exec_paramter para) {
    	
		// A TypeMelody above 4 selects the voice stylesheet; when CheckVoice rejects the input it
		// falls back to 2, and the caller sees that change because para itself is modified.
		if(para.TypeMelody > 4 && !C_XML.CheckVoice(xmlString)) para.TypeMelody = 2;

		StringReader sr = new StringReader(xmlString); 
    	StreamSource xml = new StreamSource(sr);

		return change(xml, para);
	}

	public String change(File file, exec_paramter para) {
		if(para.TypeMelody > 4 && !C_XML.CheckVoice(file)) para.TypeMelody = 2;

		StreamSource xml = new StreamSource(file);
		return change(xml, para);
	}

	public String change(StreamSource xml, exec_paramter para) {

        
		// Any non-zero MultiPartSelection skips the rest of this method, including the stylesheet
		// choice and timing below.
		if(para.MultiPartSelection != 0){
			MultiPart mp = new MultiPart();
			return (mp.MultiChange(xml,para));
		}
		

		exec_paramter parameter = para;

		StringWriter out = new StringWriter();
		String xsltURL = ""; 
		System.out.println("<<<< TypeMelody = " + para.TypeMelody + " >>>>");
		// TypeMelody is checked before MoveDirectionToRight: for example TypeMelody 5 with
		// MoveDirectionToRight 2 still uses the voice stylesheet.
		if(para.TypeMelody > 4){
			xsltURL =exec_paramter.xsltURL_voice110; 
		}else if(para.MoveDirectionToRight == 2){
			xsltURL =exec_paramter.xsltURL_no_fp; 
			
		}
		else{
			xsltURL =exec_paramter.xsltURL; 
		}
		
		StreamSource xslt = new StreamSource(new File(xsltURL));	
		
		long start = 0, end = 0;
		start = System.currentTimeMillis();
        
		try {
		    TransformerFactory factory = TransformerFactory.newInstance();
		    Transformer transformer = factory.newTransformer(xslt);
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true);
		    // External entities and external DTD loading are turned off on the reader that feeds
		    // the transformer, so reading the input fetches nothing outside it.
		    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    XMLReader reader = spf.newSAXParser().getXMLReader();
		    SAXSource source = new SAXSource(reader, SAXSource.sourceToInputSource(xml));
		    transformer.transform(source, new StreamResult(out));
		    out.flush();
		}catch( ParserConfigurationException e ) {
		    System.out.println("A ParserConfigurationException was thrown by SAXParserFactory in main()");
		    e.printStackTrace();
		    return "";
		}catch( SAXException e ) {
		    System.out.println("An SAXException was thrown by SAXParserFactory in main()");
		    e.printStackTrace();
		    return "";
		}catch( TransformerException e ) {
		    System.out.println("A TransformerException was thrown by Transformer.transform() in main()");
		    e.printStackTrace();
		    return "";
		}catch( TransformerFactoryConfigurationError e ) {
		    System.out.println("A TransformerFactoryConfigurationError was thrown by TransformerFactory.newInstance() in main()");
		    e.printStackTrace();
		    return "";
		}
        
		// Errors above end the conversion. Whatever was written to out is parsed
		// next.
		StringBuffer sbuffer = out.getBuffer();
		String string = sbuffer.toString();
    
		StringReader sreader = new StringReader(string);
		InputSource isource = new InputSource(sreader);
        
		// Timing and memory are printed only when ProcessTimePrint is non-zero; start is moved
		// forward so the next figure covers the DOM parse alone.
		if(parameter.ProcessTimePrint != 0){
			end = System.currentTimeMillis();
		System.out.print("## after XSLT ## <" + (end - start) + "> ");
			start = end;
		long freeMemory = Runtime.getRuntime().freeMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println("*** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
		}
        
	    System.gc();
    xmldoc = null;
    try {
    DOMParser parser = new DOMParser();
    // The transformed text is parsed again with the same three features turned off.
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    parser.parse(isource);
    xmldoc = parser.getDocument();

    } catch (SAXException e) {
        System.out.println("An SAXException was thrown in main()");
        e.printStackTrace();
    } catch (IOException e) {
        System.out.println("An IOException was thrown in main()");
        e.printStackTrace();
    }
    if(xmldoc == null) return "";
    
	if(parameter.ProcessTimePrint != 0){
		end = System.currentTimeMillis();
		System.out.print("## after DOM ## <" + (end - start) + ">");
    		start = end;
    		long freeMemory = Runtime.getRuntime().freeMemory();
    		long totalMemory = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory);
	}
   System.gc();
        
	StructureChange StCh = new StructureChange();
	StCh.StructureTransform(xmldoc,para);
	// The clock restarts after StructureTransform, so the last printed time covers only the
	// braille conversion.
	start = System.currentTimeMillis();

	XB_Conv xbConv=new XB_Conv();
    String result=new String();
    xbConv.SetGetBrailleCodeSymbol();
    result=xbConv.GetBrailleCode(xmldoc, parameter);
    	end = System.currentTimeMillis();
    if(parameter.ProcessTimePrint != 0){
    		System.out.println("解析時間:" + (end - start) + "ミリ秒");
    }
        
    return result;

	}

}
