/*
 * Turns server JSON, given as text or as fastjson objects, into app entities, mapping keys to
 * entity properties with fastjson. For some lists it also stamps the owning user id, adds display
 * names, or replaces what is stored locally through the DAOs. Inputs without the list key give
 * empty lists. The getters built on getNotNullString give "" for missing values.
 */
package com.selmelia.weike.android.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.db.CircleMemberDao;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.db.StudyBaoFastDao;
import com.selmelia.weike.android.entity.CircleMember;
import com.selmelia.weike.android.entity.IndexFast;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.MyCircle;
import com.selmelia.weike.android.entity.PublicInfo;
import com.selmelia.weike.android.entity.StudyBaoFast;
import com.selmelia.weike.android.entity.banner.BannerPic;
import com.selmelia.weike.android.entity.notice.Notice;
import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 从 JSON 文本取实体
 */
public class JsonEntityUtils {

    /**
     * 首页常用模块列表（JSON 数组，每项的键同 IndexFast 的属性）；空文本得到空列表
     */
    public static List<IndexFast> getIndexModuleList(String json) {
        if (Validators.isEmpty(json)) {
            return new ArrayList<IndexFast>();
        }
        return JSON.parseArray(json, IndexFast.class);
    }

    /**
     * 首页轮播图（存下的 data 文本：pictures，每项 imgUrl clickUrl sequence）；空文本或没有时为空列表
     */
    public static List<BannerPic> getIndexBanner(String json) {
        // The whole text is parsed as an object first. A missing pictures key leaves array null,
        // and the next line turns that into an empty list.
        JSONArray array = Validators.isEmpty(json) ? null : JSON.parseObject(json).getJSONArray("pictures");
        return array == null ? new ArrayList<BannerPic>() : new ArrayList<BannerPic>(array.toJavaList(BannerPic.class));
    }

    /**
     * 我的应用（data 的 appList，键同 StudyBaoFast 的属性）替换该用户本地存的应用（首页推荐其中 homePage 为 1 的）
     */
    public static List<StudyBaoFast> getStudyBaoRecommendList(JSONObject json, String userId, boolean isNew, NoticeDB noticeDB) {
        // json must not be null here. A missing appList still clears this user's stored apps and
        // saves none.
        JSONArray array = json.getJSONArray("appList");
        List<StudyBaoFast> apps = array == null ? new ArrayList<StudyBaoFast>() : new ArrayList<StudyBaoFast>(array.toJavaList(StudyBaoFast.class));
        for (StudyBaoFast app : apps) {
            // The owner id is set before saving, so the stored rows fall under userId and the
            // removal by user id on the next call finds them.
            app.setOwnerUserId(userId);
        }
        StudyBaoFastDao dao = DBManager.getStudyBaoFastDao();
        // Removing before the batch add makes the call a full replacement, so apps the server no
        // longer lists disappear locally.
        dao.removeStudyBaoRecommendByUserId(userId);
        dao.batchAddStudyBaoRecommend(apps);
        return apps;
    }

    /**
     * 键的文字值；json 为 null、没有这个键或值为 null 时得到 ""
     */
    public static String getNotNullString(JSONObject json, String key) {
        // One test covers a null json, a missing key and a JSON null value. Other value types come
        // back as text, so 1 gives "1".
        String value = json == null ? null : json.getString(key);
        return value == null ? "" : value;
    }

    /**
     * 单聊消息提醒开关（data 的 noticeEnable："1" 开，"0" 关）
     */
    public static String getUserEnable(JSONObject json) {
        return getNotNullString(json, "noticeEnable");
    }

    /**
     * 群聊消息提醒开关（data 的 noticeEnable："1" 开，"0" 关）
     */
    public static String getGroupEnable(JSONObject json) {
        return getNotNullString(json, "noticeEnable");
    }

    /**
     * 最新公告（键同 Notice 的属性）
     */
    public static Notice getLatestNotice(JSONObject json, String userId) {
        // A null json gives null, not an empty Notice.
        return json == null ? null : json.toJavaObject(Notice.class);
    }

    /**
     * 我的圈子列表（data 的 circleList，键同 MyCircle 的属性），各圈子记在 userId 名下；没有时为空列表
     */
    public static List<MyCircle> getCircleList(JSONObject json, String userId, int eventType) {
        JSONArray array = json.getJSONArray("circleList");
        List<MyCircle> circles = array == null ? new ArrayList<MyCircle>() : array.toJavaList(MyCircle.class);
        for (MyCircle circle : circles) {
            // Each circle gets userId as its owner id.
            circle.setOwner_id(userId);
        }
        return circles;
    }

    /**
     * 公众号资料（键同 Subscription 的属性），属于当前用户
     */
    public static Subscription getSubscription(JSONObject json, LoginedUser loginedUser) {
        // json must not be null. The user id is then overwritten with the logged-in user's id,
        // whatever the JSON held under a matching key.
        Subscription subscription = json.toJavaObject(Subscription.class);
        subscription.setUserId(loginedUser.getUserId());
        return subscription;
    }

    /**
     * 已绑定的公众号列表（data 的 publicList，每项 id name icon）；没有时为空列表
     */
    public static List<PublicInfo> getBindSubList(JSONObject json) {
        JSONArray array = json.getJSONArray("publicList");
        return array == null ? new ArrayList<PublicInfo>() : new ArrayList<PublicInfo>(array.toJavaList(PublicInfo.class));
    }

    /**
     * 圈子成员列表（data 的 memberList，每项 circleId userId realName avatarUrl updatestamp canWriteTopic），
     * 加上显示名后替换该圈子本地的成员；没有时为空列表，本地不变
     */
    public static List<CircleMember> getCircleMemberList(JSONObject json, String circleId, CircleMemberDao dao, String loginUserId) {
        JSONArray array = json.getJSONArray("memberList");
        List<CircleMember> members = array == null ? new ArrayList<CircleMember>() : new ArrayList<CircleMember>(array.toJavaList(CircleMember.class));
        for (CircleMember member : members) {
            // The display name is worked out for each member by RemarkNameUtil from the logged-in
            // user, the member's id and the real name. It is set before saving, so the stored rows
            // carry it too.
            member.setShowName(RemarkNameUtil.getShowName(loginUserId, member.getUserId(), member.getRealName()));
        }
        // Saving goes through the DAO passed in, keyed by circleId, after the names are set.
        dao.addBatchMember(members, circleId);
        return members;
    }

    /**
     * 是否接收圈子新话题提醒（data 的 noticeEnable）："1" 或 "0"，没有时为 ""
     */
    public static String getNoticeEnable(JSONObject json) {
        return getNotNullString(json, "noticeEnable");
    }
}
