/*
 * Defines the app's SQLite schema and opens the weike.db file through SQLiteOpenHelper. The DAOs
 * in this package read and write these tables through BasicDao2. The first time the file is
 * created, onCreate runs every CREATE statement in TABLES in array order. After that the schema
 * changes only if onUpgrade changes it. Several tables have no key at all. For those, callers such
 * as HomePageMsgListDaoAdapter.addHomePageMsgList and
 * FriendRequestDaoAdapter.addOrModifyFriendRequset check whether a row exists before they insert.
 * etoh_user, learning_circle and msg_detail do declare primary keys.
 */
package com.selmelia.weike.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用的数据库：建表，交给 BasicDao2 使用
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The file name inside the app's database directory. Changing it makes the app open a new,
     * empty database instead of the old one.
     */
    private static final String DB_NAME = "weike.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in an existing file. A higher
     * value makes it call onUpgrade for that file instead of onCreate. A file that does not exist
     * yet is built by onCreate and stamped with this value.
     */
    private static final int DB_VERSION = 1;

    /**
     * Statements run one by one in this order, so a statement that reads another table must come
     * after it. msg_detail_temp is created from a SELECT on msg_detail with WHERE 0, which is
     * always false. It gets msg_detail's columns and no rows, and in SQLite a table made by CREATE
     * TABLE AS also has no primary key. The DEFAULT 0 columns read back as 0 when an insert leaves
     * them out. For example, the HomePageMsgListDaoAdapter mapper reads top_time as 0 ("not
     * pinned") for such rows. etoh_user's user_id key is what lets INSERT OR REPLACE in
     * EtohUserDaoAdapter update a row in place.
     */
    private static final String[] TABLES = {
            // circle member, class, app, public account, group and home list tables
            "CREATE TABLE circle_member (circle_id TEXT, user_id TEXT, real_name TEXT, avatar_url TEXT,"
                    + " updatestamp INTEGER, show_name TEXT, canWriteTopic INTEGER DEFAULT 0)",
            "CREATE TABLE clazz (id TEXT, name TEXT, user_id TEXT, class_icon TEXT)",
            "CREATE TABLE study_work_recommend (app_id TEXT, owner_user_id TEXT, app_name TEXT, app_logo TEXT,"
                    + " app_url TEXT, download_url TEXT, app_package TEXT, remark TEXT, init_type INTEGER,"
                    + " is_oauth INTEGER, app_fixed_value TEXT, login_param TEXT, app_code TEXT, fee_type INTEGER,"
                    + " category_id INTEGER, info_url TEXT, experience_permit INTEGER, display_order INTEGER,"
                    + " bar_color TEXT, bar_hidden INTEGER, custom_back INTEGER, unsupport_system_version TEXT,"
                    + " home_page INTEGER)",
            "CREATE TABLE app_category (id INTEGER PRIMARY KEY)",
            "CREATE TABLE subscription (id TEXT, user_id TEXT, name TEXT, icon_url TEXT, public_code TEXT,"
                    + " update_time TEXT, type INTEGER, content TEXT, is_cancelable INTEGER, public_type INTEGER,"
                    + " is_show_info INTEGER, is_show_attention INTEGER)",
            "CREATE TABLE msg_group (id TEXT, owner_id TEXT, name TEXT, avatar_url TEXT, member_hash TEXT,"
                    + " creator_id TEXT, is_higher INTEGER, summary TEXT, allow_topic INTEGER)",
            "CREATE TABLE appstore_group_isadded (userId TEXT, groupId TEXT, groupName TEXT, avatarUrl TEXT,"
                    + " addTime INTEGER)",
            "CREATE TABLE msg_group_member (group_id TEXT, user_id TEXT, remark_name TEXT,"
                    + " chat_forbidden INTEGER DEFAULT 0)",
            "CREATE TABLE notice_category (id TEXT, user_id TEXT, name TEXT, super_type INTEGER,"
                    + " msg_count INTEGER DEFAULT 0, msg_unread INTEGER DEFAULT 0, msg_unread_notice INTEGER DEFAULT 0,"
                    + " last_msg TEXT, last_msg_time TEXT, icon_url TEXT, is_slient INTEGER, version TEXT)",
            "CREATE TABLE home_page_msg_list (user_id TEXT, type INTEGER, content_id TEXT, title TEXT, content TEXT,"
                    + " head_icon TEXT, modify_time INTEGER, top_time INTEGER DEFAULT 0, unreaded_num INTEGER DEFAULT 0)",
            // end of circle member, class, app, public account, group and home list tables
            // chat tables
            "CREATE TABLE msg_detail (id TEXT, user_id TEXT, from_user_id TEXT, to_type INTEGER, to_id TEXT,"
                    + " is_send INTEGER, msg_type INTEGER, content TEXT, receive_time INTEGER, voice_state INTEGER,"
                    + " send_state INTEGER, need_back INTEGER, creation_time INTEGER, content_ext TEXT,"
                    + " content_ext_one TEXT, content_ext_two TEXT, content_ext_three TEXT, content_ext_four TEXT,"
                    + " content_ext_five TEXT, PRIMARY KEY (id, user_id))",
            "CREATE TABLE msg_detail_temp AS SELECT * FROM msg_detail WHERE 0",
            "CREATE TABLE msg_detail_sub (user_id TEXT, to_type INTEGER, to_id TEXT, msg_id TEXT, send_time INTEGER,"
                    + " msg_unget INTEGER)",
            "CREATE TABLE msg_group_at (msg_id TEXT, user_id TEXT, group_id TEXT, content TEXT, receive_time INTEGER,"
                    + " is_read INTEGER, at_type INTEGER)",
            "CREATE TABLE sub_msg_detail (id TEXT, user_id TEXT, public_id TEXT, msg_type INTEGER, content_url TEXT,"
                    + " create_time INTEGER, pics_url TEXT, readed INTEGER, remark TEXT, title TEXT, share INTEGER,"
                    + " square_img_url TEXT, pics_tip TEXT, preview INTEGER, sub_sub_msg TEXT, notice_msg TEXT)",
            "CREATE TABLE etoh_user (user_id TEXT PRIMARY KEY, name TEXT, head_icon_url TEXT, owner_type INTEGER)",
            "CREATE TABLE attendance_history (user_id TEXT, att_time INTEGER, description TEXT)",
            // end of chat tables
            // friend and circle tables
            "CREATE TABLE friend (user_id TEXT, friend_user_id TEXT, remark_name TEXT)",
            "CREATE TABLE friend_request (id TEXT, user_id TEXT, from_user_id TEXT, state INTEGER,"
                    + " verify_message TEXT, creation_time INTEGER, is_read INTEGER DEFAULT 0)",
            "CREATE TABLE my_circle (id TEXT, owner_id TEXT, name TEXT, headIcon TEXT, is_space INTEGER DEFAULT 0,"
                    + " updatestamp INTEGER, share_time INTEGER, summary TEXT, allowSendTopic INTEGER DEFAULT 0,"
                    + " unReadStatus INTEGER DEFAULT 0)",
            "CREATE TABLE circle_info (circle_id TEXT, owner_id TEXT, admin_id TEXT, admin_name TEXT,"
                    + " member_num INTEGER, is_in INTEGER, audit_enable INTEGER)",
            "CREATE TABLE circle_share (id TEXT, circle_id TEXT, owner_id TEXT, creation_time INTEGER)",
            "CREATE TABLE circle_message (id TEXT, circle_id TEXT, creation_time INTEGER, head_icon_url TEXT,"
                    + " real_name TEXT, ower_user_id TEXT, share_type INTEGER, status INTEGER, doc_id TEXT,"
                    + " doc_name TEXT, doc_type INTEGER, sounds TEXT, time_length INTEGER, title TEXT, top_id TEXT,"
                    + " top_pics TEXT, top_share_type INTEGER, top_sounds TEXT, top_words TEXT, user_id TEXT,"
                    + " words TEXT)",
            "CREATE TABLE learning_circle (id TEXT PRIMARY KEY, owner_user_id TEXT, user_id TEXT, real_name TEXT,"
                    + " head_icon_url TEXT, words TEXT, pics TEXT, pics_tip TEXT, sounds TEXT, time_length INTEGER,"
                    + " doc_id TEXT, doc_name TEXT, doc_type INTEGER, doc_size TEXT, doc_path TEXT, creation_time INTEGER,"
                    + " share_type INTEGER, status INTEGER, comment_data TEXT, praise_data TEXT, local_data INTEGER)",
            // end of friend and circle tables
    };

    /**
     * A null CursorFactory gives the default cursors. The file is not opened here;
     * SQLiteOpenHelper opens it the first time a readable or writable database is requested.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has just been created. It runs
     * inside that helper's transaction, so a failing statement leaves no half-built schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each string is executed as-is. A syntax error in any entry makes the whole database
        // creation fail.
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    /**
     * SQLiteOpenHelper calls this when an existing file's version is below DB_VERSION. Tables are
     * created only in onCreate, so an edit to TABLES reaches only databases created after it.
     * Existing files get that change only if this method applies it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
