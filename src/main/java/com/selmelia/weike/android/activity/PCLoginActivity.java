package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 电脑端扫码登录
 */
public class PCLoginActivity extends Activity {
}
