/*
 * Marks the guide as seen as soon as it is created, in a preferences file kept per user.
 */
package com.selmelia.weike.android.activity.clazzcircle;

import android.content.Context;
import android.os.Bundle;

import com.selmelia.weike.android.activity.BaseActivity;

/**
 * 班级纪念册引导页：只在第一次显示（SharedPreferences "graduate"+用户id 的 isFirst 置为 false）
 */
public class GraduateGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apply writes to disk in the background, while the in-memory value changes at once.
        getSharedPreferences("graduate" + getLoginedUser().getUserId(), Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).apply();
    }
}
