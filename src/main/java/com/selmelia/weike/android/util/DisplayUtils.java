/*
 * Converts dp and design-sheet pixel sizes into device pixels using DisplayMetrics, and reads the
 * status bar height from the platform dimension resource.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.content.res.Resources;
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

    public static DisplayMetrics getDisplayMetrics() {
        return getDisplayMetrics(AppApplication.getApplication());
    }

    /** dp 换成像素 */
    public static float getPxByDp(Context context, float dp) {
        // Uses the given context's density, while the overload below uses the system resources'
        // density.
        return dp * getDisplayMetrics(context).density;
    }

    /** dp 换算为像素（按系统的屏幕密度） */
    public static float getPxByDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** 720 像素宽的设计稿上的尺寸换成本机屏幕的像素 */
    public static float getRealPx(int px) {
        // px times the width is an int product, then divided by 720f; for example, 100 on a 1080
        // px wide screen gives 108000 / 720 = 150.0.
        return px * getDisplayMetrics().widthPixels / DESIGN_WIDTH;
    }

    /** 设计稿上的 px 换成本机屏幕上的 px（按屏幕宽度等比） */
    public static int getRealPx(Context context, int designPx) {
        // Same ratio as above, rounded to the nearest int; for example, 50 on a 1080 px screen
        // gives 75.
        return Math.round(designPx * getDisplayMetrics(context).widthPixels / DESIGN_WIDTH);
    }

    /** 状态栏高度（像素），没有时为 0 */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
