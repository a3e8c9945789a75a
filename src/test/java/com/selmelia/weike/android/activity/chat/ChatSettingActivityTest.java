package com.selmelia.weike.android.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.mycircle.ChooseCircleMemberActivity;
import com.selmelia.weike.android.activity.mycircle.CircleSettingActivity;
import com.selmelia.weike.android.activity.qr.QRInfoActivity;
import com.selmelia.weike.android.adapter.GroupMemberAdapter;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.QRInfo;
import com.selmelia.weike.android.entity.chat.MsgDetail;
import com.selmelia.weike.android.enums.ChatSendEnum;
import com.selmelia.weike.android.enums.VoiceMsgType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.service.GroupRemovePortraitService;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.tabfragment.MainActivity;
import com.selmelia.weike.android.util.DateUtils;

import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.ToClientNoticeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingActivityTest extends ChatHarness.Launched {

    /**
     * The group ToType value as an int, reused in intents and in local message queries.
     */
    private static final int GROUP = ToType.GROUP.getValue();
    /**
     * The screen under test; every open replaces it.
     */
    private ChatSettingActivity screen;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void groupPageIsRefreshedByTheSyncAndItsAdapterStillRemovesMembers() throws Exception {
        openGroup("g501", 3);
        GroupMemberAdapter adapter = adapter();
        // The grid lists the owner first; here that is ME, as the owner-only areas below confirm.
        assertEquals(ChatHarness.ME, ((EtohUser) adapter.getItem(0)).getUserId());
        assertEquals("三年级一班家长群|王老师|500人", text(R.id.group_setting_name) + "|" + text(R.id.nvGroupNickName) + "|" + text(R.id.groupNumMax));
        // The dissolve and group-management areas are shown only to the owner.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dissolutionGroup).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nvChatGroupSettingRArea).getVisibility());
        // The save-to-contacts switch starts off for this group.
        assertFalse(((CheckBox) screen.findViewById(R.id.switchBtn1)).isChecked());

        // the adapter the sync rebuilt: delete mode, then 2002's delete button; 2 left, so the portrait is redone
        removeMember(adapter, "2002");
        // Collected across polls, because each started call drains what it reads.
        List<Intent> tiles = new ArrayList<Intent>();
        ChatHarness.waitFor(() -> {
            tiles.addAll(started(GroupRemovePortraitService.class));
            return !tiles.isEmpty() && tiles.get(tiles.size() - 1).hasExtra("isEnd");
        });
        // One portrait intent for each of the 2 remaining members.
        assertEquals(2, tiles.size());
        // Robolectric does not run started services, so each intent is replayed on a built service
        // with start id 1.
        GroupRemovePortraitService service = Robolectric.buildService(GroupRemovePortraitService.class).create().get();
        for (Intent tile : tiles) {
            service.onStartCommand(tile, 0, 1);
        }
        toast("删除成功");
        // The title's count drops from 3 to 2 once the removal is applied.
        ChatHarness.waitFor(() -> "群信息（2人）".equals(text(R.id.title)));
        assertFalse(DBManager.getMsgGroupMemberDaoAdapter().isInGroup("g501", "2002"));
        assertEquals(2, h.data.group("g501").getJSONArray("members").size());
        String avatar = h.data.group("g501").getString("avatarUrl");
        assertTrue(avatar, avatar.startsWith("/upload/group/g501/"));
        assertTrue(DBManager.getMsgGroupDaoAdapter().getGroup("g501", ChatHarness.ME).getAvatarUrl().endsWith(avatar));
        // The removal also leaves a group message in the local history; only its prefix is
        // checked.
        assertTrue(DBManager.getMsgDetailDaoAdapter().getMsgDetails(ChatHarness.ME, GROUP, "g501").stream()
                .anyMatch(m -> m.getContent().startsWith("2#你将Tom")));
    }

    @Test
    public void aBigGroupExpandsAndLosesAMemberDirectly() throws Exception {
        // "30" + i gives the ids 301 to 309, which are added both as users and as g501 members, so
        // 3 + 9 = 12.
        for (int i = 1; i <= 9; i++) {
            h.data.list("users").add(new JSONObject().fluentPut("userId", "30" + i).fluentPut("name", "家长" + i).fluentPut("headIconUrl", ""));
            h.data.group("g501").getJSONArray("members").add(new JSONObject().fluentPut("userId", "30" + i).fluentPut("remarkName", ""));
        }
        openGroup("g501", 12);
        // Collapsed, the grid shows 10 members plus the delete cell, and openArea offers to expand
        // it.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.openArea).getVisibility());
        assertEquals(10 + 1, adapter().getCount());
        // 304 has left by himself meanwhile: the server refuses, and the page keeps him
        h.data.group("g501").getJSONArray("members").removeIf(m -> "304".equals(((JSONObject) m).getString("userId")));
        removeMember(adapter(), "304");
        toast("删除失败");
        // Expanding shows all 12 members plus the delete cell and hides openArea.
        screen.findViewById(R.id.openArea).performClick();
        assertEquals(12 + 1, adapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.openArea).getVisibility());

        removeMember(adapter(), "305");
        toast("删除成功");
        // The title shows 11, from the page's 12 less 305.
        ChatHarness.waitFor(() -> "群信息（11人）".equals(text(R.id.title)));
        // At this size, unlike the 3-member case, no portrait intents are started.
        assertTrue(started(GroupRemovePortraitService.class).isEmpty());
        assertEquals(10, h.data.group("g501").getJSONArray("members").size());
        assertFalse(DBManager.getMsgGroupMemberDaoAdapter().isInGroup("g501", "305"));
    }

    @Test
    public void oneToOneNoticeSwitchFollowsTheServerAndHistoryIsCleared() throws Exception {
        h.data.getRoot().put("noticeSettings", new JSONObject().fluentPut("user:1001:2001", "0"));
        // One stored message gives the clear-history step something to delete.
        DBManager.getMsgDetailDaoAdapter().addDetails(new MsgDetail("m1", ChatHarness.ME, "2001", ToType.USER.getValue(), "2001",
                false, MsgType.TEXT.getValue(), "你好", new Date(), VoiceMsgType.READED, ChatSendEnum.READED.getValue(), 0, new Date()));
        EtohUser peer = new EtohUser();
        peer.setUserId("2001");
        peer.setName("张妈妈");
        // A one-to-one chat passes the peer's id as PARAM_GROUP_ID and the peer itself as
        // PARAM_USER.
        Intent intent = new Intent(h.app, ChatSettingActivity.class).putExtra(ChatSettingActivity.PARAM_TO_TYPE, ToType.USER.getValue())
                .putExtra(ChatSettingActivity.PARAM_GROUP_ID, "2001").putExtra(ChatSettingActivity.PARAM_USER, peer);
        screen = Robolectric.buildActivity(ChatSettingActivity.class, intent).setup().get();
        assertEquals("聊天信息", text(R.id.title));
        CheckBox notice = (CheckBox) screen.findViewById(R.id.switchBtn);
        // The switch's state comes from the server, so it is polled.
        ChatHarness.waitFor(() -> !notice.isChecked());
        // a group-space push renames a group while this one-to-one screen is open
        h.sql("INSERT INTO msg_group (id, owner_id, name) VALUES ('g501', ?, '旧群名')", ChatHarness.ME);
        // The push carries the group id g501 and a new circle name; the one-to-one screen must not
        // take the resulting rename for its own title.
        h.push(ChatHarness.ME, new ToClientNoticeMessage(14, "g501", "分享了动态", "{\"newsType\":0,\"realName\":\"李老师\","
                + "\"circleName\":\"三年级一班家长群\",\"creationTime\":1,\"shareId\":\"sh1\",\"shareUserId\":\"1002\",\"memberState\":2}"));
        ChatHarness.waitFor(() -> shadowOf(h.app).getBroadcastIntents().stream().anyMatch(i -> Constants.CHAT_GROUP_NAME_UPDATE.equals(i.getAction())));
        assertEquals("聊天信息", text(R.id.title));
        // The local notice state follows the server's "0", keyed by "notice:" plus the peer's id
        // plus the type value.
        assertFalse(new NoticeDB(h.app, ChatHarness.ME).getNoticeState("notice:2001" + ToType.USER.getValue()));

        notice.performClick();
        JSONObject settings = h.data.getRoot().getJSONObject("noticeSettings");
        ChatHarness.waitFor(() -> "1".equals(settings.getString("user:1001:2001")));
        ChatHarness.waitFor(() -> new NoticeDB(h.app, ChatHarness.ME).getNoticeState("notice:2001" + ToType.USER.getValue()));

        // the server refuses (the ticket no longer valid): the switch goes back
        h.data.user(ChatHarness.ME).put("ticket", "expired");
        Thread.sleep(1100);
        notice.performClick();
        assertFalse(notice.isChecked());
        ChatHarness.waitFor(notice::isChecked);
        assertEquals("1", settings.getString("user:1001:2001"));

        // Clearing is confirmed from an action sheet, and the item is found by its text.
        screen.findViewById(R.id.clearMsgBtn).performClick();
        clickSheetItem("清空聊天记录");
        toast("聊天记录清除成功");
        assertTrue(DBManager.getMsgDetailDaoAdapter().getMsgDetails(ChatHarness.ME, ToType.USER.getValue(), "2001").isEmpty());
    }

    @Test
    public void leavingAGroupAsMemberAndAsOwner() throws Exception {
        // In g502 ME is a member but not the owner, so the dissolve area is hidden.
        openGroup("g502", 2);
        assertEquals(View.GONE, screen.findViewById(R.id.dissolutionGroup).getVisibility());
        screen.findViewById(R.id.exitGroup).performClick();
        clickSheetItem("确定");
        toast("退出成功!");
        // After leaving, the main screen is started with a "currentTab" extra.
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.hasExtra("currentTab"));
        assertFalse(DBManager.getMsgGroupMemberDaoAdapter().isInGroup("g502", ChatHarness.ME));
        assertEquals(1, h.data.group("g502").getJSONArray("members").size());

        // the owner of a new-version group hands it over first
        openGroup("g501", 3);
        // The owner's exit shows a dialog whose positive button opens the member chooser, flagged
        // for the hand-over, while the group keeps all 3 members.
        screen.findViewById(R.id.exitGroup).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先转让群主后再退出", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent choose = nextStarted();
        assertEquals(ChooseCircleMemberActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("g501", choose.getStringExtra("circleId"));
        assertTrue(choose.getBooleanExtra("isChatExitToChangeAdmin", false));
        assertEquals(3, h.data.group("g501").getJSONArray("members").size());
    }

    @Test
    public void theOwnerDissolvesTheGroup() throws Exception {
        openGroup("g501", 3);
        screen.findViewById(R.id.dissolutionGroup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatHarness.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(h.data.group("g501"));
        assertNull(DBManager.getMsgGroupDaoAdapter().getGroup("g501", ChatHarness.ME));
        assertTrue(DBManager.getMsgGroupMemberDaoAdapter().getMemberUserIds("g501").isEmpty());
    }

    @Test
    public void savingToContactsOnTheServer() throws Exception {
        JSONObject me = h.data.group("g501").getJSONArray("members").getJSONObject(0);
        me.put("isAdd", 0);
        openGroup("g501", 3);
        CheckBox save = (CheckBox) screen.findViewById(R.id.switchBtn1);
        // Each tap toggles the flag on the server and the local contacts record together.
        save.performClick();
        toast("已保存至通讯录");
        assertEquals(1, me.getIntValue("isAdd"));
        assertTrue(DBManager.getMsgGroupAddedDaoAdapter().isInTel(ChatHarness.ME, "g501"));

        save.performClick();
        toast("已从通讯录移出");
        assertEquals(0, me.getIntValue("isAdd"));
        assertFalse(DBManager.getMsgGroupAddedDaoAdapter().isInTel(ChatHarness.ME, "g501"));

        // With ME no longer a member on the server, the toggle fails and the local record stays
        // unchanged.
        h.data.group("g501").getJSONArray("members").remove(me);
        save.performClick();
        toast("修改失败");
        assertFalse(DBManager.getMsgGroupAddedDaoAdapter().isInTel(ChatHarness.ME, "g501"));

        // no chat server to sync g502 from, so it is not stored here yet: it is saved all the same
        h.chat.stop();
        openGroup("g502", 0);
        ((CheckBox) screen.findViewById(R.id.switchBtn1)).performClick();
        toast("已保存至通讯录");
        assertTrue(DBManager.getMsgGroupAddedDaoAdapter().isInTel(ChatHarness.ME, "g502"));
    }

    @Test
    public void ownerChangeRenameManagementAndTheQrCode() throws Exception {
        openGroup("g501", 3);
        // The management area opens the circle settings for g501, flagged as coming from a chat
        // group.
        screen.findViewById(R.id.nvChatGroupSettingRArea).performClick();
        Intent manage = nextStarted();
        assertEquals(CircleSettingActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("g501", manage.getStringExtra("circleId"));
        assertTrue(manage.getBooleanExtra("is_chat_group_setting", false));

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(h.timeProxyPort()));
        screen.findViewById(R.id.qrImageRLayout).performClick();
        Intent qr = nextStarted();
        assertEquals(QRInfoActivity.class.getName(), qr.getComponent().getClassName());
        // PARAM_TIME_SUCCESS reports that the time request was answered.
        assertTrue(qr.getBooleanExtra(QRInfoActivity.PARAM_TIME_SUCCESS, false));
        QRInfo info = (QRInfo) qr.getSerializableExtra(QRInfoActivity.PARAM_QR_INFO);
        String etohUrl = ApplicationConfigHelper.getLastLoginedUserInfo().getWebsiteConfig().getEtohUrl();
        // The URL is the website's etoh URL plus "/qrCode.htm?" and contains the group id.
        assertTrue(info.getUrl(), info.getUrl().startsWith(etohUrl + "/qrCode.htm?") && info.getUrl().contains("g501"));
        // The tip's date is today plus 7 days, formatted "MM月dd日".
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DATE, 7);
        assertEquals("扫一扫二维码(" + DateUtils.date2String(expiry.getTime(), "MM月dd日") + "前有效)，加入群聊", info.getTip());
        // no time server answers
        try (ServerSocket closed = new ServerSocket(0)) {
            // The port of a just-closed socket, where nothing listens, makes the time request
            // fail.
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Thread.sleep(1100);
        screen.findViewById(R.id.qrImageRLayout).performClick();
        // Without an answer the QR screen still opens, with PARAM_TIME_SUCCESS false.
        assertFalse(nextStarted().getBooleanExtra(QRInfoActivity.PARAM_TIME_SUCCESS, true));

        h.app.sendBroadcast(new Intent(Constants.CHAT_GROUP_NAME_UPDATE).putExtra("name_update", "家长群"));
        ChatHarness.waitFor(() -> "家长群".equals(text(R.id.group_setting_name)));

        // Handing ownership to 2001 hides the owner-only areas and moves 2001 to the front of the
        // grid.
        h.app.sendBroadcast(new Intent(Constants.CHAT_GROUP_CHANGE_ADMIN).putExtra("param.group.id", "g501").putExtra("newAdminId", "2001"));
        ChatHarness.waitFor(() -> screen.findViewById(R.id.dissolutionGroup).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.nvChatGroupSettingRArea).getVisibility());
        assertEquals("2001", ((EtohUser) adapter().getItem(0)).getUserId());
        // 3 counts only the members: with the owner role gone there is no delete cell.
        assertEquals(3, adapter().getCount());
    }

    /** Opens the group's settings as the chat screen does and waits until the group sync filled them. */
    private void openGroup(String groupId, int members) throws Exception {
        Intent intent = new Intent(h.app, ChatSettingActivity.class).putExtra(ChatSettingActivity.PARAM_TO_TYPE, GROUP)
                .putExtra(ChatSettingActivity.PARAM_GROUP_ID, groupId).putExtra("param_toname", "");
        screen = Robolectric.buildActivity(ChatSettingActivity.class, intent).setup().get();
        // The title must match exactly, full-width parentheses included.
        ChatHarness.waitFor(() -> ("群信息（" + members + "人）").equals(text(R.id.title)));
    }

    private GroupMemberAdapter adapter() {
        // The sync can replace the adapter, so it is read again at each call.
        return (GroupMemberAdapter) ((GridView) screen.findViewById(R.id.memberGridView)).getAdapter();
    }

    /** The delete cell (the last one) turns delete mode on; then the member's delete button. */
    private void removeMember(GroupMemberAdapter adapter, String userId) {
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.memberGridView);
        // A fresh cell for the last position, with no view to reuse, whose click turns delete mode
        // on in the adapter.
        adapter.getView(adapter.getCount() - 1, null, grid).performClick();
        assertTrue(adapter.isShowDelete());
        // The last position, the delete cell, is skipped; every member with the id has its delete
        // button clicked.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            if (userId.equals(((EtohUser) adapter.getItem(i)).getUserId())) {
                View delete = adapter.getView(i, null, grid).findViewById(R.id.member_delete);
                assertEquals(View.VISIBLE, delete.getVisibility());
                delete.performClick();
            }
        }
    }

    /** The services of the class started since the last look. */
    private List<Intent> started(Class<?> service) {
        List<Intent> list = new ArrayList<Intent>();
        // Dequeues every started service, so intents of other classes are dropped too.
        for (Intent i; (i = shadowOf(h.app).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                list.add(i);
            }
        }
        return list;
    }

    private void clickSheetItem(String item) {
        // Searches the latest dialog's view tree for the sheet item.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
    }

    private static boolean click(View view, String text) {
        // Depth-first; the first TextView whose text matches exactly is clicked, and the result of
        // performClick decides whether the search stops.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Intent nextStarted() throws Exception {
        // Waits for a started activity, then dequeues it.
        ChatHarness.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void toast(String text) throws Exception {
        // Only the latest toast is compared, and its text has to match exactly.
        ChatHarness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
