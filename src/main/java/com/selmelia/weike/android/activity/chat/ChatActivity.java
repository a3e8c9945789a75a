/*
 * Chat screen that closes itself whenever the FINISH_CHATACTIVITY broadcast arrives while it
 * exists.
 */
package com.selmelia.weike.android.activity.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.util.ReceiverUtils;

/**
 * 聊天界面；收到 FINISH_CHATACTIVITY 时关闭
 */
public class ChatActivity extends Activity {

    /**
     * Any intent with that action finishes this instance, whatever its extras.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReceiverUtils.registerReceiver(this, finishReceiver, Constants.FINISH_CHATACTIVITY);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so the receiver does not outlive the activity.
        ReceiverUtils.unregisterReceiver(this, finishReceiver);
        super.onDestroy();
    }
}
