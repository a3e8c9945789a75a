/*
 * Posts a ticket plus form fields to a web endpoint on a worker thread and turns the JSON answer
 * into a Results. execute takes three Params in order, ticket, address and form map;
 * doInBackground hands them to request, which calls post for the raw text and then reads success,
 * message and data. The optional data callback converts data on the worker thread, after which
 * onPostExecute dismisses the progress dialog and calls the success or fail callback on the main
 * thread. request is static, so other code can call it synchronously from any non-main thread.
 */
package com.selmelia.weike.android.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网站接口请求：execute(票据, 地址, 表单)，后台以表单POST（票据为字段ticket），
 * 回答为 {"success":true|false, "code":0, "message":"...", "data":{...}}；
 * 成功时data交给数据回调（后台线程），再在主线程调用成功或失败回调
 */
public class BaseHttpTask extends AsyncTask<Params, Void, Results> {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 20000;

    private Context context;
    private boolean showProgress;
    private ProgressDialog progressDialog;

    private AsyncTaskSuccessCallback asyncTaskSuccessCallback;
    private AsyncTaskFailCallback asyncTaskFailCallback;
    private AsyncTaskDataCallback asyncTaskDataCallback;

    /**
     * @param showProgress 请求期间是否显示进度框
     */
    public BaseHttpTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
    }

    public void setAsyncTaskSuccessCallback(AsyncTaskSuccessCallback asyncTaskSuccessCallback) {
        this.asyncTaskSuccessCallback = asyncTaskSuccessCallback;
    }

    public void setAsyncTaskFailCallback(AsyncTaskFailCallback asyncTaskFailCallback) {
        this.asyncTaskFailCallback = asyncTaskFailCallback;
    }

    public void setAsyncTaskDataCallback(AsyncTaskDataCallback asyncTaskDataCallback) {
        this.asyncTaskDataCallback = asyncTaskDataCallback;
    }

    @Override
    protected void onPreExecute() {
        // The dialog needs a live Activity window; a plain Context or a finishing Activity gets no
        // dialog, which onPostExecute's null check allows for.
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            // Indeterminate and cancelable by the user; cancelling only closes the dialog while
            // the request keeps running.
            progressDialog = ProgressDialog.show(context, null, "请稍候...", true, true);
        }
    }

    @Override
    protected Results doInBackground(Params... params) {
        // Params must hold at least three entries; fewer throws ArrayIndexOutOfBoundsException on
        // the worker thread.
        return request(params[0].getValue(), params[1].getValue(), params[2].getMap(), asyncTaskDataCallback);
    }

    @Override
    protected void onPostExecute(Results results) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // results is never null here, because request returns a Results on every path.
        if (results.isSuccess()) {
            if (asyncTaskSuccessCallback != null) {
                asyncTaskSuccessCallback.successCallback(results);
            }
        } else if (asyncTaskFailCallback != null) {
            asyncTaskFailCallback.failCallback(results);
        }
    }

    /**
     * 同步请求（在后台线程调用）。失败时message为服务器的提示，object为原始回答文本（无回答时为null）
     */
    public static Results request(String ticket, String url, Map<String, ?> form, AsyncTaskDataCallback dataCallback) {
        Results results = new Results();
        String text = null;
        try {
            text = post(ticket, url, form);
            // Any exception from here on, including a parse failure or one thrown by the data
            // callback, lands in the catch below.
            JSONObject answer = JSON.parseObject(text);
            // The server's message is kept whether the call succeeded or not.
            results.setMessage(answer.getString("message"));
            if (answer.getBooleanValue("success")) {
                JSONObject data = answer.getJSONObject("data");
                if (dataCallback != null) {
                    // A missing data object becomes an empty one so the callback never gets null,
                    // and its return value becomes results.object; without a callback, object
                    // stays null.
                    results.setObject(dataCallback.dataCallback(data == null ? new JSONObject() : data));
                }
                results.setSuccess(true);
            } else {
                // On a failure reported by the server, the raw answer text is kept for the caller.
                results.setObject(text);
            }
        } catch (Exception e) {
            // Overwrites any server message already set; text is still null when the exception
            // came from post.
            results.setMessage("网络异常，请稍后重试");
            results.setObject(text);
        }
        return results;
    }

    private static String post(String ticket, String url, Map<String, ?> form) throws IOException {
        // Form-urlencoded body with the ticket always first, a null ticket sent as an empty value;
        // e.g. ticket "t1" and form {page=2} give ticket=t1&page=2.
        StringBuilder body = new StringBuilder("ticket=").append(URLEncoder.encode(ticket == null ? "" : ticket, "UTF-8"));
        if (form != null) {
            for (Map.Entry<String, ?> entry : form.entrySet()) {
                // Null values are dropped rather than sent as the text "null"; every other value
                // is written through String.valueOf.
                if (entry.getValue() != null) {
                    body.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // With doOutput set, opening the output stream sends the request as a POST.
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 becomes an IOException, which request reports as the
            // generic network error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects every byte before decoding, so a multi-byte UTF-8 character split across
            // two 4096-byte reads stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            // Runs after success and after any exception alike, so the connection is disconnected
            // on both paths.
            conn.disconnect();
        }
    }
}
