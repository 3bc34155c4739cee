package com.zalrebex.runo.screens.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.callbacks.LoadFailedCallback;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * Loads bitmaps into ImageViews off the main thread. The load data is a file path by default;
 * subclasses decode other data by overriding decode. Bitmaps are kept in one memory cache shared
 * by all loaders, keyed by the message id for a ZangiMessage and by the data text otherwise, so
 * removeFromCache / invalidate with that key make the next load decode again. The loader made
 * with shared = true is the one getInstance returns.
 */
public class LinkImageLoader {

    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private static LinkImageLoader sharedInstance;

    protected final Context context;
    private final boolean cacheInMemory;

    public LinkImageLoader(Context context, boolean cacheInMemory) {
        this(context, cacheInMemory, false);
    }

    public LinkImageLoader(Context context, boolean cacheInMemory, boolean shared) {
        this.context = context;
        this.cacheInMemory = cacheInMemory;
        if (shared) {
            sharedInstance = this;
        }
    }

    public static synchronized LinkImageLoader getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new LinkImageLoader(ZangiApplication.getContext(), true, true);
        }
        return sharedInstance;
    }

    /** Decodes the bitmap of the data, on a background thread; null when there is none. */
    protected Bitmap decode(Object data) {
        return BitmapFactory.decodeFile(String.valueOf(data));
    }

    protected String keyOf(Object data) {
        return data instanceof ZangiMessage ? ((ZangiMessage) data).getMsgId() : String.valueOf(data);
    }

    public void loadImage(Object data, ImageView view, int defaultRes) {
        loadImage(data, view, defaultRes, null);
    }

    public void displayImage(Object data, ImageView view, int defaultRes) {
        loadImage(data, view, defaultRes, null);
    }

    /**
     * Shows the cached bitmap at once, else the default image (when not 0) until the bitmap is
     * decoded. A view reused for other data meanwhile is left alone. When nothing can be decoded,
     * failed (if any) is told.
     */
    public void loadImage(final Object data, final ImageView view, final int defaultRes, final LoadFailedCallback failed) {
        final String key = keyOf(data);
        view.setTag(R.id.image_loader_key, key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        }
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(data);
                if (bitmap != null && cacheInMemory) {
                    cache.put(key, bitmap);
                }
                ZangiApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!key.equals(view.getTag(R.id.image_loader_key))) {
                            return;
                        }
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        } else if (failed != null) {
                            failed.onFailed(view);
                        }
                    }
                });
            }
        });
    }

    public void removeFromCache(String key) {
        cache.remove(key);
    }

    public void invalidate(String key) {
        cache.remove(key);
    }
}
