/*
 * Keeps one process-wide flag saying whether video compression is running. The single instance,
 * made lazily by getInstance, registers its receiver on the application context and keeps it.
 * isBusy therefore reflects only broadcasts sent after the first getInstance call.
 */
package com.zalrebex.zangi.core.utils.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.http.MessagingService;

/**
 * Whether a video is being compressed, followed through the "com.zalrebex.runo.MEDIA_FILE_CONVERT"
 * broadcasts of the messaging service.
 */
public class MediaProcessState {

    private static MediaProcessState instance;
    /**
     * Volatile because onReceive writes it on the main thread while isBusy may be read from
     * others.
     */
    private volatile boolean busy;

    private MediaProcessState() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object state = intent.getSerializableExtra("com.zalrebex.runo.MEDIA_FILE_STATE");
                // Any other state, or a missing extra, clears the flag; comparing by reference
                // works because enum constants are single instances.
                busy = state == MessagingService.MediaConvertState.COMPRESSING;
            }
        };
        IntentFilter filter = new IntentFilter("com.zalrebex.runo.MEDIA_FILE_CONVERT");
        // From API 33 an export flag is required; not exported limits the receiver to broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            ZangiApplication.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ZangiApplication.getContext().registerReceiver(receiver, filter);
        }
    }

    public static synchronized MediaProcessState getInstance() {
        if (instance == null) {
            instance = new MediaProcessState();
        }
        return instance;
    }

    public boolean isBusy() {
        return busy;
    }
}
