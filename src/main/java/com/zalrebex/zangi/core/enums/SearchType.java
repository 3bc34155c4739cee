package com.zalrebex.zangi.core.enums;

/**
 * What a search inside the chats looks at: nothing, message text, the sender, or the day.
 * Constant order fixes ordinal(): NONE is 0, DATE is 3.
 */
public enum SearchType {
    NONE,
    MESSAGE,
    CONTACTS,
    DATE
}
