package com.zalrebex.runo.utils;

import java.util.Locale;

/**
 * Durations as text.
 */
public class DateTimeUtils {

    /**
     * "mm:ss", or "h:mm:ss" from one hour on; 65000 ms gives "01:05".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
