/*
 * Keeps the clazz rows that belong to each user in the clazz table: id, name, user_id and
 * class_icon. addOrModifyClazz replaces a user's whole set, while addOneClazz and deleteOneClazz
 * change single rows. Two readers return one class or all of a user's classes, building their
 * filter with SqlCreator. The icon and name updates match on class id alone, so they change that
 * class's row for every user.
 */
package com.selmelia.weike.android.db;

import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.db.helper.SqlCreator;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.Clazz;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClazzDaoAdapter extends BasicDao2 {
    private static final String FIND_CLAZZ = "SELECT id, name, user_id,class_icon FROM clazz";
    private static final String UPDATE_CLAZZ_ICON = "update clazz set class_icon=? where id=?";
    private static final String UPDATE_CLAZZ_NAME = "update clazz set name=? where id=?";


    /**
     * The user's old rows are always deleted first, so calling this with no classes clears that
     * user's list. Duplicates are merged by id in a HashMap and the last one wins: ids [a, b, a']
     * insert b and a'. Rows are inserted in HashMap order, not in argument order.
     */
    public void addOrModifyClazz(String userId, Clazz... clazzs){
        delete("clazz", "user_id=?", new String[]{userId});
        if(clazzs != null  && clazzs.length != 0){
            Map<String, Clazz> clazzMap = new HashMap<String, Clazz>();
            for(Clazz clazz : clazzs){
                clazzMap.put(clazz.getId(), clazz);
            }

            for(Clazz clazz : clazzMap.values()){
                insert("clazz", null, clazz.toContentValues(userId));
            }
        }
    }

    public void deleteAllClazz(String userId){
        delete("clazz", "user_id=?", new String[]{userId});
    }

    public Clazz getClazzInfo(String userId, String classId){
        if(classId == null){
            return null;
        }

        SqlCreator sqlCreator = new SqlCreator(FIND_CLAZZ, false);
        // The user_id condition gets a flag that is false when userId is empty, while the id
        // condition's flag is always true, so the class id is the one filter that is always
        // requested.
        sqlCreator.and("user_id = ? ", userId, !Validators.isEmpty(userId));
        sqlCreator.and("id = ? ", classId, true);
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new SingleRowMapper<Clazz>() {

            @Override
            public Clazz mapRow(Cursor cursor) throws SQLException {
                Clazz clazz = new Clazz();
                clazz.setId(cursor.getString(cursor.getColumnIndex("id")));
                clazz.setName(cursor.getString(cursor.getColumnIndex("name")));
                clazz.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                clazz.setClazzIconUrl(cursor.getString(cursor.getColumnIndex("class_icon")));
                return clazz;
            }
        });
    }

    public List<Clazz> getClazzListByUserId(String userId){
        // Only null is checked here; an empty userId still goes to the query with its condition
        // flagged on.
        if(userId == null){
            return Collections.emptyList();
        }

        SqlCreator sqlCreator = new SqlCreator(FIND_CLAZZ, false);
        sqlCreator.and("user_id = ? ", userId, true);
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new MultiRowMapper<Clazz>() {

            @Override
            public Clazz mapRow(Cursor cursor, int index) throws SQLException {
                Clazz clazz = new Clazz();
                clazz.setId(cursor.getString(cursor.getColumnIndex("id")));
                clazz.setName(cursor.getString(cursor.getColumnIndex("name")));
                clazz.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                clazz.setClazzIconUrl(cursor.getString(cursor.getColumnIndex("class_icon")));
                return clazz;
            }
        });
    }

    public void addOneClazz(Clazz clazz, String userId) {
        if(Validators.isEmpty(userId) || clazz == null){
            return ;
        }
        // Unlike addOrModifyClazz, nothing is deleted first and nothing is merged by id, so
        // calling this twice with the same class inserts it again unless the table refuses the
        // row.
        insert("clazz", null, clazz.toContentValues(userId));
    }

    public void deleteOneClazz(String id, String userId) {
        if(Validators.isEmpty(userId) || Validators.isEmpty(id)){
            return ;
        }
        delete("clazz", "user_id=? and id=?", new String[]{userId, id});
    }

    public void updateClazzIcon(String classId, String iconUrl) {
        if(Validators.isEmpty(classId)){
            return ;
        }
        // Only classId is checked, so a null or empty iconUrl is written as given. There is no
        // user_id condition, so every user's row with this id is changed.
        update(UPDATE_CLAZZ_ICON, new String[]{iconUrl,classId});
    }

    public void updateClazzName(String classId, String className) {
        if(Validators.isEmpty(classId) || Validators.isEmpty(className)){
            return ;
        }
        // An empty className skips the update. Like the icon update, it changes every user's row
        // with this class id.
        update(UPDATE_CLAZZ_NAME, new String[]{className,classId});
    }
}
