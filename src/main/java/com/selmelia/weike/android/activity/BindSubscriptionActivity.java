package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 绑定公共账号
 */
public class BindSubscriptionActivity extends Activity {
}
