/*
 * String keys that name cached entries, plus a helper that builds a per-class key by prefixing a
 * class id.
 */
package com.selmelia.weike.android.common;

/**
 * 描述 ： initId（缓存ID）的常量存储<br>
 */
public class CacheIdConstants
{
    public static final String LATESTMSG = "latestmsg"; // 通知私信的最近一条消息预览
    public static final String WHITE_LIST = "cache.white.list";
    public static final String CHILDREN = "children";
    public static final String PROFILE_ACCOUNT_PREKEY = "profile.account";
    public static final String SCORE_MAP = "score.map";
    public static final String REPORT_LASTEST_CHILD_ID = "report.lastest.child.id";
    public static final String RANK_DATA = "rank.data";
    public static final String CACHE_IN_HOMEPAGE = "cache.in.homepage";
    /**
     * UNREAD_NUM and NOREAD_NUM hold different values, so an entry stored under one key is not
     * found under the other.
     */
    public static final String UNREAD_NUM = "unread_num";
    public static final String NOREAD_NUM = "noread_num";
    public static final String ADDRESSBOOK_SCHOOL = "addressbook.school";
    public static final String TOPIC_NOTICE = "topic_notice";// 我的企业或者学校未读通知
    public static final String SUBSCRIPTION_LIST = "subscription_list";
    public static final String SUBSCRIPTION_LIST_RE = "subscription_list_re";
    public static final String GROUP_USER_REMARK = "group_user_remark";
    public static final String MOBILE_PRIVACY = "mobile_privacy";
    public static final String LEARNING_USER_CENTER_REFRESH = "learning_user_center_refresh";
    /**
     * The two class-circle keys differ in more than their suffix: the status key begins with
     * "nostatus", not "noread".
     */
    public static final String NOREAD_NOTICE_BANJIQUAN = "noread_notice_banjiquan"; //通知
    public static final String NOREAD_STATUS_BANJIQUAN = "nostatus_banjiquan";  //状态

    /**
     * Appends the class id directly to "login_time" with no separator, so "42" gives
     * "login_time42"; a null id yields "login_timenull" through string concatenation.
     */
    public static String getTimeContactClassKry(String clazzId)
    {
        return "login_time" + clazzId;
    }
}
