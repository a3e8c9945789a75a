package com.selmelia.weike.android.activity.clazzcircle;

import android.app.Activity;

/**
 * 班级圈
 */
public class ClassCircleActivity extends Activity {
}
