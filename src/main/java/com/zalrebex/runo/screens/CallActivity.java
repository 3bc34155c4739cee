package com.zalrebex.runo.screens;

import android.os.Bundle;

import com.zalrebex.runo.AbstractZangiActivity;
import com.zalrebex.runo.launcher.ChatLauncher;
import com.zalrebex.zangi.core.d.AppConfig;

/**
 * Calls the number of the extra AppConfig.CALL_NUMBER (the "call" action of the missed-call and
 * message notifications), shows the call screen and finishes.
 */
public class CallActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String number = getIntent().getStringExtra(AppConfig.CALL_NUMBER);
        if (number != null) {
            ChatLauncher.callNumber(this, number);
        }
        finish();
    }
}
