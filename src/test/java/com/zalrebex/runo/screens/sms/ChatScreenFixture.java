package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.services.ConversationManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import standin.Server;

/**
 * The user signed in with the chat screen open on the peer (bob, a TestPeer). The chat screen takes
 * a peer only by phone number, so both users of this server are numbers.
 */
public abstract class ChatScreenFixture {

    static final String ME = "37400000001", PEER = "37400000002";

    Server server;
    TestPeer bob;
    final AppDriver driver = new AppDriver();
    final ConversationManager store = CoreEngine.getInstance().getConversationManager();

    @Before
    public void signIn() throws Exception {
        Path users = Files.createTempFile("users", ".properties");
        Files.write(users, (ME + ".password=pw\n" + PEER + ".password=pw\n").getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = Server.start(port, port + 1, users, Files.createTempDirectory("s3"));
        AppDriver.pointAt(server);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        driver.signIn(ME, "pw");
        bob = new TestPeer(server.signalPort(), PEER, "pw");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        server.stop();
    }

    /** The peer writes first, then the user opens that chat. */
    ConversationActivity openChat() throws Exception {
        bob.sendText(ME, "msgIdFromBob0", "hi");
        assertTrue(driver.waitFor(() -> store.getConversationByJid(PEER) != null, 10000));
        CoreEngine.getInstance().getMessagingService().setCurrentConversation(store.getConversationByJid(PEER));
        ((RunoEngine) RunoEngine.getInstance()).getImageCache().showFragment(ConversationFragment.class);
        assertTrue(driver.waitFor(() -> driver.find(ConversationActivity.class) != null, 10000));
        return driver.find(ConversationActivity.class);
    }

    private URL object(String key) throws Exception {
        return new URL("http://127.0.0.1:" + server.httpPort() + "/runofiletransfer/" + key);
    }

    /** An object of the server's storage, as the peer fetches it. */
    String fetch(String key) throws Exception {
        try (InputStream in = object(key).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The peer stores a file of its own. */
    void put(String key, byte[] body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) object(key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body);
        }
        assertTrue(put.getResponseCode() == 200);
    }

    /** The next chat message that reaches bob, while the app runs (uploads go before messages). */
    JsonNode atBob() throws Exception {
        FutureTask<JsonNode> next = new FutureTask<>(() -> bob.await("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null));
        new Thread(next).start();
        driver.waitFor(next::isDone, 15000);
        return next.get();
    }

    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The shown views under root with this id or of this type. */
    static List<View> views(View root, int id, Class<?> type) {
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
