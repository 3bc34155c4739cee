/*
 * Entry activity that decides, on launch and on each new intent, whether to show the home screen,
 * the registration screen or a screen named by an "action" extra, such as a call, conversation or
 * recent-calls tab. It registers four broadcast receivers in onCreate and unregisters them in
 * onDestroy. Registration-state broadcasts drive loginSuccess, loginFailed and connectFailed.
 * Static flags (firstLogin, actionHandled, fromPush) and the static arguments bundle carry routing
 * state across instances and across the recreate() done at sign-out. When a dummy user is flagged,
 * showHomeScreen opens a dialog that cannot be dismissed, and its only button wipes the
 * configuration and rebuilds the activity.
 */
package com.zalrebex.runo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.b.a.m;
import com.zalrebex.runo.actions.NavigationAction;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.images.LinkImageLoader;
import com.zalrebex.runo.screens.register.RegistrationActivity;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.utils.GcmKeys;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;

public class MainZangiActivity extends AbstractZangiActivity {

    /**
     * Request code for results that are only logged; registration uses the literal 4854 instead.
     */
    private static final int RC_SPLASH = 0;
    private static String TAG = MainZangiActivity.class.getCanonicalName();
    private BroadcastReceiver mRingToneStateReceiver;
    private BroadcastReceiver mLoginSuccessReceiver;
    private BroadcastReceiver mRemoveFromCacheReceiver;

    /**
     * Static so it survives recreation; set once a login success or an action has been handled,
     * and reset to false by a rejected registration or a sign-out so the next loginSuccess again
     * marks the account registered.
     */
    public static boolean actionHandled = false;
    /**
     * True once the registration screen has been opened from an unregistered state; while set,
     * onResume skips its home-screen reset and a rejected registration goes to loginFailed instead
     * of the full wipe.
     */
    public static boolean firstLogin = false;

    /**
     * Codes read from the intent's "action" extra by handleAction; ACTION_NONE,
     * ACTION_SHOW_CHAT_SCREEN and ACTION_SHOW_HOME1_SCREEN have no case of their own and take the
     * default branch.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_CHAT_SCREEN = 5;
    public static final int ACTION_SHOW_HOME1_SCREEN = 6;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    private BroadcastReceiver mSignallingBroadcastReceiver;

    /**
     * Shared static bundle for routing hints such as the home tab position and the fromLogin flag;
     * it is not tied to any one activity instance.
     */
    private static Bundle arguments = new Bundle();

    public static Bundle getArguments() {
        return arguments;
    }

    public static void setArguments(Bundle arguments) {
        MainZangiActivity.arguments = arguments;
    }

    /**
     * Set when an action shows the call screen, so that the next onResume, once no call screen
     * exists, falls back to home.
     */
    private static boolean fromPush = false;

    public MainZangiActivity() {
        Logger.debug(TAG, "MainAppActivity Constructor!!!!!");

    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {

        Logger.debug(TAG, "MAIN onCreate!!!!!");

        // The language-change flag is cleared before super.onCreate, so it is consumed by the
        // first launch that sees it.
        if (RunoEngine.getInstance().getConfigurationService().getBoolean(AppConfig.isLanguageChange, false)) {
            RunoEngine.getInstance().getConfigurationService().putBoolean(AppConfig.isLanguageChange, false, true);
        }

        super.onCreate(saveInstanceState);

        // Only one main instance may run; close this one if another is already active
        if (HomeActivity.getInstance() != null || getEngine().getMainActivity() != null) {
            finish();
            return;
        }

        int[] realSize = DimenUtils.getRealScreenSize(this);
        int storedRealHeight = getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0);
        // Only when the stored real height differs from the measured one (for example 0 on first
        // run against a measured 1920) are all four sizes rewritten and this activity registered
        // with the engine as its main activity.
        if (storedRealHeight != realSize[1]) {
            int[] screenSize = DimenUtils.getScreenSize(this);
            getConfigurationService().putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", screenSize[0]);
            getConfigurationService().putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", screenSize[1]);
            getConfigurationService().putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", realSize[0]);
            getConfigurationService().putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", realSize[1]);
            getEngine().setMainActivity(this);
        }

        mRemoveFromCacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msgId = intent.getStringExtra("msgId");
                Logger.info(TAG,"CACHE_onReceive msgId = " + msgId);
                LinkImageLoader linkImageLoader = LinkImageLoader.getInstance();
                if (linkImageLoader != null) {
                    linkImageLoader.removeFromCache(msgId);
                    Logger.info(TAG,"CACHE_onReceive removeFromCache msgId = " + msgId);
                }
            }
        };

        // Lets other components evict a message's link image by broadcasting its msgId; the
        // eviction is skipped when no loader instance exists yet.
        registerReceiver(mRemoveFromCacheReceiver, new IntentFilter("com.zalrebex.runo.REMOVE_FROM_CACHE_RECEIVER"));

        Bundle bundle = getIntent().getExtras();

        // While this activity is in front, the hardware volume keys adjust the ringer stream.
        setVolumeControlStream(AudioManager.STREAM_RING);

        mRingToneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getSoundService().refreshRingerMode();
            }
        };

        mLoginSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getEngine().handleLogin();
            }
        };

        registerReceiver(mRingToneStateReceiver,
                new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

        registerReceiver(mLoginSuccessReceiver,
               new IntentFilter("com.zalrebex.runo.Login"));

        // Routing order: an explicit action extra wins; otherwise a started engine or a saved
        // "continue" flag leads home, and only a fresh, non-continuing state opens registration
        // and marks firstLogin.
        if(bundle != null && bundle.get("action") != null) {
            handleAction(bundle);
        } else {
            if (getEngine().isStarted()) {
                Logger.verbose(TAG, "!!!!!!!!!!!!ENGINE STARTED");
                showHomeScreen();
            } else {
                boolean continues = getConfigurationService().getBoolean("continue", false);
                // Assets are handed to the engine only on this path, where the engine has not been
                // started yet.
                getEngine().initAssets(getApplicationContext().getAssets());
                if (continues ) {
                    Logger.verbose(TAG, "!!!!!!!!!!!!AUTOLOGIN STATE");
                    showHomeScreen();
                } else {
                    Logger.verbose(TAG, "!!!!!!!!!!!!CONTINUE STATE" + getConfigurationService().getString(GcmKeys.REGISTRATION_ID, "!!!!!NO GCM REG ID"));
                    startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
                    firstLogin = true;
                }
            }
        }

        if (mSignallingBroadcastReceiver == null) {
            initSignallingReceiver();
        }
    }

    /**
     * The request code 4854 is matched in onActivityResult to read the registration's navigation
     * result.
     */
    private void startRegistrationScreen(RegistrationActivity.RegistrationStep screenEnum) {
        Intent i = new Intent(this, RegistrationActivity.class);
        i.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", screenEnum);
        startActivityForResult(i, 4854);
    }

    /**
     * Does nothing while the app is in the background or the home screen already exists; otherwise
     * the stored "isRegistred" flag picks home over registration.
     */
    private void connectFailed() {
        Logger.warn(TAG, "Connection failed!!!!!" + HomeActivity.getInstance());
        if (ZangiApplication.isAppInBackground() ||  HomeActivity.getInstance() != null ) {
            return;
        }
        boolean isRegistered = getConfigurationService().getBoolean("isRegistred", false);

        if(isRegistered) {
            showHomeScreen();
            Logger.verbose(TAG, "SHOW HOME CONNECTION FAILED!!!!!");
        } else {
            startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
        }
    }

    /**
     * In the background nothing happens, not even the broadcast. The first success after a reset
     * marks the account registered and flags the arguments as fromLogin; later successes only
     * rebroadcast LOGIN_SUCCESS.
     */
    private void loginSuccess() {
        Logger.debug(TAG, "!!!!!loginSuccess");


        if(ZangiApplication.isAppInBackground()) {
            return;
        }

        if (!actionHandled) {
            getConfigurationService().putBoolean("isRegistred", true, true);

            getArguments().putBoolean("com.zalrebex.runo.fromLogin", true);
            actionHandled = true;
        }

        sendBroadcast(new Intent("com.zalrebex.runo.LOGIN_SUCCESS"));
    }

    /**
     * The engine is stopped and the status icon disabled at once, while the toast and the
     * registration screen are posted to a Handler so they run after the current receiver callback
     * returns.
     */
    private void loginFailed() {

        getEngine().stop();

            getConfigurationService().putBoolean(AppConfig.showStatusIcon, false, true);
        new Handler().post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.login_failed,
                        Toast.LENGTH_SHORT).show();
                Logger.warn(TAG, "Login failed!!!!!");

                startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);

            }
        });

    }

    /**
     * Handles registration-state broadcasts whose intents carry ZangiRegistrationEventArgs;
     * intents without those args are logged and ignored.
     */
    private void initSignallingReceiver() {
        mSignallingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.zalrebex.runo.ACTION_REGISTRATION_CHANGED".equals(action)) {
                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                    if (args == null) {
                        Logger.error(TAG, "Invalid event args");
                        return;
                    }
                    Logger.debug(TAG, "Main Signal Receive " + args.getState() + "!!!!!!!!!!");
                    switch (args.getState()) {
                        case REGISTRATION_OK:
                            loginSuccess();

                            // Written again after loginSuccess because loginSuccess returns early
                            // in the background and may skip its own write.
                            getConfigurationService().putBoolean("isRegistred", true, true);
                            break;
                        case REGISTRATION_NOK:
                            // A rejection outside the first login wipes the stored account; during
                            // the first login it goes to loginFailed, which only stops the engine
                            // and reopens registration.
                            if (!firstLogin) {
                                // The username is read before clearAll and written back right
                                // after it, so it survives the wipe.
                                String username = ContactNameFormatter.formatName("");
                                getConfigurationService().getString(GcmKeys.REGISTRATION_ID, "");
                                getConfigurationService().clearAll();
                                getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b",
                                        username, true);
                                RunoEngine.getInstance().stop();

                                // Cookie clearing runs on the app's shared executor so the network
                                // client is not touched on the main thread; any failure is only
                                // logged.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {

                                        try {
                                            HttpServiceClient.getInstance().clearCookies();

                                        } catch (Exception e) {
                                            Logger.error(TAG, "Error" + e.getMessage());
                                        }
                                        return null;
                                    }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);

                                // After the wipe these flags are set again, so a relaunch is
                                // treated as unregistered, and firstLogin plus actionHandled
                                // return to their start values.
                                getConfigurationService().putBoolean("isRegistred", false, true);
                                getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
                                firstLogin = true;
                                actionHandled = false;
                                Logger.verbose("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK");
                                Toast.makeText(getApplicationContext(), R.string.number_or_password_invalid,
                                        Toast.LENGTH_LONG).show();
                                startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
                                getConfigurationService().putBoolean(AppConfig.showStatusIcon, false, true);
                                break;
                            }

                            loginFailed();

                            break;
                        case CONNECTION_NOK:
                            connectFailed();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        registerReceiver(mSignallingBroadcastReceiver, new IntentFilter(
                "com.zalrebex.runo.ACTION_REGISTRATION_CHANGED"));
    }


    @Override
    protected void onResume() {

        super.onResume();

        // Screen slot 0 holds the class name of the screen last recorded by the screen service.
        String name = getScreenService().getScreen(0);

        Logger.debug(TAG, "!!!!!MAIN ON RESUME" + name);

        String fragmentName = HomeActivity.class.getCanonicalName();
        String smsFragmentName = ConversationFragment.class.getCanonicalName();

            // If the last screen was home or a conversation and this is not a first login, home is
            // shown again on tab 0.
            if ((fragmentName.equals(name) || smsFragmentName.equals(name))
                    && (!firstLogin)) {
                    arguments.putInt("com.zalrebex.runo.CURRENT_TAB_POSITION", 0);
                    showHomeScreen();
                Logger.debug(TAG, "!!!!!Show home screen ");

            }
        // fromPush is cleared only once the call screen is gone, so each resume during a call
        // leaves it set.
        if (fromPush && CallingFragmentActivity.getInstance() == null) {
            showHomeScreen();
            fromPush = false;
            Logger.debug(TAG, "!!!!!Main resumed after push" + CallingFragmentActivity.getInstance());
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.debug(TAG, "MAIN NEW INTENT!!!!!" + intent);

        // Only logged; routing below runs whether or not the engine is started.
        if (!RunoEngine.getInstance().isStarted()) {
            Logger.debug(TAG, "Engine was stopped!!!!!");
        }

        Bundle bundle = intent.getExtras();

        if(bundle != null) {
            // A FragmentName extra equal to HomeActivity goes straight home; any other extras
            // bundle, even one without "action", goes to handleAction, whose default branch shows
            // home on tab 1.
            Class cls = (Class) intent.getSerializableExtra("com.zalrebex.runo.FragmentName");
            if(cls != null && cls.equals(HomeActivity.class)) {
                showHomeScreen();
                Logger.verbose(TAG, "FROM BUNDLE !!!!!");
            } else {
                handleAction(bundle);
            }

        } else if(intent != null && intent.getCategories()!= null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            String name = getScreenService().getScreen(0);
            if(name != null && !HomeActivity.class.getCanonicalName().equals(name)) {
                getScreenService().showFragmentByName(name);
            } else {
                showHomeScreen();
                Logger.verbose(TAG, "FROM BUNDLE 2222222!!!!!");
            }
        } else {
            showHomeScreen();

            Logger.verbose(TAG, "FROM BUNDLE 3333333333!!!!!");

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.info(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");

        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case RC_SPLASH:
                Logger.info(TAG, "Result from splash screen");
                return;

            case 4854:
                // Only SHOW_HOME_SCREEN has an effect, and it goes through the engine's navigator
                // rather than showHomeScreen, so the dummy-user check is not applied here.
                if(data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")){
                    NavigationAction result = (NavigationAction) data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
                    Logger.info(TAG, "onActivityResult() ActivityNavigation = " + result.name());
                    switch (result){
                        case SHOW_HOME_SCREEN:
                            ((RunoEngine) RunoEngine.getInstance()).getNavigator().showFragment(HomeActivity.class);
                            break;
                        default:
                            return;
                    }
                }
                break;
            default:
                break;
        }

    }

    private void handleAction(Bundle bundle) {

        Logger.debug(TAG, "!!!!!Bundle" + bundle);

        // A missing "action" key reads as ACTION_NONE, which falls to the default branch.
        int action = bundle.getInt("action", ACTION_NONE);
        switch (action) {

            // Priority: an active call screen, then the last recorded screen, then the last
            // fragment category, and finally the "screen-id" extra with home as fallback.
            case ACTION_RESTORE_LAST_STATE:
                String screenId = bundle.getString("screen-id");
                String name = getScreenService().getScreen(0);
                Logger.info(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + name);
                if (CallingFragmentActivity.getInstance() != null) {
                    getScreenService().showCallScreen();
                } else if (name != null) {
                    getScreenService().showFragmentByName(name);
                } else {
                    ScreenFragment.FragmentCategory lastScreen = ScreenFragment.getLastCategory();
                    // A last category of SETUPSPLASH_T opens registration, yet the screen-id
                    // lookup and home fallback below still run afterwards.
                    switch (lastScreen) {
                        case SETUPSPLASH_T:
                            startRegistrationScreen(RegistrationActivity.RegistrationStep.ENTER_USER_ID);
                            firstLogin = true;
                            break;
                        default:
                            break;
                    }

                    Logger.debug(TAG, "!!!!!Screen id=" + screenId);

                    if (!getScreenService().showFragmentByName(screenId)) {
                        Logger.verbose(TAG, "SHOW HOME DEFAULT STATE!!!!!");
                        showHomeScreen();
                    }
                }
                break;
            case ACTION_SHOW_AVSCREEN:
                Logger.info(TAG, "Main.ACTION_SHOW_AVSCREEN");
                getScreenService().showCallScreen();
                actionHandled = true;
                break;
            case ACTION_SHOW_CONTSHARE_SCREEN:
                getArguments().putInt("com.zalrebex.runo.CURRENT_TAB_POSITION", 2);
                showHomeScreen();
                break;
            case ACTION_SHOW_SMS:
                // When the notification carries no MsgNotification, the conversation screen opens
                // without a current conversation being set here.
                MsgNotification msgNotification = bundle.getParcelable(AppConfig.unreadMsgAction);
                if (msgNotification != null) {
                    Conversation c = getConversationManager().getConversationByJid(
                            msgNotification.getJid());
                    getEngine().getMessagingService().setCurrentConversation(c);
                }
                Logger.debug(TAG, "Run from notification!!!!!");
                getScreenService().showFragment(ConversationFragment.class);
                actionHandled = true;
                break;
            // With a call in progress the call screen is shown and fromPush lets onResume return
            // home later; otherwise the recent-calls badge is refreshed and home opens on tab 1.
            case ACTION_SHOW_MISSED_CALL:
                Logger.debug(TAG, "Missed notification!!!!!"+ CallingFragmentActivity.getInstance());
                if (CallingFragmentActivity.getInstance() != null) {
                    getScreenService().showCallScreen();
                    fromPush = true;
                } else {
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.runo.ScreenRecent.badge"));
                    arguments.putInt("com.zalrebex.runo.CURRENT_TAB_POSITION", 1);
                    showHomeScreen();
                }
                break;
            // Also reached by ACTION_NONE, ACTION_SHOW_CHAT_SCREEN and ACTION_SHOW_HOME1_SCREEN;
            // for example action 6 with no call running sends the badge broadcast and opens home
            // on tab 1.
            default:
                Logger.debug(TAG, "MainZangiActivity handleAction default: case");
                Logger.debug(TAG, "Missed notification!!!!!"+ CallingFragmentActivity.getInstance());
                if (CallingFragmentActivity.getInstance() != null) {
                    getScreenService().showCallScreen();
                    fromPush = true;
                } else {
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.runo.ScreenRecent.badge"));
                    arguments.putInt("com.zalrebex.runo.CURRENT_TAB_POSITION", 1);
                    showHomeScreen();
                }
                break;
        }
    }
    /**
     * Every path to the home screen in this activity except onActivityResult passes here, so a
     * dummy user sees the forced-verify alert instead of home.
     */
    private void showHomeScreen() {

        boolean isDummyUser = getConfigurationService().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false);
        if(isDummyUser) {
            showAlertWithMessage(R.string.dummy_force_verify);
        }
        else {
            getScreenService().showFragment(HomeActivity.class);
        }
    }

    /**
     * The dialog cannot be cancelled by outside touches, and its single positive button signs the
     * user out.
     */
    protected void showAlertWithMessage(int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);


        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(msg);
        builder.setCancelable(false);


        builder.setPositiveButton(R.string.verify_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOutClickHandler();

                    }
                });

        final AlertDialog alert = builder.create();

        // Swallow all keys so the dialog cannot be dismissed
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Logger.info(TAG,"DUMMY AlertDialog onKey keyCode = " +keyCode);
                return true;
            }
        });

        alert.show();
    }

    /**
     * Values to keep (phone number, username, language code, missed-call count and the push
     * registration id) are read before clearAll, and only the username, language code and
     * missed-call count are written back afterwards.
     */
    private void signOutClickHandler() {

        String number = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", null);

        ZangiMainApplication.callFacebookLogout(this);

        m.a("Sign Out", com.b.a.o.Info);
        getConfigurationService().putBoolean(AppConfig.firstLoginSuccess, false);
        String username = ContactNameFormatter.formatName("");
        String languageCode = getConfigurationService().getString(AppConfig.languageCode, "default");

        // Captured before the configuration is cleared so the background tasks unregister the old
        // push id.
        final String gcmRegId = getConfigurationService().getString(GcmKeys.REGISTRATION_ID, "");
        final String storedRegId = getConfigurationService().getString(GcmKeys.REGISTRATION_ID, null);
        int missedCountCall = getConfigurationService().getInt(AppConfig.missedCallsTitle, 0);
        getArguments().clear();
        getConfigurationService().clearAll();
        getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b",
                username, true);
        getConfigurationService().putInt(AppConfig.missedCallsTitle, missedCountCall);
        getConfigurationService().putString(AppConfig.languageCode, languageCode);

        // When a push registration id had been stored, the localization language is set to "en"
        // after the wipe.
        if (storedRegId != null) {
            getConfigurationService().putString("LOCALIZATION_LANGUAGE", "en");
        }

        Logger.error(TAG, "AsyncTaskAsyncTask start");

        // Unregistering push and clearing cookies run on the shared executor, and failures are
        // only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Logger.error(TAG, "AppHTTPServicesAppHTTPServices");

                    HttpServiceClient.getInstance().unregisterPushNotification(gcmRegId, false);
                    HttpServiceClient.getInstance().clearCookies();
                } catch (Exception e) {
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);

        getConfigurationService().putBoolean("isRegistred", false, true);
        getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        // With "continue" false and "isRegistred" false, the next onCreate opens registration
        // unless the engine still reports itself started.
        getConfigurationService().putBoolean("continue", false, true);
        firstLogin = true;
        actionHandled = false;
        getArguments().putBoolean("com.zalrebex.runo.fromLogin", false);

        // The home screen is finished so it cannot stay behind the registration flow.
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }

        ((RunoEngine)RunoEngine.getInstance()).cancelAllNotifications();

        // A second background thread repeats the unregister and cookie clearing and also stops the
        // engine, off the main thread.
        new Thread(new Runnable() {
            public void run() {
                HttpServiceClient.getInstance().unregisterPushNotification(gcmRegId, false);
                RunoEngine.getInstance().stop();
                HttpServiceClient.getInstance().clearCookies();
            }
        }).start();
        // Stored after the earlier clear of the static arguments, so the number stays available
        // after recreate().
        getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", number);
        // Rebuilds this activity, so onCreate runs again against the wiped configuration.
        recreate();
    }

    @Override
    protected void onDestroy() {

        // The engine's reference is cleared only if it points at this instance, so a duplicate
        // that finished early in onCreate leaves the active main activity registered.
        if (this == getEngine().getMainActivity()) {
            RunoEngine.getInstance().setMainActivity(null);
        }

        if (mRemoveFromCacheReceiver != null) {
            unregisterReceiver(mRemoveFromCacheReceiver);
        }
        if (mRingToneStateReceiver != null) {
            unregisterReceiver(mRingToneStateReceiver);
        }
        if (mLoginSuccessReceiver != null) {
            unregisterReceiver(mLoginSuccessReceiver);
        }
        if (mSignallingBroadcastReceiver != null) {
            unregisterReceiver(mSignallingBroadcastReceiver);
        }

        Logger.debug(TAG, "!!!!! onDestroy");


        super.onDestroy();
    }
}
