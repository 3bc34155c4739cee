/*
 * Runs a whole call scenario in one test, on top of SignedInScenario's signed-in driver and
 * scripted peer. First comes an outgoing app call from a chat: it rings, toggles the speaker, is
 * answered, and is hung up. A second outgoing call is declined by the peer. Then come two incoming
 * calls: one is answered and later hung up by the peer, and the other is declined after call
 * vibration is switched off. callFromChat and incomingCall bring up the call screen for each
 * direction, and status reads its info line, which the checks compare against string resources.
 * The order matters: each call ends with no active CallSession before the next starts, and the
 * vibration setting changed on the settings screen carries into the last call.
 */
package com.zalrebex.runo.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.runo.AddressBook;
import com.zalrebex.runo.R;
import com.zalrebex.runo.SignedInScenario;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.launcher.ChatLauncher;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.signal.CallSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A call from the chat's header through CallService, NativeService and the call screen, with the
 * peer's stand-in ringing, answering, declining and getting the hang-up; then calls from the peer,
 * answered or declined on the call screen that the incoming-call notification opens, with the call
 * vibration setting.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends SignedInScenario {

    /**
     * Notification ids that the ringing or dialing call and the call in progress are expected to
     * use; the test looks them up by id in Robolectric's shadow NotificationManager.
     */
    private static final int CALL_NOTIFICATION = 19833892;
    private static final int ONGOING_CALL_NOTIFICATION = 19833898;

    {
        // Instance initializer: the contact is added when the test instance is constructed, ahead
        // of any @Before or test method, so it is present when the contact service later marks it
        // as an app user.
        AddressBook.add(1, "Bob Stone", "+1 555 000 1002");
    }

    /** Taps the chat header's call button and returns the call screen that comes up. */
    private CallingFragmentActivity callFromChat() throws Exception {
        // The first fragment of the conversation screen is cast to ConversationFragment; the cast
        // fails if another fragment comes first.
        ConversationFragment chat = (ConversationFragment) driver.find(ConversationActivity.class)
                .getSupportFragmentManager().getFragments().get(0);
        // The current instance is remembered so that the wait below accepts only a newly created
        // call screen; on the second call, the first call's screen could otherwise satisfy a plain
        // non-null check.
        CallingFragmentActivity previous = CallingFragmentActivity.getInstance();
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.contact_call_button));
        assertTrue(driver.waitFor(() -> CallingFragmentActivity.getInstance() != null
                && CallingFragmentActivity.getInstance() != previous, 5000));
        return CallingFragmentActivity.getInstance();
    }

    /**
     * Reads the call screen's info line, which shows the calling, ringing, in-call, incoming, busy
     * and ended texts that the checks compare.
     */
    private static String status(CallingFragmentActivity screen) {
        return ((TextView) screen.findViewById(R.id.view_call_trying_textView_info)).getText().toString();
    }

    /** The peer calls: the call rings; opening its notification shows the call screen. */
    private CallingFragmentActivity incomingCall(String callId, NotificationManager notifications) throws Exception {
        // The peer invites the signed-in user's number, and the app must answer with a ringing
        // message carrying the same call id before the notification is looked for.
        bob.send(TestPeer.json().put("type", "call").put("action", "invite").put("callId", callId).put("to", "15550001001"));
        assertEquals(callId, bob.awaitCall("ringing").path("callId").asText());
        // The ringing call is posted under CALL_NOTIFICATION; sending its content intent opens the
        // call screen the way a tap on the notification would.
        assertTrue(driver.waitFor(() -> shadowOf(notifications).getNotification(OutgoingCallTest.CALL_NOTIFICATION) != null, 5000));
        shadowOf(notifications).getNotification(OutgoingCallTest.CALL_NOTIFICATION).contentIntent.send();
        CallingFragmentActivity screen = driver.await(CallingFragmentActivity.class);
        assertEquals(screen.getString(R.string.string_call_incoming), OutgoingCallTest.status(screen));
        // An incoming call that is not yet answered shows no hang-up button.
        assertFalse(screen.findViewById(R.id.vie1w_call_trying_imageButton_hang).isShown());
        return screen;
    }

    @Test
    public void callRingsSwitchesSpeakerIsAnsweredHangsUpOnBothSidesEndsWhenDeclinedAndIncomingCallsRingWithTheVibrationSetting() throws Exception {
        NotificationManager notifications = (NotificationManager) ZangiApplication.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) ZangiApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        AudioManager audio = (AudioManager) ZangiApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // bob, in the address book, is known as an app user once the backend has said so: an app call, no call-out
        assertTrue(driver.waitFor(() -> CoreEngine.getInstance().getContactService().getContactByNumber("15550001002").isZangi(), 10000));
        ChatLauncher.openChat(driver.find(HomeActivity.class), "15550001002", null);
        driver.await(ConversationActivity.class);

        CallingFragmentActivity screen = callFromChat();
        // Right after the tap, the status reads calling and the dialing notification is already
        // posted, under the same id that a ringing incoming call uses.
        assertEquals(screen.getString(R.string.calling), status(screen));
        assertNotNull(shadowOf(notifications).getNotification(CALL_NOTIFICATION));
        // The invite the peer receives is a Jackson JsonNode; from must be the signed-in number,
        // and callOut false marks an app-to-app call rather than a call out.
        com.fasterxml.jackson.databind.JsonNode invite = bob.awaitCall("invite");
        assertEquals("15550001001", invite.path("from").asText());
        assertFalse(invite.path("callOut").asBoolean());
        String callId = invite.path("callId").asText();
        // The call id the app put in the invite is the id of the active CallSession; the peer's
        // later messages carry it to reach this session.
        assertEquals(callId, CallSession.getActiveSession().getSessionId());

        // The peer's ringing message moves the status from the calling text to the ringing text.
        bob.send(TestPeer.json().put("type", "call").put("action", "ringing").put("callId", callId));
        assertTrue(driver.waitFor(() -> status(screen).equals(screen.getString(R.string.ringing_txt)), 5000));

        // Each click on the speaker flips both the AudioManager speakerphone state and the icon;
        // the icon is checked through the resource id that Robolectric records for the drawable.
        ImageView speaker = screen.findViewById(R.id.video_phone_speaker);
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speaker_select, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speaker, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        // The peer answers: the ongoing-call notification, which opens the call screen, replaces the dialing one.
        bob.send(TestPeer.json().put("type", "call").put("action", "answer").put("callId", callId));
        // The answer is handled asynchronously, so the ongoing notification and the in-call text
        // are each waited for; by then the dialing notification must already be cancelled.
        assertTrue(driver.waitFor(() -> shadowOf(notifications).getNotification(ONGOING_CALL_NOTIFICATION) != null, 5000));
        assertNull(shadowOf(notifications).getNotification(CALL_NOTIFICATION));
        assertTrue(driver.waitFor(() -> status(screen).equals(screen.getString(R.string.string_incall)), 5000));
        // The ongoing notification's content intent must target the call screen class, read from
        // the intent saved in the shadow PendingIntent.
        assertEquals(CallingFragmentActivity.class.getName(), shadowOf(shadowOf(notifications)
                .getNotification(ONGOING_CALL_NOTIFICATION).contentIntent).getSavedIntent().getComponent().getClassName());

        // These views are held before hanging up because the checks read them after the screen has
        // finished.
        ImageView hangUp = screen.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        TextView statusView = screen.findViewById(R.id.view_call_trying_textView_info);
        hangUp.performClick();
        // Hanging up sends the peer a hangup with the same call id; the screen then finishes
        // showing the ended text with hang-up disabled, and both the session and the ongoing
        // notification are cleared.
        assertEquals(callId, bob.awaitCall("hangup").path("callId").asText());
        assertTrue(driver.waitFor(screen::isFinishing, 5000));
        assertEquals(screen.getString(R.string.call_end), statusView.getText().toString());
        assertFalse(hangUp.isEnabled());
        assertNull(CallSession.getActiveSession());
        assertNull(shadowOf(notifications).getNotification(ONGOING_CALL_NOTIFICATION));

        // A new call: the last call's sticky "ended" event is not taken for this one.
        CallingFragmentActivity second = callFromChat();
        // The second screen's status view is kept for reading after that screen finishes, as with
        // the first call.
        TextView secondStatus = second.findViewById(R.id.view_call_trying_textView_info);
        assertEquals(second.getString(R.string.calling), status(second));
        String secondId = bob.awaitCall("invite").path("callId").asText();
        bob.send(TestPeer.json().put("type", "call").put("action", "decline").put("callId", secondId));
        assertTrue(driver.waitFor(second::isFinishing, 5000));
        // A decline from the peer ends the call with the busy text rather than the ended text.
        assertEquals(second.getString(R.string.user_busy), secondStatus.getText().toString());
        assertNull(CallSession.getActiveSession());

        // bob calls: the call rings and vibrates, is answered on the screen that its notification opens, and ends when he hangs up.
        CallingFragmentActivity incoming = incomingCall("in1", notifications);
        // A ringing incoming call vibrates while call vibration is still enabled.
        assertTrue(shadowOf(vibrator).isVibrating());

        // Answering on the screen sends the peer an answer with the incoming call's id and stops
        // the vibration; the call then shows the in-call text and the ongoing notification.
        incoming.findViewById(R.id.call_answer_button).performClick();
        assertEquals("in1", bob.awaitCall("answer").path("callId").asText());
        assertTrue(driver.waitFor(() -> status(incoming).equals(incoming.getString(R.string.string_incall)), 5000));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNotNull(shadowOf(notifications).getNotification(ONGOING_CALL_NOTIFICATION));
        // A hangup from the peer finishes the incoming call's screen and clears the session.
        bob.send(TestPeer.json().put("type", "call").put("action", "hangup").put("callId", "in1"));
        assertTrue(driver.waitFor(incoming::isFinishing, 5000));
        assertNull(CallSession.getActiveSession());

        // Call vibration off in the notification settings: the next call rings without vibrating.
        openFromMore(driver, 1).findViewById(R.id.call_inapp_vibrate_layout).performClick();

        // Call vibration was just switched off on the settings screen at More position 1, so this
        // ringing call leaves the vibrator idle.
        CallingFragmentActivity declined = incomingCall("in2", notifications);
        assertFalse(shadowOf(vibrator).isVibrating());
        // Declining on the screen sends the peer a decline with the call id and ends the local
        // session.
        declined.findViewById(R.id.call_decline_button).performClick();
        assertEquals("in2", bob.awaitCall("decline").path("callId").asText());
        assertTrue(driver.waitFor(declined::isFinishing, 5000));
        assertNull(CallSession.getActiveSession());
    }
}
