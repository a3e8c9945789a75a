/*
 * Parses JSON from the server about friend remarks, chat group details, followed public accounts
 * and public-account messages, and writes the results into local tables through DBManager
 * adapters. Each public handler takes a raw string and returns early on empty or unparseable
 * input; parse exceptions are printed, not thrown. Where the response carries a success flag, the
 * handler checks it before doing anything else. Group and friend handlers also clear a name cache,
 * store sync times and send broadcasts so other components reload. Public-account messages pass
 * through getOneMsgFromJson to become a SubMsgDetail, and updatePublicLastMsg turns one message
 * into the account's preview text and modify time. The handlers share no state apart from the
 * database, NoticeDB and AppstoreConfigManager.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.db.SubscriptionDaoAdapter;
import com.selmelia.weike.android.entity.Friend;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.chat.MsgGroupMember;
import com.selmelia.weike.android.entity.subscription.SubMsgDetail;
import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.enums.PublicTypeEnum;
import com.selmelia.weike.android.enums.SubscriptionTypeEnum;
import com.selmelia.weike.android.util.remarkname.RemarkNameCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.quatenex.weixinserver.enums.ToType;

/**
 * 处理推送消息数据
 */
public class JsonRespHandleUtils {
    /**
     * Log tag passed to every LogUtils call in this class.
     */
    private static final String TAG = "JsonRespHandleUtils";

    /**
     * 获取json中的数组，并转化成一个List<String>
     * @param array
     * @return
     */
    private static List<String> getListFromJsonArray(JSONArray array){
        List<String> list;
        if(array==null){
            // A null array yields Collections.emptyList(), which is immutable, so callers must not
            // add to the result; a non-null array gets a new mutable list.
            list = Collections.emptyList();
        }else{
            list = new ArrayList<String>();
            for (int i = 0; i < array.size(); i++) {
                // getString converts each element to its string form, so a numeric id 12 becomes
                // "12".
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /**
     * FromQueryFriendVersionIIResp
     *
     */
    public static boolean handleFromQueryFriendVersionIIResp(String resp, String userId, NoticeDB noticeDB) {
        // The result is true when isHashUpdate is 1 or a remark update was applied. Empty,
        // unparseable or unsuccessful responses return false.
        boolean result = false;
        if (!Validators.isEmpty(resp)) {
            LogUtils.debug(TAG, "FromQueryFriendVersionIIResp:" + resp);
            JSONObject object = null;
            try {
                object = JSON.parseObject(resp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (object != null) {
                if (object.getIntValue("success") == 1) {
                    // getIntValue returns 0 for a missing key, so an absent flag counts as no
                    // change.
                    int isHashUpdate = object.getIntValue("isHashUpdate");
                    result = false;
                    if (isHashUpdate == 1) {
                        result = true;
                    }
                    int isRemarkUpdate = object.getIntValue("isRemarkUpdate");
                    if (isRemarkUpdate == 1) {
                        // Assumes remarks is present whenever isRemarkUpdate is 1, because the
                        // loop reads its size directly.
                        JSONArray arrayRemark = object.getJSONArray("remarks");
                        List<Friend> friendsForRemark = new ArrayList<Friend>();
                        for (int i = 0; i < arrayRemark.size(); i++) {
                            JSONObject remarkObj = arrayRemark.getJSONObject(i);
                            Friend friend = new Friend();
                            // Each Friend carries only the owner id, the friend id and the remark
                            // text, which is all the batch remark update receives.
                            friend.setUserId(userId);
                            friend.setFriendUserId(remarkObj.getString("friendUserId"));
                            friend.setRemarkName(remarkObj.getString("remark"));
                            friendsForRemark.add(friend);
                        }
                        // All remarks are written in one batch, and only after that is the remark
                        // cache cleared.
                        DBManager.getFriendDaoAdapter().batchUpdateFriendRemark(friendsForRemark);
                        // 设置缓存
                        RemarkNameCache.setFriendRemarkMapNull();
                        // Records when this remark sync happened, in epoch milliseconds, under a
                        // fixed NoticeDB key.
                        noticeDB.setLongValue("friend.remark.name.updatetime", System.currentTimeMillis());
                        result = true;
                    }
                } else {
                    // On failure the server's message is logged and result stays false.
                    LogUtils.warn(TAG, "handleFromQueryFriendVersionIIResp:" + object.getString("message"));
                }
            }
        }
        return result;
    }


    /**
     * handle群 Version II 处理群详情
     * 返回值：
     * 0 表示失败
     * 1 表示成功
     * 2 表示群已被解散
     * 其中，fromQrCode=true 表示是从二维码扫描过来的
     *
     */
    public static int handleGroupDetailVersionIIResp(Context context, String resp, String groupId, Set<String> userIds, LoginedUser loginedUser, boolean isFromQrCode) {
        int result = 0;
        if (Validators.isEmpty(resp)) {
            return result;
        }

        LogUtils.debug(TAG, "GroupDetailVersionIIResp:" + resp);

        JSONObject object = null;
        try {
            object = JSON.parseObject(resp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (object == null) {
            return result;
        }

        // The message is read before the success check so that the failure log and the two
        // broadcasts can all use it. getNotNullString is used so the value is never null.
        String message = JsonEntityUtils.getNotNullString(object, "message");
        if (object.getIntValue("success") == 1) {
            //群解散后不让进入群
            int isDeleted = object.getIntValue("isDeleted");
            // For a dissolved group, the local group row and its home-page conversation entry are
            // removed. Only a QR-scan caller is told, by a broadcast that carries just the
            // message.
            if(isDeleted == 1){
                DBManager.getMsgGroupDaoAdapter().deleteGroup(groupId);
                DBManager.getHomePageMsgListDaoAdapter().removeMsgListIfExists(groupId, ToType.GROUP.getValue(), loginedUser.getUserId());
                if(isFromQrCode){
                    Intent intent = new Intent("action.show.group.info");
                    intent.putExtra("message", message);
                    context.sendBroadcast(intent);
                }
                result = 2;
            } else {
                String groupName = object.getString("groupName");
                String creatorId = object.getString("createId");
                // isHigher is kept as isAdmitAdd and later decides whether the topic permission is
                // copied to the member record.
                int isAdmitAdd = object.getIntValue("isHigher");
                String summary = object.getString("summary");
                String avatarUrl = object.getString("icon");
                LogUtils.debug(TAG,"群头像："+avatarUrl);
                // The QR-scan path only builds a temporary MsgGroup and broadcasts it for display.
                // Nothing is written to the database and userIds is not touched.
                if (isFromQrCode) {//来自二维码扫描操作
                    // admit is read only on this path and is sent along in the broadcast.
                    int admit = object.getIntValue("admit");
                    MsgGroup msgGroup = new MsgGroup();
                    msgGroup.setName(groupName);
                    msgGroup.setCreatorId(creatorId);
                    msgGroup.setAvatarUrl(avatarUrl);
                    msgGroup.setSummary(summary);

                    Intent intent = new Intent("action.show.group.info");
                    intent.putExtra("msgGroup", msgGroup);
                    intent.putExtra("admit", admit);
                    intent.putExtra("message", message);
                    context.sendBroadcast(intent);
                    result = 1;
                } else {
                    int allowSendTopic = object.getIntValue("allowSendTopic");
                    int isHashUpdate = object.getIntValue("isHashUpdate");
                    boolean isUpdateNickNameCache = false;//是否需要更新群昵称一对一缓存

                    // An existing row is updated in place, so stored fields not in this response
                    // keep their values. A new row gets a fixed "0" in the position between avatar
                    // and creator.
                    MsgGroup group = DBManager.getMsgGroupDaoAdapter().getGroup(groupId, loginedUser.getUserId());
                    if (group == null) {
                        group = new MsgGroup(groupId, loginedUser.getUserId(), groupName, avatarUrl, "0", creatorId, isAdmitAdd, summary, allowSendTopic);
                    } else {
                        group.setName(groupName);
                        group.setAvatarUrl(avatarUrl);
                        group.setCreatorId(creatorId);
                        group.setIsHigher(isAdmitAdd);
                        group.setSummary(summary);
                        group.setAllowTopic(allowSendTopic);
                    }
                    DBManager.getMsgGroupDaoAdapter().addOrModifyGroup(group, loginedUser.getUserId());
                    // The allowSendTopic value is written to the circle member record only when
                    // isHigher is 1.
                    if (isAdmitAdd == 1) {
                        DBManager.getCircleMemberDao().modifyCanWriteTopic(group.getId(), loginedUser.getUserId(), allowSendTopic);
                    }

                    // The member list is rebuilt only when the server reports a changed member
                    // hash, and the new hash is stored before the members.
                    if(isHashUpdate == 1) {
                        String memberHash = object.getString("memberHash");
                        DBManager.getMsgGroupDaoAdapter().updateMemberHash(groupId, memberHash);

                        JSONArray array = object.getJSONArray("memberIds");
                        JSONArray forbiddenArray = object.getJSONArray("forbiddenIds");

                        // A missing forbiddenIds array gives an empty set, not null.
                        List<String> forbiddenList = getListFromJsonArray(forbiddenArray);
                        Set<String> forbiddenIds = new HashSet<String>(forbiddenList);

                        List<String> memberIds = getListFromJsonArray(array);
                        // userIds works as an out-parameter: a caller that passes a set gets the
                        // member ids added to it. When it is null, a local set is made and the ids
                        // are not visible to the caller.
                        if(userIds==null){
                            userIds = new HashSet<String>();
                        }
                        userIds.addAll(memberIds);
                        // Receives the full member id list plus the forbidden id set.
                        DBManager.getMsgGroupMemberDaoAdapter().removeAndAddGroupMembers(groupId, memberIds, forbiddenIds);
                        isUpdateNickNameCache = true;
                    }

                    int isRemarkUpdate = object.getIntValue("isRemarkUpdate");
                    if (isRemarkUpdate == 1) {
                        // Assumes memberRemarkName is present whenever isRemarkUpdate is 1,
                        // because its size is read directly.
                        JSONArray arrayRemark = object.getJSONArray("memberRemarkName");
                        List<MsgGroupMember> list = new ArrayList<MsgGroupMember>();
                        for (int i = 0; i < arrayRemark.size(); i++) {
                            JSONObject remarkObj = arrayRemark.getJSONObject(i);
                            MsgGroupMember member = new MsgGroupMember();
                            member.setGroupId(groupId);
                            member.setUserId(remarkObj.getString("userId"));
                            member.setRemarkName(remarkObj.getString("remarkName"));
                            list.add(member);
                        }
                        DBManager.getMsgGroupMemberDaoAdapter().batchUpdateGroupUserName(list);
                        isUpdateNickNameCache = true;
                    }

                    //更新内存缓存
                    if(isUpdateNickNameCache) {
                        Intent intent = new Intent(Constants.ACTION_FRIEND_NAME_MODIFY);
                        intent.putExtra("param.is.group", true);
                        intent.putExtra("param.to.id", groupId);
                        context.sendBroadcast(intent);
                    }
                    // Stored per user under the key with groupId appended directly; for example,
                    // group g1 uses "group.nickname.updatetimeg1". A missing value stores 0.
                    long lastUpdateTime = object.getLongValue("lastUpdateTime");
                    AppstoreConfigManager.setLong(loginedUser.getUserId(), "group.nickname.updatetime" + groupId, lastUpdateTime);
                    result = 1;
                }
            }
        } else {
            // On failure result stays 0 and only the message is logged.
            LogUtils.warn(TAG, "handleGroupDetailVersionIIResp" + message);
        }

        return result;
    }

    /**
     * Builds one unread SubMsgDetail for the given user from a single message object. It is shared
     * by the online and offline message handlers.
     */
    private static SubMsgDetail getOneMsgFromJson(JSONObject object, String userId){
        SubMsgDetail msgDetail = new SubMsgDetail();
        msgDetail.setUserId(userId);
        msgDetail.setMsgType(object.getIntValue("msgType"));
        // DOC messages take their URL from docUrl, and every other type takes it from contentUrl.
        if(msgDetail.getMsgType() == SubscriptionTypeEnum.DOC.getValue()) {
            msgDetail.setContentUrl(object.getString("docUrl"));
        } else {
            msgDetail.setContentUrl(object.getString("contentUrl"));
        }
        // creationTime is read as epoch milliseconds. A missing value becomes 0, which is the
        // epoch date itself.
        long time = object.getLongValue("creationTime");
        msgDetail.setCreateTime(new Date(time));
        msgDetail.setId(object.getString("id"));
        msgDetail.setPicsUrl(object.getString("picsUrl"));
        msgDetail.setPublicId(object.getString("publicId"));
        msgDetail.setReaded(false);
        msgDetail.setRemark(object.getString("remark"));
        msgDetail.setTitle(object.getString("title"));

        msgDetail.setShare(object.getBooleanValue("share"));
        msgDetail.setSquareImgUrl(object.getString("squareImgUrl"));
        msgDetail.setPicsTip(object.getString("picsTip"));
        msgDetail.setPreview(object.getBooleanValue("preview"));
        // subMsgList is kept as a raw string and not parsed here.
        msgDetail.setSubSubMsg(object.getString("subMsgList"));

        // noticeMsg is kept as JSON text only for NOTICEMSG messages; updatePublicLastMsg parses
        // it again to get the title.
        if(msgDetail.getMsgType() == SubscriptionTypeEnum.NOTICEMSG.getValue()){
            JSONObject noticeMsg = object.getJSONObject("noticeMsg");
            if(noticeMsg != null){
                msgDetail.setNoticeMsg(noticeMsg.toJSONString());
            }
        }
        return msgDetail;
    }

    /**
     * Builds a Subscription holding only id, owner, time, type and preview content from one
     * message, and passes it to modifyModifyTime. The returned object carries just those fields.
     */
    private static Subscription updatePublicLastMsg(SubMsgDetail subMsgDetail){
        Subscription sub = new Subscription();
        sub.setId(subMsgDetail.getPublicId());
        sub.setUserId(subMsgDetail.getUserId());
        sub.setUpdateTime(subMsgDetail.getCreateTime());
        // The switch below needs a non-null type from SubscriptionTypeEnum.get. Types not listed
        // in the switch leave content null.
        sub.setType(SubscriptionTypeEnum.get(subMsgDetail.getMsgType()));
        switch (sub.getType()){
            case SHIPU: case TUWEN:
                sub.setContent(subMsgDetail.getTitle());
                break;
            case WENZI: case HTML:
                sub.setContent(subMsgDetail.getRemark());
                break;
            case DOC:
                // DOC previews are prefixed, so a title "Report" becomes "[文档]Report".
                sub.setContent("[文档]"+subMsgDetail.getTitle());
                break;
            case CUSTOMLINK: case TOACTIVITY:
                sub.setContent(subMsgDetail.getTitle());
                break;
            case NOTICEMSG:
                String content = "";
                String noticeJson = subMsgDetail.getNoticeMsg();
                JSONObject object = JSON.parseObject(noticeJson);
                // If the stored notice JSON yields no object, the preview content stays an empty
                // string.
                if(object != null){
                    content = JsonEntityUtils.getNotNullString(object, "msgTitle");
                }
                sub.setContent(content);
                break;

        }
        DBManager.getSubscriptionDaoAdapter().modifyModifyTime(sub);
        return sub;
    }
    /**
     * 获取用户关注的公众号
     *
     * @param resp
     */
    public static void handlePublicAttentedInfoRespMessage(String resp, String userId, NoticeDB noticeDB) {
        // Rebuilds the user's followed public accounts from the response and keeps each old
        // account's preview, time and type where the id matches.
        if (!Validators.isEmpty(resp)) {
            LogUtils.debug(TAG, "PublicAttentedInfoRespMessage:" + resp);
            JSONObject object = null;
            try {
                object = JSON.parseObject(resp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(object != null){
                LogUtils.debug(TAG, "PublicAttentedInfoRespMessage--object:" + object.toJSONString());
                SubscriptionDaoAdapter subscriptionDao = DBManager.getSubscriptionDaoAdapter();
                // The version is stored before any table work, even when it is empty.
                String version = JsonEntityUtils.getNotNullString(object, "ver");
                noticeDB.setStringValue("public.attented.version", version);

                // Old rows are indexed by id so that content, update time and type survive the
                // delete and re-insert below.
                Map<String, Subscription> map = new HashMap<String, Subscription>();
                List<Subscription> subscriptionList = new ArrayList<Subscription>();
                // An empty ver removes only SERVICE-type accounts and ignores lists. A non-empty
                // ver removes all of the user's accounts and rebuilds them from lists. sysLists is
                // added in both cases.
                if(Validators.isEmpty(version)) {
                    List<Subscription> originList = subscriptionDao.getListByPublicType(userId, PublicTypeEnum.SERVICE.getValue());
                    for(Subscription subscription : originList){
                        map.put(subscription.getId(), subscription);
                    }
                    subscriptionDao.removeSubByPublicType(userId, PublicTypeEnum.SERVICE.getValue());
                } else {
                    List<Subscription> originList = subscriptionDao.getSubscriptionList(userId);
                    for(Subscription subscription : originList){
                        map.put(subscription.getId(), subscription);
                    }
                    subscriptionDao.removeSubscriptions(userId);
                    //处理非系统号
                    JSONArray array = object.getJSONArray("lists");
                    if(array != null){
                        for(int i = 0;i<array.size();i++){
                            JSONObject o = array.getJSONObject(i);
                            Subscription subscription = new Subscription();
                            subscription.setId(o.getString("id"));
                            subscription.setUserId(userId);
                            subscription.setName(o.getString("name"));
                            subscription.setIconUrl(o.getString("iconUrl"));
                            subscription.setPublicCode(o.getString("publicCode"));
                            subscription.setCancelEnable(o.getIntValue("cancelEnable") == 1);
                            subscription.setPublicType(o.getIntValue("publicType"));
                            subscription.setIsShowInfo(o.getIntValue("isShowInfo"));
                            subscription.setIsShowAttention(o.getIntValue("isShowAttention"));

                            // Carries over the preview, time and type from the old row with the
                            // same id.
                            Subscription oriSub = map.get(subscription.getId());
                            if(oriSub != null) {
                                subscription.setContent(oriSub.getContent());
                                // A null old update time is not copied, so the new object keeps
                                // its own default.
                                if(oriSub.getUpdateTime() != null) {
                                    subscription.setUpdateTime(oriSub.getUpdateTime());
                                }
                                subscription.setType(oriSub.getType());
                            }

                            subscriptionList.add(subscription);
                        }
                    }
                }
                //处理系统号
                JSONArray sysArray = object.getJSONArray("sysLists");
                if(sysArray != null){
                    for(int i = 0;i<sysArray.size();i++){
                        JSONObject o = sysArray.getJSONObject(i);
                        Subscription subscription = new Subscription();
                        subscription.setId(o.getString("id"));
                        subscription.setUserId(userId);
                        subscription.setName(o.getString("name"));
                        subscription.setIconUrl(o.getString("iconUrl"));
                        subscription.setPublicCode(o.getString("publicCode"));
                        subscription.setCancelEnable(o.getIntValue("cancelEnable") == 1);
                        subscription.setPublicType(o.getIntValue("publicType"));
                        subscription.setIsShowInfo(o.getIntValue("isShowInfo"));
                        subscription.setIsShowAttention(o.getIntValue("isShowAttention"));

                        Subscription oriSub = map.get(subscription.getId());
                        if(oriSub != null) {
                            subscription.setContent(oriSub.getContent());
                            if (oriSub.getUpdateTime() != null) {
                                subscription.setUpdateTime(oriSub.getUpdateTime());
                            }
                            subscription.setType(oriSub.getType());
                        }

                        subscriptionList.add(subscription);
                    }
                }
                // All rebuilt accounts are inserted in one batch. When neither array is present,
                // the list passed here is empty.
                subscriptionDao.addSubscriptions(subscriptionList);
            }
        }
    }

    /**
     * 处理在线消息
     * @param json
     * @param userId
     * @return
     */
    public static Subscription handlePublicOnlineMsgMessage(String json, String userId){
        // Returns null on empty or unparseable input. Otherwise it stores the single message and
        // then refreshes its account's preview.
        Subscription subscription = null;
        if(!Validators.isEmpty(json)) {
            LogUtils.debug(TAG, "PublicOnlineMsgMessage:" + json);
            JSONObject object = null;
            try {
                object = JSON.parseObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(object != null){
                SubMsgDetail msgDetail = getOneMsgFromJson(object, userId);
                DBManager.getSubMsgDetailDaoAdapter().addDetails(msgDetail);
                subscription = updatePublicLastMsg(msgDetail);
            }
        }

        return subscription;
    }

    /**
     * Ensures the account row exists, then recomputes its preview from the newest stored message.
     * That message must exist, because updatePublicLastMsg reads it directly.
     */
    public static Subscription updatePublicLastMsgByLocalData(Subscription subscription){
        DBManager.getSubscriptionDaoAdapter().addSubscriptionIfNotExists(subscription);
        SubMsgDetail subMsgDetail = DBManager.getSubMsgDetailDaoAdapter().getLatestMsg(subscription.getUserId(), subscription.getId());
        return updatePublicLastMsg(subMsgDetail);
    }

    /**
     * 处理离线消息
     * @param json
     * @param userId
     * @return
     */
    public static String handlePublicMsgDetailsMessage(String json, String userId){
        // Returns "" on empty or unparseable input. Otherwise it returns a JSON array of
        // {publicId, timestamp}, one entry per account that appears in the batch.
        String resultStr = "";
        if(!Validators.isEmpty(json)) {
            LogUtils.debug(TAG, "PublicMsgDetailsMessage:" + json);
            JSONArray array = null;
            try {
                array = JSON.parseArray(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(array == null){
                return resultStr;
            }
            JSONArray result = new JSONArray();
            List<SubMsgDetail> msgDetails = new ArrayList<SubMsgDetail>();
            // Groups messages by publicId and keeps their arrival order within each account.
            Map<String, List<SubMsgDetail>> subMsgMap = new HashMap<String, List<SubMsgDetail>>();
            for(int i = 0; i< array.size(); i++){
                JSONObject object = array.getJSONObject(i);
                String publicId = object.getString("publicId");
                SubMsgDetail msgDetail = getOneMsgFromJson(object, userId);
                msgDetails.add(msgDetail);

                List<SubMsgDetail> temp = subMsgMap.get(publicId);
                if(temp != null){
                    temp.add(msgDetail);
                } else {
                    temp = new ArrayList<SubMsgDetail>();
                    temp.add(msgDetail);
                    subMsgMap.put(publicId, temp);
                }
            }
            // All messages are stored in one batch before any preview is updated.
            DBManager.getSubMsgDetailDaoAdapter().addDetails(msgDetails.toArray(new SubMsgDetail[msgDetails.size()]));

            // HashMap key order is used, so the order of the result array is not tied to the input
            // order.
            for(String id : subMsgMap.keySet()){
                List<SubMsgDetail> temp = subMsgMap.get(id);
                // The first message received for each account sets its preview and timestamp. For
                // example, messages A at time 5 then B at time 9 for the same account give
                // timestamp 5.
                SubMsgDetail subMsgDetail = temp.get(0);
                updatePublicLastMsg(subMsgDetail);
                JSONObject resultObj = new JSONObject();
                resultObj.put("publicId", id);
                resultObj.put("timestamp", subMsgDetail.getCreateTime().getTime());
                result.add(resultObj);
            }
            resultStr = result.toString();
        }

        return resultStr;
    }

}
