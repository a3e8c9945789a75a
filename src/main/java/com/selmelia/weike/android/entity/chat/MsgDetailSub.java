/*
 * Records a paging marker for older history, one per conversation, and converts it into a
 * ContentValues row with six columns. The send time is stored as epoch milliseconds, or as a null
 * column when absent; all fields are fixed at construction.
 */
package com.selmelia.weike.android.entity.chat;

import android.content.ContentValues;

import java.util.Date;

/**
 * 会话的历史消息标记：服务器上还有 msgUnget 条更早的消息未取，msgId 是已取到的最早一条
 */
public class MsgDetailSub {

    private String userId;
    private int toType;
    private String toId;
    private String msgId;
    private Date sendTime;
    private int msgUnget;

    public MsgDetailSub(String userId, int toType, String toId, String msgId, Date sendTime, int msgUnget) {
        this.userId = userId;
        this.toType = toType;
        this.toId = toId;
        this.msgId = msgId;
        this.sendTime = sendTime;
        this.msgUnget = msgUnget;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("to_type", toType);
        values.put("to_id", toId);
        values.put("msg_id", msgId);
        // Null becomes a null column instead of 0, so readers must tell "no time" apart from the
        // epoch.
        values.put("send_time", sendTime == null ? null : sendTime.getTime());
        values.put("msg_unget", msgUnget);
        return values;
    }

    public String getUserId() {
        return userId;
    }

    public int getToType() {
        return toType;
    }

    public String getToId() {
        return toId;
    }

    public String getMsgId() {
        return msgId;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public int getMsgUnget() {
        return msgUnget;
    }
}
