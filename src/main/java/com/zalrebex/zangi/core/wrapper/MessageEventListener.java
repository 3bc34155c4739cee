package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

/** Receives chat, receipt, presence and group events from the signalling core. */
public interface MessageEventListener {
    void onMessageEvent(MessageEvent e);
}
