/*
 * Shows server items as one host per platform text row. The list starts empty and is replaced
 * whole by update.
 */
package com.zalrebex.runo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.runo.model.ServerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the server picker: one host per row.
 */
public class ServersListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<ServerItem> servers = new ArrayList<ServerItem>();

    public ServersListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void update(List<ServerItem> servers) {
        // The list is held as given and the adapter is not notified here, so callers call
        // notifyDataSetChanged for the rows to change.
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public ServerItem getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they don't follow a server when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is given.
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(servers.get(position).getHost());
        return convertView;
    }
}
