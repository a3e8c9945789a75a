/*
 * Reads the locally stored shares of one circle for one owner from circle_share and returns them
 * newest first. Each returned CircleShare carries only its creation time.
 */
package com.selmelia.weike.android.db;

import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.CircleShare;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 圈子动态表circle_share
 */
public class CircleShareDao extends BasicDao2 {

    /**
     * Only creation_time is selected, so the rows are useful for ordering and timing and for
     * nothing else.
     */
    private static final String FIND_SHARES = "SELECT creation_time FROM circle_share WHERE circle_id = ? AND owner_id = ? ORDER BY creation_time DESC";

    /**
     * 本地保存的圈子动态，最新的在前
     */
    public List<CircleShare> getCircleListById(String circleId, String userId) {
        // If either id is empty, an empty mutable list is returned and no query runs.
        if (Validators.isEmpty(circleId) || Validators.isEmpty(userId)) {
            return new ArrayList<CircleShare>();
        }
        return query(FIND_SHARES, new String[] { circleId, userId }, new MultiRowMapper<CircleShare>() {
            @Override
            public CircleShare mapRow(Cursor cursor, int rowNum) throws SQLException {
                CircleShare share = new CircleShare();
                // Only the creation time is filled in. Every other field of the CircleShare keeps
                // whatever value a fresh instance has.
                share.setCreationTime(cursor.getLong(cursor.getColumnIndex("creation_time")));
                return share;
            }
        });
    }
}
