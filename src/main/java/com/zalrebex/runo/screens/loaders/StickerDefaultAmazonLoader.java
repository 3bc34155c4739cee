/*
 * Loads stickers from the sticker storage's default folder, keyed by the message info, which is
 * the file name without .png. A missing file starts a download and yields null, so the view keeps
 * its placeholder and any progress bar stays visible until a later load finds the file.
 */
package com.zalrebex.runo.screens.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.StickerService;

import java.io.File;

/**
 * Stickers named only by their file in the sticker storage's "default" folder. A sticker not on
 * the device is downloaded, with the progress bar shown meanwhile.
 */
public class StickerDefaultAmazonLoader extends AsyncImageLoader {

    private static final String FOLDER = "default";

    public StickerDefaultAmazonLoader(Context context) {
        super(context);
    }

    public void load(ProgressBar progressBar, ZangiMessage message, ImageView view, int placeholder) {
        loadInto(message.getMsgInfo(), view, placeholder, progressBar);
    }

    public void load(ZangiMessage message, ImageView view, int placeholder) {
        loadInto(message.getMsgInfo(), view, placeholder, null);
    }

    @Override
    protected Bitmap loadBitmap(String msgInfo) {
        // For example, message info abc looks for abc.png under STICKERS_PATH followed by
        // default/.
        String fileName = msgInfo + ".png";
        File file = new File(FilePaths.STICKERS_PATH + FOLDER + "/" + fileName);
        if (!file.exists()) {
            StickerService service = CoreEngine.getInstance().getStickerService();
            service.downloadFile(FOLDER, fileName, "");
            // Returns null right after asking for the download, which makes loadInto keep the
            // placeholder and show the progress bar.
            return null;
        }
        // Halves while the shorter side stays at least twice 512, so a 2000 by 1500 file is read
        // at sample size 2 and comes out 1000 by 750.
        return decodeFile(file.getPath(), 512);
    }
}
