/*
 * Checks whether the foreground activity of the top running task has a given simple class name,
 * using the platform activity manager through the global application.
 */
package com.selmelia.weike.android.model;

import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import com.selmelia.weike.android.AppApplication;

import java.util.List;

/**
 * 应用界面的状态
 */
public class ActivityManager {

    /**
     * 名为 simpleName（类的简单名）的界面是否在最前面
     */
    @SuppressWarnings("deprecation")
    public static boolean isActivityTop(String simpleName) {
        android.app.ActivityManager manager = (android.app.ActivityManager) AppApplication.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the most recent task. getRunningTasks is deprecated, and on newer
        // platforms it may list only the caller's own tasks.
        List<RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        String className = tasks.get(0).topActivity.getClassName();
        // Drops the package: for a.b.MainActivity the part after the last dot is MainActivity. A
        // name with no dot gives lastIndexOf -1, so the whole name is compared.
        return className.substring(className.lastIndexOf('.') + 1).equals(simpleName);
    }
}
