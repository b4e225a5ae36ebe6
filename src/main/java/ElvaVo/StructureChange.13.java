package ElvaVo;
import JaldeLia.DbxTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange{

	public Document xmldoc;
	
	private String hand= "";

	/**
	 * Strips hands that do not carry music. Expects par.dan and the type="dummy" marks to be set
	 * already.
	 */
	private void PostProcessingForSinglePart(Document xmldoc, exec_paramter par) {
		
				NodeList parts = xmldoc.getElementsByTagName("part");
				
				for (int pp=0;  pp<parts.getLength();  pp++)
				{
					NodeList measures = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure");
					
					
					for (int m = 0; m < measures.getLength(); m++) {
						
						
						
						
						
						NodeList hands = ((Element)(Element)measures.item(m)).getElementsByTagName("righthand");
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
						
						hands = ((Element)(Element)measures.item(m)).getElementsByTagName("lefthand");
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
							hand = ((Element)(Element)measures.item(m)).getElementsByTagName("lefthand");
						}
						//par.dan==-1
						else if( par.dan ==-1) {
							hand = ((Element)(Element)measures.item(m)).getElementsByTagName("righthand");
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
			if ( ((Element)(Element)clef_list.item(0)).hasAttribute("type") )
			{
				clef = ((Element)(Element)clef_list.item(0)).getAttribute("type");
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
			if ( ((Element)(Element)clef_list.item(0)).hasAttribute("type") )
			{
				clef = ((Element)(Element)clef_list.item(0)).getAttribute("type");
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
			NodeList list_measure = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure");
			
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
							NodeList notes_in_cur_chord = ((Element)(Element)list_note.item(ww).getParentNode()).getElementsByTagName("note");
								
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


			NodeList barlines = ((Element)(Element)parts.item(pp)).getElementsByTagName("barline");
			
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
			NodeList measures = ((Element)(Element)parts.item(pp)).getElementsByTagName("measure");							// find dummy nodes
			
			for (int mm=0;  mm<measures.getLength();  mm++)
			{
				NodeList dummyes = ((Element)(Element)measures.item(mm)).getElementsByTagName("dummy");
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
						((Element)(Element)dummy.getParentNode().getParentNode()).setAttribute("type", "dummy");   // mark the hand as dummy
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
	
	
}
