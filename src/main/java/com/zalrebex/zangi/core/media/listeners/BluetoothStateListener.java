/*
 * Callbacks for Bluetooth headset connection and routeToBluetooth; a disconnect arrives as
 * onAudioReset.
 */
package com.zalrebex.zangi.core.media.listeners;

public interface BluetoothStateListener extends AudioRouteListener {

    void onBluetoothConnected();

    void onBluetoothSelected();
}
