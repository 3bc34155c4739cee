/*
 * Shows (name, number) pairs in two-line rows and narrows them with the platform Filter. Filtering
 * always runs over the full list given to the constructor, and publishing replaces the shown list
 * with the result. The click listener it installs on the list view reads the shown list, so a
 * tapped position maps to the filtered row.
 */
package com.zalrebex.runo.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.runo.callbacks.FilteredListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * (name, number) rows filtered by text found in the name or the number. A tap on a row reports its
 * pair.
 */
public class FilterableContactsAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    /**
     * Never changed, so every filter pass starts from all items whatever was shown before.
     */
    private final List<Pair<String, String>> allItems;
    /**
     * Starts as the same list as allItems and is replaced by each filter result.
     */
    private List<Pair<String, String>> items;
    private final ListView listView;

    public FilterableContactsAdapter(Context context, List<Pair<String, String>> items, ListView listView) {
        this.context = context;
        this.allItems = items;
        this.items = items;
        this.listView = listView;
    }

    public void setFilteredListViewCLickEvents(final FilteredListListener listener) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the current filtered list, which is what the rows show.
                listener.onItemSelected(items.get(position));
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Pair<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Pair<String, String> item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.first);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.second);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes an empty string, which every name and number contains,
                // so all items come back.
                String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                List<Pair<String, String>> result = new ArrayList<>();
                for (Pair<String, String> item : allItems) {
                    // The name is matched without regard to case, the number exactly as typed.
                    // "of" keeps ("Office", "555") through its name, and "55" keeps it through its
                    // number.
                    if (item.first.toLowerCase(Locale.getDefault()).contains(text) || item.second.contains(text)) {
                        result.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so the swap and the redraw happen where getView reads the
                // list.
                items = (List<Pair<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
