/*
 * Builds a contact card in code: a name line, the number, and full-width chat and call buttons.
 * onCreateView reads the RecentItem from the arguments and looks the number up in the contact
 * service. It passes the name to createContactView, or an empty name when no contact matches.
 * createContactView is public and static so other screens can build the same card. The chat button
 * opens the chat and finishes the hosting activity; the call button dials the number with a
 * leading plus.
 */
package com.zalrebex.runo.screens.shared;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.launcher.ChatLauncher;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.utils.Constants;

/**
 * The info of a number from the chat or the recents, given as a RecentItem under
 * Constants.RECENT_ITEM: the contact's name when the number is in the phone book, the number, and
 * buttons to chat and to call.
 */
public class SharedScreenFragment extends ScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments. A missing RecentItem only leads to an empty
        // number, which is still looked up.
        RecentItem item = (RecentItem) getArguments().getSerializable(Constants.RECENT_ITEM);
        String number = item != null ? item.getNumber() : "";
        ZangiContact contact = getContactService().getContactByNumber(number);
        return createContactView(getActivity(), contact != null ? contact.getName() : "", number);
    }

    /**
     * Name and number above a chat button and a call button for the number.
     */
    public static View createContactView(final Activity activity, String name, final String number) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // These paddings are raw pixels, so their physical size depends on the screen density.
        layout.setPadding(32, 48, 32, 32);
        TextView nameText = new TextView(activity);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        nameText.setText(name);
        layout.addView(nameText);
        TextView numberText = new TextView(activity);
        numberText.setText(number);
        layout.addView(numberText);

        Button chat = new Button(activity);
        chat.setText(R.string.text_message);
        layout.addView(chat, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button call = new Button(activity);
        call.setText(R.string.titel_call);
        layout.addView(call, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatLauncher.openChat(activity, number, null);
                activity.finish();
            }
        });
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plus is added only when missing: "123456" is dialled as "+123456", "+123456"
                // is passed unchanged, and an empty number becomes "+".
                ChatLauncher.callNumber(activity, number.startsWith("+") ? number : "+" + number);
            }
        });
        return layout;
    }
}
