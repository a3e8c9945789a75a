package com.selmelia.weike.android.activity.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.GroupChooseActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBHelper;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.GroupShare;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.learning.LearningCircle;
import com.selmelia.weike.android.enums.ShareStatusEnum;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.service.UploadLearingVideoService;
import com.selmelia.weike.android.service.clazzcircle.NewShareService;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.bitmaploader.LocalImageLoaderFaceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The post-a-video screen as another screen opens it after recording, against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest extends ChatHarness.PerTest {

    /**
     * The application used for intents, files, system services and the shadow queues.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File video;
    private File thumb;

    @Before
    public void setUp() throws Exception {
        // The classes are stored before the launch so that the screens can offer them.
        LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
        user.setClassList(Arrays.asList(clazz("c301", "三年级一班"), clazz("c302", "三年级二班")));
        ApplicationConfigHelper.setLastLoginedUserInfo(user);
        ChatHarness.launch(null).setup();
        video = recording("v1", "3000");
        // Derived from the video's path, so v1.mp4 gives v1.jpg, the file that recording writes.
        thumb = new File(video.getPath().replace(".mp4", ".jpg"));
    }

    @Test
    public void aClassVideoIsCheckedForWordsAndPostedToTheClassCircle() throws Exception {
        VideoPlayerActivity activity = open(0, "c301", video);
        // The class name comes from the GROUP_NAME extra that open sets.
        assertEquals("三年级一班", text(activity, R.id.className));
        ((EditText) activity.findViewById(R.id.content)).setText("春游 赌博");
        send(activity);
        // A sensitive word refuses the send; the button is enabled again and the screen stays
        // open.
        toast("文字中含有敏感词，不能发送");
        ChatHarness.waitFor(() -> activity.findViewById(R.id.rightBtn2).isEnabled());
        assertFalse(activity.isFinishing());

        VideoPlayerActivity ok = open(0, "c301", video);
        ((EditText) ok.findViewById(R.id.content)).setText(" 春游 ");
        send(ok);
        ChatHarness.waitFor(ok::isFinishing);
        // Exactly one class-video update broadcast for the one post.
        assertEquals(1, broadcasts(Constants.CLAZZ_VIDEO_UPDATE));
        Intent intent = runService(NewShareService.class);
        GroupShare share = (GroupShare) intent.getSerializableExtra("share");
        assertEquals(ChatHarness.ME, ((LoginedUser) intent.getSerializableExtra("loginedUser")).getUserId());
        JSONObject posted = posted("classShares");
        // The id matches the service's share, the duration is the "3000" ms the metadata reports,
        // and "40*30" is the thumbnail's width and height as recording writes them.
        assertEquals(share.getId() + "|c301|春游|3000|3|40*30", posted.getString("id") + "|" + posted.getString("groupId") + "|"
                + posted.getString("words") + "|" + posted.getString("timeLength") + "|" + posted.getString("shareType") + "|"
                + posted.getString("picsTip"));
        // Downloads each uploaded file and compares its bytes with the local file.
        assertUploaded(video, posted.getString("sounds"));
        assertUploaded(thumb, posted.getString("pics"));
    }

    @Test
    public void sendingIsRefusedInTheCheckedOrder() throws Exception {
        // The refusals are checked in order: network, class, file, duration, then text length.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network is the first check to fail; the original info is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        refused(open(0, null, null), "请先连接Wifi或蜂窝网络");
        shadowOf(cm).setActiveNetworkInfo(network);
        // A class video needs a class.
        refused(open(0, null, null), "请先加入班级");
        refused(open(0, "c301", null), "视频不存在，请重新拍摄");
        // A learning video needs no class, but a missing file is still refused.
        refused(open(1, null, new File(video.getParent(), "gone.mp4")), "视频不存在，请重新拍摄");
        // 850 ms is under the 1 s minimum.
        refused(open(0, "c301", recording("short", "850")), "视频时长必须大于1秒");
        VideoPlayerActivity tooLong = open(1, null, video);
        // 1001 characters, one over the 1000 limit.
        char[] words = new char[1001];
        Arrays.fill(words, '字');
        ((EditText) tooLong.findViewById(R.id.content)).setText(new String(words));
        refused(tooLong, "文字内容不能超过1000个汉字");
    }

    @Test
    public void aLearningVideoIsStoredInProgressThenUploadedAndMarkedDone() throws Exception {
        VideoPlayerActivity activity = open(1, null, video);
        // Learning videos hide the class row.
        assertEquals(View.GONE, activity.findViewById(R.id.classLayout).getVisibility());
        send(activity);
        assertTrue(activity.isFinishing());
        Intent intent = runService(UploadLearingVideoService.class);
        String id = ((LearningCircle) intent.getSerializableExtra("share")).getId();
        // The first share-change broadcast carries status ING; after the upload the second carries
        // SUCCESS, and the stored row matches it.
        assertEquals(ShareStatusEnum.ING.getValue(), sent(0).getStatus());
        assertEquals(1, broadcasts(Constants.LEARNING_VIDEO_UPDATE));
        ChatHarness.waitFor(() -> broadcasts(Constants.LEARNING_CIRCLE_SHARE_CHANGE) == 2);
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), sent(1).getStatus());
        assertEquals(ShareStatusEnum.SUCCESS.getValue(), status(id));
        JSONObject posted = posted("learningShares");
        // No words, so the middle field is empty, followed by the 3000 ms duration.
        assertEquals(id + "||3000", posted.getString("id") + "|" + posted.getString("words") + "|" + posted.getString("timeLength"));
        assertUploaded(video, posted.getString("sounds"));

        // the server refuses (the login is gone): the post is marked failed
        h.data.user(ChatHarness.ME).put("ticket", "expired");
        Robolectric.buildService(UploadLearingVideoService.class, intent).create().startCommand(0, 2);
        ChatHarness.waitFor(() -> status(id) == ShareStatusEnum.FAIL.getValue());
        toast("视频发送失败：登录已失效，请重新登录");
    }

    @Test
    public void theClassIsChosenCancelAndBackDeleteTheRecordingAndThePreviewOpensFullScreen() throws Exception {
        VideoPlayerActivity activity = open(0, "c301", video);
        activity.findViewById(R.id.plusClassLayout).performClick();
        // The class chooser is started for a result, single-select, with the current class passed
        // in.
        ShadowActivity.IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GroupChooseActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(VideoPlayerActivity.REQUEST_CHOOSE_CLASS, choose.requestCode);
        assertEquals("c301", choose.intent.getStringExtra(VideoPlayerActivity.GROUP_ID));
        assertFalse(choose.intent.getBooleanExtra("isMulSel", true));
        Activity chooser = Robolectric.buildActivity(GroupChooseActivity.class, choose.intent).setup().get();
        ((ListView) child(chooser, android.R.id.content)).performItemClick(null, 1, 1);
        // Hands the chooser's result back, as the system would on its return.
        shadowOf(activity).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("三年级二班", text(activity, R.id.className));
        send(activity);
        assertEquals("c302", ((GroupShare) startedService(NewShareService.class).getSerializableExtra("share")).getGroupId());

        // the preview: inline playback stops, the full-screen player plays the file
        VideoPlayerActivity preview = open(0, "c301", video);
        // Gaining window focus starts the inline playback.
        preview.onWindowFocusChanged(true);
        VideoView inline = (VideoView) child(preview, R.id.videoPlayerView);
        assertEquals(ShadowVideoView.START, shadowOf(inline).getCurrentVideoState());
        // Tapping the preview stops the inline video and starts the full-screen player with the
        // same path.
        preview.findViewById(R.id.videoPlayerView).performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(inline).getCurrentVideoState());
        Intent full = shadowOf(preview).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), full.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(FullScreenActivity.class, full).setup().get();
        VideoView fullView = (VideoView) child(player, android.R.id.content);
        assertEquals(video.getPath(), shadowOf(fullView).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(fullView).getCurrentVideoState());

        // cancel in the title bar, and back, delete the recording and its thumbnail
        VideoPlayerActivity cancel = open(0, "c301", video);
        // Cancelling deletes both the recording and its thumbnail.
        cancel.findViewById(R.id.returnBtn).performClick();
        assertTrue(cancel.isFinishing());
        assertFalse(video.exists() || thumb.exists());
        File other = recording("v2", "3000");
        VideoPlayerActivity back = open(1, null, other);
        // Back deletes them too, here for a learning video.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertFalse(other.exists() || new File(other.getPath().replace(".mp4", ".jpg")).exists());
    }

    private static Clazz clazz(String id, String name) {
        Clazz clazz = new Clazz();
        clazz.setId(id);
        clazz.setName(name);
        return clazz;
    }

    /** A recorded clip of the duration (ms) as the retriever reads it, with its thumbnail beside it. */
    private File recording(String name, String duration) throws Exception {
        // Placeholder bytes are enough because the duration comes from the metadata shadow; the
        // thumbnail is a 40 by 30 JPEG.
        File file = new File(app.getExternalFilesDir(null), "video/" + name + ".mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("clip " + name).getBytes("UTF-8"));
        LocalImageLoaderFaceTest.jpeg(new File(file.getParent(), name + ".jpg"), 40, 30, 0);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        return file;
    }

    private VideoPlayerActivity open(int fromWhere, String groupId, File file) {
        // A null groupId adds no class extras, and GROUP_NAME is always the first class's name
        // whatever the id is.
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("fromWhere", fromWhere);
        if (groupId != null) {
            intent.putExtra(VideoPlayerActivity.GROUP_ID, groupId).putExtra(VideoPlayerActivity.GROUP_NAME, "三年级一班");
        }
        if (file != null) {
            intent.putExtra(VideoPlayerActivity.PRARM_VIDEO_PATH, file.getPath());
        }
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    private static void send(Activity activity) {
        activity.findViewById(R.id.rightBtn2).performClick();
    }

    private void refused(VideoPlayerActivity activity, String toast) throws Exception {
        send(activity);
        // Read without waiting, so a refusal has to show its toast during the click.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.rightBtn2).isEnabled());
        assertFalse(activity.isFinishing());
        // Broadcasts are counted since the app started, so no update may have gone out in any
        // earlier step either.
        assertEquals(0, broadcasts(Constants.CLAZZ_VIDEO_UPDATE) + broadcasts(Constants.LEARNING_VIDEO_UPDATE));
    }

    /** The first child of the view group. */
    private static View child(Activity activity, int id) {
        // Throws if the view is not a ViewGroup; gives null if it has no children.
        return ((ViewGroup) activity.findViewById(id)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void toast(String text) throws Exception {
        ChatHarness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Intent startedService(Class<? extends Service> type) {
        // Dequeues started services until one of the type turns up, dropping the others, and
        // throws if none does.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Runs the service that the screen started, as the system would; gives its intent. */
    private Intent runService(Class<? extends Service> type) {
        Intent intent = startedService(type);
        // Start id 1, as the first start a system would deliver.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return intent;
    }

    /** The one post that reached the web stand-in. */
    private JSONObject posted(String list) throws Exception {
        ChatHarness.waitFor(() -> !h.data.list(list).isEmpty());
        // Exactly one post is expected in the list.
        assertEquals(1, h.data.list(list).size());
        return h.data.list(list).getJSONObject(0);
    }

    private void assertUploaded(File file, String url) throws Exception {
        File copy = new File(app.getCacheDir(), "download");
        // Fails if the download does not succeed; each call overwrites the same cache file.
        assertTrue(url, FileUtils.loadVoiceUrl(url, copy.getPath()));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Counts every broadcast with the action since the app started, not only new ones.
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** The learning circle of the n-th LEARNING_CIRCLE_SHARE_CHANGE broadcast. */
    private LearningCircle sent(int n) {
        int i = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // n counts from 0 among the LEARNING_CIRCLE_SHARE_CHANGE broadcasts only.
            if (Constants.LEARNING_CIRCLE_SHARE_CHANGE.equals(intent.getAction()) && i++ == n) {
                return (LearningCircle) intent.getSerializableExtra("learningCircle");
            }
        }
        throw new AssertionError("no broadcast " + n);
    }

    private int status(String id) {
        DBHelper db = new DBHelper(app);
        try {
            // longForQuery throws if no row has the id.
            return (int) DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT status FROM learning_circle WHERE id = ?",
                    new String[] {id});
        } finally {
            // Closed even when the query throws.
            db.close();
        }
    }
}
