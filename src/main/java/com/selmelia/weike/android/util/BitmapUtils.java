/*
 * Wraps Glide to load URLs into image views, and compresses bitmaps into JPEG files.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selmelia.weike.android.enums.ImageEnums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片加载
 */
public class BitmapUtils {

    /** 异步加载网络图片到控件 */
    public static void loadImg4Url(Context context, ImageView imageView, String url, ImageEnums imageEnums) {
        // Glide loads asynchronously, bound to the given context, and dontAnimate turns off the
        // fade into the view.
        Glide.with(context).load(url).dontAnimate().into(imageView);
    }

    /** 存为 JPEG（quality 0-100），成功为 true */
    public static boolean saveBitmap2Local(Bitmap bitmap, String path, int quality) {
        File file = new File(path);
        // Missing parent directories are created first. The stream is closed in finally even when
        // compress returns false, and an IOException from opening or closing gives false.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
