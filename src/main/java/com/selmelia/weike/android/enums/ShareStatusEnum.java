/*
 * Gives each send state of a share an integer code: 0 sent, 1 sending, 2 failed, read through
 * getValue.
 */
package com.selmelia.weike.android.enums;

/**
 * 分享的发送状态
 */
public enum ShareStatusEnum {
    /** 已发送 */
    SUCCESS(0),
    /** 发送中 */
    ING(1),
    /** 发送失败 */
    FAIL(2);

    private int value;

    private ShareStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
