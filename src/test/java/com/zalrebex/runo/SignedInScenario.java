package com.zalrebex.runo;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.runo.screens.BaseFragmentActivity;
import com.zalrebex.runo.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Server;

/**
 * Alice signed in from the program's start, with bob and carol as peers on the server stand-in.
 * The device's address book holds the contacts that a test adds before the sign-in (in its
 * initializer).
 */
public abstract class SignedInScenario {

    protected Server server;
    protected TestPeer bob;
    protected TestPeer carol;
    protected final AppDriver driver = new AppDriver();

    @Before
    public void signIn() throws Exception {
        AddressBook.install();
        server = AppDriver.startServer();
        AppDriver.pointAt(server);
        driver.signIn("15550001001", "alice-pw");
        bob = new TestPeer(server.signalPort(), "15550001002", "bob-pw");
        carol = new TestPeer(server.signalPort(), "447700900123", "carol-pw");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        carol.close();
        server.stop();
    }

    /** Taps the row of home's More tab at this position and returns the screen it opens. */
    public static BaseFragmentActivity openFromMore(AppDriver driver, int position) throws InterruptedException {
        HomeActivity home = driver.find(HomeActivity.class);
        home.findViewById(R.id.home_tab_more).performClick();
        driver.follow();
        ((ListView) ((ViewGroup) home.findViewById(R.id.home_container)).getChildAt(0)).performItemClick(null, position, position);
        assertTrue(driver.waitFor(() -> driver.top() instanceof BaseFragmentActivity, 5000));
        return (BaseFragmentActivity) driver.top();
    }

    private URL object(String bucket, String key) throws Exception {
        return new URL("http://127.0.0.1:" + server.httpPort() + "/" + bucket + "/" + key);
    }

    /** An object of the server's storage, as a peer fetches it. */
    protected String fetch(String key) throws Exception {
        try (InputStream in = object("runofiletransfer", key).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A peer stores a file. */
    protected void put(String bucket, String key, byte[] body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) object(bucket, key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body);
        }
        assertTrue(put.getResponseCode() == 200);
    }

    /** The message of the dialog shown last while it shows, or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The shown views under root with this id or of this type. */
    public static List<View> views(View root, int id, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (root.isShown() && (root.getId() == id || type.isInstance(root))) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id, type));
            }
        }
        return found;
    }
}
