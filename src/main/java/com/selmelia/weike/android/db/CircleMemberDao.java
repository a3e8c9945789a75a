/*
 * Reads and writes members of one circle in the circle_member table, using the query, update,
 * delete and insertBatch helpers of BasicDao2. addBatchMember replaces a circle's whole member set
 * by calling removeAllMemberById before inserting. The other methods list, count, rename, change
 * the write right of, or delete members by circle id and user id. Empty ids make readers return an
 * empty list or 0 and make writers do nothing. Both list queries map their rows to CircleMember
 * through MMultiRowMapper.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.CircleMember;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CircleMemberDao extends BasicDao2 {
    private static final String FIND_MEMBER = "SELECT circle_id,user_id,real_name,avatar_url,updatestamp,show_name,canWriteTopic FROM circle_member WHERE circle_id = ? ORDER BY show_name ASC";
    private static final String MODIFY_MEMBER = "UPDATE circle_member SET real_name = ? WHERE circle_id = ? AND user_id = ?";
    private static final String FIND_CAN_WRITE_TOPIC_MEMBER = "SELECT circle_id,user_id,real_name,avatar_url,updatestamp,show_name,canWriteTopic FROM circle_member WHERE circle_id = ? AND canWriteTopic = 1";
    private static final String FIND_CAN_WRITE_TOPIC_NUMBER = "SELECT COUNT(*) num FROM circle_member WHERE circle_id = ? AND canWriteTopic = 1";
    private static final String FIND_MEMBER_COUNT = "SELECT COUNT(*) num FROM circle_member WHERE circle_id = ?";
    private static final String MODIFY_CAN_WRITE_TOPIC = "UPDATE circle_member SET canWriteTopic = ? WHERE circle_id = ? AND user_id = ?";

    /**
     * 添加成员，先清空该班级圈原有成员
     * @param list
     * @param circleId
     */
    public void addBatchMember(List<CircleMember> list, String circleId) {
        // An empty list returns early, so the circle's existing members are left as they are
        // rather than cleared.
        if(!Validators.isEmpty(list)){
            // If circleId is empty, this delete is skipped but the inserts below still run, so the
            // new rows are added next to any old ones. Each row's own circle id comes from
            // toContentValues; circleId is used only for the delete.
            this.removeAllMemberById(circleId);

            List<ContentValues> datesList = new ArrayList<ContentValues>();
            for(CircleMember circleMember : list) {
                datesList.add(circleMember.toContentValues());
            }
            insertBatch("circle_member", null, datesList);
        }
    }

    /**
     * 根据班级圈Id查找成员
     * @param circleId
     * @return
     */
    public List<CircleMember> findMemberListById(String circleId){
        if(Validators.isEmpty(circleId)){
            return Collections.emptyList();
        }
        // Results are sorted by show_name, so renaming through modifyRealName, which changes
        // real_name only, does not change the order.
        return query(FIND_MEMBER, new String[]{circleId}, new MMultiRowMapper());
    }

    /**
     * 根据班级圈id查找有发布权利的成员
     * @param circleId
     * @return
     */
    public List<CircleMember> finMemberListByCanWriteTopic(String circleId){
        if(Validators.isEmpty(circleId)){
            return Collections.emptyList();
        }
        // Members count here only when canWriteTopic equals 1, and this query has no ORDER BY,
        // unlike findMemberListById.
        return query(FIND_CAN_WRITE_TOPIC_MEMBER, new String[]{circleId}, new MMultiRowMapper());
    }

    /**
     * 根据班级圈id查找有发布权利的成员的数量
     * @param circleId
     * @return
     */
    public int findCanWriteTopicNum(String circleId){
        if(Validators.isEmpty(circleId)){
            return 0;
        }
        // COUNT(*) is aliased "num" so the mapper can read it by name. A count query yields one
        // row even for an unknown circle, e.g. 0.
        return query(FIND_CAN_WRITE_TOPIC_NUMBER, new String[]{circleId}, new SingleRowMapper<Integer>() {
            @Override
            public Integer mapRow(Cursor cursor) throws SQLException {
                return cursor.getInt(cursor.getColumnIndex("num"));
            }
        });
    }

    /**
     * 根据班级圈id查找该班级圈的人数
     * @param circleId
     * @return
     */
    public int findMemberCounts(String circleId) {
        if(Validators.isEmpty(circleId)){
            return 0;
        }
        return query(FIND_MEMBER_COUNT, new String[]{circleId}, new SingleRowMapper<Integer>() {
            @Override
            public Integer mapRow(Cursor cursor) throws SQLException {
                return cursor.getInt(cursor.getColumnIndex("num"));
            }
        });
    }

    /**
     * write is sent as its string form. Only the value 1 makes a member match the canWriteTopic =
     * 1 queries, so 0 or any other value removes the right.
     */
    public void modifyCanWriteTopic(String circleId, String userId, int write){
        if(!Validators.isEmpty(circleId) && !Validators.isEmpty(userId)){
            update(MODIFY_CAN_WRITE_TOPIC, new String[]{String.valueOf(write), circleId, userId});
        }
    }

    /**
     * 删除成员
     * @param circleId
     * @param userId
     */
    public void removeMemberByIds(String circleId, String userId) {
        if(!Validators.isEmpty(circleId) && !Validators.isEmpty(userId)){
            delete("circle_member", "circle_id=? and user_id=?", new String[]{circleId, userId});
        }
    }

    /**
     * 修改成员姓名
     * @param circleId
     * @param userId
     * @param realName
     */
    public void modifyRealName(String circleId, String userId, String realName) {
        // An empty realName skips the update, so this method cannot clear a name.
        if(!Validators.isEmpty(circleId) && !Validators.isEmpty(userId) && !Validators.isEmpty(realName)){
            update(MODIFY_MEMBER, new String[]{realName, circleId, userId});

        }
    }

    /**
     * 删除班级圈底下的成员
     * @param circleId
     */
    public void removeAllMemberById(String circleId) {
        if(!Validators.isEmpty(circleId)){
            delete("circle_member", "circle_id=?", new String[]{circleId});
        }
    }

    /**
     * Reads each column by name, so it needs all seven columns in the SELECT; FIND_MEMBER and
     * FIND_CAN_WRITE_TOPIC_MEMBER both list the same set. rowNum is not used.
     */
    private class MMultiRowMapper implements MultiRowMapper<CircleMember>{
        @Override
        public CircleMember mapRow(Cursor cursor, int rowNum) throws SQLException {
            CircleMember circleMember = new CircleMember();
            circleMember.setCircleId(cursor.getString(cursor.getColumnIndex("circle_id")));
            circleMember.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            circleMember.setRealName(cursor.getString(cursor.getColumnIndex("real_name")));
            circleMember.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")));
            circleMember.setUpdatestamp(cursor.getLong(cursor.getColumnIndex("updatestamp")));
            circleMember.setShowName(cursor.getString(cursor.getColumnIndex("show_name")));
            circleMember.setCanWriteTopic(cursor.getInt(cursor.getColumnIndex("canWriteTopic")));
            return circleMember;
        }
    }
}
