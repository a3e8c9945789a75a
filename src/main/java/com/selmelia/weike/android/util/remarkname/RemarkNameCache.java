/*
 * Keeps one friend-id-to-remark map for one login user, loaded from the database on first use,
 * after a user switch, or after setFriendRemarkMapNull clears it; all access is synchronized on
 * the class.
 */
package com.selmelia.weike.android.util.remarkname;

import com.selmelia.weike.android.db.DBManager;

import java.util.Map;

/**
 * 好友备注名的内存缓存（当前登录用户的），备注变化后置空，下次用时从库里重读
 */
public class RemarkNameCache {

    private static String userId;
    private static Map<String, String> friendRemarkMap;

    /** 好友 id 到备注名 */
    static synchronized Map<String, String> getFriendRemarkMap(String loginUserId) {
        // loginUserId must be non-null here, and callers get the shared cached map itself.
        if (friendRemarkMap == null || !loginUserId.equals(userId)) {
            friendRemarkMap = DBManager.getFriendDaoAdapter().getFriendRemarkMap(loginUserId);
            userId = loginUserId;
        }
        return friendRemarkMap;
    }

    public static synchronized void setFriendRemarkMapNull() {
        friendRemarkMap = null;
    }
}
