package com.zalrebex.runo.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.screens.BaseFragmentActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class MessageSoundSettingTest {

    private static final String KEY = "com.zalrebex.runo.MESSAGE_SOUND";

    private static Activity openNotificationSettings(AppDriver driver) throws Exception {
        HomeActivity home = driver.find(HomeActivity.class);
        home.findViewById(R.id.home_tab_more).performClick();
        driver.follow();
        ListView more = (ListView) ((ViewGroup) home.findViewById(R.id.home_container)).getChildAt(0);
        more.performItemClick(null, 1, 1);
        assertTrue(driver.waitFor(() -> driver.top() instanceof BaseFragmentActivity, 5000));
        return driver.top();
    }

    private static String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zangi_settings", 0).getString(KEY, null);
    }

    @Test
    public void messageSoundOffSurvivesARestartSilencesTheNotificationAndResetTurnsItOn() throws Exception {
        Server server = AppDriver.startServer();
        AppDriver.pointAt(server);
        AppDriver driver = new AppDriver();
        driver.signIn("15550001001", "alice-pw");
        Activity settings = openNotificationSettings(driver);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.check_box_message_inapp_sound_status)).isChecked());
        settings.findViewById(R.id.message_inapp_sound_layout).performClick();
        assertEquals("false", stored());

        driver.finishAll();
        RunoEngine.getInstance().stop();
        RuntimeEnvironment.getApplication().onCreate();
        AppDriver next = new AppDriver();
        next.launch();
        assertTrue(next.waitFor(() -> next.find(HomeActivity.class) != null && ZangiWrapper.isRegistered(), 10000));
        settings = openNotificationSettings(next);
        SwitchCompat sound = settings.findViewById(R.id.check_box_message_inapp_sound_status);
        assertFalse(sound.isChecked());

        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        try (TestPeer bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw")) {
            bob.sendText("15550001001", "m1", "hello");
            assertTrue(next.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10000));
        }
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(Uri.parse(""), shown.get(0).sound);

        settings.findViewById(R.id.reset_notification_layout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("false", stored());
        settings.findViewById(R.id.reset_notification_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next.follow();
        assertTrue(sound.isChecked());
        assertEquals("true", stored());
        server.stop();
    }
}
