/*
 * Describes a friend request sent to userId by fromUserId, with a state code, the sender's
 * verification text, a creation time and a read flag, and converts it into ContentValues for one
 * database row.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

import java.util.Date;

/**
 * 好友请求，state取FriendRequestStateType的值
 */
public class FriendRequest {

    private String id;
    private String userId;
    private String fromUserId;
    /**
     * A primitive, so a request whose state was never set holds 0.
     */
    private int state;
    private String verifyMessage;
    /**
     * Held as a Date in memory but written as epoch milliseconds by toContentValues.
     */
    private Date creationTime;
    /**
     * An int flag rather than a boolean, and it is written unchanged to the is_read column.
     */
    private int isRead;

    /** creation_time is stored in milliseconds. */
    public ContentValues toContentValues() {
        // A new ContentValues is built on each call, so changing the result does not affect later
        // calls.
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("user_id", userId);
        values.put("from_user_id", fromUserId);
        values.put("state", state);
        values.put("verify_message", verifyMessage);
        // A null creationTime writes a SQL null instead of throwing; otherwise, for example, a
        // Date one second after the epoch is stored as 1000.
        values.put("creation_time", creationTime == null ? null : creationTime.getTime());
        values.put("is_read", isRead);
        return values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getVerifyMessage() {
        return verifyMessage;
    }

    public void setVerifyMessage(String verifyMessage) {
        this.verifyMessage = verifyMessage;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
