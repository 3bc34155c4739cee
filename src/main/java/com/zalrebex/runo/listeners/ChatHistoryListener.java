package com.zalrebex.runo.listeners;

import android.view.View;

/**
 * Click on a row of the chat list.
 */
public interface ChatHistoryListener {

    void onItemClick(View view, int position);
}
