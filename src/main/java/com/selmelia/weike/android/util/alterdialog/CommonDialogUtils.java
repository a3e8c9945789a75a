/*
 * Builds AlertDialogs with up to three buttons, each added only when its text is not empty. Each
 * click is passed to the caller's listener with the button view, the dialog and the which code,
 * and AlertDialog closes itself after it. The second show calls the first, then replaces the
 * message with a colored one and sets the cancel and dismiss behavior.
 */
package com.selmelia.weike.android.util.alterdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.selmelia.andframe.bigapple.utils.Validators;

/**
 * 提示对话框：确定、取消、中间按钮，文字为空的按钮不显示
 */
public class CommonDialogUtils {

    public interface OkOnclickListner {
        void onClick(View v, DialogInterface dialog, int which);
    }

    public interface CancelOnclickListner {
        void onClick(View v, DialogInterface dialog, int which);
    }

    public interface NeutralOnclickListner {
        void onClick(View v, DialogInterface dialog, int which);
    }

    public static Dialog show(Context context, String message, String title, String okText, final OkOnclickListner ok,
            String cancelText, final CancelOnclickListner cancel, String neutralText, final NeutralOnclickListner neutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setTitle(title);
        if (!Validators.isEmpty(okText)) {
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null listener is allowed; the button still closes the dialog.
                    if (ok != null) {
                        // getButton(which) gives the Button view that was pressed, matching what a
                        // plain view click would pass.
                        ok.onClick(((AlertDialog) dialog).getButton(which), dialog, which);
                    }
                }
            });
        }
        if (!Validators.isEmpty(cancelText)) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancel != null) {
                        cancel.onClick(((AlertDialog) dialog).getButton(which), dialog, which);
                    }
                }
            });
        }
        if (!Validators.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (neutral != null) {
                        neutral.onClick(((AlertDialog) dialog).getButton(which), dialog, which);
                    }
                }
            });
        }
        // Creates and displays the dialog in one step. The cast in the overload below relies on
        // this being an AlertDialog.
        return builder.show();
    }

    /**
     * 同上，提示文字为 messageColor 色；cancelable 为 false 时返回键不关闭
     */
    public static Dialog show(Context context, boolean cancelable, String message, int messageColor, String title,
            String okText, OkOnclickListner ok, String cancelText, CancelOnclickListner cancel, String neutralText,
            NeutralOnclickListner neutral, DialogInterface.OnDismissListener onDismiss) {
        // The span covers the whole message. message must not be null, because SpannableString
        // needs its length.
        SpannableString text = new SpannableString(message);
        text.setSpan(new ForegroundColorSpan(messageColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The plain message is passed first and then replaced on the shown dialog by the colored
        // text.
        AlertDialog dialog = (AlertDialog) show(context, message, title, okText, ok, cancelText, cancel, neutralText, neutral);
        dialog.setMessage(text);
        // Cancelable false blocks closing by the back key, but the buttons still close the dialog.
        dialog.setCancelable(cancelable);
        // onDismiss runs however the dialog closes: by a button, by the back key or from code.
        dialog.setOnDismissListener(onDismiss);
        return dialog;
    }
}
