/*
 * Reply to a group exit, carrying a success flag and a group hash string.
 */
package net.quatenex.weixinserver.message.resp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * GroupExitMessage 的回复：是否成功和群成员变化后的 hash
 */
public class GroupExitRespMessage extends AbstractMessage {

    private boolean success;
    private String groupHash;

    public GroupExitRespMessage() {
    }

    public GroupExitRespMessage(boolean success, String groupHash) {
        this.success = success;
        this.groupHash = groupHash;
    }

    @Override
    public int getCommand() {
        // 5381 with bit 31 set, which is -2147478267 as a signed int.
        return 5381 | 0x80000000;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // writeBoolean writes one byte, 1 or 0, and readBoolean treats any nonzero byte as true.
        out.writeBoolean(success);
        // A null hash is written as length -1 and reads back as null.
        writeString(out, groupHash);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        success = in.readBoolean();
        groupHash = readString(in);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getGroupHash() {
        return groupHash;
    }
}
