/*
 * Acknowledgement for an offline message bag. It identifies the conversation by type and id, and
 * adds the acknowledging user and a result code.
 */
package net.quatenex.weixinserver.message.resp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 客户端收到一个会话（toType、toId）的离线消息包的回执，code 0 为收好
 */
public class ToClientBigBagMsgRespMessage extends AbstractMessage {

    private int toType;
    private String toId;
    private String userId;
    /**
     * Written with writeShort, so it takes two bytes on the wire.
     */
    private short code;

    public ToClientBigBagMsgRespMessage() {
    }

    public ToClientBigBagMsgRespMessage(int toType, String toId, String userId, short code) {
        this.toType = toType;
        this.toId = toId;
        this.userId = userId;
        this.code = code;
    }

    @Override
    public int getCommand() {
        // 5383 with bit 31 set, which is -2147478265 as a signed int.
        return 5383 | 0x80000000;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // The field order is int, string, string, short; with toId "g1" and userId "u1" the body
        // is 4 + 6 + 6 + 2 = 18 bytes.
        out.writeInt(toType);
        writeString(out, toId);
        writeString(out, userId);
        out.writeShort(code);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        toType = in.readInt();
        toId = readString(in);
        userId = readString(in);
        code = in.readShort();
    }

    public int getToType() {
        return toType;
    }

    public String getToId() {
        return toId;
    }

    public String getUserId() {
        return userId;
    }

    public short getCode() {
        return code;
    }
}
