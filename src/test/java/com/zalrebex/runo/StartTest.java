package com.zalrebex.runo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.register.RegistrationActivity;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
        AppDriver.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void signIn(Activity registration, String user, String password) {
        ((EditText) registration.findViewById(R.id.registration_user_id)).setText(user);
        ((EditText) registration.findViewById(R.id.registration_password)).setText(password);
        registration.findViewById(R.id.registration_sign_in).performClick();
    }

    @Test
    public void firstStartSignsInAndTheNextStartGoesHome() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        Activity registration = driver.top();
        assertTrue(registration instanceof RegistrationActivity);

        signIn(registration, "15550001001", "wrong");
        String refused = registration.getString(R.string.number_or_password_invalid);
        assertTrue(driver.waitFor(() -> ShadowToast.showedToast(refused), 10000));
        assertTrue(driver.top() instanceof RegistrationActivity);

        signIn(registration, "15550001001", "alice-pw");
        assertTrue(driver.waitFor(() -> driver.top() instanceof HomeActivity, 10000));
        assertTrue(driver.waitFor(ZangiWrapper::isRegistered, 10000));
        assertEquals(12.5, HttpServiceClient.getInstance().getUserBalance(false).getBody().getBalance(), 0);

        driver.finishAll();
        RunoEngine.getInstance().stop();
        AppDriver next = new AppDriver();
        next.launch();
        assertTrue(next.waitFor(() -> next.find(HomeActivity.class) != null, 10000));
    }
}
