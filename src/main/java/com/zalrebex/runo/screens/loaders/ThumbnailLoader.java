/*
 * Makes a message's thumbnail on a worker thread, looking the message up by id. It uses the stored
 * thumbnail file when it exists. Otherwise it uses a platform video frame for video messages, or
 * the message's own file scaled down. A missing message or missing file gives null, which leaves
 * the placeholder.
 */
package com.zalrebex.runo.screens.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;

/**
 * Thumbnails of image and video messages, found by message id: the message's stored thumbnail,
 * else one made from its file.
 */
public class ThumbnailLoader extends AsyncImageLoader {

    /**
     * The shorter side the decode aims at; images are halved while that side stays at least twice
     * this, so 1000 px comes out 500 px.
     */
    private static final int SIZE = 256;

    public ThumbnailLoader(Context context) {
        super(context);
    }

    public void load(String msgId, ImageView view, int placeholder) {
        loadInto(msgId, view, placeholder, null);
    }

    @Override
    protected Bitmap loadBitmap(String msgId) {
        ZangiMessage message = CoreEngine.getInstance().getConversationManager().getMessageById(msgId);
        if (message == null) {
            return null;
        }
        if (message.getThumbPath() != null && new File(message.getThumbPath()).exists()) {
            return decodeFile(message.getThumbPath(), SIZE);
        }
        if (message.getFilePath() == null || !new File(message.getFilePath()).exists()) {
            return null;
        }
        if (message.isVideoMessage()) {
            // A video needs a frame extracted, and its size is the platform's mini kind, not SIZE.
            return ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return decodeFile(message.getFilePath(), SIZE);
    }
}
