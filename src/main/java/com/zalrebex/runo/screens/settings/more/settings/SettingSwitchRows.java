/*
 * Builds a padded vertical column to which callers add switches one at a time. Each switch shows
 * its stored value when it is added and writes its new state under the same key whenever it is
 * toggled, so the screens that use it need no save step.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.CoreEngine;

/**
 * A vertical list of switches, each bound to a stored "true"/"false" setting.
 */
public class SettingSwitchRows extends LinearLayout {

    public SettingSwitchRows(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DimenUtils.dpToPx(16);
        setPadding(padding, padding, padding, padding);
    }

    public SwitchCompat addSwitch(int titleRes, final String key, boolean defaultValue) {
        SwitchCompat view = new SwitchCompat(getContext());
        view.setText(titleRes);
        view.setPadding(0, DimenUtils.dpToPx(12), 0, DimenUtils.dpToPx(12));
        // The initial state is set before the listener is attached, so loading the stored value
        // does not write it back.
        view.setChecked(CoreEngine.getInstance().getConfigurationService().getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The state is written as the text "true" or "false" through putString, not
                // through a boolean setter.
                CoreEngine.getInstance().getConfigurationService().putString(key, String.valueOf(isChecked));
            }
        });
        addView(view);
        return view;
    }
}
