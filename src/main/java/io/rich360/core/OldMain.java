/*
 * Points a Rich360View at an RHF stream URL, then starts a self-repeating Handler task that copies
 * the view's playback position and quality level into two text views.
 */
package io.rich360.core;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

public class OldMain{
    Rich360View mRichView;

    Button mPlayButton;
    Button mPauseButton;
    Button mBackButton;
    Button mForwardButton;

    Button mQAutoButton;
    Button mQDownButton;
    Button mQUpButton;

    TextView mFrameTextView;
    TextView mQualityTextView;

    protected void onCreate(Bundle savedInstanceState) {
        mRichView.setRhfUrl("http://media.example:8088/user/media/sample_full2/out.rhf");

        // A Handler created without arguments uses the calling thread's Looper, so run executes on
        // that thread.
        Handler handler = new Handler();

        // Polls the player and shows the current position and quality level.
        handler.post(
                new Runnable(){
                    @Override
                    public void run(){
                        // While the view is not ready, the labels are left unchanged, but control
                        // still reaches the repost below, so polling continues.
                        if(mRichView.isReady()){
                            mFrameTextView.setText("" + mRichView.currentPosition());
                            mQualityTextView.setText("" + mRichView.getLevel());
                        }
                        // Reposts itself with a 1 ms delay, so the labels refresh about as often
                        // as the looper allows, for as long as that looper runs.
                        handler.postDelayed(this,1);
                    }
                });
    }
}
