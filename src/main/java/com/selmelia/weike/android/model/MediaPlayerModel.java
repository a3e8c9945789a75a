/*
 * Plays short voice clips one at a time and keeps the tapped ImageButton's icon in step with
 * playback. An address starting with "http" is cached as a local .amr file named by an MD5 of the
 * address. If that file is missing, it is downloaded on a background thread and playback is posted
 * back through the Handler; other strings are played as local paths. playVoiceByLocalUrl works as
 * a toggle: tapping the playing button again stops it, and tapping another button resets the old
 * icon and starts the new clip. One MediaPlayer, the playing button, the isPlaying flag and the
 * audio-focus flag are shared by play, pause, stop and release.
 */
package com.selmelia.weike.android.model;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.widget.ImageButton;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;

public class MediaPlayerModel {

    /** 老播放图片 */
    public static final int TYPE_OLD = 0;

    /** 新的播放图片 */
    public static final int TYPE_NEW = 1;

    private String TAG = MediaPlayerModel.class.getSimpleName();

    /**
     * One player is reused for every clip, so each stop path also calls reset() to return it to
     * Idle, where setDataSource is legal again; it is replaced by a new instance when a state call
     * throws IllegalStateException.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    /** 用于停止按钮动画 */
    private ImageButton playingImageButton;

    /**
     * Set when a clip starts and cleared on completion, failure, pause or stop;
     * playVoiceByLocalUrl reads it to choose between stopping and starting.
     */
    private boolean isPlaying;

    /**
     * Bound to the Looper of the thread that constructs this object; it carries download
     * completion back to that thread so the buttons are changed there.
     */
    private Handler handler = new Handler();

    /**
     * Animation of the last TYPE_NEW button that was started; it is stopped before any icon reset.
     */
    private AnimationDrawable animationDrawable;

    /**
     * Set only by the two Context constructors.
     */
    private AudioManager mAudioManager;

    /**
     * Selects which icon style every method applies; TYPE_OLD unless the (Context, int)
     * constructor sets it.
     */
    private int type = TYPE_OLD;

    /**
     * Keeps focus requests and abandons from repeating; afChangeListener also updates it when the
     * system moves focus.
     */
    private boolean mAudioFocus;

    public MediaPlayerModel() {
        super();
    }

    public MediaPlayerModel(Context context) {
        super();
        // 获取系统服务
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    public MediaPlayerModel(Context context, int type) {
        super();
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        this.type = type;
    }

    /**
     * An empty url does nothing. For example, two calls with the same http address map to the same
     * cache path, so the second call plays at once without downloading.
     */
    public void playVoiceByUrl(final Context context, final String url, final ImageButton imageButton) {
        if (!Validators.isEmpty(url)) {
            if (url.startsWith("http")) {
                final String localUrl = Constants.VOICE_PATH_CLASS + SecurityUtils.encodeByMD5(url) + ".amr";
                File localFile = new File(localUrl);
                // The download runs only when no cached copy exists; the thread is named
                // mediaDownload.
                if (!localFile.exists()) {
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            // playVoiceByLocalUrl checks again that the file exists, so a download
                            // that leaves no file ends without playback or icon changes.
                            FileUtils.loadVoiceUrl(url, localUrl);
                            // Playback and view changes are posted to the handler's thread rather
                            // than run on the download thread.
                            handler.post(new Runnable() {
                                public void run() {
                                    playVoiceByLocalUrl(context, localUrl, imageButton);
                                }
                            });
                        }
                    });
                    thread.setName("mediaDownload");
                    thread.start();
                } else {
                    playVoiceByLocalUrl(context, localUrl, imageButton);
                }
            } else {
                playVoiceByLocalUrl(context, url, imageButton);
            }
        }
    }

    /**
     * Does nothing unless url is non-empty, imageButton is non-null and the file exists.
     */
    public void playVoiceByLocalUrl(final Context context, final String url, final ImageButton imageButton) {
        if (!Validators.isEmpty(url) && imageButton != null) {
            File localFile = new File(url);
            if (localFile.exists()) {
                requestAudioFocus();
                try {// 停止正在播放的
                    // Stopping and resetting first brings the player back to Idle, so the later
                    // setDataSource is legal; if the player is in a bad state, the catch swaps in
                    // a new one.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mediaPlayer = null;
                    mediaPlayer = new MediaPlayer();
                }

                // A different button was playing, so only its icon is restored and isPlaying is
                // cleared; the flow then reaches the start branch for the new button.
                if (playingImageButton != null && imageButton != playingImageButton) {
                    isPlaying = false;
                    if (type == TYPE_NEW) {
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                        }
                        playingImageButton.clearAnimation();
                        playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                    } else {
                        playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                    }
                }
                // isPlaying is still true here only when the same button was tapped again
                // mid-clip, so this branch just restores the icon and releases focus; the player
                // was already stopped above.
                if (isPlaying) {
                    isPlaying = false;
                    if (type == TYPE_NEW) {
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                        }

                        if (playingImageButton != null) {
                            playingImageButton.clearAnimation();
                            playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                        }
                    } else {
                        if (playingImageButton != null) {
                            playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                        }
                    }
                    abandonAudioFocus();
                } else {
                    // Does nothing if the request at the top already won focus, because
                    // mAudioFocus guards it; it retries if that request was denied.
                    requestAudioFocus();
                    if (type == TYPE_NEW) {
                        imageButton.setImageResource(R.drawable.voice_playing_animlist);
                        // The cast succeeds only because voice_playing_animlist is set as the
                        // image just before.
                        animationDrawable = (AnimationDrawable)imageButton.getDrawable();
                        animationDrawable.start();
                    } else {
                        imageButton.setBackgroundResource(R.drawable.icon_topic_voice_stop);
                    }

                    // State is set before prepare so that the catch block and the completion
                    // listener find the button in playingImageButton.
                    isPlaying = true;
                    playingImageButton = imageButton;
                    try {

                        mediaPlayer.setDataSource(url);
                        // prepare() is synchronous and blocks the calling thread until the file is
                        // ready.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        // On completion the player is reset to Idle, both icons are restored and
                        // focus is released, leaving the object ready for the next clip.
                        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mp.reset();
                                isPlaying = false;
                                if (type == TYPE_NEW) {
                                    if (animationDrawable != null) {
                                        animationDrawable.stop();
                                    }
                                    playingImageButton.clearAnimation();// 停止动画
                                    playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                                }
                                // Cleared so that the next call treats any button as new.
                                playingImageButton = null;
                                if (type == TYPE_NEW) {
                                    imageButton.setImageResource(R.drawable.icon_voice_playing_three);
                                } else {
                                    imageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                                }
                                abandonAudioFocus();
                            }
                        });
                    } catch (Exception e) {
                        LogUtils.error("error.out", e.getMessage(), e);
                        // Back to Idle, so the next clip can set its data source.
                        mediaPlayer.reset();
                        // Any failure in setDataSource, prepare or start is rolled back the same
                        // way as a completion, with a short toast added.
                        ToastUtils.displayTextShort(context, "播放似乎有点问题，请稍后再试！");
                        isPlaying = false;
                        if (type == TYPE_NEW) {
                            if (animationDrawable != null) {
                                animationDrawable.stop();
                            }
                            playingImageButton.clearAnimation();// 停止动画
                            playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                        }
                        playingImageButton = null;
                        if (type == TYPE_NEW) {
                            imageButton.setImageResource(R.drawable.icon_voice_playing_three);
                        } else {
                            imageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                        }
                        abandonAudioFocus();
                    }
                }
            }
        }
    }

    /**
     * After release() the player cannot be used again, so no further playback works through this
     * object; focus is released in every case.
     */
    public void release() {
        try {// 停止正在播放的
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            mediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer = null;
        }
        abandonAudioFocus();
    }

    /**
     * Callers that change the returned player's state bypass the isPlaying and icon bookkeeping.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Stops and resets rather than pausing, so the next play starts the clip from the beginning;
     * focus is released even when nothing was playing.
     */
    public void pause() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                // 同时更改播放图片
                isPlaying = false;
                if (type == TYPE_NEW) {

                    if (animationDrawable != null) {
                        animationDrawable.stop();
                    }
                    playingImageButton.clearAnimation();// 停止动画
                    playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
                } else {
                    playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
                }
            }

        } catch (IllegalStateException e) {
            // Restores the icon and replaces the player whose state call failed.
            e.printStackTrace();
            isPlaying = false;
            if (type == TYPE_NEW) {
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
                playingImageButton.clearAnimation();// 停止动画
                playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
            } else {
                playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
            }
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        }
        abandonAudioFocus();
    }

    /**
     * Acts only once some button has been played; unlike pause, it calls stop and reset without
     * first checking isPlaying.
     */
    public void stop() {
        if (playingImageButton != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            // 同时更改播放图片
            isPlaying = false;
            if (type == TYPE_NEW) {
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }

                playingImageButton.clearAnimation();// 停止动画
                playingImageButton.setImageResource(R.drawable.icon_voice_playing_three);
            } else {
                playingImageButton.setBackgroundResource(R.drawable.icon_topic_voice_play);
            }
            abandonAudioFocus();
        }

    }

    /**
     * Asks for transient gain on STREAM_MUSIC. A denied request is only logged and leaves the flag
     * false, so the next call retries; playback continues either way.
     */
    private void requestAudioFocus() {
        LogUtils.debug(TAG, "requestAudioFocus mAudioFocus = " + mAudioFocus);
        if (!mAudioFocus) {
            // Request audio focus for playback
            int result =
                    mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = true;
            } else {
                LogUtils.error(TAG, "AudioManager request Audio Focus result = " + result);
            }
        }
    }

    private void abandonAudioFocus() {
        LogUtils.debug(TAG, "abandonAudioFocus mAudioFocus = " + mAudioFocus);
        if (mAudioFocus) {
            // The same listener instance that was registered must be passed here for the abandon
            // to match the request.
            mAudioManager.abandonAudioFocus(afChangeListener);
            mAudioFocus = false;
        }
    }

    // 处理音频焦点变化
    OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener() {

        // Records only whether focus is held; playback is neither paused nor lowered, so after a
        // loss the next requestAudioFocus asks again.
        public void onAudioFocusChange(int focusChange) {
            // 设定音频焦点失去/切换的动作
            switch (focusChange) {
            // 重新获得焦点
            case AudioManager.AUDIOFOCUS_GAIN:
                LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_GAIN");
                mAudioFocus = true;
                break;
            // 永久性丢失焦点，比如被其他播放器抢占
            case AudioManager.AUDIOFOCUS_LOSS:
                LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_LOSS");
                mAudioFocus = false;
                break;
            // 暂时性丢失焦点，比如来电
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                mAudioFocus = false;
                break;
            // 暂时性丢失焦点，但是仍然允许在低音量的状态下播放，比如受到通知
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                mAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_GAIN_TRANSIENT");
                mAudioFocus = true;
                break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    LogUtils.debug(TAG, "AudioFocusChange AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    mAudioFocus = true;
                    break;
                default:
                    LogUtils.debug(TAG, "AudioFocusChange focus = " + focusChange);
                    break;
            }
        }
    };

}
