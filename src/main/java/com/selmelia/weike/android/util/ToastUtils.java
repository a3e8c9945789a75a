/*
 * Shows short or long toasts from any thread. Every entry point goes through show, which runs the
 * toast at once when already on the handler's looper and posts it there otherwise.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示：可在任何线程调用，不在主线程时转到主线程显示
 */
public class ToastUtils {

    public static void displayTextShort(Context context, String text) {
        // Makes a new main-looper handler for each call; displayTextShort2Ui behaves exactly the
        // same.
        show(context, text, Toast.LENGTH_SHORT, new Handler(Looper.getMainLooper()));
    }

    public static void displayTextShort2Ui(Context context, String text) {
        displayTextShort(context, text);
    }

    /** 经 handler 显示 */
    public static void displayTextShort2Handler(Context context, String text, Handler handler) {
        show(context, text, Toast.LENGTH_SHORT, handler);
    }

    public static void displayTextLong2Handler(Context context, String text, Handler handler) {
        show(context, text, Toast.LENGTH_LONG, handler);
    }

    private static void show(final Context context, final String text, final int duration, Handler handler) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        };
        // Loopers are compared, not threads. On the main thread with a main handler, the toast
        // appears synchronously. With a handler on another looper, it is posted even when called
        // from the main thread.
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            // The posted runnable holds the context until it runs.
            handler.post(runnable);
        }
    }
}
