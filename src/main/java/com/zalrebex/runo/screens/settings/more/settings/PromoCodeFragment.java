/*
 * Builds the screen in code: a padded vertical column with a single-line text box and an apply
 * button. Pressing the button trims the entry. If nothing is left, it shows a message and keeps
 * the screen open. Otherwise it stores the code in the configuration service, shows a confirmation
 * and closes the screen.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.core.d.AppConfig;

/**
 * Entry of a promo (referral) code: the code is kept under AppConfig.referralCode and the user is
 * told that it is saved; an empty entry is refused.
 */
public class PromoCodeFragment extends ScreenFragment {

    public PromoCodeFragment() {
        setScreenName(PromoCodeFragment.class.getCanonicalName());
        setScreenCategory(FragmentCategory.BALANCE_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels for the current density, so the margin keeps its physical
        // size on dense and sparse screens.
        int padding = DimenUtils.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        final EditText codeInput = new EditText(getActivity());
        codeInput.setHint(R.string.promo_code_hint);
        codeInput.setSingleLine(true);
        layout.addView(codeInput);
        Button apply = new Button(getActivity());
        apply.setText(R.string.promo_code_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means an entry of only spaces counts as empty, and "  AB12 " is
                // stored as "AB12".
                String code = codeInput.getText().toString().trim();
                if (code.isEmpty()) {
                    showMessage(getActivity(), R.string.promo_code_empty);
                    return;
                }
                // Only reached with a non-empty, trimmed code; the message and closeScreen follow
                // the write.
                getConfigurationService().putString(AppConfig.referralCode, code);
                showMessage(getActivity(), R.string.promo_code_saved);
                closeScreen();
            }
        });
        layout.addView(apply);
        return layout;
    }
}
