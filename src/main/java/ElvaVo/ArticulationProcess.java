/*
 * Reorders and annotates the articulation markup in a parsed score document by walking every part,
 * measure and melody element. Arrangearticulations moves the mark named by each non-empty
 * stc-type, harmonic-type or tremolo attribute to the end of its articulations element.
 * StaccatoesAttribute finds runs of consecutive notes that carry the same articulation value and
 * r-type. Through InsertAttributeInStaccatoes it tags the first, middle and last marks of each
 * long enough run with type start, continue and end. Both methods change the document in place.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class ArticulationProcess {

	/**
	 * Attribute names read from an articulations element; each attribute's value is used as the
	 * tag name of the mark element to look up.
	 */
	public String[] stc_type_name = new String[] { "stc-type", "harmonic-type",
			"tremolo" };

	public void Arrangearticulations(Document xmldoc, exec_paramter parameter) {

		Node part;
		Node measure;
		Node melody;
		Node artic;
		NodeList parts;
		NodeList measures;
		NodeList melodys;
		NodeList artics;

		parts = xmldoc.getElementsByTagName("part");

		for (int part_i = 0; part_i < parts.getLength(); part_i++) {
			part = (Element) parts.item(part_i);
			measures = ((Element) part).getElementsByTagName("measure");

			for (int measure_i = 0; measure_i < measures.getLength(); measure_i++) {
				measure = (Element) measures.item(measure_i);
				melodys = ((Element) measure).getElementsByTagName("melody");

				for (int melody_i = 0; melody_i < melodys.getLength(); melody_i++) {
					melody = melodys.item(melody_i);
					artics = ((Element) melody).getElementsByTagName("articulations");

					for (int artic_i = 0; artic_i < artics.getLength(); artic_i++) {
						artic = artics.item(artic_i);
						// stc-type or harmonic-type or tremolo属性に値が入っているものがあるかどうか
						int num = 0;
						for (int j = 0; j < stc_type_name.length; j++) {
							String atype = ((Element) artic).getAttribute(stc_type_name[j]);
							if (!atype.equals("")) {
								num++;
							}
						}
						if (num != 0) {
							for (int j = 0; j < stc_type_name.length; j++) {
								String atype = ((Element) artic).getAttribute(stc_type_name[j]);

								NodeList nodes;
								Node node;
								// The attribute value names the mark to move; only the first
								// descendant with that name is taken, and nothing moves if there
								// is none.
								nodes = ((Element) artic).getElementsByTagName(atype);
								if (nodes.getLength() != 0) {
									node = nodes.item(0);
									// Detaching and appending puts the mark last under the
									// articulations element, so the moved marks end up in
									// stc-type, harmonic-type, tremolo order.
									node.getParentNode().removeChild(node);
									artic.appendChild(node);
								}
							}
						}
					}
				}
			}
		}
	}

	public void StaccatoesAttribute(Document xmldoc, exec_paramter parameter) {

		Node part;
		Node measure;
		Node melody;
		Node note;
		NodeList parts;
		NodeList measures;
		NodeList melodys;
		NodeList notes;

		parts = xmldoc.getElementsByTagName("part");
		for (int part_i = 0; part_i < parts.getLength(); part_i++) {
			part = (Element) parts.item(part_i);
			measures = ((Element) part).getElementsByTagName("measure");

			for (int measure_i = 0; measure_i < measures.getLength(); measure_i++) {
				measure = (Element) measures.item(measure_i);
				melodys = ((Element) measure).getElementsByTagName("melody");

				for (int melody_i = 0; melody_i < melodys.getLength(); melody_i++) {
					melody = melodys.item(melody_i);
					notes = ((Element) melody).getElementsByTagName("note");

					// One pass over the melody's notes per attribute name, with the run state
					// reset for each pass.
					for (int list = 0; list < stc_type_name.length; list++) {
						// staccato(連符などの)articuration種別の痕跡
						String pre_stc_type = "";
						// staccative種別とr_type(連符なのか)の痕跡
						String pre_r_type = "";

						for (int note_i = 0; note_i < notes.getLength(); note_i++) {
							note = notes.item(note_i);
							NodeList artic_s = ((Element) note).getElementsByTagName("articulations");

							// staccative種別
							String stc_type = "";
							// r_type(連符
							String r_type = "";

							if (artic_s.getLength() != 0) {
								// Only a note's first articulations element is read; the run key
								// joins the attribute value with the r-type of that element's
								// parent, so the same mark under a different r-type starts a
								// separate run.
								stc_type = ((Element) artic_s.item(0)).getAttribute(stc_type_name[list]);
								r_type = stc_type
										+ ((Element) artic_s.item(0).getParentNode()).getAttribute("r-type");
								// staccative種別の存在確認
								if (!stc_type.equals("")) {
									int note_count = 0;

									// 直前のstaccative種別とr-type(連符かどうか)に差があるか(staccativeの単音と連符の区切りかどうかの判定)
									if (!(pre_r_type.equals(r_type))) {
										Node start_note = note;
										// 存在している連符が連音かどうか
										int num_arti = 1;

										note_count = note_i + 1;

										// Counts in num_arti how many consecutive notes share the
										// key; note_count stops on the first note that differs, or
										// on the note count when the melody runs out.
										while (true) {
											if (note_count < notes.getLength()) {
												Node next_note = notes.item(note_count);
												NodeList artic_s_s;
												NodeList notes_in_chord;

												// 対象のstaccative種別が和音表記では無い場合
												if (!stc_type_name[list].equals("harmonic-type")) {
													// chord要素同士をまたぐ場合
													if (next_note.getParentNode().getNodeName().equals("chord")) {
														notes_in_chord = ((Element) next_note.getParentNode())
																.getElementsByTagName("note");
														// 最初の和音音ではない場合
														if (!(notes_in_chord.item(0).isSameNode(next_note))) {
															note_count++;
															continue;
														}
													}
												}

												artic_s_s = ((Element) next_note).getElementsByTagName("articulations");

												pre_r_type = r_type;
												r_type = "";
												pre_stc_type = stc_type;
												stc_type = "";
												// staccative種別とr_typeを更新
												if (artic_s_s.getLength() != 0) {
													stc_type = ((Element) artic_s_s.item(0))
															.getAttribute(stc_type_name[list]);
													r_type = stc_type + ((Element) artic_s_s.item(0)
															.getParentNode()).getAttribute("r-type");
												}
												// さらに一つ次のr-typeと比べる(同じかどうか)
												if (pre_r_type.equals(r_type)) {
													// 連音
													num_arti++;
													note_count++;
													continue;
												}
											}
											// 連符の終端
											pre_r_type = "";

											// 連符が対象個数未満なら次へ
											if (num_arti < parameter.abre_staccato) {
												// Runs shorter than parameter.abre_staccato are left
												// untouched; after the loop's increment, scanning
												// resumes at note_count, the first note that did not
												// match.
												note_i = note_count - 1;
												break;
											}

											// 冒頭
											InsertAttributeInStaccatoes(start_note, pre_stc_type, "type", "start");
											// toho is one past the first non-matching note,
											// clamped to the note count. Example: a run at indices
											// 0, 1, 2 with a different note at 3 gives num_arti 3
											// and note_count 3; index 1 gets continue, the loop
											// breaks at index 2 because n_a 2 exceeds 3 minus 2,
											// and index 2 gets end.
											int toho = note_count + 1;
											int n_a = 1;
											if (toho > notes.getLength())
												toho = notes.getLength();
											// 終端以外
											for (note_count = note_i + 1; note_count < toho; note_count++) {

												Node next_note = notes.item(note_count);
												NodeList notes_in_chord;

												// 対象のstaccative種別が和音表記では無い場合
												if (stc_type_name[list].equals("harmonic-type") == false) {
													// chord要素同士をまたぐ場合
													if (next_note.getParentNode().getNodeName().equals("chord")) {
														notes_in_chord = ((Element) next_note.getParentNode())
																.getElementsByTagName("note");
														// 最初の和音音ではない場合
														if (!(notes_in_chord.item(0).isSameNode(next_note))) {
															continue;
														}
													}
												}

												if (n_a > (num_arti - 2)) { // 終端
													break;
												}

												InsertAttributeInStaccatoes(next_note, pre_stc_type, "type",
														"continue");
												n_a++;
											}
											// 終端
											Node next_note = notes.item(note_count);
											InsertAttributeInStaccatoes(next_note, pre_stc_type, "type", "end");

											// Resuming after the end note keeps its mark from
											// being read as the start of another run.
											note_i = note_count;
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

	/**
	 * Sets att_name on the first descendant named node_name; a null note or one without such an
	 * element is left unchanged.
	 */
	private void InsertAttributeInStaccatoes(Node note, String node_name, String att_name, String att_value) {
		Element node;
		if (note == null)
			return;
		NodeList art_nodes = ((Element) note).getElementsByTagName(node_name);

		if (art_nodes.getLength() == 0) {
			return;
		}

		node = (Element) art_nodes.item(0);
		node.setAttribute(att_name, att_value);
	}
}
