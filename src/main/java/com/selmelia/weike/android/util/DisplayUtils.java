package com.selmelia.weike.android.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * 屏幕尺寸换算
 */
public class DisplayUtils {

    /** 设计稿的宽度（px） */
    private static final float DESIGN_WIDTH = 720f;

    /** 设计稿上的 px 换成本机屏幕上的 px（按屏幕宽度等比） */
    public static int getRealPx(Context context, int designPx) {
        return Math.round(designPx * context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH);
    }

    /** dp 换算为像素 */
    public static float getPxByDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** dp 换算为像素（按系统的屏幕密度） */
    public static float getPxByDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
