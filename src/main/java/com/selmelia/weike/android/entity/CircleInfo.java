/*
 * Holds a circle's member count, which is 0 until it is set.
 */
package com.selmelia.weike.android.entity;

/**
 * 圈子详情
 */
public class CircleInfo {

    private int memberNum;

    public int getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(int memberNum) {
        this.memberNum = memberNum;
    }
}
