package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 发成绩
 */
public class ScoreManageFaActivity extends Activity {
}
