/*
 * Central engine of the app: one shared object, reached through getInstance, that a subclass
 * completes by naming the native service class to run. The constructor creates the notification
 * manager, configuration store and conversation store, and starts tracking the resumed activity.
 * Most other services are created lazily by synchronized getters on first use and then kept. start
 * registers the signalling and messaging services, touches the call service, initializes the
 * registry and starts the native service; stop ends the registry and that service, and each
 * returns early when the engine is already in the requested state. handleLogin stores the continue
 * flag, starts the engine and opens the HTTP session on the main executor.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.zalrebex.zangi.core.media.CallAudioManager;
import com.zalrebex.zangi.core.media.CallSoundPlayer;
import com.zalrebex.zangi.core.media.SoundPlayer;
import com.zalrebex.zangi.core.services.SoundService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.BlockService;
import com.zalrebex.zangi.core.services.NotificationService;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.services.CallService;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.ConversationManager;
import com.zalrebex.zangi.core.services.NetworkService;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.services.ServicesRegistry;
import com.zalrebex.zangi.core.services.SignalingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns the app's services, starts and stops the core (the native service and the signalling
 * sign-in), and keeps the foreground state and the current activity.
 */
public abstract class CoreEngine {

    private static final String TAG = CoreEngine.class.getCanonicalName();

    /**
     * The shared engine returned by getInstance; it is null until assigned.
     */
    protected static CoreEngine instance;
    /**
     * Static, so there is one offset per process rather than one per engine.
     */
    private static long timeOffset;

    /**
     * Changed only inside the synchronized start and stop; true from a start until the next stop.
     */
    protected boolean started;
    protected boolean inBackground;
    /**
     * Holds the services that start adds, and that initServices and stop act on together.
     */
    protected final ServicesRegistry servicesRegistry = new ServicesRegistry();
    protected final NotificationManager notificationManager;
    protected final ConfigurationService configurationService;
    protected final ConversationManager storageService;
    protected ContactService contactService;
    private ProfileService profileService;
    private SignalingService signalingService;
    private NetworkService networkService;
    private CallService callService;
    private SoundService soundService;
    private StickerService stickerService;
    private BlockService blockService;
    private NotificationService notificationService;
    private CallAudioManager audioManager;
    private SoundPlayer soundPlayer;
    private RecentService recentService;
    private CallSoundPlayer callSoundPlayer;
    private Activity currentActivity;
    private Activity mainActivity;

    protected CoreEngine() {
        // The application context must be the Application object, because the cast below needs it
        // to register the lifecycle callbacks.
        Context context = ZangiApplication.getContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        configurationService = new ConfigurationService(context);
        storageService = new ConversationManager(context);
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { currentActivity = activity; }
            public void onActivityPaused(Activity activity) {
                // Cleared only if the paused activity is still the current one, so a pause that
                // arrives after another activity has resumed does not erase the newer one; between
                // a pause and the next resume the field is null.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static CoreEngine getInstance() {
        return instance;
    }

    /**
     * Server clock minus local clock, in milliseconds, as measured at the signalling sign-in.
     */
    public static long getTimeOffset() {
        return timeOffset;
    }

    public static void setTimeOffset(long offset) {
        timeOffset = offset;
    }

    /**
     * Copies the files at the root of the app's assets into appPath, once each.
     */
    public static void loadAssets(String appPath, AssetManager assets) {
        try {
            // list("") gives the names at the asset root only; if listing fails, an error is
            // logged and nothing is copied.
            for (String name : assets.list("")) {
                File target = new File(appPath, name);
                // An existing file is never overwritten, so each asset is copied only on the first
                // call and later changes to the copy are kept.
                if (target.exists()) {
                    continue;
                }
                // Both streams close when the block ends, also on failure; a file that fails to
                // copy logs a debug line and the loop moves on to the next name.
                try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, "asset " + name + " not copied: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Each subclass names the native service that start launches and stop ends.
     */
    public abstract Class<? extends ZangiNativeService> getServiceClass();

    protected void initServices() {
        servicesRegistry.initialize();
    }

    /**
     * Starts the services and the native service, then signs in to the signalling server in the
     * background; the result comes as an ACTION_REGISTRATION_CHANGED broadcast.
     */
    public synchronized boolean start() {
        if (started) {
            return true;
        }
        // Added before initServices so that the registry initializes them with the rest;
        // getSignalingService creates the signalling service on its first call.
        servicesRegistry.add(getSignalingService());
        servicesRegistry.add(getMessagingService());
        // The call service listens for incoming calls from here on.
        getCallService();
        // Set before the native service starts, so a second start returns at once.
        started = true;
        initServices();
        Context context = ZangiApplication.getContext();
        context.startService(new Intent(context, getServiceClass()));
        return true;
    }

    public synchronized boolean stop() {
        if (!started) {
            return true;
        }
        // Cleared first so that a later start runs fully again; the lazily created service objects
        // stay in their fields and are reused.
        started = false;
        servicesRegistry.stop();
        Context context = ZangiApplication.getContext();
        context.stopService(new Intent(context, getServiceClass()));
        return true;
    }

    /**
     * Opens the HTTP session with the backend for the stored identity.
     */
    public void startSession() {
        // The login runs on the main executor so the caller's thread is not blocked; stored values
        // that are missing are sent as empty strings.
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                HttpServiceClient.getInstance().login(configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""),
                        configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""), "4.3.3");
            }
        });
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Called once the user has signed in: the next app start goes straight to the home screen.
     */
    public void handleLogin() {
        configurationService.putBoolean("continue", true, true);
        // start does nothing when the engine is already running, but the session below is opened
        // in either case.
        start();
        startSession();
    }

    /**
     * Called by the native service when the signalling sign-in succeeded.
     */
    public void onRegistered() {
        configurationService.putBoolean("continue", true, true);
        // Messaging begins here, after sign-in, and not in start.
        getMessagingService().startMessaging();
    }

    public boolean isConnected() {
        // Creates the signalling service if none exists yet, so this never works on a null
        // service.
        return getSignalingService().isConnected();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public synchronized void setInBackground(boolean background) {
        inBackground = background;
    }

    public Context getMainContext() {
        return ZangiApplication.getContext();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public String getCurrentActivityName() {
        // Full class name of the resumed activity, or null between a pause and the next resume.
        return currentActivity == null ? null : currentActivity.getClass().getName();
    }

    /**
     * The one running main activity, so that a second launch can close itself.
     */
    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public ConfigurationService getConfigurationService() {
        return configurationService;
    }

    public ConversationManager getConversationManager() {
        return storageService;
    }

    public MessagingService getMessagingService() {
        // Not kept in a field: each call returns the messaging service's own shared instance.
        return MessagingService.getInstance();
    }

    public synchronized ContactService getContactService() {
        // Created on the first call and reused afterwards; synchronized so that two threads cannot
        // create two instances. Every getter below follows the same create-once pattern.
        if (contactService == null) {
            contactService = new ContactService();
        }
        return contactService;
    }

    public synchronized ProfileService getProfileService() {
        if (profileService == null) {
            profileService = new ProfileService();
        }
        return profileService;
    }

    public synchronized SignalingService getSignalingService() {
        if (signalingService == null) {
            signalingService = new SignalingService();
        }
        return signalingService;
    }

    public synchronized NetworkService getNetworkService() {
        if (networkService == null) {
            networkService = new NetworkService();
        }
        return networkService;
    }

    public synchronized CallService getCallService() {
        if (callService == null) {
            callService = new CallService();
        }
        return callService;
    }

    public synchronized SoundService getSoundService() {
        if (soundService == null) {
            soundService = new SoundService();
        }
        return soundService;
    }

    public synchronized StickerService getStickerService() {
        if (stickerService == null) {
            stickerService = new StickerService();
        }
        return stickerService;
    }

    public synchronized BlockService getBlockService() {
        if (blockService == null) {
            blockService = new BlockService();
        }
        return blockService;
    }

    public synchronized NotificationService getNotificationService() {
        if (notificationService == null) {
            notificationService = new NotificationService();
        }
        return notificationService;
    }

    public synchronized CallAudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = new CallAudioManager();
        }
        return audioManager;
    }

    public synchronized SoundPlayer getSoundPlayer() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        return soundPlayer;
    }

    public synchronized CallSoundPlayer getCallSoundPlayer() {
        if (callSoundPlayer == null) {
            callSoundPlayer = new CallSoundPlayer();
        }
        return callSoundPlayer;
    }

    public synchronized RecentService getRecentService() {
        if (recentService == null) {
            recentService = new RecentService();
        }
        return recentService;
    }
}
