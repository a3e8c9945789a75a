package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 网络不可用的说明
 */
public class NoNetworkActivity extends Activity {
}
