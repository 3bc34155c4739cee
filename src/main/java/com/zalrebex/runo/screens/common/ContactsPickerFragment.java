/*
 * Builds its view in code: a phone-number field with a send button on top, and a list of
 * phone-book contacts that fills the rest. Pressing send or any editor action reports the trimmed
 * number to the ClickCallback, and a list tap reports the row's id; nothing is reported while no
 * callback is set. The contacts cursor is opened in onCreateView and closed in onDestroyView.
 * onResume sets the host's title through the activity callbacks when they have been set.
 */
package com.zalrebex.runo.screens.common;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.callbacks.ClickCallback;
import com.zalrebex.runo.screens.ConversationActivity;

/**
 * Picks the other side of a new chat: a typed number, reported as a String, or a contact of the
 * phone book that has a phone number, reported as its contact id (Long).
 */
public class ContactsPickerFragment extends Fragment {

    public enum PickerMode {
        SINGLE_CHAT
    }

    private ClickCallback clickCallback;
    private ConversationActivity.ActivityCallbacks activityCallbacks;
    /**
     * SINGLE_CHAT is the only mode, and nothing in this class reads the mode after it is stored.
     */
    private PickerMode mode = PickerMode.SINGLE_CHAT;
    private Cursor cursor;

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public void setActivityCallbacks(ConversationActivity.ActivityCallbacks activityCallbacks) {
        this.activityCallbacks = activityCallbacks;
    }

    /**
     * The argument is not used by SINGLE_CHAT.
     */
    public void setMode(PickerMode mode, Object argument) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.color_white);

        LinearLayout numberRow = new LinearLayout(getContext());
        final EditText numberInput = new EditText(getContext());
        numberInput.setHint(R.string.enter_contact_number);
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        numberInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        Button goButton = new Button(getContext());
        goButton.setText(R.string.send);
        // A width of 0 with weight 1 lets the input take all the width the button leaves.
        numberRow.addView(numberInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        numberRow.addView(goButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(numberRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(numberInput.getText().toString().trim());
            }
        });
        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Any editor action, not only GO, triggers a pick; returning true consumes the
                // action.
                pick(numberInput.getText().toString().trim());
                return true;
            }
        });

        ListView list = new ListView(getContext());
        // A height of 0 with weight 1 gives the list all the height below the number row.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        try {
            // Selects only contacts whose HAS_PHONE_NUMBER is 1, sorted by display name. _ID is
            // included because a CursorAdapter needs an _id column.
            cursor = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?", new String[]{"1"},
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        } catch (SecurityException e) {
            // Without the contacts permission only a typed number can be picked.
            cursor = null;
        }
        // With a null cursor the adapter is empty, so only a typed number can be picked. Flag 0
        // registers no content observer, so the list does not update itself while shown.
        list.setAdapter(new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_1, cursor,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (clickCallback != null) {
                    // For a cursor adapter the id is the row's _ID, here the contact id. It is
                    // boxed as a Long so the callback can tell it from a typed String.
                    clickCallback.onItemClicked(Long.valueOf(id));
                }
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activityCallbacks != null) {
            activityCallbacks.setTitle(getString(R.string.select_contact));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closed together with the view because onCreateView opens a new cursor each time the view
        // is built.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    private void pick(String number) {
        // Blank input, already trimmed by both callers, is ignored.
        if (clickCallback != null && number.length() > 0) {
            clickCallback.onItemClicked(number);
        }
    }
}
