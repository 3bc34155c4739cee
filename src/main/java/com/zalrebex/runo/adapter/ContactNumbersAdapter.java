/*
 * Lists one contact's numbers as plain text rows in a dialog. The numbers are chosen once, in the
 * constructor, so positions and items refer to that chosen list and later changes to the contact
 * are not shown.
 */
package com.zalrebex.runo.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers of one contact as dialog rows: all of them, or only those of app users.
 */
public class ContactNumbersAdapter extends BaseAdapter {

    public enum DisplayMode {
        ALL,
        ZANGI_CONTACTS
    }

    private final Activity activity;
    private final List<ZangiNumber> numbers = new ArrayList<>();

    public ContactNumbersAdapter(Activity activity, ZangiContact contact, DisplayMode mode) {
        this.activity = activity;
        for (ZangiNumber number : contact.getNumbers()) {
            // ALL keeps every number, while ZANGI_CONTACTS keeps only those whose isZangi() is
            // true. A contact with three numbers, one of them an app user, gives one row.
            if (mode == DisplayMode.ALL || number.isZangi()) {
                numbers.add(number);
            }
        }
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public ZangiNumber getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is given.
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(numbers.get(position).getNumber());
        return convertView;
    }
}
