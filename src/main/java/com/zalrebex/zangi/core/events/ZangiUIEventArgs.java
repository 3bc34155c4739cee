/*
 * Carries a call-screen event across a broadcast: a session id, a UI event kind, a display name
 * and two free-form strings. It implements Parcelable directly instead of extending
 * ZangiEventArgs, so it supplies its own describeContents. Only the session id is parcelled;
 * getSession resolves the session from it.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.signal.CallSession;

/**
 * A call event for the call screen, sent as a sticky ACTION_UI_EVENT broadcast.
 */
public class ZangiUIEventArgs implements Parcelable {

    public static final String EXTRA_UI_EVENT = "com.zalrebex.zangi.UI_EVENT";

    private final String sessionId;
    private final CallUiEvent eventType;
    private final String displayName;
    private final String extra;
    private final String callInfo;

    public ZangiUIEventArgs(String sessionId, CallUiEvent eventType, String displayName, String extra, String callInfo) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.displayName = displayName;
        this.extra = extra;
        this.callInfo = callInfo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public CallUiEvent getEventType() {
        return eventType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExtra() {
        return extra;
    }

    public String getCallInfo() {
        return callInfo;
    }

    /**
     * Calls CallSession.getSession with sessionId each time it is invoked, instead of holding the
     * session object, which could not go into the parcel.
     */
    public CallSession getSession() {
        return CallSession.getSession(sessionId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the read order in CREATOR; eventType must be non-null for
        // name().
        dest.writeString(sessionId);
        dest.writeString(eventType.name());
        dest.writeString(displayName);
        dest.writeString(extra);
        dest.writeString(callInfo);
    }

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the five reads match the five writes in
            // the same order.
            return new ZangiUIEventArgs(in.readString(), CallUiEvent.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
