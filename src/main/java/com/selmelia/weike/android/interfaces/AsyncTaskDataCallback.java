/*
 * Callback that turns the data object of a server reply into the result object; it runs on a
 * background thread and may throw JSONException.
 */
package com.selmelia.weike.android.interfaces;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * 解析回答的data，在后台线程执行，返回值即Results.getObject()
 */
public interface AsyncTaskDataCallback {

    Object dataCallback(JSONObject jsonObject) throws JSONException;
}
