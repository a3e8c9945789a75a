/*
 * Fetches user records by id from the website and blocks the calling thread while it waits. The
 * ids are joined with commas into one form field and posted with the login ticket through
 * BaseHttpTask.request. The callback maps the users array to EtohUser objects.
 */
package com.selmelia.weike.android.util;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;

import org.apache.commons.lang.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网站的同步用户查询（在后台线程调用）
 */
public class SzxyHttpUtils {

    /**
     * 按id查询用户，失败时返回null
     */
    @SuppressWarnings("unchecked")
    public static List<EtohUser> queryUsers(LoginedUser loginedUser, String... userIds) {
        Map<String, String> form = new HashMap<String, String>();
        // commons-lang StringUtils.join gives "a,b" for ("a","b") and "" when no ids are passed.
        form.put("userIds", StringUtils.join(userIds, ","));
        String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/user/queryUsers.json";
        Results results = BaseHttpTask.request(loginedUser.getTicket(), url, form, new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                // The list returned here becomes results.getObject(), which the cast below reads
                // back.
                return jsonObject.getJSONArray("users").toJavaList(EtohUser.class);
            }
        });
        // Failure is signalled by null, not an empty list, so callers must check before iterating.
        return results.isSuccess() ? (List<EtohUser>) results.getObject() : null;
    }
}
