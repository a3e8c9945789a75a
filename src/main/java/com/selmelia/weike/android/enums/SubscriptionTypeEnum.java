/*
 * Maps the integer message type shared by the server and the subscription table onto constants,
 * with a lookup that folds unknown codes into the default.
 */
package com.selmelia.weike.android.enums;

/**
 * 公众号消息类型，值与服务器消息的 msgType 相同，也存进 subscription 表的 type 列
 */
public enum SubscriptionTypeEnum {

    /**
     * 默认：不改动已存的预览内容。未知类型和空列（读出 0）都归到这里
     */
    MOREN(0),
    WENZI(1),
    TUPIAN(2),
    TUWEN(3),
    SHIPU(4),
    HTML(5),
    DOC(6),
    CUSTOMLINK(7),
    TOACTIVITY(8),
    NOTICEMSG(9);

    private int value;

    private SubscriptionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 未列出的值返回 MOREN，从不返回 null
     */
    public static SubscriptionTypeEnum get(int value) {
        // Scans all ten constants in order: get(5) returns HTML, while get(42) or a zero read from
        // an empty column returns MOREN.
        for (SubscriptionTypeEnum type : SubscriptionTypeEnum.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return MOREN;
    }
}
