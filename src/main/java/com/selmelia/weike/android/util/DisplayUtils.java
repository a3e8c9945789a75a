package com.selmelia.weike.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.selmelia.weike.android.AppApplication;

/**
 * 屏幕尺寸与单位换算
 */
public class DisplayUtils {

    /** 设计稿的宽（像素） */
    private static final float DESIGN_WIDTH = 720f;

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** dp 换成像素 */
    public static float getPxByDp(Context context, int dp) {
        return dp * getDisplayMetrics(context).density;
    }

    /** 720 像素宽的设计稿上的尺寸换成本机屏幕的像素 */
    public static float getRealPx(int px) {
        return px * getDisplayMetrics(AppApplication.getApplication()).widthPixels / DESIGN_WIDTH;
    }

    /** 状态栏高度（像素），没有时为 0 */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
