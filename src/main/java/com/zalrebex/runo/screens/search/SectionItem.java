package com.zalrebex.runo.screens.search;

import com.zalrebex.zangi.core.d.ChatListItem;

/**
 * A section title in the search results (chats, other contacts or messages); the adapter
 * writes the title by the type.
 */
public class SectionItem implements ChatListItem {

    private final ItemType type;

    public SectionItem(ItemType type) {
        this.type = type;
    }

    @Override
    public ItemType getType() {
        return type;
    }
}
