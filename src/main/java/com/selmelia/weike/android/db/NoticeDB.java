/*
 * Stores key-value settings for one user in a private SharedPreferences file whose name ends with
 * that user id, so each user id gets its own file. Typed getters return a fixed default for a
 * missing key: 0, false, or an empty string. Setters write through apply, which returns before the
 * disk write is done. Named helpers build their keys by adding an id to a fixed prefix, and
 * getAllTopTime scans every stored entry for the pin-time keys.
 */
package com.selmelia.weike.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 按用户保存的键值设置（每个用户一个 SharedPreferences 文件）
 */
public class NoticeDB {

    private static final String ADVERT_CLOSED = "advert.closed";
    private static final String NOTICE_CLOSED = "notice.closed.";
    private static final String NOTICE_ID = "notice.id.";

    private final SharedPreferences preferences;

    public NoticeDB(Context context, String userId) {
        // The file name is "notice_db_" plus the user id, so an instance only ever reads and
        // writes the file of the user it was built with.
        this.preferences = context.getSharedPreferences("notice_db_" + userId, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key) {
        // A missing key reads as an empty string rather than null, so callers cannot tell an unset
        // value from one set to "".
        return preferences.getString(key, "");
    }

    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public long getLongValue(String key) {
        return preferences.getLong(key, 0);
    }

    public void setLongValue(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public int getIntegerValue(String key) {
        return preferences.getInt(key, 0);
    }

    /**
     * synchronized makes the read and the write happen as one step for callers of this method on
     * the same instance; for example, a stored 3 with delta 2 becomes 5. Writes made through other
     * methods or other instances on the same file are not covered by this lock.
     */
    public synchronized void addIntVal(String key, int delta) {
        preferences.edit().putInt(key, getIntegerValue(key) + delta).apply();
    }

    public boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void setBooleanValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** 消息提醒开关，默认开 */
    public boolean getNoticeState(String key) {
        // Unlike getBooleanValue(key), a key that was never set reads as true here.
        return getBooleanValue(key, true);
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).apply();
    }

    /** 所有置顶时间：键为 "ATT"、"PTT"+公众号id、"CTT"+圈子id */
    public Map<String, Long> getAllTopTime() {
        Map<String, Long> map = new HashMap<String, Long>();
        // getAll returns every entry in the file, so keys of any type are examined here.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            // Both tests must pass: the stored value must be a Long, and the key must be exactly
            // "ATT" or start with "PTT" or "CTT". A matching key stored with putInt is skipped.
            if (entry.getValue() instanceof Long
                    && ("ATT".equals(key) || key.startsWith("PTT") || key.startsWith("CTT"))) {
                map.put(key, (Long) entry.getValue());
            }
        }
        return map;
    }

    public boolean getNoticeClosed(String userId) {
        // The key is the prefix plus the id; for example, user "u1" gives "notice.closed.u1",
        // which defaults to false when it is unset.
        return getBooleanValue(NOTICE_CLOSED + userId);
    }

    public void setNoticeClosed(String userId, boolean closed) {
        setBooleanValue(NOTICE_CLOSED + userId, closed);
    }

    public boolean getAdvertClosed() {
        return getBooleanValue(ADVERT_CLOSED);
    }

    public void setAdvertClosed(boolean closed) {
        setBooleanValue(ADVERT_CLOSED, closed);
    }

    public String getNoticeId(String userId) {
        // Reads the key NOTICE_ID plus the user id, and gives an empty string when no id has been
        // saved.
        return getStringValue(NOTICE_ID + userId);
    }

    public void setNoticeId(String userId, String noticeId) {
        setStringValue(NOTICE_ID + userId, noticeId);
    }
}
