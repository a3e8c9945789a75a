/*
 * Shared base for screens: it holds the logged-in user in one static field shared by every
 * BaseActivity, injects annotated views after a layout resource is set, and sends the system back
 * key through the overridable onBackPress. addGroupChatNotice writes a local notice message into a
 * group chat, creates or updates that group's home-page conversation, then asks the home page to
 * refresh. The remark-name receiver is created and registered only when a name callback is first
 * set, and onDestroy unregisters it.
 */
package com.selmelia.weike.android.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.selmelia.andframe.bigapple.ioc.ViewUtils;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.broadcastreceiver.RemarkNameModifyReceiver;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.util.ChatUtils;
import com.selmelia.weike.android.util.ReceiverUtils;

import java.util.Date;

import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;

/**
 * 基础Activity：已登录用户、布局注入、主线程handler、返回键
 */
public class BaseActivity extends Activity {

    /** 未登录的空用户，BaseActivityUtils.checkLoginedUser 据此从缓存恢复 */
    private static LoginedUser loginedUser = new LoginedUser();

    /**
     * Bound to the main looper, so work posted from worker threads runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null until a name-change callback is set; see getRemarkNameModifyReceiver.
     */
    private RemarkNameModifyReceiver remarkNameModifyReceiver;

    /**
     * Replaces the user for every BaseActivity subclass at once, because the field is static.
     */
    public static void setLoginedUser(LoginedUser user) {
        loginedUser = user;
    }

    public static LoginedUser getLoginedUser() {
        return loginedUser;
    }

    /** 设置布局后注入 @InjectView 的控件 */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewUtils.inject(this);
    }

    /**
     * Builds a new NoticeDB on each call, scoped to the user id that is current at that moment.
     */
    public NoticeDB getNoticeDB() {
        return new NoticeDB(this, getLoginedUser().getUserId());
    }

    public PreferenceModel getPreferenceModel() {
        return new PreferenceModel(this);
    }

    @Override
    public void onBackPressed() {
        // Delegates so that subclasses override onBackPress rather than onBackPressed;
        // BaseTitle2Activity's back button calls the same method.
        onBackPress();
    }

    /** 返回键，默认关闭页面 */
    public void onBackPress() {
        finish();
    }

    /**
     * 在群聊里写一条本地提示消息（"2#..."），更新首页会话
     * @return 消息id
     */
    public String addGroupChatNotice(String notice, String groupId) {
        String userId = getLoginedUser().getUserId();
        String msgId = UUIDUtils.createId();
        DBManager.getMsgDetailDaoAdapter().addDetails(new MsgDetail(msgId, userId, userId, ToType.GROUP.getValue(), groupId, false,
                MsgType.NOTICE.getValue(), notice, new Date(), VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), 0, new Date()));
        HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
        // A false return is treated as "the conversation already exists", so only its modify time
        // is updated.
        if (!homePageMsgListDaoAdapter.addHomePageMsgList(new HomePageMsg(userId, NewMsgTypeEnum.GROUP, groupId, new Date()))) {
            homePageMsgListDaoAdapter.modifyModifyTime(groupId, ToType.GROUP.getValue(), userId);
        }
        // Runs after both database writes, so the refreshed home page sees the new message and
        // time.
        ChatUtils.noticeToHomePageForLocalRefresh(this);
        return msgId;
    }

    /** 好友备注名变化时回调 */
    public void setNameChangeModifyCallBack(RemarkNameModifyReceiver.ChangeNameInPage callBack) {
        getRemarkNameModifyReceiver().setNameChange(callBack);
    }

    /** 群昵称变化时回调 */
    public void setGroupNickNameChangeCallBack(RemarkNameModifyReceiver.ChangeNameInPage callBack) {
        getRemarkNameModifyReceiver().setGroupNickNameChange(callBack);
    }

    private RemarkNameModifyReceiver getRemarkNameModifyReceiver() {
        // Lazy creation registers at most one receiver per activity, and both setters share it.
        if (remarkNameModifyReceiver == null) {
            remarkNameModifyReceiver = new RemarkNameModifyReceiver(getLoginedUser().getUserId());
            ReceiverUtils.registerReceiver(this, remarkNameModifyReceiver, Constants.ACTION_FRIEND_NAME_MODIFY);
        }
        return remarkNameModifyReceiver;
    }

    @Override
    protected void onDestroy() {
        ReceiverUtils.unregisterReceiver(this, remarkNameModifyReceiver);
        super.onDestroy();
    }
}
