/*
 * Builds two switches through SettingSwitchRows, each bound to a stored setting. One is chat
 * sounds, which counts as on until changed. The other is the left-side message layout, which
 * counts as off. Toggling either switch writes its new value at once, so the screen has no save or
 * cancel step.
 */
package com.zalrebex.runo.screens.sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.settings.more.settings.SettingSwitchRows;
import com.zalrebex.zangi.core.d.AppConfig;

/**
 * Chat settings opened from the chat list: in-chat sounds and the left-handed message layout.
 */
public class ChatSettingsFragment extends ScreenFragment {

    public ChatSettingsFragment() {
        setScreenName(ChatSettingsFragment.class.getCanonicalName());
        setScreenCategory(FragmentCategory.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SettingSwitchRows rows = new SettingSwitchRows(getActivity());
        rows.addSwitch(R.string.chat_settings_sounds, "com.zalrebex.runo.CHAT_SOUND", true);
        rows.addSwitch(R.string.chat_settings_left_layout, AppConfig.switchToLeft, false);
        return rows;
    }
}
