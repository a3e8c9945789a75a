package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 平安考勤
 */
public class AttendanceActivity extends Activity {
}
