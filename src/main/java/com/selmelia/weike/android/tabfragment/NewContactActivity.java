package com.selmelia.weike.android.tabfragment;

import android.app.Activity;

/**
 * 通讯录
 */
public class NewContactActivity extends Activity {
}
