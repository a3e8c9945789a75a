package com.selmelia.weike.android;

/**
 * 应用常量
 */
public class AppConstants {

    /** 应用版本，与清单的 versionName 相同 */
    public static final String appVersion = "1.0";
}
