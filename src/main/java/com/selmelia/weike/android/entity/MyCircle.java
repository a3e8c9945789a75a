/*
 * Represents a circle the user has joined and maps it onto a database row with toContentValues.
 * Identity depends on id alone: equals and hashCode ignore every other field. Two copies of the
 * same circle with different names or timestamps therefore compare equal, collapse into one entry
 * in a hash set, and can be removed from each other's lists by id.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

/**
 * 我加入的圈子
 */
public class MyCircle {

    private String id;
    private String name;
    private String headIcon;
    /**
     * The underscore in the field name is carried into its accessors, getOwner_id and setOwner_id,
     * and into the column key owner_id.
     */
    private String owner_id;
    /** 1-群空间 */
    private int isSpace;
    /**
     * Written unchanged to the updatestamp column.
     */
    private long updatestamp;
    /** 最新动态时间，毫秒 */
    private long shareTime;
    /** 最新动态摘要 */
    private String summary;
    /** 1-可以发表 */
    private int allowSendTopic;
    /** 0-无状态 1-有消息通知(小红点) */
    private int unReadStatus;

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        // Column keys are mixed: some are camelCase (headIcon, allowSendTopic, unReadStatus) and
        // some are snake_case (is_space, share_time), and each must match the table schema
        // exactly.
        values.put("headIcon", headIcon);
        values.put("owner_id", owner_id);
        values.put("is_space", isSpace);
        values.put("updatestamp", updatestamp);
        values.put("share_time", shareTime);
        values.put("summary", summary);
        values.put("allowSendTopic", allowSendTopic);
        values.put("unReadStatus", unReadStatus);
        return values;
    }

    /**
     * The same circle id is the same circle, so lists of local and server circles can be
     * subtracted from each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof MyCircle)) {
            return false;
        }
        String otherId = ((MyCircle) o).id;
        // Compares ids in a null-safe way: two circles with null ids are equal, and a null id
        // never equals a non-null one.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal circles always share a hash code; a
        // null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    /**
     * Changing the id while the object is stored in a HashSet or used as a HashMap key changes its
     * hash, so the object can no longer be found there.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadIcon() {
        return headIcon;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public int getIsSpace() {
        return isSpace;
    }

    public void setIsSpace(int isSpace) {
        this.isSpace = isSpace;
    }

    public long getUpdatestamp() {
        return updatestamp;
    }

    public void setUpdatestamp(long updatestamp) {
        this.updatestamp = updatestamp;
    }

    public long getShareTime() {
        return shareTime;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getAllowSendTopic() {
        return allowSendTopic;
    }

    public void setAllowSendTopic(int allowSendTopic) {
        this.allowSendTopic = allowSendTopic;
    }

    public int getUnReadStatus() {
        return unReadStatus;
    }

    public void setUnReadStatus(int unReadStatus) {
        this.unReadStatus = unReadStatus;
    }
}
