/*
 * Reshapes a DOM score around notes and chords. Post-articulation children are moved out to sit
 * right after their note, each numeric tremolo-start yields an empty tremolo-double element after
 * its note, and a beat-group holding a tremolo-start absorbs the next beat-group. The methods
 * share no state and may be called separately. The first two copy the note's _d-end into the
 * _d-start and _d-end of the moved or new element, so it sits at the note's end time.
 */
package JaldeLia;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class TremoloDoubleAndPostArticulationProcess {
	
	/**
	 * <post-articulations>の下にある要素をnote(またはchord)の後ろに移動
	 * @param xmldoc
	 * @param para
	 */
	public void PostArticulationProcess(Document xmldoc, exec_paramter para ){		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0; pp < parts.getLength(); pp++){
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for(int i = 0; i < measures.getLength(); i++){
				Node measure = measures.item(i);

				NodeList post_articulations_es =((Element) measure).getElementsByTagName("post-articulations");
				for(int p=0; p< post_articulations_es.getLength(); p++){
					NodeList post_articulations =post_articulations_es.item(p).getChildNodes();
					for(int pa=0; pa < post_articulations.getLength(); pa++){
						Node art = post_articulations.item(pa);
						if(!art.getNodeName().equals("#text")){
							// art sits in post-articulations under the note, so its grandparent is
							// the note; this must be read before art is detached.
							Node note = art.getParentNode().getParentNode();
							art.getParentNode().removeChild(art);
							
							Node chord = note.getParentNode();
							// When the note is inside a chord, the element goes after the chord
							// instead.
							if(chord.getNodeName().equals("chord")){
								note = chord;
							}
							String dend = ((Element)note).getAttribute("_d-end");
							((Element)art).setAttribute("_d-end",dend);
							((Element)art).setAttribute("_d-start",dend);
							note.getParentNode().insertBefore(art,note.getNextSibling());
							// art has left the live child list, so the index steps back to read
							// the child now at this position; the emptied post-articulations
							// element stays.
							pa--;	
						}
					}
				}
			}
		}
	} 

	/**
	 * tremolo-startの値から tremolo-double# 要素を作り、note,chordの後ろに追加
	 * @param xmldoc
	 * @param para
	 */
	public void MakeTremoloDouble(Document xmldoc, exec_paramter para ){		
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int pp=0; pp < parts.getLength(); pp++){
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for(int i = 0; i < measures.getLength(); i++){
				Node measure = measures.item(i);

				NodeList tremolo_ses =((Element) measure).getElementsByTagName("tremolo-start");
				for(int t=0; t< tremolo_ses.getLength(); t++){
					Node trem = tremolo_ses.item(t);

					String s_num_tre = trem.getFirstChild().getNodeValue(); 
					// 数値でないものは対象外
					try{
						Integer.parseInt(s_num_tre);
					}catch(NumberFormatException e){
						continue;
					}
					
					// The note is the grandparent of tremolo-start; inside a chord, the new
					// element goes after the chord.
					Node note = trem.getParentNode().getParentNode();
					if(note != null){
						Node chord = note.getParentNode();
						if(chord != null){
							String nodename = chord.getNodeName();
							// A value of 3 gives an element named tremolo-double3.
							String tremolo_double = "tremolo-double" + s_num_tre;
							Node node = xmldoc.createElement(tremolo_double);
							if(nodename.equals("chord")){
								note=chord;
							}
							note.getParentNode().insertBefore(node,note.getNextSibling());
							
							String dur = ((Element)note ).getAttribute("_d-end");
							((Element)node ).setAttribute("_d-start",dur);
							((Element)node ).setAttribute("_d-end",dur);
						}
					}
				}
			}
		}
	}

	/**
	 * tremolo-startのあるbeat-group要素に後続のbeat-group要素をまとめて一つのbeat-group要素とする
	 * @param measure
	 * @param para
	 */
	public void MargeBeatGroupWithTremoloDouble(Node measure,exec_paramter para){
		NodeList melodys = ((Element)measure).getElementsByTagName("melody");
		for(int m=0;m < melodys.getLength(); m++){
			Node melody = melodys.item(m);
			NodeList tre_starts = ((Element)melody).getElementsByTagName("tremolo-start");
			// Melodies without any tremolo-start are left unchanged.
			if(tre_starts.getLength()>0){
				NodeList beats = ((Element)melody).getElementsByTagName("beat-group");
				// Stops before the last group, since a merge needs a following one.
				for(int b=0; b< beats.getLength()-1; b++){
					Node beat = beats.item(b);
					tre_starts = ((Element)beat).getElementsByTagName("tremolo-start");
					// Only the next beat-group, which holds the partner note, is absorbed. The
					// list is live, so the loop goes on with the group after that one.
					if(tre_starts.getLength()>0){
						Node next_beat = beats.item(b+1);
						// Children are moved before the next group's _d-end is copied and the
						// group removed, so the merged group ends where its partner ended.
						MoveFromNextBeatGroup(beat,next_beat);
						String dend =((Element)next_beat).getAttribute("_d-end");
						((Element)beat).setAttribute("_d-end", dend);
						next_beat.getParentNode().removeChild(next_beat);
					}
				}
			}
		}
	}

	/**
	 * MargeBeatGroupWithTremoloDoubleの下請け
	 * 二つのbeat-groupをまとめる
	 * @param beat
	 * @param next_beat
	 */
	private void MoveFromNextBeatGroup(Node beat, Node next_beat){
		NodeList nodes = next_beat.getChildNodes();
		// n-- and n++ cancel out, so each pass takes the first remaining child of the live list
		// and appends it, keeping the original order until next_beat is empty.
		for(int n=0; n < nodes.getLength(); n--,n++){
			Node node = nodes.item(n);
			next_beat.removeChild(node);
			beat.appendChild(node);
		}
	}


}
