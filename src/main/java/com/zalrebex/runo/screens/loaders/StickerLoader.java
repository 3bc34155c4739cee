package com.zalrebex.runo.screens.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.services.impl.stickers.StickerInfo;

import java.util.Collections;
import java.util.Map;

/**
 * Stickers of the buckets that come with the app (ids 1000 to 1999), shown at their own aspect
 * ratio, 120 dp wide.
 */
public class StickerLoader extends AsyncImageLoader {

    private static final int WIDTH_DP = 120;

    public StickerLoader(Context context) {
        super(context);
    }

    /**
     * Older message texts that name a sticker of these buckets, mapped to the sticker's message
     * info; none are known.
     */
    public Map<String, String> getStickers() {
        return Collections.emptyMap();
    }

    /**
     * Height in pixels the sticker takes at the fixed width; square when its file is missing.
     */
    public int getStickerHeight(String msgInfo) {
        int width = DimenUtils.dpToPx(WIDTH_DP);
        String path = path(msgInfo);
        if (path == null) {
            return width;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 ? width * options.outHeight / options.outWidth : width;
    }

    public void load(String msgInfo, ImageView view, int placeholder) {
        loadInto(msgInfo, view, placeholder, null);
    }

    @Override
    protected Bitmap loadBitmap(String msgInfo) {
        String path = path(msgInfo);
        return path == null ? null : decodeFile(path, 512);
    }

    private String path(String msgInfo) {
        StickerInfo info = CoreEngine.getInstance().getStickerService().getStickerInfo(msgInfo);
        return info == null ? null : info.getPath(true);
    }
}
