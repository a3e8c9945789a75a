package com.selmelia.weike.android.socket;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.base.wpcf.util.DateUtils;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.FriendDaoAdapter;
import com.selmelia.weike.android.entity.Friend;
import com.selmelia.weike.android.entity.FriendRequest;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgGroupAt;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.model.user.UserModel;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.SecurityUtils;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.quatenex.weixinserver.enums.FriendRequestStateType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.ToClientBigBagMsgMessage;
import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.ToClientNoticeMessage;
import net.quatenex.weixinserver.message.ToClientRequestHandledMessage;
import net.quatenex.weixinserver.message.ToRequestFriendMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.SplitedMessage;
import net.quatenex.weixinserver.message.httptype.CancelMessage;
import net.quatenex.weixinserver.message.httptype.CircleInfoMessage;
import net.quatenex.weixinserver.message.httptype.CircleUnReadMessage;
import net.quatenex.weixinserver.message.httptype.GroupAtMessage;
import net.quatenex.weixinserver.message.httptype.PublicMsgDetailsMessage;
import net.quatenex.weixinserver.message.httptype.PublicOnlineMsgMessage;
import net.quatenex.weixinserver.message.httptype.SyncCPCMessage;
import net.quatenex.weixinserver.message.httptype.ToClientMsgStatusMessage;
import net.quatenex.weixinserver.message.httptype.resp.CancelRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupAtRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.ToClientMsgStatusRespMessage;
import net.quatenex.weixinserver.message.resp.FileUploadRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientRequestHandledRespMessage;
import net.quatenex.weixinserver.message.resp.ToRequestFriendRespMessage;
import org.apache.mina.core.session.IoSession;

/**
 * Holds one incoming server connection's state. Large messages arrive as numbered fragments and
 * are rebuilt here, and replies are handed to waiters keyed by message id.
 */
public class MsgClient {

    private static final String               TAG                  = MsgClient.class.getSimpleName();
    private volatile Context                  context;
    private volatile LoginedUser              loginedUser;
    /**
     * Keyed by message id, then by fragment sequence. An entry lives only until all fragments of
     * that id have arrived.
     */
    private final ConcurrentMap<String, ConcurrentMap<Integer, SplitedMessage>> splitedMessageMap        = new ConcurrentHashMap<String, ConcurrentMap<Integer, SplitedMessage>>();
    /**
     * Time the last fragment of each still-incomplete message id arrived. It is cleared together
     * with the fragment entry.
     */
    private final ConcurrentMap<String, Date>                                   splitedMessageHelpMap    = new ConcurrentHashMap<String, Date>();
    /**
     * Lets a caller wait for the reply to a message it sent. messageResponsed fills in the reply
     * and notifies on the wrapper.
     */
    private final ConcurrentMap<String, AbstractMessageWrap>                    messageId2RespMsgMap     = new ConcurrentHashMap<String, AbstractMessageWrap>();
    /**
     * Share of fragments received per message id, as 0 to 99.
     */
    private final ConcurrentMap<String, Integer>                                messageId2PercentMap     = new ConcurrentHashMap<String, Integer>();

    /**
     * Mutable holder that a waiter locks on. messageResponsed sets its message before notifying.
     */
    private class AbstractMessageWrap {
        AbstractMessage message;
    }


    public interface OnLoginSuccessListener {
        void doSomething();
    }



    /**
     * Writes only in dev mode; otherwise the call does nothing.
     */
    public void logChatRec(String str) {
        if (ApplicationConfigHelper.isDevMode()) {
            FileUtils.logToFile(com.selmelia.weike.android.util.DateUtils.currentDate2String() + "-------" + str + "\n", Constants.LOG_OUT_PATH + "/chatRec.log");
        }
    }

    private class WeixinClientHandler implements WpcfClientHandler {
        @Override
        public void kickedOutByServer() {
        }

        /**
         * 分割合并逻辑
         * 
         * @param messageId
         * @param msg
         * @return 当前合并的message，若没有合并好，则返回null
         */
        private AbstractMessage filterSplitedMessageToRealMessage(String messageId, SplitedMessage msg) {
            // Interning makes equal ids the same object, so the notifyAll below reaches anyone
            // synchronized on the interned id.
            messageId = messageId.intern();
            ConcurrentMap<Integer, SplitedMessage> splitedMessageMap = MsgClient.this.splitedMessageMap.get(messageId);
            if (splitedMessageMap == null) {
                splitedMessageMap = new ConcurrentHashMap<Integer, SplitedMessage>();
                // Another thread may have created the map first. Using the winner's map keeps
                // concurrently arriving fragments from landing in a discarded map.
                ConcurrentMap<Integer, SplitedMessage> temp = MsgClient.this.splitedMessageMap.putIfAbsent(messageId,
                        splitedMessageMap);
                if (temp != null) {
                    splitedMessageMap = temp;
                }
            }
            MsgClient.this.splitedMessageHelpMap.put(messageId, new Date());
            // A repeated sequence overwrites the earlier fragment, so duplicates never inflate the
            // count.
            splitedMessageMap.put(msg.getSequence(), msg);

            // Example: 3 of 8 fragments gives 37, since 37.5 is truncated. Even all 8 is stored as
            // 99, so 100 is never reported here.
            int percent = (int) (splitedMessageMap.size() * 100.0 / msg.getSplitedNum());
            if (percent >= 100) {
                percent = 99;
            }
            MsgClient.this.messageId2PercentMap.put(messageId, percent);

            // Wakes threads waiting on this id so they can read the new percent.
            synchronized (messageId) {
                messageId.notifyAll();
            }

            // Sequence 0 carries the totals for the whole message: fragment count, original
            // length, command and md5. Nothing is assembled until it arrives, even if every other
            // fragment is present.
            SplitedMessage firstMsg = splitedMessageMap.get(0);
            AbstractMessage resultMsg = null;
            if (firstMsg == null) {
                // 还没有碎片
            } else if (firstMsg.getSplitedNum() == splitedMessageMap.size()) {
                // 所有碎片都已经接收好
                MsgClient.this.splitedMessageMap.remove(messageId);
                MsgClient.this.splitedMessageHelpMap.remove(messageId);
                List<SplitedMessage> list = new ArrayList<SplitedMessage>(splitedMessageMap.values());
                // Map value order is unspecified, so fragments must be put back in sequence order
                // before joining.
                Collections.sort(list, new Comparator<SplitedMessage>() {
                    @Override
                    public int compare(SplitedMessage o1, SplitedMessage o2) {
                        return o1.getSequence() - o2.getSequence();
                    }
                });
                // Sized to the declared original length. Bodies totalling more than that make put
                // throw BufferOverflowException.
                ByteBuffer buf = ByteBuffer.allocate(firstMsg.getOriginalLength());
                for (SplitedMessage m : list) {
                    buf.put(m.getBody());
                }
                buf.flip();

                byte[] bs = new byte[buf.remaining()];
                buf.get(bs);
                // Bodies totalling less than the declared length end up here and produce null.
                if (bs.length != firstMsg.getOriginalLength()) {
                    // 正常程序不应该走这个分支
                } else {
                    // The rebuilt bytes must match the md5 sent in fragment 0; on mismatch the
                    // message is only logged and null is returned.
                    String md5 = SecurityUtils.encodeByMD5(bs);
                    if (!md5.equals(firstMsg.getMd5())) {
                        LogUtils.error(TAG, "md5不一致");
                    } else {
                        LogUtils.debug(TAG, "bs.length:" + bs.length);
                        // Decoded with the original command, not the fragment command.
                        resultMsg = AbstractMessage.fromBytes(firstMsg.getOriginalCommand(), bs);
                    }
                }
            } else {
                // 碎片没收集齐
            }

            return resultMsg;
        }

        @Override
        public void receivedMessage(IoSession session, String serverName, String messageId, int command,
                                    byte[] messageBody) {
            LogUtils.debug(TAG, "receivedMessage----command=" + command + ",byte[] size = " + messageBody.length);
            LogUtils.debug(TAG + "mytime", "mytime:" + (new Date()).getTime());
            // Commands that do not decode give null and are ignored.
            AbstractMessage message = AbstractMessage.fromBytes(command, messageBody);
            if (message == null) {
                return;
            }
            LogUtils.debug(TAG, "MessageType = " + message.getClass());
            messageId = messageId.intern();// 用户分割大消息用
            if (message instanceof SplitedMessage) {
                LogUtils.debug(TAG, "收到分割的消息");
                SplitedMessage sm = (SplitedMessage) message;
                // Returns null until the last missing fragment arrives. Only that final call goes
                // on to dispatch the rebuilt message.
                AbstractMessage temp = filterSplitedMessageToRealMessage(messageId, sm);
                if (temp == null) {// 还没有收到合适的消息
                    return;
                } else {
                    message = temp;
                }
            }

            // 回复消息并发送广播进行界面相应更新
            if (message instanceof ToClientMsgMessage) {
                // In GuanKong mode online, offline and PC-sync chat messages are dropped without
                // any handling.
                if (AreaPackageConfig.isGuanKong()) {
                    LogUtils.debug(TAG, "管控不能收取在线消息");
                } else {
                    dealToClientMsgMessage(message);
                }
            } else if (message instanceof ToClientBigBagMsgMessage) {
                if (AreaPackageConfig.isGuanKong()) {
                    LogUtils.debug(TAG, "管控不能收取离线消息");
                } else {
                    dealToClientBigBagMsgMessage(message);
                }
            } else if (message instanceof PublicOnlineMsgMessage) {
                dealPublicOnlineMsgMessage(message, messageId);
            } else if (message instanceof PublicMsgDetailsMessage) {
                dealPublicMsgDetailsMessage(message, messageId);
            }else if(message instanceof CircleInfoMessage){
                dealMyCircleList(message);
            }else if(message instanceof CircleUnReadMessage){
                dealCircleUnreadMessageOffLine(message, messageId);
            }
            else if (message instanceof ToRequestFriendMessage) {
                ToRequestFriendMessage toRequestFriendMessage = (ToRequestFriendMessage) message;
                // The request is acknowledged to the server before it is stored locally.
                MsgClient.this.sendMessage(null, UUIDUtils.createId(),
                        new ToRequestFriendRespMessage(toRequestFriendMessage.getFromUserId()));
                (new UserModel(context)).addNotExistUserByUserIds(MsgClient.this.loginedUser,
                        toRequestFriendMessage.getFromUserId());
                FriendRequest friendRequest = new FriendRequest();
                friendRequest.setId(toRequestFriendMessage.getId());
                friendRequest.setUserId(toRequestFriendMessage.getUserId());
                friendRequest.setFromUserId(toRequestFriendMessage.getFromUserId());
                friendRequest.setState(FriendRequestStateType.WAIT4HANDLE.getValue());
                friendRequest.setVerifyMessage(toRequestFriendMessage.getVerifyMessage());
                friendRequest.setCreationTime(toRequestFriendMessage.getCreationTime());
                friendRequest.setIsRead(0);
                boolean isAddorModify = DBManager.getFriendRequestDaoAdapter().addOrModifyFriendRequset(
                        friendRequest);
                // 更新请求者的用户信息
                MsgClient.this.updateEtohUserInfo(friendRequest.getFromUserId());
                // The same fixed id is used to add and to update the entry. If the entry already
                // exists, only its modify time is refreshed.
                if (AreaPackageConfig.isShowNewHome()) {
                    boolean addSuccess = DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(
                            new HomePageMsg(MsgClient.this.loginedUser.getUserId(), NewMsgTypeEnum.NEW_FRIEND,
                                    "22222222222", toRequestFriendMessage.getCreationTime()));
                    if (!addSuccess) {
                        DBManager.getHomePageMsgListDaoAdapter().modifyModifyTime("22222222222",
                                NewMsgTypeEnum.NEW_FRIEND.getValue(), MsgClient.this.loginedUser.getUserId());
                    }
                }
                // Listeners are told only when the request row was added or changed.
                if (isAddorModify) {
                    Intent intent = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE);
                    context.sendBroadcast(intent);
                }
            } else if (message instanceof ToClientNoticeMessage) {
                dealToClientNoticeMessage(message, messageId);
            } else if (message instanceof ToClientRequestHandledMessage) {
                // Every handled-request notice is acknowledged, whatever its handle code.
                MsgClient.this.sendMessage(null, UUIDUtils.createId(), new ToClientRequestHandledRespMessage());
                ToClientRequestHandledMessage toClientRequestHandledMessage = (ToClientRequestHandledMessage) message;
                // Only handle code 3 changes local data: the request is marked AGREE and read, and
                // the friend is added if not already present.
                if (toClientRequestHandledMessage.getHandleCode() == 3) {
                    Intent intent = new Intent(Constants.ACTION_FRIEND_CHANGE);
                    intent.putExtra("isForceUpdate", true);
                    context.sendBroadcast(intent);

                    DBManager.getNewFriendDao().updateState(MsgClient.this.loginedUser.getUserId(),
                            toClientRequestHandledMessage.getFromUserId(), FriendRequestStateType.AGREE.getValue());
                    DBManager.getNewFriendDao().updateOneReaded(MsgClient.this.loginedUser.getUserId(),
                            toClientRequestHandledMessage.getFromUserId());

                    FriendDaoAdapter friendDaoAdapter = DBManager.getFriendDaoAdapter();
                    boolean isFriend = friendDaoAdapter.isFriendByUserIdAndFriendUserId(
                            MsgClient.this.loginedUser.getUserId(), toClientRequestHandledMessage.getFromUserId());
                    if (!isFriend) {
                        Friend friend = new Friend(MsgClient.this.loginedUser.getUserId(),
                                toClientRequestHandledMessage.getFromUserId());
                        friendDaoAdapter.addFriend(friend);
                    }
                }
            } else if (message instanceof ToClientMsgStatusMessage) {
                // 用于接收离线消息到达后服务器主动通知消息已读未读状态
                dealToClientMsgStatusMessage(message);
            } else if (message instanceof GroupAtMessage) {
                // 用于接收离线时@消息，做为@提醒或者强制查看
                dealGroupAtMessage(message);
            } else if (message instanceof CancelMessage) {
                dealCancelMessage(message, messageId);
            } else if (message instanceof SyncCPCMessage) {
                if (AreaPackageConfig.isGuanKong()) {
                    LogUtils.debug(TAG, "管控不能收取PC同步消息");
                } else {
                    dealSyncMessage(message);
                }
            }
        }

        @Override
        public void messageResponsed(String serverName, String messageId, int command, byte[] messageBody) {
            // Replies can also be fragmented and go through the same reassembly as incoming
            // messages.
            AbstractMessage message = AbstractMessage.fromBytes(command, messageBody);
            if (message == null) {
                return;
            }
            if (message instanceof SplitedMessage) {
                LogUtils.debug(TAG, "收到分割的消息响应");
                SplitedMessage sm = (SplitedMessage) message;
                AbstractMessage temp = filterSplitedMessageToRealMessage(messageId, sm);
                if (temp == null) {// 还没有收到合适的消息
                    return;
                } else {
                    message = temp;
                }
            }
            LogUtils.debug(TAG, "messageResponsed:" + message.getClass().getSimpleName());
            AbstractMessageWrap amw = messageId2RespMsgMap.get(messageId);
            if (amw != null) {
                LogUtils.debug(TAG, "messageResponsed:amw = " + amw + ",message = " + message);
                // Set before notifying so a woken waiter finds the reply in the wrapper.
                amw.message = message;
                synchronized (amw) {
                    amw.notifyAll();
                }
            }

            // 图片上传成功后
            if (message instanceof FileUploadRespMessage) {
                FileUploadRespMessage msg = (FileUploadRespMessage) message;
                // Carries the messageId so the sender can match the upload result to its own
                // message.
                Intent intent = new Intent("action.weixin.message.uploaded");
                intent.putExtra("messageId", messageId);
                intent.putExtra("tip", msg.getPicsTip());
                intent.putExtra("url", msg.getUrl());
                context.sendBroadcast(intent);
            }
        }

        private void dealToClientMsgStatusMessage(AbstractMessage message) {
            ToClientMsgStatusMessage m = (ToClientMsgStatusMessage) message;

            // With empty or unparsable JSON, isRead stays 0 and msgIds stays empty, so nothing is
            // updated or sent.
            int isRead = 0;
            List<String> msgIds = new ArrayList<String>();
            String json = m.getParamsJson();
            LogUtils.debug(TAG, "服务器发送给发起者已读未读状态：" + json);
            logChatRec("status" + json);
            if (!Validators.isEmpty(json)) {
                JSONObject object = JSON.parseObject(json);
                if (object != null) {
                    isRead = object.getIntValue("isRead");
                    JSONArray array = object.getJSONArray("msgIds");
                    if (array != null) {
                        msgIds = JSON.parseArray(array.toJSONString(), String.class);
                    }
                }
            }
            // readStatus keeps the server's raw 0/1 for the reply. isRead becomes the ChatSendEnum
            // value used for the database and the broadcast. Other raw values pass through
            // unchanged.
            int readStatus = isRead;
            if (isRead == 0) {
                isRead = ChatSendEnum.UNREAD.getValue();
            } else if (isRead == 1) {
                isRead = ChatSendEnum.READED.getValue();
            }

            List<MsgDetail> localMsgDetails = DBManager.getMsgDetailDaoAdapter().getMsgs(
                    loginedUser.getUserId(), ToType.USER.getValue());
            if (!Validators.isEmpty(localMsgDetails)) {
                List<String> localMsgIds = new ArrayList<String>();
                for (MsgDetail msgDetail : localMsgDetails) {
                    localMsgIds.add(msgDetail.getId());
                }
                // 取出共同部分
                msgIds.retainAll(localMsgIds);
                // 更新消息状态
                if (!Validators.isEmpty(msgIds)) {
                    DBManager.getMsgDetailDaoAdapter().modifyMsgSents(msgIds, loginedUser.getUserId(),
                            isRead);
                    // 回复服务器
                    JSONObject object = new JSONObject();
                    object.put("isRead", readStatus);
                    object.put("msgIds", msgIds);
                    String returnJson = object.toJSONString();
                    ToClientMsgStatusRespMessage respMessage = new ToClientMsgStatusRespMessage(returnJson);
                    sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), respMessage);
                    // 广播内容改变
                    Intent intent = new Intent(Constants.ACTION_REFRESH_CHAT_ADAPTER);
                    intent.putExtra("isRead", isRead);
                    intent.putStringArrayListExtra("msgIds", (ArrayList<String>) msgIds);
                    context.sendBroadcast(intent);

                    noticeToHomePageForLocalRefresh();
                }
            } else{
                // Reached only when there are no local user-to-user messages at all.
                LogUtils.debug(TAG, "本地没有不是已读状态的消息");
            }
        }

        // 用于处理离线@消息的情况：返回客户端的格式
        /*
         * { "atMsg": [ { "gId": "", //群组 id "msgId":"", //消息 id "text":"", //消息
         * 内容 "time":0, //时间戳 }, ... ]}
         */
        private void dealGroupAtMessage(AbstractMessage message) {
            LogUtils.debug(TAG, "离线@消息");
            GroupAtMessage m = (GroupAtMessage) message;
            String json = m.getParamsJson();
            List<MsgGroupAt> atMsgList = new ArrayList<MsgGroupAt>();
            // The reply echoes just gId and msgId of each entry; text and time are stored but not
            // returned.
            JSONArray returnArray = new JSONArray();
            if (!Validators.isEmpty(json)) {
                JSONObject object = JSON.parseObject(json);
                if (object != null && object.containsKey("atMsg")) {
                    JSONArray array = object.getJSONArray("atMsg");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject atMessage = array.getJSONObject(i);
                            if (atMessage != null) {
                                JSONObject returnObject = new JSONObject();
                                MsgGroupAt msgGroupAt = new MsgGroupAt();
                                if (atMessage.containsKey("gId")) {
                                    msgGroupAt.setGroupId(atMessage.getString("gId"));
                                    returnObject
                                            .put("gId",
                                                    atMessage.getString("gId"));
                                }
                                if (atMessage.containsKey("msgId")) {
                                    msgGroupAt.setMsgId(atMessage.getString("msgId"));
                                    returnObject.put("msgId",
                                            atMessage.getString("msgId"));
                                }

                                if (atMessage.containsKey("text")) {
                                    msgGroupAt.setContent(atMessage.getString("text"));
                                }
                                if (atMessage.containsKey("time")) {
                                    msgGroupAt.setReceiveTime(atMessage.getLongValue("time"));
                                }
                                // Stored under the current user, since the server entries carry no
                                // user id.
                                msgGroupAt.setUserId(loginedUser.getUserId());
                                atMsgList.add(msgGroupAt);

                                returnArray.add(returnObject);
                            }
                        }
                    }
                }
            }
            // Runs, and the reply below is sent, even when the JSON is empty. In that case both
            // use an empty list.
            DBManager.getMsgGroupAtDao().addOrUpdateAtMessages(
                    atMsgList.toArray(new MsgGroupAt[atMsgList.size()]));
            // 回复服务器
            JSONObject object = new JSONObject();
            object.put("atMsg", returnArray);
            GroupAtRespMessage respMessage = new GroupAtRespMessage(object.toJSONString());
            sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), respMessage);
            noticeToHomePageForLocalRefresh();
        }

        // 处理移动端消息撤回
        private void dealCancelMessage(AbstractMessage message, String messageId) {
            CancelMessage cancelMessage = (CancelMessage) message;
            String json = cancelMessage.getParamsJson();
            if (!Validators.isEmpty(json)) {
                JSONArray jsonArray = JSON.parseObject(json).getJSONArray("cancelIds");
                List<String> ids = JSON.parseArray(jsonArray.toJSONString(), String.class);
                DBManager.getMsgDetailDaoAdapter().batchUpdateCancel(ids);
                // The reply echoes the server's JSON unchanged. It reuses the incoming messageId,
                // unlike the other replies, which take a fresh id.
                CancelRespMessage cancelRespMessage = new CancelRespMessage(json);
                MsgClient.this.sendMessage(null, messageId, cancelRespMessage);
            }
        }
    }

}
