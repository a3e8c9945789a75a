package com.selmelia.weike.android.tabfragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;

/**
 * 标签页的基类：宿主、已登录用户，与宿主之间的命令
 */
public class BaseFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 宿主 */
    @Override
    public BaseFragmentActivity getContext() {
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
        return true;
    }

    /** 清掉状态栏上本应用的通知 */
    public void cancelAllNotification() {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
