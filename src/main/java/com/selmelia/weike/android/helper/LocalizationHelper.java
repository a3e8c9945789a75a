/*
 * Reads the localized application name from string resources through the global application
 * context.
 */
package com.selmelia.weike.android.helper;

import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.R;

/**
 * 本地化文字
 */
public class LocalizationHelper {

    /** 应用名 */
    public static String getAppName() {
        return AppApplication.getApplication().getString(R.string.app_name);
    }
}
