package com.selmelia.weike.android.activity.unitnotice;

import android.app.Activity;

/**
 * 学校通知
 */
public class UnitNoticeActivity extends Activity {
}
