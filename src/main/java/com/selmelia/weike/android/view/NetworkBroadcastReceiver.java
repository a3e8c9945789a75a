/*
 * Forwards each received broadcast to one callback with the connectivity state from
 * ContextUtils.hasNetwork.
 */
package com.selmelia.weike.android.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmelia.weike.android.util.ContextUtils;

/**
 * 网络变化（CONNECTIVITY_CHANGE）时告诉回调现在有没有网络
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    public interface NetworkCallback {
        void callback(boolean connected);
    }

    private final NetworkCallback networkCallback;

    public NetworkBroadcastReceiver(NetworkCallback networkCallback) {
        this.networkCallback = networkCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored and the state is queried afresh, so any broadcast
        // delivered here triggers the callback.
        networkCallback.callback(ContextUtils.hasNetwork(context));
    }
}
