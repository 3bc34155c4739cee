package com.zalrebex.runo.screens.sms;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrebex.runo.AppDriver;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.TestPeer;
import com.zalrebex.runo.screens.ConversationActivity;
import com.zalrebex.zangi.CoreEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ConversationManager;

import org.junit.After;
import org.junit.Before;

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
        Files.write(users, (ME + ".password=pw\n" + PEER + ".password=pw\n" + PEER + ".name=Bob Stone\n").getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = Server.start(port, port + 1, users, Files.createTempDirectory("s3"));
        AppDriver.pointAt(server);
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

    private URL object(String bucket, String key) throws Exception {
        return new URL("http://127.0.0.1:" + server.httpPort() + "/" + bucket + "/" + key);
    }

    /** An object of the server's storage, as the peer fetches it. */
    String fetch(String key) throws Exception {
        try (InputStream in = object("runofiletransfer", key).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The peer stores a file. */
    void put(String bucket, String key, byte[] body) throws Exception {
        HttpURLConnection put = (HttpURLConnection) object(bucket, key).openConnection();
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

    /** The fragments of this type under the manager, nested ones too. */
    static <T extends Fragment> List<T> fragments(FragmentManager manager, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                found.add(type.cast(f));
            } else if (f.isAdded()) {
                found.addAll(fragments(f.getChildFragmentManager(), type));
            }
        }
        return found;
    }

    /** The grid of the first shown fragment of this type that has items. */
    RecyclerView grid(Class<? extends Fragment> type) throws InterruptedException {
        FragmentManager manager = driver.find(ConversationActivity.class).getSupportFragmentManager();
        RecyclerView[] grid = new RecyclerView[1];
        assertTrue(driver.waitFor(() -> {
            for (Fragment f : fragments(manager, type)) {
                if (f.getView() instanceof RecyclerView && ((RecyclerView) f.getView()).getChildCount() > 0) {
                    grid[0] = (RecyclerView) f.getView();
                    return true;
                }
            }
            return false;
        }, 15000));
        return grid[0];
    }

    /**
     * The chat's row of a message, made as the list makes it (the host lays the chat's list out
     * 0 px high, so it shows no rows of its own).
     */
    View row(String msgId) {
        ListView list = (ListView) views(driver.find(ConversationActivity.class).getWindow().getDecorView(), 0, ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ZangiMessage && ((ZangiMessage) item).getMsgId().equals(msgId)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row of " + msgId);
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
