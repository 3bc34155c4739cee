/*
 * Keeps at most one progress dialog, in a static field shared by the whole app.
 */
package com.zalrebex.runo.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * One app-wide progress dialog: show replaces the one shown, dismiss closes it.
 */
public final class ProgressDialogUtils {

    private static ProgressDialog dialog;

    private ProgressDialogUtils() {
    }

    public static void show(Context context, String title, String message, boolean indeterminate, boolean cancelable,
                            DialogInterface.OnCancelListener cancelListener) {
        // Closes the current dialog first, so that two calls never leave two dialogs open.
        dismiss();
        dialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Cleared even when the dialog was no longer showing, so a later dismiss does nothing.
            dialog = null;
        }
    }
}
