/*
 * Keeps the chat socket for the last logged-in user. onCreate builds a MsgClient, connects it on a
 * background thread to the host and port in the user's website settings, and registers two
 * receivers. One runs MSG_CLIENT_SERVICE_BROADCAST commands off the main thread. The other follows
 * connectivity changes to disconnect, reconnect or notify the client. Bound components reach the
 * client through the binder. onDestroy unregisters the receivers, stops the client's timer and
 * closes the socket in the background.
 */
package com.selmelia.weike.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.WebsiteConfig;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.socket.MsgClient;
import com.selmelia.weike.android.util.ContextUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ReceiverUtils;
import com.selmelia.weike.android.util.ThreadUtils;

import java.util.ArrayList;

import net.quatenex.weixinserver.message.LoginReadyMessage;
import net.quatenex.weixinserver.message.httptype.FromClientMsgReaded;

/**
 * 聊天长连接服务：为最后登录的用户建立 MsgClient，连接其网站设置里的聊天服务器；
 * 执行界面发来的 MSG_CLIENT_SERVICE_BROADCAST 命令，跟随网络断开、重连，停止时关闭连接
 */
public class MsgClientService extends Service {

    private static final String TAG = MsgClientService.class.getSimpleName();

    private final MBinder binder = new MBinder();
    private LoginedUser loginedUser;
    private MsgClient msgClient;
    private BroadcastReceiver commandReceiver;
    private BroadcastReceiver networkReceiver;

    /**
     * Hands bound components this service object directly, so binding works only inside the same
     * process.
     */
    public class MBinder extends Binder {
        public MsgClientService getService() {
            return MsgClientService.this;
        }
    }

    /** 没有登录的用户时为 null */
    public MsgClient getMsgClient() {
        return msgClient;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loginedUser = ApplicationConfigHelper.getLastLoginedUserInfo();
        // With no stored user, the service stays up but idle, with no client and no receivers.
        if (loginedUser == null) {
            LogUtils.error(TAG, "没有登录的用户");
            return;
        }
        msgClient = new MsgClient();
        msgClient.setContext(this);
        msgClient.setLoginedUser(loginedUser);
        // Built here on the main thread before the work moves off it, then passed to init.
        final Handler handler = new Handler(Looper.getMainLooper());
        final WebsiteConfig config = loginedUser.getWebsiteConfig();
        // Connection setup goes through ThreadUtils.schedule, because Android forbids network
        // access on the main thread.
        ThreadUtils.schedule(new Runnable() {
            @Override
            public void run() {
                msgClient.init(config.getSocketHost(), config.getSocketPort(), loginedUser.getUserId(),
                        loginedUser.getTicket(), handler, new MsgClient.OnLoginSuccessListener() {
                            @Override
                            public void doSomething() {
                                // 登录成功（含断线重连）后通知首页隐藏连接中的转圈
                                Intent intent = new Intent(Constants.NOTIFICATION_BROADCAST);
                                intent.putExtra("socket_no_network", true);
                                sendBroadcast(intent);
                            }
                        });
            }
        });

        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // onReceive runs on the main thread, so each command is passed to ThreadUtils to
                // keep socket work off it.
                ThreadUtils.schedule(new Runnable() {
                    @Override
                    public void run() {
                        doCommand(intent);
                    }
                });
            }
        };
        ReceiverUtils.registerReceiver(this, commandReceiver, Constants.MSG_CLIENT_SERVICE_BROADCAST);

        networkReceiver = new BroadcastReceiver() {
            // Remembers an observed loss, so the next connected event reconnects instead of only
            // notifying.
            private boolean networkLost;

            @Override
            public void onReceive(Context context, Intent intent) {
                // Sequence: going offline disconnects and sets the flag, the next online event
                // reconnects and clears it, and later online events without a loss only call
                // notifyNetworkEnabled.
                if (!ContextUtils.hasNetwork(context)) {
                    networkLost = true;
                    msgClient.disconnect();
                } else if (networkLost) {
                    networkLost = false;
                    msgClient.reconnect();
                } else {
                    msgClient.notifyNetworkEnabled();
                }
            }
        };
        ReceiverUtils.registerReceiver(this, networkReceiver, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * broadcast.type 1：同步群资料（msgGroup、isFromQrCode），完成后通知界面；2：上传消息状态（isRead、msgIds、userId）；
     * 3：消息页下拉刷新，已登录时再发就绪消息，服务器把等着的消息再下发，之后通知界面
     */
    private void doCommand(Intent intent) {
        // A missing type reads as 0, which matches no branch, so nothing happens.
        int type = intent.getIntExtra("broadcast.type", 0);
        if (type == 1) {
            MsgGroup msgGroup = (MsgGroup) intent.getSerializableExtra("msgGroup");
            // msgGroup must be present, and its own id is passed as the group id.
            msgClient.updateGroupInfoFull(msgGroup.getId(), msgGroup, intent.getBooleanExtra("isFromQrCode", false));
            Intent callback = new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS);
            callback.putExtra("msgclient.service.callback", true);
            sendBroadcast(callback);
        } else if (type == 2) {
            ArrayList<String> msgIds = intent.getStringArrayListExtra("msgIds");
            JSONObject object = new JSONObject();
            object.put("isRead", intent.getIntExtra("isRead", 0));
            object.put("msgIds", msgIds);
            object.put("userId", intent.getStringExtra("userId"));
            // The read state is sent as a JSON string, with isRead defaulting to 0, as the
            // logged-in user under a fresh message id.
            msgClient.sendMessage(loginedUser.getUserId(), UUIDUtils.createId(), new FromClientMsgReaded(object.toJSONString()));
        } else if (type == 3) {
            if (msgClient.isLogined()) {
                // The ready message is resent only when the client is logged in; the broadcast
                // below goes out whether or not it was sent.
                msgClient.sendMessage(null, null, new LoginReadyMessage(msgClient.readyString()));
            }
            sendBroadcast(new Intent(Constants.ACTION_OTHER_WEIXIN_BUSINESS));
        }
    }

    @Override
    public void onDestroy() {
        ReceiverUtils.unregisterReceiver(this, commandReceiver);
        ReceiverUtils.unregisterReceiver(this, networkReceiver);
        // Copied to a local, because close runs later on another thread.
        final MsgClient client = msgClient;
        if (client != null) {
            // The timer stops at once, while the socket close is scheduled off the main thread.
            client.closeTimer();
            ThreadUtils.schedule(new Runnable() {
                @Override
                public void run() {
                    client.close();
                }
            });
        }
        super.onDestroy();
    }
}
