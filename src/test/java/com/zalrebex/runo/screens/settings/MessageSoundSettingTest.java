/*
 * Turns message sound off on the notification settings screen and checks that the preference is
 * stored as the string false. After a restart, it confirms that the switch stays off and that an
 * incoming text's notification carries the silenced sound. Reset is then tried twice: cancelling
 * its dialog leaves the stored value unchanged, and confirming it turns the switch back on and
 * stores true.
 */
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

import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.SignedInScenario;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageSoundSettingTest extends SignedInScenario {

    /**
     * Key of the setting in the app's shared preferences file; stored returns null if nothing was
     * written under it.
     */
    private static final String KEY = "com.zalrebex.runo.MESSAGE_SOUND";

    private static String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zangi_settings", 0).getString(KEY, null);
    }

    @Test
    public void messageSoundOffSurvivesARestartSilencesTheNotificationAndResetTurnsItOn() throws Exception {
        Activity settings = openFromMore(driver, 1);
        assertTrue(((SwitchCompat) settings.findViewById(R.id.check_box_message_inapp_sound_status)).isChecked());
        settings.findViewById(R.id.message_inapp_sound_layout).performClick();
        assertEquals("false", stored());

        // restart hands back a new driver, and the following steps use it; the wait needs both the
        // home screen and a completed registration before settings reopen.
        AppDriver next = driver.restart();
        assertTrue(next.waitFor(() -> next.find(HomeActivity.class) != null && ZangiWrapper.isRegistered(), 10000));
        settings = openFromMore(next, 1);
        SwitchCompat sound = settings.findViewById(R.id.check_box_message_inapp_sound_status);
        assertFalse(sound.isChecked());

        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        bob.sendText("15550001001", "m1", "hello");
        // The wait guarantees at least one notification, so the first one can be read below.
        assertTrue(next.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10000));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(Uri.parse(""), shown.get(0).sound);

        settings.findViewById(R.id.reset_notification_layout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the reset, so the stored value must stay false.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("false", stored());
        settings.findViewById(R.id.reset_notification_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // follow lets the confirmed reset be processed before the switch view kept from earlier
        // and the stored value are checked.
        next.follow();
        assertTrue(sound.isChecked());
        assertEquals("true", stored());
    }
}
