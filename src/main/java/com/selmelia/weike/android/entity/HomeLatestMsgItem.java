/*
 * Plain record of one latest message: its id, read flag, text and receive time.
 */
package com.selmelia.weike.android.entity;

import java.util.Date;

/**
 * 首页最新消息条目，read为1表示已读
 */
public class HomeLatestMsgItem {

    private String id;
    /**
     * An int, not a boolean; an item built without setRead keeps the default value 0.
     */
    private int read;
    private String content;
    /**
     * The Date is held by reference, so changing that Date after setReceiveTime also changes this
     * item's time.
     */
    private Date receiveTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }
}
