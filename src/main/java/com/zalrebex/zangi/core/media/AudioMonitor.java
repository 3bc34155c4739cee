package com.zalrebex.zangi.core.media;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of one audio device and whether that device is connected.
 */
public class AudioMonitor<L> {

    protected final List<L> listeners = new CopyOnWriteArrayList<L>();
    private boolean connected;

    public void addListener(L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
