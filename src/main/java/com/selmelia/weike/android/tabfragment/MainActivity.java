package com.selmelia.weike.android.tabfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coloros.mcssdk.PushManager;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.oppo.OppoPushCallBack;
import com.selmelia.weike.android.service.MsgClientService;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BaseActivityUtils;
import com.selmelia.weike.android.util.OSUtils;

/**
 * 主界面：标签页与底部导航；恢复已登录用户，启动聊天长连接服务，处理扫一扫结果
 */
public class MainActivity extends BaseFragmentActivity {

    /** 扫一扫（CaptureActivity）的请求码 */
    private static final int REQUEST_SCAN = 123;

    /** 扫描结果（扫到的文字）在返回intent里的键 */
    public static final String EXTRA_SCAN_RESULT = "result";

    private ViewGroup footerTabs;
    private boolean canExit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        LayoutInflater.from(this).inflate(AreaPackageConfig.getFooterLayout(), (ViewGroup) findViewById(R.id.main_footer), true);
        footerTabs = (ViewGroup) findViewById(R.id.footer_tabs);
        String[] labels = AreaPackageConfig.getHomePageFooterText(AreaPackageConfig.isShowNewHome());
        ((TextView) findViewById(R.id.footer_tab_1)).setText(labels[0]);
        ((TextView) findViewById(R.id.footer_tab_2)).setText(labels[1]);
        showTab(getIntent().getIntExtra("currentTab", 0));
        // 没有已登录的用户时（本代码没有登录页面）只显示底部导航
        if (!BaseActivityUtils.checkLoginedUser(getLoginedUser())) {
            startService(new Intent(this, MsgClientService.class));
            // OPPO 手机注册 OPPO 推送，注册成功后在服务器上绑定
            if (OSUtils.getRomType() == OSUtils.ROM_TYPE.OPPO && PushManager.isSupportPush(getApplicationContext())) {
                PushManager.getInstance().register(getApplicationContext(), new OppoPushCallBack(getApplicationContext(), getLoginedUser()));
            }
        }
    }

    /** 聊天、圈子页面回到首页时带 currentTab */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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

    @Override
    public void onBackPressed() {
        if (canExit) {
            finish();
        }
    }

    private void showTab(int index) {
        for (int i = 0; i < footerTabs.getChildCount(); i++) {
            footerTabs.getChildAt(i).setSelected(i == index);
        }
    }
}
