/*
 * Holds one instance of each DAO in static final fields and hands the same instance to every
 * caller through the static getters. The instances are built eagerly, in declaration order, when
 * DBManager is first initialized, each with its no-argument constructor. The JVM's class
 * initialization makes every field fully visible to all threads before any getter returns. As a
 * result, any instance-level locking inside a DAO applies across the whole process.
 */
package com.selmelia.weike.android.db;

import com.selmelia.weike.android.db.chat.MsgDetailDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgDetailSubDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupAddedDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupAtDao;
import com.selmelia.weike.android.db.chat.MsgGroupDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupMemberDaoAdapter;
import com.selmelia.weike.android.db.sysandappnotice.NoticeCategoryDaoAdapter;

/**
 * 各 DAO 的共享实例
 */
public class DBManager {

    /**
     * One shared instance per DAO type for the whole process. A DAO created elsewhere with new
     * would be a separate object and would not share this one's instance lock.
     */
    private static final CircleMemberDao circleMemberDao = new CircleMemberDao();
    private static final ClazzDaoAdapter clazzDaoAdapter = new ClazzDaoAdapter();
    private static final StudyBaoFastDao studyBaoFastDao = new StudyBaoFastDao();
    private static final SubscriptionDaoAdapter subscriptionDaoAdapter = new SubscriptionDaoAdapter();
    private static final MsgGroupDaoAdapter msgGroupDaoAdapter = new MsgGroupDaoAdapter();
    private static final MsgGroupMemberDaoAdapter msgGroupMemberDaoAdapter = new MsgGroupMemberDaoAdapter();
    private static final NoticeCategoryDaoAdapter noticeCategoryDaoAdapter = new NoticeCategoryDaoAdapter();
    /**
     * HomePageMsgListDaoAdapter.addHomePageMsgList is synchronized on its instance. Because every
     * caller gets this same object, that check-then-insert runs one call at a time for all callers
     * that go through DBManager.
     */
    private static final HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = new HomePageMsgListDaoAdapter();
    private static final MsgDetailDaoAdapter msgDetailDaoAdapter = new MsgDetailDaoAdapter();
    private static final MsgDetailSubDaoAdapter msgDetailSubDaoAdapter = new MsgDetailSubDaoAdapter();
    private static final MsgGroupAtDao msgGroupAtDao = new MsgGroupAtDao();
    private static final MsgGroupAddedDaoAdapter msgGroupAddedDaoAdapter = new MsgGroupAddedDaoAdapter();
    private static final SubMsgDetailDaoAdapter subMsgDetailDaoAdapter = new SubMsgDetailDaoAdapter();
    private static final EtohUserDaoAdapter etohUserDaoAdapter = new EtohUserDaoAdapter();
    private static final AttendanceHistoryAdapter attendanceHistoryAdapter = new AttendanceHistoryAdapter();
    private static final FriendDaoAdapter friendDaoAdapter = new FriendDaoAdapter();
    private static final FriendRequestDaoAdapter friendRequestDaoAdapter = new FriendRequestDaoAdapter();
    private static final NewFriendDao newFriendDao = new NewFriendDao();
    private static final CircleListDao circleListDao = new CircleListDao();
    private static final CircleInfoDao circleInfoDao = new CircleInfoDao();
    /**
     * CircleShareDao keeps no per-instance state, so sharing one instance among threads changes
     * nothing about its results.
     */
    private static final CircleShareDao circleShareDao = new CircleShareDao();
    private static final CircleMessageDao circleMessageDao = new CircleMessageDao();
    private static final LearningCircleDao learningCircleDao = new LearningCircleDao();

    /**
     * Each getter returns its field directly. Repeated calls return the identical object and never
     * create a new one.
     */
    public static CircleMemberDao getCircleMemberDao() {
        return circleMemberDao;
    }

    public static ClazzDaoAdapter getClazzDaoAdapter() {
        return clazzDaoAdapter;
    }

    public static StudyBaoFastDao getStudyBaoFastDao() {
        return studyBaoFastDao;
    }

    public static SubscriptionDaoAdapter getSubscriptionDaoAdapter() {
        return subscriptionDaoAdapter;
    }

    public static MsgGroupDaoAdapter getMsgGroupDaoAdapter() {
        return msgGroupDaoAdapter;
    }

    public static MsgGroupMemberDaoAdapter getMsgGroupMemberDaoAdapter() {
        return msgGroupMemberDaoAdapter;
    }

    public static NoticeCategoryDaoAdapter getNoticeCategoryDaoAdapter() {
        return noticeCategoryDaoAdapter;
    }

    public static HomePageMsgListDaoAdapter getHomePageMsgListDaoAdapter() {
        return homePageMsgListDaoAdapter;
    }

    public static MsgDetailDaoAdapter getMsgDetailDaoAdapter() {
        return msgDetailDaoAdapter;
    }

    public static MsgDetailSubDaoAdapter getMsgDetailSubDaoAdapter() {
        return msgDetailSubDaoAdapter;
    }

    public static MsgGroupAtDao getMsgGroupAtDao() {
        return msgGroupAtDao;
    }

    public static MsgGroupAddedDaoAdapter getMsgGroupAddedDaoAdapter() {
        return msgGroupAddedDaoAdapter;
    }

    public static SubMsgDetailDaoAdapter getSubMsgDetailDaoAdapter() {
        return subMsgDetailDaoAdapter;
    }

    public static EtohUserDaoAdapter getEtohUserDaoAdapter() {
        return etohUserDaoAdapter;
    }

    public static AttendanceHistoryAdapter getAttendanceHistoryAdapter() {
        return attendanceHistoryAdapter;
    }

    public static FriendDaoAdapter getFriendDaoAdapter() {
        return friendDaoAdapter;
    }

    public static FriendRequestDaoAdapter getFriendRequestDaoAdapter() {
        return friendRequestDaoAdapter;
    }

    public static NewFriendDao getNewFriendDao() {
        return newFriendDao;
    }

    public static CircleListDao getCircleListDao() {
        return circleListDao;
    }

    public static CircleInfoDao getCircleInfoDao() {
        return circleInfoDao;
    }

    public static CircleShareDao getCircleShareDao() {
        return circleShareDao;
    }

    public static CircleMessageDao getCircleMessageDao() {
        return circleMessageDao;
    }

    public static LearningCircleDao getLearningCircleDao() {
        return learningCircleDao;
    }
}
