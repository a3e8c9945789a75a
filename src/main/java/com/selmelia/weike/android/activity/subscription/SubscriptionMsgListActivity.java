package com.selmelia.weike.android.activity.subscription;

import android.app.Activity;

/**
 * 公众号消息列表
 */
public class SubscriptionMsgListActivity extends Activity {
}
