/*
 * Styles views. The header always gets the default skin color, whatever skin name is passed, and
 * one touch listener is attached to each view given.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.view.View;

import com.selmelia.weike.android.R;

/**
 * 皮肤：标题栏的背景、按下的效果
 */
public class SkinChooseUtil {

    /** 按皮肤设标题栏背景；这里没有皮肤包，都用默认皮肤的颜色 */
    public static void setHeadBackground(Context context, String skin, View head) {
        head.setBackgroundColor(context.getResources().getColor(R.color.skin_color));
    }

    public static void setViewTouchListener(View.OnTouchListener listener, View... views) {
        // The same listener object is shared by all the views, and a null entry in views throws.
        for (View view : views) {
            view.setOnTouchListener(listener);
        }
    }
}
