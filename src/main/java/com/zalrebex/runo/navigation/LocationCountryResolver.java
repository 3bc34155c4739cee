/*
 * Works out the device's country and maps it to one of a set of per-country phone number
 * constants, and can also look up a country name from a location fix. getDialCode reads the
 * country ISO code from TelephonyManager, falls back to the SIM, and maps the result through a
 * switch. The same object serves as a LocationListener and as a Google API client callback; on a
 * new location or on connection it asks Geocoder for the country name and logs it. getInstance
 * creates one shared instance lazily.
 */
package com.zalrebex.runo.navigation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.core.d.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Locale;

public class LocationCountryResolver implements LocationListener, CountryResolver, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final String TAG = LocationCountryResolver.class.getCanonicalName();
    private Context context;
    /**
     * Last fix from the fused provider, set in onConnected; null when none was available.
     */
    Location lastLocation;

    /**
     * Constants returned by getDialCode; the switch in dialCodeForCountry decides which one
     * applies to a country.
     */
    public final String gbPhoneNumber = "+440000000001";
    public final String usPhoneNumber = "+10000000002";
    public final String caPhoneNumber = "+10000000003";
    public final String iePhoneNumber = "+3530000000004";
    public final String zaPhoneNumber = "+270000000005";
    public final String atPhoneNumber = "+430000000006";
    public final String eePhoneNumber = "+3720000007";
    public final String fiPhoneNumber = "+3580000000008";
    public final String frPhoneNumber = "+330000000009";
    public final String ltPhoneNumber = "+37000000010";
    public final String nlPhoneNumber = "+310000000011";
    public final String plPhoneNumber = "+480000000012";
    public final String ptPhoneNumber = "+3510000000013";
    public final String esPhoneNumber = "+340000000014";
    public final String sePhoneNumber = "+460000000015";

    private LocationCountryResolver(Context context) {
        this.context = context;
    }

    private static CountryResolver instance;

    /**
     * Synchronized so concurrent first calls create one instance; the context from the first call
     * is kept, and later contexts are ignored.
     */
    public static synchronized CountryResolver getInstance(Context context) {
        if (instance == null) {
            instance = new LocationCountryResolver(context);
        }
        return instance;
    }

    @Override
    public String getDialCode() {
        // Returns null when no ISO code is available or the country has no case in the switch.
        return dialCodeForCountry(getNetworkCountryIso());
    }

    private String getNetworkCountryIso() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = manager.getNetworkCountryIso();
        // On CDMA phones the SIM country is always used. On other phones the network country is
        // used, and the SIM country only when that value is null or empty.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            countryIso = manager.getSimCountryIso();
        } else {
            if (countryIso == null || countryIso.isEmpty()) {
                countryIso = manager.getSimCountryIso();
            }
            Logger.info(TAG, "getPhoneType != PHONE_TYPE_CDMA");
        }
        Logger.info(TAG, "NetworkCountryIso = " + countryIso);
        return countryIso;
    }

    // Maps a country ISO code to the service phone number for that country, or null if none
    private String dialCodeForCountry(String countryIso) {
        String dialCode = null;
        if (countryIso != null) {
            // Lowercasing lets "GB" and "gb" match alike, and "uk" is treated as an alias of "gb".
            // Example: "FR" becomes "fr" and yields frPhoneNumber, while "de" matches no case and
            // leaves null.
            switch (countryIso.toLowerCase()) {
                case "gb":
                    dialCode = gbPhoneNumber;
                    break;
                case "uk":
                    dialCode = gbPhoneNumber;
                    break;
                case "us":
                    dialCode = usPhoneNumber;
                    break;
                case "ca":
                    dialCode = caPhoneNumber;
                    break;
                case "ie":
                    dialCode = iePhoneNumber;
                    break;
                case "za":
                    dialCode = zaPhoneNumber;
                    break;
                case "at":
                    dialCode = atPhoneNumber;
                    break;
                case "ee":
                    dialCode = eePhoneNumber;
                    break;
                case "fi":
                    dialCode = fiPhoneNumber;
                    break;
                case "fr":
                    dialCode = frPhoneNumber;
                    break;
                case "lt":
                    dialCode = ltPhoneNumber;
                    break;
                case "nl":
                    dialCode = nlPhoneNumber;
                    break;
                case "pl":
                    dialCode = plPhoneNumber;
                    break;
                case "pt":
                    dialCode = ptPhoneNumber;
                    break;
                case "es":
                    dialCode = esPhoneNumber;
                    break;
                case "se":
                    dialCode = sePhoneNumber;
                    break;
            }
        }
        return dialCode;
    }

    private String getCountryNameByLocation(Location location) {
        String countryName = null;
        long startTime = System.currentTimeMillis();
        // The Geocoder uses the default locale, so the returned country name is in that locale's
        // language.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;
        try {
            // The first log measures Geocoder construction, and the second measures the lookup
            // itself.
            long lookupStartTime = System.currentTimeMillis();
            Logger.info(TAG, "getCountryNameByLocation = " + (lookupStartTime - startTime));
            // Only one result is asked for. An empty list makes get(0) throw, and the catch turns
            // that, like any geocoder failure, into a null return.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            Logger.info(TAG, "getCountryNameByLocation2 = " + (System.currentTimeMillis() - lookupStartTime));
            countryName = addresses.get(0).getCountryName();
            Logger.info(TAG, "CountryName = " + countryName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info(TAG, "getLongitude = " + 0 + " getLatitude = " + 0);
        }
        return countryName;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.info(TAG, "getLongitude = " + location.getLongitude() + " getLatitude = " + location.getLatitude());
        // getFromLocation is a blocking call, so this callback waits until the lookup finishes or
        // fails.
        getCountryNameByLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    GoogleApiClient apiClient = null;

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation returns a cached fix, which is null when the device has none yet.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if (lastLocation != null) {

            Logger.info(TAG, "getLatitude = " + String.valueOf(lastLocation.getLatitude()));
            Logger.info(TAG, "getLongitude = " + String.valueOf(lastLocation.getLongitude()));
            getCountryNameByLocation(lastLocation);
        } else {
            Logger.info(TAG, "mLastLocation = null");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
