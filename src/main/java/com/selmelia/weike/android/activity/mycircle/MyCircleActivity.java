package com.selmelia.weike.android.activity.mycircle;

import android.app.Activity;

/**
 * 我的圈子
 */
public class MyCircleActivity extends Activity {
}
