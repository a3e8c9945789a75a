package com.selmelia.weike.android.activity.mycircle;

import static com.selmelia.weike.android.activity.mycircle.CircleScreens.choose;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.extras;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.field;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.started;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.text;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.chat.NameChangeActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.chat.MsgGroup;
import com.selmelia.weike.android.socket.ChatHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CircleSettingActivityTest {

    private CircleScreens s;

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    @Test
    public void circleAdminSetsUpTheCircleAndDisbandsIt() throws Exception {
        s = new CircleScreens();
        s.exec("INSERT INTO circle_info (circle_id, owner_id, admin_id, audit_enable) VALUES ('q701', '1001', '1001', 1)");
        s.h.data.circle("q701").getJSONArray("members").getJSONObject(0).put("noticeSwitch", "0");
        CircleSettingActivity screen;
        synchronized (s.h.data) {
            screen = s.open(CircleSettingActivity.class, extras("circleId", "q701", "adminId", "1001", "auditEnable", 1));
            assertEquals("圈子设置", text(screen, R.id.title));
            assertEquals("仅允许圈主发话题", text(screen, R.id.permission_tip));
            assertEquals("需要审核|需要圈主审核", text(screen, R.id.need_check_area_desc_tv) + "|" + text(screen, R.id.checkValue));
            for (int id : new int[] {R.id.admin_set, R.id.tip, R.id.new_topic, R.id.dissolution_circle}) {
                assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
            }
            assertEquals(View.GONE, screen.findViewById(R.id.out_circle).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.chatForbiddenArea).getVisibility());
        }
        // the server's members: 张妈妈 may post too; his new-topic notices are off there
        ChatHarness.waitFor(() -> "允许1人发话题".equals(text(screen, R.id.permission_tip)));
        CheckBox newTopic = (CheckBox) screen.findViewById(R.id.newTopic_checkbox);
        ChatHarness.waitFor(() -> !newTopic.isChecked());
        // The notice store is keyed by "circle_new_msg" plus the circle id, and it follows the
        // server's switch.
        assertFalse(new NoticeDB(s.h.app, ChatHarness.ME).getNoticeState("circle_new_msg" + "q701"));

        newTopic.performClick();
        ChatHarness.waitFor(() -> "1".equals(s.h.data.circle("q701").getJSONArray("members").getJSONObject(0).getString("noticeSwitch")));
        ChatHarness.waitFor(() -> new NoticeDB(s.h.app, ChatHarness.ME).getNoticeState("circle_new_msg" + "q701"));
        // refused: the switch goes back
        JSONObject me = (JSONObject) s.h.data.circle("q701").getJSONArray("members").remove(0);
        Thread.sleep(1100);
        newTopic.performClick();
        assertFalse(newTopic.isChecked());
        ChatHarness.waitFor(newTopic::isChecked);
        // Put back at index 0, because the notice steps above read member 0.
        s.h.data.circle("q701").getJSONArray("members").add(0, me);

        screen.findViewById(R.id.need_check_area).performClick();
        // The audit menu is not an AlertDialog, so choose finds the item by its text.
        choose("无需圈主审核");
        toast("设置成功");
        assertEquals("无需圈主审核", text(screen, R.id.checkValue));
        assertEquals(0, s.h.data.circle("q701").getIntValue("auditEnable"));
        assertEquals("0", s.sql("SELECT audit_enable x FROM circle_info WHERE circle_id = 'q701'"));
        assertNotNull(s.broadcasted(Constants.MODIFY_SETTING_BROADCAST));

        screen.findViewById(R.id.writeTopicPermission).performClick();
        Intent write = started(screen, WritePermissionChooseActivity.class);
        // Type 0 is circle topic writers; the group test below expects 1 for the group's writers
        // and 2 for muting.
        assertEquals("q701|0", write.getStringExtra("circleId") + "|" + write.getIntExtra(WritePermissionChooseActivity.PARAM_TYPE, -1));
        screen.findViewById(R.id.transfer_area).performClick();
        Intent transfer = started(screen, ChooseCircleMemberActivity.class);
        assertEquals("q701|1001", transfer.getStringExtra("circleId") + "|" + transfer.getStringExtra("adminId"));
        assertTrue(transfer.getBooleanExtra(ChooseCircleMemberActivity.IS_CHANGE_ADMIN, false));
        assertFalse(transfer.getBooleanExtra(ChooseCircleMemberActivity.CHAT_GROUP_CHANGE_ADMIN, false));
        // With type 0 the new number goes into the topic permission tip; in the group test, type 1
        // changes the muted-count tip.
        s.broadcast(new Intent(Constants.WRITE_TOPIC_NUMBER_CHANGE).putExtra("type", 0).putExtra("newNumber", 2));
        assertEquals("允许2人发话题", text(screen, R.id.permission_tip));

        screen.findViewById(R.id.dissolution_circle).performClick();
        choose("确定");
        toast("解散成功");
        started(screen, MyCircleListActivity.class);
        assertTrue(screen.isFinishing());
        assertNull(s.h.data.circle("q701"));
        assertNull(s.sql("SELECT user_id x FROM circle_member WHERE circle_id = 'q701'"));
        assertNull(s.sql("SELECT circle_id x FROM circle_info WHERE circle_id = 'q701'"));
        assertEquals("q701", s.broadcasted(Constants.DISBAND_CIRCLE_BROADCAST).getStringExtra("circleId"));
    }

    @Test
    public void chatGroupSettingsShowTheGroupAndOpenItsScreens() throws Exception {
        s = new CircleScreens();
        // 2002 is the one forbidden id, which gives the "1 muted" tip. The group name's trailing
        // space is not shown.
        s.groupMembers("g501", "2002", "1001", "2001", "2002");
        MsgGroup group = new MsgGroup();
        group.setId("g501");
        group.setName("三年级一班家长群 ");
        Bundle extras = extras(CircleSettingActivity.IS_CHAT_GROUP_SETTING, true, "circleId", "g501");
        extras.putSerializable(CircleSettingActivity.MSG_GROUP, group);
        CircleSettingActivity screen = s.open(CircleSettingActivity.class, extras);
        assertEquals("群设置", text(screen, R.id.title));
        assertEquals("群名称|三年级一班家长群", text(screen, R.id.need_check_area_desc_tv) + "|" + text(screen, R.id.checkValue));
        assertEquals("1人被禁言", text(screen, R.id.chatForbiddenTip));
        for (int id : new int[] {R.id.new_topic, R.id.tip, R.id.dissolution_circle, R.id.out_circle}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        // the group space's writers, from the server
        ChatHarness.waitFor(() -> "允许2人发动态".equals(text(screen, R.id.permission_tip)));

        screen.findViewById(R.id.need_check_area).performClick();
        Intent rename = started(screen, NameChangeActivity.class);
        assertEquals("g501|三年级一班家长群", rename.getStringExtra("param_toid") + "|" + rename.getStringExtra("param_toname"));
        // The rename screen's result comes back as a broadcast, which updates the shown name.
        s.broadcast(new Intent(Constants.CHAT_GROUP_NAME_UPDATE).putExtra("name_update", "家长群"));
        assertEquals("家长群", text(screen, R.id.checkValue));

        screen.findViewById(R.id.writeTopicPermission).performClick();
        assertEquals(1, started(screen, WritePermissionChooseActivity.class).getIntExtra(WritePermissionChooseActivity.PARAM_TYPE, -1));
        screen.findViewById(R.id.chatForbiddenArea).performClick();
        Intent mute = started(screen, WritePermissionChooseActivity.class);
        assertEquals("g501|2", mute.getStringExtra("circleId") + "|" + mute.getIntExtra(WritePermissionChooseActivity.PARAM_TYPE, -1));
        screen.findViewById(R.id.transfer_area).performClick();
        Intent transfer = started(screen, ChooseCircleMemberActivity.class);
        assertEquals("g501|1001", transfer.getStringExtra("circleId") + "|" + transfer.getStringExtra("adminId"));
        assertTrue(transfer.getBooleanExtra(ChooseCircleMemberActivity.CHAT_GROUP_CHANGE_ADMIN, false));

        s.broadcast(new Intent(Constants.WRITE_TOPIC_NUMBER_CHANGE).putExtra("type", 1).putExtra("newNumber", 2));
        assertEquals("2人被禁言", text(screen, R.id.chatForbiddenTip));
    }

    @Test
    public void memberQuitsTheCircle() throws Exception {
        s = new CircleScreens();
        s.h.data.circle("q702").getJSONArray("members").add(new JSONObject().fluentPut("userId", "1001")
                .fluentPut("canWriteTopic", 0).fluentPut("noticeSwitch", "1").fluentPut("updatestamp", 1700000000000L));
        // The admin is 2001, so 1001 is a plain member here: the admin rows and disband are
        // hidden, and quit is shown.
        s.exec("INSERT INTO circle_info (circle_id, owner_id, admin_id, member_num, is_in) VALUES ('q702', '1001', '2001', 3, 1)");
        CircleSettingActivity screen = s.open(CircleSettingActivity.class, extras("circleId", "q702", "adminId", "2001"));
        assertEquals(View.GONE, screen.findViewById(R.id.admin_set).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.dissolution_circle).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.out_circle).getVisibility());
        // Waits until the server's member list, which includes 1001, has been written to the local
        // table.
        ChatHarness.waitFor(() -> "1001|1002|2001".equals(s.sql("SELECT user_id x FROM circle_member WHERE circle_id = 'q702' ORDER BY user_id")));

        screen.findViewById(R.id.out_circle).performClick();
        choose("确定");
        toast("退出成功");
        started(screen, MyCircleListActivity.class);
        assertEquals("1002:1|2001:1", field(s.h.data.circle("q702"), "canWriteTopic"));
        assertEquals("1002|2001", s.sql("SELECT user_id x FROM circle_member WHERE circle_id = 'q702' ORDER BY user_id"));
        assertEquals("2|0", s.sql("SELECT member_num || '|' || is_in x FROM circle_info WHERE circle_id = 'q702'"));
        assertTrue(new NoticeDB(s.h.app, ChatHarness.ME).getBooleanValue("hasQuit" + "q702"));
        assertEquals("q702", s.broadcasted(Constants.DISBAND_CIRCLE_BROADCAST).getStringExtra("circleId"));
    }
}
