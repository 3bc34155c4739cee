package com.zalrebex.runo.utils;

/**
 * Small conversions for the chat screen.
 */
public class Utils {

    /**
     * The user part of a jid: "37491000000@host/res" gives "37491000000".
     */
    public static String extractNumber(String jid) {
        int end = jid.indexOf('@');
        if (end < 0) {
            end = jid.indexOf('/');
        }
        return end < 0 ? jid : jid.substring(0, end);
    }

    public static int millisToSeconds(long millis) {
        return (int) (millis / 1000);
    }
}
