/*
 * Reads and writes the local my_circle table, where each row is one circle as seen by one owner.
 * Queries turn rows into MyCircle through the inner MMultiRowMapper; writes take ContentValues
 * from MyCircle.toContentValues or from the given fields. The single-column update helpers funnel
 * into updateCircle(values, userId, circleId), and all per-row statements share the id-and-owner
 * condition.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.MyCircle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的圈子表my_circle，一行由id（圈子id）和owner_id（当前用户）确定
 */
public class CircleListDao extends BasicDao2 {

    private static final String FIND_CIRCLE = "SELECT * FROM my_circle WHERE id = ? AND owner_id = ?";
    private static final String FIND_CIRCLES_BY_SPACE = "SELECT * FROM my_circle WHERE owner_id = ? AND is_space = ? ORDER BY share_time DESC";
    /**
     * Bound as circleId then userId in every use.
     */
    private static final String WHERE_CIRCLE = "id = ? AND owner_id = ?";

    public MyCircle getSingleCircle(String circleId, String userId) {
        // A null or empty id or owner returns null without a query.
        if (Validators.isEmpty(circleId) || Validators.isEmpty(userId)) {
            return null;
        }
        return query(FIND_CIRCLE, new String[] { circleId, userId }, new SingleRowMapper<MyCircle>() {
            @Override
            public MyCircle mapRow(Cursor cursor) throws SQLException {
                // Passing 0 is harmless since the mapper never reads the row number.
                return new MMultiRowMapper().mapRow(cursor, 0);
            }
        });
    }

    /**
     * 群空间（onlySpace为true）或普通圈子的列表，最新动态在前；返回的列表可修改
     */
    public List<MyCircle> getCircleListOnlySpaceOrNotByUserId(String userId, boolean onlySpace) {
        if (Validators.isEmpty(userId)) {
            // An empty owner gives a fresh empty list instead of querying.
            return new ArrayList<MyCircle>();
        }
        // is_space is matched against the strings "1" and "0".
        return query(FIND_CIRCLES_BY_SPACE, new String[] { userId, onlySpace ? "1" : "0" }, new MMultiRowMapper());
    }

    public void addCircle(MyCircle circle) {
        insert("my_circle", null, circle.toContentValues());
    }

    public void addBatchCircle(List<MyCircle> circles) {
        // An empty list skips the insert entirely.
        if (!Validators.isEmpty(circles)) {
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (MyCircle circle : circles) {
                valuesList.add(circle.toContentValues());
            }
            insertBatch("my_circle", null, valuesList);
        }
    }

    public void updateCircle(ContentValues values, String userId, String circleId) {
        // The method takes userId before circleId, but binds circleId first to match WHERE_CIRCLE.
        update("my_circle", values, WHERE_CIRCLE, new String[] { circleId, userId });
    }

    /**
     * 更新最新动态的时间和摘要
     */
    public void updateCircle(String circleId, String ownerId, long shareTime, String summary) {
        ContentValues values = new ContentValues();
        values.put("share_time", shareTime);
        values.put("summary", summary);
        // This overload takes circleId first yet passes ownerId first, matching
        // updateCircle(values, userId, circleId).
        updateCircle(values, ownerId, circleId);
    }

    /**
     * Only the named column changes; the row's other columns keep their values.
     */
    public void updateUnReadStatus(String circleId, String ownerId, int status) {
        ContentValues values = new ContentValues();
        values.put("unReadStatus", status);
        updateCircle(values, ownerId, circleId);
    }

    public void updateAllowSendTopic(String circleId, String userId, int allow) {
        ContentValues values = new ContentValues();
        values.put("allowSendTopic", allow);
        updateCircle(values, userId, circleId);
    }

    /**
     * Sets name, icon and posting permission in a single update.
     */
    public void updateNameIconAndAllowTopic(String circleId, String name, String headIcon, int allowSendTopic,
            String userId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("headIcon", headIcon);
        values.put("allowSendTopic", allowSendTopic);
        updateCircle(values, userId, circleId);
    }

    public void removeCircleByCircleId(String userId, String circleId) {
        delete("my_circle", WHERE_CIRCLE, new String[] { circleId, userId });
    }

    public void removeAllNotSpaceCircle(String userId) {
        // Keeps the owner's group space rows (is_space = 1) and removes only the ordinary circles.
        delete("my_circle", "owner_id = ? AND is_space = 0", new String[] { userId });
    }

    public void deleteBatch(String userId, List<MyCircle> circles) {
        if (!Validators.isEmpty(circles)) {
            List<Object[]> argsList = new ArrayList<Object[]>();
            for (MyCircle circle : circles) {
                argsList.add(new Object[] { circle.getId(), userId });
            }
            // Runs one DELETE per circle with that circle's id and the shared userId; only getId
            // is read from each MyCircle.
            updateBatch("DELETE FROM my_circle WHERE " + WHERE_CIRCLE, argsList);
        }
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter.
     */
    private class MMultiRowMapper implements MultiRowMapper<MyCircle> {
        @Override
        public MyCircle mapRow(Cursor cursor, int rowNum) throws SQLException {
            MyCircle circle = new MyCircle();
            circle.setId(cursor.getString(cursor.getColumnIndex("id")));
            circle.setName(cursor.getString(cursor.getColumnIndex("name")));
            circle.setHeadIcon(cursor.getString(cursor.getColumnIndex("headIcon")));
            circle.setOwner_id(cursor.getString(cursor.getColumnIndex("owner_id")));
            circle.setIsSpace(cursor.getInt(cursor.getColumnIndex("is_space")));
            circle.setUpdatestamp(cursor.getLong(cursor.getColumnIndex("updatestamp")));
            circle.setShareTime(cursor.getLong(cursor.getColumnIndex("share_time")));
            circle.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
            circle.setAllowSendTopic(cursor.getInt(cursor.getColumnIndex("allowSendTopic")));
            circle.setUnReadStatus(cursor.getInt(cursor.getColumnIndex("unReadStatus")));
            return circle;
        }
    }
}
