package com.selmelia.weike.android.socket;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.GroupDetailResponse;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.model.ActivityManager;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.SzxyHttpUtils;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import net.quatenex.weixinserver.entity.SyncEntity;
import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.SyncCPCMessage;

import org.apache.commons.lang.StringUtils;

/**
 * 连接服务器，消息接受类
 */
public class MsgClient {
	private static final String	TAG				= MsgClient.class.getSimpleName();
	
	private volatile Context	context;
	private volatile Queue<Integer> queue = new ArrayBlockingQueue<Integer>(100);
	private volatile LoginedUser loginedUser;

	
	private class WeixinClientHandler implements WpcfClientHandler{
		
		private void dealSyncMessage(AbstractMessage message) {
			SyncCPCMessage cpcMessage = (SyncCPCMessage)message;
			
			String jsonParams = cpcMessage.getParamsJson();
			if (!TextUtils.isEmpty(jsonParams)) {
				SyncEntity m = JSON.parseObject(jsonParams, SyncEntity.class);
				String json = m.getExt();
				boolean isCancel = false;
				int needBack = 0;
				// This default holds only when ext is empty or parses to null; a parsed ext
				// without "name" gives null.
				String noticeName = "XXX";
				
				if (!Validators.isEmpty(json)) {
					JSONObject object = JSON.parseObject(json);
					if (object != null) {
						noticeName = object.getString("name");
						
						// Only a value of exactly 1 means recall; a missing key reads as 0.
						if (object.getIntValue("isCancel") == 1) {
							isCancel = true;
						} else {
							isCancel = false;
						}
						// A missing needBack key reads as 0.
						needBack = object.getIntValue("needBack");						
					}
				}
				Date creationTime = new Date(m.getSendTime());
				String toId = m.getToId();
				
				//返回“需要建立首页入口”“最新群状态”
				boolean needCreateHomeEntrance = true;
				int groupDetailState = 1;
				
				//用于保存去同步/查询保留的userId
				Set<String> userIds = new HashSet<String>();
				userIds.add(m.getFromUserId());
				
				if (m.getToType() == ToType.GROUP.getValue()) {
					// loginedUser must be set before any message arrives.
					MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(m.getToId(), loginedUser.getUserId());
					//当两者至少有一个符合时，才去同步/查询接口同步
					if (msgGroup == null || !StringUtils.equals(msgGroup.getMemberHash(), m.getGroupMemberHash())
							|| !StringUtils.equals(msgGroup.getName(), m.getGroupName())) {
						//去同步/查询群信息
						GroupDetailResponse response = updateGroupInfo(m.getToId(), msgGroup == null ? "00000000000000000000000000000000" : msgGroup.getMemberHash(), userIds);
						// The set is replaced by the ids from the group response, so the sender id
						// added above stays only if the response includes it.
						userIds = response.getUserIds();
						groupDetailState = response.getState();
						
					}
					//更新首页入口
					if (groupDetailState == 1) {
						needCreateHomeEntrance = true;
					} else {
						needCreateHomeEntrance = false;
					}
				}
				
				//不是已存在的再去
				if (needCreateHomeEntrance) {
					Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(userIds);
					// Users already stored locally are removed, and the HTTP query is skipped when
					// none are left.
					userIds.removeAll(existsSet);
					if (!userIds.isEmpty()) {
						List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userIds.toArray(new String[userIds.size()]));
						DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
					}
				}
				
				//解散消息先判断
				if (ToType.GROUP.getValue() == m.getToType() && groupDetailState == 2) {
					// 解散群聊
					groupDissolution(toId);
					//1/发广播
					Intent intent2 = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
					intent2.putExtra("param.group.dissolution", true);
					intent2.putExtra("param.group.id", toId);
					context.sendBroadcast(intent2);
					
					//2/通知首页
					noticeToHomePageForChatMsg();
				} else if (isCancel) {
					//然后是消息撤回
					MsgDetail cancel = new MsgDetail(m.getMsgId(), loginedUser.getUserId(),
							m.getFromUserId(), m.getToType(), toId, false, -1,
							"", creationTime, VoiceMsgType.UNREAD, ChatSendEnum.UNRECEIVE.getValue(), needBack, creationTime);
					DBManager.getMsgDetailDaoAdapter().addDetailForCancelMsg(cancel);
					
					//1/通知聊天窗口
					noticeToChatPage(m.getMsgId(), toId, "", "", false, true);
					//2/通知首页
					noticeToHomePageForChatMsg();
				} else {
					//正常的信息
					String contentStr = m.getContent();
					LogUtils.debug(TAG, m.getMsgId() +"++++++"+ contentStr);
					//解析扩展内容，可保存content_ext,content_ext_one等
					Map<String,String> map = dealExtJson(MsgType.valueOf(m.getMsgType()),contentStr,m.getMsgId(),json);
					String content = map.get("content");
					String contentExt = map.get("contentExt");
					String contentExtOne = map.get("contentExtOne");
					String contentExtTwo = map.get("contentExtTwo");
					String contentExtThree = map.get("contentExtThree");
					String contentExtFour = map.get("contentExtFour");
					String contentExtFive = map.get("contentExtFive");
					
					//然后是保存消息
					MsgDetail msgDetail = new MsgDetail(m.getMsgId(), loginedUser.getUserId(),
							m.getFromUserId(), m.getToType(), toId, true, m.getMsgType(),
							content, creationTime, VoiceMsgType.UNREAD, ChatSendEnum.UNRECEIVE.getValue(), needBack, creationTime);
					msgDetail.setContentExt(contentExt);
					msgDetail.setContentExtOne(contentExtOne);
					msgDetail.setContentExtTwo(contentExtTwo);
					msgDetail.setContentExtThree(contentExtThree);
					msgDetail.setContentExtFour(contentExtFour);
					msgDetail.setContentExtFive(contentExtFive);
					// The home entry, chat notice and queue mark run only when addDetails returns
					// false.
					if (!DBManager.getMsgDetailDaoAdapter().addDetails(msgDetail)) {
						
						if (needCreateHomeEntrance) {
							//接收新消息后，添加首页消息列表，如已存在，则更新修改时间
							HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
							if (!homePageMsgListDaoAdapter.addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(),
									NewMsgTypeEnum.get(m.getToType()), toId, creationTime))) {
								// The insert fails when the entry already exists, so only its
								// modify time is refreshed.
								homePageMsgListDaoAdapter.modifyModifyTime(toId, m.getToType(),loginedUser.getUserId());
								
							}
						}
						
						//通知聊天界面
						noticeToChatPage(m.getMsgId(), toId, m.getFromUserId(), noticeName, false, false);
						
						//不在聊天界面时加入队列
						if (!ActivityManager.isActivityTop("ChatActivity")) {
							// offer on the 100-slot queue returns false when it is full, so
							// further unread marks are dropped without error.
							queue.offer(Integer.valueOf(0));	
						}
					}
				}
			}
		}
		
	}
}
