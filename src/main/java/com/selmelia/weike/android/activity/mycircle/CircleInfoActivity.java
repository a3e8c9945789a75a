package com.selmelia.weike.android.activity.mycircle;

import android.app.Activity;

/**
 * 圈子资料
 */
public class CircleInfoActivity extends Activity {
}
