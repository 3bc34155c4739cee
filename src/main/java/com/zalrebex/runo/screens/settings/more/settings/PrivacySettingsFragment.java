package com.zalrebex.runo.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;

/**
 * Privacy settings: whether others see that their messages were seen, that this user is online,
 * and that this user is typing (read by MessagingService).
 */
public class PrivacySettingsFragment extends ScreenFragment {

    public PrivacySettingsFragment() {
        setScreenName(PrivacySettingsFragment.class.getCanonicalName());
        setScreenCategory(FragmentCategory.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SettingSwitchRows rows = new SettingSwitchRows(getActivity());
        rows.addSwitch(R.string.privacy_show_seen, "SHOW_SEEN", true);
        rows.addSwitch(R.string.privacy_show_online_status, "SHOW_ONLINE_STATUS", true);
        rows.addSwitch(R.string.privacy_show_typing, "SHOW_TYPING", true);
        return rows;
    }
}
