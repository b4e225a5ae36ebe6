/*
 * Tests the catalogue search of SMPScoreDBList: a match gives one link string per score, and no
 * match or an unreadable catalogue gives null.
 */
package param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class SMPScoreDBListTest {

	private final String catalogue;

	public SMPScoreDBListTest() throws Exception {
		catalogue = new File(getClass().getResource("/param/catalogue.xml").toURI()).getPath();
	}

	@Test
	public void everyKeywordMustMatchTitleComposerOrFileName() {
		// Two keywords joined by a comma and an ideographic space; only the entry matching both is
		// returned.
		String[] links = new SMPScoreDBList().getSMPScoreDBList(catalogue, "Minuet,\u3000bach_", 10);
		assertArrayEquals(new String[] {
			"<A href=\"http://braille-lab.example/BrailleMUSE_TEST2/SelectScoreSMEx.jsp?k=1\">Minuet in G</A>Bach"},
			links);
	}

	@Test
	public void noMatchOrMissingCatalogueGivesNull() {
		assertNull(new SMPScoreDBList().getSMPScoreDBList(catalogue, "Chopin", 10));
		assertNull(new SMPScoreDBList().getSMPScoreDBList(catalogue + ".missing", "Minuet", 10));
	}
}
