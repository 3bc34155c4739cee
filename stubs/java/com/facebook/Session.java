// Stand-in for the Facebook SDK 3.x Session (the SDK is not usable here): a session that never
// opens, with only the members the app calls.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }

    public String getAccessToken() {
        return null;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>();
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
