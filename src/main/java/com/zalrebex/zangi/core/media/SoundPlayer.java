/*
 * Plays one sound at a time: every play method first calls stopSound, which releases both the
 * MediaPlayer and the ToneGenerator. Raw resources either play once as effects or loop as
 * ringtones; a URI always loops. All public methods are synchronized on the instance.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Plays the app's short sounds from raw resources, one at a time, and the dial tone.
 */
public class SoundPlayer {

    private MediaPlayer player;
    private ToneGenerator toneGenerator;

    public synchronized void playEffect(int rawRes) {
        play(rawRes, false);
    }

    public synchronized void playRingtone(int rawRes) {
        play(rawRes, true);
    }

    public synchronized void playRingtone(Uri uri) {
        stopSound();
        player = MediaPlayer.create(ZangiApplication.getContext(), uri);
        // MediaPlayer.create returns null when the source cannot be prepared; the call then plays
        // nothing and player stays null.
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    public synchronized void playDialTone() {
        stopSound();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        // No duration is given, so the tone sounds until stopSound releases the generator.
        toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public synchronized void stopSound() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private void play(int rawRes, boolean looping) {
        stopSound();
        player = MediaPlayer.create(ZangiApplication.getContext(), rawRes);
        if (player != null) {
            player.setLooping(looping);
            player.start();
        }
    }
}
