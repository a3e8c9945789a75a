/*
 * Title-less dialog built in code with a spinning ProgressBar and a message side by side.
 */
package com.selmelia.weike.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度框：转圈加一行提示文字
 */
public class NewProgressDialog extends Dialog {

    public NewProgressDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // LinearLayout defaults to horizontal, so the spinner sits left of the text.
        LinearLayout layout = new LinearLayout(context);
        // These paddings are raw pixels, not scaled by density.
        layout.setPadding(40, 30, 40, 30);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(30, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
    }
}
