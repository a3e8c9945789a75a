package com.selmelia.weike.android.socket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.base.wpcf.util.UUIDUtils;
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
import com.selmelia.weike.android.entity.chat.MsgDetailSub;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.model.weixin.MsgDetailModel;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.SzxyHttpUtils;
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
import net.quatenex.weixinserver.message.ToClientBigBagMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.BagMsgMessage;
import net.quatenex.weixinserver.message.resp.ToClientBigBagMsgRespMessage;

import org.apache.commons.lang.StringUtils;

public class MsgClient {

    private static final String TAG = MsgClient.class.getSimpleName();

    private volatile LoginedUser loginedUser;

    private NoticeDB noticeDB;
	/**
	 * Bounded to 100 entries; offer() at the end of the bag handler returns false and drops the
	 * token when full instead of blocking.
	 */
	private volatile Queue<Integer> queue = new ArrayBlockingQueue<Integer>(100);

    private volatile Context context;

	private class WeixinClientHandler implements WpcfClientHandler {
		

		/**
		 * 处理离线打包消息
		 */
		private void dealToClientBigBagMsgMessage(AbstractMessage message) {
			LogUtils.debug(TAG, "收到离线打包消息");
			
			ToClientBigBagMsgMessage bigBagMsgMessage = (ToClientBigBagMsgMessage) message;
			
			String toId =  bigBagMsgMessage.getToId();
			int toType = bigBagMsgMessage.getToType();
			
			Set<String> userIds = new HashSet<String>();
			
			int count = bigBagMsgMessage.getMsgUnSendCount(); 
			// Messages still on the server after this bag, e.g. 50 unsent with 20 in the bag
			// leaves 30. Stays negative if the bag holds more than the unsent count.
			int ungetCount = count - bigBagMsgMessage.getMsgInBagCount(); //没有在包内的消息条数
			LogUtils.debug(TAG, "bigBagMsgMessage.getMsgUnSendCount()："+bigBagMsgMessage.getMsgUnSendCount()+"，bigBagMsgMessage.getMsgInBagCount()："+bigBagMsgMessage.getMsgInBagCount());
			
			boolean isHomePageUpdate = false; //首页是否更新 入口显示
			
			StringBuilder logStr = new StringBuilder();
			
			Set<String> msgIds = new HashSet<String>();
			
			List<BagMsgMessage> bagMsgMessages = bigBagMsgMessage.getBagMsgs();
			
			for (BagMsgMessage msgMessage : bagMsgMessages) {
				userIds.add(msgMessage.getFromUserId());
			}
			boolean needCreateHomeEntrance = true; // 是否需要首页入口

			int groupDetailState = 1;
			
			//收到群消息，群信息变更了
			if (toType== ToType.GROUP.getValue()) {

				MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(bigBagMsgMessage.getToId(), loginedUser.getUserId());
				
				// The group is refreshed when it is missing locally or its member hash or name
				// differs. After this, userIds holds the response's set rather than the senders in
				// the bag.
				if (msgGroup ==null || !StringUtils.equals(msgGroup.getMemberHash(), bigBagMsgMessage.getGroupMemberHash()) || !StringUtils.equals(msgGroup.getName(), bigBagMsgMessage.getGroupName())) {
					GroupDetailResponse response = updateGroupInfo(bigBagMsgMessage.getToId(), msgGroup == null ? "00000000000000000000000000000000" : msgGroup.getMemberHash(), userIds);
					userIds = response.getUserIds();
					groupDetailState = response.getState();
				}

				// Any state other than 1 skips fetching unknown users and creating the home entry.
				// State 2 also dissolves the group on the first loop pass.
				if (groupDetailState == 1) {
					needCreateHomeEntrance = true;
				} else {
					needCreateHomeEntrance = false;
				}
			}

			if (needCreateHomeEntrance) {
				Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(userIds);
				userIds.removeAll(existsSet);
				if (!userIds.isEmpty()) {
					List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userIds.toArray(new String[userIds.size()]));
					DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
				}
			}

			boolean hasDealChatForbidden = false;
			boolean flag = true;
			// flag is cleared only by a P04 notice. Its continue then ends the loop, so that
			// message and all after it are not stored.
			for (int i = 0; i < bagMsgMessages.size() && flag; i++) {
				BagMsgMessage m = bagMsgMessages.get(i);

				Date creationTime = m.getSendTime();
				
				// Only the last message in the bag records a sub entry, and only when at least 20
				// were unsent and some may remain, so the rest can be fetched on the next
				// initialisation.
				if (i == bagMsgMessages.size() - 1 && ungetCount >= 0 && count >= 20) {
					// 还有未收取的消息时，存记录去下次初始化时获取
					MsgDetailSub msgDetailSub = new MsgDetailSub(loginedUser.getUserId(), toType, toId, m.getMsgId(), creationTime, ungetCount);
					DBManager.getMsgDetailSubDaoAdapter().addDetailSubs(msgDetailSub);
				}
				String json = m.getExt();
				boolean isCancel = false;
				int needBack = 0;
				if (!Validators.isEmpty(json)) {
					JSONObject object = JSON.parseObject(json);
					if (object != null) {
						// getIntValue yields 0 for a missing key, so absent flags mean "not
						// cancelled" and "no receipt".
						isCancel = object.getIntValue("isCancel") == 1 ? true : false; //是否是 撤销消息
                        needBack = object.getIntValue("needBack"); //是否需要回执
					}
				}
				
				// Receipts are collected for non-cancelled messages only, and sent further down
				// only for one-to-one chats.
				if (needBack == 1 && !isCancel) {
					msgIds.add(m.getMsgId());					
				}
						
				// This break also skips storing every remaining message. The code after the loop
				// still runs, including the acknowledgement.
				if (ToType.GROUP.getValue()== toType && groupDetailState == 2) {						
					groupDissolution(toId);
						
					Intent groupIntent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
					groupIntent.putExtra("param.group.dissolution", true);
					groupIntent.putExtra("param.group.id", toId);
					context.sendBroadcast(groupIntent);
						
					noticeToHomePageForChatMsg();
						
					break;
				}
				
				// A cancelled message is stored through its own DAO call with type -1 and empty
				// content, and skips the notice handling below.
				if (isCancel) {
					//消息撤销
					
					MsgDetail cancel = new MsgDetail(m.getMsgId(), loginedUser.getUserId(), m.getFromUserId(), toType, toId, false, -1, "", m.getSendTime(), VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);
					DBManager.getMsgDetailDaoAdapter().addDetailForCancelMsg(cancel);
					continue;
				}

				// 内容
				String contentStr = StringUtil.newString(m.getContent(), "UTF-8");
				LogUtils.debug(TAG, "离线------" + contentStr);

				logStr.append(contentStr).append("\n\t");
				// 解析附加字段json
				Map<String, String> map = dealExtJson(MsgType.valueOf(m.getMsgType()), contentStr, m.getMsgId(), json);
				contentStr = map.get("content");
				String contentExt = map.get("contentExt");
				String contentExtOne = map.get("contentExtOne");
				String contentExtTwo = map.get("contentExtTwo");
				String contentExtThree = map.get("contentExtThree");
				String contentExtFour = map.get("contentExtFour");
				String contentExtFive = map.get("contentExtFive");

				boolean isNotice = m.getMsgType() == MsgType.NOTICE.getValue();
				if (isNotice) {
					// Notice content is '#'-separated, with the code in the first field.
					String[] str = contentStr.split("#");
					if (str[0].equals("0")) {

						String userIdNoticed1 = str[1];
						if (userIdNoticed1.equals(loginedUser.getUserId())) {
							DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(loginedUser.getUserId(), toId);
						}
					} else if (str[0].equals("4")) {
						int index = str.length-1;
						if (index >= 0) {
							// The last field is taken as the new creator id and written to the
							// group row whether or not it is the current user.
							String id = str[index];
							MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(toId, loginedUser.getUserId());
							
							ContentValues value = new ContentValues();
							boolean allowTopicChange = false;
							boolean forbiddenChange = false;
							
							value.put("creator_id", id);
							value.put("member_hash", Validators.isEmpty(bigBagMsgMessage.getGroupMemberHash())?"":bigBagMsgMessage.getGroupMemberHash());
							// When the current user becomes creator, topics are allowed, their own
							// chat ban is lifted and the full group info is reloaded.
							if (loginedUser.getUserId().equals(id)) {
								if (msgGroup==null || msgGroup.getAllowTopic() == 0) {
									value.put("allow_topic", 1);
									allowTopicChange = true;
								}
								//成为新管理员时，解除自己的禁言
								if (DBManager.getMsgGroupMemberDaoAdapter().getOneMember(toId, loginedUser.getUserId()).getChatForbidden() == 1) {
									forbiddenChange = true;
									DBManager.getMsgGroupMemberDaoAdapter().updateChatForbidden(toId, loginedUser.getUserId(), 0);
								}
								updateGroupInfoFull(toId, null);
							}							
							
							// A missing member hash is stored as "" rather than null.
							DBManager.getMsgGroupDaoAdapter().updateGroupInfo(toId, loginedUser.getUserId(), value);
							
							if (allowTopicChange) {
								//在群聊界面 刷新群话题
								Intent intent = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
								intent.putExtra("param.group.id", toId);
								context.sendBroadcast(intent);
							}
							if (forbiddenChange) {
								//在群聊界面 刷新群禁言
								Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
								intent.putExtra("param.chat.forbidden", true);
								intent.putExtra("param.group.id", toId);
								context.sendBroadcast(intent);
							}
							
							//群管理员变更 广播
							Intent intent = new Intent(Constants.CHAT_GROUP_CHANGE_ADMIN);
							intent.putExtra("param.group.id", toId);
							intent.putExtra("newAdminId", id);
							context.sendBroadcast(intent);
						}						
					} else if (str[0].equals("5")) {
						
						String jsonStr = str[1];
						if (Validators.isEmpty(jsonStr)) {
							// An empty payload skips the whole message, so no MsgDetail row is
							// written for it.
							continue;
						}
						JSONObject jsonObject = JSON.parseObject(jsonStr);
				        
						String code = JsonEntityUtils.getNotNullString(jsonObject, "code");
						
						switch (code) {
	                    case "P02":
	                    case "P03":
	                        if (!hasDealChatForbidden) {
	                            // Only the first P02/P03 in bag order is applied. Later ones in
	                            // the same bag are still stored as messages but change nothing.
	                            hasDealChatForbidden = true; // 只处理第一条禁言、解禁通知
	                            int chatForbidden = 0;
	                            if ("P02".equals(code)) {
	                                // 禁言
	                                chatForbidden = 1;
	                            }
	                            DBManager.getMsgGroupMemberDaoAdapter().updateChatForbidden(toId, loginedUser.getUserId(), chatForbidden);
	                            // 记录禁言、解禁时间戳
	                            long chatForbiddenTimestamp = noticeDB.getLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId));
	                            // The stored timestamp only moves forward; 0 means none recorded.
	                            if (chatForbiddenTimestamp == 0 || m.getSendTime().getTime() > chatForbiddenTimestamp) {
	                                noticeDB.setLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId), m.getSendTime().getTime());
	                            }
	                            //群禁言(解禁)
	                            Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
	                            intent.putExtra("param.chat.forbidden", true);
	                            intent.putExtra("param.group.id", toId);
	                            context.sendBroadcast(intent);
	                        }
	                        break;
	                    case "P04":
	                        //群解散，结束处理后续消息
	                    	groupDissolution(toId);
	                    	flag = false;
	                        continue;
	                    case "P01":
	                    default:
	                        break;
	                    }
					} 
				}
				
				MsgDetail msgDetail = new MsgDetail(m.getMsgId(), loginedUser.getUserId(), m.getFromUserId(), toType, toId, false, m.getMsgType(), contentStr, m.getSendTime(), VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);

				msgDetail.setContentExt(contentExt);
				msgDetail.setContentExtOne(contentExtOne);
				msgDetail.setContentExtTwo(contentExtTwo);
				msgDetail.setContentExtThree(contentExtThree);
				msgDetail.setContentExtFour(contentExtFour);
				msgDetail.setContentExtFive(contentExtFive);

				// The home entry is touched at most once per bag, on the first message where
				// addDetails returns false.
				boolean isInsert = DBManager.getMsgDetailDaoAdapter().addDetails(msgDetail);
				
				if (!isInsert) {
					if (!isHomePageUpdate && needCreateHomeEntrance) {
						//首页入口显示
						HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
						// A false result means the entry already exists, so only its time is
						// bumped. A new entry for a group flagged higher also adds the group to
						// the contacts list.
						boolean isSuccess = homePageMsgListDaoAdapter.addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(toType), toId, m.getSendTime()));
						if(!isSuccess){
					        //如果存在 就更新消息的最后的时间
							homePageMsgListDaoAdapter.modifyModifyTime(toId, toType, loginedUser.getUserId());
				        } else {
				            //群添加到群通讯录
							if (NewMsgTypeEnum.get(toType) == NewMsgTypeEnum.GROUP) {
								MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(toId, loginedUser.getUserId());
								if (msgGroup!=null && msgGroup.getIsHigher() == 1) {
									saveNewVerToContactChatGroups(msgGroup, true);
								}
							}
						}
						isHomePageUpdate = true;
					}
				}
			}
			
			if (!hasDealChatForbidden) {
				LogUtils.debug(TAG, "离线中没有禁言、解禁消息");
				
	            // Same condition as the sub record above: more history remains on the server, so a
	            // ban change may have been missed.
	            if (ungetCount >= 0 && count >= 20) {
	            	
	            	LogUtils.debug(TAG, "离线消息收到后，还有历史消息");
	            	
	                // 收到离线消息后，还有多的消息没有收到
	                // 获取群禁言、解禁、群成员变更的情况
	                long chatForbiddenTimestamp = noticeDB.getLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId));
	                long msgTime = bagMsgMessages.get(bagMsgMessages.size() - 1).getSendTime().getTime();
	                LogUtils.debug(TAG, "禁言、解禁处理时间戳："+chatForbiddenTimestamp+"，离线最早时间戳："+msgTime);
	                // The timestamp is cleared before the fetch and restored only on state 1. A
	                // failed fetch leaves 0, which forces another fetch on the next bag.
	                if (chatForbiddenTimestamp == 0 || msgTime > chatForbiddenTimestamp) {
	                    noticeDB.setLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId), 0);
	                    GroupDetailResponse groupDetailResponse = updateGroupInfoFull(toId, null);
	                    if (groupDetailResponse != null && groupDetailResponse.getState() == 1) {
	                    	LogUtils.debug(TAG, "----群资料获取成功");
	                        noticeDB.setLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId), msgTime);
	                        //群禁言(解禁)
	                        Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
	                        intent.putExtra("param.chat.forbidden", true);
	                        intent.putExtra("param.group.id", toId);
	                        context.sendBroadcast(intent);
	                    }
	                }
	            }
	        }
			
			logChatRec("offline:"+logStr.toString());
			
			if (!Validators.isEmpty(msgIds) && toType == ToType.USER.getValue()) {
				List<String> msgList = new ArrayList<String>();
				msgList.addAll(msgIds);
				sendFromClientMsgReaded(0, msgList, toId);
			} 
			// Adds the full unsent count, not the number of messages in this bag.
			noticeDB.addIntVal("conversation_count:" + toId, count);
			// The acknowledgement is sent after all local writes, including after a dissolution.
			sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), new ToClientBigBagMsgRespMessage(toType, toId, loginedUser.getUserId(), (short)0));
			
			queue.offer(new Integer(0));
		}

		/**
		 * 群解散
		 */
		private void groupDissolution(String toId) {
			// Removes every local trace of the group: group, members, messages, sub records, @
			// mentions and the home entry.
			DBManager.getMsgGroupDaoAdapter().deleteGroup(toId);
			DBManager.getMsgGroupMemberDaoAdapter().deleteMember(toId);
			MsgDetailModel.instance(context).removeMsgsByToIdAndUserId(loginedUser.getUserId(), ToType.GROUP.getValue(), toId);
			DBManager.getMsgDetailSubDaoAdapter().removeMsgDetailSub(loginedUser.getUserId(), ToType.GROUP.getValue(), toId, "");
			
			//@人相关的也要删除
			DBManager.getMsgGroupAtDao().deleteAt(loginedUser.getUserId(), toId);
			
			DBManager.getHomePageMsgListDaoAdapter().removeMsgListIfExists(toId, ToType.GROUP.getValue(), loginedUser.getUserId());
			
			//群被解散，需要删除群通讯录中的群工作圈
			boolean isInTel = DBManager.getMsgGroupAddedDaoAdapter().isInTel(loginedUser.getUserId(), toId);
			if (isInTel) {
				DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(loginedUser.getUserId(), toId);
				MsgGroup msgGroup = new MsgGroup();
				msgGroup.setId(toId);
				saveNewVerToContactChatGroups(msgGroup, false);
			}
			// The version is reset on every dissolution, not only when the group was in the
			// contacts list.
			noticeDB.setLongValue("group.added.version", 0);
			
			//删除聊天界面的草稿箱信息
			noticeDB.removeKey("chat_draft" + ToType.GROUP.getValue()+toId);
			noticeDB.removeKey("chat_draft_atIds" + ToType.GROUP.getValue()+toId);
			noticeDB.removeKey("chat_draft_atSpans" + ToType.GROUP.getValue()+toId);
			
			//禁言的时间戳
			noticeDB.removeKey(PreferenceConstants.getChatForbiddenTimestamp(toId));
		}
		
		private void addHomepageWithSaveGroup(String toId, MsgGroup msgGroup) {
			//还未存在 才推送首页
			boolean isSuccess = DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(ToType.GROUP.getValue()), toId, new Date()));
			if (isSuccess) {
	            //群添加到群通讯录
				saveNewVerToContactChatGroups(msgGroup, true);
			}
		}
		
	}
	
}
