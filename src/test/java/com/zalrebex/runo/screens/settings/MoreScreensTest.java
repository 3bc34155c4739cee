/*
 * Walks through the More list's screens in one test: open shows each position and checks the
 * fragment it hosts, and close finishes it. Along the way, the test shares from free minutes and
 * signs in a web session by giving the scan screen a generated QR photo. It loads the balance
 * twice, first with the backend unreachable and then with a wrong stored password, and picks a
 * server whose reconnect is seen through a registration broadcast. The order matters: the screen
 * record checked on the balance screen depends on the screens opened just before it, and the
 * indices into driver.outside count the intents that earlier steps sent.
 */
package com.zalrebex.runo.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.SignedInScenario;
import com.zalrebex.runo.screens.BaseFragmentActivity;
import com.zalrebex.runo.screens.ScreenFragment;
import com.zalrebex.runo.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.runo.screens.settings.free.minutes.InviteContactsFragment;
import com.zalrebex.runo.screens.settings.more.settings.BalanceFragment;
import com.zalrebex.runo.screens.settings.more.settings.NotificationSettingsFragment;
import com.zalrebex.runo.screens.settings.more.settings.ScanCodeFragment;
import com.zalrebex.runo.screens.settings.more.settings.ServerListFragment;
import com.zalrebex.runo.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.runo.screens.webview.WebViewActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.RegistrationState;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.http.HttpServiceClient;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.CoreEngine;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest extends SignedInScenario {

    /**
     * Opens the More entry at position and asserts that the fragment in the host's
     * fragment_container is of the given class, returning the host for further checks.
     */
    private BaseFragmentActivity open(int position, Class<? extends Fragment> screen) throws Exception {
        BaseFragmentActivity host = openFromMore(driver, position);
        assertTrue(screen.isInstance(host.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
        return host;
    }

    private void close(BaseFragmentActivity host) {
        host.finish();
        // follow runs pending work so that the finish takes effect before the next step opens
        // another screen.
        driver.follow();
    }

    /**
     * The camera's photo of the QR code the web client shows.
     */
    private static Bitmap qrPhoto(String text) throws WriterException {
        // ZXing encodes the text into a 200 by 200 matrix, and each cell becomes one black or
        // white pixel, giving a picture the scan screen can read.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                photo.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return photo;
    }

    /**
     * Configuration key under which the stored password is kept; the refusal step below swaps its
     * value and later restores it.
     */
    private static final String PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";

    @Test
    public void eachScreenOpensBalanceIsTheServersQrSignsInTheWebAndThePickedServerIsReconnected() throws Exception {
        close(open(0, SettingsFragment.class));
        close(open(1, NotificationSettingsFragment.class));
        BaseFragmentActivity freeMinutes = open(3, FreeMinutesFragment.class);
        freeMinutes.findViewById(R.id.share_get_btn).performClick();
        driver.follow();
        // The share button sends a chooser intent, the first entry in driver.outside.
        assertEquals(Intent.ACTION_CHOOSER, driver.outside.get(0).getAction());
        close(freeMinutes);
        close(open(4, InviteContactsFragment.class));
        BaseFragmentActivity scan = open(5, ScanCodeFragment.class);
        Bitmap qr = qrPhoto("web-session-1");
        // driver.device answers the camera intent with a result whose data extra holds the bitmap,
        // where ACTION_IMAGE_CAPTURE returns its thumbnail; the scan then signs the web session in
        // and shows the done toast.
        driver.device = intent -> new Intent().putExtra("data", qr);
        scan.findViewById(R.id.scan_code_container).performClick();
        String done = scan.getString(R.string.qr_login_done);
        assertTrue(driver.waitFor(() -> ShadowToast.showedToast(done), 10000));
        // The camera request is the second outside intent, after the share chooser.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, driver.outside.get(1).getAction());
        close(scan);

        // the backend is out of reach when the balance screen opens: it keeps loading and retries
        String address = CoreEngine.getInstance().getConfigurationService().getString(SignalingService.RTMP_HOST, "");
        // The current host is saved first so that it can be put back once the loader has been
        // seen; the write goes through the same configuration service the balance request reads.
        CoreEngine.getInstance().getConfigurationService().putString(SignalingService.RTMP_HOST, "127.0.0.1:1", true);
        BaseFragmentActivity balance = open(2, BalanceFragment.class);
        // the navigator's record names the two screens opened before this one
        assertEquals(ScanCodeFragment.class.getCanonicalName(), ScreenFragment.getScreenService().getScreen(1));
        assertEquals(InviteContactsFragment.class.getCanonicalName(), ScreenFragment.getScreenService().getScreen(2));
        TextView amount = balance.findViewById(R.id.balance);
        TextView bonus = balance.findViewById(R.id.bonus_call_credit);
        // The condition is never true, so this call only lets a second pass while the request
        // fails; its result is ignored.
        driver.waitFor(() -> false, 1000);
        assertEquals(View.VISIBLE, balance.findViewById(R.id.balance_loader).getVisibility());
        assertEquals(View.INVISIBLE, amount.getVisibility());
        CoreEngine.getInstance().getConfigurationService().putString(SignalingService.RTMP_HOST, address, true);
        // With the host restored, the retry succeeds and both amounts become visible, formatted
        // with two decimals and the currency code.
        assertTrue(driver.waitFor(() -> amount.getVisibility() == View.VISIBLE && bonus.getVisibility() == View.VISIBLE, 15000));
        assertEquals("12.50 USD", amount.getText().toString());
        assertEquals("1.00 USD", bonus.getText().toString());
        // each label stands apart from its amount
        assertTrue(amount.getLeft() > ((ViewGroup) amount.getParent()).getChildAt(0).getRight());
        balance.findViewById(R.id.see_our_rates).performClick();
        driver.follow();
        assertTrue(driver.top() instanceof WebViewActivity);
        driver.top().finish();
        // Buy credit sends an ACTION_VIEW intent to the payment login page, whose query carries
        // the user's number without country code, the country code, and the target page.
        balance.findViewById(R.id.buy_credit_layout).performClick();
        driver.follow();
        Intent browser = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://payments.voice-app.example/login/loginr?username=5550001001&country=1&uri_string=buy-credit", browser.getDataString());
        close(balance);

        // the backend refuses the balance request (the session is gone, the stored password no longer holds): it keeps loading and retries
        String password = CoreEngine.getInstance().getConfigurationService().getString(PASSWORD, "");
        CoreEngine.getInstance().getConfigurationService().putString(PASSWORD, "old-pw", true);
        // Clearing cookies drops the current session, so the balance request must sign in again
        // with the wrong password and is refused.
        HttpServiceClient.getInstance().clearCookies();
        balance = open(2, BalanceFragment.class);
        TextView refused = balance.findViewById(R.id.balance);
        driver.waitFor(() -> false, 1000);
        assertEquals(View.INVISIBLE, refused.getVisibility());
        CoreEngine.getInstance().getConfigurationService().putString(PASSWORD, password, true);
        // Putting the password back lets the retry sign in and show the same balance as before.
        assertTrue(driver.waitFor(() -> refused.getVisibility() == View.VISIBLE, 15000));
        assertEquals("12.50 USD", refused.getText().toString());
        close(balance);

        // Counts REGISTRATION_OK broadcasts so that the check after picking a server sees exactly
        // one new sign-in.
        AtomicInteger signedIn = new AtomicInteger();
        ZangiApplication.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
                if (args.getState() == RegistrationState.REGISTRATION_OK) {
                    signedIn.incrementAndGet();
                }
            }
        }, new IntentFilter(ZangiRegistrationEventArgs.ACTION_REGISTRATION_CHANGED));
        BaseFragmentActivity servers = open(6, ServerListFragment.class);
        ListView hosts = servers.findViewById(R.id.server_list);
        // The first row shows only the host part of the server address.
        assertEquals("127.0.0.1", ((TextView) hosts.getAdapter().getView(0, null, hosts).findViewById(android.R.id.text1)).getText().toString());
        hosts.performItemClick(null, 0, 0);
        // Picking a server must bring one successful registration and the destruction of the list
        // screen within ten seconds; RTMP_HOST then holds the picked host with the server's HTTP
        // port.
        assertTrue(driver.waitFor(() -> signedIn.get() == 1 && servers.isDestroyed(), 10000));
        assertEquals("127.0.0.1:" + server.httpPort(),
                CoreEngine.getInstance().getConfigurationService().getString(SignalingService.RTMP_HOST, ""));
    }
}
