/*
 * Wraps the file path of one video as a gallery item; getType always answers VIDEO_ENTRY, whatever
 * the path holds.
 */
package com.zalrebex.runo.screens.sms.gallery.model;

import com.zalrebex.zangi.core.utils.GalleryItem;

/**
 * A video on the device.
 */
public class VideoEntry extends GalleryItem {

    public final String path;

    public VideoEntry(String path) {
        this.path = path;
    }

    @Override
    public ItemType getType() {
        return ItemType.VIDEO_ENTRY;
    }
}
