package com.zalrebex.zangi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The long-running service the engine starts at sign-in (CoreEngine.getServiceClass()); the app's
 * subclass registers its receivers. It is started, not bound, and restarted by the system.
 */
public abstract class ZangiNativeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
