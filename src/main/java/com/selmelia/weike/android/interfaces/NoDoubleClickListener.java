/*
 * Click listener base that passes a click on to onNoDoubleClick only when more than a second has
 * passed since the last click it passed on.
 */
package com.selmelia.weike.android.interfaces;

import android.view.View;

/**
 * 防止重复点击：距上次有效点击不足一秒的点击被忽略
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 1000;

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // The test is strictly greater, so a click exactly 1000 ms later is dropped. Dropped
        // clicks don't move lastClickTime. The start value 0 lets the first click through.
        if (now - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
