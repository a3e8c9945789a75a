/*
 * Main screen that shows the two bottom tabs as fragments inside main_content and switches between
 * them by hiding and showing. When BaseActivityUtils.checkLoginedUser returns false, it adds the
 * tab fragments, registers a receiver for chat, notification and login broadcasts, and starts
 * MsgClientService; on the OPPO ROM type with push support it also registers for push. Each
 * incoming broadcast becomes a CommandEnum command fanned out to every non-null tab through
 * callTabs. Commands from the tabs arrive in callActivity, which updates the unread badge or asks
 * the chat service to fetch messages.
 */
package com.selmelia.weike.android.tabfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coloros.mcssdk.PushManager;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.enums.CommandEnum;
import com.selmelia.weike.android.oppo.OppoPushCallBack;
import com.selmelia.weike.android.service.MsgClientService;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BaseActivityUtils;
import com.selmelia.weike.android.util.OSUtils;
import com.selmelia.weike.android.util.ReceiverUtils;
import com.selmelia.weike.android.util.alterdialog.CommonDialogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 主界面：标签页与底部导航；恢复已登录用户，启动聊天长连接服务，处理扫一扫结果；
 * 把新消息、连接状态、公告的广播转成命令发给标签页，执行标签页发来的命令
 */
public class MainActivity extends BaseFragmentActivity {

    /** 扫一扫（CaptureActivity）的请求码 */
    private static final int REQUEST_SCAN = 123;

    /** 扫描结果（扫到的文字）在返回intent里的键 */
    public static final String EXTRA_SCAN_RESULT = "result";

    /** 服务器下发最新公告的提醒类型（NOTIFICATION_BROADCAST 的 new_msg） */
    private static final int NOTICE_LATEST = 13;

    /** 底部标签的名称与其页面；其他标签的页面在这里加一行 */
    private static final Map<String, Class<? extends BaseFragment>> TAB_PAGES = new HashMap<String, Class<? extends BaseFragment>>();

    static {
        TAB_PAGES.put("消息", Fragment1.class);
        TAB_PAGES.put("首页", Fragment7.class);
    }

    private ViewGroup footerTabs;
    /** 各底部标签的页面，还没有页面的为 null */
    private final BaseFragment[] tabs = new BaseFragment[2];
    private int currentTab;
    /** 消息标签的未读数 */
    private TextView msgBadge;
    /**
     * Reset to true on each back press; a tab handling EXIT may call setCanExit(false) to keep the
     * activity open.
     */
    private boolean canExit = true;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked first, so any intent carrying the socket_no_network extra is treated as a
            // connection-state change whatever its action: true maps to SOCKET_READY and false to
            // SOCKET_ERROR.
            if (intent.hasExtra("socket_no_network")) {
                boolean ready = intent.getBooleanExtra("socket_no_network", false);
                callTabs((ready ? CommandEnum.SOCKET_READY : CommandEnum.SOCKET_ERROR).getValue());
            } else if (Constants.ACTION_WEIXIN_LOGIN_IN_OTHER.equals(intent.getAction())) {
                // 同一账号在其他地方登录，聊天连接被服务器断开且不再重连
                CommonDialogUtils.show(MainActivity.this, "您的账号已在其他地方登录", "提示", "确定", null, null, null, null, null);
            } else if (intent.getIntExtra("new_msg", 0) == NOTICE_LATEST) {
                // Reached when the new_msg extra equals NOTICE_LATEST. Notification broadcasts
                // with any other new_msg fall through to the last branch, like new chat messages.
                callTabs(CommandEnum.REFRESH_NOTICE.getValue());
            } else if (Constants.ACTION_OTHER_WEIXIN_BUSINESS.equals(intent.getAction())) {
                // The boolean tells each tab whether the message tab is the one currently on
                // screen.
                callTabs(CommandEnum.REFRESH_MSG_CALLBACK.getValue(), tabs[currentTab] instanceof Fragment1);
            } else {
                // Every remaining broadcast, such as ACTION_NEW_WEIXIN_MESSAGE, reloads both the
                // message list and the home page's latest message, each with false.
                callTabs(CommandEnum.MSG_MSGLIST.getValue(), false);
                // 首页的最新消息也按新消息刷新
                callTabs(CommandEnum.REFRESH_MSG_CALLBACK.getValue(), false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        LayoutInflater.from(this).inflate(AreaPackageConfig.getFooterLayout(), (ViewGroup) findViewById(R.id.main_footer), true);
        footerTabs = (ViewGroup) findViewById(R.id.footer_tabs);
        String[] labels = AreaPackageConfig.getHomePageFooterText(AreaPackageConfig.isShowNewHome());
        int[] tabIds = { R.id.footer_tab_1, R.id.footer_tab_2 };
        for (int i = 0; i < tabIds.length; i++) {
            final int index = i;
            TextView tab = (TextView) findViewById(tabIds[i]);
            tab.setText(labels[i]);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
        }
        // The badge follows the tab labelled 消息: index 0 picks footer_badge_1, and any other
        // index, including -1 when that label is absent, picks footer_badge_2.
        msgBadge = (TextView) findViewById(Arrays.asList(labels).indexOf("消息") == 0 ? R.id.footer_badge_1 : R.id.footer_badge_2);
        // 没有已登录的用户时只显示底部导航
        if (!BaseActivityUtils.checkLoginedUser(getLoginedUser())) {
            addTabs(labels);
            IntentFilter filter = new IntentFilter(Constants.ACTION_NEW_WEIXIN_MESSAGE);
            filter.addAction(Constants.NOTIFICATION_BROADCAST);
            filter.addAction(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
            filter.addAction(Constants.ACTION_WEIXIN_LOGIN_IN_OTHER);
            registerReceiver(receiver, filter);
            startService(new Intent(this, MsgClientService.class));
            // OPPO 手机注册 OPPO 推送，注册成功后在服务器上绑定
            if (OSUtils.getRomType() == OSUtils.ROM_TYPE.OPPO && PushManager.isSupportPush(getApplicationContext())) {
                PushManager.getInstance().register(getApplicationContext(), new OppoPushCallBack(getApplicationContext(), getLoginedUser()));
            }
        }
        // Opens the tab given in currentTab, or 0 when absent. This also runs when the setup above
        // was skipped; then tabs stays all null and only the footer selection changes.
        showTab(getIntent().getIntExtra("currentTab", 0));
    }

    /** 用户恢复、各标签页建好后，按存下的模块列表显示首页的常用模块和快捷菜单 */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sent after onCreate so the tabs added there can receive it; callTabs skips null slots.
        callTabs(CommandEnum.REFRESH_FUNCTION_MODULE_LIST.getValue());
    }

    /** 各底部标签的页面放进 main_content（重建时用系统恢复的） */
    private void addTabs(String[] labels) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            Class<? extends BaseFragment> page = TAB_PAGES.get(labels[i]);
            if (page != null) {
                // After recreation the system has already restored fragments tagged with their
                // label, so those are reused instead of added a second time. A label missing from
                // TAB_PAGES leaves its slot null.
                tabs[i] = (BaseFragment) manager.findFragmentByTag(labels[i]);
                if (tabs[i] == null) {
                    tabs[i] = (BaseFragment) Fragment.instantiate(this, page.getName());
                    transaction.add(R.id.main_content, tabs[i], labels[i]);
                }
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /** 聊天、圈子页面回到首页时带 currentTab */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so later reads see the newest currentTab extra.
        setIntent(intent);
        if (intent.hasExtra("currentTab")) {
            showTab(intent.getIntExtra("currentTab", 0));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            BaseActivityUtils.dealQRScanResult(this, getLoginedUser(), data.getStringExtra(EXTRA_SCAN_RESULT), false, false, null, false);
        }
    }

    /** 标签页处理返回键后告诉宿主能否退出 */
    public void setCanExit(boolean canExit) {
        this.canExit = canExit;
    }

    /** 当前标签页先处理返回键（如关掉打开的菜单） */
    @Override
    public void onBackPressed() {
        canExit = true;
        if (tabs[currentTab] != null) {
            // A setCanExit(false) made inside the tab's handler takes effect before the check
            // below.
            tabs[currentTab].callByActivity(CommandEnum.EXIT.getValue());
        }
        if (canExit) {
            finish();
        }
    }

    /** 标签页发来的命令：MSG_NEW 更新消息标签的未读数，MSG_PULL_DOWN_REFRESH 请聊天服务从服务器收取消息 */
    @Override
    public void callActivity(int command, Object... data) {
        if (command == CommandEnum.MSG_NEW.getValue()) {
            // data[0] must be an Integer. A count of 0 or less hides the badge; for example, 5
            // shows "5".
            int count = (Integer) data[0];
            msgBadge.setText(String.valueOf(count));
            msgBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        } else if (command == CommandEnum.MSG_PULL_DOWN_REFRESH.getValue()) {
            // 收取完服务以 ACTION_OTHER_WEIXIN_BUSINESS 回复，再让消息页刷新
            sendBroadcast(new Intent(Constants.MSG_CLIENT_SERVICE_BROADCAST).putExtra("broadcast.type", 3));
        }
    }

    /** 把命令发给各标签页 */
    private void callTabs(int command, Object... data) {
        for (BaseFragment tab : tabs) {
            if (tab != null) {
                tab.callByActivity(command, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        ReceiverUtils.unregisterReceiver(this, receiver);
        super.onDestroy();
    }

    private void showTab(int index) {
        currentTab = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < footerTabs.getChildCount(); i++) {
            // Each footer child is selected only when its position equals index, and the fragment
            // at that position is shown while every other fragment is hidden, so one page is
            // visible at a time.
            footerTabs.getChildAt(i).setSelected(i == index);
            if (tabs[i] != null) {
                if (i == index) {
                    transaction.show(tabs[i]);
                } else {
                    transaction.hide(tabs[i]);
                }
            }
        }
        transaction.commitAllowingStateLoss();
    }
}
