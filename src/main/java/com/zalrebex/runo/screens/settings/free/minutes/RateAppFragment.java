/*
 * Builds a simple screen in code, a text and a button, with no layout file. Tapping the button
 * opens the store page for this package. It then sends the rated report on the app executor so the
 * network call stays off the UI thread. The report is sent even when no store app could be opened,
 * and again on every tap.
 */
package com.zalrebex.runo.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.utils.DimenUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.http.HttpServiceClient;

/**
 * Asks the user to rate the app: opens the app's store page and tells the backend that the user
 * rated (rateuser), which is what earns the free minutes.
 */
public class RateAppFragment extends ScreenFragment {

    /**
     * The canonical class name serves as both the screen name and the log tag.
     */
    private static final String TAG = RateAppFragment.class.getCanonicalName();

    public RateAppFragment() {
        setScreenName(TAG);
        setScreenCategory(FragmentCategory.USER_PROMOTIONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for the screen's density, used on all four sides.
        int padding = DimenUtils.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(getActivity());
        text.setText(R.string.rate_app_text);
        layout.addView(text);
        Button rate = new Button(getActivity());
        rate.setText(R.string.rate_app_button);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
                ZangiApplication.getMainExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        HttpServiceClient.getInstance().rateUser(false);
                    }
                });
            }
        });
        layout.addView(rate);
        return layout;
    }

    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        try {
            // The market scheme needs a store app to handle it; without one, startActivity throws
            // ActivityNotFoundException, which is logged and otherwise ignored.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "no store app: " + e.getMessage());
        }
    }
}
