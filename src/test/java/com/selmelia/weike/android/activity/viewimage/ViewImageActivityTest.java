/*
 * Opens ViewImageActivity the way a chat screen does: local image paths, a start index, message
 * ids and the chat load type. It checks the shown page, the indicator text and the width of the
 * decoded image. Moving the pager and recreating the activity must keep the page, and an intent
 * with no extras must still open on page 0.
 */
package com.selmelia.weike.android.activity.viewimage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmelia.weike.android.R;
import com.selmelia.weike.android.socket.ChatHarness;
import com.selmelia.weike.android.util.bitmaploader.LocalImageLoaderFaceTest;
import com.selmelia.weike.android.view.HackyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The gallery as a chat or circle screen opens it: several images at an index. */
@RunWith(RobolectricTestRunner.class)
public class ViewImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theGalleryOpensAtTheIndexAndKeepsThePageAcrossRecreation() throws Exception {
        String[] paths = new String[3];
        for (int i = 0; i < paths.length; i++) {
            // Image i is 30 + 10 * i pixels wide and 20 high, so widths 30, 40 and 50 tell the
            // three pages apart.
            paths[i] = LocalImageLoaderFaceTest.jpeg(new File(app.getCacheDir(), "image" + i + ".jpg"), 30 + 10 * i, 20, 0).getPath();
        }
        Intent intent = new Intent(app, ViewImageActivity.class).putExtra(ViewImageActivity.EXTRA_IMAGE_URLS, paths)
                .putExtra(ViewImageActivity.EXTRA_IMAGE_INDEX, 1).putExtra(ViewImageActivity.EXTRA_MSG_IDS, new String[] {"m0"})
                .putExtra(ViewImageActivity.PARAM_LOADTYPE, ViewImageActivity.LOADTYPE_CHAT);
        ActivityController<ViewImageActivity> controller = Robolectric.buildActivity(ViewImageActivity.class, intent).setup();
        assertPage(controller.get(), 1, "2/3", 40);

        pager(controller.get()).setCurrentItem(2);
        assertPage(controller.get(), 2, "3/3", 50);
        controller.recreate();
        assertPage(controller.get(), 2, "3/3", 50);

        ViewImageActivity empty = Robolectric.buildActivity(ViewImageActivity.class, new Intent(app, ViewImageActivity.class)).setup().get();
        // With no paths the indicator reads 1/0, and width -1 skips the image check since there is
        // no page to instantiate.
        assertPage(empty, 0, "1/0", -1);
    }

    private static HackyViewPager pager(ViewImageActivity activity) {
        return (HackyViewPager) activity.findViewById(R.id.pager);
    }

    /** The current page, the indicator, and the width of the image shown on the page (-1: no page). */
    private static void assertPage(ViewImageActivity activity, int page, String indicator, int width) throws Exception {
        HackyViewPager pager = pager(activity);
        assertEquals(page, pager.getCurrentItem());
        assertEquals(indicator, ((TextView) activity.findViewById(R.id.indicator)).getText().toString());
        if (width >= 0) {
            // instantiateItem returns the page's fragment, whose root view is cast to the
            // ImageView holding the decoded image.
            Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            ImageView image = (ImageView) fragment.getView();
            // Polls until the drawable is a bitmap of the expected width, since loading may finish
            // after the page is shown.
            ChatHarness.waitFor(() -> width(image.getDrawable()) == width);
        }
    }

    private static int width(Drawable drawable) {
        // Any drawable other than a BitmapDrawable counts as width 0, so it never matches the
        // expected widths of 30 to 50 and the wait goes on.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }
}
