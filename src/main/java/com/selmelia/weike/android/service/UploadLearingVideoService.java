/*
 * Handles learning-circle video shares one intent at a time on the IntentService worker thread.
 * Each intent carries a LearningCircle and the user. The service builds the share form and reuses
 * NewShareService.publishVideo to upload the video and thumbnail and post to the learning
 * endpoint. The outcome sets the share's status to sent or failed, writes it to the local table,
 * and broadcasts LEARNING_CIRCLE_SHARE_CHANGE with the updated object under learningCircle.
 */
package com.selmelia.weike.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.service.clazzcircle.NewShareService;
import com.selmelia.weike.android.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 发同学习视频：上传视频和截图，把动态发到网站，再改本地动态的状态并广播（"share"：LearningCircle，"loginedUser"）
 */
public class UploadLearingVideoService extends IntentService {

    public UploadLearingVideoService() {
        super("UploadLearingVideoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras are required; a missing share fails at its first getter.
        LearningCircle share = (LearningCircle) intent.getSerializableExtra("share");
        LoginedUser loginedUser = (LoginedUser) intent.getSerializableExtra("loginedUser");
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("id", share.getId());
        form.put("words", share.getWords());
        form.put("picsTip", share.getPicsTip());
        form.put("timeLength", share.getTimeLength());
        form.put("shareType", share.getShareType());
        // getSounds and getPics supply the local video and thumbnail paths. The server name
        // /upload/learning/<id> gets ".mp4" and ".jpg" appended.
        Results results = NewShareService.publishVideo(loginedUser, "/upload/learning/" + share.getId(), share.getSounds(),
                share.getPics(), "/learning/share/add.json", form);
        // Status becomes SUCCESS (0) or FAIL (2) according to the result, and the same value is
        // written to the table.
        share.setStatus(results.isSuccess() ? ShareStatusEnum.SUCCESS.getValue() : ShareStatusEnum.FAIL.getValue());
        DBManager.getLearningCircleDao().modifyStatus(share.getId(), share.getStatus());
        if (!results.isSuccess()) {
            ToastUtils.displayTextShort(this, "视频发送失败：" + results.getMessage());
        }
        // The broadcast is sent after both success and failure, carrying the share with its new
        // status.
        sendBroadcast(new Intent(Constants.LEARNING_CIRCLE_SHARE_CHANGE).putExtra("learningCircle", share));
    }
}
