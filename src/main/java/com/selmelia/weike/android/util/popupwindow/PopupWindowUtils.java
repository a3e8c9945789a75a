/*
 * Builds a bottom-anchored dialog holding a vertical white column of centered text rows: an
 * optional grey title row, then one row per entry of items. Each row's listener first dismisses
 * the dialog and then runs the callback at the same index, so clicks and colors are read in step
 * with items. The dialog is returned without being shown, so the caller must call show() on it.
 */
package com.selmelia.weike.android.util.popupwindow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.utils.Validators;

import java.util.List;

/**
 * 底部弹出的选项菜单：点第 i 项关闭菜单并执行第 i 个回调；返回未显示的对话框
 */
public class PopupWindowUtils {

    /**
     * Callback run after its row has already closed the dialog; it receives no arguments.
     */
    public interface OnPopupItemClick {
        void onClick();
    }

    public static Dialog show(Context context, String[] items, List<OnPopupItemClick> clicks, String title,
            DialogInterface.OnCancelListener onCancel, boolean cancelable) {
        // Passing null colors makes every item black.
        return show(context, items, null, clicks, title, onCancel, cancelable);
    }

    /**
     * @param colors 各项文字颜色，如 "#000000"；null 为黑色
     * @param title 菜单上方的提示，空则不显示
     */
    public static Dialog show(Context context, String[] items, String[] colors, final List<OnPopupItemClick> clicks,
            String title, DialogInterface.OnCancelListener onCancel, boolean cancelable) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // The title row gets no click listener, so tapping it does nothing.
        if (!Validators.isEmpty(title)) {
            layout.addView(item(context, title, Color.parseColor("#9b9b9b")));
        }
        for (int i = 0; i < items.length; i++) {
            // clicks must hold at least items.length entries; a shorter list makes get throw
            // IndexOutOfBoundsException.
            final OnPopupItemClick click = clicks.get(i);
            // A non-null colors array must be as long as items, and each entry must be a string
            // Color.parseColor accepts, or it throws.
            TextView item = item(context, items[i], colors == null ? Color.BLACK : Color.parseColor(colors[i]));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is dismissed before the callback runs, so the callback sees it
                    // already closed.
                    dialog.dismiss();
                    click.onClick();
                }
            });
            layout.addView(item);
        }
        dialog.setContentView(layout);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(cancelable);
        // A row click dismisses rather than cancels, so onCancel is not called for it.
        dialog.setOnCancelListener(onCancel);
        return dialog;
    }

    private static TextView item(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        // Size 16 is in sp, the TextView default unit.
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        // 14 dp converted to pixels and truncated, e.g. density 2.0 gives 28 px on all four sides.
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
