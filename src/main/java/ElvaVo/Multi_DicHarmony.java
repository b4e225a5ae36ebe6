package ElvaVo;

import JaldeLia.ReplaceTitle;

/* Class for conversion dictionary of chord correspondence in a multi-part score. */
class Multi_DicHarmony {

	ReplaceTitle RT = new ReplaceTitle();
	/* Return the braille string corresponding to the ID. */
	public String Multi_DicConv(String org) {
		int i;
		// org must be a digit from 0 to 9. Anything else throws.
		i = Integer.parseInt(org);
		return id_value[i][1];
	}
	
	/* Returns a braille string equivalent to the argument string, or an empty string if the result is "80". */
	public String Multi_NameWithoutSP(String org) {
		String brl = RT.StringToBrailleCode_ml(org);
		if(brl.equals("80")) {
			return "";
		}
		return brl;
	}

	/* Returns a braille string equivalent to the argument string. */
	public String Multi_Name(String org) {
		return RT.StringToBrailleCode_ml(org);
	}
	
	/**
	 * Returns column 2 of the first row whose column 0 equals org. part_name1 is searched first,
	 * then part_name2, and "-1" is returned when neither matches.
	 */
	public String Multi_para(String org){
		int i;
		
		for(i = 0; i < RT.part_name1.length; i++){
			if(org.equals(RT.part_name1[i][0]))
				break;
		}
		/* パートが一致した場合 */
		if(i != RT.part_name1.length){
			return RT.part_name1[i][2];
		}
		
		else{
			/* 一致しない場合 */
			for(i = 0; i < RT.part_name2.length; i++){
				if(org.equals(RT.part_name2[i][0]))
					break;
			}
		}
		// Only reached after part_name1 had no match.
		if(i == RT.part_name2.length){
			return "-1";
		}
		else{
			return RT.part_name2[i][2];
		}
	}
	
	
    /* Conversion dictionary. */
    private static final 	String id_value[][] = {
    	{"0", "23"},
    	{"1", "10"},
    	{"2", "30"},
    	{"3", "11"},
    	{"4", "13"},
    	{"5", "12"},
    	{"6", "31"},
    	{"7", "33"},
    	{"8", "32"},
    	{"9", "21"},
    };
}
