/*
 * Shows the user's call-credit balance and bonus credit, plus rows for buying credit, free
 * minutes, inviting friends, rates, an optional promo code and a Facebook login offer.
 * onCreateView wires the views and starts loadBalance, which fetches the balance on a worker
 * thread and, when offline, busy or failing, tries again after 10 seconds through loaderTimer.
 * onResume starts a second timer that polls the bonus credit every 10 seconds until one fetch
 * succeeds. onPause cancels and nulls both timers, and onResume uses that null to tell that the
 * balance must be reloaded. The Facebook LoginButton's session callback stores the access token
 * and granted permissions in the configuration service and hides the login offer once the session
 * is open.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.runo.screens.settings.free.minutes.InviteContactsFragment;
import com.zalrebex.runo.screens.webview.WebViewActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.d.AppConfig;
import com.zalrebex.zangi.core.d.Logger;
import com.zalrebex.zangi.core.d.NamedTimer;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class BalanceFragment extends ScreenFragment {

    /**
     * Used both as the screen name and as the log tag.
     */
    private static final String TAG = BalanceFragment.class.getCanonicalName();
    private TextView balanceText;
    private ProgressBar balanceLoader;

    private TextView bonusCallCredit;
    private ProgressBar bonusBalanceLoader;

    /**
     * Created in onCreateView and onResume and nulled in onPause; a null value makes onResume
     * reload and keeps the failure path from scheduling new retries.
     */
    private NamedTimer loaderTimer;
    /**
     * Set on the UI thread before a fetch starts and cleared by the worker once the request
     * returns, so a loadBalance call in between only schedules a retry.
     */
    private boolean loading;
    /**
     * Last fetched balance, shared by all instances; it stays -1 until a fetch succeeds.
     */
    private static double balance = -1;
    private RelativeLayout freeMinutesLayout;
    private LinearLayout inviteFriendLayout;
    private LinearLayout facebookLoginLayout;
    private TextView inviteFriendsText;
    private TextView facebookLoginBalanceText;
    private LinearLayout facebookInviteLayout;

    // Facebook login views
    private TextView facebookLoginTitle;
    private TextView facebookLoginDesc;
    private LinearLayout facebookLoginPrice;
    private LoginButton facebookLoginButton;

    /**
     * Polls the bonus credit; it is replaced on every onResume and cancelled by onPause or by the
     * first successful fetch.
     */
    private NamedTimer bonusTimer;
    /**
     * promoCodeEnabled is read here, so onCreateView sees the AppConfig value from the time the
     * fragment was built.
     */
    public BalanceFragment() {
        this.setScreenName(TAG);
        this.setScreenCategory(FragmentCategory.BALANCE_FRAGMENT);
        promoCodeEnabled = AppConfig.PROMO_CODE_ENABLED;
    }

    /**
     * Hides the title, description and price of the login offer when an active Facebook session is
     * open, and shows them when there is no session or it is not open.
     */
    private void updateFacebookLoginVisibility() {
        Session session = Session.getActiveSession();
        if (session != null) {
            setViewsHidden(session.isOpened(), this.facebookLoginTitle, this.facebookLoginDesc, this.facebookLoginPrice);
        } else {
            setViewsHidden(false, this.facebookLoginTitle, this.facebookLoginDesc, this.facebookLoginPrice);
        }
    }

    /**
     * GONE removes the views from layout, so the rows below move up instead of leaving a gap.
     */
    private void setViewsHidden(boolean hidden, View... views) {
        for (View view : views) {
            if (hidden) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on each Facebook session state change; the OPENED branch saves the token and
     * permissions only when the token is non-empty and the IS_FACEBOOK_RESEND flag reads true,
     * which is its default when unset.
     */
    Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session != null) {
                Logger.debug(TAG, "Session = " + session.isOpened());
                if (state == SessionState.OPENED) {
                    String accessToken = session.getAccessToken();
                    List<String> permissions = Session.getActiveSession().getPermissions();
                    if (accessToken != null && !accessToken.isEmpty()) {
                        if(CoreEngine.getInstance().getConfigurationService().getBoolean("com.zalrebex.runo.IS_FACEBOOK_RESEND", true)) {
                            CoreEngine.getInstance().getConfigurationService().putString("com.zalrebex.runo.IS_FACEBOOK_RESEND", String.valueOf(true));
                            CoreEngine.getInstance().getConfigurationService().putString("com.zalrebex.runo.FACEBOOK_ACCESS_TOKEN", accessToken);
                            // The list's toString gives e.g. "[public_profile, email]"; stripping
                            // brackets and spaces stores "public_profile,email", the same comma
                            // format that onCreateView splits.
                            String perm = permissions.toString().replaceAll("\\[|\\]| ", "");
                            CoreEngine.getInstance().getConfigurationService().putString("com.zalrebex.runo.FACEBOOK_PERMISSION_ALLOWED_LIST", perm);
                        }
                    }
                }
                // Only OPENED hides the offer; every other state shows it again.
                switch (state) {
                    case OPENED:
                        setViewsHidden(true, facebookLoginTitle, facebookLoginDesc, facebookLoginPrice);
                        break;
                    default:
                        setViewsHidden(false, facebookLoginTitle, facebookLoginDesc, facebookLoginPrice);
                        break;
                }
            }
        }
    };

	@SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_balance_fragment, container, false);

        // Read permissions come from a comma-separated setting, so "public_profile,email" becomes
        // two entries; with the setting unset the list holds only public_profile. Copying into an
        // ArrayList gives a regular list instead of the array-backed view.
        String strListPermission = RunoEngine.getInstance().getConfigurationService().getString("com.zalrebex.runo.FACEBOOK_PERMISSION_LIST", "public_profile");
        ArrayList<String> activeList = new ArrayList<String>(Arrays.asList(strListPermission.split(",")));
        // Facebook login views
        facebookLoginTitle = (TextView) v.findViewById(R.id.balance_facebook_login_textv_title);
        facebookLoginDesc = (TextView) v.findViewById(R.id.balance_facebook_login_textv_desc);
        facebookLoginPrice = (LinearLayout) v.findViewById(R.id.balance_facebook_login_price);
        facebookLoginButton = (LoginButton) v.findViewById(R.id.login_with_facebook_original_button);
        facebookLoginButton.setApplicationId(getResources().getString(R.string.app_id));
        // Binding the button to this fragment sends the login activity's result to
        // onActivityResult here, which forwards it back to the button.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.setReadPermissions(activeList);
        facebookLoginButton.setSessionStatusCallback(sessionCallback);
        freeMinutesLayout = (RelativeLayout) v.findViewById(R.id.my_free_minuts);
        View buyCreditLayout = v.findViewById(R.id.buy_credit_layout);
        RelativeLayout promoCodeLayout = (RelativeLayout) v.findViewById(R.id.promo_code);
        View promoCodeDivider = v.findViewById(R.id.divider_line_1);
        
        inviteFriendLayout = (LinearLayout) v.findViewById(R.id.invite_friend_main);
        inviteFriendsText = (TextView) v.findViewById(R.id.invite_friends_balance_text);
        facebookLoginLayout = (LinearLayout) v.findViewById(R.id.login_with_facebook_main);
        facebookLoginBalanceText = (TextView) v.findViewById(R.id.login_facebook_balance_text);
        bonusCallCredit = (TextView) v.findViewById(R.id.bonus_call_credit);
        View seeOurRates = v.findViewById(R.id.see_our_rates);
        balanceLoader = (ProgressBar) v.findViewById(R.id.balance_loader);
        bonusBalanceLoader = (ProgressBar) v.findViewById(R.id.bonus_balance_loader);
        balanceText = (TextView) v.findViewById(R.id.balance);

        freeMinutesLayout.setOnClickListener(myFreeMinutesClickListener);
        buyCreditLayout.setOnClickListener(buyCreditClickListener);
        inviteFriendLayout.setOnClickListener(inviteFriendClickListener);
        facebookLoginLayout.setOnClickListener(facebookLoginClickListener);
        seeOurRates.setOnClickListener(ratesClickListener);

        // Must exist before loadBalance runs, because its offline path schedules a retry on it.
        loaderTimer = new NamedTimer("Loader Timer") ;
        // The amount stays hidden behind both spinners until each fetch succeeds.
        balanceText.setText("");
        balanceText.setVisibility(View.INVISIBLE);
        balanceLoader.setVisibility(View.VISIBLE);
        bonusBalanceLoader.setVisibility(View.VISIBLE);

        facebookInviteLayout = (LinearLayout) v.findViewById(R.id.facebook_invite_layout);

        // The promo code row and its divider appear only when enabled; a tap opens
        // PromoCodeFragment when online and otherwise shows the no-internet message.
        if (promoCodeEnabled) {
            promoCodeLayout.setVisibility(View.VISIBLE);
            promoCodeDivider.setVisibility(View.VISIBLE);
            promoCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RunoEngine.getInstance().getNetworkService().isOnline()) {
                        ScreenFragment.getScreenService().showFragment(PromoCodeFragment.class);
                    } else {
                        showInfo(R.string.settings_referral_nointernet_alert_text);
                    }
                }
            });
        } else {
            promoCodeLayout.setVisibility(View.GONE);
            promoCodeDivider.setVisibility(View.GONE);
        }

        loadBalance();
        return v;
    }

    /**
     * With withoutAuth true the plain site opens; otherwise a login URL carries the URL-encoded
     * user name and zip code. The listener here passes false. ACTION_VIEW hands the URL to
     * whatever app handles web links.
     */
    private void openBuyCredit(boolean withoutAuth) {
        String user = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String country = getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        // the display name starts with the zip code, strip it to get the user name
        String username = user.substring(country.length(), user.length());

        Uri uri = null;
        if (withoutAuth) {
            uri = Uri.parse("http://voice-app.example/");
        } else {
            uri = Uri.parse("https://payments.voice-app.example/login/loginr?username=" + Uri.encode(username) + "&country=" + Uri.encode(country) +"&uri_string=buy-credit");
        }

        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * Opens the rates page inside the app's WebViewActivity, passing the URL as an intent extra.
     */
    private void openRates(String language){
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("com.zalrebex.runo.WEB_VIEW_URI", "http://voice-app.example/rates");
        startActivity(intent);
    }

    /**
     * Starts a fetch only when online and none is running; otherwise it shows the spinner and
     * schedules another attempt in 10 seconds, so while offline it keeps trying every 10 seconds
     * until paused.
     */
    private void loadBalance() {
        if (RunoEngine.getInstance().getNetworkService().isOnline() && !loading) {
            loading = true;
            balanceText.setVisibility(View.INVISIBLE);
            balanceLoader.setVisibility(View.VISIBLE);
            Thread thread = new Thread("get balance thread") {
                @Override
                public void run() {
                    super.run();
                    Logger.info(TAG, "Balance request!!!!!!!!!!");
                    ServiceResult<ZangiUserBalance> result = null;
                    try {
                        // Any exception leaves result null, and that is handled like a failed
                        // response.
                        result = HttpServiceClient.getInstance().getUserBalance(true);
                    } catch (Exception e) {
                        Logger.error(TAG, "Error" + e.getMessage());
                    }
                    // Cleared before the UI update so a retry can start even if the activity is
                    // gone.
                    loading = false;
                    if (result != null && result.isOk() && result.getBody() != null && result.getBody().getBalance() != null) {
                        balance = result.getBody().getBalance().doubleValue();
                        // E.g. 12.5 with "USD" becomes "12.50 USD"; String.format uses the default
                        // locale, so the decimal mark can be a comma.
                        final String formatted = String.format("%.2f %s", balance, result.getBody().getCurrencyCode());
                        // The server's currency code is stored only when none is saved yet; an
                        // existing value is not overwritten here.
                        String cur = getConfigurationService().getString(AppConfig.currencyCodeValue, "");
                        if (cur.length() < 1) {
                            getConfigurationService().putString(AppConfig.currencyCodeValue, result.getBody().getCurrencyCode());
                        }
                        // getActivity is null once the fragment is detached, and the result is
                        // then dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    balanceText.setText(formatted);
                                    balanceLoader.setVisibility(View.INVISIBLE);
                                    balanceText.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else if (getActivity() != null) {
                        // On failure the retry is scheduled on the UI thread, and only while
                        // loaderTimer is non-null, so no retry is queued after onPause.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loaderTimer != null) {
                                    loaderTimer.schedule(createBalanceReloadTask(), 10000);
                                    balanceLoader.setVisibility(View.VISIBLE);
                                    balanceText.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            };
            thread.start();
        } else {
            // 10000 ms is the 10-second retry delay; the reload task brings the call back to the
            // UI thread.
            loaderTimer.schedule(createBalanceReloadTask(), 10000);
            balanceLoader.setVisibility(View.VISIBLE);
            balanceText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A cancelled timer cannot take new tasks, so both are nulled and onResume builds fresh ones.
     */
    @Override
    public void onPause() {
        if (loaderTimer != null) {
            loaderTimer.cancel();
            loaderTimer = null;
        }
        if (bonusTimer != null) {
            bonusTimer.cancel();
            bonusTimer = null;
        }
        super.onPause();
    }

    /**
     * Each call builds a new timer whose task first runs after 100 ms and then every 10 seconds,
     * on the timer's own thread.
     */
    private synchronized void startBonusBalanceTimer() {
        bonusTimer = new NamedTimer("getBonusBalance");
        TimerTask timerTaskBalance = new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "NEW_BONUS_ASYNC = shedule()");
                // Passing the timer lets the task cancel the same timer that runs it.
                updateBonusBalance(bonusTimer);
            }
        };
        bonusTimer.schedule(timerTaskBalance, 100, 10000);
    }

    /**
     * Runs on the timer thread, so the network call happens off the UI thread and every view
     * change is posted with runOnUiThread. While signalling is not connected and registered, or
     * when the request throws, the spinner stays up and the next tick tries again.
     */
    private void updateBonusBalance(final NamedTimer timer) {
        if(getSignalingService().isConnected() && getSignalingService().isRegistered()) {
            Logger.debug(TAG, "NEW_BONUS_ASYNC = runing()");
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bonusCallCredit.setVisibility(View.GONE);
                        bonusBalanceLoader.setVisibility(View.VISIBLE);
                    }
                });
            }
            ServiceResult<ZangiUserBalance> resultBonus = null;
            try {
                resultBonus = HttpServiceClient.getInstance().getBonusCredit(false);
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }
            if (resultBonus != null) {
                // A non-null but failed result changes nothing further, which leaves the spinner
                // shown earlier in this call.
                if (resultBonus.isOk() && resultBonus.getBody() != null && resultBonus.getBody().getBalance() != null) {
                    final String formatted = String.format("%.2f %s", resultBonus.getBody().getBalance().doubleValue(), resultBonus.getBody().getCurrencyCode());
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bonusCallCredit.setText(formatted);
                                bonusBalanceLoader.setVisibility(View.GONE);
                                bonusCallCredit.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // After one success, polling stops until the next onResume starts a new timer.
                    timer.cancel();
                    Logger.debug(TAG, "NEW_BONUS_ASYNC = cancel()");
                }
            } else if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bonusBalanceLoader.setVisibility(View.VISIBLE);
                        bonusCallCredit.setVisibility(View.GONE);
                    }
                });
            }
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bonusBalanceLoader.setVisibility(View.VISIBLE);
                    bonusCallCredit.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The first resume after onCreateView finds loaderTimer already set and skips the reload that
     * onCreateView began; after onPause it is null, so a new timer is made and the balance is
     * fetched again.
     */
    @Override
    public void onResume() {
        updateFacebookLoginVisibility();
        if (loaderTimer == null) {
            loaderTimer = new NamedTimer("Loader Timer") ;
            loadBalance();
        }

        // Runs on every resume, because onPause cancelled the previous bonus timer.
        startBonusBalanceTimer();
        super.onResume();
    }

    /**
     * A TimerTask can be scheduled only once, so each retry needs a new one; it posts loadBalance
     * to the UI thread because loadBalance touches views.
     */
    private TimerTask createBalanceReloadTask() {
        return new TimerTask() {

            @Override
            public void run() {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadBalance();
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
        // Lets the LoginButton finish the Facebook login flow from the returned intent.
        facebookLoginButton.onActivityResult(requestCode, resultCode, data);
    }

    private View.OnClickListener inviteFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getScreenService().showFragment(InviteContactsFragment.class);
        }
    };

    private View.OnClickListener myFreeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getScreenService().showFragment(FreeMinutesFragment.class);
        }
    };

    /**
     * The whole login row acts as the LoginButton; callOnClick exists only from API 15, so older
     * versions use performClick.
     */
    private View.OnClickListener facebookLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                facebookLoginButton.callOnClick();
            } else {
                facebookLoginButton.performClick();
            }
        }
    };

    private View.OnClickListener ratesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rates page opens only when online; otherwise the no-internet message is shown.
            if (RunoEngine.getInstance().getNetworkService().isOnline()) {
                openRates(Locale.getDefault().getLanguage());
            } else {
                showInfo(R.string.settings_referral_nointernet_alert_text);
            }
        }
    };
    /**
     * Set once in the constructor from AppConfig.PROMO_CODE_ENABLED.
     */
    private boolean promoCodeEnabled;

    private View.OnClickListener buyCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openBuyCredit(false);
        }
    };
}
