package SellaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import param.exec_paramter;

/**
 * MusicXML 1.0/1.1 through BaseChange110 on a two-staff piano score (G major, 3/4, a chord, a rest,
 * a final bar): every path gives the same key/time line and the same two hands.
 */
public class BaseChange110Test {

	private static final String BRAILLE = "    %#C4\n.>\"\\IJV ?\"]\\<K\n_>^R9+_: V?+^\\<K\n";

	private static File score() throws Exception {
		return new File(BaseChange110Test.class.getResource("/sella/piano11.xml").toURI());
	}

	// The caller's route: ElvaVo.BaseChange hands 1.1 to BaseChange110, default MultiPart and voice sheet
	@Test
	public void piano11ThroughElvaVoBaseChange() throws Exception {
		String result = new ElvaVo.BaseChange().change(score(), new exec_paramter());
		assertTrue(result, result.endsWith(BRAILLE));
	}

	// 1.0 without <voice>, as text: TypeMelody drops to 2, the no_fp melody sheet
	@Test
	public void musicXml10WithoutVoice() throws Exception {
		String xml = new String(Files.readAllBytes(score().toPath()), "UTF-8")
				.replace("1.1", "1.0").replaceAll("<voice>\\d</voice>", "");
		exec_paramter para = new exec_paramter();
		String result = new ElvaVo.BaseChange().change(xml, para);
		assertEquals(2, para.TypeMelody);
		assertTrue(result, result.endsWith(BRAILLE));
	}

	// MultiPartSelection 0: BaseChange110's own XSLT, then StructureChange and XB_Conv
	@Test
	public void ownXsltWithMultiPartSelection0() throws Exception {
		exec_paramter para = new exec_paramter();
		para.MultiPartSelection = 0;
		String result = new BaseChange110().change(score(), para);
		assertTrue(result, result.endsWith(BRAILLE));
	}

	// Melody path: TypeMelody 2 with MoveDirectionToRight 0 takes the sheet with dynamics
	@Test
	public void melodyPath() throws Exception {
		exec_paramter para = new exec_paramter();
		para.TypeMelody = 2;
		para.MoveDirectionToRight = 0;
		String result = new BaseChange110().change(score(), para);
		assertTrue(result, result.endsWith(BRAILLE));
	}

	// Melody path: a slur from the right hand to the left hand, then a left-hand slur over the
	// bar line that must survive the removal of the first pair
	@Test
	public void slurAcrossHandsThenOverBarline() throws Exception {
		exec_paramter para = new exec_paramter();
		para.TypeMelody = 2;
		para.MoveDirectionToRight = 0;
		File score = new File(BaseChange110Test.class.getResource("/sella/slur11.xml").toURI());
		String result = new BaseChange110().change(score, para);
		assertTrue(result, result.endsWith("    #D4\n.>.?\"CC:$] (<K\n_>_?\"C:$;B] \\^2[W?<K\n"));
	}

	private static File lyrics() throws Exception {
		return new File(BaseChange110Test.class.getResource("/sella/lyrics11.xml").toURI());
	}

	// The lyric row wraps before "abc": the letter sign before it must stay on the new line
	@Test
	public void wrappedLyricKeepsLetterSign() throws Exception {
		String result = new BaseChange110().change(lyrics(), new exec_paramter());
		assertTrue(result, result.endsWith("\n    ;BABC2;-TK2\n"));
	}

	// A lyric wider than the line gets a line of its own, and the conversion ends
	@Test(timeout = 60000)
	public void overlongLyricEnds() throws Exception {
		String xml = new String(Files.readAllBytes(lyrics().toPath()), "UTF-8")
				.replace("<text>とな</text>", "<text>かきくけこさしすせそたちつてとなにぬねのはひふへほまみむめも</text>");
		String result = new BaseChange110().change(xml, new exec_paramter());
		assertTrue(result, result.endsWith("\n    ;-*<%$[:\\?]WORNQTKLMPSUVX&!Z(Y=)2\n"));
	}

	// A score that is not well-formed gives an empty result on both paths
	@Test
	public void unreadableScoreGivesAnEmptyResult() throws Exception {
		String xml = new String(Files.readAllBytes(score().toPath()), "UTF-8").substring(0, 600);
		assertEquals("", new BaseChange110().change(xml, new exec_paramter()));
		exec_paramter single = new exec_paramter();
		single.MultiPartSelection = 0;
		assertEquals("", new BaseChange110().change(xml, single));
	}

	// Articulations on several notes of a chord are all kept, each once
	@Test
	public void chordKeepsEachArticulationOnce() throws Exception {
		File chords = new File(BaseChange110Test.class.getResource("/ElvaVo/chords.xml").toURI());
		String xml = new String(Files.readAllBytes(chords.toPath()), "UTF-8").replace("2.0", "1.1");
		String result = new ElvaVo.BaseChange().change(xml, new exec_paramter());
		assertTrue(result, result.contains("\n8\"\\+9.88\\+9V<K\n"));
	}

	@Test
	public void threadLeavesResultInBase() throws Exception {
		BaseChangeThread thread = new BaseChangeThread();
		thread.change(score(), new exec_paramter());
		thread.join();
		assertTrue(exec_paramter.base, exec_paramter.base.endsWith(BRAILLE));
	}
}
