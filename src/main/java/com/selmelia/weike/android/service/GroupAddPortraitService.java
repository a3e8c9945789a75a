/*
 * Once the composite portrait has been handled, stores the resulting address as the avatar of the
 * group named in the final intent's groupId extra. When upload was skipped or failed, it stores
 * the empty address as well.
 */
package com.selmelia.weike.android.service;

import android.content.Intent;

import com.selmelia.weike.android.db.DBManager;

/**
 * 扫码加群后重做群头像的服务（ChatGroupInfoActivity 启动）：拼好上传后记为本地的群头像
 */
public class GroupAddPortraitService extends GroupPortraitService {

    @Override
    protected void afterUpload(Intent endIntent, String icon) {
        DBManager.getMsgGroupDaoAdapter().setUpdateGroupAvatar(icon, endIntent.getStringExtra("groupId"));
    }
}
