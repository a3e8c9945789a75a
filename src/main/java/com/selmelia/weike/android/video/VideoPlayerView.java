/*
 * A frame that stacks three children in add order: a VideoView at the bottom, a full-size
 * center-cropped cover image over it, and a centered play button on top. setVideoPath picks the
 * local file when one is given and loads a cover beside it; resumePlay hides the cover and starts
 * playback, while stopVideo stops it and shows the cover again. Play button visibility is left
 * entirely to the caller.
 */
package com.selmelia.weike.android.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.util.bitmaploader.LocalImageLoaderFace;

/**
 * 小窗播放视频：视频、盖在上面的封面（视频旁同名的 .jpg）和播放按钮
 */
public class VideoPlayerView extends FrameLayout {

    private final VideoView videoView;
    private final ImageView background;
    private final ImageView playBtn;

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playBtn = new ImageView(context);
        playBtn.setImageResource(android.R.drawable.ic_media_play);
        // Tapping the button starts playback but does not hide the button itself.
        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resumePlay();
            }
        });
        addView(playBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * @param url 网络地址，没有本地文件时播它
     * @param localPath 本地文件
     */
    public void setVideoPath(String url, String localPath) {
        if (Validators.isEmpty(localPath)) {
            // With only a URL, no cover is loaded, so the cover view keeps whatever image it
            // already had.
            videoView.setVideoPath(url);
        } else {
            videoView.setVideoPath(localPath);
            // Every ".mp4" in the path becomes ".jpg", e.g. /v/a.mp4 gives /v/a.jpg, so the cover
            // must sit next to the video with the same base name.
            String thumbnail = localPath.replace(".mp4", ".jpg");
            LocalImageLoaderFace.display80ForDegree(getContext(), background, thumbnail, thumbnail);
        }
    }

    public void setPlayBtnVisible(int visibility) {
        playBtn.setVisibility(visibility);
    }

    public void setBackgroundVisible(int visibility) {
        background.setVisibility(visibility);
    }

    /** 从头或从暂停处播放，封面收起 */
    public void resumePlay() {
        // The cover is drawn over the video, so it must be hidden or it would block the picture.
        background.setVisibility(View.GONE);
        videoView.start();
    }

    public void pauseVideo() {
        videoView.pause();
    }

    /** 停止并显示封面 */
    public void stopVideo() {
        videoView.stopPlayback();
        // Showing the cover again puts it back over the stopped video surface.
        background.setVisibility(View.VISIBLE);
    }
}
