/*
 * Signs in as a user whose balance is zero, opens a chat with a number that is not an app user,
 * and taps the chat's call button. The test then waits for a dialog and checks that it shows the
 * send-invitation text instead of a call screen, and that no call session is left active.
 */
package com.zalrebex.runo.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.SignedInScenario;
import com.zalrebex.runo.launcher.ChatLauncher;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.zangi.core.signal.CallSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.Server;

/**
 * A call out to a number of no app user by a user with no credit (carol, balance 0).
 */
@RunWith(RobolectricTestRunner.class)
public class NoCreditCallTest {

    @Test
    public void callOutWithoutCreditShowsTheNoCreditDialog() throws Exception {
        // The server is started and the app pointed at it before the driver is built, so the
        // sign-in that follows goes to that server.
        Server server = AppDriver.startServer();
        AppDriver.pointAt(server);
        AppDriver driver = new AppDriver();
        driver.signIn("447700900123", "carol-pw");
        ChatLauncher.openChat(driver.find(HomeActivity.class), "15550100", null);
        ConversationFragment chat = (ConversationFragment) driver.await(ConversationActivity.class)
                .getSupportFragmentManager().getFragments().get(0);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.contact_call_button));

        assertTrue(driver.waitFor(() -> SignedInScenario.dialogText() != null, 5000));
        // The expected text comes from the call screen's resources, so
        // CallingFragmentActivity.getInstance() must be non-null here even though no call is
        // placed.
        assertEquals(CallingFragmentActivity.getInstance().getString(R.string.send_invitation), SignedInScenario.dialogText());
        // The no-credit path must stop before any CallSession is created.
        assertNull(CallSession.getActiveSession());
        server.stop();
    }
}
