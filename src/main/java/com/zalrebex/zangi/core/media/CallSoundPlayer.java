/*
 * Drives the call sounds and vibration around the ringtone and the audio mode. For an incoming
 * call, MODE_RINGTONE is set, then playRingtone and startVibrate each check their own preference;
 * stopRingtone undoes both. The end and hold tones go through the same SoundPlayer as the
 * ringtone, so starting one stops whatever that player had going. The busy tone uses a separate
 * ToneGenerator. resetAudioRoute returns to MODE_NORMAL with the speaker off.
 */
package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.PreferenceHelper;

/**
 * The sounds of a call: ringtone and vibration for an incoming call (as the call sound settings
 * say), the ringback, hold, busy and end tones, and the audio route reset when a call ends.
 */
public class CallSoundPlayer {

    /**
     * The single player for the ringtone and the effects; each play call on it stops the previous
     * sound.
     */
    private final SoundPlayer ringtonePlayer = new SoundPlayer();
    /**
     * Generator of the busy tone; null when no busy tone has been started since the last stop.
     */
    private ToneGenerator toneGenerator;
    /**
     * Set only when this class started vibration, so stopVibrate cancels the vibrator only for its
     * own pattern.
     */
    private boolean vibrating;

    public void startIncomingRingtone() {
        audioManager().setMode(AudioManager.MODE_RINGTONE);
    }

    /**
     * Follows the call sound settings: nothing when call sound is off, the phone's default
     * ringtone when the sound type is the phone default (and the phone has one), else rawRes.
     */
    public void playRingtone(int rawRes) {
        // A missing preference defaults to true, so call sound stays on until the user turns it
        // off.
        if (!PreferenceHelper.getBoolean("com.zalrebex.runo.CALL_SOUND", true)) {
            return;
        }
        Uri phoneRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // CALL_SOUND_TYPE true (the default) selects the phone's ringtone; a device with no
        // default ringtone falls back to rawRes.
        if (PreferenceHelper.getBoolean("com.zalrebex.runo.CALL_SOUND_TYPE", true) && phoneRingtone != null) {
            ringtonePlayer.playRingtone(phoneRingtone);
        } else {
            ringtonePlayer.playRingtone(rawRes);
        }
    }

    public void stopRingtone() {
        ringtonePlayer.stopSound();
        stopVibrate();
    }

    @SuppressWarnings("deprecation")
    public void startVibrate() {
        if (!PreferenceHelper.getBoolean("com.zalrebex.runo.CALL_VIBRATE", true)) {
            return;
        }
        vibrating = true;
        // Pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms; repeat index 0 loops from the start
        // until cancel().
        vibrator().vibrate(new long[]{0, 1000, 1000}, 0);
    }

    private void stopVibrate() {
        if (vibrating) {
            vibrating = false;
            vibrator().cancel();
        }
    }

    public void startOutgoing() {
        audioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public synchronized void playEndTone(int rawRes) {
        // playEffect does not loop, and it replaces a ringtone that is still playing.
        ringtonePlayer.playEffect(rawRes);
    }

    public synchronized void finishEndTone() {
        stopTone();
    }

    public synchronized void playHoldTone(int rawRes) {
        ringtonePlayer.playEffect(rawRes);
    }

    public synchronized void stopHoldTone() {
        stopTone();
    }

    public synchronized void playBusyTone() {
        // Any busy tone that is still sounding is released before a new generator is made, so at
        // most one generator is held.
        stopTone();
        // Volume 80 on ToneGenerator's 0–100 scale, on the voice-call stream; the tone stops by
        // itself after 3000 ms.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    public synchronized void stopAllTones() {
        stopTone();
        ringtonePlayer.stopSound();
    }

    public void stopSounds() {
        // Stops the tones and the shared player, then vibration; stopRingtone covers the player
        // and vibration but not the busy tone.
        stopAllTones();
        stopVibrate();
    }

    public void resetAudioRoute() {
        AudioManager audioManager = audioManager();
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    private void stopTone() {
        if (toneGenerator != null) {
            // Released and set to null, so repeated stops do nothing.
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Looked up from the application context on each use instead of held in a field.
     */
    private static AudioManager audioManager() {
        return (AudioManager) ZangiApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private static Vibrator vibrator() {
        return (Vibrator) ZangiApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }
}
