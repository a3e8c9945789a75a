/*
 * Stores and reads per-user app recommendation rows in the study_work_recommend table. Entities go
 * in as ContentValues, and cursor rows come back as StudyBaoFast objects through the one shared
 * multiRowMapper, so a column missing from that mapper never reaches callers. Each finder filters
 * by owner user id and sorts by display_order, and findRecommendMap also groups the result by
 * category id. The class has no per-row update: a user's rows can only be added in bulk or deleted
 * all together.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.selmelia.andframe.bigapple.db.BasicDao2;
import com.selmelia.andframe.bigapple.db.callback.MultiRowMapper;
import com.selmelia.andframe.bigapple.db.callback.SingleRowMapper;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.entity.StudyBaoFast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudyBaoFastDao extends BasicDao2 {

    /**
     * Bound only by owner user id, so it clears every recommendation row of that user, whether or
     * not the row is flagged for the home page.
     */
    private static final String SQL_DELETE_STUDY_BAO_FAST_BY_USER_ID = "DELETE FROM study_work_recommend WHERE owner_user_id = ?";

    public void batchAddStudyBaoRecommend(List<StudyBaoFast> studyBaoRecommends) {
        // When Validators.isEmpty reports the list empty, nothing is sent to the database; no
        // duplicate check is made against rows already stored.
        if (!Validators.isEmpty(studyBaoRecommends)) {
            List<ContentValues> valuesList = new ArrayList<ContentValues>();
            for (StudyBaoFast studyBaoRecommend : studyBaoRecommends) {
                valuesList.add(studyBaoRecommend.toContentValues());
            }

            // All converted rows go to insertBatch in a single call rather than one insert per
            // entity.
            insertBatch("study_work_recommend", null, valuesList);
        }
    }

    public void removeStudyBaoRecommendByUserId(String ownerUserId) {
        // Unlike the finders, there is no empty-id guard, so the id is bound as given.
        update(SQL_DELETE_STUDY_BAO_FAST_BY_USER_ID, new Object[] { ownerUserId });
    }

    public List<StudyBaoFast> findIndexRecommendList(String ownerId) {

        // Only rows with home_page = 1 are returned, and the owner id is not checked for emptiness
        // before querying.
        String sql = "SELECT * FROM study_work_recommend WHERE owner_user_id = ? AND home_page = 1 ORDER BY display_order";
        return query(sql, new String[] { ownerId }, this.multiRowMapper);

    }

    public List<StudyBaoFast> findRecommendListByUserId(String ownerId, String keyWords) {

        if (Validators.isEmpty(ownerId)) {
            // An empty owner id skips the database and returns an immutable empty list, so callers
            // must not add to it.
            return Collections.emptyList();
        } else {
            String sql = "SELECT * FROM study_work_recommend WHERE owner_user_id = ? AND app_name LIKE ? ORDER BY display_order";

            // The keyword is wrapped in % signs, e.g. "math" becomes "%math%"; an empty or null
            // keyword gives "%%", which matches every non-null app_name. A % or _ inside keyWords
            // also acts as a LIKE wildcard.
            return query(sql, new String[] { ownerId, "%" + (Validators.isEmpty(keyWords) ? "" : keyWords) + "%" },
                    this.multiRowMapper);
        }
    }

    public StudyBaoFast findApp(String ownerId, String appId) {
        // Both ids are required; if either is empty the method returns null without querying.
        if (Validators.isEmpty(ownerId) || Validators.isEmpty(appId)) {
            return null;
        } else {
            //根据用户和appId查询app
            String sql = "SELECT * FROM study_work_recommend WHERE owner_user_id = ? AND app_id = ?";
            return query(sql, new String[] { ownerId, appId }, this.singleRowMapper);
        }
    }

    /**
     * @return Map<Integer, List<StudyBaoFast>>
     *        key：app应用类别id
     *        value：该类下所有模块列表
     */
    public Map<Integer, List<StudyBaoFast>> findRecommendMap(String ownerId, String keyWords) {
        if (Validators.isEmpty(ownerId)) {
            return Collections.emptyMap();
        } else {
            // The subquery keeps only rows whose category_id exists in app_category, so rows with
            // an unknown category never appear in the map.
            String sql = "SELECT * FROM study_work_recommend WHERE category_id IN (SELECT id FROM app_category) AND owner_user_id = ? AND app_name LIKE ? ORDER BY display_order";

            List<StudyBaoFast> studyBaoRecommendList = query(sql,
                    new String[] { ownerId, "%" + (Validators.isEmpty(keyWords) ? "" : keyWords) + "%" },
                    this.multiRowMapper);

            if (Validators.isEmpty(studyBaoRecommendList)) {
                return Collections.emptyMap();
            } else {
                // Each category's list is filled in query order, so it stays sorted by
                // display_order; the HashMap itself keeps no key order. Example: rows (cat 2,
                // order 1), (cat 5, order 2), (cat 2, order 3) give {2: [first, third], 5:
                // [second]}.
                Map<Integer, List<StudyBaoFast>> returnMap = new HashMap<Integer, List<StudyBaoFast>>();
                for (StudyBaoFast studyBaoRecommend : studyBaoRecommendList) {
                    int categoryId = studyBaoRecommend.getCategoryId();
                    if (returnMap.containsKey(categoryId)) {
                        List<StudyBaoFast> value = returnMap.get(categoryId);
                        value.add(studyBaoRecommend);
                        returnMap.put(categoryId, value);
                    } else {
                        List<StudyBaoFast> list = new ArrayList<StudyBaoFast>();
                        list.add(studyBaoRecommend);
                        returnMap.put(categoryId, list);
                    }
                }

                return returnMap;
            }
        }
    }

    /**
     * Columns are looked up by name with getColumnIndex, so their order in SELECT * does not
     * matter, and rowNum is ignored. bar_hidden and custom_back become true only when the stored
     * value is exactly 1.
     */
    private MultiRowMapper<StudyBaoFast> multiRowMapper = new MultiRowMapper<StudyBaoFast>() {
        @Override
        public StudyBaoFast mapRow(Cursor rs, int rowNum) throws SQLException {
            StudyBaoFast studyBaoRecommend = new StudyBaoFast();

            studyBaoRecommend.setAppId(rs.getString(rs.getColumnIndex("app_id")));
            studyBaoRecommend.setOwnerUserId(rs.getString(rs.getColumnIndex("owner_user_id")));
            studyBaoRecommend.setAppName(rs.getString(rs.getColumnIndex("app_name")));
            studyBaoRecommend.setAppLogo(rs.getString(rs.getColumnIndex("app_logo")));
            studyBaoRecommend.setAppUrl(rs.getString(rs.getColumnIndex("app_url")));
            studyBaoRecommend.setDownloadUrl(rs.getString(rs.getColumnIndex("download_url")));
            studyBaoRecommend.setAppPackage(rs.getString(rs.getColumnIndex("app_package")));
            studyBaoRecommend.setRemark(rs.getString(rs.getColumnIndex("remark")));
            studyBaoRecommend.setInitType(rs.getInt(rs.getColumnIndex("init_type")));
            studyBaoRecommend.setIsOAuth(rs.getInt(rs.getColumnIndex("is_oauth")));
            studyBaoRecommend.setAppFixedValue(rs.getString(rs.getColumnIndex("app_fixed_value")));
            studyBaoRecommend.setLoginParam(rs.getString(rs.getColumnIndex("login_param")));
            studyBaoRecommend.setCode(rs.getString(rs.getColumnIndex("app_code")));
            studyBaoRecommend.setFeeType(rs.getInt(rs.getColumnIndex("fee_type")));
            studyBaoRecommend.setCategoryId(rs.getInt(rs.getColumnIndex("category_id")));
            studyBaoRecommend.setInfoUrl(rs.getString(rs.getColumnIndex("info_url")));
            studyBaoRecommend.setExperiencePermit(rs.getInt(rs.getColumnIndex("experience_permit")));

            studyBaoRecommend.setDisplayOrder(rs.getInt(rs.getColumnIndex("display_order")));

            studyBaoRecommend.setBarColor(rs.getString(rs.getColumnIndex("bar_color")));
            studyBaoRecommend.setBarHidden(rs.getInt(rs.getColumnIndex("bar_hidden")) == 1);
            studyBaoRecommend.setCustomBack(rs.getInt(rs.getColumnIndex("custom_back")) == 1);
            studyBaoRecommend.setUnSupportSystemVersion(rs.getString(rs
                    .getColumnIndex("unsupport_system_version")));
            studyBaoRecommend.setHomePage(rs.getInt(rs.getColumnIndex("home_page")));

            return studyBaoRecommend;
        }
    };

    private SingleRowMapper<StudyBaoFast> singleRowMapper = new SingleRowMapper<StudyBaoFast>() {

        @Override
        public StudyBaoFast mapRow(Cursor cursor) throws SQLException {
            // Delegates to the multi-row mapper; the row number 0 has no effect because that
            // mapper ignores it.
            return multiRowMapper.mapRow(cursor, 0);
        }
    };

}
