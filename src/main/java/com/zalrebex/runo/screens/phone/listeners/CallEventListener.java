package com.zalrebex.runo.screens.phone.listeners;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

/**
 * A call screen that gets the call's UI events from its host.
 */
public interface CallEventListener {

    void onUiEvent(ZangiUIEventArgs event);
}
