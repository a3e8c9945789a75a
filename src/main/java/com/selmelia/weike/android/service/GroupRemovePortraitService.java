/*
 * Binds to MsgClientService when created. After the portrait is handled, it asks that service's
 * chat client to remove the member given by the final intent's toId and etohUser extras, passing
 * the new icon address. If the service is not bound within ten seconds or has no client, it
 * broadcasts ACTION_GROUP_PORTRAIT_DELETE_UPLOAD with isSuccess false instead.
 */
package com.selmelia.weike.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.EtohUser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 群主删人的服务（ChatSettingActivity 启动）：拼好上传新的群头像后经聊天连接移除成员
 * （MsgClient.removeGroupMember，它广播 ACTION_GROUP_PORTRAIT_DELETE_UPLOAD）
 */
public class GroupRemovePortraitService extends GroupPortraitService {

    /**
     * Opened once the binding delivers the service. afterUpload runs on the worker thread and
     * waits here, because the connection callback arrives separately on the main thread.
     */
    private final CountDownLatch bound = new CountDownLatch(1);
    private MsgClientService msgClientService;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            msgClientService = ((MsgClientService.MBinder) service).getService();
            bound.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            msgClientService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, MsgClientService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void afterUpload(Intent endIntent, String icon) {
        try {
            // The wait's return value is not checked; after a timeout, the null check below
            // decides what happens.
            bound.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to the same check.
            Thread.currentThread().interrupt();
        }
        // Read once into a local, so a disconnect between the check and the call cannot clear it
        // midway.
        MsgClientService service = msgClientService;
        if (service == null || service.getMsgClient() == null) {
            sendBroadcast(new Intent(Constants.ACTION_GROUP_PORTRAIT_DELETE_UPLOAD).putExtra("isSuccess", false));
            return;
        }
        service.getMsgClient().removeGroupMember(endIntent.getStringExtra("toId"),
                (EtohUser) endIntent.getSerializableExtra("etohUser"), icon);
    }

    @Override
    public void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(connection);
        super.onDestroy();
    }
}
