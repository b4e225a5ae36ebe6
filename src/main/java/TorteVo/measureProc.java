/*
 * Converts the children of a source measure node into elements of an output DOM document,
 * following one rule per element name from Table.getContent. travers walks the children
 * depth-first and dispatches on the rule's procType. makeElement builds an element from the rule's
 * attribute, value and type_r settings, and appendElement places it under the current output
 * element or a shared wrapper. position then stamps _d-start and _d-end from MainProc.d_position,
 * which timed elements advance by their duration and which backup and hand move back. Each method
 * catches its own exceptions, logs W00001 with the part and measure numbers, sets
 * SystemCode.ExecCode to 1 and returns without rethrowing.
 */
package TorteVo;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All methods are static, and the state they share between calls lives in MainProc.d_position,
 * TorteVo_2.type_r_list and SystemCode.ExecCode.
 */
public class measureProc {
	/**
	 * Handles only the direct children of node, in document order, and recurses for procType 2, 3
	 * and 6. Each recursion keeps the current output parent or uses a new one. i_part and
	 * i_measure serve only the error messages. An exception thrown directly in this loop, such as
	 * from parsing backup text, stops the remaining siblings at this level.
	 */
	public static void travers(
		Node node,
		Document doc,
		Element current_element,
		PrintWriter pw,
		String i_part,
		String i_measure){
		
		try{
			NodeList nodes = node.getChildNodes();
			int n = nodes.getLength();
		
			for(int i=0;i<nodes.getLength();i++){
				if(!nodes.item(i).getNodeName().equals("#text")){
					if(nodes.item(i).getNodeName().equals("#comment")){
						// do nothing
					}else{
					}
				}
			}
		
			// Text and comment children are skipped, and every other child is handled by its
			// element name.
			for(int i=0;i<nodes.getLength();i++){
				if(!nodes.item(i).getNodeName().equals("#text")){
					if(!nodes.item(i).getNodeName().equals("#comment")){
						if(nodes.item(i).getNodeName().equals("backup")){
							// A backup moves the position back by its duration child, or by its own
							// text when it has none. For example, 480 minus a backup of 240 gives
							// 240. Text that does not parse as an int throws here.
							NodeList backupDurations = ((Element)nodes.item(i)).getElementsByTagName("duration");
							Node backupAmount = backupDurations.getLength() > 0 ? backupDurations.item(0) : nodes.item(i);
							MainProc.d_position = MainProc.d_position - Integer.parseInt(backupAmount.getTextContent().trim());
						}else{
							// The rule for this name decides the handling, and a procType not
							// listed below, such as 1, drops the child together with its whole
							// subtree.
							tableContents table_content = Table.getContent(nodes.item(i).getNodeName());
							switch(table_content.procType){
								// Leaf conversion: build, attach, then time-stamp. position must
								// come after appendElement because it inspects the parent the
								// element was attached to.
								case 0:
									Element new_element = makeElement(table_content,nodes.item(i),doc,pw,i_part,i_measure);
									appendElement(table_content,new_element,doc,current_element,nodes.item(i),pw,i_part,i_measure);
									position(table_content,new_element,nodes.item(i),pw,i_part,i_measure);
									break;
					
								// Transparent wrapper: its children go into the same output
								// parent, and the wrapper itself produces no element.
								case 2:
									travers(nodes.item(i),doc,current_element,pw,i_part,i_measure);
									break;
					
								// The container becomes an output element and its children nest
								// under it. For hand, the position is reset to 0 before the hand's
								// own start is stamped, so each hand's timing restarts at the
								// measure start.
								case 3:
									if(table_content.nodeName.equals("hand")){
										MainProc.d_position = 0;
									}
									
									Element new_element2 = makeElement(table_content,nodes.item(i),doc,pw,i_part,i_measure);
									appendElement(table_content,new_element2,doc,current_element,nodes.item(i),pw,i_part,i_measure);
									position(table_content,new_element2,nodes.item(i),pw,i_part,i_measure);
									travers(nodes.item(i),doc,new_element2,pw,i_part,i_measure);
									break;
					
								// Copies the source subtree through MainProc.createCopy instead of
								// building it from the rule, and stamps no position.
								case 4:
									Element new_element3 = (Element)MainProc.createCopy(nodes.item(i),doc,pw,i_part);
									appendElement(table_content,new_element3,doc,current_element,nodes.item(i),pw,i_part,i_measure);
									break;
					
								// The child is converted only when its source parent is a note,
								// and it is never time-stamped. Anywhere else it is dropped.
								case 5:
									if(nodes.item(i).getParentNode().getNodeName().equals("note")){
										Element new_element4 = makeElement(table_content,nodes.item(i),doc,pw,i_part,i_measure);
										appendElement(table_content,new_element4,doc,current_element,nodes.item(i),pw,i_part,i_measure);
									}
									break;
								
								// Makes no output element. The source node itself receives
								// _d-start and _d-end and may advance the position, then its
								// children are converted into the current output parent.
								case 6:
									position(table_content,(Element)nodes.item(i),nodes.item(i),pw,i_part,i_measure);
									travers(nodes.item(i),doc,current_element,pw,i_part,i_measure);
									break;
								
								default:
									break;			
							}
						}
					}
				}
			}
		}catch(Exception e){
			// Errors are reported but not rethrown. The caller carries on after ExecCode is set to
			// 1.
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Fills the new element in three steps: attributes by attributeType, content by valueType,
	 * then the type_r marker. It returns null when any step throws.
	 */
	public static Element makeElement(
		tableContents table_content,
		Node node,
		Document doc,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			Element new_element = doc.createElement(table_content.nodeNameOut);

			// attribute
			switch(table_content.attributeType){
				// 0 copies the source's own attributes, and 1 copies those of the source's parent.
				case 0:
					MainProc.copyAttributes(node,new_element,pw,i_part);
					break;
			
				case 1:
					MainProc.copyAttributes(node.getParentNode(),new_element,pw,i_part);
					break;
			
				case 2:
					octaveShift(node,new_element,pw,i_part,i_measure);
					break;
				
				case 3:
					otherType(node,new_element,pw,i_part,i_measure);
					break;

				// 10 ignores the source and sets a fixed _type-s taken from the rule's
				// attributeValue.
				case 10:
					new_element.setAttribute("_type-s",table_content.attributeValue);
					break;
			
				default:
					break;
			}
			
			// value
			switch(table_content.valueType){
				// getTextContent joins all descendant text. It is copied only when non-empty, so
				// an empty source leaves the element with no text node.
				case 1:
					String value = node.getTextContent();
					if(!value.equals("")){
						new_element.setTextContent(value);
					}
					break;
			
				// Fixed text from the rule, whatever the source contains.
				case 2:
					new_element.setTextContent(table_content.valueName);
					break;
			
				// Stores the source text, even when empty, as an attribute named by valueName.
				// Running on into default has no further effect.
				case 3:
					String arrtibuteValue = node.getTextContent();
					new_element.setAttribute(table_content.valueName,arrtibuteValue);
			
				default:
					break;
			}
			
			// type_r 1 adds the element to TorteVo_2.type_r_list, and 2 marks it with a _type-r
			// attribute taken from valueType_r.
			switch(table_content.type_r){
				case 1:
					TorteVo_2.type_r_list.offer(new_element);
					break;
				case 2:
					new_element.setAttribute("_type-r",table_content.valueType_r);
					break;
					
				default:
					break;
			}

			return(new_element);

		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
			return(null);
		}		
	}

	/**
	 * Placement by outputProcType. 0, 8 and 11 append directly; 1 to 3 share a note-type, prefix
	 * or suffix wrapper; 4 and 5 go into the measure's attributes block; 6 goes into a barline
	 * group; 7 gets a new jumpmark wrapper. Any other value leaves the element detached.
	 */
	public static void appendElement(
		tableContents table_content,
		Element new_element,
		Document doc,
		Element current_element,
		Node current_node,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			switch(table_content.outputProcType){
			case 0:
				current_element.appendChild(new_element);
				break;
			case 1:
				appendElement1(current_element,"note-type",new_element,doc,pw,i_part,i_measure);
				break;
			case 2:
				appendElement1(current_element,"prefix",new_element,doc,pw,i_part,i_measure);
				break;
			case 3:
				appendElement1(current_element,"suffix",new_element,doc,pw,i_part,i_measure);
				break;
			case 4:
				appendElementAttributes(current_element,"attributes",new_element,doc,pw,i_part,i_measure);
				break;
			case 5:
				appendElementAttributes(current_element,"attributes",new_element,doc,pw,i_part,i_measure);
				break;
			case 6:
				// The barline is looked up among the ancestors of the source node, not in the
				// output tree.
				Node barline = getBarline(current_node,pw,i_part,i_measure);
				appendElement2(current_element,"barline",new_element,doc,barline,pw,i_part,i_measure);
				break;
			case 7:
				appendJumpmark(current_element,"jumpmark",new_element,doc,pw,i_part,i_measure);
				break;
			case 8:
				current_element.appendChild(new_element);
				break;			
			case 11:
				current_element.appendChild(new_element);
				break;
			default:
				break;
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}
	
	/**
	 * Returns the nearest ancestor named barline, not counting node itself, or null when no
	 * ancestor has that name.
	 */
	static Node getBarline(Node node,PrintWriter pw,String i_part,String i_measure){
		try{
			Node barline = node.getParentNode();
		
			while(barline != null){
				if(barline.getNodeName().equals("barline")){
					break;
				}else{
					barline = barline.getParentNode();
				}
			}
			return(barline);
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
			return(null);
		}		
	}

	/**
	 * Searches all descendants of current_element, not only its children, and reuses the first
	 * tag_name found. A wrapper is created as the last child only when none exists, so two prefix
	 * items end up as two children of one prefix.
	 */
	public static void appendElement1(
		Element current_element,
		String tag_name,
		Element new_element,
		Document doc,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			NodeList nodes;
			nodes = current_element.getElementsByTagName(tag_name);
			if(nodes.getLength() == 0){
				Element new_tag = doc.createElement(tag_name);
				new_tag.appendChild(new_element);
				current_element.appendChild(new_tag);
			}else{
				nodes.item(0).appendChild(new_element);
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Always creates a fresh jumpmark wrapper, with start and end both set to the current position
	 * so it spans no time. At position 960, both attributes read 960.
	 */
	public static void appendJumpmark(
		Element current_element,
		String tag_name,
		Element new_element,
		Document doc,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			Element new_tag = doc.createElement(tag_name);
			String position = Integer.toString(MainProc.d_position);
			new_tag.setAttribute("_d-end",position);
			new_tag.setAttribute("_d-start",position);
			new_tag.appendChild(new_element);
			current_element.appendChild(new_tag);
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Groups items into barline wrappers keyed by start position. The key is ref_node's _d-start
	 * or, when that is empty, the _d-start of its nearest ancestor that has one.
	 */
	public static void appendElement2(
		Element current_element,
		String tag_name,
		Element new_element,
		Document doc,
		Node ref_node,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			NodeList nodes;
			nodes = current_element.getElementsByTagName(tag_name);
			String n_d_start = ((Element)ref_node).getAttribute("_d-start");	// repeat-backward,repeat-forwardのd-startBarline取得
			Node parent = ref_node;
			// Climbs while the key is empty, and the null check stops the climb at the top of the
			// tree.
			if(n_d_start.equals("")){
				do{
					parent = parent.getParentNode();
					if(parent == null){
						break;
					}
					n_d_start = ((Element)parent).getAttribute("_d-start");
				}while(n_d_start.equals(""));
			}
			
			// A new wrapper takes all of ref_node's attributes.
			if(nodes.getLength() == 0){
				Element new_tag = doc.createElement(tag_name);
				MainProc.copyAttributes(ref_node,new_tag,pw,i_part);
				new_tag.appendChild(new_element);
				current_element.appendChild(new_tag);
			}else{
				boolean append_flag = false;
				// When several barlines match, DOM appendChild moves the node each time, so it
				// ends up in the last match.
				for(int i=0;i<nodes.getLength();i++){
					String d_start = ((Element)nodes.item(i)).getAttribute("_d-start");
					if(d_start.equals(n_d_start)){
						nodes.item(i).appendChild(new_element);
						append_flag = true;
					}
				}
				// No wrapper has this start, so a new wrapper is appended after the existing ones.
				if(append_flag == false){
					Element new_tag = doc.createElement(tag_name);
					MainProc.copyAttributes(ref_node,new_tag,pw,i_part);
					new_tag.appendChild(new_element);
					current_element.appendChild(new_tag);
				}				
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Reuses the first tag_name found below current_element, or creates one that copies ref_node's
	 * attributes. A new wrapper holding repeat-backward goes before a trailing barline so that
	 * barline stays last.
	 */
	public static void appendJumpmark2(
		Element current_element,
		String tag_name,
		Element new_element,
		Document doc,
		Node ref_node,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			NodeList nodes;
			nodes = current_element.getElementsByTagName(tag_name);

			if(nodes.getLength() == 0){
				Element new_tag = doc.createElement(tag_name);
				MainProc.copyAttributes(ref_node,new_tag,pw,i_part);
				new_tag.appendChild(new_element);
				
				if(new_element.getNodeName().equals("repeat-backward")){
					if(current_element.getLastChild().getNodeName().equals("barline")){
						current_element.insertBefore(new_tag,current_element.getLastChild());
					}else{
						current_element.appendChild(new_tag);
					}
				}else{
					current_element.appendChild(new_tag);
				}
				
			}else{
				nodes.item(0).appendChild(new_element);
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * The wrapper is stamped with the current position at both ends and appended to
	 * current_element's parent, so it lands beside current_element rather than inside it.
	 */
	public static void appendNext1(
		Element current_element,
		String tag_name,
		Element new_element,
		Document doc,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			Element new_tag = doc.createElement(tag_name);
			int d_start = MainProc.d_position;
			new_tag.setAttribute("_d-end",Integer.toString(d_start));
			new_tag.setAttribute("_d-start",Integer.toString(d_start));
			new_tag.appendChild(new_element);
			current_element.getParentNode().appendChild(new_tag);
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Finds the measure that is current_element or its nearest ancestor, then adds the element to
	 * that measure's single attribute-all block, which is created as the measure's first child
	 * when absent.
	 */
	public static void appendElementAttributeAll(
		Element current_element,
		String tag_name,
		Element new_element,
		Document doc,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			Node tmp_node = current_element;
			// Needs a measure ancestor-or-self. Without one, the climb reaches null and the
			// resulting exception is logged.
			while(!tmp_node.getNodeName().equals("measure")){
				tmp_node = tmp_node.getParentNode();
			}
			Node attribute_all = null;
			NodeList attr_alls = ((Element)tmp_node).getElementsByTagName("attribute-all");
			if(attr_alls.getLength() == 0){
				attribute_all = doc.createElement("attribute-all");
				if(tmp_node.hasChildNodes()){
					tmp_node.insertBefore(attribute_all,tmp_node.getFirstChild());
				}else{
					tmp_node.appendChild(attribute_all);
				}
			}else{
				attribute_all = attr_alls.item(0);
			}
			attribute_all.appendChild(new_element);
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}
	
	/**
	 * Uses the same measure lookup, but the block is attributes and the new block goes first. When
	 * attribute-all exists, it goes after the first child, the slot appendElementAttributeAll
	 * fills. For example, children [attribute-all, note] become [attribute-all, attributes, note].
	 */
	public static void appendElementAttributes(
		Element current_element,
		String tag_name,
		Element new_element,
		Document doc,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			Node tmp_node = current_element;
			while(!tmp_node.getNodeName().equals("measure")){
				tmp_node = tmp_node.getParentNode();
			}
			Node attributes = null;
			NodeList attrs = ((Element)tmp_node).getElementsByTagName("attributes");
			if(attrs.getLength() == 0){
				attributes = doc.createElement("attributes");
				if(tmp_node.hasChildNodes()){
					NodeList attr_alls = ((Element)tmp_node).getElementsByTagName("attribute-all");
					if(attr_alls.getLength() == 0){
						tmp_node.insertBefore(attributes,tmp_node.getFirstChild());
					}else{
						// If the first child has no next sibling, insertBefore with null appends
						// at the end.
						tmp_node.insertBefore(attributes,tmp_node.getFirstChild().getNextSibling());
					}
				}else{
					tmp_node.appendChild(attributes);
				}
			}else{
				attributes = attrs.item(0);
			}
			attributes.appendChild(new_element);
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Only rules with nonzero d_position are timed. Inside a chord the element copies the chord's
	 * span, so chord members share one start and end and the position does not move. Otherwise, at
	 * position 480 with duration 240, the element gets _d-start 480 and _d-end 720, and the
	 * position becomes 720.
	 */
	public static void position(
		tableContents table_content,
		Element new_element,
		Node original,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			if(table_content.d_position != 0){
				if(new_element.getParentNode().getNodeName().equals("chord")){
					String d_start = ((Element)new_element.getParentNode()).getAttribute("_d-start");
					String d_end = ((Element)new_element.getParentNode()).getAttribute("_d-end");
					new_element.setAttribute("_d-end",d_end);
					new_element.setAttribute("_d-start",d_start);
				}else{
					int d_start = MainProc.d_position;
					// The first duration among all descendants is used. When there is none, start
					// and end are equal and the position stays put.
					NodeList durationList = ((Element)original).getElementsByTagName("duration");
					if(durationList.getLength() > 0){
					// The text is parsed as is, so text that is not a plain int throws before the
					// position changes.
					MainProc.d_position = MainProc.d_position + Integer.parseInt(durationList.item(0).getTextContent());
					}
					int d_end = MainProc.d_position;
					new_element.setAttribute("_d-end",Integer.toString(d_end));
					new_element.setAttribute("_d-start",Integer.toString(d_start));
				}
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * Maps the source type onto _type-s: up and down start a shift, and any other value stops it.
	 * down also negates size by prefixing a minus, so 8 becomes -8. A missing number defaults to
	 * 1, and type is removed from the output.
	 */
	static void octaveShift(
		Node node,
		Element new_element,
		PrintWriter pw,
		String i_part,
		String i_measure){
		
		try{
			MainProc.copyAttributes(node,new_element,pw,i_part);
			if(new_element.getAttribute("number").equals("")){
				new_element.setAttribute("number","1");
			}
			String type = new_element.getAttribute("type");
			if(type.equals("up")){
				new_element.setAttribute("_type-s","start");
			}else if(type.equals("down")){
				new_element.setAttribute("_type-s","start");
				new_element.setAttribute("size","-" + new_element.getAttribute("size"));
			}else{
				new_element.setAttribute("_type-s","stop");
			}
			new_element.removeAttribute("type");
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}

	/**
	 * The new element is named pedal- plus the source type attribute, so start gives pedal-start,
	 * and it carries every source attribute, including type. Returns null on error.
	 */
	static Node pedal(
		Node node,
		Document doc,
		PrintWriter pw,
		String i_part,
		String i_measure){
		
		try{
			String type = ((Element)node).getAttribute("type");
			type = "pedal-" + type;

			Element new_node = doc.createElement(type);
			MainProc.copyAttributes(node,new_node,pw,i_part);
			
			return(new_node);
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
			return(null);
		}
	}
	
	/**
	 * Copies every source attribute and then drops placement, so the output never carries it.
	 */
	static void otherType(
		Node node,
		Element new_element,
		PrintWriter pw,
		String i_part,
		String i_measure){

		try{
			MainProc.copyAttributes(node,new_element,pw,i_part);
			if(new_element.hasAttribute("placement")){
				new_element.removeAttribute("placement");
			}
		}catch(Exception e){
			ErrorMessage.putMessage("W00001",27,"Part No.",i_part,"Measure No.",i_measure);
			SystemCode.ExecCode = 1;
		}
	}
}
