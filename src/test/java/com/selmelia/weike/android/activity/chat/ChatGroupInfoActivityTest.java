package com.selmelia.weike.android.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.service.GroupAddPortraitService;
import com.selmelia.weike.android.socket.ChatHarness;

import net.quatenex.weixinserver.enums.ToType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The group page that a scanned group QR code opens (BaseActivityUtils starts it with "chatGroupId"). */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupInfoActivityTest extends ChatHarness.Launched {

    /**
     * The activity under test; each open call replaces it.
     */
    private ChatGroupInfoActivity screen;

    @Test
    public void aStoredGroupIsShownWithItsOwnersName() throws Exception {
        // Seeds the local group row and ME's membership so the page can render from the database
        // without fetching.
        DBManager.getMsgGroupDaoAdapter().addOrModifyGroup(
                new MsgGroup("g501", ChatHarness.ME, "三年级一班家长群", "", "0", "1001", 1, "家校沟通", 1), ChatHarness.ME);
        DBManager.getMsgGroupMemberDaoAdapter().addGroupMembersIfNotExists("g501", Collections.singleton(ChatHarness.ME));
        open("g501");
        assertEquals("群聊|三年级一班家长群|家校沟通|你已加入该群聊", text(R.id.title) + "|" + text(R.id.chat_group_name) + "|"
                + text(R.id.chat_group_remark) + "|" + text(R.id.joined_chat_group_text));
        // The owner's name fills in later than the other texts, so it is polled instead of
        // asserted with them.
        ChatHarness.waitFor(() -> "王老师".equals(text(R.id.admin_name)));
        // rightBtn2 is the join button: hidden here because ME is already a member, while the next
        // test shows it for a non-member.
        assertEquals(View.GONE, screen.findViewById(R.id.rightBtn2).getVisibility());
    }

    @Test
    public void anUnknownGroupIsFetchedAndJoined() throws Exception {
        // The server-side members are 1002 and 2001 but not ME; the join adds ME, which gives the
        // 3 members asserted later.
        JSONArray members = new JSONArray();
        for (String id : new String[] {"1002", "2001"}) {
            members.add(new JSONObject().fluentPut("userId", id).fluentPut("remarkName", ""));
        }
        h.data.list("groups").add(new JSONObject().fluentPut("id", "g503").fluentPut("name", "读书会").fluentPut("adminId", "1002")
                .fluentPut("avatarUrl", "").fluentPut("summary", "").fluentPut("members", members));
        open("g503");
        ChatHarness.waitFor(() -> "读书会".equals(text(R.id.chat_group_name)));
        // An empty summary is shown as a placeholder text instead of a blank.
        assertEquals("还没有介绍", text(R.id.chat_group_remark));
        ChatHarness.waitFor(() -> "李老师".equals(text(R.id.admin_name)));
        TextView join = (TextView) screen.findViewById(R.id.rightBtn2);
        assertEquals("加入|" + View.VISIBLE, join.getText() + "|" + join.getVisibility());

        // the server is busy when the user taps: the tap does not wait for it, and the join goes on when it answers
        synchronized (h.data) {
            // The click has to return while h.data is locked; a click that waited for the server's
            // answer would never come back here.
            join.performClick();
        }
        // the chat opens 100 ms after the join
        ChatHarness.waitWithClock(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g503|" + ToType.GROUP.getValue(), chat.getStringExtra("toId") + "|" + chat.getIntExtra("toType", -1));
        assertTrue(screen.isFinishing());
        // Joining also broadcasts FINISH_CHATACTIVITY.
        assertTrue(shadowOf(h.app).getBroadcastIntents().stream().anyMatch(i -> Constants.FINISH_CHATACTIVITY.equals(i.getAction())));
        // The 2 seeded members plus ME.
        assertEquals(3, h.data.group("g503").getJSONArray("members").size());
        assertTrue(DBManager.getMsgGroupMemberDaoAdapter().isInGroup("g503", ChatHarness.ME));
        // The fetched adminId 1002 becomes the local creator id.
        assertEquals("1002", DBManager.getMsgGroupDaoAdapter().getGroup("g503", ChatHarness.ME).getCreatorId());

        // the portrait of the three, owner first and me last, composed and uploaded
        List<Intent> tiles = new ArrayList<Intent>();
        // Each poll drains every started service and keeps only the portrait intents, until the
        // last one kept carries "isEnd", which closes the sequence.
        ChatHarness.waitFor(() -> {
            for (Intent i; (i = shadowOf(h.app).getNextStartedService()) != null; ) {
                if (GroupAddPortraitService.class.getName().equals(i.getComponent().getClassName())) {
                    tiles.add(i);
                }
            }
            return !tiles.isEmpty() && tiles.get(tiles.size() - 1).hasExtra("isEnd");
        });
        // One intent per member: 1002, 2001 and ME.
        assertEquals(3, tiles.size());
        assertEquals("[1002, 2001, 1001]", String.valueOf(tiles.get(2).getStringArrayListExtra("memberUserIds")));
        // Robolectric does not run started services, so the test builds one and replays each
        // intent with start id 1.
        GroupAddPortraitService service = Robolectric.buildService(GroupAddPortraitService.class).create().get();
        for (Intent tile : tiles) {
            service.onStartCommand(tile, 0, 1);
        }
        ChatHarness.waitFor(() -> h.data.group("g503").getString("avatarUrl").startsWith("/upload/group/g503/"));
        ChatHarness.waitFor(() -> DBManager.getMsgGroupDaoAdapter().getGroup("g503", ChatHarness.ME).getAvatarUrl()
                .endsWith(h.data.group("g503").getString("avatarUrl")));
    }

    @Test
    public void aDissolvedGroupShowsOnlyTheServersMessage() throws Exception {
        open("g999");
        ChatHarness.waitFor(() -> "该群已解散".equals(text(R.id.joined_chat_group_text)));
        // Only the server's message stays: the info area and the join button are both hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.chat_group_info_area).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rightBtn2).getVisibility());
    }

    private void open(String groupId) {
        // setup runs the activity through create, start and resume, as a launch from another
        // screen would.
        screen = Robolectric.buildActivity(ChatGroupInfoActivity.class,
                new Intent(h.app, ChatGroupInfoActivity.class).putExtra("chatGroupId", groupId)).setup().get();
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
