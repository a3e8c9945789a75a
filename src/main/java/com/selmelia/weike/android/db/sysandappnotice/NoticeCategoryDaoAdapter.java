/*
 * Reads and writes rows of the notice_category table, keyed by the pair of id and user_id, through
 * the query, insert and update helpers inherited from BasicDao2. The finder methods build SELECT
 * statements on FIND_NOTICE_CATEGORY with SqlCreator. NoticeCategoryMulti turns each row into a
 * NoticeCategory, and NoticeCategorySingle reuses it for one-row results. The writers either
 * insert only when getNoticeCategory finds no row for the pair, or run ContentValues updates
 * filtered on id and user_id. msg_count acts as a visibility flag: the message updaters set it to
 * 1, updateNoticeCategoryMsgCount sets it to 0, and the list queries return only rows with
 * msg_count > 0.
 */
package com.selmelia.weike.android.db.sysandappnotice;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.db.helper.SqlCreator;
import com.selmelia.andframe.bigapple.utils.DateUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.sysandappnotice.NoticeCategory;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * <pre>
 * 消息类别表数据库表（NOTICE_CATEGORY）的数据访问类
 * </pre>
 *
 */
public class NoticeCategoryDaoAdapter extends BasicDao2 {

    /**
     * 增加消息类别
     *
     * @param noticeCategorys 消息类别
     */
    public void addNoticeCategory(NoticeCategory... noticeCategorys) {
        // Each category is inserted only when no row with the same id and user_id exists, and an
        // existing row is left as it is rather than overwritten. If the same pair appears twice in
        // the array, the first one is inserted and the second finds it and is skipped.
        if (!Validators.isEmpty(noticeCategorys)) {
            for (NoticeCategory noticeCategory : noticeCategorys) {
                String id = noticeCategory.getId();
                String userId = noticeCategory.getUserId();
                NoticeCategory _noticeCategory = getNoticeCategory(id, userId);
                if (_noticeCategory == null) {
                    insert("notice_category", null, noticeCategory.toContentValues());
                }
            }
        }
    }

    /**
     * 删除消息类别
     *
     * @param id 通过id删除消息类别
     */
    public void deleteNoticeCategory(String id, String userId) {
        // Both keys must be non-empty, otherwise nothing is deleted; the DELETE statement runs
        // through update() with both conditions appended.
        if (!Validators.isEmpty(id) && !Validators.isEmpty(userId)) {
            SqlCreator sqlCreator = new SqlCreator(DELETE_NOTICE_CATEGORY, false);
            sqlCreator.and("id = ?", id, true);
            sqlCreator.and("user_id = ?", userId, true);
            update(sqlCreator.getSQL(), sqlCreator.getArgs());
        }
    }

    /**
     * <pre>
     * 获取消息主页显示最新消息
     * </pre>
     */
    public List<NoticeCategory> getHomeLatestNoticeCategory(String userId, int superType) {
        // Without a user id an empty immutable list is returned and no query runs.
        if (Validators.isEmpty(userId)) {
            return Collections.emptyList();
        }
        SqlCreator sqlCreator = new SqlCreator(FIND_NOTICE_CATEGORY, false);
        sqlCreator.and("user_id = ?", userId, true);
        sqlCreator.and("super_type = ?", String.valueOf(superType), true);
        // Drops rows whose last_msg is blank or only spaces, and also NULL ones, since NULL != ''
        // is not true in SQL, so the home page lists only categories that have preview text.
        sqlCreator.and("trim(last_msg) != ''", true);
        sqlCreator.and("msg_count >0", true);
        sqlCreator.orderByDesc("last_msg_time");
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new NoticeCategoryMulti());
    }

    /**
     * Same filters as getNoticeCategories, but the result goes to the single-row mapper, ordered
     * newest last_msg_time first; there is no trim(last_msg) filter here, unlike the home query.
     */
    public NoticeCategory getLastestNoticeCategory(String userId, int superType) {
        SqlCreator sqlCreator = new SqlCreator(FIND_NOTICE_CATEGORY, false);
        sqlCreator.and("user_id = ?", userId, true);
        sqlCreator.and("super_type = " + superType, true);
        sqlCreator.and("msg_count >0 ", true);
        sqlCreator.orderByDesc("last_msg_time");
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new NoticeCategorySingle());
    }

    /**
     * 查找消息类别
     *
     * @param id
     * @param userId
     *
     * @return 消息类别
     */
    public NoticeCategory getNoticeCategory(String id, String userId) {
        // Returns the row for the id and user_id pair, or null when none exists;
        // addNoticeCategory, updateNitoceCategory and updateNoticeCategoryAddOne test that null to
        // choose between insert and update.
        SqlCreator sqlCreator = new SqlCreator(FIND_NOTICE_CATEGORY, false);
        sqlCreator.and("id = ? ", id, true);
        sqlCreator.and("user_id = ?", userId, true);
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new NoticeCategorySingle());
    }

    /**
     * Lists every stored id for the user and super type, whatever its msg_count;
     * updateNitoceCategory uses this list as the set of local rows to prune.
     */
    public List<String> getNoticeCategoryIds(String userId, int superType) {
        if (Validators.isEmpty(userId)) {
            return Collections.emptyList();
        }
        SqlCreator sqlCreator = new SqlCreator(FIND_NOTICE_CATEGORY, false);
        sqlCreator.and("user_id = ?", userId, true);
        sqlCreator.and("super_type = " + superType, true);

        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new MultiRowMapper<String>() {

            @Override
            public String mapRow(Cursor cursor, int num) throws SQLException {

                return cursor.getString(cursor.getColumnIndex("id"));
            }
        });
    }

    /**
     * Returns the user's categories of one super type that have msg_count > 0, newest
     * last_msg_time first; unlike the home query, rows with a blank last_msg are kept.
     */
    public List<NoticeCategory> getNoticeCategories(String userId, int superType) {
        if (Validators.isEmpty(userId)) {
            return Collections.emptyList();
        }
        SqlCreator sqlCreator = new SqlCreator(FIND_NOTICE_CATEGORY, false);
        sqlCreator.and("user_id = ?", userId, true);
        sqlCreator.and("super_type = " + superType, true);
        sqlCreator.and("msg_count >0 ", true);
        sqlCreator.orderByDesc("last_msg_time");
        return query(sqlCreator.getSQL(), sqlCreator.getArgs(), new NoticeCategoryMulti());
    }

    /**
     * Sums msg_unread over every category of the user and super type, with superType bound as
     * text; for example, rows with 2, 0 and 5 unread give 7.
     */
    public int getSumNoticeCategoryUnread(String userId, int superType) {
        return query(COUNT_NOTICE_CATEGORY_UNREAD, new String[] { userId, superType + "" }, new SingleRowMapper<Integer>() {

            @Override
            public Integer mapRow(Cursor cursor) throws SQLException {
                return cursor.getInt(cursor.getColumnIndex("SUMCOUNT"));
            }
        }).intValue();
    }

    /**
     * Syncs the local categories of one user and super type with an incoming list. The local ids
     * are read before any insert, so new rows are never pruned below. For example, local a, b, c
     * and incoming b, d: b is updated, d is inserted, and a and c are deleted.
     */
    public void updateNitoceCategory(List<NoticeCategory> noticeCategories, String userId, int superType) {
        // 删除现不存在
        List<String> localIds = getNoticeCategoryIds(userId, superType);

        for (NoticeCategory noticeCategory : noticeCategories) {
            String id = noticeCategory.getId();

            // remove(Object) drops the first matching id; whatever is left after the loop is the
            // set of stale rows deleted below.
            localIds.remove(id);

            NoticeCategory _noticeCategory = getNoticeCategory(id, userId);
            if (_noticeCategory == null) {
                // New rows take the caller's userId and superType, replacing whatever the incoming
                // object holds, so later queries for this pair find them.
                noticeCategory.setUserId(userId);
                noticeCategory.setSuperType(superType);
                insert("notice_category", null, noticeCategory.toContentValues());
            } else {
                _noticeCategory.setIconUrl(noticeCategory.getIconUrl());
                _noticeCategory.setName(noticeCategory.getName());

                // Only the name and icon come from the incoming object; the stored counts, last
                // message and time stay as they are.
                updateNoticeCategoryInfo(_noticeCategory);
            }
        }

        // 删除旧的数据
        for (String localId : localIds) {
            //update的时候需要删除旧的
            deleteNoticeCategory(localId, userId);
        }

    }

    //收到消息时更新消息类别
    public void updateNoticeCategoryByRealMsg(List<NoticeCategory> noticeCategories, String userId) {
        // A null list is ignored. msg_unread is set to the incoming count rather than added to,
        // and msg_count is set to 1 so the row passes the msg_count > 0 filters; ids with no row
        // are not created.
        if (noticeCategories != null) {
            for (NoticeCategory noticeCategory : noticeCategories) {
                ContentValues values = new ContentValues();
                values.put("msg_count", 1); // 消息总数量
                values.put("msg_unread", noticeCategory.getMsgUnread()); // 未读消息数量
                values.put("last_msg", noticeCategory.getLastMsg());
                values.put("last_msg_time", DateUtils.date2String(noticeCategory.getLastMsgTime()));

                update("notice_category", values, "id=? and user_id= ?",
                        new String[] { noticeCategory.getId(), userId });
            }
        }
    }

    //收到消息时更新消息类别
    public synchronized void updateNoticeCategoryAddOne(NoticeCategory noticeCategory) {
        // synchronized makes reading msg_unread and writing its increment one step across calls of
        // this method on the same instance; for example, two messages on a row with 3 unread end
        // at 5, not 4.
        ContentValues values = new ContentValues();
        values.put("msg_count", 1); // 消息总数量
        NoticeCategory category = getNoticeCategory(noticeCategory.getId(), noticeCategory.getUserId());
        // When no row exists, msg_unread is left out and the update below matches no row, so
        // nothing is created.
        if (category != null) {
            int unreadCount = category.getMsgUnread();
            values.put("msg_unread", unreadCount + 1); // 未读消息数量
        }
        values.put("last_msg", noticeCategory.getLastMsg());
        values.put("last_msg_time", DateUtils.date2String(noticeCategory.getLastMsgTime()));

        update("notice_category", values, "id=? and user_id= ?", new String[] { noticeCategory.getId(), noticeCategory.getUserId() });
    }

    /**
     * 更新消息类别（消息总数量及未读消息数量）
     *
     * @param id
     * @param userId
     */
    public void updateNoticeCategoryMsgCount(String id, String userId) {
        // Clearing msg_count drops the category out of getHomeLatestNoticeCategory,
        // getLastestNoticeCategory and getNoticeCategories, while the row and its last message
        // stay stored.
        ContentValues values = new ContentValues();
        values.put("msg_count", 0); // 消息总数量
        values.put("msg_unread", 0); // 未读消息数量

        update("notice_category", values, "id=? and user_id= ?", new String[] { id, userId });
    }

    /**
     * 更新消息类别中消息未读数目
     *
     * @param id
     * @param userId
     */
    public void updateNoticeCategoryUnread(String id, String userId) {
        // Resets only the unread count; msg_count is untouched, so the category still shows in the
        // lists.
        ContentValues values = new ContentValues();
        values.put("msg_unread", 0); // 未读消息数量

        update("notice_category", values, "id=? and user_id= ?", new String[] { id, userId });
    }

    /**
     * 更新消息类别的相关信息，名字，icon
     *
     * @param noticeCategory
     */
    public void updateNoticeCategoryInfo(NoticeCategory noticeCategory) {
        // A null argument is ignored; only name and icon_url are written, keyed by the object's
        // own id and userId.
        if (noticeCategory != null) {
            ContentValues values = new ContentValues();
            values.put("name", noticeCategory.getName()); // 名称
            values.put("icon_url", noticeCategory.getIconUrl()); // icon

            update("notice_category", values, "id=? and user_id= ?",
                    new String[] { noticeCategory.getId(), noticeCategory.getUserId() });
        }
    }

    /**
     * Fills a new NoticeCategory from the current cursor row by column name and ignores the row
     * number; last_msg_time is parsed with the pattern yyyy-MM-dd HH:mm:ss.SSS.
     */
    private class NoticeCategoryMulti implements MultiRowMapper<NoticeCategory> {

        @Override
        public NoticeCategory mapRow(Cursor cursor, int num) throws SQLException {
            NoticeCategory noticeCategory = new NoticeCategory();
            noticeCategory.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
            noticeCategory.setId(cursor.getString(cursor.getColumnIndex("id")));
            noticeCategory.setIsSlient(cursor.getInt(cursor.getColumnIndex("is_slient")));
            noticeCategory.setLastMsg(cursor.getString(cursor.getColumnIndex("last_msg")));
            noticeCategory.setLastMsgTime(DateUtils.string2Date(cursor.getString(cursor.getColumnIndex("last_msg_time")), "yyyy-MM-dd HH:mm:ss.SSS"));
            noticeCategory.setMsgCount(cursor.getInt(cursor.getColumnIndex("msg_count")));
            noticeCategory.setMsgUnread(cursor.getInt(cursor.getColumnIndex("msg_unread")));
            noticeCategory.setMsgUnreadNotice(cursor.getInt(cursor.getColumnIndex("msg_unread_notice")));
            noticeCategory.setName(cursor.getString(cursor.getColumnIndex("name")));
            noticeCategory.setSuperType(cursor.getInt(cursor.getColumnIndex("super_type")));
            noticeCategory.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            noticeCategory.setVersion(cursor.getString(cursor.getColumnIndex("version")));
            return noticeCategory;
        }

    }

    private class NoticeCategorySingle implements SingleRowMapper<NoticeCategory> {

        @Override
        public NoticeCategory mapRow(Cursor cursor) throws SQLException {
            // Reuses the multi-row mapping for one row; the 0 passed as the row number is never
            // read.
            return new NoticeCategoryMulti().mapRow(cursor, 0);
        }

    }

    /**
     * sql相关常量
     */
    // 统计未读消息
    private static final String COUNT_NOTICE_CATEGORY_UNREAD = "SELECT SUM(MSG_UNREAD) SUMCOUNT FROM NOTICE_CATEGORY WHERE USER_ID = ? AND SUPER_TYPE = ?";

    // 删除消息类别
    private static final String DELETE_NOTICE_CATEGORY = "DELETE FROM NOTICE_CATEGORY";

    // 查询消息类别
    private static final String FIND_NOTICE_CATEGORY = "SELECT ID,USER_ID,NAME,SUPER_TYPE,MSG_COUNT,MSG_UNREAD,MSG_UNREAD_NOTICE,LAST_MSG,LAST_MSG_TIME,ICON_URL,IS_SLIENT,VERSION FROM NOTICE_CATEGORY";

}
