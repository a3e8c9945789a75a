/*
 * Turns chat data into text and JSON for display and sending, and signals the home page to
 * refresh. createExtJson packs a MsgDetail's type-specific extra fields into one JSON string.
 * forNoticeTypeMessage parses "#"-delimited group notices into readable sentences.
 * forCancelTypeMessage builds the recall notice. Every shown name goes through
 * RemarkNameUtil.getShowName, so the current user's remark names replace raw names.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;

import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;

public class ChatUtils {
    private static final String TAG                                  = ChatUtils.class.getSimpleName();

    /**
     * Sends an app-wide broadcast on Constants.NOTIFICATION_BROADCAST whose "new_msg" extra
     * carries the LOCAL_REFRESH value, so receivers can tell it from other new-message signals.
     */
    public static void noticeToHomePageForLocalRefresh(Context context){
        Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);
        intent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
        context.sendBroadcast(intent);
    }

    /**
     * The JSON always holds "name"; other keys depend on recall state, target type and message
     * type. Any exception is caught and printed, and the result is then the empty string. For
     * example, a recalled message with no receive time fails on getTime() and yields "".
     */
    public static String createExtJson(MsgDetail msgDetail, String name) {
        String json = "";
        try{
            JSONObject jo = new JSONObject();
            jo.put("name", name);
            // needBack is only sent for private chats that are not recalls.
            if(msgDetail.getToType() == ToType.USER.getValue() && !msgDetail.isCancel()){// 私聊
                jo.put("needBack", msgDetail.getNeedBack());
            }
            // A recall carries the server timestamp in milliseconds, taken from the receive time.
            if(msgDetail.isCancel()){// 撤回
                jo.put("isCancel", 1);
                jo.put("serverTime", msgDetail.getReceiveTime().getTime());
            }
            // Types with no case here add no keys beyond name, needBack and the recall fields.
            switch ( MsgType.valueOf(msgDetail.getMsgType())){
                case TEXT:
                    /** 群聊中，文本提及到群成员的id数组*/
                    if(msgDetail.getToType() == ToType.GROUP.getValue() && !Validators.isEmpty(msgDetail.getContentExt())){
                        String idsStr = msgDetail.getContentExt();
                        // contentExt must hold a JSON array of ids. If it is malformed, the parse
                        // throws and the whole method returns "".
                        JSONArray ids = JSON.parseArray(idsStr);
                        jo.put("isAt",1);//是否是提及消息  0 正常消息 1 提及消息（提及某些人、提及全体）
                        jo.put("atIds",ids);
                    }
                    break;
                case VOICE:
                    jo.put("len", msgDetail.getContentExt());
                    break;
                case IMAGE:
                    jo.put("picsTip", msgDetail.getContentExtOne());
                    break;
                case SHARE:
                    // The sIcon key is left out when the icon equals the shared default path
                    // CommonWebViewActivity.SHARE_ICON_PATH.
                    if(!CommonWebViewActivity.SHARE_ICON_PATH.equals(msgDetail.getContentExt())){
                        jo.put("sIcon", msgDetail.getContentExt());
                    }
                    jo.put("pId", msgDetail.getContentExtTwo());
                    jo.put("sTitle", msgDetail.getContentExtOne());
                    if(!Validators.isEmpty(msgDetail.getContentExtThree())){
                        jo.put("sHead", msgDetail.getContentExtThree());
                    }
                    jo.put("sName", msgDetail.getContentExtFour());
                    jo.put("smark", msgDetail.getContentExtFive());
                    break;
                case DOC:
                    jo.put("docName", msgDetail.getContentExt());
                    jo.put("docType", msgDetail.getContentExtOne());
                    jo.put("docSize", msgDetail.getContentExtTwo());
                    jo.put("docId", msgDetail.getContentExtThree());
                    break;
                case CIRCLE:
                    jo.put("cName", msgDetail.getContentExt());
                    String cIcon = msgDetail.getContentExtOne();
                    if(!Validators.isEmpty(cIcon)){
                        jo.put("cIcon", cIcon);
                    }
                    String cBrief = msgDetail.getContentExtTwo();
                    if(!Validators.isEmpty(cBrief)){
                        jo.put("cBrief", cBrief);
                    }
                    break;
            }
            json = jo.toJSONString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Parts before the first "#" select the notice kind. A message with no "#" returns "". Kinds
     * with no branch get the upgrade prompt, including "1" and a "4" that does not have exactly
     * five parts.
     */
    public static String forNoticeTypeMessage(String noticeMsg, String userId, String groupId){
        String showStr = "";
        String[] str = noticeMsg.split("#");
        // split drops trailing empty parts, so "0#" has length 1 and also returns "".
        if(str.length == 1){// 不含分隔符"#"，不做处理
        }else if(str[0].equals("0")){// 0#uId 移除群成员  这里包括自己被移除群聊
            String uid = str[1];
            // The current user being removed gets a fixed sentence with no name lookup.
            if(uid.equals(userId)){
                showStr = "你被创建者移出了群聊";
            }else{
                // The name starts after "0#uid#", so a "#" inside it survives. For "0#u7#Tom",
                // index = 1+1+2+1 = 5 and substring(5) is "Tom".
                int index = str[0].length() + 1 +str[1].length() + 1;
                String userName = noticeMsg.substring(index);
                showStr = "创建者将"+RemarkNameUtil.getShowName(userId, uid, groupId, userName)+"移出了群聊";
            }
        }else if(str[0].equals("2")) {// 1 暂时没有了  2#xxx 进行展示  xxx为创建群名称，修改群名称信息
            // Everything after the first "#" is shown as-is, so a name containing "#" is kept
            // whole.
            showStr = noticeMsg.substring(noticeMsg.indexOf("#") + 1);
        }else if(str[0].equals("3") ){// 3#{"uN":邀请者姓名,"uid":邀请者id,"AN":总人数,"us":[{"id":..,"name":..}]} 邀请成员加入群聊
            JSONObject jsonObject = null;
            // If the JSON fails to parse, showStr keeps this raw text and is returned unchanged.
            showStr = noticeMsg.substring(noticeMsg.indexOf("#")+1);
            try {
                jsonObject = JSON.parseObject(showStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(jsonObject != null){
                String uName = jsonObject.getString("uN");
                String uid = jsonObject.getString("uid");
                int allNum = jsonObject.getIntValue("AN");
                StringBuilder sb = new StringBuilder();
                sb.append(RemarkNameUtil.getShowName(userId, uid, groupId, uName)).append("邀请了");
                JSONArray jsonArray = jsonObject.getJSONArray("us");
                // Each invitee is followed by a separator, and the trailing separator is removed
                // after the loop. Invitee names use the three-argument getShowName, which takes no
                // group id.
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String id = jsonObj.getString("id");
                    String name = jsonObj.getString("name");
                    String remarkName = RemarkNameUtil.getShowName(userId, id, name);
                    sb.append(remarkName).append("、");
                }
                if(sb.length() > 0){
                    sb.deleteCharAt(sb.length() - 1);
                }
                // The total is appended only above 10. With AN=12 the sentence names the listed
                // users and then adds the count suffix for 12.
                if(allNum > 10){
                    sb.append("等"+allNum+"人");
                }
                sb.append("加入了群聊");
                showStr = sb.toString();
            }
        }
        else if( str[0].equals("4") && str.length == 5){//  4#转让群主 4#uidA#姓名A#姓名B#uidB;
            StringBuilder sb = new StringBuilder();
            sb.append(RemarkNameUtil.getShowName(userId, str[1], groupId, str[2]));
            sb.append("已将群主转让给");
            // The new owner is shown as "you" when uidB is the current user. The old owner is
            // always looked up by name.
            if(userId.equals(str[4])){
                sb.append("你");
            }else{
                sb.append(RemarkNameUtil.getShowName(userId, str[4], groupId, str[3]));
            }
            showStr = sb.toString();

        }else if(str[0].equals("5") ){// 多语言  群通知消息类型 如：xxx移出了群聊
            // 用特定字符串标记  占位符
            // Everything after the first "#" is the JSON, so a "#" inside it (a name) stays.
            String showValue = noticeMsg.substring(noticeMsg.indexOf("#") + 1);
            // An empty JSON part leaves showStr as "".
            if(!Validators.isEmpty(showValue)) {
                //获取json数据
                JSONObject json = JSON.parseObject(showValue);
                String content  = JsonEntityUtils.getNotNullString(json, "content");
                JSONArray params = json.getJSONArray("params");
                boolean flag = false;
                if(params != null && params.size() > 0) {
                    flag = true;
                }

                if(flag) {// 含有占位符
                    LogUtils.debug(TAG, "5#里有占位符");
                    // Placeholders are numbered from 1. params[0] replaces "$1", params[1]
                    // replaces "$2", and so on. Each one becomes the viewer's display name for
                    // that id in this group. For example, content "$1 removed $2" with two params
                    // becomes "A removed B".
                    for(int i = 0; i < params.size(); i ++) {
                        JSONObject obj = params.getJSONObject(i);
                        String id = JsonEntityUtils.getNotNullString(obj, "id");
                        String name = JsonEntityUtils.getNotNullString(obj, "name");
                        LogUtils.debug(TAG, "id：" + id + "，name：" + name);
                        String remarkName = RemarkNameUtil.getShowName(userId, id, groupId, name);
                        String target = "$" + String.valueOf(i+1);
                        if(content.contains(target)){
                            content = content.replace(target, remarkName);
                        }
                    }
                }

                String code = JsonEntityUtils.getNotNullString(json,  "code");
                // Only codes P01 to P04 show the rebuilt content. Any other code, including a
                // missing one, shows the upgrade prompt, although placeholder replacement has
                // already run.
                switch(code) {
                    case "P01":
                    case "P02":
                    case "P03":
                    case "P04":
                        showStr = content;
                        break;
                    default:
                        showStr ="您的版本不支持该功能，请升级";
                        break;
                }
            }
        }else{
            showStr ="您的版本不支持该功能，请升级";
        }
        return showStr;
    }

    public static String forCancelTypeMessage(String fromUserId, String userId, String fromUserName, String groupId){
        String showStr = "";
        // An empty sender id counts as the current user, so the recall is shown as "you recalled a
        // message".
        if(Validators.isEmpty(fromUserId) || fromUserId.equals(userId)){
            showStr = "你撤回了一条消息";
        }else{
            String remarkName = RemarkNameUtil.getShowName(userId, fromUserId, groupId, fromUserName);
            showStr = remarkName +"撤回了一条消息";
        }
        return showStr;
    }

}
