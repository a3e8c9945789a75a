/*
 * Gives each user a private SharedPreferences file named PREFERENCES_PREFIX plus the user id, for
 * example "appstore_config_42" for id "42". The screens and ACMForSocketProcess read the same
 * file, and setLong writes asynchronously through apply.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmelia.weike.android.AppApplication;

/**
 * 按用户保存的设置：每个用户一个 SharedPreferences 文件，名为 PREFERENCES_PREFIX + 用户 id
 */
public class AppstoreConfigManager {

    public static final String PREFERENCES_PREFIX = "appstore_config_";

    public static SharedPreferences getPreferences(String userId) {
        return AppApplication.getApplication().getSharedPreferences(PREFERENCES_PREFIX + userId, Context.MODE_PRIVATE);
    }

    public static void setLong(String userId, String key, long value) {
        getPreferences(userId).edit().putLong(key, value).apply();
    }
}
