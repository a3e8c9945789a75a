/*
 * Acknowledgement of a friend request whose body is one length-prefixed UTF-8 string naming the
 * requester.
 */
package net.quatenex.weixinserver.message.resp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 客户端收到 fromUserId 的好友请求的回执
 */
public class ToRequestFriendRespMessage extends AbstractMessage {

    private String fromUserId;

    public ToRequestFriendRespMessage() {
    }

    public ToRequestFriendRespMessage(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    @Override
    public int getCommand() {
        // 5386 with bit 31 set, which is -2147478262 as a signed int and distinct from the
        // request's key.
        return 5386 | 0x80000000;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // A null id writes length -1 and reads back as null.
        writeString(out, fromUserId);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        fromUserId = readString(in);
    }

    public String getFromUserId() {
        return fromUserId;
    }
}
