/*
 * Converts text and integers into strings of two-digit cell codes, one pair per braille cell,
 * using three lookup tables: letters, digits, and a second digit set for "down" numbers.
 * Alphabet2BrailleSymbol(char) is the base lookup that the letter converters build on. It returns
 * "87" for any character it does not map, and the mixed converters test for that value to fall
 * back to digit handling. Num2BrailleSymbol and Num2DownBrailleSymbol expand a non-negative
 * integer digit by digit. Sentence2Braille adds run prefixes when switching between digits and
 * other characters, while the WithoutPrefix variant maps each character alone.
 */
package JaldeLia;

public class OctalSymbol {
    /**
     * Indexed by digit value 0..9, one code pair per digit; read by Num2BrailleSymbol.
     */
    private final String[] num = {
    "23",
    "10","30","11","13","12","31","33","32","21"
   };
    /**
     * Same layout as num, read by Num2DownBrailleSymbol and so by the down-number converters.
     */
    private final String[] num_d = {
    "46",
    "20","60","22","26","24","62","66","64","42"
   };
   /**
    * Indexed by the character minus 'A', so only 'A'..'Z' reach it; lowercase letters fall past
    * index 25 and get "87".
    */
   private static final String[] alphabet = {
    "10","30","11","13","12","31","33","32",
    "21","23","50","70","51","53","52","71",
    "73","72","61","63","54","74","27","55",
    "57","56"
   };
   
    /**
     * Maps each character on its own through Alphabet2BrailleSymbol with no run prefixes, so
     * digits and other unmapped characters each yield "87"; PageAndLineNumber uses it for fixed
     * labels such as "P." and "L.".
     */
    public String AlphabetSentence2BrailleWithoutPrefix(String st) {
        boolean numb = false;
        boolean alph = false;
        String r = "";
        int i, length, n;
        length = st.length();
        for (i = 0; i < length; i++) {
            n = (int) st.charAt(i) - 0x30;
            r += Alphabet2BrailleSymbol (st.charAt(i));
        }        
        return r;      
    }
    /**
     * Alternates between text and tag codes handed out by ReplaceTitle, appending the converted
     * text and then the tag each round; it stops when both come back empty, and at most 20 pairs
     * are appended.
     */
    public String Sentence2BrailleWithTag(String st) {
        boolean numb = false;
        boolean alph = false;
        String r = "", t;
        String tag_c, text, buf;
        
        buf = st;
        ReplaceTitle rt = new ReplaceTitle();
        rt.SetBuffer(buf);
        for (int i0 = 0; i0 < 20; i0++) {
            tag_c = rt.GetTagCode();
            text  = rt.GetText();
            if ((tag_c.equals("")) && (text.equals(""))) break;
            t = rt.StringToBrailleCode(text);
            r += t;
            r += tag_c;
        }
        return r;
    }
    
    public String Sentence2Braille(String st) {
        boolean numb = false;
        boolean alph = false;
        String r = "";
        int i, length, n;
        length = st.length();
        for (i = 0; i < length; i++) {
            n = (int) st.charAt(i) - 0x30;
            // n lies in 0..9 only for '0'..'9', and each digit is converted alone, giving one code
            // pair per digit.
            if ((n >= 0) && (n<10)) {
                // numb marks an open digit run, so "8047" is written once per run rather than once
                // per digit.
                if (!numb) { 
                    r += "8047"; numb = true;
                }
                r += Num2BrailleSymbol (n);
                alph = false;
            } else {                
                if (!alph) { 
                    // alph is false here only at the start or right after a digit, so "80" is
                    // written only when text follows a digit. Example "A1B" gives "0610", then
                    // "804710", then "800630".
                    if (i != 0) {
                            r += "80"; /* 英字中の　点のrm */
                    }
                    r += "06"; 
                    alph = true;
                }

                r += Alphabet2BrailleSymbol (st.charAt(i));
                numb = false;
            }
        }
        
        return r;      
    }
    public String AlphabetAndDownNumber2BrailleSymbol(String wd) {
        String word = new String();
        String w = new String();
        for (int j = 0; j < wd.length(); j++) {
               w = AlphabetAndDownNumber2BrailleSymbol_s(wd.substring(j,j+1));
               word += w;
        }
        return word;
    }
    
    /**
     * Only the first character of code goes through the alphabet lookup, but the whole string is
     * parsed, so "12" yields the down codes for 12; an unparsable string goes to
     * ReplaceTitle.StringToBrailleCode_ml, and an empty one makes charAt throw.
     */
    public String AlphabetAndDownNumber2BrailleSymbol_s(String code) {
        int n;
        String c;
        c = Alphabet2BrailleSymbol(code); 
        if (!c.equals("87")) return c;
        n = -1;
        try { n = Integer.parseInt(code);
        } catch (NumberFormatException e) {}
        if (n == -1) {
                ReplaceTitle RT = new ReplaceTitle();
                String a = RT.StringToBrailleCode_ml (code);
                return a;
        }
        return Num2DownBrailleSymbol (n);
    }

    /* アルファベットの点字化（アルファベットの点字表はdefaultであると仮定）
    */
    
    public String Alphabet2BrailleSymbol(String code) {
        return Alphabet2BrailleSymbol(code.charAt(0));
    }
    /**
     * Same as the String variant for one character, except that a character that is neither mapped
     * nor a digit returns "87" instead of going to ReplaceTitle.
     */
    public String AlphabetAndDownNumber2BrailleSymbol(char code) {
        int n;
        String c;
        c = Alphabet2BrailleSymbol(code); 
        if (!c.equals("87")) return c;
        n = -1;
        try { n = Integer.parseInt(String.valueOf(code));
        } catch (NumberFormatException e) {}
        if (n == -1) {
                return "87";
        }
        return Num2DownBrailleSymbol (n);
    }
    
    /**
     * The punctuation checks run before the range test, so they win; anything else outside
     * 'A'..'Z' returns "87". Example: 'C' gives j = 2 and alphabet[2].
     */
    public String Alphabet2BrailleSymbol(char code) {
        int j = (int) code - 0x41;
        if (code == '.') return "40";
        if (code == '-') return "2222";
        if (code == '_') return "2222"; // arpeggio;
        if (code == '(') return "76";
        if (code == ')') return "67";
        if (code == '-') return "44"; //Emphasis
        if (code == '\'') return "04"; //'
        if (code == ':') return "22"; //:
        if (code == ';') return "06"; //;
        if (code == '?') return "46"; //?
        if (code == '!') return "26"; //!
        if (code == ',') return "02"; //,
        if (code == '#') return "15"; //sharp
        if (j > 25) return "87";
        if (j < 0) return "87";
        return  alphabet[j];
    }
    
    
    /**
     * Prepends each digit's code starting from the least significant, so output reads most
     * significant first. Example 205: 5 gives "12", 0 gives "2312", 2 gives "302312". With eight
     * or more digits the loop ends with j = 7 and "" is returned; a negative num_t gives a
     * negative remainder and an out-of-range index.
     */
    public String Num2BrailleSymbol(int num_t) {
        String r = "";
        int j;
        for (j = 0; j < 7; j++) {
            r = num[num_t % 10] + r;
            if (num_t < 10) break;
            num_t /= 10;
        }
        if (j >= 7) return "";
        return r;        
    }
    /**
     * Same loop and eight-digit cutoff as Num2BrailleSymbol but reading num_d, so 7 gives
     * num_d[7].
     */
    public String Num2DownBrailleSymbol(int num_t) {
        String r = "";
        int j;
        for (j = 0; j < 7; j++) {
            r = num_d[num_t % 10] + r;
            if (num_t < 10) break;
            num_t /= 10;
        }
        if (j >= 7) return "";
        return r;        
    }

}
