/*
 * Plays short chat UI sounds from six fixed slots, one per event, each holding a MediaPlayer and
 * the raw resource it was made from. A prepare call loads a resource into its slot and a play call
 * restarts it. Playing an unprepared slot does nothing. The ringer mode is read only at
 * construction and in refreshRingerMode, so sounds play only if the mode was normal at the last
 * read.
 */
package com.zalrebex.zangi.core.services;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Short UI sounds of the chat screen. Each sound has its own slot: prepare loads a raw resource
 * into the slot, play starts it from the beginning. Sounds stay silent unless the ringer mode is
 * normal.
 */
public class SoundService {

    private static final int OPEN_PANEL = 0;
    private static final int BUTTONS = 1;
    private static final int CLOSE_PANEL = 2;
    private static final int CANCEL = 3;
    private static final int RECEIVE = 4;
    private static final int SEND = 5;

    private final Context context;
    /**
     * Indexed by the slot constants 0 to 5; resources[i] records which resource players[i] was
     * created from.
     */
    private final MediaPlayer[] players = new MediaPlayer[6];
    private final int[] resources = new int[6];
    private int ringerMode;

    public SoundService() {
        context = ZangiApplication.getContext();
        refreshRingerMode();
    }

    public void refreshRingerMode() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();
    }

    private synchronized void prepare(int slot, int rawRes) {
        // The same resource is already loaded, so the player is kept rather than recreated.
        if (players[slot] != null && resources[slot] == rawRes) {
            return;
        }
        if (players[slot] != null) {
            // The old player is released before it is replaced so that it does not keep holding
            // its media resources.
            players[slot].release();
        }
        // MediaPlayer.create returns null on failure; the slot then stays silent, and the next
        // prepare tries again.
        players[slot] = MediaPlayer.create(context, rawRes);
        resources[slot] = rawRes;
    }

    private synchronized void play(int slot) {
        MediaPlayer player = players[slot];
        if (player != null && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Rewinds, so a sound that is still playing or has finished starts over from the
            // beginning.
            player.seekTo(0);
            player.start();
        }
    }

    public void prepareOpenPanelSound(int rawRes) {
        prepare(OPEN_PANEL, rawRes);
    }

    public void playOpenPanelSound() {
        play(OPEN_PANEL);
    }

    public void prepareButtonsSound(int rawRes) {
        prepare(BUTTONS, rawRes);
    }

    public void playButtonsSound() {
        play(BUTTONS);
    }

    public void prepareClosePanelSound(int rawRes) {
        prepare(CLOSE_PANEL, rawRes);
    }

    public void playClosePanelSound() {
        play(CLOSE_PANEL);
    }

    public void prepareCancelSound(int rawRes) {
        prepare(CANCEL, rawRes);
    }

    public void playCancelSound() {
        play(CANCEL);
    }

    public void setReceiveSound(int rawRes) {
        prepare(RECEIVE, rawRes);
    }

    public void playReceiveSound() {
        play(RECEIVE);
    }

    public void setSendSound(int rawRes) {
        prepare(SEND, rawRes);
    }

    public void playSendSound() {
        play(SEND);
    }
}
