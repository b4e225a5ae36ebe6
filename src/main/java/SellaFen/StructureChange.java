package SellaFen;

import JaldeLia.NoteTranscript;
import JaldeLia.PageAndLineNumber;
import JaldeLia.ReplaceTitle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;
import JaldeLia.CompareNode;
import org.w3c.dom.Element;
import JaldeLia.OctalNote;
import java.io.File;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Runs the melody structure pipeline over one DOM document, changing that document in place step
 * by step.
 */
class StructureChange {

	private int chordType;

	/**
	 * Holds the result of CheckNoteOrderInChord from the last transform, so callers can read it
	 * once StructureMelodyTransform returns.
	 */
	public boolean waon;

	/**
	 * Every pipeline step reads and rewrites this document, so it must be set before
	 * StructureMelodyTransform is called.
	 */
	public Document xmldoc;

	private Node firstnode;

	/**
	 * Must be non-null before a transform, since its debug flag is read right after the first
	 * step.
	 */
	public exec_paramter parameter;

	/**
	 * Fills an empty title with the file name, or hands a non-empty title to ReplaceTitle.
	 */
	private void ChangeTitle(Document xmldoc1, exec_paramter para){
		NodeList titles = xmldoc1.getElementsByTagName("title");
		// A document without any title element is left as it is.
		if(titles.getLength() == 0) return;
		// Only the first title element is looked at; any later ones are never touched.
		Node title = titles.item(0);

		if(title.hasChildNodes()){
			// title exists
			ReplaceTitle rt = new ReplaceTitle();
			String tl = rt.GetTitleFromNode(xmldoc1, title);

			if (tl.equals("")){
				// An empty file name leaves the empty title unchanged.
				if (para.file_name.equals("")) return;
				// The title has children, so getFirstChild is non-null; setNodeValue only changes
				// it if that child is a text node, as DOM ignores it on elements.
				title.getFirstChild().setNodeValue(para.file_name);	// text node
			}else{
				rt.SetTitle(xmldoc);
			}
		}
	}

	/**
	 * Steps run in a fixed order on the field xmldoc, each seeing the previous step's output, so
	 * moving a step changes what every later step finds.
	 */
	public void StructureMelodyTransform(Document xmldoc1, exec_paramter para){

		//for debug
		long currentTime = 0;
		long lastSetTime = 0;


		// Each debug block prints the difference between this mark and the current time, then
		// moves the mark forward.
		lastSetTime = System.currentTimeMillis();

		RemoveMeasureWithoutNotesAndRmDuplicatedKey(xmldoc);
		
		// With debug on, each step's result is written to a fixed file so the stages can be
		// compared; with debug at 0 no files are written.
		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_b1.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.println("## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
		}

		AssingNumberForElementsInMelody(xmldoc);
		
		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_b2.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.println("## after  ## AssingNumberForElementsInMelody <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
		}

		PreProcessingForRightLeftMeasureRevised(xmldoc);
		
		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_b3.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## PreProcessingForRightLeftMeasure <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		// System.gc is only a request that the JVM may ignore, so the translation result never
		// depends on it.
		System.gc();	//Garbage Collectionを実行


		// check note order in a chord from high note to low
		waon = CheckNoteOrderInChord(xmldoc);

		xmldoc.getElementsByTagName("lefthand");
		
		// This step and PostProcessingForBackupForward read para, while the debug checks and the
		// other steps read the parameter field.
		CheckScoreTypeAndReconstructSingle(xmldoc, para);
		
		if(parameter.debug != 0){
			//for debug
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## CheckScoreTypeAndReconstructSingle <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行

		// ** chord structure of the two hands **
		StructChord(xmldoc);

		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_c00.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## StructChord <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行

		// *** Making hands  *********

		MoveAttributeToHands(xmldoc);
		PurseKeyElement(xmldoc);

		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_c1.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## PurseKeyElement <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行

		PostProcessingForBackupForward(xmldoc, para);

		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_d_after_making_hands.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## PostProcessingForBackupForward <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行

		NoteTranscript nt = new NoteTranscript();
		// Key signatures and notes are transcribed before the chord, grace note and beam steps
		// below, which then work on the transcribed document.
		nt.TrascribeKeySignatureAndNotes(xmldoc, parameter);

		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_d_after_trascribeKeySignatureAndNotes.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## TrascribeKeySignatureAndNotes <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行


		// **** change of chord structure ****
		if(parameter.Uchiwake != 1 )DifDurChord2InAchord(xmldoc, 0);
		    
		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_e0_after_DifDurChord_1st.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## DifDurChord2InAchord <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行

		// **** save grace notes to normal next note ****
		SaveGraceToNextNote(xmldoc);
		    
		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_e0_after_SaveGraceToNextNote.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## SaveGraceToNextNote <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行

		// **** beam finding　****
		BeamGroupingOfNotesAndChords(xmldoc);

		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_e2_after_beam_groupe.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## BeamGroupingOfNotes <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行

		ProcessingForInAchord(xmldoc, parameter);

		if(parameter.debug != 0){
			//for debug
			String strFileName = "C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_user2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_f0_after_inachord_processing.xml";
			OutputFile(strFileName, xmldoc);
			currentTime = System.currentTimeMillis();
			System.out.print("## after  ## ProcessingForInAchord <" + (lastSetTime - currentTime) + ">") ;
			lastSetTime = currentTime;
			//for debug
			long freeMemory = Runtime.getRuntime().freeMemory();
			long totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = " + freeMemory + "/" + totalMemory ) ;
		}

		System.gc();	//Garbage Collectionを実行
	}


	private PageAndLineNumber PALN = new PageAndLineNumber();
    
    

	/**
	 * Both fields are replaced on every StructureTransform call, so they only hold the document
	 * and parameters of the latest run.
	 */


	/**
	 * 点字譜編集を実行する。
	 * @param xmldoc1
	 * @param para
	 */
	public void StructureTransform(Document xmldoc1, exec_paramter para) {
		xmldoc = xmldoc1;
		parameter = para;
		if( parameter.titel_type==1 ){
			ChangeTitle(xmldoc, parameter);
		}
		// Page and line numbers are also set when num_measure_per_line is exactly 200, even if
		// print_header is off.
		if(parameter.print_header==1 || parameter.num_measure_per_line==200){
			PALN.SetPageAndLineNumber(xmldoc,parameter);
		}
		long start=0;
		long end=0;
		start = System.currentTimeMillis();
		// Each temp_set block writes the current document to a fixed folder, then prints the
		// milliseconds since the previous dump and the free and total heap. start only advances
		// inside these blocks, so a printed time covers every step since the last timed dump.
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_a.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## getDocument <"+(-start+end)+">"+" ("+fnm+")");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		// The guards here and below are not exclusive: with rm_pedal 0 and expression_word 1, both
		// RmPedalAndWord and MoveDynamicAndPedalToNote run. Both are skipped only in no case; at
		// least one always runs.
		if(parameter.rm_pedal==0 || parameter.expression_word==0)
		{
			RmPedalAndWord(xmldoc, parameter);
		}
		if( parameter.rm_pedal!=0 || parameter.expression_word!=0){
			MoveDynamicAndPedalToNote(xmldoc,parameter);
		}
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_b0.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.println("## after "+" ## MoveDynamicAndPedalToNote <"+(-start+end)+">");
			start = end;
		}
		// TypeMelody below 5 takes the melody path and 5 or above the voice path; the same
		// threshold is used again for exception elements and slur reconstruction, so change all
		// three together.
		if(parameter.TypeMelody < 5) {
			// xmldoc1 and xmldoc are the same document here, so either name reaches the same tree.
			StructureMelodyTransform(xmldoc1, parameter);
		} else {
			StructureVoiceTransform svt = new StructureVoiceTransform();
			svt.StructureVoiceTransform(xmldoc1, parameter);
		}
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_f1_aafter_StructureVoiceTransform.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## StructureVoiceTransform <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		// Only the value 1 selects the variant without parameters; every other value, 2 included,
		// goes to the separate-revised alignment.
		if( parameter.MoveDirectionToRight==1 ){
			alignDirectionAndEtc(xmldoc);
			System.out.println("== alignDirectionAndEtc(xmldoc)");
		}
		else{
			alignDirectionAndEtc_SeparateRevised(xmldoc, parameter);
		}
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_f1_after_DirectionAlignment.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## alignDirectionAndEtc_Separate <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		arrangeNoteOrderInChord(xmldoc, parameter);
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_g_after_chord_order.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## arrangeNoteOrderInChord <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		// Only the value 1 enables splitting chords with notes of different durations; the second
		// argument is fixed at 1.
		if(parameter.Uchiwake==1){
			DifDurChord2InAchord(xmldoc, 1);
		}
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_h0_after_uchiwake_element.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## DifDurChord2InAchord <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		ReconstructGraceToNextNote(xmldoc);
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_h1_ReconstructGraceToNextNote.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## ReconstructGraceToNextNote <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		AppendInAchordBrailleElement(xmldoc);
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_h2_uchiwake_symbol.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## AppendInAchordBrailleElement <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		LineReconstruction LR = new LineReconstruction();
		LR.DivideForwardOnBeat(xmldoc, parameter);
		if(parameter.temp_set!=0) {
			String opass= "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm= opass+"temp_i0_divideForwardOnBeat.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## DivideForwardOnBeat <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();

		// These three run back to back with no dump between them, so the temp_i1 file shows their
		// combined result. The removal of forwards that have no note sees the rests already added.
		AppendRestInForwardAndReconstructBeatgroupWithTuplet(xmldoc);
		SetInAcordSign(xmldoc);
		RmForwardWithNoNoteInMeasure(xmldoc);

		if (parameter.temp_set != 0) {
			String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm = opass+"temp_i1_forward2rest.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## AppendRestInForward <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();

		PostProcessingForDrection(xmldoc);
		PostProcessingForEnding(xmldoc);
		if (parameter.temp_set != 0) {
			String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm = opass+"temp_i2a_aftetProcessingForDrection.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## PostProcessingForDrection <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();

		// Same condition as the move onto notes earlier, so dynamics and pedals moved onto notes
		// are moved back out only when they were moved in. Keep the two guards identical.
		if( parameter.rm_pedal!=0 || parameter.expression_word!=0){
			MoveOutDynamicAndPedalFromNote(xmldoc,parameter);
		}

		// 日本語点字単語の処理
		WordFullProcess.WordDivide(xmldoc, parameter);
		if (parameter.temp_set != 0) {
			String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm = opass+"temp_i2b_aftetMoveOutDynamicAndPedalFromNote.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## MoveOutDynamicAndPedalFromNote <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		// Repeat detection is gated on num_measure_repeat. Within it, measure_repeat above 0 runs
		// both searches, 0 runs only the melody search, and a negative value runs neither, but the
		// first-measure check and the direction move-out still run.
		if( parameter.num_measure_repeat!=0 ){
			CompareNode cn = new CompareNode();
			if(parameter.measure_repeat>0){
				cn.FindMeasureRepeat(xmldoc, parameter);
			}
			if( parameter.measure_repeat>=0 )
			{
				cn.FindAndMakeRepeatInMelody(xmldoc, parameter);
			}
			cn.CheckAndSetRepeatForwardAt1stMeasure(xmldoc, parameter);
			MoveOutPedalAndWordFromDirection(xmldoc);		// =pedal/word/dynamics for direction
			if (parameter.temp_set != 0) {
				String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
				String fnm = opass+"temp_j3_FindAndMakeMeasureRepeat.xml";
				OutputFile(fnm, xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after "+" ## FindAndMakeMeasureRepeat <"+(-start+end)+">");
				start = end;
				long lFree = Runtime.getRuntime().freeMemory();
				long lTotal = Runtime.getRuntime().totalMemory();
				System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
			}
			System.gc();
		}

		if( parameter.TypeMelody<5 )
		{
			PostProcessingOfExceptionElements(xmldoc);
			if (parameter.temp_set != 0) {
				String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
				String fnm = opass+"temp_k00a_aftePostProcessingForSinglePartr.xml";
				OutputFile(fnm, xmldoc);
			}
		}
		// When dan is 2 or 0, select_part overrides it: 1 sets dan to 1 and 2 sets dan to -1;
		// other select_part values leave it as it was. This changes the caller's parameter object,
		// so the change lasts beyond this call, and it must come before
		// PostProcessingForSinglePart, which reads it.
		if (parameter.dan == 2 || parameter.dan == 0){
			if(parameter.select_part == 1){
				parameter.dan = 1;
			}
			if(parameter.select_part == 2){
				parameter.dan = -1;
			}
		}
		PostProcessingForSinglePart(xmldoc, parameter);
		if (parameter.temp_set != 0) {
			String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm = opass+"temp_k00b_aftePostProcessingForSinglePartr.xml";
			OutputFile(fnm, xmldoc);
		}
		PostProcessingForSectionBySection(xmldoc, parameter);
		if (parameter.temp_set != 0) {
			String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm = opass+"temp_k00c_aftePostProcessingForSinglePartr.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			// The dumps after PostProcessingOfExceptionElements and PostProcessingForSinglePart do
			// not reset start, so this time spans all three post-processing steps.
			System.out.print("## after "+" ## PostProcessingForSinglePart <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		//+++ Harmony +++
		HarmonyProcess hp = new HarmonyProcess();

		// harmony 0 drops harmony nodes; any other value keeps them and moves them.
		if( parameter.harmony==0 )
		{
			hp.RemoveHarmonyNodes(xmldoc, parameter);
		}
		else
		{
			hp.MoveHarmonyNodes(xmldoc, parameter);
		}
		if (parameter.temp_set != 0) {
			String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm = opass+"temp_k10_afterHarmonyProcess.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## HarmonyProcess <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		//--- Harmony ---
		//+++ Slur reconst ---
		SlurProcess sl = new SlurProcess();

		// slur_reconst 0 strips slurs; otherwise they are rebuilt by the melody or the voice
		// variant, chosen by the same TypeMelody threshold.
		if( parameter.slur_reconst==0 )
		{
			sl.RemoveSlurNodes(xmldoc);	//slur
		}
		else
		{
			if( parameter.TypeMelody < 5 ) {
				sl.ReconstructSlurNodes(xmldoc, parameter);
			} else { // interVoice
				SlurProcessInterVoice slv = new SlurProcessInterVoice();
				slv.ReconstructSlurNodes(xmldoc, parameter);	// interVoice
			}
		}
		if (parameter.temp_set != 0) {
			String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm = opass+"temp_k10_afterSlurProcess.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## SlurProcess <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
		//--- Slur reconst ---

		//+++ Arpeggio RmDuplicatedArpeggioUpFromChord
		ArpeggioProcess arp = new ArpeggioProcess();
		arp.RmDuplicatedArpeggioUpFromChord(xmldoc);
		//--- Arpeggio ---


		//+++ Articulation +++
		ArticulationProcess sp = new ArticulationProcess();
		sp.Arrangearticulations(xmldoc, parameter);

		if( parameter.abre_staccato!=0 )  //Staccatoes
		{
			sp.StaccatoesAttribute(xmldoc, parameter);
			if (parameter.temp_set != 0) {
				String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
				String fnm = opass+"temp_k10_afterStaccatoesAttribute.xml";
				OutputFile(fnm, xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after "+" ## StaccatoesAttribute <"+(-start+end)+">");
				start = end;
				long lFree = Runtime.getRuntime().freeMemory();
				long lTotal = Runtime.getRuntime().totalMemory();
				System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
			}
			System.gc();
		}
		//--- Articulation ---


		if( parameter.accident_5th!=0 )  //5th Accident
		{
			AccidentalProcess ap = new AccidentalProcess();
			ap.AppendFifthAccidentalSymbol(xmldoc, parameter);
			if (parameter.temp_set != 0) {
				String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
				String fnm = opass+"temp_k10x_afterAppendFifthAccidentalSymbol.xml";
				OutputFile(fnm, xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after "+" ## AppendFifthAccidentalSymbol <"+(-start+end)+">");
				start = end;
				long lFree = Runtime.getRuntime().freeMemory();
				long lTotal = Runtime.getRuntime().totalMemory();
				System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
			}
			System.gc();
		}
		//--- 5th Accident ---

		//+++ ChordRepeat +++
		if( parameter.ChordAbbrev!=0 )  
		{
			CheckChordRepeatProcess ccrp = new CheckChordRepeatProcess();
			ccrp.CheckChordRepeat(xmldoc, parameter);
			if (parameter.temp_set != 0) {
				String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
				String fnm = opass+"temp_k10y_afterCheckChordRepeat.xml";
				OutputFile(fnm, xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after "+" ## CheckChordRepeat <"+(-start+end)+">");
				start = end;
				long lFree = Runtime.getRuntime().freeMemory();
				long lTotal = Runtime.getRuntime().totalMemory();
				System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
			}
			System.gc();
		}
	//--- ChordRepeat ---


		//+++ Ornament +++
		if(parameter.ornament!=0 || parameter.expression_word!=0 || parameter.MoveDirectionToRight!=2)
		{
			PostProcessing2ForDirectionOrder(xmldoc, parameter);
			if (parameter.temp_set != 0) {
				String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
				String fnm = opass+"temp_k11_afterPostProcessing2ForDirectionOrder.xml";
				OutputFile(fnm, xmldoc);
				end = System.currentTimeMillis();
				System.out.print("## after "+" ## PostProcessing2ForDirectionOrder <"+(-start+end)+">");
				start = end;
				long lFree = Runtime.getRuntime().freeMemory();
				long lTotal = Runtime.getRuntime().totalMemory();
				System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
			}
			System.gc();
		}
		//--- Ornament ---

		// XB_ConvでMusicXML記号を点字記号に変換する。
		XB_Conv tst = new XB_Conv();
		// Symbol conversion runs last, after every structural and post-processing step above.
		tst.SetBrailleCodeSymbol(xmldoc, parameter);
		if (parameter.temp_set != 0) {
			String opass = "C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_user01_BrailleMUSE_TEST3_20150602-1\\kiroku\\";
			String fnm = opass+"temp_m11_afteSetBrailleCodeSymbol.xml";
			OutputFile(fnm, xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after "+" ## SetBrailleCodeSymbol <"+(-start+end)+">");
			start = end;
			long lFree = Runtime.getRuntime().freeMemory();
			long lTotal = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+""+lFree+"/"+lTotal);
		}
		System.gc();
	}



	/**
	 * Checks nd itself first, then up to five ancestors, six nodes in all. It returns null when no
	 * node with that name lies within that range or the document root is passed first.
	 */
	private Node GetParentNode(Node nd, String name) {
		// relative to nd
		int nend = 6;
		Node cnd = nd;
		for(int i=0; i<nend; i++){
			if (cnd.getNodeName().equals(name))
				return cnd;
			cnd = cnd.getParentNode();
		}
		return null;
	}

	private Node node_measure = null;
	private String hand="";
	private String num_voice="100";
	/**
	 * Returns true only for a node whose _d-end is "0" and whose measure has a preceding element
	 * sibling. On success it leaves the previous measure in node_measure, the name of the melody's
	 * parent in hand, and the voice attribute in num_voice, or "100" when the attribute is empty
	 * or absent. On a false return, hand and num_voice keep their earlier values.
	 */
	private boolean ChechFirstNodeAndMeasureHandMelody(Node nd){
		// relative to nd
		int nend = 6;
		String dend = ((Element) nd).getAttribute("_d-end");
		if( !dend.equals("0") )
			return false;
		node_measure = GetParentNode(nd, "measure");
		node_measure = node_measure.getPreviousSibling();
		// skip whitespace text nodes to reach the previous measure
		for(int i=0; i<nend; i++){
			if(node_measure == null)
				return false;
			if( !node_measure.getNodeName().equals("#text") )
				break;
			node_measure = node_measure.getPreviousSibling();
		}
		Node ml = GetParentNode(nd, "melody");
		Node hd = ml.getParentNode();
		hand = "";
		num_voice = "100";
		hand = hd.getNodeName();
		String vc = ((Element) ml).getAttribute("voice");
		// DOM getAttribute returns an empty string for a missing attribute, so an absent voice
		// also keeps the default "100".
		if( !vc.equals("") ){
			num_voice = vc;
		}
		return true;
	} // ChechFirstNodeAndMeasureHandMelody




    /**
     * Returns the last `name` element of the selected melody, but only if it ends exactly where
     * the measure ends. It reads node_measure, hand and num_voice, so those fields must already
     * hold the current measure, hand tag and voice.
     */
    private Node GetPrevNodeAtLastOfMelody(String name){
        NodeList n_hds = ((Element)node_measure).getElementsByTagName(hand);
        if(n_hds.getLength() == 0) return null;
        Node mel = null;
        NodeList n_mels = ((Element)n_hds.item(0)).getElementsByTagName("melody");
        for(int i = 0; i < n_mels.getLength(); i++){
            String v = ((Element)n_mels.item(i)).getAttribute("voice");
            // If no melody has voice num_voice, mel stays null.
            if(v.equals(num_voice)){ mel = n_mels.item(i); break; }
        }
        if(mel == null)return null;
        NodeList nodes = ((Element)mel).getElementsByTagName(name);
        if(nodes.getLength() == 0)return null;
        Node node = nodes.item(nodes.getLength()-1);
        String e_node = ((Element)node).getAttribute("_d-end");
        // Expects at least one measure_duration in the measure; only the first one is read.
        NodeList mes_durs = ((Element)node_measure).getElementsByTagName("measure_duration");
        String dur = ((Element)mes_durs.item(0)).getAttribute("_dur");
        // The values are compared as text, so "4" and "4.0" do not match.
        if(dur.equals(e_node)){
            return node;
        }
        return null;
    }

    /**
     * Each pass moves one kind of mark to the front of its block of adjacent marks, so a later
     * pass puts its kind in front of the earlier ones. With one mark of each kind, a block ends up
     * as: direction stop, pedal stop, word-full, pedal start, word-abbr, dynamics, then other
     * directions. Reordering the passes changes the output.
     */
    private void PostProcessing2ForDirectionOrder(Document xmldoc, exec_paramter para)
    {
        if(para.MoveDirectionToRight != 2) {
            //direction移動
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            // get1stNodeInBlock never moves a node past a sibling with the same name. Same-named
            // elements therefore keep their document order, and index i into this live list stays
            // valid after each move.
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                if(first_node != null){
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        //stop処理
        if(para.MoveDirectionToRight != 2) {
            NodeList word_fulls = xmldoc.getElementsByTagName("dynamics");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                // When the dynamics qualifies, a stop direction ending exactly at the measure end
                // of that melody is dropped.
                if(para.TypeMelody > 4 && ChechFirstNodeAndMeasureHandMelody(word_full)){
                    Node prev_node = GetPrevNodeAtLastOfMelody("direction");
                    if(prev_node != null && ((Element)prev_node).getAttribute("type").equals("stop")){
                        prev_node.getParentNode().removeChild(prev_node);
                    }
                }
                if(first_node != null){
                    if(para.rm_cress_stop == 0) {
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }else{
                        // If rm_cress_stop is set and a stop direction heads the block, that stop
                        // is removed and the dynamics stays where it is.
                        if(((Element)first_node).getAttribute("type").equals("stop") &&
                                first_node.getNodeName().equals("direction")){
                            first_node.getParentNode().removeChild(first_node);
                        }
                        else{
                            first_node.getParentNode().insertBefore(word_full, first_node);
                        }
                    }
                }
            }
        }

        if(para.expression_word != 0) {
            //word-abbr移動
            NodeList word_fulls = xmldoc.getElementsByTagName("word-abbr");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                if(first_node != null){
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if(para.rm_pedal != 0 ) {
            //stop以外を先に移動
            NodeList word_fulls = xmldoc.getElementsByTagName("pedal");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                if(((Element)word_full).getAttribute("type").equals("start")){
                    //移動場所を決定
                    Node first_node = get1stNodeInBlock(word_full);
                    if(first_node != null){
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }

        if(para.expression_word != 0) {
            //word-full移動
            NodeList word_fulls = xmldoc.getElementsByTagName("word-full");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                if(first_node != null){
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        if(para.rm_pedal != 0 ) {
            //pedal stop移動
            NodeList word_fulls = xmldoc.getElementsByTagName("pedal");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                if(((Element)word_full).getAttribute("type").equals("stop")){
                    //移動場所を決定
                    Node first_node = get1stNodeInBlock(word_full);
                    if(first_node != null){
                        first_node.getParentNode().insertBefore(word_full, first_node);
                    }
                }
            }
        }

        if(para.MoveDirectionToRight != 2) {
            //direction stop移動
            NodeList word_fulls = xmldoc.getElementsByTagName("direction");
            for(int i = 0; i < word_fulls.getLength(); i++){
                Node word_full = word_fulls.item(i);
                if(!((Element)word_full).getAttribute("type").equals("stop"))continue;
                //移動場所を決定
                Node first_node = get1stNodeInBlock(word_full);
                if(first_node != null){
                    first_node.getParentNode().insertBefore(word_full, first_node);
                }
            }
        }

        // Only the exact value 1 runs this cleanup, while the dynamics pass above treats any
        // non-zero value as set. A stop is dropped when a direction or barline follows it, and i--
        // makes up for the live list shrinking.
        if(para.rm_cress_stop == 1){
            //不要なストップを調べて消す
            NodeList dires = xmldoc.getElementsByTagName("direction");
            for(int i = 0; i< dires.getLength();i++){
                Node dire = dires.item(i);
                if(!((Element)dire).getAttribute("type").equals("stop"))continue;
                Node n_dire = getNextNode(dire);
                if(n_dire != null &&
                        (n_dire.getNodeName().equals("direction") ||
                                n_dire.getNodeName().equals("barline") ))
                {
                    dire.getParentNode().removeChild(dire);
                    i--;
                }
            }
        }


    }

    private Node getNextNode(Node node){

        //次のノードを見つける
        Node cur_node = node.getNextSibling();
        // Looks at ten siblings at most. Only "#text" nodes are skipped, so a comment node counts
        // as the next node.
        for(int i=0;i<10;i++) {
            if(cur_node == null)return null;
            if(!cur_node.getNodeName().equals("#text"))return cur_node;
            cur_node = cur_node.getNextSibling();
        }
        return null;
    }

    /**
     * Walks back over adjacent direction, word-full, word-abbr, dynamics and pedal siblings and
     * returns the first of the run. For siblings [note, pedal, dynamics], it returns the pedal for
     * the dynamics. It returns null when the node already leads the run, when a same-named sibling
     * is directly before it, or when the run is longer than ten.
     */
    private Node get1stNodeInBlock(Node node){
        //表現知記号のかたまりの最初のノードを見つける
        Node cur_node = node;
        Node pre_node = null;
        for(int i=0;i<10;i++) {
            pre_node = getPreviousNode(cur_node);
            if(pre_node == null)
            { if(i==0)return null;
                else return cur_node;
            }
            String pre_name = pre_node.getNodeName();
            if(pre_name.equals(node.getNodeName()))
            { if(i==0)return null;
                else return cur_node;
            }
            if(pre_name.equals("direction") || pre_name.equals("word-full") || pre_name.equals("word-abbr")
                    || pre_name.equals("dynamics")|| pre_name.equals("pedal")){
                cur_node = pre_node;
            }
            else { if(i==0)return null;
                else return cur_node;
            }
        }
        return null;
    }

    private Node getPreviousNode(Node node){

        //前のノードを見つける
        Node cur_node = node.getPreviousSibling();
        for(int i=0;i<10;i++) {
            if(cur_node == null)return null;
            if(!cur_node.getNodeName().equals("#text"))return cur_node;
            cur_node = cur_node.getPreviousSibling();
        }
        return null;
    }

    /**
     * Replaces each ending with one endingN element per number, copying _d-start and _d-end.
     */
    private void PostProcessingForEnding(Document xmldoc){
        NodeList parts = xmldoc.getElementsByTagName("part");
        for(int pp = 0; pp < parts.getLength(); pp++) {
            Element part = (Element) parts.item(pp);
            NodeList endings = part.getElementsByTagName("ending");
            // Walks backward because each ending is removed from this live list.
            for(int i=endings.getLength()-1; i>=0; i--){
                Node ending = endings.item(i);
                //number抽出
                String nums = ((Element)ending).getAttribute("number");
                if(nums.length() == 1){
                    String s_ending_n = "ending" + ((Element)ending).getAttribute("number");
                    Node ending_n = xmldoc.createElement(s_ending_n);
                    ((Element)ending_n).setAttribute("_d-start", ((Element)ending).getAttribute("_d-start"));
                    ((Element)ending_n).setAttribute("_d-end", ((Element)ending).getAttribute("_d-end"));
                    ending.getParentNode().insertBefore(ending_n, ending);
                }
                else{
                    //数字の文字ごとにendingNを作る
                    for(int ii = 0; ii<nums.length(); ii++){
                        try{
                            String num = nums.substring(ii,ii+1);
                            Integer.parseInt(num);
                            String s_ending_n = "ending" + num;
                            Node ending_n = xmldoc.createElement(s_ending_n);
                            ((Element)ending_n).setAttribute("_d-start", ((Element)ending).getAttribute("_d-start"));
                            ((Element)ending_n).setAttribute("_d-end", ((Element)ending).getAttribute("_d-end"));
                            ending.getParentNode().insertBefore(ending_n, ending);
                        }catch(NumberFormatException e){ }
                    }
                }
                // An ending with an empty number is removed with nothing put in its place.
                ending.getParentNode().removeChild(ending);
            }
        }
    }

    /**
     * Moves every grace note into a grace-e inside the following real note. In each grace-e with
     * two or more notes, grace becomes grace-slash. Graces left at a melody's end are attached
     * after the preceding note as grace-a.
     */
    public void SaveGraceToNextNote(Document xmldoc){
        //各melodyで
        NodeList melodies = xmldoc.getElementsByTagName("melody");
        for(int i=0; i<melodies.getLength(); i++){
            Node melody = melodies.item(i);
            //ダミーノードを追加
            NodeList nodes = melody.getChildNodes();
            int n_last = nodes.getLength()-1;
            Node pre_node = null;
            for(int j=n_last;j>= 0;j--){
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if(node_name.equals("#text"))continue;
                else if(node_name.equals("note")){
                    pre_node = node;
                    break;
                }
                else if(node_name.equals("chord")){
                    pre_node = node;
                    break;
                }
                else {
                    continue;
                }
            }
            if(pre_node == null)continue;

            NodeList grs = ((Element)pre_node).getElementsByTagName("grace");
            if(grs.getLength() == 0)continue;

            // A dummy note lets trailing graces have a following note to attach to. It is removed
            // in the last loop.
            Node tmp_note = xmldoc.createElement("note");
            ((Element)tmp_note).setAttribute("type", "tmp-note");
            melody.appendChild(tmp_note);
        }


        for(int i=0; i<melodies.getLength(); i++){
            Node melody = melodies.item(i);

            //各主題で
            NodeList nodes = melody.getChildNodes();
            int n_last = nodes.getLength()-1;
            // Needs at least two child nodes, whitespace included.
            if(n_last >0){
                Node pre_node = null;
                int j = n_last;
                for(; j>= 0; j--){
                    Node node = nodes.item(j);
                    String node_name = node.getNodeName();
                    if(node_name.equals("#text"))continue;
                    else if(node_name.equals("note")){
                        pre_node = node;
                        break;
                    }
                    else if(node_name.equals("chord")){
                        pre_node = node;
                        break;
                    }
                    else {
                        continue;
                    }
                }
                if(pre_node == null)continue;

                //graceを持つノートを後ろのノートのgrace-eへ移す
                for(j = j-1; j>= 0; j--){
                    Node node = nodes.item(j);
                    String node_name = node.getNodeName();
                    if(node_name.equals("#text"))continue;
                    else if(!node_name.equals("note") && !node_name.equals("chord"))continue;

                    NodeList graces = ((Element)node).getElementsByTagName("grace");
                    if(graces.getLength() == 0){
                        pre_node = node;
                    }
                    else{
                        //grace-eが存在しなければ作る
                        NodeList tmp_graces = ((Element)pre_node).getElementsByTagName("grace-e");
                        if(tmp_graces.getLength() == 0){
                            Node tmp_grace = xmldoc.createElement("grace-e");
                            pre_node.insertBefore(tmp_grace, pre_node.getFirstChild());
                        }
                        Node tmp_grace = tmp_graces.item(0);

                        // Removing index j leaves the lower indices of this live child list
                        // unchanged.
                        node.getParentNode().removeChild(node);
                        // Inserting at the front while walking backward keeps the grace notes in
                        // their original order.
                        tmp_grace.insertBefore(node, tmp_grace.getFirstChild());
                    }

                }
            }

        }


        for(int i=0; i<melodies.getLength(); i++){
            Node melody = melodies.item(i);

            {
                //graceへまとめる
                NodeList grace_es = ((Element)melody).getElementsByTagName("grace-e");
                for(int j=0; j<grace_es.getLength(); j++){
                    Node grace_e = grace_es.item(j);

                    NodeList ele_s = grace_e.getChildNodes();
                    int num = 0;
                    for(int k = 0; k < ele_s.getLength(); k++){
                        String name = ele_s.item(k).getNodeName();
                        if(name.equals("chord"))num++;
                        if(name.equals("note"))num++;
                    }

                    // A single grace note keeps its grace element.
                    if(num >= 2){
                        //置き換えでリストが縮むので常に先頭を処理
                        NodeList graces = ((Element)grace_e).getElementsByTagName("grace");
                        for(int k = 0; k < graces.getLength(); k++, k--){
                            Node grace = graces.item(k);
                            Node grace_slash = xmldoc.createElement("grace-slash");
                            grace.getParentNode().insertBefore(grace_slash, grace);
                            grace.getParentNode().removeChild(grace);
                        }
                        // The slur marks are added only when the count exceeds slur_reconst. For
                        // three grace-slash elements the types become start, none, stop.
                        if(num > parameter.slur_reconst){
                            graces = ((Element)grace_e).getElementsByTagName("grace-slash");
                            ((Element)graces.item(0)).setAttribute("type", "start");
                            int k;
                            for(k = 1; k < graces.getLength()-1; k++){
                                ((Element)graces.item(k)).setAttribute("type", "none");
                            }
                            ((Element)graces.item(k)).setAttribute("type", "stop");
                        }
                    }

                }

                //ダミーノードをdel
                NodeList nodes = melody.getChildNodes();
                Node pre_node = null;
                Node pre_node2 = null;
                int j = nodes.getLength() - 1;
                for(; j >= 0; j--){
                    Node node = nodes.item(j);
                    String node_name = node.getNodeName();
                    if(node_name.equals("#text"))continue;
                    else if(node_name.equals("note") || node_name.equals("chord")){
                        // Looks for the dummy as the last note or chord, then for the real note or
                        // chord before it. If the last one is not the dummy, nothing is done.
                        if(pre_node != null){
                            pre_node2 = node;
                            break;
                        }
                        else{
                            if(((Element)node).getAttribute("type").equals("tmp-note")){
                                pre_node = node;
                            }else{
                                break;
                            }
                        }
                    }
                    else {
                        continue;
                    }
                }

                if(pre_node != null){
                    NodeList tmp_grace_es = ((Element)pre_node).getElementsByTagName("grace-e");
                    Node grace_e = tmp_grace_es.item(0);

                    // No real note is left, so the grace notes are put back into the melody in
                    // place of the dummy.
                    if(pre_node2 == null){
                        NodeList ndes = grace_e.getChildNodes();
                        for(int k = 0; k < ndes.getLength(); k++, k--){
                            Node nd = ndes.item(k);
                            grace_e.getParentNode().insertBefore(nd, grace_e);
                        }
                        pre_node.getParentNode().removeChild(pre_node);
                    }
                    else{
                        // The graces are attached after the preceding note and wrapped in grace-a,
                        // not grace-e.
                        Node grace_a = xmldoc.createElement("grace-a");
                        NodeList ndes = grace_e.getChildNodes();
                        for(int k = 0; k < ndes.getLength(); k++, k--){
                            Node nd = ndes.item(k);
                            grace_a.appendChild(nd);
                        }
                        pre_node2.insertBefore(grace_a, pre_node2.getFirstChild());
                        pre_node.getParentNode().removeChild(pre_node);
                    }
                }
            }
        }

    }

    /**
     * Undoes SaveGraceToNextNote. grace-e notes go back before their owning note, grace-a notes go
     * right after it, and each touched melody is sorted.
     */
    private void ReconstructGraceToNextNote(Document xmldoc){
        NodeList grace_es = xmldoc.getElementsByTagName("grace-e");
        for(int i = 0; i < grace_es.getLength(); i++){
            Node grace_e = grace_es.item(i);
            NodeList nodes = grace_e.getChildNodes();

            for(int j = 0;j<nodes.getLength();j++) {
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if (node_name.equals("note") || node_name.equals("chord")) {
                    // The parent of a grace-e is its owning note, so the notes land just before
                    // that note. j-- is needed because the child list is live.
                    grace_e.getParentNode().getParentNode().insertBefore(node, grace_e.getParentNode());
                    j--;
                }
                else {
                    continue;
                }
            }
        }
        NodeList grace_as = xmldoc.getElementsByTagName("grace-a");
        // Each grace-a is replaced below, so the live list shrinks and i stays at 0.
        for(int i = 0; i < grace_as.getLength(); i++, i--){
            Node grace_a = grace_as.item(i);
            NodeList nodes = grace_a.getChildNodes();
            Node next = grace_a.getParentNode().getNextSibling();
            for(int j = 0; j < nodes.getLength(); j++){
                Node node = nodes.item(j);
                String node_name = node.getNodeName();
                if(node_name.equals("note") || node_name.equals("chord")){
                    if(next != null){
                        // Every note goes before the same `next`, so the original order is kept.
                        grace_a.getParentNode().getParentNode().insertBefore(node, next);
                        j--;
                    }
                    else{
                        grace_a.getParentNode().getParentNode().appendChild(node);
                        j--;
                    }
                }
                else{
                    continue;
                }
            }
            // The empty grace-e enters the live grace_es list, so the sort loop below also sorts
            // this melody.
            Node grace_e = xmldoc.createElement("grace-e");
            grace_a.getParentNode().insertBefore(grace_e, grace_a);
            grace_a.getParentNode().removeChild(grace_a);
        }

        //主題ごとに時間順にソート
        for(int i = 0; i < grace_es.getLength()-1; i++){
            Node grace_e = grace_es.item(i);
            Node next_grace_e = grace_es.item(i+1);
            Node melody = getMelody(grace_e);
            if(melody == null)continue;
            Node next_melody = getMelody(next_grace_e);
            if(next_melody == null)continue;

            if(!melody.isSameNode(next_melody)){
                grace_e.getParentNode().removeChild(grace_e);
                i--;
                sortNotesByDuration(melody);
            }
            else{
                grace_e.getParentNode().removeChild(grace_e);
                i--;
            }
        }

        if(grace_es.getLength() == 0)return;
        //一番最後のものだけ，手動でソート
        Node grace_e = grace_es.item(0);
        Node melody = getMelody(grace_e);
        if(melody == null)return;
        sortNotesByDuration(melody);
    }

    /**
     * Climbs at most six ancestors from the parent; deeper or missing melodies give null.
     */
    private Node getMelody(Node note){
        int num = 6;
        Node cur = note.getParentNode();
        for(int i=0;i<num;i++){
            if(cur == null)return null;
            if(cur.getNodeName().equals("melody"))return cur;
            cur = cur.getParentNode();
        }
        return null;
    }


    /**
     * Cuts every part after the last measure that holds a note in any part, keeping the parts the
     * same length. It also drops repeated key and time elements.
     */
    public void RemoveMeasureWithoutNotesAndRmDuplicatedKey(Document xmldoc)
    {
        //最後のnoteから後を削除
        NodeList parts =xmldoc.getElementsByTagName("part");
        int final_measure = 0;
        for(int k=0; k<parts.getLength(); k++){
            Element part = (Element)parts.item(k);
            NodeList measures = part.getElementsByTagName("measure");
            int end = 0;
            // Index 0 is never examined. A part without notes yields 1 when it has two or more
            // measures.
            for(int i=measures.getLength()-1; i>0; i--){
                Node measure = measures.item(i);
                end = i;
                NodeList notes = ((Element)measure).getElementsByTagName("note");
                if(notes.getLength() != 0){
                    break;
                }
            }
            // Example: if the last note in part A is in measure index 5 and in part B at index 7,
            // both parts keep indices 0 to 7.
            if(final_measure < end){
                final_measure = end;
            }
        }
        for(int k=0; k<parts.getLength(); k++){
            Element part = (Element)parts.item(k);
            NodeList measures = part.getElementsByTagName("measure");
            for(int i=measures.getLength()-1; i>final_measure; i--){
                Node measure = measures.item(i);
                measure.getParentNode().removeChild(measure);
            }
        }

        //重複するkeyとtimeをdel
        for(int k=0; k<parts.getLength(); k++) {
            Element part = (Element) parts.item(k);
            NodeList attributes = part.getElementsByTagName("attribute");
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                NodeList keys = ((Element) attribute).getElementsByTagName("key");
                if (keys.getLength() != 0) {
                    // Extra keys are removed only when the first key has no number attribute;
                    // numbered keys are all kept. j++, j-- keeps j at 1 while the live list
                    // shrinks.
                    if (!((Element) keys.item(0)).hasAttribute("number")) {
                        for (int j = 1; j < keys.getLength(); j++, j--) {
                            Node key = keys.item(j);
                            key.getParentNode().removeChild(key);
                        }
                    }
                }
                NodeList times = ((Element) attribute).getElementsByTagName("time");
                if (times.getLength() != 0) {
                    if (!((Element) times.item(0)).hasAttribute("number")) {
                        for (int j = 1; j < times.getLength(); j++, j--) {
                            Node time = times.item(j);
                            time.getParentNode().removeChild(time);
                        }
                    }
                }

            }
        }
    }


    /**
     * Returns the nearest note or chord within ten siblings, skipping any other element.
     */
    private Node SearchPrevNode(Node node){
        //前のノードを見つける
        Node prev = node;
        for(int k=0;k<10;k++) {
            prev = prev.getPreviousSibling();
            if(prev == null)return null;

            if(!prev.getNodeName().equals("#text")){
                if( prev.getNodeName().equals("note"))return prev;
                if( prev.getNodeName().equals("chord"))return prev;
            }
        }
        return null;
    }

    private Node SearchNextNode(Node node){
        //次のノードを見つける
        Node prev = node;
        for(int k=0;k<10;k++) {
            prev = prev.getNextSibling();
            if(prev == null)return null;

            if(!prev.getNodeName().equals("#text")){
                if( prev.getNodeName().equals("note"))return prev;
                if( prev.getNodeName().equals("chord"))return prev;
            }
        }
        return null;
    }

    /**
     * Like SearchPrevNode, but returns null at a backup or forward, so the search stays inside the
     * current run of notes.
     */
    private Node SearchPrevNodeWithoutForwardOrBackup(Node node){
        //前のノードを見つける
        Node prev = node;
        for(int k=0;k<10;k++) {
            prev = prev.getPreviousSibling();
            if(prev == null)return null;

            if(!prev.getNodeName().equals("#text")){
                if( prev.getNodeName().equals("note"))return prev;
                if( prev.getNodeName().equals("chord"))return prev;
                if( prev.getNodeName().equals("backup"))return null;
                if( prev.getNodeName().equals("forward"))return null;
            }
        }
        return null;
    }
    private Node SearchNextNodeWithoutForwardOrBackup(Node node){
        //次のノードを見つける
        Node prev = node;
        for(int k=0;k<10;k++) {
            prev = prev.getNextSibling();
            if(prev == null)return null;

            if(!prev.getNodeName().equals("#text")){
                if( prev.getNodeName().equals("note"))return prev;
                if( prev.getNodeName().equals("chord"))return prev;
                if( prev.getNodeName().equals("backup"))return null;
                if( prev.getNodeName().equals("forward"))return null;
            }
        }
        return null;
    }

    /**
     * Runs per measure; pedal-start is handled before pedal-stop, and word-abbr before word-full.
     */
    private void MoveDynamicAndPedalToNote(Document xmldoc, exec_paramter par){
        NodeList measureL = xmldoc.getElementsByTagName("measure");
        for(int i=0; i<measureL.getLength(); i++){
            Node measure = measureL.item(i);
            if(par.rm_pedal != 0 ) {
                MoveDynamicAndPedalToNoteNext(measure, "pedal-start");
                MoveDynamicAndPedalToNoteNext(measure, "pedal-stop");
            }

            if(par.expression_word != 0) {
                MoveDynamicAndPedalToNoteNext(measure, "word-abbr");
                MoveDynamicAndPedalToNoteNext(measure, "word-full");
            }
        }
    }

/*
 * Rearranges expression marks, pedal and word elements, attributes and ties
 * within the MusicXML document.
 */
	
	
	
	
	
	/*
	 * Attach each mark to the preceding <note> (marked move="next"); marks that could not
	 * be attached that way go to the start of the following <note> (marked move="prev").
	 */
	private void MoveDynamicAndPedalToNoteNext(Node node, String n_name){
		NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			Node prev = SearchPrevNodeWithoutForwardOrBackup(dynamic);
			if(prev!=null&&prev.getNodeName().equals("note")){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
				((Element)dynamic).setAttribute("move", "next");
			}
		}
		// This pass runs backwards and inserts each mark as the first child of its note. That
		// keeps the marks in their original order: for marks A and B ahead of note N, B goes in
		// first and A before it, giving N(A, B, ...).
		for(int j = (dynamicL.getLength()-1); j >= 0; j--){
			Node dynamic = dynamicL.item(j);
			// Marks already attached by the first pass are skipped, so each mark moves at most
			// once.
			if(!dynamic.getParentNode().getNodeName().equals("note")){
				Node prev = SearchNextNodeWithoutForwardOrBackup(dynamic);
				if(prev!=null&&prev.getNodeName().equals("note")){
					dynamic.getParentNode().removeChild(dynamic);
					prev.insertBefore(dynamic, prev.getFirstChild());		
					((Element)dynamic).setAttribute("move", "prev");
				}
			}
		}
	}

	private void MoveDynamicAndPedalToNoteNext_Org(Node node, String n_name){
		NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			Node prev = SearchNextNode(dynamic);
			boolean next = true;
			if(prev==null){
				prev = SearchPrevNode(dynamic);
				next=false;
			}
			if(prev!=null&&prev.getNodeName().equals("note")){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
				if(!next)j--;
			}
		}
	}

	
	/*
	 * Append each mark to the preceding node, or the following one if there is none,
	 * when that node is a <note>.
	 */
	private void MoveDynamicAndPedalToNote(Node node, String n_name){
		NodeList dynamicL = ((Element)node).getElementsByTagName(n_name);
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			Node prev = SearchPrevNode(dynamic);
			if(prev==null){
				prev = SearchNextNode(dynamic);
			}
			if(prev!=null&&prev.getNodeName().equals("note")){
				dynamic.getParentNode().removeChild(dynamic);
				prev.appendChild(dynamic);
			}
		}
	}

	
	/*
	 * Strip pedal-start/pedal-stop nodes (par.rm_pedal==0) and word-full/word-abbr
	 * nodes (par.expression_word==0) from the measures.
	 */
	private void RmPedalAndWord(Document xmldoc, exec_paramter par){
		NodeList measureL = xmldoc.getElementsByTagName("measure");

		for(int i = 0; i < measureL.getLength(); i++){
			Node measure = measureL.item(i);
			if(par.rm_pedal==0){
				NodeList pedalL = ((Element)measure).getElementsByTagName("pedal-start");
				// getElementsByTagName returns a live list, so each removal shrinks it; the paired
				// j--,j++ keeps the index at 0 and the loop runs until the list is empty.
				for(int j = 0; j < pedalL.getLength(); j--,j++){
					Node pedal = pedalL.item(j);
					pedal.getParentNode().removeChild(pedal);
				}
				pedalL = ((Element)measure).getElementsByTagName("pedal-stop");
				for(int j = 0; j < pedalL.getLength(); j--,j++){
					Node pedal = pedalL.item(j);
					pedal.getParentNode().removeChild(pedal);
				}
			}
			if(par.expression_word==0){
				NodeList wordL = ((Element)measure).getElementsByTagName("word-full");
				for(int j = 0; j < wordL.getLength(); j--,j++){
					Node word = wordL.item(j);
					word.getParentNode().removeChild(word);
				}
				wordL = ((Element)measure).getElementsByTagName("word-abbr");
				for(int j = 0; j < wordL.getLength(); j--,j++){
					Node word = wordL.item(j);
					word.getParentNode().removeChild(word);
				}
			}
		}
	}
	
	/*
	 * Unwrap <direction> elements with ThirdPoint="false": their children are moved in
	 * front of the direction, which is then removed. The first and last word-full are
	 * marked beforehand.
	 */
	private void MoveOutPedalAndWordFromDirection(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int p=0; p<parts.getLength(); p++){
			NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
			for(int i = 0; i < measures.getLength(); i++){
				Node measure = measures.item(i);
				
				NodeList directs = ((Element)measure).getElementsByTagName("direction");
				for(int d = 0; d < directs.getLength(); d++){
					Node direct = directs.item(d);
					// Only directions explicitly marked ThirdPoint="false" are unwrapped. A
					// missing attribute reads as "" and is kept.
					if(!((Element)direct).getAttribute("ThirdPoint").equals("false")) continue;
					
					NodeList words = ((Element)direct).getElementsByTagName("word-full");
					if (words.getLength()!=0){
						((Element)words.item(0)).setAttribute("s66", "first");
						((Element)words.item(words.getLength()-1)).setAttribute("e66", "last");
					}
					
					NodeList nodes = direct.getChildNodes();
					// The child list is live: moving a child out of the direction shrinks it, so
					// item 0 is always the next child to move.
					for(int n = 0; n < nodes.getLength(); n--,n++){
						Node node = nodes.item(n);
						direct.removeChild(node);
						direct.getParentNode().insertBefore(node, direct);
					}
					direct.getParentNode().removeChild(direct);
					// The removed direction drops out of the live directs list, so the index is
					// stepped back to avoid skipping the one that follows.
					d--;
				}
			}
		}
	}
	
	/*
	 * Relocate expression marks that were embedded in <note> elements into
	 * <direction> elements beside the note.
	 */
	private void MoveOutDynamicAndPedalFromNote(Document xmldoc, exec_paramter par){
		NodeList measureL = xmldoc.getElementsByTagName("measure");

		for(int i = 0; i < measureL.getLength(); i++){
			Node measure = measureL.item(i);
			// word-full and word-abbr are relocated only when expression words are kept. Otherwise
			// RmPedalAndWord may already have removed them.
			if(par.expression_word!=0)MoveOutDynamicAndPedalFromNote(xmldoc, measure, "word-full");
			MoveOutDynamicAndPedalFromNote(xmldoc, measure, "pedal-start");
			if(par.expression_word!=0)MoveOutDynamicAndPedalFromNote(xmldoc, measure, "word-abbr");
			// pedal-stop goes through the variant that places the backward-pass direction in front
			// of the next note.
			MoveOutPedalStopFromNoteToNextNote(xmldoc, measure, "pedal-stop");
		}
	}

	
	/*
	 * Move the marks out of their <note> into new <direction> elements, placed after the
	 * note or in front of the following note, with timing taken from the note.
	 */
	private void MoveOutPedalStopFromNoteToNextNote(Document xmldoc, Node measure, String nodename){
		NodeList dynamicL = ((Element)measure).getElementsByTagName(nodename);
		int num = dynamicL.getLength();
		if(num<1)return;
		String sequence ="";
		Node direct = null;
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			if(((Element)dynamic).getAttribute("move").equals("prev")){
				Node note = dynamic.getParentNode();
				// For a note inside a chord, timing and sequence are read from the chord element
				// instead of the note.
				if(note.getParentNode().getNodeName().equals("chord"))
					note=note.getParentNode();
				((Element)dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));	
				((Element)dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));	
				// Consecutive marks on notes with the same sequence share one direction. A new
				// direction is started whenever the sequence value changes.
				if(!((Element)note).getAttribute("sequence").equals(sequence)){
					sequence = ((Element)note).getAttribute("sequence");
					direct = xmldoc.createElement("direction");
					((Element)direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));	
					((Element)direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));	
					((Element)direct).setAttribute("ThirdPoint", "false");
					// With no following sibling, the direction is placed in front of the note
					// itself.
					Node next = note.getNextSibling();
					if(next!=null){
						next.getParentNode().insertBefore(direct, next);
					}else{
						note.getParentNode().insertBefore(direct, note);
					}
				}
				direct.appendChild(dynamic);
			}
		}
		// This is reset so the backward pass opens a fresh direction for its first mark.
		sequence ="";
		for(int j = (dynamicL.getLength()-1); j >= 0; j--){
			Node dynamic = dynamicL.item(j);
			if(((Element)dynamic).getAttribute("move").equals("next")){
				Node note = dynamic.getParentNode();
				if(note.getNodeName().equals("note")){
					if(note.getParentNode().getNodeName().equals("chord"))
						note=note.getParentNode();
					((Element)dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));	
					((Element)dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));	
					if(!((Element)note).getAttribute("sequence").equals(sequence)){
						sequence = ((Element)note).getAttribute("sequence");
						direct = xmldoc.createElement("direction");
						((Element)direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));	
						((Element)direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));	
						((Element)direct).setAttribute("ThirdPoint", "false");
						note.getParentNode().insertBefore(direct, note);
						Node Pre_note = note.getNextSibling();
						if(Pre_note !=null){
							// The direction is placed in front of the next node found from the
							// note's following sibling; with none, it goes at the end of the
							// parent.
							Node Pre_note2 = SearchNextNodeWithoutForwardOrBackup(Pre_note);
							if(Pre_note2!=null){
								note.getParentNode().insertBefore(direct, Pre_note2);
							}else{
								note.getParentNode().appendChild(direct);
							}
						}else{
							note.getParentNode().appendChild(direct);
						}
					}
					// The reverse loop plus insertion at the front keeps the marks in document
					// order inside the direction.
					direct.insertBefore(dynamic, direct.getFirstChild());		
				}
			}
			
		}
	}
	
	/*
	 * Move the chosen marks out of their <note> into new <direction> elements placed
	 * before (move="prev") or after (move="next") the note.
	 */
	private void MoveOutDynamicAndPedalFromNote(Document xmldoc, Node measure, String nodename){
		NodeList dynamicL = ((Element)measure).getElementsByTagName(nodename);
		int num = dynamicL.getLength();
		if(num<1)return;
		String sequence ="";
		Node direct = null;
		for(int j = 0; j < dynamicL.getLength(); j++){
			Node dynamic = dynamicL.item(j);
			if(((Element)dynamic).getAttribute("move").equals("prev")){
				Node note = dynamic.getParentNode();
				if(note.getParentNode().getNodeName().equals("chord"))
					note=note.getParentNode();
				((Element)dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));	
				((Element)dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));	
				if(!((Element)note).getAttribute("sequence").equals(sequence)){
					sequence = ((Element)note).getAttribute("sequence");
					direct = xmldoc.createElement("direction");
					((Element)direct).setAttribute("ThirdPoint", "false");
					((Element)direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));	
					((Element)direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-start"));	
					note.getParentNode().insertBefore(direct, note);
				}
				direct.appendChild(dynamic);
			}
		}
		sequence ="";
		for(int j = (dynamicL.getLength()-1); j >= 0; j--){
			Node dynamic = dynamicL.item(j);
			if(((Element)dynamic).getAttribute("move").equals("next")){
				Node note = dynamic.getParentNode();
				if(note.getNodeName().equals("note")){
					if(note.getParentNode().getNodeName().equals("chord"))
						note=note.getParentNode();
					((Element)dynamic).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));	
					((Element)dynamic).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));	
					if(!((Element)note).getAttribute("sequence").equals(sequence)){
						sequence = ((Element)note).getAttribute("sequence");
						direct = xmldoc.createElement("direction");
						((Element)direct).setAttribute("ThirdPoint", "false");
						((Element)direct).setAttribute("_d-start", ((Element)note).getAttribute("_d-end"));	
						((Element)direct).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));	
						note.getParentNode().insertBefore(direct, note);
						Node Pre_note = note.getNextSibling();
						if(Pre_note !=null){
							note.getParentNode().insertBefore(direct, Pre_note);
						}else{
							note.getParentNode().appendChild(direct);
						}
					}
					direct.insertBefore(dynamic, direct.getFirstChild());		
				}
			}
			
		}
	}
	
	/*
	 * Move each <attribute> (except the first) into the right and/or left hand of its
	 * measure, then drop children whose "number" does not match the hand.
	 */
	public void MoveAttributeToHands(Document xmldoc){
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		
		for(int i0=0; i0<PartsList.getLength(); i0++){
			Node part = PartsList.item(i0);
		
			NodeList AttributeList = ((Element)part).getElementsByTagName("attribute");
			// Index 0 is skipped, so the first attribute of each part stays where it is.
			for(int i=1; i<AttributeList.getLength(); i++){
				Node att =  AttributeList.item(i);
				Node measure = att.getParentNode();
				// Once re-inserted into a hand, the attribute is back in the part's subtree and
				// stays in the live list. One left empty is dropped and leaves the list, hence
				// i--.
				measure.removeChild(att);
				if(!att.hasChildNodes()){i--;  continue; }
				// Each measure handled here must hold a righthand and a lefthand, since item(0) is
				// cast and used directly.
				NodeList rights = ((Element)measure).getElementsByTagName("righthand");
				Node right = rights.item(0);
				NodeList lefts = ((Element)measure).getElementsByTagName("lefthand");
				Node left = lefts.item(0);
				if(!((Element)right).getAttribute("type").equals("dummy")){
					right.insertBefore(att, right.getFirstChild());
					if(!((Element)left).getAttribute("type").equals("dummy")){
						Node att2 = att.cloneNode(true);
						left.insertBefore(att2, left.getFirstChild());
						// This steps past the clone so it is not taken as a further attribute to
						// move.
						i++;
					}
				}else{
					// When both hands are dummy, the attribute stays removed.
					if(!((Element)left).getAttribute("type").equals("dummy"))
						left.insertBefore(att, left.getFirstChild());
				}
			}
			for(int i=1; i<AttributeList.getLength(); i++){
				Node att =  AttributeList.item(i);
				// Children carrying a "number" are kept only in the matching hand: "1" for
				// righthand, "2" for lefthand. An attribute under any other parent gets "0" and
				// loses all numbered children.
				String hand_num ="0";
				String hd = att.getParentNode().getNodeName();
				if(hd.equals("righthand"))  hand_num="1";
				if(hd.equals("lefthand"))  hand_num="2";
	
				NodeList key_times = att.getChildNodes();
				for(int j = 0; j < key_times.getLength(); j++){
					Node key = key_times.item(j); 
					if(!key.getNodeName().equals("#text")){
						if(((Element)key).hasAttribute("number")){
							if(!((Element)key).getAttribute("number").equals(hand_num)){
								key.getParentNode().removeChild(key);
								// The child list is live, so the index steps back after each
								// removal.
								j--;
							}
						}
					}
				}
	
			}
		}
		
	}
	/*
	 * In each hand, insert a <buwake> marker before every <melody> after the first.
	 */
	private void SetInAcordSign(NodeList hands){
		for(int i=0; i<hands.getLength(); i++){
			Node hd = hands.item(i);
			NodeList measure_list = ((Element)hd).getElementsByTagName("melody");
			for(int kk=1; kk<measure_list.getLength(); kk++){
				Node c_element = measure_list.item(kk);
				// This uses the field xmldoc, not a parameter, so the field must be set before
				// this runs.
				Node buwake = xmldoc.createElement("buwake");

				c_element.getParentNode().insertBefore(buwake, c_element);
			}
		}
		
	}	
	/*
	 * Apply the melody separation to the right-hand and left-hand lists of each part.
	 */
	private void SetInAcordSign(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0; pp<parts.getLength(); pp++){
			
		NodeList righthands = ((Element)parts.item(pp)).getElementsByTagName("righthand");
		SetInAcordSign(righthands);
		NodeList lefthands = ((Element)parts.item(pp)).getElementsByTagName("lefthand");
		SetInAcordSign(lefthands);
		}
	}	

	/*
	 * Move <sfz> out of notes, and move ties to the same note in another melody of the
	 * hand when the tied note is not continued in its own melody.
	 */
	private void PostProcessingOfExceptionElements(Document xmldoc){
		xmldoc.createElement("nullnode");
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0; pp<parts.getLength(); pp++){
			
		NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
			for(int mm=0; mm<measures.getLength(); mm++){
				
				//-----------------------------------------------------------------------------sfz
				NodeList sfz_list = ((Element)measures.item(mm)).getElementsByTagName("sfz");
				for(int i=0; i<sfz_list.getLength(); i++){
					Node sfz = sfz_list.item(i);
					Node note = sfz.getParentNode();
					// An sfz already inside dynamics is left in place.
					if(note.getNodeName().equals("dynamics"))continue;
					// An sfz that already carries _d-start is taken as relocated and skipped.
					if(((Element)sfz).hasAttribute("_d-start"))continue;
					((Element)sfz).setAttribute("_d-start", ((Element)note).getAttribute("_d-start"));
					((Element)sfz).setAttribute("_d-end", ((Element)note).getAttribute("_d-end"));
					Node rmed_sfz = note.removeChild(sfz);
					// The sfz is placed in front of its former note, with the note's timing, and
					// stays inside the measure.
					note.getParentNode().insertBefore(rmed_sfz, note);
					if(note.getNodeName().equals("dynamics")&&!note.hasChildNodes()){
						note.getParentNode().removeChild(note);
					}
				}
				//-----------------------------------------------------------------------------
				for(int h=0; h<2; h++){
				
					String s_hand = "righthand";
					if(h==1)s_hand = "lefthand";
					NodeList hand_list = ((Element)measures.item(mm)).getElementsByTagName(s_hand);
					for(int i=0; i<hand_list.getLength(); i++){
						
						Node hd = hand_list.item(i);
						NodeList melodies = ((Element)hd).getElementsByTagName("melody");
						// Ties are moved between melodies only when a hand has two or more
						// melodies.
						if(melodies.getLength()<=1) continue;
						for(int j=0; j<melodies.getLength(); j++){
							Node melody = melodies.item(j);
							NodeList tie_s = ((Element)melody).getElementsByTagName("tie");
							for(int k=0; k<tie_s.getLength(); k++){
								Node tie = tie_s.item(k);
								Node note1 = tie.getParentNode();
							
								// A tie whose pitch continues in the next note of its own melody
								// is left alone.
								if(CompareNextNoteOfPitch(note1))continue;
								String mdur_max = GetMeasureDuration(tie);
								// A tie on a note ending at the measure's end is left alone. Both
								// values are compared as strings, so "480" and "0480" would not
								// match.
								if(mdur_max.equals(GetNoteEndDuration(tie)))continue;

								for(int m=0; m<melodies.getLength(); m++){
									if(j==m) continue;
									Node melody2 = melodies.item(m);
									Node note2 = SearchSameNoteInMeasure(melody2, note1);
									if(note2==null)continue;
									if(CompareNextNoteOfPitch(note2)){
										MoveTie(note1, note2);
									}
								}
							}
						}
					}
				}//h
			}//mm
		}//pp
	}

	/**
	 * This climbs at most 10 ancestors to find the measure. The measure must contain a
	 * measure_duration with _dur.
	 */
	private String GetMeasureDuration(Node node){
		int max_depth=10;
		Node cnode = node.getParentNode();
		int i=0;
		for (; i<max_depth; i++, cnode = cnode.getParentNode()) {
			if(cnode.getNodeName().equals("measure")) break;
		}
		return ((Element)((Element)cnode).getElementsByTagName("measure_duration").item(0)).getAttribute("_dur");
	}
	
	/**
	 * This checks the node, its parent and its grandparent for a note; otherwise it returns null.
	 * The note's _d-end is used, falling back to the chord's.
	 */
	private String GetNoteEndDuration(Node node){
		int max_depth=3;
		int i=0;
		Node cnode = node;
		for (i=0; i<max_depth; i++, cnode = cnode.getParentNode()) {
			if(cnode.getNodeName().equals("note")) break;
		}
		if(i==max_depth)return null;
		String edur = ((Element)cnode).getAttribute("_d-end");
		if(!edur.equals("")) return edur;
		cnode = cnode.getParentNode();
		if(cnode.getNodeName().equals("chord")){
			edur = ((Element)cnode).getAttribute("_d-end");
			if(!edur.equals("")) return edur;
		}
		return  null;
	}
	
	private void MoveTie(Node note1, Node note2){
		Node tie = ((Element)note1).getElementsByTagName("tie").item(0);
		// The tie is placed ahead of the target note's staff element so it comes before staff, as
		// in MusicXML note child order. With no staff it is appended.
		Node staff = ((Element)note2).getElementsByTagName("staff").item(0);
		Node rmed_tie = tie.getParentNode().removeChild(tie);
		if(staff!=null){
			staff.getParentNode().insertBefore(rmed_tie, staff);
		}else{
			note2.appendChild(rmed_tie);
		}
	}
	
	private Node SearchSameNoteInMeasure (Node measure, Node org_note){
		String org_step =((Element)org_note).getElementsByTagName("step").item(0).getFirstChild().getNodeValue();
		String org_octave =((Element)org_note).getElementsByTagName("octave").item(0).getFirstChild().getNodeValue();
		if(((Element)org_note).getElementsByTagName("unpitched").getLength()!=0)return null;
		int org_dstart=0;
		String org_DStart =((Element)org_note).getAttribute("_d-start");
		// A chord member takes its start from the chord. Either start must be numeric, or parseInt
		// throws NumberFormatException.
		if(!org_note.getParentNode().getNodeName().equals("chord")){
			org_dstart =Integer.parseInt(org_DStart);
		}else{
			org_dstart =Integer.parseInt(((Element)org_note.getParentNode()).getAttribute("_d-start"));
		}
		
		NodeList notes = ((Element)measure).getElementsByTagName("note");
		for(int i=0; i<notes.getLength(); i++){
			Node note = notes.item(i);
			int dstart=0;
			String DS = ((Element)note).getAttribute("_d-start");
			if(!DS.equals("")){
				dstart=Integer.parseInt(DS);
			}else{
				DS = ((Element)note.getParentNode()).getAttribute("_d-start");
				if(DS.equals("")) continue;
				dstart=Integer.parseInt(DS);
			}
			// Notes are expected in start order: the search stops at the first note starting after
			// the original.
			if(dstart>org_dstart) return null;
			NodeList rests = ((Element)note).getElementsByTagName("rest");
			if(rests.getLength()!=0) continue;
			NodeList types = ((Element)note).getElementsByTagName("type");
			if(types.getLength()==0) continue;
			NodeList N_steps =((Element)note).getElementsByTagName("step");
			NodeList N_octave =((Element)note).getElementsByTagName("octave");
			if(!N_steps.item(0).getFirstChild().getNodeValue().equals(org_step)) continue;
			if(!N_octave.item(0).getFirstChild().getNodeValue().equals(org_octave)) continue;
			// This compares the notes' own _d-start strings. Two chord members without their own
			// _d-start both read "" and pass this test.
			if(!((Element)note).getAttribute("_d-start").equals(org_DStart)) continue;
			if(((Element)note).getElementsByTagName("unpitched").getLength()!=0)continue;

			measure.getParentNode().getParentNode();
			measure.getParentNode().getParentNode().getParentNode();
			return note;
		}
		return null;
	}	

	

/**
 * Reshapes the score DOM: numbers melody elements, moves sfz into notes, and turns wedges into
 * crescendo and diminuendo markers. It also gathers zero-length elements out of the hands, sorts
 * them by position and hands them back.
 */
    
    /**
     * Returns true when note2, or any note inside chord note2, has the same step and octave as
     * note1 and starts (_d-start) exactly where note1 ends (_d-end). note1 must have step and
     * octave.
     */
    private boolean CompareNotesOfPitch(Node note1, Node note2){
    String step1 = ((Element)note1).getElementsByTagName("step")
                                      .item(0).getFirstChild().getNodeValue();
    String octave1 = ((Element)note1).getElementsByTagName("octave")
                                        .item(0).getFirstChild().getNodeValue();
    String Dend = ((Element)note1).getAttribute("_d-end");
    if (note2.getNodeName().equals("note")){
      NodeList step2_list = ((Element)note2).getElementsByTagName("step");
      // A note without step, such as a rest, never matches.
      if (step2_list.getLength() == 0){
       return(false);
      }
      String step2 = step2_list.item(0).getFirstChild().getNodeValue();
      String octave2 = ((Element)note2).getElementsByTagName("octave")
                                        .item(0).getFirstChild().getNodeValue();
      String Dstart = ((Element)note2).getAttribute("_d-start");
      if (step1.equals(step2) == false){
        return(false);
      }
      if (octave1.equals(octave2) == false){
        return(false);
      }
      if (Dend.equals(Dstart) == false){
        return(false);
      }
      return(true);
    }else
    if (note2.getNodeName().equals("chord")){
      NodeList notes_in_chord = ((Element)note2).getElementsByTagName("note");
      for (int i = 0; i < notes_in_chord.getLength(); i++){
        Node note = notes_in_chord.item(i);
        if (CompareNotesOfPitch(note1, note) == true){
          return(true);
        }
      }
    }
    return(false);
  }

  // Compares the note with the next note or chord that follows it (also inside a beam group)
  private boolean CompareNextNoteOfPitch(Node note){
    Node cur_element = note;
    for (int i = 0; i < 10; i++){
      cur_element = cur_element.getNextSibling();
      if (cur_element == null){
        return(false);
      }
      if (cur_element.getNodeName().equals("note")){
        return(CompareNotesOfPitch(note, cur_element));
      }else
      if (cur_element.getNodeName().equals("chord")){
        return(CompareNotesOfPitch(note, cur_element));
      }else
      if (cur_element.getNodeName().equals("beam-group")){    
        cur_element = cur_element.getFirstChild();
        for (int j = 0; j < 10; j++){
          if (cur_element == null){
            return(false);
          }
          if (cur_element.getNodeName().equals("note")){
            return(CompareNotesOfPitch(note, cur_element));
          }else
            if (cur_element.getNodeName().equals("chord")){
              return(CompareNotesOfPitch(note, cur_element));
            }          
          cur_element = cur_element.getNextSibling();
        }
        // A beam-group with no note or chord among those children ends the search.
        return(false);
      }
    }
    return(false);
  }
  
  /**
   * Numbering restarts at 5 in each measure and runs on across all its melodies in steps of 5.
   * Example: 3 elements in the first melody get 5, 10, 15, and the next melody continues at 20.
   * Text nodes are skipped.
   */
  public void AssingNumberForElementsInMelody(Document xmldoc){
   NodeList parts = xmldoc.getElementsByTagName("part");
   for (int pp = 0; pp < parts.getLength(); pp++){
     NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
     for (int h = 0; h < measure_list.getLength(); h++){    
       int num = 5;
       NodeList melody_list = ((Element)measure_list.item(h)).getElementsByTagName("melody");
       // tmp-melody is numbered only when the measure has no melody.
       if (melody_list.getLength() == 0){
          melody_list = ((Element)measure_list.item(h)).getElementsByTagName("tmp-melody");
       }
       for (int i = 0; i < melody_list.getLength(); i++){
         Node melody = melody_list.item(i);
         NodeList element_list = melody.getChildNodes();
         for (int j = 0; j < element_list.getLength(); j++){
           Node element = element_list.item(j);
           if (element.getNodeName().equals("#text") == false){
             ((Element)element).setAttribute("sequence", Integer.toString(num));
             num = num + 5;     
           }
         }
       }
     }
   }
  }
    
  
  // Moves each sfz into the note or chord that follows it
  public void PreProcessingOfExceptionElements(Document xmldoc){
    xmldoc.createElement("nullnode");
    NodeList sfz_list = xmldoc.getElementsByTagName("sfz");
    for (int i = 0; i < sfz_list.getLength(); i++){
      Node sfz = sfz_list.item(i);
      Node search_note = sfz;
      for (int j = 0; j < 20; j++){
        search_note = search_note.getNextSibling();
        if (search_note == null){
          break;
        }else{
          if (search_note.getNodeName().equals("note") || 
              search_note.getNodeName().equals("chord")){
            Node rmed_sfz = sfz.getParentNode().removeChild(sfz);
            search_note.insertBefore(rmed_sfz, search_note.getFirstChild());
            break;
          }
        }
      }
    }
  }
  
  // Replaces wedge and "stop" markers in directions with crescendo/diminuendo start and stop elements
  private void PostProcessingForDrection(Document xmldoc){
    NodeList parts = xmldoc.getElementsByTagName("part");
    for (int pp = 0; pp < parts.getLength(); pp++){
      NodeList direct_list = ((Element)parts.item(pp)).getElementsByTagName("direction");
      String directype = new String();
      int directnum = 0;
      for (int kk = 0; kk < direct_list.getLength(); kk++){
        Node direct = direct_list.item(kk);
        if (direct.getFirstChild() != null){
          if (direct.getFirstChild().getNodeValue().equals("crescendo") ||
              direct.getFirstChild().getNodeValue().equals("diminuendo")){
            directype = direct.getFirstChild().getNodeValue();
          }
          if (direct.getFirstChild().getNodeValue().equals("stop")){
            if (directype.equals("crescendo")){
              ((Element)direct).setAttribute("type", "stop");
              Node crestop = xmldoc.createElement("crescendo-stop");
              direct.replaceChild(crestop, direct.getFirstChild());
            }else if (directype.equals("diminuendo")){
              ((Element)direct).setAttribute("type", "stop");
              Node dimstop = xmldoc.createElement("diminuendo-stop");
              direct.replaceChild(dimstop, direct.getFirstChild());
            }
          }
          if (direct.getNodeName().equals("direction")){
            NodeList wedges = ((Element)direct).getElementsByTagName("wedge");
            if (wedges.getLength() != 0){
              Node wedge = wedges.item(0);
              String type = ((Element)wedge).getAttribute("type");
              Node node;
              if (type.equals("stop") == false){
                directype = type;
                node = xmldoc.createElement(directype);
              }else{
                // A stop wedge with no earlier type in the part becomes unknown-stop.
                if (directype.equals("")){
                  directype = "unknown";
                }
                node = xmldoc.createElement(directype + "-stop");
                ((Element)direct).setAttribute("type", "stop");
              }
              // The new element takes the wedge's place before the wedge is removed.
              wedge.getParentNode().insertBefore(node, wedge);
              wedge.getParentNode().removeChild(wedge);
            }
          }
        }
      }
    }
  }
  
  private void alignDirectionAndEtc(Document xmldoc){
    // nullnode is passed as the fallback and compared by identity to tell whether selectCNode
    // found a hand.
    Node nullnode = xmldoc.createElement("nullnode");  
    NodeList measure_list = xmldoc.getElementsByTagName("measure");
    for (int i = 0; i < measure_list.getLength(); i++){
      Node measure = measure_list.item(i);
      Node tmp_elements = xmldoc.createElement("tmp-elements");
      Node right = selectCNode(measure, "righthand", nullnode);
      if (right !=nullnode)
          getDirEtcFromHand(tmp_elements, right);
      
      Node left = selectCNode(measure, "lefthand", nullnode);
      if (left !=nullnode)
          getDirEtcFromHand(tmp_elements, left);
      
      Node r_endings = null;
      Node l_endings = null;
      NodeList endings = ((Element)tmp_elements).getElementsByTagName("ending");
      if (endings.getLength() != 0){
        r_endings = xmldoc.createElement("r-endings");
        l_endings = xmldoc.createElement("l-endings");
        // the live list shrinks as each ending is moved to l_endings
        for (int j = 0; j < endings.getLength(); j--, j++){
            Node ending = endings.item(j);
            r_endings.appendChild(ending.cloneNode(true));
            l_endings.appendChild(ending);
        }
      }
                                                                              
      // sort the collected elements by position
      NodeList element_list = tmp_elements.getChildNodes();  
      for (int i1 = 0; i1 < element_list.getLength()-1; i1++){
        Node min_n = element_list.item(i1);
        // This is the same scheme with key _d-start*10. A barline with _d-end "0" gets -2 and any
        // other barline +2. A node whose first child's text is "stop" gets -1. Example: at
        // _d-start 3 the keys are 28, 29, 30 and 32, so an opening barline comes first, then
        // stops, then others, then a closing barline. Every node here has _d-start, because only
        // such elements are moved in.
        int min = Integer.parseInt(((Element)min_n).getAttribute("_d-start"))*10;
        if (min_n.getNodeName().equals("barline")){
          if (((Element)min_n).getAttribute("_d-end").equals("0")){
            min = min-2;                          
          }else{
            min = min+2;                            
          }
        }
        Node min_stop = min_n.getFirstChild();
        if (min_stop != null){
            String min_st = min_stop.getNodeValue();
            if (min_st != null && min_st.length() != 0){
                if (min_st.equals("stop")){
                    min = min-1;
                }
            }
        }
        int k1 = i1;
        for (int j1 = i1+1; j1 < element_list.getLength(); j1++){
            Node aj1_n = element_list.item(j1);
            int aj1 = Integer.parseInt(((Element)aj1_n).getAttribute("_d-start"))*10;
            if (aj1_n.getNodeName().equals("barline")){
                if (((Element)aj1_n).getAttribute("_d-end").equals("0")){
                    aj1 = aj1-2;
                }else{
                    aj1 = aj1+2;
                }
            }
            Node aj1_stop = aj1_n.getFirstChild();
            if (aj1_stop != null){
                String aj1_st = aj1_stop.getNodeValue();
                if (aj1_st != null && aj1_st.length() != 0){
                    if (aj1_st.equals("stop")){
                        aj1 = aj1-1;                        
                    }
                }
            }
            if (aj1 < min){
              min = aj1;
              k1 = j1;
            }
        }
        if (i1 != k1){
          // This swaps positions i1 and k1. replaceChild moves item(i1) into k1's slot, and the
          // displaced minimum is inserted where item(i1) now points, which is back at i1.
          Node old = tmp_elements.replaceChild(element_list.item(i1),
                      element_list.item(k1));
          tmp_elements.insertBefore(old, element_list.item(i1));
        }
      }
    
      // put the sorted elements back into the hands
      Node dummy = null;
      if (right != dummy && ((Element)right).getAttribute("type").equals("dummy") == false){
        alignToHand(right,tmp_elements);
        if (r_endings != null){
            alignToHand(right, r_endings);
        }
      }
      if (left != dummy && ((Element)left).getAttribute("type").equals("dummy") == false){
        alignToHand(left,tmp_elements);
        if (r_endings != null){
            alignToHand(left, l_endings);
        }
      }
    }    
  }
  
    private void alignDirectionAndEtc_SeparateRevised(Document xmldoc,exec_paramter pa){
    Node nullnode = xmldoc.createElement("nullnode");  
    NodeList parts = xmldoc.getElementsByTagName("part");
    for (int pp = 0; pp < parts.getLength(); pp++){
    NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
    for (int i = 0; i < measure_list.getLength(); i++){
      Node measure = measure_list.item(i);
      // Barlines and endings are kept out of the sort and given to each non-dummy hand at the end.
      Node barlines = xmldoc.createElement("tmp-barlines");
      Node tmp_elements = xmldoc.createElement("tmp-elements");
      Node right = selectCNode(measure, "righthand", nullnode);
      if (right !=nullnode){
        getDirEtcFromHandWithStaff(tmp_elements, right, "1");
          int num = 0;
          tmp_elements.getChildNodes();    
          NodeList bar_list = ((Element)tmp_elements).getElementsByTagName("barline");
          if (0!= bar_list.getLength()){
              for (int jj=0;jj< bar_list.getLength();jj++){
                  Node bar = bar_list.item(jj);
                  bar.getParentNode().removeChild(bar);
                  // Removing the bar from tmp_elements drops it from this live list, so jj is
                  // stepped back to read the next bar at the same index.
                  jj=jj-1;
                  barlines.appendChild(bar);
              }
          }
          NodeList ending_list = ((Element)tmp_elements).getElementsByTagName("ending");
          if (0!= ending_list.getLength()){
              for (int jj=0;jj< ending_list.getLength();jj++){
                  Node ending = ending_list.item(jj);
                  ending.getParentNode().removeChild(ending);
                  jj=jj-1;
                  barlines.appendChild(ending);
              }
          }
      }
      NodeList element_list = tmp_elements.getChildNodes();
      for (int i1 = 0; i1 < element_list.getLength()-1; i1++){
        Node min_n = element_list.item(i1);
        // The sort key is _d-start*500+500, plus sequence+1 when present. A barline gets -200 if
        // its _d-end is "0" and +200 otherwise. Example: _d-start 2 with sequence 15 gives 1516,
        // while a barline at 2 with _d-end "0" and no sequence gives 1300. Ties at one start keep
        // melody order, and the barline offsets outweigh sequence only while sequence stays below
        // 200.
        int min = Integer.parseInt(((Element)min_n).getAttribute("_d-start"))*500+500;
        String Snum_min = ((Element)min_n).getAttribute("sequence");
        if (Snum_min.equals("") == false){
            min = min +Integer.parseInt(Snum_min)+1;                          
        }
        if (min_n.getNodeName().equals("barline")){
          if (((Element)min_n).getAttribute("_d-end").equals("0")){
            min = min-200;                          
          }else{
            min = min+200;                            
          }
        }
        int k1 = i1;
        for (int j1 = i1+1; j1 < element_list.getLength(); j1++){
          Node aj1_n = element_list.item(j1);
          int aj1 = Integer.parseInt(((Element)aj1_n).getAttribute("_d-start"))*500+500;
          String Snum_aj1 = ((Element)aj1_n).getAttribute("sequence");
          if (Snum_aj1.equals("") == false){
              aj1 = aj1 +Integer.parseInt(Snum_aj1)+1;                          
          }
          if (aj1_n.getNodeName().equals("barline")){
            if (((Element)aj1_n).getAttribute("_d-end").equals("0")){
                aj1 = aj1-200;
            }else{
                aj1 = aj1+200;                            
            }
          }
          if (aj1 < min){
            min = aj1;
            k1 = j1;
          }
        }
        if (i1 != k1){
          Node old = tmp_elements.replaceChild(element_list.item(i1),
                    element_list.item(k1));
          tmp_elements.insertBefore(old, element_list.item(i1));
        }
      }

      CleanRestMelody(right, pa);
      if (right != null && ((Element)right).getAttribute("type").equals("dummy") == false){
        alignToHand(right,tmp_elements);
      }

      Node left = selectCNode(measure, "lefthand", nullnode);
      if (left !=nullnode){
        getDirEtcFromHandWithStaff(tmp_elements, left, "2");
          NodeList bar_list = ((Element)tmp_elements).getElementsByTagName("barline");
          if (0!= bar_list.getLength()){
              for (int jj=0;jj< bar_list.getLength();jj++){
                  Node bar = bar_list.item(jj);
                  bar.getParentNode().removeChild(bar);
                  jj=jj-1;
                  barlines.appendChild(bar);
              }
          }
          NodeList ending_list = ((Element)tmp_elements).getElementsByTagName("ending");
          if (0!= ending_list.getLength()){
              for (int jj=0;jj< ending_list.getLength();jj++){
                   Node ending = ending_list.item(jj);
                  ending.getParentNode().removeChild(ending);
                  jj=jj-1;
                  barlines.appendChild(ending);
              }
          }
      }
      // tmp_elements now also holds the left hand's elements appended after whatever remains, so
      // the whole list is sorted again with the same key.
      for (int i1 = 0; i1 < element_list.getLength()-1; i1++){
        Node min_n = element_list.item(i1);
        int min = Integer.parseInt(((Element)min_n).getAttribute("_d-start"))*500+500;
        String Snum_min = ((Element)min_n).getAttribute("sequence");
        if (Snum_min.equals("") == false){
            min = min +Integer.parseInt(Snum_min)+1;                          
        }
        if (min_n.getNodeName().equals("barline")){
          if (((Element)min_n).getAttribute("_d-end").equals("0")){
            min = min-200;                          
          }else{
            min = min+200;                            
          }
        }
        int k1 = i1;
        for (int j1 = i1+1; j1 < element_list.getLength(); j1++){
          Node aj1_n = element_list.item(j1);
          int aj1 = Integer.parseInt(((Element)aj1_n).getAttribute("_d-start"))*500+500;
          String Snum_aj1 = ((Element)aj1_n).getAttribute("sequence");
          if (Snum_aj1.equals("") == false){
              aj1 = aj1 +Integer.parseInt(Snum_aj1)+1;                          
          }                                                                
          if (aj1_n.getNodeName().equals("barline")){
            if (((Element)aj1_n).getAttribute("_d-end").equals("0")){
              aj1 = aj1-200;                          
            }else{
              aj1 = aj1+200;                            
            }
          }
          if (aj1 < min){
            min = aj1;
            k1 = j1;
          }
        }
        if (i1 != k1){
          Node old = tmp_elements.replaceChild(element_list.item(i1),
                    element_list.item(k1));
          tmp_elements.insertBefore(old, element_list.item(i1));
        }
      }
      CleanRestMelody(left, pa);
      // Left receives tmp_elements only when it is real and right is a dummy. Otherwise TypeMelody
      // below 4 sends them to right, and 4 or above sends them to left.
      if (left != null && ((Element)left).getAttribute("type").equals("dummy") == false && ((Element)right).getAttribute("type").equals("dummy") == true){
        alignToHand(left,tmp_elements);
      }else{
        if (pa.TypeMelody < 4){
          alignToHand(right,tmp_elements);
        }else{
          alignToHand(left,tmp_elements);
        }   
      }
      if (right != null && ((Element)right).getAttribute("type").equals("dummy") == false){
        alignToHand(right,barlines);
      }
      if (left != null && ((Element)left).getAttribute("type").equals("dummy") == false){
        alignToHand(left,barlines);
      }
    }
    }
  }
  
  public void CleanRestMelody(Node hand, exec_paramter p){
      // TypeMelody above 4 keeps every melody. At 4 or below, melodies holding only rests are
      // removed.
      if (p.TypeMelody > 4){
          return;
      }
      CleanRestMelody(hand);
  }
  
  // Removes melodies holding only rests, keeping at least one melody
  public void CleanRestMelody(Node hand){
      // getElementsByTagName searches all descendants, and the list is live. After a removal, i is
      // stepped back so that the next melody is not skipped.
      NodeList melodies = ((Element)hand).getElementsByTagName("melody");
      if (melodies.getLength() <= 1){
          return;
      }
      int rm_num = 0;
      for (int i = 0; i <melodies.getLength();i++){
          Node melody = melodies.item(i);
          if (RestOnlyInHand(melody) == true){
              melody.getParentNode().removeChild(melody);
              i--;
              rm_num++;
          }
          // Stops once one melody remains, so a hand always keeps at least one melody.
          if (melodies.getLength() == 1){
              break;
          }
      }
  }

  private boolean RestOnlyInHand(Node hand){
    NodeList note_list = ((Element)hand).getElementsByTagName("note");
    NodeList rest_list = ((Element)hand).getElementsByTagName("rest");   
    // The check passes when every note carries a rest and there is no forward. A melody with no
    // notes at all (0 == 0) also counts as rest-only.
    if (note_list.getLength() == rest_list.getLength()){
    NodeList for_list = ((Element)hand).getElementsByTagName("forward");  
    if (for_list.getLength()==0){
               return(true);
      }
    }
    return(false);
  }

  private boolean RestForwardOnlyInHand(Node hand){
    NodeList note_list = ((Element)hand).getElementsByTagName("note");
    NodeList rest_list = ((Element)hand).getElementsByTagName("rest");   
    NodeList forw_list = ((Element)hand).getElementsByTagName("forward");
    if (note_list.getLength() == rest_list.getLength()+forw_list.getLength()){
            return(true);
    }
    return(false);
  }

  /**
   * Moves every zero-length element (_d-start equal to _d-end) out of the hand's melodies and into
   * tmp_elements, unless selectCNode finds an sfz in it. Text, backup and elements without
   * _d-start stay in place.
   */
  private void getDirEtcFromHandWithStaff(Node tmp_elements, Node hand, String staff){
    boolean only_braline_ending = false;
    xmldoc.createElement("nullnode");
    NodeList src_melody_list = hand.getChildNodes();
    for (int j = 0; j < src_melody_list.getLength(); j++){
      Node melody = src_melody_list.item(j);
      if (melody.getNodeName().equals("melody")){
        NodeList src_elemets_list = melody.getChildNodes();
        for (int i = 0; i < src_elemets_list.getLength(); i++){
          Node src_element = src_elemets_list.item(i);
          if (src_element.getNodeName().equals("#text") == true){
            // do nothing
          }else if (src_element.getNodeName().equals("backup") == true){
            // do nothing
          }else{
            if (only_braline_ending){
              String src_name = src_element.getNodeName();
              if (src_name.equals("barline") == false &&
                  src_name.equals("ending") == false){
                continue;
              }
            }
            // skip elements that belong to another staff
            NodeList stfs = ((Element)src_element).getElementsByTagName("staff");     
            // An element whose first staff value differs from this hand's staff is left for the
            // other hand. Elements without staff are taken by whichever hand is read first.
            if (stfs.getLength() != 0 && (!staff.equals(stfs.item(0).getFirstChild().getNodeValue()))){
                             continue;
            }
            String ds = ((Element)src_element).getAttribute("_d-start");
            if (ds == null || ds.length() == 0){
              // do nothing
            }else{
              // An element with _d-start must also carry a numeric _d-end, or parseInt throws.
              int Dstart = Integer.parseInt(
                  ((Element)src_element).getAttribute("_d-start"));
              int Dend = Integer.parseInt(
                  ((Element)src_element).getAttribute("_d-end"));
              if (Dstart == Dend){
                Node dummy = null;
                Node sfz = selectCNode(src_element,"sfz",dummy);
                if (sfz == null){
                  src_element.getParentNode().removeChild(src_element);
                  tmp_elements.appendChild(src_element);
                  // Moving the element shrinks the live child list, so i is stepped back.
                  i = i-1;
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * This does the same as getDirEtcFromHandWithStaff but without the staff filter.
   */
  private void getDirEtcFromHand(Node tmp_elements, Node hand){
    boolean only_braline_ending = false;
    xmldoc.createElement("nullnode");
    NodeList src_melody_list = hand.getChildNodes();
    for (int j = 0; j < src_melody_list.getLength(); j++){
      Node melody = src_melody_list.item(j);
      if (melody.getNodeName().equals("melody")){
        NodeList src_elemets_list = melody.getChildNodes();
        for (int i = 0; i < src_elemets_list.getLength(); i++){
          Node src_element = src_elemets_list.item(i);
          if (src_element.getNodeName().equals("#text") == true){
            // do nothing
          }else if (src_element.getNodeName().equals("backup") == true){
            // do nothing
          }else{
            if (only_braline_ending){
              String src_name = src_element.getNodeName();
              if (src_name.equals("barline") == false &&
                  src_name.equals("ending") == false){
                continue;
              }
            }
            String ds = ((Element)src_element).getAttribute("_d-start");
            if (ds == null || ds.length() == 0){
              // do nothing
            }else{
              int Dstart = Integer.parseInt(((Element)src_element).getAttribute("_d-start"));
              int Dend = Integer.parseInt(((Element)src_element).getAttribute("_d-end"));
              if (Dstart == Dend){
                Node dummy = null;
                Node sfz = selectCNode(src_element,"sfz",dummy);
                if (sfz == null){
                  src_element.getParentNode().removeChild(src_element);
                  tmp_elements.appendChild(src_element);
                  i = i-1;
                }
              }
            }
          }
        }
      }
    }
  }



    // Places the children of tmp_elements into every melody of the hand, before the element with the
    // same _d-start, then moves the remaining ones to the last melody and tidies up the barlines.
    private void alignToHand(Node hand, Node tmp_elements)
    {  
        int i1=0, j1=0,j2=0,k1=0,nd=0;
        int ii, Dstart=0, N_Dstart=0, max_Dstart=0;
        int num1 = 0;
        String ds = "", Cur_Start="", Cur_End="", Next_End="", Pre_Start="";
        String nds = "";

        Node n_melody=null, element, bar;   
        Element melody;  
        NodeList tmp_elemets_list = tmp_elements.getChildNodes();  
        // Nothing to place: return when tmp_elements has no children or, after the count below,
        // only text nodes.
        if(tmp_elemets_list.getLength() == 0)
            return;

        for(i1=0; i1<tmp_elemets_list.getLength(); i1++)
        {
            if(!(tmp_elemets_list.item(i1).getNodeName().equals("#text")))
                num1++;
        }
        if(num1 == 0)
            return;

        Node n_elem; 
        // Sentinel passed to selectCNode. A barline counts as a repeat start only when the result
        // is some node other than this exact one.
        Node nullnode = xmldoc.createElement("nullnode");
        
        NodeList list_in_melody;
        NodeList list_ele_in_beam_group;
        NodeList tmp_melody_list = ((Element)hand).getElementsByTagName("melody");

        Element part = (Element)hand.getParentNode();
        part.getAttribute("number");
         
        for(i1=0; i1<tmp_melody_list.getLength(); i1++)
        {
            n_melody = tmp_melody_list.item(i1);
            
            list_in_melody = n_melody.getChildNodes();         
            max_Dstart = 0;

            // each melody gets its own copy of the barlines; endings only go to the first one
            if(tmp_elements.getNodeName().equals("tmp-barlines"))
            {
                // For tmp-barlines each melody works on its own deep copy. Moving elements out
                // only empties that copy, every melody receives the full set, and the original
                // container is never consumed.
                Node elements = tmp_elements.cloneNode(true);
                
                tmp_elemets_list = elements.getChildNodes();  
                if(i1 != 0)
                {
                    for(ii=0; ii<tmp_elemets_list.getLength(); ii++)
                    {
                        Node end = tmp_elemets_list.item(ii);
                        if(end.getNodeName().equals("ending"))
                            end.getParentNode().removeChild(end);
                    }
                }
            }
            else
            {
                tmp_elemets_list = tmp_elements.getChildNodes();  
            }
 
            for(j1 = 0; j1<list_in_melody.getLength(); j1++)
            {
                element = list_in_melody.item(j1);

                if(element.getNodeName().equals("#text") || element.getNodeName().equals("backup"))
                    continue;

                if(element.getNodeName().equals("beam-group"))
                {
                    list_ele_in_beam_group = element.getChildNodes();  
                    for(j2=0; j2<list_ele_in_beam_group.getLength(); j2++)
                    {
                        Node ele = list_ele_in_beam_group.item(j2);
                        if(ele.getNodeName().equals("#text") || ele.getNodeName().equals("duration") || ele.getNodeName().equals("backup"))
                            continue;

                        ds = ((Element)ele).getAttribute("_d-start");
                        // Every beam-group child besides text, duration and backup must carry a
                        // numeric _d-start. Unlike plain melody children, an empty value is not
                        // skipped here, and parseInt throws NumberFormatException.
                        Dstart = Integer.parseInt(ds);
                        for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
                        {
                            n_elem = tmp_elemets_list.item(k1);
                            ds = ((Element)n_elem).getAttribute("_d-start");
                            N_Dstart = Integer.parseInt(ds);
                            if(Dstart == N_Dstart)
                            {
                                // This records the last matching position. Barlines whose _d-start
                                // lies beyond it are appended at the end of this melody by the
                                // next loop.
                                max_Dstart = Dstart;
                                
                                //if tmp_ele is <barline>, clone it to melody.
                                if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines"))
                                {
                                    System.out.println("///////////// (j2,k1) = (" + j2 + "," + k1 + "), n_elem = " + n_elem.getNodeName());
                                    Node t_elem = n_elem.cloneNode(true); 
                                    element.insertBefore(t_elem, ele);
                                    j2++;
                                }
                                else
                                {
                                    n_elem.getParentNode().removeChild(n_elem);
                                    element.insertBefore(n_elem, ele);
                                    // Both indices move here. Removing n_elem shifts the rest of
                                    // the live child list of tmp_elements down by one, so k1--
                                    // revisits the same index. Inserting before ele pushes ele one
                                    // place on, so j2++ keeps j2 on ele.
                                    k1--; j2++;
                                }
                            }
                        }                                                          
                    }              
                }
                else
                {
                    ds = ((Element)element).getAttribute("_d-start");

                    // getAttribute yields an empty string for a missing attribute, so elements
                    // without _d-start are skipped rather than parsed.
                    if(ds == null || ds.length() == 0)
                        continue;

                    Dstart = Integer.parseInt(ds);
                    for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
                    {
                        n_elem = tmp_elemets_list.item(k1);
                        ds = ((Element)n_elem).getAttribute("_d-start");
                        N_Dstart = Integer.parseInt(ds);
                        if(Dstart == N_Dstart)
                        {
                            max_Dstart = Dstart;
                            //if tmp_ele is <barline>, clone it to melody.
                            if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines"))
                            {
                                Node t_elem = n_elem.cloneNode(true);  
                                n_melody.insertBefore(t_elem, element);  
                                // The clone is inserted before element, so j1++ keeps j1 on
                                // element. The source barline stays in tmp_elements, so later
                                // melodies and the trailing pass still see it.
                                j1++;
                            }
                            else
                            {
                                n_elem.getParentNode().removeChild(n_elem);
                                n_melody.insertBefore(n_elem, element);
                                // This is the same index bookkeeping as in a beam-group. k1--
                                // accounts for the element taken out of the live tmp list, and
                                // j1++ for the insertion that moved element one slot later in the
                                // melody.
                                k1--;   j1++;
                            }
                        }
                    }         
                }           
            }

            // barlines placed after the last matched position go to the end of the melody
            for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
            {
                n_elem = tmp_elemets_list.item(k1);
                if(n_elem == null)
                    continue;  
                if( n_elem.getNodeName() == null ||
                    n_elem.getNodeName().equals("#text") )
                    continue;
                
                if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines"))
                {
                    ds = ((Element)n_elem).getAttribute("_d-start");
                    N_Dstart = Integer.parseInt(ds);
                    if(N_Dstart > max_Dstart)
                    {
                        Node t_elem = n_elem.cloneNode(true);  
                        n_melody.appendChild(t_elem);  
                    }
                }
            }
            
        }


        // After the melody loop, tmp_elemets_list and n_melody refer to the last melody's list and
        // the last melody. Everything still unplaced below therefore lands in the last melody; for
        // tmp-barlines it comes from the copy made for that melody.
        int n_dir = 0;
        for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
        {
            n_elem = tmp_elemets_list.item(k1);

            if(n_elem == null)
                continue;  
            if( n_elem.getNodeName() == null ||
                n_elem.getNodeName().equals("#text") )
                continue;

            if(n_elem.getNodeName().equals("direction"))
                ++ n_dir;
        }
        // the remaining elements are moved to the last melody
        nd = 0;
        for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
        {
            n_elem = tmp_elemets_list.item(k1);

            if(n_elem == null)
                continue;  
            if( n_elem.getNodeName() == null ||
                n_elem.getNodeName().equals("#text") )
                continue;

            if(n_elem.getNodeName().equals("direction"))
            {
                // The direction's first child must exist; its value is compared with "stop" below.
                nds = n_elem.getFirstChild().getNodeValue();
                // With a single direction, or when rm_direction is 0, every direction is moved;
                // k1-- is needed because it leaves the live list.
                if(n_dir == 1 || parameter.rm_direction == 0)
                {
                    n_elem.getParentNode().removeChild(n_elem);
                    n_melody.appendChild(n_elem);
                    ++ nd;
                    k1--;  
                }
                else if(n_dir % 2 == 1)
                {
                    if(nds.equals("stop") && nd == 0)
                    {
                        n_elem.getParentNode().removeChild(n_elem);
                        n_melody.appendChild(n_elem);
                        ++ nd;
                    }
                    else if(parameter.rm_direction == 1)
                        n_elem.getParentNode().removeChild(n_elem);
                    k1--;  
                }
            }
            else
            {
                n_elem.getParentNode().removeChild(n_elem);
                n_melody.appendChild(n_elem);
                k1--;  
            }
        }
       

        // forward repeats stay only in the first melody, other barlines only in the last one
        for(k1 = 0; k1 < tmp_melody_list.getLength(); k1++)
        {
            melody = (Element)tmp_melody_list.item(k1);
            NodeList barlist = melody.getElementsByTagName("barline");
            if(barlist.getLength() == 0) 
                continue;

            for(j2 = 0; j2 < barlist.getLength(); j2++)
            {
                bar = barlist.item(j2);
                n_elem = selectCNode(bar, "repeat-forward", nullnode);
                if(n_elem != nullnode) // repeat-start
                {
                    // Melody 0 keeps forward repeats, and the last melody keeps every other
                    // barline. With one melody both rules apply to the same melody, so nothing is
                    // removed.
                    if(k1 == 0)
                        continue;

                    // getElementsByTagName returns a live list, so removing bar shrinks barlist
                    // and j2-- keeps the next barline from being skipped.
                    bar.getParentNode().removeChild(bar);
                    j2--;
                }
                else
                {
                    if(k1 == (tmp_melody_list.getLength()-1))
                        continue;
                    bar.getParentNode().removeChild(bar);
                    j2--;
                }
            }
        }

        // a forward repeat ending where its previous sibling starts is moved before that sibling
        for(i1 = tmp_melody_list.getLength() - 1; i1 >= 0; i1--)
        {           
            element = (Element)tmp_melody_list.item(i1);  
            NodeList barlist = ((Element)element).getElementsByTagName("barline");
            if(barlist.getLength() == 0) 
                continue;

            for(j2 = 0; j2 < barlist.getLength(); j2++)
            {  
                bar = barlist.item(j2);
                if(selectCNode(bar, "repeat-forward", nullnode) == nullnode)
                    continue;
                
                Cur_End=((Element)bar).getAttribute("_d-end");
                Node tempnode = bar.getPreviousSibling(); 
                if(tempnode == null)
                    continue; 
                Pre_Start = ((Element)tempnode).getAttribute("_d-start");  
                if(!Cur_End.equals(Pre_Start))
                    continue;
                
                // Removing and reinserting the same barline keeps it in barlist, so j2 needs no
                // adjustment here.
                bar.getParentNode().removeChild(bar);
                tempnode.getParentNode().insertBefore(bar, tempnode);
            }                             
        }         
 
        // the next sibling of another barline is moved before it when it ends where the barline starts
        for( i1=0; i1<tmp_melody_list.getLength(); i1++)
        {
            element = (Element)tmp_melody_list.item(i1);
            NodeList barlist = ((Element)element).getElementsByTagName("barline");
            if(barlist.getLength() == 0) 
                continue;

            for(j2 = 0; j2 < barlist.getLength(); j2++)
            {
                bar = barlist.item(j2);
                if(selectCNode(bar, "repeat-forward", nullnode) != nullnode) 
                    continue;
                    
                Cur_Start = ((Element)bar).getAttribute("_d-start");
                Node tempnode = bar.getNextSibling(); 
                if(tempnode == null)
                    continue;

                Next_End = ((Element)tempnode).getAttribute("_d-end");  
                if(!Cur_Start.equals(Next_End))
                    continue;
                
                // The moved node is not a barline, so barlist and j2 are unaffected by this
                // reordering.
                tempnode.getParentNode().removeChild(tempnode);
                bar.getParentNode().insertBefore(tempnode, bar);
            }           
        }  
  
    }

    /**
     * This follows the same placement as alignToHand, with these differences. There is no early
     * return on empty input, and endings are kept in every melody. Leftover barlines, directions
     * and other elements are handled inside the loop for each melody rather than once for the last
     * one. Trace output goes to standard out.
     */
    private void alignToHandBUG(Node hand, Node tmp_elements)
    {  
        int i1=0, j1=0,j2=0,k1=0,nd=0;
        int Dstart=0, N_Dstart=0, max_Dstart=0;
        String ds = "", Cur_Start="", Cur_End="", Next_End="", Pre_Start="";
        String nds = "";
        String tab = "    ";
        
        Node n_melody=null, element, bar, n_elem;
        Element melody;  
        NodeList tmp_elemets_list=null;  

        Node nullnode = xmldoc.createElement("nullnode");
        NodeList list_in_melody;
        NodeList list_ele_in_beam_group;
        NodeList tmp_melody_list = ((Element)hand).getElementsByTagName("melody");

        Element part = (Element)hand.getParentNode();
        part.getAttribute("number");
        System.out.print("start");
        for(i1=0; i1<tmp_melody_list.getLength(); i1++)
        {
            n_melody = tmp_melody_list.item(i1);
            
            list_in_melody = n_melody.getChildNodes();    
            System.out.println(tab + "mmmmmmmmmmmmmmmm " + "(" + i1 + "," + tmp_melody_list.getLength() + ") num_ele_in_melody = " + list_in_melody.getLength());     
            max_Dstart = 0;
 
            if(tmp_elements.getNodeName().equals("tmp-barlines"))
            {
                Node elements = tmp_elements.cloneNode(true);
                // Each melody takes a fresh deep copy, so endings and all other barlines reach
                // every melody.
                tmp_elemets_list = elements.getChildNodes();  
            }
            else
            {
                tmp_elemets_list = tmp_elements.getChildNodes();  
            }
            for(j1 = 0; j1<list_in_melody.getLength(); j1++)
            {
                element = list_in_melody.item(j1);
                if(element.getNodeName().equals("#text") || element.getNodeName().equals("backup"))
                    continue;

                if(element.getNodeName().equals("beam-group"))
                {
                    list_ele_in_beam_group = element.getChildNodes();  
                    for(j2=0; j2<list_ele_in_beam_group.getLength(); j2++)
                    {
                        Node ele = list_ele_in_beam_group.item(j2);
                        if(ele.getNodeName().equals("#text") || ele.getNodeName().equals("duration") || ele.getNodeName().equals("backup"))
                            continue;

                        ds = ((Element)ele).getAttribute("_d-start");
                        Dstart = Integer.parseInt(ds);
                        for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
                        {
                            n_elem = tmp_elemets_list.item(k1);
                            ds = ((Element)n_elem).getAttribute("_d-start");
                            N_Dstart = Integer.parseInt(ds);
                            if(Dstart == N_Dstart)
                            {
                                max_Dstart = Dstart;
                                
                                //if tmp_ele is <barline>, clone it to melody.
                                if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines"))
                                {
                                    System.out.println("///////////// (j2,k1) = (" + j2 + "," + k1 + "), n_elem = " + n_elem.getNodeName());
                                    Node t_elem = n_elem.cloneNode(true); 
                                    element.insertBefore(t_elem, ele);
                                    j2++;
                                }
                                else
                                {
                                    n_elem.getParentNode().removeChild(n_elem);
                                    element.insertBefore(n_elem, ele);
                                    k1--; j2++;
                                }
                            }
                        }                                                          
                    }              
                }
                else
                {
                    ds = ((Element)element).getAttribute("_d-start");
                    System.out.println("##=x=x=## In alignToHand (" + i1 + "," + j1 + ")   src_element = " + element.getNodeName() + ", ds = " + ds + ", num_tmp_ele = " + tmp_elemets_list.getLength());

                    if(ds == null || ds.length() == 0)
                        continue;

                    Dstart = Integer.parseInt(ds);
                    for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
                    {
                        n_elem = tmp_elemets_list.item(k1);
                        ds = ((Element)n_elem).getAttribute("_d-start");
                        N_Dstart = Integer.parseInt(ds);
                        System.out.println("NodeName(i1=" + i1 + ",k1=" + k1 + ",j1=" + j1 + ") <" + Dstart + "," + N_Dstart + "> " +  hand.getNodeName() + " = " + n_elem.getNodeName() + ", num_melody = " + tmp_melody_list.getLength());
                        if(Dstart == N_Dstart)
                        {
                            max_Dstart = Dstart;
                            //if tmp_ele is <barline>, clone it to melody.
                            if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines"))
                            {
                                Node t_elem = n_elem.cloneNode(true);  
                                n_melody.insertBefore(t_elem, element); 
                                j1++; 
                            }
                            else
                            {
                                n_elem.getParentNode().removeChild(n_elem);
                                n_melody.insertBefore(n_elem, element);
                                k1--;   j1++;
                            }
                        }
                    }     
                }     
            }
            
            // Directions are counted per melody. Outside tmp-barlines, directions moved to an
            // earlier melody are gone from the shared list, so the count can differ between
            // melodies.
            int n_dir = 0;
            for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
            {
                n_elem = tmp_elemets_list.item(k1);
                if(n_elem == null)
                    continue;  
                if( n_elem.getNodeName() == null ||
                    n_elem.getNodeName().equals("#text") )
                    continue;
                if(n_elem.getNodeName().equals("direction"))
                {
                    ++ n_dir;
                }    
            }

            nd = 0;
            for(k1 = 0; k1<tmp_elemets_list.getLength(); k1++)
            {
                n_elem = tmp_elemets_list.item(k1);
                if(n_elem == null)
                    continue;  
                if( n_elem.getNodeName() == null ||
                    n_elem.getNodeName().equals("#text") )
                    continue;
                
                // Barlines are cloned rather than moved, so the same trailing barline is appended
                // to every melody whose last match lies before it.
                if(n_elem.getNodeName().equals("barline") && !tmp_elements.getNodeName().equals("tmp-barlines"))
                {
                    ds = ((Element)n_elem).getAttribute("_d-start");
                    N_Dstart = Integer.parseInt(ds);
                    if(N_Dstart > max_Dstart)
                    {
                        Node t_elem = n_elem.cloneNode(true);  
                        n_melody.appendChild(t_elem);  
                    }
                }
                else if(n_elem.getNodeName().equals("direction"))
                {
                    nds = n_elem.getFirstChild().getNodeValue();
                    // The direction is detached before the branch, so one that is not appended
                    // again is dropped, and k1-- applies in every case.
                    n_elem.getParentNode().removeChild(n_elem);
                    if(n_dir == 1 || parameter.rm_direction == 0)
                    {
                        n_melody.appendChild(n_elem);
                        ++ nd;
                        k1--;  
                    }
                    else
                    {
                        if(n_dir % 2 == 1)
                        {
                            if(nds.equals("stop") && nd == 0)
                            {
                                n_melody.appendChild(n_elem);
                                ++ nd;
                            }   
                            else if(parameter.rm_direction == 1 && (nds.equals("stop")) && nd == 0)
                                n_elem.getParentNode().removeChild(n_elem);
                        }
                        k1--; 
                    }
                }
                else
                {
                    // Outside tmp-barlines these are moved out of the shared list. They all go to
                    // the first melody that reaches this loop, and later melodies find none left.
                    n_elem.getParentNode().removeChild(n_elem);
                    n_melody.appendChild(n_elem);
                    k1--;  
                }
            }

        }
      
        for(k1 = 0; k1 < tmp_melody_list.getLength(); k1++)
        {
            melody = (Element)tmp_melody_list.item(k1);
            NodeList barlist = melody.getElementsByTagName("barline");
            if(barlist.getLength() == 0) 
                continue;

            for(j2 = 0; j2 < barlist.getLength(); j2++)
            {
                bar = barlist.item(j2);
                Node repeat = selectCNode(bar, "repeat-forward", nullnode);
                if(repeat != nullnode) // repeat-start
                {
                    if(k1 == 0)
                        continue;
                    // getElementsByTagName returns a live list; j2-- compensates for the removal
                    // so no barline is skipped.
                    bar.getParentNode().removeChild(bar);
                    j2--;
                }
                else
                {
                    if(k1 == (tmp_melody_list.getLength()-1))
                        continue;
                    bar.getParentNode().removeChild(bar);
                    j2--;
                }
            }
        }
        

        for(i1=tmp_melody_list.getLength() - 1; i1 >= 0; i1--)
        {           
            n_melody = tmp_melody_list.item(i1);
            NodeList barlist = ((Element)n_melody).getElementsByTagName("barline");
            if(barlist.getLength() == 0) 
                continue;

            for(j2 = 0; j2 < barlist.getLength(); j2++)
            {  
                bar = barlist.item(j2);
                Node repeat = selectCNode(bar, "repeat-forward", nullnode);
                if(repeat == nullnode)
                    continue;
                
                Cur_End=((Element)bar).getAttribute("_d-end");

                Node Pre_Node = bar.getPreviousSibling(); 
                if(Pre_Node == null)
                    continue; 
                Pre_Start = ((Element)Pre_Node).getAttribute("_d-start");  
                if(!Cur_End.equals(Pre_Start))
                    continue;
                
                // Forward repeats ending where the preceding node starts are moved in front of it,
                // the same rule as in alignToHand.
                bar.getParentNode().removeChild(bar);
                Pre_Node.getParentNode().insertBefore(bar, Pre_Node);
            }                             
        }   
      
        for(i1 = 0; i1<tmp_melody_list.getLength(); i1++)
        {
            n_melody = tmp_melody_list.item(i1);
            NodeList barlist = ((Element)n_melody).getElementsByTagName("barline");
            if(barlist.getLength() == 0) 
                continue;

            for(j2 = 0; j2 < barlist.getLength(); j2++)
            {
                bar = barlist.item(j2);
                Node repeat = selectCNode(bar, "repeat-forward", nullnode);
                if(repeat != nullnode) 
                    continue;
                    
                Cur_Start = ((Element)bar).getAttribute("_d-start");
                Node Next_Node = bar.getNextSibling(); 
                if(Next_Node == null)
                    continue;

                Next_End = ((Element)Next_Node).getAttribute("_d-end");  
                if(!Cur_Start.equals(Next_End))
                    continue;
                
                // bar and Next_Node share one parent, so removing through bar's parent detaches
                // the sibling before it is reinserted ahead of bar.
                bar.getParentNode().removeChild(Next_Node);
                bar.getParentNode().insertBefore(Next_Node, bar);
            }           
        } 
     
    }


	

	/**
	 * 機能：Chordタグ要素中のNoteタグ要素の並び順を変える．
	 * @param xmldoc XMLドキュメント
	 * @param para コマンドラインパラメータ
	 */
	private void arrangeNoteOrderInChord(Document xmldoc, exec_paramter para) {
		// This element is the not-found value handed to selectCNode and compared by identity.
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp< parts.getLength(); pp++){
		    
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");	

			for(int ii=0; ii< measure_list.getLength(); ii++){		// Measureの数だけループする．		    

				NodeList chord_list = ((Element)measure_list.item(ii)).getElementsByTagName("chord");
				
				int pitch = 0; 
				int n = 0;
				int i;
				for(i=0; i< chord_list.getLength(); i++){
					Node chord = chord_list.item(i);

					NodeList note_list = ((Element)chord).getElementsByTagName("note");

					Node PChord = chord.getParentNode();
					//chord_order パラメータで仕様を切り替える
					if(para.chord_order != 2 && 
							(para.chord_order != 0 || (!chord.getParentNode().getParentNode().getNodeName().equals("righthand") &&
									!chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand") &&
									!chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand" )))){
						// ピッチの低い順に並べ替える
						for(int i1=0; i1< (note_list.getLength()-1); i1++){			// Noteの数だけループする．
							Node note_i1 = note_list.item(i1);
							// Only notes directly under this chord take part. Notes in a nested
							// chord have this chord as grandparent, not PChord, and are left for
							// that chord's own pass.
							if(!note_i1.getParentNode().getParentNode().isSameNode(PChord))
								continue;
						    
							int min = getAverageNotePitch(note_i1); 
							int k1  = i1;
							for(int j1=i1+1; j1<note_list.getLength(); j1++){
								Node note_j1 = note_list.item(j1);
								if(!note_j1.getParentNode().getParentNode().isSameNode(PChord))
									continue;
								int aj1 = getAverageNotePitch(note_j1);
								if(aj1 < min){
									min = aj1;
									k1  = j1;
								}
							}

							// This swaps note i1 and note k1 through the live list. replaceChild
							// moves note i1 into k1's slot and returns note k1. item(i1) then
							// names the node that followed note i1, so insertBefore puts note k1
							// into the slot note i1 left. Repeating this for each i1 gives a
							// selection sort.
							Node old = chord.replaceChild(note_list.item(i1),note_list.item(k1));
							chord.insertBefore(old,note_list.item(i1));
						}
					}else{
						// ピッチの高い順に並べ替える
						for(int i1=0; i1< (note_list.getLength()-1); i1++){			// Noteの数だけループする．
						    Node note_i1 = note_list.item(i1);
						    if(!note_i1.getParentNode().getParentNode().isSameNode(PChord))
							    continue;
						    
						    // In this branch min holds the highest value found so far.
						    int min = getAverageNotePitch(note_i1); 
						    int k1  = i1;
						    for(int j1=i1+1; j1<note_list.getLength(); j1++){
							Node note_j1 = note_list.item(j1);
							if(!note_j1.getParentNode().getParentNode().isSameNode(PChord))
								continue;
							int aj1 = getAverageNotePitch(note_j1);
							if(aj1 > min){
							    min = aj1;
							    k1  = j1;
							}
						    }

						    Node old = chord.replaceChild(note_list.item(i1),note_list.item(k1));
						    chord.insertBefore(old,note_list.item(i1));
						}
					}
					
					//NoteにChordタグ内での順番を表すc-seq属性を付与する
					//Noteの数をchordにc-num属性に記録
					int num_note = note_list.getLength();					
					//grace-e対応
					boolean grace_e = chord.getParentNode().getNodeName().equals("grace-e");
					int i_num = 0;
					int g_num = 0;
					for(int i1=0; i1<num_note; i1++){
						Node note = note_list.item(i1);
						Node p_note = note.getParentNode(); //ノートの一つ上の階層
						//chordの直下にないノートは除外
						if(!p_note.getNodeName().equals("chord")){
							continue;
						}
						if(grace_e){//存在する場合
							((Element)note).setAttribute("c-seq", String.valueOf(g_num));
							g_num++;
						}else{
							//存在しない場合は、grace-eを除外
							if(!p_note.getParentNode().getNodeName().equals("grace-e")){
								((Element)note).setAttribute("c-seq", String.valueOf(i_num));
								i_num++;
							}
						}
					}
					
					if(grace_e){
						((Element)chord).setAttribute("c-num", String.valueOf(g_num));
					}else{	//grace-eを除外した数を入れる。
						((Element)chord).setAttribute("c-num", String.valueOf(i_num));
					}
				}
				//chord1つ目のみarticulationを適用
				for(i=0; i< chord_list.getLength(); i++){
					Node chord = chord_list.item(i);
					NodeList note_list = ((Element)chord).getElementsByTagName("note");
					
					// These are reset for each chord, so nothing carries over from the previous
					// chord.
					Node rmed_artic = null;
					Node rmed_time = null;
					Node rmed_tuplet = null;
					String seq = "";
					
					// 取り外したarticulationsを保持する配列
					NodeList artics = ((Element)chord).getElementsByTagName("articulations");
					Node artic_array[] = null;
					
					// The array stays null only when the chord has no articulations, and then the
					// store below is never reached. aa rises at most once per note that has
					// articulations, so it stays below the length.
					if(artics.getLength()!=0){
						artic_array =  new Node[artics.getLength()];
						for(int aa=0; aa < artic_array.length; aa++) artic_array[aa] = null;
						
					}
					
					int aa = 0;
					// Noteの数だけループする．
					for(int j=0; j< note_list.getLength(); j++){
						
						Node note = note_list.item(j);
						if(seq.equals("")){
							seq = ((Element)note).getAttribute("sequence");
						}
						Node artic = selectCNode(note, "articulations", nullnode);
						
						if(artic != nullnode){
							String trem  = ((Element)artic).getAttribute("tremolo-type");
							String harm =  ((Element)artic).getAttribute("harmonic-type");
							// tremolo-single is split off into its own articulations element that
							// stays on this note, and the rest is moved. When nothing but text,
							// dummy or tremolo-single is inside, the element is left in place.
							if(trem.equals("tremolo-single")){
								//中身の確認
								NodeList ele_s = artic.getChildNodes();
								int nn = 0; //子供の数
								for(int jj = 0 ; jj < ele_s.getLength(); jj++){
									String name = ele_s.item(jj).getNodeName();
									if(name.equals("#text")||name.equals("artticulation-dummy")||
											name.equals("tremolo-single")) continue;
									nn++;
								}
								if(nn==0){//子供が一人もいなければ
									//なにもしない
									rmed_artic=null;
								}else{
									Node tremolo = selectCNode(artic,"tremolo-single",nullnode);
									Node rm_tremolo =artic.removeChild(tremolo);
									Node artic_tremolo =  xmldoc.createElement("articulations");
									artic_tremolo.appendChild(rm_tremolo);
									((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
									artic.getParentNode().insertBefore(artic_tremolo, artic);//tremoloのみの属性値を持つものを作成
									//元々あったものの属性値を消去
									((Element)artic).removeAttribute("tremolo-type");
									rmed_artic = artic.getParentNode().removeChild(artic);
								}
							}else if(!harm.equals("artificial-harmonic")){
								rmed_artic = artic.getParentNode().removeChild(artic);
							}
						}
						
						// Each note loses its time-modification and tuplet. Only the last one
						// removed is put back, on the first note.
						Node time = selectCNode(note, "time-modification", nullnode);
						if(time != nullnode){
							rmed_time = time.getParentNode().removeChild(time);
						}
						
						Node tuplet = selectCNode(note, "tuplet", nullnode);
						if(tuplet != nullnode){
							rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
						}
					
						if((rmed_artic!=null && artic !=nullnode)){
							artic_array[aa] =  rmed_artic;
							aa++;
						}
					}
					
					//楽曲内でarticulationが使用されている場合
					if(rmed_artic != null){
						// After sorting, the first note is the lowest or highest pitch. It must
						// have a child, because moved nodes go before its first child.
						Node first_note = note_list.item(0);
						Node artic = selectCNode(first_note, "articulations", nullnode);
						
						if(artic == nullnode){
							//先頭のnoteにarticulationがなければ，そのまま先頭に挿入する
							Node first = first_note.getFirstChild();
							first.getParentNode().insertBefore(rmed_artic,first);
							artic = rmed_artic;
						}
						{
							//集めたarticulationの中身と属性を先頭のarticulationにまとめる
							for(aa=0; aa < artic_array.length; aa++){
								// A null entry marks the end of the filled part of the array.
								if(artic_array[aa]==null) break;
								if(artic_array[aa]==artic) continue;
								NodeList arti_dummys = ((Element)artic).getElementsByTagName("artticulation-dummy");
								if(arti_dummys.getLength() !=0 ){
									//一つのarticulation内において一つのdummyで十分
									arti_dummys.item(0).getParentNode().removeChild(arti_dummys.item(0));
								}
								
								NodeList ch_artic_s = artic_array[aa].getChildNodes();
								// appendChild moves the child out of the source and the list
								// shrinks, so jj steps back. A mark the target already holds is
								// left out, so each is kept once.
								for(int jj=0; jj<ch_artic_s.getLength(); jj++){
									if(((Element)artic).getElementsByTagName(ch_artic_s.item(jj).getNodeName()).getLength() != 0) continue;
									artic.appendChild(ch_artic_s.item(jj));
									jj--;
								}
								// Nonempty stc/harmonic/tremolo-type values are copied onto the
								// merged element. A later entry overwrites an earlier one.
								for(int at=0; at < artic_type.length; at++){
									String atype  = ((Element)artic_array[aa]).getAttribute(artic_type[at]);
									if(!atype.equals("")){
										((Element)artic).setAttribute(artic_type[at],atype);	
									}
								}
							}
						}
					}
					
					if(rmed_time != null){
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_time,first);
					}
					
					if(rmed_tuplet != null){
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_tuplet,first);
					}
					
					// 運弓記号(up-bow/down-bow)を先頭のNoteへ移す
					for(int b =0; b < bows_type.length; b++){
						NodeList bows = ((Element) chord).getElementsByTagName(bows_type[b]);
						if(bows.getLength()>0){ 
							//音符リスト取得 
							NodeList notes = ((Element)chord).getElementsByTagName("note");
							Node bow      = bows.item(0); 
							Node note_1st = notes.item(0); 
							Node note_bow = bow.getParentNode().getParentNode(); 
							
							//先頭のnote以外が運弓記号を持っている場合
							if(!note_bow.isSameNode(note_1st)){ 
								//bowsの一つ上の階層＝technical
								Node tech = bow.getParentNode();
								
								// CountElement ignores text nodes. When the bow is the only
								// element, the whole technical element moves.
								if(CountElement(tech)==1){
									// technical内に要素がbowsしかない
									//先頭のNoteにtechnical要素ごと移動する。
									tech.getParentNode().removeChild(tech);
									note_1st.appendChild(tech);
								}else{
									//technical要素を作ってbowsだけ移設する 
									Node tech_1st = xmldoc.createElement("technical"); 
									note_1st.appendChild(tech_1st); 
									bow.getParentNode().removeChild(bow); 
									tech_1st.appendChild(bow);
								}
								// This leaves the bows_type loop, so at most one bow moves per
								// chord, and up-bow is checked first.
								break;
							} 
						} 
					}
					
				}	//Artic値の移動ここまで	
			}
		}
	}
	//移動方向の種類
	private String[] bows_type = {"up-bow","down-bow"};
	
	/**
	 * Counts child nodes that are not text. Comments and other non-text nodes are counted.
	 */
	private int CountElement(Node tech) {
		NodeList els = tech.getChildNodes();
		int num=0;
		for(int i=0; i<els.getLength(); i++){
		    if(els.item(i).getNodeName().equals("#text"))
		    	continue;
		    num++;
		}
		return num;
	}
	//articulation の属性値の種類	
	private String[] artic_type = {"stc-type","harmonic-type","tremolo-type"};

	/**
	 * Same note sort as arrangeNoteOrderInChord. Here c-seq and c-num count every descendant note,
	 * nested chords included. Articulations are moved with no artificial-harmonic exception and no
	 * attribute merge.
	 */
	private void arrangeNoteOrderInChord_org(Document xmldoc, exec_paramter para) {
		Node nullnode = xmldoc.createElement("nullnode");

		NodeList parts = xmldoc.getElementsByTagName("part");

		for(int pp=0; pp< parts.getLength(); pp++){
		    
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");	

			for(int ii=0; ii< measure_list.getLength(); ii++){		// Measureの数だけループする．		    

				NodeList chord_list = ((Element)measure_list.item(ii)).getElementsByTagName("chord");
				
				int pitch = 0; 
				int n = 0;
				int i;
				for(i=0; i< chord_list.getLength(); i++){
					Node chord = chord_list.item(i);

					NodeList note_list = ((Element)chord).getElementsByTagName("note");

					Node PChord = chord.getParentNode();
					//chord_order パラメータで仕様を切り替える
					if(para.chord_order != 2 && 
							(para.chord_order != 0 || (!chord.getParentNode().getParentNode().getNodeName().equals("righthand") &&
									!chord.getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand") &&
									!chord.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("righthand" )))){
						// ピッチの低い順に並べ替える
						for(int i1=0; i1< (note_list.getLength()-1); i1++){			// Noteの数だけループする．
							Node note_i1 = note_list.item(i1);
							if(!note_i1.getParentNode().getParentNode().isSameNode(PChord))
								continue;
						    
							int min = getAverageNotePitch(note_i1); 
							int k1  = i1;
							for(int j1=i1+1; j1<note_list.getLength(); j1++){
								Node note_j1 = note_list.item(j1);
								if(!note_j1.getParentNode().getParentNode().isSameNode(PChord))
									continue;
								int aj1 = getAverageNotePitch(note_j1);
								if(aj1 < min){
									min = aj1;
									k1  = j1;
								}
							}

							Node old = chord.replaceChild(note_list.item(i1),note_list.item(k1));
							chord.insertBefore(old,note_list.item(i1));
						}
					}else{
						// ピッチの高い順に並べ替える
						for(int i1=0; i1< (note_list.getLength()-1); i1++){			// Noteの数だけループする．
						    Node note_i1 = note_list.item(i1);
						    if(!note_i1.getParentNode().getParentNode().isSameNode(PChord))
							    continue;
						    
						    int min = getAverageNotePitch(note_i1); 
						    int k1  = i1;
						    for(int j1=i1+1; j1<note_list.getLength(); j1++){
							Node note_j1 = note_list.item(j1);
							if(!note_j1.getParentNode().getParentNode().isSameNode(PChord))
								continue;
							int aj1 = getAverageNotePitch(note_j1);
							if(aj1 > min){
							    min = aj1;
							    k1  = j1;
							}
						    }

						    Node old = chord.replaceChild(note_list.item(i1),note_list.item(k1));
						    chord.insertBefore(old,note_list.item(i1));
						}
					}
					
					//NoteにChordタグ内での順番を表すc-seq属性を付与する
					//Noteの数をchordにc-num属性に記録
					int num_note = note_list.getLength();
					for(int i1=0; i1<num_note; i1++){
						Node note = note_list.item(i1);
						((Element)note).setAttribute("c-seq", String.valueOf(i1));
						((Element)chord).setAttribute("c-num", String.valueOf(num_note));
					}
				}
				//chord1つ目のみarticulationを適用
				for(i=0; i< chord_list.getLength(); i++){
					Node chord = chord_list.item(i);

					NodeList note_list = ((Element)chord).getElementsByTagName("note");

					Node rmed_artic = null;
					Node rmed_time = null;
					Node rmed_tuplet = null;
					String seq = "";
					for(int j=0; j< note_list.getLength(); j++){
						Node note = note_list.item(j);
						if(seq.equals("")){
							seq = ((Element)note).getAttribute("sequence");
						}
						Node artic = selectCNode(note, "articulations", nullnode);
						if(artic != nullnode){
							String trem  = ((Element)artic).getAttribute("tremolo-type");
							if(trem.equals("tremolo-single")){
								//中身の確認
								NodeList ele_s = artic.getChildNodes();
								int nn = 0; //子供の数
								for(int jj = 0 ; jj < ele_s.getLength(); jj++){
									String name = ele_s.item(jj).getNodeName();
									if(name.equals("#text")||name.equals("artticulation-dummy")||
											name.equals("tremolo-single")) continue;
									nn++;
								}
								if(nn==0){//子供が一人もいなければ
									//なにもしない
									rmed_artic=null;
								}else{
									Node tremolo = selectCNode(artic,"tremolo-single",nullnode);
									Node rm_tremolo =artic.removeChild(tremolo);
									Node artic_tremolo =  xmldoc.createElement("articulations");
									artic_tremolo.appendChild(rm_tremolo);
									((Element)artic_tremolo).setAttribute("tremolo-type","tremolo-single");
									artic.getParentNode().insertBefore(artic_tremolo, artic);//tremoloのみの属性値を持つものを作成
									//元々あったものの属性値を消去
									((Element)artic).removeAttribute("tremolo-type");
									rmed_artic = artic.getParentNode().removeChild(artic);
								}
							}else{
								rmed_artic = artic.getParentNode().removeChild(artic);
							}
						}
						
						Node time = selectCNode(note, "time-modification", nullnode);
						if(time != nullnode){
							rmed_time = time.getParentNode().removeChild(time);
						}
						
						Node tuplet = selectCNode(note, "tuplet", nullnode);
						if(tuplet != nullnode){
							rmed_tuplet = tuplet.getParentNode().removeChild(tuplet);
						}
					}
					
					//楽曲内でarticulationが使用されている場合
					if(rmed_artic != null){
						Node first_note = note_list.item(0);
						Node artic = selectCNode(first_note, "articulations", nullnode);
						
						if(artic == nullnode){
							//先頭のnoteにarticulationがなければ，そのまま先頭に挿入する
							Node first = first_note.getFirstChild();
							first.getParentNode().insertBefore(rmed_artic,first);
						}else{
							NodeList ch_artic_s = rmed_artic.getChildNodes();
							// appendChildで移動すると子リストが詰まるので，常に先頭を移す
							while(ch_artic_s.getLength() > 0){
								artic.appendChild(ch_artic_s.item(0));
							}
						}
					}
					
					if(rmed_time != null){
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_time,first);
					}
					
					if(rmed_tuplet != null){
						Node first = note_list.item(0).getFirstChild();
						first.getParentNode().insertBefore(rmed_tuplet,first);
					}
				}
			}
		}
	}
	
	/**
	 * Moves into dest_node, one per call, the beamed note or chord whose _d-start equals j, whose
	 * beam is not "begin" and whose stem matches P_stem. It recurses from that note's _d-end until
	 * j reaches dur or no match is found. Returns how many were moved.
	 */
	private int restructNodesAndChordsWithBeam(Node dest_node, NodeList source_list, int j, int dur, int flag, int div, String P_stem ){
	    Node nullnode = xmldoc.createElement("nullnode");
	    boolean in_beam = false;
	    int max_pitch = 0, min_pitch = 9999, nearest_dur = 9999;
        
		if(j == dur){
			return 0;
		}
	    if(source_list.getLength() == 0)
		return 0;
	    int Dstart = 0, Dend = 0;
	    int min_dur = 9999;
       	Node note = null;

	    // The first type under dest_node is the reference value that net_group compares against.
	    NodeList typeL = ((Element)dest_node).getElementsByTagName("type");
	    if(typeL.getLength()==0){
			return 0;
	    }
	    Node pre_beam = typeL.item(0);
	    String pre_type = pre_beam.getFirstChild().getNodeValue();
	    int i;
	    // The search restarts from 0 on every call, so removing the moved node from source_list
	    // does not skip candidates.
	    for(i=0; i< source_list.getLength(); i++){
		note = source_list.item(i);

		if(!note.getNodeName().equals("note") && !note.getNodeName().equals("chord"))
		    continue;

		NodeList beamL = ((Element)note).getElementsByTagName("beam");

		if(beamL.getLength() == 0){
				continue;
		}

		Node beam = beamL.item(0);

		NodeList stemL = ((Element)note).getElementsByTagName("stem");
		if(stemL.getLength()==0)			
			continue;
		if(!P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
			continue;
		
		if(beam != nullnode){
		    String beam_order = beam.getFirstChild().getNodeValue();
		    if(!beam_order.equals("begin")){
			// _d-start must parse as an integer here, or parseInt throws.
			Dstart = Integer.parseInt(((Element)note).getAttribute("_d-start"));
			if(Dstart == j)
			    break;
		    }
		}
	    }

	    if(i == source_list.getLength())
		return 0;

	    NodeList c_types = ((Element)note).getElementsByTagName("type");		  
	    boolean net_group = true; 
            String cur_type = null;

	    if(c_types.getLength()==0)
		net_group = false;
	    else{
		Node c_type = c_types.item(0);
		cur_type = c_type.getFirstChild().getNodeValue();
		if(!cur_type.equals(pre_type))
		    net_group = false;
	    }

	    Dend = Integer.parseInt(((Element)note).getAttribute("_d-end"));

            note.getParentNode().removeChild(note);
            dest_node.appendChild(note);
	    ((Element)dest_node).setAttribute("_d-end", Integer.toString(Dend));

        	// div must be nonzero. Example: dur=8, div=4, j=4 passes both tests, so flag -2
        	// becomes 0.
        	if((dur/div)*div == dur  && (j % div)== 0 && flag==-2)
	    	    flag = 0;

		//同じtypeが続くnoteにnote-group属性を付ける
		if(parameter.BeamGroup!=0 && (parameter.BeamGroup==2 || j%div!=0) && flag==0){
			selectCNode(note, "type", nullnode);
			String s_type = cur_type;
			// net_group is false whenever cur_type is null, so the short-circuit keeps equals from
			// being called on null.
			if(net_group&&!s_type.equals("eighth")&&!s_type.equals("quarter")&& !s_type.equals("half")){
				((Element)note).setAttribute("note-group", "true");
			}
		}

		// Recursion depth equals the number of chained notes. The +1 counts the move made in this
		// call.
		return restructNodesAndChordsWithBeam(dest_node, source_list, Dend, dur, flag, div, P_stem) +1;
    }



	/**
	 * Moves the tuplet notes that continue from time j into dest_node, one per call, following
	 * each moved note's _d-end as the next j. It stops at dur, when no match is found, at a note
	 * whose tuplet type is "start", or after moving a "stop" note. The result counts the moved
	 * notes not marked "stop"; for example, two middle notes followed by a stop note give 2.
	 */
	private int restructNodesWithTupletRevised(Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem) {
		// nullnode is only a not-found marker that selectCNode results are compared against; it is
		// never attached.
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0;
		int min_pitch = 9999;
		int nearest_dur = 9999;
		if (j == dur) {
			return 0;
		}
		if (source_list.getLength() == 0) {
			return 0;
		}
		int Dstart = 0;
		int Dend = 0;
		int min_dur = 9999;
		Node note = null;
		Node notation = null;
		Node tuplet = null;
		Node time = null;
		int i;

		// First pass: a note or chord qualifies only if it has a time-modification and its stem
		// text equals P_stem.
		for (i = 0; i < source_list.getLength(); i++) {
			note = source_list.item(i);

			if (note.getNodeName().equals("note")) {
				time = selectCNode(note, "time-modification", nullnode);
				if (time == nullnode)
					continue;
				tuplet = selectCNode(note, "tuplet", nullnode);

				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));

				NodeList stemL = ((Element) note).getElementsByTagName("stem");
				if (stemL.getLength() == 0 || !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
					continue;
				if (Dstart == j)
					break;
			}

			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k1;
				for (k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
					Node note_in_chord = notelist_in_chord.item(k1);
					time = selectCNode(note_in_chord, "time-modification", nullnode);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					NodeList stemL = ((Element) note_in_chord).getElementsByTagName("stem");
					if (stemL.getLength() != 0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()) && time != nullnode)
						break;
				}
				// A chord qualifies when any of its notes matches, but its start time is read from
				// the chord element itself.
				if (k1 != notelist_in_chord.getLength()) {
					Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
					if (Dstart == j)
						break;
				}
			}
		}
		// Second pass, used only when the first finds nothing: the same search without the stem
		// condition.
		if (i == source_list.getLength()) {
			for (i = 0; i < source_list.getLength(); i++) {
				note = source_list.item(i);

				if (note.getNodeName().equals("note")) {
					time = selectCNode(note, "time-modification", nullnode);
					if (time == nullnode)
						continue;
					tuplet = selectCNode(note, "tuplet", nullnode);
					Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
					if (Dstart == j)
						break;
				}

				if (note.getNodeName().equals("chord")) {
					NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
					int k1;
					for (k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
						Node note_in_chord = notelist_in_chord.item(k1);
						time = selectCNode(note_in_chord, "time-modification", nullnode);
						tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
						if (time != nullnode)
							break;
					}
					if (k1 != notelist_in_chord.getLength()) {
						Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
						if (Dstart == j)
							break;
					}
				}
			}

		}
		if (i == source_list.getLength())
			return 0;

		String tuplet_order = "";
		// A matched note without a tuplet child leaves tuplet_order empty, so the chain goes on
		// past it.
		if (tuplet != nullnode) {
			tuplet_order = ((Element) tuplet).getAttribute("type");
		}
		// A note that opens a tuplet at j is left in place and ends the chain.
		if (tuplet_order.equals("start"))
			return 0;

		Dend = Integer.parseInt(((Element) note).getAttribute("_d-end"));

		// With beam grouping on and flag 0, notes whose type is present and is not eighth, quarter
		// or half are marked note-group.
		if (parameter.BeamGroup != 0) {
			if (flag == 0) {
				Node n_type = selectCNode(note, "type", nullnode);
				String s_type = null;
				if (n_type != nullnode)
					s_type = n_type.getFirstChild().getNodeValue();
				if (s_type != null && !(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half"))) {
					((Element) note).setAttribute("note-group", "true");
				}
			}
		}

		note.getParentNode().removeChild(note);

		dest_node.appendChild(note);

		((Element) dest_node).setAttribute("_d-end", Integer.toString(Dend));
		if (tuplet_order.equals("stop")) {
			return 0;
		}
		return 1 + restructNodesWithTupletRevised(dest_node, source_list, Dend, dur, flag, P_stem);

	}

	/**
	 * Unlike the Revised variant, this one matches on tuplet rather than time-modification and
	 * strips tuplet and time-modification from the moved node. It continues through
	 * restructNodesWithTupletRevised, so only the first node moved here is stripped.
	 */
	private int restructNodesWithTupletRevisedOrg(Node dest_node, NodeList source_list, int j, int dur, int flag, String P_stem) {
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0;
		int min_pitch = 9999;
		int nearest_dur = 9999;
		if (j == dur) {
			return 0;
		}
		if (source_list.getLength() == 0) {
			return 0;
		}
		int Dstart = 0;
		int Dend = 0;
		int min_dur = 9999;
		Node note = null;
		Node notation = null;
		Node tuplet = null;
		int i;

		for (i = 0; i < source_list.getLength(); i++) {
			note = source_list.item(i);

			if (note.getNodeName().equals("note")) {
				tuplet = selectCNode(note, "tuplet", nullnode);
				if (tuplet == nullnode)
					continue;
				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));

				NodeList stemL = ((Element) note).getElementsByTagName("stem");
				if (stemL.getLength() == 0 || !P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()))
					continue;
				if (Dstart == j)
					break;
			}

			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k1;
				for (k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
					Node note_in_chord = notelist_in_chord.item(k1);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					NodeList stemL = ((Element) note_in_chord).getElementsByTagName("stem");
					if (stemL.getLength() != 0 && P_stem.equals(stemL.item(0).getFirstChild().getNodeValue()) && tuplet != nullnode)
						break;
				}
				if (k1 != notelist_in_chord.getLength()) {
					Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
					if (Dstart == j)
						break;
				}
			}
		}
		if (i == source_list.getLength())
			return 0;
		String tuplet_order = ((Element) tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element) note).getAttribute("_d-end"));

		if (note.getNodeName().equals("note")) {
			note.removeChild(tuplet);
			Node time = selectCNode(note, "time-modification", nullnode);
			note.removeChild(time);

		}

		if (note.getNodeName().equals("chord")) {
			NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
			for (int k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
				Node note_in_chord = notelist_in_chord.item(k1);
				Node t_tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
				if (t_tuplet != nullnode)
					note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord, "time-modification", nullnode);
				if (time != nullnode)
					note_in_chord.removeChild(time);
			}
		}

		if (parameter.BeamGroup != 0) {
			if (flag == 0) {
				Node n_type = selectCNode(note, "type", nullnode);
				String s_type = null;
				if (n_type != nullnode)
					s_type = n_type.getFirstChild().getNodeValue();
				if (s_type != null && !(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half"))) {
					((Element) note).setAttribute("note-group", "true");
				}
			}
		}

		note.getParentNode().removeChild(note);

		dest_node.appendChild(note);
		((Element) dest_node).setAttribute("_d-end", Integer.toString(Dend));

		if (tuplet_order.equals("stop")) {
			return 0;
		}
		return 1 + restructNodesWithTupletRevised(dest_node, source_list, Dend, dur, flag, P_stem);

	}

	/**
	 * Variant without the stem condition. Every node moved here loses its tuplet and
	 * time-modification children.
	 */
	private int restructNodesWithTuplet(Node dest_node, NodeList source_list, int j, int dur, int flag) {
		Node nullnode = xmldoc.createElement("nullnode");
		boolean in_beam = false;
		int max_pitch = 0;
		int min_pitch = 9999;
		int nearest_dur = 9999;
		if (j == dur) {
			return 0;
		}
		if (source_list.getLength() == 0) {
			return 0;
		}
		int Dstart = 0;
		int Dend = 0;
		int min_dur = 9999;
		Node note = null;
		Node notation = null;
		Node tuplet = null;
		int i;

		for (i = 0; i < source_list.getLength(); i++) {
			note = source_list.item(i);

			if (note.getNodeName().equals("note")) {
				tuplet = selectCNode(note, "tuplet", nullnode);
				if (tuplet == nullnode)
					continue;
				Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
				if (Dstart == j)
					break;
			}

			if (note.getNodeName().equals("chord")) {
				NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
				int k1;
				for (k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
					Node note_in_chord = notelist_in_chord.item(k1);
					tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
					if (tuplet != nullnode)
						break;
				}
				if (k1 != notelist_in_chord.getLength()) {
					Dstart = Integer.parseInt(((Element) note).getAttribute("_d-start"));
					if (Dstart == j)
						break;
				}
			}
		}
		if (i == source_list.getLength())
			return 0;
		String tuplet_order = ((Element) tuplet).getAttribute("type");
		Dend = Integer.parseInt(((Element) note).getAttribute("_d-end"));

		if (note.getNodeName().equals("note")) {
			note.removeChild(tuplet);
			Node time = selectCNode(note, "time-modification", nullnode);
			note.removeChild(time);

		}

		if (note.getNodeName().equals("chord")) {
			NodeList notelist_in_chord = ((Element) note).getElementsByTagName("note");
			for (int k1 = 0; k1 < notelist_in_chord.getLength(); k1++) {
				Node note_in_chord = notelist_in_chord.item(k1);
				Node t_tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
				if (t_tuplet != nullnode)
					note_in_chord.removeChild(t_tuplet);
				Node time = selectCNode(note_in_chord, "time-modification", nullnode);
				if (time != nullnode)
					note_in_chord.removeChild(time);
			}
		}

		if (parameter.BeamGroup != 0) {
			if (flag == 0) {
				Node n_type = selectCNode(note, "type", nullnode);
				String s_type = null;
				if (n_type != nullnode)
					s_type = n_type.getFirstChild().getNodeValue();
				if (s_type != null && !(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half"))) {
					((Element) note).setAttribute("note-group", "true");
				}
			}
		}

		note.getParentNode().removeChild(note);

		dest_node.appendChild(note);
		((Element) dest_node).setAttribute("_d-end", Integer.toString(Dend));

		if (tuplet_order.equals("stop")) {
			return 0;
		}
		return 1 + restructNodesWithTuplet(dest_node, source_list, Dend, dur, flag);

	}

	/**
	 * getElementsByTagName searches all descendants, so notes inside chords are counted too. Rests
	 * are not counted.
	 */
	private int find8thNote(Node melody) {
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
					if (type.equals("eighth"))
						num++;
				}
			}
		}
		return num;
	}

	/**
	 * Orders the children of melody by _d-start, breaking ties by the sequence attribute.
	 */
	private void sortNotesByDuration(Node melody) {
		NodeList note_list = melody.getChildNodes();
		// The child list is live, so after each removal i1 steps back to revisit the node that
		// shifted into this slot.
		for (int i1 = 0; i1 < note_list.getLength(); i1++) {
			Node n_min = note_list.item(i1);
			if (n_min.getNodeName().equals("#text")) {
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
			if (n_min.getNodeName().equals("backup")) {
				n_min.getParentNode().removeChild(n_min);
				i1--;
			}
		}
		for (int i1 = 0; i1 < note_list.getLength() - 1; i1++) {
			Node n_min = note_list.item(i1);
			String min_s = ((Element) n_min).getAttribute("_d-start");
			if (min_s == null || min_s.length() == 0)
				continue;
			int min = Integer.parseInt(min_s);
			int seq;
			// A missing or non-numeric sequence ("" from getAttribute) counts as 0.
			try {
				seq = Integer.parseInt(((Element) n_min).getAttribute("sequence"));
			} catch (NumberFormatException e) {
				seq = 0;
			}
			// Combined sort key: _d-start 3 with sequence 2 gives 30002, which sorts before
			// _d-start 4 with sequence 0 (40000). This assumes sequence stays below 10000.
			min = min * 10000 + seq;
			int k1 = i1;

			for (int j1 = i1 + 1; j1 < note_list.getLength(); j1++) {
				Node n_aj1 = note_list.item(j1);
				String aj1_s = ((Element) n_aj1).getAttribute("_d-start");
				if (aj1_s == null || aj1_s.length() == 0)
					continue;
				int aj1 = Integer.parseInt(aj1_s);
				try {
					seq = Integer.parseInt(((Element) n_aj1).getAttribute("sequence"));
				} catch (NumberFormatException e) {
					seq = 0;
				}
				aj1 = aj1 * 10000 + seq;
				if (aj1 < min) {
					min = aj1;
					k1 = j1;
				}
			}
			// These two calls swap the nodes at i1 and k1. replaceChild puts the i1 node into k1's
			// slot and returns the minimum node, and insertBefore then places the minimum at i1.
			// item(i1) is re-read on the live list between the calls.
			if (k1 != i1) {
				Node old = melody.replaceChild(note_list.item(i1), note_list.item(k1));
				melody.insertBefore(old, note_list.item(i1));
			}

		}

	}


	// groups the notes and chords of each melody into beam groups
	public void BeamGroupingOfNotesAndChords(Document xmldoc)
	{
		// Detached sentinel passed to selectCNode as the not-found value and compared by identity.
		// getAttribute on it yields an empty string, so chord tuplet checks without a tuplet never
		// match "start".
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0;	 pp < parts.getLength(); pp++)
		{
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
			// Defaults stand for 4/4 and are replaced only when a measure carries these elements;
			// values carry over to later measures of the same part.
			int div = 1;
			int beat_type = 4;
			int div_beat = 1;
			int beats = 4;
			for(int m = 0; m < measure_list.getLength(); m++)
			{
				Node measure = measure_list.item(m);
				NodeList melody_list = ((Element)measure).getElementsByTagName("melody");
				NodeList div_list = ((Element)measure).getElementsByTagName("divisions");
				if(div_list != null && div_list.getLength() != 0)
				{
					Node fdiv = div_list.item(0).getFirstChild();
					div = Integer.parseInt(fdiv.getNodeValue());
				}
				NodeList beat_t_list = ((Element)measure).getElementsByTagName("beat-type");
				if(div_list != null && beat_t_list.getLength() != 0)
				{
					Element beat_t_ele = (Element)beat_t_list.item(0);
					beat_type = Integer.parseInt(beat_t_ele.getAttribute("number"));
				}
				NodeList beats_list = ((Element)measure).getElementsByTagName("beats");
				if(div_list != null && beat_t_list.getLength() != 0)
				{
					Element beats_ele = (Element)beats_list.item(0);
					beats = Integer.parseInt(beats_ele.getAttribute("number"));
				}
				// Divisions per beat: with div=4, 3/4 gives 4*4/4=4. Compound meters other than 3
				// beats (6/8, 9/8, 12/8) use a dotted beat, so with div=4, 6/8 gives 2*3=6.
				div_beat = div * 4 / beat_type;
				if(beats % 3 == 0 && beats != 3)
				{
					div_beat = 3 * div_beat;
				}
				Node measure_duration = selectCNode(measure, "measure_duration", nullnode);
				int dur = Integer.parseInt(((Element)measure_duration).getAttribute("_dur"));
				int i;
				for(i = 0; i < melody_list.getLength(); i++)
				{
					Node melody = melody_list.item(i);
					int ThereIs8thNote_in_measure = find8thNote(melody);
					// Never attached; holds new groups until they are moved into the melody.
					Node tmp_melody = xmldoc.createElement("melody");

					NodeList list_notes_in_measure;
					Node tuplet;
					list_notes_in_measure = melody.getChildNodes();
					int j;
					// Tuplet pass, up to NumBeam groups. Each group starts at the first note or
					// chord whose tuplet type is "start".
					for(j = 0; j < parameter.NumBeam; j++)
					{
						Node note_in_measure = null;
						tuplet = null;
						String tuplet_order;
						String P_stem = "";
						int kk;
						for(kk = 0; kk < list_notes_in_measure.getLength(); kk++)
						{
							note_in_measure = list_notes_in_measure.item(kk);
							if(note_in_measure.getNodeName().equals("note"))
							{
								tuplet = selectCNode(note_in_measure, "tuplet", nullnode);
								if(tuplet != nullnode)
								{
									tuplet_order = ((Element)tuplet).getAttribute("type");
									Node stem = selectCNode(note_in_measure, "stem", nullnode);
									if(stem != nullnode)
									{
										P_stem = stem.getFirstChild().getNodeValue();
									}
									if(tuplet_order.equals("start"))
									{
										break;
									}
								}
							}
							if(note_in_measure.getNodeName().equals("chord"))
							{
								NodeList notelist_in_chord = ((Element)note_in_measure).getElementsByTagName("note");
								for(int k1 = 0; k1 < notelist_in_chord.getLength(); k1++)
								{
									Node note_in_chord = notelist_in_chord.item(k1);
									tuplet = selectCNode(note_in_chord, "tuplet", nullnode);
									Node stem = selectCNode(note_in_chord, "stem", nullnode);
									if(stem != nullnode)
									{
										P_stem = stem.getFirstChild().getNodeValue();
									}
									if(tuplet != nullnode)
									{
										break;
									}
								}
								tuplet_order = ((Element)tuplet).getAttribute("type");
								if(tuplet_order.equals("start"))
								{
									break;
								}
							}
						}
						if(kk == list_notes_in_measure.getLength()) // end
						{
							break;
						}
						Node t_modif = null;
						String tuplet_type = "unknown";
						if(tuplet != null)
						{
							t_modif = selectCNode(tuplet.getParentNode(), "time-modification", nullnode);
						}
						if(t_modif != nullnode)
						{
							tuplet_type = t_modif.getFirstChild().getNodeValue();
						}

						Node beam_group = xmldoc.createElement("beam-group");
						int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-start"));
						int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-end"));

						((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element)beam_group).setAttribute("_d-start", Integer.toString(Dstart));
						((Element)beam_group).setAttribute("_d-end", Integer.toString(Dend));
						((Element)beam_group).setAttribute("tuplet", tuplet_type);

						tmp_melody.appendChild(beam_group);
						// list_notes_in_measure is a live child list, so moving the start node out
						// shrinks it and the next pass finds the next start.
						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);

						restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur,ThereIs8thNote_in_measure, P_stem);
					}

					int b38_div_beat;
					boolean previous_note_is_rest;
					Node note_in_measure;
					boolean flag_inachord_16;
					flag_inachord_16 = true;
					// In 3/8 with a 16th as the first typed note, the beat is tripled, so the
					// whole measure (6 with div=4) becomes one group.
					if(beat_type == 8 && beats == 3)
					{
						NodeList type = ((Element)melody).getElementsByTagName("type");
						if(type.getLength() != 0)
						{
							Node ftype = type.item(0).getFirstChild();
							if(ftype.getNodeValue().equals("16th"))
							{
								div_beat = 3 * div_beat;//16th notes in 3/8 triple sixteenth grouping
							}
							// With six typed notes, more than one rest, or a single rest not on
							// the first note, forces flag 2.
							if(type.getLength() == 6)
							{
								NodeList rest = ((Element)melody).getElementsByTagName("rest");
								if(rest.getLength() > 1)
								{
									flag_inachord_16 = false;
								}
								if(rest.getLength() == 1)
								{
									if(selectCNode(ftype.getParentNode(), "rest", null) == null)
									{
										flag_inachord_16 = false;
									}
								}
							}
						}
					}
					// Kept after the 3/8 adjustment; used for boundary tests and the two-thirds
					// span rule.
					b38_div_beat = div_beat;
					// Beam pass: a group starts at a non-grace note whose beam is not "end" and
					// that has a stem. Rests seen while searching set previous_note_is_rest.
					for(j = 0; j < parameter.NumBeam; j++)
					{
						note_in_measure = null;
						previous_note_is_rest = false;
						String P_stem = "";
						int kk;
						for(kk = 0; kk < list_notes_in_measure.getLength(); kk++)
						{
							note_in_measure = list_notes_in_measure.item(kk);
							if(note_in_measure.getNodeName().equals("note"))
							{
								if( selectCNode(note_in_measure, "rest", nullnode) != nullnode)
								{
									previous_note_is_rest = true;
								}
								Node beam = selectCNode(note_in_measure, "beam", nullnode);
								if(beam != nullnode && selectCNode(note_in_measure, "grace", nullnode) == nullnode)
								{
									String beam_order = beam.getFirstChild().getNodeValue();
									if(!beam_order.equals("end"))
									{
										Node stem = selectCNode(note_in_measure, "stem", nullnode);
										if(stem != nullnode)
										{
											P_stem = stem.getFirstChild().getNodeValue();
											break;
										}
									}
								}
							}
							if(note_in_measure.getNodeName().equals("chord"))
							{
								boolean ret = false;
								NodeList notes_in_chord = ((Element)note_in_measure).getElementsByTagName("note");
								Node note;
								for(int k1 = 0; k1 < notes_in_chord.getLength(); k1++)
								{
									note = notes_in_chord.item(k1);
									Node beam = selectCNode(note, "beam", nullnode);
									if(beam != nullnode && selectCNode(note_in_measure, "grace", nullnode) == nullnode)
									{
										String beam_order = beam.getFirstChild().getNodeValue();
										if(!beam_order.equals("end"))
										{
											Node stem = selectCNode(note, "stem", nullnode);
											if(stem != nullnode)
											{
												P_stem = stem.getFirstChild().getNodeValue();
												ret = true;
												break;
											}
										}
									}
								}
								if(ret)
								{
									break;
								}
							}
						}
						if(kk == list_notes_in_measure.getLength())// not exist
						{
							break;
						}
						Node beam_group = xmldoc.createElement("beam-group");
						String S_Dstart = ((Element)note_in_measure).getAttribute("_d-start");
						// A start node without _d-start ends grouping for this melody.
						if(S_Dstart == null || S_Dstart.length() == 0)
						{
							break;
						}
						int Dstart = Integer.parseInt(S_Dstart);
						int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-end"));
						((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
						((Element)beam_group).setAttribute("_d-start", Integer.toString(Dstart));
						((Element)beam_group).setAttribute("tuplet", "none");
						tmp_melody.appendChild(beam_group);
						note_in_measure.getParentNode().removeChild(note_in_measure);
						beam_group.appendChild(note_in_measure);
						NodeList m_dur = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
						int measure_dur = 0;
						int b_dur = 4 * div * beats / beat_type;
						if(m_dur.getLength() != 0)
						{
							measure_dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("_dur"));
						}
						// Flag precedence: 0 by default, -2 when the start is off a b38_div_beat
						// boundary, 1 for a 16th in a non-compound x/8. A positive find8thNote
						// result overrides these, and flag_inachord_16 false forces 2 over
						// everything.
						int flag = 0;
						int duration = Dend - Dstart;
						if(parameter.BeamGroup != 0 && ThereIs8thNote_in_measure == 0 && previous_note_is_rest)
						{
							NodeList types = ((Element)note_in_measure).getElementsByTagName("type");
							Node n_type = nullnode;
							if(types.getLength() != 0)
							{
								n_type = types.item(0);
							}
							String s_type = null;
							// True when the note starts exactly one of its own lengths into a
							// beat, e.g. div_beat=4, Dstart=9, duration=1.
							if(Dstart % div_beat == duration)
							{
								flag = 0;
								if(n_type != nullnode)
								{
									s_type = n_type.getFirstChild().getNodeValue();
									if(!s_type.equals("eighth") && !s_type.equals("quarter") && !s_type.equals("half"))
									{
										((Element)note_in_measure).setAttribute("note-group", "true");
									}
								}
							}
							else
							{
								if(Dstart % b38_div_beat != 0)
								{
									flag = -2;
								}
								if(n_type != nullnode)
								{
									s_type = n_type.getFirstChild().getNodeValue();
									if(beat_type == 8 && beats % 3 != 0 && s_type.equals("16th"))
									{
										flag = 1;
									}
								}
							}
						}
						else if(Dstart % b38_div_beat != 0)
						{
							flag = -2;
						}
						if(ThereIs8thNote_in_measure > 0)
						{
							flag = ThereIs8thNote_in_measure;
						}
						if(!flag_inachord_16)
						{
							flag = 2;
						}
						restructNodesAndChordsWithBeam(beam_group, list_notes_in_measure, Dend, dur, flag, b38_div_beat , P_stem);
					}

					// Groups of tuplet "none" with one member, or two unless BeamGroup is 2, are
					// dissolved back into the melody. Tuplet groups are always kept.
					NodeList beam_group_list = ((Element)tmp_melody).getElementsByTagName("beam-group");
					if(beam_group_list.getLength() != 0)
					{
						int n = 0;
						for(j = 0; j < beam_group_list.getLength(); j++)
						{
							Node n_beam_group = beam_group_list.item(j);
							if( ((Element)n_beam_group).getAttribute("tuplet").equals("none") )
							{
								NodeList note_list = n_beam_group.getChildNodes();
								int num_note_chord = 0;
								for(int k2 = 0; k2 < note_list.getLength(); k2++)
								{
									Node note = note_list.item(k2);
									if(note.getNodeName().equals("note") || note.getNodeName().equals("chord"))
									{
										num_note_chord++;
									}
								}
								if(num_note_chord == 0)
								{
									continue;
								}
								if((num_note_chord == 1) || (num_note_chord == 2 && parameter.BeamGroup != 2))
								{
									for(int k2 = 0; k2 < note_list.getLength(); k2++)
									{
										Node note = note_list.item(k2);
										if(note.getNodeName().equals("note") || note.getNodeName().equals("chord"))
										{
											n_beam_group.removeChild(note);
											melody.appendChild(note);
											// Removing a child shifts the live note_list, so the
											// index is stepped back.
											k2--;
										}
									}
									continue;
								}
							}
							((Element)n_beam_group).setAttribute("NumBeam", Integer.toString(n++));
							// Kept groups are renumbered consecutively, take the first note's
							// sequence, and get the span Dend-Dstart as a leading duration child.
							int Dstart = Integer.parseInt(((Element)n_beam_group).getAttribute("_d-start"));
							String S_Dend = ((Element)n_beam_group).getAttribute("_d-end");
							int Dend = Integer.parseInt(S_Dend);
							Node duration = xmldoc.createElement("duration");
							NodeList note_b_list = ((Element)n_beam_group).getElementsByTagName("note");
							Node note_b;
							String seq =((Element)note_b_list.item(0)).getAttribute("sequence");
							((Element)n_beam_group).setAttribute("sequence", seq);
							// Runs before the group's own duration element is inserted below, so
							// only the member notes' durations are compared; inserting it first
							// would add the group span and would usually clear every note-group.
							CheckNoteDurationInBeamGroup(n_beam_group) ;
							for(int i11 = 0; i11 < note_b_list.getLength(); i11++)
							{
								note_b = note_b_list.item(i11);
								String note_group = ((Element)note_b).getAttribute("note-group");
								if(note_b.getParentNode().getNodeName().equals("chord"))
								{
									note_group = ( (Element)note_b.getParentNode() ).getAttribute("note-group");
								}
								if(note_group.equals("true"))
								{
									Node type = selectCNode(note_b, "type", nullnode);
									// Span must reach two thirds of b38_div_beat, e.g. 4 when it
									// is 6. A chord's note-group is taken from the chord, not its
									// notes.
									if(Dend - Dstart >= b38_div_beat * 2 / 3)
									{
										type.removeChild(type.getFirstChild());
										type.appendChild(xmldoc.createTextNode("beam"));
									}
								}
							}
							n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());
							duration.appendChild(xmldoc.createTextNode(Integer.toString((Dend - Dstart))));
							n_beam_group.getParentNode().removeChild(n_beam_group);
							melody.appendChild(n_beam_group);
							// beam_group_list is live on tmp_melody, so moving the group out
							// shifts the rest down one place. Dissolved and empty groups stay in
							// tmp_melody, so the loop moves past them.
							j--;
						}

					}
				}
				// Melody contents were rebuilt, so each melody is sorted afterwards.
				NodeList n_melody_list = ((Element)measure).getElementsByTagName("melody");
				for(i = 0; i < n_melody_list.getLength(); i++)
				{
					Node melody = n_melody_list.item(i);
					sortNotesByDuration(melody);
				}
			}
		}
	}

	// removes note-group from all notes of the beam group when their durations differ
	private void CheckNoteDurationInBeamGroup(Node beam_group)
	{
		NodeList duration = ((Element)beam_group).getElementsByTagName("duration");
		if(duration.getLength() == 0)
			return;
		String dur = duration.item(0).getFirstChild().getNodeValue();
		Node note;
		int i;
		for(i = 1; i < duration.getLength(); i++)
		{
			if(! duration.item(i).getFirstChild().getNodeValue().equals(dur))
				break;
		}
		if(i == duration.getLength())
			return;
		NodeList noteL = ((Element)beam_group).getElementsByTagName("note");
		for(i = 0; i < noteL.getLength(); i++)
		{
			note = noteL.item(i);
			if(((Element) note).hasAttribute("note-group"))
				((Element) note).removeAttribute("note-group");
		}
	}

/**
 * Regroups the notes and chords of each melody into beam-group elements and builds rests for
 * forwards, editing the document in place.
 */
    /**
     * Used by the rest builders; the grouping and forward-removal methods take their document as a
     * parameter.
     */
    
    /**
     * Supplies NumBeam, BeamGroup and fifthPoint.
     */

    //--------------------------------------------------------------------------------------------------------
    //  Title    : private BeamGroupingOfNotesAndChords_Org (Document xmldoc)
    //  Function : Split the notes and chords on the staff of the measure to be divided into beam-groups
    //--------------------------------------------------------------------------------------------------------
    private void BeamGroupingOfNotesAndChords_Org(Document xmldoc)
    {
        // Find staff
        NodeList parts = xmldoc.getElementsByTagName("part");

        // Sentinel passed as selectCNode's default, and results are compared to it by identity. It
        // is created but never inserted in the document.
        Node nullnode = xmldoc.createElement("nullnode");

        // Part loop
        for (int pp = 0; pp < parts.getLength(); pp++) {

            // Get measure list
            Element part = (Element)parts.item(pp);
            NodeList measure_list = part.getElementsByTagName("measure");
            
            // Reset per part but carried over between measures and melodies. A melody whose
            // grandparent holds no <divisions>, <beat-type> or <beats> reuses the last values
            // found.
            int div = 1;		// Temporary
            int beat_type = 4;
            int div_beat = 1;
            int beats = 4;

            // measure loop
            for (int m = 0; m < measure_list.getLength(); m++) {

                Node measure = measure_list.item(m);

                // Melody loop
                NodeList melody_list = ((Element)measure).getElementsByTagName("melody");

                for (int i = 0; i < melody_list.getLength(); i++) {

                    // Extract melody
                    Node melody = melody_list.item(i);

                        // Get MusicXML divisions
                        // <divisions>, <beat-type> and <beats> are searched under the grandparent of <melody>
                        NodeList div_list = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("divisions");

                        if (div_list != null && div_list.getLength() != 0) {
                            div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
                        }
                        
                        NodeList beat_t_list = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("beat-type");

                        if (div_list != null && beat_t_list.getLength() != 0) {
                            // beat-type and beats are read from the "number" attribute, while
                            // divisions is read from element text.
                            beat_type = Integer.parseInt(((Element)beat_t_list.item(0)).getAttribute("number"));
                        }
                        
                        NodeList beats_list = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("beats");

                        if (div_list != null && beat_t_list.getLength() != 0) {
                            beats = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
                        }
                       
                        
                        // Beat length in divisions. Example: div=2 and beat_type=8 give 8/8=1, an
                        // eighth.
                        div_beat = (div * 4)/beat_type;
                        
                        // Meters of 6, 9 or 12 beats (but not 3) beat on three beat_type units.
                        // Example: 6/8 with div=2 makes div_beat 3.
                        if(beats % 3 == 0 && beats != 3) {
                        	div_beat = 3* div_beat;
                        }

                        // Detect 8th-note in measure
                        int ThereIs8thNote_in_measure = 0;

                        ThereIs8thNote_in_measure = find8thNote (melody);

                        // Stock notes-chords and tuplets in a list
                        Node tmp_melody = xmldoc.createElement("melody");

                        // Melody Loop
                        NodeList list_notes_in_measure = melody.getChildNodes();
                        // The grandparent must hold a <measure_duration> with a numeric _dur.
                        // Otherwise getAttribute returns "" and parseInt throws
                        // NumberFormatException.
                        Node measure_duration = selectCNode (melody.getParentNode().getParentNode(), "measure_duration", nullnode);
                        int dur = Integer.parseInt(((Element)measure_duration).getAttribute("_dur"));

                        // Process tuplet as a beam-group
                        for (int j = 0; j < parameter.NumBeam; j++) {
                            Node note_in_measure = null;
                            boolean flag_last = false;
                            Node tuplet = null;
                            String P_stem = "";

                            // getChildNodes returns a live list. Each start node moved into a
                            // beam-group below drops out of it, so every pass of the outer loop
                            // rescans from the first remaining child.
                            for (int kk = 0; kk < list_notes_in_measure.getLength(); kk++) {
                                note_in_measure = list_notes_in_measure.item(kk);

                                // Process NOTE
                                if (note_in_measure.getNodeName().equals("note")) {
                                    tuplet = selectCNode (note_in_measure, "tuplet", nullnode);
                                    if (tuplet == nullnode) {
                                        continue;
                                    }
                                    
                                    String tuplet_order = ((Element)tuplet).getAttribute("type");

                                    // New for <stem>
                                    Node stem = selectCNode (note_in_measure, "stem", nullnode);
                                    if (stem != nullnode) {
                                        // P_stem ends as the stem of the last tuplet note scanned,
                                        // so it reflects the start note only when that note has a
                                        // <stem>.
                                        P_stem = stem.getFirstChild().getNodeValue();
                                    }

                                    // New for tuplet in a measure
                                    if (tuplet_order.equals("start")) {
                                        flag_last = true;
                                        break;
                                    }
                                }

                                // Process CHORD
                                if (note_in_measure.getNodeName().equals("chord")) {

                                    // <Note in chord> loop
                                    NodeList notelist_in_chord = ((Element)note_in_measure).getElementsByTagName("note");
                                    for (int k1 = 0; k1 < notelist_in_chord.getLength (); k1++) {
                                        Node note_in_chord = notelist_in_chord.item(k1);

                                        tuplet = selectCNode (note_in_chord, "tuplet", nullnode);

                                        // New for <stem>
                                        Node stem = selectCNode (note_in_chord, "stem", nullnode);
                                        if (stem != nullnode) {
                                            P_stem = stem.getFirstChild().getNodeValue();
                                        }

                                        // Stop at the first note with a tuplet
                                        if (tuplet != nullnode) {
                                            break;
                                        }
                                    }

                                    // If no chord note has a tuplet, tuplet is nullnode, an
                                    // element without a "type" attribute. getAttribute then gives
                                    // "" and the chord is passed over.
                                    String tuplet_order = ((Element)tuplet).getAttribute("type");
                                    // New for tuplet in a measure
                                    if (tuplet_order.equals("start")) {
                                        flag_last = true;
                                        break;
                                    }
                                }
                            }

                            if (flag_last == false) {
                               break;
                            }

                            Node t_modif = null;
                            String tuplet_type = "unknown";

                            if (tuplet != null) {
                                t_modif = selectCNode (tuplet.getParentNode (), "time-modification", nullnode);
                                if (t_modif != nullnode) {
                                    tuplet_type = ((Element)t_modif).getFirstChild().getNodeValue();
                                }
                            }

                            Node beam_group = xmldoc.createElement("beam-group");
                            // The start note or chord must carry numeric _d-start and _d-end.
                            int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-start"));
                            int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-end"));
                            ((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
                            ((Element)beam_group).setAttribute("_d-start", Integer.toString(Dstart));
                            ((Element)beam_group).setAttribute("_d-end", Integer.toString(Dend));
                            ((Element)beam_group).setAttribute("tuplet", tuplet_type);
                            // tmp_melody is never attached to the document. It only holds groups
                            // until the loop at the end of the melody body.
                            tmp_melody.appendChild(beam_group);

                            // Remove from original structure
                            note_in_measure.getParentNode().removeChild(note_in_measure);

                            // Restruct sub-element
                            beam_group.appendChild(note_in_measure);

                            restructNodesWithTupletRevised(beam_group, list_notes_in_measure, Dend, dur, ThereIs8thNote_in_measure, P_stem);

                        }
                        
                        
                        boolean flag_inachord_16 = true;
                        
                        // 8分の3拍子で最初の音符が16分音符の場合は、div_beatを3倍にする
                        
                        if(beat_type == 8 && beats == 3){
                            NodeList type = ((Element)melody).getElementsByTagName("type");
                            if(type.getLength()!=0) {
                        	Node ftype = type.item(0).getFirstChild();
                        	if(ftype.getNodeValue().equals("16th")) {
                        		div_beat = 3*div_beat;
                        		}
                        	// Runs whether or not the first type is 16th. With exactly six <type>
                        	// elements, either more than one rest or one rest not on the first
                        	// note clears flag_inachord_16.
                        	if(type.getLength() == 6) {
                            // 休符が複数ある、または最初の音符以外に休符が1つある場合はflag_inachord_16を落とす
                            NodeList rest = ((Element)melody).getElementsByTagName("rest");
                            if(rest.getLength()>1) {
                        	flag_inachord_16 = false;
                            	}
                            // Passes null, not nullnode, as the default, so the result is compared
                            // to null.
                            if(rest.getLength()==1 && selectCNode(ftype.getParentNode(), "rest", null)== null) {
                            flag_inachord_16 = false;
                        		}
                            	}
                            }
                        }
                                                
                        
                        // Process non-tuplet component as a beam-group
                        int flag;
                        int b38_div_beat;    //  beat 38対応
                        
                        // b38_div_beat always equals div_beat, since it is reassigned before each
                        // restructure call. Its last value sets the length threshold for <type>
                        // replacement below.
                        b38_div_beat = div_beat;
                        
                        for (int j = 0; j < parameter.NumBeam; j++) {
                            Node note_in_measure = null;
                            boolean flag_last = false;
                            // Reset for each group. It is set by any rest met during this scan,
                            // including a rest on the start note itself, because the rest test
                            // comes before the beam test.
                            boolean previous_note_is_rest = false;
                            String P_stem = "";

                            // get stem attribute
                            // Check remaining notes-chords
                            for (int kk = 0; kk < list_notes_in_measure.getLength(); kk++) {
                                note_in_measure = list_notes_in_measure.item(kk);

                                // Process NOTE
                                if (note_in_measure.getNodeName().equals("note")) {
                                    
                                    // Remember that a rest was found
                                    if (selectCNode(note_in_measure, "rest", nullnode) != nullnode) {
	                                	previous_note_is_rest = true;
									}

                                    // Process "beam" tag in <note>
                                    Node beam = selectCNode (note_in_measure, "beam", nullnode);
                                    String beam_order;

                                    if (beam == nullnode) {
                                        continue;
                                    } else {
                                        beam_order = beam.getFirstChild().getNodeValue();

                                        // Only a beam that does not end here can start a group.
                                        // Notes with no beam, or with no stem, are passed over.
                                        if (beam_order.equals("end")) {
                                            continue;
                                        }

                                        // New for <stem>
                                        Node stem = selectCNode (note_in_measure, "stem", nullnode);
                                        if (stem != nullnode) {
                                            P_stem = stem.getFirstChild().getNodeValue();
                                        } else {
                                            continue;
                                        }

                                        flag_last = true;
                                        break;
                                    }
                                }

                                // Process CHORD
                                if (note_in_measure.getNodeName().equals("chord")){
                                    // Note in chord loop
                                    boolean ret = false;
                                    NodeList notes_in_chord = ((Element)note_in_measure).getElementsByTagName("note");
                                    for (int k1 = 0; k1 < notes_in_chord.getLength (); k1++) {
                                        Node note = notes_in_chord.item(k1);

                                        // Process "beam" tag in <note>
                                        Node beam = selectCNode (note, "beam", nullnode);
                                        if (beam != nullnode) {
                                            String beam_order = beam.getFirstChild().getNodeValue();
                                            if (!beam_order.equals("end")) {

                                            	// New for <stem>
                                                Node stem = selectCNode (note, "stem", nullnode);
                                                if (stem != nullnode) {
                                                    P_stem = stem.getFirstChild().getNodeValue();
                                                    ret = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (!ret) {
                                       continue;
                                    } else {
                                       flag_last = true;
                                       break;
                                    }
                                }
                            }

                            if (flag_last == false) {
                               break;
                            }

                            Node beam_group = xmldoc.createElement("beam-group");
                            String S_Dstart = ((Element)note_in_measure).getAttribute("_d-start");

                            // getAttribute returns "" for a missing attribute. The loop then stops
                            // before the group is attached, so the start note stays in the melody.
                            if (S_Dstart == null || S_Dstart.length() == 0) {
                                break;
                            }

                            int Dstart = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-start"));
                            int Dend = Integer.parseInt(((Element)note_in_measure).getAttribute("_d-end"));
                            ((Element)beam_group).setAttribute("NumBeam", Integer.toString(j));
                            ((Element)beam_group).setAttribute("_d-start", Integer.toString(Dstart));

                            ((Element)beam_group).setAttribute("tuplet", "none");

                            // Add beam-group to tmp_melody
                            tmp_melody.appendChild(beam_group);

                            // Remove from original structure
                            note_in_measure.getParentNode().removeChild(note_in_measure);
                            // Add element under beam_group
                            beam_group.appendChild(note_in_measure);

                            // Restruct sub elements in beam-group node
                            NodeList m_dur = ((Element)melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
                            int measure_dur = 0;
                            
                            int b_dur = 4 * (div * beats)/beat_type;

                            if (m_dur.getLength() != 0) {
                                measure_dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("_dur"));
                            }

                            flag = 0;
                            int duration = Dend - Dstart;
                            
                            // This branch applies only with BeamGroup nonzero, no eighth note
                            // found and a rest met during the scan. Otherwise only the off-beat
                            // test below runs.
                            if (parameter.BeamGroup != 0 &&  ThereIs8thNote_in_measure == 0 && previous_note_is_rest) {
                            	// Holds when the start's offset into the beat equals the note's
                            	// own length. Example: div_beat=4, Dstart=6, duration=2.
                            	if(Dstart % div_beat == duration) {
	                            	flag = 0;
	                                Node n_type = selectCNode (note_in_measure, "type", nullnode);
	                                String s_type = null;
	                                
	                                // Mark as note-group unless eighth, quarter or half
	                                if(n_type != nullnode) {
	                                	s_type = n_type.getFirstChild().getNodeValue();
		                                
	                                	if(!(s_type.equals("eighth") || s_type.equals("quarter") || s_type.equals("half"))) {
		                              		((Element)note_in_measure).setAttribute("note-group", "true");
		                                }
                            		}
	                    		} else if (Dstart % b38_div_beat != 0){
	                            	flag = -2;
	                            }
	                    	} else if (Dstart % b38_div_beat != 0){
	                        	// -2 marks a group starting off the beat. Example: Dstart=5 with
	                        	// b38_div_beat=4.
	                        	flag = -2;
	                        }
                            	

                            // A positive find8thNote result overrides the flag set above.
                            if (ThereIs8thNote_in_measure > 0) {
                                flag = ThereIs8thNote_in_measure;
                            }  
      
            // A cleared flag_inachord_16 overrides every other flag value with 2.
            if(flag_inachord_16){
            }else{
            	flag = 2;
            }
                            b38_div_beat = div_beat;
                            restructNodesAndChordsWithBeam (beam_group, list_notes_in_measure, Dend,
                            		dur, flag, b38_div_beat, P_stem);
                        }

                        // Get beam_group list
                        NodeList beam_group_list = ((Element)tmp_melody).getElementsByTagName("beam-group");

                        // beam-group loop
                        if (beam_group_list.getLength() != 0) {
                            int n = 0;
                            // beam_group_list is live on tmp_melody. A kept group is moved out to
                            // melody at the end of this body, which shrinks the list, hence the
                            // j-- there. Groups skipped by continue stay in tmp_melody, which is
                            // never attached to the document, so they are dropped with it.
                            for (int j = 0; j < beam_group_list.getLength(); j++) {
                                Node n_beam_group = beam_group_list.item(j);
                                if (((Element)n_beam_group).getAttribute("tuplet").equals("none")) {
                                    NodeList note_list = n_beam_group.getChildNodes();
                                    int num_note_chord = 0;
                                    for (int k = 0; k < note_list.getLength(); k++) {
                                        Node note = note_list.item(k);
                                        if (note.getNodeName().equals("note") || note.getNodeName().equals("chord")) {
                                            num_note_chord++;
                                        }
                                    }

                                    // A lone note or chord is never kept as a group, and a pair is
                                    // kept only when BeamGroup is 2. Tuplet groups are always
                                    // kept.
                                    if (num_note_chord == 0) {
                                        continue;
                                    } else if ((num_note_chord == 1) || (num_note_chord == 2 && parameter.BeamGroup != 2)) {
                                        for (int k = 0; k < note_list.getLength(); k++) {
                                            Node note = note_list.item(k);
                                            if (note.getNodeName().equals("note") || note.getNodeName().equals("chord")) {
                                                n_beam_group.removeChild(note);
                                                // Released notes go to the end of melody, after its
                                                // existing children.
                                                melody.appendChild(note);
                                                // note_list is live, so removing a child shifts the
                                                // next one into index k.
                                                k--;
                                            }
                                        }
                                        continue;
                                    }
                                }
                                ((Element)n_beam_group).setAttribute("NumBeam", Integer.toString(n++));

                                int Dstart = Integer.parseInt(((Element)n_beam_group).getAttribute("_d-start"));
                                // Every kept group needs a numeric _d-end. Tuplet groups get it at
                                // creation, non-tuplet ones only if it is set during
                                // restructuring.
                                String S_Dend = ((Element)n_beam_group).getAttribute("_d-end");
                                
                                int Dend = Integer.parseInt(S_Dend);

                                Node duration = xmldoc.createElement("duration");

                                // Replace <type> of note-group notes with "beam" when the group is long enough
                                NodeList note_b_list = ((Element)n_beam_group).getElementsByTagName("note");
                                for (int i11 = 0; i11 < note_b_list.getLength(); i11++) {
                                    Node note_b= note_b_list.item(i11);
                                	String note_group = ((Element)note_b).getAttribute("note-group");

                                	if(note_group.equals("true")) {
                                	Node type = selectCNode(note_b,"type",nullnode);
                               
                                	// Threshold in divisions is b38_div_beat*2/3 with integer
                                	// division. Example: 6 gives 4. Notes marked note-group always
                                	// have a <type>, since marking required one.
                                	if(Dend - Dstart >= b38_div_beat*2/3)                                	{
                                	type.removeChild(type.getFirstChild());
                                	type.appendChild(xmldoc.createTextNode("beam"));
                                	}
                                	}
                                }

                                // duration to be inserted as a first node

                                n_beam_group.insertBefore(duration, n_beam_group.getFirstChild());
                                // Group length in divisions. Example: _d-end 8 and _d-start 4 give
                                // 4.
                                duration.appendChild(xmldoc.createTextNode(Integer.toString(Dend - Dstart)));

                                n_beam_group.getParentNode().removeChild(n_beam_group);
                                melody.appendChild(n_beam_group);

                                // To continue loop
                                j--;
                            }
                        }
                    	}

                // Sort notes-chords by duration
                NodeList n_melody_list = ((Element)measure).getElementsByTagName("melody");
                // Runs only after all melodies of the measure are regrouped.
                for (int i = 0; i < n_melody_list.getLength(); i++) {
                    Node melody = n_melody_list.item(i);
                    sortNotesByDuration (melody);
                }
                    }
                }
    }
    
    
    // <duration>以下  を <type>で置き換えて、現れる記号列の索引作成
    private final static String[] RestType = {"whole", "half", "quarter", "eighth", "16th", "32nd", "64th"};
    
    /**
     * Returns 2 to the n. Here n stays within 1..6, giving 2..64.
     */
    private static int pow2 (int n) {
        int k = 1;
        
        for (int i=0; i<n; i++) {
            k *= 2;
        }
        
        return k;
    }
    //--------------------------------------------------------------------------------------------------------
    //  	MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test)
    //  	div_testが2以外のときは<tuplet>と<time-modification>を追加する
    //		 
    //  	dest 	: 挿入先のノード
    // 		dur 	: 休符の長さ
    //	 	beat_type	: 拍の種類
    //  	divisions 	: divisions
    //	 	on_beat	: ONのとき休符を常に末尾に追加する
    //		div_test: <time-modification>に入れる値
    //--------------------------------------------------------------------------------------------------------
    private int MakeRestInForwardRevised(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test){
        int e_num = 7;
        int c_dur = dur;
        int num_tuplet = 0;
        int t_measure = divisions * 4;
        // Scales the whole-note length for tuplets. The factor (div_test/2)*2/div_test uses
        // integer division, so it is 1 for even div_test and (div_test-1)/div_test for odd.
        // Example: divisions=6 gives 24, and div_test=3 gives 24*1*2/3=16.
        t_measure = t_measure * (div_test/2) *2 /div_test;
        boolean mother = false;
        boolean first_forward = true;
        Node note = null;
        int i;
        
        // <whole note>
        for (i = 1; (i < e_num) && (c_dur >= t_measure); i++) {
            
            // make note
            note = xmldoc.createElement("note");
            
            // make <rest>
            Node rest = xmldoc.createElement("rest");
            
            // make <duration>
            Node duration = xmldoc.createElement("duration");
            duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure)));
            
            // make <type>
            Node type = xmldoc.createElement("type");
            type.appendChild(xmldoc.createTextNode(RestType[0]));
            
            // append node to <note>
            note.appendChild(type);
            note.appendChild(rest);
            note.appendChild(duration);
            
            // append to measure
            dest.appendChild(note);
            first_forward = false;
            
            c_dur -= t_measure;
            mother = true;
        }
        
        if (c_dur !=0) {
            // Then halves the unit from half (i=1) to 64th (i=6), with RestType[i] naming each. A
            // remainder shorter than a 64th is not rendered.
            for (i = 1; i < e_num; i++) {
                int dur_type = t_measure/pow2(i);


                if (c_dur < dur_type) {
                    // A value that does not fit breaks the dot chain.
                    mother = false;
                    continue;
                } 
                else if(mother && parameter.fifthPoint >= 2) {
                	Node dot = xmldoc.createElement("dot"); 
                	note.appendChild(dot);
                	}
                else {

                    // make note
                    note = xmldoc.createElement("note");
                    
                    // make <rest>
                    Node rest = xmldoc.createElement("rest");
                    
                    // make <duration>
                    Node duration = xmldoc.createElement("duration");
                    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
                    
                    // make <type>
                    Node type = xmldoc.createElement("type");
                    type.appendChild(xmldoc.createTextNode(RestType[i]));
                    
                    // append note
                    note.appendChild(type);
                    note.appendChild(rest);
                    note.appendChild(duration);
                    
                    if (on_beat) {
                        dest.appendChild(note);
                    }
                    else {
                        // Off the beat, the first rest made goes to the end and each later,
                        // shorter one goes to the front, so shorter rests come first. Example:
                        // quarter then eighth gives eighth, quarter. After any whole rest, all of
                        // them go to the front.
                        if (first_forward) {
                            dest.appendChild(note);
                        }
                        else {
                            dest.insertBefore(note, dest.getFirstChild());
                        }
                    }
                    
                    first_forward = false;
                }
                    
                // Also runs for dots, so a dot consumes the same remaining length as a new rest
                // would.
                c_dur -= dur_type;
                mother = true;
                
                if (c_dur == 0) {
                    break;
                }
            }
        }
        
        // Generate tuplet if div_test is not 2
        if (div_test != 2) {
            MakeTupletAndTime_moduration(xmldoc, dest, div_test);
            // Returns 1 when tuplet markers were added, 0 otherwise.
            return 1;
        }
        return 0;
    }


    //--------------------------------------------------------------------------------------------------------
    //  	MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test)
    //  	div_testが2以外のときは<tuplet>と<time-modification>を追加する
    //		 
    //  	dest 	: 挿入先のノード
    // 		dur 	: 休符の長さ
    //	 	beat_type	: 拍の種類
    //  	divisions 	: divisions
    //	 	on_beat	: ONのとき休符を常に末尾に追加する
    //		div_test: <time-modification>に入れる値
    //--------------------------------------------------------------------------------------------------------
    // make rests for a forward, starting with half rests
    private int MakeRestInForwardRevised_Org(Node dest, int dur, int beat_type, int divisions, boolean on_beat, int div_test){
        int e_num = 7;
        int c_dur = dur;
        int num_tuplet = 0;
        int t_measure = divisions * 4;
        // Same tuplet scaling as in MakeRestInForwardRevised.
        t_measure = t_measure * (div_test/2) *2 /div_test;
        boolean mother = false;
        boolean first_forward = true;
        Node note = null;
        int i;
        
        // Starts from half rests instead of whole ones, at most six. The halving loop then begins
        // at a quarter (i=2).
        for (i = 1; (i < e_num) && (c_dur >= t_measure/2); i++) {
            
            // make note
            note = xmldoc.createElement("note");
            
            // make <rest>
            Node rest = xmldoc.createElement("rest");
            
            // make <duration>
            Node duration = xmldoc.createElement("duration");
            duration.appendChild(xmldoc.createTextNode(Integer.toString(t_measure/2)));
            
            // make <type>
            Node type = xmldoc.createElement("type");
            type.appendChild(xmldoc.createTextNode(RestType[1]));
            
            // append node to <note>
            note.appendChild(type);
            note.appendChild(rest);
            note.appendChild(duration);
            
            // append to measure
            dest.appendChild(note);
            first_forward = false;
            
            c_dur -= t_measure /2;
            mother = true;
        }
        
        if (c_dur !=0) {
            for (i = 2; i < e_num; i++) {
                int dur_type = t_measure/pow2(i);


                if (c_dur < dur_type) {
                    mother = false;
                    continue;
                } 
                else if(mother && parameter.fifthPoint >= 2) {
                	Node dot = xmldoc.createElement("dot"); 
                	note.appendChild(dot);
                	}
                else {

                    // make note
                    note = xmldoc.createElement("note");
                    
                    // make <rest>
                    Node rest = xmldoc.createElement("rest");
                    
                    // make <duration>
                    Node duration = xmldoc.createElement("duration");
                    duration.appendChild(xmldoc.createTextNode(Integer.toString(dur_type)));
                    
                    // make <type>
                    Node type = xmldoc.createElement("type");
                    type.appendChild(xmldoc.createTextNode(RestType[i]));
                    
                    // append note
                    note.appendChild(type);
                    note.appendChild(rest);
                    note.appendChild(duration);
                    
                    if (on_beat) {
                        dest.appendChild(note);
                    }
                    else {
                        if (first_forward) {
                            dest.appendChild(note);
                        }
                        else {
                            dest.insertBefore(note, dest.getFirstChild());
                        }
                    }
                    
                    first_forward = false;
                }
                    
                c_dur -= dur_type;
                mother = true;
                
                if (c_dur == 0) {
                    break;
                }
            }
        }
        
        // Generate tuplet if div_test is not 2
        if (div_test != 2) {
            MakeTupletAndTime_moduration(xmldoc, dest, div_test);
            return 1;
        }
        return 0;
    }
    
    //------------------------------------------------------------------------------------------
    // Make <tuplet> and  <time_modification>
    //------------------------------------------------------------------------------------------
    private void MakeTupletAndTime_moduration(Document xmldoc, Node dest, int div_test) {
        if (div_test != 2) {
            Node tuplet = xmldoc.createElement("tuplet");
            Node time_m = xmldoc.createElement("time-modification");
            time_m.appendChild(xmldoc.createTextNode(String.valueOf(div_test)));
            // Both go to the front, tuplet first, so the resulting order is <time-modification>,
            // <tuplet>, then the old children. The <tuplet> has no attributes or content.
            dest.insertBefore(tuplet, dest.getFirstChild());
            dest.insertBefore(time_m, dest.getFirstChild());
        }
    }
        
    // Remove <forward> element in a measure with no notes
    private void RmForwardWithNoNoteInMeasure(Document xmldoc) {
        // Find staff
        NodeList parts = xmldoc.getElementsByTagName("part");
        
        // Part Loop
        for (int pp = 0; pp < parts.getLength(); pp++) {
            // Collects the measure_duration elements of every measure in the part. A _dur of 0
            // marks a measure to check, and _dur must be numeric.
            NodeList M_DUR_L = ((Element)parts.item(pp)).getElementsByTagName("measure_duration");

            for (int i = 0; i < M_DUR_L.getLength(); i++) {
                Node M_DUR = M_DUR_L.item(i);
                int dur = Integer.parseInt(((Element)M_DUR).getAttribute("_dur"));
                if (dur == 0) {
                    // Searches all descendants of the measure_duration's parent.
                    NodeList notes = ((Element)M_DUR.getParentNode()).getElementsByTagName("note");
                    int num_note = 0;
                    
                    if (notes.getLength() != 0) {
                        for (int j = 0; j < notes.getLength(); j++) {
                            Node note = notes.item(j);
                            if (!note.getParentNode().getNodeName().equals("forward")) {
                                num_note++;
                            }
                        }
                        
                        // When every note sits directly under a <forward>, only the first note's
                        // <forward> is removed and any others remain.
                        if (num_note == 0) {
                            Node forward = notes.item(0).getParentNode();
                            if (forward.getNodeName().equals("forward")) {
                                forward.getParentNode().removeChild(forward);
                            }
                        }
                    }
                    
                }
                
            }
        }
    }

/**
 * Restructures the score DOM in place. Attributes _d-start and _d-end are read as integer tick
 * positions in divisions.
 */
	
	private void AppendRestInForwardAndReconstructBeatgroupWithTuplet(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part"); 
		for(int pp = 0; pp < parts.getLength(); pp++){
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure"); 
			// Defaults are 4/4 with one division per quarter until a measure declares otherwise.
			// The values carry over to later measures and are reset for each part.
			int beat = 4;
			int beat_type = 4; 
			int div = 1;
			for(int kk=0; kk<measure_list.getLength(); kk++){ 
				Node measure = measure_list.item(kk);
				NodeList beats_list = ((Element)measure).getElementsByTagName("beats");  
				if(beats_list != null && beats_list.getLength() != 0){ 
					beat = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
				}
				NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type"); 
				if(beat_type_list != null && beat_type_list.getLength() != 0){ 
					beat_type = Integer.parseInt(((Element)beat_type_list.item(0)).getAttribute("number"));
				}
				NodeList div_list = ((Element)measure).getElementsByTagName("divisions");  
				if(div_list != null && div_list.getLength() != 0){ 
					div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
				}
				// Ticks per beat. For example div=480 and beat_type=8 gives 240. Compound meters
				// (6, 9, 12 beats) triple it to a dotted beat, so 6/8 gives 720. Plain 3 is
				// excluded and stays at the simple beat.
				int div_beat = div*4/beat_type;
				if(beat%3 == 0 && beat != 3){
					div_beat = 3*div_beat;
				}
				int div_beat2 = div_beat/2;
				NodeList melody_list = ((Element)measure).getElementsByTagName("melody"); 
				if(melody_list != null){
					for(int kk2=0; kk2<melody_list.getLength(); kk2++){ 
						Node melody = melody_list.item(kk2);
						// Melodies whose parent has type="dummy" are skipped in this pass only.
						if(!((Element)melody.getParentNode()).getAttribute("type").equals("dummy")){
							int num_tuplet = 0;
							NodeList forward_list = ((Element)melody).getElementsByTagName("forward");  
							if(forward_list != null){ 
								for(int i=0; i<forward_list.getLength(); i++){
									Node forward = forward_list.item(i);
									Node dur_f = selectCNode(forward, "duration", nullnode);
									int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
									// Every forward needs numeric _d-start and _d-end attributes,
									// otherwise parseInt throws.
									int start = Integer.parseInt(((Element)forward).getAttribute("_d-start"));
									int end = Integer.parseInt(((Element)forward).getAttribute("_d-end"));
									int div_test = 2;
									// Finds the smallest jj from 2 upward for which jj*16*c_dur is
									// a multiple of div. With div=480 and c_dur=160, jj=2 leaves
									// 320 and jj=3 leaves 0, so div_test=3. If no jj fits,
									// div_test ends at max_tuplet_length-1. If max_tuplet_length
									// is 2 or less, it stays at 2.
									for(int jj=2; jj<parameter.max_tuplet_length; jj++){
										int test = jj*16*c_dur%div;
										div_test = jj;
										if(test == 0) break;
									}
									// The fifth argument is true when the forward starts on a
									// beat. Otherwise it is false when the forward ends on a beat,
									// then true when it starts on a half beat, and false in every
									// other case.
									if(start%div_beat == 0){
										num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
									}
									else if(end%div_beat == 0){
										num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
									}
									else if(start%div_beat2 == 0){
										num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
									}
									else{
										num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
									}
								}
								// Grouping is rebuilt only when at least one forward reported a
								// tuplet.
								if(num_tuplet != 0){
									NodeList time_m_L = ((Element)melody).getElementsByTagName("time-modification");  
									for(int j=0; j<time_m_L.getLength(); j++){
										Node time_m = time_m_L.item(j);
										Node p_node = time_m.getParentNode(); 
										// A time-modification on a note inside a chord is lifted
										// to chord level, just ahead of that note.
										if(p_node.getParentNode().getNodeName().equals("chord")){
											p_node.removeChild(time_m);
											p_node.getParentNode().insertBefore(time_m, p_node);
										}
									}	
									// ビームグループ結合時，チューブレットの場合を乗っ取る
									NodeList beam_group_L = ((Element)melody).getElementsByTagName("beam-group");
									// Dissolves every existing tuplet beam-group. Its note, chord
									// and forward children move out in front of it and get a
									// time-modification with the group's tuplet number if they
									// lack one. Any other children are discarded with the group.
									for(int j=0; j<beam_group_L.getLength(); j++){
										Node beam_group = beam_group_L.item(j);
										String tuplet_num = ((Element)beam_group).getAttribute("tuplet"); 
										if(!tuplet_num.equals("")){
											NodeList elementL = beam_group.getChildNodes();
											for(int jj=0; jj<elementL.getLength(); jj++){
												Node element = elementL.item(jj);
												if(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")){ 
													beam_group.removeChild(element); 
													// Child lists are live, so removing a child shifts
													// the rest down one place.
													jj--;
													beam_group.getParentNode().insertBefore(element, beam_group);
													Node time_m = selectCNode(element, "time-modification", null);
													if(time_m == null){
														time_m = xmldoc.createElement("time-modification");
														time_m.appendChild(xmldoc.createTextNode(tuplet_num));
														element.insertBefore(time_m, element.getFirstChild());
													}
												}
											}
											beam_group.getParentNode().removeChild(beam_group); 
											// The tag-name list is live and the group was just
											// removed, so the same index now holds the next group.
											j--;
										}
									}
									// Rebuilds tuplet beam-groups from scratch. Consecutive
									// elements that carry the same time-modification value are
									// gathered into one group, which records that value and the
									// span from its first _d-start to its last _d-end.
									NodeList element_L = melody.getChildNodes();
									Node beam_group = null;
									String S_post_time_m = "0"; 
									int num = 0; 
									for(int j=0; j<element_L.getLength(); j++){
										Node element = element_L.item(j);
										if(!element.getNodeName().equals("#text")){ 
											String Sdstart = ((Element)element).getAttribute("_d-start"); 
											if(!Sdstart.equals("")){
												String Sdend = ((Element)element).getAttribute("_d-end");
												if(!Sdend.equals("")){
													int dstart = Integer.parseInt(Sdstart);
													int dend = Integer.parseInt(Sdend);
													// Zero-length elements lying exactly on a beat are
													// left where they are.
													if(dstart != dend || dstart%div_beat != 0){
														Node time_md = selectCNode(element,"time-modification",null); 
														if(time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")){
															String S_time_m = time_md.getFirstChild().getNodeValue(); 
															if(!S_post_time_m.equals(S_time_m)){
																beam_group = xmldoc.createElement("beam-group"); 
																((Element)beam_group).setAttribute("tuplet", S_time_m); 
																((Element)beam_group).setAttribute("_d-start", Sdstart); 
																num = Integer.parseInt(S_time_m); 
																S_post_time_m = S_time_m; 
																element.getParentNode().insertBefore(beam_group, element); 
																// Inserting the group before element pushes element
																// to index j+1. This keeps j on element so the move
																// below takes the right node.
																j++; 
															}

															if(S_post_time_m.equals(S_time_m)){ 
																element.getParentNode().removeChild(element); 
																j--;
																beam_group.appendChild(element); 
																num--; 
																((Element)beam_group).setAttribute("_d-end", Sdend); 												
															}

															// A run closes once it holds as many members as its
															// tuplet number, or once a member ends on a beat.
															// Clearing S_post_time_m forces the next tuplet
															// member to open a fresh group, even when it has the
															// same value.
															if(num == 0 || dend%div_beat == 0){ 
																S_post_time_m = ""; 
																((Element)beam_group).setAttribute("_d-end", Sdend); 
															}
														}
														else if(!element.getNodeName().equals("note") && !element.getNodeName().equals("chord") && !element.getNodeName().equals("forward")){ 
															if(beam_group != null){
																element.getParentNode().removeChild(element); 
																j--; 
																beam_group.appendChild(element); 
																((Element)beam_group).setAttribute("_d-end", Sdend); 											
															}
														}
														else{
															// A note, chord or forward with no
															// time-modification, or one whose value is "none",
															// breaks the current run.
															S_post_time_m = ""; 
														}
													}
												}
											}
										}
									}
								}
							} 
						} // dummy
					}
					// Second pass over every melody, including dummy ones. Every tuplet that is
					// found is removed. A time-modification survives only in two cases: its tuplet
					// is a start, or it is the first non-start tuplet inside a forward after a
					// stop. In the second case it is moved into the forward's first note.
					// Otherwise it is removed.
					for(int kk2=0; kk2<melody_list.getLength(); kk2++){ 
						Node melody = melody_list.item(kk2);
						NodeList time_mods = ((Element)melody).getElementsByTagName("time-modification");  
						boolean stop = true;
						// Removals shrink the live list, hence j-- after each one.
						for(int j=0; j<time_mods.getLength(); j++){
							Node time_mod = time_mods.item(j);
							NodeList tuplets = ((Element)time_mod.getParentNode()).getElementsByTagName("tuplet");
							if(tuplets.getLength() != 0) {
								Node tuplet = tuplets.item(0); 
								if(!((Element)tuplet).getAttribute("type").equals("start")){
									if(!tuplet.getParentNode().getNodeName().equals("forward")){
										time_mod.getParentNode().removeChild(time_mod);
										j--;
									}
									else if(stop){
										NodeList notes = ((Element)tuplet.getParentNode()).getElementsByTagName("note");
										// Skips without removing the tuplet or changing stop.
										if(notes.getLength() == 0) continue;
										Node note = notes.item(0);
										note.insertBefore(time_mod, note.getFirstChild());
										stop = false;
									}
									else{
										time_mod.getParentNode().removeChild(time_mod);
										j--;
									}
									if(((Element)tuplet).getAttribute("type").equals("stop")) stop = true;
									else stop = false;
								}
								else{
									stop = false;
								}
								tuplet.getParentNode().removeChild(tuplet);
							}
							else{
								time_mod.getParentNode().removeChild(time_mod);
								j--;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same steps as the per-part version, but it walks every measure in the document. Beat,
	 * beat-type and divisions therefore carry across part boundaries, and dummy melodies are not
	 * skipped.
	 */
	private void AppendRestInForwardAndReconstructBeatgroupWithTupletOrg(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList measure_list = xmldoc.getElementsByTagName("measure"); 
		int beat = 4;
		int beat_type = 4; 
		int div = 1;
		for(int kk=0; kk<measure_list.getLength(); kk++){ 
			Node measure = measure_list.item(kk);
			NodeList beats_list = ((Element)measure).getElementsByTagName("beats");  
			if(beats_list != null && beats_list.getLength() != 0){ 
				beat = Integer.parseInt(((Element)beats_list.item(0)).getAttribute("number"));
			}
			NodeList beat_type_list = ((Element)measure).getElementsByTagName("beat-type"); 
			if(beat_type_list != null && beat_type_list.getLength() != 0){ 
				beat_type = Integer.parseInt(((Element)beat_type_list.item(0)).getAttribute("number"));
			}
			NodeList div_list = ((Element)measure).getElementsByTagName("divisions");  
			if(div_list != null && div_list.getLength() != 0){ 
				div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
			}
			int div_beat = div*4/beat_type;
			if(beat%3 == 0 && beat != 3){
				div_beat = 3*div_beat;
			}
			int div_beat2 = div_beat/2;
			NodeList melody_list = ((Element)measure).getElementsByTagName("melody"); 
			if(melody_list != null){
				for(int kk2=0; kk2<melody_list.getLength(); kk2++){ 
					Node melody = melody_list.item(kk2);
					int num_tuplet = 0;
					NodeList forward_list = ((Element)melody).getElementsByTagName("forward");  
					if(forward_list != null){ 
						for(int i=0; i<forward_list.getLength(); i++){
							Node forward = forward_list.item(i);
							Node dur_f = selectCNode(forward, "duration", nullnode);
							int c_dur = Integer.parseInt(dur_f.getFirstChild().getNodeValue());
							int start = Integer.parseInt(((Element)forward).getAttribute("_d-start"));
							int end = Integer.parseInt(((Element)forward).getAttribute("_d-end"));
							int div_test = 2;
							for(int jj=2; jj<parameter.max_tuplet_length; jj++){
								int test = jj*16*c_dur%div;
								div_test = jj;
								if(test == 0) break;
							}
							if(start%div_beat == 0){
								num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
							}
							else if(end%div_beat == 0){
								num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
							}
							else if(start%div_beat2 == 0){
								num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, true, div_test);
							}
							else{
								num_tuplet += MakeRestInForwardRevised(forward, c_dur, beat_type, div, false, div_test);
							}
						}
						if(num_tuplet != 0){
							NodeList time_m_L = ((Element)melody).getElementsByTagName("time-modification");  
							for(int j=0; j<time_m_L.getLength(); j++){
								Node time_m = time_m_L.item(j);
								Node p_node = time_m.getParentNode(); 
								if(p_node.getParentNode().getNodeName().equals("chord")){
									p_node.removeChild(time_m);
									p_node.getParentNode().insertBefore(time_m, p_node);
								}
							}	
							// ビームグループ結合時，チューブレットの場合を乗っ取る
							NodeList beam_group_L = ((Element)melody).getElementsByTagName("beam-group");
							for(int j=0; j<beam_group_L.getLength(); j++){
								Node beam_group = beam_group_L.item(j);
								String tuplet_num = ((Element)beam_group).getAttribute("tuplet"); 
								if(!tuplet_num.equals("")){
									NodeList elementL = beam_group.getChildNodes();
									for(int jj=0; jj<elementL.getLength(); jj++){
										Node element = elementL.item(jj);
										if(element.getNodeName().equals("note") || element.getNodeName().equals("chord") || element.getNodeName().equals("forward")){ 
											beam_group.removeChild(element); 
											jj--;
											beam_group.getParentNode().insertBefore(element, beam_group);
											Node time_m = selectCNode(element, "time-modification", null);
											if(time_m == null){
												time_m = xmldoc.createElement("time-modification");
												time_m.appendChild(xmldoc.createTextNode(tuplet_num));
												element.insertBefore(time_m, element.getFirstChild());
											}
										}
									}
									beam_group.getParentNode().removeChild(beam_group); 
									j--;
								}
							}
							NodeList element_L = melody.getChildNodes();
							Node beam_group = null;
							String S_post_time_m = "0"; 
							int num = 0; 
							for(int j=0; j<element_L.getLength(); j++){
								Node element = element_L.item(j);
								if(!element.getNodeName().equals("#text")){ 
									String Sdstart = ((Element)element).getAttribute("_d-start"); 
									if(!Sdstart.equals("")){
										String Sdend = ((Element)element).getAttribute("_d-end");
										if(!Sdend.equals("")){
											int dstart = Integer.parseInt(Sdstart);
											int dend = Integer.parseInt(Sdend);
											if(dstart != dend || dstart%div_beat != 0){
												Node time_md = selectCNode(element,"time-modification",null); 
												if(time_md != null && !time_md.getFirstChild().getNodeValue().equals("none")){
													String S_time_m = time_md.getFirstChild().getNodeValue(); 
													if(!S_post_time_m.equals(S_time_m)){
														beam_group = xmldoc.createElement("beam-group"); 
														((Element)beam_group).setAttribute("tuplet", S_time_m); 
														((Element)beam_group).setAttribute("_d-start", Sdstart); 
														num = Integer.parseInt(S_time_m); 
														S_post_time_m = S_time_m; 
														element.getParentNode().insertBefore(beam_group, element); 
														j++; 
													}

													if(S_post_time_m.equals(S_time_m)){ 
														element.getParentNode().removeChild(element); 
														j--;
														beam_group.appendChild(element); 
														num--; 
														((Element)beam_group).setAttribute("_d-end", Sdend); 												
													}

													if(num == 0 || dend%div_beat == 0){ 
														S_post_time_m = ""; 
														((Element)beam_group).setAttribute("_d-end", Sdend); 
													}
												}
												else if(!element.getNodeName().equals("note") && !element.getNodeName().equals("chord") && !element.getNodeName().equals("forward")){ 
													element.getParentNode().removeChild(element); 
													j--; 
													beam_group.appendChild(element); 
													((Element)beam_group).setAttribute("_d-end", Sdend); 											
												}
												else{
													S_post_time_m = ""; 
												}
											}
										}
									}
								}
							}
						}
					} 
				}
				for(int kk2=0; kk2<melody_list.getLength(); kk2++){ 
					Node melody = melody_list.item(kk2);
					NodeList time_mods = ((Element)melody).getElementsByTagName("time-modification");  
					boolean stop = true;
					for(int j=0; j<time_mods.getLength(); j++){
						Node time_mod = time_mods.item(j);
						NodeList tuplets = ((Element)time_mod.getParentNode()).getElementsByTagName("tuplet");
						if(tuplets.getLength() != 0) {
							Node tuplet = tuplets.item(0); 
							if(!((Element)tuplet).getAttribute("type").equals("start")){
								if(!tuplet.getParentNode().getNodeName().equals("forward")){
									time_mod.getParentNode().removeChild(time_mod);
									j--;
								}
								else if(stop){
									NodeList notes = ((Element)tuplet.getParentNode()).getElementsByTagName("note");
									if(notes.getLength() == 0) continue;
									Node note = notes.item(0);
									note.insertBefore(time_mod, note.getFirstChild());
									stop = false;
								}
								else{
									time_mod.getParentNode().removeChild(time_mod);
									j--;
								}
								if(((Element)tuplet).getAttribute("type").equals("stop")) stop = true;
								else stop = false;
							}
							else{
								stop = false;
							}
							tuplet.getParentNode().removeChild(tuplet);
						}
						else{
							time_mod.getParentNode().removeChild(time_mod);
							j--;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Inside each uchiwake it does three things. It adds a utiwakekakoi1 marker before the first
	 * u-melody when the uchiwake does not start at the measure start. It adds another at the end
	 * when it does not reach the measure duration. It puts a utiwake separator before each later
	 * u-melody.
	 */
	private void AppendInAchordBrailleElement(Document xmldoc){
		xmldoc.createElement("nullnode");
		NodeList uchiwake_list = xmldoc.getElementsByTagName("uchiwake");
		for(int kk=0; kk<uchiwake_list.getLength(); kk++){
			Node utiwake_v = xmldoc.createElement("utiwakekakoi1");
			Node utiwake_v1 = xmldoc.createElement("utiwakekakoi1");
			Node uchiwake = uchiwake_list.item(kk);
			int Dstart = Integer.parseInt(((Element)uchiwake).getAttribute("_d-start"));
			int Dend = Integer.parseInt(((Element)uchiwake).getAttribute("_d-end"));
			// The measure is taken as three levels above the uchiwake. It must contain a
			// measure_duration with a numeric _dur.
			Node measure = ((Element)uchiwake).getParentNode().getParentNode().getParentNode();
			NodeList m_dur = ((Element)measure).getElementsByTagName("measure_duration");
			int dur = Integer.parseInt(((Element)m_dur.item(0)).getAttribute("_dur"));
			NodeList u_melody = ((Element)uchiwake).getElementsByTagName("u-melody");
			Node u_m = u_melody.item(0);
			if(Dstart != 0){
				// With no u-melody, u_m is null and insertBefore appends, so the marker goes at
				// the end.
				uchiwake.insertBefore(utiwake_v, u_m);
			}
			if(Dend != dur){
				uchiwake.appendChild(utiwake_v1);
			}
			System.out.println("### AppendInAchord("+kk+") ### dur = "+dur+", Dstart = "+Dstart+", Dend = "+Dend+", num u_melody = "+u_melody.getLength());
			for(int i=1; i<u_melody.getLength(); i++){
				Node utiwake_h = xmldoc.createElement("utiwake");
				u_m = u_melody.item(i);
				uchiwake.insertBefore(utiwake_h, u_m);
				System.out.println("### i = "+i);
			}
		}
	}

/*
 * Reworks chord and melody elements in the document: splits chords by
 * duration, regroups notes into voices and hands, and moves stems and notes
 * between elements.
 */




	public void DifDurChord2InAchord(Document xmldoc,int Uchiwake){
		// Sentinel compared against selectCNode results as the not-found marker; it is never
		// inserted.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList chord_list = xmldoc.getElementsByTagName("chord");
		for(int kk = 0;kk < chord_list.getLength();kk++){
			Node chord = chord_list.item(kk);
			String min_dur = ((Element)chord).getAttribute("min_dur");
			if(min_dur.length() == 0)
				continue;	//min_dur属性を持たないchordは処理しない
			// Throws NumberFormatException if a chord with min_dur lacks _d-start or _d-end.
			int Dstart = Integer.parseInt(((Element)chord).getAttribute("_d-start"));
			int Dend = Integer.parseInt(((Element)chord).getAttribute("_d-end"));
			int dur = Dend - Dstart;

			Node tmp_chord = xmldoc.createElement("uchiwake");
			((Element)tmp_chord).setAttribute("_d-start",Integer.toString(Dstart));
			((Element)tmp_chord).setAttribute("_d-end",Integer.toString(Dend));
			((Element)tmp_chord).setAttribute("min_dur",min_dur);

			/* chord直下にあるnoteを、durの同じメロディごとにu-melodyへ格納する */
				NodeList note_list = ((Element)chord).getElementsByTagName("note");
				int k = 0;

				for(int i = 0;i < note_list.getLength();i++){
					Node c_note = note_list.item(i);
					// A note without duration counts as duration 0.
					Node dur_c_note = selectCNode(c_note,"duration",nullnode);
					int c_dur = 0;
					if(dur_c_note != nullnode)
						c_dur = Integer.parseInt(dur_c_note.getFirstChild().getNodeValue());

					/* u-melodyをつくる */
					Node umelody = xmldoc.createElement("u-melody");
					tmp_chord.appendChild(umelody);
					((Element)umelody).setAttribute("NumAchord",Integer.toString(k++));
					((Element)umelody).setAttribute("_d-start",Integer.toString(Dstart));
					((Element)umelody).setAttribute("_d-end",Integer.toString(Dend));

					int n_num = 0;
					Node dur_p_note = nullnode;
					int p_dur = 0;
					int pj = i;
					// Counts the notes from i onward that share c_dur; pj ends on the last one.
					for(int j = i;j < note_list.getLength();j++){
						Node p_note = note_list.item(j);
						dur_p_note = selectCNode(p_note,"duration",nullnode);
						if(dur_p_note != nullnode)
							p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
						if(p_dur == c_dur){
							n_num++;
							pj = j;
						}
					}

					/* 探索しているdurを持つchord内のnoteが1つだったとき */
					if(n_num == 1){
						Node p_note = note_list.item(pj);
						dur_p_note = selectCNode(p_note,"duration",nullnode);
						p_dur = 0;
						if(dur_p_note != nullnode)
							p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());

						p_note.getParentNode().removeChild(p_note);
						// With only one match the matching note is the one at i, so the outer loop
						// must see index i again after it leaves the list.
						i--;									//removeChild()によるズレを補正
						umelody.appendChild(p_note);
						// Fills the rest of the chord: chord 0..480 with a 240 note gives a
						// forward of duration 240.
						if(p_dur != dur){	//u_melody内のnoteの長さがchordの長さと異なるとき
							Node duration = xmldoc.createElement("duration");
							Node forward = xmldoc.createElement("forward");
							forward.appendChild(duration);
							duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - p_dur)));

							((Element)forward).setAttribute("_d-start",Integer.toString(Dstart + p_dur));
							((Element)forward).setAttribute("_d-end",Integer.toString(Dstart + dur));

							umelody.appendChild(forward);
						}

					/* 探索しているdurを持つchord内のnoteが複数あるとき */
					}else{
						/* t_chordの生成 */
						Node t_chord = xmldoc.createElement("chord");
						umelody.appendChild(t_chord);

						int t_dur = 0;
						for(int j = i;j < note_list.getLength();j++){
							Node p_note = note_list.item(j);
							dur_p_note = selectCNode(p_note,"duration",nullnode);
							p_dur = 0;
							if(dur_p_note != nullnode)
								p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
							if(p_dur == c_dur){

								/* p_note を t_chordに移すことだけを行う*/
								if( i == j)i--;
								p_note.getParentNode().removeChild(p_note);
								j--;
								t_chord.appendChild(p_note);
								t_dur = p_dur;
							}
						}

						((Element)t_chord).setAttribute("_d-start",Integer.toString(Dstart));
						((Element)t_chord).setAttribute("_d-end",Integer.toString(Dstart + t_dur));

						/* t_chordにあたるu_melodyとchordの間の長さを調べ、空白分があった
						 * 場合そこをforwardで補う。*/
						Node duration = xmldoc.createElement("duration");
						t_chord.appendChild(duration);
						duration.appendChild(xmldoc.createTextNode(Integer.toString(t_dur)));

						if(t_dur != dur){
							Node duration_f = xmldoc.createElement("duration");
							Node forward = xmldoc.createElement("forward");
							forward.appendChild(duration_f);
							duration_f.appendChild(xmldoc.createTextNode(Integer.toString(dur - t_dur)));
							((Element)forward).setAttribute("_d-start",Integer.toString(Dstart + t_dur));
							((Element)forward).setAttribute("_d-end",Integer.toString(Dstart + dur));
							umelody.appendChild(forward);
						}

						/* ここまで、探索しているdurを持つchord内のnoteが複数あるとき */
					}

				}//chord内のnote処理終了

				/*  u-melody内のchordの、c-numとc-seqを整定 */
				if(Uchiwake == 1){
					// Chords exist here only when some duration was shared by several notes. If
					// every note was alone, the expansion below still runs.
					NodeList chords = ((Element)tmp_chord).getElementsByTagName("chord");
					if(chords.getLength() > 0){
						Node chord_a = chords.item(0);
						NodeList notes = ((Element)chord_a).getElementsByTagName("note");
						int num = notes.getLength();
						((Element)chord_a).setAttribute("c-num",String.valueOf(num));
						for(int i = 0;i < num;i++){
							Node note = notes.item(i);
							((Element)note).setAttribute("c-seq",String.valueOf(i));
						}

						// tmp_chord replaces the chord as a wrapper and the expansion is skipped.
						// The inner chords lack min_dur, so the loop passes over them.
						chord.getParentNode().insertBefore(tmp_chord,chord);
						((Element)chord_a).setAttribute("c-num",String.valueOf(num));
						chord.getParentNode().removeChild(chord);
						continue;
					}
				}


			/* tmp_chordを、chordレベルへ展開 */
			NodeList um_list = ((Element)tmp_chord).getElementsByTagName("u-melody");
			for(int i = 0;i < um_list.getLength();i++){
				Node um = um_list.item(i);
				NodeList element_in_um = ((Element)um).getChildNodes();
				for(int j = 0;j < element_in_um.getLength();j++){
					Node ele = element_in_um.item(j);
					if(ele.getNodeName().equals("note")){
						((Element)ele).setAttribute("_d-start",Integer.toString(Dstart));
						Node dur_p_note = selectCNode(ele,"duration",nullnode);
						int p_dur = 0;
						if(dur_p_note != nullnode)
							p_dur = Integer.parseInt(dur_p_note.getFirstChild().getNodeValue());
						((Element)ele).setAttribute("_d-end",Integer.toString(Dstart + p_dur));
						chord.getParentNode().insertBefore(ele,chord);
					}
					if(ele.getNodeName().equals("chord"))
						chord.getParentNode().insertBefore(ele,chord);
					}
			}

			chord.getParentNode().removeChild(chord);
			// The chord list is live, so removing the current chord shifts the next one into index
			// kk. The chords inserted above carry no min_dur, so when the loop reaches them the
			// check at the top skips them.
			kk--;		//現在チェックしているchordが消えるので、for文ループ用カウンタを戻す
		}//全chord数まで
	}



	/* u-melodyを検出し、メロディに分解し、音価のその他指定を行う */
	public void ProcessingForInAchord(Document xmldoc,exec_paramter par){

		if(par.TypeMelody != 4){
			ProcessingForInAchord(xmldoc);
			return;
		}
		NodeList voices = xmldoc.getElementsByTagName("voice");
		// Without any voice element there is nothing to regroup by, so the field parameter is set
		// to 1 and the non-voice path runs.
		if(voices.getLength() == 0){
			parameter.TypeMelody = 1;
			ProcessingForInAchord(xmldoc);
			return;
		}

		ReconstructHandByVoice(xmldoc,"righthand");
		ReconstructHandByVoice(xmldoc,"lefthand");

	}

	/* measureに含まれるすべてのelementに対し、voiceの情報を記す */
	private void MarkVoiceForDirection(NodeList elements){

		String p_dstart = "";
		String p_dend = "";
		String p_voice = "";
		int i = 0;

		/*セクション１：　まず左から、最も左寄りの音のvoice情報を、それより右の音に付加する */
		/* 最初のnoteを見つける */
		String c_dstart = "";
		String c_dend = "";

		// If no element has a voice, i ends at the list length and the following pass does
		// nothing.
		for(i = 0;i < elements.getLength();i++){
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if(name_element.equals("#text"))continue;
			// Every non-text item must be an Element or the cast throws.
			if(((Element)element).getElementsByTagName("voice").getLength() != 0){
				p_voice = ((Element)element)
						.getElementsByTagName("voice").item(0)
						.getFirstChild().getNodeValue();

				p_dstart = ((Element)element).getAttribute("_d-start");
				p_dend = ((Element)element).getAttribute("_d-end");
				break;
			}
		}
		/* 次のelementを調べ、voice情報をもたず、かつ時間が被っていればその音もまたpvoiceにする */
		for(int ii = i;ii < elements.getLength();ii++){
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if(name_element.equals("#text"))continue;
			if(((Element)element).getElementsByTagName("voice").getLength() != 0){
				p_voice = ((Element)element)
						.getElementsByTagName("voice").item(0)
						.getFirstChild().getNodeValue();

				p_dstart = ((Element)element).getAttribute("_d-start");
				p_dend = ((Element)element).getAttribute("_d-end");
				continue;
			}
			c_dstart = ((Element)element).getAttribute("_d-start");
			// Only an element starting exactly where the last voiced element ended takes its
			// voice.
			if(c_dstart.equals(p_dend)){
				Node v = xmldoc.createElement("voice");
				v.appendChild(xmldoc.createTextNode(p_voice));
				element.appendChild(v);
			}
		}

		/*セクション２：　まず右から、最も右寄りの音のvoice情報を、それより左の音に付加する */
		/* 最初のnoteを見つける */
		for(i = elements.getLength()-1;i >= 0;i--){
			Node element = elements.item(i);
			String name_element = element.getNodeName();
			if(name_element.equals("#text"))continue;
			if(((Element)element).getElementsByTagName("voice").getLength() != 0){
				p_voice = ((Element)element)
						.getElementsByTagName("voice").item(0)
						.getFirstChild().getNodeValue();

				p_dstart = ((Element)element).getAttribute("_d-start");
				p_dend = ((Element)element).getAttribute("_d-end");
				break;
			}
		}
		/* 次のelementを調べ、voice情報をもたず、かつ時間が被っていればその音もまたpvoiceにする */
		for(int ii = i;ii >= 0;ii--){
			Node element = elements.item(ii);
			String name_element = element.getNodeName();
			if(name_element.equals("#text"))continue;
			if(((Element)element).getElementsByTagName("voice").getLength() != 0){
				p_voice = ((Element)element)
						.getElementsByTagName("voice").item(0)
						.getFirstChild().getNodeValue();

				p_dstart = ((Element)element).getAttribute("_d-start");
				p_dend = ((Element)element).getAttribute("_d-end");
				continue;
			}
			c_dstart = ((Element)element).getAttribute("_d-start");
			if(c_dstart.equals(p_dend)){
				Node v = xmldoc.createElement("voice");
				v.appendChild(xmldoc.createTextNode(p_voice));
				element.appendChild(v);
			}
		}
	}

	private void ReconstructHandByVoice(Document xmldoc,String hd){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0;pp < parts.getLength();pp++){
			Element e_part = (Element)parts.item(pp);
			NodeList hands = e_part.getElementsByTagName(hd);
			for(int i = 0;i < hands.getLength();i++){
				Node handn = hands.item(i);

				/* まずhandn内で使われるvoice番号の最小値と最大値を求める */
				NodeList voices = ((Element)handn).getElementsByTagName("voice");
				// 100 marks that no voice was found. This assumes voice numbers stay below 100.
				int voice_1st = 100;	//便宜的に100
				int voice_end = 0;
				for(int j = 0;j < voices.getLength();j++){
					Node voice = voices.item(j);
					int vnum = Integer.parseInt(voice.getFirstChild().getNodeValue());
					if(voice_1st > vnum)
						voice_1st = vnum;
					if(voice_end < vnum)
						voice_end = vnum;
				}

				/* 使用されるvoice分,melodyを用意 */
				NodeList melodys = ((Element)handn).getElementsByTagName("melody");
				// Each hand must hold at least one melody; item(0) is null otherwise.
				Node melody_org = melodys.item(0);
				((Element)melody_org).setAttribute("NumAchord","0");
				// With a single voice, or none, the hand is left as it is apart from NumAchord "0"
				// on its first melody.
				if(voice_1st != voice_end && voice_1st != 100){

					for(int j = 0;j < (voice_end - voice_1st);j++){
						Node mel = xmldoc.createElement("melody");
						((Element)mel).setAttribute("NumAchord",String.valueOf(j+1));
						handn.appendChild(mel);
					}

					/* もともとあったmelodyの書き直し,および最期の空白分をfordwardで補完 */
					NodeList elements = melody_org.getChildNodes();
					/* default melodyの掃除 */
					for(int j = 0;j < elements.getLength();j++){
						Node element = elements.item(j);
						String name_el = element.getNodeName();
						if(name_el.equals("#text"))continue;
						NodeList voices2 = ((Element)element).getElementsByTagName("voice");
						if(voices2.getLength() == 0)continue;
						Node voice = voices2.item(0);
						int vnum = Integer.parseInt(voice.getFirstChild().getNodeValue());
						// The right hand keeps its lowest voice in melody 0, the left hand its
						// highest. With voices 1..3, right-hand voice 2 goes to melody 1, and
						// left-hand voice 1 goes to melody 2.
						int vc = vnum - voice_1st;
						if(hd.equals("lefthand"))
							vc = voice_end - vnum;
						if(vc == 0)
							continue;
						element.getParentNode().removeChild(element);
						j--;
						// melodys is live, so the melodies appended above sit at indices
						// 1..(voice_end - voice_1st) after the original.
						melodys.item(vc).appendChild(element);
					}

					for(int j = 0;j < melodys.getLength();j++){
						Node melody = melodys.item(j);
						NodeList notes = ((Element)melody).getElementsByTagName("note");
						if(notes.getLength() == 0){
							// Melodies that end up without notes are dropped, and the rest are
							// renumbered consecutively through NumAchord.
							melody.getParentNode().removeChild(melody);
							j--;
						}else{
							((Element)melody).setAttribute("NumAchord",String.valueOf(j));
							/* melody内の間のelementをチェック */
							NodeList ele_s = melody.getChildNodes();
							int d_start = 0;
							for(int k = 0;k < ele_s.getLength();k++){
								Node ele = ele_s.item(k);
								String name = ele.getNodeName();
								if(name.equals("#text"))continue;
								String DStart = ((Element)ele).getAttribute("_d-start");
								String DEnd = ((Element)ele).getAttribute("_d-end");
								if(DStart.equals("") || DEnd.equals(""))
									continue;	//_d-start,_d-endの情報を持たない
								int ele_start = Integer.parseInt(DStart);
								int ele_end = Integer.parseInt(DEnd);
								if(d_start != ele_start){
									Node duration = xmldoc.createElement("duration");
									Node forward = xmldoc.createElement("forward");
									forward.appendChild(duration);
									duration.appendChild(xmldoc.createTextNode(Integer.toString(ele_start - d_start)));
									((Element)forward).setAttribute("_d-start",Integer.toString(d_start));
									((Element)forward).setAttribute("_d-end",Integer.toString(ele_start));
									ele.getParentNode().insertBefore(forward,ele);
									// The forward now sits at k and the element at k+1; this step
									// plus the loop's own step moves past the element. For
									// example, with d_start 0 and an element at 240..480, a
									// forward 0..240 of duration 240 is inserted.
									k++;
								}
								d_start = ele_end;
							}//ele-for

							/*　もともとあったmelodyの書き直し */
							NodeList measure_dur = ((Element)handn.getParentNode()).getElementsByTagName("measure_duration");
							int dur = Integer.parseInt(((Element)measure_dur.item(0)).getAttribute("_dur"));
							// Pads to the measure length, for example dur 1920 and d_start 1440
							// give a trailing forward of 480.
							if(d_start < dur){
								Node duration = xmldoc.createElement("duration");
								Node forward = xmldoc.createElement("forward");
								forward.appendChild(duration);
								duration.appendChild(xmldoc.createTextNode(Integer.toString(dur - d_start)));
								((Element)forward).setAttribute("_d-start",Integer.toString(d_start));
								((Element)forward).setAttribute("_d-end",Integer.toString(dur));
								melody.appendChild(forward);
							}

						}//notes.getLength() != 0のとき
					}//melodys(複数)の整理終了
				}//voice_1st != voice_endのとき的なもの

			}//handの数まで
		}//partの数まで
	}


	/* voiceの異なるuchiwakeに対し、音のつけ替えを行う */
	private void ProcessingForInAchord(Document xmldoc){
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0;pp < parts.getLength();pp++){

			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure_duration");
			for(int kk = 0;kk < measure_list.getLength();kk++){
				Node melody = measure_list.item(kk);	//変数melodyはmeasure_duration element
				Element e_melody = (Element)melody;
				// All five attributes must be present and numeric, or parseInt throws.
				int dur = Integer.parseInt(e_melody.getAttribute("_dur"));
				int right_dur_max = Integer.parseInt(e_melody.getAttribute("right_dur_max"));
				int left_dur_max = Integer.parseInt(e_melody.getAttribute("left_dur_max"));
				int right_dur_NFtotal = Integer.parseInt(e_melody.getAttribute("right_dur_NFtotal"));
				int left_dur_NFtotal = Integer.parseInt(e_melody.getAttribute("left_dur_NFtotal"));

				/***************** right **************/
				Node handn = selectCNode(melody.getParentNode(),"righthand",nullnode);
				if(handn != nullnode){
					ProcessingForInAchordS1(handn,dur);
				}

				/************** left *****************/
				Node handl = selectCNode(melody.getParentNode(),"lefthand",nullnode);
				if(handl != nullnode){
					ProcessingForInAchordS1(handl,dur);
				}


			}//小節をまたぐループ

		}//partの数までループ
	}


	/* melodyの平均音程を返す */
	private int getAverageNotePitch(Node melody){
		// Uses the field xmldoc, which must be set before this runs.
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList step_list = ((Element)melody).getElementsByTagName("step");
		int pitch = 0;
		int n = 0;
		for(int i = 0;i < step_list.getLength();i++){
			Node n_step = step_list.item(i);
			Node n_octave = selectCNode(n_step.getParentNode(),"octave", nullnode);
			if(n_octave == nullnode)
				continue;
			int octave = Integer.parseInt(n_octave.getFirstChild().getNodeValue());
			String s = n_step.getFirstChild().getNodeValue();
			// Maps the step letter to 0..6 from C (C=0, E=2, A=5, B=6) and weights each octave by
			// 8. For example C4 gives 32 and E4 gives 34. The average is truncated by integer
			// division.
			pitch += (s.charAt(0) - "A".charAt(0) + 5) % 7 + 8 * octave;
			n++;
		}
		// With no step that has a sibling octave, 0 is returned.
		if(n == 0)
			return 0;
		return pitch / n;
	}

	/* up,downstem注意 */
	private void PreserveStem(Node preserve_element,NodeList list_element_in_measure,String stem){
		for(int i = 0;i < list_element_in_measure.getLength();i++){
			Node element = list_element_in_measure.item(i);
			NodeList stem_in_element = ((Element)element).getElementsByTagName("stem");
			if(stem_in_element.getLength() == 0)	//stemを持たないとき
				continue;
			String updown = stem_in_element.item(0).getFirstChild().getNodeValue();
			if(updown.equals(stem)){

				NodeList type_list = ((Element)element).getElementsByTagName("type");
				String type = "";
				if(type_list.getLength() != 0)
					type = type_list.item(0).getFirstChild().getNodeValue();
				Node el = element.getParentNode().removeChild(element);
				// Stepping back assumes the list is live and the removed element leaves it.
				i--;
				preserve_element.appendChild(el);
			}
		}
	}




	private void BackFirstNotesToMelody(Node melody,Node preserve_element){

		NodeList pre_element_list = preserve_element.getChildNodes();
		for(int i = 0;i < pre_element_list.getLength();i++){
			Node element = pre_element_list.item(i);
			String Dstart = ((Element)element).getAttribute("_d-start");
			// Only children whose _d-start is the exact string "0" go back. Every child must be an
			// Element.
			if(Dstart.equals("0")){
				Node el = element.getParentNode().removeChild(element);
				i--;
				melody.appendChild(el);
			}
		}
	}

	private void BackToPreservedStem(Node melody,Node preserve_element){
		NodeList pre_element_list = preserve_element.getChildNodes();
		for(int i = 0;i < pre_element_list.getLength();i++){
			Node element = pre_element_list.item(i);
			// Moves every preserved child, keeping their order, to the end of melody.
			Node el = element.getParentNode().removeChild(element);
			i--;
			melody.appendChild(el);
		}
	}






	/**
	 * Splits one hand's melody into several melody voices and returns them under the hand, moved
	 * from a detached tmp_hand; the old melody element is dropped.
	 */
	private void ProcessingForInAchordS1(Node hand, int dur) {
		// Passed as the default to selectCNode; results are compared by identity against this node
		// to detect "not found".
		Node nullnode = xmldoc.createElement("nullnode");

		Node melody = selectCNode(hand, "melody", nullnode);
		NodeList list_element_in_measure = melody.getChildNodes();

		// The child list is live, so removing a backup shrinks it; kk-- revisits the same index.
		for (int kk = 0; kk < list_element_in_measure.getLength(); ++kk) {
			Node m_element = list_element_in_measure.item(kk);
			if (m_element.getNodeName().equals(new String("backup"))) {
				m_element.getParentNode().removeChild(m_element);
				kk--;
			}
		}

		// Melody의 stem의 개수를 센다.
		NodeList stem_list = ((Element) melody)
				.getElementsByTagName("stem");

		int stem_up = 0;
		int stem_down = 0;

		for (int kk = 0; kk < stem_list.getLength(); ++kk) {
			Node stem = stem_list.item(kk);
			if (stem.getFirstChild().getNodeValue().equals(new String("up")))
				stem_up++;
			if (stem.getFirstChild().getNodeValue().equals(new String("down")))
				stem_down++;
		}

		// Detached container that collects the new melodies; they move into hand only at the end.
		Node tmp_hand = xmldoc.createElement("hand");
		Node preserve_element = xmldoc.createElement("preserve");
		String first_stem = new String("mix");

		for( int kk = 0; kk < parameter.NumMelody; kk++ ){ // each melody

			Node tmp_melody = xmldoc.createElement("melody");
			((Element)tmp_melody).setAttribute("NumAchord", Integer.toString(kk));
			int Snum = 0;    	

			String stem = new String("mix");

			// The first voice takes the hand's own side: left hand prefers down stems, right hand
			// prefers up, falling back to the other when none exist.
			if(kk==0){
				// Stem 체크! 첫 노드
				if( hand.getNodeName().equals(new String("lefthand")) )
				{
					if( stem_down != 0 ) stem = new String("down");
					else if( stem_up != 0 ) stem = new String("up");
				}
				// 오른손일 경우
				else   
				{
					if( stem_up != 0 ) stem = new String("up");
					else if( stem_down != 0 ) stem = new String("down");
				}   	
			}
			if(kk==0) first_stem = stem;
			if(kk==1){
				if(first_stem.equals(new String("up"))&&stem_down != 0) stem  = new String("down");
				if(first_stem.equals(new String("down"))&&stem_up != 0)stem  = new String("up");
			}

			// TypeMelody 2 never splits by stem.
			if(parameter.TypeMelody == 2) stem = new String("mix");

			NodeList measure_d_list = ((Element)hand.getParentNode()).getElementsByTagName("measure_duration");
			Node measure_d = measure_d_list.item(0);

			int dur_m =Integer.parseInt(((Element) measure_d).getAttribute(
			"_dur"));
			int dur_NFtotal =Integer.parseInt(((Element) measure_d).getAttribute(
			"right_dur_NFtotal"));
			dur_NFtotal =Integer.parseInt(((Element) measure_d).getAttribute(
			"left_dur_NFtotal"));
			if( hand.getNodeName().equals(new String("righthand")) )
			{
				dur_NFtotal =Integer.parseInt(((Element) measure_d).getAttribute(
				"right_dur_NFtotal"));
			}
			else
			{
				dur_NFtotal =Integer.parseInt(((Element) measure_d).getAttribute(
				"left_dur_NFtotal"));
			}
			// If the measure duration is at least this hand's NF total, stems are not used to
			// split voices.
			if(dur_m>=dur_NFtotal) stem=new String("mix");

			// Keeping one stem direction passes the opposite direction to PreserveStem before
			// reconstructNodes, and BackToPreservedStem is called afterwards with the same
			// preserve_element.
			if(stem.equals(new String("up")))
			{
				PreserveStem(preserve_element, list_element_in_measure, "down");
			}
			if(stem.equals(new String("down")))
			{
				PreserveStem(preserve_element, list_element_in_measure, "up");
			}

			//preserve_element에서 첫 음표들을 melody로 되돌린다
			if(parameter.TypeMelody == 3){
				BackFirstNotesToMelody(melody, preserve_element);
			}
			// reconstructNodes moves the chosen elements out of melody, so each pass sees only
			// what earlier voices left.
			Snum = reconstructNodes( tmp_melody, list_element_in_measure, 0, dur, hand );
			//stem을 유지했다면, 보존해 둔 요소를 melody로 되돌린다.
			if(stem.equals(new String("mix")) ==false)	BackToPreservedStem(melody, preserve_element);

			// A voice that took no elements ends the loop before it is appended, so fewer than
			// NumMelody melodies may result.
			if( Snum == 0 ) break;
			tmp_hand.appendChild(tmp_melody);
		}

		NodeList melody_list_in_tmp_hand = ((Element)tmp_hand).getElementsByTagName("melody");
		// Starts at 1, so the first voice is kept even when it has no notes; kk-- offsets removals
		// from the live list.
		for(int kk=1; kk<melody_list_in_tmp_hand.getLength(); kk++){
			Node tmp_melody = melody_list_in_tmp_hand.item(kk);
			NodeList note_list =((Element)tmp_melody).getElementsByTagName("note");
			
			if(note_list==null||note_list.getLength()==0){
				// 길이가 0인 요소를 melody로 되돌리고 빈 melody를 지운다.
				NodeList t_element_list = tmp_melody.getChildNodes();
				for(int i=0; i<t_element_list.getLength(); i++){
					Node t_element = t_element_list.item(i);
					if(t_element.getNodeName().equals("#text")) continue;
					String s_start = ((Element)t_element).getAttribute("_d-start");
					if(s_start.length()==0) continue;
					String s_end = ((Element)t_element).getAttribute("_d-end");
					// Zero-length elements (start equals end) go back to melody instead of being
					// dropped with the voice.
					if(s_end.equals(s_start)) {
						tmp_melody.removeChild(t_element);
						i--;
						melody.appendChild(t_element);
					}
				}
				tmp_melody.getParentNode().removeChild(tmp_melody);
				kk--;
				continue;
			}
			
			// With RmRestMeasure 0, a voice made only of rests is removed the same way.
			if(parameter.RmRestMeasure==0){
				int num = 0;
				for(int i=0; i<note_list.getLength(); i++){
					Node note = note_list.item(i);
					if(selectCNode(note, "rest", nullnode)!=nullnode)
					{
						num++;
					}
				}
				
				if(num==note_list.getLength()) {
					NodeList t_melody_list = tmp_melody.getChildNodes();
					for(int i=0; i<t_melody_list.getLength(); i++){
						Node t_melody = t_melody_list.item(i);
						if(t_melody.getNodeName().equals("#text")) continue;
						String s_start = ((Element)t_melody).getAttribute("_d-start");
						if(s_start.length()==0) continue;
						String s_end = ((Element)t_melody).getAttribute("_d-end");
						if(s_end.equals(s_start)){ 
							tmp_melody.removeChild(t_melody);
							i--;
							melody.appendChild(t_melody);
						}
					}
					tmp_melody.getParentNode().removeChild(tmp_melody); //rest만 있는 melody를 지운다.		
					kk--;
					continue;
				}
			}
		}

		///////////////////////////////////////////////////////////////////////////////////
		NodeList tmp_melody_list = ((Element)tmp_hand).getElementsByTagName("melody");
		// Voices are reordered only for TypeMelody outside 1..3: right hand by descending average
		// pitch, left hand ascending.
		if(parameter.TypeMelody < 1 || parameter.TypeMelody > 3){
			
			if(tmp_melody_list.getLength()==0) return;
			
			// 평균 음높이로 melody 순서를 정렬한다.
			if(hand.getNodeName().equals(new String("righthand"))==true) {
				for(int i=0; i<tmp_melody_list.getLength()-1; i++){

					int min = getAverageNotePitch(tmp_melody_list.item(i));
					int k=i;
					for(int j=i+1; j<tmp_melody_list.getLength(); j++){
						int aj = getAverageNotePitch(tmp_melody_list.item(j));
						if(aj>min) {
							min = aj;
							k = j;
						}
					}
					// With k != i, replaceChild puts item i at k's place and returns item k; the
					// live list is re-read, so insertBefore puts k at position i, a swap.
					Node old =tmp_hand.replaceChild(tmp_melody_list.item(i), tmp_melody_list.item(k));
					tmp_hand.insertBefore(old, tmp_melody_list.item(i));
				}    	
			}	
			else{
				for(int i=0; i<tmp_melody_list.getLength()-1; i++){

					int min = getAverageNotePitch(tmp_melody_list.item(i));
					int k=i;
					for(int j=i+1; j<tmp_melody_list.getLength(); j++){
						int aj = getAverageNotePitch(tmp_melody_list.item(j));
						if(aj<min) {
							min = aj;
							k = j;
						}
					}
					Node old =tmp_hand.replaceChild(tmp_melody_list.item(i), tmp_melody_list.item(k));
					tmp_hand.insertBefore(old, tmp_melody_list.item(i));
				}    	
			}
		}	
		
		//////////////////////////////////////////////////////////////////////////////////
		for(int i=0; i<tmp_melody_list.getLength(); i++){
			Node n_melody = tmp_melody_list.item(i);
			((Element)n_melody).setAttribute("NumAchord", Integer.toString(i));
			NodeList list_in_melody = n_melody.getChildNodes();
			for(int j=0; j<list_in_melody.getLength(); j++){
				Node element = list_in_melody.item(j);
				// Elements still left in melody that start at the same time as a voice element are
				// moved in front of it; j++ keeps j on the beam-group after each insertion before
				// it.
				if(element.getNodeName().equals("beam-group")) {
					NodeList list_ele_in_beam_group = element.getChildNodes();
					for(int j2=0; j2<list_ele_in_beam_group.getLength(); j2++){
						Node ele = list_ele_in_beam_group.item(j2);
						if(ele.getNodeName().equals("#text")) continue;
						if(ele.getNodeName().equals("duration")) continue;
						String s_start = ((Element)ele).getAttribute("_d-start");
						int Dstart = Integer.parseInt(s_start);
						for(int k=0; k<list_element_in_measure.getLength(); k++){
							Node n_elem = list_element_in_measure.item(k);
							int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("_d-start"));
							if( Dstart == N_Dstart ) {
								n_elem.getParentNode().removeChild(n_elem);
								n_melody.insertBefore(n_elem, element);
								k--;
								j++;
							}
						}
					}
				}
				else{
					int Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
					for(int k=0; k<list_element_in_measure.getLength(); k++){
						Node n_elem = list_element_in_measure.item(k);
						int N_Dstart = Integer.parseInt(((Element)n_elem).getAttribute("_d-start"));
						if( Dstart == N_Dstart ) {
							n_elem.getParentNode().removeChild(n_elem);
							n_melody.insertBefore(n_elem, element);
							k--;
						}
					}
				}
			}
		}
		
		NodeList tmp_element_list_in_hand = ((Element)tmp_hand).getChildNodes();
		if(tmp_element_list_in_hand.getLength()==0) return;
		
		Node n_melody = tmp_element_list_in_hand.item(0);

		// 남은 요소를 모두 첫 melody로 옮긴다. (목록이 줄어들므로 항상 첫 요소를 꺼낸다)
		for(int i=0; i<list_element_in_measure.getLength(); i++){
			Node m_element = list_element_in_measure.item(i);
			m_element.getParentNode().removeChild(m_element);
			n_melody.appendChild(m_element);
			i--;
		}
		
		sortNotesByDuration(n_melody);
		
		hand.removeChild(melody); //기존 melody를 지우고 tmp_hand의 melody들을 hand로 옮긴다.
		
		
		// appendChild moves the node out of tmp_hand, so i stays at 0 until it is empty.
		for(int i=0; i<tmp_element_list_in_hand.getLength(); i++){
			Node n_melody_all = tmp_element_list_in_hand.item(i);
			hand.appendChild(n_melody_all);
			i--;
		}
		
		return;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private int reconstructNodes(Node dest_node, NodeList source_list, int j, int dur, Node hd){
		Node nullnode = xmldoc.createElement("nullnode");
		int max_pitch = 0;
		int min_pitch = 9999;
		int Dstart;

		int nearest_dur = 9999;
		// Reaching dur ends the recursion.
		if( j == dur ) return 0;

		int source_zero=1;
		if( source_list.getLength() == 0 ) source_zero=0;
		int return_empty=0;

		int n = 0;
		if( source_list.getLength() != 0 ) {
			int Dend = 0;
			Dstart = 0;
			int i;
			for( i=0; i<source_list.getLength(); i++ ){
				Node element = source_list.item(i);
				Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
				Dend = Integer.parseInt(((Element)element).getAttribute("_d-end"));
				if( Dstart!=Dend )
					if( Dstart<dur ) break;
			}
			if(i==source_list.getLength()){ 
				return_empty=1;
			}
			else if( Dstart >= dur ) return 0;

			n = 0;
			nearest_dur = 9999;
			// j 이후 가장 가까운 시작 위치를 찾는다.
			for( i=0; i<source_list.getLength(); i++ ){
				Node element = source_list.item(i);
				Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
				if( Dstart >= j ){
					if( nearest_dur> Dstart){
						nearest_dur = Dstart;
						n = i; }
				}	
			}
		}	

		// A gap before the next start becomes a forward, e.g. j 0, next start 240 gives duration
		// 240 with _d-start 0 and _d-end 240; with no later start it fills to dur.
		if(nearest_dur != j){
			if(nearest_dur == 9999) nearest_dur = dur;
			// 빈 구간을 forward 노드로 채운다.
			Node new_node = xmldoc.createElement("duration");
			Node new_node2 = xmldoc.createElement("forward");
			new_node2.appendChild(new_node);
			new_node.appendChild(xmldoc.createTextNode(Integer.toString(nearest_dur-j)));

			((Element)new_node2).setAttribute("_d-start", Integer.toString(j));
			((Element)new_node2).setAttribute("_d-end", Integer.toString(nearest_dur));
			dest_node.appendChild(new_node2);

			return reconstructNodes( dest_node, source_list, nearest_dur, dur, hd );
		}

		if(source_zero==0){
			
			return 0;
		}
		// 왼손은 가장 낮은 음, 오른손은 가장 높은 음을 고른다.
		if(hd.getNodeName().equals(new String("lefthand"))==true) {
			
			n = -1;
			// Here max_pitch works as a running minimum, so it starts high.
			max_pitch = 9999;
			for( int i=0; i<source_list.getLength(); i++ ){
				Node element = source_list.item(i);
				Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
				int Dend = Integer.parseInt(((Element)element).getAttribute("_d-end")); 
				
				if( Dstart == j ){
					if(n==-1) n = i;
					Node oct = selectCNode(element, "octave", nullnode);
					if( oct != nullnode ){
						int octave = Integer.parseInt(oct.getFirstChild().getNodeValue());
						Node step = selectCNode( element, "step", nullnode);
						String s = step.getFirstChild().getNodeValue();
						char[] rLetter1 = s.toCharArray();//letter[0]
						char[] rLetter2 = "A".toCharArray();//letter[0]
						// Orders C..B as 0..6 inside an octave: C4 gives (2+5)%7+32 = 32, A4 gives
						// 5+32 = 37, B4 gives 6+32 = 38.
						int pitch = (rLetter1[0]-rLetter2[0]+5)%7 + 8*octave;
						if( max_pitch > pitch ){
							
							max_pitch = pitch;
							n = i;
						}
					}
					else
					{
						// Without a direct octave child, every descendant octave is checked
						// against its parent's step.
						NodeList oct_list = ((Element)element).getElementsByTagName("octave");
						
						for(int ii =0; ii<oct_list.getLength(); ii++){
							Node oct_below = oct_list.item(ii);
							Node step_below = selectCNode(oct_below.getParentNode(), "step", nullnode);
							int octave = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
							String s = step_below.getFirstChild().getNodeValue();
							char[] rLetter1 = s.toCharArray();//letter[0]
							char[] rLetter2 = "A".toCharArray();//letter[0]
							int pitch = (rLetter1[0]-rLetter2[0]+5)%7 + 8*octave;
							if( max_pitch > pitch){
								max_pitch = pitch;
								n = i;
							}	
						}
						
						
					}

				}
			}
		}
		else{
			n = -1;
			max_pitch = 0;
			for( int i=0; i<source_list.getLength(); i++ ){
				Node element = source_list.item(i);
				Dstart = Integer.parseInt(((Element)element).getAttribute("_d-start"));
				int Dend = Integer.parseInt(((Element)element).getAttribute("_d-end")); 
				if( Dstart == j ){
					if(n==-1) n = i;
					Node oct = selectCNode(element, "octave", nullnode);
					if( oct != nullnode ){
						int octave = Integer.parseInt(oct.getFirstChild().getNodeValue());
						Node step = selectCNode( element, "step", nullnode);
						String s = step.getFirstChild().getNodeValue();
						char[] rLetter1 = s.toCharArray();//letter[0]
						char[] rLetter2 = "A".toCharArray();//letter[0]
						int pitch = (rLetter1[0]-rLetter2[0]+5)%7 + 8*octave;
						if( max_pitch < pitch ){
							max_pitch = pitch;
							n = i;
						}
					}
					else
					{
						NodeList oct_list = ((Element)element).getElementsByTagName("octave");
						
						for(int ii =0; ii<oct_list.getLength(); ii++){
							Node oct_below = oct_list.item(ii);
							Node step_below = selectCNode(oct_below.getParentNode(), "step", nullnode);
							int octave = Integer.parseInt(oct_below.getFirstChild().getNodeValue());
							String s = step_below.getFirstChild().getNodeValue();
							char[] rLetter1 = s.toCharArray();//letter[0]
							char[] rLetter2 = "A".toCharArray();//letter[0]
							int pitch = (rLetter1[0]-rLetter2[0]+5)%7 + 8*octave;
							if( max_pitch < pitch){
								
								max_pitch = pitch;
								n = i;
							}	
						}
						
						
					}

				}
			}
		}

		Node element = source_list.item(n);
		int Dend = Integer.parseInt(((Element)element).getAttribute("_d-end"));
		element.getParentNode().removeChild(element);
		dest_node.appendChild(element);

		return reconstructNodes( dest_node, source_list, Dend, dur, hd ) + 1;
	}
	

	
	
	
	/**
	 * Replaces each key's numeric first child with sharp, flat or natural elements.
	 */
	public void PurseKeyElement(Document xmldoc_1) {

		NodeList parts= xmldoc_1.getElementsByTagName("part");

		for (int pp = 0; pp < parts.getLength(); pp++) {
			Element part = (Element) parts.item(pp);
			NodeList measures = part.getElementsByTagName("measure");
			for (int mm = 0; mm < measures.getLength(); mm++) {
				Element measure = (Element) measures.item(mm);
				int key=0;
				int c;
				NodeList list6 = measure.getElementsByTagName("key");
				for (int kk = 0; kk < list6.getLength(); ++kk) {	
					Node key_node = list6.item(kk);
					if(key_node.getFirstChild()==null) continue;
					// Keys already holding sharp or flat children are skipped, so a second run
					// leaves them as they are.
					if(key_node.getFirstChild().getNodeName().substring(0,4).equals(new String("shar"))) continue;
					if(key_node.getFirstChild().getNodeName().substring(0,4).equals(new String("flat"))) continue;
					key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
					
					//각 마디의  키값에 대해서, 키값을 삭제시켜주고, 그 자리에만 조표를 넣어주면 된다. 
					key_node.removeChild(key_node.getFirstChild());
					
					if(key==0) {
						Node natural_n = key_node.getFirstChild();
						if(natural_n == null) continue;
						String natural = natural_n.getNodeName();
						if(natural.equals(new String("natural"))==true||natural.equals(new String("cancel"))==true)
						{
							int natu = Integer.parseInt(natural_n.getFirstChild().getNodeValue());
							key_node.removeChild(key_node.getFirstChild());
							Node nnatural =xmldoc_1.createElement("natural");
							// Below 4 the sign is repeated; 4 or more becomes one element carrying
							// the count, e.g. key 5 gives sharp5, key -6 gives flat6.
							if(natu<4){
								
								for(c=0;c<natu;c++)
								{
									key_node.appendChild(nnatural.cloneNode(true));
								}}
							else if(natu>=4)
							{
								Node natural4 =xmldoc_1.createElement("natural" + String.valueOf(natu));
								key_node.appendChild(natural4.cloneNode(true));
							}
						}
					}
					
					else if(0<key&&key<4){
						Node nsharp =xmldoc_1.createElement("sharp");

						for(c=0;c<key;c++)
						{
							key_node.appendChild(nsharp.cloneNode(true));
						}
					}
					else if(key>=4)
					{

						Node sharp4 =xmldoc_1.createElement("sharp" + String.valueOf(key));
						key_node.appendChild(sharp4.cloneNode(true));

					}

					else if(-4<key&&key<0){
						Node nflat =xmldoc_1.createElement("flat");

						for(c=0;c<Math.abs(key);c++)
						{
							key_node.appendChild(nflat.cloneNode(true));
						}
					}
					else if(key<=-4)
					{
						Node flat4 =xmldoc_1.createElement("flat" + String.valueOf(-key));
						key_node.appendChild(flat4.cloneNode(true));
					}
				}
			}
		}
	}

	public void PurseKeyElementVision(Document xmldoc_1) {


				NodeList parts= xmldoc_1.getElementsByTagName("part");

				for (int pp = 0; pp < parts.getLength(); pp++) {
					Element part = (Element) parts.item(pp);
					NodeList measures = part.getElementsByTagName("measure");
					// Reset per part so naturals never depend on the previous part.
					prev_key = 0;
					int key=0;
					for (int mm = 0; mm<measures.getLength(); mm++) {
						Element measure = (Element) measures.item(mm);
						NodeList list6 = measure.getElementsByTagName("key");
						for (int kk = 0; kk < list6.getLength(); ++kk) {	
							Node key_node = list6.item(kk);
							boolean RIGHTHAND=true;
							if(key_node.getFirstChild()==null) continue;
							if(key_node.getFirstChild().getNodeName().substring(0,4).equals(new String("shar"))) continue;
							if(key_node.getFirstChild().getNodeName().substring(0,4).equals(new String("flat"))) continue;
							
							key = Integer.parseInt(key_node.getFirstChild().getNodeValue());
							key_node.removeChild(key_node.getFirstChild());
							insertKeySign(xmldoc_1, key_node, key);
							
						}
						// key keeps its value across measures without a key, so prev_key holds the
						// last key seen in the part.
						prev_key = key;
					}
				}    
	}
	private int prev_key = 0;
	// 이전 조표를 기준으로 key 값에 맞는 조표나 제자리표를 넣는다.
	private void insertKeySign(Document xml, Node key_node, int key){
		int natu =0;
		if(key==0) {
			// Key 0 after key 0 inserts nothing; after key -3 it inserts three natural elements.
			if(prev_key==0) return;
			if(prev_key!=0) natu = Math.abs(prev_key);
			
			Node kn = key_node.getFirstChild();
			if(kn != null)key_node.removeChild(kn);
			Node nnatural =xml.createElement("natural");
			
			if(natu<4){
				
				for(int c=0;c<natu;c++)
				{
					key_node.appendChild(nnatural.cloneNode(true));
				}
				return;
			}
			else if(natu>=4)
			{
				Node natural4 =xml.createElement("natural" + String.valueOf(natu));
				key_node.appendChild(natural4.cloneNode(true));
				return;
			}
			return;
		}
		natu =key;
		if(0<key&&key<4){
			Node nsharp =xml.createElement("sharp");

			for(int c=0;c<key;c++)
			{
				key_node.appendChild(nsharp.cloneNode(true));
			}
			return;
		}
		else if(key>=4)
		{

			Node sharp4 =xml.createElement("sharp" + String.valueOf(key));
			key_node.appendChild(sharp4.cloneNode(true));
			return;

		}

		else if(-4<key&&key<0){
			Node nflat =xml.createElement("flat");

			for(int c=0;c<Math.abs(key);c++)
			{
				key_node.appendChild(nflat.cloneNode(true));
			}
			return;
		}
		else if(key<=-4)
		{
			Node flat4 =xml.createElement("flat" + String.valueOf(-key));
			key_node.appendChild(flat4.cloneNode(true));
			return;
		}
	}
	
	private void PurseTimeElement(Document xmldoc_1) {
		NodeList list11= xmldoc_1.getElementsByTagName("time");
		// Starts at 1, so the first time element stays where it is.
		for(int kk=1; kk<list11.getLength(); kk++){
			Node node8 =list11.item(kk);
			if( !node8.getParentNode().getNodeName().equals(new String("righthand") ) &&
					!node8.getParentNode().getNodeName().equals(new String("lefthand") ) ){
				NodeList list12 = node8.getChildNodes();
				// Two getNextSibling steps skip the whitespace text between elements; node9 and
				// node10 are the second and fourth following siblings of the time's parent.
				Node node9 = node8.getParentNode().getNextSibling().getNextSibling();
				NodeList list13 = node9.getChildNodes();
				Node node10 = node8.getParentNode().getNextSibling().getNextSibling().getNextSibling().getNextSibling();
				NodeList list14 = node10.getChildNodes();
				Node timecheck = xmldoc_1.createElement("timecheck");
				// item(0) is re-read from the live list, so the copied time lands before the
				// timecheck inserted here.
				node9.insertBefore(timecheck.cloneNode(true), list13.item(0));
				node10.insertBefore(timecheck.cloneNode(true), list14.item(0));
				Node node11 = node8.getParentNode().removeChild(node8);
				node9.insertBefore(node11.cloneNode(true), list13.item(0));
				node10.insertBefore(node11.cloneNode(true), list14.item(0));
			}
		}

	}

/**
 * Reshapes the score DOM in place: groups chord notes under "chord" elements, folds or blanks the
 * hands of single-staff parts, prunes backup/forward, and adds a measure_duration element to each
 * measure.
 */
	// waon: 和音の構成音を先頭に挿入するか末尾に追加するか(右手と左手で逆になる)
	
	//         Placing notes in a chord

	private void StructChord(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp<parts.getLength(); pp++){
			NodeList measure_list = ((Element)parts.item(pp)).getElementsByTagName("measure");
			for(int ii=0; ii<measure_list.getLength(); ii++){
				NodeList list1 = ((Element)measure_list.item(ii)).getElementsByTagName("note");
				for(int i = 0; i < list1.getLength(); i++){
					boolean a = false;
					Node note1 = list1.item(i);
					NodeList list2 = note1.getChildNodes();
					for(int j = 0; j < list2.getLength(); j++){
						// note中のchordノードを含んでいるとき
						if(list2.item(j).getNodeName().equals("chord")){
							Node EL;
							note1.removeChild(list2.item(j));
							a = true;
							
							Node node2 = note1;
							while(node2!=null && !node2.getNodeName().equals("chord")){
								node2 = node2.getPreviousSibling();
							}
							
							// Searches every note already in the chord and deep-copies only the
							// first ornaments block onto the note joining it.
							NodeList ornaments = ((Element)node2).getElementsByTagName("ornaments");
							if (ornaments.getLength() != 0) {
								Node orn = ornaments.item(0).cloneNode(true);
								note1.appendChild(orn);
							}
							
							// noteの移動
							EL = note1.getParentNode().removeChild(note1);
		
							// 右手・左手とwaonによって和音内の挿入位置を決める
							if(node2.getParentNode().getParentNode().getNodeName().equals("righthand")){
								if(waon){
									Node EL2 = node2.getFirstChild();
									EL2.getParentNode().insertBefore(EL, EL2);
								}else{
									node2.appendChild(EL);
								}
							}else if(node2.getParentNode().getParentNode().getNodeName().equals("lefthand")){
								if(waon){
									node2.appendChild(EL);
								}else{
									Node EL2 = node2.getFirstChild();
									EL2.getParentNode().insertBefore(EL, EL2);
								}
							}
							// The child list is live and has just lost its chord child, so the
							// scan stops here and does not read shifted indices.
							break;
						}
					}
				// 次の音がchordを持つ場合、この音をchordノードで包む
					if(!a&&(i<(list1.getLength())-1)){
						NodeList list4 = list1.item(i+1).getChildNodes();
						for(int k = 0; k < list4.getLength(); k++){
							if(list4.item(k).getNodeName().equals("chord")){
								Element nodechord = xmldoc.createElement("chord");
								nodechord.setAttribute("sequence", ((Element)note1).getAttribute("sequence"));
								Node pareNode = note1.getParentNode();
								pareNode.insertBefore(nodechord,note1);
								
								Node EL = note1.getParentNode().removeChild(note1);
								nodechord.appendChild(EL);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first direct child with that node name. It returns nu when there is none, so
	 * callers can pass a placeholder node and chain calls without null checks.
	 */
	public static Node selectCNode(Node n, String word, Node nu){
		NodeList nl = n.getChildNodes();
		for(int e = 0; e<nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals(word)){
				return nl.item(e);
			}
		}
		return nu;
	}
	
	/**
	 * Same result as selectCNode, but found by a descendant search filtered to direct children.
	 */
	public static Node selectCNode_Rev(Node n, String word, Node nu){
		NodeList nl = ((Element)n).getElementsByTagName(word);
		if(nl.getLength() == 0){
			return nu;
		}else{
			for(int e = 0; e < nl.getLength(); e++){
				if(nl.item(e).getParentNode().isSameNode(n)){
					return nl.item(e);
				}
			}
		}
		return nu;
	}
	
	/**
	 * Average pitch of the notes and each chord's first note. Every step match adds pitch[jj][3]
	 * and counts once. Every octave adds octave*8 but is not counted. With step values 2 and 0 at
	 * octaves 4 and 5: (2+32+0+40)/2 = 37. It returns 0 when no step matched.
	 */
	public int heikinStep(Node me){

		
		int htakasa = 0;
		NodeList nl = me.getChildNodes();
		int takasa = 0, kazu = 0;
		for(int e = 0; e < nl.getLength(); e++){
			if(nl.item(e).getNodeName().equals("note")){
				Node step = selectCNode(nl.item(e), "step", null);
				if(step!=null){
					for(int jj = 0; jj<7; jj++){
						if(step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0]))){
							takasa += OctalNote.pitch[jj][3];
							kazu++;
						}
					}
				}
				
				Node oct = selectCNode(nl.item(e),"octave",null);
				if(oct!=null){
					takasa += Integer.parseInt(oct.getFirstChild().getNodeValue())*8;
				}
			}
			
			if(nl.item(e).getNodeName().equals("chord")){
				Node step = selectCNode(selectCNode(nl.item(e), "note", null), "step", null);
				if(step!=null){
					for(int jj = 0; jj<7; jj++){
						if(step.getFirstChild().getNodeValue().equals(Character.toString(OctalNote.pitch[jj][0]))){
							takasa += OctalNote.pitch[jj][3];
							kazu++;
						}
					}

				}
				Node oct = selectCNode(selectCNode(nl.item(e), "note", null),"octave",null);
				if(oct!=null){
					takasa += Integer.parseInt(oct.getFirstChild().getNodeValue())*8;
				}

			}
		}
		if(kazu!=0){
			htakasa = takasa / kazu;
		}else{
			htakasa = 0;
		}
		return htakasa;
	}
	public boolean CheckScoreTypeAndReconstructSingle(Document xmldoc, exec_paramter par){
		Node nullnode = xmldoc.createElement("nullnode");
		boolean typeofnote = CheckScoreType(xmldoc, par);
		NodeList parts = xmldoc.getElementsByTagName("part");
		// A piano score with a single part is left as it is. Every other path returns false.
		if( typeofnote && parts.getLength()==1 ){
			return typeofnote;
		}else{
			for(int p=0;p<parts.getLength();p++){
				Node part = parts.item(p);
				typeofnote = CheckScoreType(part, par);
				NodeList measure_list = ((Element)part).getElementsByTagName("measure");
				System.out.println("PART = "+((Element)part).getAttribute("id")+", par.dan = "+par.dan);
				// A part read as a right hand only has its left hand marked dummy.
				if(par.dan==1){
					for(int i=0;i<measure_list.getLength();i++){
						Node measure = measure_list.item(i);
						Node left = selectCNode(measure, "lefthand", nullnode);
						((Element)left).setAttribute("type", "dummy");
					}
				}else{
					for(int i=0;i<measure_list.getLength();i++){
						Node measure = measure_list.item(i);
						Node right = selectCNode(measure, "righthand", nullnode);
						// Otherwise the right hand's content moves into the left hand, and the
						// left hand's old melody becomes the right hand's dummy content.
						Node left = selectCNode(measure, "lefthand", nullnode);
						((Element)right).setAttribute("type", "dummy");
						Node dummy = selectCNode(left,"melody",nullnode);
						if(dummy != nullnode) left.removeChild(dummy);
						NodeList element_list_in_right = right.getChildNodes();
						for(int j=0;j<element_list_in_right.getLength();j++){
							Node element = element_list_in_right.item(j);
							right.removeChild(element);
							// The child list is live, so the index is stepped back after each
							// removal.
							j--;
							left.appendChild(element);
						} 
						right.appendChild(dummy);
					}
					
				}
			}
		}
		return false;
	}
	private void PostProcessingForSectionBySection(Document xmldoc_tmp, exec_paramter par ){
		// Piano (2) and 0 scores are left unchanged. Otherwise the unused hand is emptied and
		// marked dummy.
		if((par.dan==2)||(par.dan==0))return;
		NodeList handn=null;
		if(par.dan==1)handn=xmldoc_tmp.getElementsByTagName("lefthand");
		if(par.dan==-1)handn=xmldoc_tmp.getElementsByTagName("righthand");
		for(int i=0;i<handn.getLength();i++){
			Node h_node = handn.item(i);
			((Element)h_node).setAttribute("type", "dummy");
			((Element)h_node).removeAttribute("_b-code");
			((Element)h_node).removeAttribute("_b-code0");
			((Element)h_node).removeAttribute("repeat");
			NodeList h_list = h_node.getChildNodes();
			for(int j=0;j<h_list.getLength();j++){
				Node h = h_list.item(j);
				h.getParentNode().removeChild(h);
				j--;
				}
		}
		// Uses the field parameter, not par. A score without a title element is left as it is.
		if(parameter.select_part==2){
			NodeList title = xmldoc_tmp.getElementsByTagName("title");
			Node t = title.item(0);
			if(t != null) t.getParentNode().removeChild(t);
		}
	}
	private void PostProcessingForSinglePart(Document xmldoc, exec_paramter par ){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp<parts.getLength(); pp++){
			NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
			int m = 0;
			for(;m<measures.getLength();m++){
				NodeList hands = ((Element)measures.item(m)).getElementsByTagName("righthand");
				for(int i=0;i<hands.getLength();i++){
					Node hd = hands.item(i);
					if(((Element) hd).getAttribute("type").equals("dummy")){
						NodeList nodes = hd.getChildNodes();
						for(int j = 0;j < nodes.getLength();j++){
							Node nd = nodes.item(j);
							String n_nd = nd.getNodeName();
							// Dummy hands keep only text nodes and melody elements.
							if( (!( n_nd.equals("#text") )) && (!( n_nd.equals("melody") ))){
								nd.getParentNode().removeChild(nd);
								j--;
							}	
						}		
					}
				}
				hands = ((Element)measures.item(m)).getElementsByTagName("lefthand");
				for(int i=0;i<hands.getLength();i++){
					Node hd = hands.item(i);
						if(((Element) hd).getAttribute("type").equals("dummy")){
							NodeList nodes = hd.getChildNodes();
							for(int j = 0;j < nodes.getLength();j++){
								Node nd = nodes.item(j);
								String n_nd = nd.getNodeName();
								if( (!( n_nd.equals("#text") )) && (!( n_nd.equals("melody") ))){
									nd.getParentNode().removeChild(nd);
									j--;
								}	
							}
						}
				}
				if((par.dan!=2)&&(par.dan!=0)){
					NodeList hand=null;
					if(par.dan==1)hand=((Element)measures.item(m)).getElementsByTagName("lefthand");
					
					if(par.dan==-1)hand=((Element)measures.item(m)).getElementsByTagName("righthand");
					for(int i=0;i<hand.getLength();i++){
						Node h_node = hand.item(i);
						NodeList h_list = h_node.getChildNodes();
						for(int j=0;j<h_list.getLength();j++){
							Node h = h_list.item(j);
							h.getParentNode().removeChild(h);
							j--;
						}
					}
				}
			}	
		}
	}
	/**
	 * Any staves element makes it a piano score (dan 2). Otherwise the part is a left hand (-1)
	 * unless the text of the first clef's first child is G or C, which makes it a right hand (1).
	 */
	private boolean CheckScoreType(Document xmldoc, exec_paramter par){
		// ---ピアノ譜に対応しているかを調べるためのソースコード---
		NodeList staves = xmldoc.getElementsByTagName("staves");
		if(staves.getLength()!=0){
			par.dan=2;  //--- stavesノードが存在する→ピアノ譜である
			return true;
		}
		NodeList clef_list = xmldoc.getElementsByTagName("clef");
		par.dan=-1;  // 左手とする
		if(clef_list.getLength()!=0){
			String clef = clef_list.item(0).getFirstChild().getNodeValue();
			if(clef.equals("G")||clef.equals("C")){
				par.dan=1;  // 右手とする
			}
		}
		return false;
	}
	
	/**
	 * Same test, limited to one element's descendants.
	 */
	private boolean CheckScoreType(Node node, exec_paramter par){
		// ---ピアノ譜に対応しているかを調べるためのソースコード---
		NodeList staves = ((Element)node).getElementsByTagName("staves");
		if(staves.getLength()!=0){
			par.dan=2;  //--- stavesノードが存在する→ピアノ譜である
			return true;
		}
		NodeList clef_list = ((Element)node).getElementsByTagName("clef");
		par.dan=-1;  // 左手とする
		if(clef_list.getLength()!=0){
			String clef = clef_list.item(0).getFirstChild().getNodeValue();
			if(clef.equals("G")||clef.equals("C")){
				par.dan=1;  // 右手とする
			}
		}
		return false;
	}
	
	//  backup/forwardを整理し、小節ごとにmeasure_durationを付与する
	public void PostProcessingForBackupForward(Document xmldoc, exec_paramter par ){
		int total_duration=0;
		int no_note=0;
		Node nullnode = xmldoc.createElement("nullnode");
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp = 0; pp<parts.getLength(); pp++){
			NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");
			boolean piano_type=false;
			boolean piano_type_R=false;
			boolean piano_type_L=false;
			for(int kk=0;kk<list_measure.getLength();kk++){
				total_duration=0;
				Node measure = list_measure.item(kk);
				Node measure_right = selectCNode(measure,"righthand",nullnode);
				Node node_Rmelody = selectCNode(measure_right,"melody",nullnode);
				
				
				Node measure_left= selectCNode(measure,"lefthand",nullnode);
				Node node_Lmelody = selectCNode(measure_left,"melody",nullnode);
				Node dum = selectCNode(node_Lmelody,"dummy",nullnode);
				if ((par.dan==2)&&(dum ==nullnode)&&(measure_right != nullnode)){
					piano_type_R=true;
					NodeList ListInMeasureWithBackup=node_Rmelody.getChildNodes();
					no_note=0;
					int no_forward=0;
					int ww;
					int last_note=0;
					for(ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
						if(ListInMeasureWithBackup.item(ww).getNodeName().equals("note")){
							last_note=ww;
							no_note=1;
						}
						if(ListInMeasureWithBackup.item(ww).getNodeName().equals("chord")){
							last_note=ww;
							no_note=1;
						}
					}
					// If the right melody has no note or chord, the cut starts after the first
					// forward. With no forward at all the cut starts at index 1.
					if(no_note==0){
						last_note=0;
						for(ww=0;ww<ListInMeasureWithBackup.getLength();ww++){
							if(ListInMeasureWithBackup.item(ww).getNodeName().equals("forward")){
								last_note=ww;
								break;
							}
						}
						++last_note;
					}
					ww=last_note;
					// When no backup follows, every node after the last note, or after the kept
					// forward, is removed.
					int num_bf = last_note+1;
					while(ww<ListInMeasureWithBackup.getLength()){
						Node dur;
						Node bk = ListInMeasureWithBackup.item(ww);
						if(bk.getNodeName().equals("backup")){
							dur= selectCNode(bk,"duration",nullnode);
							if(no_note==1){
								total_duration = -Integer.parseInt(dur.getFirstChild().getNodeValue());
							}
							num_bf=ww;
							break;
						}
						ww++;
					}
					// Removes from the end so the live child list keeps the lower indices valid.
					for(ww=ListInMeasureWithBackup.getLength()-1;ww>=num_bf;ww--){
						Node node_fb =  ListInMeasureWithBackup.item(ww);
						node_fb.getParentNode().removeChild(node_fb);
					}
				}
				dum = selectCNode(node_Rmelody,"dummy",nullnode);
				if( (par.dan==2)&&(dum ==nullnode)){
					piano_type_L=true;
					NodeList ListInMeasureWithBackupL=node_Lmelody.getChildNodes();
					int ww=0;
					// Stays -1 when no backup comes before the first note or chord, and then
					// nothing is removed.
					int first_note=-1;
					for(;ww<ListInMeasureWithBackupL.getLength();ww++){
						if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("backup")){
							first_note=ww;
						}
						if(ListInMeasureWithBackupL.item(ww).getNodeName().equals("note")||
								ListInMeasureWithBackupL.item(ww).getNodeName().equals("chord")){
							break;
						}
					}
					// Deletes the last leading backup and everything before it in the left melody.
					for(ww=first_note;ww>=0;ww--){	
				    	Node node_fb =  ListInMeasureWithBackupL.item(ww);
				    	node_fb.getParentNode().removeChild(node_fb);
				    }
				}
				// The three piano flags are set once per part and are never cleared between
				// measures.
				if(piano_type_L&&piano_type_R)piano_type=true;
				Node measure_dur = measure;
				int dur_node_forward=0;
				NodeList list_note = ((Element)measure_dur).getElementsByTagName("note");
				int chord=0;
				int ww;
				// Sums note durations, counting each chord once at its longest note. For example,
				// a chord of durations 2 and 4 followed by a note of 1 gives 4 + 1 = 5.
				for(ww = 0; ww<list_note.getLength(); ww++){
					if(list_note.item(ww).getParentNode().getNodeName().equals("chord")){
						NodeList notes_in_cur_chord = ((Element)list_note.item(ww).getParentNode()).getElementsByTagName("note");
						int max_dur=0;
						for(int jj=0;jj<notes_in_cur_chord.getLength();jj++){
							Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj),"duration",nullnode);
							if(dur_in_chord!=nullnode){
								int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
								if(max_dur<dur_jj)max_dur=dur_jj;
							}
						}
						dur_node_forward += max_dur;
						// Skips the rest of the current chord's notes. This relies on a chord's
						// notes coming one after another in document order.
						ww += notes_in_cur_chord.getLength() - 1;
					}else{
						Node dur = selectCNode(list_note.item(ww),"duration",nullnode);
						if(dur!=nullnode){
							dur_node_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
						}
					}
				}
				NodeList list_fr = ((Element) measure_dur).getElementsByTagName("forward");
				for(ww = 0; ww<list_fr.getLength(); ww++){
					Node dur = selectCNode(list_fr.item(ww),"duration",nullnode);
					if(dur!=nullnode){
						dur_node_forward += Integer.parseInt(dur.getFirstChild().getNodeValue());
					}
				}
				NodeList list_bk = ((Element) measure_dur).getElementsByTagName("backup");
				for(ww = 0; ww < list_bk.getLength(); ww++){
					Node dur = selectCNode(list_bk.item(ww),"duration",nullnode);
					if(dur != nullnode){
						total_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
					}
				}
				total_duration += dur_node_forward;
				
				
				Node m_duration=xmldoc.createElement("measure_duration");
				// The two getters return shared fields, so the right-hand values are read before
				// the next MeasureDurationCalc call, for the left hand, replaces what they return.
				MeasureDurationCalc(measure_right);
				int maxdur_right_measure = MaxMeasureDuration();
				int totaldur_right_measure =NoteForwardTotalMeasureDuration(); 
				((Element)m_duration).setAttribute("right_dur_max", Integer.toString(maxdur_right_measure));
				((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(totaldur_right_measure));
				MeasureDurationCalc(measure_left);
				int maxdur_left_measure =MaxMeasureDuration();
				int totaldur_left_measure =NoteForwardTotalMeasureDuration();
				xmldoc.createElement("max_l_duration");
				((Element)m_duration).setAttribute("left_dur_max", Integer.toString(maxdur_left_measure));
				((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(totaldur_left_measure));
				// The measure's _dur is the larger of the right-hand and left-hand results. The
				// backup-based value built above is replaced here.
				total_duration = MaxDurationOfNoteChord(measure_right);
				int ii=MaxDurationOfNoteChord(measure_left);
				if(total_duration<ii)total_duration=ii;
				
				measure_dur.insertBefore(m_duration, measure_dur.getFirstChild());
				((Element)m_duration).setAttribute("_dur", Integer.toString(total_duration));
				NodeList melodies = ((Element)list_measure.item(kk)).getElementsByTagName("melody");
				for(int me = 0; me < melodies.getLength(); me++){
					NodeList forw_list = ((Element)melodies.item(me)).getElementsByTagName("forward");
					NodeList notes = ((Element)melodies.item(me)).getElementsByTagName("note");
					// A non-piano melody whose only content is one forward takes the forward total
					// as the whole measure length. Every other melody loses all its forwards.
					if(!piano_type && (forw_list.getLength() == 1)&&(notes.getLength() == 0)){
						((Element)m_duration).setAttribute("_dur", Integer.toString(dur_node_forward));
						if(piano_type_R){
							((Element)m_duration).setAttribute("right_dur_max", Integer.toString(dur_node_forward));
							((Element)m_duration).setAttribute("right_dur_NFtotal", Integer.toString(dur_node_forward));
						}
						if(piano_type_L){
							((Element)m_duration).setAttribute("left_dur_max", Integer.toString(dur_node_forward));
							((Element)m_duration).setAttribute("left_dur_NFtotal", Integer.toString(dur_node_forward));
						}
					}else{
						for(int i = forw_list.getLength()-1; i>=0; i--){
							Node forw = forw_list.item(i);
							forw.getParentNode().removeChild(forw);
						}
					}
				}
				
			}
			
			// ---barline_durationの付与---
			NodeList barlines = ((Element)parts.item(pp)).getElementsByTagName("barline");
			for(int i = 0; i < barlines.getLength(); i++){
				Node barline = barlines.item(i);
				Node measure = barline.getParentNode().getParentNode().getParentNode();
				if(measure.getNodeName().equals("measure")){
					Node me_dur = ((Element)measure).getElementsByTagName("measure_duration").item(0);
					String dur = ((Element)me_dur).getAttribute("_dur");
					String dur_bar = ((Element) barline).getAttribute("_d-start");
					// A barline's great-grandparent must be the measure. A start past _dur is
					// clamped, e.g. _d-start 8 with _dur 6 gives 6. A shorter start moves to _dur
					// only for a light-heavy barline.
					if(Integer.parseInt(dur_bar)>Integer.parseInt(dur)){
						((Element)barline).setAttribute("_d-start", dur);
						((Element)barline).setAttribute("_d-end", dur);
					}else{
						if(Integer.parseInt(dur_bar)!=Integer.parseInt(dur)){
							NodeList light_heavys = ((Element)barline).getElementsByTagName("light-heavy");
							if(light_heavys.getLength()!=0){
								((Element)barline).setAttribute("_d-start", dur);
								((Element)barline).setAttribute("_d-end", dur);
							}
						}
					}
				}
			}
			
			// ---dummyの_d-endを付与---
			NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
			for(int mm = 0; mm<measures.getLength();mm++){
				NodeList dummyes = ((Element)measures.item(mm)).getElementsByTagName("dummy");
				for(int i = 0; i < dummyes.getLength(); i++){
					Node dummy = dummyes.item(i);
					
					Node measure = dummy.getParentNode().getParentNode().getParentNode();
					if(measure.getNodeName().equals("measure")){
						Node me_dur = ((Element)measure).getElementsByTagName("measure_duration").item(0);
						String dur = ((Element)me_dur).getAttribute("_dur");
						((Element)dummy).setAttribute("_d-end", dur);
						
						((Element)dummy.getParentNode().getParentNode()).setAttribute("type", "dummy");
						
					}
				}
			}
		}
	}
		private int max_duration=0;
		private int note_forward_total_duration=0;
		private int MaxMeasureDuration(){
			return max_duration;
		}
		private int NoteForwardTotalMeasureDuration(){
			return note_forward_total_duration;
		}

//------------------------------------------------------
//   measure内のdurationを計算する
//------------------------------------------------------
private void MeasureDurationCalc(Node hand) {
    int cur_duration = 0;
    int last_for = 0;
    int last_for_val = 0;
    int num_element = 0;    // forwardが終端にある場合に補正
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;
    note_forward_total_duration = 0;
    NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
    for (int kk = 0; kk < list_element_in_measure.getLength(); kk++) {
        Node m_element = list_element_in_measure.item(kk);
        // Skips the whitespace text between elements.
        if (m_element.getNodeName().equals("#text")) continue;
        if (m_element == null) continue;
        if (!m_element.getNodeName().equals("backup")) {
            ((Element)m_element).setAttribute("_d-start", Integer.toString(cur_duration));
        }
        // Note
        if (m_element.getNodeName().equals("note")) {
            Node dur = selectCNode(m_element,"duration",nullnode);
            if (dur != nullnode) {
                int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
                cur_duration += cdur;
                note_forward_total_duration += cdur;
                // A note without a duration does not reset last_for.
                last_for = 0;
            }
            num_element++;
        }
        // Chord
        if (m_element.getNodeName().equals("chord")) {
            NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");
            int max_dur = 0;
            int min_dur = 9999;
            for (int jj = 0; jj < notes_in_cur_chord.getLength(); jj++) {
                Node dur_in_chord = selectCNode(notes_in_cur_chord.item(jj),"duration",nullnode);
                if (dur_in_chord != nullnode) {
                    int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
                    if (max_dur < dur_jj) max_dur = dur_jj;
                    if (min_dur > dur_jj) min_dur = dur_jj;
                }
            }
            if (max_dur != min_dur) {
                ((Element)m_element).setAttribute("min_dur", Integer.toString(min_dur));
            }
            // A chord advances time by its longest note. min_dur is stored only when its notes
            // differ in length. A chord with no durations advances by 0 and stores min_dur 9999.
            cur_duration += max_dur;
            note_forward_total_duration += max_dur;
            last_for = 0;
        }
        // Forward
        if (m_element.getNodeName().equals("forward")) {
            Node dur = selectCNode(m_element,"duration",nullnode);
            last_for_val = Integer.parseInt(dur.getFirstChild().getNodeValue());
            cur_duration += last_for_val;
            note_forward_total_duration += last_for_val;
            last_for = 1;
        }
        // Backup
        if (m_element.getNodeName().equals("backup")) {
            Node dur = selectCNode(m_element,"duration",nullnode);
            // A backup moves the position back, so elements after it get earlier _d-start values.
            // For example, note 4, backup 4, note 2 gives max_duration 4 but a final position of
            // 2.
            cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
            last_for = 0;
        }
        // Duration information
        if (max_duration < cur_duration) max_duration = cur_duration;
        if (!m_element.getNodeName().equals("backup")) {
            ((Element)m_element).setAttribute("_d-end", Integer.toString(cur_duration));
        }
    }
    // forwardが終端にある場合には補正
    if (last_for == 1 && num_element != 0) {
        note_forward_total_duration -= last_for_val;
    }
}

// 最大durationを返す
private int MaxDurationOfNoteChord(Node hand) {
    int max_measure = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;
    note_forward_total_duration = 0;
    NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
    for (int kk = 0; kk < list_element_in_measure.getLength(); kk++) {
        Node m_element = list_element_in_measure.item(kk);
        if (m_element.getNodeName().equals("note") || m_element.getNodeName().equals("chord")) {
            Element el = (Element)m_element;
            int a = Integer.parseInt(el.getAttribute("_d-end"));
            if (max_measure < a) max_measure = a;
        }
    }
    return max_measure;
}
/**
 * Same as MaxDurationOfNoteChord, but forwards also count toward the end position.
 */
private int MaxDurationOfNoteChordForward(Node hand) {
    int max_measure = 0;
    Node nullnode = xmldoc.createElement("nullnode");
    max_duration = 0;
    note_forward_total_duration = 0;
    NodeList list_element_in_measure = selectCNode(hand, "melody", nullnode).getChildNodes();
    for (int kk = 0; kk < list_element_in_measure.getLength(); kk++) {
        Node m_element = list_element_in_measure.item(kk);
        if (m_element.getNodeName().equals("note") || m_element.getNodeName().equals("chord") || m_element.getNodeName().equals("forward")) {
            Element el = (Element)m_element;
            int a = Integer.parseInt(el.getAttribute("_d-end"));
            if (max_measure < a) max_measure = a;
        }
    }
return max_measure;
}

// 前処理 revised
	//----------------------------------------------------------------------------------
	//right/lefthandのstaffを更新、forwardを1時間軸で統一
	//----------------------------------------------------------------------------------
public void PreProcessingForRightLeftMeasureRevised(Document xmldoc) {
    // nullnode is a detached placeholder that stands for "not found" and is tested by identity. It
    // is built from the document passed in, not the field.
    Node nullnode = xmldoc.createElement("nullnode");
    NodeList parts = xmldoc.getElementsByTagName("part");
    // 全パートに対して
    for (int pp = 0; pp < parts.getLength(); pp++) {
        NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");
        int kk;
        
        // RightHand/staffのnothingを処理
for (kk = 0;kk < list_measure.getLength(); kk++) {
            Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
            if (measure_right == null) continue;
            Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
            
            NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
            Node staf = nullnode;
            // for(staf)
            for (int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++) {
                Node el = ListInMeasureWithBackup.item(ww);
                if (el == null) continue;
                if (!el.getNodeName().equals("note")) continue;
                NodeList staf_l = ((Element)el).getElementsByTagName("staff");
                NodeList chords = ((Element)el).getElementsByTagName("chord");
                // The staff is carried over from the last note that had one and no chord child. A
                // note without its own staff, or one with a chord child, is judged by that earlier
                // staff.
                if (staf_l.getLength() != 0 && chords.getLength() == 0) staf = staf_l.item(0);
                // Until a staff has been seen in this melody, notes are left untouched.
                if (staf == nullnode && chords.getLength() == 0) continue;  //直前のstaffがない場合
                
                // staff上書き
                if (staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 1) {
                    Node forward = xmldoc.createElement("forward");
                    NodeList dur_l = ((Element)el).getElementsByTagName("duration");
                    Node dur = nullnode;
                    if(dur_l.getLength() != 0) dur = dur_l.item(0);
                    
                    // durationが見つからなかったらそのNodeを削除
                    if (dur == nullnode) {
                        // Removing the note shifts every later child down by one in the live child
                        // list, so ww is stepped back to revisit the same index.
                        node_Rmelody.removeChild(el);; //parent->child
                        ww--;
                    }
                    else {
                        // appendChild moves the note's own duration element into the new forward.
                        // Inserting the forward and then removing the note leaves the child count
                        // unchanged, so ww needs no adjustment here.
                        forward.appendChild(dur);
                        node_Rmelody.insertBefore(forward,el);
                        node_Rmelody.removeChild(el); //parent->child
                    }
                }
            }
        }
        // LeftHand/staffのnothingを処理
        for (kk = 0; kk < list_measure.getLength(); kk++) {
            Node measure_right = selectCNode(list_measure.item(kk), "lefthand", nullnode);
            if (measure_right == null) continue;
            Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
            NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
            Node staf = nullnode;
            // for(staf)
            for (int ww = 0;ww < ListInMeasureWithBackup.getLength(); ww++) {
                Node el = ListInMeasureWithBackup.item(ww);
                if(el == null) continue;
                if(!el.getNodeName().equals("note")) continue;
                NodeList staf_l = ((Element)el).getElementsByTagName("staff");
                NodeList chords = ((Element)el).getElementsByTagName("chord");
                if(staf_l.getLength() != 0 && chords.getLength() == 0) staf = staf_l.item(0);
                if(staf == nullnode && chords.getLength() == 0) continue;
                
                // staff上書き
                if(staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 2) {
                    Node forward = xmldoc.createElement("forward");
                    NodeList dur_l = ((Element)el).getElementsByTagName("duration");
                    Node dur = nullnode;
                    if(dur_l.getLength() != 0) dur = dur_l.item(0);
                    
                    if(dur == nullnode) {
                        node_Rmelody.removeChild(el);
                        ww--;
                    }
                    else {
                        forward.appendChild(dur);
                        node_Rmelody.insertBefore(forward,el);
                        node_Rmelody.removeChild(el);  
                    }
                }
            }
        }
        // 各Measureに対して
        for (int kk1 = 0; kk1 < list_measure.getLength(); kk1++) {
        Node measure = list_measure.item(kk1);
            // 各Staffに対して
            NodeList list_melody = ((Element)measure).getElementsByTagName("melody");
            for (int kk2 = 0;kk2 < list_melody.getLength(); kk2++) {
            NodeList list_forward = ((Element)list_melody.item(kk2)).getElementsByTagName("forward");
            
            // forwardの連結処理
            int duration = 0;
            // list_forward is live, so removing a merged forward shortens it immediately.
            for (kk = 0; kk < list_forward.getLength(); kk++) {
                Node cur_forward = list_forward.item(kk);
                Node next_element = cur_forward;
                NodeList dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");
                Node dur_l = nullnode;
                if(dur_l_l.getLength() != 0) dur_l = dur_l_l.item(0);
                if(dur_l == null) continue;
                duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
                
                int ww;
                // Walks to the next sibling, deleting "#text" nodes on the way. After each
                // deletion it steps back to the previous sibling so the next getNextSibling
                // reaches the node after the deleted one. Ten text nodes in a row end the search
                // without merging.
                for (ww = 0; ww < 10; ww++) {
                    next_element = next_element.getNextSibling();
                    if (next_element == null) break;
                    if (!next_element.getNodeName().equals("#text")) break;
                    Node ntmp = next_element.getPreviousSibling();
                    next_element.getParentNode().removeChild(next_element); //nextElementを削除
                    next_element = ntmp;
                }
                if(ww == 10 || next_element == null) continue;
                if(!next_element.getNodeName().equals("forward")) continue;
                Node dur_b = selectCNode(next_element,"duration",nullnode);
                if (dur_b == null) continue;
                int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
                
                duration += d2;
                Node dur_cur_f =  dur_l;
                String dur_int = Integer.toString(duration);
                dur_cur_f.getFirstChild().setNodeValue(dur_int);
                
                // Two adjacent forwards become one: their durations are summed into the first, and
                // the second is removed. kk is stepped back so the same forward is tried again and
                // can absorb a third. For example, forwards of 2, 3 and 1 in a row end as one
                // forward of 6.
                next_element.getParentNode().removeChild(next_element); //nextElementを削除
                kk--;
            }
            }
        }
    }
}

// 前処理 Organize
private void PreProcessingForRightLeftMeasureRevisedOrg(Document xmldoc) {
    Node nullnode = xmldoc.createElement("nullnode");
    NodeList parts = xmldoc.getElementsByTagName("part");
    // 全パートに対して
    for (int pp = 0; pp < parts.getLength(); pp++) {
        NodeList list_measure = ((Element)parts.item(pp)).getElementsByTagName("measure");
        int kk;
        
        // RightHand/staffのnothingを処理
for (kk = 0;kk < list_measure.getLength(); kk++) {
            Node measure_right = selectCNode(list_measure.item(kk), "righthand", nullnode);
            if (measure_right == null) continue;
            Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
            
            NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
            for (int ww = 0; ww < ListInMeasureWithBackup.getLength(); ww++) {
                Node el = ListInMeasureWithBackup.item(ww);
                if (el == null) continue;
                if (!el.getNodeName().equals("note")) continue;
                NodeList staf_l = ((Element)el).getElementsByTagName("staff");
                Node staf = nullnode;
                if (staf_l.getLength() != 0) staf = staf_l.item(0);
                if (staf == nullnode) continue;  //staffがない場合
                
                // staff上書き
                if (staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 1) {
                    Node forward = xmldoc.createElement("forward");
                    NodeList dur_l = ((Element)el).getElementsByTagName("duration");
                    Node dur = nullnode;
                    if(dur_l.getLength() != 0) dur = dur_l.item(0);
                    
                    // durationが見つからなかったらそのNodeを削除
                    if (dur == nullnode) {
                        node_Rmelody.removeChild(el);; //parent->child
                        ww--;
                    }
                    else {
                        forward.appendChild(dur);
                        node_Rmelody.insertBefore(forward,el);
                        node_Rmelody.removeChild(el); //parent->child
                    }
                }
            }
        }
        // LeftHand/staffのnothingを処理
        for (kk = 0; kk < list_measure.getLength(); kk++) {
            Node measure_right = selectCNode(list_measure.item(kk), "lefthand", nullnode);
            if (measure_right == null) continue;
            Node node_Rmelody = selectCNode(measure_right, "melody", nullnode);
            NodeList ListInMeasureWithBackup = node_Rmelody.getChildNodes();
            for (int ww = 0;ww < ListInMeasureWithBackup.getLength(); ww++) {
                Node el = ListInMeasureWithBackup.item(ww);
                if(el == null) continue;
                if(!el.getNodeName().equals("note")) continue;
                NodeList staf_l = ((Element)el).getElementsByTagName("staff");
                Node staf = nullnode;
                if(staf_l.getLength() != 0) staf = staf_l.item(0);
                if(staf == nullnode) continue;
                
                // staff上書き
                if(staf != nullnode && Integer.parseInt(staf.getFirstChild().getNodeValue()) != 2) {
                    Node forward = xmldoc.createElement("forward");
                    NodeList dur_l = ((Element)el).getElementsByTagName("duration");
                    Node dur = nullnode;
                    if(dur_l.getLength() != 0) dur = dur_l.item(0);
                    
                    if(dur == nullnode) {
                        node_Rmelody.removeChild(el);
                        ww--;
                    }
                    else {
                        forward.appendChild(dur);
                        node_Rmelody.insertBefore(forward,el);
                        node_Rmelody.removeChild(el);  
                    }
                }
            }
        }
        // 各Measureに対して
        for (int kk1 = 0; kk1 < list_measure.getLength(); kk1++) {
        Node measure = list_measure.item(kk1);
            // 各Staffに対して
            NodeList list_melody = ((Element)measure).getElementsByTagName("melody");
            for (int kk2 = 0;kk2 < list_melody.getLength(); kk2++) {
            NodeList list_forward = ((Element)list_melody.item(kk2)).getElementsByTagName("forward");
            
            // forwardの連結処理
            int duration = 0;
            for (kk = 0; kk < list_forward.getLength(); kk++) {
                Node cur_forward = list_forward.item(kk);
                Node next_element = cur_forward;
                NodeList dur_l_l = ((Element)cur_forward).getElementsByTagName("duration");
                Node dur_l = nullnode;
                if(dur_l_l.getLength() != 0) dur_l = dur_l_l.item(0);
                if(dur_l == null) continue;
                duration = Integer.parseInt(dur_l.getFirstChild().getNodeValue());
                
                int ww;
                for (ww = 0; ww < 10; ww++) {
                    next_element = next_element.getNextSibling();
                    if (next_element == null) break;
                    if (!next_element.getNodeName().equals("#text")) break;
                    Node ntmp = next_element.getPreviousSibling();
                    next_element.getParentNode().removeChild(next_element); //nextElementを削除
                    next_element = ntmp;
                }
                if(ww == 10 || next_element == null) continue;
                if(!next_element.getNodeName().equals("forward")) continue;
                Node dur_b = selectCNode(next_element,"duration",nullnode);
                if (dur_b == null) continue;
                int d2 = Integer.parseInt(dur_b.getFirstChild().getNodeValue());
                
                duration += d2;
                Node dur_cur_f =  dur_l;
                String dur_int = Integer.toString(duration);
                dur_cur_f.getFirstChild().setNodeValue(dur_int);
                
                next_element.getParentNode().removeChild(next_element); //nextElementを削除
                kk--;
            }
            }
        }
    }
}


/**
 * Finds the first note, from the second onward, that has a chord child, and compares it with the
 * note just before it in document order. Returns true when the chord note is higher: a greater
 * octave, or the same octave and a greater step rank from OctalNote.pitch. Returns false when no
 * such note exists. Only that first chord is checked.
 */
public boolean CheckNoteOrderInChord(Document xmldoc) {
    int oct1 = 0;
    int oct2 = 0;
    String stephozon = new String();
    int i,j;
    int e;
    int step1 = 0;
    int step2 = 0;
    boolean flag = false;
    boolean waon20080427 = false;

    NodeList list1 = xmldoc.getElementsByTagName("note");
    Element EL = (Element)list1.item(1);
    Node EL2 = (Element)list1.item(0);

    //和音の判定
    for (i = 1; i < list1.getLength() && flag == false; i++) {
        EL = (Element)list1.item(i);
        EL2= list1.item(i-1);
        NodeList list2 = EL.getChildNodes();
        for (j = 0; j < list2.getLength(); j++) {
            if (list2.item(j).getNodeName().equals("chord")) {
                flag = true;
                break;
            }
        }
    }

    if (flag == false) {
        return waon20080427;
    }

    NodeList hikaku = EL.getChildNodes();
    for (e = 0; e < hikaku.getLength(); e++) {
        if (hikaku.item(e).getNodeName().equals("octave")) {
            oct1 = Integer.parseInt(hikaku.item(e).getFirstChild().getNodeValue());
        }

        if (hikaku.item(e).getNodeName().equals("step")) {
            stephozon = hikaku.item(e).getFirstChild().getNodeValue();
            for (int jj = 0; jj< 7; jj++) {
                if (stephozon.equals(Character.toString(OctalNote.pitch[jj][0]))) {
                    step1 = OctalNote.pitch[jj][3];
                }
            }
        }
    }
    NodeList hikaku2 = EL2.getChildNodes();
    for (e = 0; e < hikaku2.getLength(); e++) {
        if (hikaku2.item(e).getNodeName().equals("octave")) {
            oct2 = Integer.parseInt(hikaku2.item(e).getFirstChild().getNodeValue());
        }
        if (hikaku2.item(e).getNodeName().equals("step")) {
            stephozon = hikaku2.item(e).getFirstChild().getNodeValue();
            for (int jj = 0; jj < 7; jj++) {
                if (stephozon.equals(Character.toString(OctalNote.pitch[jj][0]))) {
                    step2 = OctalNote.pitch[jj][3];
                }
            }
        }
    }

    if (oct1 > oct2) {
        waon20080427 = true;
    } else if (oct1 == oct2) {
        if (step1 > step2) {
            waon20080427 = true;
        }
    }

    return waon20080427;
}

    
    //------------------------------------------------------
    //音符分類用
    //------------------------------------------------------
public int point(Node n) {
    
	NodeList nl = n.getChildNodes();
	int nagasa = 0;
    int kazu = 0;
    int point = 0;


    for (int e = 0; e < nl.getLength(); e++) {
        if (nl.item(e).getNodeName().equals("note")) {
            Node dura = selectCNode(nl.item(e), "duration", null);
            if (dura != null) {
                nagasa += Integer.parseInt(dura.getFirstChild().getNodeValue());
                kazu++;
            }
            
        }
     
        
        if (nl.item(e).getNodeName().equals("chord")) {

            Node dura = selectCNode(selectCNode(nl.item(e), "note", null), "duration", null);
            if(dura != null){
            
                nagasa += Integer.parseInt(dura.getFirstChild().getNodeValue());
                kazu++;
            }
        }
    }
    
    if(kazu!=0){
    point = (nagasa / kazu);}

return point;
}

	//------------------------------------------------------
    //tpoint
    //------------------------------------------------------
public int tpoint(Node n){

	NodeList nl = n.getChildNodes();
	int takasa = 0;
    int stp = 0;
    int kazu = 0;
    int tpoint = 0;
    

    //takasa, step    
    for (int e = 0; e < nl.getLength(); e++) {
        if (nl.item(e).getNodeName().equals("note")) {
            
            Node st = selectCNode(nl.item(e),"step",null);
            Node oc = selectCNode(nl.item(e), "octave", null);

            if (st != null && oc != null) {

                for(int s = 0; s<7; s++){
                    if (st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0]))) {
                        // If the step text matches no pitch row, stp keeps the value from the
                        // previous note.
                        stp = OctalNote.pitch[s][3] - 48;
                    }
                }

                takasa += Integer.parseInt(oc.getFirstChild().getNodeValue()) * 7 + stp;
                kazu++;
            }
            
        }
        
        if (nl.item(e).getNodeName().equals("chord")) {
            
            Node st = selectCNode(selectCNode(nl.item(e), "note",null),"step",null);
            Node oc = selectCNode(selectCNode(nl.item(e), "note",null),"octave",null);

            if (st != null && oc != null) {


                for(int s = 0; s<7; s++){
                    if (st.getFirstChild().getNodeValue().equals(String.valueOf(OctalNote.pitch[s][0]))) {
                        stp = OctalNote.pitch[s][3] - 48;
                    }
                }

                takasa += Integer.parseInt(oc.getFirstChild().getNodeValue()) * 7 + stp;
                kazu++;
            }


        }
    }
    
    if(kazu!=0){
    tpoint = (takasa / kazu);}

return tpoint;
}

    //------------------------------------------------------
    //ファイル出力
    //------------------------------------------------------
public void OutputFile(String strFileName, Document doc) {
		try {
			TransformerFactory tfactory = TransformerFactory.newInstance();
			Transformer transformer = tfactory.newTransformer();
			File outfile = new File(strFileName);
			transformer.transform(new DOMSource(doc), new StreamResult(outfile));
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	public void debug_printNote(Node note) {
		Node nullnode = xmldoc.createElement("nullnode");
		Node n_step = selectCNode(note, "step", nullnode);
		// A note with a step must also have type and octave children, or this throws.
		if (n_step != nullnode) {
			String type = selectCNode(note, "type", nullnode)
					.getFirstChild().getNodeValue();
			String octave = selectCNode(note, "octave", nullnode)
					.getFirstChild().getNodeValue();
			String step = n_step.getFirstChild().getNodeValue();
			System.out.println("$$ NOTE $$  " + step + "(" + type + "),"
					+ octave);
		} else {
			String type = selectCNode(note, "type", nullnode)
					.getFirstChild().getNodeValue();
		}
	}

	/**
	 * Only note, forward and chord nodes produce output; forward and chord print every note nested
	 * anywhere inside them.
	 */
	public void debug_printNode(Node node) {
		String n_name = node.getNodeName();
		if (n_name.equals("note")) {
		debug_printNote(node);
		}
		if (n_name.equals("forward")) {
			NodeList list = ((Element) node).getElementsByTagName("note");
			System.out.println("$$$$$ FORWARD >>>>>");
			for (int i = 0; i < list.getLength(); i++) {
				debug_printNote(list.item(i));
			}
			System.out.println("<<<<< FORWARD $$$$$");
		}
	if (n_name.equals("chord")) {
			NodeList list = ((Element) node).getElementsByTagName("note");
			System.out.println("$$$$$ CHORD  >>>>>");
			for (int i = 0; i < list.getLength(); i++) {
				debug_printNote(list.item(i));
			}
			System.out.println("<<<<< CHORD  $$$$$");
		}
	}

}
