package com.selmelia.weike.android.socket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.activity.chat.ChatActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.common.PreferenceConstants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.GroupDetailResponse;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.chat.MsgGroupAt;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.model.ActivityManager;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.SzxyHttpUtils;
import com.selmelia.weike.android.util.ToastUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupAtRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientMsgRespMessage;

import org.apache.commons.lang.StringUtils;

public class MsgClient {

    /**
     * Used to post toasts from the socket callback thread.
     */
    private Handler handler;

    /**
     * Bounded to 100 entries. Entries beyond that are dropped by offer, not blocked.
     */
    private volatile Queue<Integer> queue = new ArrayBlockingQueue<Integer>(100);

    private final static String    TAG = MsgClient.class.getSimpleName();

    private volatile Context context;
    private volatile LoginedUser loginedUser;

    private NoticeDB noticeDB;

    private class WeixinClientHandler implements WpcfClientHandler {

        /**
         * 处理ToClientMsgMessage消息
         */
        private void dealToClientMsgMessage(AbstractMessage message) {
            LogUtils.debug(TAG, "收到微信息");
            ToClientMsgMessage m = (ToClientMsgMessage) message;
            Date creationTime = m.getSendTime();
            //用发件人id判断发送类型（单聊or群聊）
            String respToId = m.getFromUserId();
            // For a single chat the receipt is addressed to the logged-in user's own id. For a
            // group it goes to the sender's id.
            if (m.getToType() == ToType.USER.getValue()) {
                respToId = loginedUser.getUserId();
            }
            //发送收到消息的转递
            sendMessage(respToId, UUIDUtils.createId(),
                    new ToClientMsgRespMessage(m.getToType(), m.getMsgId(), loginedUser.getUserId(), m.getSendTime().getTime()));
            //扩展消息处理  
            String json = m.getExt();
            String noticeName = "XXX";
            String sTitle = "";
            String cName = "";
            String docName = "";
            boolean isCancel = false;
            int needBack = 0;
            List<String> atIds = null;
            boolean isAtMe = false;
            //消息扩展处理
            if (!Validators.isEmpty(json)) {
                JSONObject object = JSON.parseObject(json);
                if (object != null) {
                    // This is overwritten whenever the ext parses, even if it lacks "name". The
                    // "XXX" default survives only when the ext is empty or does not parse to an
                    // object.
                    noticeName = object.getString("name");
                    // Only an exact 1 means cancel. A missing key reads as 0.
                    if (object.getIntValue("isCancel") == 1) {
                        isCancel = true;
                    } else {
                        isCancel = false;
                    }
                    sTitle = object.getString("sTitle");
                    cName = object.getString("cName");
                    docName = object.getString("docName");
                    needBack = object.getIntValue("needBack");
                    // atIds is copied into a List<String> so contains() compares string ids.
                    if (object.containsKey("atIds")) {
                        JSONArray array = object.getJSONArray("atIds");
                        if (array != null) {
                            atIds = JSON.parseArray(array.toJSONString(), String.class);
                        }
                    }
                }
            }
            // 是否有人@我
            if (!Validators.isEmpty(atIds)) {
                if (atIds.contains(loginedUser.getUserId())) {
                    isAtMe = true;
                }
            }
            // toId identifies the conversation: the sender for a single chat, the group for a
            // group chat. It is used as the key for storage, broadcasts and counters.
            String toId = m.getFromUserId();
            if (m.getToType() == ToType.GROUP.getValue()) {
                toId = m.getGroupId();
            }
            // 是否需要创建消息列表入口
            boolean needCreateHomeEntrance = true;
            // This stays 1 when the local group's member hash and name both match the message, and
            // then no group request is made.
            int groupDetailState = 1;
            Set<String> userIds = new HashSet<String>();
            userIds.add(m.getFromUserId());
            if (m.getToType() == ToType.GROUP.getValue()) {
                MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(m.getGroupId(), loginedUser.getUserId());
                //服务器端群消息更新情况处理， 对比本地，如果不同，重新查询
                if (msgGroup == null || !StringUtils.equals(msgGroup.getMemberHash(), m.getGroupMemberHash()) || !StringUtils.equals(msgGroup.getName(), m.getGroupName())) {
                    // 群信息更新
                    GroupDetailResponse response = updateGroupInfo(m.getGroupId(), msgGroup == null ? "00000000000000000000000000000000" : msgGroup.getMemberHash(), userIds);
                    // The response's set replaces the local one, so the sender is only looked up
                    // later if the server returns it.
                    userIds = response.getUserIds();
                    groupDetailState = response.getState();
                }
                // 是否在群里
                if (groupDetailState == 1) {
                    needCreateHomeEntrance = true;
                } else {
                    needCreateHomeEntrance = false;
                }
            }

            // 增加用户信息
            if (needCreateHomeEntrance) {
                // Only ids missing from the local user table are fetched over HTTP. Nothing is
                // requested when all of them are cached.
                Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(userIds);
                userIds.removeAll(existsSet);
                if (!userIds.isEmpty()) {
                    List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userIds.toArray(new String[userIds.size()]));
                    DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);  
                }
            }
            // Dissolution is checked before cancel and content handling, so a message for a
            // dissolved group stores nothing and only refreshes the home page.
            if (ToType.GROUP.getValue() == m.getToType() && groupDetailState == 2) {
                //群解散
                groupDissolution(toId);
                Intent intent2 = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
                intent2.putExtra("param.group.dissolution", true);
                intent2.putExtra("param.group.id", toId);
                context.sendBroadcast(intent2);
                noticeToHomePageForChatMsg();
            } else if (isCancel) {
                // 撤销消息
                MsgDetail cancel = new MsgDetail(m.getMsgId(), loginedUser.getUserId(), m.getFromUserId(), m.getToType(), toId, false, -1, "", m.getSendTime(),
                        VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);
                // 添加数据
                DBManager.getMsgDetailDaoAdapter().addDetailForCancelMsg(cancel);
                // 聊天界面收到个消息通知
                noticeToChatPage(m.getMsgId(), toId, "", "", false, true);
                // 如果撤销的是最后一个@消息 需要修改为已读
                if (m.getToType() == ToType.GROUP.getValue()) {
                    // 在群里并且是@消息
                    MsgGroupAt msgGroupAt = DBManager.getMsgGroupAtDao().findAtMessage(loginedUser.getUserId(), m.getGroupId());
                    // The stored @ record is marked read (1) only when the cancelled message is
                    // that record's message.
                    if (msgGroupAt != null && msgGroupAt.getMsgId().equals(m.getMsgId())) {
                        // 修改
                        DBManager.getMsgGroupAtDao().modifyIsRead(loginedUser.getUserId(), m.getGroupId(), 1);
                    }
                }
                noticeToHomePageForChatMsg();
            } else {
                // 消息处理开始
                String contentStr = StringUtil.newString(((ToClientMsgMessage) m).getContent(), "UTF-8");
                LogUtils.debug(TAG, m.getMsgId() + "------" + contentStr);

                logChatRec("online:" + contentStr);
                //消息额外处理
                Map<String, String> map = dealExtJson(MsgType.valueOf(((ToClientMsgMessage) m).getMsgType()), contentStr, m.getMsgId(), json);
                String content = map.get("content");
                String contentExt = map.get("contentExt");
                String contentExtOne = map.get("contentExtOne");
                String contentExtTwo = map.get("contentExtTwo");
                String contentExtThree = map.get("contentExtThree");
                String contentExtFour = map.get("contentExtFour");
                String contentExtFive = map.get("contentExtFive");

                boolean isGroupKickOut = false;
                // 是否是特殊消息
                boolean isNotice = ((ToClientMsgMessage) m).getMsgType() == MsgType.NOTICE.getValue() ? true : false;
                if (isNotice) {
                    String[] str = content.split("#");
                    // Code 1 only shows a toast and returns, so the message is never stored and no
                    // notification is raised.
                    if (str[0].equals("1")) {
                        ToastUtils.displayTextShort2Handler(context, str[1], handler);
                        return;
                    } else if (str[0].equals("0")) {
                        // 如果是自己 处理被踢出群聊事物
                        String userId = str[1];
                        // This counts as a kick-out only when the payload is the logged-in user's
                        // id. The group's added-list record is then removed.
                        if (userId.equals(loginedUser.getUserId())) {
                            isGroupKickOut = true;
                            // 清除消息列表关于群组的记录
                            DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(loginedUser.getUserId(), m.getGroupId());
                        }
                    } else if (str[0].equals("4")) {
                        // 设置管理员信息
                        int index = str.length - 1;
                        if (index >= 0) {
                            String id = str[index];
                            MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(m.getGroupId(), loginedUser.getUserId());
                            boolean allowTopicChange = false;
                            boolean forbiddenChange = false;
                            ContentValues values = new ContentValues();
                            values.put("creator_id", id);
                            values.put("member_hash", Validators.isEmpty(m.getGroupMemberHash()) ? "" : m.getGroupMemberHash());
                            if (loginedUser.getUserId().equals(id)) {
                                // Topic permission is granted only if there is no local group or
                                // it is not already allowed. allowTopicChange records whether to
                                // broadcast.
                                if (msgGroup == null || msgGroup.getAllowTopic() == 0) {
                                    // 给当前登录人增加发话题的权限
                                    values.put("allow_topic", 1);
                                    allowTopicChange = true;
                                }
                                if (DBManager.getMsgGroupMemberDaoAdapter().getOneMember(m.getGroupId(), loginedUser.getUserId()).getChatForbidden() == 1) {
                                    forbiddenChange = true;
                                    DBManager.getMsgGroupMemberDaoAdapter().updateChatForbidden(m.getGroupId(), loginedUser.getUserId(), 0);
                                }
                                // 拉取最新的群成员信息
                                updateGroupInfoFull(m.getGroupId(), null);
                            }
                            // creator_id and member_hash are written whether or not the new admin
                            // is the current user.
                            DBManager.getMsgGroupDaoAdapter().updateGroupInfo(m.getGroupId(), loginedUser.getUserId(), values);
                            if (allowTopicChange) {
                                Intent intent = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
                                intent.putExtra("param.group.id", m.getGroupId());
                                context.sendBroadcast(intent);
                            }
                            if (forbiddenChange) {
                                Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
                                intent.putExtra("param.chat.forbidden", true);
                                intent.putExtra("param.group.id", m.getGroupId());
                                context.sendBroadcast(intent);
                            }
                            Intent intent = new Intent(Constants.CHAT_GROUP_CHANGE_ADMIN);
                            intent.putExtra("param.group.id", m.getGroupId());
                            intent.putExtra("newAdminId", id);
                            context.sendBroadcast(intent);
                            // msgGroup was read before the update above, so it does not include
                            // the new creator_id.
                            addHomepageWithSaveGroup(toId, msgGroup);
                        }
                    } else if (str[0].equals("5")) {
                        String jsonStr = str[1];
                        if (Validators.isEmpty(jsonStr)) {
                            return;
                        }
                        JSONObject jsonObject = JSON.parseObject(jsonStr);
                        String code = JsonEntityUtils.getNotNullString(jsonObject, "code");
                        switch (code) {
                        // P02 mutes (1) and P03 unmutes (0) the current user in this group.
                        case "P02":// 添加禁言信息
                        case "P03":// 解除禁言
                            int chatForbidden = 0;
                            if ("P02".equals(code)) {
                                chatForbidden = 1;
                            }
                            DBManager.getMsgGroupMemberDaoAdapter().updateChatForbidden(toId, loginedUser.getUserId(), chatForbidden);
                            Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
                            intent.putExtra("param.chat.forbidden", true);
                            intent.putExtra("param.group.id", toId);
                            context.sendBroadcast(intent);
                            // 插入时间戳修改记录---为了拉取的时候使用
                            noticeDB.setLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId), m.getSendTime().getTime());
                            break;
                        // P01 and unknown codes fall through and are stored as an ordinary notice.
                        case "P01":// 群名称
                            break;
                        // Dissolution returns before the detail is stored, just like the state 2
                        // branch above.
                        case "P04":// 群解散
                            groupDissolution(toId);
                            Intent intent2 = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
                            intent2.putExtra("param.group.dissolution", true);
                            intent2.putExtra("param.group.id", toId);
                            context.sendBroadcast(intent2);
                            noticeToHomePageForChatMsg();
                            return;
                        default:
                            break;
                        }
                    }
                }
                MsgDetail msgDetail = new MsgDetail(m.getMsgId(), loginedUser.getUserId(), m.getFromUserId(), m.getToType(), toId, false, ((ToClientMsgMessage) m).getMsgType(),
                        content, m.getSendTime(), VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);
                msgDetail.setContentExt(contentExt);
                msgDetail.setContentExtOne(contentExtOne);
                msgDetail.setContentExtTwo(contentExtTwo);
                msgDetail.setContentExtThree(contentExtThree);
                msgDetail.setContentExtFour(contentExtFour);
                msgDetail.setContentExtFive(contentExtFive);
                // Everything after storing (read receipt, @ reply, chat page notice, home list
                // entry, unread count, notification, queue entry) runs only when addDetails
                // returns false.
                if (!DBManager.getMsgDetailDaoAdapter().addDetails(msgDetail)) {
                    // 需要回执的单聊消息 发送应答
                    if (needBack == 1 && ((ToClientMsgMessage) m).getToType() == ToType.USER.getValue()) {
                        List<String> msgIds = new ArrayList<String>();
                        msgIds.add(m.getMsgId());
                        sendFromClientMsgReaded(0, msgIds, m.getFromUserId());
                    }
                    LogUtils.debug(TAG, m.getMsgId() + "------" + contentStr + m.toString());
                    LogUtils.debug("ChatActivity", "MsgClient--msgId:" + ((ToClientMsgMessage) m).getMsgId() + "--------" + m.toString());
                    // 是@消息的向服务器发送应答
                    if (!isNotice && isAtMe) {
                        LogUtils.debug(TAG, "在线@消息");
                        // 添加@消息到本地
                        MsgGroupAt msgGroupAt = new MsgGroupAt(m.getMsgId(), loginedUser.getUserId(), m.getGroupId(), contentStr, creationTime.getTime(), 0, 0);
                        // 添加到数据库
                        DBManager.getMsgGroupAtDao().addOrUpdateAtMessages(msgGroupAt);
                        // 向服务器发送应答---创建GroupAtRespMessage对象
                        JSONArray returnArray = new JSONArray();
                        JSONObject returnObject = new JSONObject();
                        returnObject.put("gId", m.getGroupId());
                        returnObject.put("msgId", m.getMsgId());
                        returnArray.add(returnObject);
                        JSONObject object = new JSONObject();
                        object.put("atMsg", returnArray);
                        GroupAtRespMessage respMessage = new GroupAtRespMessage(object.toJSONString());
                        // 向服务器发送消息
                        sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), respMessage);
                    }
                    noticeToChatPage(m.getMsgId(), toId, m.getFromUserId(), noticeName, isGroupKickOut, false);
                    if (!isNotice) {
                        // 正常消息 添加消息列表
                        // 如果不需要生成入口 那么就不需要对集合 menbers进行处理
                        if (needCreateHomeEntrance) {
                            HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
                            // If no new entry is added, the existing entry's modify time is
                            // refreshed. A newly added pinned group entry is also saved as a
                            // pinned contact.
                            if (!homePageMsgListDaoAdapter.addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(m.getToType()), toId, m.getSendTime()))) {
                                homePageMsgListDaoAdapter.modifyModifyTime(toId, m.getToType(), loginedUser.getUserId());
                            } else {
                                // 对新入口保存的联系人进行添加操作---群入口 如果群是置顶的 那么置顶时间是当前时间
                                if (NewMsgTypeEnum.get(m.getToType()) == NewMsgTypeEnum.GROUP) {
                                    MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(toId, loginedUser.getUserId());
                                    if (msgGroup != null && msgGroup.getIsHigher() == 1) {
                                        saveNewVerToContactChatGroups(msgGroup, true);
                                    }
                                }
                            }
                        }

                        // The conversation counter is incremented even when notifications are
                        // turned off.
                        noticeDB.addIntVal("conversation_count:" + toId, 1);

                        // toId and toType are joined with no separator, for example toId "abc" and
                        // toType 1 give "notice:abc1".
                        boolean noticeEnabled = noticeDB.getNoticeState("notice:" + toId + m.getToType());

                        // An @ mention always notifies, whatever the per-conversation notice
                        // setting.
                        if (isAtMe) {
                            String noticeMessage = noticeName + "提到了你";
                            // 如果@我就直接提醒
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("toType", m.getToType());
                            intent.putExtra("toId", toId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (m.getToType() == ToType.GROUP.getValue()) {
                                notifyToWindow(noticeMessage, m.getGroupName(), toId, true, intent);
                            } else {
                                notifyToWindow(noticeMessage, noticeName, toId, true, intent);
                            }
                        } else if (noticeEnabled) {
                            // 是否开启了通知
                            String noticeMessage = "";
                            // 得到noticemsg
                            if (m.getMsgType() == MsgType.TEXT.getValue()) {
                                // The text body is decoded again here rather than reusing the
                                // processed content from dealExtJson.
                                noticeMessage = noticeName + ":" + StringUtil.newString(((ToClientMsgMessage) m).getContent(), "UTF-8");
                            } else if (m.getMsgType() == MsgType.IMAGE.getValue()) {
                                noticeMessage = noticeName + "发来一张图片";
                            } else if (m.getMsgType() == MsgType.VOICE.getValue()) {
                                noticeMessage = noticeName + "发来一段语音";
                            } else if (m.getMsgType() == MsgType.SHARE.getValue()) {
                                // 是否是分享的信息
                                noticeMessage = noticeName + ":[链接]" + sTitle;
                            } else if (m.getMsgType() == MsgType.DOC.getValue()) {
                                noticeMessage = noticeName + ":[文档]" + docName;
                            } else if (m.getMsgType() == MsgType.CIRCLE.getValue()) {
                                noticeMessage = noticeName + ":[圈子]" + cName;
                            }
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("toType", m.getToType());
                            intent.putExtra("toId", toId);
                            intent.putExtra("isNotification", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (m.getToType() == ToType.GROUP.getValue()) {
                                notifyToWindow(noticeMessage, m.getGroupName(), toId, true, intent);
                            } else {
                                notifyToWindow(noticeMessage, noticeName, toId, true, intent);
                            }
                        }
                    }

                    LogUtils.debug(TAG, m.getMsgId() + "------" + contentStr + m.toString());

                    // A 0 is queued only while ChatActivity is not on top. offer on the 100-slot
                    // ArrayBlockingQueue returns false and drops the entry when the queue is full.
                    if (!ActivityManager.isActivityTop("ChatActivity")) {
                        queue.offer(new Integer(0));
                    }
                }
            }
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
