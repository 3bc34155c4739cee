/*
 * Places, answers, declines and ends calls through static ZangiWrapper methods, and receives the
 * link's call signals through the CallListener callback that the constructor registers. Most paths
 * finish in post, which looks up the CallSession for the call id and broadcasts an
 * ACTION_INVITE_EVENT intent carrying the event type and whether that session is still active. A
 * CallSession is constructed both for an outgoing call and for an incoming invite, and
 * CallSession's static lookups answer isInCall and hasIncomingCall. A missed-call signal bypasses
 * post: it bumps a stored counter and sends a broadcast of its own.
 */
package com.zalrebex.zangi.core.services;

import android.content.Intent;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.media.CallStateChecker;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * Places and ends calls over the signalling link and turns the call signals that come back into
 * the ACTION_INVITE_EVENT broadcasts the native service handles.
 */
public class CallService implements ZangiWrapper.CallListener {

    /**
     * Registration happens here, so onCallEvent sees no signals before a CallService has been
     * constructed.
     */
    public CallService() {
        ZangiWrapper.setCallCallBack(this);
    }

    public boolean isInCall() {
        return CallSession.hasActiveSession();
    }

    public boolean hasIncomingCall() {
        return CallSession.hasIncomingSession();
    }

    /**
     * Calls the number; a number of no app user is a call out. False while another call is on.
     */
    public boolean makeCall(String number) {
        if (CallSession.hasActiveSession()) {
            return false;
        }
        // The id is the text call followed by the current millisecond clock value, and the same id
        // is used for the session, the wrapper and the broadcast.
        String callId = "call" + System.currentTimeMillis();
        // The call-out flag is decided once and passed both to the session and to the wrapper.
        boolean callOut = !ContactNameFormatter.isZangiNumber(number);
        // The fourth argument is false here, whereas an invite in onCallEvent passes true.
        new CallSession(callId, number, number, false, callOut);
        CoreEngine.getInstance().getRecentService().addCall(number, false);
        ZangiWrapper.makeCall(callId, number, callOut);
        post(callId, ZangiInviteEventArgs.EventType.OUTGOING);
        return true;
    }

    /**
     * Always returns true; the TERMINATED event reports ENDED only if the session already reads as
     * ended when post checks it.
     */
    public boolean hangUp(CallSession session) {
        ZangiWrapper.hangupCall(session.getSessionId());
        post(session.getSessionId(), ZangiInviteEventArgs.EventType.TERMINATED);
        return true;
    }

    /** Answers the incoming call: the ringing stops and the call connects. */
    public void answerCall(CallSession session) {
        // The ringtone is stopped before the wrapper answers, so ringing does not overlap the
        // connected call.
        CoreEngine.getInstance().getCallSoundPlayer().stopRingtone();
        ZangiWrapper.answerCall(session.getSessionId());
        post(session.getSessionId(), ZangiInviteEventArgs.EventType.CONNECTED);
    }

    /** Declines the incoming call: the caller hears busy. */
    public void declineCall(CallSession session) {
        ZangiWrapper.declineCall(session.getSessionId());
        post(session.getSessionId(), ZangiInviteEventArgs.EventType.TERMINATED);
    }

    @Override
    public void onCallEvent(String action, String callId, String peer) {
        // Switching on a String throws NullPointerException when action is null.
        switch (action) {
            case "invite":
                new CallSession(callId, peer, peer, true, false);
                CoreEngine.getInstance().getRecentService().addCall(peer, true);
                // Ringing is sent back to the caller before the INCOMING broadcast goes out.
                ZangiWrapper.sendRinging(callId);
                post(callId, ZangiInviteEventArgs.EventType.INCOMING);
                break;
            case "ringing":
                post(callId, ZangiInviteEventArgs.EventType.RINGING);
                break;
            case "answer":
                post(callId, ZangiInviteEventArgs.EventType.CONNECTED);
                break;
            case "decline":
                post(callId, ZangiInviteEventArgs.EventType.BUSY);
                break;
            case "missed":
                // The missed-call push: one more missed call, told with the caller's number.
                ConfigurationService config = CoreEngine.getInstance().getConfigurationService();
                // The counter defaults to 0, so the first missed call stores 1 and a stored 2
                // becomes 3.
                config.putInt(AppConfig.missedCallsTitle, config.getInt(AppConfig.missedCallsTitle, 0) + 1);
                Intent missed = new Intent(AppConfig.missedPushNotifyAction);
                missed.putExtra(AppConfig.missedCallDisplayNumberAction, peer);
                ZangiApplication.getContext().sendBroadcast(missed);
                break;
            case "nocredit":
                post(callId, ZangiInviteEventArgs.EventType.NOCREDIT);
                break;
            // Any action not listed above, including unrecognised ones, is reported as TERMINATED.
            default:
                post(callId, ZangiInviteEventArgs.EventType.TERMINATED);
                break;
        }
    }

    private void post(String callId, ZangiInviteEventArgs.EventType type) {
        CallSession session = CallSession.getSession(callId);
        // ENDED is reported both when no session exists for the id and when the session has ended.
        CallStateChecker state = session != null && !session.isEnded() ? CallStateChecker.ACTIVE : CallStateChecker.ENDED;
        Intent intent = new Intent(ZangiInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(ZangiEventArgs.EXTRA_EVENT_ARGS, new ZangiInviteEventArgs(callId, type, state, null));
        ZangiApplication.getContext().sendBroadcast(intent);
    }
}
