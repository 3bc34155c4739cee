/*
 * Immutable record of one signalling event, built once and only read through its getters. byteData
 * keeps the array reference it was given, so later writes to that array show through getByteData.
 */
package com.zalrebex.zangi.core;

/** One event from the signalling core: its kind, the instant-message sub-kind (or null), JSON text and optional bytes. */
public class MessageEvent {
    private final RtmpEventType eventType;
    private final InstMessageType instMessageType;
    private final String message;
    private final byte[] byteData;

    public MessageEvent(RtmpEventType eventType, InstMessageType instMessageType, String message, byte[] byteData) {
        this.eventType = eventType;
        this.instMessageType = instMessageType;
        this.message = message;
        this.byteData = byteData;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public InstMessageType getInstMessageType() {
        return instMessageType;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getByteData() {
        return byteData;
    }

    @Override
    public String toString() {
        // With a null instMessageType the slash part is left out; byteData never appears in the
        // text.
        return eventType + (instMessageType != null ? "/" + instMessageType : "") + " " + message;
    }
}
