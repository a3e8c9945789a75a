/*
 * Shows a settings screen that runs in one of two modes, chosen by an intent flag: settings for a
 * circle, or settings for a chat group. onCreate reads the intent extras, fills the permission
 * labels from the local member tables, starts a server sync of the member list, then lays out and
 * wires the rows for the chosen mode. The rows open other screens for write permission, muting,
 * renaming and ownership transfer. A circle admin can also change the join-audit policy or disband
 * the circle, and other members can leave it. Each server action is a BaseHttpTask given a ticket,
 * a URL and a form map, and its success callback updates the local DAOs, the fields and the
 * labels. Two broadcast receivers are registered in onCreate and unregistered in onDestroy, and
 * they keep the counts and the group name current when other screens change them.
 */
package com.selmelia.weike.android.activity.mycircle;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.chat.NameChangeActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.CircleInfoDao;
import com.selmelia.weike.android.db.CircleMemberDao;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.chat.MsgGroupMemberDaoAdapter;
import com.selmelia.weike.android.entity.CircleInfo;
import com.selmelia.weike.android.entity.CircleMember;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.view.textview.CanDoubleClickTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 圈子设置
public class CircleSettingActivity extends BaseActivity {
    /**
     * Log tag, used by the group-name receiver.
     */
    public static final String TAG = CircleSettingActivity.class.getSimpleName();

    @InjectView(R.id.title)
    private CanDoubleClickTextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.admin_set)
    private RelativeLayout adminSet;
    @InjectView(R.id.transfer_area)
    private RelativeLayout transferArea;
    @InjectView(R.id.new_topic)
    private RelativeLayout newTopicArea;
    @InjectView(R.id.tip)
    private TextView tip;
    @InjectView(R.id.dissolution_circle)
    private Button dissolutionCircle;
    @InjectView(R.id.out_circle)
    private Button outCircle;
    @InjectView(R.id.newTopic_checkbox)
    private CheckBox newTopic_checkbox;

    @InjectView(R.id.permission_tip)
    private TextView permissionTip;

    /**
     * Shared row: in chat mode it shows the group name and opens the rename screen, and in circle
     * mode it shows the audit policy and opens the policy dialog.
     */
    @InjectView(R.id.need_check_area)
    private RelativeLayout checkLayout;
    /**
     * Holds either the audit-policy text (circle mode) or the group name (chat mode), depending on
     * isChatSetting.
     */
    @InjectView(R.id.checkValue)
    private TextView checkValueTip;

    /**
     * Caption of the shared row; initView sets it to "group name" or "needs audit" depending on
     * the mode.
     */
    @InjectView(R.id.need_check_area_desc_tv)
    private TextView nameDescTipTv;

    /**
     * Row that opens WritePermissionChooseActivity, in group or circle write-permission mode.
     */
    @InjectView(R.id.writeTopicPermission)
    private RelativeLayout writeTopicPermission;
    @InjectView(R.id.writeTopicTip)
    private TextView writeTopicTip;
    @InjectView(R.id.writeTopicPermissionTipDesc)
    private TextView permissionTipDescTv;

    /**
     * Mute row, made visible only by initChatGroupSettingDetail, so its click handler can rely on
     * msgGroup being set.
     */
    @InjectView(R.id.chatForbiddenArea)
    private RelativeLayout chatForbiddenArea;
    @InjectView(R.id.chatForbiddenTip)
    private TextView chatForbiddenTip;

    /**
     * Caption of the transfer row, set per mode to "transfer group owner" or "transfer circle
     * management".
     */
    @InjectView(R.id.transfer_area_des_tv)
    private TextView changeAdminTv;

    /**
     * Join policy code: 0 means no audit, 1 means the owner must audit, 2 means nobody may join,
     * matching the texts in setAuditTip. It defaults to 1 when the intent has no auditEnable
     * extra.
     */
    private int auditEnable = 1;
    private String circleId;
    /**
     * Read only in circle mode; initCircleDetail compares it with the logged-in user id to decide
     * whether the admin controls are shown.
     */
    private String adminId;
    /**
     * Current group name, first taken from msgGroup and then replaced by the name-change receiver;
     * it is passed to NameChangeActivity as param_toname.
     */
    private String chatName;
    /**
     * Writers other than the owner: the local count minus one, or the raw newNumber from a
     * broadcast.
     */
    private int writeTopicNumber = 0;
    /**
     * Number of muted group members, shown by setGroupTalkPermissionTip; it is loaded only in chat
     * mode.
     */
    private int chatForbiddenNum = 0;
    /**
     * Audit-policy popup, built only by initPopWindow for a circle admin. It stays null otherwise,
     * so clicking the shared row in circle mode then does nothing.
     */
    private Dialog dialog;
    private BroadcastReceiver writeTopicNumberCast;
    private CircleInfoDao circleInfoDao = DBManager.getCircleInfoDao();
    private CircleMemberDao circleMemberDao = DBManager.getCircleMemberDao();
    private MsgGroupMemberDaoAdapter msgGroupMemberDao = DBManager.getMsgGroupMemberDaoAdapter();
    /**
     * Mode flag read once in initData; nearly every method branches on it.
     */
    private boolean isChatSetting = false;
    /**
     * Set only in chat mode, and only when the intent carries MSG_GROUP.
     */
    private MsgGroup msgGroup = null;
    /**
     * Intent extra keys for opening this screen in chat mode.
     */
    public static final String IS_CHAT_GROUP_SETTING = "is_chat_group_setting";
    public static final String MSG_GROUP = "msg_group";
    /**
     * Extra key in the WRITE_TOPIC_NUMBER_CHANGE broadcast that selects which count changed;
     * TYPE_WRITE_TOPIC and TYPE_GROUP_TALK are its values.
     */
    public static final String TYPE = "type";
    public static final int TYPE_GROUP_TALK = 1;
    public static final int TYPE_WRITE_TOPIC = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, because initData already writes to permissionTip
        // and chatForbiddenTip.
        setContentView(R.layout.circle_setting);
        // initData must come before initTitle and initView, since they read isChatSetting,
        // msgGroup and adminId, which it sets.
        initData();
        initTitle();
        iniBroadCast();
        initView();
        initEvent();
    }

    /**
     * Reads the mode and the ids from the intent, shows the cached permission counts at once, then
     * asks the server for a fresh member list.
     */
    private void initData() {
        Intent intent = getIntent();

        if (intent.hasExtra(IS_CHAT_GROUP_SETTING)) {
            this.isChatSetting = intent.getBooleanExtra(IS_CHAT_GROUP_SETTING, false);
        }

        if (isChatSetting) {
            if (intent.hasExtra(MSG_GROUP)) {
                msgGroup = (MsgGroup) intent.getSerializableExtra(MSG_GROUP);
            }
        }
        else {
            // adminId and auditEnable are read only in circle mode; in chat mode they keep null
            // and 1.
            this.adminId = intent.getStringExtra("adminId");
            this.auditEnable = intent.getIntExtra("auditEnable", 1);
        }

        // circleId is read in both modes. In chat mode it keys the local counts and the member
        // request, while the rows send msgGroup.getId() to the screens they open.
        this.circleId = intent.getStringExtra("circleId");
        // The stored count is reduced by one before display, so a stored 4 becomes 3 and the label
        // reads "allowed 3". A stored 1 or 0 gives 0 or -1, which shows the owner-only text.
        writeTopicNumber = circleMemberDao.findCanWriteTopicNum(circleId) - 1;
        // Shows the cached value right away; getServerPermission repeats the same read after the
        // sync succeeds.
        setTopicPermissionTip(writeTopicNumber);
        if (isChatSetting) {
            chatForbiddenNum = msgGroupMemberDao.getChatForbiddenNum(circleId);
            setGroupTalkPermissionTip(chatForbiddenNum);
        }
        // Asynchronous; its callbacks touch only the permission label, so it is fine that the
        // views are laid out after this call.
        getServerPermission();
    }

    /**
     * The title depends on the mode; the back button just finishes this screen.
     */
    private void initTitle() {
        title.setText(isChatSetting ? "群设置" : "圈子设置");
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Receiver for CHAT_GROUP_NAME_UPDATE; like the write-topic receiver, it is assigned and
     * registered in iniBroadCast.
     */
    private BroadcastReceiver groupNameChangeCast;

    /**
     * Builds and registers both receivers. Because they are registered on this activity, onDestroy
     * must unregister them.
     */
    private void iniBroadCast() {
        //写话题权限改变广播
        writeTopicNumberCast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // A missing TYPE counts as a write-topic change. A missing newNumber gives 0,
                    // which shows the owner-only or no-one-muted text. newNumber is displayed as
                    // sent, without the minus one applied to the local count.
                    int type = intent.getIntExtra(TYPE, TYPE_WRITE_TOPIC);
                    if (type == TYPE_WRITE_TOPIC) {
                        writeTopicNumber = intent.getIntExtra("newNumber", 0);
                        setTopicPermissionTip(writeTopicNumber);
                    } else if (type == TYPE_GROUP_TALK) {
                        chatForbiddenNum = intent.getIntExtra("newNumber", 0);
                        setGroupTalkPermissionTip(chatForbiddenNum);
                    }
                }
            }
        };

        //群名称改变广播
        groupNameChangeCast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra("name_update");
                LogUtils.debug(TAG, "群设置收到群名称变更通知name：" + name);
                // A null or empty name becomes "", so chatName never holds null when it is later
                // passed as param_toname.
                if (Validators.isEmpty(name)) {
                    name = "";
                }

                chatName = name;
                checkValueTip.setText(chatName);
            }
        };

        registerReceiver(writeTopicNumberCast, new IntentFilter(Constants.WRITE_TOPIC_NUMBER_CHANGE));
        registerReceiver(groupNameChangeCast, new IntentFilter(Constants.CHAT_GROUP_NAME_UPDATE));
    }

    /**
     * Chooses the row layout and texts by mode; the click handlers are attached separately in
     * initEvent.
     */
    private void initView() {
        if (isChatSetting) {
            initChatGroupSettingDetail();
        }
        else {
            initCircleDetail();

        }
    }

    //聊天群设置
    private void initChatGroupSettingDetail() {
        // In chat mode the notice toggle, the tip, disband and leave are hidden, while the admin
        // block and the mute row are shown whoever is logged in.
        newTopicArea.setVisibility(View.GONE);
        adminSet.setVisibility(View.VISIBLE);
        tip.setVisibility(View.GONE);
        chatForbiddenArea.setVisibility(View.VISIBLE);
        dissolutionCircle.setVisibility(View.GONE);
        outCircle.setVisibility(View.GONE);
        writeTopicTip.setText("选择哪些成员可以发群动态以及群内禁言");
        nameDescTipTv.setText("群名称");
        // Dereferences msgGroup, so chat mode needs the MSG_GROUP extra. The name is trimmed, and
        // a null or empty name becomes "".
        chatName = !TextUtils.isEmpty(msgGroup.getName()) ? msgGroup.getName().trim() : "";
        checkValueTip.setText(chatName);
        permissionTipDescTv.setText("群动态发布权限");
        changeAdminTv.setText("转让群主");
    }

    //圈子设置
    private void initCircleDetail() {
        // Runs for admins and members alike: it shows the cached notice state, then refreshes it
        // from the server.
        getSettingTopic();
        boolean isAdmin;
        newTopicArea.setVisibility(View.VISIBLE);
        // Only the circle admin gets the admin block, the disband button and the audit popup;
        // everyone else gets the leave button.
        isAdmin = getLoginedUser().getUserId().equals(adminId);
        if (isAdmin) {
            adminSet.setVisibility(View.VISIBLE);
            tip.setVisibility(View.VISIBLE);
            chatForbiddenArea.setVisibility(View.GONE);
            dissolutionCircle.setVisibility(View.VISIBLE);
            outCircle.setVisibility(View.GONE);
            // Built only here, so dialog stays null for non-admins and in chat mode.
            initPopWindow();

            nameDescTipTv.setText("需要审核");
            setAuditTip();
            writeTopicTip.setText("选择哪些成员可以发话题");
            permissionTipDescTv.setText("话题发表权限");
            changeAdminTv.setText("转让圈子管理权");
        }
        else {
            adminSet.setVisibility(View.GONE);
            dissolutionCircle.setVisibility(View.GONE);
            outCircle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches the row and button handlers; each uses NoDoubleClickListener, so a double tap does
     * not fire the action twice.
     */
    private void initEvent() {
        newTopic_checkbox.setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View view) {
                // The CheckBox has already toggled when the click arrives. The new state goes into
                // the tag so that setTopicNotice's fail callback can undo it. Example: checking
                // gives tag true and sends "1", and on failure setChecked(!true) unchecks it
                // again.
                boolean checked = ((CheckBox) view).isChecked();

                newTopic_checkbox.setTag(checked);
                if (checked) {
                    setTopicNotice("1", true);
                }
                else {
                    setTopicNotice("0", false);
                }
            }
        });

        checkLayout.setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                // In chat mode this opens the rename screen with the group id and current name; in
                // circle mode it shows the audit popup if one was built.
                if (isChatSetting) {
                    Intent intent = new Intent(CircleSettingActivity.this, NameChangeActivity.class);
                    intent.putExtra("param_toid", msgGroup.getId());
                    intent.putExtra("param_toname", chatName);
                    startActivity(intent);
                }
                else {
                    if (dialog != null) {
                        dialog.show();
                    }
                }

            }
        });

        writeTopicPermission.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(CircleSettingActivity.this, WritePermissionChooseActivity.class);
                // In chat mode the group id is sent under the same "circleId" key that circle mode
                // uses for the circle id.
                if (isChatSetting) {
                    intent.putExtra("circleId", msgGroup.getId());
                    intent.putExtra(WritePermissionChooseActivity.PARAM_TYPE, WritePermissionChooseActivity.TYPE_GROUP_WRITE_PERMISSION);
                }
                else {
                    intent.putExtra("circleId", circleId);
                    intent.putExtra(WritePermissionChooseActivity.PARAM_TYPE, WritePermissionChooseActivity.TYPE_CIRCLE_WRITE_PERMISSION);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_bottom, 0);
            }
        });

        chatForbiddenArea.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(CircleSettingActivity.this, WritePermissionChooseActivity.class);
                // This row is visible only in chat mode, so msgGroup is set when it is clicked.
                intent.putExtra("circleId", msgGroup.getId());
                intent.putExtra(WritePermissionChooseActivity.PARAM_TYPE, WritePermissionChooseActivity.TYPE_GROUP_CHAT_FORBIDDEN);//禁言
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_from_bottom, 0);
            }
        });

        transferArea.setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(CircleSettingActivity.this, ChooseCircleMemberActivity.class);
                // In chat mode the logged-in user is passed as the current admin. Circle mode
                // passes adminId from the intent. Both modes send isChangeAdmin true.
                if (isChatSetting) {
                    intent.putExtra("circleId", msgGroup.getId());
                    intent.putExtra("adminId", getLoginedUser().getUserId());
                    intent.putExtra("isChatGroupChangeAdmin", true);
                }
                else {
                    intent.putExtra("circleId", circleId);
                    intent.putExtra("adminId", adminId);
                }

                intent.putExtra("isChangeAdmin", true);
                startActivity(intent);
            }
        });

        dissolutionCircle.setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                // Disbanding happens only after the confirm button; cancel just closes the dialog.
                CommonDialogUtils.show(CircleSettingActivity.this, "确定要解散圈子吗？", null, "确定", new CommonDialogUtils.OkOnclickListner() {
                    public void onClick(View view, DialogInterface dialog, int whichButton) {
                        disbandCircle();
                        dialog.dismiss();
                    }
                }, "取消", new CommonDialogUtils.CancelOnclickListner() {
                    public void onClick(View view, DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }, "", null);
            }
        });

        outCircle.setOnClickListener(new NoDoubleClickListener() {
            public void onNoDoubleClick(View v) {
                // Leaving happens only after the confirm button; memberOut then does the request
                // and the local cleanup.
                CommonDialogUtils.show(CircleSettingActivity.this, "确定要退出圈子吗？", null, "确定", new CommonDialogUtils.OkOnclickListner() {
                    public void onClick(View view, DialogInterface dialog, int whichButton) {
                        memberOut(new CircleInfo());
                        dialog.dismiss();
                    }
                }, "取消", new CommonDialogUtils.CancelOnclickListner() {
                    public void onClick(View view, DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }, "", null);
            }
        });
    }

    //获取圈子成员列表
    private void getServerPermission() {
        BaseHttpTask task = new BaseHttpTask(this, true);

        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void successCallback(Results result) {
                List<CircleMember> memberList = (List<CircleMember>) result.getObject();
                // A null list leaves the label as it is.
                if (memberList != null) {
                    writeTopicNumber = circleMemberDao.findCanWriteTopicNum(circleId) - 1;
                    setTopicPermissionTip(writeTopicNumber);
                }
            }
        });

        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                // A failure shows the server message only when there is one.
                if (!Validators.isEmpty(result.getMessage())) {
                    ToastUtils.displayTextShort(CircleSettingActivity.this, result.getMessage());
                }
            }
        });

        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                return JsonEntityUtils.getCircleMemberList(jsonObject, circleId, circleMemberDao,getLoginedUser().getUserId());
            }
        });

        // Every request here passes three Params in the same order: login ticket, full URL, form
        // map.
        Params param1 = new Params(getLoginedUser().getTicket());

        String urlStr = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/member.json";
        Params param2 = new Params(urlStr);

        Map<String, String> params = new HashMap<String, String>();

        long updatestamp = 0;

        // The timestamp is taken from the first stored member; with no local members it stays 0.
        List<CircleMember> memberList = circleMemberDao.findMemberListById(circleId);

        if (!Validators.isEmpty(memberList)) {
            updatestamp = memberList.get(0).getUpdatestamp();
        }

        //群设置时时间戳固定传0
        params.put("updatestamp", isChatSetting ? "0" : String.valueOf(updatestamp));

        params.put("circleId", circleId);
        Params param3 = new Params(params);
        task.execute(param1, param2, param3);

    }

    //获取是否提醒话题列表
    private void getSettingTopic() {
        boolean state = getNoticeDB().getNoticeState("circle_new_msg" + circleId);
        newTopic_checkbox.setChecked(state);

        BaseHttpTask task = new BaseHttpTask(this, true);

        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            public void successCallback(Results result) {
                String resultStr = (String) result.getObject();
                // Only "0" turns notices off; "1" or any other string keeps them on.
                boolean state = true;
                if (resultStr.equals("1")) {
                    state = true;
                }
                else {
                    if (resultStr.equals("0")) {
                        state = false;
                    }
                }

                // The server value is cached before it is shown, so the next open starts from it.
                getNoticeDB().setBooleanValue("circle_new_msg" + circleId, state);
                newTopic_checkbox.setChecked(state);
            }
        });

        // On failure the checkbox keeps the cached state.
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            public void failCallback(Results result) {
            }
        });

        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                return JsonEntityUtils.getNoticeEnable(jsonObject);
            }
        });

        Params param1 = new Params(getLoginedUser().getTicket());

        String urlStr = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/check_notice_enable.json";
        Params param2 = new Params(urlStr);

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", getLoginedUser().getUserId());
        params.put("circleId", circleId);
        Params param3 = new Params(params);

        task.execute(param1, param2, param3);
    }

    //设置是否提醒话题
    private void setTopicNotice(String isChecked, final boolean isSelect) {
        BaseHttpTask task = new BaseHttpTask(this, false);

        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            public void successCallback(Results result) {
                getNoticeDB().setBooleanValue("circle_new_msg" + circleId, isSelect);
            }
        });

        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            public void failCallback(Results result) {
                // Reverts the checkbox using the state saved in its tag by the click handler; the
                // click handler must therefore set the tag before this request is sent.
                newTopic_checkbox.setChecked(!((Boolean) newTopic_checkbox.getTag()));
            }
        });

        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                return jsonObject;
            }
        });

        Params param1 = new Params(getLoginedUser().getTicket());

        String urlStr = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/notice_setting.json";
        Params param2 = new Params(urlStr);

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", getLoginedUser().getUserId());
        params.put("circleId", circleId);
        params.put("noticeSwitch", isChecked);
        Params param3 = new Params(params);

        task.execute(param1, param2, param3);
    }

    /**
     * Maps auditEnable to the label; a value outside 0 to 2 leaves the current text unchanged.
     */
    public void setAuditTip() {
        switch (auditEnable) {
            case 0:
                checkValueTip.setText("无需圈主审核");
                break;
            case 1:
                checkValueTip.setText("需要圈主审核");
                break;
            case 2:
                checkValueTip.setText("拒绝任何人加入");
                break;
        }
    }
    /**
     * The parameter shadows the field. Example: 3 in circle mode reads "allow 3 people to post
     * topics", and 0 or less reads owner only; chat mode uses the same rule with the group
     * wording.
     */
    private void setTopicPermissionTip(int writeTopicNumber) {
        if (isChatSetting) {
            if (writeTopicNumber <= 0) {
                permissionTip.setText("仅允许群主发动态");
            }
            else {
                permissionTip.setText("允许" + writeTopicNumber + "人发动态");
            }
        }
        else {
            if (writeTopicNumber <= 0) {
                permissionTip.setText("仅允许圈主发话题");
            }
            else {
                permissionTip.setText("允许" + writeTopicNumber + "人发话题");
            }
        }

    }
    /**
     * 0 or less shows "no one muted"; for example, 2 shows "2 people muted".
     */
    private void setGroupTalkPermissionTip(int chatForbiddenNum) {
        if (chatForbiddenNum <= 0) {
            chatForbiddenTip.setText("无人员禁言");
        }
        else {
            chatForbiddenTip.setText(chatForbiddenNum + "人被禁言");
        }

    }

    /**
     * The listener order matches the item order: the first item sends code 1, the second 0 and the
     * third 2, so each label agrees with the text setAuditTip shows for that code.
     */
    public void initPopWindow() {
        List<PopupWindowUtils.OnPopupItemClick> listeners = new ArrayList<PopupWindowUtils.OnPopupItemClick>();
        listeners.add(new PopupWindowUtils.OnPopupItemClick() {
            public void onClick() {
                changeFlag(1);
            }
        });
        listeners.add(new PopupWindowUtils.OnPopupItemClick() {
            public void onClick() {
                changeFlag(0);
            }
        });
        listeners.add(new PopupWindowUtils.OnPopupItemClick() {
            public void onClick() {
                changeFlag(2);
            }
        });
        String[] items = new String[] { "需要圈主审核", "无需圈主审核", "拒绝任何人加入" };
        dialog = PopupWindowUtils.show(this, items, listeners, "", null, true);
    }

    /**
     * Leaves the circle. On success it removes only the current user's member row, then counts the
     * remaining members, so the new total already excludes them.
     */
    private void memberOut(final CircleInfo circle) {
        BaseHttpTask task = new BaseHttpTask(this, false);

        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            public void successCallback(Results result) {
                ToastUtils.displayTextShort(CircleSettingActivity.this, result.getMessage());
                circleMemberDao.removeMemberByIds(circleId, getLoginedUser().getUserId());
                circleInfoDao.updateMemberNum(circleMemberDao.findMemberCounts(circleId), circleId);
                circleInfoDao.modifyIn(0, circleId, getLoginedUser().getUserId());
                // The "hasQuit" + circleId flag is stored in the same notice store as the
                // topic-notice setting.
                getNoticeDB().setBooleanValue("hasQuit" + circleId, true);
                //发送退出圈子广播

                Intent intent = new Intent(Constants.DISBAND_CIRCLE_BROADCAST);
                intent.putExtra("circleId", circleId);
                // Leaving sends the same broadcast, with circleId, as disbanding does.
                sendBroadcast(intent);

                Intent intent2 = new Intent(CircleSettingActivity.this, MyCircleListActivity.class);
                startActivity(intent2);

                // After opening the circle list, this screen finishes so the back button does not
                // return to it.
                CircleSettingActivity.this.finish();
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            public void failCallback(Results result) {
                // Failure only shows the message; the local tables are left as they were.
                ToastUtils.displayTextShort(CircleSettingActivity.this, result.getMessage());

            }
        });
        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                return jsonObject;
            }
        });

        Params param1 = new Params(getLoginedUser().getTicket());

        String urlStr = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/member_out.json";
        Params param2 = new Params(urlStr);

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", getLoginedUser().getUserId());
        params.put("circleId", circleId);

        Params param3 = new Params(params);

        task.execute(param1, param2, param3);
    }

    /**
     * Sends a new audit policy. The field is assigned only on success and before setAuditTip,
     * because setAuditTip reads the field; "this." is needed because the parameter shadows it.
     */
    private void changeFlag(final int auditEnable) {
        BaseHttpTask task = new BaseHttpTask(this, false);

        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            public void successCallback(Results result) {
                ToastUtils.displayTextShort(CircleSettingActivity.this, result.getMessage());
                CircleSettingActivity.this.auditEnable = auditEnable;
                // The local circle row is kept in step with the server before other screens are
                // notified.
                circleInfoDao.modifyAuditEnable(auditEnable, circleId);
                setAuditTip();
                //发送圈子设置改变广播

                Intent intent = new Intent(Constants.MODIFY_SETTING_BROADCAST);

                // The broadcast carries no extras, so receivers must reload the settings
                // themselves.
                sendBroadcast(intent);
            }
        });

        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            public void failCallback(Results result) {
                // Failure only shows the message, so the field and the label keep the old policy.
                ToastUtils.displayTextShort(CircleSettingActivity.this, result.getMessage());

            }
        });

        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                return jsonObject;
            }
        });

        Params param1 = new Params(getLoginedUser().getTicket());

        String urlStr = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/audit_setting.json";
        Params param2 = new Params(urlStr);

        Map<String, String> params = new HashMap<String, String>();
        params.put("auditEnable", String.valueOf(auditEnable));
        params.put("circleId", circleId);

        Params param3 = new Params(params);

        task.execute(param1, param2, param3);
    }

    /**
     * Disbands the circle. On success it drops every local member row and the circle's detail,
     * sends DISBAND_CIRCLE_BROADCAST with circleId, opens the circle list and finishes.
     */
    private void disbandCircle() {
        BaseHttpTask task = new BaseHttpTask(this, false);

        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            public void successCallback(Results result) {
                ToastUtils.displayTextShort(CircleSettingActivity.this, result.getMessage());
                circleMemberDao.removeAllMemberById(circleId);
                circleInfoDao.removeDetailById(circleId);
                //发送解散圈子广播
                Intent intent = new Intent(Constants.DISBAND_CIRCLE_BROADCAST);
                intent.putExtra("circleId", circleId);
                sendBroadcast(intent);

                Intent intent2 = new Intent(CircleSettingActivity.this, MyCircleListActivity.class);
                startActivity(intent2);

                CircleSettingActivity.this.finish();
            }
        });

        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            public void failCallback(Results result) {
                // Failure only shows the message, so local data is left as it was.
                ToastUtils.displayTextShort(CircleSettingActivity.this, result.getMessage());

            }
        });
        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            public Object dataCallback(JSONObject jsonObject) throws JSONException {
                return jsonObject;
            }
        });

        Params param1 = new Params(getLoginedUser().getTicket());

        String urlStr = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/disband.json";
        Params param2 = new Params(urlStr);

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", getLoginedUser().getUserId());
        params.put("circleId", circleId);

        Params param3 = new Params(params);

        task.execute(param1, param2, param3);
    }

    /**
     * Unregisters both receivers that iniBroadCast registered. The null checks skip any receiver
     * that was never created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (writeTopicNumberCast != null) {
            unregisterReceiver(writeTopicNumberCast);
        }

        if (groupNameChangeCast != null) {
            unregisterReceiver(groupNameChangeCast);
        }
    }
}
