/*
 * Groups the settings for a conversion run as public fields with default values and no accessors.
 * Most fields belong to each instance, but num_version, titel_type and Processing are static, so a
 * change to them is seen through every instance.
 */
package JaldeLia;

public class ParamEnv {
    
    public static String num_version = "v5.45m1ML";
    
    public String UE_mail = "contact@braille-music.example";
    
    public String UName = "Jane Doe";  
    
    public double RatioWedgeStart = 0.5;
    public double RatioWedgeStop  = 0.5;
    
    public int ClefSign = 0;


    public int    Fingering = 2;
    public int AbrrName = 1; /* 音名の省略 */
    public int ChordAbbrev = 4;
    
    public int    PatchForFX3 = 1;
    public int PartialInAccordToChord = 0; /* 分散和音をエミュレート　*/
    public int PartialInAccord        = 80; /* パーセント内部で当該小節内分散和音を除去*/
    public int CountElement = 0;
    public int transcription_notes = 0;
    /* インタフェース　*/
    public int     print_header = 1; //1.. 書く 0.. 書かない
    /* 分散和音の除去　*/
    public int    max_word_length = 20;  /* 一語のコマの連続数の最大値 */
    
    public int    abre_staccato = 4;
    
    public int rm_cress_stop = 1;
    
    public int multi_rest = 1;
    
    /**
     * No array is allocated here, so it stays null until assigned.
     */
    public int[] NumMeasureLines;
    public String num_measure_lines = "1";
    
    
    public int expression_word = 1;
    
    public int ornament = 1;
    
    public int slur_reconst = 13;
    public int slur_inter_measure = 5;
    
    /**
     * Static, unlike the fields around it, so one value is shared by all instances.
     */
    public static int titel_type = 1;
    
    public String file_name = "";
    
    public int MultiPartSelection = 1;    
    public int    chord_order  = 0;
    public int    ChordType = 0;
    public int    BeamGroup = 1; // 0 Tie間をすべて結ぶ 1 Tie間を付点音符・符点休符で等分割して短い連桁を設ける
    public int    CRMode = 0;
    public int    NumBeam = 10;
    public int    TypeMelody = 5;
    public int    NumMelody  = 6;
    public int    RmRestMeasure = 0;    
    public int    fifthPoint = 3;
    public int    Uchiwake   = 1; /* 点字フォーマットの位置 */    
    public int    MoveDirectionToRight = 2;
    
    public int    rm_direction = 1;
    public int    rm_pedal     = 0;
    
    public int    measure_num = 0;
    public int    select_part = 0;
    /**
     * A compile-time constant of 5 shared by all instances.
     */
    public static final int search_leng = 5;
    
    public int measure_repeat = 0;
    public int num_measure_repeat = 3; /* 繰っ返しの回数*/
    public int num_beat_repeat    = 2;
    public int harmony = 0;
    public int octave_mark = 1;
    public int num_measure_per_line = 5;
    public int page_width = 31;
    public int page_length = 22;
    public int num_page = 1;
    public int max_tuplet_length = 11;
    
    public int accident_5th = 1; //1" combines the obscure flat or double sharp pitch. 2" shows all of them. 5th.
    /**
     * A separate field from MultiPartSelection, with a different default (2 versus 1).
     */
    public int multipart_selection = 2;
    public int partnumber_selection = 1; //p1,p2 /P10 /P-1,P-2
    public int lyric_selection = 1;
    
    /**
     * Initializers run before this body, so these assignments are the effective defaults:
     * BeamGroup ends at 0 instead of 1, fifthPoint at 0 instead of 3 and num_measure_repeat at 4
     * instead of 3, while the other assignments repeat their initial values.
     */
    public ParamEnv() {
       BeamGroup = 0;
       CRMode    = 0;
       NumBeam  = 10;
       ChordType = 0;
       NumMelody = 6;
       TypeMelody = 5;
       RmRestMeasure = 0;    
       fifthPoint = 0;
       rm_direction = 1;
       measure_num = 0;
       MoveDirectionToRight = 2;
       select_part = 0;
       num_measure_repeat = 4;
       Processing = true;
    }
    
    /**
     * The constructor sets this back to true, so creating any ParamEnv resets it for every holder.
     */
    static public boolean Processing = true;
    public int dan = 2; //2..点字章活用　4...楽譜章活用
    /* デバッグ用スイッチ（0..出力しない）*/
    public int debug = 0;
    /**
     * Like debug, these switches all start at 0.
     */
    public int Test = 0;
    public int Filed_temp = 0;
    public int DBGLVL = 0;
    public int ProcessTimePrint = 0;
    public int temp_set = 0;
    
}
