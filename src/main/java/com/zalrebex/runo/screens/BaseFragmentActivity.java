/*
 * Hosts one fragment whose class arrives as an intent extra and keeps a static reference to the
 * newest instance.
 */
package com.zalrebex.runo.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.runo.AbstractZangiActivity;
import com.zalrebex.runo.R;

/**
 * Shows the fragment whose class FragmentNavigator puts in the "com.zalrebex.runo.FragmentName"
 * extra, with the intent's extras as its arguments.
 */
public class BaseFragmentActivity extends AbstractZangiActivity {

    /**
     * Holds the newest instance; onDestroy clears it only when it is still this one, so an older
     * instance destroyed later leaves the newer reference in place.
     */
    public static BaseFragmentActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.fragment_host);
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on first creation.
        if (savedInstanceState == null) {
            Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra("com.zalrebex.runo.FragmentName");
            Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
