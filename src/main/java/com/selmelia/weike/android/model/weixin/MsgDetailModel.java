/*
 * Process-wide singleton whose one operation deletes all chat messages of a conversation through
 * the message DAO adapter.
 */
package com.selmelia.weike.android.model.weixin;

import android.content.Context;

import com.selmelia.weike.android.db.DBManager;

/**
 * 聊天消息
 */
public class MsgDetailModel {

    private static MsgDetailModel instance;

    private MsgDetailModel() {
    }

    /**
     * The first call creates the instance under the class lock, and later calls return that same
     * instance.
     */
    public static synchronized MsgDetailModel instance(Context context) {
        if (instance == null) {
            instance = new MsgDetailModel();
        }
        return instance;
    }

    /**
     * 删除一个会话的全部聊天消息
     */
    public void removeMsgsByToIdAndUserId(String userId, int toType, String toId) {
        // A conversation is identified by the owner userId together with the target type and
        // target id.
        DBManager.getMsgDetailDaoAdapter().removeMsgsByToIdAndUserId(userId, toType, toId);
    }
}
