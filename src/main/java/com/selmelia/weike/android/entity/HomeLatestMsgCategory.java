/*
 * Groups the latest home-page messages under one category: an int resource id, a type code and the
 * list of message items.
 */
package com.selmelia.weike.android.entity;

import java.util.List;

/**
 * 首页最新消息分类
 */
public class HomeLatestMsgCategory {

    private int categoryResId;
    private int type;
    /**
     * The list reference is stored and returned as given, so a change made through either the
     * caller's reference or the getter shows up in this object.
     */
    private List<HomeLatestMsgItem> msgList;

    public int getCategoryResId() {
        return categoryResId;
    }

    public void setCategoryResId(int categoryResId) {
        this.categoryResId = categoryResId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<HomeLatestMsgItem> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<HomeLatestMsgItem> msgList) {
        this.msgList = msgList;
    }
}
