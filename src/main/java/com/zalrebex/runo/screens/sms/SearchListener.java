/*
 * Callbacks a conversation message search sends its screen: selection, results, match count, key
 * changes and empty results.
 */
package com.zalrebex.runo.screens.sms;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public interface SearchListener {
    void onMessageSelected(long messageId, int position, int size);

    void onResultsLoaded(List<ZangiMessage> messages);

    void onPositionChanged(int size);

    void onSearchKeyChanged(String searchKey);

    void onSearchEmpty();
}
