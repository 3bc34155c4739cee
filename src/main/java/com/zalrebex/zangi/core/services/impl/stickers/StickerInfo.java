package com.zalrebex.zangi.core.services.impl.stickers;

import android.content.Context;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.http.FilePaths;

/**
 * A sticker named in a message: the message info "2001_5" is sticker 5 of bucket 2001.
 */
public class StickerInfo {

    private final String id;
    private final String name;

    public StickerInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The bucket id.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Local file of the sticker image; full is the large image, otherwise the small one.
     */
    public String getPath(boolean full) {
        Context context = ZangiApplication.getContext();
        return FilePaths.STICKERS_PATH + id + FileTypeUtils.getUserFolder(context) + "/" + name + (full ? ".png" : "_s.png");
    }
}
