/*
 * Publishes a class-circle video share from a queued intent. It also provides publishVideo, the
 * shared upload-then-post routine that the learning video service uses too. publishVideo uploads
 * the video, then the thumbnail if that file exists. It adds both addresses to the caller's form
 * and posts the form with the user's ticket to the website base url plus the given path. Here a
 * failure only shows a toast, and no local state changes.
 */
package com.selmelia.weike.android.service.clazzcircle;

import android.app.IntentService;
import android.content.Intent;

import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.entity.GroupShare;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 发班级视频：上传视频和截图，再把分享发到班级圈（"share"：GroupShare，"loginedUser"）
 */
public class NewShareService extends IntentService {

    public NewShareService() {
        super("NewShareService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GroupShare share = (GroupShare) intent.getSerializableExtra("share");
        LoginedUser loginedUser = (LoginedUser) intent.getSerializableExtra("loginedUser");
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("id", share.getId());
        form.put("groupId", share.getGroupId());
        form.put("words", share.getWords());
        form.put("picsTip", share.getPicsTip());
        form.put("timeLength", share.getTimeLength());
        form.put("shareType", share.getShareType());
        // Posts to /clazzcircle/share/add.json; unlike the learning variant, this form also
        // carries groupId.
        Results results = publishVideo(loginedUser, "/upload/clazzcircle/" + share.getId(), share.getSounds(),
                share.getPics(), "/clazzcircle/share/add.json", form);
        if (!results.isSuccess()) {
            ToastUtils.displayTextShort(this, "视频发送失败：" + results.getMessage());
        }
    }

    /**
     * 把视频（serverName + ".mp4"）和截图（".jpg"，有的话）传到网站，地址作为 sounds、pics 加进表单，再发表单到 path
     */
    public static Results publishVideo(LoginedUser loginedUser, String serverName, String videoPath, String thumbPath,
            String path, Map<String, Object> form) {
        // uploadFile returns null when the upload fails.
        String sounds = FileUtils.uploadFile(loginedUser, videoPath, serverName + ".mp4");
        // A missing thumbnail file is not an error: pics becomes "", so a video-only share still
        // posts.
        String pics = new File(thumbPath).exists() ? FileUtils.uploadFile(loginedUser, thumbPath, serverName + ".jpg") : "";
        // If either upload returns null, no request is sent, and a new Results holding only this
        // message is returned. The video has already been uploaded before the thumbnail is tried.
        if (sounds == null || pics == null) {
            Results results = new Results();
            results.setMessage("文件上传失败");
            return results;
        }
        // The caller's form map is changed in place.
        form.put("sounds", sounds);
        form.put("pics", pics);
        return BaseHttpTask.request(loginedUser.getTicket(), loginedUser.getWebsiteConfig().getEtohUrl() + path, form, null);
    }
}
