/*
 * Signs the user in with the entered id and password on a background executor. On success it
 * writes the identity into configuration, starts the engine and finishes with a result that names
 * the home screen. The button is disabled while the request runs, so taps can't start a second
 * login, and is enabled again on the main thread when the request ends. An empty id or password
 * does nothing. A null result shows a generic failure; a non-OK result shows an
 * invalid-credentials message.
 */
package com.zalrebex.runo.screens.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrebex.runo.AbstractZangiActivity;
import com.zalrebex.runo.R;
import com.zalrebex.runo.actions.NavigationAction;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.ContactNameFormatter;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Signs a user in with a user id and password against the backend, stores the identity the
 * clients read, starts the engine and hands MainZangiActivity the home screen as its result.
 */
public class RegistrationActivity extends AbstractZangiActivity {

    public enum RegistrationStep {
        ENTER_USER_ID
    }

    private EditText userIdInput;
    private EditText passwordInput;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        userIdInput = (EditText) findViewById(R.id.registration_user_id);
        passwordInput = (EditText) findViewById(R.id.registration_password);
        signInButton = (Button) findViewById(R.id.registration_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is trimmed so stray spaces don't reach the login; the password is passed
                // unchanged.
                signIn(userIdInput.getText().toString().trim(), passwordInput.getText().toString());
            }
        });
    }

    private void signIn(final String username, final String password) {
        // An id made only of spaces is empty after trimming, so it is ignored without any message.
        if (username.isEmpty() || password.isEmpty()) {
            return;
        }
        signInButton.setEnabled(false);
        new AsyncTask<Void, Void, ServiceResult<LoginResultItem>>() {
            @Override
            protected ServiceResult<LoginResultItem> doInBackground(Void... params) {
                // doInBackground runs on the app's main executor, not on the UI thread.
                return HttpServiceClient.getInstance().login(username, password, "4.3.3");
            }

            @Override
            protected void onPostExecute(ServiceResult<LoginResultItem> result) {
                // Enabled again before the result is checked, so a failed attempt can be retried.
                signInButton.setEnabled(true);
                if (result == null || !result.isOk()) {
                    Toast.makeText(getApplicationContext(), result == null ? R.string.login_failed : R.string.number_or_password_invalid,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The user id is stored as both the username and the phone number.
                getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", username, true);
                getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password, true);
                getConfigurationService().putString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", username, true);
                // The calling code and the display name (calling code, then the national number) are
                // what the screens read of the user's own number; a dummy account must verify first.
                String countryCode = result.getBody() == null || result.getBody().getCountryCode() == null ? "" : result.getBody().getCountryCode();
                // When formatting with the returned calling code yields null, the display name
                // falls back to the raw user id; a missing body or calling code is formatted with
                // an empty one.
                String number = ContactNameFormatter.formatToE164(username, countryCode, false);
                getConfigurationService().putString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", countryCode, true);
                getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", number == null ? username : number, true);
                // This branch only sets the flag to true; a non-dummy account does not clear it
                // here.
                if (result.getBody() != null && result.getBody().isDummy()) {
                    getConfigurationService().putBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", true, true);
                }
                getConfigurationService().putBoolean("continue", true, true);
                // Started only after every identity value has been written.
                getEngine().start();
                // The caller reads this extra to decide which screen comes next.
                setResult(RESULT_OK, new Intent().putExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY", NavigationAction.SHOW_HOME_SCREEN));
                finish();
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }
}
