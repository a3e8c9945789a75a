/*
 * Resolves a display name by trying sources in a fixed priority and returning the first non-empty
 * one.
 */
package com.selmelia.weike.android.util.remarkname;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.EtohUser;

/**
 * 显示名：好友备注名，否则群昵称，否则给定的名字，否则本地用户名；不返回 null
 */
public class RemarkNameUtil {

    /**
     * Same lookup without a group, so the group nickname step is skipped.
     */
    public static String getShowName(String loginUserId, String targetUserId, String defaultName) {
        return getShowName(loginUserId, targetUserId, null, defaultName);
    }

    public static String getShowName(String loginUserId, String targetUserId, String groupId, String defaultName) {
        // The remark lookup needs both ids; otherwise the cache is not touched.
        if (!Validators.isEmpty(loginUserId) && !Validators.isEmpty(targetUserId)) {
            String remark = RemarkNameCache.getFriendRemarkMap(loginUserId).get(targetUserId);
            if (!Validators.isEmpty(remark)) {
                return remark;
            }
        }
        if (!Validators.isEmpty(groupId)) {
            String nickName = DBManager.getMsgGroupMemberDaoAdapter().getUserNickName(groupId, targetUserId);
            if (!Validators.isEmpty(nickName)) {
                return nickName;
            }
        }
        if (!Validators.isEmpty(defaultName)) {
            return defaultName;
        }
        // Only reached when every earlier source is empty; an unknown user or a null name yields
        // "" rather than null.
        EtohUser user = DBManager.getEtohUserDaoAdapter().getEtohUserOnlyNameAndIcon(targetUserId);
        return user == null || user.getName() == null ? "" : user.getName();
    }
}
