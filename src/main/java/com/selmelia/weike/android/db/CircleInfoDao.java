/*
 * Updates and deletes rows of the local circle_info table. Most calls match on circle_id alone and
 * so change the row of every owner of that circle; modifyIn and removeDetailByOwnerId also match
 * owner_id and touch one user's row.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;

import com.selmelia.andframe.bigapple.db.BasicDao2;

/**
 * 圈子详情表circle_info，每个用户（owner_id）每个圈子（circle_id）一行
 */
public class CircleInfoDao extends BasicDao2 {

    /**
     * 变更圈子管理员
     */
    public void modifyAdmin(String newAdminId, String newAdminName, String circleId) {
        ContentValues values = new ContentValues();
        values.put("admin_id", newAdminId);
        values.put("admin_name", newAdminName);
        // Matches circle_id only, so every owner's row for the circle gets the new admin.
        update("circle_info", values, "circle_id = ?", new String[] { circleId });
    }

    public void updateMemberNum(int memberNum, String circleId) {
        ContentValues values = new ContentValues();
        values.put("member_num", memberNum);
        update("circle_info", values, "circle_id = ?", new String[] { circleId });
    }

    /**
     * @param in 0-用户已不在圈子里
     */
    public void modifyIn(int in, String circleId, String userId) {
        ContentValues values = new ContentValues();
        values.put("is_in", in);
        // Arguments bind in WHERE order, circleId before userId, which differs from the parameter
        // order.
        update("circle_info", values, "circle_id = ? AND owner_id = ?", new String[] { circleId, userId });
    }

    public void modifyAuditEnable(int auditEnable, String circleId) {
        ContentValues values = new ContentValues();
        values.put("audit_enable", auditEnable);
        update("circle_info", values, "circle_id = ?", new String[] { circleId });
    }

    public void removeDetailById(String circleId) {
        // Removes the circle's row for every owner.
        delete("circle_info", "circle_id = ?", new String[] { circleId });
    }

    public void removeDetailByOwnerId(String ownerId, String circleId) {
        // Parameters are ownerId then circleId, but the arguments bind circleId first to follow
        // the WHERE clause.
        delete("circle_info", "circle_id = ? AND owner_id = ?", new String[] { circleId, ownerId });
    }
}
