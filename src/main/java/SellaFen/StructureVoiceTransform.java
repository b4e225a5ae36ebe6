/*
 * Restructures a score held as a DOM document into per-voice melodies grouped under right-hand and
 * left-hand containers, through a fixed chain of in-place passes. Each note gets start and end
 * times from its duration counts. Those times order the notes when a tmp-melody is split into
 * voice melodies, decide where wedge and dynamics markings move when they carry an offset, and
 * mark the gaps that are filled with forward elements. The passes share state through fields:
 * piano and dan are set per part by CheckPartType, and the per-voice arrays (staff, num, voice,
 * dur, note_position) are reused across measures. The order of passes matters: chords must be
 * wrapped before timing, timing must exist before voices are split, and measure_duration must
 * exist before gaps are filled.
 */
package SellaFen;

import JaldeLia.NoteTranscript;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Pass chain built on StructureChange, which supplies the xmldoc and parameter fields and several
 * of the steps called here. Inside some methods, instances are also made with the default
 * constructor only to reach the sibling-search helpers, which need nothing but num_search.
 */
public class StructureVoiceTransform extends StructureChange{
	
	private Node firstnode;
	/**
	 * True while the current part is treated as a multi-staff part. CheckPartType reassigns it for
	 * every part, and CreatPartsAndMeasures sets it to false when it splits a part.
	 */
	private boolean piano = true;
	
	/**
	 * Declared with a void return type, so this is an ordinary method and not a constructor:
	 * creating an instance does not run it, and callers must invoke it explicitly. It mutates the
	 * document in place, stage by stage. When para.Test is non-zero, each stage is followed by a
	 * snapshot via OutputFile, the elapsed milliseconds and, for most stages, free and total heap.
	 */
	public void StructureVoiceTransform(Document xmldoc1,exec_paramter para){
		long end = 0;
		long start = 0;
		// Both fields must be set before any pass, because CheckPartType and the split helpers
		// read parameter rather than the argument.
		this.xmldoc = xmldoc1;
		parameter = para;

		start = System.currentTimeMillis();
		RemoveMeasureWithoutNotesAndRmDuplicatedKey(xmldoc);
		// Debug block: start is reset after printing, so each timing line covers only the stages
		// since the previous block.
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_b1.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## RemoveMeasureWithoutNotesAndRmDuplicatedKey <"+(end-start)+">");
			start = end;
		}
		
		//*** 個々の要素にすべてのnumber (ID)をふる
		AssingNumberForElementsInMelody(xmldoc);
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_b2.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.println("== ## after  ## AssingNumberForElementsInMelody <"+(end-start)+">");
			start = end;
		}

		//*** note_取得関数補助、右手左手の分析のための準備メソッド群
		PreProcessingForRightLeftMeasureRevised(xmldoc);
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_b3.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## PreProcessingForRightLeftMeasure <"+(end-start)+">");
			start = end;
			long free  = Runtime.getRuntime().freeMemory();
			long total  = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);
		
		}
		// Only a hint to the JVM. It runs whether or not Test is set and does not affect the
		// document.
		System.gc();
		
		//*** chord の構造変形 <chord>で要素を囲む
		StructChordVoice(xmldoc);

		//*** 各ノードの開始duration, 終了durationを <duration>タグから  _d-start, _d-endに設定する  メソッド群
		SetStartEndDurationforNodes(xmldoc);
		// Chords are wrapped before timing so that MeasureDurationCalc sees a <chord> as one
		// element. That element advances time by its longest member, instead of once per note.
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_c00.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## StructChord <"+(end-start)+">");
			start = end;
			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);
		}
		System.gc();
		
		// *** voice, staff などから, hand(右手、左手) と voice(声部) ごとの melody を作る
		MakingHandsAndVoices( xmldoc , para);
		// From here on, each measure holds melody elements inside righthand and lefthand plus a
		// leading measure_duration, and later passes depend on these.
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_c01MakingHandsAndVoices.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## MakingHandsAndVoices <"+(end-start)+">");
			start = end;
			long free  = Runtime.getRuntime().freeMemory();
			long total  = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);}
		System.gc();
		
		// *** attributes を hand へ移動
		MoveAttributeToHands(xmldoc);

		// Runs after hands exist, so whatever it touches is already distributed to righthand and
		// lefthand.
		PurseKeyElementVision(xmldoc);
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_d0_after_making_hands.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## PurseKeyElement <"+(end-start)+">");
			start = end;
			long free  = Runtime.getRuntime().freeMemory();
			long total  = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);}
		System.gc();
		
		// <<<< START OF PatchReconstructingMelodyForFX3 >>>>>
		if(para.PatchForFX3==1){
			// Optional pass that runs only when PatchForFX3 equals 1 and works on the document
			// after hands and key elements are in place.
			PatchForFX3 p_fx3 = new PatchForFX3( para );
			p_fx3.PatchReconstructingMelodyForFX3(xmldoc);
			if(para.Test!=0){
				OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_d1_after_patch_for_fx3.xml",xmldoc);
				end = System.currentTimeMillis();
				System.out.print("== ## after  ## PatchReconstructingMelodyForFX3 <"+(end-start)+">");
				start = end;
				long free  = Runtime.getRuntime().freeMemory();
				long total  = Runtime.getRuntime().totalMemory();
				System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);}
			System.gc();
		}
		// <<<< END OF PatchforFX3 >>>>>
		
		// *** 臨時記号などの情報を, - を含むものも含めて, 記号化する
		NoteTranscript nt = new NoteTranscript();
		// NoteTranscript comes from another package and receives the same document and parameters,
		// so its changes are visible to every later pass.
		nt.TrascribeKeySignatureAndNotes(xmldoc, para);
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_d_after_trascribeKeySignatureAndNotes.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## TrascribeKeySignatureAndNotes <"+(end-start)+">");
			start = end;
			long free  = Runtime.getRuntime().freeMemory();
			long total  = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);}
		System.gc();
		
		// *** 連続する(2個以上の)grace要素を、grace-slashに変換
		ChangeMultiGraceToGracesalsh(xmldoc);
		// Snapshot after grace runs have been replaced. The label printed here names a different
		// step than the call above.
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_e0_after_SaveGraceToNextNote.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## SaveGraceToNextNote <"+(end-start)+">");
			start = end;
			long free  = Runtime.getRuntime().freeMemory();
			long total  = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);}
		System.gc();
		
		// melody内の隙間に<forward>を挿入する
		ReconstrutForward(xmldoc);
		// From here on, every melody's children cover its measure from 0 to the measure duration
		// without gaps, because forward elements fill each hole.
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_e2_after_ReconstrutForward.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## ReconstrutForward <"+(end-start)+">");
			start = end;
			long free  = Runtime.getRuntime().freeMemory();
			long total  = Runtime.getRuntime().totalMemory();
		System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);}
		System.gc();

		// Gets xmldoc1 and the field parameter, which are the same objects as xmldoc and para
		// assigned at the top. It runs after forward insertion, so forwards count toward the
		// ten-sibling limit of the note search.
		ArrangeDirectionDynamicWithOffset(xmldoc1,parameter);
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_e3_after_ArrangeDirectionWithOffset.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("## after  ## ArrangeDirectionWithOffset <"+(end-start)+">");
			start = end;
			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);
		}
	System.gc();
		
		// Note, chord の beam grouping
		BeamGroupingOfNotesAndChords(xmldoc);
		// Last stage. The snapshot also covers the inherited beam grouping call above.
		if(para.Test!=0){
			OutputFile( "C:\\Users\\sampleuser\\My Work\\braille\\BrailleMUSE\\SIDM_sample2_BrailleMUSE_TEST3_20150602-1\\kiroku\\v_temp_f0_after_inachord_processing.xml",xmldoc);
			end = System.currentTimeMillis();
			System.out.print("== ## after  ## ProcessingForInAchord & beam_groupe <"+(end-start)+">");
			start = end;
			long free = Runtime.getRuntime().freeMemory();
			long total = Runtime.getRuntime().totalMemory();
			System.out.println(" *** FreeMemory/TotalMemory = "+free+"/"+total);
		}
		System.gc();
		
		// The method returns nothing; all results live in the mutated document.
		return;
	}

	/**
	 * First moves wedge directions through ArrangeDirectionWithOffset, then moves each dynamics
	 * element that has a non-zero offset child. The target time is the element's own _d-start plus
	 * the offset. The method walks note by note in the offset's direction until it meets a note
	 * whose threshold point lies past the target, then re-inserts the dynamics next to that note
	 * and gives it that note's time and sequence.
	 */
	private void ArrangeDirectionDynamicWithOffset(Document xmldoc,exec_paramter para ){
		ArrangeDirectionWithOffset(xmldoc,para);
		
		
		// The same zero-ratio check as in the wedge pass, so with both ratios at zero nothing is
		// moved at all.
		if( para.RatioWedgeStart==0&& para.RatioWedgeStop==0 )return;
		
		// Only RatioWedgeStart shapes the threshold: the share of a note's duration that must pass
		// before the marking counts as belonging to the following note.
		double RStart = para.RatioWedgeStart;

		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp=0; pp<parts.getLength(); pp++){
			Node part = parts.item(pp);
			NodeList dynamic_list = ((Element)part).getElementsByTagName("dynamics");
			for( int kk=0; kk<dynamic_list.getLength(); kk++ ){
				Node dynamic = dynamic_list.item(kk);
				NodeList offsets = ((Element)dynamic).getElementsByTagName("offset");
				if( offsets.getLength()>=1 ){
					String S_off_dur=null;
					try{
						// Only the first offset child is read. A non-numeric offset or _d-start
						// throws NumberFormatException, which the empty catch at the end absorbs,
						// leaving that dynamics element where it was.
						S_off_dur = offsets.item(0).getFirstChild().getNodeValue();
						int off_dur = Integer.parseInt(S_off_dur);
						if( off_dur==0 )continue;
						String S_dir_dur = ((Element)dynamic).getAttribute("_d-start");
						// v_dir_dur is the dynamic's own _d-start plus the offset. A dynamics
						// without a numeric _d-start throws here and is left where it is.
						int v_dir_dur = Integer.parseInt(S_dir_dur)+Integer.parseInt(S_off_dur);
					    // Created only to call the sibling search helpers; the pass chain does not
					    // run for this instance.
					    StructureVoiceTransform SVT = new StructureVoiceTransform();
					    
					    Node prev = null;
						Node next = null;
					    int DStart=0, DEnd=0;
					    int dur=0;
						Node post = null;
						// Positive offset: step forward. next and post track the current and
						// previous positions, so when the search runs out, post holds the last
						// note reached.
						if( off_dur>0 ){
							next = dynamic;
							// At most 100 notes are stepped over, and each helper call itself
							// stops at a backup or after ten siblings.
							for( int d=0; d<100; d++ ){
								post = next;
								next = SVT.GetNextNoteOrChordOrBackup(next);
								if( next==null )break;
								DStart = Integer.parseInt((((Element)next).getAttribute("_d-start")));
								DEnd = Integer.parseInt((((Element)next).getAttribute("_d-end")));
								dur = DEnd-DStart;
								// Threshold example: a note with _d-start 480 and _d-end 960 and
								// RStart 0.5 gives dur 480 and th_dur (int)(240.5)+480 = 720. A
								// target of 600 stops here and the dynamics lands before this
								// note; a target of 800 moves on to the next note.
								int th_dur = (int)(dur*RStart+0.5)+DStart;
								if( v_dir_dur<th_dur )break;
							}
							if( post==null )continue;
							if( next!=null ){
								if(next.isSameNode(dynamic))continue;
								// insertBefore moves the existing node. The dynamics takes the
								// note's sequence, the note takes one more, and the dynamics
								// becomes zero-length at the note's start. Other siblings keep
								// their sequence numbers.
								next.getParentNode().insertBefore(dynamic, next);
								String p_num = ((Element)next).getAttribute("sequence");
								int ip_num = Integer.parseInt(p_num)+1;
								((Element)dynamic).setAttribute("sequence", p_num);
								((Element)next).setAttribute("sequence",String.valueOf(ip_num));
								((Element)dynamic).setAttribute("_d-start", String.valueOf(DStart));
								((Element)dynamic).setAttribute("_d-end", String.valueOf(DStart));
							} else {
								// No note beyond the target: the dynamics goes after the last note
								// reached, and DEnd still holds that note's end from the final
								// loop pass. If post is the dynamics itself, no note was found and
								// it stays in place.
								next = post;
								if(next.isSameNode(dynamic))continue;
								next.getParentNode().insertBefore(dynamic, next.getNextSibling());
								String p_num = ((Element)next).getAttribute("sequence");
								int ip_num = Integer.parseInt(p_num)+1;
								((Element)dynamic).setAttribute("sequence", String.valueOf(ip_num));
								((Element)dynamic).setAttribute("_d-start", String.valueOf(DEnd));
								((Element)dynamic).setAttribute("_d-end", String.valueOf(DEnd));
							}
						} else {
							// Negative offset: step backward. The loop stops at the first earlier
							// note whose threshold lies before the target, so post is the earliest
							// note whose threshold is still at or after the target.
							prev = dynamic;
							for( int d=0; d<100; d++ ){
								post = prev;
								prev = SVT.GetPrevNoteOrChordOrBackup(prev);
								if( prev==null )break;
								DStart = Integer.parseInt((((Element)prev).getAttribute("_d-start")));
								DEnd = Integer.parseInt((((Element)prev).getAttribute("_d-end")));
								dur = DEnd-DStart;
								int th_dur = (int)(dur*RStart+0.5)+DStart;
								// Backward example with RStart 0.5: dynamics at 960 with offset
								// -300 gives a target of 660. The note 480–960 has th 720, which
								// is not below 660, so the walk continues. The note 0–480 has th
								// 240 and stops the walk. post is the note 480–960, and the
								// dynamics is inserted before it with _d-start 480.
								if( v_dir_dur>th_dur )break;
							}
							if( post==null )continue;
							if( post!=null ){
								// post equals the dynamics when the very first earlier note
								// already falls before the target; nothing moves then.
								if(post.isSameNode(dynamic))continue;
								post.getParentNode().insertBefore(dynamic, post);
								String p_num  = ((Element)post).getAttribute("sequence");
								int ip_num = Integer.parseInt(p_num)+1;
								((Element)post).setAttribute("sequence", String.valueOf(ip_num));
								((Element)dynamic).setAttribute("sequence", p_num);
								// Time is copied as the string attribute of post, not as the
								// parsed DStart, which may belong to the note the loop stopped on.
								String SDStart = ((Element)post).getAttribute("_d-start");
								((Element)dynamic).setAttribute("_d-start", SDStart);
								((Element)dynamic).setAttribute("_d-end", SDStart);
							}
						}
					}
					catch( NumberFormatException e ){
					}
				}
			}
		}
	}
	
	/**
	 * Handles direction elements that carry both an offset and a wedge. A stop wedge may be moved
	 * after the next note; any other wedge type may be moved before the previous note. Neighbours
	 * come from the backup-bounded sibling search, and in both cases the two elements swap
	 * sequence numbers.
	 */
	private void ArrangeDirectionWithOffset(Document xmldoc,exec_paramter para) {
		if( para.RatioWedgeStart==0&& para.RatioWedgeStop==0 )return;
		
		double RStart = para.RatioWedgeStart;
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp=0; pp<parts.getLength(); pp++){
			Node part = parts.item(pp);
			NodeList direct_list = ((Element)part).getElementsByTagName("direction");
			for( int kk=0; kk<direct_list.getLength(); kk++ ){
				Node direct = direct_list.item(kk);
				NodeList offsets = ((Element)direct).getElementsByTagName("offset");
				if( offsets.getLength()>=1 ){
					// Read outside the try; the numeric parse happens inside it, so a non-numeric
					// offset only skips this direction.
					String S_off_dur = offsets.item(0).getFirstChild().getNodeValue();
					int v_dir_dur=0;
					NodeList wedges = ((Element)direct).getElementsByTagName("wedge");
					if( wedges.getLength()>=1 ){
						// Only the first wedge decides the branch. Every type other than "stop"
						// takes the start branch.
						boolean stop = ((Element)wedges.item(0)).getAttribute("type").equals("stop");
						try{
							v_dir_dur = Integer.parseInt(S_off_dur);
						    StructureVoiceTransform SVT = new StructureVoiceTransform();
						    
						    String d_num = ((Element)direct).getAttribute("sequence");
						    if( stop ){
						    	Node next = SVT.GetNextNoteOrChordOrBackup(direct);
						    	if( next!=null ){
									int DStart = Integer.parseInt((((Element)next).getAttribute("_d-start")));
									int DEnd = Integer.parseInt((((Element)next).getAttribute("_d-end")));
									int dur = DEnd-DStart;
									// Example: next note 480 long with RStart 0.25 gives 480-120 =
									// 360, so an offset of 400 moves the note before the
									// direction. The direction then sits at the note's end, 480
									// past its start.
									if( dur-(int)(dur*RStart+0.5)<v_dir_dur ){
										// The note is moved, not the direction, which leaves the
										// direction after the note.
										direct.getParentNode().insertBefore(next,direct);
										String n_num = ((Element)next).getAttribute("sequence");
										((Element)direct).setAttribute("sequence",n_num);
										((Element)next).setAttribute("sequence",d_num);
										((Element)direct).setAttribute("_d-start", String.valueOf(DEnd));
										((Element)direct).setAttribute("_d-end", String.valueOf(DEnd));
									}
								}
						    } else {
								Node prev = SVT.GetPrevNoteOrChordOrBackup(direct);
								if( prev!=null ){
									int DStart = Integer.parseInt((((Element)prev).getAttribute("_d-start")));
									int DEnd = Integer.parseInt((((Element)prev).getAttribute("_d-end")));
									int dur = DEnd-DStart;
									// Mirror case with a negated offset: for a 480-long previous
									// note and RStart 0.25, an offset of -400 gives 360 < 400, so
									// the direction moves before that note and takes its start
									// time.
									if( dur-(int)(dur*RStart+0.5)<-v_dir_dur){
										prev.getParentNode().insertBefore(direct, prev);
										String p_num = ((Element)prev).getAttribute("sequence");
										
										((Element)direct).setAttribute("sequence",p_num);
										((Element)prev).setAttribute("sequence",d_num);
										((Element)direct).setAttribute("_d-start", String.valueOf(DStart));
										((Element)direct).setAttribute("_d-end", String.valueOf(DStart));
									}
								}
							}
						}
						catch( NumberFormatException e ){
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces every grace element that is part of a run of two or more consecutive grace notes
	 * with an empty grace-slash element; a lone grace note keeps its grace. Example: graces a, b
	 * and c before a main note. a and b see a grace in their next note and are replaced. c sees no
	 * grace next, but multi_grace is still set from b, so c is replaced too and the flag clears.
	 */
	public void ChangeMultiGraceToGracesalsh( Document xmldoc ) {
		NodeList melodys = xmldoc.getElementsByTagName("melody");
		for( int i=0; i<melodys.getLength(); i++ ){
			Node melody = melodys.item(i);
			// Live list: removing a grace element shifts later ones down, which is why j is
			// stepped back after each replacement.
			NodeList graces = ((Element)melody).getElementsByTagName("grace");
			boolean multi_grace=false;
			boolean next_grace=false;
			for( int j=0; j<graces.getLength(); j++ ){
				Node grace = graces.item(j);
				// Looks past the whole chord when the grace note is a chord member, so the check
				// concerns the next note or chord, not the next chord member.
				Node next_note = GetNextNoteOrChordFromGrace(grace);
				next_grace = false;
				if( next_note!=null ){
					NodeList next_graces = ((Element)next_note).getElementsByTagName("grace");
					if( next_graces.getLength()==0 )next_grace=false;
					else next_grace=true;
				}
				if( next_grace==true ){
					// The new element is empty and takes the grace element's place inside the same
					// note, so attributes of the old grace element are not carried over.
					Node grace_slash = xmldoc.createElement("grace-slash");
					grace.getParentNode().insertBefore(grace_slash,grace);
					grace.getParentNode().removeChild(grace);
					j=j-1;
					multi_grace=true;
				} else {
					if( multi_grace ){
						Node grace_slash = xmldoc.createElement("grace-slash");
						grace.getParentNode().insertBefore(grace_slash,grace);
						grace.getParentNode().removeChild(grace);
						j=j-1;
					}
					multi_grace=false;
				}
			}
		}
	}

	/**
	* grace要素の１つ後に来るnoteセットを見つけることができる
    */
	private final int num_search=10;
	/**
	 * Starts from the note that owns the grace element, lifted to its enclosing chord when there
	 * is one, and scans following siblings for the first note or chord. It returns null at the end
	 * of the siblings or after num_search steps.
	 */
	private Node GetNextNoteOrChordFromGrace( Node grace ){
		Node note_chord = grace.getParentNode();
		if( note_chord==null )return null;
		Node pa = note_chord.getParentNode();
		if( pa.getNodeName().equals("chord") ){
			note_chord = pa;
		}
		for( int i=0; i<num_search; i++ ){
			note_chord = note_chord.getNextSibling();
			if( note_chord==null )return null;
			String name = note_chord.getNodeName();
			if( name.equals("note") ){
				return note_chord;
			}
			if( name.equals("chord") ){
				return note_chord;
			}
		}
		return null;
	}

	/**
	* note要素または、chord要素の一つ後に来るnote、chordセットを見つけることができる
    */
	public Node GetNextNoteOrChord( Node grace ){
		Node note_chord = grace;
		if( note_chord==null )return null;
		for( int i=0; i<num_search; i++ ){
			note_chord = note_chord.getNextSibling();
			if( note_chord==null )return null;
			String name = note_chord.getNodeName();
			if( name.equals("note") ){
				return note_chord;
			}
			if( name.equals("chord") ){
				return note_chord;
			}
		}
		return null;
	}
	
	/**
	* note要素または、chord要素の一つ後に来るnote、chordセットを見つける。backupに当たったらnullを返す
    */
	public Node GetNextNoteOrChordOrBackup( Node grace ){
		Node note_chord = grace;
		if( note_chord==null )return null;
		for( int i=0; i<num_search; i++ ){
			note_chord = note_chord.getNextSibling();
			if( note_chord==null )return null;
			String name = note_chord.getNodeName();
			if( name.equals("note") ){
				return note_chord;
			}
			if( name.equals("chord") ){
				return note_chord;
			}
			if( name.equals("backup") ){
				return null;
			}
		}
		return null;
	}

	/**
	 * Backward mirror of GetNextNoteOrChordOrBackup, also stopped by a backup or after num_search
	 * siblings.
	 */
	public Node GetPrevNoteOrChordOrBackup( Node grace ){
		Node note_chord = grace;
		if( note_chord==null )return null;
		for( int i=0; i<num_search; i++ ){
			note_chord = note_chord.getPreviousSibling();
			if( note_chord==null )return null;
			String name = note_chord.getNodeName();
			if( name.equals("note") ){
				return note_chord;
			}
			if( name.equals("chord") ){
				return note_chord;
			}
			if( name.equals("backup") ){
				return null;
			}
		}
		return null;
	}

	/**
	 * For every measure it drops note-less melodies from hands that have more than one and
	 * renumbers NumAchord. It then fills each gap in a melody's timeline with a forward and pads
	 * the melody to the measure duration. Finally it puts a whole-measure rest melody, or a dummy
	 * element, into any empty righthand or lefthand.
	 */
	private void ReconstrutForward( Document xmldoc ) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int p=0; p<parts.getLength(); p++ ) {
			Node part = parts.item(p);
			// Sets piano and dan for this part; the non-piano branch at the end of each measure
			// reads dan.
			piano = CheckPartType( part );
		    NodeList measures = ((Element)part).getElementsByTagName("measure");
		    for( int m=0; m<measures.getLength(); m++ ){
		    	Node measure = measures.item(m);
		    	NodeList melodys = ((Element)measure).getElementsByTagName("melody");
		    	for( int j=0; j<melodys.getLength(); j++ ){
		    		Node melody = melodys.item(j);
		    		NodeList notes = ((Element)melody).getElementsByTagName("note");
		    		// Notes inside chords are counted too. A note-less melody is removed only if
		    		// its hand holds more than one, so every hand keeps at least one melody.
		    		if( notes.getLength()==0){
		    			NodeList mels_in_hand = ((Element)melody.getParentNode()).getElementsByTagName("melody");
		    			if( mels_in_hand.getLength()>1 ){
			    			melody.getParentNode().removeChild(melody);
			    			// melodys is live, so the removal shifts later melodies down by one.
			    			j=j-1;
			    			continue;
		    			}
		    		}
		    		((Element)melody).setAttribute("NumAchord", String.valueOf(j));
					NodeList ele_s  = melody.getChildNodes();
					int d_start = 0;
					for( int k=0; k<ele_s.getLength(); k++ ){
						Node ele_oo = ele_s.item(k);
						Node ele = ele_oo;
						String name = ele.getNodeName();
						if( name.equals("#text") )continue;
						String DStart = ((Element)ele).getAttribute("_d-start");
						String DEnd = ((Element)ele).getAttribute("_d-end");
						// Children without both time attributes, such as backups, are skipped and
						// do not move the running end.
						if( DStart.equals("")||DEnd.equals(""))continue;
						int ele_start = Integer.parseInt(DStart );
						int ele_end   = Integer.parseInt(DEnd);

						// 隙間に<forward>を挿入
						if( d_start!=ele_start) {
							Node duration = xmldoc.createElement("duration");
							Node forward = xmldoc.createElement("forward");
							forward.appendChild(duration);
							duration.appendChild( xmldoc.createTextNode( Integer.toString(ele_start-d_start )));
							((Element)forward).setAttribute("_d-start",Integer.toString(d_start));
							((Element)forward).setAttribute("_d-end", Integer.toString(ele_start));

							ele.getParentNode().insertBefore( forward, ele);
							// The insert shifts the current element to index k+1 in the live child
							// list. Without the skip, the element would be visited again and a
							// second forward added.
							k=k+1;
						}
			    		// The running end is the last element's end, not the largest end seen so
			    		// far.
			    		d_start=ele_end;
					}
			        NodeList measure_dur = ((Element)measure).getElementsByTagName("measure_duration");
		    		// Needs the measure_duration that MakingHandsAndVoices inserted at the front
		    		// of the measure.
		    		int dur = Integer.parseInt(((Element)measure_dur.item(0)).getAttribute("_dur"));
		    		// Tail example: the last element ends at 1440 in a 1920 measure, so a forward
		    		// of 480 spanning 1440–1920 is appended.
		    		if( d_start<dur ){
						Node duration = xmldoc.createElement("duration");
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration);
						duration.appendChild( xmldoc.createTextNode( Integer.toString(dur-d_start )));
						((Element)forward).setAttribute("_d-start",Integer.toString(d_start));
						((Element)forward).setAttribute("_d-end", Integer.toString(dur));
						melody.appendChild(forward);
		    		}
		    		
		    	}
		    	NodeList Rhs = ((Element)measure).getElementsByTagName("righthand");
		    	NodeList Lhs = ((Element)measure).getElementsByTagName("lefthand");
		    	Node R = Rhs.item(0);
		    	Node L = Lhs.item(0);
				// For a non-piano part, a dan of -1 gives the right hand a dummy and a dan of 1
				// gives the left hand a dummy; a dan of 2 fills both with rest melodies.
				boolean rs=true, ls=true;
				if(!piano){
					if( dan==-1 )rs=false;
					if( dan== 1 )ls=false;
				}
		    	// Whitespace text counts as a child, so only a hand with no child nodes at all is
		    	// filled.
		    	if( R.hasChildNodes()==false ){
		    		Node duration = xmldoc.createElement("duration");
			        NodeList m_du = ((Element)measure).getElementsByTagName("measure_duration");
		    		String s_dur = ((Element)m_du.item(0)).getAttribute("_dur");
		    		Node dur = xmldoc.createTextNode(s_dur);
		    		if( rs ){
						duration.appendChild(dur);
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration);
						Node  melody = xmldoc.createElement("melody");
						melody.appendChild(forward);
		    			((Element)forward).setAttribute("_d-start",Integer.toString(0));
		    			((Element)forward).setAttribute("_d-end", s_dur );
		    			R.appendChild(melody);
		    		} else {
		    			R.appendChild(xmldoc.createElement("dummy"));
		    		}
		    	}
		    	if( L.hasChildNodes()==false ){
		    		Node duration = xmldoc.createElement("duration");
			        NodeList m_du = ((Element)measure).getElementsByTagName("measure_duration");
		    		String s_dur = ((Element)m_du.item(0)).getAttribute("_dur");
		    		// Builds the same text as s_dur.
		    		Node dur = xmldoc.createTextNode( ((Element)m_du.item(0)).getAttribute("_dur") );
		    		if( ls ){
		    			duration.appendChild(dur);
						Node forward = xmldoc.createElement("forward");
						forward.appendChild(duration);
						Node  melody = xmldoc.createElement("melody");
						melody.appendChild(forward);
		    			((Element)forward).setAttribute("_d-start",Integer.toString(0));
		    			((Element)forward).setAttribute("_d-end", s_dur );
		    			L.appendChild(melody);
		    		} else {
		    			L.appendChild(xmldoc.createElement("dummy"));
		    		}
		    	}
		    }
		}
	}
	/**
	 * Set by CheckPartType to 2, 1 or -1; ReconstrutForward and the hand-placement loop read it to
	 * choose a side for single-staff parts.
	 */
	private int dan=2;
	/**
	 * Returns true, with dan 2, when the part's first staves element holds something other than
	 * "1". Otherwise it returns false: chord_order 2 forces dan 1 and chord_order 1 forces dan -1.
	 * Without either, the first clef's text decides: "G" or "C" gives 1, anything else or no clef
	 * gives -1.
	 */
	private boolean CheckPartType(Node part) {
		NodeList staves = ((Element)part).getElementsByTagName("staves");
		if( staves.getLength()!=0 && !staves.item(0).getFirstChild().getNodeValue().equals("1")){
			dan = 2;
			return true;
		}
		NodeList clef_list = ((Element)part).getElementsByTagName("clef");
		if( parameter.chord_order==2 ) {
			dan = 1;
			return false;
		}
		if( parameter.chord_order==1 ) {
			dan = -1;
			return false;
		}
		dan=-1;
		
		if( clef_list.getLength()!=0 ){
			// The comparison is against the clef element's own first text node.
			String clef = clef_list.item(0).getFirstChild().getNodeValue();
			if( clef.equals("G")||clef.equals("C")){
				dan= 1;
			} else {
				dan= -1;
			}
		}
		return false;
	}
// <chord>で和音を括ります
	private void StructChordVoice( Document xmldoc ) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int pp = 0; pp<parts.getLength(); pp++ ){
			Node part = parts.item(pp);
			NodeList measure_list = ((Element)part).getElementsByTagName("measure");
			for( int ii                   = 0; ii<measure_list.getLength(); ii++ ) {
				NodeList list1 = ((Element)measure_list.item(ii)).getElementsByTagName("note");
				// list1 is live but the moves keep notes in document order, so index i keeps
				// pointing at the next unprocessed note.
				for (int i = 0; i < list1.getLength(); i++) {
					Node note1 = list1.item(i);
					NodeList chords = ((Element) note1).getElementsByTagName("chord");
					boolean chord = false;
					if (chords.getLength() != 0) chord = true;
					if (chord) {
						note1.removeChild(chords.item(0));
						Node note2 = note1;
						// Walks back from the note itself to the nearest preceding sibling named
						// chord, which is the wrapper created for the first chord note.
						for (note2 = note1; note2 != null; note2 = note2.getPreviousSibling()) {
							if (note2.getNodeName().equals("chord")) break;
						}
						// Searches the whole wrapper, so ornaments of any earlier member are
						// found; only the first match is cloned into the new member.
						NodeList ornaments = ((Element) note2).getElementsByTagName("ornaments");
						if (ornaments.getLength() != 0) {
							Node orn = ornaments.item(0).cloneNode(true);
							note1.appendChild(orn);
						}
						Node EL = note1.getParentNode().removeChild(note1);
						note2.appendChild(EL);
					} else {
						if (i != list1.getLength() - 1) {
							NodeList next_chords = ((Element) list1.item(i + 1)).getElementsByTagName("chord");
							boolean next_chord = false;
							if (next_chords.getLength() != 0) next_chord = true;
							if (next_chord) {
								Element nodechord = xmldoc.createElement("chord");
								String seq = ((Element) note1).getAttribute("sequence");

								nodechord.setAttribute("sequence", seq);
								// noteをchordでくくりつける
								Node pareNode = note1.getParentNode();
								pareNode.insertBefore(nodechord, note1);
								Node EL = note1.getParentNode().removeChild(note1);
								nodechord.appendChild(EL);
							}
						}
					}
				}
			}
		}
	}

	// 音符に _d-start _d-end をつける
	private void SetStartEndDurationforNodes( Document xmldoc ){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for( int p=0; p<parts.getLength(); p++ ){
			Node part = parts.item(p);
			NodeList measures = ((Element)part).getElementsByTagName("measure");
			for( int m=0; m<measures.getLength(); m++ ){
				Node measure = measures.item(m);
				NodeList tmps = ((Element)measure).getElementsByTagName("tmp-melody");
				if( tmps.getLength()!=0){
					Node tmp_melody = tmps.item(0);
					MeasureDurationCalc( tmp_melody);
				}
			}
		}
	}

	/**
	 * Walks the direct children of one tmp-melody with a running time. A note adds its duration, a
	 * chord adds its longest member's duration, a forward adds its duration and a backup
	 * subtracts. Every child except a backup gets _d-start before the step and _d-end after it.
	 * Example: note 480, backup 480, note 240 gives 0–480 for the first note and 0–240 for the
	 * second.
	 */
	private void MeasureDurationCalc( Node hand ) {

		/** hand のduration合計であるcur_durationをセットする
		 * **/
		int cur_duration = 0;
		int last_for = 0;
		int last_for_val = 0;
		int num_element=0;
		Node nullnode = null;
		int max_duration = 0;
		
		int note_forward_total_duration=0;
		
		NodeList list_element_in_measure = ((Element)hand).getChildNodes();
		
		for( int kk=0; kk<list_element_in_measure.getLength(); kk++ ){
			Node m_element_from_nodelist = list_element_in_measure.item(kk);
			//単純にenterスペースをとばす処理
			if( m_element_from_nodelist.getNodeName().equals("#text") )continue;
			Node m_element = m_element_from_nodelist;
			if( m_element==null )continue;
			// A backup rewinds time, so it gets no time attributes, and later passes skip it for
			// having none.
			if( !m_element.getNodeName().equals("backup")){
				((Element)m_element).setAttribute("_d-start",Integer.toString(cur_duration));
			}

			//各クラスごとにｄ-start,ｄ-endの時間をセットする
			//　①note
			if( m_element.getNodeName().equals("note")){

				// A note without a duration child, such as a grace note, takes no time: its start
				// equals its end.
				Node dur = selectCNode( m_element, "duration", nullnode );
				if( dur==nullnode );
				else { // int parse
					int cdur = Integer.parseInt(dur.getFirstChild().getNodeValue());
					cur_duration += cdur;
					note_forward_total_duration += cdur;
					last_for = 0;
				}
				// Counts plain notes only; chords are not included.
				num_element++;
			}
			//  ②chord
			if( m_element.getNodeName().equals("chord")){
				NodeList notes_in_cur_chord = ((Element)m_element).getElementsByTagName("note");

				int max_dur=0;
				// Example: members of 480 and 240 advance time by 480 and record min_dur 240. If
				// no member has a duration, max_dur stays 0 and min_dur stays 9999, so min_dur
				// "9999" is written.
				int min_dur=9999;
				for( int jj=0; jj<notes_in_cur_chord.getLength(); jj++ ){
					Node dur_in_chord = selectCNode( notes_in_cur_chord.item(jj), "duration", nullnode );
					if( dur_in_chord==nullnode );
					else {
						int dur_jj = Integer.parseInt(dur_in_chord.getFirstChild().getNodeValue());
						if( max_dur<dur_jj){
							max_dur=dur_jj;
						}
						if( min_dur>dur_jj){
							min_dur=dur_jj;
						}
					}
				}
				if( max_dur!=min_dur ){
					((Element)m_element).setAttribute( "min_dur",Integer.toString(min_dur));
				}
				cur_duration += max_dur;
				note_forward_total_duration += max_dur;
				last_for=0;
			}
			// ③forward
			if( m_element.getNodeName().equals("forward")){
				Node dur = selectCNode(m_element, "duration", nullnode );
				last_for_val =  Integer.parseInt(dur.getFirstChild().getNodeValue());
				cur_duration += last_for_val;
				note_forward_total_duration += last_for_val;
				last_for = 1;

			}
			  // ④backup
			if( m_element.getNodeName().equals("backup")){
				Node dur = selectCNode( m_element, "duration", nullnode );
				cur_duration -= Integer.parseInt(dur.getFirstChild().getNodeValue());
				last_for = 0;
			}
			if( max_duration<cur_duration )max_duration=cur_duration;
			if( !m_element.getNodeName().equals("backup"))((Element)m_element).setAttribute("_d-end", Integer.toString(cur_duration));
		}
		
   	 // A trailing forward is taken back out of the local note-and-forward total when at least one
   	 // plain note was seen.
   	 if( last_for==1 &&num_element!=0) {
   	 	note_forward_total_duration -= last_for_val;
   	 }
	}

	// print-object="no" で休符だけのパートを削除
	private void RemovePartsWithoutAnyVoiceAndWithNoprint(Document xmldoc) {
		NodeList part_lists = xmldoc.getElementsByTagName("part-list");
		NodeList parts = xmldoc.getElementsByTagName("part");
		if( part_lists.getLength()==0 && parts.getLength()==0 )return;
		NodeList score_parts = ((Element)part_lists.item(0)).getElementsByTagName("score-part");
		for( int i=0; i<parts.getLength(); i++ ){
			Node part = parts.item(i);
			NodeList staff_details = ((Element)part).getElementsByTagName("staff-details");
			if( staff_details.getLength()==0 )continue;
			String print = ((Element)staff_details.item(0)).getAttribute("print-object");
			if( print.equals("no") ){
				NodeList notes = ((Element)part).getElementsByTagName("note");
				NodeList rests = ((Element)part).getElementsByTagName("rest");
				if( notes.getLength()==rests.getLength() ){
					Node part_list= score_parts.item(i);
					part_list.getParentNode().removeChild(part_list);
					part.getParentNode().removeChild(part);
					// Both lists are live and shrink together, so stepping back keeps parts and
					// score-parts aligned by index.
					i--;
					continue;
				}
			}
		}
	}

	/**
	 * Capacity of the per-voice arrays, indexed directly by voice number. It grows to the largest
	 * voice number plus one when a measure uses a higher voice.
	 */
	private int MAX_NUM_VOICE = 16;
	private int[] num = new int[ MAX_NUM_VOICE ];
	/**
	 * Staff text per voice. It is cleared per part, not per measure, so a staff learned in an
	 * earlier measure is kept; it is read again when melodies are placed into hands.
	 */
	private String[] staff = new String[ MAX_NUM_VOICE ];
	private Node[] voice = new Node[ MAX_NUM_VOICE ];
	private int[] dur = new int[ MAX_NUM_VOICE ];
	private int[] note_position = new int[ MAX_NUM_VOICE ];
	/**
	 * hand[0] is the measure's righthand and hand[1] its lefthand, refreshed for each measure.
	 */
	Node[] hand = new Node[2];	

	/**
	 * Phase one splits each measure's tmp-melody into one melody per voice, in time order, and
	 * then splits parts with three or more staves. Phase two moves the melodies into righthand or
	 * lefthand and adds a measure_duration summary. Each measure must already contain righthand
	 * and lefthand elements.
	 */
	private void MakingHandsAndVoices(Document xmldoc,exec_paramter para) {
		// print-object="no" で休符だけのパートを削除
		RemovePartsWithoutAnyVoiceAndWithNoprint(xmldoc);
		// tmp-melodyから関連するvoiceが複数あれば、複数の<melody>を作成し、<measure>へ
	    NodeList parts = xmldoc.getElementsByTagName("part");
	    for( int p=0; p<parts.getLength(); p++ ){
	    	Node part = parts.item(p);
			piano = CheckPartType( part );
		    NodeList measures = ((Element)part).getElementsByTagName("measure");
		    for( int i=0; i<MAX_NUM_VOICE; i++ )staff[i]="";
		    for( int m=0; m<measures.getLength(); m++){
		    	Node measure = measures.item(m);
		    	NodeList tmps = ((Element)measure).getElementsByTagName("tmp-melody");
		    	// A measure without a tmp-melody is skipped; later measures are still split into
		    	// voices.
		    	if( tmps.getLength()==0 )continue;
		    	Node tmp_melody = tmps.item(0);
		    	NodeList voices = ((Element)tmp_melody).getElementsByTagName("voice");
		    	int max = 0;
		    	int first_voice = -1;
		    	for( int i=0; i<MAX_NUM_VOICE; i++ ){
		    		num[i]=0;
		    		voice[i]=null;
		    		dur[i]=0;
		    		note_position[i] = -1;
		    	}
		    	// Counts elements per voice, takes the first numeric voice as first_voice, and
		    	// records each voice's staff from the first staff element of its parent,
		    	// defaulting to "1". Non-numeric voices are ignored.
		    	for( int i=0; i<voices.getLength(); i++ ){
		    		String sv = voices.item(i).getFirstChild().getNodeValue();
		    		try{
		    			int n = Integer.parseInt(sv);
		    			if( first_voice==-1 )first_voice=n;
		    			if( max<n )max=n;
		    			if( n>MAX_NUM_VOICE-1 )continue;
		    			num[n]++;
		    			if( staff[n].equals("")){
		    				NodeList sts = ((Element)voices.item(i).getParentNode()).getElementsByTagName("staff");
		    				if( sts.getLength()!=0 ){
		    					staff[n] = sts.item(0).getFirstChild().getNodeValue();
		    				} else staff[n] = "1";
		    			}
		    		} catch( NumberFormatException e ){
		    		}
		    	}
		    	// Example: voice 20 sets capacity to 21. Every array is reallocated and the count
		    	// repeated, which also clears staff values learned in earlier measures of this
		    	// part.
		    	if( max>MAX_NUM_VOICE-1 ){
		    		MAX_NUM_VOICE = max+1;
		    		num = new int[ MAX_NUM_VOICE ];
		    		staff = new String[ MAX_NUM_VOICE ];
		    		voice = new Node[ MAX_NUM_VOICE ];
		    		dur = new int[ MAX_NUM_VOICE ];
		    		note_position = new int[ MAX_NUM_VOICE ];
		    		max = 0;
		    		first_voice = -1;
		    		for( int i=0; i<MAX_NUM_VOICE; i++ ){
		    			num[i]=0;
		    			voice[i]=null;
		    			dur[i]=0;
		    			note_position[i]=-1;
		    			staff[i]="";
		    		}
			    	for( int i=0; i<voices.getLength(); i++ ){
			    		String sv = voices.item(i).getFirstChild().getNodeValue();
			    		try{
			    			int n = Integer.parseInt(sv);
			    			if( first_voice==-1 )first_voice=n;
			    			if( max<n )max=n;
			    			if( n>=MAX_NUM_VOICE )continue;
			    			num[n]++;
			    			if( staff[n].equals("")){
			    				NodeList sts = ((Element)voices.item(i).getParentNode()).getElementsByTagName("staff");
			    				if( sts.getLength()!=0 ){
			    					staff[n] = sts.item(0).getFirstChild().getNodeValue();
			    				} else staff[n] = "1";
			    			}
			    		} catch( NumberFormatException e ){
			    		}
			    	}
		    	}
		    	// if no voice is described, set 1 as voice
		    	if( first_voice==-1 )num[1]++;

		    	// create melodys
		    	int j=0;
		    	// Melodies are created in voice-number order, so NumAchord follows that order
		    	// rather than first appearance.
		    	for( int i=0; i<MAX_NUM_VOICE; i++ ){
		    		if( num[i]>0 ){
		    			voice[i]=xmldoc.createElement("melody");
		    			((Element)voice[i]).setAttribute("voice",String.valueOf(i));
		    			((Element)voice[i]).setAttribute("NumAchord",String.valueOf(j++));
		    		}
		    	}

		    	// distribute notes into melodys
		    	NodeList nodes = tmp_melody.getChildNodes();
		    	// Without any voice element, forwards receive voice 1 so that they are routed into
		    	// the voice 1 melody like everything else.
		    	if( first_voice==-1 ){
		        	NodeList fws = ((Element)tmp_melody).getElementsByTagName("forward");
		        	if( fws.getLength()>0 ){
		        		for( int i=0; i<fws.getLength(); i++ ){
		        			Node node = fws.item(i);
		        			Node mk_voice = xmldoc.createElement("voice");
		        			mk_voice.appendChild(xmldoc.createTextNode("1"));
		        			node.appendChild(mk_voice);
		        		}
		        	}
		    	}
		    	int n = first_voice;
		    	if( voices.getLength()==0 && n==-1 )n=1;
		    	// Starts true so that voice-less elements before the first note, such as
		    	// directions, borrow the voice of the following note.
		    	boolean after_backup=true;
		        try {
		        	if( voices.getLength()!=0)n = Integer.parseInt(voices.item(0).getFirstChild().getNodeValue());
		        }
				catch( NumberFormatException e ) {
		        }
		        String S_pre_staff = "";
		    	for( int i=0; i<nodes.getLength(); i++ ){
		    		Node node = nodes.item(i);
		    		String name = node.getNodeName();
		    		if( name.equals("#text") )continue;
		    		// Backups are not moved; they stay in tmp-melody and are discarded with it.
		    		if( name.equals("backup") ){
		    			after_backup=true;
		    			continue;
		    		}
		    		// When voices exist, forwards stay behind and are discarded; ReconstrutForward
		    		// rebuilds the gaps from time attributes later.
		    		if( first_voice!=-1&&name.equals("forward") )continue;
		    		NodeList voices_in_note = ((Element)node).getElementsByTagName("voice");
		    		if(voices_in_note.getLength()!=0){
		    			after_backup = false;
		    			Node v_in = voices_in_note.item(0);
		        		String sv = v_in.getFirstChild().getNodeValue();
		        		try{
		        			n = Integer.parseInt(sv);
		        		}
		        		catch( NumberFormatException e ){
				    	}
			    		NodeList sts = ((Element)node).getElementsByTagName("staff");
			    		if( sts.getLength()>0 )S_pre_staff = sts.item(0).getFirstChild().getNodeValue();
		    		} else {
		    			// A voice-less element right after a backup takes the next note's voice if
		    			// both share a staff, otherwise a voice found by time on its staff.
		    			// Without a staff of its own, the current voice n is kept.
		    			if( after_backup ){
		    				Node next_note = GetNextNoteOrChordOrBackup(node);
		    				if( next_note!=null ){
		    					after_backup=false;
		    					NodeList next_voices = ((Element)next_note).getElementsByTagName("voice");
		    					NodeList next_staffs = ((Element)next_note).getElementsByTagName("staff");
		    					NodeList node_staffs = ((Element)node).getElementsByTagName("staff");
		    			    	if( node_staffs.getLength()!=0 ){
		    			    		String nst = node_staffs.item(0).getFirstChild().getNodeValue();
		    			    		if(  next_voices.getLength()!=0 && next_staffs.getLength()!=0 &&
		    			    			node_staffs.getLength()!=0 && next_staffs.item(0).getFirstChild().getNodeValue().equals(nst) ){
					    				Node v_in = next_voices.item(0);
					    				String sv = v_in.getFirstChild().getNodeValue();
					    				try{
					    					n = Integer.parseInt(sv);
					    				}
					    				catch( NumberFormatException e ){}
		    			    		} else {
		    			    			n=SearchAndGetVoiceNumber(tmp_melody,node,nst,n);
		    			    		}
		    			    	}
		    				}
		    			} else {
		    			    NodeList node_staffs = ((Element)node).getElementsByTagName("staff");
		    		    	if( node_staffs.getLength()!=0 ){
		    		    		String nst = node_staffs.item(0).getFirstChild().getNodeValue();
		    		    		// A voice-less element on a staff other than the last voiced
		    		    		// element's staff gets its voice from SearchAndGetVoiceNumber;
		    		    		// otherwise it stays with n.
		    		    		if( !S_pre_staff.equals(nst) ){
		    		    			n=SearchAndGetVoiceNumber(tmp_melody,node,nst,n);
		    		    		}
		    		    	}			    			
		    			}
		    		}
		    		// set current duration
		    		int d = GetDEnd(node);
		    		// The melody's _dur becomes the latest end among its elements.
		    		if( dur[n]<d )dur[n]=d;
		    		// save note in voice
		    		int cur_np = GetNotePosition(node);
		    		node.getParentNode().removeChild(node);
		    		if( cur_np<=note_position[n] ){
		    	    	NodeList nodes_in_voice = voice[n].getChildNodes();
		    	    	int ic = 0;
		    	    	Node node_in = null;
		    	    	for( ic=0; ic<nodes_in_voice.getLength(); ic++ ){
		    	    		node_in = nodes_in_voice.item(ic);
		    	    		int np = GetNotePosition(node_in);
		    	    		if( np>cur_np )break;
		    	    	}
		    	    	voice[n].insertBefore(node,node_in);
		    	    	i--;
		    		} else {
		    			voice[n].appendChild(node);
		    			i--;
		    			note_position[n] = cur_np;
		    		}
		    	}
	    		// Everything left in tmp-melody, such as backups, skipped forwards and whitespace,
	    		// goes with it.
	    		tmp_melody.getParentNode().removeChild(tmp_melody);
		    	for( int i=0; i<MAX_NUM_VOICE; i++ ){
		    		if( voice[i]!=null ){
			    		((Element)voice[i]).setAttribute("_dur",String.valueOf(dur[i]));
			    		measure.appendChild(voice[i]);
		    		}
		    	}
		    }
		    // Runs once per part, after every measure is split, since it moves finished melodies
		    // by their voice's staff.
		    CreatPartsAndMeasures(xmldoc,part);
	    }
	    
	    //　ここからは、＜melody>要素を右手左手<righthand>, <lefthand>に振り分
	for( int p=0; p<parts.getLength(); p++ ){
		Node part = parts.item(p);
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		piano = CheckPartType( part );
		if( piano )CheckStaves( part );
		// Hand for non-piano parts: 0 is right and 1 is left. It starts from dan, but the first
		// clef in the first measure overrides it: "F" picks left, any other clef picks right.
		int h = 0;
		if( dan==-1 )h=1;	
		NodeList clefs = ((Element)measures.item(0)).getElementsByTagName("clef");
		if( clefs.getLength()>0 ){
			Node clef = clefs.item(0);
			String sc = clef.getFirstChild().getNodeValue();
			if( sc.equals("F") ){
				h=1;
			} else h = 0;
		}
	    for( int m=0; m<measures.getLength(); m++){
	    	Node measure = measures.item(m);
	    	NodeList melodies = ((Element)measure).getElementsByTagName("melody");
	    	hand[0] = ((Element)measure).getElementsByTagName("righthand").item(0);
	    	hand[1] = ((Element)measure).getElementsByTagName("lefthand").item(0);
	    	Node measure_dur = xmldoc.createElement("measure_duration");
	    	int dur = 0;
	    	int left_dur_NFtotal = 0;
	    	int right_dur_NFtotal = 0;
    		int left_dur_max	 = 0;
	    	int right_dur_max    = 0;
	    	if( piano ) {
	    	for( int i=0; i<melodies.getLength(); i++ ){
	    		Node melody   = melodies.item(i);
	    		int v = Integer.parseInt(((Element)melody).getAttribute("voice"));
	    		// With TypeMelody 6, the staff comes from the first staff element whose parent
	    		// contains a rest, falling back to the first staff element.
	    		if( para.TypeMelody==6 ){  // rest を含む staff を優先する
	    			NodeList staves = ((Element)melody).getElementsByTagName("staff");
	    			if( staves.getLength()!=0 ){
	    				int j=0;
	    				for( j=0; j<staves.getLength(); j++ ){
		    				NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
		    				if( rests.getLength()!=0 )break;
	    				}
	    				if( staves.getLength()==j )j=0;
	    				staff[v] = staves.item(j).getFirstChild().getNodeValue();
	    			}
	    		}

		    	// A staff of "1" gives 0: the melody is appended to the right hand. Any other
		    	// staff puts the melody at the front of hand[sts], so later melodies come before
		    	// earlier ones there.
		    	int sts;
		    	try {
		    		sts = Integer.parseInt(staff[v])-1;
		    	}
		    	catch( NumberFormatException e ){
		    		staff[v]="";
		    		if( !CheckStavesInMeasure(melody) ){
		    			System.out.println("false: v = "+((Element)melody).getElementsByTagName("voice").getLength()+", s = "+((Element)melody).getElementsByTagName("staff").getLength());
		    			continue;
		    		}
		    		sts = Integer.parseInt(staff[v])-1;
		    	}
    			if( sts==0 ) hand[ sts ].appendChild(melody);
    			else hand[ sts ].insertBefore(melody,hand[sts ].getFirstChild());

	    		int d=0;
	    		try {
	    			d = Integer.parseInt( ((Element)melody).getAttribute("_dur"));
	    		}
	    		catch( NumberFormatException e ){
	    		}
	    		if( sts==0 ) {
	    			right_dur_NFtotal += d;
	    			if( right_dur_max<d )right_dur_max=d;
	    		}
	    		else {
	    			left_dur_NFtotal += d;
	    			if( left_dur_max<d )left_dur_max=d;
	    		}
	    	}
	    	} else {
		    	for( int i=0; i<melodies.getLength(); i++ ){
		    		Node melody   = melodies.item(i);
		    		if( h==0 ) hand[ h ].appendChild(melody);
		    		else hand[ h ].insertBefore(melody,hand[h].getFirstChild());

		    		int d=0;
		    		try {
		    			d = Integer.parseInt( ((Element)melody).getAttribute("_dur"));
		    		}
		    		catch( NumberFormatException e ){
		    		}
		    		if( h==0 ) {
		    			right_dur_NFtotal += d;
		    			if( right_dur_max<d )right_dur_max=d;
		    		}
		    		else {
		    			left_dur_NFtotal += d;
		    			if( left_dur_max<d )left_dur_max=d;
		    		}
		    	}
		    	((Element)hand[(h+1)%2]).setAttribute("type","dummy");
	    	}
	    	// Example: right-hand melodies of 1920 and 1440 and a left-hand melody of 1920 give
	    	// _dur 1920, right_dur_NFtotal 3360 and left_dur_NFtotal 1920.
	    	dur = right_dur_max;
	    	if( dur<left_dur_max )dur=left_dur_max;
	    	((Element)measure_dur).setAttribute("_dur",String.valueOf(dur));
	    	((Element)measure_dur).setAttribute("left_dur_NFtotal",String.valueOf(left_dur_NFtotal));
	    	((Element)measure_dur).setAttribute("left_dur_max",String.valueOf(left_dur_max));
	    	((Element)measure_dur).setAttribute("right_dur_NFtotal",String.valueOf(right_dur_NFtotal));
	    	((Element)measure_dur).setAttribute("right_dur_max",String.valueOf(right_dur_max));
	    	// Placed first so that later passes find it as the measure's first measure_duration.
	    	measure.insertBefore( measure_dur, measure.getFirstChild());
	    }
	}
	}

	/**
	 * Looks through the tmp-melody's staff elements for one whose text equals nst and whose parent
	 * starts or ends exactly where the node ends. It returns the first such parent's numeric
	 * voice, and otherwise leaves n unchanged. Example: a staff 2 direction ending at 960 takes
	 * the voice of a staff 2 note starting or ending at 960.
	 */
	private int SearchAndGetVoiceNumber(Node tmp_melody, Node node,
			String nst, int n) {
		// Live list: elements already moved into voice melodies are no longer searched.
		NodeList tmp_staffs = ((Element)tmp_melody).getElementsByTagName("staff");
		int d_node = GetDEnd(node);
		for( int is=0; is<tmp_staffs.getLength(); is++ ) {
			Node tmp_staff = tmp_staffs.item(is);
			String s_tmp_staff = tmp_staff.getFirstChild().getNodeValue();
			if( s_tmp_staff.equals(nst) && (d_node==GetDStart(tmp_staff.getParentNode())||d_node==GetDEnd(tmp_staff.getParentNode())) ) {
				NodeList vv_ins = ((Element)tmp_staff.getParentNode()).getElementsByTagName("voice");
				if( vv_ins.getLength()>=1 ){
					String sv = vv_ins.item(0).getFirstChild().getNodeValue();
					try{
						n = Integer.parseInt(sv);
						return n;
					} catch( NumberFormatException e ){					
					}
				}
			}
		}
		return n;
	}

	/**
	 * Called with a melody, despite the parameter name. It fills staff only for voices that have
	 * none yet, from the staff next to each voice element, and returns true if at least one entry
	 * was filled.
	 */
	private boolean CheckStavesInMeasure(Node measure) {
		NodeList voices = ((Element)measure).getElementsByTagName("voice");
		if( voices.getLength()<1 ) return false;
		boolean zero=true;
    	for( int v=0; v<voices.getLength(); v++ ){
    		try{
    			Node voice = voices.item(v);
    			NodeList staves = ((Element)voice.getParentNode()).getElementsByTagName("staff");
    			if( staves.getLength()!=0 ) {
    				Node Staff = staves.item(0);
    				String S_staff = Staff.getFirstChild().getNodeValue();
    				String s_v = voice.getFirstChild().getNodeValue();
    				if( S_staff.equals("")||s_v.equals("") )continue;
    				int v0 = Integer.parseInt(s_v);
    				if( staff[v0].equals("")) {
    					staff[v0]=S_staff;
    					zero=false;
    				}
    			}
    		}
    		catch( NumberFormatException e ){
    		}
    	}
    	if( zero )return false;
    	return true;
	}

	/**
	 * Clears all staff entries, then learns each voice's staff from its sibling staff element,
	 * measure by measure. It returns as soon as the number learned reaches the current measure's
	 * staves attribute, which defaults to 1; for example a staves of 2 stops after two voices.
	 */
	private void CheckStaves(Node part) {
		NodeList measures = ((Element)part).getElementsByTagName("measure");
		for( int s=0; s<staff.length; s++ )staff[s]="";
		int s_total=0;
		for( int m=0; m<measures.getLength(); m++ ){
			Node measure = measures.item(m);
			String s_num = ((Element)measure).getAttribute("staves");
			if( s_num.equals("") )s_num="1";
			try {
				int sn = Integer.parseInt( s_num );
		    	NodeList voices = ((Element)measure).getElementsByTagName("voice");
		    	for( int v=0; v<voices.getLength(); v++ ){
		    		try{
		    			Node voice = voices.item(v);
		    			NodeList staves = ((Element)voice.getParentNode()).getElementsByTagName("staff");
		    			if( staves.getLength()!=0 ) {
		    				Node Staff = staves.item(0);
		    				String S_staff = Staff.getFirstChild().getNodeValue();
		    				if( S_staff.equals("") )S_staff="1";
		    				String s_v = voice.getFirstChild().getNodeValue();
		    				if( s_v.equals("") )continue;
		    				int v0 = Integer.parseInt(s_v);
		    				if( staff[v0].equals("")) {
		    					staff[v0]=S_staff;
		    					s_total+=1;
		    					if( s_total>=sn )return;
		    				}
		    			}
		    		}
		    		catch( NumberFormatException e ){
		    		}
		    	}
			} catch( NumberFormatException e ){
			}
		}
	}
	
	/**
	 * Same two phases as MakingHandsAndVoices, but hand placement runs per part right after
	 * splitting and uses dan alone for non-piano parts. A voice-less element after a backup always
	 * takes the next note's voice, without a staff check, and staff has no "1" default.
	 */
	private void MakingHandsAndVoices_Org( Document xmldoc ,exec_paramter para) {
		// print-object="no" で休符だけのパートを削除
		RemovePartsWithoutAnyVoiceAndWithNoprint(xmldoc);
		// tmp-melodyから関連するvoiceが複数あれば、複数の<melody>を作成し、<measure>へ
	    NodeList parts = xmldoc.getElementsByTagName("part");
	    for( int p=0; p<parts.getLength(); p++ ){
	    	Node part = parts.item(p);
			piano = CheckPartType( part );
		    NodeList measures = ((Element)part).getElementsByTagName("measure");
		    for( int i=0; i<MAX_NUM_VOICE; i++ )staff[i]="";
		    for( int m=0; m<measures.getLength(); m++){
		    	Node measure = measures.item(m);
		    	NodeList tmps = ((Element)measure).getElementsByTagName("tmp-melody");
		    	// Returns from the whole method, so no later measure or part is split or placed.
		    	if( tmps.getLength()==0 )return;
		    	Node tmp_melody = tmps.item(0);
		    	NodeList voices = ((Element)tmp_melody).getElementsByTagName("voice");
		    	int max = 0;
		    	int first_voice = -1;
		    	for( int i=0; i<MAX_NUM_VOICE; i++ ){
		    		num[i]=0;
		    		voice[i]=null;
		    		dur[i]=0;
		    		note_position[i] = -1;
		    	}
		    	for( int i=0; i<voices.getLength(); i++ ){
		    		String sv = voices.item(i).getFirstChild().getNodeValue();
		    		try{
		    			int n = Integer.parseInt(sv);
		    			if( first_voice==-1 )first_voice=n;
		    			if( max<n )max=n;
		    			if( n>MAX_NUM_VOICE-1 )continue;
		    			num[n]++;
		    			if( staff[n].equals("")){
		    				NodeList sts = ((Element)voices.item(i).getParentNode()).getElementsByTagName("staff");
		    				if( sts.getLength()!=0 ){
		    					staff[n] = sts.item(0).getFirstChild().getNodeValue();
		    				}
		    			}
		    		} catch( NumberFormatException e ){
		    		}
		    	}
		    	if( max>MAX_NUM_VOICE-1 ){
		    		MAX_NUM_VOICE = max+1;
		    		num = new int[ MAX_NUM_VOICE ];
		    		staff = new String[ MAX_NUM_VOICE ];
		    		voice = new Node[ MAX_NUM_VOICE ];
		    		dur = new int[ MAX_NUM_VOICE ];
		    		note_position = new int[ MAX_NUM_VOICE ];
		    		max = 0;
		    		first_voice = -1;
		    		for( int i=0; i<MAX_NUM_VOICE; i++ ){
		    			num[i]=0;
		    			voice[i]=null;
		    			dur[i]=0;
		    			note_position[i]=-1;
		    			staff[i]="";
		    		}
			    	for( int i=0; i<voices.getLength(); i++ ){
			    		String sv = voices.item(i).getFirstChild().getNodeValue();
			    		try{
			    			int n = Integer.parseInt(sv);
			    			if( first_voice==-1 )first_voice=n;
			    			if( max<n )max=n;
			    			if( n>=MAX_NUM_VOICE )continue;
			    			num[n]++;
			    			if( staff[n].equals("")){
			    				NodeList sts = ((Element)voices.item(i).getParentNode()).getElementsByTagName("staff");
			    				if( sts.getLength()!=0 ){
			    					staff[n] = sts.item(0).getFirstChild().getNodeValue();
			    				}
			    			}
			    		} catch( NumberFormatException e ){
			    		}
			    	}
		    	}
		    	// if no voice is described, set 1 as voice
		    	if( first_voice==-1 )num[1]++;

		    	// create melodys
		    	int j=0;
		    	for( int i=0; i<MAX_NUM_VOICE; i++ ){
		    		if( num[i]>0 ){
		    			voice[i]=xmldoc.createElement("melody");
		    			((Element)voice[i]).setAttribute("voice",String.valueOf(i));
		    			((Element)voice[i]).setAttribute("NumAchord",String.valueOf(j++));
		    		}
		    	}

		    	// distribute notes into melodys
		    	NodeList nodes = tmp_melody.getChildNodes();
		    	if( first_voice==-1 ){
		        	NodeList fws = ((Element)tmp_melody).getElementsByTagName("forward");
		        	if( fws.getLength()>0 ){
		        		for( int i=0; i<fws.getLength(); i++ ){
		        			Node node = fws.item(i);
		        			Node mk_voice = xmldoc.createElement("voice");
		        			mk_voice.appendChild(xmldoc.createTextNode("1"));
		        			node.appendChild(mk_voice);
		        		}
		        	}
		    	}
			    	int n = first_voice;
			    	if( voices.getLength()==0 && n==-1 )n=1;
			    	// Starts false here, so voice-less elements before the first voiced element
			    	// keep the initial n.
			    	boolean after_backup=false;
			        try {
			        	if( voices.getLength()!=0)n = Integer.parseInt(voices.item(0).getFirstChild().getNodeValue());
			        }
					catch( NumberFormatException e ) {
			        }
			    	for( int i=0; i<nodes.getLength(); i++ ){
			    		Node node = nodes.item(i);
			    		String name = node.getNodeName();
			    		if( name.equals("#text") )continue;
			    		if( name.equals("backup") ){
			    			after_backup=true;
			    			continue;
			    		}
			    		if( first_voice!=-1&&name.equals("forward") )continue;
			    		NodeList voices_in_note = ((Element)node).getElementsByTagName("voice");
			    		if(voices_in_note.getLength()!=0){
			    			after_backup = false;
			    			Node v_in = voices_in_note.item(0);
			        		String sv = v_in.getFirstChild().getNodeValue();
			        		try{
			        			n = Integer.parseInt(sv);
			        		}
			        		catch( NumberFormatException e ){
					    	}
			    		} else {
			    			if( after_backup ){
			    				Node next_note = GetNextNoteOrChordOrBackup(node);
			    				if( next_note!=null ){
			    					after_backup=false;
			    					NodeList next_voices = ((Element)next_note).getElementsByTagName("voice");
			    					if( next_voices.getLength()!=0 ){
			    						Node v_in = next_voices.item(0);
			    						String sv = v_in.getFirstChild().getNodeValue();
			    						try{
			    							n = Integer.parseInt(sv);
			    						}
			    						catch( NumberFormatException e ){}
			    					}
			    				}
			    			}			    			
			    		}
			    		// set current duration
			    		int d = GetDEnd(node);
			    		if( dur[n]<d )dur[n]=d;
			    		// save note in voice
			    		int cur_np = GetNotePosition(node);
			    		node.getParentNode().removeChild(node);
			    		if( cur_np<=note_position[n] ){
			    	    	NodeList nodes_in_voice = voice[n].getChildNodes();
			    	    	int ic = 0;
			    	    	Node node_in = null;
			    	    	for( ic=0; ic<nodes_in_voice.getLength(); ic++ ){
			    	    		node_in = nodes_in_voice.item(ic);
			    	    		int np = GetNotePosition(node_in);
			    	    		if( np>cur_np )break;
			    	    	}
			    	    	voice[n].insertBefore(node,node_in);
			    		} else {
			    			voice[n].appendChild(node);
			    			i--;
			    			note_position[n] = cur_np;
			    		}
			    	}
	    		tmp_melody.getParentNode().removeChild(tmp_melody);
		    	for( int i=0; i<MAX_NUM_VOICE; i++ ){
		    		if( voice[i]!=null ){
			    		((Element)voice[i]).setAttribute("_dur",String.valueOf(dur[i]));
			    		measure.appendChild(voice[i]);
		    		}
		    	}
		    }
		    CreatPartsAndMeasures(xmldoc,part);
		    for( int m=0; m<measures.getLength(); m++){
		    	Node measure = measures.item(m);
		    	NodeList melodies = ((Element)measure).getElementsByTagName("melody");
		    	hand[0] = ((Element)measure).getElementsByTagName("righthand").item(0);
		    	hand[1] = ((Element)measure).getElementsByTagName("lefthand").item(0);
		    	Node measure_dur = xmldoc.createElement("measure_duration");
		    	int dur = 0;
		    	int left_dur_NFtotal = 0;
		    	int right_dur_NFtotal = 0;
	    		int left_dur_max	 = 0;
		    	int right_dur_max    = 0;
		    	if( piano ) {
		    	for( int i=0; i<melodies.getLength(); i++ ){
		    		Node melody   = melodies.item(i);
		    		int v = Integer.parseInt(((Element)melody).getAttribute("voice"));
		    		if( para.TypeMelody==6 ){  // rest を含む staff を優先する
		    			NodeList staves = ((Element)melody).getElementsByTagName("staff");
		    			if( staves.getLength()!=0 ){
		    				int j=0;
		    				for( j=0; j<staves.getLength(); j++ ){
			    				NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
			    				if( rests.getLength()!=0 )break;
		    				}
		    				if( staves.getLength()==j )j=0;
		    				staff[v] = staves.item(j).getFirstChild().getNodeValue();
		    			}
		    		}
			    	// No fallback here: an empty staff entry for this voice throws
			    	// NumberFormatException.
			    	int sts = Integer.parseInt(staff[v])-1;
			    	if( sts==0 ) hand[ sts ].appendChild(melody);
			    	else hand[ sts ].insertBefore(melody,hand[sts ].getFirstChild());

		    		int d=0;
		    		try {
		    			d = Integer.parseInt( ((Element)melody).getAttribute("_dur"));
		    		}
		    		catch( NumberFormatException e ){
		    		}
		    		if( sts==0 ) {
		    			right_dur_NFtotal += d;
		    			if( right_dur_max<d )right_dur_max=d;
		    		}
		    		else {
		    			left_dur_NFtotal += d;
		    			if( left_dur_max<d )left_dur_max=d;
		    		}
		    	}
		    	} else {
		    		// Hand chosen from dan alone: -1 selects the left hand, any other value the
		    		// right.
		    		int h = 0;
		    		if( dan==-1 )h=1;
			    	for( int i=0; i<melodies.getLength(); i++ ){
			    		Node melody   = melodies.item(i);
			    		if( h==0 ) hand[ h ].appendChild(melody);
			    		else hand[ h ].insertBefore(melody,hand[h].getFirstChild());

			    		int d=0;
			    		try {
			    			d = Integer.parseInt( ((Element)melody).getAttribute("_dur"));
			    		}
			    		catch( NumberFormatException e ){
			    		}
			    		if( h==0 ) {
			    			right_dur_NFtotal += d;
			    			if( right_dur_max<d )right_dur_max=d;
			    		}
			    		else {
			    			left_dur_NFtotal += d;
			    			if( left_dur_max<d )left_dur_max=d;
			    		}
			    	}
		    		
			    	((Element)hand[(h+1)%2]).setAttribute("type","dummy");
		    	}
		    	dur = right_dur_max;
		    	if( dur<left_dur_max )dur=left_dur_max;
		    	((Element)measure_dur).setAttribute("_dur",String.valueOf(dur));
		    	((Element)measure_dur).setAttribute("left_dur_NFtotal",String.valueOf(left_dur_NFtotal));
		    	((Element)measure_dur).setAttribute("left_dur_max",String.valueOf(left_dur_max));
		    	((Element)measure_dur).setAttribute("right_dur_NFtotal",String.valueOf(right_dur_NFtotal));
		    	((Element)measure_dur).setAttribute("right_dur_max",String.valueOf(right_dur_max));
		    	measure.insertBefore( measure_dur, measure.getFirstChild());
		    }
	    }
	}

	/**
	 * Missing or non-numeric _d-end counts as 0.
	 */
	private int GetDEnd( Node node ) {
		int end=0;
		try {
			end = Integer.parseInt(((Element)node).getAttribute("_d-end"));
		} catch( NumberFormatException e ) {
		} 
		return end;
	}
	
	private int GetDStart( Node node ) {
		// Missing or non-numeric _d-start gives 99999, so such elements never match a real time in
		// SearchAndGetVoiceNumber.
		int end=99999;
		try {
			end = Integer.parseInt(((Element)node).getAttribute("_d-start"));
		} catch( NumberFormatException e ) {
		} 
		return end;
	}

	/**
	 * Sort key start*10000+sequence; for example start 480 and sequence 12 give 4800012. It keeps
	 * order only while sequence stays below 10000, and starts above 214748 overflow int. A missing
	 * start yields 0 without reading sequence.
	 */
	private int GetNotePosition( Node node ) {
		int end=0,start=0,seq=0;
		try {
			start = Integer.parseInt(((Element)node).getAttribute ("_d-start"));
			seq   = Integer.parseInt(((Element)node).getAttribute("sequence"));
		} catch( NumberFormatException e ) {
		} 
		return start*10000+seq;
	}

	/**
	 * For a part with three or more staves, adds one new part per extra staff, each with
	 * empty-handed measures and a cloned score-part. It keeps only the matching numbered clefs per
	 * part, moves melodies whose voice staff is not 1 into the matching new measure, and rewrites
	 * their staff values. Finally it trims barlines and removes staves elements, and returns true
	 * when it split.
	 */
	private boolean CreatPartsAndMeasures(Document xmldoc, Node part) {
		int num_staves = CheckNumStaves( part );
		// One or two staves are left as one part and handled by the hands logic.
		if( num_staves<3 )return false;
		piano = false;
    	Node[] each_part = new Node[ num_staves ];
    	each_part[0] = part;
    	((Element)part).setAttribute("number","0");
		String id = ((Element)part).getAttribute("id");
	    NodeList measures = ((Element)part).getElementsByTagName("measure");
    	int num_measure = measures.getLength();
	    NodeList part_list = xmldoc.getElementsByTagName("part-list");
		NodeList score_parts = ((Element)part_list.item(0)).getElementsByTagName("score-part");
		Node score_part = score_parts.item(0);
		for( int sp=0; sp<score_parts.getLength(); sp++ ){
			score_part = score_parts.item(sp);
			if(((Element)score_part).getAttribute("id").equals(id))break;
		}
		Node score_part_next = score_part.getNextSibling();
		Node[] p_name = new Node[num_staves];
		p_name[0] = ((Element)score_part).getElementsByTagName("part-name").item(0);
    	for( int ep=1; ep<each_part.length; ep++ ){
			each_part[ep] = xmldoc.createElement("part");
			// Each new part follows the previous one, giving order original, then id-1, id-2 and
			// so on.
			part.getParentNode().insertBefore(each_part[ep],each_part[ep-1].getNextSibling());
			((Element)each_part[ep]).setAttribute("number",String.valueOf(ep));
			((Element)each_part[ep]).setAttribute("id",((Element)part).getAttribute("id")+"-"+String.valueOf(ep));

			
			Node score_part_add = score_part.cloneNode(true);
			((Element)score_part_add).setAttribute("id",id+"-"+String.valueOf(ep));
			NodeList part_names = ((Element)score_part_add).getElementsByTagName("part-name");
			p_name[ep]=part_names.item(0);
			String part_n = part_names.item(0).getFirstChild().getNodeValue();

			// Replaces the clone's name text: a part-name "name" becomes "name-1", "name-2" and so
			// on. Each clone goes before the original's next sibling, so clones stay in ascending
			// order.
			part_names.item(0).getFirstChild().setNodeValue(part_n+"-"+String.valueOf(ep));
			score_part.getParentNode().insertBefore( score_part_add, score_part_next );
    	} 
    	NodeList[] meas = new NodeList[num_staves];
    	meas[0] = measures;
	    for( int ep=1; ep<num_staves; ep++ ){
	    	for( int m=0; m<num_measure; m++){
	    		Node measure_org = measures.item(m);
	    		// Copies the measure element with its attributes only, then adds copies of its
	    		// "attribute" elements and empty righthand and lefthand.
	    		Node measure_new = measure_org.cloneNode(false); // clone before notes
	    		NodeList attri_orgs = ((Element)measure_org).getElementsByTagName("attribute");
	    		for( int a1=0; a1<attri_orgs.getLength(); a1++ ) {
	    			measure_new.appendChild(attri_orgs.item(a1).cloneNode(true));
	    		}
	    		Node r_hand = xmldoc.createElement("righthand");
	    		measure_new.appendChild(r_hand);
	    		Node l_hand = xmldoc.createElement("lefthand");
	    		measure_new.appendChild(l_hand);
	    		each_part[ep].appendChild(measure_new);
	    	}
	    }
    	// Staff value written into moved melodies: "1" for a G or C clef, "2" otherwise.
    	String[] clefs = new String[num_staves];
	    for( int ep=0; ep<num_staves; ep++ ){
	    	clefs[ep]="1";
	    }
	    NodeList cls = ((Element)each_part[0]).getElementsByTagName("clef");
	    // Without a number attribute on the first clef, every staff takes that clef's value;
	    // otherwise the ep-th clef decides for staff ep+1.
	    String num = ((Element)cls.item(0)).getAttribute("number");
	    String cl_GF = cls.item(0).getFirstChild().getNodeValue();
	    String n_staff="1";
	    if( !cl_GF.equals("G")&&!cl_GF.equals("C"))n_staff="2";
	    if( num.equals("") ) {
	    	for( int ep=0; ep<num_staves; ep++){
	    		clefs[ep]=n_staff;
	    	}
	    } else {
	    	for( int ep=0; ep<num_staves; ep++ ){
	    		cl_GF = cls.item(ep).getFirstChild().getNodeValue();
	    	    n_staff="1";
	    	    if( !cl_GF.equals("G")&&!cl_GF.equals("C"))n_staff="2";
	    		clefs[ep]=n_staff;
	    	}
	    }
	    // In each part, numbered clefs matching its staff lose the number attribute and the rest
	    // are removed; clefs without a number stay. The first kept clef's text is added to the
	    // part name, so "name-1" becomes "name-1 F".
	    for( int ep=0; ep<meas.length; ep++ ){
			if( ep!=0 )meas[ep] = ((Element)each_part[ep]).getElementsByTagName("measure");
	    	boolean first = true;
	    	for( int m=0; m<num_measure; m++ ){
	    		Node measure = meas[ep].item(m);
	    		NodeList c_clefs = ((Element)measure).getElementsByTagName("clef");
	    		for( int c=0; c<c_clefs.getLength(); c++ ){
	    			Node clf = c_clefs.item(c);
	    			String snum = ((Element)clf).getAttribute("number");
	    			if( snum.equals("") )continue;
	    			if( snum.equals(String.valueOf(ep+1)) ){
						((Element)clf).removeAttribute("number");
						if( first ){
							String abc = clf.getFirstChild().getNodeValue();
							String part_n = p_name[ep].getFirstChild().getNodeValue();
							p_name[ep].getFirstChild().setNodeValue(part_n+" "+abc);
							first = false;
						}
	    			} else {
	    				clf.getParentNode().removeChild(clf);
	    				c--;
	    			}
	    		}
	    	}
	    }
   		// Barlines are spread across every melody of the original measures before melodies move,
   		// so each staff's melodies carry them.
   		CopyBarlineToOtherMelodies( meas[0] );
	    for( int m=0; m<num_measure; m++){
	    	NodeList melodies = ((Element)meas[0].item(m)).getElementsByTagName("melody");
	    	for( int me=0; me<melodies.getLength(); me++ ){
	    		Node melody   = melodies.item(me);
	    		int v = Integer.parseInt(((Element)melody).getAttribute("voice"));
		    	int sts = Integer.parseInt(staff[v])-1;
		    	if( sts!=0 ) {
		    		// Moves the melody out of the live list, so me steps back; staff 1 melodies
		    		// stay in the original measure.
		    		meas[sts].item(m).appendChild(melody);
		    		me--;
		    	}
		    	NodeList stfs = ((Element)melody).getElementsByTagName("staff");
				for(int s=0; s<stfs.getLength(); s++) {
					Node stf = stfs.item(s);
		    		// Staff values inside the melody are overwritten with the clef-derived "1" or
		    		// "2" of its target staff.
		    		stf.getFirstChild().setNodeValue(clefs[sts]);
		    		stf.getFirstChild().getNodeValue();
		    	}
	    	}
	    }
		for( int ep=0; ep<num_staves; ep++ ) {
			NodeList meaes = ((Element)each_part[ep]).getElementsByTagName("measure");
			for( int m=0; m<meaes.getLength(); m++ ) {
				NodeList bares = ((Element)meaes.item(m)).getElementsByTagName("barline");
				// 2つ目以降の barline を削除
				for( int b=1; b<bares.getLength(); ) {
					Node bar = bares.item(b);
					bar.getParentNode().removeChild(bar);
				}
			}
		}
		for( int ep=0; ep<num_staves; ep++ ){
			NodeList staves = ((Element)each_part[ep]).getElementsByTagName("staves");
			// Removing every staves element makes later CheckPartType and CheckNumStaves calls see
			// a single staff for these parts.
			for( int s=0; s<staves.getLength(); ){
				Node staff = staves.item(s);
				staff.getParentNode().removeChild(staff);
			}
		}
		return true;
	}

	/**
	 * Variant split that adds a tmp-melody to each new measure and moves melodies into it rather
	 * than into the measure. Clef filtering works on the tmp-melody's parent measure, the
	 * rest-based staff choice applies for TypeMelody 6, and each move is printed. It does not copy
	 * or trim barlines.
	 */
	private boolean CreatPartsAndMeasures_org1(Document xmldoc, Node part) {
		int num_staves = CheckNumStaves( part );
		if( num_staves<3 )return false;
		piano = false;
    	Node[] each_part = new Node[ num_staves ];
    	each_part[0] = part;
    	((Element)part).setAttribute("number","0");
		String id = ((Element)part).getAttribute("id");
	    NodeList measures = ((Element)part).getElementsByTagName("measure");
    	int num_measure = measures.getLength();
	    NodeList part_list = xmldoc.getElementsByTagName("part-list");
		NodeList score_parts = ((Element)part_list.item(0)).getElementsByTagName("score-part");
		Node score_part = score_parts.item(0);
		for( int sp=0; sp<score_parts.getLength(); sp++ ){
			score_part = score_parts.item(sp);
			if(((Element)score_part).getAttribute("id").equals(id))break;
		}
		Node score_part_next = score_part.getNextSibling();
    	for( int ep=1; ep<each_part.length; ep++ ){
			each_part[ep] = xmldoc.createElement("part");
			part.getParentNode().insertBefore(each_part[ep],each_part[ep-1].getNextSibling());
			((Element)each_part[ep]).setAttribute("number",String.valueOf(ep));
			((Element)each_part[ep]).setAttribute("id",((Element)part).getAttribute("id")+"-"+String.valueOf(ep));

			Node score_part_add = score_part.cloneNode(true);
			((Element)score_part_add).setAttribute("id",id+"-"+String.valueOf(ep));
			NodeList part_names = ((Element)score_part_add).getElementsByTagName("part-name");
			String part_n = part_names.item(0).getFirstChild().getNodeValue();
			part_names.item(0).getFirstChild().setNodeValue(part_n+"-"+String.valueOf(ep));
			score_part.getParentNode().insertBefore( score_part_add, score_part_next );
    	}
    	NodeList[] meas = new NodeList[num_staves];
    	meas[0] = measures;
	    for( int ep=1; ep<num_staves; ep++ ){
	    	for( int m=0; m<num_measure; m++){
	    		Node measure_org = measures.item(m);
	    		Node measure_new = measure_org.cloneNode(false); // clone before notes
	    		NodeList attri_orgs = ((Element)measure_org).getElementsByTagName("attribute");
	    		for( int a1=0; a1<attri_orgs.getLength(); a1++ ) {
	    			measure_new.appendChild(attri_orgs.item(a1).cloneNode(true));
	    		}
	    		Node r_hand = xmldoc.createElement("righthand");
	    		measure_new.appendChild(r_hand);
	    		Node l_hand = xmldoc.createElement("lefthand");
	    		measure_new.appendChild(l_hand);
	    		each_part[ep].appendChild(measure_new);
	    		Node tmp = xmldoc.createElement("tmp-melody");
	    		measure_new.appendChild(tmp);
	    	}
    		meas[ep] = ((Element)each_part[ep]).getElementsByTagName("tmp-melody");
	    }
    	String[] clefs = new String[num_staves];
	    for( int ep=0; ep<num_staves; ep++ ){
	    	clefs[ep]="1";
	    }
	    NodeList cls = ((Element)each_part[0]).getElementsByTagName("clef");
	    String num = ((Element)cls.item(0)).getAttribute("number");
	    String cl_GF = cls.item(0).getFirstChild().getNodeValue();
	    String n_staff="1";
	    if( !cl_GF.equals("G")&&!cl_GF.equals("C"))n_staff="2";
	    if( num.equals("") ) {
	    	for( int ep=0; ep<num_staves; ep++){
	    		clefs[ep]=n_staff;
	    	}
	    } else {
	    	for( int ep=0; ep<num_staves; ep++ ){
	    		cl_GF = cls.item(ep).getFirstChild().getNodeValue();
	    	    n_staff="1";
	    	    if( !cl_GF.equals("G")&&!cl_GF.equals("C"))n_staff="2";
	    		clefs[ep]=n_staff;
	    	}
	    }
	    for( int ep=0; ep<meas.length; ep++ ){
	    	for( int m=0; m<num_measure; m++ ){
	    		Node measure = meas[ep].item(m);
	    		if( ep!=0 )measure = meas[ep].item(m).getParentNode();
	    		NodeList c_clefs = ((Element)measure).getElementsByTagName("clef");
	    		for( int c=0; c<c_clefs.getLength(); c++ ){
	    			Node clf = c_clefs.item(c);
	    			String snum = ((Element)clf).getAttribute("number");
	    			if( snum.equals("") )continue;
	    			if( snum.equals(String.valueOf(ep+1)) ){
						((Element)clf).removeAttribute("number");
	    			} else {
	    				clf.getParentNode().removeChild(clf);
	    				c--;
	    			}
	    		}
	    	}
	    }
   		CopyBarlineToOtherMelodies( meas[0] );
	    for( int m=0; m<num_measure; m++){
	    	NodeList melodies = ((Element)meas[0].item(m)).getElementsByTagName("melody");
	    	for( int me=0; me<melodies.getLength(); me++ ){
	    		Node melody   = melodies.item(me);
	    		int v = Integer.parseInt(((Element)melody).getAttribute("voice"));
	    		if( parameter.TypeMelody==6 ){  // rest を含む staff を優先する
	    			NodeList staves = ((Element)melody).getElementsByTagName("staff");
	    			if( staves.getLength()!=0 ){
	    				int j=0;
	    				for( j=0; j<staves.getLength(); j++ ){
		    				NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
		    				if( rests.getLength()!=0 )break;
	    				}
	    				if( staves.getLength()==j )j=0;
	    				staff[v] = staves.item(j).getFirstChild().getNodeValue();
	    			}
	    		}
		    	int sts = Integer.parseInt(staff[v])-1;
				System.out.println("("+v+","+sts+") "+meas[sts].item(m));
		    	if( sts!=0 ) {
		    		meas[sts].item(m).appendChild(melody);
		    		me--;
		    	}
		    	NodeList stfs = ((Element)melody).getElementsByTagName("staff");
		    	for( int s=0; s<stfs.getLength(); s++ ){
		    		Node stf = stfs.item(s);
		    		stf.getFirstChild().setNodeValue(clefs[sts]);
		    		stf.getFirstChild().getNodeValue();
		    	}
	    	}
	    }
		for( int ep=0; ep<num_staves; ep++ ){
			NodeList staves = ((Element)each_part[ep]).getElementsByTagName("staves");
			for( int s=0; s<staves.getLength(); ){
				Node staff = staves.item(s);
				staff.getParentNode().removeChild(staff);
			}
		}
		return true;
	}

	/**
	 * For each measure with barlines, collects the barlines found inside its melodies together
	 * with the index of the owning melody. Each one is cloned into every other melody: at the
	 * front when its _d-start is "0", at the end otherwise. Example: with two melodies, an end
	 * barline at 1920 in melody 0 is appended as a copy to melody 1.
	 */
	private void CopyBarlineToOtherMelodies(NodeList meas) {
		for( int m=0; m<meas.getLength(); m++ ){
			Node measure = meas.item(m);
		    NodeList barlines = ((Element)measure).getElementsByTagName("barline");
		    int num_bar = barlines.getLength();
		    if( num_bar==0 )continue;
		    Node[] barline = new Node[ num_bar ];
		    int[] mel = new int[ num_bar ];
		    NodeList melodies = ((Element)measure).getElementsByTagName("melody");
		    int b1=0;
	    	for( int me=0; me<melodies.getLength(); me++ ){
	    		Node melody   = melodies.item(me);
	    		barlines = ((Element)melody).getElementsByTagName("barline");
	    		for( int b=0; b<barlines.getLength(); b++ ){
	    			barline[b1] = barlines.item(b);
	    			mel[b1] = me;
	    			b1++;
	    		}
	    	}

    		for( int b=0; b<num_bar; b++ ){
    			Node bar_b = barline[b];
	    		for( int me=0; me<melodies.getLength(); me++ ){
	    			if( mel[b]==me )continue;
	    			Node melody   = melodies.item(me);
		    		if( ((Element)bar_b).getAttribute("_d-start").equals("0") ) {
		    			melody.insertBefore(bar_b.cloneNode(true),melody.getFirstChild());
		    		} else {
		    			melody.appendChild(bar_b.cloneNode(true));
		    		}
	    		}
    		}
		}
	}

	/**
	 * Variant split without a return value. It appends the suffixed name as an extra text node
	 * instead of replacing the name and does no clef filtering. Every melody, staff 1 included, is
	 * appended to the measure for its staff.
	 */
	private void CreatPartsAndMeasures_org(Document xmldoc, Node part) {
		int num_staves = CheckNumStaves( part );
		if( num_staves<3 )return;
    	Node[] each_part = new Node[ num_staves ];
    	each_part[0] = part;
    	((Element)part).setAttribute("number","0");
		String id = ((Element)part).getAttribute("id");
	    NodeList measures = ((Element)part).getElementsByTagName("measure");
    	int num_measure = measures.getLength();
	    NodeList part_list = xmldoc.getElementsByTagName("part-list");
		NodeList score_parts = ((Element)part_list.item(0)).getElementsByTagName("score-part");
		Node score_part = score_parts.item(0);
		for( int sp=0; sp<score_parts.getLength(); sp++ ){
			score_part = score_parts.item(sp);
			if(((Element)score_part).getAttribute("id").equals(id))break;
		}
		Node score_part_next = score_part.getNextSibling();
    	for( int ep=1; ep<each_part.length; ep++ ){
			each_part[ep] = xmldoc.createElement("part");
			part.getParentNode().insertBefore(each_part[ep],each_part[ep-1].getNextSibling());
			((Element)each_part[ep]).setAttribute("number",String.valueOf(ep));
			((Element)each_part[ep]).setAttribute("id",((Element)part).getAttribute("id")+"-"+String.valueOf(ep));

			Node score_part_add = score_part.cloneNode(true);
			((Element)score_part_add).setAttribute("id",id+"-"+String.valueOf(ep));
			NodeList part_names = ((Element)score_part_add).getElementsByTagName("part-name");
			String part_n = part_names.item(0).getFirstChild().getNodeValue();
			part_names.item(0).appendChild(xmldoc.createTextNode(part_n+"-"+String.valueOf(ep)));
			score_part.getParentNode().insertBefore( score_part_add, score_part_next );
    	}
    	NodeList[] meas = new NodeList[num_staves];
    	meas[0] = measures;
	    for( int ep=1; ep<num_staves; ep++ ){
	    	for( int m=0; m<num_measure; m++){
	    		Node measure_org = measures.item(m);
	    		Node measure_new = measure_org.cloneNode(false); // clone before notes
	    		NodeList attri_orgs = ((Element)measure_org).getElementsByTagName("attribute");
	    		for( int a1=0; a1<attri_orgs.getLength(); a1++ ) {
	    			measure_new.appendChild(attri_orgs.item(a1).cloneNode(true));
	    		}
	    		Node r_hand = xmldoc.createElement("righthand");
	    		measure_new.appendChild(r_hand);
	    		Node l_hand = xmldoc.createElement("lefthand");
	    		measure_new.appendChild(l_hand);
	    		each_part[ep].appendChild(measure_new);
	    	}
	    	meas[ep] = ((Element)each_part[ep]).getElementsByTagName("measure");
	    }
    	String[] clefs = new String[num_staves];
	    for( int ep=0; ep<num_staves; ep++ ){
	    	clefs[ep]="1";
	    }
	    NodeList cls = ((Element)each_part[0]).getElementsByTagName("clef");
	    String num = ((Element)cls.item(0)).getAttribute("number");
	    String cl_GF = cls.item(0).getFirstChild().getNodeValue();
	    String n_staff="1";
	    if( !cl_GF.equals("G")&&!cl_GF.equals("C"))n_staff="2";
	    if( num.equals("") ) {
	    	for( int ep=0; ep<num_staves; ep++){
	    		clefs[ep]=n_staff;
	    	}
	    } else {
	    	for( int ep=0; ep<num_staves; ep++ ){
	    		cl_GF = cls.item(ep).getFirstChild().getNodeValue();
	    	    n_staff="1";
	    	    if( !cl_GF.equals("G")&&!cl_GF.equals("C"))n_staff="2";
	    		clefs[ep]=n_staff;
	    	}
	    }
	    for( int m=0; m<num_measure; m++){
	    	NodeList melodies = ((Element)meas[0].item(m)).getElementsByTagName("melody");
	    	for( int me=0; me<melodies.getLength(); me++ ){
	    		Node melody   = melodies.item(me);
	    		int v = Integer.parseInt(((Element)melody).getAttribute("voice"));
	    		if( parameter.TypeMelody==6 ){  // rest を含む staff を優先する
	    			NodeList staves = ((Element)melody).getElementsByTagName("staff");
	    			if( staves.getLength()!=0 ){
	    				int j=0;
	    				for( j=0; j<staves.getLength(); j++ ){
		    				NodeList rests = ((Element)staves.item(j).getParentNode()).getElementsByTagName("rest");
		    				if( rests.getLength()!=0 )break;
	    				}
	    				if( staves.getLength()==j )j=0;
	    				staff[v] = staves.item(j).getFirstChild().getNodeValue();
	    			}
	    		}
		    	int sts = Integer.parseInt(staff[v])-1;
		    	meas[sts].item(m).appendChild(melody);
		    	NodeList stfs = ((Element)melody).getElementsByTagName("staff");
		    	for( int s=0; s<stfs.getLength(); s++ ){
		    		Node stf = stfs.item(s);
		    		stf.getFirstChild().setNodeValue(clefs[sts]);
		    		stf.getFirstChild().getNodeValue();
		    	}
	    	}
	    }
		for( int ep=0; ep<num_staves; ep++ ){
			NodeList staves = ((Element)each_part[ep]).getElementsByTagName("staves");
			for( int s=0; s<staves.getLength(); ){
				Node staff = staves.item(s);
				staff.getParentNode().removeChild(staff);
			}
		}
	}

	/**
	 * Reads the part's first staves element; a part without one counts as one staff.
	 */
	private int CheckNumStaves( Node part ) {
		NodeList staves = ((Element)part).getElementsByTagName("staves");
		if( staves.getLength()==0 )return 1;
		String st = staves.item(0).getFirstChild().getNodeValue();
		return Integer.parseInt(st);
	}

	}
