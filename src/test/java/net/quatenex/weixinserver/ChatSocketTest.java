/*
 * JUnit tests of the chat protocol against a ChatStandIn that is started fresh for each test on
 * the port its start(0) returns. Each User opens one WpcfClient under its user id and token.
 * Answers to its own requests go to replies, while messages the server starts go to pushes, and
 * both are decoded with AbstractMessage.fromBytes. ask sends a request and waits up to 5 seconds
 * for the next reply. detail runs a GroupDetailVersionII round trip, and the tests use it as a
 * barrier after one-way sends. Every client is kept in clients so that @After can destroy them all
 * before stopping the server. The tests cover muting members, dissolving group g501, and the
 * offline-message bag that is resent at each login until it is acknowledged.
 */
package net.quatenex.weixinserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.base.wpcf.WpcfClient;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.base.wpcf.util.UUIDUtils;

import net.quatenex.weixinserver.dto.ToClientBigBagMsgMessageDto;
import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.LoginReadyMessage;
import net.quatenex.weixinserver.message.ToClientBigBagMsgMessage;
import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.ChatStatusMessage;
import net.quatenex.weixinserver.message.httptype.GroupDetailVersionII;
import net.quatenex.weixinserver.message.httptype.GroupReleasedMessage;
import net.quatenex.weixinserver.message.httptype.resp.ChatStatusRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupDetailVersionIIResp;
import net.quatenex.weixinserver.message.httptype.resp.GroupReleasedRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientBigBagMsgRespMessage;

import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ChatStandIn;
import standin.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The chat protocol's messages over a WpcfClient to the chat stand-in. */
public class ChatSocketTest {

    private ChatStandIn chat;
    private int port;
    private final List<WpcfClient> clients = new ArrayList<WpcfClient>();

    @Before
    public void startServer() throws Exception {
        chat = new ChatStandIn(StandInData.load());
        // Every User connects to the port that start returns, so start must run before any User is
        // built.
        port = chat.start(0);
    }

    @After
    public void stopServer() {
        for (WpcfClient client : clients) {
            // Clients are destroyed before the server stops, including any that are already kicked
            // out.
            client.destroy();
        }
        chat.stop();
    }

    @Test
    public void chatStatusMutesAndUnmutesMembersForTheAdminOnly() throws Exception {
        User admin = new User("1001");
        User mom = new User("2001");
        // Admin 1001 allows 2002 and forbids 2001 in g501 in a single request.
        ChatStatusRespMessage resp = (ChatStatusRespMessage) admin.ask(new ChatStatusMessage(
                "{\"groupId\":\"g501\",\"userId\":\"1001\",\"allowIds\":\"2002\",\"forbidIds\":\"2001\"}"));
        assertEquals("1", JSON.parseObject(resp.getReturnJson()).getString("success"));
        // Only 2001 is listed, so the allow for 2002 added nothing to the forbidden list.
        assertEquals(Collections.singletonList("2001"), detail(admin, "g501").getJSONArray("forbiddenIds"));
        // poll gives null after 5 seconds if no push came, and the next line then fails with a
        // NullPointerException rather than an assertion message.
        ToClientMsgMessage notice = (ToClientMsgMessage) mom.pushes.poll(5, TimeUnit.SECONDS);
        assertEquals(MsgType.NOTICE.getValue(), notice.getMsgType());
        assertEquals("5#{\"code\":\"P02\"}", new String(notice.getContent(), StandardCharsets.UTF_8));

        // Member 2001 tries to unmute herself. The answer must say "0" with a non-empty message,
        // and the forbidden list must stay as the admin left it.
        resp = (ChatStatusRespMessage) mom.ask(
                new ChatStatusMessage("{\"groupId\":\"g501\",\"userId\":\"2001\",\"allowIds\":\"2001\"}"));
        JSONObject refused = JSON.parseObject(resp.getReturnJson());
        assertEquals("0", refused.getString("success"));
        assertTrue(refused.getString("message").length() > 0);
        assertEquals(Collections.singletonList("2001"), detail(admin, "g501").getJSONArray("forbiddenIds"));
    }

    @Test
    public void groupReleasedDissolvesTheGroupForTheAdminOnly() throws Exception {
        User admin = new User("1001");
        User other = new User("1002");
        User mom = new User("2001");
        String params = "{\"groupId\":\"g501\",\"userId\":\"%s\"}";
        // 1002 is not the admin, so the release is refused and isDeleted stays 0.
        GroupReleasedRespMessage resp =
                (GroupReleasedRespMessage) other.ask(new GroupReleasedMessage(String.format(params, "1002")));
        assertEquals("0", JSON.parseObject(resp.getReturnJson()).getString("success"));
        assertEquals(0, detail(admin, "g501").getIntValue("isDeleted"));

        resp = (GroupReleasedRespMessage) admin.ask(new GroupReleasedMessage(String.format(params, "1001")));
        assertEquals("1", JSON.parseObject(resp.getReturnJson()).getString("success"));
        assertEquals(1, detail(admin, "g501").getIntValue("isDeleted"));
        // The dissolve notice reaches member 2001 as a push that carries the group's id.
        ToClientMsgMessage notice = (ToClientMsgMessage) mom.pushes.poll(5, TimeUnit.SECONDS);
        assertEquals("g501", notice.getGroupId());
        assertEquals("5#{\"code\":\"P04\"}", new String(notice.getContent(), StandardCharsets.UTF_8));
    }

    @Test
    public void messageForAnOfflineUserComesInABagAtEachLoginUntilAcknowledged() throws Exception {
        User teacher = new User("1001");
        ToClientMsgMessage msg = new ToClientMsgMessage(UUIDUtils.createId(), "1001", ToType.USER.getValue(), null,
                null, null, MsgType.TEXT.getValue(), "明天开家长会".getBytes(StandardCharsets.UTF_8), null,
                new Date());
        // Unlike ask, this send passes "2001" as the fourth argument and waits only for the send's
        // future, because no reply is read back.
        teacher.client.sendMessage(UUIDUtils.createId(), msg.getCommand(), msg.getBytes(), "2001").await();
        // The round trip makes sure the server has handled the message before 2001 logs in.
        detail(teacher, "g501");

        User mom = new User("2001");
        ToClientBigBagMsgMessage bag = mom.ready();
        assertEquals("1001", bag.getToId());
        assertEquals(1, bag.getMsgUnSendCount());
        assertEquals(msg.getMsgId(), bag.getBagMsgs().get(0).getMsgId());
        assertEquals("明天开家长会", new String(bag.getBagMsgs().get(0).getContent(), StandardCharsets.UTF_8));
        assertEquals(1, chat.getBag(ToType.USER.getValue(), "1001", "2001").getSendCount());

        final CountDownLatch dropped = new CountDownLatch(1);
        // The listener is set before the second login so the drop of the first connection cannot
        // be missed.
        mom.client.setDisconnectedListener(dropped::countDown);
        User momAgain = new User("2001");
        // The same user logging in again gets the same unacknowledged message in a new bag.
        assertEquals(msg.getMsgId(), momAgain.ready().getBagMsgs().get(0).getMsgId());
        assertTrue(dropped.await(5, TimeUnit.SECONDS));
        // The earlier connection must have been dropped by the server, and its client must report
        // that as a kick-out.
        assertTrue(mom.client.isKickedOutByServer());
        ToClientBigBagMsgMessageDto dto = chat.getBag(ToType.USER.getValue(), "1001", "2001");
        // The bag's send count goes from 1 to 2 with the second delivery.
        assertEquals(2, dto.getSendCount());

        AbstractMessage ack = new ToClientBigBagMsgRespMessage(ToType.USER.getValue(), "1001", "2001", (short) 0);
        // The ack gets no awaited reply, so the detail call below serves as the barrier before
        // checking that the bag is gone.
        momAgain.client.sendMessage(UUIDUtils.createId(), ack.getCommand(), ack.getBytes(), "2001");
        detail(momAgain, "g501");
        assertNull(chat.getBag(ToType.USER.getValue(), "1001", "2001"));
    }

    /** The group's details, as GroupDetailVersionII gives them (an answer also means all sent before is done). */
    private static JSONObject detail(User user, String groupId) throws Exception {
        // Because one client's requests and answers pass through the same connection, a reply here
        // follows the handling of what that user sent before it.
        GroupDetailVersionIIResp resp = (GroupDetailVersionIIResp) user.ask(new GroupDetailVersionII(
                "{\"groupId\":\"" + groupId + "\",\"memberHash\":\"\",\"updateTime\":0,\"isFromQrcode\":0}"));
        return JSON.parseObject(resp.getReturnJson());
    }

    /** A user logged in with his ticket, keeping what the server answers and pushes. */
    private class User implements WpcfClientHandler {
        /**
         * Blocking queues let the test thread wait for messages that the client's callback methods
         * add.
         */
        final BlockingQueue<AbstractMessage> replies = new LinkedBlockingQueue<AbstractMessage>();
        final BlockingQueue<AbstractMessage> pushes = new LinkedBlockingQueue<AbstractMessage>();
        final WpcfClient client;

        User(String userId) throws Exception {
            client = new WpcfClient("weixinserver", "127.0.0.1", port, userId, "", this, 9, 20, "127.0.0.1:" + port);
            // The token is set before connect, so the login uses the "ticket-" token for this
            // user.
            client.setToken("ticket-" + userId);
            // The client is recorded before connecting, so @After destroys it even if the connect
            // assertion fails.
            clients.add(client);
            assertTrue(client.connect());
        }

        AbstractMessage ask(AbstractMessage message) throws Exception {
            client.sendMessage(UUIDUtils.createId(), message.getCommand(), message.getBytes(), null);
            // Gives null when no reply comes within 5 seconds; callers cast it and then fail on
            // first use.
            return replies.poll(5, TimeUnit.SECONDS);
        }

        ToClientBigBagMsgMessage ready() throws Exception {
            LoginReadyMessage ready = new LoginReadyMessage("{\"sId\":\"s1\",\"ver\":\"1.0\"}");
            client.sendMessage(UUIDUtils.createId(), ready.getCommand(), ready.getBytes(), null);
            // The first push after LoginReadyMessage is taken to be the bag; any other message
            // type makes this cast throw ClassCastException.
            return (ToClientBigBagMsgMessage) pushes.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void kickedOutByServer() {
        }

        @Override
        public void receivedMessage(IoSession session, String serverName, String messageId, int command, byte[] body) {
            // Messages the server starts itself, such as notices and bags, land here.
            pushes.add(AbstractMessage.fromBytes(command, body));
        }

        @Override
        public void messageResponsed(String serverName, String messageId, int command, byte[] body) {
            // Replies to this client's own requests land here, and ask reads them in order of
            // arrival.
            replies.add(AbstractMessage.fromBytes(command, body));
        }
    }
}
