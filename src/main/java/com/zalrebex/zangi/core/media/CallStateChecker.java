package com.zalrebex.zangi.core.media;

/**
 * Whether the call an event belongs to is still going on when the event is handled.
 */
public enum CallStateChecker {
    ACTIVE, ENDED;

    public static boolean isActive(CallStateChecker state) {
        return state == ACTIVE;
    }
}
