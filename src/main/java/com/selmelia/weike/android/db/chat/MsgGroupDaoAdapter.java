/*
 * Reads and writes rows of the msg_group table through the query, update, insert and delete
 * helpers inherited from BasicDao2. Lookups start from the shared SELECT * FROM msg_group text,
 * narrowed by id and owner_id, and GroupMultiRow turns each row into a MsgGroup; the single-row
 * and map mappers reuse it. The single-column setters bind the new value first and the group id
 * second, and return without writing when a required string is empty. addOrModifyGroup reads the
 * stored row first and then either inserts or runs a set of column updates, one of which also
 * touches the appstore_group_isadded table.
 */
package com.selmelia.weike.android.db.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MapRowMapper;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.db.helper.SqlCreator;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.chat.MsgGroup;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MsgGroupDaoAdapter extends BasicDao2 {
    /**
     * Base query for getGroup, getGroups and getMasterId, each of which adds its own WHERE
     * conditions.
     */
    private static final String FIND_MSG_GROUP = "SELECT * FROM msg_group";
    private static final String UPDATE_MEMBER_HASH = "UPDATE msg_group SET member_hash = ? WHERE id = ?";
    private static final String UPDATE_GROUP_ADMIN = "UPDATE msg_group SET creator_id = ? WHERE id = ?";
    private static final String UPDATE_GROUP_AVATAR = "UPDATE msg_group SET avatar_url = ? WHERE id = ?";
    private static final String UPDATE_GROUP_NAME = "UPDATE msg_group SET name = ? WHERE id = ?";
    /**
     * Unlike the other single-column updates, this one is also limited by owner_id, so only that
     * owner's copy of the group changes.
     */
    private static final String UPDATE_GROUP_ALLOW_TOPIC = "UPDATE msg_group SET allow_topic = ? WHERE id = ? AND owner_id = ?";

    /**
     * Returns the one row matching both id and owner_id, mapped to a MsgGroup by GroupSingleRow.
     */
    public MsgGroup getGroup(String id, String ownerId) {
        SqlCreator sqlCreator = new SqlCreator(FIND_MSG_GROUP, false);
        sqlCreator.and("id = ?", id, true);
        sqlCreator.and("owner_id = ?", ownerId, true);
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new GroupSingleRow());
    }

    /**
     * Returns groups keyed by their id column; null or empty input gives an empty map without
     * running a query.
     */
    public Map<String, MsgGroup> getGroups(String... ids) {
        if (ids == null || ids.length == 0) {
            return Collections.emptyMap();
        }
        // one bound placeholder per id
        StringBuilder sb = new StringBuilder("(");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            sb.append("?").append(",");
            // String.valueOf turns a null id into the text "null" instead of failing.
            args[i] = String.valueOf(ids[i]);
        }
        // Drops the trailing comma; for three ids "(?,?,?," becomes "(?,?,?)", so the SQL reads
        // WHERE id IN (?,?,?) with one bound argument per placeholder.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        String where = " WHERE id IN " + sb.toString();
        return query(FIND_MSG_GROUP + where, args, new GroupMapRow());
    }

    /**
     * Writes whatever columns values holds to the row matching both id and owner; nothing runs
     * when either key is empty or values is null or empty.
     */
    public void updateGroupInfo(String id, String owerId, ContentValues values) {
        if (Validators.isEmpty(id) || Validators.isEmpty(owerId) || values == null || values.size() == 0) {
            return;
        }
        update("msg_group", values, "id=? AND owner_id=?", new String[]{id, owerId});
    }

    public void updateMemberHash(String id, String value) {
        if (Validators.isEmpty(id) || Validators.isEmpty(value)) {
            return;
        }
        // Arguments are value then id, matching the SET placeholder and then the WHERE
        // placeholder.
        update(UPDATE_MEMBER_HASH, new String[]{value, id});
    }

    /**
     * The admin id comes first and the group id second, the same order in which UPDATE_GROUP_ADMIN
     * binds them.
     */
    public void updateGroupAdmin(String adminId, String groupId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(adminId)) {
            return;
        }
        update(UPDATE_GROUP_ADMIN, new String[]{adminId, groupId});
    }

    public void setUpdateGroupAvatar(String groupAvatarUrl, String groupId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(groupAvatarUrl)) {
            return;
        }
        update(UPDATE_GROUP_AVATAR, new String[]{groupAvatarUrl, groupId});
    }

    public void updateGroupName(String groupName, String groupId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(groupName)) {
            return;
        }
        update(UPDATE_GROUP_NAME, new String[]{groupName, groupId});
    }

    public void updateAllowTopic(int allow, String groupId, String ownerId) {
        if (Validators.isEmpty(groupId) || Validators.isEmpty(ownerId)) {
            return;
        }
        // allow is bound as its decimal text, followed by the group and owner keys.
        update(UPDATE_GROUP_ALLOW_TOPIC, new String[]{String.valueOf(allow), groupId, ownerId});
    }

    /**
     * Inserts the group when no row with its id exists for this owner; otherwise updates the
     * stored row.
     */
    public void addOrModifyGroup(MsgGroup msgGroup, String ownerId) {
        if (msgGroup == null || Validators.isEmpty(ownerId)) {
            return;
        }

        boolean isAdd = true;
        // 先判断群组是否已经存在
        MsgGroup group = getGroup(msgGroup.getId(), ownerId);

        if (null != group) {
            isAdd = false;
        }
        if (isAdd) {
            insert("msg_group", null, msgGroup.toContentValues());
        } else {
            // An existing group is left untouched when the incoming name or member hash is empty,
            // so the name and member_hash puts below always run.
            if(StringUtils.isEmpty(msgGroup.getName()) || StringUtils.isEmpty(msgGroup.getMemberHash())) {
                return;
            }

            // 更新群姓名和群头像
            ContentValues values = new ContentValues();
            // val holds the columns mirrored into appstore_group_isadded, which uses its own
            // column names groupName and avatarUrl.
            ContentValues val = new ContentValues();
            ContentValues updateVal = new ContentValues();
            // allow_topic is written only when it differs from the stored value, and in a separate
            // update because that one is also scoped by owner_id.
            if (group.getAllowTopic() != msgGroup.getAllowTopic()) {
                updateVal.put("allow_topic", msgGroup.getAllowTopic());
			}
            if (!StringUtils.isEmpty(msgGroup.getName())) {
                values.put("name", msgGroup.getName());
                val.put("groupName", msgGroup.getName());
            }
            if (!StringUtils.isEmpty(msgGroup.getAvatarUrl())) {
                values.put("avatar_url", msgGroup.getAvatarUrl());
                val.put("avatarUrl", msgGroup.getAvatarUrl());
            }
            if(!StringUtils.isEmpty(msgGroup.getMemberHash())){
                values.put("member_hash", msgGroup.getMemberHash());
            }
            if(!StringUtils.isEmpty(msgGroup.getCreatorId())){
                values.put("creator_id", msgGroup.getCreatorId());
            }
            
            // Only 0 or 1 are copied; any other is_higher value keeps what is already stored.
            if(msgGroup.getIsHigher() == 0 || msgGroup.getIsHigher() == 1) {
                values.put("is_higher", msgGroup.getIsHigher());
            }
            
            // Summary is always written, so an incoming group without one clears the stored
            // summary to "".
            if(StringUtils.isEmpty(msgGroup.getSummary())) {
                values.put("summary", "");
            } else {
                values.put("summary", msgGroup.getSummary());
            }
            
            // Scoped by id alone, so these columns change on every owner's row for this group.
            update("msg_group", values, "id=?", new String[] { msgGroup.getId() });
            if (updateVal.size() > 0) {
                update("msg_group", updateVal, "id=? AND owner_id=?", new String[] { msgGroup.getId(), ownerId });
			}

            if (val.size() > 0) {
                update("appstore_group_isadded", val, "groupId=?", new String[] { msgGroup.getId() });
            }
        }
    }

    /**
     * Returns the creator_id stored on this owner's row of the group, or "" when either key is
     * empty.
     */
    public String getMasterId(String id, String ownerId) {
        if (Validators.isEmpty(id) || Validators.isEmpty(ownerId)) {
            return "";
        }
        SqlCreator sqlCreator = new SqlCreator(FIND_MSG_GROUP, false);
        sqlCreator.and("id = ?", id, true);
        sqlCreator.and("owner_id = ?", ownerId, true);
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new SingleRowMapper<String>() {
            @Override
            public String mapRow(Cursor rs) throws SQLException {
                return rs.getString(rs.getColumnIndex("creator_id"));
            }
        });
    }

    public void deleteGroup(String groupId) {
        if (Validators.isEmpty(groupId)) {
            return;
        }
        delete("msg_group", "id = ?", new String[]{groupId});
    }

    /**
     * Map mapper: the key comes from the id column and the value from the full-row mapping.
     */
    private class GroupMapRow implements MapRowMapper<String, MsgGroup> {
        @Override
        public MsgGroup mapRowValue(Cursor rs, int rowNum) throws SQLException {
            return new GroupSingleRow().mapRow(rs);
        }

        @Override
        public String mapRowKey(Cursor rs, int rowNum) throws SQLException {
            return rs.getString(rs.getColumnIndex("id"));
        }
    }

    /**
     * Delegates to GroupMultiRow with row number 0, so one mapping serves single, list and map
     * results.
     */
    private class GroupSingleRow implements SingleRowMapper<MsgGroup> {
        @Override
        public MsgGroup mapRow(Cursor rs) throws SQLException {
            return new GroupMultiRow().mapRow(rs, 0);
        }
    }

    /**
     * Copies every msg_group column into a MsgGroup; is_higher and allow_topic are read as ints.
     */
    private class GroupMultiRow implements MultiRowMapper<MsgGroup> {
        @Override
        public MsgGroup mapRow(Cursor rs, int rowNum) throws SQLException {
            MsgGroup group = new MsgGroup();
            group.setId(rs.getString(rs.getColumnIndex("id")));
            group.setOwnerId(rs.getString(rs.getColumnIndex("owner_id")));
            group.setName(rs.getString(rs.getColumnIndex("name")));
            group.setAvatarUrl(rs.getString(rs.getColumnIndex("avatar_url")));
            group.setMemberHash(rs.getString(rs.getColumnIndex("member_hash")));
            group.setCreatorId(rs.getString(rs.getColumnIndex("creator_id")));
            group.setIsHigher(rs.getInt(rs.getColumnIndex("is_higher")));
            group.setSummary(rs.getString(rs.getColumnIndex("summary")));
            group.setAllowTopic(rs.getInt(rs.getColumnIndex("allow_topic")));
            return group;
        }
    }
}
