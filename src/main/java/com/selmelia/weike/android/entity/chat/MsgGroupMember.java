/*
 * Holds one member of a group and maps it to a ContentValues row of four columns. It can be built
 * empty, with just the group and user, or with all fields.
 */
package com.selmelia.weike.android.entity.chat;

import android.content.ContentValues;

/**
 * 群成员，对应 msg_group_member 表
 */
public class MsgGroupMember {

    private String groupId;
    private String userId;
    private String remarkName;
    /** 1 被禁言 */
    private int chatForbidden;

    /**
     * Leaves remarkName null, so toContentValues writes a null remark_name, unlike the
     * two-argument constructor.
     */
    public MsgGroupMember() {
    }

    /**
     * Defaults to an empty remark name and chatForbidden 0, meaning not muted.
     */
    public MsgGroupMember(String groupId, String userId) {
        this(groupId, userId, "", 0);
    }

    public MsgGroupMember(String groupId, String userId, String remarkName, int chatForbidden) {
        this.groupId = groupId;
        this.userId = userId;
        this.remarkName = remarkName;
        this.chatForbidden = chatForbidden;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("user_id", userId);
        values.put("remark_name", remarkName);
        // Written as the raw int, so by the field's rule only the value 1 marks a muted member.
        values.put("chat_forbidden", chatForbidden);
        return values;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public int getChatForbidden() {
        return chatForbidden;
    }

    public void setChatForbidden(int chatForbidden) {
        this.chatForbidden = chatForbidden;
    }
}
