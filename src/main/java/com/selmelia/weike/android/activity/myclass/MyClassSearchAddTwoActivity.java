package com.selmelia.weike.android.activity.myclass;

import android.app.Activity;

/**
 * 加入班级
 */
public class MyClassSearchAddTwoActivity extends Activity {
}
