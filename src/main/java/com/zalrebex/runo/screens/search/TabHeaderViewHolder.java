/*
 * Finds the chats and messages tab text views once per row and exposes them for binding, for
 * example to attach the listeners a TabHeaderItem carries.
 */
package com.zalrebex.runo.screens.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.runo.R;

/**
 * The "chats" / "messages" tab row at the top of the chat list.
 */
public class TabHeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView chatsTab;
    private final TextView messagesTab;

    public TabHeaderViewHolder(View itemView) {
        super(itemView);
        chatsTab = (TextView) itemView.findViewById(R.id.chats_tab);
        messagesTab = (TextView) itemView.findViewById(R.id.messages_tab);
    }

    public TextView getChatsTab() {
        return chatsTab;
    }

    public TextView getMessagesTab() {
        return messagesTab;
    }
}
