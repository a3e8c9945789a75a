/*
 * Caches user display data (name, head icon, owner type) in etoh_user, keyed by user_id. Single
 * reads return one EtohUser or null. Batch reads bind every id as a parameter in an IN list built
 * by placeholders and return a map or set. Writes go through INSERT OR REPLACE, which depends on
 * user_id being the table's primary key. UserMapRow turns a full row into an EtohUser keyed by its
 * id, and both the single and the map reads use it.
 */
package com.selmelia.weike.android.db;

import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MapRowMapper;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.EtohUser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地缓存的用户信息（etoh_user 表），一行一个 user_id
 */
public class EtohUserDaoAdapter extends BasicDao2 {
    /**
     * A base query. Callers append their own WHERE clause to it.
     */
    private static final String FIND_USER = "SELECT * FROM etoh_user";
    private static final String FIND_NAME_AND_ICON = "SELECT user_id, name, head_icon_url FROM etoh_user WHERE user_id = ?";
    /**
     * On a user_id conflict SQLite deletes the old row and inserts the new one. That is why all
     * four columns are listed: any column left out would not keep its old value.
     */
    private static final String REPLACE_USER = "INSERT OR REPLACE INTO etoh_user (user_id, name, head_icon_url, owner_type) VALUES (?, ?, ?, ?)";

    public EtohUser getEtohUser(String userId) {
        if (Validators.isEmpty(userId)) {
            return null;
        }
        // The map row mapper is reused for this single row. Its rowNum argument is unused, so 0 is
        // passed.
        return query(FIND_USER + " WHERE user_id = ?", new String[]{userId}, new SingleRowMapper<EtohUser>() {
            @Override
            public EtohUser mapRow(Cursor cursor) throws SQLException {
                return new UserMapRow().mapRowValue(cursor, 0);
            }
        });
    }

    public EtohUser getEtohUserOnlyNameAndIcon(String userId) {
        if (Validators.isEmpty(userId)) {
            return null;
        }
        // ownerType is not selected, so the returned user keeps a fresh instance's owner type.
        return query(FIND_NAME_AND_ICON, new String[]{userId}, new SingleRowMapper<EtohUser>() {
            @Override
            public EtohUser mapRow(Cursor cursor) throws SQLException {
                EtohUser user = new EtohUser();
                user.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                user.setName(cursor.getString(cursor.getColumnIndex("name")));
                user.setHeadIconUrl(cursor.getString(cursor.getColumnIndex("head_icon_url")));
                return user;
            }
        });
    }

    /**
     * 用户 id 到用户的可修改的 map，本地没有的 id 不在其中
     */
    public Map<String, EtohUser> getEtohUsers(String... userIds) {
        // A null or zero-length array returns an empty map without querying.
        if (userIds == null || userIds.length == 0) {
            return new HashMap<String, EtohUser>();
        }
        // For example, three ids produce "WHERE user_id IN (?,?,?)", with the ids bound in order.
        // Ids with no stored row are simply absent from the result.
        return query(FIND_USER + " WHERE user_id IN " + placeholders(userIds.length), userIds, new UserMapRow());
    }

    /**
     * 用户 id 到头像地址
     */
    public Map<String, String> getHeadIconMap(List<String> userIds) {
        Map<String, String> map = new HashMap<String, String>();
        // userIds must not be null. An empty list reaches getEtohUsers as a zero-length array and
        // yields an empty map.
        for (EtohUser user : getEtohUsers(userIds.toArray(new String[userIds.size()])).values()) {
            map.put(user.getUserId(), user.getHeadIconUrl());
        }
        return map;
    }

    /**
     * 这些 id 里本地已存在的，放在一个新的 set 里
     */
    public Set<String> getExistUserIds(Collection<String> userIds) {
        Set<String> exist = new HashSet<String>();
        if (Validators.isEmpty(userIds)) {
            return exist;
        }
        // Duplicate ids in the input only repeat a value inside IN; the result set holds each
        // stored id once.
        String[] args = userIds.toArray(new String[userIds.size()]);
        exist.addAll(query("SELECT user_id FROM etoh_user WHERE user_id IN " + placeholders(args.length), args,
                new MultiRowMapper<String>() {
                    @Override
                    public String mapRow(Cursor cursor, int rowNum) throws SQLException {
                        // Column 0 is user_id, the only column selected.
                        return cursor.getString(0);
                    }
                }));
        return exist;
    }

    /**
     * 有则更新，无则插入；users 可以是 null 或空的（接口失败时）
     */
    public void addOrModifyEtohUsers(List<EtohUser> users) {
        // Null or empty input writes nothing.
        if (Validators.isEmpty(users)) {
            return;
        }
        List<Object[]> args = new ArrayList<Object[]>();
        for (EtohUser user : users) {
            // Null users and users with an empty id are dropped, because a row without a user_id
            // could not be keyed.
            if (user != null && !Validators.isEmpty(user.getUserId())) {
                args.add(new Object[]{user.getUserId(), user.getName(), user.getHeadIconUrl(), user.getOwnerType()});
            }
        }
        // The array order (id, name, icon, owner type) must match the placeholders in
        // REPLACE_USER.
        updateBatch(REPLACE_USER, args);
    }

    /**
     * Builds a parenthesised list of count placeholders, e.g. 3 gives "(?,?,?)" and 1 gives "(?)".
     * Both callers guard against empty input, so 0, which would give "()", is never passed.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    /**
     * getColumnIndex returns -1 for a missing column. Any query using this mapper must therefore
     * return user_id, name, head_icon_url and owner_type, as SELECT * does.
     */
    private class UserMapRow implements MapRowMapper<String, EtohUser> {
        @Override
        public String mapRowKey(Cursor cursor, int rowNum) throws SQLException {
            return cursor.getString(cursor.getColumnIndex("user_id"));
        }

        @Override
        public EtohUser mapRowValue(Cursor cursor, int rowNum) throws SQLException {
            EtohUser user = new EtohUser();
            user.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            user.setName(cursor.getString(cursor.getColumnIndex("name")));
            user.setHeadIconUrl(cursor.getString(cursor.getColumnIndex("head_icon_url")));
            user.setOwnerType(cursor.getInt(cursor.getColumnIndex("owner_type")));
            return user;
        }
    }
}
