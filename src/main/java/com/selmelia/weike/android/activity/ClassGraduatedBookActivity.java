package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 班级纪念册
 */
public class ClassGraduatedBookActivity extends Activity {
}
