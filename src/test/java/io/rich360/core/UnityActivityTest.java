/*
 * Covers UnityActivity's entry point and the metadata it derives from a description. start adds
 * the fragment to UnityPlayer.currentActivity under TAG. An .rhf URL is fetched and parsed,
 * exposing its options and starting a RayBuffer for the level named rich. An .mp4 URL takes its
 * metadata from the arguments and refuses unknown values without changing the current state.
 * Registering a listener fires each hook once, and the frame-index helpers round to the interval
 * and clamp to the clip. Each test has its own MediaServer.
 */
package io.rich360.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startAttachesTheFragmentToTheUnityActivity() {
        UnityActivity.start("Game");
        // The fragment transaction runs on the main looper, so it is idled before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // Instance returns the same fragment that start attached.
        assertSame(UnityActivity.Instance(),
                UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(UnityActivity.TAG));
    }

    @Test
    public void rhfDescriptionIsReportedAndItsRichLevelStreamsRays() throws Exception {
        UnityActivity view = new UnityActivity();
        view.setRhfUrl(server.url("sample.rhf"), null, null, null);
        MediaServer.await(view::getParser);

        assertEquals("sample.m3u8", view.getFilename());
        // The video URL is resolved next to the description's URL on the same server.
        assertEquals(server.url("sample.m3u8"), view.getVideoURL());
        assertEquals("STEREO_TB", view.getXMLType());
        // STEREO_TB gives the stereo type TB.
        assertEquals("TB", view.getStereoType());
        assertTrue(view.isStereo());
        assertEquals(2, view.getXMLMeshW());
        assertEquals(2, view.getXMLMeshH());
        assertEquals(0.2f, view.getVersion(), 0f);
        assertEquals(30f, view.getVideoFPS(), 0f);
        assertEquals(60, view.getFrameCount());
        assertEquals("SPHERE", view.getGeometryType());
        assertEquals(1, view.getIsRich());
        // Index 1 is the ray option's second entry. Index 2 is past the end and returns an error
        // string instead of throwing.
        assertEquals("0", view.getLevelName(1));
        assertEquals("error ray index", view.getLevelName(2));
        // the level named "rich" has a RayBuffer, which preloads its chunks
        MediaServer.await(() -> server.count("rich_0.ray") == 1 && server.count("rich_1.ray") == 1);
        // the first chunk holds frame 0, which the view waits on from the start
        MediaServer.await(() -> view.TexturePlayerReady);
        // A 2x2 mesh gives 8 floats a frame.
        assertEquals(8, view.getNearFrameBuffer(0).length);

        // no videoType: mono
        server.files.put("mono.rhf", RayFramesTest.BIG_RHF.replace("MONO", "").getBytes());
        UnityActivity mono = new UnityActivity();
        mono.setRhfUrl(server.url("mono.rhf"), null, null, null);
        MediaServer.await(mono::getParser);
        assertEquals("MONO", mono.getXMLType());
    }

    @Test
    public void mp4TakesPlainMetadataAndRefusesUnknownTypes() {
        UnityActivity view = new UnityActivity();
        view.setRhfUrl(server.url("dir/clip.mp4"), "EQUIRECT", "STEREO_LR", "HEMISPHERE");
        // For an mp4 the parser state is true at once, with no fetch.
        assertTrue(view.getParser());
        assertEquals("clip.mp4", view.getFilename());
        assertEquals("LR", view.getStereoType());
        assertEquals("HEMISPHERE", view.getGeometryType());
        // Plain video gets a 60 by 30 mesh, is not rich and has no frame count.
        assertEquals(60, view.getXMLMeshW());
        assertEquals(30, view.getXMLMeshH());
        assertEquals(0, view.getIsRich());
        assertEquals(0, view.getFrameCount());

        // Refused here: the CUBEMAP projection, a bare "STEREO" type and CUBE geometry.
        assertThrows(InvalidParameterException.class,
                () -> view.setRhfUrl(server.url("other.mp4"), "CUBEMAP", "MONO", "SPHERE"));
        assertThrows(InvalidParameterException.class,
                () -> view.setRhfUrl(server.url("other.mp4"), "EQUIRECT", "STEREO", "SPHERE"));
        assertThrows(InvalidParameterException.class,
                () -> view.setRhfUrl(server.url("other.mp4"), "EQUIRECT", "MONO", "CUBE"));
        // The refused calls left the previous clip's values in place.
        assertEquals("clip.mp4", view.getFilename());
        assertEquals("LR", view.getStereoType());

        // the one-argument form takes the defaults
        view.setRhfUrl(server.url("plain.mp4"));
        assertEquals("plain.mp4", view.getFilename());
        assertEquals("MONO", view.getStereoType());
        assertEquals("PLANE", view.getGeometryType());
    }

    @Test
    public void listenerHooksFireAndClearRayBufferDropsTheBuffers() throws Exception {
        UnityActivity view = new UnityActivity();
        List<String> calls = new ArrayList<>();
        view.getTexturePlayerListener(new TexturePlayer.TexturePlayerListener() {
            public void onQualityChange(int level) { calls.add("quality " + level); }
            public void onPlayerReady() { calls.add("ready"); }
            public void onBuffering() { calls.add("buffering"); }
            public void onEnded() { calls.add("ended"); }
        }, 2);
        view.getRayBufferListener(new RayBuffer.RayBufferListener() {
            public void onChunkArrival(int chunk) { calls.add("chunk " + chunk); }
            public void onError(int errorCode) { calls.add("error " + errorCode); }
        }, 3, 0);
        assertArrayEquals(new String[] {"quality 2", "ready", "buffering", "ended", "chunk 3", "error 0"},
                calls.toArray());

        view.setRhfUrl(server.url("sample.rhf"), null, null, null);
        MediaServer.await(() -> view.TexturePlayerReady);
        view.clearRayBuffer();
        // Once the buffers are dropped, the next frame lookup throws.
        assertThrows(NullPointerException.class, () -> view.getNearFrameBuffer(0));
    }

    @Test
    public void frameIndicesRoundToTheIntervalAndClamp() throws Exception {
        UnityActivity view = new UnityActivity();
        view.setRhfUrl(server.url("sample.rhf"), null, null, null);
        MediaServer.await(view::getParser);
        // interval 3, 60 frames
        assertEquals(6, view.getNearFrameIndex(7));
        assertEquals(9, view.getNearFrameIndex(8));
        // Previous is one interval below the nearest stored frame, clamped at 0: for 1, 0 minus 3
        // becomes 0, and for 7, 6 minus 3 is 3.
        assertEquals(0, view.getPreviousFrameIndex(1));
        assertEquals(3, view.getPreviousFrameIndex(7));
        // Next is one interval above the nearest: for 5, 6 plus 3 is 9. For 58, 57 plus 3 is 60,
        // which is clamped to 59, the last of 60 frames.
        assertEquals(9, view.getNextFrameIndex(5));
        assertEquals(59, view.getNextFrameIndex(58));
    }
}
