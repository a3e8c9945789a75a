/*
 * Holds one chat message and flattens it into a ContentValues row for the msg_detail table. The
 * constructor fills the thirteen core fields. The six extension fields can only be reached through
 * setters, so they must be set before toContentValues is called or their columns are written as
 * null. In the row, booleans become 1 or 0, dates become epoch milliseconds and the voice state
 * becomes its enum value; a null date or voice state becomes a null column. Only the extension
 * fields can change after construction.
 */
package com.selmelia.weike.android.entity.chat;

import android.content.ContentValues;

import com.selmelia.weike.android.enums.VoiceMsgType;

import java.util.Date;

/**
 * 一条聊天消息。content 与 contentExt、contentExtOne…Five 的含义随 msgType 不同：
 * 图片的 content 是图片id，语音的 content 是消息id（语音文件名）
 */
public class MsgDetail {

    /** 撤回的消息存成这个类型 */
    private static final int CANCEL_MSG_TYPE = -1;

    private String id;
    private String userId;
    private String fromUserId;
    private int toType;
    private String toId;
    /** true 是自己发的 */
    private boolean send;
    private int msgType;
    private String content;
    /** 服务器时间 */
    private Date receiveTime;
    private VoiceMsgType voiceState;
    /** ChatSendEnum 的值 */
    private int sendState;
    /** 1 需要已读回执 */
    private int needBack;
    private Date creationTime;
    private String contentExt;
    private String contentExtOne;
    private String contentExtTwo;
    private String contentExtThree;
    private String contentExtFour;
    private String contentExtFive;

    /**
     * Takes every field except the extension fields, which start as null.
     */
    public MsgDetail(String id, String userId, String fromUserId, int toType, String toId, boolean send, int msgType,
            String content, Date receiveTime, VoiceMsgType voiceState, int sendState, int needBack, Date creationTime) {
        this.id = id;
        this.userId = userId;
        this.fromUserId = fromUserId;
        this.toType = toType;
        this.toId = toId;
        this.send = send;
        this.msgType = msgType;
        this.content = content;
        this.receiveTime = receiveTime;
        this.voiceState = voiceState;
        this.sendState = sendState;
        this.needBack = needBack;
        this.creationTime = creationTime;
    }

    /** msg_detail 表的一行 */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("user_id", userId);
        values.put("from_user_id", fromUserId);
        values.put("to_type", toType);
        values.put("to_id", toId);
        // Stored as an integer, so a sent message gives is_send 1 and a received one 0.
        values.put("is_send", send ? 1 : 0);
        values.put("msg_type", msgType);
        values.put("content", content);
        // A null receive time is written as a null column rather than 0. Otherwise the Date
        // becomes milliseconds since the epoch, so reading it back needs new Date(long).
        values.put("receive_time", receiveTime == null ? null : receiveTime.getTime());
        // The enum is persisted by its numeric value, not its name, so renaming a VoiceMsgType
        // constant leaves stored rows readable but changing a value does not.
        values.put("voice_state", voiceState == null ? null : voiceState.getValue());
        values.put("send_state", sendState);
        values.put("need_back", needBack);
        values.put("creation_time", creationTime == null ? null : creationTime.getTime());
        // Extension columns are written even when null, so a row built before the setters run
        // clears any earlier extension data when used for an update.
        values.put("content_ext", contentExt);
        values.put("content_ext_one", contentExtOne);
        values.put("content_ext_two", contentExtTwo);
        values.put("content_ext_three", contentExtThree);
        values.put("content_ext_four", contentExtFour);
        values.put("content_ext_five", contentExtFive);
        return values;
    }

    public boolean isCancel() {
        // A recalled message is recognised only by its msgType matching CANCEL_MSG_TYPE (-1); no
        // separate flag is kept.
        return msgType == CANCEL_MSG_TYPE;
    }

    /**
     * 内容对象：现在就是 content（语音消息是语音文件名，即消息id）
     */
    public Object getContentObj() {
        // Returns the same object as getContent, typed as Object.
        return content;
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

    public int getToType() {
        return toType;
    }

    public String getToId() {
        return toId;
    }

    public boolean isSend() {
        return send;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public VoiceMsgType getVoiceState() {
        return voiceState;
    }

    public int getSendState() {
        return sendState;
    }

    public int getNeedBack() {
        return needBack;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getContentExt() {
        return contentExt;
    }

    public void setContentExt(String contentExt) {
        this.contentExt = contentExt;
    }

    public String getContentExtOne() {
        return contentExtOne;
    }

    public void setContentExtOne(String contentExtOne) {
        this.contentExtOne = contentExtOne;
    }

    public String getContentExtTwo() {
        return contentExtTwo;
    }

    public void setContentExtTwo(String contentExtTwo) {
        this.contentExtTwo = contentExtTwo;
    }

    public String getContentExtThree() {
        return contentExtThree;
    }

    public void setContentExtThree(String contentExtThree) {
        this.contentExtThree = contentExtThree;
    }

    public String getContentExtFour() {
        return contentExtFour;
    }

    public void setContentExtFour(String contentExtFour) {
        this.contentExtFour = contentExtFour;
    }

    public String getContentExtFive() {
        return contentExtFive;
    }

    public void setContentExtFive(String contentExtFive) {
        this.contentExtFive = contentExtFive;
    }
}
