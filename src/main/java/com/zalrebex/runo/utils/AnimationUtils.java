package com.zalrebex.runo.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.html.HtmlImageGetter;
import com.zalrebex.zangi.core.enums.FileExtensionType;

import java.util.Locale;

/**
 * Text view helpers of the message rows: marquee lines, smile spans on the text baseline,
 * text measuring, and the icon and label of a file message.
 */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    /** One line that scrolls when it is too long. */
    public static void setMarquee(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setMarqueeRepeatLimit(-1);
        view.setSelected(true);
    }

    /** One line cut with an ellipsis at the end. */
    public static void setupTextView(TextView view) {
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Puts the smile images of a parsed HTML text on the text baseline (Html.fromHtml aligns them
     * to the bottom of the line). The builder holds the HTML the text was parsed from.
     */
    public static void applySpans(StringBuilder html, Spanned spanned) {
        if (!(spanned instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable) spanned;
        for (ImageSpan span : spannable.getSpans(0, spannable.length(), ImageSpan.class)) {
            if (span.getVerticalAlignment() == DynamicDrawableSpan.ALIGN_BASELINE) {
                continue;
            }
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            Drawable drawable = span.getDrawable();
            spannable.removeSpan(span);
            spannable.setSpan(new ImageSpan(drawable, span.getSource(), DynamicDrawableSpan.ALIGN_BASELINE), start, end, flags);
        }
    }

    public static void fixSmileSpans(StringBuilder html, Spanned spanned) {
        applySpans(html, spanned);
    }

    public static void setSpannedText(StringBuilder html, Spanned spanned) {
        applySpans(html, spanned);
    }

    public static void applyAnimatedSpans(StringBuilder html, Spanned spanned) {
        applySpans(html, spanned);
    }

    /** Sets a message text, drawing its smiles. */
    public static void setMessageText(String message, TextView view) {
        StringBuilder html = new StringBuilder();
        if (DateUtils.replaceSmiles(message, html)) {
            Spanned spanned = Html.fromHtml(html.toString(), new HtmlImageGetter(view.getResources(), false), null);
            applySpans(html, spanned);
            view.setText(spanned);
        } else {
            view.setText(message);
        }
    }

    /** Width in pixels of the text at the given text size (pixels). */
    public static float measureText(CharSequence text, float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return text == null ? 0 : paint.measureText(text, 0, text.length());
    }

    public static float measureText(CharSequence text, float textSize, Context context) {
        return measureText(text, textSize);
    }

    /** Multi-line messages are laid out with the time under the text. */
    public static boolean requiresVerticalLayout(String message) {
        return message != null && message.indexOf('\n') >= 0;
    }

    /** The text without the given character at its end. */
    public static String removeCharacter(String text, Character character) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == character.charValue()) {
            end--;
        }
        return text.substring(0, end);
    }

    public static void setFileIcon(ImageView view, FileExtensionType type) {
        int icon;
        switch (type) {
            case AUDIO:
                icon = R.drawable.file_icon_audio;
                break;
            case VIDEO:
                icon = R.drawable.file_icon_video;
                break;
            case IMAGE:
                icon = R.drawable.file_icon_image;
                break;
            case DOCUMENT:
                icon = R.drawable.file_icon_document;
                break;
            case ARCHIVE:
                icon = R.drawable.file_icon_archive;
                break;
            default:
                icon = R.drawable.file_icon_other;
                break;
        }
        view.setImageResource(icon);
    }

    /** The extension in capitals, e.g. "PDF". */
    public static String getFileTypeLabel(FileExtensionType type, String extension) {
        return extension == null ? "" : extension.toUpperCase(Locale.US);
    }

    /** A name for a file of this kind, e.g. "Document (.pdf)". */
    public static String getFileName(FileExtensionType type, String extension) {
        String kind;
        switch (type) {
            case AUDIO:
                kind = "Audio";
                break;
            case VIDEO:
                kind = "Video";
                break;
            case IMAGE:
                kind = "Image";
                break;
            case DOCUMENT:
                kind = "Document";
                break;
            case ARCHIVE:
                kind = "Archive";
                break;
            default:
                kind = "File";
                break;
        }
        return extension == null || extension.isEmpty() ? kind : kind + " (." + extension + ")";
    }
}
