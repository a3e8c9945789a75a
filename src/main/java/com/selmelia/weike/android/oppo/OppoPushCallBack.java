/*
 * Receives results from the push SDK's PushAdapter callbacks. Only a successful registration does
 * any work: it sends the registerId, the logged-in user's id and the app push version to the
 * server's /push/bind.htm through a BaseHttpTask. Every other callback logs its outcome code and
 * nothing more.
 */
package com.selmelia.weike.android.oppo;

import android.content.Context;

import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.mode.SubscribeResult;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.enums.PushModuleEnum;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OppoPushCallBack extends PushAdapter {

    /**
     * If either this or loginedUser is null, a successful registration is logged but not bound.
     */
    private Context context;

    private LoginedUser loginedUser;

    private String TAG = OppoPushCallBack.class.getSimpleName();

    public OppoPushCallBack(Context context, LoginedUser loginedUser) {
        this.context = context;
        this.loginedUser = loginedUser;

    }

    /**
     * A code of 0 means success. On failure, the registerId argument is logged as the message
     * text.
     */
    @Override
    public void onRegister(int code, String registerId) {
        if (code == 0) {
            LogUtils.debug(TAG, "OPPO推送注册成功, registerId:" + registerId);
            if (context != null && loginedUser != null) {
                BaseHttpTask bundTask = new BaseHttpTask(context, false);
                Params ticketParams = new Params(loginedUser.getTicket());
                // The website config's base URL with /push/bind.htm appended; a base of X gives
                // X/push/bind.htm.
                String httpUrl = loginedUser.getWebsiteConfig().getEtohUrl() + "/push/bind.htm";
                Params urlParams = new Params(httpUrl);
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("deviceType", "1");
                paramsMap.put("pversion", AreaPackageConfig.getAppGetuiPversion());
                paramsMap.put("userId", loginedUser.getUserId());

                LogUtils.debug(TAG, "绑定OPPO推送，registrationID:" + registerId);
                // The same registerId is sent as both puserId and channelId; deviceType is fixed
                // at "1", and pushType carries the numeric value of PushModuleEnum.OPPO.
                paramsMap.put("puserId", registerId);
                paramsMap.put("channelId", registerId);
                paramsMap.put("pushType", String.valueOf(PushModuleEnum.OPPO.getValue()));
                Params dataParams = new Params(paramsMap);
                // The ticket, URL and form data are passed in that order as the task's varargs.
                bundTask.execute(ticketParams, urlParams, dataParams);
            }
        } else {
            LogUtils.debug(TAG, "OPPO推送注册失败, code=" + code + ",msg=" + registerId);
        }
    }

    @Override
    public void onUnRegister(int code) {
        if (code == 0) {
            LogUtils.debug(TAG, "OPPO推送注销成功, code=" + code);
        } else {
            LogUtils.debug(TAG, "OPPO推送注销失败, code=" + code);
        }
    }

    /**
     * The alias and tag callbacks share one pattern: on code 0 they print the SubscribeResult list
     * through Arrays.toString, and otherwise they log only the code.
     */
    @Override
    public void onGetAliases(int code, List<SubscribeResult> list) {
        if (code == 0) {
            LogUtils.debug(TAG, "OPPO推送获取别名成功, code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            LogUtils.debug(TAG, "OPPO推送获取别名失败, code=" + code);
        }
    }

    @Override
    public void onSetAliases(int code, List<SubscribeResult> list) {
        if (code == 0) {
            LogUtils.debug(TAG, "OPPO推送设置别名成功, code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            LogUtils.debug(TAG, "OPPO推送设置别名失败, code=" + code);
        }
    }

    @Override
    public void onUnsetAliases(int code, List<SubscribeResult> list) {
        if (code == 0) {
            LogUtils.debug(TAG, "OPPO推送取消别名成功, code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            LogUtils.debug(TAG, "OPPO推送取消别名失败, code=" + code);
        }
    }

    @Override
    public void onSetTags(int code, List<SubscribeResult> list) {
        if (code == 0) {
            LogUtils.debug(TAG, "OPPO推送设置标签成功, code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            LogUtils.debug(TAG, "OPPO推送设置标签失败, code=" + code);
        }
    }

    @Override
    public void onUnsetTags(int code, List<SubscribeResult> list) {
        if (code == 0) {
            LogUtils.debug(TAG, "OPPO推送取消标签成功, code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            LogUtils.debug(TAG, "OPPO推送取消标签失败, code=" + code);
        }
    }

    @Override
    public void onGetTags(int code, List<SubscribeResult> list) {
        if (code == 0) {
            LogUtils.debug(TAG, "OPPO推送获取标签成功, code=" + code + ",msg=" + Arrays.toString(list.toArray()));
        } else {
            LogUtils.debug(TAG, "OPPO推送获取标签失败, code=" + code);
        }
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        // Both code and status must be 0 to be logged as normal; a non-zero value in either is
        // logged as an error.
        if (code == 0 && status == 0) {
            LogUtils.debug(TAG, "OPush状态正常, code=" + code + ",status=" + status);
        } else {
            LogUtils.debug(TAG, "OPush状态错误, code=" + code + ",status=" + status);
        }
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        if (code == 0 && status == 0) {
            LogUtils.debug(TAG, "OPPO推送通知状态正常, code=" + code + ",status=" + status);
        } else {
            LogUtils.debug(TAG, "OPPO推送通知状态错误, code=" + code + ",status=" + status);
        }
    }

    @Override
    public void onSetPushTime(int code, String result) {
        // Logs the code and result without checking for success.
        LogUtils.debug(TAG, "SetOPushTime, code=" + code + ",result:" + result);
    }
}
