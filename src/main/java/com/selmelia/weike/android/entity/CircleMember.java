/*
 * Describes one member of a circle: ids, names, avatar, an update stamp, topic permission and sort
 * keys. toContentValues turns the stored fields into columns of circle_member. equals and hashCode
 * use only circleId and userId, so two objects for the same member are equal even when their names
 * or stamps differ.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

/**
 * 圈子成员，对应circle_member表，一行由circleId和userId确定
 */
public class CircleMember {

    private String circleId;
    private String userId;
    private String realName;
    private String avatarUrl;
    private long updatestamp;
    private String showName;
    /** 1-可发布话题 */
    private int canWriteTopic;
    private String pinYin;
    private String firstLetter;

    /**
     * pinYin and firstLetter are left out of the values, so they are never written to the table
     * and must be set again after a read.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("circle_id", circleId);
        values.put("user_id", userId);
        values.put("real_name", realName);
        values.put("avatar_url", avatarUrl);
        values.put("updatestamp", updatestamp);
        values.put("show_name", showName);
        // The column name is canWriteTopic in camelCase, unlike the snake_case names of the other
        // columns.
        values.put("canWriteTopic", canWriteTopic);
        return values;
    }

    /**
     * Same circle and user means the same member, so a row read again matches the one in a map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CircleMember)) {
            return false;
        }
        CircleMember other = (CircleMember) o;
        // Each id is compared with a null-safe check, so two members whose circleId and userId are
        // both null are equal.
        return same(circleId, other.circleId) && same(userId, other.userId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal members share a hash. For example, circleId
        // "c" and userId "u" give 31 * "c".hashCode() + "u".hashCode(), and a null field counts as
        // 0.
        return 31 * (circleId == null ? 0 : circleId.hashCode()) + (userId == null ? 0 : userId.hashCode());
    }

    private static boolean same(String a, String b) {
        // True when both are null, or when a is not null and equals b.
        return a == null ? b == null : a.equals(b);
    }

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getUpdatestamp() {
        return updatestamp;
    }

    public void setUpdatestamp(long updatestamp) {
        this.updatestamp = updatestamp;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public int getCanWriteTopic() {
        return canWriteTopic;
    }

    public void setCanWriteTopic(int canWriteTopic) {
        this.canWriteTopic = canWriteTopic;
    }

    public String getPinYin() {
        return pinYin;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }
}
