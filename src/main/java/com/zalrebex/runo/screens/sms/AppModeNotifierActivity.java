package com.zalrebex.runo.screens.sms;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: ForegroundMonitor counts started subclasses of this class to tell
 * foreground from background.
 */
public class AppModeNotifierActivity extends AppCompatActivity {
}
