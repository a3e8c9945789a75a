/*
 * Holds one carousel image of an announcement: the image address and the link paired with it, each
 * set and read through plain accessors.
 */
package com.selmelia.weike.android.entity.notice;

/**
 * 公告（广告）轮播里的一张图
 */
public class NoticePic {

    private String picUrl;
    private String linkUrl;

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
