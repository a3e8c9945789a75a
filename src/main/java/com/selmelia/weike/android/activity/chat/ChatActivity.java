package com.selmelia.weike.android.activity.chat;

import android.app.Activity;

/**
 * 聊天界面
 */
public class ChatActivity extends Activity {
}
