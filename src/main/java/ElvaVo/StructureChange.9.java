package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
	public  Document		xmldoc;
	public  exec_paramter 	parameter;

	private void BeamGroupingOfNotesAndChords_Org(Document xmldoc)			//ビーム処理関数
	{
		// Sentinel handed to selectCNode. Results are compared with it by identity to mean "not
		// found", so it must stay the same object for the whole pass.
		Node		nullnode			=	xmldoc.createElement( "nullnode");
		NodeList     parts 		= xmldoc.getElementsByTagName("part");

		for(int pp = 0; pp < parts.getLength(); pp++)
		{
			NodeList     measure_list 		= ((Element)(Element) parts.item(pp)).getElementsByTagName("measure");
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
					NodeList	div_list	= ((Element)(Element) melody.getParentNode().getParentNode()).getElementsByTagName("divisions");
				
					if(div_list != null && div_list.getLength() != 0)	
					{
						div = Integer.parseInt(div_list.item(0).getFirstChild().getNodeValue());
					}
					NodeList	beat_t_list	= ((Element)(Element) melody.getParentNode().getParentNode()).getElementsByTagName("beat-type");
				
					if(div_list != null && beat_t_list.getLength() != 0)	
					{
						// Beat-type and beats come from the number attribute, not from element
						// text.
						beat_type = Integer.parseInt((((Element) (Element) beat_t_list.item(0)).getAttribute("number")));
					}
					NodeList	beats_list	= ((Element)(Element) melody.getParentNode().getParentNode()).getElementsByTagName("beats");
					
					if(div_list != null && beat_t_list.getLength() != 0)	
					{
						beats = Integer.parseInt((((Element) (Element) beats_list.item(0)).getAttribute("number")));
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
										NodeList m_dur = ((Element) (Element) melody.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
										int measure_dur = 0;
										int b_dur = 4*div*beats/beat_type;
								
										if(m_dur.getLength() != 0) measure_dur = Integer.parseInt(((Element) (Element) m_dur.item(0)).getAttribute("_dur"));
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
			NodeList M_DUR_L = ((Element) (Element) parts.item(pp)).getElementsByTagName("measure_duration");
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
}
