/*
 * Wraps one MediaPlayer tied to a texture id. The constructor wires the prepare, info and
 * completion listeners, then either fetches the playlist with Volley and builds mLevels in
 * PlaylistListener, or makes a single level. open() then prepares the current level
 * asynchronously. Until onPrepared sets mPrepared, start, seek and currentPosition work on the
 * stored mPlayWhenReady and mPosition, which onPrepared applies. A level change reopens the player
 * at the saved position, and buffering steps the level down until a manual quality call clears
 * mAutoQuality.
 */
package io.rich360.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the video into the given Surface with a MediaPlayer. An .m3u8 master playlist gives one
 * quality level per variant stream, in file order; a media playlist or any other URL is a single
 * level. Level 0, the first variant, is the full resolution: a step down goes to the next level.
 */
public class TexturePlayer {

    /**
     * A width and height of 0 mean the size is not yet known; onPrepared fills them from the
     * decoded video.
     */
    public static class Level {
        public int width;
        public int height;
        public String url;

        public Level(int width, int height, String url)
        {
            this.width = width;
            this.height = height;
            this.url = url;
        }
    }

    public interface TexturePlayerListener {
        void onQualityChange(int level);
        void onPlayerReady();
        void onBuffering();
        void onEnded();
    }

    /**
     * Matches text such as RESOLUTION=1920x1080, giving group 1 = 1920 and group 2 = 1080.
     */
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    /**
     * isCreated turns true on the first prepare, so onPlayerReady fires once even though each
     * level switch prepares again.
     */
    public boolean isCreated = false;
    public boolean _isPaused = true;
    /**
     * This array stays empty until the playlist response or the single-URL branch fills it, and
     * levels() returns 0 until then.
     */
    public Level[] mLevels = new Level[0];

    private final int mTextureId;
    private final Surface mSurface;
    private final TexturePlayerListener mListener;
    private final MediaPlayer mPlayer;
    private boolean mPrepared = false;
    private boolean mPlayWhenReady;
    private boolean mAutoQuality = true;
    /**
     * mLevel indexes mLevels, where a higher index means a lower quality.
     */
    private int mLevel = 0;
    private float mVolume = 1.f;
    /**
     * mPosition is in ms and is the seek target applied on the next prepare.
     */
    private long mPosition = 0;
    private long mDuration = 0;

    public TexturePlayer(Context context, int textureId, String url, Surface surface, TexturePlayerListener listener, boolean autostart)
    {
        mTextureId = textureId;
        mSurface = surface;
        mListener = listener;
        mPlayWhenReady = autostart;

        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A single level learns its size from the video.
                if (mLevels[mLevel].width == 0) {
                    mLevels[mLevel].width = mp.getVideoWidth();
                    mLevels[mLevel].height = mp.getVideoHeight();
                }
                // After a reopen, seekTo restores the position that switchLevel saved. mDuration
                // is in ms.
                mPrepared = true;
                mDuration = mp.getDuration();
                mp.seekTo((int) mPosition);
                if (!isCreated) {
                    isCreated = true;
                    mListener.onPlayerReady();
                }
                if (mPlayWhenReady)
                    start();
            }
        });
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mListener.onBuffering();
                    // Each buffering start steps one level down. With three levels starting at 0,
                    // this goes 0, then 1, then 2, and then stops, since 3 < 3 fails. Returning
                    // false leaves the event unhandled.
                    if (mAutoQuality && mLevel + 1 < mLevels.length)
                        switchLevel(mLevel + 1);
                }
                return false;
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                _isPaused = true;
                mListener.onEnded();
            }
        });

        // The suffix test is exact, so a URL such as x.m3u8?t=1 takes the single-level path.
        if (url.endsWith(".m3u8")) {
            // No error listener is given, so onResponse, and with it open(), runs only when the
            // fetch succeeds.
            StringRequest request = new StringRequest(Request.Method.GET, url, new PlaylistListener(url), null);
            Volley.newRequestQueue(context).add(request);
        } else {
            // A plain URL becomes one level of unknown size, which onPrepared fills in.
            mLevels = new Level[] { new Level(0, 0, url) };
            open();
        }
    }

    /**
     * Each #EXT-X-STREAM-INF line gives the size of the level whose URI is on the next line.
     */
    private class PlaylistListener implements Response.Listener<String> {
        private final String mPlaylistURL;

        PlaylistListener(String playlistURL)
        {
            mPlaylistURL = playlistURL;
        }

        @Override
        public void onResponse(String playlist)
        {
            ArrayList<Level> levels = new ArrayList<>();
            // The split handles both \n and \r\n line endings.
            String[] lines = playlist.split("\r?\n");
            // Stopping one line early makes sure each tag line has a following URI line.
            for (int i = 0; i + 1 < lines.length; i++) {
                Matcher m = RESOLUTION.matcher(lines[i]);
                if (lines[i].startsWith("#EXT-X-STREAM-INF") && m.find()) {
                    String uri = URI.create(mPlaylistURL).resolve(lines[i + 1].trim()).toString();
                    levels.add(new Level(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), uri));
                }
            }
            // A playlist with no sized variants, such as a media playlist, is played as one level
            // from its own URL.
            if (levels.isEmpty()) levels.add(new Level(0, 0, mPlaylistURL));
            mLevels = levels.toArray(new Level[0]);
            open();
        }
    }

    private void open()
    {
        // mPrepared is cleared before the async prepare, so calls made meanwhile only update the
        // stored fields. reset returns the player to idle, which lets setDataSource be called
        // again on a switch.
        mPrepared = false;
        try {
            mPlayer.reset();
            mPlayer.setSurface(mSurface);
            mPlayer.setDataSource(mLevels[mLevel].url);
            mPlayer.setVolume(mVolume, mVolume);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("TexturePlayer", "cannot open " + mLevels[mLevel].url + " for texture " + mTextureId, e);
        }
    }

    /**
     * Keeps the position and whether the video was playing.
     */
    private void switchLevel(int level)
    {
        // The position must be read before open(), which resets the player and clears mPrepared.
        mPosition = currentPosition();
        // If the player is not yet prepared, the pending wish to play is kept.
        mPlayWhenReady = mPrepared ? mPlayer.isPlaying() : mPlayWhenReady;
        // Looping is read before open() so it can be set again on the reset player.
        boolean looping = mPlayer.isLooping();
        mLevel = level;
        open();
        mPlayer.setLooping(looping);
        // The listener hears of the new level at once, before the new source is prepared.
        mListener.onQualityChange(level);
    }

    public void start()
    {
        _isPaused = false;
        // A start before prepare is deferred, and onPrepared calls start() again.
        if (mPrepared)
            mPlayer.start();
        else
            mPlayWhenReady = true;
    }

    public void pause()
    {
        _isPaused = true;
        // Clearing mPlayWhenReady stops a prepare still in progress from starting playback.
        mPlayWhenReady = false;
        if (mPrepared && mPlayer.isPlaying())
            mPlayer.pause();
    }

    /**
     * Pauses and rewinds, so a later start() plays from the beginning.
     */
    public void stop()
    {
        pause();
        seek(0);
    }

    public void setRepeat(boolean repeat) { mPlayer.setLooping(repeat); }

    public void seek(long position)
    {
        // A seek before prepare is stored and applied by onPrepared. The int cast keeps positions
        // under about 24.8 days.
        mPosition = position;
        if (mPrepared)
            mPlayer.seekTo((int) position);
    }

    /**
     * Returns 0 until the first prepare.
     */
    public long duration() { return mDuration; }

    public long currentPosition() { return mPrepared ? mPlayer.getCurrentPosition() : mPosition; }

    public float volume() { return mVolume; }

    public void volume(float volume)
    {
        mVolume = volume;
        // mVolume is stored so open() can reapply it after each reset.
        mPlayer.setVolume(volume, volume);
    }

    public int levels() { return mLevels.length; }

    public int getNumberofQuality() { return mLevels.length; }

    public int getLevel() { return mLevel; }

    /**
     * This makes no range check, so level must be between 0 and levels() - 1.
     */
    public void setLevel(int level)
    {
        mAutoQuality = false;
        switchLevel(level);
    }

    /**
     * Going up means a lower index. At level 0 nothing switches, but automatic quality is still
     * turned off.
     */
    public void setQualityUp()
    {
        mAutoQuality = false;
        if (mLevel > 0)
            switchLevel(mLevel - 1);
    }

    public void setQualityDown()
    {
        mAutoQuality = false;
        if (mLevel + 1 < mLevels.length)
            switchLevel(mLevel + 1);
    }

    public boolean isAutoQuality() { return mAutoQuality; }

    /**
     * Gives the current width over the level-0 width, for example 960/1920 = 0.5, or 1.0 on level
     * 0 once its size is known.
     */
    public float getResolution() { return (float) mLevels[mLevel].width / mLevels[0].width; }
}
