/*
 * Holds the app's broadcast action names, its local storage directories and the emoji name table.
 * Every action is a shared prefix plus a suffix, and every directory is the root from rootPath
 * plus a subfolder ending in "/", so file names can be appended directly. The root is resolved
 * once when the class loads, so the first access needs AppApplication.getApplication() to return a
 * context.
 */
package com.selmelia.weike.android.common;

import android.content.Context;

import com.selmelia.weike.android.AppApplication;

import java.io.File;

/**
 * 常量：广播 action 与本地文件目录（目录都以 "/" 结尾）
 */
public class Constants {

    /**
     * Prepended to every action below, so senders and receivers that build actions from these
     * constants always agree on the full string.
     */
    private static final String ACTION_PREFIX = "com.selmelia.weike.android.action.";

    public static final String ACTION_NEW_WEIXIN_MESSAGE = ACTION_PREFIX + "NEW_WEIXIN_MESSAGE";// 新消息
    public static final String ACTION_NEW_WEIXIN_MESSAGE_CHAT = ACTION_PREFIX + "NEW_WEIXIN_MESSAGE_CHAT";// 聊天界面新消息
    public static final String ACTION_WEIXIN_LOGIN_IN_OTHER = ACTION_PREFIX + "WEIXIN_LOGIN_IN_OTHER";// 在其他地方登录
    public static final String ACTION_OTHER_WEIXIN_BUSINESS = ACTION_PREFIX + "OTHER_WEIXIN_BUSINESS";// 其他业务刷新
    public static final String ACTION_GROUP_PORTRAIT_ADD_UPLOAD = ACTION_PREFIX + "GROUP_PORTRAIT_ADD_UPLOAD";// 群加人
    public static final String ACTION_GROUP_PORTRAIT_DELETE_UPLOAD = ACTION_PREFIX + "GROUP_PORTRAIT_DELETE_UPLOAD";// 群删人
    public static final String ACTION_FRIEND_CHANGE = ACTION_PREFIX + "FRIEND_CHANGE";// 好友变化
    public static final String ACTION_FRIEND_NAME_MODIFY = ACTION_PREFIX + "FRIEND_NAME_MODIFY";// 备注名变化
    public static final String ACTION_REFRESH_CHAT_ADAPTER = ACTION_PREFIX + "REFRESH_CHAT_ADAPTER";// 刷新聊天列表
    public static final String ACTION_WEBVIEW_SCAN_QRCODE = ACTION_PREFIX + "WEBVIEW_SCAN_QRCODE";// 网页扫码结果
    public static final String NOTIFICATION_BROADCAST = ACTION_PREFIX + "NOTIFICATION";// 新消息提醒
    public static final String MSG_CLIENT_SERVICE_BROADCAST = ACTION_PREFIX + "MSG_CLIENT_SERVICE";// 发给消息服务的命令
    public static final String FINISH_CHATACTIVITY = ACTION_PREFIX + "FINISH_CHATACTIVITY";// 关闭聊天界面
    public static final String CHAT_GROUP_CHANGE_ADMIN = ACTION_PREFIX + "CHAT_GROUP_CHANGE_ADMIN";// 转让群主
    public static final String CHAT_GROUP_NAME_UPDATE = ACTION_PREFIX + "CHAT_GROUP_NAME_UPDATE";// 群名修改
    public static final String CHAT_SPACE_NOTICE_UPDATE = ACTION_PREFIX + "CHAT_SPACE_NOTICE_UPDATE";// 群空间提醒
    public static final String CIRCLE_ALLOW_TOPIC_UPDATE = ACTION_PREFIX + "CIRCLE_ALLOW_TOPIC_UPDATE";// 圈子发表权限
    public static final String CIRCLE_REALNAME_CHANGE = ACTION_PREFIX + "CIRCLE_REALNAME_CHANGE";// 圈子成员改名
    public static final String CIRCLE_ADDMEMBER_CHANGE = ACTION_PREFIX + "CIRCLE_ADDMEMBER_CHANGE";// 圈子加人
    public static final String DISBAND_CIRCLE_BROADCAST = ACTION_PREFIX + "DISBAND_CIRCLE";// 解散圈子
    public static final String MODIFY_SETTING_BROADCAST = ACTION_PREFIX + "MODIFY_SETTING";// 圈子设置修改
    public static final String WRITE_TOPIC_NUMBER_CHANGE = ACTION_PREFIX + "WRITE_TOPIC_NUMBER_CHANGE";// 可发表人数
    public static final String CLAZZ_VIDEO_UPDATE = ACTION_PREFIX + "CLAZZ_VIDEO_UPDATE";// 班级视频已发
    public static final String LEARNING_VIDEO_UPDATE = ACTION_PREFIX + "LEARNING_VIDEO_UPDATE";// 同学习视频已发
    public static final String LEARNING_CIRCLE_SHARE_CHANGE = ACTION_PREFIX + "LEARNING_CIRCLE_SHARE_CHANGE";// 同学习动态

    /** 应用自己的外部存储目录（没有时用内部 files 目录） */
    private static final String ROOT_PATH = rootPath();

    /**
     * These read ROOT_PATH, so its declaration must stay above them: static fields initialize in
     * textual order.
     */
    public static final String LOG_OUT_PATH = ROOT_PATH + "log/";// 日志
    public static final String IMAGE_PATH = ROOT_PATH + "image/";// 保存的图片（二维码）
    public static final String IMAGE_PATH_TEMP = ROOT_PATH + "image/temp/";// 压缩用的临时图片
    /**
     * Only path strings are built here; nothing in this class creates the directories.
     */
    public static final String IMAGE_PATH_CHAT = ROOT_PATH + "image/chat/";// 聊天图片，每张一个目录
    public static final String VOICE_PATH = ROOT_PATH + "voice/";// 聊天语音
    public static final String VOICE_PATH_CLASS = ROOT_PATH + "voice/class/";// 班级圈语音缓存

    /** 表情名，下标即表情 id */
    public static final String[] imageNames = { "微笑", "撇嘴", "色", "发呆", "得意", "流泪", "害羞", "闭嘴", "睡", "大哭",
            "尴尬", "发怒", "调皮", "呲牙", "惊讶", "难过" };

    /**
     * Runs once during class initialization, since ROOT_PATH is set from it.
     */
    private static String rootPath() {
        Context context = AppApplication.getApplication();
        // null asks for the app's top-level external files directory, which comes back null when
        // external storage is unavailable.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            // Falls back to the app's internal files directory.
            dir = context.getFilesDir();
        }
        // The trailing slash lets the constants above append subfolders directly, e.g. root +
        // "log/".
        return dir.getAbsolutePath() + "/";
    }
}
