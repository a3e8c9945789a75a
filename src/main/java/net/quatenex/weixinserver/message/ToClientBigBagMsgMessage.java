/*
 * Serializes a conversation header (toType, toId, group hash and name, unsent count) followed by a
 * counted list of BagMsgMessage entries under command 5383. read mirrors write field for field, so
 * the two must change together.
 */
package net.quatenex.weixinserver.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.BagMsgMessage;

/**
 * 一个会话的离线消息包：toId 为单聊的对方或群 id，msgUnSendCount 为未送达的总条数（可多于包内条数）；
 * 客户端回复 ToClientBigBagMsgRespMessage
 */
public class ToClientBigBagMsgMessage extends AbstractMessage {

    private int toType;
    private String toId;
    private String groupMemberHash;
    private String groupName;
    private int msgUnSendCount;
    /**
     * Starts empty so read can append into it; the full constructor replaces it with the caller's
     * list itself, not a copy.
     */
    private List<BagMsgMessage> bagMsgs = new ArrayList<BagMsgMessage>();

    public ToClientBigBagMsgMessage() {
    }

    public ToClientBigBagMsgMessage(int toType, String toId, String groupMemberHash, String groupName,
            int msgUnSendCount, List<BagMsgMessage> bagMsgs) {
        this.toType = toType;
        this.toId = toId;
        this.groupMemberHash = groupMemberHash;
        this.groupName = groupName;
        this.msgUnSendCount = msgUnSendCount;
        this.bagMsgs = bagMsgs;
    }

    @Override
    public int getCommand() {
        return 5383;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        out.writeInt(toType);
        writeString(out, toId);
        writeString(out, groupMemberHash);
        writeString(out, groupName);
        out.writeInt(msgUnSendCount);
        // The list length precedes the entries so read knows how many to decode.
        out.writeInt(bagMsgs.size());
        for (BagMsgMessage bagMsg : bagMsgs) {
            bagMsg.write(out);
        }
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        toType = in.readInt();
        toId = readString(in);
        groupMemberHash = readString(in);
        groupName = readString(in);
        msgUnSendCount = in.readInt();
        // Counts down from the stored length; a length of 0 or less reads no entries.
        for (int i = in.readInt(); i > 0; i--) {
            bagMsgs.add(BagMsgMessage.read(in));
        }
    }

    public int getToType() {
        return toType;
    }

    public String getToId() {
        return toId;
    }

    public String getGroupMemberHash() {
        return groupMemberHash;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getMsgUnSendCount() {
        return msgUnSendCount;
    }

    /**
     * Counts only entries in this bag, e.g. 50 here while getMsgUnSendCount reports 120.
     */
    public int getMsgInBagCount() {
        return bagMsgs.size();
    }

    /**
     * Returns the internal list, so changes made by the caller show in this message.
     */
    public List<BagMsgMessage> getBagMsgs() {
        return bagMsgs;
    }
}
