/*
 * Renders the address passed to execute as a square black-and-white QR bitmap on a worker thread,
 * then reports through the success or fail callback on the main thread. The success flag of the
 * Results from doInBackground alone picks the callback, and either callback may be left unset.
 */
package com.selmelia.weike.android.asynctask;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成地址的二维码图片（后台），成功时结果为 Bitmap；地址为空或编码失败时走失败回调
 */
public class CreateQrAsyncTask extends AsyncTask<String, Void, Results> {

    /**
     * Side length in pixels for both the encoder output and the bitmap, so each matrix cell
     * becomes one pixel.
     */
    private static final int SIZE = 480;

    private AsyncTaskSuccessCallback asyncTaskSuccessCallback;
    private AsyncTaskFailCallback asyncTaskFailCallback;

    public void setAsyncTaskSuccessCallback(AsyncTaskSuccessCallback asyncTaskSuccessCallback) {
        this.asyncTaskSuccessCallback = asyncTaskSuccessCallback;
    }

    public void setAsyncTaskFailCallback(AsyncTaskFailCallback asyncTaskFailCallback) {
        this.asyncTaskFailCallback = asyncTaskFailCallback;
    }

    @Override
    protected Results doInBackground(String... params) {
        Results results = new Results();
        String url = params[0];
        if (url == null || url.isEmpty()) {
            // A null or empty address returns an unsuccessful Results with no message, which
            // reaches the fail callback.
            return results;
        }
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // UTF-8 so non-ASCII characters in the address encode correctly.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A quiet zone one module wide around the code.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Row-major order matching the stride SIZE given to setPixels; e.g. x=3, y=2
                    // lands at index 2*480+3 = 963.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
            results.setObject(bitmap);
            results.setSuccess(true);
        } catch (WriterException e) {
            // An encoding failure leaves success false, so the exception message reaches the fail
            // callback.
            results.setMessage(e.getMessage());
        }
        return results;
    }

    @Override
    protected void onPostExecute(Results results) {
        if (results.isSuccess()) {
            if (asyncTaskSuccessCallback != null) {
                asyncTaskSuccessCallback.successCallback(results);
            }
        } else if (asyncTaskFailCallback != null) {
            asyncTaskFailCallback.failCallback(results);
        }
    }
}
