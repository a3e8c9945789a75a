package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 公共账号登录
 */
public class SubscriptionLoginActivity extends Activity {
}
