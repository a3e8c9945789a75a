/*
 * Draws the span's drawable centered vertically between the line's top and bottom instead of
 * resting on the baseline.
 */
package com.selmelia.weike.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 表情图片 span：图片在行内垂直居中绘制
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable drawable, String source) {
        super(drawable, source);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
            Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        // Offset is half the spare height, e.g. top 0, bottom 60 and drawable height 40 give 10;
        // save and restore keep the translation out of later drawing.
        canvas.translate(x, top + ((bottom - top) - drawable.getBounds().height()) / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
