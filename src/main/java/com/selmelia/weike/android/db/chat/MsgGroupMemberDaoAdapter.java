/*
 * Manages the msg_group_member table, where each row ties a user to a group and carries a remark
 * name and a chat_forbidden flag; all access goes through helpers inherited from BasicDao2. Reads
 * return single members, member lists, counts and user-id lists, mostly keyed by group_id, and
 * writes add, remove or flag members. removeAndAddGroupMembers replaces a group's whole member set
 * while keeping remark names: it saves them, deletes every row, batch-inserts the new set with
 * forbidden flags, then reapplies the saved remarks by update. getNineMemberUserIds also asks the
 * group DAO, reached through DBManager, for the creator so it can be listed first.
 */
package com.selmelia.weike.android.db.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.chat.MsgGroupMember;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MsgGroupMemberDaoAdapter extends BasicDao2 {

    /**
     * Shared by getOneMember, isInGroup and getUserNickName; they differ only in what their
     * mappers read from the matched row.
     */
    private static final String FIND_MEMBER_EXISTS      = "SELECT * FROM MSG_GROUP_MEMBER WHERE GROUP_ID = ? AND USER_ID = ?";
    private static final String FIND_MSG_GROUP_MEMBERS  = "SELECT * FROM MSG_GROUP_MEMBER WHERE GROUP_ID = ?";
    private static final String DELETE_ALL_MEMBER       = "DELETE FROM MSG_GROUP_MEMBER WHERE GROUP_ID = ?";
    private static final String FIND_ALL_MEMBER_REMARK  = "SELECT USER_ID,REMARK_NAME FROM MSG_GROUP_MEMBER WHERE GROUP_ID = ?";
    private static final String UPDATE_REMARK           = "UPDATE MSG_GROUP_MEMBER SET REMARK_NAME = ? WHERE GROUP_ID = ? AND USER_ID = ?";
    /**
     * COUNT(*) is aliased as num, the column name the count mappers read.
     */
    private static final String FIND_MEMBER_COUNT       = "SELECT COUNT(*) num FROM MSG_GROUP_MEMBER WHERE GROUP_ID = ?";
    /**
     * At most nine user ids of the group, lowest first; LIMIT 0,9 means offset 0 and count 9.
     */
    private static final String FIND_NINE_MEMBER_USERID = "SELECT USER_ID FROM MSG_GROUP_MEMBER WHERE GROUP_ID = ? ORDER BY USER_ID LIMIT 0,9";
    
    private static final String FIND_CHAT_FORBIDDEN_NUMBER = "SELECT COUNT(*) num FROM MSG_GROUP_MEMBER WHERE GROUP_ID = ? AND CHAT_FORBIDDEN = 1";
    private static final String UPDATE_CHAT_FORBIDDEN = "UPDATE MSG_GROUP_MEMBER SET CHAT_FORBIDDEN = ? WHERE GROUP_ID = ? AND USER_ID = ?";
    
    /**
     * Deletes every member row of the group.
     */
    public void deleteMember(String groupId) {
        if (Validators.isEmpty(groupId)) {
            return;
        }
        delete("msg_group_member", "group_id = ?", new String[] { groupId });
    }

    public MsgGroupMember getOneMember(String groupId, String userId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(userId)) {
            return null;
        }
        return query(FIND_MEMBER_EXISTS, new String[] { groupId, userId }, new MemberSingleRow());
    }

    public List<MsgGroupMember> getGroupMembers(String groupId) {
        if (Validators.isEmpty(groupId)) {
            return Collections.emptyList();
        }
        return query(FIND_MSG_GROUP_MEMBERS, new String[] { groupId }, new MemberMultiRow());
    }

    /**
     * Returns how many members of the group have chat_forbidden = 1, or 0 when groupId is empty.
     */
    public int getChatForbiddenNum(String groupId) {
        if (Validators.isEmpty(groupId)) {
        	return 0;
        }
        return query(FIND_CHAT_FORBIDDEN_NUMBER, new String[] { groupId }, new SingleRowMapper<Integer>() {
            @Override
            public Integer mapRow(Cursor rs) throws SQLException {
                return rs.getInt(rs.getColumnIndex("num"));
            }
        });
    }
    
    /**
     * Lists the group's user ids ordered by user_id through the column-based query overload;
     * groupBy and having are unused.
     */
    public ArrayList<String> getMemberUserIds(String groupId) {
        final String[] columns = new String[]{"user_id"};
        final String where = "group_id=?";
        final String[] selectionArgs = new String[]{groupId};
        final String groupBy = null;
        final String having = null;
        final String orderBy = "user_id";  // 按照用户ID进行排序
        final List<String> userIdList = query("msg_group_member",columns,where,selectionArgs,groupBy,having,orderBy,new MultiRowMapper<String>(){
        
            @Override
            public String mapRow(Cursor rs, int rowNum) throws SQLException {
                return rs.getString(rs.getColumnIndex("user_id"));
            }
        });
        
        return (ArrayList<String>) userIdList;
    }
    
    /**
     * Same column query as getMemberUserIds, limited to rows whose chat_forbidden is 1.
     */
    public List<String> getCharForbiddenIds(String groupId) {
    	if (Validators.isEmpty(groupId)) {
            return Collections.emptyList();
        }
        final String[] columns = new String[]{"user_id"};
        final String where = "group_id=? AND chat_forbidden=1";
        final String[] selectionArgs = new String[]{groupId};
        final String groupBy = null;
        final String having = null;
        final String orderBy = "user_id";  // 按照用户ID进行排序
        return query("msg_group_member",columns,where,selectionArgs,groupBy,having,orderBy,new MultiRowMapper<String>(){
        
            @Override
            public String mapRow(Cursor rs, int rowNum) throws SQLException {
                return rs.getString(rs.getColumnIndex("user_id"));
            }
        });
    }

    /**
     * Tests existence only: the mapper returns an empty MsgGroupMember for any matched row, so a
     * non-null result is read as the pair existing.
     */
    public boolean isInGroup(String groupId, String userId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(userId)) {
            return false;
        }
        MsgGroupMember member = query(FIND_MEMBER_EXISTS, new String[] { groupId, userId },
                new SingleRowMapper<MsgGroupMember>() {
                    @Override
                    public MsgGroupMember mapRow(Cursor rs) throws SQLException {
                        return new MsgGroupMember();
                    }
                });
        return member != null;
    }

    public void removeMember(String groupId, String memberId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(memberId)) {
            return;
        }

        delete("msg_group_member", "group_id= ? and user_id= ?", new String[] { groupId, memberId });
    }

    /**
     * Converting the list to a HashSet drops duplicate ids before the synchronized overload runs.
     */
    public void removeAndAddGroupMembers(String groupId, List<String> memberIds,Set<String> chatForbiddeIds) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(memberIds)) {
            return;
        }
        removeAndAddGroupMembers(groupId, new HashSet<>(memberIds),chatForbiddeIds);
    }

    /**
     * Synchronized on this adapter, so concurrent replacements through the same instance run one
     * after another instead of interleaving their delete and insert steps.
     */
    public synchronized void removeAndAddGroupMembers(String groupId, Set<String> memberIds,Set<String> chatForbiddeIds) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(memberIds)) {
            return;
        }

        //先获取群备注姓名,在删除群成员后重新添加
        Map<String, String> map = getAllMemberRemarkName(groupId);
        List<MsgGroupMember> list = new ArrayList<>();
        for (String userId : map.keySet()) {
            MsgGroupMember member = new MsgGroupMember(groupId, userId);
            member.setRemarkName(map.get(userId));
            list.add(member);
        }

        // 删除该群所有成员
        update(DELETE_ALL_MEMBER, new String[] { groupId });

        // 批量添加现在的群成员
        batchInsert(groupId, memberIds,chatForbiddeIds);

        // 之前有群备注姓名,重新插入数据库
        batchUpdateGroupUserName(list);
    }

    /**
     * Checks and inserts one id at a time, adding only ids without a row; existing rows keep their
     * remark and flag.
     */
    public void addGroupMembersIfNotExists(String groupId, Set<String> memberIds) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(memberIds)) {
            return;
        }
        for (String memberId : memberIds) {
            if (!isInGroup(groupId, memberId)) {
                MsgGroupMember msgGroupMember = new MsgGroupMember(groupId, memberId);
                insert("msg_group_member", null, msgGroupMember.toContentValues());
            }
        }
    }

    /**
     * Builds one ContentValues per member, passing "" and a forbidden flag, then inserts them all
     * together. Example: members {a,b} with forbidden {b} give a the flag 0 and b the flag 1; a
     * null or empty forbidden set gives every member 0.
     */
    private void batchInsert(String groupId, Set<String> memberIds,Set<String> chatForbiddeIds) {
        List<ContentValues> list = new ArrayList<>();
        for (String memberId : memberIds) {
        	if(Validators.isEmpty(chatForbiddeIds)) {
        		MsgGroupMember member = new MsgGroupMember(groupId, memberId, "", 0);
                list.add(member.toContentValues());
        	} else {
        		int chatForbidden = 0;
        		if(chatForbiddeIds.contains(memberId)) {
        			chatForbidden = 1;
        		}
        		MsgGroupMember member = new MsgGroupMember(groupId, memberId, "", chatForbidden);
                list.add(member.toContentValues());
        	}
        }
        insertBatch("msg_group_member", null, list);
    }

    /**
     * Maps user id to remark name; members whose remark is empty are left out of the map.
     */
    public Map<String, String> getAllMemberRemarkName(String groupId) {
        if (Validators.isEmpty(groupId)) {
            return Collections.emptyMap();
        }
        List<MsgGroupMember> list = query(FIND_ALL_MEMBER_REMARK, new String[] { groupId },
                new MultiRowMapper<MsgGroupMember>() {
                    @Override
                    public MsgGroupMember mapRow(Cursor rs, int rowNum) throws SQLException {
                        MsgGroupMember member = new MsgGroupMember();
                        member.setUserId(rs.getString(rs.getColumnIndex("user_id")));
                        member.setRemarkName(rs.getString(rs.getColumnIndex("remark_name")));
                        return member;
                    }
                });
        Map<String, String> map = new HashMap<>();
        for (MsgGroupMember member : list) {
            if (!Validators.isEmpty(member.getRemarkName())) {
                map.put(member.getUserId(), member.getRemarkName());
            }
        }
        return map;
    }

    /**
     * Only the keys are checked; remark is bound exactly as passed.
     */
    public void updateGroupUserName(String remark, String groupId, String memberId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(memberId)) {
            return;
        }

        update(UPDATE_REMARK, new String[] { remark, groupId, memberId });
    }
    
    /**
     * Binds the flag as decimal text, then the group and member keys, for one member's row.
     */
    public void updateChatForbidden(String groupId, String memberId, int chatForbidden) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(memberId)) {
            return;
        }

        update(UPDATE_CHAT_FORBIDDEN, new String[] { String.valueOf(chatForbidden), groupId, memberId });
    }

    /**
     * Runs UPDATE_REMARK once per member, with remark, group id and user id in placeholder order.
     */
    public void batchUpdateGroupUserName(List<MsgGroupMember> list) {
        if (Validators.isEmpty(list)) {
            return;
        }

        List<Object[]> datasList = new ArrayList<>();
        for (MsgGroupMember msgGroupMember : list) {
            datasList.add(new Object[] { msgGroupMember.getRemarkName(), msgGroupMember.getGroupId(),
                    msgGroupMember.getUserId() });
        }

        updateBatch(UPDATE_REMARK, datasList);
    }

    /**
     * Returns the remark_name of the member's row, or "" when either key is empty.
     */
    public String getUserNickName(String groupId, String userId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(userId)) {
            return "";
        }

        return query(FIND_MEMBER_EXISTS, new String[] { groupId, userId }, new SingleRowMapper<String>() {
            @Override
            public String mapRow(Cursor rs) throws SQLException {
                return rs.getString(rs.getColumnIndex("remark_name"));
            }
        });
    }

    public int getMemberCount(String groupId) {
        if (Validators.isEmpty(groupId)) {
            return 0;
        }

        return query(FIND_MEMBER_COUNT, new String[] { groupId }, new SingleRowMapper<Integer>() {
            @Override
            public Integer mapRow(Cursor rs) throws SQLException {
                return rs.getInt(rs.getColumnIndex("num"));
            }
        });
    }

    /**
     * Returns up to nine user ids of the group with the creator at the front; ownerId is used only
     * to look up the creator.
     */
    public List<String> getNineMemberUserIds(String groupId, String ownerId) {
        if (Validators.isEmpty(groupId)) {
            return Collections.emptyList();
        }
        // getMasterId returns "" when ownerId is empty, which skips the reordering below.
        String masterId = DBManager.getMsgGroupDaoAdapter().getMasterId(groupId, ownerId);
        List<String> ids = query(FIND_NINE_MEMBER_USERID, new String[] { groupId }, new MultiRowMapper<String>() {
            @Override
            public String mapRow(Cursor rs, int rowNum) throws SQLException {
                return rs.getString(rs.getColumnIndex("user_id"));
            }
        });

        if (Validators.isEmpty(ids)) {
            ids = Collections.emptyList();
        } else {
            // 进行排序
            Collections.sort(ids, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

            if (!Validators.isEmpty(masterId)) {
                // The creator is moved to index 0 and the rest keep their order; example: [a,b,c]
                // with creator b gives [b,a,c].
                if (ids.contains(masterId)) {
                    List<String> result = new ArrayList<>();
                    for (String id : ids) {
                        if (masterId.equals(id)) {
                            result.add(0, id);
                        } else {
                            result.add(id);
                        }
                    }
                    ids = result;
                } else {
                    // A creator who is not among the returned ids is put first and the last id
                    // dropped, so the count stays the same; example: [a,...,i] with creator x
                    // gives [x,a,...,h].
                    ids.add(0, masterId);
                    ids.remove(ids.size() - 1);
                }
            }
        }
        return ids;
    }

    /**
     * Delegates to MemberMultiRow with row number 0 so both mappers share one mapping.
     */
    private class MemberSingleRow implements SingleRowMapper<MsgGroupMember> {
        @Override
        public MsgGroupMember mapRow(Cursor rs) throws SQLException {
            return new MemberMultiRow().mapRow(rs, 0);
        }
    }

    /**
     * Reads group_id, user_id, remark_name and chat_forbidden into a MsgGroupMember.
     */
    private class MemberMultiRow implements MultiRowMapper<MsgGroupMember> {
        @Override
        public MsgGroupMember mapRow(Cursor rs, int rowNum) throws SQLException {
            MsgGroupMember msgGroupMember = new MsgGroupMember();
            msgGroupMember.setGroupId(rs.getString(rs.getColumnIndex("group_id")));
            msgGroupMember.setUserId(rs.getString(rs.getColumnIndex("user_id")));
            msgGroupMember.setRemarkName(rs.getString(rs.getColumnIndex("remark_name")));
            msgGroupMember.setChatForbidden(rs.getInt(rs.getColumnIndex("chat_forbidden")));
            return msgGroupMember;
        }
    }
}
