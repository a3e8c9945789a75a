/*
 * Tests how the chat client run by MsgClientService handles messages that the peer user 2001
 * pushes through the harness's chat server. Each message is stored, listed on the home page,
 * counted per conversation, acknowledged, notified and broadcast. The cases cover online and
 * offline delivery, a message synced from the user's own PC client with its later read status,
 * group mentions, recalls, and a large message sent in parts. Each test starts with a new harness,
 * pushes, and uses waitFor on the client's replies, broadcasts or stored rows before asserting, so
 * the checks run only once the expected effects are visible.
 */
package com.selmelia.weike.android.socket;

import static com.selmelia.weike.android.socket.ChatHarness.ME;
import static com.selmelia.weike.android.socket.ChatHarness.PEER;
import static com.selmelia.weike.android.socket.ChatHarness.msg;
import static com.selmelia.weike.android.socket.ChatHarness.text;
import static com.selmelia.weike.android.socket.ChatHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.chat.MsgDetailDaoAdapter;
import com.selmelia.weike.android.enums.ChatSendEnum;

import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.SplitedMessage;
import net.quatenex.weixinserver.message.httptype.CancelMessage;
import net.quatenex.weixinserver.message.httptype.GroupAtMessage;
import net.quatenex.weixinserver.message.httptype.SyncCPCMessage;
import net.quatenex.weixinserver.message.httptype.ToClientMsgStatusMessage;
import net.quatenex.weixinserver.message.httptype.resp.CancelRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupAtRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.ToClientMsgStatusRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientMsgRespMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Chat messages pushed to the client that MsgClientService runs: stored, listed, counted, answered. */
@RunWith(RobolectricTestRunner.class)
public class MsgClientChatTest extends ChatHarness.PerTest {

    /**
     * Reads back what the service stored, by message id and owner ME.
     */
    private final MsgDetailDaoAdapter details = DBManager.getMsgDetailDaoAdapter();

    @Test
    public void onlineMessagesAreStoredListedCountedAndNotified() throws Exception {
        // The service starts first, so these messages arrive online and are not held for later.
        h.startApp();
        // needBack 1 asks for a read receipt, and only m1 sets it.
        h.push(msg("m1", null, "明天开家长会", "{\"name\":\"张妈妈\",\"needBack\":1}"));
        h.push("g501", msg("m2", "g501", "收到", "{\"name\":\"张妈妈\"}"));
        // Waits for the last effects: the group notification, a new-message broadcast, and one
        // ToClientMsgRespMessage acknowledgment per message.
        waitFor(() -> h.notification("g501") != null && !h.broadcasts(Constants.ACTION_NEW_WEIXIN_MESSAGE).isEmpty()
                && h.sent(ToClientMsgRespMessage.class).size() == 2);

        assertEquals("明天开家长会", details.getMsgDetail("m1", ME).getContent());
        assertEquals(ToType.GROUP.getValue(), details.getMsgDetail("m2", ME).getToType());
        assertEquals("三年级一班家长群", DBManager.getMsgGroupDaoAdapter().getGroup("g501", ME).getName());
        assertEquals("张妈妈", DBManager.getEtohUserDaoAdapter().getEtohUser(PEER).getName());
        // One home page row per conversation: the peer's id for the private chat and g501 for the
        // group.
        assertEquals(2, h.count("home_page_msg_list WHERE user_id = ? AND content_id IN ('2001', 'g501')", ME));
        assertEquals(1, h.noticeDB().getIntegerValue("conversation_count:" + PEER));
        assertEquals(1, h.noticeDB().getIntegerValue("conversation_count:g501"));
        List<String> ids = new ArrayList<String>();
        for (Intent intent : h.broadcasts(Constants.ACTION_NEW_WEIXIN_MESSAGE_CHAT)) {
            ids.add(intent.getStringExtra("id"));
        }
        // Chat-page broadcasts carry each message id in the order the messages arrived.
        assertEquals(Arrays.asList("m1", "m2"), ids);
        assertEquals("张妈妈:明天开家长会", text(h.notification(PEER)));
        assertEquals("张妈妈:收到", text(h.notification("g501")));
        // each message acknowledged (above); the one that asks for a receipt gets it
        ToClientMsgStatusMessage receipt = h.peerGot(ToClientMsgStatusMessage.class);
        // The receipt lists only m1, the message with needBack 1.
        assertEquals("[\"m1\"]", JSON.parseObject(receipt.getParamsJson()).getString("msgIds"));
        // a group notice whose JSON holds "#" (in a name) is stored whole
        String notice = "5#{\"code\":\"P01\",\"content\":\"$1改了群名\",\"params\":[{\"id\":\"2001\",\"name\":\"A#1\"}]}";
        h.push("g501", new ToClientMsgMessage("n1", PEER, ToType.GROUP.getValue(), "g501", null, "三年级一班家长群",
                MsgType.NOTICE.getValue(), notice.getBytes(StandardCharsets.UTF_8), null, new Date()));
        waitFor(() -> details.getMsgDetail("n1", ME) != null);
        assertEquals(notice, details.getMsgDetail("n1", ME).getContent());
    }

    @Test
    public void offlineMessagesComeAsABagWithTheMoreHistoryMarker() throws Exception {
        // Twenty messages are pushed before the app starts, so the server holds them for ME; only
        // b0 asks for a receipt.
        for (int i = 0; i < 20; i++) {
            h.push(msg("b" + i, null, "离线" + i, i == 0 ? "{\"name\":\"张妈妈\",\"needBack\":1}" : null));
        }
        // sync ensures the server has handled all twenty pushes before the client logs in.
        h.sync();
        h.startApp();
        // The server's bag for this conversation is gone once the client has fetched it.
        waitFor(() -> h.chat.getBag(ToType.USER.getValue(), PEER, ME) == null);

        assertEquals(20, details.getMsgDetails(ME, ToType.USER.getValue(), PEER).size());
        // A row for b19, the newest message, in msg_detail_sub marks that more history exists.
        assertEquals(1, h.count("msg_detail_sub WHERE user_id = ? AND to_id = ? AND msg_id = 'b19'", ME, PEER));
        // The conversation count grows by one per offline message, reaching 20.
        assertEquals(20, h.noticeDB().getIntegerValue("conversation_count:" + PEER));
        assertEquals(1, h.count("home_page_msg_list WHERE user_id = ? AND content_id = ?", ME, PEER));
        ToClientMsgStatusMessage receipt = h.peerGot(ToClientMsgStatusMessage.class);
        assertEquals("[\"b0\"]", JSON.parseObject(receipt.getParamsJson()).getString("msgIds"));
    }

    @Test
    public void messageFromMyPcClientIsMineAndTakesItsReadStatus() throws Exception {
        h.startApp();
        // fromUserId 1001 is ME, so the message is stored as sent by me and waiting for receipt.
        h.push(new SyncCPCMessage("{\"msgId\":\"s1\",\"fromUserId\":\"1001\",\"toType\":1,\"toId\":\"2001\","
                + "\"msgType\":1,\"content\":\"电脑上发的\",\"ext\":\"{\\\"name\\\":\\\"王老师\\\"}\",\"sendTime\":1700000000000}"));
        waitFor(() -> details.getMsgDetail("s1", ME) != null);
        assertTrue(details.getMsgDetail("s1", ME).isSend());
        assertEquals(ChatSendEnum.UNRECEIVE.getValue(), details.getMsgDetail("s1", ME).getSendState());

        // The read status names s1 and an id that is not stored; the reply and the refresh
        // broadcast carry only s1.
        h.push(new ToClientMsgStatusMessage("{\"isRead\":1,\"msgIds\":[\"s1\",\"other\"]}"));
        waitFor(() -> !h.broadcasts(Constants.ACTION_REFRESH_CHAT_ADAPTER).isEmpty());
        assertEquals(ChatSendEnum.READED.getValue(), details.getMsgDetail("s1", ME).getSendState());
        assertEquals(JSON.parseObject("{\"isRead\":1,\"msgIds\":[\"s1\"]}"),
                JSON.parseObject(h.sent(ToClientMsgStatusRespMessage.class).get(0).getReturnJson()));
        Intent refresh = h.broadcasts(Constants.ACTION_REFRESH_CHAT_ADAPTER).get(0);
        assertEquals(Collections.singletonList("s1"), refresh.getStringArrayListExtra("msgIds"));
    }

    @Test
    public void mentionsAreStoredAnsweredAndAlwaysNotified() throws Exception {
        // Turns off notifications for g501 under a key of the group id followed by the group
        // to-type value; the mention must notify anyway.
        h.noticeDB().setBooleanValue("notice:g501" + ToType.GROUP.getValue(), false);
        h.startApp();
        h.push("g501", msg("a1", "g501", "@王老师 请看", "{\"name\":\"张妈妈\",\"atIds\":[\"1001\"]}"));
        // The second mention arrives only as a GroupAtMessage for g502, without a chat message,
        // and is stored from its text.
        h.push(new GroupAtMessage("{\"atMsg\":[{\"gId\":\"g502\",\"msgId\":\"a2\",\"text\":\"@王老师 开会\",\"time\":1}]}"));
        // Two GroupAtRespMessage replies are expected: one for the chat message that mentions ME
        // and one for the GroupAtMessage.
        waitFor(() -> h.sent(GroupAtRespMessage.class).size() == 2);

        assertEquals("a1", DBManager.getMsgGroupAtDao().findAtMessage(ME, "g501").getMsgId());
        assertEquals("@王老师 开会", DBManager.getMsgGroupAtDao().findAtMessage(ME, "g502").getContent());
        // The first reply names the group and message id of the mention that came in the chat
        // message.
        assertEquals("{\"atMsg\":[{\"gId\":\"g501\",\"msgId\":\"a1\"}]}", h.sent(GroupAtRespMessage.class).get(0).getReturnJson());
        assertEquals("张妈妈提到了你", text(h.notification("g501")));
    }

    @Test
    public void recalledMessagesAreMarkedCancelled() throws Exception {
        h.startApp();
        h.push(msg("r1", null, "发错了", null));
        h.push(msg("r2", null, "也发错了", null));
        // r1 is recalled by resending its id with isCancel 1, and r2 by a CancelMessage; both end
        // with msgType -1.
        h.push(msg("r1", null, "", "{\"isCancel\":1}"));
        String cancelId = h.push(new CancelMessage("{\"cancelIds\":[\"r2\"]}"));
        waitFor(() -> !h.sent(CancelRespMessage.class).isEmpty());

        assertEquals(-1, details.getMsgDetail("r1", ME).getMsgType());
        assertEquals(-1, details.getMsgDetail("r2", ME).getMsgType());
        List<String> ids = new ArrayList<String>();
        h.sent(CancelRespMessage.class, ids);
        // Only the CancelMessage is answered, under its own message id.
        assertEquals(Collections.singletonList(cancelId), ids);
        List<Intent> chatPage = h.broadcasts(Constants.ACTION_NEW_WEIXIN_MESSAGE_CHAT);
        // The last chat-page broadcast flags the recall.
        assertTrue(chatPage.get(chatPage.size() - 1).getBooleanExtra("isCancel", false));
    }

    @Test
    public void splitMessageIsJoinedAndDroppedOnAWrongMd5() throws Exception {
        h.startApp();
        // 2000 copies of one character, enough for splitBigMessage to make more than one part.
        String big = new String(new char[2000]).replace('\0', '长');
        AbstractMessage[] bad = AbstractMessage.splitBigMessage(msg("x1", null, big, null));
        // All parts of one split message share a message id; distinct ids keep the bad and good
        // sets from being joined together.
        String badId = "bad" + System.nanoTime();
        for (AbstractMessage part : bad) {
            SplitedMessage p = (SplitedMessage) part;
            // Each part of x1 is resent with a wrong MD5, so the joined message fails its check.
            h.push(ME, new SplitedMessage(p.getSequence(), p.getSplitedNum(), p.getOriginalLength(),
                    p.getOriginalCommand(), "00000000000000000000000000000000", p.getBody()), badId);
        }
        AbstractMessage[] good = AbstractMessage.splitBigMessage(msg("x2", null, big, null));
        assertTrue(good.length > 1);
        String goodId = "good" + System.nanoTime();
        for (AbstractMessage part : good) {
            h.push(ME, part, goodId);
        }
        // the notification is the handler's last step: once it is up, nothing of this test runs on into the next
        waitFor(() -> details.getMsgDetail("x2", ME) != null && h.notification(PEER) != null);
        assertEquals(big, details.getMsgDetail("x2", ME).getContent());
        // x1, whose check failed, is never stored.
        assertNull(details.getMsgDetail("x1", ME));
    }
}
