/*
 * Builds a store screen in code for the sticker bucket whose id the configuration holds: a preview
 * image over a download button. The preview is read from the sticker folder. When it is missing,
 * the screen asks the sticker service for it and redraws on the download broadcast. The button
 * starts the bucket download and closes the screen, and onDestroy unregisters the receiver that
 * onCreate registered.
 */
package com.zalrebex.runo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.http.FilePaths;

/**
 * One sticker bucket of the store, the one whose id is stored under AppConfig.stickersGroupId: its
 * preview and a button that downloads the bucket.
 */
public class StickerMarketActivity extends AppCompatActivity {

    /**
     * Set only when the preview had to be downloaded, and onDestroy unregisters it only then.
     */
    private BroadcastReceiver previewReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unset id reads as 0. The folder name is the id followed by the user folder, so for id
        // 12 it starts with "12", and the preview and the zip use the same folder.
        final int bucketId = CoreEngine.getInstance().getConfigurationService().getInt(AppConfig.stickersGroupId, 0);
        final String folder = bucketId + FileTypeUtils.getUserFolder(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        final ImageView preview = new ImageView(this);
        final String previewPath = FilePaths.STICKERS_PATH + folder + "/preview.jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(previewPath);
        preview.setImageBitmap(bitmap);
        layout.addView(preview);
        final Button download = new Button(this);
        download.setText(R.string.download_txt);
        layout.addView(download);
        setContentView(layout);

        // No preview on the device (the view has a drawable even without a bitmap): it is fetched
        // and shown once its download is announced.
        if (bitmap == null) {
            previewReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any sticker download broadcast re-reads the file; until the preview exists
                    // the decode gives null and the view stays empty.
                    preview.setImageBitmap(BitmapFactory.decodeFile(previewPath));
                }
            };
            registerReceiver(previewReceiver, new IntentFilter(AppConfig.stickerDownloadBroadcast));
            CoreEngine.getInstance().getStickerService().downloadFile(folder, "preview.jpg", "");
        }
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps a second tap from starting another download before
                // the screen closes.
                download.setEnabled(false);
                // The zip is named after the bucket id, for example 12.zip.
                CoreEngine.getInstance().getStickerService().downloadBucket(folder, bucketId + ".zip", "", bucketId, StickerMarketActivity.this, null);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewReceiver != null) {
            unregisterReceiver(previewReceiver);
        }
    }
}
