/*
 * Keeps each user's subscriptions in the subscription table, where rows are addressed by the pair
 * of subscription id and user id and are read back newest update_time first through
 * MultiSubscription. Writes take several forms: insert-if-absent, a batch insert with no existence
 * check, partial updates of time, content and icon, a name and icon update that falls back to
 * insert, and the system-subscription upsert in dealWithSysSubs. The insert-if-absent and upsert
 * paths first look the row up with getSubscriptionById and choose insert or update from whether it
 * returned null. Clearing content with modifySubInfoToRemoveInIndex makes a row eligible for the
 * update_time refresh in addSubscriptionIfNotExists.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.DateUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.enums.PublicTypeEnum;
import com.selmelia.weike.android.enums.SubscriptionTypeEnum;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionDaoAdapter extends BasicDao2 {

    private static final String FIND_SUB_BY_USERID_AND_PUBLIC_TYPE = "SELECT * FROM subscription WHERE user_id=? AND public_type=? ORDER BY update_time desc";

    private static final String FIND_ALL_SUB_BY_USERID = "SELECT * FROM subscription WHERE user_id=? ORDER BY update_time desc";

    /**
     * Same SQL text as FIND_SUB_BY_USERID_AND_PUBLIC_TYPE; getAppSubscriptionList always binds the
     * APP public type to it.
     */
    private static final String FIND_APP_SUB_BY_USERID = "SELECT * FROM subscription WHERE user_id=? AND public_type=? ORDER BY update_time desc";

    private static final String FIND_ALL_ATTENTION_SUB_BY_USERID = "SELECT * FROM subscription WHERE user_id=? AND is_show_attention=1 ORDER BY update_time desc";

    /**
     * The id is bound first and the user id second, so callers must pass arguments in that order.
     */
    private static final String FIND_ALL_SUB_BY_USERID_AND_ID = "SELECT * FROM subscription WHERE id=? and user_id=? ORDER BY update_time desc";

    /**
     * update_time is stored as text and parsed back with DateUtils.string2DateTime. The type
     * integer is turned into an enum by SubscriptionTypeEnum.get, and is_cancelable maps to true
     * only for 1. The row number is ignored.
     */
    private class MultiSubscription implements MultiRowMapper<Subscription> {

        @Override
        public Subscription mapRow(Cursor rs, int num) throws SQLException {
            Subscription subscription = new Subscription();

            subscription.setId(rs.getString(rs.getColumnIndex("id")));
            subscription.setUserId(rs.getString(rs.getColumnIndex("user_id")));
            subscription.setName(rs.getString(rs.getColumnIndex("name")));
            subscription.setIconUrl(rs.getString(rs.getColumnIndex("icon_url")));

            subscription.setPublicCode(rs.getString(rs.getColumnIndex("public_code")));
            subscription.setUpdateTime(DateUtils.string2DateTime(rs.getString(rs
                    .getColumnIndex("update_time"))));
            subscription.setType(SubscriptionTypeEnum.get(rs.getInt(rs.getColumnIndex("type"))));
            subscription.setContent(rs.getString(rs.getColumnIndex("content")));
            subscription.setCancelEnable(rs.getInt(rs.getColumnIndex("is_cancelable")) == 1);
            subscription.setPublicType(rs.getInt(rs.getColumnIndex("public_type")));
            subscription.setIsShowInfo(rs.getInt(rs.getColumnIndex("is_show_info")));
            subscription.setIsShowAttention(rs.getInt(rs.getColumnIndex("is_show_attention")));
            return subscription;
        }
    }

    private class SingleSubscription implements SingleRowMapper<Subscription> {

        @Override
        public Subscription mapRow(Cursor rs) throws SQLException {
            // A new multi-row mapper is built per call; the row number 1 passed in has no effect.
            return new MultiSubscription().mapRow(rs, 1);
        }
    }

    public boolean addSubscriptionIfNotExists(Subscription subscription) {

        // Returns true only when no row existed and one was inserted. A null argument or an
        // existing row returns false, even when modifyModifyTime refreshes that row.
        if (subscription != null) {
            Subscription ssFromDB = getSubscriptionById(subscription.getUserId(), subscription.getId());
            if (ssFromDB == null) {
                insert("subscription", null, subscription.toContentValues());
                return true;
            } else {
                // 数据库content为""，且此条订阅消息内容不为""，update时间
                if (Validators.isEmpty(ssFromDB.getContent()) && !Validators.isEmpty(subscription.getContent())) {
                    modifyModifyTime(subscription);
                }
            }
        }

        return false;
    }

    public void addSubscriptionIfNotExists(List<Subscription> subscriptions) {
        if (!Validators.isEmpty(subscriptions)) {
            for (Subscription subscription : subscriptions) {
                // The per-item results are discarded, so callers cannot tell which items were
                // inserted.
                addSubscriptionIfNotExists(subscription);
            }
        }
    }

    /**
     * Unlike addSubscriptionIfNotExists, this does not check whether an id and user pair already
     * exists before inserting.
     */
    public void addSubscriptions(List<Subscription> subscriptions) {
        if (!Validators.isEmpty(subscriptions)) {
            List<ContentValues> values = new ArrayList<ContentValues>();
            for (Subscription sub : subscriptions) {
                values.add(sub.toContentValues());
            }

            insertBatch("subscription", null, values);
        }
    }

    public List<Subscription> getSubscriptionList(String userId) {
        if (Validators.isEmpty(userId)) {
            return Collections.emptyList();
        } else {
            return query(FIND_ALL_SUB_BY_USERID, new String[] { userId }, new MultiSubscription());
        }
    }

    //获取应用订阅列表
    public List<Subscription> getAppSubscriptionList(String userId) {
        if (Validators.isEmpty(userId)) {
            return Collections.emptyList();
        } else {
            return query(FIND_APP_SUB_BY_USERID, new String[] { userId,
                                                               String.valueOf(PublicTypeEnum.APP.getValue()) },
                    new MultiSubscription());
        }
    }

    public List<Subscription> getListByPublicType(String userId, int publicType) {
        if (Validators.isEmpty(userId)) {
            return Collections.emptyList();
        } else {
            return query(FIND_SUB_BY_USERID_AND_PUBLIC_TYPE, new String[] { userId, String.valueOf(publicType) },
                    new MultiSubscription());
        }
    }

    public Subscription getSubscriptionById(String userId, String subscriptionId) {

        if (!Validators.isEmpty(userId) && !Validators.isEmpty(subscriptionId)) {

            // Argument order is subscriptionId then userId, matching id=? and user_id=? in the
            // SQL.
            return query(FIND_ALL_SUB_BY_USERID_AND_ID, new String[] { subscriptionId, userId },
                    new SingleSubscription());
        }

        return null;
    }

    public void removeSubscriptionIfExists(String id, String userId) {
        // No empty checks are made here, unlike removeSubByPublicType.
        delete("subscription", "id=? AND user_id=?",
                new String[] { id, userId });
    }

    public void removeSubscriptions(String userId) {
        delete("subscription", "user_id=?",
                new String[] { userId });
    }

    // 根据订阅类型删除数据
    public void removeSubByPublicType(String userId, int publicType) {
        if (!Validators.isEmpty(userId)) {
            delete("subscription", "user_id=? AND public_type=?",
                    new String[] { userId, String.valueOf(publicType) });
        }
    }

    public void modifyModifyTime(Subscription subscription) {
        ContentValues values = new ContentValues();
        // update_time is written only when set, so a null time leaves the stored time unchanged.
        if (subscription.getUpdateTime() != null) {
            values.put("update_time",
                    DateUtils.date2StringBySecond(subscription.getUpdateTime()));
        }
        SubscriptionTypeEnum type = subscription.getType();
        // getType() must not be null, since its value is read without a guard.
        values.put("type", Integer.toString(type.getValue()));
        // A TUPIAN type stores a fixed placeholder text, MOREN leaves the stored content as it is,
        // and any other type overwrites content with the incoming value, even if that is empty.
        if (SubscriptionTypeEnum.TUPIAN == type) {
            values.put("content", "[图片]");
        } else if (SubscriptionTypeEnum.MOREN != type) {
            values.put("content", subscription.getContent());
        }

        if (!Validators.isEmpty(subscription.getIconUrl())) {
            values.put("icon_url", subscription.getIconUrl());
        }

        update("subscription", values, "id=? AND user_id=?",
                new String[] { subscription.getId(), subscription.getUserId() });
    }

    public void modifySubInfo(Subscription subscription) {
        ContentValues values = new ContentValues();

        values.put("name", subscription.getName());
        values.put("icon_url", subscription.getIconUrl());

        // update returns the number of changed rows; 0 means no row matched the pair. In that case
        // addSubscriptionIfNotExists re-queries the row and inserts the whole entity, not just
        // name and icon.
        int result = update("subscription", values, "id=? AND user_id=?",
                new String[] { subscription.getId(), subscription.getUserId() });
        if (result == 0) {// 没有更新数据,就插入
            addSubscriptionIfNotExists(subscription);
        }

    }

    // 清空数据库中订阅的content内容
    public void modifySubInfoToRemoveInIndex(String id, String userId) {

        ContentValues values = new ContentValues();
        // An empty content is what addSubscriptionIfNotExists checks for before refreshing a row's
        // time when non-empty content arrives later.
        values.put("content", "");
        update("subscription", values, "id=? AND user_id=?", new String[] { id, userId });
    }

    public List<Subscription> getAttentionSubscriptionList(String userId) {
        if (Validators.isEmpty(userId)) {
            return Collections.emptyList();
        } else {
            // Only rows with is_show_attention = 1 are returned.
            return query(FIND_ALL_ATTENTION_SUB_BY_USERID, new String[] { userId }, new MultiSubscription());
        }
    }

    /**
     * 保存系统订阅号：已存在则更新图标和显示状态，不存在则插入
     * @param subscriptions
     */
    public void dealWithSysSubs(List<Subscription> subscriptions) {
        if (!Validators.isEmpty(subscriptions)) {
            for (Subscription subscription : subscriptions) {
                if(subscription != null) {
                    Subscription ssFromDB = getSubscriptionById(subscription.getUserId(), subscription.getId());
                    if (ssFromDB != null) {
                        ContentValues values = new ContentValues();

                        // An empty incoming icon keeps the stored one, while both show flags are
                        // always overwritten. Name, content and update_time stay as stored for
                        // existing rows.
                        if (!Validators.isEmpty(subscription.getIconUrl())) {
                            values.put("icon_url", subscription.getIconUrl());
                        }

                        values.put("is_show_info", subscription.getIsShowInfo());
                        values.put("is_show_attention", subscription.getIsShowAttention());

                        update("subscription", values,
                                "id=? AND user_id=?",
                                new String[] {subscription.getId(), subscription.getUserId() });
                    } else {
                        // When no row matches, the full entity is inserted; null entries in the
                        // list were skipped above.
                        insert("subscription", null, subscription.toContentValues());
                    }
                }
            }
        }
    }

}
