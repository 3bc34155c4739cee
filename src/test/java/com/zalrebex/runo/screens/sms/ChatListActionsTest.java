/*
 * Checks the chat list's toolbar actions after two incoming messages: long-press selection and
 * clearing it, opening chat settings, and delete all answered first with cancel and then with
 * confirm. selected reads selection from a row's background colour, and answerDeleteDialog checks
 * the dialog text before pressing a button, so both depend on the list and dialog that the steps
 * before them left showing.
 */
package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.BaseFragmentActivity;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.zangi.CoreEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatListActionsTest extends ChatTabScenario {

    /**
     * A row counts as selected only when its background is a ColorDrawable of the
     * color_black_trans_3 resource colour; any other drawable or colour counts as not selected.
     */
    private boolean selected(int row) {
        Drawable background = list().getChildAt(row).getBackground();
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == home().getColor(R.color.color_black_trans_3);
    }

    /**
     * Expects the latest dialog to be the delete-all confirmation and fails if its text differs,
     * then presses the given button and lets the app settle.
     */
    private void answerDeleteDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home().getString(R.string.delete_all_conversations), dialogText());
        dialog.getButton(button).performClick();
        driver.follow();
    }

    @Test
    public void selectionSettingsAndDeleteAllWithConfirmation() throws Exception {
        receive(bob, "b1", "hello");
        receive(carol, "c1", "hi");
        // Carol's newer message puts her chat first, and each row shows its unread count in
        // brackets.
        assertTrue(rows().toString(), showsRows("447700900123: hi (1)", "15550001002: hello (1)"));

        // A long press starts selection; a tap then selects instead of opening the chat.
        list().getChildAt(0).performLongClick();
        driver.follow();
        assertNotNull(menuItem(R.id.home_clear_selection));
        // In selection mode a tap adds the row to the selection and no chat opens.
        tapRow(1);
        assertFalse(driver.top() instanceof ConversationActivity);
        assertTrue(selected(0) && selected(1));
        tapMenu(R.id.home_clear_selection);
        assertNull(menuItem(R.id.home_clear_selection));
        // The menu item goes away at once, but the row backgrounds are awaited because they are
        // redrawn later.
        assertTrue(driver.waitFor(() -> !selected(0) && !selected(1), 5000));

        tapMenu(R.id.settings_button);
        assertTrue(driver.waitFor(() -> driver.top() instanceof BaseFragmentActivity, 5000));
        Fragment settings = ((BaseFragmentActivity) driver.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(settings instanceof ChatSettingsFragment);
        driver.top().finish();
        driver.follow();

        tapMenu(R.id.delete_history_list);
        // Cancel must leave both chats as they were.
        answerDeleteDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rows().toString(), showsRows("447700900123: hi (1)", "15550001002: hello (1)"));

        tapMenu(R.id.delete_history_list);
        answerDeleteDialog(DialogInterface.BUTTON_POSITIVE);
        TextView title = home().findViewById(R.id.no_messages_title_text);
        assertTrue(driver.waitFor(() -> list().getChildCount() == 0 && title.isShown(), 5000));
        assertEquals(home().getString(R.string.no_messages_title), title.getText().toString());
        // Confirming empties the core engine's conversations as well as the list, and the delete
        // action is disabled afterwards.
        assertTrue(CoreEngine.getInstance().getConversationManager().getConversations().isEmpty());
        assertFalse(menuItem(R.id.delete_history_list).isEnabled());

        // The list's actions leave the toolbar with it.
        home().findViewById(R.id.home_tab_more).performClick();
        driver.follow();
        assertNull(menuItem(R.id.delete_history_list));
        assertNull(menuItem(R.id.delete_history_list_more));
    }
}
