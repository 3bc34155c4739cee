/*
 * Static string helpers: a null-or-empty test, long parsing that falls back to a default, and four
 * getters that each return the same shared empty constant.
 */
package com.zalrebex.zangi.core.d;

public final class StringUtils {

    private static final String EMPTY = "";

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * The value parsed as a long, or defaultValue when it is not a number.
     */
    public static long toLong(String value, long defaultValue) {
        // parseLong also throws NumberFormatException for null and for values beyond the long
        // range, so those give defaultValue too.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String emptyString() {
        return EMPTY;
    }

    public static String emptyText() {
        return EMPTY;
    }

    public static String getEmpty() {
        return EMPTY;
    }

    public static String getEmptyString() {
        return EMPTY;
    }
}
