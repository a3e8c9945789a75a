/*
 * Models one entry of the home-page conversation list and maps it onto a database row with
 * toContentValues. The type is an enum, written as its int value. The modify time is a Date
 * written as milliseconds, and the top time is already a millisecond long. unreadState and childId
 * live only on the object and are not written to the row.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

import com.selmelia.weike.android.enums.NewMsgTypeEnum;

import java.util.Date;

/**
 * 首页会话列表的一条，对应 home_page_msg_list 表，一行由 userId、type 和 contentId 确定
 */
public class HomePageMsg {

    private String userId;
    private NewMsgTypeEnum type;
    private String contentId;
    private String title;
    private String content;
    private String headIcon;
    private Date modifyTime;
    /**
     * A raw long written unchanged to top_time; it stays 0 when never set.
     */
    private long topTime;
    /**
     * Written to unreaded_num; it is kept apart from unreadState, which is not part of the row.
     */
    private int unreadedNum;
    /**
     * Not included in toContentValues, so it exists only on the in-memory object.
     */
    private int unreadState;
    /**
     * Like unreadState, this value is left out of the row that toContentValues builds.
     */
    private String childId;

    public HomePageMsg() {
    }

    /**
     * Fills in the row key (userId, type, contentId) and a time; title, content, icon and the
     * counters stay null or 0 until they are set.
     */
    public HomePageMsg(String userId, NewMsgTypeEnum type, String contentId, Date modifyTime) {
        this.userId = userId;
        this.type = type;
        this.contentId = contentId;
        this.modifyTime = modifyTime;
    }

    /**
     * modify_time 存毫秒数，没有时间时存当前时间
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        // type must be set before this call, because getValue() is called on it directly; an
        // object made with the no-arg constructor and no setType throws a NullPointerException
        // here.
        values.put("type", type.getValue());
        values.put("content_id", contentId);
        values.put("title", title);
        values.put("content", content);
        values.put("head_icon", headIcon);
        // Example: a modifyTime of Date(5000) writes 5000, while a null modifyTime reads the clock
        // at conversion time, so two conversions of the same object can write different values.
        values.put("modify_time", modifyTime == null ? System.currentTimeMillis() : modifyTime.getTime());
        values.put("top_time", topTime);
        values.put("unreaded_num", unreadedNum);
        return values;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public NewMsgTypeEnum getType() {
        return type;
    }

    public void setType(NewMsgTypeEnum type) {
        this.type = type;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public int getUnreadedNum() {
        return unreadedNum;
    }

    public void setUnreadedNum(int unreadedNum) {
        this.unreadedNum = unreadedNum;
    }

    public int getUnreadState() {
        return unreadState;
    }

    public void setUnreadState(int unreadState) {
        this.unreadState = unreadState;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }
}
