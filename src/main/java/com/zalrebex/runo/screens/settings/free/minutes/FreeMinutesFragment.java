/*
 * Builds the free-minutes screen: onCreateView inflates the layout, binds its views and wires the
 * action buttons, one opening the rate screen, one the gift screen and, only when
 * AppConfig.shareEnabled is set, one starting the share activity. The screen also has three
 * collapsible sections. A tap on any section header goes through hideDropDownMenus first, so the
 * visibility of the three drop-down menus is the shared state recording which section is open.
 * onDetach cancels asyncTask when it is set, and onPause clears timerRunning.
 */
package com.zalrebex.runo.screens.settings.free.minutes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.http.MinutesManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FreeMinutesFragment extends ScreenFragment {

    private static final String TAG = FreeMinutesFragment.class.getCanonicalName();

    private TextView sendGiftTextViewId;
    private TextView shareGetTextView;
    private TextView rateGateTextView;
    private RelativeLayout freeMinutesProgressLayout;

    private ImageView sendGiftDividerLine;
    private TextView timerMils;
    private TextView timerSec;
    private TextView timerMin;
    private TextView timerHour;
    private TextView sendGiftText;

    private ImageView rateGetItemImage;
    private ImageView sendGiftItemImage;
    private ImageView shareGetItemImage;
    private Button sendGiftButton;

    private Button rateGetButton;

    private boolean timerRunning;

    MinutesManager minutesManager;

    /**
     * The screen name is the class's canonical name and the category is user promotions; both are
     * set in the constructor, so every instance carries them before its view is built.
     */
    public FreeMinutesFragment() {
        setScreenName(TAG);
        setScreenCategory(FragmentCategory.USER_PROMOTIONS);
    }

    private RelativeLayout rateGetDropDownMenu;
    private RelativeLayout shareGetDropDownMenu;
    private RelativeLayout sendGiftDropDownMenu;
    private RelativeLayout rateGet;
    private RelativeLayout sendGift;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        View v = inflater.inflate(R.layout.get_free_minutes_fragment, container, false);
        minutesManager = new MinutesManager();
        freeMinutesProgressLayout = (RelativeLayout) v.findViewById(R.id.free_minutes_progress_layout);
        Calendar c = Calendar.getInstance();
        // The pattern gives a two-digit day, the full month name in the default locale and a
        // four-digit year, joined by colons.
        SimpleDateFormat df = new SimpleDateFormat("dd:MMMM:yyyy");
        String formattedDate = df.format(c.getTime());
        rateGateTextView = (TextView) v.findViewById(R.id.rate_gate_text_view);
        shareGetTextView = (TextView) v.findViewById(R.id.share_get_text_view_id);
        sendGiftTextViewId = (TextView) v.findViewById(R.id.send_gift_text_view_id);
        sendGiftText = (TextView) v.findViewById(R.id.send_gift_text);
        sendGiftDividerLine = (ImageView) v.findViewById(R.id.send_gift_divider_line);
        timerMils = (TextView) v.findViewById(R.id.timer_value_mils);
        timerSec = (TextView) v.findViewById(R.id.timer_value_sec);
        timerMin = (TextView) v.findViewById(R.id.timer_value_min);
        timerHour = (TextView) v.findViewById(R.id.timer_value_hour);
        rateGetItemImage = (ImageView) v.findViewById(R.id.rate_get_item_image);
        shareGetItemImage = (ImageView) v.findViewById(R.id.share_get_item_image);
        sendGiftItemImage = (ImageView) v.findViewById(R.id.send_gift_item_image);
        rateGetButton = (Button) v.findViewById(R.id.rate_get_button);
        // The share button is only a local: after this method sets its visibility and listener,
        // nothing else needs it.
        Button shareGetButton = (Button) v.findViewById(R.id.share_get_btn);
        sendGiftButton = (Button) v.findViewById(R.id.send_gift_btn);

        rateGetButton.setOnClickListener(rateButtonListener);
        sendGiftButton.setOnClickListener(sendGiftButtonListener);
        rateGet = (RelativeLayout) v.findViewById(R.id.rate_get);
        rateGetDropDownMenu = (RelativeLayout) v.findViewById(R.id.rate_get_drop_down_menu);
        rateGet.setOnClickListener(rateGetListener);
        // The share header and menu are looked up even when sharing is disabled, since
        // hideDropDownMenus reads the share menu's visibility on every header tap.
        shareGet = (RelativeLayout) v.findViewById(R.id.share_get);
        shareGetDropDownMenu = (RelativeLayout) v.findViewById(R.id.share_get_drop_down_menu);
        sendGift = (RelativeLayout) v.findViewById(R.id.send_gift);
        sendGiftDropDownMenu = (RelativeLayout) v.findViewById(R.id.send_gift_drop_down_menu);
        sendGift.setOnClickListener(sendGiftListener);
        // With sharing off, the button and the header become GONE, taking no space, and get no
        // listeners, so the share section has no way to be opened from this screen.
        if (AppConfig.shareEnabled) {
            shareGetButton.setVisibility(View.VISIBLE);
            shareGet.setVisibility(View.VISIBLE);
            shareGetButton.setOnClickListener(shareFacebookListener);
            shareGet.setOnClickListener(shareGetListener);
        } else {
            shareGetButton.setVisibility(View.GONE);
            shareGet.setVisibility(View.GONE);
        }

        return v;
    }

    private long lastTick = 0;
    private Handler handler = new Handler();
    long hoursValue = 0;
    long minutesValue = 0;
    long secondsValue = 0;

    private OnClickListener rateButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rate and gift buttons swap screens through the screen service, while share
            // starts a separate Activity with an explicit intent.
            getScreenService().showFragment(RateAppFragment.class);
        }
    };

    private RelativeLayout shareGet;

    private OnClickListener shareFacebookListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent goToShareScreen = new Intent(getActivity(), ShareFacebookActivity.class);
            startActivity(goToShareScreen);

        }
    };

    private OnClickListener sendGiftButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            getScreenService().showFragment(SendGiftFragment.class);
        }
    };

    @Override
    public void onDetach() {
        if (asyncTask != null) {
            // cancel(true) lets a running task's background thread be interrupted; it is called
            // before super.onDetach, so the task is stopped while the fragment is still attached.
            asyncTask.cancel(true);
        }
        super.onDetach();
    }

    private OnClickListener rateGetListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // hideDropDownMenus resets the arrow of whichever menu it closes, so the arrow is
            // flipped after it: tapping the section that is already open keeps its arrow flipped.
            hideDropDownMenus();
            rateGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            showDropDownMenu(rateGetDropDownMenu);
        }
    };

    private OnClickListener shareGetListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            hideDropDownMenus();
            shareGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            showDropDownMenu(shareGetDropDownMenu);
        }
    };

    private OnClickListener sendGiftListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            hideDropDownMenus();
            sendGiftItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            showDropDownMenu(sendGiftDropDownMenu);

        }
    };

    /**
     * Closes whichever section is open and resets its arrow to the unflipped image. The checks run
     * in the order rate, share, gift and stop at the first visible menu. That is enough as long as
     * only one menu is open, which the header listeners keep by calling this before showing their
     * own menu. Example: with rate open, tapping the gift header resets the rate arrow and hides
     * the rate menu, then the listener flips the gift arrow and shows the gift menu.
     */
    private void hideDropDownMenus() {
        if (rateGetDropDownMenu.getVisibility() == View.VISIBLE) {
            rateGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideDropDownMenu(rateGetDropDownMenu);
        } else if (shareGetDropDownMenu.getVisibility() == View.VISIBLE) {
            shareGetItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideDropDownMenu(shareGetDropDownMenu);
        } else if (sendGiftDropDownMenu.getVisibility() == View.VISIBLE) {
            sendGiftItemImage.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            hideDropDownMenu(sendGiftDropDownMenu);
        }
    }

    /**
     * Raw AsyncTask reference that onDetach cancels when it is non-null.
     */
    AsyncTask asyncTask;

    @Override
    public void onPause() {
        super.onPause();
        // Pausing clears timerRunning; this is the only place in the class that writes it.
        timerRunning = false;

    }
}
