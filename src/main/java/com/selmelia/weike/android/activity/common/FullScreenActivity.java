/*
 * Plays the video at the videoPath extra in a VideoView that fills the screen.
 */
package com.selmelia.weike.android.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * 全屏播放视频（"videoPath"）
 */
public class FullScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        // start may be called before the video is prepared; VideoView then begins playback once it
        // is ready.
        videoView.start();
    }
}
