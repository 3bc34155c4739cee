package com.zalrebex.runo.screens;

/**
 * The host of a chat's shared media screens; FragmentNavigator closes it when another chat opens.
 */
public class SharedMediaFragmentActivity extends BaseFragmentActivity {

    public static SharedMediaFragmentActivity sInstance;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        sInstance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
