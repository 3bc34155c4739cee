package com.zalrebex.runo.screens;

import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.contacts.ContactAvatarLoader;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;

/**
 * Base of the call screens hosted by CallingFragmentActivity: the current call session, contact
 * display, hang-up and the no-credit and invite actions.
 */
public abstract class BaseScreen extends ScreenFragment {

    private static final String TAG = BaseScreen.class.getSimpleName();
    private static final float MIN_TEXT_SIZE_SP = 14f;

    private Screen.ScreenType screenType;

    public void setScreenId(String screenId) {
        setScreenName(screenId);
    }

    public void setScreenType(Screen.ScreenType screenType) {
        this.screenType = screenType;
    }

    public Screen.ScreenType getScreenType() {
        return screenType;
    }

    public CoreEngine getEngine() {
        return CoreEngine.getInstance();
    }

    /** The call that is not ended yet, or null. */
    public CallSession getCallSession() {
        return CallSession.getActiveSession();
    }

    /**
     * Shows the contact's name and photo (the photo also fills the background), or the
     * default name and avatar when there is no contact. True when a contact was shown.
     */
    public boolean loadContactInfo(ZangiContact contact, ImageView avatar, ImageView background, View extra,
                                   TextView name, String defaultName, int defaultAvatarRes, boolean large) {
        int avatarRes = defaultAvatarRes != 0 ? defaultAvatarRes : R.drawable.default_contact_avatar;
        if (contact == null) {
            name.setText(defaultName);
            avatar.setImageResource(avatarRes);
            return false;
        }
        name.setText(contact.getName());
        ContactAvatarLoader loader = new ContactAvatarLoader(getActivity(), avatarRes);
        loader.loadContactAvatar(contact, avatar, avatarRes);
        if (background != null) {
            loader.loadContactAvatar(contact, background, 0);
        }
        return true;
    }

    /** Makes the text smaller (not under 14sp) until it fits the view's width. */
    public void fitTextSize(TextView view, float textSize) {
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float size = textSize;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        while (size > minSize && view.getPaint().measureText(view.getText().toString()) > width) {
            size -= 1f;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /** Ends the current call; false when there is none. */
    public boolean hangUp() {
        CallSession session = getCallSession();
        if (session == null) {
            return false;
        }
        return getEngine().getCallService().hangUp(session);
    }

    /** Ends the call; with close, also closes the call screen. */
    public void endCall(boolean close) {
        hangUp();
        if (close) {
            closeScreen();
        }
    }

    /** Opens the web page on calling phone numbers and buying credit. */
    public void showLearnHow() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.application_link) + "/learn-how"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZangiApplication.getContext().startActivity(intent);
    }

    /** Sends the number an SMS invitation to the app, in the background. */
    public void asyncInviteToZangi(final String number) {
        final String body = getString(R.string.invite_sms_text) + " " + getString(R.string.application_link);
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpServiceClient.getInstance().sendSms(number, body, false);
                } catch (Exception e) {
                    Logger.error(TAG, "invite failed " + e.getMessage());
                }
            }
        });
    }

    /** The call failed for lack of credit: says so and closes the screen. */
    public void handleNoCredit() {
        ScreenFragment.showMessage(getActivity(), R.string.not_balnce_in_call);
        closeScreen();
    }
}
