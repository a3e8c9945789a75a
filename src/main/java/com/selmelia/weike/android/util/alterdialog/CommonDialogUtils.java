package com.selmelia.weike.android.util.alterdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
                    if (ok != null) {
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
        return builder.show();
    }
}
