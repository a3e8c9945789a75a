/*
 * Tests MediaPlayerModel playing voice clips onto image buttons, with Robolectric's
 * ShadowMediaPlayer told each clip's length. The first test uses the new icons: a running
 * AnimationDrawable while playing and a still image when idle. It covers handing a clip to another
 * button, stopping by playing the same clip again, the icon coming back when a clip ends, and a
 * URL downloaded once into the voice cache and then played from there. The second test covers the
 * old icons, which swap the button's background, and a clip whose source throws.
 */
package com.selmelia.weike.android.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageButton;

import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Voice clips on the buttons of a screen, from local files and from the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerModelTest extends ChatHarness.PerTest {

    private Activity activity;
    private ImageButton first;
    private ImageButton second;

    @Before
    public void setUp() throws Exception {
        // Launching the manifest's launcher activity gives a real Activity on which to build the
        // buttons and show toasts.
        activity = (Activity) ChatHarness.launch(null).setup().get();
        first = new ImageButton(activity);
        second = new ImageButton(activity);
    }

    @Test
    public void clipsPlayStopHandOverAndRestoreTheIconWhenTheyEnd() throws Exception {
        // TYPE_NEW selects the drawable icons that the playing and idle helpers inspect.
        MediaPlayerModel model = new MediaPlayerModel(activity, MediaPlayerModel.TYPE_NEW);
        String a = clip("a.amr", 2000);
        String b = clip("b.amr", 2000);
        model.playVoiceByUrl(activity, a, first);
        assertTrue(playing(first) && model.getMediaPlayer().isPlaying());
        // Starting a clip on another button stops the first and resets its icon.
        model.playVoiceByUrl(activity, b, second);
        assertTrue(idle(first) && playing(second));
        // Playing the same clip on the same button again acts as a stop.
        model.playVoiceByUrl(activity, b, second);
        assertTrue(idle(second) && !model.getMediaPlayer().isPlaying());

        model.playVoiceByUrl(activity, a, first);
        // Advancing the main looper 2100 ms, past the 2000 ms clip length, lets the shadow player
        // finish so that completion restores the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(idle(first) && !model.getMediaPlayer().isPlaying());

        // from a URL: downloaded to the cache once, then played from there
        LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
        // Uploads the local clip to the server in the logged-in user's website settings, which
        // gives a URL that serves its bytes.
        String url = FileUtils.uploadFile(user, a, "/upload/voice/a.amr");
        File cached = new File(Constants.VOICE_PATH_CLASS + SecurityUtils.encodeByMD5(url) + ".amr");
        // The cache path must be known to the shadow player before playback, because the model
        // plays the cached file rather than the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        model.playVoiceByUrl(activity, url, first);
        // Polls until the download has finished and the icon is animating.
        ChatHarness.waitFor(() -> playing(first));
        // The cached file must match the uploaded clip byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(a).toPath()), Files.readAllBytes(cached.toPath()));
        model.stop();
        assertTrue(idle(first) && !model.getMediaPlayer().isPlaying());
        // With the harness stopped and h set to null, the after-test step skips it, so the second
        // play of this URL can only succeed from the cache.
        h.stop();
        h = null;
        model.playVoiceByUrl(activity, url, first);
        assertTrue(playing(first));
    }

    @Test
    public void theOldIconsAreBackgroundsAndAClipThatCannotPlayIsReported() throws Exception {
        // The constructor without a type uses the old icons, set as the button's background.
        MediaPlayerModel model = new MediaPlayerModel(activity);
        model.playVoiceByUrl(activity, clip("c.amr", 1000), first);
        assertEquals(R.drawable.icon_topic_voice_stop, resId(first.getBackground()));
        // 1100 ms passes the 1000 ms clip, so the play background returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(R.drawable.icon_topic_voice_play, resId(first.getBackground()));

        File broken = new File(activity.getCacheDir(), "broken.amr");
        Files.write(broken.toPath(), new byte[] {1});
        // The shadow player throws this IOException when the broken file is set as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new java.io.IOException("bad clip"));
        model.playVoiceByUrl(activity, broken.getPath(), second);
        // The failure shows this toast, leaves the second button on its play background and leaves
        // the player stopped.
        assertEquals("播放似乎有点问题，请稍后再试！", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_topic_voice_play, resId(second.getBackground()));
        assertFalse(model.getMediaPlayer().isPlaying());
    }

    /** A local clip of the length (ms) that the player knows. */
    private String clip(String name, int ms) throws Exception {
        // The file holds only text; the playback length comes from the media info registered for
        // its path.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), ("voice " + name).getBytes("UTF-8"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return file.getPath();
    }

    /**
     * Playing means that the button's image is an AnimationDrawable which is running.
     */
    private static boolean playing(ImageButton button) {
        Drawable drawable = button.getDrawable();
        return drawable instanceof AnimationDrawable && ((AnimationDrawable) drawable).isRunning();
    }

    private static boolean idle(ImageButton button) {
        // Idle means the still icon icon_voice_playing_three, read back through the shadow's
        // source resource id.
        return resId(button.getDrawable()) == R.drawable.icon_voice_playing_three;
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
