package com.selmelia.weike.android.enums;

/**
 * 分享的发送状态
 */
public enum ShareStatusEnum {
    /** 发送中 */
    ING(1);

    private int value;

    private ShareStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
