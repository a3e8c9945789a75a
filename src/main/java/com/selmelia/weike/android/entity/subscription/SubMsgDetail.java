/*
 * Holds one message pushed by a public account and maps it to a ContentValues row for
 * sub_msg_detail. It has only the default constructor, so fields start as null, 0 or false and are
 * filled through setters before toContentValues is called. The row gets the three boolean flags as
 * 1 or 0, the create time as epoch milliseconds or a null column, and the two JSON fields as
 * stored text without parsing.
 */
package com.selmelia.weike.android.entity.subscription;

import android.content.ContentValues;

import java.util.Date;

/**
 * 公众号推送的一条消息。subSubMsg 和 noticeMsg 是原样保存的 JSON 文本
 */
public class SubMsgDetail {

    /**
     * Written as the id column; nothing here checks that it is set, so a default-built object
     * writes a null id.
     */
    private String id;
    private String userId;
    private String publicId;
    /** SubscriptionTypeEnum 的值 */
    private int msgType;
    private String contentUrl;
    private Date createTime;
    private String picsUrl;
    /**
     * Starts false, so a message stored before setReaded(true) is written with readed 0.
     */
    private boolean readed;
    private String remark;
    private String title;
    private boolean share;
    private String squareImgUrl;
    private String picsTip;
    private boolean preview;
    private String subSubMsg;
    private String noticeMsg;

    /** sub_msg_detail 表的一行 */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("user_id", userId);
        values.put("public_id", publicId);
        // Written as the raw int, so any value that is set, not only SubscriptionTypeEnum values,
        // reaches the table.
        values.put("msg_type", msgType);
        values.put("content_url", contentUrl);
        // Null becomes a null column. Otherwise the Date is stored as milliseconds since the
        // epoch; for example, new Date(1000) is written as 1000.
        values.put("create_time", createTime == null ? null : createTime.getTime());
        values.put("pics_url", picsUrl);
        // Each boolean column gets 1 for true and 0 for false, so readers compare against 1.
        values.put("readed", readed ? 1 : 0);
        values.put("remark", remark);
        values.put("title", title);
        values.put("share", share ? 1 : 0);
        values.put("square_img_url", squareImgUrl);
        values.put("pics_tip", picsTip);
        values.put("preview", preview ? 1 : 0);
        // Both JSON columns are written verbatim and may be null; any parsing has to happen when
        // they are read back.
        values.put("sub_sub_msg", subSubMsg);
        values.put("notice_msg", noticeMsg);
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

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getPicsUrl() {
        return picsUrl;
    }

    public void setPicsUrl(String picsUrl) {
        this.picsUrl = picsUrl;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public String getSquareImgUrl() {
        return squareImgUrl;
    }

    public void setSquareImgUrl(String squareImgUrl) {
        this.squareImgUrl = squareImgUrl;
    }

    public String getPicsTip() {
        return picsTip;
    }

    public void setPicsTip(String picsTip) {
        this.picsTip = picsTip;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public String getSubSubMsg() {
        return subSubMsg;
    }

    public void setSubSubMsg(String subSubMsg) {
        this.subSubMsg = subSubMsg;
    }

    public String getNoticeMsg() {
        return noticeMsg;
    }

    public void setNoticeMsg(String noticeMsg) {
        this.noticeMsg = noticeMsg;
    }
}
