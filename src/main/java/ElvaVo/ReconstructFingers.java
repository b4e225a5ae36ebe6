/*
 * Moves fingering marks in a parsed score so that each one sits in a technical element under the
 * note it belongs to, instead of all sitting under one note or chord. ReconstructFingersToChord is
 * the entry point: it may strip every fingering, reads the staff scaling with CheckTenth, then
 * walks parts, measures, hands and technical elements. It calls CheckClefs once per measure before
 * any hand of that measure, so the per-hand clef arrays match that measure. Each group of
 * fingerings is placed by vertical distance to the notes, by sorted default-y order against sorted
 * pitch, or by above/below placement. The move helpers create their new technical elements from
 * xmldoc_p, which must already hold the same document.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class ReconstructFingers {
	
	/**
	 * Document being rewritten; the arrange helpers create new technical elements from it, so it
	 * must be set before any of them runs.
	 */
	private Document xmldoc_p;
	
	
	// Vertical intervals derived from the <tenths> scaling value.
	// LineInterval stays 0.0 when the score has no <tenths> element.
    private double LineInterval=0.0;
    /**
     * Half of LineInterval (tenths/8); used both as the step per pitch in getNotePosY and as the
     * largest distance at which a fingering can match a note. Unlike LineInterval, this and
     * LineInterval3 keep their earlier values when a later document has no tenths.
     */
    private double LineInterval2=0.0;
    private double LineInterval3=0.0;
    /**
     * Reads the text of the first tenths element. Example: tenths 40 gives LineInterval2 5.0,
     * LineInterval 10.0 and LineInterval3 about 3.33. Text that is not a number makes parseDouble
     * throw.
     */
    private void CheckTenth(Document xmldoc){
    	LineInterval=0.0;
    	NodeList tenths=xmldoc.getElementsByTagName("tenths");
    	if (tenths.getLength()<1){
    		return;
    	}
    	LineInterval2=Double.parseDouble(tenths.item(0).getFirstChild().getNodeValue())/8.0;
    	LineInterval=LineInterval2*2.0;
    	LineInterval3=LineInterval/3.0;
    }
	// pitch / line origins of the C, F and G clefs
	private final int  C_pos_org=32;
	private final int  C_line_org=3;
	private final int  F_pos_org=26;
	private final int  F_line_org=4;
	private final int  G_pos_org=38;
	private final int  G_line_org=2;
	/**
	 * Indexed 0 for C, 1 for F, 2 for G, matching the index chosen in getNotePosY(Node, String).
	 */
	private final int[] pos_org={C_pos_org, F_pos_org, G_pos_org};
	private final int[] line_org={C_line_org, F_line_org, G_line_org};
	private int offY[]= {1};       // constant offset value from note center to fingering center
	/**
	 * Start positions (_d-start) of the right hand's clefs, parallel to Rclef_in_hand and sorted
	 * ascending by CheckClefs; null until the first measure with a clef is read.
	 */
	private       int[] dur_Rclef_in_hand;
    /**
     * Right-hand clef signs in start order; starts empty so the length checks in getCurrentClef
     * and CheckClefs work before any clef has been read.
     */
    private String[]    Rclef_in_hand=new String[0];
    /**
     * Left-hand counterpart of dur_Rclef_in_hand, kept parallel to Lclef_in_hand.
     */
    private       int[]  dur_Lclef_in_hand;
    private String[]    Lclef_in_hand=new String[0];
    /**
     * Chooses the origin pair by clef letter in either case; any other sign, including the empty
     * string getCurrentClef returns when no clef is known, gives position 0 for every note.
     */
    private double getNotePosY(Node note, String clef){
    	int i=2;
    	if (clef.equals("C") || clef.equals("c")) i=0;
    	else if (clef.equals("F") || clef.equals("f")) i=1;
    	else if (clef.equals("G") || clef.equals("g")) i=2;
    	else return 0;
    	return getNotePosY(note, pos_org[i], line_org[i]);
    }
    /**
     * The result is the diatonic distance from pos times LineInterval2, rounded by adding 0.5 and
     * truncating. Example with LineInterval2 5.0 and pos 38: pitch 37 gives (int)(-5.0+0.5) = -4,
     * since the cast truncates toward zero.
     */
    private double getNotePosY(Node note, int pos, int line){
      	double note_posY=getNotePitch(note);
      	note_posY=(int)((note_posY-pos)*LineInterval2+0.5);
      	return note_posY;
    }
    // clef in effect at the chord's start, taken from the clefs sorted by start position
    private String getCurrentClef(Node chord, Node hand){
    	// dur is the chord's _d-start (0 when absent). The first clef in the sorted list is the
    	// fallback, and each later clef replaces it while its start is not after dur. Example:
    	// starts [0, 480] with signs [G, F] give G for dur 240 and F for dur 480.
    	int dur=getDurClef(chord);
    	// TorteVo's hand elements carry the staff number instead of a right or left name.
    	if (hand.getNodeName().equals("righthand") || ((Element)hand).getAttribute("_staff").equals("1")){
            if (Rclef_in_hand.length<1){
            	return "";
            }    		
	    	String clef=Rclef_in_hand[0];
	    	int i=1;
	    	while(i<Rclef_in_hand.length){
	    		if (dur<dur_Rclef_in_hand[i]) break;
	    		clef=Rclef_in_hand[i];
	    		i++;
	    	}
	    	return clef;
    	}
        // Every other hand element, including one whose _staff is not 1, reads the left-hand list.
        if (Lclef_in_hand.length<1){
        	return "";
        }    		
    	String clef=Lclef_in_hand[0];
    	int i=1;
    	while(i<Lclef_in_hand.length){
    		if (dur<dur_Lclef_in_hand[i]) break;
    		clef=Lclef_in_hand[i];
    		i++;
    	}
    	return clef;
    
    }
    
    /**
     * Exchange sort ascending by start position, swapping the sign array in step so both arrays
     * stay parallel; equal starts keep no guaranteed order.
     */
    private void sortDur( int[] dur, String[] clef){
    	for (int i=0; i<dur.length-1; i++){
    		for (int j=i+1; j<dur.length; j++){
    			if (dur[i]>dur[j]){
    				int tmp_dur=dur[i];
    				dur[i] = dur[j];
    				dur[j] = tmp_dur;
    				String tmp_clef=clef[i];
    				clef[i] = clef[j];
    				clef[j] = tmp_clef;
    			}
    		}
    	}
    }
     /**
      * Rebuilds the per-hand clef lists from this measure's clef elements, or, when it has none,
      * keeps only each hand's last clef so it carries into this measure at start 0. Skipped
      * entirely when no tenths was found, since vertical matching is then off.
      */
     private void CheckClefs( Node measure){
      	if (LineInterval==0.0) return; 	
    	NodeList clefs = ((Element) measure).getElementsByTagName("clef");
    	int n_clef =clefs.getLength(); 
    	if (n_clef<1){
    		if (Rclef_in_hand.length>0) Rclef_continue();
    		if (Lclef_in_hand.length>0) Lclef_continue();
    		return;
    	}
        String[] staff=new String[n_clef];
        int[] dur=new int[n_clef];
        int r_num=0;
        int l_num=0;
        for(int i=0; i<clefs.getLength(); i++){
        	staff[i]=getStaffClef(clefs.item(i));
        	dur[i]=getDurClef(clefs.item(i));
            // A clef with staff 2 goes only to the left list, staff 1 only to the right list, and
            // any other value, such as 0 when none is given, to both.
            if (!(staff[i].equals("2"))){
            	r_num ++;          	
           }
            if (!(staff[i].equals("1"))){
            	l_num ++;            	
            }
        }
        // A measure with clefs for only one staff still has to carry the other hand's last clef
        // forward.
        if (r_num<1){
         	if (Rclef_in_hand.length>0) Rclef_continue();
        }
        else {
           	// The arrays are replaced, not merged, so earlier measures' clefs are dropped once
           	// this measure has its own.
           	dur_Rclef_in_hand = new int[r_num];
           	Rclef_in_hand= new String[r_num];
           	int j=0;
            for (int i=0; i< clefs.getLength(); i++){
            	if (!(staff[i].equals("2"))){
            		Rclef_in_hand[j]=getSignClef(clefs.item(i));
            		dur_Rclef_in_hand[j]=dur[i];
            		j++;
            	}
            }
            this.sortDur(dur_Rclef_in_hand, Rclef_in_hand);
        }
        if (l_num<1){
        	if (Lclef_in_hand.length>0) Lclef_continue();
        }
        else {
        	dur_Lclef_in_hand = new int[l_num];
        	Lclef_in_hand= new String[l_num];
        	int j=0;
            for (int i=0; i< clefs.getLength(); i++){
            	if (!(staff[i].equals("1"))){
            		Lclef_in_hand[j]=getSignClef(clefs.item(i));
            		dur_Lclef_in_hand[j]=dur[i];
            		j++;
             	}
            }
            this.sortDur(dur_Lclef_in_hand, Lclef_in_hand);
        }
    }
    
    /**
     * Keeps the last entry, which after sortDur is the latest clef of the previous measure, and
     * restarts it at position 0. Callers call it only when the array is non-empty.
     */
    private void Rclef_continue(){
   		String p_clef=Rclef_in_hand[Rclef_in_hand.length-1];
		dur_Rclef_in_hand=new int[1];
		Rclef_in_hand=new String[1];
		dur_Rclef_in_hand[0]=0;
		Rclef_in_hand[0]=p_clef;
  }     
    private void Lclef_continue(){
   		String p_clef=Lclef_in_hand[Lclef_in_hand.length-1];
		dur_Lclef_in_hand=new int[1];
		Lclef_in_hand=new String[1];
		dur_Lclef_in_hand[0]=0;
		Lclef_in_hand[0]=p_clef;
    }     
     /**
      * A missing _d-start counts as 0; a non-numeric value makes parseInt throw.
      */
     private int getDurClef( Node clef){
     	String sd=((Element)clef).getAttribute("_d-start");
     	if (sd.equals("")){
     		return 0;
     	}
    	return Integer.parseInt(sd);
     }
     /**
      * Staff comes from a staff child's text, then a number attribute, else "0", which CheckClefs
      * gives to both hands.
      */
     private String getStaffClef( Node clef){
    	NodeList sfs = ((Element) clef).getElementsByTagName("staff"); 
    	if (sfs.getLength()<1){
    		// MusicXML gives the staff as the clef's number attribute.
    		if (((Element) clef).hasAttribute("number")) return ((Element) clef).getAttribute("number");
    		return "0";
    	}
    	return sfs.item(0).getFirstChild().getNodeValue();
     }
     /**
      * Returns "" when neither a type attribute nor a sign child exists; getNotePosY then gives
      * position 0.
      */
     private String getSignClef( Node clef){
    	// MusicXML gives the sign as a sign element instead of the type attribute.
    	if (((Element) clef).hasAttribute("type")) return ((Element) clef).getAttribute("type");
    	NodeList signs = ((Element) clef).getElementsByTagName("sign");
    	if (signs.getLength()<1) return "";
    	return signs.item(0).getFirstChild().getNodeValue();
     }
      
    /**
     * para.Fingering 0 removes every fingering first, so the loop below finds none to move; 1 and
     * 2 decide what happens to a group whose fingerings are not fewer than its notes (dropped, or
     * spread over the hand's simultaneous notes).
     */
    public void ReconstructFingersToChord(Document xmldoc, exec_paramter para){
     	if (para.Fingering==0){
    		RemoveFingering(xmldoc);
    	}
     	// Must run before CheckClefs, which returns at once while LineInterval is 0.
     	CheckTenth(xmldoc);
    	
    	xmldoc_p=xmldoc;
     	NodeList parts=xmldoc.getElementsByTagName("part");
     	for(int pp=0; pp<parts.getLength(); pp++){
     		Node part=parts.item(pp);
     		NodeList measures=((Element) part).getElementsByTagName("measure");
    	
     		for(int ii=0; ii<measures.getLength(); ii++){
     			Node measure=measures.item(ii);
     			NodeList hands=((Element) measure).getElementsByTagName("hand");
     			Node[] hand = new Node[hands.getLength()];
     			for(int i=0; i<hands.getLength(); i++) hand[i]=hands.item(i);
     			CheckClefs(measure);
    		
     			for (int ih=0; ih<hand.length; ih++){
     				NodeList tech_s=((Element) hand[ih]). getElementsByTagName("technical");
     				if (tech_s.getLength()<1) continue;   // for hand[ih]
     				// Copied because the loop appends new technical elements inside the hand,
     				// which would grow the live list and make them be visited again.
     				Node[] techs = new Node[tech_s.getLength()];
     				for (int i=0; i<techs.length; i++) techs[i]=tech_s.item(i);
     				for (int i=0; i< techs.length; i++){
     					Node tech=techs[i];
     					NodeList fings_t=((Element) tech). getElementsByTagName("fingering");
     					if (fings_t.getLength()<1) continue;   // for tech[i]
     					// Copied because moving a fingering out of tech shrinks the live list from
     					// getElementsByTagName.
     					Node[] fings=new Node[fings_t.getLength()];
     					for (int f=0; f< fings_t.getLength(); f++) fings[f]=fings_t.item(f) ;
    					
     					Node[] notes;
     					// A technical element inside a chord (up to four levels up) is matched
     					// against all of the chord's notes; otherwise it belongs to a single note,
     					// and one lying in neither is skipped.
     					Node chord=GetChord(tech);
     					if (chord!=null){
     						NodeList note_s=((Element) chord).getElementsByTagName("note");
     						notes=new Node[note_s.getLength()];
     						for( int j=0; j< notes.length; j++) 
     							notes[j]=note_s.item(j);
     					}
     					else{
     						chord=GetNote(tech);
     						if (chord == null)  continue;   // for tech[i]
     						notes = new Node[1];
     						notes[0]=chord;
     					}
    				
   		     		  	int n_num=notes.length;
   		     		  	// A lone rest counts as zero notes, so the equal-count branch never places
   		     		  	// fingerings on it.
   		     		  	if (n_num==1 && IsRest(notes[0])) n_num=0;
   		     		  	// Vertical matching applies only to a chord whose fingering count differs
   		     		  	// from its note count, and only when tenths were found.
   		     		  	if( n_num>1 && LineInterval != 0.0 &&
     							fings.length != notes.length ){
  		     		  	  String clef=getCurrentClef(chord, hand[ih]); 
   		     		  	  int j1=0;
   		     		  	 // Looks for any fingering within LineInterval of the note horizontally; a
   		     		  	 // missing or non-numeric relative-x counts as 0 and so also ends the
   		     		  	 // search, and a hit skips vertical matching for the whole group.
   		     		  	 for(j1=0;j1<fings.length;j1++){
   		     		  	    int r_x=0;
  		                   	try{
  		                   		r_x=Integer.parseInt(((Element)fings[j1]).getAttribute("relative-x"));
  		                   	}catch (NumberFormatException e){
   		           	     	}
  		                   	if (Math.abs(r_x)<LineInterval){
   		     		  	     	break;
   		           	     	}
   		     		  	 }
   		     		  	 // Here every fingering is shifted sideways by at least LineInterval, so
   		     		  	 // each is matched to the note whose getNotePosY is nearest its default-y
   		     		  	 // and under LineInterval2 away. Example with LineInterval2 5.0: default-y
   		     		  	 // -7 and note positions -4 and -9 give distances 3 and 2, so the second
   		     		  	 // note wins.
   		     		  	 if (j1==fings.length){
   		     		  	       int num_ch=0;
     		     		  	 for(int j=0;j<fings.length;j++){
   		                       int r_x=0, r_y=0;
   		                       try{
   		                       	r_x=Integer.parseInt(((Element)fings[j]).getAttribute("relative-x"));
   		                       }catch (NumberFormatException e){
   		               	     	}
   		                       if (Math.abs(r_x)>=LineInterval){
  		                          try{
  		                          	r_y=Integer.parseInt(((Element)fings[j]).getAttribute("default-y"));
  		                          }catch (NumberFormatException e){
  		           	     		  }
     		                       // Note that currently holds the fingering; a match to that same
     		                       // note leaves it in place.
     		                       Node notej=GetNote(fings[j]);
     		                       // 99999 marks no match yet; only notes nearer than
     		                       // LineInterval2 can replace it.
     		                       int jn_min=99999;
     		                       double r_y_dmax=99999;
     		                       for(int jn=0; jn<notes.length; jn++){
     		                         	double n_r_y=getNotePosY(notes[jn],clef);
     		                         	double wk_r_y_d=Math.abs(r_y-n_r_y);
     		                         	if (wk_r_y_d<LineInterval2 && wk_r_y_d<r_y_dmax){
     			                         	jn_min=jn;
   		                         			 r_y_dmax=wk_r_y_d;
     		                         	}
     		                         }
     		                         if (jn_min!=99999 &&
     		                        		 !(notej.isSameNode(notes[jn_min]))){
     		                        	 // The fingering moves into a new technical element
     		                        	 // appended to the matched note; DOM appendChild detaches
     		                        	 // it from its old parent.
     		                        	 Node technical=xmldoc_p.createElement("technical");
 										 technical.appendChild(fings[j]);     // insert across tags
     		                        	 notes[jn_min].appendChild(technical);
     		                        	 num_ch++;
     		                         }
   		                       }
     		     		  	 }
   		     		  	 // Only when every fingering moved is the group finished; otherwise all of
   		     		  	 // fings, moved ones included, go through the placement rules below.
   		     		  	 if (num_ch==fings.length) continue;
      		     		  }
      		     		  }
   		     		  	  
   		     		  	// Two fingerings with equal default-y (difference under y_def) are treated
   		     		  	// as a pair shown side by side: they are ordered left to right by
   		     		  	// relative-x and a new "-" fingering is inserted between them in the same
   		     		  	// parent.
   		     		  	if (fings.length==2){
      		     		  	 int i_f=checkAndsortFingerOrder(fings);
                    		 if (i_f== -2){
                    			 sort2XFingerOrder(fings);
   		     		 		Node bar=xmldoc.createElement("fingering");
   		     		 		bar.appendChild(xmldoc.createTextNode("-"));
                    		 		fings[1].getParentNode().insertBefore(bar, fings[1]);
                    			 // For a chord the whole technical element moves to an end note:
                    			 // sw is true when the first note is not lower than the last, so
                    			 // above placement lands on the higher end note and below
                    			 // placement on the lower one.
                    			 if (n_num !=1 ){
                    				 boolean sw=true;
       		     		  			 if (checkNoteOrder(notes)<0){
       		     		  				 sw=false;
       		     		  			 }
                    				 int na=0, nb=0;
                    				 for(int j=0; j<fings.length; j++){
                    					 if (((Element)fings[j]).getAttribute("placement").equals("above")) na++;
                    					 if (((Element)fings[j]).getAttribute("placement").equals("below")) nb++;
                    					 }
                    				 if (( na>0  && sw)||
                    						 (nb>0  && !sw) ) (notes[0]).appendChild(tech);
                    				 if (( nb>0  && sw)||
                    						 (na>0  && !sw) ) notes[notes.length-1].appendChild(tech);
                    			 }
                    			 // The pair is finished whether or not its technical element
                    			 // moved.
                    			 continue;
                    		 }
   		     		  	}
      		     		    		 
   		     		  	// Equal counts: fingerings are sorted by default-y, highest first, and
   		     		  	// matched one to one with the notes, reversed unless the first note is
   		     		  	// higher than the last. Example: notes [G4, C5, E5] and fingerings at y
   		     		  	// 30, 20, 10 give G4 the 10 one and E5 the 30 one.
   		     		  	if (fings.length==n_num){
   		     		  		// A single note already holds its only fingering.
   		     		  		if (notes.length==1) continue;
   		     		  		checkAndsortFingerOrder(fings);
   		     		  		int i_n=checkNoteOrder(notes);
   		     		  		if (i_n>0){
   		     		  			arrangeFingering(notes, fings, true); 
   		     		  		}
   		     		  		else{
   		     		  			arrangeFingering(notes, fings, false); 
   		     		  		}
   		     		  	}
   		     		  	else{
      		     		  		// Counted the same way as checkAndsortAndDevideFingerOrder, which
      		     		  		// also sends every placement other than above, including none, to
      		     		  		// the below list.
      		     		  		Node[] ab=null, bl=null;
      		     		  		int nb=0, na=0;
      		     		  		for(int j=0; j<fings.length; j++){
      		     		  			if (((Element)fings[j]).getAttribute("placement").equals("above")){ na++; }
      		     		  			else { nb++; }
      		     		  		}
      		     		  		if (na>0) ab=new Node[na];
      		     		  		if (nb>0) bl=new Node[nb];
      		     		  		checkAndsortAndDevideFingerOrder(fings, ab, bl);
      		     		  		// Fewer fingerings than notes: above fingerings fill notes from
      		     		  		// the highest down and below fingerings from the lowest up, so
      		     		  		// both groups can be placed at once.
      		     		  		if (fings.length<notes.length){
      		     		  			boolean sw=true;
      		     		  			if (checkNoteOrder(notes)<0){
      		     		  				sw=false;
      		     		  			}
      		     		  			if (na>0){
      		     		  				arrangeFingeringFromAbove(notes, ab, sw); 
      		     		  			}
      		     		  			if (nb>0){
      		     		  				arrangeFingeringFromBelow(notes, bl, sw); 
      		     		  			}
      		     		  		}
      		     		  		else if (para.Fingering==1){
      		     		  			for (int f=0; f<fings.length; f++) fings[f].getParentNode().removeChild(fings[f]);
      		     		  		}
      		     		  		else if (para.Fingering==2){// spread the fingerings over the notes sounding together in the hand
           		     		  		// Mode 2 replaces the notes with every non-rest note of the
           		     		  		// same hand starting with the first note, highest first, and
           		     		  		// places the group only if there are enough; a null result
           		     		  		// leaves the fingerings where they are.
           		     		  		notes=GetParaNotes(notes[0]);
         		     		  		if (!(notes==null)){
           		     		  			if (fings.length<=notes.length){
          		     		  				boolean sw=true;
          		     		  				if (checkNoteOrder(notes)<0){
          		     		  					sw=false;
          		     		  				}
          		     		  				if (na>0){
          		     		  					arrangeFingeringFromAbove(notes, ab, sw); 
         		     		  				}
          		     		  				if (nb>0){
         		     		  					arrangeFingeringFromBelow(notes, bl, sw); 
         		     		  				}
         		     		  			}
       		     		  				else{
           		     		  				for (int f=0; f<fings.length; f++) fings[f].getParentNode().removeChild(fings[f]);
           		     		  			}
           		     		  		}
         		     		  	}
      		     		  	}
     				}   // for technical
     			}  // for hands
     		} // for measures
     	}  // for parts
     }
     
     /**
      * Swaps the two nodes in the document and in the array when the first lies to the right; both
      * must share a parent. A failed parse stops reading, leaving any unread value at 0.
      */
     private void sort2XFingerOrder(Node[] fings){
    	 if (fings.length!=2) return;
    	 int x1=0, x0=0;
    	 try{
    		x0=Integer.parseInt(((Element)fings[0]).getAttribute("relative-x"));
             x1=Integer.parseInt(((Element)fings[1]).getAttribute("relative-x"));
    	 }catch (NumberFormatException e){
		}
    	 if (x0>x1){
    		 Node fin0=fings[0];
    		 Node fin1=fings[1];
    		 fin1.getParentNode().insertBefore(fin1, fin0);
    		 fings[0]=fin1;
    		 fings[1]=fin0;
    	 }
    	 return;
     }
     /**
      * Sorts fings by default-y, highest first, then copies above fingerings into ab and all
      * others into bl in that order; the caller must size ab and bl to exactly those counts. A
      * pair with equal default-y comes back unsorted.
      */
     private int checkAndsortAndDevideFingerOrder(Node[] fings, Node[] ab, Node[] bl){
    	int b=0, a=0;
 		 int r=checkAndsortFingerOrder(fings);
 		 for(int i=0; i<fings.length; i++){
 			 if (((Element)fings[i]).getAttribute("placement").equals("above")) a++;
 			 else b++;
 		 }
 		if (a>0) {
 			int n=0;
 			n=0;
         	for(int i=0; i<fings.length; i++){
        		 if (((Element)fings[i]).getAttribute("placement").equals("above")){
        			 ab[n]=fings[i];
        			 n++;
        		 }
        	 }
        }
 		if (b>0) {
 			int n=0;
 			n=0;
         	for(int i=0; i<fings.length; i++){
        		 if (!((Element)fings[i]).getAttribute("placement").equals("above")){
    				 bl[n]=fings[i];
    				 n++;
        		 }
        	 }
         }
        return r;
     }
     /**
      * default-y values are parsed as whole numbers, so a difference under 1 means equal.
      */
     private final int y_def=1;
     /**
      * Returns -2 for a pair with equal default-y without sorting, 0 for an empty array, else the
      * count after sorting in place from highest to lowest default-y; a missing or non-numeric
      * default-y counts as 0.
      */
     private int checkAndsortFingerOrder( Node[] fings){
    	 int leng=fings.length;
    	 if (leng<1) return 0;
    	 if (leng==2){
    		 int y1=0, y0=0;
    		 try{
    		 	y0=Integer.parseInt(((Element)fings[0]).getAttribute("default-y"));
    		    y1=Integer.parseInt(((Element)fings[1]).getAttribute("default-y"));
    		 }catch (NumberFormatException e){
    		 }
    		 if (Math.abs(y0-y1)<y_def){
    			 return -2;  // the two fingerings cannot be told apart vertically
    		 }
    	 }
    	 // After pass i, fings[i] holds the highest default-y of positions i onward; yi follows
    	 // the value now at i.
    	 for(int i=0; i<leng;i++){
    		 int yi=0;
    		 try{
    			 yi=Integer.parseInt(((Element)fings[i]).getAttribute("default-y"));
    		 }
    		 catch (NumberFormatException e){
    		 }
    		 for (int j=i+1; j<leng; j++){
    			 int yj=0;
    			 try{
    				 yj=Integer.parseInt(((Element)fings[j]).getAttribute("default-y"));
    			 }
    			 catch (NumberFormatException e){
    			 }
    			 if (yj>yi){
    				 Node tmp=fings[j];
    				 fings[j]=fings[i];
    				 fings[i]=tmp;
    				 yi=yj;
    			 }
    		 }
    	 }
    	 return leng; 	 
     }
    
     /**
      * Positive when the first note is higher than the last, negative when lower, 0 when equal or
      * fewer than two notes.
      */
     private int checkNoteOrder(NodeList notes ){
    	 if (notes.getLength()<2) return 0; // up
    	 int n1=getNotePitch(notes.item(0)) - getNotePitch(notes.item(notes.getLength()-1));
    	 return n1;
     }
     private int checkNoteOrder(Node[] notes ){
    	 if (notes.length<2) return 0; // up
    	 int n1=getNotePitch(notes[0]) - getNotePitch(notes[notes.length-1]);
    	 return n1;
     }

    
     /**
      * Diatonic pitch number: step C is 0 through B 6, plus 7 per octave, so C4 is 28 and E5 is
      * 37. Only step and octave are read; a note without them, such as a rest, gives -2 from the
      * defaults.
      */
     private int getNotePitch(Node note){
    	 NodeList steps = ((Element)note). getElementsByTagName("step");
        NodeList octaves = ((Element)note).getElementsByTagName("octave");
        int stp=0, oct=0, alt=0;
        int pitch=0;	
         String s_stp = "A";
         String s_oct = "-1";
         String s_alt = "0";
         if (steps.getLength()>0) s_stp = steps.item(0).getFirstChild().getNodeValue();
         if (octaves.getLength()>0) s_oct = octaves.item(0).getFirstChild().getNodeValue();
         pitch = ((s_stp.charAt(0) - "A".charAt(0)+5) % 7) + 
        		 7*Integer.parseInt(s_oct)
        		 ;
         return pitch;
     }
     /**
      * Gives fing[n] to notes[n], with fingerings reversed when order is false; needs at least as
      * many fingerings as notes. The note under the original technical keeps its fingering there,
      * so its index is skipped without moving anything.
      */
     private void arrangeFingering( Node[] notes,  Node[] fings, boolean order){
    	 Node org_tech=fings[0].getParentNode();
    	 Node org_note=GetNote(org_tech);
    	 
    	 Node[] fing = new Node[fings.length];
    	 int f_num=fings.length;
    	 if (!order){
    		 for (int n=0; n<f_num; n++) fing[n]=fings[f_num-n-1];
    	 }
    	 else{
    		 for (int n=0; n<f_num; n++) fing[n]=fings[n];
    	 }
    	 for (int n=0; n<notes.length; n++){
    		 Node note=notes[n];
    		 if (note.isSameNode(org_note)) continue;
    		 Node technical=xmldoc_p.createElement("technical");
    		 technical.appendChild(fing[n]);     // insert across tags
    		 note.appendChild(technical);
    	 }
    	 
     }
     /**
      * Same placement for notes given as a NodeList.
      */
     private void arrangeFingering( NodeList notes,  Node[] fings, boolean order){
    	 Node org_tech=fings[0].getParentNode();
    	 Node org_note=GetNote(org_tech);
    	 
    	 Node[] fing = new Node[fings.length];
    	 int f_num=fings.length;
    	 if (!order){
    		 for (int n=0; n<f_num; n++) fing[n]=fings[f_num-n-1];
    	 }
    	 else{
    		 for (int n=0; n<f_num; n++) fing[n]=fings[n];
    	 }
    	 for (int n=0; n<notes.getLength(); n++){
    		 Node note=notes.item(n);
    		 if (note.isSameNode(org_note)) continue;
    		 Node technical=xmldoc_p.createElement("technical");
    		 technical.appendChild(fing[n]);     // insert across tags
    		 note.appendChild(technical);
    	 }
    	 
     }
     /**
      * Checks the parent and then up to three more ancestors for an element named s, returning the
      * nearest; returns null when none of those four has that name.
      */
     private Node GetPNode(Node tech, String s){
       	Node p=tech.getParentNode();
       	if (p.getNodeName().equals(s)){
       		return p;
       	}
       	p=p.getParentNode();
     	if (p.getNodeName().equals(s)){
     		return p;
     	}
     	p=p.getParentNode();
     	if (p.getNodeName().equals(s)){
     		return p;
     	}
       	p=p.getParentNode();
      	if (p.getNodeName().equals(s)){
      		return p;
      	}
      	return null;
     }
     private Node GetNote(Node tech){
    	 return GetPNode(tech, "note");
     }
     private Node GetChord(Node tech){
    	 return GetPNode(tech, "chord");
     }
     /**
      * Same climb as GetPNode but over five levels, matching either hand element name.
      */
     private Node GetHand(Node tech){
      	Node p=tech.getParentNode();
      	if (p.getNodeName().equals("righthand") || 
      			p.getNodeName().equals("lefthand")){
      		return p;
      	}
      	p=p.getParentNode();
     	if (p.getNodeName().equals("righthand") || 
   			p.getNodeName().equals("lefthand")){
   		return p;
   	}
     	p=p.getParentNode();
    	if (p.getNodeName().equals("righthand") || 
  			p.getNodeName().equals("lefthand")){
  		return p;
  	}
    	p=p.getParentNode();
     	if (p.getNodeName().equals("righthand") || 
   			p.getNodeName().equals("lefthand")){
   		return p;
   	}
     	p=p.getParentNode();
    	if (p.getNodeName().equals("righthand") || 
    			p.getNodeName().equals("lefthand")){
    		return p;
    	}
      	return null;
     }
     private String GetDStart(Node n){
    	 return GetAttr(n, "_d-start");
     }
     private String GetDEnd(Node n){
    	 return GetAttr(n, "_d-end");
     }
     /**
      * Falls back to the parent's attribute, so a note inside a chord takes the chord's _d-start
      * or _d-end; returns "" when neither has it.
      */
     private String GetAttr(Node n, String a){
    	 String val = ((Element) n). getAttribute(a);
    	 if (!(val.equals(""))) {
    		return val;
    	}
    	 val = ((Element) n.getParentNode()).getAttribute(a);
    	 return val;
     }
     private boolean IsRest( Node note){
     	NodeList rests = ((Element)note). getElementsByTagName("rest");
         if (rests.getLength()>0){
        	 return true;
         }
         return false;
     }
     /**
      * Scratch buffer for GetParaNotes, holding up to 32 matching notes; num_wk is reset on each
      * call.
      */
     private Node wk[]=new Node[32];
     private int num_wk=0;
     // non-rest notes of the same hand starting together with org_note, highest pitch first
     private Node[] GetParaNotes(Node org_note){
    	 Node hand=GetHand(org_note);
    	 // Returns null when no hand element encloses the note within five levels or no start
    	 // position is known.
    	 if (hand==null) return null;
    	 String o_dstart=GetDStart(org_note);
    	 if (o_dstart.equals("")) return null;
    	 
    	 num_wk=0;
    	 NodeList notes=((Element)hand).getElementsByTagName("note");
    	 for(int i=0; i<notes.getLength(); i++){
    		 Node note=notes.item(i);
    		 if  (!(o_dstart.equals(GetDStart(note)))           ) continue;
    		 // Notes whose end equals their start take no time and are left out, as are rests.
    		 if  ( (o_dstart.equals(GetDEnd(note)))           ) continue;
    		 if (IsRest(note)) continue;
    		 wk[num_wk]=note;
    		 num_wk++;
    	 }
    	 if (num_wk==0) return null ;
    	 Node[] note_s = new Node[num_wk];
    	 for (int i=0; i<num_wk; i++) {
    		 note_s[i]=wk[i];
    	 }
         // Sorts by getNotePitch, highest first, with the same exchange pattern as
         // checkAndsortFingerOrder.
         for(int i=0; i<num_wk; i++){
	       	int yi=getNotePitch(note_s[i]);
	       	for (int j=i+1; j<num_wk; j++){
    			int yj=getNotePitch(note_s[j]);
		       	if (yj>yi){
	 				 Node tmp=note_s[j];
    				 note_s[j]=note_s[i];
   					 note_s[i]=tmp;
   					 yi=yj;
	       		}
	       	}
	    }
      	return note_s;
     }
     /**
      * up_down true keeps the note order and false reverses it, so true for descending notes puts
      * the highest first; fings[n] then goes to notes[n] for as many pairs as the shorter array
      * allows. The original note's index is skipped, leaving that fingering where it was.
      */
     private void arrangeFingeringFromAbove( NodeList note_s, Node[] fings, boolean up_down){
    	 Node org_tech=fings[0].getParentNode();
    	 Node org_note=GetNote(org_tech);
    	 int n_num=note_s.getLength();
    	 Node[] notes = new Node[n_num];
    	 if (!up_down){
    		 for (int n=0; n<n_num; n++) notes[n]=note_s.item(n_num-n-1);
    	 }
    	 else{
    		 for (int n=0; n<n_num; n++) notes[n]=note_s.item(n);
    	 }
    	 int f_num = fings.length;
    	 if (f_num<n_num) n_num=f_num;
    	 for (int n=0; n<n_num; n++){
    		 Node note=notes[n];
    		 if (note.isSameNode(org_note)) continue;
    		 Node technical=xmldoc_p.createElement("technical");
    		 technical.appendChild(fings[n]);     // insert across tags
    		 note.appendChild(technical);
    	 }
    	 
     }
     /**
      * Reverses the fingerings to lowest default-y first and flips the note order, so the lowest
      * note gets the lowest fingering. Example: below fingerings at y -80 and -90 with descending
      * notes [E5, C5]: C5 gets the -90 one, E5 the -80 one.
      */
     private void arrangeFingeringFromBelow( NodeList note_s, Node[] fings, boolean up_down){
    	 Node[] fig = new Node[fings.length];
    	 for (int i=0; i<fig.length; i++) fig[i]=fings[-i-1+fig.length] ;
     	 arrangeFingeringFromAbove( note_s, fig, !up_down);
    	 
     }
        
     /**
      * Node-array overload of arrangeFingeringFromAbove with the same ordering and skipping rules.
      */
     private void arrangeFingeringFromAbove( Node[] note_s, Node[] fings, boolean up_down){
    	 Node org_tech=fings[0].getParentNode();
    	 Node org_note=GetNote(org_tech);
    	 int n_num=note_s.length;
    	 Node[] notes = new Node[n_num];
    	 if (!up_down){
    		 for (int n=0; n<n_num; n++) notes[n]=note_s[n_num-n-1];
    	 }
    	 else{
    		 for (int n=0; n<n_num; n++) notes[n]=note_s[n];
    	 }
    	 int f_num = fings.length;
    	 if (f_num<n_num) n_num=f_num;
    	 for (int n=0; n<n_num; n++){
    		 Node note=notes[n];
    		 if (note.isSameNode(org_note)) continue;
    		 Node technical=xmldoc_p.createElement("technical");
    		 technical.appendChild(fings[n]);     // insert across tags
    		 note.appendChild(technical);
    	 }
    	 
     }
     /**
      * Node-array overload of arrangeFingeringFromBelow, with the same reversal of fingerings and
      * note order.
      */
     private void arrangeFingeringFromBelow( Node[] note_s, Node[] fings, boolean up_down){
    	 Node[] fig = new Node[fings.length];
    	 for (int i=0; i<fig.length; i++) fig[i]=fings[-i-1+fig.length] ;
     	 arrangeFingeringFromAbove( note_s, fig, !up_down);
    	 
     }
     
    /**
     * Removes every fingering element found inside measures of parts, leaving the technical
     * elements that held them.
     */
    private void RemoveFingering(Document xmldoc){
    	NodeList parts=xmldoc.getElementsByTagName("part");
    	for(int pp=0; pp<parts.getLength(); pp++){
    		Node part=parts.item(pp);
    		NodeList measures=((Element) part).getElementsByTagName("measure");
    	
    		for(int ii=0; ii<measures.getLength(); ii++){
    			Node measure=measures.item(ii);
        		NodeList fings=((Element) measure).getElementsByTagName("fingering");
        		// the list is live: removing a node shrinks it, so index 0 is taken each time
        		for (int i=0; i<fings.getLength(); i--,i++){
        			Node fing=fings.item(i);
        			fing.getParentNode().removeChild(fing);
        		}
     		}
    	}
    }
}
