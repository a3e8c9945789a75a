package com.selmelia.weike.android;

import android.app.Application;

/**
 * 应用
 */
public class AppApplication extends Application {

    private static AppApplication application;

    public static AppApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
