/*
 * Holds one public account the user follows, with a preview of its latest message, and maps it to
 * a ContentValues row. Most columns are always written, but update_time and type are added only
 * when set, so an update built from a partly filled object leaves those stored columns unchanged.
 * The update time is stored as text from DateUtils.date2StringBySecond rather than as
 * milliseconds, and the type is stored by its enum value. Several fields, such as publicCode and
 * cancelEnable, have setters but no getters.
 */
package com.selmelia.weike.android.entity.subscription;

import android.content.ContentValues;

import com.selmelia.andframe.bigapple.utils.DateUtils;

import com.selmelia.weike.android.enums.SubscriptionTypeEnum;

import java.util.Date;

/**
 * 用户关注的公众号，对应 subscription 表；type、content、updateTime 是最后一条消息的预览
 */
public class Subscription {

    private String id;
    private String userId;
    private String name;
    private String iconUrl;
    private String publicCode;
    private Date updateTime;
    private SubscriptionTypeEnum type;
    private String content;
    /**
     * Stored under the column is_cancelable, whose name is not derived from the field, as 1 or 0.
     */
    private boolean cancelEnable;
    private int publicType;
    private int isShowInfo;
    private int isShowAttention;

    /**
     * 没有 updateTime 或 type 时不写这两列
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("user_id", userId);
        values.put("name", name);
        values.put("icon_url", iconUrl);
        values.put("public_code", publicCode);
        if (updateTime != null) {
            // Unlike the epoch-millisecond dates of the chat rows, this column holds a formatted
            // string, so comparisons on it are text comparisons.
            values.put("update_time", DateUtils.date2StringBySecond(updateTime));
        }
        if (type != null) {
            // Stored by numeric value, so changing an enum's value changes what new rows hold
            // while old rows keep the old number.
            values.put("type", type.getValue());
        }
        values.put("content", content);
        values.put("is_cancelable", cancelEnable ? 1 : 0);
        values.put("public_type", publicType);
        values.put("is_show_info", isShowInfo);
        values.put("is_show_attention", isShowAttention);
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setPublicCode(String publicCode) {
        this.publicCode = publicCode;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public SubscriptionTypeEnum getType() {
        return type;
    }

    public void setType(SubscriptionTypeEnum type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCancelEnable(boolean cancelEnable) {
        this.cancelEnable = cancelEnable;
    }

    public void setPublicType(int publicType) {
        this.publicType = publicType;
    }

    public int getIsShowInfo() {
        return isShowInfo;
    }

    public void setIsShowInfo(int isShowInfo) {
        this.isShowInfo = isShowInfo;
    }

    public int getIsShowAttention() {
        return isShowAttention;
    }

    public void setIsShowAttention(int isShowAttention) {
        this.isShowAttention = isShowAttention;
    }
}
