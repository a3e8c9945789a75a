package com.selmelia.weike.android.socket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.weike.android.activity.mycircle.MyCircleActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.CircleMessage;
import com.selmelia.weike.android.entity.CircleShare;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.MyCircle;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.EventTypeEnum;
import com.selmelia.weike.android.enums.MessageStatusEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.ShareTypeEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.JsonUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.SecurityUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.CircleInfoMessage;
import net.quatenex.weixinserver.message.httptype.CircleUnReadMessage;

public class MsgClient {

    private static final String TAG = MsgClient.class.getSimpleName();

    /**
     * These are volatile so that values written on one thread are seen by the socket handler's
     * thread.
     */
    private volatile LoginedUser loginedUser;
    private volatile Context context;
    private NoticeDB noticeDB;
    private Handler handler;

    private class WeixinClientHandler implements WpcfClientHandler {

		/**
		 * 群空间更新
		 */
		private void dealGroupSpaceWork(String paramsJson, String content, String ToId, String msgId,
				Intent intent, Intent intent2) {
			// Every exception is caught and printed, so any broadcast or notification after a
			// failing step is skipped.
			try {
				//通知回话更新动态角标new_msg
				intent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
				JSONObject object = JSON.parseObject(paramsJson);
				LogUtils.debug(TAG, "在线-群空间新消息提醒promptStr：" + content);
				LogUtils.debug(TAG, "在线-群空间新消息提醒targetId：" + ToId);
				LogUtils.debug(TAG, "在线-群空间新消息提醒extJson：" + object.toString());
				int newsType = object.getIntValue("newsType");
				String realName = object.getString("realName");
				String shareTitle = object.getString("circleName");
				long creationTime = 0l;
				MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(ToId, loginedUser.getUserId());
				if(msgGroup == null){
					//更新群信息
					updateGroupInfoFull(ToId, null);
					//更新群信息
					msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(ToId, loginedUser.getUserId());
				}else{
					//判断群名是否更改
					if(!Validators.isEmpty(shareTitle) && !shareTitle.equals(msgGroup.getName())){
						//更新群信息
						updateGroupInfoFull(ToId, msgGroup);
						//更新群信息
						msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(ToId, loginedUser.getUserId());
						// msgGroup was reloaded just above, and this line then writes the server's
						// circleName over the local group name.
						DBManager.getMsgGroupDaoAdapter().updateGroupName(shareTitle, ToId);
						//发送群名变更广播通知群主界面
						Intent intentNam = new Intent(Constants.CHAT_GROUP_NAME_UPDATE);
						intentNam.putExtra("name_update", shareTitle);
						context.sendBroadcast(intentNam);
					}
				}
				//0：发表动态，1、2：评论，3：点赞
				if(newsType == 0){//发表动态
					// The sender name is prefixed only for new shares. For comments and praises
					// the prompt text is used as received.
					content = realName + content;
					creationTime = object.getLongValue("creationTime");
					String shareWords = object.getString("content");
					String shareId = object.getString("shareId");
					String shareUserId = object.getString("shareUserId");
					//群空间空动态
					String shareContent = "";
					if(!TextUtils.isEmpty(shareWords)){
						shareContent = shareWords;
					}
					int memberState = object.getIntValue("memberState");
					// memberState 3 gives 0 and every other value gives 1. The circle list below
					// uses the opposite default: anything other than 2 gives 0.
					int allowTopic = 1;
					if (memberState == 2) {
						allowTopic = 1;
					} else if (memberState == 3) {
						allowTopic = 0;
					} else {
						allowTopic = 1;
					}
					if(msgGroup.getAllowTopic() != allowTopic) {
						DBManager.getMsgGroupDaoAdapter().updateAllowTopic(allowTopic, ToId, loginedUser.getUserId());
					}
					//群空间消息提醒
					addGroupSpaceChatMsg(shareUserId, ToId, shareContent, creationTime, shareId);
					noticeToChatPage(shareId, ToId, shareUserId, realName, false, false);
				}else if(1 == newsType || 2 == newsType || 3 == newsType){//1、2：评论，3：点赞
					CircleMessage circleMessage = getCircleCommentOrPraise(object, newsType, ToId);
					creationTime = circleMessage.getCreationTime();
				}
				// creationTime stays 0 for any newsType other than 0 to 3, so no receipt is sent
				// for those. For types 1 to 3 the time comes from the stored comment or praise.
				if (creationTime != 0) { // 提醒服务端客户端已接收到回执
					sendCircleUnReadRespMsg(ToId, creationTime, msgId);
				}
				Date d = new Date(creationTime);
				// ------- 放到首页消息提醒列表的某个项下 -------
				boolean handleContinue = DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(
						new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(ToType.GROUP.getValue()), ToId, d));
				// The group version is saved only when the home page list add returns true.
				if (handleContinue) {
					saveNewVerToContactChatGroups(msgGroup, true);
				}
				//发送首页刷新广播
				context.sendBroadcast(new Intent(Constants.CHAT_SPACE_NOTICE_UPDATE));
				// An empty group id opens MainActivity instead of the circle page.
				if(Validators.isEmpty(ToId)){
					intent2.setClass(context, MainActivity.class);
				}else{
					intent2.setClass(context, MyCircleActivity.class);
				}
				intent2.putExtra("circleId", ToId);
				intent2.putExtra("circleName", shareTitle);
				intent2.putExtra("is_space", true);
				intent2.putExtra("messageNum", 1);
				// The per-group switch is keyed by "notice:" plus the group id plus the group type
				// value. A popup needs both that switch and non-empty content.
				boolean circleMessageNotice = noticeDB.getNoticeState("notice:" + ToId + ToType.GROUP.getValue());
				if (!Validators.isEmpty(content) && circleMessageNotice) {
					notifyToWindow(content, shareTitle, ToId, true, intent2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 群空间添加群空间消息
		 */
		private void addGroupSpaceChatMsg(String shareUserId, String groupId, String content, long creationTime, String shareId) {
			// The user's own shares are not stored and do not raise the unread count.
			if(!loginedUser.getUserId().equals(shareUserId)){
				// 加入消息数据库
				Date d = new Date(creationTime);
				// The share id becomes the message id, and the message is stored as already read.
				MsgDetail detail = new MsgDetail(shareId, loginedUser.getUserId(), shareUserId,
						ToType.GROUP.getValue(), groupId, false, MsgType.GROUPSPACE.getValue(), content,
						d, VoiceMsgType.READED, ChatSendEnum.READED.getValue(), 0, d);
				detail.setContentExt(Integer.toString(0));
				DBManager.getMsgDetailDaoAdapter().addDetails(detail);
				// Each share from someone else adds exactly 1 to the conversation's unread count.
				noticeDB.addIntVal("conversation_count:" + groupId, 1);
			}
		}

		/**
		 * 刷新圈子列表
		 */
		public void refreshCircleList(Intent intent) {
			//通知服务器刷新圈子列表
			handler.post(new Runnable(){
				@Override
				public void run() {
					BaseHttpTask task = new BaseHttpTask(context, false);
					task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
						@SuppressWarnings("unchecked")
						@Override
						public void successCallback(Results result) {
							List<MyCircle> circleList = (List<MyCircle>) result.getObject();
							// Only an empty list, not a null one, clears the local non-space
							// circles. Their ids are read first so that each circle's details can
							// be removed after the list rows are deleted.
							if(circleList != null && circleList.size() == 0){
								List<MyCircle> CircleLists = DBManager.getCircleListDao().getCircleListOnlySpaceOrNotByUserId(loginedUser.getUserId(), false);
								DBManager.getCircleListDao().removeAllNotSpaceCircle(loginedUser.getUserId());
								for (MyCircle circle : CircleLists) {
									DBManager.getCircleInfoDao().removeDetailByOwnerId(loginedUser.getUserId(), circle.getId());
								}
							}
							// Sent after every successful response, whether or not anything was
							// removed.
							context.sendBroadcast(intent);
						}
					});
					task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
						@Override
						public Object dataCallback(JSONObject jsonObject) throws JSONException {
							return JsonEntityUtils.getCircleList(jsonObject, loginedUser.getUserId(), EventTypeEnum.PAGE_DOWN.getValue());
						}
					});
					Params params0 = new Params(loginedUser.getTicket());
					String requestURL = loginedUser.getWebsiteConfig().getEtohUrl() + "/circle/my_circle.json";
					Params params = new Params(requestURL);
					HashMap<String, String> request = new HashMap<String, String>();
					request.put("userId", loginedUser.getUserId());
					request.put("updatestamp", "0");
					Params params1 = new Params(request);
					task.execute(params0, params, params1);
				}
			});
		}
		
		/**
		 * 处理我的圈子信息
		 */
		public void dealMyCircleList(AbstractMessage abstractMessage) {
			// Callers must pass a CircleInfoMessage, or this cast throws ClassCastException.
			CircleInfoMessage circleMessage = (CircleInfoMessage) abstractMessage;
			List<MyCircle> CircleLists = DBManager.getCircleListDao().getCircleListOnlySpaceOrNotByUserId(loginedUser.getUserId(), false);//获取本地的圈子列表
			List<MyCircle> newCircleLists = new ArrayList<MyCircle>(); //存放最新的圈子列表
			try {
				org.json.JSONObject jsonObject = new org.json.JSONObject(circleMessage.getParamsJson());
				LogUtils.debug(TAG, "离线-个人已加入的圈子列表:" + jsonObject.toString());
				org.json.JSONArray jsonArray = JsonUtils.getJSONArray(jsonObject, "circleList");//获取服务端的圈子列表
				String version = JsonUtils.getString(jsonObject, "version"); //获取圈子列表版本号
				if(jsonArray != null){
					for(int i = 0;i < jsonArray.length();i++){
						org.json.JSONObject object = jsonArray.getJSONObject(i);
						MyCircle circle = new MyCircle();
						circle.setId(JsonUtils.getString(object, "id"));
						circle.setName(JsonUtils.getString(object, "name"));
						circle.setHeadIcon(JsonUtils.getString(object, "logoPath"));
						// An empty version is stored as 0. Every circle in the list gets the same
						// version.
						circle.setUpdatestamp(Validators.isEmpty(version) ? 0l : Long.parseLong(version));
						circle.setOwner_id(loginedUser.getUserId());
						circle.setIsSpace(0);
						circle.setShareTime(0l);
						circle.setSummary("");
						circle.setUnReadStatus(0);
						int memberState = JsonUtils.getInt(object, "memberState");
						// Only 2 allows posting. 3 and every other value stores 0.
						if (memberState == 2) {//2：可发表内容
							circle.setAllowSendTopic(1);
						} else if (memberState == 3) {//3：不可发表内容
							circle.setAllowSendTopic(0);
						} else {//默认不可发表
							circle.setAllowSendTopic(0);
						}
						newCircleLists.add(circle);
					}
				}
				// This copy is taken before CircleLists is trimmed below, so the later removeAll
				// drops every circle that was stored locally and leaves only the new ones to
				// insert.
				List<MyCircle> addCircleList = new ArrayList<MyCircle>(CircleLists); //本地圈子列表副本
				if (!Validators.isEmpty(CircleLists)) {
					for (MyCircle circle : CircleLists) {
						for (MyCircle newCircle : newCircleLists) {
							// For each circle found both locally and on the server, the stored
							// name, icon and topic flag are refreshed.
							if(circle.getId().equals(newCircle.getId())){
								DBManager.getCircleListDao().updateNameIconAndAllowTopic(circle.getId(), newCircle.getName(), newCircle.getHeadIcon()
										, newCircle.getAllowSendTopic(), loginedUser.getUserId());
							}
						}
					}
					//从本地圈子列表中删除最新圈子列表
					CircleLists.removeAll(newCircleLists);
					//删除本地已不存在的圈子
					DBManager.getCircleListDao().deleteBatch(loginedUser.getUserId(), CircleLists);
				}
				//新圈子列表中删除原有的圈子列表
				newCircleLists.removeAll(addCircleList);
				//将新增圈子存入数据库
				DBManager.getCircleListDao().addBatchCircle(newCircleLists);
				Intent intent = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
				context.sendBroadcast(intent);
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 处理圈子未读信息
		 */
		public void dealCircleUnreadMessageOffLine(AbstractMessage abstractMessage, String msgId) {
			// Callers must pass a CircleUnReadMessage, or this cast throws ClassCastException.
			CircleUnReadMessage circleMessage = (CircleUnReadMessage) abstractMessage;
			try {
				org.json.JSONObject jsonObject = new org.json.JSONObject(circleMessage.getParamsJson());
				LogUtils.debug(TAG, "离线-未读消息：" + jsonObject.toString());
				// isSpace 1 means a group space. Every other value, including a missing one, is
				// handled as a circle.
				if(JsonUtils.getInt(jsonObject, "isSpace") == 1){//群空间
					dealGroupSpaceOffLine(jsonObject, msgId);
				}else{//微课圈
					dealCircleOffLine(jsonObject, msgId);
				}
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			}
		}

		private void dealCircleOffLine(org.json.JSONObject jsonObject, String msgId) throws org.json.JSONException {
			String circleId = JsonUtils.getString(jsonObject, "circleId");
			MyCircle circle = DBManager.getCircleListDao().getSingleCircle(circleId, loginedUser.getUserId());
			String shareUserId = JsonUtils.getString(jsonObject, "shareUserId"); //最新动态发送者id
			String realName = JsonUtils.getString(jsonObject, "realName");
			String msgStr = JsonUtils.getString(jsonObject, "summary");
			long creationTime = JsonUtils.getLong(jsonObject, "shareTime");
			long lastActiveStamp = creationTime;
			LogUtils.debug(TAG, "离线-最新动态时间：" + lastActiveStamp);
			// Only an entry with a name, a summary or a non-zero time counts as a latest share.
			if (!realName.equals("") || !msgStr.equals("") || creationTime != 0) { // 最新动态
				if(circle != null){
					boolean isFirstIn = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "isFirstIn_" + circleId);
					LogUtils.debug(TAG, "离线-是否是第一次进入圈子：" + isFirstIn);
					// On the first entry the time check is skipped and the summary is always
					// updated.
					if(isFirstIn){//第一次进入圈子，不需要判断最新动态时间
						updateCircleInfos(circle.getId(), circle.getOwner_id(), creationTime, realName, msgStr, 1);
					}else{
						List<CircleShare> circleMessageList = DBManager.getCircleShareDao().getCircleListById(circleId, loginedUser.getUserId());
						LogUtils.debug(TAG, "离线-最新动态：" + shareUserId);
						// When the latest share is the user's own, circle info is not updated
						// here.
						if(!shareUserId.equals(loginedUser.getUserId())){//最新动态不是自己消息，动态时间是否比本地最新时间晚
							if(!Validators.isEmpty(circleMessageList)){
								CircleShare share = circleMessageList.get(0);
								// The first element of the local list is taken as the newest
								// stored share.
								if(creationTime > share.getCreationTime()){//当前最新动态时间比本地数据库存储的最新动态时间晚
									updateCircleInfos(circle.getId(), circle.getOwner_id(), creationTime, realName, msgStr, 1);
								}
							}else{
								updateCircleInfos(circle.getId(), circle.getOwner_id(), creationTime, realName, msgStr, 1);
							}
						}
					}
				}else{
					// An unknown circle is stored with an empty name, topics allowed and unread
					// status 0. Its summary is filled only when both realName and summary are
					// non-empty.
					MyCircle circle2 = new MyCircle();
					circle2.setId(circleId);
					circle2.setName("");
					circle2.setOwner_id(loginedUser.getUserId());
					circle2.setUpdatestamp(0);
					circle2.setShareTime(creationTime);
					circle2.setAllowSendTopic(1);
					if(!Validators.isEmpty(realName) && !Validators.isEmpty(msgStr)){
						circle2.setSummary(realName + " ：" + msgStr);
					}else{
						circle2.setSummary("");
					}
					circle2.setUnReadStatus(0);
					DBManager.getCircleListDao().addCircle(circle2);
				}
			}
			//点赞通知、评论通知
			List<CircleMessage> circleMessageList = getPraiseAndCommentList(jsonObject);
			if(!Validators.isEmpty(circleMessageList)){
				// The receipt carries the newest of shareTime and every praise or comment time.
				// For example, shareTime 1000 with comments at 1500 and 1200 sends 1500.
				for (int j = 0;j < circleMessageList.size();j++) {
					CircleMessage message = circleMessageList.get(j);
					//获取最新时间
					if(lastActiveStamp < message.getCreationTime()){
						lastActiveStamp = message.getCreationTime();
					}
				}
			}
			//通知主界面刷新，取消动态提醒
			noticeToHomePageForLocalRefresh();
			LogUtils.debug(TAG, "离线-最新赞评论时间：" + lastActiveStamp);
			// On this offline path the receipt is sent even when lastActiveStamp is 0. The online
			// path sends it only for a nonzero creationTime.
			sendCircleUnReadRespMsg(circleId, lastActiveStamp, msgId);
		}

		/**
		 * Returns null, and stores nothing, when type is not 1, 2 or 3.
		 */
		private CircleMessage getCircleCommentOrPraise(JSONObject jsonObject, int type, String circleId) {
			CircleMessage circleMessage = null;
			if(1 == type || 2 == type){//1、2：评论
				circleMessage = new CircleMessage();
				circleMessage.setId(jsonObject.getString("id"));
				circleMessage.setCircleId(circleId);
				circleMessage.setCreationTime(jsonObject.getLongValue("creationTime"));
				circleMessage.setHeadIconUrl(jsonObject.getString("avatarUrl"));
				circleMessage.setRealName(jsonObject.getString("realName"));
				circleMessage.setOwerUserId(loginedUser.getUserId());
				circleMessage.setShareType(ShareTypeEnum.COMMENT.getValue());
				circleMessage.setStatus(MessageStatusEnum.RECEIVED.getValue());
				circleMessage.setDocId("");
				circleMessage.setDocName("");
				circleMessage.setDocType(jsonObject.getIntValue("docType"));
				circleMessage.setSounds("");
				circleMessage.setTimeLength(jsonObject.getLong("timeLength"));
				circleMessage.setTitle(jsonObject.getString("shareTitle"));
				circleMessage.setTopId(jsonObject.getString("shareId"));
				circleMessage.setTopPics(jsonObject.getString("sharePics"));
				circleMessage.setTopShareType(jsonObject.getIntValue("shareType"));
				circleMessage.setTopSounds("");
				circleMessage.setTopWords(jsonObject.getString("shareWords"));
				circleMessage.setUserId(jsonObject.getString("userId"));
				circleMessage.setWords(jsonObject.getString("word"));
			}else if(3 == type){//3：点赞
				String userId = jsonObject.getString("userId");
				String topId = jsonObject.getString("shareId");
				long creationTime = jsonObject.getLongValue("creationTime");
				circleMessage = new CircleMessage();
				// A praise id is the MD5 of shareId plus userId, so the same user praising the
				// same share always yields the same id.
				circleMessage.setId(SecurityUtils.encodeByMD5(topId + userId));
				circleMessage.setCircleId(circleId);
				circleMessage.setCreationTime(creationTime);
				circleMessage.setHeadIconUrl(jsonObject.getString("avatarUrl"));
				circleMessage.setRealName(jsonObject.getString("realName"));
				circleMessage.setOwerUserId(loginedUser.getUserId());
				circleMessage.setShareType(ShareTypeEnum.PRAISE.getValue());
				circleMessage.setStatus(MessageStatusEnum.RECEIVED.getValue());
				circleMessage.setDocId("");
				circleMessage.setDocName("");
				circleMessage.setDocType(jsonObject.getIntValue("docType"));
				circleMessage.setSounds("");
				circleMessage.setTimeLength(jsonObject.getLongValue("timeLength"));
				circleMessage.setTitle(jsonObject.getString("shareTitle"));
				circleMessage.setTopId(topId);
				circleMessage.setTopPics(jsonObject.getString("sharePics"));
				circleMessage.setTopShareType(jsonObject.getIntValue("shareType"));
				circleMessage.setTopSounds("");
				circleMessage.setTopWords(jsonObject.getString("shareWords"));
				circleMessage.setUserId(userId);
				circleMessage.setWords(jsonObject.getString("word"));
			}

			//数据入库
			if (circleMessage != null) {
				DBManager.getCircleMessageDao().addCircleMessage(circleMessage);
			}
			return circleMessage;
		}
	}
}
