package com.zalrebex.runo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.sms.QuickChatActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.signal.CallSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;
import standin.Server;

/**
 * Messages and missed calls reaching a signed-in user whose app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundNotificationTest {

    private static final int MISSED_CALL = 19833899;

    private Server server;
    private TestPeer bob;
    private final AppDriver driver = new AppDriver();
    private NotificationManager notifications;

    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        AppDriver.pointAt(server);
        driver.signIn("15550001001", "alice-pw");
        bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw");
        notifications = (NotificationManager) ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The user leaves the app: its screens stop, its task stays in the background.
        driver.finishAll();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(ZangiApplication.getContext(), MainZangiActivity.class);
        shadowOf((ActivityManager) ZangiApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void stop() throws Exception {
        bob.close();
        server.stop();
    }

    private Notification messageNotification() {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("15550001002".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** The actions of the keep-alive alarms that are set. */
    private static List<String> alarmActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) ZangiApplication.getContext()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    @Test
    public void messageInBackgroundNotifiesShowsQuickChatAndOpensTheChat() throws Exception {
        assertTrue(CoreEngine.getInstance().isInBackground());
        assertEquals(Collections.singletonList("com.zalrebex.runo.ALARM_BACKGROUND"), alarmActions());
        bob.sendText("15550001001", "bgMsg1", "are you there?");
        assertTrue(driver.waitFor(() -> messageNotification() != null, 5000));
        Notification n = messageNotification();
        assertEquals("are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertTrue(driver.waitFor(() -> driver.find(QuickChatActivity.class) != null, 5000));
        QuickChatActivity quick = driver.find(QuickChatActivity.class);
        assertEquals("are you there?", ((TextView) quick.findViewById(R.id.quick_chat_text)).getText().toString());
        assertTrue(ShortcutBadger.getCount() > 0);


        // Previews off: the next notification hides the text (one message notification a second).
        CoreEngine.getInstance().getConfigurationService().putBoolean("com.zalrebex.runo.SHOW_PREVIEW", false, true);
        Thread.sleep(1000);
        bob.sendText("15550001001", "bgMsg2", "secret plan");
        assertTrue(driver.waitFor(() -> !"are you there?".equals(messageNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 5000));
        assertEquals(ZangiApplication.getContext().getString(R.string.send_you_message_text),
                messageNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A missed-call push.
        Intent push = new Intent(AppConfig.missedPushNotifyAction);
        push.putExtra(AppConfig.missedCallDisplayNumberAction, "15550100");
        ZangiApplication.getContext().sendBroadcast(push);
        assertTrue(driver.waitFor(() -> shadowOf(notifications).getNotification(MISSED_CALL) != null, 5000));
        Notification missed = shadowOf(notifications).getNotification(MISSED_CALL);
        assertEquals("Missed call", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("+15550100", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, missed.actions.length);
        Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
        // Three missed calls kept by the push layer: one summary, without a number or actions.
        CoreEngine.getInstance().getConfigurationService().putInt(AppConfig.missedCallsTitle, 3);
        ZangiApplication.getContext().sendBroadcast(push);
        assertTrue(driver.waitFor(() -> shadowOf(notifications).getNotification(MISSED_CALL).actions == null, 5000));
        assertEquals("3 missed calls", shadowOf(notifications).getNotification(MISSED_CALL)
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Opening the message notification opens that chat.
        ZangiApplication.getContext().startActivity(shadowOf(messageNotification().contentIntent).getSavedIntent());
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) != null, 5000));
        assertEquals("15550001002", CoreEngine.getInstance().getMessagingService().getCurrentConversation().getJid());
        assertEquals(Collections.singletonList("com.zalrebex.runo.ALARM_FOREGROUND"), alarmActions());

        // The missed call's call action calls the number back on the call screen.
        ZangiApplication.getContext().startActivity(callBack);
        assertTrue(driver.waitFor(() -> CallingFragmentActivity.getInstance() != null, 5000));
        assertEquals("+15550100", CallSession.getActiveSession().getRemoteNumber());
    }
}
