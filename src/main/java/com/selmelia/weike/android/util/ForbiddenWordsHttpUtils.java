/*
 * Asks the server whether a text contains forbidden words and blocks the calling thread while it
 * waits. The user id and the text are posted with the login ticket through BaseHttpTask.request.
 * The callback pulls the "forbidden" flag into the result object. A successful answer with a true
 * flag is turned into a failed, forbidden result, so callers only need to check isSuccess and
 * isForbidden.
 */
package com.selmelia.weike.android.util;

import android.content.Context;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 敏感词检查（同步，在后台线程调用）
 */
public class ForbiddenWordsHttpUtils {

    /**
     * 无敏感词时isSuccess，含敏感词时isForbidden，请求失败时两者皆否、message为原因
     */
    public static Results queryForbiddenWords(Context context, LoginedUser loginedUser, String words) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("userId", loginedUser.getUserId());
        form.put("words", words);
        String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/system/checkForbiddenWords.json";
        // Whatever the callback returns becomes results.getObject(). fastjson's getBooleanValue
        // gives false when the key is missing.
        Results results = BaseHttpTask.request(loginedUser.getTicket(), url, form, new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                return jsonObject.getBooleanValue("forbidden");
            }
        });
        // Boolean.TRUE.equals also copes with a null object, which leaves the result as it is.
        if (results.isSuccess() && Boolean.TRUE.equals(results.getObject())) {
            results.setSuccess(false);
            results.setForbidden(true);
        }
        return results;
    }
}
