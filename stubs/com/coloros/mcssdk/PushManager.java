// Plain stand-in for the OPPO push SDK (com.coloros.mcssdk): the push service is the vendor's server and is not
// rebuilt, and here it is always there. A registration hands out a registration id and reports success to the
// callback on the main thread, as the service would; so does an unregistration, which then drops the id.
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.coloros.mcssdk.callback.PushAdapter;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private PushAdapter callback;
    private String registerId;

    public static boolean isSupportPush(Context context) {
        return true;
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void register(Context context, final PushAdapter callback) {
        this.callback = callback;
        final String id = registerId != null ? registerId : "oppo-" + UUID.randomUUID();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                registerId = id;
                callback.onRegister(0, id);
            }
        });
    }

    /** 未注册时抛出 IllegalArgumentException */
    public void unRegister() {
        final PushAdapter registered = callback;
        if (registered == null) {
            throw new IllegalArgumentException("not registered");
        }
        callback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                registerId = null;
                registered.onUnRegister(0);
            }
        });
    }

    public String getRegisterID() {
        return registerId;
    }
}
