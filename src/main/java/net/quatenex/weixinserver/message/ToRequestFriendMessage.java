/*
 * Friend-request notice carrying the request id, the target and requesting user ids, a verify text
 * and a creation time, all written in one fixed order.
 */
package net.quatenex.weixinserver.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * fromUserId 请求加 userId 为好友；客户端回复 ToRequestFriendRespMessage
 */
public class ToRequestFriendMessage extends AbstractMessage {

    private String id;
    private String userId;
    private String fromUserId;
    private String verifyMessage;
    /**
     * Sent as eight bytes through writeDate, where null travels as Long.MIN_VALUE.
     */
    private Date creationTime;

    public ToRequestFriendMessage() {
    }

    public ToRequestFriendMessage(String id, String userId, String fromUserId, String verifyMessage,
            Date creationTime) {
        this.id = id;
        this.userId = userId;
        this.fromUserId = fromUserId;
        this.verifyMessage = verifyMessage;
        this.creationTime = creationTime;
    }

    @Override
    public int getCommand() {
        // ToRequestFriendRespMessage replies under this number with bit 31 set.
        return 5386;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // read below must follow this exact order; the four strings look alike on the wire, so
        // reordering only one side swaps values without raising any error.
        writeString(out, id);
        writeString(out, userId);
        writeString(out, fromUserId);
        writeString(out, verifyMessage);
        writeDate(out, creationTime);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        id = readString(in);
        userId = readString(in);
        fromUserId = readString(in);
        verifyMessage = readString(in);
        creationTime = readDate(in);
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getVerifyMessage() {
        return verifyMessage;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
