package com.zalrebex.runo.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.screens.BaseFragmentActivity;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.signal.CallSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Server;

/**
 * Calls from the peer's stand-in, answered or declined on the call screen that the incoming-call
 * notification opens, with the call vibration setting.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private static final int CALL_NOTIFICATION = 19833892;
    private static final int ONGOING_CALL_NOTIFICATION = 19833898;

    private Server server;
    private TestPeer bob;
    private final AppDriver driver = new AppDriver();

    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        AppDriver.pointAt(server);
        driver.signIn("15550001001", "alice-pw");
        bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        server.stop();
    }

    private static String status(CallingFragmentActivity screen) {
        return ((TextView) screen.findViewById(R.id.view_call_trying_textView_info)).getText().toString();
    }

    /** The peer calls: the call rings; opening its notification shows the call screen. */
    private CallingFragmentActivity incomingCall(String callId, NotificationManager notifications) throws Exception {
        bob.send(TestPeer.json().put("type", "call").put("action", "invite").put("callId", callId).put("to", "15550001001"));
        assertEquals(callId, bob.awaitCall("ringing").path("callId").asText());
        assertTrue(driver.waitFor(() -> shadowOf(notifications).getNotification(CALL_NOTIFICATION) != null, 5000));
        shadowOf(notifications).getNotification(CALL_NOTIFICATION).contentIntent.send();
        assertTrue(driver.waitFor(() -> driver.find(CallingFragmentActivity.class) != null, 5000));
        CallingFragmentActivity screen = driver.find(CallingFragmentActivity.class);
        assertEquals(screen.getString(R.string.string_call_incoming), status(screen));
        assertFalse(screen.findViewById(R.id.vie1w_call_trying_imageButton_hang).isShown());
        return screen;
    }

    @Test
    public void incomingCallIsAnsweredEndsWhenThePeerHangsUpAndWithVibrationOffTheNextRingsStillAndIsDeclined() throws Exception {
        NotificationManager notifications = (NotificationManager) ZangiApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) ZangiApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        CallingFragmentActivity screen = incomingCall("in1", notifications);
        assertTrue(shadowOf(vibrator).isVibrating());

        screen.findViewById(R.id.call_answer_button).performClick();
        assertEquals("in1", bob.awaitCall("answer").path("callId").asText());
        assertTrue(driver.waitFor(() -> status(screen).equals(screen.getString(R.string.string_incall)), 5000));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNotNull(shadowOf(notifications).getNotification(ONGOING_CALL_NOTIFICATION));
        bob.send(TestPeer.json().put("type", "call").put("action", "hangup").put("callId", "in1"));
        assertTrue(driver.waitFor(screen::isFinishing, 5000));
        assertNull(CallSession.getActiveSession());

        // Call vibration off in the notification settings: the next call rings without vibrating.
        HomeActivity home = driver.find(HomeActivity.class);
        home.findViewById(R.id.home_tab_more).performClick();
        driver.follow();
        ((ListView) ((ViewGroup) home.findViewById(R.id.home_container)).getChildAt(0)).performItemClick(null, 1, 1);
        assertTrue(driver.waitFor(() -> driver.top() instanceof BaseFragmentActivity, 5000));
        driver.top().findViewById(R.id.call_inapp_vibrate_layout).performClick();

        CallingFragmentActivity second = incomingCall("in2", notifications);
        assertFalse(shadowOf(vibrator).isVibrating());
        second.findViewById(R.id.call_decline_button).performClick();
        assertEquals("in2", bob.awaitCall("decline").path("callId").asText());
        assertTrue(driver.waitFor(second::isFinishing, 5000));
        assertNull(CallSession.getActiveSession());
    }
}
