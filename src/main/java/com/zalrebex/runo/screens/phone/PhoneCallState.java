package com.zalrebex.runo.screens.phone;

/**
 * State of the call screens that other screens look at: whether a call is active (set up or
 * talking), whether a call is in progress, and whether the call screen is open.
 */
public final class PhoneCallState {

    public static volatile boolean isCallActive;
    public static volatile boolean callInProgress;
    public static volatile boolean phoneScreenOpen;

    private PhoneCallState() {
    }

    public static void setActive(boolean active) {
        isCallActive = active;
        callInProgress = active;
    }
}
