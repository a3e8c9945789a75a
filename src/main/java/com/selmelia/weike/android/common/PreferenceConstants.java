/*
 * Defines string keys as constants and builds per-entity keys by joining a fixed prefix with ids,
 * identities or an OS type; the only non-string constant is the int DEFAULT_MSG_SPEED. Fixed keys
 * are used as they stand, while the static builders return a fresh key for each combination of
 * arguments. Most builders join their parts with no separator, so different argument sets can give
 * the same key: ("1", 2, "345") and ("12", 3, "45") both give "is.first.load.class.circle12345". A
 * null String argument becomes the text "null" in the key, by Java string concatenation.
 */
package com.selmelia.weike.android.common;

// 偏好设置常量类
public class PreferenceConstants {
	public static final String LAST_LOGIN_USER_ID = "weike.last.login.user.id";// 最后登录用户ID
	public static final String LAST_LOGIN_USER_INFO = "weike.last.login.user.info";// 最后登录用户详细信息
	public static final String SP_DEVICES_ID = "sp.device.id";// 保存的设备ID
	public static final String SECONDARY_VERSION_CODE = "weike.secondaryVersionCode";// 副版本号
	public static final String LAST_NOTICE_INFO = "weike.last.notice.info";// 最后的通知信息
	public static final String USERDTO_LIST_INFO = "weike.userDto.list.info";// 用户信息列表
	/**
	 * Prefix rather than a complete key; it ends in a colon so that the appended SSID is set apart
	 * from the prefix text.
	 */
	public static final String SSID_AREAKEY = "ssid.area:";// WIFI的ssid对应地区的key前缀
	public static final String SSID_TIMESTAMP = "ssid_timestamp";// 最后一次获取ssid的时间
	public static final String SELECTED_REGION = "weike.selectedRegion";// 已选择地区ID
	public static final String SELECTED_IDENTITY = "weike.selectedIdentity";// 已选择身份
	public static final String BADGE_COUNT = "badge_count";// 角标未读消息个数
	/**
	 * Prefix rather than a complete key: getBadgeCount appends the OS type straight after the
	 * trailing underscore.
	 */
	public static final String MIUI_BADGE_COUNT = "miui_badge_count_";// 小米角标
	public static final String YUNPUSH_ID = "yunpush_id";// 云推送ID
	public static final String ADVERTISE_URL = "advertise_url";// 基础设施广告地址
	public static final String GETUIPUSH_ID = "getuipush_id";// 个推推送clientId
	public static final String XSYY_USER_ID = "xsyyUserId";// 学生云注册id
	public static final String XSYY_OWNER_TYPE = "xsyyOwnerTyp";// 学生云用户身分
	public static final String ATTENDANCE_UNREADNUM = "attendance_unreadnum";// 考勤未读数
	public static final String AD_NEED_UPDATE = "ad_need_update";// 基础设施广告需要更新
	public static final String HUAWEI_TOKEN = "huawei_token";// 华为token
	public static final String UNKNOW_SHARE_TYPE_URL = "unknow.share.type.url";// 其他APP过来的URL
	public static final String UNKNOW_SHARE_TYPE_TIP = "unknow.share.type.tip";// 其他APP过来URL要提示的标题
	public static final String USER_NUM_ADDED = "user.num.added";// 已添加的用户个数
	public static final String UNIQUE_KEY = "unique_key";// 唯一key
	public static final String LOG_UPLOAD_TIME = "log.upload.time";// 日志上传时间
	public static final String LAST_SIGN_DATE = "last_sign_date";// 上次点击签到的日期
	/**
	 * A plain value, not a key, so it is never passed where a key string is expected.
	 */
	public static final int DEFAULT_MSG_SPEED = 1; // 默认消息播放速度
	public static final String NEW_MSG_SPEED = "new_msg_speed"; // 消息播放速度
	public static final String SCHOOL_COUNT = "school_count"; // 学校数
	public static final String GET_SCHOOL_COUNT_TIME = "get_school_count_time"; // 上次获取学校数时间
	public static final String INDEX_BANNER = "index_banner"; // 首页banner
	public static final String CACHE_CLEAN = "cache_clean";// 缓存清理状态
	public static final String FIRST_LOGIN_CLASS_CIRCLE = "first.login.class.circle"; // 是否首次进入班级圈
	public static final String FORWORD_URI = "forword_uri";// 转发uri
	public static final String INDEX_FAST_MODULE = "index_fast_module";// 常用模块
	public static final String TAKE_PIC_TEMP_URL = "take.pic.temp.url";// 拍照时临时图片的地址
	public static final String CIRCLE_MEMBER_LIMITED = "circle.member.limited";// 班级圈成员限制

	// 班级圈是否首次加载
	public static final String getIsFirstInClassCircle(String classId, int identity, String userId) {
		return "is.first.load.class.circle" + classId + identity + userId;
	}

	// 最后进入班级圈的时间
	public static final String getLastInClassCircleTime(String classId, int identity, String userId) {
		return "last.login.class.circle.date" + classId + identity + userId;
	}

	// 最后进入学校列表的时间
	public static final String getLastInSchoolListTime(String schoolId, int identity, String userId) {
		return "last.login.school.list.date" + schoolId + identity + userId;
	}

	// 学校列表是否首次加载
	public static final String getIsFirstInSchoolList(String schoolId, int identity, String userId) {
		return "is.first.load.school.list" + schoolId + identity + userId;
	}

	// 班级圈
	public static final String getLastInCircleTime(String classId, String userId) {
		return "last.login.circle.date" + classId + userId;
	}

	/**
	 * Unlike most builders, this one separates its parts with ":" and ".", and puts identity
	 * before classId: (3, "c1") gives "load.classmember.time:3.c1". It shares the stem
	 * "load.classmember.time" with getLastLoadClassMemberTime, and only the colon sets the two
	 * apart.
	 */
	public static final String getAddressClassTimestamp(String classId, int identity) {
		return "load.classmember.time:" + identity + "." + classId;
	}

	/**
	 * Joins schoolId and userId straight after the same stem that getAddressClassTimestamp uses,
	 * with no colon.
	 */
	public static final String getLastLoadClassMemberTime(String schoolId, String userId) {
		return "load.classmember.time" + schoolId + userId;
	}

	/**
	 * Three ids joined with no separator; an empty deptId simply disappears from the key.
	 */
	public static final String getLastLoadSchoolMemberTime(String schoolId, String deptId, String userId) {
		return "load.schoolmember.time" + schoolId + deptId + userId;
	}

	public static final String getLastSchoolListType(String schoolId, String userId) {
		return "load.schoollist.type" + schoolId + userId;
	}

	public static final String getIsFirstToCircleMemberList(String userId) {
		return "load.isfirstto.circlememberlist" + userId;
	}

	public static final String getIsFirstToSpaceChatGroup(String userId) {
		return "load.isfirstto.getisfirsttospacechatgroup" + userId;
	}

	public static final String getClassLocalDataLoaded(String classId) {
		return "data.class." + classId;
	}

	public static final String getSchoolLocalDataLoaded(String schoolId) {
		return "data.school." + schoolId;
	}

	/**
	 * The isDelta flag chooses between the two badge keys. For ("x", true) it returns
	 * "miui_badge_count_x", and for (null, true) it returns the bare prefix. When isDelta is
	 * false, osType is ignored and BADGE_COUNT is returned.
	 */
	public static final String getBadgeCount(String osType, boolean isDelta) {
		if (isDelta) {
			if (osType == null) {
				return MIUI_BADGE_COUNT;
			} else {
				return MIUI_BADGE_COUNT + osType;
			}
		}

		return BADGE_COUNT;
	}

	/**
	 * Unlike the other builders, this one has a dot before groupId, e.g. "g7" gives
	 * "chat.forbidden.timestamp.g7".
	 */
	public static String getChatForbiddenTimestamp(String groupId) {
		return "chat.forbidden.timestamp." + groupId;
	}
}
