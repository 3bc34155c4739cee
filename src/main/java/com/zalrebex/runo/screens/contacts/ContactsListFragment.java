/*
 * Shows contacts in a two-line list: the name, with the search text highlighted, over the
 * contact's first number, or blank when the contact has none. Both reloadContacts and
 * setSearchResults feed one adapter and create it if onActivityCreated has not run yet, so results
 * set before the list is attached are kept. onActivityCreated then reuses that adapter instead of
 * replacing it. New data replaces the adapter's list and search text, then notifyDataSetChanged
 * redraws the rows.
 */
package com.zalrebex.runo.screens.contacts;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of address-book contacts (name over first number). reloadContacts shows every contact
 * with a number; setSearchResults shows a search result with the search text highlighted.
 */
public class ContactsListFragment extends ListFragment {

    public ContactsAdapter contactsAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps an adapter that setSearchResults may already have filled before the activity was
        // created.
        if (contactsAdapter == null) {
            contactsAdapter = new ContactsAdapter();
        }
        setListAdapter(contactsAdapter);
    }

    public void reloadContacts() {
        // Reloading is a search with empty text at offset 0, so it goes through the same path as a
        // typed search.
        setSearchResults(CoreEngine.getInstance().getContactService().searchContacts("", 0, false), "");
    }

    public void setSearchResults(List<ZangiContact> contacts, String searchText) {
        if (contactsAdapter == null) {
            contactsAdapter = new ContactsAdapter();
        }
        // The list is held by reference, not copied, so changes to it need another
        // notifyDataSetChanged before the rows show them.
        contactsAdapter.contacts = contacts;
        contactsAdapter.searchText = searchText;
        contactsAdapter.notifyDataSetChanged();
    }

    public class ContactsAdapter extends BaseAdapter {

        private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
        private String searchText = "";

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id does not stay with a contact when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; only a fresh row inflates the platform's two-line layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            ZangiContact contact = contacts.get(position);
            DimenUtils.setHighlightedText((TextView) convertView.findViewById(android.R.id.text1), contact.getName(), searchText,
                    TextView.BufferType.SPANNABLE);
            ((TextView) convertView.findViewById(android.R.id.text2))
                    .setText(contact.getNumbers().isEmpty() ? "" : contact.getNumbers().get(0).getNumber());
            return convertView;
        }
    }
}
