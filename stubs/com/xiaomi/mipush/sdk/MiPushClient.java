// Plain stand-in for the Xiaomi push SDK (MiPush): the push service is the vendor's server and is not rebuilt. This
// install counts as registered: its registration id is made once and kept in its preferences.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MiPushClient {

    public static String getRegId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        if (!preferences.contains("regId")) {
            preferences.edit().putString("regId", "mi-" + UUID.randomUUID()).commit();
        }
        return preferences.getString("regId", null);
    }

    /** 别名只在推送服务商的服务器上，这里没有可取消的 */
    public static void unsetAlias(Context context, String alias, String category) {
    }
}
