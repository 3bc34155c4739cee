package com.zalrebex.runo;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int bucketId = CoreEngine.getInstance().getConfigurationService().getInt(AppConfig.stickersGroupId, 0);
        final String folder = bucketId + FileTypeUtils.getUserFolder(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(BitmapFactory.decodeFile(FilePaths.STICKERS_PATH + folder + "/preview.jpg"));
        layout.addView(preview);
        final Button download = new Button(this);
        download.setText(R.string.download_txt);
        layout.addView(download);
        setContentView(layout);

        if (preview.getDrawable() == null) {
            CoreEngine.getInstance().getStickerService().downloadFile(folder, "preview.jpg", "");
        }
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download.setEnabled(false);
                CoreEngine.getInstance().getStickerService().downloadBucket(folder, bucketId + ".zip", "", bucketId, StickerMarketActivity.this, null);
                finish();
            }
        });
    }
}
