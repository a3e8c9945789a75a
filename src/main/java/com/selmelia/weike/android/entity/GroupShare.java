/*
 * Serializable description of one share posted to a class group. It holds the text, image and
 * video references with their sizes, the video length in milliseconds, sign-in values, share type
 * and status codes, and timing and ownership fields. Callers fill it through setters and pass the
 * whole object on. Every field is a String or a primitive, so the object serializes without any
 * other types.
 */
package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 班级圈的一条分享（发视频时交给 NewShareService）
 */
public class GroupShare implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setId is called; a null id passes through serialization unchanged.
     */
    private String id;
    private String groupId; // 班级id
    private String userId;
    private String realName;
    private String headIconUrl;
    private String words;
    private String pics; // 图片（视频截图）
    private String picsTip; // 图片尺寸
    private String sounds; // 视频
    private long timeLength; // 视频时长（毫秒）
    /**
     * signSwitch and signCount are independent ints, and no rule between them is enforced here.
     */
    private int signSwitch;
    private int signCount;
    /**
     * A raw long stored as given; unlike timeLength, its unit is not fixed by this class.
     */
    private long creationTime;
    private int shareType; // ShareTypeEnum
    private int status; // ShareStatusEnum
    /**
     * Free-form text payload that this class neither parses nor validates.
     */
    private String data;
    private String ownerUserId;
    private int type;
    private int sendType;
    /**
     * Set independently of creationTime, and nothing here keeps the two in any order.
     */
    private long sendTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setHeadIconUrl(String headIconUrl) {
        this.headIconUrl = headIconUrl;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public String getPics() {
        return pics;
    }

    public void setPics(String pics) {
        this.pics = pics;
    }

    public String getPicsTip() {
        return picsTip;
    }

    public void setPicsTip(String picsTip) {
        this.picsTip = picsTip;
    }

    public String getSounds() {
        return sounds;
    }

    public void setSounds(String sounds) {
        this.sounds = sounds;
    }

    public long getTimeLength() {
        return timeLength;
    }

    /**
     * Accepts any long, including negative values; callers must pass milliseconds to match the
     * field's meaning.
     */
    public void setTimeLength(long timeLength) {
        this.timeLength = timeLength;
    }

    public void setSignSwitch(int signSwitch) {
        this.signSwitch = signSwitch;
    }

    public void setSignCount(int signCount) {
        this.signCount = signCount;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
