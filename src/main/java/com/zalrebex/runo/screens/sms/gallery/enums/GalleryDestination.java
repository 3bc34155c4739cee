package com.zalrebex.runo.screens.sms.gallery.enums;

/**
 * What the file gallery lists: documents or audio files.
 */
public enum GalleryDestination {
    SELECT_DOCUMENT, SELECT_MEDIA_FILE
}
