/*
 * Encodes whether a voice message has been listened to: 0 unread, 1 read.
 */
package com.selmelia.weike.android.enums;

/**
 * 语音消息是否已听
 */
public enum VoiceMsgType {
    UNREAD(0),
    READED(1);

    private int value;

    private VoiceMsgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
