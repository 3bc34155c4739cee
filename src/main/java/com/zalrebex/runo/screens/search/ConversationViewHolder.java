/*
 * Holds the views of one conversation row, looked up once when the holder is made so binding does
 * not search the view tree again. The name, date and message views come from the parent holder.
 * This adds the avatar, status, draft, unread count, muted and group views, plus the container and
 * divider. findViewById gives null for any id the row layout lacks, so binders must allow for
 * that.
 */
package com.zalrebex.runo.screens.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.runo.R;

/**
 * Row of a conversation in the chat list: a message row plus avatar, delivery status, draft
 * label, unread count, muted and group icons.
 */
public class ConversationViewHolder extends MessageViewHolder {

    public ImageView avatar;
    public TextView statusText;
    public View draftLabel;
    public TextView unreadCount;
    public View mutedIcon;
    public View groupIcon;
    public View container;
    public View divider;

    public ConversationViewHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.search_item_avatar);
        statusText = (TextView) itemView.findViewById(R.id.search_item_status);
        draftLabel = itemView.findViewById(R.id.search_item_draft);
        unreadCount = (TextView) itemView.findViewById(R.id.search_item_unread_count);
        mutedIcon = itemView.findViewById(R.id.search_item_muted);
        groupIcon = itemView.findViewById(R.id.search_item_group_icon);
        container = itemView.findViewById(R.id.search_item_container);
        divider = itemView.findViewById(R.id.search_item_divider);
    }
}
