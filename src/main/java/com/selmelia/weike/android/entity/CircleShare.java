/*
 * Holds the creation time of one circle post as a long, which is 0 until it is set.
 */
package com.selmelia.weike.android.entity;

/**
 * 圈子动态
 */
public class CircleShare {

    private long creationTime;

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }
}
