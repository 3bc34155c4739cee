/*
 * Drives a full lifecycle against a local test server: sign-in with a dummy account, a restart
 * that shows a forced-verification dialog instead of the home screen, a confirmation that signs
 * out, and a second restart. The checks after sign-out show that the stored password and dummy
 * flag are cleared while the server host setting is kept, and that the next start still goes to
 * registration.
 */
package com.zalrebex.runo.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.SignedInScenario;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.register.RegistrationActivity;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void aDummyUserMustVerifyAndSigningOutLeadsToRegistrationAlsoOnTheNextStart() throws Exception {
        Server server = AppDriver.startServer();
        AppDriver.pointAt(server);
        AppDriver first = new AppDriver();
        first.signIn("15550001009", "dummy-pw");
        // Taken once, before the restarts, and read only after sign-out, so the assertions below
        // see what sign-out left in this preferences file.
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("zangi_settings", 0);

        AppDriver second = first.restart();
        // Registration comes back by itself after the restart, yet no home screen opens; the dummy
        // account gets the forced-verify dialog instead.
        assertTrue(second.waitFor(ZangiWrapper::isRegistered, 10000));
        assertNull(second.find(HomeActivity.class));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dummy_force_verify), SignedInScenario.dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(second.waitFor(() -> second.top() instanceof RegistrationActivity && !ZangiWrapper.isRegistered(), 10000));
        assertNull(settings.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null));
        assertFalse(settings.contains("IS_DUMMY_USER.com.beint.zangi.core.c.b"));
        // Sign-out keeps this host value, which still names the local test server's HTTP port.
        assertEquals("127.0.0.1:" + server.httpPort(), settings.getString(AppDriver.RTMP_HOST, null));

        AppDriver third = second.restart();
        assertTrue(third.waitFor(() -> third.top() instanceof RegistrationActivity, 5000));
        server.stop();
    }
}
