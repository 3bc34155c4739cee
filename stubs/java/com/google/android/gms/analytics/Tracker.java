// Stand-in for the Google Play services analytics Tracker (not usable here); the app only keeps it.
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }
}
