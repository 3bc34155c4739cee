package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.zangi.CoreEngine;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import standin.Server;

/**
 * Alice signed in from the program's start, on home's chats tab, with bob and carol as peers on
 * the server stand-in; helpers that read the chat list as shown and use its toolbar menu.
 */
public abstract class ChatTabScenario {

    protected Server server;
    protected TestPeer bob;
    protected TestPeer carol;
    protected final AppDriver driver = new AppDriver();

    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        AppDriver.pointAt(server);
        driver.signIn("15550001001", "alice-pw");
        bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw");
        carol = new TestPeer(server.signalPort(), "447700900123", "carol-pw");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        carol.close();
        server.stop();
    }

    /** The peer sends alice a text and waits until it is stored. */
    protected void receive(TestPeer peer, String msgId, String text) throws Exception {
        Thread.sleep(5);
        peer.sendText("15550001001", msgId, text);
        assertTrue(driver.waitFor(() -> CoreEngine.getInstance().getConversationManager().getMessageById(msgId) != null, 5000));
    }

    protected HomeActivity home() {
        return driver.find(HomeActivity.class);
    }

    protected RecyclerView list() {
        return home().findViewById(R.id.tab_sms_recycler_view);
    }

    /**
     * The rows on screen: a section title, a contact's name, or a chat's or message's name and
     * text, then the unread count when one shows, e.g. "15550001002: are you there (2)".
     */
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = text(row, R.id.section_title) + text(row, R.id.contact_item_name) + text(row, R.id.search_item_name);
            if (row.findViewById(R.id.search_item_message) != null) {
                text += ": " + text(row, R.id.search_item_message);
            }
            TextView unread = row.findViewById(R.id.search_item_unread_count);
            if (unread != null && unread.getVisibility() == View.VISIBLE) {
                text += " (" + unread.getText() + ")";
            }
            rows.add(text);
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    protected boolean showsRows(String... expected) throws InterruptedException {
        return driver.waitFor(() -> rows().equals(java.util.Arrays.asList(expected)), 5000);
    }

    protected void tapRow(int index) {
        list().getChildAt(index).performClick();
        driver.follow();
    }

    protected MenuItem menuItem(int id) {
        Toolbar toolbar = home().findViewById(R.id.action_bar);
        return toolbar.getMenu().findItem(id);
    }

    /** Taps an item of the toolbar's (overflow) menu. */
    protected void tapMenu(int id) {
        Toolbar toolbar = home().findViewById(R.id.action_bar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        driver.follow();
    }
}
