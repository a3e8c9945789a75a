/*
 * Holds one chat message's fields and writes them in a fixed order under command 5382: id, sender,
 * toType, group id, group hash, group name, msgType, content bytes, ext, send time. read takes
 * them back in exactly that order, so adding or moving a field means changing both. The body
 * travels as raw bytes and the time as a Date, unlike SyncEntity's String content and millisecond
 * long.
 */
package net.quatenex.weixinserver.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 推给在线用户的一条聊天消息（单聊或群聊）；客户端回复 ToClientMsgRespMessage
 */
public class ToClientMsgMessage extends AbstractMessage {

    private String msgId;
    private String fromUserId;
    /**
     * A ToType code: 1 for USER, 2 for GROUP.
     */
    private int toType;
    private String groupId;
    private String groupMemberHash;
    private String groupName;
    /**
     * A MsgType code; MsgType.valueOf(int) turns it back into a constant.
     */
    private int msgType;
    private byte[] content;
    private String ext;
    private Date sendTime;

    public ToClientMsgMessage() {
    }

    public ToClientMsgMessage(String msgId, String fromUserId, int toType, String groupId, String groupMemberHash,
            String groupName, int msgType, byte[] content, String ext, Date sendTime) {
        this.msgId = msgId;
        this.fromUserId = fromUserId;
        this.toType = toType;
        this.groupId = groupId;
        this.groupMemberHash = groupMemberHash;
        this.groupName = groupName;
        this.msgType = msgType;
        // The array is stored as given, not copied.
        this.content = content;
        this.ext = ext;
        this.sendTime = sendTime;
    }

    @Override
    public int getCommand() {
        return 5382;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeString(out, msgId);
        writeString(out, fromUserId);
        out.writeInt(toType);
        writeString(out, groupId);
        writeString(out, groupMemberHash);
        writeString(out, groupName);
        out.writeInt(msgType);
        writeBytes(out, content);
        writeString(out, ext);
        writeDate(out, sendTime);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        msgId = readString(in);
        fromUserId = readString(in);
        toType = in.readInt();
        groupId = readString(in);
        groupMemberHash = readString(in);
        groupName = readString(in);
        msgType = in.readInt();
        content = readBytes(in);
        ext = readString(in);
        sendTime = readDate(in);
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public int getToType() {
        return toType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupMemberHash() {
        return groupMemberHash;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * Returns the stored array itself, so writes to it change this message.
     */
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
