package com.zalrebex.runo.callbacks;

/**
 * A pick in a list; the item's type tells what was picked.
 */
public interface ClickCallback {
    void onItemClicked(Object item);
}
