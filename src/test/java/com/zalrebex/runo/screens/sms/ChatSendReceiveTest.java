/*
 * Runs one long chat scenario in order. The picker rejects a short number, then opens the chat
 * with bob. Typing reaches bob as a composing notice, and blank text sends nothing. Two texts go
 * out, and their icons step from sent through delivered to seen as bob returns receipts. Bob's
 * typing and reply show, and bob disconnecting turns the status into a last-visit line. After the
 * chat closes, a new message counts as unread on home, and an unpicked new chat keeps no jid while
 * carol's file is fetched.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.R;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.screens.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ChatSendReceiveTest extends ChatTabScenario {

    @Test
    public void textsGoOutSentDeliveredSeenAndTheReplyAndTypingComeIn() throws Exception {
        // This constructor only opens the picker, so a bad number can be tried before the real
        // one.
        ChatScreen chat = new ChatScreen(driver);
        chat.pick("12");
        // "12" must be refused, with the shown dialog holding the invalid-number text.
        assertEquals(chat.activity.getString(R.string.invalid_number), dialogText());
        chat.pick("15550001002");
        assertTrue(driver.waitFor(() -> "15550001002".equals(chat.fragment().getConversationJid()), 5000));
        String online = chat.activity.getString(R.string.online_status);
        assertTrue(driver.waitFor(() -> online.equals(chat.status()), 5000));
        View note = chat.activity.findViewById(R.id.empty_conv_info_layout);
        // The empty-conversation note shows while the chat has no messages.
        assertEquals(View.VISIBLE, note.getVisibility());

        chat.input().setText("h");
        // One typed character is enough for bob to get a composing notice from alice's number.
        assertEquals("15550001001", bob.await("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLMessage_COMPOSING").path("from").asText());
        chat.send("   ");
        // The condition never holds, so this only lets 300 ms pass; whitespace-only text must add
        // no row.
        driver.waitFor(() -> false, 300);
        assertEquals(0, chat.list().getAdapter().getCount());

        chat.send("hello bob");
        chat.send("are you there?");
        // Each send clears the input.
        assertEquals("", chat.input().getText().toString());
        assertTrue(chat.waitIcon("hello bob", R.drawable.status_sent));
        assertTrue(chat.waitIcon("are you there?", R.drawable.status_sent));
        assertEquals(View.GONE, note.getVisibility());
        // Bob gets the two texts in the order they were sent.
        JsonNode first = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null);
        JsonNode second = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null);
        assertEquals("hello bob", first.path("msg").asText());
        assertEquals("are you there?", second.path("msg").asText());

        // Each receipt names the msgId bob received and comes from alice's number.
        for (JsonNode m : new JsonNode[]{first, second}) {
            bob.sendData("delivered", TestPeer.json().put("msgId", m.path("msgId").asText()).put("from", "15550001001"));
        }
        assertTrue(chat.waitIcon("hello bob", R.drawable.status_delivered));
        assertTrue(chat.waitIcon("are you there?", R.drawable.status_delivered));
        for (JsonNode m : new JsonNode[]{first, second}) {
            bob.sendData("seen", TestPeer.json().put("msgId", m.path("msgId").asText()).put("from", "15550001001"));
        }
        assertTrue(chat.waitIcon("hello bob", R.drawable.status_seen));
        assertTrue(chat.waitIcon("are you there?", R.drawable.status_seen));

        // The typing event's data field is itself a JSON string addressed to alice.
        bob.send(TestPeer.json().put("type", "typing").put("typing", true).put("data", "{\"to\":\"15550001001\"}"));
        String typing = chat.activity.getString(R.string.typing_status);
        assertTrue(driver.waitFor(() -> typing.equals(chat.status()), 5000));
        bob.sendText("15550001001", "msgIdBob1", "yes, here");
        assertTrue(driver.waitFor(() -> chat.row("yes, here") != null, 5000));
        assertNotNull(chat.row("yes, here").findViewById(R.id.incoming_message));
        // With the chat open, the app answers bob's message with a delivered event and then a seen
        // notice.
        assertEquals("msgIdBob1", bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED", null).path("msgId").asText());
        assertEquals("msgIdBob1", bob.await("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLMessage_SEEN").path("msgId").asText());

        bob.close();
        // Formatting last_visit_status with an empty argument gives its fixed part, so any time
        // that follows still matches.
        assertTrue(driver.waitFor(() -> chat.status().startsWith(chat.activity.getString(R.string.last_visit_status, "")), 5000));

        // The chat is closed: the peer's next message counts as unread.
        chat.activity.onBackPressed();
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) == null, 5000));
        // Bob signs in again with the same number and password after the earlier close.
        bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw");
        bob.sendText("15550001001", "msgIdBob2", "still there?");
        // The home row must show bob's number, the message, and an unread count of 1.
        assertTrue(rows().toString(), showsRows("15550001002: still there? (1)"));

        // A new chat, still with no one picked, while a file from carol is fetched.
        ChatScreen fresh = new ChatScreen(driver);
        // The file's bytes are put under carol's number and the message id before carol sends the
        // file message.
        put("runofiletransfer", "447700900123/msgIdCarolFile", "from carol".getBytes());
        carol.sendFile("15550001001", "msgIdCarolFile");
        // The wait ends once the stored file message exists and its status is at least 2.
        assertTrue(driver.waitFor(() -> store.getMessageById("msgIdCarolFile") != null
                && store.getMessageById("msgIdCarolFile").getMsgStatus() >= 2, 10000));
        // The incoming file must not pick a peer for the open new chat.
        assertEquals(null, fresh.fragment().getConversationJid());
    }
}
