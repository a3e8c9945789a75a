/*
 * Reads a child's attendance records from the local attendance_history table through BasicDao2;
 * getLastHistory maps only the newest record into an Attendance.
 */
package com.selmelia.weike.android.db;

import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.Attendance;

import java.sql.SQLException;
import java.util.Date;

/**
 * 孩子的考勤记录（attendance_history 表）
 */
public class AttendanceHistoryAdapter extends BasicDao2 {
    /**
     * Newest first by att_time and one row only, so the query yields the latest record.
     */
    private static final String FIND_LAST = "SELECT user_id, att_time, description FROM attendance_history WHERE user_id = ? ORDER BY att_time DESC LIMIT 1";

    /**
     * 该孩子最新的一条考勤，没有时为 null
     */
    public Attendance getLastHistory(String childId) {
        // A null or empty id returns null without touching the database.
        if (Validators.isEmpty(childId)) {
            return null;
        }
        return query(FIND_LAST, new String[]{childId}, new SingleRowMapper<Attendance>() {
            @Override
            public Attendance mapRow(Cursor cursor) throws SQLException {
                Attendance attendance = new Attendance();
                attendance.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                // att_time holds epoch milliseconds, turned back into a Date.
                attendance.setAttTime(new Date(cursor.getLong(cursor.getColumnIndex("att_time"))));
                attendance.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                return attendance;
            }
        });
    }
}
