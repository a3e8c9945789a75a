/*
 * Reads and writes the friend table, where rows are identified by user_id and friend_user_id. The
 * table has no key. Friendship is tested by counting matching rows, and inserts add rows without
 * checking for duplicates. Remark names are changed only through UPDATE, so existing rows are
 * affected and no rows are ever added. The remark map collects only non-empty remarks per friend
 * id.
 */
package com.selmelia.weike.android.db;

import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MapRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.Friend;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 好友表friend，一行由user_id和friend_user_id确定
 */
public class FriendDaoAdapter extends BasicDao2 {

    /**
     * COUNT(*) is aliased to num so the mapper can read it by column name.
     */
    private static final String FIND_FRIEND_COUNT = "SELECT COUNT(*) num FROM friend WHERE user_id = ? AND friend_user_id = ?";
    /**
     * Rows with a null or empty remark are left out, so a friend without a remark has no map
     * entry.
     */
    private static final String FIND_REMARKS = "SELECT friend_user_id, remark_name FROM friend WHERE user_id = ? AND remark_name IS NOT NULL AND remark_name != ''";
    private static final String MODIFY_REMARK = "UPDATE friend SET remark_name = ? WHERE user_id = ? AND friend_user_id = ?";

    public boolean isFriendByUserIdAndFriendUserId(String userId, String friendUserId) {
        // An empty id on either side returns false without querying.
        if (Validators.isEmpty(userId) || Validators.isEmpty(friendUserId)) {
            return false;
        }
        return query(FIND_FRIEND_COUNT, new String[] { userId, friendUserId }, new SingleRowMapper<Integer>() {
            @Override
            public Integer mapRow(Cursor cursor) throws SQLException {
                return cursor.getInt(cursor.getColumnIndex("num"));
            }
        }) > 0;
    }

    /**
     * A null friend is ignored. A non-null friend is inserted even if the pair already exists.
     */
    public void addFriend(Friend friend) {
        if (friend != null) {
            insert("friend", null, friend.toContentValues());
        }
    }

    /**
     * 批量修改好友备注名，只改已有的好友
     */
    public void batchUpdateFriendRemark(List<Friend> friends) {
        if (!Validators.isEmpty(friends)) {
            List<Object[]> argsList = new ArrayList<Object[]>();
            for (Friend friend : friends) {
                // The element order (remark, userId, friendUserId) matches the placeholders in
                // MODIFY_REMARK. A friend with no existing row changes nothing.
                argsList.add(new Object[] { friend.getRemarkName(), friend.getUserId(), friend.getFriendUserId() });
            }
            updateBatch(MODIFY_REMARK, argsList);
        }
    }

    /**
     * 好友 id 到备注名，只含有备注的好友
     */
    public Map<String, String> getFriendRemarkMap(String userId) {
        return query(FIND_REMARKS, new String[] { userId }, new MapRowMapper<String, String>() {
            @Override
            public String mapRowKey(Cursor cursor, int rowNum) throws SQLException {
                // Column 0 is friend_user_id and column 1 is remark_name, following the SELECT
                // order.
                return cursor.getString(0);
            }

            @Override
            public String mapRowValue(Cursor cursor, int rowNum) throws SQLException {
                return cursor.getString(1);
            }
        });
    }
}
