/*
 * Wraps the logged-in user's website settings, which are fixed at construction.
 */
package com.selmelia.weike.android.model;

import com.selmelia.weike.android.entity.WebsiteConfig;

/**
 * 用户使用记录的模型，带着登录用户的网站设置；首页打开外部应用时交给 BaseFragment.startOutApp。
 * 它不发送记录
 */
public class UserLogModel {

    private final WebsiteConfig websiteConfig;

    public UserLogModel(WebsiteConfig websiteConfig) {
        this.websiteConfig = websiteConfig;
    }
}
