/*
 * Describes one recommended app and flattens it into ContentValues for a database row. Most fields
 * map one-to-one to snake_case columns, with a few exceptions: code goes to app_code, and the two
 * booleans barHidden and customBack are written as the integers 1 or 0. Every field is written on
 * each conversion, so unset strings go in as nulls and unset ints as 0. The setters and getters do
 * no checking, and toContentValues reads only the current field values.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

/**
 * 学习宝推荐应用，对应study_work_recommend表
 */
public class StudyBaoFast {

    /**
     * Written to app_id; nothing here enforces that it is unique.
     */
    private String appId;
    /**
     * Written to owner_user_id alongside appId.
     */
    private String ownerUserId;
    private String appName;
    private String appLogo;
    private String appUrl;
    private String downloadUrl;
    /**
     * A package name kept as plain text and not validated here.
     */
    private String appPackage;
    private String remark;
    /**
     * initType, isOAuth, feeType, categoryId, experiencePermit, displayOrder and homePage are ints
     * copied unchanged into their columns, with 0 as the default when unset.
     */
    private int initType;
    private int isOAuth;
    private String appFixedValue;
    /**
     * Kept as an opaque string; this class neither builds nor parses it.
     */
    private String loginParam;
    private String code;
    private int feeType;
    private int categoryId;
    private String infoUrl;
    private int experiencePermit;
    private int displayOrder;
    /**
     * Kept as text and not parsed as a color here.
     */
    private String barColor;
    /**
     * barHidden and customBack are booleans in memory and become 1 or 0 integers only in
     * toContentValues.
     */
    private boolean barHidden;
    private boolean customBack;
    /**
     * One string; this class does not split it or compare versions.
     */
    private String unSupportSystemVersion;
    private int homePage;

    /**
     * Builds a new ContentValues on each call, so callers can add keys to the result without
     * affecting later calls.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("owner_user_id", ownerUserId);
        values.put("app_name", appName);
        values.put("app_logo", appLogo);
        values.put("app_url", appUrl);
        values.put("download_url", downloadUrl);
        values.put("app_package", appPackage);
        values.put("remark", remark);
        values.put("init_type", initType);
        // The key is is_oauth, with OAuth written in lower case as one word.
        values.put("is_oauth", isOAuth);
        values.put("app_fixed_value", appFixedValue);
        values.put("login_param", loginParam);
        // The only key that differs from the snake_case form of its field name: code is stored as
        // app_code.
        values.put("app_code", code);
        values.put("fee_type", feeType);
        values.put("category_id", categoryId);
        values.put("info_url", infoUrl);
        values.put("experience_permit", experiencePermit);
        values.put("display_order", displayOrder);
        values.put("bar_color", barColor);
        // Example: barHidden true gives bar_hidden 1 and false gives 0, so code that reads the row
        // back must treat 1 as true.
        values.put("bar_hidden", barHidden ? 1 : 0);
        values.put("custom_back", customBack ? 1 : 0);
        values.put("unsupport_system_version", unSupportSystemVersion);
        values.put("home_page", homePage);
        return values;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getInitType() {
        return initType;
    }

    public void setInitType(int initType) {
        this.initType = initType;
    }

    public int getIsOAuth() {
        return isOAuth;
    }

    public void setIsOAuth(int isOAuth) {
        this.isOAuth = isOAuth;
    }

    public String getAppFixedValue() {
        return appFixedValue;
    }

    public void setAppFixedValue(String appFixedValue) {
        this.appFixedValue = appFixedValue;
    }

    public String getLoginParam() {
        return loginParam;
    }

    public void setLoginParam(String loginParam) {
        this.loginParam = loginParam;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getFeeType() {
        return feeType;
    }

    public void setFeeType(int feeType) {
        this.feeType = feeType;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public int getExperiencePermit() {
        return experiencePermit;
    }

    public void setExperiencePermit(int experiencePermit) {
        this.experiencePermit = experiencePermit;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getBarColor() {
        return barColor;
    }

    public void setBarColor(String barColor) {
        this.barColor = barColor;
    }

    /**
     * Reads the in-memory boolean, not its 1 or 0 column form.
     */
    public boolean isBarHidden() {
        return barHidden;
    }

    public void setBarHidden(boolean barHidden) {
        this.barHidden = barHidden;
    }

    public boolean isCustomBack() {
        return customBack;
    }

    public void setCustomBack(boolean customBack) {
        this.customBack = customBack;
    }

    public String getUnSupportSystemVersion() {
        return unSupportSystemVersion;
    }

    public void setUnSupportSystemVersion(String unSupportSystemVersion) {
        this.unSupportSystemVersion = unSupportSystemVersion;
    }

    public int getHomePage() {
        return homePage;
    }

    public void setHomePage(int homePage) {
        this.homePage = homePage;
    }
}
