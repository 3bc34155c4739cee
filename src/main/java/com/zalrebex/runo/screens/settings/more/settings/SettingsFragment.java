/*
 * Settings screen whose rows open sub-screens (low bandwidth, privacy, language, chat background)
 * or flip two switches kept in the configuration service: the quick chat dialog and left/right
 * switching. Booleans are written as "true"/"false" strings with putString and read back with
 * getBoolean. A bypass-VoIP-blocking row is shown only when bypassVoipEnabled is set; otherwise it
 * is hidden, and a stored true value is turned off. Saved switch states are applied before the
 * change listeners are attached, so restoring them writes nothing.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.sms.ScreenChooseBackground;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.AppConfig;

@SuppressWarnings("deprecation")
public class SettingsFragment extends ScreenFragment {

    private static final String TAG = SettingsFragment.class.getCanonicalName();
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat leftRightSwitch;
    private SwitchCompat bypassVoipSwitch;
    /**
     * Fixed at false in this class, so onCreateView always takes the branch that hides the bypass
     * row.
     */
    private boolean bypassVoipEnabled = false;
    /**
     * Cached copy of the turnOnVoipBlocking setting, read in the constructor and kept in step by
     * setBypassVoipBlocking.
     */
    private boolean bypassVoipBlocking = false;

    public SettingsFragment() {
        this.setScreenName(TAG);
        this.setScreenCategory(FragmentCategory.MORE_T);
        bypassVoipBlocking = getConfigurationService().getBoolean(AppConfig.turnOnVoipBlocking, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        RelativeLayout privacyLayout = (RelativeLayout) v.findViewById(R.id.privace_settings_layout);
        RelativeLayout lowBandwidthLayout = (RelativeLayout) v.findViewById(R.id.low_bandwidch_container);
        RelativeLayout bypassContainer = (RelativeLayout) v.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = (SwitchCompat) v.findViewById(R.id.bypass_voip_blocking_switch);
        if (bypassVoipEnabled) {
            bypassVoipSwitch.setChecked(getBypassVoipBlocking());
            bypassContainer.setVisibility(View.VISIBLE);
        } else {
            // A stored true value is written back as false before the row is hidden.
            if (getBypassVoipBlocking()) {
                setBypassVoipBlocking(false);
            }
            bypassContainer.setVisibility(View.GONE);
        }

        lowBandwidthLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getScreenService().showFragment(LowBandwidthFragment.class);
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getScreenService().showFragment(PrivacySettingsFragment.class);
            }
        });

        RelativeLayout chatBackgroundLayout = (RelativeLayout) v.findViewById(R.id.chat_background);
        RelativeLayout quickChatDialogLayout = (RelativeLayout) v.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout switchLeftRightLayout = (RelativeLayout) v.findViewById(R.id.switch_left_right);
        quickDialogSwitch = (SwitchCompat) v.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat) v.findViewById(R.id.check_switch_left_right);

        chatBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background chooser opens only when haveStoragePermission returns true; the
                // intent carries an empty userIndividualBackground extra.
                if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                    Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
                    intent.putExtra(AppConfig.userIndividualBackground, "");
                    startActivity(intent);
                }
            }
        });

        // Left/right switching defaults to off and the quick chat dialog defaults to on when
        // nothing is stored. These calls run before the change listeners exist, so they only set
        // the display.
        leftRightSwitch.setChecked(getConfigurationService().getBoolean(AppConfig.switchToLeft, getConfigurationService().getBoolean(AppConfig.switchToLeft, false)));
        quickDialogSwitch.setChecked(getConfigurationService().getBoolean(AppConfig.quickChatEnable, getConfigurationService().getBoolean(AppConfig.quickChatEnable, true)));
        quickChatDialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the switch and stores the new value; the checked-change
                // listener attached below also fires on that setChecked and writes the same value.
                if (quickDialogSwitch.isChecked()) {
                    quickDialogSwitch.setChecked(false);
                    getConfigurationService().putString(AppConfig.quickChatEnable, String.valueOf(false));
                    // refreshSettings follows every write of the quick chat setting, both here and
                    // in the switch listener.
                    RunoEngine.getInstance().getNotificationService().refreshSettings();
                } else {
                    quickDialogSwitch.setChecked(true);
                    getConfigurationService().putString(AppConfig.quickChatEnable, String.valueOf(true));
                    RunoEngine.getInstance().getNotificationService().refreshSettings();
                }
            }
        });

        switchLeftRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftRightSwitch.isChecked()) {
                    leftRightSwitch.setChecked(false);
                    getConfigurationService().putString(AppConfig.switchToLeft, String.valueOf(false));
                } else {
                    leftRightSwitch.setChecked(true);
                    getConfigurationService().putString(AppConfig.switchToLeft, String.valueOf(true));
                }
            }
        });

        // Handles taps on the switch itself: it stores the new state and refreshes the
        // notification service's settings.
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getConfigurationService().putString(AppConfig.quickChatEnable, String.valueOf(isChecked));
                RunoEngine.getInstance().getNotificationService().refreshSettings();
            }
        });

        leftRightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getConfigurationService().putString(AppConfig.switchToLeft, String.valueOf(isChecked));
            }
        });

        View language = v.findViewById(R.id.language_layout);
        // The language row appears only when AppConfig.LANGUAGE_SETTINGS_ENABLED is set.
        if (AppConfig.LANGUAGE_SETTINGS_ENABLED) {
            language.setVisibility(View.VISIBLE);
            language.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getScreenService().showFragment(LanguageFragment.class);
                }
            });
        } else {
            language.setVisibility(View.GONE);
        }

        View fontContainer = v.findViewById(R.id.font_scale_size);
        fontContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontScaleDialog();
            }
        });

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Returns the cached value, not a fresh read from configuration.
     */
    public boolean getBypassVoipBlocking() {
        return bypassVoipBlocking;
    }

    /**
     * Writes the setting first and then updates the cached field, so getBypassVoipBlocking matches
     * what was stored.
     */
    public void setBypassVoipBlocking(boolean bypassVoipBlocking) {
        getConfigurationService().putString(AppConfig.turnOnVoipBlocking, String.valueOf(bypassVoipBlocking));
        this.bypassVoipBlocking = bypassVoipBlocking;
    }
}
