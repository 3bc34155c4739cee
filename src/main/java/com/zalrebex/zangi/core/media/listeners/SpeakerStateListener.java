package com.zalrebex.zangi.core.media.listeners;

public interface SpeakerStateListener extends AudioRouteListener {

    void onSpeakerSelected();

    /** The speaker was switched by someone else; the listener reads the state again. */
    void updateSpeakerState();
}
