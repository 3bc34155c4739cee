package com.zalrebex.runo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.services.ConfigurationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the system does to the running app: the restart of its service when the user removes its
 * task, and low-bandwidth mode on Wi-Fi, which keeps a received file from being fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemHooksTest extends SignedInScenario {

    @Test
    public void aRemovedTaskRestartsTheServiceAndLowBandwidthLeavesAFileUnfetched() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        driver.removeTask();
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation)).anyMatch(restart -> restart.isServiceIntent()
                        && NativeService.class.getName().equals(restart.getSavedIntent().getComponent().getClassName())));

        // On Wi-Fi, with the single low-bandwidth flag of an older version: it moves to the per-network flags.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        ConfigurationService config = CoreEngine.getInstance().getConfigurationService();
        config.putString(AppConfig.turnOnLowBandwidthMode, "true");
        bob.sendFile("15550001001", "msgIdBob1");
        assertTrue(driver.waitFor(() -> CoreEngine.getInstance().getConversationManager().getMessageById("msgIdBob1") != null
                && CoreEngine.getInstance().getConversationManager().getMessageById("msgIdBob1").getMsgStatus() == -6, 5000));
        assertFalse(config.getBoolean(AppConfig.turnOnLowBandwidthMode, false));
        assertTrue(config.getBoolean(AppConfig.turnOnLowBandwidthModeWifi, false));
    }
}
