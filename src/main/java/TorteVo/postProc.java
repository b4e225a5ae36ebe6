/*
 * Rewrites a parsed score tree of part, measure, hand and melody elements in place through a chain
 * of passes started by trans. The passes move marks such as endings, clefs, jumpmarks, harmonies
 * and fingerings to where later readers group or share them, and fill attributes such as _d-start,
 * _d-end, _type-r and _type-s. Most passes walk every part and measure and note the current part
 * id and measure number in i_part and i_measure. On an exception they report those through
 * ErrorMessage and set SystemCode.ExecCode to 1 instead of rethrowing. A set of sibling-walking
 * helpers finds neighbouring notes, chords, melodies and measures for them.
 */
package TorteVo;

import JaldeLia.CompareNode;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import param.exec_paramter;

public class postProc {
	/**
	 * The tree every pass reads and edits in place; each pass sees the changes left by the passes
	 * before it.
	 */
	private Document doc;
	/**
	 * Kept from the constructor and handed only to getPrevNotePosition and getNextNotePosition by
	 * BarlineResetDstart.
	 */
	private PrintWriter ppw;
	
	/**
	 * Part id and measure number of the element being worked on, reset at the start of most passes
	 * and written into the warning when a pass catches an exception. BarlineResetDstart,
	 * correctJumpmark and fingering declare same-named locals instead, so during those passes
	 * these fields are not updated.
	 */
	private String i_part;
	private String i_measure;
	
	/**
	 * コンストラクタ
	 * @param x パース対象のDocument
	 * @param pw デバッグ用プリントライター
	 */
	public postProc(Document x,PrintWriter pw){
		// Only stores the tree and the writer; nothing is read from the tree until trans runs.
		doc = x;
		ppw = pw;
		i_part    = "";
		i_measure = "";
	}
	
	/**
	 * 情報の付け替え対象と変換を行う
	 */
	void trans(){
		
		//変換時のエラー時のエラー情報に用いる
		i_part    = "";
		i_measure = "";
		
		// The passes share the tree, these error-location fields and the TorteVo_2.type_r_list
		// queue. Every pass except type_r catches its own exceptions, so this catch mainly sees
		// failures from the first call or from type_r and its helpers, and such a failure skips
		// every pass after it.
		try{
			exec_paramter parameter = new exec_paramter();
			CompareNode cn = new CompareNode();
			cn.CheckAndSetRepeatForwardAt1stMeasure(doc,parameter);
			// ending goes first so that an ending moved into a melody is then timed by addDStart
			// from the note after it in that melody. An ending appended to the end of the previous
			// melody has no note after it and gets the measure's _dur.
			ending();
			omitStop();
			attribute_all();
			clef();
			// In this class grace_slash is the only method that offers nodes to
			// TorteVo_2.type_r_list, so it has to run before type_r, which empties that queue.
			grace_slash();
			grace_slash2();
			type_r();
			harmonyGroup();
			// addDStart writes the ending _d-start that addOtherPart mode 3 compares with note
			// starts to decide where each copied ending goes.
			addDStart();
			addOtherPart();
			// BarlineResetDstart sets each barline and jumpmark _d-start from the neighbouring
			// notes; BarlineJumpmark, next, pairs jumpmarks with barlines by comparing exactly
			// those values.
			BarlineResetDstart();
			BarlineJumpmark();
			correctJumpmark();
			arpeggiate();
			fingering();
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	/**
	 *  MusicXMLの要素の_d-startを付け加えるメソッド
	 */
	void addDStart(){
		
		// addNodeに_d-startを付け足したい要素を加える(ending,clefなど)
		String[] addNode = {"ending", "clef","tremolo-group"};
		
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
		
		try {
			// The element names are handled one after another, each with a full walk of all parts
			// and measures; nothing is moved here, only _d-start is written.
			for(int i=0; i<addNode.length; i++){
				NodeList parts = doc.getElementsByTagName("part");
				for (int j=0;j<parts.getLength();j++) {
					i_part = ((Element)parts.item(j)).getAttribute("id");
					
					NodeList measures = ((Element)parts.item(j)).getElementsByTagName("measure");
					for (int k=0;k<measures.getLength();k++) {
						Node measure = measures.item(k);
						i_measure = ((Element)measure).getAttribute("number");
						// The measure's _dur is the start given to an element with nothing after
						// it, that is, one sitting at the end of the measure.
						String dur = ((Element)measure).getAttribute("_dur");
						NodeList addTargets = ((Element)measure).getElementsByTagName(addNode[i]);
						for (int l=0;l<addTargets.getLength();l++) {
							// next starts at the element itself, whose own name is never note, so
							// the first real test falls on its following sibling.
							Node next = addTargets.item(l);
							
							// Inside a melody the start is taken from the first later sibling
							// named note, skipping text and also any chord siblings; with none,
							// the measure's _dur is used. Example: a clef followed by a note with
							// _d-start 480 gets 480, and a clef after the last note of a measure
							// with _dur 1920 gets 1920.
							if(addTargets.item(l).getParentNode().getNodeName().equals("melody")) {
								while(true) {
									if(next == null){
										((Element)addTargets.item(l)).setAttribute("_d-start",dur);
										break;
									}
									
									if(next.getNodeName().equals("note")) {
										((Element)addTargets.item(l)).setAttribute(
												"_d-start",
												((Element)next).getAttribute("_d-start")
										);
										break;
									}
									next = next.getNextSibling();
									
									
								}
							}else{
								// Outside a melody only the very next sibling node is checked:
								// being the last child gives the measure's _dur, while any
								// following node, even a whitespace text node, gives 0.
								next = next.getNextSibling();
								if(next == null){
									((Element)addTargets.item(l)).setAttribute("_d-start",dur);
								}else{
									((Element)addTargets.item(l)).setAttribute("_d-start","0");
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
	}


	
	/**
	 * 最初のパートにある要素を他のパート・handへ付け替える(パートとhandが1つだけの場合は何もしない)
	 */
	void addOtherPart() {
		// {親要素名, 対象要素名, 処理モード, 付け替え先の親要素名, 比較モード}
		String[][] copyNodeNameBuff = 	{
				{"hand","jumpmark","1","hand","0"},
				{"attributes","rehearsal","0","attribute-all","1"},
				{"attributes","metronome","0","attribute-all","2"},
				{"barline","barline-fermata","2","barline","3"},
				{"melody","ending","3","melody","4"}
		};
		
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";

		try{
			NodeList parts = doc.getElementsByTagName("part");
			// With a single part holding a single hand there is no other place to copy to, so
			// nothing happens; with one part but several hands the copying still runs.
			if(parts.getLength()==1) {
				NodeList hands = ((Element)parts.item(0)).getElementsByTagName("hand");
				if(hands.getLength() == 1) {
					return;
				}
			}
			
			// The first part is the source: only its elements are copied or moved, and it is also
			// where mode 0 gathers elements shared by all parts.
			Node part1 = parts.item(0);
			
			// Each row reads: the name of the parent the element must sit directly under, the
			// element name, the handling mode, the parent to place it in, and the compare mode for
			// checkSameNode. Mode 0 (rehearsal, metronome) moves an element that every part shares
			// into the first part. Modes 1 to 3 (jumpmark, barline-fermata, ending) copy the
			// element into the other hands of the measures with the same number.
			for(int i=0;i < copyNodeNameBuff.length;i++) {
				String copyNodeName = copyNodeNameBuff[i][1];
				String copyNodeParentName = copyNodeNameBuff[i][0];
				String copyNodeMode = copyNodeNameBuff[i][2];
				String NodeParentName = copyNodeNameBuff[i][3];
				String CopyNodeNum = copyNodeNameBuff[i][4];
				
				// copyNodes is a live list over the first part, and moving nodes in mode 0 would
				// shift it, so its items are copied into copyNodeTmp before any change.
				NodeList copyNodes = ((Element)part1).getElementsByTagName(copyNodeName);
				if(copyNodes.getLength()==0) {
					continue;
				}
				int num_copyNodes = copyNodes.getLength();
				Node [] copyNodeTmp = new Node[num_copyNodes];
				for(int j=0;j<num_copyNodes;j++) {
					copyNodeTmp[j] = copyNodes.item(j);
				}
				
				for(int j=0;j<num_copyNodes;j++) {
					
					Node copyNode = copyNodeTmp[j];
					Node copyNodeParent = copyNode.getParentNode();
					// Only elements whose direct parent carries the row's parent name count, e.g.
					// a jumpmark directly under hand; the same element nested elsewhere is
					// skipped.
					if(!copyNodeParent.getNodeName().equals(copyNodeParentName)) {
						continue;
					}

					String copyMeasureNo = "";
					
					// Start of the source element, written by addDStart for endings; mode 3
					// inserts each copy before the note or chord with this same start.
					String dStart = ((Element) copyNode).getAttribute("_d-start");
					
					// Climbs from the parent to the nearest measure ancestor to get the number
					// used to find the matching measure in every part. An element outside any
					// measure, or in a measure without a number, is skipped.
					Node copyMeasure = copyNodeParent;
					while(copyMeasure != null) {
						if(copyMeasure.getNodeName().equals("measure")) {
							copyMeasureNo = ((Element) copyMeasure).getAttribute("number");
							break;
						}
						
						copyMeasure = copyMeasure.getParentNode();
					}
					if(copyMeasureNo.equals("")) {
						continue;
					}

					// Measures are paired across parts by equal number attribute, not by position,
					// so a number used by two measures of a part makes both of them targets.
					for(int k=0;k < parts.getLength();k++) {
						i_part = ((Element)parts.item(k)).getAttribute("id");
						
						NodeList measures = ((Element)parts.item(k)).getElementsByTagName("measure");
						String measureNo = "";
						for(int m=0;m<measures.getLength();m++) {
							measureNo = ((Element)measures.item(m)).getAttribute("number");
							i_measure = measureNo;
							if(!measureNo.equals(copyMeasureNo)) {
								continue;//同じインデックスのmeasureでないとき
							}
							
							//最初のパートにだけ付け替える処理
							if(copyNodeMode.equals("0")) {
								// Mode 0 acts only while scanning the first part; the checking and
								// removing steps below reach into the other parts themselves.
								if(k>0) {
									continue;
								}
								else {
									//他のパートに同じ要素がない場合は付け替えをせず終了
									Node checkNode = copyNodeTmp[j];
									boolean checkFlag = false;
									boolean missFlag = false;
									// checkFlag is overwritten for every same-numbered measure in
									// each later part, and missFlag records any such measure
									// lacking an equal element, which rules the element out.
									for(int kk=1;kk < parts.getLength();kk++) {
										NodeList msrs = ((Element)parts.item(kk)).getElementsByTagName("measure");
										for(int mm=0;mm<msrs.getLength();mm++) {
											String msrNo = ((Element)msrs.item(mm)).getAttribute("number");
											if(msrNo.equals(measureNo)) {
												// checkSameNode decides whether an element in the
												// other part counts as the same: compare mode 1 for
												// rehearsal (tag name and first text value) and 2
												// for metronome (element children with equal text).
												NodeList targets = ((Element)msrs.item(mm)).getElementsByTagName(copyNodeName);
												if(targets.getLength()==0) {
													checkFlag = false;
												}
												for(int ll=0;ll<targets.getLength();ll++) {
													if(!checkSameNode(targets.item(ll),copyNode,CopyNodeNum)) {
														checkFlag = false;
													}
													else {
														checkFlag = true;
														break;
													}
												}
												if(!checkFlag) {
													missFlag = true;
												}
											}
										}
									}
									// No match elsewhere, or a later part lacking it: this element
									// stays where it is and the search for it ends.
									if(!checkFlag || missFlag) {
										break;
									}
									
									
									// Moving step. At kk 0 the source element goes into the
									// attribute-all element of this measure. For every later part,
									// each element equal to it is removed from that whole part,
									// not only from this measure.
									for(int kk=0;kk < parts.getLength();kk++) {
										if(kk==0) {
											//copyNode付け替えする部分
											Node cloneNode = copyNode.cloneNode(true);
											NodeList NodesTmp = ((Element)measures.item(m)).getElementsByTagName(NodeParentName);
											if(NodesTmp.getLength()==0) {
												// No attribute-all in this measure yet: one is
												// created as its first child and the source moved
												// into it.
												Node NodeParentNode = doc.createElement(NodeParentName);
												((Element)measures.item(m)).insertBefore(NodeParentNode,((Element)measures.item(m)).getFirstChild());
												NodeParentNode.appendChild(copyNode);
											}
											else {
												NodeList copyTmp = ((Element)NodesTmp.item(0)).getElementsByTagName(copyNodeName);
												boolean copyMode = false;

												// If attribute-all already holds an equal element,
												// the source is not appended and stays where it was.
												for(int n=0;n<copyTmp.getLength();n++) {
													if(checkSameNode(copyNode,copyTmp.item(n),CopyNodeNum)) {	
														copyMode = true;
													}
												}

												if(!copyMode) {
													((Element)NodesTmp.item(0)).appendChild(copyNode);
												}
											}
											// Drops attributes elements of this measure that have
											// no child nodes at all; one holding only whitespace
											// text still has a child and stays. n steps back after
											// a removal so the same index of the live list is read
											// again.
											NodeList attributes = ((Element)measures.item(m)).getElementsByTagName("attributes");
											for(int n=0;n<attributes.getLength();n++) {
												if(!attributes.item(n).hasChildNodes()) {
													attributes.item(n).getParentNode().removeChild(attributes.item(n));
													n--;
												}
											}
										}
										else {
											//element要素削除部分
											NodeList targets = ((Element)parts.item(kk)).getElementsByTagName(copyNodeName);
											// Removing from the live targets list shifts later
											// items down, so ll steps back to test the element
											// that moved into this index.
											for(int ll=0;ll<targets.getLength();ll++) {
												if(checkSameNode(targets.item(ll),copyNode,CopyNodeNum)) {
													Node targetParent = targets.item(ll).getParentNode();
													targetParent.removeChild(targets.item(ll));
													// An emptied parent is removed as well;
													// hasChildNodes counts whitespace text, so only a
													// parent left with nothing at all goes.
													if(!targetParent.hasChildNodes()) {
														targetParent.getParentNode().removeChild(targetParent);
													}
													ll--;
												}
											}
										}
									}
									
									// Once moved, this element's search ends: the remaining
									// measures of the first part are skipped, and later parts skip
									// mode 0 anyway.
									break;
									
								}
							}
							else {
								// Modes 1 to 3: every hand in each part's matching measure gets a
								// copy, except the first hand of the first part, which is taken as
								// the place the source lives.
								NodeList hands = ((Element)measures.item(m)).getElementsByTagName("hand");
								for(int l=0;l<hands.getLength();l++) {
									if(k == 0 && l == 0) {
										continue;
									}
									// A hand that already contains an element equal to the source
									// under the row's compare mode gets no copy; the test looks at
									// all descendants of the hand.
									NodeList copyTmp = ((Element)hands.item(l)).getElementsByTagName(copyNodeName);
									boolean copyMode = false;
									for(int n=0;n<copyTmp.getLength();n++) {
										if(checkSameNode(copyNode,copyTmp.item(n),CopyNodeNum)) {	
											copyMode = true;
										}
									}
									
									if(!copyMode) {
										// Jumpmark copy: a source _d-start of "0" puts the clone
										// first in the hand, any other value appends it as the
										// hand's last child.
										if(copyNodeMode.equals("1")) {
											Node cloneNode = copyNode.cloneNode(true);
											String copyNodeStart = ((Element)copyNode).getAttribute("_d-start");
											if(copyNodeStart.equals("0")) {
												((Element)hands.item(l)).insertBefore(cloneNode,hands.item(l).getFirstChild());
											}
											else {
												hands.item(l).appendChild(cloneNode);
											}
										}
										else if(copyNodeMode.equals("2")) {
											// Fermata copy. A hand without a barline gets a clone
											// of the source's whole barline. Otherwise the fermata
											// clone is appended to the hand's barline whose
											// _d-start equals that of the source's barline. When
											// none matches, the whole barline is cloned and
											// appended. Example: a source barline at 1920 and a
											// hand barline at 1920 means only the fermata is
											// added.
											NodeList barlines = ((Element)hands.item(l)).getElementsByTagName("barline");
											Node cloneBarline = copyNode.getParentNode().cloneNode(true);
											Node cloneNode = copyNode.cloneNode(true);
											
											if(barlines.getLength()==0) {
												hands.item(l).appendChild(cloneBarline);
											}
											else {
												boolean appendCheck = false;
												String copyBarlineStart = ((Element)copyNode.getParentNode()).getAttribute("_d-start");
												for(int ll=0;ll<barlines.getLength();ll++) {
													String BarlineStart = ((Element)barlines.item(ll)).getAttribute("_d-start");
													if(BarlineStart.equals(copyBarlineStart)) {
														barlines.item(ll).appendChild(cloneNode);
														appendCheck = true;
													}
												}
												if(!appendCheck) {
													hands.item(l).appendChild(cloneBarline);
												}
											}
											
										}
										else if(copyNodeMode.equals("3")) {
											// Ending copy: in each melody of the hand a clone is
											// inserted before the first note or chord child whose
											// _d-start equals the source's. A melody with no such
											// child gets none, and a hand with no melody is
											// skipped. Example: a source ending at 0 lands before
											// the melody's first note starting at 0.
											NodeList melodies = ((Element)hands.item(l)).getElementsByTagName("melody");
											if(melodies.getLength()==0) {
												continue;
											}
											
											for(int ll=0;ll<melodies.getLength();ll++) {
												NodeList melody_children = ((Element)melodies.item(ll)).getChildNodes();
												int num_melody_children = melody_children.getLength();
												// Children are copied into an array so the insertion
												// does not shift the live child list while it is
												// being scanned.
												Node [] melody_child_tmp = new Node[num_melody_children];
												for(int ii=0;ii<num_melody_children;ii++) {
													melody_child_tmp[ii] = melody_children.item(ii);
												}
												for(int ii=0;ii<num_melody_children;ii++) {
													Node melody_child = melody_child_tmp[ii];
													if( melody_child.getNodeName().equals("note") || melody_child.getNodeName().equals("chord") ) {
														String melody_child_dStart = ((Element) melody_child).getAttribute("_d-start");
														if(melody_child_dStart.equals(dStart)) {
															Node cloneNode = copyNode.cloneNode(true);
															melodies.item(ll).insertBefore(cloneNode,melody_child);
															break;
														}
													}
												}
												
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	

	
	/**
	 * 2つのnodeがmodeによって指定した部分において等しいかを判断する
	 * @param node1 チェック対象のノード1
	 * @param node2 チェック対象のノード2
	 * @param mode 比較モード 0:子要素のタグ名、1:タグ名と内容、2:子要素のタグ名と内容、3:タグ名、4:タグ名とnumber,type属性
	 * @return true:等しい false:等しくない
	 */
	boolean checkSameNode(Node node1,Node node2,String mode){
		// Mode 0: true when every element child name of node1 also appears among node2's element
		// children; text and comment nodes are ignored and node2 may have extra children. Example:
		// node1 holding segno against node2 holding segno and coda gives true, the reverse gives
		// false, and a node1 without element children gives true.
		if(mode=="0") {
			NodeList child1 = node1.getChildNodes();
			NodeList child2 = node2.getChildNodes();
			
			boolean check1 = true;
			boolean check2 = true;
			
			for(int i=0;i < child1.getLength();i++){
		    	String child1_NodeName = child1.item(i).getNodeName();
		    	if(child1_NodeName.equals("#comment") || child1_NodeName.equals("#text")){
		    		continue;
		    	}
		    	check2 = false;
		    	for(int j=0;j < child2.getLength();j++){
		    		String child2_NodeName = child2.item(j).getNodeName();
		    		if(child2_NodeName.equals("#comment") || child2_NodeName.equals("#text")){
		    			continue;
		    		}
		    		if(child1_NodeName.equals(child2_NodeName)){
		    			check2 = true;
		    		}
		    	}
		    	if(!check2) {
		    		check1 = false;
		    	}
		    }
		    return check1;
		}
		else if(mode=="1") {
			// Mode 1: same tag name and same value of the first child, normally the text. node1
			// must have a first child, while a childless node2 gives a null value and so no match.
			// Example: two rehearsal elements both holding A match.
			String child1_name = node1.getNodeName();
			String child2_name = node2.getNodeName();
			String child1_value = node1.getFirstChild().getNodeValue();
			Node child2_first = node2.getFirstChild();
			String child2_value = child2_first == null ? null : child2_first.getNodeValue();

			if(child1_name.equals(child2_name) && child1_value.equals(child2_value)) {
				return true;
			}
			else{
				return false;
			}
		}
		else if(mode =="2") {
			// Mode 2: every element child of node1 needs a same-named child of node2 whose first
			// child holds the same value, and each compared child must itself have a first child.
			// Example: a metronome with beat-unit quarter and per-minute 120 matches another with
			// those two values even if node2 has more children.
			NodeList child1 = node1.getChildNodes();
			NodeList child2 = node2.getChildNodes();
			
			boolean check1 = true;
			
			for(int i=0;i < child1.getLength();i++){
		    	String child1_NodeName = child1.item(i).getNodeName();
		    	if(child1_NodeName.equals("#comment") || child1_NodeName.equals("#text")){
		    		continue;
		    	}
		    	String child1_value = child1.item(i).getFirstChild().getNodeValue();
		    	boolean check2 = false;
		    	for(int j=0;j < child2.getLength();j++){
		    		String child2_NodeName = child2.item(j).getNodeName();
		    		if(child2_NodeName.equals("#comment") || child2_NodeName.equals("#text")){
		    			continue;
		    		}
		    		String child2_value = child2.item(j).getFirstChild().getNodeValue();
		    		if(child1_NodeName.equals(child2_NodeName) && child1_value.equals(child2_value)){
		    			check2 = true;
		    		}
		    	}
		    	if(!check2) {
		    		check1 = false;
		    	}
		    }
			
			boolean check3 = true;
			boolean check4 = true;

		    for(int i=0;i < child1.getLength();i++){
		    	String child1_NodeName = child1.item(i).getNodeName();
		    	if(child1_NodeName.equals("#comment") || child1_NodeName.equals("#text")){
		    		continue;
		    	}
		    	String child1_value = child1.item(i).getFirstChild().getNodeValue();
		    	check4 = false;
		    	for(int j=0;j < child2.getLength();j++){
		    		String child2_NodeName = child2.item(j).getNodeName();
		    		if(child2_NodeName.equals("#comment") || child2_NodeName.equals("#text")){
		    			continue;
		    		}
		    		String child2_value = child2.item(j).getFirstChild().getNodeValue();
		    		if(child1_NodeName.equals(child2_NodeName) && child1_value.equals(child2_value)){
		    			check4 = true;
		    		}
		    	}
		    	if(!check4) {
		    		check3 = false;
		    	}
		    }
		    if(check1 && check3) {
		    	return true;
		    }
		    else {
		    	return false;
		    }
		}
		else if(mode=="3") {
			// Mode 3 compares the tag name alone, so any two barline-fermata elements are equal.
			String node1_NodeName = node1.getNodeName();
			String node2_NodeName = node2.getNodeName();
			
			if(node1_NodeName.equals(node2_NodeName)) {
				return true;
			}else {
				return false;
			}
			
		}else if(mode=="4") {
			// Mode 4: tag name plus the number and type attributes. An absent attribute reads as
			// an empty string, so two endings that both lack type agree on that point.
			String node1_NodeName = node1.getNodeName();
			String node2_NodeName = node2.getNodeName();

			String node1_number = ((Element)node1).getAttribute("number");
			String node1_type = ((Element)node1).getAttribute("type");
			String node2_number = ((Element)node2).getAttribute("number");
			String node2_type = ((Element)node2).getAttribute("type");
			
			if(node1_NodeName.equals(node2_NodeName) && node1_number.equals(node2_number) && node1_type.equals(node2_type)) {
				return true;
			}else {
				return false;
			}
		}
		// Any other mode string gives false.
		return false;
	}
	
	
	/**
	 * バーラインとジャンプマークの前後関係をただす
	 */
	void BarlineJumpmark() {
		
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
		
		try{
			NodeList parts = doc.getElementsByTagName("part");
			for(int k=0;k < parts.getLength();k++){
	        	
	        	i_part = ((Element)parts.item(k)).getAttribute("id");
	        	
	           	NodeList measures = ((Element)parts.item(k)).getElementsByTagName("measure");
	           	for(int i=0;i < measures.getLength();i++){
	           		
	           		Node measure = measures.item(i);
	           		
	           		i_measure = ((Element)measure).getAttribute("number");
	           		
	           		NodeList jumpmarks = ((Element)measure).getElementsByTagName("jumpmark");
	           		if(jumpmarks.getLength()==0) {
	           			continue;
	           		}
	           		
	           		// Jumpmarks are copied into an array first because the moves below would
	           		// reorder the live list.
	           		int num_jumpmark = jumpmarks.getLength();
	           		Node[] jumpmark_tmp = new Node[num_jumpmark];
	           		for(int j=0;j<num_jumpmark;j++) {
	           			jumpmark_tmp[j] = jumpmarks.item(j);
	           		}
	           		
	           		for(int j=0;j<num_jumpmark;j++) {
	           			
	           			Node jumpmark = jumpmark_tmp[j];
	           			String j_start = ((Element)jumpmark).getAttribute("_d-start");
	           			
	           			// A jumpmark holding repeat-backward goes before the nearest earlier
	           			// sibling barline with the same _d-start. Earlier siblings of other names,
	           			// melodies included, are passed over, and without such a barline it stays.
	           			// Example: melody, barline at 1920, jumpmark(repeat-backward) at 1920
	           			// becomes melody, jumpmark, barline.
	           			NodeList repeatBackwards = ((Element)jumpmark).getElementsByTagName("repeat-backward");
	           			if (repeatBackwards.getLength()>0) {
	           				Node note = jumpmark;
	           				while(true) {
	           					note = note.getPreviousSibling();
	           					if(note == null) {
	           						break;
	           					}
	           					if(note.getNodeName().equals("barline")) {
	           						String b_start = ((Element)note).getAttribute("_d-start");
	           						if(j_start.equals(b_start)) {
	           							jumpmark.getParentNode().insertBefore(jumpmark, note);
	           							break;
	           						}
	           					}           					
	           				}
	           			}else {
	           				
	           				// Other jumpmarks look forward. A melody reached first leaves things
	           				// as they are. A barline reached first is moved in front of the
	           				// jumpmark. Reaching the end makes sure a barline directly precedes
	           				// it. Example: jumpmark(dc), barline becomes barline, jumpmark(dc).
	           				Node note = jumpmark;
	           				while(true) {
	           					note = note.getNextSibling();
	           					if(note == null) {
	           						
	           						// At the end of the siblings, the nearest earlier sibling that
	           						// is not text or comment must be a barline. Otherwise an empty
	           						// barline with the jumpmark's _d-start is created just before
	           						// it. If only text precedes the jumpmark, the walk reaches
	           						// null and the catch reports the measure.
	           						Node prev_node = jumpmark;
	           						do {
	           							prev_node = prev_node.getPreviousSibling();
	           						}while(prev_node.getNodeName().equals("#text") || prev_node.getNodeName().equals("#comment"));
	           						if( prev_node.getNodeName().equals("barline") == false ) {
										Node barline = doc.createElement("barline");
										jumpmark.getParentNode().insertBefore(barline, jumpmark);
										String d_start = ((Element) jumpmark).getAttribute("_d-start");
										((Element) barline).setAttribute("_d-start", d_start);
									}
	           						break;
	           					}else if(note.getNodeName().equals("melody")) {
	           						break;
	           					}else if(note.getNodeName().equals("barline")) {
	           						jumpmark.getParentNode().insertBefore(note,jumpmark);
	           						break;
	           					}
	           				}
	           			}
	           		}
	           		
	           	}
			}
		}
		catch(Exception e) {
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",54,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}



	/**
	 * harmonyがついていればharmony-group要素を付ける
	 */
	void harmonyGroup() {
		
		i_part = "";
		i_measure = "";
		
		try{
			NodeList parts = doc.getElementsByTagName("part");
			for(int iii=0;iii < parts.getLength();iii++){
	           	
				i_part = ((Element)parts.item(iii)).getAttribute("id");
				
				// Parts without any harmony element are left untouched.
				NodeList harmonies = ((Element)parts.item(iii)).getElementsByTagName("harmony");
				if(harmonies.getLength()==0) {
					continue;
				}
				
				NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
				// State carried across the measures of one part. harmony_on turns true at the
				// first hand with harmonies and stays true. last_harmony holds a copy of the last
				// harmony of the most recent such hand, whatever its staff. harmony_check marks
				// the staff numbers 1 to 9 that ever had a harmony.
				boolean harmony_on = false;
				Node last_harmony = null;
				boolean harmony_check[] = new boolean[10];
				for(int i=0;i < 10;i++) {
					harmony_check[i] = false;
				}
				harmonies = ((Element)parts.item(iii)).getElementsByTagName("harmony-group");
				
				for(int ii=0;ii < measures.getLength();ii++){
				
					i_measure = ((Element)measures.item(ii)).getAttribute("number");
				
					NodeList hands = ((Element)measures.item(ii)).getElementsByTagName("hand");
					for(int h=0;h < hands.getLength();h++){
						
						
						NodeList melodies = ((Element)hands.item(h)).getElementsByTagName("melody");
						if(melodies.getLength()==0) {
							continue;
						}
						
						// The first melody's _dur serves as the hand's measure length; harmony
						// starts, stem values and the final harmony's end are all measured against
						// it.
						int dur = Integer.parseInt( ((Element)melodies.item(0)).getAttribute("_dur") );
						String hand_staff = ((Element)hands.item(h)).getAttribute("_staff");
						
						harmonies = ((Element)hands.item(h)).getElementsByTagName("harmony");
						String harmony_xml = "harmonygroup" + String.valueOf(i_measure) + "_" + "0" + ".xml";
						if(harmonies.getLength()==0) {

							// A hand with no harmony, once one has been seen, gets a harmony-group
							// holding a copy of last_harmony stretched from 0 to the measure's
							// _dur, marked _type-s 5th, with its first offset removed.
							if(harmony_on) {
								
								Node harmony_group = doc.createElement("harmony-group");
								hands.item(h).appendChild(harmony_group);
								last_harmony = last_harmony.cloneNode(true);
								harmony_group.appendChild(last_harmony);
								
								((Element)last_harmony).setAttribute("_d-start","0");
								((Element)last_harmony).setAttribute("_d-end",((Element)measures.item(ii)).getAttribute("_dur"));
								((Element)last_harmony).setAttribute("_type-s","5th");

								
								
								NodeList offsets = ((Element)last_harmony).getElementsByTagName("offset");
								if(offsets.getLength()>0) {
									last_harmony.removeChild(offsets.item(0));
								}
								
							}
							continue;
						}
						else {
							//harmonyがある場合、hand_staffのharmony_checkをtrueにする
							harmony_on = true;
							int i_hand_staff = Integer.parseInt(hand_staff);
							if(i_hand_staff>=1 && i_hand_staff<10) {
								harmony_check[i_hand_staff] = true;
							}
							
							int num_harmonies = harmonies.getLength();
							Node [] harmony_tmp = new Node[num_harmonies];
							for(int i=0;i < num_harmonies;i++) {
								harmony_tmp[i] = harmonies.item(i);
							}
							Node harmony_group_tt = doc.createElement("harmony-group");

							for(int i=0;i < num_harmonies;i++) {
								Node harmony = harmony_tmp[i];
								
								int n_d_start = 0;
								int n_d_end = 0;

								int h_d_start = 0;
								int h_d_end   = 0;

								int h_offset  = 0;

								// The value of the first offset is added to the start found below,
								// shifting the harmony relative to the note it precedes.
								NodeList offsets = ((Element)harmony).getElementsByTagName("offset");
								if(offsets.getLength()>0) {
									h_offset = Integer.parseInt(offsets.item(0).getFirstChild().getNodeValue());
									for(int k=0;k<offsets.getLength();k++) {
										offsets.item(k).getParentNode().removeChild(offsets.item(k));
								    }
								}
								// The harmony starts at the first following sibling note or chord
								// plus the offset and provisionally ends where that note ends.
								// With no such sibling it starts at dur plus the offset and ends
								// at 0. Example: offset -120 before a note spanning 480 to 960
								// gives 360 to 960.
								Node next_note = harmony;
								while(true) {
									if(next_note == null) {
										h_d_start = dur + h_offset;
										break;
									}
									if(next_note.getNodeName().equals("note")|| next_note.getNodeName().equals("chord")) {
										n_d_start = Integer.parseInt(((Element)next_note).getAttribute("_d-start"));
										n_d_end   = Integer.parseInt(((Element)next_note).getAttribute("_d-end"));
										h_d_start = n_d_start + h_offset;
										h_d_end = n_d_end ;
										break;
									}
									next_note = next_note.getNextSibling();
								}
								((Element)harmony).setAttribute("_d-start",String.valueOf(h_d_start));
								((Element)harmony).setAttribute("_d-end"  ,String.valueOf(h_d_end));
								
								
								// Each harmony is moved out of the melody into a detached
								// harmony-group that is used only for sorting.
								harmony_group_tt.appendChild(harmony);

								
							}
							
							
							
							harmonies = ((Element)harmony_group_tt).getElementsByTagName("harmony");
							num_harmonies = harmonies.getLength();
							Node [] harmony_buff = new Node[num_harmonies];
							// Selection by rising _d-start: each round takes the smallest start
							// among the harmonies not yet picked, with 999999 as the "none yet"
							// bound. Example: starts 960, 0, 480 come out as 0, 480, 960.
							// Harmonies with the same _d-start keep their order.
							boolean [] harmony_picked = new boolean[num_harmonies];
							int start_max = 999999;
							int ss = -1;
							for(int k=0;k < num_harmonies;k++) {
								for(int kk=0;kk < num_harmonies;kk++) {
									int h_start = Integer.parseInt( ((Element)harmonies.item(kk)).getAttribute("_d-start") );
									if(!harmony_picked[kk] && h_start < start_max) {
										start_max = h_start;
										ss = kk;
									}
								}
								harmony_buff[k] = harmonies.item(ss);
								harmony_picked[ss] = true;
								start_max = 999999;
								ss = -1;
							}
							
							
							// After sorting each harmony ends where the next begins; the last
							// keeps the end taken from its note until the recomputation further
							// down.
							for(int k=0;k< num_harmonies-1;k++) {
								String end = ((Element)harmony_buff[k+1]).getAttribute("_d-start");
								((Element)harmony_buff[k]).setAttribute("_d-end",end);
							}
							
							Node harmony_group = doc.createElement("harmony-group");
							for(int k=0;k < num_harmonies;k++) {
								harmony_group.appendChild(harmony_buff[k]);
							}
							// The sorted harmonies go into a new harmony-group appended as the
							// hand's last child.
							hands.item(h).appendChild(harmony_group);
							
							
							// harmonies now lists the hand's harmonies in document order, that is,
							// the sorted group, and it is live, so a harmony inserted below joins
							// it.
							harmonies = ((Element)hands.item(h)).getElementsByTagName("harmony");
							String d_start = ((Element)harmonies.item(0)).getAttribute("_d-start");
							
							// A first harmony starting after 0 leaves a gap at the measure start.
							// In the part's first measure it is filled with stem-harmony elements;
							// elsewhere with a copy of the previous measure's last harmony for the
							// same staff, spanning 0 to the first start.
							if(!d_start.equals("0")) {
								
								if(ii == 0) {
									String d_end = d_start;

									int i_start = 0;
									int harmony_dur_tmp = Integer.parseInt(d_end);
									
									// Splits the gap into note values measured against dur.
									// Example with dur 1920 and gap 600: 1920/600 = 3.2 gives a
									// quarter (480) with 120 left and no dot, since 120 is less
									// than 240, so a stem-harmony spans 0 to 480. Then 1920/120 =
									// 16 gives a 16th spanning 480 to 600.
									while(harmony_dur_tmp > 0) {
										Node stem_harmony = doc.createElement("stem-harmony");
										harmonies.item(0).getParentNode().insertBefore(stem_harmony,harmonies.item(0));
										
										// A gap longer than dur, or shorter than dur/256, matches
										// no range and leaves i_type at 0. The division by it
										// below then throws, ending the pass through its catch.
										float f_type = (float)dur/(float)harmony_dur_tmp;
										int i_type = 0;
										String stem_type = "";
										if(f_type == 1) {
											stem_type = "whole";
											i_type = 1;
										}
										else if(f_type > 1 && f_type <= 2) {
											stem_type = "half";
											i_type = 2;
										}
										else if(f_type > 2 && f_type <= 4) {
											stem_type = "quarter";
											i_type = 4;
										}
										else if(f_type > 4 && f_type <= 8) {
											stem_type = "eighth";
											i_type = 8;
										}
										else if(f_type > 8 && f_type <= 16) {
											stem_type = "16th";
											i_type = 16;
										}
										else if(f_type > 16 && f_type <= 32) {
											stem_type = "32nd";
											i_type = 32;
										}
										else if(f_type > 32 && f_type <= 64) {
											stem_type = "64th";
											i_type = 64;
										}
										else if(f_type > 64 && f_type <= 128) {
											stem_type = "128th";
											i_type = 128;
										}
										else if(f_type > 128 && f_type <= 256) {
											stem_type = "256th";
											i_type = 256;
										}

										Node stem = doc.createElement("stem");
										stem_harmony.appendChild(stem);

										Node type = doc.createElement("type");
										stem.appendChild(type);

										type.appendChild(doc.createTextNode(stem_type));
										
										// Remainder after the base value: a first dot takes half
										// the base and a second dot a quarter. Example: a 720 gap
										// with dur 1920 is a quarter (480) plus 240, so one dot
										// and a single stem-harmony of 720. duration holds the
										// part covered, and what is left in dot_tmp is split on
										// the next round.
										int dot_tmp = harmony_dur_tmp - dur/i_type;
										if(dot_tmp > 0 && (dot_tmp - (dur/(i_type * 2)) >= 0) ) {
											Node dot = doc.createElement("dot");
											stem.appendChild(dot);
											dot_tmp = dot_tmp - (dur/(i_type * 2));
											if( (dot_tmp - (dur/(i_type * 4)) >= 0) ) {
												dot = doc.createElement("dot");
												stem.appendChild(dot);
												dot_tmp = dot_tmp - (dur/(i_type * 4));
											}
										}

										Node duration = doc.createElement("duration");
										stem_harmony.appendChild(duration);

										duration.appendChild(doc.createTextNode(String.valueOf(harmony_dur_tmp - dot_tmp)));

										((Element)stem_harmony).setAttribute("_d-start",String.valueOf(i_start));
										((Element)stem_harmony).setAttribute("_d-end"  ,String.valueOf(i_start + harmony_dur_tmp-dot_tmp));
										i_start = i_start + harmony_dur_tmp - dot_tmp;

										harmony_dur_tmp = dot_tmp;
										
										
										
									}
								}
								else {
									// Looks only at the hand with the same _staff in the measure
									// just before this one by position in the part; a previous
									// hand without harmonies adds nothing.
									NodeList pre_hands = ((Element)measures.item(ii-1)).getElementsByTagName("hand");
									for(int hh=0;hh < pre_hands.getLength();hh++){
										String pre_hand_staff = ((Element)pre_hands.item(hh)).getAttribute("_staff");
										if(pre_hand_staff.equals(hand_staff)) {
											NodeList pre_harmonies = ((Element)pre_hands.item(hh)).getElementsByTagName("harmony");
											if(pre_harmonies.getLength()>0) {
												Node pre_harmony = pre_harmonies.item(pre_harmonies.getLength()-1).cloneNode(true);
												harmonies.item(0).getParentNode().insertBefore(pre_harmony,harmonies.item(0));

												((Element)pre_harmony).setAttribute("_d-start","0");
												((Element)pre_harmony).setAttribute("_d-end",d_start);
												((Element)pre_harmony).setAttribute("_type-s","5th");
												
											}
										}

									}
									
								}
							}
							
							// Each harmony now ends at the next one's start or, for the last, at
							// dur. If all spans are equal nothing more is added; otherwise every
							// span gets stem-harmony elements after its harmony. Example: starts 0
							// and 1440 with dur 1920 give spans 1440 and 480, unequal, so a dotted
							// half follows the first harmony and a quarter the second.
							int harmony_dur[] = new int[harmonies.getLength()];
							boolean dur_check = true;
							for(int i=0;i < harmonies.getLength();i++) {
								int start = Integer.parseInt(((Element)harmonies.item(i)).getAttribute("_d-start"));
								int end = 0;
								if(i==harmonies.getLength()-1) {
									end = dur;
								}
								else {
									end = Integer.parseInt(((Element)harmonies.item(i+1)).getAttribute("_d-start"));
								}
								harmony_dur[i] = end-start;
								((Element)harmonies.item(i)).setAttribute("_d-end",String.valueOf(end));
								if(i>0 && harmony_dur[i]!=harmony_dur[i-1]) {
									dur_check = false;
								}
							}
							if(!dur_check) {
								for(int i=0;i < harmonies.getLength();i++) {
									d_start = ((Element)harmonies.item(i)).getAttribute("_d-start");
									String d_end = ((Element)harmonies.item(i)).getAttribute("_d-end");
									

									int i_start = Integer.parseInt(d_start);
									
									int harmony_dur_tmp = harmony_dur[i];
									
									while(harmony_dur_tmp > 0) {
										Node stem_harmony = doc.createElement("stem-harmony");
										// stem-harmony elements go before the next harmony or
										// after the last one; they are not harmony elements, so
										// the live harmonies list keeps its indexes while they are
										// added.
										if(i==harmonies.getLength()-1) {
											((Element)harmonies.item(i)).getParentNode().appendChild(stem_harmony);
										}
										else {
											((Element)harmonies.item(i)).getParentNode().insertBefore(stem_harmony,harmonies.item(i+1));
										}
										
										float f_type = (float)dur/(float)harmony_dur_tmp;
										int i_type = 0;
										String stem_type = "";
										if(f_type == 1) {
											stem_type = "whole";
											i_type = 1;
										}
										else if(f_type > 1 && f_type <= 2) {
											stem_type = "half";
											i_type = 2;
										}
										else if(f_type > 2 && f_type <= 4) {
											stem_type = "quarter";
											i_type = 4;
										}
										else if(f_type > 4 && f_type <= 8) {
											stem_type = "eighth";
											i_type = 8;
										}
										else if(f_type > 8 && f_type <= 16) {
											stem_type = "16th";
											i_type = 16;
										}
										else if(f_type > 16 && f_type <= 32) {
											stem_type = "32nd";
											i_type = 32;
										}
										else if(f_type > 32 && f_type <= 64) {
											stem_type = "64th";
											i_type = 64;
										}
										else if(f_type > 64 && f_type <= 128) {
											stem_type = "128th";
											i_type = 128;
										}
										else if(f_type > 128 && f_type <= 256) {
											stem_type = "256th";
											i_type = 256;
										}

										Node stem = doc.createElement("stem");
										stem_harmony.appendChild(stem);

										Node type = doc.createElement("type");
										stem.appendChild(type);

										type.appendChild(doc.createTextNode(stem_type));
										
										int dot_tmp = harmony_dur_tmp - dur/i_type;
										if(dot_tmp > 0 && (dot_tmp - (dur/(i_type * 2)) >= 0) ) {
											Node dot = doc.createElement("dot");
											stem.appendChild(dot);
											dot_tmp = dot_tmp - (dur/(i_type * 2));
											if( (dot_tmp - (dur/(i_type * 4)) >= 0) ) {
												dot = doc.createElement("dot");
												stem.appendChild(dot);
												dot_tmp = dot_tmp - (dur/(i_type * 4));
											}
										}

										Node duration = doc.createElement("duration");
										stem_harmony.appendChild(duration);

										duration.appendChild(doc.createTextNode(String.valueOf(harmony_dur_tmp - dot_tmp)));

										((Element)stem_harmony).setAttribute("_d-start",String.valueOf(i_start));
										((Element)stem_harmony).setAttribute("_d-end"  ,String.valueOf(i_start + harmony_dur_tmp-dot_tmp));
										i_start = i_start + harmony_dur_tmp - dot_tmp;
										
										harmony_dur_tmp = dot_tmp;
										
									}
									
									
								}
								
								
								
								
							}
							
						}	
						// Remembered for later hands without harmonies; it is a clone, so the
						// copies placed there do not share nodes with this hand.
						int num_harmonies = harmonies.getLength();
						last_harmony = ((Element)harmonies.item(num_harmonies-1)).cloneNode(true);
						
					}
				}
				
				// Second walk over the part. Hands with a melody but still no harmony-group can
				// only be ones met before the part's first harmony. They get a whole rest note
				// spanning the measure when their staff had harmonies anywhere in the part.
				for(int ii=0;ii < measures.getLength();ii++){

					i_measure = ((Element)measures.item(ii)).getAttribute("number");
					NodeList hands = ((Element)measures.item(ii)).getElementsByTagName("hand");
					for(int h=0;h < hands.getLength();h++){
						
						NodeList melodies = ((Element)hands.item(h)).getElementsByTagName("melody");
						if(melodies.getLength()==0) {
							continue;
						}
						harmonies = ((Element)hands.item(h)).getElementsByTagName("harmony-group");
						if(harmonies.getLength()>0) {
							continue;
						}
						
						String dur = ((Element)melodies.item(0)).getAttribute("_dur");
						String hand_staff = ((Element)hands.item(h)).getAttribute("_staff");
						
						int i_hand_staff = Integer.parseInt(hand_staff);
						// A staff number outside 0 to 9 indexes past harmony_check and throws,
						// which the catch reports; staff 0 is never marked.
						if(harmony_check[i_hand_staff]) {
							
							Node harmony_group = doc.createElement("harmony-group");
							hands.item(h).appendChild(harmony_group);

							// The note is built as a note-type holding rest, duration (the
							// measure's _dur), voice (the staff number) and type whole, spanning 0
							// to that _dur.
							Node note        = doc.createElement("note");
							((Element)note).setAttribute("_d-start","0");
							((Element)note).setAttribute("_d-end",dur);
							
							// 音符タグ内の子要素群の準備
							Node note_type   = doc.createElement("note-type");

							Node rest = doc.createElement("rest");
							
							Node duration    = doc.createElement("duration");
							Text t_duration  = doc.createTextNode(dur);
							duration.appendChild(t_duration);

							Node voice       = doc.createElement("voice");
							Text t_voice     = doc.createTextNode(hand_staff);
							voice.appendChild(t_voice);
							
							Node type        = doc.createElement("type");
							Text t_type      = doc.createTextNode("whole");
							type.appendChild(t_type);
							
							// 音符要素内の子要素群を接続
							note_type.appendChild(rest);
							note_type.appendChild(duration);
							note_type.appendChild(voice);
							note_type.appendChild(type);

							note.appendChild(note_type);
							
							harmony_group.appendChild(note);
						}
						
					}
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",55,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	
	/**
	 * accidental要素を持つhandを探索する
	 */
	void accidental_5th() {
		
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
		
		try{
			NodeList parts = doc.getElementsByTagName("part");
			
			for(int ii=0; ii<parts.getLength(); ii++){
				
				i_part = ((Element)parts.item(ii)).getAttribute("id");
				
				NodeList measure_list = ((Element)parts.item(ii)).getElementsByTagName("measure");
				for(int i=0; i<measure_list.getLength(); i++){
					Node measure = measure_list.item(i);
					
					i_measure = ((Element) measure).getAttribute("number");
					
					NodeList hand_list = ((Element)measure).getElementsByTagName("hand");
					for(int j=0; j<hand_list.getLength(); j++){
						Node hand = hand_list.item(j);
						
						NodeList accidental_list = ((Element)hand).getElementsByTagName("accidental");
						if(accidental_list.getLength()==0) {
							continue;
						}
						
					}
				}
				
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",56,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	

	/**
	 * 3つ子，6つ子などの_type-r属性を付け足すメソッド
	 */
	void type_r() {
		
		Node node = null;
		
		// Drains the shared queue. The loop ends only because both helpers remove the peeked node,
		// whatever else they find. time-modification elements go to type_rTime_mod and every other
		// node, such as the grace-slash elements from grace_slash, to type_rAux.
		while( true ) {
			node = TorteVo_2.type_r_list.peek();
			if(node == null) {
				break;
			}
			if( node.getNodeName().equals("time-modification") ) {
				type_rTime_mod(node);
			}else {
				type_rAux(node);
			}
		}
		
	}
	
	/**
	 * Follows the chain of equal elements in the following notes, crossing into the next measure
	 * when a melody ends. Each element is removed from the queue so it is not chained again, and
	 * the walk stops at the first note without one. Only runs of four or more are marked. Example:
	 * five chained grace-slash elements become start, continue, continue, continue, stop; a run of
	 * three gets no _type-r.
	 */
	void type_rAux(Node node) {
		
		Node tmp = null;
		LinkedList<Node> node_list = new LinkedList<Node>();
		tmp = node;
		while(tmp != null) {
			node_list.offer(tmp);
			TorteVo_2.type_r_list.remove(tmp);
			tmp = findTargetInNextNote(tmp);
		}
		
		int n_node = node_list.size();
		if(n_node > 3) {
			tmp = node_list.pollFirst();
			((Element)tmp).setAttribute("_type-r","start");
			tmp = node_list.pollLast();
			((Element)tmp).setAttribute("_type-r","stop");
			tmp = node_list.poll();
			while(tmp != null) {
				((Element)tmp).setAttribute("_type-r","continue");
				tmp = node_list.poll();
			}
			
		}
		
	
	}
	
	
	
	/**
	 * Handles a time-modification from the queue: only an unmarked one whose _type-s is start
	 * begins a chain, which is collected through findNextTimeMod into time_buff. Only the head
	 * leaves the queue here. Later members come off on their own turns: a _type-r already set
	 * stops them, and a member of a short chain only builds a shorter chain, which is again left
	 * unmarked.
	 */
	void type_rTime_mod(Node node) {
	
		LinkedList<Node> node_list = new LinkedList<Node>();
		Node tmp = node;
		Node next_note = tmp;
		Node [] time_buff = new Node[1000];
		int n_node = 0;

		if(((Element)tmp).getAttribute("_type-r").equals("")) {
			String check = ((Element)tmp).getAttribute("_type-s");
			
			if(check.equals("start")) {
				
				while(next_note != null) {
					n_node++;
					time_buff[n_node-1] = next_note;
					next_note = findNextTimeMod(next_note);
				}
				
				
			}
			
		}
		
		TorteVo_2.type_r_list.remove(tmp);
		
		// As in type_rAux, marking needs four or more members.
		if(n_node > 3) {
			((Element)time_buff[0]).setAttribute("_type-r","start");
			((Element)time_buff[n_node-1]).setAttribute("_type-r","stop");
			for(int i=1; i<n_node-1; i++) {
				((Element)time_buff[i]).setAttribute("_type-r","continue");
			}
		}
		
	}
	
	/**
	 * The time-modification sits two levels below its note; up to two enclosing chord levels are
	 * stepped out of, so the search runs over the melody's own children.
	 */
	Node findNextTimeMod(Node note_time_mod) {
		Node note_tmp = note_time_mod.getParentNode().getParentNode();
		String number = ((Element)note_time_mod).getAttribute("_number");
		String note_time_mod_value = ((Element)note_time_mod).getFirstChild().getNodeValue();

		if(note_tmp.getParentNode().getNodeName().equals("chord")) {
			note_tmp = note_tmp.getParentNode();
		}
		if(note_tmp.getParentNode().getNodeName().equals("chord")) {
			note_tmp = note_tmp.getParentNode();
		}
		
		// Scans later siblings. A chord stands for its first note, and a note without any
		// time-modification ends the chain with null. A note whose time-modifications include one
		// typed start continues the chain with it; one with none typed start is passed over. Text
		// values are compared only in the next-measure case. Running off the end hands over to
		// findNextMeasureTimeMod.
		while(true) {
			note_tmp = note_tmp.getNextSibling();
			if(note_tmp == null) {
				note_tmp = findNextMeasureTimeMod(note_time_mod);
				break;
			}else {
				if( note_tmp.getNodeName().equals("#comment") || note_tmp.getNodeName().equals("#text") ) {
					continue;
				}
			}
			
			if(note_tmp.getNodeName().equals("chord") ) {
				NodeList notes = ((Element)note_tmp).getElementsByTagName("note");
				if(notes.getLength()<1) {
					note_tmp = null;
					return note_tmp;
				}else {
					note_tmp = notes.item(0);
				}
			}
			if(note_tmp.getNodeName().equals("note")) {
				NodeList next_note_time = ((Element)note_tmp).getElementsByTagName("time-modification");
				if(next_note_time.getLength()==0) {
					note_tmp = null;
					return note_tmp;
				}
				for(int i=0;i<next_note_time.getLength();i++) {
					if(((Element)next_note_time.item(i)).getAttribute("_type-s").equals("start")) {
						note_tmp = next_note_time.item(i);
						return note_tmp;
					}
				}
			}
			
		}
		
		return note_tmp;
		
	}
	
	/**
	 * Continues a chain into the next measure. It gives null inside in-accord or when the current
	 * measure holds any barline. Otherwise it takes the next measure sibling, the hand with the
	 * same _staff, the melody with the same _voice and that melody's first note. The note must not
	 * sit in in-accord, and its first start-typed time-modification must hold the same text as the
	 * current one, else null.
	 */
	Node findNextMeasureTimeMod(Node note_time_mod) {
		Node note = note_time_mod.getParentNode().getParentNode();
		if(note.getParentNode().getNodeName().equals("chord")) {
			note = note.getParentNode();
		}
		Node melody = note.getParentNode();
		Node hand = null;
		Node measure = null;
		String note_time_mod_value = note_time_mod.getFirstChild().getNodeValue();
		
		while(melody!=null){
			if(melody.getNodeName().equals("in-accord")) {
				return null;
			}
			if(melody.getNodeName().equals("melody")) {
				break;
			}else {
				melody = melody.getParentNode();
			}
		}
		if(melody == null) {
			return null;
		}
		
		hand = melody.getParentNode();
		measure = hand.getParentNode();
		NodeList barlines = ((Element)measure).getElementsByTagName("barline");
		if(barlines.getLength()>0) {
			return null;
		}
		
		String melody_voice = ((Element)melody).getAttribute("_voice");
		String hand_staff = ((Element)hand).getAttribute("_staff");
		Node next_measure = null;
		Node next_hand = null;
		Node next_melody = null;
		
		next_measure = measure;
		while(true) {
			next_measure = next_measure.getNextSibling();
			if(next_measure == null) {
				return null;
			}else {
				if(next_measure.getNodeName().equals("measure")) {
					break;
				}
			}
		}
		NodeList hands = ((Element)next_measure).getElementsByTagName("hand");
		
		for(int i=0; i<hands.getLength(); i++) {
			String staff = ((Element)hands.item(i)).getAttribute("_staff");
			if(staff.equals(hand_staff)) {
				NodeList melodies = ((Element)hands.item(i)).getElementsByTagName("melody");
				for(int j=0; j<melodies.getLength(); j++) {
					String voice = ((Element)melodies.item(j)).getAttribute("_voice");
					if(voice.equals(melody_voice)) {
						NodeList notes = ((Element)melodies.item(j)).getElementsByTagName("note");
						if(notes.getLength()<1) {
							return null;
						}
						if(notes.item(0).getParentNode().getNodeName().equals("in-accord")|| notes.item(0).getParentNode().getParentNode().getNodeName().equals("in-accord")) {
							return null;
						}
						NodeList time_mods = ((Element)notes.item(0)).getElementsByTagName("time-modification");
						for(int k=0;k<time_mods.getLength();k++) {
							String type = ((Element)time_mods.item(k)).getAttribute("_type-s");
							if(type.equals("start")) {
								String time_mod_value = ((Element)time_mods.item(k)).getFirstChild().getNodeValue();
								if(time_mod_value.equals(note_time_mod_value)) {
									return time_mods.item(k);
								}else {
									return null;
								}
							}
						}
						return null;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 *  音符要素のうち、連続するgrace要素をgrace-slash要素に置き換える
	 */
	void grace_slash(){
		
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
		
		try{
			NodeList parts = doc.getElementsByTagName("part");
			for(int iii=0;iii < parts.getLength();iii++){
	         	
				i_part = ((Element)parts.item(iii)).getAttribute("id");
				
	            NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
				for(int ii=0;ii<measures.getLength();ii++){
					
					i_measure = ((Element)measures.item(ii)).getAttribute("number");
					
					// Graces are copied from the live list so replacing them below does not shift
					// indexes.
					NodeList grace_list = ((Element)measures.item(ii)).getElementsByTagName("grace");
					int n_grace = grace_list.getLength();
					Node[] grace_array = new Node[n_grace];
					for(int i=0;i<n_grace;i++){
						grace_array[i] = grace_list.item(i);
					}
					for(int i=0;i<n_grace;i++){
						// The grace sits two levels below its note. Following sibling notes that
						// also hold a grace are counted, past text and comments, until any other
						// element or a note without a grace; n is the run length including this
						// one.
						Node note = grace_array[i].getParentNode().getParentNode();
						note = note.getNextSibling();
						int n = 1;
						
						while(note != null){
							if(note.getNodeName().equals("#text") || note.getNodeName().equals("#comment")){
								note = note.getNextSibling();
								continue;
							}
							else if(!note.getNodeName().equals("note")){
								break;
							}
							NodeList grace_list_2 = ((Element)note).getElementsByTagName("grace");
							if(grace_list_2.getLength() <= 0){
								break;
							}
							note = note.getNextSibling();
							n++;
						}
						// A run of two or more has its graces replaced by empty grace-slash
						// elements, queued for type_r, and i skips past the run. This relies on
						// grace_array[i] to grace_array[i+n-1] being the run's graces, one grace
						// per note in document order. Example: three grace notes before a normal
						// note give n 3. A lone grace is left for grace_slash2.
						if(n > 1){
							for(int j =i;j<i+n;j++){
								Element grace_slash = doc.createElement("grace-slash");
								Node prefix = grace_array[j].getParentNode();
								prefix.insertBefore(grace_slash, grace_array[j]);
								prefix.removeChild(grace_array[j]);
								
								TorteVo_2.type_r_list.offer(grace_slash);
							}
							i = i + n - 1;
						}
					}
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",57,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	
	/**
	 *  slash属性がyesのgrace要素をgrace-slash要素に置き換える
	 */
	void grace_slash2(){
		
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
		
		try{
			NodeList parts = doc.getElementsByTagName("part");
			for(int iii=0;iii < parts.getLength();iii++){
				
				
				i_part = ((Element)parts.item(iii)).getAttribute("id");
				NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
				
				for(int ii=0;ii<measures.getLength();ii++){
					
					i_measure = ((Element)measures.item(ii)).getAttribute("number");
					
					NodeList grace_list = ((Element)measures.item(ii)).getElementsByTagName("grace");
					int n_grace = grace_list.getLength();
					Node[] grace_array = new Node[n_grace];
					for(int i=0;i<n_grace;i++){
						grace_array[i] = grace_list.item(i);
					}

					for(int i=0;i<n_grace;i++){
						String slash = ((Element)grace_array[i]).getAttribute("slash");
						// Runs after grace_slash, so only graces not yet replaced, such as single
						// ones, remain. slash yes becomes an empty grace-slash, dropping the
						// grace's attributes, and it is not queued for type_r.
						if(slash.equals("yes")){
							Node prefix = grace_array[i].getParentNode();
							
							Node grace_slash = null;

							grace_slash = doc.createElement("grace-slash");
							prefix.insertBefore(grace_slash, grace_array[i]);
							prefix.removeChild(grace_array[i]);
							
						}

					}
					
				}
				
			}
			



			
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",58,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	
	/**
	 * 前に音符要素がないclef要素をmelodyの親要素の先頭に移動するメソッド
	 */
	void clef(){
		
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
		
		try{
			NodeList parts = doc.getElementsByTagName("part");
			for(int iii=0;iii < parts.getLength();iii++){
				
				i_part = ((Element)parts.item(iii)).getAttribute("id");
				
				NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
				for(int ii=0;ii < measures.getLength();ii++){
			
					i_measure = ((Element)measures.item(ii)).getAttribute("number");
				
					NodeList clef_list = ((Element)measures.item(ii)).getElementsByTagName("clef");
					// A clef with no note, chord or tremolo-group before it among its siblings is
					// moved to the front of its parent's parent, e.g. from a melody to the start
					// of its hand; a clef after any such sibling stays.
					for(int i=0;i < clef_list.getLength();i++){
						Node clef = clef_list.item(i);
						Node tmp = clef.getPreviousSibling();
						while(tmp != null){
							if(!tmp.getNodeName().equals("note") && !tmp.getNodeName().equals("chord") && !tmp.getNodeName().equals("tremolo-group")){
								tmp = tmp.getPreviousSibling();
							}
							else{
								break;
							}
						}
						if(tmp == null){
							tmp = clef.getParentNode();
							tmp = tmp.getParentNode();
							tmp.insertBefore(clef, tmp.getFirstChild());
						}
					}
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",59,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	
	/**
	 *  全パートで共通する属性要素をattribute-all要素にまとめる
	 */
	void attribute_all(){
			
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
			
		try{
			NodeList parts = doc.getElementsByTagName("part");
			for(int iii=0;iii < parts.getLength();iii++){
	        	
				i_part = ((Element)parts.item(iii)).getAttribute("id");
				
	        	NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
	           	for(int ii=0;ii < measures.getLength();ii++){
	        		
	           		i_measure = ((Element)measures.item(ii)).getAttribute("number");
	           		
	           		// Removes, across the whole document, every attributes element holding nothing
	           		// but text or comments. The index steps back after a removal because the list
	           		// is live. Being inside the part and measure loops, the sweep repeats, and
	           		// after its first run it finds nothing more.
	           		NodeList attributes_list = doc.getElementsByTagName("attributes");
	        		for(int i=0;i < attributes_list.getLength();i++){
	        			
	        			boolean null_flag = true;
	        			NodeList children = attributes_list.item(i).getChildNodes();
	        			for(int j=0;j < children.getLength();j++){
	        				if(!children.item(j).getNodeName().equals("#text") && !children.item(j).getNodeName().equals("#comment")){
	        					null_flag = false;
	        					break;
	        				}
	        			}
	        			if(null_flag){
	        				attributes_list.item(i).getParentNode().removeChild(attributes_list.item(i));
	        				i--;
	        			}
	        		}
	        	}
			}
			
			
			i_part = "";
			i_measure = "";
			
			// Shared merge. Each attributes element of the first part with no note sibling before
			// it is compared, child name by child name, with the leading attributes of the
			// same-numbered measure in every other part.
			NodeList part_list = doc.getElementsByTagName("part");
			Node[] attributes = new Node[part_list.getLength()];
        	NodeList attributes_p1 = ((Element)part_list.item(0)).getElementsByTagName("attributes");
        	int num_attributes_p1 = attributes_p1.getLength();
        	Node [] attributes_p1_list = new Node[num_attributes_p1];
        	for(int ii=0;ii<num_attributes_p1;ii++) {
        		attributes_p1_list[ii] = attributes_p1.item(ii);
        	}
        	
	     	for(int ii=0;ii < num_attributes_p1;ii++){
	     		// getPreviousNote counts only note siblings, so attributes placed after a chord
	     		// still counts as leading.
	     		Node b_note = getPreviousNote(attributes_p1_list[ii]);
        		if(b_note != null){
        			continue;
        		}
        		Node key = null;
        		Node time = null;
        		attributes[0] = attributes_p1_list[ii];

        		
        		//num_attributes_children,attributes_children,attributes_child_list(attributes_childの配列)のnode値定義
	     		NodeList attributes_children = ((Element)attributes_p1_list[ii]).getChildNodes();
	     		int num_attributes_children = attributes_children.getLength();
	     		Node [] attributes_child_list = new Node[num_attributes_children];
	     		for(int jj=0;jj<num_attributes_children;jj++) {
	     			attributes_child_list[jj] = attributes_children.item(jj);
	     		}
	     		
	     		//確認したい属性要素からcomment要素とtext要素を除いてfor文内を実行する
	     		for(int jjj=0;jjj<num_attributes_children;jjj++) {
	     			Node attributes_child = attributes_child_list[jjj];
	     			String name_attributes_child = attributes_child.getNodeName();
	     			if(name_attributes_child.substring(0,1)!="#") {
	     				boolean same_flag = true;

	     				// key is the first element of this name in the first part's attributes.
	     				// The comparison below uses isEqualNode, which requires the same name,
	     				// attributes and children all the way down.
	     				NodeList key_list = ((Element)attributes_p1_list[ii]).getElementsByTagName(name_attributes_child);
	        			if(key_list.getLength() > 0) {
	        				key = key_list.item(0);
	        				String measure_no_attributes_p1 = ((Element)attributes_p1_list[ii].getParentNode()).getAttribute("number");

	        				i_measure = measure_no_attributes_p1;

			        		// Every other part needs a leading attributes in the same-numbered
			        		// measure containing an element equal to key. A part without
			        		// attributes, without such a measure, or with a differing element
			        		// clears same_flag. With only one part this loop is empty and every
			        		// child is merged.
			        		for(int jj=1;jj < part_list.getLength();jj++) {
			        			NodeList attributes_p = ((Element)part_list.item(jj)).getElementsByTagName("attributes");
			        			int num_attributes_p = attributes_p.getLength();
			        			if(num_attributes_p == 0) {
			        				same_flag = false;
			        				break;
			        			}
			        			boolean found_flag = false;
			        			for(int ll=0;ll<num_attributes_p;ll++) {
			        				b_note = getPreviousNote(attributes_p.item(ll));
				        			if(b_note == null){
				        				String measure_no_attributes = ((Element)attributes_p.item(ll).getParentNode()).getAttribute("number");
				        				if(measure_no_attributes.equals(measure_no_attributes_p1)){
				        					attributes[jj] = attributes_p.item(ll);
				        					found_flag = true;
			        						key_list = ((Element)attributes_p.item(ll)).getElementsByTagName(name_attributes_child);
			        						if(key_list.getLength() == 0) {
			        							same_flag = false;
				        						break;
				        					}
			        						if(same_flag && key.isEqualNode(key_list.item(0))) {
			        							same_flag = true;
			        							break;
			        						}
			        						else {
			        							same_flag = false;
			        							break;
			        						}
				            			}
				        				else {
				        					continue;
			        					}
				        			}
			        			}
			        			if(!found_flag) {
			        				same_flag = false;
			        			}
			        		}
			        		// On agreement, key is appended to the attribute-all element selected
			        		// below by measure number. Same-named elements are then removed from
			        		// each matched attributes, and any left with only text or comments is
			        		// removed. Example: every part's measure 1 starting with an identical
			        		// time element leaves that time in attribute-all.
			        		if(same_flag) {
			        			NodeList attribute_all_list = ((Element)part_list.item(0)).getElementsByTagName("attribute-all");
			        			Node attribute_all = null;
			        			if(attribute_all_list.getLength() != 0){
			        				for(int jj=0;jj<attribute_all_list.getLength();jj++) {
			        					String measure_no = ((Element)attribute_all_list.item(jj).getParentNode()).getAttribute("number");
			        					if(measure_no == measure_no_attributes_p1) {
			        						attribute_all = attribute_all_list.item(jj);
			        						break;
			        					}
			        					
			        				}
			        				if(attribute_all == null) {
			        					attribute_all = doc.createElement("attribute-all");
			    						NodeList measure_list = ((Element)part_list.item(0)).getElementsByTagName("measure");
			    						for(int jj=0;jj<measure_list.getLength(); jj++) {
			    							String measure_no = ((Element)measure_list.item(jj)).getAttribute("number");
			    							if(measure_no == measure_no_attributes_p1) {
			    								measure_list.item(jj).insertBefore(attribute_all,measure_list.item(jj).getFirstChild());
			    							}
			    						}
			        				}
			        			}
			    				else {
			    					attribute_all = doc.createElement("attribute-all");
			    					NodeList measure_list = ((Element)part_list.item(0)).getElementsByTagName("measure");
			    					for(int jj=0;jj<measure_list.getLength(); jj++) {
			    						String measure_no = ((Element)measure_list.item(jj)).getAttribute("number");
			    						if(measure_no == measure_no_attributes_p1) {
			    							measure_list.item(jj).insertBefore(attribute_all,measure_list.item(jj).getFirstChild());
			    						}
			    					}
			    				}
			        			
								attribute_all.appendChild(key);
								for(int i=0;i < part_list.getLength(); i++){
									key_list = ((Element)attributes[i]).getElementsByTagName(name_attributes_child);
		        					for(int j=0;j < key_list.getLength(); j++){
		        						// Removal from the live key_list shifts items, so j steps
		        						// back to reread the same index.
		        						attributes[i].removeChild(key_list.item(j));
		        						j--;
		        					}
		        					boolean null_flag = true;
		        					NodeList children = attributes[i].getChildNodes();
		        					for(int j=0;j < children.getLength();j++){
		        						if(!children.item(j).getNodeName().equals("#text") && !children.item(j).getNodeName().equals("#comment")){
		        							null_flag = false;
		        							break;
		        						}
		        					}
		        					if(null_flag){
		        						attributes[i].getParentNode().removeChild(attributes[i]);
		        					}
								}
	        				}
	        			}
	     			}
	     		}
	     	}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00003",0,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	
	/**
	 * 音符に挟まれていないending要素を前後のmelody要素の中に移動する
	 */
	void ending(){
			
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
			
		try{
			NodeList parts = doc.getElementsByTagName("part");
			for(int iii=0;iii < parts.getLength();iii++){
        	
				i_part = ((Element)parts.item(iii)).getAttribute("id");
				
        		NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
				for(int ii=0;ii < measures.getLength();ii++){
	
					i_measure = ((Element)measures.item(ii)).getAttribute("number");
					
					NodeList ending_list = ((Element)measures.item(ii)).getElementsByTagName("ending");
	      	 	
					// An ending with a melody sibling only after it goes to the front of that
					// melody. One with a melody only before it goes to the end of that melody.
					// With melodies on both sides or on neither it stays. An ending already inside
					// a melody has no melody siblings and so never moves.
					for(int i=0;i < ending_list.getLength();i++){  
			       		Node melody1 = getPreviousMelody(ending_list.item(i));
			       		Node melody2 = getNextMelody(ending_list.item(i));
			       		if(melody1 == null){
			       			if(melody2 != null){
			       				melody2.insertBefore(ending_list.item(i), melody2.getFirstChild());
			       			}
			       		}
			       		else if(melody2 == null){
			       			melody1.appendChild(ending_list.item(i));
			       		}	
		       		}
		       	}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",60,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
			
	}
		
	/**
	 *  @function 指定要素より前にあるmelody要素を探すメソッド
	 *  @param Node 指定要素
	 *  @return Node
	 */
	Node getPreviousMelody(Node node){
		
		try{
			// Nearest earlier sibling named melody, or null; the search never leaves the node's
			// own parent.
			Node tmp = node.getPreviousSibling();
			while(tmp != null){
				if(!tmp.getNodeName().equals("melody")){
					tmp = tmp.getPreviousSibling();
				}
				else{
					break;
				}
			}
			
			return tmp;
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",61,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return null;
	}
	
	/**
	 *  @function 指定要素より後にあるmelody要素を探すメソッド
	 *  @param Node 指定要素
	 *  @return Node
	 */
	Node getNextMelody(Node node){
		
		try{
			// Nearest later sibling named melody, or null; like getPreviousMelody it stays among
			// the node's siblings.
			Node tmp = node.getNextSibling();
			while(tmp != null){
				if(!tmp.getNodeName().equals("melody")){
					tmp = tmp.getNextSibling();
				}
				else{
					break;
				}
			}
			return tmp;
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",62,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return null;
	}
	
	/**
	 *  @function 指定要素より後を探索して、バーラインやジャンプマークがあるかを調べるメソッド
	 *  @param Node 指定要素
	 *  @return true:後にbarlineかjumpmarkがある false:ない
	 */
	boolean findBarlineJumpmark(Node node){
		
		boolean rc = false;
		
		try{
			// True as soon as any later sibling is a barline or jumpmark, however far after; other
			// siblings, melodies included, are passed over.
			Node tmp = node.getNextSibling();
			while(tmp != null){
				if(tmp.getNodeName().equals("barline")){
					rc = true;
					break;
				}
				else if(tmp.getNodeName().equals("jumpmark")){
					rc = true;
					break;
				}
				tmp = tmp.getNextSibling();
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",63,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return rc;
	}
	
	/**
	   * ペダルやクレッシェンド・ディミヌエンドの余分な停止コマンドの_type-sをomitにする
	   */
	void omitStop() {
		
		//変換時のエラー時のエラー情報に用いる
		i_part = "";
		i_measure = "";
			
		try{
			NodeList part_list = doc.getElementsByTagName("part");
			for(int i=0; i<part_list.getLength(); i++) {
				
				Node part = part_list.item(i);
				
				i_part = ((Element)part).getAttribute("id");
				
				NodeList measures = ((Element)part).getElementsByTagName("measure");
				for(int ii=0; ii<measures.getLength(); ii++) {

					i_measure = ((Element)measures.item(ii)).getAttribute("number");
					
					NodeList pedal_stop_list = ((Element)measures.item(ii)).getElementsByTagName("pedal-stop");
					Node note = null;
					for(int j=0; j<pedal_stop_list.getLength(); j++) {
						Node pedal_stop = pedal_stop_list.item(j);
						// The pedal-stop sits two levels below its note. If the next note found by
						// getNextNote carries any pedal element, the stop is marked omit. Example:
						// a pedal-stop on one note followed by a note holding a pedal element gets
						// _type-s omit.
						Node tmp = pedal_stop.getParentNode().getParentNode();
						note = getNextNote(tmp);
						if(note == null) {
							if(omitPedalStopAux(pedal_stop) == true) {
								;
							}
							continue;
						}
						NodeList pedal_list = ((Element)note).getElementsByTagName("pedal");
						if(pedal_list.getLength()>0) {
							((Element)pedal_stop).setAttribute("_type-s","omit");
						}
					}
					
					boolean omit_flag = false;
					// Crescendo stops are tested against diminuendo elements and diminuendo stops
					// against crescendo elements; omitStopAux does the scan in both cases.
					NodeList crescendo_stop_list = ((Element)measures.item(ii)).getElementsByTagName("crescendo-stop");
					for(int j=0; j<crescendo_stop_list.getLength(); j++) {
						Node crescendo_stop = crescendo_stop_list.item(j);
						if(omitStopAux(crescendo_stop,"diminuendo") == true) {
							((Element)crescendo_stop).setAttribute("_type-s", "omit");
						}
					}
					
					NodeList diminuendo_stop_list = ((Element)measures.item(ii)).getElementsByTagName("diminuendo-stop");
					for(int j=0; j<diminuendo_stop_list.getLength(); j++) {
						Node diminuendo_stop = diminuendo_stop_list.item(j);
						if(omitStopAux(diminuendo_stop,"crescendo") == true) {
							((Element)diminuendo_stop).setAttribute("_type-s","omit");
						}
					}
					
				}
			}
			
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",64,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	
	/**
	 * 
	 * @param pedal_stop
	 * @return true:次の小節がないか、同じstaffのmelodyがある false:それ以外
	 */
	boolean omitPedalStopAux(Node pedal_stop) {

		boolean rc = false;
		
		try{
			Node node = null;
			String staff = "";
			
			// Climbs four levels from the pedal-stop to its hand for the _staff, then one more to
			// the measure. The result is true when there is no next measure, or when the next
			// measure has a hand with the same _staff holding a melody.
			node = pedal_stop.getParentNode().getParentNode();
			node = node.getParentNode().getParentNode();
			staff = ((Element)node).getAttribute("_staff");
			node = node.getParentNode();
			
			node = getNextMeasure(node);
			
			if(node == null) {
				rc = true;
				return rc;
			}
			
			NodeList hand_list = ((Element)node).getElementsByTagName("hand");
			for(int i=0; i<hand_list.getLength(); i++) {
				if(((Element)hand_list.item(i)).getAttribute("_staff").equals(staff)) {

					NodeList melody_list = ((Element)hand_list.item(i)).getElementsByTagName("melody");
					int j = 0;
					if(j < melody_list.getLength()) {
						Node melody = melody_list.item(j);
						findTargetInFirstChildInMelody2(melody,"pedal-start");
						rc = true;
					}
				}
			}
				
			
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",65,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
		return rc;
	}
	
	/**
	 * target子要素を取得する
	 * @param target 親要素
	 * @param name 取得したい子要素の名前
	 * @return Node 取得したかった子要素
	 */
	Node getChild(Node target,String name) {
		
		Node tmp = null;
		
		try {
			// First direct child with the given name, or null; descendants are not searched.
			NodeList children = target.getChildNodes();
			for(int i=0; i<children.getLength(); i++) {
				if(children.item(i).getNodeName().equals(name)) {
					tmp = children.item(i);
					break;
				}
			}
		}
		catch(Exception e) {
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",66,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return tmp;
	}
	
	/**
	 * measure要素として次に現れる要素を取得する
	 * @param measure 基準になるmeasure要素
	 * @return Node 次に現れるmeasure要素
	 */
	Node getNextMeasure(Node measure) {
		
		try {
			// Nearest following sibling named measure, or null at the end of its parent's
			// children.
			measure = measure.getNextSibling();
			
			while(measure != null) {
				if(measure.getNodeName().equals("measure")) {
					break;
				}
				measure = measure.getNextSibling();
			}
		}
		catch(Exception e) {
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",67,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return measure;
	}
		
	
	/**
	 * 強弱の停止コマンドが余分に表れているかを確認する
	 * @param target 確認する停止コマンド
	 * @param alt_target 反対側の強弱記号の要素名
	 * @return true:停止コマンドを省略する false:省略しない
	 */
	boolean omitStopAux(Node target,String alt_target) {
		
		boolean omit_flag = false;
		boolean next_note_flag = false;
		
		try {
			Node note = null;
		
			// Starts at the stop's own note, two levels up. The result is true when that note, any
			// directly following rests, or the first following non-rest note holds a dynamics or
			// alt_target element. Example: a crescendo-stop on a note, then a rest, then a note
			// with dynamics gives true; if that third note holds neither, false.
			note = target.getParentNode().getParentNode();
			while(true)
	        {
				NodeList dynamics_list = ((Element)note).getElementsByTagName("dynamics");
				if(dynamics_list.getLength()>0) {
					omit_flag = true;
					break;
				}
				NodeList alt_target_list = ((Element)note).getElementsByTagName(alt_target);
				if(alt_target_list.getLength()>0) {
					omit_flag = true;
					break;
				}
				NodeList rest_list = ((Element)note).getElementsByTagName("rest");
				if(next_note_flag && rest_list.getLength()==0) {
					break;
				}
				note = getNextNote(note);
				next_note_flag = true;
				
				if(note == null) {
					break;
				}
			}
			// The walk ran off the end of the melody. A barline or jumpmark later among the
			// melody's siblings makes it true. Otherwise the first note of each melody in the next
			// measure's hand with the same _staff is checked the same way, and no next measure
			// gives false.
			if(note == null) {
				Node melody = target.getParentNode().getParentNode().getParentNode();
				if(findBarlineJumpmark(melody) == true) {
					omit_flag = true;
					return omit_flag;
				}
				Node hand = target.getParentNode();
				while(hand != null)
		        {
		          if(hand.getNodeName().equals("hand"))
		          {
		            break;
		          }
		          hand = hand.getParentNode();
		        }

		        String staff = ((Element)hand).getAttribute("_staff");

		        Node measure = hand.getParentNode();
		        measure = getNextMeasure(measure);
		        if(measure == null) {
		        	return omit_flag;
		        }
		        
		        NodeList hand_list = ((Element)measure).getElementsByTagName("hand");
				for(int j=0;j< hand_list.getLength();j++)
		        {
		          hand = hand_list.item(j);
		          String _staff = ((Element)hand).getAttribute("_staff");
		          if(_staff.equals(staff))
		          {
		            NodeList melody_list = ((Element)hand).getElementsByTagName("melody");
		            for(int k=0;k< melody_list.getLength();k++)
		            {
		              Node melody_k = melody_list.item(k);
		              NodeList note_list = ((Element)melody_k).getElementsByTagName("note");
		              // A melody without notes leaves note null here; the call on it throws, and
		              // the catch reports it and returns false.
		              note =  note_list.item(0);

		              NodeList dynamics_list = ((Element)note).getElementsByTagName("dynamics");
		              if(dynamics_list.getLength()>0)
		              {
		            	  omit_flag = true;
		                  return omit_flag;
		              }
		              NodeList alt_target_list = ((Element)note).getElementsByTagName(alt_target);
		              if(alt_target_list.getLength()>0) {
		            	  omit_flag = true;
		                  return omit_flag;
		              }
		            }
		            return omit_flag;
		          }
		        }

			}
		}
		catch(Exception e) {
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",68,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return omit_flag;
	}
	
	
	/**
	 * @function 次の音符要素を返す
	 * @param Node 基準とする音符要素
	 * @return Node
	 */
	Node getNextNote(Node note) {
				
		try{
			// From inside a chord and then a tremolo-group, the walk starts at the wrapper, so
			// notes sharing the chord are never returned. A later note is returned as is, a chord
			// gives its first note, and tremolo-group siblings are passed over without being
			// entered.
			if(note.getParentNode().getNodeName().equals("chord")){
				note = note.getParentNode();
			}
			if(note.getParentNode().getNodeName().equals("tremolo-group")) {
				note = note.getParentNode();
			}
			Node note_next = note.getNextSibling();
			while(note_next != null){
				if(note_next.getNodeName().equals("note")){
					break;
				}
				if(note_next.getNodeName().equals("chord")){
					NodeList note_list = ((Element)note_next).getElementsByTagName("note");
					note_next = note_list.item(0);
					break;
				}
				note_next = note_next.getNextSibling();
			}
			return note_next;
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",69,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return null;
	}
	/**
	 * @function 次の音符要素 又は 和音要素を返す
	 * @param Node
	 */
	Node getNextNoteOrChord(Node note) {
		
		try{
			// Like getNextNote, but a chord is returned itself, and a following tremolo-group is
			// entered for its first note or chord child; a tremolo-group with no such child is
			// returned itself.
			if(note.getParentNode().getNodeName().equals("chord")){
				note = note.getParentNode();
			}
			if(note.getParentNode().getNodeName().equals("tremolo-group")) {
				note = note.getParentNode();
			}
			Node note_next = note.getNextSibling();
			while(note_next != null){
				if(note_next.getNodeName().equals("note")){
					break;
				}
				if(note_next.getNodeName().equals("chord")){
					break;
				}
				if(note_next.getNodeName().equals("tremolo-group")) {
					Node tmp = note_next.getFirstChild();
					while(tmp != null){
						if(tmp.getNodeName().equals("note")) {
							note_next = tmp;
							break;
						}
						if(tmp.getNodeName().equals("chord")){
							note_next = tmp;
							break;
						}
						tmp =tmp.getNextSibling();
					}
					break;
				}
				note_next = note_next.getNextSibling();
			}
			return note_next;
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",70,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return null;
	}
	
	/**
	 * @function 前の音符要素を返す
	 * @param Node 基準とする音符要素
	 * @return Node
	 */
	Node getPrevNote(Node note) {
		
		try{
			// Backward twin of getNextNote; a previous chord yields its first note, not its last.
			if(note.getParentNode().getNodeName().equals("chord")){
				note = note.getParentNode();
			}
			if(note.getParentNode().getNodeName().equals("tremolo-group")) {
				note = note.getParentNode();
			}
			Node note_prev = note.getPreviousSibling();
			while(note_prev != null){
				if(note_prev.getNodeName().equals("note")){
					break;
				}
				if(note_prev.getNodeName().equals("chord")){
					NodeList note_list = ((Element)note_prev).getElementsByTagName("note");
					note_prev = note_list.item(0);
					break;
				}
				note_prev = note_prev.getPreviousSibling();
			}
			return note_prev;
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",71,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return null;
	}
	/**
	 * @function 前の音符要素 又は 和音要素を返す
	 * @param Node
	 */
	Node getPrevNoteOrChord(Node note) {
		
		try{
			// Backward twin of getNextNoteOrChord; a previous tremolo-group yields its last note
			// or chord child.
			if(note.getParentNode().getNodeName().equals("chord")){
				note = note.getParentNode();
			}
			if(note.getParentNode().getNodeName().equals("tremolo-group")) {
				note = note.getParentNode();
			}
			Node note_prev = note.getPreviousSibling();
			while(note_prev != null){
				if(note_prev.getNodeName().equals("note")){
					break;
				}
				if(note_prev.getNodeName().equals("chord")){
					break;
				}
				if(note_prev.getNodeName().equals("tremolo-group")) {
					Node tmp = note_prev.getLastChild();
					while(tmp != null){
						if(tmp.getNodeName().equals("note")) {
							note_prev = tmp;
							break;
						}
						if(tmp.getNodeName().equals("chord")){
							note_prev = tmp;
							break;
						}
						tmp = tmp.getPreviousSibling();	
					}
					break;
				}
				note_prev = note_prev.getPreviousSibling();
			}
			return note_prev;
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",72,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return null;
	}
	
	/**
	 * @function 直前の音符要素を探索して同じ目的の要素があるかを調べる
	 * @param Node 対象の要素
	 * @return null :同じ内容の要素が直前になかった
	 *         Node  :直前の音符要素と同じ内容の要素
	 */
	Node findTargetInPrevNote(Node target) {
		
		Node rc = null;
		
		try{
			// The target sits two levels below its note. The previous note or chord must hold
			// exactly one element of the target's name. A target with text must match that text,
			// and an empty one matches any. Zero, or two or more, such elements give null, and
			// with no previous note the previous measure is tried.
			Node note = target.getParentNode().getParentNode();
			Node note_prev = getPrevNoteOrChord(note);
			if(note_prev == null){
				rc = findTargetInPrevNoteInPrevMeasure(target);
			}
			else{
				NodeList target_list = ((Element)note_prev).getElementsByTagName(target.getNodeName());
				if(target_list.getLength() == 1){
					String content = target.getTextContent();
					if(!content.equals("")){
						if(target_list.item(0).getTextContent().equals(content)){
							rc = target_list.item(0);
						}
					}
					else{
						rc = target_list.item(0);
					}
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",73,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return rc;
	}
	
	/**
	 * @function 前の小節の，melodyの一番後ろの音符を探索して同じ目的の要素があるかを調べる
	 * @param Node 対象の要素
	 * @return null :同じ内容の要素が直前になかった
	 *         Node  :直前の音符要素と同じ内容の要素
	 */
	Node findTargetInPrevNoteInPrevMeasure(Node target){
		
		Node rc = null;
		
		try{
			// Climbs to the hand for its _staff. The result is null when there is no earlier
			// measure or when that measure holds any barline.
			Node hand = target.getParentNode();
			while(hand != null && !hand.getNodeName().equals("hand")){
				hand = hand.getParentNode();
			}
			String staff = ((Element)hand).getAttribute("_staff");
			Node measure = hand.getParentNode();
			measure = measure.getPreviousSibling();
			while(measure != null){
				if(measure.getNodeName().equals("measure")){
					break;
				}
				measure = measure.getPreviousSibling();
			}
			
			if(measure == null){
				rc = null;
			}
			else{
				NodeList barlines = ((Element)measure).getElementsByTagName("barline");
				if(barlines.getLength() > 0){
					rc = null;
				}
				else{
					// Uses the hand with the same _staff, or the first hand if none matches, and
					// returns the hit from the first melody whose last note or chord holds a
					// matching element. A melody without notes throws inside
					// findTargetInLastChildInMelody, which reports it and returns null, so the
					// search goes on.
					NodeList hand_list = ((Element)measure).getElementsByTagName("hand");
					hand = hand_list.item(0);
					for(int i=0;i < hand_list.getLength();i++){
						if(((Element)hand_list.item(i)).getAttribute("_staff").equals(staff)){
							hand = hand_list.item(i);
							break;
						}
					}
					NodeList melody_list = ((Element)hand).getElementsByTagName("melody");
					for(int i=0;i < melody_list.getLength();i++){
						Node melody = melody_list.item(i);
						rc = findTargetInLastChildInMelody(melody,target);
						if(rc != null){
							break;
						}
					}
				}
			}
			
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",74,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return rc;
	}
	
	/**
	 * @function 特定のmelodyの子要素を一番後ろから調べて同じ内容のものがあるかを調べる
	 * @param Node melody要素
	 * @param Node 探索したい内容と同じ要素
	 * @return null :同じ内容の要素が直前になかった
	 *         Node :直前の音符要素と同じ内容の要素
	 */
	Node findTargetInLastChildInMelody(Node melody,Node target){
		
		Node rc = null;
		
		try{
			// Last note or chord child, searched from the end. A trailing tremolo-group gives its
			// last note or chord child, or itself if it has none. Then comes the same one-element
			// test as in findTargetInPrevNote.
			Node node = melody.getLastChild();
			while(node != null){
				if(node.getNodeName().equals("note") || node.getNodeName().equals("chord")){
					break;
				}
				else if(node.getNodeName().equals("tremolo-group")) {
					Node tmp = node.getLastChild();
					while(tmp != null) {
						if(tmp.getNodeName().equals("note")){
							node = tmp;
							break;
						}
						if(tmp.getNodeName().equals("chord")){
							node = tmp;
							break;
						}
						tmp = tmp.getPreviousSibling();
					}
					break;
				}
				node = node.getPreviousSibling();
			}
			
			NodeList target_list = ((Element)node).getElementsByTagName(target.getNodeName());
			if(target_list.getLength() == 1){
				
				String content = target.getTextContent();
				if(!content.equals("")){
					if(target_list.item(0).getTextContent().equals(content)){
						rc = target_list.item(0);
					}
				}
				else{
					rc = target_list.item(0);
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",75,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return rc;
	}
	
	/**
	 * @function 直後の音符要素を探索して同じ目的の要素があるかを調べる
	 * @param Node 対象の要素
	 * @return null :同じ内容の要素が直後になかった
	 *         Node :直後の音符要素と同じ内容の要素
	 */
	Node findTargetInNextNote(Node target){
		
		Node rc = null;
		
		try{
			// Unlike findTargetInPrevNote, the note is found by climbing to the nearest note
			// ancestor, so targets nested at any depth work. With no following note or chord, the
			// next measure is tried.
			Node note = target;
			while(note != null){
				if(note.getNodeName().equals("note")){
					break;
				}
				note = note.getParentNode();
			}
			Node note_next = getNextNoteOrChord(note);
			if(note_next == null){
				rc = findTargetInNextNoteInNextMeasure(target);
			}
			else{
				
				NodeList target_list = ((Element)note_next).getElementsByTagName(target.getNodeName());
				if(target_list.getLength() == 1){
					
					String content = target.getTextContent();
					if(!content.equals("")){
						if(target_list.item(0).getTextContent().equals(content)){
							rc = target_list.item(0);
						}
					}
					else{
						rc = target_list.item(0);
					}
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",76,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return rc;
	}
	
	/**
	 * @function 次の小節の，同じvoice番号のmelodyの1番初めの音符を探索して同じ目的の要素があるかを調べる
	 * @param Node 対象の要素
	 * @return null :同じ内容の要素が直後になかった
	 *         Node :直後の音符要素と同じ内容の要素
	 * */
	Node findTargetInNextNoteInNextMeasure(Node target){
		
		Node rc = null;
		
		try{
			Node hand = target.getParentNode();
			while(hand != null){
				if(hand.getNodeName().equals("hand")){
					break;
				}
				hand = hand.getParentNode();
			}
			String staff = ((Element)hand).getAttribute("_staff");
			Node melody = target.getParentNode();
			while(melody != null){
				if(melody.getNodeName().equals("melody")){
					break;
				}
				melody = melody.getParentNode();
			}
			String voice = ((Element)melody).getAttribute("_voice");
			Node measure = hand.getParentNode();
	
			// A barline anywhere in the current measure ends the chain with null, so chains built
			// through this method do not cross a barline.
			NodeList barlines = ((Element)measure).getElementsByTagName("barline");
			if(barlines.getLength() > 0){
				return null;
			}
			
			measure = measure.getNextSibling();
			while(measure != null){
				if(measure.getNodeName().equals("measure")){
					break;
				}
				measure = measure.getNextSibling();
			}
			if(measure != null){
				// In the next measure: the hand with the same _staff, or the first hand otherwise,
				// then its melodies with the same _voice. The first melody whose opening note or
				// chord holds a matching element wins.
				NodeList hand_list = ((Element)measure).getElementsByTagName("hand");
				hand = hand_list.item(0);
				for(int i=0;i < hand_list.getLength();i++){
					if(((Element)hand_list.item(i)).getAttribute("_staff").equals(staff)){
						hand = hand_list.item(i);
						break;
					}
				}
				
				NodeList melody_list = ((Element)hand).getElementsByTagName("melody");
				for(int i=0;i < melody_list.getLength();i++){
					melody = melody_list.item(i);
					String m_voice = ((Element)melody).getAttribute("_voice");
					if(m_voice.equals(voice)){
						rc = findTargetInFirstChildInMelody(melody,target);
						if(rc != null){
							break;
						}
					}
				}
			}
			else{
				rc = null;
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",77,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return rc;
	}
	
	/**
	 * @function 特定のmelodyの子要素を一番前から調べて同じ内容のものがあるかを調べる
	 * @param Node melody要素
	 * @param Node 探索したい内容と同じ要素
	 * @return null :同じ内容の要素がなかった
	 *         Node :最初の音符要素の同じ内容の要素
	 */
	Node findTargetInFirstChildInMelody(Node melody,Node target){
		
		Node rc = null;
		
		try{
			// First note or chord child. A leading tremolo-group or in-accord-group gives its
			// first note or chord child, or itself if it has none.
			Node node = melody.getFirstChild();
			while(node != null){
				if(node.getNodeName().equals("note") || node.getNodeName().equals("chord")){
					break;
				}
				else if(node.getNodeName().equals("tremolo-group")) {
					Node tmp = node.getFirstChild();
					while(tmp != null) {
						if(tmp.getNodeName().equals("note")){
							node = tmp;
							break;
						}
						if(tmp.getNodeName().equals("chord")){
							node = tmp;
							break;
						}
						tmp = tmp.getNextSibling();
					}
					break;
				}
				else if(node.getNodeName().equals("in-accord-group")) {
					Node tmp = node.getFirstChild();
					while(tmp != null){
						if(tmp.getNodeName().equals("note")){
							node = tmp;
							break;
						}
						if(tmp.getNodeName().equals("chord")){
							node = tmp;
							break;
						}
						tmp = tmp.getNextSibling();
					}
					break;
				}
				node = node.getNextSibling();
			}
			
			NodeList target_list = ((Element)node).getElementsByTagName(target.getNodeName());
			if(target_list.getLength() == 1){
				String content = target.getTextContent();
				if(!content.equals("")){
					if(target_list.item(0).getTextContent().equals(content)){
						rc = target_list.item(0);
					}
				}
				else{
					rc = target_list.item(0);
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",78,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return rc;
	}
	
	/**
	 * @function melodyの最初の音符要素から指定した名前の要素を探すメソッド
	 * @param Node melody要素
	 * @param String 探す要素の名前
	 * @return Node
	 */
	Node findTargetInFirstChildInMelody2(Node melody,String target){
		
		Node rc = null;
		
		try{
			// Same first-note search but without the in-accord-group case. Returns the first
			// element with the given name anywhere inside it, with no count or text check.
			Node node = melody.getFirstChild();
			while(node != null){
				if(node.getNodeName().equals("note") || node.getNodeName().equals("chord")){
					break;
				}
				else if(node.getNodeName().equals("tremolo-group")) {
					Node tmp = node.getFirstChild();
					while(tmp != null) {
						if(tmp.getNodeName().equals("note")){
							node = tmp;
							break;
						}
						if(tmp.getNodeName().equals("chord")){
							node = tmp;
							break;
						}
						tmp = tmp.getNextSibling();
					}
					break;
				}
				node = node.getNextSibling();
			}
			NodeList target_list = ((Element)node).getElementsByTagName(target);
			if(target_list.getLength() > 0){
				rc = target_list.item(0);
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",79,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return rc;
	}
	
	/**
	 * @function 指定要素より前にある兄弟の音符要素を返すメソッド
	 * @param Node 指定要素
	 * @return Node
	 */
	Node getPreviousNote(Node now_node){
		
		Node note = null;
		
		try{
			// Only siblings named note count; chords and other elements are passed over, and null
			// means none precedes.
			note = now_node.getPreviousSibling();
			while(note != null){
				if(note.getNodeName().equals("note")){
					break;
				}
				note = note.getPreviousSibling();
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",80,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		return note;
	}
	
	/**
	 * Keeps at most one element of each arpeggiate name per chord: after the first in document
	 * order, further ones of that name are removed wherever they sit inside the chord. Names are
	 * handled separately, so one arpeggiate-up and one arpeggiate-down both stay.
	 */
	private void arpeggiate(){
		String[] arpeggiates = {"arpeggiate-up" , "arpeggiate-down", "arpeggiate-all"};
		i_part = "";
		i_measure = "";
		
		try{
			NodeList parts = doc.getElementsByTagName("part");
			for(int iii=0;iii < parts.getLength();iii++) {
				
				i_part = ((Element)parts.item(iii)).getAttribute("id");
				
				NodeList measures = ((Element)parts.item(iii)).getElementsByTagName("measure");
				for(int ii=0;ii < measures.getLength();ii++) {
				
					i_measure = ((Element)measures.item(ii)).getAttribute("number");

					NodeList chords = ((Element)measures.item(ii)).getElementsByTagName("chord");
					for(int i=0;i < chords.getLength();i++) {
						for(int j=0;j < arpeggiates.length;j++) {
							NodeList arpes = ((Element)chords.item(i)).getElementsByTagName(arpeggiates[j]);
							if(arpes.getLength() == 0) {
								continue;
							}else {
								int num_arpes = arpes.getLength();
								Node [] arpes_tmp = new Node[num_arpes];
								for(int k=0;k<num_arpes;k++) {
									arpes_tmp[k] = arpes.item(k);
								}
								// 和音内の2つ目以降のアルペジオ要素を削除する
								for(int k=1;k<num_arpes;k++) {
									arpes_tmp[k].getParentNode().removeChild(arpes_tmp[k]);
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",81,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
	}
	
	private void rest_5th(){
		i_part = "";
		i_measure = "";
		
		try{
			int beat = 0;
			int beat_type = 0;
			NodeList parts = doc.getElementsByTagName("part");
			for(int i=0;i < parts.getLength(); i++){
				
				i_part = ((Element)parts.item(i)).getAttribute("id");
				
				NodeList measures = ((Element)parts.item(i)).getElementsByTagName("measure");
				for(int j=0;j < measures.getLength(); j++){
				
					i_measure = ((Element)measures.item(j)).getAttribute("number");
					
					int divisions = Integer.parseInt(((Element)measures.item(j)).getAttribute("_divisions"));
					
					NodeList time = ((Element)measures.item(j)).getElementsByTagName("time");
					if(time.getLength() > 0){
						
						NodeList beats = ((Element)time.item(0)).getElementsByTagName("beats");
						NodeList beat_types = ((Element)time.item(0)).getElementsByTagName("beat-type");
					}
					
					NodeList hands = ((Element)measures.item(j)).getElementsByTagName("hand");
					for(int k=0;k < hands.getLength(); k++){
						
						NodeList melodies = ((Element)hands.item(k)).getElementsByTagName("melody");
						for(int l=0;l < melodies.getLength(); l++){
							
							NodeList rests = ((Element)melodies.item(l)).getElementsByTagName("rest");
							if(rests.getLength() == 0){
								continue;
							}
							
							boolean rest_5th_flag = false;
							for(int m=0;m < rests.getLength(); m++){
								if(((Element)rests.item(m)).getAttribute("_type-s").equals("5th")){
									rest_5th_flag = true;
								}
							}
							if(rest_5th_flag){
								
								int num_rest = rests.getLength();
								Node[] rest_buff = new Node[num_rest];
								for(int m=0;m < num_rest;m++){
									rest_buff[m] = rests.item(m);
								}
								for(int m=0;m < num_rest;m++){
									Node note = ((Element) rest_buff[m]).getParentNode().getParentNode();
									int d_start = Integer.parseInt(((Element)note).getAttribute("_d-start"));
									
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",82,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
	}
	
	
	

	
	
	
	/**
	 * Gives every barline and jumpmark a zero-length span at the nearest note position: the end of
	 * the note before it or, when the backward search returns its empty string, the start of the
	 * note after it. The locals shadow the error-location fields.
	 */
	private void BarlineResetDstart() {
		String i_part = "";
		String i_measure = "";
	
		try{

			NodeList parts = doc.getElementsByTagName("part");
			for(int i=0;i < parts.getLength();i++){
				i_part = ((Element)parts.item(i)).getAttribute("id");
				
				NodeList measures = ((Element)parts.item(i)).getElementsByTagName("measure");
				for(int j=0;j < measures.getLength(); j++){
				
					i_measure = ((Element)measures.item(j)).getAttribute("number");

					NodeList barlines = ((Element)measures.item(j)).getElementsByTagName("barline");
					NodeList jumpmarks = ((Element)measures.item(j)).getElementsByTagName("jumpmark");
										
					String start = "";
					String end = "";
					
					for(int k = 0;k < barlines.getLength(); k++){
						Node barline = barlines.item(k);
						start = getPrevNotePosition(barline,ppw,i_part,i_measure);
						if(start == "") {
							start = getNextNotePosition(barline,ppw,i_part,i_measure);
						}
						((Element)barline).setAttribute("_d-start",start);
						((Element)barline).setAttribute("_d-end"  ,start);
					}
					
					for(int k = 0;k < jumpmarks.getLength(); k++){
						Node jumpmark = jumpmarks.item(k);
						start = getPrevNotePosition(jumpmark,ppw,i_part,i_measure);
						if(start == "") {
							start = getNextNotePosition(jumpmark,ppw,i_part,i_measure);
						}
						((Element)jumpmark).setAttribute("_d-start",start);
						((Element)jumpmark).setAttribute("_d-end"  ,start);
					}
					
					
					
				}
			}
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",511,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	
    /**
	 * @function Nodeの位置から直前の音符を探索して絶対時間を求めるメソッド
	 * @param Node 
	 * @param PrintWriter デバッグ用
	 * @return String
	 *   空文字列 実際はerrorの時以外発行されない理論上の値
	 */
	private String getPrevNotePosition(Node nowNode,PrintWriter pw,String i_part,String i_measure){

		try{
					
			String d_end = "";
			// Walks back over earlier siblings: a note or chord gives its _d-end, and a melody
			// gives the _d-end of its last note anywhere inside, or 0 when it has none. When
			// siblings run out it tests the parent of the last node visited the same way, so a
			// node first in a melody gets that melody's last note end. Reaching the top without a
			// hit returns "". Example: a melody whose last note ends at 1920, then a barline,
			// gives 1920.
			Node tmp_node = nowNode;
			Node tmp_tmp_node = tmp_node;
			while(true) {
				if(tmp_node != null) {
					if(tmp_node.getNodeName().equals("melody")) {
						NodeList notes = ((Element)tmp_node).getElementsByTagName("note");
						int n_note = notes.getLength();
						if(notes.getLength() > 0){
							Node note = notes.item(n_note-1);
							d_end = ((Element)note).getAttribute("_d-end");
						}else {
							d_end = "0";
						}
						return d_end;
					}
					else if(!tmp_node.getNodeName().equals("note") && !tmp_node.getNodeName().equals("chord")){
						tmp_tmp_node = tmp_node;
						tmp_node = tmp_node.getPreviousSibling();
						continue;
					}
					d_end = ((Element)tmp_node).getAttribute("_d-end");
					return d_end;
				}else {
					tmp_node = tmp_tmp_node.getParentNode();
					if(tmp_node == null) {
						break;
					}
				}
			}
			return "";
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",512,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
			return "";
		}
	}
	
	
	/**
	 * @function Nodeの位置から直後の音符を探索して絶対時間を求めるメソッド
	 * @param Node 
	 * @param PrintWriter デバッグ用
	 * @return String
	 *   空文字列 実際はerrorの時以外発行されない理論上の値
	 */
	private String getNextNotePosition(Node nowNode,PrintWriter pw,String i_part,String i_measure){

		try{
					
			String d_start = "";
			// Forward twin of getPrevNotePosition: a note or chord gives its _d-start, and a
			// melody the _d-start of its first note, or 0 if it has none; running out of siblings
			// climbs to the parent in the same way. Example: a barline followed by a melody whose
			// first note starts at 0 gives 0.
			Node tmp_node = nowNode;
			Node tmp_tmp_node = tmp_node;
			while(true) {
				if(tmp_node != null) {
					if(tmp_node.getNodeName().equals("melody")) {
						NodeList notes = ((Element)tmp_node).getElementsByTagName("note");
						int n_note = notes.getLength();
						if(notes.getLength() > 0){
							Node note = notes.item(0);
							d_start = ((Element)note).getAttribute("_d-start");
						}else {
							d_start = "0";
						}
						return d_start;
					}
					else if(!tmp_node.getNodeName().equals("note") && !tmp_node.getNodeName().equals("chord")){
						tmp_tmp_node = tmp_node;
						tmp_node = tmp_node.getNextSibling();
						continue;
					}
					d_start = ((Element)tmp_node).getAttribute("_d-start");
					return d_start;
				}
				else {
					tmp_node = tmp_tmp_node.getParentNode();
					if(tmp_node == null) {
						break;
					}
				}
			}
			
			return "";
		}
		catch(Exception e){
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",513,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
			return "";
		}
	}
	
	/**
	 * ジャンプマークとバーライン・リピート記号の前後関係を修正する
	 */
	void correctJumpmark() {
		String i_part = "";
		String i_measure = "";
		
		/*
		 * segno,codaはrepeat-forwardのjumpmarkより前に置き、後ろのbarlineを前に移動する
		 * dc,ds,to-coda,fineは後ろのrepeat-backwardのjumpmarkまたはbarlineを前に移動する
		 */
		try {
			NodeList parts = doc.getElementsByTagName("part");
			for(int i=0;i<parts.getLength();i++) {
				
				i_part = ((Element)parts.item(i)).getAttribute("id");
				
				NodeList measures = ((Element)parts.item(i)).getElementsByTagName("measure");
				for(int j=0;j<measures.getLength();j++) {
					
					i_measure = ((Element)measures.item(j)).getAttribute("number");
					
					NodeList jumpmarks = ((Element)measures.item(j)).getElementsByTagName("jumpmark");
					for(int k=0;k<jumpmarks.getLength();k++) {
						
						Node target_jumpmark = jumpmarks.item(k);
						NodeList jumpmark_child = target_jumpmark.getChildNodes();
						
						// Each child of the jumpmark decides the moves, so a jumpmark with several
						// such children is handled once per child; text and other children are
						// skipped.
						for(int l=0;l<jumpmark_child.getLength();l++) {
							String jumpmark_child_name = jumpmark_child.item(l).getNodeName();
							// segno or coda: the jumpmark goes before the nearest earlier jumpmark
							// holding repeat-forward. The first barline after it, looking no
							// further than the next melody, is then moved in front of it. Example:
							// jumpmark(repeat-forward), jumpmark(segno), barline becomes barline,
							// jumpmark(segno), jumpmark(repeat-forward).
							if(jumpmark_child_name.equals("segno") || jumpmark_child_name.equals("coda")) {
								Node mae_jumpmark = target_jumpmark;
								while(true) {
									mae_jumpmark = mae_jumpmark.getPreviousSibling();
									if(mae_jumpmark == null) {
										break;
									}
									if(mae_jumpmark.getNodeName().equals("jumpmark")) {
										NodeList repeat = ((Element)mae_jumpmark).getElementsByTagName("repeat-forward");
										if(repeat.getLength()>0) {
											target_jumpmark.getParentNode().insertBefore(target_jumpmark, mae_jumpmark);
											break;
										}
									}
								}
								Node ato_jumpmark = target_jumpmark;
								while(true) {
									ato_jumpmark = ato_jumpmark.getNextSibling();
									if(ato_jumpmark == null || ato_jumpmark.getNodeName().equals("melody")) {
										break;
									}
									if(ato_jumpmark.getNodeName().equals("barline")) {
										target_jumpmark.getParentNode().insertBefore(ato_jumpmark, target_jumpmark);
										break;
									}
								}
							}else if(jumpmark_child_name.equals("dc") || jumpmark_child_name.equals("ds") || jumpmark_child_name.equals("to-coda") || jumpmark_child_name.equals("fine")) {
								Node ato_jumpmark = target_jumpmark;
								while(true) {
									ato_jumpmark = ato_jumpmark.getNextSibling();
									if(ato_jumpmark == null) {
										break;
									}
									if(ato_jumpmark.getNodeName().equals("jumpmark")) {
										NodeList repeat = ((Element)ato_jumpmark).getElementsByTagName("repeat-backward");
										if(repeat.getLength()>0) {
											target_jumpmark.getParentNode().insertBefore(ato_jumpmark, target_jumpmark);
											break;
										}
									}else if(ato_jumpmark.getNodeName().equals("barline")) {
										target_jumpmark.getParentNode().insertBefore(ato_jumpmark, target_jumpmark);
										break;
									}
								}
							}else {
								continue;
							}
						}
					}
				}
			}
		}catch(Exception e) {
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",514,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
		
	}
	
	
	/**
	 * 運指を和音の各音符のsuffix要素にまとめ直す
	 */
	void fingering() {
		String i_part = "";
		String i_measure = "";
		try {
			NodeList parts = doc.getElementsByTagName("part");
			for(int i=0;i<parts.getLength();i++) {
				
				i_part = ((Element)parts.item(i)).getAttribute("id");
				NodeList measures = ((Element)parts.item(i)).getElementsByTagName("measure");
				for(int j=0;j<measures.getLength();j++) {
					i_measure = ((Element)measures.item(j)).getAttribute("number");
					
					NodeList hands = ((Element)measures.item(j)).getElementsByTagName("hand");
					for(int k=0;k<hands.getLength();k++) {
						
						// notes holds every note of the hand across its melodies, so chord members
						// are matched below by equal _d-start rather than by a chord element.
						NodeList notes = ((Element)hands.item(k)).getElementsByTagName("note");
						for(int l=0;l<notes.getLength();l++) {
							
							Node note = notes.item(l);
							NodeList fingers = ((Element)note).getElementsByTagName("fingering");
							// Only a note carrying two or more fingering elements, none of them
							// with text "-", has them spread over the chord's notes; each
							// fingering must have a first child.
							if(fingers.getLength()<=1) {
								continue;
							}else {
								Boolean fingering_flag = false;//false:全ての要素で'-'の値を持っていない状態

								for(int ii=0;ii<fingers.getLength();ii++) {
									String fingering_value = fingers.item(ii).getFirstChild().getNodeValue();
									if(fingering_value.equals("-")) {
										fingering_flag = true;
									}
								}
								
								if( fingering_flag == false ) {
									
									int num_fingers = fingers.getLength();
									
									int [] finger_buff = new int[num_fingers];
									Node [] finger_node = new Node[num_fingers];
									
									for(int ff=0;ff<num_fingers;ff++) {
										finger_buff[ff] = ff;
									}
									
									// 運指要素をdefault-yの値の大きい順に取り出していく
									for(int fff=0;fff<num_fingers;fff++) {
										
										// Selection by falling default-y, with a missing default-y
										// counted as 0. On ties the earlier fingering wins because
										// the test is strictly greater, and each pick is marked -1
										// in finger_buff.
										int yy=-9999;
										int f_max=-1;
										
										//まだfinger_nodeに割り当てていない(finger_buff != -1)ものから選ぶ
										for(int ff=0;ff<num_fingers;ff++) {
											
											if(finger_buff[ff] == -1) {
												continue;
											}
											
											String fingers_s = ((Element)fingers.item(finger_buff[ff])).getAttribute("default-y");
											int default_y = 0;
											if(!fingers_s.equals("")) {
												default_y = Integer.parseInt(((Element)fingers.item(finger_buff[ff])).getAttribute("default-y"));
											}
											
											if(default_y > yy) {
												yy = default_y;
												f_max=ff;
											}
										}
										
										finger_node[fff] = fingers.item(f_max);
										finger_buff[f_max] = -1;
										
									}
									
									// Up to ten notes take part: this one plus every other
									// non-rest note of the hand with the same _d-start and no
									// fingering yet. Notes already given one by an earlier group
									// are left out. An eleventh overflows the arrays and ends the
									// pass through the catch.
									int note_start = Integer.parseInt(((Element)note).getAttribute("_d-start"));
									int pitch = get_note_pitch(note);
									
									int [] note_pitch_buff = new int[10];
									Node [] note_node = new Node[10];
									
									note_pitch_buff[0] = pitch;
									note_node[0] = note;
									int note_num = 1;

									//現noteと同じ時刻で和音を構成するnoteを拾う
									for(int ll=0;ll<notes.getLength();ll++) {
										
										if(ll==l)continue;
										int ll_note_start = Integer.parseInt(((Element)notes.item(ll)).getAttribute("_d-start"));
										
										if(ll_note_start == note_start && ((Element)notes.item(ll))
												.getElementsByTagName("rest")
												.getLength() <= 0 && ((Element)notes.item(ll))
												.getElementsByTagName("fingering")
												.getLength() <= 0){
											
											pitch = get_note_pitch(notes.item(ll));
											note_pitch_buff[note_num] = pitch;
											note_node[note_num] = notes.item(ll);
											note_num++;
										}
									}
									
									// One fingering per note in pitch order; notes beyond the
									// number of fingerings get none.
									for(int ii=0;ii<note_num && ii<num_fingers;ii++) {
										
										//音の高さが大きい順にy方向座標の大きい運指から当てはめる
										int note_pitch_max = -9999;
										int note_pitch_ii = -1;
										
										// The highest remaining pitch takes the next fingering and
										// is then set to -9999 so it is not chosen again. Example:
										// C4 (48), E4 (52) and G4 (55) with fingerings at
										// default-y 30, 10 and -10 give G4 the one at 30, E4 the
										// one at 10 and C4 the one at -10.
										for(int iii=0;iii<note_num;iii++) {
											if(note_pitch_buff[iii] > note_pitch_max) {
												note_pitch_max = note_pitch_buff[iii];
												note_pitch_ii = iii;
											}
										}
										
										// The fingering is moved, not copied, into the note's
										// first suffix, which is created and appended when absent.
										Node suffix = null;
										if( ((Element)note_node[note_pitch_ii]).getElementsByTagName("suffix").getLength() == 0) {
											suffix = doc.createElement("suffix");
											((Element)note_node[note_pitch_ii]).appendChild(suffix);
										}
										else {
											suffix = ((Element)note_node[note_pitch_ii]).getElementsByTagName("suffix").item(0);
										}
										suffix.appendChild(finger_node[ii]);
										
										note_pitch_buff[note_pitch_ii] = -9999;
									}
									

								}
							}
						}
						// Second sweep of the same hand: any note still holding two or more
						// fingerings, none of them "-", loses all of them. After the first sweep
						// this hits a note whose fingerings outnumbered its chord notes, since its
						// own moved fingering and the unused ones are all counted.
						for(int l=0;l<notes.getLength();l++) {
							
							Node note = notes.item(l);
							NodeList fingers = ((Element)note).getElementsByTagName("fingering");
							if(fingers.getLength()<=1) {
								continue;
							}else {
								Boolean fingering_flag = false;//false:全ての要素で'-'の値を持っていない状態
								
								for(int ii=0;ii<fingers.getLength();ii++) {
									String fingering_value = fingers.item(ii).getFirstChild().getNodeValue();
									if(fingering_value.equals("-")) {
										fingering_flag = true;
									}
								}
								if( fingering_flag == false ) {
									for(int ii=0;ii<fingers.getLength();ii++) {
										fingers.item(ii).getParentNode().removeChild(fingers.item(ii));
										// ii steps back after each removal because the fingering
										// list is live.
										ii--;
									}
								}

							}
						}
						
					}
				}
				
			}
			
		}catch(Exception e) {
			// 変換時にエラー発生
			ErrorMessage.putMessage("W00001",5142,"Part No.",i_part,"Measure No.",i_measure);
			TorteVo.SystemCode.ExecCode = 1;
		}
	}
	
	/**
	 * 運指の割り当てに用いる音の高さを求める
	 * @param Node ノート
	 * @return int 音の高さ
	 */
	int get_note_pitch(Node note) {
		int pitch;
		String [] note_code = {"C","D","E","F","G","A","B"};
		int [] note_value =    {   0,  2,  4,  5,  7,  9, 11};
				
		NodeList octaves = ((Element)note).getElementsByTagName("octave");
		NodeList steps = ((Element)note).getElementsByTagName("step");
		NodeList alters = ((Element)note).getElementsByTagName("alter");
		
		// Without an octave or a step element, as in a rest, the pitch is -1, below any real note,
		// so such a note takes fingerings last.
		if(octaves.getLength() == 0 || steps.getLength() == 0) {
			return -1;
		}
		int octave = Integer.parseInt( ((Element)octaves.item(0)).getFirstChild().getNodeValue() );
		String s_step = ((Element)steps.item(0)).getFirstChild().getNodeValue();
		
		int step = 0;
		for(int ii=0;ii<7;ii++) {
			if(s_step.equals(note_code[ii])) {
				step = note_value[ii];
			}
		}
		
		int alter = 0;
		if(alters.getLength() > 0) {
			alter = Integer.parseInt( ((Element)alters.item(0)).getFirstChild().getNodeValue() );
		}
		
		// Semitones: octave times 12, plus the step's offset from C, plus alter. Example: F sharp
		// in octave 4 is 4*12 + 5 + 1 = 54. A step outside C to B adds 0, and a non-integer alter
		// such as 0.5 throws NumberFormatException.
		pitch = octave * 12 + step + alter;

		return pitch;
	}
}
