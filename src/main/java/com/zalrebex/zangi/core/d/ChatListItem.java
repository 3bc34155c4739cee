package com.zalrebex.zangi.core.d;

/**
 * A row of the chat list and of the global search results. The type value is the adapter's view
 * type: section headers, conversations, contacts, messages and the tab header.
 */
public interface ChatListItem {

    ItemType getType();

    enum ItemType {
        CHATS_HEADER(0),
        CHAT_CONTACTS(1),
        OTHER_HEADER(2),
        SPARE(3),
        ZANGI_CONTACT(4),
        MESSAGES_HEADER(5),
        ZANGI_MESSAGE(6),
        TAB_HEADER(7),
        SPARE_2(8);

        private final int value;

        ItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
