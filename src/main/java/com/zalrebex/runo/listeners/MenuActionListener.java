package com.zalrebex.runo.listeners;

import android.view.MenuItem;

import com.zalrebex.zangi.core.model.sms.Conversation;

import java.util.List;

/**
 * Calls from the host activity's selection and overflow menu into the chat list.
 */
public interface MenuActionListener {

    void refresh();

    void clearSelection();

    List<Object> getSelectedItems();

    void onMessagesLoaded(List<Conversation> conversations);

    void onMenuAction(MenuItem item);

    void updateChats(List<Conversation> conversations, boolean isReceived);
}
