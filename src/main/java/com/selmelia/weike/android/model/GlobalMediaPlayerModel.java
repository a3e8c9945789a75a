/*
 * Lazily creates one shared MediaPlayer holder for the process. getInstance is synchronized, so
 * concurrent first calls still produce a single player.
 */
package com.selmelia.weike.android.model;

import android.media.MediaPlayer;

/**
 * 全应用共用的播放器（新消息提示音）
 */
public class GlobalMediaPlayerModel {

    private static GlobalMediaPlayerModel instance;

    /**
     * Built once with the instance; every caller gets and reconfigures this same player.
     */
    private final MediaPlayer player = new MediaPlayer();

    public static synchronized GlobalMediaPlayerModel getInstance() {
        if (instance == null) {
            instance = new GlobalMediaPlayerModel();
        }
        return instance;
    }

    public MediaPlayer getPlayer() {
        return player;
    }
}
