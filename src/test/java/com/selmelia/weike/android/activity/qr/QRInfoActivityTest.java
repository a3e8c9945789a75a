/*
 * Checks QRInfoActivity, which shows the QR card described by a QRInfo passed in the intent. With
 * PARAM_TIME_SUCCESS true and a URL set, the drawn code must decode back to that URL. The image is
 * saved as a JPEG only once external storage is mounted. Sharing starts ForwordActivity with a
 * message id whose temporary row points at an uploaded copy of the image. With the flag false and
 * no URL, the failure image shows and the save, share and tip views are hidden.
 */
package com.selmelia.weike.android.activity.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.chat.ForwordActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBHelper;
import com.selmelia.weike.android.entity.QRInfo;
import com.selmelia.weike.android.enums.QRCodeEnum;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.socket.ChatHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class QRInfoActivityTest extends ChatHarness.Launched {

    private static final String URL = "http://qr.example/qrCode.htm?objectId=g501&qrcodeType=7";
    private QRInfoActivity screen;

    @Test
    public void theGroupCardShowsItsCodeIsSavedAndSharedIntoAChat() throws Exception {
        open(true);
        ImageView image = (ImageView) screen.findViewById(R.id.qr_image);
        // Polls until the code bitmap is set; checking right after setup may still find another
        // drawable.
        ChatHarness.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Copies the ARGB pixels with a stride of one row width so RGBLuminanceSource reads the
        // image as shown. decode throws if no code is found, failing the test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertEquals(URL, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.share_qr_code).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.qr_load_fail).getVisibility());

        View save = screen.findViewById(R.id.rightBtn2);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // External storage is not reported as mounted at this point, so the first save is refused
        // with a toast. Mounting it through ShadowEnvironment lets the retry succeed.
        assertEquals("SD卡不存在，无法保存二维码", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.sleep(1100);
        save.performClick();
        assertEquals("二维码成功保存到相册", ShadowToast.getTextOfLatestToast());
        // Exactly one .jpg must be in Constants.IMAGE_PATH, since the refused attempt wrote
        // nothing.
        assertEquals(1, new File(Constants.IMAGE_PATH).list((dir, name) -> name.endsWith(".jpg")).length);

        screen.findViewById(R.id.share_qr_code).performClick();
        ChatHarness.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent forward = shadowOf(screen).getNextStartedActivity();
        assertEquals(ForwordActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getBooleanExtra(ForwordActivity.IS_GROUP_QR_SHARE, false));
        String path;
        // The share writes a temporary message row keyed by the id handed to ForwordActivity. Its
        // content_ext holds the server path of the uploaded image.
        try (Cursor c = new DBHelper(h.app).getReadableDatabase().rawQuery(
                "SELECT content_ext FROM msg_detail_temp WHERE id = ?", new String[] {forward.getStringExtra(ForwordActivity.PARAM_MSGID)})) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        // Expected shape: /upload/chat/, then numeric segments of 4, 2 and 2 digits, a
        // 32-character word segment, and finally l.jpg.
        assertTrue(path, path.matches("/upload/chat/\\d{4}/\\d\\d/\\d\\d/\\w{32}/l\\.jpg"));
        // Fetches the file from the etoh URL of the logged-in user's website config, so the upload
        // must really have reached the server.
        HttpURLConnection uploaded = (HttpURLConnection) new URL(
                ApplicationConfigHelper.getLastLoginedUserInfo().getWebsiteConfig().getEtohUrl() + path).openConnection();
        assertEquals(200, uploaded.getResponseCode());
        assertTrue(uploaded.getContentLength() > 0);
    }

    @Test
    public void withoutTheNetworkTimeTheCardShowsTheFailure() throws Exception {
        open(false);
        ImageView image = (ImageView) screen.findViewById(R.id.qr_image);
        ChatHarness.waitFor(() -> screen.findViewById(R.id.qr_load_fail).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.img_ewm_error, shadowOf(image.getDrawable()).getCreatedFromResId());
        for (int id : new int[] {R.id.rightBtn2, R.id.share_qr_code, R.id.qr_tip}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
    }

    /**
     * Builds a group chat card. timeSuccess sets both the flag and whether the URL exists, so the
     * failure case has no URL at all; setup() takes the activity through create, start and resume.
     */
    private void open(boolean timeSuccess) {
        QRInfo info = new QRInfo();
        info.setName("三年级一班家长群");
        info.setTitle("群二维码");
        info.setQrCodeEnum(QRCodeEnum.GROUP_CHAT);
        info.setUrl(timeSuccess ? URL : null);
        info.setTip("扫一扫二维码，加入群聊");
        Intent intent = new Intent(h.app, QRInfoActivity.class).putExtra(QRInfoActivity.PARAM_QR_INFO, info)
                .putExtra(QRInfoActivity.PARAM_TIME_SUCCESS, timeSuccess);
        screen = Robolectric.buildActivity(QRInfoActivity.class, intent).setup().get();
    }
}
