/*
 * Tracks whether the app has a visible screen by counting started and stopped activities that
 * subclass the app's AppModeNotifierActivity. It tells registered listeners when that count moves
 * from 0 to 1 or back to 0. A single instance is created on the first getInstance or register call
 * and hooked into the Application's lifecycle callbacks, so the platform drives the counting.
 * Separately, each created activity has its font scale replaced by the value saved in the
 * configuration service.
 */
package com.zalrebex.zangi.core.d;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.zangi.CoreEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    public final static String TAG = ForegroundMonitor.class.getName();

    /**
     * Copy-on-write, so the notify loops iterate over a snapshot. A listener added during a
     * notification does not break the loop and is first called on the next transition.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Number of started notifier activities not yet stopped. Zero means background.
     */
    private int foregroundCount;
    private static ForegroundMonitor instance;

    /**
     * Only the first call creates the instance and registers it. Later calls return it and ignore
     * their argument.
     */
    public static ForegroundMonitor getInstance(Application application) {
        if (instance == null) {
            instance = new ForegroundMonitor();
            application.registerActivityLifecycleCallbacks(instance);
        }

        return instance;
    }

    /**
     * Same result as getInstance. Either can be the call that hooks the monitor into the
     * application.
     */
    public static ForegroundMonitor register(Application application) {
        if (instance == null) {
            getInstance(application);
        }
        return instance;
    }

    public void addListener(ForegroundListener foregroundListener) {
        listeners.add(foregroundListener);
    }

    /**
     * Every screen shows its text at the size picked under More > Settings > Font size.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Works on a copy of the current configuration and pushes it back through
        // updateConfiguration. A stored value that is not a number makes parseFloat throw
        // NumberFormatException here.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.fontScale = Float.parseFloat(CoreEngine.getInstance().getConfigurationService().getString(ScreenFragment.FONT_SCALE, "1.0"));
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The same filter runs in onActivityStopped, so ignored activities never touch the count
        // and each increment has a matching decrement.
        if (!hasNotifierActivity(activity)) {
            Logger.debug(TAG, "! no notifier activity");
            return;
        }

        ++foregroundCount;
        // Only the 0 to 1 step notifies. For example, A starts (1, onForeground), B starts (2,
        // nothing), A stops (1, nothing), B stops (0, onBackground).
        if (foregroundCount == 1) {
            for (ForegroundListener fm : listeners) {
                try {
                    fm.onForeground(activity);
                } catch (Exception e) {
                    Logger.logException(TAG , "Listener threw exception!" , e);
                }
            }
            Logger.debug(TAG, "became foreground");
        } else {
            Logger.debug(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!hasNotifierActivity(activity)) {
            Logger.debug(TAG, "! no notifier activity");
            return;
        }

        --foregroundCount;
        if (foregroundCount == 0) {
            for (ForegroundListener fm : listeners) {
                try {
                    fm.onBackground(activity);
                } catch (Exception e) {
                    Logger.logException(TAG , "Listener threw exception!" , e);
                }
            }
            Logger.debug(TAG, "became background");
        } else {
            Logger.debug(TAG, "still foreground");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Loads the class named by the activity's package plus ".screens.sms.AppModeNotifierActivity".
     * asSubclass throws ClassCastException when the activity does not extend it, and a missing
     * class throws ClassNotFoundException. Both are logged and give false. This lookup runs on
     * every start and stop.
     */
    private boolean hasNotifierActivity(Activity activity) {
        boolean retVal = false;
        try {
            final Class<?> notifierActivity = Class.forName(activity.getPackageName() + ".screens.sms.AppModeNotifierActivity");
            activity.getClass().asSubclass(notifierActivity);
            retVal = true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return retVal;
    }

    public interface ForegroundListener {
        public void onForeground(Activity activity);
        public void onBackground(Activity activity);
    }
}
