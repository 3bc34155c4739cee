/*
 * Tracks one call's direction and its flags (video, hold, connected, speaker, ended), and keeps
 * every constructed call in a static thread-safe map keyed by session id. The constructor
 * registers the call and removeSession marks it ended and drops it. The static queries scan the
 * map for calls whose ended flag is still false.
 */
package com.zalrebex.zangi.core.signal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One call, from invite to hang-up, kept in a registry by its session id until it is removed.
 */
public class CallSession {

    /**
     * Filled only by the constructor and emptied only by removeSession; a call ended through
     * setEnded stays here, which is why the scans below test the ended flag.
     */
    private static final Map<String, CallSession> sessions = new ConcurrentHashMap<>();

    private final String sessionId;
    private final String remoteNumber;
    private final boolean incoming;
    private final boolean callOut;
    private String displayName;
    private boolean videoCall;
    private boolean localHeld;
    private boolean remoteHeld;
    private boolean ended;
    private boolean connected;
    private boolean speakerOn;

    public CallSession(String sessionId, String remoteNumber, String displayName, boolean incoming, boolean callOut) {
        this.sessionId = sessionId;
        this.remoteNumber = remoteNumber;
        this.displayName = displayName;
        this.incoming = incoming;
        this.callOut = callOut;
        // Registration happens here, so a new call with an id already in use replaces the earlier
        // call in the map.
        sessions.put(sessionId, this);
    }

    public static CallSession getSession(String sessionId) {
        // A null id returns null at once, since ConcurrentHashMap.get throws on a null key.
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public static void removeSession(CallSession session) {
        if (session != null) {
            // Marked ended before removal, so any reference still held elsewhere reports isEnded
            // true.
            session.ended = true;
            sessions.remove(session.sessionId);
        }
    }

    public static boolean hasActiveSession() {
        return getActiveSession() != null;
    }

    /**
     * The call that is not ended yet, or null.
     */
    public static CallSession getActiveSession() {
        // With two calls not ended, which one is returned follows the map's iteration order, not
        // the order of creation.
        for (CallSession session : sessions.values()) {
            if (!session.ended) {
                return session;
            }
        }
        return null;
    }

    public static boolean hasIncomingSession() {
        for (CallSession session : sessions.values()) {
            if (!session.ended && session.incoming) {
                return true;
            }
        }
        return false;
    }



    public static int getCallCount() {
        // Counts every registered call, including ones set ended through setEnded but not yet
        // removed.
        return sessions.size();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCallInfo() {
        return remoteNumber;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isOutgoing() {
        // Derived only from incoming, whatever callOut holds.
        return !incoming;
    }

    public boolean isCallOut() {
        return callOut;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public boolean isLocalHeld() {
        return localHeld;
    }

    public boolean isRemoteHeld() {
        return remoteHeld;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    /** Whether the call was answered. */
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }
}
