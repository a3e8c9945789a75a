package com.selmelia.weike.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 扫码加群后重做群头像的服务（ChatGroupInfoActivity 启动）
 */
public class GroupAddPortraitService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
