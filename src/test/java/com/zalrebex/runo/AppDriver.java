package com.zalrebex.runo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Server;

/**
 * Does the host's part for the tests and the start harness: starts the server stand-in on free
 * loopback ports, points the app's one server setting at it, launches the app from its launcher
 * activity and starts every activity and service the app asks for, as Android would, delivering
 * activity results back to their callers.
 */
public class AppDriver {

    public static final String RTMP_HOST = "RTMP_HOST_v330.com.beint.zangi.core.c.b";

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int startId;

    /**
     * Starts the server with HTTP on a free port and signalling on the next one.
     */
    public static Server startServer() throws IOException {
        for (int attempt = 0; ; attempt++) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            try {
                return Server.start(port, port + 1, "stubs/server/users.properties",
                        Files.createTempDirectory("s3").toString());
            } catch (IOException e) {
                if (attempt == 5) {
                    throw e;
                }
            }
        }
    }

    /**
     * Writes the server address into the app's settings, as a user picking a server would.
     */
    public static void pointAt(Server server) {
        RuntimeEnvironment.getApplication().getSharedPreferences("zangi_settings", 0).edit()
                .putString(RTMP_HOST, "127.0.0.1:" + server.httpPort()).commit();
    }

    /**
     * Plays the device the app is installed on: the manifest's permissions are granted at install
     * (the app's target is below 23), an activity the manifest does not declare can't be started,
     * and the device's own apps (browser, dialer, SMS, contacts, camera, gallery, share sheet,
     * settings) take the intents for other apps.
     */
    public Activity launch() {
        Application application = RuntimeEnvironment.getApplication();
        try {
            shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(
                    application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(application).checkActivities(true);
        ComponentName deviceApps = new ComponentName("android", "android.DeviceApps");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(deviceApps);
        for (int data = 0; data < 3; data++) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_SENDTO,
                    Intent.ACTION_SEND, Intent.ACTION_INSERT, Intent.ACTION_CHOOSER, Intent.ACTION_GET_CONTENT,
                    MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE, Settings.ACTION_INTERNAL_STORAGE_SETTINGS}) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            if (data == 1) {
                for (String scheme : new String[]{"http", "https", "tel", "sms", "smsto", "geo", "market", "content", "file"}) {
                    filter.addDataScheme(scheme);
                }
            } else if (data == 2) {
                try {
                    filter.addDataType("*/*");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(application.getPackageManager()).addIntentFilterForActivity(deviceApps, filter);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainZangiActivity.class);
        activities.add(Robolectric.buildActivity(MainZangiActivity.class, intent).setup());
        follow();
        return top();
    }

    /**
     * Runs the main looper and starts what the app asked for until nothing more is asked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void follow() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        for (boolean progress = true; progress; ) {
            shadowOf(Looper.getMainLooper()).idle();
            progress = false;
            // Robolectric keeps one list of activities started for a result: the caller is taken
            // to be the newest activity, the one in front.
            List<ActivityController<? extends Activity>> newestFirst = new ArrayList<>(activities);
            java.util.Collections.reverse(newestFirst);
            for (ActivityController<? extends Activity> controller : newestFirst) {
                Activity activity = controller.get();
                ShadowActivity shadow = shadowOf(activity);
                ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
                if (forResult != null && forResult.requestCode >= 0) {
                    forResultIntents.add(forResult.intent);
                    start(forResult.intent, activity, forResult.requestCode);
                    progress = true;
                    break; // the started activity may ask in turn: look at the newest again
                }
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    finish(controller);
                    progress = true;
                }
            }
            Intent next = app.getNextStartedActivity();
            if (next != null) {
                // An activity started for a result is listed here too; it is already running.
                if (!forResultIntents.removeIf(intent -> intent.filterEquals(next))) {
                    start(next, null, -1);
                }
                progress = true;
            }
            Intent service = app.getNextStartedService();
            if (service != null) {
                // A running service gets the intent in onStartCommand; the first start creates it.
                ServiceController<? extends Service> running = services.get(service.getComponent().getClassName());
                try {
                    if (running == null) {
                        Class<? extends Service> type = (Class) Class.forName(service.getComponent().getClassName());
                        running = Robolectric.buildService(type, service).create();
                        services.put(service.getComponent().getClassName(), running);
                    }
                    running.withIntent(service).startCommand(0, ++startId);
                    progress = true;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private final java.util.Map<Activity, Object[]> callers = new java.util.HashMap<>();
    private final List<Intent> forResultIntents = new ArrayList<>();

    /**
     * Intents for other apps of the device (no component of this app): browser, SMS app, camera.
     */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * The device's answer to an intent started for a result in another app (the camera): the
     * result data, delivered with RESULT_OK.
     */
    public java.util.function.Function<Intent, Intent> device;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent, Activity caller, int requestCode) {
        if (intent.getComponent() == null) {
            outside.add(intent);
            if (caller != null && device != null) {
                shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, device.apply(intent));
            }
            return;
        }
        if (bringToFront(intent)) {
            return;
        }
        try {
            Class<? extends Activity> type = (Class) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            if (caller != null) {
                callers.put(controller.get(), new Object[]{caller, requestCode});
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As Android does, an activity that is already running gets the intent in onNewIntent instead
     * of a second instance when the intent or its launch mode asks for that (reorder to front,
     * single task, single top while it is in front, clear top with single top); the activities
     * above it are closed when the top is cleared, and a standard activity under clear top is
     * made anew.
     */
    private boolean bringToFront(Intent intent) {
        int launchMode;
        try {
            launchMode = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (!controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            boolean inFront = i == activities.size() - 1;
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
            if (!clearTop && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0
                    && !(inFront && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP))) {
                return false;
            }
            if (clearTop) {
                while (activities.size() > i + 1) {
                    activities.remove(activities.size() - 1).pause().stop().destroy();
                }
                boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || launchMode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
                if (!singleTop) {
                    // A standard activity under clear top is closed and made anew.
                    activities.remove(i).pause().stop().destroy();
                    return false;
                }
            } else {
                activities.add(activities.remove(i));
            }
            controller.newIntent(intent);
            return true;
        }
        return false;
    }

    private void finish(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        Object[] caller = callers.remove(activity);
        controller.pause().stop().destroy();
        activities.remove(controller);
        if (caller != null) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf((Activity) caller[0]).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    /**
     * Launches the app and signs the user in on its registration screen, until the signalling
     * link is up.
     */
    public void signIn(String user, String password) throws InterruptedException {
        typeSignIn(launch(), user, password);
        if (!waitFor(() -> com.zalrebex.zangi.core.wrapper.ZangiWrapper.isRegistered()
                && find(com.zalrebex.runo.screens.HomeActivity.class) != null, 10000)) {
            throw new AssertionError("sign-in of " + user + " did not finish");
        }
    }

    /** Types the user and password on the registration screen and taps sign in. */
    public static void typeSignIn(Activity registration, String user, String password) {
        ((android.widget.EditText) registration.findViewById(R.id.registration_user_id)).setText(user);
        ((android.widget.EditText) registration.findViewById(R.id.registration_password)).setText(password);
        registration.findViewById(R.id.registration_sign_in).performClick();
    }

    /** The user leaves the app, the system ends it, and the user starts it again: the new start. */
    public AppDriver restart() {
        finishAll();
        RunoEngine.getInstance().stop();
        RuntimeEnvironment.getApplication().onCreate();
        AppDriver next = new AppDriver();
        next.launch();
        return next;
    }

    /**
     * Destroys every activity, as when the user leaves the app and the system reclaims it.
     */
    public void finishAll() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        activities.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user removes the app's task from the recent apps: Android tells each running service.
     */
    public void removeTask() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.get().onTaskRemoved(null);
        }
    }

    /**
     * The activity started last that is still alive.
     */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) {
                return (T) activities.get(i).get();
            }
        }
        return null;
    }

    /** Follows the app until a screen of this type runs, for at most 10 s, and returns it. */
    public <T extends Activity> T await(Class<T> type) throws InterruptedException {
        if (!waitFor(() -> find(type) != null, 10000)) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return find(type);
    }

    /**
     * Follows the app until the condition holds, for at most timeoutMillis.
     */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            follow();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        follow();
        return condition.getAsBoolean();
    }
}
