/*
 * Robolectric tests that drive the home tab inside MainActivity through ChatHarness. Each test
 * seeds the harness's server data, database or preferences, calls launch() to restart the app,
 * then reads views from the fragment tagged "首页" and checks which activity each click starts.
 * launch() replaces the main field, and view(), opened(), clickPage(), menu() and the checks on
 * the quick menu read that field, so they act on the latest launch; changes to the stored user or
 * to cached update times must come before launch() to take effect. opened() takes the next started
 * intent, so each click and its check must stay in step.
 */
package com.selmelia.weike.android.tabfragment;

import static com.selmelia.weike.android.socket.ChatHarness.ME;
import static com.selmelia.weike.android.socket.ChatHarness.menuPick;
import static com.selmelia.weike.android.socket.ChatHarness.popupView;
import static com.selmelia.weike.android.socket.ChatHarness.text;
import static com.selmelia.weike.android.socket.ChatHarness.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.AddressBookActivity;
import com.selmelia.weike.android.activity.NoticeCategoryActivity;
import com.selmelia.weike.android.activity.ScheduleActivity;
import com.selmelia.weike.android.activity.ScoreManageFaActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassCircleActivity;
import com.selmelia.weike.android.activity.clazzcircle.ClassSendNoticeActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.activity.unitnotice.UnitNoticeActivity;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.WebSettingConfig;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.CacheUtils;
import com.zbar.lib.CaptureActivity;

import net.quatenex.weixinserver.message.ToClientNoticeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The 首页 tab, the first of the footer, as the app starts it in MainActivity, against the web and chat stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class Fragment7Test {

    /**
     * One hour in milliseconds, used to back-date timestamps: 7 * H makes the banner update time
     * seven hours old, past the six-hour limit the test name states.
     */
    private static final long H = 3600 * 1000L;
    /**
     * A new harness per test, built in setUp and stopped in tearDown, so server data and stored
     * state do not carry between tests.
     */
    private ChatHarness h;
    /**
     * Reassigned by each launch(); the helpers read it rather than holding their own reference.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        h = new ChatHarness();
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    @Test
    public void bannersFromTheWebServerInOrderAdvancingAndKeptForSixHours() throws Exception {
        // The harness's banner list; entries added here are what the next fetch returns, so adding
        // sequence 3 before 1 checks that display order follows sequence, not insertion.
        JSONArray banners = h.data.list("banners");
        banners.add(banner("http://b.example/3", 3));
        banners.add(banner("http://b.example/1", 1));
        launch();
        ViewGroup dots = (ViewGroup) view(R.id.viewGroup);
        // the teacher's three (the parents' one is not his), each a dot
        waitWithClock(() -> dots.getChildCount() == 3);
        // The current page is read after the dots appear, so the auto-advance check below counts
        // from a known position.
        ViewPager pager = (ViewPager) view(R.id.banner_pager);
        int page = pager.getCurrentItem();
        // Idling the main looper for three seconds lets the banner timer fire once, moving the
        // pager by one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(page + 1, pager.getCurrentItem());
        // Dots are indexed by page modulo the three banners: starting at page 0, dot 1 becomes
        // selected and dot 0 goes back to the plain drawable.
        assertEquals(R.drawable.banner_bot_sel, resId(dots.getChildAt((page + 1) % 3).getBackground()));
        assertEquals(R.drawable.banner_bot, resId(dots.getChildAt(page % 3).getBackground()));
        // by sequence; a click opens the banner's link, if any; the pages go round
        assertEquals("http://b.example/1", clickPage(pager, 0));
        // Position 1 holds the banner that starts no activity when clicked, so clickPage returns
        // null.
        assertNull(clickPage(pager, 1));
        // Position 5 wraps to 5 % 3 = 2, the third banner by sequence, here sequence 3.
        assertEquals("http://b.example/3", clickPage(pager, 5));

        // With the server list emptied, the relaunch still shows three dots because the last
        // update lies within six hours and the stored banners are used.
        banners.clear();
        launch();
        assertEquals(3, ((ViewGroup) view(R.id.viewGroup)).getChildCount());
        // six hours on, asked again: a single banner shows without dots
        h.noticeDB().setLongValue("index.banner.last.update.time", System.currentTimeMillis() - 7 * H);
        // Only after the update time is moved back does a relaunch ask the server again and pick
        // up this single banner.
        banners.add(banner("http://b.example/9", 9));
        launch();
        // The refetch completes later than launch(), so the adapter is waited for before its count
        // is read.
        waitWithClock(() -> ((ViewPager) view(R.id.banner_pager)).getAdapter() != null);
        assertEquals(1, ((ViewPager) view(R.id.banner_pager)).getAdapter().getCount());
        assertEquals(View.GONE, view(R.id.viewGroup).getVisibility());
    }

    @Test
    public void recommendedAppsAreStoredShownAsTilesAndOpenTheirModuleOrPage() throws Exception {
        // Seeded apps get links here: a1 a direct page, a2 an information page, which the parent
        // part below relies on.
        h.data.find("apps", "appId", "a1").put("appUrl", "http://app.example/1");
        h.data.find("apps", "appId", "a2").put("infoUrl", "http://app.example/info");
        // Display order 0 puts this module app first; its code is what the click on the first tile
        // resolves to a module screen.
        h.data.list("apps").add(app("a4", "课表", "kcb", 0));
        // An empty code with a package that is not installed makes the click fall through to the
        // download URL.
        JSONObject reader = app("a5", "阅读", "", 4);
        reader.put("appPackage", "com.example.reader");
        reader.put("downloadUrl", "http://app.example/reader.apk");
        h.data.list("apps").add(reader);
        launch();
        waitWithClock(() -> view(R.id.appRecommend_area).getVisibility() == View.VISIBLE);
        // all the teacher's apps are stored, those for the home page shown in their order
        assertEquals(4, h.count("study_work_recommend WHERE owner_user_id = ?", ME));
        // Tiles follow display order: order 0 first, the seeded app next, order 4 last; the fourth
        // stored app takes no tile.
        assertEquals("[课表, 作业本, 阅读]", tiles().toString());
        // a module's code opens the module, which finds the user in the preferences
        view(R.id.RecommendOne).performClick();
        opened(ScheduleActivity.class);
        // Opening the module has written the user id into the shared preferences under this key.
        assertEquals(ME, new PreferenceModel(h.app).getString("xsyyUserId", null));
        view(R.id.RecommendTwo).performClick();
        assertEquals("http://app.example/1", opened(CommonWebViewActivity.class).getStringExtra("param.url"));
        // an app that is not installed: its download
        view(R.id.RecommendThree).performClick();
        // The download intent has no component, so it is read directly instead of through
        // opened(), which would check a class name.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://app.example/reader.apk", intent.getAction() + " " + intent.getDataString());

        // a parent's apps; one with an information page opens it, with the details the first time only
        user(UserType.PARENT, null, null);
        // Resetting the app update time to 0 forces the relaunch to fetch the parent's apps
        // instead of reusing the teacher's stored list.
        h.noticeDB().setLongValue("index.recommend.app.update.time", 0);
        launch();
        waitWithClock(() -> view(R.id.appRecommend_area).getVisibility() == View.VISIBLE);
        assertEquals("[作业本, 成绩单]", tiles().toString());
        view(R.id.RecommendTwo).performClick();
        intent = opened(CommonWebViewActivity.class);
        Uri page = Uri.parse(intent.getStringExtra("param.url"));
        // Scheme, host, path and the three query values are joined into one string so a single
        // assertion checks them all.
        assertEquals("http://app.example/info a2 " + ME + " 1", page.getScheme() + "://" + page.getHost() + page.getPath() + " "
                + page.getQueryParameter("appId") + " " + page.getQueryParameter("userId") + " " + page.getQueryParameter("showDetail"));
        // The information page is opened with navigation settings attached as a serializable
        // extra.
        assertTrue(intent.getSerializableExtra("param.navigation.settings") instanceof WebSettingConfig);
        view(R.id.RecommendTwo).performClick();
        // The second click on the same app asks for the page without details, showDetail 0.
        assertEquals("0", Uri.parse(opened(CommonWebViewActivity.class).getStringExtra("param.url")).getQueryParameter("showDetail"));
        view(R.id.RecommendOne).performClick();
        // An app with a direct link opens that link as is, with no added query.
        assertEquals("http://app.example/1", opened(CommonWebViewActivity.class).getStringExtra("param.url"));
    }

    @Test
    public void latestMessagesUnreadFirstOpenTheirScreensAndFollowNewOnes() throws Exception {
        // Three class-circle messages aged three, two and one hours; only c301 is marked unread
        // through the home-page cache key below.
        long now = System.currentTimeMillis();
        h.sql("INSERT INTO home_page_msg_list (user_id, type, content_id, title, content, modify_time) VALUES (?, 0, 'c301', '三年级一班', '王老师:明天春游', ?),"
                + " (?, 0, 'c302', '三年级二班', '李老师:交作业', ?), (?, 0, 'c303', '三年级三班', '开家长会', ?)", ME, now - 3 * H, ME, now - 2 * H, ME, now - H);
        CacheUtils.setHomePageCache("nostatus_banjiquan" + "c301", 1);
        // A notice category of super type 8 with one message; that type is passed on when its page
        // is clicked.
        h.sql("INSERT INTO notice_category (id, user_id, name, super_type, msg_count, last_msg) VALUES ('nc1', ?, '系统通知', 8, 1, '欢迎使用')", ME);
        launch();
        // Runs the service the launch started, which the flipper's data depends on in this test.
        h.runStartedService();
        AdapterViewFlipper flipper = (AdapterViewFlipper) view(R.id.latest_viewflipper);
        waitWithClock(() -> flipper.getAdapter() != null);
        assertTrue(flipper.isFlipping());
        // two of a category: the unread first (its dot), then the newest
        assertEquals("[三年级一班：明天春游 unread, 三年级三班：开家长会 read]", items(flipper, 0).toString());
        assertEquals("[系统通知：欢迎使用 read]", items(flipper, 1).toString());

        // getView on the flipper gives a whole category page; clicking the class page opens the
        // class circle of c301, its first, unread message.
        flipper.getAdapter().getView(0, null, flipper).performClick();
        Intent intent = opened(ClassCircleActivity.class);
        assertEquals("c301 三年级一班", intent.getStringExtra("groupId") + " " + intent.getStringExtra("groupName"));
        flipper.getAdapter().getView(1, null, flipper).performClick();
        assertEquals(8, opened(NoticeCategoryActivity.class).getIntExtra("notice_super_type", 0));

        // a notice from the server: MainActivity has the tab refresh them
        h.push(ME, new ToClientNoticeMessage(10, "", "系统升级完成", "{\"categoryId\":\"nc1\",\"creationTime\":" + now + "}"));
        // The pushed notice names category nc1, so its page shows the new text with the unread dot
        // once MainActivity has refreshed the tab.
        waitWithClock(() -> items(flipper, 1).toString().equals("[系统通知：系统升级完成 unread]"));
        // c301 was opened above and no longer leads; the page shows the two newest, c303 then
        // c302.
        assertEquals("[三年级三班：开家长会 read, 三年级二班：交作业 read]", items(flipper, 0).toString());
    }

    @Test
    public void moduleGridFromTheStoredListOpensModulesAndPages() throws Exception {
        launch();
        GridView grid = (GridView) view(R.id.grid_module_layout);
        List<String> names = new ArrayList<String>();
        // Cells are drawn from the adapter one by one, so the names reflect the stored module
        // list, not views already laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(text(cell(grid, i), R.id.app_name));
        }
        // the teacher has no class for class notices
        assertEquals("[通讯录, 单位通知, 发成绩, 校园风采]", names.toString());
        // The first cell's icon is created from icon_error in this setup.
        assertEquals(R.drawable.icon_error, resId(((ImageView) cell(grid, 0).findViewById(R.id.app_icon)).getDrawable()));

        cell(grid, 0).performClick();
        assertTrue(opened(NewContactActivity.class).getBooleanExtra("isFromHomePage", false));
        cell(grid, 1).performClick();
        assertEquals(ME, opened(UnitNoticeActivity.class).getStringExtra("param.toId"));
        // The fourth cell is a web page; its URL is the web server base plus the image path, with
        // a token and deviceType 1 added.
        cell(grid, 3).performClick();
        Uri page = Uri.parse(opened(CommonWebViewActivity.class).getStringExtra("param.url"));
        assertEquals(web() + "/upload/banner.png", page.getScheme() + "://" + page.getAuthority() + page.getPath());
        assertFalse(page.getQueryParameter("token").isEmpty());
        assertEquals("1", page.getQueryParameter("deviceType"));
    }

    @Test
    public void headerAndQuickMenuByUserTypeAndModulesBackClosesTheMenuFirst() throws Exception {
        // One class with an id and name, so the send-notice entry can preselect it; a school short
        // name and logo path are set too.
        Clazz clazz = new Clazz();
        clazz.setId("c301");
        clazz.setName("三年级一班");
        LoginedUser user = user(UserType.TEACHER, "实验小学", web() + "/upload/head.png");
        user.setClassList(Collections.singletonList(clazz));
        ApplicationConfigHelper.setLastLoginedUserInfo(user);
        launch();
        assertEquals("实验小学", text(view(R.id.frameHead), R.id.frameHeadText));
        assertEquals(View.VISIBLE, view(R.id.schoolIcon).getVisibility());
        // menuPick opens the quick menu, picks the item and checks the started activity, returning
        // its intent.
        Intent intent = menuPick(main, R.id.top_quick_fatongzhi, ClassSendNoticeActivity.class);
        assertEquals("c301 三年级一班 true", intent.getStringExtra("groupId") + " " + intent.getStringExtra("groupName") + " " + intent.getBooleanExtra("isMulSel", false));
        menuPick(main, R.id.top_quick_cjgl, ScoreManageFaActivity.class);
        menuPick(main, R.id.top_quick_qunliao, AddressBookActivity.class);
        assertEquals(ME, menuPick(main, R.id.top_quick_common, UnitNoticeActivity.class).getStringExtra("param.toId"));
        view(R.id.topPupopBtnArea).performClick();
        popupView(main, R.id.top_quick_saoyisao).performClick();
        // The scanner is started for a result, so it sits in the result queue, not the plain
        // started-activity queue.
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // a parent with the unit notice module: its entry keeps its divider; no group chat; the area's name, no logo
        user(UserType.PARENT, null, null);
        launch();
        assertEquals(AreaPackageConfig.getCurrentEnum().getNameValue(), text(view(R.id.frameHead), R.id.frameHeadText));
        assertEquals(View.GONE, view(R.id.schoolIcon).getVisibility());
        // Visibilities are View constants: 0 is VISIBLE and 8 is GONE, so the notice entry and its
        // divider show while the group chat and its divider are hidden.
        assertEquals("学校通知 0 0 8 8", menu());
        // Back closes the open menu before the next launch.
        main.onBackPressed();

        // a teacher without notice modules: no divider for the missing entry
        user(UserType.TEACHER, null, null);
        // An empty fast-module list leaves the teacher with no notice module, which hides the
        // entry and its divider.
        h.noticeDB().setStringValue("index_fast_module", "[]");
        launch();
        assertEquals("单位通知 8 8 0 0", menu());
        main.onBackPressed();
        // After the first back the popup views are no longer found, so the menu is closed while
        // the activity stays open.
        assertNull(popupView(main, R.id.top_quick_addFriend));
        assertFalse(main.isFinishing());
        // Only the second back, with no menu open, finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Opens the quick menu: the notice entry's word, its and its divider's visibility, the group chat's and its divider's. */
    private String menu() {
        view(R.id.topPupopBtnArea).performClick();
        String shown = text(popupView(main, R.id.top_quick_common), R.id.commen_word);
        for (int id : new int[] { R.id.top_quick_common, R.id.topLine2, R.id.top_quick_qunliao, R.id.topLine5 }) {
            // Each visibility is appended after the word in the fixed order entry, divider, group
            // chat, divider.
            shown += " " + popupView(main, id).getVisibility();
        }
        return shown;
    }

    /** Launches the app as a phone does (again); the 首页 tab shows first. */
    private void launch() throws Exception {
        // relaunch returns a fresh activity each time; earlier view references belong to the old
        // one.
        main = (MainActivity) h.relaunch();
        // The first footer tab must be selected, so the fragment that view() looks up is the one
        // on screen.
        assertTrue(main.findViewById(R.id.footer_tab_1).isSelected());
        waitWithClock(() -> true);
    }

    private View view(int id) {
        // Looks the fragment up by its tag each call, so it reads the fragment of the current
        // main.
        return main.getSupportFragmentManager().findFragmentByTag("首页").getView().findViewById(id);
    }

    private Intent opened(Class<?> screen) {
        // Takes the next intent from the activity's started queue; an earlier start that was not
        // checked would be seen here instead.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The stored user, changed and stored again, as the next launch restores him. */
    private LoginedUser user(UserType type, String shortName, String logoPath) {
        // Reads, changes and writes back the stored user; passing null clears the short name or
        // logo path.
        LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
        user.setUserType(type);
        user.setShortName(shortName);
        user.setLogoPath(logoPath);
        ApplicationConfigHelper.setLastLoginedUserInfo(user);
        return user;
    }

    /** The web stand-in, where the stored user's settings point. */
    private static String web() {
        // The web base comes from the stored user's website config, so expected URLs match
        // whatever the harness set up.
        return ApplicationConfigHelper.getLastLoginedUserInfo().getWebsiteConfig().getEtohUrl();
    }

    private static int resId(Drawable drawable) {
        // Robolectric records the resource a drawable was created from, so views are compared with
        // R.drawable ids instead of by pixels.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Clicks the banner pager's page: the link it opens, or null. */
    private String clickPage(ViewPager pager, int position) {
        ((View) pager.getAdapter().instantiateItem(pager, position)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("param.url");
    }

    /** The names of the recommended apps' tiles shown. */
    private List<String> tiles() {
        // Each pair holds a tile's container id and the id of its name text inside it.
        int[][] tiles = { { R.id.RecommendOne, R.id.recommend_name_one }, { R.id.RecommendTwo, R.id.recommend_name_two },
                { R.id.RecommendThree, R.id.recommend_name_three } };
        List<String> names = new ArrayList<String>();
        for (int[] tile : tiles) {
            // Hidden tiles are skipped, so the list holds only the apps actually offered.
            if (view(tile[0]).getVisibility() == View.VISIBLE) {
                names.add(text(view(tile[0]), tile[1]));
            }
        }
        return names;
    }

    /** The messages of the flipper's category as its page shows them, each with its dot. */
    private static List<String> items(AdapterViewFlipper flipper, int category) {
        // Each flipper page holds a ListView of that category's messages.
        ListView list = (ListView) flipper.getAdapter().getView(category, null, flipper).findViewById(R.id.msgListView);
        ListAdapter adapter = list.getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            int dot = resId(((ImageView) item.findViewById(R.id.statusIv)).getDrawable());
            // A dot drawn from the unread drawable marks the item unread; any other drawable
            // counts as read.
            items.add(text(item, R.id.contentTv) + (dot == R.drawable.img_index_dot_xxtx_unread ? " unread" : " read"));
        }
        return items;
    }

    /** The clickable cell of the module grid, as its adapter draws it. */
    private static View cell(GridView grid, int position) {
        // The click handler sits on this inner layout, not on the cell's root view.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.app_index_layout);
    }

    private static JSONObject banner(String clickUrl, int sequence) {
        JSONObject banner = new JSONObject();
        banner.put("imgUrl", "/upload/banner.png");
        banner.put("clickUrl", clickUrl);
        banner.put("sequence", sequence);
        // Owner type 1 is set on banners and apps alike, the value these fixtures use for the
        // logged-in teacher's items.
        banner.put("ownerType", 1);
        return banner;
    }

    private static JSONObject app(String id, String name, String code, int displayOrder) {
        JSONObject app = new JSONObject();
        app.put("appId", id);
        app.put("appName", name);
        app.put("appLogo", "/upload/head.png");
        app.put("code", code);
        app.put("displayOrder", displayOrder);
        // homePage 1 marks the app for the home page, which makes it eligible for a tile.
        app.put("homePage", 1);
        app.put("ownerType", 1);
        return app;
    }
}
