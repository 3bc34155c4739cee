package com.zalrebex.runo.screens.sms;

/**
 * The camera screen of the chat; FragmentNavigator closes it when another chat opens.
 */
public class TakePhotoActivity extends AppModeNotifierActivity {

    private static TakePhotoActivity instance;

    public static TakePhotoActivity getInstance() {
        return instance;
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
