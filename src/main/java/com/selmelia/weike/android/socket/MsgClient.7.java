package com.selmelia.weike.android.socket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.activity.NoticeCategoryActivity;
import com.selmelia.weike.android.activity.ScoreManageActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassCircleActivity;
import com.selmelia.weike.android.activity.mycircle.MyCircleActivity;
import com.selmelia.weike.android.activity.unitnotice.UnitNoticeActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.MyCircle;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.chat.MsgGroupAdded;
import com.selmelia.weike.android.entity.notice.Notice;
import com.selmelia.weike.android.entity.sysandappnotice.NoticeCategory;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.ToClientNoticeMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.FromClientMsgReaded;
import net.quatenex.weixinserver.message.resp.ToClientNoticeRespMessage;

public class MsgClient {
    private static final String TAG = MsgClient.class.getSimpleName();

    /**
     * Both fields are volatile because handler callbacks read them from threads other than the one
     * that sets them.
     */
    private volatile Context context;
    private volatile LoginedUser loginedUser;

    private NoticeDB noticeDB;

    /**
     * Handles messages from the wpcf socket for the logged-in user, and writes local state and
     * notifications through the outer context.
     */
    private class WeixinClientHandler implements WpcfClientHandler {

        /**
         * 修改添加到通讯录群聊的状态和值
         *
         * @param msgGroup
         * @param isAdd
         */
        private void saveNewVerToContactChatGroups(MsgGroup msgGroup, boolean isAdd) {
            // The local added-group record changes only after the server reports success. On
            // failure the callback does nothing, so local and server state stay as they were.
            BaseHttpTask httpTask = new BaseHttpTask(context, false);
            httpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

                @Override
                public void successCallback(Results result) {
                    if (isAdd) {
                        MsgGroupAdded groupAdded = new MsgGroupAdded(loginedUser.getUserId(), msgGroup.getId(), msgGroup.getName(), msgGroup
                        .getAvatarUrl(), System
                                .currentTimeMillis());
                        // addOrModify keeps one row per user and group, stamped with the time of
                        // the successful reply.
                        DBManager.getMsgGroupAddedDaoAdapter().addOrModify(groupAdded);
                    } else {
                        DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(loginedUser.getUserId(), msgGroup.getId());
                    }
                }
            });
            httpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

                @Override
                public void failCallback(Results result) {
                }
            });
            Params ticket = new Params(loginedUser.getTicket());
            String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/chat/group/updateIsAddValue.htm";
            Params urlParams = new Params(url);
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", loginedUser.getUserId());
            map.put("groupId", msgGroup.getId());
            // The flag goes to the server as "1" or "0", and the same boolean decides whether the
            // local row is added or deleted.
            map.put("isAdd", isAdd ? "1" : "0");
            Params mapParams = new Params(map);
            httpTask.execute(ticket, urlParams, mapParams);
        }

        private void sendFromClientMsgReaded(int isRead, List<String> msgIds, String userId) {
            // Nothing is sent when isRead is 0; only a non-zero state is uploaded as one merged
            // message for all msgIds.
            if (isRead != 0) {
                // 合并发送
                JSONObject object = new JSONObject();
                object.put("isRead", isRead);
                object.put("msgIds", msgIds);
                object.put("userId", userId);
                String result = object.toJSONString();
                if (isRead == 0) {
                    LogUtils.debug("ChatActivity", "MsgClient上传未读状态" + msgIds.size());
                } else {
                    LogUtils.debug("ChatActivity", "MsgClient上传已读状态" + msgIds.size());
                }
                FromClientMsgReaded fromClientMsgReaded = new FromClientMsgReaded(result);
                // Each upload gets a new message id, so repeated calls are separate messages.
                sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), fromClientMsgReaded);
            }
        }

        /**
         * 处理服务器下发的提醒消息
         */
        private void dealToClientNoticeMessage(AbstractMessage message, String messageId) {
            // 通知服务器收到消息
            sendMessage(null, messageId, new ToClientNoticeRespMessage());

            ToClientNoticeMessage noticeMessage = (ToClientNoticeMessage) message;

            String promptStr = noticeMessage.getPromptMessage();
            String targetId = noticeMessage.getTargetId();
            LogUtils.debug(TAG, "targetId:" + targetId);
            String extJson = noticeMessage.getExt();// 不同提醒类型的扩展信息
            Intent intentN = new Intent(); // 手机通知要跳转到的Activity
            Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);

            intent.putExtra("new_msg", noticeMessage.getNoticeType());

            LogUtils.debug(TAG, "NEW_MSG." + noticeMessage.getNoticeType());
            // 根据不同类型处理
            boolean needNotify = true;
            LogUtils.debug(TAG, "MsgClient--jxhdEnable:" + loginedUser.isJxhdEnable());
            // Each notice type picks the activity the system notification opens. Types not listed
            // here only trigger the broadcast.
            switch (noticeMessage.getNoticeType()) {
                case 1:
                    // 班级圈消息

                    if (!loginedUser.isJxhdEnable()) {
                        needNotify = false;
                        break;
                    }

                    Clazz clazz = DBManager.getClazzDaoAdapter().getClazzInfo(loginedUser.getUserId(), targetId);
                    // A class that is not stored locally still notifies, with an empty title.
                    String clazzName = clazz == null ? "" : clazz.getName();

                    if (Validators.isEmpty(targetId)) {
                        // 直接到首页
                        intentN.setClass(context, MainActivity.class);
                    } else {
                        intentN.setClass(context, ClassCircleActivity.class);
                    }
                    intentN.putExtra("groupId", targetId);
                    intentN.putExtra("groupName", clazzName);
                    if (!Validators.isEmpty(promptStr)) {
                        notifyToWindow(promptStr, clazzName, "clazzMessage", true, intentN);
                    }
                    break;

                case 2:

                    // 成绩单

                    if (!loginedUser.isJxhdEnable()) {
                        needNotify = false;
                        break;
                    }

                    intentN.setClass(context, ScoreManageActivity.class);
                    if (!Validators.isEmpty(targetId)) {
                        intentN.putExtra("toId", targetId);
                    }
                    if (!Validators.isEmpty(promptStr)) {
                        notifyToWindow(promptStr, "成绩单", "scoreManager", true, intentN);
                    }
                    break;
                case 3:
                    // Type 3 returns without broadcasting or notifying; only the receipt above has
                    // been sent.
                    return;

                case 4:
                    // 考勤提醒

                    if (!Validators.isEmpty(promptStr)) {
                        intentN.setClass(context, MainActivity.class);
                        notifyToWindow(promptStr, "平安考勤", "attendance", true, intentN);
                    }
                    break;
                case 7:

                    // 校内通知

                    if (!loginedUser.isJxhdEnable()) {
                        needNotify = false;
                        break;
                    }
                    intentN.setClass(context, UnitNoticeActivity.class);
                    if (!Validators.isEmpty(promptStr)) {
                        intentN.putExtra("param.current.tab", 0);
                        intentN.putExtra("param.toId", loginedUser.getUserId());
                        notifyToWindow(promptStr, "学校通知", "schoolNotice", true, intentN);
                    }
                    break;

                case 8:// 在线作业

                    intentN.setClass(context, MainActivity.class);
                    // Online and spoken homework notices ignore promptStr and always show fixed
                    // text, whatever the jxhd setting.
                    notifyToWindow("你收到一份在线作业。", "在线作业", "homework", true, intentN);
                    break;
                case 9:
                    intentN.setClass(context, MainActivity.class);
                    notifyToWindow("你收到一份口语作业。", "口语作业", "homework", true, intentN);
                    break;

                case 10:

                    // 圈子、班级事物

                    JSONObject object = JSON.parseObject(extJson);
                    LogUtils.debug(TAG, "圈子、班级事物 extJson：" + (object == null ? null : object.toJSONString()));
                    String categoryName = "";// 一级分类名称
                    String categoryId = "";// 一级分类id
                    int superType = -1;// 一级分类类别
                    // 分类最近消息的时间
                    long time = 0;
                    int refreshType = 0;// 1刷新圈子列表，2班级圈

                    if (object != null) {
                        categoryId = object.getString("categoryId");// 一级分类id
                        // getLongValue and getIntValue give 0 for absent keys. A missing
                        // creationTime therefore stores the last message time as new Date(0).
                        time = object.getLongValue("creationTime");

                        refreshType = object.getIntValue("refreshType");
                    }
                    if (refreshType == 1) {
                        refreshCircleList(intent);// 刷新圈子列表
                    } else if (refreshType == 2) {
                        // This replaces the "new_msg" value put on the intent earlier, so
                        // listeners see a class-circle refresh instead of the raw notice type.
                        intent.putExtra("new_msg", NewMsgTypeEnum.BANJIQUAN.getValue());
                    }

                    NoticeCategory category = DBManager.getNoticeCategoryDaoAdapter().getNoticeCategory(categoryId, loginedUser.getUserId());
                    // For an unknown category nothing is written. superType stays -1 and
                    // categoryName stays "", and both are still put on the notification.
                    if (category == null) {
                        if (!Validators.isEmpty(categoryId)) {
                        }
                    } else {
                        categoryName = category.getName();
                        // 修改数据库
                        category.setLastMsg(promptStr);
                        category.setLastMsgTime(new Date(time));
                        DBManager.getNoticeCategoryDaoAdapter().updateNoticeCategoryAddOne(category);

                        superType = category.getSuperType();

                        // 添加首页消息
                        NewMsgTypeEnum enum1 = NewMsgTypeEnum.get(superType);
                        HomePageMsg hpm = new HomePageMsg(loginedUser.getUserId(), enum1, superType + "", new Date());
                        hpm.setTitle(enum1.getNameValue());
                        // addHomePageMsgList stamps the row with the current time. The following
                        // call then sets it to the server's creationTime, so keep this order.
                        DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(hpm);
                        // 如果之前插入了homepage，需要修改时间
                        DBManager.getHomePageMsgListDaoAdapter().modifyModifyTimeForSysNotice(superType + "", superType,
                                loginedUser.getUserId(), new Date(time));
                    }

                    if (!Validators.isEmpty(targetId)) {
                        intentN.setClass(context, NoticeCategoryActivity.class);
                    } else {
                        intentN.setClass(context, MainActivity.class);
                    }
                    intentN.putExtra("notice_super_type", superType);
                    if (!Validators.isEmpty(promptStr)) {
                        notifyToWindow(promptStr, categoryName, "", true, intentN);
                    }
                    break;
                case 11: // target为圈子id

                    // Any exception in this block is printed and swallowed. Because "new_msg" is
                    // set to LOCAL_REFRESH first, the broadcast after the switch still goes out
                    // with that value even if the ext JSON could not be used.
                    try {
                        intent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
                        JSONObject jsonObject = JSON.parseObject(extJson);
                        LogUtils.debug(TAG, "在线-圈子新消息提醒promptStr：" + promptStr);
                        LogUtils.debug(TAG, "在线-圈子新消息提醒targetId：" + targetId);
                        LogUtils.debug(TAG, "在线-圈子新消息提醒extJson：" + jsonObject.toString());

                        MyCircle circle = DBManager.getCircleListDao().getSingleCircle(targetId, loginedUser.getUserId());
                        long timestamp = 0L;
                        int newsType = jsonObject.getIntValue("newsType");// 新消息类型

                        if (newsType == 0) {
                            long creationTime = jsonObject.getLongValue("creationTime");
                            timestamp = creationTime;

                            String circleName = jsonObject.getString("circleName");
                            String icon = jsonObject.getString("logoPath");
                            int memberState = jsonObject.getIntValue("memberState");
                            String content = "";
                            if (!Validators.isEmpty(promptStr)) {
                                content = promptStr;
                            }
                            if (circle == null) {
                                // 之前不存在此圈子，新建
                                circle = new MyCircle();

                                circle.setId(targetId);
                                circle.setIsSpace(0);
                                circle.setOwner_id(loginedUser.getUserId());
                                circle.setUpdatestamp(0L);
                                circle.setShareTime(creationTime);
                                circle.setSummary(content);// 最新消息
                                circle.setName(circleName);
                                circle.setHeadIcon(icon);
                                if (memberState == 2) {
                                    circle.setAllowSendTopic(1); // 可以发表
                                } else if (memberState == 3) {
                                    circle.setAllowSendTopic(0);
                                } else {
                                    circle.setAllowSendTopic(0);
                                }
                                circle.setUnReadStatus(1);

                                DBManager.getCircleListDao().addCircle(circle);

                            } else {
                                // 之前存在此圈子，update最新消息
                                ContentValues values = new ContentValues();
                                values.put("share_time", creationTime);
                                values.put("summary", content); // 最新消息
                                // The name and icon are overwritten only when the server sends a
                                // non-empty value that differs from the stored one, so a missing
                                // field never blanks the local row.
                                if (!Validators.isEmpty(circleName) && !circleName.equals(circle.getName())) {
                                    values.put("name", circleName);
                                }
                                if (!Validators.isEmpty(icon) && !icon.equals(circle.getHeadIcon())) {
                                    values.put("headIcon", icon);
                                }
                                // For an existing circle, only memberState 2 or 3 changes the
                                // stored permission. Any other value writes the current value back
                                // unchanged. A new circle instead falls back to 0.
                                if (memberState == 2) {
                                    circle.setAllowSendTopic(1); // 可以发表
                                } else if (memberState == 3) {
                                    circle.setAllowSendTopic(0);
                                }
                                values.put("allowSendTopic", circle.getAllowSendTopic());
                                values.put("unReadStatus", 1);

                                DBManager.getCircleListDao().updateCircle(values, loginedUser.getUserId(), targetId);
                            }

                        } else if (1 == newsType || 2 == newsType || 3 == newsType) {
                            // For comment, praise and newsType 3, the acknowledged time comes from
                            // the stored comment or praise entry rather than from creationTime
                            // directly.
                            timestamp = getCircleCommentOrPraise(jsonObject, newsType, targetId).getCreationTime();
                        }

                        // A timestamp of 0 means there is nothing to acknowledge. That happens for
                        // newsType 0 without creationTime and for newsType values outside 0 to 3;
                        // in those cases no unread response is sent.
                        if (timestamp != 0) {
                            sendCircleUnReadRespMsg(targetId, timestamp, messageId);
                        }

                        String circleName = "";
                        if (circle == null) {
                        } else {
                            circleName = circle.getName();
                        }

                        if (Validators.isEmpty(targetId)) {
                            // 直接到首页
                            intentN.setClass(context, MainActivity.class);
                        } else {
                            intentN.setClass(context, MyCircleActivity.class);
                        }
                        intentN.putExtra("circleId", targetId);
                        intentN.putExtra("circleName", circleName);
                        intentN.putExtra("messageNum", 1);

                        // The per-circle switch is stored under "circle_new_msg" plus the circle
                        // id and defaults to true. newsType 1 and 2 show a notification even when
                        // the switch is off; other types honour it.
                        boolean isCheck = noticeDB.getBooleanValue("circle_new_msg" + targetId, true);
                        if (!Validators.isEmpty(promptStr) && (isCheck || newsType == 2 || newsType == 1)) {
                            notifyToWindow(promptStr, circleName, "clazzMessage", true, intentN);
                        }

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    break;
                case 12: // 话题权限提醒

                    LogUtils.debug(TAG, "圈子话题管理 promptStr:" + promptStr);
                    LogUtils.debug(TAG, "群空间话题权限提醒extJson：" + extJson);

                    // An ext value of exactly "1" means targetId is a chat group; anything else,
                    // including empty, is treated as a circle id.
                    if (!TextUtils.isEmpty(extJson) && extJson.equals("1")) {
                        if (Validators.isEmpty(promptStr) || Validators.isEmpty(targetId)) {
                            break;
                        }

                        MsgGroup group = DBManager.getMsgGroupDaoAdapter().getGroup(targetId, loginedUser.getUserId());
                        if (group == null) {
                            // When the group is not stored locally, its full info is fetched and
                            // read again before its permission is compared.
                            updateGroupInfoFull(targetId, null);
                            group = DBManager.getMsgGroupDaoAdapter().getGroup(targetId, loginedUser.getUserId());
                        }

                        // promptStr carries the new permission as a number. Only 1 and 0 produce a
                        // chat notice; other values still update the stored permission but add no
                        // message.
                        int state = Integer.parseInt(promptStr);
                        // 更新本地权限
                        if (group.getAllowTopic() != state) {
                            DBManager.getMsgGroupDaoAdapter().updateAllowTopic(state, targetId, loginedUser.getUserId());
                        }

                        String temp = "";
                        if (state == 1) {
                            temp = "2#群主已允许你在群空间发动态";
                        } else if (state == 0) {
                            // The text is stored with a "2#" prefix as the notice content; keep
                            // the prefix when changing the wording.
                            temp = "2#群主已禁止你在群空间发动态";
                        }

                        // 写入msg_detail
                        if (!TextUtils.isEmpty(temp)) {
                            String msgId = com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils.createId();
                            DBManager.getMsgDetailDaoAdapter().addDetails(
                                    new MsgDetail(msgId, loginedUser.getUserId(), loginedUser.getUserId(), ToType.GROUP.getValue(), targetId,
                                            false, MsgType.NOTICE.getValue(), temp, new Date(), VoiceMsgType.UNREAD, ChatSendEnum.READED
                                            .getValue(), 0, new Date()));
                            // The notice is written to msg_detail first, so the chat page it is
                            // pushed to can find it by msgId.
                            noticeToChatPage(msgId, targetId, loginedUser.getUserId(), loginedUser.getNickName(), false, false);

                            // 保存群聊homepage
                            addHomepageWithSaveGroup(targetId, group);
                        }

                        // 更新圈子list
                        Intent intent11 = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
                        intent11.putExtra("param.group.id", targetId);
                        // The group branch names the group in the broadcast, while the circle
                        // branch below sends it without an id.
                        context.sendBroadcast(intent11);
                    } else {

                        if (Validators.isEmpty(promptStr) || Validators.isEmpty(targetId)) {
                            break;
                        }

                        MyCircle myCircle = DBManager.getCircleListDao().getSingleCircle(targetId, loginedUser.getUserId());
                        if (myCircle != null) {

                            int state = Integer.parseInt(promptStr);
                            // 更新本地权限
                            if (state == 1) {
                                myCircle.setAllowSendTopic(1);
                            } else if (state == 0) {
                                myCircle.setAllowSendTopic(0);
                            }

                            DBManager.getCircleListDao().updateAllowSendTopic(targetId, loginedUser.getUserId(), myCircle.getAllowSendTopic());

                            Intent intent11 = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
                            context.sendBroadcast(intent11);
                        }
                    }

                    break;

                case 13:
                    try {
                        // 最新公告
                        JSONObject objectNotice = JSON.parseObject(extJson);
                        Notice notice = JsonEntityUtils.getLatestNotice(objectNotice, loginedUser.getUserId());
                        if (notice == null || notice.getId() == null) {
                            // A break inside the try leaves the switch, so the broadcast after it
                            // still goes out.
                            break;
                        }

                        String deviceType = notice.getDeviceType();
                        // Only notices whose device type is "1" or "1,2" are kept; others are
                        // dropped without touching local state.
                        if (!"1".equals(deviceType) && !"1,2".equals(deviceType)) {
                            break;
                        }

                        // 公告id未变则不再重新展示
                        NoticeDB noticeDB = new NoticeDB(context, loginedUser.getUserId());
                        Notice localNotice = ApplicationConfigHelper.getLastNoticeInfo(noticeDB);
                        // An announcement with an unchanged id is not shown again. A new id clears
                        // the user's closed flags so it appears once more.
                        if (localNotice != null && notice.getId().equals(localNotice.getId())) {
                            break;
                        }

                        noticeDB.setNoticeClosed(loginedUser.getUserId(), false);
                        noticeDB.setAdvertClosed(false);
                        noticeDB.setNoticeId(loginedUser.getUserId(), notice.getId());
                        ApplicationConfigHelper.setLastNoticeInfo(noticeDB, notice);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 14:
                    // 群空间消息
                    dealGroupSpaceWork(extJson, promptStr, targetId, messageId, intent, intentN);
                    break;

                default:
                    break;
            }
            // needNotify is cleared only by types 1, 2 and 7 when loginedUser.isJxhdEnable() is
            // false. Every other type that reaches here, including ones that broke out early,
            // still broadcasts intent with whatever "new_msg" value was last put on it.
            if (needNotify) {
                context.sendBroadcast(intent);
            }
        }

    }
}
