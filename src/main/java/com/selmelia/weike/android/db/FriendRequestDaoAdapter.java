/*
 * Stores friend requests, one logical row per (user_id, from_user_id) pair. The add-or-modify call
 * reads the stored row and inserts the request if there is none. If the id, state, verify message
 * and creation time all match, it writes nothing. Otherwise it overwrites the row. The boolean
 * result tells callers whether anything was written. A second query returns the verify message of
 * a user's newest request.
 */
package com.selmelia.weike.android.db;

import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.weike.android.entity.FriendRequest;

import java.sql.SQLException;
import java.util.Date;

/**
 * 好友请求表friend_request，每个用户对每个请求者一行（user_id，from_user_id）
 */
public class FriendRequestDaoAdapter extends BasicDao2 {

    /**
     * Only the fields compared in addOrModifyFriendRequset are selected.
     */
    private static final String FIND_REQUEST = "SELECT id,state,verify_message,creation_time FROM friend_request WHERE user_id = ? AND from_user_id = ?";

    /**
     * 添加或修改好友请求
     * @return true when the row was added or changed; false when the same request is already stored
     */
    public boolean addOrModifyFriendRequset(FriendRequest friendRequest) {
        // The same two-element array serves as the lookup arguments and as the UPDATE where
        // arguments.
        String[] ids = new String[] { friendRequest.getUserId(), friendRequest.getFromUserId() };
        FriendRequest stored = query(FIND_REQUEST, ids, new SingleRowMapper<FriendRequest>() {
            @Override
            public FriendRequest mapRow(Cursor cursor) throws SQLException {
                FriendRequest request = new FriendRequest();
                request.setId(cursor.getString(cursor.getColumnIndex("id")));
                request.setState(cursor.getInt(cursor.getColumnIndex("state")));
                request.setVerifyMessage(cursor.getString(cursor.getColumnIndex("verify_message")));
                int time = cursor.getColumnIndex("creation_time");
                // A null creation_time stays null rather than becoming the epoch Date, so same()
                // can match it against an incoming request with no time.
                request.setCreationTime(cursor.isNull(time) ? null : new Date(cursor.getLong(time)));
                return request;
            }
        });
        if (stored == null) {
            insert("friend_request", null, friendRequest.toContentValues());
            return true;
        }
        // Date equality compares milliseconds, so a request whose stored time equals the incoming
        // time to the millisecond counts as unchanged.
        if (same(stored.getId(), friendRequest.getId()) && stored.getState() == friendRequest.getState()
                && same(stored.getVerifyMessage(), friendRequest.getVerifyMessage())
                && same(stored.getCreationTime(), friendRequest.getCreationTime())) {
            return false;
        }
        // Overwrites every column that toContentValues supplies on each row with this user_id and
        // from_user_id.
        update("friend_request", friendRequest.toContentValues(), "user_id = ? AND from_user_id = ?", ids);
        return true;
    }

    /** 最新一条好友请求的验证信息，没有请求时为 null */
    public String getLatestVerifyMessage(String userId) {
        // Rows are ordered by creation_time, newest first, and only the first is read.
        return query("SELECT verify_message FROM friend_request WHERE user_id = ? ORDER BY creation_time DESC LIMIT 1",
                new String[] { userId }, new SingleRowMapper<String>() {
                    @Override
                    public String mapRow(Cursor cursor) throws SQLException {
                        return cursor.getString(cursor.getColumnIndex("verify_message"));
                    }
                });
    }

    /**
     * Null-safe equality: two nulls are equal; a null and a non-null value are not.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
