/*
 * Adds rows to msg_detail_sub and deletes them there, keyed by user, conversation type and target
 * id, optionally narrowed to one msg_id.
 */
package com.selmelia.weike.android.db.chat;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.chat.MsgDetailSub;

/**
 * 会话在服务器上还有更早消息的标记（msg_detail_sub 表）
 */
public class MsgDetailSubDaoAdapter extends BasicDao2 {

    /**
     * msgId 为空时删除该会话的全部标记
     */
    public void removeMsgDetailSub(String userId, int toType, String toId, String msgId) {
        if (Validators.isEmpty(msgId)) {
            delete("msg_detail_sub", "user_id = ? AND to_type = ? AND to_id = ?",
                    new String[]{userId, String.valueOf(toType), toId});
        } else {
            delete("msg_detail_sub", "user_id = ? AND to_type = ? AND to_id = ? AND msg_id = ?",
                    new String[]{userId, String.valueOf(toType), toId, msgId});
        }
    }

    public void addDetailSubs(MsgDetailSub msgDetailSub) {
        // Inserts without checking for an existing row, so a repeated call can store the same flag
        // twice.
        insert("msg_detail_sub", null, msgDetailSub.toContentValues());
    }
}
