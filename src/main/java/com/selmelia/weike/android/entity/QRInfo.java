/*
 * Serializable bundle of what a QR card shows: a title, name, icon URL, the kind of QR code as an
 * enum, a URL and a tip.
 */
package com.selmelia.weike.android.entity;

import com.selmelia.weike.android.enums.QRCodeEnum;

import java.io.Serializable;

/**
 * 二维码名片信息
 */
public class QRInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String name;
    private String iconUrl;
    /**
     * Java serializes an enum by its constant name, so renaming a constant breaks reading data
     * that was serialized earlier.
     */
    private QRCodeEnum qrCodeEnum;
    private String url;
    /**
     * Optional text; nothing here requires it to be set.
     */
    private String tip;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public QRCodeEnum getQrCodeEnum() {
        return qrCodeEnum;
    }

    public void setQrCodeEnum(QRCodeEnum qrCodeEnum) {
        this.qrCodeEnum = qrCodeEnum;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
