/*
 * Holds one friend link from a user to another user, plus an optional remark name, and flattens it
 * into ContentValues keyed by the database column names.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

/**
 * 好友关系，remarkName为当前用户给好友的备注名
 */
public class Friend {

    private String userId;
    private String friendUserId;
    private String remarkName;

    public Friend() {
    }

    /**
     * Leaves remarkName null, so toContentValues writes an explicit null for remark_name.
     */
    public Friend(String userId, String friendUserId) {
        this.userId = userId;
        this.friendUserId = friendUserId;
    }

    /**
     * Every field is put, so null fields become explicit null column values rather than being left
     * out; the keys must match the table's column names exactly.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("friend_user_id", friendUserId);
        values.put("remark_name", remarkName);
        return values;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFriendUserId() {
        return friendUserId;
    }

    public void setFriendUserId(String friendUserId) {
        this.friendUserId = friendUserId;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }
}
