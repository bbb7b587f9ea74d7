/*
 * Drives UnityActivity's video playback through Robolectric's ShadowMediaPlayer, which simulates
 * playback from the MediaInfo registered for a URL. decoder registers a duration, and play sets up
 * a view in the order a host script would, recording TexturePlayerListener callbacks in calls. The
 * tests cover start, pause, seek, end and stop; autostart; quality levels from a master playlist,
 * with automatic step-down on buffering and switching by hand; and a one-level media playlist.
 * Playback time moves only as the tests idle the main looper, so positions follow idleFor.
 */
package io.rich360.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TexturePlayerTest {
    private MediaServer server;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static ShadowMediaPlayer.MediaInfo decoder(String url, int durationMs) {
        // The second MediaInfo argument is the preparation delay, here 0 ms.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        // The key must equal the data source the player is later given, so tests pass the same
        // server.url string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    /** As a Unity script does: description, texture id, surface; the test's listener records. */
    UnityActivity play(String url) throws Exception {
        UnityActivity view = new UnityActivity();
        view.setRhfUrl(url, "EQUIRECT", "MONO", "SPHERE");
        MediaServer.await(view::getParser);
        view.setTextureId(7);
        view.getTexturePlayerListener(new TexturePlayer.TexturePlayerListener() {
            public void onQualityChange(int level) { calls.add("quality " + level); }
            public void onPlayerReady() { calls.add("ready"); }
            public void onBuffering() { calls.add("buffering"); }
            public void onEnded() { calls.add("ended"); }
        }, 0);
        calls.clear();
        // The surface comes last, after the description and texture id are set.
        view.setSurface(new Surface(new SurfaceTexture(7)));
        return view;
    }

    @Test
    public void playbackRunsPausesSeeksAndEnds() throws Exception {
        decoder(server.url("clip.mp4"), 2000);
        UnityActivity view = play(server.url("clip.mp4"));
        // Before the player is ready, getTexturePlayer is false, the duration reads 0 and the view
        // counts as paused.
        assertFalse(view.getTexturePlayer());
        assertEquals(0, view.duration());
        assertTrue(view.isPaused());

        MediaServer.await(view::isReady);
        // The logger is private, so reflection is used to watch its queue.
        Field field = UnityActivity.class.getDeclaredField("mRich360Logger");
        field.setAccessible(true);
        Rich360Logger logger = (Rich360Logger) field.get(view);
        // Waits for the queue to be sent, so the count below starts from zero.
        MediaServer.await(logger.mLogs::isEmpty);
        assertEquals("[ready]", calls.toString());
        assertEquals(2000, view.duration());
        assertEquals(1, view.levels());
        view.volume(0.5f);
        assertEquals(0.5f, view.volume(), 0f);

        view.start();
        MediaServer.idleFor(500);
        long position = view.currentPosition();
        // The range allows for looper steps around the 500 ms idled.
        assertTrue(position >= 400 && position <= 600);
        view.pause();
        assertTrue(view.isPaused());
        MediaServer.idleFor(500);
        // The position does not move while paused.
        assertEquals(position, view.currentPosition());

        view.seek(1800);
        view.resume();
        assertFalse(view.isPaused());
        // play, pause, seek and the toggle's one play
        assertEquals(4, logger.mLogs.size());
        assertFalse(view.isDonePlaying());
        MediaServer.idleFor(500);
        // 1800 plus 500 ms passes the 2000 ms end. ended fires once and the view reports paused.
        assertTrue(view.isDonePlaying());
        assertTrue(view.isPaused());
        assertEquals("[ready, ended]", calls.toString());

        // after stop, start plays again from the beginning
        view.stop();
        view.start();
        MediaServer.idleFor(100);
        assertTrue(view.currentPosition() < 500);

        // finish ends the log's sending
        view.finish();
        // After finish, a full 10 s period must leave the queue's size unchanged, so nothing is
        // posted from it.
        int left = logger.mLogs.size();
        MediaServer.idleFor(10000);
        Thread.sleep(200);
        assertEquals(left, logger.mLogs.size());
    }

    @Test
    public void autostartPlaysOnceReady() throws Exception {
        decoder(server.url("clip.mp4"), 2000);
        UnityActivity view = new UnityActivity();
        view.setAutostart(true);
        view.setRhfUrl(server.url("clip.mp4"), "EQUIRECT", "MONO", "SPHERE");
        view.setTextureId(3);
        view.setSurface(new Surface(new SurfaceTexture(3)));
        MediaServer.await(view::isReady);
        MediaServer.idleFor(300);
        assertFalse(view.isPaused());
        assertTrue(view.currentPosition() > 0);
    }

    @Test
    public void masterPlaylistGivesLevelsThatSwitchByHandOrStepDownOnBuffering() throws Exception {
        // high.mp4 reports buffering start at 300 ms, while low.mp4 plays with no events.
        decoder(server.url("high.mp4"), 2000)
                .scheduleInfoAtOffset(300, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        decoder(server.url("low.mp4"), 2000);
        UnityActivity view = play(server.url("sample.rhf"));
        MediaServer.await(view::isReady);
        // sample.rhf's video is a playlist with two levels. Level 0 is the full one, 1280x640.
        assertEquals(2, view.getNumberofQuality());
        assertEquals(1280, view.getWidthLevel());
        assertEquals(640, view.getHeightLevel());
        assertEquals(0, view.getLevel());
        assertTrue(view.isAutoQuality());

        // auto mode: buffering on the full level steps down to the next one, keeping the position
        view.start();
        MediaServer.idleFor(400);
        assertEquals("[ready, buffering, quality 1]", calls.toString());
        assertEquals(1, view.getLevel());
        // Level 1 plays at half resolution.
        assertEquals(0.5f, view.getResolution(), 0f);
        assertTrue(view.isAutoQuality());
        MediaServer.idleFor(100);
        // The position after the switch continues from the point of the buffering, not from 0.
        assertTrue(view.currentPosition() >= 300);
        assertFalse(view.isPaused());

        // by hand: auto mode ends, and steps stay within bounds
        view.setQualityDown();
        // Already at the lowest level, so the level stays 1, but auto mode still ends.
        assertEquals(1, view.getLevel());
        assertFalse(view.isAutoQuality());
        view.setQualityUp();
        assertEquals(0, view.getLevel());
        view.setQualityUp();
        // Level 0 is the upper bound.
        assertEquals(0, view.getLevel());
        view.setLevel(1);
        assertEquals(1, view.getLevel());
        // Only real changes call back: the step down at level 1 and the second step up at 0 add
        // nothing.
        assertEquals("[ready, buffering, quality 1, quality 0, quality 1]", calls.toString());
    }

    @Test
    public void mediaPlaylistIsOneLevel() throws Exception {
        // A media playlist holding segments but no variant streams.
        server.files.put("one.m3u8", "#EXTM3U\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes());
        // The fileName now names the playlist, and ray becomes the single name "0".
        server.files.put("one.rhf", RayFramesTest.BIG_RHF.replace("big.mp4", "one.m3u8").replace(">big<", ">0<").getBytes());
        decoder(server.url("one.m3u8"), 2000);
        UnityActivity view = play(server.url("one.rhf"));
        MediaServer.await(view::isReady);
        assertEquals(1, view.levels());
    }
}
