package com.selmelia.weike.android.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selmelia.base.wpcf.WpcfClient;
import com.selmelia.base.wpcf.WpcfClientHandler;
import com.selmelia.base.wpcf.WpcfCodec.Frame;
import com.selmelia.base.wpcf.util.UUIDUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.BaseActivity2;
import com.selmelia.weike.android.db.DBHelper;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.WebsiteConfig;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.service.MsgClientService;
import com.selmelia.weike.android.tabfragment.BaseFragmentActivity;

import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.LoginReadyMessage;
import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.httptype.GroupDetailVersionII;
import net.quatenex.weixinserver.message.httptype.resp.GroupDetailVersionIIResp;

import org.apache.mina.core.session.IoSession;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import standin.ChatStandIn;
import standin.StandInData;
import standin.WebStandIn;

/**
 * For the MsgClient tests: both stand-ins on one StandInData, the user 1001 stored as a login stores him, with
 * website settings that point at the stand-ins, MsgClientService started as the app starts it, and the user 2001
 * logged in with a plain WpcfClient, pushing to 1001 through the chat stand-in where the server would.
 * Also used by the app's start and the shell's tests: they launch the app, which starts the service itself. The user's
 * home page modules are stored with him, as the login stores them.
 */
public class ChatHarness implements WpcfClientHandler {

    public static final String ME = "1001";
    public static final String PEER = "2001";
    /** The user's home page modules (IndexFast's fields), as the login stores them. */
    private static final String MODULES = "[{code:'txl',moduleName:'通讯录',displayOrder:1},{code:'bjtz',moduleName:'班级通知',displayOrder:2},"
            + "{code:'dwtz',moduleName:'单位通知',displayOrder:3},{code:'fcj',moduleName:'发成绩',displayOrder:4},"
            + "{code:'xyfc',moduleName:'校园风采',moduleType:1,moduleUrl:'{web}/upload/banner.png',modulePic:'{web}/upload/head.png',displayOrder:5}]";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ChatStandIn chat;
    /** The stand-ins' state: a test may change it between requests. */
    public final StandInData data;
    public final BlockingQueue<AbstractMessage> peerGot = new LinkedBlockingQueue<AbstractMessage>();
    private final WebStandIn web;
    private final int port;
    private final List<WpcfClient> clients = new ArrayList<WpcfClient>();
    private final WpcfClient peer;
    private final DBHelper db = new DBHelper(app);
    private ServiceController<MsgClientService> service;
    private ActivityController<? extends Activity> launched;

    public ChatHarness() throws Exception {
        data = StandInData.load();
        web = new WebStandIn(data);
        String url = web.start(0, 0);
        chat = new ChatStandIn(data);
        port = chat.start(0);
        LoginedUser user = new LoginedUser();
        user.setUserId(ME);
        user.setTicket("ticket-" + ME);
        user.setSchoolId("s1");
        user.setNickName("王老师");
        user.setUserType(UserType.TEACHER);
        user.setJxhdEnable(true);
        user.setLogin(true);
        WebsiteConfig config = new WebsiteConfig();
        config.setEtohUrl(url);
        config.setSocketHost("127.0.0.1");
        config.setSocketPort(port);
        user.setWebsiteConfig(config);
        ApplicationConfigHelper.setLastLoginedUserInfo(user);
        // the home page's modules, which the login stores with the user
        noticeDB().setStringValue("index_fast_module", MODULES.replace("{web}", url));
        peer = login(PEER, this);
    }

    /** A plain client logged in as the user. */
    WpcfClient login(String userId, WpcfClientHandler handler) throws Exception {
        WpcfClient client = new WpcfClient("weixinserver", "127.0.0.1", port, userId, "", handler, 9, 20,
                "127.0.0.1:" + port);
        client.setToken("ticket-" + userId);
        clients.add(client);
        assertTrue(client.connect());
        return client;
    }

    /** Starts MsgClientService and waits until its client logged in and told the server it is ready. */
    MsgClient startApp() throws Exception {
        return startService(null);
    }

    /**
     * As the system would: runs the MsgClientService that the app started last, answers the app's bindService calls
     * with its binder, and waits until its client logged in and told the server it is ready.
     */
    public MsgClient runStartedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MsgClientService.class.getName(), intent.getComponent().getClassName());
        return startService(intent);
    }

    private MsgClient startService(Intent intent) throws Exception {
        service = Robolectric.buildService(MsgClientService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MsgClientService.class),
                service.get().onBind(intent));
        waitFor(() -> client().isLogined() && !sent(LoginReadyMessage.class).isEmpty());
        return client();
    }

    /**
     * Builds the manifest's launcher activity with its launch intent (and the extras, if any), as a phone would, in
     * a fresh process: the screens' static user is the empty one again.
     */
    public static ActivityController<? extends Activity> launch(Bundle extras) throws Exception {
        BaseActivity.setLoginedUser(new LoginedUser());
        BaseActivity2.setLoginedUser(new LoginedUser());
        BaseFragmentActivity.setLoginedUser(new LoginedUser());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    /** Launches the app as a phone does (again: the last launch is left in the background). */
    public Activity relaunch() throws Exception {
        if (launched != null) {
            launched.pause().stop();
        }
        launched = launch(null).setup();
        return launched.get();
    }

    /** The web stand-in's time responder, for the JVM's http.proxyPort. */
    public int timeProxyPort() {
        return web.getTimeProxyPort();
    }

    MsgClient client() {
        return ((MsgClientService.MBinder) service.get().onBind(new Intent())).getService().getMsgClient();
    }

    public void stop() throws Exception {
        if (service != null) {
            service.destroy();
        }
        for (WpcfClient client : clients) {
            client.destroy();
        }
        chat.stop();
        web.stop();
        db.close();
    }

    /** The peer sends the message to the user or group, as the server would push it; gives the message id. */
    public String push(String to, AbstractMessage m) {
        return push(to, m, UUIDUtils.createId());
    }

    String push(String to, AbstractMessage m, String messageId) {
        peer.sendMessage(messageId, m.getCommand(), m.getBytes(), to).awaitUninterruptibly();
        return messageId;
    }

    String push(AbstractMessage m) {
        return push(ME, m);
    }

    /** Waits until the stand-in handled all that the peer sent before: a request and its answer. */
    void sync() throws Exception {
        push(null, new GroupDetailVersionII("{\"groupId\":\"g501\",\"memberHash\":\"\",\"updateTime\":0}"));
        waitFor(() -> peerGot.removeIf(m -> m instanceof GroupDetailVersionIIResp));
    }

    /** The first message of the type that reached the peer, waited for. */
    public <T extends AbstractMessage> T peerGot(Class<T> type) throws Exception {
        List<T> found = new ArrayList<T>();
        waitFor(() -> {
            for (AbstractMessage m : peerGot) {
                if (type.isInstance(m)) {
                    return found.add(type.cast(m));
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** A chat message from the peer: to me (groupId null) or to the group. */
    public static ToClientMsgMessage msg(String msgId, String groupId, String text, String ext) {
        return new ToClientMsgMessage(msgId, PEER, groupId == null ? ToType.USER.getValue() : ToType.GROUP.getValue(),
                groupId, null, groupId == null ? null : "三年级一班家长群", MsgType.TEXT.getValue(),
                text.getBytes(StandardCharsets.UTF_8), ext, new Date());
    }

    /** The messages of the type that the app sent to the server so far, with their message ids. */
    public <T extends AbstractMessage> List<T> sent(Class<T> type) {
        return sent(type, null);
    }

    <T extends AbstractMessage> List<T> sent(Class<T> type, List<String> ids) {
        List<T> list = new ArrayList<T>();
        for (Frame f : chat.getSent(ME)) {
            AbstractMessage m = AbstractMessage.fromBytes(f.command, f.body);
            if (type.isInstance(m)) {
                list.add(type.cast(m));
                if (ids != null) {
                    ids.add(f.messageId);
                }
            }
        }
        return list;
    }

    /** Polls the condition for up to 15 s, running what waits on the main looper in between. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Polls, moving the main looper's clock on (screens that debounce and delay). */
    public static void waitWithClock(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view in an open popup window (as a tab's quick menu) of the app, or null while none is open. */
    public static View popupView(Activity activity, int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            if (window.findViewById(id) != null) {
                return window.findViewById(id);
            }
        }
        return null;
    }

    /** Opens the tab's quick menu (unless open) and picks the entry: the menu closes and the screen opens. */
    public static Intent menuPick(Activity activity, int id, Class<?> screen) {
        if (popupView(activity, id) == null) {
            activity.findViewById(R.id.topPupopBtnArea).performClick();
        }
        assertEquals(View.VISIBLE, popupView(activity, id).getVisibility());
        popupView(activity, id).performClick();
        assertNull(popupView(activity, id));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /** The notification MsgClient shows for the conversation (tag), or null. */
    Notification notification(String tag) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(tag, 1314312973);
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public NoticeDB noticeDB() {
        return new NoticeDB(app, ME);
    }

    public void sql(String sql, Object... args) {
        db.getWritableDatabase().execSQL(sql, args);
    }

    /** Rows of the table that match the condition. */
    public long count(String tableAndWhere, String... args) {
        return DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT count(*) FROM " + tableAndWhere, args);
    }

    @Override
    public void kickedOutByServer() {
    }

    @Override
    public void receivedMessage(IoSession session, String serverName, String messageId, int command, byte[] body) {
        peerGot.add(AbstractMessage.fromBytes(command, body));
    }

    @Override
    public void messageResponsed(String serverName, String messageId, int command, byte[] body) {
        peerGot.add(AbstractMessage.fromBytes(command, body));
    }

    /** A test class's base: a new harness before each test, stopped after it (unless the test set it to null). */
    public abstract static class PerTest {

        protected ChatHarness h;

        @org.junit.Before
        public void startHarness() throws Exception {
            h = new ChatHarness();
        }

        @org.junit.After
        public void stopHarness() throws Exception {
            if (h != null) {
                h.stop();
            }
        }
    }

    /** Also the app launched and its chat service running before each test. */
    public abstract static class Launched extends PerTest {

        @org.junit.Before
        public void launchApp() throws Exception {
            launch(null).setup();
            h.runStartedService();
        }
    }
}
