/*
 * Loads a group's avatar from the group profile directory, then the group id, then avatar.png,
 * through the base loader's background decode and memory cache, which is on because true is
 * passed. A per-call default of 0 falls back to the default given at construction.
 */
package com.zalrebex.runo.screens.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrebex.runo.screens.images.LinkImageLoader;
import com.zalrebex.zangi.core.http.FilePaths;

/**
 * Group avatars, read from FilePaths.GROUP_PROFILE_DIR/&lt;group id&gt;/avatar.png and cached by
 * the group id (LinkImageLoader.invalidate(groupId) drops a changed one).
 */
public class GroupAvatarLoader extends LinkImageLoader {

    private final int defaultRes;

    public GroupAvatarLoader(Context context, int defaultRes) {
        super(context, true);
        this.defaultRes = defaultRes;
    }

    public void loadGroupAvatar(Object groupId, ImageView view, int defaultRes) {
        // The id as text is the cache key, so invalidating that same text forces a new decode.
        loadImage(String.valueOf(groupId), view, defaultRes == 0 ? this.defaultRes : defaultRes);
    }

    @Override
    protected Bitmap decode(Object groupId) {
        return BitmapFactory.decodeFile(FilePaths.GROUP_PROFILE_DIR + groupId + "/avatar.png");
    }
}
