/*
 * Defines the two logged-in identities, teacher 1 and parent 2, whose integer goes to the server
 * as ownerType.
 */
package com.selmelia.weike.android.enums;

/**
 * 登录用户的身份，值作为 ownerType 发给服务器
 */
public enum UserType {
    TEACHER(1),
    PARENT(2);

    private int value;

    private UserType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
