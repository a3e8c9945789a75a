/*
 * Keeps one socket session to the chat server alive for the logged-in user, and turns each server
 * push into local database rows, acknowledgements to the server, broadcasts and system
 * notifications. setContext and setLoginedUser must be called before init, because init and
 * readyString read both. init builds the client, packs the user id and a stored key into the login
 * bytes, connects, and installs a disconnect listener that retries with a growing delay. Outgoing
 * traffic goes through sendMessage, which waits for the write; sendMessage2WaitResponse, which
 * parks the caller until messageResponsed fills its slot; or sendSplitedMessages, which sends many
 * fragments under one id. Incoming fragments are collected per message id in shared concurrent
 * maps, swept by a background thread and reassembled before the inner handler dispatches on type.
 * Handlers push into a small queue that a timer drains every half second, so a burst of chat
 * messages gives one home-page refresh broadcast.
 */
package com.selmelia.weike.android.socket;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.base.wpcf.WpcfClient;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.base.wpcf.WpcfException;
import com.selmelia.base.wpcf.exception.EntryServerConnectionException;
import com.selmelia.base.wpcf.exception.EntryServerException;
import com.selmelia.base.wpcf.listener.DisconnectedListener;
import com.selmelia.base.wpcf.util.DateUtils;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.NoticeCategoryActivity;
import com.selmelia.weike.android.activity.ScoreManageActivity;
import com.selmelia.weike.android.activity.chat.ChatActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassCircleActivity;
import com.selmelia.weike.android.activity.mycircle.MyCircleActivity;
import com.selmelia.weike.android.activity.subscription.SubscriptionMsgListActivity;
import com.selmelia.weike.android.activity.unitnotice.UnitNoticeActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.common.PreferenceConstants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.FriendDaoAdapter;
import com.selmelia.weike.android.db.HomePageMsgListDaoAdapter;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.db.chat.MsgDetailSubDaoAdapter;
import com.selmelia.weike.android.entity.CircleMessage;
import com.selmelia.weike.android.entity.CircleShare;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.Friend;
import com.selmelia.weike.android.entity.FriendRequest;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.MyCircle;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.chat.GroupDetailResponse;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.entity.chat.MsgDetailSub;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.chat.MsgGroupAdded;
import com.selmelia.weike.android.entity.chat.MsgGroupAt;
import com.selmelia.weike.android.entity.notice.Notice;
import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.entity.sysandappnotice.NoticeCategory;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.EventTypeEnum;
import com.selmelia.weike.android.enums.MessageStatusEnum;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.ShareTypeEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.helper.LocalizationHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.model.ActivityManager;
import com.selmelia.weike.android.model.GlobalMediaPlayerModel;
import com.selmelia.weike.android.model.user.UserModel;
import com.selmelia.weike.android.model.weixin.MsgDetailModel;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BadgeUtils;
import com.selmelia.weike.android.util.ContextUtils;
import com.selmelia.weike.android.util.DeviceUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.JsonRespHandleUtils;
import com.selmelia.weike.android.util.JsonUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.NewTypeSocketUtil;
import com.selmelia.weike.android.util.SecurityUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.SzxyHttpUtils;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.ToastUtils;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import net.quatenex.weixinserver.entity.SyncEntity;
import net.quatenex.weixinserver.enums.FriendRequestStateType;
import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.GroupExitMessage;
import net.quatenex.weixinserver.message.LoginReadyMessage;
import net.quatenex.weixinserver.message.ToClientBigBagMsgMessage;
import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.ToClientNoticeMessage;
import net.quatenex.weixinserver.message.ToClientRequestHandledMessage;
import net.quatenex.weixinserver.message.ToRequestFriendMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.BagMsgMessage;
import net.quatenex.weixinserver.message.common.SplitedMessage;
import net.quatenex.weixinserver.message.httptype.CancelMessage;
import net.quatenex.weixinserver.message.httptype.CircleInfoMessage;
import net.quatenex.weixinserver.message.httptype.CircleUnReadMessage;
import net.quatenex.weixinserver.message.httptype.FromClientMsgReaded;
import net.quatenex.weixinserver.message.httptype.GroupAtMessage;
import net.quatenex.weixinserver.message.httptype.GroupCreateVerisonII;
import net.quatenex.weixinserver.message.httptype.GroupDetailVersionII;
import net.quatenex.weixinserver.message.httptype.PublicMsgDetailsMessage;
import net.quatenex.weixinserver.message.httptype.PublicOnlineMsgMessage;
import net.quatenex.weixinserver.message.httptype.SyncCPCMessage;
import net.quatenex.weixinserver.message.httptype.ToClientMsgStatusMessage;
import net.quatenex.weixinserver.message.httptype.resp.CancelRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.CircleUnReadRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupAtRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupCreateVerisonIIResp;
import net.quatenex.weixinserver.message.httptype.resp.GroupDetailVersionIIResp;
import net.quatenex.weixinserver.message.httptype.resp.PublicMsgDetailsRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.PublicOnlineMsgRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.ToClientMsgStatusRespMessage;
import net.quatenex.weixinserver.message.resp.FileUploadRespMessage;
import net.quatenex.weixinserver.message.resp.GroupExitRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientBigBagMsgRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientMsgRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientNoticeRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientRequestHandledRespMessage;
import net.quatenex.weixinserver.message.resp.ToRequestFriendRespMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * 消息服务客户端
 * 连接服务器，消息接受类
 */
public class MsgClient {
    private static final String TAG = MsgClient.class.getSimpleName();
    /**
     * Volatile because setContext writes it from outside while the socket callback thread, the
     * timer thread and the reconnect task read it. It must be set before init, which hands it to
     * NoticeDB.
     */
    private volatile Context context;
    /**
     * Replaced by each init that runs while logged out. Volatile so the reconnect task, the
     * senders and isLogined see the newest instance. It stays assigned after close, so later calls
     * reach the destroyed client.
     */
    private volatile WpcfClient client;
    /**
     * Passed to the toast helper for every toast shown here, and used by refreshCircleList to post
     * its HTTP task. Only init sets it.
     */
    private Handler handler;
    /**
     * Delay in seconds before the next reconnect try. Each disconnect schedules with the current
     * value, then adds 3 while the value is below 9, so a run of failures waits 3, 6, 9, 9 and so
     * on. A successful reconnect puts it back to 3, and reconnect() sets it to 0 so the next try
     * starts at once.
     */
    private int waitSeconds = 3; //重连等待时间
    /**
     * Null while no sweeper runs. init and the reconnect path start one only when this is null;
     * close interrupts it and sets it back to null.
     */
    private Thread cleanSplitedMessageMapThread;
    /**
     * Fragments of large messages in flight. The outer key is the interned message id and the
     * inner key is the fragment sequence. An entry leaves when its message is fully assembled or
     * when the sweeper finds it stale.
     */
    private final ConcurrentMap<String, ConcurrentMap<Integer, SplitedMessage>> splitedMessageMap = new ConcurrentHashMap<String, ConcurrentMap<Integer, SplitedMessage>>();
    /**
     * Time the latest fragment of each message id arrived. The sweeper compares it with now to
     * drop partial messages that stopped receiving fragments.
     */
    private final ConcurrentMap<String, Date> splitedMessageHelpMap = new ConcurrentHashMap<String, Date>();
    /**
     * One wrapper per request sent through sendMessage2WaitResponse, registered before the send
     * and removed by that method. messageResponsed only fills wrappers it finds here, so a reply
     * whose id is not in the map reaches no waiter.
     */
    private final ConcurrentMap<String, AbstractMessageWrap> messageId2RespMsgMap = new ConcurrentHashMap<String, AbstractMessageWrap>();
    /**
     * Receive progress from 0 to 99 for each fragmented message id, rewritten on every fragment.
     * The sweeper removes it together with the stale fragment entries.
     */
    private final ConcurrentMap<String, Integer> messageId2PercentMap = new ConcurrentHashMap<String, Integer>();
    /**
     * This static 10 s limit is the login wait's; the response wait takes the caller's limit.
     */
    private static long timeOut = 10 * 1000;

    /**
     * Pending home-page refresh signals. The values mean nothing; only whether the queue is empty
     * matters. Offers beyond 100 return false and are lost, which changes nothing because the
     * timer only tests for emptiness.
     */
    private volatile Queue<Integer> queue = new ArrayBlockingQueue<Integer>(100);

    /**
     * Per-user key-value store created in init. The handlers keep conversation counters, alert
     * switches and chat-ban timestamps in it, so they depend on init having run.
     */
    private NoticeDB noticeDB;

    /**
     * Built in init and kept for the life of the client. sendMessage2WaitResponse also calls it
     * directly when the login wait runs out.
     */
    private DisconnectedListener disconnectedListener;
    /**
     * Called after every successful connect: the first one in init and each later one from the
     * reconnect task.
     */
    private OnLoginSuccessListener onLoginSuccessListener;
    /**
     * Sends the plain new-message broadcast when run. Each init that runs while logged out
     * rebuilds it.
     */
    private Runnable runnable;

    /**
     * Starts the coalescing timer at once, before any connection exists. A context must therefore
     * be set before anything can land in the queue.
     */
    public MsgClient() {
        LogUtils.debug(TAG, "new MsgClient");
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // One broadcast covers however many signals arrived since the last tick. Ten chat
                // messages within the same half second still produce a single refresh.
                if (!queue.isEmpty()) {
                    noticeToHomePageForChatMsg();
                    // Clearing drops, in one step, every signal this tick has just answered.
                    queue.clear();
                }
            }

        };
        // First run one second after construction, then every 500 ms on the Timer's own thread,
        // until closeTimer cancels it.
        timer.schedule(timerTask, 1000, 500);

    }

    /**
     * Hook that the owner passes to init. It runs on the thread that completed the connect: the
     * caller of init, or the task scheduled by the disconnect listener.
     */
    public static interface OnLoginSuccessListener {
        public void doSomething();
    }

    /**
     * Mutable slot for one pending reply. The same object is the monitor: the sender waits on it,
     * and messageResponsed stores the reply in it and calls notifyAll. Object identity, not
     * equality, ties a reply to its waiter.
     */
    private class AbstractMessageWrap {
        AbstractMessage message;
    }

    /**
     * 通知网络连接可用
     */
    public void notifyNetworkEnabled() {
        // Does nothing before the first init, since there is no client to inform.
        if (client != null) {
            client.setSystemNetworkStatus(true);
        }
    }

    /**
     * msgClient初始化
     */
    public synchronized void init(String serverAddr, int serverPort, String userId, String token, Handler handlerParam, OnLoginSuccessListener onLoginSuccessListener) {
        LogUtils.debug(TAG, "init msgClient........................................" + serverAddr);
        // Does nothing when a client is already logged in, so repeated calls during a session do
        // no harm; synchronized so two callers cannot each build a client. Otherwise it replaces
        // the client and connects at once. It starts the fragment sweeper even when the connect
        // fails, and leaves later tries to the disconnect listener.
        if (!this.isLogined()) {
            this.onLoginSuccessListener = onLoginSuccessListener;
            this.handler = handlerParam;

            runnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE);
                    context.sendBroadcast(intent);
                }
            };
            // The old client is destroyed on its own thread so init does not block on the
            // teardown. The new client is built right after, without waiting for that thread.
            if (client != null) {
                final WpcfClient oldClient = client;
                Thread thread = new Thread() {
                    public void run() {
                        if (oldClient != null) {
                            try {
                                oldClient.destroy();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                thread.setName("");
                thread.start();
            }
            // Host and port joined as host:port, passed along with the separate host and port
            // values.
            String endPointAddress = serverAddr + ":" + serverPort;
            // The handler created here receives every push and every reply for this client. The
            // numeric arguments are passed through as given.
            client = new WpcfClient("weixinserver", serverAddr, serverPort, userId, "", new WeixinClientHandler(), 9, 20, endPointAddress);
            // Recreated on each init because it is bound to userId. A handler running before this
            // line would find it null.
            noticeDB = new NoticeDB(context, userId);
            client.setToken(token);

            // Read once per init from process-wide preferences. It is used twice below: inside the
            // login package and in the debug line.
            final String uniqueId = ACMForSocketProcess.getString("00000000000000000000000000000000", "unique_key");

            // Pipes on both sides separate the key from the user id inside the package.
            String uniqueKey = "|" + uniqueId + "|";
            // The buffer holds the two 0 flags, the UTF-8 userId and the key, whatever the userId's
            // length. The flip and the copy into bs keep only the bytes actually written.
            final int packageSize = 2 + StringUtil.getBytes(userId, "UTF-8").length + uniqueKey.getBytes().length;
            IoBuffer buf = IoBuffer.allocate(packageSize);
            buf.put((byte) 0);  // pkg header flag

            buf.put(StringUtil.getBytes(userId, "UTF-8"));        // userId
            buf.put(StringUtil.getBytes(uniqueKey, "UTF-8"));// uniqueId

            buf.put((byte) 0); // pkg tailer flag
            buf.flip();
            byte[] bs = new byte[buf.remaining()];
            buf.get(bs);

            StringBuilder str = new StringBuilder();
            str.append(userId).append(":").append(uniqueId);
            LogUtils.debug(TAG, "----" + str.toString());

            // Attached before any connect call below. It stays set on this client, which the
            // reconnect task reuses for every later connect.
            client.setExtendedInformation(bs);
            // Owns the reconnect loop: one chain of scheduled tries at a time, guarded by
            // isReconnecting.
            disconnectedListener = new DisconnectedListener() {

                @Override
                public synchronized void onDisconnected() {
                    LogUtils.error(TAG + ":dis", "onDisconnected()---是否正在连接：" + isReconnecting);
                    if (isReconnecting == false) {
                        isReconnecting = true;
                        doDisconnected();
                    }
                }

                private void doDisconnected() {
                    // A kick by the server only broadcasts and does not reconnect. The flag stays
                    // true on this path, so later disconnect reports are ignored until reconnect()
                    // clears it.
                    if (client.isKickedOutByServer()) {
                        LogUtils.debug(TAG, "异地登陆被踢");
                        Intent intent = new Intent(Constants.ACTION_WEIXIN_LOGIN_IN_OTHER);
                        context.sendBroadcast(intent);
                    } else {
                        // false asks the home page to show its connection indicator. The reconnect
                        // task sends true when it finds the client already logged in.
                        noticeToOthersSocket(false);
                        LogUtils.error(TAG, "断开连接，如果存在网络则" + waitSeconds + "S后重新连接");
                        // An interrupted callback thread schedules nothing and just clears the
                        // flag, so the next disconnect report can start a new chain.
                        if (Thread.currentThread().isInterrupted()) {
                            LogUtils.debug(TAG, "DisconnectedListener:Thread isInterrupted");
                            isReconnecting = false;
                        } else {
                            // The try runs later, using the delay as read now. The increment below
                            // only affects the next chain.
                            ThreadUtils.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Checked again because another path, such as a restored
                                        // network, may have logged in during the delay.
                                        if (!client.isLogined()) {
                                            LogUtils.error(TAG, "DisconnectedListener:begin to connect");
                                            // A false return leaves no retry scheduled here. The
                                            // finally clears the flag, and the next disconnect
                                            // report starts a new chain.
                                            if (client.connect()) {
                                                // Success restores the shortest delay for the next
                                                // outage.
                                                waitSeconds = 3;
                                                // Wakes every caller of sendMessage2WaitResponse
                                                // parked on the login lock.
                                                synchronized (loginStateLock) {
                                                    loginStateLock.notifyAll();
                                                }
                                                // Restarts the sweeper when close has stopped it.
                                                if (cleanSplitedMessageMapThread == null) {
                                                    initAndStartSpliteMsgMap();
                                                }

                                                // The same ready message as the first login, sent
                                                // again on each reconnect.
                                                sendMessage(null, null, new LoginReadyMessage(readyString()));
                                                if (MsgClient.this.onLoginSuccessListener != null) {
                                                    LogUtils.error(TAG, "重连dosomething");
                                                    MsgClient.this.onLoginSuccessListener.doSomething();
                                                }
                                                LogUtils.error(TAG, "DisconnectedListener:connect success");
                                            }
                                        } else {
                                            LogUtils.error(TAG, "重连时发现已登录");
                                            // Another path has already logged in, so the home page
                                            // is told to hide its connection indicator.
                                            noticeToOthersSocket(true);
                                            isReconnecting = false;
                                        }
                                    } catch (WpcfException e) {
                                        LogUtils.error(TAG, e);
                                    } catch (EntryServerException e) {
                                        LogUtils.error(TAG, e);
                                    } catch (EntryServerConnectionException e) {
                                        LogUtils.error(TAG, e);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } finally {
                                        // Always reached, after success, a false connect or any
                                        // exception, so this task never leaves the guard set.
                                        isReconnecting = false;
                                    }
                                }
                            }, waitSeconds * 1000);

                            // Example: the delays go 3, 6, 9 seconds, then 9 for every further
                            // try.
                            if (waitSeconds < 9) {
                                waitSeconds += 3;
                            }
                        }
                    }
                }

            };

            // Registered before the first connect, so every disconnect from now on runs the
            // reconnect logic.
            client.setDisconnectedListener(disconnectedListener);
            try {
                // A false return shows no toast and sends no ready message. Only the exceptions
                // below report anything to the user.
                if (client.connect()) {
                    // Wakes senders that began waiting before this connect finished.
                    synchronized (loginStateLock) {
                        loginStateLock.notifyAll();
                    }
                    // Carries the school id and app version built by readyString.
                    sendMessage(null, null, new LoginReadyMessage(readyString()));
                    if (this.onLoginSuccessListener != null) {
                        LogUtils.error(TAG, "登陆dosomething");
                        this.onLoginSuccessListener.doSomething();
                    }
                }
            } catch (WpcfException e) {
                // Failures are only reported by toast and log. Retrying is left to the disconnect
                // listener.
                ToastUtils.displayTextShort2Handler(context, "连接服务器失败，稍后重试...", handler);
                LogUtils.error(TAG, e);
            } catch (EntryServerException e) {
                // Both entry-server errors, lookup and connection, share one toast text.
                LogUtils.error(TAG, e);
                ToastUtils.displayTextShort2Handler(context, "查找服务器失败，稍后重试...", handler);
            } catch (EntryServerConnectionException e) {
                LogUtils.error(TAG, e);
                ToastUtils.displayTextShort2Handler(context, "查找服务器失败，稍后重试...", handler);
            } catch (Exception e) {
                ToastUtils.displayTextShort2Handler(context, "连接失败，稍后重试...", handler);
                e.printStackTrace();
            }

            // Started whether or not the connect worked, so stale fragments are swept either way.
            if (cleanSplitedMessageMapThread == null) {
                initAndStartSpliteMsgMap();
            }
        }
    }

    /**
     * 同步消息启动维护map
     */
    private void initAndStartSpliteMsgMap() {
        // Background sweeper: every 300 s it drops fragment sets whose last fragment is more than
        // 6 minutes old. Example: a set that stops growing becomes eligible 6 minutes later and is
        // removed at the next sweep, so it can stay up to about 11 minutes.
        cleanSplitedMessageMapThread = new Thread() {
            public void run() {
                while (true) {
                    // 自动检测的时间间隔
                    try {
                        // An interrupt during the sleep restores the flag, so the check below ends
                        // the thread; close relies on this.
                        TimeUnit.SECONDS.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        // ConcurrentHashMap iterators are weakly consistent, so removing entries
                        // while iterating throws no ConcurrentModificationException.
                        for (Map.Entry<String, Date> entry : splitedMessageHelpMap.entrySet()) {
                            Date valueDate = entry.getValue();
                            // Six minutes are added to the last-fragment time; the entry goes when
                            // that moment is already past.
                            Date newDate = DateUtils.addMinute(valueDate, 6);
                            if (newDate.before(new Date())) {
                                // All three maps drop the id together, so progress and fragments
                                // disappear at once.
                                splitedMessageMap.remove(entry.getKey());
                                splitedMessageHelpMap.remove(entry.getKey());
                                messageId2PercentMap.remove(entry.getKey());
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.error(TAG, e);
                    }
                }
            }
        };
        cleanSplitedMessageMapThread.start();
    }

    /**
     * 就绪发送
     */
    public String readyString() {
        // Builds the ready message's JSON: the school id under sId and the version-name resource
        // under ver. Needs setLoginedUser first, since it reads loginedUser.
        JSONObject object = new JSONObject();
        object.put("sId", loginedUser.getSchoolId());
        object.put("ver", AppApplication.getApplication().getResources().getString(R.string.appVerName));
        return object.toString();
    }

    /**
     * 会话通知
     */
    private void noticeToChatPage(String msgId, String toId, String fromUserId, String fromUserName, boolean isGroupKickOut, boolean isCancel) {
        // Tells an open chat screen about one message. isCancel marks a withdrawal, and
        // GroupkickOut marks that the current user was removed from the group.
        Intent in = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE_CHAT);
        in.putExtra("id", msgId);
        in.putExtra("toId", toId);
        in.putExtra("fromUserId", fromUserId);
        in.putExtra("fromUserName", fromUserName);
        in.putExtra("GroupkickOut", isGroupKickOut);
        in.putExtra("isCancel", isCancel);
        context.sendBroadcast(in);
    }

    /**
     * 通知会话消息
     */
    private void noticeToHomePageForChatMsg() {
        // The same broadcast the timer sends. It is called directly where a refresh is wanted at
        // once rather than on the next tick.
        Intent intent = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE);
        context.sendBroadcast(intent);
    }

    /**
     * Asks the home page to refresh from local data, with the LOCAL_REFRESH value under new_msg.
     */
    private void noticeToHomePageForLocalRefresh() {
        Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);
        intent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
        context.sendBroadcast(intent);
    }

    /**
     * 通知首页socket连接状态
     */
    private void noticeToOthersSocket(boolean flag) {
        Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);
        intent.putExtra("socket_no_network", flag);
        // Skips the broadcast when no context is set yet, since this can run from the disconnect
        // path.
        if (context != null) {
            context.sendBroadcast(intent);
            LogUtils.debug(TAG, "通知首页顶部" + (flag ? "隐藏" : "显示") + "socket转圈圈");
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Only reports the network as down to the client. The client is not destroyed, so
        // reconnect() can resume it.
        LogUtils.debug(TAG, "msgClient disconnect");
        if (client != null) {
            client.setSystemNetworkStatus(false);
        }
    }

    /**
     * 重新连接
     */
    public void reconnect() {
        LogUtils.debug(TAG, "msgClient reconnect");
        // Returns early before init, since there is no client or listener yet.
        if (client == null || disconnectedListener == null) {
            return;
        }

        // Clearing the flag lets the next disconnect report start a chain. A delay of 0 makes its
        // first try immediate, and the delay then grows 3, 6, 9 as usual.
        isReconnecting = false;
        waitSeconds = 0;
        client.setSystemNetworkStatus(true);
    }

    /**
     * 关闭
     */
    public void close() {
        LogUtils.debug(TAG, "close msgClient");
        // Stops the sweeper and destroys the client but leaves the timer running; closeTimer stops
        // that separately.
        if (cleanSplitedMessageMapThread != null) {
            cleanSplitedMessageMapThread.interrupt();
            cleanSplitedMessageMapThread = null;
        }
        if (client != null) {
            try {
                client.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭定时器
     */
    public void closeTimer() {
        // A cancelled Timer cannot schedule again, so refresh coalescing stops for the life of
        // this instance.
        try {
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, "close timer error");
        }
    }

    /**
     * 是否已登录？
     */
    public boolean isLogined() {
        // False before the first init.
        return client == null ? false : client.isLogined();
    }

    /**
     * Time of the last actual vibration. doVibration compares against it to keep vibrations 2
     * minutes apart.
     */
    private long lastVibratTime = 0L;
    /**
     * True while a reconnect try is scheduled or running. The listener, the reconnect task and
     * reconnect() all write it, hence volatile.
     */
    private volatile boolean isReconnecting = false;

    /**
     * Monitor that senders wait on until a connect succeeds; it is notified after each successful
     * connect.
     */
    private final Object loginStateLock = new Object();

    /*
     * 要回复消息的发送
     */
    public AbstractMessage sendMessage2WaitResponse(String toUserName, String messageId, AbstractMessage message, long timeOutMillis) throws TimeoutException {
        LogUtils.debug("ThreadId:msgClient", Thread.currentThread().getThreadGroup().getName() + ":" + Thread.currentThread().getThreadGroup().toString() + ":" + Thread.currentThread().getThreadGroup().activeCount() + ":" + Thread.currentThread().getThreadGroup().activeGroupCount());
        LogUtils.debug("ThreadId:msgClient", "sendForResp : " + Thread.currentThread().getId() + ":" + Thread.currentThread().getName() + ":" + message.getClass().getSimpleName());
        // Sends one message and blocks until its reply arrives or the limit passes. It returns
        // null when there is no client and throws TimeoutException when the login or the reply
        // never comes; otherwise it returns what messageResponsed stored under the message id.
        // Callers in this class test the result with instanceof, so a null or unexpected reply
        // type is simply skipped.
        if (client == null) {
            return null;
        }
        long startTimeMillis = System.currentTimeMillis();
        LogUtils.debug(TAG + ":sendMessage2WaitResponse", "startTimeMillis = " + startTimeMillis);
        synchronized (loginStateLock) {
            // Only a logged-out client makes the caller wait, for at most the static 10 s.
            if (!client.isLogined()) {
                try {
                    loginStateLock.wait(timeOut);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the timeout is reported.
                    Thread.currentThread().interrupt();
                    LogUtils.debug(TAG + ":sendMessage2WaitResponse", "loginStateLock InterruptedException");
                    saveRespLog(message.getClass().getSimpleName() + ":loginStateLock InterruptedException");
                    throw new TimeoutException("timeout");
                }
                // Elapsed time is measured from startTimeMillis, so the login wait also counts
                // against the caller's limit in the response check below. For example, with 6 s
                // given, 4 s spent waiting here leaves 2 s before that check reports a timeout.
                if ((System.currentTimeMillis() - startTimeMillis) >= timeOut) {

                    // Calling the listener here starts a reconnect chain, unless one is already
                    // pending.
                    if (disconnectedListener != null) {
                        disconnectedListener.onDisconnected();
                    }

                    LogUtils.debug(TAG + ":sendMessage2WaitResponse", "loginStateLock wait timeout");
                    saveRespLog(message.getClass().getSimpleName() + ":loginStateLock wait timeout-clientLockState:" + client.isLogined());
                    throw new TimeoutException("timeout");
                }
            }
        }
        // A caller-supplied id is kept so the caller can match the reply it expects; otherwise a
        // fresh id is made.
        if (StringUtils.isEmpty(messageId)) {
            messageId = UUIDUtils.createId();
        }
        AbstractMessageWrap amw = new AbstractMessageWrap();
        // Registered before sending, so a reply that arrives before this thread reaches the wait
        // still finds its wrapper and is kept.
        messageId2RespMsgMap.put(messageId, amw);
        LogUtils.debug(TAG + ":sendMessage2WaitResponse", "start to send Message");

        // 发送
        client.sendMessage(messageId, message.getCommand(), message.getBytes(), toUserName);
        LogUtils.debug(TAG + ":sendMessage2WaitResponse", "wait for Resp");
        synchronized (amw) {

            //wait
            try {
                // A reply stored before this block is not waited for. Otherwise this waits the
                // caller's full limit again rather than the time remaining, so one call can block
                // for close to 10 s plus that limit in total.
                if (amw.message == null) {
                    amw.wait(timeOutMillis);
                }
                LogUtils.debug(TAG + ":sendMessage2WaitResponse", "wait timeout or notify");
            } catch (InterruptedException e) {
                // Removed on interrupt, so a late reply no longer finds a wrapper.
                messageId2RespMsgMap.remove(messageId);
                LogUtils.debug(TAG + ":sendMessage2WaitResponse", "resp InterruptedException");
                saveRespLog(message.getClass().getSimpleName() + ":resp InterruptedException");
                throw new TimeoutException("timeout");
            }

            // Past the limit, the slot decides: null means timeout, while a reply that came just
            // in time is still returned. Example: with a 6000 ms limit, a reply stored at 5990 ms
            // and a wake at 6001 ms, the reply is returned.
            if ((System.currentTimeMillis() - startTimeMillis) >= timeOutMillis) {
                AbstractMessage resp = messageId2RespMsgMap.remove(messageId).message;
                if (resp == null) {
                    LogUtils.debug(TAG + ":sendMessage2WaitResponse", "resp Null");
                    saveRespLog(message.getClass().getSimpleName() + ":resp Null");
                    throw new TimeoutException("timeout");
                } else {
                    LogUtils.debug(TAG + ":sendMessage2WaitResponse", "resp message");
                    return resp;
                }
            }
        }
        // Before the limit, whatever the slot holds is returned. Both paths remove the map entry.
        return messageId2RespMsgMap.remove(messageId).message;
    }

    /*
     * 不需要回复消息的发送
     */
    public boolean sendMessage(String toUserName, String messageId, AbstractMessage message) {

        // Fire-and-forget send that still blocks until the write completes. Returns false when not
        // logged in or when the write did not go through. A missing network only logs, and the
        // write is still tried.
        if (!isLogined()) {
            LogUtils.debug(TAG + ":sendMessage", "client closed");
            return false;
        } else {
            if (!ContextUtils.isNetworkAvailable(context)) {
                LogUtils.debug(TAG + ":sendMessage", "network none");
            }
        }
        if (StringUtils.isEmpty(messageId)) {
            messageId = UUIDUtils.createId();
        }
        LogUtils.debug(TAG + ":sendMessage", "loginLock");
        // Checked again on the client itself right before writing, since the session can drop
        // after the first check.
        if (!client.isLogined()) {
            return false;
        }
        boolean result = false;
        LogUtils.debug(TAG + ":sendMessage", "begin send:" + message.getClass().getSimpleName());
        if (message instanceof LoginReadyMessage) {
            LoginReadyMessage msg = (LoginReadyMessage) message;
            LogUtils.debug(TAG + ":sendMessage", message.getClass().getSimpleName() + ":" + msg.getParams());
        }
        // toUserName goes to the client with the command and the bytes. Callers here pass null or
        // a user id.
        WriteFuture future = client.sendMessage(messageId, message.getCommand(), message.getBytes(), toUserName);

        //wait
        try {
            // await has no time limit, so the caller blocks until the write finishes or fails. An
            // interrupt ends the wait with the flag restored; the future may then not be done,
            // which gives false.
            future.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Both checks are needed, since a future that is done can also stand for a failed write.
        if (future.isDone() && future.isWritten()) {
            LogUtils.debug(TAG + ":sendMessage", "send success");
            result = true;
        } else {
            LogUtils.debug(TAG + ":sendMessage", "send failed");
        }
        return result;
    }

    /*
     * 要分割多次发送的发送
     */
    public boolean sendSplitedMessages(String toUserName, String messageId, AbstractMessage... splitedMessages) {
        // Sends every fragment under one message id, the key the receiver groups fragments by. It
        // stops at the first failed send, or when the thread is interrupted, and returns false; it
        // returns true only after every fragment went out. An empty argument list returns true
        // once the login and network checks pass.
        boolean result = false;
        if (!isLogined()) {
            return result;
        } else {
            // Unlike sendMessage, no network means no attempt at all.
            if (!com.selmelia.andframe.bigapple.utils.ContextUtils.hasNetwork(context)) {
                return result;
            }
        }

        int splitedMessageCount = splitedMessages.length;
        LogUtils.debug("debug.out", "splitedMessageCount:" + splitedMessageCount);

        if (StringUtils.isEmpty(messageId)) {
            messageId = UUIDUtils.createId();
        }
        for (AbstractMessage m : splitedMessages) {
            boolean success = sendMessage(toUserName, messageId, m);
            if (success && !Thread.currentThread().isInterrupted()) {
                continue;
            } else {
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Set from outside and read by every handler. It must be set before init, because readyString
     * and the handlers dereference it.
     */
    private volatile LoginedUser loginedUser;
    private TimerTask timerTask = null;
    /**
     * Field initializers run before the constructor body wherever they stand in the class, so the
     * timer already exists when the constructor schedules on it.
     */
    private Timer timer = new Timer();

    /**
     * Must be called before init, which hands this context to NoticeDB.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setLoginedUser(LoginedUser loginedUser) {
        this.loginedUser = loginedUser;
    }


    /**
     * 处理MsgDetail中扩展字段
     *
     * @param msgType
     * @param contentStr
     * @param mId
     * @param extJson
     * @return
     */
    private static Map<String, String> dealExtJson(MsgType msgType, String contentStr, String mId, String extJson) {
        // Maps one message's raw content and ext JSON onto the content column and five extension
        // columns. The result always holds all seven keys. TEXT and NOTICE keep the raw content; a
        // type without a case leaves every value null, content included. IMAGE and VOICE also
        // start a download of the URL in contentStr into the chat image or voice folder under the
        // message id. Example: VOICE id m1 with ext len 5 gives content m1, contentExt 5 and
        // contentExtOne the URL.
        String content = null;
        String contentExt = null;
        String contentExtOne = null;
        String contentExtTwo = null;
        String contentExtThree = null;
        String contentExtFour = null;
        String contentExtFive = null;

        Map<String, String> result = new HashMap<String, String>();

        JSONObject object = null;
        // A missing ext becomes an empty object, so every getString below returns null instead of
        // failing.
        if (Validators.isEmpty(extJson)) {
            object = new JSONObject();
        } else {
            object = JSON.parseObject(extJson);
        }

        switch (msgType) {
            case TEXT:
                content = contentStr;
                break;
            case IMAGE:
                contentExt = contentStr;
                // Images are saved under the message id, with a trailing m path part.
                String savePath = Constants.IMAGE_PATH_CHAT + mId + "/m";
                FileUtils.loadVoiceUrl(contentExt, savePath);
                // The stored content for an image is the MD5 of its URL; the URL itself goes into
                // contentExt.
                content = SecurityUtils.encodeByMD5(contentExt);
                contentExtOne = object.getString("picsTip");
                break;
            case VOICE:
                contentExt = contentStr;
                // A voice file is named after the message id plus .amr.
                String voicePath = Constants.VOICE_PATH + mId + ".amr";
                FileUtils.loadVoiceUrl(contentExt, voicePath);
                // content holds the message id, so the voice file name can be rebuilt from it. The
                // URL moves to contentExtOne and the length takes contentExt.
                content = mId;
                contentExtOne = contentExt;
                contentExt = object.getString("len");
                break;
            case NOTICE:
                content = contentStr;
                break;
            case SHARE:
                // A share keeps its icon, title, pId, head, name and smark in the five extension
                // columns, with the raw text as content.
                content = contentStr;
                contentExt = object.getString("sIcon");
                contentExtOne = object.getString("sTitle");
                contentExtTwo = object.getString("pId");
                contentExtThree = object.getString("sHead");
                contentExtFour = object.getString("sName");
                contentExtFive = object.getString("smark");
                break;
            case DOC:
                // A document keeps its name, type, size and id in the extension columns.
                content = contentStr;
                contentExt = object.getString("docName");
                contentExtOne = object.getString("docType");
                contentExtTwo = object.getString("docSize");
                contentExtThree = object.getString("docId");
                break;
            case CIRCLE:
                // A circle card keeps the circle's name, icon and brief in the extension columns.
                content = contentStr;
                contentExt = object.getString("cName");
                contentExtOne = object.getString("cIcon");
                contentExtTwo = object.getString("cBrief");
                break;
            default:
                break;
        }

        result.put("content", content);
        result.put("contentExt", contentExt);
        result.put("contentExtOne", contentExtOne);
        result.put("contentExtTwo", contentExtTwo);
        result.put("contentExtThree", contentExtThree);
        result.put("contentExtFour", contentExtFour);
        result.put("contentExtFive", contentExtFive);

        return result;
    }

    /**
     * 把信息合并成一条后处理
     * 1、如果没有符合条件的消息，不处理
     * 2、计算出lastMsgDetailSub
     * 3、把所有新的消息插入到数据库
     * 4、返回lastMsgDetailSub
     *
     * @param context
     * @param handler
     * @param bigBagMsgMessage
     * @param msgDetailSub
     * @return
     */
    public static MsgDetailSub dealBagMsgMessageList(Context context, Handler handler,
            ToClientBigBagMsgMessage bigBagMsgMessage, String userId, MsgDetailSub msgDetailSub) {
        // Merges one server batch of history into local storage for a conversation. It first
        // removes the pending-history record for msgDetailSub's id. When the batch is non-empty,
        // it may write a new record that points at the batch's first message, and it stores every
        // message. Returns the new record, or null when none was written.
        MsgDetailSub newTag = null;

        String toId = bigBagMsgMessage.getToId();
        int toType = bigBagMsgMessage.getToType();

        List<BagMsgMessage> bagMsgMessages = bigBagMsgMessage.getBagMsgs();

        MsgDetailSubDaoAdapter msgDetailSubDaoAdapter = DBManager.getMsgDetailSubDaoAdapter();
        // Removed even when the batch is empty, in which case the method returns null and no
        // record remains.
        msgDetailSubDaoAdapter.removeMsgDetailSub(userId, toType, toId, msgDetailSub.getMsgId());

        if (!Validators.isEmpty(bagMsgMessages)) {
            Set<String> msgIds = new HashSet<String>();
            // The batch's first element anchors the new record and decides whether the batch was
            // already stored.
            BagMsgMessage m = bagMsgMessages.get(0);

            MsgDetail msgDetail = DBManager.getMsgDetailDaoAdapter().getMsgDetail(m.getMsgId(), userId);
            boolean isExist = false;
            if (msgDetail != null) {
                isExist = true;
            }

            //把最后一条放到临时会话里面
            if (msgDetailSub.getMsgUnget() != 0 || !isExist) {
                // A record is kept when the server still had messages or when the anchor is new.
                // The remaining count shrinks by the batch size, floored at 0: 50 left minus a
                // batch of 20 gives 30, and 10 left minus 20 gives 0.
                int msgUnget = msgDetailSub.getMsgUnget() - bagMsgMessages.size();
                if (msgUnget < 0) {
                    msgUnget = 0;
                }
                newTag = new MsgDetailSub(userId, toType, toId, m.getMsgId(), m.getSendTime(), msgUnget);
                msgDetailSubDaoAdapter.addDetailSubs(newTag);
            }

            Date creationTime;

            //把消息数组转换为消息明细并且插入到数据库
            for (BagMsgMessage bagMsgMessage : bagMsgMessages) {
                // Both date fields of every stored row take the send time.
                creationTime = bagMsgMessage.getSendTime();
                String json = bagMsgMessage.getExt();
                boolean isCancel = false;
                int needBack = 0;
                if (!Validators.isEmpty(json)) {
                    JSONObject object = JSON.parseObject(json);
                    if (object != null) {
                        if (object.getIntValue("isCancel") == 1) {
                            isCancel = true;
                        } else {
                            isCancel = false;
                        }
                        needBack = object.getIntValue("needBack");
                    }
                }

                // Receipts are gathered only for messages that asked for one and were not
                // withdrawn.
                if (needBack == 1 && !isCancel) {
                    msgIds.add(bagMsgMessage.getMsgId());
                }

                // A withdrawal is stored as a placeholder row with type -1 and empty content;
                // nothing more is done for it.
                if (isCancel) {
                    MsgDetail cancel = new MsgDetail(bagMsgMessage.getMsgId(), userId, bagMsgMessage.getFromUserId(),
                            toType, toId, false, -1, "", bagMsgMessage.getSendTime(), VoiceMsgType.UNREAD,
                            ChatSendEnum.READED.getValue(), needBack, creationTime);
                    DBManager.getMsgDetailDaoAdapter().addDetailForCancelMsg(cancel);
                    continue;
                }

                // The raw bytes are decoded as UTF-8 before the ext mapping.
                String contentStr = StringUtil.newString(bagMsgMessage.getContent(), "UTF-8");
                LogUtils.debug(TAG, "------" + contentStr);
                boolean isNotice;
                if (bagMsgMessage.getMsgType() == MsgType.NOTICE.getValue()) {
                    isNotice = true;
                } else {
                    isNotice = false;
                }

                // May start file downloads for image and voice messages.
                Map<String, String> map = dealExtJson(MsgType.valueOf(bagMsgMessage.getMsgType()), contentStr,
                        bagMsgMessage.getMsgId(), json);
                String content = map.get("content");
                String contentExt = map.get("contentExt");
                String contentExtOne = map.get("contentExtOne");
                String contentExtTwo = map.get("contentExtTwo");
                String contentExtThree = map.get("contentExtThree");
                String contentExtFour = map.get("contentExtFour");
                String contentExtFive = map.get("contentExtFive");

                // A notice whose content begins with "1#" is shown as a toast of the part after
                // the '#', when there is one, and is not written to the database.
                if (isNotice) {
                    String[] str = content.split("#");
                    if (str[0].equals("1")) {
                        if (str.length > 1) {
                            ToastUtils.displayTextShort2Handler(context, str[1], handler);
                        }
                        continue;
                    }
                }
                // Stored with the unread voice state and the READED send state, the same as the
                // online path.
                MsgDetail detail = new MsgDetail(bagMsgMessage.getMsgId(), userId, bagMsgMessage.getFromUserId(),
                        toType, toId, false, bagMsgMessage.getMsgType(), content, bagMsgMessage.getSendTime(),
                        VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);
                detail.setContentExt(contentExt);
                detail.setContentExtOne(contentExtOne);
                detail.setContentExtTwo(contentExtTwo);
                detail.setContentExtThree(contentExtThree);
                detail.setContentExtFour(contentExtFour);
                detail.setContentExtFive(contentExtFive);
                DBManager.getMsgDetailDaoAdapter().addDetails(detail);
            }

            //将合并消息中的未读标记为已读
            if (!Validators.isEmpty(msgIds)) {
                // Only one-to-one chats report receipts; ids gathered for group batches are
                // dropped. The service broadcast carries isRead 0, the ids, and the peer's id
                // under userId.
                if (toType == ToType.USER.getValue()) {
                    ArrayList<String> msgList = new ArrayList<String>();
                    msgList.addAll(msgIds);
                    Intent intent = new Intent(Constants.MSG_CLIENT_SERVICE_BROADCAST);
                    intent.putExtra("broadcast.type", 2);
                    intent.putExtra("isRead", 0);
                    intent.putStringArrayListExtra("msgIds", msgList);
                    intent.putExtra("userId", toId);
                    context.sendBroadcast(intent);
                }
            }
        }
        return newTag;
    }

    /**
     * 通知到窗体
     *
     * @param toId
     * @param isNotifyInForeground true,则在前台的时候也通知；false,则在前台的时候不通知
     * @param intent
     */
    @SuppressWarnings ( "deprecation")
    private void notifyToWindow(String content, String title, String toId, boolean isNotifyInForeground, Intent intent) {
        // Raises the alert for one event. In the background it always calls showNoticeInTop and
        // tries vibration and sound. In the foreground it acts only when isNotifyInForeground is
        // set, and then shows the banner only when the chat_notice switch for toId is on. setFlags
        // replaces rather than adds, so the intent keeps only this flag from here on.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (DeviceUtils.isApplicationBroughtToBackground(context)) {
            LogUtils.debug(TAG, "程序在后台");
            showNoticeInTop(content, title, toId, intent, true);
            doVibration();
            playVoice();
        } else {
            if (isNotifyInForeground) {
                LogUtils.debug(TAG, "程序在前台");
                // Per-conversation switch, read from process preferences for the logged-in user.
                boolean isChatNotice = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "chat_notice:" + toId);

                if (isChatNotice) {
                    LogUtils.debug(TAG, "不在聊天界面");
                    showNoticeInTop(content, title, toId, intent, false);
                } else {
                    LogUtils.debug(TAG, "在聊天界面");
                }
                // Vibration and sound still run in the foreground when the banner is suppressed.
                doVibration();
                playVoice();
            }
        }
    }

    /**
     * Posts the status-bar notification only when the user's new_msg switch is on; otherwise it
     * does nothing. toId becomes the notification tag.
     */
    @SuppressWarnings ( "deprecation")
    private void showNoticeInTop(String content, String title, String toId, Intent intent, boolean backGround) {
        boolean isNotice = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "new_msg");
        if (isNotice) {
            // A random request code gives every notification its own PendingIntent, so a later one
            // does not replace an earlier one's extras. FLAG_ONE_SHOT lets each be used once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Defaults to the app name when no title is given.
            String tit = LocalizationHelper.getAppName();
            if (!Validators.isEmpty(title)) {
                tit = title;
            }
            // Image tags are stripped from the ticker and the text.
            String subTil = StringUtil.filterImgTag(content);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            int smallLogo = AreaPackageConfig.getLogo(context);
            // From Lollipop on, a dedicated notification icon replaces the logo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                smallLogo = AreaPackageConfig.getNotificationIcon(context);
            }
            // The light blinks 1000 ms on and 300 ms off, and tapping the notification dismisses
            // it.
            Notification notification = builder.setContentIntent(contentIntent).setSmallIcon(smallLogo)
                    .setTicker(subTil).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(tit)
                    .setContentText(subTil).setLights(0xFF00, 1000, 300).setContentIntent(contentIntent).build();
            // The launcher badge is only updated for background alerts. It is skipped for the
            // clazzMessage tag on devices whose manufacturer string matches the one checked.
            if (backGround) {
                // oppo设备上班级消息不设置app图标右上角的数字提示
                if (!(Build.MANUFACTURER.toLowerCase().contains("oppo") && toId.equals("clazzMessage"))) {
                    BadgeUtils.setBadgeCountInBackground(context, notification, toId);
                }
            }

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The numeric id is the same for every call, so only the tag tells notifications
            // apart. A new alert for the same toId replaces the previous one.
            notificationManager.notify(toId, 1314312973, notification);
        }
    }

    /**
     * 振动
     */
    public void doVibration() {
        // Vibrates for 500 ms, at most once every 120 s, and only when the user's shake switch is
        // on. Example: after a vibration at 0 s, a message at 100 s gives none, while one at 121 s
        // vibrates and restarts the interval.
        long currentTimeMills = System.currentTimeMillis();

        boolean isIntervalPassed = (currentTimeMills - lastVibratTime) > 120 * 1000;

        boolean isNoticeShake = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "new_msg_shake");

        if (isNoticeShake && isIntervalPassed) {
            lastVibratTime = System.currentTimeMillis();
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }
    }

    /**
     * 播放声音
     */
    public void playVoice() {
        // Plays the default notification tone through the shared player. It does nothing when the
        // player is already playing, the sound switch is off or the notification volume is 0. Any
        // failure, such as a missing ringtone URI, is logged and swallowed.
        MediaPlayer player = GlobalMediaPlayerModel.getInstance().getPlayer();
        try {
            boolean isNoticeSound = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "new_msg_sound");
            if (!player.isPlaying() && isNoticeSound) {
                //ACM中sound为true 并且通知音量不为零的时候,播放音频
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                    return;
                }
                // reset returns the shared player to idle so a new data source can be set.
                player.reset();
                Uri alert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION); //获取系统默认通知铃声
                player.setDataSource(context, alert);
                LogUtils.debug(TAG, alert.toString());
                player.prepare();
                player.start();
                LogUtils.debug(TAG, "play voice");
                // After playback the player is reset again, ready for the next call.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.reset();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, e.toString());
        }
    }

    /**
     * Fetches the user over HTTP only when no local row exists. It runs inline on the calling
     * thread.
     */
    private void updateEtohUserInfo(String userId) {
        EtohUser user = DBManager.getEtohUserDaoAdapter().getEtohUser(userId);
        if (user == null) {
            List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userId);
            DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
        }
    }

    /**
     * 把返回日志记录到文件中
     */
    public static void saveRespLog(String str) {
        // Appends a SOCKET: line, with a timestamp to the second and the text, to respLog.log,
        // creating the log folder first.
        StringBuilder builder = new StringBuilder();
        builder.append("SOCKET:");
        builder.append(DateUtils.date2StringBySecond(new Date())).append("：");
        builder.append("\t").append(str);

        File file = new File(Constants.LOG_OUT_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtils.writeLogcat(builder.toString(), Constants.LOG_OUT_PATH + "respLog.log", AppApplication.getApplication());
    }

    /**
     * 更新群详情，与本地相对照，需要同步本地字段
     *
     * @param groupId
     * @return
     */
    public GroupDetailResponse updateGroupInfoFull(String groupId, MsgGroup msgGroup) {

        // Same as the three-argument form, with isFromQrCode false.
        return updateGroupInfoFull(groupId, msgGroup, false);
    }

    /**
     * 更新群详情，与本地相对照，需要同步本地字段<br>
     * <~和updateGroupInfo的区别是本方法需要使用人员HTTP接口获取人员的个人信息，不想使用本接口的地方调updateGroupInfo>
     *
     * @param groupId 群组Id
     * @param msgGroup 本地的群组对象
     * @param isFromQrCode 是否是 来自二维码
     * @return
     */
    public GroupDetailResponse updateGroupInfoFull(String groupId, MsgGroup msgGroup, boolean isFromQrCode) {
        // Refreshes the group over the socket, then fetches over HTTP every member that has no
        // local user row. With no local group, the fixed hash literal is sent in place of a member
        // hash. Blocks for the whole request.
        Set<String> userIds = new HashSet<String>();
        //MsgGroup 可能时null
        GroupDetailResponse response = updateGroupInfo(groupId, msgGroup == null ? "00000000000000000000000000000000"
                : msgGroup.getMemberHash(), userIds, isFromQrCode);
        userIds = response.getUserIds();
        // Only ids missing from the user table are queried.
        Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(userIds);
        userIds.removeAll(existsSet);
        if (!userIds.isEmpty()) {
            // 如果群内有人员本地不存在，就去用人员接口拿
            List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userIds.toArray(new String[userIds.size()]));
            DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
        }
        return response;
    }

    /**
     * 更新群详情，判断是否与本地同步，同步则需要更新本地的一些字段
     *
     * @param groupId
     * @param memberHash，群成员的Md5
     * @return
     */
    public GroupDetailResponse updateGroupInfo(String groupId, String memberHash, Set<String> userIds) {

        // Same as the four-argument form, with isFromQrCode false.
        return updateGroupInfo(groupId, memberHash, userIds, false);
    }

    /**
     * 更新群详情，判断是否与本地同步，同步则需要更新本地的一些字段
     *
     * @param groupId
     * @param memberHash，群成员的Md5
     * @param userIds，返回的群成员id
     * @param isFromQrCode，是否是来自二维码
     * @return
     */
    public GroupDetailResponse updateGroupInfo(String groupId, String memberHash, Set<String> userIds,
            boolean isFromQrCode) {
        // Sends a group-detail request and waits up to 6 s for the reply, plus any wait for login.
        // The reply goes to JsonRespHandleUtils, which fills userIds and returns a state; a
        // timeout or another reply type leaves 0. Callers here read 1 as still a member and 2 as
        // dissolved. Always returns a new response, never null.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("groupId", groupId);
        map.put("memberHash", memberHash);
        // The stored nickname update time for this group is sent as updateTime.
        long time = ACMForSocketProcess.getLong(loginedUser.getUserId(),
                "group.nickname.updatetime" + groupId);
        LogUtils.debug(TAG, "请求群资料接口时间戳time：" + time + "，memberHash：" + memberHash);
        map.put("updateTime", time);
        // The flag is sent as 1 or 0.
        map.put("isFromQrcode", isFromQrCode ? 1 : 0);
        String jsonParams = NewTypeSocketUtil.getJsonStringParams(map);
        GroupDetailVersionII detailVersionII = new GroupDetailVersionII(jsonParams);
        String mId = UUIDUtils.createId();
        int state = 0;
        try {
            AbstractMessage resp = sendMessage2WaitResponse(null, mId, detailVersionII, 6000);
            if (resp instanceof GroupDetailVersionIIResp) {
                GroupDetailVersionIIResp rm = (GroupDetailVersionIIResp) resp;
                state = JsonRespHandleUtils.handleGroupDetailVersionIIResp(context, rm.getReturnJson(), groupId, userIds,
                        loginedUser, isFromQrCode);
            }
        } catch (TimeoutException e) {
            LogUtils.error(TAG, "获取群组详情失败！");
            state = 0;
        }
        return new GroupDetailResponse(userIds, state);

    }

    /**
     * Asks the server to add members to an existing group, through the group-create request with
     * isNew 0. The result is broadcast either as success, with the raw reply JSON and the member
     * ids, or as a timeout. A null reply or another reply type broadcasts nothing.
     */
    public void addGroupMember(ArrayList<String> memberUserIds, String msgGroupId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("groupId", msgGroupId);
        map.put("groupName", "");
        map.put("isNew", 0);
        map.put("masterId", "");
        map.put("memberIds", memberUserIds);
        String jsonParams = NewTypeSocketUtil.getJsonStringParams(map);
        GroupCreateVerisonII groupCreateVerisonII = new GroupCreateVerisonII(jsonParams);
        try {
            LogUtils.debug("groupMember", "发送加人协议");
            AbstractMessage resp = sendMessage2WaitResponse(null, null, groupCreateVerisonII, 6000);
            if (resp instanceof GroupCreateVerisonIIResp) {
                LogUtils.debug("groupMember", "加人协议响应");
                GroupCreateVerisonIIResp gr = (GroupCreateVerisonIIResp) resp;

                Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_ADD_UPLOAD);
                intent.putExtra("isSuccess", true);
                intent.putExtra("respJson", gr.getReturnJson());
                intent.putExtra("memberUserIds", memberUserIds);
                context.sendBroadcast(intent);
            }
        } catch (TimeoutException e) {
            Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_ADD_UPLOAD);
            intent.putExtra("isSuccess", false);
            intent.putExtra("isTimeOut", true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * 将其他人移除群组
     *
     * @param toId          群组Id
     * @param etohUser      人员对象
     * @param portraitKey   头像key
     */
    public void removeGroupMember(String toId, EtohUser etohUser, String portraitKey) {
        // Removes one member through a group-exit request. The broadcast carries the server's
        // success flag, the new group hash and the portrait key passed in. A timeout sends
        // isTimeOut instead, and any other reply broadcasts nothing.
        GroupExitMessage message = new GroupExitMessage(toId, etohUser.getUserId());
        try {
            LogUtils.debug("groupMember", "发送删人协议");
            AbstractMessage resp = sendMessage2WaitResponse(null, null, message, 6000);
            if (resp instanceof GroupExitRespMessage) {
                LogUtils.debug("groupMember", "删人协议响应");
                GroupExitRespMessage m = (GroupExitRespMessage) resp;

                Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_DELETE_UPLOAD);
                intent.putExtra("isSuccess", true);
                intent.putExtra("etohUser", etohUser);
                intent.putExtra("responseSuccess", m.isSuccess());
                intent.putExtra("groupHash", m.getGroupHash());
                intent.putExtra("icon", portraitKey);
                context.sendBroadcast(intent);
            }
        } catch (TimeoutException e) {
            Intent intent = new Intent(Constants.ACTION_GROUP_PORTRAIT_DELETE_UPLOAD);
            intent.putExtra("isSuccess", false);
            intent.putExtra("isTimeOut", true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Writes to chatRec.log only in dev mode.
     */
    public void logChatRec(String str) {
        if (ApplicationConfigHelper.isDevMode()) {
            FileUtils.logToFile(com.selmelia.weike.android.util.DateUtils.currentDate2String() + "-------" + str + "\n", Constants.LOG_OUT_PATH + "/chatRec.log");
        }
    }

    /**
     * Receives every push and every reply from the client. Pushes go to receivedMessage, which
     * assembles fragments and dispatches on type; replies go to messageResponsed, which wakes the
     * matching waiter.
     */
    private class WeixinClientHandler implements WpcfClientHandler {
        /**
         * Left empty: kicks are handled in the disconnect listener through isKickedOutByServer.
         */
        @Override
        public void kickedOutByServer() {
        }

        /**
         * 分割合并逻辑
         * 
         * @param messageId
         * @param msg
         * @return 当前合并的message，若没有合并好，则返回null
         */
        private AbstractMessage filterSplitedMessageToRealMessage(String messageId, SplitedMessage msg) {
            // Adds one fragment and returns the whole message once every fragment is in and checks
            // out; otherwise returns null. Completeness is judged from fragment 0's count, so
            // nothing is assembled before fragment 0 arrives. Interning makes equal ids the same
            // String object, which the notifyAll below uses as its monitor.
            messageId = messageId.intern();
            ConcurrentMap<Integer, SplitedMessage> splitedMessageMap = MsgClient.this.splitedMessageMap.get(messageId);
            if (splitedMessageMap == null) {
                splitedMessageMap = new ConcurrentHashMap<Integer, SplitedMessage>();
                // putIfAbsent settles a race between two fragments of the same id: the loser
                // adopts the winner's map, so no fragment is lost.
                ConcurrentMap<Integer, SplitedMessage> temp = MsgClient.this.splitedMessageMap.putIfAbsent(messageId,
                        splitedMessageMap);
                if (temp != null) {
                    splitedMessageMap = temp;
                }
            }
            // Refreshed on every fragment, so the sweeper only drops sets that stopped growing.
            MsgClient.this.splitedMessageHelpMap.put(messageId, new Date());
            // Keyed by sequence, so a repeated fragment overwrites its copy instead of raising the
            // count.
            splitedMessageMap.put(msg.getSequence(), msg);

            // Example: 3 of 4 fragments give 75; 4 of 4 give 100, which is stored as 99.
            int percent = (int) (splitedMessageMap.size() * 100.0 / msg.getSplitedNum());
            if (percent >= 100) {
                percent = 99;
            }
            MsgClient.this.messageId2PercentMap.put(messageId, percent);

            synchronized (messageId) {
                // Wakes any thread that waits on this id for progress.
                messageId.notifyAll();
            }

            SplitedMessage firstMsg = splitedMessageMap.get(0);
            AbstractMessage resultMsg = null;
            if (firstMsg == null) {
                // 还没有碎片
            } else if (firstMsg.getSplitedNum() == splitedMessageMap.size()) {
                // 所有碎片都已经接收好
                MsgClient.this.splitedMessageMap.remove(messageId);
                MsgClient.this.splitedMessageHelpMap.remove(messageId);
                // The values of a ConcurrentHashMap come in no set order, so the fragments are
                // sorted by sequence before joining.
                List<SplitedMessage> list = new ArrayList<SplitedMessage>(splitedMessageMap.values());
                Collections.sort(list, new Comparator<SplitedMessage>() {
                    @Override
                    public int compare(SplitedMessage o1, SplitedMessage o2) {
                        return o1.getSequence() - o2.getSequence();
                    }
                });
                // Sized to the original length. The bodies together must fit, since ByteBuffer.put
                // throws on overflow.
                ByteBuffer buf = ByteBuffer.allocate(firstMsg.getOriginalLength());
                for (SplitedMessage m : list) {
                    buf.put(m.getBody());
                }
                buf.flip();

                byte[] bs = new byte[buf.remaining()];
                buf.get(bs);
                // A shorter total yields null; the fragments are already gone from the maps.
                if (bs.length != firstMsg.getOriginalLength()) {
                    // 正常程序不应该走这个分支
                } else {
                    String md5 = SecurityUtils.encodeByMD5(bs);
                    // A checksum mismatch also yields null after the fragments were dropped, so
                    // the whole message must arrive again.
                    if (!md5.equals(firstMsg.getMd5())) {
                        LogUtils.error(TAG, "md5不一致");
                    } else {
                        LogUtils.debug(TAG, "bs.length:" + bs.length);
                        // The joined bytes are decoded under the original command, giving the
                        // message as if it had arrived whole.
                        resultMsg = AbstractMessage.fromBytes(firstMsg.getOriginalCommand(), bs);
                    }
                }
            } else {
                // 碎片没收集齐
            }

            return resultMsg;
        }

        /**
         * Entry point for server pushes. Bytes that decode to nothing are ignored, fragments wait
         * until complete, and the whole message is routed by type. Many handlers acknowledge to
         * the server first and then update storage and the UI.
         */
        @Override
        public void receivedMessage(IoSession session, String serverName, String messageId, int command,
                                    byte[] messageBody) {
            LogUtils.debug(TAG, "receivedMessage----command=" + command + ",byte[] size = " + messageBody.length);
            LogUtils.debug(TAG + "mytime", "mytime:" + (new Date()).getTime());
            AbstractMessage message = AbstractMessage.fromBytes(command, messageBody);
            if (message == null) {
                return;
            }
            LogUtils.debug(TAG, "MessageType = " + message.getClass());
            // Interned so the fragment logic can use it as a monitor.
            messageId = messageId.intern();// 用户分割大消息用
            if (message instanceof SplitedMessage) {
                LogUtils.debug(TAG, "收到分割的消息");
                SplitedMessage sm = (SplitedMessage) message;
                AbstractMessage temp = filterSplitedMessageToRealMessage(messageId, sm);
                // Only the call that completes a message goes on past here.
                if (temp == null) {// 还没有收到合适的消息
                    return;
                } else {
                    message = temp;
                }
            }

            // 回复消息并发送广播进行界面相应更新
            if (message instanceof ToClientMsgMessage) {
                // With isGuanKong set, online, offline-batch and sync chat messages are all
                // dropped without acknowledgement.
                if (AreaPackageConfig.isGuanKong()) {
                    LogUtils.debug(TAG, "管控不能收取在线消息");
                } else {
                    dealToClientMsgMessage(message);
                }
            } else if (message instanceof ToClientBigBagMsgMessage) {
                if (AreaPackageConfig.isGuanKong()) {
                    LogUtils.debug(TAG, "管控不能收取离线消息");
                } else {
                    dealToClientBigBagMsgMessage(message);
                }
            } else if (message instanceof PublicOnlineMsgMessage) {
                dealPublicOnlineMsgMessage(message, messageId);
            } else if (message instanceof PublicMsgDetailsMessage) {
                dealPublicMsgDetailsMessage(message, messageId);
            }else if(message instanceof CircleInfoMessage){
                dealMyCircleList(message);
            }else if(message instanceof CircleUnReadMessage){
                dealCircleUnreadMessageOffLine(message, messageId);
            }
            else if (message instanceof ToRequestFriendMessage) {
                // Friend request: acknowledge it, make sure the sender is known locally, and store
                // the request as waiting and unread. It then touches the new-friend home entry
                // when that layout is on, and broadcasts when the request row was written.
                ToRequestFriendMessage toRequestFriendMessage = (ToRequestFriendMessage) message;
                // The acknowledgement goes out before any local work.
                MsgClient.this.sendMessage(null, UUIDUtils.createId(),
                        new ToRequestFriendRespMessage(toRequestFriendMessage.getFromUserId()));
                (new UserModel(context)).addNotExistUserByUserIds(MsgClient.this.loginedUser,
                        toRequestFriendMessage.getFromUserId());
                FriendRequest friendRequest = new FriendRequest();
                friendRequest.setId(toRequestFriendMessage.getId());
                friendRequest.setUserId(toRequestFriendMessage.getUserId());
                friendRequest.setFromUserId(toRequestFriendMessage.getFromUserId());
                friendRequest.setState(FriendRequestStateType.WAIT4HANDLE.getValue());
                friendRequest.setVerifyMessage(toRequestFriendMessage.getVerifyMessage());
                friendRequest.setCreationTime(toRequestFriendMessage.getCreationTime());
                friendRequest.setIsRead(0);
                boolean isAddorModify = DBManager.getFriendRequestDaoAdapter().addOrModifyFriendRequset(
                        friendRequest);
                // 更新请求者的用户信息
                MsgClient.this.updateEtohUserInfo(friendRequest.getFromUserId());
                if (AreaPackageConfig.isShowNewHome()) {
                    // A false return means the entry exists, so only its time is updated. The same
                    // fixed id string is used for the new-friend entry in both calls.
                    boolean addSuccess = DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(
                            new HomePageMsg(MsgClient.this.loginedUser.getUserId(), NewMsgTypeEnum.NEW_FRIEND,
                                    "22222222222", toRequestFriendMessage.getCreationTime()));
                    if (!addSuccess) {
                        DBManager.getHomePageMsgListDaoAdapter().modifyModifyTime("22222222222",
                                NewMsgTypeEnum.NEW_FRIEND.getValue(), MsgClient.this.loginedUser.getUserId());
                    }
                }
                if (isAddorModify) {
                    Intent intent = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE);
                    context.sendBroadcast(intent);
                }
            } else if (message instanceof ToClientNoticeMessage) {
                dealToClientNoticeMessage(message, messageId);
            } else if (message instanceof ToClientRequestHandledMessage) {
                // Answer to a friend request this user sent: acknowledge it. On AGREE, force a
                // friend-list refresh, mark the request agreed and read, and add the friend row
                // when it is missing.
                MsgClient.this.sendMessage(null, UUIDUtils.createId(), new ToClientRequestHandledRespMessage());
                ToClientRequestHandledMessage toClientRequestHandledMessage = (ToClientRequestHandledMessage) message;
                if (toClientRequestHandledMessage.getHandleCode() == FriendRequestStateType.AGREE.getValue()) {
                    Intent intent = new Intent(Constants.ACTION_FRIEND_CHANGE);
                    intent.putExtra("isForceUpdate", true);
                    context.sendBroadcast(intent);

                    DBManager.getNewFriendDao().updateState(MsgClient.this.loginedUser.getUserId(),
                            toClientRequestHandledMessage.getFromUserId(), FriendRequestStateType.AGREE.getValue());
                    DBManager.getNewFriendDao().updateOneReaded(MsgClient.this.loginedUser.getUserId(),
                            toClientRequestHandledMessage.getFromUserId());

                    FriendDaoAdapter friendDaoAdapter = DBManager.getFriendDaoAdapter();
                    boolean isFriend = friendDaoAdapter.isFriendByUserIdAndFriendUserId(
                            MsgClient.this.loginedUser.getUserId(), toClientRequestHandledMessage.getFromUserId());
                    // Checked first, so an agreement received twice adds only one friend row.
                    if (!isFriend) {
                        Friend friend = new Friend(MsgClient.this.loginedUser.getUserId(),
                                toClientRequestHandledMessage.getFromUserId());
                        friendDaoAdapter.addFriend(friend);
                    }
                }
            } else if (message instanceof ToClientMsgStatusMessage) {
                // 用于接收离线消息到达后服务器主动通知消息已读未读状态
                dealToClientMsgStatusMessage(message);
            } else if (message instanceof GroupAtMessage) {
                // 用于接收离线时@消息，做为@提醒或者强制查看
                dealGroupAtMessage(message);
            } else if (message instanceof CancelMessage) {
                dealCancelMessage(message, messageId);
            } else if (message instanceof SyncCPCMessage) {
                if (AreaPackageConfig.isGuanKong()) {
                    LogUtils.debug(TAG, "管控不能收取PC同步消息");
                } else {
                    dealSyncMessage(message);
                }
            }
        }

        /**
         * Entry point for replies. Fragmented replies are assembled the same way as pushes. The
         * result is stored in the waiting wrapper, if any; an upload reply is also broadcast,
         * whether or not anyone waits.
         */
        @Override
        public void messageResponsed(String serverName, String messageId, int command, byte[] messageBody) {
            AbstractMessage message = AbstractMessage.fromBytes(command, messageBody);
            if (message == null) {
                return;
            }
            if (message instanceof SplitedMessage) {
                LogUtils.debug(TAG, "收到分割的消息响应");
                SplitedMessage sm = (SplitedMessage) message;
                AbstractMessage temp = filterSplitedMessageToRealMessage(messageId, sm);
                if (temp == null) {// 还没有收到合适的消息
                    return;
                } else {
                    message = temp;
                }
            }
            LogUtils.debug(TAG, "messageResponsed:" + message.getClass().getSimpleName());
            AbstractMessageWrap amw = messageId2RespMsgMap.get(messageId);
            // No wrapper exists for replies to sendMessage calls, or once sendMessage2WaitResponse
            // has timed out and removed it.
            if (amw != null) {
                LogUtils.debug(TAG, "messageResponsed:amw = " + amw + ",message = " + message);
                // Stored before the lock is taken, so a sender that has not started waiting yet
                // sees the reply in its null check and does not wait.
                amw.message = message;
                synchronized (amw) {
                    amw.notifyAll();
                }
            }

            // 图片上传成功后
            if (message instanceof FileUploadRespMessage) {
                // Reports the uploaded file's URL and tip under the request's message id.
                FileUploadRespMessage msg = (FileUploadRespMessage) message;
                Intent intent = new Intent("action.weixin.message.uploaded");
                intent.putExtra("messageId", messageId);
                intent.putExtra("tip", msg.getPicsTip());
                intent.putExtra("url", msg.getUrl());
                context.sendBroadcast(intent);
            }
        }

        /**
         * Server report of the read state of messages this user sent. The ids are cut down to
         * those in the local one-to-one chat table, written with the new state, echoed back to the
         * server and broadcast. Example: server ids a, b, c and local a, c, d give an update, a
         * reply and a broadcast for a and c. With no local rows, nothing is sent back.
         */
        private void dealToClientMsgStatusMessage(AbstractMessage message) {
            ToClientMsgStatusMessage m = (ToClientMsgStatusMessage) message;

            int isRead = 0;
            List<String> msgIds = new ArrayList<String>();
            String json = m.getParamsJson();
            LogUtils.debug(TAG, "服务器发送给发起者已读未读状态：" + json);
            logChatRec("status" + json);
            if (!Validators.isEmpty(json)) {
                JSONObject object = JSON.parseObject(json);
                if (object != null) {
                    isRead = object.getIntValue("isRead");
                    JSONArray array = object.getJSONArray("msgIds");
                    if (array != null) {
                        msgIds = JSON.parseArray(array.toJSONString(), String.class);
                    }
                }
            }
            // The raw value is kept for the reply. The local state uses the enum values, and
            // values other than 0 or 1 pass through unchanged.
            int readStatus = isRead;
            if (isRead == 0) {
                isRead = ChatSendEnum.UNREAD.getValue();
            } else if (isRead == 1) {
                isRead = ChatSendEnum.READED.getValue();
            }

            List<MsgDetail> localMsgDetails = DBManager.getMsgDetailDaoAdapter().getMsgs(
                    loginedUser.getUserId(), ToType.USER.getValue());
            if (!Validators.isEmpty(localMsgDetails)) {
                List<String> localMsgIds = new ArrayList<String>();
                for (MsgDetail msgDetail : localMsgDetails) {
                    localMsgIds.add(msgDetail.getId());
                }
                // 取出共同部分
                msgIds.retainAll(localMsgIds);
                // 更新消息状态
                if (!Validators.isEmpty(msgIds)) {
                    // An empty intersection sends no reply and no broadcast.
                    DBManager.getMsgDetailDaoAdapter().modifyMsgSents(msgIds, loginedUser.getUserId(),
                            isRead);
                    // 回复服务器
                    JSONObject object = new JSONObject();
                    object.put("isRead", readStatus);
                    object.put("msgIds", msgIds);
                    String returnJson = object.toJSONString();
                    ToClientMsgStatusRespMessage respMessage = new ToClientMsgStatusRespMessage(returnJson);
                    // The reply echoes the raw state and only the matched ids.
                    sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), respMessage);
                    // 广播内容改变
                    Intent intent = new Intent(Constants.ACTION_REFRESH_CHAT_ADAPTER);
                    intent.putExtra("isRead", isRead);
                    intent.putStringArrayListExtra("msgIds", (ArrayList<String>) msgIds);
                    context.sendBroadcast(intent);

                    noticeToHomePageForLocalRefresh();
                }
            } else{
                LogUtils.debug(TAG, "本地没有不是已读状态的消息");
            }
        }

        // 用于处理离线@消息的情况：返回客户端的格式
        /*
         * { "atMsg": [ { "gId": "", //群组 id "msgId":"", //消息 id "text":"", //消息
         * 内容 "time":0, //时间戳 }, ... ]}
         */
        private void dealGroupAtMessage(AbstractMessage message) {
            // Offline @ mentions: each entry becomes a stored reminder and an ack entry with gId
            // and msgId. An entry lacking a key is still stored with that field unset. The storage
            // call and the reply happen even when the list is empty.
            LogUtils.debug(TAG, "离线@消息");
            GroupAtMessage m = (GroupAtMessage) message;
            String json = m.getParamsJson();
            List<MsgGroupAt> atMsgList = new ArrayList<MsgGroupAt>();
            JSONArray returnArray = new JSONArray();
            if (!Validators.isEmpty(json)) {
                JSONObject object = JSON.parseObject(json);
                if (object != null && object.containsKey("atMsg")) {
                    JSONArray array = object.getJSONArray("atMsg");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject atMessage = array.getJSONObject(i);
                            if (atMessage != null) {
                                JSONObject returnObject = new JSONObject();
                                MsgGroupAt msgGroupAt = new MsgGroupAt();
                                if (atMessage.containsKey("gId")) {
                                    msgGroupAt.setGroupId(atMessage.getString("gId"));
                                    returnObject
                                            .put("gId",
                                                    atMessage.getString("gId"));
                                }
                                if (atMessage.containsKey("msgId")) {
                                    msgGroupAt.setMsgId(atMessage.getString("msgId"));
                                    returnObject.put("msgId",
                                            atMessage.getString("msgId"));
                                }

                                if (atMessage.containsKey("text")) {
                                    msgGroupAt.setContent(atMessage.getString("text"));
                                }
                                if (atMessage.containsKey("time")) {
                                    msgGroupAt.setReceiveTime(atMessage.getLongValue("time"));
                                }
                                // Every reminder belongs to the logged-in user.
                                msgGroupAt.setUserId(loginedUser.getUserId());
                                atMsgList.add(msgGroupAt);

                                returnArray.add(returnObject);
                            }
                        }
                    }
                }
            }
            DBManager.getMsgGroupAtDao().addOrUpdateAtMessages(
                    atMsgList.toArray(new MsgGroupAt[atMsgList.size()]));
            // 回复服务器
            JSONObject object = new JSONObject();
            object.put("atMsg", returnArray);
            GroupAtRespMessage respMessage = new GroupAtRespMessage(object.toJSONString());
            sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), respMessage);
            noticeToHomePageForLocalRefresh();
        }

        // 处理移动端消息撤回
        private void dealCancelMessage(AbstractMessage message, String messageId) {
            // Withdrawals: marks the listed ids as withdrawn and echoes the same JSON back under
            // the incoming message id. An empty payload gets no reply.
            CancelMessage cancelMessage = (CancelMessage) message;
            String json = cancelMessage.getParamsJson();
            if (!Validators.isEmpty(json)) {
                JSONArray jsonArray = JSON.parseObject(json).getJSONArray("cancelIds");
                List<String> ids = JSON.parseArray(jsonArray.toJSONString(), String.class);
                DBManager.getMsgDetailDaoAdapter().batchUpdateCancel(ids);
                CancelRespMessage cancelRespMessage = new CancelRespMessage(json);
                // Reuses the push's message id, so the server can pair the reply with it.
                MsgClient.this.sendMessage(null, messageId, cancelRespMessage);
            }
        }

		
		/**
		 * Messages synced from another session of this user. It makes the same group checks and
		 * takes the same branches as the online handler. The row, however, is stored with the
		 * boolean flag true and the UNRECEIVE state, and the content is used as sent, without
		 * decoding. No receipt, notice code, counter or system notification is handled.
		 */
		private void dealSyncMessage(AbstractMessage message) {
			SyncCPCMessage cpcMessage = (SyncCPCMessage)message;
			
			String jsonParams = cpcMessage.getParamsJson();
			if (!TextUtils.isEmpty(jsonParams)) {
				SyncEntity m = JSON.parseObject(jsonParams, SyncEntity.class);
				String json = m.getExt();
				boolean isCancel = false;
				int needBack = 0;
				// Sender name for the chat broadcast when ext is empty; an ext without a name
				// gives null.
				String noticeName = "XXX";
				
				if (!Validators.isEmpty(json)) {
					JSONObject object = JSON.parseObject(json);
					if (object != null) {
						noticeName = object.getString("name");
						
						if (object.getIntValue("isCancel") == 1) {
							isCancel = true;
						} else {
							isCancel = false;
						}
						needBack = object.getIntValue("needBack");						
					}
				}
				// The send time arrives here as milliseconds, not as a Date.
				Date creationTime = new Date(m.getSendTime());
				String toId = m.getToId();
				
				//返回“需要建立首页入口”“最新群状态”
				boolean needCreateHomeEntrance = true;
				// 1 stands for member, the value kept when no group lookup is needed.
				int groupDetailState = 1;
				
				//用于保存去同步/查询保留的userId
				Set<String> userIds = new HashSet<String>();
				// The sender is always among the ids whose user rows are checked.
				userIds.add(m.getFromUserId());
				
				// For a group, a missing local row or a changed member hash or name triggers a
				// blocking refresh. Any state other than 1 afterwards, timeout included, skips the
				// home entry and the user fetch.
				if (m.getToType() == ToType.GROUP.getValue()) {
					MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(m.getToId(), loginedUser.getUserId());
					//当两者至少有一个符合时，才去同步/查询接口同步
					if (msgGroup == null || !StringUtils.equals(msgGroup.getMemberHash(), m.getGroupMemberHash())
							|| !StringUtils.equals(msgGroup.getName(), m.getGroupName())) {
						//去同步/查询群信息
						GroupDetailResponse response = updateGroupInfo(m.getToId(), msgGroup == null ? "00000000000000000000000000000000" : msgGroup.getMemberHash(), userIds);
						userIds = response.getUserIds();
						groupDetailState = response.getState();
						
					}
					//更新首页入口
					if (groupDetailState == 1) {
						needCreateHomeEntrance = true;
					} else {
						needCreateHomeEntrance = false;
					}
				}
				
				//不是已存在的再去
				if (needCreateHomeEntrance) {
					// Only users with no local row are fetched.
					Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(userIds);
					userIds.removeAll(existsSet);
					if (!userIds.isEmpty()) {
						List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userIds.toArray(new String[userIds.size()]));
						DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
					}
				}
				
				//解散消息先判断
				if (ToType.GROUP.getValue() == m.getToType() && groupDetailState == 2) {
					// 解散群聊
					groupDissolution(toId);
					//1/发广播
					Intent dissolutionIntent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
					// A dissolved group is wiped locally and announced, and the home page is
					// refreshed; the message itself is not stored.
					dissolutionIntent.putExtra("param.group.dissolution", true);
					dissolutionIntent.putExtra("param.group.id", toId);
					context.sendBroadcast(dissolutionIntent);
					
					//2/通知首页
					noticeToHomePageForChatMsg();
				} else if (isCancel) {
					//然后是消息撤回
					MsgDetail cancel = new MsgDetail(m.getMsgId(), loginedUser.getUserId(),
							m.getFromUserId(), m.getToType(), toId, false, -1,
							"", creationTime, VoiceMsgType.UNREAD, ChatSendEnum.UNRECEIVE.getValue(), needBack, creationTime);
					// A withdrawal stores a placeholder and tells the chat page and the home page.
					DBManager.getMsgDetailDaoAdapter().addDetailForCancelMsg(cancel);
					
					//1/通知聊天窗口
					noticeToChatPage(m.getMsgId(), toId, "", "", false, true);
					//2/通知首页
					noticeToHomePageForChatMsg();
				} else {
					//正常的信息
					String contentStr = m.getContent();
					// The content is taken as the sync entity gives it, already a String.
					LogUtils.debug(TAG, m.getMsgId() +"++++++"+ contentStr);
					//解析扩展内容，可保存content_ext,content_ext_one等
					Map<String,String> map = dealExtJson(MsgType.valueOf(m.getMsgType()),contentStr,m.getMsgId(),json);
					String content = map.get("content");
					String contentExt = map.get("contentExt");
					String contentExtOne = map.get("contentExtOne");
					String contentExtTwo = map.get("contentExtTwo");
					String contentExtThree = map.get("contentExtThree");
					String contentExtFour = map.get("contentExtFour");
					String contentExtFive = map.get("contentExtFive");
					
					//然后是保存消息
					MsgDetail msgDetail = new MsgDetail(m.getMsgId(), loginedUser.getUserId(),
							m.getFromUserId(), m.getToType(), toId, true, m.getMsgType(),
							content, creationTime, VoiceMsgType.UNREAD, ChatSendEnum.UNRECEIVE.getValue(), needBack, creationTime);
					msgDetail.setContentExt(contentExt);
					msgDetail.setContentExtOne(contentExtOne);
					msgDetail.setContentExtTwo(contentExtTwo);
					msgDetail.setContentExtThree(contentExtThree);
					msgDetail.setContentExtFour(contentExtFour);
					msgDetail.setContentExtFive(contentExtFive);
					// The follow-up steps run only when addDetails returns false.
					if (!DBManager.getMsgDetailDaoAdapter().addDetails(msgDetail)) {
						
						if (needCreateHomeEntrance) {
							//接收新消息后，添加首页消息列表，如已存在，则更新修改时间
							HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
							// A false return means the entry exists, so its time is updated
							// instead.
							if (!homePageMsgListDaoAdapter.addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(),
									NewMsgTypeEnum.get(m.getToType()), toId, creationTime))) {
								homePageMsgListDaoAdapter.modifyModifyTime(toId, m.getToType(),loginedUser.getUserId());
								
							}
						}
						
						//通知聊天界面
						noticeToChatPage(m.getMsgId(), toId, m.getFromUserId(), noticeName, false, false);
						
						//不在聊天界面时加入队列
						if (!ActivityManager.isActivityTop("ChatActivity")) {
							// Signals the timer only when no chat screen is on top.
							queue.offer(Integer.valueOf(0));	
						}
					}
				}
			}
		}
		


        /**
         * 处理ToClientMsgMessage消息
         */
        private void dealToClientMsgMessage(AbstractMessage message) {
            // Online chat message. It acknowledges first, reads the ext flags and refreshes group
            // data when stale. It then wipes a dissolved group, stores a withdrawal, or stores the
            // message with notice-code handling, receipts, @ replies, the home entry, the counter
            // and the alert.
            LogUtils.debug(TAG, "收到微信息");
            ToClientMsgMessage m = (ToClientMsgMessage) message;
            Date creationTime = m.getSendTime();
            //用发件人id判断发送类型（单聊or群聊）
            String respToId = m.getFromUserId();
            // The acknowledgement goes to the sender for group messages and to the user's own id
            // for one-to-one messages.
            if (m.getToType() == ToType.USER.getValue()) {
                respToId = loginedUser.getUserId();
            }
            //发送收到消息的转递
            sendMessage(respToId, UUIDUtils.createId(),
                    new ToClientMsgRespMessage(m.getToType(), m.getMsgId(), loginedUser.getUserId(), m.getSendTime().getTime()));
            //扩展消息处理  
            String json = m.getExt();
            // Sender name for alerts; it stays XXX only when there is no ext.
            String noticeName = "XXX";
            String sTitle = "";
            String cName = "";
            String docName = "";
            boolean isCancel = false;
            int needBack = 0;
            // Ids mentioned with @; null when ext has no atIds.
            List<String> atIds = null;
            boolean isAtMe = false;
            //消息扩展处理
            if (!Validators.isEmpty(json)) {
                JSONObject object = JSON.parseObject(json);
                if (object != null) {
                    noticeName = object.getString("name");
                    if (object.getIntValue("isCancel") == 1) {
                        isCancel = true;
                    } else {
                        isCancel = false;
                    }
                    sTitle = object.getString("sTitle");
                    cName = object.getString("cName");
                    docName = object.getString("docName");
                    needBack = object.getIntValue("needBack");
                    if (object.containsKey("atIds")) {
                        JSONArray array = object.getJSONArray("atIds");
                        if (array != null) {
                            atIds = JSON.parseArray(array.toJSONString(), String.class);
                        }
                    }
                }
            }
            // 是否有人@我
            if (!Validators.isEmpty(atIds)) {
                // The message mentions the user when the user's own id is among atIds.
                if (atIds.contains(loginedUser.getUserId())) {
                    isAtMe = true;
                }
            }
            // Conversation key: the sender for one-to-one chats, the group id for groups.
            String toId = m.getFromUserId();
            if (m.getToType() == ToType.GROUP.getValue()) {
                toId = m.getGroupId();
            }
            // 是否需要创建消息列表入口
            boolean needCreateHomeEntrance = true;
            int groupDetailState = 1;
            Set<String> userIds = new HashSet<String>();
            userIds.add(m.getFromUserId());
            if (m.getToType() == ToType.GROUP.getValue()) {
                // Stale group data, judged by member hash and name, forces a blocking refresh
                // before the message is stored.
                MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(m.getGroupId(), loginedUser.getUserId());
                //服务器端群消息更新情况处理， 对比本地，如果不同，重新查询
                if (msgGroup == null || !StringUtils.equals(msgGroup.getMemberHash(), m.getGroupMemberHash()) || !StringUtils.equals(msgGroup.getName(), m.getGroupName())) {
                    // 群信息更新
                    GroupDetailResponse response = updateGroupInfo(m.getGroupId(), msgGroup == null ? "00000000000000000000000000000000" : msgGroup.getMemberHash(), userIds);
                    userIds = response.getUserIds();
                    groupDetailState = response.getState();
                }
                // 是否在群里
                if (groupDetailState == 1) {
                    needCreateHomeEntrance = true;
                } else {
                    needCreateHomeEntrance = false;
                }
            }

            // 增加用户信息
            if (needCreateHomeEntrance) {
                // Unknown users are fetched over HTTP before the message is stored.
                Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(userIds);
                userIds.removeAll(existsSet);
                if (!userIds.isEmpty()) {
                    List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userIds.toArray(new String[userIds.size()]));
                    DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);  
                }
            }
            // State 2 from the refresh means the group is gone: it is wiped and announced, and the
            // message is dropped.
            if (ToType.GROUP.getValue() == m.getToType() && groupDetailState == 2) {
                //群解散
                groupDissolution(toId);
                Intent dissolutionIntent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
                dissolutionIntent.putExtra("param.group.dissolution", true);
                dissolutionIntent.putExtra("param.group.id", toId);
                context.sendBroadcast(dissolutionIntent);
                noticeToHomePageForChatMsg();
            } else if (isCancel) {
                // 撤销消息
                MsgDetail cancel = new MsgDetail(m.getMsgId(), loginedUser.getUserId(), m.getFromUserId(), m.getToType(), toId, false, -1, "", m.getSendTime(),
                        VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);
                // 添加数据
                DBManager.getMsgDetailDaoAdapter().addDetailForCancelMsg(cancel);
                // 聊天界面收到个消息通知
                noticeToChatPage(m.getMsgId(), toId, "", "", false, true);
                // 如果撤销的是最后一个@消息 需要修改为已读
                if (m.getToType() == ToType.GROUP.getValue()) {
                    // 在群里并且是@消息
                    MsgGroupAt msgGroupAt = DBManager.getMsgGroupAtDao().findAtMessage(loginedUser.getUserId(), m.getGroupId());
                    // The group's stored @ reminder is marked read when it points at the withdrawn
                    // message, so a withdrawn mention no longer shows.
                    if (msgGroupAt != null && msgGroupAt.getMsgId().equals(m.getMsgId())) {
                        // 修改
                        DBManager.getMsgGroupAtDao().modifyIsRead(loginedUser.getUserId(), m.getGroupId(), 1);
                    }
                }
                // The home page refresh is sent at once rather than through the queue.
                noticeToHomePageForChatMsg();
            } else {
                // 消息处理开始
                String contentStr = StringUtil.newString(m.getContent(), "UTF-8");
                // The decoded text feeds dealExtJson; the alert text further down decodes the raw
                // bytes again.
                LogUtils.debug(TAG, m.getMsgId() + "------" + contentStr);

                logChatRec("online:" + contentStr);
                //消息额外处理
                Map<String, String> map = dealExtJson(MsgType.valueOf(m.getMsgType()), contentStr, m.getMsgId(), json);
                String content = map.get("content");
                String contentExt = map.get("contentExt");
                String contentExtOne = map.get("contentExtOne");
                String contentExtTwo = map.get("contentExtTwo");
                String contentExtThree = map.get("contentExtThree");
                String contentExtFour = map.get("contentExtFour");
                String contentExtFive = map.get("contentExtFive");

                // Set only when a code-0 notice names the current user, and passed on to the chat
                // page.
                boolean isGroupKickOut = false;
                // 是否是特殊消息
                boolean isNotice = m.getMsgType() == MsgType.NOTICE.getValue() ? true : false;
                if (isNotice) {
                    String[] str = content.split("#");
                    // Code 1 only shows a toast (when it has text) and returns, so the message is
                    // never stored and no notification is raised.
                    if (str[0].equals("1")) {
                        if (str.length > 1) {
                            ToastUtils.displayTextShort2Handler(context, str[1], handler);
                        }
                        return;
                    } else if (str[0].equals("0")) {
                        // 如果是自己 处理被踢出群聊事物
                        String userId = str[1];
                        // Code 0 names a removed member after the #. When that member is the
                        // current user, the group leaves the added-groups list, but the notice is
                        // still stored.
                        if (userId.equals(loginedUser.getUserId())) {
                            isGroupKickOut = true;
                            // 清除消息列表关于群组的记录
                            DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(loginedUser.getUserId(), m.getGroupId());
                        }
                    } else if (str[0].equals("4")) {
                        // 设置管理员信息
                        int index = str.length - 1;
                        // Code 4 names the new admin in its last #-separated part, for example u9
                        // in 4#x#u9.
                        if (index >= 0) {
                            String id = str[index];
                            MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(m.getGroupId(), loginedUser.getUserId());
                            boolean allowTopicChange = false;
                            boolean forbiddenChange = false;
                            // creator_id takes the new admin. member_hash takes the pushed hash,
                            // or an empty string when none came.
                            ContentValues values = new ContentValues();
                            values.put("creator_id", id);
                            values.put("member_hash", Validators.isEmpty(m.getGroupMemberHash()) ? "" : m.getGroupMemberHash());
                            // When the current user becomes admin: grant topic posting if it was
                            // missing or 0, lift the user's own chat ban, and reload the full
                            // group.
                            if (loginedUser.getUserId().equals(id)) {
                                if (msgGroup == null || msgGroup.getAllowTopic() == 0) {
                                    // 给当前登录人增加发话题的权限
                                    values.put("allow_topic", 1);
                                    allowTopicChange = true;
                                }
                                if (DBManager.getMsgGroupMemberDaoAdapter().getOneMember(m.getGroupId(), loginedUser.getUserId()).getChatForbidden() == 1) {
                                    forbiddenChange = true;
                                    DBManager.getMsgGroupMemberDaoAdapter().updateChatForbidden(m.getGroupId(), loginedUser.getUserId(), 0);
                                }
                                // 拉取最新的群成员信息
                                updateGroupInfoFull(m.getGroupId(), null);
                            }
                            // The group row is updated for every code-4 notice, whoever the new
                            // admin is.
                            DBManager.getMsgGroupDaoAdapter().updateGroupInfo(m.getGroupId(), loginedUser.getUserId(), values);
                            if (allowTopicChange) {
                                Intent intent = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
                                intent.putExtra("param.group.id", m.getGroupId());
                                context.sendBroadcast(intent);
                            }
                            if (forbiddenChange) {
                                Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
                                intent.putExtra("param.chat.forbidden", true);
                                intent.putExtra("param.group.id", m.getGroupId());
                                context.sendBroadcast(intent);
                            }
                            Intent intent = new Intent(Constants.CHAT_GROUP_CHANGE_ADMIN);
                            intent.putExtra("param.group.id", m.getGroupId());
                            intent.putExtra("newAdminId", id);
                            context.sendBroadcast(intent);
                            // Adds the group's home entry when missing, then reports the group to
                            // the contact list.
                            addHomepageWithSaveGroup(toId, msgGroup);
                        }
                    } else if (str[0].equals("5")) {
                        // Everything after the first "#" is the JSON, so a "#" inside it (a name) stays.
                        String jsonStr = content.substring(content.indexOf("#") + 1);
                        if (Validators.isEmpty(jsonStr)) {
                            return;
                        }
                        JSONObject jsonObject = JSON.parseObject(jsonStr);
                        String code = JsonEntityUtils.getNotNullString(jsonObject, "code");
                        // Code 5 carries a JSON code. P02 bans and P03 lifts the user's chat ban,
                        // P04 dissolves the group, and P01 or any other code changes nothing, so
                        // the notice is just stored.
                        switch (code) {
                        case "P02":// 添加禁言信息
                        case "P03":// 解除禁言
                            int chatForbidden = 0;
                            // Example: P02 stores 1 and P03 stores 0.
                            if ("P02".equals(code)) {
                                chatForbidden = 1;
                            }
                            // The ban state is written for the current user in this group. The ban
                            // timestamp is then set to this message's send time, whatever was
                            // stored before.
                            DBManager.getMsgGroupMemberDaoAdapter().updateChatForbidden(toId, loginedUser.getUserId(), chatForbidden);
                            Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
                            intent.putExtra("param.chat.forbidden", true);
                            intent.putExtra("param.group.id", toId);
                            context.sendBroadcast(intent);
                            // 插入时间戳修改记录---为了拉取的时候使用
                            noticeDB.setLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId), m.getSendTime().getTime());
                            break;
                        case "P01":// 群名称
                            break;
                        case "P04":// 群解散
                            groupDissolution(toId);
                            Intent dissolutionIntent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
                            dissolutionIntent.putExtra("param.group.dissolution", true);
                            dissolutionIntent.putExtra("param.group.id", toId);
                            context.sendBroadcast(dissolutionIntent);
                            noticeToHomePageForChatMsg();
                            // Returns before storing, so a dissolve notice leaves no row.
                            return;
                        default:
                            break;
                        }
                    }
                }
                // Every other message, notices included, is stored with the READED send state.
                MsgDetail msgDetail = new MsgDetail(m.getMsgId(), loginedUser.getUserId(), m.getFromUserId(), m.getToType(), toId, false, m.getMsgType(),
                        content, m.getSendTime(), VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);
                msgDetail.setContentExt(contentExt);
                msgDetail.setContentExtOne(contentExtOne);
                msgDetail.setContentExtTwo(contentExtTwo);
                msgDetail.setContentExtThree(contentExtThree);
                msgDetail.setContentExtFour(contentExtFour);
                msgDetail.setContentExtFive(contentExtFive);
                // The follow-up steps run only when addDetails returns false, as in the other
                // handlers.
                if (!DBManager.getMsgDetailDaoAdapter().addDetails(msgDetail)) {
                    // 需要回执的单聊消息 发送应答
                    if (needBack == 1 && m.getToType() == ToType.USER.getValue()) {
                        // An unread receipt for a one-to-one message that asked for one, sent at
                        // once rather than batched.
                        List<String> msgIds = new ArrayList<String>();
                        msgIds.add(m.getMsgId());
                        sendFromClientMsgReaded(0, msgIds, m.getFromUserId());
                    }
                    LogUtils.debug(TAG, m.getMsgId() + "------" + contentStr + m.toString());
                    LogUtils.debug("ChatActivity", "MsgClient--msgId:" + m.getMsgId() + "--------" + m.toString());
                    // 是@消息的向服务器发送应答
                    if (!isNotice && isAtMe) {
                        // An @ mention, notices excluded, is stored as a reminder and acknowledged
                        // at once, in the same reply format as the offline @ handler.
                        LogUtils.debug(TAG, "在线@消息");
                        // 添加@消息到本地
                        MsgGroupAt msgGroupAt = new MsgGroupAt(m.getMsgId(), loginedUser.getUserId(), m.getGroupId(), contentStr, creationTime.getTime(), 0, 0);
                        // 添加到数据库
                        DBManager.getMsgGroupAtDao().addOrUpdateAtMessages(msgGroupAt);
                        // 向服务器发送应答---创建GroupAtRespMessage对象
                        JSONArray returnArray = new JSONArray();
                        JSONObject returnObject = new JSONObject();
                        returnObject.put("gId", m.getGroupId());
                        returnObject.put("msgId", m.getMsgId());
                        returnArray.add(returnObject);
                        JSONObject object = new JSONObject();
                        object.put("atMsg", returnArray);
                        GroupAtRespMessage respMessage = new GroupAtRespMessage(object.toJSONString());
                        // 向服务器发送消息
                        sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), respMessage);
                    }
                    // The chat page hears of every stored message, notices included.
                    noticeToChatPage(m.getMsgId(), toId, m.getFromUserId(), noticeName, isGroupKickOut, false);
                    if (!isNotice) {
                        // 正常消息 添加消息列表
                        // 如果不需要生成入口 那么就不需要对集合 menbers进行处理
                        if (needCreateHomeEntrance) {
                            // Only the home entry depends on membership; the counter and alerts
                            // below run either way.
                            HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
                            if (!homePageMsgListDaoAdapter.addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(m.getToType()), toId, m.getSendTime()))) {
                                homePageMsgListDaoAdapter.modifyModifyTime(toId, m.getToType(), loginedUser.getUserId());
                            } else {
                                // 对新入口保存的联系人进行添加操作---群入口 如果群是置顶的 那么置顶时间是当前时间
                                if (NewMsgTypeEnum.get(m.getToType()) == NewMsgTypeEnum.GROUP) {
                                    // A newly created entry for a group whose getIsHigher() is 1
                                    // is also reported to the contact list.
                                    MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(toId, loginedUser.getUserId());
                                    if (msgGroup != null && msgGroup.getIsHigher() == 1) {
                                        saveNewVerToContactChatGroups(msgGroup, true);
                                    }
                                }
                            }
                        }

                        // Per-conversation unread counter, raised by one per stored message.
                        noticeDB.addIntVal("conversation_count:" + toId, 1);

                        // The key is notice: followed by toId and the numeric toType. For toId g1
                        // and a toType value of 2, it reads notice:g12.
                        boolean noticeEnabled = noticeDB.getNoticeState("notice:" + toId + m.getToType());

                        // A mention alerts even when the conversation's alerts are off.
                        if (isAtMe) {
                            String noticeMessage = noticeName + "提到了你";
                            // 如果@我就直接提醒
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("toType", m.getToType());
                            intent.putExtra("toId", toId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (m.getToType() == ToType.GROUP.getValue()) {
                                notifyToWindow(noticeMessage, m.getGroupName(), toId, true, intent);
                            } else {
                                notifyToWindow(noticeMessage, noticeName, toId, true, intent);
                            }
                        } else if (noticeEnabled) {
                            // 是否开启了通知
                            String noticeMessage = "";
                            // 得到noticemsg
                            if (m.getMsgType() == MsgType.TEXT.getValue()) {
                                // Text messages show the decoded raw text; types without a branch
                                // get an empty alert text.
                                noticeMessage = noticeName + ":" + StringUtil.newString(m.getContent(), "UTF-8");
                            } else if (m.getMsgType() == MsgType.IMAGE.getValue()) {
                                noticeMessage = noticeName + "发来一张图片";
                            } else if (m.getMsgType() == MsgType.VOICE.getValue()) {
                                noticeMessage = noticeName + "发来一段语音";
                            } else if (m.getMsgType() == MsgType.SHARE.getValue()) {
                                // 是否是分享的信息
                                noticeMessage = noticeName + ":[链接]" + sTitle;
                            } else if (m.getMsgType() == MsgType.DOC.getValue()) {
                                noticeMessage = noticeName + ":[文档]" + docName;
                            } else if (m.getMsgType() == MsgType.CIRCLE.getValue()) {
                                noticeMessage = noticeName + ":[圈子]" + cName;
                            }
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("toType", m.getToType());
                            intent.putExtra("toId", toId);
                            intent.putExtra("isNotification", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (m.getToType() == ToType.GROUP.getValue()) {
                                notifyToWindow(noticeMessage, m.getGroupName(), toId, true, intent);
                            } else {
                                notifyToWindow(noticeMessage, noticeName, toId, true, intent);
                            }
                        }
                    }

                    LogUtils.debug(TAG, m.getMsgId() + "------" + contentStr + m.toString());

                    // Signals the timer only when no chat screen is on top.
                    if (!ActivityManager.isActivityTop("ChatActivity")) {
                        queue.offer(new Integer(0));
                    }
                }
            }
        }

        @Override
        public String toString() {
            return super.toString();
        }

		

		/**
		 * 处理离线打包消息
		 */
		private void dealToClientBigBagMsgMessage(AbstractMessage message) {
			// Offline batch for one conversation. Senders are made known and the group is
			// refreshed when stale. Each message is then stored in order, with withdrawal and
			// notice handling. Afterwards come the history record, the ban resync, receipts, the
			// counter and the acknowledgement.
			LogUtils.debug(TAG, "收到离线打包消息");
			
			ToClientBigBagMsgMessage bigBagMsgMessage = (ToClientBigBagMsgMessage) message;
			
			String toId =  bigBagMsgMessage.getToId();
			int toType = bigBagMsgMessage.getToType();
			
			Set<String> userIds = new HashSet<String>();
			
			// Total messages the server held for this conversation.
			int count = bigBagMsgMessage.getMsgUnSendCount(); 
			// Example: 50 held with 20 in the bag leaves 30 still on the server.
			int ungetCount = count - bigBagMsgMessage.getMsgInBagCount(); //没有在包内的消息条数
			LogUtils.debug(TAG, "bigBagMsgMessage.getMsgUnSendCount()："+bigBagMsgMessage.getMsgUnSendCount()+"，bigBagMsgMessage.getMsgInBagCount()："+bigBagMsgMessage.getMsgInBagCount());
			
			boolean isHomePageUpdate = false; //首页是否更新 入口显示
			
			StringBuilder logStr = new StringBuilder();
			
			Set<String> msgIds = new HashSet<String>();
			
			List<BagMsgMessage> bagMsgMessages = bigBagMsgMessage.getBagMsgs();
			
			// Every sender's id is collected for the user lookup.
			for (BagMsgMessage msgMessage : bagMsgMessages) {
				userIds.add(msgMessage.getFromUserId());
			}
			boolean needCreateHomeEntrance = true; // 是否需要首页入口

			int groupDetailState = 1;
			
			//收到群消息，群信息变更了
			if (toType== ToType.GROUP.getValue()) {

				// Same staleness test as the online handler, using the batch's group hash and
				// name.
				MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(bigBagMsgMessage.getToId(), loginedUser.getUserId());
				
				if (msgGroup ==null || !StringUtils.equals(msgGroup.getMemberHash(), bigBagMsgMessage.getGroupMemberHash()) || !StringUtils.equals(msgGroup.getName(), bigBagMsgMessage.getGroupName())) {
					GroupDetailResponse response = updateGroupInfo(bigBagMsgMessage.getToId(), msgGroup == null ? "00000000000000000000000000000000" : msgGroup.getMemberHash(), userIds);
					userIds = response.getUserIds();
					groupDetailState = response.getState();
				}

				if (groupDetailState == 1) {
					needCreateHomeEntrance = true;
				} else {
					needCreateHomeEntrance = false;
				}
			}

			if (needCreateHomeEntrance) {
				Set<String> existsSet = DBManager.getEtohUserDaoAdapter().getExistUserIds(userIds);
				userIds.removeAll(existsSet);
				if (!userIds.isEmpty()) {
					List<EtohUser> users = SzxyHttpUtils.queryUsers(loginedUser, userIds.toArray(new String[userIds.size()]));
					DBManager.getEtohUserDaoAdapter().addOrModifyEtohUsers(users);
				}
			}

			boolean hasDealChatForbidden = false;
			boolean flag = true;
			// flag turns false on a dissolve notice, ending the loop after that message.
			for (int i = 0; i < bagMsgMessages.size() && flag; i++) {
				BagMsgMessage m = bagMsgMessages.get(i);

				Date creationTime = m.getSendTime();
				
				// At the last message, with at least 20 held and ungetCount not negative, a record
				// pointing at it keeps the remaining count for a later fetch. Example: 50 held
				// with 20 in the bag records 30; 15 held records nothing. The record is written
				// before the withdrawal and dissolve checks, so it is written for those messages
				// too.
				if (i == bagMsgMessages.size() - 1 && ungetCount >= 0 && count >= 20) {
					// 还有未收取的消息时，存记录去下次初始化时获取
					MsgDetailSub msgDetailSub = new MsgDetailSub(loginedUser.getUserId(), toType, toId, m.getMsgId(), creationTime, ungetCount);
					DBManager.getMsgDetailSubDaoAdapter().addDetailSubs(msgDetailSub);
				}
				String json = m.getExt();
				boolean isCancel = false;
				int needBack = 0;
				if (!Validators.isEmpty(json)) {
					JSONObject object = JSON.parseObject(json);
					if (object != null) {
						isCancel = object.getIntValue("isCancel") == 1 ? true : false; //是否是 撤销消息
                        needBack = object.getIntValue("needBack"); //是否需要回执
					}
				}
				
				// Receipts are gathered only for messages that asked for one and were not
				// withdrawn.
				if (needBack == 1 && !isCancel) {
					msgIds.add(m.getMsgId());					
				}
						
				// A dissolved group is wiped at the first message and the loop is left. The
				// receipt, counter and acknowledgement steps after the loop still run.
				if (ToType.GROUP.getValue()== toType && groupDetailState == 2) {						
					groupDissolution(toId);
						
					Intent groupIntent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
					groupIntent.putExtra("param.group.dissolution", true);
					groupIntent.putExtra("param.group.id", toId);
					context.sendBroadcast(groupIntent);
						
					noticeToHomePageForChatMsg();
						
					break;
				}
				
				// A withdrawal is stored as a placeholder and nothing else is done for it.
				if (isCancel) {
					//消息撤销
					
					MsgDetail cancel = new MsgDetail(m.getMsgId(), loginedUser.getUserId(), m.getFromUserId(), toType, toId, false, -1, "", m.getSendTime(), VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);
					DBManager.getMsgDetailDaoAdapter().addDetailForCancelMsg(cancel);
					continue;
				}

				// 内容
				String contentStr = StringUtil.newString(m.getContent(), "UTF-8");
				LogUtils.debug(TAG, "离线------" + contentStr);

				// Collects the raw text for the dev-mode log.
				logStr.append(contentStr).append("\n\t");
				// 解析附加字段json
				Map<String, String> map = dealExtJson(MsgType.valueOf(m.getMsgType()), contentStr, m.getMsgId(), json);
				// From here on, contentStr holds the mapped content, which the notice parsing
				// below reads.
				contentStr = map.get("content");
				String contentExt = map.get("contentExt");
				String contentExtOne = map.get("contentExtOne");
				String contentExtTwo = map.get("contentExtTwo");
				String contentExtThree = map.get("contentExtThree");
				String contentExtFour = map.get("contentExtFour");
				String contentExtFive = map.get("contentExtFive");

				boolean isNotice = m.getMsgType() == MsgType.NOTICE.getValue();
				// There is no code-1 branch here, so such notices are stored like other messages.
				if (isNotice) {
					String[] str = contentStr.split("#");
					if (str[0].equals("0")) {

						// Code 0: the id after # is a removed member. For the current user, the
						// group leaves the added-groups list.
						String userIdNoticed = str[1];
						if (userIdNoticed.equals(loginedUser.getUserId())) {
							DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(loginedUser.getUserId(), toId);
						}
					} else if (str[0].equals("4")) {
						// Code 4: the last #-separated part is the new admin. It is handled as in
						// the online path, except that no home entry is added here.
						int index = str.length-1;
						if (index >= 0) {
							String id = str[index];
							MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(toId, loginedUser.getUserId());
							
							ContentValues value = new ContentValues();
							boolean allowTopicChange = false;
							boolean forbiddenChange = false;
							
							value.put("creator_id", id);
							// member_hash comes from the batch, or an empty string when missing.
							value.put("member_hash", Validators.isEmpty(bigBagMsgMessage.getGroupMemberHash())?"":bigBagMsgMessage.getGroupMemberHash());
							if (loginedUser.getUserId().equals(id)) {
								if (msgGroup==null || msgGroup.getAllowTopic() == 0) {
									value.put("allow_topic", 1);
									allowTopicChange = true;
								}
								//成为新管理员时，解除自己的禁言
								if (DBManager.getMsgGroupMemberDaoAdapter().getOneMember(toId, loginedUser.getUserId()).getChatForbidden() == 1) {
									forbiddenChange = true;
									DBManager.getMsgGroupMemberDaoAdapter().updateChatForbidden(toId, loginedUser.getUserId(), 0);
								}
								updateGroupInfoFull(toId, null);
							}							
							
							DBManager.getMsgGroupDaoAdapter().updateGroupInfo(toId, loginedUser.getUserId(), value);
							
							if (allowTopicChange) {
								//在群聊界面 刷新群话题
								Intent intent = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
								intent.putExtra("param.group.id", toId);
								context.sendBroadcast(intent);
							}
							if (forbiddenChange) {
								//在群聊界面 刷新群禁言
								Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
								intent.putExtra("param.chat.forbidden", true);
								intent.putExtra("param.group.id", toId);
								context.sendBroadcast(intent);
							}
							
							//群管理员变更 广播
							Intent intent = new Intent(Constants.CHAT_GROUP_CHANGE_ADMIN);
							intent.putExtra("param.group.id", toId);
							intent.putExtra("newAdminId", id);
							context.sendBroadcast(intent);
						}						
					} else if (str[0].equals("5")) {
						
						// Everything after the first "#" is the JSON, so a "#" inside it (a name) stays.
						String jsonStr = contentStr.substring(contentStr.indexOf("#") + 1);
						if (Validators.isEmpty(jsonStr)) {
							// An empty payload skips the message, storing nothing.
							continue;
						}
						JSONObject jsonObject = JSON.parseObject(jsonStr);
				        
						String code = JsonEntityUtils.getNotNullString(jsonObject, "code");
						
						switch (code) {
	                    case "P02":
	                    case "P03":
	                        // Only the first ban or unban notice in the batch is applied.
	                        if (!hasDealChatForbidden) {
	                            hasDealChatForbidden = true; // 只处理第一条禁言、解禁通知
	                            int chatForbidden = 0;
	                            if ("P02".equals(code)) {
	                                // 禁言
	                                chatForbidden = 1;
	                            }
	                            DBManager.getMsgGroupMemberDaoAdapter().updateChatForbidden(toId, loginedUser.getUserId(), chatForbidden);
	                            // 记录禁言、解禁时间戳
	                            long chatForbiddenTimestamp = noticeDB.getLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId));
	                            // The stored ban time only moves forward. With 1000 stored, a
	                            // notice sent at 900 keeps 1000, and one sent at 1200 stores 1200.
	                            if (chatForbiddenTimestamp == 0 || m.getSendTime().getTime() > chatForbiddenTimestamp) {
	                                noticeDB.setLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId), m.getSendTime().getTime());
	                            }
	                            //群禁言(解禁)
	                            Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
	                            intent.putExtra("param.chat.forbidden", true);
	                            intent.putExtra("param.group.id", toId);
	                            context.sendBroadcast(intent);
	                        }
	                        break;
	                    // Dissolve: wipe the group, end the loop and skip storing this notice.
	                    case "P04":
	                        //群解散，结束处理后续消息
	                    	groupDissolution(toId);
	                    	flag = false;
	                        continue;
	                    case "P01":
	                    default:
	                        break;
	                    }
					} 
				}
				
				MsgDetail msgDetail = new MsgDetail(m.getMsgId(), loginedUser.getUserId(), m.getFromUserId(), toType, toId, false, m.getMsgType(), contentStr, m.getSendTime(), VoiceMsgType.UNREAD, ChatSendEnum.READED.getValue(), needBack, creationTime);

				msgDetail.setContentExt(contentExt);
				msgDetail.setContentExtOne(contentExtOne);
				msgDetail.setContentExtTwo(contentExtTwo);
				msgDetail.setContentExtThree(contentExtThree);
				msgDetail.setContentExtFour(contentExtFour);
				msgDetail.setContentExtFive(contentExtFive);

				// The home entry is handled after the first message for which addDetails returns
				// false, at most once per batch.
				boolean isInsert = DBManager.getMsgDetailDaoAdapter().addDetails(msgDetail);
				
				if (!isInsert) {
					if (!isHomePageUpdate && needCreateHomeEntrance) {
						//首页入口显示
						HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = DBManager.getHomePageMsgListDaoAdapter();
						boolean isSuccess = homePageMsgListDaoAdapter.addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(toType), toId, m.getSendTime()));
						if(!isSuccess){
					        //如果存在 就更新消息的最后的时间
							homePageMsgListDaoAdapter.modifyModifyTime(toId, toType, loginedUser.getUserId());
				        } else {
				            //群添加到群通讯录
							if (NewMsgTypeEnum.get(toType) == NewMsgTypeEnum.GROUP) {
								// A new entry for a group whose getIsHigher() is 1 also reports
								// the group to the contact list.
								MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(toId, loginedUser.getUserId());
								if (msgGroup!=null && msgGroup.getIsHigher() == 1) {
									saveNewVerToContactChatGroups(msgGroup, true);
								}
							}
						}
						isHomePageUpdate = true;
					}
				}
			}
			
			if (!hasDealChatForbidden) {
				LogUtils.debug(TAG, "离线中没有禁言、解禁消息");
				
	            // For a group, same condition as the sub record above: more history remains on the
	            // server, so a ban change may have been missed.
	            if (toType == ToType.GROUP.getValue() && ungetCount >= 0 && count >= 20) {
	            	
	            	LogUtils.debug(TAG, "离线消息收到后，还有历史消息");
	            	
	                // 收到离线消息后，还有多的消息没有收到
	                // 获取群禁言、解禁、群成员变更的情况
	                long chatForbiddenTimestamp = noticeDB.getLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId));
	                // The last element's send time is compared with the stored ban time. When no
	                // time is stored, or the stored one is older, the group is reloaded.
	                long msgTime = bagMsgMessages.get(bagMsgMessages.size() - 1).getSendTime().getTime();
	                LogUtils.debug(TAG, "禁言、解禁处理时间戳："+chatForbiddenTimestamp+"，离线最早时间戳："+msgTime);
	                if (chatForbiddenTimestamp == 0 || msgTime > chatForbiddenTimestamp) {
	                    // Cleared to 0 before the reload, so a failed reload leaves 0 and the next
	                    // such batch reloads again.
	                    noticeDB.setLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId), 0);
	                    GroupDetailResponse groupDetailResponse = updateGroupInfoFull(toId, null);
	                    if (groupDetailResponse != null && groupDetailResponse.getState() == 1) {
	                    	LogUtils.debug(TAG, "----群资料获取成功");
	                        // Only a successful reload, state 1, stores the batch time and tells
	                        // the chat screen.
	                        noticeDB.setLongValue(PreferenceConstants.getChatForbiddenTimestamp(toId), msgTime);
	                        //群禁言(解禁)
	                        Intent intent = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
	                        intent.putExtra("param.chat.forbidden", true);
	                        intent.putExtra("param.group.id", toId);
	                        context.sendBroadcast(intent);
	                    }
	                }
	            }
	        }
			
			logChatRec("offline:"+logStr.toString());
			
			// One merged unread receipt for all collected ids, addressed to the peer, for
			// one-to-one chats only.
			if (!Validators.isEmpty(msgIds) && toType == ToType.USER.getValue()) {
				List<String> msgList = new ArrayList<String>();
				msgList.addAll(msgIds);
				sendFromClientMsgReaded(0, msgList, toId);
			} 
			// The counter grows by the total held, not by the number stored.
			noticeDB.addIntVal("conversation_count:" + toId, count);
			// Acknowledges the batch with status 0; this is sent even after a dissolve.
			sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), new ToClientBigBagMsgRespMessage(toType, toId, loginedUser.getUserId(), (short)0));
			
			// Always signals the timer, even with a chat screen on top, unlike the online handler.
			queue.offer(new Integer(0));
		}

		/**
		 * 群解散
		 */
		private void groupDissolution(String toId) {
			// Wipes all local traces of a group: its row, members, messages, history records, @
			// reminders and home entry. A group in the contact list is removed there and the
			// removal reported over HTTP. The stored group.added.version goes to 0, and the drafts
			// and ban timestamp are removed.
			DBManager.getMsgGroupDaoAdapter().deleteGroup(toId);
			DBManager.getMsgGroupMemberDaoAdapter().deleteMember(toId);
			MsgDetailModel.instance(context).removeMsgsByToIdAndUserId(loginedUser.getUserId(), ToType.GROUP.getValue(), toId);
			DBManager.getMsgDetailSubDaoAdapter().removeMsgDetailSub(loginedUser.getUserId(), ToType.GROUP.getValue(), toId, "");
			
			//@人相关的也要删除
			DBManager.getMsgGroupAtDao().deleteAt(loginedUser.getUserId(), toId);
			
			DBManager.getHomePageMsgListDaoAdapter().removeMsgListIfExists(toId, ToType.GROUP.getValue(), loginedUser.getUserId());
			
			//群被解散，需要删除群通讯录中的群工作圈
			boolean isInTel = DBManager.getMsgGroupAddedDaoAdapter().isInTel(loginedUser.getUserId(), toId);
			if (isInTel) {
				DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(loginedUser.getUserId(), toId);
				// A bare group with only its id set is enough for the removal report.
				MsgGroup msgGroup = new MsgGroup();
				msgGroup.setId(toId);
				saveNewVerToContactChatGroups(msgGroup, false);
			}
			noticeDB.setLongValue("group.added.version", 0);
			
			//删除聊天界面的草稿箱信息
			noticeDB.removeKey("chat_draft" + ToType.GROUP.getValue()+toId);
			noticeDB.removeKey("chat_draft_atIds" + ToType.GROUP.getValue()+toId);
			noticeDB.removeKey("chat_draft_atSpans" + ToType.GROUP.getValue()+toId);
			
			//禁言的时间戳
			noticeDB.removeKey(PreferenceConstants.getChatForbiddenTimestamp(toId));
		}
		
		/**
		 * Adds a group home entry dated now. When the add returns true, which the other callers
		 * treat as a new entry, the group is reported to the contact list.
		 */
		private void addHomepageWithSaveGroup(String toId, MsgGroup msgGroup) {
			//还未存在 才推送首页
			boolean isSuccess = DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(ToType.GROUP.getValue()), toId, new Date()));
			if (isSuccess) {
	            //群添加到群通讯录
				saveNewVerToContactChatGroups(msgGroup, true);
			}
		}
		


        /**
         * 修改添加到通讯录群聊的状态和值
         *
         * @param msgGroup
         * @param isAdd
         */
        private void saveNewVerToContactChatGroups(MsgGroup msgGroup, boolean isAdd) {
            // Reports over HTTP whether the group is in the user's contact list, and changes the
            // local table only when the call succeeds; failures are ignored. Adding reads the name
            // and avatar from msgGroup, so it must be non-null; removing needs only its id.
            BaseHttpTask httpTask = new BaseHttpTask(context, false);
            httpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

                @Override
                public void successCallback(Results result) {
                    // Runs when the HTTP call succeeds; the stored time is taken at that moment.
                    if (isAdd) {
                        MsgGroupAdded groupAdded = new MsgGroupAdded(loginedUser.getUserId(), msgGroup.getId(), msgGroup.getName(), msgGroup
                        .getAvatarUrl(), System
                                .currentTimeMillis());
                        DBManager.getMsgGroupAddedDaoAdapter().addOrModify(groupAdded);
                    } else {
                        DBManager.getMsgGroupAddedDaoAdapter().deleteSingle(loginedUser.getUserId(), msgGroup.getId());
                    }
                }
            });
            httpTask.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {

                @Override
                public void failCallback(Results result) {
                }
            });
            // The ticket, the URL and the form fields are handed to the task as its parameters, in
            // that order.
            Params ticket = new Params(loginedUser.getTicket());
            String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/chat/group/updateIsAddValue.htm";
            Params urlParams = new Params(url);
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", loginedUser.getUserId());
            map.put("groupId", msgGroup.getId());
            map.put("isAdd", isAdd ? "1" : "0");
            Params mapParams = new Params(map);
            httpTask.execute(ticket, urlParams, mapParams);
        }

        private void sendFromClientMsgReaded(int isRead, List<String> msgIds, String userId) {
            // The state (0 unread, 1 read) is uploaded as one merged message for all msgIds.
            // 合并发送
            JSONObject object = new JSONObject();
            object.put("isRead", isRead);
            object.put("msgIds", msgIds);
            object.put("userId", userId);
            String result = object.toJSONString();
            if (isRead == 0) {
                LogUtils.debug("ChatActivity", "MsgClient上传未读状态" + msgIds.size());
            } else {
                LogUtils.debug("ChatActivity", "MsgClient上传已读状态" + msgIds.size());
            }
            FromClientMsgReaded fromClientMsgReaded = new FromClientMsgReaded(result);
            sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), fromClientMsgReaded);
        }

        /**
         * 处理服务器下发的提醒消息
         */
        private void dealToClientNoticeMessage(AbstractMessage message, String messageId) {
            // 通知服务器收到消息
            sendMessage(null, messageId, new ToClientNoticeRespMessage());

            // Server reminders, already acknowledged under the same message id. The notice type
            // picks the notification target and text. The new_msg broadcast, carrying the type or
            // a replacement value, goes out at the end. Type 3 returns before it, and types 1, 2
            // and 7 send nothing when isJxhdEnable is false.
            ToClientNoticeMessage noticeMessage = (ToClientNoticeMessage) message;

            String promptStr = noticeMessage.getPromptMessage();
            String targetId = noticeMessage.getTargetId();
            LogUtils.debug(TAG, "targetId:" + targetId);
            String extJson = noticeMessage.getExt();// 不同提醒类型的扩展信息
            // Target screen for the status-bar notification.
            Intent intentN = new Intent(); // 手机通知要跳转到的Activity
            // Broadcast to the home page; its new_msg extra starts as the notice type.
            Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);

            intent.putExtra("new_msg", noticeMessage.getNoticeType());

            LogUtils.debug(TAG, "NEW_MSG." + noticeMessage.getNoticeType());
            // 根据不同类型处理
            boolean needNotify = true;
            LogUtils.debug(TAG, "MsgClient--jxhdEnable:" + loginedUser.isJxhdEnable());
            switch (noticeMessage.getNoticeType()) {
                case 1:
                    // 班级圈消息

                    if (!loginedUser.isJxhdEnable()) {
                        // Class-circle reminders need isJxhdEnable; otherwise nothing is shown or
                        // broadcast.
                        needNotify = false;
                        break;
                    }

                    // An unknown class gives an empty title.
                    Clazz clazz = DBManager.getClazzDaoAdapter().getClazzInfo(loginedUser.getUserId(), targetId);
                    String clazzName = clazz == null ? "" : clazz.getName();

                    if (Validators.isEmpty(targetId)) {
                        // 直接到首页
                        intentN.setClass(context, MainActivity.class);
                    } else {
                        intentN.setClass(context, ClassCircleActivity.class);
                    }
                    intentN.putExtra("groupId", targetId);
                    intentN.putExtra("groupName", clazzName);
                    if (!Validators.isEmpty(promptStr)) {
                        // All class-circle alerts share the clazzMessage tag, so each one replaces
                        // the previous banner.
                        notifyToWindow(promptStr, clazzName, "clazzMessage", true, intentN);
                    }
                    break;

                case 2:

                    // 成绩单

                    if (!loginedUser.isJxhdEnable()) {
                        needNotify = false;
                        break;
                    }

                    // Score reminders open the score screen, with the target id when one came.
                    intentN.setClass(context, ScoreManageActivity.class);
                    if (!Validators.isEmpty(targetId)) {
                        intentN.putExtra("toId", targetId);
                    }
                    if (!Validators.isEmpty(promptStr)) {
                        notifyToWindow(promptStr, "成绩单", "scoreManager", true, intentN);
                    }
                    break;
                case 3:
                    // Type 3 returns with no broadcast and no alert.
                    return;

                case 4:
                    // 考勤提醒

                    if (!Validators.isEmpty(promptStr)) {
                        // Attendance alerts open the main screen, and only when there is prompt
                        // text.
                        intentN.setClass(context, MainActivity.class);
                        notifyToWindow(promptStr, "平安考勤", "attendance", true, intentN);
                    }
                    break;
                case 7:

                    // 校内通知

                    if (!loginedUser.isJxhdEnable()) {
                        needNotify = false;
                        break;
                    }
                    // School notices open the first tab, addressed to the current user.
                    intentN.setClass(context, UnitNoticeActivity.class);
                    if (!Validators.isEmpty(promptStr)) {
                        intentN.putExtra("param.current.tab", 0);
                        intentN.putExtra("param.toId", loginedUser.getUserId());
                        notifyToWindow(promptStr, "学校通知", "schoolNotice", true, intentN);
                    }
                    break;

                case 8:// 在线作业

                    // Both homework kinds use fixed texts and the homework tag, so a new one
                    // replaces the earlier banner.
                    intentN.setClass(context, MainActivity.class);
                    notifyToWindow("你收到一份在线作业。", "在线作业", "homework", true, intentN);
                    break;
                case 9:
                    intentN.setClass(context, MainActivity.class);
                    notifyToWindow("你收到一份口语作业。", "口语作业", "homework", true, intentN);
                    break;

                case 10:

                    // 圈子、班级事物

                    JSONObject object = JSON.parseObject(extJson);
                    LogUtils.debug(TAG, "圈子、班级事物 extJson：" + (object == null ? null : object.toJSONString()));
                    String categoryName = "";// 一级分类名称
                    String categoryId = "";// 一级分类id
                    int superType = -1;// 一级分类类别
                    // 分类最近消息的时间
                    long time = 0;
                    // refreshType 1 reloads the circle list over HTTP, which broadcasts this same
                    // intent again on success. refreshType 2 switches new_msg to the class-circle
                    // value.
                    int refreshType = 0;// 1刷新圈子列表，2班级圈

                    if (object != null) {
                        categoryId = object.getString("categoryId");// 一级分类id
                        time = object.getLongValue("creationTime");

                        refreshType = object.getIntValue("refreshType");
                    }
                    if (refreshType == 1) {
                        refreshCircleList(intent);// 刷新圈子列表
                    } else if (refreshType == 2) {
                        intent.putExtra("new_msg", NewMsgTypeEnum.BANJIQUAN.getValue());
                    }

                    // Only a known category is updated: its last message and time are set, its
                    // count is raised, and the home entry for its super type is added or re-dated
                    // to the message time. An unknown category changes nothing locally.
                    NoticeCategory category = DBManager.getNoticeCategoryDaoAdapter().getNoticeCategory(categoryId, loginedUser.getUserId());
                    if (category == null) {
                        if (!Validators.isEmpty(categoryId)) {
                        }
                    } else {
                        categoryName = category.getName();
                        // 修改数据库
                        category.setLastMsg(promptStr);
                        category.setLastMsgTime(new Date(time));
                        DBManager.getNoticeCategoryDaoAdapter().updateNoticeCategoryAddOne(category);

                        superType = category.getSuperType();

                        // 添加首页消息
                        NewMsgTypeEnum newMsgType = NewMsgTypeEnum.get(superType);
                        // Home entries for categories are keyed by the super type as a string.
                        HomePageMsg hpm = new HomePageMsg(loginedUser.getUserId(), newMsgType, superType + "", new Date());
                        hpm.setTitle(newMsgType.getNameValue());
                        DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(hpm);
                        // 如果之前插入了homepage，需要修改时间
                        DBManager.getHomePageMsgListDaoAdapter().modifyModifyTimeForSysNotice(superType + "", superType,
                                loginedUser.getUserId(), new Date(time));
                    }

                    // A target opens the category screen, otherwise the main screen.
                    if (!Validators.isEmpty(targetId)) {
                        intentN.setClass(context, NoticeCategoryActivity.class);
                    } else {
                        intentN.setClass(context, MainActivity.class);
                    }
                    intentN.putExtra("notice_super_type", superType);
                    if (!Validators.isEmpty(promptStr)) {
                        // Category alerts use an empty tag, so they replace one another.
                        notifyToWindow(promptStr, categoryName, "", true, intentN);
                    }
                    break;
                case 11: // target为圈子id

                    try {
                        // Circle news sets new_msg to LOCAL_REFRESH.
                        intent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
                        JSONObject jsonObject = JSON.parseObject(extJson);
                        LogUtils.debug(TAG, "在线-圈子新消息提醒promptStr：" + promptStr);
                        LogUtils.debug(TAG, "在线-圈子新消息提醒targetId：" + targetId);
                        LogUtils.debug(TAG, "在线-圈子新消息提醒extJson：" + jsonObject.toString());

                        MyCircle circle = DBManager.getCircleListDao().getSingleCircle(targetId, loginedUser.getUserId());
                        long timestamp = 0L;
                        int newsType = jsonObject.getIntValue("newsType");// 新消息类型

                        // newsType 0 is a new post, which creates or updates the circle row; 1 to
                        // 3 store a comment or a praise. The matching time is acknowledged to the
                        // server when it is not zero.
                        if (newsType == 0) {
                            long creationTime = jsonObject.getLongValue("creationTime");
                            timestamp = creationTime;

                            String circleName = jsonObject.getString("circleName");
                            String icon = jsonObject.getString("logoPath");
                            int memberState = jsonObject.getIntValue("memberState");
                            String content = "";
                            if (!Validators.isEmpty(promptStr)) {
                                content = promptStr;
                            }
                            if (circle == null) {
                                // 之前不存在此圈子，新建
                                circle = new MyCircle();

                                circle.setId(targetId);
                                circle.setIsSpace(0);
                                circle.setOwner_id(loginedUser.getUserId());
                                circle.setUpdatestamp(0L);
                                circle.setShareTime(creationTime);
                                circle.setSummary(content);// 最新消息
                                circle.setName(circleName);
                                circle.setHeadIcon(icon);
                                // For a new row, memberState 2 allows posting; 3 and any other
                                // value forbid it.
                                if (memberState == 2) {
                                    circle.setAllowSendTopic(1); // 可以发表
                                } else if (memberState == 3) {
                                    circle.setAllowSendTopic(0);
                                } else {
                                    circle.setAllowSendTopic(0);
                                }
                                circle.setUnReadStatus(1);

                                DBManager.getCircleListDao().addCircle(circle);

                            } else {
                                // 之前存在此圈子，update最新消息
                                ContentValues values = new ContentValues();
                                values.put("share_time", creationTime);
                                values.put("summary", content); // 最新消息
                                // Name and icon are only written when non-empty and different from
                                // the stored ones.
                                if (!Validators.isEmpty(circleName) && !circleName.equals(circle.getName())) {
                                    values.put("name", circleName);
                                }
                                if (!Validators.isEmpty(icon) && !icon.equals(circle.getHeadIcon())) {
                                    values.put("headIcon", icon);
                                }
                                // For an existing row, only 2 and 3 change the permission; other
                                // values keep the stored one.
                                if (memberState == 2) {
                                    circle.setAllowSendTopic(1); // 可以发表
                                } else if (memberState == 3) {
                                    circle.setAllowSendTopic(0);
                                }
                                values.put("allowSendTopic", circle.getAllowSendTopic());
                                // The circle is marked unread in both paths.
                                values.put("unReadStatus", 1);

                                DBManager.getCircleListDao().updateCircle(values, loginedUser.getUserId(), targetId);
                            }

                        } else if (1 == newsType || 2 == newsType || 3 == newsType) {
                            timestamp = getCircleCommentOrPraise(jsonObject, newsType, targetId).getCreationTime();
                        }

                        if (timestamp != 0) {
                            sendCircleUnReadRespMsg(targetId, timestamp, messageId);
                        }

                        String circleName = "";
                        if (circle == null) {
                        } else {
                            circleName = circle.getName();
                        }

                        if (Validators.isEmpty(targetId)) {
                            // 直接到首页
                            intentN.setClass(context, MainActivity.class);
                        } else {
                            intentN.setClass(context, MyCircleActivity.class);
                        }
                        intentN.putExtra("circleId", targetId);
                        intentN.putExtra("circleName", circleName);
                        intentN.putExtra("messageNum", 1);

                        // The per-circle switch defaults to on. Comments, types 1 and 2, alert
                        // even when it is off; posts and praises follow it.
                        boolean isCheck = noticeDB.getBooleanValue("circle_new_msg" + targetId, true);
                        if (!Validators.isEmpty(promptStr) && (isCheck || newsType == 2 || newsType == 1)) {
                            notifyToWindow(promptStr, circleName, "clazzMessage", true, intentN);
                        }

                    } catch (Exception e2) {
                        // Any failure in this case is printed and swallowed, and the broadcast at
                        // the end still goes out.
                        e2.printStackTrace();
                    }

                    break;
                case 12: // 话题权限提醒

                    LogUtils.debug(TAG, "圈子话题管理 promptStr:" + promptStr);
                    LogUtils.debug(TAG, "群空间话题权限提醒extJson：" + extJson);

                    // ext 1 marks a group-space permission; anything else marks a circle
                    // permission. In both, promptStr holds the state as digits, and an empty
                    // prompt or target ends the case.
                    if (!TextUtils.isEmpty(extJson) && extJson.equals("1")) {
                        if (Validators.isEmpty(promptStr) || Validators.isEmpty(targetId)) {
                            break;
                        }

                        // A group missing locally is reloaded and read again.
                        MsgGroup group = DBManager.getMsgGroupDaoAdapter().getGroup(targetId, loginedUser.getUserId());
                        if (group == null) {
                            updateGroupInfoFull(targetId, null);
                            group = DBManager.getMsgGroupDaoAdapter().getGroup(targetId, loginedUser.getUserId());
                        }

                        // Example: 1 allows posting and writes the allowed notice, and 0 forbids
                        // it and writes the forbidden notice. Other numbers update the flag but
                        // write no notice.
                        int state = Integer.parseInt(promptStr);
                        // 更新本地权限
                        if (group.getAllowTopic() != state) {
                            DBManager.getMsgGroupDaoAdapter().updateAllowTopic(state, targetId, loginedUser.getUserId());
                        }

                        String temp = "";
                        if (state == 1) {
                            // The text follows the code#text format of the group notices handled
                            // above.
                            temp = "2#群主已允许你在群空间发动态";
                        } else if (state == 0) {
                            temp = "2#群主已禁止你在群空间发动态";
                        }

                        // 写入msg_detail
                        if (!TextUtils.isEmpty(temp)) {
                            // The local notice gets its id from a separate UUID helper, not the
                            // socket one.
                            String msgId = com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils.createId();
                            // Written as a notice from the user to the group, dated now.
                            DBManager.getMsgDetailDaoAdapter().addDetails(
                                    new MsgDetail(msgId, loginedUser.getUserId(), loginedUser.getUserId(), ToType.GROUP.getValue(), targetId,
                                            false, MsgType.NOTICE.getValue(), temp, new Date(), VoiceMsgType.UNREAD, ChatSendEnum.READED
                                            .getValue(), 0, new Date()));
                            noticeToChatPage(msgId, targetId, loginedUser.getUserId(), loginedUser.getNickName(), false, false);

                            // 保存群聊homepage
                            addHomepageWithSaveGroup(targetId, group);
                        }

                        // 更新圈子list
                        Intent topicIntent = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
                        topicIntent.putExtra("param.group.id", targetId);
                        context.sendBroadcast(topicIntent);
                    } else {

                        if (Validators.isEmpty(promptStr) || Validators.isEmpty(targetId)) {
                            break;
                        }

                        MyCircle myCircle = DBManager.getCircleListDao().getSingleCircle(targetId, loginedUser.getUserId());
                        // A circle missing locally is left alone, and other state values keep the
                        // stored permission.
                        if (myCircle != null) {

                            int state = Integer.parseInt(promptStr);
                            // 更新本地权限
                            if (state == 1) {
                                myCircle.setAllowSendTopic(1);
                            } else if (state == 0) {
                                myCircle.setAllowSendTopic(0);
                            }

                            DBManager.getCircleListDao().updateAllowSendTopic(targetId, loginedUser.getUserId(), myCircle.getAllowSendTopic());

                            Intent topicIntent = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
                            context.sendBroadcast(topicIntent);
                        }
                    }

                    break;

                case 13:
                    try {
                        // 最新公告
                        JSONObject objectNotice = JSON.parseObject(extJson);
                        // Latest announcement. It is ignored without an id, when its device type
                        // is neither 1 nor 1,2, or when its id matches the stored one.
                        Notice notice = JsonEntityUtils.getLatestNotice(objectNotice, loginedUser.getUserId());
                        if (notice == null || notice.getId() == null) {
                            break;
                        }

                        String deviceType = notice.getDeviceType();
                        if (!"1".equals(deviceType) && !"1,2".equals(deviceType)) {
                            break;
                        }

                        // 公告id未变则不再重新展示
                        NoticeDB noticeDB = new NoticeDB(context, loginedUser.getUserId());
                        // A fresh store for the current user is used here; this local variable
                        // shadows the field.
                        Notice localNotice = ApplicationConfigHelper.getLastNoticeInfo(noticeDB);
                        if (localNotice != null && notice.getId().equals(localNotice.getId())) {
                            break;
                        }

                        // A new announcement reopens both the notice and the advert, then becomes
                        // the stored one.
                        noticeDB.setNoticeClosed(loginedUser.getUserId(), false);
                        noticeDB.setAdvertClosed(false);
                        noticeDB.setNoticeId(loginedUser.getUserId(), notice.getId());
                        ApplicationConfigHelper.setLastNoticeInfo(noticeDB, notice);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                // Group-space news goes to its own handler, which also changes new_msg.
                case 14:
                    // 群空间消息
                    dealGroupSpaceWork(extJson, promptStr, targetId, messageId, intent, intentN);
                    break;

                default:
                    break;
            }
            // needNotify is false only for the types gated by isJxhdEnable.
            if (needNotify) {
                context.sendBroadcast(intent);
            }
        }



		/**
		 * 群空间更新
		 */
		private void dealGroupSpaceWork(String paramsJson, String content, String ToId, String msgId,
				Intent intent, Intent notifyIntent) {
			// Group-space news. It makes sure the group is known and its name current, then
			// handles either a new post (permission, chat row, chat page) or a comment or praise.
			// It acknowledges the time, adds or keeps the home entry, broadcasts the space update,
			// and alerts when the group's alerts are on. Any failure is printed and swallowed.
			try {
				//通知回话更新动态角标new_msg
				intent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
				JSONObject object = JSON.parseObject(paramsJson);
				LogUtils.debug(TAG, "在线-群空间新消息提醒promptStr：" + content);
				LogUtils.debug(TAG, "在线-群空间新消息提醒targetId：" + ToId);
				LogUtils.debug(TAG, "在线-群空间新消息提醒extJson：" + object.toString());
				int newsType = object.getIntValue("newsType");
				String realName = object.getString("realName");
				String shareTitle = object.getString("circleName");
				long creationTime = 0l;
				// A missing group is reloaded. A changed name triggers a reload, then a direct
				// write of the pushed name and a rename broadcast.
				MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(ToId, loginedUser.getUserId());
				if(msgGroup == null){
					//更新群信息
					updateGroupInfoFull(ToId, null);
					//更新群信息
					msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(ToId, loginedUser.getUserId());
				}else{
					//判断群名是否更改
					if(!Validators.isEmpty(shareTitle) && !shareTitle.equals(msgGroup.getName())){
						//更新群信息
						updateGroupInfoFull(ToId, msgGroup);
						//更新群信息
						msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(ToId, loginedUser.getUserId());
						DBManager.getMsgGroupDaoAdapter().updateGroupName(shareTitle, ToId);
						//发送群名变更广播通知群主界面
						Intent intentNam = new Intent(Constants.CHAT_GROUP_NAME_UPDATE);
						intentNam.putExtra("name_update", shareTitle);
						context.sendBroadcast(intentNam);
					}
				}
				//0：发表动态，1、2：评论，3：点赞
				if(newsType == 0){//发表动态
					// The poster's name is put in front of the alert text.
					content = realName + content;
					creationTime = object.getLongValue("creationTime");
					String shareWords = object.getString("content");
					String shareId = object.getString("shareId");
					String shareUserId = object.getString("shareUserId");
					//群空间空动态
					String shareContent = "";
					if(!TextUtils.isEmpty(shareWords)){
						shareContent = shareWords;
					}
					int memberState = object.getIntValue("memberState");
					// Unlike circles, memberState values other than 2 and 3 allow posting here.
					int allowTopic = 1;
					if (memberState == 2) {
						allowTopic = 1;
					} else if (memberState == 3) {
						allowTopic = 0;
					} else {
						allowTopic = 1;
					}
					// Written only when it differs from the stored permission.
					if(msgGroup.getAllowTopic() != allowTopic) {
						DBManager.getMsgGroupDaoAdapter().updateAllowTopic(allowTopic, ToId, loginedUser.getUserId());
					}
					//群空间消息提醒
					addGroupSpaceChatMsg(shareUserId, ToId, shareContent, creationTime, shareId);
					// The chat page hears of the post under its share id even when
					// addGroupSpaceChatMsg skipped it as the user's own.
					noticeToChatPage(shareId, ToId, shareUserId, realName, false, false);
				}else if(1 == newsType || 2 == newsType || 3 == newsType){//1、2：评论，3：点赞
					CircleMessage circleMessage = getCircleCommentOrPraise(object, newsType, ToId);
					creationTime = circleMessage.getCreationTime();
				}
				// No acknowledgement for a zero time, for example with an unknown newsType.
				if (creationTime != 0) { // 提醒服务端客户端已接收到回执
					sendCircleUnReadRespMsg(ToId, creationTime, msgId);
				}
				// With no time, the entry is dated at the epoch.
				Date d = new Date(creationTime);
				// ------- 放到首页消息提醒列表的某个项下 -------
				boolean handleContinue = DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(
						new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(ToType.GROUP.getValue()), ToId, d));
				// A newly created home entry also reports the group to the contact list.
				if (handleContinue) {
					saveNewVerToContactChatGroups(msgGroup, true);
				}
				//发送首页刷新广播
				context.sendBroadcast(new Intent(Constants.CHAT_SPACE_NOTICE_UPDATE));
				if(Validators.isEmpty(ToId)){
					notifyIntent.setClass(context, MainActivity.class);
				}else{
					notifyIntent.setClass(context, MyCircleActivity.class);
				}
				notifyIntent.putExtra("circleId", ToId);
				notifyIntent.putExtra("circleName", shareTitle);
				notifyIntent.putExtra("is_space", true);
				notifyIntent.putExtra("messageNum", 1);
				// Same per-conversation alert switch key as for group chat messages.
				boolean circleMessageNotice = noticeDB.getNoticeState("notice:" + ToId + ToType.GROUP.getValue());
				if (!Validators.isEmpty(content) && circleMessageNotice) {
					notifyToWindow(content, shareTitle, ToId, true, notifyIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 群空间添加群空间消息
		 */
		private void addGroupSpaceChatMsg(String shareUserId, String groupId, String content, long creationTime, String shareId) {
			// Adds a group-space post to the group's chat as a GROUPSPACE row and raises the
			// unread counter; posts by the current user are skipped.
			if(!loginedUser.getUserId().equals(shareUserId)){
				// 加入消息数据库
				Date d = new Date(creationTime);
				MsgDetail detail = new MsgDetail(shareId, loginedUser.getUserId(), shareUserId,
						ToType.GROUP.getValue(), groupId, false, MsgType.GROUPSPACE.getValue(), content,
						d, VoiceMsgType.READED, ChatSendEnum.READED.getValue(), 0, d);
				// contentExt is the string 0 for these rows.
				detail.setContentExt(Integer.toString(0));
				DBManager.getMsgDetailDaoAdapter().addDetails(detail);
				noticeDB.addIntVal("conversation_count:" + groupId, 1);
			}
		}

		/**
		 * 刷新圈子列表
		 */
		public void refreshCircleList(Intent intent) {
			//通知服务器刷新圈子列表
			handler.post(new Runnable(){
				@Override
				public void run() {
					// Reloads the user's circle list over HTTP, from a task posted to the
					// handler's thread. A non-null empty result removes every non-space circle and
					// its details locally. The given intent is broadcast after any successful
					// call.
					BaseHttpTask task = new BaseHttpTask(context, false);
					task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
						@SuppressWarnings("unchecked")
						@Override
						public void successCallback(Results result) {
							List<MyCircle> circleList = (List<MyCircle>) result.getObject();
							// A null result deletes nothing; only a confirmed empty list does.
							if(circleList != null && circleList.size() == 0){
								List<MyCircle> CircleLists = DBManager.getCircleListDao().getCircleListOnlySpaceOrNotByUserId(loginedUser.getUserId(), false);
								DBManager.getCircleListDao().removeAllNotSpaceCircle(loginedUser.getUserId());
								for (MyCircle circle : CircleLists) {
									DBManager.getCircleInfoDao().removeDetailByOwnerId(loginedUser.getUserId(), circle.getId());
								}
							}
							context.sendBroadcast(intent);
						}
					});
					task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
						@Override
						public Object dataCallback(JSONObject jsonObject) throws JSONException {
							return JsonEntityUtils.getCircleList(jsonObject, loginedUser.getUserId(), EventTypeEnum.PAGE_DOWN.getValue());
						}
					});
					Params ticket = new Params(loginedUser.getTicket());
					String requestURL = loginedUser.getWebsiteConfig().getEtohUrl() + "/circle/my_circle.json";
					Params urlParams = new Params(requestURL);
					HashMap<String, String> request = new HashMap<String, String>();
					request.put("userId", loginedUser.getUserId());
					// The request always sends updatestamp 0.
					request.put("updatestamp", "0");
					Params mapParams = new Params(request);
					task.execute(ticket, urlParams, mapParams);
				}
			});
		}
		
		/**
		 * 处理我的圈子信息
		 */
		public void dealMyCircleList(AbstractMessage abstractMessage) {
			// Syncs the local non-space circles with the server's list. Matching ids get name,
			// icon and permission updated; local circles absent from the server are deleted;
			// server circles absent locally are added. The removeAll steps compare with
			// MyCircle.equals. A parse error is printed and nothing more happens.
			CircleInfoMessage circleMessage = (CircleInfoMessage) abstractMessage;
			List<MyCircle> CircleLists = DBManager.getCircleListDao().getCircleListOnlySpaceOrNotByUserId(loginedUser.getUserId(), false);//获取本地的圈子列表
			List<MyCircle> newCircleLists = new ArrayList<MyCircle>(); //存放最新的圈子列表
			try {
				org.json.JSONObject jsonObject = new org.json.JSONObject(circleMessage.getParamsJson());
				LogUtils.debug(TAG, "离线-个人已加入的圈子列表:" + jsonObject.toString());
				org.json.JSONArray jsonArray = JsonUtils.getJSONArray(jsonObject, "circleList");//获取服务端的圈子列表
				String version = JsonUtils.getString(jsonObject, "version"); //获取圈子列表版本号
				if(jsonArray != null){
					for(int i = 0;i < jsonArray.length();i++){
						org.json.JSONObject object = jsonArray.getJSONObject(i);
						MyCircle circle = new MyCircle();
						circle.setId(JsonUtils.getString(object, "id"));
						circle.setName(JsonUtils.getString(object, "name"));
						circle.setHeadIcon(JsonUtils.getString(object, "logoPath"));
						// The list version becomes every circle's updatestamp, or 0 when missing.
						circle.setUpdatestamp(Validators.isEmpty(version) ? 0l : Long.parseLong(version));
						circle.setOwner_id(loginedUser.getUserId());
						circle.setIsSpace(0);
						circle.setShareTime(0l);
						circle.setSummary("");
						circle.setUnReadStatus(0);
						int memberState = JsonUtils.getInt(object, "memberState");
						// Only memberState 2 allows posting.
						if (memberState == 2) {//2：可发表内容
							circle.setAllowSendTopic(1);
						} else if (memberState == 3) {//3：不可发表内容
							circle.setAllowSendTopic(0);
						} else {//默认不可发表
							circle.setAllowSendTopic(0);
						}
						newCircleLists.add(circle);
					}
				}
				// Copied before the local list is cut down, so the add step still excludes every
				// circle that existed locally.
				List<MyCircle> addCircleList = new ArrayList<MyCircle>(CircleLists); //本地圈子列表副本
				// With no local circles there is nothing to update or delete, and every server
				// circle is added.
				if (!Validators.isEmpty(CircleLists)) {
					for (MyCircle circle : CircleLists) {
						for (MyCircle newCircle : newCircleLists) {
							if(circle.getId().equals(newCircle.getId())){
								DBManager.getCircleListDao().updateNameIconAndAllowTopic(circle.getId(), newCircle.getName(), newCircle.getHeadIcon()
										, newCircle.getAllowSendTopic(), loginedUser.getUserId());
							}
						}
					}
					//从本地圈子列表中删除最新圈子列表
					CircleLists.removeAll(newCircleLists);
					//删除本地已不存在的圈子
					DBManager.getCircleListDao().deleteBatch(loginedUser.getUserId(), CircleLists);
				}
				//新圈子列表中删除原有的圈子列表
				newCircleLists.removeAll(addCircleList);
				//将新增圈子存入数据库
				DBManager.getCircleListDao().addBatchCircle(newCircleLists);
				Intent intent = new Intent(Constants.CIRCLE_ALLOW_TOPIC_UPDATE);
				context.sendBroadcast(intent);
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 处理圈子未读信息
		 */
		public void dealCircleUnreadMessageOffLine(AbstractMessage abstractMessage, String msgId) {
			// isSpace 1 routes to the group-space handler; anything else goes to the circle
			// handler.
			CircleUnReadMessage circleMessage = (CircleUnReadMessage) abstractMessage;
			try {
				org.json.JSONObject jsonObject = new org.json.JSONObject(circleMessage.getParamsJson());
				LogUtils.debug(TAG, "离线-未读消息：" + jsonObject.toString());
				if(JsonUtils.getInt(jsonObject, "isSpace") == 1){//群空间
					dealGroupSpaceOffLine(jsonObject, msgId);
				}else{//微课圈
					dealCircleOffLine(jsonObject, msgId);
				}
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Offline circle summary. When any of name, summary or time is present, a known circle may
		 * be marked unread with the new summary, and an unknown one gets a placeholder row.
		 * Comments and praises are stored, and the newest time among them and the post is
		 * acknowledged. Example: a post at 100 with comments at 150 and 120 sends 150.
		 */
		private void dealCircleOffLine(org.json.JSONObject jsonObject, String msgId) throws org.json.JSONException {
			String circleId = JsonUtils.getString(jsonObject, "circleId");
			MyCircle circle = DBManager.getCircleListDao().getSingleCircle(circleId, loginedUser.getUserId());
			String shareUserId = JsonUtils.getString(jsonObject, "shareUserId"); //最新动态发送者id
			String realName = JsonUtils.getString(jsonObject, "realName");
			String msgStr = JsonUtils.getString(jsonObject, "summary");
			long creationTime = JsonUtils.getLong(jsonObject, "shareTime");
			long lastActiveStamp = creationTime;
			LogUtils.debug(TAG, "离线-最新动态时间：" + lastActiveStamp);
			if (!realName.equals("") || !msgStr.equals("") || creationTime != 0) { // 最新动态
				if(circle != null){
					// On the first entry, the summary is applied without comparing times.
					boolean isFirstIn = ACMForSocketProcess.getBoolean(loginedUser.getUserId(), "isFirstIn_" + circleId);
					LogUtils.debug(TAG, "离线-是否是第一次进入圈子：" + isFirstIn);
					if(isFirstIn){//第一次进入圈子，不需要判断最新动态时间
						updateCircleInfos(circle.getId(), circle.getOwner_id(), creationTime, realName, msgStr, 1);
					}else{
						List<CircleShare> circleMessageList = DBManager.getCircleShareDao().getCircleListById(circleId, loginedUser.getUserId());
						LogUtils.debug(TAG, "离线-最新动态：" + shareUserId);
						// The user's own latest post never marks the circle unread.
						if(!shareUserId.equals(loginedUser.getUserId())){//最新动态不是自己消息，动态时间是否比本地最新时间晚
							if(!Validators.isEmpty(circleMessageList)){
								CircleShare share = circleMessageList.get(0);
								// Compared with the first share the DAO returns; a newer post
								// marks the circle unread.
								if(creationTime > share.getCreationTime()){//当前最新动态时间比本地数据库存储的最新动态时间晚
									updateCircleInfos(circle.getId(), circle.getOwner_id(), creationTime, realName, msgStr, 1);
								}
							}else{
								updateCircleInfos(circle.getId(), circle.getOwner_id(), creationTime, realName, msgStr, 1);
							}
						}
					}
				}else{
					// Placeholder row with an empty name, posting allowed and read state 0.
					MyCircle newCircle = new MyCircle();
					newCircle.setId(circleId);
					newCircle.setName("");
					newCircle.setOwner_id(loginedUser.getUserId());
					newCircle.setUpdatestamp(0);
					newCircle.setShareTime(creationTime);
					newCircle.setAllowSendTopic(1);
					if(!Validators.isEmpty(realName) && !Validators.isEmpty(msgStr)){
						// The summary joins name and text only when both are present.
						newCircle.setSummary(realName + " ：" + msgStr);
					}else{
						newCircle.setSummary("");
					}
					newCircle.setUnReadStatus(0);
					DBManager.getCircleListDao().addCircle(newCircle);
				}
			}
			//点赞通知、评论通知
			List<CircleMessage> circleMessageList = getPraiseAndCommentList(jsonObject);
			if(!Validators.isEmpty(circleMessageList)){
				for (int j = 0;j < circleMessageList.size();j++) {
					CircleMessage message = circleMessageList.get(j);
					//获取最新时间
					if(lastActiveStamp < message.getCreationTime()){
						lastActiveStamp = message.getCreationTime();
					}
				}
			}
			//通知主界面刷新，取消动态提醒
			noticeToHomePageForLocalRefresh();
			LogUtils.debug(TAG, "离线-最新赞评论时间：" + lastActiveStamp);
			// Always acknowledged, with the post time when nothing newer came.
			sendCircleUnReadRespMsg(circleId, lastActiveStamp, msgId);
		}

		/**
		 * Builds and stores one comment, types 1 and 2, or one praise, type 3, from an online
		 * push. A praise id is the MD5 of share id plus user id, so the same user praising the
		 * same share twice gets one id. Any other type stores nothing and returns null.
		 */
		private CircleMessage getCircleCommentOrPraise(JSONObject jsonObject, int type, String circleId) {
			CircleMessage circleMessage = null;
			if(1 == type || 2 == type){//1、2：评论
				circleMessage = new CircleMessage();
				circleMessage.setId(jsonObject.getString("id"));
				circleMessage.setCircleId(circleId);
				circleMessage.setCreationTime(jsonObject.getLongValue("creationTime"));
				circleMessage.setHeadIconUrl(jsonObject.getString("avatarUrl"));
				circleMessage.setRealName(jsonObject.getString("realName"));
				circleMessage.setOwerUserId(loginedUser.getUserId());
				circleMessage.setShareType(ShareTypeEnum.COMMENT.getValue());
				circleMessage.setStatus(MessageStatusEnum.RECEIVED.getValue());
				circleMessage.setDocId("");
				circleMessage.setDocName("");
				circleMessage.setDocType(jsonObject.getIntValue("docType"));
				circleMessage.setSounds("");
				circleMessage.setTimeLength(jsonObject.getLong("timeLength"));
				circleMessage.setTitle(jsonObject.getString("shareTitle"));
				circleMessage.setTopId(jsonObject.getString("shareId"));
				circleMessage.setTopPics(jsonObject.getString("sharePics"));
				circleMessage.setTopShareType(jsonObject.getIntValue("shareType"));
				circleMessage.setTopSounds("");
				circleMessage.setTopWords(jsonObject.getString("shareWords"));
				circleMessage.setUserId(jsonObject.getString("userId"));
				circleMessage.setWords(jsonObject.getString("word"));
			}else if(3 == type){//3：点赞
				String userId = jsonObject.getString("userId");
				String topId = jsonObject.getString("shareId");
				long creationTime = jsonObject.getLongValue("creationTime");
				circleMessage = new CircleMessage();
				circleMessage.setId(SecurityUtils.encodeByMD5(topId + userId));
				circleMessage.setCircleId(circleId);
				circleMessage.setCreationTime(creationTime);
				circleMessage.setHeadIconUrl(jsonObject.getString("avatarUrl"));
				circleMessage.setRealName(jsonObject.getString("realName"));
				circleMessage.setOwerUserId(loginedUser.getUserId());
				circleMessage.setShareType(ShareTypeEnum.PRAISE.getValue());
				circleMessage.setStatus(MessageStatusEnum.RECEIVED.getValue());
				circleMessage.setDocId("");
				circleMessage.setDocName("");
				circleMessage.setDocType(jsonObject.getIntValue("docType"));
				circleMessage.setSounds("");
				circleMessage.setTimeLength(jsonObject.getLongValue("timeLength"));
				circleMessage.setTitle(jsonObject.getString("shareTitle"));
				circleMessage.setTopId(topId);
				circleMessage.setTopPics(jsonObject.getString("sharePics"));
				circleMessage.setTopShareType(jsonObject.getIntValue("shareType"));
				circleMessage.setTopSounds("");
				circleMessage.setTopWords(jsonObject.getString("shareWords"));
				circleMessage.setUserId(userId);
				circleMessage.setWords(jsonObject.getString("word"));
			}

			//数据入库
			if (circleMessage != null) {
				DBManager.getCircleMessageDao().addCircleMessage(circleMessage);
			}
			return circleMessage;
		}

        
        /**
         * 更新圈子未读数等信息
         */
        private void updateCircleInfos(String circleId, String ownerId, long shareTime, String realName, String summary, int unReadStatus) {
            // Writes the new time, summary and unread flag for one circle; empty ids do nothing.
            // The summary is name:text only when both are present, otherwise empty.
            if (Validators.isEmpty(circleId) || Validators.isEmpty(ownerId)) {
                return;
            }

            String content = "";
            if (!Validators.isEmpty(realName) && !Validators.isEmpty(summary)) {
                content = realName + ":" + summary;
            }

            // 动态列表未读数等信息更新
            DBManager.getCircleListDao().updateCircle(circleId, ownerId, shareTime, content);
            DBManager.getCircleListDao().updateUnReadStatus(circleId, ownerId, unReadStatus);
        }

        /**
         * Offline group-space summary. The group is reloaded if missing. A newer post becomes a
         * chat row with a fixed text and a home entry dated at the post. Comments and praises are
         * then stored, and the newest time is acknowledged.
         */
        private void dealGroupSpaceOffLine(org.json.JSONObject object, String messageId) throws org.json.JSONException {

            // 离线-动态
            String id = JsonUtils.getString(object, "circleId");
            String shareUserId = JsonUtils.getString(object, "shareUserId");
            String realName = JsonUtils.getString(object, "realName");
            String summary = JsonUtils.getString(object, "summary");
            long shareTime = JsonUtils.getLong(object, "shareTime");
            long timestamp = shareTime;
            LogUtils.debug(TAG, "离线-最新动态时间：" + timestamp);

            // 确保此群在本地数据库有个群聊记录
            MsgGroup msgGroup = DBManager.getMsgGroupDaoAdapter().getGroup(id, loginedUser.getUserId());
            if (msgGroup == null) {
                updateGroupInfoFull(id, null);
            }

            // 增加群聊消息显示
            if (!realName.equals("") || !summary.equals("") || shareTime != 0) {
                List<CircleShare> circleList = DBManager.getCircleShareDao().getCircleListById(id, loginedUser.getUserId());
                // A post counts as new when there are no local shares or when the first one
                // returned is older.
                if (Validators.isEmpty(circleList) || circleList.get(0).getCreationTime() < shareTime) {
                    String shareId = JsonUtils.getString(object, "shareId");
                    // Skipped inside the call when the post is the user's own.
                    addGroupSpaceChatMsg(shareUserId, id, "我在群空间发了一条新动态", shareTime, shareId);

                    // 群空间主页消息显示
                    DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(new HomePageMsg(loginedUser.getUserId(), NewMsgTypeEnum.get(ToType.GROUP.getValue()), id, new Date(shareTime)));
                }
            }

            // 圈子消息
            List<CircleMessage> msgList = getPraiseAndCommentList(object);
            if (!Validators.isEmpty(msgList)) {
                for (int i = 0; i < msgList.size(); i++) {
                    CircleMessage msg = msgList.get(i);
                    if(timestamp < msg.getCreationTime()){
                        timestamp = msg.getCreationTime();
                    }
                }
            }

            noticeToHomePageForLocalRefresh();
            LogUtils.debug(TAG, "离线-最新赞评论时间：" + timestamp);

            // 确认收到离线消息圈子未读数
            sendCircleUnReadRespMsg(id, timestamp, messageId);
        }

        /**
         * Acknowledges circle activity up to timestamp, under the incoming message id.
         */
        private void sendCircleUnReadRespMsg(String circleId, long timestamp, String messageId) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("circleId", circleId);
            jsonObject.put("timestamp", timestamp);

            CircleUnReadRespMessage circleUnReadRespMessage = new CircleUnReadRespMessage(jsonObject.toJSONString());
            sendMessage(null, messageId, circleUnReadRespMessage);
        }

        /**
         * 解析赞评论数组
         */
        private List<CircleMessage> getPraiseAndCommentList(org.json.JSONObject object) throws org.json.JSONException {
            // Parses comments and praises from an offline summary and stores them in one batch.
            // Comments keep the server id; praises get the MD5 of share id plus user id and an
            // empty word. Missing arrays give an empty list and no write.
            org.json.JSONArray commentArr = JsonUtils.getJSONArray(object, "commentList");
            org.json.JSONArray praiseArr = JsonUtils.getJSONArray(object, "praiseList");

            List<CircleMessage> msgList = new ArrayList<CircleMessage>();

            if (commentArr != null) {
                for (int i = 0; i < commentArr.length(); i++) {
                    org.json.JSONObject commentJsonObject = commentArr.getJSONObject(i);
                    
                    CircleMessage circleMessage = new CircleMessage();
                    circleMessage.setId(JsonUtils.getString(commentJsonObject, "id"));
                    circleMessage.setCircleId(JsonUtils.getString(commentJsonObject, "circleId"));
                    circleMessage.setCreationTime(JsonUtils.getLong(commentJsonObject, "creationTime"));
                    circleMessage.setHeadIconUrl(JsonUtils.getString(commentJsonObject, "avatarUrl"));
                    circleMessage.setOwerUserId(loginedUser.getUserId());
                    circleMessage.setRealName(JsonUtils.getString(commentJsonObject, "realName"));
                    circleMessage.setShareType(ShareTypeEnum.COMMENT.getValue());
                    circleMessage.setStatus(MessageStatusEnum.RECEIVED.getValue());
                    circleMessage.setDocId("");
                    circleMessage.setDocName("");
                    circleMessage.setDocType(JsonUtils.getInt(commentJsonObject, "docType"));
                    circleMessage.setSounds("");
                    circleMessage.setTimeLength(JsonUtils.getLong(commentJsonObject, "timeLength"));
                    circleMessage.setTitle(JsonUtils.getString(commentJsonObject, "shareTitle"));
                    circleMessage.setTopId(JsonUtils.getString(commentJsonObject, "shareId"));
                    circleMessage.setTopPics(JsonUtils.getString(commentJsonObject, "sharePics"));
                    circleMessage.setTopShareType(JsonUtils.getInt(commentJsonObject, "shareType"));
                    circleMessage.setTopSounds("");
                    circleMessage.setTopWords(JsonUtils.getString(commentJsonObject, "shareWords"));
                    circleMessage.setUserId(JsonUtils.getString(commentJsonObject, "userId"));
                    circleMessage.setWords(JsonUtils.getString(commentJsonObject, "word"));
                    
                    msgList.add(circleMessage);
                }
            }
            if (praiseArr != null) {
                for (int i = 0; i < praiseArr.length(); i++) {
                    org.json.JSONObject praiseJsonObject = praiseArr.getJSONObject(i);
                    
                    CircleMessage circleMessage = new CircleMessage();
                    String shareId = JsonUtils.getString(praiseJsonObject, "shareId");
                    String userId = JsonUtils.getString(praiseJsonObject, "userId");
                    circleMessage.setId(SecurityUtils.encodeByMD5(shareId + userId));
                    circleMessage.setCircleId(JsonUtils.getString(praiseJsonObject, "circleId"));
                    circleMessage.setCreationTime(JsonUtils.getLong(praiseJsonObject, "creationTime"));
                    circleMessage.setHeadIconUrl(JsonUtils.getString(praiseJsonObject, "avatarUrl"));
                    circleMessage.setOwerUserId(loginedUser.getUserId());
                    circleMessage.setRealName(JsonUtils.getString(praiseJsonObject, "realName"));
                    circleMessage.setShareType(ShareTypeEnum.PRAISE.getValue());
                    circleMessage.setStatus(MessageStatusEnum.RECEIVED.getValue());
                    circleMessage.setDocId("");
                    circleMessage.setDocName("");
                    circleMessage.setDocType(JsonUtils.getInt(praiseJsonObject, "docType"));
                    circleMessage.setSounds("");
                    circleMessage.setTimeLength(JsonUtils.getLong(praiseJsonObject, "timeLength"));
                    circleMessage.setTitle(JsonUtils.getString(praiseJsonObject, "shareTitle"));
                    circleMessage.setTopId(shareId);
                    circleMessage.setTopPics(JsonUtils.getString(praiseJsonObject, "sharePics"));
                    circleMessage.setTopShareType(JsonUtils.getInt(praiseJsonObject, "shareType"));
                    circleMessage.setTopSounds("");
                    circleMessage.setTopWords(JsonUtils.getString(praiseJsonObject, "shareWords"));
                    circleMessage.setUserId(userId);
                    circleMessage.setWords("");
                    
                    msgList.add(circleMessage);
                }
            }

            // Nothing is written when both arrays are missing or empty.
            if (!Validators.isEmpty(msgList)) {
                DBManager.getCircleMessageDao().addBatchMessage(msgList, loginedUser.getUserId());
            }
            
            return msgList;
        }

        /**
         * Online message from a subscription account. A cached subscription is acknowledged at
         * once. An unknown one is first fetched over HTTP and acknowledged only when that call
         * succeeds.
         */
        private void dealPublicOnlineMsgMessage(final AbstractMessage message, final String messageId) {
            PublicOnlineMsgMessage msgMessage = (PublicOnlineMsgMessage) message;
            Subscription subscription = JsonRespHandleUtils.handlePublicOnlineMsgMessage(msgMessage.getParamsJson(), loginedUser.getUserId());
            if (subscription == null) {
                LogUtils.error(TAG, "dealPublicOnlineMsgMessage respJson null");
                return;
            }

            // 数据库没有缓存就去加载数据
            Subscription dbSubscription = DBManager.getSubscriptionDaoAdapter().getSubscriptionById(subscription.getUserId(), subscription.getId());
            if (dbSubscription == null) {
                BaseHttpTask baseHttpTask = new BaseHttpTask(context, false);
                baseHttpTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
                    @Override
                    public void successCallback(Results result) {
                        Subscription resultSubscription = (Subscription)result.getObject();
                        // The fetched subscription gets the user id and is merged with local
                        // last-message data before the reply.
                        resultSubscription.setUserId(loginedUser.getUserId());
                        resultSubscription = JsonRespHandleUtils.updatePublicLastMsgByLocalData(resultSubscription);
                        // 返回给对方已收到消息
                        respPublicOnlineMsg(resultSubscription, messageId);
                    }
                });
                baseHttpTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
                    @Override
                    public Object dataCallback(JSONObject dataJson) throws JSONException {
                        return JsonEntityUtils.getSubscription(dataJson, loginedUser);
                    }
                });
                Params ticket = new Params(loginedUser.getTicket());
                String url = loginedUser.getWebsiteConfig().getEtohUrl() + "/public/getPublicInfoById.htm";
                Params urlParams = new Params(url);
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("publicId", subscription.getId());
                dataMap.put("userId", loginedUser.getUserId());
                Params mapParams = new Params(dataMap);
                baseHttpTask.execute(ticket, urlParams, mapParams);
                return;
            }

            // 返回给对方已收到消息
            respPublicOnlineMsg(dbSubscription, messageId);
        }

        /**
         * Acknowledges the subscription's update time and refreshes the home page. It alerts when
         * the account's switch is on and there is content. The intent built here is the
         * notification target, not a broadcast.
         */
        private void respPublicOnlineMsg(Subscription subscription, String messageId) {
            // 返回给对方已收到消息
            JSONObject resultObj = new JSONObject();
            resultObj.put("publicId", subscription.getId());
            resultObj.put("timestamp", subscription.getUpdateTime().getTime());
            PublicOnlineMsgRespMessage msgRespMessage = new PublicOnlineMsgRespMessage(resultObj.toString());
            sendMessage(loginedUser.getUserId(), messageId, msgRespMessage);
            
            // 通知首页的会话列表刷新
            noticeToHomePageForLocalRefresh();

            // 弹出后台提示
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("new_msg", NewMsgTypeEnum.LOCAL_REFRESH.getValue());
            // An account id opens its message list; otherwise the main screen opens.
            if (!Validators.isEmpty(subscription.getId())) {
                broadcastIntent.setClass(context, SubscriptionMsgListActivity.class);
            } else {
                broadcastIntent.setClass(context, MainActivity.class);
            }
            broadcastIntent.putExtra("publicId", subscription.getId());
            
            String name = subscription == null ? "" : subscription.getName();

            // The switch key is notice: followed by the account id.
            boolean isNotice = noticeDB.getNoticeState("notice:" + subscription.getId());
            if (!Validators.isEmpty(subscription.getContent()) && isNotice) {
                notifyToWindow(subscription.getContent(), name, "publicMessage", true, broadcastIntent);
            }
        }

        /**
         * Subscription message details: the utility stores them and returns the reply JSON. An
         * empty reply means no acknowledgement and no refresh.
         */
        private void dealPublicMsgDetailsMessage(AbstractMessage message, final String messageId) {
            PublicMsgDetailsMessage msgMessage = (PublicMsgDetailsMessage) message;

            String respJson = JsonRespHandleUtils.handlePublicMsgDetailsMessage(msgMessage.getParamsJson(), loginedUser.getUserId());
            if (Validators.isEmpty(respJson)) {
                LogUtils.error(TAG, "dealPublicMsgDetailsMessage respJson null");
                return;
            }

            // 返回给对方已收到消息
            PublicMsgDetailsRespMessage msgRespMessage = new PublicMsgDetailsRespMessage(respJson);
            sendMessage(loginedUser.getUserId(), messageId, msgRespMessage);

            // 通知首页的会话列表刷新
            noticeToHomePageForLocalRefresh();
        }
    }
}
