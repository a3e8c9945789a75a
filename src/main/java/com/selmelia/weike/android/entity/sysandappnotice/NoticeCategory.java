/*
 * Holds one category of system or app messages, with its counts and latest message, and maps it to
 * a ContentValues row. Every column except last_msg_time is always written. That column is added
 * only when a time is set, so an update from an object without one leaves the stored value as it
 * is. Counts and flags are raw ints written unchanged. Several fields, such as msgCount and
 * version, can be set but not read back.
 */
package com.selmelia.weike.android.entity.sysandappnotice;

import android.content.ContentValues;

import com.selmelia.andframe.bigapple.utils.DateUtils;

import java.util.Date;

/**
 * 系统消息、应用消息的类别，对应 notice_category 表；superType 是 NewMsgTypeEnum 的值（8 系统，9 应用）
 */
public class NoticeCategory {

    private String id;
    private String userId;
    private String name;
    private int superType;
    /**
     * msgCount, msgUnread and msgUnreadNotice are independent ints; nothing here keeps the unread
     * counts at or below the total.
     */
    private int msgCount;
    private int msgUnread;
    private int msgUnreadNotice;
    private String lastMsg;
    private Date lastMsgTime;
    private String iconUrl;
    /** 免打扰 */
    private int isSlient;
    private String version;

    /**
     * last_msg_time 存成 "yyyy-MM-dd HH:mm:ss.SSS"，没有时间时不写
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("user_id", userId);
        values.put("name", name);
        values.put("super_type", superType);
        values.put("msg_count", msgCount);
        values.put("msg_unread", msgUnread);
        values.put("msg_unread_notice", msgUnreadNotice);
        values.put("last_msg", lastMsg);
        if (lastMsgTime != null) {
            // Stored as formatted text with millisecond precision, not as epoch milliseconds.
            // Because the format is fixed-width and ordered from year down to millisecond, sorting
            // the text also sorts by time.
            values.put("last_msg_time", DateUtils.date2String(lastMsgTime));
        }
        values.put("icon_url", iconUrl);
        // The column keeps the field's spelling is_slient, so queries must use that name.
        values.put("is_slient", isSlient);
        values.put("version", version);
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSuperType() {
        return superType;
    }

    public void setSuperType(int superType) {
        this.superType = superType;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }

    public int getMsgUnread() {
        return msgUnread;
    }

    public void setMsgUnread(int msgUnread) {
        this.msgUnread = msgUnread;
    }

    public void setMsgUnreadNotice(int msgUnreadNotice) {
        this.msgUnreadNotice = msgUnreadNotice;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public Date getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(Date lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIsSlient(int isSlient) {
        this.isSlient = isSlient;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
