/*
 * Rewrites a score DOM of part, measure and note elements in place. Selected elements are replaced
 * by new elements whose names carry a value that sat in their text or in an attribute. Forward
 * elements are removed after rest notes are inserted before them. rename drives the work: it takes
 * the rows of the process table in order and passes each matching node to a numbered handler, and
 * most handlers build the new element and give it to implementNode, which copies attributes and
 * swaps it into the tree. Forward handling runs measure by measure because it needs the beat
 * length held in the static unit fields, which getTimeBeat and getUnitLength refresh as time
 * signatures appear. Exceptions that reach a method's outer handler are reported as warnings
 * naming the current part and measure, and they set SystemCode.ExecCode to 1.
 */
package TorteVo;

import RaldaVik.ErrorMessage;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Renaming3{
    
    /**
     * The document edited in place; every new element is created from it so that it can be
     * inserted into the same tree.
     */
    private Document doc = null;
    /**
     * Numerator and denominator of the latest time signature read by getTimeBeat. They are static
     * and not reset per part, so a value that fails to parse keeps whatever was read before, even
     * from an earlier part.
     */
    public static int time_beats;
    public static int time_beattype;
    /**
     * Divisions per quarter note of the measure whose forwards are being converted, read from its
     * _divisions attribute; getUnitLength scales it into the beat length.
     */
    public static int measure_div;
    /**
     * unit1 is the beat length in divisions that process6 uses to find beat heads, unit0 is the
     * number of beats per measure, and unit2 is the subdivision in compound meters; rename resets
     * all three to 1 at the start of each part.
     */
    public static int unit0;
    public static int unit1;
    public static int unit2;
    private PrintWriter ppw;
    /**
     * Part id and measure number of the node being handled, kept only so that warnings can say
     * where they arose.
     */
    private String i_part;
    private String i_measure;
    
    //処理テーブル : {タグ名, 処理番号, 属性名}
    String[][] process = {
        {"bar-style",   "1", "nonexistence"},
        {"notehead",    "3", "nonexistence"},
        {"arpeggiate",  "4", "direction"},
        {"repeat",      "4", "direction"},
        {"ornaments",   "5", "nonexistence"},
        {"forward",     "6", "duration"},
        {"wedge",		"7", "type"},
    };
    
    //コンストラクタ
    public Renaming3(Document document, PrintWriter pw){
        doc = document;
        ppw = pw;
        i_part = "";
        i_measure = "";
    }
    
    //タグのリネーム、架空タグの作成を行うメソッド
    void rename(){
        Node root;
        try{
            root = doc.getDocumentElement();
            NodeList parts = doc.getElementsByTagName("part");
            for (int iii = 0; iii < parts.getLength(); iii++){
                i_part = ((Element)(parts.item(iii))).getAttribute("id");
                NodeList measures = ((Element)(parts.item(iii))).getElementsByTagName("measure");
                int num_measures = measures.getLength();
                // With unit1 at 1 every position is a beat head, so until the part's first time
                // element process6 splits each forward from its own start without beat alignment.
                unit1 = 1;
                unit2 = 1;
                unit0 = 1;
                boolean time_seen = false;
                // Rows run in table order, so the forward row is handled after bar-style,
                // notehead, arpeggiate, repeat and ornaments, and before wedge.
                for (int i = 0; i < process.length; i++){
                    if (Integer.parseInt(process[i][1]) == 6){
                        for (int ii = 0; ii < num_measures; ii++){
                            i_measure = ((Element)(measures.item(ii))).getAttribute("number");
                            // Reread for each measure because getUnitLength derives unit1 from it;
                            // a missing or non-numeric value throws, and the outer catch then ends
                            // the whole rename.
                            measure_div = Integer.parseInt(((Element)(measures.item(ii))).getAttribute("_divisions"));
                            NodeList times = ((Element)(measures.item(ii))).getElementsByTagName("time");
                            // A measure with its own time element sets the beat from it. Later
                            // measures without one recompute the beat from the stored signature
                            // and their own divisions.
                            if (times.getLength() > 0){
                                getTimeBeat(times.item(0));
                                time_seen = true;
                            } else if (time_seen){
                                getUnitLength();
                            }
                            NodeList nodelist = ((Element)(measures.item(ii))).getElementsByTagName(process[i][0]);
                            if (nodelist.getLength() > 0){
                                // The live NodeList is copied to an array first, because removing
                                // nodes while reading it would shift the items still to be
                                // visited.
                                Node[] node_array = new Node[nodelist.getLength()];
                                for (int j = 0; j < nodelist.getLength(); j++){
                                    node_array[j] = nodelist.item(j);
                                }
                                for (int j = 0; j < node_array.length; j++){
                                    process6(node_array[j], process[i][2]);
                                    // process6 has already inserted the rests before the forward,
                                    // so only the forward itself is dropped here.
                                    node_array[j].getParentNode().removeChild(node_array[j]);
                                }
                            }
                        }
                    } else {
                        // Cleared so that a node outside any measure is reported without a stale
                        // measure number.
                        i_measure = "";
                        // Searched from the document root rather than the current part, so the
                        // first pass over parts already reaches every matching node in the
                        // document.
                        NodeList nodelist = ((Element)root).getElementsByTagName(process[i][0]);
                        if (nodelist.getLength() > 0){
                            Node[] node_array = new Node[nodelist.getLength()];
                            for (int j = 0; j < nodelist.getLength(); j++){
                                node_array[j] = nodelist.item(j);
                            }
                            for (int j = 0; j < node_array.length; j++){
                                // Walks up to the nearest measure ancestor only to record its
                                // number for warnings.
                                Node parent = node_array[j].getParentNode();
                                while (parent != null){
                                    if (parent.getNodeName().equals("measure")){
                                        i_measure = ((Element)parent).getAttribute("number");
                                        break;
                                    }
                                    parent = parent.getParentNode();
                                }
                                // Handler 6 never reaches this switch, and a number without a case
                                // leaves the node unchanged.
                                switch (Integer.parseInt(process[i][1])){
                                case 1:
                                    process1(node_array[j], process[i][2]);
                                    break;
                                case 2:
                                    process2(node_array[j], process[i][2]);
                                    break;
                                case 3:
                                    process3(node_array[j], process[i][2]);
                                    break;
                                case 4:
                                    process4(node_array[j], process[i][2]);
                                    break;
                                case 5:
                                    process5(node_array[j], process[i][2]);
                                    break;
                                case 7:
                                    // process7 also gets every wedge of the document and the
                                    // current index, so that a stop can look back for the wedge it
                                    // closes.
                                    process7(node_array[j], process[i][2], node_array, j);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception not caught deeper ends the rest of the renaming and is recorded as a
            // warning; ExecCode 1 marks that warnings occurred.
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    //case 1 バーラインの場合の処理
    void process1(Node subject_node, String attribute_name){
        Node renamed_tag;
        
        try{
            // The bar-style text becomes the new element's name, so light-heavy gives
            // <light-heavy/>. The sentinel attribute name makes implementNode copy every
            // attribute, and the text child is not carried over.
            renamed_tag = doc.createElement(subject_node.getFirstChild().getNodeValue());
            implementNode(subject_node, renamed_tag, attribute_name);
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    //case 2 属性の値をタグ名にする処理
    void process2(Node subject_node, String attribute_name){
        Node renamed_tag;

        try{
            // The named attribute's value becomes the element name, and implementNode leaves that
            // attribute off the new element.
            renamed_tag = doc.createElement(subject_node.getAttributes().getNamedItem(attribute_name).getFirstChild().getNodeValue());
            implementNode(subject_node, renamed_tag, attribute_name);
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    //case 3 音符の符頭の場合の処理
    void process3(Node subject_node, String attribute_name){
        Node renamed_tag;
        
        try{
            // Spaces cannot appear in XML element names, so they become hyphens: notehead text
            // "inverted triangle" yields <notehead-inverted-triangle/>.
            renamed_tag = doc.createElement(subject_node.getNodeName() + "-" + subject_node.getFirstChild().getNodeValue().replace(" ","-"));
            implementNode(subject_node,renamed_tag,attribute_name);
        } catch (Exception e){
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    //case 4 repeat、arpeggiateの場合の処理
    void process4(Node subject_node, String attribute_name){
        Node renamed_tag = null;
        
        try{
            // With a direction attribute the name is the tag plus its value: repeat
            // direction="backward" gives <repeat-backward/>, without the direction attribute.
            if (subject_node.getAttributes().getNamedItem(attribute_name) != null){
                renamed_tag = doc.createElement(subject_node.getNodeName() + "-" + subject_node.getAttributes().getNamedItem(attribute_name).getFirstChild().getNodeValue());
            }
            // An arpeggiate with no direction attribute is named arpeggiate-up.
            if (subject_node.getNodeName().equals("arpeggiate") && subject_node.getAttributes().getNamedItem(attribute_name) == null){
                renamed_tag = doc.createElement("arpeggiate-up");
            }
            implementNode(subject_node, renamed_tag, attribute_name);
        } catch (Exception e){
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    //case 5 装飾音記号の中のaccidental-markの場合の処理
    void process5(Node ornaments, String attribute_name){
        Node renamed_tag;
        
        try{
            //ornamentsの中の必要なタグを配列に代入
            NodeList ornaments_children = ornaments.getChildNodes();
            // Only element children other than other-ornament are kept. They are counted first to
            // size the array, then copied in the same order.
            int array_num = 0;
            for (int i = 0; i < ornaments_children.getLength(); i++){
                if (!ornaments_children.item(i).getNodeName().equals("#text") && !ornaments_children.item(i).getNodeName().equals("other-ornament") && !ornaments_children.item(i).getNodeName().equals("#comment")){
                    array_num++;
                }
            }
            Node[] ornaments_array = new Node[array_num];
            int j = 0;
            for (int k = 0; k < ornaments_children.getLength(); k++){
                if (!ornaments_children.item(k).getNodeName().equals("#text") && !ornaments_children.item(k).getNodeName().equals("other-ornament") && !ornaments_children.item(k).getNodeName().equals("#comment")){
                    ornaments_array[j] = ornaments_children.item(k);
                    j++;
                }
            }
            // Starts at 1 because an accidental-mark joins the ornament just before it; an
            // accidental-mark in first place is left unchanged.
            for (int i = 1; i < ornaments_array.length; i++){
                Node ornaments_child = ornaments_array[i];
                if (ornaments_child.getNodeName().equals("accidental-mark")){
                    // For example, <turn/><accidental-mark>sharp</accidental-mark> becomes
                    // <turn-sharp/>, and the accidental-mark's own attributes are dropped.
                    renamed_tag = doc.createElement(ornaments_array[i - 1].getNodeName() + "-" + ornaments_child.getFirstChild().getNodeValue());
                    // Here implementNode only copies the ornament's attributes, since it does not
                    // move nodes whose parent is ornaments; the insert and the removals below
                    // place the result.
                    implementNode(ornaments_array[i - 1], renamed_tag, attribute_name);
                    ornaments.insertBefore(renamed_tag, ornaments_child);
                    ornaments.removeChild(ornaments_array[i - 1]);
                    ornaments.removeChild(ornaments_child);
                    // Storing the new element lets a second accidental-mark build on it: turn,
                    // sharp, flat yields turn-sharp and then turn-sharp-flat.
                    ornaments_array[i] = renamed_tag;
                }
            }
        } catch (Exception e){
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    //case 6 forwardタグの場合の処理
    void process6(Node forward, String attribute_name){
        try{
            String dStart = ((Element)forward).getAttribute("_d-start");
            // A missing or non-numeric _d-start counts as position 0.
            int d_start = 0;
            try{
                d_start = Integer.parseInt(dStart);
            } catch (NumberFormatException nfe){
            }
            System.out.println("in process6 forward start=" + dStart);
            int duration = 0;
            NodeList durations = ((Element)forward).getElementsByTagName("duration");
            // Without a duration child the length stays 0 and no rest is written.
            if (durations.getLength() > 0){
                duration = Integer.parseInt(durations.item(0).getFirstChild().getNodeValue());
            }
            
            int division = 0;
            Node measure = forward.getParentNode();
            // Climbs to the enclosing measure for its _divisions; a forward outside any measure
            // climbs to the document node and throws, which the catch reports.
            while(!measure.getNodeName().equals("measure")){
                measure = measure.getParentNode();
            }
            division = Integer.parseInt(measure.getAttributes().getNamedItem("_divisions").getFirstChild().getNodeValue());
            
            System.out.println("forward処理　" + duration + " unit1 = " + unit1);
            // With unit1 4, a forward starting at 6 has its next beat head at 8; a unit1 of 0
            // throws on the division and is reported by the catch.
            int duration_tmp = duration ;
            int duration_r = 0 ;
            //拍頭を越えた場合にはまず越えないところまで休符を作成してしまう。
            int d_start_tmp = d_start ;
            //次の拍の位置の計算
            int next_beat_position = (d_start / unit1 + 1) * unit1 ;
            System.out.println("next_beat_position = " + next_beat_position + " unit1 =" + unit1);
            
            //現在の位置が拍頭ではなくそのためにdurationが拍を越える場合には、まず終わりまで休符を作る
            if (d_start - (d_start/unit1) * unit1 > 0 && duration_tmp > next_beat_position - d_start){
               
                // Worked case with divisions 4 in 4/4, so unit1 is 4: d_start 2 with duration 8
                // crosses the beat head at 4. This loop fills 2 divisions with an eighth rest, and
                // the second loop writes the remaining 6 from 4 as a dotted quarter.
                duration_tmp = next_beat_position - d_start;
                
                // Each pass writes one rest and gets back the part still unwritten. The start
                // moves by the length actually written, and a negative return, meaning the
                // remainder is below a 512th, ends the loop.
                while (duration_tmp > 0) {
                    System.out.println("1duration = " + duration_tmp + " d_start = " + d_start_tmp);
                    duration_r = make5thRest(doc, forward, duration_tmp, division, d_start_tmp);
                    if (duration_r < 0){
                        break;
                    }
                    d_start_tmp = d_start_tmp + duration_tmp - duration_r;
                    duration_tmp = duration_r;
                }
                //後処理
                //durationを取り直して、次の拍の位置を更新。
                duration_tmp = duration - (next_beat_position - d_start);
                d_start_tmp = (d_start / unit1 + 1) * unit1 ;    
            
                while (duration_tmp > 0) {
                    System.out.println("2duration = " + duration_tmp + " d_start = " + d_start_tmp);
                    duration_r = make5thRest(doc, forward, duration_tmp, division, d_start_tmp);
                    if (duration_r < 0){
                        break;
                    }
                    d_start_tmp = d_start_tmp + duration_tmp - duration_r;
                    duration_tmp = duration_r;
                }
                
            }else{
               
               // On a beat head, or when the forward ends within the current beat, the whole
               // duration is split greedily from d_start.
               while (duration_tmp > 0) {
                    System.out.println("3duration = " + duration_tmp + " d_start = " + d_start_tmp);
                    duration_r = make5thRest(doc, forward, duration_tmp, division, d_start_tmp);
                    if (duration_r < 0){
                        break;
                    }
                    d_start_tmp = d_start_tmp + duration_tmp - duration_r;
                    duration_tmp = duration_r;
                }
            }
        } catch (Exception e){
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }

	//case 7 wedgeタグの場合の処理
	void process7(Node wedge, String attribute_name, Node[] wedge_array, int wedge_number){
        Node renamed_tag = null;
        
        try{
			// A wedge that is not a stop is renamed after its type: type="crescendo" gives
			// <crescendo/>, which keeps its other attributes such as number.
			if (!wedge.getAttributes().getNamedItem(attribute_name).getFirstChild().getNodeValue().equals("stop")){
				renamed_tag = doc.createElement(wedge.getAttributes().getNamedItem(attribute_name).getFirstChild().getNodeValue());
				implementNode(wedge, renamed_tag, attribute_name);
			} else if (wedge.getAttributes().getNamedItem(attribute_name).getFirstChild().getNodeValue().equals("stop")){
				if (wedge.getAttributes().getNamedItem("number") != null){
					// wedge_array still holds the original wedges, which implementNode has already
					// detached, so their type attributes can be read even though they are no
					// longer in the tree.
					for (int i = wedge_number - 1; i >= 0; i--){
						if (wedge_array[i].getAttributes().getNamedItem("number") != null){
							if (wedge_array[i].getAttributes().getNamedItem("number").getFirstChild().getNodeValue().equals(wedge.getAttributes().getNamedItem("number").getFirstChild().getNodeValue())){
								renamed_tag = doc.createElement(wedge_array[i].getAttributes().getNamedItem(attribute_name).getFirstChild().getNodeValue() + "-stop");
								break;
							}
						}
					}
				} else if (wedge.getAttributes().getNamedItem("number") == null){
					for (int i = wedge_number - 1; i >= 0; i--){
						// An unnumbered stop skips numbered wedges and earlier stops, so it pairs
						// with the nearest earlier unnumbered start.
						if (wedge_array[i].getAttributes().getNamedItem("number") == null && !wedge_array[i].getAttributes().getNamedItem(attribute_name).getFirstChild().getNodeValue().equals("stop")){
							renamed_tag = doc.createElement(wedge_array[i].getAttributes().getNamedItem(attribute_name).getFirstChild().getNodeValue() + "-stop");
							break;
						}
					}
				}
				implementNode(wedge, renamed_tag, attribute_name);
			}	
        } catch (Exception e){
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    
    /**
     * Writes one rest note before forward, using the longest plain, dotted or double-dotted value
     * from whole to 512th that fits in duration, and returns the divisions left over. It returns
     * -1 and writes nothing when duration is shorter than a 512th, and returns 0 after a caught
     * failure.
     */
    int make5thRest(Document doc,Node forward,int duration, int division, int d_start){
        try{
            //テーブルの作成、型、DOT付きの長さも表現する。
            double[][] type_buff = new double[10][4];
            String[] type_value_name = {
                "whole", "half", "quarter", "eighth", "16th", "32nd", "64th","128th","256th","512th"};
            
            
            // Column 0 holds each value in quarter notes; columns 1 to 3 below give its plain,
            // single-dotted and double-dotted length in divisions.
            type_buff[0][0] = 4 ;
            type_buff[1][0] = 2 ;
            type_buff[2][0] = 1 ;
            type_buff[3][0] = 0.5 ;
            type_buff[4][0] = 0.25 ;
            type_buff[5][0] = 0.125 ;
            type_buff[6][0] = 0.0625 ;
            type_buff[7][0] = 0.03125 ;
            type_buff[8][0] = 0.015625 ;
            type_buff[9][0] = 0.0078125 ;
            
            for ( int i = 0 ; i< 10 ; i++){
                // With division 4 the quarter row is 4, 6 and 7, and the eighth row is 2, 3 and
                // 3.5.
                type_buff[i][1] = type_buff[i][0] * division;
                type_buff[i][2] = type_buff[i][0] * division * 1.5;
                type_buff[i][3] = type_buff[i][0] * division * 1.75;
            }
            
            if (duration < type_buff[9][1]){
                return -1;
            }
            // The note holds rest, the copied voice, type, the copied staff, duration and dots, in
            // that order.
            Node renamed_tag = doc.createElement("note");
            ((Element)renamed_tag).setAttribute("_type-s", "5th");
            ((Element)renamed_tag).setAttribute("_d-start", String.valueOf(d_start));
            Node rest = doc.createElement("rest");
            ((Element)rest).setAttribute("_type-s", "5th");
            renamed_tag.appendChild(rest);
            Node type = doc.createElement("type");//おいてあるだけ。voiceはこの前に入れる。
            renamed_tag.appendChild(type);//おいてあるだけ。voiceはこの前に入れる。
            NodeList forward_children = forward.getChildNodes();
            Node[] forward_array = new Node[forward_children.getLength()];
            for (int i= 0; i < forward_array.length; i++){
                forward_array[i] = forward_children.item(i);
            }
            for (int i = 0; i < forward_array.length; i++){
                if (forward_array[i].getNodeName().equals("voice")){
                    // Each rest gets a copy of the voice and staff, so forward keeps its own for
                    // the next rest.
                    renamed_tag.insertBefore(forward_array[i].cloneNode(true), type);
                } else if (forward_array[i].getNodeName().equals("staff")){
                    renamed_tag.appendChild(forward_array[i].cloneNode(true));
                }
            }
            
            //テーブルから超えない最大値をとってくる。
            double diff  = duration ;
            int ii = 0 ;//ii,jjはtableの添字
            int jj = 0 ;
            double duration_diff;
            // Scans every entry and keeps the one with the smallest non-negative remainder. With
            // division 4 and duration 3, an eighth leaves 1 and a dotted eighth leaves 0, so a
            // dotted eighth is chosen.
            for (int i = 0 ; i < 10 ; i++){
                for (int j = 1 ; j < 4 ; j++){
                    duration_diff = duration - type_buff[i][j];
                    if (duration_diff >= 0){
                        if (duration_diff < diff){
                            diff = duration_diff ;
                            ii = i;
                            jj = j;
                        }
                    }
                }
            }
            System.out.println("duration = " + duration + " diff = " + diff + " ii = " +ii+ " jj = " + jj);
            //作った休符にdurationとtypeの書き込みを行う。
            Node n_duration = doc.createElement("duration");
            renamed_tag.appendChild(n_duration);
            // Any fraction below one division stays with this rest, so the written lengths add up
            // to the forward's length.
            Text s_duration = doc.createTextNode(String.valueOf (duration - (int) diff));
            // For example, with division 3 and duration 1 a 16th is 0.75 long and leaves 0.25, so
            // the rest is written as 1 and 0 is returned.
            n_duration.appendChild(s_duration);
            ((Element)renamed_tag).setAttribute("_d-end", String.valueOf (d_start + duration - (int) diff));
            type.appendChild(doc.createTextNode(type_value_name[ii]));
            // jj 2 adds one dot and jj 3 adds two, placed after the staff and duration.
            if (jj > 1){
                type.getParentNode().appendChild(doc.createElement("dot"));
            }
            if (jj > 2){
                type.getParentNode().appendChild(doc.createElement("dot"));
            }
            System.out.println("insertbefore :" + forward.getNodeName() + " d_start = " + d_start + " d_end = " + (d_start + duration - diff));
            // Each rest goes immediately before the forward, so successive calls line the rests up
            // in time order ahead of it.
            forward.getParentNode().insertBefore(renamed_tag, forward);
            return (int)diff ;
        } catch (Exception e) {
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
            return 0;
        }
    }

    //拍子気号の上下を得る。
    void getTimeBeat(Node time){
        // Takes the first beats and beat-type under the time element. If either is absent or does
        // not parse, the earlier signature stays, and the units are still recomputed with the
        // current measure_div.
        try{
                String s_time_beats;
                String s_time_beattype;
                NodeList beats = ((Element)time).getElementsByTagName("beats");
                NodeList beat_type = ((Element)time).getElementsByTagName("beat-type");
                if (beats.getLength() > 0 && beat_type.getLength() > 0){
                    s_time_beats = ((Element)beats.item(0)).getFirstChild().getNodeValue();
                    s_time_beattype = ((Element)beat_type.item(0)).getFirstChild().getNodeValue();
                    try{
                        time_beats = Integer.parseInt(s_time_beats);
                    } catch (NumberFormatException nfe){
                    }
                    try{
                        time_beattype = Integer.parseInt(s_time_beattype);
                    } catch (NumberFormatException nfe){
                    }
                }
                getUnitLength();
        } catch (Exception e){
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    //小節における基準となる長さを取る。
    //４分音符を割る単位。上下の数字で変わる部分。
    void getUnitLength(){
        try{
            // unit1 scales the divisions to the beat-type note: divisions 4 with 3/8 give 4 / 2 =
            // 2, so a beat is an eighth and unit0 stays 3.
            unit0 = time_beats ;//上の数字。拍子を表す数字
            unit2 = 1 ;
            //一拍の長さの計算。unit0で小節の長さを表現できる。 　除算の結果は誤差を持つのでunit1は（　）つき。
            unit1 = (int)(measure_div / ((float)time_beattype / 4));

            // Numerators 6, 9 and 12 are grouped in threes: with divisions 4 in 6/8, unit1 becomes
            // the dotted quarter 6, unit2 keeps the eighth 2, and unit0 drops to 2 beats.
            if (time_beats == 6 || time_beats == 9 || time_beats == 12){
                unit2 = unit1;
                unit1 = unit1 * 3;
                unit0 = unit0 / 3 ;
            }
        } catch (Exception e){
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
    
    //タグの属性を引き継ぐメソッド
    void implementNode(Node subject_node, Node renamed_tag, String excluded_attribute_name){
        // Copies every attribute of subject_node except excluded_attribute_name, or all of them
        // when that name is the sentinel nonexistence, then puts renamed_tag in subject_node's
        // place; children are never copied.
        try{
            if (subject_node.getAttributes().getLength() != 0){
                for (int i = 0; i < subject_node.getAttributes().getLength(); i++){
                    if (!subject_node.getAttributes().item(i).getNodeName().equals(excluded_attribute_name) || excluded_attribute_name.equals("nonexistence")){
                        ((Element)renamed_tag).setAttribute(subject_node.getAttributes().item(i).getNodeName(), subject_node.getAttributes().item(i).getFirstChild().getNodeValue());
                    }
                }
            }
            // Nodes under ornaments are not moved here; process5 positions its combined element
            // itself, before the accidental-mark.
            if (!subject_node.getParentNode().getNodeName().equals("ornaments")){
                // Insertion comes before removal because subject_node is the reference point for
                // insertBefore.
                subject_node.getParentNode().insertBefore(renamed_tag, subject_node);
                subject_node.getParentNode().removeChild(subject_node);
            }
        } catch (Exception e){
            ErrorMessage.putMessage("W00001", 27,
                                    "Part No.",i_part, "Measure No.",i_measure);
            SystemCode.ExecCode = 1;
        }
    }
}
