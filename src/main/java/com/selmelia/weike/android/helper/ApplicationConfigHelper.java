/*
 * Static accessors for app-wide settings. Log levels come from whether the installed package is
 * debuggable. The last logged-in user and the ad update flag live in the default
 * SharedPreferences. The last notice lives in a NoticeDB that the caller passes in. Objects are
 * written as fastjson strings and parsed back on read, and a missing or empty string reads back as
 * null.
 */
package com.selmelia.weike.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.common.PreferenceConstants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.notice.Notice;

/**
 * 应用配置：开发模式与日志级别、最后登录的用户、最后的公告
 */
public class ApplicationConfigHelper {

    /** 开发模式：可调试（debuggable）的包 */
    public static boolean isDevMode() {
        // Returns false while the application object is null, so debug and info logging stay off
        // until it exists.
        Context context = AppApplication.getApplication();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Debug and info logs follow dev mode, while warnings and errors are allowed in every build.
     */
    public static boolean isAllowD() {
        return isDevMode();
    }

    public static boolean isAllowI() {
        return isDevMode();
    }

    public static boolean isAllowW() {
        return true;
    }

    public static boolean isAllowE() {
        return true;
    }

    /** 最后登录的用户，存在应用的 SharedPreferences 里；没有时为 null */
    public static LoginedUser getLastLoginedUserInfo() {
        String json = getPreferences(AppApplication.getApplication()).getString(PreferenceConstants.LAST_LOGIN_USER_INFO, null);
        // Validators.isEmpty catches both the absent key, which defaults to null, and an empty
        // string, so neither reaches the JSON parser.
        return Validators.isEmpty(json) ? null : JSON.parseObject(json, LoginedUser.class);
    }

    /** 登录成功后保存用户；null 清除 */
    public static void setLastLoginedUserInfo(LoginedUser loginedUser) {
        SharedPreferences.Editor editor = getPreferences(AppApplication.getApplication()).edit();
        if (loginedUser == null) {
            editor.remove(PreferenceConstants.LAST_LOGIN_USER_INFO);
        } else {
            editor.putString(PreferenceConstants.LAST_LOGIN_USER_INFO, JSON.toJSONString(loginedUser));
        }
        // commit writes synchronously, so a read made right after sees the new user;
        // setAdNeedUpdate uses the asynchronous apply instead.
        editor.commit();
    }

    /** 用户最后的公告；没有时为 null */
    public static Notice getLastNoticeInfo(NoticeDB noticeDB) {
        // The notice goes through the NoticeDB key-value store, not SharedPreferences, so each
        // NoticeDB keeps its own last notice.
        String json = noticeDB.getStringValue(PreferenceConstants.LAST_NOTICE_INFO);
        return Validators.isEmpty(json) ? null : JSON.parseObject(json, Notice.class);
    }

    /** 保存用户最后的公告；null 清除 */
    public static void setLastNoticeInfo(NoticeDB noticeDB, Notice notice) {
        // A null notice removes the key, so the next getLastNoticeInfo returns null.
        if (notice == null) {
            noticeDB.removeKey(PreferenceConstants.LAST_NOTICE_INFO);
        } else {
            noticeDB.setStringValue(PreferenceConstants.LAST_NOTICE_INFO, JSON.toJSONString(notice));
        }
    }

    /** 广告是否需要强制更新，默认否 */
    public static boolean getAdNeedUpdate(Context context) {
        return getPreferences(context).getBoolean(PreferenceConstants.AD_NEED_UPDATE, false);
    }

    public static void setAdNeedUpdate(Context context, boolean needUpdate) {
        getPreferences(context).edit().putBoolean(PreferenceConstants.AD_NEED_UPDATE, needUpdate).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // Every preference here shares the app's default preferences file, so keys from
        // PreferenceConstants must not clash with other keys written to that file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
