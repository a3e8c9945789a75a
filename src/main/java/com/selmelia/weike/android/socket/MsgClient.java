package com.selmelia.weike.android.socket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.base.wpcf.WpcfClient;
import com.selmelia.base.wpcf.WpcfException;
import com.selmelia.base.wpcf.exception.EntryServerConnectionException;
import com.selmelia.base.wpcf.exception.EntryServerException;
import com.selmelia.base.wpcf.listener.DisconnectedListener;
import com.selmelia.base.wpcf.util.DateUtils;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.util.ContextUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.ToastUtils;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import net.quatenex.weixinserver.message.LoginReadyMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.SplitedMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;

public class MsgClient {
    private static final String TAG = MsgClient.class.getSimpleName();
    private volatile Context context;
    private volatile WpcfClient client;
    private Handler handler;
    private int waitSeconds = 3; //重连等待时间
    private Thread cleanSplitedMessageMapThread;
    private final ConcurrentMap<String, ConcurrentMap<Integer, SplitedMessage>> splitedMessageMap = new ConcurrentHashMap<String, ConcurrentMap<Integer, SplitedMessage>>();
    private final ConcurrentMap<String, Date> splitedMessageHelpMap = new ConcurrentHashMap<String, Date>();
    private final ConcurrentMap<String, AbstractMessageWrap> messageId2RespMsgMap = new ConcurrentHashMap<String, AbstractMessageWrap>();
    private final ConcurrentMap<String, Integer> messageId2PercentMap = new ConcurrentHashMap<String, Integer>();
    /**
     * This static 10 s limit is shared by the login wait and the response wait.
     */
    private static long timeOut = 10 * 1000;

    /**
     * Entries act only as a flag: the timer checks for non-empty and clears the queue. Capacity is
     * 100.
     */
    private volatile Queue<Integer> queue = new ArrayBlockingQueue<Integer>(100);

    private NoticeDB noticeDB;

    private DisconnectedListener disconnectedListener;
    private OnLoginSuccessListener onLoginSuccessListener;
    private Runnable runnable;

    public MsgClient() {
        LogUtils.debug(TAG, "new MsgClient");
        timerTask = new TimerTask() {

            @Override
            public void run() {
                if (!queue.isEmpty()) {
                    noticeToHomePageForChatMsg();
                    queue.clear();
                }
            }

        };
        // The first run is after 1 s, then every 500 ms. Any number of queued entries between runs
        // collapses into one broadcast. The timer runs until closeTimer(), and close() does not
        // stop it.
        timer.schedule(timerTask, 1000, 500);

    }

    public static interface OnLoginSuccessListener {
        public void doSomething();
    }

    /**
     * The mutable holder lets a placeholder sit in the map before the reply exists; the reply is
     * later stored into it.
     */
    private class AbstractMessageWrap {
        AbstractMessage message;
    }

    /**
     * 通知网络连接可用
     */
    public void notifyNetworkEnabled() {
        if (client != null) {
            client.setSystemNetworkStatus(true);
        }
    }

    /**
     * msgClient初始化
     */
    public synchronized void init(String serverAddr, int serverPort, String userId, String token, Handler handlerParam, OnLoginSuccessListener onLoginSuccessListener) {
        LogUtils.debug(TAG, "init msgClient........................................" + serverAddr);
        // Init does nothing while already logged in; the listener and handler are replaced only
        // when it proceeds.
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
            // The old client is torn down on its own thread so this synchronized init does not
            // block on it. The reference is captured before the client field is replaced.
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
            String endPointAddress = serverAddr + ":" + serverPort;
            client = new WpcfClient("weixinserver", serverAddr, serverPort, userId, "", new WeixinClientHandler(), 9, 20, endPointAddress);
            // Context is read here and by the broadcasts, so setContext must be called before
            // init.
            noticeDB = new NoticeDB(context, userId);
            client.setToken(token);

            final String uniqueId = ACMForSocketProcess.getString("00000000000000000000000000000000", "unique_key");

            String uniqueKey = "|" + uniqueId + "|";
            // The buffer is fixed at 35 bytes plus the key length. Two of those bytes are the 0
            // flags, which leaves 33 bytes for the UTF-8 userId; a longer userId overflows the
            // buffer. The flip and the copy into bs keep only the bytes actually written.
            final int packageSize = 35 + uniqueKey.getBytes().length;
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

            client.setExtendedInformation(bs);
            disconnectedListener = new DisconnectedListener() {

                @Override
                public void onDisconnected() {
                    LogUtils.error(TAG + ":dis", "onDisconnected()---是否正在连接：" + isReconnecting);
                    // Only the first disconnect callback schedules a retry. Later ones are ignored
                    // until the finally block, reconnect() or the interrupted branch clears
                    // isReconnecting.
                    if (isReconnecting == false) {
                        isReconnecting = true;
                        doDisconnected();
                    }
                }

                private void doDisconnected() {
                    // A kick-out only broadcasts. No retry is scheduled and isReconnecting stays
                    // true, so further disconnects are ignored until reconnect() is called.
                    if (client.isKickedOutByServer()) {
                        LogUtils.debug(TAG, "异地登陆被踢");
                        Intent intent = new Intent(Constants.ACTION_WEIXIN_LOGIN_IN_OTHER);
                        context.sendBroadcast(intent);
                    } else {
                        noticeToOthersSocket(false);
                        LogUtils.error(TAG, "断开连接，如果存在网络则" + waitSeconds + "S后重新连接");
                        if (Thread.currentThread().isInterrupted()) {
                            LogUtils.debug(TAG, "DisconnectedListener:Thread isInterrupted");
                            isReconnecting = false;
                        } else {
                            ThreadUtils.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!client.isLogined()) {
                                            LogUtils.error(TAG, "DisconnectedListener:begin to connect");
                                            if (client.connect()) {
                                                waitSeconds = 3;
                                                synchronized (loginStateLock) {
                                                    loginStateLock.notifyAll();
                                                }
                                                // The cleanup thread is restarted only if close()
                                                // has cleared it.
                                                if (cleanSplitedMessageMapThread == null) {
                                                    initAndStartSpliteMsgMap();
                                                }

                                                sendMessage(null, null, new LoginReadyMessage(readyString()));
                                                if (MsgClient.this.onLoginSuccessListener != null) {
                                                    LogUtils.error(TAG, "重连dosomething");
                                                    MsgClient.this.onLoginSuccessListener.doSomething();
                                                }
                                                LogUtils.error(TAG, "DisconnectedListener:connect success");
                                            }
                                        } else {
                                            LogUtils.error(TAG, "重连时发现已登录");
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
                                        // The flag is cleared after every attempt, success or
                                        // failure, so the next disconnect callback can schedule
                                        // another retry.
                                        isReconnecting = false;
                                    }
                                }
                            }, waitSeconds * 1000);

                            // This is the backoff between retries: 3, 6, then 9 s, and it stays at
                            // 9. A successful connect resets it to 3, and reconnect() sets it to 0
                            // so the next retry runs at once.
                            if (waitSeconds < 9) {
                                waitSeconds += 3;
                            }
                        }
                    }
                }

            };

            client.setDisconnectedListener(disconnectedListener);
            try {
                if (client.connect()) {
                    synchronized (loginStateLock) {
                        loginStateLock.notifyAll();
                    }
                    sendMessage(null, null, new LoginReadyMessage(readyString()));
                    if (this.onLoginSuccessListener != null) {
                        LogUtils.error(TAG, "登陆dosomething");
                        this.onLoginSuccessListener.doSomething();
                    }
                }
            } catch (WpcfException e) {
                ToastUtils.displayTextShort2Handler(context, "连接服务器失败，稍后重试...", handler);
                LogUtils.error(TAG, e);
            } catch (EntryServerException e) {
                LogUtils.error(TAG, e);
                ToastUtils.displayTextShort2Handler(context, "查找服务器失败，稍后重试...", handler);
            } catch (EntryServerConnectionException e) {
                LogUtils.error(TAG, e);
                ToastUtils.displayTextShort2Handler(context, "查找服务器失败，稍后重试...", handler);
            } catch (Exception e) {
                ToastUtils.displayTextShort2Handler(context, "连接失败，稍后重试...", handler);
                e.printStackTrace();
            }

            // The cleanup thread starts even when the first connect failed.
            if (cleanSplitedMessageMapThread == null) {
                initAndStartSpliteMsgMap();
            }
        }
    }

    /**
     * 同步消息启动维护map
     */
    private void initAndStartSpliteMsgMap() {
        cleanSplitedMessageMapThread = new Thread() {
            public void run() {
                // Every 300 s, this drops split-message entries stamped more than 6 minutes
                // earlier. Because sweeps are 5 minutes apart, an entry lives roughly 6 to 11
                // minutes.
                while (true) {
                    // 自动检测的时间间隔
                    try {
                        TimeUnit.SECONDS.sleep(300);
                    } catch (InterruptedException e) {
                        // Restoring the interrupt flag lets the check below end the thread;
                        // close() relies on this.
                        Thread.currentThread().interrupt();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        // ConcurrentHashMap iteration tolerates the removals made inside this
                        // loop.
                        for (Map.Entry<String, Date> entry : splitedMessageHelpMap.entrySet()) {
                            Date valueDate = entry.getValue();
                            Date newDate = DateUtils.addMinute(valueDate, 6);
                            if (newDate.before(new Date())) {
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
    private String readyString() {
        JSONObject object = new JSONObject();
        // setLoginedUser must be called before any connect, since the ready message reads the
        // school id.
        object.put("sId", loginedUser.getSchoolId());
        object.put("ver", AppApplication.getApplication().getResources().getString(R.string.appVerName));
        return object.toString();
    }

    /**
     * 会话通知
     */
    private void noticeToChatPage(String msgId, String toId, String fromUserId, String fromUserName, boolean isGroupKickOut, boolean isCancel) {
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
        Intent intent = new Intent(Constants.ACTION_NEW_WEIXIN_MESSAGE);
        context.sendBroadcast(intent);
    }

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
        if (context != null) {
            context.sendBroadcast(intent);
            LogUtils.debug(TAG, "通知首页顶部" + (flag ? "隐藏" : "显示") + "socket转圈圈");
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // The client is not destroyed; it is only told the network is down.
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
        // Does nothing until init has created the client and listener. Clearing isReconnecting
        // makes sure the next disconnect callback is not ignored.
        if (client == null || disconnectedListener == null) {
            return;
        }

        isReconnecting = false;
        waitSeconds = 0;
        client.setSystemNetworkStatus(true);
    }

    /**
     * 关闭
     */
    public void close() {
        LogUtils.debug(TAG, "close msgClient");
        // The thread field is nulled so a later connect starts a fresh cleanup thread.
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
        // Returns false before init has created a client.
        return client == null ? false : client.isLogined();
    }

    private long lastVibratTime = 0L;
    private volatile boolean isReconnecting = false;

    private final Object loginStateLock = new Object();

    /*
     * 要回复消息的发送
     */
    public AbstractMessage sendMessage2WaitResponse(String toUserName, String messageId, AbstractMessage message, long timeOutMillis) throws TimeoutException {
        LogUtils.debug("ThreadId:msgClient", Thread.currentThread().getThreadGroup().getName() + ":" + Thread.currentThread().getThreadGroup().toString() + ":" + Thread.currentThread().getThreadGroup().activeCount() + ":" + Thread.currentThread().getThreadGroup().activeGroupCount());
        LogUtils.debug("ThreadId:msgClient", "sendForResp : " + Thread.currentThread().getId() + ":" + Thread.currentThread().getName() + ":" + message.getClass().getSimpleName());
        // Returns null, not a timeout, when init has never run.
        if (client == null) {
            return null;
        }
        long startTimeMillis = System.currentTimeMillis();
        LogUtils.debug(TAG + ":sendMessage2WaitResponse", "startTimeMillis = " + startTimeMillis);
        // Waits at most timeOut (10 s) for login and is woken early by the notifyAll calls after a
        // successful connect. If the deadline has passed, it fires the disconnect listener so a
        // reconnect is scheduled, then throws TimeoutException.
        synchronized (loginStateLock) {
            if (!client.isLogined()) {
                try {
                    loginStateLock.wait(timeOut);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LogUtils.debug(TAG + ":sendMessage2WaitResponse", "loginStateLock InterruptedException");
                    saveRespLog(message.getClass().getSimpleName() + ":loginStateLock InterruptedException");
                    throw new TimeoutException("timeout");
                }
                // Elapsed time is measured from startTimeMillis, so the login wait counts against
                // the same 10 s budget. For example, 4 s spent waiting here leaves 6 s before the
                // response check below reports a timeout.
                if ((System.currentTimeMillis() - startTimeMillis) >= timeOut) {

                    if (disconnectedListener != null) {
                        disconnectedListener.onDisconnected();
                    }

                    LogUtils.debug(TAG + ":sendMessage2WaitResponse", "loginStateLock wait timeout");
                    saveRespLog(message.getClass().getSimpleName() + ":loginStateLock wait timeout-clientLockState:" + client.isLogined());
                    throw new TimeoutException("timeout");
                }
            }
        }
        if (StringUtils.isEmpty(messageId)) {
            messageId = UUIDUtils.createId();
        }
        AbstractMessageWrap amw = new AbstractMessageWrap();
        // The wrapper is registered under messageId before the send, so the response side can find
        // it by key. It also serves as the monitor waited on below.
        messageId2RespMsgMap.put(messageId, amw);
        LogUtils.debug(TAG + ":sendMessage2WaitResponse", "start to send Message");

        // 发送
        client.sendMessage(messageId, message.getCommand(), message.getBytes(), toUserName);
        LogUtils.debug(TAG + ":sendMessage2WaitResponse", "wait for Resp");
        synchronized (amw) {

            //wait
            try {
                // This waits a full timeOut again rather than the time remaining, so one call can
                // block for close to 20 s in total.
                amw.wait(timeOut);
                LogUtils.debug(TAG + ":sendMessage2WaitResponse", "wait timeout or notify");
            } catch (InterruptedException e) {
                messageId2RespMsgMap.remove(messageId);
                LogUtils.debug(TAG + ":sendMessage2WaitResponse", "resp InterruptedException");
                saveRespLog(message.getClass().getSimpleName() + ":resp InterruptedException");
                throw new TimeoutException("timeout");
            }

            // Past the deadline, a stored reply is still returned; only a missing one becomes
            // TimeoutException. If woken before the deadline, the line after this block returns
            // whatever message the wrapper holds.
            if ((System.currentTimeMillis() - startTimeMillis) >= timeOut) {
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
        return messageId2RespMsgMap.remove(messageId).message;
    }

    /*
     * 不需要回复消息的发送
     */
    public boolean sendMessage(String toUserName, String messageId, AbstractMessage message) {

        // Returns false when not logged in. A missing network is only logged, and the send is
        // still attempted.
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
        if (!client.isLogined()) {
            return false;
        }
        boolean result = false;
        LogUtils.debug(TAG + ":sendMessage", "begin send:" + message.getClass().getSimpleName());
        if (message instanceof LoginReadyMessage) {
            LoginReadyMessage msg = (LoginReadyMessage) message;
            LogUtils.debug(TAG + ":sendMessage", message.getClass().getSimpleName() + ":" + msg.getParams());
        }
        WriteFuture future = client.sendMessage(messageId, message.getCommand(), message.getBytes(), toUserName);

        //wait
        try {
            // Blocks the caller until the write completes. On interrupt the flag is restored and
            // the result depends on the future's state.
            future.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
        boolean result = false;
        if (!isLogined()) {
            return result;
        } else {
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

    private volatile LoginedUser loginedUser;
    private TimerTask timerTask = null;
    private Timer timer = new Timer();

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLoginedUser(LoginedUser loginedUser) {
        this.loginedUser = loginedUser;
    }

}
