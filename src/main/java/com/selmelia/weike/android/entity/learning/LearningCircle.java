/*
 * Holds one learning-circle post as a Serializable bean of getters and setters, with no logic or
 * row conversion of its own. Comments and likes appear twice: as JSON text in commentData and
 * praiseData, and as lists in commentList and praiseList. The lists have setters only, and this
 * class does not keep them in step with the text. Media fields are plain strings, and creationTime
 * is a raw long.
 */
package com.selmelia.weike.android.entity.learning;

import java.io.Serializable;
import java.util.List;

/**
 * 同学习的一条动态，存在 learning_circle 表
 */
public class LearningCircle implements Serializable {

    /**
     * Pinned so stored or passed serialized posts keep loading while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String userId;
    private String realName;
    private String headIconUrl;
    private String words;
    private String pics; // 图片（视频截图）
    private String picsTip; // 图片尺寸
    private String sounds; // 视频
    /**
     * As an int of milliseconds, the longest length it can hold is Integer.MAX_VALUE ms, about 596
     * hours (2147483647 / 3600000).
     */
    private int timeLength; // 视频时长（毫秒）
    private String docId;
    private String docName;
    private int docType;
    /**
     * Kept as text, not a number, so it is passed through without parsing.
     */
    private String docSize;
    private String docPath;
    /**
     * A raw long with no unit conversion here; whatever the setter receives is what
     * getCreationTime returns.
     */
    private long creationTime;
    private int shareType; // ShareTypeEnum
    private int status; // ShareStatusEnum
    private String commentData; // 评论（JSON）
    private String praiseData; // 点赞（JSON）
    /**
     * Declared as List<?>, so Java serialization of the post succeeds only if the assigned list
     * and every element in it are serializable; otherwise writeObject throws
     * NotSerializableException.
     */
    private List<?> commentList;
    private List<?> praiseList;
    private boolean localData; // 本地发的，还未同步
    /**
     * Set separately from userId, and nothing here requires the two to match.
     */
    private String ownerUserId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getHeadIconUrl() {
        return headIconUrl;
    }

    public void setHeadIconUrl(String headIconUrl) {
        this.headIconUrl = headIconUrl;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public String getPics() {
        return pics;
    }

    public void setPics(String pics) {
        this.pics = pics;
    }

    public String getPicsTip() {
        return picsTip;
    }

    public void setPicsTip(String picsTip) {
        this.picsTip = picsTip;
    }

    public String getSounds() {
        return sounds;
    }

    public void setSounds(String sounds) {
        this.sounds = sounds;
    }

    public int getTimeLength() {
        return timeLength;
    }

    public void setTimeLength(int timeLength) {
        this.timeLength = timeLength;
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

    public String getDocSize() {
        return docSize;
    }

    public void setDocSize(String docSize) {
        this.docSize = docSize;
    }

    public String getDocPath() {
        return docPath;
    }

    public void setDocPath(String docPath) {
        this.docPath = docPath;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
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

    public String getCommentData() {
        return commentData;
    }

    public void setCommentData(String commentData) {
        this.commentData = commentData;
    }

    public String getPraiseData() {
        return praiseData;
    }

    public void setPraiseData(String praiseData) {
        this.praiseData = praiseData;
    }

    public void setCommentList(List<?> commentList) {
        this.commentList = commentList;
    }

    public void setPraiseList(List<?> praiseList) {
        this.praiseList = praiseList;
    }

    public boolean isLocalData() {
        return localData;
    }

    public void setLocalData(boolean localData) {
        this.localData = localData;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }
}
