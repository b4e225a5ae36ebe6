package ElvaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import param.exec_paramter;

/**
 * BaseChange.change on a two-staff MusicXML 2.0 piano score in G major, 3/4: right hand G4, A4-B4,
 * rest | dotted C5, F#4, G4; left hand G2-D3-B3 chord, D3 | rest, C3-E3 chord, G2. Every path
 * gives the same key/time line and hands.
 */
public class BaseChangeTest {
	private static final String BRAILLE = "\n    %#C4\n.>\"\\IJV ?'\"G\\<K\n_>^R9+_: V?+^\\<K\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File resource(String name) throws Exception {
		return new File(BaseChangeTest.class.getResource(name).toURI());
	}

	private static File piano() throws Exception {
		return resource("piano.xml");
	}

	private static void assertBraille(String out) {
		assertTrue(out, out.contains(BRAILLE));
	}

	@Test
	public void defaultPathGivesBothHandsAndWritesSidm() throws Exception {
		File sidm = new File(exec_paramter.dirpath + "SIDM_Result_b.xml");
		sidm.delete();
		assertBraille(new BaseChange().change(piano(), new exec_paramter()));
		assertTrue(sidm.isFile());
	}

	@Test
	public void otherPathsGiveTheSameBraille() throws Exception {
		exec_paramter single = new exec_paramter();
		single.MultiPartSelection = 0;
		assertBraille(new BaseChange().change(piano(), single));
		exec_paramter melody = new exec_paramter();
		melody.TypeMelody = 2;
		assertBraille(new BaseChange().change(piano(), melody));
	}

	@Test
	public void scoreWithoutVoiceTakesTheMelodyPath() throws Exception {
		File noVoice = tmp.newFile("novoice.xml");
		Files.writeString(noVoice.toPath(),
				Files.readString(piano().toPath()).replaceAll("<voice>\\d</voice>", ""));
		exec_paramter para = new exec_paramter();
		assertBraille(new BaseChange().change(noVoice, para));
		assertEquals(2, para.TypeMelody);
	}

	/** One staff, G4 A4 B4 with D5 in a second voice on the third beat: PartialInAccord merges them. */
	@Test
	public void twoVoicesInOneHandMerge() throws Exception {
		String out = new BaseChange().change(resource("twovoices.xml"), new exec_paramter());
		assertTrue(out, out.contains("\n\"\\[.K\"W\"1.:<K\n"));
	}

	/** Down 8 semitones: G major becomes B major, G4 becomes B3, G2 becomes B1. */
	@Test
	public void transposingDownEightSemitones() throws Exception {
		exec_paramter para = new exec_paramter();
		para.transcription_notes = -8;
		String out = new BaseChange().change(piano(), para);
		assertTrue(out, out.contains("\n    #E%#C4\n.>_WDEV $'_IW<K\n_>@T9+^] V$+@W<K\n"));
	}

	/** D major from measure 2, down 2 semitones: F major turns to C major, a natural in each hand. */
	@Test
	public void transposedKeyChangeToCCancelsTheFlat() throws Exception {
		File score = tmp.newFile("keychange.xml");
		Files.writeString(score.toPath(), Files.readString(piano().toPath()).replace("<measure number=\"2\">",
				"<measure number=\"2\"><attributes><key><fifths>2</fifths></key></attributes>"));
		exec_paramter para = new exec_paramter();
		para.transcription_notes = -2;
		String out = new BaseChange().change(score, para);
		assertTrue(out, out.contains("\n.>'* \"<\"W'F]<K\n_>'* V\"<^W+]<K\n"));
	}

	/** Kana words on eighths, with "abc" where the lyric row wraps: the letter sign stays. */
	@Test
	public void wrappedLyricKeepsLetterSign() throws Exception {
		String out = new BaseChange().change(resource("lyrics.xml"), new exec_paramter());
		assertTrue(out, out.endsWith("\n    ;;ABC2;-TK2\n"));
	}

	/** A lyric wider than the line gets a line of its own, and the conversion ends. */
	@Test(timeout = 60000)
	public void overlongLyricEnds() throws Exception {
		String xml = Files.readString(resource("lyrics.xml").toPath())
				.replace("<text>とな</text>", "<text>かきくけこさしすせそたちつてとなにぬねのはひふへほまみむめも</text>");
		String out = new BaseChange().change(xml, new exec_paramter());
		assertTrue(out, out.endsWith("\n    ;-*<%$[:\\?]WORNQTKLMPSUVX&!Z(Y=)2\n"));
	}

	/** The first lyric, numbered "chorus", is left out, as hasLyricAndNumber does. */
	@Test
	public void lyricWithANonNumericNumberIsSkipped() throws Exception {
		File score = tmp.newFile("chorus.xml");
		Files.writeString(score.toPath(), Files.readString(resource("lyrics.xml").toPath())
				.replaceFirst("<lyric number=\"1\">", "<lyric number=\"chorus\">"));
		String out = new BaseChange().change(score, new exec_paramter());
		assertTrue(out, out.contains("\n  ;2;%$2;[:2;\\?2;]W2;OR21\n"));
	}

	/** A score that is not well-formed gives an empty result on both paths. */
	@Test
	public void unreadableScoreGivesAnEmptyResult() throws Exception {
		File broken = tmp.newFile("broken.xml");
		Files.writeString(broken.toPath(), Files.readString(piano().toPath()).substring(0, 600));
		assertEquals("", new BaseChange().change(broken, new exec_paramter()));
		exec_paramter single = new exec_paramter();
		single.MultiPartSelection = 0;
		assertEquals("", new BaseChange().change(broken, single));
	}

	/** C4-E4-G4 staccato on every note, then C4-E4-G4 with an accent on E4 and a staccato on G4. */
	@Test
	public void chordKeepsEachArticulationOnce() throws Exception {
		String out = new BaseChange().change(resource("chords.xml"), new exec_paramter());
		assertTrue(out, out.contains("\n8\"\\+9.88\\+9V<K\n"));
	}

	@Test
	public void threadLeavesTheResultInBase() throws Exception {
		BaseChangeThread thread = new BaseChangeThread();
		thread.change(piano(), new exec_paramter());
		thread.join();
		assertBraille(exec_paramter.base);
	}
}
