/*
 * Drives the 消息 tab of MainActivity: rows built from seeded conversations, groups, attendance,
 * subscriptions, circles, notices and friend requests, their order and pinning, the footer badge,
 * deletion and its cleanup, pull-to-refresh, notice banners and popups, the quick menu by user
 * type and area, and the network and chat status bars. Each test seeds tables and preferences,
 * launches or relaunches the app and picks the tab, then reads rows through the list's adapter and
 * views by id inside the tab's fragment. After each action waitWithClock is called before the
 * checks. The cached area is cleared after every test because it is a static field.
 */
package com.selmelia.weike.android.tabfragment;

import static com.selmelia.weike.android.socket.ChatHarness.ME;
import static com.selmelia.weike.android.socket.ChatHarness.PEER;
import static com.selmelia.weike.android.socket.ChatHarness.menuPick;
import static com.selmelia.weike.android.socket.ChatHarness.popupView;
import static com.selmelia.weike.android.socket.ChatHarness.text;
import static com.selmelia.weike.android.socket.ChatHarness.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.AddressBookActivity;
import com.selmelia.weike.android.activity.AddressBookaddFriendActivity;
import com.selmelia.weike.android.activity.AttendanceActivity;
import com.selmelia.weike.android.activity.NoNetworkActivity;
import com.selmelia.weike.android.activity.ScoreManageFaActivity;
import com.selmelia.weike.android.activity.chat.ChatActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassSendNoticeActivity;
import com.selmelia.weike.android.activity.mycircle.MyCircleActivity;
import com.selmelia.weike.android.activity.subscription.SubscriptionMsgListActivity;
import com.selmelia.weike.android.activity.unitnotice.UnitNoticeActivity;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Student;
import com.selmelia.weike.android.enums.AreaTypeEnum;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.view.pulltorefresh.PullToRefreshListView;
import com.zbar.lib.CaptureActivity;

import net.quatenex.weixinserver.message.LoginReadyMessage;
import net.quatenex.weixinserver.message.ToClientNoticeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The 消息 tab as the app starts it in MainActivity, against the web and chat stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class Fragment1Test extends ChatHarness.PerTest {

    /**
     * One hour in milliseconds, used to place modify times relative to now.
     */
    private static final long H = 3600 * 1000L;
    /**
     * Read once per test instance, so every seeded time in a test shares the same reference point.
     */
    private final long now = System.currentTimeMillis();
    /**
     * Set by launch and replaced on every relaunch; helpers read views through it.
     */
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        // Clears the cached area so the next test reads its own instead of one set here.
        area(null);
    }

    @Test
    public void conversationsFromTheDatabasePinnedFirstWithTheBadge() throws Exception {
        // A parent with child s9 and attendance on, so the attendance row appears.
        parentWithAttendance("s9");
        // the chats' names come from the users and groups, their last messages from the stored ones
        home(1, PEER, null, now - 3 * H, 0);
        h.sql("INSERT INTO etoh_user (user_id, name) VALUES (?, '张妈妈')", PEER);
        // d1 has msg_type -1 and empty content and is shown as a recalled message; d2 has msg_type
        // 4 with content 0#2002# and a name, shown as the creator removing the named user from the
        // group.
        h.sql("INSERT INTO msg_detail (id, user_id, from_user_id, to_type, to_id, msg_type, content, receive_time) VALUES"
                + " ('d1', ?, ?, 1, ?, -1, '', 1), ('d2', ?, ?, 2, 'g501', 4, '0#2002#Tom Liu', 2)", ME, PEER, PEER, ME, PEER);
        // A non-zero top_time pins the group, so it sorts first despite being older than the
        // attendance record.
        home(2, "g501", null, now - H, now - 60000);
        h.sql("INSERT INTO msg_group (id, owner_id, name) VALUES ('g501', ?, '三年级一班家长群')", ME);
        // Type 11 with id 22222222222 is the friend-request row, which takes its content from the
        // friend_request table.
        home(11, "22222222222", null, now - 5 * H, 0);
        h.sql("INSERT INTO friend_request (user_id, from_user_id, verify_message, creation_time) VALUES (?, '2002', '我是Tom', 1)", ME);
        NoticeDB db = new NoticeDB(h.app, ME);
        db.addIntVal("conversation_count:" + PEER, 2);
        db.addIntVal("conversation_count:g501", 5);
        // Setting the key built from g501 and 2 to false mutes the group: its row still shows 5
        // unread, but the badge leaves them out.
        db.setBooleanValue("notice:g5012", false);
        h.sql("INSERT INTO subscription (id, user_id, name, content, update_time) VALUES ('pub1', ?, '学校公众号', '本周食谱', ?)", ME,
                DateUtils.date2StringBySecond(new Date(now - 2 * H)));
        h.sql("INSERT INTO sub_msg_detail (id, user_id, public_id, readed) VALUES ('m1', ?, 'pub1', 0)", ME);
        // The attendance record is half an hour old, newer than every other unpinned row.
        h.sql("INSERT INTO attendance_history VALUES ('s9', ?, '已到校')", now - 1800000);
        new PreferenceModel(h.app).saveSystemProperties("attendance_unreadnum" + ME, 1, Types.INTEGER);
        h.sql("INSERT INTO my_circle (id, owner_id, name, share_time, unReadStatus) VALUES ('q701', ?, '读书圈', ?, 1)", ME, now - 4 * H);
        h.sql("INSERT INTO circle_message (id, circle_id, ower_user_id, status) VALUES ('cm1', 'q701', ?, 1)", ME);
        start();

        // Pinned group first, then by time, newest first: attendance 0.5 h ago, public account 2
        // h, chat 3 h, circle 4 h, friend request 5 h.
        assertEquals(Arrays.asList("三年级一班家长群", "平安考勤消息", "学校公众号", "张妈妈", "读书圈", "新好友"), titles());
        // 2 chat messages, the public account's, the attendance count and the circle's; the muted group's not
        assertEquals("5", badge().getText());
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertEquals("已到校", text(row("平安考勤消息"), R.id.item_content));
        assertEquals("5", text(row("三年级一班家长群"), R.id.item_unread));
        assertEquals("创建者将Tom Liu移出了群聊", text(row("三年级一班家长群"), R.id.item_content));
        assertEquals("张妈妈撤回了一条消息", text(row("张妈妈"), R.id.item_content));
        assertEquals("我是Tom", text(row("新好友"), R.id.item_content));
        // NewContactActivity is in this package, so it needs no import.
        open("新好友", NewContactActivity.class);

        Intent intent = open("张妈妈", ChatActivity.class);
        assertEquals(PEER, intent.getStringExtra("toId"));
        assertEquals(1, intent.getIntExtra("toType", 0));
        assertEquals("pub1", open("学校公众号", SubscriptionMsgListActivity.class).getStringExtra("publicId"));
        assertEquals("s9", open("平安考勤消息", AttendanceActivity.class).getStringExtra("child_id"));
        assertEquals("q701", open("读书圈", MyCircleActivity.class).getStringExtra("circleId"));

        // a new message from the chat server: the conversation moves up and the badge follows
        h.push(ME, ChatHarness.msg("x1", null, "明天见", null));
        waitWithClock(() -> "6".contentEquals(badge().getText()));
        assertEquals("张妈妈", titles().get(1));
        assertEquals("3", text(row("张妈妈"), R.id.item_unread));
        assertEquals("明天见", text(row("张妈妈"), R.id.item_content));
    }

    @Test
    public void pinAndUnpin() throws Exception {
        home(1, PEER, "张妈妈", now - 2 * H, 0);
        home(1, "2002", "Tom Liu", now - H, 0);
        h.sql("INSERT INTO my_circle (id, owner_id, name, share_time) VALUES ('q701', ?, '读书圈', ?)", ME, now - 3 * H);
        start();
        // Unpinned rows sort by modify time, newest first: 1 h, 2 h, then 3 h ago.
        assertEquals(Arrays.asList("Tom Liu", "张妈妈", "读书圈"), titles());
        menu("读书圈", "置顶");
        assertEquals(Arrays.asList("读书圈", "Tom Liu", "张妈妈"), titles());
        // The most recently pinned row goes first among the pinned ones.
        menu("张妈妈", "置顶");
        assertEquals(Arrays.asList("张妈妈", "读书圈", "Tom Liu"), titles());
        menu("读书圈", "取消置顶");
        menu("张妈妈", "取消置顶");
        // Unpinning both restores the plain time order.
        assertEquals(Arrays.asList("Tom Liu", "张妈妈", "读书圈"), titles());
        // a parent's attendance row before any record has no time: it goes after the rows that have one
        parentWithAttendance("s9");
        launch();
        assertEquals(Arrays.asList("Tom Liu", "张妈妈", "读书圈", "平安考勤消息"), titles());
    }

    @Test
    public void deletingAConversationTakesItsMessagesDraftsAndFiles() throws Exception {
        home(1, PEER, "张妈妈", now - H, 0);
        // A notice row, type 8 with id "8"; its title comes from the client, not from a stored
        // title.
        home(8, "8", null, now - 2 * H, 0);
        h.sql("INSERT INTO msg_detail (id, user_id, to_type, to_id, msg_type, content) VALUES ('d1', ?, 1, ?, 2, 'img1')", ME, PEER);
        h.sql("INSERT INTO msg_detail_sub (user_id, to_type, to_id, msg_id) VALUES (?, 1, ?, 'd0')", ME, PEER);
        // Two categories of superType 8 with 2 and 1 unread, so the notice row shows 3 and the
        // badge 2 + 3 = 5.
        h.sql("INSERT INTO notice_category (id, user_id, super_type, msg_count, msg_unread) VALUES ('nc1', ?, 8, 3, 2), ('nc2', ?, 8, 1, 1)", ME, ME);
        h.sql("UPDATE notice_category SET last_msg = '放假通知' WHERE id = 'nc1'");
        // An image file for the message content img1 is created so its deletion can be observed.
        File image = new File(FileUtils.getDrawableFileName("img1/l"));
        assertTrue(image.getParentFile().mkdirs() && image.createNewFile());
        new NoticeDB(h.app, ME).setStringValue("chat_draft1" + PEER, "草稿");
        new NoticeDB(h.app, ME).addIntVal("conversation_count:" + PEER, 2);
        start();
        assertEquals("[图片]", text(row("张妈妈"), R.id.item_content));
        // the notice row: the newest category's last message and the sum of their unread, which the badge counts
        assertEquals("放假通知", text(row("系统消息"), R.id.item_content));
        assertEquals("3", text(row("系统消息"), R.id.item_unread));
        assertEquals("5", badge().getText());

        menu("张妈妈", "删除");
        // Deleting the chat removes its 2 unread from the badge, leaving the notice row's 3.
        assertEquals("3", badge().getText());
        menu("系统消息", "删除");
        assertEquals(View.GONE, badge().getVisibility());
        assertEquals(Collections.emptyList(), titles());
        // The server-side reads and the file removal finish after the menu returns, so the test
        // waits for both.
        waitWithClock(() -> h.data.rows("readNoticeCategories").size() == 2 && !image.exists());
        assertEquals(0, h.count("home_page_msg_list") + h.count("msg_detail") + h.count("msg_detail_sub"));
        // The categories are kept but their counts are zeroed.
        assertEquals(2, h.count("notice_category WHERE msg_count = 0 AND msg_unread = 0"));
        assertEquals("", new NoticeDB(h.app, ME).getStringValue("chat_draft1" + PEER));
        // a new message after the delete counts from 1 again
        assertEquals(0, new NoticeDB(h.app, ME).getIntegerValue("conversation_count:" + PEER));
        // the categories are read on the server too
        assertEquals("nc1,nc2", h.data.rows("readNoticeCategories").get(0).getString("categoryId") + ","
                + h.data.rows("readNoticeCategories").get(1).getString("categoryId"));
    }

    @Test
    public void pullingDownFetchesFromTheServersThenRefreshes() throws Exception {
        home(1, PEER, "张妈妈", now - H, 0);
        start();
        // Inserted after start, this row is not shown until a refresh reloads the list, which is
        // why only one title is seen before the pull.
        home(1, "2002", "Tom Liu", now, 0);
        h.data.list("notices").add(notice("n20", "1", 0, now - 1000, now + H));
        assertEquals(1, titles().size());

        pull();
        PullToRefreshListView area = (PullToRefreshListView) view(R.id.contentArea);
        assertTrue(area.isRefreshing());
        // A second LoginReadyMessage shows the pull also made the chat client log in again; the
        // refresh must end as well.
        waitWithClock(() -> h.sent(LoginReadyMessage.class).size() == 2 && !area.isRefreshing());
        assertEquals(Arrays.asList("Tom Liu", "张妈妈"), titles());
        waitWithClock(() -> "notice n20".contentEquals(text(view(R.id.message), R.id.noticeText)));
    }

    @Test
    public void noticesAreClosedForGoodByTheirCloseButton() throws Exception {
        launch();
        // the teacher's latest notice is a text one
        waitWithClock(() -> "教研活动通知".contentEquals(text(view(R.id.message), R.id.noticeText)));
        assertEquals(View.GONE, view(R.id.noticeViewPager).getVisibility());
        view(R.id.noticeClose).performClick();
        assertEquals(View.GONE, view(R.id.noticeLayout).getVisibility());
        launch();
        assertEquals(View.GONE, view(R.id.noticeLayout).getVisibility());

        // a newer advert as a popup: its close button closes it for good
        JSONObject advert = notice("n40", "2", 1, now - 1000, now + H);
        // An upperLinkUrl is set on the advert notice here; the banner notice below has none.
        advert.put("upperLinkUrl", "http://ad.example/a");
        h.data.list("notices").add(advert);
        launch();
        waitWithClock(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The popup's root is the first child of the dialog's content view.
        ViewGroup popup = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The popup's second child is its close button.
        popup.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        launch();
        // Only the popup closed before was ever shown: the relaunch did not show it again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noticesPushedByTheServerShowAsBannerOrNotOutsideTheirTime() throws Exception {
        start();
        waitWithClock(() -> "教研活动通知".contentEquals(text(view(R.id.message), R.id.noticeText)));

        JSONObject banner = notice("n30", "2", 0, now - 1000, now + H);
        JSONObject picture = new JSONObject();
        picture.put("picUrl", "/upload/banner.png");
        // Two pictures give a banner with two indicator children.
        banner.put("pictures", Arrays.asList(picture, picture));
        h.push(ME, new ToClientNoticeMessage(13, "", "公告", banner.toJSONString()));
        waitWithClock(() -> ((ViewGroup) view(R.id.viewGroup)).getChildCount() == 2);
        assertEquals(View.VISIBLE, view(R.id.noticeViewPager).getVisibility());
        // The adapter reports Integer.MAX_VALUE pages so the pager can keep scrolling through the
        // pictures.
        assertEquals(Integer.MAX_VALUE, ((ViewPager) view(R.id.adv_pager)).getAdapter().getCount());
        // past the first picture the pages on both sides of the shown one are views of their own: none is blank
        ViewPager pager = (ViewPager) view(R.id.adv_pager);
        pager.setCurrentItem(1);
        waitWithClock(() -> true);
        // Three children are the shown page and one page on each side of it.
        assertEquals(3, pager.getChildCount());
        // The text notice is emptied while the banner is shown.
        assertEquals("", text(view(R.id.message), R.id.noticeText));

        // A notice whose endTime was an hour ago must hide the whole notice area.
        h.push(ME, new ToClientNoticeMessage(13, "", "公告", notice("n31", "1", 0, now - 2 * H, now - H).toJSONString()));
        waitWithClock(() -> view(R.id.noticeLayout).getVisibility() == View.GONE);
    }

    @Test
    public void quickMenuEntriesByUserTypeAndModuleOpenTheirScreens() throws Exception {
        // Quick-menu entries depend on the area, so a fixed one is set; tearDown clears it.
        area(AreaTypeEnum.XINGHUA);
        LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
        user.setShortName("实验小学");
        Clazz clazz = new Clazz();
        clazz.setId("c301");
        clazz.setName("三年级一班");
        user.setClassList(Collections.singletonList(clazz));
        ApplicationConfigHelper.setLastLoginedUserInfo(user);
        NoticeDB db = new NoticeDB(h.app, ME);
        // Module codes that enable the class notice, scores and unit notice entries.
        db.setStringValue("index_fast_module", "[{code:'bjtz'},{code:'fcj'},{code:'dwtz'}]");
        launch();
        assertEquals("实验小学", text(view(R.id.message), R.id.frameHeadText));

        Intent intent = menuPick(main, R.id.top_quick_fatongzhi, ClassSendNoticeActivity.class);
        // The class notice screen opens for the user's only class, with its id and name.
        assertEquals("c301|三年级一班", intent.getStringExtra("groupId") + "|" + intent.getStringExtra("groupName"));
        menuPick(main, R.id.top_quick_cjgl, ScoreManageFaActivity.class);
        view(R.id.topPupopBtnArea).performClick();
        assertEquals("单位通知", text(popupView(main, R.id.top_quick_common), R.id.commen_word));
        intent = menuPick(main, R.id.top_quick_common, UnitNoticeActivity.class);
        assertEquals(0, intent.getIntExtra("param.current.tab", -1));
        assertEquals(ME, intent.getStringExtra("param.toId"));
        menuPick(main, R.id.top_quick_qunliao, AddressBookActivity.class);
        menuPick(main, R.id.top_quick_addFriend, AddressBookaddFriendActivity.class);
        view(R.id.topPupopBtnArea).performClick();
        popupView(main, R.id.top_quick_saoyisao).performClick();
        // Scanning is started for a result, so it is read from a different queue than the other
        // screens.
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // a parent without those modules: adding a friend and scanning only
        user.setUserType(UserType.PARENT);
        ApplicationConfigHelper.setLastLoginedUserInfo(user);
        db.setStringValue("index_fast_module", "[]");
        launch();
        view(R.id.topPupopBtnArea).performClick();
        for (int id : new int[] { R.id.top_quick_fatongzhi, R.id.top_quick_cjgl, R.id.top_quick_common, R.id.top_quick_qunliao }) {
            assertEquals(View.GONE, popupView(main, id).getVisibility());
        }
        assertEquals("学校通知", text(popupView(main, R.id.top_quick_common), R.id.commen_word));
        assertEquals(View.VISIBLE, popupView(main, R.id.top_quick_saoyisao).getVisibility());
    }

    @Test
    public void backClosesAnOpenQuickMenuBeforeItExits() throws Exception {
        area(AreaTypeEnum.XINGHUA);
        launch();
        view(R.id.topPupopBtnArea).performClick();
        assertNotNull(popupView(main, R.id.top_quick_addFriend));
        // The first back only dismisses the open popup; the second one finishes the activity.
        main.onBackPressed();
        assertNull(popupView(main, R.id.top_quick_addFriend));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noNetworkBarFollowsTheConnection() throws Exception {
        launch();
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored at the end.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, a connectivity broadcast must show the no-network bar.
        shadowOf(cm).setActiveNetworkInfo(null);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitWithClock(() -> view(R.id.no_netWork).getVisibility() == View.VISIBLE);
        view(R.id.no_netWork).performClick();
        assertEquals(NoNetworkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(online);
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitWithClock(() -> view(R.id.no_netWork).getVisibility() == View.GONE);
    }

    @Test
    public void spinnerWhileTheChatConnectionIsDown() throws Exception {
        start();
        assertEquals(View.GONE, view(R.id.netWorkStatus).getVisibility());
        // Dropping the chat connection shows the status spinner until the client logs in again.
        h.chat.drop(ME);
        waitWithClock(() -> view(R.id.netWorkStatus).getVisibility() == View.VISIBLE);
        // the client logs in again by itself
        waitWithClock(() -> view(R.id.netWorkStatus).getVisibility() == View.GONE);
    }

    /** Launches the app as a phone does (again, the last launch left in the background) and picks the 消息 tab. */
    private void launch() throws Exception {
        // Assigned here so every helper reads views from the newest activity.
        main = (MainActivity) h.relaunch();
        // The tab is picked by clicking its footer label, wherever that label sits.
        footer().performClick();
        // The condition is already true, so the call matters only for what the wait runs before
        // checking it.
        waitWithClock(() -> true);
    }

    /** Launches the app and runs the chat service it starts. */
    private void start() throws Exception {
        launch();
        // The service started by the launch is run so the chat client connects.
        h.runStartedService();
        waitWithClock(() -> true);
    }

    /** The footer tab called 消息. */
    private TextView footer() {
        TextView first = (TextView) main.findViewById(R.id.footer_tab_1);
        // The 消息 label can be the first or the second footer tab, so the first is checked and the
        // second used otherwise.
        return "消息".contentEquals(first.getText()) ? first : (TextView) main.findViewById(R.id.footer_tab_2);
    }

    private TextView badge() {
        // The badge is the second child of the footer label's parent.
        return (TextView) ((ViewGroup) footer().getParent()).getChildAt(1);
    }

    /** The view in the 消息 tab (the 首页 tab has views of the same ids). */
    private View view(int id) {
        // Looked up by fragment tag because the 首页 tab holds views with the same ids.
        return main.getSupportFragmentManager().findFragmentByTag("消息").getView().findViewById(id);
    }

    private ListView list() {
        // The pull-to-refresh view wraps the ListView whose adapter holds the rows.
        return ((PullToRefreshListView) view(R.id.contentArea)).getRefreshableView();
    }

    /** The rows' titles as the list draws them. */
    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        Adapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built afresh with a null convertView, so titles reflect the adapter's
            // data rather than what is on screen.
            titles.add(text(adapter.getView(i, null, list()), R.id.item_title));
        }
        return titles;
    }

    /** The row of the conversation as the list's adapter draws it. */
    private View row(String title) {
        // If no row has the title, indexOf gives -1 and getView fails.
        return list().getAdapter().getView(titles().indexOf(title), null, list());
    }

    private Intent open(String title, Class<?> screen) {
        row(title).performClick();
        // Taking the next started activity removes it from the queue, so each call sees only the
        // screen its click opened.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Long-presses the row and picks the entry of its menu. */
    private void menu(String title, String entry) throws Exception {
        row(title).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        // Fails the test if the menu lacks the entry, before any click.
        assertTrue(items.contains(entry));
        shadowOf(dialog).clickOnItem(items.indexOf(entry));
        waitWithClock(() -> true);
    }

    /** A finger pulling the list down from its top. */
    private void pull() {
        // Every event uses the same time, and the finger moves from y 10 to 400 so the list is
        // pulled well past its top.
        long time = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        float[] ys = { 10, 200, 400, 400 };
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(time, time, actions[i], 100, ys[i], 0);
            view(R.id.contentArea).dispatchTouchEvent(event);
            // Each obtained event is recycled after dispatch.
            event.recycle();
        }
    }

    /**
     * Builds a notice as the server data holds it: noticeType and showType pick text, banner or
     * popup, and beginTime and endTime bound when it may show.
     */
    private JSONObject notice(String id, String noticeType, int showType, long begin, long end) {
        JSONObject notice = new JSONObject();
        notice.put("id", id);
        notice.put("name", "notice " + id);
        notice.put("noticeType", noticeType);
        notice.put("showType", showType);
        notice.put("beginTime", begin);
        notice.put("endTime", end);
        notice.put("deviceType", "1");
        notice.put("ownerType", 0);
        notice.put("upperPicUrl", "/upload/banner.png");
        return notice;
    }

    private void home(int type, String id, String title, long modifyTime, long topTime) {
        // top_time 0 leaves a row unpinned; a null title makes the list take the name from other
        // tables.
        h.sql("INSERT INTO home_page_msg_list (user_id, type, content_id, title, modify_time, top_time) VALUES (?, ?, ?, ?, ?, ?)", ME, type,
                id, title, modifyTime, topTime);
    }

    /** The stored user becomes a parent of the child, with attendance on. */
    private static void parentWithAttendance(String childId) {
        LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
        user.setUserType(UserType.PARENT);
        user.setOpenAttendance(1);
        Student child = new Student();
        child.setId(childId);
        user.setChildList(new ArrayList<Student>(Collections.singletonList(child)));
        ApplicationConfigHelper.setLastLoginedUserInfo(user);
    }

    /** The area is cached once read; the tests of another area set it. */
    private static void area(AreaTypeEnum area) throws Exception {
        // currentEnum is a static field, so reflection sets it on the class itself, with null as
        // the target.
        Field field = AreaPackageConfig.class.getDeclaredField("currentEnum");
        field.setAccessible(true);
        field.set(null, area);
    }
}
