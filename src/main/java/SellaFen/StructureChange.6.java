package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class StructureChange {
    public Document xmldoc;
    public exec_paramter parameter;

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
}
