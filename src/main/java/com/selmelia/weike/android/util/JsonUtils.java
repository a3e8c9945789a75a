/*
 * Thin wrappers over org.json's opt getters, so a missing key gives a default instead of throwing.
 */
package com.selmelia.weike.android.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * org.json 取值：没有的键得到 ""、0 或 null
 */
public class JsonUtils {

    public static String getString(JSONObject json, String key) {
        // isNull is checked first, so both a missing key and a JSON null give "".
        return json.isNull(key) ? "" : json.optString(key);
    }

    public static int getInt(JSONObject json, String key) {
        // optInt gives 0 for a missing or non-numeric value; optJSONArray gives null.
        return json.optInt(key);
    }

    public static long getLong(JSONObject json, String key) {
        return json.optLong(key);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }
}
