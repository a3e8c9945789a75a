package com.selmelia.weike.android.entity;

import java.io.Serializable;

/**
 * 登录用户的网站设置，etohUrl为HTTP接口地址，不带结尾的/
 */
public class WebsiteConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String etohUrl;

    public String getEtohUrl() {
        return etohUrl;
    }

    public void setEtohUrl(String etohUrl) {
        this.etohUrl = etohUrl;
    }
}
