/*
 * Drives a signed-in user's app from the background. The instance initializer fills the address
 * book before SignedInScenario's sign-in, and leaveTheApp then finishes every screen and fakes a
 * running task for the app. The peer bob sends texts and missed calls over the test server, and
 * Robolectric shadows are used to check the posted notifications, the quick chat screen, the
 * launcher badge broadcasts and the keep-alive alarms. Settings changed midway (message previews,
 * missed-call sound) alter the later notifications. Intents captured from those notifications are
 * finally started to check that they open the chat and call bob back.
 */
package com.zalrebex.runo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.sms.QuickChatActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Messages and missed calls reaching a signed-in user whose app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationTest extends SignedInScenario {

    /**
     * Notification id under which both the single missed-call notification and the later summary
     * are read, so the summary takes the first one's place.
     */
    private static final int MISSED_CALL = 19833899;

    private NotificationManager notifications;

    {
        // Runs when JUnit constructs the test, before any @Before method, so these contacts are in
        // the address book at sign-in; the second number is bob's peer number, which gives bob's
        // messages and calls this contact's name.
        AddressBook.add(1, "Ann Lee", "(555) 123-4567");
        AddressBook.add(2, "Bob Stone", "+15550001002");
    }

    @Before
    public void leaveTheApp() {
        notifications = (NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The device's launcher takes badge counts.
        ComponentName launcher = new ComponentName("launcher", "launcher.BadgeReceiver");
        // Registers a receiver with a filter for the badge action, so a package-manager query for
        // that action finds the launcher.
        shadowOf(ZangiApplication.getContext().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(ZangiApplication.getContext().getPackageManager())
                .addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        // The user leaves the app: its screens stop, its task stays in the background.
        driver.finishAll();
        // The single running task reported has MainZangiActivity as its base, so the app's task is
        // still listed although all its screens are finished.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(ZangiApplication.getContext(), MainZangiActivity.class);
        shadowOf((ActivityManager) ZangiApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * First posted notification whose title is bob's contact name, or null when none is posted
     * yet; the second message is later read from this same lookup.
     */
    private Notification messageNotification() {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("Bob Stone".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** The count of the last launcher badge broadcast the app sent, or -1. */
    private static int badge() {
        // Robolectric keeps every broadcast sent in order, so the backward walk finds the latest
        // badge update; -1 also comes back when that intent lacks the count extra.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    /** Bob calls and gives up before the answer. */
    private void missedCallFromBob(String callId) throws Exception {
        // The invite goes to alice's number, and waiting for ringing makes sure the app has taken
        // the call before the hangup, so the call ends unanswered.
        bob.send(TestPeer.json().put("type", "call").put("action", "invite").put("callId", callId).put("to", "15550001001"));
        bob.awaitCall("ringing");
        bob.send(TestPeer.json().put("type", "call").put("action", "hangup").put("callId", callId));
    }

    /** The actions of the keep-alive alarms that are set. */
    private static List<String> alarmActions() {
        List<String> actions = new ArrayList<>();
        // Collects the action of each scheduled alarm's saved intent, in the order the shadow
        // reports them.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ZangiApplication.getContext()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    @Test
    public void messageInBackgroundNotifiesShowsQuickChatAndOpensTheChat() throws Exception {
        // After leaveTheApp the engine reports the background and exactly one alarm is set, the
        // background one; opening the chat later swaps it for the foreground one.
        assertTrue(CoreEngine.getInstance().isInBackground());
        assertEquals(Collections.singletonList("com.zalrebex.runo.ALARM_BACKGROUND"), alarmActions());
        bob.sendText("15550001001", "bgMsg1", "are you there?");
        // The message arrives over the peer's socket on another thread, so the test polls for up
        // to five seconds.
        assertTrue(driver.waitFor(() -> messageNotification() != null, 5000));
        Notification n = messageNotification();
        assertEquals("are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The default message sound, "Runo sound", is the app's own raw/sms.
        assertEquals("com.zalrebex.runo:raw/sms", ZangiApplication.getContext().getResources()
                .getResourceName(Integer.parseInt(n.sound.getLastPathSegment())));

        // The quick chat screen opens on its own and shows the same text and sender name.
        QuickChatActivity quick = driver.await(QuickChatActivity.class);
        assertEquals("are you there?", ((TextView) quick.findViewById(R.id.quick_chat_text)).getText().toString());
        assertEquals("Bob Stone", ((TextView) quick.findViewById(R.id.quick_chat_name)).getText().toString());
        assertTrue(driver.waitFor(() -> badge() == 1, 5000));


        // Previews off: the next notification hides the text (one message notification a second).
        CoreEngine.getInstance().getConfigurationService().putBoolean("com.zalrebex.runo.SHOW_PREVIEW", false, true);
        Thread.sleep(1000);
        bob.sendText("15550001001", "bgMsg2", "secret plan");
        // The wait ends once the notification no longer shows the first text, that is once the
        // second message has been posted.
        assertTrue(driver.waitFor(() -> !"are you there?".equals(messageNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 5000));
        // With previews off the text is the app's generic string resource, not the message.
        assertEquals(ZangiApplication.getContext().getString(R.string.send_you_message_text),
                messageNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A call given up before the answer: the missed-call notification, counted on the badge.
        missedCallFromBob("missed1");
        assertTrue(driver.waitFor(() -> shadowOf(notifications).getNotification(MISSED_CALL) != null, 5000));
        Notification missed = shadowOf(notifications).getNotification(MISSED_CALL);
        assertEquals("Missed call", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob Stone", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, missed.actions.length);
        // Saved now because the second missed call replaces this notification with one that has no
        // actions.
        Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
        assertTrue(driver.waitFor(() -> badge() == 2, 5000));
        // A second one, with the missed-call sound off: one summary, without a number, actions or sound.
        CoreEngine.getInstance().getConfigurationService().putBoolean("com.zalrebex.runo.MISSED_CALL_SOUND", false, true);
        missedCallFromBob("missed2");
        // No actions means the summary has replaced the single notification under the same id.
        assertTrue(driver.waitFor(() -> shadowOf(notifications).getNotification(MISSED_CALL).actions == null, 5000));
        assertEquals("2 missed calls", shadowOf(notifications).getNotification(MISSED_CALL)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The missed-call sound setting turned off above leaves the summary silent.
        assertNull(shadowOf(notifications).getNotification(MISSED_CALL).sound);

        // Opening the message notification opens that chat.
        ZangiApplication.getContext().startActivity(shadowOf(messageNotification().contentIntent).getSavedIntent());
        driver.await(ConversationActivity.class);
        assertEquals("15550001002", CoreEngine.getInstance().getMessagingService().getCurrentConversation().getJid());
        // Back in the foreground, the background alarm is gone and only the foreground one is set.
        assertEquals(Collections.singletonList("com.zalrebex.runo.ALARM_FOREGROUND"), alarmActions());

        // The missed call's call action calls bob back on the call screen.
        ZangiApplication.getContext().startActivity(callBack);
        assertTrue(driver.waitFor(() -> CallingFragmentActivity.getInstance() != null, 5000));
        // bob's peer receives an invite whose sender is alice's number.
        assertEquals("15550001001", bob.awaitCall("invite").path("from").asText());
    }
}
