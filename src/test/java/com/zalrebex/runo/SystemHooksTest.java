package com.zalrebex.runo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalrebex.runo.navigation.LocationCountryResolver;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.NetworkReachability;
import com.zalrebex.zangi.core.services.ConfigurationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's restart after its task is removed, the low-memory broadcast, the service number
 * by the device's country and the low-bandwidth reachability.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemHooksTest {

    @Test
    public void restartLowMemoryServiceNumberAndLowBandwidthReachability() {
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

        // Low-bandwidth mode on Wi-Fi: the legacy flag moves to the per-network flags.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ConfigurationService config = CoreEngine.getInstance().getConfigurationService();
        config.putString(AppConfig.turnOnLowBandwidthMode, "true");
        assertTrue(NetworkReachability.isPreferredNetworkReachable());
        assertFalse(config.getBoolean(AppConfig.turnOnLowBandwidthMode, false));
        assertEquals(NetworkReachability.ReachabilityType.TBIReachableVia2G, NetworkReachability.getReachability());
        config.putString(AppConfig.turnOnLowBandwidthModeWifi, "false");
        assertFalse(NetworkReachability.isPreferredNetworkReachable());
        assertEquals(NetworkReachability.ReachabilityType.TBIReachableViaWiFi, NetworkReachability.getReachability());
    }
}
