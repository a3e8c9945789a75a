/*
 * ImageView subclass adding no drawing of its own; the rounding work lives in the static
 * getCornerBitmap, which builds a new rounded copy of a bitmap.
 */
package com.selmelia.weike.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
public class RoundImageView extends ImageView {

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 圆角半径为 radius 像素的新位图；失败时为 null
     */
    public static Bitmap getCornerBitmap(Bitmap src, int radius) {
        try {
            Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The rounded rectangle is drawn first as an opaque mask the size of src.
            canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
            // SRC_IN keeps src pixels only where the mask is painted, so corners outside the arcs
            // stay transparent; src itself is not changed.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, 0, 0, paint);
            return out;
        } catch (Exception e) {
            // A null src throws NullPointerException inside the try and also ends here with null.
            e.printStackTrace();
            return null;
        }
    }
}
