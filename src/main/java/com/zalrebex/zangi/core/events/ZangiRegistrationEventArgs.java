/*
 * Wraps one RegistrationState for a broadcast. The state is parcelled as its constant name and
 * turned back into a constant with valueOf.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * The state of the signalling sign-in, sent with ACTION_REGISTRATION_CHANGED.
 */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {

    public static final String ACTION_REGISTRATION_CHANGED = "com.zalrebex.runo.ACTION_REGISTRATION_CHANGED";

    private final RegistrationState state;

    public ZangiRegistrationEventArgs(RegistrationState state) {
        this.state = state;
    }

    public RegistrationState getState() {
        return state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // state must be non-null, because name() is called on it.
        dest.writeString(state.name());
    }

    public static final Creator<ZangiRegistrationEventArgs> CREATOR = new Creator<ZangiRegistrationEventArgs>() {
        @Override
        public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
            // Reads the single string written above; a name that matches no RegistrationState
            // makes valueOf throw IllegalArgumentException.
            return new ZangiRegistrationEventArgs(RegistrationState.valueOf(in.readString()));
        }

        @Override
        public ZangiRegistrationEventArgs[] newArray(int size) {
            return new ZangiRegistrationEventArgs[size];
        }
    };
}
