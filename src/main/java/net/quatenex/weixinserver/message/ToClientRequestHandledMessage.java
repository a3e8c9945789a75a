/*
 * Notice that a friend request was handled, serialized as a length-prefixed sender id followed by
 * a four-byte handle code.
 */
package net.quatenex.weixinserver.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 好友请求已被 fromUserId 处理，handleCode 3 为同意；客户端回复 ToClientRequestHandledRespMessage
 */
public class ToClientRequestHandledMessage extends AbstractMessage {

    private String fromUserId;
    private int handleCode;

    /**
     * fromBytes creates instances through this no-argument constructor before read fills the
     * fields.
     */
    public ToClientRequestHandledMessage() {
    }

    public ToClientRequestHandledMessage(String fromUserId, int handleCode) {
        this.fromUserId = fromUserId;
        this.handleCode = handleCode;
    }

    @Override
    public int getCommand() {
        // ToClientRequestHandledRespMessage answers under this number with bit 31 set.
        return 5385;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeString(out, fromUserId);
        // With fromUserId "abc" the body is 4 + 3 + 4 = 11 bytes: length prefix, UTF-8 text, then
        // the int.
        out.writeInt(handleCode);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        fromUserId = readString(in);
        handleCode = in.readInt();
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public int getHandleCode() {
        return handleCode;
    }
}
