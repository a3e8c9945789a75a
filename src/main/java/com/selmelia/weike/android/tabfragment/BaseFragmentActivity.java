package com.selmelia.weike.android.tabfragment;

import android.support.v4.app.FragmentActivity;

/**
 * 标签页宿主的基类
 */
public class BaseFragmentActivity extends FragmentActivity {
}
