/*
 * Holds the session state of the signed-in user: identity and ticket, a login flag, user type,
 * profile and school fields, feature switches, the user's classes and children, and the site
 * configuration. Callers fill it through setters, and every getter returns the stored value or
 * reference as it is. Because the class is Serializable, every object it refers to (the user type,
 * each class entry, Student and WebsiteConfig) must also be serializable before the whole user can
 * be written out.
 */
package com.selmelia.weike.android.entity;

import com.selmelia.weike.android.enums.UserType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 已登录用户
 */
public class LoginedUser implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 默认皮肤 */
    public static final String SKIN_DEFAULT = "default";

    private String userId;
    private String ticket;
    /**
     * isLogin returns only this stored flag; it is not worked out from ticket or userId being
     * present.
     */
    private boolean login;
    private UserType userType;
    private String nickName;
    private String headIcon;
    private String schoolId;
    private String shortName;
    private String logoPath;
    /**
     * A primitive int that defaults to 0 when no value is set.
     */
    private int mapType;
    /**
     * jxhdEnable is a boolean while openAttendance is an int; they default to false and 0.
     */
    private boolean jxhdEnable;
    private int openAttendance;
    private List<Clazz> classList;
    /**
     * Declared as ArrayList, a serializable concrete type, whereas classList is a List whose
     * runtime type decides whether serialization succeeds.
     */
    private ArrayList<Student> childList;
    /**
     * Holds the server endpoints for this user; it stays null until setWebsiteConfig is called.
     */
    private WebsiteConfig websiteConfig;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isJxhdEnable() {
        return jxhdEnable;
    }

    public void setJxhdEnable(boolean jxhdEnable) {
        this.jxhdEnable = jxhdEnable;
    }

    public int getOpenAttendance() {
        return openAttendance;
    }

    public void setOpenAttendance(int openAttendance) {
        this.openAttendance = openAttendance;
    }

    /**
     * Returns the stored list itself, not a copy, so callers can change this user's classes
     * through it.
     */
    public List<Clazz> getClassList() {
        return classList;
    }

    public void setClassList(List<Clazz> classList) {
        this.classList = classList;
    }

    public ArrayList<Student> getChildList() {
        return childList;
    }

    public void setChildList(ArrayList<Student> childList) {
        this.childList = childList;
    }

    public WebsiteConfig getWebsiteConfig() {
        return websiteConfig;
    }

    public void setWebsiteConfig(WebsiteConfig websiteConfig) {
        this.websiteConfig = websiteConfig;
    }
}
