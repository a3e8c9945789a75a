package com.selmelia.weike.android.enums;

/**
 * 聊天消息的发送状态（msg_detail 的 sendState）。服务器回执里的已读 0/1 要换成 UNREAD/READED
 */
public enum ChatSendEnum {
    /** 发送中 */
    SENDING(1),
    /** 已发出，对方未收到 */
    UNRECEIVE(2),
    /** 对方未读 */
    UNREAD(3),
    /** 已读 */
    READED(4);

    private int value;

    private ChatSendEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
