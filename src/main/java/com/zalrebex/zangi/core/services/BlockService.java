package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.CoreEngine;

/**
 * Blocked numbers, kept in the settings store as one comma-separated list of E.164 numbers.
 */
public class BlockService {

    private static final String BLOCKED_NUMBERS = "com.zalrebex.runo.BLOCKED_NUMBERS";

    /**
     * Returns the number when it is blocked, otherwise null.
     */
    public String getBlockedNumber(String number) {
        String blocked = CoreEngine.getInstance().getConfigurationService().getString(BLOCKED_NUMBERS, "");
        for (String item : blocked.split(",")) {
            if (item.equals(number)) {
                return item;
            }
        }
        return null;
    }
}
