package SellaFen;

import JaldeLia.CompareNode;
import JaldeLia.PageAndLineNumber;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import param.exec_paramter;

class StructureChange {
	/**
	 * Both fields are replaced on every StructureTransform call, so they only hold the document
	 * and parameters of the latest run.
	 */
	public Document xmldoc;
	public exec_paramter parameter;

	private PageAndLineNumber PALN = new PageAndLineNumber();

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
		Node cnd = (Node) nd;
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

}
