package com.zalrebex.runo.listeners;

import java.util.Set;

/**
 * Selection of conversations in the chat list, by conversation id.
 */
public interface ConversationSelection {

    boolean isSelectionMode();

    /** Selects or unselects the id; returns whether it is selected now. */
    boolean toggleSelection(String id);

    boolean isSelected(String id);

    Set<String> getSelectedIds();
}
