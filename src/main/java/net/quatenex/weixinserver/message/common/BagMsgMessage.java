/*
 * Holds one message inside an offline message bag. It is not an AbstractMessage and has no
 * command, so it never goes through fromBytes; whatever encloses it writes and reads it with
 * AbstractMessage's static field helpers.
 */
package net.quatenex.weixinserver.message.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 离线消息包（ToClientBigBagMsgMessage）里的一条消息，本身不单独发送
 */
public class BagMsgMessage {

    private String msgId;
    private String fromUserId;
    private int msgType;
    private byte[] content;
    private String ext;
    private Date sendTime;

    public BagMsgMessage(String msgId, String fromUserId, int msgType, byte[] content, String ext, Date sendTime) {
        this.msgId = msgId;
        this.fromUserId = fromUserId;
        this.msgType = msgType;
        this.content = content;
        this.ext = ext;
        this.sendTime = sendTime;
    }

    public void write(DataOutputStream out) throws IOException {
        AbstractMessage.writeString(out, msgId);
        AbstractMessage.writeString(out, fromUserId);
        out.writeInt(msgType);
        // Content goes through the length-prefixed byte form, so null and empty content stay
        // distinct.
        AbstractMessage.writeBytes(out, content);
        AbstractMessage.writeString(out, ext);
        AbstractMessage.writeDate(out, sendTime);
    }

    /**
     * Java evaluates constructor arguments left to right, so the fields are read in the same order
     * write emits them: id, sender, type, content, ext, time.
     */
    public static BagMsgMessage read(DataInputStream in) throws IOException {
        return new BagMsgMessage(AbstractMessage.readString(in), AbstractMessage.readString(in), in.readInt(),
                AbstractMessage.readBytes(in), AbstractMessage.readString(in), AbstractMessage.readDate(in));
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public int getMsgType() {
        return msgType;
    }

    public byte[] getContent() {
        return content;
    }

    public String getExt() {
        return ext;
    }

    public Date getSendTime() {
        return sendTime;
    }
}
