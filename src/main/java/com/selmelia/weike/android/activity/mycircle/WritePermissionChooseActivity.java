/*
 * Lets the owner pick which members may post topics or dynamic posts, or which group members are
 * muted in chat, depending on the type extra read at start. Members come from local DAOs, and in
 * the write modes also from a member request to the server. They are filtered, named, sorted and
 * shown as a checkable list whose ticks live in selectMap. initSelectMap keeps the ticks as first
 * loaded, and on confirm the two maps are compared by user id to find newly granted and newly
 * revoked ids. Write changes go through an HTTP task and mute changes through a socket request; on
 * success local tables, a count broadcast and chat notices are updated and the screen closes.
 */
package com.selmelia.weike.android.activity.mycircle;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.socketservice.SocketServiceActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.CircleMemberDao;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.EtohUserDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupMemberDaoAdapter;
import com.selmelia.weike.android.entity.CircleMember;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.chat.MsgGroupMember;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.UserOwnerTypeEnum;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.ContextUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.PingYinUtil;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.SzxyHttpUtils;
import com.selmelia.weike.android.util.TextViewHtmlUtil;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;
import com.selmelia.weike.android.view.textview.CanDoubleClickTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.ChatStatusMessage;
import net.quatenex.weixinserver.message.httptype.resp.ChatStatusRespMessage;

import org.apache.commons.lang.StringUtils;

/**
 * 功能：群成员选择（成员可以发表话题的人）<br>
 */
public class WritePermissionChooseActivity extends SocketServiceActivity implements AdapterView.OnItemClickListener {
    /**
     * Mode values passed through the PARAM_TYPE extra; in the two write modes a tick means allowed
     * to post, while in TYPE_GROUP_CHAT_FORBIDDEN a tick means muted.
     */
    public static final int TYPE_CIRCLE_WRITE_PERMISSION = 0;

    public static final int TYPE_GROUP_WRITE_PERMISSION = 1;

    public static final int TYPE_GROUP_CHAT_FORBIDDEN = 2;

    /**
     * Intent extra key read by initData; when the extra is absent the mode stays
     * TYPE_CIRCLE_WRITE_PERMISSION.
     */
    public static final String PARAM_TYPE = "param.type";

    public static final String TAG = WritePermissionChooseActivity.class.getSimpleName();

    @InjectView(R.id.leftBtn)
    private TextView leftBtn;

    /**
     * Confirm button; its label reflects the current tick count, and it is disabled while a change
     * is being sent.
     */
    @InjectView(R.id.okBtn)
    private Button okBtn;

    /**
     * Select-all toggle, hidden whenever the member list is empty.
     */
    @InjectView(R.id.rightBtn2)
    private Button rightBtn;

    @InjectView(R.id.title)
    private CanDoubleClickTextView title;

    @InjectView(R.id.memberListView)
    private ListView memberListView;

    /**
     * Shown by the list view when the adapter has no rows, with the notice image and text set in
     * onCreate.
     */
    @InjectView(R.id.empty_view)
    private RelativeLayout emptyView;

    @InjectView(R.id.noticeImage)
    private ImageView noticeImage;

    @InjectView(R.id.noticeContent)
    private TextView noticeContent;

    /**
     * Rows shown by the adapter, in adapter position order; the field is reassigned in several
     * places, and the adapter reads the field on each call rather than keeping its own reference.
     */
    private List<CircleMember> memberList = new ArrayList<CircleMember>();
    /**
     * User ids of members whose owner type is teacher, rebuilt by getTeacherMembers and read by
     * the adapter to add the teacher label in muting mode.
     */
    private List<String> teacherIds = new ArrayList<String>();

    private MemberAdapter memberAdapter;

    private CircleMemberDao circleMemberDao = DBManager.getCircleMemberDao();
    private MsgGroupMemberDaoAdapter msgGroupMemberDao = DBManager.getMsgGroupMemberDaoAdapter();
    private EtohUserDaoAdapter etohUserDao = DBManager.getEtohUserDaoAdapter();

    /**
     * Keys are ticked members and values their user ids; the size drives the button label and the
     * broadcast count.
     */
    private Map<CircleMember, String> selectMap = new HashMap<CircleMember, String>(); // 当前选中的用户
    /**
     * Snapshot of selectMap taken right after loading, used as the baseline when working out what
     * the user changed.
     */
    private Map<CircleMember, String> initSelectMap = new HashMap<CircleMember, String>();

    private int type = TYPE_CIRCLE_WRITE_PERMISSION;
    /**
     * Circle or group id from the intent; every DAO query, request and notice here is scoped to
     * it.
     */
    private String circleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_permission_choose);

        noticeImage.setBackgroundResource(R.drawable.not_available_member);
        noticeContent.setText("暂无成员");
        // initData must run first because initTitle picks the title from type, and initList picks
        // its data sources from type and circleId.
        initData();
        initTitle();
        initList();
        initEvent();
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the slide-out-to-bottom animation on every way out, including the finish calls
        // after a successful save.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    public void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("circleId")) {
                circleId = intent.getStringExtra("circleId");
            }
            type = intent.getIntExtra(PARAM_TYPE, TYPE_CIRCLE_WRITE_PERMISSION);
        }
    }

    public void initTitle() {
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both group modes share the group-members title; only circle write permission uses the
        // circle title.
        if (type == TYPE_GROUP_WRITE_PERMISSION || type == TYPE_GROUP_CHAT_FORBIDDEN) {
            title.setText("群成员");
        } else {
            title.setText("圈子成员");
        }
        rightBtn.setText("全选");
    }

    public void initList() {
        initLocalData();

        // Muting mode gets its members only through initLocalData; the write modes also ask the
        // server for newer members, which reloads the list when it answers.
        if (type == TYPE_GROUP_WRITE_PERMISSION || type == TYPE_CIRCLE_WRITE_PERMISSION) {
            getMemberList();
        }
    }

    private void initEvent() {
        rightBtn.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                // Select-all acts as a toggle: if not every row is ticked the rest are ticked,
                // otherwise all are cleared. Example: with 5 rows and 3 ticked, all 5 become
                // ticked; pressing again with 5 of 5 leaves none.
                if (selectMap.size() != memberList.size()) {
                    for (CircleMember circleMember : memberList) {
                        if (!selectMap.containsKey(circleMember)) {
                            selectMap.put(circleMember, circleMember.getUserId());
                        }
                    }
                } else {
                    selectMap.clear();
                }

                // Redraw so each row's checkbox reads selectMap again in getView.
                memberAdapter.notifyDataSetChanged();
                setConfirmBtnWord();
            }
        });
        okBtn.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                // Disabled so repeated taps cannot send the same change twice while it is in
                // flight; the branches below that stop without closing the screen turn it back on.
                okBtn.setEnabled(false);
                changePermission();
            }
        });
    }

    /**
     * Works out what changed since loading and sends only that, or closes the screen when nothing
     * changed.
     */
    public void changePermission() {
        // 没有做任何操作
        if (initSelectMap.size() == 0 && selectMap.size() == 0) {
            finish();
            return;
        }

        // 无网络
        if (!ContextUtils.hasNetwork(this)) {
            ToastUtils.displayTextShort(this, "网络不可用，请检查网络设置");
            okBtn.setEnabled(true);
            return;
        }

        List<String> normalId = new ArrayList<String>(); // 可以发话题的人的id
        List<String> silenceId = new ArrayList<String>(); // 不可以发话题的人的id

        List<String> normalNameList = new ArrayList<String>();
        List<String> silenceNameList = new ArrayList<String>();

        // Ids ticked at load but not now go to silenceId, and ids ticked now but not at load go to
        // normalId. Matching uses user ids (the map values), so it works even when the two maps
        // hold different CircleMember instances for one person. Example: loaded {A, B}, now {B, C}
        // gives silenceId [A] and normalId [C].
        for (Map.Entry<CircleMember, String> entry : initSelectMap.entrySet()) {
            if (!selectMap.containsValue(entry.getValue())) {
                silenceId.add(entry.getValue());
                silenceNameList.add(entry.getKey().getShowName());
            }
        }
        for (Map.Entry<CircleMember, String> entry : selectMap.entrySet()) {
            if (!initSelectMap.containsValue(entry.getValue())) {
                normalId.add(entry.getValue());
                normalNameList.add(entry.getKey().getShowName());
            }
        }

        // Unticking and reticking the same people leaves both lists empty, so nothing is sent.
        if (Validators.isEmpty(normalId) && Validators.isEmpty(silenceId)) {
            finish();
            return;
        }

        // In muting mode a tick means muted, so the lists swap roles: newly unticked ids are
        // passed as the ones to allow and newly ticked ids as the ones to forbid.
        if (type == TYPE_GROUP_CHAT_FORBIDDEN) {
            uploadTalkForbiddenData(silenceId, silenceNameList, normalId, normalNameList);
        } else {
            uploadWritePermissionData(normalId, normalNameList, silenceId, silenceNameList);
        }
    }

    /**
     * Sends the mute change over the socket on a worker thread; here normalId holds members to
     * unmute and silenceId holds members to mute.
     */
    private void uploadTalkForbiddenData(final List<String> normalId, final List<String> normalNameList,
            final List<String> silenceId, final List<String> silenceNameList) {
        // -------------- 添加权限正在处理对话框----------------------
        final String normalNames = getPermissionNames(normalNameList);
        // Name strings are built before the worker starts; getPermissionNames keeps at most ten
        // names each.
        final String silenceNames = getPermissionNames(silenceNameList);
        // The progress dialog shown here stays until the finally block below dismisses it.
        ProgressDialogUtils.instance(this).show("请稍候...", false);
        // 发送消息到socket服务器
        ThreadUtils.schedule(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                // The payload carries the group, the acting user and comma-joined allowIds and
                // forbidIds; each id key is left out when its list is empty.
                object.put("groupId", circleId);
                object.put("userId", getLoginedUser().getUserId());
                if (!Validators.isEmpty(normalId)) {
                    object.put("allowIds", StringUtils.join(normalId.iterator(), ","));
                }
                if (!Validators.isEmpty(silenceId)) {
                    object.put("forbidIds", StringUtils.join(silenceId.iterator(), ","));
                }
                ChatStatusMessage message = new ChatStatusMessage(object.toJSONString());
                try {
                    // Blocks the worker until the reply arrives, with 6000 passed as the timeout;
                    // a reply of any other message type ends the attempt without a toast.
                    AbstractMessage m = sendForResp(null, null, message, 6000);
                    if (!(m instanceof ChatStatusRespMessage)) {
                        return;
                    }

                    ChatStatusRespMessage resMsg = (ChatStatusRespMessage) m;
                    String returnJson = resMsg.getReturnJson();
                    if (Validators.isEmpty(returnJson)) {
                        LogUtils.debug(TAG, "禁言操作，服务器返回数据为空");
                        return;
                    }

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSON.parseObject(returnJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jsonObject != null) {
                        String success = jsonObject.getString("success");
                        // The server marks success with "success" set to "1" or "true"; anything
                        // else shows its message as a toast through the handler, because this code
                        // runs off the UI thread.
                        if (!"1".equals(success) && !"true".equals(success)) {
                            final String toastStr = jsonObject.getString("message");
                            if (!Validators.isEmpty(toastStr)) {
                                ToastUtils.displayTextShort2Handler(WritePermissionChooseActivity.this, toastStr, handler);
                            }
                            return;
                        }
                        LogUtils.debug(TAG, "禁言操作成功");
                        // Local tables, broadcasts and notices change only after a confirmed
                        // success, and that call also closes the screen.
                        afterTalkForbidden(normalId, normalNames, silenceId, silenceNames);
                        return;
                    }
                    LogUtils.debug(TAG, "禁言操作，服务器返回数据转换JSON出错");
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } finally {
                    // This finally block runs on each exit from the try, including the early
                    // returns, a JSON parse failure and a timeout, so the button and dialog are
                    // restored on the UI thread whatever the outcome.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            okBtn.setEnabled(true);
                            // 关闭对话框
                            ProgressDialogUtils.instance(WritePermissionChooseActivity.this).dismiss(WritePermissionChooseActivity.this);
                        }
                    });
                }

            }
        });
    }

    /**
     * Sends the write-permission change through an HTTP task; normalId holds members newly allowed
     * to post and silenceId holds members newly barred.
     */
    private void uploadWritePermissionData(final List<String> normalId, final List<String> normalNameList,
            final List<String> silenceId, final List<String> silenceNameList) {
        final String normalNames = getPermissionNames(normalNameList);
        final String silenceNames = getPermissionNames(silenceNameList);
        BaseHttpTask changeTask = new BaseHttpTask(this, true);

        changeTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {

                afterChangePermission(normalId, normalNames, silenceId, silenceNames);

                okBtn.setEnabled(true);
            }
        });

        changeTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                ToastUtils.displayTextShort(WritePermissionChooseActivity.this, result.getMessage());
                okBtn.setEnabled(true);
            }
        });

        // The response JSON is passed through unchanged; only success or failure is acted on.
        changeTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jSONObject) throws JSONException {
                return jSONObject;
            }
        });

        // The task receives the login ticket, the endpoint URL and the form fields as three
        // Params, in this order.
        Params param1 = new Params(getLoginedUser().getTicket());
        String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/slience.htm";
        Params param2 = new Params(httpUrl);
        HashMap<String, String> paramsMap = new HashMap<String, String>();

        paramsMap.put("circleId", circleId); // 圈子id
        // StringUtils.join of an empty list yields an empty string, so a side with no change is
        // sent as an empty field.
        paramsMap.put("slienceId", StringUtils.join(silenceId.iterator(), ",")); // 不允许发话题的人
        paramsMap.put("normalId", StringUtils.join(normalId.iterator(), ",")); // 允许发话题的人

        Params param3 = new Params(paramsMap);
        changeTask.execute(param1, param2, param3);
    }

    /**
     * Applies a confirmed write-permission change to local tables, then posts one notice per
     * non-empty side and closes.
     */
    private void afterChangePermission(List<String> normalId, String normalNames, List<String> silenceId, String silenceNames) {
        sendNumChangeBroadCast();
        // The logged-in user's own row is set to 1 first; removeAdminList and initSelectMap keep
        // that user out of the list and the ticks, so the comparison never covers them.
        circleMemberDao.modifyCanWriteTopic(circleId, getLoginedUser().getUserId(), 1);
        if (!normalId.isEmpty()) {
            for (String userId : normalId) {
                circleMemberDao.modifyCanWriteTopic(circleId, userId, 1);
            }
            // getTipString appends the total count only when there are more than ten ids.
            String notice = getTipString("允许", normalNames, normalId);

            // Each side gets its own notice, and the id returned by addGroupChatNotice is
            // broadcast by sendPermissionNoticeToChat.
            String msgId = addGroupChatNotice(notice, circleId);
            sendPermissionNoticeToChat(msgId);
        }

        if (!silenceId.isEmpty()) {
            for (String userId : silenceId) {
                circleMemberDao.modifyCanWriteTopic(circleId, userId, 0);
            }
            String notice = getTipString("禁止", silenceNames, silenceId);
            String msgId = addGroupChatNotice(notice, circleId);
            sendPermissionNoticeToChat(msgId);
        }

        finish();
    }

    /**
     * Same steps as afterChangePermission, but for muting: unmuted ids get chat-forbidden flag 0
     * and muted ids get flag 1, then one notice is posted per side.
     */
    private void afterTalkForbidden(List<String> normalId, String normalNames, List<String> silenceId, String silenceNames) {
        sendNumChangeBroadCast();
        if (!normalId.isEmpty()) {
            for (String userId : normalId) {
                msgGroupMemberDao.updateChatForbidden(circleId, userId, 0);
            }
            String notice = getTalkForbiddenNotice(false, normalNames, normalId);
            String msgId = addGroupChatNotice(notice, circleId);
            sendPermissionNoticeToChat(msgId);
        }

        if (!silenceId.isEmpty()) {
            for (String userId : silenceId) {
                msgGroupMemberDao.updateChatForbidden(circleId, userId, 1);
            }
            String notice = getTalkForbiddenNotice(true, silenceNames, silenceId);
            String msgId = addGroupChatNotice(notice, circleId);
            sendPermissionNoticeToChat(msgId);
        }

        finish();
    }

    /**
     * Broadcasts the notice id with the group as target and the logged-in user as sender, with
     * isRollToBottom set to true and GroupkickOut set to false.
     */
    private void sendPermissionNoticeToChat(String msgId) {
        Intent in = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE_CHAT);
        in.putExtra("id", msgId);
        in.putExtra("toId", circleId);
        in.putExtra("fromUserId", getLoginedUser().getUserId());
        in.putExtra("fromUserName", getLoginedUser().getNickName());
        in.putExtra("GroupkickOut", false);
        in.putExtra("isRollToBottom", true);
        sendBroadcast(in);
    }

    // 获取允许或禁止发话题的提示语
    private String getTipString(String action, String names, List<String> ids) {
        String temp = "2#你已" + action + names;
        if (ids.size() > 10) {
            temp = temp + "等" + ids.size() + "人";
        }
        temp = temp + "在群空间发动态";
        return temp;
    }

    // 获取禁言或解除禁言的提示语
    private String getTalkForbiddenNotice(boolean isForbidden, String names, List<String> ids) {
        String temp = "2#";
        boolean isAllMembers = true;
        if (isForbidden) {
            // The whole-group wording for muting requires that nobody was muted at load and every
            // row is ticked now, for example 0 at load and 8 of 8 now; otherwise the names are
            // listed.
            isAllMembers = (initSelectMap.size() == 0 && selectMap.size() == memberList.size());
            LogUtils.debug(TAG, "是否全员禁言：" + isAllMembers);
            if (isAllMembers) {
                temp = temp + "全成员被你禁言";
            } else {
                temp = temp + names;
                if (ids.size() > 10) {
                    temp = temp + "等" + ids.size() + "人";
                }
                temp = temp + "被你禁言";
            }
        } else {
            // The whole-group wording for unmuting requires that every row was muted at load and
            // none is ticked now.
            isAllMembers = (initSelectMap.size() == memberList.size() && selectMap.size() == 0);
            LogUtils.debug(TAG, "是否全员允许发言：" + isAllMembers);
            if (isAllMembers) {
                temp = temp + "全成员被你解除禁言";
            } else {
                temp = temp + names;
                if (ids.size() > 10) {
                    temp = temp + "等" + ids.size() + "人";
                }
                temp = temp + "被你解除禁言";
            }
        }
        return temp;
    }

    /**
     * Joins at most the first ten names with "、", and the counter stops a separator being added
     * after the last name. Example: ["A","B","C"] becomes "A、B、C", and an empty list becomes "".
     */
    private String getPermissionNames(List<String> allNames) {
        StringBuilder names = new StringBuilder();
        List<String> namesList;
        if (allNames.size() > 10) {
            namesList = allNames.subList(0, 10);
        } else {
            namesList = allNames;
        }
        int i = 0;
        for (String name : namesList) {
            names.append(name);
            i++;
            if (i != namesList.size()) {
                names.append("、");
            }
        }
        return names.toString();
    }

    /**
     * 本地查询数据
     */
    public void initLocalData() {
        // The write modes read members and permissions synchronously from circleMemberDao; muting
        // mode builds its members on a worker thread and finishes the UI setup through the
        // handler.
        if (type == TYPE_CIRCLE_WRITE_PERMISSION || type == TYPE_GROUP_WRITE_PERMISSION) {
            // 本地数据
            memberList = circleMemberDao.findMemberListById(circleId);
            // initSelectMap runs before setAdapter, so rows render with the right ticks and the
            // baseline is fixed before the user can change anything.
            initSelectMap();
            setConfirmBtnWord();
            setAdapter();
            if (Validators.isEmpty(memberList)) {
                rightBtn.setVisibility(View.GONE);
            } else {
                rightBtn.setVisibility(View.VISIBLE);
            }
        } else if (type == TYPE_GROUP_CHAT_FORBIDDEN) {
            ThreadUtils.schedule(new Runnable() {
                @Override
                public void run() {
                    // memberList is cleared in place and refilled here before the UI post below
                    // reads it.
                    memberList.clear();
                    List<MsgGroupMember> groupMembers = msgGroupMemberDao.getGroupMembers(circleId);
                    // 如果本地没有请求接口获取用户信息
                    List<String> memberIds = msgGroupMemberDao.getMemberUserIds(circleId);

                    // Users missing from the local user table are fetched from the server and
                    // stored first, so the getEtohUsers lookup below can find names and avatars
                    // for them.
                    List<String> copyIds = new ArrayList<String>(memberIds);
                    Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(copyIds);
                    copyIds.removeAll(existsSet);
                    if (!Validators.isEmpty(copyIds)) {
                        List<EtohUser> users = SzxyHttpUtils.queryUsers(getLoginedUser(), copyIds.toArray(new String[copyIds.size()]));
                        etohUserDao.addOrModifyEtohUsers(users);
                    }

                    Map<String, EtohUser> allUserMap = etohUserDao.getEtohUsers(memberIds.toArray(new String[memberIds.size()]));
                    for (MsgGroupMember member : groupMembers) {
                        CircleMember circleMember = new CircleMember();
                        circleMember.setCircleId(circleId);
                        circleMember.setUserId(member.getUserId());
                        EtohUser etohUser = allUserMap.get(member.getUserId());
                        // Without a stored user, the row gets an empty avatar URL and falls back
                        // to the member's remark name.
                        circleMember.setAvatarUrl(etohUser == null ? "" : etohUser.getHeadIconUrl());
                        circleMember.setRealName(etohUser == null ? member.getRemarkName() : etohUser.getName());

                        memberList.add(circleMember);
                    }
                    // Back on the UI thread, this repeats the steps of the write-mode branch, now
                    // using the list built above.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // 本地数据
                            initSelectMap();
                            setConfirmBtnWord();
                            setAdapter();
                            if (Validators.isEmpty(memberList)) {
                                rightBtn.setVisibility(View.GONE);
                            } else {
                                rightBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Rebuilds the tick state from local tables and copies it into initSelectMap as the baseline.
     */
    private void initSelectMap() {
        selectMap.clear();
        initSelectMap.clear();

        if (type == TYPE_CIRCLE_WRITE_PERMISSION || type == TYPE_GROUP_WRITE_PERMISSION) {
            // These are the members stored as able to post; only the first entry matching the
            // logged-in user is removed, and the loop stops there.
            List<CircleMember> canWriteMemberList = circleMemberDao.finMemberListByCanWriteTopic(circleId);
            if (!Validators.isEmpty(canWriteMemberList)) {
                for (CircleMember circleMember : canWriteMemberList) {
                    if (getLoginedUser().getUserId().equals(circleMember.getUserId())) {
                        canWriteMemberList.remove(circleMember);
                        break;
                    }
                }
                for (CircleMember circleMember : canWriteMemberList) {
                    selectMap.put(circleMember, circleMember.getUserId());
                }
            }
        } else if (type == TYPE_GROUP_CHAT_FORBIDDEN) {
            // In muting mode only rows already in memberList whose id is in the muted id list get
            // ticked, so this must run after memberList is filled.
            List<String> memberIds = msgGroupMemberDao.getCharForbiddenIds(circleId);
            if (!Validators.isEmpty(memberIds)) {
                for (CircleMember member : memberList) {
                    if (memberIds.contains(member.getUserId())) {
                        selectMap.put(member, member.getUserId());
                    }
                }
            }
        }

        // Entries are copied into a separate map, so later ticks change selectMap but not this
        // baseline.
        initSelectMap.putAll(selectMap);
    }

    /**
     * Tells listeners the new count: selectMap.size() goes under "newNumber", with
     * TYPE_WRITE_TOPIC or TYPE_GROUP_TALK depending on the mode.
     */
    private void sendNumChangeBroadCast() {
        Intent intent = new Intent(Constants.WRITE_TOPIC_NUMBER_CHANGE);
        if (type == TYPE_CIRCLE_WRITE_PERMISSION || type == TYPE_GROUP_WRITE_PERMISSION) {
            intent.putExtra(CircleSettingActivity.TYPE, CircleSettingActivity.TYPE_WRITE_TOPIC);
        } else {
            intent.putExtra(CircleSettingActivity.TYPE, CircleSettingActivity.TYPE_GROUP_TALK);
        }
        intent.putExtra("newNumber", selectMap.size());
        sendBroadcast(intent);
    }

    /**
     * 设置群成员列表
     */
    private void setAdapter() {
        // Drops the logged-in user from the rows; a null or empty list comes back as the immutable
        // empty list.
        memberList = removeAdminList(memberList);
        if (type == TYPE_GROUP_CHAT_FORBIDDEN) {
            // Muting mode shows teachers first, then everyone else, with each group sorted by
            // display name.
            List<CircleMember> teacherMembers = getTeacherMembers();
            List<CircleMember> otherMembers = getOtherMembers(teacherMembers);
            if (!Validators.isEmpty(teacherMembers)) {
                teacherMembers = setShowName(teacherMembers);
                teacherMembers = orderByShowName(teacherMembers);
            }
            if (!Validators.isEmpty(otherMembers)) {
                otherMembers = setShowName(otherMembers);
                otherMembers = orderByShowName(otherMembers);
            }
            // memberList is cleared only after both groups have been copied out of it.
            memberList.clear();
            memberList.addAll(teacherMembers);
            memberList.addAll(otherMembers);
        } else {
            // The write modes name and sort the whole list in one pass.
            memberList = setShowName(memberList);
            memberList = orderByShowName(memberList);
        }
        memberAdapter = new MemberAdapter();
        memberListView.setAdapter(memberAdapter);
        memberListView.setEmptyView(emptyView);
        memberListView.setOnItemClickListener(this);
    }

    /**
     * Looks up each member's stored user record and returns the members whose owner type is
     * TEACHER, refilling teacherIds along the way. Members without a stored user are never counted
     * as teachers. The result is the immutable empty list when there are none; otherwise it
     * follows HashMap order, which the caller's sort replaces.
     */
    private List<CircleMember> getTeacherMembers() {
        teacherIds.clear();
        Map<String, CircleMember> memberMap = new HashMap<String, CircleMember>();
        List<String> userIds = new ArrayList<String>();
        List<EtohUser> etohUsers = new ArrayList<EtohUser>();
        for (CircleMember member : memberList) {
            userIds.add(member.getUserId());
            memberMap.put(member.getUserId(), member);
        }

        Map<String, EtohUser> allUserMap = etohUserDao.getEtohUsers(userIds.toArray(new String[userIds.size()]));
        for (String userId : userIds) {
            if (allUserMap.get(userId) != null) {
                etohUsers.add(allUserMap.get(userId));
            }
        }

        for (EtohUser user : etohUsers) {
            if (UserOwnerTypeEnum.TEACHER == UserOwnerTypeEnum.valueOf(user.getOwnerType())) {
                teacherIds.add(user.getUserId());
            }
        }

        List<CircleMember> teacherMembers;
        if (Validators.isEmpty(teacherIds)) {
            teacherMembers = Collections.<CircleMember> emptyList();
        } else {
            teacherMembers = new ArrayList<CircleMember>();
            for (Map.Entry<String, CircleMember> entry : memberMap.entrySet()) {
                if (teacherIds.contains(entry.getKey())) {
                    teacherMembers.add(entry.getValue());
                }
            }
        }

        return teacherMembers;
    }

    /**
     * Copies memberList and removes the teachers, so the returned list does not share storage with
     * memberList.
     */
    private List<CircleMember> getOtherMembers(List<CircleMember> teacherMembers) {
        List<CircleMember> otherMembers = new ArrayList<CircleMember>(memberList);
        otherMembers.removeAll(teacherMembers);
        return otherMembers;
    }

    /*
     * 设置确定按钮文字
     */
    private void setConfirmBtnWord() {
        // The label depends on both mode and count: 3 ticks in circle mode reads "允许3人发话题", and 0
        // ticks in group write mode reads "仅允许群主发动态".
        if (selectMap.size() <= 0) {
            if (type == TYPE_CIRCLE_WRITE_PERMISSION) {
                okBtn.setText("仅允许圈主发话题");
            } else if (type == TYPE_GROUP_WRITE_PERMISSION) {
                okBtn.setText("仅允许群主发动态");
            } else if (type == TYPE_GROUP_CHAT_FORBIDDEN) {
                okBtn.setText("无人员禁言");
            }
        } else {
            if (type == TYPE_CIRCLE_WRITE_PERMISSION) {
                okBtn.setText("允许" + selectMap.size() + "人发话题");
            } else if (type == TYPE_GROUP_WRITE_PERMISSION) {
                okBtn.setText("允许" + selectMap.size() + "人发动态");
            } else if (type == TYPE_GROUP_CHAT_FORBIDDEN) {
                okBtn.setText(selectMap.size() + "人被禁言");
            }
        }
    }

    /**
     * Asks the server for circle members newer than the stamp below; when any come back, it
     * reloads the screen from local data and broadcasts the count again.
     */
    private void getMemberList() {
        // -------------获取圈子成员------------
        BaseHttpTask memberListTask = new BaseHttpTask(this, true);
        memberListTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                // A null or empty result leaves the current list and ticks untouched.
                List<CircleMember> list = (List<CircleMember>) result.getObject();
                if (!Validators.isEmpty(list)) {

                    if (!Validators.isEmpty(memberList)) {
                        memberList.clear();
                    } else {
                        // 空列表可能是不可修改的 emptyList，换成新的可写列表
                        memberList = new ArrayList<CircleMember>();
                    }

                    memberList.addAll(list);

                    // In the write modes initLocalData reads members again from circleMemberDao,
                    // so the rows shown come from that query rather than directly from the
                    // response list.
                    initLocalData();

                    sendNumChangeBroadCast();
                }
            }

        });

        memberListTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                ToastUtils.displayTextShort(WritePermissionChooseActivity.this, result.getMessage());
            }
        });

        memberListTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jSONObject) throws JSONException {
                // Parsing is given the DAO and the current user id along with the JSON.
                return JsonEntityUtils.getCircleMemberList(jSONObject, circleId, circleMemberDao, getLoginedUser().getUserId());
            }
        });

        // Taken from the last row of the current list, or 0 when there are no rows, and sent as
        // updatestamp.
        long updatestamp = 0;
        if (memberList != null && memberList.size() > 0) {
            updatestamp = memberList.get(memberList.size() - 1).getUpdatestamp();
        }
        Params param1 = new Params(getLoginedUser().getTicket());
        String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/member.json";
        Params param2 = new Params(httpUrl);
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("updatestamp", String.valueOf(updatestamp));
        paramsMap.put("circleId", circleId);

        Params param3 = new Params(paramsMap);
        memberListTask.execute(param1, param2, param3);
    }

    /**
     * Removes the first row whose user id equals the logged-in user's and stops iterating straight
     * after the removal; null or empty input returns the immutable empty list.
     */
    private List<CircleMember> removeAdminList(List<CircleMember> memberList) {
        if (!Validators.isEmpty(memberList)) {
            for (Iterator<CircleMember> iterator = memberList.iterator(); iterator.hasNext();) {
                CircleMember circleMember = iterator.next();
                if (circleMember.getUserId().equals(getLoginedUser().getUserId())) {
                    memberList.remove(circleMember);
                    break;
                }
            }
        } else {
            memberList = Collections.<CircleMember> emptyList();
        }
        return memberList;
    }

    /**
     * 设置联系人名称
     *
     * @param circleMembers
     * @return
     */
    private List<CircleMember> setShowName(List<CircleMember> circleMembers) {
        // The group modes replace the name with the group-scoped lookup that also takes circleId;
        // circle mode keeps the circle-wide lookup. The pinyin of the shown name is what the sort
        // uses.
        for (CircleMember circleMember : circleMembers) {
            String showName = RemarkNameUtil.getShowName(getLoginedUser().getUserId(), circleMember.getUserId(), circleMember.getRealName());
            if (type == TYPE_GROUP_CHAT_FORBIDDEN || type == TYPE_GROUP_WRITE_PERMISSION) {
                showName = RemarkNameUtil.getShowName(getLoginedUser().getUserId(), circleMember.getUserId(), circleId, circleMember.getRealName());
            }
            circleMember.setShowName(showName);
            circleMember.setPinYin(PingYinUtil.getFullPingYin(circleMember.getShowName()));
            circleMember.setFirstLetter(circleMember.getPinYin());
        }
        return circleMembers;
    }

    /**
     * @param memberList
     * @return
     */
    private List<CircleMember> orderByShowName(List<CircleMember> memberList) {
        return sortByFirstLetterList(memberList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes memberList directly, which matches the adapter because both read
        // the same field.
        CircleMember circleMember = memberList.get(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        // The row's own checkbox is toggled and its new state decides whether the member enters or
        // leaves selectMap; only the button label is refreshed, not the list.
        holder.delete.toggle();
        boolean isChecked = holder.delete.isChecked();
        if (isChecked) {
            selectMap.put(circleMember, circleMember.getUserId());
        } else {
            if (selectMap.containsKey(circleMember)) {
                selectMap.remove(circleMember);
            }
        }

        setConfirmBtnWord();
    }

    // 通讯录人员排序
    // 按照姓名拼音排序，"@"号排在最前面，"#"号排在最后面
    private List<CircleMember> sortByFirstLetterList(List<CircleMember> circleMemberList) {
        if (Validators.isEmpty(circleMemberList)) {
            circleMemberList = Collections.<CircleMember> emptyList();
        } else {
            // Sorts in place: an "@" first letter comes before everything else, "#" after
            // everything else, and other pairs compare by pinyin. Example: "@", "li", "#", "wang"
            // end up as "@", "li", "wang", "#".
            Collections.sort(circleMemberList, new Comparator<CircleMember>() {
                @Override
                public int compare(CircleMember o1, CircleMember o2) {
                    String name1 = o1.getPinYin();
                    String firstLetter1 = o1.getFirstLetter();

                    String name2 = o2.getPinYin();
                    String firstLetter2 = o2.getFirstLetter();

                    if ((firstLetter1.equals("@") && !firstLetter2.equals("@")) || (firstLetter2.equals("#") && !firstLetter1.equals("#"))) {
                        return -1;
                    } else if ((firstLetter1.equals("#") && !firstLetter2.equals("#")) || (firstLetter2.equals("@") && !firstLetter1.equals("@"))) {
                        return 1;
                    } else {
                        return name1.compareTo(name2);
                    }
                }
            });
        }
        return circleMemberList;
    }

    /**
     * Holds a row's child views so recycled rows can skip findViewById.
     */
    private static class ViewHolder {

        ImageView headIcon;
        TextView name;
        CheckBox delete;
        View dividerLine;
        View endLine;
    }

    /**
     * Reads memberList, selectMap, teacherIds and type from the activity on each call, so
     * notifyDataSetChanged is enough after any of them changes.
     */
    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return memberList == null ? 0 : memberList.size();
        }

        @Override
        public Object getItem(int position) {
            return memberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CircleMember circleMember = memberList.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(WritePermissionChooseActivity.this).inflate(R.layout.circle_member_list_item, null);
                holder.delete = (CheckBox) convertView.findViewById(R.id.delete);
                holder.headIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.dividerLine = convertView.findViewById(R.id.dividerLine);
                holder.endLine = convertView.findViewById(R.id.endLine);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A missing avatar URL shows the default picture; because rows are recycled, both
            // branches set the image.
            if (!Validators.isEmpty(circleMember.getAvatarUrl())) {
                BitmapUtils.loadImg4Url(WritePermissionChooseActivity.this, holder.headIcon, circleMember.getAvatarUrl(), ImageEnums.AVATAR_SMALL);
            } else {
                holder.headIcon.setImageResource(R.drawable.avatar_default_80);
            }
            // In muting mode teachers get the "（老师）" suffix; other rows pass an empty suffix with
            // the same color value.
            if (type == TYPE_GROUP_CHAT_FORBIDDEN && teacherIds.contains(circleMember.getUserId())) {
                TextViewHtmlUtil.setTextColor(WritePermissionChooseActivity.this, holder.name, circleMember.getShowName(), "（老师）", false, "#00c586");
            } else {
                TextViewHtmlUtil.setTextColor(WritePermissionChooseActivity.this, holder.name, circleMember.getShowName(), "", false, "#00c586");
            }
            holder.dividerLine.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.VISIBLE);

            // The icon is placed to the right of the checkbox with a 12dp left margin, applied
            // again on each bind.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.headIcon.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.delete);
            params.setMargins((int) DisplayUtils.getPxByDp(WritePermissionChooseActivity.this, 12), 0, 0, 0);

            // The checkbox is set on every bind from selectMap, because a recycled row would
            // otherwise keep the previous member's tick.
            if (selectMap.containsKey(circleMember)) {
                holder.delete.setChecked(true);
            } else {
                holder.delete.setChecked(false);
            }
            return convertView;
        }
    }
}
