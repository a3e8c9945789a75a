/*
 * Exercises the chat client that MsgClientService holds: login and re-login after a dropped link,
 * sending plain, waited-for and split messages, group detail and membership changes, service
 * commands sent as broadcasts, and being kicked out by a second login. Each test starts the app or
 * the service, drives the client or pushes server messages, and then checks what was sent, what
 * was stored and which broadcasts went out. Results that appear only after the triggering call
 * returns are polled with waitFor.
 */
package com.selmelia.weike.android.socket;

import static com.selmelia.weike.android.socket.ChatHarness.ME;
import static com.selmelia.weike.android.socket.ChatHarness.PEER;
import static com.selmelia.weike.android.socket.ChatHarness.msg;
import static com.selmelia.weike.android.socket.ChatHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.service.MsgClientService;

import net.quatenex.weixinserver.message.LoginReadyMessage;
import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.SplitedMessage;
import net.quatenex.weixinserver.message.httptype.GroupDetailVersionII;
import net.quatenex.weixinserver.message.httptype.ToClientMsgStatusMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupDetailVersionIIResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The connection MsgClientService keeps: login, sending, group requests, reconnect and kick-out. */
@RunWith(RobolectricTestRunner.class)
public class MsgClientConnectionTest extends ChatHarness.PerTest {

    /**
     * Reads the socket_no_network extra from each notification broadcast that carries one, in
     * broadcast order. Broadcasts without it are skipped, so an index counts only reported socket
     * states, and the default of true is never used because hasExtra is checked first.
     */
    private List<Boolean> socketStates() {
        List<Boolean> states = new ArrayList<Boolean>();
        for (Intent intent : h.broadcasts(Constants.NOTIFICATION_BROADCAST)) {
            if (intent.hasExtra("socket_no_network")) {
                states.add(intent.getBooleanExtra("socket_no_network", true));
            }
        }
        return states;
    }

    @Test
    public void logsInReadyAndReconnectsAfterTheConnectionDrops() throws Exception {
        MsgClient client = h.startApp();
        // Both sides are parsed before comparing, so the key order of the login parameters does
        // not matter.
        assertEquals(JSON.parseObject("{\"sId\":\"s1\",\"ver\":\"1.0\"}"),
                JSON.parseObject(h.sent(LoginReadyMessage.class).get(0).getParams()));

        // A message pushed after the drop is waited for in the database; once d1 is stored the
        // client has logged in a second time, giving two LoginReadyMessages.
        h.chat.drop(ME);
        h.push(msg("d1", null, "断线时发的", null));
        waitFor(() -> DBManager.getMsgDetailDaoAdapter().getMsgDetail("d1", ME) != null);
        assertEquals(2, h.sent(LoginReadyMessage.class).size());
        assertTrue(client.isLogined());
        // The drop shows as FALSE in the second recorded state and the recovery as TRUE in the
        // latest, so each produced its own broadcast.
        assertEquals(Boolean.FALSE, socketStates().get(1));
        assertEquals(Boolean.TRUE, socketStates().get(socketStates().size() - 1));
    }

    @Test
    public void logsInWithAUserIdOfMoreThan33Bytes() throws Exception {
        // The id is 36 characters, more than the 33 bytes the test is named for.
        String id = "6f1c2a9e-3b7d-4e85-a0c4-2d9b8e7f1a36";
        // The user must be known under that id and ticket, and the stored login info must match,
        // before the service is created, because login starts from that info.
        h.data.list("users").add(JSON.parseObject("{\"userId\":\"" + id + "\",\"ticket\":\"t36\",\"schoolId\":\"s1\"}"));
        LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
        user.setUserId(id);
        user.setTicket("t36");
        ApplicationConfigHelper.setLastLoginedUserInfo(user);
        // The service is built and created directly rather than through the app, and destroyed in
        // finally so a failed wait does not leave its client running into the next test.
        ServiceController<MsgClientService> service = Robolectric.buildService(MsgClientService.class).create();
        try {
            waitFor(() -> service.get().getMsgClient().isLogined());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void secondLoginKicksTheClientOutForGood() throws Exception {
        ChatHarness.launch(null).setup();
        MsgClient client = h.runStartedService();
        h.login(ME, h);
        waitFor(() -> !h.broadcasts(Constants.ACTION_WEIXIN_LOGIN_IN_OTHER).isEmpty());
        assertFalse(client.isLogined());
        // A kick-out must not be reported as a dropped connection: no FALSE socket state may
        // appear.
        assertFalse(socketStates().contains(Boolean.FALSE));
        // MainActivity tells the user
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("您的账号已在其他地方登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sendsWaitsForRepliesAndSendsSplitMessages() throws Exception {
        MsgClient client = h.startApp();
        assertTrue(client.sendMessage(PEER, null, msg("o1", null, "你好", null)));
        assertEquals("o1", h.peerGot(ToClientMsgMessage.class).getMsgId());

        // The response is awaited for up to 6000 and cast to the group detail reply, whose JSON
        // carries the group's name.
        AbstractMessage resp = client.sendMessage2WaitResponse(null, null,
                new GroupDetailVersionII("{\"groupId\":\"g501\",\"memberHash\":\"\",\"updateTime\":0}"), 6000);
        assertEquals("三年级一班家长群", JSON.parseObject(((GroupDetailVersionIIResp) resp).getReturnJson()).getString("groupName"));

        // new char[5000] holds 5000 '\0' characters, which replace turns into 5000 'a's, so the
        // body is large enough to be split into several parts.
        AbstractMessage[] parts = AbstractMessage.splitBigMessage(msg("o2", null, new String(new char[5000]).replace('\0', 'a'), null));
        assertTrue(client.sendSplitedMessages(PEER, null, parts));
        // Waits until the peer has received exactly as many SplitedMessages as splitBigMessage
        // produced.
        waitFor(() -> h.peerGot.stream().filter(m -> m instanceof SplitedMessage).count() == parts.length);
        List<String> ids = new ArrayList<String>();
        assertEquals(parts.length, h.sent(SplitedMessage.class, ids).size());
        // The ids gathered alongside the sent parts must collapse to one value, so all parts share
        // a single message id.
        assertEquals(1, new HashSet<String>(ids).size());
    }

    @Test
    public void serviceCommandsRefreshAGroupAndSendReadReceipts() throws Exception {
        h.startApp();
        // A broadcast.type of 1 with a MsgGroup asks the service to refresh that group; the test
        // then waits for the callback broadcast before reading the group, its members and a
        // member's user row.
        h.app.sendBroadcast(new Intent(Constants.MSG_CLIENT_SERVICE_BROADCAST).putExtra("broadcast.type", 1)
                .putExtra("msgGroup", new MsgGroup("g502", ME, "", "", "", "", 0, "", 0)));
        waitFor(() -> h.broadcasts(Constants.ACTION_OTHER_WEIXIN_BUSINESS).stream()
                .anyMatch(i -> i.getBooleanExtra("msgclient.service.callback", false)));
        assertEquals("教研组", DBManager.getMsgGroupDaoAdapter().getGroup("g502", ME).getName());
        assertEquals(Arrays.asList("1001", "1002"), DBManager.getMsgGroupMemberDaoAdapter().getMemberUserIds("g502"));
        assertEquals("李老师", DBManager.getEtohUserDaoAdapter().getEtohUser("1002").getName());

        // A broadcast.type of 2 sends a read receipt: isRead and msgIds go to the user given by
        // userId.
        h.app.sendBroadcast(new Intent(Constants.MSG_CLIENT_SERVICE_BROADCAST).putExtra("broadcast.type", 2)
                .putExtra("isRead", 1).putStringArrayListExtra("msgIds", new ArrayList<String>(Arrays.asList("x1")))
                .putExtra("userId", PEER));
        assertEquals(JSON.parseObject("{\"isRead\":1,\"msgIds\":[\"x1\"]}"),
                JSON.parseObject(h.peerGot(ToClientMsgStatusMessage.class).getParamsJson()));
    }

    @Test
    public void addsAndRemovesGroupMembers() throws Exception {
        MsgClient client = h.startApp();
        client.addGroupMember(new ArrayList<String>(Arrays.asList("1002")), "g501");
        // The broadcast is read without waiting, so it must already have been sent when
        // addGroupMember returns.
        Intent added = h.broadcasts(Constants.ACTION_GROUP_PORTRAIT_ADD_UPLOAD).get(0);
        assertTrue(added.getBooleanExtra("isSuccess", false));
        assertTrue(JSON.parseObject(added.getStringExtra("respJson")).getJSONArray("memberIds").contains("1002"));

        EtohUser tom = new EtohUser();
        tom.setUserId("2002");
        client.removeGroupMember("g501", tom, "key");
        Intent removed = h.broadcasts(Constants.ACTION_GROUP_PORTRAIT_DELETE_UPLOAD).get(0);
        assertTrue(removed.getBooleanExtra("responseSuccess", false));
        // The expected hash is the MD5 of the member ids 1001,1002,2001 joined by commas; 2002,
        // the removed user, is absent.
        assertEquals(SecurityUtils.encodeByMD5("1001,1002,2001"), removed.getStringExtra("groupHash"));
        assertEquals("key", removed.getStringExtra("icon"));
    }
}
