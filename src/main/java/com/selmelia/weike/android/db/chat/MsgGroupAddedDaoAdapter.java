/*
 * Keeps the groups a user saved to the address book in appstore_group_isadded, one row for each
 * user and group. getSingle is the only lookup; isInTel and addOrModify build on it to test for a
 * row, or to choose between update and insert. The columns use camelCase names, unlike the
 * snake_case tables elsewhere in this package.
 */
package com.selmelia.weike.android.db.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.chat.MsgGroupAdded;

import java.sql.SQLException;

/**
 * 保存到通讯录的群（appstore_group_isadded 表），每个用户每个群一行
 */
public class MsgGroupAddedDaoAdapter extends BasicDao2 {
    /**
     * Column names here are camelCase (userId, groupId), so any SQL written for this table must
     * use them as they are.
     */
    private static final String FIND_SINGLE = "SELECT * FROM appstore_group_isadded WHERE userId = ? AND groupId = ?";

    public MsgGroupAdded getSingle(String userId, String groupId) {
        // An empty id gives null without a query, so isInTel reports false for it.
        if (Validators.isEmpty(userId) || Validators.isEmpty(groupId)) {
            return null;
        }
        return query(FIND_SINGLE, new String[]{userId, groupId}, new SingleRowMapper<MsgGroupAdded>() {
            @Override
            public MsgGroupAdded mapRow(Cursor cursor) throws SQLException {
                // addTime is read as a long and passed to the constructor as it is stored.
                return new MsgGroupAdded(cursor.getString(cursor.getColumnIndex("userId")),
                        cursor.getString(cursor.getColumnIndex("groupId")),
                        cursor.getString(cursor.getColumnIndex("groupName")),
                        cursor.getString(cursor.getColumnIndex("avatarUrl")),
                        cursor.getLong(cursor.getColumnIndex("addTime")));
            }
        });
    }

    public boolean isInTel(String userId, String groupId) {
        return getSingle(userId, groupId) != null;
    }

    /**
     * 有则更新，无则插入
     */
    public synchronized void addOrModify(MsgGroupAdded groupAdded) {
        if (isInTel(groupAdded.getUserId(), groupAdded.getGroupId())) {
            // Note the argument order, groupId first and then userId, which matches
            // updateMsgGroupAdded and not getSingle.
            updateMsgGroupAdded(groupAdded.toContentValues(), groupAdded.getGroupId(), groupAdded.getUserId());
        } else {
            insert("appstore_group_isadded", null, groupAdded.toContentValues());
        }
    }

    public void updateMsgGroupAdded(ContentValues values, String groupId, String userId) {
        // The WHERE arguments are given in the order groupId then userId, to match the clause;
        // swapping them would match no row.
        update("appstore_group_isadded", values, "groupId = ? AND userId = ?", new String[]{groupId, userId});
    }

    public void deleteSingle(String userId, String groupId) {
        delete("appstore_group_isadded", "userId = ? AND groupId = ?", new String[]{userId, groupId});
    }
}
