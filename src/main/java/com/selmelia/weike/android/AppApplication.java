/*
 * Sets up process-wide state at startup: it keeps this Application instance for static access,
 * gives BasicDao2 its DBHelper, and initialises the local image loader.
 */
package com.selmelia.weike.android;

import android.app.Application;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.weike.android.db.DBHelper;
import com.selmelia.weike.android.util.bitmaploader.LocalImageLoaderFace;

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
        // getApplication returns null until this line runs.
        application = this;
        BasicDao2.setDatabaseHelper(new DBHelper(this));
        LocalImageLoaderFace.init(this);
    }
}
