/*
 * Retimes symbols against the notes and chords in every melody of every measure. For each note or
 * chord child carrying _d-start, every later non-note sibling with _d-start is checked. One
 * starting with the note is moved in front of it and made zero-length at the note's start. One
 * starting elsewhere before the note ends is made zero-length at the note's end.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class PatchForFX3{
	private Document xmldoc;
	private exec_paramter para;
	public PatchForFX3(exec_paramter par) {
		para = par;
	}
	public void PatchReconstructingMelodyForFX3(Document xmldoc) {
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int p = 0; p < parts.getLength(); p++) {
			NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
			for (int m0 = 0; m0 < measures.getLength(); m0++) {
				NodeList melodys = ((Element)measures.item(m0)).getElementsByTagName("melody");
				for (int m = 0; m < melodys.getLength(); m++) {
					Node melody = melodys.item(m);
					NodeList nodes = melody.getChildNodes();
					int note_st = 0, note_ed = 0, sym_st = 0;
					Node note = null, sym = null;
					for (int n = 0; n < nodes.getLength(); n++) {
						Node node = nodes.item(n);
						String nodename = node.getNodeName();
						if (nodename.equals("#text"))
							continue;
						if(!((Element)node).hasAttribute("_d-start"))
							continue;
						if (nodename.equals("note") || nodename.equals("chord")) {
							note_st = Integer.parseInt(((Element)node).getAttribute("_d-start"));
							note_ed = Integer.parseInt(((Element)node).getAttribute("_d-end"));
							note = node;
						} else {
							continue;
						}
						// The scan covers all later siblings, not only those up to the next note.
						for (int s = n + 1; s < nodes.getLength(); s++) { // symbolを探す
							Node node_sym = nodes.item(s);
							String name_sym = node_sym.getNodeName();
							if (name_sym.equals("#text") || name_sym.equals("note") || name_sym.equals("chord"))
								continue;
							if (!((Element)node_sym).hasAttribute("_d-start"))
								continue;
							sym_st = Integer.parseInt(((Element)node_sym).getAttribute("_d-start"));
							sym = node_sym;
							if (sym_st == note_st) { // 同じd-startの記号を見つけた。
								sym.getParentNode().removeChild(sym);
								// Moving the symbol in front shifts the note one index later, so
								// the outer loop reaches this note again on its next step.
								note.getParentNode().insertBefore(sym, note);
								((Element)sym).setAttribute("_d-start", String.valueOf(note_st)); // d-startの位置でd-startの時間で配置
								((Element)sym).setAttribute("_d-end", String.valueOf(note_st));
								// The symbol takes the note's old sequence and the note moves one
								// up, e.g. the symbol gets 5 and the note 6.
								String seq_note = ((Element)note).getAttribute("sequence");
								((Element)note).setAttribute("sequence", String.valueOf(Integer.parseInt(seq_note)+1));
								((Element)sym).setAttribute("sequence", seq_note);
							} else if(sym_st < note_ed) {
								((Element)sym).setAttribute("_d-start", String.valueOf(note_ed));
								((Element)sym).setAttribute("_d-end", String.valueOf(note_ed));
							}
						}
					}
				}
			}
		}
	}
}
