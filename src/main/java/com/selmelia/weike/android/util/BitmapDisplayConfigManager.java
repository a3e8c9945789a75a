/*
 * Decodes the loading and failure placeholder bitmaps once, when the class is first used, and
 * shares them through static fields together with a config that caps images at 80x80 px. The field
 * initializers run before the static block, so the config receives already decoded bitmaps, and
 * the application must exist by first access.
 */
package com.selmelia.weike.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selmelia.andframe.bigapple.bitmap.BitmapDisplayConfig;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.R;

/**
 * 本地图片的共用显示配置和占位图
 */
public class BitmapDisplayConfigManager {

    /** 加载中 */
    public static Bitmap loadingPic = decode(R.drawable.image_loading);

    /** 加载失败 */
    public static Bitmap errorPic = decode(R.drawable.image_load_failed);

    /** 最大 80px */
    public static BitmapDisplayConfig limit80pxConfig = new BitmapDisplayConfig();

    static {
        limit80pxConfig.setLoadingBitmap(loadingPic);
        limit80pxConfig.setLoadFailedBitmap(errorPic);
        limit80pxConfig.setBitmapMaxWidth(80);
        limit80pxConfig.setBitmapMaxHeight(80);
    }

    private static Bitmap decode(int resId) {
        return BitmapFactory.decodeResource(AppApplication.getApplication().getResources(), resId);
    }
}
