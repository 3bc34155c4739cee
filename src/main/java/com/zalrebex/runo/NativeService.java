/*
 * Keeps a long-running service that turns broadcasts from inside the app into notifications,
 * sounds and call-screen updates. onCreate registers receivers for unread messages and missed
 * calls. Each onStartCommand registers the registration, invite and network receivers, but only
 * the first time. onDestroy unregisters all five and cancels the alarms. Call events, whether
 * delivered by the invite receiver or carried in the start intent, all go through
 * handleInviteEvent, which drives the ringtone and tone players, the power lock and the foreground
 * notification, then re-broadcasts a UI event. The onForegroundMode flag is shared by all of these
 * paths and decides whether startForeground or stopForeground actually runs. The static
 * lastQuickChat time limits how often the quick chat window can be launched.
 */
package com.zalrebex.runo;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalrebex.runo.utils.ServiceBootstrap;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.phone.PhoneCallState;
import com.zalrebex.runo.screens.sms.QuickChatActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.events.CallUiEvent;
import com.zalrebex.zangi.core.events.RegistrationState;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.CallStateChecker;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentNotification;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.CallSession;

import java.util.List;

public class NativeService extends ZangiNativeService {
    /**
     * The canonical class name is used as the log tag and also as the prefix of
     * ACTION_STATE_EVENT.
     */
    private static final String TAG = NativeService.class.getCanonicalName();
    /**
     * Action of the broadcast sent at the end of every onStartCommand, carrying the extra
     * "com.zalrebex.runo.started" set to true.
     */
    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

    /**
     * Set by the registration receiver: true only while the last reported state was
     * REGISTRATION_INPROGRESS or UNREGISTRATION_INPROGRESS, false for every other state, including
     * REGISTRATION_OK.
     */
    private static boolean show;
    /**
     * Wall-clock millis of the last quick chat launch. Starting at -1 means the first check sees a
     * difference far above the 50 ms limit, so the first launch is never throttled.
     */
    private static long lastQuickChat = -1;

    /**
     * The registration, invite and network receivers stay null until the first onStartCommand;
     * that null check is what keeps each of them registered only once per service instance.
     */
    private BroadcastReceiver mRegistrationReceiver;
    private BroadcastReceiver mInviteReceiver;
    private BroadcastReceiver mNetworkReceiver;
    /**
     * Created in onCreate, together with missedPushNotify. onDestroy unregisters and nulls all
     * five receivers.
     */
    private BroadcastReceiver mUnreadSmsReceiver;
    private BroadcastReceiver missedPushNotify;
    private TelephonyManager telephonyManager;
    private WifiManager mWiFiManager;
    private WifiManager.WifiLock mWiFiLock;
    /**
     * True while startForeground is in effect. It makes a second startOnForegroundService call a
     * no-op, so the first call notification stays, and it makes stopOnForegroundService do nothing
     * when the service is not in the foreground.
     */
    private boolean onForegroundMode = false;

    /**
     * When the app's task is swiped away, an alarm is scheduled that starts this service again
     * through a PendingIntent.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.debug(TAG, "SVC-Taskremoved");
        Intent restartService = new Intent(getApplicationContext(), NativeService.class);
        // Request code 1001 identifies this PendingIntent. FLAG_ONE_SHOT lets it be sent only
        // once, so each task removal builds a fresh one.
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1001, restartService, PendingIntent.FLAG_ONE_SHOT);

        //Restart the service once its task has been removed
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The trigger value is read on the elapsed-since-boot clock. AlarmManager treats a time
        // already in the past as due, so the restart is sent as soon as the alarm is set; the
        // WAKEUP type lets it fire even while the device sleeps.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, restartServicePI);
    }

    /**
     * Registers the two receivers that handle messaging and missed calls; the call-related
     * receivers are added later, in onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "onCreate()");
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // For each unread message this receiver does one of two things. If the user is already
        // looking at that chat, the chat is marked read. Otherwise a notification is posted and a
        // quick chat window may be opened.
        mUnreadSmsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The MsgNotification stored under AppConfig.unreadMsgAction supplies the chat jid
                // and the text used in the checks below.
                MsgNotification parcelableExtra = intent.getParcelableExtra(AppConfig.unreadMsgAction);
                // Every condition must hold for the silent mark-read path: a
                // CallingFragmentActivity instance exists; the phone screen is open or a
                // ConversationActivity instance exists; the messaging service's current jid is
                // non-null and equals the message's jid; and the engine is not in the background.
                // If any one fails, the notification path runs.
                if (CallingFragmentActivity.getInstance() != null && (PhoneCallState.phoneScreenOpen || isConversationActivityInTop()) && RunoEngine.getInstance().getMessagingService().getCurrentJid() != null && ((RunoEngine)RunoEngine.getInstance()).getMessagingService().getCurrentJid().equals(parcelableExtra.getJid()) && !((RunoEngine)RunoEngine.getInstance()).isInBackground()) {
                    RunoEngine.getInstance().getConversationManager().markMessagesRead(parcelableExtra.getJid());
                } else {
                    // A voice message is recognised only by comparing the text with the localized
                    // send_audio_message string. A match gets the voice icon; any other text gets
                    // the plain message icon.
                    if (parcelableExtra.getText().equals(context.getString(R.string.send_audio_message))) {
                        ((RunoEngine)RunoEngine.getInstance()).showMessageNotification(R.drawable.voice_icn_notification, intent.getParcelableExtra(AppConfig.unreadMsgAction));
                    } else {
                        ((RunoEngine)RunoEngine.getInstance()).showMessageNotification(R.drawable.message_icon_notifi, intent.getParcelableExtra(AppConfig.unreadMsgAction));
                    }
                    // Quick chat is considered only when the quickChatEnable setting is on (it
                    // defaults to true) and the phone is neither ringing nor in a call, that is,
                    // when the call state is idle.
                    if (RunoEngine.getInstance().getConfigurationService().getBoolean(AppConfig.quickChatEnable, true) && tm.getCallState() != TelephonyManager.CALL_STATE_RINGING && tm.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        // Since API 21 getRunningTasks returns only this app's own tasks, so
                        // whether the app is in front is taken from the engine's foreground state.
                        List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
                        // When no task info comes back, neither the quick chat nor the badge
                        // update below runs for this message.
                        if (tasksInfo != null && !tasksInfo.isEmpty()) {
                            ComponentName topActivity = tasksInfo.get(0).baseActivity;
                            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                            // The jid of the chat the quick chat window last showed, with ""
                            // meaning none.
                            String currentJidFromQuickChat = RunoEngine.getInstance().getConfigurationService().getString(AppConfig.currentJidFromQuickChat, "");
                            Logger.debug("QUICK_CHAT_ACTIVITY", currentJidFromQuickChat);
                            // Copied into a local so that all the checks below see the same
                            // open/closed value.
                            boolean closeQuickChat = QuickChatActivity.isQuickChatOpened;
                            // Looks up the message by the id string in the
                            // QUICK_SMS_VALUE_SERIALIZABLE extra. If no message is found, the
                            // launch step is skipped but the badge is still updated.
                            ZangiMessage msg = RunoEngine.getInstance().getConversationManager().getMessageById(intent.getStringExtra("com.zalrebex.runo.QUICK_SMS_VALUE_SERIALIZABLE"));
                            // A stored jid while the quick chat window is closed is stale, so it
                            // is cleared both in the configuration and locally. The length check
                            // treats "" and any one-character value as no jid.
                            if (!closeQuickChat && currentJidFromQuickChat.length() > 1) {
                                RunoEngine.getInstance().getConfigurationService().putString(AppConfig.currentJidFromQuickChat, "", true);
                                currentJidFromQuickChat = "";
                            }
                            if (msg != null) {
                                // When the open quick chat window shows a different chat, the
                                // receiver returns early and skips the badge update. For example,
                                // if the window shows chat A and a message arrives for chat B,
                                // nothing more happens here.
                                if (closeQuickChat && currentJidFromQuickChat.length() > 1 && !currentJidFromQuickChat.equals(msg.getChat()))
                                    return;
                                boolean isVisible = false;
                                if (topActivity != null && !closeQuickChat) {
                                    // The app counts as visible only when it is in the foreground
                                    // and the screen is not locked. While quick chat is open,
                                    // isVisible stays false.
                                    isVisible = !((RunoEngine)RunoEngine.getInstance()).isInBackground() && !keyguardManager.inKeyguardRestrictedInputMode();
                                }
                                // The quick chat is only shown while the app itself is not in front
                                if (CallingFragmentActivity.getInstance() == null && System.currentTimeMillis() - NativeService.lastQuickChat > 50 && !isVisible) {
                                    // This branch is reached only with no CallingFragmentActivity
                                    // instance, more than 50 ms since the last launch and the app
                                    // not visible. For example, a second message arriving 30 ms
                                    // after a launch does not open another window.
                                    Intent quickChatIntent = new Intent(ZangiMainApplication.getContext(), QuickChatActivity.class);
                                    // NEW_TASK is needed because the activity is started from a
                                    // non-activity context. SINGLE_TOP reuses an instance already
                                    // on top instead of stacking a second window.
                                    quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    quickChatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    // Only the message id string is passed on, under the key
                                    // QUICK_SMS_VALUE, not the message itself.
                                    quickChatIntent.putExtra("com.zalrebex.runo.QUICK_SMS_VALUE", intent.getStringExtra("com.zalrebex.runo.QUICK_SMS_VALUE_SERIALIZABLE"));
                                    ZangiMainApplication.getContext().startActivity(quickChatIntent);
                                    // The timestamp is stored only after a launch, so skipped
                                    // messages do not push the 50 ms window forward.
                                    NativeService.lastQuickChat = System.currentTimeMillis();
                                }
                            }
                            // The badge is refreshed on the notification path unless the early
                            // return above was taken or no task info came back.
                            ZangiMainApplication.setAppIconBadge(context);
                        }
                    }
                }
            }
        };
        // registerAppReceiver adds the not-exported flag on newer platforms, so only this app's
        // own broadcasts reach the receiver.
        registerAppReceiver(mUnreadSmsReceiver, new IntentFilter("com.zalrebex.runo.XMPP_NOTIFICATION_UNREAD_MSG"));

        // Builds a RecentNotification for a missed call and shows it through the engine with the
        // missed-call icon.
        missedPushNotify = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The stored missed-call count, which defaults to 0, decides between a summary
                // notification and a single-caller one.
                int missedCalls = RunoEngine.getInstance().getConfigurationService().getInt(AppConfig.missedCallsTitle, 0);
                RecentNotification notification = new RecentNotification();
                ZangiContact contact = null;
                // With more than one missed call, the notification only counts them: for example,
                // 3 gives the title "Missed calls(3)", an empty number and no name or alias. A
                // count of 0 or 1 takes the single-caller branch.
                if (missedCalls > 1) {
                    notification.setTitle("Missed calls(" + missedCalls + ")");
                    notification.setNumber("");
                } else {
                    // The contact is looked up by the raw number from the extra, while the
                    // displayed number gets a "+" prefix; for example, "123" becomes "+123".
                    contact = RunoEngine.getInstance().getContactService().getContactByNumber(intent.getStringExtra(AppConfig.missedCallDisplayNumberAction));
                    String number = intent.getStringExtra(AppConfig.missedCallDisplayNumberAction);
                    // A known contact supplies the name. An unknown caller gets the "+"-prefixed
                    // number as its name. The alias comes from the extra in both cases.
                    if (contact != null) {
                        notification.setTitle("Missed call");
                        notification.setNumber("+" + number);
                        notification.setName(contact.getName());
                        notification.setAlias(intent.getStringExtra(AppConfig.missedCallAliasNumberAction));
                    } else {
                        notification.setTitle("Missed call");
                        notification.setNumber("+" + number);
                        notification.setName("+" + number);
                        notification.setAlias(intent.getStringExtra(AppConfig.missedCallAliasNumberAction));
                    }
                }
                ((RunoEngine)RunoEngine.getInstance()).showRecentCallNotification(R.drawable.missed_icn_notification, notification);
                int unreadChats = ((RunoEngine)RunoEngine.getInstance()).getConversationManager().getUnreadCount();
                int unreadCalls = ((RunoEngine) RunoEngine.getInstance()).getConfigurationService().getInt(AppConfig.missedCallsTitle, 0);

                int unreadMsgCount = unreadChats + unreadCalls;
                // The badge is refreshed after every missed-call notification.
                ZangiMainApplication.setAppIconBadge(context);
            }
        };
        // Registered with AppConfig.missedPushNotifyAction as the only action in the filter.
        registerAppReceiver(missedPushNotify, new IntentFilter(AppConfig.missedPushNotifyAction));
    }

    /**
     * Runs on every start request. It handles a call event carried in the start intent, registers
     * the remaining receivers on the first run only, announces the start and runs
     * ServiceBootstrap.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Because the service returns START_STICKY, the system may restart it with a null intent,
        // so the intent is checked before reading the event extra. An event found here is handled
        // at once, before the invite receiver exists.
        if (intent!=null && intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS)!=null)
        {
            handleInviteEvent(intent);
        }

        if (mRegistrationReceiver == null) {
            Logger.info(TAG, "!!!!!Register receiver");
            // Reacts to registration state changes. Most of the work is done on REGISTRATION_OK;
            // every state also updates the static show flag.
            mRegistrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                            Logger.info(TAG, "!!!!! onReceive");

                    ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                    // Without parsable args the receiver returns before touching show, so the flag
                    // keeps its previous value.
                    if (args == null) {
                        Logger.warn(TAG, "Invalid event args");
                        return;
                    }
                    RegistrationState state = args.getState();
                    switch (state) {
                        // The success steps run in a fixed order: the engine is told first,
                        // RTMP_REGISTRATION_OK is broadcast, "isRegistred" is persisted, the
                        // messaging service is marked connected, and ServiceBootstrap is
                        // initialized.
                        case REGISTRATION_OK:
                            RunoEngine.getInstance().onRegistered();
                            sendBroadcast(new Intent("com.zalrebex.runo.RTMP_REGISTRATION_OK"));
                            RunoEngine.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
                            RunoEngine.getInstance().getMessagingService().onConnected();
                            ServiceBootstrap.initialize(ZangiApplication.getContext());
                            break;
                        default:
                            break;
                    }
                    show = state == RegistrationState.REGISTRATION_INPROGRESS || state == RegistrationState.UNREGISTRATION_INPROGRESS;
                    Logger.info(TAG, "!!!!! args ="+state.toString());
                }

            };
            registerAppReceiver(mRegistrationReceiver, new IntentFilter("com.zalrebex.runo.ACTION_REGISTRATION_CHANGED"));
        }

        if (mInviteReceiver == null) {
            Logger.info(TAG, "!!!!!Register Invite receiver");
            // Receives call events broadcast inside the app and passes each one to
            // handleInviteEvent, the same path used for events carried in the start intent.
            mInviteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    Logger.info(TAG, "!!!!!Handle Invite");

                    handleInviteEvent(intent);
                }
            };

            registerAppReceiver(mInviteReceiver, new IntentFilter("com.zalrebex.runo.ACTION_INVITE_EVENT"));
        }
        if(mNetworkReceiver == null) {

            //Register for network change event
            mNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                    if (args == null) {
                        Logger.warn(TAG, "Invalid event args");
                    } else {
                        ((RunoEngine)RunoEngine.getInstance()).initServices();
                    }
                }
            };

            registerAppReceiver(mNetworkReceiver, new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED));
        }

        // Sent on every start request, not only the first one, so listeners may see it several
        // times.
        Intent i = new Intent(ACTION_STATE_EVENT);
        i.putExtra("com.zalrebex.runo.started", true);
        sendBroadcast(i);

        // Runs on every start request, and again from the registration receiver on
        // REGISTRATION_OK.
        ServiceBootstrap.initialize(ZangiApplication.getContext());

        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // call can arrive with a null intent.
        return START_STICKY;
    }

    /**
     * Maps one call event to sounds, power lock, foreground notification and a sticky UI event for
     * the same session id. Most cases return from inside the switch; only CONNECTED and
     * EARLY_MEDIA break out and reach the in-call notification step at the end. When args or the
     * session is missing, the method logs and returns without broadcasting anything.
     */
    private void handleInviteEvent(Intent intent)
    {
        ZangiInviteEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
        if (args == null) {
            Logger.warn(TAG, "!!!!!Invalid event args");
            return;
        }

        Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = "+args.getSessionId());
        // The session is looked up by the id in the args. A session already removed by an earlier
        // terminal event makes later events for that id stop here.
        CallSession session = CallSession.getSession(args.getSessionId());

        if (session == null) {
           Logger.debug(TAG,"PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
            return;
        }
        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session"+session);
        // The state checker gates most side effects through CallStateChecker.isActive, but several
        // cases broadcast their UI event whether or not it is active.
        CallStateChecker state = args.getCallStateChecker();

        Logger.warn(TAG, "!!!!!Native invite: " + args.getEventType());

        switch (args.getEventType()) {
            // INPROGRESS and OUTGOING share this branch. Sounds, power lock, notification and
            // broadcast all happen only when the state is active and the session has not ended;
            // otherwise the event is dropped silently.
            case INPROGRESS:
            case OUTGOING:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = "+session.getSessionId());
                if (CallStateChecker.isActive(state) && !session.isEnded()) {
                    RunoEngine.getInstance().getCallSoundPlayer().stopRingtone();
                    RunoEngine.getInstance().getCallSoundPlayer().startOutgoing();
                    RunoEngine.getInstance().getSoundPlayer().playDialTone();
                    ZangiMainApplication.acquirePowerLock();
                    // Uses notification id 19833892, the same id as the incoming-call
                    // notification. If the service is already in the foreground, this call changes
                    // nothing.
                    startOnForegroundService(19833892, ((RunoEngine)RunoEngine.getInstance()).buildCallNotification(R.drawable.call_notification_icon, getString(R.string.string_call_outgoing)));
                    Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = "+session.getSessionId());
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.OUTGOING, session.getDisplayName(), args.getExtra(), session.getCallInfo()));

                }
                return;
            // RINGING is always forwarded to the UI; no sound or notification work is done for it
            // here.
            case RINGING:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = "+session.getSessionId());
                Logger.debug(TAG, "!!!!!Ringing start "+System.currentTimeMillis());
                if (CallStateChecker.isActive(state)) {
                }
                Logger.debug(TAG, "!!!!!Ringing stop"+System.currentTimeMillis());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.RINGING, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // A media update is forwarded only while the call is not on local hold, so the UI is
            // not updated for a call the user has held.
            case MEDIA_UPDATED:
                CallSession session1 = CallSession.getSession(args.getSessionId());
                Logger.debug(TAG, "MEDIA_UPDATED !!!!!!!!!!"+session1);
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = "+session.getSessionId());
                if (!session1.isLocalHeld()) {
                    Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = "+session.getSessionId());
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.MEDIA_UPDATED, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                }
                return;
            // EARLY_MEDIA does no work in the switch; it only reaches the in-call notification
            // step below.
            case EARLY_MEDIA:
                break;
            // Marks the session connected and stops the pre-answer sound. For video calls all call
            // tones are stopped; for audio calls the sound player is stopped, which is the player
            // that started the dial tone. The case then breaks to the in-call notification step.
            case CONNECTED:
                session.setConnected(true);
                if (session.isVideoCall()) {
                    RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();

                } else {
                    RunoEngine.getInstance().getSoundPlayer().stopSound();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.CONNECTED, session.getDisplayName(), args.getExtra(), session.getCallInfo()));

                break;
            // The UI gets the VIDEO_ON event with the args extra; no other work is done.
            case VIDEO_ON:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = "+args.getExtra());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.VIDEO_ON, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;
            case TERMWAIT:
                //  tear down call
            case TERMINATED:
                // TERMWAIT falls through to here. The teardown order is: remove the session, stop
                // the ringtone and tones, reset the audio route, play the end tone, stop sounds,
                // release the power lock, leave the foreground, and broadcast last.
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = "+session.getSessionId());
                CallSession.removeSession(session);
                RunoEngine.getInstance().getCallSoundPlayer().stopRingtone();
                RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                RunoEngine.getInstance().getSoundPlayer().stopSound();
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                // Only calls that were not incoming get the hang-up tone.
                if (session != null && !session.isIncoming()) {
                    RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.hang_up);
                    RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                }
                RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.TERMINATED, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // The hold tone plays only when the local side has not also held the call. The UI
            // event is broadcast in both cases.
            case REMOTE_HOLD:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = "+session.getSessionId());
                if (!session.isLocalHeld()) {
                    RunoEngine.getInstance().getCallSoundPlayer().playHoldTone(R.raw.hold);
                    RunoEngine.getInstance().getCallSoundPlayer().stopHoldTone();

                }

                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.REMOTE_HOLD, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // Only the audio route is reset before the event is forwarded; no tone is played.
            case LOCAL_HOLD_OK:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = "+session.getSessionId());
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.LOCAL_HOLD_OK, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            case REMOTE_RESUME:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = "+session.getSessionId());
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.REMOTE_RESUME, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // After a local resume, a hold tone tells the user that the remote side still holds
            // the call.
            case LOCAL_RESUME_OK:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = "+session.getSessionId());
                if (session.isRemoteHeld()) {

                    RunoEngine.getInstance().getCallSoundPlayer().playHoldTone(R.raw.hold);
                    RunoEngine.getInstance().getCallSoundPlayer().stopHoldTone();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.LOCAL_RESUME_OK, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // An incoming call is set up only while the state is active. The session id and
            // callScreenAction 0 are put into the MainZangiActivity arguments before the navigator
            // starts, the foreground notification uses id 19833892, and any earlier ringtone is
            // stopped before the new one starts.
            case INCOMING:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = "+session.getSessionId());
                if (CallStateChecker.isActive(state)) {
                    Logger.debug(TAG, "Native Incoming !!!!!!!!!!" + session);

                        if (session != null) {

                            MainZangiActivity.getArguments().putString("com.zalrebex.runo.AV_SESSION_ID", args.getSessionId());
                            startOnForegroundService(19833892, ((RunoEngine)RunoEngine.getInstance()).buildCallNotification(R.drawable.call_notification_icon, getString(R.string.string_call_incoming)));
                            MainZangiActivity.getArguments().putInt(AppConfig.callScreenAction, 0);
                            ((RunoEngine)RunoEngine.getInstance()).getNavigator().start();
                            RunoEngine.getInstance().getCallSoundPlayer().stopRingtone();
                            // Ringtone, vibration and power lock are all started before the
                            // INCOMING UI event is sent.
                            RunoEngine.getInstance().getCallSoundPlayer().startIncomingRingtone();
                            RunoEngine.getInstance().getCallSoundPlayer().playRingtone(R.raw.rington);
                            RunoEngine.getInstance().getCallSoundPlayer().startVibrate();

                            ZangiMainApplication.acquirePowerLock();

                            broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.INCOMING, session.getDisplayName(), args.getExtra(), session.getCallInfo()));

                        }


                }
                return;

            // UNAVAILABLE, REQUEST_TIME_OUT and NOT_FOUND share the same teardown, with the
            // call-drop tone. The teardown runs only when the state is active, but the UI event is
            // sent either way.
            case UNAVAILABLE:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = "+session.getSessionId());
                if (CallStateChecker.isActive(state)) {
                    CallSession.removeSession(session);
                    RunoEngine.getInstance().getSoundPlayer().stopSound();

                    RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                    RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                    RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                    RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                    RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                    // Clears FLAG_DISMISS_KEYGUARD from the current activity's window when there
                    // is one, so that window stops dismissing the keyguard.
                    if (RunoEngine.getInstance().getCurrentActivity() != null)
                        RunoEngine.getInstance().getCurrentActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }

                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.UNAVAILABLE, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // Same teardown as UNAVAILABLE, differing only in the UI event it sends.
            case REQUEST_TIME_OUT:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = "+session.getSessionId());
                if (CallStateChecker.isActive(state)) {
                    CallSession.removeSession(session);
                    RunoEngine.getInstance().getSoundPlayer().stopSound();
                    RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                    RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                    RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                    RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                    RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                    if (RunoEngine.getInstance().getCurrentActivity() != null)
                        RunoEngine.getInstance().getCurrentActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.REQUEST_TIME_OUT, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // Same teardown as UNAVAILABLE, differing only in the UI event it sends.
            case NOT_FOUND:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = "+session.getSessionId());
                if (CallStateChecker.isActive(state)) {
                    CallSession.removeSession(session);
                    RunoEngine.getInstance().getSoundPlayer().stopSound();
                    RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                    RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                    RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                    RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                    RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                    if (RunoEngine.getInstance().getCurrentActivity() != null)
                        RunoEngine.getInstance().getCurrentActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.NOT_FOUND, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;
            // Not gated by isActive. Call notifications are cancelled first, then the session is
            // removed and the call-drop tone plays before the lock is released and the foreground
            // is left.
            case NOCREDIT:
                ((RunoEngine)RunoEngine.getInstance()).cancelCallNotifications();


                RunoEngine.getInstance().getSoundPlayer().stopSound();
                CallSession.removeSession(session);
                RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();

                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.NOCREDIT, session.getDisplayName(), args.getExtra(), session.getCallInfo()));


                return;

            // The teardown always runs here, with the call-drop tone, before CLOSE_CALL_RESULT is
            // forwarded.
            case CLOSE_CALL_RESULT:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = "+session.getSessionId());
                CallSession.removeSession(session);
                RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                RunoEngine.getInstance().getSoundPlayer().stopSound();
                RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                if (session != null) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.CLOSE_CALL_RESULT, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                }
                return;
            // INFO is always forwarded; the isActive check above it has no effect.
            case INFO:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = "+session.getSessionId());
                if (CallStateChecker.isActive(state)) {
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.INFO, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // The session, power lock and foreground are always released, but the busy tone plays
            // only while the state is active.
            case BUSY:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = "+session.getSessionId());
                CallSession.removeSession(session);
                if (CallStateChecker.isActive(state)) {
                    RunoEngine.getInstance().getSoundPlayer().stopSound();
                    RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                    RunoEngine.getInstance().getCallSoundPlayer().playBusyTone();
                }
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.BUSY, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // After the shared teardown, the UI event is picked by call direction: an outgoing
            // session sends CLOSE_ANSWERING_OUTGOING and any other session sends
            // CLOSE_ANSWERING_INCOMING.
            case CLOSE_ANSWERING:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = "+session.getSessionId());
                CallSession.removeSession(session);
                RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                RunoEngine.getInstance().getSoundPlayer().stopSound();
                RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                if (session != null) {
                    if (session.isOutgoing()) {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.CLOSE_ANSWERING_OUTGOING, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                    } else {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.CLOSE_ANSWERING_INCOMING, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                    }
                }
                return;

            // The call ends the same way as FAILED, then NO_AUDIO is forwarded.
            case NO_AUDIO:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = "+session.getSessionId());
                CallSession.removeSession(session);
                RunoEngine.getInstance().getCallSoundPlayer().stopRingtone();
                RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                RunoEngine.getInstance().getSoundPlayer().stopSound();
                RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.NO_AUDIO, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // AUDIO and RESULT_CALL are forwarded without any sound or notification work.
            case AUDIO:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = "+session.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.AUDIO, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            case RESULT_CALL:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = "+session.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.RESULT_CALL, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // Poor-connection warnings are suppressed while the call is on local hold.
            case POOR_CONNECTION:
                if (CallSession.getSession(args.getSessionId()).isLocalHeld()) {
                    return;
                } else {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.POOR_CONNECTION, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                }
                return;

            // Full teardown with the call-drop tone, always run, whatever the state.
            case FAILED:
                Logger.debug(TAG,"PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = "+session.getSessionId());
                CallSession.removeSession(session);
                RunoEngine.getInstance().getCallSoundPlayer().stopRingtone();
                RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                RunoEngine.getInstance().getSoundPlayer().stopSound();
                RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.FAILED, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;

            // Like FAILED, except that the call-drop tone plays only for calls that were not
            // incoming.
            case INCOMPLETEADDRESS:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.getSessionId());
                CallSession.removeSession(session);
                RunoEngine.getInstance().getCallSoundPlayer().stopRingtone();
                RunoEngine.getInstance().getCallSoundPlayer().stopAllTones();
                RunoEngine.getInstance().getSoundPlayer().stopSound();
                RunoEngine.getInstance().getCallSoundPlayer().resetAudioRoute();
                if (session != null && !session.isIncoming()) {
                    RunoEngine.getInstance().getCallSoundPlayer().playEndTone(R.raw.call_drop);
                    RunoEngine.getInstance().getCallSoundPlayer().finishEndTone();
                }
                RunoEngine.getInstance().getCallSoundPlayer().stopSounds();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallUiEvent.INCOMPLETEADDRESS, session.getDisplayName(), args.getExtra(), session.getCallInfo()));
                return;
            // Event types not listed above are ignored, with no broadcast.
            default:
                return;
        }

        // Only CONNECTED and EARLY_MEDIA get here: switch to the in-call notification
        if (CallStateChecker.isActive(state)) {
            // The stop is needed because startOnForegroundService ignores calls while
            // onForegroundMode is true. Clearing it first lets the in-call notification, id
            // 19833898, replace the incoming or outgoing one, id 19833892.
            stopOnForegroundService();
            startOnForegroundService(19833898, ((RunoEngine)RunoEngine.getInstance()).buildOngoingCallNotification(R.drawable.call_notification_icon, getString(R.string.string_incall)));
        }
    }

    /**
     * Cancels both alarms when the engine has an alarm receiver, unregisters every receiver that
     * is still set, and calls super last.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy()");

        if (((RunoEngine)RunoEngine.getInstance()).getAlarmReceiver() != null) {
            ((RunoEngine)RunoEngine.getInstance()).getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
            ((RunoEngine)RunoEngine.getInstance()).getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
        }

        if (mRegistrationReceiver != null) {
            // Nulling each field after unregistering keeps a second onDestroy from unregistering
            // the same receiver twice.
            unregisterReceiver(mRegistrationReceiver);
            mRegistrationReceiver = null;
        }
        if (mUnreadSmsReceiver != null) {
            unregisterReceiver(mUnreadSmsReceiver);
            mUnreadSmsReceiver = null;
        }
        if (mInviteReceiver != null) {
            unregisterReceiver(mInviteReceiver);
            mInviteReceiver = null;
        }
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        if (missedPushNotify != null) {
            unregisterReceiver(missedPushNotify);
            missedPushNotify = null;
        }
        super.onDestroy();
    }

    /**
     * Context.RECEIVER_NOT_EXPORTED exists from API 33. With it, broadcasts from other apps do not
     * reach the receiver; older platforms use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sent as a sticky broadcast through the application context, so a UI receiver registered
     * after the event still gets the most recent one.
     */
    private void broadcastUIEvent(ZangiUIEventArgs args) {
        Intent intent = new Intent("com.zalrebex.runo.ACTION_UI_EVENT");
        intent.putExtra(ZangiUIEventArgs.EXTRA_UI_EVENT, args);
        ZangiApplication.getContext().sendStickyBroadcast(intent);
    }

    /**
     * The result depends only on whether a ConversationActivity instance exists; the current
     * activity name is only logged.
     */
    public boolean isConversationActivityInTop() {
       Logger.debug(TAG,"!!!!!currentActivity"+RunoEngine.getInstance().getCurrentActivityName());
        return ConversationActivity.getInstance()!=null;
    }

    /**
     * Only the first call after a stop puts the service in the foreground. Later calls keep the
     * existing notification until stopOnForegroundService clears the flag.
     */
    public void startOnForegroundService(int id, Notification notification) {
        if (!onForegroundMode) {
            Logger.debug(TAG, "startOnForegroundService OK");
            onForegroundMode = true;
            startForeground(id, notification);
        }
    }
    /**
     * stopForeground(true) also removes the notification. The flag is cleared first, so the next
     * start call takes effect.
     */
    public void stopOnForegroundService() {
        if (onForegroundMode) {
            Logger.debug(TAG, "stopOnForegroundService OK");
            onForegroundMode = false;
            stopForeground(true);
        }
    }
}
