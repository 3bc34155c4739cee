package com.zalrebex.zangi.core.utils;

public final class GcmKeys {

    /** Settings key of the push registration id. */
    public static final String REGISTRATION_ID = "com.zalrebex.runo.GCM_REGISTRATION_ID";

    private GcmKeys() {
    }
}
