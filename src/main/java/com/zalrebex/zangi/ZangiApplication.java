/*
 * Keeps process-wide state in static fields: onCreate stores the application context and
 * subscribes to ForegroundMonitor, whose callbacks keep appInBackground current and pass the same
 * flag on to CoreEngine.instance. Every static helper that uses context depends on onCreate having
 * run first. The two kinds of wake lock differ: acquirePartialWakeLock creates a new lock on each
 * call that times out by itself, while the call lock is a single shared lock guarded by the class
 * monitor.
 */
package com.zalrebex.zangi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zalrebex.zangi.core.d.ForegroundMonitor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the application context, the shared background executor and main-thread handler, the
 * foreground state fed by ForegroundMonitor, and the wake locks the call code takes.
 */
public class ZangiApplication extends Application implements ForegroundMonitor.ForegroundListener {

    /**
     * Set once in onCreate; helpers that read it throw NullPointerException if called before that.
     */
    private static Context context;
    /**
     * A cached pool makes threads on demand and reuses idle ones, so submitted tasks run in
     * parallel with no queue bound.
     */
    private static final ExecutorService mainExecutorService = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so the app counts as in background until the first onForeground arrives.
     */
    private static boolean appInBackground = true;
    private static PowerManager.WakeLock powerLock;

    public static Context getContext() {
        return context;
    }

    public static ExecutorService getMainExecutorService() {
        return mainExecutorService;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isAppInBackground() {
        return appInBackground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ForegroundMonitor.register(this).addListener(this);
    }

    @Override
    public void onForeground(Activity activity) {
        appInBackground = false;
        // The engine may not exist yet when the first activity shows; the flag is still recorded
        // here and the engine is simply not told.
        if (CoreEngine.instance != null) {
            CoreEngine.instance.setInBackground(false);
        }
    }

    @Override
    public void onBackground(Activity activity) {
        appInBackground = true;
        if (CoreEngine.instance != null) {
            CoreEngine.instance.setInBackground(true);
        }
    }

    /**
     * Asks for the storage permission when request is true and it is not granted yet.
     */
    public static boolean haveStoragePermission(Activity activity, boolean request) {
        // Checked against the application context, so activity may be null when request is false.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request && activity != null) {
            // Request code 0; the answer reaches the activity's onRequestPermissionsResult later,
            // and this call still returns false, so callers must check again.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        return false;
    }

    public static boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when no network is active, hence the null check.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDeviceScreenOn() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMeizu() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * No reference to the new lock is kept, so its timeout in milliseconds is the only thing that
     * releases it.
     */
    public static void acquirePartialWakeLock(int timeout) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:notification").acquire(timeout);
    }

    /**
     * Keeps the CPU and screen on during a call until releasePowerLock.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void acquirePowerLock() {
        // Created once and reused; with the isHeld check below, repeated acquires hold it only
        // once, so a single releasePowerLock undoes them all.
        if (powerLock == null) {
            powerLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "zangi:call");
        }
        if (!powerLock.isHeld()) {
            powerLock.acquire();
        }
    }

    public static synchronized void releasePowerLock() {
        // Does nothing when the lock was never created or is not held.
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
    }
}
