/*
 * Holds one group saved by a user and maps it to a ContentValues row. All fields are set once in
 * the constructor and read through getters.
 */
package com.selmelia.weike.android.entity.chat;

import android.content.ContentValues;

/**
 * 用户保存到通讯录的群（appstore_group_isadded 表），一行由 userId 和 groupId 确定
 */
public class MsgGroupAdded {

    private String userId;
    private String groupId;
    private String groupName;
    private String avatarUrl;
    private long addTime;

    public MsgGroupAdded(String userId, String groupId, String groupName, String avatarUrl, long addTime) {
        this.userId = userId;
        this.groupId = groupId;
        this.groupName = groupName;
        this.avatarUrl = avatarUrl;
        this.addTime = addTime;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Column names here are camelCase, unlike the snake_case columns of the other chat tables,
        // so queries on this table must use these exact names.
        values.put("userId", userId);
        values.put("groupId", groupId);
        values.put("groupName", groupName);
        values.put("avatarUrl", avatarUrl);
        values.put("addTime", addTime);
        return values;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getAddTime() {
        return addTime;
    }
}
