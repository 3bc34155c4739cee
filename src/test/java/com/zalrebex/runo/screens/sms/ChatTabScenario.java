package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.SignedInScenario;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.HomeActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ConversationManager;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Alice signed in, on home's chats tab: helpers that read the chat list as shown and use its
 * toolbar menu; and dan, a peer with a profile name who is in no address book, for the chat's media.
 */
public abstract class ChatTabScenario extends SignedInScenario {

    static final String ME = "15550001001", PEER = "15550001003";

    TestPeer dan;
    final ConversationManager store = CoreEngine.getInstance().getConversationManager();

    @Before
    public void danSignsIn() throws Exception {
        dan = new TestPeer(server.signalPort(), PEER, "dan-pw");
    }

    @After
    public void danLeaves() throws Exception {
        dan.close();
    }

    /** The peer writes first, then the user opens that chat. */
    ConversationActivity openChat() throws Exception {
        dan.sendText(ME, "msgIdFromDan0", "hi");
        assertTrue(driver.waitFor(() -> store.getConversationByJid(PEER) != null, 10000));
        return openChat(PEER);
    }

    /** Opens the stored chat with this jid, as the app opens a chat from a notification or its list. */
    ConversationActivity openChat(String jid) throws InterruptedException {
        CoreEngine.getInstance().getMessagingService().setCurrentConversation(store.getConversationByJid(jid));
        ((RunoEngine) RunoEngine.getInstance()).getNavigator().showFragment(ConversationFragment.class);
        return driver.await(ConversationActivity.class);
    }

    /** The next chat message that reaches dan, while the app runs (uploads go before messages). */
    JsonNode atDan() throws Exception {
        FutureTask<JsonNode> next = new FutureTask<>(() -> dan.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null));
        new Thread(next).start();
        driver.waitFor(next::isDone, 15000);
        return next.get();
    }

    /** The fragments of this type under the manager, nested ones too. */
    static <T extends Fragment> List<T> fragments(FragmentManager manager, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                found.add(type.cast(f));
            } else if (f.isAdded()) {
                found.addAll(fragments(f.getChildFragmentManager(), type));
            }
        }
        return found;
    }

    /** The grid of the first shown fragment of this type that has items. */
    RecyclerView grid(Class<? extends Fragment> type) throws InterruptedException {
        FragmentManager manager = driver.find(ConversationActivity.class).getSupportFragmentManager();
        RecyclerView[] grid = new RecyclerView[1];
        assertTrue(driver.waitFor(() -> {
            for (Fragment f : fragments(manager, type)) {
                if (f.getView() instanceof RecyclerView && ((RecyclerView) f.getView()).getChildCount() > 0) {
                    grid[0] = (RecyclerView) f.getView();
                    return true;
                }
            }
            return false;
        }, 15000));
        return grid[0];
    }

    /**
     * The chat's row of a message, made as the list makes it (the host lays the chat's list out
     * 0 px high, so it shows no rows of its own).
     */
    View row(String msgId) {
        ListView list = (ListView) views(driver.find(ConversationActivity.class).getWindow().getDecorView(), 0, ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ZangiMessage && ((ZangiMessage) item).getMsgId().equals(msgId)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row of " + msgId);
    }

    /** The peer sends alice a text and waits until it is stored. */
    protected void receive(TestPeer peer, String msgId, String text) throws Exception {
        Thread.sleep(5);
        peer.sendText("15550001001", msgId, text);
        assertTrue(driver.waitFor(() -> store.getMessageById(msgId) != null, 5000));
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
