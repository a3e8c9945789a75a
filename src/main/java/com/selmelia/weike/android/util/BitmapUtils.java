package com.selmelia.weike.android.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selmelia.weike.android.enums.ImageEnums;

/**
 * 图片加载
 */
public class BitmapUtils {

    /** 异步加载网络图片到控件 */
    public static void loadImg4Url(Context context, ImageView imageView, String url, ImageEnums imageEnums) {
        Glide.with(context).load(url).dontAnimate().into(imageView);
    }
}
