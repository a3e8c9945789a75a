/*
 * Lists the ways a list can be loaded, each with an int code returned by getValue; PAGE_DOWN is 1.
 */
package com.selmelia.weike.android.enums;

/**
 * 列表加载方式
 */
public enum EventTypeEnum {
    /** 下拉刷新，取最新的整页 */
    PAGE_DOWN(1);

    private int value;

    private EventTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
