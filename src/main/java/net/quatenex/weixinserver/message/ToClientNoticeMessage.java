/*
 * Four fields sent under command 5384: an int notice type followed by target id, prompt text and
 * ext as strings. read consumes them in the same order write produces them, so the two must stay
 * aligned.
 */
package net.quatenex.weixinserver.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 服务器的提醒（班级圈、成绩、考勤、通知、圈子等），noticeType 为提醒类型，ext 为该类型的扩展 JSON；
 * 客户端回复 ToClientNoticeRespMessage
 */
public class ToClientNoticeMessage extends AbstractMessage {

    /**
     * Decides how ext is to be interpreted; nothing here validates either.
     */
    private int noticeType;
    private String targetId;
    private String promptMessage;
    private String ext;

    /**
     * Used for decoding; all fields stay at their defaults, 0 and null, until read runs.
     */
    public ToClientNoticeMessage() {
    }

    public ToClientNoticeMessage(int noticeType, String targetId, String promptMessage, String ext) {
        this.noticeType = noticeType;
        this.targetId = targetId;
        this.promptMessage = promptMessage;
        this.ext = ext;
    }

    @Override
    public int getCommand() {
        return 5384;
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        out.writeInt(noticeType);
        writeString(out, targetId);
        writeString(out, promptMessage);
        writeString(out, ext);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        noticeType = in.readInt();
        targetId = readString(in);
        promptMessage = readString(in);
        ext = readString(in);
    }

    public int getNoticeType() {
        return noticeType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getPromptMessage() {
        return promptMessage;
    }

    public String getExt() {
        return ext;
    }
}
