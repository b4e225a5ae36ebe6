package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Reshapes the score DOM: numbers melody elements, moves sfz into notes, and turns wedges into
 * crescendo and diminuendo markers. It also gathers zero-length elements out of the hands, sorts
 * them by position and hands them back.
 */
class StructureChange {
    public Document xmldoc;
    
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

}
