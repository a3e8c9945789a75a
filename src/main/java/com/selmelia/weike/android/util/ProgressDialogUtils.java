/*
 * Keeps one progress dialog helper per Context in a static weak map. instance returns the same
 * helper for the same page, so a later call can close the dialog shown earlier. dismiss closes the
 * dialog and removes the page's entry.
 */
package com.selmelia.weike.android.util;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 进度框：每个页面一个，instance 取同一个以便之后关闭
 */
public class ProgressDialogUtils {

    /**
     * Weak keys let a finished page's entry be collected even without dismiss. Access goes through
     * the class lock.
     */
    private static final Map<Context, ProgressDialogUtils> INSTANCES = new WeakHashMap<Context, ProgressDialogUtils>();

    private final Context context;
    private ProgressDialog dialog;

    private ProgressDialogUtils(Context context) {
        this.context = context;
    }

    public static synchronized ProgressDialogUtils instance(Context context) {
        ProgressDialogUtils utils = INSTANCES.get(context);
        if (utils == null) {
            utils = new ProgressDialogUtils(context);
            INSTANCES.put(context, utils);
        }
        return utils;
    }

    public void show(String message, boolean cancelable) {
        // Calling show while a dialog is visible does nothing, so the message shown doesn't
        // change.
        if (dialog == null || !dialog.isShowing()) {
            // Shows an indeterminate dialog with no title, tied to the context this helper was
            // created for.
            dialog = ProgressDialog.show(context, null, message, true, cancelable);
        }
    }

    /**
     * The context argument only chooses which map entry is removed. After that, instance for the
     * same page creates a fresh helper.
     */
    public void dismiss(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        synchronized (ProgressDialogUtils.class) {
            INSTANCES.remove(context);
        }
    }
}
