/*
 * Rewrites a parsed score document in place through a fixed chain of passes started by trans(),
 * turning markings such as directions, pedals, slurs, ties, tremolos, tuplets, endings and repeats
 * into elements placed on the notes or hands they belong to. Most passes walk part by part and
 * measure by measure and store the part id and measure number in the shared fields i_part and
 * i_measure; their catch blocks put these into the error report and then set SystemCode.ExecCode.
 * Passes depend on each other's output, so the call order in trans() matters: staves() writes the
 * <num> that barline() reads, measure_dur() writes the _dur that addDStart() and Reset_5thRest()
 * read, and the <forward> loop creates the 5th rests that Reset_5thRest() later prunes. The
 * placement helpers compare a direction's position, the end of the preceding note plus its offset,
 * against the _d-start and _d-end spans of the notes and chords in a melody.
 */
package TorteVo;

import JaldeLia.DbxTools;

import ElvaVo.PartialInAccordProcess;
import ElvaVo.ReconstructFingers;
import ElvaVo.SlurProcess;
import ElvaVo.SlurProcessInterVoice;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import param.exec_paramter;

/**
 * Holds one document and its writer for the whole run; trans() is the entry point, and the other
 * instance methods are passes and note-lookup helpers that all edit the same document.
 */
public class preProc {	
	/**
	 * The document every instance pass edits in place; measure_dur and words_blank are static and
	 * receive it as an argument instead.
	 */
	private Document doc;		
	/**
	 * Never written to here; it is only handed on to Hand, Renaming3, Chord, Melody and the
	 * MainProc copy helpers.
	 */
	private PrintWriter ppw;
	/**
	 * Part id shown in error reports; each pass resets it to "" first, so a failure before the
	 * first part is reached reports an empty part.
	 */
	private String i_part;
	/**
	 * Measure number shown in error reports; passes that do not walk measures leave it at "".
	 */
	private String i_measure;
    /**
     * Only stores the references; nothing is read or changed until trans() runs.
     */
    public preProc(Document x, PrintWriter pw){ 
    	doc=x; 
    	ppw=pw;
    	i_part = "";
    	i_measure = "";
    }
    
    /**
     * Runs every pass in a fixed order. Most passes catch their own exceptions, report them and
     * return, so trans() carries on after a failing pass; only an exception that reaches this try
     * ends the chain early and skips all later steps, including the final snapshot.
     */
    void trans(){    	
    	try {
	    	// Must come before barline(), which reads the <num> child that staves() adds under
	    	// each <score-part>.
	    	staves();										// <staves>の挿入
	    	// Advances the shared progress bar by one step after the stage just finished.
	    	TorteVo_2.pb.addValue(1);
	    	Hand h = new Hand(doc,ppw);							// <hand>の挿入
	    	h.make();
	    	TorteVo_2.pb.addValue(1);
	    	// Computes each measure's _dur from the current _d-end values and <forward> durations;
	    	// addDStart() and Reset_5thRest() read _dur near the end of the chain.
	    	measure_dur(doc,ppw);
	    	
	    	// Trims trailing spaces from <words> text before direction_type() hands that text to
	    	// moveWords() for its table lookup.
	    	words_blank(doc,ppw);
	    	
	    	Renaming3 rn = new Renaming3(doc,ppw);				// タグ名称の修正
	    	rn.rename();
	    	TorteVo_2.pb.addValue(1);
	    	// Only a hint to the JVM; the document is not changed.
	    	System.gc();
	    	
	    	// The same Chord object is used again later for replaceforFisrtNoteinChord, after the
	    	// slurs have been rebuilt.
	    	Chord c = new Chord(doc,ppw);
	    	c.replace();
	    	TorteVo_2.pb.addValue(1);
	    	System.gc();
	    	
	    	Melody m = new Melody(doc,ppw);
	    	m.make();
	    	TorteVo_2.pb.addValue(1);
	    	
	    	// Moves the children of every <direction-type> onto notes, attributes or jumpmarks and
	    	// removes each <direction>; it runs before the <forward> replacement, so findPosition
	    	// still meets <forward> siblings and skips over them.
	    	direction_type();									// directionタグの処理
	    	TorteVo_2.pb.addValue(1);

	    	// Passes the document as it stands to DbxTools.OutputFile under a fixed file name; the
	    	// same is done before and after the first-note-in-chord replacement and at the end.
	    	DbxTools.OutputFile("PatialInAccord-src.xml", doc);
			// The parameter object is filled with constants by set_exec_parameter and shared by
			// the in-accord, slur and finger steps below.
			exec_paramter p = new exec_paramter();
			set_exec_parameter(p);
			PartialInAccordProcess pap = new PartialInAccordProcess();
			pap.PatialInAccord(doc, p);
			TorteVo_2.pb.addValue(1);
			
			// <forward>を5th休符に置き換える
			i_part = "";
			i_measure = "";
			// Each <forward> in every measure becomes a <note> holding a 5th rest, through
			// process6; Reset_5thRest() at the end removes those that do not fit a gap in their
			// melody.
			NodeList parts = doc.getElementsByTagName("part");
			for(int jjj = 0; jjj < parts.getLength(); jjj++) {
				i_part = ((Element)parts.item(jjj)).getAttribute("id");
				NodeList measures = ((Element)parts.item(jjj)).getElementsByTagName("measure");
				int num_measures = measures.getLength();
				for(int jj = 0; jj < num_measures; jj++) {
					i_measure = ((Element)measures.item(jj)).getAttribute("number");
					NodeList nodelist = ((Element)measures.item(jj)).getElementsByTagName("forward");
					// The forwards are copied out first because process6 removes each <forward>
					// from its parent, which would shrink the live NodeList and make the index
					// skip every second one.
					Node[] node_array = new Node[nodelist.getLength()];
					for(int j = 0; j < nodelist.getLength(); j++)
						node_array[j] = nodelist.item(j);
					for(int j = 0; j < node_array.length; j++)
						process6(node_array[j], "duration");
				}
			}
			
			// moveSlur lifts each <slur> out of its <notations> and drops continue slurs before
			// the slur step chosen below runs.
			moveSlur();
			SlurProcess sl = new SlurProcess();
			// With the constants from set_exec_parameter, slur_reconst is 14 and TypeMelody is 5,
			// so the first test fails, 5 < 5 fails too, and SlurProcessInterVoice is the branch
			// used.
			if(p.slur_reconst == 0) {
				sl.RemoveSlurNodes(doc);
			}else if(p.TypeMelody < 5) {
				sl.ReconstructSlurNodes(doc, p);
			}else {
				SlurProcessInterVoice slv = new SlurProcessInterVoice();
				slv.ReconstructSlurNodes(doc, p);
			}
			// Runs before changeSlurType, so the slur-end-prefix elements it creates also get
			// their _type-s converted.
			ReturnVoiceSlurEnd(doc);
			changeSlurType();
			TorteVo_2.pb.addValue(1);
			
			DbxTools.OutputFile("pre_replaceforFirstNoteinChord.xml", doc);
			c.replaceforFisrtNoteinChord();
			DbxTools.OutputFile("replaceforFirstNoteinChord.xml", doc);
			
			// Finger data is rebuilt into chords with the same fixed parameters.
			ReconstructFingers rf = new ReconstructFingers();
			rf.ReconstructFingersToChord(doc, p);
			TorteVo_2.pb.addValue(1);
			
			// tremolo() runs before time_modification() and removes the <time-modification> of
			// tremolo notes, so those notes get no time-modification-n markers.
			tremolo();
			TorteVo_2.pb.addValue(1);
			attributes();
			TorteVo_2.pb.addValue(1);
			time_modification();
			TorteVo_2.pb.addValue(1);
			barline_farmata();
			TorteVo_2.pb.addValue(1);
			ending();
			TorteVo_2.pb.addValue(1);
			// Must run before tied(): its makeChord_tied step looks for type="start" on <tied>,
			// which tied() removes.
			replaceElementInChord();
			TorteVo_2.pb.addValue(1);
			tied();
			TorteVo_2.pb.addValue(1);
			// barline() copies barlines into the other hands, and addDStart() then gives every
			// barline, copies included, a _d-start.
			barline();
			addDStart();
			TorteVo_2.pb.addValue(1);
			glissando();
			TorteVo_2.pb.addValue(1);
			otherOrnaments();
			TorteVo_2.pb.addValue(1);
			// Runs last so it sees both the 5th rests from the <forward> loop and the measure _dur
			// values.
			Reset_5thRest();
			DbxTools.OutputFile("preproc.xml", doc);
    	}catch(Exception e)
    	{
    		// Reports the part and measure last stored by whichever pass was running.
    		ErrorMessage.putMessage("W00001",0x033f,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		// Every catch in this class sets 1 except the one in staves, which sets 2.
    		SystemCode.ExecCode=1;
    	}  	
    }
     /**
      * For each slur_marker_va in a part, looks at the <slur-end> elements in the marker's note
      * that carry _voice; for each, it finds a slur_marker_vb with the same number attribute and,
      * when that marker's note has _d-start "0" or starts together with the element enclosing its
      * <in-accord>, replaces the slur-end with a <slur-end-prefix> of _type-r stop on that note.
      * Other slur-ends stay where they are.
      */
     void ReturnVoiceSlurEnd(Document doc) {
    	 i_part = "";
    	 i_measure = "";
    	 try {
	        int iii; int ii; int i; int j;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
	        	// Both marker lists are taken per part, so a marker pair is matched only within
	        	// one part.
	        	NodeList slur_markers_a
	        		= ((Element)parts.item(iii)).getElementsByTagName("slur_marker_va");
	        	NodeList slur_markers_b
	        		= ((Element)parts.item(iii)).getElementsByTagName("slur_marker_vb");
	        	for(ii = 0; ii < slur_markers_a.getLength(); ii++) {
	        		Node slur_marker_a = slur_markers_a.item(ii);
	        		Node note = slur_marker_a.getParentNode();
	        		// Live list: removing a slur-end below shrinks it, which is why the loop steps
	        		// i back after a move.
	        		NodeList slur_ends = ((Element)note).getElementsByTagName("slur-end");
	        		for(i = 0; i < slur_ends.getLength(); i++) {
	        			Node slur_end = slur_ends.item(i);
	        			String voice = ((Element)slur_end).getAttribute("_voice");
	        			if(voice != "") {
	        				String number_a = ((Element)slur_marker_a).getAttribute("number");
	        				// Markers are matched by number only; matching vb markers whose note
	        				// does not qualify are passed over, and the first one that qualifies
	        				// receives the slur-end.
	        				for(j = 0; j < slur_markers_b.getLength(); j++) {
	        					String number_b = ((Element)slur_markers_b.item(j)).getAttribute("number");
	        					if(number_a.equals(number_b)) {
	        						Node note_b = slur_markers_b.item(j).getParentNode();
	        						Node note_b_parent = note_b.getParentNode();
	        						String note_b_start = ((Element)note_b).getAttribute("_d-start");
	        						if(note_b_start.equals("0")) {
	        							// The new element carries over _type-s, _staff, _voice,
	        							// _omit and number from the slur-end and is marked
	        							// _type-r="stop".
	        							Element slur_end_clone = doc.createElement("slur-end-prefix");
	        							String s_voice = ((Element)slur_end).getAttribute("_voice");
	        							String type_s = ((Element)slur_end).getAttribute("_type-s");
	        							String staff = ((Element)slur_end).getAttribute("_staff");
	        							String omit = ((Element)slur_end).getAttribute("_omit");
	        							String number = ((Element)slur_end).getAttribute("number");
	        							if(type_s != "") slur_end_clone.setAttribute("_type-s",type_s);
	        							if(staff != "") slur_end_clone.setAttribute("_staff",staff);
	        							if(s_voice != "") slur_end_clone.setAttribute("_voice",s_voice);
	        							if(omit != "") slur_end_clone.setAttribute("_omit",omit);
	        							if(number != "") slur_end_clone.setAttribute("number",number);
	        							slur_end_clone.setAttribute("_type-r","stop");
	        							note_b.appendChild(slur_end_clone);
	        							// The original slur-end is removed, i-- revisits the index
	        							// the live list has shifted into, and break ends the
	        							// search for this slur-end.
	        							slur_end.getParentNode().removeChild(slur_end);
	        							i--;
	        							break;
	        						}else if(note_b_parent.getNodeName().equals("in-accord")) {
	        							String in_accord_start = ((Element)note_b_parent.getParentNode()).getAttribute("_d-start");
	        							if(note_b_start.equals(in_accord_start)) {
	        								Element slur_end_clone = doc.createElement("slur-end-prefix");
		        							String s_voice = ((Element)slur_end).getAttribute("_voice");
		        							String type_s = ((Element)slur_end).getAttribute("_type-s");
		        							String staff = ((Element)slur_end).getAttribute("_staff");
		        							String omit = ((Element)slur_end).getAttribute("_omit");
		        							String number = ((Element)slur_end).getAttribute("number");
		        							if(type_s != "") slur_end_clone.setAttribute("_type-s",type_s);
		        							if(staff != "") slur_end_clone.setAttribute("_staff",staff);
		        							if(s_voice != "") slur_end_clone.setAttribute("_voice",s_voice);
		        							if(omit != "") slur_end_clone.setAttribute("_omit",omit);
		        							if(number != "") slur_end_clone.setAttribute("number",number);
		        							slur_end_clone.setAttribute("_type-r","stop");
		        							note_b.appendChild(slur_end_clone);
		        							slur_end.getParentNode().removeChild(slur_end);
		        							i--;
		        							break;
	        							}
	        						}
	        					}
	        				}
	        			}
	        		}
	        	}
	        }
    	 }catch(Exception e)
    	 {
        	// This catch reports twice with different codes and also prints a console line naming
        	// the part and measure; the measure is "" because this pass never sets it.
        	ErrorMessage.putMessage("W00001",0x033E,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
        	System.out.println("W000001 "
	    			+"第"+i_part+"パート"
	    			+i_measure
	    			+"小節で予期せぬエラーが発生しました[83-0]");
        	ErrorMessage.putMessage("W00001",8301,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Replaces each <other-ornament> by an empty element named after its text, e.g. text
     * "schleifer" gives <schleifer/>, appended as the last child of the same <ornaments>. Text
     * that is not a legal element name makes createElement throw a DOMException, which ends the
     * pass for the rest of the document.
     */
    void otherOrnaments() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int iii; int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
	        	NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
	        	int num_measures = measures.getLength();
	        	for(ii = 0; ii < num_measures; ii++) {
	        		i_measure = ((Element)measures.item(ii)).getAttribute("number");
	        		
	        		NodeList other_ornament_list = ((Element)measures.item(ii)).getElementsByTagName("other-ornament");
	        		int num_other_ornament = other_ornament_list.getLength();
	        		// Buffered first because each <other-ornament> is removed, which would shift
	        		// the live list under the index.
	        		Node[] other_ornament_tmp = new Node[num_other_ornament];
	        		for(i = 0; i < num_other_ornament; i++)
	        			other_ornament_tmp[i] = other_ornament_list.item(i);
	        		
	        		for(i = 0; i < num_other_ornament; i++) {
	        			Node other_ornament = other_ornament_tmp[i];
	        			// An empty <other-ornament> has no first child and throws here, ending the
	        			// pass.
	        			String other_ornament_value = ((Element)other_ornament).getFirstChild().getNodeValue();
	        			Node new_ornament = doc.createElement(other_ornament_value);
	        			Node ornaments = other_ornament.getParentNode();
	        			// The new element goes to the end of <ornaments>, so it no longer keeps
	        			// the original's place among its siblings.
	        			ornaments.appendChild(new_ornament);
	        			ornaments.removeChild(other_ornament);
	        		}
		        }
	        }
    	 }catch(Exception e)
    	 {
        	ErrorMessage.putMessage("W00001",0x0053,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Keeps one marker per glissando: the stop element is removed and the start element stays but
     * loses its type attribute; glissandos with any other type are left unchanged.
     */
    void glissando() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int iii; int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
	        	NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
	        	int num_measures = measures.getLength();
	        	for(ii = 0; ii < num_measures; ii++) {
	        		i_measure = ((Element)measures.item(ii)).getAttribute("number");
	        		
	        		NodeList glissando_list = ((Element)measures.item(ii)).getElementsByTagName("glissando");
	        		int num_glissando = glissando_list.getLength();
	        		// Buffered because stop glissandos are removed during the loop.
	        		Node[] glissando_tmp = new Node[num_glissando];
	        		for(i = 0; i < num_glissando; i++)
	        			glissando_tmp[i] = glissando_list.item(i);
	        		
	        		for(i = 0; i < num_glissando; i++) {
	        			Node glissando = glissando_tmp[i];
	        			String type = ((Element)glissando).getAttribute("type");
	        			if(type.equals("stop")) {
	        				glissando.getParentNode().removeChild(glissando);
	        			}else if(type.equals("start")) {
	        				((Element)glissando).removeAttribute("type");
	        			}
	        		}
		        }
	        }
    	 }catch(Exception e)
    	 {
        	ErrorMessage.putMessage("W00001",0x0054,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Merges a turn, trill or mordent with its accidental mark into one named element, e.g.
     * <turn/> followed by <accidental-mark>flat</accidental-mark> becomes a <flat-turn/> appended
     * at the end of the same <ornaments>. Only <ornaments> with exactly one or two
     * <accidental-mark> children are changed.
     */
    void ornament() {
    	i_part = "";
   	 	i_measure = "";
   	 	try {
	        int iii; int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(iii = 0; iii < parts.getLength(); iii++) {
	            i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
	            NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
	            int num_measures = measures.getLength();
	            for(ii = 0; ii < num_measures; ii++) {
	            	i_measure = ((Element)measures.item(ii)).getAttribute("number");
	        		
	        		NodeList ornaments_list = ((Element)measures.item(ii)).getElementsByTagName("ornaments");
	        		for(i = 0; i < ornaments_list.getLength(); i++) {
	        			Node ornaments = ornaments_list.item(i);
	        			
	        			NodeList accidental_mark_list = ((Element)ornaments).getElementsByTagName("accidental-mark");
	        			if(accidental_mark_list.getLength() == 1) {
	        				String mark = accidental_mark_list.item(0).getTextContent();
	        				// Walks backward over preceding siblings, text nodes included, until
	        				// one of the known ornament names is found; if none is found, target
	        				// ends null and nothing changes.
	        				Node target = accidental_mark_list.item(0).getPreviousSibling();
	        				String new_tag_name = "";
	        				L1:
	        				while(target != null) {
		        				String target_name = target.getNodeName();
		        				if(target_name.equals("turn")) {
		        					// A mark not listed for that ornament, e.g. natural on a turn,
		        					// leaves new_tag_name empty and the elements in place.
		        					if(mark.equals("flat")) new_tag_name = "flat-turn";
		        					if(mark.equals("sharp")) new_tag_name = "sharp-turn";
		        					break L1;
		        				}else if(target_name.equals("inverted-turn")) {
		        					if(mark.equals("flat")) new_tag_name = "flat-inverted-turn";
		        					if(mark.equals("sharp")) new_tag_name = "sharp-inverted-turn";
		        					break L1;
		        				}else if(target_name.equals("delayed-turn")) {
		        					if(mark.equals("flat")) new_tag_name = "delayed-flat-turn";
		        					if(mark.equals("sharp")) new_tag_name = "delayed-sharp-turn";
		        					break L1;
		        				}else if(target_name.equals("trill-mark")) {
		        					if(mark.equals("flat")) new_tag_name = "flat-trill";
		        					if(mark.equals("sharp")) new_tag_name = "sharp-trill";
		        					break L1;
		        				}else if(target_name.equals("mordent")) {
		        					if(mark.equals("natural")) new_tag_name = "natural-mordent";
		        					if(mark.equals("sharp")) new_tag_name = "sharp-mordent";
		        					break L1;
		        				}else if(target_name.equals("inverted-mordent")) {
		        					if(mark.equals("flat")) new_tag_name = "flat-inverted-mordent";
		        					if(mark.equals("natural")) new_tag_name = "natural-inverted-mordent";
		        					break L1;
		        				}else 
		        					target = target.getPreviousSibling();
	        				}
	        				// Both the ornament and its mark are removed and the merged element is
	        				// added last, so its position among other ornaments changes.
	        				if(!new_tag_name.equals("")) {
	        					Element new_tag = doc.createElement(new_tag_name);
	        					ornaments.removeChild(target);
	        					ornaments.removeChild(accidental_mark_list.item(0));
	        					ornaments.appendChild(new_tag);
	        				}
	        			}else if(accidental_mark_list.getLength() == 2) {
	        				String mark1 = accidental_mark_list.item(0).getTextContent();
	        				String mark2 = accidental_mark_list.item(1).getTextContent();
	        				// Two marks are combined only when one is sharp and the other flat, in
	        				// either order, and only for the three turn kinds; the name reads
	        				// sharp-flat whichever mark came first.
	        				if((mark1.equals("sharp") && mark2.equals("flat")) ||
	        						(mark1.equals("flat") && mark2.equals("sharp"))) {
	        					// The search starts before the first of the two marks.
	        					Node target = accidental_mark_list.item(0).getPreviousSibling();
	            				String new_tag_name = "";
	            				L1:
	            				while(target != null) {
	        	    				String target_name = target.getNodeName();
	        	    				if(target_name.equals("turn")) {
	        	    					new_tag_name = "sharp-flat-turn";
	        	    					break L1;
	        	    				}else if(target_name.equals("inverted-turn")) {
	        	    					new_tag_name = "sharp-flat-inverted-turn";
	        	    					break L1;
	        	    				}else if(target_name.equals("delayed-turn")) {
	        	    					new_tag_name = "delayed-sharp-flat-turn";
	        	    					break L1;
	        	    				}else 
	        	    					target = target.getPreviousSibling();
	            				}
	            				if(!new_tag_name.equals("")) {
        		        			Element new_tag = doc.createElement(new_tag_name);
        		        			ornaments.removeChild(target);
        		        			ornaments.removeChild(accidental_mark_list.item(0));
        		        			ornaments.removeChild(accidental_mark_list.item(1));
        		        			ornaments.appendChild(new_tag);
	            				}
	        				}
	        			}
	        		}
	            }
	        }
    	}catch(Exception e)
   	 	{
       		ErrorMessage.putMessage("W00001",0x0055,
   				"Part No.",i_part,
   				"Measure No.",i_measure);
       		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * For parts whose staff count from the score-part <num> is not 1, copies every barline into
     * other hands of the same measure: a barline in the hand with _staff 1 is inserted as first
     * child of every hand after the first, any other barline is appended as last child of every
     * hand except the last. With two staves, a barline in staff 2 thus gains a copy at the end of
     * hand 1.
     */
    void barline() {
    	i_part = "";
   	 	i_measure = "";
   	 	try {
	        int i;
	        
	        NodeList part_list_list = doc.getElementsByTagName("part-list");
	        // Only the first <part-list> is read.
	        NodeList score_part_list = ((Element)part_list_list.item(0)).getElementsByTagName("score-part");
	        // The j-th <num> is taken for the j-th score-part, which relies on each score-part
	        // holding exactly one <num>, as staves() adds them.
	        NodeList num_list = ((Element)part_list_list.item(0)).getElementsByTagName("num");
	        NodeList part_list = doc.getElementsByTagName("part");
	        for(i = 0; i < part_list.getLength(); i++) {
	        	Node part = part_list.item(i);
	        	String id = ((Element)part).getAttribute("id");
	        	i_part = id;
	        	// A part with no matching score-part keeps 0 staves, which is not 1, so its
	        	// barlines are copied as well.
	        	int n_staves = 0;
	        	for(int j = 0; j < score_part_list.getLength(); j++) {
	        		if(((Element)score_part_list.item(j)).getAttribute("id").equals(id)) {
	        			n_staves = Integer.parseInt(num_list.item(j).getTextContent());
	        			break;
	        		}
	        	}
	        	if(n_staves != 1) {
	        		NodeList barline_list = ((Element)part).getElementsByTagName("barline");
	        		int n_barline = barline_list.getLength();
	        		if(n_barline == 0) continue;
	        		// Snapshotted because the copies are barlines too; the live list would pick
	        		// them up and copy them again.
	        		Node[] barline_array = new Node[n_barline];
	        		for(int j = 0; j < n_barline; j++)
	        			barline_array[j] = barline_list.item(j);
	        		for(int j = 0; j < n_barline; j++) {
	        			Node barline = barline_array[j];
	        			Node hand = barline.getParentNode();
	        			// The barline's parent must be a hand with a numeric _staff; any other
	        			// parent makes parseInt throw and ends the pass.
	        			int hand_n = Integer.parseInt(((Element)hand).getAttribute("_staff"));
	        			Node measure = hand.getParentNode();
	        			i_measure = ((Element)measure).getAttribute("number");
	        			// Hands are taken in document order, so "first" and "last" mean position
	        			// in the measure, not _staff value.
	        			NodeList hand_list = ((Element)measure).getElementsByTagName("hand");
	        			if(hand_n == 1) {
	        				for(int k = 1; k < hand_list.getLength(); k++) {
	        					Node tmp_hand = hand_list.item(k);
	        					Node new_barline = barline.cloneNode(true);
	        					tmp_hand.insertBefore(new_barline ,tmp_hand.getFirstChild());
	        				}
	        			}else {
	        				for(int k = 0; k < hand_list.getLength() - 1; k++) {
	        					Node tmp_hand = hand_list.item(k);
	        					Node new_barline = barline.cloneNode(true);
	        					tmp_hand.appendChild(new_barline);
	        				}
	        			}
	        		}
	        	}
	        }
    	}catch(Exception e)
   	 	{
    		ErrorMessage.putMessage("W00001",0x0056,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * For each chord element, moves marks that belong to the whole chord onto one of its notes:
     * the first of each articulation-like mark to the first note, slur-next and pedal-stop to the
     * last note, then merges the chord's ties through makeChord_tied.
     */
    void replaceElementInChord() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
	        	NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
	            int num_measures = measures.getLength();
	        	for(ii = 0; ii < num_measures; ii++) {
	        		i_measure = ((Element)measures.item(ii)).getAttribute("number");
	        		
	        		NodeList chord_list = ((Element)measures.item(ii)).getElementsByTagName("chord");
	        		int n_chord_list = chord_list.getLength();
	        		for(i = 0; i < n_chord_list; i++) {
	        			Node chord = chord_list.item(i);
	        			// A chord with no notes leaves first_note null; replaceAux then fails only
	        			// when the chord holds one of the listed marks.
	        			NodeList note_list =((Element)chord).getElementsByTagName("note");
	        			Node first_note = note_list.item(0);
	        			Node last_note = note_list.item(note_list.getLength() - 1);
	        			replaceAux("staccato",chord,first_note);
	        			replaceAux("mezzo-staccato",chord,first_note);
	        			replaceAux("staccatissimo",chord,first_note);
	        			replaceAux("accent",chord,first_note);
	        			replaceAux("strong-accent",chord,first_note);
	        			replaceAux("tenuto",chord,first_note);
	        			replaceAux("detached-legato",chord,first_note);
	        			replaceAux("slur-next",chord,last_note);
	        			replaceAux("pedal-stop",chord,last_note);
	        			makeChord_tied(chord,last_note);
	        		}
		        }
	        }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0057,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Moves only the first element named name under chord, in document order, to the end of
     * target; appendChild moves a node already in the tree, so no copy is made and other matches
     * stay in place.
     */
    void replaceAux(String name,Node chord, Node target) {
    	try {
	        NodeList node_list = ((Element)chord).getElementsByTagName(name);
	        if(node_list.getLength() > 0)
	        	target.appendChild(node_list.item(0));
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0058,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Merges the per-note ties of a chord into one marker: when there are at least as many <tied>
     * as notes and the first is type start, all <tied> are removed and one <chord-tied> is
     * appended to target. Three notes each with tied start leave a single <chord-tied> on the last
     * note; two ties on three notes leave everything unchanged.
     */
    void makeChord_tied(Node chord, Node target) {
    	try {
	        NodeList note_list = ((Element)chord).getElementsByTagName("note");
	        NodeList tied_list = ((Element)chord).getElementsByTagName("tied");
	        if(tied_list.getLength() < note_list.getLength()) return;
	        if(((Element)tied_list.item(0)).getAttribute("type").equals("start")) {
	        	int n = tied_list.getLength();
		        for(int i = 0; i < n; i++) {
		        	// Always removes item(0): the live list shrinks after each removal, so n
		        	// removals empty it.
		        	tied_list.item(0).getParentNode().removeChild(tied_list.item(0));
		        }
		        Node chord_tied = doc.createElement("chord-tied");
		        target.appendChild(chord_tied);
	        }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0059,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Drops ending marks that are not starts, removing their <barline> as well once only text and
     * comment nodes remain, and fills an empty start <ending> with its number attribute as text.
     */
    void ending() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        // The measures come from the whole document, not the current part, so every
		        // measure is walked once per part; later walks find nothing left to remove and
		        // start endings already filled, and i_part does not name the measure's own part.
		        NodeList measures = doc.getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        
		        for(ii = 0; ii < num_measures; ii++) {
		        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        
		        	NodeList ending_list = ((Element)measures.item(ii)).getElementsByTagName("ending");
		        	int num_ending_list = ending_list.getLength();
		        	// Buffered because endings and barlines are removed during the loop.
		        	Node[] ending_list_buff = new Node[num_ending_list];
		        	for(i = 0; i < num_ending_list; i++)
		        		ending_list_buff[i] = ending_list.item(i);
		        	for(i = 0; i < num_ending_list; i++) {
		        		Node ending = ending_list_buff[i];
		        		String type = ((Element)ending).getAttribute("type");
		        		if(!type.equals("start")) {
		        			Node barline = ending.getParentNode();
		        			barline.removeChild(ending);
		        			NodeList barline_children = barline.getChildNodes();
		        			boolean flag = true;
		        			for(int j = 0; j < barline_children.getLength(); j++) {
		        				if(!(barline_children.item(j).getNodeName().equals("#text")) &&
		        					!(barline_children.item(j).getNodeName().equals("#comment"))) {
		        					flag = false;
		        					break;
		        				}
		        			}
		        			// A <barline> still holding any other element, such as a <bar-style>,
		        			// is kept.
		        			if(flag)barline.getParentNode().removeChild(barline);
		        		}else {
		        			// E.g. <ending number="1" type="start"/> gets the text 1; an ending
		        			// that already has content is left alone.
		        			if(!ending.hasChildNodes()) {
		        				String number = ((Element)ending).getAttribute("number");
		        				ending.setTextContent(number);
		        			}
		        		}
		        	}
		        }
	        }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x005a,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Replaces the first <fermata> of each barline by a copy named barline-fermata made by
     * MainProc.createCopy; further fermatas in the same barline are left as they are.
     */
    void barline_farmata() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        for(ii = 0; ii < num_measures; ii++) {
		        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        
		            NodeList barline_list = ((Element)measures.item(ii)).getElementsByTagName("barline");
		            for(i = 0; i < barline_list.getLength(); i++) {
		            	NodeList fermata_list = ((Element)barline_list.item(i)).getElementsByTagName("fermata");
		            	if(fermata_list.getLength() > 0) {
		            		Node barline_fermata = MainProc.createCopy(fermata_list.item(0), doc, "barline-fermata",ppw,i_part);
		            		barline_list.item(i).replaceChild(barline_fermata,fermata_list.item(0));
		            	}
		            }
		        }
	        }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x005b,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Removes the first <staff> found under each <direction> of every measure; directions without
     * one are unchanged.
     */
    void direction() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        
		        for(ii = 0; ii < num_measures; ii++) {
		        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        	
		        	NodeList direction_list = ((Element)measures.item(ii)).getElementsByTagName("direction");
		        	for(i = 0; i < direction_list.getLength(); i++) {
		        		NodeList staff_list = ((Element)direction_list.item(i)).getElementsByTagName("staff");
		        		if(staff_list.getLength() > 0)
		        			direction_list.item(i).removeChild(staff_list.item(0));
		        	}
		        }
	        }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x005c,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Same handling as glissando(): stop ties are removed and start ties lose their type, so each
     * tie is kept as a single marker on its first note; other types stay as they are.
     */
    void tied() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        
		        for(ii = 0; ii < num_measures; ii++) {
			        i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        	
			        NodeList tieds = ((Element)measures.item(ii)).getElementsByTagName("tied");
			        int num_tieds = tieds.getLength();
			        // Buffered because stop ties are removed during the loop.
			        Node[] tieds_buff = new Node[num_tieds];
			        for(i = 0; i < num_tieds; i++)
			        	tieds_buff[i] = tieds.item(i);
			        for(i = 0; i < num_tieds; i++) {
			        	Element tied = (Element)tieds_buff[i];
			        	String type = tied.getAttribute("type");
			        	if(type.equals("stop")) {
			        		tied.getParentNode().removeChild(tied);
			        	}else if(type.equals("start")) {
			        		tied.removeAttribute("type");
			        	}
			        }
		        }
	        }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x005d,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    
    /**
     * For each <attributes> in a measure: moves each <clef> to the front of the first melody of
     * the hand whose _staff equals the clef number, adds a <flat> or <sharp> beside each <fifths>,
     * gives the first note of measures covered by a <multiple-rest> a whole type, and marks
     * measures covered by a <measure-repeat> as omitted with <repeat-measure> markers.
     */
    void attributes() {
    	i_part = "";
   	 	i_measure = "";
		try {
	        int i, j, k, l;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measureList = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        for(i=0; i<measureList.getLength(); i++) {
		        	i_measure = ((Element)measureList.item(i)).getAttribute("number");
	        		
			        NodeList attributesList = ((Element)measureList.item(i)).getElementsByTagName("attributes");
			        NodeList handList = ((Element)measureList.item(i)).getElementsByTagName("hand");
			        	for(j = 0; j<attributesList.getLength(); j++) {
			        		//<clef>を該当するhandの先頭melodyへ移す
			        		NodeList clefList = ((Element)attributesList.item(j)).getElementsByTagName("clef");
			        		for(k = 0; k < clefList.getLength(); k++) {
			        			String clef_number = ((Element)clefList.item(k)).getAttribute("number");
			        			// A clef without a number attribute is taken as staff 1.
			        			if(clef_number.equals("")) clef_number = "1";
			        			for(l = 0; l < handList.getLength(); l++) {
			        				if(((Element)handList.item(l)).getAttribute("_staff").equals(clef_number)) {
			        					Node newClef = clefList.item(k);
			        					NodeList melodyList = ((Element)handList.item(l)).getElementsByTagName("melody");
			        					// The clef is moved, not copied; a hand without any
			        					// <melody> makes item(0) null and ends the pass.
			        					melodyList.item(0).insertBefore(newClef,melodyList.item(0).getFirstChild());
			        					// Moving the clef out of this <attributes> shrinks the
			        					// live clef list, so k is stepped back; a clef with no
			        					// matching hand stays and the loop moves past it.
			        					k--; break;
			        				}
			        			}
			        		}
				            
				        	//<fifths>から<flat>/<sharp>を作る
			        		NodeList fifthsList = ((Element)attributesList.item(j)).getElementsByTagName("fifths");
				        	for(k = 0; k < fifthsList.getLength(); k++) {
				        		// The count is written in hexadecimal with the sign dropped:
				        		// fifths -3 gives <flat>3</flat>, fifths 2 gives <sharp>2</sharp>,
				        		// and 0 gives <sharp>0</sharp>.
				        		int n = Integer.parseInt(fifthsList.item(k).getTextContent());
				        		Element fifth = null;
				        		if(n < 0){
				        			fifth = doc.createElement("flat");
				        			fifth.setTextContent(Integer.toHexString(-n));
				        		}else{ 
				        			fifth = doc.createElement("sharp");
				        			fifth.setTextContent(Integer.toHexString(n));
				        		}
				        		// The new element is added as last child of the <fifths>'s parent;
				        		// the <fifths> itself stays.
				        		fifthsList.item(k).getParentNode().appendChild(fifth);
				        	}
				        	
				        	NodeList m_rest_list = ((Element)attributesList.item(j)).getElementsByTagName("multiple-rest");
				        	if(m_rest_list.getLength() != 0) {
				        		// For a count of 3, this measure and the next two measure siblings
				        		// each get <type>whole on their first note when that note has no
				        		// <type>.
				        		int n_repeat = Integer.parseInt(m_rest_list.item(0).getTextContent());
				        		Node measure = attributesList.item(j).getParentNode();
				        		for(k = 0; k < n_repeat; k++) {
				        			// The first <note> in document order is used; a measure
				        			// without notes makes item(0) null and ends the pass.
				        			NodeList note_list = ((Element)measure).getElementsByTagName("note");
						        	NodeList type_list = ((Element)note_list.item(0)).getElementsByTagName("type");
						        	if(type_list.getLength() == 0) {
						        		Element type = doc.createElement("type");
						        		type.setTextContent("whole");
						        		note_list.item(0).appendChild(type);
						        	}
						        	if(k != n_repeat - 1) {
				        				measure = measure.getNextSibling();
				        				// Non-measure siblings such as whitespace text are skipped
				        				// to reach the next <measure>.
				        				while(!measure.getNodeName().equals("measure"))
				        					measure = measure.getNextSibling();
				        				if(measure == null) break;
				        			}
				        		}
				        	}
				        	//measure-repeatの処理
				        	NodeList measure_repeat_list = ((Element)attributesList.item(j)).getElementsByTagName("measure-repeat");
				        	if(measure_repeat_list.getLength() != 0) {
				        		// A stop marker starts nothing; a start, or a marker without type,
				        		// begins the range.
				        		String type = ((Element)measure_repeat_list.item(0)).getAttribute("type");
				        		if(!type.equals("stop")) {
				        			int n_repeat = Integer.parseInt(measure_repeat_list.item(0).getTextContent());
				        			Node measure = attributesList.item(j).getParentNode();
					        		// r_end is the number of the nearest earlier measure; a repeat
					        		// in the first measure has none, and the call on null ends the
					        		// pass.
					        		measure = measure.getPreviousSibling();
					        		while(measure != null && !measure.getNodeName().equals("measure"))
					        			measure = measure.getPreviousSibling();
					        		String r_end = ((Element)(measure)).getAttribute("number");
					        		String r_start = r_end;
					        		// Counts back from that measure, which counts as 1: for 2 in
					        		// measure 5 after measures 3 and 4, r_end is "4" and the walk
					        		// stops at measure 3 with count 2, so r_start is "3". If the
					        		// walk runs out of measures, r_start keeps r_end.
					        		if(n_repeat > 1) {
					        			int count = 1;
						        		measure = measure.getPreviousSibling();
						        		while(measure != null &&
						        				!(measure.getNodeName().equals("measure") &&
						        						++count == n_repeat)) {
						        			measure = measure.getPreviousSibling();
						        		}
						        		if(measure != null) r_start = ((Element)measure).getAttribute("number");
					        		}
					        		
					        		// From the marker's own measure, every measure is marked _omit
					        		// and every n_repeat-th one, starting with this one, gets a
					        		// <repeat-measure> before it: for 2 starting at measure 5,
					        		// measures 5, 7, 9 and so on get markers and 6, 8 are only
					        		// omitted.
					        		measure = attributesList.item(j).getParentNode();
					        		while(measure != null) {
					        			((Element)measure).setAttribute("_omit", "true");
					        			Element repeat_measure = doc.createElement("repeat-measure");
					        			repeat_measure.setAttribute("_r-start", r_start);
					        			repeat_measure.setAttribute("_r-end", r_end);
					        			measure.getParentNode().insertBefore(repeat_measure,measure);
					        			measure = measure.getNextSibling();
					        			int count = 0;
							        	while(measure != null) {
							        		if(measure.getNodeName().equals("measure")) {
							        			// The n-th following measure is reached without
							        			// being marked here; it is marked on the next round
							        			// unless it holds its own <measure-repeat>, e.g. the
							        			// stop marker, which ends the range.
							        			if(++count == n_repeat) break;
							        			((Element)measure).setAttribute("_omit", "true");
							        		}
							        		measure = measure.getNextSibling();
							        	}
							        	if(measure == null) break;
							        	NodeList measure_repeat_list2 = ((Element)measure).getElementsByTagName("measure-repeat");
							        	if(measure_repeat_list2.getLength() != 0) break;
					        		}
				        		}
				        	}
				        }
				    }
		        }
	        }catch(Exception e)
	 		{
	    		ErrorMessage.putMessage("W00001",0x005e,
	    				"Part No.",i_part,
	    				"Measure No.",i_measure);
	    		SystemCode.ExecCode=1;
	 		}
	 		
	 	}   

    /**
     * Moves each <dynamics> that sits directly in a <direction-type> to the front of the first
     * <note>, or the first note of the first <chord>, among its <direction> and the direction's
     * following siblings; if none is found it stays in place.
     */
    void direction_dynamics() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int i, j;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        for(i=0; i<num_measures; i++) {
		        	i_measure = ((Element)measures.item(i)).getAttribute("number");
		        
			        NodeList dynamicsList = ((Element)measures.item(i)).getElementsByTagName("dynamics");
			        for(j = 0; j<dynamicsList.getLength(); j++) {
			        	Node parent = dynamicsList.item(j).getParentNode();
			        	if(parent.getNodeName().equals("direction-type")) {
			        		Node newDynamics = dynamicsList.item(j);
				        	Node tmp = parent.getParentNode();
				        	
				        	while(tmp != null){
						        	if(tmp.getNodeName().equals("note")) {
					                	tmp.insertBefore(newDynamics, tmp.getFirstChild());
						        		break; 
					        		}
					            	if(tmp.getNodeName().equals("chord")) {
					            		NodeList notes = ((Element)tmp).getElementsByTagName("note");
					            		if(notes.getLength() > 0){
					            			notes.item(0).insertBefore(newDynamics, notes.item(0).getFirstChild());
					            			break;
					            		}
					            	}
				            		tmp = tmp.getNextSibling();
				        	}
				        	
			        	}
			        	
			        }
		        }
	        }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x005f,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    /**
     * Steps over the leading text and comment nodes of the first <dynamics> under the direction
     * and then stops; nothing is returned or changed, and a direction without <dynamics> ends in
     * the catch.
     */
    void getTest(Node direction) {
    	try{
	    	NodeList direction_type = ((Element)direction).getElementsByTagName("dynamics");
	        
	        NodeList children = direction_type.item(0).getChildNodes();
	        for(int i = 0; i<children.getLength(); i++) {
	        	if(children.item(i).getNodeName().equals("#text")){
	        		continue;
	        	}else if(children.item(i).getNodeName().equals("#comment")){
	        		continue;
	        	}else break;
	        }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0060,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	     }  	
    }
    
    /**
     * The dispatch picks a target by child name: dynamics, crescendo and diminuendo through
     * getNoteForPrefix, their stop forms through getNoteForSuffix, pedals and words through their
     * own movers, rehearsal and metronome into the measure's <attributes>, segno and coda into
     * jumpmarks. Children with other names are dropped along with the <direction>.
     */
    void direction_type() {
    	 	i_part = "";
       	 	i_measure = "";
    	 	try {
		        int i, j;
		        NodeList parts = doc.getElementsByTagName("part");
		        for(int iii = 0; iii < parts.getLength(); iii++) {
		        	i_part = ((Element)parts.item(iii)).getAttribute("id");
		        
			        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
			        int num_measures = measures.getLength();
			        for(int ii = 0; ii<num_measures; ii++) {
			        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
			        
				        // Live list scoped to the measure; it loses entries as directions are
				        // removed, which the restart below relies on.
				        NodeList direction_typeList = ((Element)measures.item(ii)).getElementsByTagName("direction-type");
				        
				        for(i = 0; i < direction_typeList.getLength(); i++) {
				        	Node direction_type = direction_typeList.item(i);
				        	//<direction-type>のchildを調べる
				        	NodeList node_list = direction_type.getChildNodes();
				        	//<direction-type>の親である<direction>を調べる
				        	Node direction = direction_typeList.item(i).getParentNode();
				        	//<direction>のoffsetの値を調べる
				        	int offset;
				        	offset = 0;
				            NodeList offset_list = ((Element)direction).getElementsByTagName("offset");
				            // Only the first <offset> under the <direction> is read; a non-numeric
				            // value throws and ends the pass.
				            if(offset_list.getLength() > 0) offset = Integer.parseInt(offset_list.item(0).getTextContent());
				            for(j = 0; j < node_list.getLength(); j++){
				            	Node tmp = node_list.item(j);
				            	// child keeps the original node, since transOtherDirection can
				            	// replace tmp with a new element; the test after the dispatch
				            	// checks the original.
				            	Node child = tmp;
					            String node_name = tmp.getNodeName();
					            	if(node_name.equals("dynamics")){
					            		// Only the sign of the offset picks the mover here; both
					            		// branches end in getNoteForPrefix and differ only in
					            		// error code, while the offset itself enters the position
					            		// through findPosition.
					            		if(offset < 0){
					            			moveToPrevNotePrefix(tmp,direction);
						            	}else{
						            		moveToNextNote(tmp,direction);
					            		}
						            }
					            	else if(node_name.equals("octave-shift")){
						            	moveOctaveShift(tmp,direction);
						            }
					            	else if(node_name.equals("pedal")){
					            		movePedal(tmp,direction,offset);
						            }
					            	else if(node_name.equals("words")){
					            		moveWords(tmp,direction);
						            }
					            	else if(node_name.equals("crescendo")){
					            		if(offset < 0){
					            			moveToPrevNotePrefix(tmp,direction);
						            	}else{
						            		moveToNextNote(tmp,direction);
					            		}
					            	}
					            	else if(node_name.equals("diminuendo")){
					            		if(offset < 0){
					            			moveToPrevNotePrefix(tmp,direction);
						            	}else{
						            		moveToNextNote(tmp,direction);
					            		}
					            	}
					            	else if(node_name.equals("crescendo-stop")){
					            		// Here a positive offset picks the suffix mover; both
					            		// branches end in getNoteForSuffix.
					            		if(offset > 0){
					            			moveToNextNoteSuffix(tmp,direction);
						            	}else{
						            		moveToPrevNote(tmp,direction);
					            		}
					            	}
					            	else if(node_name.equals("diminuendo-stop")){
					            		if(offset > 0){
					            			moveToNextNoteSuffix(tmp,direction);
						            	}else{
						            		moveToPrevNote(tmp,direction);
					            		}
					            	}
					            	else if(node_name.equals("other-direction")){
					            		// A matched keyword removes the original and returns a
					            		// detached pedal element, which is then placed like a
					            		// dynamics mark; unmatched text is moved as it is.
					            		tmp = transOtherDirection(tmp);
					            		moveToNextNote(tmp,direction);
					            	}
					            	else if(node_name.equals("rehearsal")){
					            		moveToAttributeAll(tmp,direction);
					            	}
					            	else if(node_name.equals("metronome")){
					            		moveToAttributeAll(tmp,direction);
					            	}
					            	else if(node_name.equals("segno") || node_name.equals("coda")){
					            		moveToJumpmark(tmp,direction);
					            	}
					            	// A child that has left this <direction-type> shrank the live child
					            	// list, and j-- revisits the same index.
					            	if(child.getParentNode() != direction_type) j--;
					            	
				            	}
				            // A later <direction-type> of the same <direction> is handled before the
				            // <direction> is removed.
				            if(direction_typeList.item(i + 1) != null && direction_typeList.item(i + 1).getParentNode() == direction) continue;
				            // Whatever is still inside the <direction> at this point, including
				            // children whose mover failed or returned early, is removed with it.
				            direction.getParentNode().removeChild(direction);
				            //<direction>を削除したのでリストが詰まり、同じ位置を再処理する
				            // Every earlier <direction> is already removed, so the list is read again
				            // from its start, also when findOtherMelody moved this one past others.
				            i = -1;
				        }
     
		        }
		    }		    
    	 	}catch(Exception e)
		 	{
    	 		ErrorMessage.putMessage("W00001",0x0061,
	    				"Part No.",i_part,
	    				"Measure No.",i_measure);
	    		SystemCode.ExecCode=1;
		     }  	
    	 	
    	
	 }
    /**
     * Appends the node to the first <attributes> of the enclosing measure in document order,
     * creating an empty one as the measure's first child if there is none; several rehearsal or
     * metronome marks in one measure end up in order in the same <attributes>.
     */
    void moveToAttributeAll(Node tmp, Node direction) {
    	 	try {
			Node measure = direction.getParentNode();
			// Climbs any number of levels; a direction outside any measure reaches the document
			// node, whose parent is null, and fails.
			while(!measure.getNodeName().equals("measure"))
				measure = measure.getParentNode();
			NodeList attribute_all_list = ((Element)measure).getElementsByTagName("attributes");
			Node attribute_all = null;
			if(attribute_all_list.getLength() == 0) {
				attribute_all = doc.createElement("attributes");
				measure.insertBefore(attribute_all, measure.getFirstChild());
			}else {
				attribute_all = attribute_all_list.item(0);
			}
			attribute_all.appendChild(tmp);
		 }catch(Exception e){
			 ErrorMessage.putMessage("W00001",0x0062,
		  				"Part No.",i_part,
		  				"Measure No.",i_measure);
		  		SystemCode.ExecCode=1;
		 }
	}
    /**
     * Maps three exact texts to pedal elements, e.g. "una corda" becomes an empty
     * <soft-pedal-start/>; on a match the original is removed and the new element is returned
     * detached, otherwise the node is returned unchanged. The match is exact, so "Sus" without the
     * period is not converted.
     */
    Node transOtherDirection(Node node) {
    	String keyword[][] = {
    			{"due corde","half-pedal-start"},
    			{"Sus.","sustain-pedal-start"},
    			{"una corda","soft-pedal-start"}
    			};
    	// Must equal the number of rows in keyword.
    	int n = 3;
    	try {
	    	String content = node.getTextContent();
			for(int i = 0; i < n; i++) {
				if(content.equals(keyword[i][0])) {
					node.getParentNode().removeChild(node);
					node = doc.createElement(keyword[i][1]);
					break;
				}
			}
	    	return node;
    	}catch(Exception e) {
   		 	ErrorMessage.putMessage("W00001",0x0063,
   		  				"Part No.",i_part,
   		  				"Measure No.",i_measure);
   		 	SystemCode.ExecCode=1;
   		 	// The null result makes the following moveToNextNote fail and report as well.
   		 	return null;
    	}
    }
    
    /**
     * Appends the node to the note getNoteForPrefix picks; if that lookup returns null,
     * appendChild throws, the error is reported here, and the node stays in its <direction> to be
     * removed with it.
     */
    void moveToNextNote(Node tmp, Node direction) {
    	try {
	    	Node note = getNoteForPrefix(direction);
	    	note.appendChild(tmp);
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0064,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	 	}
    }
    
    /**
     * Same as moveToNextNote but uses getNoteForSuffix, which at a boundary between two notes
     * picks the later one.
     */
    void moveToNextNoteSuffix(Node tmp, Node direction) {
    	try {
	    	Node note = getNoteForSuffix(direction);
	    	note.appendChild(tmp);
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x03E9,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	 	}
    }
    
    /**
     * Picks the same note as moveToNextNoteSuffix, through getNoteForSuffix, with its own error
     * code; a null note throws at the first getAttribute before anything moves.
     */
    void moveToPrevNote(Node tmp, Node direction) {
    	try {
	    	Node note = getNoteForSuffix(direction);
	    	String d_start = ((Element)note).getAttribute("_d-start");
	    	String d_end = ((Element)note).getAttribute("_d-end");
	    	note.appendChild(tmp);
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0065,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	 	}
    }
    /**
     * Same target as moveToNextNote, through getNoteForPrefix, with its own error code.
     */
    void moveToPrevNotePrefix(Node tmp, Node direction) {
    	try {
	    	Node note = getNoteForPrefix(direction);
	    	String d_start = ((Element)note).getAttribute("_d-start");
	    	String d_end = ((Element)note).getAttribute("_d-end");
	    	note.appendChild(tmp);
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x03F3,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	 	}
    }
    /**
     * Position of a direction in the melody's time: the _d-end of the nearest preceding <note> or
     * <chord> sibling, or 0 when there is none, plus the first <offset> under the direction. A
     * preceding note ending at 960 with offset -240 gives 720.
     */
    int findPosition(Node direction){
    	try {
			int position = 0;
			//直前の兄弟からnote/chordを探し、その_d-endを位置とする
			Node node = direction.getPreviousSibling();
			while(true) {
				if(node == null){
					break;
				}else if(node.getNodeName().equals("note")) {
					position = Integer.parseInt(((Element)node).getAttribute("_d-end"));
					break;
				}else if(node.getNodeName().equals("chord")) {
					position = Integer.parseInt(((Element)node).getAttribute("_d-end"));
					break;
				}
				// Other siblings, such as <backup>, <forward>, other directions and text, are
				// skipped.
				node = node.getPreviousSibling();
			}
			//<offset>の値を加える
		    NodeList offset_list = ((Element)direction).getElementsByTagName("offset");
		    if(offset_list.getLength() > 0){
		    	int offset = Integer.parseInt(offset_list.item(0).getTextContent());
		    	position += offset;
		    }
			return position;
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0066,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		// A failure returns 0, so the direction is then treated as sitting at the melody's
    		// start.
    		return 0;
	 	}
    }
    /**
     * Searches the other melodies of the same hand, in document order, for the first note or chord
     * whose _d-end is at or after the direction's position; for a chord its first child node is
     * returned. The first melody with such an entry wins, and null means none has one.
     */
    Node findPrevNoteInOtherMelodys(Node direction) {
    	try {
    		int d_end, d_start;
	    	d_start = d_end = 0;
	    	int position = findPosition(direction);
	    	Node melody = direction.getParentNode();
	    	while(!melody.getNodeName().equals("melody"))
	    		melody = melody.getParentNode();
	    	Node hand = melody.getParentNode();
	    	NodeList melody_list = ((Element)hand).getElementsByTagName("melody");
	    	String voice0 = ((Element)melody).getAttribute("_voice");
	    	for(int i = 0; i < melody_list.getLength(); i++) {
	    		String voice = ((Element)melody_list.item(i)).getAttribute("_voice");
	    		// Melodies are told apart by _voice, so another melody with the same voice is
	    		// skipped too.
	    		if(!voice.equals(voice0)) {
	    			Node tmp = melody_list.item(i).getFirstChild();
	    			while(tmp != null) {
	    				if(tmp.getNodeName().equals("chord")) {
	    					d_end = Integer.parseInt(((Element)tmp).getAttribute("_d-end"));
	    					if(position <= d_end) return tmp.getFirstChild();
	    				}else if(tmp.getNodeName().equals("note")) {
	    					d_end = Integer.parseInt(((Element)tmp).getAttribute("_d-end"));
	    					if(position <= d_end) return tmp;
	    				}
	    				tmp = tmp.getNextSibling();
	    			}
	    		}
	    	}
	    	return null;
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0067,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		return null;
	 	}
    }
    /**
     * Same search as findPrevNoteInOtherMelodys but against _d-start, so it finds the first note
     * or chord starting at or after the position.
     */
    Node findNextNoteInOtherMelodys(Node direction) {
    	try {
    		int d_end, d_start;
	    	d_start = d_end = 0;
	    	int position = findPosition(direction);
	    	Node melody = direction.getParentNode();
	    	while(!melody.getNodeName().equals("melody"))
	    		melody = melody.getParentNode();
	    	Node hand = melody.getParentNode();
	    	NodeList melody_list = ((Element)hand).getElementsByTagName("melody");
	    	String voice0 = ((Element)melody).getAttribute("_voice");
	    	for(int i = 0; i < melody_list.getLength(); i++) {
	    		String voice = ((Element)melody_list.item(i)).getAttribute("_voice");
	    		if(!voice.equals(voice0)) {
	    			Node tmp = melody_list.item(i).getFirstChild();
	    			while(tmp != null) {
	    				if(tmp.getNodeName().equals("chord")) {
	    					d_start = Integer.parseInt(((Element)tmp).getAttribute("_d-start"));
	    					if(position <= d_start) return tmp.getFirstChild();
	    				}else if(tmp.getNodeName().equals("note")) {
	    					d_start = Integer.parseInt(((Element)tmp).getAttribute("_d-start"));
	    					if(position <= d_start) return tmp;
	    				}
	    				tmp = tmp.getNextSibling();
	    			}
	    		}
	    	}
	    	return null;
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0068,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		return null;
	 	}
    }
    /**
     * Places the mark on the note getNoteForPrefix picks and, if that is null, on the first note
     * of the same staff and voice in the next measure; a null from both throws and is reported.
     */
    void moveDynamics(Node tmp, Node direction) {
    	try {
	    	Node note = getNoteForPrefix(direction);
	    	if(note == null)
	    	{
	    		note = findNextNoteInNextMeasure(direction);
	    	}
	    	note.appendChild(tmp);
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x0069,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	 	}
    }
    /**
     * Same two lookups as moveDynamics, but when both give null the octave shift is removed
     * instead of failing; getNoteForPrefix itself gives null only after catching an exception.
     */
    void moveOctaveShift(Node tmp, Node direction) {
    	try {
	    	Node note = getNoteForPrefix(direction);
	    	if(note != null){
	    		note.appendChild(tmp);
	    	}else{ 
	    		note = findNextNoteInNextMeasure(direction);
	    		if(note != null){
	    			note.appendChild(tmp);
	    		}else{
	    			tmp.getParentNode().removeChild(tmp);
	    		}
	    	}
	    }catch(Exception e)
		{
			ErrorMessage.putMessage("W00001",0x006A,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
    }
    /**
     * Converts a pedal mark by type into a renamed copy: start becomes pedal-start on the prefix
     * note, stop becomes pedal-stop on the note getNoteForSuffix2 picks, change becomes
     * pedal-stop-start on the prefix note. Any other type places nothing; the original <pedal> is
     * removed in all cases, also when no note is found.
     */
    void movePedal(Node tmp, Node direction, int offset) {
    	try {
	    	Node note = null;
	    	Node new_tag = null;
	    	String type = ((Element)tmp).getAttribute("type");
	    	if(type.equals("start")) {
	    		new_tag = MainProc.createCopy(tmp, doc, "pedal-start",ppw,i_part);
	    		note = getNoteForPrefix(direction);
	    	}else if(type.equals("stop")) {
	    		new_tag = MainProc.createCopy(tmp, doc, "pedal-stop",ppw,i_part);
	    		// getNoteForSuffix2 searches forward with the end exclusive, so a stop exactly at
	    		// a note boundary goes to the note that starts there.
	    		note = getNoteForSuffix2(direction);
	    	}else if(type.equals("change")) {
	    		new_tag = MainProc.createCopy(tmp, doc, "pedal-stop-start",ppw,i_part);
	    		note = getNoteForPrefix(direction);
	    	}
	    	if(note != null)note.appendChild(new_tag);
	    	tmp.getParentNode().removeChild(tmp);
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x006B,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
    }
    /**
     * Converts a <words> mark by the kind Table.getWordsContents returns for its text: kinds 1 and
     * 2 become a named element with _type-a and a replacement text on the prefix note, kinds 3 to
     * 5 become an empty element wrapped in a <jumpmark>, and any other kind becomes <word-full>
     * with the original text. The <words> itself is removed at the end unless something throws.
     */
    void moveWords(Node tmp, Node direction) {
    	try {
    		wordsTable content = Table.getWordsContents(tmp.getTextContent());
	    	Element new_tag = null;
	    	Node note = null;
	    	// The label lets break L1 leave the whole switch from inside the search loops, still
	    	// reaching the removal below.
	    	L1:
	    	switch(content.procType) {
			case 1:
				new_tag = doc.createElement(content.nodeNameOut);
				new_tag.setAttribute("_type-a", content.type_a);
				new_tag.setTextContent(content.valueName);
				MainProc.copyAttributes(tmp, new_tag,ppw,i_part);
				note = getNoteForPrefix(direction);
		    	// If no note is found the new element is dropped and the words are lost.
		    	if(note != null)note.appendChild(new_tag);
				break;
			// Kind 2 is handled exactly like kind 1.
			case 2:
				new_tag = doc.createElement(content.nodeNameOut);
				new_tag.setAttribute("_type-a", content.type_a);
				new_tag.setTextContent(content.valueName);
				MainProc.copyAttributes(tmp, new_tag,ppw,i_part);
				note = getNoteForPrefix(direction);
		    	if(note != null)note.appendChild(new_tag);
				break;
			case 3:
				new_tag = doc.createElement(content.nodeNameOut);
				MainProc.copyAttributes(tmp, new_tag,ppw,i_part);
				// Walks back over the direction's earlier siblings for a <note>; <chord> elements
				// are not counted.
				note = direction.getPreviousSibling();
				while(true) {
					if(note == null) {
						// Assumes direction, melody, hand, measure nesting: three parents up is
						// the measure.
						Node measure = direction.getParentNode().getParentNode().getParentNode();
						Node prev_measure = measure;
						// With no note before the direction, the jumpmark goes at the end of the
						// measure, but only when an earlier <measure> sibling exists; in the first
						// measure break L1 places nothing.
						do {
							prev_measure = prev_measure.getPreviousSibling();
							if(prev_measure == null) break L1;
						}while(!prev_measure.getNodeName().equals("measure"));
						Node jumpmark = doc.createElement("jumpmark");
						measure.appendChild(jumpmark);
						jumpmark.appendChild(new_tag);
						break;
					}else if(note.getNodeName().equals("note")) {
						// With a note before it, the jumpmark is appended at the end of the
						// direction's hand.
						Node hand = direction.getParentNode().getParentNode();
						Node jumpmark = doc.createElement("jumpmark");
						hand.appendChild(jumpmark);
						jumpmark.appendChild(new_tag);
						break;
					}
					note = note.getPreviousSibling();
				}
				
				break;
			// Same placement as kind 3.
			case 4:
				new_tag = doc.createElement(content.nodeNameOut);
				MainProc.copyAttributes(tmp, new_tag,ppw,i_part);
				note = direction.getPreviousSibling();
				while(true) {
					if(note == null) {
						Node measure = direction.getParentNode().getParentNode().getParentNode();
						Node prev_measure = measure;
						do {
							prev_measure = prev_measure.getPreviousSibling();
							if(prev_measure == null) break L1;
						}while(!prev_measure.getNodeName().equals("measure"));
						Node jumpmark = doc.createElement("jumpmark");
						measure.appendChild(jumpmark);
						jumpmark.appendChild(new_tag);
						break;
					}else if(note.getNodeName().equals("note")) {
						Node hand = direction.getParentNode().getParentNode();
						Node jumpmark = doc.createElement("jumpmark");
						hand.appendChild(jumpmark);
						jumpmark.appendChild(new_tag);
						break;
					}
					note = note.getPreviousSibling();
				}
				break;
			// Same placement as kinds 3 and 4.
			case 5:
				new_tag = doc.createElement(content.nodeNameOut);
				MainProc.copyAttributes(tmp, new_tag,ppw,i_part);
				note = direction.getPreviousSibling();
				while(true) {
					if(note == null) {
						Node measure = direction.getParentNode().getParentNode().getParentNode();
						Node prev_measure = measure;
						do {
							prev_measure = prev_measure.getPreviousSibling();
							if(prev_measure == null) break L1;
						}while(!prev_measure.getNodeName().equals("measure"));
						Node jumpmark = doc.createElement("jumpmark");
						measure.appendChild(jumpmark);
						jumpmark.appendChild(new_tag);
						break;
					}else if(note.getNodeName().equals("note")) {
						Node hand = direction.getParentNode().getParentNode();
						Node jumpmark = doc.createElement("jumpmark");
						hand.appendChild(jumpmark);
						jumpmark.appendChild(new_tag);
						break;
					}
					note = note.getPreviousSibling();
				}
				break;
			default: 
				// Text the table does not recognise is kept whole, with the words' attributes, on
				// the prefix note.
				new_tag = doc.createElement("word-full");
				new_tag.setTextContent(tmp.getTextContent());
				MainProc.copyAttributes(tmp, new_tag,ppw,i_part);
				note = getNoteForPrefix(direction);
		    	if(note != null)note.appendChild(new_tag);	
	    	}
	    	tmp.getParentNode().removeChild(tmp);
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x006C,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
    }
    /**
     * Places a segno or coda as a copy inside a new <jumpmark> in every hand: of this measure when
     * no <note> precedes the direction among its siblings, otherwise of the next measure. Each
     * copy keeps the name and attributes only, and the jumpmark goes before the hand's first child
     * whose name does not start with "#" and is not barline, so a leading barline stays in front.
     */
    void moveToJumpmark(Node tmp, Node direction) {
    	try {
	    	Element new_tag = null;
	    	Node note = null;
	    	
	    	note = direction.getPreviousSibling();
	    	while(true) {
	    		if(note == null) {
					Node measure = direction.getParentNode().getParentNode().getParentNode();
					NodeList hands = ((Element)measure).getElementsByTagName("hand");
					for(int i = 0; i < hands.getLength(); i++) {
						new_tag = doc.createElement(tmp.getNodeName());
						MainProc.copyAttributes(tmp, new_tag,ppw,i_part);
						NodeList hand_child = hands.item(i).getChildNodes();
						Node jumpmark = doc.createElement("jumpmark");
						int ii = 0;
						// A hand with no such child runs off the end of its child list; item
						// returns null and the call on it throws, ending this mark.
						while(true) {
							String hand_child_name = hand_child.item(ii).getNodeName();
							if(!hand_child_name.substring(0, 1).equals("#") &&
								!hand_child_name.equals("barline")) {
								hands.item(i).insertBefore(jumpmark ,hand_child.item(ii));
								break;
							}else {
								ii++;
								continue;
							}
						}
						jumpmark.appendChild(new_tag);
					}
					break;
				}else if(note.getNodeName().equals("note")) {
					Node measure = direction.getParentNode().getParentNode().getParentNode();
					Node next_measure = measure;
					do {
						next_measure = next_measure.getNextSibling();
						// With no following measure, or no hands in it, the method returns before
						// the original is removed; it then goes away with its <direction>.
						if(next_measure == null) return;
					}while(!next_measure.getNodeName().equals("measure"));
					NodeList hands = ((Element)next_measure).getElementsByTagName("hand");
					if(hands.getLength() == 0) return;
					for(int i = 0; i < hands.getLength(); i++) {
						new_tag = doc.createElement(tmp.getNodeName());
						MainProc.copyAttributes(tmp, new_tag,ppw,i_part);
						NodeList hand_child = hands.item(i).getChildNodes();
						Node jumpmark = doc.createElement("jumpmark");
						int ii = 0;
						while(true) {
							String hand_child_name = hand_child.item(ii).getNodeName();
							if(!hand_child_name.substring(0, 1).equals("#") &&
								!hand_child_name.equals("barline")) {
								hands.item(i).insertBefore(jumpmark ,hand_child.item(ii));
								break;
							}else {
								ii++;
								continue;
							}
						}
						jumpmark.appendChild(new_tag);
					}
					break;
				}
				note = note.getPreviousSibling();
	    	}
	    	tmp.getParentNode().removeChild(tmp);
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x006D,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
    }
    /**
     * For each descendant of node named name, moves it to a note near node: an <octave-shift> of
     * type start goes to the front of the nearest note, or of the last child of the nearest
     * <chord>, among node's parent and that parent's earlier siblings; every other element goes to
     * the front of the nearest <note> among the parent and its later siblings. Nothing moves when
     * no such note is found.
     */
    void moveNode(Node node, String name) {
    	try {
	    	NodeList list = ((Element)node).getElementsByTagName(name);
	        if(list.getLength() > 0){
		        for(int i = 0; i < list.getLength(); i++){
		        	int pre_fol = 1;
	        		Node tmpNode = list.item(i);
		        	
		        	if(tmpNode.getNodeName().equals("octave-shift")){
		            	if(((Element)tmpNode).getAttribute("type").equals("start")){
		            		pre_fol = 0;
		            	}else{
		            		pre_fol = 1;
		            	}
		            }
		        	
		        	Node tmpParent = node.getParentNode();
		        	if(pre_fol==0){
		        		while(tmpParent != null){
				        	if(tmpParent.getNodeName().equals("note")){
				        		tmpParent.insertBefore(tmpNode,tmpParent.getFirstChild());
				        		break; 
			        		}
				            if(tmpParent.getNodeName().equals("chord")){
				            	tmpParent.getLastChild().insertBefore(tmpNode,tmpParent.getLastChild().getFirstChild());
				            	break;
				            }
				        	tmpParent = tmpParent.getPreviousSibling();
				        }
		        	}else{
		        		while(tmpParent != null){
				        	if(tmpParent.getNodeName().equals("note")){
				        		tmpParent.insertBefore(tmpNode,tmpParent.getFirstChild());
					        	break;
				        	}	
				            if(tmpParent.getNodeName().equals("note")){
				            	tmpParent.getFirstChild().insertBefore(tmpNode,tmpParent.getFirstChild().getFirstChild());
				            }
				            	tmpParent = tmpParent.getNextSibling();
				        }  
		        	}
		        	
		        }
		    }
    	}catch(Exception e)
	 	{
    		ErrorMessage.putMessage("W00001",0x006E,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	 	}
    }
    /**
     * Adds a <staves> summary under each score-part whose id matches a part: a <num> with the
     * highest <staves> value in the part, 1 when there is none, and one <sub-part> per staff. Two
     * staves give right-hand "r" with chord-order top and left-hand "l" with bottom; any other
     * count n gives sub-parts named 1 to n, all bottom.
     */
    void staves() {
    	NodeList score_partList = doc.getElementsByTagName("score-part");
		NodeList partList = doc.getElementsByTagName("part");
    	for(int i = 0; i < partList.getLength(); i++) {
    		// The try sits inside the part loop, so a failing part is reported and the next part
    		// is still handled.
    		try {
				NodeList stavesList = ((Element)partList.item(i)).getElementsByTagName("staves");
		        int staves_num = 1;
		        int num=1;
		        if(stavesList.getLength() > 0) {
		        	// Starting from the first value, the loop keeps the largest, e.g. values 1, 2,
		        	// 2 give 2; a non-numeric value throws for this part.
		        	staves_num = Integer.parseInt(stavesList.item(0).getTextContent());
		        	for(int j = 0; j < stavesList.getLength(); j++) {
		        		num=	Integer.parseInt(stavesList.item(j).getTextContent());
		        		if(num > staves_num) staves_num = num;
		        	}
		        }		        
		        
		        // Every score-part with the matching id gets its own <staves>, and a part with no
		        // matching score-part gets none.
		        for(int j = 0; j < score_partList.getLength(); j++) {
		        	if(((Element)score_partList.item(j)).getAttribute("id").
		        			equals(((Element)partList.item(i)).getAttribute("id"))) {
			        	Element newStaves = doc.createElement("staves");
			        	Element newNum = doc.createElement("num");
			        	newNum.setTextContent(Integer.toString(staves_num));
			        	newStaves.appendChild(newNum);
			        	if(staves_num == 2) {
			        		Element sub_part = doc.createElement("sub-part");
				        	Element sub_part_name = doc.createElement("sub-part-name");
				        	Element sub_part_abbreviation = doc.createElement("sub-part-abbreviation");
				        	Element chord_order = doc.createElement("chord-order");
				        	sub_part_name.setTextContent("right-hand");
				        	sub_part_abbreviation.setTextContent("r");
				        	chord_order.setTextContent("top");
				        	sub_part.appendChild(sub_part_name);
				        	sub_part.appendChild(sub_part_abbreviation);
				        	sub_part.appendChild(chord_order);
				        	newStaves.appendChild(sub_part);
				        	
				        	sub_part = doc.createElement("sub-part");
				        	sub_part_name = doc.createElement("sub-part-name");
				        	sub_part_abbreviation = doc.createElement("sub-part-abbreviation");
				        	chord_order = doc.createElement("chord-order");
				        	sub_part_name.setTextContent("left-hand");
				        	sub_part_abbreviation.setTextContent("l");
				        	chord_order.setTextContent("bottom");
				        	sub_part.appendChild(sub_part_name);
				        	sub_part.appendChild(sub_part_abbreviation);
				        	sub_part.appendChild(chord_order);
				        	newStaves.appendChild(sub_part);
			        	}else{
			        		for(int k = 1; k <= staves_num; k++) {
					        	Element sub_part = doc.createElement("sub-part");
					        	Element sub_part_name = doc.createElement("sub-part-name");
					        	Element sub_part_abbreviation = doc.createElement("sub-part-abbreviation");
					        	Element chord_order = doc.createElement("chord-order");
					        	sub_part_name.setTextContent(Integer.toString(k));
					        	sub_part_abbreviation.setTextContent(Integer.toString(k));
					        	chord_order.setTextContent("bottom");
					        	sub_part.appendChild(sub_part_name);
					        	sub_part.appendChild(sub_part_abbreviation);
					        	sub_part.appendChild(chord_order);
					        	newStaves.appendChild(sub_part);
			        		}
			        	}
			        	score_partList.item(j).appendChild(newStaves);
			        }
				}
    		}catch (Exception e){
    			// Reports with the W00002 key and no part or measure, and sets ExecCode to 2
    			// rather than 1.
    			ErrorMessage.putMessage("W00002",0x0000);
    			SystemCode.ExecCode=2;
    			
    		}
        }
    }
    
    /**
     * Wraps chords written as a note followed by notes carrying <chord> into one <chord-n>: the
     * first marked note and the element before it start a new chord-n, and further marked notes
     * are appended to the chord-n made last. Notes A, B with chord and C with chord become
     * chord-n(A, B, C).
     */
    void chord() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        for(ii = 0; ii<num_measures; ii++) {
		        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        
			        NodeList chordList = ((Element)measures.item(ii)).getElementsByTagName("chord");
			        Element new_chord = null;
			        for(i = 0; i < chordList.getLength(); i++) {
			        	Node note1 = chordList.item(i).getParentNode();
			        	// Text and comment siblings are skipped; the first element before the
			        	// marked note decides whether a new chord-n is started.
			        	Node note0 = note1.getPreviousSibling();
			        	while(note0.getNodeName().equals("#text") || note0.getNodeName().equals("#comment"))
			        		note0 = note0.getPreviousSibling();
			        	if(note0.getNodeName().equals("note")) {
			        		new_chord = doc.createElement("chord-n");
			                note0.getParentNode().insertBefore(new_chord, note0);
			        		new_chord.appendChild(note0);
			        		new_chord.appendChild(note1);
			        	} else {
			        		// Here the preceding element is the chord-n just built, which this
			        		// note joins.
			        		new_chord.appendChild(note1);
			        	}
			        }
		        }
	        }
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x006F,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
    }
    /**
     * Groups two-note tremolos and marks single-note ones. A start tremolo's note, or its whole
     * chord, is wrapped in a new <tremolo-group>, each note in it gets a <tremolo-double> holding
     * the tremolo text in _type-s, and the note of the next tremolo, when that is a stop, joins
     * the same group. A single tremolo becomes <tremolo-single> on its note, or on the last note
     * of its chord. Afterwards all <tremolo> elements are removed, along with any <ornaments> and
     * <notations> left empty.
     */
    void tremolo() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i; int j;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        for(ii = 0; ii < num_measures; ii++) {
		        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        
			        NodeList tremoloList = ((Element)measures.item(ii)).getElementsByTagName("tremolo");
			        for(i = 0; i < tremoloList.getLength(); i++) {
			        	String type = ((Element)tremoloList.item(i)).getAttribute("type");
			        	if(type.equals("start")) {
			        		// Three parents up: the tremolo is taken to sit in ornaments inside
			        		// notations inside the note.
			        		Node note = tremoloList.item(i).getParentNode().getParentNode().getParentNode();
			        		Element tremolo_group = doc.createElement("tremolo-group");
			        		NodeList time_modifications = ((Element)note).getElementsByTagName("time-modification");
			        		// Dropping the <time-modification> here keeps time_modification(),
			        		// which runs later, from adding tuplet markers to tremolo notes.
			        		if(time_modifications.getLength() > 0)
			        			note.removeChild(time_modifications.item(0));
			        		Node note_p = note.getParentNode();
			        		if(note_p.getNodeName().equals("chord")) {
			        			note_p.getParentNode().insertBefore(tremolo_group, note_p);
			        			tremolo_group.appendChild(note_p);
			        			NodeList chord_notes = ((Element)note_p).getElementsByTagName("note");
			        			for(int jj = 0; jj < chord_notes.getLength(); jj++) {
			        				Element tremolo_double = doc.createElement("tremolo-double");
			        				tremolo_double.setAttribute("_type-s", tremoloList.item(i).getTextContent());
			        				chord_notes.item(jj).appendChild(tremolo_double);
			        			}
			        		}else {
			        			note.getParentNode().insertBefore(tremolo_group, note);
			        			tremolo_group.appendChild(note);
			        			Element tremolo_double = doc.createElement("tremolo-double");
			        			tremolo_double.setAttribute("_type-s", tremoloList.item(i).getTextContent());
			        			note.appendChild(tremolo_double);
			        		}
			        		// The next tremolo in the measure is taken as this start's partner; a
			        		// start that is the last tremolo of its measure makes item(i) null and
			        		// ends the pass.
			        		i++;
			        		type = ((Element)tremoloList.item(i)).getAttribute("type");
			        		if(type.equals("stop")) {
			        			note = tremoloList.item(i).getParentNode().getParentNode().getParentNode();
			        			time_modifications = ((Element)note).getElementsByTagName("time-modification");
				        		if(time_modifications.getLength() > 0)
				        			note.removeChild(time_modifications.item(0));
				        		note_p = note.getParentNode();
				        		// A stop note in a chord brings its whole chord into the group,
				        		// like the start.
				        		if(note_p.getNodeName().equals("chord"))
				        			tremolo_group.appendChild(note_p);
				        		else tremolo_group.appendChild(note);
			        		}
			        	}else if(type.equals("single")) {
			        		Element tremolo_single = doc.createElement("tremolo-single");
		        			tremolo_single.setAttribute("_type-s", tremoloList.item(i).getTextContent());
		        			NamedNodeMap attrs = tremoloList.item(i).getAttributes();
		        			// The tremolo's attributes, type included, are copied onto
		        			// tremolo-single; the append repeats for each attribute, but appending
		        			// the same element again only moves it, so it ends up once on the
		        			// target.
		        			for(j = 0; j < attrs.getLength(); j++) {
		        				tremolo_single.setAttribute(attrs.item(j).getNodeName(),attrs.item(j).getNodeValue());
			        			Node note = tremoloList.item(i).getParentNode().getParentNode().getParentNode();
			        			if(note.getParentNode().getNodeName().equals("chord")) {
			        				NodeList chord_notes = ((Element)note.getParentNode()).getElementsByTagName("note");
			        				chord_notes.item(chord_notes.getLength() - 1).appendChild(tremolo_single);
			        			}else
			        				note.appendChild(tremolo_single);
		        			}
			        	}
			        }
			        // The live list empties as each tremolo is removed; parents are tested with
			        // checkEmpty so only containers left with no element children are dropped.
			        while(tremoloList.getLength() > 0){
			        	Node tremolo_p = tremoloList.item(0).getParentNode();
			        	tremolo_p.removeChild(tremoloList.item(0));
			        	if(checkEmpty(tremolo_p)) {
			        		Node tremolo_pp = tremolo_p.getParentNode();
			        		tremolo_pp.removeChild(tremolo_p);
			        		if(checkEmpty(tremolo_pp)) {
			        			tremolo_pp.getParentNode().removeChild(tremolo_pp);
			        		}
			        	}
			        }
		        }		
	        }
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x0070,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
        
    }
    /**
     * True when node has no children other than text and comment nodes, and also when it has no
     * children at all.
     */
    boolean checkEmpty(Node node) {
    	boolean result = true;
    	try {
    		NodeList list = node.getChildNodes();
    		for(int i = 0; i < list.getLength(); i++) {
    			if(list.item(i).getNodeName().equals("#text") || list.item(i).getNodeName().equals("#comment"))
    				continue;
    			else {
    				result = false;
    				break;
    			}
    		}
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x0071,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
    	return result;
    }

    /**
     * Moves each <slur> out of its <notations> to sit just before that <notations> in the same
     * note, and removes slurs of type continue; a <notations> left empty is kept.
     */
    void moveSlur() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        for(ii = 0; ii<num_measures; ii++) {
		        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        	
			        NodeList slurs = ((Element)measures.item(ii)).getElementsByTagName("slur");
			        int num_slurs = slurs.getLength();
			        // Buffered because moved slurs stay in the measure and would reappear in the
			        // live list at new positions.
			        Node[] slurs_buff = new Node[num_slurs];
			        for(i=0; i<num_slurs; i++)
			        	slurs_buff[i] = slurs.item(i);
			        for(i=0; i<num_slurs; i++) {
			        	Node slur = slurs_buff[i];
				        String type = ((Element)slur).getAttribute("type");
				        Node notations = slur.getParentNode();
				        if(type.equals("continue")) {
				        	notations.removeChild(slur);
				        }else {
					        notations.getParentNode().insertBefore(slur,notations);
					        
				        }
			        }
				}
	        }
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x0072,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
    }
    /**
     * Shifts the scope names of slur starts, ends and end prefixes one step down: _type-s "hand"
     * becomes "voice" and "measure" becomes "hand". Each element is visited once and the two tests
     * are exclusive, so a "measure" value ends as "hand", not "voice".
     */
    void changeSlurType() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        
		        for(ii = 0; ii < num_measures; ii++) {
		        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        	
		            NodeList node_list = ((Element)measures.item(ii)).getElementsByTagName("slur-start");
		            int num_node_list = node_list.getLength();
		            for(i = 0; i < num_node_list; i++) {
		            	String type_s = ((Element)node_list.item(i)).getAttribute("_type-s");
		            	if(type_s.equals("hand")) {
		            		((Element)node_list.item(i)).setAttribute("_type-s", "voice");
		            	}else if(type_s.equals("measure")) {
		            		((Element)node_list.item(i)).setAttribute("_type-s", "hand");
		            	}
		            }
		            
		            node_list = ((Element)measures.item(ii)).getElementsByTagName("slur-end");
		            num_node_list = node_list.getLength();
		            for(i = 0; i < num_node_list; i++) {
		            	String type_s = ((Element)node_list.item(i)).getAttribute("_type-s");
		            	if(type_s.equals("hand")) {
		            		((Element)node_list.item(i)).setAttribute("_type-s", "voice");
		            	}else if(type_s.equals("measure")) {
		            		((Element)node_list.item(i)).setAttribute("_type-s", "hand");
		            	}
		            }
		            
		            node_list = ((Element)measures.item(ii)).getElementsByTagName("slur-end-prefix");
		            num_node_list = node_list.getLength();
		            for(i = 0; i < num_node_list; i++) {
		            	String type_s = ((Element)node_list.item(i)).getAttribute("_type-s");
		            	if(type_s.equals("hand")) {
		            		((Element)node_list.item(i)).setAttribute("_type-s", "voice");
		            	}else if(type_s.equals("measure")) {
		            		((Element)node_list.item(i)).setAttribute("_type-s", "hand");
		            	}
		            }
		        }
	        }
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x0073,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
		}
    }
    
    /**
     * Converts tuplet data into <time-modification-n> markers per melody. Active tuplet levels are
     * kept per note in tuplet_buff, indexed by tuplet number: a start stores a value and emits a
     * start marker, a stop emits a stop marker and clears its level, and notes in between get
     * continue markers for each level still active. Start and stop notes of nested levels also get
     * continue markers for the active levels below them.
     */
    void time_modification() {
    	
    	i_part = "";
   	 	i_measure = "";
 
   		// Tuplet numbers must be below this to be tracked.
   		final int OVERLAP_TUPLET=10;	// overlap of tuplet     
    	
		try {
	        int ii, i, j, k;
	        NodeList parts = doc.getElementsByTagName("part");
	        
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
	        	NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
	        	int num_measures = measures.getLength();
	        	for(ii = 0; ii < num_measures; ii++) {
	        		i_measure = ((Element)measures.item(ii)).getAttribute("number");
	        		
	        		NodeList melodies = ((Element)measures.item(ii)).getElementsByTagName("melody");
			        for(k = 0; k < melodies.getLength(); k++) {
			        	NodeList notes = ((Element)melodies.item(k)).getElementsByTagName("note");
			        	// One row per note, so the active state can be read for any note of the
			        	// melody.
			        	int[][] tuplet_buff = new int[notes.getLength()][OVERLAP_TUPLET];
					
			        	boolean [] tuplet_flag = new boolean [OVERLAP_TUPLET];
			        	
			        	for(j=0; j<notes.getLength(); j++){    	
			        		for (i=0; i<OVERLAP_TUPLET; i++) {
			        			tuplet_flag[i] = false;
			        			tuplet_buff[j][i] = 0;
			        		}
			        	}   		
			        	for(j = 0; j < notes.getLength(); j++){    		
			        		// Each row starts as a copy of the one before, so a level set at a
			        		// start stays active on later notes until a stop clears it.
			        		if (j != 0) for (i=0; i<OVERLAP_TUPLET; i++) tuplet_buff[j][i]=tuplet_buff[j-1][i];
			        		NodeList grace = ((Element)notes.item(j)).getElementsByTagName("grace");
			        		// Grace notes are skipped and only carry the previous row forward.
			        		if(grace.getLength() <= 0){
			        			NodeList time_mods = ((Element)notes.item(j)).getElementsByTagName("time-modification");
			        			
			        			// if this note is tuplet note, time_mods.getLength()>=1
			        			if(time_mods.getLength() >= 1){
			        				NodeList actual_notes = ((Element)time_mods.item(0)).getElementsByTagName("actual-notes");
			        				NodeList normal_notes = ((Element)time_mods.item(0)).getElementsByTagName("normal-notes");
			        				
			        				if(actual_notes.getLength() >= 1 && normal_notes.getLength() >= 1){						     	
			        					// The values are read from the first child node of each
			        					// element; an empty <actual-notes> or <normal-notes>
			        					// throws and ends the pass.
			        					String actual = actual_notes.item(0).getFirstChild().getNodeValue();
			        					String normal = normal_notes.item(0).getFirstChild().getNodeValue();
			        					
			        					int i_actual = Integer.parseInt(actual);
			        					int i_normal = Integer.parseInt(normal);
			        					
			        					NodeList tuplets = ((Element)notes.item(j)).getElementsByTagName("tuplet");
			        					if(tuplets.getLength() > 0){	// make start_tuplet or stop_tuplet
			        						for(i=0; i<tuplets.getLength(); i++){
			        							int aa = 0;
			        							String tuplet_number_s = ((Element)tuplets.item(i)).getAttribute("number");
			        							if(tuplet_number_s.equals("")) tuplet_number_s = "1";
			        							// A missing number is taken as 1. A number that is not
			        							// numeric throws and the pass stops at this measure.
			        							// Levels of 10 and above are ignored.
			        							int tuplet_number = Integer.parseInt(tuplet_number_s);
			        							if (tuplet_number <OVERLAP_TUPLET) {
			        								String tuplet_mode = ((Element)tuplets.item(i)).getAttribute("type");
			        								if(tuplet_mode.equals("start")){	  				   					   	
			        									// Level 1 stores the actual-notes count as it is,
			        									// e.g. a triplet stores 3.
			        									if (tuplet_number == 1) {	
			        										tuplet_buff[j][tuplet_number] = i_actual;
			        										aa=i_actual;
			        									}else{
			        										// A nested level divides by every active outer
			        										// level: with a triplet active at level 1 and
			        										// actual-notes 9 on a level-2 start, 9 / 3 stores 3.
			        										// Integer division drops any remainder.
			        										aa=i_actual;
			        										for(int kk=1;kk<tuplet_number; kk++) 
			        											if (tuplet_buff[j][kk]!=0) aa = aa/tuplet_buff[j][kk];
			        										tuplet_buff[j][tuplet_number] = aa;
			        									}
			        									Node time_modification = doc.createElement("time-modification-n");
			        									((Element)time_modification).setAttribute("_type-s", "start");
			        									((Element)time_modification).setAttribute("_number", tuplet_number_s);
			        									Text value = doc.createTextNode(String.valueOf(aa));
			        									time_modification.appendChild(value);
			        									// In a chord the start marker goes on the chord's
			        									// first note, whichever note carries the tuplet.
			        									if(notes.item(j).getParentNode().getNodeName().equals("chord")){
			        										NodeList chord_notes = ((Element)notes.item(j).getParentNode()).getElementsByTagName("note");
			        										// This continue only skips to the next <tuplet> of
			        										// the same note.
			        										if(chord_notes.getLength() < 1) continue;
			        										chord_notes.item(0).appendChild(time_modification);
			        									}else{
			        										notes.item(j).appendChild(time_modification);
			        									}
			        									// Outer levels still active get continue markers on
			        									// the same note.
			        									for (int kk=0; kk<tuplet_number; kk++) {
			        										if (tuplet_buff[j][kk]!=0) {
			        											time_modification = doc.createElement("time-modification-n");
			        											((Element)time_modification).setAttribute("_type-s", "continue");
			        											((Element)time_modification).setAttribute("_number", String.valueOf(kk));
			        											value = doc.createTextNode(String.valueOf(tuplet_buff[j][kk]));
			        											time_modification.appendChild(value);
			        											if(notes.item(j).getParentNode().getNodeName().equals("chord")){
			        												NodeList chord_notes = ((Element)notes.item(j).getParentNode()).getElementsByTagName("note");
			        												if(chord_notes.getLength() < 1) continue;
			        												NodeList note_time_modif = ((Element)chord_notes.item(0)).getElementsByTagName("time-modification-n");
			        												if(note_time_modif.getLength() > 0){
			        													// In a chord, a continue marker goes on the first
			        													// note only when it has no time-modification-n yet
			        													// or when the current note is that first note, so
			        													// other notes of the chord add no duplicates.
			        													if(notes.item(j).isSameNode(chord_notes.item(0)))
			        														chord_notes.item(0).appendChild(time_modification);
			        												}else chord_notes.item(0).appendChild(time_modification);		
			        											}else{
			        												notes.item(j).appendChild(time_modification);
			        											}
			        										}
			        									}
			        									
			        								}else if(tuplet_mode.equals("stop")){	
			        									// The value stored at the start is used for the stop
			        									// marker, then the level is cleared for this and
			        									// following notes.
			        									aa = tuplet_buff[j][tuplet_number];
			        									tuplet_buff[j][tuplet_number] = 0;
			        									
			        									Node time_modification = doc.createElement("time-modification-n");
			        									((Element)time_modification).setAttribute("_type-s", "stop");
			        									((Element)time_modification).setAttribute("_number", tuplet_number_s);
			        									Text value = doc.createTextNode(String.valueOf(aa));
			        									time_modification.appendChild(value);
			        									if(notes.item(j).getParentNode().getNodeName().equals("chord")){
			        										NodeList chord_notes = ((Element)notes.item(j).getParentNode()).getElementsByTagName("note");
			        										if(chord_notes.getLength() < 1) continue;
			        										// In a chord the stop marker goes on the chord's
			        										// last note.
			        										chord_notes.item(chord_notes.getLength() - 1).appendChild(time_modification);
			        									}else{
			        										notes.item(j).appendChild(time_modification);
			        									}
			        									for (int kk=0; kk<tuplet_number; kk++) {
			        										if (tuplet_buff[j][kk]!=0) {
			        											time_modification = doc.createElement("time-modification-n");
			        											((Element)time_modification).setAttribute("_type-s", "continue");
			        											((Element)time_modification).setAttribute("_number", String.valueOf(kk));
			        											value = doc.createTextNode(String.valueOf(tuplet_buff[j][kk]));
			        											time_modification.appendChild(value);
			        											if(notes.item(j).getParentNode().getNodeName().equals("chord")){
			        												NodeList chord_notes = ((Element)notes.item(j).getParentNode()).getElementsByTagName("note");
			        												if(chord_notes.getLength() < 1) continue;
			        												NodeList note_time_modif = ((Element)chord_notes.item(0)).getElementsByTagName("time-modification-n");
			        												if(note_time_modif.getLength() > 0){
			        													if(notes.item(j).isSameNode(chord_notes.item(0)))
			        														chord_notes.item(0).appendChild(time_modification);
			        												}else chord_notes.item(0).appendChild(time_modification);		
			        											}else{
			        												notes.item(j).appendChild(time_modification);
			        											}
			        										}
			        									}
			        								}
			        							}
			        						}
			        					}else{	// for continue 
			        						// A note without <tuplet> gets one continue marker for
			        						// each level still active, in level order.
			        						for(int kk=0;kk<OVERLAP_TUPLET;kk++){  
			        							if(tuplet_buff[j][kk]!=0) { 
			        								Node time_modification = doc.createElement("time-modification-n");
			        								((Element)time_modification).setAttribute("_type-s", "continue");
			        								((Element)time_modification).setAttribute("_number", String.valueOf(kk));
			        								Text value = doc.createTextNode(String.valueOf(tuplet_buff[j][kk]));
			        								time_modification.appendChild(value);
			        								if(notes.item(j).getParentNode().getNodeName().equals("chord")){
			        									boolean time_type_mod = false;
			        									NodeList chord_times = ((Element)notes.item(j).getParentNode()).getElementsByTagName("time-modification-n");
			        									for(int jjj = 0; jjj < chord_times.getLength(); jjj++){
			        										String time_type = ((Element)chord_times.item(jjj)).getAttribute("_type-s");
			        										if(time_type.equals("start") == true || time_type.equals("stop") == true) time_type_mod = true;
			        									}
			        									// A chord that already carries a start or stop
			        									// marker gets no continue markers from its other
			        									// notes.
			        									if(time_type_mod == false){
			        										NodeList chord_notes = ((Element)notes.item(j).getParentNode()).getElementsByTagName("note");
			        										if(chord_notes.getLength() < 1) continue;
			        										NodeList note_time_modif = ((Element)chord_notes.item(0)).getElementsByTagName("time-modification-n");
			        										if(note_time_modif.getLength() > 0){
			        											if(notes.item(j).isSameNode(chord_notes.item(0)))
			        												chord_notes.item(0).appendChild(time_modification);
			        										}else chord_notes.item(0).appendChild(time_modification);		
			        									}
			        								}else{
			        									notes.item(j).appendChild(time_modification);
			        								}
			        							}  
			        						} 
			        					} 									 	  						     	
			        				}
			        			}	// time_mods.getLength() >0
			        		}	// grace.getLength() <= 0
			        	}	// j < notes.getLength()
			        }	// k < melodies.getLength()
	        	}
	        }
    	} catch(Exception e)	{
    		ErrorMessage.putMessage("W00001",0x0074,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    	}	  
    }
   
    /**
     * Returns the next <note> sibling after c_node, passing over other nodes including <chord>
     * elements, or null when none follows.
     */
    Node fined_next_note(Node c_note)	// find next note in measure
    {
    	try	{
    		Node n_note = c_note.getNextSibling();
    		while (n_note != null) {		
      	if( n_note.getNodeName().equals("note") ) break; 
      	n_note = n_note.getNextSibling();
   	  }
      return n_note;
    	} catch(Exception e) {
    		ErrorMessage.putMessage("W00001",0x0075,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
      	return null;
    	}	 	
    }
    /**
     * Classifies the tuplet state of tm's parent by its first <tuplet> descendant: 0 when there is
     * none, 1 when its type is start, 2 for any other type, stop or missing.
     */
    int findTuplet(Node tm) {
    	try {
			Node tm_p = tm.getParentNode();
	    	NodeList tuplet_list = ((Element)tm_p).getElementsByTagName("tuplet");
	    	int rc;
	    	if( tuplet_list.getLength()==0 ){
	    		rc = 0;
	    		String n = "0";
	            } else {
	        String type = ((Element)tuplet_list.item(0)).getAttribute("type");
	        String number = ((Element)tuplet_list.item(0)).getAttribute("number");
	        if(type.equals("start")) rc=1;
	        else rc=2;
	    	}
	    	return rc;
    	}catch(Exception e)
		{
    		ErrorMessage.putMessage("W00001",0x0076,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return 0;
		} 
    }
    /**
     * Builds a <time-modification> for the parent of c_node: with no <tuplet> under the parent it
     * is a continue numbered num, otherwise type and number come from the first <tuplet>. Its text
     * is c_node's actual-notes, and it is appended only when c_node has <actual-notes>. The
     * returned number is num, or the tuplet's number attribute, which is "" when absent.
     */
    String make_time_mod(Node c_node, String num) {
    	try{
        Node p_node = c_node.getParentNode();
        Element new_tag = doc.createElement("time-modification");  
        NodeList tuplet_list = ((Element)p_node).getElementsByTagName("tuplet");
        String number = num;
        if( tuplet_list.getLength()==0 ){  // no tuplet: continue
          new_tag.setAttribute("_type-s", "continue");
          new_tag.setAttribute("_number", number);
        } else { // tuplet start or stop
          String type = ((Element)tuplet_list.item(0)).getAttribute("type");
          number = ((Element)tuplet_list.item(0)).getAttribute("number");
          new_tag.setAttribute("_type-s", type);
          new_tag.setAttribute("_number", number);
        }
        NodeList a_note_list = ((Element)c_node).getElementsByTagName("actual-notes");
        if ( a_note_list .getLength()>0 ) {
          String a =a_note_list.item(0).getTextContent();
          new_tag.setTextContent(a);  
          p_node.appendChild(new_tag); 
        }
        return number;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0077,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return "";
   		} 
    }
    /**
     * Converts each <pedal> of a measure into a renamed copy on a note near its <direction>: start
     * and change go on the next plain note after it, stop on the previous plain note, using
     * findNextNote and findPrevNote. The original pedal is then removed.
     */
    void pedal() {
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int ii; int i;
	        
	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        int num_measures = measures.getLength();
		        for(ii = 0; ii<num_measures; ii++) {
		        	i_measure = ((Element)measures.item(ii)).getAttribute("number");
		        
			        NodeList pedal_list = ((Element)measures.item(ii)).getElementsByTagName("pedal");
			        int num_pedal_list = pedal_list.getLength();
			        Node[] pedal_list_buff = new Node[num_pedal_list];
			        for(i = 0; i < num_pedal_list; i++)
			            pedal_list_buff[i] = pedal_list.item(i);
			            Node note = null;
			            Node new_tag = null;
			        for(i = 0; i < num_pedal_list; i++) {
			        	// Two parents up from the pedal, the <direction> when the pedal sits in a
			        	// <direction-type>.
			        	Node pp = pedal_list_buff[i].getParentNode().getParentNode();
			            String type = ((Element)pedal_list_buff[i]).getAttribute("type");
			            if(type.equals("start")) {
			            	new_tag = MainProc.createCopy(pedal_list_buff[i], doc, "pedal-start",ppw,i_part);
			            	note = findNextNote(pp);
			           	}else if(type.equals("stop")) {
			           		new_tag = MainProc.createCopy(pedal_list_buff[i], doc, "pedal-stop",ppw,i_part);
			           		note = findPrevNote(pp);
			           	}else if(type.equals("change")) {
			           		new_tag = MainProc.createCopy(pedal_list_buff[i], doc, "pedal-stop-start",ppw,i_part);
			           		note = findNextNote(pp);
			           	}
			            // If no note is found the call on null throws and ends the pass for the
			            // remaining measures.
			            note.appendChild(new_tag);
			            pedal_list_buff[i].getParentNode().removeChild(pedal_list_buff[i]);
			        }
		        }	        	
	        }
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0078,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
   		}
   }  

    /**
     * Walks back over siblings to the nearest <note> with no <chord> descendant, so notes marked
     * as chord members are passed over; null when there is none.
     */
    Node findPrevNote(Node note) {
    	try {
			Node prev_note = note.getPreviousSibling();
	        while( prev_note!=null ) {
	        	if( prev_note.getNodeName().equals("note") ){
	            NodeList chord_list = ((Element)prev_note).getElementsByTagName("chord");
	            if(chord_list.getLength() == 0) break;   
	        	}    
	        	prev_note = prev_note.getPreviousSibling();
	        }
	        return prev_note;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0079,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}
    }
    /**
     * Returns the nearest earlier <note> sibling, or the first note of a <chord> element met
     * before any note; null when neither exists or the chord has no notes.
     */
    Node findPrevNote2(Node note) {
    	try {
			Node prev_note = note.getPreviousSibling();
	        while(prev_note != null && !prev_note.getNodeName().equals("note")) {
	        	if(prev_note.getNodeName().equals("chord")){
	        		NodeList note_list = ((Element)prev_note).getElementsByTagName("note");
	        		prev_note = note_list.item(0);
	        		break;
	        	}
	        	prev_note = prev_note.getPreviousSibling();
	        }
	        return prev_note;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x007A,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}
    }	    
    /**
     * Picks the note nearest in time before the node's position. It scans the melody from its end
     * for the last note or chord ending at or before the position, then compares it with the entry
     * right after it and keeps whichever end is closer: at position 500, an entry ending at 480
     * (20 away) loses to a following one ending at 510 (10 away). If nothing ends by the position,
     * the last entry starting at or before it is used.
     */
    Node findPrevNote2x(Node note) {
    	try {
    		int d_end, d_start;
    		d_start = d_end = 0;
        int position = findPosition(note);
        Node melody = note.getParentNode();
        Node tmp0 = melody.getLastChild();
        Node tmp1;
        while(tmp0 != null) {
        	if(tmp0.getNodeName().equals("chord")) {
        		d_end = Integer.parseInt(((Element)tmp0).getAttribute("_d-end"));
        		if(d_end <= position) {
        			tmp0 = tmp0.getFirstChild();
        			break;
        		}
        	}else if(tmp0.getNodeName().equals("note")) {
        		d_end = Integer.parseInt(((Element)tmp0).getAttribute("_d-end"));
       			if(d_end <= position) break;
			}
        	tmp0 = tmp0.getPreviousSibling();
        }
        if(tmp0 != null) {
        	tmp1 = tmp0.getParentNode();
        	if(!tmp1.getNodeName().equals("chord")) tmp1 = tmp0;
        	tmp1 = tmp1.getNextSibling();
        	while(tmp1 != null) {
        		if(tmp1.getNodeName().equals("chord")) {
        			tmp1 = tmp1.getFirstChild();
        			break;
        		}else if(tmp1.getNodeName().equals("note")) {
        			break;
        		}
        		tmp1 = tmp1.getNextSibling();
        	}
        	if(tmp1 != null) {
        		int d_end1 = Integer.parseInt(((Element)tmp1).getAttribute("_d-end"));
        		// On a tie the earlier entry is kept, since the test is strict.
        		if(d_end1 - position < position - d_end) tmp0 = tmp1;
        	}
        }
        if(tmp0 == null) {
	        tmp0 = melody.getLastChild();
	        while(tmp0 != null) {
	        	if(tmp0.getNodeName().equals("chord")) {
	        		d_start = Integer.parseInt(((Element)tmp0).getAttribute("_d-start"));
	        		if(d_start <= position) {
	        			tmp0 = tmp0.getFirstChild();
	        			break;
	        		}
	        	}else if(tmp0.getNodeName().equals("note")) {
	        		d_start = Integer.parseInt(((Element)tmp0).getAttribute("_d-start"));
	       			if(d_start <= position) break;
				}
	        	tmp0 = tmp0.getPreviousSibling();
	        }
        }
        return tmp0;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x007B,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}
    }	
    /**
     * Forward mirror of findPrevNote: the nearest later <note> without a <chord> descendant, or
     * null.
     */
    Node findNextNote(Node note) {
    	try {
			Node next_note = note.getNextSibling();
	        while( next_note!=null ) {
	        	if( next_note.getNodeName().equals("note") ) {
	            NodeList chord_list = ((Element)next_note).getElementsByTagName("chord");
	            if(chord_list.getLength() == 0) break;   
	        }   
	        	next_note = next_note.getNextSibling();
	        }
	        return next_note;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x007C,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}
    }
    /**
     * Forward mirror of findPrevNote2: the nearest later <note>, or the first note of a <chord>
     * met first.
     */
    Node findNextNote2(Node note) {
    	try {
			Node next_note = note.getNextSibling();
	        while(next_note != null && !next_note.getNodeName().equals("note")) {
	        	if(next_note.getNodeName().equals("chord")){
	        		NodeList note_list = ((Element)next_note).getElementsByTagName("note");
	        		next_note = note_list.item(0);
	        		break;
	        	}
	        	next_note = next_note.getNextSibling();
	        }
	        return next_note;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x007D,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}
    }	    
    /**
     * Forward mirror of findPrevNote2x: the first note or chord starting at or after the position,
     * or the entry just before it when that one starts closer. At position 500, a start at 540 (40
     * away) loses to an earlier start at 480 (20 away). If nothing starts by then, the first entry
     * ending at or after the position is used.
     */
    Node findNextNote2x(Node note) {
    	try {
    		int d_start, d_end;
	    	d_start = d_end = 0;
	    	int position = findPosition(note);
	    	Node melody = note.getParentNode();
	    	Node tmp0 = melody.getFirstChild();
	    	Node tmp1;
	    	while(tmp0 != null) {
	    		if(tmp0.getNodeName().equals("chord")) {
	    			d_start = Integer.parseInt(((Element)tmp0).getAttribute("_d-start"));
	    			if(position <= d_start) {
	    				tmp0 = tmp0.getFirstChild();
	    				break;
	    			}
	    		}else if(tmp0.getNodeName().equals("note")) {
	    			d_start = Integer.parseInt(((Element)tmp0).getAttribute("_d-start"));
	   				if(position <= d_start) break;
	    		}
	    			tmp0 = tmp0.getNextSibling();
		    }
		    if(tmp0 != null) {
		    	tmp1 = tmp0.getParentNode();
		    	if(!tmp1.getNodeName().equals("chord")) tmp1 = tmp0;
		    	tmp1 = tmp1.getPreviousSibling();
		    	while(tmp1 != null) {
		    		if(tmp1.getNodeName().equals("chord")) {
		    			tmp1 = tmp1.getFirstChild();
		    			break;
		    		}else if(tmp1.getNodeName().equals("note")) {
		    			break;
		    		}
		    		tmp1 = tmp1.getPreviousSibling();
		    	}
		    	if(tmp1 != null) {
		    		int d_start1 = Integer.parseInt(((Element)tmp1).getAttribute("_d-start"));
		    		// On a tie the later entry is kept.
		    		if(position - d_start1 < d_start - position) tmp0 = tmp1;
		    	}
		    }
		    if(tmp0 == null) {
		    	tmp0 = melody.getFirstChild();
		    	while(tmp0 != null) {
		    		if(tmp0.getNodeName().equals("chord")) {
		    			d_end = Integer.parseInt(((Element)tmp0).getAttribute("_d-end"));
		    			if(position <= d_end) {
		    				tmp0 = tmp0.getFirstChild();
		    				break;
		    			}
		    		}else if(tmp0.getNodeName().equals("note")) {
		    			d_end = Integer.parseInt(((Element)tmp0).getAttribute("_d-end"));
		   				if(position <= d_end) break;
		    		}
		    		tmp0 = tmp0.getNextSibling();
			    }	    		
		    }
		    return tmp0;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x007E,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}
    }	
	/**
	 * Finds the first note of the same staff and voice in the next measure: it climbs from the
	 * direction to its melody, hand and measure, takes the next <measure> sibling, the hand there
	 * with the same _staff, and in it the melody with the same _voice, or the hand's first melody
	 * if none matches. Only that one following measure is checked.
	 */
	Node findNextNoteInNextMeasure(Node direction) {
		try {
			NodeList staff_list = ((Element)direction).getElementsByTagName("staff");
	    	Node tmp = direction.getParentNode();
	    	while(!tmp.getNodeName().equals("melody")) tmp = tmp.getParentNode();
	    	String voice = ((Element)tmp).getAttribute("_voice");
	    	tmp = tmp.getParentNode();
	    	String staff = ((Element)tmp).getAttribute("_staff");
	    	tmp = tmp.getParentNode();
	    	Node measure = tmp.getNextSibling();
	    	if(measure == null) return null;
	    	while(measure != null) {
	    		if(measure.getNodeName().equals("measure")){
	    			NodeList hand_list = ((Element)measure).getElementsByTagName("hand");
	    			Node hand = null;
	    			for(int i = 0; i < hand_list.getLength(); i++) {
	    				if(((Element)hand_list.item(i)).getAttribute("_staff").equals(staff)) {
	    					hand = hand_list.item(i);
	    					break;
	    				}
	    			}
	    			// A next measure with no hand of this staff leaves hand null; the call on it
	    			// throws and null is returned after the report.
	    			NodeList melody_list = ((Element)hand).getElementsByTagName("melody");
	    			Node melody = melody_list.item(0);
	    			for(int i = 0; i < melody_list.getLength(); i++) {
	    				if(((Element)melody_list.item(i)).getAttribute("_voice").equals(voice)) {
	    					melody = melody_list.item(i);
	    					break;
	    				}
	    			}
	    			NodeList note_list = ((Element)melody).getElementsByTagName("note");
	    			// The first <note> in document order, which may sit inside a chord; null if
	    			// the melody has no notes.
	    			return note_list.item(0);
	    		}
	    		measure = measure.getNextSibling();
	    		if(measure == null) return null;
	    	}
	    	return null;
		}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x007F,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}
	}	
    /**
     * Backward mirror of findNextNoteInNextMeasure, returning the last note of the matching melody
     * in the previous measure; there is no fallback to the first melody, so a missing voice gives
     * null.
     */
    Node findPrevNoteInPrevMeasure(Node direction) {
		try {
			NodeList staff_list = ((Element)direction).getElementsByTagName("staff");
	    	Node tmp = direction.getParentNode();
	    	while(!tmp.getNodeName().equals("melody")) tmp = tmp.getParentNode();
	    	String voice = ((Element)tmp).getAttribute("_voice");
	    	tmp = tmp.getParentNode();
	    	String staff = ((Element)tmp).getAttribute("_staff");
	    	tmp = tmp.getParentNode();
	    	Node measure = tmp.getPreviousSibling();
	    	if(measure == null) return null;
	    	while(measure != null) {
	    		if(measure.getNodeName().equals("measure")){
	    			NodeList hand_list = ((Element)measure).getElementsByTagName("hand");
	    			Node hand = null;
	    			for(int i = 0; i < hand_list.getLength(); i++) {
	    				if(((Element)hand_list.item(i)).getAttribute("_staff").equals(staff)) {
	    					hand = hand_list.item(i);
	    					break;
	    				}
	    			}
	    			NodeList melody_list = ((Element)hand).getElementsByTagName("melody");
	    			Node melody = null;
	    			for(int i = 0; i < melody_list.getLength(); i++) {
	    				if(((Element)melody_list.item(i)).getAttribute("_voice").equals(voice)) {
	    					melody = melody_list.item(i);
	    					break;
	    				}
	    			}
	    			if(melody == null) {
	    				String m_num = ((Element)measure).getAttribute("number");
	    				return null;
	    			}
	    			NodeList note_list = ((Element)melody).getElementsByTagName("note");
	    			// For a melody with no notes, item(-1) returns null.
	    			return note_list.item(note_list.getLength() - 1);
	    		}
	    		measure = measure.getPreviousSibling();
	    		if(measure == null) return null;
	    	}
	    	return null;
		}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0080,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}
	}	
    /**
     * Picks the note that a mark set before its note goes on. When the note found in the
     * direction's own melody carries a _type-s attribute, findOtherMelody tries to move the
     * direction into another melody of the hand at the same time; the search is repeated there
     * only if that move happened, shown by the direction's parent now being the returned melody.
     * Otherwise the first result is kept.
     */
    Node getNoteForPrefix(Node direction) {
    	try {
			Node melody = direction.getParentNode();
			Node node = getNoteForPrefixAux(direction, melody);
			// A null result from the helper throws here, and null is returned after the report.
			if(node.getAttributes().getNamedItem("_type-s") != null) {
				Node other_melody = findOtherMelody(direction);
				if(other_melody == direction.getParentNode())
    				node = getNoteForPrefixAux(direction, other_melody);
			}
			return node;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0081,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		return null;
   		}
    }
    /**
     * Same pattern as getNoteForPrefix, using the backward suffix search.
     */
    Node getNoteForSuffix(Node direction) {
    	try {
			Node melody = direction.getParentNode();
			Node node = getNoteForSuffixAux(direction, melody);
			if(node.getAttributes().getNamedItem("_type-s") != null) {
				Node other_melody = findOtherMelody(direction);
				if(other_melody == direction.getParentNode())
    				node = getNoteForSuffixAux(direction, other_melody);
			}
			return node;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0082,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		return null;
   		}
    }
    /**
     * Same pattern again, using the forward suffix search that pedal stops use.
     */
    Node getNoteForSuffix2(Node direction) {
    	try {
			Node melody = direction.getParentNode();
			Node node = getNoteForSuffixAux2(direction, melody);
			if(node.getAttributes().getNamedItem("_type-s") != null) {
				Node other_melody = findOtherMelody(direction);
				if(other_melody == direction.getParentNode())
    				node = getNoteForSuffixAux2(direction, other_melody);
			}
			return node;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0083,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		return null;
   		}
    }
    /**
     * Finds the note or chord whose span holds the position, start inclusive and end exclusive,
     * taking a chord's first child. If the position lies past the middle of that entry, the next
     * note or chord is taken instead: with a note from 0 to 480, position 300 is past 240 and
     * moves on to the next note, while 200 stays. When no span holds the position, the first note
     * of the same staff and voice in the next measure is used, or failing that the melody's last
     * note or chord.
     */
    Node getNoteForPrefixAux(Node direction, Node melody) {
    	try {
			int d_start, d_end;
			d_start = d_end = 0;
			double note_position = 0;
			int position = findPosition(direction);
			Node note0 = melody.getFirstChild();
			Node note1 = null;
			while(note0 != null) {
				if(note0.getNodeName().equals("note")) {
					d_end = Integer.parseInt(((Element)note0).getAttribute("_d-end"));
					d_start = Integer.parseInt(((Element)note0).getAttribute("_d-start"));
					note_position = (d_start + d_end) / 2.0;
					// A position equal to a note's end is not inside it, so it matches the note
					// that starts there.
					if(d_start <= position && position < d_end) {
						note1 = note0;
						break;
					}
				}else if(note0.getNodeName().equals("chord")) {
					d_end = Integer.parseInt(((Element)note0).getAttribute("_d-end"));
					d_start = Integer.parseInt(((Element)note0).getAttribute("_d-start"));
					note_position = (d_start + d_end) / 2.0;
					if(d_start <= position && position < d_end) {
						note1 = note0;
						note0 = note0.getFirstChild();
						break;
					}
				}
				note0 = note0.getNextSibling();
			}
			if(note0 != null) {
				// note1 holds the matched note or chord element, so the walk to the next entry
				// starts after the whole chord.
				note1 = note1.getNextSibling();
            	while(note1 != null && !note1.getNodeName().equals("note")) {
            		if(note1.getNodeName().equals("chord")) {
            			note1 = note1.getFirstChild();
            			break;
            		}
            		note1 = note1.getNextSibling();
            	}
            	if(note1 != null) {
            		int d_start0 = Integer.parseInt(((Element)note0).getAttribute("_d-start"));
            		int d_start1 = Integer.parseInt(((Element)note1).getAttribute("_d-start"));
            		int d_end0 = Integer.parseInt(((Element)note0).getAttribute("_d-end"));
            		int d_end1 = Integer.parseInt(((Element)note1).getAttribute("_d-end"));
                    double note_position0 = (d_start0 + d_end0) / 2.0;
                    double note_position1 = (d_start1 + d_end1) / 2.0;
                    // Only the matched entry's midpoint decides; a position exactly at the
                    // midpoint keeps the matched entry.
                    if(position > note_position0) note0 = note1;
            	}
			}else {
				Node hand = melody.getParentNode();
        		Node measure = hand.getParentNode();
        		String melody_voice = ((Element)melody).getAttribute("_voice");
        		String hand_staff = ((Element)hand).getAttribute("_staff");
        		Node next_measure = measure.getNextSibling();
        		Node next_note = null;
        		// Only the first <measure> sibling is examined; the break leaves after it whether
        		// or not a note was found there.
        		while(next_measure != null) {
            		if(next_measure.getNodeName() == "measure") {
            			NodeList next_hands = ((Element)next_measure).getElementsByTagName("hand");
            			for(int i = 0; i < next_hands.getLength(); i++) {
            				String next_hand_staff = ((Element)next_hands.item(i)).getAttribute("_staff");
                			if(next_hand_staff.equals(hand_staff)) {
                    			NodeList next_melodies = ((Element)next_hands.item(i)).getElementsByTagName("melody");
                    			for(int j = 0; j < next_melodies.getLength(); j++) {
                    				String next_melody_voice = ((Element)next_melodies.item(j)).getAttribute("_voice");
                    				// If several melodies of that hand share the voice, the last
                    				// one with notes wins.
                    				if(next_melody_voice.equals(melody_voice)) {
                        				NodeList next_notes = ((Element)next_melodies.item(j)).getElementsByTagName("note");
                        				if(next_notes.getLength() > 0)
                        					next_note = next_notes.item(0);
                    				}
                    			}
                			}
            			}
            			break;
            		}
            		next_measure = next_measure.getNextSibling();
        		}
        		if(next_note == null) {
        			// Fallback: the last note or chord of this melody, or null if it has none.
        			note0 = melody.getLastChild();
                	while(note0 != null) {
                		if(note0.getNodeName().equals("note")) break;
                		if(note0.getNodeName().equals("chord")) break;
                		note0 = note0.getPreviousSibling();
                	}
        			return note0;
        		}
        		return next_note;
			}
			return note0;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0084,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		return null;
   		}
    }
    /**
     * Scans the melody backward for the last note or chord whose span holds the position with both
     * ends inclusive, taking a chord's first child. At a boundary the later entry is met first and
     * wins: with notes 0 to 480 and 480 to 960, position 480 gives the second. When nothing
     * matches, the melody's first note or chord is used.
     */
    Node getNoteForSuffixAux(Node direction, Node melody) {
    	try {
    		int d_start, d_end;
			d_start = d_end = 0;
			double note_position = 0;
			int position = findPosition(direction);
			Node note0 = melody.getLastChild();
			Node note1 = null;
			while(note0 != null) {
				if(note0.getNodeName().equals("note")) {
					d_start = Integer.parseInt(((Element)note0).getAttribute("_d-start"));
					d_end = Integer.parseInt(((Element)note0).getAttribute("_d-end"));
					note_position = (d_start + d_end) / 2.0;
					if(d_start <= position && position <= d_end) {
						note1 = note0;
						break;
					}
				}else if(note0.getNodeName().equals("chord")) {
					d_start = Integer.parseInt(((Element)note0).getAttribute("_d-start"));
					d_end = Integer.parseInt(((Element)note0).getAttribute("_d-end"));
					note_position = (d_start + d_end) / 2.0;
					if(d_start <= position && position <= d_end) {
						note1 = note0;
						note0 = note0.getFirstChild();
						break;
					}
				}
				note0 = note0.getPreviousSibling();
			}
			if(note0 == null) {
				note0 = melody.getFirstChild();
				// A melody with no note or chord child runs off the end, the call on null throws,
				// and null is returned after the report.
				while(true) {
					if(note0.getNodeName().equals("note"))
						break;
					if(note0.getNodeName().equals("chord"))
						break;
					note0 = note0.getNextSibling();
				}
				return note0;
			}
			return note0;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0085,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		return null;
   		}
    }
    /**
     * Forward search with start inclusive and end exclusive, so position 480 with notes 0 to 480
     * and 480 to 960 also gives the second; unlike getNoteForPrefixAux there is no midpoint step
     * and no look into the next measure. With no match the melody's last note or chord is used.
     */
    Node getNoteForSuffixAux2(Node direction, Node melody) {
    	try {
    		int d_start, d_end;
			d_start = d_end = 0;
			double note_position = 0;
			int position = findPosition(direction);
			Node note0 = melody.getFirstChild();
			Node note1 = null;
			while(note0 != null) {
				if(note0.getNodeName().equals("note")) {
					d_start = Integer.parseInt(((Element)note0).getAttribute("_d-start"));
					d_end = Integer.parseInt(((Element)note0).getAttribute("_d-end"));
					note_position = (d_start + d_end) / 2.0;
					if(d_start <= position && position < d_end) {
						note1 = note0;
						break;
					}
				}else if(note0.getNodeName().equals("chord")) {
					d_start = Integer.parseInt(((Element)note0).getAttribute("_d-start"));
					d_end = Integer.parseInt(((Element)note0).getAttribute("_d-end"));
					note_position = (d_start + d_end) / 2.0;
					if(d_start <= position && position < d_end) {
						note1 = note0;
						note0 = note0.getFirstChild();
						NodeList step = ((Element)note0).getElementsByTagName("step");
						break;
					}
				}
				note0 = note0.getNextSibling();
			}
			if(note0 == null) {
				note0 = melody.getLastChild();
				while(true) {
					if(note0.getNodeName().equals("note"))
						break;
					if(note0.getNodeName().equals("chord"))
						break;
					note0 = note0.getPreviousSibling();
				}
				return note0;
			}
			return note0;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0086,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
    		return null;
   		}
    }
    /**
     * Moves the direction into another melody of its hand at the matching time and returns that
     * melody, or null when none matches. The time is the _d-end of the nearest note or chord
     * before the direction or, with none before it, the _d-start of the nearest one after it; the
     * direction is inserted before the first note or chord of another melody whose _d-start equals
     * that time, and the first melody with a match is used.
     */
    Node findOtherMelody(Node direction) {
    	try {
			Node melody = null;
			String _d_first = null;
			Node insert_node = null;
			// The direction's grandparent is taken as the hand, so the direction must sit directly
			// in a melody.
			NodeList hand_children = ((Element) 
					direction.getParentNode().getParentNode()
				).getElementsByTagName("melody");
			Node[] melodies = new Node[hand_children.getLength()];
			for(int i = 0; i < melodies.length; i++)
				melodies[i] = hand_children.item(i);
			for(int i = 0; i < melodies.length; i++) {
				if(melodies[i] == direction.getParentNode()) continue;
				Node first_node = direction;
				if(first_node.getPreviousSibling() == null)
					first_node = null;
				else if(first_node.getPreviousSibling() != null) {
					first_node = first_node.getPreviousSibling();
					while(!(
							first_node.getNodeName().equals("note") || 
							first_node.getNodeName().equals("chord")
							)) 
					{
						if(first_node.getPreviousSibling() != null)
							first_node = first_node.getPreviousSibling();
						else if(first_node.getPreviousSibling() == null) {
							first_node = null;
							break;
						}
					}
				}
				if(first_node != null && 
						(first_node.getNodeName().equals("note") || 
						first_node.getNodeName().equals("chord"))
					) {
					// A preceding note without _d-end has no such attribute node, and the call on
					// null ends the search with null.
					_d_first = first_node.getAttributes()
						.getNamedItem("_d-end").getFirstChild().getNodeValue();
				}
				// _d_first is not reset between melodies; the value found for the first melody is
				// reused, and it is the same for all since the direction does not move until a
				// match is found.
				if(_d_first == null) {
					first_node = direction;
					if(first_node.getNextSibling() == null)
						first_node = null;
					else if(first_node.getNextSibling() != null) {
						first_node = first_node.getNextSibling();
						while(!(
								first_node.getNodeName().equals("note") ||
								first_node.getNodeName().equals("chord")
								)) 
						{
							if(first_node.getNextSibling() != null)
								first_node = first_node.getNextSibling();
							else if(first_node.getNextSibling() == null) {
								first_node = null;
								break;
							}
						}
					}
					if(first_node != null && 
						(first_node.getNodeName().equals("note") || 
						first_node.getNodeName().equals("chord"))
						) {
						_d_first = first_node.getAttributes()
						.getNamedItem("_d-start").getFirstChild().getNodeValue();
					}
				}
				Node _d_node = melodies[i].getFirstChild();
				while(insert_node == null && _d_node != null) {
					// The match compares attribute text exactly, so "480" and "0480" do not match.
					if(  (_d_node.getNodeName().equals("note") || 
							_d_node.getNodeName().equals("chord")) &&
							_d_node.getAttributes().getNamedItem("_d-start") != null &&
							_d_node.getAttributes().getNamedItem("_d-start")
							.getFirstChild().getNodeValue().equals(_d_first)
						) {
						insert_node = _d_node;
						break;
					}
					_d_node = _d_node.getNextSibling();
				}
				if(insert_node != null) {
					melodies[i].insertBefore(direction, insert_node);
					melody = melodies[i];
					break;
				}
			}
			return melody;
    	}catch(Exception e)
   		{
    		ErrorMessage.putMessage("W00001",0x0087,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		SystemCode.ExecCode=1;
	       	return null;
   		}		
	}
    /**
     * Fills the parameter object with fixed constants rather than user settings; the slur branch
     * in trans() depends on the slur_reconst and TypeMelody values set here.
     */
    void set_exec_parameter(exec_paramter par){
		//実行パラメータを固定値で設定する
		par.AbrrName=1;
		par.CRMode=0;
		par.ChordAbbrev=4;
		par.ChordType=0;
		par.num_measure_per_line=1;
		par.num_measure_lines="1";
		par.page_length=22;
		par.page_width=31;
		par.octave_mark=2;
		par.BeamGroup=1;
		par.TypeMelody=5;
		par.PartialInAccord=20;
		par.fifthPoint= 3;
		par.accident_5th=1;
		par.measure_repeat=-1;
		par.measure_num=6;
		par.abre_staccato=4;
		par.slur_reconst=14;
 		par.MoveDirectionToRight=0;
		par.rm_pedal=1;
		par.ornament=1;
		par.expression_word=1;
		par.multipart_selection=2;
	 	par.partnumber_selection=1;
		par.print_header=0;
		par.lyric_selection=0;
		par.harmony=0;
		par.transcription_notes=0;
		par.select_part=0;
		par.chord_order = 0;
		par.CountElement=0;
		par.Fingering=2;
		par.MultiPartSelection=1;
		par.NumBeam=10;
		par.NumMelody=6;
		par.PartialInAccordToChord=0;
		par.PatchForFX3=1;
		par.RatioWedgeStart=0.5;
		par.RatioWedgeStop=0.5;
		par.RmRestMeasure=1;
		par.UE_mail="contact@mail.example";
		par.UName="Sample User";
		par.Uchiwake=1;
		par.dan=2;
		par.file_name="";
		par.max_tuplet_length=11;
		par.max_word_length=20;
		par.multi_rest=1;
		par.num_beat_repeat=2;
		par.num_measure_repeat=3;
		par.num_page=1;
		exec_paramter.num_version="v5.45m1ML";
		par.rm_cress_stop=1;
		par.rm_direction=1;
		par.slur_inter_measure=5;
	}
    /**
     * <pre>
     * <forward>を_type-s="5th"の休符を持つ<note>に置き換える。<br>
     * durationとmeasureの_divisionsから<type>と<dot>を決める。
     * </pre>
     * @param forward 置き換え対象の<forward>
     * @param attribute_name 属性名
     */
    void process6(Node forward, String attribute_name){
    	try{
            // The replacement gets _type-s="5th" on both the <note> and its <rest>, which
            // Reset_5thRest later uses to find it.
            Node renamed_tag = doc.createElement("note");
            ((Element)renamed_tag).setAttribute("_type-s", "5th");
            //子ノード<rest>を登録
            Node rest = doc.createElement("rest");
            ((Element)rest).setAttribute("_type-s", "5th");
            renamed_tag.appendChild(rest);
            //子ノード<type>を登録
            Node type = doc.createElement("type");
            renamed_tag.appendChild(type);
            int duration = 0;
            int division = 0;
            Node melody = forward.getParentNode();
            Node hand = melody.getParentNode();
           	String voice = ((Element)melody).getAttribute("_voice");
           	String staff = ((Element)hand).getAttribute("_staff");
           	// The duration is read from the <forward>'s first child node; if that is an element
           	// rather than text its value is null, parseInt throws, and the forward stays in place.
           	String s_duration = forward.getFirstChild().getNodeValue();
           	duration = Integer.parseInt(s_duration);
			Node Voice = doc.createElement("voice");
			Node Staff = doc.createElement("staff");
			Node Duration = doc.createElement("duration");
			// Inserting before <type> puts voice, staff and duration between <rest> and <type>,
			// with voice and staff taken from the melody's _voice and the hand's _staff.
			renamed_tag.insertBefore(Voice,type);
			renamed_tag.insertBefore(Staff,type);
			renamed_tag.insertBefore(Duration,type);                           
			Text  VoiceValue = doc.createTextNode(voice);
			Text  StaffValue = doc.createTextNode(staff);
			Text  DurationValue = doc.createTextNode(s_duration);                     
			Voice.appendChild(VoiceValue);
			Staff.appendChild(StaffValue);
			Duration.appendChild(DurationValue);                 
			Node measure = forward;
        	while(!measure.getNodeName().equals("measure"))
        		measure = measure.getParentNode();
			// The measure must carry a _divisions attribute; without it the lookup is null and the
			// forward stays unchanged.
			String s_division=measure.getAttributes().getNamedItem("_divisions").getFirstChild().getNodeValue();
			division = Integer.parseInt(s_division);
			double  type_buff[][]=new double[10][4];
			String type_value_name[]={"whole","half","quarter","eighth",
	    				"16th","32nd","64th","128th","256th","512th"};
			// Column 0 holds note lengths in quarters, from whole at 4 down to 512th at 1/128.
			type_buff[0][0]= 4.0;type_buff[1][0]= 2.0;type_buff[2][0]= 1.0;type_buff[3][0]= 0.5;type_buff[4][0]=0.25;
			type_buff[5][0]=0.125;type_buff[6][0]=0.0625;type_buff[7][0]=0.03125;type_buff[8][0]=0.015625;type_buff[9][0]=0.0078125;   
			for(int i=0; i<10; i++){
				// Columns 1 to 3 hold the plain, dotted and double-dotted lengths in divisions:
				// with 480 divisions a quarter is 480, 720 and 840.
				type_buff[i][1]= type_buff[i][0]*division;
	        	type_buff[i][2]= type_buff[i][0]*division*1.5;
	        	type_buff[i][3]= type_buff[i][0]*division*1.75;
			}
			for(int i=0; i<10; i++){
	        	 for(int j=1; j<4; j++){
	        	// Each matching cell adds the name and dots: duration 720 at 480 divisions matches
	        	// the quarter's column 2 and gets "quarter" with one <dot>, and 840 gets two dots.
	        	// A duration matching no cell, such as 500, leaves <type> empty.
	        	if(duration==type_buff[i][j]){
	        		type.appendChild(doc.createTextNode(type_value_name[i]));
	        		if(j>1){
	        			type.getParentNode().appendChild(doc.createElement("dot"));
	        			if(j>2){
	        				type.getParentNode().appendChild(doc.createElement("dot"));
	        			}
	        		}
	        	}
	        	
	 	        }
	        }
    	
	    	// With "nonexistence" every attribute of the forward is copied onto the new note,
	    	// which then takes the forward's place.
	    	implementNode(forward, renamed_tag, "nonexistence");//全属性を書き写す
		}catch(Exception e)
   		 {
		   	ErrorMessage.putMessage("W00001",0x0088,
   				"Part No.",i_part,
   				"Measure No.",i_measure);
   			SystemCode.ExecCode=1;
   		 }  	
	}
    /**
     * <pre>
     * subject_nodeの属性をrenamed_tagに写し、<br>
     * 親が<ornaments>でなければsubject_nodeをrenamed_tagで置き換える。
     * </pre>
     * @param subject_node 置き換え対象
     * @param renamed_tag 挿入タグ
     * @param excluded_attribute_name 写さない属性名（"nonexistence"なら全て写す）
     */
    void implementNode(Node subject_node, Node renamed_tag, String excluded_attribute_name){
    	try {
    		  // The excluded name is skipped unless it is "nonexistence", which turns exclusion
    		  // off.
    		  if(subject_node.getAttributes().getLength() != 0){ 
    		  for(int i=0; i<subject_node.getAttributes().getLength(); i++){
    		  if(!subject_node.getAttributes().item(i).getNodeName().equals(excluded_attribute_name)||
    				  excluded_attribute_name.equals("nonexistence")){
    				  ((Element)renamed_tag).setAttribute(subject_node.getAttributes().item(i).getNodeName(), 
    		                                         subject_node.getAttributes().item(i).getFirstChild().getNodeValue());
    		  }
    		  }
    		  }
    		  // Under <ornaments> the attributes are still copied but no swap happens: renamed_tag
    		  // stays detached and the subject remains.
    		  if(!subject_node.getParentNode().getNodeName().equals("ornaments")){
    		  subject_node.getParentNode().insertBefore(renamed_tag, subject_node);
    		  // insertBefore puts the new node in the old one's place, so sibling order is kept.
    		  subject_node.getParentNode().removeChild(subject_node);
    		  }
    	}catch(Exception e)
		   	{
		   	ErrorMessage.putMessage("W00001",0x0089,
	   				"Part No.",i_part,
	   				"Measure No.",i_measure);
	   		SystemCode.ExecCode=1;
		   	}   		
    }  	
   
    /**
     * <pre>
     * measureの長さを計算し、measure属性_durに設定する。<br>
     * </pre>
     * @param doc 対象のmusicxml
     * @param ppw 出力先
     */
    
    static void measure_dur(Document doc, PrintWriter ppw) {
        int divisions = 0;
        int duration = 0;
        int beats = 4;
        int beat_type = 4;
        // Local, since the method is static; they only feed the error report.
        String i_part = "";
        String i_measure = "";
        try {
	        NodeList part_list = doc.getElementsByTagName("part");
	        
	        for(int part_i = 0; part_i < part_list.getLength(); part_i++) {
	            i_part = ((Element)part_list.item(part_i)).getAttribute("id");
	        			
	        	NodeList measures = ((Element)part_list.item(part_i)).getElementsByTagName("measure");
	        	for(int i = 0; i < measures.getLength(); i++) {
	        		i_measure = ((Element)measures.item(i)).getAttribute("number");
	                // Starts from the largest _d-end among the measure's notes and chords.
	                int max_end = 0;
					NodeList notes = ((Element)measures.item(i)).getElementsByTagName("note");
		        	for(int j = 0; j < notes.getLength(); j++) {
		        		String d_end = ((Element)notes.item(j)).getAttribute("_d-end");
		        		if(d_end != "") {
		        			int i_d_end = Integer.parseInt(d_end);
		        			if(i_d_end > max_end)max_end = i_d_end;
		        		}	
		        	}
		        	NodeList chords = ((Element)measures.item(i)).getElementsByTagName("chord");
		        	for(int j = 0; j < chords.getLength(); j++) {
		        		String d_end = ((Element)chords.item(j)).getAttribute("_d-end");
		        		if(d_end != "") {
		        			int i_d_end = Integer.parseInt(d_end);
		        			if(i_d_end > max_end)max_end = i_d_end;
		        		}	
		        	}
					duration = max_end;
					//<forward>の終了位置
	                
	                int f_end_max = 0;
	                NodeList forwards = ((Element)measures.item(i)).getElementsByTagName("forward");
	                // For each forward, the end is the _d-end of the nearest earlier note or chord
	                // plus the forward's duration, less any <backup> passed on the way: a note
	                // ending at 960 then a forward of 480 gives 1440, and with a backup of 960
	                // between them 480.
	                for(int j = 0; j < forwards.getLength(); j++) {
	                	Node forward = forwards.item(j);
		        		NodeList durations = ((Element)forward).getElementsByTagName("duration");
		           		if(durations.getLength() >= 1) {
		        	   		int i_duration = Integer.parseInt(durations.item(0).getFirstChild().getNodeValue());
		        	   		Node pre_note = forward;
		        	   		int f_end = 0;
			           		// Only earlier siblings are searched; a forward with no note or chord
			           		// before it keeps f_end 0.
			           		while(pre_note != null) {
				           		if(pre_note.getNodeName().equals("note")|| pre_note.getNodeName().equals("chord")) {
								     //直前の<note>,<chord>の_d-endにdurationを足して終了位置とする
					           		String d_end = ((Element)pre_note).getAttribute("_d-end");
					           		if(d_end != "") {
					           			int i_d_end = Integer.parseInt(d_end);
					           			f_end = i_d_end + i_duration;
					           		}
					           		break;
				           		}else if(pre_note.getNodeName().equals("backup")) {
				        			NodeList backups = ((Element)pre_note).getElementsByTagName("duration");
					           		if(backups.getLength() > 0) {
					           			int backup_value = Integer.parseInt(backups.item(0).getFirstChild().getNodeValue());
					           			i_duration -= backup_value;
					           		}
				           		}
				           		pre_note = pre_note.getPreviousSibling();
			        	   }
			           	   if(f_end > f_end_max) f_end_max = f_end;
		        		}
	        	    }
	                // The larger of the two maxima becomes _dur: notes ending by 1440 and a
	                // forward ending at 1920 give 1920.
	                if(f_end_max > duration) duration = f_end_max;
	            	((Element)measures.item(i)).setAttribute("_dur",
	                	Integer.toString(duration));	
	        	}
	        }
	     }catch(Exception e)
		 	{
	    		ErrorMessage.putMessage("W00001",0x008A,
	    				"Part No.",i_part,
	    				"Measure No.",i_measure);
	    		SystemCode.ExecCode=1;
		     }  	
    }

    /**
     * <pre>
     * 	全てのwordsタグの末尾の空白を取り除く
     * </pre>
     */
    static void words_blank(Document doc, PrintWriter ppw) {
    	
        // Local, since the method is static; they only feed the error report.
        String i_part = "";
        String i_measure = "";
        try {

	        NodeList parts = doc.getElementsByTagName("part");
	        for(int iii = 0; iii < parts.getLength(); iii++) {
	        	i_part = ((Element)parts.item(iii)).getAttribute("id");
	        
		        NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
		        for(int ii = 0; ii < measures.getLength(); ii++) {
		     	   i_measure = ((Element)measures.item(ii)).getAttribute("number");
		     	   NodeList words = ((Element)measures.item(ii)).getElementsByTagName("words");
		     	   // Each <words> must start with a text node; an empty one throws and ends the
		     	   // pass for the whole document.
		     	   for(int i = 0; i < words.getLength(); i++) {
		     		   Node word = words.item(i);
		     		   String word_value = word.getFirstChild().getNodeValue();
		     		   int word_length = -1;
		     		   // Records the last index holding a non-space character, e.g. "rit.  " gives
		     		   // 3 and is cut to "rit."; only ' ' counts, leading spaces stay, and text of
		     		   // spaces only is left unchanged.
		     		   for(int j = 0; j < word_value.length(); j++) {
		     			   if(word_value.charAt(j) != ' ') {
		     				  word_length = j;
		     			   }  
		     		   }
		     		   if(word_length != -1) {
			     		   String new_word_value = word_value.substring(0, word_length + 1);
			     		   word.getFirstChild().setNodeValue(new_word_value);
		     		   }
		     	   }
		        }
	        }
        }catch(Exception e)
		 {
	    		ErrorMessage.putMessage("W00001",0x008B,
	    				"Part No.",i_part,
	    				"Measure No.",i_measure);
	    		SystemCode.ExecCode=1;
		 }  	
    
    }

    /**
     * <pre>
     * barlineタグに_d-start属性を付加する。
     * </pre>
     */
    void addDStart() {
    	// Only barlines are listed, so the outer loop runs once.
    	String addNode[] = {
    			"barline"
    	};
    	i_part = "";
   	 	i_measure = "";
    	try {
	        int i; int j; int k; int l;
	        for(i = 0; i < addNode.length; i++) {
	        
	        	NodeList parts = doc.getElementsByTagName("part");
	        	for(j = 0; j < parts.getLength(); j++) {
	        		i_part = ((Element)parts.item(j)).getAttribute("id");
	        
	        		NodeList measures = ((Element)parts.item(j)).getElementsByTagName("measure");
	        		for(k = 0; k < measures.getLength(); k++) {
	        			Node measure = measures.item(k);
	        			i_measure = ((Element)measure).getAttribute("number");
	        			// The _dur written by measure_dur; "" when that pass did not reach this
	        			// measure.
	        			String dur = ((Element)measure).getAttribute("_dur");
	        		
	        			NodeList addTargets = ((Element)measure).getElementsByTagName(addNode[i]);
	        			for(l = 0; l < addTargets.getLength(); l++) {
	        				Node next = addTargets.item(l);
	        				// A barline in a melody takes the _d-start of the first following
	        				// <note> sibling, or the measure's _dur when no note follows, e.g. a
	        				// closing barline after the last note gets 1920 in a measure of 1920.
	        				if(addTargets.item(l).getParentNode().getNodeName().equals("melody")) {
	                			//後続の最初のnoteの_d-startを使い、無ければ小節長とする
	                				while(true) {
			                			if(next == null) {
							    			((Element)addTargets.item(l)).setAttribute("_d-start", dur);
			                				break;
			                			}else if(next.getNodeName().equals("note")) {
			                				((Element)addTargets.item(l)).setAttribute("_d-start", 
			                						((Element)next).getAttribute("_d-start"));
			                				break;
			                			}           				
			                			next = next.getNextSibling();
			                		}
	                		}else {
	                			// Elsewhere only the next sibling is checked: none means the
	                			// barline is last and gets _dur, while anything after it,
	                			// whitespace text included, gives "0".
	                			next = next.getNextSibling();
	            				if(next == null)
	            					((Element)addTargets.item(l)).setAttribute("_d-start", dur);
	            					else
	            					((Element)addTargets.item(l)).setAttribute("_d-start", "0");
	                		}
	        			}
	        		}
	        	}
	        }
    	}catch(Exception e)
		 {
	    		ErrorMessage.putMessage("W00001",0x0034,
	    				"Part No.",i_part,
	    				"Measure No.",i_measure);
	    		SystemCode.ExecCode=1;
		 }  	
    }
                                                                                           
   /**
    * <pre>
    * _type-s="5th"の休符のうち、同じmelodyの音符の隙間に収まらないものを削除する
    * </pre>                                                                                       
    */
    void Reset_5thRest() {
    	// Local and shadowing the fields, so the fields keep the values of the pass before.
    	String i_part = "";
      	String i_measure = "";
      	try {
          int ii; 

          NodeList parts = doc.getElementsByTagName("part");
          for(int iii = 0; iii < parts.getLength(); iii++) {
          	i_part = ((Element)parts.item(iii)).getAttribute("id");
          
            NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
            for(ii = 0; ii < measures.getLength(); ii++) {
                i_measure = ((Element)measures.item(ii)).getAttribute("number");
                NodeList rests = ((Element)measures.item(ii)).getElementsByTagName("rest");
					if(rests.getLength() > 0) {
							// Live list of rests; a removed note takes its rest with it, so i is
							// stepped back.
							for(int i = 0; i < rests.getLength(); i++) {
								Node rest = rests.item(i);
								String fifth = ((Element)rest).getAttribute("_type-s");
								boolean check = false;
								if(fifth == "5th") {
									Node note = rest.getParentNode();
									int start = Integer.parseInt(((Element)note).getAttribute("_d-start"));
									int end = Integer.parseInt(((Element)note).getAttribute("_d-end"));
									NodeList voices = ((Element)note).getElementsByTagName("voice");
									// A 5th rest whose note has no <voice> ends the scan of this
									// measure's remaining rests.
									if(voices.getLength() < 1) break;
									// The voice must parse as an integer, or the pass ends.
									int voice = Integer.parseInt(((Element)voices.item(0)).getFirstChild().getNodeValue());
									// Compared with all notes under the same parent, normally the
									// melody, notes nested in chords included.
									NodeList notes = ((Element)note.getParentNode())
										.getElementsByTagName("note");
									int duration = -1;
									Node measure = note;
									// Climbs to the enclosing measure for its _dur.
									while(measure != null) {
										if(measure.getNodeName().equals("measure")) {
											duration = Integer.parseInt(((Element)measure).getAttribute("_dur"));
											break;
										}
										measure = measure.getParentNode();
									}
									int b_end, b_start;
									b_end = b_start = 0;
									boolean fifth_check = false;
									// Walks the real notes in order; each gap between the end of
									// one and the start of the next is tested, and b_end always
									// holds the end of the last real note seen.
									for(int j = 0; j < notes.getLength(); j++) {
										Node melody_note = notes.item(j);
										fifth_check = false;
										NodeList melody_rests = ((Element)melody_note).getElementsByTagName("rest");
										if(melody_rests.getLength() > 0) {
											String melody_fifth = ((Element)melody_rests.item(0)).getAttribute("_type-s");
											if(melody_fifth == "5th") fifth_check = true;
										}
										if(!fifth_check) {
											int melody_note_start = Integer.parseInt(((Element)melody_note).getAttribute("_d-start"));
											int melody_note_end = Integer.parseInt(((Element)melody_note).getAttribute("_d-end"));
											// b_start is taken only when the very first note is a
											// real one; if it is a 5th rest, b_start stays 0 and
											// the leading-gap test at the end is skipped.
											if(j == 0) b_start = melody_note_start;
											// With real notes from 0 to 480 and 960 to 1440, a 5th
											// rest from 480 to 960 fits the gap and is kept.
											if(melody_note_start > b_end && start >= b_end && end <= melody_note_start) check = true;
											b_end = melody_note_end;
										}
									}
									// A rest is also kept when it fits after the last real note up
									// to _dur, e.g. 1440 to 1920 in a measure of 1920, or before
									// the first real note.
									if(b_end < duration && start >= b_end && end <= duration) check = true;
									if(b_start > 0 && start >= 0 && end <= b_start) check = true;
									// A rest that fits nowhere, such as 400 to 960 in the example
									// above, has its whole <note> removed.
									if(!check) {
										note.getParentNode().removeChild(note);
										i--;
									}
									
								}	
							}
					}
					
				}
            }	
          
     }catch(Exception e)
      {
         	 ErrorMessage.putMessage("W00001",0x0209,
    				"Part No.",i_part,
    				"Measure No.",i_measure);
    		 SystemCode.ExecCode=1;
	   }  
   }

 }
