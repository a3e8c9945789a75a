/*
 * Feeds JSON replies to JsonRespHandleUtils and checks what it stores through DBManager and what
 * it broadcasts, covering group details, public account messages and friend remark names.
 * groupDetail() runs the group handler as user j1 and returns its result code. detail() builds a
 * successful group reply holding the fields every case shares, and lastBroadcast() reads the
 * newest intent Robolectric recorded. The database adapters are kept as fields, so each test can
 * read back what the handler stored.
 */
package com.selmelia.weike.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.db.SubscriptionDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupDaoAdapter;
import com.selmelia.weike.android.db.chat.MsgGroupMemberDaoAdapter;
import com.selmelia.weike.android.entity.Friend;
import com.selmelia.weike.android.entity.HomePageMsg;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.entity.subscription.Subscription;
import com.selmelia.weike.android.enums.NewMsgTypeEnum;
import com.selmelia.weike.android.enums.SubscriptionTypeEnum;
import com.selmelia.weike.android.util.remarkname.RemarkNameUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class JsonRespHandleUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MsgGroupDaoAdapter groups = DBManager.getMsgGroupDaoAdapter();
    private final MsgGroupMemberDaoAdapter members = DBManager.getMsgGroupMemberDaoAdapter();

    private int groupDetail(String groupId, String resp, Set<String> userIds, boolean fromQrCode) {
        LoginedUser me = new LoginedUser();
        me.setUserId("j1");
        // When userIds is given, the handler fills it with the member ids; null is passed where
        // they are not checked.
        return JsonRespHandleUtils.handleGroupDetailVersionIIResp(app, resp, groupId, userIds, me, fromQrCode);
    }

    private static String detail(String name, String rest) {
        // The reply uses single quotes and unquoted keys, which the handler's JSON parser accepts;
        // rest is appended after allowSendTopic:1, so it must not start with a comma.
        return "{success:1,message:'ok',groupName:'" + name + "',createId:'t1',isHigher:0,summary:'s',icon:'i.png',"
                + "allowSendTopic:1," + rest + "}";
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last element is the newest broadcast, so at least one broadcast must have been sent.
        return sent.get(sent.size() - 1);
    }

    private static Set<String> set(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }

    @Test
    public void groupDetailStoredAndMembersRefreshedOnAHashChange() {
        Set<String> userIds = new HashSet<String>();
        // isHashUpdate:1 with memberIds replaces the members, forbiddenIds marks b, and
        // isRemarkUpdate:1 stores a's remark; a stored detail returns 1.
        assertEquals(1, groupDetail("g1", detail("Class 1", "isHashUpdate:1,memberHash:'h1',memberIds:['j1','a','b'],"
                + "forbiddenIds:['b'],isRemarkUpdate:1,memberRemarkName:[{userId:'a',remarkName:'Ann'}],lastUpdateTime:77"),
                userIds, false));
        MsgGroup group = groups.getGroup("g1", "j1");
        assertEquals("Class 1", group.getName());
        assertEquals("t1", group.getCreatorId());
        assertEquals("h1", group.getMemberHash());
        // The passed set receives the member ids from the reply.
        assertEquals(set("j1", "a", "b"), userIds);
        assertEquals(set("j1", "a", "b"), new HashSet<String>(members.getMemberUserIds("g1")));
        assertEquals(Arrays.asList("b"), members.getCharForbiddenIds("g1"));
        assertEquals("Ann", members.getUserNickName("g1", "a"));
        Intent sent = lastBroadcast();
        // A remark change is announced with ACTION_FRIEND_NAME_MODIFY, carrying the group id.
        assertEquals(Constants.ACTION_FRIEND_NAME_MODIFY, sent.getAction());
        assertEquals("g1", sent.getStringExtra("param.to.id"));
        // lastUpdateTime 77 is kept in j1's preferences under the key prefix followed by the group
        // id g1.
        assertEquals(77L, app.getSharedPreferences(AppstoreConfigManager.PREFERENCES_PREFIX + "j1", 0)
                .getLong("group.nickname.updatetime" + "g1", 0));

        // the same hash keeps the members; a new one replaces them, remark names kept
        groupDetail("g1", detail("Class 2", "isHashUpdate:0,memberIds:['x']"), null, false);
        assertEquals("Class 2", groups.getGroup("g1", "j1").getName());
        // With isHashUpdate:0, memberIds ['x'] is ignored, so the three members stay while the
        // name changes.
        assertEquals(set("j1", "a", "b"), new HashSet<String>(members.getMemberUserIds("g1")));
        groupDetail("g1", detail("Class 2", "isHashUpdate:1,memberHash:'h2',memberIds:['j1','a','c']"), null, false);
        assertEquals("h2", groups.getGroup("g1", "j1").getMemberHash());
        assertEquals(set("j1", "a", "c"), new HashSet<String>(members.getMemberUserIds("g1")));
        // Ann survives the member refresh because this reply carried no remark update.
        assertEquals("Ann", members.getUserNickName("g1", "a"));

        // A failed reply returns 0.
        assertEquals(0, groupDetail("g1", "{success:0,message:'no'}", null, false));
    }

    @Test
    public void dissolvedGroupRemovedAndQrCodeReplyOnlyBroadcast() {
        // The group and its home page entry are created first, so that their removal can be seen.
        groups.addOrModifyGroup(new MsgGroup("g1", "j1", "Class", "a.png", "h", "t1", 0, "", 0), "j1");
        DBManager.getHomePageMsgListDaoAdapter().addHomePageMsgList(new HomePageMsg("j1", NewMsgTypeEnum.GROUP, "g1", new Date()));
        // isDeleted:1 returns 2, removes the group and its home page entry, and broadcasts the
        // server's message.
        assertEquals(2, groupDetail("g1", "{success:1,message:'gone',isDeleted:1}", null, true));
        assertNull(groups.getGroup("g1", "j1"));
        assertNull(DBManager.getHomePageMsgListDaoAdapter().getHomePageById("j1", "g1"));
        assertEquals("gone", lastBroadcast().getStringExtra("message"));

        // For a reply requested from a QR code, the group is not stored; it is only sent in an
        // action.show.group.info broadcast together with its admit flag.
        assertEquals(1, groupDetail("g2", detail("Class 9", "admit:1"), null, true));
        assertNull(groups.getGroup("g2", "j1"));
        Intent sent = lastBroadcast();
        assertEquals("action.show.group.info", sent.getAction());
        assertEquals("Class 9", ((MsgGroup) sent.getSerializableExtra("msgGroup")).getName());
        assertEquals(1, sent.getIntExtra("admit", 0));
    }

    @Test
    public void publicAccountMessagesStoredWithTheirPreviewAndAcked() {
        SubscriptionDaoAdapter subs = DBManager.getSubscriptionDaoAdapter();
        // Both accounts are created for j1, so the handler has subscription rows whose preview it
        // can update.
        for (String id : new String[] { "p1", "p2" }) {
            Subscription sub = new Subscription();
            sub.setId(id);
            sub.setUserId("j1");
            sub.setType(SubscriptionTypeEnum.WENZI);
            subs.addSubscriptionIfNotExists(sub);
        }

        Subscription sub = JsonRespHandleUtils.handlePublicOnlineMsgMessage(
                "{id:'m1',publicId:'p1',msgType:6,title:'Plan',docUrl:'d.doc',creationTime:1000}", "j1");
        // msgType 6 is a document: the preview is its title after a document label, and docUrl
        // becomes the stored message's content URL.
        assertEquals("[文档]Plan", sub.getContent());
        assertEquals("d.doc", DBManager.getSubMsgDetailDaoAdapter().getLatestMsg("j1", "p1").getContentUrl());
        assertEquals("[文档]Plan", subs.getSubscriptionById("j1", "p1").getContent());

        // p1 gets two messages, at 3000 and 1500, and p2 gets one at 2000.
        String ack = JsonRespHandleUtils.handlePublicMsgDetailsMessage("[{id:'m2',publicId:'p1',msgType:1,remark:'hi',"
                + "creationTime:3000},{id:'m3',publicId:'p2',msgType:9,noticeMsg:{msgTitle:'Meeting'},creationTime:2000},"
                + "{id:'m4',publicId:'p1',msgType:1,remark:'older',creationTime:1500}]", "j1");
        JSONArray acked = JSON.parseArray(ack);
        // There is one ack per account rather than per message, each with that account's newest
        // creationTime: 3000 for p1 and 2000 for p2.
        assertEquals(2, acked.size());
        for (int i = 0; i < acked.size(); i++) {
            String publicId = acked.getJSONObject(i).getString("publicId");
            assertEquals("p1".equals(publicId) ? 3000L : 2000L, acked.getJSONObject(i).getLongValue("timestamp"));
        }
        // Previews follow the newest message: the remark "hi" for p1 with msgType 1, and the
        // notice title for p2 with msgType 9.
        assertEquals("hi", subs.getSubscriptionById("j1", "p1").getContent());
        assertEquals("Meeting", subs.getSubscriptionById("j1", "p2").getContent());
        // m2, at 3000, is the latest for p1 even though m4 comes after it in the array.
        assertEquals("m2", DBManager.getSubMsgDetailDaoAdapter().getLatestMsg("j1", "p1").getId());
        // Unparseable input gives an empty ack string.
        assertEquals("", JsonRespHandleUtils.handlePublicMsgDetailsMessage("not json", "j1"));
    }

    @Test
    public void friendRemarkNamesApplied() {
        DBManager.getFriendDaoAdapter().addFriend(new Friend("r1", "f1"));
        // Before any remark is stored, the friend's own name is shown.
        assertEquals("Fred", RemarkNameUtil.getShowName("r1", "f1", "Fred"));
        NoticeDB noticeDB = new NoticeDB(app, "r1");

        // isHashUpdate:0 with isRemarkUpdate:1 applies only the remarks and records an update time
        // in the user's NoticeDB.
        assertTrue(JsonRespHandleUtils.handleFromQueryFriendVersionIIResp(
                "{success:1,isHashUpdate:0,isRemarkUpdate:1,remarks:[{friendUserId:'f1',remark:'Freddy'}]}", "r1", noticeDB));
        assertEquals("Freddy", RemarkNameUtil.getShowName("r1", "f1", "Fred"));
        assertTrue(noticeDB.getLongValue("friend.remark.name.updatetime") > 0);
        // A failed reply returns false.
        assertFalse(JsonRespHandleUtils.handleFromQueryFriendVersionIIResp("{success:0,message:'no'}", "r1", noticeDB));
    }
}
