/*
 * Maps int message-type codes to constants and back.
 */
package net.quatenex.weixinserver.enums;

/**
 * 聊天消息的内容类型。撤回的消息存为 -1，没有对应的常量
 */
public enum MsgType {
    /** 未知类型，valueOf(int) 对未列出的值返回它 */
    UNKNOWN(0),
    TEXT(1),
    IMAGE(2),
    VOICE(3),
    NOTICE(4),
    SHARE(5),
    DOC(6),
    CIRCLE(7),
    GROUPSPACE(8);

    private int value;

    private MsgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 未列出的值（如撤回的 -1）返回 UNKNOWN，从不返回 null
     */
    public static MsgType valueOf(int value) {
        // Linear scan over all constants; the codes are distinct, so the first match is the only
        // one.
        for (MsgType type : MsgType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
