/*
 * Splits long lyric text in word-full elements into several elements, part by part and measure by
 * measure. Before any split, each word-full copies its _d-start and _d-end from the nearest
 * earlier word-full in the same measure when its own are empty. Text at or above max_word_length
 * is cut at a space where one is found, and the rest moves into a new sibling element.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

class WordFullProcess {

	public static void WordDivide ( Document xmlDoc, exec_paramter parameter){

		// A zero limit turns off all splitting, and also the copying of _d-start and _d-end.
		if ( parameter.max_word_length == 0 ) return; // MaxWordLengthが0なら文字数分割しない

		NodeList parts = xmlDoc.getElementsByTagName("part");

		for ( int ip = 0 ; ip < parts.getLength() ; ip++ ){

			NodeList measures = ((Element)parts.item(ip)).getElementsByTagName("measure");

			for ( int im = 0; im < measures.getLength(); im++){

				NodeList word_fulls = ((Element)measures.item(im)).getElementsByTagName("word-full");

				if ( word_fulls.getLength() == 0 ) continue;

				// These values come from the measure's first word-full and are replaced by each
				// later element that has its own values.
				String dstart_attr_value = ((Element)word_fulls.item(0)).getAttribute("_d-start");
				String dend_attr_value  = ((Element)word_fulls.item(0)).getAttribute("_d-end");

				// The NodeList is live, so a node inserted below is reached later in this loop; it
				// gets the carried-over attributes and is split again if it is still too long.
				for ( int iw = 0; iw < word_fulls.getLength(); iw++ ){	// 歌詞などに複数のノードが存在しうる

					Node word_full = word_fulls.item(iw);

					String dstart_attr = ((Element)word_full).getAttribute("_d-start");
					String dend_attr = ((Element)word_full).getAttribute("_d-end");

					if ( dstart_attr.equals("")){
						((Element)word_full).setAttribute("_d-start", dstart_attr_value );
					}
					else{
						dstart_attr_value = dstart_attr;
					}

					if ( dend_attr.equals("")){
						((Element)word_full).setAttribute("_d-end", dend_attr_value);
					}
					else{
						dend_attr_value = dend_attr;
					}

					if ( word_full.getFirstChild() == null ) continue;

					String word = word_full.getFirstChild().getNodeValue();	// 歌詞の文字列

					// A word whose length equals the limit is still processed; with limit 5 and
					// "abcde" there is no space, so the cut falls at 5 and no new node is made.
					if ( word.length() < parameter.max_word_length) continue;

					// With limit 5, "ab cdefg" gives split_index 2, so "ab" stays and "cdefg"
					// moves to the new node.
					int split_index = word.lastIndexOf(" ", parameter.max_word_length);	// MaxWordLength文字目以前の最後の空白
					int next_start = split_index + 1;	// 空白で切る場合は空白を飛ばす

					// A space at index 0 or 1 is ignored as well, so the text is cut hard at the
					// limit and no character is skipped.
					if ( split_index < 2 ){	// 空白が存在しない場合はMaxWordLength文字目で切る
						split_index = parameter.max_word_length;
						next_start = split_index;
					}

					word_full.getFirstChild().setNodeValue(word.substring(0,split_index)); // 前半を切り出した文字列に変える

					if ( split_index < word.length()){	// 後ろ側が文字数ゼロのときはノードを追加しない

						Node newnode = xmlDoc.createElement("word-full"); // 新しく追加する歌詞のノード

						// 歌詞の文字配置情報などをコピー
						String sw = ((Element)word_full).getAttribute("font-style");
						if ( ! sw.equals("")) ((Element)newnode).setAttribute("font-style", sw);

						sw = ((Element)word_full).getAttribute("default-y");
						if ( ! sw.equals("")) ((Element)newnode).setAttribute("default-y", sw);

						// The new text is the remainder after the cut; only font-style and
						// default-y were copied, and the _d attributes are added when the loop
						// reaches this node.
						newnode.appendChild(xmlDoc.createTextNode(word.substring(next_start)));

						if ( word_full.getNextSibling() != null){
							word_full.getParentNode().insertBefore(newnode, word_full.getNextSibling());	// 一つ後ろに追加
						}
						else{
							word_full.getParentNode().appendChild(newnode);	// 後ろに兄弟ノードがないので末尾に
						}

					}
				}
			}
		}

	}
}
