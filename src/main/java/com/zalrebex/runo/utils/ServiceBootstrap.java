package com.zalrebex.runo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;

/**
 * Hooks the app to the system once per process: a network change is passed on as the engine's
 * ACTION_NETWORK_CHANGED, on which the native service starts the services again.
 */
public class ServiceBootstrap {

    private static boolean initialized;

    @SuppressWarnings("deprecation")
    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                Intent changed = new Intent(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED);
                changed.putExtra(ZangiEventArgs.EXTRA_EVENT_ARGS, new ZangiNetworkChangeEventArgs());
                context.sendBroadcast(changed);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
