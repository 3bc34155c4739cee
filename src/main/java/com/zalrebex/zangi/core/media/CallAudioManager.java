/*
 * Chooses the call's audio output and tells listeners about route and device changes. The
 * constructor loads the current wired and Bluetooth state into the headset and Bluetooth monitors.
 * It then registers one receiver, which updates those monitors as plugs and Bluetooth connections
 * change. The route methods switch the platform AudioManager and notify the listeners of the
 * matching monitor.
 */
package com.zalrebex.zangi.core.media;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.listeners.BluetoothStateListener;
import com.zalrebex.zangi.core.media.listeners.HeadsetStateListener;
import com.zalrebex.zangi.core.media.listeners.SpeakerStateListener;

/**
 * The call's audio route: earpiece, speaker or Bluetooth headset (SCO). Wired-headset plugs and
 * Bluetooth headset connections are followed through system broadcasts and reported to the
 * listeners of the three monitors.
 */
public class CallAudioManager {

    /**
     * Obtained once from the application context; every route query below reads the live platform
     * state through it instead of cached flags.
     */
    private final AudioManager audioManager;
    private final AudioMonitor<BluetoothStateListener> bluetoothMonitor = new AudioMonitor<BluetoothStateListener>();
    private final AudioMonitor<HeadsetStateListener> headsetMonitor = new AudioMonitor<HeadsetStateListener>();
    private final AudioMonitor<SpeakerStateListener> speakerMonitor = new AudioMonitor<SpeakerStateListener>();

    public CallAudioManager() {
        Context context = ZangiApplication.getContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Seeds the monitors so isConnected() is correct before the first broadcast arrives. A2DP
        // counts as Bluetooth-connected here, although routing only uses SCO.
        headsetMonitor.setConnected(audioManager.isWiredHeadsetOn());
        bluetoothMonitor.setConnected(audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn());
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Registered on the application context with both actions in one filter; onReceive tells
        // them apart by the intent's action.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    // The headset plug broadcast's state extra is 1 when plugged and 0 when
                    // unplugged; a missing extra defaults to 0 and is read as unplugged.
                    onHeadsetPlug(intent.getIntExtra("state", 0) == 1);
                } else {
                    // Only STATE_CONNECTED counts as connected. Connecting, disconnecting, or a
                    // missing extra (default 0, STATE_DISCONNECTED) are all reported as a
                    // disconnect.
                    onBluetoothHeadset(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED);
                }
            }
        }, filter);
    }

    /**
     * Stores the new state first, so a listener that queries isConnected() inside its callback
     * sees the new value.
     */
    private void onHeadsetPlug(boolean plugged) {
        headsetMonitor.setConnected(plugged);
        for (HeadsetStateListener listener : headsetMonitor.listeners) {
            if (plugged) {
                listener.onHeadsetConnected();
            } else {
                listener.onHeadsetDisconnected();
            }
        }
    }

    private void onBluetoothHeadset(boolean connected) {
        bluetoothMonitor.setConnected(connected);
        // When the headset drops while SCO is still on, audio returns to the earpiece before the
        // Bluetooth listeners hear of it. routeToEarpiece also sends updateSpeakerState to the
        // speaker listeners.
        if (!connected && isBluetoothActive()) {
            routeToEarpiece();
        }
        for (BluetoothStateListener listener : bluetoothMonitor.listeners) {
            if (connected) {
                listener.onBluetoothConnected();
            } else {
                // A disconnect reaches the Bluetooth listeners as onAudioReset; the interface has
                // no separate callback for a lost headset.
                listener.onAudioReset();
            }
        }
    }

    public AudioMonitor<BluetoothStateListener> getBluetoothMonitor() {
        return bluetoothMonitor;
    }

    public AudioMonitor<HeadsetStateListener> getHeadsetMonitor() {
        return headsetMonitor;
    }

    public AudioMonitor<SpeakerStateListener> getSpeakerMonitor() {
        return speakerMonitor;
    }

    public boolean isSpeakerActive() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Only SCO counts as active Bluetooth; A2DP alone does not.
     */
    public boolean isBluetoothActive() {
        return audioManager.isBluetoothScoOn();
    }

    /**
     * Derived from the other two: earpiece means neither speakerphone nor SCO is on, so a plugged
     * wired headset also reads as earpiece here.
     */
    public boolean isEarpieceActive() {
        return !isSpeakerActive() && !isBluetoothActive();
    }

    public void routeToSpeaker() {
        // SCO is stopped first; otherwise voice would stay on the headset while the speaker flag
        // is set.
        stopBluetooth();
        audioManager.setSpeakerphoneOn(true);
        for (SpeakerStateListener listener : speakerMonitor.listeners) {
            listener.onSpeakerSelected();
        }
    }

    public void routeToEarpiece() {
        stopBluetooth();
        audioManager.setSpeakerphoneOn(false);
        for (SpeakerStateListener listener : speakerMonitor.listeners) {
            listener.updateSpeakerState();
        }
    }

    public void routeToBluetooth() {
        // Speaker is cleared before SCO is started, so the two routes are not requested together.
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        for (BluetoothStateListener listener : bluetoothMonitor.listeners) {
            listener.onBluetoothSelected();
        }
    }

    private void stopBluetooth() {
        // Guarded, so SCO is only stopped when it is on; the speaker and earpiece paths then skip
        // the stop when no headset is active.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }
}
