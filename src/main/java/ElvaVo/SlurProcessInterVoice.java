/*
 * Rebuilds the slur elements of a DOM score into paired start and end marker elements, or per-note
 * markers, including slurs that cross voices, hands or measures. ReconstructSlurNodes drives
 * everything per part. It first pairs slurs inside each melody, then pairs what is left in each
 * measure by _d-start timing, then pairs across measures and merges phrase pairs. Each pairing
 * ends in insertSlurInterVoice, whose fl code picks a row of SlurInMelody, and the matched
 * original slur nodes are removed afterwards. The navigation helpers step to the previous or next
 * note or chord and fall back to the neighbouring measure's melody with the same _voice, and
 * search_length and slur_marker_num are shared across all of these calls.
 */
package ElvaVo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

/**
 * Instance state is written by ReconstructSlurNodes and read by the helpers, so one instance
 * carries its settings and marker counter from call to call.
 */
public class SlurProcessInterVoice extends SlurProcess{
	/**
	 * When true, a slur spanning more than two notes whose start or end note also carries the
	 * opposite slur kind is forced to the start/end pair form (fl 2).
	 */
	private boolean linked_slurs = false;
	/**
	 * Numbers each slur_marker_vb/slur_marker_va pair so the two halves can be matched. It is
	 * incremented after every pair and is not reset by any method here.
	 */
	private int slur_marker_num = 1;

	//スラーの数分空のノードを保持して次の音符でスラーを付ける。
	@Override
	public void ReconstructSlurNodes(Document xmldoc, exec_paramter parameter){
		//public slurパラメータ 

		
		this.search_length = parameter.slur_reconst % 10;
		// The ones digit of slur_reconst becomes search_length and a tens digit of exactly 1 turns
		// on linked_slurs. For example, 13 gives search_length 3 with linking, while 3 or 23 give
		// search_length 3 without it.
		if(parameter.slur_reconst/10 == 1){
			this.linked_slurs = true;
		}
		else{
			this.linked_slurs = false;
		}

		//スラー構造の構築

		int maximum_num = 20;
		// Parallel per-start arrays: st holds the index of each start in the melody's slur list,
		// fl holds the chosen insertion code (0 means unpaired), and st_slur/ed_slur hold the
		// nodes to remove afterwards.
		int max_num = maximum_num;
		int[] st = new int[maximum_num];
		int[] ed = new int[maximum_num];
		int[] fl = new int[maximum_num];
		Node[] st_slur = new Node[maximum_num];
		Node[] ed_slur = new Node[maximum_num];
		
		//同じ声部にスラーの終点がない場合、次の小節も見に行く
		
		NodeList parts = xmldoc.getElementsByTagName("part");
		// Each part is handled independently, and the next-measure lookup below only looks at
		// measures of the same part.
		for(int pp = 0 ; pp<parts.getLength();pp++){
			NodeList measures = ((Element)parts.item(pp)).getElementsByTagName("measure");
			for (int i = 0; i < measures.getLength(); i++) {
				Node measure = measures.item(i);
		
		
				// getElementsByTagName returns all descendant melody elements of the measure, in
				// document order.
				NodeList melodies = ((Element)measure).getElementsByTagName("melody");
				for(int i1 = 0; i1 < melodies.getLength(); i1++){
					Node melody = melodies.item(i1);
					NodeList slurs = ((Element)melody).getElementsByTagName("slur");
					
					//スラーの開始の数を数える
					max_num = 0;
					// Starts are counted first so the arrays can be grown before any index is
					// written.
					for(int k = 0; k < slurs.getLength(); k++){
						Node slur = slurs.item(k);
						if(((Element)slur).getAttribute("type").equals("start"))
						{
							max_num++;
						}
					}
		
					//max_numが確保した配列より大きい場合
					if(max_num > maximum_num){
						while(max_num > maximum_num) maximum_num = 2*maximum_num;
						// Doubling repeats until the count fits, so 45 starts grow the capacity 20
						// → 40 → 80. The old contents are dropped, which is harmless because every
						// array is refilled for each melody.
						st = new int[maximum_num];
						ed = new int[maximum_num];
						fl = new int[maximum_num];
						st_slur = new Node[maximum_num];
						ed_slur = new Node[maximum_num];
					}

					//スラーの開始位置をstに格納
					max_num = 0;
					for(int k = 0; k < slurs.getLength(); k++){
						Node slur = slurs.item(k);
						if(((Element)slur).getAttribute("type").equals("start"))
						{
							st[max_num] = k;
							max_num++;
						}
					}
		
					// Only the first max_num entries are reset, and only those are read later for
					// this melody.
					for(int k = 0; k < max_num; k++){ //flagの初期化
						fl[k] = 0;
						ed_slur[k] = null;
					}
		
		
					//slur配列をスタートとエンドに分解して対応を作成
					//同じ声部にスラーの終点がない場合、次の小節も見に行く
		
					for(int k = 0; k < max_num; k++){
						Node slur_s;
						Node slur_e;
						boolean next_measure = false;
						
						//長さの検索も微妙(deleteされると)
						slur_s = slurs.item(st[k]);
						// The start node is kept so it can be deleted after all pairings of this
						// melody are done.
						st_slur[k] = slur_s;
		
						String number = ((Element)slur_s).getAttribute("number");
						String placement = ((Element)slur_s).getAttribute("placement");

		
						//対応のスラーを検索
						int stop = st[k] + 1;

						Node slur_e_null = null;
						// slur_e stays null when no candidate end exists; the null check further
						// down then stops the pairing loop.
						slur_e = slur_e_null;
		
						//同じ段落にスラーの終点があるかの判定
						if(stop < slurs.getLength()){
							slur_e = slurs.item(stop);
			
							// Slurs hanging on the same parent as the start (other slurs on the
							// same note) are skipped, taking at most max_num steps. If the list
							// runs out, the search moves on to the next measure.
							int k1 = 0;
							//終点が同じ小節内
							for(k1 = 0; k1 < max_num; k1++){
								if(slur_s.getParentNode().isSameNode(slur_e.getParentNode()))
								{
									stop++; 
									if(stop >= slurs.getLength()){
										next_measure = true;
										break;
									}
									//終点の確認を繰り返す。
									slur_e = slurs.item(stop);
									continue;
								}
								break;
							}
							// When the candidate's parent carries several slurs, the first stop
							// with the start's number on that parent replaces the candidate.
							if(!next_measure){
								// 同じ小節の終点であれば、対応する終点かを確認
								NodeList sls = ((Element) slur_e.getParentNode()).getElementsByTagName("slur");
								if(sls.getLength() > 1)
								{
									for(int k2 = 0; k2 < sls.getLength(); k2++){
										Node sl = sls.item(k2);
										if( ((Element) sl).getAttribute("type").equals("stop") && 
												((Element) sl).getAttribute("number").equals(number) )
										{
											slur_e = sl;
											break;
										}
										stop++;
									}
								}				
							}
							ed_slur[k] = slur_e;
						}
						//次の小節を調べる
						else{
							next_measure = true;
						}
						
						// The search goes to the following measure only when one exists, and only
						// in the melody whose _voice matches the start's melody. That melody is
						// found by climbing at most five ancestors from the start's base node.
						if(next_measure && i<(measures.getLength()-1))
						{
							//次の小節を見に行く
		
							Node next_meas = measures.item(i+1);
		
							Node cur_melody = getBaseNode(slur_s);
							
							for(int l=0;l<5;l++){
								cur_melody = cur_melody.getParentNode();
								if(cur_melody.getNodeName().equals("melody")) break;
							}
							
							String num_voice = ((Element) cur_melody).getAttribute("_voice");
		
							// Returns null when the next measure has no melody with that voice.
							NodeList slurs_in_next_measure = this.getElementByTagNameInVoice(next_meas, num_voice, "slur");
		

							if(slurs_in_next_measure == null || slurs_in_next_measure.getLength() == 0){
								// This break leaves the loop over the remaining starts of this
								// melody, so those starts keep fl 0 and are not paired in this
								// pass.
								break; 
							}
		
		
							//次の小節内の同じ向きの同じ声部の終点
								slur_e = slurs_in_next_measure.item(0);
			
								// The first slur of the matching voice is the candidate, unless
								// its parent carries several slurs and one of them is a stop with
								// the same number.
								NodeList sls = ((Element) slur_e.getParentNode()).getElementsByTagName("slur");
								if(sls.getLength() > 1)
								{
									for(int k2 = 0; k2 < sls.getLength(); k2++){
										Node sl_1 = sls.item(k2);
										if( ((Element) sl_1).getAttribute("type").equals("stop") && 
												((Element) sl_1).getAttribute("number").equals(number) )
										{
											slur_e = sl_1;
											break;
										}
									}
								}

							
							ed_slur[k] = slur_e;

						}
		
						//次の小節に終点がない場合
						if(slur_e == null)
						{
							// A missing end likewise stops pairing for the rest of this melody's
							// starts.
							break;
						}
		
						//スタートに対応するエンドが見つかったとき
						if(((Element)slur_e).getAttribute("type").equals("stop") && 
								((Element)slur_e).getAttribute("number").equals(number))
						{
							// fl 1 requests the per-note form (row 0 of SlurInMelody), and it is
							// upgraded below when needed.
							ed[k] = stop;
							fl[k] = 1;
								
							// CountNotesInMelodyInterVoice returns -1 when the end is not reached
							// within search_length notes, and such a slur is written as an
							// explicit start/end pair (fl 2) instead of per-note markers.
							int n_num = CountNotesInMelodyInterVoice(slur_s, slur_e); 
								
							if(n_num == -1){
								fl[k] = 2;
							}
		
								//装飾音符内のスラーを考慮
								Node node = getBaseNode(slur_s);
								NodeList graces = ((Element)node).getElementsByTagName("grace");
								NodeList grace_slashes = ((Element)node).getElementsByTagName("grace-slash");
			
								Node node_e = getBaseNode(slur_e);
								NodeList graces_e = ((Element)node_e).getElementsByTagName("grace");
								NodeList grace_slashes_e = ((Element)node_e).getElementsByTagName("grace-slash");
							if(graces.getLength()!=0 || 
									grace_slashes.getLength()!=0 ||
									graces_e.getLength()!=0 || grace_slashes_e.getLength()!=0){
								// Grace notes at either end scale the code: (int)(1*3.6)=3 selects
								// the per-note grace row, and (int)(2*3.6)=7 selects the grace
								// start/end row.
								fl[k] = (int)(fl[k] * 3.6);
							}								
		
							//複数指定を解釈する
								if(linked_slurs)
							{
									// Only slurs longer than two notes are checked. The fl 2 set
									// here also overrides a grace code of 3 or 7 computed above.
									if(n_num > 2){
								
									NodeList slurs_by_slur_s = ((Element)slur_s.getParentNode()).getElementsByTagName("slur");
									NodeList slurs_by_slur_e = ((Element)slur_e.getParentNode()).getElementsByTagName("slur");
									int num_slur_s = slurs_by_slur_s.getLength();
									int num_slur_e = slurs_by_slur_e.getLength();

										if(num_slur_s>1){
										int jj;
										for(jj=0;jj<num_slur_s;jj++){
											if(((Element)slurs_by_slur_s.item(jj)).getAttribute("type").equals("stop"))
											{
												fl[k] = 2; 
												break;
											}
										}
									}

										if(num_slur_e>1){
										int jj;
										for(jj=0;jj<num_slur_e;jj++){
											if(((Element)slurs_by_slur_e.item(jj)).getAttribute("type").equals("start"))
											{
												fl[k] = 2; 
												break;
											}
										}
									}
								}
							}
								
							//音楽記号を挿入
							this.insertSlurInterVoice(xmldoc, slur_s, slur_e, fl[k]);
						}
					}
				
					//inserted slurs are deleted
					for(int k = (max_num-1); k>=0; k--){
						// Removal waits until all starts are processed because slurs is a live
						// NodeList and the indices stored in st would shift if nodes vanished
						// earlier. Only paired starts (fl not 0) are removed, together with their
						// end if it is still attached.
						if(fl[k]!=0)
						{
							Node slur_e = ed_slur[k];
							if(slur_e != null)
							{
								if(slur_e.getParentNode()!=null)
								{
									slur_e.getParentNode().removeChild(slur_e);
									ed_slur[k] = null;
								}
							}
							Node slur_s = st_slur[k];
							slur_s.getParentNode().removeChild(slur_s);
						}
					}
		
		
					//コードの対応
					for(int k = 0; k < (slurs.getLength()-1); k++){
						//slurの始まり
						Node slur = slurs.item(k);
						// This pass runs over the live list after the removals above. Any
						// remaining start pairs with the first later stop of the same number in
						// the melody and is written as code 4 (phrase row).
						if(((Element)slur).getAttribute("type").equals("start")){ 
							String number = ((Element)slur).getAttribute("number");
							String placement = ((Element)slur).getAttribute("placement");
							Node slur_st = null;
			
							int k0; 
							//対応するstopを探す
							for(k0=k+1;k0<slurs.getLength();k0++){ 
								slur_st = slurs.item(k0);
			
								if(((Element)slur_st).getAttribute("type").equals("stop") &&
										((Element)slur_st).getAttribute("number").equals(number))
								{
									break;
								}
							}
							// A start without a later matching stop is left untouched.
							if(slur_st==null || k0>=slurs.getLength()) continue;

							else{
								//終点と始点を見つけた場合再構成する
								insertSlurInterVoice(xmldoc,slur,slur_st, 4);
								slur_st.getParentNode().removeChild(slur_st);
								slur.getParentNode().removeChild(slur);
								// Both nodes left the live list, so k is stepped back to re-read
								// the element that moved into position k.
								k = k-1;
							}	
						}
					}
				}
			}
			
			//すべてのslurを見て、nest, cross, voice_crossを解析する。
			for(int i=0;i<measures.getLength();i++)
			{
				
				// This pass covers every slur left anywhere in the measure, across all melodies
				// and hands. The new elements are not named slur, so inserting them does not
				// change this live list.
				Node measure = measures.item(i);
				NodeList slurs = ((Element)measure).getElementsByTagName("slur");
				// The flag arrays are indexed by position in the measure's slur list, so they must
				// be at least as long as that list.
				max_num = Math.max(maximum_num, slurs.getLength());
				int k = 0;
				boolean[] skip = new boolean[max_num];
				boolean[] rm = new boolean[max_num];
				for(k=0;k<max_num;k++)
				{
					rm[k] = false;
					skip[k] = false;
				}
				for(k=0;k<max_num;k++)
				{
					int k0 = 0;
					// Each iteration picks the unpaired start whose base node has the smallest
					// _d-start, and 9999 serves as the initial upper bound. Integer.parseInt
					// throws NumberFormatException if _d-start is missing or not numeric, and
					// nothing here catches it.
					int dur = 9999; //measure内の最小の開始時間を求める。
					int k_id = 0;
					Node slur_s = null;
					Node slur_e = null;
	
					for(k0=0;k0<slurs.getLength();k0++) //measure内のすべてのslurで繰り返す。
					{
						Node slur = slurs.item(k0);
						if(!((Element)slur).getAttribute("type").equals("start")){
							continue;
						}
						if(skip[k0]) continue;
						Node node = getBaseNode(slur);
						String S_curdur = ((Element)node).getAttribute("_d-start");
						int curdur = Integer.parseInt(S_curdur);
		
						if(curdur < dur)
						{
							dur = curdur;
							k_id = k0;
							slur_s = slur;
						}
					}
					if(slur_s == null) break;
	
					
//					skipに登録しておく、終点が必ず開始より後ろにあるのは明らかであるので、探すのは大変大変。
					skip[k_id] = true;

//					終点は開始のあとで探す。
					int k_id_e = 0;
					dur = 9999;  
					// The end is the earliest unpaired stop with the same number whose base node
					// starts at or after the start note's _d-end. For example, with _d-end 480 and
					// stops at 240 and 960, the stop at 960 is chosen.
					int dur_s = Integer.parseInt(((Element)getBaseNode(slurs.item(k_id))).getAttribute("_d-end"));

	
					String number = ((Element)slur_s).getAttribute("number");
					String placement = ((Element)slur_s).getAttribute("placement");
	
					for(k0=0;k0<slurs.getLength();k0++)
					{
						Node slur = slurs.item(k0);
						if(!((Element)slur).getAttribute("type").equals("stop")){
							continue;
						}
						if(skip[k0]) continue;
						if(!((Element)slur).getAttribute("number").equals(number))
						{
							continue;
						}
						Node node = getBaseNode(slur);
						String S_curdur = ((Element)node).getAttribute("_d-start");
						int curdur = Integer.parseInt(S_curdur);
		
						if(curdur >=dur_s && curdur < dur)
						{
							dur = curdur;
							k_id_e = k0;
							slur_e = slur;
						}
					}			
					// With no matching stop, pairing ends for this measure and later starts are
					// left as they are.
					if(slur_e == null) break;

					rm[k_id] = true;
					rm[k_id_e] = true;
					skip[k_id_e] = true;
	
					// Code 5 is used when both ends share a hand name (between voices) and code 6
					// when they differ (between hands).
					if(getHandName(slur_s).equals(getHandName(slur_e)))
					{
						insertSlurInterVoice(xmldoc, slur_s, slur_e, 5);
					}
					else{
						insertSlurInterVoice(xmldoc, slur_s, slur_e, 6);
					}
				}
				// The list is copied first because removing nodes from the live list while
				// indexing it would shift later entries away from their rm flags.
				Node[] slur_array = new Node[slurs.getLength()];
				for(int j=0;j<slurs.getLength();j++) 
				{
					slur_array[j] = slurs.item(j);
				}					
				
				for(k=0;k<slur_array.length;k++)
				{
					Node slur = slur_array[k];
					
	
					if(rm[k])
					{
	
						slur.getParentNode().removeChild(slur);
					}
				}				
			}
		}
		
		//Measure間の処理を行う。
		for(int i=0; i<parts.getLength();i++){
			// This runs after all measures of every part are done. Cross-measure pairing must come
			// before the phrase merge, because the merge looks for the slur-start-p/slur-end-p
			// elements that code 4 inserts create.
			Node part = parts.item(i);
			ReconstructSlurNodesBetweenMeasureOnVision(part,parameter,xmldoc);
			MargeMultiplePhraseSlurs(part,parameter);
		}
	}

	/**
	 * Only elements whose _type-s is phrase are considered. The rewrite changes type and _b-code
	 * but leaves _type-s at phrase, so an end already rewritten still matches a later phrase start
	 * under the same parent.
	 */
	private void MargeMultiplePhraseSlurs(Node part, exec_paramter parameter) {
		NodeList measures = ((Element)part).getElementsByTagName("measure");

		for(int i=0;i<measures.getLength();i++)
		{

			Node measure = measures.item(i);
			NodeList slur_start_pes = ((Element)measure).getElementsByTagName("slur-start-p");
			
			for(int j=0;j<slur_start_pes.getLength();j++)
			{
				Node start_p = slur_start_pes.item(j); //最初の開始点を捜す。
				
				// Each phrase start pairs with the first phrase slur-end-p under the same parent.
				// Both are rewritten to the continued-phrase codes.
				if(!((Element)start_p).getAttribute("_type-s").equals("phrase"))
				{
					continue;
				}
				NodeList end_pes = ((Element)start_p.getParentNode()).getElementsByTagName("slur-end-p");
				
				for(int j1=0;j1<end_pes.getLength();j1++)
				{
					Node end_p = end_pes.item(j1); //最初の終点を捜す。(ネストの場合は適切だが、クロスの場合は適切でないかも。）
					
					if(!((Element)end_p).getAttribute("_type-s").equals("phrase"))
					{
						continue;
					}
					
					((Element)start_p).setAttribute("_b-code", SlurContinue[0][2]);
					((Element)end_p).setAttribute("_b-code", SlurContinue[1][2]);
					((Element)start_p).setAttribute("type", SlurContinue[0][1]);
					((Element)end_p).setAttribute("type", SlurContinue[1][1]);
					break; //終点を見つけたら、スラー開始点を進める。
				} //end for　j1 phrase end

			} //end for j phrase start
		}	//end for i
	}

	/**
	 * Removes beam-group elements that have no child node at all. The index is stepped back
	 * because the live list shrinks with each removal.
	 */
	private void removeBeamGroupWithoutnote(Node measure) {
	NodeList melodies = ((Element)measure).getElementsByTagName("melody");
	for(int i1 = 0; i1 < melodies.getLength(); i1++){
		Node melody = melodies.item(i1);
		NodeList beams = ((Element)melody).getElementsByTagName("beam-group");
		for(int i2 = 0; i2 < beams.getLength(); i2++){
			Node beam = beams.item(i2);
			if(beam.getFirstChild()==null)
			{
				beam.getParentNode().removeChild(beam);
				i2=i2-1;
			}
		}
	}
}

/**
 * Finds the first descendant melody whose _voice equals num_voice and returns its descendants with
 * the given tag. It returns null when no melody has that voice, and measure must be an Element.
 */
private NodeList getElementByTagNameInVoice(Node measure, String num_voice, String name)
	{
		NodeList voices = ((Element) measure).getElementsByTagName("melody");
		int i = 0;
		Node voice = null;
		for(i=0;i<voices.getLength();i++){
			voice = voices.item(i);
			String cur_voice = ((Element) voice).getAttribute("_voice");
			if(cur_voice.equals(num_voice)){
				break;
			}
		}
		if(i==voices.getLength()) return null;
		NodeList nodes = ((Element) voice).getElementsByTagName(name);
		return nodes;
	}

	/**
	 * Works on every slur still left in the part, in document order across measures. Each non-stop
	 * slur looks ahead at most slur_inter_measure positions for a stop with the same number that
	 * is not yet used. For example, a window of 3 at j=10 checks indices 11 to 13.
	 */
	private void ReconstructSlurNodesBetweenMeasureOnVision(Node part, exec_paramter parameter, Document xmldoc){
			NodeList slurs = ((Element)part).getElementsByTagName("slur");
			boolean[] rm = new boolean[slurs.getLength()];
			boolean[] sk = new boolean[slurs.getLength()];
			int j=0;
			for(j=0;j<slurs.getLength();j++){
				sk[j] = false;
				rm[j]=false;
			}
			for(j=0;j<slurs.getLength();j++){
				Node slur_s = slurs.item(j);
				if(((Element)slur_s).getAttribute("type").equals("stop"))
				{
					continue;
				}
				else{
					String number = ((Element)slur_s).getAttribute("number");
					String placement = ((Element)slur_s).getAttribute("placement");
					int k0;
					Node slur= null;
					for(k0=j+1;k0<(j+parameter.slur_inter_measure+1)&&k0<slurs.getLength();k0++){
						slur = slurs.item(k0);
						if(((Element)slur).getAttribute("type").equals("stop") && 
						((Element)slur).getAttribute("number").equals(number) && !sk[k0])
						{
							sk[k0] = true;
							sk[j] = true;
							break;
						}
					}
					// k0 leaves the loop equal to j+window+1 or to the list length only when no
					// match was found. Code 4 is used for the same hand and voice, 5 for the same
					// hand with a different voice, and 6 for different hands.
					if((k0 != (j+parameter.slur_inter_measure+1)) && (k0<slurs.getLength())) //終点が見つかった場合
					{
						if( getHandName(slur).equals( getHandName(slur_s) ) )
						{
							if( getVoiceOfMelody(slur).equals( getVoiceOfMelody(slur_s)) )
							{
								insertSlurInterVoice(xmldoc, slur_s, slur, 4);
							}
							else{
								insertSlurInterVoice(xmldoc, slur_s, slur, 5);
							}
						}
						else{
							insertSlurInterVoice(xmldoc, slur_s, slur, 6);
						}
					}
				}
			}
			// The removal works on a snapshot because the NodeList is live. sk marks both halves
			// of each pair made above.
			Node[] slur_array = new Node[slurs.getLength()];
			for(j=0;j<slurs.getLength();j++) 
			{
				slur_array[j] = slurs.item(j);
			}	
			for(j=0;j<slur_array.length;j++){
				Node slur_s = slur_array[j];
				if(sk[j]) slur_s.getParentNode().removeChild(slur_s);
			}
	}
	
	/**
	 * Climbs from the slur's parent through at most six ancestors and returns the _voice of the
	 * first melody it meets, or an empty string if it meets none.
	 */
	private String getVoiceOfMelody(Node slur) {
		int num = 6;
		Node cur = slur.getParentNode();
		for(int i=0;i<num;i++)
		{
			if(cur.getNodeName().equals("melody")) return ((Element)cur).getAttribute("_voice");
			cur = cur.getParentNode();
		}
		return "";
	}

	/**
	 * Same climb as getVoiceOfMelody, but returns null if a hand element comes first or if no
	 * melody is found within six levels.
	 */
	private Node getMelodyNode(Node slur){
		int num = 6;
		Node cur = slur.getParentNode();
		int i;
		for(i=0;i<num;i++)
		{
			if(cur.getNodeName().equals("hand")) return null;
			if (cur.getNodeName().equals("melody")) break;
			cur = cur.getParentNode();
		}
		if (i==num) return null;
		else return cur;
	}
	
	/**
	 * Defaults to 6 and is overwritten by ReconstructSlurNodes. It limits both the note counting
	 * and the per-note marking loop.
	 */
	int search_length = 6; //検索で揃える音符の数。和音は無制限。音符の数。

	/**
	 * Counts notes from start to end inclusive, stepping at most search_length-1 times. For
	 * example, an end three steps after the start returns 4, and with search_length 6 an end more
	 * than five steps away returns -1.
	 */
	public int CountNotesInMelodyInterVoice(Node slur_s, Node slur_e){
		Node current = getBaseNode(slur_s);
		Node end = getBaseNode(slur_e);
		int num = 0;
		for(int i=0;i<search_length-1;i++){
			current = this.getNextNodeInMelodyInterVoice(current);
			num = num + 1;
			if(current == null){
				return -1;
			}
			if(current.isSameNode(end)){
				return num + 1;
			}
		}
		return -1;
	}
	//[0]音楽記号 [1]voice/hand [2]音符コード[null end]
	String[][][]SlurInMelody = {	{{"slur-next","melody","11"},{"slur-next","melody","11"}},	//1 SlurStartOfChord
			{{"slur-start","melody","1111"},{"slur-end","melody","11"}},	//2
			{{"slur-next","grace","0611"},{"slur-next","grace","0611"}},						//3
			{{"slur-start-p","phrase","0630"},{"slur-end-p","phrase","0360"}},				//4
			{{"slur-start","hand","071111"},{"slur-end","hand","0711"}},		//5.voiceの間のslur hand				
			{{"slur-start","measure","021111"},{"slur-end","measure","0211"}},	//6.handの間のslur hand
			{{"slur-start","grace","061111"},{"slur-end","grace","0611"}}};			
	/**
	 * Used only by MargeMultiplePhraseSlurs: row 0 rewrites the phrase start and row 1 the phrase
	 * end. Column 1 goes into type and column 2 into _b-code.
	 */
	String[][] SlurContinue = {{"slur-start-p","phraseC","06300360"},{"slur-end","phraseC",""}};
	private final String[][] dashed = {{"dashed","0270"}};
	/**
	 * Returns the code listed in dashed for a matching line-type and an empty string otherwise.
	 * Callers prepend a non-empty result to the _b-code.
	 */
	private String getLineType(String line_type){
		for(int i=0;i<dashed.length;i++){
			if(dashed[i][0].equals(line_type)){
				return dashed[i][1];
			}
		}
		return "";
	}

	/**
	 * fl selects row fl-1 of SlurInMelody, so it must lie between 1 and 7. Codes 2, 4, 5, 6 and 7
	 * create one start and one end element. Codes 1 and 3 put one marker on each note from the
	 * start up to, but not including, the end.
	 */
	public void insertSlurInterVoice(Document xmldoc, Node slur_s, Node slur_e, int fl){
		
			if(fl < 1) return;
		
			Node node_s =this.getBaseNode(slur_s);
			Node node_e = this.getBaseNode(slur_e);
			String line_type = ((Element) slur_s).getAttribute("line-type");
			String type = ((Element) slur_s).getAttribute("type");
			String number_s = ((Element) slur_s).getAttribute("number");
			String number_e = ((Element) slur_e).getAttribute("number");
			String placement_s = ((Element) slur_s).getAttribute("placement");
			String placement_e = ((Element) slur_e).getAttribute("placement");
			
			if(fl==2||fl > 3)
			{
				//start stop組み合わせ
				Node nslur_s = xmldoc.createElement(this.SlurInMelody[fl-1][0][0]);
				((Element)nslur_s).setAttribute("_type-s", this.SlurInMelody[fl-1][0][1]);
				((Element)nslur_s).setAttribute("_b-code", this.SlurInMelody[fl-1][0][2]);
				if(!number_s.equals("")) ((Element)nslur_s).setAttribute("number", number_s);
				if(!placement_s.equals("")) ((Element)nslur_s).setAttribute("placement", placement_s);

				Node nslur_e = xmldoc.createElement(this.SlurInMelody[fl-1][1][0]);
				((Element)nslur_e).setAttribute("_type-s", this.SlurInMelody[fl-1][1][1]);
				((Element)nslur_e).setAttribute("_b-code", this.SlurInMelody[fl-1][1][2]);
				if(!number_e.equals("")) ((Element)nslur_e).setAttribute("number", number_e);
				if(!placement_e.equals("")) ((Element)nslur_e).setAttribute("placement", placement_e);
				
				// For code 6 each new element records the opposite end's voice and staff. Code 5
				// records only the voice.
				if(fl==6){
					((Element)nslur_s).setAttribute("_voice", this.getVoiceNumber(slur_e));
					((Element)nslur_s).setAttribute("_staff", this.getHandName(slur_e));
					
					((Element)nslur_e).setAttribute("_voice", this.getVoiceNumber(slur_s));
					((Element)nslur_e).setAttribute("_staff", this.getHandName(slur_s));
				}
				else if(fl==5){
					((Element)nslur_s).setAttribute("_voice", this.getVoiceNumber(slur_e));
					((Element)nslur_e).setAttribute("_voice", this.getVoiceNumber(slur_s));
				}
				
				if(!this.getLineType(line_type).equals("")){
					((Element) nslur_s).setAttribute("line-type", line_type);
					((Element) nslur_e).setAttribute("line-type", line_type);
					((Element)nslur_s).setAttribute("_b-code", this.getLineType(line_type)+this.SlurInMelody[fl-1][0][2]);
					((Element)nslur_e).setAttribute("_b-code", this.getLineType(line_type)+this.SlurInMelody[fl-1][1][2]);
				}

		
				// In a chord, code 4 attaches to the first note child and the other codes to the
				// last note child, scanning at most ten siblings before falling back to the chord
				// itself.
				if(node_s.getNodeName().equals("chord")){
					
					if (fl==4){
						Node node_c = node_s.getFirstChild();
						int j = 0;
						for(j=0;j<10;j++){
							if(node_c.getNodeName().equals("note"))
							{
								break;
							}
							if(node_c==null){
								j=10;
								break;
							}
							node_c = node_c.getNextSibling();
						}
						if (j!=10){
							node_c.appendChild(nslur_s);
						}
						else{
							node_s.appendChild(nslur_s);
						}
						
					}
					else{
						Node node_c = node_s.getLastChild();
						int j = 0;
						for(j=0;j<10;j++){
							if(node_c.getNodeName().equals("note"))
							{
								break;
							}
							if(node_c==null){
								j=10;
								break;
							}
							node_c = node_c.getPreviousSibling();
						}
						if(j!=10){
							node_c.appendChild(nslur_s);
						}
						else{
							node_s.appendChild(nslur_s);
						}
					}
				}
				else{
					node_s.appendChild(nslur_s);
				}
		
				// For every code but 4, the end element goes on the note before the end node. That
				// step can reach into the previous measure and adds a slur_marker pair, while
				// phrase ends (code 4) stay on the end node itself.
				if(fl != 4)
				{
					Node node_t = this.getPreviousNodeInMelodyInterVoice(node_e);
					if(node_t!=null){
						node_e = node_t;
					}
				}
				// A chord end receives the element on its last note child.
				if(node_e.getNodeName().equals("chord")){
				
					Node node_c = node_e.getLastChild();
					int j = 0;
					for(j=0;j<10;j++){
						if(node_c.getNodeName().equals("note"))
						{
							break;
						}
						if(node_c==null){
							node_e.appendChild(nslur_e);
							return;
						}
						node_c = node_c.getPreviousSibling();
					}
					node_c.appendChild(nslur_e);
				}
				else{
					node_e.appendChild(nslur_e);
				}
			}
			else{
				//終点まで音符ごとにslur-nextを付ける
				for(int i=0;i<search_length;i++){
					
					// The end node itself is never marked. For example, with notes A, B and end C
					// under code 1, only A and B get a slur-next element.
					if(node_s.isSameNode(node_e)) break;
					
					Node nslur = xmldoc.createElement(this.SlurInMelody[fl-1][0][0]);
					((Element)nslur).setAttribute("_type-s", this.SlurInMelody[fl-1][0][1]);
					((Element)nslur).setAttribute("_b-code", this.SlurInMelody[fl-1][0][2]);

					if(!placement_s.equals("")) ((Element)nslur).setAttribute("placement", placement_s);
					if(!this.getLineType(line_type).equals("")){
						((Element) nslur).setAttribute("line-type", line_type);
						((Element)nslur).setAttribute("_b-code", this.getLineType(line_type)+this.SlurInMelody[fl-1][0][2]);
					}
				
					
					if(node_s.getNodeName().equals("chord")){
						Node node_c = node_s.getLastChild();
						int j = 0;
						for(j=0;j<10;j++){
							if(node_c.getNodeName().equals("note")){
								break;
							}
							if(node_c==null){
								node_s.appendChild(nslur);
								break;
							}
							node_c = node_c.getPreviousSibling();
						}
						if(node_c !=  null){
							node_c.appendChild(nslur);
						}
		
					}
					else{
						node_s.appendChild(nslur);
					}
					// Advances to the next note or chord, skipping up to search_length other
					// nodes. The method returns early when navigation runs out.
					for(int i0=0;i0<search_length;i0++){
						node_s = this.getNextNodeInMelodyInterVoice(node_s);
						if(node_s== null) return;
						String name_node = node_s.getNodeName();
						if(name_node.equals("note")||name_node.equals("chord")) break;
					} 
				}
			}
	}

/////////////////get Nodes//////////////////////////////

	public Node getNextNodeInMelodyInterVoice(Node cur_node){
		
		// Uses the inherited in-measure step first. When that yields nothing, the sibling after
		// the melody's grandparent, skipping up to six text or comment nodes, is taken as the next
		// measure, and the first note of the same _voice there is returned, or its chord if the
		// note sits in one.
		int num = 6;
		Node node = this.getNextNodeInMelody(cur_node);
		if(node != null) return node;
		else{
			node = this.getMelodyNode(cur_node);
			String num_voice = ((Element) node).getAttribute("_voice");
			node = node.getParentNode().getParentNode().getNextSibling();
			for(int i=0;i<num;i++){
				if(node==null) return null;
				if(node.getNodeName().equals("#text")||node.getNodeName().equals("#comment")) node = node.getNextSibling();
				else break;
			}
			NodeList notes_next_voice = this.getElementByTagNameInVoice(node, num_voice, "note");
			if(notes_next_voice==null) return null;
			if(notes_next_voice.getLength()==0)
			{
				return null;
			}

			node = notes_next_voice.item(0);
			if(node.getParentNode().getNodeName().equals("chord"))
			{
				node = node.getParentNode();
			}
			return node;
		}
	}
	
	/**
	 * Each successful step appends slur_marker_vb to the current node and slur_marker_va to the
	 * node found, both carrying the same number. For example, counter 3 gives both markers number
	 * 3 and the next pair gets 4.
	 */
	public Node getPreviousNodeInMelodyInterVoice(Node cur_node){
		Document doc = cur_node.getOwnerDocument();
		
		Node node = this.getPreviousNodeInMelody_v(cur_node);
		if(node != null) { 
			Element slur_marker_b =  doc.createElement("slur_marker_vb");
			slur_marker_b.setAttribute("number",String.valueOf(slur_marker_num));
			Element slur_marker_a =  doc.createElement("slur_marker_va");
			slur_marker_a.setAttribute("number",String.valueOf(slur_marker_num));
			cur_node.appendChild(slur_marker_b);
			node.appendChild(slur_marker_a);
			slur_marker_num++;
			return node;
		}
		else{
			
			Node m_node = this.getMelodyNode(cur_node);
			if(m_node==null) return null;
			
			String num_voice = ((Element) m_node).getAttribute("_voice");
			// The cross-measure fallback takes the last note of the same voice in the previous
			// measure. A repeat-in-measure whose _d-end is later replaces that note, and an
			// unparsable _d-end keeps the note.
			node = m_node.getParentNode().getParentNode().getPreviousSibling();
			if(node==null) return null;
			for(int i=0;i<6;i++){
				if(node==null) return null;
				if(node.getNodeName().equals("#text")||node.getNodeName().equals("#comment")) node = node.getPreviousSibling();
				else break;
			}
			
			NodeList notes_pre_voice = this.getElementByTagNameInVoice(node, num_voice, "note");
			NodeList rep_pre_voice = this.getElementByTagNameInVoice(node, num_voice, "repeat-in-measure");
			if(notes_pre_voice==null) return null;
			if(notes_pre_voice.getLength()==0)
			{
				return null;
			}
			node = notes_pre_voice.item(notes_pre_voice.getLength()-1);
			
			if(node.getParentNode().getNodeName().equals("chord"))
			{
				node = node.getParentNode();
			}
			
			int num_rep = rep_pre_voice.getLength();
			if(num_rep != 0){
				
				try{
					
					int dur_rep = Integer.parseInt(((Element)rep_pre_voice.item(num_rep-1)).getAttribute("_d-end"));
					int dur_note = Integer.parseInt(((Element)node).getAttribute("_d-end"));
					if(dur_rep>dur_note)
					{
						node = rep_pre_voice.item(num_rep-1);
					}
				}
				catch(NumberFormatException e)
				{
				}
			}
			Element slur_marker_b =  doc.createElement("slur_marker_vb");
			slur_marker_b.setAttribute("number",String.valueOf(slur_marker_num));
			Element slur_marker_a =  doc.createElement("slur_marker_va");
			slur_marker_a.setAttribute("number",String.valueOf(slur_marker_num));
			// For a chord, the marker goes on the parent of the chord's first slur. A chord
			// without any slur returns null before any marker is added.
			if(cur_node.getNodeName().equals("chord"))
			{
				NodeList chord_slurs = ((Element)cur_node).getElementsByTagName("slur");
				if(chord_slurs.getLength()==0) return null;
				else{
					chord_slurs.item(0).getParentNode().appendChild(slur_marker_b);
				}
			}
			else{
				cur_node.appendChild(slur_marker_b);
			}
			node.appendChild(slur_marker_a);
			slur_marker_num++;
			return node;
		}
	}

	/**
	 * Accepts only note, chord or repeat-in-measure and steps back past anything else, giving up
	 * after ten steps.
	 */
	private Node getPreviousNodeInMelody_v(Node cur_node){
		//同じ楽譜内のみで検索
		Node node = getPreviousNodeInMelody_sub_v(cur_node);
		for(int i=0;i<10;i++){ //Elementではない場合は飛ばす。
			if(node == null) return null;
			String name = node.getNodeName();
			if(name.equals("note")||name.equals("chord")||name.equals("repeat-in-measure")) return node;
			else {
				node = getPreviousNodeInMelody_sub_v(node);
			}
		}
		return null;
	}
	private Node getPreviousNodeInMelody_sub_v(Node cur_node){
		//同じ小節内のみで検索
		Node node = cur_node.getPreviousSibling();
		int i=0;
		while( i<10&& (node!=null) && node.getNodeName().equals("#text") ){
			node = node.getPreviousSibling();
			i++;
		}
		// With no earlier sibling, the search climbs to the container's previous sibling, except
		// when the container is the melody itself, which marks the beginning of this voice in the
		// measure.
		if(node == null) { //小節内に同じvoiceのものはない
			Node pnode = cur_node.getParentNode();
			if(pnode.getNodeName().equals("melody")) return null;
			node = pnode.getPreviousSibling();
		}
		if(node == null) { //小節内に同じvoiceのものはない
			return null;
		}
		if(node==null)
		{
			return null;
		}
		
		if(node==null)
		{
			return null;
		}
		else{
			for(int i1=0;i1<10;i1++){
				if(node==null) return null;
				else{
					
					if(node.getNodeName().equals("#text")) node = node.getPreviousSibling();
					else{
						break;
					}
				}
			}
			if(node==null) return null;
			return node; 
		}
	}


}
