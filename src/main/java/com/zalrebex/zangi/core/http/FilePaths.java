package com.zalrebex.zangi.core.http;

import android.os.Environment;

/**
 * Folders of the app's files on shared storage. Every *_DIR ends with '/'; BASE_PATH has no
 * trailing '/'. THUMB_DIR is the folder ZangiMessage.getThumbPath() uses.
 */
public final class FilePaths {

    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Runo";
    public static final String BASE_DIR = BASE_PATH + "/";
    public static final String FILES_DIR = BASE_DIR + "files/";
    public static final String THUMB_DIR = BASE_DIR + ".thumbs/";
    public static final String MAP_DIR = BASE_DIR + ".maps/";
    public static final String LINK_PREVIEW_DIR = BASE_DIR + ".links/";
    public static final String PROFILE_DIR = BASE_DIR + ".profiles/";
    public static final String PROFILE_IMAGE_DIR = PROFILE_DIR;
    public static final String AVATARS_DIR = PROFILE_DIR;
    public static final String GROUP_PROFILE_DIR = BASE_DIR + ".groups/";
    public static final String STICKERS_PATH = BASE_DIR + ".stickers/";

    private FilePaths() {
    }
}
