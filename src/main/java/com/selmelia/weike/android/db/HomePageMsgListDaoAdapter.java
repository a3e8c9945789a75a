/*
 * Keeps the home conversation list in home_page_msg_list. Each entry is addressed by user id, type
 * and content id through WHERE_ONE, with keyArgs building arguments in that same order. The table
 * has no key, so addHomePageMsgList checks for an existing row and inserts under the instance
 * lock. Reads go through one shared row mapper and are sorted by modify_time, newest first. When
 * jxhdEnable is false, three message types are filtered out. Times are stored as epoch
 * milliseconds and read back into Date objects.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 首页会话列表（home_page_msg_list 表），一行由 user_id、type 和 content_id 确定
 */
public class HomePageMsgListDaoAdapter extends BasicDao2 {

    private static final String TABLE = "home_page_msg_list";
    /**
     * Placeholder order is user_id, type, content_id. Callers pass (toId, type, userId), and
     * keyArgs reorders them to fit.
     */
    private static final String WHERE_ONE = "user_id=? AND type=? AND content_id=?";
    private static final String FIND_BY_USER = "SELECT * FROM home_page_msg_list WHERE user_id=?";
    /** 家校互动关闭时不显示的类型：班级圈、成绩单、学校通知 */
    private static final String NOT_JXHD = " AND type NOT IN (?,?,?)";
    /**
     * Appended last in each query so it follows any WHERE filters.
     */
    private static final String ORDER = " ORDER BY modify_time DESC";

    /**
     * 新加入时返回 true，已存在时返回 false
     */
    public synchronized boolean addHomePageMsgList(HomePageMsg homePageMsg) {
        // Type is bound as a string. SQLite converts it to a number before comparing it with the
        // INTEGER type column, so "3" matches 3.
        String[] args = keyArgs(homePageMsg.getUserId(), homePageMsg.getType().getValue(), homePageMsg.getContentId());
        // Each existing row is fully mapped just to test for emptiness. Running the check and the
        // insert under the method's lock keeps two calls on this instance from both inserting.
        if (query("SELECT * FROM home_page_msg_list WHERE " + WHERE_ONE, args, mapper).isEmpty()) {
            insert(TABLE, null, homePageMsg.toContentValues());
            return true;
        }
        return false;
    }

    /** 最后通信时间改为现在 */
    public void modifyModifyTime(String toId, int type, String userId) {
        // Uses the current time.
        setModifyTime(toId, type, userId, new Date());
    }

    /**
     * Writes the caller's time. superType is used as the row's type.
     */
    public void modifyModifyTimeForSysNotice(String id, int superType, String userId, Date time) {
        setModifyTime(id, superType, userId, time);
    }

    private void setModifyTime(String contentId, int type, String userId, Date time) {
        ContentValues values = new ContentValues();
        // Stored as epoch milliseconds; the mapper turns it back into a Date.
        values.put("modify_time", time.getTime());
        update(TABLE, values, WHERE_ONE, keyArgs(userId, type, contentId));
    }

    public void removeMsgListIfExists(String toId, int type, String userId) {
        // If no row matches, nothing is deleted and no error is raised.
        delete(TABLE, WHERE_ONE, keyArgs(userId, type, toId));
    }

    /** 首页会话列表，可以再往里加 */
    public List<HomePageMsg> getHomePageMsgLists(String userId, boolean jxhdEnable) {
        if (jxhdEnable) {
            return query(FIND_BY_USER + ORDER, new String[] { userId }, mapper);
        }
        // Bind order is userId first, then the three type values that fill NOT_JXHD's IN list.
        return query(FIND_BY_USER + NOT_JXHD + ORDER, new String[] { userId,
                String.valueOf(NewMsgTypeEnum.BANJIQUAN.getValue()), String.valueOf(NewMsgTypeEnum.REPORT.getValue()),
                String.valueOf(NewMsgTypeEnum.NOTICE.getValue()) }, mapper);
    }

    public List<HomePageMsg> getHomePageByType(String userId, int type) {
        return query(FIND_BY_USER + " AND type=?" + ORDER, new String[] { userId, String.valueOf(type) }, mapper);
    }

    public HomePageMsg getHomePageById(String userId, String contentId) {
        return query(FIND_BY_USER + " AND content_id=?", new String[] { userId, contentId },
                new SingleRowMapper<HomePageMsg>() {
                    @Override
                    public HomePageMsg mapRow(Cursor cursor) throws SQLException {
                        // Reuses the list mapper. Its rowNum argument is unused, so 0 is passed.
                        return mapper.mapRow(cursor, 0);
                    }
                });
    }

    /**
     * 首页列表里的班级（班级圈的会话，contentId 为班级id，title 为班级名）；家校互动关闭时为空
     */
    public List<Clazz> getAllClazzLists(String userId, boolean jxhdEnable) {
        List<Clazz> list = new ArrayList<Clazz>();
        // When disabled, the method returns an empty list without querying.
        if (jxhdEnable) {
            for (HomePageMsg msg : getHomePageByType(userId, NewMsgTypeEnum.BANJIQUAN.getValue())) {
                Clazz clazz = new Clazz();
                // The class id, name and icon come from the conversation's contentId, title and
                // headIcon.
                clazz.setId(msg.getContentId());
                clazz.setName(msg.getTitle());
                clazz.setUserId(userId);
                clazz.setClazzIconUrl(msg.getHeadIcon());
                list.add(clazz);
            }
        }
        return list;
    }

    /** 置顶时间，0 为不置顶 */
    public void updateTopTime(String userId, String contentId, int type, long topTime) {
        ContentValues values = new ContentValues();
        values.put("top_time", topTime);
        update(TABLE, values, WHERE_ONE, keyArgs(userId, type, contentId));
    }

    public void batchUpdateTopTime(List<HomePageMsg> list) {
        if (Validators.isEmpty(list)) {
            return;
        }
        List<Object[]> argsList = new ArrayList<Object[]>();
        for (HomePageMsg msg : list) {
            // top_time comes first to match "SET top_time=?", followed by the key in WHERE_ONE
            // order.
            argsList.add(new Object[] { msg.getTopTime(), msg.getUserId(), msg.getType().getValue(), msg.getContentId() });
        }
        updateBatch("UPDATE home_page_msg_list SET top_time=? WHERE " + WHERE_ONE, argsList);
    }

    private static String[] keyArgs(String userId, int type, String contentId) {
        return new String[] { userId, String.valueOf(type), contentId };
    }

    /**
     * An instance field, so it is built when the DAO is constructed and shared by every query on
     * this instance. It reads all columns by name, so it needs SELECT * or an equivalent column
     * list.
     */
    private final MultiRowMapper<HomePageMsg> mapper = new MultiRowMapper<HomePageMsg>() {
        @Override
        public HomePageMsg mapRow(Cursor cursor, int rowNum) throws SQLException {
            // The int in the type column is turned back into a NewMsgTypeEnum through
            // NewMsgTypeEnum.get. modify_time milliseconds become a Date.
            HomePageMsg msg = new HomePageMsg(cursor.getString(cursor.getColumnIndex("user_id")),
                    NewMsgTypeEnum.get(cursor.getInt(cursor.getColumnIndex("type"))),
                    cursor.getString(cursor.getColumnIndex("content_id")),
                    new Date(cursor.getLong(cursor.getColumnIndex("modify_time"))));
            msg.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            msg.setContent(cursor.getString(cursor.getColumnIndex("content")));
            msg.setHeadIcon(cursor.getString(cursor.getColumnIndex("head_icon")));
            // Rows inserted without top_time or unreaded_num read 0 here because of the table's
            // DEFAULT 0.
            msg.setTopTime(cursor.getLong(cursor.getColumnIndex("top_time")));
            msg.setUnreadedNum(cursor.getInt(cursor.getColumnIndex("unreaded_num")));
            return msg;
        }
    };
}
