/*
 * Tests searching inside a chat. It opens the chat with 15550001002, sends two texts, and receives
 * one from bob; two of these contain "apples". Thirty more lines then push those messages off the
 * shown rows. The toolbar's search and its up/down arrows must then move the list's selected item
 * between the matches. Once search collapses, the add-contact action must start a contact-insert
 * intent that carries the chat's number.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrebex.runo.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatSearchTest extends ChatTabScenario {

    /**
     * Text of the list's selected message, or null when nothing is selected; the cast relies on
     * the chat list's items being ZangiMessage.
     */
    private static String selected(ChatScreen chat) {
        Object item = chat.list().getSelectedItem();
        return item == null ? null : ((ZangiMessage) item).getMsg();
    }

    @Test
    public void searchStepsBetweenMatchesAndAddContactOpensTheAddressBook() throws Exception {
        // This constructor returns only once the fragment holds this jid and the conversation is
        // no longer a new chat.
        ChatScreen chat = new ChatScreen(driver, "15550001002");
        chat.send("bring apples");
        chat.send("and bread");
        bob.sendText("15550001001", "msgIdBob1", "apples are sold out");
        assertTrue(driver.waitFor(() -> chat.row("apples are sold out") != null, 5000));
        // Thirty more rows push the earlier messages out of the laid-out rows, so reaching them
        // later takes the search scrolling the list.
        for (int i = 1; i <= 30; i++) {
            chat.send("line " + i);
        }
        // The user stands at the bottom of the chat.
        assertTrue(driver.waitFor(() -> {
            // The selection is set again on each poll, because the sent lines reach the list over
            // time and the last position keeps moving.
            chat.list().setSelection(chat.list().getCount() - 1);
            return chat.row("line 30") != null;
        }, 10000));
        // The incoming match is not among the shown rows here, so seeing it later proves the
        // search moved the list.
        assertEquals(null, chat.row("apples are sold out"));

        Menu menu = ((Toolbar) views(chat.activity.getWindow().getDecorView(), 0, Toolbar.class).get(0)).getMenu();
        MenuItem search = menu.findItem(R.id.conversation_search);
        search.expandActionView();
        driver.follow();
        // Expanding search must show the up arrow in the same toolbar menu.
        assertTrue(menu.findItem(R.id.arrow_up).isVisible());
        ((SearchView) search.getActionView()).setQuery("apples", true);
        assertEquals(android.graphics.Color.WHITE, ((android.widget.TextView) search.getActionView()
                .findViewById(R.id.search_src_text)).getCurrentTextColor());
        // From the bottom, the first match selected is "bring apples", and its row must then come
        // into view.
        assertTrue(driver.waitFor(() -> "bring apples".equals(selected(chat)), 5000));
        assertTrue(driver.waitFor(() -> chat.row("bring apples") != null, 5000));
        menu.performIdentifierAction(R.id.arrow_down, 0);
        assertTrue(driver.waitFor(() -> "apples are sold out".equals(selected(chat)), 5000));
        // A second step down from the last match must leave the selection where it is; with no
        // condition to wait for, the check runs once after driver.follow().
        menu.performIdentifierAction(R.id.arrow_down, 0);
        driver.follow();
        assertEquals("apples are sold out", selected(chat));
        menu.performIdentifierAction(R.id.arrow_up, 0);
        assertTrue(driver.waitFor(() -> "bring apples".equals(selected(chat)), 5000));

        search.collapseActionView();
        driver.follow();
        // Collapsing search must bring back the add-contact action, which starts an insert intent
        // carrying the chat's peer number as the phone extra.
        assertTrue(menu.findItem(R.id.add_contact_button).isVisible());
        menu.performIdentifierAction(R.id.add_contact_button, 0);
        Intent insert = shadowOf(chat.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("15550001002", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
