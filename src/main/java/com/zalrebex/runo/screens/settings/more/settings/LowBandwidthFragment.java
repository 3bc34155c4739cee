/*
 * Builds a screen of two switches, one for Wi-Fi and one for mobile data, through
 * SettingSwitchRows. Each switch is read from and written back to the configuration service under
 * its AppConfig key.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.zangi.core.d.AppConfig;

/**
 * Low-bandwidth call mode, on Wi-Fi and on mobile data separately.
 */
public class LowBandwidthFragment extends ScreenFragment {

    public LowBandwidthFragment() {
        setScreenName(LowBandwidthFragment.class.getCanonicalName());
        setScreenCategory(FragmentCategory.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SettingSwitchRows rows = new SettingSwitchRows(getActivity());
        // The default false is used only until a value has been stored under the key.
        rows.addSwitch(R.string.low_bandwidth_wifi, AppConfig.turnOnLowBandwidthModeWifi, false);
        rows.addSwitch(R.string.low_bandwidth_cellular, AppConfig.turnOnLowBandwidthModeCellular, false);
        return rows;
    }
}
