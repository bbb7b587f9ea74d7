/*
 * Checks RHFParser, which reads typed option values from an XML description by key, and
 * TestGaetan, which fetches such a description over HTTP. A typed getter must match the option's
 * declared type, and it throws a RuntimeException with a set message on a wrong type or an absent
 * key. Quoted numbers and whitespace-spaced arrays are cleaned, malformed XML yields no keys at
 * all, and a caller-given name and type list replaces the default one. The last test loads
 * sample.rhf from MediaServer, then switches the same instance to a served mono description.
 */
package io.rich360.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RHFParserTest {

    @Test
    public void defaultOptionsAreReadByType() throws Exception {
        // Read straight from the working directory, not over HTTP.
        RHFParser parser = new RHFParser(new String(Files.readAllBytes(Paths.get("stubs/media/sample.rhf"))));
        assertEquals(0.2f, parser.getFloatVal("version"), 0f);
        assertEquals(60, parser.getIntVal("frames"));
        assertEquals("STEREO_TB", parser.getStringVal("videoType"));
        assertArrayEquals(new String[] {"rich", "0"}, parser.getStringArrayVal("ray"));

        // fps is declared float in the default option list, so the int getter refuses it instead
        // of converting.
        RuntimeException wrongType = assertThrows(RuntimeException.class, () -> parser.getIntVal("fps"));
        assertEquals("Wrong option type for key fps. The correct type is float", wrongType.getMessage());
        assertThrows(RuntimeException.class, () -> parser.getStringVal("frames"));
        assertThrows(RuntimeException.class, () -> parser.getFloatVal("ray"));
        assertThrows(RuntimeException.class, () -> parser.getStringArrayVal("version"));
        RuntimeException missing = assertThrows(RuntimeException.class, () -> parser.getIntVal("size"));
        assertEquals("No such key : size", missing.getMessage());
    }

    @Test
    public void quotedFloatsAndSpacedArraysAreCleaned() {
        RHFParser parser = new RHFParser("<rhf><fps>\"29.97\"</fps><ray>\n  a   b\r\n c  </ray></rhf>");
        assertEquals(29.97f, parser.getFloatVal("fps"), 0f);
        assertArrayEquals(new String[] {"a", "b", "c"}, parser.getStringArrayVal("ray"));
    }

    @Test
    public void badXmlLeavesNoKeys() {
        // fps is never closed, so the whole parse fails and even the well-formed frames is not
        // kept.
        RHFParser parser = new RHFParser("<rhf><frames>60</frames><fps>30</rhf>");
        RuntimeException e = assertThrows(RuntimeException.class, () -> parser.getIntVal("frames"));
        assertEquals("No such key : frames", e.getMessage());
    }

    @Test
    public void givenOptionListIsUsedInsteadOfTheDefault() {
        // The names and types are parallel arrays. Only level is declared, so frames is missing
        // although it is in the XML.
        RHFParser parser = new RHFParser("<x><level>4</level><frames>60</frames></x>",
                new String[] {"level"}, new String[] {"int"});
        assertEquals(4, parser.getIntVal("level"));
        assertThrows(RuntimeException.class, () -> parser.getIntVal("frames"));
    }

    @Test
    public void testGaetanFetchesAndParsesTheRhf() throws Exception {
        MediaServer server = new MediaServer();
        try {
            TestGaetan gaetan = TestGaetan.instance();
            gaetan.setContext(Robolectric.setupActivity(Activity.class));
            gaetan.getLucky(server.url("sample.rhf"));
            // getParser stays false until the fetch and parse finish, and the response is only
            // handled while await runs the main looper.
            assertEquals(false, gaetan.getParser());
            MediaServer.await(gaetan::getParser);
            assertEquals("sample.m3u8", gaetan.returnTruc());
            // mSy is 0.5 for sample.rhf, which is STEREO_TB, and 1 for the MONO description served
            // below.
            assertEquals(0.5f, gaetan.mSy, 0f);
            server.files.put("mono.rhf", RayFramesTest.BIG_RHF.getBytes());
            // The same instance fetches again, this time a name the server answers from files.
            gaetan.setRhfUrl(server.url("mono.rhf"));
            MediaServer.await(gaetan::getParser);
            assertEquals(1f, gaetan.mSy, 0f);
        } finally {
            server.stop();
        }
    }
}
