/*
 * A marker event with no data: the broadcast action alone tells receivers that the network
 * changed.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * Sent when the device's network changes, so the engine signs in again.
 */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {

    public static final String ACTION_NETWORK_CHANGED = "com.zalrebex.runo.ACTION_NETWORK_CHANGED";

    /**
     * Nothing is written, which matches createFromParcel: it reads nothing and builds a fresh
     * instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ZangiNetworkChangeEventArgs> CREATOR = new Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs();
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };
}
