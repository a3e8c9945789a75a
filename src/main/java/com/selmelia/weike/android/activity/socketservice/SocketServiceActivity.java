/*
 * Base activity that binds to MsgClientService when created and unbinds when destroyed, and gives
 * subclasses helpers to fetch group details and send messages through the service's client.
 * Binding is asynchronous, so the service field stays null until onServiceConnected runs. Every
 * helper checks for that and returns null or false instead of failing. Client exceptions are
 * printed and give the same empty result, except that sendForResp passes timeouts on to the
 * caller.
 */
package com.selmelia.weike.android.activity.socketservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.entity.chat.GroupDetailResponse;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.service.MsgClientService;
import com.selmelia.weike.android.util.LogUtils;

import java.util.concurrent.TimeoutException;

import net.quatenex.weixinserver.message.common.AbstractMessage;

/**
 * 需要与服务器通信的Activity可以继承自这个类, 方面获得服务器的连接.
 * 这个类目前也用来请求MessageGroup的详细信息.
 *
 */
public class SocketServiceActivity extends BaseActivity {
    
    /**
     * 接收短信息和群组通信长连接服务.
     */
    private MsgClientService msgClientService;
    private static final String TAG = "SocketServiceActivity";

    /**
     * Kept as a field so that onDestroy unbinds the same connection object that onCreate bound.
     */
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     // 将该Activity绑定到MsgClientService,使得我们可以和服务器通信
        serviceConnection = new ServiceConnection() {
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared so that later helper calls fall back to their null or false result
                // instead of using a disconnected service.
                msgClientService = null;
            }
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes the binder delivered for this intent is MsgClientService's
                // MBinder.
                MsgClientService.MBinder mbinder = (MsgClientService.MBinder) service;
                msgClientService = mbinder.getService();
            }
        };
        
        Intent intent = new Intent(this, MsgClientService.class);
        // The call returns before the connection exists, so a helper called straight after
        // onCreate still sees a null service.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * @param groupId 群组的id
     */
    protected GroupDetailResponse requestGroupDetailInfo(String groupId, MsgGroup msgGroup, boolean isFromQrCode){
        // Returns null when no service is bound, when the service has no client yet, or when
        // updateGroupInfoFull throws.
        GroupDetailResponse res = null;
        if(msgClientService == null){
            LogUtils.debug(TAG, "msgClientService为空");
            return res;
        }

        if(msgClientService.getMsgClient() == null){
            LogUtils.debug(TAG, "msgClientService.getMsgClient()为空");
            return res;
        }
        LogUtils.debug(TAG, TAG + "请求群组信息");
        try {
            res = msgClientService.getMsgClient().updateGroupInfoFull(groupId, msgGroup, isFromQrCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 发送一条聊天消息.
     * @param toUserName 消息目的的userName
     * @param messageFlag 消息flag
     * @param message 发送的消息体
     * @return 成功true，失败false
     */
    protected boolean sendMessage(String toUserName, String messageFlag,
            AbstractMessage message){
        boolean flag = false;
        if(msgClientService != null && message != null){
            try {
                flag = msgClientService.getMsgClient().sendMessage(toUserName, messageFlag, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // The two booleans show which check failed, e.g. "true:false" means the service was
            // not bound but the message was given.
            LogUtils.error(TAG, getClass().getSimpleName() + ":sendMessage:" +(msgClientService == null)+":"+ (message == null));
        }
        return flag;
    }
    
    /**
     * 发送一条大的聊天消息.
     * @param toUserName 消息目的的userName
     * @param messageFlag 消息flag
     * @param message 发送的消息体
     * @return 成功true，失败false
     */
    protected boolean sendSplitedMessages(String toUserName, String messageFlag,
            AbstractMessage message){
        boolean flag = false;
        if(msgClientService != null && message != null){
            try {
                // The message is split into an array of parts first, and the client sends the
                // whole array in one call whose single boolean is returned.
                AbstractMessage[] newMess = AbstractMessage.splitBigMessage(message);
                flag = msgClientService.getMsgClient().sendSplitedMessages(toUserName, messageFlag, newMess);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            LogUtils.error(TAG, getClass().getSimpleName() + ":sendSplitedMessages:" +(msgClientService == null)+":"+ (message == null));
        }
        return flag;
    }
    
    /**
     * 发送一条聊天消息并等待回复.
     * @param toUserName 消息目的的userName
     * @param messageFlag 消息flag
     * @param message 发送的消息体
     * @return 消息体
     * @throws TimeoutException 
     */
    protected AbstractMessage sendForResp(String toUserName, String messageFlag,
            AbstractMessage message, long timeOutMillis) throws TimeoutException{
        LogUtils.debug("ThreadId:"+TAG,"sendForResp :"+Thread.currentThread().getId()+":"+Thread.currentThread().getName());
        AbstractMessage mes = null;
        if(msgClientService != null && message != null){
            try {
                mes = msgClientService.getMsgClient().sendMessage2WaitResponse(toUserName, messageFlag,
                        message, timeOutMillis);
            } catch (TimeoutException e) {
                // A timeout is rethrown so callers can tell it apart from other failures, which
                // are printed and give null.
                throw new TimeoutException();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            LogUtils.error(TAG, getClass().getSimpleName() + ":sendForResp:" +(msgClientService == null)+":"+ (message == null));
        }
        return mes;
    }

    @Override
    protected void onDestroy() {
        // Unbinding before super.onDestroy releases the connection made in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
