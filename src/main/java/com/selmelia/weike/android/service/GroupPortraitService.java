/*
 * Rebuilds a group avatar over several start requests. Each request may carry one picture url,
 * which a single background worker downloads into a shared tile map. A request flagged isEnd reads
 * the group's cached url list. If needUpload is set, the list is drawn into a 240 px grid, saved
 * as a temporary JPEG and uploaded by CloudUploadTask started on the main thread, with its
 * callbacks handing control back to the worker. Finishing clears the tiles, passes the address (or
 * "") to the subclass hook and stops the service.
 */
package com.selmelia.weike.android.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.selmelia.andframe.bigapple.utils.uuid.UUIDUtils;
import com.selmelia.weike.android.asynctask.CloudUploadTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.CacheUtils;
import com.selmelia.weike.android.util.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 群成员变动后重做群头像：每个格子的头像（"url"）各启动一次，最后一次（"isEnd"）按缓存的地址列表
 * （"portrait" + groupId）拼成九宫格，needUpload 时上传，再把头像地址（没有时为 ""）交给 afterUpload
 */
public abstract class GroupPortraitService extends Service {

    private static final String TAG = GroupPortraitService.class.getSimpleName();
    /**
     * Edge length, in pixels, of the square composite.
     */
    private static final int SIZE = 240;
    /**
     * Pixels of gap around and between tiles.
     */
    private static final int GAP = 6;

    /** 按启动顺序依次执行，最后一次执行时各格子都已下载 */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Downloaded bitmaps keyed by url, touched only on the worker thread. A failed download is
     * stored as null, so it is not retried within one run.
     */
    private final Map<String, Bitmap> tiles = new HashMap<String, Bitmap>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 在后台线程调用 */
    protected abstract void afterUpload(Intent endIntent, String icon);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each start is queued on the single-thread worker, so the downloads for earlier starts
        // finish before a later end request composes.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String url = intent.getStringExtra("url");
                // A null url means the request carries no tile; a url already seen is not
                // downloaded again.
                if (url != null && !tiles.containsKey(url)) {
                    tiles.put(url, download(url));
                }
                if (intent.getBooleanExtra("isEnd", false)) {
                    end(intent);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void end(final Intent intent) {
        String groupId = intent.getStringExtra("groupId");
        // The url list is cached under "portrait" plus the group id, and its order fixes each
        // tile's position.
        @SuppressWarnings("unchecked")
        List<String> urls = (List<String>) CacheUtils.getObjectFromCache("portrait" + groupId);
        final String path = Constants.IMAGE_PATH_TEMP + UUIDUtils.createId() + ".jpg";
        // The checks short-circuit in order. Without needUpload or a cached list, nothing is
        // composed or saved. If saving fails, nothing is uploaded either. In each case the hook
        // gets "".
        if (!intent.getBooleanExtra("needUpload", false) || urls == null
                || !BitmapUtils.saveBitmap2Local(compose(urls), path, 90)) {
            done(intent, "");
            return;
        }
        final CloudUploadTask task = new CloudUploadTask(this, false, "/upload/group/" + groupId + "/" + UUIDUtils.createId() + ".jpg");
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                // The success result object is taken as the uploaded address string. Finishing
                // moves back onto the worker, so the tiles are only touched there.
                doneLater(intent, (String) result.getObject());
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                LogUtils.error(TAG, "群头像上传失败");
                // A failed upload still finishes the run, handing the hook an empty address.
                doneLater(intent, "");
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.execute(new Params(path));
            }
        });
    }

    private void doneLater(final Intent intent, final String icon) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                done(intent, icon);
            }
        });
    }

    private void done(Intent intent, String icon) {
        // Tiles are cleared first, so a later run downloads fresh pictures.
        tiles.clear();
        afterUpload(intent, icon);
        stopSelf();
    }

    /** 九宫格：1 个一列，2 到 4 个两列，更多三列；不满的一行在最上面居中；没有图的格子为灰色 */
    private Bitmap compose(List<String> urls) {
        // At most nine tiles are drawn, and urls beyond the ninth are ignored.
        int n = Math.min(urls.size(), 9);
        // One url gives 1 column, 2 to 4 give 2, and 5 to 9 give 3. rows is n / cols rounded up,
        // so 5 urls give 3 columns and 2 rows.
        int cols = n <= 1 ? 1 : n <= 4 ? 2 : 3;
        int rows = (n + cols - 1) / cols;
        // Tile side: with 3 columns (240 - 24) / 3 = 72, with 2 columns (240 - 18) / 2 = 111, with
        // 1 column 228.
        int tile = (SIZE - GAP * (cols + 1)) / cols;
        Bitmap portrait = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(portrait);
        canvas.drawColor(Color.rgb(0xdd, 0xde, 0xe0));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The top row holds the remainder. For 5 urls in 3 columns, first = 5 - 3 = 2, so two
        // tiles sit on top and three below. For a full grid, first equals cols.
        int first = n - (rows - 1) * cols;
        // Centers the block vertically: 5 urls give (240 - 144 - 6) / 2 = 45.
        float top = (SIZE - rows * tile - (rows - 1) * GAP) / 2f;
        for (int i = 0; i < n; i++) {
            // With first = 2, index 4 lands in row (4 - 2) / 3 + 1 = 1, column (4 - 2) % 3 = 2.
            int row = i < first ? 0 : (i - first) / cols + 1;
            int inRow = row == 0 ? first : cols;
            int col = row == 0 ? i : (i - first) % cols;
            // Each row is centered on its own count: the two-tile top row starts at 45, and a full
            // row of three starts at (240 - 216 - 12) / 2 = 6.
            float left = (SIZE - inRow * tile - (inRow - 1) * GAP) / 2f + col * (tile + GAP);
            float y = top + row * (tile + GAP);
            RectF rect = new RectF(left, y, left + tile, y + tile);
            // A null url, a url never downloaded, or a failed download each leave a gray square.
            Bitmap bitmap = urls.get(i) == null ? null : tiles.get(urls.get(i));
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, rect, paint);
            } else {
                paint.setColor(Color.GRAY);
                canvas.drawRect(rect, paint);
            }
        }
        return portrait;
    }

    /**
     * Uses ten-second connect and read timeouts. Any exception is logged and yields null, and
     * decodeStream returns null for data it cannot decode.
     */
    private static Bitmap download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                InputStream in = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "头像下载失败：" + url);
            return null;
        }
    }
}
