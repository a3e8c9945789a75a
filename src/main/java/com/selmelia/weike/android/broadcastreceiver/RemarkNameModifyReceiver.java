/*
 * Routes a name-change broadcast to one of two page callbacks by the "param.is.group" extra,
 * passing the target id from "param.to.id". For a friend the receiver looks up the new display
 * name itself; for a group it passes null as the name. When the matching callback is unset the
 * broadcast is ignored.
 */
package com.selmelia.weike.android.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;

/**
 * 备注名变化（Constants.ACTION_FRIEND_NAME_MODIFY）：群昵称变化时回调群的页面，好友备注变化时回调好友的页面
 */
public class RemarkNameModifyReceiver extends BroadcastReceiver {

    /** 页面里刷新名字 */
    public interface ChangeNameInPage {
        void callBack(String targetId, String newRemarkName);
    }

    private final String loginUserId;
    private ChangeNameInPage nameChange;
    private ChangeNameInPage groupNickNameChange;

    public RemarkNameModifyReceiver(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public void setNameChange(ChangeNameInPage nameChange) {
        this.nameChange = nameChange;
    }

    public void setGroupNickNameChange(ChangeNameInPage groupNickNameChange) {
        this.groupNickNameChange = groupNickNameChange;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String toId = intent.getStringExtra("param.to.id");
        // A missing extra defaults to false, so the broadcast is handled as a friend change.
        if (intent.getBooleanExtra("param.is.group", false)) {
            if (groupNickNameChange != null) {
                // No name is passed, so the group page has to fetch the new nickname itself.
                groupNickNameChange.callBack(toId, null);
            }
        } else if (nameChange != null) {
            // The name is looked up for the login user and the target id, with null as the third
            // argument.
            nameChange.callBack(toId, RemarkNameUtil.getShowName(loginUserId, toId, null));
        }
    }
}
