/*
 * Writes real JPEGs with ImageIO, optionally tagged with an EXIF orientation, and checks what
 * LocalImageLoaderFace puts into ImageViews. The loading picture comes first, then the photo
 * scaled to the configured bound and turned, or a given thumbnail in its place. The test also
 * covers the 80 px size, a memory cache hit that shows at once, and the error picture. Loading
 * completes after the call returns, so each check polls with ChatHarness.waitFor until the
 * drawable changes.
 */
package com.selmelia.weike.android.util.bitmaploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.selmelia.andframe.bigapple.bitmap.BitmapDisplayConfig;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.util.BitmapDisplayConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The loader that AppApplication.onCreate set up: local photos scaled, turned by their EXIF, cached. */
@RunWith(RobolectricTestRunner.class)
public class LocalImageLoaderFaceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A small JPEG of the size, with the EXIF orientation (ExifInterface.ORIENTATION_*) when not 0. */
    public static File jpeg(File file, int width, int height, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        // A blank RGB image of the given size; TYPE_INT_RGB has no alpha channel, which ImageIO's
        // jpg writer does not accept.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // With orientation 0 the file is left without an orientation tag.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            // saveAttributes rewrites the file so that it includes the new tag.
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    public void photosAreScaledTurnedByTheirExifAndCached() throws Exception {
        String photo = jpeg(new File(app.getCacheDir(), "photo.jpg"), 400, 200, ExifInterface.ORIENTATION_ROTATE_90).getPath();
        // The album size bounds both width and height by dimen150dp.
        int max = (int) app.getResources().getDimension(R.dimen.dimen150dp);

        ImageView view = new ImageView(app);
        LocalImageLoaderFace.displayAlbumSmall(app, view, null, photo);
        // Right after the call, before decoding finishes, the view holds the shared loading
        // picture.
        assertSame(BitmapDisplayConfigManager.loadingPic, bitmap(view));
        ChatHarness.waitFor(() -> bitmap(view) != BitmapDisplayConfigManager.loadingPic);
        // The 400x200 photo is turned by 90 degrees to 200x400 and then scaled to fit max, giving
        // max/2 by max.
        assertSize(max / 2, max, bitmap(view));

        // a thumbnail that exists is shown instead, turned as its source is
        String thumb = jpeg(new File(app.getCacheDir(), "thumb.jpg"), 40, 20, 0).getPath();
        ImageView album = new ImageView(app);
        LocalImageLoaderFace.displayAlbumSmall(app, album, thumb, photo);
        ChatHarness.waitFor(() -> bitmap(album) != BitmapDisplayConfigManager.loadingPic);
        // The 40x20 thumbnail is shown instead and turned like its source, giving 20x40.
        assertSize(20, 40, bitmap(album));

        // the 80 px configuration, not turned
        ImageView small = new ImageView(app);
        LocalImageLoaderFace.display80(small, photo);
        ChatHarness.waitFor(() -> bitmap(small) != BitmapDisplayConfigManager.loadingPic);
        // Scaled to 80 wide without turning, 400x200 becomes 80x40.
        assertSize(80, 40, bitmap(small));

        // the second time from the memory cache: at once, with no loading picture
        BitmapDisplayConfig config = new BitmapDisplayConfig();
        config.setBitmapMaxWidth(max);
        config.setBitmapMaxHeight(max);
        // A config with the same bounds as the album call finds the photo in the memory cache.
        assertNotNull(LocalImageLoaderFace.getBitmapFromCache(photo, config));
        ImageView again = new ImageView(app);
        LocalImageLoaderFace.displayAlbumSmall(app, again, null, photo);
        // No waitFor here: the cached bitmap is set during the call itself.
        assertSize(max / 2, max, bitmap(again));

        // cleared, the file gone: the failed picture
        LocalImageLoaderFace.clearCacheAll();
        // The cache is cleared and the file deleted, so decoding has to fail.
        assertTrue(new File(photo).delete());
        ImageView failed = new ImageView(app);
        LocalImageLoaderFace.displayAlbumSmall(app, failed, null, photo);
        ChatHarness.waitFor(() -> bitmap(failed) == BitmapDisplayConfigManager.errorPic);
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null until a drawable is set; otherwise the drawable is cast to BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Width and height are compared as one string, so a failure shows both.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
