/*
 * Sends the action of its own starting intent to whichever camera activity handles it and waits
 * for the result. The capture is stored in a "camera" folder under FilePaths.BASE_DIR, and the
 * activity then finishes. Sending runs on the main executor, addressed to the conversation that is
 * current when the result arrives. If no conversation is current, the file is stored but not sent.
 * The static instance lets other code reach the activity while it is alive.
 */
package com.zalrebex.runo.screens.sms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zalrebex.runo.R;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.FileTypeUtils;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.http.FilePaths;
import com.zalrebex.zangi.core.http.MessagingService;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The camera screen of the chat; FragmentNavigator closes it when another chat opens. Its action
 * (MediaStore.ACTION_IMAGE_CAPTURE or ACTION_VIDEO_CAPTURE) goes to the device's camera app; the
 * photo (the bitmap the camera hands back) or the video (the content it points at) is saved under
 * the app's folder and sent to the current chat.
 */
public class TakePhotoActivity extends AppModeNotifierActivity {

    private static final String TAG = TakePhotoActivity.class.getSimpleName();
    private static final int REQUEST_CAPTURE = 1;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older instance being destroyed does not wipe a newer one.
     */
    private static TakePhotoActivity instance;

    public static TakePhotoActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Only on first creation: after a recreation the capture request is already out and its
        // result is still delivered, so asking again would open the camera a second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(getIntent().getAction()), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a cancelled capture or an empty result, nothing is saved; the activity still
        // finishes below.
        if (resultCode == RESULT_OK && data != null) {
            final boolean video = MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent().getAction());
            // The file name is System.currentTimeMillis() followed by .mp4 for video and .jpg for
            // anything else.
            final File file = new File(FilePaths.BASE_DIR + "camera", System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            // The result of mkdirs is ignored; a folder that cannot be created shows up as an
            // IOException when the output file is opened or written.
            file.getParentFile().mkdirs();
            try {
                if (video) {
                    // Try-with-resources closes both streams, even when the copy fails partway.
                    try (InputStream in = getContentResolver().openInputStream(data.getData());
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies 8 KB at a time until read returns -1 at the end of the stream.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                } else {
                    // When ACTION_IMAGE_CAPTURE is sent without EXTRA_OUTPUT, as above, the camera
                    // returns the picture as a Bitmap in the "data" extra.
                    FileTypeUtils.saveBitmap(file.getPath(), (Bitmap) data.getParcelableExtra("data"));
                }
                send(file.getPath(), video);
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, "capture not saved: " + e);
                Toast.makeText(this, R.string.capture_not_saved, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached on every path, whether the capture was saved, failed or cancelled.
        finish();
    }

    private static void send(final String path, final boolean video) {
        final MessagingService messaging = CoreEngine.getInstance().getMessagingService();
        // The conversation is read on the calling thread before the task is queued, so a chat
        // opened later does not receive this capture.
        final Conversation conversation = messaging.getCurrentConversation();
        if (conversation == null) {
            return;
        }
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                ZangiMessage message = video
                        ? MessagingService.createVideoMessage(conversation.getJid(), path, "", conversation.isGroup())
                        : MessagingService.createImageMessage(conversation.getJid(), path, "", conversation.isGroup());
                messaging.sendFileMessage(message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
