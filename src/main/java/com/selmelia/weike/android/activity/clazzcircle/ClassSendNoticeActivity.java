package com.selmelia.weike.android.activity.clazzcircle;

import android.app.Activity;

/**
 * 发通知
 */
public class ClassSendNoticeActivity extends Activity {
}
