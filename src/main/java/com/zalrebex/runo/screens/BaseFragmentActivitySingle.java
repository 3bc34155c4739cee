package com.zalrebex.runo.screens;

/**
 * The host of the single-instance screens: FragmentNavigator finishes the previous one before it
 * starts another.
 */
public class BaseFragmentActivitySingle extends BaseFragmentActivity {

    public static BaseFragmentActivitySingle sInstance;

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
