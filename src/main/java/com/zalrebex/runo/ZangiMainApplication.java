/*
 * Application entry point that runs its startup work when the process is created. onCreate first
 * queues the default background load on the shared executor and then starts the engine fully only
 * when the stored "continue" flag is true. The default background bitmap and its path are static
 * state guarded by one lock, so readers always get a pair from the same load. Analytics trackers
 * are created on first request and cached per type, and the static helpers set the launcher badge,
 * log out of Facebook and check for Google Play services.
 */
package com.zalrebex.runo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ZangiMainApplication extends ZangiApplication {

    private static final String TAG = ZangiMainApplication.class.getCanonicalName();

    public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER }
    private static final int MINT_LOG_LINES_COUNT = 1000;

    private static final String MINT_API_KEY      = "YOUR_MINT_API_KEY";

    /**
     * Lazily filled cache with at most one tracker per type, accessed only inside the synchronized
     * getTracker.
     */
    private Map<TrackerType, Tracker> mTrackers ;
    /**
     * Stays null and the path stays empty until the background load queued in onCreate has
     * finished, so callers must handle both.
     */
    private static Bitmap defBg = null;
    private static String defBgPath = "";
    private static final Object bgLocker = new Object();                                                                

    public ZangiMainApplication() {
        Logger.info(TAG, "AppMainApplication");
        mTrackers = new HashMap<TrackerType, Tracker>();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only queued here, so the engine startup below does not wait for the bitmap to decode.
        loadDefaultBackgroundRunnable();

        Logger.debug(TAG, "Z_ENGINE TRY TO START");
        if(!RunoEngine.getInstance().isStarted()) {
            Logger.debug(TAG, "Z_ENGINE NOT STARTED, STARTING");
            // The flag marks a user who was logged in; start() runs before startSession(), and
            // without the flag the engine is left unstarted.
            if(RunoEngine.getInstance().getConfigurationService().getBoolean("continue", false)) {
                Logger.debug(TAG, "Z_ENGINE USER WAS LOGGED IN STARTING FULL ENGINE");
                RunoEngine.getInstance().start();
                RunoEngine.getInstance().startSession();
            } else {
                Logger.debug(TAG, "Z_ENGINE USER WAS NOT LOGGED IN, PARTIAL START");
            }
        } else {
            Logger.debug(TAG, "Z_ENGINE ALREADY STARTED");
        }
    }

    /**
     * Synchronized so two threads asking for the same type cannot each build and store a tracker;
     * any type other than APP_TRACKER gets the global configuration.
     */
    synchronized public Tracker getTracker(TrackerType trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Lets any receiver registered for this action react to memory pressure.
        sendBroadcast(new Intent("com.zalrebex.runo.APPLICATION_LOW_MEMORY"));

        Logger.error(TAG, "!!!!!!!!!!!!!!!!!!!!!!APPLICATION_LOW_MEMORY!!!!!!!!!!!!!!!!!!!!!!");
    }
    
    public static void setAppIconBadge(final Context context) {
        if (context == null) {
            return;
        }
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Badge is unread messages plus stored missed calls, for example 3 unread and
                    // 2 missed gives a badge of 5.
                    int count = RunoEngine.getInstance().getConversationManager().getUnreadCount() +
                            RunoEngine.getInstance().getConfigurationService().getInt(AppConfig.missedCallsTitle, 0);
                    ShortcutBadger.applyCount(context, count);
                    Logger.info(TAG, "badge set to " + String.valueOf(count));
                }
            };
            // The catch below only covers scheduling; an exception thrown inside run happens on
            // the executor thread and is not logged here.
            ZangiApplication.getMainExecutorService().execute(runnable);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
    
    public static void loadDefaultBackgroundRunnable() {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() { 
                	loadDefaultBackground();
            }  };
            ZangiApplication.getMainExecutorService().execute(runnable);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    private static void loadDefaultBackground() {
    	String defBgIntPath = RunoEngine.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", 
    			RunoEngine.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a007.jpg"));
        // The bitmap is decoded outside the lock so readers are blocked only for the two
        // assignments.
        Bitmap defBgInt = FileTypeUtils.loadBitmap(defBgIntPath, false);
        synchronized ( bgLocker ) {
        	// Path and bitmap are set together so getDefaultBackgroundPath always describes the
        	// bitmap getDefaultBackground returns.
        	defBgPath = defBgIntPath;
        	defBg = defBgInt;
        }
    }
    
    public static Bitmap getDefaultBackground() {
   		synchronized ( bgLocker ) {
   			return defBg;
   		}
    }

    public static String getDefaultBackgroundPath() {
        synchronized ( bgLocker ) {
            return defBgPath;
        }
    }
    
    public static void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        // An already closed active session is left as it is.
        if (session != null) {
 
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
 
            // With no active session, a new one is made active first so its stored token
            // information can be cleared.
            session = new Session(context);
            Session.setActiveSession(session);
 
            session.closeAndClearTokenInformation();
 
        }
    }
    
    // 0 means Google Play services are available
    public static boolean checkPlayService() {
    	return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == 0;
    }
}
