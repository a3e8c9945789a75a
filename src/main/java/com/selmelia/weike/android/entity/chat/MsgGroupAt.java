/*
 * Holds one group message that mentions the user and converts it into a ContentValues row with
 * seven columns. It can be filled through the full constructor or built empty and set field by
 * field. isRead and atType have no setters, so they can only be set through the constructor.
 */
package com.selmelia.weike.android.entity.chat;

import android.content.ContentValues;

/**
 * 群里@我的消息
 */
public class MsgGroupAt {

    private String msgId;
    private String userId;
    private String groupId;
    private String content;
    /**
     * Kept as a raw long, unlike the Date fields of MsgDetail, and written to receive_time
     * unchanged.
     */
    private long receiveTime;
    /** 0 未读，1 已读 */
    private int isRead;
    private int atType;

    /**
     * Leaves isRead at 0, which by the field's rule means unread, and leaves atType at 0.
     */
    public MsgGroupAt() {
    }

    public MsgGroupAt(String msgId, String userId, String groupId, String content, long receiveTime, int isRead,
            int atType) {
        this.msgId = msgId;
        this.userId = userId;
        this.groupId = groupId;
        this.content = content;
        this.receiveTime = receiveTime;
        this.isRead = isRead;
        this.atType = atType;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("msg_id", msgId);
        values.put("user_id", userId);
        values.put("group_id", groupId);
        values.put("content", content);
        values.put("receive_time", receiveTime);
        values.put("is_read", isRead);
        values.put("at_type", atType);
        return values;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public int getIsRead() {
        return isRead;
    }

    public int getAtType() {
        return atType;
    }
}
