package com.zalrebex.runo.screens;

/**
 * Kinds of call screens.
 */
public final class Screen {

    public enum ScreenType {
        OUTGOING_CALL
    }

    private Screen() {
    }
}
