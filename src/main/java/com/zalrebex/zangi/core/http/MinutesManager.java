package com.zalrebex.zangi.core.http;

/**
 * Holder of the free-minutes state of the free-minutes screen. The screen creates it and uses no
 * member of it.
 */
public class MinutesManager {

    public MinutesManager() {
    }
}
