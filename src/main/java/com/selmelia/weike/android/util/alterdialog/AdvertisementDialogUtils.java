/*
 * Builds an untitled dialog in code: a vertical layout with the ad picture from picUrl on top and
 * a close button below. It shows the dialog and returns it. Clicks go to the caller's listeners
 * together with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. Nothing here dismisses the
 * dialog, so the listeners decide whether it closes.
 */
package com.selmelia.weike.android.util.alterdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.util.BitmapUtils;

/**
 * 广告弹窗：广告图（有链接时点图即确定）和关闭按钮
 */
public class AdvertisementDialogUtils {

    /**
     * Called when the ad picture is clicked, and set up only when linkUrl is not empty.
     */
    public interface OkOnclickListner {
        void onClick(View view, DialogInterface dialog, int which);
    }

    /**
     * Called when the close button is clicked.
     */
    public interface CancelOnclickListner {
        void onClick(View view, DialogInterface dialog, int which);
    }

    public static Dialog show(Context context, boolean cancelable, String picUrl, String linkUrl,
            final OkOnclickListner okListener, final CancelOnclickListner cancelListener) {
        final Dialog dialog = new Dialog(context);
        // Must come before setContentView, because window features can't be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(context);
        // Keeps the picture's aspect ratio inside the full-width, wrap-height layout params added
        // below.
        image.setAdjustViewBounds(true);
        BitmapUtils.loadImg4Url(context, image, picUrl, ImageEnums.BANNER_M);
        // Without a link the picture isn't clickable. linkUrl itself isn't passed to okListener,
        // so the listener must already know the link.
        if (!Validators.isEmpty(linkUrl)) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okListener.onClick(v, dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
        Button close = new Button(context);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancelListener must not be null, because the close button always calls it.
                cancelListener.onClick(v, dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(close);
        dialog.setContentView(layout);
        // With cancelable false, the back key doesn't close the dialog; only the listeners can.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
