/*
 * Schedules two repeating wake-up alarms, one every minute and one every five minutes, that
 * deliver broadcasts back to this receiver. On each broadcast it asks the signalling service to
 * check its connection, but only if the core engine exists and has started. Callers set and cancel
 * the alarms, choosing the foreground or the background one.
 */
package com.zalrebex.runo.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zalrebex.zangi.CoreEngine;

/**
 * The keep-alive alarm: while the engine runs it checks the signalling link at a short interval in
 * the foreground and a longer one in the background, and signs in again when the link dropped.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String ACTION_FOREGROUND = "com.zalrebex.runo.ALARM_FOREGROUND";
    private static final String ACTION_BACKGROUND = "com.zalrebex.runo.ALARM_BACKGROUND";
    /**
     * 60,000 ms; the background interval is 300,000 ms.
     */
    private static final long FOREGROUND_INTERVAL = 60 * 1000L;
    private static final long BACKGROUND_INTERVAL = 5 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        CoreEngine engine = CoreEngine.getInstance();
        if (engine != null && engine.isStarted()) {
            engine.getSignalingService().checkConnection();
        }
    }

    public void setAlarmIntentForeground(Context context) {
        set(context, ACTION_FOREGROUND, FOREGROUND_INTERVAL);
    }

    public void setAlarmIntentBackground(Context context) {
        set(context, ACTION_BACKGROUND, BACKGROUND_INTERVAL);
    }

    public void cancelAlarmForeground(Context context) {
        alarmManager(context).cancel(pendingIntent(context, ACTION_FOREGROUND));
    }

    public void cancelAlarmBackground(Context context) {
        alarmManager(context).cancel(pendingIntent(context, ACTION_BACKGROUND));
    }

    private void set(Context context, String action, long interval) {
        // Inexact repeating alarms on elapsed time wake the device, and the first one fires one
        // interval after the call.
        alarmManager(context).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent(context, action));
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context, String action) {
        // The two actions make two distinct pending intents. FLAG_UPDATE_CURRENT means that
        // setting the same alarm again replaces it instead of adding a second one, and cancel
        // finds the alarm by building the same intent.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
