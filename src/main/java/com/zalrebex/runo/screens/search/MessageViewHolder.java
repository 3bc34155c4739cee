/*
 * Looks up a found-message row's name, date and message text views once, when the holder is made,
 * so the adapter can bind them directly. A view missing from the layout is left null.
 */
package com.zalrebex.runo.screens.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.runo.R;

/**
 * Row of a found message: sender or chat name, time and message text.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    public TextView nameText;
    public TextView dateText;
    public TextView messageText;

    public MessageViewHolder(View itemView) {
        super(itemView);
        nameText = (TextView) itemView.findViewById(R.id.search_item_name);
        dateText = (TextView) itemView.findViewById(R.id.search_item_date);
        messageText = (TextView) itemView.findViewById(R.id.search_item_message);
    }
}
