package com.zalrebex.zangi.core.utils;

/**
 * An item of the media gallery.
 */
public abstract class GalleryItem {

    public enum ItemType {
        PHOTO_ENTRY,
        VIDEO_ENTRY
    }

    public abstract ItemType getType();
}
