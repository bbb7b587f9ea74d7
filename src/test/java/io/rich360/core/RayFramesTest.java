/*
 * Exercises RayBuffer, which downloads per-chunk ray files named from the description's ray option
 * and serves frames from them. It also checks how UnityActivity and OldMain behave around those
 * chunks. Each test gets its own MediaServer and an activity set as UnityPlayer.currentActivity.
 * serveChunk puts chunk data whose values encode their stored frame, so a returned float shows
 * which frame came back. The listener given by buffer records each chunk arrival and error in
 * calls, and the tests wait on the size of calls to know a download has ended. Other test classes
 * reuse BIG_RHF.
 */
package io.rich360.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RayFramesTest {
    // 300 frames, interval 3, 10 stored frames a chunk: chunks 0 to 10; a 2x2 mesh, 8 floats a frame
    static final String BIG_RHF = "<rhf><version>0.2</version><fileName>big.mp4</fileName><fps>30</fps>"
            + "<frames>300</frames><projectionType>EQUIRECT</projectionType><videoType>MONO</videoType>"
            + "<interval>3</interval><chunkFrames>10</chunkFrames><meshWidth>2</meshWidth>"
            + "<meshHeight>2</meshHeight><geometryType>SPHERE</geometryType><ray>big</ray></rhf>";

    private MediaServer server;
    private Activity activity;
    /**
     * Holds "chunk n" or "error n" in the order the listener is called.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        server.files.put("big.rhf", BIG_RHF.getBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Stored frame f holds f*100 + k in float k, as stubs/media's chunks do. */
    void serveChunk(int chunk) {
        // 320 bytes is 10 stored frames times 8 floats times 4 bytes.
        ByteBuffer b = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = chunk * 10; f < chunk * 10 + 10; f++) {
            // For example, chunk 8, stored frame 80, float 3 gives 80*100 + 3 = 8003.
            for (int k = 0; k < 8; k++) b.putFloat(f * 100 + k);
        }
        // The name is the ray option "big", then an underscore, the chunk number and ".ray".
        server.files.put("big_" + chunk + ".ray", b.array());
    }

    RayBuffer buffer(String rhf, int slots, int preload) {
        // The base URL ends in a slash, so chunk names are appended to it directly.
        return new RayBuffer(activity, server.url(""), new RHFParser(rhf), 0, slots, preload,
                new RayBuffer.RayBufferListener() {
                    public void onChunkArrival(int chunk) { calls.add("chunk " + chunk); }
                    public void onError(int errorCode) { calls.add("error " + errorCode); }
                });
    }

    static float[] floats(FloatBuffer b) {
        // The array is sized from limit, and rewind makes get read from the start whatever the
        // position.
        float[] a = new float[b.limit()];
        b.rewind();
        b.get(a);
        return a;
    }

    @Test
    public void missingChunkPausesThePlayerUntilItArrives() throws Exception {
        // Registers a 10 s clip under BIG_RHF's fileName with Robolectric's media player shadow.
        TexturePlayerTest.decoder(server.url("big.mp4"), 10000);
        UnityActivity view = new UnityActivity();
        view.setRhfUrl(server.url("big.rhf"), null, null, null);
        MediaServer.await(view::getParser);
        view.setTextureId(1);
        view.setSurface(new Surface(new SurfaceTexture(1)));
        MediaServer.await(view::isReady);
        view.start();
        MediaServer.idleFor(100);
        assertFalse(view.isPaused());

        // 8000 ms at 30 fps is frame 240, stored frame 80: chunk 8, past the preload window
        serveChunk(8);
        view.seek(8000);
        MediaServer.idleFor(1);
        // Right after the seek, chunk 8 has not arrived, so there is no frame data and the player
        // waits paused.
        assertEquals(0, view.getNearFrameBuffer().length);
        assertTrue(view.isPaused());
        assertFalse(view.TexturePlayerReady);

        MediaServer.await(() -> view.TexturePlayerReady);
        float[] frame = view.getNearFrameBuffer();
        // Stored frame 80, floats 0 to 7.
        assertArrayEquals(new float[] {8000, 8001, 8002, 8003, 8004, 8005, 8006, 8007}, frame, 0f);
        // frame 273 is in chunk 9, which is not served
        assertEquals(0, view.getNextFrameBuffer(270).length);
    }

    @Test
    public void oldMainShowsTheViewsPositionAndLevel() throws Exception {
        // A 2 s clip, given straight as an mp4 with the one-argument setRhfUrl.
        TexturePlayerTest.decoder(server.url("clip.mp4"), 2000);
        UnityActivity view = new UnityActivity();
        view.setRhfUrl(server.url("clip.mp4"));
        view.setSurface(new Surface(new SurfaceTexture(1)));
        OldMain main = new OldMain();
        main.mRichView = view;
        main.mFrameTextView = new TextView(activity);
        main.mQualityTextView = new TextView(activity);
        // onCreate reads mRichView and the text views, so they must be set first.
        main.onCreate(null);
        MediaServer.await(view::isReady);
        view.seek(700);
        MediaServer.idleFor(5);
        // The frame text shows the position in ms, and the quality text shows level 0, the only
        // level of a plain clip.
        assertEquals("700", main.mFrameTextView.getText().toString());
        assertEquals("0", main.mQualityTextView.getText().toString());
    }

    @Test
    public void chunksArePreloadedAheadOfTheLastFrameAsked() throws Exception {
        for (int c = 0; c < 11; c++) serveChunk(c);
        // 20 slots and preload 1: asking for chunk 0 fetches it and one chunk ahead.
        RayBuffer rays = buffer(BIG_RHF, 20, 1);
        // Null while chunk 0 is not loaded; the request starts its download.
        assertNull(rays.frame(0, 1));
        MediaServer.await(() -> calls.size() == 2);
        assertEquals(1, server.count("big_0.ray"));
        assertEquals(1, server.count("big_1.ray"));
        assertEquals(0, server.count("big_2.ray"));
        // Frame 4 rounds down to 3, which is stored frame 1 (values 100 to 107). With a second
        // argument of 2 the result holds those eight floats twice.
        assertArrayEquals(new float[] {100, 101, 102, 103, 104, 105, 106, 107, 100, 101, 102, 103,
                104, 105, 106, 107}, floats(rays.frame(4, 2)), 0f);

        // frame 31 is stored frame 10, the first of chunk 1; the window moves on to chunk 2
        assertEquals(1000, floats(rays.frame(31, 1))[0], 0f);
        MediaServer.await(() -> calls.size() == 3);
        assertEquals(1, server.count("big_2.ray"));
        // The preload stays one chunk ahead, so chunk 3 is not fetched.
        assertEquals(0, server.count("big_3.ray"));

        // the clip's last frame is stored frame 100, in chunk 10
        assertNull(rays.frame(299, 1));
        MediaServer.await(() -> calls.size() == 4);
        assertEquals(10000, floats(rays.frame(299, 1))[0], 0f);
    }

    @Test
    public void slotsAreReusedAndNoDownloadIsEvicted() throws Exception {
        // one slot: chunk 1 of the window waits rather than evict chunk 0
        serveChunk(0);
        // One slot with preload 1.
        RayBuffer rays = buffer(BIG_RHF, 1, 1);
        assertNull(rays.frame(0, 1));
        MediaServer.await(() -> calls.size() == 1);
        // Chunk 0 is still held in the single slot.
        assertEquals(0, floats(rays.frame(0, 1))[0], 0f);

        // two slots: chunk 0 fails, then takes its own slot again, so chunk 1 fits beside it
        calls.clear();
        server.files.clear();
        // No files are served now, so the download of chunk 0 started here fails, and the single
        // call is its error.
        rays = buffer(BIG_RHF, 2, 0);
        MediaServer.await(() -> calls.size() == 1);
        serveChunk(0);
        serveChunk(1);
        // Chunk 0 is asked again and refetched now that it is served.
        assertNull(rays.frame(0, 1));
        MediaServer.await(() -> calls.size() == 2);
        // Chunk 1 loads into the second slot.
        assertNull(rays.frame(31, 1));
        MediaServer.await(() -> calls.size() == 3);
        // Chunk 0 is still held, so no download replaced it.
        assertEquals(0, floats(rays.frame(0, 1))[0], 0f);
    }

    @Test
    public void failedChunkIsRetriedThenReported() throws Exception {
        // The ray name becomes "gone", and no file of that name is put.
        buffer(BIG_RHF.replace(">big<", ">gone<"), 20, 0);
        MediaServer.await(() -> calls.size() == 1);
        assertEquals("[error 0]", calls.toString());
        // The first attempt plus _RAY_RETRY_COUNT_ retries, then a single onError(0).
        assertEquals(1 + RayBuffer._RAY_RETRY_COUNT_, server.count("gone_0.ray"));
    }

    @Test
    public void framesMapToChunks() {
        // With interval 3 and 10 stored frames a chunk, each chunk covers 30 clip frames.
        RayBuffer rays = buffer(BIG_RHF, 20, 0);
        // a frame between stored ones rounds down to a multiple of the interval
        assertEquals(1, rays.chunkOfFrame(31));
        // chunkIndexOfFrame is the position inside the chunk: 31 rounds to 30, which is stored
        // frame 10, index 0 of chunk 1.
        assertEquals(0, rays.chunkIndexOfFrame(31));
        assertEquals(0, rays.chunkOfFrame(29));
        // 29 rounds to 27, which is stored frame 9, the last index of chunk 0.
        assertEquals(9, rays.chunkIndexOfFrame(29));
        // 298 rounds to 297, which is stored frame 99, index 9 of chunk 9.
        assertEquals(9, rays.chunkOfFrame(298));
        assertEquals(9, rays.chunkIndexOfFrame(298));
    }
}
