/*
 * Adjusts the timing of the non-note children in every melody so they line up with notes. A symbol
 * that starts with a note is moved in front of it, and one that starts before a note's end is
 * pushed to that end.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class PatchForFX3{

	private Document        xmldoc;
	private exec_paramter   para;
	
	public PatchForFX3(exec_paramter par){
		para = par;
	}

	// 音符と同じ位置から始まる記号は音符の前に移し、音符の途中から始まる記号は音符の終わりの位置に合わせる
	public void PatchReconstructingMelodyForFX3(Document xmldoc){
		NodeList parts = xmldoc.getElementsByTagName("part");
		for(int p=0; p<parts.getLength(); p++)
		{
			NodeList measures = ((Element)parts.item(p)).getElementsByTagName("measure");
			for(int m0=0; m0<measures.getLength(); m0++)
			{
				NodeList melodys = ((Element)measures.item(m0)).getElementsByTagName("melody");
				for(int m=0; m<melodys.getLength(); m++)
				{
					Node melody = melodys.item(m);
					NodeList nodes = melody.getChildNodes();
					int note_st = 0;
					int note_ed = 0;
					int sym_st = 0;
					Node note = null;
					Node sym = null;
					for(int n=0; n<nodes.getLength(); n++)
					{
						Node node = nodes.item(n);
						String nodename = node.getNodeName();
						// Only note and chord elements that carry a _d-start act as anchors; every
						// other element is treated as a symbol in the inner loop.
						if (nodename.equals("#text") || !((Element)node).hasAttribute("_d-start")) continue;
						if (!nodename.equals("note") && !nodename.equals("chord")) continue;

						note_st = Integer.parseInt(((Element)node).getAttribute("_d-start"));
						note_ed = Integer.parseInt(((Element)node).getAttribute("_d-end"));
						note = node;

						// 音符以降の記号をチェック
						for(int s=n+1; s<nodes.getLength(); s++)
						{
							Node node_sym = nodes.item(s);
							String name_sym = node_sym.getNodeName();
							if (name_sym.equals("#text") || name_sym.equals("note") || name_sym.equals("chord")) continue;
							if (!((Element)node_sym).hasAttribute("_d-start")) continue;

							// A later symbol starting before the note ends, even one starting
							// before the note itself, is moved to the note's end with zero length.
							sym_st = Integer.parseInt(((Element)node_sym).getAttribute("_d-start"));
							sym = node_sym;
							// A symbol at the note's start takes the note's sequence value and the
							// note's value is raised by one, so the symbol comes first in sequence
							// order; for example, note sequence 5 gives symbol 5 and note 6.
							if (sym_st == note_st)
							{
								sym.getParentNode().removeChild(sym);
								note.getParentNode().insertBefore(sym, note);
								((Element)sym).setAttribute("_d-start", String.valueOf(note_st));
								((Element)sym).setAttribute("_d-end",   String.valueOf(note_st));
								String seq_note = ((Element)note).getAttribute("sequence");
								((Element)note).setAttribute("sequence", String.valueOf(Integer.parseInt(seq_note) + 1));
								((Element)sym).setAttribute("sequence", seq_note);
							}
							else if (sym_st < note_ed)
							{
								((Element)sym).setAttribute("_d-start", String.valueOf(note_ed));
								((Element)sym).setAttribute("_d-end",   String.valueOf(note_ed));
							}
						}
					}
				}
			}
		}
	}
	
}
