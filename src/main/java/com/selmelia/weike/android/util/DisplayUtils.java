package com.selmelia.weike.android.util;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class DisplayUtils {

    /** dp 换算为像素 */
    public static float getPxByDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
