/*
 * Holds one comment or like in a circle, including the fields that describe the item it refers to.
 * toContentValues writes every one of the 21 fields to a snake_case column of the same name, so a
 * field added here must also be added there to be stored. Accessors are plain, except that
 * setTimeLength takes a nullable Long and stores null as 0.
 */
package com.selmelia.weike.android.entity;

import android.content.ContentValues;

/**
 * 圈子的评论和点赞消息
 */
public class CircleMessage {

    private String id;
    private String circleId;
    /**
     * Stored as a raw long; the class does not say what unit it uses.
     */
    private long creationTime;
    private String headIconUrl;
    private String realName;
    private String owerUserId;
    private int shareType;
    private int status;
    private String docId;
    private String docName;
    private int docType;
    private String sounds;
    /**
     * A primitive long, so it is 0 by default and cannot hold null, even though its setter accepts
     * one.
     */
    private long timeLength;
    private String title;
    private String topId;
    private String topPics;
    private int topShareType;
    private String topSounds;
    private String topWords;
    private String userId;
    private String words;

    /**
     * The key names must match the table's columns exactly; a misspelled key would fail when the
     * row is inserted or would write to the wrong column.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("circle_id", circleId);
        values.put("creation_time", creationTime);
        values.put("head_icon_url", headIconUrl);
        values.put("real_name", realName);
        // The column is ower_user_id, spelled the same way as the field.
        values.put("ower_user_id", owerUserId);
        values.put("share_type", shareType);
        values.put("status", status);
        values.put("doc_id", docId);
        values.put("doc_name", docName);
        values.put("doc_type", docType);
        values.put("sounds", sounds);
        // time_length is always written as a number, 0 when it was never set or was set to null.
        values.put("time_length", timeLength);
        values.put("title", title);
        values.put("top_id", topId);
        values.put("top_pics", topPics);
        values.put("top_share_type", topShareType);
        values.put("top_sounds", topSounds);
        values.put("top_words", topWords);
        values.put("user_id", userId);
        values.put("words", words);
        return values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCircleId() {
        return circleId;
    }

    public void setCircleId(String circleId) {
        this.circleId = circleId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getHeadIconUrl() {
        return headIconUrl;
    }

    public void setHeadIconUrl(String headIconUrl) {
        this.headIconUrl = headIconUrl;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getOwerUserId() {
        return owerUserId;
    }

    public void setOwerUserId(String owerUserId) {
        this.owerUserId = owerUserId;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public String getSounds() {
        return sounds;
    }

    public void setSounds(String sounds) {
        this.sounds = sounds;
    }

    /**
     * Returns the primitive value, so a null passed to the setter reads back as 0.
     */
    public long getTimeLength() {
        return timeLength;
    }

    /** null 记为 0 */
    public void setTimeLength(Long timeLength) {
        // Unboxing a null Long would throw a NullPointerException, so null is checked first; for
        // example, setTimeLength(null) stores 0.
        this.timeLength = timeLength == null ? 0 : timeLength;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTopId() {
        return topId;
    }

    public void setTopId(String topId) {
        this.topId = topId;
    }

    public String getTopPics() {
        return topPics;
    }

    public void setTopPics(String topPics) {
        this.topPics = topPics;
    }

    public int getTopShareType() {
        return topShareType;
    }

    public void setTopShareType(int topShareType) {
        this.topShareType = topShareType;
    }

    public String getTopSounds() {
        return topSounds;
    }

    public void setTopSounds(String topSounds) {
        this.topSounds = topSounds;
    }

    public String getTopWords() {
        return topWords;
    }

    public void setTopWords(String topWords) {
        this.topWords = topWords;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }
}
