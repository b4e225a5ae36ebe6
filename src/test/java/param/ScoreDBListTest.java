/*
 * Tests how ScoreDBList reads a server list file: the rows it builds, the part type looked up from
 * a score key, and the five built-in rows kept when the file is incomplete or missing.
 */
package param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ScoreDBListTest {

	private static String resource(String name) throws Exception {
		File dir = new File(ScoreDBListTest.class.getResource("/param").toURI());
		return new File(dir, name).getPath();
	}

	@Test
	public void readsServerListAndGivesPartByKey() throws Exception {
		ScoreDBList list = new ScoreDBList(resource("servers.xml"));
		String[][] rows = list.GetServerList();
		assertEquals(2, rows.length);
		assertArrayEquals(new String[] {"web1", "http://scores.example/web/", "xml", "1", "xml_20"}, rows[0]);
		// The local row is checked against exec_paramter.MusicXML_DB[0], not a literal.
		assertArrayEquals(new String[] {"local", exec_paramter.MusicXML_DB[0], "sdf", "0", "xml_11"}, rows[1]);
		assertEquals("xml_11", list.GetPartType("score.local"));
		// "other" names no listed server, so the lookup gives xml_10.
		assertEquals("xml_10", list.GetPartType("score.other"));
	}

	@Test
	public void incompleteOrMissingFileKeepsBuiltInRows() throws Exception {
		String[][] builtIn = new ScoreDBList().GetServerList();
		assertEquals(5, builtIn.length);
		// Incomplete and missing files must both leave the built-in rows unchanged.
		assertArrayEquals(builtIn, new ScoreDBList(resource("servers_incomplete.xml")).GetServerList());
		assertArrayEquals(builtIn, new ScoreDBList(resource("no_such_file.xml")).GetServerList());
	}
}
