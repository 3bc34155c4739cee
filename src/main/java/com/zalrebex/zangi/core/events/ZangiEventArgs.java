package com.zalrebex.zangi.core.events;

import android.os.Parcelable;

/**
 * Base of the event objects the engine sends as a Parcelable extra of its broadcasts.
 */
public abstract class ZangiEventArgs implements Parcelable {

    public static final String EXTRA_EVENT_ARGS = "com.zalrebex.zangi.EVENT_ARGS";

    @Override
    public int describeContents() {
        return 0;
    }
}
