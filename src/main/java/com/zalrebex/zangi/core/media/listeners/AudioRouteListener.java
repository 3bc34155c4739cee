package com.zalrebex.zangi.core.media.listeners;

/**
 * Audio route events every route listener gets.
 */
public interface AudioRouteListener {

    /** No output device is available any more. */
    void onNoAudioDevice();

    /** An audio event that changes nothing on screen. */
    void onAudioEventNone();

    /** The route went back to its start (earpiece, speaker off). */
    void onAudioReset();
}
