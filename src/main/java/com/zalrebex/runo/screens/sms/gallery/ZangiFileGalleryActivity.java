package com.zalrebex.runo.screens.sms.gallery;

import com.zalrebex.runo.screens.sms.AppModeNotifierActivity;

/**
 * The file and audio picker of the chat screen.
 */
public class ZangiFileGalleryActivity extends AppModeNotifierActivity {

    private static ZangiFileGalleryActivity instance;

    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
