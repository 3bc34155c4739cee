/*
 * Static shortcuts that hand text to the system clipboard and a number to the dialer, working only
 * on the Context or Activity passed in and keeping no state.
 */
package com.zalrebex.runo.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hand-offs to the system.
 */
public class ActivityHelper {

    public static void copyToClipboard(Context context, String label, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Opens the phone's dialer with the number filled in.
     */
    public static void dialNumber(String number, Activity activity) {
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still places
        // the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
