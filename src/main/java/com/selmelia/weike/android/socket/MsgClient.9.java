package com.selmelia.weike.android.socket;
import android.content.Context;
import android.content.Intent;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.weike.android.activity.subscription.SubscriptionMsgListActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.CircleMessage;
import com.selmelia.weike.android.entity.CircleShare;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.enums.MessageStatusEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.ShareTypeEnum;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.JsonRespHandleUtils;
import com.selmelia.weike.android.util.JsonUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.SecurityUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.PublicMsgDetailsMessage;
import net.quatenex.weixinserver.message.httptype.PublicOnlineMsgMessage;
import net.quatenex.weixinserver.message.httptype.resp.CircleUnReadRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.PublicMsgDetailsRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.PublicOnlineMsgRespMessage;

public class MsgClient {
    
    private static final String TAG = MsgClient.class.getSimpleName();

    /**
     * These fields are volatile, so a value set on one thread is seen by handler callbacks running
     * on another.
     */
    private volatile LoginedUser loginedUser;

    private volatile Context context;
    
    private NoticeDB noticeDB;
    
    /**
     * This handles server messages for circles and public accounts. Each handler writes to the
     * local database, acknowledges by message id, and refreshes the home page list.
     */
    private class WeixinClientHandler implements WpcfClientHandler {
        
        /**
         * 更新圈子未读数等信息
         */
        private void updateCircleInfos(String circleId, String ownerId, long shareTime, String realName, String summary, int unReadStatus) {
            // Both ids are needed to find the circle row, so with either one empty nothing is
            // updated.
            if (Validators.isEmpty(circleId) || Validators.isEmpty(ownerId)) {
                return;
            }

            // The preview stays empty unless both parts exist. For example, "Ann" and "hi" give
            // "Ann:hi".
            String content = "";
            if (!Validators.isEmpty(realName) && !Validators.isEmpty(summary)) {
                content = realName + ":" + summary;
            }

            // 动态列表未读数等信息更新
            DBManager.getCircleListDao().updateCircle(circleId, ownerId, shareTime, content);
            DBManager.getCircleListDao().updateUnReadStatus(circleId, ownerId, unReadStatus);
        }

        /**
         * This handles an offline group space notice: it records the newest share, stores praises
         * and comments, then acknowledges the latest time seen.
         */
        private void dealGroupSpaceOffLine(org.json.JSONObject object, String messageId) throws org.json.JSONException {

            // 离线-动态
            String id = JsonUtils.getString(object, "circleId");
            String shareUserId = JsonUtils.getString(object, "shareUserId");
            String realName = JsonUtils.getString(object, "realName");
            String summary = JsonUtils.getString(object, "summary");
            long shareTime = JsonUtils.getLong(object, "shareTime");
            // This starts the acknowledged time at the share time. It is raised below to the
            // newest praise or comment. For example, a share at 1000 with comments at 1200 and 900
            // acknowledges 1200.
            long timestamp = shareTime;
            LogUtils.debug(TAG, "离线-最新动态时间：" + timestamp);

            // 确保此群在本地数据库有个群聊记录
            MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(id, loginedUser.getUserId());
            if (msgGroup == null) {
                // This creates the local group record first, so the chat message added below has a
                // group to belong to.
                updateGroupInfoFull(id, null);
            }

            // 增加群聊消息显示
            if (!realName.equals("") || !summary.equals("") || shareTime != 0) {
                List<CircleShare> circleList = DBManager.getCircleShareDao().getCircleListById(id, loginedUser.getUserId());
                // Only the first stored share is compared, and the chat entry is added only if
                // that share is strictly older. For example, a stored 1000 against a shareTime of
                // 1500 adds it, while an equal 1000 skips it, so a repeated offline notice does
                // not add a second entry.
                if (Validators.isEmpty(circleList) || circleList.get(0).getCreationTime() < shareTime) {
                    String shareId = JsonUtils.getString(object, "shareId");
                    addGroupSpaceChatMsg(shareUserId, id, "我在群空间发了一条新动态", shareTime, shareId);

                    // 群空间主页消息显示
                    DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(ToType.GROUP.getValue()), id, new Date(shareTime)));
                }
            }

            // 圈子消息
            List<CircleMessage> msgList = getPraiseAndCommentList(object);
            if (!Validators.isEmpty(msgList)) {
                for (int i = 0; i < msgList.size(); i++) {
                    CircleMessage msg = msgList.get(i);
                    if(timestamp < msg.getCreationTime()){
                        timestamp = msg.getCreationTime();
                    }
                }
            }

            noticeToHomePageForLocalRefresh();
            LogUtils.debug(TAG, "离线-最新赞评论时间：" + timestamp);

            // 确认收到离线消息圈子未读数
            sendCircleUnReadRespMsg(id, timestamp, messageId);
        }

        /**
         * This acknowledges an offline circle notice with the circle id and the latest time
         * processed. It is sent with a null recipient id.
         */
        private void sendCircleUnReadRespMsg(String circleId, long timestamp, String messageId) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("circleId", circleId);
            jsonObject.put("timestamp", timestamp);

            CircleUnReadRespMessage circleUnReadRespMessage = new CircleUnReadRespMessage(jsonObject.toJSONString());
            sendMessage(null, messageId, circleUnReadRespMessage);
        }

        /**
         * 解析赞评论数组
         */
        private List<CircleMessage> getPraiseAndCommentList(org.json.JSONObject object) throws org.json.JSONException {
            // Either array may be missing, and a missing one adds nothing.
            org.json.JSONArray commentArr = JsonUtils.getJSONArray(object, "commentList");
            org.json.JSONArray praiseArr = JsonUtils.getJSONArray(object, "praiseList");

            List<CircleMessage> msgList = new ArrayList<CircleMessage>();

            if (commentArr != null) {
                for (int i = 0; i < commentArr.length(); i++) {
                    org.json.JSONObject commentJsonObject = commentArr.getJSONObject(i);
                    
                    CircleMessage circleMessage = new CircleMessage();
                    circleMessage.setId(JsonUtils.getString(commentJsonObject, "id"));
                    circleMessage.setCircleId(JsonUtils.getString(commentJsonObject, "circleId"));
                    circleMessage.setCreationTime(JsonUtils.getLong(commentJsonObject, "creationTime"));
                    circleMessage.setHeadIconUrl(JsonUtils.getString(commentJsonObject, "avatarUrl"));
                    circleMessage.setOwerUserId(loginedUser.getUserId());
                    circleMessage.setRealName(JsonUtils.getString(commentJsonObject, "realName"));
                    // Comments keep their server id and word text. Praises below get a derived id
                    // and empty words.
                    circleMessage.setShareType(ShareTypeEnum.COMMENT.getValue());
                    circleMessage.setStatus(MessageStatusEnum.RECEIVED.getValue());
                    circleMessage.setDocId("");
                    circleMessage.setDocName("");
                    circleMessage.setDocType(JsonUtils.getInt(commentJsonObject, "docType"));
                    circleMessage.setSounds("");
                    circleMessage.setTimeLength(JsonUtils.getLong(commentJsonObject, "timeLength"));
                    circleMessage.setTitle(JsonUtils.getString(commentJsonObject, "shareTitle"));
                    circleMessage.setTopId(JsonUtils.getString(commentJsonObject, "shareId"));
                    circleMessage.setTopPics(JsonUtils.getString(commentJsonObject, "sharePics"));
                    circleMessage.setTopShareType(JsonUtils.getInt(commentJsonObject, "shareType"));
                    circleMessage.setTopSounds("");
                    circleMessage.setTopWords(JsonUtils.getString(commentJsonObject, "shareWords"));
                    circleMessage.setUserId(JsonUtils.getString(commentJsonObject, "userId"));
                    circleMessage.setWords(JsonUtils.getString(commentJsonObject, "word"));
                    
                    msgList.add(circleMessage);
                }
            }
            if (praiseArr != null) {
                for (int i = 0; i < praiseArr.length(); i++) {
                    org.json.JSONObject praiseJsonObject = praiseArr.getJSONObject(i);
                    
                    CircleMessage circleMessage = new CircleMessage();
                    String shareId = JsonUtils.getString(praiseJsonObject, "shareId");
                    String userId = JsonUtils.getString(praiseJsonObject, "userId");
                    // Praises carry no id of their own, so one is built as the MD5 of shareId
                    // followed by userId. The same user praising the same share always yields the
                    // same id.
                    circleMessage.setId(SecurityUtils.encodeByMD5(shareId + userId));
                    circleMessage.setCircleId(JsonUtils.getString(praiseJsonObject, "circleId"));
                    circleMessage.setCreationTime(JsonUtils.getLong(praiseJsonObject, "creationTime"));
                    circleMessage.setHeadIconUrl(JsonUtils.getString(praiseJsonObject, "avatarUrl"));
                    circleMessage.setOwerUserId(loginedUser.getUserId());
                    circleMessage.setRealName(JsonUtils.getString(praiseJsonObject, "realName"));
                    circleMessage.setShareType(ShareTypeEnum.PRAISE.getValue());
                    circleMessage.setStatus(MessageStatusEnum.RECEIVED.getValue());
                    circleMessage.setDocId("");
                    circleMessage.setDocName("");
                    circleMessage.setDocType(JsonUtils.getInt(praiseJsonObject, "docType"));
                    circleMessage.setSounds("");
                    circleMessage.setTimeLength(JsonUtils.getLong(praiseJsonObject, "timeLength"));
                    circleMessage.setTitle(JsonUtils.getString(praiseJsonObject, "shareTitle"));
                    circleMessage.setTopId(shareId);
                    circleMessage.setTopPics(JsonUtils.getString(praiseJsonObject, "sharePics"));
                    circleMessage.setTopShareType(JsonUtils.getInt(praiseJsonObject, "shareType"));
                    circleMessage.setTopSounds("");
                    circleMessage.setTopWords(JsonUtils.getString(praiseJsonObject, "shareWords"));
                    circleMessage.setUserId(userId);
                    circleMessage.setWords("");
                    
                    msgList.add(circleMessage);
                }
            }

            // An empty list means nothing was received, so no batch insert is made.
            if (!Validators.isEmpty(msgList)) {
                DBManager.getCircleMessageDao().addBatchMessage(msgList, loginedUser.getUserId());
            }
            
            return msgList;
        }

        /**
         * This handles a live public account message. Known accounts are acknowledged at once, and
         * unknown ones only after they are fetched.
         */
        private void dealPublicOnlineMsgMessage(final AbstractMessage message, final String messageId) {
            PublicOnlineMsgMessage msgMessage = (PublicOnlineMsgMessage) message;
            Subscription subscription = JsonRespHandleUtils.handlePublicOnlineMsgMessage(msgMessage.getParamsJson(), loginedUser.getUserId());
            if (subscription == null) {
                LogUtils.error(TAG, "dealPublicOnlineMsgMessage respJson null");
                return;
            }

            // 数据库没有缓存就去加载数据
            Subscription dbSubscription = DBManager.getSubscriptionDaoAdapter().getSubscriptionById(subscription.getUserId(), subscription.getId());
            // With no cached subscription, the subscription is fetched over HTTP and this method
            // returns at once. The acknowledgement is then sent only from the success callback, so
            // nothing is acknowledged here if the request does not succeed.
            if (dbSubscription == null) {
                BaseHttpTask baseHttpTask = new BaseHttpTask(context, false);
                baseHttpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
                    @Override
                    public void successCallback(Results result) {
                        Subscription resultSubscription = (Subscription)result.getObject();
                        // The fetched subscription is tied to the logged-in user before it is
                        // merged with the local last message.
                        resultSubscription.setUserId(loginedUser.getUserId());
                        resultSubscription = JsonRespHandleUtils.updatePublicLastMsgByLocalData(resultSubscription);
                        // 返回给对方已收到消息
                        respPublicOnlineMsg(resultSubscription, messageId);
                    }
                });
                baseHttpTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
                    @Override
                    public Object dataCallback(JSONObject dataJson) throws JSONException {
                        return JsonEntityUtils.getSubscription(dataJson, loginedUser);
                    }
                });
                Params params0 = new Params(loginedUser.getTicket());
                String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/public/getPublicInfoById.htm";
                Params params1 = new Params(url);
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("publicId", subscription.getId());
                dataMap.put("userId", loginedUser.getUserId());
                Params params2 = new Params(dataMap);
                // The task receives its arguments in this order: ticket, URL, then form data.
                baseHttpTask.execute(params0, params1, params2);
                return;
            }

            // 返回给对方已收到消息
            respPublicOnlineMsg(dbSubscription, messageId);
        }

        /**
         * This acknowledges a public account message with its id and update time in milliseconds,
         * refreshes the home page, and may raise a notification.
         */
        private void respPublicOnlineMsg(Subscription subscription, String messageId) {
            // 返回给对方已收到消息
            JSONObject resultObj = new JSONObject();
            resultObj.put("publicId", subscription.getId());
            resultObj.put("timestamp", subscription.getUpdateTime().getTime());
            PublicOnlineMsgRespMessage msgRespMessage = new PublicOnlineMsgRespMessage(resultObj.toString());
            sendMessage(loginedUser.getUserId(), messageId, msgRespMessage);
            
            // 通知首页的会话列表刷新
            noticeToHomePageForLocalRefresh();

            // 弹出后台提示
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
            // Without an account id, the notification opens the main screen instead of the message
            // list.
            if (!Validators.isEmpty(subscription.getId())) {
                broadcastIntent.setClass(context, SubscriptionMsgListActivity.class);
            } else {
                broadcastIntent.setClass(context, MainActivity.class);
            }
            broadcastIntent.putExtra("publicId", subscription.getId());
            
            String name = subscription == null ? "" : subscription.getName();

            // A notification is shown only when the stored state for "notice:" plus the account id
            // is on and there is content to show.
            boolean isNotice = noticeDB.getNoticeState("notice:" + subscription.getId());
            if (!Validators.isEmpty(subscription.getContent()) && isNotice) {
                notifyToWindow(subscription.getContent(), name, "publicMessage", true, broadcastIntent);
            }
        }

        /**
         * This handles a public message detail push, replying with the JSON built from its
         * parameters.
         */
        private void dealPublicMsgDetailsMessage(AbstractMessage message, final String messageId) {
            PublicMsgDetailsMessage msgMessage = (PublicMsgDetailsMessage) message;

            String respJson = JsonRespHandleUtils.handlePublicMsgDetailsMessage(msgMessage.getParamsJson(), loginedUser.getUserId());
            // An empty result means no acknowledgement is sent and no refresh happens.
            if (Validators.isEmpty(respJson)) {
                LogUtils.error(TAG, "dealPublicMsgDetailsMessage respJson null");
                return;
            }

            // 返回给对方已收到消息
            PublicMsgDetailsRespMessage msgRespMessage = new PublicMsgDetailsRespMessage(respJson);
            sendMessage(loginedUser.getUserId(), messageId, msgRespMessage);

            // 通知首页的会话列表刷新
            noticeToHomePageForLocalRefresh();
        }
    }

}
