/*
 * Sets the handling state of a friend request, or marks it read, in the friend_request table. Each
 * update picks the row by user_id plus from_user_id, and passes its values in the same order as
 * the placeholders.
 */
package com.selmelia.weike.android.db;

import com.selmelia.andframe.bigapple.db.BasicDao2;

/**
 * 新朋友：好友请求的处理状态和已读标记，与FriendRequestDaoAdapter同用friend_request表
 */
public class NewFriendDao extends BasicDao2 {

    private static final String MODIFY_STATE = "UPDATE friend_request SET state = ? WHERE user_id = ? AND from_user_id = ?";
    /**
     * is_read is fixed to 1 in the SQL, so this statement can only mark a request read, never
     * unread.
     */
    private static final String MODIFY_READED = "UPDATE friend_request SET is_read = 1 WHERE user_id = ? AND from_user_id = ?";

    public void updateState(String userId, String fromUserId, int state) {
        update(MODIFY_STATE, new Object[] { state, userId, fromUserId });
    }

    public void updateOneReaded(String userId, String fromUserId) {
        update(MODIFY_READED, new Object[] { userId, fromUserId });
    }
}
