/*
 * Runs the app's engine singleton on top of CoreEngine. It loads the native core library when the
 * class loads, sets up the wrapper once in the private constructor, and adds start, stop,
 * background switching and lazily created services. Most of the code builds and posts Android
 * notifications: the show and build methods pass an integer type to buildNotification, which picks
 * a branch for calls, contact events, missed calls or chat messages, and showNotification posts
 * the result. The cancel methods remove notifications by those same integer ids. Shared state is
 * the static lastSoundTime throttle, the alarm receiver whose alarms follow inBackground, and the
 * lazily created navigator and record service.
 */
package com.zalrebex.runo;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zalrebex.runo.alarm.AlarmReceiver;
import com.zalrebex.runo.screens.CallActivity;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.contacts.ContactColorResolver;
import com.zalrebex.runo.navigation.Navigator;
import com.zalrebex.runo.services.RecordService;
import com.zalrebex.runo.navigation.FragmentNavigator;
import com.zalrebex.runo.services.impl.RecordServiceImpl;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentNotification;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.http.ContactNameUtils;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.PreferenceHelper;
import com.zalrebex.zangi.core.d.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.ByteArrayInputStream;

public class RunoEngine extends CoreEngine {

    /**
     * Parent of the app's files directory. It is computed during class initialization, so
     * ZangiApplication.getContext() must already return a context before anything touches this
     * class.
     */
    public static final String appPath = ZangiApplication.getContext().getFilesDir().getParent();
    private static final String nativeLibDir = String.format("%s/lib", appPath);
    /**
     * Time in milliseconds of the last message notification that showMessageNotification let
     * through. It starts at -1, so the first call always passes the one-second check.
     */
    private static long lastSoundTime;
    /**
     * Volatile so the double-checked locking in getRecordService publishes a fully constructed
     * service to other threads.
     */
    private volatile RecordService recordService;
    private static final String logTag = RunoEngine.class.getCanonicalName();
    private Navigator navigator;
    private AlarmReceiver alarmReceiver;

    static {
        try {
            // Loads the library by absolute path under the lib directory. Any Throwable, including
            // a link error, is caught so class loading itself does not fail.
            System.load(String.format("%s/%s", nativeLibDir, "libzangicore.so"));
        } catch (Throwable e) {
            // The static block can run on any thread, so the toast is posted to the main handler,
            // where a Looper exists.
            ZangiApplication.getMainHandler().post(new Runnable() {
                public void run() {
                    Toast.makeText(ZangiApplication.getContext(), R.string.not_supported, Toast.LENGTH_LONG).show();
                }
            });
        }

        lastSoundTime = -1;
    }

    /**
     * Holder idiom: INSTANCE is created the first time SingletonHolder is accessed, and JVM class
     * initialization makes that lazy and thread-safe.
     */
    private static class SingletonHolder {
        private static final RunoEngine INSTANCE = new RunoEngine();
    }

    public static CoreEngine getInstance() {
        // Also stores the singleton in the inherited instance field, so code that reads that field
        // sees this engine after the first call.
        return instance = SingletonHolder.INSTANCE;
    }

    public void initAssets(AssetManager assets) {
        // Hands the asset manager and appPath to CoreEngine's static loader.
        CoreEngine.loadAssets(appPath, assets);
    }

    private RunoEngine() {

        // The holder creates at most one engine, so this wrapper setup runs at most once per
        // process.
        ZangiWrapper.init(appPath, null);
    }

    @Override
    public synchronized boolean start() {
        if (started) {
            return true;
        }

        if (alarmReceiver == null) {
            alarmReceiver = new AlarmReceiver();
            setAlarmReceiver(alarmReceiver);
        }

        boolean result = super.start();
        cancelCallNotifications();

        return result;
    }

    @Override
    public boolean stop() {
        Logger.debug(logTag, "!!!!!Engine stop");
        return super.stop();
    }

    protected void initServices() {
        servicesRegistry.initialize();
    }

    /**
     * Appends photoId to the contacts URI and then adds the photo directory, so the value is used
     * as a contact id. For example, 42 gives a URI ending in contacts/42/photo. Returns null if
     * the query gives no cursor, no row or a null blob. It also returns null if BitmapFactory
     * cannot decode the bytes.
     */
    public Bitmap loadContactPhoto(Context context, long photoId) {
        Bitmap photo = null;
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId);
        Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    photo = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if getBlob or decoding throws.
            cursor.close();
        }

        return photo;

    }

    /**
     * Uses key.hashCode() as the id, which is the id showNotification uses for message
     * notifications. Passing the same jid string therefore removes that chat's notification. Null
     * or empty keys are ignored.
     */
    public void hideNotification(String key) {
        if (key != null && !"".equals(key)) {
            Logger.debug(logTag, "!!!!!hide notification jid=" + key);
            Logger.debug(logTag, "!!!!!hide notification Id=" + key.hashCode());
            notificationManager.cancel(key.hashCode());
        }
    }

    /**
     * Cancels the call, ongoing-call and recent-call ids, then every notification this app has
     * posted, then the message id.
     */
    public void cancelAllNotifications() {
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
        notificationManager.cancel(19833899);
        notificationManager.cancelAll();
        cancelMessageNotification();
    }

    /**
     * Cancels only the fixed id 19833893. Message notifications posted by showNotification use the
     * jid hash as their id, and hideNotification removes those.
     */
    public void cancelMessageNotification() {
        notificationManager.cancel(19833893);
    }

    public void cancelRecentCallNotification() {
        notificationManager.cancel(19833899);
    }

    /**
     * Only builds the notification and does not post it; the caller must hand it to the
     * notification manager.
     */
    public Notification buildCallNotification(int icon, String text) {
        return buildNotification(19833892, icon, text, null);
    }

    public Notification buildOngoingCallNotification(int icon, String text) {
        return buildNotification(19833898, icon, text, null);
    }

    /**
     * While CallSession reports an active session, nothing is cancelled, so a running call keeps
     * its notification.
     */
    public void cancelCallNotifications() {
        if (CallSession.hasActiveSession()) {
            return;
        }
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
    }

    public void showMissedCallNotification(int icon, String userId, ZangiContact contact) {
        // Type 19833897 goes to the builder branch gated by NEW_CONTACT_NOTIFICATION. That branch
        // opens the contact-share screen with the contact's ext id. userId becomes the
        // notification text.
        showNotification(19833897, icon, userId, contact);
    }

    public void showRecentCallNotification(int icon, Object object) {
        // Removes the notification posted under tag "1" with id 0. A tag and id pair is separate
        // from the untagged ids used elsewhere in this class.
        notificationManager.cancel("1", 0);
        showNotification(19833899, icon, null, object);
    }

    @TargetApi(21)
    private Notification buildNotification(final int type, int icon, String text, Object object) {
        Notification n = new Notification(icon, "", System.currentTimeMillis());
        Intent intent;
        PendingIntent pendingIntent;
        Context mainContext = ZangiApplication.getContext();
        Intent i = new Intent(mainContext, MainZangiActivity.class);
        // NEW_TASK is needed because the activity is started from a PendingIntent fired outside
        // any activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (type) {
            case 19833895:
                i.putExtra("action", MainZangiActivity.ACTION_SHOW_CONTSHARE_SCREEN);
                n.defaults |= Notification.DEFAULT_SOUND;
                // Using the type as request code gives each notification type its own
                // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one
                // instead of keeping stale values.
                pendingIntent = PendingIntent.getActivity(mainContext, type, i, PendingIntent.FLAG_UPDATE_CURRENT);
                n = new NotificationCompat.Builder(mainContext)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(icon)
                        .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                        .setAutoCancel(true)
                        .setContentTitle("Runo")
                        .setTicker(text).build();
                break;
            case 19833892:
            case 19833898:
                // The call branches use getMainContext() for both the intent and the builder,
                // unlike the other branches, which use the application context.
                Context context = getMainContext();
                Intent cIntent = new Intent(context, CallingFragmentActivity.class);
                // Adds a trailing space to the caller-supplied text; the result is used for both
                // the ticker and the content text.
                text = String.format("%s ", text);
                n.flags = Notification.FLAG_ONGOING_EVENT;
                cIntent.putExtra("action", MainZangiActivity.ACTION_SHOW_AVSCREEN);
                cIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With no HomeActivity instance, the calling screen opened from the notification
                // is kept out of the recents list.
                if (HomeActivity.getInstance() == null) {
                    cIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }

                // Call and ongoing-call notifications each get their own PendingIntent because the
                // type is the request code.
                PendingIntent pIntent = PendingIntent.getActivity(context, type, cIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                n = new NotificationCompat.Builder(context)
                        .setContentIntent(pIntent)
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setColor(context.getResources().getColor(R.color.app_main_color))
                        .setContentTitle("Runo")
                        .setTicker(text)
                        .setContentText(text)
                        .build();


                break;
            case 19833897:
                if (!getConfigurationService().getBoolean(AppConfig.NEW_CONTACT_NOTIFICATION, AppConfig.NEW_CONTACT_NOTIFICATION_DEFAULT)) {
                    // Returning null makes showNotification post nothing.
                    return null;
                }
                intent = new Intent(mainContext, MainZangiActivity.class);
                // The object may be null; then the intent carries no selected-contact extra.
                ZangiContact user = ((ZangiContact) object);
                intent.putExtra(AppConfig.NAVIGATION_TARGET, MainZangiActivity.ACTION_SHOW_CONTSHARE_SCREEN);
                if (user != null) {
                    intent.putExtra("com.zalrebex.runo.selectedcontactextid", user.getExtId());
                }
                pendingIntent = PendingIntent.getActivity(mainContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mainContext)
                        .setTicker(text)
                        .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                        .setContentTitle("Runo")
                        .setAutoCancel(true)
                        .setSmallIcon(icon)
                        .setContentIntent(pendingIntent)
                        .setContentText(text)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setLights(Color.BLUE, 100, 3000);

                // The sound is added only when there is no active or incoming call, so the
                // notification does not sound over call audio.
                if (!getCallService().isInCall() && !getCallService().hasIncomingCall())
                    builder.setSound(getMessageSoundUri());

                n = builder.build();
                break;
            case 19833899:
                intent = new Intent(mainContext, MainZangiActivity.class);
                RecentNotification r = (RecentNotification) object;
                String callerName = "", notificationTitle = "";
                if (r != null) {
                    // MISSED_CALL_SOUND defaults to true when the setting was never stored.
                    if (getConfigurationService().getBoolean(AppConfig.MISSED_CALL_SOUND, true)) {
                        n.defaults |= Notification.DEFAULT_SOUND;
                    }
                    // A contact found by E.164 number supplies the caller name. Without one,
                    // stored chat history decides whether the number or the display name is shown.
                    ZangiContact u = getContactService().getContactByNumber(r.getE164Number());
                    // Titles are matched as text. "Missed call" is the single case. Otherwise the
                    // title must contain "(" and ")", as in "Missed calls(3)", which gives notificationTitle
                    // = "3 " followed by the missed_calls_title string. A title without "(" makes
                    // substring throw.
                    if (r.getTitle().equals("Missed call")) {
                        if (u != null) {
                            callerName = u.getName();
                        } else {
                            if (r.getE164Number() != null) {
                                // For an unknown caller with a stored conversation, or a non-empty
                                // result from getMessages(number, 1, 0), the name becomes "+" plus
                                // the number, for example "+15551234567". Otherwise the display
                                // name is used.
                                if (storageService.getConversationByJid(r.getE164Number()) != null || storageService.getMessages(r.getE164Number(), 1, 0).size() > 0) {
                                    callerName = "+" + r.getE164Number();
                                } else {
                                    callerName = r.getDisplayName();
                                }
                            } else {
                                callerName = r.getDisplayName();
                            }
                        }
                        notificationTitle = mainContext.getString(R.string.missed_call_title);
                    } else if (r.getTitle().substring(0, r.getTitle().indexOf("(")).equals("Missed calls")) {
                        if (u != null) {
                            callerName = u.getName();
                        } else {
                            if (r.getE164Number() != null) {
                                // Same choice as the single-call case, written with the condition
                                // reversed: no conversation and no messages gives the display
                                // name.
                                if (storageService.getConversationByJid(r.getE164Number()) == null && storageService.getMessages(r.getE164Number(), 1, 0).size() <= 0) {
                                    callerName = r.getDisplayName();
                                } else {
                                    callerName = "+" + r.getE164Number();
                                }
                            } else {
                                callerName = r.getDisplayName();
                            }
                        }
                        if (callerName != null) {
                            notificationTitle = r.getTitle().substring(r.getTitle().indexOf("(") + 1, r.getTitle().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
                        } else {
                            notificationTitle = r.getTitle().substring(r.getTitle().indexOf("(") + 1, r.getTitle().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
                        }
                    } else {
                        notificationTitle = r.getTitle().substring(r.getTitle().indexOf("(") + 1, r.getTitle().indexOf(")")) + " " + mainContext.getString(R.string.missed_calls_title);
                    }

                    // Tapping the notification body opens the missed-call screen.
                    intent.putExtra(AppConfig.NAVIGATION_TARGET, MainZangiActivity.ACTION_SHOW_MISSED_CALL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent = PendingIntent.getActivity(mainContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder builder1 = null;
                    // The call and message actions are added only when callerName has more than one
                    // character. Otherwise the notification has a title and no body or actions.
                    if (callerName != null && callerName.length() > 1) {
                        final MsgNotification msgNotification = new MsgNotification();
                        // The message name falls back to the raw number when the display name is
                        // empty.
                        if (r.getDisplayName().length() == 0) {
                            msgNotification.setName(r.getNumber());
                        } else {
                            msgNotification.setName(r.getDisplayName());
                        }
                        msgNotification.setNumber(r.getNumber());

                        // The jid is a digits-only id followed by a fixed chat domain suffix. It
                        // is built from the E.164 number when a contact or chat history exists.
                        // Otherwise it comes from the raw number or from a display name that
                        // starts with "+", with the "+" removed.
                        String jid = "";
                        if (u != null) {
                            jid = r.getE164Number() + "@msg.chat.example";
                            msgNotification.setName(u.getName());
                            msgNotification.setNumber("+" + r.getE164Number());
                        } else {
                            if (r.getE164Number() != null) {
                                if (storageService.getConversationByJid(r.getE164Number()) != null || storageService.getMessages(r.getE164Number(), 1, 0).size() > 0) {
                                    jid = r.getE164Number() + "@msg.chat.example";
                                    msgNotification.setNumber("+" + r.getE164Number());
                                    msgNotification.setName("+" + r.getE164Number());

                                } else {
                                    if (r.getDisplayName().length() == 0) {
                                        // substring(0, 1) needs a non-empty number; an empty
                                        // number throws StringIndexOutOfBoundsException here.
                                        if (r.getNumber().substring(0, 1).equals("+")) {
                                            // Drops the leading "+": "+15551234567" gives
                                            // "15551234567" before the domain is added.
                                            jid = r.getNumber().substring(1, r.getNumber().length()) + "@msg.chat.example";
                                        } else {
                                            jid = r.getNumber() + "@msg.chat.example";
                                        }
                                    } else {
                                        if (r.getDisplayName().substring(0, 1).equals("+")) {
                                            jid = r.getDisplayName().substring(1, r.getDisplayName().length()) + "@msg.chat.example";
                                        } else {
                                            // A display name that does not start with "+" is not a
                                            // number, so the raw number is used instead.
                                            jid = r.getNumber() + "@msg.chat.example";
                                        }
                                    }
                                }
                            } else {
                                if (r.getDisplayName().length() == 0) {
                                    if (r.getNumber().substring(0, 1).equals("+")) {
                                        jid = r.getNumber().substring(1, r.getNumber().length()) + "@msg.chat.example";
                                    } else {
                                        jid = r.getNumber() + "@msg.chat.example";
                                    }
                                } else {
                                    if (r.getDisplayName().substring(0, 1).equals("+")) {
                                        jid = r.getDisplayName().substring(1, r.getDisplayName().length()) + "@msg.chat.example";
                                    } else {
                                        jid = r.getNumber() + "@msg.chat.example";
                                    }
                                }
                            }
                        }

                        msgNotification.setJid(jid);



                        Intent chatIntent = new Intent(mainContext, MainZangiActivity.class);
                        Intent callScreenIntent = new Intent(mainContext, CallActivity.class);
                        Context context1 = mainContext;
                        // The jid hash as request code gives each chat its own PendingIntent, so
                        // one chat's extras do not overwrite another's.
                        int chatRequestCode = jid.hashCode();
                        //notification to open chat view
                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        //notification to call peer
                        callScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callScreenIntent.putExtra(AppConfig.CALL_NUMBER, msgNotification.getNumber());
                        chatIntent.putExtra(AppConfig.NAVIGATION_TARGET, MainZangiActivity.ACTION_SHOW_SMS);
                        // The whole MsgNotification travels as an extra, so the chat screen gets
                        // the name, number and jid chosen above.
                        chatIntent.putExtra(AppConfig.unreadMsgAction, msgNotification);
                        chatIntent.putExtra(AppConfig.CHAT_FROM_MISSED_CALL, true);
                        callScreenIntent.putExtra(AppConfig.CALL_FROM_MISSED_CALL, true);

                        PendingIntent navIntent = PendingIntent.getActivity(context1, chatRequestCode, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The call action uses the type as request code, so every missed-call call
                        // button shares one PendingIntent. FLAG_UPDATE_CURRENT updates its number
                        // to the latest caller.
                        PendingIntent callIntent = PendingIntent.getActivity(mainContext, type, callScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        builder1 = new NotificationCompat.Builder(mainContext)
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setTicker(notificationTitle)
                                .setSmallIcon(icon)
                                .setAutoCancel(true)
                                .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                                .setContentTitle(notificationTitle)
                                .setContentIntent(pendingIntent)
                                .setContentText(callerName)
                                .setLights(Color.BLUE, 100, 3000)
                                .addAction(R.drawable.notifications_call_button, mainContext.getString(R.string.titel_call), callIntent)
                                .addAction(R.drawable.notifications_message_button, mainContext.getString(R.string.text_message), navIntent);

                    } else {
                        builder1 = new NotificationCompat.Builder(mainContext)
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setTicker(notificationTitle)
                                .setSmallIcon(icon)
                                .setAutoCancel(true)
                                .setContentTitle(notificationTitle)
                                .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                                .setContentIntent(pendingIntent)
                                .setContentText("")
                                .setLights(Color.BLUE, 100, 3000);
                    }

                    // The sound needs no active or incoming call and the MISSED_CALL_SOUND
                    // setting, which defaults to true.
                    if (!getCallService().isInCall() && !getCallService().hasIncomingCall()
                            && getConfigurationService().getBoolean(AppConfig.MISSED_CALL_SOUND, true))
                        builder1.setSound(getMessageSoundUri());

                    n = builder1.build();
                }
                break;
            case 19833893:
                // The object must be a MsgNotification with a non-null jid and text; both are
                // dereferenced without checks.
                final MsgNotification msgNotification = (MsgNotification) object;
                Intent chatIntent = new Intent(mainContext, MainZangiActivity.class);
                Intent callScreenIntent = new Intent(mainContext, CallActivity.class);
                Context context1 = mainContext;
                Logger.debug(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + mainContext);
                // Chat and call PendingIntents share this request code but target different
                // activities. Intent matching compares the component, so they stay separate
                // PendingIntents.
                int chatRequestCode = msgNotification.getJid().hashCode();
                //notification to open chat view
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //notification to call peer
                callScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callScreenIntent.putExtra(AppConfig.CALL_NUMBER, msgNotification.getNumber());
                callScreenIntent.putExtra(AppConfig.CALL_FROM_MESSAGE, true);
                chatIntent.putExtra(AppConfig.NAVIGATION_TARGET, MainZangiActivity.ACTION_SHOW_SMS);
                chatIntent.putExtra(AppConfig.unreadMsgAction, msgNotification);

                // Fixed placeholder texts are replaced in place on the MsgNotification with
                // localized strings before the body text is chosen.
                if (msgNotification.getText().equals("location message")) {
                    msgNotification.setText(mainContext.getString(R.string.send_location_message));
                } else if (msgNotification.getText().equals("photo message")) {
                    msgNotification.setText(mainContext.getString(R.string.send_image_message));
                } else if (msgNotification.getText().equals("video message")) {
                    msgNotification.setText(mainContext.getString(R.string.send_video_message));
                } else if (msgNotification.getText().equals("voice message")) {
                    msgNotification.setText(mainContext.getString(R.string.send_audio_message));
                }


                String message;
                // A sticker always shows fixed text. Otherwise, turning SHOW_PREVIEW off (it
                // defaults to on) hides the real message behind a generic line.
                if (msgNotification.getText().equals("sticker")) {
                    message = mainContext.getString(R.string.send_sticker);
                } else {

                    if (!PreferenceHelper.getBoolean("com.zalrebex.runo.SHOW_PREVIEW", true)) {
                        message = mainContext.getString(R.string.send_you_message_text);
                    } else {
                        // The pattern matches the literal text "#[freeminutes]*", so "Tap
                        // #[freeminutes]* now" becomes "Tap get free minutes now".
                        message = msgNotification.getText().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
                    }
                }

                // The unread count for this jid is shown as the notification number; it stays 0
                // when there is no storage service.
                int mCount = 0;
                if (storageService != null) {
                    mCount = storageService.getUnreadMessagesCount(msgNotification.getJid());
                }

                PendingIntent navIntent = PendingIntent.getActivity(context1, chatRequestCode, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent callIntent = PendingIntent.getActivity(mainContext, chatRequestCode, callScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // An empty or null name falls back to the number. contactName may later be
                // replaced from a profile.
                final String name = StringUtils.isNullOrEmpty(msgNotification.getName()) ? msgNotification.getNumber() : msgNotification.getName();
                String contactName = name;

                ZangiContact contact = null;
                if (contactService != null) {
                    contact = getInstance().getContactService().getContactByNumber(msgNotification.getNumber());
                }
                Bitmap avatar = null;
                // Avatar order for a known contact: the device contact photo by ext id, then the
                // cached avatar.png under the contact's ppUriSuffix, cropped to a circle. If
                // neither loads, an avatar generated from the names and ext id is used, scaled to
                // 40dp.
                if (contact != null && contact.getExtId() != null) {
                    avatar = loadContactPhoto(context1, contact.getExtId().longValue());
                    if (avatar == null && contact.getPpUriSuffix() != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        avatar = BitmapFactory.decodeFile(FilePaths.AVATARS_DIR + contact.getPpUriSuffix() + "/avatar.png", options);
                    }

                    if (avatar != null) {
                        avatar = makeCircleAvatar(avatar);
                    } else {
                        avatar = Bitmap.createScaledBitmap(loadAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId()), DimenUtils.dpToPx(40), DimenUtils.dpToPx(40), true);
                    }
                } else if (msgNotification.getNumber().equalsIgnoreCase("runo")) {
                    avatar = BitmapFactory.decodeResource(mainContext.getResources(), R.drawable.zangi_icon);
                    avatar = Bitmap.createScaledBitmap(avatar, DimenUtils.dpToPx(40), DimenUtils.dpToPx(40), true);
                } else {
                    // Unknown numbers are normalized with the country code. A profile found for
                    // the result can rename the sender and supply a cached avatar under the
                    // normalized number.
                    String normalizedNumber = ContactNameFormatter.normalizeNumber(msgNotification.getNumber(), ContactNameFormatter.getCountryCode(), true);
                    Profile profile = null;
                    if (normalizedNumber != null) {
                        profile = getInstance().getProfileService().getProfile(normalizedNumber);
                        if (profile != null) {
                            contactName = ContactNameUtils.getDisplayName(profile, name);
                            String imgUrl = profile.getImg();
                            if (imgUrl != null && !imgUrl.isEmpty()) {
                                Bitmap bitmapOrg = BitmapFactory.decodeFile(FilePaths.AVATARS_DIR + normalizedNumber + "/avatar.png", new BitmapFactory.Options());
                                // makeCircleAvatar returns null when the file could not be
                                // decoded, which leads to the default avatar below.
                                avatar = makeCircleAvatar(bitmapOrg);
                            }
                        }
                    }

                    if (avatar == null)
                        avatar = BitmapFactory.decodeResource(mainContext.getResources(), R.drawable.chat_default_avatar);

                    // Every avatar in this branch ends up 40dp square. A circle avatar is already
                    // that size, so rescaling does not change its dimensions.
                    avatar = Bitmap.createScaledBitmap(avatar, DimenUtils.dpToPx(40), DimenUtils.dpToPx(40), true);
                }

                NotificationCompat.Builder builder1 = null;

                // Three layouts: the "runo" number gets no actions, groups get only the message
                // action, and direct chats get both call and message actions.
                if (msgNotification.getNumber().equalsIgnoreCase("runo")) {
                    builder1 = new NotificationCompat.Builder(context1)
                            .setSmallIcon(icon)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setTicker("Runo: " + message)
                            .setAutoCancel(true)
                            .setContentIntent(navIntent)
                            .setContentTitle("Runo")
                            .setContentText(message)
                            .setLights(Color.BLUE, 100, 3000)
                            .setNumber(mCount)
                            .setLargeIcon(avatar);
                } else if (msgNotification.isGroup()) {
                    builder1 = new NotificationCompat.Builder(context1)
                            .setSmallIcon(icon)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setTicker(contactName + ": " + message)
                            .setAutoCancel(true)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setContentIntent(navIntent)
                            .setContentTitle(contactName)
                            .setContentText(message)
                            .setLights(Color.BLUE, 100, 3000)
                            .addAction(R.drawable.notifications_message_button, mainContext.getString(R.string.text_message), navIntent)
                            .setNumber(mCount)
                            .setLargeIcon(avatar);
                } else {
                    builder1 = new NotificationCompat.Builder(context1)
                            .setSmallIcon(icon)
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setTicker(contactName + ": " + message)
                            .setAutoCancel(true)
                            .setColor(mainContext.getResources().getColor(R.color.app_main_color))
                            .setContentIntent(navIntent)
                            .setContentTitle(contactName)
                            .setContentText(message)
                            .setLights(Color.BLUE, 100, 3000)
                            .addAction(R.drawable.notifications_call_button, mainContext.getString(R.string.titel_call), callIntent)
                            .addAction(R.drawable.notifications_message_button, mainContext.getString(R.string.text_message), navIntent)
                            .setNumber(mCount)
                            .setLargeIcon(avatar);
                }

                // The sound is skipped during an active or incoming call. Otherwise
                // getNotificationSound picks the default or bundled sound, depending on group or
                // direct chat.
                if (!getCallService().isInCall() && !getCallService().hasIncomingCall()) {
                    Uri msgUri = getNotificationSound(msgNotification);
                    builder1.setSound(msgUri);
                }

                // setDefaults replaces the earlier vibrate-and-lights value, so turning a vibrate
                // setting off leaves only lights.
                if (msgNotification.isGroup()) {
                    if (!PreferenceHelper.getBoolean("com.zalrebex.runo.GROUP_VIBRATE", true)) {
                        builder1.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                } else {
                    if (!PreferenceHelper.getBoolean("com.zalrebex.runo.MESSAGE_VIBRATE", true)) {
                        builder1.setDefaults(Notification.DEFAULT_LIGHTS);
                    }
                }


                n = builder1.build();
                // Sound-off settings are applied after build by overwriting the sound field, so
                // they override the sound set on the builder.
                if (msgNotification.isGroup()) {
                    if (!PreferenceHelper.getBoolean("com.zalrebex.runo.GROUP_SOUND", true)) {
                        n.sound = Uri.parse("");
                    }
                } else {
                    if (!PreferenceHelper.getBoolean("com.zalrebex.runo.MESSAGE_SOUND", true)) {
                        n.sound = Uri.parse("");
                    }
                }

                // High priority is set only when NOTIFICATION_PRIORITY is stored as false; it
                // defaults to true.
                if (!PreferenceHelper.getBoolean(AppConfig.NOTIFICATION_PRIORITY, true)) {
                    n.priority = Notification.PRIORITY_HIGH;
                }

                break;
        }

        return n;
    }

    /**
     * Uses the system default notification sound only when MESSAGE_SOUND_TYPE is true and a
     * default exists. In every other case it uses a sound bundled as an app resource.
     */
    private Uri getMessageSoundUri() {
        Uri msgUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!PreferenceHelper.getBoolean("com.zalrebex.runo.MESSAGE_SOUND_TYPE", false) || msgUri == null) {
            return Uri.parse("android.resource://com.zalrebex.runo/2131558414");
        }

        return msgUri;
    }

    /**
     * Same rule as getMessageSoundUri, but group messages check GROUP_SOUND_TYPE instead of
     * MESSAGE_SOUND_TYPE. Both default to false, which selects the bundled sound.
     */
    private Uri getNotificationSound(final MsgNotification msgNotification) {

        Uri msgUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        boolean msgType = PreferenceHelper.getBoolean("com.zalrebex.runo.MESSAGE_SOUND_TYPE", false);
        boolean groupMsgType = PreferenceHelper.getBoolean("com.zalrebex.runo.GROUP_SOUND_TYPE", false);

        if (msgNotification.isGroup()) {
            if (!groupMsgType || msgUri == null) msgUri = Uri.parse("android.resource://com.zalrebex.runo/2131558414");
        } else {
            if (!msgType || msgUri == null) msgUri = Uri.parse("android.resource://com.zalrebex.runo/2131558414");
        }

        return msgUri;

    }


    public void showMessageNotification(int icon, Object object) {
        // A call within 1000 ms of the last accepted one is dropped entirely, not just silenced.
        // For example, with an accepted call at time 5000, a call at 5400 shows nothing, and one
        // at 6000 is shown.
        long time = System.currentTimeMillis();

        // Show at most one message notification per second
        if (time - lastSoundTime >= 1000) {
            // Clears the notification posted under tag "0" with id 0 before posting the new one.
            notificationManager.cancel("0", 0);
            lastSoundTime = time;
            showNotification(19833893, icon, null, object);
        }
    }

    /**
     * Posts under the type id, except messages, which use the jid hash, so each chat has one
     * notification that newer messages replace. When building returns null, nothing is posted and
     * no wake lock is taken.
     */
    private void showNotification(final int type, int icon, String text, Object object) {

        final Notification n = buildNotification(type, icon, text, object);
        if (n != null) {
            int key = type;
            if (type == 19833893) {
                key = ((MsgNotification) object).getJid().hashCode();
            }
            notificationManager.notify(key, n);
            // A short partial wake lock, with argument 100, is taken after each posted
            // notification.
            ZangiApplication.acquirePartialWakeLock(100);
        }
    }

    /**
     * Scales the source to a 40dp square, which stretches non-square images. It fills an opaque
     * circle of radius width/2 and then draws the bitmap with SRC_IN, so only pixels inside the
     * circle remain. A null input returns null.
     */
    private Bitmap makeCircleAvatar(Bitmap bitmapOrg) {
        if (bitmapOrg == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(bitmapOrg, DimenUtils.dpToPx(40), DimenUtils.dpToPx(40), true);
        Bitmap variableBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(variableBitmap);
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                .getHeight());
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so the corners outside the circle stay
        // empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2,
                bitmap.getHeight() / 2, bitmap.getWidth() / 2,
                paint);
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return variableBitmap;
    }

    /**
     * Builds a generated avatar from the names and ext id through ContactColorResolver, using the
     * main context, and converts the result with DimenUtils.toBitmap.
     */
    public Bitmap loadAvatar(String firstName, String lastName, long extID) {
        final Context context = getMainContext();
        ContactColorResolver resolver = new ContactColorResolver(context, true);
        Bitmap icon = resolver.createAvatar(firstName, lastName, extID);
        Bitmap bitmap = DimenUtils.toBitmap(icon);
        return bitmap;
    }

    /**
     * Created on the first call and reused after that.
     */
    public Navigator getNavigator() {
        if (navigator == null) {
            navigator = new FragmentNavigator();
        }
        return navigator;
    }

    /**
     * Double-checked locking: the local copy means the volatile field is read once on the fast
     * path, and the second check inside the lock stops two threads from both creating the service.
     */
    public RecordService getRecordService() {
        RecordService localRecordService = recordService;
        if (localRecordService == null) {
            synchronized (RunoEngine.class) {
                localRecordService = recordService;
                if (localRecordService == null) {
                    // The service gets the application context, so it does not hold on to an
                    // activity.
                    recordService = localRecordService = new RecordServiceImpl(ZangiApplication.getContext());
                }
            }
        }
        return localRecordService;
    }

    @Override
    public Class<? extends ZangiNativeService> getServiceClass() {
        // Tells CoreEngine which ZangiNativeService subclass this app uses.
        return NativeService.class;
    }

    @Override
    public synchronized void setInBackground(boolean background) {
        if (inBackground != background) {
            getSignalingService().prepareBackground(background);
            if (getAlarmReceiver() != null) {
                if (background) {
                    getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
                    getAlarmReceiver().setAlarmIntentBackground(ZangiApplication.getContext());
                } else {
                    getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
                    getAlarmReceiver().setAlarmIntentForeground(ZangiApplication.getContext());
                }
            }
            getSignalingService().setBackground(background);
            getSignalingService().setBackground(background);
        }
        super.setInBackground(background);
    }

    /**
     * Same two ids as cancelCallNotifications, but without the active call session check.
     */
    public void clearCallNotifications() {
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
    }

    public void cancelContactNotification() {
        // Cancels the id used by showMissedCallNotification.
        notificationManager.cancel(19833897);
    }


    /**
     * Replaces the receiver and schedules only the alarm for the current mode, cancelling the
     * other mode's alarm first. A null argument throws at the first alarm call.
     */
    public void setAlarmReceiver(AlarmReceiver alarmReceiver) {
        this.alarmReceiver = alarmReceiver;

        if (inBackground) {
            this.alarmReceiver.cancelAlarmForeground(ZangiApplication.getContext());
            this.alarmReceiver.setAlarmIntentBackground(ZangiApplication.getContext());
        } else {
            this.alarmReceiver.cancelAlarmBackground(ZangiApplication.getContext());
            this.alarmReceiver.setAlarmIntentForeground(ZangiApplication.getContext());
        }
    }

    /**
     * Null until start or setAlarmReceiver has installed a receiver; setInBackground checks for
     * that case.
     */
    public AlarmReceiver getAlarmReceiver() {
        return alarmReceiver;
    }
}
