/*
 * Identifies the phone's ROM family. It checks vendor system properties, read through reflection
 * on the hidden SystemProperties class, and Build fields. The first match wins, and anything else
 * is OTHER.
 */
package com.selmelia.weike.android.util;

import android.os.Build;

/**
 * 手机系统（ROM）类型，从系统属性和 Build 读出
 */
public class OSUtils {

    public enum ROM_TYPE {
        MIUI, EMUI, FLYME, OPPO, OTHER
    }

    public static ROM_TYPE getRomType() {
        // Order matters: MIUI is tested first, then EMUI, then Flyme through the display string,
        // then OPPO through a property or the manufacturer.
        if (!getProperty("ro.miui.ui.version.name").isEmpty()) {
            return ROM_TYPE.MIUI;
        }
        if (!getProperty("ro.build.version.emui").isEmpty()) {
            return ROM_TYPE.EMUI;
        }
        // String.valueOf keeps a null DISPLAY from throwing by turning it into the text "null".
        if (String.valueOf(Build.DISPLAY).toLowerCase().contains("flyme")) {
            return ROM_TYPE.FLYME;
        }
        if (!getProperty("ro.build.version.opporom").isEmpty() || "oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
            return ROM_TYPE.OPPO;
        }
        return ROM_TYPE.OTHER;
    }

    /** 系统属性，读不到时为 "" */
    private static String getProperty(String key) {
        // Any reflection failure gives "", which the checks above treat as the property being
        // absent.
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            String value = (String) clazz.getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
