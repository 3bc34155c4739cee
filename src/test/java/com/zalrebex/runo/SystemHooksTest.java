package com.zalrebex.runo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalrebex.runo.navigation.LocationCountryResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's restart after its task is removed, the low-memory broadcast and the service
 * number by the device's country.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemHooksTest {

    @Test
    public void restartAfterTaskRemovalLowMemoryAndServiceNumberByCountry() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Robolectric.buildService(NativeService.class).create().get().onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(shadowOf(restart.operation).isServiceIntent());
        assertEquals(NativeService.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());

        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.zalrebex.runo.APPLICATION_LOW_MEMORY"), Context.RECEIVER_NOT_EXPORTED);
        RuntimeEnvironment.getApplication().onLowMemory();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkCountryIso("gb");
        assertEquals("+440000000001", LocationCountryResolver.getInstance(app).getDialCode());
        // No network country: the SIM's country.
        shadowOf(phone).setNetworkCountryIso("");
        shadowOf(phone).setSimCountryIso("fr");
        assertEquals("+330000000009", LocationCountryResolver.getInstance(app).getDialCode());
    }
}
