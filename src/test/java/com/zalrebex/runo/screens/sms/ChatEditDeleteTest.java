/*
 * Exercises the long-press message menu in a chat with bob: edit, delete for everyone, copy and
 * forward. Each action is checked on screen and in what the peer receives, where an edit or a
 * delete arrives as a new message whose rel field names the original message id. Both ids are
 * captured right after the two messages show the sent icon, and the later awaits on bob depend on
 * his events being consumed in send order.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class ChatEditDeleteTest extends ChatTabScenario {

    @Test
    public void editDeleteForEveryoneCopyAndForwardFromTheMessageMenu() throws Exception {
        ChatScreen chat = new ChatScreen(driver, "15550001002");
        chat.send("see you at 5");
        chat.send("wrong chat, sorry");
        assertTrue(chat.waitIcon("see you at 5", R.drawable.status_sent));
        assertTrue(chat.waitIcon("wrong chat, sorry", R.drawable.status_sent));
        // Bob's events are taken in send order, so the first id belongs to the message that is
        // edited and the second to the one that is deleted.
        String editedId = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null).path("msgId").asText();
        String deletedId = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null).path("msgId").asText();

        // Edit copies the old text into the input and shows the edit banner; sending then replaces
        // the row instead of adding a new one.
        chat.choose("see you at 5", R.string.edit);
        assertEquals("see you at 5", chat.input().getText().toString());
        assertEquals(View.VISIBLE, chat.activity.findViewById(R.id.edit_message_container).getVisibility());
        chat.send("see you at 6");
        assertTrue(driver.waitFor(() -> chat.row("see you at 6") != null, 5000));
        assertNull(chat.row("see you at 5"));
        JsonNode edit = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null);
        assertEquals(editedId, edit.path("rel").asText());
        assertEquals("see you at 6", edit.path("msg").asText());

        chat.choose("wrong chat, sorry", R.string.delete);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second choice of the delete dialog; bob receiving a message whose rel is the deleted
        // id shows that it was the delete for everyone, and a confirmation dialog follows.
        choice.getListView().performItemClick(null, 1, 1);
        driver.follow();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> chat.row("wrong chat, sorry") == null, 5000));
        JsonNode delete = bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null);
        assertEquals(deletedId, delete.path("rel").asText());

        // A delete from bob that names alice's message leaves it.
        bob.sendData("msg", bob.message("15550001001", "bobDelete1", "DELETE_MSG", "").put("rel", editedId));
        bob.sendText("15550001001", "bobMsg1", "ok");
        assertTrue(driver.waitFor(() -> chat.row("ok") != null, 5000));
        assertNotNull(chat.row("see you at 6"));

        chat.choose("see you at 6", R.string.copy_title_message);
        ClipboardManager clipboard = (ClipboardManager) chat.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see you at 6", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        carol.sendText("15550001001", "msgIdCarol1", "any news?");
        // A 1 s pause so that carol's message is in the chat list before the forward picker opens.
        driver.waitFor(() -> false, 1000);
        chat.choose("see you at 6", R.string.forward_title);
        assertTrue(driver.waitFor(() -> driver.top() != chat.activity, 5000));
        View list = driver.top().getWindow().getDecorView();
        // The picker row is found by carol's last message text.
        assertTrue(driver.waitFor(() -> ChatSideListTest.rowWith(list, "any news?") != null, 5000));
        ChatSideListTest.rowWith(list, "any news?").performClick();
        assertEquals("see you at 6", carol.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null).path("msg").asText());
        // After forwarding, the app opens the target chat, whose jid is carol's number.
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) != null
                && "447700900123".equals(driver.find(ConversationActivity.class).getChatFragment().getConversationJid()), 5000));
    }
}
