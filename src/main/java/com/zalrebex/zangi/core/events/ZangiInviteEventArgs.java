/*
 * Carries one call event of the signalling link across a broadcast: the session id, the event
 * kind, whether the call is still active, and a free-form extra string. writeToParcel and CREATOR
 * must keep the same field order. Both enums travel as their name() and are read back with
 * valueOf, so a written name must still match a constant of the reading enum.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

import com.zalrebex.zangi.core.media.CallStateChecker;

/**
 * A call event from the signalling link, sent with ACTION_INVITE_EVENT.
 */
public class ZangiInviteEventArgs extends ZangiEventArgs {

    /**
     * Broadcast action that receivers filter on to get these events; the args themselves travel
     * under ZangiEventArgs.EXTRA_EVENT_ARGS.
     */
    public static final String ACTION_INVITE_EVENT = "com.zalrebex.runo.ACTION_INVITE_EVENT";

    public enum EventType {
        INPROGRESS, OUTGOING, RINGING, MEDIA_UPDATED, EARLY_MEDIA, CONNECTED, VIDEO_ON, TERMWAIT, TERMINATED,
        REMOTE_HOLD, LOCAL_HOLD_OK, REMOTE_RESUME, LOCAL_RESUME_OK, INCOMING, UNAVAILABLE, REQUEST_TIME_OUT,
        NOT_FOUND, NOCREDIT, CLOSE_CALL_RESULT, INFO, BUSY, CLOSE_ANSWERING, NO_AUDIO, AUDIO, RESULT_CALL,
        POOR_CONNECTION, FAILED, INCOMPLETEADDRESS
    }

    private final String sessionId;
    private final EventType eventType;
    private final CallStateChecker callStateChecker;
    private final String extra;

    public ZangiInviteEventArgs(String sessionId, EventType eventType, CallStateChecker callStateChecker, String extra) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.callStateChecker = callStateChecker;
        this.extra = extra;
    }

    public String getSessionId() {
        return sessionId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public CallStateChecker getCallStateChecker() {
        return callStateChecker;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the read order in createFromParcel: session id, event, checker, extra.
        dest.writeString(sessionId);
        // name() needs a non-null eventType and callStateChecker; sessionId and extra may be null,
        // because writeString accepts null.
        dest.writeString(eventType.name());
        dest.writeString(callStateChecker.name());
        dest.writeString(extra);
    }

    public static final Creator<ZangiInviteEventArgs> CREATOR = new Creator<ZangiInviteEventArgs>() {
        @Override
        public ZangiInviteEventArgs createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads follow the write
            // order; a string that names no constant makes valueOf throw IllegalArgumentException.
            return new ZangiInviteEventArgs(in.readString(), EventType.valueOf(in.readString()),
                    CallStateChecker.valueOf(in.readString()), in.readString());
        }

        @Override
        public ZangiInviteEventArgs[] newArray(int size) {
            return new ZangiInviteEventArgs[size];
        }
    };
}
