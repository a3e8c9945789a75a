/*
 * Maps the one state of a received circle comment or like message to its stored integer code, 1.
 */
package com.selmelia.weike.android.enums;

/**
 * 圈子消息（评论、点赞）的状态
 */
public enum MessageStatusEnum {
    /** 收到的消息 */
    RECEIVED(1);

    private int value;

    private MessageStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
