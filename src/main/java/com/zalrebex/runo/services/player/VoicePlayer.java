/*
 * Wraps a single MediaPlayer with its own READY, IN_PLAY and PAUSED state. start replaces any open
 * file, pause and resume act only in the matching state, and release returns to READY with no
 * player.
 */
package com.zalrebex.runo.services.player;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer for one audio file at a time.
 */
public class VoicePlayer {

    public enum PlaybackState {
        READY,
        IN_PLAY,
        PAUSED
    }

    private MediaPlayer player;
    private String path;
    private PlaybackState state = PlaybackState.READY;

    /**
     * Opens path and starts it. onEnd runs when the file has played to its end.
     */
    public void start(String path, final Runnable onEnd) throws IOException {
        // Drops the previous file first; if opening the new one throws, the state stays READY.
        release();
        player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Releases before onEnd runs, so the callback already sees READY and a zero
                // position and duration.
                release();
                onEnd.run();
            }
        });
        player.start();
        this.path = path;
        state = PlaybackState.IN_PLAY;
    }

    /**
     * Calls in the wrong state are ignored and never reach MediaPlayer.
     */
    public void pause() {
        if (state == PlaybackState.IN_PLAY) {
            player.pause();
            state = PlaybackState.PAUSED;
        }
    }

    public void resume() {
        if (state == PlaybackState.PAUSED) {
            player.start();
            state = PlaybackState.IN_PLAY;
        }
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        path = null;
        state = PlaybackState.READY;
    }

    public String getPath() {
        return path;
    }

    /**
     * Both position and duration return 0 when no file is open.
     */
    public int getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public PlaybackState getState() {
        return state;
    }
}
