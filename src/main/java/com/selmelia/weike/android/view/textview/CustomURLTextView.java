/*
 * Plain TextView subclass with the two usual constructors, for code and for layout XML; it adds no
 * behaviour.
 */
package com.selmelia.weike.android.view.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示带链接文本的 TextView
 */
public class CustomURLTextView extends TextView {

    public CustomURLTextView(Context context) {
        super(context);
    }

    public CustomURLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
