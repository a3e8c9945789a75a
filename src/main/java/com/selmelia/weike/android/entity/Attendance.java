/*
 * Holds one attendance record for a child: the child's user id, when the attendance happened, and
 * a description, with plain accessors.
 */
package com.selmelia.weike.android.entity;

import java.util.Date;

/**
 * 孩子的考勤记录
 */
public class Attendance {

    /** 孩子的用户id */
    private String userId;
    /**
     * The time of the attendance record; it is null until it is set.
     */
    private Date attTime;
    private String description;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getAttTime() {
        return attTime;
    }

    public void setAttTime(Date attTime) {
        this.attTime = attTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
