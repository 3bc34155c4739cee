/*
 * Lets a media picker report how many gallery items are selected, hand them over, and clear the
 * selection.
 */
package com.zalrebex.runo.callbacks;

import com.zalrebex.zangi.core.utils.GalleryItem;

import java.util.Collection;

/**
 * Media picked for sending.
 */
public interface MediaSelection {
    int getSelectedCount();

    Collection<GalleryItem> getSelectedItems();

    void clearSelection();
}
