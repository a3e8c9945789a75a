package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 用户资料
 */
public class UserInfoActivity extends Activity {
}
