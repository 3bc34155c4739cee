package com.zalrebex.zangi.core.enums;

/**
 * Kind of a file sent in a file message, chosen from its extension; picks the icon and label.
 */
public enum FileExtensionType {
    AUDIO,
    VIDEO,
    IMAGE,
    DOCUMENT,
    ARCHIVE,
    OTHER
}
