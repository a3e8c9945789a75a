package com.selmelia.weike.android.activity.myclass;

import android.app.Activity;

/**
 * 我的班级
 */
public class MyClassActivity extends Activity {
}
