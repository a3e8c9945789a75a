package com.selmelia.weike.android.activity;

import android.app.Activity;

/**
 * 系统通知分类
 */
public class NoticeCategoryActivity extends Activity {
}
