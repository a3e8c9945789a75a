/*
 * Base for the tab pages. It hands out the host activity and the logged-in user held statically by
 * BaseFragmentActivity, and builds a new NoticeDB or PreferenceModel on each call. Commands travel
 * both ways: callActivity sends them up to the host, and callByActivity receives those sent down
 * from MainActivity. It also opens in-app modules by code through a static code-to-activity table,
 * and opens external apps by package launch, download link or web page.
 */
package com.selmelia.weike.android.tabfragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.activity.ScheduleActivity;
import com.selmelia.weike.android.activity.ScoreManageFaActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.activity.mychild.MyChildListActivity;
import com.selmelia.weike.android.activity.myclass.MyClassActivity;
import com.selmelia.weike.android.common.IndexCodeConstants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.StudyBaoFast;
import com.selmelia.weike.android.model.UserLogModel;
import com.selmelia.weike.android.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 标签页的基类：宿主、已登录用户，与宿主之间的命令
 */
public class BaseFragment extends Fragment {

    /** 应用内的应用：代码（同首页模块的代码）与其页面 */
    private static final Map<String, Class<?>> LOCAL_APPS = new HashMap<String, Class<?>>();

    static {
        // Keys are IndexCodeConstants codes; a code without an entry here makes startLocalApp show
        // the upgrade toast instead of opening a page.
        LOCAL_APPS.put(IndexCodeConstants.WDBJ, MyClassActivity.class);
        LOCAL_APPS.put(IndexCodeConstants.KCB, ScheduleActivity.class);
        LOCAL_APPS.put(IndexCodeConstants.WDHZ, MyChildListActivity.class);
        LOCAL_APPS.put(IndexCodeConstants.TXL, NewContactActivity.class);
        LOCAL_APPS.put(IndexCodeConstants.FCJ, ScoreManageFaActivity.class);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 宿主 */
    @Override
    public BaseFragmentActivity getContext() {
        // getActivity is null while the fragment is detached and the cast passes that null
        // through; callActivity checks for it, but startLocalApp, startOutApp and
        // cancelAllNotification use the result directly, so they need an attached fragment.
        return (BaseFragmentActivity) getActivity();
    }

    public LoginedUser getLoginedUser() {
        return BaseFragmentActivity.getLoginedUser();
    }

    public NoticeDB getNoticeDB() {
        return new NoticeDB(AppApplication.getApplication(), getLoginedUser().getUserId());
    }

    public PreferenceModel getPreferenceModel() {
        return new PreferenceModel(AppApplication.getApplication());
    }

    public Handler getHandler() {
        return handler;
    }

    /** 把命令交给宿主；已离开宿主时不做 */
    public void callActivity(int command, Object... data) {
        BaseFragmentActivity activity = getContext();
        if (activity != null) {
            activity.callActivity(command, data);
        }
    }

    /** 宿主发来的命令；没处理的返回 true */
    public boolean callByActivity(int command, Object... data) {
        // Default for pages that handle no command: true marks it as not handled. Subclasses
        // override this to react to commands MainActivity sends, such as EXIT or REFRESH_NOTICE.
        return true;
    }

    /** 清掉状态栏上本应用的通知 */
    public void cancelAllNotification() {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** 打开应用内的应用（按代码）；这个版本没有的提示升级 */
    public void startLocalApp(String code) {
        Class<?> page = LOCAL_APPS.get(code);
        if (page == null) {
            ToastUtils.displayTextShort(getContext(), "您的版本过低，请升级到最新版本。");
        } else {
            getContext().startActivity(new Intent(getContext(), page));
        }
    }

    /** 打开外部应用：装了它的包就启动，没装时打开下载地址；没有包名的在网页页面打开它的网址 */
    public void startOutApp(UserLogModel log, StudyBaoFast app, boolean flag) {
        String packageName = app.getAppPackage();
        // Three cases. With a package name and a launch intent, the app starts. With a package
        // name but no launch intent, the download URL opens in a viewer if one is set, and
        // otherwise nothing happens. With no package name, the app URL opens in
        // CommonWebViewActivity with flag passed through.
        Intent launch = Validators.isEmpty(packageName) ? null : getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            getContext().startActivity(launch);
        } else if (!Validators.isEmpty(packageName)) {
            if (!Validators.isEmpty(app.getDownloadUrl())) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getDownloadUrl())));
            }
        } else if (!Validators.isEmpty(app.getAppUrl())) {
            CommonWebViewActivity.showWebViewPageByUrl(getContext(), app.getAppUrl(), flag);
        }
    }
}
