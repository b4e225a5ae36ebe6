/*
 * Holds nine fixed lookup tables for harmony elements and translates a value from the selected
 * table into text or a digit-string code. A caller first selects a table with
 * SelectandGetNameNode, which returns that table's element name, and then calls DicConv or
 * DicConv2 to search it. The selection stays in force until the next select.
 */
package ElvaVo;

/**
 * dictionary for harmony
 */
class DicHarmony {
	public DicHarmony() {
		dicnum = -1;
	}

	public int NumCategory() {
		return num_dic_category;
	}

	/**
	 * Numbers 0–8 select root-step, root-alter, kind, degree-type, degree-alter, degree-value, the
	 * closing degree-type table, bass-step and bass-alter. Any other number clears the table and
	 * returns null.
	 */
	public String SelectandGetNameNode(int n) {
		dicnum = n;
		dic_current = null;
		switch (dicnum) {
		case 0:
			dic_current = root_step;
			break;
		case 1:
			dic_current = root_alter;
			break;
		case 2:
			dic_current = kind;
			break;
		case 3:
			dic_current = degree_type;
			break;
		case 4:
			dic_current = degree_alter;
			break;
		case 5:
			dic_current = degree_value;
			break;
		case 6:
			dic_current = degree_type_end;
			break;
		case 7:
			dic_current = bass_step;
			break;
		case 8:
			dic_current = bass_alter;
			break;
		default:
			break;
		}

		if (dic_current == null) return null;

		return dic_current[0][0];
	}

	private int dicnum = -1; // current dictionary selected
	private String[][] dic_current = null; // current dictionary
	private static final int num_dic_category = 9;

	public String DicConv(String org) {

		// Returns null before any selection, and after a select with an out-of-range number, since
		// dicnum keeps that number.
		if (dicnum < 0 || dicnum > 8) return null;

		// Searches rows 1 to the count in row 0; i ends at count + 1 when nothing matches. With
		// kind selected, "minor" yields "m".
		int i = 1;
		for (; i <= Integer.parseInt(dic_current[0][1])
				&& (!org.equals(dic_current[i][0])); i++)
			;

		if (i == Integer.parseInt(dic_current[0][1]) + 1) return null;

		return dic_current[i][1];
	}

	/**
	 * Same search as DicConv, but returns the third column, for example "51" for "minor" in kind.
	 */
	public String DicConv2(String org) {

		if (dicnum < 0 || dicnum > 8) return null;

		int i = 1;
		for (; i <= Integer.parseInt(dic_current[0][1])
				&& (!org.equals(dic_current[i][0])); i++)
			;

		if (i == Integer.parseInt(dic_current[0][1]) + 1) return null;

		return dic_current[i][2];
	}

	/**
	 * Row 0 holds the element name and the entry count as a string, and each later row holds
	 * value, text and code. The count must equal the number of rows that follow, or the search
	 * stops short or runs past the end.
	 */
	private static final String[][] root_step = { { "root-step", "7" },
			{ "A", "A", "0410" }, { "B", "B", "0430" }, { "C", "C", "0411" },
			{ "D", "D", "0413" }, { "E", "E", "0412" }, { "F", "F", "0431" },
			{ "G", "G", "0433" } };

	private static final String[][] root_alter = { { "root-alter", "3" },
			{ "0", "", "" }, { "1", "#", "15" }, { "-1", "b", "34" } };

	private static final String[][] kind = { { "kind", "24" },
			{ "major", "", "" }, { "minor", "m", "51" },
			{ "augmented", "aug", "105433" }, { "diminished", "dim", "132151" },
			{ "dominant", "7", "4733" },
			{ "major-seventh", "M7", "5110234733" },
			{ "minor-seventh", "m7", "514733" },
			{ "diminished-seventh", "dim7", "1321514733" },
			{ "augmented-seventh", "aug7", "1054334733" },
			{ "half-diminished", "??", "5147336634471266" },
			{ "major-minor", "mM7", "515110234733" },
			{ "major-sixth", "M6", "5112234731" },
			{ "minor-sixth", "m6", "514731" },
			{ "dominant-ninth", "9", "4721" },
			{ "major-ninth", "M9", "5110234721" },
			{ "minor-ninth", "m9", "514721" },
			{ "dominant-11th", "11", "471010" },
			{ "major-11th", "M11", "511023471010" },
			{ "minor-11th", "m11", "51471010" },
			{ "dominant-13th", "13", "471011" },
			{ "major-13th", "M13", "511023471011" },
			{ "minor-13th", "m13", "51471011" },
			{ "suspended-second", "sus2", "6154614730" },
			{ "suspended-fourth", "sus4", "6154614713" } };

	/**
	 * A null in the text column makes DicConv return null for a value it found, the same result as
	 * not found.
	 */
	private static final String[][] degree_alter = { { "degree-alter", "3" },
			{ "0", null, "" }, { "1", "#", "15" }, { "-1", "b", "34" } };

	private static final String[][] degree_value = { { "degree-value", "13" },
			{ "0", null, "" }, { "1", "1", "4710" }, { "2", "2", "4730" },
			{ "3", "3", "4711" }, { "4", "4", "4713" }, { "5", "5", "4712" },
			{ "6", "6", "4731" }, { "7", "7", "4733" }, { "8", "8", "4732" },
			{ "9", "9", "4721" }, { "11", "11", "471010" },
			{ "12", "12", "471030" }, { "13", "13", "471011" } };

	private static final String[][] degree_type = { { "degree-type", "2" },
			{ "alter", "(", "66" }, { "add", "add", "101313" } };

	/**
	 * Shares the name "degree-type" with table 3 but supplies the closing text: ")" for alter and
	 * null for add.
	 */
	private static final String[][] degree_type_end = {
			{ "degree-type", "2" }, { "alter", ")", "66" }, { "add", null, "" } };

	private static final String[][] bass_step = { { "bass-step", "7" },
			{ "A", "/A", "4110" }, { "B", "/B", "4130" }, { "C", "/C", "4111" },
			{ "D", "/D", "4113" }, { "E", "/E", "4112" }, { "F", "/F", "4131" },
			{ "G", "/G", "4133" } };

	private static final String[][] bass_alter = { { "bass-alter", "3" },
			{ "0", "", "" }, { "1", "#", "15" }, { "-1", "b", "34" } };
}
