package com.zalrebex.runo.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.zalrebex.runo.AbstractZangiActivity;
import com.zalrebex.runo.R;
import com.zalrebex.runo.launcher.ChatLauncher;
import com.zalrebex.runo.screens.phone.OutgoingCallScreen;
import com.zalrebex.runo.screens.phone.PhoneCallState;
import com.zalrebex.runo.screens.phone.listeners.CallEventListener;
import com.zalrebex.zangi.core.events.CallUiEvent;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.signal.CallSession;

/**
 * Host of the call screens. It shows the outgoing-call screen for the current call and hands it
 * the call's UI events, which NativeService sends as the sticky broadcast ACTION_UI_EVENT; events
 * of another call are dropped. Started by the navigator's showCallScreen (with EXTRA_CALL_NUMBER it
 * places that call first) and by the call notifications,
 * incoming, dialing and ongoing (extra "action" = 2).
 */
public class CallingFragmentActivity extends AbstractZangiActivity {

    public static final String ACTION_UI_EVENT = "com.zalrebex.runo.ACTION_UI_EVENT";

    /** Extra: the number to call; the screen places the call when it comes up. */
    public static final String EXTRA_CALL_NUMBER = "com.zalrebex.runo.CALL_NUMBER";

    private static CallingFragmentActivity instance;

    /** The id of the call this screen shows. */
    private String sessionId;

    /** Whether the chat opened from a video call shows its call buttons. */
    public static boolean chatScreenButtonsState;

    private final BroadcastReceiver uiEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZangiUIEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_UI_EVENT);
            // The session of an ending event is already removed, so the call is known by its id.
            if (args == null || !args.getSessionId().equals(sessionId)) {
                return;
            }
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.call_screen_container);
            if (fragment instanceof CallEventListener) {
                ((CallEventListener) fragment).onUiEvent(args);
            }
            // A declined call: the screen shows the busy text of a call that is gone and closes.
            if (args.getEventType() == CallUiEvent.BUSY && fragment instanceof OutgoingCallScreen) {
                ((OutgoingCallScreen) fragment).updateCallStatus();
            }
        }
    };

    public static CallingFragmentActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.call_screen_container);
        setContentView(container);
        String number = getIntent().getStringExtra(EXTRA_CALL_NUMBER);
        if (number != null && savedInstanceState == null) {
            getEngine().getCallService().makeCall(number);
        }
        CallSession session = CallSession.getActiveSession();
        if (session != null) {
            sessionId = session.getSessionId();
        }
        if (savedInstanceState == null) {
            // The screen gets the session now: its first UI event may come after the call ended.
            OutgoingCallScreen screen = new OutgoingCallScreen();
            screen.setAvSession(session);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.call_screen_container, screen)
                    .commit();
        }
        IntentFilter filter = new IntentFilter(ACTION_UI_EVENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uiEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uiEventReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PhoneCallState.phoneScreenOpen = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PhoneCallState.phoneScreenOpen = false;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(uiEventReceiver);
        if (instance == this) {
            instance = null;
            ChatLauncher.setCallScreenVisible(false);
        }
        super.onDestroy();
    }
}
