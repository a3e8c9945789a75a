/*
 * Base host for the tab pages. It holds the logged-in user in one static field shared by every
 * host and fragment, and builds URLs with encoded query parameters. It also receives the commands
 * fragments send through BaseFragment.callActivity, which subclasses such as MainActivity
 * override.
 */
package com.selmelia.weike.android.tabfragment;

import android.support.v4.app.FragmentActivity;

import com.selmelia.weike.android.entity.LoginedUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 标签页宿主的基类
 */
public class BaseFragmentActivity extends FragmentActivity {

    /** 未登录的空用户，BaseActivityUtils.checkLoginedUser 据此从缓存恢复 */
    private static LoginedUser loginedUser = new LoginedUser();

    public static void setLoginedUser(LoginedUser user) {
        loginedUser = user;
    }

    public static LoginedUser getLoginedUser() {
        return loginedUser;
    }

    /** 链接后面加上参数（值经 URL 编码） */
    public String appendParams(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        // A URL without '?' gets '?', one already ending in '?' or '&' gets nothing, and any other
        // gets '&'. For example, "a?x=1" with {y: "b c"} becomes "a?x=1&y=b+c", and a null value
        // becomes an empty "y=".
        String sep = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(sep).append(entry.getKey()).append('=').append(encode(entry.getValue()));
            sep = "&";
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 标签页（BaseFragment.callActivity）发给宿主的命令，由宿主处理 */
    public void callActivity(int command, Object... data) {
    }
}
