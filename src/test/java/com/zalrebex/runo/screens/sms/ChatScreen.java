package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.R;
import com.zalrebex.runo.SignedInScenario;
import com.zalrebex.runo.adapter.BottomSheetAdapter;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.runo.screens.HomeActivity;

/**
 * The chat screen as a user sees it in the tests: opened from home's new-chat action with a typed
 * name, its input, send button and message rows.
 */
class ChatScreen {

    final AppDriver driver;
    final ConversationActivity activity;

    /**
     * Signed in on home: taps new chat, types the peer into the picker and goes.
     */
    ChatScreen(AppDriver driver, String peer) throws InterruptedException {
        this(driver);
        pick(peer);
        assertTrue(driver.waitFor(() -> peer.equals(fragment().getConversationJid()) && !fragment().getConversation().isNewChat(), 5000));
    }

    /**
     * Signed in on home: taps new chat, which shows the contact picker.
     */
    ChatScreen(AppDriver driver) throws InterruptedException {
        this.driver = driver;
        shadowOf(driver.find(HomeActivity.class)).clickMenuItem(R.id.home_new_chat);
        activity = driver.await(ConversationActivity.class);
    }

    /**
     * A chat screen the app opened by itself.
     */
    ChatScreen(AppDriver driver, ConversationActivity activity) {
        this.driver = driver;
        this.activity = activity;
    }

    void pick(String typed) {
        View picker = activity.findViewById(R.id.list_layout);
        ((EditText) SignedInScenario.views(picker, 0, EditText.class).get(0)).setText(typed);
        SignedInScenario.views(picker, 0, Button.class).get(0).performClick();
        driver.follow();
    }

    ConversationFragment fragment() {
        return activity.getChatFragment();
    }

    EditText input() {
        return activity.findViewById(R.id.message_input);
    }

    void send(String text) {
        input().setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    String status() {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.chat_status)).getText().toString();
    }

    ListView list() {
        return fragment().messageListFragment.getListView();
    }

    /**
     * The shown row whose bubble holds the text, or null.
     */
    View row(String text) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.outgoing_message, R.id.incoming_message}) {
                TextView bubble = list.getChildAt(i).findViewById(id);
                if (bubble != null && bubble.isShown() && text.equals(bubble.getText().toString())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /**
     * The delivery-status drawable of an outgoing row, or 0.
     */
    int statusIcon(String text) {
        View row = row(text);
        if (row == null) {
            return 0;
        }
        Drawable icon = ((TextView) row.findViewById(R.id.message_outgoing_date)).getCompoundDrawables()[2];
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }

    boolean waitIcon(String text, int icon) throws InterruptedException {
        return driver.waitFor(() -> statusIcon(text) == icon, 5000);
    }

    /**
     * Taps the message's bubble and picks the option of the sheet that opens.
     */
    void choose(String text, int option) {
        View row = row(text);
        View bubble = row.findViewById(R.id.outgoing_message_layout);
        (bubble != null ? bubble : row.findViewById(R.id.incoming_message)).performClick();
        driver.follow();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("asd");
        ListView options = (ListView) SignedInScenario.views(sheet.getDialog().getWindow().getDecorView(), 0, ListView.class).get(0);
        for (int i = 0; i < options.getCount(); i++) {
            if (((BottomSheetAdapter.BottomSheetItem) options.getAdapter().getItem(i)).titleRes == option) {
                options.performItemClick(null, i, i);
                driver.follow();
                return;
            }
        }
        throw new AssertionError("no option " + activity.getString(option));
    }
}
