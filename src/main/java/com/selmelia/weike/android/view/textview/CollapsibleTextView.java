/*
 * Vertical LinearLayout holding one CustomURLTextView built in code; setText forwards the text to
 * that inner view.
 */
package com.selmelia.weike.android.view.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 可展开/收起的文本：外层布局，文本显示在内部的 CustomURLTextView 中
 */
public class CollapsibleTextView extends LinearLayout {

    private final CustomURLTextView textView;

    public CollapsibleTextView(Context context) {
        // Delegates with null attributes, so both constructors build the same inner view.
        this(context, null);
    }

    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = new CustomURLTextView(context);
        addView(textView);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
