package com.selmelia.weike.android.activity.mychild;

import android.app.Activity;

/**
 * 我的孩子
 */
public class MyChildListActivity extends Activity {
}
