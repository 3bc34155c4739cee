package com.zalrebex.runo.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.launcher.ChatLauncher;
import com.zalrebex.runo.screens.CallingFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.runo.screens.sms.ConversationFragment;
import com.zalrebex.zangi.core.signal.CallSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

/**
 * A call out to a number of no app user by a user with no credit (carol, balance 0).
 */
@RunWith(RobolectricTestRunner.class)
public class NoCreditCallTest {

    private Server server;
    private final AppDriver driver = new AppDriver();

    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        AppDriver.pointAt(server);
        driver.signIn("447700900123", "carol-pw");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void callOutWithoutCreditShowsTheNoCreditDialog() throws Exception {
        ChatLauncher.openChat(driver.find(HomeActivity.class), "15550100", null);
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) != null, 5000));
        ConversationFragment chat = (ConversationFragment) driver.find(ConversationActivity.class)
                .getSupportFragmentManager().getFragments().get(0);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.contact_call_button));

        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        CallingFragmentActivity screen = CallingFragmentActivity.getInstance();
        assertEquals(screen.getString(R.string.send_invitation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(CallSession.getActiveSession());
    }
}
