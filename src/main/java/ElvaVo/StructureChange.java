package ElvaVo;
import JaldeLia.NoteTranscript;
import JaldeLia.PageAndLineNumber;
import JaldeLia.ReplaceTitle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;
import JaldeLia.CompareNode;
import JaldeLia.LineReconstruction;
import org.w3c.dom.Element;
import JaldeLia.OctalNote;
import JaldeLia.DbxTools;
import java.io.File;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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

/**
 * Runs the ordered chain of stages that rewrite one DOM document in place. The document and
 * parameter of the latest call are kept in fields, so each instance handles one document at a
 * time.
 */
	
	/**
	 * Created once per instance and reused on every call.
	 */



	/**
	 * メイン関数。
	 * para : 本体のパラメータ構造体
	 */
	public void StructureTransform(Document xmldoc1, exec_paramter para)
	{
		// xmldoc1 and the field xmldoc are the same object, so stages that are passed either one
		// edit the same tree in place.
		this.xmldoc = xmldoc1;
		this.parameter = para;

		/// タイトル作成

		if(exec_paramter.titel_type==1){
			ChangeTitle(xmldoc, parameter);
		}

		/// ページ番号、行番号
		if(parameter.print_header==1 || parameter.num_measure_per_line==200) {
			PALN.SetPageAndLineNumber(xmldoc, parameter);
		}


		// Each checkpoint prints milliseconds since the previous one and then sets start to end.
		// For example, checkpoints at 1000, 1250 and 1600 print 250 and then 350.
		long start = 0, end = 0;
		if(true){
			start = System.currentTimeMillis();
		}
		// debug output of intermediate documents with timing and memory usage
		if(parameter.getClass() != null) if(true){
			OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_a.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after  ## getDocument <" + (end - start) + ">");
			System.out.print(" (" + "C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\" + "temp_a.xml)");
			start = end;
			
			long fm = Runtime.getRuntime().freeMemory();
		    long tm = Runtime.getRuntime().totalMemory();
		    
		    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
		}
		// A collection is requested between stages so that the free/total memory figures printed
		// at the next checkpoint reflect the memory still in use.
		System.gc();
		       

		if(true){

			if(parameter.rm_pedal == 0 ||parameter.expression_word == 0 ){ // **** remove dynamics ****
				RmPedalAndWord(xmldoc, parameter);
			}

			// Unlike the removal test above, this runs when either flag is nonzero, so with one
			// flag zero and the other nonzero both stages run: removal first, then the move onto
			// notes.
			if(parameter.rm_pedal != 0 || parameter.expression_word != 0 ){
				MoveDynamicAndPedalToNote(xmldoc, parameter);
			}

			
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_b0.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.println("## after  ## MoveDynamicAndPedalToNote <" + (end - start) + ">");
				start = end;
			}
               

			// 4) Change Structure

			if(parameter.TypeMelody<5){
				StructureMelodyTransform(xmldoc1,parameter);
			}
			else{
				StructureVoiceTransform svt = new StructureVoiceTransform();
				svt.StructureVoiceTransform(xmldoc1, parameter);
			}
			
			
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_f1_aafter_StructureVoiceTransform.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## StructureVoiceTransform <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();
        
			
			//	Ue	Shita (Staccato etc) DirectionをNoteに接続後、appendされた場所にもっていく
			if(parameter.MoveDirectionToRight==1){
				alignDirectionAndEtc(xmldoc);
				System.out.println("== alignDirectionAndEtc(xmldoc)");
				}
			else{
				alignDirectionAndEtc_SeparateRevised(xmldoc,parameter);
			}

			
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_f1_after_DirectionAlignment.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## alignDirectionAndEtc_Separate <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();
       

			// Sort note order in chord

			arrangeNoteOrderInChord(xmldoc, parameter);
			
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_g_after_chord_order.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## arrangeNoteOrderInChord <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();


			// Uchiwake of chords

			if(parameter.Uchiwake == 1)
				DifDurChord2InAchord(xmldoc,1);
			
			parameter.getClass();
			if(true){
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_h0_after_uchiwake_element.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## DifDurChord2InAchord <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();
			
			
			// Uchiwake of chords
			AppendInAchordBrailleElement(xmldoc);
			
			parameter.getClass();
			if(true){
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_h2_uchiwake_symbol.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## AppendInAchordBrailleElement <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();


			/// 10) Check and Divide forward division
			LineReconstruction LR = new LineReconstruction();
			
			// Splits forward elements on beat and measure boundaries before the tuplet rest pass,
			// which works on forwards.
			LR.DivideForwardOnBeatAndMeasureAttr(xmldoc, parameter);
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_i0_divideForwardOnBeat.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## DivideForwardOnBeat <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();
			

			// 12.b)  Append Rest[forward] for Triple or Tuplet
			AppendRestInForwardAndReconstructBeatgroupWithTuplet(xmldoc);

			// 12.c)    SetInAcordSign
			SetInAcordSign(xmldoc);

			RmForwardWithNoNoteInMeasure(xmldoc);
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_i1_forward2rest.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## AppendRestInForward <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();


			// 15) Direction process
			PostProcessingForDrection(xmldoc);


			// Ending process
			PostProcessingForEnding(xmldoc);
			
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_i2a_aftetProcessingForDrection.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## PostProcessingForDrection <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();
			
			
			
			// 16f) divide BrailleWord
			if(parameter.rm_pedal  != 0 || parameter.expression_word != 0 ) {
				// This uses the same test as the move onto notes, so whatever was attached to
				// notes there is moved back out before WordDivide runs.
				MoveOutDynamicAndPedalFromNote(xmldoc, parameter);
			}
			
			
			
			WordFullProcess WFP = new WordFullProcess();
			WFP.WordDivide(xmldoc,parameter);
			
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_i2b_aftetWordDivide.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## WordDivide <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();
			



			// 17j) Repeat
			if(parameter.num_measure_repeat != 0 ){

				CompareNode cn = new CompareNode();

				// measure_repeat above 0 runs both searches, exactly 0 runs only the melody
				// search, and a negative value runs neither. The first-measure check and the
				// pedal/word move below still run in every case.
				if(parameter.measure_repeat >0 ){
					cn.FindMeasureRepeat(xmldoc, parameter);
				}

				if((parameter.measure_repeat >= 0 )){
					cn.FindAndMakeRepeatInMelody(xmldoc, parameter);
				}
				cn.CheckAndSetRepeatForwardAt1stMeasure(xmldoc, parameter);

				MoveOutPedalAndWordFromDirection(xmldoc);
				
				parameter.getClass();
				if(true){
					
					OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_j3_FindAndMakeMeasureRepeat.xml",xmldoc);
					end = System.currentTimeMillis();
					System.out.print("## after  ## FindAndMakeMeasureRepeat <" + (end - start) + ">");
					start = end;
					
					long fm = Runtime.getRuntime().freeMemory();
				    long tm = Runtime.getRuntime().totalMemory();
				    
				    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
				}
				System.gc();
				

			}


			///    Parts and Chapter Sections Divison



			if(parameter.TypeMelody<5){
				PostProcessingOfExceptionElements(xmldoc);
				parameter.getClass();
				if(true){
					OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k00a_aftePostProcessingForSinglePartr.xml",xmldoc);
				}
            }


			/// Process for additional parts (section division otherparts)
			if(parameter.dan==2 || parameter.dan ==0){

				// dan is rewritten only when it is 2 or 0. select_part 1 gives 1 and 2 gives -1,
				// and any other select_part leaves dan as it was. The change is made on the shared
				// parameter object, so the caller sees it too.
				if(parameter.select_part ==1) parameter.dan =1; // Melody
				if(parameter.select_part ==2) parameter.dan =-1; // Otherparts
			}

			// Both part and section post-processing read the dan value settled just above, so this
			// must stay after that rewrite.
			PostProcessingForSinglePart(xmldoc,parameter);
			
			parameter.getClass();
			if(true){
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k00b_aftePostProcessingForSinglePartr.xml",xmldoc);
			}
			
			PostProcessingForSectionBySection(xmldoc,parameter);
			
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k00c_aftePostProcessingForSinglePartr.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## PostProcessingForSinglePart <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();


			// Plus Music ( harmony)
			HarmonyProcess hp = new HarmonyProcess();
			// Harmony nodes are dropped only when harmony is 0. Any other value keeps them and
			// moves them.
			if(parameter.harmony == 0 ){
				hp.RemoveHarmonyNodes(xmldoc, parameter);
			}
			else
				hp.MoveHarmonyNodes(xmldoc, parameter);
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k10_afterHarmonyProcess.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## HarmonyProcess <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();
			


			// Slur (Tie, Phraze etc) Bracket
			SlurProcess sl = new SlurProcess();
			// With slur_reconst 0, slurs are removed whatever TypeMelody is. Otherwise the slur
			// class is chosen by the TypeMelody threshold.
			if(parameter.slur_reconst ==0)
				sl.RemoveSlurNodes(xmldoc);
			else{
				if(parameter.TypeMelody<5){
					sl.ReconstructSlurNodes(xmldoc, parameter);
                }
				else{
					SlurProcessInterVoice slv = new SlurProcessInterVoice();
					slv.ReconstructSlurNodes(xmldoc, parameter);
                }
			}
			parameter.getClass();
			if(true){
				
				OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k10_afterSlurProcess.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after  ## SlurProcess <" + (end - start) + ">");
				start = end;
				
				long fm = Runtime.getRuntime().freeMemory();
			    long tm = Runtime.getRuntime().totalMemory();
			    
			    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
			}
			System.gc();
			


			
			// Arpeggio etc
			ArpeggioProcess arp = new ArpeggioProcess();
			arp.RmDuplicatedArpeggioUpFromChord(xmldoc);
			
			

			//////////    Arrange Order of accent, legato, staccato etc
			
			ArticulationProcess sp = new ArticulationProcess();
			// The same ArticulationProcess instance is reused for the staccato abbreviation below,
			// so articulations are already ordered when that runs.
			sp.Arrangearticulations(xmldoc, parameter);
			
			
			

			// Abreviation staccato ( () ) attribute
			if(parameter.abre_staccato != 0 ){
				sp.StaccatoesAttribute(xmldoc,parameter);
				parameter.getClass();
				if(true){
					
					OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k10_afterStaccatoesAttribute.xml",xmldoc);
					end = System.currentTimeMillis();
					System.out.print("## after  ## StaccatoesAttribute <" + (end - start) + ">");
					start = end;
					
					long fm = Runtime.getRuntime().freeMemory();
				    long tm = Runtime.getRuntime().totalMemory();
				    
				    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
				}
				System.gc();
				
			}

			// 5th accident for minor scale s (7	)
			if(parameter.accident_5th != 0 ){
				// Runs only when accident_5th is nonzero.
				AccidentalProcess ap = new AccidentalProcess();
				ap.AppendFifthAccidentalSymbol(xmldoc, parameter);
				parameter.getClass();
				if(true){
					
					OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k10x_afterAppendFifthAccidentalSymbol.xml",xmldoc);
					end = System.currentTimeMillis();
					System.out.print("## after  ## AppendFifthAccidentalSymbol <" + (end - start) + ">");
					start = end;
					
					long fm = Runtime.getRuntime().freeMemory();
				    long tm = Runtime.getRuntime().totalMemory();
				    
				    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
				}
				System.gc();
				
			}

			// 3.17.3) Chord repeat abbreviation
			if(parameter.ChordAbbrev != 0 ){
				// Runs only when ChordAbbrev is nonzero, after articulations and accidentals are
				// in place.
				CheckChordRepeatProcess ccrp = new CheckChordRepeatProcess();
				ccrp.CheckChordRepeat(xmldoc, parameter);
				parameter.getClass();
				if(true){
					
					OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k10y_afterCheckChordRepeat.xml",xmldoc);
					end = System.currentTimeMillis();
					System.out.print("## after  ## CheckChordRepeat <" + (end - start) + ">");
					start = end;
					
					long fm = Runtime.getRuntime().freeMemory();
				    long tm = Runtime.getRuntime().totalMemory();
				    
				    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
				}
				System.gc();
				
			}




			// arrange Pedal and Direction(dynamic) order
			System.out.println("PPPPPP ornament = " + parameter.ornament + ", expression = " + parameter.expression_word + ", direction = " + parameter.MoveDirectionToRight);
			// This is skipped only when ornament and expression_word are both 0 and
			// MoveDirectionToRight is exactly 2.
			if((parameter.ornament  != 0) || (parameter.expression_word != 0) || (parameter.MoveDirectionToRight != 2) ) {
				PostProcessing2ForDirectionOrder(xmldoc, parameter);
				System.out.println("HERE!");
				parameter.getClass();
				if(true){
					
					OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_k11_afterPostProcessing2ForDirectionOrder.xml",xmldoc);
					end = System.currentTimeMillis();
					System.out.print("## after  ## PostProcessing2ForDirectionOrder <" + (end - start) + ">");
					start = end;
					
					long fm = Runtime.getRuntime().freeMemory();
				    long tm = Runtime.getRuntime().totalMemory();
				    
				    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
				}
				System.gc();
				
			}

			/// 18a) brailled xml Processing
			XB_Conv tst = new XB_Conv();
				// Runs after every structural stage, so braille symbols are set on the final tree.
				tst.SetBrailleCodeSymbol(xmldoc, parameter);
				parameter.getClass();
				if(true){
					
					OutputFile("C:\\Users\\user\\My Work\\braille\\BrailleMUSE\\SIDM_test_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m11_afteSetBrailleCodeSymbol.xml",xmldoc);
					end = System.currentTimeMillis();
					System.out.print("## after  ## SetBrailleCodeSymbol <" + (end - start) + ">");
					start = end;
					
					long fm = Runtime.getRuntime().freeMemory();
				    long tm = Runtime.getRuntime().totalMemory();
				    
				    System.out.println(" *** FreeMemory/TotalMemory = "+fm+"/"+tm);
				}
				System.gc();
				
			

		} ///>>> 全体IF
	}
	
	// Searches nd and up to five of its ancestors for a node with the given name
	private Node GetParentNode( Node nd, String name ){
		int nend = 6;
		Node cnd = nd;
		// The loop ends early at the top of the tree, where getParentNode yields null.
		for(int i=0; i<nend && cnd != null; i++){
			// The match is an exact, case-sensitive comparison with the node name.
			if(cnd.getNodeName().equals(name)){
				return cnd;
			}

			cnd = cnd.getParentNode();
		}

		// Returned both when no node within the depth matches and when the chain ends first.
		return null;
	}


	private Node node_measure = null;
	private String hand = "";
	private String num_voice="100";
	



/**
 * Rewrites the score DOM: orders direction-like elements, moves grace notes into their notes and
 * back, splits endings, and removes trailing measures without notes and duplicate keys and times.
 * Many loops rely on getElementsByTagName and getChildNodes lists being live.
 */
    /**
     * Read by SaveGraceToNextNote for slur_reconst, so it has to be set before that call.
     */

    /**
     * Filled by ChechFirstNodeAndMeasureHandMelody and read by GetPrevNodeAtLastOfMelody.
     */

    /**
     * Succeeds only for a node whose _d-end is "0" and only when the measure has a non-text
     * previous sibling within six steps. On success it leaves the previous measure, the hand (the
     * melody's parent name) and the voice in fields for GetPrevNodeAtLastOfMelody, so it must run
     * first.
     */
    private boolean ChechFirstNodeAndMeasureHandMelody(Node nd){
        int nend = 6;
        String dend = ((Element) nd).getAttribute("_d-end");
        if (!dend.equals("0"))
            return false;

        node_measure = GetParentNode(nd, "measure");
        node_measure = node_measure.getPreviousSibling();   // Skip nodes of #text
        for(int i=0;i<nend;i++){
            if (node_measure == null)
                return false;
            if (!node_measure.getNodeName().equals("#text"))
                break;
            node_measure = node_measure.getPreviousSibling();
        }
        Node ml = GetParentNode(nd, "melody");
        Node hd = ml.getParentNode();
        hand = "";
        // "100" stands for a melody with no voice attribute and is compared with voice values in
        // the previous measure.
        num_voice = "100";
        hand = hd.getNodeName();
        String vc = ((Element)ml).getAttribute("voice");
        if (!vc.equals(""))
            num_voice = vc;

        return true;
    }

    /**
     * In the previous measure, looks in the first element named after the hand for the melody
     * whose voice equals num_voice. Returns that melody's last element called name only when its
     * _d-end equals the measure's _dur, e.g. _d-end "4" with _dur "4". Otherwise returns null.
     */
    private Node GetPrevNodeAtLastOfMelody(String name){
        NodeList n_hds = ((Element)node_measure).getElementsByTagName(hand);
        if (n_hds.getLength()==0)
            return null;
        NodeList n_mels = ((Element)n_hds.item(0)).getElementsByTagName("melody");
        Node mel = null;
        for(int i=0;i<n_mels.getLength();i++){
            Node cand = n_mels.item(i);
            String v = ((Element)cand).getAttribute("voice");
            if(v.equals(num_voice)){
                mel = cand;
                break;
            }
        }
        if (mel==null)
            return null;

        NodeList nodes = ((Element)mel).getElementsByTagName(name);
        if (nodes.getLength()==0)
            return null;
        Node node = nodes.item(nodes.getLength()-1);
        String e_node = ((Element)node).getAttribute("_d-end");

        NodeList mes_durs = ((Element)node_measure).getElementsByTagName("measure_duration");
        // Expects at least one measure_duration in the measure and uses the first one.
        String dur = ((Element)mes_durs.item(0)).getAttribute("_dur");
        if (dur.equals(e_node))
            return node;

        return null;
    }

    /**
     * Each pass moves elements to the front of their run of direction, word, dynamics and pedal
     * siblings. Elements moved by a later pass therefore end up in front of those moved earlier,
     * unless a sibling of the same name stops them, so reordering the passes changes the result.
     */
    private void PostProcessing2ForDirectionOrder(Document xmldoc, exec_paramter para){
        if (para.MoveDirectionToRight != 2) {
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for(int i=0;i<word_fulls.getLength();i++) {
                Node word_full = word_fulls.item(i);

                Node first_node = get1stNodeInBlock(word_full);
                if (first_node != null) {
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if (para.MoveDirectionToRight != 2) {
            NodeList word_fulls = xmldoc.getElementsByTagName("dynamics");
            for(int i=0;i<word_fulls.getLength();i++) {
                Node word_full = word_fulls.item(i);
                Node first_node = get1stNodeInBlock(word_full);
                // For TypeMelody above 4, a dynamics with _d-end "0" drops the stop direction that
                // ends the same hand and voice exactly at the end of the previous measure.
                if (para.TypeMelody > 4){
                    if (ChechFirstNodeAndMeasureHandMelody(word_full))
                    {
                        Node prev_node = GetPrevNodeAtLastOfMelody("direction");
                        if (prev_node != null){
                            String type = ((Element) prev_node).getAttribute("type");
                            if (type.equals("stop")) {
                                prev_node.getParentNode().removeChild(prev_node);
                            }
                        }
                    }
                }
                if (first_node != null) {
                    // With rm_cress_stop nonzero, a stop direction at the front of the run is
                    // removed instead, and the dynamics stays where it is.
                    if (para.rm_cress_stop == 0) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    } else {
                        String type = ((Element) first_node).getAttribute("type");
                        if (type.equals("stop") && first_node.getNodeName().equals("direction")){
                            first_node.getParentNode().removeChild(first_node);
                        }
                        else {
                            first_node.getParentNode().insertBefore(word_full, first_node);
                        }
                    }
                }
            }
        }

        if (para.expression_word != 0) {
            NodeList word_fulls = xmldoc.getElementsByTagName("word-abbr");
            for(int i=0;i<word_fulls.getLength();i++) {
                Node word_full = word_fulls.item(i);
                Node first_node = get1stNodeInBlock(word_full);
                if (first_node != null) {
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if (para.rm_pedal != 0) {

            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for (int i = 0; i < word_fulls.getLength(); i++) {
                Node word_full = word_fulls.item(i);
                NodeList pedal_starts = ((Element) word_full).getElementsByTagName("pedal-start");
                if (pedal_starts.getLength() > 0) {
                    Node first_node = get1stNodeInBlock(word_full);
                    if (first_node != null) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }

        if (para.expression_word != 0) {
            NodeList word_fulls = xmldoc.getElementsByTagName("word-full");
            for (int i = 0; i < word_fulls.getLength(); i++) {
                Node word_full = word_fulls.item(i);
                Node first_node = get1stNodeInBlock(word_full);
                if (first_node != null) {
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if (para.rm_pedal != 0) {
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for (int i = 0; i < word_fulls.getLength(); i++) {
                Node word_full = word_fulls.item(i);
                NodeList pedal_stops = ((Element) word_full).getElementsByTagName("pedal-stop");
                if (pedal_stops.getLength() > 0) {
                    Node first_node = get1stNodeInBlock(word_full);
                    if (first_node != null) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }

        if (para.MoveDirectionToRight != 2) {
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for (int i = 0; i < word_fulls.getLength(); i++) {
                Node word_full = word_fulls.item(i);
                String type = ((Element) word_full).getAttribute("type");
                if (type.equals("stop")) {
                    Node first_node = get1stNodeInBlock(word_full);
                    if (first_node != null) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }


        // This pass runs only for the value 1. It removes a stop direction whose next element is
        // another direction or a barline.
        if (para.rm_cress_stop == 1) {
            NodeList dires = xmldoc.getElementsByTagName("direction");
            for(int i=0;i<dires.getLength();i++) {
                Node dire = dires.item(i);
                String type = ((Element) dire).getAttribute("type");
                if (type.equals("stop")) {
                    Node next_node = getNextNode(dire);
                    if (next_node != null) {
                        if (next_node.getNodeName().equals("direction") || next_node.getNodeName().equals("barline")){
                            dire.getParentNode().removeChild(dire);
                            // The removal drops dire from the live list, so i is stepped back to
                            // avoid skipping the next direction.
                            i--;
                        }
                    }
                }
            }
        }

    }

    /**
     * Skips at most ten text siblings. More than that, or reaching the end, gives null.
     */
    private Node getNextNode(Node node){
        Node cur_node = node.getNextSibling();
        for(int i=0;i<10;i++){
            if (cur_node==null)
                return null;
            if (!cur_node.getNodeName().equals("#text"))
                return cur_node;
            cur_node = cur_node.getNextSibling();
        }

        return null;
    }

    /**
     * Returns the first node of the run of direction, word, dynamics and pedal siblings just
     * before node, for the caller to insert node in front of it. Null means leave node in place:
     * the previous element is missing, has node's own name, or is outside that set, or the run is
     * longer than ten. Stopping at the same name keeps, for example, two directions in their
     * original order.
     */
    private Node get1stNodeInBlock(Node node){
        Node cur_node = node;
        Node pre_node = null;

        for(int i=0;i<10;i++){
            pre_node = getPreviousNode(cur_node);
            if (pre_node==null) {
                if (i == 0)
                    return null;
                else
                    return cur_node;
            }
            String pre_name = pre_node.getNodeName();
            if (pre_name.equals(node.getNodeName())){
                if (i == 0)
                    return null;
                else
                    return cur_node;
            }
            if (pre_name.equals("direction")==false &&
                    pre_name.equals("word-full")==false &&
                    pre_name.equals("word-abbr")==false &&
                    pre_name.equals("dynamics")==false &&

                    pre_name.equals("pedal-start")==false &&
                    pre_name.equals("pedal-stop")==false &&
                    pre_name.equals("pedal")==false
                    ) {
                if (i == 0)
                    return null;
                else
                    return cur_node;
            }


            cur_node = pre_node;
        }

        return null;
    }

    /**
     * Skips at most ten text siblings. More than that, or reaching the start, gives null.
     */
    private Node getPreviousNode(Node node){
        Node cur_node = node.getPreviousSibling();
        for(int i=0;i<10;i++){
            if (cur_node==null)
                return null;
            if (!cur_node.getNodeName().equals("#text"))
                return cur_node;
            cur_node = cur_node.getPreviousSibling();
        }

        return null;
    }

    /**
     * Replaces every ending in each part with elements named ending plus a number, each with the
     * same _d-start and _d-end. The list is walked backwards so removing an ending does not shift
     * unvisited items of the live list. The new names differ from "ending", so they never enter
     * it.
     */
    private void PostProcessingForEnding(Document xmldoc){
        NodeList parts = xmldoc.getElementsByTagName("part");
        for (int pp=0;pp<parts.getLength();pp++) {
            NodeList endings = ((Element) parts.item(pp)).getElementsByTagName("ending");
            for (int i = endings.getLength()-1; i >= 0; i--) {
                Node ending = endings.item(i);
                //Check if the number string has only a figure (one length)
                String nums = ((Element) ending).getAttribute("number");
                // A one-character number gives one element, and a blank gives ending1.
                if (nums.length() == 1){
                    String s_num = ((Element) ending).getAttribute("number");
                    if (s_num.equals("") || s_num.substring(0, 1).equals(" "))
                        s_num = "1";
                    String s_ending_n = "ending" + s_num;
                    Node ending_n = xmldoc.createElement(s_ending_n);
                    ((Element) ending_n).setAttribute("_d-start", ((Element) ending).getAttribute("_d-start"));
                    ((Element) ending_n).setAttribute("_d-end", ((Element) ending).getAttribute("_d-end"));
                    ending.getParentNode().insertBefore(ending_n, ending);
                }
                else {
                    Node ending_n = null;

                    // Longer numbers are read one character at a time. Each digit gives an
                    // element. A "-" gives the element before it _type-s "-" and adds an ending-
                    // element. Anything else, such as a comma, is skipped. Example: "1,2" gives
                    // ending1 and ending2, and "1-3" gives ending1 with _type-s "-", then ending-
                    // and ending3. Each element goes in before the original, so their order is
                    // kept. An empty number makes no element, and the ending is just removed.
                    for (int ii = 0; ii < nums.length(); ii++) {
                        String num = "";
                        try {
                            num = nums.substring(ii, ii + 1);
                            System.out.println("Ending(1): num(" + ii + ") = " + num + ", ending = " + ending_n);
                            int ten = Integer.parseInt(num); //Check if the number is integer
                            String s_ending_n = "ending" + num;
                            ending_n = xmldoc.createElement(s_ending_n);
                            ((Element) ending_n).setAttribute("_d-start", ((Element) ending).getAttribute("_d-start"));
                            ((Element) ending_n).setAttribute("_d-end", ((Element) ending).getAttribute("_d-end"));
                            ending.getParentNode().insertBefore(ending_n, ending);
                        } catch (NumberFormatException e) {
                            if (num.equals("-")) { //Include "-"
                                ((Element) ending_n).setAttribute("_type-s", num);
                                String s_ending_n = "ending" + num;
                                ending_n = xmldoc.createElement(s_ending_n);
                                ((Element) ending_n).setAttribute("_d-start", ((Element) ending).getAttribute("_d-start"));
                                ((Element) ending_n).setAttribute("_d-end", ((Element) ending).getAttribute("_d-end"));
                                ending.getParentNode().insertBefore(ending_n, ending);
                            }
                        }
                    }
                }
                ending.getParentNode().removeChild(ending);
            }
        }

    }

    /**
     * Gathers grace notes into the note they belong to. Pass one appends a placeholder note with
     * type tmp-note to each melody whose last note or chord holds a grace, so trailing graces also
     * have a note after them. Pass two walks backwards and moves each grace note or chord into a
     * grace-e at the front of the nearest following non-grace note or chord. Inserting at the
     * front while walking backwards keeps the graces in order. Pass three sets slashes and slurs
     * and removes the placeholder.
     */
    public void SaveGraceToNextNote(Document xmldoc){
        NodeList melodies = xmldoc.getElementsByTagName("melody");
        for(int i=0;i<melodies.getLength();i++) {
            Node melody = melodies.item(i);
            NodeList nodes = melody.getChildNodes();
            Node pre_node = null;
            int j = 0;
            for (j = nodes.getLength() - 1; j >= 0; j--) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("#text"))
                    continue;
                if(node_name.equals("note")){
                    pre_node = node;
                    break;
                }
                else if(node_name.equals("chord")){
                    pre_node = node;
                    break;
                }
            }
            if (pre_node==null)
                continue;

            NodeList grs = ((Element)pre_node).getElementsByTagName("grace");
            if (grs.getLength() == 0)
                continue;

            Node tmp_note = xmldoc.createElement("note");
            ((Element)tmp_note).setAttribute("type", "tmp-note");
            melody.appendChild(tmp_note);
        }

        for(int i=0;i<melodies.getLength();i++) {
            Node melody = melodies.item(i);
            NodeList nodes = melody.getChildNodes();
            int n_last = nodes.getLength()-1;
            // Melodies with at most one child node are skipped.
            if (n_last<=0)
                continue;

            //-------------------------------------------------------------------
            //Find the last note/chord node of the melody
            //-------------------------------------------------------------------
            Node pre_node = null;
            int j = 0;
            for (j = nodes.getLength() - 1; j >= 0; j--) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("#text"))
                    continue;
                if(node_name.equals("note")){
                    pre_node = node;
                    break;
                }
                else if(node_name.equals("chord")){
                    pre_node = node;
                    break;
                }
            }
            if (pre_node==null)
                continue;
            //-------------------------------------------------------------------
            //Search the grace chord or note before the node
            //-------------------------------------------------------------------
            for(j=j-1;j>=0;j--){
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("#text"))
                    continue;
                if(node_name.equals("note")==false && node_name.equals("chord")==false)
                    continue;
                NodeList graces = ((Element)node).getElementsByTagName("grace");
                if (graces.getLength() == 0) {
                    pre_node = node;
                    continue;
                }

                NodeList tmp_graces = ((Element)pre_node).getElementsByTagName("grace-e");
                Node tmp_grace = null;
                if (tmp_graces.getLength() == 0){
                    tmp_grace = xmldoc.createElement("grace-e");
                    pre_node.insertBefore(tmp_grace,  pre_node.getFirstChild());
                }
                // The live list already holds a grace-e inserted just above, so item(0) is not
                // null here.
                tmp_grace = tmp_graces.item(0);
                node.getParentNode().removeChild(node);
                tmp_grace.insertBefore(node, tmp_grace.getFirstChild());
            }
        }
        //------------------------------------------
        for(int i=0;i<melodies.getLength();i++) {
            Node melody = melodies.item(i);
            NodeList grace_es = ((Element)melody).getElementsByTagName("grace-e");
            //Reconstruction of "grace" elements to "grace-slash"
            for(int j=0;j<grace_es.getLength();j++){
                Node grace_e = grace_es.item(j);
                NodeList ele_s = grace_e.getChildNodes();
                int num = 0;
                for(int k=0;k<ele_s.getLength();k++){
                    String name = ele_s.item(k).getNodeName();
                    if(name.equals("chord"))
                        num++;
                    if(name.equals("note"))
                        num++;
                }
                // A lone grace keeps its grace element.
                if(num<2)
                    continue;
                NodeList graces = ((Element)grace_e).getElementsByTagName("grace");
                // The list from getElementsByTagName is live, so replacing a grace drops it from
                // the list. k is bumped back and forth and stays at 0, and the loop ends once
                // every grace in this grace-e has become a grace-slash.
                for(int k=0;k<graces.getLength();k--,k++){
                    Node grace = graces.item(k);
                    Node grace_slash =  xmldoc.createElement("grace-slash");
                    grace.getParentNode().insertBefore(grace_slash, grace);
                    grace.getParentNode().removeChild(grace);
                }

                // Only groups larger than slur_reconst get a slur, and parameter must be set
                // before this call. Example: three graces give start, none, stop. Two give start
                // and stop, because the middle loop does not run.
                if (num > parameter.slur_reconst){
                    graces = ((Element)grace_e).getElementsByTagName("grace-slash");
                    ((Element)graces.item(0)).setAttribute("type", "start");
                    int k = 1;
                    for(k=1;k<graces.getLength()-1;k++)
                        ((Element)graces.item(k)).setAttribute("type", "none");
                    ((Element)graces.item(k)).setAttribute("type", "stop");
                }
            }

            //Removed only a tmp-note
            NodeList nodes = melody.getChildNodes();
            int j = 0;
            Node last1 = null;
            Node last2 = null;
            for (j = nodes.getLength() - 1; j >= 0; j--) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("#text"))
                    continue;
                if(node_name.equals("note")==false && node_name.equals("chord")==false)
                    continue;
                // Once the placeholder is found as the last note or chord, the next earlier one is
                // the note the trailing graces follow. If the last one is not a placeholder, the
                // search stops.
                if (last1 !=null){
                    last2 = node;
                    break;
                }
                else{
                    String tmp = ((Element)node).getAttribute("type");
                    if (!tmp.equals("tmp-note"))
                        break;
                    else//type = "tmp-note"
                        last1 = node;
                }
            }

            //last1 has the tmp-node
            // last2 is the node for grace
            if (last1!=null){
                NodeList tmp_grace_es = ((Element)last1).getElementsByTagName("grace-e");
                Node grace_e = tmp_grace_es.item(0);
                if (last2 == null){
                    NodeList ndes = grace_e.getChildNodes();
                    for(int k=0;k<ndes.getLength();k++){
                        Node nd = ndes.item(k);
                        grace_e.getParentNode().insertBefore(nd, grace_e);
                        // Moving nd out of grace_e shrinks ndes, so k is stepped back to read
                        // index 0 again.
                        k--;
                    }
                    last1.getParentNode().removeChild(last1);
                }
                else{
                    // Graces after the final real note are kept as a grace-a at the front of that
                    // note, and the placeholder is dropped.
                    Node grace_a = xmldoc.createElement("grace-a");
                    NodeList ndes = grace_e.getChildNodes();
                    for(int k=0;k<ndes.getLength();k++) {
                        Node nd = ndes.item(k);
                        grace_a.appendChild(nd);
                        // Appending nd to grace_a takes it out of ndes, so k is stepped back to
                        // keep reading index 0.
                        k--;
                    }
                    last2.insertBefore(grace_a, last2.getFirstChild());
                    last1.getParentNode().removeChild(last1);
                }
            }
        }
    }

    /**
     * Undoes SaveGraceToNextNote. Contents of grace-e go back before their owning note, and
     * contents of grace-a go after it. The emptied grace-e elements stay as markers of melodies
     * that must be sorted.
     */
    private void ReconstructGraceToNextNote(Document xmldoc){
        //Move notes/chords held in grace-e
        //              to the position before the node that contains grace-e
        NodeList grace_es = xmldoc.getElementsByTagName("grace-e");
        for(int i=0;i<grace_es.getLength();i++) {
            Node grace_e = grace_es.item(i);
            NodeList nodes = grace_e.getChildNodes();
            for (int j = 0; j < nodes.getLength(); j++) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if(node_name.equals("note")==false && node_name.equals("chord")==false)
                    continue;
                // grace_e's parent is the owning note and that note's parent is the melody, so the
                // grace lands just before the note.
                grace_e.getParentNode().getParentNode().insertBefore(node, grace_e.getParentNode());
                // Moving the node out shrinks the child list, and j-- keeps the index on the next
                // child.
                j--;
            }
        }
        //Move notes/chords held in grace-a
        //to the position after the node that contains grace-a
        //Replace grace-a by grace-e
        NodeList grace_as = xmldoc.getElementsByTagName("grace-a");
        // Same live-list pattern: each pass swaps the grace-a for a grace-e, which removes it from
        // grace_as, so i stays at 0 until none are left.
        for(int i=0;i<grace_as.getLength();i--,i++) {
            Node grace_a = grace_as.item(i);
            NodeList nodes = grace_a.getChildNodes();
            // Taken before moving, so all graces land in order before the same sibling, or at the
            // end of the melody when there is none.
            Node next = grace_a.getParentNode().getNextSibling();
            for (int j = 0; j < nodes.getLength(); j++) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if(node_name.equals("note")==false && node_name.equals("chord")==false)
                    continue;
                if (next!=null){
                    grace_a.getParentNode().getParentNode().insertBefore(node, next);
                    j--;
                }
                else {
                    grace_a.getParentNode().getParentNode().appendChild(node);
                    j--;
                }
            }
            // The emptied grace-a is swapped for a grace-e so that its melody is sorted below as
            // well.
            Node grace_e = xmldoc.createElement("grace-e");
            grace_a.getParentNode().insertBefore(grace_e, grace_a);
            grace_a.getParentNode().removeChild(grace_a);
        }

        //Remove each "grace-e" that is followed by another one,
        //sorting the melody's notes when the next "grace-e" is in another melody
        for(int i=0;i<grace_es.getLength()-1;i++){
            Node grace_e = grace_es.item(i);
            Node next_grace_e = grace_es.item(i+1);
            Node melody = getMelody(grace_e);
            if (melody==null)
                continue;
            Node next_melody = getMelody(next_grace_e);
            if (next_melody==null)
                continue;
            // A melody is sorted when the next marker lies in another melody. Markers in the same
            // melody are just dropped.
            if( !melody.isSameNode(next_melody)) {
                grace_e.getParentNode().removeChild(grace_e);
                i--;
                sortNotesByDuration(melody);
                continue;
            }
            grace_e.getParentNode().removeChild(grace_e);
            i--;
        }
        // The one marker left belongs to the last melody, which the loop above did not sort.
        if (grace_es.getLength() == 0)
            return;
        //Sort the notes of the melody holding the remaining "grace-e"
        Node grace_e = grace_es.item(0);
        Node melody = getMelody(grace_e);
        if (melody == null)
            return;
        sortNotesByDuration(melody);
    }

    /**
     * Checks at most six ancestors, starting at note's parent, and returns null if none of them is
     * a melody.
     */
    private Node getMelody(Node note){
        int num = 6;
        Node cur = note.getParentNode();
        for(int i=0;i<num;i++){
            if (cur == null)
                return null;
            if (cur.getNodeName().equals("melody"))
                return cur;
            cur = cur.getParentNode();
        }

        return null;
    }


    /**
     * Finds, over all parts, the highest measure index that still holds a note, then removes later
     * measures in every part so all parts keep the same count. Index 0 is never tested, so the
     * first measure is always kept.
     */
    public void RemoveMeasureWithoutNotesAndRmDuplicatedKey(Document xmldoc)
    {

        NodeList parts = xmldoc.getElementsByTagName("part");
        int final_measure = 0;
        for(int k=0;k<parts.getLength();k++) {
            NodeList measures = ((Element) parts.item(k)).getElementsByTagName("measure");
            int end = 0;
            for (int i = measures.getLength() - 1; i > 0; i--) {
                Node measure = measures.item(i);
                end = i;
                NodeList notes = ((Element) measure).getElementsByTagName("note");
                if (notes.getLength() != 0)
                    break;
            }

            if (final_measure < end)
                final_measure = end;
        }

        for(int k=0;k<parts.getLength();k++) {
            NodeList measures = ((Element) parts.item(k)).getElementsByTagName("measure");
            // Walks backwards so removals do not shift unvisited indices of the live list.
            for (int i = measures.getLength() - 1; i > final_measure; i--) {
                Node measure = measures.item(i);
                measure.getParentNode().removeChild(measure);
            }
        }


        for(int k=0;k<parts.getLength();k++) {
            NodeList attributes = ((Element) parts.item(k)).getElementsByTagName("attribute");
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                NodeList keys = ((Element) attribute).getElementsByTagName("key");
                if (keys.getLength() != 0) {
                    // Extra keys are removed only when the first key has no number attribute.
                    // Numbered keys are all kept.
                    if (!((Element) keys.item(0)).hasAttribute("number")) {
                        // j stays at 1 and each removal shrinks the live list, so every key after
                        // the first in this attribute is removed and only the first is kept.
                        for (int j = 1; j < keys.getLength(); j++,j--) {
                            Node key = keys.item(j);
                            key.getParentNode().removeChild(key);
                        }
                    }
                }
                NodeList times = ((Element) attribute).getElementsByTagName("time");
                if (times.getLength() != 0) {
                    if (((Element) times.item(0)).hasAttribute("number")) continue;
                    // As with keys, j stays at 1 and every time but the first is removed. A
                    // numbered first time makes continue skip to the next attribute.
                    for (int j = 1; j < times.getLength(); j++,j--) {
                        Node time = times.item(j);
                        time.getParentNode().removeChild(time);
                    }
                }
            }
        }
    }

    /**
     * Checks at most ten previous siblings of any kind and returns the first note or chord among
     * them.
     */
    private Node SearchPrevNode(Node node) {
        Node prev = node;
        for(int k=0;k<10;k++){
            prev = prev.getPreviousSibling();
            if (prev==null)
                return null;
            if (!prev.getNodeName().equals("#text")) {
                if (prev.getNodeName().equals("note"))
                    return prev;
                else if (prev.getNodeName().equals("chord"))
                    return prev;
            }

        }
        return null;
    }


	
	/**
	 * Used by SetInAcordSign(NodeList) and must be set before that runs.
	 */
	
	
	/**
	 * Attaches the pedal and word elements of each measure to neighbouring notes, only for the
	 * kinds enabled in par.
	 */
	private void MoveDynamicAndPedalToNote(Document xmldoc, exec_paramter par ){
		NodeList measureL = xmldoc.getElementsByTagName("measure");
		for (int i=0;i<measureL.getLength();i++) {
			Node measure = measureL.item(i);
            // Pedals are only moved when rm_pedal is nonzero; RmPedalAndWord deletes them when it
            // is zero.
            if (par.rm_pedal != 0 ){					
    			MoveDynamicAndPedalToNoteNext(measure, "pedal-start");
    			MoveDynamicAndPedalToNoteNext(measure, "pedal-stop");
            }
            //word-full,and word-abbr
            if (par.expression_word != 0){				
    			MoveDynamicAndPedalToNoteNext(measure, "word-abbr");
    			MoveDynamicAndPedalToNoteNext(measure, "word-full");
            }
 
		}
	}
	private void MoveDynamicAndPedalToNoteNext(Node node, String n_name)
	{// first attach each element to the following note ("prev"), the rest to the preceding note ("next")
		NodeList dynamicL = ((Element) node).getElementsByTagName(n_name);
		// A moved element stays under the measure, so the live list keeps its length. Elements are
		// attached starting from the last one.
		for (int j=(dynamicL.getLength()-1); j>=0; j--) {
			Node dynamic = dynamicL.item(j);
			Node prev = SearchNextNodeWithoutForwardOrBackup(dynamic);
			// A chord match is not accepted here, so an element next to a chord stays where it is.
			if ((prev != null)&&(prev.getNodeName().equals("note"))){
				dynamic.getParentNode().removeChild(dynamic);
				// Placed as the first child of the following note and marked "prev". The MoveOut
				// methods read this mark to put it back before that note, timed at its _d-start.
				prev.insertBefore(dynamic, prev.getFirstChild());
				((Element) dynamic).setAttribute("move", "prev");
			}
		}

		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			// Elements already placed in a note by the first pass are left alone.
			if(!dynamic.getParentNode().getNodeName().equals("note")){
				Node prev = SearchPrevNodeWithoutForwardOrBackup(dynamic);
				if ((prev != null)&&(prev.getNodeName().equals("note"))){
					dynamic.getParentNode().removeChild(dynamic);
					// Appended to the preceding note and marked "next". The MoveOut methods put it
					// back after that note, timed at its _d-end.
					prev.appendChild(dynamic);
					((Element) dynamic).setAttribute("move", "next");
				}
			}
		}

	}
	private Node SearchPrevNodeWithoutForwardOrBackup (Node node){
		Node prev = node;
		// At most 10 siblings are examined, whitespace text nodes included. A backup or forward
		// between the element and the note ends the search with null.
		for(int k=0;k < 10;k++){
			prev = prev.getPreviousSibling();
			if(prev==null)break;
			if (!prev.getNodeName().equals("#text")){
				if(prev.getNodeName().equals("note")) {
					return prev;
				}
				else if(prev.getNodeName().equals("chord")) {
					return prev;
				}
				else if(prev.getNodeName().equals("backup")){
					return null;
				}
				else if(prev.getNodeName().equals("forward")){
					return null;
				}
			}
		}
		return null;
	}
	private Node SearchNextNodeWithoutForwardOrBackup (Node node){
		Node prev = node;
		for(int k=0;k < 10;k++){
			prev = prev.getNextSibling();
			if(prev==null)break;
			if (!prev.getNodeName().equals("#text")){
				if(prev.getNodeName().equals("note")) {
					return prev;
				}
				else if(prev.getNodeName().equals("chord")) {
					return prev;
				}
				else if(prev.getNodeName().equals("backup")){
					return null;
				}
				else if(prev.getNodeName().equals("forward")){
					return null;
				}
			}
		}
		return null;
	}
	/**
	 * Same two passes as MoveDynamicAndPedalToNoteNext in reverse order, so the preceding note
	 * wins.
	 */
	private void MoveDynamicAndPedalToNoteNext20091104org(Node node, String n_name)
	{// first attach each element to the preceding note ("next"), the rest to the following note ("prev")
		NodeList dynamicL = ((Element) node).getElementsByTagName(n_name);
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			Node prev = SearchPrevNodeWithoutForwardOrBackup(dynamic);
			if ((prev != null)&&(prev.getNodeName().equals("note"))){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
				((Element) dynamic).setAttribute("move", "next");
			}
		}

		for (int j=(dynamicL.getLength()-1); j>=0; j--) {
			Node dynamic = dynamicL.item(j);
			if(!dynamic.getParentNode().getNodeName().equals("note")){
				Node prev = SearchNextNodeWithoutForwardOrBackup(dynamic);
				if ((prev != null)&&(prev.getNodeName().equals("note"))){
					dynamic.getParentNode().removeChild(dynamic);
					prev.insertBefore(dynamic, prev.getFirstChild());
					((Element) dynamic).setAttribute("move", "prev");
				}
			}
		}

	}
	
	/**
	 * Prefers the following note and falls back to the preceding one; nothing is marked with move.
	 */
	private void MoveDynamicAndPedalToNoteNext_Org(Node node, String n_name)
	{
		NodeList dynamicL = ((Element) node).getElementsByTagName(n_name);
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			Node prev = SearchNextNode(dynamic);
			boolean next = true;
			if (prev == null) {
				prev = SearchPrevNode(dynamic);
				next = false;
			}
			if ((prev != null)&&(prev.getNodeName().equals("note"))){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
				if (!next) {
					j--;
				}
			}			
		}
	}
	
	/**
	 * Prefers the preceding note and falls back to the following one.
	 */
	private void MoveDynamicAndPedalToNote(Node node, String n_name)
	{
		NodeList dynamicL = ((Element) node).getElementsByTagName(n_name);
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			Node prev = SearchPrevNode(dynamic);
			if (prev == null) {
				prev = SearchNextNode(dynamic);
			}
			if ((prev != null)&&(prev.getNodeName().equals("note"))){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
			}		
		}
	}
	/**
	 * Like SearchNextNodeWithoutForwardOrBackup, but backup and forward do not stop it; it is
	 * still limited to 10 siblings.
	 */
	private Node SearchNextNode(Node node){
		Node prev = node;
		for(int k=0;k < 10;k++){
			prev = prev.getNextSibling();
			if(prev==null)return null;
			if (!prev.getNodeName().equals("#text")){
				if(prev.getNodeName().equals("note")) {
					return prev;
				}
				else if(prev.getNodeName().equals("chord")) {
					return prev;
				}
			}
		}
		return null;
	}


	/**
	 * Deletes pedals when rm_pedal is 0 and words when expression_word is 0.
	 */
	private void RmPedalAndWord(Document xmldoc, exec_paramter par ){
		NodeList measureL = xmldoc.getElementsByTagName("measure");
		for (int i=0;i<measureL.getLength();i++) {

			Node measure = measureL.item(i);
			if(par.rm_pedal == 0)
			{
				NodeList pedalL = ((Element) measure).getElementsByTagName("pedal-start");
				// j--, j++ leaves j at 0, so item 0 is always taken. Each removal shrinks the live
				// list until it is empty.
				for (int j=0; j<pedalL.getLength(); j--, j++) {
					Node pedal = pedalL.item(j);
					pedal.getParentNode().removeChild(pedal);
				}		
				pedalL = ((Element) measure).getElementsByTagName("pedal-stop");
				for (int j=0; j<pedalL.getLength(); j--, j++) {
					Node pedal = pedalL.item(j);
					pedal.getParentNode().removeChild(pedal);
				}
			}
			if(par.expression_word == 0)
			{
				NodeList wordL = ((Element) measure).getElementsByTagName("word-full");
				for (int j=0; j<wordL.getLength(); j--, j++) {
					Node word = wordL.item(j);
					word.getParentNode().removeChild(word);
				}		
				wordL = ((Element) measure).getElementsByTagName("word-abbr");
				for (int j=0; j<wordL.getLength(); j--, j++) {
					Node word = wordL.item(j);
					word.getParentNode().removeChild(word);
				}
			}
		}
	}
	
	
	
	private void MoveOutPedalAndWordFromDirection(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int p=0; p<parts.getLength();p++) {
			NodeList measures = ((Element) parts.item(p)).getElementsByTagName("measure");
			for (int i=0;i<measures.getLength();i++) {
				Node measure = measures.item(i);
				NodeList directs = ((Element) measure).getElementsByTagName("direction");	
				for (int d=0; d<directs.getLength(); d++) {
					Node direct = directs.item(d);
					// Only directions whose ThirdPoint is exactly "false" are unpacked; a
					// direction without the attribute is kept.
					if(!((Element) direct ).getAttribute("ThirdPoint").equals("false"))continue;
					NodeList words = ((Element)direct).getElementsByTagName("word-full");
					if(words.getLength() != 0){
						((Element) words.item(0)).setAttribute("s66", "first");
						((Element) words.item(words.getLength()-1)).setAttribute("e66", "last");
					}					
					NodeList nodes = direct.getChildNodes();
					
					// the child list is live, so the first child is always taken next
					for (int n=0; n<nodes.getLength(); n--, n++) {
						Node node = nodes.item(n);
						direct.removeChild(node);
						// Each child is placed before the direction in turn, so the children keep
						// their order.
						direct.getParentNode().insertBefore(node, direct);
					}
					direct.getParentNode().removeChild(direct);
					
					// the removed direction drops out of the live list
					d--;
				}
			}

		}
	}
	private void MoveOutDynamicAndPedalFromNote(Document xmldoc, exec_paramter par ){
		NodeList measureL = xmldoc.getElementsByTagName("measure");
		for (int i=0;i<measureL.getLength();i++) {
			Node measure = measureL.item(i);
	
		    //word-full,and word-abbr
			if(par.expression_word != 0 )
			{
				// Each call inserts its "prev" directions directly before the note, so before one
				// note they end up in call order: word-full, pedal-start, word-abbr. pedal-start
				// is handled whatever rm_pedal is.
				MoveOutDynamicAndPedalFromNote(xmldoc, measure, "word-full");
			}
			MoveOutDynamicAndPedalFromNote(xmldoc, measure, "pedal-start");
			if(par.expression_word != 0 )
			{
				MoveOutDynamicAndPedalFromNote(xmldoc, measure, "word-abbr");
			
			}
			MoveOutPedalStopFromNoteToNextNote(xmldoc, measure, "pedal-stop");
		}
	}
	

	private void MoveOutPedalStopFromNoteToNextNote(Document xmldoc, Node measure, String nodename){
		NodeList dynamicL = ((Element) measure).getElementsByTagName(nodename);
		int num = dynamicL.getLength();
		if(num < 1)return; 
		String sequence = "";

		Node direct = null;
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			if(((Element) dynamic).getAttribute("move").equals("prev")) {
				
				Node note = dynamic.getParentNode();
				// When the note sits inside a chord, timing and placement come from the chord.
				if(note.getParentNode().getNodeName().equals("chord")) note = note.getParentNode();
				((Element) dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
				((Element) dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));
				// Consecutive elements on notes with the same sequence share one direction, and a
				// different sequence value opens a new one.
				if (!((Element)note).getAttribute("sequence").equals(sequence)){
					sequence = ((Element)note).getAttribute("sequence");
					direct = xmldoc.createElement("direction");
					((Element) direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
					((Element) direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));
					((Element) direct).setAttribute("ThirdPoint", "false");
					Node next = note.getNextSibling();
					// The direction goes after the note, or before it when the note is the last
					// child.
					if(next != null)next.getParentNode().insertBefore(direct, next);
					else note.getParentNode().insertBefore(direct, note);
				}
				direct.appendChild(dynamic);
			}
		}
		// Reset so the backward pass groups independently of the forward pass.
		sequence = "";

		// Walking backwards and prepending with insertBefore keeps document order inside the
		// direction. For elements a, b on one note, b goes in first and then a is put in front of
		// it.
		for (int j=dynamicL.getLength()-1; j>=0; j--) {
			Node dynamic = dynamicL.item(j);
			if(((Element) dynamic).getAttribute("move").equals("next")){
				
				Node note = dynamic.getParentNode();
				if(note.getNodeName().equals("note")){//rest ignore
					if(note.getParentNode().getNodeName().equals("chord"))note = note.getParentNode();
					((Element) dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));
					((Element) dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));


					if (!((Element)note).getAttribute("sequence").equals(sequence)){
						sequence = ((Element)note).getAttribute("sequence");
						direct = xmldoc.createElement("direction");
						((Element) direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));
						((Element) direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
						((Element) direct).setAttribute("ThirdPoint", "false");
						
							// This puts the direction in the tree, and the following insertBefore
							// or appendChild moves it, since DOM insertion relocates a node that
							// already has a parent.
							note.getParentNode().insertBefore(direct, note);
							// then move the direction before the next note, or to the end
							Node Pre_note = note.getNextSibling();
							if(Pre_note != null){
								Node Pre_note2 = SearchNextNodeWithoutForwardOrBackup(Pre_note);
								if(Pre_note2 != null){
								   note.getParentNode().insertBefore(direct, Pre_note2);
								}
								else{
									note.getParentNode().appendChild(direct);
								}
							}
							else {
								note.getParentNode().appendChild(direct);
							}
						}
	
					direct.insertBefore(dynamic, direct.getFirstChild());
				}
			}
		}
	}

	private void MoveOutDynamicAndPedalFromNote(Document xmldoc,Node measure, String nodename ){
		NodeList dynamicL = ((Element) measure).getElementsByTagName(nodename);
		int num = dynamicL.getLength();
		if(num < 1)return; 
		String sequence = "";
		Node direct = null;
		for (int j=0; j<dynamicL.getLength(); j++) {
			Node dynamic = dynamicL.item(j);
			if(((Element) dynamic).getAttribute("move").equals("prev")) {
				
				Node note = dynamic.getParentNode();
				if(note.getParentNode().getNodeName().equals("chord"))note = note.getParentNode();
				((Element) dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
				((Element) dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));
				if (!((Element)note).getAttribute("sequence").equals(sequence)){
					sequence = ((Element)note).getAttribute("sequence");
					direct = xmldoc.createElement("direction");
					((Element) direct).setAttribute("ThirdPoint", "false");
					((Element) direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
					((Element) direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));
					note.getParentNode().insertBefore(direct, note);
				}
				direct.appendChild(dynamic);
			}
		}
		sequence = "";
		for (int j=dynamicL.getLength()-1; j>=0; j--) {
			Node dynamic = dynamicL.item(j);
			if(((Element) dynamic).getAttribute("move").equals("next")){
				
				Node note = dynamic.getParentNode();
				if(note.getNodeName().equals("note")){//rest ignore
					if(note.getParentNode().getNodeName().equals("chord"))note = note.getParentNode();
					((Element) dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));
					((Element) dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
					if (!((Element)note).getAttribute("sequence").equals(sequence)){
						sequence = ((Element)note).getAttribute("sequence");
						direct = xmldoc.createElement("direction");
						((Element) direct).setAttribute("ThirdPoint", "false");
						((Element) direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));
						((Element) direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
						
							// After the second insertion the direction sits directly after the
							// note, or last in its parent.
							note.getParentNode().insertBefore(direct, note);
							
							Node Pre_note = note.getNextSibling();
							if(Pre_note != null)note.getParentNode().insertBefore(direct, Pre_note);
							else note.getParentNode().appendChild(direct);
					}
	
					direct.insertBefore(dynamic, direct.getFirstChild());
				}
			}
		}
	}
	
	// moves every attribute after the first into the right and left hands of its measure,
	// then drops child elements whose number belongs to the other hand
	public void MoveAttributeToHands(Document xmldoc){
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for (int i0=0; i0<PartsList.getLength(); i0++) {
			Node part = PartsList.item(i0);
			NodeList AttributeList = ((Element) part).getElementsByTagName("attribute");
			// Starting at 1 leaves the part's first attribute in place.
			for (int i=1; i<AttributeList.getLength(); i++) {
				Node att = AttributeList.item(i);
				Node measure = att.getParentNode();
				// The attribute's parent is taken to be the measure. That measure must hold a
				// righthand and a lefthand, since item(0) on an empty list gives null.
				measure.removeChild(att);
				if(!att.hasChildNodes()){
					// An empty attribute is dropped; removal shrinks the part's live list, so the
					// same index is read again.
					i--;
				}
				else{
					NodeList rights = ((Element) measure).getElementsByTagName("righthand");
					Node right = rights.item(0);
					NodeList lefts = ((Element) measure).getElementsByTagName("lefthand");
					Node left = lefts.item(0);
					if(!((Element) right).getAttribute("type").equals("dummy")){
						right.insertBefore(att, right.getFirstChild());
						if(!((Element) left).getAttribute("type").equals("dummy")){
							Node att2 = att.cloneNode(true);
							left.insertBefore(att2, left.getFirstChild());
							// The moved attribute and its left-hand copy both re-enter the live
							// list under this measure, and i++ steps over the copy so it is not
							// handled again.
							i++;
						}
					}
					else if(!((Element) left).getAttribute("type").equals("dummy")){
						left.insertBefore(att, left.getFirstChild());
					}
				}
			}
			// Second pass over the same live list, which now holds the moved attributes and their
			// copies.
			for (int i=1; i<AttributeList.getLength(); i++) {
				Node att = AttributeList.item(i);
				String hand_num = "0";
				String hd = att.getParentNode().getNodeName();
				// The right hand keeps children numbered "1" and the left hand "2"; any other
				// parent gives "0". Children without a number attribute are always kept.
				if(hd.equals("righthand"))hand_num = "1";
				if(hd.equals("lefthand"))hand_num = "2";
				NodeList key_times = att.getChildNodes();
				for (int j=0; j<key_times.getLength(); j++) {
					Node key = key_times.item(j);
					if(!key.getNodeName().equals("#text") && ((Element) key).hasAttribute("number")
							&& !((Element) key).getAttribute("number").equals(hand_num)){
						key.getParentNode().removeChild(key);
						// The child list is live, so the index is stepped back after a removal.
						j--;
					}
				}
			}
		}
	}

    private void SetInAcordSign(NodeList hands){
	
		for (int i=0; i<hands.getLength(); i++) {
			Node hd = hands.item(i);
			NodeList measure_list = ((Element)hd).getElementsByTagName("melody");
	        // Every melody after the first in a hand gets a buwake element just before it.
	        for(int kk = 1; kk < measure_list.getLength(); kk++){
		    	Node c_element = measure_list.item(kk);
		    	// Uses the xmldoc field, not a parameter. It must be the document that owns the
		    	// hands, or DOM insertion rejects the new element.
		    	Node buwake = xmldoc.createElement("buwake");
		    	(c_element.getParentNode()).insertBefore(buwake, c_element);
	        }
		}
	
		
	}
	private void SetInAcordSign(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp=0; pp<parts.getLength();pp++) {
			
			NodeList righthands = ((Element) parts.item(pp)).getElementsByTagName("righthand");
	        SetInAcordSign(righthands);		
			NodeList lefthands = ((Element) parts.item(pp)).getElementsByTagName("lefthand");
	        SetInAcordSign(lefthands);
		}
		
    }
	// ***********************************************************
	// 例外的XMLデータの補完処理
	// 混成和音データの補完，複合タイ
	private void PostProcessingOfExceptionElements(Document xmldoc){
		xmldoc.createElement("nullnode");
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp=0; pp<parts.getLength();pp++) {
			
            // sfz要素をnoteから取り出し，noteの手前に置く
			
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
	        for(int mm = 0; mm < measures.getLength(); mm++){
				NodeList sfz_list = ((Element) measures.item(mm)).getElementsByTagName("sfz");
	            for(int i = 0; i < sfz_list.getLength(); i++){
			    	Node sfz = sfz_list.item(i);
			    	Node note = sfz.getParentNode();
			    	// An sfz already inside dynamics stays put.
			    	if(note.getNodeName().equals("dynamics"))continue;
					// An sfz that already has _d-start is skipped. Otherwise it takes the note's
					// _d-start and _d-end before being moved in front of the note.
					if(((Element)sfz).hasAttribute("_d-start"))continue;

			    	((Element)sfz).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
                    ((Element)sfz).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
			    	Node rmed_sfz = note.removeChild(sfz);
			    	(note.getParentNode()).insertBefore(rmed_sfz, note);
			    	if(note.getNodeName().equals("dynamics")){
			    		if(!note.hasChildNodes()){
			    			(note.getParentNode()).removeChild(note);
			    		}
			    	}

	            }

				for(int h = 0; h < 2; h++ ){
					// 混成和音の補完のための処理
					String s_hand = "righthand";
					if(h == 1)s_hand = "lefthand";
		            NodeList hand_list = ((Element) measures.item(mm)).getElementsByTagName(s_hand);
		            for(int i = 0; i < hand_list.getLength(); i++){
				    	Node hd = hand_list.item(i);
				    	NodeList melodies = ((Element)hd).getElementsByTagName("melody");
						
						// Ties are only compared across melodies when the hand has more than one.
						if(melodies.getLength() > 1){
				            for(int j = 0; j < melodies.getLength(); j++){
				            	Node melody = melodies.item(j);
				            	NodeList tie_s = ((Element)melody).getElementsByTagName("tie");
				                for(int k = 0; k < tie_s.getLength(); k++){
				                	Node tie = tie_s.item(k);
				                	Node note1 = tie.getParentNode();
				                	// A tie for which CompareNextNoteOfPitch holds on its own note
				                	// is left alone. A partner note2 in another melody must
				                	// satisfy it instead.
				                	if(CompareNextNoteOfPitch(note1))continue;
				                	String mdur_max = GetMeasureDuration(tie);
				                	if(mdur_max.equals(GetNoteEndDuration(tie)))continue;//for last note
				                	for(int m = 0; m < melodies.getLength(); m++){
										if(j == m)continue;
										Node melody2 = melodies.item(m);
										Node note2 = SearchSameNoteInMeasure(melody2, note1);
										if(note2 == null) continue;
				                		if(!CompareNextNoteOfPitch(note2))continue;
                                        MoveTie(note1,note2);
				                	}
						        }
				            }
					    }
		            }
	            }
	            
			
	        }
		}
		
    }


/**
 * Rewrites a parsed score DOM: numbers melody children, moves sfz marks into notes, turns wedges
 * into named elements, and gathers directions and barlines per measure into time order before
 * passing them to a hand.
 */

	/**
	 * Returns the _dur of the first measure_duration under the enclosing measure. The search
	 * starts at the parent and climbs at most 10 levels, so the node itself is never tested.
	 */
	private String GetMeasureDuration(Node node) {
		int max_depth = 10;
		Node cnode = node.getParentNode();

		for (int i = 0; (i < max_depth) && (!(cnode.getNodeName().equals("measure"))); i++, cnode = cnode.getParentNode()) {
		}

		NodeList durations = ((Element) cnode).getElementsByTagName("measure_duration");

		return ((Element) durations.item(0)).getAttribute("_dur");
	}

	/**
	 * Returns the end time of the note at node, its parent or its grandparent. The note's own
	 * _d-end wins, then an enclosing chord's. Null when no note is found or neither attribute is
	 * set; getAttribute gives "" for an absent attribute.
	 */
	private String GetNoteEndDuration(Node node) {
		String edur;
		int max_depth = 3;
		Node cnode = node;
		int i = 0;

		for (; (i < max_depth) && (!(cnode.getNodeName().equals("note"))); i++, cnode = cnode.getParentNode());

		if(i==max_depth){
			return null;
		}
		
		edur = ((Element)cnode).getAttribute("_d-end");
		if (! edur.equals("")) { 
			return edur;
		}

		cnode = cnode.getParentNode();	
		if (cnode.getNodeName().equals("chord")) {
			edur = ((Element)cnode).getAttribute("_d-end");
			if (! edur.equals("")) {
				return edur;
			}
		}

		return null;
	}

	/**
	 * Precondition: note1 holds a tie. The first tie moves before note2's first staff, or goes
	 * last when note2 has no staff.
	 */
	private void MoveTie(Node note1, Node note2) {
		Node tie = ((Element) note1).getElementsByTagName("tie").item(0);
		Node staff = ((Element) note2).getElementsByTagName("staff").item(0);
		Node rmed_tie = tie.getParentNode().removeChild(tie);

		if(staff != null){
			staff.getParentNode().insertBefore(rmed_tie, staff);
		}
		else{
			note2.appendChild(rmed_tie);
		}
	}

	/**
	 * Finds a pitched note that is not a rest, with the same step, octave and _d-start string as
	 * org_note. org_note needs step and octave even when unpitched, because they are read before
	 * that check.
	 */
	private Node SearchSameNoteInMeasure(Node measure, Node org_note) {
		String org_step = ((Element) org_note).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		String org_octave = ((Element) org_note).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
		if( ((Element) org_note).getElementsByTagName("unpitched").getLength() != 0 ){
			return null;
		}
		int org_dstart = 0;
		String org_DStart = ((Element) org_note).getAttribute("_d-start");
		// A chord member takes its start from the chord for the cut-off below.
		if(! org_note.getParentNode().getNodeName().equals("chord")){
			org_dstart = Integer.parseInt(org_DStart);
		}
		else{
			org_dstart = Integer.parseInt(((Element)org_note.getParentNode()).getAttribute("_d-start"));
		}

		NodeList notes = ((Element) measure).getElementsByTagName("note");
		for(int i=0; i< notes.getLength(); i++){
			Node note = notes.item(i);

			int dstart = 0;
			String DS = ((Element) note).getAttribute("_d-start");
			if(!DS.equals("")){
				dstart = Integer.parseInt(DS);
			}
			else{
				DS = ((Element) note.getParentNode()).getAttribute("_d-start");
				// A note with no start on itself or its parent is skipped, not parsed.
				if(DS.equals("")) continue;
				dstart = Integer.parseInt(DS);
			}

			// The scan runs in document order, so this assumes starts never decrease within the
			// measure. The first later-starting note ends the search.
			if(dstart > org_dstart){
				return null;
			}

			NodeList rests = ((Element) note).getElementsByTagName("rest");
			if(rests.getLength()!=0){
				continue;
			}

			NodeList types = ((Element) note).getElementsByTagName("type");
			if(types.getLength()==0){
				continue;
			}

			NodeList N_steps = ((Element) note).getElementsByTagName("step");
			NodeList N_octave = ((Element) note).getElementsByTagName("octave");

			// The start test compares the note's own attribute strings, not the parsed values used
			// for the cut-off.
			if(N_steps.item(0).getFirstChild().getNodeValue().equals(org_step) &&
					N_octave.item(0).getFirstChild().getNodeValue().equals(org_octave) &&
					((Element)note).getAttribute("_d-start").equals(org_DStart) &&
					((Element)note).getElementsByTagName("unpitched").getLength()==0)
			{
				Node parto_item = measure.getParentNode().getParentNode();
				Node score_item = measure.getParentNode().getParentNode().getParentNode();

				return note;
			}
		}
		return null;
	}

	/**
	 * True when note2, or any note in chord note2, has note1's step and octave and its _d-start
	 * string equals note1's _d-end, so it begins exactly where note1 ends. A note without step,
	 * such as a rest, never matches, and any other node name gives false.
	 */
	private boolean CompareNotesOfPitch(Node note1, Node note2) {
		String step1 = ((Element) note1).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		String octave1 = ((Element) note1).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
		String Dend = ((Element) note1).getAttribute("_d-end");

		if (note2.getNodeName().equals("note")) {
			NodeList step2_list = ((Element) note2).getElementsByTagName("step");
			if (step2_list.getLength() == 0) {
				return false;
			} else {
				String step2 = step2_list.item(0).getFirstChild().getNodeValue();
				String octave2 = ((Element) note2).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
				String Dstart = ((Element) note2).getAttribute("_d-start");

				if (!(step1.equals(step2))) {
					return false;
				}
				if (!(octave1.equals(octave2))) {
					return false;
				}
				if (!(Dend.equals(Dstart))) {
					return false;
				}
				return true;
			}
		}

		else if (note2.getNodeName().equals("chord")) {
			NodeList notes_in_chord = ((Element) note2).getElementsByTagName("note");

			for (int i = 0; i < notes_in_chord.getLength(); i++) {
				Node note = notes_in_chord.item(i);
				if (CompareNotesOfPitch(note1, note)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Only the first note or chord among the next 10 siblings decides the result. Text and other
	 * siblings in between are passed over, and finding none gives false.
	 */
	private boolean CompareNextNoteOfPitch(Node note) {
		Node cur_element = note;

		for (int i = 0; i < 10; i++) {
			cur_element = cur_element.getNextSibling();
			if (cur_element == null) {
				return false;
			}

			if (cur_element.getNodeName().equals("note")) {
				return CompareNotesOfPitch(note, cur_element);
			}
			if (cur_element.getNodeName().equals("chord")) {
				return CompareNotesOfPitch(note, cur_element);
			}
		}

		return false;
	}

	/**
	 * Sets a sequence attribute on every non-text child of each melody. Numbering restarts at 5
	 * per measure, steps by 5 and runs on across melodies. For melodies of 3 and 2 elements: 5,
	 * 10, 15, then 20, 25. The revised alignment adds sequence+1 to its key, so these numbers
	 * order elements that share a start.
	 */
	public void AssingNumberForElementsInMelody(Document xmldoc){
		NodeList melody_list,measure_list,element_list;
		Node melody,element;
		int num;
		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp < parts.getLength(); pp++){
			measure_list = ((Element)(parts.item(pp))).getElementsByTagName("measure");

			for(int h=0; h < measure_list.getLength(); h++){
				num = 5;

				melody_list = ((Element)(measure_list.item(h))).getElementsByTagName("melody");
				// tmp-melody is used only when the measure has no melody.
				if(melody_list.getLength()==0){
					melody_list = ((Element)(measure_list.item(h))).getElementsByTagName("tmp-melody");
				}
				for(int i=0;i<melody_list.getLength();i++){
					melody = melody_list.item(i);

					element_list = melody.getChildNodes();
					for(int j=0; j<element_list.getLength(); j++){
						element = element_list.item(j);
						if(!element.getNodeName().equals("#text")){
							((Element) element).setAttribute( "sequence", Integer.toString(num)  );
							num = num + 5;
						}
					}
				}
			}
		}
	}	

	public void PreProcessingOfExceptionElements(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");

		/** Move <sfz> into the following note or chord */
		NodeList sfz_list = xmldoc.getElementsByTagName("sfz");
		for(int i=0; i<sfz_list.getLength(); i++){
			Node sfz = sfz_list.item(i);
			Node search_note = sfz;

			// An sfz with no note or chord among its next 20 siblings stays where it is.
			for(int j=0; j<20; j++){
				search_note = search_note.getNextSibling();
				if( search_note == null ){ break; }
				if(search_note.getNodeName().equals("note") || 
						search_note.getNodeName().equals("chord")){
					Node rmed_sfz = sfz.getParentNode().removeChild(sfz);
					// The moved sfz stays in the document, so the live sfz_list keeps its length.
					search_note.insertBefore(rmed_sfz, search_note.getFirstChild());
					break;
				}
			}
		}
	}


	/**
	 * directype holds the last opened kind and is reset per part, so each stop takes the kind of
	 * the most recent start before it in that part.
	 */
	private void PostProcessingForDrection(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp<parts.getLength(); pp++){
			NodeList direct_list = ((Element)(parts.item(pp))).getElementsByTagName("direction");

			String directype = new String();
			int directnum = 0; 
			for (int kk = 0; kk < direct_list.getLength(); kk++) {
				Node direct = direct_list.item(kk);

				if(direct.getFirstChild() == null) continue;

				if("crescendo".equals(direct.getFirstChild().getNodeValue()) ||
						"diminuendo".equals(direct.getFirstChild().getNodeValue())){
					directype = direct.getFirstChild().getNodeValue();
				}

				if("stop".equals(direct.getFirstChild().getNodeValue())){
					if(directype.equals("crescendo")){
						((Element)direct).setAttribute("type","stop");
						Node crestop = xmldoc.createElement("crescendo-stop");
						direct.replaceChild(crestop, direct.getFirstChild());
					}
					else if(directype.equals("diminuendo")){
						((Element)direct).setAttribute("type","stop");
						Node dimstop = xmldoc.createElement("diminuendo-stop");
						direct.replaceChild(dimstop, direct.getFirstChild());
					}
				}

				if(direct.getNodeName().equals("direction")){
					NodeList wedges = ((Element)direct).getElementsByTagName("wedge");
					Node node;

					if(wedges.getLength() == 0) continue;

					Node wedge = wedges.item(0);
					String type = ((Element)wedge).getAttribute("type");
					// The wedge type becomes an element name, so it must be a valid XML name.
					// createElement throws a DOMException otherwise, including for an empty type.
					if( !type.equals("stop")){
						directype = type;
						node = xmldoc.createElement(directype);
					}
					else{
						// A stop with no earlier start in the part becomes unknown-stop.
						if(directype.equals(""))directype="unknown";
						node = xmldoc.createElement(directype + "-stop");
						((Element)direct).setAttribute("type","stop");
					}
					wedge.getParentNode().insertBefore(node,wedge);
					wedge.getParentNode().removeChild(wedge);
				}
			}

		}
	}

	/**
	 * Per measure, collects elements from both hands, sorts them by a timing key and passes them
	 * to each non-dummy hand. The right hand gets deep copies of the endings, the left hand the
	 * originals.
	 */
	private void alignDirectionAndEtc(Document xmldoc){
		int i, i1, j, k;
		int min, aj;
		NodeList measure_list, element_list;
		Node measure, old, right, left, min_n, aj_n;
		Node nullnode = xmldoc.createElement("nullnode");

		measure_list = xmldoc.getElementsByTagName("measure");

		for (i = 0; i < measure_list.getLength(); i++) {
			measure = measure_list.item(i);
			Node tmp_elements = xmldoc.createElement("tmp-elements");

			right = selectCNode(measure, "righthand", nullnode);

			if (right != nullnode) {
				getDirEtcFromHand(tmp_elements, right);
			}
			left = selectCNode(measure, "lefthand", nullnode);
			if (left != nullnode) {
				getDirEtcFromHand(tmp_elements, left);
			}

			NodeList endings = ((Element)tmp_elements).getElementsByTagName("ending");
			Node r_endings = null;
			Node l_endings = null;
			if(endings.getLength()!=0){
				r_endings = xmldoc.createElement("r-endings");
				l_endings = xmldoc.createElement("l-endings");
				// j stays 0: appending to l_endings moves the ending out of tmp_elements, so the
				// live list shrinks and item(0) is the next one. The loop ends when none are left.
				for(j=0; j<endings.getLength(); j--,j++){
					Node ending = endings.item(j);
					r_endings.appendChild(ending.cloneNode(true));
					l_endings.appendChild(ending);
				}
			}

			/* Aligning elements */
			element_list = tmp_elements.getChildNodes();
			for (i1 = 0; i1 < element_list.getLength() - 1; i1++) {
				min_n = element_list.item(i1);
				min = Integer.parseInt(((Element) min_n).getAttribute("_d-start"));
				// Key: _d-start*10, minus 2 for a barline whose _d-end is "0", plus 2 for other
				// barlines, minus 1 when the first child's text is "stop". For start 3: opening
				// barline 28, stop 29, others 30, closing barline 32. Equal keys keep their order,
				// since only a smaller key changes k.
				min = min *10;

				if(min_n.getNodeName().equals("barline")){
					if( ((Element) min_n).getAttribute("_d-end").equals("0") ){
						min = min - 2;
					}
					else{
						min = min + 2;
					}
				}

				Node min_stop = min_n.getFirstChild();
				if(min_stop != null){
					String min_st = min_stop.getNodeValue();
					if ( min_st != null && min_st.length() != 0){
						if( min_st.equals("stop") ){
							min = min - 1;
						}
					}
				}

				k = i1;
				for (j = i1 + 1; j < element_list.getLength(); j++) {
					aj_n = element_list.item(j);
					aj = Integer.parseInt(((Element) aj_n).getAttribute("_d-start"));
					aj = aj * 10;
					if(aj_n.getNodeName().equals("barline")){
						if( ((Element) aj_n).getAttribute("_d-end").equals("0") ){
							aj = aj - 2;
						}
						else{
							aj = aj + 2;
						}
					}
					Node aj_stop = aj_n.getFirstChild();
					if(aj_stop != null){
						String aj_st = aj_stop.getNodeValue();
						if( aj_st != null && aj_st.length() != 0){
							if( aj_st.equals("stop") ){
								aj = aj - 1;
							}
						}
					}

					if(aj < min){
						min = aj;
						k = j;
					}
				}

				if(i1!=k){
					// Swap. Item i1 takes item k's slot, and the detached minimum goes in at i1,
					// so [A,B,C] with C smallest becomes [C,B,A].
					old = tmp_elements.replaceChild(element_list.item(i1), element_list.item(k));
					tmp_elements.insertBefore(old, element_list.item(i1));
				}
			}
			/* End of aligning elements */

			if (right != null && !((Element) right).getAttribute("type").equals("dummy")) {
				alignToHand(right, tmp_elements);
				if(r_endings!=null) alignToHand(right,r_endings);
			}
			if (left != null && !((Element) left).getAttribute("type").equals("dummy")) {
				alignToHand(left, tmp_elements);
				// r_endings and l_endings are always created together, so this test covers
				// l_endings too.
				if(r_endings!=null) alignToHand(left, l_endings);
			}

		}
	}

	/**
	 * Barlines and endings are moved into tmp-barlines before sorting. The right hand's elements
	 * are sorted and aligned first, then the left hand's are gathered into the same tmp_elements
	 * and sorted again.
	 */
	private void alignDirectionAndEtc_SeparateRevised(Document xmldoc, exec_paramter pa){
		int i,i1,j,k;
		int min,aj;
		NodeList measure_list, element_list, bar_list, ending_list;

		Node measure,old,right,left,min_n,aj_n;
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp<parts.getLength(); pp++){
			measure_list = ((Element)(parts.item(pp))).getElementsByTagName("measure");

			for(i=0; i<measure_list.getLength(); i++){
				measure = measure_list.item(i);
				int jj;

				Node barlines = xmldoc.createElement("tmp-barlines");
				Node tmp_elements = xmldoc.createElement("tmp-elements");
				right = selectCNode(measure,"righthand",nullnode);

				if(right != nullnode){
					getDirEtcFromHandWithStaff(tmp_elements,right,"1");

					int num=0;

					NodeList right_list = tmp_elements.getChildNodes();
					bar_list = ((Element) tmp_elements).getElementsByTagName("barline");
					if(bar_list.getLength() != 0){
						for(jj=0; jj < bar_list.getLength(); jj++){
							/* Erase barline from tmp-elements */
							Node bar = bar_list.item(jj);
							bar.getParentNode().removeChild(bar);
							// The list is live; the removal shifts the next barline into index jj.
							jj--;
							/* Append barline to tmp-barlines */
							barlines.appendChild(bar);
						}
					}
					ending_list = ((Element)tmp_elements).getElementsByTagName("ending");
					if(ending_list.getLength() != 0){
						for(jj=0; jj < ending_list.getLength(); jj++){
							Node ending = ending_list.item(jj);
							ending.getParentNode().removeChild(ending);
							jj--;
							barlines.appendChild(ending);
						}
					}
				}

				/* Align elements of the right hand */
				element_list = tmp_elements.getChildNodes();
				for(i1=0; i1<element_list.getLength()-1; i1++){
					min_n = element_list.item(i1);
					min = Integer.parseInt(((Element)min_n).getAttribute("_d-start"));
					// Key: _d-start*500+500, plus sequence+1 when set; barlines with _d-end "0"
					// get -200, other barlines +200. Start 2 with sequence 15 gives 1516, and
					// barlines at that start give 1300 and 1700. A closing barline follows
					// same-start elements only while their sequence+1 stays below 200.
					min = min*500 + 500;
					String Snum_min = ((Element) min_n).getAttribute("sequence");
					if (!Snum_min.equals("")) {
						min = min + Integer.parseInt(Snum_min) + 1;
					}

					if(min_n.getNodeName().equals("barline")){
						if( ((Element)min_n).getAttribute("_d-end").equals("0") ){
							min = min - 200;
						}
						else{
							min = min + 200;
						}
					}

					k=i1;
					for(j=i1+1; j < element_list.getLength(); j++){
						aj_n = element_list.item(j);
						aj = Integer.parseInt(((Element)aj_n).getAttribute("_d-start"));
						aj = aj*500 + 500;

						String Snum_aj = ((Element) aj_n).getAttribute("sequence");

						if(!Snum_aj.equals("")){
							aj = aj + Integer.parseInt(Snum_aj) + 1;
						}

						if(aj_n.getNodeName().equals("barline")){
							if( ((Element)aj_n).getAttribute("_d-end").equals("0") ){
								aj = aj - 200;
							}
							else{
								aj = aj + 200;
							}
						}

						if(aj < min){
							min = aj;
							k = j;
						}
					}

					if(i1!=k){
						old = tmp_elements.replaceChild(element_list.item(i1), element_list.item(k));
						tmp_elements.insertBefore(old, element_list.item(i1));
					}
				}
				/* End of aligning elements */

				CleanRestMelody(right,pa);

				if(right != null && !((Element)right).getAttribute("type").equals("dummy")){
					alignToHand(right,tmp_elements);
				}

				left = selectCNode(measure,"lefthand",nullnode);
				if( left != nullnode){
					getDirEtcFromHandWithStaff(tmp_elements, left, "2");

					bar_list = ((Element) tmp_elements).getElementsByTagName("barline");
					if(bar_list.getLength() != 0){ 
						for(jj=0; jj < bar_list.getLength(); jj++){
							Node bar = bar_list.item(jj);
							bar.getParentNode().removeChild(bar);
							jj--;
							barlines.appendChild(bar);
						}
					}
					ending_list = ((Element)tmp_elements).getElementsByTagName("ending");
					if(ending_list.getLength() != 0){
						for(jj=0; jj < ending_list.getLength(); jj++){
							Node ending = ending_list.item(jj);
							ending.getParentNode().removeChild(ending);
							jj--;
							barlines.appendChild(ending);
						}
					}
				}
				for(i1=0; i1<element_list.getLength()-1; i1++){
					min_n = element_list.item(i1);
					min = Integer.parseInt(((Element)min_n).getAttribute("_d-start"));
					min = min*500 + 500;
					String Snum_min = ((Element) min_n).getAttribute("sequence");
					if (!Snum_min.equals("")) {
						min = min + Integer.parseInt(Snum_min) + 1;
					}

					if( min_n.getNodeName().equals("barline") ){
						if( ((Element)min_n).getAttribute("_d-end").equals("0") ){
							min = min - 200;
						}
						else{
							min = min + 200;
						}
					}
					k = i1;
					for(j=i1+1; j<element_list.getLength(); j++){
						aj_n = element_list.item(j);
						aj = Integer.parseInt(((Element)aj_n).getAttribute("_d-start"));
						aj = aj*500 + 500;

						String Snum_aj = ((Element) aj_n).getAttribute("sequence");
						if(!Snum_aj.equals("")){
							aj = aj + Integer.parseInt(Snum_aj) + 1;
						}

						if( aj_n.getNodeName().equals("barline") ){
							if( ((Element)aj_n).getAttribute("_d-end").equals("0") ){
								aj = aj - 200;
							}
							else{
								aj = aj + 200;
							}
						}

						if(aj < min){
							min = aj;
							k = j;
						}
					}

					if(i1 != k){
						old = tmp_elements.replaceChild(element_list.item(i1), element_list.item(k));
						tmp_elements.insertBefore(old, element_list.item(i1));
					}
				}

				CleanRestMelody(left,pa);

				// The sorted elements go to the left hand only when it is real and the right is
				// dummy. Otherwise TypeMelody below 4 sends them right and 4 or more sends them
				// left.
				if(left != null && !((Element)left).getAttribute("type").equals("dummy") && ((Element)right).getAttribute("type").equals("dummy")){
					alignToHand(left,tmp_elements);
				}
				else{
					if(pa.TypeMelody < 4){
						alignToHand(right, tmp_elements);
					}
					else alignToHand(left, tmp_elements);
				}
				if (right != null && !((Element)right).getAttribute("type").equals("dummy")) {
					alignToHand(right,barlines);
				}
				if(left != null && !((Element)left).getAttribute("type").equals("dummy")){
					alignToHand(left,barlines);
				}
			}
		}
	}

	public void CleanRestMelody(Node hand, exec_paramter p){
		// Rest-only melodies are removed only when TypeMelody is at most 4.
		if( p.TypeMelody > 4) return;
		CleanRestMelody(hand);
	}

	/**
	 * Removes melodies holding only rests and no forward, but always keeps one. A hand with one
	 * melody or none is untouched, and the loop stops once one remains, even if that one is
	 * rest-only.
	 */
	public void CleanRestMelody(Node hand){
		NodeList melodies = ((Element)hand).getElementsByTagName("melody");
		int rm_num = 0;

		if(melodies.getLength() <= 1) return;

		for(int i=0; i<melodies.getLength(); i++){
			Node melody = melodies.item(i);

			if(RestOnlyInHand(melody)){
				melody.getParentNode().removeChild(melody);
				// The melody list is live, so the next melody moves into index i.
				i--;
				rm_num++;
			}
			if(melodies.getLength()==1){
				break;
			}
		}
	}

	/**
	 * True when note and rest counts match and there is no forward, which assumes one rest per
	 * note. An element with no notes and no forward also counts as rest-only.
	 */
	private boolean RestOnlyInHand(Node hand){
		NodeList note_list = ((Element) hand).getElementsByTagName("note");
		NodeList rest_list = ((Element) hand).getElementsByTagName("rest");

		if(note_list.getLength() == rest_list.getLength()){
			NodeList for_list = ((Element) hand).getElementsByTagName("forward");
			if(for_list.getLength() == 0){ 
				return true;
			}
		}
		return false;
	}

	/**
	 * True when notes equal rests plus forwards, including when there are no notes.
	 */
	private boolean RestForwardOnlyInHand(Node hand){
		NodeList note_list = ((Element)hand).getElementsByTagName("note");
		NodeList rest_list = ((Element)hand).getElementsByTagName("rest");
		NodeList forw_list = ((Element)hand).getElementsByTagName("forward");

		if(note_list.getLength() == (rest_list.getLength() + forw_list.getLength())){
			return true;
		}
		return false;
	}

/**
 * Rearranges the melodies in xmldoc. Zero-length elements (barlines, endings, directions) are
 * lifted out into a holding node and then put back next to the notes whose _d-start matches
 * theirs.
 */


	/**
	 * Moves barline and ending elements for one staff from every melody of hand into tmp_elements.
	 * Only elements with equal _d-start and _d-end qualify, and they are appended in melody order.
	 */
	private void getDirEtcFromHandWithStaff( Node tmp_elements, Node hand, String staff ) {
		/* -------------------------------------------

			Xh部分からdirection以外の要素を抽出する

		------------------------------------------- */

		boolean only_braline_ending = true;

		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		NodeList	src_melody_list			= hand.getChildNodes();				// hand(soflat)の子要素(つまり下のmelody一つ一つ)

		for( int j=0; j<src_melody_list.getLength(); j++ ) {						// j ... number of melodys in this hand
			Node	melody				= src_melody_list.item(j);		// nodelist of melody n hand (soflat) 
			if( !melody.getNodeName().equals( "melody" ) ) {
				continue;
			}

			/*
				<melody>の下の要素を見ていく
			*/ 
			NodeList src_elemets_list = melody.getChildNodes();
			for( int i=0; i<src_elemets_list.getLength(); i++ ) {		// i ... number of elements in this melody
				Node src_element = src_elemets_list.item(i);

				if( src_element.getNodeName().equals( "#text" ) || src_element.getNodeName().equals( "backup" ) ) {
					continue;
				}
				// Always true here, so only barline and ending elements are collected.
				if( only_braline_ending ) {
					String src_name = src_element.getNodeName();
					if( !src_name.equals( "barline" ) && !src_name.equals( "ending" ) ) {
						continue;
					}
				}
				// getElementsByTagName searches all descendants, and only the first staff found
				// decides. An element with no staff matches every staff.
				NodeList stfs = ( ( Element )src_element ).getElementsByTagName( "staff" );
				if(  stfs.getLength() != 0 && !staff.equals( stfs.item(0).getFirstChild().getNodeValue() ) ) {
					continue;
				}

				String ds = ( ( Element )src_element ).getAttribute( "_d-start" );
				// DOM getAttribute yields an empty string for an absent attribute, so elements
				// without _d-start stay in place.
				if( ds==null || ds.length()==0 ) {
					continue;
				}
				int Dstart = Integer.parseInt( ds );

				// If _d-start is present, _d-end must be numeric too, or parseInt throws
				// NumberFormatException.
				int Dend = Integer.parseInt( ( ( Element )src_element ).getAttribute( "_d-end" ) );
				// Only zero-duration items move, e.g. _d-start 960 and _d-end 960. Notes with a
				// length stay.
				if( Dstart != Dend ) {	// direction etc
					continue;	// skip
				}
				// Elements for which selectCNode finds an sfz stay in the melody.
				Node sfz = selectCNode( src_element, "sfz", null );
				if( sfz != null ) {
					continue;	// skip SFZ
				}
				src_element.getParentNode().removeChild( src_element );		// Xh部分からdirection以外の要素を抽出する
				tmp_elements.appendChild( src_element );
				// The live child list shrinks by one after removal, so stepping back keeps the
				// next sibling from being skipped.
				i--;
				continue;
			}
		}
	}

	//ORG
	private void getDirEtcFromHandWithStaff_Org( Node tmp_elements, Node hand, String staff ) {
		/* -------------------------------------------

			Xh部分からdirection以外の要素を抽出する

		------------------------------------------- */

		boolean only_braline_ending = false;

		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		NodeList	src_melody_list			= hand.getChildNodes();				// hand(soflat)の子要素(つまり下のmelody)

		// Same filter as getDirEtcFromHandWithStaff, but with only_braline_ending false, so any
		// element kind with zero duration on the staff is collected.
		for( int j=0; j<src_melody_list.getLength(); j++ ) {						// j ... number of melodys in this hand
			Node	melody				= src_melody_list.item(j);		// nodelist of melody n hand (soflat) 
			if( !melody.getNodeName().equals( "melody" ) ) {
				continue;
			}

			/*
				<melody>の下の要素を見ていく
			*/ 
			NodeList src_elemets_list = melody.getChildNodes();
			for( int i=0; i<src_elemets_list.getLength(); i++ ) {		// i ... number of elements in this melody
				Node src_element = src_elemets_list.item(i);

				if( src_element.getNodeName().equals( "#text" ) || src_element.getNodeName().equals( "backup" ) ) {
					continue;
				}
				if( only_braline_ending ) {
					String src_name = src_element.getNodeName();
					if( !src_name.equals( "barline" ) && !src_name.equals( "ending" ) ) {
						continue;
					}
				}
				NodeList stfs = ( ( Element )src_element ).getElementsByTagName( "staff" );
				if(  stfs.getLength() != 0 && !staff.equals( stfs.item(0).getFirstChild().getNodeValue() ) ) {
					continue;
				}

				String ds = ( ( Element )src_element ).getAttribute( "_d-start" );
				if( ds==null || ds.length()==0 ) {
					continue;
				}
				int Dstart = Integer.parseInt( ds );

				int Dend = Integer.parseInt( ( ( Element )src_element ).getAttribute( "_d-end" ) );
				if( Dstart != Dend ) {	// direction etc
					continue;	// skip
				}
				Node sfz = selectCNode( src_element, "sfz", null );
				if( sfz != null ) {
					continue;	// skip SFZ
				}
				src_element.getParentNode().removeChild( src_element );		// Xh部分からdirection以外の要素を抽出する
				tmp_elements.appendChild( src_element );
				i--;
				continue;
			}
		}
	}

	/**
	 * Collects every zero-duration element of all staves from hand's melodies into tmp_elements,
	 * with no staff test.
	 */
	private void getDirEtcFromHand( Node tmp_elements, Node hand ) {
		/* -------------------------------------------

			Xh部分からdirection以外の要素を抽出する

		------------------------------------------- */

		boolean only_braline_ending = false;

		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		NodeList	src_melody_list			= hand.getChildNodes();				// hand(soflat)の子要素(つまり下のmelody)

		for( int j=0; j<src_melody_list.getLength(); j++ ) {						// j ... number of melodys in this hand
			Node	melody				= src_melody_list.item(j);		// nodelist of melody n hand (soflat) 

			if( melody.getNodeName().equals( "melody" ) ) {
				NodeList src_elemets_list = melody.getChildNodes();
				for( int i=0; i<src_elemets_list.getLength(); i++ ) {		// i ... number of elements in this melody
					Node src_element = src_elemets_list.item(i);

					if( src_element.getNodeName().equals( "#text" ) || src_element.getNodeName().equals( "backup" ) ) {
						continue;
					}
					if( only_braline_ending ) {
						String src_name = src_element.getNodeName();
						if( !src_name.equals( "barline" ) && !src_name.equals( "ending" ) ) {
							continue;
						}
					}

					String ds = ( ( Element )src_element ).getAttribute( "_d-start" );
					if( ds==null || ds.length()==0 ) {
						continue;
					}
					int Dstart = Integer.parseInt( ds );

					int Dend = Integer.parseInt( ( ( Element )src_element ).getAttribute( "_d-end" ) );
					if( Dstart != Dend ) {	// direction etc
						continue;	// skip
					}
					Node sfz = selectCNode( src_element, "sfz", null );
					if( sfz != null ) {
						continue;	// skip SFZ
					}
					src_element.getParentNode().removeChild( src_element );		// Xh部分からdirection以外の要素を抽出する
					tmp_elements.appendChild( src_element );
					// Compensates for the live list shrinking after the move.
					i--;
				}
			}
		}
	}

	/**
	 * Puts the elements held in tmp_elements back into hand's melodies. Each one is placed before
	 * the melody element with the same _d-start. Leftovers go to the last melody, and barlines are
	 * then pruned and reordered.
	 */
	private void alignToHand( Node hand, Node tmp_elements ) {
		int num1 = 0;
		NodeList tmp_elemets_list = tmp_elements.getChildNodes();
		if( tmp_elemets_list.getLength() == 0 ) {
		    return;
		}
		// A holder with only whitespace text children leaves the hand unchanged.
		for( int n = 0; n < tmp_elemets_list.getLength(); n++ ) {
		    if( !tmp_elemets_list.item( n ).getNodeName().equals( "#text" ) ) {
			num1++;
		    }
		}
		if( num1 == 0 ) {
		    return;
		}

		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		// Live list of all melody descendants in document order. The last one receives the
		// directions and leftovers.
		NodeList	tmp_melody_list			= ( ( Element )hand ).getElementsByTagName( "melody" );
		String 		num_hand = ( ( Element )hand.getParentNode() ).getAttribute( "number" );
		Node 		n_melody = null;

                for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
                        n_melody = tmp_melody_list.item( i1 );
                        NodeList list_in_melody = n_melody.getChildNodes();	// Get Tmp-melodyのリスト
			int max_Dstart = 0;

			// Each melody gets its own deep copy of the barlines, so inserting into one melody
			// does not use them up for the next.
			if( tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
			    Node elements = tmp_elements.cloneNode( true );
			    tmp_elemets_list = elements.getChildNodes( );
			    // Endings are removed from the copies for every melody after the first, so only
			    // the first melody receives an ending.
			    if( i1 != 0 ) {
				for( int ii = 0; ii < tmp_elemets_list.getLength(); ii++ ) {
                                        Node end = tmp_elemets_list.item( ii );
                                        if( end.getNodeName().equals( "ending" ) ) {
                                                end.getParentNode().removeChild( end );
                                        }
                                }
			    }
			}else {
                                tmp_elemets_list = tmp_elements.getChildNodes();	// Xh部分の直下の要素を全てリストと一文字ずつ比較
			}

                        for( int j1=0; j1<list_in_melody.getLength(); j1++ ) {
                                Node element = list_in_melody.item( j1 );
				if( element.getNodeName().equals( "#text" ) || element.getNodeName().equals( "backup" ) || element.getNodeName().equals( "beam-group" ) ) {
                                        continue;
                                }
				String ds = ( ( Element )element ).getAttribute( "_d-start" );
				if( ds==null || ds.length()==0 ) { continue; } 
				int Dstart = Integer.parseInt( ds );

				// Every held element whose _d-start equals this element's start is inserted right
				// before it.
				for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
				    Node n_elem = tmp_elemets_list.item( k1 );
				    int N_Dstart = Integer.parseInt( ( ( Element )n_elem ).getAttribute( "_d-start" ) );
				    if( Dstart == N_Dstart ) {
					max_Dstart = Dstart;
					// Barlines from other holders are cloned into each melody. Everything else is
					// moved, so only the first melody with a matching start gets it.
					if( n_elem.getNodeName().equals( "barline" ) && !tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
					    Node t_elem = n_elem.cloneNode( true );
					    n_melody.insertBefore( t_elem, element );
					    // The insertion pushes element one place later in the live list, so j1 is
					    // advanced to stay on it.
					    j1++;
					} else {
					    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下の Dstartが同じものをpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
					    n_melody.insertBefore( n_elem, element );		// handへ移動
					    k1--;
					    j1++;
					}
				    }
				}
			}

			//小節線
                        for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                            // Barlines that start after the last matched _d-start have no element
                            // to sit before, so a clone is appended at the melody's end.
                            Node n_elem = tmp_elemets_list.item( k1 );
			    if( n_elem != null ) {
				if( n_elem.getNodeName() != null ) {
				if( !n_elem.getNodeName().equals( "#text" ) ) {
				    if( n_elem.getNodeName().equals( "barline" ) && !tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
					int N_Dstart = Integer.parseInt( ( ( Element )n_elem ).getAttribute( "_d-start" ) );
					if( N_Dstart > max_Dstart ) {
					    Node t_elem = n_elem.cloneNode( true );
					    n_melody.appendChild( t_elem );
					}		
				    } 
				}
				}
			    }
			}
		}

		//direction (最後のmelodyへ移動)
		int n_dir = 0;
                // After the melody loop, tmp_elemets_list and n_melody refer to the last melody,
                // so the steps below fill only that melody.
                for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                    Node n_elem = tmp_elemets_list.item( k1 );
		    if( n_elem != null ) {
			if( n_elem.getNodeName() != null ) {
			if( !n_elem.getNodeName().equals( "#text" ) ) {
			    if( n_elem.getNodeName().equals( "direction" ) ) {
				n_dir++;
			    }
			}
			}
		    }
                }
		int nd = 0;
                for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                    Node n_elem = tmp_elemets_list.item( k1 );
		    if( n_elem != null ) {
			if( n_elem.getNodeName() != null ) {
			if( !n_elem.getNodeName().equals( "#text" ) ) {
			    if( n_elem.getNodeName().equals( "direction" ) ) {
				String nds = n_elem.getFirstChild().getNodeValue();	// type
				// A single direction, or rm_direction 0, moves every direction. With an even count
				// above one and rm_direction not 0, directions stay in tmp_elements.
				if( n_dir == 1 || parameter.rm_direction == 0 ) {
				    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionをpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
				    n_melody.appendChild( n_elem );		// handへ移動
				    nd++;
				    k1--;
				} else if( n_dir % 2 == 1 ) {
				    if( nds.equals( "stop" ) && nd == 0 ) {
					n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionをpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
					n_melody.appendChild( n_elem );		// handへ移動
					nd++;				
				    } else {
					// With rm_direction 1, the other directions are dropped instead of being
					// moved.
					if( parameter.rm_direction == 1 ) {
					    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionをpeakして破棄
					}
				    }
				    k1--;
				}
			    }else{
				// Every other remaining element, barlines included, moves to the last melody.
				n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下から他の要素をpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
				n_melody.appendChild( n_elem );		// handへ移動
				k1--;	
			    }
			}
			}
		    }
		}

		// Barlines with repeat-forward are kept only in the first melody, and all other barlines
		// only in the last. The barline list is live, so j2 steps back after each removal.
		for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
			n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {			
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			
						// 線形探索

			    Node bar = bar_list.item( j2 );
			    // nullnode is a fresh element never in the tree, so an identity comparison with it
			    // means nothing was found.
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat != nullnode ) {	// repeat element found
				if( i1 != 0 ) {
					bar.getParentNode().removeChild( bar );
					j2--;
				}
			    } else {
				if( i1 != tmp_melody_list.getLength()-1 ) {				// 最後のmelody以外から削除
					bar.getParentNode().removeChild( bar );
					j2--;
				}
			    }
			}
		}

		// Move backward barline to its front element

		for( int i1=tmp_melody_list.getLength()-1; i1>=0; i1-- ) {	// reverse loop
			n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat != nullnode ) {	// repeat element found
				// A repeat-forward barline whose _d-end equals the previous sibling's _d-start is
				// moved in front of that sibling, e.g. both 480.
				String Cur_End = ( ( Element )bar ).getAttribute( "_d-end" );
				Node Pre_Node = bar.getPreviousSibling();
				if( Pre_Node != null ) {
				    String Pre_Start = ( ( Element )Pre_Node ).getAttribute( "_d-start" );
				    if( Cur_End.equals( Pre_Start ) ) {		// barline's end is equal to the start of previous element
					bar.getParentNode().removeChild( bar );
					Pre_Node.getParentNode().insertBefore( bar, Pre_Node );
				    }
				}
			    }
			}
		}

		// Move forward barline to its end element

		for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
			n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat == nullnode ) {
				// For a barline without repeat-forward, a next sibling whose _d-end equals the
				// barline's _d-start is moved in front of it, e.g. both 960.
				String Cur_Start = ( ( Element )bar ).getAttribute( "_d-start" );
				Node Next_Node = bar.getNextSibling();
				if( Next_Node != null ) {
				    String Next_End = ( ( Element )Next_Node ).getAttribute( "_d-end" );
				    if( Cur_Start.equals( Next_End ) ) {		// barline's start is equal to the end of next element
					bar.getParentNode().removeChild( Next_Node );
					bar.getParentNode().insertBefore( Next_Node, bar );
				    }
				}
			    }
			}
		}
	}

	/**
	 * Same steps as alignToHand, but directions are handled inside each melody's pass and trace
	 * output goes to standard output. Endings are not removed from the barline copies.
	 */
	private void alignToHandBUG( Node hand, Node tmp_elements ) {
		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		NodeList tmp_elemets_list = null;
		NodeList tmp_melody_list = ( ( Element )hand ).getElementsByTagName( "melody" );
		String 		num_hand = ( ( Element )hand.getParentNode() ).getAttribute( "number" );

		System.out.print( "start" );
                for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
			Node n_melody = tmp_melody_list.item( i1 );
                        NodeList list_in_melody = n_melody.getChildNodes();	// Get Tmp-melodyのリスト
			System.out.println( "    mmmmmmmmmmmmmmmm (" + i1 + "," + tmp_melody_list.getLength() + ") num_ele_in_melody = " + list_in_melody.getLength() );
			int max_Dstart = 0;

			if( tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
			    Node elements = tmp_elements.cloneNode( true );
			    tmp_elemets_list = elements.getChildNodes( );
			}else {
                                tmp_elemets_list = tmp_elements.getChildNodes();	// Xh部分の直下の要素を全てリストと一文字ずつ比較
			}

                        for( int j1=0; j1<list_in_melody.getLength(); j1++ ) {
                                Node element = list_in_melody.item( j1 );
				if( element.getNodeName().equals( "#text" ) || element.getNodeName().equals( "backup" ) || element.getNodeName().equals( "beam-group" ) ) {
                                        continue;
                                }
				String ds = ( ( Element )element ).getAttribute( "_d-start" );
				System.out.println( "##=x=x=## In alignToHand (" + i1 + "," + j1 + ")   src_element = " + element.getNodeName() + ", ds = " +  ds + ", num_tmp_ele = " + tmp_elemets_list.getLength() );
				if( ds==null || ds.length()==0 ) { continue; } 
				int Dstart = Integer.parseInt( ds );

				for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
				    Node n_elem = tmp_elemets_list.item( k1 );
				    int N_Dstart = Integer.parseInt( ( ( Element )n_elem ).getAttribute( "_d-start" ) );
				    System.out.println( "NodeName(i1="+i1+",k1="+k1+",j1="+j1+") <" + Dstart + "," + N_Dstart + "> " + hand.getNodeName() + " = " + n_elem.getNodeName() + ", num_melody = " + tmp_melody_list.getLength());
				    if( Dstart == N_Dstart ) {
					max_Dstart = Dstart;
					if( n_elem.getNodeName().equals( "barline" ) && !tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
					    Node t_elem = n_elem.cloneNode( true );
					    n_melody.insertBefore( t_elem, element );
					    j1++;
					} else {
					    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下の Dstartが同じものをpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
					    n_melody.insertBefore( n_elem, element );		// handへ移動
					    k1--;
					    j1++;
					}
				    }
				}
			}

			//direction
			int n_dir = 0;
                        // Counts the directions still held when this melody's pass starts.
                        for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                            Node n_elem = tmp_elemets_list.item( k1 );
			    if( n_elem != null ) {
				if( n_elem.getNodeName() != null ) {
				if( !n_elem.getNodeName().equals( "#text" ) ) {
				    if( n_elem.getNodeName().equals( "direction" ) ) {
					n_dir++;
				    }
				}
				}
			    }
                        }
			int nd = 0;
                        for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                            Node n_elem = tmp_elemets_list.item( k1 );
			    if( n_elem != null ) {
				if( n_elem.getNodeName() != null ) {
				if( !n_elem.getNodeName().equals( "#text" ) ) {
				    if( n_elem.getNodeName().equals( "barline" ) && !tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
					//小節線
					int N_Dstart = Integer.parseInt( ( ( Element )n_elem ).getAttribute( "_d-start" ) );
					if( N_Dstart > max_Dstart ) {
					    Node t_elem = n_elem.cloneNode( true );
					    n_melody.appendChild( t_elem );
					}		
				    } else if( n_elem.getNodeName().equals( "direction" ) ) {
					String nds = n_elem.getFirstChild().getNodeValue();	// type
					// The direction is detached before any decision, so one that is not appended
					// is discarded.
					n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionを外す
					if( n_dir == 1 || parameter.rm_direction == 0 ) {
					    n_melody.appendChild( n_elem );		// handへ移動
					    nd++;
					    k1--;
					} else {
					    if( n_dir % 2 == 1 ) {
						if( nds.equals( "stop" ) && nd == 0 ) {
						    n_melody.appendChild( n_elem );		// handへ移動
						    nd++;				
						} else if( parameter.rm_direction == 1 && nds.equals( "stop" ) && nd == 0 ) {
						    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionをpeakして破棄
						}
					    }
					    k1--;
				 	}
				    }else{
					n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下から他の要素をpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
					n_melody.appendChild( n_elem );		// handへ移動
					k1--;	
				    }
				}
				}
			    }
			}
		}
                for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {

			Node n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {			
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			
						// 線形探索

			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat != nullnode ) {	// repeat element found
				if( i1 != 0 ) {
					bar.getParentNode().removeChild( bar );
					j2--;
				}
			    } else {
				if( i1 != tmp_melody_list.getLength()-1 ) {				// 最後のmelody以外から削除
					bar.getParentNode().removeChild( bar );
					j2--;
				}
			    }
			}
		}

		// Move backward barline to its front element

		for( int i1=tmp_melody_list.getLength()-1; i1>=0; i1-- ) {	// reverse loop

			Node n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat != nullnode ) {	// repeat element found
				String Cur_End = ( ( Element )bar ).getAttribute( "_d-end" );
				Node Pre_Node = bar.getPreviousSibling();
				if( Pre_Node != null ) {
				    String Pre_Start = ( ( Element )Pre_Node ).getAttribute( "_d-start" );
				    if( Cur_End.equals( Pre_Start ) ) {		// barline's end is equal to the start of previous element
					bar.getParentNode().removeChild( bar );
					Pre_Node.getParentNode().insertBefore( bar, Pre_Node );
				    }
				}
			    }
			}
		}

		// Move forward barline to its end element

		for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
			Node n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat == nullnode ) {
				String Cur_Start = ( ( Element )bar ).getAttribute( "_d-start" );
				Node Next_Node = bar.getNextSibling();
				if( Next_Node != null ) {
				    String Next_End = ( ( Element )Next_Node ).getAttribute( "_d-end" );
				    if( Cur_Start.equals( Next_End ) ) {		// barline's start is equal to the end of next element
					bar.getParentNode().removeChild( Next_Node );
					bar.getParentNode().insertBefore( Next_Node, bar );
				    }
				}
			    }
			}
		}
	}

	
	/**
	 * Counts the child nodes of the given node that are not text nodes.
	 * @param tech node whose children are counted
	 */
	private int CountElement(Node tech) {
		NodeList els = tech.getChildNodes();
		int num=0;
		for(int i=0; i<els.getLength(); i++) {
			// Only #text nodes are skipped, so comment nodes count too.
			if(!els.item(i).getNodeName().toString().equals("#text")) num++;
		}
		return num;
	}
	private void arrangeNoteOrderInChord(Document xmldoc , exec_paramter para) {
		int pitch;
		int i;
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");   // get part elements
		
		for(int pp=0; pp<parts.getLength();pp++)
		{
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");  // get measure elements
			
			for(int ii=0; ii<measure_list.getLength(); ii++)
			{
				int j, k, k1, j1;
				NodeList chord_list = ((Element)measure_list.item(ii)).getElementsByTagName("chord");
				
				for(i=0, pitch = 0; i<chord_list.getLength(); i++)
				{
					Node chord = chord_list.item(i);
					NodeList note_list = ((Element)chord).getElementsByTagName("note");
					Node PChord = chord.getParentNode();
					// Selection sort on getAverageNotePitch. It is ascending unless chord_order is
					// 2, or chord_order is 0 and righthand sits two to four levels above the
					// chord; then the else branch sorts descending.
					if(!(para.chord_order==2 || (para.chord_order==0 && 
							    (chord.getParentNode().getParentNode().getNodeName().equals("righthand") || 
							    (chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand"))   ||
								(chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand")))
							)))
					{
						for(k1=0; k1<note_list.getLength()-1; k1++)
						{
							Node note_i1 = note_list.item(k1);
							// Only notes that are direct children of this chord take part, since
							// their grandparent is the chord's parent. Notes nested deeper, such
							// as inside grace-e, keep their place.
							if(note_i1.getParentNode().getParentNode().isSameNode(PChord))
							{
								int   min = this.getAverageNotePitch(note_i1), aj1;               // Find the smallest note to change the first location in the chord.
								Node old;
								k=k1;
								for(j1=k1+1; j1<note_list.getLength(); j1++)
								{
									Node note_j1 = note_list.item(j1);
									if(note_j1.getParentNode().getParentNode().isSameNode(PChord))
									{
										aj1 = this.getAverageNotePitch(note_j1);
										if(aj1 < min){ min = aj1; k=j1; }
									}
								}
								// note_list is live. After replaceChild moves item k1 into slot k,
								// item(k1) names the node that followed it, so insertBefore puts
								// the old item k into the vacated slot and the pair is swapped. A
								// static copy of the list would break this index.
								old = chord.replaceChild(note_list.item(k1), note_list.item(k)); // Find the smallest note and move it to the first place in the chord.
								chord.insertBefore(old, note_list.item(k1));
							}
						}
					}
					else{
						for(k1=0; k1<note_list.getLength()-1; k1++)
						{
							Node note_i1 = note_list.item(k1);
							if(note_i1.getParentNode().getParentNode().isSameNode(PChord))
							{
								int   min = this.getAverageNotePitch(note_i1), aj1;               
							    Node old;
							    k=k1;
							    for(j1=k1+1; j1<note_list.getLength(); j1++)
								{ 
							    	Node note_j1 = note_list.item(j1);
									if(note_j1.getParentNode().getParentNode().isSameNode(PChord))
									{
										aj1 = this.getAverageNotePitch(note_j1);
										if(aj1 > min){ min = aj1; k=j1;}
									}
								}
								old = chord.replaceChild(note_list.item(k1), note_list.item(k)); 
								chord.insertBefore(old, note_list.item(k1));
							}
						}
					} 
					
					// Inside grace-e, every note whose parent is a chord is numbered. Otherwise,
					// notes of chords inside grace-e are skipped. Three plain notes give c-seq 0,
					// 1, 2 and c-num 3.
					int num_note = note_list.getLength();
					boolean grace_e = chord.getParentNode().getNodeName().equals("grace-e");
					int i_num=0, g_num=0;
				    for(k= 0; k<num_note; k++){
					    Node note, p_note;
					    note = note_list.item(k);
					    p_note = note.getParentNode();
					    if(p_note.getNodeName().equals("chord")){
						    if(grace_e){
							    ((Element)note).setAttribute( "c-seq", String.valueOf(g_num));
							    g_num++;
						    }
						    else{
							    if(!p_note.getParentNode().getNodeName().equals("grace-e"))
							    {
							    	((Element)note).setAttribute("c-seq", String.valueOf(i_num));
							    	i_num++;
							    }
						    }
					    }
				    }
				    if(grace_e){
				    	((Element)chord).setAttribute( "c-num", String.valueOf(g_num)); 
				    }
				    else{
				    	((Element)chord).setAttribute( "c-num", String.valueOf(i_num));
				    }
				} //for(i=0, pitch = 0; i<chord_list.getLength(); i++)
				
				for(i=0; i<chord_list.getLength(); i++)
				{
					Node chord = chord_list.item(i);
					NodeList note_list = ((Element)chord).getElementsByTagName("note");
					Node rmed_artic = null;
					Node rmed_time = null;
					Node rmed_tuplet = null;
					String seq = "";
					
					NodeList artics;
					artics = ((Element)chord).getElementsByTagName("articulations");
					Node[] artic_array = null;
					if(artics.getLength()!=0){
					   artic_array = new Node[artics.getLength()];
					   for(int aa=0; aa<artic_array.length; aa++)
						   artic_array[aa] = null;
					}
					// rmed_artic, rmed_time and rmed_tuplet are not reset per note. After the loop
					// each holds the last one removed from any note of the chord, except that a
					// tremolo-only articulations sets rmed_artic back to null.
					for(j=0, k=0; j<note_list.getLength(); j++)
					{
						Node note = note_list.item(j);
						if(seq.equals(""))
							seq = ((Element)note).getAttribute("sequence");
						Node artic = selectCNode(note, "articulations", nullnode);
						if(artic != nullnode)
						{
							String trem = ((Element)artic).getAttribute("tremolo-type");
							// Tremolo-single articulations stay on their note in whole or in part,
							// and artificial-harmonic ones stay in whole. All others are removed
							// so they can go to the first note.
							String harm = ((Element)artic).getAttribute("harmonic-type");
							
							if(trem.equals("tremolo-single"))
							{  
								NodeList ele_s = artic.getChildNodes();
								int nn=0;
								for(int jj=0; jj<ele_s.getLength(); jj++){
									String name = ele_s.item(jj).getNodeName();
									if(!name.equals("#text")&&!name.equals("artticulation-dummy")
										&&!name.equals("tremolo-single")){
										nn++;
									}
								}
								// With only the tremolo and dummies present, nothing moves.
								// Otherwise the other marks move, and a new articulations holding
								// just the tremolo and its tremolo-type stays in its place.
								if(nn==0) rmed_artic = null;
								else{
									Node tremolo = selectCNode(artic, "tremolo-single", nullnode);
									Node rm_tremolo = artic.removeChild(tremolo);
									Node artic_tremolo = xmldoc.createElement("articulations");
									artic_tremolo.appendChild(rm_tremolo);
									((Element)artic_tremolo).setAttribute("tremolo-type", "tremolo-single");
									artic.getParentNode().insertBefore(artic_tremolo, artic);
									((Element)artic).removeAttribute("tremolo-type");
									rmed_artic = artic.getParentNode().removeChild(artic);
								}
							}
							else if(harm.equals("artificial-harmonic")){
									// should do nothing
							}
							else{
								rmed_artic = artic.getParentNode().removeChild(artic);
							}
						}
						Node time = selectCNode(note, "time-modification", nullnode);
						if(time != nullnode)
						{
							rmed_time = time.getParentNode().removeChild(time);
						}
						Node tuplet = selectCNode(note, "tuplet", nullnode);
						if(tuplet != nullnode)
						{
							rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
						}
						
						if(rmed_artic!=null && artic!=nullnode)
						{
							artic_array[k] = rmed_artic;
							k++;
						}
					}
					// If the first note has no articulations left, rmed_artic is inserted as its
					// first child and becomes the target. The collected entries are merged into the
					// target, stopping at the first null slot.
					if(rmed_artic != null)
					{
						Node first_note = note_list.item(0);
						Node artic = selectCNode(first_note, "articulations", nullnode);
						Node first, old;
						if(artic == nullnode)
						{	
							first = first_note.getFirstChild();
							first.getParentNode().insertBefore(rmed_artic, first);
							artic = rmed_artic;
						}
						{
							int   aa, jj;
							
							for(aa=0; aa<artic_array.length; aa++)
							{	
								if(artic_array[aa] == null) break;
								if(artic_array[aa] == artic) continue;
								// Only one artticulation-dummy is removed per merged
								// articulations.
								NodeList arti_dummys = ((Element)artic).getElementsByTagName("artticulation-dummy");
								if(arti_dummys.getLength() != 0)
									arti_dummys.item(0).getParentNode().removeChild(arti_dummys.item(0));
								NodeList ch_artic_s = artic_array[aa].getChildNodes();
								// appendChild moves the node out of the live child list, so the index steps
								// back. A mark the target already holds is left out, so each is kept once.
								for(jj=0; jj<ch_artic_s.getLength(); jj++){
								    if(((Element)artic).getElementsByTagName(ch_artic_s.item(jj).getNodeName()).getLength() != 0) continue;
								    old = artic.appendChild(ch_artic_s.item(jj));
								    jj--;
								}
								// getAttribute returns "" for an absent attribute, so only set
								// type attributes are copied. A later entry overwrites an earlier
								// one.
								for(int at=0; at<artic_type.length; at++)
								{
									String atype = ((Element)artic_array[aa]).getAttribute(artic_type[at]);
									if(!atype.equals(""))
										((Element)artic).setAttribute(artic_type[at], atype);
								}
							}
						}
					}
					// Each is put back as the first child of the first note in this order. With
					// articulations inserted too, the note then begins tuplet, time-modification,
					// articulations.
					if(rmed_time != null)
					{
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_time, first);
					}
					if(rmed_tuplet != null)
					{
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_tuplet, first);
					}

					// At most one bow mark moves per chord, checking up-bow before down-bow. A
					// technical holding nothing else moves whole; otherwise the bow gets a new
					// technical on the first note.
					for(int b=0; b<bows_type.length; b++)
					{
						NodeList bows = ((Element)chord).getElementsByTagName(bows_type[b]);
						if(bows.getLength()>0)
						{
						    NodeList notes = ((Element)chord).getElementsByTagName("note");
						    Node bow = bows.item(0);
						    Node note_1st = notes.item(0);
						    Node note_bow = bow.getParentNode().getParentNode();
						
						    if(!note_bow.isSameNode(note_1st))
						    {
							    Node tech = bow.getParentNode();
							    if(CountElement(tech)==1)
							    {
								    tech.getParentNode().removeChild(tech);
								    note_1st.appendChild(tech);
							    }
							    else{
								    Node tech_1st = xmldoc.createElement("technical");
								    note_1st.appendChild(tech_1st);
								    bow.getParentNode().removeChild(bow);
								    tech_1st.appendChild(bow);
							    }
							    break;
						    }
						}
					}
				} // for(i=0; i<chord_list.getLength(); i++)
			}  // for(int ii=0; ii<measure_list.getLength(); ii++)
		}
				
	}
    private String bows_type[] = { "up-bow", "down-bow" };
	
	/**
	 * Attributes copied when articulations are merged into the first note's.
	 */
	private String artic_type[] = { "stc-type", "harmonic-type", "tremolo-type" };
	
	/**
	 * In case that it is regarded as one note or chord by grouping by beam
	 * @param dest_node        Destination node
	 * @param source_list      Source node list
	 * @param dur              Duration
	 */
	private int restructNodesAndChordsWithBeam(
		Node   dest_node, NodeList source_list, int j, int dur, int flag, int div, String P_stem)
	{
		boolean    in_beam=false;
		int        max_pitch=0, min_pitch=9999, nearest_dur = 9999;
		Node       nullnode = xmldoc.createElement("nullnode");
		int        Dstart, Dend, min_dur;
		Node       note;
		
		// Each call moves at most one node whose _d-start equals j and recurses from its _d-end,
		// so the result is the number appended. It stops at dur, on an empty list, when dest_node
		// has no type, or when nothing matches.
		if(j==dur) return 0;
		if(source_list.getLength()==0)	return 0;
		Dstart = Dend = 0;
		min_dur = 9999;
		int i;
		note = null;
		
		NodeList typeL;
		typeL = ((Element)dest_node).getElementsByTagName("type");
		if(typeL.getLength()==0) return 0;
		Node pre_beam = typeL.item(0);
		String pre_type = pre_beam.getFirstChild().getNodeValue();
		// A match needs a beam whose first value is not begin and a first stem equal to P_stem.
		// The scan restarts at index 0 every call, so the removal below cannot skip items.
		for(i=0; i<source_list.getLength(); i++)
		{
			note = source_list.item(i);
			if(note.getNodeName().equals("note") || note.getNodeName().equals("chord"))
			{
			    NodeList beamL = ((Element)note).getElementsByTagName("beam");
			    if(beamL.getLength() != 0){
				    Node beam =beamL.item(0);
				
			        NodeList stemL = ((Element)note).getElementsByTagName("stem");
				    if(stemL.getLength()!= 0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
				    {
					    if(beam!=nullnode)			                    
					    {
						    String beam_order = beam.getFirstChild().getNodeValue();
						    if(!beam_order.equals("begin"))
						    {
							    // _d-start and _d-end must be numeric; Integer.parseInt throws on
							    // the "" returned for a missing attribute.
							    Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
							    if(Dstart == j) break;
						    }
					    }
				    }
			    }
			}
		}
		if(i==source_list.getLength()) return 0;
		NodeList c_types = ((Element)note).getElementsByTagName("type");
		// A node whose type differs from dest_node's first type is still moved but never flagged.
		// With no type, s_type stays null and is never read.
		boolean net_group = true;
		String  cur_type = null;
		if(c_types.getLength()==0) net_group = false;
		else{
			Node c_type = c_types.item(0);
			cur_type = c_type.getFirstChild().getNodeValue();
			if(!cur_type.equals(pre_type)){
				net_group = false;
			}
		}
		Dend = Integer.parseInt( ((Element)note).getAttribute("_d-end"));
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("_d-end", Integer.toString(Dend));
		
		// flag -2 becomes 0 only when dur is a multiple of div and j lies on a div boundary, e.g.
		// dur 12, div 4, j 8. div must not be 0. The reset is passed down the recursion.
		if(  (dur/div)*div==dur && (j%div)==0 )
		{
			if(flag==-2){ flag=0; }
		}
		
		// BeamGroup 2 flags at any position, other non-zero values only off div boundaries.
		// Eighth, quarter and half are never flagged.
		if(parameter.BeamGroup!=0 && (parameter.BeamGroup==2 || (j%div)!=0) && flag==0) {
			Node n_type = selectCNode( note, "type", nullnode);
			String s_type = cur_type;
			
			if(net_group){
				if(!s_type.equals("eighth") && !s_type.equals("quarter")  && !s_type.equals("half")){
				    ((Element)note).setAttribute("note-group", "true");
			    }
			}
		}
		
		return 1+restructNodesAndChordsWithBeam(
			dest_node, source_list, (Dend), dur, flag, div, P_stem);
	}
	
	private int restructNodesWithTupletRevised(
			   Node  dest_node, NodeList source_list, int j, int dur, int flag, String P_stem)
	{
		boolean    in_beam=false;
		int        max_pitch=0, min_pitch=9999, nearest_dur = 9999;
		Node       nullnode = xmldoc.createElement("nullnode");
		int        Dstart, Dend, min_dur;
		Node       note, notation, tuplet, time;
		
		if(j==dur) return 0;
		if(source_list.getLength()==0)	return 0;
		Dstart = Dend = 0;
		min_dur = 9999;
		int i;
		note = null;
		notation = null;
		tuplet = null;
		time = null;
		
		// First pass: a note with time-modification and stem P_stem, or a chord holding such a
		// note, whose _d-start is j.
		for(i=0; i<source_list.getLength(); i++)
			{
			note = source_list.item(i);
			if(note.getNodeName().equals("note"))
			{	
				time = selectCNode(note, "time-modification", nullnode);
				if(time==nullnode) continue;
				tuplet = selectCNode(note, "tuplet", nullnode);
			    Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
				NodeList stemL = ((Element)note).getElementsByTagName("stem");
				if(stemL.getLength()==0 || !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
					continue;
			    if(Dstart == j) break;
			}
			if(note.getNodeName().equals("chord"))
			{
				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for(k=0; k<notelist_in_chord.getLength(); k++)
				{
					Node note_in_chord = notelist_in_chord.item(k);
					time = selectCNode(note_in_chord, "time-modification", nullnode);
				    tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					NodeList stemL = ((Element)note_in_chord).getElementsByTagName("stem");
					if(stemL.getLength()!=0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()) &&
							time!=nullnode)
						break;
				}
				if(k!=notelist_in_chord.getLength()){
					Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
					if(Dstart == j) break;
				}
			}
		}
		// Second pass drops the stem test, so a member with another stem or none is still found.
		if(i==source_list.getLength())
		{
			for(i=0; i<source_list.getLength(); i++)
			{
				note = source_list.item(i);
				if(note.getNodeName().equals("note"))
				{	
					time = selectCNode(note, "time-modification", nullnode);
					if(time==nullnode) continue;
					tuplet = selectCNode(note, "tuplet", nullnode);
				    Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
				    if(Dstart == j) break;
				}
				if(note.getNodeName().equals("chord"))
				{
					NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
					int k;
					for(k=0; k<notelist_in_chord.getLength(); k++)
					{
						Node note_in_chord = notelist_in_chord.item(k);
						time = selectCNode(note_in_chord, "time-modification", nullnode);
					    tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
						if(time!=nullnode) break;
					}
					if(k!=notelist_in_chord.getLength()){
						Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
						if(Dstart == j) break;
					}
				}
			}
		}
		if(i==source_list.getLength())
			return 0;
		String tuplet_order = "";
		if(tuplet != nullnode) tuplet_order = ((Element)tuplet).getAttribute("type");
		// A node whose tuplet type is start is left in place and ends the chain.
		if(tuplet_order.equals("start")) return 0;
		
		Dend = Integer.parseInt( ((Element)note).getAttribute("_d-end"));
		
		// Here the flag is set before the move and without a div boundary test.
		if(parameter.BeamGroup != 0 && flag == 0){
			Node n_type = selectCNode( note, "type", nullnode);
			String s_type = null;
			if(n_type != nullnode) s_type = n_type.getFirstChild().getNodeValue();
			if(s_type != null){
			    if(!s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half"))
			    ((Element)note).setAttribute("note-group", "true");
			}
		}
		
		note.getParentNode().removeChild(note);
		
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("_d-end", Integer.toString(Dend));
		
		// The stop node is moved but returns 0, so the count excludes it. Node A followed by a
		// stop node B gives 1 though two moved.
		if(tuplet_order.equals("stop")) return 0;
		return 1+restructNodesWithTupletRevised(
			dest_node, source_list, (Dend), dur, flag, P_stem);
	}
	
	/**
	 * Matches on tuplet rather than time-modification, has no stem-free fallback, and strips
	 * tuplet and time-modification from the node it moves.
	 */
	private int restructNodesWithTupletRevisedOrg(
		Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem)
	{
		boolean    in_beam=false;
		int        max_pitch=0, min_pitch=9999, nearest_dur = 9999;
		Node       nullnode = xmldoc.createElement("nullnode");
		int        Dstart, Dend, min_dur;
		Node       note, notation, tuplet;
		
		if(j==dur) return 0;
		if(source_list.getLength()==0)	return 0;
		Dstart = Dend = 0;
		min_dur = 9999;
		int i;
		note = null;
		notation = null;
		tuplet = null;
		
		for(i=0; i<source_list.getLength(); i++)
		{
			note = source_list.item(i);
			if(note.getNodeName().equals("note"))
			{	
				tuplet = selectCNode(note, "tuplet", nullnode);
				if(tuplet==nullnode) continue;
				Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
				NodeList stemL = ((Element)note).getElementsByTagName("stem");
				if(stemL.getLength()==0 || !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
					continue;
				if(Dstart == j) break;
			}
			if(note.getNodeName().equals("chord"))
			{
				NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
				int k;
				for(k=0; k<notelist_in_chord.getLength(); k++)
				{
					Node note_in_chord = notelist_in_chord.item(k);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					NodeList stemL = ((Element)note_in_chord).getElementsByTagName("stem");
					if(stemL.getLength()!=0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()) &&
							tuplet!=nullnode)
						break;
				}
				if(k!=notelist_in_chord.getLength()){
					Dstart = Integer.parseInt( ((Element)note).getAttribute("_d-start"));
					if(Dstart == j) break;
				}
			}
		}
		if(i==source_list.getLength()) return 0;
		String tuplet_order = ((Element)tuplet).getAttribute("type");
		
		Dend = Integer.parseInt( ((Element)note).getAttribute("_d-end"));
		
		// removeChild needs tuplet and time-modification as direct children of the note, otherwise
		// it throws a DOMException.
		if(note.getNodeName().equals("note"))
		{
			note.removeChild(tuplet);
			Node time = selectCNode(note, "time-modification", nullnode);
		    note.removeChild(time);
		}
		if(note.getNodeName().equals("chord"))
		{
			NodeList notelist_in_chord = ((Element)note).getElementsByTagName("note");
			for(int k=0; k<notelist_in_chord.getLength(); k++)
			{
				Node note_in_chord = notelist_in_chord.item(k);
				Node t_tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
				if(t_tuplet!=nullnode)
					note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord, "time-modification", nullnode);
			    if(time != nullnode)
				    note_in_chord.removeChild(time);
			}
		}
		
		if(parameter.BeamGroup!=0 && flag==0){
			Node n_type = selectCNode( note, "type", nullnode);
			String s_type = null;
			if(n_type != nullnode) s_type = n_type.getFirstChild().getNodeValue();
			if(s_type != null){
			    if(!s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half"))
			        ((Element)note).setAttribute("note-group", "true");
			}
		}
		
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element)dest_node).setAttribute("_d-end", Integer.toString(Dend));
		
		if(tuplet_order.equals("stop")) return 0;
 		// Continues through restructNodesWithTupletRevised, so only this first node is stripped;
 		// later nodes keep their tuplet marks.
 		return 1+restructNodesWithTupletRevised(
			dest_node, source_list, (Dend), dur, flag, P_stem);
	}
	
// end structure change

/**
 * Regroups the notes and chords of each melody into beam-group elements carrying _d-start, _d-end,
 * NumBeam, tuplet and sequence. parameter supplies BeamGroup and NumBeam.
 */

	/**
	 * Used by the private helpers to create their sentinel elements. BeamGroupingOfNotesAndChords
	 * works on its own parameter, which shadows this field.
	 */

	/** 
	 * put some note(most are chord) with tuplet under the destination node with little modification.
	 * 
	 * @param dest_node - destination node for movement of note or chord with tuplet
	 * @param source_list - contains all note or chord with tuplet, and will be modified on the fly.
	 * @param j - start point to search for the notelist in the source document
	 * @param dur - the duration of this measure; the search ends when j reaches it
	 * @param flag - when 0 and BeamGroup is set, notes shorter than an eighth are marked as note group
	 * @return 0 when no note with tuplet starts at j or the tuplet stops here, otherwise one more than the recursive call
	 */
	private int restructNodesWithTuplet(Node dest_node, NodeList source_list, int j, int dur, int flag) {
		// This is a sentinel passed to selectCNode and compared by identity to detect a missing
		// child. It is never attached to the document.
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0, min_pitch = 9999, nearest_dur = 9999;

		// Reaching the measure duration ends the chain even if more tupleted notes follow.
		if (j == dur) {
			return 0; // end of the xml melody part in this measure
		}
		if (source_list.getLength() == 0) {
			return 0; // end condition for the recursion
		}

		int Dstart = 0, Dend = 0, min_dur = 9999;
		Node note = null, notation = null, tuplet = null;
		/*
		 * Only a note node, or a chord with a note, that has at least
		 * a "tuplet" node is taken into account.
		 */
		int i;
		for (i = 0; i < source_list.getLength(); i++) {
			note = source_list.item(i);
			if (note.getNodeName().equals("note")) {
				tuplet = selectCNode(note, "tuplet", nullnode);
				if (tuplet == nullnode) continue;

				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
				//the note must start at j
				if (Dstart == j) break;
			}
			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k;
				for (k = 0; k < notelist_in_chord.getLength(); k++) {
					Node note_in_chord = notelist_in_chord.item(k);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					if (tuplet != nullnode) break;
				}
				// A chord counts only if one of its inner notes has a tuplet.
				if (k == notelist_in_chord.getLength()) continue;
				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
				//the note must start at j
				if (Dstart == j) break;
			}
		}

		if (i == source_list.getLength()) {
			return 0;
		}
		// For a chord, this is the tuplet of the first inner note that has one.
		String tuplet_order = ((Element) tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element) note).getAttribute("_d-end"));
		if (note.getNodeName().equals("note")) {
			// A bare tupleted note is expected to carry time-modification as well. removeChild
			// with the sentinel, which is no child, throws a DOMException.
			note.removeChild(tuplet);
			Node time = selectCNode(note, "time-modification", nullnode);
			note.removeChild(time);
		}
		if (note.getNodeName().equals("chord")) {
			NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
			for (int k = 0; k < notelist_in_chord.getLength(); k++) {
				Node note_in_chord = notelist_in_chord.item(k);
				Node t_tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
				if (t_tuplet != nullnode) note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord, "time-modification", nullnode);
				if (time != nullnode) {
					note_in_chord.removeChild(time);
				}
			}
		}

		if (parameter.BeamGroup != 0 && flag == 0) {
			Node n_type = selectCNode(note, "type", nullnode);
			String s_type = null;
			if (n_type != nullnode) {
				s_type = n_type.getFirstChild().getNodeValue();
			}
			// Any type other than eighth, quarter or half, such as 16th or whole, gets the mark. A
			// note without a type is not marked.
			if (s_type != null && !s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half")) {
				((Element) note).setAttribute("note-group", "true");
			}
		}
		// Detaching shrinks source_list when it is the live child list of this parent. Each call
		// rescans from index 0, so no index is carried between calls.
		note.getParentNode().removeChild(note);
		dest_node.appendChild(note);
		((Element) dest_node).setAttribute("_d-end", Integer.toString(Dend));
		if (tuplet_order.equals("stop")) {
			return 0;
		}
		// The next call looks for a note starting exactly at this note's end, so a gap ends the
		// chain. The count is one less than the number of notes moved when the chain ends on
		// "stop": start, continue, stop returns 2. When no matching note is found, the count
		// equals the number of notes moved.
		return restructNodesWithTuplet(dest_node, source_list, Dend, dur, flag) + 1;
	}


	/**
	 * find the number of eighth notes
	 * <br>
	 * 
	 * @param melody - melody defined by xml format to inspect the notes
	 * @return the number of 8th notes
	 */
	private int find8thNote(Node melody) {
		// Descendant notes are counted, so notes inside chords are included. Rests and notes
		// without a type are not counted.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList note_list = ((Element) melody).getElementsByTagName("note");
		int num = 0;
		for (int i = 0; i < note_list.getLength(); i++) {
			Node note = note_list.item(i);
			Node n_type = selectCNode(note, "type", nullnode);
			if (n_type != nullnode) {
				Node rest = selectCNode(note, "rest", nullnode);
				if (rest == nullnode) {
					String type = n_type.getFirstChild().getNodeValue();
					if (type.equals("eighth")) num++;
				}
			}
		}
		return num;
	}

	/**
	 *		sort notes in order of note's start points
	 *
	 * @param melody -	melody defined by xml format to sort the notes
	 */
	private void sortNotesByDuration(Node melody) {
		NodeList note_list = melody.getChildNodes();

		/*	remove text and backup nodes		*/
		for (int i = 0; i < note_list.getLength(); i++) {
			Node n_min = note_list.item(i);
			if (n_min.getNodeName().equals("#text")) {
				n_min.getParentNode().removeChild(n_min);
				// getChildNodes is live, so a removal shifts the next node to i. Stepping back
				// keeps that node from being skipped.
				i--;
			}
			if (n_min.getNodeName().equals("backup")) {
				n_min.getParentNode().removeChild(n_min);
				i--;
			}
		}

		/*	find the node with the earliest start and put it at the current position	*/
		for (int i = 0; i < note_list.getLength() - 1; i++) {
			Node n_min = note_list.item(i);
			String min_s = ((Element) n_min).getAttribute("_d-start");
			// Children without a _d-start are never moved. They are skipped both as position i and
			// as candidates, and every swap involves only nodes that have a start.
			if (min_s == null || min_s.length() == 0) {
				continue;
			}
			int min = Integer.parseInt(min_s);
			int seq = 0;
			try {
				seq = Integer.parseInt(((Element) n_min).getAttribute("sequence"));
			} catch (NumberFormatException e) {
			}
			// The sort key is start times 10000 plus sequence, so equal starts keep sequence
			// order; start 12 with sequence 3 gives 120003. Sequence must stay below 10000, and
			// the key overflows an int once start passes 214748.
			min = min * 10000 + seq;
			int k = i;

			for (int j = i + 1; j < note_list.getLength(); j++) {
				Node n_aj = note_list.item(j);
				String aj_s = ((Element) n_aj).getAttribute("_d-start");
				if (aj_s == null || aj_s.length() == 0) {
					continue;
				}
				int aj = Integer.parseInt(aj_s);
				try {
					seq = Integer.parseInt(((Element) n_aj).getAttribute("sequence"));
				} catch (NumberFormatException e) {
					// seq is shared with the outer node, so it is reset here. Otherwise a missing
					// sequence would reuse the previous node's value.
					seq = 0;
				}
				aj = aj * 10000 + seq;
				if (aj < min) {
					min = aj;
					k = j;
				}
			}
			if (k != i) {
				// This is a swap: replaceChild moves item i into k's slot and returns the earliest
				// node, which insertBefore then places at i. For example, [A,B,C] with k = 2
				// becomes [C,B,A].
				Node old = melody.replaceChild(note_list.item(i), note_list.item(k));
				melody.insertBefore(old, note_list.item(i));
			}
		}
	}

	/**
	 * Per part, measure and melody, this runs a tuplet pass, then a beam pass, then a cleanup that
	 * dissolves short groups and adds durations, and finally sorts by start.
	 */
	public void BeamGroupingOfNotesAndChords(Document xmldoc){
			  Node nullnode = xmldoc.createElement("nullnode");
			  NodeList parts = xmldoc.getElementsByTagName("part");
			  for (int pp = 0; pp < parts.getLength(); pp++) {
			    // for (all parts)
			    NodeList measure_list = ((Element) parts.item(pp))
			        .getElementsByTagName("measure");
			    // [Enhance] only get standard MusicXML top part(s) treble/melody
			    int div = 1;
			    // Defaults are 4/4 with divisions 1. They carry from measure to measure within a
			    // part and reset for each part.
			    int beat_type = 4;
			    int div_beat = 1;;
			    int beats = 4;
			    for (int m = 0; m < measure_list.getLength(); m++) {
			      Node measure = measure_list.item(m); // now do for a
			                                           // Measure
			      NodeList melody_list = ((Element) measure)
			          .getElementsByTagName("melody");
			      NodeList div_list = ((Element) measure)
			          .getElementsByTagName("divisions");
			      // A measure without divisions keeps the previous measure's value.
			      if (div_list != null && div_list.getLength() != 0) {
			        div = Integer.parseInt(div_list.item(0).getFirstChild()
			            .getNodeValue());
			      }
			      NodeList beat_t_list = ((Element) measure)
			          .getElementsByTagName("beat-type");
			      if (div_list != null && beat_t_list.getLength() != 0) {
			        // Beat values are read from a "number" attribute, not from element text.
			        beat_type = Integer
			            .parseInt(((Element) beat_t_list.item(0))
			                .getAttribute("number"));
			      }
			      NodeList beats_list = ((Element) measure)
			          .getElementsByTagName("beats");
			      if (div_list != null && beat_t_list.getLength() != 0) {
			        beats = Integer
			            .parseInt(((Element) beats_list.item(0))
			                .getAttribute("number"));
			      } // Count beats required for atoms in this measure
			      // This is divisions per beat. For example, divisions 2 with beat-type 8 gives 1,
			      // and 6/8 then triples it to 3. 3/8 is not tripled here.
			      div_beat = (div * 4) / beat_type; // divisions per beat
			      if ((beats % 3 == 0) && (beats != 3))
			        div_beat = 3 * div_beat; // Dotted
			      // [Enhance] add anything for 3/3 and 6/4 here

			      Node measure_duration = selectCNode(measure,
			          "measure_duration", nullnode);

			      // Each measure needs a measure_duration child with a numeric _dur; otherwise
			      // parseInt throws.
			      int dur = Integer.parseInt(((Element) measure_duration)
			          .getAttribute("_dur")); // measure duration
			      int i;
			      for (i = 0; i < melody_list.getLength(); i++) {
			        // for (all melodies)
			        Node melody = melody_list.item(i);
			        int j;
			        // The count is taken before any regrouping, so it reflects the melody as read.
			        int ThereIs8thNote_in_measure = find8thNote(melody);

			        int kk;
			        // select all the notes that are roots of beam groups in
			        // the measure
			        Node tmp_melody = xmldoc.createElement("melody");

			        // put notes in tuplets (with a lot of changes)
			        // under a private node "beam-group" and get the
			        // beamgroups
			        NodeList list_notes_in_measure = melody.getChildNodes();
			        // There are at most NumBeam tuplet groups per melody. Every pass rescans from
			        // the start because the node found last time has been removed.
			        for (j = 0; j < parameter.NumBeam; j++) {
			          Node note_in_measure = null;
			          Node tuplet = null;
			          String P_stem = "";
			          // for (all children)
			          for (kk = 0; kk < list_notes_in_measure.getLength(); kk++) {
			            // locate first node with a tuplet attached
			            note_in_measure = list_notes_in_measure.item(kk);
			            if (note_in_measure.getNodeName().equals("note")) {
			              tuplet = selectCNode(note_in_measure, "tuplet",
			                  nullnode);
			              if (tuplet == nullnode)
			                continue;
			              String tuplet_order = ((Element) tuplet)
			                  .getAttribute("type");
			              Node stem = selectCNode(note_in_measure, "stem",
			                  nullnode);
			              if (stem != nullnode)
			                P_stem = stem.getFirstChild().getNodeValue();
			              // Only a tuplet of type "start" opens a group. P_stem keeps the stem of
			              // the last tupleted note seen.
			              if (tuplet_order.equals("start"))
			                break;
			            }
			            if (!note_in_measure.getNodeName().equals("chord"))
			              continue;
			            NodeList notelist_in_chord = ((Element) note_in_measure)
			                .getElementsByTagName("note");
			            int k;
			            for (k = 0; k < notelist_in_chord.getLength(); k++) {
			              Node note_in_chord = notelist_in_chord.item(k);
			              tuplet = selectCNode(note_in_chord,
			                      "tuplet", nullnode);
			              Node stem = selectCNode(note_in_chord, "stem",
			                      nullnode);
			              if (stem != nullnode)
			                P_stem = stem.getFirstChild().getNodeValue();
			              if (tuplet != nullnode)
			                break;
			            }
			            // A chord with no tupleted note leaves tuplet as the sentinel, whose type
			            // is empty, so the chord is passed over.
			            String tuplet_order = ((Element) tuplet)
			                .getAttribute("type");
			            if (!tuplet_order.equals("start"))
			              continue;
			            break;
			          }
			          if (kk == list_notes_in_measure.getLength())
			            // did not find a tuplet in this measure
			            break; // this ends finding tuplets in this MEASURE

			          // now wrap this TUPLET in the member of the beamgroup
			          // list which it represents
			          Node t_modif = null;
			          String tuplet_type = "unknown";
			          if (tuplet != null)
			            t_modif = selectCNode(tuplet.getParentNode(),
			                "time-modification", nullnode);
			          if (t_modif != nullnode)
			            tuplet_type = ((Element) t_modif).getFirstChild()
			                .getNodeValue();

			          Node beam_group = xmldoc.createElement("beam-group"); // create new beam
			          int Dstart = Integer.parseInt(((Element) note_in_measure)
			              .getAttribute("_d-start"));
			          int Dend = Integer.parseInt(((Element) note_in_measure)
			              .getAttribute("_d-end"));
			          ((Element) beam_group).setAttribute("NumBeam",
			              Integer.toString(j));
			          ((Element) beam_group).setAttribute("_d-start",
			              Integer.toString(Dstart));
			          ((Element) beam_group).setAttribute("_d-end",
			              Integer.toString(Dend));
			          ((Element) beam_group).setAttribute("tuplet", tuplet_type);
			          // put beam_group into the temporary melody but not
			          // sorted by position duration
			          tmp_melody.appendChild(beam_group);
			          // Removal shrinks the live list_notes_in_measure, so later scans do not find
			          // this node again.
			          note_in_measure.getParentNode().removeChild(note_in_measure);
			          /* now collect nodes for this beam1 */
			          beam_group.appendChild(note_in_measure);
			          restructNodesWithTupletRevised(beam_group,
			              list_notes_in_measure, Dend, dur,
			              ThereIs8thNote_in_measure, P_stem); // gather all the nodes of a beamgroup

			        } // this is the end of wrapping TUPLETS in beamgroups
			          // in the MEASURE

			        // find beams for notes
			        boolean flag_inachord_16 = true;
			        // For 3/8 only: a leading 16th triples div_beat. With six typed elements,
			        // flag_inachord_16 false later forces flag 2.
			        if ((beat_type == 8) && (beats == 3)) {
			          NodeList type = ((Element) melody)
			              .getElementsByTagName("type");
			          // [Enhance] this will have flaws from time to
			          // time and need the direction treatement
			          if (type.getLength() != 0) {
			            Node ftype = type.item(0).getFirstChild();
			            if (ftype.getNodeValue().equals("16th")) {
			              div_beat = 3 * div_beat;
			            }
			            if (type.getLength() == 6) {
			              NodeList rest = ((Element) melody)
			                  .getElementsByTagName("rest"); // count rests in this melody
			              if (rest.getLength() > 1)
			                flag_inachord_16 = false;
			              if ((rest.getLength() == 1)
			                  && (selectCNode(ftype.getParentNode(),
			                      "rest", null) == null))
			                flag_inachord_16 = false;
			            }
			          }
			        }
			        // This is a snapshot that includes the 3/8 adjustment. It is used for the
			        // off-beat tests and passed on to the grouping call.
			        int b38_div_beat = div_beat;
			        for (j = 0; j < parameter.NumBeam; j++) {
			          Node note_in_measure = null;
			          // This is set once any rest is scanned before the beam start, not only the
			          // rest directly before it. Chords never set it.
			          boolean previous_note_is_rest = false;
			          String P_stem = "";
			          for (kk = 0; kk < list_notes_in_measure
			              .getLength(); kk++) {
			            note_in_measure = list_notes_in_measure.item(kk);
			            if (note_in_measure.getNodeName().equals("note")) { // is
			                                                                // a
			                                                                // note
			              if (selectCNode(note_in_measure, "rest", nullnode) != nullnode) {
			                previous_note_is_rest = true; // no matter
			                                              // what this
			                                              // iteration
			                                              // is
			              }
			              Node beam = selectCNode(note_in_measure, "beam",
			                      nullnode);
			              if ((beam == nullnode)
			                      || (selectCNode(note_in_measure, "grace",
			                          nullnode) != nullnode))
			                continue;
			              String beam_order = beam.getFirstChild()
			                  .getNodeValue();
			              // A beam starts at a stemmed note whose beam is not "end". Notes that
			              // end a beam are skipped.
			              if (beam_order.equals("end") || (selectCNode(
			                  note_in_measure, "stem", nullnode) == nullnode))
			                continue;
			              // note has a beam (><) and it is not in
			              // grace notes and we have a stem
			              Node stem = selectCNode(note_in_measure, "stem",
			                  nullnode);
			              P_stem = stem.getFirstChild().getNodeValue(); // get
			                                                            // stem
			                                                            // direction
			              break; // out of kk
			            } // closes note
			            if (note_in_measure.getNodeName().equals("chord")) { // a
			                                                                 // chord
			              NodeList notes_in_chord = ((Element) note_in_measure)
			                  .getElementsByTagName("note");
			              // line next is suspicious [Enhance]
			              int k;
			              for (k = 0; k < notes_in_chord.getLength(); k++) {
			                Node note = notes_in_chord.item(k);
			                Node beam = selectCNode(note, "beam", nullnode);
			                if (beam == nullnode)
			                  continue;
			                if (selectCNode(note_in_measure, "grace",
			                    nullnode) != nullnode)
			                  continue;
			                String beam_order = beam.getFirstChild()
			                    .getNodeValue();
			                if (beam_order.equals("end"))
			                  continue;
			                Node stem = selectCNode(note, "stem", nullnode);
			                if (stem != nullnode) {
			                  P_stem = stem.getFirstChild().getNodeValue(); // why are we in here if not stem? [Enhance]
			                  break; // out of k
			                }
			              } // closes note in chord
			              if (k == notes_in_chord.getLength())
			                continue; // matches k
			              break; // out of kk
			            } // closes chord
			          } // closes kk
			          if (kk == list_notes_in_measure.getLength()) {
			            // did not find a beam in this measure
			            break; // leave looping for beams
			          }
			          Node beam_group = xmldoc.createElement("beam-group");
			          String S_Dstart = ((Element) note_in_measure)
			              .getAttribute("_d-start");
			          // A beam note without a _d-start ends the beam search for this melody.
			          if (S_Dstart == null || S_Dstart.length() == 0)
			            break; // leave looping for beams
			          int Dstart = Integer.parseInt(S_Dstart); // will be
			                                                   // position
			                                                   // of the
			                                                   // beam
			          int Dend = Integer.parseInt(((Element) note_in_measure)
			              .getAttribute("_d-end")); // will be position of
			                                        // the beam after it
			          ((Element) beam_group).setAttribute("NumBeam",
			              Integer.toString(j));
			          ((Element) beam_group).setAttribute("_d-start",
			              Integer.toString(Dstart));
			          ((Element) beam_group).setAttribute("tuplet", "none");
			          /* append beam_group to the temporary melody */
			          tmp_melody.appendChild(beam_group);
			          note_in_measure.getParentNode()
			              .removeChild(note_in_measure);
			          /*** now collect nodes ***/
			          beam_group.appendChild(note_in_measure);

			          // heuristics to determine the beam problem [Enhance]
			          NodeList m_dur = ((Element) melody.getParentNode()
			              .getParentNode())
			              .getElementsByTagName("measure_duration");

			          int measure_dur = 0;
			          int b_dur = (4 * div * beats) / beat_type;
			          if (m_dur.getLength() != 0) {
			            measure_dur = Integer
			                .parseInt(((Element) m_dur.item(0))
			                    .getAttribute("_dur"));
			          }
			          // Flag precedence: the tests below set 0, 1 or -2. Any eighth note in the
			          // melody then overrides that with the eighth count, and flag_inachord_16
			          // false overrides everything with 2.
			          int flag = 0;
			          int duration = Dend - Dstart;
			          if ((parameter.BeamGroup != 0)
			              && (ThereIs8thNote_in_measure == 0)
			              && previous_note_is_rest) {
			            NodeList types = ((Element) note_in_measure)
			                .getElementsByTagName("type");
			            Node n_type = nullnode;
			            if (types.getLength() != 0)
			              n_type = types.item(0);
			            // [Enhance] doubts this will catch anacruses right
			            String s_type = null;
			            // Example: with div_beat 2, a note at 3 lasting 1 gives 3 % 2 == 1, so
			            // this branch is taken and the note may be marked.
			            if ((Dstart % div_beat) == duration) { // broken
			                                                    // heuristic
			              flag = 0;
			              if (n_type != nullnode) {
			                s_type = n_type.getFirstChild().getNodeValue();
			                if (!s_type.equals("eighth") && !s_type.equals("quarter")
			                    && !s_type.equals("half")) {
			                  ((Element) note_in_measure).setAttribute("note-group",
			                      "true");
			                }
			              }
			            } else {
			              // A start off the beat grid gives -2.
			              if (Dstart % b38_div_beat != 0)
			                flag = -2;
			              if (n_type != nullnode) {
			                s_type = n_type.getFirstChild().getNodeValue();
			                if ((beat_type == 8)
			                    && ((beats % 3) != 0)
			                    && s_type.equals("16th"))
			                  flag = 1;
			              }
			            }
			          } else if (Dstart % b38_div_beat != 0)
			            flag = -2;
			          // [Enhance] next lines are one of many possible ways
			          // to adjust for beams being across bars.
			          if (ThereIs8thNote_in_measure > 0)
			            flag = ThereIs8thNote_in_measure;
			          if (!flag_inachord_16)
			            flag = 2;
			          // end heuristics
			          restructNodesAndChordsWithBeam(beam_group,
			              list_notes_in_measure, Dend, dur, flag, b38_div_beat,
			              P_stem); // which part to copy with what grouping

			        } // end find beams for notes

			        NodeList beam_group_list = ((Element) tmp_melody)
			            .getElementsByTagName("beam-group");
			        if (beam_group_list.getLength() != 0) {
			          int n = 0;
			          for (j = 0; j < beam_group_list.getLength(); j++) { // for
			                                                                  // (all
			                                                                  // beams)
			            Node n_beam_group = beam_group_list.item(j);
			            if (!((Element) n_beam_group).getAttribute("tuplet")
			                .equals("none")) {
			              ; // we have tuplet
			            } else { // if beam has only 1 note/chord, there
			                     // must be no beam.
			                     // if beam has only 2 notes/chord, there
			                     // must be no beam except for BeamGroup
			                     // == 2.
			              NodeList note_list = n_beam_group.getChildNodes();
			              int k, num_note_chord = 0;
			              for (k = 0; k < note_list.getLength(); k++) {
			                Node note = note_list.item(k);
			                if (note.getNodeName().equals("note")
			                    || note.getNodeName().equals("chord"))
			                  num_note_chord++;
			              }
			              if (num_note_chord == 0) {
			                continue; // leave this beam-group as it is
			              }
			              // A group of one note or chord, or of two unless BeamGroup is 2, is
			              // dissolved. Its members go back to the melody and the group gets no
			              // number.
			              if ((num_note_chord == 1)
			                  || ((num_note_chord == 2) && (parameter.BeamGroup != 2))) {
			                for (k = 0; k < note_list.getLength(); k++) {
			                  Node note = note_list.item(k);
			                  if (note.getNodeName().equals("note")
			                      || note.getNodeName().equals("chord")) {
			                    n_beam_group.removeChild(note);
			                    melody.appendChild(note);
			                    // note_list is live, so a removal shifts the next child into k.
			                    k--;
			                  }
			                }
			                continue;
			              }
			            }
			            ((Element) n_beam_group).setAttribute("NumBeam",
			                Integer.toString(n++));
			            int Dstart = Integer.parseInt(((Element) n_beam_group)
			                .getAttribute("_d-start"));
			            String S_Dend = ((Element) n_beam_group)
			                .getAttribute("_d-end");

			            int Dend = Integer.parseInt(S_Dend);
			            Node duration = xmldoc.createElement("duration");
			            // assume beamgroup has notes or chord
			            NodeList note_b_list = ((Element) n_beam_group)
			                .getElementsByTagName("note");
			            String seq = ((Element) note_b_list
			                .item(0)).getAttribute("sequence");
			            ((Element) n_beam_group).setAttribute("sequence", seq);
			           
			            // This runs before the duration element below is inserted, so only the
			            // members' own duration elements are compared.
			            CheckNoteDurationInBeamGroup(n_beam_group);

			            // notes marked as note group get the type "beam"
			            // when the group is long enough
			            for (int i1 = 0; i1 < note_b_list.getLength(); i1++) {
			              Node note_b = note_b_list.item(i1);
			              String note_group = ((Element) note_b)
			                  .getAttribute("note-group");
			              // Inside a chord the mark is read from the chord element, which
			              // CheckNoteDurationInBeamGroup does not clear.
			              if (note_b.getParentNode().getNodeName().equals("chord"))
			                note_group = ((Element) note_b
			                    .getParentNode()).getAttribute("note-group");
			              if (note_group.equals("true")) {
			                Node type = selectCNode(note_b, "type",
			                    nullnode);
			                // The rewrite needs the group span to be at least two thirds of a
			                // beat. With b38_div_beat 3, the span must be 2 or more.
			                if ((Dend - Dstart) >= (b38_div_beat * 2) / 3) {
			                  type.removeChild(type.getFirstChild());
			                  type.appendChild(xmldoc
			                      .createTextNode("beam"));
			                }
			              }
			            }

			            n_beam_group.insertBefore(duration, n_beam_group
			                .getFirstChild());
			            duration.appendChild(xmldoc.createTextNode(Integer
			                .toString(Dend - Dstart)));

			            n_beam_group.getParentNode().removeChild(n_beam_group);
			            melody.appendChild(n_beam_group);
			            // beam_group_list is live over tmp_melody, so moving a group out shifts
			            // the next one into j. Dissolved groups stay in tmp_melody and are passed
			            // by the plain j++.
			            j--;
			          } // closes for j
			        } // closes for (all beams)

			      } // closes i
			      // Sorting after all melodies puts appended groups and returned notes back into
			      // start order.
			      NodeList n_melody_list = ((Element) measure)
			          .getElementsByTagName("melody");
			      for (i = 0; i < n_melody_list.getLength(); i++) {
			        Node melody = n_melody_list.item(i);
			        sortNotesByDuration(melody);
			      }
			    } // closes m
			  }
			  }

			  /**
			   * remove the note-group marks of the notes in a beam group
			   * when the durations in the group differ
			   * <br>
			   * 
			   * @param beam_group - the beam group to be checked
			   */
			  private void CheckNoteDurationInBeamGroup(Node beam_group) {
			    NodeList duration = ((Element) beam_group)
			        .getElementsByTagName("duration");
			    if (duration.getLength() == 0)
			      return;
			    // Durations are compared as text, so "2" and "02" count as different.
			    String dur = duration.item(0).getFirstChild().getNodeValue();
			    // skip the durations equal to the first one
			    int i = 1;
			    while (i < duration.getLength()
			        && duration.item(i).getFirstChild().getNodeValue().equals(dur)) {
			      i++;
			    }
			    if (i == duration.getLength()) {
			      return; // no operation for a beamgroup with same durations.
			    }
			    // Every descendant note loses its mark; marks on chord elements stay.
			    NodeList noteL = ((Element) beam_group).getElementsByTagName("note");
			    for (i = 0; i < noteL.getLength(); i++) {
			      Node note = noteL.item(i);
			      if (((Element) note).hasAttribute("note-group")) {
			        ((Element) note).removeAttribute("note-group");
			      }
			    }
			  }


	private void BeamGroupingOfNotesAndChords_Org(Document xmldoc)			//ビーム処理関数
	{
		// Sentinel handed to selectCNode. Results are compared with it by identity to mean "not
		// found", so it must stay the same object for the whole pass.
		Node		nullnode			=	xmldoc.createElement( "nullnode");
		NodeList     parts 		= xmldoc.getElementsByTagName("part");

		for(int pp = 0; pp < parts.getLength(); pp++)
		{
			NodeList     measure_list 		= ((Element) parts.item(pp)).getElementsByTagName("measure");
			// Defaults for the part. A measure without divisions, beat-type or beats keeps the
			// last values read in this part.
			int			 div			= 1;
			int			 beat_type	= 4;	/* 拍の基本は分音符 */
			int			 div_beat	= 1;
			int			 beats		= 4;  /* 拍の個数 */

			for(int  m = 0; m < measure_list.getLength(); m++)
			{
				Node	measure			= measure_list.item(m);
				NodeList	melody_list		= ((Element) measure).getElementsByTagName("melody");
				
				for ( int i = 0; i < melody_list.getLength(); i++)
				{
					Node		melody		= melody_list.item(i);
					NodeList	div_list	= ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("divisions");
				
					if(div_list != null && div_list.getLength() != 0)	
					{
						div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
					}
					NodeList	beat_t_list	= ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("beat-type");
				
					if(div_list != null && beat_t_list.getLength() != 0)	
					{
						// Beat-type and beats come from the number attribute, not from element
						// text.
						beat_type = Integer.parseInt((((Element) beat_t_list.item(0)).getAttribute("number")));
					}
					NodeList	beats_list	= ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("beats");
					
					if(div_list != null && beat_t_list.getLength() != 0)	
					{
						beats = Integer.parseInt((((Element) beats_list.item(0)).getAttribute("number")));
					}
				
					// For example, divisions 480 and beat-type 4 give 480 per beat, and divisions
					// 2 and beat-type 8 give 1.
					div_beat = div*4/beat_type;						/* 分音符あたりの divisions を計算	*/
					// Meters such as 6/8 or 9/8 count a beat as three base units, so 6/8 with
					// divisions 2 gives 3. 3/8 is left as is.
					if((beats % 3) == 0 && beats != 3) div_beat *= 3;	/* 3の倍数(3以外)の場合 div_beat を3倍にする */
					int ThereIs8thNote_in_measure = find8thNote(melody);


					{
						{		
							Node		tmp_melody		= xmldoc.createElement("melody");
							NodeList   list_notes_in_measure = melody.getChildNodes();
							Node		measure_duration	= selectCNode( melody.getParentNode().getParentNode(),"measure_duration", nullnode);
							int 		dur			= Integer.parseInt(((Element) measure_duration).getAttribute("_dur"));
						
						
							/* find tuplet */
							for (int	j = 0; j < parameter.NumBeam;) {
								Node		note_in_measure		= null;
								Node		tuplet			= null;
								String		P_stem	= "";
								int			kk;
								for ( kk = 0; kk < list_notes_in_measure.getLength(); kk++) 
								{
									note_in_measure = list_notes_in_measure.item(kk);
							
									if( note_in_measure.getNodeName().equals("note"))
									{
										tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
										if (tuplet == nullnode) continue;
										String		tuplet_order = ((Element) tuplet).getAttribute("type");
										Node		stem 	= selectCNode( note_in_measure, "stem", nullnode);
										// The stem of the last scanned note is kept even when that
										// note is not a tuplet start.
										if(stem != nullnode) P_stem = stem.getFirstChild().getNodeValue();
								
										if(tuplet_order.equals("start"))	/* 連符の開始であることを確かめる */
										{
											break;
										}
									}
									if(!note_in_measure.getNodeName().equals("chord")) continue;
									{

										NodeList	notelist_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
										for(int k = 0; k < notelist_in_chord.getLength(); k++)
										{
											Node	note_in_chord = notelist_in_chord.item(k);
											tuplet = selectCNode( note_in_chord, "tuplet", nullnode);
											Node		stem 	= selectCNode( note_in_chord, "stem", nullnode);
											if(stem != nullnode) P_stem = stem.getFirstChild().getNodeValue();
											if (tuplet != nullnode) break;
										} 
						
										String		tuplet_order = ((Element) tuplet).getAttribute("type"); 
										if(tuplet_order.equals("start"))	/* 連符の開始であることを確かめる */
										{
											break;
										}
									}
								}

								if(kk == list_notes_in_measure.getLength()) break;

								{
									String		tuplet_type	= "unknown";
									Node		t_modif = null; 
									if(tuplet != null) t_modif = selectCNode( tuplet.getParentNode(), "time-modification", nullnode);         
									if(t_modif != nullnode) tuplet_type=((Element) t_modif).getFirstChild().getNodeValue(); 
									{
										Node	beam_group	= xmldoc.createElement("beam-group"); 
										// parseInt throws unless the start note carries both
										// _d-start and _d-end.
										int		Dstart		= Integer.parseInt(((Element) note_in_measure).getAttribute("_d-start"));
										int		Dend		= Integer.parseInt(((Element) note_in_measure).getAttribute("_d-end"));
										((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
										((Element) beam_group).setAttribute("_d-start", Integer.toString(Dstart));
										((Element) beam_group).setAttribute("_d-end", Integer.toString(Dend));
										((Element) beam_group).setAttribute("tuplet", tuplet_type);
										// tmp_melody is never part of the document. Groups wait
										// there until they are reattached below.
										tmp_melody.appendChild(beam_group);
										(note_in_measure.getParentNode()).removeChild(note_in_measure);
										beam_group.appendChild(note_in_measure);
										restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur, ThereIs8thNote_in_measure, P_stem); 
										j++;
									}
								}
							}
							boolean		flag_inachord_16 = true;
							// In 3/8, a leading 16th triples the beat. Six typed notes with more
							// than one rest, or with one rest not on the first note, force flag 2.
							if(beat_type == 8 && beats == 3)	// 8分の3拍子の場合の処理
							{
								NodeList	type = ((Element) melody).getElementsByTagName("type");
								if(type.getLength() != 0)
								{
									Node	ftype = type.item(0).getFirstChild();
									if(ftype.getNodeValue().equals("16th")) div_beat *= 3;
									if(type.getLength() == 6) {
										NodeList	rest = ((Element) melody).getElementsByTagName("rest");
										if(rest.getLength() > 1) flag_inachord_16 = false;
										if(rest.getLength() == 1 && selectCNode(ftype.getParentNode(), "rest", null) == null) flag_inachord_16 = false;
									}
								}
							}
							// Copy taken after the 3/8 adjustment and used as the beat length from
							// here on.
							int			b38_div_beat = div_beat;	/* 8分の3拍子の処理のためのダミー */
							for (int	j = 0; j < parameter.NumBeam;) {
								boolean		previous_note_is_rest = false;
								String		P_stem	= "";
								Node		note_in_measure = null;
								int			kk;
								for ( kk = 0; kk < list_notes_in_measure.getLength(); kk++) {
									note_in_measure = list_notes_in_measure.item(kk);
							
									if (note_in_measure.getNodeName().equals("note")) {
										// Set by any rest met before the group start, and reset
										// for each group.
										if(selectCNode( note_in_measure, "rest", nullnode) != nullnode) previous_note_is_rest = true;
										Node	beam = selectCNode( note_in_measure, "beam", nullnode);
										String	beam_order;
										Node	stem;
										// A group starts only at a note whose beam is not "end"
										// and that has a stem.
										if (beam == nullnode)
											continue;
										else if (
												(beam_order = beam.getFirstChild().getNodeValue()).equals("end"))
											continue;
										if((stem = selectCNode( note_in_measure, "stem", nullnode))!= nullnode)
											P_stem = stem.getFirstChild().getNodeValue();
										else continue;
									}
									else if (note_in_measure.getNodeName().equals("chord")) {
										boolean		ret = false;
										NodeList	notes_in_chord = ((Element) note_in_measure).getElementsByTagName("note");
										for (int	k1 = 0; k1 < notes_in_chord.getLength(); k1++) {
											Node	note = notes_in_chord.item(k1);
											Node	beam = selectCNode( note, "beam", nullnode);
											if (beam == nullnode) continue;
											String	beam_order = beam.getFirstChild().getNodeValue();
											if (beam_order.equals("end")) continue;
											Node	stem;
											if((stem = selectCNode( note, "stem", nullnode))!= nullnode) {
												P_stem = stem.getFirstChild().getNodeValue();
												ret = true;
												break;
											}
										}
										if(!ret) continue;
									}
									else continue;

									break;
								}

								if(kk == list_notes_in_measure.getLength()) break;
								else {
									{
										Node	beam_group	= xmldoc.createElement("beam-group"); 
										String	S_Dstart	= ((Element) note_in_measure).getAttribute("_d-start");
										// A start note without _d-start ends the grouping of this
										// melody.
										if(S_Dstart == null || S_Dstart.length() == 0) break;
										int		Dstart	= Integer.parseInt(S_Dstart);
										int		Dend	= Integer.parseInt(((Element) note_in_measure).getAttribute("_d-end"));
										((Element) beam_group).setAttribute("NumBeam", Integer.toString(j));
										((Element) beam_group).setAttribute("_d-start", Integer.toString(Dstart));
										((Element) beam_group).setAttribute("tuplet", "none");
										tmp_melody.appendChild(beam_group);
										(note_in_measure.getParentNode()).removeChild(note_in_measure);
										beam_group.appendChild(note_in_measure);
										NodeList m_dur = ((Element) melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
										int measure_dur = 0;
										int b_dur = 4*div*beats/beat_type;
								
										if(m_dur.getLength() != 0) measure_dur = Integer.parseInt(((Element) m_dur.item(0)).getAttribute("_dur"));
										int			flag		= 0;
										int duration = Dend - Dstart;
										if(parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0 && previous_note_is_rest){
											// For example, beat 4, start 2 and length 2 fill the
											// back half of the beat. Types other than eighth,
											// quarter and half are then tagged note-group.
											if(Dstart%div_beat == duration) {
												flag = 0;
												Node n_type = selectCNode(note_in_measure, "type", nullnode);
												String s_type = null;
												if(n_type != nullnode) {
													s_type = n_type.getFirstChild().getNodeValue();
													if(s_type.equals("eighth") ||
															s_type.equals("quarter") ||
															s_type.equals("half")) ;//これらの音の型の場合なにもない
													else
														((Element) note_in_measure).setAttribute("note-group", "true");
												}
											}
											else 
											{
												if(Dstart%b38_div_beat != 0) flag = -2;          // 8分3拍子のアクセントの処理
											}
										}
										else 
										{
											// -2 marks a group that does not start on a beat.
											if(Dstart%b38_div_beat != 0) flag = -2;          // 8分3拍子のアクセントの処理
										}
										// The find8thNote result overrides -2, and the 3/8 rest
										// rule overrides both.
										if(ThereIs8thNote_in_measure > 0) flag = ThereIs8thNote_in_measure;
										if(!flag_inachord_16) flag = 2;

										restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur, flag, b38_div_beat, P_stem); 
										j++;
									}
								}
							}
					
							/* beam_group を melody につなぐ */
							{

								NodeList		beam_group_list = ((Element) tmp_melody).getElementsByTagName("beam-group");
								if(beam_group_list.getLength() == 0) 
								{
								}
								else
								{
									for(int n = 0, j = 0; j < beam_group_list.getLength(); j++)
									{
										Node n_beam_group = beam_group_list.item(j);
										if (((Element) n_beam_group).getAttribute("tuplet").equals("none")) 
										{
											NodeList note_list = n_beam_group.getChildNodes();
											int num_note_chord = 0;
											for(int k2 = 0; k2 < note_list.getLength(); k2++)
											{
												Node	note = note_list.item(k2);
												if(note.getNodeName().equals("note") || note.getNodeName().equals("chord")) 
													++num_note_chord;
											}
											// Empty groups stay in tmp_melody and are dropped with
											// it.
											if(num_note_chord == 0) continue;

											// Single notes, and pairs unless BeamGroup is 2, go
											// straight back to melody. Tuplet groups are always
											// kept.
											if(num_note_chord == 1 || (num_note_chord == 2 && parameter.BeamGroup != 2)) 
											{
												for(int k2 = 0; k2 < note_list.getLength(); k2++)
												{
													Node	note = note_list.item(k2);
													if(note.getNodeName().equals("note") || note.getNodeName().equals("chord")) 
													{
														n_beam_group.removeChild(note);
														melody.appendChild(note);
														// getChildNodes is live, so removing a note shifts
														// the rest down. Stepping back keeps the next node
														// from being skipped.
														--k2;
													}
												}
												continue;
											}
										}
										((Element) n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
										int Dstart = Integer.parseInt(((Element) n_beam_group).getAttribute("_d-start"));
										String	S_Dend = ((Element) n_beam_group).getAttribute("_d-end");
										int	Dend = Integer.parseInt(S_Dend);
										Node	duration	= xmldoc.createElement("duration");
										NodeList	note_b_list = ((Element) n_beam_group).getElementsByTagName("note");
										for(int i1 = 0; i1 < note_b_list.getLength(); i1++)
										{
											Node	note_b = note_b_list.item(i1);
											String	note_group = ((Element) note_b).getAttribute("note-group");
											if(note_group.equals("true"))
											{
												Node	type = selectCNode(note_b, "type", nullnode);
												// Tagged notes are retyped "beam" when the group
												// spans at least two thirds of a beat; with a beat
												// of 3, that means 2 or more.
												if(Dend - Dstart  >= b38_div_beat*2/3) 
												{
													type.removeChild(type.getFirstChild());
													type.appendChild(xmldoc.createTextNode("beam"));
												}
											}
										}
										// The duration child goes first and holds the group span
										// Dend - Dstart.
										n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());

										duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));
										n_beam_group.getParentNode().removeChild(n_beam_group);
										melody.appendChild(n_beam_group);
										--j;	/* tmp_melody から外したので同じ位置を再度調べる */
									}
								}
							}
						}
					}
				}



				// Sorting runs after grouping, on a fresh list, because groups were appended to
				// melody.
				NodeList		n_melody_list = ((Element) measure).getElementsByTagName("melody");
				for ( int i = 0; i < n_melody_list.getLength(); i++)
                        	{
					Node		melody = n_melody_list.item(i); 
					sortNotesByDuration(melody); 
				}
			}			
		}
		return;
	}

	static final private String[] RestType = {
    	"whole", "half", "quarter", "eighth", "16th",   "32nd",    "64th"  };
	/**
	 * Returns 2 to the n; n of 0 or less gives 1.
	 */
	private static int pow2(int n) 
	{
		int	K=1;
		for(int i = 0; i < n; i++) K*=2;
		return K;
	}

	/**
	 * Fills dur with whole rests, then halves down to 64ths, into dest. Returns 1 when the rests
	 * are marked as a tuplet.
	 */
	private int  MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test)
	{
		// Keeps i below the seven RestType entries, so at most six whole rests are made.
		int	e_num	= 7;		/* 2のべき乗なのですみやかに終了 */
		int c_dur	= dur;		/* 休符生成用の残り  */
		int num_tuplet	= 0;
		int t_measure = divisions*4;		/* 全音符の長さ */
		// Powers of two leave the length unchanged, but 3 shortens it. For example, divisions 2
		// and div_test 3 give 8*1*2/3, which truncates to 5.
		t_measure = (t_measure*(div_test/2))*2/div_test; /* 3連符を扱う場合の処理 */
		boolean	mother		=	false;
		boolean first_forward = true;
		Node	note = null;		/* ドットの処理をするためのダミー変数 */

		for ( int i = 1; i < e_num && c_dur >= t_measure; i++) 
		{
			note		= xmldoc.createElement("note");
			Node	rest		= xmldoc.createElement("rest");
			Node	duration	= xmldoc.createElement("duration");
			duration	.appendChild(xmldoc.createTextNode(Integer.toString(t_measure)));
			Node	type		= xmldoc.createElement("type");
			type		.appendChild(xmldoc.createTextNode(RestType[0]));

			note		.appendChild(type);
			note		.appendChild(rest);
			note		.appendChild(duration);
			dest		.appendChild(note);
			first_forward = false;
			c_dur		-=	t_measure;
			mother		=	true;
		}

		if(c_dur != 0)
		{
			/* 残りを2分休符以下の休符で埋める */
			for (int i = 1; i < e_num; i++) 
			{
				int	dur_type	=	t_measure/pow2(i);	/* 音符の種類 */
				if(c_dur < dur_type)	{
					// Skipping a size clears the flag, so a dot is never added across a gap in
					// values.
					mother		=	false;
					continue;
				}
				// A dot replaces a new rest only when the previous pass emitted the next larger
				// value. With t_measure 8, a remainder of 6 becomes a dotted half instead of a
				// half plus a quarter.
				if(mother && parameter.fifthPoint >= 2)
				{
					Node	dot		= xmldoc.createElement("dot");
					note .appendChild(dot);
				}
				else 
				{
					note		= xmldoc.createElement("note");
					Node	rest		= xmldoc.createElement("rest");
					Node 	duration	= xmldoc.createElement("duration");
					duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
					Node	type = xmldoc.createElement("type");
					type.appendChild(xmldoc.createTextNode(RestType[i]));
					note		.appendChild(type);
					note		.appendChild(rest);
					note		.appendChild(duration);
					// Off the beat, every rest after the first goes to the front, so smaller
					// values come first.
					if(on_beat)
						dest.appendChild(note);
					else if(first_forward) 
						dest.appendChild(note);
					else {
						dest.insertBefore(note, dest.getFirstChild());
					}
					first_forward = false;
					mother		=	true;
				}
				c_dur	-= dur_type;
				if(c_dur == 0) break;
				
			}
		}
		// Any div_test other than 2 marks the rests as a tuplet and returns 1.
		if(div_test != 2) {
			MakeTupletAndTime_moduration(xmldoc, dest, div_test);
			return 1;
		}
		return 0;
	}
	/* 休符生成  div_testは分音符に記号をつけるときに使う */
	private int  MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test)
	{					// div_test : 2^n 分音符
		int	e_num	= 7;		/* 2のべき乗なのですみやかに終了 */
		int c_dur	= dur; 		/* 休符生成用の残り  */
		int num_tuplet	= 0;
		int t_measure = divisions*4; 		/* 全音符の長さ */
		t_measure = (t_measure*(div_test/2))*2/div_test; 	/* 3連符を扱う場合の処理 */
		boolean	mother		=	false;
		boolean first_forward = true;
		Node	note = null; 		/* ドットの処理をするためのダミー変数 */

		// Here long fills use half rests, and the remainder starts at quarter rests.
		for ( int i = 1; i < e_num && c_dur >= t_measure/2; i++) 
		{
			note		= xmldoc.createElement("note");
			Node	rest		= xmldoc.createElement("rest");
			Node	duration	= xmldoc.createElement("duration");
			duration	.appendChild(xmldoc.createTextNode(Integer.toString(t_measure/2)));
			Node	type		= xmldoc.createElement("type");
			type		.appendChild(xmldoc.createTextNode(RestType[1]));

			note		.appendChild(type);
			note		.appendChild(rest);
			note		.appendChild(duration);
			dest		.appendChild(note);
			first_forward = false;
			c_dur		-=	t_measure/2;
			mother		=	true;
		}

		if(c_dur != 0)
		{
			/* 残りを4分休符以下の休符で埋める */
			for (int i = 2; i < e_num; i++) 
			{
				int	dur_type	=	t_measure/pow2(i);	/* 音符の種類 */
				if(c_dur < dur_type)	{
					mother		=	false;
					continue;
				}
				if(mother && parameter.fifthPoint >= 2)
				{
					Node	dot		= xmldoc.createElement("dot");
					note .appendChild(dot);
				}
				else 
				{
					note		= xmldoc.createElement("note");
					Node	rest		= xmldoc.createElement("rest");
					Node 	duration	= xmldoc.createElement("duration");
					duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
					Node	type = xmldoc.createElement("type");
					type.appendChild(xmldoc.createTextNode(RestType[i]));
					note		.appendChild(type);
					note		.appendChild(rest);
					note		.appendChild(duration);
					if(on_beat)
						dest.appendChild(note);
					else if(first_forward) 
						dest.appendChild(note);
					else {
						dest.insertBefore(note, dest.getFirstChild());
					}
					first_forward = false;
					mother		=	true;
				}
				c_dur	-= dur_type;
				if(c_dur == 0) break;
				
			}
		}
		if(div_test != 2) {
			MakeTupletAndTime_moduration(xmldoc, dest, div_test);
			return 1;
		}
		return 0;
	}

	private void	MakeTupletAndTime_moduration(Document xmldoc, Node dest, int div_test)
	{
		if(div_test != 2) {
			Node	tuplet		= xmldoc.createElement("tuplet");
			Node	time_m		= xmldoc.createElement("time-modification");
			time_m.appendChild(xmldoc.createTextNode(String.valueOf(div_test)));
			// Both go to the front, so time-modification ends up before tuplet.
			dest.insertBefore(tuplet, dest.getFirstChild());
			dest.insertBefore(time_m, dest.getFirstChild());
		}
	}
	/**
	 * Touches only measures whose _dur is 0 and whose notes all sit inside a forward.
	 */
	private void RmForwardWithNoNoteInMeasure(Document xmldoc)
	{
		NodeList 	parts = xmldoc.getElementsByTagName("part");
		for (int	pp = 0; pp < parts.getLength(); pp++) {
			NodeList M_DUR_L = ((Element) parts.item(pp)).getElementsByTagName("measure_duration");
			for(int i = 0; i < M_DUR_L.getLength(); i++) {
				Node	M_DUR = M_DUR_L.item(i);
				int	dur = Integer.parseInt(((Element) M_DUR).getAttribute("_dur"));
				if(dur == 0) {
					NodeList	notes = ((Element) M_DUR.getParentNode()).getElementsByTagName("note");
					int	num_note = 0;
					if(notes.getLength() != 0) 
					{ 
						for(int j = 0; j < notes.getLength(); j++) 
						{
							Node	note = notes.item(j);
							if(!note.getParentNode().getNodeName().equals("forward")) 
							{
								num_note += 1;
							}
						}
						if(num_note == 0) 
						{
							// Only the forward holding the first note is removed.
							Node	forward = notes.item(0).getParentNode();
							if(forward.getNodeName().equals("forward")) forward.getParentNode().removeChild(forward);
						}
					}
				}
			}
		}
	}

/*
 * Restructures a MusicXML document for braille music translation:
 * regroups forwards and rests into tuplet beam groups, converts chords
 * into in-chord units, and assigns voices to elements.
 */
    /**
     * Must be set before the tuplet and in-chord passes run. They read max_tuplet_length and
     * TypeMelody from it.
     */
    /**
     * Document used to create the voice nodes in MarkVoiceForDirection.
     */

    /**
     * For each measure, hands every forward in a non-dummy melody to MakeRestInForwardRevised with
     * its tuplet length. In melodies where that yields a tuplet count, it then dissolves existing
     * tuplet beam-groups and rebuilds them from the time-modification numbers. Finally it copies
     * tuplet types onto each time-modification.
     */
    private void AppendRestInForwardAndReconstructBeatgroupWithTuplet(Document xmldoc) {
        Node nullnode = xmldoc.createElement("nullnode");
        NodeList parts = xmldoc.getElementsByTagName("part");

        for (int pp = 0; pp < parts.getLength(); pp++) {
            NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
            int beat = 4;
            int beat_type = 4;
            int div = 1;
            for (int kk = 0; kk < measure_list.getLength(); kk++) {
                Node measure = measure_list.item(kk);
                NodeList beats_list = ((Element)measure).getElementsByTagName("beats");
                if (beats_list != null && beats_list.getLength() != 0) {
                    beat = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
                }
                NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type");
                if (beat_type_list != null && beat_type_list.getLength() != 0) {
                    beat_type = Integer.parseInt(((Element)beat_type_list.item(0)).getAttribute("number"));
                }
                NodeList div_list = ((Element)measure).getElementsByTagName("divisions");
                if (div_list != null && div_list.getLength() != 0) {
                    div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
                }
                // Divisions count per quarter note, so this gives divisions per beat unit: div 2
                // in 3/8 gives 2*4/8 = 1. Beats, beat-type and divisions carry over from earlier
                // measures of the same part, and start at 4, 4 and 1.
                int div_beat = div * 4 / beat_type;
                // Compound meters such as 6/8, 9/8 or 12/8 count in groups of three units. So 6/8
                // with div 2 gives a beat of 3 and a half beat (div_beat2) of 1. A plain 3/x meter
                // keeps one unit per beat.
                if (beat % 3 == 0 && beat != 3) {
                    div_beat = 3 * div_beat;
                }
                int div_beat2 = div_beat / 2;
                NodeList melody_list = ((Element)measure).getElementsByTagName("melody");
                if (melody_list == null) continue;
                for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                    Node melody = melody_list.item(kk2);
                    if (((Element)melody.getParentNode()).getAttribute("type").equals("dummy")) continue;
                    int num_tuplet = 0;
                    NodeList forward_list = ((Element)melody).getElementsByTagName("forward");
                    if (forward_list == null) continue;
                    for (int i = 0; i < forward_list.getLength(); i++) {
                        Node forward = forward_list.item(i);
                        Node dur_f = StructureChange.selectCNode(forward, "duration", nullnode);
                        int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
                        int start = Integer.parseInt(((Element)forward).getAttribute("_d-start"));
                        int end = Integer.parseInt(((Element)forward).getAttribute("_d-end"));
                        int test = 0;
                        int div_test = 2;
                        // smallest tuplet length that divides the forward's duration evenly
                        for (int jj = 2; jj < this.parameter.max_tuplet_length; ++jj) {
                            // With div 3 and a duration of 1, jj 2 gives 32 % 3 = 2 and jj 3 gives
                            // 48 % 3 = 0, so div_test is 3. If no jj divides evenly, div_test
                            // keeps the last jj tried. It stays 2 when max_tuplet_length is 2 or
                            // less.
                            test = jj * 16 * c_dur % div;
                            div_test = jj;
                            if (test == 0) break;
                        }
                        // The flag is true when the forward starts on a beat. When neither end is
                        // on a beat, it is true if the forward starts on a half beat. It is false
                        // when only the end is on a beat, or when nothing lines up.
                        if (start % div_beat == 0) {
                            num_tuplet += this.MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                            continue;
                        }
                        if (end % div_beat == 0) {
                            num_tuplet += this.MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                            continue;
                        }
                        if (start % div_beat2 == 0) {
                            num_tuplet += this.MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
                            continue;
                        }
                        num_tuplet += this.MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
                    }
                    // Melodies whose forwards produced no tuplet are left as they are.
                    if (num_tuplet == 0) continue;
                    NodeList time_m_L = ((Element)melody).getElementsByTagName("time-modification");
                    for (int j = 0; j < time_m_L.getLength(); ++j) {
                        Node time_m = time_m_L.item(j);
                        Node p_node = time_m.getParentNode();
                        // A time-modification inside a note of a chord moves up to become a child
                        // of the chord, just before that note. Its document order among the listed
                        // items is unchanged, so j needs no correction.
                        if (!p_node.getParentNode().getNodeName().equals("chord")) continue;
                        p_node.removeChild(time_m);
                        p_node.getParentNode().insertBefore(time_m, p_node);
                    }
                    NodeList beam_group_L = ((Element)melody).getElementsByTagName("beam-group");
                    for (int j = 0; j < beam_group_L.getLength(); ++j) {
                        Node beam_group = beam_group_L.item(j);
                        String tuplet_num = ((Element)beam_group).getAttribute("tuplet");
                        if (tuplet_num.equals("")) continue;
                        NodeList elementL = beam_group.getChildNodes();
                        for (int jj = 0; jj < elementL.getLength(); ++jj) {
                            Node element = elementL.item(jj);
                            if (!(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward"))) continue;
                            // Only note, chord and forward children are lifted out. Anything else
                            // stays inside and is removed with the group. The --jj and --j steps
                            // make up for the live child and tag lists shrinking.
                            beam_group.removeChild(element);
                            --jj;
                            beam_group.getParentNode().insertBefore(element, beam_group);
                            // An element that already carries a time-modification keeps it. Any
                            // other element gets the group's tuplet number as its first child.
                            Node time_m = StructureChange.selectCNode(element, "time-modification", null);
                            if (time_m != null) continue;
                            time_m = xmldoc.createElement("time-modification");
                            time_m.appendChild(xmldoc.createTextNode(tuplet_num));
                            element.insertBefore(time_m, element.getFirstChild());
                        }
                        beam_group.getParentNode().removeChild(beam_group);
                        --j;
                    }
                    NodeList element_L = melody.getChildNodes();
                    Node beam_group = null;
                    String S_post_time_m = "0";
                    int num = 0;
                    for (int j = 0; j < element_L.getLength(); j++) {
                        Node element = element_L.item(j);
                        if ((element).getNodeName().equals("#text")) continue;
                        String Sdstart = ((Element)element).getAttribute("_d-start");
                        if (Sdstart.equals("")) continue;
                        String Sdend = ((Element)element).getAttribute("_d-end");
                        if (Sdend.equals("")) continue;
                        int dstart = Integer.parseInt(Sdstart);
                        int dend = Integer.parseInt(Sdend);
                        // Zero-length elements lying on a beat boundary stay outside any group.
                        if (dstart == dend && dstart % div_beat == 0) continue;
                        Node time_md = StructureChange.selectCNode(element, "time-modification", null);
                        if (time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")) {
                            String S_time_m = time_md.getFirstChild().getNodeValue();
                            if (!S_post_time_m.equals(S_time_m)) {
                                beam_group = xmldoc.createElement("beam-group");
                                ((Element)beam_group).setAttribute("tuplet", S_time_m);
                                ((Element)beam_group).setAttribute("_d-start", Sdstart);
                                num = Integer.parseInt(S_time_m);
                                S_post_time_m = S_time_m;
                                element.getParentNode().insertBefore(beam_group, element);
                                // The new group was inserted before the element, so the index
                                // advances to keep pointing at the element.
                                j++;
                            }
                            if (S_post_time_m.equals(S_time_m)) {
                                element.getParentNode().removeChild(element);
                                --j;
                                beam_group.appendChild(element);
                                --num;
                                ((Element)beam_group).setAttribute("_d-end", Sdend);
                            }
                            // num counts the elements still expected in this tuplet. A tuplet of
                            // "3" takes three elements, and the group closes after the third or at
                            // the first element ending on a beat, whichever comes first.
                            if (num == 0 || dend % div_beat == 0) {
                                S_post_time_m = "";
                                ((Element)beam_group).setAttribute("_d-end", Sdend);
                            }
                            continue;
                        }
                        // A note, chord or forward without a tuplet ends the current run, so the
                        // next tuplet element opens a new group.
                        if (element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")) {
                            S_post_time_m = "";
                            continue;
                        }
                        // Any other timed element joins the most recently created group of this
                        // melody, even one already closed. Before any group exists, such elements
                        // stay where they are.
                        if (beam_group == null) continue;
                        element.getParentNode().removeChild(element);
                        --j;
                        beam_group.appendChild(element);
                        ((Element)beam_group).setAttribute("_d-end", Sdend);
                    }
                }
                // This pass covers every melody of the measure, including dummy ones and those
                // without tuplets. The type comes from the first tuplet under the
                // time-modification's parent, and that tuplet is then removed. With no tuplet, or
                // an empty type, the value is "continue".
                for (int kk2 = 0; kk2 < melody_list.getLength(); kk2++) {
                    Node melody = melody_list.item(kk2);
                    NodeList time_mods = ((Element)melody).getElementsByTagName("time-modification");
                    for (int j = 0; j < time_mods.getLength(); ++j) {
                        Node time_mod = time_mods.item(j);
                        NodeList tuplets = ((Element)time_mod.getParentNode()).getElementsByTagName("tuplet");
                        if (tuplets.getLength() != 0) {
                            Node tuplet = tuplets.item(0);
                            String type = ((Element)tuplet).getAttribute("type");
                            if (!type.equals("")) {
                                ((Element)time_mod).setAttribute("type", type);
                            } else {
                                ((Element)time_mod).setAttribute("type", "continue");
                            }
                            tuplets.item(0).getParentNode().removeChild(tuplets.item(0));
                            continue;
                        }
                        ((Element)time_mod).setAttribute("type", "continue");
                    }
                }
            }
        }
    }

    /**
     * Brackets each uchiwake with utiwakekakoi1 at the start unless it begins at measure start. It
     * adds another at the end unless the uchiwake ends at the measure's _dur. It also places a
     * utiwake separator before every u-melody after the first. The measure is taken as the
     * uchiwake's great-grandparent and must hold a measure_duration.
     */
    private void AppendInAchordBrailleElement(Document xmldoc) {
        xmldoc.createElement("nullnode");
        NodeList uchiwake_list = xmldoc.getElementsByTagName("uchiwake");
        for (int kk = 0; kk < uchiwake_list.getLength(); ++kk) {
            Node utiwake_v = xmldoc.createElement("utiwakekakoi1");
            Node utiwake_v1 = xmldoc.createElement("utiwakekakoi1");
            Node uchiwake = uchiwake_list.item(kk);
            int Dstart = Integer.parseInt(((Element)uchiwake).getAttribute("_d-start"));
            int Dend = Integer.parseInt(((Element)uchiwake).getAttribute("_d-end"));
            Node measure = ((Element)uchiwake).getParentNode().getParentNode().getParentNode();
            NodeList m_dur = ((Element)measure).getElementsByTagName("measure_duration");
            int dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("_dur"));
            NodeList u_melody = ((Element)uchiwake).getElementsByTagName("u-melody");
            Node u_m = u_melody.item(0);
            // With no u-melody, u_m is null and insertBefore appends instead.
            if (Dstart != 0) {
                uchiwake.insertBefore(utiwake_v, u_m);
            }
            if (Dend != dur) {
                uchiwake.appendChild(utiwake_v1);
            }
            System.out.println("### AppendInAchord(" + kk + ") ### dur = " + dur + ", Dstart = " + Dstart + ", Dend = " + Dend + ", num u_melody = " + u_melody.getLength());
            for (int i = 1; i < u_melody.getLength(); ++i) {
                Node utiwake_h = xmldoc.createElement("utiwake");
                u_m = u_melody.item(i);
                uchiwake.insertBefore(utiwake_h, u_m);
                System.out.println("### i = " + i);
            }
        }
    }

    /**
     * Splits each chord that has a min_dur into one u-melody per note duration. For a chord
     * spanning 0..4 with notes of duration 4, 4 and 2, u-melody 0 holds an inner chord of the two
     * 4s. u-melody 1 holds the 2 followed by a forward of 2. With Uchiwake 1 and at least one
     * inner chord, the chord is replaced by the uchiwake. Otherwise its notes and inner chords are
     * put back unwrapped where the chord was.
     */
    public void DifDurChord2InAchord(Document xmldoc, int Uchiwake) {
        Node nullnode = xmldoc.createElement("nullnode");
        NodeList chord_list = xmldoc.getElementsByTagName("chord");
        for (int kk = 0; kk < chord_list.getLength(); ++kk) {
            Node chord = chord_list.item(kk);
            String min_dur = ((Element)chord).getAttribute("min_dur");
            // Chords without min_dur are skipped, and that includes the inner chords this method
            // inserts. So the live chord list can revisit them without effect.
            if (min_dur.length() == 0) continue;
            int Dstart = Integer.parseInt(((Element)chord).getAttribute("_d-start"));
            int Dend = Integer.parseInt(((Element)chord).getAttribute("_d-end"));
            int dur = Dend - Dstart;
            Node tmp_chord = xmldoc.createElement("uchiwake");
            ((Element)tmp_chord).setAttribute("_d-start", Integer.toString(Dstart));
            ((Element)tmp_chord).setAttribute("_d-end", Integer.toString(Dend));
            ((Element)tmp_chord).setAttribute("min_dur", min_dur);
            NodeList note_list = ((Element)chord).getElementsByTagName("note");
            int k = 0;
            for (int i = 0; i < note_list.getLength(); i++) {
                Node c_note = note_list.item(i);
                Node dur_c_note = StructureChange.selectCNode(c_note, "duration", nullnode);
                int c_dur = 0;
                if (dur_c_note != nullnode) {
                    c_dur = Integer.parseInt(dur_c_note.getFirstChild().getNodeValue());
                }
                Node umelody = xmldoc.createElement("u-melody");
                tmp_chord.appendChild(umelody);
                ((Element)umelody).setAttribute("NumAchord", Integer.toString(k++));
                ((Element)umelody).setAttribute("_d-start", Integer.toString(Dstart));
                ((Element)umelody).setAttribute("_d-end", Integer.toString(Dend));
                int n_num = 0;
                Node dur_p_note = nullnode;
                int p_dur = 0;
                int pj = i;
                // count the remaining notes with the same duration as the current one
                for (int j = i; j < note_list.getLength(); ++j) {
                    Node p_note = note_list.item(j);
                    dur_p_note = StructureChange.selectCNode(p_note, "duration", nullnode);
                    if (dur_p_note != nullnode) {
                        p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
                    }
                    if (p_dur != c_dur) continue;
                    ++n_num;
                    pj = j;
                }
                if (n_num == 1) {
                    Node p_note = note_list.item(pj);
                    dur_p_note = StructureChange.selectCNode(p_note, "duration", nullnode);
                    p_dur = 0;
                    if (dur_p_note != nullnode) {
                        p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
                    }
                    p_note.getParentNode().removeChild(p_note);
                    // note_list is live on the chord, so moving a note out shifts the rest down.
                    // --i keeps i on the next unprocessed note.
                    --i;
                    umelody.appendChild(p_note);
                    if (p_dur == dur) continue;
                    Node duration = xmldoc.createElement("duration");
                    Node forward = xmldoc.createElement("forward");
                    forward.appendChild(duration);
                    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - p_dur)));
                    ((Element)forward).setAttribute("_d-start", Integer.toString(Dstart + p_dur));
                    ((Element)forward).setAttribute("_d-end", Integer.toString(Dstart + dur));
                    umelody.appendChild(forward);
                    continue;
                }
                Node t_chord = xmldoc.createElement("chord");
                umelody.appendChild(t_chord);
                int t_dur = 0;
                for (int j = i; j < note_list.getLength(); ++j) {
                    Node p_note = note_list.item(j);
                    dur_p_note = StructureChange.selectCNode(p_note, "duration", nullnode);
                    p_dur = 0;
                    if (dur_p_note != nullnode) {
                        p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
                    }
                    if (p_dur != c_dur) continue;
                    // Only the move of note i itself needs the outer index stepped back. j steps
                    // back on every move.
                    if (i == j) {
                        --i;
                    }
                    p_note.getParentNode().removeChild(p_note);
                    --j;
                    t_chord.appendChild(p_note);
                    t_dur = p_dur;
                }
                ((Element)t_chord).setAttribute("_d-start", Integer.toString(Dstart));
                ((Element)t_chord).setAttribute("_d-end", Integer.toString(Dstart + t_dur));
                Node duration = xmldoc.createElement("duration");
                t_chord.appendChild(duration);
                duration.appendChild(xmldoc.createTextNode(Integer.toString(t_dur)));
                // When the inner chord fills the whole span no forward is added. Otherwise a
                // forward covers Dstart+t_dur up to Dstart+dur.
                if (t_dur == dur) continue;
                Node duration_f = xmldoc.createElement("duration");
                Node forward = xmldoc.createElement("forward");
                forward.appendChild(duration_f);
                duration_f.appendChild(xmldoc.createTextNode(Integer.toString(dur - t_dur)));
                ((Element)forward).setAttribute("_d-start", Integer.toString(Dstart + t_dur));
                ((Element)forward).setAttribute("_d-end", Integer.toString(Dstart + dur));
                umelody.appendChild(forward);
            }
            // c-seq numbers the notes of the first inner chord only, starting from 0.
            if (Uchiwake == 1) {
                NodeList chords = ((Element)tmp_chord).getElementsByTagName("chord");
                if (chords.getLength() > 0) {
                    Node chord_a = chords.item(0);
                    NodeList notes = ((Element)chord_a).getElementsByTagName("note");
                    int num = notes.getLength();
                    ((Element)chord_a).setAttribute("c-num", String.valueOf(num));
                    for (int ii = 0; ii < num; ++ii) {
                        Node note = notes.item(ii);
                        ((Element)note).setAttribute("c-seq", String.valueOf(ii));
                    }
                    chord.getParentNode().insertBefore(tmp_chord, chord);
                    ((Element)chord_a).setAttribute("c-num", String.valueOf(num));
                    chord.getParentNode().removeChild(chord);
                    continue;
                }
            }
            NodeList um_list = ((Element)tmp_chord).getElementsByTagName("u-melody");
            for (int i = 0; i < um_list.getLength(); ++i) {
                Node um = um_list.item(i);
                NodeList element_in_um = ((Element)um).getChildNodes();
                // Each u-melody starts with one note or one chord. Moving that node out of the
                // live child list shifts the following forward into the slot already visited. So
                // forwards are never copied out, and they are dropped along with tmp_chord.
                for (int j = 0; j < element_in_um.getLength(); ++j) {
                    Node ele = element_in_um.item(j);
                    if (ele.getNodeName().equals("note")) {
                        ((Element)ele).setAttribute("_d-start", Integer.toString(Dstart));
                        Node dur_p_note = StructureChange.selectCNode(ele, "duration", nullnode);
                        int p_dur = 0;
                        if (dur_p_note != nullnode) {
                            p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
                        }
                        ((Element)ele).setAttribute("_d-end", Integer.toString(Dstart + p_dur));
                        chord.getParentNode().insertBefore(ele, chord);
                    }
                    if (!ele.getNodeName().equals("chord")) continue;
                    chord.getParentNode().insertBefore(ele, chord);
                }
            }
            chord.getParentNode().removeChild(chord);
            --kk;
        }
    }

    /**
     * With TypeMelody 4, each hand is rebuilt by voice. Other types, or a document with no voice
     * elements, use the single-argument version.
     */
    public void ProcessingForInAchord(Document xmldoc, exec_paramter par) {
        if (par.TypeMelody != 4) {
            this.ProcessingForInAchord(xmldoc);
            return;
        }
        NodeList voices = xmldoc.getElementsByTagName("voice");
        if (voices.getLength() == 0) {
            // The fallback switches this.parameter to type 1. par changes only if it is the same
            // object.
            this.parameter.TypeMelody = 1;
            this.ProcessingForInAchord(xmldoc);
            return;
        }
        this.ReconstructHandByVoice(xmldoc, "righthand");
        this.ReconstructHandByVoice(xmldoc, "lefthand");
    }

    /**
     * Copies a voice onto each voiceless element that starts exactly where the last voiced element
     * seen ends. It scans forward first, then backward. Elements marked in the forward pass count
     * as voiced in the backward pass. If no element has a voice, nothing changes. New nodes come
     * from this.xmldoc, which must be the document that owns the elements.
     */
    private void MarkVoiceForDirection(NodeList elements) {
        String p_dstart = "";
        String p_dend = "";
        String p_voice = "";
        int i = 0;
        String c_dstart = "";
        String c_dend = "";
        for (i = 0; i < elements.getLength(); ++i) {
            Node element = elements.item(i);
            String name_element = element.getNodeName();
            if (name_element.equals("#text") || ((Element)element).getElementsByTagName("voice").getLength() == 0) continue;
            p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
            p_dstart = ((Element)element).getAttribute("_d-start");
            p_dend = ((Element)element).getAttribute("_d-end");
            break;
        }
        // Starts at the first voiced element. When there is none, i equals the length and the loop
        // does not run.
        for (int ii = i; ii < elements.getLength(); ++ii) {
            Node element = elements.item(ii);
            String name_element = element.getNodeName();
            if (name_element.equals("#text")) continue;
            if (((Element)element).getElementsByTagName("voice").getLength() != 0) {
                p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
                p_dstart = ((Element)element).getAttribute("_d-start");
                p_dend = ((Element)element).getAttribute("_d-end");
                continue;
            }
            c_dstart = ((Element)element).getAttribute("_d-start");
            if (!c_dstart.equals(p_dend)) continue;
            Node v = this.xmldoc.createElement("voice");
            v.appendChild(this.xmldoc.createTextNode(p_voice));
            element.appendChild(v);
        }
        for (i = elements.getLength() - 1; i >= 0; --i) {
            Node element = elements.item(i);
            String name_element = element.getNodeName();
            if (name_element.equals("#text") || ((Element)element).getElementsByTagName("voice").getLength() == 0) continue;
            p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
            p_dstart = ((Element)element).getAttribute("_d-start");
            p_dend = ((Element)element).getAttribute("_d-end");
            break;
        }
        for (int ii = i; ii >= 0; --ii) {
            Node element = elements.item(ii);
            String name_element = element.getNodeName();
            if (name_element.equals("#text")) continue;
            if (((Element)element).getElementsByTagName("voice").getLength() != 0) {
                p_voice = ((Element)element).getElementsByTagName("voice").item(0).getFirstChild().getNodeValue();
                p_dstart = ((Element)element).getAttribute("_d-start");
                p_dend = ((Element)element).getAttribute("_d-end");
                continue;
            }
            c_dstart = ((Element)element).getAttribute("_d-start");
            if (!c_dstart.equals(p_dend)) continue;
            Node v = this.xmldoc.createElement("voice");
            v.appendChild(this.xmldoc.createTextNode(p_voice));
            element.appendChild(v);
        }
    }

/**
 * The helper methods build nodes from the xmldoc field, so it must be the document being edited.
 * ProcessingForInAchordS1 also reads NumMelody, TypeMelody and RmRestMeasure from parameter.
 */


	//譜面中にある和音を２つ以上のSystemもしくはVoiceに持っている場合に
	//Melodyを分ける。１つのVoiceに複数のSystemの情報を持っている場合やその逆も考慮する必要がある　
	private void ReconstructHandByVoice(Document xmldoc, String hd) {
		// 譜面中a_Partごと処理を行う　
		NodeList alist_Part = xmldoc.getElementsByTagName("part");
		// hd names the hand element. Only "lefthand" gets the reversed voice offset; any other
		// name follows the right-hand rule.
		for (int j = 0; j < alist_Part.getLength(); j++) {
			Node a_Part = alist_Part.item(j);
			Element selectelement = (Element)a_Part;
			NodeList alist_hand = selectelement.getElementsByTagName(hd);
			for (int p = 0; p < alist_hand.getLength(); p++) {
				Node a_hand = alist_hand.item(p);
				//その右手の中のVoiceをリストアップ
				NodeList voice_list = ((Element) a_hand).getElementsByTagName("voice");
				//初手処理用最初のVoiceの番号を見つけるでー
				int voice_1st = 100;
				int voice_end = 00;
				for (int q = 0; q < voice_list.getLength(); q++) {
					Node a_voice = voice_list.item(q);
					String vnum_c = a_voice.getFirstChild().getNodeValue();
					// Voice text must be a plain integer, or parseInt throws
					// NumberFormatException.
					int vnum = Integer.parseInt(vnum_c);
					if (voice_1st > vnum) {
						voice_1st = vnum;
					}
					if (voice_end < vnum) {
						voice_end = vnum;
					}
				}
				//melodyの個数数えて	melodyの個数指定#NumAchordで
				NodeList melody_list = ((Element) a_hand).getElementsByTagName("melody");
				// Each hand must hold at least one melody, because item(0) is used without a null
				// check.
				Element melody_org = (Element)melody_list.item(0);
				melody_org.setAttribute("NumAchord", "0");
				// 100 left in voice_1st means no voice was read. A hand with a single voice number
				// needs no split.
				if (voice_1st!=voice_end&&voice_1st!=100) {
					// One new melody is added for each number in the voice range, even for unused
					// numbers. For voices 1 and 3, two are added; the one for voice 2 stays
					// noteless and is removed below.
					for (int u = 0; u < voice_end - voice_1st; u++) {
						Node a_melody = xmldoc.createElement("melody");
						Element ame = (Element) a_melody;
						ame.setAttribute("NumAchord", String.valueOf(u + 1));
						a_hand.appendChild(a_melody);
					}
					//melodyに属するVoiceを分ける 
					NodeList olm = melody_org.getChildNodes();
					for (int r = 0; r < olm.getLength(); r++) {
						Node a_el_x = olm.item(r);
						String name_el = a_el_x.getNodeName();
						if (name_el.equals("#text")) {
						} else {
							Element a_el = (Element) a_el_x;
							NodeList voice_el_list = a_el.getElementsByTagName("voice");
							if (voice_el_list.getLength() != 0) {
								Node a_voice = voice_el_list.item(0);
								String vnum_c = a_voice.getFirstChild().getNodeValue();
								int vnum = Integer.parseInt(vnum_c);
								//レフトハンドの場合とライトハンドの場合、初手の番号が違うので
								//vnumにオフセットがかからないように、voice_1stかvoice_endのどちらかを引いて調整する。
								int vc = vnum - voice_1st;
								// The left hand counts down from voice_end so its highest voice
								// stays in melody 0. For voices 5..8, voice 8 stays and voice 5
								// goes to melody 3.
								if(hd.equals("lefthand")){
									vc = voice_end - vnum;
								}
								//もしvcが0以外の場合は
								if(vc != 0){
									//そのnodeを削除する　
									a_el_x.getParentNode().removeChild(a_el_x);
									// The child list is live, so removal shifts the next sibling
									// into index r.
									r--;
									// melody_list is live and in document order, so vc picks the
									// vc-th melody of the hand.
									melody_list.item(vc).appendChild(a_el_x);
								}
							}
						}
					}
					// Noteless melodies are dropped here, and u is stepped back because the live
					// list shrinks.
					for (int u = 0; u < melody_list.getLength(); u++) {
						Node a_melody = melody_list.item(u);
						NodeList ml_elements = ((Element) a_melody).getElementsByTagName("note");
						if (ml_elements.getLength() == 0) {
							a_melody.getParentNode().removeChild(a_melody);
							u--;
						} else {
							((Element) a_melody).setAttribute("NumAchord", String.valueOf(u));
							
							//Melodyの要素の_d-startと_end-endの間を読んでそのあいだがなければ不可視の要素であるforwardを追加する
							NodeList melody_elements = a_melody.getChildNodes();
							int d_start=0;
							for (int m = 0; m < melody_elements.getLength(); m++) {
								Node n = melody_elements.item(m);
								String name = n.getNodeName();
								if (!name.equals("#text")) {
									String DStart =  ((Element)n).getAttribute("_d-start");
									String DEnd =  ((Element)n).getAttribute("_d-end");
									// Elements missing either timing attribute are skipped and do
									// not move d_start.
									if(!DStart.equals("")&&!DEnd.equals("")){
										int ele_start=Integer.parseInt(DStart);
										int ele_end=Integer.parseInt(DEnd);
										// A gap becomes a forward. If the previous element ended
										// at 4 and this one starts at 6, a forward of 2 spanning
										// 4..6 is inserted.
										if(d_start!=ele_start){
											Node duration = xmldoc.createElement("duration");
											Node forward = xmldoc.createElement("forward");
											forward.appendChild(duration);
											duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start-d_start)));
											((Element)forward).setAttribute("_d-start", Integer.toString(d_start));
											((Element)forward).setAttribute("_d-end", Integer.toString(ele_start));
											
											n.getParentNode().insertBefore(forward, n);
											// Skips past n, which the insertion shifted one index
											// on.
											m++;
										}
										d_start=ele_end;
									}
								}
							}
							
							//小節の長さに足りない分をforwardで埋める
							NodeList duration_list = ((Element) a_hand.getParentNode()).getElementsByTagName("measure_duration");
							Node duration_node = duration_list.item(0);
							int dur=Integer.parseInt(((Element)duration_node).getAttribute("_dur"));
							// Pads to the measure length. With _dur 8 and the last end at 6, a
							// forward of 2 spanning 6..8 is appended.
							if(d_start<dur){
								Node duration = xmldoc.createElement("duration");
								Node forward = xmldoc.createElement("forward");
								forward.appendChild(duration);
								duration.appendChild(xmldoc.createTextNode(Integer.toString(dur-d_start)));
								((Element)forward).setAttribute("_d-start", Integer.toString(d_start));
								((Element)forward).setAttribute("_d-end", Integer.toString(dur));
								a_melody.appendChild(forward);
							}
						}
					}
				}
			}
		}
	}

	private void ProcessingForInAchord(Document xmldoc) {
		/*
		 * 譜面中のa_Partごと、小節ごと、ハンドごとにhand以下に対して処理をする 具体的には分散和音だとか、３つ以上の和音とか
		 * 2音を超える和音をVoice別に移動させる
		 * この時には順番にしっかり並べないといけない・・・
		 */
		Node nullnode=xmldoc.createElement("nullnode");	
		// 譜面中のa_Partごとに処理を行う　
		NodeList alist_Part = xmldoc.getElementsByTagName("part");
		for (int j = 0; j < alist_Part.getLength(); j++) {
			Node a_Part = alist_Part.item(j);
			Element selectelement = (Element)a_Part;
			NodeList alist = selectelement.getElementsByTagName("measure_duration");
			for (int k = 0; k < alist.getLength(); k++) {
				Node melody = alist.item(k);
				// melodyから属性値を調べる
				Element e_melody = (Element) melody;
				int dur = Integer.parseInt(e_melody.getAttribute("_dur"));
				int right_dur_max = Integer.parseInt(e_melody.getAttribute("right_dur_max"));
				int left_dur_max = Integer.parseInt(e_melody.getAttribute("left_dur_max"));
				int right_dur_nftotal = Integer.parseInt(e_melody.getAttribute("right_dur_NFtotal"));
				int left_dur_nftotal = Integer.parseInt(e_melody.getAttribute("left_dur_NFtotal"));
				//右手にライトハンドがあった場合のみ処理をする
				Node handn = selectCNode(melody.getParentNode(),"righthand",nullnode);
				// nullnode is only a sentinel compared by identity and is never attached to the
				// tree.
				if(handn!=nullnode){
					ProcessingForInAchordS1(handn,dur);
				}
				Node handl = selectCNode(melody.getParentNode(),"lefthand",nullnode);
				if(handl!=nullnode){
					ProcessingForInAchordS1(handl,dur);
				}
			}
		}
	}
	
	private int getAverageNotePitch (Node melody){

		Node nullnode = xmldoc.createElement("nullnode");
		//melodyの中にある全てのstepを取り出す
		NodeList step_list = ((Element)melody).getElementsByTagName("step");
		
		//音階に使う変数
		int pitch = 0;
		//平均に使う変数    平均＝合計/個数   (ノートが無い場合=stepで平均音高が計算できない時はpitch0として扱う)
		int n =0;
		//全てのstepを振り回り処理をする
		for(int i=0;i<step_list.getLength();i++){
			//このstepを読み取る
			Node n_step = step_list.item(i);
			//このstepに対応するoctaveを取り出す
			Node n_octave = selectCNode(n_step.getParentNode(),"octave",nullnode);
			//octaveがあれば
			if(n_octave != nullnode){
				//octaveを数字化
				int octave =  Integer.parseInt(n_octave.getFirstChild().getNodeValue());
				
					//stepを文字化//step
					String s = n_step.getFirstChild().getNodeValue();
					//今のだと"C"とか"A"の一文字になっているので、これに対応した数字に変換するで
					//Cが0でAが５
					//また音楽上のオクターブはCからBだから、このA〜G以外の音が来たら例外が発生するんだけど
					//今のところそんなことは有りえないからほったらかすで
					pitch += ((s.charAt(0)-"A".charAt(0))+5)%7+octave*8;
					// Each step adds ((letter-'A')+5)%7 + octave*8, so C..B map to 0..6. C4 counts
					// 32 and A4 counts 37.
					n ++;
			}
		}
		//pitchの平均を取り出す
		if(n==0){
			// A melody with no pitched notes averages 0, so it sorts as the lowest.
			return 0;
		}else{
			return pitch/n;
		}
	}
	
	//指定したstemを持っているものだけを特定のElementに移して保存するで
	private void PreserveStem (Node preserve_element,NodeList list_element_in_measure,String stem){
		//与えられたlist_element_in_measureをはしごして処理する
		for(int m_eld=0;m_eld<list_element_in_measure.getLength();m_eld++){
			//Elementを一つ取り出す
			Node element = list_element_in_measure.item(m_eld);
			//stemを取り出す
			NodeList stem_in_element = ((Element)element).getElementsByTagName("stem");
			// Only elements that have a stem child can be moved.
			if(stem_in_element.getLength()!=0){
				//up か down かを選別
				String updown  = stem_in_element.item(0).getFirstChild().getNodeValue();
				//指定したstemだったら
				if(updown.equals(stem)){
					NodeList type_list = ((Element)element).getElementsByTagName("type");
					String type="";
					if(type_list.getLength()!=0){
						type = type_list.item(0).getFirstChild().getNodeValue();
					}
					//stemにつらなるノード(全てのNode)を移動させる
					Node el = element.getParentNode().removeChild(element);
					// The list is live, so the index steps back after each removal.
					m_eld--;
					preserve_element.appendChild(el);
				}
			}
		}
	}
	
	/**
	 * Only preserved elements whose _d-start is exactly "0" return to the melody.
	 */
	private void BackFirstNotesToMelody (Node melody,Node preserve_element){
		
		NodeList pre_element_list = preserve_element.getChildNodes();
		
		for(int pre=0;pre<pre_element_list.getLength();pre++){
			
			Node element = pre_element_list.item(pre);
			
			// preserve only ever receives elements, so this cast holds.
			String Dstart = ((Element)element).getAttribute("_d-start");
			
			if(Dstart.equals("0")){
				Node el = element.getParentNode().removeChild(element);
				pre--;
				melody.appendChild(el);
			}
		}
	}
	
	/**
	 * Everything preserved is appended at the end of melody, after what is already there.
	 */
	private void BackToPreservedStem(Node melody,Node preserve_element){
		//preserveの下にある要素を全てBackして行く
		NodeList pre_element_list = preserve_element.getChildNodes();
		//全てのアイテムを持ってくる
		for(int pre=0;pre<pre_element_list.getLength();pre++){
			Node element = pre_element_list.item(pre);
			Node el = element.getParentNode().removeChild(element);
			//とってきた分下がるので、元にもどしておく
			pre--;
			melody.appendChild(el);
		}
	}
	
	/**
	 * Splits one hand's melody into up to NumMelody melodies, then puts them back in place of the
	 * original.
	 */
	private void ProcessingForInAchordS1(Node hand,int dur) {
		Node nullnode=xmldoc.createElement("nullnode");	
		Node melody = selectCNode(hand, "melody", nullnode);
		NodeList list_element_in_measure = melody.getChildNodes();
		
		//backupタグが有る場合、そのnodeを削除する
		for(int m_eld=0;m_eld<list_element_in_measure.getLength();m_eld++){
			Node m_element = list_element_in_measure.item(m_eld);
			if(m_element.getNodeName().equals("backup")){
				m_element.getParentNode().removeChild(m_element);
				m_eld--;
			}
		}
		
		//一小節の中にあるstemならびにtypeに対する処理を行う
		NodeList stem_list = ((Element)melody).getElementsByTagName("stem");
		
		//init initialize
		int stem_up=0;
		int stem_down=0;
		
		//スタートの音高に関わるstemを見つける stem_upかstem_down
		for(int s_eld = 0;s_eld<stem_list.getLength();s_eld++){
			Node stem = stem_list.item(s_eld);
			if(stem.getFirstChild().getNodeValue().equals("up")){
				stem_up++;
			}
			if(stem.getFirstChild().getNodeValue().equals("down")){
				stem_down++;
			}
		}
		//テンプ作成
		Node tmp_hand = (Node)xmldoc.createElement("hand");
		//Stem保存場所作成
		Node preserve_element = xmldoc.createElement("preserve");
		String first_stem = "mix";
		for (int n_melody = 0; n_melody < parameter.NumMelody; n_melody++) {	
			Node tmp_melody = xmldoc.createElement("melody");
			((Element) tmp_melody).setAttribute("NumAchord",Integer.toString(n_melody));	
			String stem = "mix";
			//最初のメロディーを処理する場合
			if(n_melody == 0){
				if(hand.getNodeName().equals("lefthand")){
					//down優先
					if(stem_down!=0){
						stem = "down";
					}else if(stem_up!=0){
						stem = "up";
					}
				}else{
					//up優先
					if(stem_up!=0){
						stem = "up";
					}else if(stem_down!=0){
						stem = "down";
					}
				}
			}
			if(n_melody == 0) first_stem = stem;
			//2つ目のメロディーを処理する場合
			if(n_melody == 1){
				//もしstemがupで仮決めしていた場合、その逆のdownがhand内にあれば
				if(first_stem.equals("up")&&stem_down!=0){
					stem = "down";
				}
				//もしstemがdownで仮決めしていた場合、その逆のupがhand内にあれば
				if(first_stem.equals("down")&&stem_up!=0){
					stem = "up";
				}
			}
			
			//もしtypemelodyが時系列に結合している要素グループを場合、全てmix
			if(parameter.TypeMelody == 2){
				stem = "mix";
			}
			
			NodeList measure_d_list = ((Element)hand.getParentNode()).getElementsByTagName("measure_duration");
			Node measure_d = measure_d_list.item(0);
			int dur_m = Integer.parseInt(((Element)measure_d).getAttribute("_dur"));
			int right_dur_NFtotal =  Integer.parseInt(((Element)measure_d).getAttribute("right_dur_NFtotal"));
			int left_dur_NFtotal = Integer.parseInt(((Element)measure_d).getAttribute("left_dur_NFtotal"));
			
			//もし自分が処理している手がrighthandだと知りたい


			int dur_NFtotal = left_dur_NFtotal;

			if(hand.getNodeName().equals("righthand")){
				dur_NFtotal =Integer.parseInt(((Element)measure_d).getAttribute("right_dur_NFtotal"));
			}else{
				dur_NFtotal =Integer.parseInt(((Element)measure_d).getAttribute("left_dur_NFtotal"));
			}

			// When the measure is at least as long as this hand's NFtotal, no stem split is made.
			if(dur_m>=dur_NFtotal){
				stem = "mix";
			}
				
		
			// Keeping "up" means the "down" elements are parked, and the reverse for "down".
			if(stem.equals("up")){
				PreserveStem(preserve_element,list_element_in_measure,"down");
			}else if(stem.equals("down")){
				PreserveStem(preserve_element,list_element_in_measure,"up");
			}
			
			if(parameter.TypeMelody==3){
				BackFirstNotesToMelody(melody, preserve_element);
			}
			
			// melody単位で要素を振り分け,tmp_melodyに登録
			int Snum = reconstructNodes(tmp_melody, list_element_in_measure, 0, dur, hand);
			
			if(!stem.equals("mix")){
				BackToPreservedStem(melody, preserve_element);
			}
			
			
			//振り分けられた要素が何もない場合はhandにappendしない
				if(Snum==0)
					break;
				tmp_hand.appendChild(tmp_melody);
		}

		NodeList melody_list_in_tmp_hand = ((Element)tmp_hand).getElementsByTagName("melody");
		// Starts at 1, so the first melody is always kept.
		for(int melody_q =1 ;melody_q<melody_list_in_tmp_hand.getLength();melody_q++){
			Node tmp_melody = melody_list_in_tmp_hand.item(melody_q);
			NodeList note_list = ((Element)tmp_melody).getElementsByTagName("note");
			if(note_list==null||note_list.getLength()==0){
				NodeList t_element_list = tmp_melody.getChildNodes();
				for(int t=0;t<t_element_list.getLength();t++){
					Node t_element = t_element_list.item(t);
					if(t_element.getNodeName().equals("#text")){
					}else{
						String s_start = ((Element)t_element).getAttribute("_d-start");
						if(s_start.length()!=0){
							// Zero-length elements (_d-end equal to _d-start) go back to the
							// original melody before their melody is discarded.
							if(((Element)t_element).getAttribute("_d-end").equals(s_start)){
								tmp_melody.removeChild(t_element);
								t--;
								melody.appendChild(t_element);
							}
						}
					}
				}
				tmp_melody.getParentNode().removeChild(tmp_melody);
				melody_q--;
			}else{
				// With RmRestMeasure 0, a melody made only of rests is dropped as well.
				if(parameter.RmRestMeasure==0){
					//さらに一つのsystem単位で一つのVoiceが全てrestになっている場合も削除する
					int num = 0;
					for(int i_note=0;i_note<note_list.getLength();i_note++){
						Node note = note_list.item(i_note);
						if(selectCNode(note,"rest",nullnode)!=nullnode){
							num++;
						}
					}
					if(num==note_list.getLength()){
						NodeList t_melody_list = tmp_melody.getChildNodes();
						for(int t=0;t<t_melody_list.getLength();t++){
							Node t_melody = t_melody_list.item(t);
							if(t_melody.getNodeName().equals("#text")){
							}else{
								String s_start = ((Element)t_melody).getAttribute("_d-start");
								if(s_start.length()!=0){
									if(((Element)t_melody).getAttribute("_d-end").equals(s_start)){
										tmp_melody.removeChild(t_melody);
										t--;
										melody.appendChild(t_melody);
									}
								}
							}
						}
						tmp_melody.getParentNode().removeChild(tmp_melody);
						melody_q--;
					}
				}
			}
		}

		/*
		 * tmp_melodyを再び1つのhandへ戻す、並べ替えはhandでやる
		 */
		
		//TypeMelodyが1〜3以外の場合は平均音高でメロディーの並び替えを行う
		NodeList tmp_melody_list = ((Element)tmp_hand).getElementsByTagName("melody");
		// Ordering by average pitch applies only when TypeMelody is outside 1..3.
		if(parameter.TypeMelody<1||parameter.TypeMelody>3){
			//ここでtmp_melodyの要素が何もない場合returnをして処理しない
			if(tmp_melody_list.getLength()==0){
				return;
			}
			
				if(hand.getNodeName().equals("righthand")){
					for(int smax=0;smax<tmp_melody_list.getLength()-1;smax++){
						//使う変数の登録
						int min = getAverageNotePitch(tmp_melody_list.item(smax));
						int k=smax;
						for(int s=smax+1;s<tmp_melody_list.getLength();s++){
							int a = getAverageNotePitch(tmp_melody_list.item(s));
							if(a>min){
								min = a;
								k=s;
							}
						}
						// Swaps item(smax) with item(k). The right hand sorts highest average
						// pitch first, the left hand lowest first.
						Node old = tmp_hand.replaceChild(tmp_melody_list.item(smax),tmp_melody_list.item(k));
						tmp_hand.insertBefore(old,tmp_melody_list.item(smax));
					}
				}else{
					for(int smax=0;smax<tmp_melody_list.getLength()-1;smax++){
						//使う変数の登録
						int min = getAverageNotePitch(tmp_melody_list.item(smax));
						int k=smax;
						for(int s=smax+1;s<tmp_melody_list.getLength();s++){
							int a = getAverageNotePitch(tmp_melody_list.item(s));
							if(a<min){
								min = a;
								k=s;
							}
						}
						Node old = tmp_hand.replaceChild(tmp_melody_list.item(smax),tmp_melody_list.item(k));
						tmp_hand.insertBefore(old,tmp_melody_list.item(smax));
					}
				}
			}
				
				NodeList new_melody_list = ((Element)tmp_hand).getElementsByTagName("melody");
				for(int s=0;s<new_melody_list.getLength();s++){
					Node n_melody = new_melody_list.item(s);
					((Element)n_melody).setAttribute("NumAchord",Integer.toString(s));
					NodeList list_in_melody = n_melody.getChildNodes();
					for(int q=0;q<list_in_melody.getLength();q++){
						Node element=list_in_melody.item(q);
						if(element.getNodeName().equals("beam-group")){
						}else{
							int Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
							//このNodeと同じ_d-startの値を持つ音符を読み出し順で後ろに追加する
							for(int m_eld=0;m_eld<list_element_in_measure.getLength();m_eld++){
								Node n_elem = list_element_in_measure.item(m_eld);
								int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("_d-start"));
								if(Dstart == N_Dstart){
									n_elem.getParentNode().removeChild(n_elem);
									n_melody.insertBefore(n_elem, element);
									m_eld--;
								}
							}
						}
					}
				}

		NodeList tmp_element_list_in_hand = ((Element)tmp_hand).getChildNodes();
		// With no melodies built, the original melody stays untouched.
		if(tmp_element_list_in_hand.getLength()==0){
			return;
		}
		Node n_melody = tmp_element_list_in_hand.item(0);
		// Each move shrinks the live list, so index 0 is read each time until it is empty.
		for(int m_eld=0;m_eld<list_element_in_measure.getLength();m_eld++,m_eld--){
			Node m_element = list_element_in_measure.item(m_eld);
			m_element.getParentNode().removeChild(m_element);
			n_melody.appendChild(m_element);
		}
		//n_melodyは今分散和音の全ての音符を含んでいる、これを重なり順にDstartを参照しながら並び替える
		sortNotesByDuration(n_melody);
		// The original melody is empty by now and is replaced by the built melodies.
		hand.removeChild(melody);
		// appendChild moves each melody out of tmp_hand, so index 0 always holds the next one.
		for(int m_eld=0;m_eld<tmp_element_list_in_hand.getLength();m_eld--,m_eld++){
			Node n_melody_all = tmp_element_list_in_hand.item(m_eld);
			hand.appendChild(n_melody_all);
		}
		
	}

/*
 * Methods that rework the MusicXML tree of a score: reconstructing note order, normalising
 * key and time signatures, gathering chords, and adjusting the hands of each measure.
 */


	// 要素群を_d-startの順に並べ直してdest_nodeに追加する（隙間にはforwardを入れる、再帰）
	private int reconstructNodes(Node dest_node, NodeList source_list,
			int j, int dur, Node hd) {
		Node element;
		int i;
		int Dstart = 0,  Dend = 0;
		int n = 0;
		int max_pitch = 0,  min_pitch = 9999;
		Node nullnode = xmldoc.createElement("nullnode");
		int nearest_dur = 9999;
		Node duration;
		Node forward;
		int source_zero = 1;


		// The recursion ends when the position j reaches the measure length dur. The return value
		// counts the elements moved into dest_node.
		if (j == dur)
			return 0;
		if(source_list.getLength()==0) source_zero = 0;
		int return_empty = 0;
		if (source_list.getLength() != 0) {
			for (i = 0; i < source_list.getLength(); i++) {
				element = source_list.item(i);
				// Each element must carry integer _d-start and _d-end attributes; parseInt throws
				// otherwise.
				Dstart = Integer.parseInt(((Element) element).getAttribute("_d-start"));
				Dend = Integer.parseInt(((Element) element).getAttribute("_d-end"));
				if(Dstart !=Dend && Dstart<dur) break;
			}
			if(i == source_list.getLength())
				return_empty = 1;
			else if (Dstart >= dur)
				return 0;

			// Finds the element with the smallest _d-start at or after j. 9999 is a sentinel, so
			// real start values must stay below it.
			for (i = 0,n = 0,nearest_dur =9999; i < source_list.getLength(); i++) {
				element = source_list.item(i);
				Dstart = Integer.parseInt(((Element) element).getAttribute("_d-start"));
				if (Dstart >= j && nearest_dur > Dstart){
					nearest_dur = Dstart;
					n = i;
				}
			}
		}
		// A gap before the next start is filled with a forward element. For example, j=4 and a
		// next start of 10 give a duration of 6 with _d-start 4 and _d-end 10. If nothing starts
		// at or after j, the forward runs to dur.
		if (nearest_dur != j) {
			if (nearest_dur == 9999) nearest_dur = dur;
			duration = xmldoc.createElement("duration");
			forward = xmldoc.createElement("forward");
			forward.appendChild(duration);
			duration.appendChild(xmldoc.createTextNode(Integer.toString(nearest_dur - j)));
			((Element) forward).setAttribute("_d-start", Integer.toString(j));
			((Element) forward).setAttribute("_d-end", Integer.toString(nearest_dur));
			dest_node.appendChild(forward);
			return reconstructNodes(dest_node,source_list, nearest_dur,dur,hd);
		}
		//nearest_dur == j
		if(source_zero==0)	return 0;
		if (hd.getNodeName().equals("lefthand")) {//左手は最低音を選ぶ
			n = -1;
			max_pitch = 9999;
			for (i = 0; i < source_list.getLength(); i++) {
				element = source_list.item(i);
				Dstart = Integer.parseInt(((Element) element).getAttribute("_d-start"));
				Dend = Integer.parseInt(((Element) element).getAttribute("_d-end"));
				if (Dstart == j) {
					// Defaults to the first element starting at j, so an element with no octave,
					// such as a rest, is still taken when nothing pitched starts there.
					if(n==-1) n = i;
					Node oct = selectCNode(element,"octave",nullnode);
					if (oct!= nullnode) {
						int octave = Integer.parseInt(oct.getFirstChild().getNodeValue());
						String s = selectCNode(element,"step",nullnode).getFirstChild().getNodeValue();
						// C maps to 0 and B to 6, because ('C'-'A'+5)%7 is 0. The octave is
						// weighted by 8, so C4 is 32 and B4 is 38, and pitches compare in
						// octave-then-step order.
						int pitch = 8*octave + (s.charAt(0) - "A".charAt(0) + 5) % 7;
						if(max_pitch>pitch){
							max_pitch = pitch;
							n = i;
						}}else{//octaveが直下にない場合（chord)
							// A chord wrapper has no octave of its own, so every descendant octave
							// is compared and the extreme one picks the wrapper.
							NodeList oct_list = ((Element)element).getElementsByTagName("octave");
							for(int ii=0;ii<oct_list.getLength();ii++){
								Node oct_below = oct_list.item(ii);
								Node step_below = selectCNode(oct_below.getParentNode(),"step",nullnode);
								int octave = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
								String s = step_below.getFirstChild().getNodeValue();
								int pitch = 8*octave + (s.charAt(0) - "A".charAt(0) + 5) % 7;
								if(max_pitch>pitch){
									max_pitch = pitch;
									n = i;
								}
							}
						}
					}
				}
			} else {//左手以外は最高音を選ぶ
				n = -1;
				max_pitch = 0;
				for (i = 0; i < source_list.getLength(); i++) {
					element = source_list.item(i);
					Dstart = Integer.parseInt(((Element) element).getAttribute("_d-start"));
					Dend = Integer.parseInt(((Element) element).getAttribute("_d-end"));
					if (Dstart == j) {
						if(n==-1) n = i;
						Node oct = selectCNode(element,"octave",nullnode);
						if (oct!= nullnode) {
							int octave = Integer.parseInt(oct.getFirstChild().getNodeValue());
							String s = selectCNode(element,"step",nullnode).getFirstChild().getNodeValue();
							int pitch = 8*octave + (s.charAt(0) - "A".charAt(0) + 5) % 7;
							if(max_pitch<pitch){
								max_pitch = pitch;
								n = i;
							}
						}else{//octaveが直下にない場合（chord)
							NodeList oct_list = ((Element)element).getElementsByTagName("octave");
							for(int ii=0;ii<oct_list.getLength();ii++){
								Node oct_below = oct_list.item(ii);
								Node step_below = selectCNode(oct_below.getParentNode(),"step",nullnode);
								int octave = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
								String s = step_below.getFirstChild().getNodeValue();
								int pitch = 8*octave + (s.charAt(0) - "A".charAt(0) + 5) % 7;
								if(max_pitch<pitch){
									max_pitch = pitch;
									n = i;
								}
							}
						}
						}
					}

				}
				// The chosen element is detached before it is appended. The next call searches
				// from its _d-end, so other elements that also started at j are never picked.
				element = source_list.item(n);
				Dend = Integer.parseInt(((Element) element).getAttribute("_d-end"));
				element.getParentNode().removeChild(element);
				dest_node.appendChild(element);
				return reconstructNodes(dest_node, source_list, Dend,dur,hd) +1;
			}

	//key要素のfifthsをsharp/flat/natural要素に置き換える
	public void PurseKeyElement(Document doc) {
		NodeList parts = doc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int mm = 0; mm < measures.getLength(); mm++) {
				int key = 0;
				NodeList keyList = ((Element) measures.item(mm)).getElementsByTagName("key");
				for (int kk = 0; kk < keyList.getLength(); kk++) {
					Node key_node = keyList.item(kk);
					// Keys whose first child is already a sharp or flat element were converted
					// earlier and are left unchanged.
					if (key_node.getFirstChild() != null
					&& !key_node.getFirstChild().getNodeName().substring(0, 4).equals("shar")
					&& !key_node.getFirstChild().getNodeName().substring(0,4).equals("flat")) {
						key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
						key_node.removeChild(key_node.getFirstChild());
						// With fifths 0, the following cancel or natural count becomes that many
						// natural elements.
						if (key == 0) {//fifthsが0のときはcancel/naturalの数だけnaturalを出す
							Node natural_n = key_node.getFirstChild();
							if(natural_n != null){
							String natural = natural_n.getNodeName();
							if (natural.equals("cancel")
									|| natural.equals("natural")) {
								int natu = Integer.parseInt(
										natural_n.getFirstChild().getNodeValue());
								key_node.removeChild(key_node.getFirstChild());
								Node nnatural = doc.createElement("natural");
								if (natu < 4) {
									for (int c = 0; c < natu; c++) {
										key_node.appendChild(nnatural
												.cloneNode(true));
									}
								} else if (natu >= 4) {
									// Counts of 4 or more become one element with the count in its
									// name, e.g. natural5. Counts of 1 to 3 repeat the plain
									// element.
									Node natural4 = doc.createElement("natural"+String.valueOf(natu));
									key_node.appendChild(natural4.cloneNode(true));
								}
							}
							}
						} else if (0 < key && key < 4) {
							Node nsharp = doc.createElement("sharp");
							for (int c = 0; c < key; c++) {
								key_node.appendChild(nsharp.cloneNode(true));
							}
						} else if (key >= 4) {//調号が4以上の時
							Node sharp4 = doc.createElement("sharp"+String.valueOf(key));
							key_node.appendChild(sharp4.cloneNode(true));
						} else if (-4 < key && key < 0) {
							Node nflat = doc.createElement("flat");
							for (int c = 0; c < Math.abs(key); c++) {
								key_node.appendChild(nflat.cloneNode(true));
							}
						} else if (key <= -4) {//調号が-4以下の時
							// For example, fifths -5 gives a single flat5 element.
							Node flat4 = doc.createElement("flat"+String.valueOf(-key));
							key_node.appendChild(flat4.cloneNode(true));
						}
					}
				}
			}
		}
	}
	public void PurseKeyElementVision(Document doc) {

		NodeList parts = doc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			// prev_key restarts at 0 for each part, so the first key of a part never produces
			// naturals from the previous part.
			prev_key = 0;
			// key is declared outside the measure loop, so a measure with no key element keeps the
			// previous measure's value for the prev_key update.
			int key = 0;
			for (int mm = 0; mm < measures.getLength(); mm++) {
				NodeList keys = ((Element) measures.item(mm)).getElementsByTagName("key");
				for (int kk = 0; kk < keys.getLength(); kk++) {
					Node key_node = keys.item(kk);
					boolean righthand = true;
					if (key_node.getFirstChild() != null) {
						if(key_node.getFirstChild().getNodeName().substring(0,4).equals("shar")
								|| key_node.getFirstChild().getNodeName().substring(0,4).equals("flat")){
							continue;
						}
						key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
						key_node.removeChild(key_node.getFirstChild());
						insertKeySign(doc,key_node,key);
					}
					if(key != 0){
						NodeList natu_s = ((Element)key_node).getElementsByTagName("natural");
						if(natu_s.getLength()>0){
							Node natsu = natu_s.item(0);
							String ns = natsu.getFirstChild().getNodeValue();
							if(!ns.equals("")){
								if(ns.substring(0,1).equals("-")){
									ns = ns.substring(1);
								}
								int n=Integer.parseInt(ns);
								// When the previous and current keys point the same way, only the
								// signs beyond the new count are cancelled. For example, a natural
								// holding 5 with key 2 yields 3 naturals. A leading minus is
								// stripped first.
								if(prev_key*key > 0){
									n-=Math.abs(key);
								}
								Node nnatural = doc.createElement("natural");
								if (n < 4) {
									for (int c = 0; c < n; c++) {
										key_node.insertBefore(nnatural.cloneNode(true),natsu);
									}
								}
								if (n >= 4) {//natural数が4以上の時
									Node natural4 = doc.createElement("natural"+String.valueOf(n));
									key_node.insertBefore(natural4,natsu);
								}
								// The numbered natural is removed after the expanded naturals have
								// been inserted before it.
								natsu.getParentNode().removeChild(natsu);
							}
						}
					}
				}
				prev_key = key;
			}
		}
	}
	/**
	 * This is shared between PurseKeyElementVision and insertKeySign. It holds the key of the
	 * previous measure.
	 */
	private int prev_key = 0;
	private void insertKeySign(Document xml, Node key_node, int key){
		int natu = 0;
		if (key == 0) {//調号が0のときは前の調号の数だけnaturalを出す
			// A return to no key after no key emits nothing.
			if(prev_key == 0) return;
			if(prev_key != 0){
				natu = Math.abs(prev_key);
			}
			Node kn = key_node.getFirstChild();
			if(kn!=null) key_node.removeChild(key_node.getFirstChild());
			Node nnatural = xml.createElement("natural");
			if (natu < 4) {
				for (int c = 0; c < natu; c++) {
					key_node.appendChild(nnatural.cloneNode(true));
				}
			} else if (natu >= 4) {
				Node natural4 = xml.createElement("natural"+String.valueOf(natu));
				key_node.appendChild(natural4.cloneNode(true));
			}
		}
		else{//この小節で調号が記録されている場合
			natu = key;
			if (0 < key && key < 4) {
				Node nsharp = xml.createElement("sharp");
				for (int c = 0; c < key; c++) {
					key_node.appendChild(nsharp.cloneNode(true));
				}
			} else if (key >= 4) {//調号が4以上の時
				Node sharp4 = xml.createElement("sharp"+String.valueOf(key));
				key_node.appendChild(sharp4.cloneNode(true));
			} else if (-4 < key && key < 0) {
				Node nflat = xml.createElement("flat");
				for (int c = 0; c < Math.abs(key); c++) {
					key_node.appendChild(nflat.cloneNode(true));
				}
			} else if (key <= -4) {//調号が-4以下の時
				Node flat4 = xml.createElement("flat"+String.valueOf(-key));
				key_node.appendChild(flat4.cloneNode(true));
			}

		}
	}
	private void PurseTimeElement(Document doc) {

		NodeList timeList = doc.getElementsByTagName("time");
		// Index 0 is skipped, so the first time element in the document stays where it is.
		for (int kk = 1; kk < timeList.getLength(); kk++) {
			Node timeNode = timeList.item(kk);
			if (!timeNode.getParentNode().getNodeName().equals("righthand")
					&& !timeNode.getParentNode().getNodeName().equals(
							"lefthand")) {
				NodeList list12 = timeNode.getChildNodes();
				// node9 and node10 are the second and fourth nodes after the time's parent. This
				// assumes one text node between elements.
				Node node9 = timeNode.getParentNode().getNextSibling()
						.getNextSibling();
				NodeList list13 = node9.getChildNodes();
				Node node10 = timeNode.getParentNode().getNextSibling()
						.getNextSibling().getNextSibling().getNextSibling();
				NodeList list14 = node10.getChildNodes();
				Node timecheck = doc.createElement("timecheck");
				node9.insertBefore(
						timecheck.cloneNode(true), list13.item(0));
				node10.insertBefore(
						timecheck.cloneNode(true), list14.item(0));

				Node node11 = timeNode.getParentNode().removeChild(timeNode);
				// list13 is a live NodeList, so item(0) is now the timecheck just inserted. The
				// time therefore lands before it.
				node9.insertBefore(node11.cloneNode(true), list13.item(0));
				node10.insertBefore(node11.cloneNode(true), list14.item(0));
			}
		}

	}
	//----------------------------------------------------------------------------

	//和音の音符をchord要素にまとめる
	private void StructChord(Document doc){
		NodeList parts = doc.getElementsByTagName("part");
		for (int i = 0; i < parts.getLength(); i++) {
			Node part = parts.item(i);
			NodeList measure_list = ((Element) part).getElementsByTagName("measure");
			for (int ii = 0; ii < measure_list.getLength(); ii++) {
				Node measure = measure_list.item(ii);
				NodeList noteList = ((Element) measure).getElementsByTagName("note");
				for(int cc=0; cc<noteList.getLength(); cc++) {
					boolean hasChord= false;
					Node note1 = noteList.item(cc);
					NodeList childList = note1.getChildNodes();
					for (int j=0; j< childList.getLength(); j++){
						if(childList.item(j).getNodeName().equals("chord")){
							note1.removeChild(childList.item(j));
							hasChord = true;
							Node chord =note1;
							// Walks back to the chord wrapper created when the preceding note was
							// processed. A chord-marked note needs such a wrapper among its
							// earlier siblings.
							while(!(chord==null || chord.getNodeName().equals("chord")))
								chord = chord.getPreviousSibling();
							NodeList ornaments = ((Element)chord).getElementsByTagName("ornaments");
							// The first ornaments of the wrapper are copied, so every note of the
							// chord carries them.
							if(ornaments.getLength()!=0) {//装飾記号を和音の音符にも付ける
								Node orn = ornaments.item(0).cloneNode(true);
								note1.appendChild(orn);
							}
							Node el =note1.getParentNode().removeChild(note1);
							// waon reverses the stacking order. In the right hand it prepends
							// notes; in the left hand it appends them. Without waon the reverse
							// holds.
							if(chord.getParentNode().getParentNode().getNodeName().equals("righthand") ){
								if(waon){
									Node anchor = chord.getFirstChild();
									anchor.getParentNode().insertBefore(el, anchor);
								}
								else chord.appendChild(el);
							}
							else if(chord.getParentNode().getParentNode().getNodeName().equals("lefthand")){
								if(waon){
									chord.appendChild(el);
								}
								else {
									Node anchor = chord.getFirstChild();
									anchor.getParentNode().insertBefore(el, anchor);
								}
							}
							break;
						}
					}
					if(hasChord) {
						continue;
					}else{

						// The last note has no following note that could mark it as a chord root.
						if(cc>=noteList.getLength()-1) break;
						NodeList chordChildren = noteList.item(cc+1).getChildNodes();
						for(int k=0;k<chordChildren.getLength();k++){
							if(chordChildren.item(k).getNodeName().equals("chord")){
								// The wrapper takes the root note's sequence attribute and
								// replaces the note in place.
								Element nodechord = doc.createElement("chord");
								nodechord.setAttribute("sequence", ((Element)note1).getAttribute("sequence"));
								Node pareNode = note1.getParentNode();
								pareNode.insertBefore(nodechord,note1);
								Node el =note1.getParentNode().removeChild(note1);
								nodechord.appendChild(el);
								break;
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Only direct children are checked. nu is returned when no child matches, and callers compare
	 * the result by identity with a placeholder node.
	 */
	public static Node selectCNode(Node n, String word, Node nu) { //nの子要素からnameが一致するものを選択する
		NodeList nl;
		nl = n.getChildNodes();
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals(word))
				return nl.item(e);
		}
		return nu;
	}

	/**
	 * Returns the first direct child in document order among descendants with that name, or nu.
	 */
	public static Node selectCNode_Rev(Node n, String word, Node nu) { //n以下の全要素から探し、親がnのものを選択する
		NodeList nl;
		nl = ((Element) n).getElementsByTagName(word);
		if (nl.getLength() == 0) {
			return nu;
		}
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getParentNode().isSameNode(n))
				return nl.item(e);
		}
		return nu;
	}

	/**
	 * Only notes whose step matches one of the 7 OctalNote entries are counted. The octave adds 8
	 * per octave. For a chord, only its first note counts. Integer division truncates, and 0 is
	 * returned when nothing is counted.
	 */
	public int heikinStep(Node me) {//要素内の音符の平均の高さを返す

		NodeList nl = me.getChildNodes();
		int takasa = 0;
		int kazu = 0;
		int htakasa = 0;
		for (int e = 0; e < nl.getLength(); e++) {
			if (nl.item(e).getNodeName().equals("note")) {
				Node step = selectCNode(nl.item(e), "step", null);
				if (step != null) {
					for (int jj = 0; jj < 7; jj++) {
						if (step.getFirstChild().getNodeValue().equals(
								Character.toString(OctalNote.pitch[jj][0]))) {
							takasa += OctalNote.pitch[jj][3];
							kazu++;
						}
					}
				}
				Node oct = selectCNode(nl.item(e), "octave", null);
				if (oct != null) {
					takasa += Integer
							.parseInt(((oct.getFirstChild()).getNodeValue())) * 8;
				}
			}
			if (nl.item(e).getNodeName().equals("chord")) {
				Node step = selectCNode(
						selectCNode(nl.item(e), "note", null), "step", null);
				if (step != null) {
					for (int jj = 0; jj < 7; jj++) {
						if (step.getFirstChild().getNodeValue().equals(
								Character.toString(OctalNote.pitch[jj][0]))) {
							takasa += OctalNote.pitch[jj][3];
							kazu++;
						}
					}
				}
				Node oct = selectCNode(selectCNode(nl.item(e), "note", null),
						"octave", null);
				if (oct != null) {
					takasa += Integer
							.parseInt((oct.getFirstChild().getNodeValue())) * 8;
				}
			}
		}
		if (kazu != 0) {
			htakasa = takasa / kazu;
		}
		return htakasa;
	}


	// ---------------------------------------------------------
	public boolean CheckScoreTypeAndReconstructSingle(Document xmldoc,
			exec_paramter par) {
		Node nullnode = xmldoc.createElement("nullnode");

		boolean typeofnote = false, extract = false;
		typeofnote = CheckScoreType(xmldoc, par);
		NodeList parts = xmldoc.getElementsByTagName("part");
		if (typeofnote && (parts.getLength() == 1))
			extract = true;

		// A single part that passes CheckScoreType is returned unchanged with its result.
		if (extract)
			return typeofnote;

		for (int p = 0; p < parts.getLength(); p++) {
			Node part = parts.item(p);
			typeofnote = CheckScoreType(part, par);
			NodeList measure_list = ((Element) part).getElementsByTagName("measure");
			System.out.println("PART = "+ ((Element)part).getAttribute("id")+", par.dan = " +par.dan);
			if (par.dan == 1) {
				for (int i = 0; i < measure_list.getLength(); i++) {
					Node measure = measure_list.item(i);
					Node left = selectCNode(measure, "lefthand", nullnode);
					((Element) left).setAttribute("type", "dummy");
				}
			}else{
				for (int i = 0; i < measure_list.getLength(); i++) {
					Node measure = measure_list.item(i);
					Node right = selectCNode(measure, "righthand", nullnode);
					Node left = selectCNode(measure, "lefthand", nullnode);
					((Element) right).setAttribute("type", "dummy");
					Node dummy = selectCNode(left, "melody", nullnode);
					if (dummy != nullnode)
						left.removeChild(dummy);
					NodeList element_list_in_right = right.getChildNodes();
					// Removing a child shifts the live child list, so j is stepped back to read
					// the same index again.
					for (int j = 0; j < element_list_in_right.getLength(); j++) {
						Node element = element_list_in_right.item(j);
						right.removeChild(element);
						j--;
						left.appendChild(element);
					}
					//左手のmelody要素を右手側に移す
					right.appendChild(dummy);

				}
			}
		}

		// Every path that restructures parts returns false.
		return false;
	}


	// ---------------------------------------------------------
	private void PostProcessingForSectionBySection(Document doc,
			exec_paramter par) {
		//--------------------------- セクションバイセクションのコントロール----------------------
		if (par.dan != 2 && par.dan != 0) {
			NodeList handn = null;
			if (par.dan == 1) {
				handn = doc.getElementsByTagName("lefthand");
			}
			if (par.dan == -1) {
				handn = doc.getElementsByTagName("righthand");
			}
			for (int i = 0; i < handn.getLength(); i++) {
				Node h_node = handn.item(i);
				((Element) h_node).setAttribute("type", "dummy");
				((Element) h_node).removeAttribute("_b-code");
				((Element) h_node).removeAttribute("_b-code0");
				((Element) h_node).removeAttribute("repeat");
				NodeList h_list = h_node.getChildNodes();
				// j stays at 0, and the first child is removed until the live list is empty.
				for (int j = 0; j < h_list.getLength(); j--,j++) {
					Node h = h_list.item(j);
					h.getParentNode().removeChild(h);
				}
			}
			if(parameter.select_part ==2){
				//select_partが2のときはタイトルを消す
				NodeList title = doc.getElementsByTagName("title");
				Node t = title.item(0);
				if(t != null) t.getParentNode().removeChild(t);
			}
		}

	}



	

	/**
	 * Strips hands that do not carry music. Expects par.dan and the type="dummy" marks to be set
	 * already.
	 */
	private void PostProcessingForSinglePart(Document xmldoc, exec_paramter par) {
		
				NodeList parts = xmldoc.getElementsByTagName("part");
				
				for (int pp=0;  pp<parts.getLength();  pp++)
				{
					NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
					
					
					for (int m = 0; m < measures.getLength(); m++) {
						
						
						
						
						
						NodeList hands = ((Element)measures.item(m)).getElementsByTagName("righthand");
						for (int i = 0;  i < hands.getLength();  i++)
						{
							Node hd = hands.item(i);
							if ( ((Element)hd).getAttribute("type").equals("dummy") )
							{
								NodeList nodes = hd.getChildNodes();
								
								for (int j = 0;  j < nodes.getLength();  j++)
								{
									Node   nd = nodes.item(j);
									String n_nd = nd.getNodeName();
									// In a hand marked as dummy, only whitespace text and melody
									// children survive; everything else is dropped.
									if ( !n_nd.equals("#text") && !n_nd.equals("melody") )
									{
										nd.getParentNode().removeChild(nd);
										// The child list is live and shifts left after a removal,
										// so the index steps back to visit the node that moved
										// into this slot.
										j--;
									}
								}
							}
						}
						
						hands = ((Element)measures.item(m)).getElementsByTagName("lefthand");
						for (int i = 0;  i < hands.getLength();  i++)
						{
							Node hd = hands.item(i);
							if ( ((Element)hd).getAttribute("type").equals("dummy") )
							{
								NodeList nodes = hd.getChildNodes();
								
								for (int j = 0;  j < nodes.getLength();  j++)
								{
									Node   nd = nodes.item(j);
									String n_nd = nd.getNodeName();
									if ( !n_nd.equals("#text") && !n_nd.equals("melody") )
									{
										nd.getParentNode().removeChild(nd);
										j--;
									}
								}
							}
						}
						// par.dan is 2 for a piano score, 1 for a G or C clef and -1 otherwise, as
						// set by CheckScoreType. For a single-staff score the unused hand is
						// emptied: the left hand for 1, the right hand for -1.
						if (par.dan !=2 && par.dan != 0) {
							
							NodeList hand = null;
							
						if( par.dan ==1) {
							hand = ((Element)measures.item(m)).getElementsByTagName("lefthand");
						}
						//par.dan==-1
						else if( par.dan ==-1) {
							hand = ((Element)measures.item(m)).getElementsByTagName("righthand");
						}
							for (int i = 0;  i < hand.getLength();  i++) {
								Node h_node = hand.item(i);
								NodeList h_list = h_node.getChildNodes();
								
								
								// Incrementing then decrementing keeps j at 0, so each pass
								// removes the first child of the live list until the hand is
								// empty.
								for (int j = 0;  j < h_list.getLength();  j++, j--)     // removing all subnodes
								{
									Node h = h_list.item(j);
									h.getParentNode().removeChild(h);
								}
								
							}
						}
						
						
					}
				}
			}
	
	
 
	/**
	 * Sets par.dan from the whole document. Returns true only when a staves element exists.
	 * Otherwise only the first clef decides: G or C gives 1, anything else -1.
	 */
	private boolean CheckScoreType(Document xmldoc, exec_paramter par) {
		NodeList staves = xmldoc.getElementsByTagName("staves");						// check if staves present?
		if (staves.getLength()!=0)
		{
			par.dan = 2;
			return true;														// score is a piano score
		}
		
		NodeList clef_list = xmldoc.getElementsByTagName("clef");						// get clefs
		par.dan        = -1;
		
		if (clef_list.getLength()!=0)													// clefs exist
		{
			String clef = "";
			if ( ((Element)clef_list.item(0)).hasAttribute("type") )
			{
				clef = ((Element)clef_list.item(0)).getAttribute("type");
			}
			else
			{
				// Without a type attribute, the clef element must contain text, because its first
				// child is read directly.
				clef = clef_list.item(0).getFirstChild().getNodeValue();
			}
			
			if (clef.equals("G") || clef.equals("C"))									// is right clef?
			{
				par.dan = 1;
			}

			DbxTools.PrintNodePosition("1)", clef_list.item(0));
			System.out.println(", clef = "+clef);
		}
		return false;
	}
	/**
	 * Same decision as above, but limited to the subtree of node, which must be an Element.
	 */
	private boolean CheckScoreType(Node	node, exec_paramter par) {
		NodeList staves = ((Element)node).getElementsByTagName("staves");						// check if staves present?
		if (staves.getLength()!=0)
		{
			par.dan = 2;
			return true;														// score is a piano score
		}
		
		NodeList clef_list = ((Element)node).getElementsByTagName("clef");						// get clefs
		par.dan        = -1;
		
		if (clef_list.getLength()!=0)													// clefs exist
		{
			String clef = "";
			if ( ((Element)clef_list.item(0)).hasAttribute("type") )
			{
				clef = ((Element)clef_list.item(0)).getAttribute("type");
			}
			else
			{
				clef = clef_list.item(0).getFirstChild().getNodeValue();
			}
			
			if (clef.equals("G") || clef.equals("C"))									// is right clef?
			{
				par.dan = 1;
			}

			DbxTools.PrintNodePosition("2)", clef_list.item(0));
			System.out.println(", clef = "+clef);
		}
		return false;
	}
	
	
	
	public void PostProcessingForBackupForward(Document xmldoc, exec_paramter par)
	{
		int total_duration =0;
		int        no_note =0;
		
		// Sentinel for "child not found"; results of selectCNode are compared with it by identity.
		Node nullnode = xmldoc.createElement("nullnode");
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		
		for (int pp=0;  pp<parts.getLength();  pp++)
		{
			NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");
			
			boolean piano_type   = false;
			boolean piano_type_R = false;
			boolean piano_type_L = false;

			for (int kk=0;  kk<list_measure.getLength();   kk++) {
				total_duration =0;
				
				Node measure_R = selectCNode( list_measure.item(kk), "righthand", nullnode);

				Node node_Rmelody= selectCNode(measure_R,"melody",nullnode);
				
				Node measure_L = selectCNode(list_measure.item(kk), "lefthand", nullnode);
				
				Node node_Lmelody= selectCNode(measure_L,"melody",nullnode);

				Node dum = selectCNode(node_Lmelody, "dummy", nullnode);
				
				// Right hand of a piano measure. Everything from the first backup after the last
				// note or chord to the end of the melody is removed. Example: [note, note, backup,
				// forward] removes indexes 2 and 3. With no backup, everything after the last note
				// goes.
				if ( par.dan==2 && dum == nullnode && measure_R != nullnode)//dum is Ldummy
				{
					piano_type_R = true;
					
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();

					no_note =0;
					int no_forward =0;
					
					int last_note=0;
					int ww =0 ;
					for(; ww < ListInMeasureWithBackup.getLength();ww++ )
					{
						if(ListInMeasureWithBackup.item(ww).getNodeName().equals("note"))
						{
							last_note = ww;
							no_note = 1;		// it is a note
						}

						if(ListInMeasureWithBackup.item(ww).getNodeName().equals("chord"))
						{
							last_note = ww;
							no_note = 1;		// it is a chord
						}
					}
					if( no_note == 0 )			// no note or chord found
					{
						last_note = 0;
						for(ww=0; ww < ListInMeasureWithBackup.getLength();ww++ )
						{
							if(ListInMeasureWithBackup.item(ww).getNodeName().equals("forward"))
							{
								last_note = ww;
								break;
							}
						}
						last_note = last_note+1;
					}
					int num_bf = 0 ;
					ww = last_note;
					 num_bf = last_note+1;
					
					while( ww < ListInMeasureWithBackup.getLength() ) {

						Node bk =ListInMeasureWithBackup.item(ww);
						if(bk.getNodeName().equals("backup"))
						{
							
							Node dur = selectCNode(bk,"duration",nullnode);
							
							if(no_note == 1)
								total_duration = -Integer.parseInt(dur.getFirstChild().getNodeValue());
							num_bf = ww;
							break;
						}
						ww++;
					}
				
					// Removal runs from the end so that the indexes still to be removed stay valid
					// in the live list.
					for(ww = ListInMeasureWithBackup.getLength()-1; ww >= num_bf;ww--)
						{
							Node node_fb=ListInMeasureWithBackup.item(ww);
						    node_fb.getParentNode().removeChild(node_fb);

						}
				}
				
				dum = selectCNode(node_Rmelody, "dummy", nullnode);
				// Left hand of a piano measure. Everything up to and including the last backup
				// before the first note or chord is removed. first_note stays -1 when there is no
				// such backup, and then nothing is removed.
				if(par.dan==2 && dum == nullnode ) //dum is Rdummy
				{

						piano_type_L = true;
					
						NodeList ListInMeasureWithBackupL = node_Lmelody.getChildNodes();

						int ww = 0;
						int first_note = -1;
						
						for(; ww < ListInMeasureWithBackupL.getLength() ;ww++)
						{

							if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("backup"))
							{
								first_note = ww;
							}
							if( ListInMeasureWithBackupL.item(ww).getNodeName().equals("note")
							  ||ListInMeasureWithBackupL.item(ww).getNodeName().equals("chord"))
							{
								break;
							}
						}
						
						for( ww = first_note; ww >=0; ww--)
						{										Node node_fb=ListInMeasureWithBackupL.item(ww);
						     	node_fb.getParentNode().removeChild(node_fb);
						}
	
				}
				
				// These flags are set per part, not per measure. Once both hands have been trimmed
				// in any measure, piano_type stays true for the rest of the part.
				if( piano_type_L &&  piano_type_R )
				{
					piano_type = true;
				}
				
					
					Node measure = list_measure.item(kk);
					
					NodeList list_note = ((Element)measure).getElementsByTagName("note");

					int chord = 0;



					int dur_node_forward = 0;
					chord = 0;
					int ww;
					// A chord counts once, with its longest note. Example: chord notes 4, 2 and 4
					// add 4, and ww skips the other two. This relies on the chord's notes being
					// consecutive in document order.
					for(ww=0; ww < list_note.getLength(); ww++ ) {
						if(list_note.item(ww).getParentNode().getNodeName().equals("chord"))
						{
							NodeList notes_in_cur_chord = ((Element)list_note.item(ww).getParentNode()).getElementsByTagName("note");
								
							int max_dur = 0;
							int jj = 0;
							for( ; jj < notes_in_cur_chord.getLength(); jj++ ) {
								Node dur_in_chord = selectCNode( notes_in_cur_chord.item(jj), "duration", nullnode);
	
								if( dur_in_chord != nullnode ) {
									int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
									if( max_dur < dur_jj ) {
										max_dur = dur_jj;
									}
								}
							}
							dur_node_forward = dur_node_forward + max_dur;
							ww = ww + notes_in_cur_chord.getLength()-1;
							
						}
						else
						{
							Node dur = selectCNode(list_note.item(ww), "duration",  nullnode);
							if(dur != nullnode)
							dur_node_forward = dur_node_forward + Integer.parseInt(dur.getFirstChild().getNodeValue());
						}
					}
					
					NodeList list_fr = ((Element)measure).getElementsByTagName("forward");

					for(ww = 0; ww < list_fr.getLength(); ww++ ) {
						Node dur = selectCNode( list_fr.item(ww) , "duration", nullnode);
						if( dur != nullnode ) 
						{
							dur_node_forward = dur_node_forward + Integer.parseInt(dur.getFirstChild().getNodeValue());
						}
					}
					
					NodeList list_bk = ((Element)measure).getElementsByTagName("backup");
					for(ww = 0; ww < list_bk.getLength(); ww++ ) {
						Node dur = selectCNode( list_bk.item(ww) , "duration", nullnode);
						if( dur != nullnode ) 
						{	total_duration = total_duration - Integer.parseInt(dur.getFirstChild().getNodeValue());
										}
					}
					
					total_duration = total_duration + dur_node_forward;
					 Node m_duration = xmldoc.createElement("measure_duration");
					 

					     // MeasureDurationCalc reports through shared fields that every call
					     // resets. Read both getters before the next call. MaxDurationOfNoteChord
					     // resets them too.
					     MeasureDurationCalc(measure_R);
						 int   maxdur_right_measure = MaxMeasureDuration();
						 int totaldur_right_measure = NoteForwardTotalMeasureDuration();
						 
						 ((Element)m_duration).setAttribute("right_dur_max", Integer.toString(maxdur_right_measure));
						 ((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(totaldur_right_measure));
						 

					 
					 MeasureDurationCalc(measure_L);
					 int   maxdur_left_measure = MaxMeasureDuration();
					 int totaldur_left_measure = NoteForwardTotalMeasureDuration();
					 xmldoc.createElement("max_l_duration");
					 ((Element)m_duration).setAttribute("left_dur_max", Integer.toString(maxdur_left_measure));
					 ((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(totaldur_left_measure));
					 
					

					


						// Reads the _d-end attributes that MeasureDurationCalc just wrote, so it
						// must come after both hand calculations. The measure length becomes the
						// larger of the two hands' last note or chord ends.
						total_duration = MaxDurationOfNoteChord(measure_R);
						int ii = MaxDurationOfNoteChord(measure_L);
						if(total_duration< ii ) total_duration = ii;

					// measure_duration is placed first in the measure; the barline and dummy
					// passes below read it as item(0).
					measure.insertBefore(m_duration,measure.getFirstChild());
					((Element)m_duration).setAttribute("_dur", Integer.toString(total_duration));
					
					NodeList melodies = ((Element)list_measure.item(kk)).getElementsByTagName("melody");
					for (int me=0; me<melodies.getLength(); me++)
					{
						NodeList forw_list  = ((Element)melodies.item(me)).getElementsByTagName("forward");
						NodeList notes = ((Element)melodies.item(me)).getElementsByTagName("note");									
						// Outside piano parts, a melody with exactly one forward and no notes
						// takes its length from the forward total. Otherwise every forward in the
						// melody is deleted, last first.
						if( !piano_type &&  forw_list.getLength() == 1 && notes.getLength() == 0) {
							((Element)m_duration).setAttribute("_dur", Integer.toString(dur_node_forward));
							if(piano_type_R)
							{
								((Element)m_duration).setAttribute("right_dur_max", Integer.toString(dur_node_forward));
								((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(dur_node_forward));
							
							}
								
							if(piano_type_L)
							{
								((Element)m_duration).setAttribute("left_dur_max", Integer.toString(dur_node_forward));
								((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(dur_node_forward));
							
							}
							
						}
						else
						{													
							for (int i=forw_list.getLength()-1; i>=0; i--)
							{
								Node forw = forw_list.item(i);
								forw.getParentNode().removeChild(forw);
							}
						}
					}
				}


			NodeList barlines = ((Element)parts.item(pp)).getElementsByTagName("barline");
			
			for (int i=0;  i<barlines.getLength();  i++)
			{
				Node   barline        = barlines.item(i);
				// Only barlines exactly three levels below a measure are adjusted. They must
				// already carry a numeric _d-start.
				Node   measure        = barline.getParentNode().getParentNode().getParentNode();
				if (measure.getNodeName().equals("measure"))								// barline in measure?
				{
					Node   me_dur = ((Element)measure).getElementsByTagName("measure_duration").item(0);
					String dur    = ((Element)me_dur).getAttribute("_dur");
					String dur_bar;
					
					dur_bar = ((Element)barline).getAttribute("_d-start");
					// Example: _d-start 8 with _dur 6 moves the barline to 6. An earlier start is
					// moved only for a light-heavy barline.
					if (Integer.parseInt(dur_bar)>Integer.parseInt(dur)) 	// start of barline > measure duration ?
					{
						((Element)barline).setAttribute("_d-start", dur);			//   yes
						((Element)barline).setAttribute("_d-end",   dur);
					}
					else if (Integer.parseInt(dur_bar)!=Integer.parseInt(dur)) // start of barline != measure duration ?
					{															//   yes
						NodeList light_heavys = ((Element)barline).getElementsByTagName("light-heavy");
						if (light_heavys.getLength()!=0)													// heavy barline?
						{
							((Element)barline).setAttribute("_d-start", dur);	// set end of heavy barline to measure duration
							((Element)barline).setAttribute("_d-end",   dur);
						}
					}
				}
			}
			NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");							// find dummy nodes
			
			for (int mm=0;  mm<measures.getLength();  mm++)
			{
				NodeList dummyes = ((Element)measures.item(mm)).getElementsByTagName("dummy");
				for (int i=0;  i<dummyes.getLength();  i++)
				{
					Node dummy = dummyes.item(i);											// set end of dummy nodes to measure duration
					// Marks the hand above the dummy with type="dummy". This is the attribute that
					// PostProcessingForSinglePart tests.
					Node measure = dummy.getParentNode().getParentNode().getParentNode();
					if (measure.getNodeName().equals("measure"))	// dummy in measure?
					{
						Node   me_dur = ((Element)measure).getElementsByTagName("measure_duration").item(0);
						String dur    = ((Element)me_dur).getAttribute("_dur");
						((Element)dummy).setAttribute("_d-end", dur);
						((Element)dummy.getParentNode().getParentNode()).setAttribute("type", "dummy");   // mark the hand as dummy
					}
				}
			}

		}
	}

	private int max_duration = 0;
	private int note_forward_total_duration = 0; 
	
	private int MaxMeasureDuration()
		{
		return max_duration;
		}
	private int NoteForwardTotalMeasureDuration()
	{
		return note_forward_total_duration;
	}
	
	/**
	 * Walks the melody children in order, tracking the time position. Notes, chords and forwards
	 * advance it, and backups move it back. Every element except a backup gets _d-start and
	 * _d-end. max_duration is the highest position reached. note_forward_total_duration sums
	 * advances, leaving out a trailing forward when at least one note element was seen. Example:
	 * note 4 then forward 2 gives ends 4 and 6, max 6, total 4.
	 */
	private void MeasureDurationCalc(Node hand) {
		
		int cur_duration=0;
		int last_for = 0;
	    int last_for_val = 0;
	    int num_element = 0;
		
		// Uses the xmldoc field, not a parameter, so the field must be assigned before this runs.
		Node nullnode = xmldoc.createElement("nullnode");
		
		max_duration =0;
		note_forward_total_duration  = 0;
		
		// find melody block
		NodeList list_element_in_measure = selectCNode( hand, "melody", nullnode).getChildNodes();
		
		// loop through all elements of selected melody block 
		for(int kk=0; kk<list_element_in_measure.getLength(); kk++ ) {
			Node m_element = list_element_in_measure.item(kk);
			if( m_element.getNodeName().equals("#text") || m_element == null )
			{
				continue;
			}
			if(	!m_element.getNodeName().equals("backup")) {
				((Element)m_element).setAttribute("_d-start", Integer.toString(cur_duration));
			}
			if( m_element.getNodeName().equals("note") ) {
				Node dur = selectCNode( m_element, "duration", nullnode);
				if( dur != nullnode ) {
					int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
					cur_duration += cdur;
					note_forward_total_duration += cdur;
					last_for = 0;
				}
				
				num_element = num_element+1;
			}
			
			if(m_element.getNodeName().equals("chord"))
			{
				NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");
				
				int max_dur = 0;
				int min_dur = 9999;
				
				int jj = 0;
				for( ; jj < notes_in_cur_chord.getLength(); jj++ ) {
					Node dur_in_chord = selectCNode( notes_in_cur_chord.item(jj), "duration", nullnode);

					if( dur_in_chord != nullnode ) {
						int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
						if( max_dur < dur_jj ) {
							max_dur = dur_jj;
						}
						if( min_dur > dur_jj ) {
							min_dur = dur_jj;
						}
					}
				}

				// min_dur is written only when the chord's notes differ in length. The chord still
				// advances by its longest note.
				if(max_dur !=  min_dur)
				{
					((Element)m_element).setAttribute("min_dur", Integer.toString(min_dur));
					
				}
				cur_duration += max_dur;
				note_forward_total_duration += max_dur;
				last_for = 0;
			}
				
			if( m_element.getNodeName().equals("forward") ) {
				// look for next duration
				Node dur = selectCNode(m_element, "duration", nullnode);
				// Forward and backup elements must contain a duration; its text is parsed without
				// a check.
				last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue()); //get duration value
				cur_duration += last_for_val;
				note_forward_total_duration += last_for_val;
				last_for = 1;
			}
			if( m_element.getNodeName().equals("backup") ) {
					// look for next duration
					Node dur = selectCNode(m_element, "duration", nullnode);
					cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue()); //get duration value
					last_for = 0;
					
				}
				
			
			if(max_duration < cur_duration )
			{
				max_duration = cur_duration;

			}
			
			if(!m_element.getNodeName().equals("backup")) 
			{
				((Element)m_element).setAttribute("_d-end", Integer.toString(cur_duration));
			}
		}

		if( last_for == 1 ) {
			if( num_element != 0 )
			{
				note_forward_total_duration = note_forward_total_duration - last_for_val;
			}
		}
	}
	
	/**
	 * Needs _d-end from an earlier MeasureDurationCalc on the same hand. It also zeroes the shared
	 * duration fields.
	 */
	private int MaxDurationOfNoteChord(Node hand) {
		
		int          max_measure = 0;
		
		Node nullnode = xmldoc.createElement("nullnode");
		
		 max_duration =0;
		 note_forward_total_duration  = 0;

		// find melody block
		NodeList list_element_in_measure = selectCNode( hand, "melody", nullnode).getChildNodes();
		
				
		// loop through all elements of selected melody block
		for(int kk=0; kk<list_element_in_measure.getLength(); kk++ ) {
			Node m_element = list_element_in_measure.item(kk);
			if( m_element.getNodeName().equals("note") || m_element.getNodeName().equals("chord") )  
			{
				Element el = (Element)m_element;
				
				int a = Integer.parseInt(el.getAttribute("_d-end"));
				if(max_measure < a )
				{
				max_measure = a;
				}
				}
			}
		return max_measure;
	}
	
	/**
	 * Same as MaxDurationOfNoteChord, but forwards also count toward the latest end.
	 */
	private int MaxDurationOfNoteChordForward(Node hand) {
		
		int          max_measure = 0;
		
		Node nullnode = xmldoc.createElement("nullnode");
		
		 max_duration =0;
		 note_forward_total_duration  = 0;

		// find melody block
		NodeList list_element_in_measure = selectCNode( hand, "melody", nullnode).getChildNodes();
		
				
		// loop through all elements of selected melody block
		for(int kk=0; kk<list_element_in_measure.getLength(); kk++ ) {
			Node m_element = list_element_in_measure.item(kk);
			if( m_element.getNodeName().equals("note") || m_element.getNodeName().equals("chord") || m_element.getNodeName().equals("forward") )  
			{
				Element el = (Element)m_element;
				
				int a = Integer.parseInt(el.getAttribute("_d-end"));
				if(max_measure < a )
				{
				max_measure = a;
				}
				}
			}
		return max_measure;
	}
	
	

	/**
	 * Read only by the debug methods. The processing methods take their own document.
	 */
	
	/**
	 * For each part, turns notes that do not belong to a hand's staff (1 for righthand, 2 for
	 * lefthand) into forwards of equal duration, then merges adjacent forwards in every melody.
	 * Works on the document passed in, not on the field.
	 */
	public void PreProcessingForRightLeftMeasureRevised(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		int kk; // counter
		int kk1,kk2;
		// enumerate all parts:
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList list_measure = part.getElementsByTagName("measure");
			for(kk = 0; kk < list_measure.getLength(); kk++){
				Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
				if(measure_right != null){
					Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					Node staf = nullnode;
					for(int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++){
						Node el = ListInMeasureWithBackup.item(ww);
						if(el != null && el.getNodeName().equals("note")){
							NodeList staf_l = ((Element) el).getElementsByTagName("staff");
							NodeList chords = ((Element) el).getElementsByTagName("chord");
							// Chord members do not update staf, so they follow the staff of the
							// last non-chord note. Notes before any staff has been seen are left
							// alone.
							if(staf_l.getLength() != 0 && chords.getLength()==0){ staf = staf_l.item(0);}
							// In the right hand, a note on any staff other than 1 becomes a
							// forward of the same duration. A staff value that is not an integer
							// throws NumberFormatException.
							if((staf != nullnode || chords.getLength()!=0)&& staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 1){
								Node forward = xmldoc.createElement("forward");
								NodeList dur_l = ((Element) el).getElementsByTagName("duration");
								Node dur = nullnode;
								if(dur_l.getLength() != 0) dur = dur_l.item(0);
								if(dur == nullnode){
									node_Rmelody.removeChild(el);
									// Removing from the live child list shifts the next child into
									// this index, so the index is held back.
									ww--;
								}else{
									// Appending moves the duration element out of the note into
									// the forward. Inserting the forward before removing the note
									// keeps the child count, so the loop moves on to the next
									// child without adjusting ww.
									forward.appendChild(dur);
									node_Rmelody.insertBefore(forward, el);
									node_Rmelody.removeChild(el);
								}
							}
						}
					}
				}
			}

			// Same as the right-hand pass, but keeps staff 2 and replaces the rest.
			for(kk = 0; kk < list_measure.getLength(); kk++){
				Node measure_right = selectCNode(list_measure.item(kk), "lefthand", nullnode);
				if(measure_right != null){
					Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					Node staf = nullnode;
					for(int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++){
						Node el = ListInMeasureWithBackup.item(ww);
						if(el != null && el.getNodeName().equals("note")){
							NodeList staf_l = ((Element) el).getElementsByTagName("staff");
							NodeList chords = ((Element) el).getElementsByTagName("chord");
							if(staf_l.getLength() != 0 && chords.getLength()==0){ staf = staf_l.item(0);}
							if((staf != nullnode || chords.getLength()!=0) && staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 2){
								Node forward = xmldoc.createElement("forward");
								NodeList dur_l = ((Element) el).getElementsByTagName("duration");
								Node dur = nullnode;
								if(dur_l.getLength() != 0) dur = dur_l.item(0);
								if(dur == nullnode){
									node_Rmelody.removeChild(el);
									ww--;
								}else{
									forward.appendChild(dur);
									node_Rmelody.insertBefore(forward, el);
									node_Rmelody.removeChild(el);
								}
							}
						}
					}
				}
			}

			// Runs after both hand passes, so forwards created there are merged too.
			for(kk1 = 0; kk1 < list_measure.getLength(); kk1++){
				Node measure = list_measure.item(kk1);
				NodeList list_melody = ((Element) measure).getElementsByTagName("melody");
				for(kk2 = 0; kk2 < list_melody.getLength(); kk2++){
					Element melody = (Element) list_melody.item(kk2);
					NodeList list_forward = melody.getElementsByTagName("forward");
					int duration = 0;
					for(kk = 0; kk < list_forward.getLength(); kk++){
						Node cur_forward = list_forward.item(kk);
						Node next_element = cur_forward;
						NodeList dur_l_l = ((Element) cur_forward).getElementsByTagName("duration");
						Node dur_l = nullnode; // duration of the current forward
						if(dur_l_l.getLength() != 0) dur_l = dur_l_l.item(0);
						if (dur_l != null) {
							duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
							int ww;
							// A DOM text node is named "#text". Each text node after the forward
							// is removed and next_element steps back to the forward, so the next
							// pass reads the new following sibling. At most ten are removed.
							for (ww = 0; ww < 10; ww++) {
								next_element = next_element.getNextSibling();
								if(next_element!=null&&next_element.getNodeName().equals("#text")){
									Node ntmp = next_element.getPreviousSibling();
									next_element.getParentNode().removeChild(next_element);
									next_element = ntmp;
								}else break;
							}
							// ww reaching 10 means ten text nodes were removed without meeting an
							// element, so no merge happens.
							if (ww != 10 && next_element != null && next_element.getNodeName().equals("forward")) {
								Node dur_b = selectCNode(next_element, "duration", nullnode);
								if(dur_b==null) continue;
								int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
								duration += d2;
								Node dur_cur_f = dur_l;
								String dur_int = Integer.toString(duration);
								dur_cur_f.getFirstChild().setNodeValue(dur_int);
								next_element.getParentNode().removeChild(next_element);
								// The live forward list lost the merged node, so the same forward
								// is examined again and a run of forwards folds into one. For
								// example, 2, 3 and 1 become a single forward of 6.
								kk--;
							}
						}
					}
				}
			}
		}  // end part for loop
	}
	
	/**
	 * Same as PreProcessingForRightLeftMeasureRevised, except that each note is judged by its own
	 * staff element only. Notes with no staff, chord members included, are kept.
	 */
	private void PreProcessingForRightLeftMeasureRevisedOrg(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		int kk; // counter
		int kk1,kk2;
		// enumerate all parts:
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp < parts.getLength(); pp++){
			Element part = (Element) parts.item(pp);
			NodeList list_measure = part.getElementsByTagName("measure");
			for(kk = 0; kk < list_measure.getLength(); kk++){
				Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
				if(measure_right != null){
					Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					for(int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++){
						Node el = ListInMeasureWithBackup.item(ww);
						if(el != null && el.getNodeName().equals("note")){
							NodeList staf_l = ((Element) el).getElementsByTagName("staff");
							Node staf = nullnode;
							if(staf_l.getLength() != 0) staf = staf_l.item(0);
							if(staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 1){
								Node forward = xmldoc.createElement("forward");
								NodeList dur_l = ((Element) el).getElementsByTagName("duration");
								Node dur = nullnode;
								if(dur_l.getLength() != 0) dur = dur_l.item(0);
								if(dur == nullnode){
									node_Rmelody.removeChild(el);
									ww--;
								}else{
									forward.appendChild(dur);
									node_Rmelody.insertBefore(forward, el);
									node_Rmelody.removeChild(el);
								}
							}
						}
					}
				}
			}

			for(kk = 0; kk < list_measure.getLength(); kk++){
				Node measure_right = selectCNode(list_measure.item(kk), "lefthand", nullnode);
				if(measure_right != null){
					Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
					NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
					for(int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++){
						Node el = ListInMeasureWithBackup.item(ww);
						if(el != null && el.getNodeName().equals("note")){
							NodeList staf_l = ((Element) el).getElementsByTagName("staff");
							Node staf = nullnode;
							if(staf_l.getLength() != 0) staf = staf_l.item(0);
							if(staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 2){
								Node forward = xmldoc.createElement("forward");
								NodeList dur_l = ((Element) el).getElementsByTagName("duration");
								Node dur = nullnode;
								if(dur_l.getLength() != 0) dur = dur_l.item(0);
								if(dur == nullnode){
									node_Rmelody.removeChild(el);
									ww--;
								}else{
									forward.appendChild(dur);
									node_Rmelody.insertBefore(forward, el);
									node_Rmelody.removeChild(el);
								}
							}
						}
					}
				}
			}

			for(kk1 = 0; kk1 < list_measure.getLength(); kk1++){
				Node measure = list_measure.item(kk1);
				NodeList list_melody = ((Element) measure).getElementsByTagName("melody");
				for(kk2 = 0; kk2 < list_melody.getLength(); kk2++){
					Element melody = (Element) list_melody.item(kk2);
					NodeList list_forward = melody.getElementsByTagName("forward");
					int duration = 0;
					for(kk = 0; kk < list_forward.getLength(); kk++){
						Node cur_forward = list_forward.item(kk);
						Node next_element = cur_forward;
						NodeList dur_l_l = ((Element) cur_forward).getElementsByTagName("duration");
						Node dur_l = nullnode; // duration of the current forward
						if(dur_l_l.getLength() != 0) dur_l = dur_l_l.item(0);
						if(dur_l != null){
							duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
							int ww;
							for(ww = 0; ww < 10; ww++){
								next_element = next_element.getNextSibling();
								if(next_element!=null&&next_element.getNodeName().equals("#text")){
									Node ntmp = next_element.getPreviousSibling();
									next_element.getParentNode().removeChild(next_element);
									next_element = ntmp;
								}else break;
							}
							if(ww != 10 && next_element != null && next_element.getNodeName().equals("forward")){
								Node dur_b = selectCNode(next_element, "duration", nullnode);
								if(dur_b==null) continue;
								int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
								duration += d2;
								Node dur_cur_f = dur_l;
								String dur_int = Integer.toString(duration);
								dur_cur_f.getFirstChild().setNodeValue(dur_int);
								next_element.getParentNode().removeChild(next_element);
								kk--;
							}
						}
					}
				}
			}
		}  // end part for loop
	}

	
	/**
	 * Finds the first note, from the second on, that has a direct chord child, and compares it
	 * with the note just before it. Returns true only if the chord note is higher: a higher
	 * octave, or the same octave and a higher step. Returns false when there is no such note,
	 * including when there are fewer than two notes.
	 */
	public boolean CheckNoteOrderInChord(Document xmldoc)
	{
		int oct1=0;
		int oct2=0;
		String stephozon = new String();
		int step1=0;
		int step2=0;
		boolean flag = false;
		boolean waon20080427 = false;
		
		NodeList list1 = xmldoc.getElementsByTagName("note");
		Node EL = (Element)list1.item(1);
		Node EL2 = (Element)list1.item(0);
		for (int i=1;i<list1.getLength() && flag==false;i++){
			EL = (Element)list1.item(i);
			EL2 = list1.item(i-1);
			NodeList list2 = EL.getChildNodes();
			for (int j=0;j<list2.getLength();j++){
				if(list2.item(j).getNodeName().equals("chord"))
				{
					flag = true;
					break;
				}
			}
		}
		if(flag==false) return waon20080427;
		
		
		// A missing octave or step leaves its value at 0.
		NodeList hikaku = EL.getChildNodes();
		for (int e=0;e<hikaku.getLength();e++){
			if(hikaku.item(e).getNodeName().equals("octave")){
				oct1=Integer.parseInt(hikaku.item(e).getFirstChild().getNodeValue());
			}
			if(hikaku.item(e).getNodeName().equals("step")){
				stephozon=hikaku.item(e).getFirstChild().getNodeValue();
				// Only the relative order of pitch[jj][3] matters here, so the raw character codes
				// are compared.
				for(int jj=0;jj<7;jj++){
					if(stephozon.equals(Character.toString(OctalNote.pitch[jj][0])))
						step1=OctalNote.pitch[jj][3];
				}
			}
		}
		
		NodeList hikaku2 = EL2.getChildNodes();
		for (int e=0;e<hikaku2.getLength();e++){
			if(hikaku2.item(e).getNodeName().equals("octave")){
				oct2=Integer.parseInt(hikaku2.item(e).getFirstChild().getNodeValue());
			}
			if(hikaku2.item(e).getNodeName().equals("step")){
				stephozon=hikaku2.item(e).getFirstChild().getNodeValue();
				for(int jj=0;jj<7;jj++){
					if(stephozon.equals(Character.toString(OctalNote.pitch[jj][0])))
						step2=OctalNote.pitch[jj][3];
				}
			}
		}
		
		
		if(oct1>oct2||(oct1==oct2&&step1>step2)) waon20080427 = true;
		
		return waon20080427;
	}
	
	/**
	 * Average duration, in whole units, of the direct note children and of the first note in each
	 * direct chord child. Children without a duration are not counted. For example, durations 4, 2
	 * and 1 give 7/3 = 2. Returns 0 when nothing is counted.
	 */
	public int point(Node n)
	{
		NodeList nl = n.getChildNodes();
		int nagasa = 0;
		int kazu = 0;
		int point = 0;
		for(int e = 0; e < nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals("note")){
				Node dura = selectCNode(nl.item(e),"duration",null);
				if(dura!=null){nagasa+=Integer.parseInt(dura.getFirstChild().getNodeValue());
				kazu++;
				}
			}
			if(nl.item(e).getNodeName().equals("chord")){
				Node dura = selectCNode(selectCNode(nl.item(e),"note",null),"duration",null);
				if(dura!=null){ nagasa+=Integer.parseInt(dura.getFirstChild().getNodeValue());
				kazu++;
				}
			}
		}
		if(kazu!=0)point = nagasa/kazu;
		return point;
	}
	
	/**
	 * Average pitch height of the same notes as point, taken as octave*7 plus step. For example,
	 * octave 4 with step 2 gives 30, and heights 30 and 33 average to 31. Returns 0 when no note
	 * has both step and octave.
	 */
	public int tpoint(Node n)
	{
		NodeList nl = n.getChildNodes();
		int takasa = 0;
		int stp = 0;
		int kazu = 0;
		int tpoint = 0;
		for(int e = 0; e < nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals("note")){
				Node st = selectCNode(nl.item(e),"step",null);
				Node oc = selectCNode(nl.item(e),"octave",null);
				
				if(st!=null&&oc!=null){
					// 48 is the character code of '0', so a digit character becomes its number. If
					// the step matches none of the seven entries, stp keeps the value from the
					// previous note.
					for(int s=0;s<7;s++){
						if(st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0])))
							stp = OctalNote.pitch[s][3]-48;
					}
					takasa+= Integer.parseInt(oc.getFirstChild().getNodeValue())*7+stp;
					kazu++;
				}
			}
			if(nl.item(e).getNodeName().equals("chord")){
				Node st = selectCNode(selectCNode(nl.item(e),"note",null),"step",null);
				Node oc = selectCNode(selectCNode(nl.item(e),"note",null),"octave",null);
				if(st!=null&&oc!=null){
					for(int s=0;s<7;s++){
						if(st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0])))
							stp = OctalNote.pitch[s][3]-48;
					}
					takasa+= Integer.parseInt(oc.getFirstChild().getNodeValue())*7+stp;
					kazu++;

				}
			}
		}
		if(kazu!=0)tpoint = takasa/kazu;
		return tpoint;
	}
	
	/*  ファイル名と、doc をもらい、そのファイル名へ xml データを出力します。
	 */
	public void OutputFile(String strFileName, Document doc)
	{
		System.out.println("CHECK:"+strFileName);
		try
		{
			// Change format to Xml file
			TransformerFactory tfactory = TransformerFactory.newInstance();
			// newTransformer() with no stylesheet copies the tree unchanged. Any failure,
			// configuration errors included, is only printed, and the method returns normally.
			Transformer transformer = tfactory.newTransformer();
			
			File outfile = new File(strFileName);
			
			transformer.transform(
					new DOMSource(doc),
					new StreamResult(outfile)
			);
		}
		catch(TransformerException e)
		{
			e.printStackTrace();
		}
	}
	
	public void debug_printNote(Node note)
	{
		// Reads the field xmldoc, which must be set before this is called.
		Node nullnode = xmldoc.createElement("nullnode");
		Node n_step = selectCNode(note,"step", nullnode);
		if(n_step!=nullnode){ // normal note
			String type   = selectCNode(note,"type", nullnode).getFirstChild().getNodeValue();
			String octave = selectCNode(note,"octave", nullnode).getFirstChild().getNodeValue();
			String step   = n_step.getFirstChild().getNodeValue();
			System.out.println("$$ NOTE $$  " + step + "(" + type + ")," + octave);
			return;
		}
		selectCNode(note,"type", nullnode).getFirstChild().getNodeValue();
	}
	
	public void debug_printNode(Node node)
	{
		String n_name = node.getNodeName();
		if(n_name.equals("note")){
			debug_printNote(node);
		}
		if(n_name.equals("forward")){
			// Prints every note below the forward or chord, at any depth.
			NodeList list = ((Element)node).getElementsByTagName("note");
			System.out.println("$$$$$ FORWARD >>>>>");
			for(int i = 0; i < list.getLength(); i++) debug_printNote(list.item(i));
			System.out.println("<<<<< FORWARD $$$$$");
		}
		if(n_name.equals("chord")){
			NodeList list = ((Element)node).getElementsByTagName("note");
			System.out.println("$$$$$ CHORD  >>>>>");
			for(int i = 0; i < list.getLength(); i++) debug_printNote(list.item(i));
			System.out.println("<<<<< CHORD  $$$$$");
		}
	}


}
