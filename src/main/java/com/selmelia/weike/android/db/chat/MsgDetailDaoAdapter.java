/*
 * Stores chat messages in msg_detail, where a row is found by id plus user_id, and forwarding
 * copies in msg_detail_temp. Queries add their AND clauses to a plain SELECT through SqlCreator,
 * and all of them map rows through one shared DetailMultiRow mapper. Add methods look a message up
 * first and then insert it or change it; they are synchronized, so that check and write run as one
 * step on an instance. A recalled message is stored with msg_type -1 and empty content, whether it
 * arrives as a new row or replaces an existing one.
 */
package com.selmelia.weike.android.db.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.db.helper.SqlCreator;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天消息（msg_detail 表），一行由 id 和 user_id 确定。撤回的消息 msg_type 为 -1，content 为空
 */
public class MsgDetailDaoAdapter extends BasicDao2 {
    /**
     * Holds no WHERE clause of its own; each query adds its own conditions through SqlCreator.
     */
    private static final String FIND_MSG_DETAIL = "SELECT * FROM msg_detail";
    /**
     * Matches on id alone, so it changes the row for that message id under every user_id that
     * holds it.
     */
    private static final String UPDATE_CANCEL = "UPDATE msg_detail SET msg_type = -1, content = '' WHERE id = ?";
    /**
     * Placeholder order is send_state, id, user_id; modifyMsgSents builds each argument array in
     * that order.
     */
    private static final String UPDATE_SEND_STATE = "UPDATE msg_detail SET send_state = ? WHERE id = ? AND user_id = ?";

    public MsgDetail getMsgDetail(String msgId, String userId) {
        // An empty id returns null at once, without a query, so addDetails would treat such a
        // message as new.
        if (Validators.isEmpty(msgId) || Validators.isEmpty(userId)) {
            return null;
        }
        SqlCreator sqlCreator = new SqlCreator(FIND_MSG_DETAIL, false);
        sqlCreator.and("id = ?", msgId, true);
        sqlCreator.and("user_id = ?", userId, true);
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new SingleRowMapper<MsgDetail>() {
            @Override
            public MsgDetail mapRow(Cursor cursor) throws SQLException {
                // Builds the single row with the same mapper used for lists; the row number passed
                // to it is not used.
                return new DetailMultiRow().mapRow(cursor, 0);
            }
        });
    }

    /**
     * 保存一条消息
     *
     * @return false 新存入；true 已经存在（重复消息，不再存）
     */
    public synchronized boolean addDetails(MsgDetail msgDetail) {
        // The return value is inverted from what the name suggests: true means the message was
        // already stored and nothing was inserted.
        if (getMsgDetail(msgDetail.getId(), msgDetail.getUserId()) != null) {
            return true;
        }
        insert("msg_detail", null, msgDetail.toContentValues());
        return false;
    }

    /**
     * 撤回的消息：已存在则改成撤回，否则存入这条撤回消息
     */
    public synchronized void addDetailForCancelMsg(MsgDetail cancel) {
        // If the message is new, the recall row is inserted as given. If it already exists, only
        // msg_type and content are changed and the other columns stay as they were.
        if (getMsgDetail(cancel.getId(), cancel.getUserId()) == null) {
            insert("msg_detail", null, cancel.toContentValues());
        } else {
            ContentValues values = new ContentValues();
            values.put("msg_type", -1);
            values.put("content", "");
            // Unlike UPDATE_CANCEL, this update also matches user_id, so only this user's copy of
            // the message changes.
            update("msg_detail", values, "id = ? AND user_id = ?", new String[]{cancel.getId(), cancel.getUserId()});
        }
    }

    /**
     * 转发用的临时消息，按 id 覆盖
     */
    public void addTempDetail(MsgDetail msgDetail) {
        // Deleting by id before inserting means each id holds one temporary row, and the newest
        // copy replaces any older one.
        delete("msg_detail_temp", "id = ?", new String[]{msgDetail.getId()});
        insert("msg_detail_temp", null, msgDetail.toContentValues());
    }

    /**
     * 该类型会话里还不是已读状态的消息
     */
    public List<MsgDetail> getMsgs(String userId, int toType) {
        SqlCreator sqlCreator = new SqlCreator(FIND_MSG_DETAIL, false);
        sqlCreator.and("user_id = ?", userId, true);
        sqlCreator.and("to_type = ?", String.valueOf(toType), true);
        // The READED enum value is passed as a string argument. Every message whose send state
        // differs from it comes back, across every conversation of this type.
        sqlCreator.and("send_state <> ?", String.valueOf(ChatSendEnum.READED.getValue()), true);
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new DetailMultiRow());
    }

    /**
     * 一个会话的全部消息，按时间先后
     */
    public List<MsgDetail> getMsgDetails(String userId, int toType, String toId) {
        SqlCreator sqlCreator = new SqlCreator(FIND_MSG_DETAIL, false);
        sqlCreator.and("user_id = ?", userId, true);
        sqlCreator.and("to_type = ?", String.valueOf(toType), true);
        sqlCreator.and("to_id = ?", toId, true);
        // ORDER BY goes after the generated WHERE clauses and sorts by ascending receive_time, so
        // the oldest message comes first.
        return query(sqlCreator.getSQL() + " ORDER BY receive_time", sqlCreator.getArgs(), new DetailMultiRow());
    }

    /**
     * 一个会话最新的一条消息，没有时为 null
     */
    public MsgDetail getLastMsgDetail(String userId, int toType, String toId) {
        SqlCreator sqlCreator = new SqlCreator(FIND_MSG_DETAIL, false);
        sqlCreator.and("user_id = ?", userId, true);
        sqlCreator.and("to_type = ?", String.valueOf(toType), true);
        sqlCreator.and("to_id = ?", toId, true);
        // rowid DESC breaks ties on receive_time: of two messages received at the same time, the
        // one inserted later is returned.
        return query(sqlCreator.getSQL() + " ORDER BY receive_time DESC, rowid DESC LIMIT 1", sqlCreator.getArgs(),
                new SingleRowMapper<MsgDetail>() {
                    @Override
                    public MsgDetail mapRow(Cursor cursor) throws SQLException {
                        return new DetailMultiRow().mapRow(cursor, 0);
                    }
                });
    }

    /**
     * Deletes every message of one conversation for this user; rows in msg_detail_temp are not
     * touched.
     */
    public void removeMsgsByToIdAndUserId(String userId, int toType, String toId) {
        delete("msg_detail", "user_id = ? AND to_type = ? AND to_id = ?",
                new String[]{userId, String.valueOf(toType), toId});
    }

    public void modifyMsgSents(List<String> msgIds, String userId, int sendState) {
        // An empty list returns early, so updateBatch is not called with no arguments.
        if (Validators.isEmpty(msgIds)) {
            return;
        }
        List<Object[]> args = new ArrayList<Object[]>();
        for (String msgId : msgIds) {
            // Each id gets its own argument array, so the batch runs one UPDATE per message, all
            // with the same state.
            args.add(new Object[]{sendState, msgId, userId});
        }
        updateBatch(UPDATE_SEND_STATE, args);
    }

    /**
     * 把这些消息改成撤回
     */
    public void batchUpdateCancel(List<String> msgIds) {
        if (Validators.isEmpty(msgIds)) {
            return;
        }
        List<Object[]> args = new ArrayList<Object[]>();
        for (String msgId : msgIds) {
            args.add(new Object[]{msgId});
        }
        updateBatch(UPDATE_CANCEL, args);
    }

    private static Date getDate(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A NULL column gives a null Date rather than a Date at epoch 0.
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    /**
     * A single mapper shared by list queries and single-row queries, so each path turns a row into
     * a MsgDetail in the same way.
     */
    private class DetailMultiRow implements MultiRowMapper<MsgDetail> {
        @Override
        public MsgDetail mapRow(Cursor rs, int rowNum) throws SQLException {
            // Only a voice_state exactly equal to the READED value maps to READED; any other
            // value, including 0, maps to UNREAD.
            VoiceMsgType voiceState = rs.getInt(rs.getColumnIndex("voice_state")) == VoiceMsgType.READED.getValue()
                    ? VoiceMsgType.READED : VoiceMsgType.UNREAD;
            // Constructor arguments follow the order of the MsgDetail constructor; is_send is true
            // only when it is 1, and both dates may be null.
            MsgDetail detail = new MsgDetail(rs.getString(rs.getColumnIndex("id")),
                    rs.getString(rs.getColumnIndex("user_id")), rs.getString(rs.getColumnIndex("from_user_id")),
                    rs.getInt(rs.getColumnIndex("to_type")), rs.getString(rs.getColumnIndex("to_id")),
                    rs.getInt(rs.getColumnIndex("is_send")) == 1, rs.getInt(rs.getColumnIndex("msg_type")),
                    rs.getString(rs.getColumnIndex("content")), getDate(rs, "receive_time"), voiceState,
                    rs.getInt(rs.getColumnIndex("send_state")), rs.getInt(rs.getColumnIndex("need_back")),
                    getDate(rs, "creation_time"));
            // The six content_ext columns are not part of the constructor and are set one by one
            // afterwards.
            detail.setContentExt(rs.getString(rs.getColumnIndex("content_ext")));
            detail.setContentExtOne(rs.getString(rs.getColumnIndex("content_ext_one")));
            detail.setContentExtTwo(rs.getString(rs.getColumnIndex("content_ext_two")));
            detail.setContentExtThree(rs.getString(rs.getColumnIndex("content_ext_three")));
            detail.setContentExtFour(rs.getString(rs.getColumnIndex("content_ext_four")));
            detail.setContentExtFive(rs.getString(rs.getColumnIndex("content_ext_five")));
            return detail;
        }
    }
}
