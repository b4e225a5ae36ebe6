/*
 * Folds each part's octave-change values into its notes' octave numbers and removes the
 * octave-change elements. Parts without any octave-change are skipped. The shift trans starts at 0
 * for each part and carries from measure to measure until a new value replaces it.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 移調読み替えクラス
 *
 */
public class ChangeTransport {

	// xmlからoctave-change要素を削除し、音高の書き換えを行う
	public void ChangeTransportToOctaveChange(Document xml){
		NodeList parts = xml.getElementsByTagName("part");
		for(int p=0;p<parts.getLength();p++){
			Node part = parts.item(p);
			NodeList OctaveChanges = ((Element)part).getElementsByTagName("octave-change");	//1パート内にoctave-changeが存在するかを判定(早期リターンのため)
			if(OctaveChanges.getLength()>=1){
				int trans = 0;
				NodeList measures = ((Element)part).getElementsByTagName("measure"); 
				for(int m=0;m<measures.getLength();m++){
					Node measure = measures.item(m);
					OctaveChanges = ((Element)measure).getElementsByTagName("octave-change");	//1小節内にoctave-changeが存在するかを判定
					// Only the first octave-change in a measure is read. It is removed only if its
					// text parses; otherwise it stays and the previous shift remains.
					if(OctaveChanges.getLength()>0){	//存在する場合、現在のoctave-change数値を取得
						Node OctaveChange= OctaveChanges.item(0);
						try{
							trans = Integer.parseInt(OctaveChange.getFirstChild().getNodeValue());
							OctaveChange.getParentNode().removeChild(OctaveChange);	// 1小節内のoctave-changeタグを削除
						}catch(java.lang.NumberFormatException e ){
						}
					}
					// Example: a value of -1 turns octave 4 into 3 here and in later measures.
					// Non-numeric octave text is left as is.
					if(trans!=0){
						NodeList octaves = ((Element)measure).getElementsByTagName("octave");
						for(int i=0;i<octaves.getLength();i++){							// オクターブ変更値が有効な場合は小節内のオクターブを変更する。
							Node octave = octaves.item(i);
							try{
								int oct = Integer.parseInt(octave.getFirstChild().getNodeValue());
								octave.getFirstChild().setNodeValue(String.valueOf(oct+trans));
							}catch(NumberFormatException e){
							}
						}
					}
				}
			}
		}
	return;
	}
}
