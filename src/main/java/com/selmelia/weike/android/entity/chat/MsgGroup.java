/*
 * Holds one group chat as seen by a given owner and maps it to a ContentValues row with nine
 * columns. It can be built empty and filled through setters, or built in one step through the full
 * constructor. It is Serializable, so it can be passed whole between components that use Java
 * serialization. ownerId can be set but has no getter, so it is only read back out through
 * toContentValues.
 */
package com.selmelia.weike.android.entity.chat;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * 群聊，对应 msg_group 表，每个用户（ownerId）一份
 */
public class MsgGroup implements Serializable {

    /**
     * Fixed so serialized copies stay readable as long as the field layout stays compatible;
     * change it only when the layout changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String ownerId;
    private String name;
    private String avatarUrl;
    private String memberHash;
    private String creatorId;
    /** 1 新版群，0 旧版群 */
    private int isHigher;
    private String summary;
    /** 1 允许在群空间发话题 */
    private int allowTopic;

    /**
     * Leaves every String field null and both int flags 0, and toContentValues writes them as they
     * are.
     */
    public MsgGroup() {
    }

    public MsgGroup(String id, String ownerId, String name, String avatarUrl, String memberHash, String creatorId,
            int isHigher, String summary, int allowTopic) {
        this.id = id;
        this.ownerId = ownerId;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.memberHash = memberHash;
        this.creatorId = creatorId;
        this.isHigher = isHigher;
        this.summary = summary;
        this.allowTopic = allowTopic;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("owner_id", ownerId);
        values.put("name", name);
        values.put("avatar_url", avatarUrl);
        values.put("member_hash", memberHash);
        values.put("creator_id", creatorId);
        // Both flags are stored as raw integers, so any value that is set, not only 0 or 1,
        // reaches the table.
        values.put("is_higher", isHigher);
        values.put("summary", summary);
        values.put("allow_topic", allowTopic);
        return values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getMemberHash() {
        return memberHash;
    }

    public void setMemberHash(String memberHash) {
        this.memberHash = memberHash;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public int getIsHigher() {
        return isHigher;
    }

    public void setIsHigher(int isHigher) {
        this.isHigher = isHigher;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getAllowTopic() {
        return allowTopic;
    }

    public void setAllowTopic(int allowTopic) {
        this.allowTopic = allowTopic;
    }
}
