/*
 * Drives WritePermissionChooseActivity through CircleScreens in its two modes: choosing which
 * circle members may post topics, and which group members are muted. Each test opens the screen
 * with an id and a PARAM_TYPE and waits for the member rows. It then ticks rows and checks the
 * count on okBtn after each change. Finally it saves and checks the local rows, the record in
 * s.h.data, the notice lines in msg_detail and the WRITE_TOPIC_NUMBER_CHANGE broadcast.
 */
package com.selmelia.weike.android.activity.mycircle;

import static com.selmelia.weike.android.activity.mycircle.CircleScreens.extras;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.tapRow;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.text;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.waitForRows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.socket.ChatHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WritePermissionChooseActivityTest {

    /**
     * Created inside each test rather than in a setup method, so the group test can call
     * groupMembers before the screen opens; tearDown stops it after either test.
     */
    private CircleScreens s;

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    @Test
    public void circleWritersAreTickedAndSaved() throws Exception {
        s = new CircleScreens();
        WritePermissionChooseActivity screen = s.open(WritePermissionChooseActivity.class,
                extras("circleId", "q701", WritePermissionChooseActivity.PARAM_TYPE, WritePermissionChooseActivity.TYPE_CIRCLE_WRITE_PERMISSION));
        ListView list = (ListView) screen.findViewById(R.id.memberListView);
        // the members but himself, 张妈妈 ticked as the server has it
        waitForRows(list, "Tom Liu", "张妈妈");
        assertEquals("圈子成员", text(screen, R.id.title));
        assertEquals("允许1人发话题", text(screen, R.id.okBtn));

        // Here rightBtn2 acts on every row at once. From one ticked writer, the first tap ticks
        // both rows (count 2). The second tap clears them all (count 0), which switches the label
        // to its owner-only wording.
        screen.findViewById(R.id.rightBtn2).performClick();
        assertEquals("允许2人发话题", text(screen, R.id.okBtn));
        // The second tap on rightBtn2 is made more than a second after the first, before its
        // effect is checked.
        Thread.sleep(1100);
        screen.findViewById(R.id.rightBtn2).performClick();
        assertEquals("仅允许圈主发话题", text(screen, R.id.okBtn));
        // Row 0 is Tom Liu, so the final choice is Tom allowed and 张妈妈 not, the reverse of what
        // the server had.
        tapRow(list, 0);
        assertEquals("允许1人发话题", text(screen, R.id.okBtn));

        screen.findViewById(R.id.okBtn).performClick();
        ChatHarness.waitFor(screen::isFinishing);
        // Rows are ordered by user_id 1001, 2001, 2002. 1001 is not listed on screen and keeps its
        // 1, 2001 is 张妈妈 now at 0, and 2002 is Tom Liu now at 1.
        assertEquals("1|0|1", s.sql("SELECT canWriteTopic x FROM circle_member WHERE circle_id = 'q701' ORDER BY user_id"));
        assertEquals("1001:1|2001:0|2002:1", CircleScreens.field(s.h.data.circle("q701"), "canWriteTopic"));
        assertEquals("2#你已允许Tom Liu在群空间发动态|2#你已禁止张妈妈在群空间发动态",
                s.sql("SELECT content x FROM msg_detail WHERE to_id = 'q701' ORDER BY content"));
        Intent count = s.broadcasted(Constants.WRITE_TOPIC_NUMBER_CHANGE);
        // Type 0 comes from the circle mode, and newNumber 1 is the single ticked member.
        assertEquals("0|1", count.getIntExtra("type", -1) + "|" + count.getIntExtra("newNumber", -1));
    }

    @Test
    public void groupMutesAreTickedAndSentToTheChatServer() throws Exception {
        s = new CircleScreens();
        s.groupMembers("g501", "2002", "1001", "1002", "2001", "2002");
        WritePermissionChooseActivity screen = s.open(WritePermissionChooseActivity.class,
                extras("circleId", "g501", WritePermissionChooseActivity.PARAM_TYPE, WritePermissionChooseActivity.TYPE_GROUP_CHAT_FORBIDDEN));
        ListView list = (ListView) screen.findViewById(R.id.memberListView);
        // teachers first; Tom is muted
        waitForRows(list, "李老师（老师）", "Tom Liu", "张妈妈");
        assertEquals("群成员", text(screen, R.id.title));
        assertEquals("1人被禁言", text(screen, R.id.okBtn));
        // Row 1 is Tom Liu, the one muted member: unticking him gives count 0, then ticking 张妈妈 in
        // row 2 brings it back to 1.
        tapRow(list, 1);
        assertEquals("无人员禁言", text(screen, R.id.okBtn));
        tapRow(list, 2);
        assertEquals("1人被禁言", text(screen, R.id.okBtn));

        screen.findViewById(R.id.okBtn).performClick();
        ChatHarness.waitFor(screen::isFinishing);
        assertEquals("1001:0|1002:0|2001:1|2002:0", CircleScreens.field(s.h.data.group("g501"), "chatForbidden"));
        assertEquals("2001", s.sql("SELECT user_id x FROM msg_group_member WHERE group_id = 'g501' AND chat_forbidden = 1"));
        assertEquals("2#张妈妈被你禁言|2#Tom Liu被你解除禁言", s.sql("SELECT content x FROM msg_detail WHERE to_id = 'g501' ORDER BY content DESC"));
        Intent count = s.broadcasted(Constants.WRITE_TOPIC_NUMBER_CHANGE);
        // Type 1 comes from the group mode, and newNumber is the one muted member, 2001.
        assertEquals("1|1", count.getIntExtra("type", -1) + "|" + count.getIntExtra("newNumber", -1));
    }
}
