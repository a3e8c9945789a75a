/*
 * Wraps android.util.Log with per-level switches from ApplicationConfigHelper. In dev mode it also
 * appends each logged line to a daily text file under Constants.LOG_OUT_PATH. Each level method
 * first drops a null message, then checks its level switch, logs, and calls saveLog2File. The
 * error variants that take a Throwable write the exception's message to the file instead of the
 * caller's text, and skip the file when that message is empty. warnDeprecation ignores the
 * switches and never writes to the file.
 */
package com.selmelia.weike.android.util;

import android.util.Log;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;

import java.io.File;
import java.util.Date;

public abstract class LogUtils{

    public static boolean allowWtf = true;
    
    
    public static void debug(String tag, String content) {
        if (null == content) {
            return;
        }
        if (ApplicationConfigHelper.isAllowD()) {
            Log.d(tag, content);
            saveLog2File("debug---"+tag+"---", content);
        }
    }

    public static void debug(String tag, String content, Throwable e) {
        if (null == content) {
            return;
        }
        if (ApplicationConfigHelper.isAllowD()) {
            Log.d(tag, content, e);
            saveLog2File("debug---"+tag+"---", content);
        }
    }

    public static void info(String tag, String content) {
        if (null == content) {
            return;
        }
        if (ApplicationConfigHelper.isAllowI()) {
            Log.i(tag, content);
            saveLog2File("info---"+tag+"---", content);
        }
    }

    public static void info(String tag, String msg, Throwable e) {
        if (null == msg) {
            return;
        }
        if (ApplicationConfigHelper.isAllowI()) {
            Log.i(tag, msg, e);
            saveLog2File("info---"+tag+"---", msg);
        }
    }

    public static void warn(String tag, String message) {
        if (null == message) {
            return;
        }
        if (ApplicationConfigHelper.isAllowW()) {
            Log.w(tag, message);
            saveLog2File("warn---"+tag+"---", message);
        }
    }

    public static void warn(String tag, String message, Throwable e) {
        if (null == message) {
            return;
        }
        if (ApplicationConfigHelper.isAllowW()) {
            Log.w(tag, message, e);
            saveLog2File("warn---"+tag+"---", message);
        }
    }

    /**
     * Logs with an empty message text. No null check is made on e before its message is read.
     */
    public static void error(String tag, Throwable e) {
        if (!ApplicationConfigHelper.isAllowE()) {
            return;
        }
        Log.e(tag, "", e);
        if(!Validators.isEmpty(e.getMessage())) {
            saveLog2File("error---"+tag+"---", e.getMessage());
        }
    }

    public static void error(String tag, String msg) {
        if (null == msg) {
            return;
        }
        if (ApplicationConfigHelper.isAllowE()) {
            Log.e(tag, msg);
            saveLog2File("error---"+tag+"---", msg);
        }
    }

    public static void error(String tag, String msg, Throwable e) {
        if (null == msg) {
            return;
        }
        if (ApplicationConfigHelper.isAllowE()) {
            Log.e(tag, msg, e);
            // The file records the exception's message, not msg, so a Throwable without a message
            // leaves no file entry.
            if(!Validators.isEmpty(e.getMessage())) {
                saveLog2File("error---"+tag+"---", e.getMessage());
            }
        }
    }

    /**
     * Warn about the use of a deprecated attribute
     */
    public static void warnDeprecation(String depreacted, String replacement) {
        // Always logs under the fixed tag "PullToRefresh", whatever the level switches say, and
        // never writes to the file.
        Log.w("PullToRefresh", "You're using the deprecated " + depreacted + " attr, please switch over to " + replacement);
    }
    
    private static void saveLog2File(String tag, String msg) {
        // File output happens only in dev mode, on top of the caller's level check.
        if(!ApplicationConfigHelper.isDevMode()) {
            return;
        }
        File file = new File(Constants.LOG_OUT_PATH);
        // If the directory cannot be created, the entry is dropped silently.
        if (!file.exists()) {
            boolean success = file.mkdirs(); // 建立日志保存目录
            if (!success) {
                // 保存文件夹失败
                return;
            }
        }
        Date date = new Date();
        StringBuilder builder = new StringBuilder();
        builder.append(tag);
        // A line reads as the prefixed tag such as "debug---T---", then the time to the second, a
        // full-width colon, a tab and the message.
        builder.append(DateUtils.date2StringBySecond(date)).append("：");
        builder.append("\t").append(msg);
        // The file name is LOG_OUT_PATH joined directly to the yyyy-MM-dd day and "log.txt", so
        // every day gets its own file. The path must end with a separator for the file to land
        // inside the directory.
        FileUtils.writeLogcat(builder.toString(), Constants.LOG_OUT_PATH + DateUtils.date2String(date, "yyyy-MM-dd") + "log.txt");
    }
}
