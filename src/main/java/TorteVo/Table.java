/*
 * Loads two CSV lookup tables at start-up and answers lookups on them: a conversion table keyed by
 * element name and a words table keyed by exact string. initialize must run first. It sizes the
 * conversion array, reads it, builds a per-letter index over it, sets the fallback entry and then
 * reads the words table, returning -1 if either file fails with an I/O error. All state is static
 * and shared. getContent and getWordsContents fall back to entries with procType 99, while
 * getWordsProcType returns 0 when nothing matches.
 */
package TorteVo;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileReader;
import java.io.IOException;

//変換テーブル
public class Table{
    static tableContents table0;	//未定義用データ構造
    static tableContents[] table;	//変換テーブル本体
    static int table_length;		//変換テーブル数
    static tableIndex[] table_index;	//a-zの先頭、最終のIndex
    static wordsTable[] words_table;	//wordsテーブル本体
    static int words_table_length;	//wordsテーブル数
    static wordsTable default_wt;	//未定義用データ構造

    //序処理
    public static int initialize(){
	//変換テーブルの配置
        asignTable(400);
	
	//変換テーブルの読み込み
        try{
            // table_length is the number of rows actually read, while asignTable sized the array
            // to 400.
            table_length = readCsv();
        } catch (IOException e){
            System.err.println("jisho.cvs read: I/O エラーです");
            return -1;
        }

	//インデックステーブルの作成
        makeIndex();

	//未定義用データ構造の設定
        table0 = new tableContents();
        // procType 99 marks the entry returned for comments and for names the table lacks.
        table0.procType = 99;

	//wordsテーブルの読み込み
        try{
            readWordsCsv();
        } catch (IOException e){
            System.err.println("words.cvs read: I/O エラーです");
            return -1;
        }
	return 0;
    }

    public static void asignTable(int num){
        table = new tableContents[num];
    }

    //インデックステーブルの作成
    public static void makeIndex(){
        table_index = new tableIndex[26];
        for (int i = 0; i < 26; i++){
            table_index[i] = new tableIndex();
        }

        for (int i = 0; i < 26; i++){
            // first 1000 and last 0 make a letter with no rows an empty range, so getContent's
            // loop runs zero times and returns table0.
            table_index[i].first = 1000;
            table_index[i].last = 0;
        }

	int n;
        for (int i = 0; i < table_length; i++){
            // Rows are indexed by first character minus 'a', so each name must begin with a
            // lowercase a to z. Rows of one letter need not be adjacent, because getContent
            // compares every row between first and last.
            n = table[i].nodeName.charAt(0) - 97;
            if (table_index[n].first > i)
		    table_index[n].first = i;
            if (table_index[n].last < i)
		    table_index[n].last = i;
        }
    }
	
    //変換テーブルの内容取得
    public static tableContents getContent(String name){
	int n;
        tableContents table_content = table0;

	//コメントの場合は無条件に未定義用データ構造を採用
        if (name.equals("#comment")) return table_content;

	//インデックステーブルを参照しながら変換テーブル本体の内容取得
	n = name.charAt(0) - 97;
        for (int i = table_index[n].first; i <= table_index[n].last; i++){
            if (name.equals(table[i].nodeName)){
                table_content = table[i];
		//該当する対象が見つかった場合は見つかった内容を採用して処理を終了
                break;
            }
        }
        return table_content;
    }

    //変換テーブルの長さの取得
    public static int getLength(){
        return table_length;
    }

    //変換テーブルの読み込み
    public static int readCsv() throws IOException{
        CSVReader reader = new CSVReader(new FileReader(TorteVo_2.tableFile));
        String[] readData;
        int n = 0;
        try {

        // Columns 1, 4, 6, 9 to 15 and 18 are read, and empty numeric columns become 0; a
        // non-numeric value throws NumberFormatException, which initialize's IOException catch
        // does not handle.
        while ((readData = reader.readNext()) != null){
            table[n] = new tableContents();
            table[n].nodeName = readData[1];
            table[n].procType = Integer.parseInt(readData[4]);

            if (!readData[6].equals("")){
                table[n].outputProcType = Integer.parseInt(readData[6]);
            }else {
                table[n].outputProcType = 0;
            }

            table[n].nodeNameOut = readData[9];

            if (!readData[10].equals(""))
            {
				table[n].valueType = Integer.parseInt(readData[10]);
            }
            else
            {
				table[n].valueType = 0;
            }
            table[n].valueName = readData[11];


            if (!readData[12].equals(""))
            {
		table[n].attributeType = Integer.parseInt(readData[12]);
            }
            else
            {
		table[n].attributeType = 0;
            }
            table[n].attributeValue = readData[13];


            if (!readData[14].equals(""))
            {
		table[n].type_r = Integer.parseInt(readData[14]);
            }
            else
            {
		table[n].type_r = 0;
            }
            table[n].valueType_r = readData[15];

            if (!readData[18].equals(""))
            {
		table[n].d_position = Integer.parseInt(readData[18]);
            }
            else
            {
		table[n].d_position = 0;
            }

            n++;
        }
        } finally {
            // Closing in finally releases the file even when a row fails to parse.
            reader.close();
        }

        return n;
    }

    public static void readWordsCsv() throws IOException{
        CSVReader reader = new CSVReader(new FileReader(TorteVo_2.wordsFile));
        String[] readData;

        int n = 0;
        try {

	readData = reader.readNext();
	// The first row's third column sizes the array, and words_table_length is later reset to the
	// number of rows actually read.
	words_table_length = Integer.parseInt(readData[2]);

        words_table = new wordsTable[words_table_length];

	readData = reader.readNext(); //word-table's caption

        while ((readData = reader.readNext()) != null){
	    words_table[n] = new wordsTable();
	    words_table[n].strings = readData[1];
	    words_table[n].procType = Integer.parseInt(readData[2]);
	    words_table[n].nodeNameOut = readData[3];
	    words_table[n].valueName = readData[4];
	    words_table[n].type_a = readData[5];
            n++;
        }
        words_table_length = n;
        } finally {
            reader.close();
        }

	// Fallback for getWordsContents when no string matches: procType 99 with output name
	// word-full.
	default_wt = new wordsTable();
	default_wt.procType = 99;
	default_wt.nodeNameOut = "word-full";
    }

    public static int getWordsProcType(String name){
	int rc = 0;

	for ( int i = 0 ; i < words_table_length ; i++ )
	{
	    // Exact, case-sensitive comparison; the first matching row wins.
	    if ( words_table[i].strings.equals(name))
	    {
		rc = words_table[i].procType;
		break;
	    }
	}

	return rc;
    }

    public static wordsTable getWordsContents(String name){
	wordsTable content = new wordsTable();
	content = default_wt;

	for (int i = 0; i < words_table_length; i++){
	    if (words_table[i].strings.equals(name)){
		content = words_table[i];
		break;
	    }
	}
        return content;
    }
}
