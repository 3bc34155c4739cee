package com.zalrebex.runo.fragments;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrebex.runo.adapter.ConversationAdapter;

/**
 * The message list of the chat screen. A start position names a message (database id) to show
 * once the list holds it; until then the list keeps following the newest messages.
 */
public class MessageListFragment extends Fragment {

    private ListView listView;
    private ListAdapter adapter;
    private long startPosition = -1L;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            scrollToMessage(startPosition);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getContext());
        listView.setDivider(null);
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
    }

    /**
     * null before the view is created.
     */
    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(dataObserver);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * -1 means no target.
     */
    public void setStartPosition(long messageId) {
        startPosition = messageId;
    }

    /**
     * Selects the row of the message when the list holds it, which also clears the start
     * position; otherwise the message stays the start position for the next data change.
     */
    public void scrollToMessage(long messageId) {
        if (messageId == -1L || listView == null || !(adapter instanceof ConversationAdapter)) {
            return;
        }
        int position = ((ConversationAdapter) adapter).getPositionById(messageId);
        if (position < adapter.getCount()) {
            // The layout of a data change would otherwise put a list that stood at its bottom back there.
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            listView.setSelection(position);
            startPosition = -1L;
        } else {
            startPosition = messageId;
        }
    }

    /**
     * True while the list waits to show a start position, so rows bound meanwhile don't count as
     * read by the user.
     */
    public boolean isStartPositionPending() {
        return startPosition != -1L;
    }
}
