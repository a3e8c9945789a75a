/*
 * Gives share and circle message kinds integer codes: 1 comment, 2 like, 3 video, read through
 * getValue.
 */
package com.selmelia.weike.android.enums;

/**
 * 分享、圈子消息的类型
 */
public enum ShareTypeEnum {
    /** 评论 */
    COMMENT(1),
    /** 点赞 */
    PRAISE(2),
    /** 视频 */
    VIDEO(3);

    private int value;

    private ShareTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
