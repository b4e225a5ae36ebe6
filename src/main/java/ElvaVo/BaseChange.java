/*
 * Converts a MusicXML score into a braille string. The String and File entry points send MusicXML
 * 1.0/1.1 input to BaseChange110, adjust para.TypeMelody, and pass a StreamSource to the third
 * overload. That overload hands off to MultiPart when a part selection is set. Otherwise it
 * transforms the input with an XSLT stylesheet, parses the result into the xmldoc field,
 * restructures it with StructureChange and builds the braille text with XB_Conv. A transform or
 * parse failure returns an empty string.
 */
package ElvaVo;

import JaldeLia.CheckXML;

import SellaFen.BaseChange110;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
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

public class BaseChange {
	/**
	 * Holds the DOM built by the latest change(StreamSource) call; each call replaces it, so calls
	 * on one instance share this state.
	 */
	private Document xmldoc;
	CheckXML C_XML = new CheckXML();

	/**
	 * Wraps the stream in a SAXSource whose namespace-aware reader has external general and
	 * parameter entities and external DTD loading turned off; parser setup failures are rethrown
	 * as TransformerException.
	 */
	private static Source toSource(StreamSource xml) throws TransformerException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			return new SAXSource(reader, SAXSource.sourceToInputSource(xml));
		} catch (ParserConfigurationException e) {
			throw new TransformerException(e);
		} catch (SAXException e) {
			throw new TransformerException(e);
		}
	}

	
	public String change(String xmlString,
			  exec_paramter  para){

		if (C_XML.CheckMusicXML110(xmlString))
		{
			System.out.println("## 1.0, 1.1 ##");
			BaseChange110 BC110 = new BaseChange110();
			return BC110.change(xmlString, para);
		}
		// para is changed in place, so the caller sees the new value. Example: TypeMelody 4
		// becomes 5, and any value above 4 then drops to 2 when CheckVoice returns false.
		if( para.TypeMelody == 4) 
			para.TypeMelody = 5;
		if( para.TypeMelody > 4 && !C_XML.CheckVoice(xmlString)){
			para.TypeMelody = 2;
		}
		StringReader sr = new StringReader( xmlString );
		StreamSource xml = new StreamSource(sr);

		return change(xml,para);
	}

	public String change(File file,
						  exec_paramter  para)
	{
		
		if (C_XML.CheckMusicXML110(file))
		{
			System.out.println("## 1.0, 1.1 ##");
			BaseChange110 BC110 = new BaseChange110();
			return BC110.change(file, para);
		}
		// Same TypeMelody adjustment as the String overload, applied to the file's contents.
		if( para.TypeMelody == 4) 
			para.TypeMelody = 5;
		if( para.TypeMelody > 4 && !C_XML.CheckVoice(file)){
			para.TypeMelody = 2;
		}
		StreamSource xml = new StreamSource(file);
	
		return change(xml,para);
	}

	public  String change(StreamSource xml,
						  exec_paramter  para){
		System.out.println("in Base Change");
		if (para.MultiPartSelection != 0)
		{
			MultiPart mp = new MultiPart();
			return mp.MultiChange(xml, para);
		}
		exec_paramter _para = para;
		StringWriter out = new StringWriter();
		String xsltURL = "";
		// TypeMelody above 4 picks the voice stylesheet whatever MoveDirectionToRight holds;
		// otherwise MoveDirectionToRight 2 picks xsltURL_no_fp and any other value the default
		// xsltURL.
		if (para.TypeMelody > 4) {
			xsltURL = exec_paramter.xsltURL_voice;
		}
		else{
		if (para.MoveDirectionToRight == 2){
			xsltURL = exec_paramter.xsltURL_no_fp;
		}
		else{
			xsltURL = exec_paramter.xsltURL;
		}
		}
		// 変換用XSLTファイル
		StreamSource xslt = new StreamSource(new File(xsltURL));
		long start = 0;
		long end = 0;
		start = System.currentTimeMillis();
/*****************元楽譜XMLファイルのXSLT変換を実行  開始    *****************/
		try
		{
			// TransformFactoryオブジェクトインスタンスを作成
			TransformerFactory factory = TransformerFactory.newInstance();
			// テンプレートが適用されたTransformerオブジェクトを作成
			Transformer transformer = factory.newTransformer(xslt);
			
			// xmlファイルをxsltテンプレートに従って変換し、変換後のxmlファイルを出力stream（変数out）に転送
			transformer.transform( toSource(xml), new StreamResult(out) );
			out.flush();
		}
		catch ( TransformerException e )
		{
			System.out.println( "A TransformerException was thrown by Transformer.transform() in main()" );
			e.printStackTrace();
			return "";
		}
		catch ( TransformerFactoryConfigurationError e )
		{
			System.out.println( "A TransformerFactoryConfigurationError was thrown by TransformerFactory.newInstance() in main()" );
			e.printStackTrace();
			return "";
		}
		
		// outのstreambufferをStringReaderによってstringに変換
		StringBuffer sbuffer = out.getBuffer();
		// Reached only after a successful transform.
		String string = sbuffer.toString();
		// The transformed text is parsed again from memory because the later stages work on a DOM,
		// not on the XSLT output.
		StringReader sreader = new StringReader( string );
		InputSource isource = new InputSource( sreader );
	/*****************元楽譜XMLファイルのXSLT変換を実行  終了    *****************/
	
		/*****************XSLT実行済XMLデータのDOM解析実行  開始    *****************/
		if (_para.debug != 0){
			end = System.currentTimeMillis();
			System.out.print("## after XSLT ## <" + (end - start) + "> ");
			// start is reset after each debug print, so each printed interval covers only the
			// stage just finished.
			start = end;
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println("*** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory );
		}
		System.gc();

		   try {
		    // DOMParserオブジェクト（「構文解析器」）のインスタンスを生成
		    DOMParser parser = new DOMParser();
		    // The DOM parser gets the same entity and external DTD settings as the SAX reader in
		    // toSource.
		    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    
		    // XMLデータの構文解析を実行
		    parser.parse( isource );
		    
		    // 構文解析によって作成された構文ツリー（DOMデータ）を変数xmldocに格納
		    xmldoc = parser.getDocument();
		   }
		   catch ( SAXException e )
		   {
		    // On a parse failure processing stops and an empty string is returned.
		    System.out.println( "An SAXException was thrown in main()" );
		    e.printStackTrace();
		    return "";
		   }
		   catch ( IOException e )
		   {
		    System.out.println( "An IOException was thrown in main()" );
		    e.printStackTrace();
		    return "";
		   }
		 /*****************XSLT実行済XMLデータのDOM解析実行　終了  *****************/

		//*****************構造変換*****************///

		if (_para.debug != 0){
			end = System.currentTimeMillis();
			System.out.print("## after DOM ## <" + (end - start) + ">");
			start = end;
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory );
		}
 
		System.gc();
		StructureChange sc = new StructureChange();
        // StructureTransform edits xmldoc in place, and the braille stage below reads that same
        // document.
        sc.StructureTransform(xmldoc, para);

		//******************** 点字記号の付与
		 
    	start = System.currentTimeMillis();
		
		// Timing restarts just before this, so the debug analysis time covers only symbol setup
		// and braille generation; SetGetBrailleCodeSymbol runs before GetBrailleCode on the same
		// XB_Conv instance.
		XB_Conv tst = new XB_Conv();
    	String str =new String();
    	tst.SetGetBrailleCodeSymbol();
    	str = tst.GetBrailleCode(xmldoc,_para);
    	end = System.currentTimeMillis();
    	if (_para.debug != 0)
    	{
    		System.out.println("解析時間:"+(end-start)+"ミリ秒");
    	}
    	return str;
	}

}
