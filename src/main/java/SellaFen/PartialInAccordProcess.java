/*
 * Merges two melodies of the same hand in a measure into one melody with in-accord sections, where
 * one melody's forward gaps are filled by the other. PatialInAccord walks each part and measure,
 * right hand then left hand. For each hand, CheckFeatureOfMelody scores the melodies, the best
 * becomes the lead, SelectMelody tests the rest, and ReconstructMelody merges the lead with the
 * nearest passing melody. ReconstructMelody cuts the measure at the lead's forward boundaries: in
 * forward spans it moves the partner's elements unchanged, and elsewhere it interleaves both
 * melodies. Instance fields carry the measure length and the chosen pair between these calls, so
 * the calls must run in this order.
 */
package SellaFen;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

public class PartialInAccordProcess {

	private int num_forward = 0;
	/**
	 * Shortest and longest forward span, in _d units, found by the latest CheckFeatureOfMelody
	 * call.
	 */
	private int max_forward = 0;
	private int min_forward = 0;
	/**
	 * Measure length that PatialInAccord sets for each measure before scoring its melodies;
	 * CheckFeatureOfMelody divides both spans by it.
	 */
	private int dur_measure	= 0;

	/**
	 * Minimum lead score, taken from the parameters; a value of exactly 100 skips the whole pass.
	 */
	private int part_inaccord_val = 20;
	/**
	 * Kept so ReconstructMelody can pass it on to ReconstructSlurInterVoice.
	 */
	private exec_paramter       par;
	
	/**
	 * Changes xmldoc in place, and makes at most one merge per hand element, since only one lead
	 * and one partner are chosen for each hand.
	 */
	public void PatialInAccord(Document xmldoc, exec_paramter para) {
		
		par = para;
		part_inaccord_val = para.PartialInAccord;
		
// 制御パラメータが100パーセントなら一部重なりの処理はしない
		if (part_inaccord_val == 100) return;
		
// パート内の小節単位で一部重なり処理
		NodeList parts = xmldoc.getElementsByTagName("part");
		for (int pp = 0; pp < parts.getLength(); pp++) {
			NodeList measures = ((Element) parts.item(pp)).getElementsByTagName("measure");
			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);

				NodeList durs = ((Element) measure).getElementsByTagName("measure_duration");
				// Only the first measure_duration descendant is read, and its _dur must parse as
				// an integer.
				dur_measure = Integer.parseInt(((Element) durs.item(0)).getAttribute("_dur"));

				for (int h = 0; h < 2; h++) {
					// 右手左手を分けて合成処理
					NodeList hands = null;
					// Pass 0 takes righthand elements and pass 1 takes lefthand ones, so both
					// hands go through the same steps.
					if (h == 0) hands = ((Element)measure).getElementsByTagName("righthand");
					else        hands = ((Element)measure).getElementsByTagName("lefthand");

					for (int hh = 0; hh < hands.getLength(); hh++) {
						Node hand = hands.item(hh);
						// melodyの中から合成するものを探す
						NodeList melodies = ((Element)hand).getElementsByTagName("melody");
						
						// 手の中にメロディが複数ある場合のみ処理する
						int m=0, num_melody = melodies.getLength();
						if (num_melody < 2) continue;

						// 合成処理を行うメロディを選択
						// 合成は、選択されたメロディに他のメロディを追加する形で行う
					
						// 選択されたメロディと選択する他のメロディの選択
						
						// 最も高い一部重なり構造量（点数が高い方が音の重なり部分が多い）のメロディを選択
						int max_fe = 0;
						int max_voice = 0;
						for (m = 0; m < num_melody; m++) {
							Node melody = melodies.item(m);
							// メロディの構造をチェック
							int fe = CheckFeatureOfMelody(melody);
							// The strict comparison keeps the earliest melody on ties; if every
							// score is 0, melody 0 stays lead with score 0, which the threshold
							// test below rejects unless the threshold is 0 or less.
							if (max_fe < fe) {
								max_fe = fe;
								max_voice = m;
							}
						}

						// 選択点数をチェックし閾値パラメータより低いなら処理しない
						if (max_fe < part_inaccord_val) continue;

						// 声部間距離が最も近くて合成する条件を満たすメロディを探す
						int min_v = 999, selected = 0;
						boolean voice_selected=false;
						
						for (m = 0; m < num_melody; m++) {
							if (m == max_voice) continue;
							Node melody = melodies.item(m);
							// 合成できる構造かをチェックし、条件を満たすものの中で声部間距離が最も近いものを選択
							boolean fe = SelectMelody(melodies.item(max_voice), melody);
							if (fe == true) {
								// Distance is the difference of list positions. With the lead at 1
								// and candidates 0 and 2 both passing, both are 1 away, and the
								// strict test keeps 0.
								if (min_v > Math.abs(max_voice - m)) {
									min_v = Math.abs(max_voice - m);
									selected = m;
								}
							}
						}
						// 999 is a sentinel that stays in place when no candidate passed
						// SelectMelody.
						if ( min_v != 999 ) {
// ２つのメロディの合成処理
							ReconstructMelody(max_voice, selected, melodies, xmldoc);

// ２つのchordを合成しchordにする処理
							if (para.PartialInAccordToChord == 1) {
							  // melodies is a live list, so at this point it holds the merged
							  // melody instead of the two removed ones.
							  ReconstructChordFromPartialInaccord(melodies, xmldoc);
							}
						}
					}
				}
			}
		}
	}

	// 声部間の一部重なりを和音にして再構成する
	private void ReconstructChordFromPartialInaccord(NodeList melodies, Document xmldoc){

		// Turns a two-note in-accord into a chord. The notes move into a new chord placed where
		// the in-accord was. The in-accord's other children that start with the first note go
		// before the chord, and those that start at its end go after it. The in-accord is then
		// removed with whatever is left in it, such as its marker elements.
		for (int m = 0; m < melodies.getLength(); m++){
			NodeList in_accords = ((Element)melodies.item(m)).getElementsByTagName("in-accord");

			for(int i = 0; i < in_accords.getLength(); i++){
				Node in_accord = in_accords.item(i);
				NodeList notes = ((Element)in_accord).getElementsByTagName("note");

				// Only in-accords with exactly two note descendants become chords, and only when
				// neither note is a rest and notes starting together also end together.
				if ( notes.getLength() != 2) continue;

				Node note1 = notes.item(0);
				NodeList rest1s = ((Element)note1).getElementsByTagName("rest");
				// A rest anywhere inside the first note rules this in-accord out.
				if ( rest1s.getLength() != 0) continue;
				
				String dstart1 = ((Element)note1).getAttribute("_d-start");
				String dend1   = ((Element)note1).getAttribute("_d-end");

				// 別の音の声部に同じ時間の音と休符がないかチェック
				int n;
				// n reaches the note count only when no break happened; in the two-note case that
				// count is 2, which the test below needs and which c-num records.
				for(n = 1; n < notes.getLength(); n++){

					Node note = notes.item(n);
					NodeList rests = ((Element)note).getElementsByTagName("rest");
					if ( rests.getLength() != 0) break;
					
					String dstart = ((Element)note).getAttribute("_d-start");
					String dend   = ((Element)note).getAttribute("_d-end");
				
					if ( dstart.equals(dstart1) && !dend.equals(dend1) ){
						break;
					}
				}
				
				// マッチしなかったらもう一度
				if ( n != notes.getLength()) continue;
				
				// chord要素の新規作成
				Node chord = xmldoc.createElement("chord");
				// chord要素に属性情報の追加
				((Element)chord).setAttribute("_d-start", ((Element)in_accord).getAttribute("_d-start"));
				((Element)chord).setAttribute("_d-end", ((Element)in_accord).getAttribute("_d-end"));
				((Element)chord).setAttribute("sequence", ((Element)note1).getAttribute("sequence"));
				((Element)chord).setAttribute("c-num", String.valueOf(n));
				
				// notesは動的なリストなので、先頭の音を移動し続けて全ての音をchordに移す
				int seq = 0;
				for (n = 0; n < notes.getLength(); n--, n++){
					Node note = notes.item(n);
					((Element)note).setAttribute("c-seq", String.valueOf(seq++) );
					note.getParentNode().removeChild(note);
					chord.appendChild(note);
				}

				// chord要素の挿入
				in_accord.getParentNode().insertBefore(chord, in_accord);

				// in-accordに残った音とchordを交換し、in_accordを削除
				NodeList other_eles = in_accord.getChildNodes();
				for(int e = 0; e < other_eles.getLength(); e++){
					Node other_ele = other_eles.item(e);

					String dstart = ((Element)other_ele).getAttribute("_d-start");
					if ( dstart.equals(dstart1) ){
						other_ele.getParentNode().removeChild(other_ele);
						chord.getParentNode().insertBefore(other_ele, chord);
						// Moving the child shrinks the live child list, so the index steps back to
						// avoid skipping the next child.
						e--;
					}
					else if (dstart.equals(dend1) ){
						other_ele.getParentNode().removeChild(other_ele);
						in_accord.getParentNode().insertBefore(other_ele, in_accord);
						e--;
					}
				}

				in_accord.getParentNode().removeChild(in_accord);
				// The in-accord list is live and has just lost this entry, so i steps back to
				// reach the next one.
				i--;
			}
		}
	}

	/**
	 * These four fields are set by ReconstructMelody and read by moveChirldNodeToInAccord, so that
	 * helper works only inside a ReconstructMelody call.
	 */
	private int    du = 0;
	private int    max_v = 0;
	private int    seled = 0;
	private Document xml = null;

	// ２つのメロディの合成処理
	private void ReconstructMelody(int max_voice, int selected, NodeList melodies, Document xmldoc){
		max_v = max_voice;
		seled = selected;
		xml = xmldoc;

		Node melody_org = melodies.item(max_voice);
		Node melody_sel = melodies.item(selected);
		
		// 小節の長さを取得
		NodeList durs = ((Element)melody_org.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
		String dur = ((Element)durs.item(0)).getAttribute("_dur");
		du = Integer.parseInt( dur );
		
		// 合成処理の分割の境目のポイント数
		// forwardのペアの数＊２（各forwardの開始と終了位置） = 合成処理の分割数
		// 最初と最後の位置をチェックし、小節の先頭から開始か小節終わりの位置に終了しているか確認
		// 違っていればその位置を加えてポイント数を再計算
		NodeList forwards = ((Element)melody_org).getElementsByTagName("forward");
		int num_f = forwards.getLength();
		int num_p = num_f * 2;
		// Boundary count in a 1920 measure: one forward 960..1920 gives 2 points, plus 1 because
		// it does not start at 0. That makes 3 points and two segments, 0..960 and 960..end.
		if ( ! ((Element)forwards.item(0)).getAttribute("_d-start").equals("0") ) num_p++;
		if ( ! ((Element)forwards.item(num_f-1)).getAttribute("_d-end").equals( dur ) ) num_p++;
		
		// 隣接したforwardは1つにまとめる
		for (int i = 0; i < forwards.getLength()-1; i++) {
			Node for_i   = forwards.item(i);
			Node for_ip1 = forwards.item(i+1);
			String ded = ((Element)for_i)  .getAttribute("_d-end");
			String dst = ((Element)for_ip1).getAttribute("_d-start");
			// Joining neighbours removes one end point and one start point, and i is kept so the
			// widened forward is compared with its new neighbour; for example, forwards 0..480 and
			// 480..960 become 0..960.
			if (dst.equals(ded)){
				((Element)for_i).setAttribute("_d-end", ((Element)for_ip1).getAttribute("_d-end") );
				for_ip1.getParentNode().removeChild(for_ip1);
				num_p -= 2;
				i--;
			}
		}
		
		// 各分割のための始まりの位置、終わりの位置を設定
		// また、各分割の情報としてforwardの区間(1)か、合成する区間(2)かを設定
		String dev[] = new String[num_p];
		int    flg[] = new int[num_p];
		int p = 0;
		dev[p] = "0";
		// Point 0 starts as a merge segment; when the first forward starts at 0, the loop
		// overwrites it with that forward's start and flag 1.
		flg[p] = 2;
		for(int i = 0; i < forwards.getLength(); i++){
			Node forward = forwards.item(i);
			
			String ds = ((Element)forward).getAttribute("_d-start");
			if (i == 0 && ! ds.equals("0") ) {
				p++; dev[p]= ds; flg[p]=1;
			}else{
				dev[p] = ds;  flg[p] =1;
			}
			p++;
			String de = ((Element)forward).getAttribute("_d-end");
			dev[p] = de;  flg[p] =2;
			p++;
		}
		// A slot the loop did not fill means the last forward ends before the measure end, so the
		// measure end closes the last segment. The final point is then raised by one so that the
		// last segment also takes elements starting exactly at the measure end. For example,
		// forward 0..960 in a 1920 measure gives points 0, 960 and 1921, with flags 1 and 2.
		if ( p == num_p-1) dev[p] = dur;
		dev[num_p-1]= String.valueOf(Integer.parseInt(dev[num_p-1])+1);
		
		// 各分割について、そのままのデータを移すか、合成したデータにするかを設定し
		// メロディを合成
		ReconstructSlurInterVoice rs = new ReconstructSlurInterVoice(xmldoc, par);
		// 合成処理の結果を格納するメロディ要素を作成
		Node dst_melody = xmldoc.createElement("melody");

		for(int i = 0; i < num_p-1; i++){
			// その境目の間だけの中身の音符を、合成用のメロディ要素にそのまま移す
			if (flg[i] ==1 ) {
				// Flag 1 spans are the lead's forwards, so the selected melody's elements are
				// moved unchanged.
				moveChildNodeToDst(dst_melody, melody_sel, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]) );
			}
			else{
				// その境目の間だけの中身の音符を合成する設定の場合は合成用のメロディ要素に合成処理でデータを追加
				Node dst = xmldoc.createElement("in-accord");
				moveChirldNodeToInAccord(dst, melody_org, melody_sel, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]) );
				dst_melody.appendChild(dst);

				((Element)dst).setAttribute("_d-start", dev[i]);
				// The last point carries the extra one, so the last in-accord gets the measure
				// length as its end.
				if (i == num_p - 2) ((Element)dst).setAttribute("_d-end", dur);
				else                ((Element)dst).setAttribute("_d-end", dev[i+1]);

				// 合成した区間内のスラーを再構成
				rs.ReconstructSlurInterVoice(dst, Integer.parseInt(dev[i]), Integer.parseInt(dev[i+1]), par);
			}
		}

		// 合成用メロディ要素にvoice属性を付与
		String v_max = ((Element)melody_org).getAttribute("voice");
		String v_sel = ((Element)melody_sel).getAttribute("voice");
		((Element)dst_melody).setAttribute("voice", v_max + "," + v_sel);
		
		// 合成用メロディ要素にdur属性を付与
		((Element)dst_melody).setAttribute("_dur", ((Element)melody_org).getAttribute("_dur"));
		
		// 合成用メロディ要素の位置（挿入位置）を決定、挿入
		if (max_voice > selected) melody_org.getParentNode().insertBefore(dst_melody, melody_org);
		else                      melody_org.getParentNode().insertBefore(dst_melody, melody_sel);
		
		// 両方のメロディにbuwakeがあれば1つを合成用メロディ要素に移す
		NodeList bu1 = ((Element)melody_org).getElementsByTagName("buwake");
		NodeList bu2 = ((Element)melody_sel).getElementsByTagName("buwake");
		// With exactly two buwake in total, the lead melody's first one is kept, or the selected
		// melody's first one if the lead has none. Whatever remains is dropped with the removed
		// melodies.
		if (bu1.getLength() + bu2.getLength() == 2) {
			Node bu = (bu1.getLength() > 0) ? bu1.item(0) : bu2.item(0);
			Node rmed = bu.getParentNode().removeChild(bu);
			dst_melody.appendChild(rmed);
		}
		
		// repeat属性の設定
		String rep;
		// A repeat or repeat-all value is carried over only when both melodies have the same
		// non-empty value.
		rep = ((Element)melody_org).getAttribute("repeat");
		if ( rep.equals("") == false){
			if ( ((Element)melody_sel).getAttribute("repeat").equals(rep)) ((Element)dst_melody).setAttribute("repeat", rep);
		}
		rep = ((Element)melody_org).getAttribute("repeat-all");
		if ( rep.equals("") == false){
			if ( ((Element)melody_sel).getAttribute("repeat-all").equals(rep)) ((Element)dst_melody).setAttribute("repeat-all", rep);
		}
		
		// 合成元のメロディ要素を削除
		melody_org.getParentNode().removeChild(melody_org);
		// Both originals are removed only after the new melody is inserted, because insertBefore
		// uses one of them as its reference node.
		melody_sel.getParentNode().removeChild(melody_sel);
		
	}

	/**
	 * Fills one in-accord for st..ed in this order: a leading in-accord-dev unless st is 0, the
	 * lower-indexed melody's elements, an in-accord-b marker, the other melody's elements, a
	 * trailing in-accord-dev unless this is the final segment, and an in-accord-e end marker.
	 */
	private void moveChirldNodeToInAccord(Node dst, Node org1, Node sel, int st, int ed){
		
		// 混同しないように区切り要素を追加
		if ( st != 0) {
			Node in_accord = xml.createElement("in-accord-dev");
			dst.appendChild(in_accord);
		}
		// 声部の上下関係が元のまま
		if ( max_v < seled ){
			// 元のタイプのメロディのデータをコピー
			moveChildNodeToDst(dst, org1, st, ed );
			// 上下関係の境界の印を付与
			Node in_accord = xml.createElement("in-accord-b");
			dst.appendChild(in_accord);
			// 選択されたメロディのデータをコピー
			moveChildNodeToDst(dst, sel, st, ed);
		}
		// 声部の上下関係が逆転
		else{
			// 選択されたメロディのデータをコピー
			moveChildNodeToDst(dst, sel, st, ed);
			// 上下関係の境界の印を付与
			Node in_accord = xml.createElement("in-accord-b");
			dst.appendChild(in_accord);
			// 元のタイプのメロディのデータをコピー	
			moveChildNodeToDst(dst, org1, st, ed );
		}
		
		// Only the last segment ends at du+1, so every earlier segment gets the trailing divider.
		if (ed < du+1) {
			Node in_accord = xml.createElement("in-accord-dev");
			dst.appendChild(in_accord);
		}

		Node in_accord = xml.createElement("in-accord-e");
		dst.appendChild(in_accord);
	}
	
	private void moveChildNodeToDst(Node dst, Node src, int st){
		NodeList eles = src.getChildNodes();
		for(int i = 0; i < eles.getLength(); i++){
			Node ele = eles.item(i);
			if ((ele.getNodeName().equals( "#text" )== true) ||
				(ele.getNodeName().equals( "buwake" )== true))continue;
			int st_ele = Integer.parseInt(((Element)ele).getAttribute("_d-start"));
			int ed_ele = Integer.parseInt(((Element)ele).getAttribute("_d-end"));
			// 指定された範囲外に達したら（終了範囲が開始範囲より越えてしまったら）終了
			if (ed_ele > st) return;
			if (st_ele == st && ed_ele == st){
				Node rmed = ele.getParentNode().removeChild(ele);
				dst.appendChild(rmed);	
				i--;
			}
		}
	}
	
	/**
	 * Moves src's element children with st <= _d-start < ed to the end of dst, in document order,
	 * skipping text and buwake nodes. It stops at the first element starting at or after ed, so
	 * src's children must be ordered by _d-start. Elements before st are left in place; segments
	 * run in ascending order, so earlier calls have already taken them.
	 */
	private void moveChildNodeToDst(Node dst, Node src, int st, int ed){
		NodeList eles = src.getChildNodes();
		for(int i = 0; i < eles.getLength(); i++){
			Node ele = eles.item(i);
			if ((ele.getNodeName().equals( "#text" )== true) ||
				(ele.getNodeName().equals( "buwake" )== true))continue;
			int st_ele = Integer.parseInt(((Element)ele).getAttribute("_d-start"));
			int ed_ele = Integer.parseInt(((Element)ele).getAttribute("_d-end"));
			// 指定された範囲外に達したら（開始範囲が終了範囲を超えたら）終了
			if (st_ele >= ed) return;
			if (st_ele >= st){
				Node rmed = ele.getParentNode().removeChild(ele);
				dst.appendChild(rmed);	
				// The child list is live and shrank with the move, so i steps back.
				i--;
			}
		}
	}

	// 簡易チェック
	// 点数が高い２つの声部の構造をチェックし合成することで音符が繋がるかチェック
	private boolean SelectMelody(Node org1, Node dest){
		// 小節の長さを取得
		NodeList durs = ((Element)dest.getParentNode().getParentNode()).getElementsByTagName("measure_duration");
		String m_dur = ((Element)durs.item(0)).getAttribute("_dur");

		// For each forward of org1, counts whether dest has a child starting at the forward's
		// start and another starting at its end. The result is true only when every boundary is
		// met, so dest has notes where each gap of org1 opens and closes.
		NodeList forwards = ((Element)org1 ).getElementsByTagName("forward");
		NodeList eles = dest.getChildNodes();

		// i is a single cursor over dest's children, shared by every search, so the matching
		// starts must appear in forward order; once a search fails, the cursor sits at the end and
		// no later boundary can match.
		int i = 0, f=0;
		int num = 0;
		Node ele = null;

		int num_p = forwards.getLength();
		int num_e = eles.getLength();
		if (num_p == 0) return false;
		for(int n=0; n< num_p; n++){
			Node forward = forwards.item(n);
			String dstart_f = ((Element)forward).getAttribute("_d-start");
			for(; i< num_e; i++){
				ele = eles.item(i);
				if (ele.getNodeName().equals( "#text" )== false){
					String dstart_e = ((Element)ele).getAttribute("_d-start");
					if ( dstart_f.equals( dstart_e )){
						num++;
						break;
					}
				}
			}

			String dend_f = ((Element)forward).getAttribute("_d-end");
			for(;i< num_e; i++){
				ele = eles.item(i);
				if (ele.getNodeName().equals( "#text" )== false){
					String dstart_e = ((Element)ele).getAttribute("_d-start");
					if ( dend_f.equals( dstart_e )){
						num++;
						break;
					}
				}
			}
		}

		// 最後のforwardと指定のmelodyの最後の音をチェック
		String dend_f = ((Element)forwards.item(num_p-1)).getAttribute("_d-end");
		String dstart_e = "";
		for (int k = num_e-1; k >= 0; k--) {
			if (eles.item(k).getNodeType() == Node.ELEMENT_NODE) {
				dstart_e = ((Element)eles.item(k)).getAttribute("_d-start");
				break;
			}
		}
		// A forward ending at the measure end has no child starting there to match, so this counts
		// that end point unless dest's last element starts at the measure end. For example,
		// forward 960..1920 in a 1920 measure, with notes at 0 and 960, scores 1 from the loop
		// plus 1 here, reaching 2.
		if ( dstart_e.equals( m_dur) == false && dend_f.equals( m_dur ) == true) num++;

		// 点数をチェック、一致すればTrue(一致しなければ選択しない）
		if (num == num_p*2) return true;
		else          return false;
	}

	// 最大の重なりがある場所（forward）の数と、そのスパン（密度）により評価
	private int CheckFeatureOfMelody(Node melody){

 		// Scores 400 * min * max, where min and max are the shortest and longest forward spans as
 		// fractions of the measure. The score is scaled by 0.6 for more than three forwards and
 		// set to 0 when even the shortest span covers over 95% of the measure. For example, one
 		// forward 960..1920 in a 1920 measure gives 0.5 * 0.5 * 400 = 100, and spans of 480 and
 		// 960 give 0.25 * 0.5 * 400 = 50.
 		NodeList forwards = ((Element)melody).getElementsByTagName("forward");

		num_forward = 0;
		max_forward = 0;
		min_forward = 0;
 		if ( forwards.getLength() == 0) return 0;

    	max_forward = 0;
		min_forward = 100000;

 		int f=0, dur_forward = 0;
 		for(f=0; f < forwards.getLength(); f++)
 		{
 			Node forward = forwards.item(f);
 			dur_forward = -Integer.parseInt(((Element)forward).getAttribute("_d-start")) + Integer.parseInt(((Element)forward).getAttribute("_d-end"));
 			if (min_forward > dur_forward) min_forward = dur_forward;
 			if (max_forward < dur_forward) max_forward = dur_forward;
		}

 		double min = (double)min_forward / dur_measure;
 		double max = (double)max_forward / dur_measure;

 		double val = 1.0;
 		// After the loop, f equals the number of forwards.
 		if (f > 3) val = 0.6;
 		if (min > 0.95) val = 0.0;
 		val = val*min*max*400;

		return  (int)val;
	}
}
