/*
 * Holds one home banner's image URL, click target URL and sort sequence.
 */
package com.selmelia.weike.android.entity.banner;

/**
 * 首页轮播图，按 sequence 从小到大排
 */
public class BannerPic {

    private String imgUrl;
    private String clickUrl;
    /**
     * Only a sort key; this class does no sorting itself.
     */
    private int sequence;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
