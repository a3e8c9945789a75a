/*
 * Acknowledgement for a delivered message, carrying the conversation type, message id, user id and
 * send time.
 */
package net.quatenex.weixinserver.message.resp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 客户端收到 ToClientMsgMessage 的回执
 */
public class ToClientMsgRespMessage extends AbstractMessage {

    private int toType;
    private String msgId;
    private String userId;
    /**
     * A primitive millisecond count written with writeLong, so unlike writeDate there is no null
     * sentinel and zero is sent as zero.
     */
    private long sendTime;

    public ToClientMsgRespMessage() {
    }

    public ToClientMsgRespMessage(int toType, String msgId, String userId, long sendTime) {
        this.toType = toType;
        this.msgId = msgId;
        this.userId = userId;
        this.sendTime = sendTime;
    }

    @Override
    public int getCommand() {
        // 5382 with bit 31 set, which is -2147478266 as a signed int.
        return 5382 | 0x80000000;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // The layout is int, string, string, long: msgId "m1" and userId "u1" give 4 + 6 + 6 + 8 =
        // 24 bytes.
        out.writeInt(toType);
        writeString(out, msgId);
        writeString(out, userId);
        out.writeLong(sendTime);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        toType = in.readInt();
        msgId = readString(in);
        userId = readString(in);
        sendTime = in.readLong();
    }

    public int getToType() {
        return toType;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getUserId() {
        return userId;
    }

    public long getSendTime() {
        return sendTime;
    }
}
