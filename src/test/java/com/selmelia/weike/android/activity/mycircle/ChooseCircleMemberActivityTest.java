package com.selmelia.weike.android.activity.mycircle;

import static com.selmelia.weike.android.activity.mycircle.CircleScreens.choose;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.extras;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.row;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.rows;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.started;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.tapRow;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.text;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.toast;
import static com.selmelia.weike.android.activity.mycircle.CircleScreens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.AddressBookActivity;
import com.selmelia.weike.android.activity.UserInfoActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.common.PreferenceConstants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.CircleMember;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.tabfragment.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseCircleMemberActivityTest {

    /**
     * Assigned at the start of each test; tearDown calls stop on it, which closes the test's
     * database helper and then the chat harness.
     */
    private CircleScreens s;

    @After
    public void tearDown() throws Exception {
        s.stop();
    }

    @Test
    public void membersShowFromTheCacheThenTheServerAndTheAdminManagesThem() throws Exception {
        s = new CircleScreens();
        // an earlier visit cached the admin and 2002 under an old name
        List<CircleMember> cached = new ArrayList<CircleMember>();
        // The admin 1001 is cached second, yet the first assertion expects him first, so the
        // screen puts the admin at the top even when it shows cached rows; 2002 carries a cached
        // name that the server replaces with "Tom Liu".
        for (String[] m : new String[][] {{"2002", "刘汤姆"}, {"1001", "王老师"}}) {
            CircleMember member = new CircleMember();
            member.setCircleId("q701");
            member.setUserId(m[0]);
            member.setRealName(m[1]);
            cached.add(member);
        }
        DBManager.getCircleMemberDao().addBatchMember(cached, "q701");
        ChooseCircleMemberActivity screen;
        ListView list;
        synchronized (s.h.data) {
            screen = s.open(ChooseCircleMemberActivity.class, extras("circleId", "q701", "adminId", "1001"));
            list = (ListView) screen.findViewById(R.id.memberListView);
            assertEquals(Arrays.asList("王老师", "刘汤姆"), rows(list));
        }
        // the server's list: sorted by pinyin, the admin first with his flag
        waitForRows(list, "王老师", "Tom Liu", "张妈妈");
        assertEquals("圈子成员", text(screen, R.id.title));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.flag).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.flag).getVisibility());
        // memberNum in the result intent follows the server's count: three members here, and two
        // after the removal below.
        assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("memberNum", 0));
        // Rows are ordered by user_id (1001, 2001, 2002), and s.sql joins them with "|", so only
        // 2002 is stored without topic-writing rights.
        assertEquals("1|1|0", s.sql("SELECT canWriteTopic x FROM circle_member WHERE circle_id = 'q701' ORDER BY user_id"));

        // the first-use overlay, until its OK
        View shade = screen.findViewById(R.id.shadeLayer);
        assertEquals(View.VISIBLE, shade.getVisibility());
        screen.findViewById(R.id.shadeLayerOkIv).performClick();
        assertEquals(View.GONE, shade.getVisibility());
        // The stored flag is keyed by the current user; it defaults to true, so reading false
        // proves the OK tap wrote it.
        assertFalse((Boolean) new PreferenceModel(screen).getSystemProperties(
                PreferenceConstants.getIsFirstToCircleMemberList(ChatHarness.ME), true, Types.BOOLEAN));

        // add: the address book gets the members
        screen.findViewById(R.id.rightBtnArea).performClick();
        choose("添加成员");
        Intent add = started(screen, AddressBookActivity.class);
        assertTrue(add.getBooleanExtra("is_circle_add", false));
        assertEquals("q701", add.getStringExtra("circleId"));
        // The ids follow the list's row order (admin, Tom Liu, 张妈妈), and index 2 of "selected" is
        // the third row's user.
        assertEquals(Arrays.asList("1001", "2002", "2001"), add.getStringArrayListExtra("in_circle_member_ids"));
        EtohUser selected = (EtohUser) ((List<?>) add.getSerializableExtra("selected")).get(2);
        assertEquals("2001|张妈妈", selected.getUserId() + "|" + selected.getName());

        // a member's profile
        row(list, 1).findViewById(R.id.leftIcon).performClick();
        EtohUser user = (EtohUser) started(screen, UserInfoActivity.class).getSerializableExtra("userinfo");
        assertEquals("2002|Tom Liu", user.getUserId() + "|" + user.getName());

        // remove: tick, count on the button, confirm
        screen.findViewById(R.id.rightBtnArea).performClick();
        choose("移除成员");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.removeArea).getVisibility());
        assertEquals("取消", text(screen, R.id.rightBtn2));
        assertFalse(screen.findViewById(R.id.removeBtn).isEnabled());
        // In remove mode the admin's row is dropped, so row 1 is now 张妈妈 (2001). Ticking it
        // enables the button and makes it count one person.
        assertEquals(Arrays.asList("Tom Liu", "张妈妈"), rows(list));
        tapRow(list, 1);
        assertTrue(screen.findViewById(R.id.removeBtn).isEnabled());
        assertEquals("移除1人", text(screen, R.id.removeBtn));
        screen.findViewById(R.id.removeBtn).performClick();
        assertEquals("确定移除这些成员吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        choose("确定");
        waitForRows(list, "王老师", "Tom Liu");
        toast("移除成功");
        assertEquals(View.GONE, screen.findViewById(R.id.removeArea).getVisibility());
        assertEquals("1001|2002", s.sql("SELECT user_id x FROM circle_member WHERE circle_id = 'q701' ORDER BY user_id"));
        assertEquals(2, s.h.data.circle("q701").getJSONArray("members").size());
        assertEquals(2, shadowOf(screen).getResultIntent().getIntExtra("memberNum", 0));

        // members added elsewhere: refreshed a second after the broadcast
        s.h.data.circle("q701").getJSONArray("members").add(new JSONObject().fluentPut("userId", "2001")
                .fluentPut("canWriteTopic", 1).fluentPut("updatestamp", 1700000000001L));
        s.broadcast(new Intent(Constants.CIRCLE_ADDMEMBER_CHANGE));
        // The refresh is posted with a delay, and a plain idle does not advance the clock; moving
        // it one second forward runs the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForRows(list, "王老师", "Tom Liu", "张妈妈");

        // a real name changed
        s.broadcast(new Intent(Constants.CIRCLE_REALNAME_CHANGE).putExtra("targetId", "2002").putExtra("realName", "刘汤姆"));
        // broadcast idles the main looper, so the renamed row is already in place without a wait,
        // and the local table holds the new name too.
        assertEquals(Arrays.asList("王老师", "刘汤姆", "张妈妈"), rows(list));
        assertEquals("刘汤姆", s.sql("SELECT real_name x FROM circle_member WHERE user_id = '2002'"));

        // the server lists no members, then some again
        JSONArray members = s.h.data.circle("q701").getJSONArray("members");
        // The members are copied before the array is cleared so they can be put back. waitForRows
        // with no names waits for an empty list.
        List<Object> all = new ArrayList<Object>(members);
        members.clear();
        s.broadcast(new Intent(Constants.CIRCLE_ADDMEMBER_CHANGE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForRows(list);
        members.addAll(all);
        s.broadcast(new Intent(Constants.CIRCLE_ADDMEMBER_CHANGE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForRows(list, "王老师", "Tom Liu", "张妈妈");
    }

    @Test
    public void circleAdminIsHandedToTheChosenMember() throws Exception {
        s = new CircleScreens();
        // A circle_info row must exist for the transfer to write the new admin's id and name into
        // it.
        s.exec("INSERT INTO circle_info (circle_id, owner_id, admin_id, admin_name) VALUES ('q701', '1001', '1001', '王老师')");
        ChooseCircleMemberActivity screen = s.open(ChooseCircleMemberActivity.class,
                extras("circleId", "q701", "adminId", "1001", ChooseCircleMemberActivity.IS_CHANGE_ADMIN, true));
        ListView list = (ListView) screen.findViewById(R.id.memberListView);
        // In change-admin mode the current admin 1001 is left out of the list, and the menu button
        // is hidden.
        waitForRows(list, "Tom Liu", "张妈妈");
        assertEquals("选择成员", text(screen, R.id.title));
        assertEquals(View.GONE, screen.findViewById(R.id.rightBtnArea).getVisibility());

        // a real name changes while choosing: the rows and what a tap picks stay together
        s.broadcast(new Intent(Constants.CIRCLE_REALNAME_CHANGE).putExtra("targetId", "2002").putExtra("realName", "刘汤姆"));
        assertEquals(Arrays.asList("刘汤姆", "张妈妈"), rows(list));
        tapRow(list, 0);
        assertEquals("确定要将圈子管理权限转让给刘汤姆吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        choose("确定");
        toast("转让成功");
        started(screen, MyCircleListActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals("2002", s.h.data.circle("q701").getString("adminId"));
        assertEquals("2002|刘汤姆", s.sql("SELECT admin_id || '|' || admin_name x FROM circle_info WHERE circle_id = 'q701'"));
    }

    @Test
    public void groupOwnerHandsTheGroupToATeacherAndLeaves() throws Exception {
        s = new CircleScreens();
        s.groupMembers("g501", "2002", "1001", "1002", "2001", "2002");
        // the owner is no teacher here himself: 李老师 is the only one who can take over
        s.h.data.user("1001").put("ownerType", 2);
        s.h.data.group("g501").put("adminId", "2001");
        ChooseCircleMemberActivity screen = s.open(ChooseCircleMemberActivity.class, extras("circleId", "g501",
                "adminId", "1001", ChooseCircleMemberActivity.IS_CHANGE_ADMIN, true,
                ChooseCircleMemberActivity.CHAT_GROUP_CHANGE_ADMIN, true, ChooseCircleMemberActivity.IS_CHAT_EXIT_TO_CHANGE_ADMIN, true));
        ListView list = (ListView) screen.findViewById(R.id.memberListView);
        waitForRows(list, "李老师");
        assertEquals("选择新群主", text(screen, R.id.title));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.teacherTipTv).getVisibility());

        // the chat server refuses: the group is not his (any more)
        tapRow(list, 0);
        assertEquals("确定要将群主转让给李老师吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // While the lock is held the answer cannot be seen, so the back button is disabled; after
        // release it returns and the button is enabled again.
        synchronized (s.h.data) {
            // the screen stays live while the chat server is slow to answer
            choose("确定");
            assertFalse(screen.findViewById(R.id.returnBtn).isEnabled());
        }
        toast("转让失败");
        assertTrue(screen.findViewById(R.id.returnBtn).isEnabled());

        s.h.data.group("g501").put("adminId", "1001");
        tapRow(list, 0);
        choose("确定");
        // Because IS_CHAT_EXIT_TO_CHANGE_ADMIN is set, success goes on to leaving the group and
        // opens the main screen with a tab extra.
        Intent main = started(screen, MainActivity.class);
        assertTrue(main.hasExtra("currentTab"));
        toast("退出成功");
        assertEquals("1002", s.h.data.group("g501").getString("adminId"));
        assertFalse(s.h.data.group("g501").getJSONArray("members").toString().contains("\"1001\""));
        assertEquals("1002|2001|2002", s.sql("SELECT user_id x FROM msg_group_member WHERE group_id = 'g501' ORDER BY user_id"));
        assertEquals("2#你已将群主转让给李老师", s.sql("SELECT content x FROM msg_detail WHERE to_id = 'g501'"));
    }
}
