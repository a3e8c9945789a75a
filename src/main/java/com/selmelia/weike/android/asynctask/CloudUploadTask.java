/*
 * Replaces only the background step of BaseHttpTask, so the base class still shows the optional
 * progress dialog and chooses the success or fail callback. The file path comes from the first
 * Params and is uploaded for the last logged-in user through FileUtils; success means FileUtils
 * returned a non-null address, which becomes results.object, while message stays unset and no data
 * callback runs.
 */
package com.selmelia.weike.android.asynctask;

import android.content.Context;

import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.util.FileUtils;

/**
 * 上传一个本地文件（execute 的参数为文件路径）到网站，存为 saveFileName（"/upload/..."）；成功时结果为文件的地址
 */
public class CloudUploadTask extends BaseHttpTask {

    private String saveFileName;

    public CloudUploadTask(Context context, boolean showProgress, String saveFileName) {
        super(context, showProgress);
        this.saveFileName = saveFileName;
    }

    @Override
    protected Results doInBackground(Params... params) {
        Results results = new Results();
        String url = FileUtils.uploadFile(ApplicationConfigHelper.getLastLoginedUserInfo(), params[0].getValue(), saveFileName);
        results.setObject(url);
        results.setSuccess(url != null);
        return results;
    }
}
