/*
 * Shows one group chat's details (icon, name, creator's name and summary) and lets a user who is
 * not yet a member join it. onCreate reads the group id from the intent and looks the group up in
 * the local database. If it is found, the screen is filled from that row. If not, a broadcast asks
 * the message service for the group, and the reply arrives through the receiver, which fills the
 * screen through the same initView. The msgGroup field is shared by the local load, the receiver
 * and the join. Joining sends a request over the socket and waits for the reply; on success it
 * saves the group and member rows, may build a group portrait, and opens the chat screen.
 */
package com.selmelia.weike.android.activity.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.socketservice.SocketServiceActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.EtohUserDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupAddedDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupMemberDaoAdapter;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.service.GroupAddPortraitService;
import com.selmelia.weike.android.util.CacheUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.NewTypeSocketUtil;
import com.selmelia.weike.android.util.ReceiverUtils;
import com.selmelia.weike.android.util.SzxyHttpUtils;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.GroupCreateVerisonII;
import net.quatenex.weixinserver.message.httptype.resp.GroupCreateVerisonIIResp;

import solid.ren.skinlibrary.utils.SkinResourcesUtils;

/**
 * 群聊信息界面
 */
public class ChatGroupInfoActivity extends SocketServiceActivity {
    /**
     * Log tag for every debug line in this activity.
     */
    private String TAG = ChatGroupInfoActivity.class.getSimpleName();
    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.rightBtnArea)
    private LinearLayout rightBtnArea;
    @InjectView(R.id.rightBtn2)
    private Button rightBtn;
    @InjectView(R.id.chat_group_icon_area)
    private RelativeLayout chatGroupIconArea;
    @InjectView(R.id.chat_group_icon)
    private ImageView chatGroupIcon;
    @InjectView(R.id.chat_group_name_area)
    private RelativeLayout chatGroupNameArea;
    @InjectView(R.id.chat_group_name)
    private TextView chatGroupName;
    @InjectView(R.id.scrollView)
    private ScrollView scrollView;
    @InjectView(R.id.chat_group_info_area)
    private LinearLayout chatGroupInfoArea;
    @InjectView(R.id.chat_group_remark_area)
    private LinearLayout chatGroupRemarkArea;
    @InjectView(R.id.brief_area)
    private RelativeLayout briefArea;
    @InjectView(R.id.chat_group_remark)
    private TextView chatGroupRemark;
    @InjectView(R.id.admin_area)
    private RelativeLayout adminArea;
    @InjectView(R.id.admin_name)
    private TextView hostName;
    @InjectView(R.id.joined_chat_group)
    private LinearLayout joinedChatGroup;
    @InjectView(R.id.joined_chat_group_text)
    private TextView joinedChatGroupText;
    @InjectView(R.id.rootLayout)
    private RelativeLayout rootLayout;

    /**
     * Registered in initReceiver and unregistered in onDestroy, where it is set back to null so it
     * is unregistered only once.
     */
    private BroadcastReceiver groupInfoReceiver;
    /**
     * The creator's display name, taken from the local user table or filled in later by a
     * background query; it may still be null when first shown.
     */
    private String adminNickName;
    /**
     * Current group; it stays null when no local row exists, until the receiver stores the group
     * sent back by the service. joinGroup reads the creator id, name and summary from it.
     */
    private MsgGroup msgGroup;
    /**
     * The DAO adapters are fetched from DBManager once, when the activity object is built.
     */
    private MsgGroupDaoAdapter msgGroupDao = DBManager.getMsgGroupDaoAdapter();
    private MsgGroupMemberDaoAdapter msgGroupMemberDao = DBManager.getMsgGroupMemberDaoAdapter();
    private EtohUserDaoAdapter etohUserDaoAdapter = DBManager.getEtohUserDaoAdapter();
    private MsgGroupAddedDaoAdapter msgGroupAddedDao = DBManager.getMsgGroupAddedDaoAdapter();
    /**
     * Read from the "chatGroupId" extra; it stays null if the activity was started without an
     * intent.
     */
    private String groupId;
    private long salt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_group_info);
        LogUtils.debug(TAG, "ChatGroupInfoActivity---onCreate()");
        // initData must run first, because initDetail looks the group up by groupId.
        initData();
        initDetail();
        initTitle();
        initReceiver();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            this.groupId = intent.getStringExtra("chatGroupId");
        }
    }

    private void initDetail() {
        // The lookup is keyed by both group id and logged-in user id, so each account has its own
        // group rows.
        msgGroup = msgGroupDao.getGroup(groupId, getLoginedUser().getUserId());
        if (msgGroup != null) {
            initLocalData();
        } else { // 本地没有数据，服务器查询
            // msgGroup is null here, so serverUpdateGroupInfo sends a placeholder that holds only
            // the id.
            serverUpdateGroupInfo(msgGroup);
        }
    }

    private void initLocalData() {
        final String avatarUrl = msgGroup.getAvatarUrl();
        final String groupName = msgGroup.getName();
        final String createId = msgGroup.getCreatorId();
        final String summary = msgGroup.getSummary();

        boolean isShowJoin = false;
        // The Join button is offered only when the user is not in the local member table; a member
        // instead sees the "already joined" banner text.
        if (!msgGroupMemberDao.isInGroup(groupId, getLoginedUser().getUserId())) {
            isShowJoin = true;
        }
        String message = "";
        if (!isShowJoin) {
            message = "你已加入该群聊";
        }

        initView(groupName, createId, avatarUrl, summary, isShowJoin, message);
    }

    /**
     * Shared by the local load and the receiver. isShowJoin shows an enabled Join button;
     * otherwise the banner shows message when it is non-empty and hides it when it is empty. The
     * avatar, name, creator and summary are filled only while the activity is not finishing, since
     * a receiver reply can arrive late.
     */
    private void initView(final String groupName, final String createId, final String avatarUrl, String summary, boolean isShowJoin,
                          String message) {

        scrollView.setVisibility(View.VISIBLE);
        chatGroupInfoArea.setVisibility(View.VISIBLE);
        chatGroupRemarkArea.setVisibility(View.VISIBLE);

        if (isShowJoin) {
            // The surrounding rightBtnArea is hidden in both branches; only rightBtn's own
            // visibility changes.
            rightBtnArea.setVisibility(View.GONE);
            rightBtn.setText("加入");
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setEnabled(true);
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // joinGroup waits for the server's reply, so it runs off the UI thread. Its
                    // toasts and the chat screen go through handler.
                    ThreadUtils.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // msgGroup is read when the button is clicked, so it uses whatever
                            // group the local load or the receiver stored last.
                            joinGroup(msgGroup);
                        }
                    });
                }
            });
        } else {
            if (!Validators.isEmpty(message)) {
                joinedChatGroup.setVisibility(View.VISIBLE);
                joinedChatGroupText.setText(message);
            } else {
                joinedChatGroup.setVisibility(View.GONE);
            }
            rightBtnArea.setVisibility(View.GONE);
            rightBtn.setVisibility(View.GONE);
        }

        if (!isFinishing()) {
            Drawable drawable = SkinResourcesUtils.getDrawable(R.drawable.avatar_default);
            // Only URLs that start with "http" go to Glide; an empty value or any other scheme
            // shows the default avatar. The same default drawable serves as both placeholder and
            // error image.
            if (Validators.isEmpty(avatarUrl) || !avatarUrl.startsWith("http")) {
                chatGroupIcon.setImageDrawable(drawable);
            } else {
                Glide.with(this).load(avatarUrl).placeholder(drawable).error(drawable)
                        .dontAnimate().centerCrop().into(chatGroupIcon);
            }
            chatGroupName.setText(groupName);
            // If the creator is not stored locally, a background task queries the server, saves
            // the result and then posts to handler to set the name on the UI thread. Only the
            // first returned user is used.
            EtohUser adminUser = etohUserDaoAdapter.getEtohUserOnlyNameAndIcon(createId);
            if (adminUser != null) {
                adminNickName = adminUser.getName();
            } else {
                ThreadUtils.schedule(new Runnable() {
                    @Override
                    public void run() {
                        final List<EtohUser> user = SzxyHttpUtils.queryUsers(getLoginedUser(), createId);
                        if (user != null && !user.isEmpty()) {
                            DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(user);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adminNickName = user.get(0).getName();
                                    hostName.setText(adminNickName);
                                }
                            });
                        }
                    }
                });
            }
            // In the background-query case this shows the current adminNickName (possibly null),
            // and the posted runnable overwrites it later.
            hostName.setText(adminNickName);
            if (TextUtils.isEmpty(summary)) {
                chatGroupRemark.setText("还没有介绍");
            } else {
                // Both callers have already set msgGroup to the group being shown, so this equals
                // the summary argument.
                chatGroupRemark.setText(msgGroup.getSummary());
            }
        }
    }

    private void initTitle() {
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.setText("群聊");
    }

    private void serverUpdateGroupInfo(MsgGroup msgGroup) {
        // Asks the message client service for the group. "isFromQrCode" is true and
        // "broadcast.type" is 1; the reply comes back on "action.show.group.info".
        Intent intent = new Intent(Constants.MSG_CLIENT_SERVICE_BROADCAST);
        if (msgGroup == null) {
            // A group with only its id set stands in when nothing is stored locally.
            MsgGroup m = new MsgGroup();
            m.setId(groupId);
            intent.putExtra("msgGroup", m);
        } else {
            intent.putExtra("msgGroup", msgGroup);
        }
        intent.putExtra("isFromQrCode", true);
        intent.putExtra("broadcast.type", 1);
        sendBroadcast(intent);
    }

    private void initReceiver() {
        // Two reply forms are handled. With a "msgGroup" extra, the group is stored and rendered.
        // Without it, only the "message" text is shown and the info and summary areas are hidden.
        groupInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    if (intent.hasExtra("msgGroup")) {
                        MsgGroup groupInfo = (MsgGroup) intent.getSerializableExtra("msgGroup");
                        msgGroup = groupInfo;
                        String avatarUrl = groupInfo.getAvatarUrl();
                        String groupName = groupInfo.getName();
                        String createId = groupInfo.getCreatorId();
                        String summary = groupInfo.getSummary();

                        // Only admit == 1 shows the Join button. Any other value, including a
                        // missing extra (default 0), shows the message banner instead.
                        int admit = intent.getIntExtra("admit", 0);
                        boolean isAdmit = (admit != 1) ? false : true;
                        String message = intent.getStringExtra("message");
                        LogUtils.debug(TAG, "message:" + message);

                        initView(groupName, createId, avatarUrl, summary, isAdmit, message);
                    } else {
                        scrollView.setVisibility(View.VISIBLE);
                        String message = intent.getStringExtra("message");
                        joinedChatGroup.setVisibility(View.VISIBLE);
                        joinedChatGroupText.setText(message);
                        chatGroupInfoArea.setVisibility(View.GONE);
                        chatGroupRemarkArea.setVisibility(View.GONE);
                    }
                }
            }
        };
        // Unregistered in onDestroy.
        ReceiverUtils.registerReceiver(this, groupInfoReceiver, "action.show.group.info");
    }

    // 通过扫描群二维码加群
    private void joinGroup(MsgGroup msgGroup) {
        // The only member id in the request is the current user; the same set is later written to
        // the local member table.
        ArrayList<String> memberUserIds = new ArrayList<String>();
        memberUserIds.add(getLoginedUser().getUserId());
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("groupId", groupId);
            map.put("groupName", "");
            // Empty groupName and masterId, isNew 0 and isFromQrcode 1 are sent exactly as given;
            // the server reply supplies the group id and the member list.
            map.put("isNew", 0);
            map.put("masterId", "");
            map.put("memberIds", memberUserIds);
            String nickName = getLoginedUser().getNickName();
            LogUtils.debug(TAG, "nickName：" + nickName);
            map.put("nickName", nickName);
            map.put("isFromQrcode", 1);
            String jsonParams = NewTypeSocketUtil.getJsonStringParams(map);
            GroupCreateVerisonII groupCreateVerisonII = new GroupCreateVerisonII(jsonParams);
            LogUtils.debug(TAG, "发送加人协议");
            // Blocks this background thread for up to 6000 ms. On timeout, TimeoutException jumps
            // to the catch below, which shows a retry toast.
            AbstractMessage resp = sendForResp(null, null, groupCreateVerisonII, 6000L);
            LogUtils.debug(TAG, "加人协议响应");
            // Any other response type, an empty JSON string or JSON that fails to parse ends the
            // join silently, apart from the logged stack trace.
            if (resp instanceof GroupCreateVerisonIIResp) {
                GroupCreateVerisonIIResp gr = (GroupCreateVerisonIIResp) resp;
                String respJson = gr.getReturnJson();
                if (!Validators.isEmpty(respJson)) {
                    LogUtils.debug(TAG, "GroupCreateVerisonIIResp:" + respJson);
                    JSONObject object = null;
                    try {
                        object = JSON.parseObject(respJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (object != null) {
                        if (object.getIntValue("success") == 1) {
                            // This local groupId, read from the reply, shadows the field and is
                            // the one used for the rest of the success path.
                            final String groupId = object.getString("groupId");
                            if (object.getJSONArray("memberIds") != null) {
                                final JSONArray array = object.getJSONArray("memberIds");
                                // The portrait work runs as a separate background task, so saving
                                // the group and opening the chat do not wait for user queries or
                                // service starts.
                                ThreadUtils.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs only when the reply lists fewer than 9 members;
                                        // adding the user's own id then gives at most 9 ids. For
                                        // example, 3 returned ids become 4.
                                        if (array.size() < 9) {
                                            // 群头像
                                            List<String> memberIds = getListFromJsonArray(array);
                                            memberIds.add(getLoginedUser().getUserId());// 自己
                                            // 下载没有的群成员
                                            Set<String> existUser = DBManager.getEtohUserDaoAdapter().getExistUserIds(memberIds);
                                            // Drops ids already in the local user table, so only
                                            // unknown users are queried from the server.
                                            memberIds.removeAll(existUser);
                                            // 获得用户信息
                                            List<EtohUser> user = SzxyHttpUtils.queryUsers(getLoginedUser(),
                                                    memberIds.toArray(new String[memberIds.size()]));
                                            if (user != null) {
                                                DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(user);
                                            }
                                            // 按权重排列
                                            memberIds = getListFromJsonArray(array);
                                            memberIds.add(getLoginedUser().getUserId());
                                            String masterId = msgGroup.getCreatorId();
                                            List<String> nineUserIds = new ArrayList<String>();
                                            // Moves the creator to the front and keeps the other
                                            // ids in order. For example, [a, b, creator, self]
                                            // becomes [creator, a, b, self].
                                            for (String id : memberIds) {
                                                if (masterId.equals(id)) {
                                                    nineUserIds.add(0, id);
                                                } else {
                                                    nineUserIds.add(id);
                                                }
                                            }
                                            Map<String, String> urlMap = DBManager.getEtohUserDaoAdapter().getHeadIconMap(nineUserIds);
                                            List<String> urls = new ArrayList<String>();
                                            for (String userId : nineUserIds) {
                                                // An id with no stored icon adds null, so urls stays
                                                // aligned by index with nineUserIds.
                                                urls.add(urlMap.get(userId));
                                            }
                                            LogUtils.debug(TAG, "添加成员---总头像地址长度：" + urls.size());
                                            // Cached under "portrait" plus the group id, in the
                                            // same order as nineUserIds.
                                            CacheUtils.setObjectToCache("portrait" + groupId, urls);
                                            // One service start per id that has a URL. The last
                                            // intent also carries isEnd, needUpload, groupId, type
                                            // 1, the ordered member ids and the user, and it is
                                            // started even without a URL. For example, with 4 ids
                                            // where the second has no URL, 3 services start.
                                            for (int j = 0; j < nineUserIds.size(); j++) {
                                                LogUtils.debug(TAG, "第" + (j + 1) + "个url：" + urls.get(j));
                                                Intent intent = new Intent(ChatGroupInfoActivity.this, GroupAddPortraitService.class);
                                                if (j == nineUserIds.size() - 1) {
                                                    intent.putExtra("isEnd", true);
                                                    intent.putExtra("needUpload", true);
                                                    intent.putExtra("groupId", groupId);
                                                    intent.putExtra("type", 1);
                                                    intent.putExtra("memberUserIds", new ArrayList<String>(nineUserIds));
                                                    intent.putExtra("loginedUser", getLoginedUser());
                                                }
                                                if (!Validators.isEmpty(urls.get(j))) {
                                                    intent.putExtra("url", urls.get(j));
                                                }
                                                if (intent.hasExtra("isEnd") || intent.hasExtra("url")) {
                                                    startService(intent);
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            // Saved locally under the group id from the reply, for the current
                            // user, with name, creator and summary taken from msgGroup.
                            MsgGroup group = new MsgGroup(groupId, getLoginedUser().getUserId(), msgGroup.getName(), "", "0",
                                    msgGroup.getCreatorId(), 1, msgGroup.getSummary(), 1);
                            msgGroupDao.addOrModifyGroup(group, getLoginedUser().getUserId());
                            // Only the current user is added, and only if not already present.
                            msgGroupMemberDao.addGroupMembersIfNotExists(groupId, new HashSet<String>(memberUserIds));
                            afterCreate(ToType.GROUP.getValue(), groupId);
                        } else {
                            String message = object.getString("message");
                            // The server's failure message is shown through handler because this
                            // runs off the UI thread.
                            ToastUtils.displayTextLong2Handler(this, message, handler);
                        }
                    }
                }
            }
        } catch (TimeoutException e) {
            ToastUtils.displayTextLong2Handler(ChatGroupInfoActivity.this, "处理超时,请稍后重试", handler);
        }
    }

    /**
     * Broadcasts FINISH_CHATACTIVITY first, then after 100 ms on handler opens ChatActivity for
     * the given type and id and finishes this screen. Posting to handler also moves startActivity
     * off the background thread that calls this method.
     */
    private void afterCreate(final int toType, final String groupId) {
        Intent finishIntent = new Intent(Constants.FINISH_CHATACTIVITY);
        sendBroadcast(finishIntent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ChatGroupInfoActivity.this, ChatActivity.class);
                intent.putExtra("toType", toType);
                intent.putExtra("toId", groupId);
                startActivity(intent);
                finish();
            }
        }, 100);
    }

    /**
     * A null array returns the immutable Collections.emptyList(). Otherwise it returns a new
     * ArrayList of the elements as strings, which callers here append to.
     */
    private static List<String> getListFromJsonArray(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and the reset keep unregisterReceiver from running twice on the same
        // receiver.
        if (groupInfoReceiver != null) {
            unregisterReceiver(groupInfoReceiver);
            groupInfoReceiver = null;
        }
    }
}
