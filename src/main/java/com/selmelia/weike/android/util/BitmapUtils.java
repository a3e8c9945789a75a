package com.selmelia.weike.android.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selmelia.weike.android.enums.ImageEnums;

/**
 * 网络图片
 */
public class BitmapUtils {

    /** 按网址把图片载入 ImageView（Glide 下载并缓存） */
    public static void loadImg4Url(Context context, ImageView imageView, String url, ImageEnums size) {
        Glide.with(context).load(url).into(imageView);
    }
}
