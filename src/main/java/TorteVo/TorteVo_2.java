/*
 * Runs the whole MusicXML-to-braille-score conversion as one command-line program. main reads the
 * settings file into the static fields, opens the log, and parses the MusicXML with MyResolver
 * handling external entities. In order, it then removes configured tags, initializes Table,
 * annotates each measure with _divisions and _dur, and runs preProc, MainProc and postProc; the
 * last two work on a new braille-score document. That document is written to a tmp_ file and
 * transformed by the configured XSLT into the result file, after which the temporary file is
 * deleted. A progressBar shows the eight steps; fatal input, table or output errors exit with 2,
 * and otherwise the exit code is SystemCode.ExecCode.
 */
package TorteVo;

import RaldaVik.ErrorMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

///////////////////////////////////////////////////////////
// 名称     TorteVo
// 機能     MusicXML に対する前・後処理を行う。
// 　　　　
// 方針     はじめに、 MusicXML に対して 前処理を行う。
//　　　    つづいて、前処理の施された MusicXML と 楽譜テーブルを、主処理に渡す。
//         主処理の出力に対し、後処理を施す。
//////////////////////////////////////////////////////////
public class TorteVo_2{
    // 入力ファイルデータ 
    public static String wordsFile ;
    /**
     * These static fields are filled by read_setting from the settings file; each keeps its
     * previous value, null or false at start, when the file has no matching entry.
     */
    public static String sidmFile ;
    public static String xsltFile ;
    public static String musicxmlFile ;
    public static String tableFile ;
    public static boolean standalone = false ;
    /**
     * Absolute path of the working directory, also read by MyResolver to find TorteVo.xml.
     */
    public static String sCurrentDir ;
    public static String logFile ;
    /**
     * Fixed room for 100 names: read_setting fills the first delete_tag_cc entries, and a settings
     * file listing more makes it throw an index exception, which main reports as a general
     * failure.
     */
    public static String[] delete_tag_name = new String[100] ;
    public static int delete_tag_cc ;
    public static String lang ;

    /**
     * Replaced by an empty list in main before measure and preProc run.
     */
    public static LinkedList<Node> type_r_list ;
    
    /**
     * Static so that main can dispose it after the outer try, whether or not the run failed.
     */
    public static progressBar pb ;
    
    public static void main( String argv[] ){
        // These defaults are overwritten by the settings values below; only LogText keeps its
        // default, and only when no Log entry was read.
        String SourceXML = "tremolo.xml";
        String ResultXML  = "SIDM.xml" ;
        String SourceXSLT = "SidmOrderChange.xslt" ;
        String LogText  = "TorteVo_log.txt" ;
        
        int len ;
        int pos ;
        int rc  = 0 ;
        PrintWriter pw = null ;

        SystemCode.ExecCode=0;
        try{
            // input setting file
            sCurrentDir = new java.io.File( "." ).getAbsolutePath();
            if( argv.length > 0 ){
                // An argument beginning with '$' is treated as if none was given; an empty
                // argument throws here and ends in the outer catch with exit code 1.
                if(argv[0].charAt(0)=='$'){
                    read_setting(new File(sCurrentDir, "file_setting.xml").getPath());
                }else{
                    read_setting(argv[0]);
                }
            }else{
                read_setting(new File(sCurrentDir, "file_setting.xml").getPath());
            }
            
            SourceXML = musicxmlFile ;
            ResultXML = sidmFile ;
            SourceXSLT = xsltFile ;
            if( logFile != null ){
                LogText = logFile ;
            }
            
            // 初期ログファイルの設定
            File logfile=new File(LogText);
            // FileWriter truncates any existing log; the log then starts with the current time and
            // the input path.
            pw = new PrintWriter (
                    new BufferedWriter(
                            new FileWriter(logfile)));
            ErrorMessage.setPrintWriter(pw);
            Calendar now = Calendar.getInstance();
            Date nowTime = now.getTime();
            pw.println(nowTime);
            pw.println(musicxmlFile);

            pb = new progressBar();
            pb.setVisible(true);
            pb.setValue(0);
            pb.setText("ステップ　1/8");
            
            // MusicXML に対し、前処理を行う
            Document doc = null ;
            Node root = null ;
            // The inner catch covers any failure to open or parse the input (E00001); the outer
            // one covers failures around it, such as creating the parser or getting the document
            // (E00006). Both close the log and exit with 2.
            try {
            	DOMParser parser = new DOMParser() ;
            	// Every DTD or external entity the input refers to is read from TorteVo.xml
            	// instead.
            	parser.setEntityResolver(new MyResolver());
            	try{
            	    parser.parse( new InputSource(new FileInputStream(SourceXML)) ) ;
            	}catch( Exception e ){
            		ErrorMessage.putMessage("E00001", 0, "File Name ", SourceXML) ;
            	    System.out.println("E000001 入力ファイルが読み込めません:" + SourceXML );
            	    pw.close();
            	    System.exit(2);
            	}
                doc  = parser.getDocument() ;
                root = doc.getDocumentElement() ;
                
    		} catch( Exception e ){
        		ErrorMessage.putMessage("E00006", 0, "File Name ", SourceXML) ;
                System.out.println("E000006 入力ファイルがXML形式ではありません" + SourceXML );
                pw.close();
                System.exit(2);
            }

            // Runs before every later stage, so removed tags never reach the table step, measure
            // annotation or the processors.
            DeleteTagFromXML( pw, doc ) ;
            
            pb.setValue(10);
            pb.setText("ステップ　2/8");
        
            // A negative return from Table.initialize is fatal and exits with 2; zero or positive
            // continues.
            rc = Table.initialize() ;
            if ( rc < 0){
                ErrorMessage.putMessage("E00002", 0) ;
                System.out.println("E000002 変換テーブルの初期化でエラーが発生しました");
                pw.close();
                System.exit(2);
            }

            type_r_list = new LinkedList<Node>() ;
            
            pb.setValue(20);
            pb.setText("ステップ 3/8");
            
            // measure writes _divisions and _dur onto each measure before preProc runs on the same
            // document.
            measure( pw, doc ) ;
            preProc proc1 = new preProc(doc,pw) ;
            proc1.trans() ;

            pb.setValue(40);
            pb.setText("ステップ 4/8");
            
            // SIDM.xML のドキュメントオブジェクトを作成する
            DocumentBuilderFactory factory2 = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder2 = factory2.newDocumentBuilder();
            DOMImplementation domImpl = builder2.getDOMImplementation();
            // doc2 has an empty namespace URI, no doctype and a braille-score root element; it is
            // passed to MainProc and then to postProc.
            Document doc2 = domImpl.createDocument("", "braille-score", null);
            
            pb.setValue(50);
            pb.setText("ステップ　5/8");
            MainProc  main_proc    = new MainProc(doc,doc2,pw) ;
            main_proc.trans() ;

            pb.setValue(60);
            pb.setText("ステップ 6/8");
            // SIDM.xML に対して後処理を行う
            postProc  post_process = new postProc(doc2,pw) ;
            post_process.trans() ;
        
            pb.setValue(70);
            pb.setText("ステップ 7/8");
            
            // ファイルに出力する
            len = ResultXML.length() ;
            // The last '/' or platform separator marks where the file name starts, so
            // "out/SIDM.xml" becomes "out/tmp_SIDM.xml" and a bare "SIDM.xml" becomes
            // "tmp_SIDM.xml".
            pos = Math.max(ResultXML.lastIndexOf('/'), ResultXML.lastIndexOf(File.separatorChar)) ;
            String workfile ;
            if(  pos < 0 ){
                workfile = "tmp_" + ResultXML ;
            }else{
                workfile = ResultXML.substring(0,pos+1) + "tmp_"+ResultXML.substring(pos+1,len) ;
            }
            
            try {
                File tmpXMLfile = new File( workfile );
                FileOutputStream tmpFos = new FileOutputStream( tmpXMLfile );
                StreamResult tmpResult = new StreamResult( tmpFos );
                DOMSource tmpSource = new DOMSource( doc2 );

                TransformerFactory tmpTFactory = TransformerFactory.newInstance();
                Transformer tmpTransformer = tmpTFactory.newTransformer();
                // An identity transform writes doc2 as indented UTF-8 with standalone="yes"; the
                // indent-amount key is Xalan's output property for two-space indentation.
                tmpTransformer.setOutputProperty( OutputKeys.STANDALONE, "yes" );
                tmpTransformer.setOutputProperty( OutputKeys.ENCODING,   "UTF-8" );
                tmpTransformer.setOutputProperty( OutputKeys.INDENT,  "yes" );
                tmpTransformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
                tmpTransformer.transform(tmpSource,tmpResult);
                tmpFos.close();

                pb.setValue(80);
                pb.setText("ステップ 8/8");
            
                // The XSLT reads the temporary file back and writes the final result; the
                // temporary file is deleted only after that succeeds, so an error leaves it on
                // disk.
                Source xsltSource	= new StreamSource( new File(SourceXSLT) ) ;
                TransformerFactory transFactory_x	 = TransformerFactory.newInstance();
                Transformer transformer_x 			= transFactory_x.newTransformer(xsltSource);
                transformer_x.setOutputProperty(OutputKeys.INDENT,  "yes" );
                transformer_x.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
                File tmp_file = new File(workfile) ;
                Source source_x 	= new StreamSource(tmp_file);
                Result result_x 	= new StreamResult(ResultXML);
                transformer_x.transform(source_x, result_x);
                if( tmp_file.exists() ){
                    tmp_file.delete();
                }
            } catch (Exception e) {
                // Any failure writing the temporary file or running the XSLT is fatal and exits
                // with 2.
                ErrorMessage.putMessage("E00003", 0, "File Name ", ResultXML) ;
        		System.out.println("E000003 ファイルに出力できませんでした：" + ResultXML);
                pw.close();
                System.exit(2);
            }
            
            pb.setValue(100);
            pb.setText("終了");

            pw.close() ;
        }catch(Exception e){
            e.printStackTrace();
            SystemCode.ExecCode=1;
            if( pw != null ){
                pw.close();
            }
        }
        if( pb != null ){
            pb.dispose();
        }
        // Stays 0 unless something set SystemCode.ExecCode; the handlers in this document set it
        // to 1 and let the run continue.
        System.exit(SystemCode.ExecCode);
    }
/****************************************************************************************************
    関数名  measure 
    引数    PrintWriter(ログファイル) Document(MusicXMLの文書オブジェクト)
    戻り値   なし
    機能  MusicXML の各小節に _divisions, _dur 属性を付与する
    検出     なし
    参照するグローバル変数　なし　
    更新するグローバル変数　なし
*****************************************************************************************************/   
    static void measure( PrintWriter pw, Document doc ){
	    // Running values shared across all measures and parts: divisions starts at 0 and the time
	    // signature at 4/4, and each changes only when a measure's attributes supply a new value,
	    // so later measures inherit them.
	    int divisions  = 0 ;
	    int duration   = 0 ;
	    int beats      = 4 ;
	    int beat_type  = 4 ;
	    String i_part    = "" ;
	    String i_measure = "" ;
	    try{
	        // part 要素を取り出す
	        NodeList part_list = doc.getElementsByTagName("part");
	        for( int part_i=0; part_i < part_list.getLength(); part_i++ ){
	            i_part = ((Element)part_list.item(part_i)).getAttribute("id") ;
	            
	            // measure 要素を取り出す
	            NodeList measures
	                    = ((Element)part_list.item(part_i)).getElementsByTagName("measure");
	        
	            // Each measure gets _dur = divisions*beats*4/beat_type, divided last in integers:
	            // divisions 24 in 3/4 gives 72, divisions 1 in 3/8 gives 12/8 = 1, and a measure
	            // before any divisions gives 0.
	            for( int i = 0 ; i < measures.getLength() ; i++ ){
	                i_measure = ((Element)measures.item(i)).getAttribute("number") ;
	                // attributes 要素を取り出す
	                NodeList attributess =
	                    ((Element)measures.item(i)).getElementsByTagName("attributes");
	                // When a measure has several attributes elements, the last one with divisions,
	                // or with a time holding beats, wins.
	                if(attributess.getLength() > 0 ){
	                    for( int j = 0 ; j  <  attributess.getLength() ; j++ ){
	                        
	                        // divisions 要素を取り出す
	                        NodeList divisionss = 
	                            ((Element)attributess.item(j)).getElementsByTagName("divisions");
	                        if( divisionss.getLength() > 0 ){
	                            divisions = Integer.parseInt(divisionss.item(0).getTextContent()) ;
	                        }
	                        
	                        // time 要素を取り出す
	                        NodeList times = 
	                            ((Element)attributess.item(j)).getElementsByTagName("time");
	                        if( times.getLength() > 0 ){
	                            
	                            // beats 要素を取り出す
	                            NodeList beatss = 
	                                ((Element)times.item(0)).getElementsByTagName("beats");
	                            
	                            // beat-type 要素を取り出す
	                            NodeList beat_types = 
	                                ((Element)times.item(0)).getElementsByTagName("beat-type");
	                            if( beatss.getLength() > 0 ){
	                                beats	 = Integer.parseInt(beatss.item(0).getTextContent()) ;
	                                // beat-type is read only when beats exists; a time with beats
	                                // but no beat-type throws and ends the whole pass through the
	                                // catch.
	                                beat_type = Integer.parseInt(beat_types.item(0).getTextContent()) ;
	                            }
	                            
	                        }
	                    }
	                }
	                // 小節についての各属性値を算出
	                duration = divisions*beats*4/beat_type ;
	                // 小節についての各属性値を appendAttribute
	                ((Element)measures.item(i)).setAttribute("_divisions",Integer.toString(divisions));
	                ((Element)measures.item(i)).setAttribute("_dur",Integer.toString(duration));
	            }
	        }
	    }catch(Exception e){
		    // A failure stops annotation of all remaining measures and parts, and warning 23 names
		    // the last part and measure reached.
		    ErrorMessage.putMessage("W00001", 23, "Part No.",i_part, "Measure No.",i_measure);
			SystemCode.ExecCode=1;
	    }
	}/*
*****************************************************************************************************
	関数名 read_setting
	引数　  string 
	戻り値  なし
	機能　　ファイル設定ファイルの各属性値を読み込む
	例外　　 	Exception
	呼び出す関数　なし
	参照するグローバル変数　なし
	更新するグローバル変数　sidmFile, xsltFile, musicxmlFile, tableFile, wordsFile, logFile,
	                      standalone, delete_tag_name, delete_tag_cc, lang
****************************************************************************************************/
    static void read_setting( String file_name ) throws Exception {
		Document document ;
		Node node,delete ;
		NodeList childNodes ;
		int i,j,cc ;
	    String nodeName ;
	    
		// ファイル設定ファイルを読み込んだドキュメントオブジェクトの作成
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().
		                                  parse(new File(file_name));
		// Only direct children of the root are read, and names are matched with endsWith, so a
		// prefixed or longer name still matches; text is taken verbatim with no trimming, and
		// parse errors propagate to main.
		node =document.getDocumentElement();

	    //すべての子ノードをリストNodeListとして取得する
		childNodes = node.getChildNodes();
	    cc = 0 ;
	    for( i = 0 ; i < childNodes.getLength() ; i++ ){
	        nodeName = childNodes.item(i).getNodeName();
	        if( nodeName.endsWith("SIDM") ){
	            sidmFile = childNodes.item(i).getTextContent() ;
	        }else if( nodeName.endsWith("XSLT") ){
	            xsltFile = childNodes.item(i).getTextContent() ;
	        }else if( nodeName.endsWith("MusicXML") ){
	            musicxmlFile = childNodes.item(i).getTextContent() ;
	        }else if( nodeName.endsWith("Table") ){
	            tableFile = childNodes.item(i).getTextContent() ;
	        }else if( nodeName.endsWith("Words") ){
	            wordsFile = childNodes.item(i).getTextContent() ;
	        }else if( nodeName.endsWith("Log") ){
	            logFile = childNodes.item(i).getTextContent() ;
	        }else if( nodeName.endsWith("standalone") ){
	            // Presence alone sets standalone; the element's content is ignored.
	            standalone = true ;
	        }else if( nodeName.endsWith("delete-tags") ){
	            NodeList delete_tags 
	                = childNodes.item(i).getChildNodes() ;
	            // Only element children name tags to delete; text and comment nodes are skipped,
	            // and cc is shared, so several delete-tags elements add to one list.
	            for(j = 0; j < delete_tags.getLength(); j++){
	                delete = delete_tags.item(j);
	                if( !delete.getNodeName().endsWith("#text") 
	                        && !delete.getNodeName().endsWith("#comment")){
	                    delete_tag_name[cc] = delete.getNodeName();
	                    System.out.println("delete_tag_name["+cc+"]="+delete_tag_name[cc]);
	                    cc++ ;
	                }
	            } 
	        }else if( nodeName.endsWith("Lang") ){
	            lang = childNodes.item(i).getTextContent() ;
	            // The language value is also handed to ErrorMessage as soon as it is read.
	            ErrorMessage.setLangNo(lang);
	        }
	    }
	    delete_tag_cc = cc ;
	}
/*********************************************************************************************************
 * 関数名　DeleteTagFromXML
 * 引数    PrintWriter(ログファイル) Document(MusicXMLの全ての文書オブジェクト)
 * 戻り値  なし
 * 機能    テーブル対応しないタグを削除する
 * 呼び出し元　TorteVo
 * 呼び出し先　なし
 * 更新するグローバル変数　なし
 * データ構造　なし
 **********************************************************************************************************/
    static void DeleteTagFromXML( PrintWriter pw, Document doc ){
       try{
           NodeList del,parts ;
           Node del_node ;
           
           // テーブル対応しないタグを削除する（XMLのタグ付きの文書オブジェクト）
           parts = doc.getElementsByTagName("part");
           // Tags are removed part by part, so for clef the first occurrence in each part is kept
           // and the rest are deleted; removing an element also removes everything inside it.
           for(int p = 0; p < parts.getLength(); p++ ){
               for( int i=0 ; i < delete_tag_cc ; i++ ){
                   int tag_start = 0 ;
                   if(delete_tag_name[i].equals("clef") ){ tag_start = 1 ; };
                   del = ((Element)parts.item(p)).getElementsByTagName(delete_tag_name[i]);
                   // del は削除のたびに縮むため、j は進めない
                   for(int j = tag_start; j < del.getLength(); ){
                       del_node = del.item(j) ;
                       del_node.getParentNode().removeChild(del_node) ;
                   }
               }
           }
       }catch(Exception e){
           // The error goes straight to the log writer, and the remaining deletions are skipped.
           pw.println("タグ削除中に予期せぬエラーが発生しました");
           SystemCode.ExecCode=1;
       }
   }
}
