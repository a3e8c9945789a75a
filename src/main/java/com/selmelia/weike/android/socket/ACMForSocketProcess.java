/*
 * Reads per-user settings for the message service from the same per-user SharedPreferences that
 * AppstoreConfigManager gives the screens, so a value written there under a userId and key is read
 * back here unchanged.
 */
package com.selmelia.weike.android.socket;

import com.selmelia.weike.android.util.AppstoreConfigManager;

/**
 * 消息服务读取用户设置：与界面用同一份（AppstoreConfigManager 的每用户 SharedPreferences）
 */
public class ACMForSocketProcess {

    /** 没有设置时为 "" */
    public static String getString(String userId, String key) {
        return AppstoreConfigManager.getPreferences(userId).getString(key, "");
    }

    /** 开关类设置，没有设置时为打开 */
    public static boolean getBoolean(String userId, String key) {
        return AppstoreConfigManager.getPreferences(userId).getBoolean(key, true);
    }

    /** 没有设置时为 0 */
    public static long getLong(String userId, String key) {
        return AppstoreConfigManager.getPreferences(userId).getLong(key, 0);
    }
}
