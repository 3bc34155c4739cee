/*
 * Checks the first start and the next one against a fresh test server. The launch shows
 * registration and a wrong password is refused with a toast. The right password reaches home with
 * the client registered and the account balance fetched, and a restart goes straight to home.
 */
package com.zalrebex.runo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.register.RegistrationActivity;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartSignsInAndTheNextStartGoesHome() throws Exception {
        Server server = AppDriver.startServer();
        AppDriver.pointAt(server);
        AppDriver driver = new AppDriver();
        Activity registration = driver.launch();
        assertTrue(registration instanceof RegistrationActivity);

        // The refusal shows as a toast and leaves registration on top, so the same activity is
        // used for the next attempt.
        AppDriver.typeSignIn(registration, "15550001001", "wrong");
        String refused = registration.getString(R.string.number_or_password_invalid);
        assertTrue(driver.waitFor(() -> ShadowToast.showedToast(refused), 10000));
        assertTrue(driver.top() instanceof RegistrationActivity);

        AppDriver.typeSignIn(registration, "15550001001", "alice-pw");
        assertTrue(driver.waitFor(() -> driver.top() instanceof HomeActivity, 10000));
        assertTrue(driver.waitFor(ZangiWrapper::isRegistered, 10000));
        // 12.5 is the balance the server reports for this account; the delta of 0 requires exact
        // equality.
        assertEquals(12.5, HttpServiceClient.getInstance().getUserBalance(false).getBody().getBalance(), 0);

        AppDriver next = driver.restart();
        next.await(HomeActivity.class);
        // The first start's main screen, destroyed, listens no more: one sign-in receiver is left.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.zalrebex.runo.Login")).size());
        server.stop();
    }
}
