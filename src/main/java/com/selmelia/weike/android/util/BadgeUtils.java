/*
 * Keeps the launcher unread count in default SharedPreferences under
 * PreferenceConstants.BADGE_COUNT and passes it to the launcher. setBadgeCountInBackground
 * increments the stored count and, on the MIUI ROM type, also sets it on the notification by
 * reflection. It then hands the count to setOppoBadgeCount, which saves it and, on the OPPO ROM
 * type, calls the launcher badge provider.
 */
package com.selmelia.weike.android.util;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selmelia.weike.android.common.PreferenceConstants;

/**
 * 桌面图标上的未读数（角标）；数目存在 PreferenceConstants.BADGE_COUNT
 */
public class BadgeUtils {

    /** 后台来了一条通知：角标数加一（小米在通知上设，OPPO 经桌面的接口设） */
    public static void setBadgeCountInBackground(Context context, Notification notification, String toId) {
        // For example, a stored 3 becomes 4, and 4 is both written to the notification and saved.
        int count = getCount(context) + 1;
        if (OSUtils.getRomType() == OSUtils.ROM_TYPE.MIUI) {
            try {
                Object extra = notification.getClass().getDeclaredField("extraNotification").get(notification);
                extra.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(extra, count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setOppoBadgeCount(context, count);
    }

    /** 设置角标数（OPPO 桌面才显示） */
    public static void setOppoBadgeCount(Context context, int count) {
        saveCount(context, count);
        if (OSUtils.getRomType() == OSUtils.ROM_TYPE.OPPO) {
            try {
                Bundle extras = new Bundle();
                extras.putInt("app_badge_count", count);
                context.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static int getCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PreferenceConstants.BADGE_COUNT, 0);
    }

    private static void saveCount(Context context, int count) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PreferenceConstants.BADGE_COUNT, count).apply();
    }
}
