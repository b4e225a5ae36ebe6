package TorteVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Runs TorteVo_2 as its user does: its own JVM under Xvfb (main opens a window and calls
 * System.exit), started in target/test-classes/torte, with the shipped tables and stylesheet.
 */
public class TorteVo_2Test {

    private static final File DIR = new File(TorteVo_2Test.class.getResource("/torte").getPath());

    private static int run(String setting) throws Exception {
        Process p = new ProcessBuilder("xvfb-run", "-a",
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "TorteVo.TorteVo_2", setting)
                .directory(DIR).redirectErrorStream(true)
                .redirectOutput(new File(DIR, setting + ".out")).start();
        assertTrue("TorteVo_2 did not end", p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void convertsTwoStaffScore() throws Exception {
        File result = new File(DIR, "out/score_sidm.xml");
        result.getParentFile().mkdirs();
        result.delete();

        assertEquals(0, run("file_setting.xml"));
        assertFalse(read("score_log.txt"), read("score_log.txt").contains("W0"));
        assertFalse(new File(DIR, "out/tmp_score_sidm.xml").exists());

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(result);
        XPath x = XPathFactory.newInstance().newXPath();
        String m1 = "/braille-score/part[@id='P1']/measure[@number='1']";
        String m2 = "/braille-score/part[@id='P1']/measure[@number='2']";
        assertEquals("2", x.evaluate("count(/braille-score/part/measure)", doc));
        assertEquals("4", x.evaluate("count(//measure/hand[@_staff='1' or @_staff='2']/melody)", doc));
        assertEquals("8", x.evaluate("count(//melody//note[note-type])", doc));
        assertEquals("0", x.evaluate("count(//note[not(note-type)])", doc));
        // the chord keeps its notes, and its span before the rest and the last note
        String chord = m1 + "/hand[@_staff='1']/melody/chord[@_c-num='2']";
        assertEquals("E5C5", x.evaluate(chord + "/note[1]//step", doc) + x.evaluate(chord + "/note[1]//octave", doc)
                + x.evaluate(chord + "/note[2]//step", doc) + x.evaluate(chord + "/note[2]//octave", doc));
        assertEquals("4", x.evaluate(m1 + "/hand[@_staff='1']/melody/note[note-type/rest]/@_d-start", doc));
        assertEquals("G", x.evaluate(m1 + "/hand[@_staff='1']/melody/note[@_d-start='6']//step", doc));
        // the dotted half in the left hand lasts 6 divisions
        assertEquals("6", x.evaluate(m1 + "/hand[@_staff='2']/melody/note[note-type/dot]/@_d-end", doc));
        assertEquals("half", x.evaluate(m1 + "/hand[@_staff='2']/melody/note[note-type/dot]//type", doc));
        assertEquals("2", x.evaluate("count(" + m2 + "/hand/barline/light-heavy)", doc));
    }

    @Test
    public void reportsUnreadableInputAndTable() throws Exception {
        assertEquals(2, run("missing_score_setting.xml"));
        assertTrue(read("missing_score_log.txt"),
                read("missing_score_log.txt").contains("E00001 -0 File Name =no_such_score.xml Cannot read input file."));

        assertEquals(2, run("missing_table_setting.xml"));
        assertTrue(read("missing_table_log.txt"),
                read("missing_table_log.txt").contains("E00002 -0 Error occured at initializing exchange table."));
    }

    @Test
    public void splitsForwardIntoRestsWithVoiceAndLength() throws Exception {
        File result = new File(DIR, "out/forward_sidm.xml");
        result.getParentFile().mkdirs();
        result.delete();

        assertEquals(0, run("forward_setting.xml"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(result);
        XPath x = XPathFactory.newInstance().newXPath();
        String rest = "/braille-score/part/measure[@number='%s']/hand/melody/note[@_type-s='5th']";
        // every rest made from a forward keeps the forward's voice and staff
        assertEquals("2", x.evaluate("count(" + String.format(rest, "1") + ")", doc));
        assertEquals("0", x.evaluate("count(//note[@_type-s='5th']/note-type[not(voice) or not(staff)])", doc));
        // the new divisions of measure 2 set the beat, so the forward is split at beat 2
        assertEquals("4", x.evaluate(String.format(rest, "2") + "[@_d-start='2']/@_d-end", doc));
        // a one-division forward with divisions 3 keeps its length
        assertEquals("1", x.evaluate(String.format(rest, "3") + "/note-type/duration", doc));
    }

    @Test
    public void convertsScoreWithoutClefInFirstMeasure() throws Exception {
        // scaling given, no clef in measure 1: the fingering pass must not stop preprocessing
        assertEquals(0, run("noclef_setting.xml"));
        assertFalse(read("noclef_log.txt"), read("noclef_log.txt").contains("W0"));
    }

    @Test
    public void movesOffsetFingeringToTheNoteAtItsHeight() throws Exception {
        File result = new File(DIR, "out/fingers_sidm.xml");
        result.getParentFile().mkdirs();
        result.delete();

        // right hand in the treble clef: the fingering left of the chord, at E4's height, leaves C5
        assertEquals(0, run("fingers_setting.xml"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(result);
        XPath x = XPathFactory.newInstance().newXPath();
        assertEquals("E", x.evaluate("//chord/note[suffix/fingering]//step", doc));
    }

    @Test
    public void keepsSecondDirectionTypeAndUnnumberedTuplet() throws Exception {
        File result = new File(DIR, "out/marks_sidm.xml");
        result.getParentFile().mkdirs();
        result.delete();

        // a measure repeat runs to the end of the part: the attributes pass must not stop
        assertEquals(0, run("marks_setting.xml"));
        assertFalse(read("marks_log.txt"), read("marks_log.txt").contains("W0"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(result);
        XPath x = XPathFactory.newInstance().newXPath();
        // words and dynamics of one direction both reach the first note
        String prefix = "/braille-score/part/measure[@number='1']/hand/melody/note[1]/prefix";
        assertEquals("dolce", x.evaluate(prefix + "/word-full", doc));
        assertEquals("1", x.evaluate("count(" + prefix + "/dynamics/f)", doc));
        // a tuplet without number is level 1; the note after the grace note continues it
        assertEquals("1", x.evaluate("count(//time-modification[@_number='1'][@_type-s='continue'])", doc));
        assertEquals("3", x.evaluate("//time-modification[@_number='1'][@_type-s='stop']", doc));
    }

    @Test
    public void closesLogWhenNoWindowCanOpen() throws Exception {
        // without a display the progress window cannot open: the run ends with 1 and keeps its log
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "TorteVo.TorteVo_2", "headless_setting.xml")
                .directory(DIR).redirectErrorStream(true)
                .redirectOutput(new File(DIR, "headless_setting.xml.out")).start();
        assertTrue("TorteVo_2 did not end", p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(read("headless_log.txt"), read("headless_log.txt").contains("score.xml"));
        assertFalse(read("headless_setting.xml.out"), read("headless_setting.xml.out").contains("NullPointerException"));
    }
}
