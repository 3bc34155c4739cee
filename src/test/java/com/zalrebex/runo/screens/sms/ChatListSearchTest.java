/*
 * Tests chat list search over chats, address book contacts and message text, and checks that
 * opening a result goes to the right chat. The instance initializer adds two contacts before each
 * test, so carol's chat shows her contact name and a contact without a chat is listed under Other
 * contacts.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.AddressBook;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.zangi.CoreEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatListSearchTest extends ChatTabScenario {

    {
        AddressBook.add(1, "Dave Lunch", "+15550100");
        AddressBook.add(2, "Carol Reed", "+447700900123");
    }

    /**
     * Sets the query without submitting it; the list is expected to filter again as the text
     * changes.
     */
    private void search(String text) {
        MenuItem item = menuItem(R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    @Test
    public void searchFindsChatsContactsAndMessagesAndOpensTheChatAtTheMessage() throws Exception {
        receive(bob, "b1", "see you at lunch");
        receive(carol, "c1", "hi");
        assertTrue(rows().toString(), showsRows("Carol Reed: hi (1)", "15550001002: see you at lunch (1)"));

        search("carol");
        // A section header takes its own row, so the results start at row 1.
        assertTrue(rows().toString(), showsRows("Chats", "Carol Reed: hi (1)"));

        search("lunch");
        assertTrue(rows().toString(), showsRows("Other contacts", "Dave Lunch", "Messages", "15550001002: see you at lunch"));
        // Row 3 is the message hit under the Messages header; the chat opens with that message's
        // database row id passed as the scroll target.
        tapRow(3);
        assertTrue(driver.waitFor(() -> driver.top() instanceof ConversationActivity, 5000));
        long rowId = CoreEngine.getInstance().getConversationManager().getMessageById("b1").getId();
        assertEquals(rowId, driver.top().getIntent().getLongExtra("com.zalrebex.runo.SCROLL_TO_MESSAGE", -1));
        assertEquals("15550001002", CoreEngine.getInstance().getMessagingService().getCurrentConversation().getJid());

        search("zzz");
        TextView title = home().findViewById(R.id.no_messages_title_text);
        // No match leaves the list empty and shows the no-results title in place of the
        // no-messages one.
        assertTrue(driver.waitFor(() -> list().getChildCount() == 0 && title.isShown(), 5000));
        assertEquals(home().getString(R.string.no_found_results), title.getText().toString());

        search("dave");
        assertTrue(rows().toString(), showsRows("Other contacts", "Dave Lunch"));
        // Tapping a contact that has no chat opens a conversation addressed by that contact's
        // number.
        tapRow(1);
        assertTrue(driver.waitFor(() -> "+15550100".equals(
                CoreEngine.getInstance().getMessagingService().getCurrentConversation().getPhoneNumber()), 5000));
    }
}
