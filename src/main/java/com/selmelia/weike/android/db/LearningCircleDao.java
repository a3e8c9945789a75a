/*
 * Writes learning-circle posts into learning_circle. One method inserts a full post, copying each
 * field into its column. The other changes only the status of the row with a given id. id is the
 * table's primary key, so each id can be stored once.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.weike.android.entity.learning.LearningCircle;

/**
 * 同学习动态表learning_circle
 */
public class LearningCircleDao extends BasicDao2 {

    private static final String TABLE = "learning_circle";

    /** 保存一条本地发的动态 */
    public void addLearningCircle(LearningCircle lc) {
        // Column names must match the learning_circle schema exactly. A misspelled key makes the
        // insert fail.
        ContentValues values = new ContentValues();
        values.put("id", lc.getId());
        values.put("owner_user_id", lc.getOwnerUserId());
        values.put("user_id", lc.getUserId());
        values.put("real_name", lc.getRealName());
        values.put("head_icon_url", lc.getHeadIconUrl());
        values.put("words", lc.getWords());
        values.put("pics", lc.getPics());
        values.put("pics_tip", lc.getPicsTip());
        values.put("sounds", lc.getSounds());
        values.put("time_length", lc.getTimeLength());
        values.put("doc_id", lc.getDocId());
        values.put("doc_name", lc.getDocName());
        values.put("doc_type", lc.getDocType());
        values.put("doc_size", lc.getDocSize());
        values.put("doc_path", lc.getDocPath());
        values.put("creation_time", lc.getCreationTime());
        values.put("share_type", lc.getShareType());
        values.put("status", lc.getStatus());
        values.put("comment_data", lc.getCommentData());
        values.put("praise_data", lc.getPraiseData());
        // The boolean is stored as 1 or 0 because the column is INTEGER.
        values.put("local_data", lc.isLocalData() ? 1 : 0);
        // Because id is the primary key, inserting an id that is already stored does not add a
        // second row.
        insert(TABLE, null, values);
    }

    /** 改发送状态（ShareStatusEnum） */
    public void modifyStatus(String id, int status) {
        ContentValues values = new ContentValues();
        // Only status changes. If no row has this id, nothing is updated.
        values.put("status", status);
        update(TABLE, values, "id = ?", new String[] { id });
    }
}
