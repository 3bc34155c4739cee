// Stand-in for the Facebook SDK 3.x LoginButton (the SDK is not usable here): a click reports a
// failed login to the status callback, since no Facebook sign-in exists on this build.
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

public class LoginButton extends Button {

    private Session.StatusCallback callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = new Session(getContext());
                session.closeAndClearTokenInformation();
                Session.setActiveSession(session);
                if (callback != null) {
                    callback.call(session, SessionState.CLOSED_LOGIN_FAILED, new IllegalStateException("Facebook login is not available"));
                }
            }
        });
    }

    public void setApplicationId(String applicationId) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        this.callback = callback;
    }

    /** Nothing to finish: no Facebook login screen is ever started. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
