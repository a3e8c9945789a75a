/*
 * Shows and edits the settings of one conversation, either a group or a one-to-one chat, chosen by
 * the toType extra. onCreate reads the intent and builds the group area from the local database,
 * with members sorted creator-first and a new- or old-version layout. It then fills the member
 * grid and loads the notification switch, and attaches click handlers last, because several
 * handlers go on views picked during that setup. Member removal, exit and dissolution send socket
 * messages from worker threads, update local tables, and post UI changes through the shared
 * handler. Receivers registered in initReceiver keep the page in step with admin changes, renames,
 * portrait uploads and group syncs until onDestroy unregisters them.
 */
package com.selmelia.weike.android.activity.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.mycircle.ChooseCircleMemberActivity;
import com.selmelia.weike.android.activity.mycircle.CircleSettingActivity;
import com.selmelia.weike.android.activity.qr.QRInfoActivity;
import com.selmelia.weike.android.activity.socketservice.SocketServiceActivity;
import com.selmelia.weike.android.adapter.GroupMemberAdapter;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.broadcastreceiver.RemarkNameModifyReceiver;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.common.PreferenceConstants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.EtohUserDaoAdapter;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgDetailDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupMemberDaoAdapter;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.QRInfo;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.chat.MsgGroupAdded;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.QRCodeEnum;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.interfaces.Callback2;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.model.weixin.MsgDetailModel;
import com.selmelia.weike.android.service.GroupRemovePortraitService;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BaseActivityUtils;
import com.selmelia.weike.android.util.CacheUtils;
import com.selmelia.weike.android.util.ContextUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.ReceiverUtils;
import com.selmelia.weike.android.util.SzxyHttpUtils;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;
import com.selmelia.weike.android.view.MyGridView;
import com.selmelia.weike.android.view.NewProgressDialog;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.GroupExitMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.GroupReleasedMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupReleasedRespMessage;
import net.quatenex.weixinserver.message.resp.GroupExitRespMessage;

/***
 * 聊天配置页面
 */
public class ChatSettingActivity extends SocketServiceActivity {
    public static final String TAG = ChatSettingActivity.class.getSimpleName();
    /**
     * Extra keys read by initData; toType decides between group and one-to-one handling, and the
     * groupId extra supplies toId for either kind of chat.
     */
    public static final String PARAM_TO_TYPE = "toType";
    public static final String PARAM_GROUP_ID = "groupId";

    /**
     * Serialized EtohUser of the chat partner, used as the only member when the chat is not a
     * group.
     */
    public static final String PARAM_USER = "user";
    /**
     * Base number of member cells the grid shows before collapsing, read from an integer resource
     * in initData; initAdapterData subtracts one or two from it depending on the user's role.
     */
    private int GRIDVIEW_SHOW_NUM;
    @InjectView(R.id.switchBtn1)
    private CheckBox checkBoxIsSaveToTel;
    // 群名字
    @InjectView(R.id.group_setting_name)
    private TextView groupName;
    @InjectView(R.id.groupNumMax)
    private TextView groupNumMax;
    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.root_chatsetting)
    private RelativeLayout rootLayout;
    @InjectView(R.id.qrImageRLayout)
    private RelativeLayout qrImageRLayout;
    @InjectView(R.id.groupNameLayout)
    private RelativeLayout groupNameLayout;
    @InjectView(R.id.memberGridViewOut)
    private LinearLayout gridOutView;
    @InjectView(R.id.memberGridView)
    private MyGridView memberGridView;
    @InjectView(R.id.groupOption)
    private LinearLayout groupOptin;
    @InjectView(R.id.dissolutionGroup)
    private Button dissolutionBtn;
    @InjectView(R.id.exitGroup)
    private Button exitBtn;
    /**
     * checkBox, grougNickNameTv and clearBtn are not injected. showVersionPage points them at
     * either the new-version or the old-version views, and init points the first and last at the
     * old-version views for one-to-one chats. They must be set before initEvent attaches listeners
     * to them.
     */
    private CheckBox checkBox;
    private TextView grougNickNameTv;
    private Button clearBtn;

    /**
     * 打开按钮
     */
    @InjectView(R.id.openArea)
    private TextView openArea;
    // /////////////////////////////////////////新版聊天群设置start///////////////////////////////////////////////
    @InjectView(R.id.newVersionLinArea)
    private LinearLayout newVersionLinArea; // 成员列表整个区域
    @InjectView(R.id.nvNickNameArea)
    private RelativeLayout nvGroupNickNameArea;// 群昵称
    @InjectView(R.id.nvGroupNickName)
    private TextView nvGroupNickNameTv; // 昵称TextView
    @InjectView(R.id.nvChatGroupSettingRArea)
    private RelativeLayout nvChatGroupSettingRArea;
    @InjectView(R.id.nvClearMsgBtn)
    private Button nvClearMsgBtn; // 清空聊天记录
    @InjectView(R.id.nvSwitchBtn_msg)
    private CheckBox nvSwitchBtnMsg; // 消息开关按钮
    @InjectView(R.id.nvChatGroupBriefReArea)
    private RelativeLayout nvChatGroupBriefReArea; // 群简介部分
    @InjectView(R.id.nvBriefContentTv)
    private TextView nvBriefContentTv; // 群简介内容
    // /////////////////////////////////////////新版聊天群设置end///////////////////////////////////////////////

    // /////////////////////////////////////////旧版聊天群设置start///////////////////////////////////////////////
    @InjectView(R.id.oldVersionLinArea)
    private LinearLayout oldVersionLinArea;
    @InjectView(R.id.groupUserNameLayout)
    private RelativeLayout ovGroupNickNameArea; // 群昵称
    @InjectView(R.id.group_user_nick_name)
    private TextView ovGroupNickNameTv;
    @InjectView(R.id.clearMsgBtn)
    private Button ovClearBtn; // 清空聊天记录按钮
    @InjectView(R.id.switchBtn)
    private CheckBox ovCheckBox; // 消息开关按钮
    @InjectView(R.id.oldVersionLinAreaBottom)
    private LinearLayout oldVersionLinAreaBottom;
    // /////////////////////////////////////////旧版聊天群设置end///////////////////////////////////////////////

    private NewProgressDialog progressDialog;

    /**
     * Used as the request code for GroupUserNameModifyActivity; onActivityResult reads the new
     * name from the extra named by USER_NAME_RESULT_VALUE.
     */
    public static final int USER_NAME_RESULT_CODE = 1566;
    public static final String USER_NAME_RESULT_VALUE = "nickname";

    public static final String BRIEF_RESULT_VALUE = "brief_result_value";

    /**
     * Request code for ChatGroupBriefActivity; its result carries the new summary under
     * BRIEF_RESULT_VALUE.
     */
    public static final int BRIEF_REQUEST = 1567;

    private String groupNameText; // 群名称
    private EtohUser etohUser;
    private Dialog dialog;
    /**
     * DAO adapters are taken from DBManager when the activity object is built and are used both on
     * the UI thread and inside the worker runnables below.
     */
    private MsgDetailDaoAdapter msgDetailDaoAdapter = DBManager.getMsgDetailDaoAdapter();
    private EtohUserDaoAdapter userDaoAdapter = DBManager.getEtohUserDaoAdapter();
    private MsgGroupMemberDaoAdapter groupMemberDaoAdapter = DBManager.getMsgGroupMemberDaoAdapter();
    private MsgGroupDaoAdapter groupDaoAdapter = DBManager.getMsgGroupDaoAdapter();
    private HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();

    /**
     * Id of the group or of the chat partner; it is also part of the preference keys for the
     * notice state and the stored drafts.
     */
    private String toId = "";
    private String adminId = ""; // 群或者圈的创建者
    private boolean isAdmin = false; // 是否是群创建者
    private List<MsgDetail> msgDetailList;

    private GroupMemberAdapter memberAdapter;
    private Callback2 deleteBtnLister; // 删人回调，重建适配器时同样设置

    private int toType;
    /**
     * Filled by adminFirstSort with the members' local user records keyed by user id; the
     * creator's entry is taken out of it there.
     */
    private Map<String, EtohUser> allUserMap = new HashMap<String, EtohUser>();
    /**
     * Created on the UI thread together with the activity, so runnables posted to it from worker
     * threads run on the UI thread, where view changes have to happen.
     */
    private final Handler handler = new Handler();

    private BroadcastReceiver changeAdminReceiver;
    private BroadcastReceiver groupPortraitUpload;
    private BroadcastReceiver groupNameChangeCast;
    private BroadcastReceiver groupOtherReceiver;

    /**
     * Whether the adapter shows delete badges; initAdapterData and initGroupArea set it equal to
     * isAdmin.
     */
    private boolean showDelete = false;
    /**
     * Set when a removal starts and cleared in the removal's finally block or in the
     * portrait-upload receiver, so a second delete tap during a removal is ignored.
     */
    private boolean isdeleting = false;
    private MsgGroup msgGroup;
    private String nickName;
    private boolean isNewVersionChat = true; // 是否是新版本的群
    private int chatGroupVersionTag = -1;// chatGroupVersionTag == 1 为新版本群
    // chatGroupVersionTag == 0 为旧版本群
    private ArrayList<EtohUser> etohUsers = new ArrayList<EtohUser>();
    /**
     * Members actually handed to the adapter: either the first showCount entries of etohUsers or,
     * when nothing is cut, the etohUsers list itself.
     */
    private ArrayList<EtohUser> showUser = new ArrayList<EtohUser>();

    /**
     * True when the grid is cut short and openArea is offered to show every member.
     */
    private boolean hasOpen = false;// 是否有收缩

    /**
     * Order matters here. initData supplies toType and toId, which init relies on, and init picks
     * the checkBox and clearBtn views. initEvent then attaches listeners to those views; calling
     * it earlier would dereference unset fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_setting);
        initData();
        init();
        initReceiver();
        initEvent();

        setNameChangeModifyCallBack(new RemarkNameModifyReceiver.ChangeNameInPage() {

            @Override
            public void callBack(String targetId, String newRemarkName) {
                // Grid cells are tagged with their user id, so a remark-name change for targetId
                // rewrites only that cell's text, and only if the cell is currently in the view
                // tree.
                View view = memberGridView.findViewWithTag(targetId);
                if (view != null && view instanceof TextView) {
                    ((TextView) view).setText(newRemarkName);
                }
            }
        });
    }

    private void initData() {
        GRIDVIEW_SHOW_NUM = getResources().getInteger(R.integer.chat_group_setting_gridview_show_num);

        Intent intent = getIntent();
        // A missing toType becomes -1; the clear-history task returns early for any negative
        // toType.
        toType = intent.getIntExtra(PARAM_TO_TYPE, -1);
        toId = intent.getStringExtra(PARAM_GROUP_ID);
        // param_toname supplies the initial group name, which initGroupArea uses for the
        // placeholder group when none is found locally.
        groupNameText = intent.getStringExtra("param_toname");
        etohUser = (EtohUser) intent.getSerializableExtra(PARAM_USER);
        // A single progress dialog is reused for every member removal; it is dismissed in the
        // removal's finally block or by the portrait-upload receiver.
        progressDialog = new NewProgressDialog(this, "正在删除");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void initTitle() {
        title.setText("聊天信息");
        returnBtn.setVisibility(View.VISIBLE);
    }

    private void init() {
        initTitle();
        // 如果是群聊
        if (toType == ToType.GROUP.getValue()) {
            // The group is loaded from the database first, so the sync request that follows
            // carries the local MsgGroup, or a bare one when the group is not stored.
            initGroupArea();
            reqeuestGroupDetail(msgGroup); // 重新对该群群名称和群成员以及群版本进行同步
        } else {
            // In a one-to-one chat the partner is the only member, and the old-version switch and
            // clear button are the ones wired up.
            etohUsers.add(etohUser);
            checkBox = ovCheckBox;
            clearBtn = ovClearBtn;
        }
        // 初始化适配器数据
        initAdapterData();
        // setAdapter hides the grid for one-to-one chats unless the logged-in user is a teacher.
        setAdapter();
        // Shows the cached notification state at once, then replaces it with the server's answer.
        getNoticeReceiveEnable();
    }

    private void initReceiver() {

        // Only broadcasts for this group count. The new admin id replaces adminId and the members
        // are re-sorted with the new creator first. A fresh adapter is then built, because the
        // adapter takes adminId in its constructor, and the saved delete callback is attached to
        // it again.
        changeAdminReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String groupId = intent.getStringExtra("param.group.id");
                if (groupId != null && groupId.equals(toId)) {
                    adminId = intent.getStringExtra("newAdminId");
                    isAdmin = getLoginedUser().getUserId().equals(adminId);
                    etohUsers = adminFirstSort();
                    initAdapterData();
                    memberAdapter = new GroupMemberAdapter(ChatSettingActivity.this, adminId, showDelete, hasOpen,
                            showUser, toId, toType, getLoginedUser().getUserId(), getLoginedUser().getUserType(),
                            chatGroupVersionTag);
                    memberGridView.setAdapter(memberAdapter);
                    memberAdapter.setdeleteBtnLister(deleteBtnLister);
                    // For a new-version group, the settings row, the brief text and the dissolve
                    // button follow the new admin status, the same way showVersionPage sets them.
                    chatGroupVersionTag = msgGroup.getIsHigher();
                    if (chatGroupVersionTag == 1) {
                        if (isAdmin) {
                            nvChatGroupSettingRArea.setVisibility(View.VISIBLE);
                        } else {
                            nvChatGroupSettingRArea.setVisibility(View.GONE);
                        }
                        briefTextShow(msgGroup);
                        if (isAdmin) {
                            dissolutionBtn.setVisibility(View.VISIBLE);
                        } else {
                            dissolutionBtn.setVisibility(View.GONE);
                        }
                    }
                }
            }

        };
        ReceiverUtils.registerReceiver(this, changeAdminReceiver, Constants.CHAT_GROUP_CHANGE_ADMIN);
        // 删人后群头像重新生成上传的结果广播
        groupPortraitUpload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                LogUtils.debug("groupdev", "ChatSettingActivity群头像接收广播");
                // Two flags are read. isSuccess selects between the result branch and the failure
                // branch, where isTimeOut chooses the message. Inside the result branch,
                // responseSuccess decides whether the removal is applied locally.
                boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
                if (isSuccess) {
                    EtohUser etohUser = (EtohUser) intent.getSerializableExtra("etohUser");
                    // Without the removed user's id no table can be updated, so the receiver stops
                    // here.
                    if (etohUser == null || Validators.isEmpty(etohUser.getUserId())) {
                        return;
                    }
                    boolean responseSuccess = intent.getBooleanExtra("responseSuccess", false);
                    try {
                        if (responseSuccess) {
                            String groupHash = intent.getStringExtra("groupHash");
                            String icon = intent.getStringExtra("icon");

                            // Local tables follow the server. The member row goes and the member
                            // hash is replaced. When a new icon came back, it is also written to
                            // the group row, the circle list and the contacts entry.
                            groupMemberDaoAdapter.removeMember(toId, etohUser.getUserId());
                            groupDaoAdapter.updateMemberHash(toId, groupHash);
                            if (!Validators.isEmpty(icon)) {
                                groupDaoAdapter.setUpdateGroupAvatar(icon, toId);

                                // 修改圈主页中圈列表的圈头像
                                ContentValues values = new ContentValues();
                                values.put("headIcon", icon);
                                DBManager.getCircleListDao().updateCircle(values, getLoginedUser().getUserId(), toId);

                                // 修改通讯录中的群头像
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("avatarUrl", icon);
                                DBManager.getMsgGroupAddedDaoAdapter().updateMsgGroupAdded(contentValues, toId,
                                        getLoginedUser().getUserId());
                            }
                            // 保存删除人消息
                            String notice = RemarkNameUtil.getShowName(getLoginedUser().getUserId(),
                                    etohUser.getUserId(), toId, etohUser.getName());
                            notice = "2#" + "你将" + notice + "移出了群聊";
                            String msgId = UUIDUtils.createId();
                            DBManager.getMsgDetailDaoAdapter().addDetails(
                                    new MsgDetail(msgId, getLoginedUser().getUserId(), getLoginedUser().getUserId(),
                                            ToType.GROUP.getValue(), toId, false,
                                            MsgType.NOTICE.getValue(), notice,
                                            new Date(), VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), 0,
                                            new Date()));
                            LogUtils.debug("groupdev", "Receiver 删除人提示；msgId：" + msgId);
                            ToastUtils.displayTextLong2Handler(ChatSettingActivity.this, "删除成功", handler);

                            // The in-memory list changes on the UI thread. The match is by user
                            // id, because this user was deserialized from the intent and is a
                            // different object from the list entries.
                            ChatSettingActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (EtohUser user : etohUsers) {
                                        if (user.getUserId().equals(etohUser.getUserId())) {
                                            etohUsers.remove(user);
                                            break;
                                        }
                                    }
                                    title.setText("群信息（" + etohUsers.size() + "人）");
                                    memberAdapter.notifyDataSetChanged(etohUsers, false);
                                }
                            });

                            // Announces the new notice message by id so an open chat page can show
                            // it and scroll to the bottom.
                            Intent intent2 = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE_CHAT);
                            intent2.putExtra("id", msgId);
                            intent2.putExtra("toId", toId);
                            intent2.putExtra("isRollToBottom", true);
                            sendBroadcast(intent2);
                        } else {
                            ToastUtils.displayTextShort2Handler(ChatSettingActivity.this, "删除失败", handler);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        progressDialog.dismiss();
                        isdeleting = false;
                    }
                } else {
                    // Failure branch: the timeout flag picks the longer timeout toast over the
                    // plain failure toast, and then the same cleanup as the finally block above
                    // runs.
                    if (intent.getBooleanExtra("isTimeOut", false)) {// 是否是超时错误
                        LogUtils.debug("groupdev", "删人处理超时");
                        ToastUtils.displayTextLong2Handler(ChatSettingActivity.this, "处理超时,请稍后重试", handler);
                    } else {
                        ToastUtils.displayTextShort2Handler(ChatSettingActivity.this, "删除失败", handler);
                    }
                    progressDialog.dismiss();
                    isdeleting = false;
                }
            }
        };
        ReceiverUtils.registerReceiver(this, groupPortraitUpload, Constants.ACTION_GROUP_PORTRAIT_DELETE_UPLOAD);
        LogUtils.debug("groupdev", "删人广播注册");

        // 修改圈名称
        groupNameChangeCast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra("name_update");
                LogUtils.debug(TAG, "群详情页收到群名称变更通知name：" + name);
                name = Validators.isEmpty(name) ? "" : name;
                groupNameText = name;
                msgGroup.setName(groupNameText);
                groupName.setText(groupNameText);
            }
        };

        // 单聊没有群（msgGroup 为 null），不收群名称变更
        if (toType == ToType.GROUP.getValue()) {
            ReceiverUtils.registerReceiver(this, groupNameChangeCast, Constants.CHAT_GROUP_NAME_UPDATE);
        }

        // 群资料同步回调后刷新群信息
        groupOtherReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (toType == ToType.GROUP.getValue()) {
                    boolean serviceBack = intent.getBooleanExtra("msgclient.service.callback", false);
                    if (serviceBack && !isFinishing()) {
                        initGroupArea();
                        // 初始化适配器数据
                        initAdapterData();
                        memberAdapter = new GroupMemberAdapter(ChatSettingActivity.this, adminId, showDelete, hasOpen,
                                showUser, toId, toType, getLoginedUser().getUserId(), getLoginedUser().getUserType(),
                                chatGroupVersionTag);
                        memberGridView.setAdapter(memberAdapter);
                        memberAdapter.setdeleteBtnLister(deleteBtnLister);
                    }
                }
            }
        };
        ReceiverUtils.registerReceiver(this, groupOtherReceiver, Constants.ACTION_OTHER_WEIXIN_BUSINESS);
    }

    private void initEvent() {
        // 返回事件
        returnBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });

        // The tag records the state just chosen, so that a failed server update can flip the box
        // back in modifyNoticeReceiveEnable; the server is sent 1 for enabled and 0 for disabled.
        checkBox.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                boolean isChecked = checkBox.isChecked();
                ChatSettingActivity.this.checkBox.setTag(isChecked);

                if (isChecked) {
                    modifyNoticeReceiveEnable("1", true);
                } else {
                    modifyNoticeReceiveEnable("0", false);
                }
            }
        });

        // Only the creator may rename the group; for anyone else a tap on the row does nothing.
        groupNameLayout.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (!isAdmin) {
                    return;
                }
                Intent nIntent = new Intent(ChatSettingActivity.this, NameChangeActivity.class);
                nIntent.putExtra("param_toid", toId);
                nIntent.putExtra("param_toname", groupNameText);
                startActivity(nIntent);
            }
        });

        // Shows a one-item popup; confirming it closes the popup and clears the history on a
        // worker thread.
        clearBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String[] names = new String[] { "清空聊天记录" };
                String[] colors = new String[] { "#ff0000" };
                List<PopupWindowUtils.OnPopupItemClick> clicks = new ArrayList<PopupWindowUtils.OnPopupItemClick>();
                clicks.add(new PopupWindowUtils.OnPopupItemClick() {

                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        ThreadUtils.schedule(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // A negative toType ends the task here, yet the finally block
                                    // below still sends the refresh broadcast because the return
                                    // leaves through it.
                                    if (toType < 0) {
                                        return;
                                    }
                                    // The details are read before the removals below, so the image
                                    // and voice references are at hand for deleting their files
                                    // afterwards.
                                    msgDetailList = msgDetailDaoAdapter.getMsgDetails(getLoginedUser().getUserId(),
                                            toType, toId);
                                    // 删除未发送队列
                                    MsgDetailModel.instance(ChatSettingActivity.this).removeMsgsByToIdAndUserId(
                                            getLoginedUser().getUserId(), toType, toId);
                                    // 删除msgsub表相应记录
                                    DBManager.getMsgDetailSubDaoAdapter().removeMsgDetailSub(
                                            getLoginedUser().getUserId(), toType, toId, "");

                                    // Stored mentions exist only for groups, so they are deleted
                                    // only in that case.
                                    if (toType == ToType.GROUP.getValue()) {
                                        DBManager.getMsgGroupAtDao().deleteAt(getLoginedUser().getUserId(), toId);
                                    }

                                    for (MsgDetail msgDetail : msgDetailList) {
                                        if (MsgType.IMAGE.getValue() == msgDetail.getMsgType()) {
                                            // 清除图片
                                            FileUtils.deleteDrawable(msgDetail.getContent());
                                        } else if (MsgType.VOICE.getValue() == msgDetail.getMsgType()) {
                                            // 清除语音
                                            FileUtils.deleteVoice(((String) msgDetail.getContentObj()));
                                        }
                                    }
                                    ToastUtils.displayTextShort(ChatSettingActivity.this, "聊天记录清除成功");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // 通知首页清空
                                    ChatSettingActivity.this
                                            .sendBroadcast(new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS));
                                }

                            }
                        });
                    }
                });

                dialog = PopupWindowUtils.show(ChatSettingActivity.this, names, colors, clicks, "", null, true);
                dialog.show();
            }
        });

        // Gives the adapter the full member list instead of the cut-down one, then hides the
        // expand button.
        openArea.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                memberAdapter.notifyDataSetChanged(etohUsers, false);
                v.setVisibility(View.GONE);
            }
        });

        // Tapping the area around the grid ends delete mode if it is showing.
        gridOutView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (memberAdapter != null && memberAdapter.isShowDelete()) {
                    memberAdapter.notifyDataSetChanged(false);
                }
            }
        });

        // 群昵称修改事件
        View.OnClickListener onClickListener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(ChatSettingActivity.this, GroupUserNameModifyActivity.class);
                intent.putExtra("groupId", toId);
                intent.putExtra("remark.name", nickName);
                // The current nickname is passed in so the editor starts from it; the result comes
                // back in onActivityResult under USER_NAME_RESULT_CODE.
                startActivityForResult(intent, USER_NAME_RESULT_CODE);
            }
        };
        nvGroupNickNameArea.setOnClickListener(onClickListener);
        ovGroupNickNameArea.setOnClickListener(onClickListener);

        exitBtn.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                // The creator of a new-version group must hand over ownership before leaving, so a
                // transfer prompt replaces the exit confirmation.
                if (isAdmin && chatGroupVersionTag == 1) {
                    showTipChangAdminDialog();
                } else {
                    String[] names = new String[] { "确定" };
                    List<PopupWindowUtils.OnPopupItemClick> clicks = new ArrayList<PopupWindowUtils.OnPopupItemClick>();
                    clicks.add(new PopupWindowUtils.OnPopupItemClick() {

                        @Override
                        public void onClick() {
                            ThreadUtils.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs off the UI thread because sendForResp blocks for up to
                                    // 6000 ms waiting for the reply. A reply that is not a
                                    // GroupExitRespMessage produces neither a toast nor any
                                    // change.
                                    GroupExitMessage message = new GroupExitMessage(toId, getLoginedUser().getUserId());
                                    try {
                                        AbstractMessage resp = sendForResp(null, null, message, 6000);
                                        if (resp instanceof GroupExitRespMessage) {
                                            GroupExitRespMessage m = (GroupExitRespMessage) resp;
                                            if (m.isSuccess()) {
                                                // On success the user is dropped from the local
                                                // member table, the hash is updated and the home
                                                // list entry is removed. A contacts entry is deleted
                                                // locally, then the server is told through
                                                // addGroupToTel(false, false), which shows no toast
                                                // and changes no local rows.
                                                groupMemberDaoAdapter.removeMember(toId, getLoginedUser().getUserId());
                                                groupDaoAdapter.updateMemberHash(toId, m.getGroupHash());
                                                homePageMsgListDaoAdapter.removeMsgListIfExists(toId, toType,
                                                        getLoginedUser().getUserId());
                                                // 如果存在通讯录，同样移除
                                                boolean isInTel = DBManager.getMsgGroupAddedDaoAdapter().isInTel(
                                                        getLoginedUser().getUserId(), toId);
                                                if (isInTel) {
                                                    DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(
                                                            getLoginedUser().getUserId(), toId);
                                                    addGroupToTel(false, false);
                                                }

                                                // After leaving, this stored version is reset to 0
                                                // and the drafts are removed. Draft keys join a
                                                // prefix with toType and toId, so toType 1 with toId
                                                // abc gives chat_draft1abc.
                                                getNoticeDB().setLongValue("group.added.version", 0);

                                                // 删除群聊草稿信息
                                                getNoticeDB().removeKey("chat_draft" + toType + toId);
                                                getNoticeDB().removeKey("chat_draft_atIds" + toType + toId);
                                                getNoticeDB().removeKey("chat_draft_atSpans" + toType + toId);

                                                // After the success toast the popup closes and
                                                // MainActivity opens on tab 1 when isShowNewHome is
                                                // true, and on tab 0 otherwise.
                                                ToastUtils.displayTextLong2Handler(ChatSettingActivity.this, "退出成功!",
                                                        handler);
                                                dialog.dismiss();

                                                // 跳转相应页面
                                                Intent intent = new Intent(ChatSettingActivity.this,
                                                        MainActivity.class);
                                                // 回圈首页
                                                if (AreaPackageConfig.isShowNewHome()) {
                                                    intent.putExtra("currentTab", 1);
                                                } else {
                                                    intent.putExtra("currentTab", 0);
                                                }
                                                startActivity(intent);
                                            } else {
                                                ToastUtils.displayTextShort2Handler(ChatSettingActivity.this, "退出失败",
                                                        handler);
                                            }
                                        }
                                    } catch (TimeoutException e) {
                                        ToastUtils.displayTextLong2Handler(ChatSettingActivity.this, "处理超时,请稍后重试",
                                                handler);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });

                    // The confirmation popup carries the warning that the group's messages stop
                    // arriving after the exit.
                    dialog = PopupWindowUtils.show(ChatSettingActivity.this, names, clicks,
                            "删除并退出后，将不再接收此群聊消息!", null, true);
                    dialog.show();
                }
            }
        });

        // 群聊设置事件
        nvChatGroupSettingRArea.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {

                // Opens the circle settings page in chat-group mode, passing the whole MsgGroup
                // and using the group id as circleId.
                Intent intent = new Intent(ChatSettingActivity.this, CircleSettingActivity.class);
                intent.putExtra("is_chat_group_setting", true);
                intent.putExtra("msg_group", msgGroup);
                intent.putExtra("circleId", toId);
                startActivity(intent);
            }
        });
        // 群简介事件
        nvChatGroupBriefReArea.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                // A non-creator facing an empty summary only gets an informational dialog.
                // Otherwise the brief page opens with the current summary, or the empty string,
                // together with the group and the creator flag.
                if (!isAdmin && TextUtils.isEmpty(msgGroup.getSummary())) {
                    int color = ChatSettingActivity.this.getResources().getColor(R.color.color_black);
                    CommonDialogUtils.show(ChatSettingActivity.this, false, "群主还没有填写群简介", color, null, "", null, "", null, "知道了", new CommonDialogUtils.NeutralOnclickListner() {
                        @Override
                        public void onClick(View view, DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                } else {
                    Intent intent = new Intent(ChatSettingActivity.this, ChatGroupBriefActivity.class);
                    intent.putExtra("group_id", toId);
                    intent.putExtra("old_brief", !TextUtils.isEmpty(msgGroup.getSummary()) ? msgGroup.getSummary() : "");
                    intent.putExtra("msg_group", msgGroup);
                    intent.putExtra("is_admin", isAdmin);
                    startActivityForResult(intent, BRIEF_REQUEST);
                }

            }
        });

        qrImageRLayout.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                // The row is disabled while the network time is fetched, so repeated taps do not
                // start several fetches; it is enabled again 10 ms after the result reaches the UI
                // thread.
                qrImageRLayout.setEnabled(false);
                ThreadUtils.schedule(new Runnable() {

                    @Override
                    public void run() {
                        // The expiry is based on network time rather than the device clock. A
                        // result of 0 means the time could not be read, and the QR page is then
                        // told the lookup failed and gets no URL.
                        final long currentTime = getNetTime();
                        LogUtils.debug(TAG, "网络时间：" + DateUtils.date2String(new Date(currentTime), "yyyy-MM-dd HH:mm:ss.SSS"));
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        qrImageRLayout.setEnabled(true);
                                    }
                                }, 10);
                                Intent intent = new Intent(ChatSettingActivity.this, QRInfoActivity.class);
                                QRInfo qrInfo = new QRInfo();
                                qrInfo.setIconUrl(msgGroup.getAvatarUrl());
                                qrInfo.setName(groupNameText);
                                qrInfo.setQrCodeEnum(QRCodeEnum.GROUP_CHAT);
                                qrInfo.setTitle("群二维码");
                                if (currentTime == 0l) {// 获取不到网络时间
                                    LogUtils.debug(TAG, "网络时间获取失败，不生成二维码");
                                    intent.putExtra("param.time.success", false);
                                } else {
                                    // The expiry is the midnight that starts the fetched day, plus
                                    // seven days, in the device's default time zone. A fetch at
                                    // 15:20 on day D gives 00:00 on day D+7, and the tip shows
                                    // that date as month and day.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(currentTime);
                                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                                    calendar.set(Calendar.MINUTE, 0);
                                    calendar.set(Calendar.SECOND, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);
                                    calendar.add(Calendar.DATE, 7);
                                    // The URL combines the site's qrCode.htm page with the group
                                    // id, the GROUP_CHAT code, the user's map type and the expiry
                                    // in milliseconds.
                                    String url = BaseActivityUtils.getQRUrl(getLoginedUser().getWebsiteConfig().getEtohUrl() + "/qrCode.htm",
                                            msgGroup.getId(), QRCodeEnum.GROUP_CHAT.getValue() + "", getLoginedUser().getMapType(),
                                            calendar.getTimeInMillis());
                                    qrInfo.setUrl(url);
                                    LogUtils.debug(TAG, "二维码地址：" + url);
                                    qrInfo.setTip("扫一扫二维码(" + DateUtils.date2String(calendar.getTime(), "MM月dd日") + "前有效)，加入群聊");
                                    intent.putExtra("param.time.success", true);
                                }

                                intent.putExtra("param_qr_info", qrInfo);
                                startActivity(intent);
                            }
                        });

                    }
                });

            }
        });

        // 解散群事件
        dissolutionBtn.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                // Dissolution needs a confirmation and a working network; without a network only a
                // toast is shown and no request is sent.
                CommonDialogUtils.show(ChatSettingActivity.this, false, "解散群后你将失去和群友的联系，确认要解散吗？", getResources().getColor(
                        R.color.color_9b9b9b), null, "确定", new CommonDialogUtils.OkOnclickListner() {

                    @Override
                    public void onClick(View view, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!ContextUtils.hasNetwork(ChatSettingActivity.this)) {
                            ToastUtils.displayTextShort(ChatSettingActivity.this, "网络不可用，请检查网络设置");
                            return;
                        }
                        requestGroupDissolution();
                    }
                }, "取消", new CommonDialogUtils.CancelOnclickListner() {

                    @Override
                    public void onClick(View view, DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, "", null, null);
            }
        });

        // 添加到通讯录事件
        checkBoxIsSaveToTel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user taps after initEvent reach this listener; the checked state loaded
                // from the database in the first initGroupArea call is set before the listener
                // exists, so it sends no request. Each change calls the server with toasts on, and
                // the local contacts row changes only when the server call succeeds.
                buttonView.setChecked(isChecked);
                addGroupToTel(isChecked, true);
            }
        });
    }

    /**
     * Sends a GroupReleasedMessage holding groupId and userId as JSON and waits up to 6000 ms. The
     * reply's returnJson must parse and have success equal to 1 or true for the local cleanup to
     * run. Otherwise the server's message is toasted when present.
     */
    private void requestGroupDissolution() {
        ProgressDialogUtils.instance(this).show("请稍候...", false);
        ThreadUtils.schedule(new Runnable() {

            @Override
            public void run() {

                JSONObject object = new JSONObject();
                object.put("groupId", toId);
                object.put("userId", getLoginedUser().getUserId());
                GroupReleasedMessage message = new GroupReleasedMessage(object.toJSONString());
                try {
                    AbstractMessage m = sendForResp(null, null, message, 6000);
                    if (!(m instanceof GroupReleasedRespMessage)) {
                        return;
                    }

                    GroupReleasedRespMessage resMsg = (GroupReleasedRespMessage) m;
                    String returnJson = resMsg.getReturnJson();
                    if (Validators.isEmpty(returnJson)) {
                        LogUtils.debug(TAG, "解散操作，服务器返回数据为空");
                        return;
                    }

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSON.parseObject(returnJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (jsonObject == null) {
                        LogUtils.debug(TAG, "解散操作，服务器返回数据转换JSON出错");
                        return;
                    }

                    String success = jsonObject.getString("success");
                    if ("1".equals(success) || "true".equals(success)) {
                        LogUtils.debug(TAG, "解散操作成功");
                        afterDissolutionSuccess();
                    } else {
                        String toastStr = jsonObject.getString("message");
                        if (!Validators.isEmpty(toastStr)) {
                            ToastUtils.displayTextShort2Handler(ChatSettingActivity.this, toastStr, handler);
                        }
                    }

                } catch (TimeoutException e) {
                    ToastUtils.displayTextLong2Handler(ChatSettingActivity.this, "处理超时,请稍后重试",
                            handler);
                    e.printStackTrace();
                } finally {
                    // The progress dialog is dismissed on the UI thread on every path, including
                    // the early returns above, because each of them leaves through this finally
                    // block.
                    ChatSettingActivity.this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            ProgressDialogUtils.instance(ChatSettingActivity.this).dismiss(ChatSettingActivity.this);
                        }
                    });
                }
            }
        });

    }

    /**
     * Runs on the dissolution worker thread. It removes the group and member rows, queued and sub
     * messages, mentions, the home list entry and the contacts entry, plus the drafts and the
     * chat-forbidden timestamp. It then opens MainActivity using the same tab rule as after an
     * exit.
     */
    private void afterDissolutionSuccess() {
        groupDaoAdapter.deleteGroup(toId);
        groupMemberDaoAdapter.deleteMember(toId);
        // 删除对应条聊天记录
        MsgDetailModel.instance(ChatSettingActivity.this).removeMsgsByToIdAndUserId(getLoginedUser().getUserId(),
                toType, toId);
        // 删除msgsub表相应记录
        DBManager.getMsgDetailSubDaoAdapter().removeMsgDetailSub(getLoginedUser().getUserId(), toType, toId, "");
        DBManager.getMsgGroupAtDao().deleteAt(getLoginedUser().getUserId(), toId);
        homePageMsgListDaoAdapter.removeMsgListIfExists(toId, toType, getLoginedUser().getUserId());
        boolean isInTel = DBManager.getMsgGroupAddedDaoAdapter().isInTel(getLoginedUser().getUserId(), toId);
        if (isInTel) {
            DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(getLoginedUser().getUserId(), toId);
            addGroupToTel(false, false);
        }

        getNoticeDB().setLongValue("group.added.version", 0);
        getNoticeDB().removeKey("chat_draft" + toType + toId);
        getNoticeDB().removeKey("chat_draft_atIds" + toType + toId);
        getNoticeDB().removeKey("chat_draft_atSpans" + toType + toId);
        getNoticeDB().removeKey(PreferenceConstants.getChatForbiddenTimestamp(toId));

        Intent intent = new Intent(ChatSettingActivity.this, MainActivity.class);
        // 回圈首页
        if (AreaPackageConfig.isShowNewHome()) {
            intent.putExtra("currentTab", 1);
        } else {
            intent.putExtra("currentTab", 0);
        }
        startActivity(intent);
    }

    /**
     * Decides how many members the grid shows. With an example base of 10, a creator who is a
     * teacher gets 8 cells, a creator or a teacher alone gets 9, and anyone else gets 10. With 12
     * members and 9 cells, the first 9 go into showUser, hasOpen becomes true and openArea
     * appears.
     */
    private void initAdapterData() {
        LoginedUser loginedUser = getLoginedUser();
        UserType userType = loginedUser.getUserType();

        showDelete = isAdmin; // 自己是群主

        // 群主教师少显示两个成员位，群主或教师之一少显示一个
        int showCount;
        if (isAdmin && userType == UserType.TEACHER) {
            showCount = GRIDVIEW_SHOW_NUM - 2;
        } else if (!isAdmin && userType != UserType.TEACHER) {
            showCount = GRIDVIEW_SHOW_NUM;
        } else {
            showCount = GRIDVIEW_SHOW_NUM - 1;
        }

        showUser.clear();

        // A count of -1, or a list that already fits, means nothing is cut; showUser then refers
        // to the same list object as etohUsers.
        if (showCount == -1 || etohUsers.size() <= showCount) {
            hasOpen = false;
            openArea.setVisibility(View.GONE);
            showUser = etohUsers;
        } else {
            hasOpen = true;
            for (EtohUser user : etohUsers) {
                if (showUser.size() == showCount) {
                    break;
                } else {
                    showUser.add(user);
                }
            }

            openArea.setVisibility(View.VISIBLE);
        }
    }

    private void setAdapter() {
        // The grid is shown for groups, and for one-to-one chats only when the logged-in user is a
        // teacher. The delete callback is kept in deleteBtnLister so the adapters rebuilt by the
        // receivers can get it again.
        if (toType == ToType.GROUP.getValue() || getLoginedUser().getUserType() == UserType.TEACHER) {
            gridOutView.setVisibility(View.VISIBLE);

            memberAdapter = new GroupMemberAdapter(this, adminId, showDelete, hasOpen, showUser, toId, toType,
                    getLoginedUser().getUserId(), getLoginedUser().getUserType(), chatGroupVersionTag);
            memberGridView.setAdapter(memberAdapter);

            memberAdapter.setdeleteBtnLister(deleteBtnLister = new Callback2() {
                @Override
                public void callback(final Object... params) {
                    // A removal already in progress makes further delete taps no-ops until
                    // isdeleting is cleared.
                    if (isdeleting) {
                        return;
                    }

                    isdeleting = true;

                    final EtohUser etohUser = (EtohUser) params[0];
                    // 删除后的成员；界面的列表等服务器确认删除成功后再改
                    final List<EtohUser> leftUsers = new ArrayList<EtohUser>(etohUsers);
                    // The removal relies on EtohUser.equals matching the list entry; the copy
                    // leaves etohUsers unchanged until the server confirms.
                    leftUsers.remove(etohUser);

                    progressDialog.show();

                    // 删除成员
                    ThreadUtils.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // With fewer than nine members left, the removal goes through
                            // GroupRemovePortraitService, and its result is handled by the
                            // groupPortraitUpload receiver. With nine or more left, a
                            // GroupExitMessage naming the removed member is sent directly.
                            if (leftUsers.size() < 9) {
                                ArrayList<String> nineUserIds = new ArrayList<String>();
                                String masterId = DBManager.getMsgGroupDaoAdapter().getMasterId(toId,
                                        getLoginedUser().getUserId());

                                List<String> tempList = new ArrayList<String>();
                                for (EtohUser user : leftUsers) {
                                    tempList.add(user.getUserId());
                                }
                                // Fresh user data for the remaining members is fetched and saved,
                                // so their head icons can be looked up from the local table below.
                                List<EtohUser> users = SzxyHttpUtils.queryUsers(getLoginedUser(),
                                        tempList.toArray(new String[tempList.size()]));
                                DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
                                Collections.sort(tempList, new Comparator<String>() {
                                    @Override
                                    public int compare(String o1, String o2) {
                                        return o1.compareTo(o2);
                                    }
                                });

                                // The master id always ends up first. Sorted ids [u1, m, u3] with
                                // master m give [m, u1, u3]. If m is not among [u1, u2, u3], it is
                                // put in front and the last id is dropped, giving [m, u1, u2], so
                                // the count stays the same.
                                if (tempList.contains(masterId)) {
                                    for (String id : tempList) {

                                        if (masterId.equals(id)) {
                                            nineUserIds.add(0, id);
                                        } else {
                                            nineUserIds.add(id);
                                        }
                                    }
                                } else {
                                    nineUserIds.add(0, masterId);
                                    nineUserIds.addAll(tempList);
                                    nineUserIds.remove(nineUserIds.size() - 1);
                                }

                                // Icon URLs are collected in the same order as the ids; an id with
                                // no entry in the map yields null in urls.
                                Map<String, String> urlMap = DBManager.getEtohUserDaoAdapter().getHeadIconMap(
                                        nineUserIds);
                                List<String> urls = new ArrayList<String>();
                                for (String userId : nineUserIds) {
                                    urls.add(urlMap.get(userId));
                                }

                                LogUtils.debug("groupdev", "删除成员---总头像地址长度：" + urls.size());
                                CacheUtils.setObjectToCache("portrait" + toId, urls); // 缓存总地址用于总头像更新判断

                                // The service is started once for each id that has an icon URL.
                                // The last position always starts it, carrying isEnd and
                                // needUpload plus the group id, the removed user and the logged-in
                                // user, even when that URL is empty.
                                for (int i = 0; i < nineUserIds.size(); i++) {
                                    LogUtils.debug("groupdev", "第" + (i + 1) + "个url：" + urls.get(i));
                                    Intent intent = new Intent(ChatSettingActivity.this,
                                            GroupRemovePortraitService.class);
                                    if (i == nineUserIds.size() - 1) {
                                        LogUtils.debug("groupdev", "群头像最后一个人头像；i：" + i);
                                        intent.putExtra("isEnd", true);
                                        intent.putExtra("needUpload", true);
                                        intent.putExtra("groupId", toId);
                                        intent.putExtra("etohUser", etohUser);
                                        intent.putExtra("toId", toId);
                                        intent.putExtra("loginedUser", getLoginedUser());
                                    }

                                    if (!Validators.isEmpty(urls.get(i))) {
                                        intent.putExtra("url", urls.get(i));
                                    }

                                    if (intent.hasExtra("isEnd") || intent.hasExtra("url")) {
                                        startService(intent);
                                    }
                                }
                            } else {
                                // Sends the exit message on the removed member's behalf and waits
                                // up to 6000 ms. On success it makes the same local updates,
                                // notice message and broadcast as the portrait-upload receiver.
                                GroupExitMessage message = new GroupExitMessage(toId, etohUser.getUserId());

                                try {
                                    AbstractMessage resp = sendForResp(null, null, message, 6000);
                                    if (resp instanceof GroupExitRespMessage) {
                                        GroupExitRespMessage m = (GroupExitRespMessage) resp;

                                        if (m.isSuccess()) {
                                            groupMemberDaoAdapter.removeMember(toId, etohUser.getUserId());
                                            groupDaoAdapter.updateMemberHash(toId, m.getGroupHash());
                                            String notice = RemarkNameUtil.getShowName(getLoginedUser().getUserId(),
                                                    etohUser.getUserId(), toId, etohUser.getName());
                                            notice = "2#" + "你将" + notice + "移出了群聊";
                                            String msgId = UUIDUtils.createId();
                                            DBManager.getMsgDetailDaoAdapter().addDetails(
                                                    new MsgDetail(msgId, getLoginedUser().getUserId(), getLoginedUser()
                                                            .getUserId(), ToType.GROUP.getValue(), toId, false,
                                                            MsgType.NOTICE.getValue(),
                                                            notice, new Date(), VoiceMsgType.UNREAD,
                                                            ChatSendEnum.READED.getValue(), 0, new Date()));
                                            LogUtils.debug("groupdev", "deleteBtnLister 删除人提示；msgId：" + msgId);
                                            ToastUtils.displayTextLong2Handler(ChatSettingActivity.this, "删除成功",
                                                    handler);

                                            ChatSettingActivity.this.handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on the UI thread and removes by EtohUser
                                                    // equality, using the object the adapter passed to
                                                    // the callback.
                                                    etohUsers.remove(etohUser);
                                                    title.setText("群信息（" + etohUsers.size() + "人）");
                                                    memberAdapter.notifyDataSetChanged(etohUsers, false);
                                                }
                                            });

                                            Intent intent = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE_CHAT);
                                            intent.putExtra("id", msgId);
                                            intent.putExtra("toId", toId);
                                            intent.putExtra("isRollToBottom", true);
                                            sendBroadcast(intent);
                                        } else {
                                            ToastUtils.displayTextShort2Handler(ChatSettingActivity.this, "删除失败",
                                                    handler);
                                        }
                                    }
                                } catch (TimeoutException e) {
                                    ToastUtils.displayTextLong2Handler(ChatSettingActivity.this, "处理超时,请稍后重试",
                                            handler);
                                    e.printStackTrace();
                                } finally {
                                    // Every outcome of the direct path closes the dialog and
                                    // clears isdeleting, including timeouts and unexpected reply
                                    // types.
                                    progressDialog.dismiss();
                                    isdeleting = false;
                                }
                            }
                        }
                    });
                }
            });
        } else {
            gridOutView.setVisibility(View.GONE);
        }
    }

    /**
     * getNoticeReceiveEnable(获取消息接收开关状态)
     */
    private void getNoticeReceiveEnable() {
        // The cache key joins a prefix with toId and toType, so toId abc with toType 1 gives
        // notice:abc1; the same key is written back below and by modifyNoticeReceiveEnable.
        String key = "notice:" + toId + toType;
        checkBox.setChecked(getNoticeDB().getNoticeState(key));
        BaseHttpTask getUserTask = new BaseHttpTask(this, true);
        getUserTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                String object = (String) result.getObject();
                boolean noticeEnable = true;
                // Any answer other than 0 counts as enabled, so an unrecognized value leaves
                // notifications on.
                if (object.equals("1")) {
                    noticeEnable = true;
                } else if (object.equals("0")) {
                    noticeEnable = false;
                } else {
                    noticeEnable = true;
                }

                getNoticeDB().setBooleanValue("notice:" + toId + toType, noticeEnable);

                checkBox.setChecked(noticeEnable);
            }
        });

        // On failure the cached state shown at the start stays on the switch.
        getUserTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
            }
        });

        getUserTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jSONObject) throws JSONException {
                // The field is picked by chat type; any other type returns the empty string, which
                // the success callback treats as enabled.
                if (toType == ToType.USER.getValue()) {
                    return JsonEntityUtils.getUserEnable(jSONObject);
                } else if (toType == ToType.GROUP.getValue()) {
                    return JsonEntityUtils.getGroupEnable(jSONObject);
                } else {
                    return "";
                }
            }
        });

        // BaseHttpTask receives three Params in order: the ticket, the endpoint URL and the form
        // fields. User and group chats use different endpoints and send the target as targetId or
        // groupId.
        Params params1 = new Params(getLoginedUser().getTicket());
        String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/chat/user/get_notice_setting.json";
        if (toType == ToType.GROUP.getValue()) {
            httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/chat/group/get_notice_setting.json";
        }
        Params params2 = new Params(httpUrl);
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("userId", getLoginedUser().getUserId());
        if (toType == ToType.USER.getValue()) {
            hashMap.put("targetId", toId);
        } else if (toType == ToType.GROUP.getValue()) {
            hashMap.put("groupId", toId);
        }
        Params params3 = new Params(hashMap);

        getUserTask.execute(params1, params2, params3);
    }

    /**
     * modifyNoticeReceiveEnable(修改消息接收开关)
     */
    private void modifyNoticeReceiveEnable(String isChecked, final boolean isSelect) {
        // On success, the new state is stored under the same notice key that
        // getNoticeReceiveEnable reads. On failure, the box is set to the opposite of the state
        // saved in its tag, undoing the user's tap.
        BaseHttpTask setUserTask = new BaseHttpTask(this, false);
        setUserTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                getNoticeDB().setBooleanValue("notice:" + toId + toType, isSelect);
            }
        });
        setUserTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                checkBox.setChecked(!(Boolean) checkBox.getTag());
            }
        });
        setUserTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jSONObject) throws JSONException {
                return jSONObject;
            }
        });

        Params params1 = new Params(getLoginedUser().getTicket());
        String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/chat/user/notice_setting.json";
        if (toType == ToType.GROUP.getValue()) {
            httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/chat/group/notice_setting.json";
        }
        Params params2 = new Params(httpUrl);
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("userId", getLoginedUser().getUserId());
        if (toType == ToType.USER.getValue()) {
            hashMap.put("targetId", toId);
        } else if (toType == ToType.GROUP.getValue()) {
            hashMap.put("groupId", toId);
        }
        hashMap.put("noticeEnable", isChecked);
        Params params3 = new Params(hashMap);

        setUserTask.execute(params1, params2, params3);
    }

    /**
     * initGroupArea(群聊初始化)
     */
    private void initGroupArea() {
        // Loads the group for this user; when it is missing, a placeholder is built from toId, the
        // user id and the name from the intent, so the code below always has a non-null msgGroup.
        msgGroup = groupDaoAdapter.getGroup(toId, getLoginedUser().getUserId());
        setGroupNickNameChangeCallBack(new RemarkNameModifyReceiver.ChangeNameInPage() {

            @Override
            public void callBack(String targetId, String newRemarkName) {
                LogUtils.debug(TAG, "群成员名字变更刷新");
                // Any member name change just redraws the whole grid rather than one cell.
                memberAdapter.notifyDataSetChanged();
            }
        });
        groupOptin.setVisibility(View.VISIBLE);
        groupNumMax.setText("500人");

        if (msgGroup == null) {
            msgGroup = new MsgGroup(toId, getLoginedUser().getUserId(), groupNameText, "", "0", "", 0, "", 1);
        }

        // 如果是群聊，判断用户是否有圈的管理权限
        adminId = msgGroup.getCreatorId();
        // Creator status comes only from the group's creator id; a null creator id means the user
        // is never treated as admin.
        if (adminId != null && getLoginedUser().getUserId().equals(adminId)) {
            showDelete = true;
            isAdmin = true;
        } else {
            showDelete = false;
            isAdmin = false;
        }

        // showVersionPage has to run before grougNickNameTv is used a few lines down, because it
        // decides which TextView that field points to.
        showVersionPage(msgGroup);
        groupNameText = msgGroup.getName();
        groupName.setText(groupNameText);
        // The group-specific nickname wins; without one, the user's general nickname is shown.
        nickName = groupMemberDaoAdapter.getUserNickName(toId, getLoginedUser().getUserId());
        if (Validators.isEmpty(nickName)) {
            nickName = getLoginedUser().getNickName();
        }
        grougNickNameTv.setText(nickName);

        // The title count uses the sorted list, which leaves out members that have no local user
        // record.
        etohUsers = adminFirstSort();// 群成员
        title.setText("群信息（" + etohUsers.size() + "人）");

        // 查询当前群是否在通讯录中
        String userId = getLoginedUser().getUserId();
        // The contacts switch is only ever turned on here; a group that is not in contacts leaves
        // it as it is.
        MsgGroupAdded added = DBManager.getMsgGroupAddedDaoAdapter().getSingle(userId, toId);
        if (added != null) {
            checkBoxIsSaveToTel.setChecked(true);
        }

        exitBtn.setVisibility(View.VISIBLE);
    }

    /**
     * adminFirstSort(管理员优先排序)
     */
    private ArrayList<EtohUser> adminFirstSort() {
        // Clears etohUsers and allUserMap, then rebuilds the member list in stored order, skipping
        // ids without a local user record, and moves the creator to the front. For ids [a, b, c]
        // with creator b the result is [b, a, c]. Callers must assign the returned list to
        // etohUsers, since the old list has been emptied.
        etohUsers.clear();
        allUserMap.clear();
        EtohUser adminUser = null;
        ArrayList<EtohUser> eUsers = new ArrayList<EtohUser>();
        ArrayList<String> userIds = groupMemberDaoAdapter.getMemberUserIds(toId);
        allUserMap = userDaoAdapter.getEtohUsers(userIds.toArray(new String[userIds.size()]));
        if (!TextUtils.isEmpty(adminId) && allUserMap.containsKey(adminId)) {
            adminUser = allUserMap.get(adminId);
            allUserMap.remove(adminId);
        }

        for (String string : userIds) {
            if (allUserMap.get(string) != null) {
                eUsers.add(allUserMap.get(string));
            }
        }

        if (adminUser != null) {
            eUsers.add(0, adminUser);
        }
        return eUsers;
    }

    /**
     * The only way out offered is the member chooser in chat-group transfer mode, flagged as a
     * transfer done in order to exit.
     */
    private void showTipChangAdminDialog() {
        // 退出时提示——
        String tip = "请先转让群主后再退出";

        CommonDialogUtils.show(this, tip, null, "转让群主", new CommonDialogUtils.OkOnclickListner() {
            @Override
            public void onClick(View view, DialogInterface dialog, int which) {
                Intent intent = new Intent(ChatSettingActivity.this, ChooseCircleMemberActivity.class);
                intent.putExtra("circleId", toId);
                intent.putExtra("adminId", getLoginedUser().getUserId());
                intent.putExtra("isChangeAdmin", true);
                intent.putExtra("isChatGroupChangeAdmin", true);// 标识为聊天群转让群主
                intent.putExtra("isChatExitToChangeAdmin", true); // 聊天转让群主退出
                startActivity(intent);
                dialog.dismiss();
            }
        }, "取消", new CommonDialogUtils.CancelOnclickListner() {
            @Override
            public void onClick(View view, DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, "", null);
    }

    // 显示新旧版本群的界面
    private void showVersionPage(MsgGroup msgGroup) {
        // Tag 1 shows the new layout and points the shared fields at its views, with the settings
        // row and the dissolve button shown only to the creator. Tag 0 shows the old layout. Any
        // other value changes neither the layouts nor the shared fields.
        chatGroupVersionTag = msgGroup.getIsHigher();
        if (chatGroupVersionTag == 1) {// 高版本
            oldVersionLinArea.setVisibility(View.GONE);
            oldVersionLinAreaBottom.setVisibility(View.GONE);
            newVersionLinArea.setVisibility(View.VISIBLE);
            grougNickNameTv = nvGroupNickNameTv;
            checkBox = nvSwitchBtnMsg;
            clearBtn = nvClearMsgBtn;
            if (isAdmin) {
                nvChatGroupSettingRArea.setVisibility(View.VISIBLE);
            } else {
                nvChatGroupSettingRArea.setVisibility(View.GONE);
            }
            briefTextShow(msgGroup);
            if (isAdmin) {
                dissolutionBtn.setVisibility(View.VISIBLE);
            } else {
                dissolutionBtn.setVisibility(View.GONE);
            }
        } else if (chatGroupVersionTag == 0) {// 旧版本
            oldVersionLinArea.setVisibility(View.VISIBLE);
            oldVersionLinAreaBottom.setVisibility(View.VISIBLE);
            newVersionLinArea.setVisibility(View.GONE);
            grougNickNameTv = ovGroupNickNameTv;
            checkBox = ovCheckBox;
            clearBtn = ovClearBtn;
        }
    }

    /**
     * 获取网络时间
     */
    private long getNetTime() {
        // Returns the Date header of a plain HTTP response as milliseconds since the epoch.
        // Without a network, on any exception, or when the header is missing, the result is 0.
        if (!ContextUtils.hasNetwork(ChatSettingActivity.this)) {
            return 0l;
        }

        long time = 0l;
        URL url;
        try {
            url = new URL("http://nettime.example");
            URLConnection uc;
            uc = url.openConnection();
            uc.connect();
            time = uc.getDate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Only the creator sees the placeholder for an empty summary; in every other case the text is
     * cleared.
     */
    private void briefTextShow(MsgGroup msgGroup) {
        // 判断是否要显示简介
        if (isAdmin) {
            if (TextUtils.isEmpty(msgGroup.getSummary())) {
                nvBriefContentTv.setText("未填写");
            } else {
                nvBriefContentTv.setText("");
            }
        } else {
            nvBriefContentTv.setText("");
        }
    }

    /**
     * Asks the message client service, through a broadcast of type 1, to refresh this group; when
     * no local group exists, a MsgGroup holding only the id is sent.
     */
    private void reqeuestGroupDetail(MsgGroup m) {
        Intent intent = new Intent(Constants.MSG_CLIENT_SERVICE_BROADCAST);
        if (m == null) {
            MsgGroup msgGroup = new MsgGroup();
            msgGroup.setId(toId);
            intent.putExtra("msgGroup", msgGroup);
        } else {
            intent.putExtra("msgGroup", m);
        }
        intent.putExtra("broadcast.type", 1);
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 群内部修改群成员备注
        if (USER_NAME_RESULT_CODE == requestCode && Activity.RESULT_OK == resultCode) {
            final String newName = data.getStringExtra(USER_NAME_RESULT_VALUE);
            nickName = newName;
            grougNickNameTv.setText(newName);
            View view = memberGridView.findViewWithTag(getLoginedUser().getUserId());
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(newName);
            }
        } else if (BRIEF_REQUEST == requestCode && Activity.RESULT_OK == resultCode) {
            String newBrief = data.getStringExtra(BRIEF_RESULT_VALUE);

            // The summary is also kept on msgGroup, so later taps on the brief row see the edited
            // text.
            if (msgGroup != null) {
                msgGroup.setSummary(newBrief);
            }

            if (TextUtils.isEmpty(newBrief)) {
                nvBriefContentTv.setText("未填写");
            } else {
                nvBriefContentTv.setText("");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 删除按钮显示中时，返回先收起删除按钮
    @Override
    public void onBackPress() {
        if (memberAdapter != null && memberAdapter.isShowDelete()) {
            memberAdapter.notifyDataSetChanged(false);
        } else {
            super.onBackPress();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters each receiver created in initReceiver and clears the fields before the base
        // class finishes its own teardown.
        ReceiverUtils.unregisterReceiver(this, changeAdminReceiver);
        ReceiverUtils.unregisterReceiver(this, groupPortraitUpload);
        ReceiverUtils.unregisterReceiver(this, groupNameChangeCast);
        ReceiverUtils.unregisterReceiver(this, groupOtherReceiver);
        LogUtils.debug("groupdev", "删人广播销毁");
        groupPortraitUpload = null;
        changeAdminReceiver = null;
        groupNameChangeCast = null;
        groupOtherReceiver = null;
        super.onDestroy();
    }

    /**
     * addGroupToTel(保存群到通讯录或从通讯录移出)
     */
    private void addGroupToTel(final boolean isAdd, final boolean isShowTip) {
        // Posts isAdd as 1 or 0 for this group and user. On success with isShowTip set, the local
        // contacts row is written, with the stored group avatar or empty text when the group is
        // missing, or deleted, and a toast is shown. With isShowTip false nothing local changes
        // and no toast appears, which is how the exit and dissolution paths call it after deleting
        // the row themselves.
        BaseHttpTask httpTask = new BaseHttpTask(this, false);
        httpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                if (isShowTip) {
                    if (isAdd) {
                        MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(toId,
                                ChatSettingActivity.this.getLoginedUser().getUserId());
                        MsgGroupAdded groupAdded = new MsgGroupAdded(getLoginedUser().getUserId(), toId,
                                groupNameText, msgGroup == null ? "" : msgGroup.getAvatarUrl(),
                                System.currentTimeMillis());
                        DBManager.getMsgGroupAddedDaoAdapter().addOrModify(groupAdded);
                        ToastUtils.displayTextShort(ChatSettingActivity.this, "已保存至通讯录");
                    } else {
                        DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(getLoginedUser().getUserId(), toId);
                        ToastUtils.displayTextShort(ChatSettingActivity.this, "已从通讯录移出");
                    }
                }
            }
        });

        httpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                if (isShowTip) {
                    ToastUtils.displayTextShort(ChatSettingActivity.this, "修改失败");
                }
            }
        });

        Params ticket = new Params(getLoginedUser().getTicket());
        String url = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/chat/group/updateIsAddValue.htm";
        Params urlParams = new Params(url);
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", getLoginedUser().getUserId());
        map.put("groupId", toId);
        map.put("isAdd", isAdd ? "1" : "0");
        Params mapParams = new Params(map);
        httpTask.execute(ticket, urlParams, mapParams);
    }
}
