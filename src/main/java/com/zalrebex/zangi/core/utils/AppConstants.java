package com.zalrebex.zangi.core.utils;

public final class AppConstants {

    /** Intent extra carrying the number of unread messages (badge updates). */
    public static final String APP_UNREAD_MESSAGN_COUNT_KEY = "com.zalrebex.runo.APP_UNREAD_MESSAGN_COUNT_KEY";

    private AppConstants() {
    }
}
