package net.quatenex.weixinserver.enums;

/**
 * 消息的接收方类型。值与 NewMsgTypeEnum 的 PERSON(1)、GROUP(2) 相同，可直接传给 NewMsgTypeEnum.get
 */
public enum ToType {
    /** 单聊 */
    USER(1),
    /** 群聊 */
    GROUP(2);

    private int value;

    private ToType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
