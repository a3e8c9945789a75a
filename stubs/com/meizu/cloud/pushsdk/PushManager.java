// Plain stand-in for the Meizu push SDK: the push service is the vendor's server and is not rebuilt. This install
// counts as registered: its push id is made once and kept in its preferences.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    public static String getPushId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("meizupush", Context.MODE_PRIVATE);
        if (!preferences.contains("pushId")) {
            preferences.edit().putString("pushId", "mz-" + UUID.randomUUID()).commit();
        }
        return preferences.getString("pushId", null);
    }
}
