package com.zalrebex.runo.screens.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.runo.R;
import com.zalrebex.zangi.ZangiApplication;

/**
 * Loads bitmaps off the main thread into image views. A view shows its placeholder until its
 * bitmap is ready; a view reused for another key meanwhile keeps the newer one.
 */
abstract class AsyncImageLoader {

    protected final Context context;

    AsyncImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Makes the bitmap for key on a worker thread, null when there is none (yet).
     */
    protected abstract Bitmap loadBitmap(String key);

    protected void loadInto(final String key, final ImageView view, int placeholder, final ProgressBar progressBar) {
        view.setTag(R.id.image_loader_key, key);
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        } else {
            view.setImageDrawable(null);
        }
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(key);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!key.equals(view.getTag(R.id.image_loader_key))) {
                            return;
                        }
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes a file at most about size pixels on its shorter side; null when it can't be read.
     */
    static Bitmap decodeFile(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
