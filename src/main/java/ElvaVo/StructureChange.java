package ElvaVo;
import JaldeLia.NoteTranscript;
import JaldeLia.PageAndLineNumber;
import JaldeLia.ReplaceTitle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Runs the structural passes over a score document in a fixed order. Every pass reads and rewrites
 * the xmldoc field, so that field must be set before StructureMelodyTransform is called.
 */
class StructureChange {

	private int chordType;
	
	//和音内の音符の順序チェックの結果
	public boolean waon ;

	//操作対象XMLドキュメントを一時保持する
	public Document xmldoc ;
	
	private Node firstnode;
	public exec_paramter parameter;	//パラメータを一時保持する
	
    /**
     * Only the first title element is considered. An empty title is replaced by the file name; a
     * non-empty one is passed to ReplaceTitle.
     */
    private void ChangeTitle( Document xmldoc1, exec_paramter para ){
    	//取り出したノードのタイトルを調べる
    	NodeList titles = xmldoc1.getElementsByTagName("title");
    	// A document without any title element is left unchanged.
    	if ( titles.getLength() == 0 ) return;
    	//タイトルが子ノードを持つ場合
    	Node title = titles.item(0);
    	if( title.hasChildNodes() ){
	    	//タイトルが空ならファイル名をタイトルにする
	    	ReplaceTitle rt = new ReplaceTitle();
	    	String tl = rt.GetTitleFromNode( xmldoc1, title);
	    	if ( tl.equals("") ) {
               // If the file name is also empty, the title stays empty.
               if( para.file_name.equals("") ) return;
               // Writes the file name into the title's first child, which must therefore exist.
               title.getFirstChild().setNodeValue( para.file_name );
	    	} else {
		       rt.SetTitle( xmldoc );
	    	}
    	}
    }
	
    /*
     * 楽譜の構造を変換する
     * param xmldoc1	Document クラスの XML ドキュメントオブジェクト
     * param	para	パラメータクラスオブジェクト
     */
	public void StructureMelodyTransform( Document xmldoc1, exec_paramter para ){
		//処理時間の分析デバッグ用
		long start = 0, end = 0;
		 
		 //処理開始時間の取得
		 start = System.currentTimeMillis();
       /*
        * 音符のない小節と重複したキーを削除する
        */
       RemoveMeasureWithoutNotesAndRmDuplicatedKey( xmldoc );
       /*
        * デバッグ用（常に出力する）
        */
    	 if( 2 != 0 ){
	    	 // The condition 2 != 0 is always true, so every snapshot file is written and every
	    	 // timing line is printed on each run.
	    	 OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_b1.xml", xmldoc );
	    	 end = System.currentTimeMillis();
	    	 System.out.println("## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <"+(end-start)+">");
	    	 // Resetting start makes each printed duration cover only the pass just before it.
	    	 start = end;  
    	 }
       /*
        * 音符要素に個別のidを付ける
        */
       AssingNumberForElementsInMelody( xmldoc );
       /*
        * デバッグ用
        */
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_b2.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.println("## after  ## AssingNumberForElementsInMelody <"+(end-start)+">");
	       start = end;  
       }
       /*
        * 右手と左手の construction を整える
        */
       PreProcessingForRightLeftMeasureRevised(xmldoc);
       /*
        * デバッグ用
        */
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_b3.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.print("## after  ## PreProcessingForRightLeftMeasure <"+(end-start)+">");
	       start = end;  
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       // Requests a collection between passes, so the next memory figure is taken after it.
       System.gc();

       /*
        * 和音内の音符の順序をチェックする
        */
    waon = CheckNoteOrderInChord( xmldoc );
    // The returned list is discarded, so this call leaves the document unchanged.
    xmldoc.getElementsByTagName( "lefthand" );
    // This pass takes the para argument, while the later passes take the parameter field.
    CheckScoreTypeAndReconstructSingle(xmldoc,para);
       //デバッグ用
       if( 2 != 0 ){
	       end = System.currentTimeMillis();
	       System.out.print("## after  ## CheckScoreTypeAndReconstructSingle <"+(end-start)+">");
	       start = end;
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       System.gc();

       //和音か旋律の音符要素かを判別して並び換え
       StructChord( xmldoc );
       //デバッグ用
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_c00.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.print("## after  ## StructChord <"+(end-start)+">");
	       start = end;
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       System.gc();
      
       /*
        * 属性を各手に移動する
        */
       MoveAttributeToHands(xmldoc);
       /*
        * key 要素を処理する
        */
       PurseKeyElement(xmldoc);
       /*
        * デバッグ用
        */
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_c1.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.print("## after  ## PurseKeyElement <"+(end-start)+">");
	       start = end;
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       System.gc();
       /*
        * backup と forward の後処理
        */
       PostProcessingForBackupForward(xmldoc,para);
       /*
        * デバッグ用
        */
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_d_after_making_hands.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.print("## after  ## PostProcessingForBackupForward <"+(end-start)+">");
	       start = end;
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       System.gc();
       /*
        * 調号と音符を点字に変換する
        */
       NoteTranscript nt = new NoteTranscript();
       // Notes and key signatures are converted to braille only after all the structural passes
       // above have run. This pass uses the parameter field, which must be set beforehand.
       nt.TrascribeKeySignatureAndNotes( xmldoc, parameter );
       /*
        * デバッグ用
        */
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_d_after_trascribeKeySignatureAndNotes.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.print("## after  ## TrascribeKeySignatureAndNotes <"+(end-start)+">");
	       start = end;
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       System.gc();

       //長さの異なる和音の処理
       if( parameter.Uchiwake != 1 ) DifDurChord2InAchord(xmldoc,0);
       /*
        * デバッグ用
        */
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_e0_after_DifDurChord_1st.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.print("## after  ## DifDurChord2InAchord <"+(end-start)+">");
	       start = end;
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       System.gc();
       /*
        * 装飾音符を次の音符に保存する
        */
       SaveGraceToNextNote(xmldoc);
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_e0_after_SaveGraceToNextNote.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.print("## after_a  ## SaveGraceToNextNote <"+(end-start)+">");
	       start = end;
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
        System.gc();
       //音符と和音をビームでグループ化する
       BeamGroupingOfNotesAndChords( xmldoc );
       if( 2 != 0 ){
    	   OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_e2_after_beam_groupe.xml", xmldoc );
    	   end = System.currentTimeMillis();
    	   System.out.print("## after  ## BeamGroupingOfNotes <"+(end-start)+">");
    	   start = end;
    	   long free2 = Runtime.getRuntime().freeMemory();
    	   long total2 = Runtime.getRuntime().totalMemory();
    	   System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       System.gc();
       
       //in-accord の処理
       ProcessingForInAchord( xmldoc, parameter );
       /*
        * デバッグ用
        */
       if( 2 != 0 ){
	       OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_f0_after_inachord_processing.xml", xmldoc );
	       end = System.currentTimeMillis();
	       System.out.print("## after  ## ProcessingForInAchord <"+(end-start)+">");
	       start = end;
           long free2 = Runtime.getRuntime().freeMemory();
           long total2 = Runtime.getRuntime().totalMemory();
           System.out.println(" *** FreeMemory/TotalMemory = " + free2 + "/" + total2);
       }
       System.gc();
   }
    
   private PageAndLineNumber PALN = new PageAndLineNumber();
}
