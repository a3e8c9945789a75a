/*
 * Keeps, for each user and group, a single message in msg_group_at that mentions the user.
 * addOrUpdateAtMessages looks each group up with findAtMessage and then inserts a row or
 * overwrites the one it finds, so the newest write always wins. Other methods read that row, flip
 * its read flag, or delete it.
 */
package com.selmelia.weike.android.db.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.chat.MsgGroupAt;

import java.sql.SQLException;

/**
 * 群里@我的消息（msg_group_at 表），每个用户每个群只留最新的一条
 */
public class MsgGroupAtDao extends BasicDao2 {
    private static final String FIND_AT = "SELECT * FROM msg_group_at WHERE user_id = ? AND group_id = ?";

    public MsgGroupAt findAtMessage(String userId, String groupId) {
        // An empty id returns null without a query.
        if (Validators.isEmpty(userId) || Validators.isEmpty(groupId)) {
            return null;
        }
        return query(FIND_AT, new String[]{userId, groupId}, new SingleRowMapper<MsgGroupAt>() {
            @Override
            public MsgGroupAt mapRow(Cursor rs) throws SQLException {
                return new MsgGroupAt(rs.getString(rs.getColumnIndex("msg_id")),
                        rs.getString(rs.getColumnIndex("user_id")), rs.getString(rs.getColumnIndex("group_id")),
                        rs.getString(rs.getColumnIndex("content")), rs.getLong(rs.getColumnIndex("receive_time")),
                        rs.getInt(rs.getColumnIndex("is_read")), rs.getInt(rs.getColumnIndex("at_type")));
            }
        });
    }

    public void modifyIsRead(String userId, String groupId, int isRead) {
        ContentValues values = new ContentValues();
        values.put("is_read", isRead);
        // Only is_read changes; the content and time of the stored message stay the same.
        update("msg_group_at", values, "user_id = ? AND group_id = ?", new String[]{userId, groupId});
    }

    /**
     * 已有该群的记录就用新的覆盖，否则插入
     */
    public synchronized void addOrUpdateAtMessages(MsgGroupAt... msgGroupAts) {
        for (MsgGroupAt at : msgGroupAts) {
            // An entry with an empty user or group id is skipped silently instead of being stored
            // under a blank key.
            if (Validators.isEmpty(at.getUserId()) || Validators.isEmpty(at.getGroupId())) {
                continue;
            }
            // Each entry is written before the next one is checked. With two entries for group g
            // in one call, the first is inserted and the second finds it and overwrites it.
            if (findAtMessage(at.getUserId(), at.getGroupId()) == null) {
                insert("msg_group_at", null, at.toContentValues());
            } else {
                // The whole row is replaced with the new entry's values, so the older message of
                // that group is lost.
                update("msg_group_at", at.toContentValues(), "user_id = ? AND group_id = ?",
                        new String[]{at.getUserId(), at.getGroupId()});
            }
        }
    }

    public void deleteAt(String userId, String groupId) {
        // Removes the group's stored message whatever its read state.
        delete("msg_group_at", "user_id = ? AND group_id = ?", new String[]{userId, groupId});
    }
}
