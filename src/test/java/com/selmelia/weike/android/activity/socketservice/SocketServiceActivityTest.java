/*
 * Runs SocketServiceActivity bound to the harness chat service and uses its send helpers in turn.
 * These are a plain message to the peer, a request that waits for its response, a group detail
 * lookup, and an oversized message sent in parts. Destroying the activity must then leave one
 * unbound service connection.
 */
package com.selmelia.weike.android.activity.socketservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.selmelia.weike.android.entity.chat.GroupDetailResponse;
import com.selmelia.weike.android.socket.ChatHarness;

import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.SplitedMessage;
import net.quatenex.weixinserver.message.httptype.GroupDetailVersionII;
import net.quatenex.weixinserver.message.httptype.resp.GroupDetailVersionIIResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceActivityTest extends ChatHarness.Launched {

    @Test
    public void boundToTheChatServiceItSendsAndWaitsForReplies() throws Exception {
        ActivityController<SocketServiceActivity> controller = Robolectric.buildActivity(SocketServiceActivity.class).setup();
        SocketServiceActivity screen = controller.get();

        assertTrue(screen.sendMessage(ChatHarness.PEER, null, ChatHarness.msg("s1", null, "你好", null)));
        assertEquals("s1", h.peerGot(ToClientMsgMessage.class).getMsgId());

        AbstractMessage resp = screen.sendForResp(null, null,
                new GroupDetailVersionII("{\"groupId\":\"g501\",\"memberHash\":\"\",\"updateTime\":0}"), 6000);
        assertEquals("三年级一班家长群", JSON.parseObject(((GroupDetailVersionIIResp) resp).getReturnJson()).getString("groupName"));

        GroupDetailResponse detail = screen.requestGroupDetailInfo("g501", null, false);
        assertTrue(detail.getUserIds().contains(ChatHarness.PEER));

        // 5000 NUL chars replaced by 'a' give a 5000-character text. splitBigMessage is called
        // here only to learn how many parts the send should produce.
        AbstractMessage big = ChatHarness.msg("s2", null, new String(new char[5000]).replace('\0', 'a'), null);
        int parts = AbstractMessage.splitBigMessage(big).length;
        assertTrue(screen.sendSplitedMessages(ChatHarness.PEER, null, big));
        // Waits until the peer has received exactly that many SplitedMessage parts.
        ChatHarness.waitFor(() -> h.peerGot.stream().filter(m -> m instanceof SplitedMessage).count() == parts);

        controller.destroy();
        // Robolectric records connections released by unbindService; one entry means the binding
        // made at setup was released on destroy.
        assertEquals(1, shadowOf(h.app).getUnboundServiceConnections().size());
    }
}
