/*
 * Converts a score DOM built from MusicXML (parts, measures, righthand/lefthand, melody, note and
 * chord elements) into braille text in two stages. SetBrailleCodeSymbol(Document) first reshapes
 * the tree: multi-measure rests, moved attributes, lyrics and barlines, chord ties, and the passes
 * of the helper classes. It then recursively stores a two-digit cell string on each element as
 * "_b-code", plus a line-start variant "_b-code0", merges note strings into their chord, and hands
 * the tree to line reconstruction. GetBrailleCode(Document) later walks the same tree, picks one
 * of the two strings for each node from the node emitted before it, and renders the digit pairs
 * through Bdict, adding page headers in multipart mode. Both walks share mutable fields
 * (third-point flags, hand and melody flags, Nline0, num_line), so annotation must run before
 * rendering and nodes must be visited in document order.
 */
package ElvaVo;

import JaldeLia.Bdict;
import JaldeLia.DbxTools;
import JaldeLia.LineReconstruction;
import JaldeLia.OctalDictionary;
import JaldeLia.OctalNote;
import JaldeLia.OctalSymbol;
import JaldeLia.PageAndLineNumber;
import JaldeLia.TremoloDoubleAndPostArticulationProcess;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import param.exec_paramter;

import sidm.SIDM_Generation;

/**
 * The fields carry state between sibling nodes and between the two recursive walks, so the output
 * for a node depends on what was visited just before it.
 */
class XB_Conv 
{
	private String title = new String();
	/**
	 * beats is stored when a "beats" element is visited and read later by the "beat-type" branch,
	 * so a beats element must come before its beat-type in document order.
	 */
	private int beats;
	private int beattype;
	/**
	 * OctalDictionayクラスのインスタンスの生成
	 */
	OctalDictionary ots = new OctalDictionary();
	
	/**
	 * Bdictクラスのインスタンスの生成
	 */
	private static Bdict bd = new Bdict();
	
	/**
	 * Holds the note node most recently encoded by GetNoteSymbol.
	 */
	Node kaigyoNode=null;
	
	public int TI=0;
	
	/**
	 * Each flag is set after a dynamic, hand or ending mark is emitted.
	 * CheckAndAppendThirdPointBeforeNode reads them to decide whether the next symbol gets a "40"
	 * prefix, and then clears them.
	 */
	boolean last_is_ending_mark=false;
	boolean last_is_dynamic_mark=false;
	boolean last_is_hand_mark=false;

	OctalSymbol cnv = new OctalSymbol();
	/**
	 * Used by the converters whenever a cell pair has first digit 8 or more and second digit 1, so
	 * the output follows the platform's line separator.
	 */
	public static String newLine = System.getProperty("line.separator");

	public void setTI (int ti){ TI=ti;}
	
	/*
	 * 小節番号
	 */
    private String pre_measure_number = "";
    /*
     * 小節番号の箇所のスペース
     */
    private String getPreMeasureSpace(){
    	// Builds one "80" pair for every two characters of the stored number, for example a
    	// six-character number gives "808080". ConvSymbol renders each "80" as a space, so the
    	// blank is as wide as the number.
    	String space="";
    	for(int i=0;i<pre_measure_number.length()/2;i++) space+="80";
    	return space;
    }
    /*
     * 直前に生成した小節番号
     */
    private String getPreMeasureNumber(){
    	return pre_measure_number;
    }
	/*
	 * 小節番号の取得と記号化
	 */
	private String getOctalMeasureNumber(Node node,exec_paramter par){
		// The result is cached in pre_measure_number before the two-column (dan 2) left-hand case
		// replaces it with the same number of "80" pairs. The left-hand column therefore keeps the
		// width of the number without printing it.
		pre_measure_number=getOctalMeasureNumberHand(node,par);
		// 段組処理で左手の場合はスペースに置き換える
		if(node.getNodeName().equals("lefthand")&& (par.dan == 2) ){
			int num=pre_measure_number.length();
			pre_measure_number="";
			for(int i=0;i<num/2;i++) pre_measure_number+="80";
		}
		return pre_measure_number;
	}
	/*
	 *	最初の音符や和音記号の前に出力する小節番号
	 */
	private String getOctalMeasureNumberHand(Node node,exec_paramter par)
	{
		// An "end" node carries no measure number.
		if(node.getNodeName().equals("end")) return "";
		// The hand's parent must be a measure element, because its "number" attribute is what gets
		// encoded.
		Node measure=node.getParentNode();
		int j,k;
		String sn=((Element)measure).getAttribute("number");
		String sn8="";
		// Encodes the number one character at a time: digits go through Num2BrailleSymbol, and
		// anything else, such as the letter in "12a", goes through Alphabet2BrailleSymbol. Only
		// modes 5 and 6 use this string.
		for(j=0;j<sn.length();j++){
			try{
				k=Integer.parseInt(sn.substring(j,j+1));
				sn8+=cnv.Num2BrailleSymbol(k);
			}catch(NumberFormatException nfe){
				sn8+=cnv.Alphabet2BrailleSymbol(sn.charAt(j));
			}
		}
		// Modes 5 and 6 return before the integer parse, so only they accept numbers containing
		// letters.
		if(par.measure_num==5)	return sn8+"80";
		if(par.measure_num==6)	return "47"+sn8+"80";
		// SetMultiRest rewrites "number" as a sequential integer when measure_num is below 5,
		// which lets this parse succeed for modes 0 to 4.
		int num=Integer.parseInt(sn);
	    if(par.measure_num==0) return "";//0:=no display
		if(par.measure_num==1) return cnv.Num2BrailleSymbol(num)+"80";//1:=normal
		// Modes 2 and 4 print the number minus one, so measure number 5 is encoded as 4. Modes 3
		// and 4 also put "47" before the number.
		if(par.measure_num==2) return cnv.Num2BrailleSymbol(num-1)+"80";//2:=decrement 1
	    if(par.measure_num==3) return "47"+cnv.Num2BrailleSymbol(num)+"80";
	    if(par.measure_num==4) return "47"+cnv.Num2BrailleSymbol(num-1)+"80";
	    return "";
	}

	/**
	 * Set by CheckAndAppendThirdPointBeforeNode and read by the caller right after the call, to
	 * mark the node with rule-3rd-point="true". GetBrailleCode uses that mark to strip the "40"
	 * again when the node starts a continued line.
	 */
	private boolean rule_3rd_point=false;
    
	/*
	 * Checks if there is 3rd-point needed or not between dynamics symbols and the next node.
	 */
    private String CheckAndAppendThirdPointBeforeNode(String NextSm){
    	rule_3rd_point=false;
    	// Returns the symbol unchanged, and leaves the flags alone, when none of the three marks
    	// came just before.
    	if( (!last_is_dynamic_mark) && (!last_is_hand_mark) && (!last_is_ending_mark) ) return NextSm;// no need to 3rd point in between;
   		// The flags are consumed here even when the checks below add no prefix, so only the node
   		// right after a mark can receive one.
   		last_is_dynamic_mark=false; last_is_hand_mark=false; last_is_ending_mark=false;// reset
    	// Empty symbols and symbols whose first digit is '0' never take the prefix.
    	if(NextSm.length()==0 || NextSm.charAt(0)=='0')return NextSm;
    	rule_3rd_point=true;
    	// Nline0 gets the same prefix so a note's line-start form stays consistent with its normal
    	// form.
    	Nline0="40"+Nline0;
    	return "40"+NextSm;
    }

	/*
	 * Checks if there is 3rd-point needed or not between last of 'HAND-something' and the next node.
	 */
    private String CheckHandAndAppendThirdPointBeforeNode(String NextSm){
    	// Only a preceding hand mark matters here. The dynamic and ending flags are still cleared
    	// whenever a hand mark is pending.
    	if(!last_is_hand_mark) return NextSm;// no need to 3rd point in between;
   		last_is_dynamic_mark=false; last_is_hand_mark=false; last_is_ending_mark=false;// reset
    	if(NextSm.charAt(0)=='0')return NextSm;
    	return "40"+NextSm;
    }

    /*
    *	音符記号の生成<br>
    *	複数小節休符の記号もこのNodeで行う
    */
    private String Nline0="";
	/**
	 * Builds a note's cell string in a fixed order: slur phrase start, bow, tuplet, forward
	 * marker, ornament, grace or pitch disc, articulations, accidental, octave mark, stem, note,
	 * dots, fingering, then slurs, glissando, tie, tremolo, fermata and phrase end. Nline gets the
	 * octave mark from getToct, which may be none. The field Nline0 gets its own mark from
	 * getToct0 and is the variant used when the note begins a line. The caller reads Nline0 after
	 * the call returns.
	 */
	private String GetNoteSymbol(Node node, OctalNote note, exec_paramter para)
	{
		String Nline="";
		Nline0="";
		// The chord type must be set before changeNote, because changeNote loads this node into
		// the shared OctalNote that every getter below reads.
		note.setChordType(para.ChordType);
		note.changeNote(node);
		Nline=note.getMultiRest();
		// A multi-measure rest returns alone and leaves Nline0 empty, so the caller stores no
		// "_b-code0" for it.
		if(!Nline.equals(""))return Nline;
		
		Nline+=note.getSlurStartPhrase();
		Nline+=note.getTechnicalSymbolBow();//運指符の通弦記号
		// 連符
		int rp=note.getRenpu();
		// Triplets use "60". Other counts from 1 to 9 use "07", a lowered digit and "40". Counts
		// from 10 to 99 use two lowered digits, for example 12 gives digits 1 and 2. Larger or
		// negative counts add nothing.
		if(rp==3){
			Nline+="60";
		}
		else if(rp!=0 && rp<10){
	    	Nline+="07"+cnv.Num2DownBrailleSymbol(rp)+"40";
		}
		else if(rp>9 && rp<100){	
	    	Nline+="07"+cnv.Num2DownBrailleSymbol(rp/10)+cnv.Num2DownBrailleSymbol(rp%10)+"40";
		}
		// forward 内の音符 (fifthPoint が奇数のとき)
		if(para.fifthPoint % 2 == 1 && node.getParentNode().getNodeName().equals("forward")) Nline+="02";
	    //点字譜の音符に前打音，装飾音記
		Nline+=note.getOrnamentSymbol();
		// A grace value of 1 adds the slash-grace symbol, or its "start" form, and nothing at all
		// for type "none". A value of 2 adds the plain grace symbol. Any other value adds the
		// pitch disc instead.
		int gra=note.getGrace();
		if(gra ==1){//Grace-slash
			String type_grace_slash=note.getTypeGraceSlash();
			if(!type_grace_slash.equals("none")){
				if( type_grace_slash.equals("start") ) Nline+=ots.NodeName2BrailleSymbol("grace-slash-start");
				else Nline+=ots.NodeName2BrailleSymbol("grace-slash");
			}
		}
		else if(gra==2)	Nline+=ots.NodeName2BrailleSymbol("grace");
		else Nline+=note.getPitchDisc();
		String[] articula=note.getArt();
		String[] articula_type=note.getArtType();
		// Walks the parallel articulation name and type arrays until the first null entry or
		// max_num_articu. Names without a dictionary entry (a null result) add nothing.
		for(int ar=0 ;articula[ar]!= null && ar<note.max_num_articu ;ar++){
			String o_ref=ots.NodeArticulationName2BrailleSymbol(articula[ar],articula_type[ar]);
			if(o_ref!=null)Nline+=o_ref;
		}
		/* Checks abbreviation style of chord, then choose a symbol */
		if( node.getParentNode().getNodeName().equals("chord") && 
				!(((Element)node).getAttribute("abrr")).equals("") && !(((Element)node).getAttribute("abrr")).equals("1") ){
		    String abbr_type=((Element)node).getAttribute("abrr");
		    if(abbr_type.equals("2")){
				String ac=note.getAcc();
				if(ac!=null)	Nline+=ots.NodeName2BrailleSymbol(ac);
				Nline0=Nline; 
				kaigyoNode = node;
				// An octave value of 0 means no mark, and a stemmed note gets none here. Values
				// below 10 give "0" plus the digit. Larger values repeat the last digit, so 14
				// gives "0404".
				int to = note.getToct();
				if(to!=0 && !note.checkStem()){
					if(to<10)	Nline+="0"+String.valueOf(to);
					else Nline+="0"+String.valueOf(to%10)+"0"+String.valueOf(to%10);
				}
				int to0 = note.getToct0();
				// Nline0 keeps its own octave mark from getToct0 even when Nline has none.
				// Example: to=0, to0=4 leaves Nline without an octave cell and appends "04" to
				// Nline0. Chords copy the start form and rests get no octave cell. The single or
				// doubled choice follows to0.
				if(note.checkChord())		Nline0 = Nline;
				else if(note.checkRest()){}
				else if(to0<10)	Nline0=Nline0+"0"+String.valueOf(to0);
				else Nline0=Nline0+"0"+String.valueOf(to0%10)+"0"+String.valueOf(to0%10);
				// The abbreviated form writes the note cell twice, then the dots and the
				// fingering.
				String c_note = note.getTNote();
				int dot = note.getDot();
				if(dot!=0)	{
					Nline=Nline +c_note+c_note;
					Nline0=Nline0+c_note+c_note;
					for(int ii=0;ii<dot;ii++){ Nline+="40"; Nline0+="40";}
					Nline+=note.getTechnicalSymbolFinger();
					Nline0+=note.getTechnicalSymbolFinger();
				}
				else{
					Nline=Nline +c_note+c_note+note.getTechnicalSymbolFinger();
					Nline0=Nline0+c_note+c_note+note.getTechnicalSymbolFinger();
				}
		    }
		}
		else{	// non-abbreviaton chord
			// Nline0 is copied before the octave mark, so each variant can then add its own mark.
			String ac=note.getAcc();
			if(ac!=null)	Nline+=ots.NodeName2BrailleSymbol(ac);
			Nline0=Nline; 

		    kaigyoNode = node;
			int to = note.getToct();
			if(to!=0 && !note.checkStem()){
				if(to<10)	Nline+="0"+String.valueOf(to);
				else Nline+="0"+String.valueOf(to%10)+"0"+String.valueOf(to%10);
			}
				int to0 = note.getToct0();
				// A chord note copies Nline, octave mark included. A rest keeps no octave mark in
				// Nline0. Other notes add the getToct0 mark, using the same single or doubled
				// digit form as above.
				if(note.checkChord())		Nline0 = Nline;
			else if(note.checkRest()){}
			else if(to0<10)	Nline0=Nline0+"0"+String.valueOf(to0);
			else Nline0=Nline0+"0"+String.valueOf(to0%10)+"0"+String.valueOf(to0%10);
			// A stemmed note gets "07" in both forms and resets the octave state of the shared
			// OctalNoteW. That is the same object as the note argument when called from
			// SetBrailleCodeSymbol.
			if(note.checkStem()){
				Nline=Nline+"07";
				Nline0=Nline0+"07";
				OctalNoteW.octavezero();
			}
			Nline+=note.getTNote();
			Nline0+=note.getTNote();
			int dot = note.getDot();
			if(dot!=0) for(int ii=0;ii<dot;ii++){ Nline+="40"; Nline0+="40";}
			Nline+=note.getTechnicalSymbolFinger();
			Nline0+=note.getTechnicalSymbolFinger();
		}
		
		// From here on the trailing marks go identically into both forms, so the two differ only
		// in prefix and octave mark.
		Nline+=note.getSlurNext();
		Nline0+=note.getSlurNext();
		Nline+=note.getSlurStart();
		Nline0+=note.getSlurStart();
		Nline+=note.getSlurStop();
		Nline0+=note.getSlurStop();
    	/*
    	 *  0110; glissando
    	 */
		if(note.getGlissando()) { Nline+="0110"; Nline0+="0110";}
		// A tie value of 1 appends "0111" and a value of 2 appends "0511". Any other value adds no
		// tie.
		int ti=note.getTie();
		if(ti ==1 ){
	    	Nline+="0111";
	    	Nline0+="0111";
		}
		else if(ti==2){
			Nline+="0511";
			Nline0+="0511";
		}
	    //トレモロ
		Nline+=note.getTremoloSingle();
		Nline0+=note.getTremoloSingle();
		Nline+=note.getFermata()+note.getSlurStopPhrase();
		Nline0+=note.getFermata()+note.getSlurStopPhrase();
		return Nline;
	}
	private String GetNoteSymbol_Org(Node node, OctalNote note, exec_paramter para)
	{
		String Nline="";
		Nline0="";
		note.setChordType(para.ChordType);
		note.changeNote(node);
		Nline=note.getMultiRest();
		if(!Nline.equals(""))return Nline;		
		Nline+=note.getTechnicalSymbolBow();//運指符の通弦記号
		Nline+=note.getSlurStartPhrase();
		// 連符
		int rp=note.getRenpu();
		if(rp==3){
			Nline+="60";
		}
		else if(rp!=0 && rp<10){
	    	Nline+="07"+cnv.Num2DownBrailleSymbol(rp)+"40";
		}
		else if(rp>9 && rp<100){	
	    	Nline+="07"+cnv.Num2DownBrailleSymbol(rp/10)+cnv.Num2DownBrailleSymbol(rp%10)+"40";
		}
		// forward 内の音符 (fifthPoint が奇数のとき)
		if(para.fifthPoint % 2 == 1 && node.getParentNode().getNodeName().equals("forward")) Nline+="02";
	    //点字譜の音符に前打音，装飾音記
		Nline+=note.getOrnamentSymbol();
		int gra=note.getGrace();
		if(gra ==1){//Grace-slash
			String type_grace_slash=note.getTypeGraceSlash();
			if(!type_grace_slash.equals("none")){
				if( type_grace_slash.equals("start") ) Nline+=ots.NodeName2BrailleSymbol("grace-slash-start");
				else Nline+=ots.NodeName2BrailleSymbol("grace-slash");
			}
		}
		else if(gra==2)	Nline+=ots.NodeName2BrailleSymbol("grace");
		Nline+=note.getPitchDisc();
		String[] articula=note.getArt();
		String[] articula_type=note.getArtType();
		for(int ar=0 ;articula[ar]!= null && ar<note.max_num_articu ;ar++){
			String o_ref=ots.NodeArticulationName2BrailleSymbol(articula[ar],articula_type[ar]);
			if(o_ref!=null)Nline+=o_ref;
		}
		String ac=note.getAcc();
		if(ac!=null)	Nline+=ots.NodeName2BrailleSymbol(ac);
		Nline0=Nline; 
		
	    kaigyoNode = node;
			int to = note.getToct();
			if(to!=0 && !note.checkStem()){
				if(to<10)	Nline+="0"+String.valueOf(to);
				else Nline+="0"+String.valueOf(to%10)+"0"+String.valueOf(to%10);
			}
				int to0 = note.getToct0();
				if(note.checkChord())		Nline0 = Nline;
			else if(note.checkRest()){}
			else if(to<10)	Nline0=Nline0+"0"+String.valueOf(to0);      
			else Nline0=Nline0+"0"+String.valueOf(to0%10)+"0"+String.valueOf(to0%10);      
			if(note.checkStem()){
				Nline=Nline+"07";
				Nline0=Nline0+"07";
				OctalNoteW.octavezero();
			}
		Nline+=note.getTNote();
		Nline0+=note.getTNote();
		int dot = note.getDot();
		if(dot!=0) for(int ii=0;ii<dot;ii++){ Nline+="40"; Nline0+="40";}
		Nline+=note.getTechnicalSymbolFinger();
		Nline+=note.getSlurNext();
		Nline0+=note.getSlurNext();
		Nline+=note.getSlurStart();
		Nline0+=note.getSlurStart();
		Nline+=note.getSlurStop();
		Nline0+=note.getSlurStop();
    	/*
    	 *  0110; glissando
    	 */
		if(note.getGlissando()) { Nline+="0110"; Nline0+="0110";}
		int ti=note.getTie();
		if(ti ==1 ){
	    	Nline+="0111";
	    	Nline0+="0111";
		}
		else if(ti==2){
			Nline+="0511";
			Nline0+="0511";
		}
	    //トレモロ
		Nline+=note.getTremoloSingle();
		Nline0+=note.getTremoloSingle();
		Nline+=note.getFermata()+note.getSlurStopPhrase();
		Nline0+=note.getFermata()+note.getSlurStopPhrase();
		return Nline;
	}
	/*
	 * harmony-group の braille 属性と子要素の braille 属性を連結する
	 */
  private String GetHarmony(Node node){
    // Concatenates the group's own "braille" attribute with each child element's attribute. A
    // group "A" with children "B" and "C" yields "ABC". Other node names return an empty string.
    if(!node.getNodeName().equals("harmony-group")) return "";
    String h_buf="";
    h_buf=((Element)node).getAttribute("braille");
	NodeList HarmonyList = node.getChildNodes();
	for(int j=0; j<HarmonyList.getLength();j++){
		Node Harmony =HarmonyList.item(j);
		if(Harmony.getNodeName().equals("#text")) continue;
		String Att=((Element)Harmony).getAttribute("braille");
		if(Att!=null) h_buf+=Att;
	}
	return h_buf;
  }

  /**
   * For each measure of each part, sums the "_b-code" lengths in its first righthand and first
   * lefthand subtrees and stores half of each sum as NumBChar, since each cell is two digits. The
   * measure receives the larger hand total as NumBChar and the larger continuation total as
   * NumBCharC. Each measure is expected to hold both hand elements.
   */
  private void CountCharInHand(Document xmldoc){
  	NodeList parts = xmldoc.getElementsByTagName("part");
  	for(int pp=0;pp<parts.getLength();pp++){
		Element pt = (Element)parts.item(pp);
		NodeList MeasureList = pt.getElementsByTagName("measure");
		for(int j=0;j<MeasureList.getLength();j++){
			Node Measure =MeasureList.item(j);
			DbxTools.PrintNodePosition("",Measure);
	 		NodeList RHandL = ((Element)Measure).getElementsByTagName("righthand");
	  		Node nd= RHandL.item(0);
	  		initCountCharInHand();
	  		CountCharInHand(nd);
	  		((Element)nd).setAttribute("NumBChar",String.valueOf(num_char/2));
	  		int RNum=num_char;
	  		int RNumC=num_char_continue;
	 		NodeList LHandL = ((Element)Measure).getElementsByTagName("lefthand");
	  		nd= LHandL.item(0);
	  		initCountCharInHand();
	  		CountCharInHand(nd);
	  		((Element)nd).setAttribute("NumBChar",String.valueOf(num_char/2));
	  		int LNum=num_char;
	  		int Num=LNum;
	  		int LNumC=num_char_continue;
	  		int NumC=LNumC;
	  		if(Num<RNum) Num=RNum;
	  		if(NumC<RNumC) NumC=RNumC;
	  		((Element)nd.getParentNode()).setAttribute("NumBChar",String.valueOf(Num/2));
	  		((Element)nd.getParentNode()).setAttribute("NumBCharC",String.valueOf(NumC/2));
			// Prints the per-measure totals, in cells, to the console.
			System.out.println("    xxxx LNum="+LNum/2+", RNum="+RNum/2+", LNumC="+LNumC/2+", RNumC="+RNumC/2+", Num="+Num/2+", NumC"+NumC/2+", xxNumDif="+(Num-NumC)/2);
		}
		System.gc();		
	}
  }
  private int num_char=0; // _b-code の文字数
  private int num_char_continue=0; // 継続時 (_b-code0 を含む) の文字数
  private int num_node=0;
  private void initCountCharInHand(){
  	num_char=0;
  	num_node=0;
  	num_char_continue=0;
  }		
  /**
   * Recursively adds each element's "_b-code" length to num_char. The continuation count skips the
   * first coded node, uses "_b-code0" lengths while exactly one coded node has been seen, then
   * uses "_b-code". Example: hand code of 4 digits, a note with 6 digits (8 in _b-code0), then a
   * 6-digit note gives num_char 16 and num_char_continue 14.
   */
  private void CountCharInHand(Node hand){
  	String Name = hand.getNodeName();
  	if(Name.equals("")) return;
  	// Text nodes are skipped before the Element cast.
  	if(Name.equals("#text")) return;
    String at = ((Element)hand).getAttribute("_b-code");
    String atc= ((Element)hand).getAttribute("_b-code0");
    int iat=at.length();
    int iatc=atc.length();
    num_char+=iat;
    if(num_node==1) num_char_continue+=iatc;
    if(num_node>1) num_char_continue+=iat;
    if(iat!=0)num_node++;
   	NodeList childL = hand.getChildNodes();
   	if(childL.getLength()==0) return;
   	for(int i=0;i<childL.getLength();i++){
    	CountCharInHand(childL.item(i));//親nodeの子のうち要素を検索
   	}
  }
	/**
	 * Looks back over at most 10 previous siblings, skipping text nodes. Returns the first element
	 * found, or null if none appears in that range.
	 */
	private Node SearchPrevNode(Node node){
		Node prev=node;
		for(int k=0;k<10;k++){
			prev=prev.getPreviousSibling();
			if(prev==null) return null;
			if(!prev.getNodeName().equals("#text")) return prev;
		}
		return null;
	}
	/**
	 * Reshapes each part before encoding. It moves the first attribute block, repositions the
	 * first metronome, lifts qualifying lyrics into the attribute block, relocates buwake and
	 * barline elements, expands sym-repeat, moves harmony groups into a hand, and sets
	 * restart="true" on measures that must begin a new line. It relies on num_seq, which
	 * SetMultiRest writes, so SetMultiRest has to run first.
	 */
	private void ArrangeStructureForBraille(Document xmldoc,exec_paramter parameter){
		long end = System.currentTimeMillis();
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for(int i0=0;i0<PartsList.getLength();i0++){
			Node part =PartsList.item(i0);
		   	NodeList AttributeList=((Element)part).getElementsByTagName("attribute");
		   	Node att_1=AttributeList.item(0);
		   	Node att_2=null;	// 左手用の複製
		   	Node me_1=att_1.getParentNode();
			 // Only an attribute block inside the num_seq "1" measure is moved. In multipart
			 // selections other than 0 and 2 it is copied to the front of each non-dummy hand;
			 // otherwise it is placed before the measure at part level.
			 if( ((Element)me_1).getAttribute("num_seq").equals("1")){	//only first measure
				me_1.removeChild(att_1);
				if(parameter.multipart_selection!=0&&parameter.multipart_selection != 2){
				  att_2=att_1.cloneNode(true);
				  Node hand=((Element)me_1).getElementsByTagName("righthand").item(0);
				  if( ! ((Element)hand).getAttribute("type").equals("dummy") )	hand.insertBefore(att_1, hand.getFirstChild());
				  
				  hand=((Element)me_1).getElementsByTagName("lefthand").item(0);
				  if( !((Element)hand).getAttribute("type").equals("dummy") ) hand.insertBefore(att_2, hand.getFirstChild());
				 }
				 else me_1.getParentNode().insertBefore(att_1, me_1);
			 }
		   	// Climbs up to 10 ancestors to find the metronome's measure. In the first measure the
		   	// metronome is moved in front of the first "key" of the attribute block, or the first
		   	// "time" if there is no key. If neither exists it stays where it was.
		   	NodeList MetroList=((Element)part).getElementsByTagName("metronome");
		   	if(MetroList.getLength()!=0){
			 Node metro_1=MetroList.item(0);
			 Node mesu=metro_1;
		   	 for(int i=0;i<10;i++){
		   	 	mesu=mesu.getParentNode();
		   	 	if(mesu.getNodeName().equals("measure"))break;
	   	 	 }
			 LineReconstruction LR=new LineReconstruction();
			 if( ((Element)mesu).getAttribute("num_seq").equals("1")){//only first measure
			   Node time=LR.GetFirstNodeByName(att_1,"key");
			   if(time==null) time=LR.GetFirstNodeByName(att_1,"time");
			   if(time!=null){
				metro_1.getParentNode().removeChild(metro_1);
				time.getParentNode().insertBefore(metro_1, time);
			   }
		  	  }
		   	}	
//========================= 以下word sectionの対応
		  	NodeList measures=((Element)part).getElementsByTagName("measure");
		   	// Lyric handling runs only for multipart selections 0 and 2, where the attribute block
		   	// now sits before the first measure.
		   	if(measures.getLength()!=0 && (parameter.multipart_selection==0||parameter.multipart_selection ==2)){
			  Node measure_1st=measures.item(0);//word歌詞はattributeの中に格納
			  NodeList word_fulls=((Element)measure_1st).getElementsByTagName("word-full");
			  if( word_fulls.getLength()!=0){
				Node cur_node=att_1.getFirstChild();
				Node word;
		    	// wd is the first character of the first word-full's text, and wd equals wdu when
		    	// that character has no lower-case change, such as a capital or a digit. That one
		    	// test is applied to every word.
		    	String wd=word_fulls.item(0).getFirstChild().getNodeValue().substring(0,1);// word[0]
		    	String wdu=wd.toUpperCase();//word_upper[0]
		    	for(int m=0;m<word_fulls.getLength();m++){
		   	 	  word=word_fulls.item(m);
			      SlurProcess sl=new SlurProcess();
			      String hand = sl.getHandName(word);
				  // A positive default-y marks the word as above the staff. A missing or
				  // non-numeric value leaves it false.
				  String y=((Element)word).getAttribute("default-y");
				  boolean up=false;
					try{
						int u=Integer.parseInt(y);
						if(u>0) up=true;
					}
					catch(NumberFormatException nfex){
					}
		   	 	  // Because && binds tighter than ||, an italic word qualifies on its own, while
		   	 	  // the other words need start 0, the capital test, the right hand and a position
		   	 	  // above the staff.
		   	 	  if(((Element)word).getAttribute("_d-start").equals("0") && wd.equals(wdu) && hand.equals("righthand") && up 
		   	 	  		|| ((Element)word).getAttribute("font-style").equals("italic") 	){
		   	 	  	String pos = ((Element)word).getAttribute("pos");
		   	 	  	if(!pos.equals("in")){
			   	 	  String e66=((Element)word).getAttribute("e66");
			   	 	  // Pairs neighbouring moved words for the "66" brackets: a word without e66
			   	 	  // marks the next word s66="first", and a word without s66 marks the previous
			   	 	  // one e66="last", unless those are already set.
			   	 	  if(e66.equals("")&&m<word_fulls.getLength()-1){
			   	 	   int m1=m+1;
			   	 	   Node word1 = word_fulls.item(m1);
			   	 	   String s66_1=((Element)word1).getAttribute("s66");
			   	 	   if(s66_1.equals("")) ((Element)word1).setAttribute("s66", "first");
			   	 	  }
			   	 	  String s66=((Element)word).getAttribute("s66");
			   	 	  if(s66.equals("")&&m>0){
			   	 	   int m1=m-1;
			   	 	   Node word1 = word_fulls.item(m1);
			   	 	   String e66_1=((Element)word1).getAttribute("e66");
			   	 	   if(e66_1.equals("")) ((Element)word1).setAttribute("e66", "last");
			   	 	  }
			   	 	  // Moved words go in before the block's original first child, which keeps
			   	 	  // their document order. The word list is live and the block is outside
			   	 	  // measure_1st, so the moved word leaves the list and m-- revisits the word
			   	 	  // that shifted into its index.
			   	 	  word.getParentNode().removeChild(word);
			   	      att_1.insertBefore(word, cur_node);
			   	 	  m--;
		   	 	 	}
	   	 		  }
				} 
			  }
		   	}//end word
//============================
			LineReconstruction LR=new LineReconstruction();
				
			// Each buwake gets the measure's duration as start and end and is appended into the
			// nearest earlier element sibling. It stays inside the measure, so the live list keeps
			// its length. If no such sibling is found, break skips the measure's remaining
			// buwakes.
			NodeList MeasureList = ((Element)part).getElementsByTagName("measure");
			for(int j=0;j<MeasureList.getLength();j++){
				Node measure=MeasureList.item(j);
				NodeList buwakes=((Element)measure).getElementsByTagName("buwake");
				for(int i=0;i<buwakes.getLength();i++){
					Node buwake =buwakes.item(i);
					String dur =((Element)LR.GetFirstNodeByName(measure,"measure_duration")).getAttribute("_dur");
					((Element)buwake).setAttribute("_d-start", dur);
					((Element)buwake).setAttribute("_d-end", dur);
					Node pre_melody = SearchPrevNode(buwake);
					if(pre_melody == null){
						break;//10個以内に前のNodeなし
					}
					buwake.getParentNode().removeChild(buwake);
					pre_melody.appendChild(buwake);
				}
			}
			// Barlines with type "none" are deleted, and i-- compensates for the live list
			// shrinking. Only barlines sitting directly in a melody are then moved.
			for(int j=0;j<MeasureList.getLength();j++){
				Node measure=MeasureList.item(j);
				NodeList barlines=((Element)measure).getElementsByTagName("barline");
				int e=0;
				if(barlines.getLength()!=0){
					for(int i=0;i<barlines.getLength()-e;i++){
						Node barline=barlines.item(i);
						//barline type="none"は削除
						if(((Element)barline).getAttribute("type").equals("none")  ){
							barline.getParentNode().removeChild(barline);
							i--;
							continue;
						}
						Node melody=barline.getParentNode();
						if(melody.getNodeName().equals("melody")){
							Node hand=melody.getParentNode();
							NodeList measure_duration_list=((Element)measure).getElementsByTagName("measure_duration");
							Node measure_duration=measure_duration_list.item(0);
							String dur=((Element)measure_duration).getAttribute("_dur");
							String DStart=((Element)barline).getAttribute("_d-start");
							// A barline at the start of the measure goes to the front of its hand,
							// or right after the hand's first attribute element, and the measure
							// is marked to start a new line.
							if(DStart.equals("0")){
		                	 	NodeList att_list= ((Element)hand).getElementsByTagName("attribute");
		                	 	if(att_list.getLength()==0){
			                	 	melody.removeChild(barline);
			                	 	hand .insertBefore(barline, hand.getFirstChild());
		                	 	}
		                	 	else{
			                	 	melody.removeChild(barline);
			                	 	hand .insertBefore(barline, att_list.item(0).getNextSibling());
		                	 	}
								((Element)measure).setAttribute("restart","true");
							}
							else if(DStart.equals(dur)){
								// 小節終わり部にbarlineがある　それ以後に改行
			  				  if(j<MeasureList.getLength()-1){
								Node next_measure = MeasureList.item(j+1);
								((Element)next_measure).setAttribute("restart","true");
							  }
			                  melody.removeChild(barline);
			                  hand.appendChild(barline);
			                  i--;
							}
						}
					}//for

					NodeList sym_repeats=((Element)measure).getElementsByTagName("sym-repeat");
					// s++ followed by s-- keeps s at 0. Each pass replaces the first remaining
					// sym-repeat with an empty element named by its sym-type, appended at the
					// parent's end, until the live list is empty.
					for(int s=0;s<sym_repeats.getLength();s++,s--){
						Node sym_repeat = sym_repeats.item(s);
						String sym_name = ((Element)sym_repeat).getAttribute("sym-type");
						Node sym =xmldoc.createElement(sym_name);
						sym_repeat.getParentNode().appendChild(sym);
						sym_repeat.getParentNode().removeChild(sym_repeat);
					}
					
				}
			}
		       /*--Harmony--*/
			NodeList harmonies=((Element)part).getElementsByTagName("harmony-group");
			for(int i=0; i<harmonies.getLength();i++){
				Node harmony = harmonies.item(i);
				Node measure = harmony.getParentNode();
				NodeList lefts = ((Element)measure).getElementsByTagName("lefthand");
				Node hand=lefts.item(0);
				if(((Element)hand).getAttribute("type").equals("dummy")){
					NodeList rights = ((Element)measure).getElementsByTagName("righthand");
					hand=rights.item(0);
				}
				NodeList barlines=((Element)hand).getElementsByTagName("barline");
				boolean hm_sw=true;
				int num_bar =barlines.getLength();
				if (num_bar!=0){
					Node bar=barlines.item(num_bar-1);	
					String dur =((Element)LR.GetFirstNodeByName(hand.getParentNode(),"measure_duration")).getAttribute("_dur");
					if(((Element)bar).getAttribute("_d-start").equals(dur))hm_sw=false;	
				}
				measure.removeChild(harmony);
				if(hm_sw==true)hand.appendChild(harmony);	
				else{
					Node barline = barlines.item(barlines.getLength()-1);
					barline.getParentNode().insertBefore(harmony,barline);
				}
			}
			
			// The first measure always starts a line, as does any measure whose attribute blocks
			// contain a key or a time.
			if(measures.getLength()!=0)	((Element)measures.item(0)).setAttribute("restart","true");
			// key または time を含む小節で改行
			for(int i=0;i<measures.getLength();i++){
				Node measure=measures.item(i);
			    NodeList attributes_measure=((Element)measure).getElementsByTagName("attribute");
			    if(attributes_measure.getLength()!=0){
			    	int time_key=0;
			    	for(int j=0;j<attributes_measure.getLength();j++){
				      Node att = attributes_measure.item(j);
					  NodeList keys=((Element)att).getElementsByTagName("key");
					  NodeList times=((Element)att).getElementsByTagName("time");
			    	 time_key+=keys.getLength()+times.getLength();
			    	}
			    	if(time_key!=0)
			    	 ((Element)measure).setAttribute("restart", "true");
	    		}

			}
	
		}//partfor
	}	
	
	/**
	 * Same passes as ArrangeStructureForBraille, with these differences: the metronome always goes
	 * before the first key with no check that one exists, lyrics are chosen without the default-y,
	 * pos and s66/e66 handling, barlines are handled in the buwake loop without the melody-parent
	 * check or the re-read after an end move, and sym-repeat is not expanded.
	 */
	private void ArrangeStructureForBraille_Org(Document xmldoc,exec_paramter parameter){
		long end = System.currentTimeMillis();
		NodeList PartsList = xmldoc.getElementsByTagName("part");
		for(int i0=0;i0<PartsList.getLength();i0++){
			Node part =PartsList.item(i0);
		   	NodeList AttributeList=((Element)part).getElementsByTagName("attribute");
		   	Node att_1=AttributeList.item(0);
		   	Node att_2=null;	// 左手用の複製
		   	Node me_1=att_1.getParentNode();
			 if( ((Element)me_1).getAttribute("num_seq").equals("1")){	//only first measure
				me_1.removeChild(att_1);
				if(parameter.multipart_selection!=0&&parameter.multipart_selection != 2){
				  att_2=att_1.cloneNode(true);
				  Node hand=((Element)me_1).getElementsByTagName("righthand").item(0);
				  if( ! ((Element)hand).getAttribute("type").equals("dummy") )	hand.insertBefore(att_1, hand.getFirstChild());
				  
				  hand=((Element)me_1).getElementsByTagName("lefthand").item(0);
				  if( !((Element)hand).getAttribute("type").equals("dummy") ) hand.insertBefore(att_2, hand.getFirstChild());
				 }
				 else me_1.getParentNode().insertBefore(att_1, me_1);
			 }
		   	NodeList MetroList=((Element)part).getElementsByTagName("metronome");
		   	if(MetroList.getLength()!=0){
			 Node metro_1=MetroList.item(0);
			 Node mesu=metro_1;
		   	 for(int i=0;i<10;i++){
		   	 	mesu=mesu.getParentNode();
		   	 	if(mesu.getNodeName().equals("measure"))break;
	   	 	 }
			 LineReconstruction LR=new LineReconstruction();
			 if( ((Element)mesu).getAttribute("num_seq").equals("1")){//only first measure
			   metro_1.getParentNode().removeChild(metro_1);
			   Node time=LR.GetFirstNodeByName(att_1,"key");
			   time.getParentNode().insertBefore(metro_1, time);
		  	  }
		   	}	
//========================= 以下word sectionの対応
		  	NodeList measures=((Element)part).getElementsByTagName("measure");
		   	if(measures.getLength()!=0 && (parameter.multipart_selection==0||parameter.multipart_selection ==2)){
			  Node measure_1st=measures.item(0);//word歌詞はattributeの中に格納
			  NodeList word_fulls=((Element)measure_1st).getElementsByTagName("word-full");
			  if( word_fulls.getLength()!=0){
				Node cur_node=att_1.getFirstChild();
				Node word;
		    	String wd=word_fulls.item(0).getFirstChild().getNodeValue().substring(0,1);// word[0]
		    	String wdu=wd.toUpperCase();//word_upper[0]
		    	for(int m=0;m<word_fulls.getLength();m++){
		   	 	  word=word_fulls.item(m);
			      SlurProcess sl=new SlurProcess();
			      String hand = sl.getHandName(word);
		   	 	  if(((Element)word).getAttribute("_d-start").equals("0") && wd.equals(wdu) && hand.equals("righthand") || ((Element)word).getAttribute("font-style").equals("italic") 	){
			   	 	  word.getParentNode().removeChild(word);
			   	      att_1.insertBefore(word, cur_node);
			   	 	  m--;
		   	 	 	}
				} 
			  }
		   	}//end word
//============================
			LineReconstruction LR=new LineReconstruction();
				
			NodeList MeasureList = ((Element)part).getElementsByTagName("measure");
			for(int j=0;j<MeasureList.getLength();j++){
				Node measure=MeasureList.item(j);
				NodeList buwakes=((Element)measure).getElementsByTagName("buwake");
				for(int i=0;i<buwakes.getLength();i++){
					Node buwake =buwakes.item(i);
					String dur =((Element)LR.GetFirstNodeByName(measure,"measure_duration")).getAttribute("_dur");
					((Element)buwake).setAttribute("_d-start", dur);
					((Element)buwake).setAttribute("_d-end", dur);
					Node pre_melody = SearchPrevNode(buwake);
					if(pre_melody == null){
						break;//10個以内に前のNodeなし
					}
					buwake.getParentNode().removeChild(buwake);
					pre_melody.appendChild(buwake);
				}
				NodeList barlines=((Element)measure).getElementsByTagName("barline");
				for(int i=0;i<barlines.getLength();i++){
					Node barline=barlines.item(i);
					//barline type="none"は削除
					if(((Element)barline).getAttribute("type").equals("none")  ){
						barline.getParentNode().removeChild(barline);
						i--;
						continue;
					}
					Node melody=barline.getParentNode();
					Node hand=melody.getParentNode();
					NodeList measure_duration_list=((Element)measure).getElementsByTagName("measure_duration");
					Node measure_duration=measure_duration_list.item(0);
					String dur=((Element)measure_duration).getAttribute("_dur");
					String DStart=((Element)barline).getAttribute("_d-start");
					if(DStart.equals("0")){
                	 	NodeList att_list= ((Element)hand).getElementsByTagName("attribute");
                	 	if(att_list.getLength()==0){
	                	 	melody.removeChild(barline);
	                	 	hand .insertBefore(barline, hand.getFirstChild());
                	 	}
                	 	else{
	                	 	melody.removeChild(barline);
	                	 	hand .insertBefore(barline, att_list.item(0).getNextSibling());
                	 	}
						((Element)measure).setAttribute("restart","true");
					}
					else if(DStart.equals(dur)){
						// 小節終わり部にbarlineがある　それ以後に改行
		  				  if(j<MeasureList.getLength()-1){
						Node next_measure = MeasureList.item(j+1);
						((Element)next_measure).setAttribute("restart","true");
					  }
	                  melody.removeChild(barline);
	                  hand.appendChild(barline);
					}
				}//for
			}
		       /*--Harmony--*/
			NodeList harmonies=((Element)part).getElementsByTagName("harmony-group");
			for(int i=0; i<harmonies.getLength();i++){
				Node harmony = harmonies.item(i);
				Node measure = harmony.getParentNode();
				NodeList lefts = ((Element)measure).getElementsByTagName("lefthand");
				Node hand=lefts.item(0);
				if(((Element)hand).getAttribute("type").equals("dummy")){
					NodeList rights = ((Element)measure).getElementsByTagName("righthand");
					hand=rights.item(0);
				}
				NodeList barlines=((Element)hand).getElementsByTagName("barline");
				boolean hm_sw=true;
				int num_bar =barlines.getLength();
				if (num_bar!=0){
					Node bar=barlines.item(num_bar-1);	
					String dur =((Element)LR.GetFirstNodeByName(hand.getParentNode(),"measure_duration")).getAttribute("_dur");
					if(((Element)bar).getAttribute("_d-start").equals(dur))hm_sw=false;	
				}
				measure.removeChild(harmony);
				if(hm_sw==true)hand.appendChild(harmony);	
				else{
					Node barline = barlines.item(barlines.getLength()-1);
					barline.getParentNode().insertBefore(harmony,barline);
				}
			}
			
			if(measures.getLength()!=0)	((Element)measures.item(0)).setAttribute("restart","true");
			// key または time を含む小節で改行
			for(int i=0;i<measures.getLength();i++){
				Node measure=measures.item(i);
			    NodeList attributes_measure=((Element)measure).getElementsByTagName("attribute");
			    if(attributes_measure.getLength()!=0){
			    	int time_key=0;
			    	for(int j=0;j<attributes_measure.getLength();j++){
				      Node att = attributes_measure.item(j);
					  NodeList keys=((Element)att).getElementsByTagName("key");
					  NodeList times=((Element)att).getElementsByTagName("time");
			    	 time_key+=keys.getLength()+times.getLength();
			    	}
			    	if(time_key!=0)
			    	 ((Element)measure).setAttribute("restart", "true");
	    		}

			}

		}//partfor
	}	
	
	/*
	 chordのtieをまとめる.
	 chord内の全noteにtieがある場合、それらを消して最後のnoteに
	 <tie type='chord'> を付加する.
	*/
	public void SetTieInChord(Document xmldoc, exec_paramter parameter ){
	  	// For each chord holding two or more ties, if the tie count equals the note count, every
	  	// tie is removed and one tie with type="chord" is appended to the last note. Three tied
	  	// notes thus become a single chord tie. A note carrying two ties (stop and start) counts
	  	// twice, which changes the equality test.
	  	NodeList chords = xmldoc.getElementsByTagName("chord");
	  	NodeList ties;
	  	NodeList notes;
	  	for(int i=0;i< chords.getLength();i++){
		  	Node chord = chords.item(i);
			ties = ((Element)chord).getElementsByTagName("tie");
		    if(ties.getLength() >= 2){
		    	notes = ((Element)chord).getElementsByTagName("note");
		    	if(ties.getLength()==notes.getLength()){
		    		// j++ followed by j-- always removes item 0, which works because the live list
		    		// shrinks after each removal.
		    		for(int j=0;j<ties.getLength();j++,j--){
			    		Node tie=ties.item(j);
			    		tie.getParentNode().removeChild(tie);
			    	}
			    	Node tie=xmldoc.createElement("tie");
			    	((Element)tie).setAttribute("type","chord");
			    	if(notes.getLength()>=2){
			    		Node note=notes.item(notes.getLength()-1);
			    		note.appendChild(tie);
			    	}
		    	}
			}	
	  	}
	}	
	//======================================
	private	int num_line=0;
	private String line =new String();
	/**
	 * post_node and P_Node record the name and the node of the last element that had a "_b-code"
	 * attribute. GetBrailleCode chooses each node's form from them.
	 */
	private String post_node = new String();
	private Node P_Node = null;

	private int page_length=22;
	private exec_paramter para;
	/**
	 * muscxml file から点字譜面の生成<br>
	 * @param xmldoc	XMLファイルのデータ
	 * @param parameter 実行時のパラメタ
	 * @return 点字譜面
	 */
	public String GetBrailleCode(Document xmldoc,exec_paramter parameter){
        // Resets the line count and the output, and turns on multipart rendering for selections 1
        // and 3 unless print_header is -1.
        num_line=0;
        page_length=parameter.page_length;
        para = parameter;
 		if((parameter.multipart_selection==1|| parameter.multipart_selection==3)&&parameter.print_header!= -1)multipart=true;
 		else multipart=false;
		long end = System.currentTimeMillis();
	    bd.setPageLength(String.valueOf(parameter.page_length));
	    line=""; 
	    
	    post_node="";
		Node firstnode=xmldoc.getDocumentElement();

		GetBrailleCode(firstnode,parameter);
		if(parameter.multipart_selection == 1|| parameter.multipart_selection == 3){
			// For selections 1 and 3 the page count comes from the lines written. With 50 lines
			// and page_length 22 it is 50/22+2 = 4, and the header is given page 3.
			parameter.num_page = num_line/parameter.page_length+2;
		}
		bd.setPage(parameter.num_page-1);
		end = System.currentTimeMillis();
	    return bd.getHeader()+line;
	}
	
	private boolean lasthand_is_right=false;
	private boolean cur_hand_is_right=false;

	private boolean lasthand_is_multi=true;
	private boolean cur_hand_is_multi=false;

	private	boolean last_is_CR=false;
	
	/**
	 * muscxml file から点字譜面の生成<br>
	 * @param node	書き換える対象のNode
	 * @param parameter 実行時のパラメタ
	 */
	public void GetBrailleCode(Node node,exec_paramter parameter){
        // Renders the tree depth first into the field line. Each element's cell string is chosen
        // from the kind of node emitted before it: after a CR or a hand it may use the "_b-code0"
        // line-start form, drop a leading cell or a "40" prefix, or add one. Note elements end the
        // descent, and hands or melodies with a "repeat" attribute are written whole without their
        // children.
        String nodename=node.getNodeName();
        if(nodename.equals("#text")) return;
		// When octave marks are on, each hand records the previous hand's side and whether the
		// previous hand had several melodies. A change of side counts as multi too.
		if(parameter.octave_mark > 0){
			/* set flags for octavemark */
			if( nodename.equals("righthand") ) {
				lasthand_is_right=cur_hand_is_right;
				cur_hand_is_right=true;
			}
			if( nodename.equals("lefthand") ) {
				lasthand_is_right=cur_hand_is_right;
				cur_hand_is_right=false;
			}
			if(nodename.equals("righthand") || nodename.equals("lefthand") ) {
				last_is_CR=false;
				lasthand_is_multi=cur_hand_is_multi;
				NodeList melodies = ((Element)node).getElementsByTagName("melody");
				if(melodies.getLength() > 1)	cur_hand_is_multi=true;
				else cur_hand_is_multi=false;
				if((lasthand_is_right && !cur_hand_is_right)|| (!lasthand_is_right && cur_hand_is_right)) lasthand_is_multi=true;
				// In mode 2, a hand right after a CR that is not the first hand of its name in the
				// parent, or that follows a CR marked continue="true", sets last_is_CR unless it
				// has a "multi" attribute. The next node is then rendered in its "_b-code0" form.
				if(parameter.octave_mark == 2 && post_node.equals("CR")) {
					NodeList hands = ((Element)node.getParentNode()).getElementsByTagName(node.getNodeName());
					if(!node.isSameNode(hands.item(0)) || ((Element)P_Node).getAttribute("continue").equals("true") ){//改行時
						lasthand_is_multi=true;
						if( ! ((Element)node).hasAttribute("multi")) last_is_CR=true;
					}
				}
			}
		} /* set flags for octavemark */
		String symbol="";
		String symbol0="";
		try{
	    	symbol=((Element)node).getAttribute("_b-code");
	    	symbol0=((Element)node).getAttribute("_b-code0");
		}catch(ClassCastException ccex){}
		
		// A CR whose code starts with "02" first trims one or two trailing spaces from the output.
		if(nodename.equals("CR") && symbol.length()>2 && symbol.substring(0, 2).equals("02") && line.length()>1 && line.substring(line.length()-1).equals(" ")){
			if( line.substring(line.length()-2).equals("  ") ) line=line.substring(0,line.length()-2);
			else line=line.substring(0,line.length()-1);
		}
		// After a CR, a hand whose code is just "80" but which also has a line-start form writes
		// that form instead. Its stored "_b-code" is cleared in the document.
		if( post_node.equals("CR") && ((Element)node).hasAttribute("_b-code0") && (nodename.equals("lefthand") || nodename.equals("righthand") ) && ((Element)node).getAttribute("_b-code").equals("80") ){
			((Element)node).setAttribute("_b-code","");
			line+=ConvSymbolForMultiPart(symbol0,node);
		}
		/*オクターブ記号と行頭小節番号処理 */
        else if((nodename.equals("lefthand")||nodename.equals("righthand")||nodename.equals("melody"))&&!(((Element)node).getAttribute("repeat")).equals(""))
        {
        	line+=ConvSymbolForMultiPart(((Element)node).getAttribute("_b-code"),node);
        	post_node= nodename; 
			P_Node=node;
			last_is_CR=false;
			return;
        }	
        else if( (post_node.equals("righthand")||post_node.equals("lefthand")) && ((Element)P_Node).getAttribute("_b-code").equals("") && ((Element)node).getAttribute("first_node").equals("metronome") ){
        	String Sym_80 = ((Element)node).getAttribute("_b-code");
        	if(Sym_80.length()>2){
        		Sym_80 = Sym_80.substring(2,Sym_80.length());
		 		line+=ConvSymbolForMultiPart(Sym_80,node);
        	}
		}
        else if( post_node.equals("CR")&& ((Element)node).getAttribute("first_node").equals("metronome") ){
        	String Sym_80 = ((Element)node).getAttribute("_b-code");
        	Sym_80 = Sym_80.substring(2,Sym_80.length());
		 	line+=ConvSymbolForMultiPart(Sym_80,node);
		}
        else if( post_node.equals("attribute")&& (((Element)node).getAttribute("word-first").equals("true")||node.getNodeName().equals("metronome"))){
        	String sys=((Element)node).getAttribute("_b-code");
        	line+=ConvSymbolForMultiPart(sys,node);
		}
        else if( post_node.equals("attribute")&& ((Element)node).getAttribute("first_node").equals("metronome") ){
        	String Sym_80 = ((Element)node).getAttribute("_b-code");
        	if(Sym_80.length()>1){
        		Sym_80 = Sym_80.substring(2,Sym_80.length());
		 		line+=ConvSymbolForMultiPart(Sym_80,node);
        	}else{
        		int leng_line=line.length();
				if( leng_line>2 && line.substring(leng_line-2,leng_line).equals("80")) line=line.substring(0,leng_line-2);
        	}
		}
        else if( (post_node.equals("lefthand")||post_node.equals("righthand")) && node.getNodeName().equals("attribute") ){
        	String hand=((Element)P_Node).getAttribute("_b-code");
        	String hd="";
        	if(hand.length()> 2) hd=hand.substring(hand.length()-2);
        	String Sym3=((Element)node).getAttribute("_b-code");
        	if(hd.equals("43") && Sym3.length()>2 && !Sym3.substring(0,2).equals("40"))Sym3="40"+Sym3;
		 	line+=ConvSymbolForMultiPart(Sym3,node);
		}
        else if( (post_node.equals("lefthand")||post_node.equals("righthand")) && ((Element)P_Node).getAttribute("_b-code").equals("") && !nodename.equals("CR") ){
		 	if(parameter.octave_mark < 2) line+=ConvSymbolForMultiPart(symbol,node);
		 	else if(last_is_CR) {
		 		line+=ConvSymbolForMultiPart(symbol0,node);
		 	}
		 	else line+=ConvSymbolForMultiPart(symbol,node);
		}
        else if( post_node.equals("CR") && ((Element)P_Node).getAttribute("continue").equals("true") ){
		 	if(parameter.octave_mark < 2) {
	        	//symbolに3rd-pointがつくコードなら
		 		if(((Element)node).getAttribute("rule-3rd-point").equals("true") && symbol.length()>1 && (symbol.substring(0,2).equals("40")) )	line+=ConvSymbolForMultiPart(symbol.substring(2),node);
		 		else line+=ConvSymbolForMultiPart(symbol,node);
		 	}
		 	else{
	        	//symbol0に3rd-pointがつくコードなら
		 		if(((Element)node).getAttribute("rule-3rd-point").equals("true") && symbol0.length()>1 && (symbol0.substring(0,2).equals("40")) )	line+=ConvSymbolForMultiPart(symbol0.substring(2),node);
		 		else line+=ConvSymbolForMultiPart(symbol0,node);
		 	}
			// For nodes whose grandparent is a part, a line ending in the rendered form of "0281"
			// has that tail cut, and "818080" plus the node's code is rendered in its place.
			if(node.getParentNode().getParentNode().getNodeName().equals("part") && line.length()>3 && line.substring( line.length()-3 ).equals(	ConvSymbolWithoutLine("0281") ) ) {
				line = line.substring(0,line.length()-3);
				line+=ConvSymbolForMultiPart("818080"+symbol,node);
			}
		}
        else if( post_node.equals("beat-group") && nodename.equals("beat-group")&& ((Element)node).getAttribute("word-first").equals("true")){
        	line+=ConvSymbolForMultiPart("0280"+symbol,node);
		}
        else if( (post_node.equals("lefthand")||post_node.equals("righthand")) ){
			if(parameter.octave_mark == 0) line+=ConvSymbolForMultiPart(symbol,node);
			else if(last_is_CR){
				line+=ConvSymbolForMultiPart(symbol0,node);
			}else line+=ConvSymbolForMultiPart(symbol,node);
		}
		else{ line+=ConvSymbolForMultiPart(symbol,node);
		}
		
		// Only elements that have a "_b-code" attribute update the previous-node context. Notes
		// stop here because their code already includes everything beneath them, and non-element
		// nodes leave through the ClassCastException.
		try{
			if(((Element)node).hasAttribute("_b-code")){
				P_Node=node;
		    	post_node=node.getNodeName();
			}
	    	if(nodename.equals("note"))return;
		}catch(ClassCastException ccex){return;}
		
    	NodeList nodelist1 = node.getChildNodes();
		for(int i=0;i<nodelist1.getLength();i++){
			Node childnode = nodelist1.item(i);
			if(childnode.getNodeName().equals("#text")) continue;

			GetBrailleCode(childnode, parameter);
		}	
		return;
	}
	private boolean multipart=false;	

	private PageAndLineNumber PALN = new PageAndLineNumber();

	/**
	 * Without multipart it is just ConvSymbol. Otherwise each digit pair renders as a Bdict
	 * character when both digits are below 8, and as a space when the first digit is below 8 and
	 * the second is not. A first digit of 8 or more gives a newline when the second digit is 1 and
	 * a space otherwise.
	 */
	public String ConvSymbolForMultiPart(String msg,Node node)
	{
    	try{
    		if(!multipart) return ConvSymbol(msg);
			if(msg.equals(""))return "";
			String C_B="";		

            if(num_line%page_length==0){
            	C_B+= PALN.SetPageHeaderBcode(node,num_line/page_length+1,para)+newLine;
	   	        num_line++;
            }
			for(int j=0; j<msg.length();j+=2){
				try{
				int cl=Integer.parseInt(String.valueOf(msg.charAt(j)));
				int cr=Integer.parseInt(String.valueOf(msg.charAt(j+1)));
				if ( cl < 8 ){
					if ( cr < 8 ) C_B+= bd.RefBrailleDic(cl,cr);
					else	C_B+=" ";
				}
				else {
					if(cr==1){
						C_B+=newLine; 
						num_line++;
						if(num_line%page_length==0){
							C_B+= PALN.SetPageHeaderBcode(node,num_line/page_length+1,para)+newLine;
							num_line++;
						}
					}
					else C_B+=" ";
				}
				}catch(NumberFormatException nfe){
					DbxTools.PrintNodePosition("### Error in ConvSymbolForMultiPart(String msg,Node node) (1st)### ",node);
					System.out.println(", ["+node.getNodeName()+"] <"+msg+">");
					nfe.printStackTrace();
				}
			}
			return C_B; 
    	}catch(ArrayIndexOutOfBoundsException aiobex){
    		DbxTools.PrintNodePosition("### Error in ConvSymbolForMultiPart(String msg,Node node)  (2nd)### ",node);
			System.out.println(", ["+node.getNodeName()+"] <"+msg+">");
    		aiobex.printStackTrace();
    		return "";
    		
    	}
	}	
	/**
	 * Renders every pair whose first digit is below 8 through Bdict regardless of the second
	 * digit. Newlines add to num_line but never trigger page headers.
	 */
	public String ConvSymbol(String msg)
	{
		if(msg.equals(""))return "";
		String C_B="";		
		for(int j=0; j<msg.length();j+=2){
			int cl=Integer.parseInt(String.valueOf(msg.charAt(j)));
			int cr=Integer.parseInt(String.valueOf(msg.charAt(j+1)));

			if ( cl < 8 ){
				C_B+= bd.RefBrailleDic(cl,cr);
			}
			else {
				if(cr==1){ C_B+=newLine; num_line++;}
				else C_B+=" ";
			}
		}
		return C_B; 
	}	
	/**
	 * Same mapping as ConvSymbol but leaves num_line untouched, so it can render a code just for
	 * comparing against the output.
	 */
	public String ConvSymbolWithoutLine(String msg)
	{
		if(msg.equals(""))return "";
		String C_B="";		
		for(int j=0; j<msg.length();j+=2){
			int cl=Integer.parseInt(String.valueOf(msg.charAt(j)));
			int cr=Integer.parseInt(String.valueOf(msg.charAt(j+1)));

			if ( cl < 8 ){
				C_B+= bd.RefBrailleDic(cl,cr);
			}
			else {
				if(cr==1){ C_B+=newLine; }
				else C_B+=" ";
			}
		}
		return C_B; 
	}	
	/**
	 * True for the first lefthand or righthand of its name among the parent's descendants. Only
	 * that hand gets the measure number; later ones get "80" spacing.
	 */
	private boolean CheckFirstHandInMeasure(Node hand_n){
		String Shand = hand_n.getNodeName();
		if(!Shand.equals("lefthand") && !Shand.equals("righthand") )return false;
		NodeList hands=((Element)hand_n.getParentNode()).getElementsByTagName(Shand); // hands:=lefthands or righthands
		if(hands.getLength()==1) return true;
		Node first_node = hands.item(0);
		if(first_node.isSameNode(hand_n))return true;
		return false;
	}
/**
 * コード記号をchordタグの属性として付加
 * @param xmldoc　XMLファイルのデータ
 */
	private void SetChordCodeSymbol(Document xmldoc){
	  	NodeList parts = xmldoc.getElementsByTagName("part");
	  	for(int pp=0;pp<parts.getLength();pp++){
		  	Element pt = (Element)parts.item(pp);
		  	NodeList measures = pt.getElementsByTagName("measure");
			for(int mm=0;mm<measures.getLength();mm++){
				Element me = (Element)measures.item(mm);
		        NodeList chordList =me.getElementsByTagName("chord");
				for(int i=0;i<chordList.getLength();i++){
					Node chord =chordList.item(i);
					NodeList noteList =((Element)chord).getElementsByTagName("note");
					String sym="";
					String sym0="";
					for(int j=0;j<noteList.getLength();j++){
						Node note = noteList.item(j);
						sym+=((Element)note).getAttribute("_b-code");
						sym0+=((Element)note).getAttribute("_b-code0");
						((Element)note).removeAttribute("_b-code");
						((Element)note).removeAttribute("_b-code0");
					}
					((Element)chord).setAttribute("_b-code",sym);
					((Element)chord).setAttribute("_b-code0",sym0);
					if( noteList.getLength()!= 0){
						String third=((Element) noteList.item(0)).getAttribute("rule-3rd-point");
			    		((Element)chord).setAttribute("rule-3rd-point", third);
					}
				}
			}
	 	}
	}
	/**
	 * Same merge over every chord in the document at once, without copying rule-3rd-point.
	 */
	private void SetChordCodeSymbol_Org(Document xmldoc){
	  	NodeList chordList = xmldoc.getElementsByTagName("chord");
		for(int i=0;i<chordList.getLength();i++){
			Node chord =chordList.item(i);
			NodeList noteList =((Element)chord).getElementsByTagName("note");
			String sym="";
			String sym0="";
			for(int j=0;j<noteList.getLength();j++){
				Node note = noteList.item(j);
				sym+=((Element)note).getAttribute("_b-code");
				sym0+=((Element)note).getAttribute("_b-code0");
				((Element)note).removeAttribute("_b-code");
				((Element)note).removeAttribute("_b-code0");
			}
			((Element)chord).setAttribute("_b-code",sym);
			((Element)chord).setAttribute("_b-code0",sym0);
		}
	}

	/**
	 * <multiple-rest> タグの処理<br>
	 * 生成する楽譜の休み符の表示を,1小節単位か複数小節かを選択する処理
	 * @param xmldoc　XMLファイルデータ
	 * @param para　　　実行時のパラメタ
	 */
	private void SetMultiRest(Document xmldoc,exec_paramter para)
	{
		NodeList parts = xmldoc.getElementsByTagName("part");  	
	  	for(int i0=0;i0<parts.getLength();i0++){
		  	Node part = parts.item(i0);
			NodeList measures = ((Element)part).getElementsByTagName("measure");
//点字譜面用小節カウンターへの対応
			int n=1;
			for(int i=0;i<measures.getLength();i++){
			    Node measure=measures.item(i);
			    ((Element)measure).setAttribute("num_seq",String.valueOf(i+n) );
			    if(para.measure_num < 5) ((Element)measure).setAttribute("number",String.valueOf(i+n) );
			    NodeList multi_rests=((Element)measure).getElementsByTagName("multiple-rest");
			    if(multi_rests.getLength()!=0){
			    	// The rest length is the integer text of the first multiple-rest element.
			    	int num_measure=Integer.parseInt(multi_rests.item(0).getFirstChild().getNodeValue());
			    	// Mode 0 inserts a "whole" type before the first rest of this measure and each
			    	// following measure the rest covers, so every one of them must contain a rest,
			    	// and then deletes the multiple-rest marker.
			    	if(para.multi_rest == 0){//各小節の休符を全休符にする
			    		for(int j=0;j<num_measure;j++){
						    Node whole =xmldoc.createElement("type");
						    whole.appendChild(xmldoc.createTextNode("whole"));
						    Node mes = measures.item(i+j);
						    NodeList rests=((Element)mes).getElementsByTagName("rest");
							Node rest=rests.item(0);
						    rest.getParentNode().insertBefore(whole,rest);
			    		}
			    		Node multi_r=multi_rests.item(0);
			    		multi_r.getParentNode().removeChild(multi_r);
			    	}
			    	// Mode 1 keeps one measure. For a rest of 4 at index 4 (num_seq 5), n grows by
			    	// 3, the next two measures are removed, the last covered measure gives its
			    	// melody barlines to this measure and is removed, and the measure that follows
			    	// gets num_seq 9.
			    	if(para.multi_rest == 1){//１小節にする
			    		n+=num_measure-1;
			    		for(int j=1;j<num_measure-1;j++){
							// item(i+1) is read on every pass because removing a measure shrinks
							// the live list.
							Node mes = measures.item(i+1);
			    			mes.getParentNode().removeChild(mes);
			    		}
						Node mes = measures.item(i+1);
						NodeList mel0s=((Element)measure).getElementsByTagName("melody");
						NodeList melfs=((Element)mes).getElementsByTagName("melody");
						for(int m=0;m<melfs.getLength();m++){
							NodeList bars=((Element)melfs.item(m)).getElementsByTagName("barline");  
							if( bars.getLength() != 0){
								Node bar=bars.item(0);
								bar.getParentNode().removeChild(bar);
								// Barlines that do not start at 0 go to the end of the matching
								// melody here; a starting barline goes to its front.
								if( !((Element)bar).getAttribute("_d-start").equals("0")){
									mel0s.item(m).appendChild(bar);
								}
								else{
									Node mel0=mel0s.item(m);
									mel0.insertBefore(bar, mel0.getFirstChild());
								}
							}
						}
						mes.getParentNode().removeChild(mes);
			    	}
			    }
		    }
		}
	}
	
	/**
	 * 楽譜に対応した点字符号化のメインロジック<br>
	 * @param xmldoc XMLファイルデータ
	 * @param parameter 実行時のパラメタ
	 */
	public void SetBrailleCodeSymbol(Document xmldoc,exec_paramter parameter ){
		long end,start;
		start=end=System.currentTimeMillis();

		if(parameter.CountElement == 1){
			System.out.println("XXXXXXXXXXXXXXXXXXX  要素数 XXXXXXXXXXXXXXXXXXXXX");
			OctalDictionary od = new OctalDictionary();
			od.CountElement(xmldoc);
			System.out.println("XXXXXXXXXXXXXXXXXXX  要素数 XXXXXXXXXXXXXXXXXXXXX");
		}
		  SetMultiRest(xmldoc,parameter);  	      	 
     
		 end = System.currentTimeMillis();		  
		 // Writes a snapshot of the DOM after this step. A failed write is only printed and does
		 // not stop the conversion.
		 OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m00_aafteSetMultiRest.xml",xmldoc);
	     System.out.println("== ## after  ## SetMultiRest <"+(end-start)+">");
	     start=end;   
	    System.gc();  	    
		ArrangeStructureForBraille(xmldoc,parameter);
		end = System.currentTimeMillis();		  
		System.out.println("== ## after  ## ArrangeStructureForBraille <"+(end-start)+">");
		start=end;
		OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m00_afteArrangeStructureForBraille.xml",xmldoc);
		SetTieInChord(xmldoc,parameter);
		end = System.currentTimeMillis();
	    System.out.println("== ## after  ## SetTieInChord <"+(end-start)+">");
	    start=end;  
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m01a_SetTieInChord.xml",xmldoc);
  	    System.gc();

  		PartialInAccordProcess pap = new PartialInAccordProcess();  	      	 
		pap.PatialInAccord(xmldoc,parameter); 
		end = System.currentTimeMillis();
	    System.out.println("== ## after  ## PatialInAccord <"+(end-start)+">");
	    start=end;   
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m01b_PatialInAccord.xml",xmldoc);
	    
		TremoloDoubleAndPostArticulationProcess tbp = new TremoloDoubleAndPostArticulationProcess();
		tbp.MakeTremoloDouble(xmldoc,parameter); 
		tbp.PostArticulationProcess(xmldoc,parameter); 
		end = System.currentTimeMillis();
	    System.out.println("== ## after  ## TremoloDoubleProcess <"+(end-start)+">");
	    start=end;   
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m01c_TremoloDoubleProcess.xml",xmldoc);
		LineReconstruction LR = new LineReconstruction();  	      	 
		LR.MakingBeatGroupWithoutSymCodeCollection(xmldoc,parameter);
	    end = System.currentTimeMillis();
	    System.out.println("== ## after  ## MakingBeatGroupWithoutSymCodeCollection <"+(end-start)+">");
	    start=end;   
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m01h_MakingBeatGroupWithoutSymCodeCollection.xml",xmldoc);

	    System.gc();

		LR.ReconstructMeasuresInLine(xmldoc,parameter);
		end = System.currentTimeMillis();
		System.out.println("== ## after  ## ReconstructMeasuresInLine <"+(end-start)+">");
	    start=end;   
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m01l_ReconstructMeasuresInLine.xml",xmldoc);

	    System.gc();

		Node firstnode=xmldoc.getDocumentElement();
	    
		// Resets the hand and melody flags so the octave context of the recursive walk starts
		// fresh.
		SetGetBrailleCodeSymbol();
		SetBrailleCodeSymbol(firstnode,parameter);	
		
		end = System.currentTimeMillis();
	    System.out.println("== ## after  ## SetBrailleCodeSymbol <"+(end-start)+">");
	    start=end;   
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m01s_afterSetBrailleCodeSymbol2.xml",xmldoc);
	    System.gc();

  	  SetChordCodeSymbol(xmldoc);
		end = System.currentTimeMillis();
	    System.out.println("== ## after  ## SetChordCodeSymbol <"+(end-start)+">");
	    start=end;   
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m02_afteSetChordCodeSymbol.xml",xmldoc);
	    if(exec_paramter.nedo){
	   		  SIDM_Generation sidm1 = new SIDM_Generation();
	   		  sidm1.reconstruction(xmldoc,parameter);
	    }

	    System.gc();
	    LR.SymCodeCollectionOnBeatGroup(xmldoc,parameter);
		end = System.currentTimeMillis();
	    System.out.println("== ## after  ## MakingBeatGroup <"+(end-start)+">");
	    start=end;   
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m04_afterMakingBeatGroup.xml",xmldoc);
	    System.gc();

		LR.SetNewline_Multi2Part(xmldoc,parameter);//multi_part
		end = System.currentTimeMillis();
	    System.out.println("== ## after  ## SetNewline <"+(end-start)+">");
	    start=end;   
	    OutputFile("C:\\Users\\user01\\My Work\\braille\\BrailleMUSE\\SIDM_usr2_BrailleMUSE_TEST3_20150602-1\\kiroku\\"+"temp_m04_afterSetNewline.xml",xmldoc);
	    System.gc();
		// The page count comes from the reconstructed lines and overrides any earlier value.
		parameter.num_page=LR.PageLength();
	}
	
	/**
	 * Maps beat-unit note types to cells. Each cell serves two types, for example "16th" and
	 * "whole" both give "57". An unlisted type gives an empty cell.
	 */
	private static final String [][] type ={ 
		{"16th","57"},{"whole","57"},{"half","53"},{"32nd","53"},//
		{"quarter","17"},{"64th","17"},{"eighth","13"}//
		};
	
	/**
	 * Counts melodies inside the current hand. From the second melody on, the octave state is
	 * reset.
	 */
	private int num_melody=0;
	public void SetGetBrailleCodeSymbol(){
		lasthand_is_right=false;
		lasthand_is_multi=true;

		cur_hand_is_right =false;
		cur_hand_is_multi=false;
		last_is_CR=false;
	}

	/**
	 * Returns the nearest of the first five ancestors with the given name, or null.
	 */
	private Node GetNode(Node node,String n){
	  	Node nd=node.getParentNode();
	  	if(nd.getNodeName().equals(n)) return nd;
	  	nd=nd.getParentNode();
	  	if(nd.getNodeName().equals(n)) return nd;
	  	nd=nd.getParentNode();
	  	if(nd.getNodeName().equals(n)) return nd;
	  	nd=nd.getParentNode();
	  	if(nd.getNodeName().equals(n)) return nd;
	  	nd=nd.getParentNode();
	  	if(nd.getNodeName().equals(n)) return nd;
		return null;
	}
	
	
    /**
     * The single OctalNote used for every note in the walk. It carries octave context from note to
     * note, so calls to octavezero, part_init and initOnPickup made on other nodes change what
     * getToct returns for the next note.
     */
    OctalNote OctalNoteW = new OctalNote();

	/**
	 * 与えられたNodeの属性値にそった点字符号をタグ属性として付る処理<br>
	 * コード記号,他の記号を生成して付与する
	 * GetBrailleCodeメソッドとほとんど同じだが,符号化するタイミングが分離している
	 * @param node 対象のNode
	 * @param parameter 実行時のパラメタ
	 */
	public void SetBrailleCodeSymbol(Node node,exec_paramter parameter){
        String nodename=node.getNodeName();

		if(parameter.octave_mark > 0){
			if( nodename.equals("righthand") ) {
				num_melody=0;
				lasthand_is_right=cur_hand_is_right;
				cur_hand_is_right=true;
			}
			if( nodename.equals("lefthand") ) {
				num_melody=0;
				lasthand_is_right=cur_hand_is_right;
				cur_hand_is_right=false;
			}
			if(nodename.equals("righthand") || nodename.equals("lefthand") ) {
				lasthand_is_multi=cur_hand_is_multi;
				NodeList melodies = ((Element)node).getElementsByTagName("melody");
				if(melodies.getLength() > 1)	cur_hand_is_multi=true;
				else cur_hand_is_multi=false;
				if((lasthand_is_right && !cur_hand_is_right)|| (!lasthand_is_right && cur_hand_is_right)) lasthand_is_multi=true;
				// A change of hand side or a previous hand with several melodies resets the octave
				// state, so the first note of the hand is encoded without relying on the previous
				// hand's octave.
				if(lasthand_is_multi)	OctalNoteW.octavezero();
			}
			if(nodename.equals("melody")) {
				num_melody++;
				if( num_melody > 1) lasthand_is_multi=true;
				if(lasthand_is_multi) OctalNoteW.octavezero();
			}		
		}
		if(nodename.equals("melody")) {
			// A melody with a "pickup" attribute starts its octave context from its first note
			// when it has one. Otherwise the context is reset.
			if( ((Element)node).hasAttribute("pickup") ){
				NodeList notes = ((Element)node).getElementsByTagName("note");
				if(notes.getLength()>0){
					OctalNoteW.initOnPickup(notes.item(0));
				}
				else{
					OctalNoteW.part_init();
				}
			}
			else{
				OctalNoteW.part_init();
			}
		}
		if(nodename.equals("in-accord-b")) {
			OctalNoteW.part_init();
			OctalNoteW.octavezero();
		}
		if(nodename.equals("in-accord-e")) {
			OctalNoteW.part_init();
			OctalNoteW.octavezero();
		}
		
		
		ots.setParam(parameter);
        if(node.getNodeName().equals("harmony-group")) {
        	last_is_dynamic_mark=false; last_is_ending_mark=false;
        	return;
        }
		// A word abbreviation gets "43" in front, may take the "40" separator, and uses the same
		// string for both forms.
		if(node.getNodeName().equals("word-abbr")) {
			String word="";
		    if(node.getFirstChild()!=null){
		    	String wd=node.getFirstChild().getNodeValue();
		    	word=cnv.AlphabetAndDownNumber2BrailleSymbol(wd);
		    }
		    if(word.length()!=0){
		    	word="43"+word;
		    	word=CheckAndAppendThirdPointBeforeNode(word);
			        ((Element)node).setAttribute("_b-code",word);
			        ((Element)node).setAttribute("_b-code0",word);		
			        OctalNoteW.octavezero();
		    }
		    return;
        }

		if(node.getNodeName().equals("word-full")) {
			String word="";
		    if(node.getFirstChild()!=null){
	    		String wd=node.getFirstChild().getNodeValue();
		    	// A single trailing space is dropped before the text is encoded.
		    	if(wd.length()>1 && wd.substring(wd.length()-1).equals(" ")){
		    		wd=wd.substring(0,wd.length()-1);
		    	}
		    	word=cnv.AlphabetAndDownNumber2BrailleSymbol(wd);
		    }
		    if(word.length()!=0){
		       // Lyric words moved into the part-level attribute block get their own layout: the
		       // first is prefixed "04" and later ones get seven "80" spaces, and each ends with
		       // "8080".
		       if(	node.getParentNode().getNodeName().equals("attribute") && 
		       		 node.getParentNode().getParentNode().getNodeName().equals("part")){
		    		NodeList words = ((Element)node.getParentNode()).getElementsByTagName("word-full");
	    			if(words.item(0).isSameNode(node)){
	    				word= "04"+word+"8080";
	    			}
	    			else{
	    				word= "80808080808080"+word+"8080";
	    			}
		    	}
		    	else{
			    	// Other words take the "66" brackets that ArrangeStructureForBraille marked
			    	// with s66 and e66, with "6680" at the close.
			    	if(	((Element)node).getAttribute("s66").equals("first"))word="66"+word;
			    	if(	((Element)node).getAttribute("e66").equals("last"))word=word+"6680";
			    	last_is_dynamic_mark=false; last_is_ending_mark=false;
		    	}
		    	boolean hd = last_is_hand_mark;
			    word=CheckHandAndAppendThirdPointBeforeNode(word);
			    ((Element)node).setAttribute("_b-code",word);
			    ((Element)node).setAttribute("_b-code0",word);		
		        OctalNoteW.octavezero();
		    }
		    return;
        }
		// Upper-cases the title and, when its type is "braille", encodes it through the tagged
		// converter. The wrapper adds five "80" pairs, which ConvSymbol renders as leading spaces,
		// and "8181", which it renders as two line breaks. A title without text gets an empty
		// code.
		if(node.getNodeName().equals("title")) {
		    if(node.getFirstChild()!=null){
			    title = node.getFirstChild().getNodeValue().toUpperCase();
			    if(((Element)node).getAttribute("type").equals("braille"))title=cnv.Sentence2BrailleWithTag(title);
			    else title=cnv.Sentence2Braille(title);
				title="8080808080"+title+"8181";
			    if(title.length()!=0)	((Element)node).setAttribute("_b-code",title);
		    }
		    else{
		    	((Element)node).setAttribute("_b-code","");
		    }
		    return;
        }
		if(node.getNodeName().equals("note")) {//------------------------------- note 処理 ----------------
			// Nline0 is read from the field after the third-point check, so it has the same prefix
			// as Nline when one was added.
			String Nline=GetNoteSymbol(node,OctalNoteW,parameter);
	    	Nline=CheckAndAppendThirdPointBeforeNode(Nline);
	        if(Nline.length()!=0) ((Element)node).setAttribute("_b-code",Nline);
	        if(Nline0.length()!=0) ((Element)node).setAttribute("_b-code0",Nline0);
        	last_is_dynamic_mark=false; last_is_ending_mark=false;
        	if(rule_3rd_point==true)((Element)node).setAttribute("rule-3rd-point", "true");
		    return;
        } //------------------------------- 楽譜記号の処理 ----------------
		else if(node.getNodeName().equals("score-part")==true){
			return;
		}
		else if(node.getNodeName().equals("clef") && !(parameter.ClefSign==0) ){
				String Nline="";
				Nline=GetClef(node,parameter);
				Nline=CheckAndAppendThirdPointBeforeNode(Nline);
				if(!Nline.equals("")){
			       ((Element)node).setAttribute("_b-code",Nline);
			       ((Element)node).setAttribute("_b-code0",Nline);
		           last_is_dynamic_mark=false; last_is_ending_mark=false;
			       OctalNoteW.octavezero();
		       	}
		}
		else if(node.getNodeName().equals("attribute")) {
			// An attribute block whose grandparent is not a measure, such as one moved to part
			// level, gets four "80" spaces as its code. Blocks inside a hand get none.
			if(!node.getParentNode().getParentNode().getNodeName().equals("measure"))((Element)node).setAttribute("_b-code","80808080");
		    last_is_dynamic_mark=false; last_is_ending_mark=false;
        }
        else if(node.getNodeName().equals("beat-unit")){
			//<metronome><beat-unit></beat-unit><beat-unit-dot></beat-unit-dot><per-minute></per-minute>
			String note8 = node.getFirstChild().getNodeValue();
			String note_sy="";
			NodeList beat_unit_dots=((Element)node.getParentNode()).getElementsByTagName("beat-unit-dot");
			for(int k=0;k<7;k++){
				if(note8.equals(type[k][0])){
					note_sy=type[k][1];
					break;	
				}
			}
			for(int k=0;k<beat_unit_dots.getLength();k++){
				note_sy+="40";	
			}
			
			String Sym = ((Element)node.getParentNode()).getAttribute("_b-code");
			String Sym0= ((Element)node.getParentNode()).getAttribute("_b-code0");
			Sym=note_sy+"66"+Sym;
			Sym0=note_sy+"66"+Sym0;
			if(node.getParentNode().getParentNode().getNodeName().equals("attribute")){
			   ((Element)node.getParentNode()).setAttribute("_b-code",Sym);
			}
			else{
			   ((Element)node.getParentNode()).setAttribute("_b-code","80"+Sym);
			   if(last_is_hand_mark){
				   ((Element)node.getParentNode()).setAttribute("_b-code0","80"+Sym0);
			   }
			   else{
				   ((Element)node.getParentNode()).setAttribute("_b-code0",Sym0);
			   }
			}
		    last_is_dynamic_mark=false; last_is_ending_mark=false;
        }//beat-unit
		else if(node.getNodeName().equals("per-minute")){
			String Sym = ((Element)node.getParentNode()).getAttribute("_b-code");
			String Sym0= ((Element)node.getParentNode()).getAttribute("_b-code0");
	        if(node.hasChildNodes()) {
				// Spaces are removed and the value is parsed as an integer. Text such as "ca. 120"
				// fails the parse silently, but "8080" is still appended.
				String per_m=node.getFirstChild().getNodeValue().replaceAll(" ","");
				String per_m_sy="";
				OctalSymbol OS = new OctalSymbol();
				try{
					String num="47"+OS.Num2BrailleSymbol(Integer.parseInt(per_m));
					Sym+=num;
					Sym0+=num;
				}catch(NumberFormatException nfe){}
		    }
			((Element)node.getParentNode()).setAttribute("_b-code",Sym+"8080");
		    if(!node.getParentNode().getParentNode().getNodeName().equals("attribute")){
		    	((Element)node.getParentNode()).setAttribute("_b-code0",Sym0+"8080");
			}
		    last_is_dynamic_mark=false; last_is_ending_mark=false; last_is_hand_mark=false;
		}
		else if(node.getNodeName().equals("beats")){
	        Element element2 = (Element)node; 
			String m=element2.getAttribute("number");
			// An empty "number" attribute leaves beats from the previous time signature.
			if(!m.equals("")) beats=Integer.parseInt(element2.getAttribute("number"));
		    last_is_dynamic_mark=false; last_is_ending_mark=false; last_is_hand_mark=false;
		}
		else if(node.getNodeName().equals("beat-type")){
	        Element element2 = (Element)node; 
			String n=element2.getAttribute("number");
			String Nline="";
			// Builds "47", the beats digits and the lowered beat-type digits, for example 3 and 4
			// for 3/4, and stores it on the parent. Inside a measure-level attribute it may get
			// the "40" separator in two-column mode and always ends with "80".
			if(!n.equals("")){ 
				beattype=Integer.parseInt(n); 
				Nline=Nline+"47";
				Nline=Nline+cnv.Num2BrailleSymbol(beats)+cnv.Num2DownBrailleSymbol(beattype);
				if(node.getParentNode().getParentNode().getParentNode().getParentNode().getNodeName().equals("measure")){// 小節内のattributeタグに在るかを判断
						if(parameter.dan == 2) Nline=CheckAndAppendThirdPointBeforeNode(Nline);//段組処理時
					Nline=Nline+"80";
				}
			}// なかった場合はNline=""となる。
		    if(Nline.length()!=0) ((Element)node.getParentNode()).setAttribute("_b-code",Nline);
		}
		else if(node.getNodeName().equals("righthand")){
			// dan_t is -1 for a dummy right hand and 1 when the left hand is missing or a dummy.
			// The first right hand in two-column mode gets the measure number plus "0543" and sets
			// the hand flag. In single-column mode it gets the number alone, and later right hands
			// get "80".
			String Nline="";
			String Nline_0="";
			int dan_t=parameter.dan;
			if( ((Element)node).getAttribute("type").equals("dummy") ) dan_t=-1;
			Node mes=node.getParentNode();
			NodeList L=((Element)mes).getElementsByTagName("lefthand");
			// This check runs after the dummy test, so a dummy right hand with no real left hand
			// is treated as single-column.
			if(L.getLength()==0)dan_t=1;//lefthandなし
	 		else if(((Element)L.item(0)).getAttribute("type").equals("dummy")) dan_t=1;
			if(CheckFirstHandInMeasure(node)){
	     		if(dan_t==2){
						Nline=Nline_0=getOctalMeasureNumber(node,parameter)+"0543";
						last_is_hand_mark=true;			
				}
	 	 		else if(dan_t==1) {
					Nline_0=
					Nline=getOctalMeasureNumber(node,parameter);
					
				}

			    OctalNoteW.octavezero();
			}
			else if(dan_t==2){
				Nline="80";
			}
	 	 	else if(dan_t==1){
				Nline="80";
			}	
			((Element)node).setAttribute("_b-code",Nline);
			((Element)node).setAttribute("_b-code0",Nline_0);
		    last_is_dynamic_mark=false; last_is_ending_mark=false;
        }
		else if(node.getNodeName().equals("lefthand")){
			// A dummy left hand falls to dan_t 1 and gets no code. A left hand with no real right
			// hand uses getOctalMeasureNumberHand, so it prints the number itself instead of the
			// blank-out applied to two-column left hands.
			String Nline="";
			String Nline_0="";
			int dan_t = parameter.dan;
	 		if(((Element)node).getAttribute("type").equals("dummy")) dan_t=1;
			Node mes=node.getParentNode();
			NodeList L=((Element)mes).getElementsByTagName("righthand");
			if(L.getLength()==0) dan_t=-1;
	 		else if(((Element)L.item(0)).getAttribute("type").equals("dummy")) dan_t=-1;
			if(CheckFirstHandInMeasure(node)){
	     		if(dan_t==2){
					Nline=Nline_0=getOctalMeasureNumber(node,parameter)+"0743";
					last_is_hand_mark=true;
		 	 	}
				else if(dan_t==-1) 	Nline=Nline_0=getOctalMeasureNumberHand(node,parameter);
				else Nline="";
			    OctalNoteW.octavezero();
			}
	 	 	else if(dan_t==2){
				Nline="80";
			}
	 	 	else if(dan_t== -1 ){
				Nline="80";
			} 
			else Nline="";
			((Element)node).setAttribute("_b-code",Nline);//左手節
			((Element)node).setAttribute("_b-code0",Nline_0);
		    last_is_dynamic_mark=false; last_is_ending_mark=false;
        }
		else{// その他の記号とダイナミクス記号
			// Looks up the element name in the dictionary. Rule "1" (dynamic) and rule "11"
			// (ending) clear their own flag before the separator check, so two dynamics in a row
			// get no "40" between them, and then set the flag for the next node. Rule "2" resets
			// the octave state.
			String Nline="";//その他記号
			String henkanrule="null";
			if(!node.getNodeName().equals("#text")){
			   henkanrule=ots.rule(node.getNodeName());
			   Nline=ots.NodeName2BrailleSymbol(node.getNodeName());
			   // Nline_0 is copied before the separator check, so "_b-code0" never carries the
			   // "40" prefix.
			   String Nline_0=Nline;
				if(!Nline.equals("")){
					
					if(henkanrule.equals("1")){
						((Element)node).setAttribute("rule-3rd-point", "dynamic");
						OctalNoteW.octavezero();	
						last_is_dynamic_mark=false;/* CheckAndAppendThirdPointBeforeNodeのリセット*/
						Nline=CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark=true; last_is_ending_mark=false;
					}
					else if(henkanrule.equals("11")){
						OctalNoteW.octavezero();
						last_is_ending_mark=false;/* CheckAndAppendThirdPointBeforeNodeのリセット*/
						Nline=CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark=false; last_is_ending_mark=true;
					}
					else{
						Nline=CheckAndAppendThirdPointBeforeNode(Nline);
						last_is_dynamic_mark=false; last_is_ending_mark=false;
					}
        			if(rule_3rd_point==true)((Element)node).setAttribute("rule-3rd-point", "true");
					if(henkanrule.equals("2"))OctalNoteW.octavezero();
				}
				// 子のテキストからも記号を生成する
				if(node.hasChildNodes()==true && node.getFirstChild().getNodeValue()!=null && !node.getFirstChild().getNodeValue().equals("\n")){
					henkanrule=ots.rule(node.getFirstChild().getNodeValue());
					Nline=ots.NodeName2BrailleSymbol(node.getFirstChild().getNodeValue());
					Nline_0=Nline;
					if(!Nline.equals("")){
						if(henkanrule.equals("1")){
							((Element)node).setAttribute("rule-3rd-point", "dynamic");
							OctalNoteW.octavezero();
							last_is_dynamic_mark=false;
							Nline=CheckAndAppendThirdPointBeforeNode(Nline);
							last_is_dynamic_mark=true; last_is_ending_mark=false;
						}
						else if(henkanrule.equals("11")){
							OctalNoteW.octavezero();
							last_is_ending_mark=false;
							Nline=CheckAndAppendThirdPointBeforeNode(Nline);
							last_is_dynamic_mark=false;
							last_is_ending_mark=true;
						}
						else{	Nline=CheckAndAppendThirdPointBeforeNode(Nline);
							last_is_dynamic_mark=false; last_is_ending_mark=false;
						}
        				if(rule_3rd_point==true)((Element)node).setAttribute("rule-3rd-point", "true");
						if(henkanrule.equals("2"))OctalNoteW.octavezero();
					}
				}
				if(!Nline_0.equals("") && Nline_0.length()!=0){
					((Element)node).setAttribute("_b-code0",Nline_0);
				}
				if(!Nline.equals("") && Nline.length()!=0){
					((Element)node).setAttribute("_b-code",Nline);
				}
			}
		}			
				
		// Text children are visited too, but they match no branch and the name check in the last
		// branch gives them no code.
		NodeList nodelist1 = node.getChildNodes();
		for(int i=0;i<nodelist1.getLength();i++){
			Node childnode = nodelist1.item(i);
			SetBrailleCodeSymbol(childnode,parameter);
		}	
		return;
	}
	/**
	 * Serializes the whole DOM to the named file with the default identity transformer.
	 * Transformer errors are printed, not thrown.
	 */
	private void OutputFile(String strFileName, Document doc){
		try {
			TransformerFactory tfactory = TransformerFactory.newInstance();
			// Transformer の作成
			Transformer transformer = tfactory.newTransformer();
			// ファイル出力の設定
			File outfile = new File(strFileName);

			// 変換の実行
			transformer.transform(new DOMSource(doc), new StreamResult(outfile));
		}
		catch(TransformerException exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 *  音部記号 (G, F, C) の点字符号を生成する
	 */
	private String GetClef(Node clef,exec_paramter para){
		// Only G, F and C clefs with at least one sign are encoded; anything else returns an empty
		// code.
		if(para.ClefSign == 0) return "";
        NodeList signs = ((Element)clef).getElementsByTagName("sign");
        if(signs.getLength() < 1) return "";
        String sign = signs.item(0).getFirstChild().getNodeValue();//G or F or C 
        if( !(sign.equals("G") || sign.equals("F") || sign.equals("C")) ) return "";
        //sign が G or F or C の場合のみ対応
        NodeList lines = ((Element)clef).getElementsByTagName("line");
        String line="";
        if(lines.getLength() > 0) line = lines.item(0).getFirstChild().getNodeValue();
        // 標準の線位置は表記しない
        if( sign.equals("G") && line.equals("2") ) line = "";
        if( sign.equals("F") && line.equals("4") ) line = "";
        if( sign.equals("C") && line.equals("3") ) line = "";
        String octave_change="";
        NodeList octave_changes = ((Element)clef).getElementsByTagName("clef-octave-change");
        if(octave_changes.getLength() > 0) octave_change = octave_changes.item(0).getFirstChild().getNodeValue();
        String b_code ="";
        
        if( sign.equals("G") ) b_code = "4341";
        if( sign.equals("F") ) b_code = "4347";
        if( sign.equals("C") ) b_code = "4345"; 
       //[line number]
        if( line.equals("1") ) b_code+="01";
        if( line.equals("2") ) b_code+="03";
        if( line.equals("3") ) b_code+="07";
        if( line.equals("4") ) b_code+="02";
        if( line.equals("5") ) b_code+="05";
       //[octave changes]
        b_code +="70";
        if( octave_change.equals("1") ) b_code+="4732";
        if( octave_change.equals("-1") ) b_code+="4764";
        return b_code;
	}
}
