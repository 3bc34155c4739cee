/*
 * Drives one shared VoicePlayer from the chat rows. play toggles pause and resume for the current
 * message, or starts a new one at its seek bar's percentage. currentMessageId and the weakly held
 * seek bar are the shared state: bindSeekBar attaches a row's bar only when that row shows the
 * current message.
 */
package com.zalrebex.runo.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import com.zalrebex.runo.services.RecordService;
import com.zalrebex.runo.services.player.VoicePlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Plays one voice or audio message at a time. A seek bar bound to the current message shows its
 * progress in percent, updated every 200 ms; each start, pause and end is announced with the
 * "com.zalrebex.runo.VOICE_MSG_UPDATE" broadcast so the chat redraws its play buttons.
 */
public class RecordServiceImpl implements RecordService {

    private final Context context;
    private final VoicePlayer player = new VoicePlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String currentMessageId = "";
    /**
     * Held weakly so a row view that is gone can be collected; get() then gives null and updates
     * are skipped.
     */
    private WeakReference<SeekBar> seekBar = new WeakReference<>(null);

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            SeekBar bar = seekBar.get();
            if (bar != null && player.getDuration() > 0) {
                // Long math keeps 100 × position from overflowing an int; 45000 of 90000 ms gives
                // 50.
                bar.setProgress((int) (100L * player.getPosition() / player.getDuration()));
            }
            // The loop reposts only while playing, so a pause or the end stops it; resume posts it
            // again.
            if (player.getState() == VoicePlayer.PlaybackState.IN_PLAY) {
                handler.postDelayed(this, 200);
            }
        }
    };

    public RecordServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void play(String path, String msgId, SeekBar bar) throws IOException {
        if (msgId.equals(currentMessageId) && player.getState() == VoicePlayer.PlaybackState.IN_PLAY) {
            player.pause();
        } else if (msgId.equals(currentMessageId) && player.getState() == VoicePlayer.PlaybackState.PAUSED) {
            player.resume();
            handler.post(progressUpdater);
        } else {
            // The bar's current percentage becomes the start point of the new message.
            int progress = bar.getProgress();
            currentMessageId = msgId;
            startAt(path, progress);
        }
        bindSeekBar(msgId, bar);
        changed();
    }

    @Override
    public synchronized void seekTo(String path, String msgId, SeekBar bar) {
        if (msgId.equals(currentMessageId) && player.getState() != VoicePlayer.PlaybackState.READY) {
            // Percent to ms: 25 on an 80000 ms file seeks to 20000; ignored unless this message is
            // playing or paused.
            player.seekTo(player.getDuration() * bar.getProgress() / 100);
        }
    }

    @Override
    public void bindSeekBar(String msgId, SeekBar bar) {
        bar.setMax(100);
        if (msgId.equals(currentMessageId)) {
            seekBar = new WeakReference<>(bar);
        } else {
            // Rows showing any other message are reset, so a reused row never shows stale
            // progress.
            bar.setProgress(0);
        }
    }

    @Override
    public boolean isPlaying() {
        return player.getState() == VoicePlayer.PlaybackState.IN_PLAY;
    }

    @Override
    public String getCurrentMessageId() {
        return currentMessageId;
    }

    @Override
    public VoicePlayer.PlaybackState getPlaybackState() {
        return player.getState();
    }

    @Override
    public String getCurrentProgressText() {
        // 65300 ms gives 65 s, shown as "01:05"; 0 when no file is open.
        int seconds = player.getPosition() / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Starts the file at progress percent of its length.
     */
    private void startAt(String path, int progress) throws IOException {
        player.start(path, new Runnable() {
            @Override
            public void run() {
                // On completion VoicePlayer has already released itself to READY; the bar goes
                // back to 0 and the rows are told to redraw, while currentMessageId keeps the
                // finished id.
                SeekBar bar = seekBar.get();
                if (bar != null) {
                    bar.setProgress(0);
                }
                changed();
            }
        });
        // 0 and 100 both start from the beginning; 40 on a 90000 ms file seeks to 36000 ms.
        if (progress > 0 && progress < 100) {
            player.seekTo(player.getDuration() * progress / 100);
        }
        handler.post(progressUpdater);
    }

    private void changed() {
        context.sendBroadcast(new Intent("com.zalrebex.runo.VOICE_MSG_UPDATE"));
    }
}
