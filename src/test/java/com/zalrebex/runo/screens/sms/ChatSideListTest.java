/*
 * Checks that the side chat list inside the conversation screen switches the open chat. Carol's
 * text creates a second chat before the chat with bob is opened and used. Opening the side panel
 * and tapping carol's row must show carol's message in place of bob's. rowWith finds that row by
 * its exact text.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.runo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.ui.actionscontentview.ActionsContentView;

@RunWith(RobolectricTestRunner.class)
public class ChatSideListTest extends ChatTabScenario {

    /**
     * The clickable view holding the text, in the side chat list.
     */
    static View rowWith(View root, String text) {
        // A TextView with exactly this text matches; the walk up climbs parents while they are
        // Views and returns the nearest clickable one, the text view itself included.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v;
                }
            }
        }
        // Children are searched depth first in order, and the first hit wins; a matching text with
        // no clickable ancestor falls through to null.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowWith(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theSideChatListSwitchesToAnotherChat() throws Exception {
        carol.sendText("15550001001", "msgIdCarol1", "lunch today?");
        ChatScreen chat = new ChatScreen(driver, "15550001002");
        chat.send("hi bob");
        ActionsContentView panel = chat.activity.findViewById(R.id.chat_with_members_conteiner);
        // Toggling the panel opens the side list of chats.
        panel.toggleActions();
        View side = chat.activity.findViewById(R.id.msg_history_list_holder);
        assertTrue(driver.waitFor(() -> rowWith(side, "lunch today?") != null, 5000));
        rowWith(side, "lunch today?").performClick();
        // The tap must switch the fragment to carol's jid.
        assertTrue(driver.waitFor(() -> "447700900123".equals(chat.fragment().getConversationJid()), 5000));
        assertTrue(driver.waitFor(() -> chat.row("lunch today?") != null, 5000));
        // Bob's message must not show, so the rows were replaced, not added to.
        assertEquals(null, chat.row("hi bob"));
    }
}
