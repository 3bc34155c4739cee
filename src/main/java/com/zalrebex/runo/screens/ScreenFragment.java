/*
 * Gives app fragments a name, a category and static shortcuts that fetch services from
 * CoreEngine's singleton on every call, with the navigator coming from RunoEngine, plus two lazily
 * created objects shared by the whole process. When a fragment that has a category resumes, that
 * category becomes the static lastCategory, so the most recently resumed categorised screen can be
 * queried from anywhere. The instance helpers build dialogs, toggle the keyboard, lock the screen
 * behind a progress overlay, and open chats or capture screens through the navigator and intents.
 * They need the fragment to be attached to an activity.
 */
package com.zalrebex.runo.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.navigation.Navigator;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.runo.screens.sms.LocationPickerActivity;
import com.zalrebex.runo.screens.sms.TakePhotoActivity;
import com.zalrebex.runo.services.VoiceRecorder;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.AutoReplyService;
import com.zalrebex.zangi.core.services.BlockService;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.ConversationManager;
import com.zalrebex.zangi.core.services.NetworkService;
import com.zalrebex.zangi.core.services.NotificationService;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.services.SoundService;
import com.zalrebex.zangi.core.services.StickerService;

/**
 * Base of the app's fragments: a screen name and category, and shortcuts to the engine's services.
 */
public class ScreenFragment extends Fragment {

    public enum FragmentCategory {
        SETUPSPLASH_T, TAB_SMS_T, TAB_CONTACTS, CONVERSATION_T, SMILE_GRID, MORE_T, ABOUT_T, BALANCE_FRAGMENT, USER_PROMOTIONS
    }

    public static final String FONT_SCALE = "com.zalrebex.runo.FONT_SCALE";

    /**
     * Stays SETUPSPLASH_T until some fragment with a category resumes. Fragments without a
     * category leave it unchanged.
     */
    private static FragmentCategory lastCategory = FragmentCategory.SETUPSPLASH_T;
    private static VoiceRecorder voiceRecorder;
    private static AutoReplyService autoReplyService;
    private String screenName;
    private FragmentCategory screenCategory;

    public static FragmentCategory getLastCategory() {
        return lastCategory;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenCategory(FragmentCategory category) {
        screenCategory = category;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (screenCategory != null) {
            lastCategory = screenCategory;
        }
    }

    /**
     * Closes the activity that hosts this screen.
     */
    public void closeScreen() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public static void showMessage(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static ConfigurationService getConfigurationService() {
        return CoreEngine.getInstance().getConfigurationService();
    }

    public static ConversationManager getConversationManager() {
        return CoreEngine.getInstance().getConversationManager();
    }

    public static MessagingService getMessagingService() {
        return CoreEngine.getInstance().getMessagingService();
    }

    public static ContactService getContactService() {
        return CoreEngine.getInstance().getContactService();
    }

    public static ProfileService getProfileService() {
        return CoreEngine.getInstance().getProfileService();
    }

    /**
     * RunoEngine.getInstance() is cast to RunoEngine to reach the navigator. Every screen switch
     * in this class goes through it.
     */
    public static Navigator getScreenService() {
        return ((RunoEngine) RunoEngine.getInstance()).getNavigator();
    }

    public static SignalingService getSignalingService() {
        return CoreEngine.getInstance().getSignalingService();
    }

    public static NetworkService getNetworkService() {
        return CoreEngine.getInstance().getNetworkService();
    }

    public static SoundService getSoundService() {
        return CoreEngine.getInstance().getSoundService();
    }

    public static StickerService getStickerService() {
        return CoreEngine.getInstance().getStickerService();
    }

    public static BlockService getBlockService() {
        return CoreEngine.getInstance().getBlockService();
    }

    public static NotificationService getNotificationService() {
        return CoreEngine.getInstance().getNotificationService();
    }

    /**
     * Synchronized so that two threads asking at once share one recorder. It is created on first
     * use and kept for the life of the process; getAutoReplyService follows the same pattern.
     */
    public static synchronized VoiceRecorder getVoiceRecorder() {
        if (voiceRecorder == null) {
            voiceRecorder = new VoiceRecorder();
        }
        return voiceRecorder;
    }

    public static synchronized AutoReplyService getAutoReplyService() {
        if (autoReplyService == null) {
            autoReplyService = new AutoReplyService();
        }
        return autoReplyService;
    }

    public static RecentService getRecentService() {
        return CoreEngine.getInstance().getRecentService();
    }

    /**
     * The user's own id, as the backend knows it.
     */
    public static String getMyJid() {
        // Returns an empty string when the setting was never stored.
        return getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
    }

    public void showInfo(int message) {
        new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public void showInfoWithTitle(int message, int title) {
        // Takes the message first and the title second, and swaps them for showAlert, which takes
        // the title first.
        showAlert(title, message);
    }

    public void showAlert(int title, int message) {
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void focusInput(EditText input) {
        input.requestFocus();
        ((InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the progress overlay and keeps the rest of the screen from taking input until it is
     * hidden again.
     */
    public void showProgress(RelativeLayout progressLayout, View root, ProgressBar progressBar) {
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The tab bar is a static field of HomeActivity and is null while no home screen exists,
        // so it is checked before being disabled.
        if (HomeActivity.tabLayout != null) {
            HomeActivity.tabLayout.setEnabled(false);
        }
        if (root instanceof ViewGroup) {
            setViewEnabled((ViewGroup) root, false);
        }
        // If progressLayout lies inside root, the recursion above has just disabled it, so it is
        // enabled again here. Its own children stay disabled. Undoing the lock takes
        // setViewEnabled(root, true) and re-enabling the tab bar.
        progressLayout.setEnabled(true);
    }

    /**
     * Works depth-first: the group and every descendant view get the same flag.
     */
    public void setViewEnabled(ViewGroup group, boolean enabled) {
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setViewEnabled((ViewGroup) child, enabled);
            } else {
                child.setEnabled(enabled);
            }
        }
    }

    public void takePhoto() {
        // Both capture helpers open TakePhotoActivity; only the intent action tells it whether to
        // take a photo or a video.
        startActivity(new Intent(getActivity(), TakePhotoActivity.class).setAction(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    public void takeVideo() {
        startActivity(new Intent(getActivity(), TakePhotoActivity.class).setAction(MediaStore.ACTION_VIDEO_CAPTURE));
    }

    public void openLocationPicker() {
        startActivity(new Intent(getActivity(), LocationPickerActivity.class));
    }

    /**
     * Opens the SMS app with an invitation to the number.
     */
    public void inviteNumber(String number) {
        // The smsto: Uri addresses the number, and the sms_body extra prefills the message with
        // the invite text.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number))
                .putExtra("sms_body", getString(R.string.invite_sms_text)));
    }

    /**
     * Makes the conversation the current one and shows the chat screen.
     */
    public void openConversation(Conversation conversation) {
        getMessagingService().setCurrentConversation(conversation);
        getScreenService().showFragment(ConversationFragment.class);
    }

    /**
     * Opens the chat with the contact's first number, a new one if there is none yet.
     */
    public void openContactChat(ZangiContact contact) {
        // The contact must have at least one number, because get(0) throws on an empty list. The
        // number also serves as the jid for the lookup.
        String number = contact.getNumbers().get(0).getNumber();
        Conversation conversation = getConversationManager().getConversationByJid(number);
        if (conversation == null) {
            // An unknown chat gets a new Conversation tied to the contact and number, and
            // openConversation then makes it current.
            conversation = new Conversation();
            conversation.setContact(contact, number);
        }
        openConversation(conversation);
    }

    /**
     * Opens the chat scrolled to the message with the given row id.
     */
    public void openConversationAtMessage(Conversation conversation, long messageId) {
        getMessagingService().setCurrentConversation(conversation);
        // The message id travels as a long extra under com.zalrebex.runo.SCROLL_TO_MESSAGE in the
        // intent handed to the navigator.
        getScreenService().showFragmentWithIntent(ConversationFragment.class,
                new Intent().putExtra("com.zalrebex.runo.SCROLL_TO_MESSAGE", messageId), null, false);
    }

    public void showDropDownMenu(RelativeLayout menu) {
        menu.setVisibility(View.VISIBLE);
    }

    public void hideDropDownMenu(RelativeLayout menu) {
        menu.setVisibility(View.GONE);
    }

    /**
     * Lets the user pick the text size of the chat screens; the choice is kept in the settings.
     */
    public void showFontScaleDialog() {
        final String[] scales = getResources().getStringArray(R.array.font_scale_values);
        // indexOf gives -1 when the stored value is not among the values, and the dialog then
        // checks no item. Example: with values {"0.85","1.0","1.15"} and nothing stored, the
        // default "1.0" gives index 1, so the second name is checked.
        int current = java.util.Arrays.asList(scales).indexOf(getConfigurationService().getString(FONT_SCALE, "1.0"));
        new AlertDialog.Builder(getActivity()).setTitle(R.string.font_scale_title)
                .setSingleChoiceItems(R.array.font_scale_names, current, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The names array and the values array are read by the same index, so they
                        // must keep the same length and order.
                        getConfigurationService().putString(FONT_SCALE, scales[which]);
                        dialog.dismiss();
                    }
                }).show();
    }
}
