package com.zalrebex.runo.services;

import android.widget.SeekBar;

import com.zalrebex.runo.services.player.VoicePlayer;

import java.io.IOException;

/**
 * Playback of voice and audio messages in the chat, one message at a time.
 */
public interface RecordService {

    /**
     * Starts the message's file, or pauses it when it is the one playing, or resumes it when it is
     * the paused one. The seek bar follows the playback.
     */
    void play(String path, String msgId, SeekBar seekBar) throws IOException;

    /**
     * Moves the message's playback to the seek bar's position.
     */
    void seekTo(String path, String msgId, SeekBar seekBar);

    /**
     * Lets a row's seek bar follow the playback when that row shows the current message.
     */
    void bindSeekBar(String msgId, SeekBar seekBar);

    boolean isPlaying();

    /**
     * Id of the message last played, "" before any.
     */
    String getCurrentMessageId();

    VoicePlayer.PlaybackState getPlaybackState();

    /**
     * Position of the current message as "mm:ss".
     */
    String getCurrentProgressText();
}
