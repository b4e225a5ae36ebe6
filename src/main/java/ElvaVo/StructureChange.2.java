package ElvaVo;

import JaldeLia.CompareNode;
import JaldeLia.LineReconstruction;
import JaldeLia.PageAndLineNumber;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import param.exec_paramter;

/**
 * Runs the ordered chain of stages that rewrite one DOM document in place. The document and
 * parameter of the latest call are kept in fields, so each instance handles one document at a
 * time.
 */
class StructureChange {
	public Document xmldoc;
	public exec_paramter parameter;
	
	/**
	 * Created once per instance and reused on every call.
	 */
	private PageAndLineNumber PALN = new PageAndLineNumber();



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
	


}
