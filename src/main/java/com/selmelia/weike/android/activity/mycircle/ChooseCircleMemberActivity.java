/*
 * Shows the members of a circle or chat group and lets the user act on them in one of three modes,
 * picked from intent extras in initData: a plain member list with add and remove actions for the
 * admin, a circle admin transfer, and a chat-group owner transfer that may then leave the group.
 * Each load, whether local, over HTTP or built from chat-group tables, passes through
 * initLocalList. That step sets show names and pinyin, sorts, and moves the admin to index 0
 * before the list is bound to MemberAdapter. memberList, removeMemberList, changeAdminList,
 * selectMap and isDeleting are shared by the adapter, the popup actions and onItemClick, and row
 * positions index into whichever list the current mode shows. Socket replies are awaited on
 * background threads and handed back to the main thread through the inherited handler.
 */
package com.selmelia.weike.android.activity.mycircle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.AddressBookActivity;
import com.selmelia.weike.android.activity.UserInfoActivity;
import com.selmelia.weike.android.activity.chat.ChatActivity;
import com.selmelia.weike.android.activity.socketservice.SocketServiceActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.broadcastreceiver.RemarkNameModifyReceiver.ChangeNameInPage;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.common.PreferenceConstants;
import com.selmelia.weike.android.db.CircleInfoDao;
import com.selmelia.weike.android.db.CircleListDao;
import com.selmelia.weike.android.db.CircleMemberDao;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.EtohUserDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupDaoAdapter;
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
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.NewTypeSocketUtil;
import com.selmelia.weike.android.util.PingYinUtil;
import com.selmelia.weike.android.util.SzxyHttpUtils;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils.CancelOnclickListner;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils.OkOnclickListner;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils.OnPopupItemClick;
import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;
import com.selmelia.weike.android.view.textview.CanDoubleClickTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.GroupExitMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.GroupMasterChange;
import net.quatenex.weixinserver.message.httptype.resp.GroupMasterChangeResp;
import net.quatenex.weixinserver.message.resp.GroupExitRespMessage;

import solid.ren.skinlibrary.utils.SkinResourcesUtils;

/**
 * Silences the lint warning about maps with integer keys for the whole class.
 */
@SuppressLint("UseSparseArrays")
public class ChooseCircleMemberActivity extends SocketServiceActivity implements OnItemClickListener {

    /**
     * Log tag for the debug, warn and error lines of the group-owner transfer.
     */
    private final String TAG = getClass().getSimpleName();
    
    /**
     * The injected fields are used right after setContentView in onCreate (noticeImage first), so
     * their binding must be complete by then.
     */
    @InjectView(R.id.title)
    private CanDoubleClickTextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    /**
     * Image inside rightBtnArea that carries the "more" icon, which opens popWindow.
     */
    @InjectView(R.id.rightBtn)
    private ImageView rightBtnIv;
    /**
     * Text button that takes the place of rightBtnArea while delete mode is on. setRightButton
     * shows only one of the two at a time.
     */
    @InjectView(R.id.rightBtn2)
    private Button rightBtn;
    
    @InjectView(R.id.rightBtnArea)
    private LinearLayout rightBtnArea;
    
    /**
     * First-visit overlay shown only to the admin. Its click listener swallows taps so the list
     * beneath cannot be used until the OK image is pressed.
     */
    @InjectView(R.id.shadeLayer)
    private RelativeLayout shadeLayer;
    @InjectView(R.id.shadeLayerOkIv)
    private ImageView shadeLayerOkIv;
    @InjectView(R.id.noticeImage)
    private ImageView noticeImage;
    @InjectView(R.id.noticeContent)
    private TextView noticeContent;

    @InjectView(R.id.memberListView)
    private ListView memberListView;

    @InjectView(R.id.empty_view)
    private RelativeLayout emptyView;
    /**
     * Bottom bar holding removeBtn. It is visible only while isDeleting is true.
     */
    @InjectView(R.id.removeArea)
    private RelativeLayout removeArea;
    @InjectView(R.id.removeLine)
    private View removeLine;
    @InjectView(R.id.removeBtn)
    private Button removeBtn;
    
    /**
     * Built once in initMorePopWindow, with "add" at position 0 and "remove" at position 1. The
     * rightBtnArea click shows it, so it must exist before popButtonSet can run.
     */
    private Dialog popWindow;
    private MemberAdapter memberAdapter;
    
    //广播接受用户改变真实姓名
    private BroadcastReceiver realNameChangeReceiver;
    /**
     * Refreshes the list from the server one second after a membership-change broadcast. Like
     * realNameChangeReceiver, it is unregistered in onDestroy.
     */
    private BroadcastReceiver addMemberReceiver;
    
    /**
     * Full member list, with the admin at index 0 once initLocalList has run. It is reassigned,
     * not only mutated, by initList, initLocalList and getMemberList, so anything that needs the
     * current list must read this field again rather than keep an old reference.
     */
    private List<CircleMember> memberList = new ArrayList<CircleMember>();
    /**
     * Copy of memberList without the admin, made when delete mode starts. In that mode adapter
     * positions index into it, and selectMap keys are its elements.
     */
    private List<CircleMember> removeMemberList;
    /**
     * List shown in both transfer modes, without the admin. onItemClick uses the clicked position
     * to index into it.
     */
    private List<CircleMember> changeAdminList = new ArrayList<CircleMember>();
    /**
     * Element at index 0 after changeList. removeMemberSuccess puts it back at the head after the
     * removed members are dropped.
     */
    private CircleMember adminMember;

    /**
     * Circle id, which the group-owner transfer paths also use as the chat group id. It may be
     * null if the caller left out the extra.
     */
    private String circleId;
    /**
     * Must be non-null whenever a list is prepared, because changeList and removeAdminList call
     * adminId.equals.
     */
    private String adminId;
    
    /**
     * The DAO handles are fetched once, when the activity is constructed.
     */
    private CircleMemberDao circleMemberDao = DBManager.getCircleMemberDao();//获取dao
    private CircleInfoDao circleInfoDao = DBManager.getCircleInfoDao();
    private CircleListDao circleListDao = DBManager.getCircleListDao();
    private MsgGroupMemberDaoAdapter groupMemberDaoAdapter = DBManager.getMsgGroupMemberDaoAdapter();
    private MsgGroupDaoAdapter groupDaoAdapter = DBManager.getMsgGroupDaoAdapter();
    private EtohUserDaoAdapter userDaoAdapter = DBManager.getEtohUserDaoAdapter();
    
    /**是否转让*/
    private boolean isChangeAdmin = false;
    /**群转让*/
    private boolean isChatGroupChangeAdmin = false;
    /**群转让后退群*/
    private boolean isChatExitChangeAdmin = false;
    /**是否删除*/
    private boolean isDeleting = false;
    /**
     * Selected members in delete mode, each mapped to its user id. The values become the
     * comma-joined memberId request parameter, and the keys are removed from removeMemberList
     * after success. getView checks membership with elements of removeMemberList, which are the
     * same objects onItemClick puts here.
     */
    private Map<CircleMember, String> selectMap = new HashMap<CircleMember, String>();
    /**
     * Per-user preference key for the overlay. It is computed in a field initializer, so
     * getLoginedUser must already return a user when the activity is constructed.
     */
    private final String IS_FIRST = PreferenceConstants.getIsFirstToCircleMemberList(getLoginedUser().getUserId());

    /**
     * Extra keys read by initData. IS_CHANGE_ADMIN alone gives the circle admin transfer. Adding
     * CHAT_GROUP_CHANGE_ADMIN gives the group-owner transfer. IS_CHAT_EXIT_TO_CHANGE_ADMIN
     * additionally leaves the group after a successful transfer.
     */
    public static final String IS_CHANGE_ADMIN = "isChangeAdmin";
    public static final String CHAT_GROUP_CHANGE_ADMIN = "isChatGroupChangeAdmin";
    public static final String IS_CHAT_EXIT_TO_CHANGE_ADMIN = "isChatExitToChangeAdmin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The layout is set before any view is touched, initData fills the
        // flags and ids that the later steps read, and initMorePopWindow builds popWindow before
        // initList can lead to popButtonSet wiring its click.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_member_list);
        noticeImage.setBackgroundResource(R.drawable.not_available_member);
        // Updates the show name of the first member whose user id matches. The transfer and delete
        // lists copy the same member objects, so a rename in memberList also shows up in those
        // views.
        setNameChangeModifyCallBack(new ChangeNameInPage() {

            @Override
            public void callBack(String targetId, String newRemarkName) {
                for (CircleMember circleMember : memberList) {
                    if (targetId.equals(circleMember.getUserId())) {
                        circleMember.setShowName(newRemarkName);
                        memberAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });

        // Must run before initView and initList, because both branch on the mode flags it sets.
        initData();
        initView();
        initMorePopWindow();
        initReceiver();
        initList();
    }
    
    /**
     * 描述：初始化参数
     */
    private void initData() {
        Intent intent = getIntent();

        if (intent != null) {
            // Missing extras leave circleId and adminId null and all three flags false, which
            // selects the plain member-list mode.
            circleId = intent.getStringExtra("circleId");
            adminId = intent.getStringExtra("adminId");
            isChangeAdmin = intent.getBooleanExtra(IS_CHANGE_ADMIN, false);
            isChatGroupChangeAdmin = intent.getBooleanExtra(CHAT_GROUP_CHANGE_ADMIN, false);
            isChatExitChangeAdmin = intent.getBooleanExtra(IS_CHAT_EXIT_TO_CHANGE_ADMIN, false);
        }
    }
    
    /**
     * 描述：初始化view
     */
    private void initView() {
        initTitle();
        initEvent();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        // 右按钮
        rightBtnIv.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.more_selector));
        // Always visible here. changeGroupAdmin disables it while the owner-transfer reply is
        // pending.
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 描述：初始化事件
     */
    private void initEvent() {
        // The empty handler consumes clicks on the overlay so they never reach the views under it.
        shadeLayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //阻断操作
            }
        });
        removeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeMember();
            }
        });
        shadeLayerOkIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores false under the per-user key, so setShadeLayer hides the overlay on every
                // later visit.
                getPreferenceModel().saveSystemProperties(IS_FIRST, false, Types.BOOLEAN);
                shadeLayer.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * 描述：设置是否第一次展示遮罩层
     */
    private void setShadeLayer() {
        // The default of true makes a user with no stored value see the overlay. The store returns
        // an Object, hence the cast to Boolean.
        boolean isFirst = (Boolean) getPreferenceModel().getSystemProperties(IS_FIRST, true, Types.BOOLEAN);
        if (isFirst) {
            shadeLayer.setVisibility(View.VISIBLE);
        } else {
            shadeLayer.setVisibility(View.GONE);
        }
    }
    
    /**
     * 描述：初始化接受广播
     */
    private void initReceiver() {
        // Acts only when both extras are present and non-empty. Only the first member whose real
        // name actually differs is written to the database, gets a recomputed show name and
        // triggers a refresh.
        realNameChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String targetId = "";
                String realName = "";
                
                if (intent.hasExtra("targetId")) {
                    targetId = intent.getStringExtra("targetId");
                }
                if (intent.hasExtra("realName")) {
                    realName = intent.getStringExtra("realName");
                }

                if (Validators.isEmpty(targetId) || Validators.isEmpty(realName)) {
                    return;
                }

                for (CircleMember circleMember : memberList) {
                    if (targetId.equals(circleMember.getUserId()) && !realName.equals(circleMember.getRealName())) {//遍历获取改变的用户
                        //修改数据库
                        circleMember.setRealName(realName);
                        // The local circle member table is kept in step with the in-memory member
                        // before the show name is recalculated from the new real name.
                        circleMemberDao.modifyRealName(circleId, targetId, realName);
                        circleMember.setShowName(RemarkNameUtil.getShowName(getLoginedUser().getUserId(), circleMember.getUserId(),
                                circleMember.getRealName()));
                        memberAdapter.notifyDataSetChanged();//刷新
                        break;
                    }
                }
            }
        };
        // Listens only for the circle real-name change action.
        registerReceiver(realNameChangeReceiver, new IntentFilter(Constants.CIRCLE_REALNAME_CHANGE));
        //注册接收圈子成员变化Receiver
        addMemberReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // 延迟一秒后再刷新成员列表
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads incrementally, with the stamp taken from the current memberList,
                        // and the result goes through initLocalList again.
                        getMemberList();
                    }
                },1000);
            }
        };
        // Listens only for the circle membership-change action.
        registerReceiver(addMemberReceiver, new IntentFilter(Constants.CIRCLE_ADDMEMBER_CHANGE));
    }
    
    /**数据填充
     * 描述：
     */
    private void initList() {
        // Group-owner transfer mode. Candidates come from the chat group's member table, users
        // missing locally are fetched over HTTP and cached, and only teachers are kept. This runs
        // off the main thread, and the list and the UI work are posted back through handler.
        if (isChangeAdmin && isChatGroupChangeAdmin) {
            ThreadUtils.schedule(new Runnable(){

                @Override
                public void run() {
                    final List<CircleMember> teachers = new ArrayList<CircleMember>();
                    // memberIds is copied so that removing the locally known ids leaves only the
                    // users missing from the user table, while memberIds stays complete for the
                    // lookup that follows. For example, with members [a, b, c] and local users {a,
                    // c}, copyIds becomes [b] and only b is queried.
                    List<MsgGroupMember> groupMembers = groupMemberDaoAdapter.getGroupMembers(circleId);
                    List<String> memberIds = groupMemberDaoAdapter.getMemberUserIds(circleId);
                    List<String> copyIds = new ArrayList<String>(memberIds);
                    Set<String> existsSet = DBManager.getEtohUserDaoAdapter()
                            .getExistUserIds(copyIds);
                    copyIds.removeAll(existsSet);
                    // The HTTP query runs only when some users are missing. Its results are cached
                    // so the next lookup finds them.
                    if (!Validators.isEmpty(copyIds)) {
                        List<EtohUser> users = SzxyHttpUtils.queryUsers(getLoginedUser(),
                                copyIds.toArray(new String[copyIds.size()]));
                        userDaoAdapter.addOrModifyEtohUsers(users);
                    }
                    // Looks up every member after caching. A member still unknown, such as one the
                    // server did not return, has no map entry and is skipped by the null check
                    // below.
                    Map<String, EtohUser> allUserMap = userDaoAdapter.getEtohUsers(memberIds.toArray(new String[memberIds.size()]));
                    for (MsgGroupMember member : groupMembers) {
                        EtohUser etohUser = allUserMap.get(member.getUserId());
                        // Only users whose owner type is TEACHER become candidates for the new
                        // group owner.
                        if (etohUser != null && etohUser.getOwnerType() == UserOwnerTypeEnum.TEACHER.getValue()) {
                            // Built from the user record rather than the circle member table, so
                            // no update stamp is set on it.
                            CircleMember circleMember = new CircleMember();
                            circleMember.setCircleId(circleId);
                            circleMember.setUserId(member.getUserId());
                            circleMember.setAvatarUrl(etohUser.getHeadIconUrl());
                            circleMember.setRealName(etohUser.getName());
                            teachers.add(circleMember);
                        }
                    }
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            // The list is swapped on the main thread. In this mode getMemberList
                            // is never called, so no server refresh follows.
                            memberList = teachers;
                            if (!Validators.isEmpty(memberList)) {
                                initLocalList();
                            }
                        }
                    });
                }
            });
        } else {
            // Local members are shown first, then getMemberList asks the server for changes,
            // whether or not the local list was empty.
            memberList = circleMemberDao.findMemberListById(circleId);
            if (!Validators.isEmpty(memberList)) {
                initLocalList();
            }
            getMemberList();
        }
    }
    
    /**
     * 初始化列表
     */
    private void initLocalList() {
        
        // setShowName must run before sorting, because the comparator reads the pinyin and first
        // letter it sets. changeList runs after sorting, so the admin stays at index 0.
        memberList = setShowName(memberList);
        memberList = orderByShowName(memberList);
        memberList = changeList(memberList, adminId);
        
        // Both transfer modes hide the "more" button and show only non-admin members. Their rows
        // are picked through changeAdminList in onItemClick.
        if(isChangeAdmin) {
            if (!isChatGroupChangeAdmin) {
                title.setText("选择成员");
                noticeContent.setText("暂无成员");
            } else {
                title.setText("选择新群主");
                noticeContent.setText("暂无教师成员");
            }
            // removeAdminList drops index 0 when changeList put the admin there.
            changeAdminList = removeAdminList(memberList);//不包含管理员
            rightBtnArea.setVisibility(View.GONE);
            memberAdapter = new MemberAdapter(this, changeAdminList);
            memberListView.setAdapter(memberAdapter);
            memberListView.setEmptyView(emptyView);
            memberListView.setOnItemClickListener(this);
            

        } else {
            
            // Reports the member count, admin included, to the caller as the result.
            Intent intent = new Intent();
            intent.putExtra("memberNum", memberList.size());
            setResult(Activity.RESULT_OK, intent);
            
            initCircleMember();
        }
    }

    /**
     * 描述：初始化圈子成员页面
     */
    private void initCircleMember() {
        
        title.setText("圈子成员");
        // The admin is expected at index 0 after changeList (an empty list has none). This
        // reference is kept so removeMemberSuccess can put the admin back at the head.
        adminMember = Validators.isEmpty(memberList) ? null : memberList.get(0);
        memberAdapter = new MemberAdapter(this, memberList);
        memberListView.setAdapter(memberAdapter);
        memberListView.setEmptyView(emptyView);
        memberListView.setOnItemClickListener(this);
        
        // Runs again after every successful removal to bring back the "more" button in place of
        // the cancel button.
        popButtonSet();
    }
    
    /**
     * 描述：管理员设置按钮
     */
    private void popButtonSet() {

        // Only the admin gets the overlay and the "more" button. A null adminId never matches.
        if(getLoginedUser().getUserId().equals(adminId)) {
            setShadeLayer();//设置遮罩层
            // Passing rightBtnArea makes setRightButton show the "more" icon and hide the text
            // button.
            setRightButton(rightBtnArea, "", new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    popWindow.show();
                }
            });
            
        }

    }
    
    /**
     * 描述：初始化弹出窗口
     */
    private void initMorePopWindow() {

        // The order of this list must match the labels passed to PopupWindowUtils.show: add first,
        // then remove.
        List<OnPopupItemClick> list = new ArrayList<OnPopupItemClick>();
        OnPopupItemClick addClick = new OnPopupItemClick() {

            @Override
            public void onClick() {
            	// 新增圈子成员组装圈子成员ID(已加入圈子成员ID)
                List<String> inCircleIdList = new ArrayList<String>();
                List<EtohUser> userList = new ArrayList<EtohUser>();
                // Every current member, admin included, is sent both as an id and as a preselected
                // user, so the address book can mark who is already in the circle.
                if(!Validators.isEmpty(memberList)) {
                	for (CircleMember member : memberList) {
                		inCircleIdList.add(member.getUserId());
                        // 选中已存在的圈子成员ID
                        EtohUser user = new EtohUser();
                        user.setUserId(member.getUserId());
                        user.setName(member.getRealName());
                        user.setHeadIconUrl(member.getAvatarUrl());
                        userList.add(user);
					}
                }
                
                Intent intent = new Intent(ChooseCircleMemberActivity.this, AddressBookActivity.class);
                intent.putExtra("is_circle_add", true);
                intent.putExtra("circleId", circleId);
                intent.putExtra("selected", (ArrayList<EtohUser>) userList);
                // 圈子成员ID列表
                intent.putStringArrayListExtra("in_circle_member_ids", (ArrayList<String>) inCircleIdList);
                // Started without asking for a result. The list is refreshed only through
                // addMemberReceiver, when its broadcast arrives.
                startActivity(intent);

            }
        };

        OnPopupItemClick removeClick = new OnPopupItemClick() {

            @Override
            public void onClick() {

                // One member or fewer means there is nobody besides the admin to remove, so only a
                // toast is shown.
                if(memberList.size() <= 1) {
                    ToastUtils.displayTextShort(ChooseCircleMemberActivity.this, "还没有其他成员，暂无法管理");
                } else {
                    setRemoveButtonUnselected();//设置去除按钮颜色
                    
                    // isDeleting must be true before the adapter is switched, because getView
                    // reads it to draw checkboxes and to index removeMemberList.
                    isDeleting = true;
                    removeMemberList = removeAdminList(memberList);
                    memberAdapter.notifyDataSetChanged(removeMemberList);
                    
                    removeArea.setVisibility(View.VISIBLE);
                    
                    // Cancel clears the selection, leaves delete mode, restores the full list and
                    // brings back the "more" icon.
                    setRightButton(rightBtn, "取消", new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            
                            selectMap.clear();
                            removeArea.setVisibility(View.GONE);
                            isDeleting = false;
                            memberAdapter.notifyDataSetChanged(memberList);
                            setRightButton(rightBtnArea, "", new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    popWindow.show();
                                }
                            });
                            
                        }
                    });
                }
            }
        };
        list.add(addClick);
        list.add(removeClick);
        // The returned Dialog is kept in popWindow and shown from the "more" button.
        popWindow = PopupWindowUtils.show(this, new String[] {"添加成员","移除成员"}, new String[] {"#000000","#000000"}, list, "", null, true);
    }
    
    /**
     * Chooses by view id between the text button and the "more" area, shows the chosen one, hides
     * the other and attaches the listener. Any other view is ignored.
     */
    private void setRightButton(View v, String btnText, OnClickListener clickListener) {
        
        switch(v.getId()) {
            case R.id.rightBtn2:
                rightBtnArea.setVisibility(View.GONE);
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setText(btnText);
                rightBtn.setOnClickListener(clickListener);
                break;
            case R.id.rightBtnArea:
                rightBtn.setVisibility(View.GONE);
                rightBtnArea.setVisibility(View.VISIBLE);
                rightBtnArea.setOnClickListener(clickListener);
                break;
        }
    }
    
    /**
     * 描述：获取圈子成员列表
     */
    private void getMemberList() {
        
        BaseHttpTask memberListTask = new BaseHttpTask(ChooseCircleMemberActivity.this, false);
        
        memberListTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void successCallback(Results result) {
                // The object here is the list returned by dataCallback below. A null result leaves
                // the current list and screen as they are.
                List<CircleMember> list = (List<CircleMember>) result.getObject();
                if (list != null) {
                    // An empty list may be the sort's immutable emptyList, so it is swapped for a
                    // writable one.
                    if(Validators.isEmpty(memberList)) {
                        memberList = new ArrayList<CircleMember>();
                    }
                    memberList.clear();
                    memberList.addAll(list);
                    // Runs the full preparation again (names, sort, admin first) and rebuilds the
                    // adapter for the current mode.
                    initLocalList();
                }
            }

        });

        memberListTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

            @Override
            public void failCallback(Results result) {
                // The title is still set on failure, because initLocalList, which normally sets
                // it, may never have run when there was no local data.
                if (isChangeAdmin) {
                    if (!isChatGroupChangeAdmin) {
                        title.setText("选择成员");
                    } else {
                        title.setText("选择新群主");
                    }
                } else {
                  title.setText("圈子成员");
                }
                rightBtnArea.setVisibility(View.GONE);
                ToastUtils.displayTextShort(ChooseCircleMemberActivity.this, result.getMessage());
            }
        });

        memberListTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {

            @Override
            public Object dataCallback(JSONObject jSONObject) throws JSONException {
                // Parses the response into circle members for this circle. The parser is also
                // given the member DAO and the logged-in user id.
                return JsonEntityUtils.getCircleMemberList(jSONObject, circleId, circleMemberDao, getLoginedUser()
                        .getUserId());
            }
        });
        
        // The stamp comes from whatever member is last in memberList at call time. With no members
        // it stays 0.
        long updatestamp = 0;
        if (!Validators.isEmpty(memberList)) {
            updatestamp = memberList.get(memberList.size() - 1).getUpdatestamp();
        }
        
        // Requests built on BaseHttpTask pass their parameters in one order: login ticket, then
        // URL, then form fields.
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
     * 描述：对话框确定取消
     * @param newAdminId
     * @param newAdminName
     * @param showName
     */
    private void showDialog(final String newAdminId, final String newAdminName, String showName) {
        String tip ;
        // The confirmation wording depends on whether a circle's admin rights or a chat group's
        // ownership are being transferred.
        if (!isChatGroupChangeAdmin) {
            tip = "确定要将圈子管理权限转让给" + showName + "吗？";
        } else {
            tip = "确定要将群主转让给" + showName + "吗？";
        }
        CommonDialogUtils.show(this, tip, null, "确定", new OkOnclickListner() {

            @Override
            public void onClick(View v, DialogInterface dialog, int which) {
                // The circle transfer goes over HTTP. The group transfer goes over the socket
                // through changeGroupAdmin.
                if (!isChatGroupChangeAdmin) {
                    changeCircleAdmin(newAdminId, newAdminName);
                } else {
                    changeGroupAdmin(newAdminId, newAdminName);
                }
                dialog.dismiss();
            }
        }, "取消", new CancelOnclickListner() {

            @Override
            public void onClick(View v, DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, "", null);
    }
    
    /**变更圈子管理员
     * 描述：
     * @param newAdminId
     * @param newAdminName
     */
    private void changeCircleAdmin(final String newAdminId, final String newAdminName) {

        BaseHttpTask adminTransferTask = new BaseHttpTask(ChooseCircleMemberActivity.this, false);
        
        adminTransferTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

            @Override
            public void successCallback(Results result) {
                ToastUtils.displayTextShort(ChooseCircleMemberActivity.this, result.getMessage());
                // On success the local circle record takes the new admin id and name before the
                // user is sent to the circle list and this screen is closed.
                circleInfoDao.modifyAdmin(newAdminId, newAdminName, circleId);
                Intent intent = new Intent(ChooseCircleMemberActivity.this, MyCircleListActivity.class);
                startActivity(intent);
                finish();
            }
        });
        
        adminTransferTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

            @Override
            public void failCallback(Results result) {
                ToastUtils.displayTextShort(ChooseCircleMemberActivity.this, result.getMessage());
            }
        });

        adminTransferTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {

            @Override
            public Object dataCallback(JSONObject jSONObject) throws JSONException {
                return jSONObject;
            }
        });
        
        Params param1 = new Params(getLoginedUser().getTicket());
        String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/admin_transfer.json";
        Params param2 = new Params(httpUrl);
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // The current user is sent as the one giving up admin rights.
        paramsMap.put("userId", getLoginedUser().getUserId());
        paramsMap.put("newAdminId", newAdminId);
        paramsMap.put("circleId", circleId);
        Params param3 = new Params(paramsMap);

        adminTransferTask.execute(param1, param2, param3);
        
    }
    
    /**变更群管理员
     * 描述：
     * @param newAdminId
     * @param newAdminName
     */
    private void changeGroupAdmin(final String newAdminId, final String newAdminName) {

        // Leaving is blocked while the reply is pending. The timeout and failure paths enable the
        // button again, and success leaves the screen.
        returnBtn.setEnabled(false);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", circleId);
        params.put("targetId", newAdminId);
        params.put("targetName", newAdminName);
        params.put("userId", getLoginedUser().getUserId());
        params.put("userName", getLoginedUser().getNickName());
        // The parameters are turned into a JSON string that becomes the body of the socket
        // message.
        String jsonStringParams = NewTypeSocketUtil.getJsonStringParams(params);
        final GroupMasterChange groupMasterChange = new GroupMasterChange(jsonStringParams);
        // The reply is awaited on a background thread and handled on the main thread.
        ThreadUtils.schedule(new Runnable(){
            @Override
            public void run() {
                try {
                    // Blocks this background thread until a reply arrives or the 6000 limit
                    // passes. The limit throws TimeoutException.
                    final AbstractMessage message = sendForResp(null, null, groupMasterChange, 6000);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a GroupMasterChangeResp with non-empty JSON that parses reaches
                            // the success or failure handling.
                            if (message instanceof GroupMasterChangeResp) {
                                GroupMasterChangeResp gr = (GroupMasterChangeResp) message;
                                String respJson = gr.getReturnJson();
                                if (!Validators.isEmpty(respJson)) {
                                    LogUtils.debug(TAG, "GroupMasterChangeResp:" + respJson);
                                    JSONObject o = null;
                                    try {
                                        o = JSON.parseObject(respJson);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (o != null) {
                                        // A success field equal to 1 counts as a completed
                                        // transfer. Any other value goes to
                                        // changeGroupAdminFailed.
                                        if (o.getIntValue("success") == 1) {
                                            changeGroupAdminSuccess(o, newAdminId, newAdminName);
                                        } else {
                                            changeGroupAdminFailed(o);
                                        }
                                    }
                                }
                            }
                        }
                    });
                } catch (TimeoutException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            returnBtn.setEnabled(true);
                        }
                    });
                    LogUtils.error(TAG, "转让群主失败");
                }
            }});
        
    }

    private void changeGroupAdminSuccess(final JSONObject o, final String newAdminId, final String newAdminName) {
        o.getString("message");
        // The local group record gets the new owner before the notice names them.
        DBManager.getMsgGroupDaoAdapter().updateGroupAdmin(newAdminId, circleId);
        String notice = "2#你已将群主转让给"
                + RemarkNameUtil.getShowName(getLoginedUser().getUserId(), newAdminId, circleId, newAdminName);
        // Adds a local notice to the group chat. The returned message id goes into the broadcast
        // so the chat view can show the new message.
        String msgId = addGroupChatNotice(notice, circleId);
        Intent in = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE_CHAT);
        in.putExtra("id", msgId);
        in.putExtra("toId", circleId);
        in.putExtra("fromUserId", getLoginedUser().getUserId());
        in.putExtra("fromUserName", getLoginedUser().getNickName());
        in.putExtra("GroupkickOut", false);
        in.putExtra("isRollToBottom", true);
        sendBroadcast(in);
        if (!isChatExitChangeAdmin) {
            ToastUtils.displayTextShort(ChooseCircleMemberActivity.this, "转让成功");
            Intent intent = new Intent(ChooseCircleMemberActivity.this, ChatActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing ChatActivity in the task and
            // closes the activities above it, this one included.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            // In the exit-after-transfer mode the user then leaves the group, and exitGroup
            // decides where the screen goes.
            exitGroup(newAdminId);
        }
    }

    /**
     * 描述：转让群主后，退群
     * @param newAdminId
     */
    private void exitGroup(final String newAdminId) {
        // Sends the exit request over the socket on a background thread, because sendForResp
        // blocks until the reply or the timeout.
        ThreadUtils.schedule(new Runnable(){
            @Override
            public void run() {
                GroupExitMessage message = new GroupExitMessage(circleId, getLoginedUser().getUserId());
                try {
                    AbstractMessage resp = sendForResp(null, null, message, 6000);
                    // A successful GroupExitRespMessage leads to the local cleanup. An
                    // unsuccessful reply or a timeout only broadcasts the new owner and closes
                    // this screen.
                    if (resp instanceof GroupExitRespMessage) {
                        final GroupExitRespMessage m = (GroupExitRespMessage) resp;
                        if(m.isSuccess()){
                            // The cleanup ends in this screen's UI, so it runs on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    exitGroupSuccess(m);
                                }
                            });
                        } else{
                            toChatSettingAndRefresh(newAdminId);
                        }
                    }
                } catch (TimeoutException e) {
                    // The toast goes through handler because this code runs off the main thread.
                    ToastUtils.displayTextLong2Handler(ChooseCircleMemberActivity.this, "处理超时,请稍后重试", handler);
                    e.printStackTrace();
                    toChatSettingAndRefresh(newAdminId);
                }
            }});
    }

    /**
     * Removes every local trace of the left group, then opens the main screen. The membership row,
     * the group hash, the home message-list entry, the contacts flag and the saved drafts are all
     * cleared.
     */
    private void exitGroupSuccess(GroupExitRespMessage m) {
        int groupType = ToType.GROUP.getValue();
        groupMemberDaoAdapter.removeMember(circleId, getLoginedUser().getUserId());
        groupDaoAdapter.updateMemberHash(circleId, m.getGroupHash());
        DBManager.getHomePageMsgListDaoAdapter().removeMsgListIfExists(circleId, groupType, getLoginedUser().getUserId());
        
        boolean isInTel = DBManager.getMsgGroupAddedDaoAdapter().isInTel(getLoginedUser().getUserId(), circleId);
        // If the group was saved to contacts, the local flag is deleted and the server is told
        // through addGroupToTel.
        if (isInTel) {
            DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(getLoginedUser().getUserId(), circleId);
            addGroupToTel();
        }
        // The stored group-added version is reset to 0.
        getNoticeDB().setLongValue("group.added.version", 0);
        // Draft keys join a prefix, the group type value and the group id. For example,
        // "chat_draft" followed by the type value and then circleId.
        getNoticeDB().removeKey("chat_draft" + groupType + circleId);
        getNoticeDB().removeKey("chat_draft_atIds" + groupType + circleId);
        getNoticeDB().removeKey("chat_draft_atSpans" + groupType + circleId);
        ToastUtils.displayTextShort(this, "退出成功");
        Intent intent = new Intent(this, MainActivity.class);
        // The tab index is 1 when the new home page is on and 0 otherwise.
        intent.putExtra("currentTab", AreaPackageConfig.isShowNewHome() ? 1 : 0);
        startActivity(intent);
        finish();
    }

    private void changeGroupAdminFailed(JSONObject o) {
        // Lets the user leave again after a rejected transfer, and logs the server message.
        returnBtn.setEnabled(true);
        ToastUtils.displayTextShort(this, "转让失败");
        LogUtils.warn(TAG, "GroupMasterChangeResp" + o.getString("message"));
    }
    
    /**
     * 转让成功后，刷新
     * 描述：
     * @param newAdminId
     */
    private void toChatSettingAndRefresh(String newAdminId) {
        // Broadcasts the new owner id and the group id under the group-owner change action, then
        // closes this screen.
        Intent bIntent = new Intent(Constants.CHAT_GROUP_CHANGE_ADMIN);
        bIntent.putExtra("newAdminId",newAdminId);
        bIntent.putExtra("param.group.id", circleId);
        sendBroadcast(bIntent);
        finish();
    }

    /**
     * Tells the server the group is no longer saved to contacts, by sending isAdd set to "0". Both
     * callbacks are empty, so the outcome is ignored.
     */
    private void addGroupToTel() {
        BaseHttpTask httpTask = new BaseHttpTask(this, false);
        httpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            
            @Override
            public void successCallback(Results result) {
            }
        });
        httpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            
            @Override
            public void failCallback(Results result) {
            }
        });

        Params ticket = new Params(getLoginedUser().getTicket());
        String url = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/chat/group/updateIsAddValue.htm";
        Params urlParams = new Params(url);
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", getLoginedUser().getUserId());
        map.put("groupId", circleId); 
        map.put("isAdd", "0");
        Params mapParams = new Params(map);
        httpTask.execute(ticket,urlParams,mapParams);
    }
    
    /**移除成员
     * 描述：
     */
    private void removeMember() {

        // The server request is sent only after the user confirms in the dialog.
        CommonDialogUtils.show(this, "确定移除这些成员吗？", null, "确定", new OkOnclickListner() {

            @Override
            public void onClick(View v, DialogInterface dialog, int which) {
                requestRemoveMember();
                dialog.dismiss();
            }
        }, "取消", new CancelOnclickListner() {

            @Override
            public void onClick(View v, DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, "", null);
    }
    
    /**
     * 描述：请求删除成员
     */
    private void requestRemoveMember() {
        BaseHttpTask removeMemberTask = new BaseHttpTask(ChooseCircleMemberActivity.this, false);
        
        removeMemberTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

            @Override
            public void successCallback(Results result) {
                removeMemberSuccess(result);
            }

        });

        removeMemberTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

            @Override
            public void failCallback(Results result) {
                ToastUtils.displayTextShort(ChooseCircleMemberActivity.this, result.getMessage());
            }
        });

        removeMemberTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {

            @Override
            public Object dataCallback(JSONObject jSONObject) throws JSONException {
                return jSONObject;
            }
        });
        
        Params param1 = new Params(getLoginedUser().getTicket());
        String httpUrl = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/circle/member_remove.json";
        Params param2 = new Params(httpUrl);
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", getLoginedUser().getUserId());

        // Joins the selected user ids with commas and cuts off the trailing comma. For example, u1
        // and u2 give "u1,u2," and then "u1,u2". The selection must not be empty, or the substring
        // end becomes -1. The remove button is enabled only when something is selected. HashMap
        // iteration makes the id order arbitrary.
        StringBuilder sb = new StringBuilder();
        for (Entry<CircleMember, String> entry : selectMap.entrySet()) {
            sb.append(entry.getValue() + ",");
        }
        String memberId = sb.substring(0, sb.length() - 1);
        paramsMap.put("memberId", memberId);

        paramsMap.put("circleId", circleId);
        Params param3 = new Params(paramsMap);

        removeMemberTask.execute(param1, param2, param3);

    }
    
    /**移除成员
     * 描述：
     * @param result
     */
    private void removeMemberSuccess(Results result) {
        ToastUtils.displayTextShort(ChooseCircleMemberActivity.this, result.getMessage());
       
        // Each removed member is deleted from the local member table, the circle is deleted from
        // that member's circle list, and the member is dropped from the delete-mode list.
        for (Entry<CircleMember, String> entry : selectMap.entrySet()) {
            circleMemberDao.removeMemberByIds(circleId, entry.getValue());
            circleListDao.removeCircleByCircleId(entry.getValue(), circleId);
            removeMemberList.remove(entry.getKey());
        }
        
        isDeleting = false;
        // Rebuilds the full list with the admin first. For example, [admin, a, b, c] with b
        // selected leaves removeMemberList as [a, c], which becomes [admin, a, c].
        removeMemberList.add(0,adminMember);
        memberList.clear();
        memberList.addAll(removeMemberList);
        
        selectMap.clear();
        // The adapter goes back to memberList. isDeleting was already cleared, so the rows are
        // drawn in normal mode.
        memberAdapter.notifyDataSetChanged(memberList);
        removeArea.setVisibility(View.GONE);
        setRemoveButtonUnselected();
        
        // Replaces the cancel button with the "more" icon again.
        popButtonSet();
        
        // Returns the new member count to the caller.
        Intent intent = new Intent();
        intent.putExtra("memberNum", memberList.size());
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * 描述：变换管理员位置
     * @param memberList
     */
    private List<CircleMember> changeList(List<CircleMember> memberList, String adminId) {
        
        // Finds the first member whose id equals adminId. adminId must be non-null.
        int index = -1;
        for (CircleMember circleMember : memberList) {
            if(adminId.equals(circleMember.getUserId())) {
                index = memberList.indexOf(circleMember);
                LogUtils.debug(TAG, "圈主所在位置index："+index);
                break;
            }
        }
       
        // Swaps the admin with index 0, so the member that was first takes the admin's old slot.
        // For example, [b, c, admin] becomes [admin, c, b]. A list without the admin, or with it
        // already first, is left as it is.
        if(index != -1 && index != 0) {
            Collections.swap(memberList, 0, index);
        }
        
        return memberList;
    }
    
    /**
     * Returns a new list without the admin at index 0 and leaves the input untouched. Empty or null
     * input gives an empty list.
     */
    private List<CircleMember> removeAdminList(List<CircleMember> memberList) {
        
        List<CircleMember> newMembers = new ArrayList<CircleMember>();
        if (!Validators.isEmpty(memberList)) {
            newMembers.addAll(memberList);
            // Only index 0 is checked. An admin at any other index stays in the returned list.
            if (adminId.equals(memberList.get(0).getUserId())) {
                newMembers.remove(0);
            }
        }
        return newMembers;
    }

    /**
     * Sets each member's show name, pinyin and first letter in place and returns the same list.
     */
    private List<CircleMember> setShowName(List<CircleMember> circleMembers) {
        for (CircleMember circleMember : circleMembers) {
            String showName = RemarkNameUtil.getShowName(getLoginedUser().getUserId(), circleMember.getUserId(), circleMember.getRealName());
            // In group-owner transfer mode the show name is looked up with the group id as well,
            // so names specific to the group are used.
            if (isChangeAdmin && isChatGroupChangeAdmin) {
                showName = RemarkNameUtil.getShowName(getLoginedUser().getUserId(), circleMember.getUserId(), circleId, circleMember.getRealName());
            }
            circleMember.setShowName(showName);
            //有中文想按照拼音排序自定义比较规则
            circleMember.setPinYin(PingYinUtil.getFullPingYin(circleMember.getShowName()));
            // The first-letter field receives the whole pinyin string. The comparator therefore
            // treats a member as "@" or "#" only when the whole pinyin is exactly that symbol.
            circleMember.setFirstLetter(circleMember.getPinYin());
            }
        return circleMembers;
    }
    
    /**根据showName 拼音排序
     * 描述：
     * @param memberList
     * @return
     */
    private List<CircleMember> orderByShowName(List<CircleMember> memberList) {
        
        return sortByFullPinYinList(memberList);
    }
    
    /**圈子成员拼音排序
     * 描述：
     * @param circleMemberList
     * @return
     */
    private List<CircleMember> sortByFullPinYinList(List<CircleMember> circleMemberList) {
        
        // An empty or null input returns an immutable empty list, which callers must replace
        // before adding to it.
        if (Validators.isEmpty(circleMemberList)) {
            circleMemberList = Collections.emptyList();
        } else {
            Collections.sort(circleMemberList, new Comparator<CircleMember>() {
                public int compare(CircleMember o1, CircleMember o2) {

                    String name1 = o1.getPinYin();
                    String s1 = o1.getFirstLetter();
                    String name2 = o2.getPinYin();
                    String s2 = o2.getFirstLetter();

                    // Members whose first letter is "@" come first and those whose first letter is
                    // "#" come last. All others are ordered by String.compareTo on the pinyin. For
                    // example, "@" against "li" gives -1, "#" against "wang" gives 1, and "li"
                    // against "wang" gives a negative result.
                    if ((s1.equals("@") && !s2.equals("@")) || (s2.equals("#") && !s1.equals("#"))) {
                        return -1;
                    } else if ((s1.equals("#") && !s2.equals("#")) || (s2.equals("@") && !s1.equals("@"))) {//#号放到最后
                        return 1;
                    } else {
                        return name1.compareTo(name2);//拼音排序
                    }
                }
            });
        }

        return circleMemberList;
    }

    /**
     * 描述：设置删除按钮
     * @param selectMap
     */
    private void setRemoveButton(Map<CircleMember, String> selectMap) {
        // A non-empty selection enables the button and shows the count. An empty selection
        // disables it.
        if(!selectMap.isEmpty()) {
            if(selectMap.size() >= 1) {
                setRemoveButtonSelected();
            }
        } else {
            setRemoveButtonUnselected();
        }
    }

    /**
     * 描述：设置失效的删除按钮
     */
    private void setRemoveButtonUnselected() {
        // Disabled grey state. It is set when delete mode starts and after a removal, and keeps
        // the request from being sent with no selection.
        removeBtn.setEnabled(false);
        removeLine.setBackgroundColor(Color.parseColor("#c8c8c8"));
        removeBtn.setBackgroundColor(Color.parseColor("#eaeaea"));
        removeBtn.setText("请选择要移除的成员");
        removeBtn.setTextColor(Color.parseColor("#9b9b9b"));
    }
    
    /**
     * 描述：设置可用的删除按钮
     */
    private void setRemoveButtonSelected() {
        removeBtn.setEnabled(true);
        removeLine.setBackgroundColor(SkinResourcesUtils.getColor(R.color.skin_color));
        removeBtn.setBackgroundColor(SkinResourcesUtils.getColor(R.color.skin_color));
        // The label shows how many members are selected, read from the field rather than from the
        // parameter.
        removeBtn.setText("移除" + selectMap.size() + "人");
        removeBtn.setTextColor(Color.WHITE);
    }
    
    /** 成员adapter
     */
    private class MemberAdapter extends BaseAdapter {
        
        private Context context;
        /**
         * The adapter's own list reference, which notifyDataSetChanged(List) swaps. It can differ
         * from the activity's memberList.
         */
        private List<CircleMember> memberList;
        
        public MemberAdapter(Context context, List<CircleMember> memberList) {
            this.context = context;
            this.memberList = memberList;
        }

        /**刷新数据
         * 描述：
         * @param members
         */
        public void notifyDataSetChanged(List<CircleMember> members) {
            this.memberList = members;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // A null list gives zero rows.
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
            
            // Rows are reused. A new row is inflated without a parent, and its child views are
            // cached in a ViewHolder stored in the tag.
            final CircleMember circleMember = memberList.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.circle_member_list_item, null);
                holder.delete = (CheckBox) convertView.findViewById(R.id.delete);
                holder.leftIcon = (ImageView) convertView.findViewById(R.id.leftIcon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.flag = (ImageView) convertView.findViewById(R.id.flag);
                holder.dividerLine = convertView.findViewById(R.id.dividerLine);
                holder.endLine = convertView.findViewById(R.id.endLine);
                holder.teacherTipTv = (TextView) convertView.findViewById(R.id.teacherTipTv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Loads the avatar from its URL when one is set, and otherwise uses the default image,
            // so a reused row never keeps an old picture.
            if (!Validators.isEmpty(circleMember.getAvatarUrl())) {
                BitmapUtils.loadImg4Url(ChooseCircleMemberActivity.this, holder.leftIcon, circleMember.getAvatarUrl(), ImageEnums.AVATAR_SMALL);
            } else {
                holder.leftIcon.setImageResource(R.drawable.avatar_default_80);
            }
            
            holder.name.setText(circleMember.getShowName());
            
            // Only the last row shows the end line. In group-owner mode it also shows the teacher
            // tip.
            if(position == memberList.size() - 1) {
                holder.dividerLine.setVisibility(View.GONE);
                holder.endLine.setVisibility(View.VISIBLE);
                if (isChatGroupChangeAdmin) {
                    holder.teacherTipTv.setVisibility(View.VISIBLE);
                }
            } else {
                holder.dividerLine.setVisibility(View.VISIBLE);
                holder.endLine.setVisibility(View.GONE);
                holder.teacherTipTv.setVisibility(View.GONE);
            }
            
            // In delete mode the checkbox state comes from removeMemberList at the same position,
            // which is the list the adapter holds in that mode.
            if (isDeleting) {
                holder.leftIcon.setEnabled(false);
                holder.delete.setVisibility(View.VISIBLE);
                CircleMember member = removeMemberList.get(position);
                if (selectMap.containsKey(member)) {
                    holder.delete.setChecked(true);
                } else {
                    holder.delete.setChecked(false);
                }
                
                holder.flag.setVisibility(View.GONE);
                // The layout params are changed in place, placing the avatar to the right of the
                // checkbox with a 12 dp margin.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftIcon.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, R.id.delete);
                params.setMargins((int) DisplayUtils.getPxByDp(ChooseCircleMemberActivity.this, 12), 0, 0, 0);
            } else {
                // Avatar clicks are off in transfer modes, so a tap on a row picks it instead of
                // opening the profile.
                if (isChangeAdmin) {
                    holder.leftIcon.setEnabled(false);
                } else {
                    holder.leftIcon.setEnabled(true);
                }
                holder.delete.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.leftIcon.getLayoutParams();
                params.setMargins((int) DisplayUtils.getPxByDp(ChooseCircleMemberActivity.this, 15), 0, 0, 0);
                
                // The flag marks the admin row. It is always hidden in group-owner mode.
                if(!Validators.isEmpty(adminId)) {
                    
                    if(adminId.equals(circleMember.getUserId())) {
                        holder.flag.setVisibility(View.VISIBLE);
                    } else {
                        holder.flag.setVisibility(View.GONE);
                    }
                    if (isChatGroupChangeAdmin) {
                        holder.flag.setVisibility(View.GONE);
                    }
                }
            }
            
            // Opens the profile with only the user id and real name filled in.
            holder.leftIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    
                    EtohUser user = new EtohUser();
                    user.setUserId(circleMember.getUserId());
                    user.setName(circleMember.getRealName());
                    Intent intent = new Intent(context, UserInfoActivity.class);
                    intent.putExtra("userinfo", user);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(intent);
                }
            });
            
            return convertView;
        }
    }
    
    /**
     * Row cache stored in each row's tag. onItemClick reads it to toggle the checkbox.
     */
    private static class ViewHolder {
        CheckBox delete;
        ImageView leftIcon;
        TextView name;
        ImageView flag;
        View dividerLine;
        View endLine;
        TextView teacherTipTv;
    }

    /**
     * Transfer modes ask for confirmation for the clicked candidate. Delete mode toggles the row's
     * checkbox and mirrors its state into selectMap. Plain list mode ignores row clicks.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        if (isChangeAdmin) {
            CircleMember circleMember = changeAdminList.get(position);
            showDialog(circleMember.getUserId(), circleMember.getRealName(), circleMember.getShowName());
        } else if (isDeleting) {
            final CircleMember circleMember = removeMemberList.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.delete.toggle();
            boolean isChecked = holder.delete.isChecked();
            if (isChecked) {
                selectMap.put(circleMember, circleMember.getUserId());
            } else {
                if (selectMap.containsKey(circleMember)) {
                    selectMap.remove(circleMember);
                }
            }
            // The remove button is updated through handler after the selection changes.
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    setRemoveButton(selectMap);
                    
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();

        // Each receiver registered in initReceiver is unregistered. The null checks cover a
        // destroy that happens before registration.
        if (realNameChangeReceiver != null) {
            unregisterReceiver(realNameChangeReceiver);
        }
        if (addMemberReceiver != null) {
            unregisterReceiver(addMemberReceiver);
        }
    }

}
