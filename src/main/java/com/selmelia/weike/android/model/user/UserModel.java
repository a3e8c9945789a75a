/*
 * Fills the local user table with the users it does not yet hold, and queries the website only for
 * the missing ids.
 */
package com.selmelia.weike.android.model.user;

import android.content.Context;

import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.util.SzxyHttpUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 用户资料
 */
public class UserModel {

    private final Context context;

    public UserModel(Context context) {
        this.context = context;
    }

    /**
     * 本地还没有的用户，从网站查询后存入本地
     */
    public void addNotExistUserByUserIds(LoginedUser loginedUser, String... userIds) {
        // The set drops duplicate ids: with ids a, b, a and a already stored, only b is left to
        // fetch.
        Set<String> ids = new HashSet<String>(Arrays.asList(userIds));
        ids.removeAll(DBManager.getEtohUserDaoAdapter().getExistUserIds(ids));
        // Skips the network query when every id is already stored or no ids were given.
        if (!ids.isEmpty()) {
            DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(
                    SzxyHttpUtils.queryUsers(loginedUser, ids.toArray(new String[ids.size()])));
        }
    }
}
