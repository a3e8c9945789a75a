// Stand-in replacement for the maker's bigapple library: the app's settings on SharedPreferences.
package com.selmelia.andframe.bigapple.utils.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;

/**
 * Keeps its values in the app's default SharedPreferences.
 */
public class PreferenceModel {

    private final SharedPreferences preferences;

    public PreferenceModel(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /** Returns an Integer or a Boolean, by type. */
    public Object getSystemProperties(String key, Object defValue, Types type) {
        switch (type) {
            case INTEGER:
                return preferences.getInt(key, (Integer) defValue);
            default:
                return preferences.getBoolean(key, (Boolean) defValue);
        }
    }

    public void saveSystemProperties(String key, Object value, Types type) {
        switch (type) {
            case INTEGER:
                preferences.edit().putInt(key, (Integer) value).apply();
                break;
            default:
                preferences.edit().putBoolean(key, (Boolean) value).apply();
                break;
        }
    }
}
