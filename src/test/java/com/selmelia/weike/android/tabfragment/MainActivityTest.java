/*
 * Exercises MainActivity under Robolectric: launch with and without a stored user, the tab chosen
 * by the "currentTab" extra, and the screen each scanned QR text opens when it comes back through
 * onActivityResult with request code 123. Tests that need a logged-in user call start(), which
 * builds a ChatHarness, launches the activity and runs the service it started, leaving the harness
 * in h and the activity in main for the scan helpers. sendScan feeds a scan result, and scan()
 * then polls until an activity start is recorded, because some scan types finish only after a
 * network round trip. tearDown clears the proxy system properties set by the group-scan test and
 * stops the harness, so later tests connect directly.
 */
package com.selmelia.weike.android.tabfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.BaseActivity2;
import com.selmelia.weike.android.activity.BindSubscriptionActivity;
import com.selmelia.weike.android.activity.PCLoginActivity;
import com.selmelia.weike.android.activity.SubscriptionLoginActivity;
import com.selmelia.weike.android.activity.UserInfoActivity;
import com.selmelia.weike.android.activity.chat.ChatGroupInfoActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.activity.mycircle.CircleInfoActivity;
import com.selmelia.weike.android.activity.myclass.MyClassSearchAddTwoActivity;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.PublicInfo;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.socket.ChatHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set only by tests that need the harness and left null otherwise, which is why tearDown
     * checks it before calling stop.
     */
    private ChatHarness h;
    /**
     * Set by start(), and the scan helpers read it, so they may run only after start().
     */
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        // Cleared even when the group test fails midway: http.proxyHost and http.proxyPort are
        // JVM-wide and would otherwise send later tests' HTTP calls through a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (h != null) {
            h.stop();
        }
    }

    @Test
    public void withoutAUserOnlyTheFooterShows() throws Exception {
        // No ChatHarness is constructed in this test, so launch(null) starts the activity with no
        // extras and no restorable user.
        MainActivity activity = (MainActivity) ChatHarness.launch(null).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_tabs).getVisibility());
        assertTrue(activity.findViewById(R.id.footer_tab_1).isSelected());
        // Both footer labels are joined with a bar, so a single assertion checks both texts and
        // their order.
        assertEquals("首页|消息", ((TextView) activity.findViewById(R.id.footer_tab_1)).getText() + "|" + ((TextView) activity.findViewById(R.id.footer_tab_2)).getText());
        assertFalse(BaseFragmentActivity.getLoginedUser().isLogin());
        // Without a user, no chat service may have been started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void launchRestoresTheUserAndBringsTheChatConnectionUp() throws Exception {
        // The harness is constructed before launch, unlike in the test above, and the user
        // restored at launch carries the harness's ME id.
        h = new ChatHarness();
        ChatHarness.launch(null).setup();
        // Each of the three base activity classes exposes its own static getLoginedUser, so the
        // loop checks that all three report the same restored user.
        for (String userId : new String[] {BaseActivity.getLoginedUser().getUserId(), BaseActivity2.getLoginedUser().getUserId(),
                BaseFragmentActivity.getLoginedUser().getUserId()}) {
            assertEquals(ChatHarness.ME, userId);
        }
        // The service started at launch is run here, and the chat login it performs must have
        // succeeded.
        assertTrue(h.runStartedService().isLogined());
    }

    @Test
    public void currentTabExtraPicksTheTab() throws Exception {
        Bundle extras = new Bundle();
        // Index 1 selects the second footer tab and 0 selects the first.
        extras.putInt("currentTab", 1);
        ActivityController<? extends Activity> controller = ChatHarness.launch(extras).setup();
        Activity activity = controller.get();
        assertTrue(activity.findViewById(R.id.footer_tab_2).isSelected());
        assertFalse(activity.findViewById(R.id.footer_tab_1).isSelected());
        // newIntent delivers a fresh intent to the running activity, so this checks the extra is
        // honoured on re-delivery and not only at creation.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("currentTab", 0));
        assertTrue(activity.findViewById(R.id.footer_tab_1).isSelected());
        assertFalse(activity.findViewById(R.id.footer_tab_2).isSelected());
    }

    @Test
    public void scansOpenTheirScreens() throws Exception {
        start();
        // A cancelled result with null data must start nothing, and it is sent before any real
        // scan so no earlier intent can hide a wrong start.
        main.onActivityResult(123, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());

        // qrcodeType picks the target screen: 1 a class, 2 a circle, 3 a user, 6 a PC login;
        // objectId or qrcodeValue is passed on as that screen's extra.
        Intent intent = scan("http://qr.example/q?qrcodeType=1&objectId=c1");
        assertEquals(MyClassSearchAddTwoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1", intent.getStringExtra("class_id"));
        assertTrue(intent.getBooleanExtra("is_qr_scan", false));
        assertFalse(intent.getBooleanExtra("is_parent_add", true));

        intent = scan("http://qr.example/q?qrcodeType=2&objectId=q1");
        assertEquals(CircleInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("q1", intent.getStringExtra("circleId"));

        intent = scan("http://qr.example/q?qrcodeType=3&objectId=2002");
        assertEquals(UserInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2002", ((EtohUser) intent.getSerializableExtra("userinfo")).getUserId());

        intent = scan("http://qr.example/q?qrcodeType=6&qrcodeValue=pc-42");
        assertEquals(PCLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pc-42", intent.getStringExtra("qrcodeValue"));

        // A URL without a qrcodeType opens the web view, and the whole scanned text becomes
        // param.url.
        intent = scan("http://www.example.org/page?a=1");
        assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.example.org/page?a=1", intent.getStringExtra("param.url"));
        // a page of the app's own web site gets the user's token
        String own = ApplicationConfigHelper.getLastLoginedUserInfo().getWebsiteConfig().getEtohUrl() + "/page.htm";
        // A token query parameter is appended; Pattern.quote keeps the dots and slashes of the
        // base URL literal in the regex.
        assertTrue(scan(own).getStringExtra("param.url").matches(Pattern.quote(own) + "\\?token=.+"));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the scan is refused with a toast before any screen can open.
        shadowOf(cm).setActiveNetworkInfo(null);
        sendScan("http://qr.example/q?qrcodeType=1&objectId=c1");
        assertEquals("请先连接Wifi或蜂窝网络", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void publicAccountScansAskTheWebServer() throws Exception {
        start();
        // Type 4 asks the web server which public accounts are bound to the user; pub1 is bound,
        // so the reply is a success with one account.
        Intent intent = scan("http://qr.example/q?qrcodeType=4&qrcodeValue=login-7");
        assertEquals(SubscriptionLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("success", false));
        assertEquals("login-7", intent.getStringExtra("qrcodeValue"));
        List<?> publics = (List<?>) intent.getSerializableExtra("publicList");
        assertEquals(1, publics.size());
        assertEquals("学校公众号", ((PublicInfo) publics.get(0)).getName());

        // none bound any more: the server answers code 2 and the login page opens without a list
        h.data.find("publics", "id", "pub1").getJSONArray("bindUserIds").remove(ChatHarness.ME);
        intent = scan("http://qr.example/q?qrcodeType=4&qrcodeValue=login-8");
        assertEquals(SubscriptionLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("success", true));
        assertFalse(intent.hasExtra("publicList"));

        // Type 5 looks the account up by publicId and passes its id and name to the bind screen.
        intent = scan("http://qr.example/q?qrcodeType=5&publicId=pub2");
        assertEquals(BindSubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pub2", intent.getStringExtra("publicId"));
        assertEquals("家长课堂", intent.getStringExtra("name"));
        assertEquals("", intent.getStringExtra("iconUrl"));

        // An unknown publicId ends in a toast and opens no screen.
        sendScan("http://qr.example/q?qrcodeType=5&publicId=pub9");
        toast("公众号不存在");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void groupScansAreCheckedAgainstTheNetworkTime() throws Exception {
        start();
        // HTTP requests now go through the harness's time proxy, which supplies the network time
        // the group scan is checked against.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(h.timeProxyPort()));
        // One day in milliseconds: 24 * 3600 = 86,400, then times 1000L = 86,400,000 as a long.
        long day = 24 * 3600 * 1000L;
        // salt carries a time: a day ahead opens the group info screen, and a day back gives the
        // expired toast below.
        Intent intent = scan("http://qr.example/q?qrcodeType=7&objectId=g501&salt=" + (System.currentTimeMillis() + day));
        assertEquals(ChatGroupInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("g501", intent.getStringExtra("chatGroupId"));

        sendScan("http://qr.example/q?qrcodeType=7&objectId=g501&salt=" + (System.currentTimeMillis() - day));
        toast("二维码已过期");

        // no time server answers
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        sendScan("http://qr.example/q?qrcodeType=7&objectId=g501&salt=" + (System.currentTimeMillis() + day));
        // A failed time lookup shows the error toast and opens nothing.
        toast("服务器开小差了...");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The stand-ins, the user stored, the app launched and its chat connection up. */
    private void start() throws Exception {
        h = new ChatHarness();
        main = (MainActivity) ChatHarness.launch(null).setup().get();
        // The chat connection is brought up before any scan is sent.
        h.runStartedService();
    }

    /** The scanner hands its text back to MainActivity (request 123), which opens the screen: its intent. */
    private Intent scan(String text) throws Exception {
        sendScan(text);
        // Polls because some scan types open their screen only after a server reply; peek leaves
        // the intent in place for the get below.
        ChatHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private void sendScan(String text) {
        // Request code 123 with RESULT_OK is the combination MainActivity handles as a scanner
        // reply, and the text goes under EXTRA_SCAN_RESULT.
        main.onActivityResult(123, Activity.RESULT_OK, new Intent().putExtra(MainActivity.EXTRA_SCAN_RESULT, text));
    }

    private static void toast(String text) throws Exception {
        // Polls until the latest toast equals the text, because the toast can be posted only after
        // a reply arrives.
        ChatHarness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
