/*
 * Checks that the chat list orders chats by their latest message, shows unread counts, and opens
 * the tapped chat.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.zangi.CoreEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatListOrderTest extends ChatTabScenario {

    @Test
    public void chatsShowNewestFirstWithUnreadCountsAndATapOpensTheChat() throws Exception {
        receive(bob, "b1", "hello from bob");
        receive(bob, "b2", "are you there");
        receive(carol, "c1", "hi from carol");
        assertTrue(rows().toString(), showsRows("447700900123: hi from carol (1)", "15550001002: are you there (2)"));

        // A third message from bob moves his chat back above carol's and raises its count to 3.
        receive(bob, "b3", "third from bob");
        assertTrue(rows().toString(), showsRows("15550001002: third from bob (3)", "447700900123: hi from carol (1)"));

        // Row 1 is now carol's chat, so opening it must make her number the current conversation.
        tapRow(1);
        assertTrue(driver.waitFor(() -> driver.top() instanceof ConversationActivity, 5000));
        assertEquals("447700900123", CoreEngine.getInstance().getMessagingService().getCurrentConversation().getJid());
    }
}
