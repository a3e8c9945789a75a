/*
 * A TextView with only the context-and-attributes constructor, usable from layout XML, adding no
 * behaviour.
 */
package com.selmelia.weike.android.view.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题栏的标题文字
 */
public class CanDoubleClickTextView extends TextView {

    public CanDoubleClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
