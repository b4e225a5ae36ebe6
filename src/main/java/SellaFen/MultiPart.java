/*
 * Turns a MusicXML source into a braille code string by editing a DOM tree step by step.
 * MultiChange runs an XSLT stylesheet, parses the output, adjusts the shared exec_paramter (page
 * width, merge mode) and then hands the tree to StructureChange, to the lyric steps, to the
 * part-merging steps and finally to XB_Conv. The lyric path (Lyric, then Lyric_Make, Lyric_Symbol
 * and Lyric_Word) adds lyric_righthand/lyric_lefthand holder nodes, fills them with padded note
 * codes and cloned lyrics, encodes the lyric text and inserts CR1 break nodes when a line grows
 * too wide. The part path (MultiPart, then MultiPart_Arrange, MultiPart_Name and
 * MultiPart_AbrrName or MultiPart_Number) moves every later part's measure content into the first
 * part and then prefixes each part's hand codes with a number or abbreviation. All steps work by
 * rewriting `_b-code` string attributes, mostly two characters at a time, so they rely on running
 * in this order on the same tree.
 */
package SellaFen;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import param.exec_paramter;

//*************************************************************************
// <[MultiPart.java]クラス>
//  - MuliPart変換
//
//*************************************************************************

class MultiPart {

    /**
     * Holds the tree parsed from the XSLT output in MultiChange; every other method here receives
     * the document as an argument instead of reading this field.
     */
    private org.w3c.dom.Document xmldoc;

    /**
     * Set from MultiChange's argument, so it is the very object that method also edits as para;
     * its Filed_temp value switches the debug timing output.
     */
    public exec_paramter parameter;
    
    //--------------------------------------------------------------------
    //  パートをまとめない場合の処理（デバッグ時に内容を出力するのみ）
    //-------------------------------------------------------------------

    public void MultiPart_Solo(org.w3c.dom.Document xmldoc, exec_paramter parm){

        // Used here only to write the tree out as a debug file.
        StructureChange sc = new StructureChange();


        // Filed_temp acts as the debug switch throughout this class: any non-zero value turns on
        // the intermediate XML dumps and the timing output.
        if(parm.Filed_temp != 0){
      
            // Only the dump happens on this path; the document itself is not edited, so the parts
            // stay separate.
            sc.OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m12_after_Multipart_solo.xml", xmldoc);  //内容を出力して保存

        }
    
    
    }


    //--------------------------------------------------------------------
    //  part-nameノードにパート番号と名前の点字コードを_b-code属性として設定
    //-------------------------------------------------------------------


    public void MultiPart_Name(org.w3c.dom.Document xmldoc, exec_paramter parm){
    
        //ディクショナリ
        Multi_DicHarmony mdc = new Multi_DicHarmony();
        
        // Each part-name in document order gets a _b-code attribute built from its 1-based
        // position and its text, so the first part-name found is number 1 whatever part it belongs
        // to.
        org.w3c.dom.NodeList part_name_list= xmldoc.getElementsByTagName("part-name");
        //part_nameに対応したIDをつける________             

        for(int i = 0; i < part_name_list.getLength(); i++){

            // The list comes from getElementsByTagName over the whole document, so part-name
            // elements anywhere in the tree are numbered in one sequence.
            org.w3c.dom.Node part_name = part_name_list.item(i);

            // The code is built as "47", one Multi_DicConv result per decimal digit of the number,
            // "40", then one Multi_Name result per character of the name.
            String p_name = "47";
            // The position is converted digit by digit: the twelfth part-name gives p_id "12", so
            // Multi_DicConv is called for "1" and then for "2".
            String p_id = Integer.toString(i + 1);

            int length = p_id.length();
            for(int len = 0 ; len < length; len++){
                String num = String.valueOf(p_id.charAt(len));
                p_name += mdc.Multi_DicConv(num);
            } 
            p_name += "40";        //合計　47+st_id+40
            // name stays empty when the part-name has no child node, because the
            // NullPointerException from getFirstChild() is caught and ignored.
            String name="";
            try{
                name = part_name.getFirstChild().getNodeValue();
            }catch(NullPointerException e){}

            // An empty name or the generic "MusicXML Part" falls back to the first instrument-name
            // under the part-name's parent element; when there is none, the original text, empty
            // or generic, is encoded as it is.
            if(name.equals("") || name.equals("MusicXML Part")){
                org.w3c.dom.NodeList ins_names=((Element)((Element)part_name).getParentNode()).getElementsByTagName("instrument-name");
                if(ins_names.getLength()>0)
                    name = ins_names.item(0).getFirstChild().getNodeValue();
            }

            // Each name character is converted on its own; the finished code is stored with
            // thirteen "80" pairs in front and a closing "81", so it is 26 characters plus the
            // prefix plus 2 long.
            length = name.length();
            for(int len = 0 ; len < length; len++){
                String nam = String.valueOf(name.charAt(len));
        
                p_name += mdc.Multi_Name(nam);
            }
 
            ((Element)part_name).setAttribute("_b-code","80808080808080808080808080" + p_name + "81");
            
        }  

    }

    //--------------------------------------------------------------------
    //  各measureのrighthand/lefthandにパート番号の点字コードを付加
    //-------------------------------------------------------------------

    public void MultiPart_Number(org.w3c.dom.Document xmldoc, exec_paramter parm){

        //ディクショナリ
        Multi_DicHarmony mdc = new Multi_DicHarmony();
        
        // Meant to run after MultiPart_Arrange, when each measure of the first part holds the hand
        // nodes of every part one after another; inside one measure, parts are numbered in the
        // order their opening righthand nodes appear.
        org.w3c.dom.NodeList measure_list= xmldoc.getElementsByTagName("measure");   //measureノード取得 
                      
        for(int i = 0; i < measure_list.getLength(); i++){
        
            // The tag search covers the whole document, so measures of any part still present are
            // processed too.
            org.w3c.dom.Node measure = measure_list.item(i);
 
            // This is the live child list, whitespace text nodes included, so positions t-1, t-2
            // and so on reach the earlier siblings.
            org.w3c.dom.NodeList righthand_list = measure.getChildNodes();
 
            // id counts the parts opened so far in this measure and restarts at 0 for every
            // measure; m records how far back the last sibling scan went.
            int id=0;
            int t;
            int m=1;
                
            for(t = 0; t < righthand_list.getLength(); t++){
            
                org.w3c.dom.Node righthand = righthand_list.item(t);

                String right1 = righthand.getNodeName();
                if(right1.equals("righthand") ){
                
                    // The nearest earlier sibling that is neither whitespace text nor a
                    // page-header decides whether this righthand opens a part; the scan looks back
                    // at most 99 places.
                    String right2 = righthand_list.item(t-1).getNodeName();
                    
                    if(righthand_list.item(t-1).getNodeName().equals("#text") || righthand_list.item(t-1).getNodeName().equals("page-header") ){
                        
                        for(m = 2; m < 100; m++){   
                        
                            right2 = righthand_list.item(t-m).getNodeName();
                          
                            if(right2.equals("#text") || right2.equals("page-header")){
                                continue;
                            }
                            else break;
                        }    
                    }            
                    
                    // A righthand directly after measure_duration starts the next part's block, so
                    // only such nodes raise id; any other righthand keeps its code unchanged.
                    if(right2.equals("measure_duration")){
                        
                        id++;
                        String id_num = "";
                        String sym="";
                        String sym0="";

                        // id is converted one decimal digit at a time: id 10 gives
                        // Multi_DicConv("1") followed by Multi_DicConv("0").
                        String st_id = Integer.toString(id);
        
                        int length = st_id.length();
                        boolean n1 = false;
                        for(int len = 0 ; len < length; len++){
                            String num = String.valueOf(st_id.charAt(len));
                            id_num += mdc.Multi_DicConv(num);
                        }

                        String symbol = ((Element)righthand).getAttribute("_b-code"); //取得
                        
                        // A code that is just one "80" pair is treated as empty, so that pair does
                        // not end up in front of the number.
                        if(symbol.equals("80")) symbol = "";

                        // The code is split in pairs: pairs before the first "05", "07" or "04" go
                        // to sym, that pair and everything after it go to sym0. Example:
                        // "1122053344" gives sym "1122" and sym0 "053344"; with no such pair
                        // everything stays in sym and sym0 is empty.
                        int sy_len = symbol.length();
                        for(int len = 0; len< sy_len; len += 2){
                            String cod = "";
                            String sym1 = String.valueOf(symbol.charAt(len));
                            String sym2 = String.valueOf(symbol.charAt(len+1));
                            cod = sym1 + sym2;
                            if(cod.equals("05") || cod.equals("07") || cod.equals("04")) n1 = true;
                            if(n1 == false){
                                sym += sym1 + sym2;
                                //MusicXMLコードをsymにコピー
                            }else{
                                sym0 += sym1 + sym2;
                                //二段目以降のMusicXMLコードをsym0にコピー
                            }
                        }
                          
                        // A dummy righthand keeps its code and only receives the multi flag below.
                        if(!((Element)righthand).getAttribute("type").equals("dummy")){

                            String sadd = "";      // 最後の８０系のコード以降を sadd に保存
                            String slast = ((Element)righthand).getAttribute("_b-code0");
                            // sadd is the tail of _b-code0 after its last "80". Example:
                            // "12808005431122" has its last "80" at index 4, so snum is 6 and sadd
                            // is "05431122"; an absent _b-code0 reads as "" and leaves sadd empty.
                            int snum = slast.lastIndexOf("80") + 2;
                            if(snum < slast.length()){ 
                                sadd = slast.substring(snum);    // 最後の８０以降を保存
                            }
                            // The length check keeps substring(0,4) in range; a leading "0543" is
                            // dropped, so the example above leaves "1122". The new code puts
                            // "4347", the digit codes and "40" between sym and sym0, then appends
                            // sadd.
                            if(sadd.length() > 3){
                                if(sadd.substring(0,4).equals("0543")) sadd = sadd.substring(4);
                            }
                            ((Element)righthand).setAttribute("_b-code", sym + "4347" + id_num + "40" + sym0 + sadd); 
                        }
                        ((Element)righthand).setAttribute("multi","4");

                    }
                }

                // A lefthand belongs to the part opened by the righthand before it, so id is not
                // raised here; a dummy lefthand is left completely untouched, without the multi
                // flag either.
                if(righthand.getNodeName().equals("lefthand") ){
            
                    if(((Element)righthand).getAttribute("type").equals("dummy")) continue;

                    String right2p = righthand_list.item(t-1).getNodeName();
                    
                    m=1;
                    // This backward scan also skips CR nodes, such as the ones the lyric steps
                    // place between the hands; m is reset first so post_righthand still points at
                    // the previous sibling when nothing needs skipping.
                    if(righthand_list.item(t-1).getNodeName().equals("#text") || righthand_list.item(t-1).getNodeName().equals("page-header") || righthand_list.item(t-1).getNodeName().equals("CR")){
                        
                        for(m = 2; m < 100; m++){   
                        
                            right2p= righthand_list.item(t-m).getNodeName();
                            if(right2p.equals("#text") || right2p.equals("page-header") || right2p.equals("CR")){
                                continue;
                            }
                            else break;
                        }    
                    }                   
                    // post_righthand is the sibling the scan stopped on; it is used below only
                    // when that sibling is a righthand.
                    org.w3c.dom.Node post_righthand = righthand_list.item(t-m);

                    // Only a lefthand whose nearest significant earlier sibling is a righthand
                    // gets a prefix.
                    if(right2p.equals("righthand") ){

                        String id_num = "";
                        String sym="";
                        String sym0="";

                        // id is still the number of the part opened by that righthand, so both
                        // hands of a part get the same digits.
                        String st_id = Integer.toString(id);
        
                        int length = st_id.length();
                        boolean n1 = false;
                        for(int len = 0 ; len < length; len++){
                            String num = String.valueOf(st_id.charAt(len));
                            id_num += mdc.Multi_DicConv(num);
                        }


                        String symbol = ((Element)righthand).getAttribute("_b-code"); //取得
                        
                        int sy_len = symbol.length();
                        for(int len = 0; len< sy_len; len += 2){
                            String cod = "";
                            String sym1 = String.valueOf(symbol.charAt(len));
                            String sym2 = String.valueOf(symbol.charAt(len+1));
                            cod = sym1 + sym2;
                            // Unlike the righthand split, "04" does not start sym0 here, only "05"
                            // and "07".
                            if(cod.equals("05") || cod.equals("07") ) n1 = true;
                            if(n1 == false){
                                sym += sym1 + sym2;
                                //MusicXMLコードをsymにコピー
                            }else{
                                sym0 += sym1 + sym2;
                                //二段目以降のMusicXMLコードをsym0にコピー
                            }
                        }
                        // sp has one "80" for each of the three fixed pairs "43", "47" and "40",
                        // plus one per decimal digit of id: id 12 gives "808080" + "8080", five
                        // pairs.
                        String sp = "808080";
                        for(int ii = 0; ii < String.valueOf(id).length(); ii++){
                            sp += "80";
                        }
                        
                        String sadd = "";      // 最後の８０系のコード以降を sadd に保存
                        // The tail of _b-code0 is taken exactly as for the righthand, using the
                        // last "80" as the cut point.
                        String slast = ((Element)righthand).getAttribute("_b-code0");
                        int snum = slast.lastIndexOf("80") + 2;
                        if(snum < slast.length()){ 
                            sadd = slast.substring(snum);    // 最後の８０以降を保存
                        }
                        if(sadd.length() > 3){
                            // Here a leading "0743" is removed from the tail instead of "0543".
                            if(sadd.substring(0,4).equals("0743")) sadd = sadd.substring(4);
                        }
                        // When the righthand found before this lefthand is a dummy, the lefthand
                        // carries the full number prefix itself; otherwise it gets the blank sp
                        // run in that place.
                        if(((Element)post_righthand).getAttribute("type").equals("dummy"))
                            ((Element)righthand).setAttribute("_b-code", sym + "4347" + id_num + "40" + sym0 + sadd); 
                        else
                            ((Element)righthand).setAttribute("_b-code", sym + sp + sym0 + sadd); 
                        ((Element)righthand).setAttribute("multi","4");

                    }
                }         
            }  
        }
    }

    //--------------------------------------------------------------------
    //  各measureのrighthand/lefthandにパート略称の点字コードを付加
    //-------------------------------------------------------------------

    public void MultiPart_AbrrName(org.w3c.dom.Document xmldoc, exec_paramter parm){

        //ディクショナリ
        Multi_DicHarmony mdc = new Multi_DicHarmony();
        
        // With AbrrName 0 the numbered prefixes of MultiPart_Number are used instead; the same
        // happens below when the document has no part-list.
        if(parm.AbrrName == 0){
            MultiPart_Number(xmldoc, parm);
            return;
        }
        
        org.w3c.dom.NodeList part_lists= xmldoc.getElementsByTagName("part-list");
        if(part_lists.getLength()<1){
            MultiPart_Number(xmldoc, parm);
            return;
        }
        
        // Both lists are searched only inside the first part-list of the document.
        org.w3c.dom.NodeList ab_names= ((Element)part_lists.item(0)).getElementsByTagName("part-abbreviation");
        org.w3c.dom.NodeList pa_names= ((Element)part_lists.item(0)).getElementsByTagName("part-name");
        
        // When abbreviations fall back to numbers, AbrrName is also set to 0 on the caller's
        // parameter object, so the change outlives this call.
        if(ab_names.getLength() != pa_names.getLength()){ //略称が揃わないときは番号を使う
            parm.AbrrName=0;
            MultiPart_Number(xmldoc, parm);
            return ;
        }
        int n_num=pa_names.getLength(); //名前の数(パート数)
        
        //各パートのpart-abbreviationを取得、変換
        String[] abb_s_name =GetPartAbbrList(part_lists.item(0));

        //　measureリスト作成 ___________________________
                      
        org.w3c.dom.NodeList measure_list= xmldoc.getElementsByTagName("measure");         
        // The measure scan matches MultiPart_Number; what differs is the prefix text and how the
        // lefthand padding is sized.
        for(int i = 0; i < measure_list.getLength(); i++){
        
            org.w3c.dom.Node measure = measure_list.item(i);
            
            org.w3c.dom.NodeList righthand_list = measure.getChildNodes();
            int id=0;
            int t;
            int m=1;
                
            for(t = 0; t < righthand_list.getLength(); t++){
            
                org.w3c.dom.Node righthand = righthand_list.item(t);

                String right1 = righthand.getNodeName();
                if(right1.equals("righthand") ){
                
                    // The same backward scan as in MultiPart_Number finds the nearest sibling that
                    // is not whitespace text or a page-header.
                    String right2 = righthand_list.item(t-1).getNodeName();
                    
                    if(righthand_list.item(t-1).getNodeName().equals("#text") || righthand_list.item(t-1).getNodeName().equals("page-header") ){
                        
                        for(m = 2; m < 100; m++){   
                        
                            right2= righthand_list.item(t-m).getNodeName();
                            if(right2.equals("#text") || right2.equals("page-header")){
                                continue;
                            }
                            else break;
                        }    
                    }            
                    
                    // As before, only a righthand directly after measure_duration opens a part and
                    // raises id.
                    if(right2.equals("measure_duration")){
                        
                        id++;
                        String id_num = "";
                        String sym="";
                        String sym0="";
                        // id-1 indexes abb_s_name, pairing the n-th part opened in a measure with
                        // the n-th part-name of the part-list.
                        String st_id = abb_s_name[id-1];
        
                        int length = st_id.length();
                        boolean n1 = false;
                        for(int len = 0 ; len < length; len++){
                            String num = String.valueOf(st_id.charAt(len));
                            // Abbreviation characters go through Multi_NameWithoutSP, not the
                            // Multi_DicConv used for digits.
                            id_num += mdc.Multi_NameWithoutSP(num);
                        }

                        String symbol = ((Element)righthand).getAttribute("_b-code"); //取得
                        
                        // A lone "80" pair is again treated as an empty code.
                        if(symbol.equals("80")) symbol = "";

                        int sy_len = symbol.length();
                        for(int len = 0; len< sy_len; len += 2){
                            String cod = "";
                            String sym1 = String.valueOf(symbol.charAt(len));
                            String sym2 = String.valueOf(symbol.charAt(len+1));
                            cod = sym1 + sym2;
                            // Split rule as in MultiPart_Number: the first "05", "07" or "04" pair
                            // and all later pairs go to sym0.
                            if(cod.equals("05") || cod.equals("07") || cod.equals("04")) n1 = true;
                            if(n1 == false){
                                sym += sym1 + sym2;
                                //MusicXMLコードをsymにコピー
                            }else{
                                sym0 += sym1 + sym2;
                                //二段目以降のMusicXMLコードをsym0にコピー
                            }
                        }
                            
                        // The prefix here is "43" followed by the abbreviation codes, without the
                        // "47" and "40" of the numbered form.
                        if(!((Element)righthand).getAttribute("type").equals("dummy")){

                            String sadd = "";      // 最後の８０系のコード以降を sadd に保存
                            String slast = ((Element)righthand).getAttribute("_b-code0");
                            int snum = slast.lastIndexOf("80") + 2;
                            if(snum < slast.length()){ 
                                sadd = slast.substring(snum);    // 最後の８０以降を保存
                            }
                            if(sadd.length() > 3){
                                if(sadd.substring(0,4).equals("0543")) sadd = sadd.substring(4);
                            }
                            ((Element)righthand).setAttribute("_b-code", sym + "43" + id_num + sym0 + sadd); 
                        }
                        ((Element)righthand).setAttribute("multi","4");

                    }
                }

                if(righthand.getNodeName().equals("lefthand") ){
            
                    // Dummy lefthand nodes are skipped before any scan, keeping their code and
                    // getting no multi flag.
                    if(((Element)righthand).getAttribute("type").equals("dummy")) continue;
                    String right2p= righthand_list.item(t-1).getNodeName();
                    m=1;
                    // CR nodes are skipped along with whitespace text and page-header when looking
                    // for the preceding righthand.
                    if(righthand_list.item(t-1).getNodeName().equals("#text") || righthand_list.item(t-1).getNodeName().equals("page-header") || righthand_list.item(t-1).getNodeName().equals("CR")){
                        
                        for(m = 2; m < 100; m++){   
                        
                            right2p = righthand_list.item(t-m).getNodeName();
                            if(right2p.equals("#text") || right2p.equals("page-header") || right2p.equals("CR")){
                                continue;
                            }
                            else break;
                        }    
                    }                   
                    org.w3c.dom.Node post_righthand = righthand_list.item(t-m);

                    if(right2p.equals("righthand") ){

                        String id_num = "";
                        String sym="";
                        String sym0="";

                        // The lefthand reuses the abbreviation of the part opened by the preceding
                        // righthand, since id was not raised.
                        String st_id = abb_s_name[id-1];
        
                        int length = st_id.length();
                        boolean n1 = false;
                        for(int len = 0 ; len < length; len++){
                            String num = String.valueOf(st_id.charAt(len));
                            id_num += mdc.Multi_NameWithoutSP(num);
                        }

                        String symbol = ((Element)righthand).getAttribute("_b-code"); //取得
                        
                        int sy_len = symbol.length();
                        for(int len = 0; len< sy_len; len += 2){
                            String cod = "";
                            String sym1 = String.valueOf(symbol.charAt(len));
                            String sym2 = String.valueOf(symbol.charAt(len+1));
                            cod = sym1 + sym2;
                            // For the lefthand only "05" and "07" start sym0.
                            if(cod.equals("05") || cod.equals("07") ) n1 = true;
                            if(n1 == false){
                                sym += sym1 + sym2;
                                //MusicXMLコードをsymにコピー
                            }else{
                                sym0 += sym1 + sym2;
                                //二段目以降のMusicXMLコードをsym0にコピー
                            }
                        }
                        // sp has one "80" for the "43" pair plus one per started pair of id_num:
                        // an id_num of 8 characters gives 1 + 4 = 5 pairs, the same pair count as
                        // "43" + id_num.
                        String sp = "80";
                        for(int ii = 0; ii < id_num.length(); ii += 2){
                            sp += "80";
                        }
                        
                        String sadd = "";      // 最後の８０系のコード以降を sadd に保存
                        String slast = ((Element)righthand).getAttribute("_b-code0");
                        int snum = slast.lastIndexOf("80") + 2;
                        if(snum < slast.length()){ 
                            sadd = slast.substring(snum);    // 最後の８０以降を保存
                        }
                        if(sadd.length() > 3){
                            // A leading "0743" is dropped from the lefthand's tail.
                            if(sadd.substring(0,4).equals("0743")) sadd = sadd.substring(4);
                        }
                        // As in MultiPart_Number, a dummy righthand before the lefthand makes the
                        // lefthand carry the abbreviation itself instead of blank pairs.
                        if(((Element)post_righthand).getAttribute("type").equals("dummy"))
                            ((Element)righthand).setAttribute("_b-code", sym + "43" + id_num + sym0 + sadd); 
                        else
                            ((Element)righthand).setAttribute("_b-code", sym + sp + sym0 + sadd); 
                        ((Element)righthand).setAttribute("multi","4");

                    }
                }         
            }  
        }
    }

    /**
     * Builds one shortened label per part-name under the given node, in document order: the
     * part-abbreviation found under the part-name's parent, or else the part-name text with "."
     * appended. Spaces between index 1 and the third-last character are removed, then, while the
     * label is 6 or more characters long, letters that do not follow the first character, a dot or
     * a space are deleted. Example: "Alto Sax." becomes "AltoSax.", then "AtoSax.", "AoSax." and
     * stops at "ASax." once it is shorter than 6.
     */
    private String[] GetPartAbbrList(org.w3c.dom.Node node){
    
        org.w3c.dom.NodeList part_names= ((Element)node).getElementsByTagName("part-name");
        
        int a_num=part_names.getLength();
        // The array length equals the number of part-name elements, so index a matches the a-th
        // part-name.
        String[] abb_s_name = new String[a_num];
            
        //part_nameに対応したABBRをつける________
        for(int a = 0; a < a_num; a++){
            org.w3c.dom.Node part_name = part_names.item(a);
            org.w3c.dom.NodeList abb_names=((Element)((Element)part_name).getParentNode()).getElementsByTagName("part-abbreviation");
            String s="";
            // Missing text leaves s empty, because the NullPointerException from getFirstChild()
            // is caught; the squeeze loops then do nothing and the label is "".
            try{
                if(abb_names.getLength()>0)
                s = abb_names.item(0).getFirstChild().getNodeValue();
                else s = part_name.getFirstChild().getNodeValue() + ".";
            }catch(NullPointerException e){}
            
            
            int snum = s.length();
            boolean pre_dot=false;
            int p=0;
            // Scanning from the right keeps the lower indices valid after each deletion; index 0
            // and the last two characters are never looked at.
            for(int i = snum-3; i>0;i--){
                if(s.substring(i,i+1).equals(" ")) s = s.substring(0,i) + s.substring(i + 1); //空白を消去
            }

            snum = s.length();
            // 1+p is the index under test and p grows for every kept character; pre_dot marks that
            // the last kept character was a dot or space, so the letter right after it is kept
            // too. The bound snum is the length before any deletion, and the loop also stops once
            // the label drops below 6 characters.
            for(int i = 1; i < snum && s.length()>=6; i++){
                if(!s.substring(1+p,2+p).equals(".") && !s.substring(1+p,2+p).equals(" ")){ //ドット or スペースがない
                    if(!pre_dot){//ドット・スペースの直後以外の文字は削除
                    s = s.substring(0,1+p) + s.substring(2+p);
                    }else p++;
                    pre_dot=false ;
                }else {p++;pre_dot=true;}
            }

            // Labels of fewer than 6 characters after space removal are stored without any letter
            // deletion.
            abb_s_name[a] = s;

        }
        return abb_s_name;
    }
    
    //-----------------------------------------------------------------
    //　2番目以降のpartの<measure>内のノードを1番目のpartの<measure>へ移動して1パートにまとめます。
    //-----------------------------------------------------------------
            
    public void MultiPart_Arrange(org.w3c.dom.Document xmldoc, exec_paramter parm){
  
        //<part>リスト作成 ___________________________
                      
        org.w3c.dom.NodeList part_list= xmldoc.getElementsByTagName("part");  //part_list
        part_list.getLength();
        org.w3c.dom.Node CR_Node = ((Element)part_list.item(0)).getElementsByTagName("CR").item(0);
        // First pass: in every part whose first lefthand or first righthand is a dummy, each CR
        // code other than a bare "81" gets "8080" appended.
        for(int i = 0; i < part_list.getLength(); i++){
            org.w3c.dom.Node part = part_list.item(i);
            org.w3c.dom.NodeList CR_list = ((Element)part).getElementsByTagName("CR");
            org.w3c.dom.Node handR = ((Element)part).getElementsByTagName("righthand").item(0);
            org.w3c.dom.Node handL = ((Element)part).getElementsByTagName("lefthand").item(0);
               
            // Only the first righthand and first lefthand of the part are checked, and the cast
            // expects the part to contain both.
            if(((Element)handL).getAttribute("type").equals("dummy") || ((Element)handR).getAttribute("type").equals("dummy")){
                for(int l = 0; l < CR_list.getLength(); l++){
                    org.w3c.dom.Node CR = CR_list.item(l);
                    String CR_symbol = ((Element)CR).getAttribute("_b-code");
                    if(!CR_symbol.equals("81")) //２段譜の時は改行しない
                        ((Element)CR).setAttribute("_b-code", CR_symbol + "8080"); 
                }
            }
        }
        
        // The counter never moves (i--,i++) and part_list is live: each pass empties the current
        // second part and removes it, so the loop ends when one part is left. Example: with four
        // parts it runs three times, each time on whatever is item(1) at that moment.
        for(int i = 1; i < part_list.getLength(); i--,i++){ 
        
            org.w3c.dom.Node part = part_list.item(1); //2番目のパートを取得
            
            // Measures are paired by index: measure t of the moved part goes into measure t of the
            // first part, so the first part needs a measure at every index the moved part uses.
            org.w3c.dom.NodeList measure_list= ((Element)part).getElementsByTagName("measure");
            org.w3c.dom.NodeList measure1_list= ((Element)part_list.item(0)).getElementsByTagName("measure");
            // lyric_list covers the whole moved part and only decides below whether the lyric mark
            // is added.
            org.w3c.dom.NodeList lyric_list= ((Element)part).getElementsByTagName("lyric");  //lyricリスト取得 

            for(int t = 0; t < measure_list.getLength(); t++){
                
                org.w3c.dom.Node measure = measure_list.item(t);
                org.w3c.dom.Node measure1 = measure1_list.item(t);

                org.w3c.dom.NodeList righthand_list = ((Element)measure).getChildNodes();
                org.w3c.dom.NodeList lefthand_list = ((Element)measure).getElementsByTagName("lefthand");

                // left is fixed to the measure's first lefthand before anything moves; right
                // starts as the first child and becomes the righthand once one is reached.
                org.w3c.dom.Node left = lefthand_list.item(0);
                org.w3c.dom.Node right = righthand_list.item(0);
                // m turns 1 once the first non-dummy hand of this measure has had its code
                // replaced, so only that one hand is rewritten.
                int m=0;
                // n stays 0: each pass moves child 0 out of the live child list, so the measure
                // shrinks until it is empty and the loop ends.
                for(int n = 0; n < righthand_list.getLength(); n--,n++){

                    org.w3c.dom.Node righthand = righthand_list.item(n);//1.righthand nは常に0

                    if(righthand.getNodeName().equals("righthand") && m==0){
                    
                        right = righthand;
                        String eee = "";
                        String eee1 = "";
                        int space = 0;

                        String righthand_symbol = ((Element)righthand).getAttribute("_b-code");
                        
                        // The padding length is the index of "05" in the righthand's own code when
                        // the lefthand has content and is not a dummy, otherwise the index of the
                        // first "80"; not found counts as 0. Example: "1122330544" has "05" at
                        // index 6, giving three "80" pairs, so with a real lefthand the code
                        // becomes "8080800543".
                        if(left.getFirstChild() != null && !(((Element)left).getAttribute("type").equals("dummy"))){
                            if(left.getFirstChild() != null) space = righthand_symbol.indexOf("05"); //スペースの必要な個数
                        }else space = righthand_symbol.indexOf("80"); //スペースの必要な個数

                        // indexOf returns -1 when the pair is absent, which would otherwise leave
                        // no padding anyway; the clamp keeps the count non-negative.
                        if(space < 0) space = 0;
                        for(int g = 0; g < space; g += 2){
                            eee1 += "80";
                        }

                        // The whole code is replaced by the padding plus "80" when the lefthand is
                        // a dummy, or plus "0543" otherwise; a dummy righthand is skipped and m
                        // stays 0, so the lefthand after it may take this role.
                        if(!((Element)right).getAttribute("type").equals("dummy")){
                            if(((Element)left).getAttribute("type").equals("dummy")){
                                ((Element)righthand).setAttribute("_b-code", eee1 +  "80"); //スペースの位置を配置
                            }else{
                                ((Element)righthand).setAttribute("_b-code", eee1 +  "0543"); //スペースの位置を配置
                            }
                            righthand_symbol = ((Element)righthand).getAttribute("_b-code");

                            // The "0440" mark is added only when the moved part has lyrics and
                            // lyric_selection is 1.
                            if(lyric_list.getLength() != 0 && parm.lyric_selection == 1){//歌詞があるならば記号を付加
                                ((Element)righthand).setAttribute("_b-code", righthand_symbol + "0440");
                                }
                        m=1;
                        }
                    }
                    
                    // The lefthand branch mirrors the righthand one, using "07" and "0743", and
                    // its lyric mark is added only when the righthand is a dummy.
                    if(righthand.getNodeName().equals("lefthand") && m==0){ //左が先に来た場合
                    
                        String eee = "";
                        String eee1 = "";

                        int space = 0;
                        
                        // The code read here is replaced as a whole below, not extended.
                        String righthand_symbol = ((Element)righthand).getAttribute("_b-code"); //名前を配置したやつをとってくる
                        
                        if(right.getFirstChild() != null && !(((Element)right).getAttribute("type").equals("dummy"))){
                            if(left.getFirstChild() != null) space = righthand_symbol.indexOf("07"); //スペースの必要な個数
                        }else space = righthand_symbol.indexOf("80"); //スペースの必要な個数

                        // A missing "07" or "80" again gives no padding pairs.
                        if(space < 0) space = 0;

                        for(int g = 0; g < space; g += 2){
                            eee1 += "80";
                        }

                        // A dummy lefthand keeps its code and leaves m at 0.
                        if(!((Element)left).getAttribute("type").equals("dummy")){
                            if(((Element)right).getAttribute("type").equals("dummy")){
                                ((Element)righthand).setAttribute("_b-code", eee1 + "80"); //スペースの位置を配置
                            }else{
                                ((Element)righthand).setAttribute("_b-code", eee1 + "0743"); //スペースの位置を配置
                            }
                            
                            righthand_symbol = ((Element)righthand).getAttribute("_b-code");

                            if(lyric_list.getLength() != 0 && parm.lyric_selection == 1){//歌詞があるならば記号を付加
                                if(((Element)right).getAttribute("type").equals("dummy")){  //２段の時
                                    ((Element)righthand).setAttribute("_b-code", righthand_symbol + "0440");
                            }
                        }
                       m=1;
                       }
                    }
                    // Every child, whatever its kind, is detached and appended to the end of the
                    // matching first-part measure, so the moved children keep their order after
                    // the first part's own content.
                    righthand.getParentNode().removeChild(righthand);

                    measure1.appendChild(righthand);    //1番目のパートへ移動
                }
            }
            // The emptied part element is removed, which shortens part_list for the loop test.
            part.getParentNode().removeChild(part);
        }

    }

    //-----------------------------------------------------------------
    //  複数パートを１パートにまとめ、パート名・番号を付加します
    //-----------------------------------------------------------------
        
    public void MultiPart(org.w3c.dom.Document xmldoc, exec_paramter parm){

        StructureChange sc = new StructureChange();    
                
        //物理データの作成________         
        org.w3c.dom.NodeList part_list = xmldoc.getElementsByTagName("part");

        // A single part needs no merging; nothing is dumped or changed.
        if(part_list.getLength() == 1) return;
        
        // multipart_selection 0 only dumps the tree; any other value merges the parts and adds
        // names and prefixes, and 3 also removes empty parts afterwards.
        int j=parm.multipart_selection;
        if(j==0)  MultiPart_Solo(xmldoc, parm);
        else{
            // MultiPart_Number and MultiPart_AbrrName count parts inside each merged measure, so
            // they must run after this merge.
            MultiPart_Arrange(xmldoc, parm);//１パートにまとめる
            //物理データの作成________         
            if(parm.Filed_temp != 0){  
                sc.OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m13after_Multipart1.xml", xmldoc); //内容を保存
            }
            // Part names are encoded in the part-list, which the merge does not touch.
            MultiPart_Name(xmldoc, parm);//part_listに名前を追加
            if(parm.Filed_temp != 0){  
                sc.OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m13after_Multipart2.xml", xmldoc); //内容を保存
            }
            MultiPart_AbrrName(xmldoc, parm);//パート略称または番号を付加
            if(parm.Filed_temp != 0){  
            sc.OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m13after_Multipart3.xml", xmldoc); //内容を保存
            }
        }
        // Empty-part removal works on the already merged and prefixed tree.
        if(j==3){ //空のパートを省略
            EmptyPartRemoval epr = new EmptyPartRemoval();
            epr.RmoveEmptyParts(xmldoc, parm);
        }
        
        //物理データの作成________         
        if(parm.Filed_temp != 0){
            sc.OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m13after_Multipart.xml", xmldoc); //内容を保存
      
        }
    
    
    }

    //-----------------------------------------------------------------
    //  歌詞を文字単位から一文字or単語単位に変換
    //
    //
    //-----------------------------------------------------------------

    public void Lyric_Word(org.w3c.dom.Document xmldoc, exec_paramter parm){

        //ディクショナリ
        Multi_DicHarmony mdc = new Multi_DicHarmony();
    
        org.w3c.dom.NodeList part_list = xmldoc.getElementsByTagName("part");      

        for(int l = 0; l < part_list.getLength(); l++){    
            // parara holds the script class of the last converted character; it carries over
            // between measures and between the right and left passes of one part, and restarts at
            // 0 for each part.
            int parara=0,parara1=0;
            org.w3c.dom.Node part = part_list.item(l);
            org.w3c.dom.NodeList measure_list = ((Element)part).getElementsByTagName("measure");
        
            for(int k = 0; k < measure_list.getLength(); k++){
                // Widths are code string lengths compared with page_width*2, since codes are
                // handled in two-character pairs: width_r is the holder's note code, width_l the
                // lyrics added so far, width_c a continuation indent. They restart for each
                // measure, and the verse number starts at 1.
                int width = 0, width_r=0, width_c=0, width_all=0;
                int numnum=0, number=1;
                //measureごとのループ
                org.w3c.dom.Node measure = measure_list.item(k);
                org.w3c.dom.NodeList lyric_righthand_list= ((Element)measure).getElementsByTagName("lyric_righthand");
                org.w3c.dom.NodeList lyric_lefthand_list= ((Element)measure).getElementsByTagName("lyric_lefthand");

                // lyric_selection 1 or 3 handles the right-hand holders, 2 or 3 the left-hand
                // holders.
                if(parm.lyric_selection == 1 || parm.lyric_selection == 3){
                    for(int n = 0; n < lyric_righthand_list.getLength(); n++){ //lyric_righthandを取得
                        // numnum counts holders since the measure start or the last break, so it
                        // is 1 for the first holder of a line.
                        numnum++;
                        org.w3c.dom.Node lyric_righthand = lyric_righthand_list.item(n);
                        org.w3c.dom.NodeList lyric_list = ((Element)lyric_righthand).getElementsByTagName("lyric");
                        
                        String symbol = ((Element)lyric_righthand).getAttribute("_b-code"); //音符を取得
                        // width_r is reset per holder, while width keeps adding up across the
                        // holders of the same line.
                        width_r = symbol.length();
                        width += symbol.length();
                        int width_l=0;                        
                        
                        for(int i = 0; i < lyric_list.getLength(); i++){ //lyricを取得
                        
                            String mark1 = "06";
                            String mark2 = "60";
                            String words = "",word="";
                            
                            int sha = 1;
                            
                            org.w3c.dom.Node lyric = lyric_list.item(i);
                            // The number attribute must hold an integer; a change of verse number
                            // restarts the running width for that verse.
                            int nn = Integer.parseInt(((Element)lyric).getAttribute("number"));
                            if(number != nn){
                                width =0;
                                number = nn;
                            }
                            
                            org.w3c.dom.NodeList text = ((Element)lyric).getElementsByTagName("text");
                            
                            
                            String text_value="";
                            if(text.getLength() != 0){  //歌詞がふられた音符のみ処理
                                // Only the first text element of the lyric is encoded.
                                text_value = ((Element)text.item(0)).getFirstChild().getNodeValue();                                                           
                                int length = text_value.length();
                                // Each character is classed by Multi_para, whose result must parse
                                // as an integer; when the class differs from the previous one,
                                // "44" is written for class 0 and "30" for class 1 before the
                                // character's code.
                                if(length == 1){
                                    word = String.valueOf(text_value.charAt(0));
                                    parara1 = Integer.parseInt(mdc.Multi_para(word));
                                    if(parara != parara1){
                                        parara = parara1;
                                        if(parara == 0) words += "44";
                                        if(parara == 1) words += "30";
                                    }
                                    words += mdc.Multi_Name(word);
                                }else{
                                    // Longer text looks one character ahead: when the next
                                    // character is one of the listed small kana, both are encoded
                                    // together by Multi_Name and the next index is skipped.
                                    // Example: "きょう" encodes "きょ" as one unit, then "う"; at the
                                    // last index the look-ahead is not refreshed.
                                    for(int len = 0 ;len < length; len++){
                                        if(len != (length-1)) word = String.valueOf(text_value.charAt(len+1));
                                        String word1 = String.valueOf(text_value.charAt(len));

                                        if(word.equals("ゃ") || word.equals("ゅ") || word.equals("ょ") || word.equals("ァ") || word.equals("ゥ") || word.equals("ェ") || word.equals("ォ") || word.equals("ィ")){
                                            word = word1 + word;
                                            parara1 = Integer.parseInt(mdc.Multi_para(word1));
                                            if(parara != parara1){
                                                parara = parara1;
                                                if(parara == 0) words += "44";
                                                if(parara == 1) words += "30";
                                            }
                                            words += mdc.Multi_Name(word);
                                            word = "";len++;
                                            // sha 2 records that the text contained such a
                                            // combined pair.
                                            sha = 2;
                                        }else{
                                            parara1 = Integer.parseInt(mdc.Multi_para(word1));
                                            if(parara != parara1){
                                                parara = parara1;
                                                if(parara == 0) words += "44";
                                                if(parara == 1) words += "30";
                                            }
                                            words += mdc.Multi_Name(word1);
                                        }
                                    }
                                }
                                // Single characters and texts with a combined pair are stored
                                // bare; any other text is wrapped in "06" and "60".
                                if(length==1 || sha==2){
                                    ((Element)lyric).setAttribute("_b-code", words);//歌詞の点字コードを配置
                                }else{
                                    words = mark1 + words + mark2;
                                    ((Element)lyric).setAttribute("_b-code", words);//歌詞の点字コードを配置
                                }
                                width += words.length();
                                width_l += words.length();                                
                                width_all = width_r + width_l + width_c;
                                // When the first holder of a line grows past page_width*2, a CR1
                                // is put before this lyric inside the holder, coded "2081" plus
                                // one "80" per pair of the first holder's note code, and the
                                // widths restart from that indent. Example: page_width 30 allows
                                // 60 characters.
                                if(width_all > parm.page_width*2 && numnum==1){
                                    String symbol_l = "";
                                    String symbol_l2 = ((Element)lyric_righthand_list.item(0)).getAttribute("_b-code"); //音符を取得
                                    for(int m = 0; m < symbol_l2.length(); m+=2){
                                        symbol_l = symbol_l + "80";
                                    }
                                    org.w3c.dom.Node CR = xmldoc.createElement("CR1");
                                    ((Element)CR).setAttribute("_b-code", "2081" + symbol_l);
                                    // The CR1 is inserted among the holder's children; lyric_list
                                    // only tracks lyric elements, so index i still points at the
                                    // same lyric.
                                    lyric.getParentNode().insertBefore(CR, lyric_list.item(i));
                                    width = symbol_l.length() + words.length();
                                    width_r = 0;
                                    width_l = words.length();
                                    width_c = symbol_l.length();
                                    width_all = width_c + width_l;
                                }

                            }
                        }
                        // For later holders the whole running width is checked: a CR1 of "81" plus
                        // one "80" fewer than the pair count of the measure's first holder code
                        // goes before this holder. Example: a first holder code of 8 characters
                        // gives "81" + three "80".
                        if(width > parm.page_width*2 && numnum > 1){
                            String symbol3 = "";
                            String symbol2 = ((Element)lyric_righthand_list.item(0)).getAttribute("_b-code"); //音符を取得
                            for(int m = 0; m < symbol2.length()-2; m+=2){
                                symbol3 = symbol3 + "80";
                            }
                            org.w3c.dom.Node CR = xmldoc.createElement("CR1");
                            ((Element)CR).setAttribute("_b-code", "81" + symbol3);
                            lyric_righthand.getParentNode().insertBefore(CR, lyric_righthand_list.item(n));
                            width = symbol3.length();
                            width_r = 0;
                            width_c = symbol3.length();
                            // n-- with numnum 0 makes the same holder be encoded again as the
                            // first of the new line, where the per-holder check can also apply.
                            n--;
                            numnum=0;
                        }
                    }
                }
                // The left-hand pass starts with fresh widths, but parara and number keep the
                // values left by the right-hand pass.
                width=0;
                width_r=0;
                width_c=0;
                width_all=0;
                numnum=0;

                if(parm.lyric_selection == 2 || parm.lyric_selection == 3){
                    for(int n = 0; n < lyric_lefthand_list.getLength(); n++){ //lyric_lefthandを取得
                        numnum++;
                        org.w3c.dom.Node lyric_lefthand = lyric_lefthand_list.item(n);
                        org.w3c.dom.NodeList lyric_list = ((Element)lyric_lefthand).getElementsByTagName("lyric");
                        
                        String symbol = ((Element)lyric_lefthand).getAttribute("_b-code"); //音符を取得
                        width_r = symbol.length();
                        
                        width += symbol.length();
                        int width_l=0;                        

                        for(int i = 0; i < lyric_list.getLength(); i++){ //lyricを取得
                            String mark1 = "06";
                            String mark2 = "60";
                            int sha = 1;
                            String words = "",word="";
                            org.w3c.dom.Node lyric = lyric_list.item(i);
                            org.w3c.dom.NodeList text = ((Element)lyric).getElementsByTagName("text");
                            // Lyrics without text are skipped, and unlike the right-hand pass a
                            // new verse number does not restart the width.
                            if(text.getLength() == 0) continue;  //歌詞がふられた音符のみ処理
                            String text_value = ((Element)text.item(0)).getFirstChild().getNodeValue();
                            
                            int length = text_value.length();
                            if(length == 1){
                                word = String.valueOf(text_value.charAt(0));
                                parara1 = Integer.parseInt(mdc.Multi_para(word));
                                if(parara != parara1){
                                    parara = parara1;
                                    if(parara == 0) words += "44";
                                    if(parara == 1) words += "30";
                                }
                                words += mdc.Multi_Name(word);
                            }else{
                                for(int len = 0 ;len < length; len++){
                                    if(len != (length-1)) word = String.valueOf(text_value.charAt(len+1));
                                    String word1 = String.valueOf(text_value.charAt(len));

                                    if(word.equals("ゃ") || word.equals("ゅ") || word.equals("ょ") || word.equals("ァ") || word.equals("ゥ") || word.equals("ェ") || word.equals("ォ") || word.equals("ィ")){
                                        word = word1 + word;
                                        parara1 = Integer.parseInt(mdc.Multi_para(word1));
                                        if(parara != parara1){
                                            parara = parara1;
                                            if(parara == 0) words += "44";
                                            if(parara == 1) words += "30";
                                        }
                                        words += mdc.Multi_Name(word);
                                        word = ""; len++;
                                        sha = 2;//単語接続
                                    }else{
                                        parara1 = Integer.parseInt(mdc.Multi_para(word1));
                                        if(parara != parara1){
                                            parara = parara1;
                                            if(parara == 0) words += "44";
                                            if(parara == 1) words += "30";
                                        }
                                        words += mdc.Multi_Name(word1);
                                    }
                                }
                            }
                            if(length==1 || sha==2){
                                ((Element)lyric).setAttribute("_b-code", words);//歌詞の点字コードを配置
                            }else{
                                words = mark1 + words + mark2;
                                ((Element)lyric).setAttribute("_b-code", words);//歌詞の点字コードを配置
                            }
                            width += words.length();
                            width_l += words.length();                                
                            width_all = width_r + width_l + width_c;
                            // Same break rule as the right-hand pass, using the first left-hand
                            // holder's code for the indent.
                            if(width_all > parm.page_width*2 && numnum==1){
                                String symbol_l = "";
                                String symbol_l2 = ((Element)lyric_lefthand_list.item(0)).getAttribute("_b-code"); //音符を取得
                                for(int m = 0; m < symbol_l2.length(); m+=2){
                                    symbol_l = symbol_l + "80";
                                }
                                org.w3c.dom.Node CR = xmldoc.createElement("CR1");
                                ((Element)CR).setAttribute("_b-code", "2081" + symbol_l);
                                lyric.getParentNode().insertBefore(CR, lyric_list.item(i));
                                width = symbol_l.length() + words.length();
                                width_r = 0;
                                width_l = words.length();
                                width_c = symbol_l.length();
                                width_all = width_c + width_l;
                            }
                        }
                        // Same holder-level break as the right-hand pass; the holder is then
                        // encoded again as the start of a line.
                        if(width > parm.page_width*2 && numnum > 1){
                            String symbol3 = "";
                            String symbol2 = ((Element)lyric_lefthand_list.item(0)).getAttribute("_b-code"); //音符を取得
                            for(int m = 0; m < symbol2.length()-2; m+=2){
                                symbol3 = symbol3 + "80";
                            }
                            org.w3c.dom.Node CR = xmldoc.createElement("CR1");
                            ((Element)CR).setAttribute("_b-code", "81" + symbol3);
                            lyric_lefthand.getParentNode().insertBefore(CR, lyric_lefthand_list.item(n));
                            width = symbol3.length();
                            width_r = 0;
                            width_c = symbol3.length();
                            n--;
                            numnum=0;
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns true as soon as one of the given hand elements has a lyric descendant; an empty list
     * gives false.
     */
    private boolean hasLyric(org.w3c.dom.NodeList hands){
        org.w3c.dom.NodeList lyrics;
        int num=0;
        for(int i=0;i<hands.getLength();i++){
            lyrics= ((Element)hands.item(i)).getElementsByTagName("lyric");
            num+=lyrics.getLength();
            if(num!=0) return true;
        }
        return false;
    }

    /**
     * Creates empty holder nodes in every measure of part p for verses 1 to k-1, skipping measures
     * where no hand has a lyric. Right-hand holders are made when some righthand of the measure
     * has a lyric; left-hand holders only in measures where no righthand has one. Lyric_Symbol
     * fills them afterwards.
     */
    public void Lyric_Make(org.w3c.dom.Document xmldoc, exec_paramter parm, int k, int p){
    
 
        org.w3c.dom.NodeList part_list = xmldoc.getElementsByTagName("part");  

        org.w3c.dom.Node part = part_list.item(p);
        
        org.w3c.dom.NodeList measure_list= ((Element)part).getElementsByTagName("measure");

        for(int t = 0; t < measure_list.getLength(); t++){
            org.w3c.dom.Node measure = measure_list.item(t);       
            org.w3c.dom.NodeList righthand_list = ((Element)measure).getElementsByTagName("righthand");
            org.w3c.dom.NodeList lefthand_list = ((Element)measure).getElementsByTagName("lefthand");
            // Both flags are taken once per measure, before any holder is inserted.
            boolean r_haslyric = hasLyric(righthand_list);
            boolean l_haslyric = hasLyric(lefthand_list);
            if(!r_haslyric && !l_haslyric) continue;

            // For each verse, one holder is made per non-dummy righthand that has any lyric,
            // whether or not it has that verse's number.
            for(int j = 1; j < k; j++){ //歌詞番号(1～k-1)ごとにループ
                if(r_haslyric){
                    if(parm.lyric_selection == 1 || parm.lyric_selection == 3){
                        for(int n = 0; n < righthand_list.getLength(); n++){
                            int check=0;
                            org.w3c.dom.Node righthand = righthand_list.item(n);
                            if(((Element)righthand).getAttribute("type").equals("dummy"))
                                continue;
                            org.w3c.dom.NodeList lyricsR_list = ((Element)righthand).getElementsByTagName("lyric");

                            if(lyricsR_list.getLength() != 0){

                                org.w3c.dom.Node lyric_righthand = xmldoc.createElement("lyric_righthand");

                                ((Element)lyric_righthand).setAttribute("number",Integer.toString(j));

                                // Holders go just before the first lefthand, or at the end of the
                                // measure when that lefthand is a dummy; the measure must contain
                                // a lefthand for this test.
                                if(((Element)lefthand_list.item(0)).getAttribute("type").equals("dummy")) //２段
                                    measure.appendChild(lyric_righthand);
                                else
                                    measure.insertBefore(lyric_righthand, lefthand_list.item(0));
                            }
                            // After the last righthand a CR with code "81" closes the verse's
                            // block; when the last righthand is a dummy it is skipped before this
                            // test and no CR is added.
                            if(n == (righthand_list.getLength()-1)){
                                org.w3c.dom.Node CR = xmldoc.createElement("CR");
                                ((Element)CR).setAttribute("_b-code", "81");
                                if(((Element)lefthand_list.item(0)).getAttribute("type").equals("dummy")) //２段
                                    measure.appendChild(CR);
                                else
                                    measure.insertBefore(CR, lefthand_list.item(0));
                            }
                        }
                    }
                }else{
                    if(parm.lyric_selection == 2 || parm.lyric_selection == 3){
                        // Left-hand holders and their closing CR are always appended at the end of
                        // the measure, and dummy lefthand nodes are not skipped here.
                        for(int n = 0; n < lefthand_list.getLength(); n++){ 

                            org.w3c.dom.Node lefthand = lefthand_list.item(n);
                            org.w3c.dom.NodeList lyricsL_list = ((Element)lefthand).getElementsByTagName("lyric");
                            if(lyricsL_list.getLength() != 0){

                                org.w3c.dom.Node lyric_lefthand = xmldoc.createElement("lyric_lefthand");

                                ((Element)lyric_lefthand).setAttribute("number",Integer.toString(j));
                                measure.appendChild(lyric_lefthand);
                            }
                            if(n == (lefthand_list.getLength()-1)){
                                org.w3c.dom.Node CR = xmldoc.createElement("CR");
                                ((Element)CR).setAttribute("_b-code", "81");
                                measure.appendChild(CR);
                            }
                        }
                    }
                }
            }
        }
    }
    //-----------------------------------------------------------------
    //  歌詞退避用のノードをmeasure下に作成
    //  
    //  
    //-----------------------------------------------------------------
    public void Lyric_Make_Org(org.w3c.dom.Document xmldoc, exec_paramter parm, int k, int p){
    
 
        // Builds the same holder layout as Lyric_Make for part p, with these differences: a
        // measure is kept if any lyric is anywhere in it, dummy righthand nodes are not skipped,
        // right and left holders are both made when the selection allows, and the right-hand CR is
        // added only when the last righthand itself has lyrics.
        org.w3c.dom.NodeList part_list = xmldoc.getElementsByTagName("part");  

        org.w3c.dom.Node part = part_list.item(p);
        
        org.w3c.dom.NodeList measure_list= ((Element)part).getElementsByTagName("measure");

        for(int t = 0; t < measure_list.getLength(); t++){
            org.w3c.dom.Node measure = measure_list.item(t);       
            org.w3c.dom.NodeList righthand_list = ((Element)measure).getElementsByTagName("righthand");
            org.w3c.dom.NodeList lefthand_list = ((Element)measure).getElementsByTagName("lefthand");
            org.w3c.dom.NodeList lyrics = ((Element)measure).getElementsByTagName("lyric");
            // Measures without any lyric element get no holders.
            if(lyrics.getLength()==0) continue;

            for(int j = 1; j < k; j++){ //歌詞番号(1～k-1)ごとにループ

                if(parm.lyric_selection == 1 || parm.lyric_selection == 3){
                    for(int n = 0; n < righthand_list.getLength(); n++){
                        int check=0;
                        org.w3c.dom.Node righthand = righthand_list.item(n);

                        org.w3c.dom.NodeList lyricsR_list = ((Element)righthand).getElementsByTagName("lyric");

                        if(lyricsR_list.getLength() != 0){

                            org.w3c.dom.Node lyric_righthand = xmldoc.createElement("lyric_righthand");

                            ((Element)lyric_righthand).setAttribute("number",Integer.toString(j));

                            // The same placement rule applies: before the first lefthand, or at
                            // the end when it is a dummy.
                            if(((Element)lefthand_list.item(0)).getAttribute("type").equals("dummy") ) //２段
                                measure.appendChild(lyric_righthand);
                            else
                                measure.insertBefore(lyric_righthand, lefthand_list.item(0));
                            
                            if(n == (righthand_list.getLength()-1)){
                                org.w3c.dom.Node CR = xmldoc.createElement("CR");
                                ((Element)CR).setAttribute("_b-code", "81");
                                if(((Element)lefthand_list.item(0)).getAttribute("type").equals("dummy") ) //２段
                                    measure.appendChild(CR);
                                else
                                    measure.insertBefore(CR, lefthand_list.item(0));
                            }
                        }
                    }
                }

                if(parm.lyric_selection == 2 || parm.lyric_selection == 3){
                    for(int n = 0; n < lefthand_list.getLength(); n++){ 

                        org.w3c.dom.Node lefthand = lefthand_list.item(n);
                        org.w3c.dom.NodeList lyricsL_list = ((Element)lefthand).getElementsByTagName("lyric");
                        if(lyricsL_list.getLength() != 0){

                            org.w3c.dom.Node lyric_lefthand = xmldoc.createElement("lyric_lefthand");

                            ((Element)lyric_lefthand).setAttribute("number",Integer.toString(j));

                            // Left-hand holders are appended after everything already in the
                            // measure, right-hand holders included.
                            measure.appendChild(lyric_lefthand);
                            if(n == (lefthand_list.getLength()-1)){
                                org.w3c.dom.Node CR = xmldoc.createElement("CR");
                                ((Element)CR).setAttribute("_b-code", "81");

                                measure.appendChild(CR);
                            }

                        }
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------
    //  歌詞退避ノードに音符のコードと歌詞をコピー
    //  
    //-----------------------------------------------------------------
    public void Lyric_Symbol(org.w3c.dom.Document xmldoc, exec_paramter parm, int k, int p){
    
        // Fills the holders made by Lyric_Make for part p: for each verse j, the h-th holder
        // numbered j is paired with the h-th righthand of the measure in document order, copies
        // its code and receives clones of that hand's lyrics numbered j.
        org.w3c.dom.NodeList part_list = xmldoc.getElementsByTagName("part");

        org.w3c.dom.Node part = part_list.item(p);

        org.w3c.dom.NodeList measure_list= ((Element)part).getElementsByTagName("measure");

        for(int t = 0; t < measure_list.getLength(); t++){ //measureを取得
            org.w3c.dom.Node measure = measure_list.item(t);        
        
            org.w3c.dom.NodeList righthand_list = ((Element)measure).getElementsByTagName("righthand");
            org.w3c.dom.NodeList lefthand_list = ((Element)measure).getElementsByTagName("lefthand");
            for(int j = 1; j < k; j++){
                int h=0;
                // The holder list is fetched again for every verse, and holders whose number is
                // not j are skipped.
                org.w3c.dom.NodeList lyric_righthand_list = ((Element)measure).getElementsByTagName("lyric_righthand");
                for(int n = 0; n < lyric_righthand_list.getLength() && lyric_righthand_list.getLength() != 0; n++){
                    if( Integer.parseInt(((Element)lyric_righthand_list.item(n)).getAttribute("number")) != j) continue;
                    // h counts only holders of verse j, so the pairing holds as long as the
                    // holders of a verse were made for the hands in the same order.
                    org.w3c.dom.Node righthand = righthand_list.item(h); 
                    org.w3c.dom.Node lyric_righthand = lyric_righthand_list.item(n);

                    String symbol = ((Element)righthand).getAttribute("_b-code");

                    ((Element)lyric_righthand).setAttribute("_b-code",symbol); 
                    // The first holder of a verse gets blank padding: one "80" per pair of the
                    // hand's code, then "80800660" for verse 1 or "0660" for later verses; for
                    // verse 1 the hand also gets "0440" appended. Example: hand code "1122" gives
                    // holder "8080" + "80800660" and hand "11220440"; for verse 2 that hand code
                    // has 8 characters, so the holder gets four "80" pairs + "0660".
                    if(h == 0){ 
              
                        if(j == 1){ 
                            ((Element)righthand).setAttribute("_b-code", symbol + "0440");
                        }
                        //コードをスペースに変換-----------------------------------------------
                        int l = symbol.length(); 
                        symbol = "";
                    
                        for(int m = 0; m < l; m+=2){
                            symbol = symbol + "80";
                        }
                        if(j == 1){ 
                            ((Element)lyric_righthand).setAttribute("_b-code", symbol + "80800660");
                        }else{
                            ((Element)lyric_righthand).setAttribute("_b-code", symbol + "0660");
                        }
                        //-------------------------------------------------------------------------
                    }else{
                        ((Element)lyric_righthand).setAttribute("_b-code", symbol); 
                    
                    }
                    // Only lyrics numbered j are cloned, deeply, so the original lyric stays in
                    // the hand and the holder gets its own copy.
                    org.w3c.dom.NodeList lyric_list = ((Element)righthand).getElementsByTagName("lyric");
                    for(int i = 0; i < lyric_list.getLength(); i++){
                        if( Integer.parseInt(((Element)lyric_list.item(i)).getAttribute("number")) != j) continue;
                        org.w3c.dom.Node lyric = lyric_list.item(i);
                        lyric_righthand.appendChild(lyric.cloneNode(true));
                    }
                    h++;
                }               
            }

            // The left-hand pass pairs holders with lefthand_list in the same way.
            for(int j = 1; j < k; j++){
                int h=0;
                org.w3c.dom.NodeList lyric_lefthand_list = ((Element)measure).getElementsByTagName("lyric_lefthand");
                for(int n = 0; n < lyric_lefthand_list.getLength() && lyric_lefthand_list.getLength() != 0; n++){
                    if( Integer.parseInt(((Element)lyric_lefthand_list.item(n)).getAttribute("number")) != j) continue;
                    // The h-th lefthand of the measure is the partner of the h-th left-hand holder
                    // of this verse.
                    org.w3c.dom.Node lefthand = lefthand_list.item(h); 
                    org.w3c.dom.Node lyric_lefthand = lyric_lefthand_list.item(n);

                    String symbol = ((Element)lefthand).getAttribute("_b-code");

                    ((Element)lyric_lefthand).setAttribute("_b-code",symbol); 
                    if(h == 0){
                      
                        if(j == 1){ 
                            ((Element)lefthand).setAttribute("_b-code", symbol + "0440");
                        }
                        //コードをスペースに変換-----------------------------------------------
                        int l = symbol.length(); 
                        symbol = "";
                    
                        for(int m = 0; m < l; m+=2){
                            symbol = symbol + "80";
                        }
                        if(j == 1){ 
                            ((Element)lyric_lefthand).setAttribute("_b-code", symbol + "80800660");
                        }else{
                            ((Element)lyric_lefthand).setAttribute("_b-code", symbol + "0660");
                        }
                        //-------------------------------------------------------------------------
                    }else{
                        ((Element)lyric_lefthand).setAttribute("_b-code", symbol); 
                    }
                    org.w3c.dom.NodeList lyric_list = ((Element)lefthand).getElementsByTagName("lyric");
                    for(int i = 0; i < lyric_list.getLength(); i++){
                    
                        if( Integer.parseInt(((Element)lyric_list.item(i)).getAttribute("number")) != j) continue;
                        org.w3c.dom.Node lyric = lyric_list.item(i);
                        lyric_lefthand.appendChild(lyric.cloneNode(true));   
                    }    
                    h++;            
                }
            }
        }
    }

    //-----------------------------------------------------------------
    //  <lyric></lyric>のノードインプットコードを取得してそのコード以下の歌詞ノードを<measure>の１段下に移動します。
    //-----------------------------------------------------------------
        
    private void Lyric(org.w3c.dom.Document xmldoc, exec_paramter parm){

        StructureChange sc = new StructureChange();  
  
        org.w3c.dom.NodeList part_list= xmldoc.getElementsByTagName("part");  //partを取得

        // Every CR in the document gets "8080" appended unless its code is exactly "81"; this runs
        // before the holders and their CRs are created, so those new CRs are not touched.
        org.w3c.dom.NodeList CR_list = xmldoc.getElementsByTagName("CR");
        for(int l = 0; l < CR_list.getLength(); l++){
            org.w3c.dom.Node CR = CR_list.item(l);
            String CR_symbol = ((Element)CR).getAttribute("_b-code");
            if(!CR_symbol.equals("81")) //２段譜の時は改行しない
                ((Element)CR).setAttribute("_b-code", CR_symbol + "8080"); 
        }

        for(int p = 0; p < part_list.getLength(); p++){    
            org.w3c.dom.Node part = part_list.item(p);
            org.w3c.dom.NodeList measure_list = ((Element)part).getElementsByTagName("measure");
            // Parts without lyrics get no holders at all.
            org.w3c.dom.NodeList lyrics_list = ((Element)part).getElementsByTagName("lyric");  //lyricリスト取得
            if(lyrics_list.getLength() != 0){ 
                // k ends one above the verse count found by reading lyrics from the start while
                // each number is at least its position: numbers 1,2,1,2 give k 3 (verses 1 and 2),
                // all 1 gives k 2, and k never exceeds 10.
                int k = 1,num=0;
                //歌詞番号の数を調べる
                for(k = 1; k < 10 && k <= lyrics_list.getLength(); k++){
                    num = Integer.parseInt(((Element)lyrics_list.item(k-1)).getAttribute("number"));
                    if(num < k) break;
                }
                // Holders must exist before Lyric_Symbol fills them, and both calls work only on
                // part p.
                Lyric_Make(xmldoc, parm,k, p);//歌詞退避ノードを作成

                Lyric_Symbol(xmldoc, parm,k, p);//歌詞退避ノードに音符のコードと歌詞をコピー
            }
        }
        //物理データの作成________         
        if(parm.Filed_temp != 0){
            sc.OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m12after_lyric2.xml", xmldoc); //内容を保存
        }
        // Lyric_Word then encodes the copied lyrics in every part and inserts line breaks.
        Lyric_Word(xmldoc, parm);  //歌詞が入力された音符に合わせて歌詞を単語単位に

        //物理データの作成________         
        if(parm.Filed_temp != 0){
            sc.OutputFile("C:\\Users\\user1\\My Work\\braille\\BrailleMUSE\\SIDM_dev2_BrailleMUSE_TEST3_20150602-1\\kiroku\\temp_m12after_lyric.xml", xmldoc); //内容を保存
        }   
    }

    /**
     * Converts one MusicXML source to the final braille string: XSLT, DOM parse, parameter
     * adjustment, StructureTransform, lyric and part steps, then XB_Conv. It returns "" when the
     * transformation or the parse fails, and it changes page_width and multipart_selection on
     * para, which the caller still holds afterwards.
     */
    public String MultiChange(StreamSource xml, exec_paramter para){

    Multi_DicHarmony mdc = new Multi_DicHarmony();

    parameter = para;
    //XSLTの変換結果を保持
    java.io.StringWriter out = new java.io.StringWriter();

    String xsltURL = "";
    // The stylesheet is picked in priority order: TypeMelody above 4 wins over
    // MoveDirectionToRight 2, and every other case uses the default xsltURL.
    if(para.TypeMelody > 4){
        xsltURL = exec_paramter.xsltURL_voice110;
    }else if(para.MoveDirectionToRight == 2){
        xsltURL = exec_paramter.xsltURL_no_fp;
    }else{
        xsltURL = exec_paramter.xsltURL;
    }
    StreamSource xslt = new StreamSource(new java.io.File(xsltURL));
      // start is moved forward after each stage for the per-stage timings; tstart stays fixed for
      // the total time printed at the end.
      long start=System.currentTimeMillis();
      long end=0;
      long tstart=System.currentTimeMillis();

    try {
        //Input StreamからTransformer取得
        javax.xml.transform.TransformerFactory factory = javax.xml.transform.TransformerFactory.newInstance();
        javax.xml.transform.Transformer transformer = factory.newTransformer(xslt);

        //外部DTD・外部実体を読まないSAXリーダーで入力を読む
        javax.xml.parsers.SAXParserFactory spf = javax.xml.parsers.SAXParserFactory.newInstance();
        // External general and parameter entities and external DTD loading are switched off, so
        // nothing the input refers to is fetched; a parser that does not recognize one of these
        // features throws a SAXException, which ends the conversion with "".
        spf.setNamespaceAware(true);
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        org.xml.sax.XMLReader reader = spf.newSAXParser().getXMLReader();

        //StringWriterへ出力
        transformer.transform(new javax.xml.transform.sax.SAXSource(reader, javax.xml.transform.sax.SAXSource.sourceToInputSource(xml)), new StreamResult(out));
        out.flush();
    } catch (javax.xml.transform.TransformerException e) {
        // Each failure prints a message and the stack trace and returns an empty string instead of
        // throwing.
        System.out.println("A TransformerException was thrown by Transformer.transform() in main()");
        e.printStackTrace();
        return "";
    } catch (javax.xml.transform.TransformerFactoryConfigurationError e) {
        System.out.println("A TransformerFactoryConfigurationError was thrown by TransformerFactory.newInstance() in main()");
        e.printStackTrace();
        return "";
    } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
        System.out.println("An exception was thrown by SAXParserFactory in main()");
        e.printStackTrace();
        return "";
    }
    
    
    //stringwriterからStringにして次の処理へ連結
      StringBuffer sbuffer = out.getBuffer();
      // The XSLT output is kept as text and parsed again into a DOM for the editing steps.
      String string = sbuffer.toString();
      StringReader sreader = new StringReader(string);
      InputSource isource = new InputSource(sreader);
      
      if(parameter.Filed_temp != 0){
        end=System.currentTimeMillis();
        System.out.println("## after XSLT ## <" +(end - start)+ ">");
        start=end;
      }

    DocumentBuilderFactory factory;
    //InputSourceをparseします。
    try {
        factory = DocumentBuilderFactory.newInstance();
        // The second parse does not validate against a DTD.
        factory.setValidating(false); // DTDなし
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The parsed tree is stored in the xmldoc field and is the tree every later step edits.
        xmldoc = builder.parse(isource);
    } catch(Exception e){
        e.printStackTrace();
        return "";
    }
  
    org.w3c.dom.NodeList part_list= xmldoc.getElementsByTagName("part");  //partを取得
    org.w3c.dom.NodeList staves= xmldoc.getElementsByTagName("staves");  

    boolean staves3=false;
    
    // staves3 turns true as soon as any staves element holds a number above 2.
    for(int i=0;i<staves.getLength();i++){
        String st=staves.item(i).getFirstChild().getNodeValue();
    
        if(Integer.parseInt(st)>2){staves3 =true; break;}
    }

    // A single part with at most two staves gets multipart_selection 2, which skips MultiPart;
    // otherwise, for selections 1 and 3 with partnumber_selection non-zero, page_width drops by 5,
    // or by 6 with AbrrName 1. Example: page_width 32 becomes 27, or 26.
    if(part_list.getLength() == 1 && !staves3){para.multipart_selection=2; }
    else if(para.multipart_selection==1 || para.multipart_selection==3){  
        if(para.partnumber_selection != 0){ //大譜ではなくて
            para.page_width -= 5;
            if(para.AbrrName==1) para.page_width--;
        }
    }
    if(para.lyric_selection == 1){
        org.w3c.dom.NodeList lyric_list= xmldoc.getElementsByTagName("lyric");
        // Right-hand lyrics take 2 more off page_width; all reductions happen before
        // StructureTransform, so every later step reads the reduced width.
        if(lyric_list.getLength()!=0) para.page_width -= 2;
    }
    StructureChange sc = new StructureChange(); 
    //配置換え（XSLT）で編集したXMLドキュメントの構造変換
    //xmldocを大域パラメータ化
    sc.StructureTransform(xmldoc, para); 
    XB_Conv tst  = new XB_Conv();
    String str = new String();

      if(parameter.Filed_temp != 0) start=System.currentTimeMillis();
            
      // Lyric steps run before merging, while parts are still separate; MultiPart_Arrange later
      // moves the holders along with the rest of each measure.
      if(para.lyric_selection!=0) this.Lyric(xmldoc, para);
    
      if(parameter.Filed_temp != 0){
        end=System.currentTimeMillis();
            System.out.print("== ## after Lyric ## <" +(end - start)+ ">");
            start=end;
              long tofreeMemory  = java.lang.Runtime.getRuntime().freeMemory();
              long tototalMemory = java.lang.Runtime.getRuntime().totalMemory();
              
              System.out.println(" *** FreeMemory/TotalMemory = "+ tofreeMemory + "/" + tototalMemory );
          }
      
      System.gc();

     // Skipped when multipart_selection is 2, including the single-part case set above.
     if(para.multipart_selection!=2) this.MultiPart(xmldoc, para);
     if(parameter.Filed_temp != 0){
        end=System.currentTimeMillis();
            System.out.print("== ## after MultiPart ## <" +(end - start)+ ">"+", para.multipart_selection = "+para.multipart_selection);
            start=end;
        long tofreeMemory  = java.lang.Runtime.getRuntime().freeMemory();
        long tototalMemory = java.lang.Runtime.getRuntime().totalMemory();
        System.out.println(" *** FreeMemory/TotalMemory = "+ tofreeMemory + "/" + tototalMemory);
      }


      System.gc();

      tst.SetGetBrailleCodeSymbol();

      // The result of GetBrailleCode on the fully edited tree is the string this method returns.
      str = tst.GetBrailleCode(xmldoc, parameter);

      if(parameter.Filed_temp != 0){
        end=System.currentTimeMillis();
            System.out.print("== ## after GetBrailleCode ## <" +(end - start)+ ">");
            start=end;
        long tofreeMemory  = java.lang.Runtime.getRuntime().freeMemory();
        long tototalMemory = java.lang.Runtime.getRuntime().totalMemory();
        System.out.println(" *** FreeMemory/TotalMemory = "+ tofreeMemory + "/" + tototalMemory);
      }

      System.gc();
      end=System.currentTimeMillis();
      // The total time since tstart is printed on every run, not only when Filed_temp is set.
      System.out.println("解析総時間:　" +(end - tstart)+ "　ミリ秒");
      
      return str;
  }

}
