/*
 * Stores circle comment and like messages in the local circle_message table, keyed by message id
 * and owning user, and counts received messages per circle. Writes act as replacements: any row
 * with the same id and owner is deleted before the insert, either for one message or for a whole
 * batch.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MapRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.CircleMessage;
import com.selmelia.weike.android.enums.MessageStatusEnum;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 圈子评论和点赞消息表circle_message，一行由id和ower_user_id（当前用户）确定；再次收到同一id的消息时替换原行
 */
public class CircleMessageDao extends BasicDao2 {

    private static final String REMOVE_MESSAGE = "DELETE FROM circle_message WHERE id = ? AND ower_user_id = ?";
    private static final String FIND_NEW_MESSAGE_COUNT = "SELECT circle_id, COUNT(*) num FROM circle_message WHERE ower_user_id = ? AND status = ? GROUP BY circle_id";

    public void addCircleMessage(CircleMessage message) {
        // Deleting first means a repeated message id leaves one row instead of two; here the owner
        // comes from the message itself.
        update(REMOVE_MESSAGE, new Object[] { message.getId(), message.getOwerUserId() });
        insert("circle_message", null, message.toContentValues());
    }

    public void addBatchMessage(List<CircleMessage> messages, String userId) {
        if (!Validators.isEmpty(messages)) {
            List<Object[]> argsList = new ArrayList<Object[]>();
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (CircleMessage message : messages) {
                // In the batch path the delete key uses the userId argument rather than each
                // message's own owner, and every delete runs before any insert.
                argsList.add(new Object[] { message.getId(), userId });
                valuesList.add(message.toContentValues());
            }
            updateBatch(REMOVE_MESSAGE, argsList);
            insertBatch("circle_message", null, valuesList);
        }
    }

    /**
     * 每个圈子收到的新消息数，圈子id为键
     */
    public Map<String, Integer> getNewMessageCount(String userId) {
        // Counts rows whose status is RECEIVED, grouped by circle, so circles without such
        // messages are absent from the map; e.g. circle A with three received and one other
        // message maps "A" to 3.
        return query(FIND_NEW_MESSAGE_COUNT, new String[] { userId, String.valueOf(MessageStatusEnum.RECEIVED.getValue()) },
                new MapRowMapper<String, Integer>() {
                    @Override
                    public String mapRowKey(Cursor cursor, int rowNum) throws SQLException {
                        return cursor.getString(cursor.getColumnIndex("circle_id"));
                    }

                    @Override
                    public Integer mapRowValue(Cursor cursor, int rowNum) throws SQLException {
                        // num is the COUNT(*) alias from the query.
                        return cursor.getInt(cursor.getColumnIndex("num"));
                    }
                });
    }
}
