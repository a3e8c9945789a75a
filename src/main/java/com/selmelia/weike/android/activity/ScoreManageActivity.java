package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 成绩单
 */
public class ScoreManageActivity extends Activity {
}
