/*
 * Bridges a Unity scene to a native 360° video player. A headless, retained fragment is reached
 * through a static instance. It loads an RHF description as XML over Volley, or fills in default
 * metadata for a plain mp4, and then builds a TexturePlayer that draws into a Unity-supplied
 * texture and surface. Unity reads the metadata fields back through getters, and per-level
 * RayBuffers supply float arrays for frames snapped to the RHF interval. The expected order is
 * setTextureId, then setRhfUrl, then polling getParser() until it is true, then setSurface (which
 * needs the base URL and file name), and only then the playback controls. When a frame's data is
 * missing, the player pauses and the frame is recorded in mWaitingOnFrame; the ray listener clears
 * it when a chunk covering that frame arrives.
 */
package io.rich360.core;

import android.app.Fragment;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.unity3d.player.UnityPlayer;

import java.nio.FloatBuffer;
import java.security.InvalidParameterException;

public class UnityActivity extends Fragment implements Rich360View {
    String gameObjectName;
    public static final String TAG = "UnityActivityPlugin";
    /**
     * RHF keys, paired by index with RHF_TYPES; each key corresponds to one mRhf* field below.
     */
    private static final String[] RHF_OPTIONS = new String[]
        {
            "version",
            "fileName",
            "fps","frames",
            "projectionType",
            "videoType",
            "interval",
            "chunkFrames",
            "meshWidth",
            "meshHeight",
            "geometryType",
            "ray"
        };
    /**
     * Declared type of the RHF key at the same index in RHF_OPTIONS, e.g. index 2 "fps" is a float
     * and the last key "ray" is a String Array.
     */
    public static final String[] RHF_TYPES = new String[]
        {
            "float",
            "String",
            "float",
            "int",
            "String",
            "String",
            "int",
            "int",
            "int",
            "int",
            "String",
            "String Array"
        };
    private Rich360Logger mRich360Logger;
    private UnityFragmentListener mUnityFragmentListener;
    public TexturePlayer.TexturePlayerListener mTexturePlayerListener;
    public RayBuffer.RayBufferListener mRayListener;
    public SurfaceTexture.OnFrameAvailableListener mSurfaceTextFrameListener;
    private RHFParser mParser;
    private String mBaseURL;
    /**
     * One slot per entry of the RHF "ray" list, indexed by quality level; slots whose name is "0"
     * stay null.
     */
    private RayBuffer[] mRayBuffers;
    /**
     * Passed to every RayBuffer constructor along with the preload count below.
     */
    private final int _RAY_BUFFER_COUNT_ = 20;
    private final int _RAY_PRELOAD_COUNT_ = 5;
    /**
     * Last quality level reported by a TexturePlayer listener; -1 until the first report.
     */
    public  int mExpectedLevel = -1;
    public boolean TexturePlayerReady = false;
    /**
     * Frame index that a no-argument get*FrameBuffer() could not serve; reset to -1 by the ray
     * listener once a chunk covering it arrives.
     */
    private int mWaitingOnFrame;
    /**
     * Frame offset added only by getCurrentFrameIndex(); the getNear/Previous/Next methods ignore
     * it.
     */
    private int delay = 0;
    private RequestQueue mRequestQueue;
    private Context mContext;
    /**
     * Set by XmlListener or either nonRichRhfData once the metadata fields are filled; exposed
     * through getParser() for polling.
     */
    boolean isRHFCreated = false;

    /**
     * Most recently constructed fragment; the constructor overwrites it, so Instance() and start()
     * always refer to the newest object.
     */
    private static UnityActivity m_instance;
    public int mTextureID;
    /**
     * Static, so it is shared by every instance; each setSurface replaces it and finish() clears
     * it.
     */
    public static TexturePlayer mTexturePlayer;
    TextView mQualityTextView;
    TextView mFrameTextView;
    /**
     * Read only when setSurface builds the TexturePlayer, so setAutostart must be called before
     * setSurface to have any effect.
     */
    boolean autostart = false;

    /**
     * The mRhf* fields mirror the RHF keys and are filled either from the parsed XML or from the
     * nonRichRhfData defaults.
     */
    private float mRhfVersion;

    private String mRhfFileName;

    private float mRhfFps;
    private int mRhfFrames;
    private String mRhfProjectionType;
    private String mRhfVideoType;
    private int mRhfInterval;
    private int mRhfChunkFrames;
    private int mRhfMeshWidth;
    private int mRhfMeshHeight;
    private String   mRhfGeometryType;
    private String[] mRhfRay;
    private String rhfURL;

    /**
     * Registers itself as the static instance; the texture id stays -1 until setTextureId supplies
     * Unity's.
     */
    public UnityActivity()
    {
        m_instance = this;
        mTextureID = -1;
    }

    Thread thread;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the player and the loaded metadata across configuration
        // changes of the Unity activity.
        setRetainInstance(true);
    }

    /**
     * Creates a fresh fragment, replaces the static instance and adds it without a view container
     * under TAG; commit() is asynchronous, so onCreate runs later.
     */
    public static void start(String gameObjectName)
    {
        m_instance = new UnityActivity();
        m_instance.gameObjectName = gameObjectName;
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(
                m_instance, TAG
        ).commit();
    }

    /**
     * Stores the Unity texture id that setSurface hands to TexturePlayer. It also installs a
     * player listener that forwards to mUnityFragmentListener and then sets that to a listener
     * whose callbacks do nothing. Because setSurface builds its own listener (with the pause and
     * restart on quality change) only when none exists, calling this first means that listener is
     * not used.
     */
    public void setTextureId(int id) {
        Log.d("UnityView", "unity texture id : " + id);
        Log.d("UnityView", "texture id : " + this.mTextureID);
        this.mTextureID = id;
        Log.d("UnityView", "texture id : " + this.mTextureID);
        this.mTexturePlayerListener = new TexturePlayer.TexturePlayerListener(){
            @Override
            public void onQualityChange(int level) {
                mExpectedLevel = level;

                UnityActivity.this.mUnityFragmentListener.onQualityChange(level);
            }

            @Override
            public void onPlayerReady() {
                Log.d("UnityView", "playerReady");
                UnityActivity.this.mUnityFragmentListener.onPlayerReady();
            }

            @Override
            public void onBuffering() {
                UnityActivity.this.mUnityFragmentListener.onBuffering();
            }

            @Override
            public void onEnded() {
            }

        };

        this.mUnityFragmentListener = new UnityFragmentListener()
        {
            @Override
            public void onQualityChange(int level) {

            }

            @Override
            public void onPlayerReady() {

            }

            @Override
            public void onBuffering() {

            }

            @Override
            public void onBufferingRay() {

            }

            @Override
            public void onRayReady() {

            }

            @Override
            public void onEnded() {

            }
        };
    }

    /**
     * Validates all three types before assigning anything, so an InvalidParameterException leaves
     * the previous metadata and isRHFCreated untouched. Accepted values are EQUIRECT; MONO,
     * STEREO_TB and STEREO_LR; and SPHERE, PLANE and HEMISPHERE.
     */
    private void nonRichRhfData(String url, String projectionType, String videoType, String geometryType) {
        if(!projectionType.equals("EQUIRECT")) {
            throw new InvalidParameterException("Unrecognized projection type : "+projectionType);
        }
        if((!videoType.equals("MONO"))&&(!videoType.equals("STEREO_TB"))&&(!videoType.equals("STEREO_LR"))) {
            throw new InvalidParameterException("Unrecognized video type : "+videoType);
        }
        if((!geometryType.equals("SPHERE"))&&(!geometryType.equals("PLANE"))&&(!geometryType.equals("HEMISPHERE"))) {
            throw new InvalidParameterException("Unrecognized geometry type : "+geometryType);
        }

        mRhfVersion = 0;
        // Takes the text after the last '/', e.g. "videos/clip.mp4" gives "clip.mp4"; with no
        // slash, lastIndexOf returns -1 and the whole URL is kept.
        mRhfFileName = url.substring(url.lastIndexOf('/') + 1);
        mRhfFps = 0;
        mRhfFrames = 0;
        mRhfProjectionType = projectionType;
        mRhfVideoType = videoType;
        mRhfInterval = 0;
        mRhfChunkFrames = 0;
        // A plain mp4 has no mesh size of its own, so a 60x30 mesh is used.
        mRhfMeshWidth = 60;
        mRhfMeshHeight = 30;
        mRhfGeometryType = geometryType;
        // A single "0" entry means no ray data, so getIsRich() and getIsLevelRich() report 0 for
        // this video.
        mRhfRay = new String[] {"0"};

        isRHFCreated = true;
    }

    /**
     * Defaults for an mp4 given without types: EQUIRECT, MONO and PLANE. The XML path falls back
     * to SPHERE instead when geometryType cannot be read.
     */
    private void nonRichRhfData(String url) {

        mRhfVersion = 0;
        mRhfFileName = url.substring(url.lastIndexOf('/') + 1);
        mRhfFps = 0;
        mRhfFrames = 0;
        mRhfProjectionType = "EQUIRECT";
        mRhfVideoType = "MONO";
        mRhfInterval = 0;
        mRhfChunkFrames = 0;
        mRhfMeshWidth = 60;
        mRhfMeshHeight = 30;
        mRhfGeometryType = "PLANE";
        mRhfRay = new String[] {"0"};

        isRHFCreated = true;
    }

    public void setRhfUrl(String url, String projectionType, String videoType, String geometryType) {

        // Keeps everything up to and including the last '/', e.g. "a/b/show.rhf" gives "a/b/";
        // setSurface and the RayBuffers build their URLs from this base.
        mBaseURL = url.substring(0, url.lastIndexOf('/') + 1);
        this.rhfURL = url;

        // Created once against Unity's current activity and reused by later loads and by
        // clearRayBuffer().
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(UnityPlayer.currentActivity);
        // Dispatch is by suffix only. An .rhf is fetched asynchronously and filled in later by
        // XmlListener; with no error listener, a failed request just leaves isRHFCreated as it
        // was. Any other suffix sets no metadata at all.
        if(url.endsWith("rhf")) {
            XmlRequest xmlRequest = new XmlRequest(
                    Request.Method.GET, url, new XmlListener(), null);
            mRequestQueue.add(xmlRequest);
        }
        else if(url.endsWith("mp4") && projectionType == null) {
            nonRichRhfData(url);
        }
        else if(url.endsWith("mp4")) {
            nonRichRhfData(url, projectionType, videoType, geometryType);
        }
        Log.i("UnityTest", "SetURL HERE");
    }

    /**
     * An mp4 URL takes the default types of nonRichRhfData(url).
     */
    public void setRhfUrl(String url) { setRhfUrl(url, null, null, null); }

    public String getFilename(){return this.mRhfFileName;}

    /**
     * Volley request whose result is the response body as a String. The constructor clears the
     * whole queue cache each time, so every RHF load goes to the network; it relies on setRhfUrl
     * having created mRequestQueue first.
     */
    private class XmlRequest extends Request<String> {
        private final Response.Listener<String> mListener;

        public XmlRequest(int method, String url, Response.Listener<String> listener,
                          Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
            mRequestQueue.getCache().clear();
            Log.i("UnityTest", "XML REQUEST 1");
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Decodes with the platform default charset; any charset in the response headers is
            // ignored.
            String stringResponse = new String(response.data);
            Log.i("UnityTest", "XML REQUEST 2");
            return Response.success(stringResponse, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String response) {
            // Volley calls deliverResponse on its delivery thread, the main thread by default, so
            // XmlListener mutates the fields there.
            mListener.onResponse(response);
            Log.i("UnityTest", "XML REQUEST 3");
        }
    }

    private class XmlListener implements Response.Listener<String> {
        /**
         * Creates the ray listener first because every RayBuffer receives it in its constructor.
         * It then parses the XML, builds one buffer per ray level and copies the keys into the
         * mRhf* fields, setting isRHFCreated last.
         */
        public void onResponse(String rhfResponse) {
            //Add temporary buffer listener
            mRayListener = new RayBuffer.RayBufferListener() {
                @Override
                public void onChunkArrival(int chunkIndex) {
                    // Each chunk covers chunkFrames * interval frames. For example, with
                    // chunkFrames 10 and interval 3, chunk 2 covers frames 60 to 89, so a wait on
                    // frame 75 is cleared and TexturePlayerReady becomes true.
                    int lowerBoundFrameIndex = chunkIndex *
                            mParser.getIntVal("chunkFrames") * mParser.getIntVal("interval");
                    int upperBoundFrameIndex = mParser
                            .getIntVal("chunkFrames") * mParser.getIntVal("interval")
                            + lowerBoundFrameIndex - 1;

                    if (mWaitingOnFrame >= lowerBoundFrameIndex && mWaitingOnFrame <= upperBoundFrameIndex) {
                        mWaitingOnFrame = -1;
                        TexturePlayerReady = true;
                    }
                }
                @Override
                public void onError(int error) {

                }

            };

            //requires string to parse

            mParser = new RHFParser(rhfResponse);
            Log.i("UnityTest", "ON RESPONSE");
            String[] rayBufferNames = mParser.getStringArrayVal("ray");

            mRayBuffers = new RayBuffer[rayBufferNames.length];
            Log.i("UnityTest", "buffer length " + rayBufferNames.length);
            for (int i = 0; i < rayBufferNames.length; i++) {
                // A level whose ray name is "0" has no ray data and keeps a null slot.
                if (rayBufferNames[i].equals("0")) {
                    Log.i("UnityTest", "ray buffer null");
                    Log.i("UnityTest", "buffer name " + rayBufferNames[i]);
                    mRayBuffers[i] = null;
                }
                else {
                    Log.i("UnityTest", "ray buffer creation");
                    Log.i("UnityTest", "buffer name " + rayBufferNames[i]);
                    mRayBuffers[i] = new RayBuffer(
                            UnityPlayer.currentActivity,
                            mBaseURL,
                            mParser,
                            i,
                            _RAY_BUFFER_COUNT_,
                            _RAY_PRELOAD_COUNT_,
                            mRayListener
                    );
                }
            }

            mRhfVersion = mParser.getFloatVal("version");
            Log.i("UnityTest", "shader version " + mRhfVersion);
            // The small margin above 0.2 keeps a version stored as the float 0.2 from warning; a
            // higher version only logs and parsing continues.
            if (mRhfVersion > 0.2000001) {
                Log.w(TAG, "rhf file version " + mRhfVersion + " is higher than supported version 0.2. The renderer might not function properply.");
            }

            mRhfFileName = mParser.getStringVal("fileName");
            mRhfFps = mParser.getFloatVal("fps");
            mRhfFrames = mParser.getIntVal("frames");
            // Only projectionType, videoType and geometryType fall back to defaults. A failure
            // reading any other key propagates out of onResponse, and isRHFCreated then stays
            // false.
            try {
                mRhfProjectionType = mParser.getStringVal("projectionType");
            } catch (Exception e) {
                Log.w(TAG, "error reading projection type. Setting default value.");
                mRhfProjectionType = "EQUIRECT";
            }
            try {
                mRhfVideoType = mParser.getStringVal("videoType");
            } catch (Exception e) {
                Log.w(TAG, "error reading video type. Setting default value.");
                mRhfVideoType = "MONO";
            }
            Log.i("UnityTest", "init video type " + mRhfVideoType);
            // Stereo halves mSy to 0.5; mTx, mTy and mSx are not assigned in this class and keep
            // 0.
            if(isStereo()) {
                mSy = 0.5f;
                Log.i("UnityTest", "STEREO");
            }
            mRhfInterval = mParser.getIntVal("interval");
            mRhfChunkFrames = mParser.getIntVal("chunkFrames");
            mRhfMeshWidth = mParser.getIntVal("meshWidth");
            mRhfMeshHeight = mParser.getIntVal("meshHeight");
            try {
                mRhfGeometryType = mParser.getStringVal("geometryType");
            } catch (Exception e) {
                Log.w(TAG, "error reading geometry type. Setting default value.");
                mRhfGeometryType = "SPHERE";
            }
            mRhfRay = mParser.getStringArrayVal("ray");

            isRHFCreated = true;
        }
    }

    /**
     * Unlike start(), a fragment created here is not added to any FragmentManager.
     */
    public static UnityActivity Instance()
    {
        if (m_instance == null)
        {
            m_instance = new UnityActivity();
        }
        return m_instance;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getCurrentFrameIndex()
    {
        // Milliseconds times fps over 1000, truncated, plus delay. For example, 2500 ms at 30 fps
        // gives 75, or 77 with a delay of 2. It reads fps from mParser, which only XmlListener
        // sets.
        return (int)(mTexturePlayer.currentPosition() * mParser.getFloatVal("fps") / 1000.0) + delay;
    }

    /**
     * Rounds to the nearest multiple of the interval. With interval 5, index 12 gives 2.4, then 2,
     * then 10, and index 13 gives 2.6, then 3, then 15. Exact halves round up, e.g. interval 4 and
     * index 6 give 8.
     */
    public int getNearFrameIndex(int index)
    {
        int interval = mRhfInterval;
        return Math.round((float)index / interval) * interval; // round to nearest multiple of interval
    }

    /**
     * Clamped at 0. With interval 5, index 2 snaps to 0, and 0 minus 5 is negative, so the result
     * is 0.
     */
    public int getPreviousFrameIndex(int index)
    {
        int interval = mRhfInterval;
        return (getNearFrameIndex(index) - interval < 0) ? 0 : getNearFrameIndex(index) - interval;
    }

    /**
     * Clamped to the last frame. With 100 frames and interval 5, index 97 snaps to 95, and 95 plus
     * 5 reaches 100, so the result is 99.
     */
    public int getNextFrameIndex(int index)
    {
        int interval = mRhfInterval;
        return (getNearFrameIndex(index) + interval >= mRhfFrames) ?
                mRhfFrames - 1 : getNearFrameIndex(index) + interval;
    }

    /**
     * Same rounding, but the index comes from the player position and mRhfFps, without the delay
     * offset that getCurrentFrameIndex() adds.
     */
    public int getNearFrameIndex()
    {
        int index = (int) ((mTexturePlayer.currentPosition() * mRhfFps) / 1000.0);
        int interval = mRhfInterval;
        return Math.round((float)index / interval) * interval; // round to nearest multiple of interval
    }

    public int getPreviousFrameIndex()
    {
        int interval = mRhfInterval;
        return (getNearFrameIndex() - interval < 0) ? 0 : getNearFrameIndex() - interval;
    }

    public int getNextFrameIndex()
    {
        int interval = mRhfInterval;
        return (getNearFrameIndex() + interval >= mRhfFrames) ?
                mRhfFrames - 1 : getNearFrameIndex() + interval;
    }

    /**
     * These index-based variants always read level 0 and, on missing data, just return an empty
     * array without pausing or recording a wait.
     */
    public float[] getPreviousFrameBuffer(int index)
    {
        FloatBuffer tempBuffer = mRayBuffers[0].frame(getPreviousFrameIndex(index), 1);
        if (tempBuffer == null)
            return new float[0];
        // The size comes from limit() and rewind() sets position to 0, so get() copies exactly the
        // floats from 0 to limit regardless of earlier reads; the shared buffer's position moves
        // as a side effect.
        float[] tempArray = new float[tempBuffer.limit()];
        tempBuffer.rewind();
        tempBuffer.get(tempArray);
        return tempArray;
    }

    public float[] getNextFrameBuffer(int index)
    {
        FloatBuffer tempBuffer = mRayBuffers[0].frame(getNextFrameIndex(index), 1);
        if (tempBuffer == null)
            return new float[0];
        float[] tempArray = new float[tempBuffer.limit()];
        tempBuffer.rewind();
        tempBuffer.get(tempArray);
        return tempArray;
    }

    public float[] getNearFrameBuffer(int index)
    {
        FloatBuffer tempBuffer =  mRayBuffers[0].frame(getNearFrameIndex(index), 1);
        if (tempBuffer == null)
            return new float[0];
        float[] tempArray = new float[tempBuffer.limit()];
        tempBuffer.rewind();
        tempBuffer.get(tempArray);
        return tempArray;
    }

    /**
     * Reads the current quality level. On missing data it records the frame in mWaitingOnFrame,
     * pauses the player and returns an empty array. The ray listener only sets TexturePlayerReady
     * when the chunk lands and does not restart playback itself.
     */
    public float[] getPreviousFrameBuffer()
    {
        FloatBuffer tempBuffer = mRayBuffers[getLevel()].frame(getPreviousFrameIndex(), 1);
        if(tempBuffer != null)
        {
            float[] tempArray = new float[tempBuffer.limit()];
            tempBuffer.rewind();
            tempBuffer.get(tempArray);
            return tempArray;
        }

        Log.d("FrameError", "" + getPreviousFrameIndex());
        mWaitingOnFrame = getPreviousFrameIndex();
        if(mTexturePlayer != null) { mTexturePlayer.pause(); }
        return new float[0];
    }

    public float[] getNextFrameBuffer()
    {
        FloatBuffer tempBuffer = mRayBuffers[getLevel()].frame(getNextFrameIndex(), 1);
        if(tempBuffer != null)
        {
            float[] tempArray = new float[tempBuffer.limit()];
            tempBuffer.rewind();
            tempBuffer.get(tempArray);
            return tempArray;
        }

        Log.d("FrameError", "" + getNextFrameIndex());
        mWaitingOnFrame = getNextFrameIndex();

        if(mTexturePlayer != null) { mTexturePlayer.pause(); }
        return new float[0];
    }

    public float[] getNearFrameBuffer()
    {
        FloatBuffer tempBuffer = mRayBuffers[getLevel()].frame(getNearFrameIndex(), 1);
        if(tempBuffer != null)
        {
            float[] tempArray = new float[tempBuffer.limit()];
            tempBuffer.rewind();
            tempBuffer.get(tempArray);
            return tempArray;
        }

        Log.d("FrameError", "" + getNearFrameIndex());
        mWaitingOnFrame = getNearFrameIndex();
        if(mTexturePlayer != null) { mTexturePlayer.pause(); }
        return new float[0];
    }

    /**
     * Returns the metadata-ready flag rather than the parser; Unity polls it before calling
     * setSurface.
     */
    public boolean getParser()
    {
        return isRHFCreated;
    }

    public String getGeometryType() { return mRhfGeometryType; }

    public void SetContext(Context context) { mContext = context; }

    /**
     * Builds a default listener only when none is set, and a logger only once per finish() cycle.
     * Every call constructs a new TexturePlayer that replaces the static one, so metadata must
     * already be loaded for the video URL to be valid.
     */
    public void setSurface(Surface surface) {
        if (mTexturePlayerListener == null) {
            mTexturePlayerListener = new TexturePlayer.TexturePlayerListener() {
                @Override
                public void onQualityChange(int level) {
                    pause();
                    // new Handler() binds to the calling thread's Looper; after 5000 ms start()
                    // resumes playback and logs a "play" event.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            start();
                        }
                    }, 5000);

                    mExpectedLevel = level;

                    if (mUnityFragmentListener != null)
                        UnityActivity.this.mUnityFragmentListener.onQualityChange(level);
                }

                @Override
                public void onPlayerReady() {
                    Log.d("UnityView", "playerReady");
                    if (mUnityFragmentListener != null)
                        UnityActivity.this.mUnityFragmentListener.onPlayerReady();
                }

                @Override
                public void onBuffering() {
                    if (mUnityFragmentListener != null)
                        UnityActivity.this.mUnityFragmentListener.onBuffering();
                }

                @Override
                public void onEnded() {
                    if (mUnityFragmentListener != null)
                        UnityActivity.this.mUnityFragmentListener.onEnded();
                }
            };
        }

        if (mRich360Logger == null) {
            // Parallel key and value arrays for the logger; "upload_id" carries the base URL of
            // the loaded video.
            String[] logKey = {"user", "remaster_id", "upload_id", "sdk_id"};
            Object[] logValue = {"UnityTest", "EmptyUnity",  mBaseURL, "YOUR_SDK_ID"};
            mRich360Logger = new Rich360Logger(UnityPlayer.currentActivity, "https://logs.example/log/", logKey, logValue);
        }

        mTexturePlayer = new TexturePlayer(UnityPlayer.currentActivity, mTextureID, mBaseURL + mRhfFileName, surface, mTexturePlayerListener, autostart);
        // Integer division logs whole seconds, e.g. 125400 ms is logged as "125".
        mRich360Logger.addVideoDurationLog(String.valueOf(mTexturePlayer.duration() / 1000));
    }

    public String getVideoURL()
    {
        return mBaseURL + mRhfFileName;
    }

    /**
     * start, stop and pause do nothing without a player and log an event only when a logger
     * exists.
     */
    public void start() {
        if(mTexturePlayer != null)
        {
            mTexturePlayer.start();
            if (mRich360Logger != null) {
                mRich360Logger.addEventLog("play", null);
            }
        }
    }

    public void stop() {
        if(mTexturePlayer != null)
        {
            if (mRich360Logger != null) {
                mRich360Logger.addEventLog("stop", null);
            }

            mTexturePlayer.stop();
        }
    }

    public void pause() {

        if(mTexturePlayer != null)
        {
            if (mRich360Logger != null) {
                mRich360Logger.addEventLog("pause", null);
            }

            mTexturePlayer.pause();
        }
    }

    /**
     * Toggles rather than only resuming: a paused player is started and logs "play", while a
     * playing one is paused and logs "pause".
     */
    public void resume() {
        if(mTexturePlayer != null)
        {
            if(mTexturePlayer._isPaused)
            {
                if (mRich360Logger != null) {
                    mRich360Logger.addEventLog("play", null);
                }

                mTexturePlayer.start();
            }
            else
            {
                if (mRich360Logger != null) {
                    mRich360Logger.addEventLog("pause", null);
                }

                mTexturePlayer.pause();
            }
        }
    }

    /**
     * True only when a player exists and its isCreated flag is set; isReady() returns the same
     * value.
     */
    public boolean getTexturePlayer()
    {
        if(mTexturePlayer == null)
            return false;
        else if (mTexturePlayer.isCreated)
            return true;
        else
            return false;
    }

    /**
     * Unlike start and pause, this and the other one-line forwards below have no null check, so
     * they need setSurface to have run and finish() not to have run since.
     */
    public void setRepeat(boolean repeat) { mTexturePlayer.setRepeat(repeat); }

    public void setAutostart(boolean b) { this.autostart = b; }

    /**
     * Reports paused when there is no player.
     */
    public boolean isPaused()
    {
        if (mTexturePlayer != null)
        {
            return mTexturePlayer._isPaused;
        }
        else
        {
            return true;
        }
    }

    public long duration() { return mTexturePlayer.duration(); }

    public long currentPosition() { return mTexturePlayer.currentPosition(); }

    public void seek(long position)
    {
        if (mRich360Logger != null)
        {
            mRich360Logger.addEventLog("seek", String.valueOf(position));
        }

        mTexturePlayer.seek(position);
    }

    public float volume() { return mTexturePlayer.volume(); }

    public void volume(float vol) { mTexturePlayer.volume(vol); }

    public int levels() { return mTexturePlayer.levels();}

    /**
     * Returns -1 when there is no player.
     */
    public int getLevel()
    {
        if(mTexturePlayer != null) {
            return mTexturePlayer.getLevel();
        } else {
            return -1;
        }
    }

    public void setLevel(int level) { mTexturePlayer.setLevel(level); }

    public String getXMLType() {
        return mRhfVideoType;
    }

    public int getXMLMeshW(){
        return mRhfMeshWidth;
    }

    public int getXMLMeshH(){
        return mRhfMeshHeight;
    }

    public float getVersion(){return mRhfVersion; }

    /**
     * 1 when the first ray entry is anything other than "0"; an mp4 always gets 0 because its ray
     * list is {"0"}.
     */
    public int getIsRich(){
        if (mRhfRay[0].equals("0")) {
            return 0;
        }
        else {
            return 1;
        }
    }

    public int getIsLevelRich(){
        Log.i("UnityTest", mRhfRay[getLevel()]);
        if (mRhfRay[getLevel()].equals("0")) {
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * An index past the end returns the sentinel text instead of throwing.
     */
    public String getLevelName(int index){
        if(index<mRhfRay.length)
            return mRhfRay[index];
        return "error ray index";
    }

    public boolean isStereo() {
        if(mRhfVideoType.equals("STEREO_TB") || mRhfVideoType.equals("STEREO_LR")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps STEREO_TB to "TB" and STEREO_LR to "LR"; every other video type, including MONO, gives
     * "MONO".
     */
    public String getStereoType() {

        Log.i("UnityTest", "video type "+mRhfVideoType);
        if(mRhfVideoType.equals("STEREO_TB")) {
            return "TB";
        } else if(mRhfVideoType.equals("STEREO_LR")) {
            return "LR";
        } else {
            return "MONO";
        }
    }

    public boolean isReady() { return getTexturePlayer(); }

    public boolean isTexturePlayerCreated() {
        return (mTexturePlayer != null);
    }

    /**
     * Dimensions of the first entry in the player's level list.
     */
    public int getWidthLevel() {return mTexturePlayer.mLevels[0].width;}
    public int getHeightLevel() {return mTexturePlayer.mLevels[0].height;}
    /**
     * Defaults to 1.0f when there is no player.
     */
    public float getResolution()
    {
        if (mTexturePlayer != null)
        {
            return mTexturePlayer.getResolution();
        }
        else
        {
            return 1.0f;
        }
    }

    /**
     * Drops the Volley cache and all ray buffers. Only XmlListener rebuilds mRayBuffers, so the
     * frame-buffer getters need a new .rhf load through setRhfUrl afterwards.
     */
    public void clearRayBuffer()
    {
        mRequestQueue.getCache().clear();
        mRayBuffers = null;
    }

    /**
     * Logs the watched seconds every time it returns true, so each poll after the end adds another
     * duration entry.
     */
    public boolean isDonePlaying() {
        if(mTexturePlayer.currentPosition() >= mTexturePlayer.duration()) {
            if (mRich360Logger != null) {
                mRich360Logger.addVideoDurationLog(String.valueOf(mTexturePlayer.currentPosition() / 1000));
            }
            return true;
        }
        return false;
    }

    public boolean isAutoQuality() { return mTexturePlayer.isAutoQuality(); }

    public int getNumberofQuality(){ return mTexturePlayer.getNumberofQuality(); }

    public void setQualityUp(){ mTexturePlayer.setQualityUp(); }

    public void setQualityDown(){ mTexturePlayer.setQualityDown(); }

    /**
     * Stops playback and drops both the logger and the static player, so the next setSurface
     * creates fresh ones and the null-checked controls become no-ops until then.
     */
    public void finish() {
        if(mTexturePlayer != null) {
            mTexturePlayer.stop();
        }
        if (mRich360Logger != null) {
            mRich360Logger.stopLog();
            mRich360Logger = null;
        }
        mTexturePlayer = null;
    }

    public void onBackPressed() {
        return;
    }

    /**
     * Installs the given listener and then invokes each callback once, in the order
     * onQualityChange(level), onPlayerReady, onBuffering, onEnded. setSurface passes the current
     * listener to each new TexturePlayer.
     */
    public void getTexturePlayerListener(TexturePlayer.TexturePlayerListener listener,  int level) {
        mTexturePlayerListener = listener;
        mTexturePlayerListener.onQualityChange(level);
        mTexturePlayerListener.onPlayerReady();
        mTexturePlayerListener.onBuffering();
        mTexturePlayerListener.onEnded();
    }

    /**
     * Installs the given ray listener and fires onChunkArrival(chunk) and onError(error) once.
     * XmlListener replaces it on the next .rhf load, and the RayBuffers built there receive that
     * new one.
     */
    public void getRayBufferListener(RayBuffer.RayBufferListener listener, int chunk, int error) {
        mRayListener = listener;
        mRayListener.onChunkArrival(chunk);
        mRayListener.onError(error);
    }

    /**
     * Logged only when a logger exists; the playback position is sent in whole seconds.
     */
    public void cameraProjection(float[] arr, String type) {
        if (mRich360Logger != null) {
            mRich360Logger.addViewpointLog(arr, type, String.valueOf(mTexturePlayer.currentPosition() / 1000));
        }
    }

    /**
     * Of these four, only mSy is assigned in this class, set to 0.5 for stereo video; all of them
     * default to 0.
     */
    float mTx, mTy, mSx, mSy;
    public float getVideoFPS() { return mRhfFps; }

    public long getFrameCount(){
        return mRhfFrames;
    }

    /**
     * Callbacks that the TexturePlayer listeners in this class relay to; setSurface's listener
     * checks for null before each call.
     */
    public interface UnityFragmentListener {
        void onQualityChange(int level);
        void onPlayerReady();
        void onBuffering();
        void onBufferingRay();
        void onRayReady();
        void onEnded();
    }
}
