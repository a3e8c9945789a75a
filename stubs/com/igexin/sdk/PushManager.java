// Plain stand-in for the Getui push SDK: the push service is the vendor's server and is not rebuilt. This install
// counts as registered: its client id is made once and kept in its preferences.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public String getClientid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        if (!preferences.contains("clientId")) {
            preferences.edit().putString("clientId", "gt-" + UUID.randomUUID()).commit();
        }
        return preferences.getString("clientId", null);
    }
}
