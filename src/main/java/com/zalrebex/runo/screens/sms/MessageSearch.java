package com.zalrebex.runo.screens.sms;

import com.zalrebex.zangi.core.enums.SearchType;

/**
 * Search inside one conversation with stepping through the matches.
 */
public interface MessageSearch {
    void setSearchKey(String searchKey, boolean fromStart, SearchType searchType);

    void stepForward(boolean next);

    void stepBackward(boolean next);

    void cancelAll();
}
