package com.zalrebex.runo.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Locale;

/**
 * Screen sizes and dp conversions, and setting a text with every match of a search key
 * highlighted.
 */
public final class DimenUtils {

    private static final int HIGHLIGHT_COLOR = 0x66FFC107;

    private DimenUtils() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int toPixels(float dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /** A dimension already in pixels (from getDimension), rounded to whole pixels. */
    public static int convertDimension(float px, Resources resources) {
        return Math.round(px);
    }

    /** {width, height} of the app's window area in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** {width, height} of the whole display in pixels, system bars included. */
    public static int[] getRealScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    /** An ARGB_8888 copy of the bitmap, as notification icons need. */
    public static Bitmap toBitmap(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The name trimmed with inner runs of blanks made one space; "" for null. */
    public static String normalizeName(String name) {
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }

    /**
     * Sets the text with every case-insensitive match of highlight on a highlight background.
     * Spans already in the text (smiles, links) are kept.
     */
    public static void setHighlightedText(TextView view, CharSequence text, String highlight, TextView.BufferType type) {
        if (text == null) {
            text = "";
        }
        if (highlight == null || highlight.isEmpty()) {
            view.setText(text, type);
            return;
        }
        Spannable spannable = new SpannableString(text);
        String lower = text.toString().toLowerCase(Locale.getDefault());
        String key = highlight.toLowerCase(Locale.getDefault());
        int start = lower.indexOf(key);
        while (start >= 0) {
            spannable.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), start, start + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lower.indexOf(key, start + key.length());
        }
        view.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    public static void highlightText(TextView view, CharSequence text, String highlight, TextView.BufferType type) {
        setHighlightedText(view, text, highlight, type);
    }

    public static void setSearchHighlightedText(TextView view, CharSequence text, String highlight, TextView.BufferType type) {
        setHighlightedText(view, text, highlight, type);
    }

    public static void setTextWithHighlight(TextView view, CharSequence text, String highlight, TextView.BufferType type) {
        setHighlightedText(view, text, highlight, type);
    }

    public static void setSpannedText(TextView view, CharSequence text, String highlight, TextView.BufferType type) {
        setHighlightedText(view, text, highlight, type);
    }
}
