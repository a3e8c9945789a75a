/*
 * Keeps a logged-in user in a static field of its own, separate from BaseActivity's, starting as
 * an empty LoginedUser.
 */
package com.selmelia.weike.android.activity;

import android.app.Activity;

import com.selmelia.weike.android.entity.LoginedUser;

/**
 * 另一种基础Activity：只保存已登录用户
 */
public class BaseActivity2 extends Activity {

    private static LoginedUser loginedUser = new LoginedUser();

    public static void setLoginedUser(LoginedUser user) {
        loginedUser = user;
    }

    public static LoginedUser getLoginedUser() {
        return loginedUser;
    }
}
