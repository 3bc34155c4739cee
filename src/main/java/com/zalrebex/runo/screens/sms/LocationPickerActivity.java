/*
 * Fills two text fields with the first last-known fix found among the enabled location providers,
 * or leaves them empty when there is none. The send button parses both fields as decimal degrees
 * and hands them to the chat fragment of the running ConversationActivity, then closes. Text that
 * does not parse puts an error on the latitude field and keeps the screen open.
 */
package com.zalrebex.runo.screens.sms;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ConversationActivity;

/**
 * Picks a place for the chat: the device's last known position, which the user may change, is
 * handed to the open chat as latitude and longitude.
 */
public class LocationPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_picker);
        final EditText latitude = (EditText) findViewById(R.id.location_latitude);
        final EditText longitude = (EditText) findViewById(R.id.location_longitude);
        Location last = lastKnownLocation();
        if (last != null) {
            latitude.setText(String.valueOf(last.getLatitude()));
            longitude.setText(String.valueOf(last.getLongitude()));
        }
        findViewById(R.id.location_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double lat = Double.parseDouble(latitude.getText().toString());
                    double lng = Double.parseDouble(longitude.getText().toString());
                    // With no ConversationActivity instance the values are dropped, but the screen
                    // still closes.
                    if (ConversationActivity.getInstance() != null) {
                        ConversationActivity.getInstance().getChatFragment().sendLocation(lat, lng);
                    }
                    finish();
                } catch (NumberFormatException e) {
                    // The error is shown on the latitude field even when only the longitude fails,
                    // for example 40.1 and "abc".
                    latitude.setError(getString(R.string.location_invalid));
                }
            }
        });
    }

    @SuppressWarnings("MissingPermission")
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // The first non-null fix is taken, whatever its age or accuracy.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }
}
