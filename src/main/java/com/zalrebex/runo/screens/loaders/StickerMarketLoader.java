package com.zalrebex.runo.screens.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.stickers.StickerInfo;

import java.io.File;

/**
 * Stickers of store buckets (ids from 2000). A sticker not on the device is downloaded, with the
 * progress bar shown meanwhile; the row shows it once the chat redraws after the download.
 */
public class StickerMarketLoader extends AsyncImageLoader {

    public StickerMarketLoader(Context context) {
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
        StickerService service = CoreEngine.getInstance().getStickerService();
        StickerInfo info = service.getStickerInfo(msgInfo);
        if (info == null) {
            return null;
        }
        String path = info.getPath(true);
        if (!service.isDownloaded(path)) {
            service.downloadFile(info.getId() + FileTypeUtils.getUserFolder(context), new File(path).getName(), "");
            return null;
        }
        return decodeFile(path, 512);
    }
}
