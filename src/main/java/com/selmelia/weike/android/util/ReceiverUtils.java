/*
 * Registers a broadcast receiver for a single action and unregisters it without failing when it
 * isn't registered.
 */
package com.selmelia.weike.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * 注册和注销广播接收者
 */
public class ReceiverUtils {

    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        // The filter matches only this one action.
        context.registerReceiver(receiver, new IntentFilter(action));
    }

    /** receiver 为 null 或没注册过时什么也不做 */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        try {
            // Android throws IllegalArgumentException for a receiver that isn't registered.
            // Catching it makes repeated unregister calls harmless.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // 没有注册过
        }
    }
}
