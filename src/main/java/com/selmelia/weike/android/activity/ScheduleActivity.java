package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 课程表
 */
public class ScheduleActivity extends Activity {
}
