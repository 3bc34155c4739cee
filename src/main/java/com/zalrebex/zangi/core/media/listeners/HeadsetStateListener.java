/*
 * Callbacks that CallAudioManager sends to these listeners on each wired-headset plug broadcast.
 */
package com.zalrebex.zangi.core.media.listeners;

public interface HeadsetStateListener extends AudioRouteListener {

    void onHeadsetConnected();

    void onHeadsetDisconnected();
}
