/*
 * Checks how the client handles server pushes other than chat messages: typed notices, circle
 * lists and their unread summaries, public-account messages sent before and after connecting, and
 * friend requests with their later handling. Tests seed the database where a push refers to stored
 * data, start the app, push messages, and wait until the expected replies or notifications exist.
 * They then compare stored rows, broadcasts, shown notifications and the JSON of each reply the
 * client sent back. Replies are checked in order where several of one class are expected.
 */
package com.selmelia.weike.android.socket;

import static com.selmelia.weike.android.socket.ChatHarness.ME;
import static com.selmelia.weike.android.socket.ChatHarness.text;
import static com.selmelia.weike.android.socket.ChatHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.CircleListDao;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.MyCircle;
import com.selmelia.weike.android.entity.sysandappnotice.NoticeCategory;

import net.quatenex.weixinserver.message.ToClientNoticeMessage;
import net.quatenex.weixinserver.message.ToClientRequestHandledMessage;
import net.quatenex.weixinserver.message.ToRequestFriendMessage;
import net.quatenex.weixinserver.message.httptype.CircleInfoMessage;
import net.quatenex.weixinserver.message.httptype.CircleUnReadMessage;
import net.quatenex.weixinserver.message.httptype.PublicMsgDetailsMessage;
import net.quatenex.weixinserver.message.httptype.PublicOnlineMsgMessage;
import net.quatenex.weixinserver.message.httptype.resp.CircleUnReadRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.PublicMsgDetailsRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.PublicOnlineMsgRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientNoticeRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientRequestHandledRespMessage;
import net.quatenex.weixinserver.message.resp.ToRequestFriendRespMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Notices, circles, public accounts and friends pushed to the client that MsgClientService runs. */
@RunWith(RobolectricTestRunner.class)
public class MsgClientNoticeTest extends ChatHarness.PerTest {

    /**
     * Fetched when the test instance is built, before any test body runs.
     */
    private final CircleListDao circles = DBManager.getCircleListDao();

    /**
     * Wraps the four notice fields into a ToClientNoticeMessage and pushes it to the client.
     */
    private void notice(int type, String targetId, String prompt, String ext) {
        h.push(new ToClientNoticeMessage(type, targetId, prompt, ext));
    }

    @Test
    public void eachNoticeTypeIsAnsweredBroadcastAndShown() throws Exception {
        // The category must be stored before the app starts so the type 10 notice, which names
        // cat1, finds it; its superType 8 is the key of the home entry checked later.
        NoticeCategory category = new NoticeCategory();
        category.setId("cat1");
        category.setUserId(ME);
        category.setName("系统消息");
        category.setSuperType(8);
        DBManager.getNoticeCategoryDaoAdapter().addNoticeCategory(category);
        h.startApp();
        // Twelve notices of types 1 to 14 are pushed, leaving out 5 and 6.
        notice(1, "c301", "班级圈有新动态", null);
        notice(2, "", "期中成绩已发布", null);
        notice(3, "", "不提醒", null);
        notice(4, "", "已到校", null);
        notice(7, "", "明天放假", null);
        notice(8, "", "", null);
        notice(9, "", "", null);
        notice(10, "cat1", "系统维护", "{\"categoryId\":\"cat1\",\"creationTime\":1700000000000,\"refreshType\":0}");
        notice(11, "q702", "李老师分享了", "{\"newsType\":0,\"creationTime\":1700000000001,\"circleName\":\"Running Club\","
                + "\"logoPath\":\"\",\"memberState\":2}");
        notice(12, "g502", "0", "1");
        notice(13, "", "", "{\"id\":\"n13\",\"name\":\"开学通知\",\"deviceType\":\"1\"}");
        notice(14, "g501", "分享了动态", "{\"newsType\":0,\"realName\":\"李老师\",\"circleName\":\"三年级一班家长群\","
                + "\"creationTime\":1700000000002,\"content\":\"教案\",\"shareId\":\"sh1\",\"shareUserId\":\"1002\",\"memberState\":2}");
        // Waits for the last pushes to take effect: the g501 notification and two circle
        // acknowledgements, one for notice 11 and one for notice 14.
        waitFor(() -> h.notification("g501") != null && h.sent(CircleUnReadRespMessage.class).size() == 2);
        // Every pushed notice, type 3 included, is answered once: twelve pushes, twelve replies.
        assertEquals(12, h.sent(ToClientNoticeRespMessage.class).size());

        List<Integer> values = newMsgValues();
        // Each listed value must appear among the new_msg extras, while type 3 produces no new_msg
        // broadcast at all.
        assertTrue(values.containsAll(Arrays.asList(1, 2, 4, 7, 8, 9, 10, 12, 13, -1)));
        assertFalse(values.contains(3));
        // The title is fixed text for this notification, not the prompt of the notice.
        assertEquals("成绩单", h.notification("scoreManager").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已到校", text(h.notification("attendance")));
        assertEquals("明天放假", text(h.notification("schoolNotice")));
        // No pushed prompt holds this text, so the notification's wording comes from the client
        // itself.
        assertEquals("你收到一份口语作业。", text(h.notification("homework")));
        // 10: the category counts one more unread message and gets a home entry
        NoticeCategory stored = DBManager.getNoticeCategoryDaoAdapter().getNoticeCategory("cat1", ME);
        assertEquals(1, stored.getMsgUnread());
        assertEquals("系统维护", stored.getLastMsg());
        // The home entry is keyed by "8", the superType of the stored category.
        assertNotNull(DBManager.getHomePageMsgListDaoAdapter().getHomePageById(ME, "8"));
        // 11: a new circle, unread, acknowledged with its time
        MyCircle circle = circles.getSingleCircle("q702", ME);
        assertEquals("Running Club", circle.getName());
        // A circle first learned through notice 11 is stored from the fields of its ext JSON and
        // marked unread.
        assertEquals(1, circle.getUnReadStatus());
        assertEquals("李老师分享了", text(h.notification("clazzMessage")));
        // 12: the group's topic right taken away, with a notice in its chat
        assertEquals(0, DBManager.getMsgGroupDaoAdapter().getGroup("g502", ME).getAllowTopic());
        // The notice is stored as a chat message in g502 whose content starts with "2#" followed
        // by the text shown.
        assertEquals(1, h.count("msg_detail WHERE user_id = ? AND to_id = 'g502' AND content = ?", ME, "2#群主已禁止你在群空间发动态"));
        assertEquals("g502", h.broadcasts(Constants.CIRCLE_ALLOW_TOPIC_UPDATE).get(0).getStringExtra("param.group.id"));
        // 13: the new announcement is remembered
        assertEquals("n13", h.noticeDB().getNoticeId(ME));
        // 14: a group-space share in the group's chat, counted and acknowledged
        assertEquals(1, h.count("msg_detail WHERE id = 'sh1' AND user_id = ? AND to_id = 'g501'", ME));
        // The group's conversation counter goes from nothing to 1 for the single share.
        assertEquals(1, h.noticeDB().getIntegerValue("conversation_count:g501"));
        assertEquals("李老师分享了动态", text(h.notification("g501")));
        assertEquals(1, h.broadcasts(Constants.CHAT_SPACE_NOTICE_UPDATE).size());
        List<String> acks = new ArrayList<String>();
        for (CircleUnReadRespMessage ack : h.sent(CircleUnReadRespMessage.class)) {
            acks.add(ack.getReturnJson());
        }
        // Acknowledgements come in push order, each timestamp being the creationTime from that
        // notice's ext: 1700000000001 for notice 11, then 1700000000002 for notice 14.
        assertEquals(Arrays.asList("{\"circleId\":\"q702\",\"timestamp\":1700000000001}",
                "{\"circleId\":\"g501\",\"timestamp\":1700000000002}"), acks);
    }

    private List<Integer> newMsgValues() {
        List<Integer> values = new ArrayList<Integer>();
        for (Intent intent : h.broadcasts(Constants.NOTIFICATION_BROADCAST)) {
            if (intent.hasExtra("new_msg")) {
                values.add(intent.getIntExtra("new_msg", 0));
            }
        }
        return values;
    }

    @Test
    public void circleListAndUnreadSummaryUpdateMyCircles() throws Exception {
        // q700 is stored before start but is absent from the pushed circle list, so the list must
        // remove it.
        MyCircle gone = new MyCircle();
        gone.setId("q700");
        gone.setOwner_id(ME);
        circles.addCircle(gone);
        h.startApp();
        h.push(new CircleInfoMessage("{\"circleList\":[{\"id\":\"q701\",\"name\":\"读书圈\",\"logoPath\":\"\",\"memberState\":2},"
                + "{\"id\":\"q702\",\"name\":\"Running Club\",\"logoPath\":\"\",\"memberState\":3}],\"version\":\"5\"}"));
        // The push returns an id, kept to compare with the id of the reply.
        String id = h.push(new CircleUnReadMessage("{\"circleId\":\"q701\",\"isSpace\":0,\"shareUserId\":\"2001\","
                + "\"realName\":\"张妈妈\",\"summary\":\"新书推荐\",\"shareTime\":1700000000000,\"commentList\":[{\"id\":\"cm1\","
                + "\"circleId\":\"q701\",\"creationTime\":1700000000005,\"realName\":\"李老师\",\"word\":\"好书\",\"userId\":\"1002\"}]}"));
        waitFor(() -> !h.sent(CircleUnReadRespMessage.class).isEmpty());

        assertNull(circles.getSingleCircle("q700", ME));
        // memberState 2 gives allowSendTopic 1 and memberState 3 gives 0.
        assertEquals(1, circles.getSingleCircle("q701", ME).getAllowSendTopic());
        assertEquals(0, circles.getSingleCircle("q702", ME).getAllowSendTopic());
        // The summary joins realName and summary with a colon.
        assertEquals("张妈妈:新书推荐", circles.getSingleCircle("q701", ME).getSummary());
        assertEquals(1, circles.getSingleCircle("q701", ME).getUnReadStatus());
        assertEquals(1, h.count("circle_message WHERE id = 'cm1' AND ower_user_id = ?", ME));
        List<String> ids = new ArrayList<String>();
        // The acknowledged timestamp is the comment's creationTime 1700000000005, not the share's
        // 1700000000000.
        assertEquals("{\"circleId\":\"q701\",\"timestamp\":1700000000005}",
                h.sent(CircleUnReadRespMessage.class, ids).get(0).getReturnJson());
        // Exactly one reply was sent, and it carries the id of the pushed CircleUnReadMessage.
        assertEquals(Collections.singletonList(id), ids);
        assertFalse(h.broadcasts(Constants.CIRCLE_ALLOW_TOPIC_UPDATE).isEmpty());
    }

    @Test
    public void publicAccountMessagesOfflineAndOnlineAreStoredAndAnswered() throws Exception {
        // Pushed before startApp, this message exercises the offline path.
        h.push(new PublicMsgDetailsMessage("[{\"id\":\"pm1\",\"publicId\":\"pub2\",\"msgType\":1,\"remark\":\"家长课堂开课了\","
                + "\"creationTime\":1700000000000}]"));
        h.sync();
        h.startApp();
        h.push(new PublicOnlineMsgMessage("{\"id\":\"pm2\",\"publicId\":\"pub1\",\"msgType\":1,\"remark\":\"校园开放日\","
                + "\"creationTime\":1700000001000}"));
        waitFor(() -> !h.sent(PublicOnlineMsgRespMessage.class).isEmpty() && h.notification("publicMessage") != null);

        // Both the offline and the online message are stored for the user.
        assertEquals(2, h.count("sub_msg_detail WHERE user_id = ?", ME));
        assertEquals("[{\"publicId\":\"pub2\",\"timestamp\":1700000000000}]",
                h.sent(PublicMsgDetailsRespMessage.class).get(0).getReturnJson());
        // The subscription's name is not part of the pushed JSON, so the client fills it from data
        // outside the push.
        assertEquals("学校公众号", DBManager.getSubscriptionDaoAdapter().getSubscriptionById(ME, "pub1").getName());
        assertEquals(JSON.parseObject("{\"publicId\":\"pub1\",\"timestamp\":1700000001000}"),
                JSON.parseObject(h.sent(PublicOnlineMsgRespMessage.class).get(0).getReturnJson()));
        assertEquals("校园开放日", text(h.notification("publicMessage")));
    }

    @Test
    public void friendRequestIsStoredAndItsAcceptanceMakesAFriend() throws Exception {
        h.startApp();
        // A request from 2002 is pushed; the test waits for both the new-message broadcast and the
        // reply.
        h.push(new ToRequestFriendMessage("fr1", ME, "2002", "我是Tom", new Date()));
        waitFor(() -> !h.broadcasts(Constants.ACTION_NEW_WEIXIN_MESSAGE).isEmpty()
                && !h.sent(ToRequestFriendRespMessage.class).isEmpty());
        assertEquals(1, h.count("friend_request WHERE user_id = ? AND from_user_id = '2002' AND state = 0", ME));
        // The sender's name is not in the request, so the user row is filled from data outside the
        // push.
        assertEquals("Tom Liu", DBManager.getEtohUserDaoAdapter().getEtohUser("2002").getName());
        // The friend-request row on the home list uses the fixed id 22222222222.
        assertNotNull(DBManager.getHomePageMsgListDaoAdapter().getHomePageById(ME, "22222222222"));

        // Handling with state 3 must turn the stored request into state 3, mark it read and make
        // 2002 a friend.
        h.push(new ToClientRequestHandledMessage("2002", 3));
        waitFor(() -> DBManager.getFriendDaoAdapter().isFriendByUserIdAndFriendUserId(ME, "2002")
                && !h.sent(ToClientRequestHandledRespMessage.class).isEmpty());
        assertEquals(1, h.count("friend_request WHERE user_id = ? AND from_user_id = '2002' AND state = 3 AND is_read = 1", ME));
        assertTrue(h.broadcasts(Constants.ACTION_FRIEND_CHANGE).get(0).getBooleanExtra("isForceUpdate", false));
    }
}
