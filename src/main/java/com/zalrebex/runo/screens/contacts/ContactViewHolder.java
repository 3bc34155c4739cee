/*
 * Looks up the three row views once, when the holder is created, so an adapter that rebinds the
 * row reuses them without searching the layout again.
 */
package com.zalrebex.runo.screens.contacts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.runo.R;

/**
 * Row of a contact: avatar, app-user mark and name.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {

    public ImageView avatar;
    public View zangiIcon;
    public TextView nameText;

    /**
     * The row layout needs all three ids; any missing one leaves its field null.
     */
    public ContactViewHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.contact_item_avatar);
        zangiIcon = itemView.findViewById(R.id.contact_item_zangi_icon);
        nameText = (TextView) itemView.findViewById(R.id.contact_item_name);
    }
}
