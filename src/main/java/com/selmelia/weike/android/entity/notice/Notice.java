/*
 * Holds one announcement as a plain bean of getters and setters, with its carousel images kept as
 * a list of NoticePic. Nothing in this class applies the type, display, time-window or device
 * rules described above, so they must be checked outside it. A list that is never set stays null
 * rather than empty.
 */
package com.selmelia.weike.android.entity.notice;

import java.util.List;

/**
 * 最新公告。noticeType "2" 是广告，showType 0 焦点图、1 弹窗；beginTime、endTime 是毫秒，含两端；
 * deviceType 如 "1"、"1,2"
 */
public class Notice {

    private String id;
    private String name;
    private String noticeType;
    private String noticeUrl;
    /**
     * With both ends inclusive, a notice is current when beginTime <= now <= endTime. For example,
     * begin 1000 and end 2000 include now = 2000 but not 2001.
     */
    private long beginTime;
    private long endTime;
    private int showType;
    private String upperPicUrl;
    private String upperLinkUrl;
    /**
     * Null until setPictures runs; the getter returns the same list the setter stored, so changes
     * to that list show in this notice.
     */
    private List<NoticePic> pictures;
    private String deviceType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        this.noticeUrl = noticeUrl;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public String getUpperPicUrl() {
        return upperPicUrl;
    }

    public void setUpperPicUrl(String upperPicUrl) {
        this.upperPicUrl = upperPicUrl;
    }

    public String getUpperLinkUrl() {
        return upperLinkUrl;
    }

    public void setUpperLinkUrl(String upperLinkUrl) {
        this.upperLinkUrl = upperLinkUrl;
    }

    public List<NoticePic> getPictures() {
        return pictures;
    }

    public void setPictures(List<NoticePic> pictures) {
        this.pictures = pictures;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
