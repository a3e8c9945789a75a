/*
 * Classifies QR codes by a numeric type. valueOf(int) or valueOfStr turns an int or a numeric
 * string into a constant, and toString or getDescription gives its Chinese label.
 */
package com.selmelia.weike.android.enums;

/**
 * 二维码类型
 */
public enum QRCodeEnum {

    CLAZZ(1),
    CIRCLE(2),
    USER(3),
    SUBSCRIPTION_LOGIN(4),
    SUBSCRIPTION_BIND(5),
    PC_LOGIN(6),
    GROUP_CHAT(7),
    /**
     * UNKNOWN has value 0 but is declared last, so its ordinal is 7, and value and ordinal differ
     * for every constant, for example CLAZZ with ordinal 0 and value 1.
     */
    UNKNOWN(0);

    private int value;


    public static QRCodeEnum valueOf(int value) {

        // Starting from UNKNOWN lets the empty default branch leave it in place, so codes outside
        // 1 to 7, such as 8 or -1, map to UNKNOWN.
        QRCodeEnum qrCodeEnum = UNKNOWN;
        switch (value) {
            case 1:
                qrCodeEnum = CLAZZ;
                break;
            case 2:
                qrCodeEnum = CIRCLE;
                break;
            case 3:
                qrCodeEnum = USER;
                break;
            case 4:
                qrCodeEnum = SUBSCRIPTION_LOGIN;
                break;
            case 5:
                qrCodeEnum = SUBSCRIPTION_BIND;
                break;
            case 6:
                qrCodeEnum = PC_LOGIN;
                break;
            case 7:
                qrCodeEnum = GROUP_CHAT;
                break;
            default:
                break;
        }

        return qrCodeEnum;
    }


    /**
     * 无法解析的字符串按 0 处理，返回 UNKNOWN
     */
    public static QRCodeEnum valueOfStr(String valueStr) {
        int value = 0;
        try {
            // A null argument also makes parseInt throw NumberFormatException, so it too ends as
            // UNKNOWN. Input "3" parses to 3 and returns USER.
            value = Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return valueOf(value);
    }

    private QRCodeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    public String getDescription() {
        return toString();
    }


    @Override
    public String toString() {
        // The override replaces the constant name with a label chosen from value. name() still
        // gives the identifier, and the generated valueOf(String) matches identifiers such as
        // "CLAZZ", not these labels.
        switch (value) {
            case 1:
                return "班级";
            case 2:
                return "圈子";
            case 3:
                return "用户";
            case 4:
                return "公众号登录";
            case 5:
                return "公众号绑定";
            case 6:
                return "PC端登录";
            case 7:
                return "群";
            default:
                return "未知";
        }
    }
}
