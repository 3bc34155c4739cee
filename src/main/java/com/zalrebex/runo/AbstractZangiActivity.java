/*
 * Gives every activity of the app one-call access to the running engine, its configuration,
 * conversation and sound services, and the screen navigator. Each is looked up from the engine
 * singletons on every call rather than stored. It also opens the device's contact editor with a
 * number already filled in.
 */
package com.zalrebex.runo;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;

import com.zalrebex.runo.navigation.Navigator;
import com.zalrebex.runo.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.ConversationManager;
import com.zalrebex.zangi.core.services.SoundService;

/**
 * Base of the app's activities: shortcuts to the engine and its services.
 */
public abstract class AbstractZangiActivity extends AppModeNotifierActivity {

    /**
     * The cast requires the singleton behind RunoEngine.getInstance() to be a RunoEngine.
     */
    public RunoEngine getEngine() {
        return (RunoEngine) RunoEngine.getInstance();
    }

    public ConfigurationService getConfigurationService() {
        return CoreEngine.getInstance().getConfigurationService();
    }

    public ConversationManager getConversationManager() {
        return CoreEngine.getInstance().getConversationManager();
    }

    /**
     * The navigator comes from this app's engine, not from CoreEngine.
     */
    public Navigator getScreenService() {
        return getEngine().getNavigator();
    }

    public SoundService getSoundService() {
        return CoreEngine.getInstance().getSoundService();
    }

    /**
     * Opens the device's address book to add the number as a new contact.
     */
    public static void startNativeContactActivity(Activity activity, String number) {
        // An insert intent on the contacts URI opens the editor with the phone field filled in,
        // and the caller's activity starts it.
        activity.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, number));
    }
}
