/*
 * Rewrites a parsed MusicXML-style DOM in place so that notes are grouped into chord elements,
 * per-voice melody elements and right/left hand containers, with gaps filled by forward elements
 * and directions moved next to the notes they fall on. The public pipeline method stores the
 * document and parameters in inherited fields, then calls the steps in a fixed order:
 * SetStartEndDurationforNodes writes the _d-start/_d-end times that MakingHandsAndVoices and the
 * offset passes read, and MakingHandsAndVoices inserts the measure_duration element that
 * ReconstrutForward reads. The per-voice arrays and the piano/dan fields are instance state
 * carried from one helper call to the next, so their values depend on which part was checked last.
 * A family of sibling scanners finds the nearest note, chord or forward within a bounded number of
 * steps.
 */
package ElvaVo;

import JaldeLia.NoteTranscript;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * xmldoc and parameter are assigned here without being declared in this class, so they are fields
 * inherited from StructureChange; the other methods read the document and parameters through them.
 */
public class StructureVoiceTransform extends StructureChange {
	private Node firstnode ;
	/**
	 * Set by CheckPartType for the part being processed: true only when the part's first staves
	 * element is present and its text is not "1". CreatPartsAndMeasures also clears it.
	 */
	private boolean piano = true ;


/**
 * Declared void, so this is an ordinary method rather than a constructor: it runs only when
 * called, and the helper instances made with new in the offset methods do not run it. Each step
 * edits the shared document, and the order matters, because later steps read attributes and
 * elements that earlier steps create.
 */
public void 	StructureVoiceTransform( Document xmldoc1 , param.exec_paramter para) {
	xmldoc = xmldoc1 ;
	parameter=para ;
	/* variable that are used in this file only */
	long start = 0 ,end=0 ;
    
    // Start of the timing window. Each debug block prints end minus start and then moves start
    // forward, so every printed value covers only the step just finished.
    start = System.currentTimeMillis();
	RemoveMeasureWithoutNotesAndRmDuplicatedKey( xmldoc ) ;
    {
    	// At debug level 2 or higher, every stage writes a snapshot of the document to a fixed
    	// file and prints the elapsed milliseconds. The later stages also print the JVM's free and
    	// total memory. At lower levels none of this runs.
    	if( para.DBGLVL >= 2 ){
    		OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_b1.xml" , xmldoc ) ;
    		end=System.currentTimeMillis();
    		System.out.println( "== ## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <" + (-start+end) + ">" ) ;
            start=end ;
        }
    }



	// Runs before the timing pass, whose output depends on the element order and sequence
	// attributes that the earlier steps leave.
	AssingNumberForElementsInMelody( xmldoc ) ;
    {
    	if( para.DBGLVL >= 2 ){
    		OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_b2.xml" , xmldoc ) ;
    		end=System.currentTimeMillis();
    		System.out.println( "== ## after  ## AssingNumberForElementsInMelody <" + (-start+end) + ">" ) ;
            start=end ;
        }
    }



	PreProcessingForRightLeftMeasureRevised( xmldoc ) ;
    { if( para.DBGLVL >= 2 ){
    	long a=0 , totalMemory=0 ;
    	OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_b3.xml" , xmldoc ) ;
    	end=System.currentTimeMillis();
    	System.out.print( "== ## after  ## PreProcessingForRightLeftMeasure <" + (-start+end) + ">" ) ;
        start=end ;
    	a = Runtime.getRuntime().freeMemory();
    	totalMemory = Runtime.getRuntime().totalMemory();
    	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
    	}
    }
    // Requests a collection between the memory-heavy DOM rewrites. It is only a hint to the JVM
    // and does not change any result.
    System.gc();


	// Must come before SetStartEndDurationforNodes: once chord-continuation notes are wrapped in a
	// chord element, the timing pass counts the whole chord as one time slot that lasts as long as
	// its longest note.
	StructChordVoice( xmldoc ) ;
	// Writes _d-start and _d-end on the children of each measure's tmp-melody.
	// MakingHandsAndVoices reads them through GetDEnd and GetNotePosition to route and order
	// elements.
	SetStartEndDurationforNodes( xmldoc) ;
    {
    	if( para.DBGLVL >= 2 ){
        	long a=0 , totalMemory=0 ;
    		OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_c00.xml" , xmldoc ) ;
    		end=System.currentTimeMillis();
    		System.out.print( "== ## after  ## StructChord <" + (-start+end) + ">" ) ;
            start=end ;
        	a = Runtime.getRuntime().freeMemory();
        	totalMemory = Runtime.getRuntime().totalMemory();
        	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
        }
    }
    System.gc();
    
    
    

	// Moves each tmp-melody child into a melody element for its voice, splits parts that have
	// three or more staves, places the melodies into righthand/lefthand and inserts
	// measure_duration as the first child of every measure.
	MakingHandsAndVoices( xmldoc , para ) ;
    { if( para.DBGLVL >= 2 ){
    	long a=0 , totalMemory=0 ;
    	OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_c01MakingHandsAndVoices.xml" , xmldoc ) ;
    	end=System.currentTimeMillis();
    	System.out.print( "== ## after  ## MakingHandsAndVoices <" + (-start+end) + ">" ) ;
        start=end ;
    	a = Runtime.getRuntime().freeMemory();
    	totalMemory = Runtime.getRuntime().totalMemory();
    	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
    	}
    }
    System.gc();
    
    
    
    // Fingering reconstruction is optional; a zero Fingering parameter leaves the chords as they
    // are.
    if( para.Fingering != 0){
    	ReconstructFingers RF = new  ReconstructFingers() ;
    	RF.ReconstructFingersToChord( xmldoc , para) ;
    }
    MoveAttributeToHands( xmldoc ) ;

    PurseKeyElementVision( xmldoc ) ;
    { if( para.DBGLVL >= 2 ){
    	long a=0 , totalMemory=0 ;
    	OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_d0_after_making_hands.xml" , xmldoc ) ;
    	end=System.currentTimeMillis();
    	System.out.print( "== ## after  ## PurseKeyElement <" + (-start+end) + ">" ) ;
        start=end ;
    	a = Runtime.getRuntime().freeMemory();
    	totalMemory = Runtime.getRuntime().totalMemory();
    	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
    	}
    }
    System.gc();
    
    
    // The PatchForFX3 step runs only when that parameter is exactly 1, and it has its own debug
    // block inside the condition.
    if( para.PatchForFX3 == 1 ) {
    	PatchForFX3 p_fx3 = new PatchForFX3( para ) ;
    	p_fx3.PatchReconstructingMelodyForFX3( xmldoc ) ;
    	{ if( para.DBGLVL >= 2 ) {
    		long a=0 , totalMemory=0 ;
        	OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_d1_after_patch_for_fx3.xml" , xmldoc ) ;
        	end=System.currentTimeMillis();
        	System.out.print( "== ## after  ## PatchReconstructingMelodyForFX3 <" + (-start+end) + ">" ) ;
            start=end ;
        	a = Runtime.getRuntime().freeMemory();
        	totalMemory = Runtime.getRuntime().totalMemory();
        	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
        }
    	}
    	System.gc();
    }
    
    NoteTranscript nt = new NoteTranscript() ;
    nt.TrascribeKeySignatureAndNotes( xmldoc , para) ;
    { if( para.DBGLVL >= 2 ){
    	long a=0 , totalMemory=0 ;
    	OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_d_after_trascribeKeySignatureAndNotes.xml" , xmldoc ) ;
    	end=System.currentTimeMillis();
    	System.out.print( "== ## after  ## TrascribeKeySignatureAndNotes <" + (-start+end) + ">" ) ;
        start=end ;
    	a = Runtime.getRuntime().freeMemory();
    	totalMemory = Runtime.getRuntime().totalMemory();
    	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
    	}
    }
    System.gc() ;
    
    // Grace conversion runs after note transcription and before forward padding, so the
    // grace-slash elements it creates are already in place when the gaps are measured.
    ChangeMultiGraceToGracesalsh( xmldoc ) ;
    { if( para.DBGLVL >= 2 ){
    	long a=0 , totalMemory=0 ;
    	OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_e0_after_b_SaveGraceToNextNote.xml" , xmldoc ) ;
    	end=System.currentTimeMillis();
    	System.out.print( "== ## after_b  ## SaveGraceToNextNote <" + (-start+end) + ">" ) ;
        start=end ;
    	a = Runtime.getRuntime().freeMemory();
    	totalMemory = Runtime.getRuntime().totalMemory();
    	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
    	}
    }
    System.gc() ;
    
    
    
    // Depends on the measure_duration element that MakingHandsAndVoices inserted; it pads every
    // melody up to that length.
    ReconstrutForward( xmldoc ) ;
    { if( para.DBGLVL >= 2 ){
    	long a=0 , totalMemory=0 ;
    	OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_e2_after_ReconstrutForward.xml" , xmldoc ) ;
    	end=System.currentTimeMillis();
    	System.out.print( "== ## after  ## ReconstrutForward <" + (-start+end) + ">" ) ;
        start=end ;
    	a = Runtime.getRuntime().freeMemory();
    	totalMemory = Runtime.getRuntime().totalMemory();
    	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
    	}
    }
    System.gc() ;
    
    
    
    // xmldoc1 and parameter are the same objects as xmldoc and para here, since both were assigned
    // at the top of the method.
    ArrangeDirectionDynamicWithOffset( xmldoc1 , parameter ) ;
    {
		if( parameter.DBGLVL >= 2 ){
    	long a=0 , totalMemory=0 ;
    	OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_e3_after_ArrangeDirectionWithOffset.xml" , xmldoc ) ;
    	end=System.currentTimeMillis();
    	System.out.print( "== after  ## ArrangeDirectionWithOffset <" + (-start+end) + ">" ) ;
        start=end ;
    	a = Runtime.getRuntime().freeMemory();
    	totalMemory = Runtime.getRuntime().totalMemory();
    	System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
    	}
    }
    System.gc() ;
   

    { if( para.DBGLVL >= 2 ){
		// A final snapshot taken after the last step; no separate processing happens between it
		// and the previous block.
		long a=0 , totalMemory=0 ;
		OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_work_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_f0_after_inachord_processing.xml" , xmldoc ) ;
    	end=System.currentTimeMillis();
    	System.out.print( "== ## after  ## ProcessingForInAchord & beam_groupe <" + (-start+end) + ">" ) ;
		start=end ;
		a = Runtime.getRuntime().freeMemory();
		totalMemory = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = " + a + "/" + totalMemory );
        }
        }
    System.gc() ;
   }



/**
 * For every dynamics element in a part, moves it beside the note, chord or forward that its time
 * falls on. The target time is its own _d-start plus the first offset value (0 when there is
 * none). A following note matches when the target is at or before that note's start plus
 * RatioWedgeStart times its length, rounded half up. An offset of zero or more searches forward; a
 * negative offset searches backward. Any NumberFormatException stops the handling of that one
 * element.
 */
private void ArrangeDirectionDynamicWithOffset(Document xmldoc, param.exec_paramter para) {
	// With both ratios zero, the method returns before the call to ArrangeDirectionWithOffset at
	// its end, so the wedge and pedal pass is skipped as well.
	if( 0 == para.RatioWedgeStart  && 0== para.RatioWedgeStop ) return ;
	
	double		RStart =  para.RatioWedgeStart ;
	NodeList	parts = xmldoc.getElementsByTagName( "part" ) ;
	for( int pp=0 ; pp < parts.getLength() ;pp++ ){
		Element part = (Element)parts.item(pp) ;
    	NodeList dynamic_list = part.getElementsByTagName( "dynamics" ) ;
    	// The elements are copied out of the live NodeList first, because moving them changes the
    	// list's order; this way each dynamics element is visited exactly once.
    	Node[] dynamics = new Node[dynamic_list.getLength()] ;

    	for( int kk=0 ; kk < dynamic_list.getLength() ;kk++) 
    		dynamics[kk]=dynamic_list.item(kk) ;
    	
    	for( int kk=0 ; kk < dynamic_list.getLength() ;kk++) {
    		Node dynamic = dynamics[kk] ;
    		NodeList offsets = ((Element) dynamic).getElementsByTagName( "offset" ) ;
    		try{
    			String S_off_dur = "0" ;
    			if( offsets.getLength()>0) S_off_dur = offsets.item(0).getFirstChild().getNodeValue() ;
    			int off_dur = Integer.parseInt(S_off_dur) ;
    			String S_dir_dur = ((Element) dynamic).getAttribute("_d-start") ;
    			// Target time = offset + _d-start. Example: offset 120 and _d-start 480 give 600.
    			int v_dir_dur = Integer.parseInt( S_off_dur)+Integer.parseInt(S_dir_dur) ;
    			
    			// This instance only serves to call the sibling scanners, which use nothing from
    			// the instance except the num_search limit.
    			StructureVoiceTransform SVT = new StructureVoiceTransform() ;
    			String p_sequ = ((Element) dynamic).getAttribute("sequence") ;
    			Node prev = null ;
    			Node next = null ;
    			int DStart = 0 ;
    			int DEnd = 0 ;
    			int dur = 0 ;
    			Node post = null ;
    			
    			// Forward case. Example with RStart 0.5 and target 600: the next note spans 480 to
    			// 960, so its threshold is (int)(480*0.5+0.5)+480 = 720. Since 600 <= 720, the
    			// search stops there; the dynamics is inserted before that note and gets _d-start
    			// and _d-end of 480.
    			if( off_dur >= 0 ) {
    				next	= dynamic ;
    				// The walk takes at most 100 hops, and each hop scans at most num_search
    				// siblings. A backup sibling ends the walk, because the scanner then returns
    				// null.
    				for( int d = 0 ;d< 100 ;d++) {
    					post=next ;
    					next = SVT.GetNextNoteOrChordOrBackupOrForward( next) ;
    					if( next == null) break ;
    					DStart = Integer.parseInt(((Element) next).getAttribute("_d-start") ) ;
    					DEnd   = Integer.parseInt(((Element) next).getAttribute("_d-end") ) ;
    					dur = DEnd-DStart ;
    					int th_dur= (int)(dur*RStart+0.5)+DStart ;
    					if( v_dir_dur <= th_dur ) break ;
    				}
    				if( post == null ) continue ;
    				if( next != null ) {
    					// The walk starts at the dynamics element itself, so a match on the
    					// element itself leaves it where it is.
    					if( next.isSameNode(dynamic))continue ;
    					next.getParentNode().insertBefore(dynamic , next) ;
    					String p_num	= ((Element) next).getAttribute("sequence") ;
    					// The dynamics takes over the note's sequence number and the note's number
    					// is raised by one, so the dynamics orders just before the note.
    					int ip_num = Integer.parseInt(p_num) + 1 ;

    					((Element) dynamic).setAttribute("sequence", p_num) ;
    					((Element) next).setAttribute("sequence", String.valueOf( ip_num)) ;
    					((Element) dynamic).setAttribute("_d-start", String.valueOf( DStart) ) ;
    					((Element) dynamic).setAttribute("_d-end"  , String.valueOf( DStart) ) ;
    				}else{
       		    		// No note passed the test: the dynamics goes after the last element
       		    		// examined and is stamped with that element's end time. If no element was
       		    		// found at all, post is the dynamics itself and the check below leaves it
       		    		// in place.
       		    		next = post ;
    					if( next.isSameNode(dynamic))continue ;
      		    		next.getParentNode().insertBefore(dynamic , next.getNextSibling() ) ;
    					String p_num	= ((Element) next).getAttribute("sequence") ;
    					int ip_num = Integer.parseInt(p_num) + 1 ;
    					((Element) dynamic).setAttribute("sequence", String.valueOf( ip_num)) ;
    					((Element) dynamic).setAttribute("_d-start", String.valueOf( DEnd) ) ;
    					((Element) dynamic).setAttribute("_d-end"  , String.valueOf( DEnd) ) ;
  
    				}
    			}else{
    				// Backward case. post trails one step behind prev, so when the walk stops at
    				// the first earlier element whose threshold is below the target, post is the
    				// earliest element still at or after it. Example: target 720 with RStart 0.5.
    				// The note spanning 480 to 960 has threshold 720, which is not below 720, so
    				// the walk continues. The note spanning 0 to 480 has threshold 240, which is
    				// below 720, so the walk stops, and the dynamics lands before the note that
    				// starts at 480.
    				prev = dynamic ;
    				for( int d = 0 ;d< 100 ;d++) {
    					post=prev ;
    					prev = SVT.GetPrevNoteOrChordOrBackupOrForward( prev) ;
    					if( prev == null) break ;
    					DStart = Integer.parseInt(((Element) prev).getAttribute("_d-start") ) ;
    					DEnd   = Integer.parseInt(((Element) prev).getAttribute("_d-end") ) ;
    					dur = DEnd-DStart ;
    					int th_dur= (int)(dur*RStart+0.5)+DStart ;
    					if( v_dir_dur > th_dur ) break ;
    				}
    				if( post == null ) continue ;
   					if( post.isSameNode(dynamic))continue ;
       		    	post.getParentNode().insertBefore(dynamic , post) ;
   					String p_num	= ((Element) post).getAttribute("sequence") ;
   					int ip_num = Integer.parseInt(p_num) + 1 ;
   					((Element) post).setAttribute("sequence", String.valueOf( ip_num)) ;
    				((Element) dynamic).setAttribute("sequence", p_num) ;
    				// The dynamics becomes a zero-length point at the start time of the element it
    				// now precedes.
    				String SDStart	= ((Element) post).getAttribute("_d-start") ;
    				((Element) dynamic).setAttribute("_d-start", SDStart) ;
    				((Element) dynamic).setAttribute("_d-end"  , SDStart) ;
    			}
    		}
    		catch(NumberFormatException e){	    ; }
    	}
	}// !p

  // The wedge and pedal directions are repositioned only after the dynamics, so they see the
  // dynamics already in their new places.
  ArrangeDirectionWithOffset( xmldoc , para) ;
}


/**
 * Runs the same proportional search measure by measure for direction elements that contain a
 * wedge, pedal-start or pedal-stop. Directions without any of these are skipped. A stop (a wedge
 * of type stop, or pedal-stop) is placed after the matched element at its end time. A start (any
 * other wedge type, or pedal-start) is placed before the matched element at its start time.
 */
private void ArrangeDirectionWithOffset(Document xmldoc, param.exec_paramter para ) {
	if( 0 == para.RatioWedgeStart  && 0== para.RatioWedgeStop ) return ;

	double		RStart =  para.RatioWedgeStart ;
	NodeList	parts = xmldoc.getElementsByTagName( "part" ) ;
	for( int pp=0 ; pp < parts.getLength() ;pp++ ){
		Element part = (Element)parts.item(pp) ;

		NodeList	measures = part.getElementsByTagName( "measure" ) ;		
		for( int m=0 ; m< measures.getLength() ;m++) {
			Node	measure = measures.item(m) ;
			NodeList direct_list = ((Element) measure).getElementsByTagName("direction") ;
			// Snapshot taken for the same reason as in the dynamics pass: inserting a direction
			// elsewhere in the measure reorders the live list.
			Node[]	dirs = new Node[direct_list.getLength()] ;
			for( int kk=0 ; kk < direct_list.getLength() ;kk++) {
				dirs[kk]=direct_list.item(kk) ;
			}
			
			// dynamics処理の後で必ず確認する事！！
			int num_dir = direct_list.getLength() ;
			StructureVoiceTransform SVT = new StructureVoiceTransform() ;
			for( int kk=0 ; kk < num_dir ;kk++) {
			Node direct = dirs[kk] ;
			
			NodeList offsets = ((Element) direct).getElementsByTagName( "offset" ) ;
			try{
				String S_off_dur = "0" ;
				if( offsets.getLength()>0) S_off_dur = offsets.item(0).getFirstChild().getNodeValue() ;
				int off_dur = Integer.parseInt(S_off_dur) ;
				String S_dir_dur = ((Element) direct).getAttribute("_d-start") ;
				int v_dir_dur = Integer.parseInt( S_off_dur)+Integer.parseInt(S_dir_dur) ;
				// A pedal-stop match leaves this default of true. Only pedal-start, or a wedge
				// whose type is not "stop", sets it to false.
				boolean stop = true ;

				NodeList wedges = ((Element) direct).getElementsByTagName( "wedge" ) ;
				if( 1 > wedges.getLength() ) {
					wedges = ((Element) direct).getElementsByTagName( "pedal-start" ) ;
					if( 1 > wedges.getLength() ) {
						wedges = ((Element) direct).getElementsByTagName( "pedal-stop" ) ;
						// This continue sits inside the try but still moves on to the next
						// direction; nothing has been changed for this one yet.
						if( 1 > wedges.getLength()) continue ;
					}else{
						stop = false ;
					}
				}else {	
					String type = ((Element) wedges.item(0)).getAttribute("type") ;
					if( type.equals("stop") ) {
						stop = true ;
					}else{
						stop = false ;
					}
				}
				
				String p_sequ = ((Element) direct).getAttribute("sequence") ;
				Node prev = null ;
				Node next = null ;
				int DStart = 0 ;
				int DEnd = 0 ;
				int dur = 0 ;
				Node post = null ;
				if( off_dur >= 0 ) {
					next	= direct ;
					for( int d = 0 ;d< 100 ;d++) {
						post=next ;
						next = SVT.GetNextNoteOrChordOrBackupOrForward( next) ;
						if( next == null) break ;
						DStart = Integer.parseInt(((Element) next).getAttribute("_d-start") ) ;
						DEnd   = Integer.parseInt(((Element) next).getAttribute("_d-end") ) ;
						dur = DEnd-DStart ;
						int th_dur= (int)(dur*RStart+0.5)+DStart ;
						if( v_dir_dur <= th_dur ) break ;
					}
					if( post == null ) continue ;
					if( next != null ) {
						if( next.isSameNode(direct))continue ;
						String p_num	= ((Element) next).getAttribute("sequence") ;
						int ip_num = Integer.parseInt(p_num) + 1 ;
						// A stop marks where something ends, so it goes after the matched element
						// with that element's _d-end and the sequence just above it. The element's
						// own sequence is left unchanged.
						if( stop ) {
							next.getParentNode().insertBefore(direct , next.getNextSibling()) ;
							((Element) direct).setAttribute("sequence", String.valueOf( ip_num)) ;
							((Element) direct).setAttribute("_d-start", String.valueOf( DEnd) ) ;
							((Element) direct).setAttribute("_d-end"  , String.valueOf( DEnd) ) ;
						} else {
							// A start goes before the matched element and takes its sequence, and
							// the element's sequence is raised by one, the same as for a dynamics.
							next.getParentNode().insertBefore(direct , next) ;
							((Element) direct).setAttribute("sequence", p_num) ;
							((Element) next).setAttribute("sequence", String.valueOf( ip_num)) ;
							((Element) direct).setAttribute("_d-start", String.valueOf( DStart) ) ;
							((Element) direct).setAttribute("_d-end"  , String.valueOf( DStart) ) ;
						}
					}else{	
						// No element passed the threshold: whether start or stop, the direction
						// goes after the last element examined, at that element's end time.
						next = post ;
						if( next.isSameNode(direct))continue ;
						next.getParentNode().insertBefore(direct , next.getNextSibling() ) ;
						String p_num	= ((Element) next).getAttribute("sequence") ;
						int ip_num = Integer.parseInt(p_num) + 1 ;
						((Element) direct).setAttribute("sequence", String.valueOf( ip_num)) ;
						((Element) direct).setAttribute("_d-start", String.valueOf( DEnd) ) ;
						((Element) direct).setAttribute("_d-end"  , String.valueOf( DEnd) ) ;
					}  
				}else{
					// The backward walk mirrors the dynamics pass; post is the earliest element
					// whose threshold is still at or above the target time.
					prev = direct ;
					for( int d = 0 ;d< 100 ;d++) {
						post=prev ;
						prev = SVT.GetPrevNoteOrChordOrBackupOrForward( prev) ;
						if( prev == null) break ;
						DStart = Integer.parseInt(((Element) prev).getAttribute("_d-start") ) ;
						DEnd   = Integer.parseInt(((Element) prev).getAttribute("_d-end") ) ;
						dur = DEnd-DStart ;
						int th_dur= (int)(dur*RStart+0.5)+DStart ;
						if( v_dir_dur > th_dur ) break ;
					}
					if( post == null ) continue ;
					if( post.isSameNode(direct))continue ;
					String	p_num = ((Element) post).getAttribute("sequence") ;
					int     ip_num = Integer.parseInt(p_num) + 1 ;
					if( stop ) {
						// A stop goes after post and is stamped with post's own _d-end, read from
						// the attribute rather than from the loop variables, which hold the times
						// of the element the walk stopped on.
						post.getParentNode().insertBefore(direct , post.getNextSibling()) ;
						((Element) direct).setAttribute("sequence", String.valueOf( ip_num)) ;
						String SDEnd	= ((Element) post).getAttribute("_d-end") ;
						((Element) direct).setAttribute("_d-start", SDEnd) ;
						((Element) direct).setAttribute("_d-end"  , SDEnd) ;
					}else{
						// A start goes before post, takes post's sequence and post's _d-start, and
						// post's sequence is raised by one.
						post.getParentNode().insertBefore(direct , post) ;
						((Element) post).setAttribute("sequence", String.valueOf( ip_num)) ;
						((Element) direct).setAttribute("sequence", p_num) ;
						String SDStart	= ((Element) post).getAttribute("_d-start") ;
						((Element) direct).setAttribute("_d-start", SDStart) ;
						((Element) direct).setAttribute("_d-end"  , SDStart) ;
					}
				}
			}
			catch(NumberFormatException e){	    ; }
			      }
		}// m
	}// !p
}


/**
 * Replaces grace elements with empty grace-slash elements in two passes for each melody. The first
 * pass converts every grace that has slash="yes". The second converts every grace in a run of two
 * or more, where a run means the next note or chord after the grace's note also carries a grace.
 * Example: graces on three notes in a row before a main note. The first two see a grace ahead and
 * are converted, which sets multi_grace. The third sees none ahead but is converted because
 * multi_grace is set, and then the flag resets. A lone grace without a slash is kept.
 */
public void  ChangeMultiGraceToGracesalsh( Document xmldoc ) {
	NodeList melodies = xmldoc.getElementsByTagName( "melody" ) ;
	for( int i=0 ; i< melodies.getLength() ;i++){
		Node	melody = melodies.item(i) ;
		NodeList graces = ((Element)melody).getElementsByTagName( "grace" ) ;
		for( int j=0 ; j< graces.getLength() ;j++){
			Node	grace = graces.item(j) ;
			// The new element carries no attributes, so slash and any other attribute of the grace
			// are dropped.
			if( ((Element)grace).getAttribute("slash").equals("yes")) {
				Node	grace_slash = xmldoc.createElement("grace-slash") ;
				grace.getParentNode().insertBefore(grace_slash , grace ) ;
				grace.getParentNode().removeChild(grace) ;
				// graces is a live list, so removing the current grace moves the next one into
				// index j; the decrement makes sure it is not skipped.
				j-- ;
			}
		}	
		// Declared inside the melody loop, so a run never carries over from one melody to the
		// next.
		boolean	multi_grace = false ;
		boolean next_grace = false ;
		for( int j=0 ; j< graces.getLength() ;j++){	
			Node	grace = graces.item(j) ;
			Node 	next_note = GetNextNoteOrChordFromGrace(  grace) ;
			next_grace = false ;
			if( next_note != null ) {
				NodeList next_graces = ((Element)next_note).getElementsByTagName( "grace" ) ;
				if( next_graces.getLength()!=0) next_grace = true ;
			}
			if( next_grace  ) {
				Node	grace_slash = xmldoc.createElement("grace-slash") ;
				grace.getParentNode().insertBefore(grace_slash , grace ) ;
				grace.getParentNode().removeChild(grace) ;
				j-- ;
				multi_grace = true ;
			}else{
				if( multi_grace ) {
					Node	grace_slash = xmldoc.createElement("grace-slash") ;
					grace.getParentNode().insertBefore(grace_slash , grace ) ;
					grace.getParentNode().removeChild(grace) ;
					j-- ;
				}
				multi_grace = false ;
			}
		}	
	}
}


/**
 * Each scanner gives up after this many siblings. Whitespace text nodes between elements count
 * toward the limit too, so in indented XML only about half that many elements are actually
 * checked.
 */
private final int num_search = 10 ;
/**
 * Starts from the grace's parent note, or from that note's chord wrapper when it has one. This way
 * the other notes of the same chord are never returned as the next note.
 */
private Node GetNextNoteOrChordFromGrace(Node grace) {
	Node note_chord = grace.getParentNode() ; if( note_chord == null ) return null ;		
	Node pa = note_chord.getParentNode() ;
	if( pa.getNodeName().equals("chord") ) note_chord=pa ; 
	for( int i= 0 ;i< num_search ;i++ ){
		note_chord = note_chord.getNextSibling() ; 		if( note_chord == null) return null ;
		String name = note_chord.getNodeName() ;
		if( name.equals("note"))return note_chord ;
		if( name.equals("chord"))return note_chord ;
	}
	return null ;
}
/**
 * Finds the nearest following note or chord. Forward, backup and other elements are stepped over
 * but still count toward num_search.
 */
public Node GetNextNoteOrChord(Node grace) {
	Node note_chord = grace ; 			if( note_chord == null ) return null ;
	for( int i= 0 ;i< num_search ;i++ ){
		note_chord = note_chord.getNextSibling() ; if( note_chord == null) return null ;
		String name = note_chord.getNodeName() ;
		if( name.equals("note"))return note_chord ;
		if( name.equals("chord"))return note_chord ;
	}
	return null ;
}

/**
 * Like GetNextNoteOrChord, but a backup ends the search with null, so any result lies in the same
 * stretch before the next backup.
 */
public Node GetNextNoteOrChordOrBackup(Node grace) {
	Node note_chord = grace ; 			if( note_chord == null ) return null ;
	for( int i= 0 ;i< num_search ;i++ ){
		note_chord = note_chord.getNextSibling() ; if( note_chord == null) return null ;
		String name = note_chord.getNodeName() ;
		if( name.equals("note"))return note_chord ;
		if( name.equals("chord"))return note_chord ;
		if( name.equals("backup"))return null ;
	}
	return null ;
}

/**
 * The backward counterpart: it returns the nearest earlier note or chord, or null once a backup,
 * the first sibling or the scan limit is reached.
 */
public Node GetPrevNoteOrChordOrBackup(Node grace) {
	Node note_chord = grace ; 			if( note_chord == null ) return null ;
	for( int i= 0 ;i< num_search ;i++ ){
		note_chord = note_chord.getPreviousSibling() ; if( note_chord == null) return null ;
		String name = note_chord.getNodeName() ;
		if( name.equals("note"))return note_chord ;
		if( name.equals("chord"))return note_chord ;
		if( name.equals("backup"))return null ;
		
	}
	return null ;
}



/**
 * Also accepts forward elements as targets, so the offset passes can anchor a direction on a
 * rest-like gap. A backup still ends the search with null.
 */
public Node GetNextNoteOrChordOrBackupOrForward(Node grace) {
	// forwardも含める
	Node note_chord = grace ; 			if( note_chord == null ) return null ;
	for( int i= 0 ;i< num_search ;i++ ){
		note_chord = note_chord.getNextSibling() ; if( note_chord == null) return null ;
		String name = note_chord.getNodeName() ;
		if( name.equals("note"))return note_chord ;
		if( name.equals("chord"))return note_chord ;
		if( name.equals("forward"))return note_chord ;
		if( name.equals("backup"))return null ;
	}
	return null ;
}

/**
 * The backward version used by the negative-offset branches of both offset passes.
 */
public Node GetPrevNoteOrChordOrBackupOrForward( Node grace) {
	Node note_chord = grace ; 			if( note_chord == null ) return null ;
	for( int i= 0 ;i< num_search ;i++ ){
		note_chord = note_chord.getPreviousSibling() ; if( note_chord == null) return null ;
		String name = note_chord.getNodeName() ;
		if( name.equals("note"))return note_chord ;
		if( name.equals("chord"))return note_chord ;
		if( name.equals("forward"))return note_chord ;
		if( name.equals("backup"))return null ;
		
	}
	return null ;
}


/**
 * For every melody, inserts forward elements wherever its timed children leave a gap, and a final
 * forward that pads it up to the measure's duration. Hands left with no children then get a melody
 * holding a single forward for the whole measure, or a dummy element for the hand that a
 * single-staff part does not use. Example: notes spanning 0 to 480 and 960 to 1440 in a measure of
 * 1920 get a forward from 480 to 960 and a trailing forward from 1440 to 1920, and the melody's
 * _dur becomes 1920.
 */
private void ReconstrutForward( Document xmldoc) {
	// voiceごとに 音長足りない部分　または無い部分の補填
	
	NodeList parts = xmldoc.getElementsByTagName("part") ; 	
	for( int p = 0 ;p< parts.getLength() ;p++ ){
		Node part = parts.item(p) ;
		// Also refreshes dan, which decides below which hand of a single-staff part receives the
		// dummy.
		piano = CheckPartType( part ) ;

		NodeList measures = ((Element) part).getElementsByTagName("measure") ;
		for( int m = 0 ;m< measures.getLength() ;m++ ){
			Node measure = measures.item(m) ;
     		
	        NodeList melodys = ((Element)measure).getElementsByTagName("melody");
	        for( int j = 0 ;j< melodys.getLength() ;j++ ){
				Node melody = melodys.item(j) ;
				NodeList notes = ((Element) melody).getElementsByTagName( "note") ;
				// A melody with no notes is removed only when its hand holds other melodies, so
				// every hand keeps at least one. j is decremented because melodys is a live list.
				if( 0 == notes.getLength() ) {
					Node hand_pare = melody.getParentNode() ;
					NodeList mels_in_hand = ( (Element)hand_pare).getElementsByTagName("melody") ;
					if( mels_in_hand.getLength() > 1 ) {
						melody.getParentNode().removeChild(melody) ;
						j-- ;
						continue ;
					}
				}
				((Element) melody).setAttribute("NumAchord" , String.valueOf( j ) ) ;
				
				NodeList ele_s = melody.getChildNodes() ;
				int d_start = 0 ;
				String Sseq ="" ;
				for( int k=0 ; k< ele_s.getLength() ; k++)  {
					Node ele = ele_s.item(k) ;
					String name = ele.getNodeName() ;
					if( name.equals("#text")) continue ;
					String DStart = ((Element) ele).getAttribute("_d-start") ;
					String DEnd = ((Element) ele).getAttribute("_d-end") ;
					// Children that lack either time attribute, such as text or untimed markers,
					// are ignored and do not move the running end time.
					if( DStart.equals("") || DEnd.equals("") ) continue ;
					int ele_start = Integer.parseInt( DStart) ;
					int ele_end   = Integer.parseInt( DEnd) ;
					String Sseq_ = ((Element) ele).getAttribute("sequence") ;
					if( ! Sseq_.equals("") ) {
						// The sequence of the current element plus 2 is remembered. A gap forward
						// inserted before this element, and the trailing forward, take that value.
						int seq = Integer.parseInt( Sseq_) + 2 ;
						Sseq = String.valueOf( seq ) ;
					}	
					// Any start that differs from the running end produces a forward whose
					// duration is ele_start minus d_start.
					if( d_start != ele_start ){
						Node duration = xmldoc.createElement("duration") ;
						Node forward = xmldoc.createElement("forward") ;
						forward.appendChild(duration) ;
						duration.appendChild( xmldoc.createTextNode( Integer.toString( ele_start-d_start) ) ) ;
						((Element)forward).setAttribute( "_d-start" , Integer.toString( d_start ) ) ;
						((Element)forward).setAttribute( "_d-end"   , Integer.toString( ele_start) ) ;
						ele.getParentNode().insertBefore(forward , ele ) ;
						// Inserting the forward before the current element shifts it one place in
						// the live child list; the increment keeps the loop from visiting it
						// twice.
						k++ ;
						((Element)forward).setAttribute( "sequence" , Sseq ) ;
					}	
					d_start = ele_end ;
				}
				
				NodeList measure_dur = ((Element)measure).getElementsByTagName("measure_duration") ;
				// Reads the _dur that MakingHandsAndVoices wrote on the measure's first
				// measure_duration element, so this method must run after it.
				int dur = Integer.parseInt(((Element)measure_dur.item(0)).getAttribute( "_dur" )) ;
				if( d_start < dur ) {
					Node duration = xmldoc.createElement("duration") ;
					Node forward = xmldoc.createElement("forward") ;
					forward.appendChild(duration) ;
					duration.appendChild( xmldoc.createTextNode( Integer.toString( dur-d_start) ) ) ;
					((Element)forward).setAttribute( "_d-start" , Integer.toString( d_start) ) ;
					((Element)forward).setAttribute( "_d-end"   , Integer.toString( dur) ) ;
					melody.appendChild(forward) ;
					((Element)forward).setAttribute( "sequence" , Sseq ) ;					
					((Element)melody).setAttribute( "_dur" , String.valueOf( dur) ) ;
				}
			}
			NodeList Rhs = ((Element)measure).getElementsByTagName("righthand");
			NodeList Lhs = ((Element)measure).getElementsByTagName("lefthand");
			Node R = Rhs.item(0) ;
			Node L = Lhs.item(0) ;
			boolean rs = true ;
			boolean ls = true ;
			// Only single-staff parts leave a hand unused: dan -1 leaves the right hand unused and
			// dan 1 the left. A multi-staff part pads both hands.
			if( !piano ) {
				if( -1 == dan ) rs = false ;
				if( 1 == dan ) ls = false ;
			}

			// An empty right hand gets either a melody with one forward from 0 to the measure's
			// duration, or a dummy element when it is the unused hand.
			if(!R.hasChildNodes()) {
				Node duration = xmldoc.createElement("duration") ;
				NodeList m_du = ((Element)measure).getElementsByTagName("measure_duration") ;
				String s_dur = ((Element)m_du.item(0)).getAttribute( "_dur" ) ;
				Node dur = xmldoc.createTextNode( s_dur)  ;
				if( rs ) {
					duration.appendChild( dur ) ;
					Node forward = xmldoc.createElement("forward") ;
					forward.appendChild(duration) ;
					Node melody = xmldoc.createElement("melody") ;
					melody.appendChild(forward) ;
					((Element)forward).setAttribute( "_d-start" , "0" ) ;
					((Element)forward).setAttribute( "_d-end"   , s_dur) ;
					R.appendChild( melody ) ;
				}else{
					R.appendChild( xmldoc.createElement("dummy") ) ;
				}
			}

			// Same treatment for the left hand, using ls.
			if(!L.hasChildNodes()) {
				Node duration = xmldoc.createElement("duration") ;
				NodeList m_du = ((Element)measure).getElementsByTagName("measure_duration") ;
				String s_dur = ((Element)m_du.item(0)).getAttribute( "_dur" ) ;
				Node dur = xmldoc.createTextNode( ((Element)m_du.item(0)).getAttribute( "_dur" ) ) ;
				if( ls ) {
					duration.appendChild( dur ) ;
					Node forward = xmldoc.createElement("forward") ;		
					forward.appendChild(duration) ;
					Node melody = xmldoc.createElement("melody") ;
					melody.appendChild(forward) ;
					((Element)forward).setAttribute( "_d-start" , "0" ) ;
					((Element)forward).setAttribute( "_d-end"   , s_dur) ;
					L.appendChild( melody) ;
				}	else {
					L.appendChild( xmldoc.createElement("dummy") ) ;
				}
			}	
		}	
	}
}

/**
 * Which hand a part uses, as set by CheckPartType: 2 for a multi-staff part, 1 for a single staff
 * placed in the right hand, -1 for a single staff placed in the left hand.
 */
private int dan = 2 ;
/**
 * Returns true only when the part's first staves element exists and its text is not "1". For a
 * single-staff part, chord_order 2 forces the right hand (dan 1) and chord_order 1 forces the left
 * (dan -1). Any other chord_order starts from -1 and lets the part's first clef decide: G or C
 * gives 1, anything else -1, and no clef keeps -1. Example: chord_order 0 and a clef sign of F
 * give dan -1.
 */
private boolean CheckPartType(Node part) {
	NodeList staves = ((Element) part).getElementsByTagName("staves") ;
	if( staves.getLength() == 0 || staves.item(0).getFirstChild().getNodeValue().equals("1") ) {
		NodeList clef_list = ((Element) part).getElementsByTagName("clef") ;
		if( parameter.chord_order == 2 ){
			dan = 1 ;
			return false ;
		}else{
			if( parameter.chord_order == 1){
				dan = -1 ;
				return false ;
			}else{
				dan = -1 ;
			}
		}
		if( clef_list.getLength() != 0 ){
			String clef = "" ;
			// The clef sign is taken from a type attribute when there is one, otherwise from the
			// element's own text.
			if( ((Element) clef_list.item(0)).hasAttribute("type") ){
				clef = ((Element) clef_list.item(0)).getAttribute( "type") ;
			}else{
				clef = clef_list.item(0).getFirstChild().getNodeValue() ;
			}
			if( clef.equals("G") || clef.equals("C") ){
				dan = 1 ;
			}else{
				dan = -1 ;
			}	
		}
	}else{ dan = 2 ;	 return true ;	}
	return false ;	
}



/**
 * Builds chord elements from MusicXML chord notation. A note followed by a note that contains a
 * chord marker is wrapped in a new chord element that copies its sequence. Each note carrying the
 * marker loses the marker, receives a copy of the wrapper's first ornaments, and is moved into the
 * nearest earlier chord wrapper. Example: C, then E with a marker, then G with a marker: C is
 * wrapped, then E and G are appended after it. Because the moved notes stay under the measure in
 * the same document order, the live list keeps its indexes and the loop needs no adjustment.
 */
private void StructChordVoice( Document xmldoc ) {
  NodeList parts = xmldoc.getElementsByTagName("part") ; 	
  for( int pp = 0 ;pp< parts.getLength() ;pp++ ) {	
	  Node part = parts.item(pp) ;
	  NodeList measure_list = ((Element)part).getElementsByTagName("measure") ;
      for( int ii = 0 ;ii < measure_list.getLength() ;ii++ ){
	     Node measure = measure_list.item(ii) ;
	     NodeList list1 = ((Element)measure).getElementsByTagName("note") ;

	    //コードを分ける
	     for( int i =0 ;i < list1.getLength() ;i++ ){
	    	Node note1 = list1.item(i) ; 
	    	NodeList chords = ((Element)note1).getElementsByTagName("chord") ;
	    	boolean chord = false ;
	    	if( chords.getLength() != 0 ) chord = true ;
	    	
	    	if( chord ) {
	    		note1.removeChild( chords.item(0) ) ;    // 前のノートとアコードさせるためにタグ消す
    	        Node node2 = note1 ;
				while( node2 != null ) {   // 前のchor を探す
	    	       if( node2.getNodeName().equals("chord") ) break ;
                   node2 = node2.getPreviousSibling() ;
	    		}    		
	    		// The search for ornaments covers the whole wrapper, so the ornaments on the
	    		// chord's first note are copied onto each note that joins later.
	    		NodeList ornaments = ((Element)node2).getElementsByTagName("ornaments") ;
	    		if( ornaments.getLength() != 0 ) {
	    			Node orn = ornaments.item(0).cloneNode(true) ;
	    			note1.appendChild(orn) ;
	    		}
	    		Node EL = note1.getParentNode().removeChild( note1) ;
	    		node2.appendChild(EL) ;
	    	}else{    // 和音じゃないnoteはchord加えるか
	    		// The last note of a measure has no following note that could start a chord.
	    		if(  i == list1.getLength()-1 ) continue ;
	    		NodeList next_chords = ((Element)list1.item(i+1)).getElementsByTagName("chord") ;
	    		boolean next_chord = false ;
	    		if( next_chords.getLength() != 0 ) next_chord = true ;
	    		if( next_chord ) {
       	    	    Element nodechord = xmldoc.createElement("chord") ;	
	    	    	String seq = ((Element) note1).getAttribute("sequence") ;
	    	    	nodechord.setAttribute("sequence", seq) ;
	    	    	Node pareNode = note1.getParentNode() ;
	    		    pareNode.insertBefore( nodechord , note1 ) ;
	    		    Node EL = note1.getParentNode().removeChild( note1) ;
	    		    nodechord.appendChild(EL) ;
	    		}
	    	}
	     }// for(i)
      }
  }
}




/**
 * Computes times only inside the first tmp-melody of each measure; measures without one are left
 * untouched.
 */
private void SetStartEndDurationforNodes( Document xmldoc) {
	NodeList parts		=	xmldoc.getElementsByTagName("part") ;
	for( int p = 0 ;p< parts.getLength() ;p++ ){
		Node part = parts.item(p) ;
		NodeList measures = ((Element) part).getElementsByTagName("measure") ;
		for( int m = 0 ;m< measures.getLength() ;m++){
			Node measure = measures.item(m) ;
			NodeList tmps = ((Element) measure).getElementsByTagName("tmp-melody") ;
			if( tmps.getLength() == 0 ) continue ;
			Node tmp_melody = tmps.item(0) ;
			MeasureDurationCalc( tmp_melody ) ;
		}
	}
}


/**
 * Walks the hand's direct children in order with a running time: a note adds its duration, a chord
 * adds its longest note's duration, a forward adds its duration and a backup subtracts its
 * duration. Every child except a backup gets _d-start before its own time is added and _d-end
 * after. Other elements, such as directions, become points where start and end are equal. Example:
 * a 480 note spans 0 to 480; a chord of 480 and 240 spans 480 to 960 and gets min_dur 240; a
 * backup of 960 resets the time to 0, so the next 960 note spans 0 to 960.
 */
private void MeasureDurationCalc(Node hand) {
	int  cur_duration = 0 ;
	int  last_for     = 0 ;
	int  last_for_val  = 0 ;
	int  num_element  = 0 ;
	Node nullnode     = null ;
	int  max_duration = 0 ;
	int  note_forward_total_duration = 0 ;

	NodeList list_element_in_measure = ((Element) hand).getChildNodes() ;
	for( int kk = 0 ;kk< list_element_in_measure.getLength() ;kk++ ){
		Node m_element = list_element_in_measure.item(kk) ;
		if( m_element.getNodeName().equals("#text")) continue ;
		if( m_element == null) continue ;
		if( ! m_element.getNodeName().equals("backup")) ((Element)m_element).setAttribute("_d-start" , Integer.toString( cur_duration ) ) ;

        if( m_element.getNodeName().equals("note") ) {
 	      Node dur = selectCNode( m_element , "duration" , nullnode ) ;
		  // A note for which no duration node is found, such as a grace note, adds no time but
		  // still counts as an element.
		  if( dur != nullnode ) {
		     int cdur =  Integer.parseInt( dur.getFirstChild().getNodeValue() ) ;
		     cur_duration    += cdur ;
		     note_forward_total_duration += cdur ;
		     last_for = 0 ;
		  }

		  num_element++ ;
 	    }// note
 
 	  if( m_element.getNodeName().equals("chord") ) {
 		  NodeList notes_in_cur_chord = ((Element )m_element).getElementsByTagName("note") ;
	 	  int max_dur = 0 ;
	 	  // Sentinel for the smallest duration. A chord whose notes have no durations keeps max 0
	 	  // and min 9999, so it adds no time and is marked with min_dur 9999.
	 	  int min_dur = 9999 ;
 		  for( int jj=0 ;jj< notes_in_cur_chord.getLength() ;jj++){
    	 	  Node dur_in_chord = selectCNode( notes_in_cur_chord.item(jj) , "duration" , nullnode ) ;
 	   	      if( dur_in_chord != nullnode ) {
 	    	      int dur_jj = Integer.parseInt( dur_in_chord.getFirstChild().getNodeValue() ) ;
 	    	      if( max_dur < dur_jj ) max_dur= dur_jj ;
 	    	      if( min_dur > dur_jj ) min_dur= dur_jj ;
 	    	      
  	   	      }
 		   }
 		   // min_dur is written only when the chord's notes differ in length; the running time
 		   // always advances by the longest one.
 		   if( max_dur != min_dur )	((Element)m_element).setAttribute("min_dur"   , Integer.toString( min_dur ) ) ;
 		   
 		   cur_duration                += max_dur ;
 		   note_forward_total_duration += max_dur ;
 		   last_for = 0 ;
 	  }// chord
	
 	  if( m_element.getNodeName().equals("forward") ) {
  	       Node dur = selectCNode( m_element , "duration" , nullnode ) ;
  	       last_for_val =Integer.parseInt(dur.getFirstChild().getNodeValue()) ;
 	       cur_duration   += last_for_val ;
 	       note_forward_total_duration += last_for_val ;
 	       last_for = 1 ;
 	  }//forward
 	  
 	  if( m_element.getNodeName().equals("backup") ) {
  	       Node dur = selectCNode( m_element , "duration" , nullnode) ;
 	       cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue()) ;
 	       last_for = 0 ;
 	  }

 	  if(max_duration < cur_duration ) max_duration = cur_duration ;
 	  
 	  if( ! m_element.getNodeName().equals("backup")) ((Element)m_element).setAttribute("_d-end" , Integer.toString( cur_duration ) ) ;
 	}
	if( last_for == 1 && num_element != 0 ) note_forward_total_duration -= last_for_val ;
}



/**
 * Deletes each part whose first staff-details has print-object="no" and whose notes are all rests
 * (the count of note elements equals the count of rest elements). The score-part at the same index
 * in the part-list is removed with it, so this relies on score-parts being listed in the same
 * order as parts.
 */
private void RemovePartsWithoutAnyVoiceAndWithNoprint( Document xmldoc ) {
	NodeList part_lists = xmldoc.getElementsByTagName("part-list") ;
	NodeList parts		=	xmldoc.getElementsByTagName("part") ;
	// Returns early only when both lists are empty. The method otherwise reads the first
	// part-list.
	if( part_lists.getLength() == 0 && parts.getLength() == 0 ) return ;
	NodeList score_parts =  ((Element)part_lists.item(0)).getElementsByTagName("score-part"  ) ;
 	for( int i=0 ;i< parts.getLength() ;i++) {
  		Node part = parts.item(i) ;
		NodeList  staff_details  = ((Element)part).getElementsByTagName("staff-details") ;
     	if( staff_details.getLength() != 0  ) {
   		    String print  = ((Element)staff_details.item(0)).getAttribute("print-object") ;
   		    if( print.equals("no")) {
   		    	// 音符無くて休符だけか？
   		    	NodeList notes =  ((Element)part).getElementsByTagName("note" ) ;
   		    	NodeList rests =  ((Element)part).getElementsByTagName("rest" ) ;
   		    	if( notes.getLength() == rests.getLength() ) {
   		    		// part-listからも消す
   		    		Node part_list = score_parts.item(i) ;
             	    part_list.getParentNode().removeChild( part_list ) ; 
            	    part.getParentNode().removeChild( part ) ; 
            	    // parts is live, so after a removal the next part moves into index i; the
            	    // decrement makes sure it is not skipped.
            	    i-- ;
   		    	}
   		    }
     	}
	} 
}

/**
 * The starting capacity of the voice-indexed arrays. When a measure uses a higher voice number,
 * MakingHandsAndVoices enlarges it to that number plus one, and the larger size then holds for all
 * later measures and parts.
 */
private int MAX_NUM_VOICE = 16 ;

/**
 * Per-voice counts of voice elements in the current measure; a positive count means a melody is
 * created for that voice.
 */
private int			[]	num 	= new int	[MAX_NUM_VOICE] ;
/**
 * The staff text first seen for each voice. MakingHandsAndVoices resets it per part, CheckStaves
 * rebuilds it, and CreatPartsAndMeasures reads it to route melodies to the split parts.
 */
private String		[]	staff	= new String[MAX_NUM_VOICE] ;
/**
 * The melody element being filled for each voice in the current measure.
 */
private Node		[]	voice	= new Node	[MAX_NUM_VOICE] ;
/**
 * The largest _d-end routed into each voice, which becomes that melody's _dur.
 */
private int			[]	dur		= new int	[MAX_NUM_VOICE] ;
/**
 * The position key of the last element appended to each voice, or -1 when nothing has been
 * appended. It detects elements that arrive out of time order.
 */
private int			[]	note_position		= new int	[MAX_NUM_VOICE] ;
/**
 * Index 0 holds the current measure's righthand and index 1 its lefthand.
 */
Node				[]	hand	= new Node	[2] ;

/**
 * First phase: for each measure, the children of tmp-melody are moved into one melody element per
 * voice number. The tmp-melody is then removed, the melodies are appended to the measure, and
 * parts with three or more staves are split. Second phase: every melody is placed into the
 * righthand or lefthand, and a measure_duration element recording the longest hand and the
 * per-hand totals is inserted first in the measure.
 */
private void MakingHandsAndVoices(	Document xmldoc , param.exec_paramter para) {
	RemovePartsWithoutAnyVoiceAndWithNoprint( xmldoc ) ;
	NodeList parts = xmldoc.getElementsByTagName("part") ; 	
	for( int p = 0 ;p< parts.getLength() ;p++ ){
		Node part = parts.item(p) ;
		piano = CheckPartType( part ) ;
		
		NodeList measures = ((Element) part).getElementsByTagName("measure") ;
		// Reset per part, not per measure, so a voice keeps the first staff seen for it anywhere
		// in the part.
		for( int i=0 ; i< MAX_NUM_VOICE ; i++) { staff[i] = "" ;}
		for( int m = 0 ;m< measures.getLength() ;m++ ){
			Node measure = measures.item(m) ;
			NodeList tmps = ((Element)measure).getElementsByTagName("tmp-melody") ;
			if( tmps.getLength() == 0 ) continue ;
			Node tmp_melody = tmps.item(0) ;
			
			NodeList voices = ((Element) tmp_melody).getElementsByTagName("voice") ;    // ここでvoiceを振り分けるからMAX_NUM_VOICEを大きくする事
			int max   = 0 ;
			int first_voice = -1 ;
			for( int i=0 ; i< MAX_NUM_VOICE ; i++) {
				num[i]=0; voice[i]=null ; dur[i]=0 ; note_position[i] = -1 ;
			}

			// The first voice number in document order becomes the default voice, and max records
			// the largest. Numbers beyond the current capacity are not counted here; they trigger
			// the enlargement below. Unparseable voice text is ignored.
			for( int i = 0 ; i< voices.getLength() ; i++) {
				String	sv = voices.item(i).getFirstChild().getNodeValue() ;
				try{
					int n = Integer.parseInt(sv) ;
					if( first_voice == -1) first_voice = n ;
					if( max < n) max = n ;
					if( n > MAX_NUM_VOICE-1) continue ;
					num[n]++ ;
					if( staff[n].equals("")){
						NodeList sts = ((Element) voices.item(i).getParentNode()).getElementsByTagName("staff") ;
						if( sts.getLength() != 0 ) staff[n] = sts.item(0).getFirstChild().getNodeValue() ;
					} 
				}catch (NumberFormatException e){	  ;		}
			}// for( voice )

			// 最大voice数以上の音声があったら
			if( max > MAX_NUM_VOICE-1 ) {
				// The arrays are reallocated to max+1 and every voice is counted again, with the
				// staff entries already found carried over. Example: voice 20 makes the capacity
				// 21.
				String [] staff_org = new String[MAX_NUM_VOICE] ;
				for( int i2=0 ; i2 <MAX_NUM_VOICE ; i2++) staff_org[i2] = staff[i2] ;
				MAX_NUM_VOICE = max+1 ;
				num    = new int	[MAX_NUM_VOICE] ;
				staff  = new String[MAX_NUM_VOICE] ;
				voice  = new Node	[MAX_NUM_VOICE] ;
				dur		= new int	[MAX_NUM_VOICE] ;
				note_position		= new int	[MAX_NUM_VOICE] ;

				max   = 0 ;
				first_voice = -1 ;
				for( int i2=0 ; i2< MAX_NUM_VOICE ; i2++) {
					num[i2]=0; voice[i2]=null ; dur[i2]=0 ; note_position[i2] = -1 ;
					if( i2 < staff_org.length ) staff[i2] = staff_org[i2] ;
					else                         staff[i2] = "" ;
				} 
				for( int i2 = 0 ; i2< voices.getLength() ; i2++) {
					String	sv = voices.item(i2).getFirstChild().getNodeValue() ;
					try{
						int n = Integer.parseInt(sv) ;
						if( first_voice == -1) first_voice = n ;	
						if( max < n) max = n ;
						if( n< MAX_NUM_VOICE ) num[n]++ ;
						if( staff[n].equals("")){
							NodeList sts = ((Element) voices.item(i2).getParentNode()).getElementsByTagName("staff") ;
							if( sts.getLength() != 0 ) staff[n] = sts.item(0).getFirstChild().getNodeValue() ;
						}
					}catch (NumberFormatException e){	  ;		}
				}
			}
			// A measure with no parseable voice still gets a melody for voice 1, so its elements
			// have somewhere to go.
			if( first_voice == -1 ) {
				num[1] = num[1]+1 ;
			}
			
			// NumAchord numbers the created melodies 0, 1, 2 and so on, in order of voice number.
			int j = 0 ;
			for( int i=0 ; i< MAX_NUM_VOICE ; i++){
				if( num[i] >0 ) {
					voice[i] = xmldoc.createElement("melody") ;
					((Element)voice[i]).setAttribute("voice" , String.valueOf( i ) ) ;
					((Element)voice[i]).setAttribute("NumAchord" , String.valueOf( j++ ) ) ;
				}
			}
			
			NodeList nodes = tmp_melody.getChildNodes() ;
			// With no voice numbers present, each forward receives a voice 1 child, so the routing
			// loop below sends it to voice 1 like any voiced element.
			if( first_voice == -1 ){
				NodeList fws = ((Element)tmp_melody).getElementsByTagName("forward") ;
				if( fws.getLength() > 0 ){
					for( int i = 0 ;i< fws.getLength() ;i++) {
						Node node = fws.item(i) ;
						Node mk_voice = xmldoc.createElement("voice") ;
						mk_voice.appendChild(xmldoc.createTextNode("1")) ;
						node.appendChild( mk_voice ) ;
					}
				}
			}
			int n = first_voice ;
			if( voices.getLength() == 0 &&  n == -1 ) n = 1 ;
			// Starts true so that a voiceless element at the very start of the measure is handled
			// like one that follows a backup.
			boolean after_backup = true ;
		    try{
			   if( voices.getLength()!= 0 ) n = Integer.parseInt( voices.item(0).getFirstChild().getNodeValue()) ;
		    }catch(NumberFormatException e){}
		    String S_pre_staff = "" ;
			// nodes is the live child list of tmp_melody. Each routed element is removed from it,
			// so every branch that moves an element also decrements i; text nodes stay and are
			// stepped over.
			for( int i = 0 ; i< nodes.getLength() ; i++ ){
				Node node = nodes.item(i) ;
				String name = node.getNodeName() ;
				if( name.equals("#text")) continue ;
				// Backups are never moved, so they disappear when tmp_melody is removed. They only
				// mark that the next voiceless element begins a new stretch.
				if( name.equals("backup") ) {       // backu 以降とみなす
					after_backup = true ;
					continue ;
				}
				
				if( first_voice != -1 ) {
					// When the measure has voice numbers, forwards stay behind and are dropped
					// with tmp_melody; ReconstrutForward later rebuilds gaps from the times.
					if( name.equals("forward") ) continue ;
				}
				
				NodeList voices_in_note = ((Element) node).getElementsByTagName("voice") ;
				if( voices_in_note.getLength() != 0 ) {
					after_backup = false ;				
					Node v_in = voices_in_note.item(0) ;
					String sv = v_in.getFirstChild().getNodeValue() ;
					try{
						n = Integer.parseInt(sv) ; 
					}catch (NumberFormatException e){	  ;		}
					// staff属性を見て、staveが変更となった場合もvoice変更のトリガー
					 NodeList sts = ((Element) node).getElementsByTagName("staff") ;
					 // Remembers the staff of the last voiced element so that a later voiceless
					 // element on a different staff can be given a new voice.
					 if( sts.getLength() > 0 )S_pre_staff =  sts.item(0).getFirstChild().getNodeValue() ;
				}else{   // voiceなしnoteがbackup後
					// 次のnoteかchorを見つけて、
					if( after_backup ) {
						// A voiceless element right after a backup takes the voice of the next
						// note or chord when both name the same staff. Otherwise the voice is
						// looked up by staff and time. Without a staff of its own, or with no next
						// note before another backup, it keeps the current voice.
						Node next_note = GetNextNoteOrChordOrBackup( node ) ;
						if( next_note != null ) {
							after_backup = false ;
							NodeList next_voices = ((Element) next_note).getElementsByTagName("voice") ;
					        NodeList next_staffs = ((Element) next_note).getElementsByTagName("staff") ;
					        NodeList node_staffs = ((Element) node).getElementsByTagName("staff") ;
					        if( node_staffs.getLength() != 0 ) {
					        	String nst = node_staffs.item(0).getFirstChild().getNodeValue() ;
					        
					     	    if( next_voices.getLength()      !=          0 &&
					        	    next_staffs.getLength()      !=          0 &&	
					        	    node_staffs.getLength()      !=          0 &&
					        	    next_staffs.item(0).getFirstChild().getNodeValue().equals(nst) ) {
					      		        Node v_in = next_voices.item(0) ; 
					      		        String sv = v_in.getFirstChild().getNodeValue() ; 
					        	        try{               // backup前後とも同じstaveなら
					        	    	    n = Integer.parseInt(sv) ;
					        	        }catch (NumberFormatException e){	  ;		}
					        	     }else{
				        	    	     n = SearchAndGetVoiceNumber( tmp_melody , node , nst , n ) ;
					        	     } 
					       	     }
						}
					}else {      // backupの直後じゃない時、同じvoiceを引き継ぐのだが、staffが変わったらstaffを調べる
					    NodeList node_staffs = ((Element) node).getElementsByTagName("staff") ;
					    if( node_staffs.getLength() != 0 ) {
			        	   	  String nst = node_staffs.item(0).getFirstChild().getNodeValue() ;  // 初めのstaff決定
					          // A voiceless element in the middle of a stretch inherits the
					          // current voice, unless its staff differs from the last voiced
					          // element's staff.
					          if( ! S_pre_staff.equals(nst)      ) n = SearchAndGetVoiceNumber( tmp_melody , node , nst , n ) ;
					    }
					}
				}
				  
				int d  = GetDEnd(node) ;
				if( dur[n] < d   ) dur[n] = d ;
				// The key is start*10000 + sequence. Example: start 480 and sequence 12 give
				// 4800012.
				int cur_np = GetNotePosition( node) ;
				node.getParentNode().removeChild( node) ;

				// 次に追加する音符の位置以後に複数の音がある場合で、Durationが同じ時の調整
				if( cur_np <= note_position[n] ){          
					NodeList nodes_in_voice = ((Element) voice[n]).getChildNodes() ;
					int ic = 0 ;
					Node node_in = null ;
					for( ic = 0 ; ic< nodes_in_voice.getLength() ; ic++ ){
						node_in = nodes_in_voice.item(ic) ;
						int np = GetNotePosition( node_in) ; 
						if( np > cur_np ) break ; 
					}// !ic
					voice[n].insertBefore( node , node_in ) ;
					i-- ;
					continue ;
				}                                      

				// 普通                           
				voice[n].appendChild( node) ;
				i-- ;
				note_position[n] = cur_np ;
				
			}// !i
			// Removing tmp-melody also discards any backups, skipped forwards and text nodes still
			// inside it.
			tmp_melody.getParentNode().removeChild( tmp_melody) ; 

			for( int i=0 ; i< MAX_NUM_VOICE ; i++){	
				if( voice[i] == null ) continue ;
				((Element)voice[i]).setAttribute("_dur" , String.valueOf( dur[i] ) ) ;
					// The melodies are added to the measure itself; the second phase below moves
					// them into the hands.
					measure.appendChild( voice[i]) ;
			}
        }// measure !m
		
		// parts is a live list, so the parts this call inserts after the current one are also
		// visited by this loop. Their measures have no tmp-melody and no staves, so they come
		// through unchanged.
		CreatPartsAndMeasures(xmldoc , part) ;
		
	}// !for part !p
	
	// The second pass runs after all splitting, so split parts, which no longer have staves, are
	// treated as single-staff here.
	for( int p = 0 ;p< parts.getLength() ;p++ ){
		Node part = parts.item(p) ;	
		NodeList measures = ((Element) part).getElementsByTagName("measure") ;
		piano = CheckPartType( part ) ;
		// For multi-staff parts the voice-to-staff table is rebuilt from the part's measures
		// before the melodies are placed by staff.
		if( piano ) CheckStaves( part) ;
		int h = 0 ;
		// Hand for a single-staff part: left when dan is -1. The first clef of the first measure
		// then overrides this, sending an F clef to the left hand and any other sign to the right.
		if( -1 == dan ) h = 1 ;
		NodeList clefs	=	((Element)measures.item(0)).getElementsByTagName("clef") ;
		if( clefs.getLength() > 0 ) {
			Node clef = clefs.item(0) ;
			String sc = "" ;
			if( ((Element)clef).hasAttribute("type")) sc = ((Element)clef).getAttribute("type");
			else														sc = clef.getFirstChild().getNodeValue() ;
			if( sc.equals("F") )       h = 1 ;
			else                       h = 0 ;
		}
		
		for( int m = 0 ;m< measures.getLength() ;m++){
			Node measure = measures.item(m) ;
			NodeList melodies = ((Element) measure).getElementsByTagName("melody") ;
			hand[0] = ((Element) measure).getElementsByTagName( "righthand").item(0) ;
			hand[1] = ((Element) measure).getElementsByTagName( "lefthand").item(0) ;
			Node measure_dur = xmldoc.createElement("measure_duration") ;
			int             dur  = 0 ;
			int  left_dur_NFtotal       = 0 ;
			int  right_dur_NFtotal      = 0 ;
			int  left_dur_max       = 0 ;
			int  right_dur_max      = 0 ;
			
			// For multi-staff parts, a melody's voice picks its staff: staff 1 goes to the right
			// hand, appended, and staff 2 goes to the left hand, inserted first. Left-hand
			// melodies therefore end up in the reverse of their order in the measure.
			if( piano ) {
				for( int i = 0 ; i< melodies.getLength() ; i++) {
					Node melody = melodies.item(i) ;
					int v = Integer.parseInt( ((Element)melody).getAttribute("voice") ) ;
					
					// staffではなくrestの小節線に揃える
					if( para.TypeMelody == 6){
					   NodeList staves = ((Element)melody).getElementsByTagName("staff") ;
					   if( staves.getLength() != 0 ) {
					     int j = 0 ;
					     for( j=0 ;j< staves.getLength() ;j++) {
					    	 NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest") ;
					    	 if( rests.getLength() != 0 ) break ;
					     }
					     // When no staff element belongs to a note with a rest, the first staff
					     // element is used.
					     if( staves.getLength() == j ) j=0 ;
					     staff[v] = staves.item(j).getFirstChild().getNodeValue() ;
					   }
					}
					
					int sts = 0 ;
					try{
						sts=Integer.parseInt( staff[v]) - 1 ;
					}catch (NumberFormatException e){ // 変なstaff名があったときの後始末
						// An unparseable staff entry is cleared and refilled from this melody's
						// voice and staff pairs. If nothing new is found, the melody is left in
						// the measure outside both hands and adds nothing to the totals.
						staff[v] = "" ;
						if( !CheckStavesInMeasure(  melody) ) continue ;
						sts=Integer.parseInt( staff[v]) - 1 ;
					}
					
					if( sts == 0 )
						hand[sts].appendChild(melody) ;
					else 
						hand[sts].insertBefore(melody, hand[sts].getFirstChild()) ;
					
					// The _dur values feed both a per-hand sum (NFtotal) and a per-hand maximum; a
					// missing _dur counts as 0.
					int d = 0 ;
					try{
						d = Integer.parseInt( ((Element)melody).getAttribute("_dur") ) ;
					}catch (NumberFormatException e){	  ;		}
					if( sts == 0) {
						right_dur_NFtotal += d ;
						if( right_dur_max < d ) right_dur_max = d;
					}else{
						left_dur_NFtotal += d ;
						if( left_dur_max < d ) left_dur_max = d ;
					}
				}// for melody
			}else{
				for( int i = 0 ; i< melodies.getLength() ; i++) {
					Node melody = melodies.item(i) ;
					if( h == 0)
						hand[h].appendChild(melody) ;
					else 
						hand[h].insertBefore(melody, hand[h].getFirstChild()) ;
					
					int d = 0 ;
					try{
						d = Integer.parseInt( ((Element)melody).getAttribute("_dur") ) ;
					}catch (NumberFormatException e){	  ;		}
					if( h == 0) {
						right_dur_NFtotal += d ;
						if( right_dur_max < d ) right_dur_max = d;
					}else{
						left_dur_NFtotal += d ;
						if( left_dur_max < d ) left_dur_max =d ;
					}
				}// for melody
				((Element)hand[(h+1)%2]).setAttribute("type" , "dummy") ;
			}// else
			
			// The measure duration is the longer of the two hands' longest melodies. Example:
			// right maximum 1920 and left maximum 960 give 1920.
			dur       = right_dur_max ;
			if( dur < left_dur_max ) dur = left_dur_max ;
			((Element)measure_dur).setAttribute( "_dur" , String.valueOf( dur ) ) ;
			((Element)measure_dur).setAttribute( "left_dur_NFtotal" , String.valueOf( left_dur_NFtotal ) ) ;
			((Element)measure_dur).setAttribute( "left_dur_max" , String.valueOf( left_dur_max ) ) ;
			((Element)measure_dur).setAttribute( "right_dur_NFtotal" , String.valueOf( right_dur_NFtotal ) ) ;
			((Element)measure_dur).setAttribute( "right_dur_max" , String.valueOf( right_dur_max ) ) ;
			measure.insertBefore(measure_dur , measure.getFirstChild()) ;

		}// m
	}// !p
}



//numberが無い時、ここに来る。前と後のstaffと同じか
private int SearchAndGetVoiceNumber(Node tmp_melody, Node node, String nst , int n ) {
	// Searches every staff element in the tmp-melody in document order. It returns the voice of
	// the first element that is on staff nst, that starts or ends exactly when this node ends, and
	// whose voice parses; otherwise it returns n unchanged. Example: the node ends at 960 on staff
	// 2 and a note with voice 5 on staff 2 starts at 960, so the result is 5.
	NodeList tmp_staffs		=	((Element)tmp_melody).getElementsByTagName("staff") ;
	int	d_node = GetDEnd( node) ;
	for( int is = 0 ; is < tmp_staffs.getLength() ; is++ ){
		Node tmp_staff =  tmp_staffs.item(is) ;
		String s_tmp_staff = tmp_staff.getFirstChild().getNodeValue() ;
		if( s_tmp_staff.equals(nst) && 
			( d_node == GetDStart( tmp_staff.getParentNode() ) || d_node == GetDEnd( tmp_staff.getParentNode() ) ) ){
			// 同じvoiceで、同じstaffを探す
            NodeList vv_ins = ((Element)tmp_staff.getParentNode()).getElementsByTagName("voice") ;
            // Elements without a voice child, including the voiceless node itself, cannot supply a
            // number and are passed over.
            if( vv_ins.getLength() >= 1 ) {
           	 String sv = vv_ins.item(0).getFirstChild().getNodeValue() ;
           	 try{
           		n = Integer.parseInt(sv) ; 
                 break ;
           	  }catch (NumberFormatException e){	  ;		}
            }
		}
	}
	return n ;		
}




// staffが無い。staveを正す時で、voiceがある場合
private boolean CheckStavesInMeasure( Node measure) {
	// Despite its parameter name, it is called with a melody. For each voice element inside it,
	// the staff of that voice's parent element is recorded, but only where no staff is stored yet.
	// It returns true only when at least one entry was filled.
	NodeList voices = ((Element)measure).getElementsByTagName("voice") ;
	if( voices.getLength() < 1 ) return false ; 
	boolean zero = true ;
	for( int v = 0 ; v < voices.getLength() ; v++ ) {
		try{
		    Node voice   = voices.item(v) ;
		    NodeList staves      = ((Element)voice.getParentNode()).getElementsByTagName("staff") ;
		    if( staves.getLength() == 0 ) continue ;
		    Node Staff  = staves.item(0) ;
		    String S_staff = Staff.getFirstChild().getNodeValue() ;	    
		    String s_v = voice.getFirstChild().getNodeValue() ;
		    if( S_staff.equals("") || s_v.equals("")) continue ; 
	    	int v0= Integer.parseInt(s_v) ;
	    	if( staff[v0].equals("")     ) { staff[v0] = S_staff ; zero = false ;}
		}catch (NumberFormatException e){	  ;		}
	}
	if( zero ) return false ;
	return true ;
}


/**
 * Clears the whole voice-to-staff table, then fills it from voice and staff pairs measure by
 * measure, keeping the first staff seen for each voice. It stops as soon as the number of filled
 * voices reaches the current measure's staves attribute, with 1 used when the attribute is absent.
 * Example: staves="2" returns once two voices have a staff.
 */
private void CheckStaves(Node part) {
	NodeList measures = ((Element)part).getElementsByTagName("measure") ;
	for( int s = 0 ; s < staff.length ; s++ ){	staff[s]="" ;}
	
	int s_total  = 0 ;
	for( int m = 0 ;m< measures.getLength() ;m++){
		Node measure = measures.item(m) ;
		String s_num = ((Element)measure).getAttribute("staves") ;
		if( s_num.equals("") ) s_num = "1" ;
		try{
		    int sn = Integer.parseInt( s_num) ; 
			NodeList voices = ((Element)measure).getElementsByTagName("voice") ;
			for( int v = 0 ; v < voices.getLength() ; v++ ) {
				try{
					Node voice   = voices.item(v) ;
					NodeList staves      = ((Element)voice.getParentNode()).getElementsByTagName("staff") ;
					if( staves.getLength() == 0 ) continue ;
					Node Staff  = staves.item(0) ;
					String S_staff = Staff.getFirstChild().getNodeValue() ;	    
					if( S_staff.equals("")     ) continue ; 
					String s_v = voice.getFirstChild().getNodeValue() ;
					if( s_v.equals("")     ) continue ;
					int v0= Integer.parseInt(s_v) ;
					if( staff[v0].equals("")     ) { staff[v0] = S_staff ; if( ++s_total >= sn ) return ;}
				}catch (NumberFormatException e){	  ;		}
			}
		}catch (NumberFormatException e){	  ;		}
	}
}

/**
 * A missing or unparseable _d-end reads as 0.
 */
private int GetDEnd( Node node) {
	int end=0;
	try{
		end =Integer.parseInt( ((Element)node).getAttribute("_d-end") ) ;
	}catch (NumberFormatException e){ }
	return end ;

}
private int GetDStart( Node node) {
	// A missing or unparseable _d-start reads as 99999. In SearchAndGetVoiceNumber this keeps it
	// from matching a node that ends at 0.
	int end=99999;
	try{
		end =Integer.parseInt( ((Element)node).getAttribute("_d-start") ) ;
	}catch (NumberFormatException e){ }
	return end ;

}


// replace node for appropriate position
private int GetNotePosition(Node node) {
	// Orders by start time first and sequence second, which holds only while sequence values stay
	// below 10000. A missing start gives 0, and a missing sequence gives start*10000.
	int end=0 ; int start=0 ;int seq=0 ;
	try{
		start =Integer.parseInt( ((Element)node).getAttribute("_d-start") ) ;
		seq= Integer.parseInt( ((Element)node).getAttribute("sequence") ) ;
	}catch (NumberFormatException e){ }
	return start*10000+seq ;
}


/**
 * Splits a part with three or more staves into one part per staff and returns whether it did so.
 * The original part keeps staff 1 and gets number 0. Each new part gets number ep and id "id-ep".
 * Its score-part is cloned with the same id suffix and a part-name with "-ep" appended. Both the
 * new parts and the new score-parts are inserted in order right after the original.
 */
private	boolean CreatPartsAndMeasures( Document xmldoc , Node part) {
	int num_staves = CheckNumStaves(part) ;
	if( num_staves < 3 ) return false ;
	
	piano = false ;
	Node each_part [] = new Node[ num_staves] ;
	each_part[0] = part ;
	((Element)part).setAttribute("number","0") ;
	String id = ((Element)part).getAttribute("id") ;
	NodeList measures = ((Element)part).getElementsByTagName("measure") ;
	int num_measure = measures.getLength() ;
	
	NodeList part_list = xmldoc.getElementsByTagName("part-list") ;	
	NodeList score_parts =  ((Element)part_list.item(0)).getElementsByTagName("score-part"  ) ;
	Node score_part = score_parts.item(0) ;
	for( int sp=0 ; sp< score_parts.getLength() ;sp++) {
		score_part = score_parts.item(sp) ;
		if( ((Element)score_part).getAttribute("id").equals(id)) break ;
	}
    // Fixed before the loop, so every cloned score-part lands just before it, after the ones
    // already added, and the order 1, 2, 3 and so on is kept.
    Node score_part_next = score_part.getNextSibling() ;
	
	Node p_name[] = new Node[num_staves] ;
	p_name[0] =  ((Element)score_part).getElementsByTagName("part-name"  ).item(0)  ;
	for( int ep = 1 ; ep < each_part.length ; ep++ ) {
		each_part[ep] = xmldoc.createElement("part") ;
		part.getParentNode().insertBefore( each_part[ep] , each_part[ep-1].getNextSibling() ) ;
		((Element)each_part[ep]).setAttribute( "number" , String.valueOf(ep) ) ;
		((Element)each_part[ep]).setAttribute( "id" , ((Element)part).getAttribute("id") +"-"+String.valueOf(ep) ) ;
	
        Node score_part_add  = score_part.cloneNode(true);
        ((Element)score_part_add).setAttribute("id" , id+"-"+String.valueOf(ep)) ;
		NodeList part_names = ((Element)score_part_add).getElementsByTagName("part-name"  ) ;
		p_name[ep] = part_names.item(0) ;
		String part_n = part_names.item(0).getFirstChild().getNodeValue() ;
		part_names.item(0).getFirstChild().setNodeValue(part_n+"-"+String.valueOf( ep)) ;
 
        score_part.getParentNode().insertBefore(score_part_add , score_part_next ) ;
	}
	// measure 毎の処理
	NodeList meas[] = new NodeList[num_staves] ;
	meas[0] = measures ;

	//measuresごとのループ
	for( int ep = 1 ; ep< num_staves ; ep++ ){
		for( int m = 0 ;m< num_measure ;m++){
			Node measure_org = measures.item(m) ;
			// The shallow clone keeps only the measure's attributes. Copies of its attribute
			// elements and empty righthand and lefthand containers are then added.
			Node measure_new = measure_org.cloneNode(false) ;
			NodeList attri_orgs = ((Element) measure_org).getElementsByTagName("attribute") ;
			for( int a1 = 0 ; a1 < attri_orgs.getLength() ; a1++ ) measure_new.appendChild(attri_orgs.item(a1).cloneNode(true)) ;		
			Node r_hand = xmldoc.createElement("righthand") ;
			measure_new.appendChild( r_hand) ;
			Node l_hand = xmldoc.createElement("lefthand") ;
			measure_new.appendChild( l_hand) ;
			each_part[ep].appendChild( measure_new ) ;
		}
	}

	// For each new part, the staff number to write into its melodies' staff elements: "1" when its
	// clef sign is G or C, "2" otherwise. If the first clef names no staff, every part follows
	// that first clef; otherwise part ep follows the part's ep-th clef.
	String[] clefs = new String[num_staves] ;
	for( int ep = 0 ; ep< num_staves ; ep++ ) clefs[ep] = "1" ;
	NodeList cls = ((Element)each_part[0]).getElementsByTagName("clef") ;  //各measureでclefあるといったん崩す
	String num  = "" ;
	String cl_GF= "" ;
	if( ((Element)cls.item(0)).hasAttribute("type")){
		cl_GF = ((Element)cls.item(0)).getAttribute("type");
		NodeList stafs =  ((Element)cls.item(0)).getElementsByTagName("staff") ;
		if( stafs.getLength()>0) num = stafs.item(0).getFirstChild().getNodeValue() ;
	}else{
		num = ((Element)cls.item(0)).getAttribute("number")  ;
		cl_GF = cls.item(0).getFirstChild().getNodeValue() ;
	}
	String n_staff = "1" ;
	if( cl_GF.equals("G") || cl_GF.equals("C") ) n_staff = "1" ;
	else							                  	    n_staff = "2" ;

	if( num.equals("")){
		for( int ep = 0 ; ep< num_staves ; ep++ )       clefs[ep] = n_staff ;
	}else{
	for( int ep = 0 ; ep< num_staves ; ep++ ){
		Node cl = cls.item(ep) ;
		if( ((Element)cl).hasAttribute("type")){
			cl_GF = ((Element)cl).getAttribute("type") ;
		}else{
			cl_GF = cl.getFirstChild().getNodeValue() ;
		}
		n_staff = "1" ;
		if( cl_GF.equals("G") || cl_GF.equals("C") ) n_staff = "1" ;
		else							                   	n_staff = "2" ;
		clefs[ep] = n_staff ;
	}
	}

	for( int ep = 0 ; ep< meas.length ; ep++ ){
		if( ep!= 0 )meas[ep] = ((Element)each_part[ep]).getElementsByTagName("measure") ;
		//clefのnumberを見て、異なるパートに振り分ける
		// staff要素を消す（ある場合のみ）
		boolean first =true ;
		// In each part, clefs numbered for this part's staff (ep+1) are kept with their number
		// removed, clefs numbered for other staves are deleted, and clefs without a number stay.
		// The sign of the first kept clef is appended to the part-name, e.g. "X" becomes "X G" and
		// "X-1" becomes "X-1 F".
		for( int m = 0 ;m< num_measure ; m++){
			Node measure = meas[ep].item(m) ;
			NodeList c_clefs = ((Element) measure).getElementsByTagName("clef") ;
			for( int c=0 ; c< c_clefs.getLength() ;c++){
				Node clf = c_clefs.item(c) ;
				String snum="" ;
				if( ((Element)clf).hasAttribute("type") ){
					NodeList stafs = ((Element)clf).getElementsByTagName("staff") ;
					if( stafs.getLength()>0)  snum = stafs.item(0).getFirstChild().getNodeValue() ;
				}else{
					snum = ((Element)clf).getAttribute("number") ;
				}
				if( snum.equals("")) continue ;
				if( snum.equals( String.valueOf( ep+1)) ){
					if( ((Element)clf).hasAttribute("type") ){
						NodeList stafs = ((Element)clf).getElementsByTagName("staff") ;
						if( stafs.getLength()>0){ 
							   Node st = stafs.item(0) ;
							   st.getParentNode().removeChild( st) ;
						}
					}else{
						((Element)clf).removeAttribute("number") ;
					}
					if( first ) {						
						String abc = "" ;
						if( ((Element)clf).hasAttribute("type") ){
							abc = ((Element)clf).getAttribute("type")  ;
						}else{
							abc = clf.getFirstChild().getNodeValue() ;
						}
						String part_n = p_name[ep].getFirstChild().getNodeValue() ;
        				p_name[ep].getFirstChild().setNodeValue(part_n+" "+abc) ;
						first = false ;
					}
				}else{		
					clf.getParentNode().removeChild( clf) ;
					// c_clefs is live, so after a removal the next clef is at index c again; the
					// decrement makes sure it is not skipped.
					c--;
				}
			}// for(clf)
		}// for (measure)
	}	
	
	//measureごとに楽器要素を振り分け
	CopyBarlineToOtherMelodies( meas[0] ) ;
	for( int m = 0 ;m< num_measure ; m++) {
		NodeList melodies = ((Element)meas[0].item(m)).getElementsByTagName("melody") ;
		for( int me=0 ; me< melodies.getLength() ; me++) {
			Node melody = melodies.item(me) ;
			int v = Integer.parseInt( ((Element)melody).getAttribute("voice") ) ;
			// The stored staff of the melody's voice picks the target part; staff 1 stays in the
			// original part.
			int sts=Integer.parseInt( staff[v]) - 1 ;
			if( sts != 0 ) {
				meas[sts].item(m).appendChild(melody) ;
				// The moved melody leaves this measure's live list, so the same index is read
				// again.
				me--;
			}
			NodeList stfs = ((Element)melody).getElementsByTagName("staff") ;
			for( int s=0 ; s< stfs.getLength() ; s++ ){
				Node stf = stfs.item(s) ;
				// Staff values are rewritten to the clef-derived "1" or "2", so that inside its
				// single-staff part each melody names the staff that matches its clef.
				stf.getFirstChild().setNodeValue(clefs[sts]) ;
				String cf = stf.getFirstChild().getNodeValue() ;
        		
			}		
		}
	}
		
	// 各measureの2本目以降のbarline要素は消す
 	   	for( int ep = 0 ; ep< meas.length ; ep++ ){
 	   		NodeList meaes = ((Element)each_part[ep]).getElementsByTagName("measure") ;
 	   		for( int m = 0 ;m< meaes.getLength() ; m++){
				NodeList bares = ((Element)meaes.item(m)).getElementsByTagName("barline") ;
		    	// Only the first barline of each measure in document order survives; every later
		    	// one, including the copies made above, is deleted.
		    	for( int b=1 ; b< bares.getLength() ; b++ ){
		    		Node bar = bares.item(b) ;
		    		bar.getParentNode().removeChild( bar ) ;
		    		b-- ;
		    	}
		    }
		}
	
	// 楽器divide時に使われるstaves要素は消す。
	for( int ep = 0 ; ep< meas.length ; ep++ ){
		// Removing staves makes CheckPartType and CheckNumStaves treat every resulting part as a
		// single staff in later passes.
		NodeList staves = ((Element)each_part[ep]).getElementsByTagName("staves") ;
		for( int s = 0 ;s< staves.getLength() ; s++){
			Node staff = staves.item(s) ;
			staff.getParentNode().removeChild( staff ) ;
			s-- ;
		}
	}
	
    return true ;
}



/**
 * In each measure, every barline found inside a melody is copied into every other melody of that
 * measure. A copy of a barline whose _d-start is "0" goes first in the melody; any other copy is
 * appended at the end.
 */
private void CopyBarlineToOtherMelodies(NodeList meas) {
	for( int m = 0 ;m< meas.getLength() ; m++){
		Node measure    = meas.item(m) ;
		NodeList barlines= ((Element)measure).getElementsByTagName("barline") ;
		// Sized by all barlines in the measure; mel records which melody each collected barline
		// came from, so that melody does not get a copy of its own barline.
		int num_bar     = barlines.getLength() ;
		if( num_bar == 0) continue ;
		Node barline[] = new Node[num_bar] ;
		int  mel[] = new int[num_bar] ;
		NodeList melodies = ((Element)measure).getElementsByTagName("melody") ;
		int b1 = 0 ;
		for( int me=0 ; me< melodies.getLength() ; me++ ) {
			Node melody = melodies.item(me) ;
			barlines= ((Element)melody).getElementsByTagName("barline") ;
			for( int b = 0 ; b < barlines.getLength() ; b++ ){
				barline[b1] = barlines.item(b) ;
				mel[b1]     = me ;
				b1++ ;
			}
		}
		for( int b = 0 ; b< num_bar ; b++ ) {
			Node bar_b = barline[b] ;
			for( int me=0 ; me< melodies.getLength() ; me++ ) {
	    		if( mel[b] != me ) {
	    			Node melody = melodies.item(me) ;
	    			if( ((Element)bar_b).getAttribute("_d-start").equals("0")  )
	        			melody.insertBefore(bar_b.cloneNode(true) , melody.getFirstChild() ) ;
	    			else
						melody.appendChild(bar_b.cloneNode(true)) ;
	    		}
	    	}
		}
	}
}



/**
 * Returns the value of the part's first staves element, or 1 when there is none; non-numeric text
 * raises NumberFormatException.
 */
private int CheckNumStaves(Node part) {
	NodeList staves = ((Element)part).getElementsByTagName("staves") ;
	if( staves.getLength() == 0 ) return 1 ;
	String st = staves.item(0).getFirstChild().getNodeValue() ;
	return Integer.parseInt( st)  ;
}
}
