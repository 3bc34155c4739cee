/*
 * Adapts a list of sound items to platform single-choice rows, showing each item's name and
 * checking the row when the item says it is selected. The adapter keeps no selection of its own,
 * so callers change the items and then notify the adapter.
 */
package com.zalrebex.runo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zalrebex.runo.model.SoundItem;

import java.util.List;

/**
 * Single-choice rows of a dialog list; the selected item is checked.
 */
public class AlertStringListAdapter extends BaseAdapter {

    private final List<SoundItem> items;
    private final LayoutInflater inflater;

    public AlertStringListAdapter(List<SoundItem> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SoundItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated only when no recycled view is given.
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        text.setText(items.get(position).getName());
        // Set on every bind, because a recycled row keeps the check of the item it showed before.
        text.setChecked(items.get(position).isSelected());
        return convertView;
    }
}
