package com.selmelia.weike.android.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.FileUtils;

/**
 * 上传一个本地文件（execute 的参数为文件路径）到网站，存为 saveFileName（"/upload/..."）；成功时结果为文件的地址
 */
public class CloudUploadTask extends AsyncTask<Params, Void, Results> {

    private Context context;
    private boolean showProgress;
    private String saveFileName;
    private ProgressDialog progressDialog;
    private AsyncTaskSuccessCallback asyncTaskSuccessCallback;
    private AsyncTaskFailCallback asyncTaskFailCallback;

    public CloudUploadTask(Context context, boolean showProgress, String saveFileName) {
        this.context = context;
        this.showProgress = showProgress;
        this.saveFileName = saveFileName;
    }

    public void setAsyncTaskSuccessCallback(AsyncTaskSuccessCallback asyncTaskSuccessCallback) {
        this.asyncTaskSuccessCallback = asyncTaskSuccessCallback;
    }

    public void setAsyncTaskFailCallback(AsyncTaskFailCallback asyncTaskFailCallback) {
        this.asyncTaskFailCallback = asyncTaskFailCallback;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = ProgressDialog.show(context, null, "正在上传...", true, false);
        }
    }

    @Override
    protected Results doInBackground(Params... params) {
        Results results = new Results();
        String url = FileUtils.uploadFile(ApplicationConfigHelper.getLastLoginedUserInfo(), params[0].getValue(), saveFileName);
        results.setObject(url);
        results.setSuccess(url != null);
        return results;
    }

    @Override
    protected void onPostExecute(Results results) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (results.isSuccess()) {
            if (asyncTaskSuccessCallback != null) {
                asyncTaskSuccessCallback.successCallback(results);
            }
        } else if (asyncTaskFailCallback != null) {
            asyncTaskFailCallback.failCallback(results);
        }
    }
}
