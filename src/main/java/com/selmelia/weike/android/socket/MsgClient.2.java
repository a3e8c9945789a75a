package com.selmelia.weike.android.socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.util.DateUtils;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.chat.MsgDetailSubDaoAdapter;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.GroupDetailResponse;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgDetailSub;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.helper.LocalizationHelper;
import com.selmelia.weike.android.model.GlobalMediaPlayerModel;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BadgeUtils;
import com.selmelia.weike.android.util.DeviceUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.JsonRespHandleUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.NewTypeSocketUtil;
import com.selmelia.weike.android.util.SecurityUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.SzxyHttpUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.GroupExitMessage;
import net.quatenex.weixinserver.message.ToClientBigBagMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.BagMsgMessage;
import net.quatenex.weixinserver.message.httptype.GroupCreateVerisonII;
import net.quatenex.weixinserver.message.httptype.GroupDetailVersionII;
import net.quatenex.weixinserver.message.httptype.resp.GroupCreateVerisonIIResp;
import net.quatenex.weixinserver.message.httptype.resp.GroupDetailVersionIIResp;
import net.quatenex.weixinserver.message.resp.GroupExitRespMessage;

/**
 * 消息服务客户端
 */
public class MsgClient {
    private static final String TAG = MsgClient.class.getSimpleName();
    private volatile Context context;
    private volatile LoginedUser loginedUser;
    private long lastVibratTime = 0;

    /**
     * 处理MsgDetail中扩展字段
     *
     * @param msgType
     * @param contentStr
     * @param mId
     * @param extJson
     * @return
     */
    private static Map<String, String> dealExtJson(MsgType msgType, String contentStr, String mId, String extJson) {
        String content = null;
        String contentExt = null;
        String contentExtOne = null;
        String contentExtTwo = null;
        String contentExtThree = null;
        String contentExtFour = null;
        String contentExtFive = null;

        // The map always carries all seven keys. Any field a message type does not set stays null,
        // and unlisted types return all nulls.
        Map<String, String> result = new HashMap<String, String>();

        JSONObject object = null;
        // With no extension JSON an empty object is used, so every getString below yields null
        // rather than failing.
        if (Validators.isEmpty(extJson)) {
            object = new JSONObject();
        } else {
            object = JSON.parseObject(extJson);
        }

        switch (msgType) {
            case TEXT:
                content = contentStr;
                break;
            case IMAGE:
                contentExt = contentStr;
                String savePath = Constants.IMAGE_PATH_CHAT + mId + "/m";
                FileUtils.loadVoiceUrl(contentExt, savePath);
                // For images the stored content is the MD5 of the URL, and the URL itself is kept
                // in contentExt.
                content = SecurityUtils.encodeByMD5(contentExt);
                contentExtOne = object.getString("picsTip");
                break;
            case VOICE:
                contentExt = contentStr;
                String savePath1 = Constants.VOICE_PATH + mId + ".amr";
                FileUtils.loadVoiceUrl(contentExt, savePath1);
                // For voice the stored content is the message id, which is also the .amr file
                // name. The URL moves to contentExtOne and contentExt holds the length.
                content = mId;
                contentExtOne = contentExt;
                contentExt = object.getString("len");
                break;
            case NOTICE:
                content = contentStr;
                break;
            case SHARE:
                content = contentStr;
                contentExt = object.getString("sIcon");
                contentExtOne = object.getString("sTitle");
                contentExtTwo = object.getString("pId");
                contentExtThree = object.getString("sHead");
                contentExtFour = object.getString("sName");
                contentExtFive = object.getString("smark");
                break;
            case DOC:
                content = contentStr;
                contentExt = object.getString("docName");
                contentExtOne = object.getString("docType");
                contentExtTwo = object.getString("docSize");
                contentExtThree = object.getString("docId");
                break;
            case CIRCLE:
                content = contentStr;
                contentExt = object.getString("cName");
                contentExtOne = object.getString("cIcon");
                contentExtTwo = object.getString("cBrief");
                break;
            default:
                break;
        }

        result.put("content", content);
        result.put("contentExt", contentExt);
        result.put("contentExtOne", contentExtOne);
        result.put("contentExtTwo", contentExtTwo);
        result.put("contentExtThree", contentExtThree);
        result.put("contentExtFour", contentExtFour);
        result.put("contentExtFive", contentExtFive);

        return result;
    }

    /**
     * 把信息合并成一条后处理
     * 1、如果没有符合条件的消息，不处理
     * 2、计算出lastMsgDetailSub
     * 3、把所有新的消息插入到数据库
     * 4、返回lastMsgDetailSub
     *
     * @param context
     * @param handler
     * @param bigBagMsgMessage
     * @param msgDetailSub
     * @return
     */
    public static MsgDetailSub dealBagMsgMessageList(Context context, Handler handler,
            ToClientBigBagMsgMessage bigBagMsgMessage, String userId, MsgDetailSub msgDetailSub) {
        MsgDetailSub newTag = null;

        String toId = bigBagMsgMessage.getToId();
        int toType = bigBagMsgMessage.getToType();

        List<BagMsgMessage> bagMsgMessages = bigBagMsgMessage.getBagMsgs();

        MsgDetailSubDaoAdapter msgDetailSubDaoAdapter = DBManager.getMsgDetailSubDaoAdapter();
        // The old marker for this conversation is always removed first. A new one is written only
        // when messages are still unfetched or the first bagged message is not yet stored, so
        // otherwise the method returns null.
        msgDetailSubDaoAdapter.removeMsgDetailSub(userId, toType, toId, msgDetailSub.getMsgId());

        if (!Validators.isEmpty(bagMsgMessages)) {
            Set<String> msgIds = new HashSet<String>();
            // The first element of the bag is what the new marker points at, and its id decides
            // whether this bag was already stored.
            BagMsgMessage m = bagMsgMessages.get(0);

            MsgDetail msgDetail = DBManager.getMsgDetailDaoAdapter().getMsgDetail(m.getMsgId(), userId);
            boolean isExist = false;
            if (msgDetail != null) {
                isExist = true;
            }

            //把最后一条放到临时会话里面
            if (msgDetailSub.getMsgUnget() != 0 || !isExist) {
                // The unread count left on the marker drops by the size of this bag and is clamped
                // at zero. For example, 50 unfetched and 20 in the bag leaves 30, while 5
                // unfetched and 20 in the bag leaves 0.
                int msgUnget = msgDetailSub.getMsgUnget() - bagMsgMessages.size();
                if (msgUnget < 0) {
                    msgUnget = 0;
                }
                newTag = new MsgDetailSub(userId, toType, toId, m.getMsgId(), m.getSendTime(), msgUnget);
                msgDetailSubDaoAdapter.addDetailSubs(newTag);
            }

            Date creationTime;

            //把消息数组转换为消息明细并且插入到数据库
            for (BagMsgMessage bagMsgMessage : bagMsgMessages) {
                creationTime = bagMsgMessage.getSendTime();
                String json = bagMsgMessage.getExt();
                boolean isCancel = false;
                int needBack = 0;
                if (!Validators.isEmpty(json)) {
                    JSONObject object = JSON.parseObject(json);
                    if (object != null) {
                        if (object.getIntValue("isCancel") == 1) {
                            isCancel = true;
                        } else {
                            isCancel = false;
                        }
                        needBack = object.getIntValue("needBack");
                    }
                }

                // Only messages that ask for a receipt and are not recalled are collected. The
                // receipt broadcast is sent only for one-to-one chats, with toId as the peer.
                if (needBack == 1 && !isCancel) {
                    msgIds.add(bagMsgMessage.getMsgId());
                }

                // A recalled message is stored through the cancel path with type -1 and empty
                // content. It skips content decoding and never joins the read-receipt set.
                if (isCancel) {
                    MsgDetail cancel = new MsgDetail(bagMsgMessage.getMsgId(), userId, bagMsgMessage.getFromUserId(),
                            toType, toId, false, -1, "", bagMsgMessage.getSendTime(), VoiceMsgType.UNREAD,
                            ChatSendEnum.READED.getValue(), needBack, creationTime);
                    DBManager.getMsgDetailDaoAdapter().addDetailForCancelMsg(cancel);
                    continue;
                }

                // Message bodies are decoded as UTF-8 before the type-specific handling.
                String contentStr = StringUtil.newString(bagMsgMessage.getContent(), "UTF-8");
                LogUtils.debug(TAG, "------" + contentStr);
                boolean isNotice;
                if (bagMsgMessage.getMsgType() == MsgType.NOTICE.getValue()) {
                    isNotice = true;
                } else {
                    isNotice = false;
                }

                Map<String, String> map = dealExtJson(MsgType.valueOf(bagMsgMessage.getMsgType()), contentStr,
                        bagMsgMessage.getMsgId(), json);
                String content = map.get("content");
                String contentExt = map.get("contentExt");
                String contentExtOne = map.get("contentExtOne");
                String contentExtTwo = map.get("contentExtTwo");
                String contentExtThree = map.get("contentExtThree");
                String contentExtFour = map.get("contentExtFour");
                String contentExtFive = map.get("contentExtFive");

                // A notice whose content begins with "1#" is shown as a toast of the part after
                // the '#' and is not written to the database.
                if (isNotice) {
                    String[] str = content.split("#");
                    if (str[0].equals("1")) {
                        ToastUtils.displayTextShort2Handler(context, str[1], handler);
                        continue;
                    }
                }
                MsgDetail detail = new MsgDetail(bagMsgMessage.getMsgId(), userId, bagMsgMessage.getFromUserId(),
                        toType, toId, false, bagMsgMessage.getMsgType(), content, bagMsgMessage.getSendTime(),
                        VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);
                detail.setContentExt(contentExt);
                detail.setContentExtOne(contentExtOne);
                detail.setContentExtTwo(contentExtTwo);
                detail.setContentExtThree(contentExtThree);
                detail.setContentExtFour(contentExtFour);
                detail.setContentExtFive(contentExtFive);
                DBManager.getMsgDetailDaoAdapter().addDetails(detail);
            }

            //将合并消息中的未读标记为已读
            if (!Validators.isEmpty(msgIds)) {
                if (toType == ToType.USER.getValue()) {
                    ArrayList<String> msgList = new ArrayList<String>();
                    msgList.addAll(msgIds);
                    Intent intent = new Intent(Constants.MSG_CLIENT_SERVICE_BROADCAST);
                    intent.putExtra("broadcast.type", 2);
                    intent.putExtra("isRead", 0);
                    intent.putStringArrayListExtra("msgIds", msgList);
                    intent.putExtra("userId", toId);
                    context.sendBroadcast(intent);
                }
            }
        }
        return newTag;
    }

    /**
     * 通知到窗体
     *
     * @param toId
     * @param isNotNotifyInForeground true,则在前台的时候也通知；false,则在前台的时候不通知
     * @param intent
     */
    @SuppressWarnings ( "deprecation")
    private void notifyToWindow(String content, String title, String toId, boolean isNotNotifyInForeground, Intent intent) {
        // FLAG_ACTIVITY_CLEAR_TOP is set on the intent the notification will launch.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // In the background a notification with badge is always attempted. In the foreground
        // nothing happens unless the flag is set. When it is set, the chat_notice setting for this
        // toId decides whether a notification appears, and vibration and sound run in both cases.
        if (DeviceUtils.isApplicationBroughtToBackground(context)) {
            LogUtils.debug(TAG, "程序在后台");
            showNoticeInTop(content, title, toId, intent, true);
            doVibration();
            playVoice();
        } else {
            if (isNotNotifyInForeground) {
                LogUtils.debug(TAG, "程序在前台");
                boolean b = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "chat_notice:" + toId);

                if (b) {
                    LogUtils.debug(TAG, "不在聊天界面");
                    showNoticeInTop(content, title, toId, intent, false);
                } else {
                    LogUtils.debug(TAG, "在聊天界面");
                }
                doVibration();
                playVoice();
            }
        }
    }

    @SuppressWarnings ( "deprecation")
    private void showNoticeInTop(String content, String title, String toId, Intent intent, boolean backGround) {
        // The whole notification, badge included, depends on the user's new_msg setting.
        boolean isNotice = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "new_msg");
        if (isNotice) {
            // A random request code keeps each PendingIntent separate, so a later notification
            // does not overwrite the intent of an earlier one. FLAG_ONE_SHOT lets it fire only
            // once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            String tit = LocalizationHelper.getAppName();
            // The title falls back to the application name when none is given.
            if (!Validators.isEmpty(title)) {
                tit = title;
            }
            String subTil = StringUtil.filterImgTag(content);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            int smallLogo = AreaPackageConfig.getLogo(context);
            // From Lollipop on, a separate notification icon replaces the logo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                smallLogo = AreaPackageConfig.getNotificationIcon(context);
            }
            Notification notification = builder.setContentIntent(contentIntent).setSmallIcon(smallLogo)
                    .setTicker(subTil).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(tit)
                    .setContentText(subTil).setLights(0xFF00, 1000, 300).setContentIntent(contentIntent).build();
            if (backGround) {
                // oppo设备上班级消息不设置app图标右上角的数字提示
                if (!(Build.MANUFACTURER.toLowerCase().contains("oppo") && toId.equals("clazzMessage"))) {
                    BadgeUtils.setBadgeCountInBackground(context, notification, toId);
                }
            }

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifications share one fixed id and are told apart by the toId tag, so a new
            // message for the same conversation replaces the previous notification.
            notificationManager.notify(toId, 1314312973, notification);
        }
    }

    /**
     * 振动
     */
    public void doVibration() {
        long currentTimeMills = System.currentTimeMillis();

        // Vibration is throttled to once per 120 * 1000 = 120000 ms. A message 90 s after the last
        // vibration does not vibrate, and one after 130 s does. With the initial value of 0 the
        // first call always passes the time check.
        boolean b1 = (currentTimeMills - lastVibratTime) > 120 * 1000;

        boolean isNoticeShake = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "new_msg_shake");

        if (isNoticeShake && b1) {
            lastVibratTime = System.currentTimeMillis();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
    }

    /**
     * 播放声音
     */
    public void playVoice() {
        MediaPlayer player = GlobalMediaPlayerModel.getInstance().getPlayer();
        try {
            boolean isNoticeSound = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "new_msg_sound");
            // A sound that is still playing is not restarted, so a burst of messages plays one
            // tone. Nothing plays when the notification stream volume is zero.
            if (!player.isPlaying() && isNoticeSound) {
                //ACM中sound为true 并且通知音量不为零的时候,播放音频
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                    return;
                }
                // The shared player is reset before setDataSource because it may still hold the
                // previous tone. The completion listener resets it again once the tone ends.
                player.reset();
                Uri alert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION); //获取系统默认通知铃声
                player.setDataSource(context, alert);
                LogUtils.debug(TAG, alert.toString());
                player.prepare();
                player.start();
                LogUtils.debug(TAG, "play voice");
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, e.toString());
        }
    }

    private void updateEtohUserInfo(String userId) {
        EtohUser user = DBManager.getEtohUserDaoAdapter().getEtohUser(userId);
        // The user is fetched over HTTP only when no local record exists.
        if (user == null) {
            List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userId);
            DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
        }
    }

    /**
     * 把返回日志记录到文件中
     */
    public static void saveRespLog(String str) {
        StringBuilder builder = new StringBuilder();
        builder.append("SOCKET:");
        builder.append(DateUtils.date2StringBySecond(new Date())).append("：");
        builder.append("\t").append(str);

        File file = new File(Constants.LOG_OUT_PATH);
        // The log directory is created before the write.
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtils.writeLogcat(builder.toString(), Constants.LOG_OUT_PATH + "respLog.log", AppApplication.getApplication());
    }

    /**
     * 更新群详情，与本地相对照，需要同步本地字段
     *
     * @param groupId
     * @return
     */
    public GroupDetailResponse updateGroupInfoFull(String groupId, MsgGroup msgGroup) {

        return updateGroupInfoFull(groupId, msgGroup, false);
    }

    /**
     * 更新群详情，与本地相对照，需要同步本地字段<br>
     * <~和updateGroupInfo的区别是本方法需要使用人员HTTP接口获取人员的个人信息，不想使用本接口的地方调updateGroupInfo>
     *
     * @param groupId 群组Id
     * @param msgGroup 本地的群组对象
     * @param isFromQrCode 是否是 来自二维码
     * @return
     */
    public GroupDetailResponse updateGroupInfoFull(String groupId, MsgGroup msgGroup, boolean isFromQrCode) {
        Set<String> userIds = new HashSet<String>();
        //MsgGroup 可能时null
        GroupDetailResponse response = updateGroupInfo(groupId, msgGroup == null ? "00000000000000000000000000000000"
                : msgGroup.getMemberHash(), userIds, isFromQrCode);
        // userIds is filled by updateGroupInfo. Ids already stored locally are removed, so only
        // the missing users are fetched over HTTP.
        userIds = response.getUserIds();
        Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(userIds);
        userIds.removeAll(existsSet);
        if (!userIds.isEmpty()) {
            // 如果群内有人员本地不存在，就去用人员接口拿
            List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userIds.toArray(new String[userIds.size()]));
            DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
        }
        return response;
    }

    /**
     * 更新群详情，判断是否与本地同步，同步则需要更新本地的一些字段
     *
     * @param groupId
     * @param memberHash，群成员的Md5
     * @return
     */
    public GroupDetailResponse updateGroupInfo(String groupId, String memberHash, Set<String> userIds) {

        return updateGroupInfo(groupId, memberHash, userIds, false);
    }

    /**
     * 更新群详情，判断是否与本地同步，同步则需要更新本地的一些字段
     *
     * @param groupId
     * @param memberHash，群成员的Md5
     * @param userIds，返回的群成员id
     * @param isFromQrCode，是否是来自二维码
     * @return
     */
    public GroupDetailResponse updateGroupInfo(String groupId, String memberHash, Set<String> userIds,
            boolean isFromQrCode) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("groupId", groupId);
        map.put("memberHash", memberHash);
        // The last nickname update time is stored per group under a key that includes the groupId.
        long time = ACMForSocketProcess.getLong(loginedUser.getUserId(),
                "group.nickname.updatetime" + groupId);
        LogUtils.debug(TAG, "请求群资料接口时间戳time：" + time + "，memberHash：" + memberHash);
        map.put("updateTime", time);
        map.put("isFromQrcode", isFromQrCode ? 1 : 0);
        String jsonParams = NewTypeSocketUtil.getJsonStringParams(map);
        GroupDetailVersionII detailVersionII = new GroupDetailVersionII(jsonParams);
        String mId = UUIDUtils.createId();
        int state = 0;
        try {
            // The call waits up to 6000 ms. On timeout, or on a response of any other type, the
            // state stays 0.
            AbstractMessage resp = sendMessage2WaitResponse(null, mId, detailVersionII, 6000);
            if (resp instanceof GroupDetailVersionIIResp) {
                GroupDetailVersionIIResp rm = (GroupDetailVersionIIResp) resp;
                // userIds is an output parameter here, and the returned GroupDetailResponse wraps
                // this same set.
                state = JsonRespHandleUtils.handleGroupDetailVersionIIResp(context, rm.getReturnJson(), groupId, userIds,
                        loginedUser, isFromQrCode);
            }
        } catch (TimeoutException e) {
            LogUtils.error(TAG, "获取群组详情失败！");
            state = 0;
        }
        return new GroupDetailResponse(userIds, state);

    }

    public void addGroupMember(ArrayList<String> memberUserIds, String msgGroupId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("groupId", msgGroupId);
        map.put("groupName", "");
        // Members are added through the group-create message with isNew 0 and an empty name and
        // master.
        map.put("isNew", 0);
        map.put("masterId", "");
        map.put("memberIds", memberUserIds);
        String jsonParams = NewTypeSocketUtil.getJsonStringParams(map);
        GroupCreateVerisonII groupCreateVerisonII = new GroupCreateVerisonII(jsonParams);
        try {
            LogUtils.debug("groupMember", "发送加人协议");
            AbstractMessage resp = sendMessage2WaitResponse(null, null, groupCreateVerisonII, 6000);
            // The result goes out as a broadcast: isSuccess true with the response JSON, or false
            // with isTimeOut. A response of any other type sends no broadcast at all.
            if (resp instanceof GroupCreateVerisonIIResp) {
                LogUtils.debug("groupMember", "加人协议响应");
                GroupCreateVerisonIIResp gr = (GroupCreateVerisonIIResp) resp;

                Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_ADD_UPLOAD);
                intent.putExtra("isSuccess", true);
                intent.putExtra("respJson", gr.getReturnJson());
                intent.putExtra("memberUserIds", memberUserIds);
                context.sendBroadcast(intent);
            }
        } catch (TimeoutException e) {
            Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_ADD_UPLOAD);
            intent.putExtra("isSuccess", false);
            intent.putExtra("isTimeOut", true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 将其他人移除群组
     *
     * @param toId          群组Id
     * @param etohUser      人员对象
     * @param portraitKey   头像key
     */
    public void removeGroupMember(String toId, EtohUser etohUser, String portraitKey) {
        GroupExitMessage message = new GroupExitMessage(toId, etohUser.getUserId());
        try {
            LogUtils.debug("groupMember", "发送删人协议");
            AbstractMessage resp = sendMessage2WaitResponse(null, null, message, 6000);
            if (resp instanceof GroupExitRespMessage) {
                LogUtils.debug("groupMember", "删人协议响应");
                GroupExitRespMessage m = (GroupExitRespMessage) resp;

                Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_DELETE_UPLOAD);
                // isSuccess only means a reply arrived, and responseSuccess carries the server's
                // own result.
                intent.putExtra("isSuccess", true);
                intent.putExtra("etohUser", etohUser);
                intent.putExtra("responseSuccess", m.isSuccess());
                intent.putExtra("groupHash", m.getGroupHash());
                intent.putExtra("icon", portraitKey);
                context.sendBroadcast(intent);
            }
        } catch (TimeoutException e) {
            Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_DELETE_UPLOAD);
            intent.putExtra("isSuccess", false);
            intent.putExtra("isTimeOut", true);
            context.sendBroadcast(intent);
        }
    }
}
