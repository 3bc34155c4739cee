// Stand-in for the Google Play services ConnectionResult (not usable here): the app only names the
// type; GoogleApiAvailability answers SERVICE_MISSING.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SERVICE_MISSING = 1;
}
