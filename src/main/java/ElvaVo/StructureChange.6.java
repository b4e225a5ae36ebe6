package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Rearranges the melodies in xmldoc. Zero-length elements (barlines, endings, directions) are
 * lifted out into a holding node and then put back next to the notes whose _d-start matches
 * theirs.
 */
class StructureChange {

	public Document xmldoc;
	public exec_paramter parameter;

	/**
	 * Moves barline and ending elements for one staff from every melody of hand into tmp_elements.
	 * Only elements with equal _d-start and _d-end qualify, and they are appended in melody order.
	 */
	private void getDirEtcFromHandWithStaff( Node tmp_elements, Node hand, String staff ) {
		/* -------------------------------------------

			Xh部分からdirection以外の要素を抽出する

		------------------------------------------- */

		boolean only_braline_ending = true;

		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		NodeList	src_melody_list			= hand.getChildNodes();				// hand(soflat)の子要素(つまり下のmelody一つ一つ)

		for( int j=0; j<src_melody_list.getLength(); j++ ) {						// j ... number of melodys in this hand
			Node	melody				= src_melody_list.item(j);		// nodelist of melody n hand (soflat) 
			if( !melody.getNodeName().equals( "melody" ) ) {
				continue;
			}

			/*
				<melody>の下の要素を見ていく
			*/ 
			NodeList src_elemets_list = melody.getChildNodes();
			for( int i=0; i<src_elemets_list.getLength(); i++ ) {		// i ... number of elements in this melody
				Node src_element = src_elemets_list.item(i);

				if( src_element.getNodeName().equals( "#text" ) || src_element.getNodeName().equals( "backup" ) ) {
					continue;
				}
				// Always true here, so only barline and ending elements are collected.
				if( only_braline_ending ) {
					String src_name = src_element.getNodeName();
					if( !src_name.equals( "barline" ) && !src_name.equals( "ending" ) ) {
						continue;
					}
				}
				// getElementsByTagName searches all descendants, and only the first staff found
				// decides. An element with no staff matches every staff.
				NodeList stfs = ( ( Element )src_element ).getElementsByTagName( "staff" );
				if(  stfs.getLength() != 0 && !staff.equals( stfs.item(0).getFirstChild().getNodeValue() ) ) {
					continue;
				}

				String ds = ( ( Element )src_element ).getAttribute( "_d-start" );
				// DOM getAttribute yields an empty string for an absent attribute, so elements
				// without _d-start stay in place.
				if( ds==null || ds.length()==0 ) {
					continue;
				}
				int Dstart = Integer.parseInt( ds );

				// If _d-start is present, _d-end must be numeric too, or parseInt throws
				// NumberFormatException.
				int Dend = Integer.parseInt( ( ( Element )src_element ).getAttribute( "_d-end" ) );
				// Only zero-duration items move, e.g. _d-start 960 and _d-end 960. Notes with a
				// length stay.
				if( Dstart != Dend ) {	// direction etc
					continue;	// skip
				}
				// Elements for which selectCNode finds an sfz stay in the melody.
				Node sfz = selectCNode( src_element, "sfz", null );
				if( sfz != null ) {
					continue;	// skip SFZ
				}
				src_element.getParentNode().removeChild( src_element );		// Xh部分からdirection以外の要素を抽出する
				tmp_elements.appendChild( src_element );
				// The live child list shrinks by one after removal, so stepping back keeps the
				// next sibling from being skipped.
				i--;
				continue;
			}
		}
	}

	//ORG
	private void getDirEtcFromHandWithStaff_Org( Node tmp_elements, Node hand, String staff ) {
		/* -------------------------------------------

			Xh部分からdirection以外の要素を抽出する

		------------------------------------------- */

		boolean only_braline_ending = false;

		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		NodeList	src_melody_list			= hand.getChildNodes();				// hand(soflat)の子要素(つまり下のmelody)

		// Same filter as getDirEtcFromHandWithStaff, but with only_braline_ending false, so any
		// element kind with zero duration on the staff is collected.
		for( int j=0; j<src_melody_list.getLength(); j++ ) {						// j ... number of melodys in this hand
			Node	melody				= src_melody_list.item(j);		// nodelist of melody n hand (soflat) 
			if( !melody.getNodeName().equals( "melody" ) ) {
				continue;
			}

			/*
				<melody>の下の要素を見ていく
			*/ 
			NodeList src_elemets_list = melody.getChildNodes();
			for( int i=0; i<src_elemets_list.getLength(); i++ ) {		// i ... number of elements in this melody
				Node src_element = src_elemets_list.item(i);

				if( src_element.getNodeName().equals( "#text" ) || src_element.getNodeName().equals( "backup" ) ) {
					continue;
				}
				if( only_braline_ending ) {
					String src_name = src_element.getNodeName();
					if( !src_name.equals( "barline" ) && !src_name.equals( "ending" ) ) {
						continue;
					}
				}
				NodeList stfs = ( ( Element )src_element ).getElementsByTagName( "staff" );
				if(  stfs.getLength() != 0 && !staff.equals( stfs.item(0).getFirstChild().getNodeValue() ) ) {
					continue;
				}

				String ds = ( ( Element )src_element ).getAttribute( "_d-start" );
				if( ds==null || ds.length()==0 ) {
					continue;
				}
				int Dstart = Integer.parseInt( ds );

				int Dend = Integer.parseInt( ( ( Element )src_element ).getAttribute( "_d-end" ) );
				if( Dstart != Dend ) {	// direction etc
					continue;	// skip
				}
				Node sfz = selectCNode( src_element, "sfz", null );
				if( sfz != null ) {
					continue;	// skip SFZ
				}
				src_element.getParentNode().removeChild( src_element );		// Xh部分からdirection以外の要素を抽出する
				tmp_elements.appendChild( src_element );
				i--;
				continue;
			}
		}
	}

	/**
	 * Collects every zero-duration element of all staves from hand's melodies into tmp_elements,
	 * with no staff test.
	 */
	private void getDirEtcFromHand( Node tmp_elements, Node hand ) {
		/* -------------------------------------------

			Xh部分からdirection以外の要素を抽出する

		------------------------------------------- */

		boolean only_braline_ending = false;

		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		NodeList	src_melody_list			= hand.getChildNodes();				// hand(soflat)の子要素(つまり下のmelody)

		for( int j=0; j<src_melody_list.getLength(); j++ ) {						// j ... number of melodys in this hand
			Node	melody				= src_melody_list.item(j);		// nodelist of melody n hand (soflat) 

			if( melody.getNodeName().equals( "melody" ) ) {
				NodeList src_elemets_list = melody.getChildNodes();
				for( int i=0; i<src_elemets_list.getLength(); i++ ) {		// i ... number of elements in this melody
					Node src_element = src_elemets_list.item(i);

					if( src_element.getNodeName().equals( "#text" ) || src_element.getNodeName().equals( "backup" ) ) {
						continue;
					}
					if( only_braline_ending ) {
						String src_name = src_element.getNodeName();
						if( !src_name.equals( "barline" ) && !src_name.equals( "ending" ) ) {
							continue;
						}
					}

					String ds = ( ( Element )src_element ).getAttribute( "_d-start" );
					if( ds==null || ds.length()==0 ) {
						continue;
					}
					int Dstart = Integer.parseInt( ds );

					int Dend = Integer.parseInt( ( ( Element )src_element ).getAttribute( "_d-end" ) );
					if( Dstart != Dend ) {	// direction etc
						continue;	// skip
					}
					Node sfz = selectCNode( src_element, "sfz", null );
					if( sfz != null ) {
						continue;	// skip SFZ
					}
					src_element.getParentNode().removeChild( src_element );		// Xh部分からdirection以外の要素を抽出する
					tmp_elements.appendChild( src_element );
					// Compensates for the live list shrinking after the move.
					i--;
				}
			}
		}
	}

	/**
	 * Puts the elements held in tmp_elements back into hand's melodies. Each one is placed before
	 * the melody element with the same _d-start. Leftovers go to the last melody, and barlines are
	 * then pruned and reordered.
	 */
	private void alignToHand( Node hand, Node tmp_elements ) {
		int num1 = 0;
		NodeList tmp_elemets_list = tmp_elements.getChildNodes();
		if( tmp_elemets_list.getLength() == 0 ) {
		    return;
		}
		// A holder with only whitespace text children leaves the hand unchanged.
		for( int n = 0; n < tmp_elemets_list.getLength(); n++ ) {
		    if( !tmp_elemets_list.item( n ).getNodeName().equals( "#text" ) ) {
			num1++;
		    }
		}
		if( num1 == 0 ) {
		    return;
		}

		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		// Live list of all melody descendants in document order. The last one receives the
		// directions and leftovers.
		NodeList	tmp_melody_list			= ( ( Element )hand ).getElementsByTagName( "melody" );
		String 		num_hand = ( ( Element )hand.getParentNode() ).getAttribute( "number" );
		Node 		n_melody = null;

                for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
                        n_melody = tmp_melody_list.item( i1 );
                        NodeList list_in_melody = n_melody.getChildNodes();	// Get Tmp-melodyのリスト
			int max_Dstart = 0;

			// Each melody gets its own deep copy of the barlines, so inserting into one melody
			// does not use them up for the next.
			if( tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
			    Node elements = tmp_elements.cloneNode( true );
			    tmp_elemets_list = elements.getChildNodes( );
			    // Endings are removed from the copies for every melody after the first, so only
			    // the first melody receives an ending.
			    if( i1 != 0 ) {
				for( int ii = 0; ii < tmp_elemets_list.getLength(); ii++ ) {
                                        Node end = tmp_elemets_list.item( ii );
                                        if( end.getNodeName().equals( "ending" ) ) {
                                                end.getParentNode().removeChild( end );
                                        }
                                }
			    }
			}else {
                                tmp_elemets_list = tmp_elements.getChildNodes();	// Xh部分の直下の要素を全てリストと一文字ずつ比較
			}

                        for( int j1=0; j1<list_in_melody.getLength(); j1++ ) {
                                Node element = list_in_melody.item( j1 );
				if( element.getNodeName().equals( "#text" ) || element.getNodeName().equals( "backup" ) || element.getNodeName().equals( "beam-group" ) ) {
                                        continue;
                                }
				String ds = ( ( Element )element ).getAttribute( "_d-start" );
				if( ds==null || ds.length()==0 ) { continue; } 
				int Dstart = Integer.parseInt( ds );

				// Every held element whose _d-start equals this element's start is inserted right
				// before it.
				for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
				    Node n_elem = tmp_elemets_list.item( k1 );
				    int N_Dstart = Integer.parseInt( ( ( Element )n_elem ).getAttribute( "_d-start" ) );
				    if( Dstart == N_Dstart ) {
					max_Dstart = Dstart;
					// Barlines from other holders are cloned into each melody. Everything else is
					// moved, so only the first melody with a matching start gets it.
					if( n_elem.getNodeName().equals( "barline" ) && !tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
					    Node t_elem = n_elem.cloneNode( true );
					    n_melody.insertBefore( t_elem, element );
					    // The insertion pushes element one place later in the live list, so j1 is
					    // advanced to stay on it.
					    j1++;
					} else {
					    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下の Dstartが同じものをpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
					    n_melody.insertBefore( n_elem, element );		// handへ移動
					    k1--;
					    j1++;
					}
				    }
				}
			}

			//小節線
                        for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                            // Barlines that start after the last matched _d-start have no element
                            // to sit before, so a clone is appended at the melody's end.
                            Node n_elem = tmp_elemets_list.item( k1 );
			    if( n_elem != null ) {
				if( n_elem.getNodeName() != null ) {
				if( !n_elem.getNodeName().equals( "#text" ) ) {
				    if( n_elem.getNodeName().equals( "barline" ) && !tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
					int N_Dstart = Integer.parseInt( ( ( Element )n_elem ).getAttribute( "_d-start" ) );
					if( N_Dstart > max_Dstart ) {
					    Node t_elem = n_elem.cloneNode( true );
					    n_melody.appendChild( t_elem );
					}		
				    } 
				}
				}
			    }
			}
		}

		//direction (最後のmelodyへ移動)
		int n_dir = 0;
                // After the melody loop, tmp_elemets_list and n_melody refer to the last melody,
                // so the steps below fill only that melody.
                for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                    Node n_elem = tmp_elemets_list.item( k1 );
		    if( n_elem != null ) {
			if( n_elem.getNodeName() != null ) {
			if( !n_elem.getNodeName().equals( "#text" ) ) {
			    if( n_elem.getNodeName().equals( "direction" ) ) {
				n_dir++;
			    }
			}
			}
		    }
                }
		int nd = 0;
                for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                    Node n_elem = tmp_elemets_list.item( k1 );
		    if( n_elem != null ) {
			if( n_elem.getNodeName() != null ) {
			if( !n_elem.getNodeName().equals( "#text" ) ) {
			    if( n_elem.getNodeName().equals( "direction" ) ) {
				String nds = (String)n_elem.getFirstChild().getNodeValue();	// type
				// A single direction, or rm_direction 0, moves every direction. With an even count
				// above one and rm_direction not 0, directions stay in tmp_elements.
				if( n_dir == 1 || parameter.rm_direction == 0 ) {
				    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionをpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
				    n_melody.appendChild( n_elem );		// handへ移動
				    nd++;
				    k1--;
				} else if( n_dir % 2 == 1 ) {
				    if( nds.equals( "stop" ) && nd == 0 ) {
					n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionをpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
					n_melody.appendChild( n_elem );		// handへ移動
					nd++;				
				    } else {
					// With rm_direction 1, the other directions are dropped instead of being
					// moved.
					if( parameter.rm_direction == 1 ) {
					    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionをpeakして破棄
					}
				    }
				    k1--;
				}
			    }else{
				// Every other remaining element, barlines included, moves to the last melody.
				n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下から他の要素をpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
				n_melody.appendChild( n_elem );		// handへ移動
				k1--;	
			    }
			}
			}
		    }
		}

		// Barlines with repeat-forward are kept only in the first melody, and all other barlines
		// only in the last. The barline list is live, so j2 steps back after each removal.
		for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
			n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {			
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			
						// 線形探索

			    Node bar = bar_list.item( j2 );
			    // nullnode is a fresh element never in the tree, so an identity comparison with it
			    // means nothing was found.
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat != nullnode ) {	// repeat element found
				if( i1 != 0 ) {
					bar.getParentNode().removeChild( bar );
					j2--;
				}
			    } else {
				if( i1 != tmp_melody_list.getLength()-1 ) {				// 最後のmelody以外から削除
					bar.getParentNode().removeChild( bar );
					j2--;
				}
			    }
			}
		}

		// Move backward barline to its front element

		for( int i1=tmp_melody_list.getLength()-1; i1>=0; i1-- ) {	// reverse loop
			n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat != nullnode ) {	// repeat element found
				// A repeat-forward barline whose _d-end equals the previous sibling's _d-start is
				// moved in front of that sibling, e.g. both 480.
				String Cur_End = ( ( Element )bar ).getAttribute( "_d-end" );
				Node Pre_Node = bar.getPreviousSibling();
				if( Pre_Node != null ) {
				    String Pre_Start = ( ( Element )Pre_Node ).getAttribute( "_d-start" );
				    if( Cur_End.equals( Pre_Start ) ) {		// barline's end is equal to the start of previous element
					bar.getParentNode().removeChild( bar );
					Pre_Node.getParentNode().insertBefore( bar, Pre_Node );
				    }
				}
			    }
			}
		}

		// Move forward barline to its end element

		for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
			n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat == nullnode ) {
				// For a barline without repeat-forward, a next sibling whose _d-end equals the
				// barline's _d-start is moved in front of it, e.g. both 960.
				String Cur_Start = ( ( Element )bar ).getAttribute( "_d-start" );
				Node Next_Node = bar.getNextSibling();
				if( Next_Node != null ) {
				    String Next_End = ( ( Element )Next_Node ).getAttribute( "_d-end" );
				    if( Cur_Start.equals( Next_End ) ) {		// barline's start is equal to the end of next element
					bar.getParentNode().removeChild( Next_Node );
					bar.getParentNode().insertBefore( Next_Node, bar );
				    }
				}
			    }
			}
		}
	}

	/**
	 * Same steps as alignToHand, but directions are handled inside each melody's pass and trace
	 * output goes to standard output. Endings are not removed from the barline copies.
	 */
	private void alignToHandBUG( Node hand, Node tmp_elements ) {
		Node nullnode = ( Node )xmldoc.createElement( "nullnode" );
		NodeList tmp_elemets_list = null;
		NodeList tmp_melody_list = ( ( Element )hand ).getElementsByTagName( "melody" );
		String 		num_hand = ( ( Element )hand.getParentNode() ).getAttribute( "number" );

		System.out.print( "start" );
                for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
			Node n_melody = tmp_melody_list.item( i1 );
                        NodeList list_in_melody = n_melody.getChildNodes();	// Get Tmp-melodyのリスト
			System.out.println( "    mmmmmmmmmmmmmmmm (" + i1 + "," + tmp_melody_list.getLength() + ") num_ele_in_melody = " + list_in_melody.getLength() );
			int max_Dstart = 0;

			if( tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
			    Node elements = tmp_elements.cloneNode( true );
			    tmp_elemets_list = elements.getChildNodes( );
			}else {
                                tmp_elemets_list = tmp_elements.getChildNodes();	// Xh部分の直下の要素を全てリストと一文字ずつ比較
			}

                        for( int j1=0; j1<list_in_melody.getLength(); j1++ ) {
                                Node element = list_in_melody.item( j1 );
				if( element.getNodeName().equals( "#text" ) || element.getNodeName().equals( "backup" ) || element.getNodeName().equals( "beam-group" ) ) {
                                        continue;
                                }
				String ds = ( ( Element )element ).getAttribute( "_d-start" );
				System.out.println( "##=x=x=## In alignToHand (" + i1 + "," + j1 + ")   src_element = " + element.getNodeName() + ", ds = " +  ds + ", num_tmp_ele = " + tmp_elemets_list.getLength() );
				if( ds==null || ds.length()==0 ) { continue; } 
				int Dstart = Integer.parseInt( ds );

				for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
				    Node n_elem = tmp_elemets_list.item( k1 );
				    int N_Dstart = Integer.parseInt( ( ( Element )n_elem ).getAttribute( "_d-start" ) );
				    System.out.println( "NodeName(i1="+i1+",k1="+k1+",j1="+j1+") <" + Dstart + "," + N_Dstart + "> " + hand.getNodeName() + " = " + n_elem.getNodeName() + ", num_melody = " + tmp_melody_list.getLength());
				    if( Dstart == N_Dstart ) {
					max_Dstart = Dstart;
					if( n_elem.getNodeName().equals( "barline" ) && !tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
					    Node t_elem = n_elem.cloneNode( true );
					    n_melody.insertBefore( t_elem, element );
					    j1++;
					} else {
					    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下の Dstartが同じものをpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
					    n_melody.insertBefore( n_elem, element );		// handへ移動
					    k1--;
					    j1++;
					}
				    }
				}
			}

			//direction
			int n_dir = 0;
                        // Counts the directions still held when this melody's pass starts.
                        for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                            Node n_elem = tmp_elemets_list.item( k1 );
			    if( n_elem != null ) {
				if( n_elem.getNodeName() != null ) {
				if( !n_elem.getNodeName().equals( "#text" ) ) {
				    if( n_elem.getNodeName().equals( "direction" ) ) {
					n_dir++;
				    }
				}
				}
			    }
                        }
			int nd = 0;
                        for( int k1=0; k1<tmp_elemets_list.getLength(); k1++ ) {
                            Node n_elem = tmp_elemets_list.item( k1 );
			    if( n_elem != null ) {
				if( n_elem.getNodeName() != null ) {
				if( !n_elem.getNodeName().equals( "#text" ) ) {
				    if( n_elem.getNodeName().equals( "barline" ) && !tmp_elements.getNodeName().equals( "tmp-barlines" ) ) {
					//小節線
					int N_Dstart = Integer.parseInt( ( ( Element )n_elem ).getAttribute( "_d-start" ) );
					if( N_Dstart > max_Dstart ) {
					    Node t_elem = n_elem.cloneNode( true );
					    n_melody.appendChild( t_elem );
					}		
				    } else if( n_elem.getNodeName().equals( "direction" ) ) {
					String nds = (String)n_elem.getFirstChild().getNodeValue();	// type
					// The direction is detached before any decision, so one that is not appended
					// is discarded.
					n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionを外す
					if( n_dir == 1 || parameter.rm_direction == 0 ) {
					    n_melody.appendChild( n_elem );		// handへ移動
					    nd++;
					    k1--;
					} else {
					    if( n_dir % 2 == 1 ) {
						if( nds.equals( "stop" ) && nd == 0 ) {
						    n_melody.appendChild( n_elem );		// handへ移動
						    nd++;				
						} else if( parameter.rm_direction == 1 && nds.equals( "stop" ) && nd == 0 ) {
						    n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下からdirectionをpeakして破棄
						}
					    }
					    k1--;
				 	}
				    }else{
					n_elem.getParentNode().removeChild( n_elem );	// tmp_elements直下から他の要素をpeakしてHandにいれる。よって次からpeak可能性がなくなるので省く
					n_melody.appendChild( n_elem );		// handへ移動
					k1--;	
				    }
				}
				}
			    }
			}
		}
                for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {

			Node n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {			
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			
						// 線形探索

			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat != nullnode ) {	// repeat element found
				if( i1 != 0 ) {
					bar.getParentNode().removeChild( bar );
					j2--;
				}
			    } else {
				if( i1 != tmp_melody_list.getLength()-1 ) {				// 最後のmelody以外から削除
					bar.getParentNode().removeChild( bar );
					j2--;
				}
			    }
			}
		}

		// Move backward barline to its front element

		for( int i1=tmp_melody_list.getLength()-1; i1>=0; i1-- ) {	// reverse loop

			Node n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat != nullnode ) {	// repeat element found
				String Cur_End = ( ( Element )bar ).getAttribute( "_d-end" );
				Node Pre_Node = bar.getPreviousSibling();
				if( Pre_Node != null ) {
				    String Pre_Start = ( ( Element )Pre_Node ).getAttribute( "_d-start" );
				    if( Cur_End.equals( Pre_Start ) ) {		// barline's end is equal to the start of previous element
					bar.getParentNode().removeChild( bar );
					Pre_Node.getParentNode().insertBefore( bar, Pre_Node );
				    }
				}
			    }
			}
		}

		// Move forward barline to its end element

		for( int i1=0; i1<tmp_melody_list.getLength(); i1++ ) {
			Node n_melody = tmp_melody_list.item( i1 );	

			NodeList bar_list = ( ( Element )n_melody ).getElementsByTagName( "barline" );
			if( bar_list.getLength() == 0 ) {
			    continue;
			}

			for( int j2 = 0; j2 < bar_list.getLength(); j2++ ) {
			    Node bar = bar_list.item( j2 );
			    Node repeat = selectCNode( bar, "repeat-forward", nullnode );					// barlineの下にrepeat-forwardがあるか
			    if( repeat == nullnode ) {
				String Cur_Start = ( ( Element )bar ).getAttribute( "_d-start" );
				Node Next_Node = bar.getNextSibling();
				if( Next_Node != null ) {
				    String Next_End = ( ( Element )Next_Node ).getAttribute( "_d-end" );
				    if( Cur_Start.equals( Next_End ) ) {		// barline's start is equal to the end of next element
					bar.getParentNode().removeChild( Next_Node );
					bar.getParentNode().insertBefore( Next_Node, bar );
				    }
				}
			    }
			}
		}
	}
}
