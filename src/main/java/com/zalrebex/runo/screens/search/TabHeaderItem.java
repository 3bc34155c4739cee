/*
 * Marks the tab row in the chat list's items, always reporting TAB_HEADER. It carries the click
 * listeners for the two tabs from whoever builds the list to the code that binds the row.
 */
package com.zalrebex.runo.screens.search;

import android.view.View;

import com.zalrebex.zangi.core.d.ChatListItem;

/**
 * The tab row of the chat list, with what each tab does when tapped.
 */
public class TabHeaderItem implements ChatListItem {

    /**
     * The constructor does not check the listeners, so either may be null.
     */
    private final View.OnClickListener chatsTabListener;
    private final View.OnClickListener messagesTabListener;

    public TabHeaderItem(View.OnClickListener chatsTabListener, View.OnClickListener messagesTabListener) {
        this.chatsTabListener = chatsTabListener;
        this.messagesTabListener = messagesTabListener;
    }

    @Override
    public ItemType getType() {
        return ItemType.TAB_HEADER;
    }

    public View.OnClickListener getChatsTabListener() {
        return chatsTabListener;
    }

    public View.OnClickListener getMessagesTabListener() {
        return messagesTabListener;
    }
}
