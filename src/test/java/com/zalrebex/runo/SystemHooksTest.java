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

import standin.Server;

/**
 * What the system does to the running app: the restart of its service when the user removes its
 * task, and low-bandwidth mode on Wi-Fi, which keeps a received file from being fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemHooksTest {

    @Test
    public void aRemovedTaskRestartsTheServiceAndLowBandwidthLeavesAFileUnfetched() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Server server = AppDriver.startServer();
        AppDriver.pointAt(server);
        AppDriver driver = new AppDriver();
        driver.signIn("15550001001", "alice-pw");
        try (TestPeer bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw")) {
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
            bob.sendData("msg", TestPeer.json().put("msgId", "msgIdBob1").put("from", "15550001002").put("to", "15550001001")
                    .put("baseType", "SINGLE_CHAT").put("msgType", "FILE").put("msg", "").put("fileSize", 8)
                    .put("msgInfo", "{\"fileName\":\"report\",\"fileType\":\"txt\",\"fileSize\":8}")
                    .put("fileRemotePath", "15550001002/msgIdBob1").put("time", System.currentTimeMillis()));
            assertTrue(driver.waitFor(() -> CoreEngine.getInstance().getConversationManager().getMessageById("msgIdBob1") != null
                    && CoreEngine.getInstance().getConversationManager().getMessageById("msgIdBob1").getMsgStatus() == -6, 5000));
            assertFalse(config.getBoolean(AppConfig.turnOnLowBandwidthMode, false));
            assertTrue(config.getBoolean(AppConfig.turnOnLowBandwidthModeWifi, false));
        } finally {
            server.stop();
        }
    }
}
