package com.zalrebex.runo.utils;

import android.text.format.Formatter;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Text forms of numbers.
 */
public class FormatUtils {

    /**
     * A size in bytes as a short text such as "1.2 MB".
     */
    public static String formatFileSize(long bytes) {
        return Formatter.formatShortFileSize(ZangiApplication.getContext(), bytes);
    }
}
