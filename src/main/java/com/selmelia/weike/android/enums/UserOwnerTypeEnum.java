/*
 * Maps the integer identity code of a stored user to a constant; only teacher, code 1, is defined,
 * so a lookup of any other code yields null.
 */
package com.selmelia.weike.android.enums;

/**
 * 用户（EtohUser）的身份，值与 UserType 相同
 */
public enum UserOwnerTypeEnum {
    TEACHER(1);

    private int value;

    private UserOwnerTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 未列出的值返回 null
     */
    public static UserOwnerTypeEnum valueOf(int value) {
        // Callers must check for null: valueOf(2) finds no constant and returns null rather than
        // throwing.
        for (UserOwnerTypeEnum type : UserOwnerTypeEnum.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
