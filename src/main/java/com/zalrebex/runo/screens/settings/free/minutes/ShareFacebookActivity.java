package com.zalrebex.runo.screens.settings.free.minutes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.runo.R;

/**
 * Shares the app with friends: opens the system share sheet (Facebook or any other app) with the
 * share text and the app link, then finishes. The Facebook SDK is not used.
 */
public class ShareFacebookActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text) + " " + getString(R.string.application_link));
        startActivity(Intent.createChooser(share, getString(R.string.share_app_title)));
        finish();
    }
}
