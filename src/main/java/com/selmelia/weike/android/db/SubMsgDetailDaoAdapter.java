/*
 * Saves and reads subscription messages in the sub_msg_detail table, where a row is found by its
 * id together with user_id. addDetails checks each incoming message against the table before it
 * batch-inserts the new ones. Other queries return the newest message of one public account, or
 * count the unread messages of each account. Each method takes the user id, so one user's rows
 * never mix with another's.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MapRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.weike.android.entity.subscription.SubMsgDetail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 公众号消息（sub_msg_detail 表），一行由 id 和 user_id 确定
 */
public class SubMsgDetailDaoAdapter extends BasicDao2 {
    /**
     * A row holding only the id is enough to prove that a message already exists for this user.
     */
    private static final String FIND_EXIST = "SELECT id FROM sub_msg_detail WHERE id = ? AND user_id = ?";
    /**
     * Sorting on create_time descending and keeping one row gives the newest message; create_time
     * holds epoch milliseconds, as the mapper reads it back with new Date(long).
     */
    private static final String FIND_LATEST = "SELECT * FROM sub_msg_detail WHERE user_id = ? AND public_id = ? ORDER BY create_time DESC LIMIT 1";
    /**
     * GROUP BY gives one row for each public_id with at least one unread message. An account with
     * no unread messages is missing from the result, not counted as 0.
     */
    private static final String FIND_UNREAD_NUM = "SELECT public_id, COUNT(*) AS num FROM sub_msg_detail WHERE user_id = ? AND readed = 0 GROUP BY public_id";

    /**
     * 已存在的消息不再存
     */
    public synchronized void addDetails(SubMsgDetail... details) {
        // Every existence check runs before the single insert at the end. Two details with the
        // same id in one call both pass the check, because neither has been stored yet.
        List<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (SubMsgDetail detail : details) {
            // A null result means no row with this id exists for this user, so the detail is
            // queued for insertion.
            if (query(FIND_EXIST, new String[]{detail.getId(), detail.getUserId()}, new SingleRowMapper<String>() {
                @Override
                public String mapRow(Cursor cursor) throws SQLException {
                    return cursor.getString(0);
                }
            }) == null) {
                valuesList.add(detail.toContentValues());
            }
        }
        insertBatch("sub_msg_detail", null, valuesList);
    }

    /**
     * 该公众号最新的一条消息，没有时为 null
     */
    public SubMsgDetail getLatestMsg(String userId, String publicId) {
        return query(FIND_LATEST, new String[]{userId, publicId}, new SingleRowMapper<SubMsgDetail>() {
            @Override
            public SubMsgDetail mapRow(Cursor rs) throws SQLException {
                SubMsgDetail detail = new SubMsgDetail();
                detail.setId(rs.getString(rs.getColumnIndex("id")));
                detail.setUserId(rs.getString(rs.getColumnIndex("user_id")));
                detail.setPublicId(rs.getString(rs.getColumnIndex("public_id")));
                detail.setMsgType(rs.getInt(rs.getColumnIndex("msg_type")));
                detail.setContentUrl(rs.getString(rs.getColumnIndex("content_url")));
                detail.setCreateTime(new Date(rs.getLong(rs.getColumnIndex("create_time"))));
                detail.setPicsUrl(rs.getString(rs.getColumnIndex("pics_url")));
                // Flag columns count as true only when they equal 1; any other value maps to
                // false.
                detail.setReaded(rs.getInt(rs.getColumnIndex("readed")) == 1);
                detail.setRemark(rs.getString(rs.getColumnIndex("remark")));
                detail.setTitle(rs.getString(rs.getColumnIndex("title")));
                detail.setShare(rs.getInt(rs.getColumnIndex("share")) == 1);
                detail.setSquareImgUrl(rs.getString(rs.getColumnIndex("square_img_url")));
                detail.setPicsTip(rs.getString(rs.getColumnIndex("pics_tip")));
                detail.setPreview(rs.getInt(rs.getColumnIndex("preview")) == 1);
                detail.setSubSubMsg(rs.getString(rs.getColumnIndex("sub_sub_msg")));
                detail.setNoticeMsg(rs.getString(rs.getColumnIndex("notice_msg")));
                return detail;
            }
        });
    }

    /**
     * 公众号 id 到未读消息数
     */
    public Map<String, Integer> getAllUnReadNum(String userId) {
        // Each row becomes one map entry, with public_id as the key and the grouped count as the
        // value.
        return query(FIND_UNREAD_NUM, new String[]{userId}, new MapRowMapper<String, Integer>() {
            @Override
            public String mapRowKey(Cursor cursor, int rowNum) throws SQLException {
                return cursor.getString(cursor.getColumnIndex("public_id"));
            }

            @Override
            public Integer mapRowValue(Cursor cursor, int rowNum) throws SQLException {
                return cursor.getInt(cursor.getColumnIndex("num"));
            }
        });
    }

    public void removeSubMsgsByPublicIdAndUserId(String publicId, String userId) {
        // Deletes every stored message of one public account for this user, whatever its read
        // state.
        delete("sub_msg_detail", "public_id = ? AND user_id = ?", new String[]{publicId, userId});
    }
}
