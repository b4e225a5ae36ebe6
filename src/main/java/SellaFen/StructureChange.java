package SellaFen;

import JaldeLia.NoteTranscript;
import JaldeLia.PageAndLineNumber;
import JaldeLia.ReplaceTitle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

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
    
    
}
