/*
 * Creates, shows and styles the app's alert dialogs and short toasts, and keeps a record of the
 * alert dialogs that are open. Every show method starts from createBuilder and fills in texts and
 * listeners. It then hands the builder to the private show, which creates the dialog, records it
 * in the shared shown list, shows it and colours its buttons. A dismiss listener installed by show
 * takes each dialog out of the list again, which is how dismissDialog and dismissAll find the
 * dialogs still open. A dialog built outside show is never recorded.
 */
package com.zalrebex.runo.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalrebex.runo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and shows the app's alert dialogs with one look. Dialogs shown here are remembered until
 * dismissed, so that dismissDialog (the last one) and dismissAll can close them.
 */
public final class DialogUtils {

    /**
     * Dialogs in the order show displayed them, so the last entry is the newest; static, so all
     * callers share one list for the life of the process.
     */
    private static final List<AlertDialog> shown = new ArrayList<AlertDialog>();

    private DialogUtils() {
    }

    /**
     * A plain builder with no button styling and no tracking; only dialogs passed through show get
     * both.
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /** Colours the buttons of a shown dialog with the app's dialog button colour. */
    public static void styleDialog(AlertDialog dialog) {
        int color = ContextCompat.getColor(dialog.getContext(), R.color.dialog_button_color);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            // getButton returns null until the dialog has been shown, so styling must run after
            // show, and the check skips any button that is not returned.
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    private static AlertDialog show(AlertDialog.Builder builder, boolean cancelable) {
        // Set on the builder so that create copies it into the dialog; false keeps Back and
        // outside taps from cancelling it.
        builder.setCancelable(cancelable);
        final AlertDialog dialog = builder.create();
        // Replaces any dismiss listener given to the builder, so the dialog leaves shown however
        // it closes: by a button, by a cancel, or through the dismiss methods below.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                shown.remove(dialog);
            }
        });
        // Recorded before show so that the dialog is in the list for as long as it is on screen.
        shown.add(dialog);
        dialog.show();
        // Comes after show, because before it the buttons are not there to colour.
        styleDialog(dialog);
        return dialog;
    }

    /** Title (0 = none), message, a positive and a negative button. */
    public static AlertDialog showAlert(Context context, int title, int message, int positiveText, int negativeText,
                                        DialogInterface.OnClickListener positiveListener,
                                        DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog.Builder builder = createBuilder(context);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        return show(builder, cancelable);
    }



    /** Positive, neutral and negative buttons, in that order of arguments. */
    public static AlertDialog showThreeButtonAlert(Context context, int title, int message, int positiveText, int neutralText,
                                                   int negativeText, DialogInterface.OnClickListener positiveListener,
                                                   DialogInterface.OnClickListener neutralListener,
                                                   DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog.Builder builder = createBuilder(context);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNeutralButton(neutralText, neutralListener);
        builder.setNegativeButton(negativeText, negativeListener);
        return show(builder, cancelable);
    }

    /** A message with one button. */
    public static AlertDialog showInfoDialog(Context context, int title, int message, int buttonText,
                                             DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = createBuilder(context);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, listener);
        return show(builder, cancelable);
    }

    /** Title, message and a view of the caller's (which brings its own buttons). */
    public static AlertDialog showCustomViewDialog(Context context, int title, String message, View view, boolean cancelable) {
        AlertDialog.Builder builder = createBuilder(context);
        // Unlike the other show methods, the title is always set here and 0 does not mean no
        // title.
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(view);
        return show(builder, cancelable);
    }

    /** Closes the dialog shown last. */
    public static void dismissDialog() {
        // With an empty list there is nothing to close; otherwise the newest dialog is dismissed
        // and its dismiss listener takes it out of the list.
        if (!shown.isEmpty()) {
            shown.get(shown.size() - 1).dismiss();
        }
    }

    public static void dismissAll() {
        // Iterates over a copy because each dismiss fires the listener that removes that dialog
        // from shown, which would otherwise change the list while it is being walked.
        for (AlertDialog dialog : new ArrayList<AlertDialog>(shown)) {
            dialog.dismiss();
        }
    }

    public static void showToast(Context context, int message, boolean longDuration) {
        // longDuration true gives LENGTH_LONG, false gives LENGTH_SHORT.
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
