/*
 * Keeps only the first arpeggiate-up element within each chord of every melody and removes the
 * rest. A parent left holding nothing but text nodes is removed as well.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ArpeggioProcess{

	public void RmDuplicatedArpeggioUpFromChord(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int p=0; p <parts.getLength(); p++){
			NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
			for(int m=0; m < measures.getLength(); m++){
				NodeList melodies = ((Element)measures.item(m)).getElementsByTagName("melody");
				for(int m0=0; m0 < melodies.getLength(); m0++ ){
					Node melody = melodies.item(m0);
					NodeList chords = ((Element)melody).getElementsByTagName("chord");
					for(int n = 0; n < chords.getLength(); n++){
						Node chord = chords.item(n);
						NodeList arpeggiate_up_s  = ((Element)chord).getElementsByTagName("arpeggiate-up");
						// Starting at index 1 keeps the chord's first arpeggiate-up.
						for(int i=1; i < arpeggiate_up_s.getLength(); i++ ){
							Node arp = arpeggiate_up_s.item(i);
							Node ornaments =arp.getParentNode();
							ornaments.removeChild(arp);
							int num = 0;
							NodeList o_child_s = ornaments.getChildNodes();
							// Counts the non-text children left; when there are none, the emptied
							// parent is removed too.
							for(int i0=0; i0 < o_child_s.getLength(); i0++){
								Node oc = o_child_s.item(i0);
								if(!oc.getNodeName().equals("#text")){
									num++;
								}
							}
							if(num == 0){
								ornaments.getParentNode().removeChild(ornaments);
							}
							// arpを取り除いたのでリストが詰まる
							i--;
						}
					}
				}
			}
		}
	}
}
