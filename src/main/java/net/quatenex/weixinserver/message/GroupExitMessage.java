/*
 * Carries a group id and a user id, written and read as two strings in that order under command
 * 5381.
 */
package net.quatenex.weixinserver.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 退出群聊，或群主把 userId 移出群聊；回复 GroupExitRespMessage
 */
public class GroupExitMessage extends AbstractMessage {

    private String groupId;
    private String userId;

    /**
     * Leaves both fields null until read fills them.
     */
    public GroupExitMessage() {
    }

    public GroupExitMessage(String groupId, String userId) {
        this.groupId = groupId;
        this.userId = userId;
    }

    @Override
    public int getCommand() {
        return 5381;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        writeString(out, groupId);
        writeString(out, userId);
    }

    /**
     * Must read fields in the same order write emits them, since the stream holds no field names.
     */
    @Override
    protected void read(DataInputStream in) throws IOException {
        groupId = readString(in);
        userId = readString(in);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }
}
