/*
 * Wraps the file path of one photo as a gallery item; getType always answers PHOTO_ENTRY, whatever
 * the path holds.
 */
package com.zalrebex.runo.screens.sms.gallery.model;

import com.zalrebex.zangi.core.utils.GalleryItem;

/**
 * A photo on the device.
 */
public class PhotoEntry extends GalleryItem {

    public final String path;

    public PhotoEntry(String path) {
        this.path = path;
    }

    @Override
    public ItemType getType() {
        return ItemType.PHOTO_ENTRY;
    }
}
