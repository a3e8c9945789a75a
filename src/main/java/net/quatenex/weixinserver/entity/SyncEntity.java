/*
 * Mutable bean with a no-arg constructor and a getter and setter per field, holding the decoded
 * fields of one message.
 */
package net.quatenex.weixinserver.entity;

/**
 * SyncCPCMessage 的 JSON：同一用户在 PC 端发出的一条消息，toId 为单聊的对方或群 id，sendTime 为毫秒数
 */
public class SyncEntity {

    private String msgId;
    private String fromUserId;
    /**
     * Holds a ToType code: 1 for USER, 2 for GROUP.
     */
    private int toType;
    private String toId;
    private String groupMemberHash;
    private String groupName;
    /**
     * MsgType.valueOf(int) maps this code to a constant, giving UNKNOWN for codes it does not list
     * such as -1.
     */
    private int msgType;
    private String content;
    /**
     * Free-form text; nothing here checks its format.
     */
    private String ext;
    /**
     * A long, unlike ToClientMsgMessage, which carries its send time as a Date.
     */
    private long sendTime;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public int getToType() {
        return toType;
    }

    public void setToType(int toType) {
        this.toType = toType;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getGroupMemberHash() {
        return groupMemberHash;
    }

    public void setGroupMemberHash(String groupMemberHash) {
        this.groupMemberHash = groupMemberHash;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
