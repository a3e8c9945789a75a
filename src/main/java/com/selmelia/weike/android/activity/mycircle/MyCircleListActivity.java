package com.selmelia.weike.android.activity.mycircle;

import android.app.Activity;

/**
 * 我的圈子列表
 */
public class MyCircleListActivity extends Activity {
}
