/*
 * Shows the coordinates from the starting intent as text, with a button that asks the system for
 * any app that opens a geo: URI built from them. Both values are read once in onCreate and
 * captured by the click listener. When no app handles the URI, a short toast appears instead of a
 * crash.
 */
package com.zalrebex.runo.screens.sms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.runo.R;

import java.util.Locale;

/**
 * A shared location: its coordinates (float extras "latitude" and "longitude") and a button that
 * opens them in the device's map app.
 */
public class ScreenMap extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so an intent without coordinates shows and opens 0.000000,
        // 0.000000.
        final float latitude = getIntent().getFloatExtra("latitude", 0f);
        final float longitude = getIntent().getFloatExtra("longitude", 0f);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView coordinates = new TextView(this);
        // Locale.US keeps a dot as the decimal sign in any device language, e.g. 1.5 and -2.25
        // print as 1.500000, -2.250000.
        coordinates.setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        coordinates.setGravity(Gravity.CENTER);
        layout.addView(coordinates);
        Button open = new Button(this);
        open.setText(R.string.open_in_maps);
        layout.addView(open);
        setContentView(layout);

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // %f also prints six decimals; Locale.US matters here too, because a decimal comma
                // would mix with the commas that separate the values inside the URI.
                Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude));
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ScreenMap.this, R.string.no_map_app, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
