/*
 * Shows invite contacts in platform two-line rows, with the name on the first line and the number
 * on the second, and reuses recycled rows. The list given to the constructor is used directly, so
 * callers that change it must notify the adapter.
 */
package com.zalrebex.runo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.runo.model.InviteContact;

import java.util.List;

/**
 * Rows of the invite list: contact name over the phone number.
 */
public class InviteContactListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<InviteContact> contacts;

    public InviteContactListAdapter(Context context, List<InviteContact> contacts) {
        this.inflater = LayoutInflater.from(context);
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public InviteContact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is given; both text lines are rebound on every
            // call.
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        InviteContact contact = contacts.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(contact.getNumber());
        return convertView;
    }
}
