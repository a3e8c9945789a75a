// Stand-in replacement for the maker's bigapple library: shows local image files in ImageViews, decoded off the
// main thread to the config's bounds, with a memory cache sized as a share of the heap.
package com.selmelia.andframe.bigapple.bitmap.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.selmelia.andframe.bigapple.bitmap.BitmapDisplayConfig;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载：后台解码并缩小到配置的最大宽高（未给出时为屏幕大小，showOriginal 时原图），
 * 结果放进内存缓存（子类的 CacheBean），在主线程显示或交给配置的回调。
 * 同一个 ImageView 只显示最后一次请求的图。
 */
public abstract class LocalImageLoader {

    private final DisplayMetrics screen;
    private final LocalImageLoaderConfig config = new LocalImageLoaderConfig();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** ImageView 正在等的图（缓存键），只在主线程读写 */
    private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
    private LruCache<String, CacheBean> memCache;

    public LocalImageLoader(Context context) {
        screen = context.getResources().getDisplayMetrics();
    }

    protected abstract CacheBean makeCacheBean();

    public LocalImageLoaderConfig getLocalImageLoaderConfig() {
        return config;
    }

    public void clearCacheAll() {
        cache().evictAll();
    }

    public Bitmap getBitmapFromCache(String path, BitmapDisplayConfig displayConfig) {
        CacheBean bean = cache().get(key(path, displayConfig));
        return bean == null ? null : bean.getBitmap();
    }

    /** 在主线程调用 */
    public void display(final ImageView imageView, final String path, final BitmapDisplayConfig displayConfig) {
        final String key = key(path, displayConfig);
        Bitmap cached = getBitmapFromCache(path, displayConfig);
        if (cached != null) {
            pending.remove(imageView);
            show(imageView, cached, displayConfig);
            return;
        }
        pending.put(imageView, key);
        if (displayConfig.getLoadingBitmap() != null) {
            imageView.setImageBitmap(displayConfig.getLoadingBitmap());
        }
        final int[] size = maxSize(displayConfig);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, size[0], size[1]);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            CacheBean bean = makeCacheBean();
                            bean.setBitmap(bitmap);
                            cache().put(key, bean);
                        }
                        if (key.equals(pending.get(imageView))) {
                            pending.remove(imageView);
                            show(imageView, bitmap, displayConfig);
                        }
                    }
                });
            }
        });
    }

    private static void show(ImageView imageView, Bitmap bitmap, BitmapDisplayConfig displayConfig) {
        if (displayConfig.getImageLoadCallBack() == null) {
            imageView.setImageBitmap(bitmap != null ? bitmap : displayConfig.getLoadFailedBitmap());
        } else if (bitmap == null) {
            displayConfig.getImageLoadCallBack().loadFailed(imageView, displayConfig);
        } else {
            displayConfig.getImageLoadCallBack().loadCompleted(imageView, bitmap, displayConfig);
        }
    }

    /** {宽, 高}，0 为不限 */
    private int[] maxSize(BitmapDisplayConfig displayConfig) {
        if (displayConfig.isShowOriginal()) {
            return new int[] { 0, 0 };
        }
        int width = displayConfig.getBitmapMaxWidth();
        int height = displayConfig.getBitmapMaxHeight();
        return new int[] { width > 0 ? width : screen.widthPixels, height > 0 ? height : screen.heightPixels };
    }

    private String key(String path, BitmapDisplayConfig displayConfig) {
        int[] size = maxSize(displayConfig);
        return path + "#" + size[0] + "x" + size[1];
    }

    /** 不是图片或不存在时为 null */
    private static Bitmap decode(String path, int maxWidth, int maxHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (maxWidth > 0 && options.outWidth / (options.inSampleSize * 2) >= maxWidth
                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || maxWidth <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private synchronized LruCache<String, CacheBean> cache() {
        if (memCache == null) {
            memCache = new LruCache<String, CacheBean>(
                    Math.max(1, (int) (Runtime.getRuntime().maxMemory() / 1024 * config.memCacheSizePercent))) {
                @Override
                protected int sizeOf(String key, CacheBean value) {
                    return Math.max(1, value.getBitmap().getByteCount() / 1024);
                }
            };
        }
        return memCache;
    }

    /** 加载器设置 */
    public static class LocalImageLoaderConfig {

        private float memCacheSizePercent = 0.2f;

        /** 内存缓存占可用内存的比例 */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }
}
